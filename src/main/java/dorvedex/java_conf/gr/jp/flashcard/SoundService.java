/*
 * Plays one local or streamed media source in an ExoPlayer while running as a foreground service
 * with a custom notification, and keeps one or two subtitle tracks in step with the playback
 * position. Commands arrive as intents built by startCommand and startPlaybackCommand.
 * onHandleIntent routes them to handleCommand or handlePlaybackCommand, while notification
 * buttons, media keys and the headphone-unplug event reach the same playback methods through a
 * broadcast receiver and the media session. Playback state is mirrored into default shared
 * preferences (soundplay, splaying, abfase, repeata, repeatb, the srt keys and the stream history)
 * so other screens can read it. Subtitle files are parsed into a SQLite table, and a 100 ms timer
 * calls updateProgress, which broadcasts the position, refreshes the notification, handles end of
 * media and A-B repeat, and queries the table for the lines that cover the current time.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Foreground service that plays a sound or video source, shows the playback
 * controls in a notification and keeps the subtitles in sync.
 */
public class SoundService extends LooperService {
  /**
   * onHandleIntent branches on these two actions. A playback command carries target, command and
   * display name in PARAM1 to PARAM3, while a display command carries command and argument in
   * PARAM1 and PARAM2, so PARAM1 means something different for each action.
   */
  public static final String ACTION_PLAYBACK_COMMAND = "dorvedex.java_conf.gr.jp.flashcard.action.sFOO";
  public static final String ACTION_COMMAND = "dorvedex.java_conf.gr.jp.flashcard.action.sBAZ";

  public static final String EXTRA_PARAM1 = "dorvedex.java_conf.gr.jp.flashcard.extra.sPARAM1";
  public static final String EXTRA_PARAM2 = "dorvedex.java_conf.gr.jp.flashcard.extra.sPARAM2";
  public static final String EXTRA_PARAM3 = "dorvedex.java_conf.gr.jp.flashcard.extra.sPARAM3";

  AudioManager audioManager;
  private PowerManager.WakeLock wakeLock;
  ExoPlayer player;

  MediaSessionCompat mediaSession;
  /**
   * Set in onCreate from the theme preference. It selects which of the themed progress bars in the
   * notification layout is filled and made visible.
   */
  int mediaSeekId;
  /**
   * Guards onCreate so the partial wake lock is created and acquired at most once per instance;
   * onDestroy releases it.
   */
  Boolean wakeLockAcquired = false;
  /**
   * The same id is used by startForeground, each notify and the final cancel, so every refresh
   * replaces the one foreground notification instead of adding another.
   */
  final int notificationId = 2;
  int notificationFlags = Notification.FLAG_ONGOING_EVENT;
  /**
   * Read by the progress timer on each tick. Once it is false, the timer cancels the notification
   * and then itself, so clearing it is how the periodic updates stop.
   */
  Boolean isRunning = true;
  /**
   * Media length in milliseconds. It stays at 1000 until the player first reports ready, and it is
   * both the divisor for the notification progress bar and the end threshold checked in
   * updateProgress.
   */
  long duration = 1000;

  /**
   * stopReason is sent with the broadcast in onDestroy. It is "serviceEnd" by default and after
   * endService, and "serviceEndStart" after onPlaybackEnded while playback was still requested.
   */
  String mediaName = "sound file", stopReason = "serviceEnd";
  /**
   * The source string actually handed to the player. Suffix checks on it decide whether a video
   * surface is attached, and streamed sources carry a "#.mp4" tail that startPlayback strips
   * before parsing the URI.
   */
  String mediaData = "";
  /**
   * endService clears this flag. That lets startPlayback skip attaching listeners after a failed
   * start, and stops onPlaybackEnded from choosing the "serviceEndStart" reason.
   */
  Boolean playRequested = true;

  PendingIntent playIntent, closeIntent, contentIntent;
  PendingIntent rew15Intent, rew3Intent, for15Intent, for3Intent, resetIntent;

  NotificationManager notificationManager;
  NotificationCompat.Builder notificationBuilder;
  private Timer progressTimer = null;
  SharedPreferences prefs, themePrefs;
  /**
   * Serves both as the icon drawn on the notification play button and as the paused flag read by
   * the progress timer: ic_music_play means paused, ic_music_pause means playing.
   */
  int playIconRes = R.drawable.ic_music_pause;
  int unusedState=0;
  Notification notification;
  RemoteViews notificationView, notificationViewSmall;

  SubtitleDbHelper dbHelper;
  Resources resources;
  final String channelId = "dA Flashcards Sound Playing";
  String channelName = "playing sound file";
  /**
   * Subtitle row ids last broadcast for track 1 and track 2, with -1 meaning nothing is shown.
   * Setting either to -1 forces the current line to be broadcast again on the next update.
   */
  int lastSubtitleId = -1, lastSubtitleId2 = -1;

  /**
   * Holds "start" or "endstart" from the last start command. With "endstart" the player pauses as
   * soon as it first becomes ready.
   */
  String startAction = "";
  /**
   * videoWidth already includes the pixel aspect ratio. A 720 pixel frame with ratio 1.185 is
   * stored as 853 wide.
   */
  int videoWidth = 0, videoHeight = 0;
  /**
   * Stays false until the first STATE_READY of the current player. It gates the one-time startPlay
   * broadcast and every progress-timer update.
   */
  Boolean startPlayed = false;
  /**
   * State of a seek-bar drag: 0 means normal, 1 means the drag paused a playing player, and 2
   * means the drag ended and playback should resume once the seek has been processed.
   */
  int jumpPhase = 0;

  public SoundService() {
    super("SoundService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // stop when another instance is already running
    int i = 0;
    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (SoundService.class.getName().equals(service.service.getClassName())) {
        i++;
      }
    }
    if (i > 1) {
      stopSelf();
    }
    // A partial wake lock keeps the CPU running with the screen off while media plays. It is held
    // until onDestroy releases it.
    if (!wakeLockAcquired) {
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dA Flashcards:sound");
      if (wakeLock != null) {
        wakeLock.acquire();
      }
      wakeLockAcquired=true;
    }

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26, and this one is created just once. Sound,
    // vibration, lights and badge are all switched off because the notification is re-posted many
    // times per second during playback.
    if (Build.VERSION.SDK_INT>=26) {
      NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
      if (mChannel == null) {
        channelName = getString(R.string.selectsoundfile);
        mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setShowBadge(false);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.WHITE);
        mChannel.setSound(null, null);
        mChannel.enableVibration(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(mChannel);
      }
    }

    Intent intent;
    // Tapping the notification body opens InputActivity. SINGLE_TOP with CLEAR_TOP brings an
    // existing instance to the front instead of stacking a new one.
    intent = new Intent(getApplicationContext(), InputActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    contentIntent = PendingIntent.getActivity(
        getApplicationContext(),
        0,
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

    // Each notification button broadcasts the service's own action, and noisyReceiver handles it.
    // The greeting extra picks the action and the jump extra picks the seek. The request codes 1
    // to 7 differ because PendingIntent matching ignores extras, so equal codes would make these
    // intents replace one another.
    intent = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    intent.putExtra("greeting", "close");
    closeIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    intent = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    intent.putExtra("greeting", "play");
    playIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    Intent intentReset = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    Intent intentRew15 = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    Intent intentRew3 = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    Intent intentFor15 = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    Intent intentFor3 = new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    intentReset.putExtra("greeting", "jump");
    intentReset.putExtra("jump", "reset");
    intentRew15.putExtra("greeting", "jump");
    intentRew15.putExtra("jump", "rew15");
    intentRew3.putExtra("greeting", "jump");
    intentRew3.putExtra("jump", "rew3");
    intentFor15.putExtra("greeting", "jump");
    intentFor15.putExtra("jump", "for15");
    intentFor3.putExtra("greeting", "jump");
    intentFor3.putExtra("jump", "for3");
    resetIntent = PendingIntent.getBroadcast(this, 3, intentReset, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    rew15Intent = PendingIntent.getBroadcast(this, 4, intentRew15, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    rew3Intent = PendingIntent.getBroadcast(this, 5, intentRew3, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    for15Intent = PendingIntent.getBroadcast(this, 6, intentFor15, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    for3Intent = PendingIntent.getBroadcast(this, 7, intentFor3, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

    // startForeground needs a notification, so one is built first. With nowTime 0 and the default
    // duration of 1000, the progress bar starts at 0 and the total time reads loading.
    buildNotification(0);
    startForeground(notificationId, notification);
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // One receiver takes both the notification button broadcasts and the audio-becoming-noisy
    // event, which the platform sends when headphones are unplugged.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("dorvedex.java_conf.gr.jp.flashcard.SoundService");
    intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    registerReceiver(noisyReceiver, intentFilter);
    resources = getResources();
    dbHelper = new SubtitleDbHelper(getApplicationContext());

    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Theme 1 to 4 selects the matching progress bar id and the per-theme preference file, and any
    // other value falls back to theme 0. themePrefs is only read for the subtitle locales in
    // loadStreamingSubtitles.
    switch (prefs.getInt("theme", 0)) {
      case 1:
        mediaSeekId = R.id.mediaSeek1;
        themePrefs = getSharedPreferences("theme1", Context.MODE_PRIVATE);
        break;
      case 2:
        mediaSeekId = R.id.mediaSeek2;
        themePrefs = getSharedPreferences("theme2", Context.MODE_PRIVATE);
        break;
      case 3:
        mediaSeekId = R.id.mediaSeek3;
        themePrefs = getSharedPreferences("theme3", Context.MODE_PRIVATE);
        break;
      case 4:
        mediaSeekId = R.id.mediaSeek4;
        themePrefs = getSharedPreferences("theme4", Context.MODE_PRIVATE);
        break;
      default:
        mediaSeekId = R.id.mediaSeek0;
        themePrefs = getSharedPreferences("theme0", Context.MODE_PRIVATE);
        break;
    }
    //-------------------mediasession
    ComponentName mediaButtonReceiverName= new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
    // Media button events are routed to MediaButtonReceiver. The PendingIntent is immutable from
    // API 23 and mutable with update-current below that.
    Intent intentMedia = new Intent(Intent.ACTION_MEDIA_BUTTON);
    intentMedia.setComponent(mediaButtonReceiverName);

    PendingIntent broadcastIntent;
    if (Build.VERSION.SDK_INT>=23) {
      broadcastIntent = PendingIntent.getBroadcast(
          getApplicationContext(),
          0,
          intentMedia,
          PendingIntent.FLAG_IMMUTABLE);
    } else {
      broadcastIntent = PendingIntent.getBroadcast(
          getApplicationContext(),
          0,
          intentMedia,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
    mediaSession = new MediaSessionCompat(getApplicationContext(), "flashcards_mediaplayer");
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // If soundplay is false, any media button passes to the default handler, stops the service and
    // is reported as handled. Otherwise only key-up events are mapped, and each one is sent back
    // through startPlaybackCommand, so it runs through onHandleIntent like any other command.
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override
      public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        if (prefs.getBoolean("soundplay", false)) {
          String action = mediaButtonEvent.getAction();
          if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
              return super.onMediaButtonEvent(mediaButtonEvent);
            }

            int keycode = event.getKeyCode();
            int keyAction = event.getAction();
            if (keyAction == KeyEvent.ACTION_UP) {
              switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                  // splaying defaults to true here, so the play/pause key pauses unless the
                  // preference says playback is already paused.
                  if (prefs.getBoolean("splaying",true)) {
                    startPlaybackCommand(getApplicationContext(), "", "pause", "");
                  } else {
                    startPlaybackCommand(getApplicationContext(), "", "restart", "");
                  }
                  break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                  startPlaybackCommand(getApplicationContext(), "for3", "jump", "");
                  break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                  startPlaybackCommand(getApplicationContext(), "rew3", "jump", "");
                  break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                  startPlaybackCommand(getApplicationContext(), "", "restart", "");
                  break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                  startPlaybackCommand(getApplicationContext(), "", "pause", "");
                  break;
                // Stop is sent as two queued commands: seek to the start, then pause.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                  startPlaybackCommand(getApplicationContext(), "reset", "jump", "");
                  startPlaybackCommand(getApplicationContext(), "", "pause", "");
                  break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                  startPlaybackCommand(getApplicationContext(), "for3", "jump", "");
                  break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                  startPlaybackCommand(getApplicationContext(), "rew3", "jump", "");
                  break;
                default:
                  break;
              }
            }
          }
          return super.onMediaButtonEvent(mediaButtonEvent);
        } else {
          super.onMediaButtonEvent(mediaButtonEvent);
          stopSelf();
          return true;
        }
      }
    });
    mediaSession.setActive(true);
    mediaSession.setMediaButtonReceiver(broadcastIntent);

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Gives the media session a chance to read a media-button key event from the start intent
    // before the normal command handling runs.
    MediaButtonReceiver.handleIntent(mediaSession, intent);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    if (wakeLock != null) {
      wakeLock.release();
    }
    // Lets the progress timer cancel the notification and itself on its next tick, because the
    // timer itself is never cancelled here.
    isRunning = false;
    // Resets the shared flags so other screens see no active playback and no A-B repeat once the
    // service is gone.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("soundplay", false);
    editor.putBoolean("splaying", false);
    editor.putInt("abfase", 0);
    editor.putLong("repeata", 0);
    editor.putLong("repeatb", 0);
    editor.apply();

    // Tells the app why the service stopped, along with the last media name and source, so it can
    // react to an end of media differently from a plain close.
    Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
    intent.putExtra("greeting", stopReason);
    intent.putExtra("medianame", mediaName);
    intent.putExtra("mediadata", mediaData);
    intent.setPackage(getApplicationInfo().packageName);
    sendBroadcast(intent);

    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
    // The catch covers unregisterReceiver on a receiver that is not registered; audio focus is
    // abandoned only when it was granted.
    try {
      unregisterReceiver(noisyReceiver);
      if (focusGranted) {
        audioManager.abandonAudioFocus(focusListener);
      }
    } catch (IllegalArgumentException e) {
      // receiver was not registered
    }
    if (mediaSession!=null) {
      mediaSession.setActive(false);
      mediaSession.setCallback(null);
      mediaSession.setMediaButtonReceiver(null);
      mediaSession.release();
    }
    super.onDestroy();
  }

  /**
   * Starts this service with a display related command.
   */
  public static void startCommand(Context context, String command, String argument) {
    // Sends a display command that handleCommand handles. From API 26 the service is started as a
    // foreground service, and onCreate then calls startForeground to meet that requirement.
    Intent intent = new Intent(context, SoundService.class);
    intent.setAction(ACTION_COMMAND);
    intent.putExtra(EXTRA_PARAM1, command);
    intent.putExtra(EXTRA_PARAM2, argument);
    if (Build.VERSION.SDK_INT>=26) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Queues a playback command. target is the source or seek value, and displayName is the display
   * name for local media.
   */
  public static void startPlaybackCommand(Context context, String target, String command, String displayName) {
    Intent intent = new Intent(context, SoundService.class);
    intent.setAction(ACTION_PLAYBACK_COMMAND);
    intent.putExtra(EXTRA_PARAM1, target);
    intent.putExtra(EXTRA_PARAM2, command);
    intent.putExtra(EXTRA_PARAM3, displayName);
    if (Build.VERSION.SDK_INT>=26) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Reads through the ContentResolver so both content and file URIs work, and joins lines with
   * "\n" whatever their original line endings. A source that cannot be opened or read yields an
   * empty string, which loadSubtitles treats as having no subtitles.
   */
  private String readText(String file) {
    Uri uri = Uri.parse(file);
    BufferedReader br;
    StringBuilder sb = new StringBuilder();
    try {
      InputStream is = getContentResolver().openInputStream(uri);
      br = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
        sb.append('\n');
      }
    } catch (IOException e) {
      return "";
    }
    // Removes characters from U+FEFF to U+FFFF, which takes out a byte-order mark before the SRT
    // parser looks at the first id line.
    return sb.toString().replaceAll("[\uFEFF-\uFFFF]", "");
  }

  /**
   * Gets the list of caption languages for the video id and collects every lang_code attribute.
   * Hyphens become underscores so codes compare with Locale.toString forms such as en_US. If the
   * list is empty, nothing is written and the subtitle preferences stay unchanged.
   */
  private void loadStreamingSubtitles(String v) {
    String xmlSub, xmlSubE, xmlSubJ;
    xmlSub = httpGet("https://video.google.com/timedtext?type=list&v=" + v);
    ArrayList<String> lang = new ArrayList<>();
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(xmlSub));

      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            int count = parser.getAttributeCount();
            for (int i = 0; i < count; i++) {
              if (parser.getAttributeName(i).equals("lang_code")) {
                lang.add(parser.getAttributeValue(i).replace("-", "_"));
                break;
              }
            }
            break;
          default:
            break;
        }
      }
    } catch (XmlPullParserException | IOException e) {
      // use the languages read so far
    }

    // Each of the two tracks prefers an exact locale match and then its two-letter language. For
    // locale_e "en_US" with a list holding only "en", the lang=en track is fetched. With no match,
    // the track gets empty XML and ends up as an empty SRT file.
    if (lang.size() != 0) {
      String locale_e = themePrefs.getString("locale_e", "en_US");
      Locale l = Locale.getDefault();
      String locale_j = themePrefs.getString("locale_j", l.toString());
      if (lang.contains(locale_e)) {
        xmlSubE = httpGet("https://video.google.com/timedtext?lang=" + locale_e + "&v=" + v);
      } else if (lang.contains(locale_e.substring(0, 2))) {
        xmlSubE = httpGet("https://video.google.com/timedtext?lang=" + locale_e.substring(0, 2) + "&v=" + v);
      } else {
        xmlSubE = "";
      }
      if (lang.contains(locale_j)) {
        xmlSubJ = httpGet("https://video.google.com/timedtext?lang=" + locale_j + "&v=" + v);
      } else if (lang.contains(locale_j.substring(0, 2))) {
        xmlSubJ = httpGet("https://video.google.com/timedtext?lang=" + locale_j.substring(0, 2) + "&v=" + v);
      } else {
        xmlSubJ = "";
      }

      writeSrtFile(xmlSubE,1);
      writeSrtFile(xmlSubJ,2);

      // Points srt1 and srt2 at the cache files that writeSrtFile just wrote and resets the sign
      // and offset preferences to zero, so a later setSrt reloads these tracks unshifted.
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("srt1", Uri.fromFile(new File(getCacheDir(), "streaming.srt")).toString());
      editor.putString("srt2", Uri.fromFile(new File(getCacheDir(), "streaming (1).srt")).toString());
      editor.putInt("srt1pm", 0);
      editor.putInt("srt2pm", 0);
      editor.putInt("srt1adjust", 0);
      editor.putInt("srt2adjust", 0);
      editor.apply();
      loadSubtitles(prefs.getString("srt1",""),1,0);
      loadSubtitles(prefs.getString("srt2",""),2,0);
    }
  }

  /**
   * Performs a GET and returns the body only on status 200, with lines rejoined by "\n". Only
   * status 302 is followed, using the Location header in either letter case. Any other status, or
   * any exception, returns whatever was read so far, usually an empty string.
   */
  private String httpGet(String urlLink) {
    URL url;
    HttpURLConnection connection = null;
    StringBuilder sb = new StringBuilder();
    try {
      url = new URL(urlLink);
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("GET");
      connection.connect();
      String line;
      int responseCode = connection.getResponseCode();

      // Check redirect
      while (responseCode == 302) {
        Map<String, List<String>> header = connection.getHeaderFields();
        if(header.containsKey("Location")) {
          url = new URL(header.get("Location").get(0));
        } else if (header.containsKey("location")) {
          url = new URL(header.get("location").get(0));
        }

        connection.getInputStream().close();
        connection.disconnect();

        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        responseCode = connection.getResponseCode();
      }

      if (responseCode == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        // read the response
        while ((line = reader.readLine()) != null) {
          sb.append(line);
          sb.append("\n");
        }

        reader.close();
        inputStream.close();
      }
    } catch (MalformedURLException e) {
      // return what has been read
    } catch (ProtocolException e) {
      // return what has been read
    } catch (IOException e){
      // return what has been read
    } finally {
      if (connection!=null) {
        connection.disconnect();
      }
    }
    return sb.toString();
  }

  private void handleCommand(String command, String argument) {
    switch (command) {
      // Takes the current frame from the video texture view and stretches its width by the pixel
      // aspect ratio so the saved image has display proportions. It writes the frame as a
      // quality-100 JPEG to temp.jpg in the cache, overwriting the last capture, and passes that
      // path with the argument to ImageSaveTask.
      case "takeCapture":
        if (player != null) {
          Bitmap b = InputActivity.videoTexture.getBitmap();
          b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * ((SimpleExoPlayer) player).getVideoFormat().pixelWidthHeightRatio), b.getHeight(), false);
          File photo;
          photo = new File(this.getCacheDir(), "temp.jpg");
          try {
            FileOutputStream fos = new FileOutputStream(photo);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
          } catch (Exception e) {
            e.printStackTrace();
          }

          Uri uri = Uri.fromFile(photo);
          String path = uri.toString();
          b.recycle();
          new ImageSaveTask().execute(path, SoundService.this, argument, uri, null);
        }
        break;
      case "sizeUpdate":
        try {
          if (player != null) {
            broadcastVideoSize(videoWidth, videoHeight);
          }
        } catch (NullPointerException e) {
          // ignored
        }
        break;
      // Reloads both tracks from preferences. srt1pm or srt2pm set to nonzero flips the sign of
      // the stored offset, so srt1adjust 500 with srt1pm 1 shifts track 1 by -500 ms. The last ids
      // are reset so the line at the current position is broadcast again.
      case "setSrt":
        clearSubtitles();
        if (prefs.getInt("srt1pm",0)==0) {
          loadSubtitles(prefs.getString("srt1",""),1,prefs.getInt("srt1adjust",0));
        } else {
          loadSubtitles(prefs.getString("srt1",""),1,prefs.getInt("srt1adjust",0)*-1);
        }
        if (prefs.getInt("srt2pm",0)==0) {
          loadSubtitles(prefs.getString("srt2",""),2,prefs.getInt("srt2adjust",0));
        } else {
          loadSubtitles(prefs.getString("srt2",""),2,prefs.getInt("srt2adjust",0)*-1);
        }
        lastSubtitleId = -1;
        lastSubtitleId2 = -1;
        break;
      // Reattaches video output to the current InputActivity.videoTexture for video suffixes only,
      // and resets the subtitle ids so the current lines are broadcast again.
      case "setSurface":
        if (mediaData.toLowerCase().endsWith(".mp4") || mediaData.toLowerCase().endsWith(".mov") || mediaData.toLowerCase().endsWith(".m4v") || mediaData.toLowerCase().endsWith(".3gp")) {
          ((SimpleExoPlayer) player).setVideoTextureView(InputActivity.videoTexture);
        }
        lastSubtitleId = -1;
        lastSubtitleId2 = -1;
        break;
      case "setSpeed":
        if (player != null) {
          // Speed comes from the playingspeed preference and pitch stays at 1.0. The ready handler
          // in startPlayback resets that preference to 1.0 for each new source.
          com.google.android.exoplayer2.PlaybackParameters playbackParameters = new com.google.android.exoplayer2.PlaybackParameters(prefs.getFloat("playingspeed",1.0f), 1.0f);
          player.setPlaybackParameters(playbackParameters);
        }
        break;
      // A three-step cycle held in abfase. Step 0 stores A at the current position unless it is
      // within the last 500 ms, step 1 stores B only if it is after A, and step 2 clears both. At
      // 12 s in a 60 s file, step 0 stores A=12000 and moves to step 1.
      case "abrepeat":
        if (player != null) {
          SharedPreferences.Editor editor = prefs.edit();
          switch (prefs.getInt("abfase",0)) {
            case 0:
              if (player.getCurrentPosition()< (duration-500)) {
                editor.putInt("abfase", 1);
                editor.putLong("repeata",player.getCurrentPosition());
              }
              break;
            case 1:
              if (player.getCurrentPosition()>prefs.getLong("repeata",0)) {
                editor.putInt("abfase", 2);
                editor.putLong("repeatb",player.getCurrentPosition());
              }
              break;
            case 2:
              editor.putInt("abfase", 0);
              editor.putLong("repeata",0);
              editor.putLong("repeatb",0);
              break;
          }
          editor.apply();
          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
          intent.putExtra("greeting", "abiconUpdate");
          intent.setPackage(getApplicationInfo().packageName);
          sendBroadcast(intent);
        }
        // Returns early, so an A-B change skips the display refresh below; only the abiconUpdate
        // broadcast tells the UI.
        return;
      default:
        break;
    }
    // While paused, the progress timer stops after a few ticks. Commands that change what is shown
    // therefore run one updateProgress here to refresh position, notification and subtitles.
    if (player != null) {
      if (!player.getPlayWhenReady()) {
        updateProgress();
        Log.d("video", "updatedisplay");
      }
    }
  }

  /**
   * True while audio focus is held. Both start and resume request focus only when it is false, and
   * permanent loss resets it so the next play asks again.
   */
  Boolean focusGranted = false;

  /**
   * A transient loss only stops player output and leaves splaying unchanged, so a later gain
   * resumes only if the preference still says playing. A permanent loss abandons focus and calls
   * pausePlayback, which also sets splaying to false.
   */
  AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        if (player != null) {
          if (prefs.getBoolean("splaying", false)) {
            player.setPlayWhenReady(false);
          }
        }
      } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        if (player != null) {
          if (prefs.getBoolean("splaying", false)) {
            player.setPlayWhenReady(true);
          }
        }
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
        audioManager.abandonAudioFocus(focusListener);
        pausePlayback();
        focusGranted = false;
      }
    }
  };

  /**
   * Handles both the headphone-unplug event, which pauses, and the notification buttons, which are
   * told apart by the greeting extra: close ends the service, play toggles between pause and
   * resume, and jump seeks by its key.
   */
  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        pausePlayback();
      } else if (intent.getExtras() != null) {
        String greeting = intent.getExtras().getString("greeting");

        if (greeting != null) {
          if (greeting.equals("close")) {
            endService();
          }
          if (greeting.equals("play")) {
            // splaying defaults to true, so the play button pauses unless the preference says it
            // is paused. Resume needs an existing player.
            if (prefs.getBoolean("splaying", true)) {
              pausePlayback();
            } else {
              if (player != null) {
                resumePlayback();
              }
            }
          }
          if (greeting.equals("jump")) {
            String jump = intent.getExtras().getString("jump");
            seekByKey(jump);
          }
        }
      }
    }
  };
  //-------------------------------------------- onHandleIntent
  @Override
  protected void onHandleIntent(Intent intent) {
    // Null intents and unknown actions are ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAYBACK_COMMAND.equals(action)) {
        final String target = intent.getStringExtra(EXTRA_PARAM1);
        final String command = intent.getStringExtra(EXTRA_PARAM2);
        final String displayName = intent.getStringExtra(EXTRA_PARAM3);
        handlePlaybackCommand(target, command, displayName);
      } else if (ACTION_COMMAND.equals(action)) {
        final String command = intent.getStringExtra(EXTRA_PARAM1);
        final String argument = intent.getStringExtra(EXTRA_PARAM2);
        handleCommand(command, argument);
      }
    }
  }

  private void handlePlaybackCommand(String target, String command, String displayName) {
    switch (command) {
      // Both start forms share the loading path, and startAction records which one was used so the
      // ready handler knows whether to pause straight away.
      case "start":
      case "endstart":
        startAction = command;
        // A video-page link gets its id extracted. The short form drops its 17-character prefix.
        // The watch?v= form takes the text after "?v=" and cuts at the first "&" and then "#", so
        // ".../watch?v=abc&t=5" gives "abc".
        if (target.startsWith("https://youtu.be/") || target.contains("youtube.com/watch?v=")) {
          String v = "";
          if (target.startsWith("https://youtu.be/")) {
            v = target.substring(17);
          } else {
            v = target.substring(target.indexOf("?v=") + 3);
            if (v.contains("&")) {
              v = v.substring(0, v.indexOf("&"));
            }
            if (v.contains("#")) {
              v = v.substring(0, v.indexOf("#"));
            }
          }
          // The resolved stream URL gets "#.mp4" appended so the suffix checks treat it as video,
          // and startPlayback strips it again. A missing URL becomes "" and a missing or null
          // title becomes "Streaming". An IOException sends a cannot-play toast.
          VideoUrlResolver videoUrlResolver = new VideoUrlResolver();
          try {
            videoUrlResolver.loadVideoInfo(v);
            try {
              mediaData = videoUrlResolver.getStreamUrl("url_encoded_fmt_stream_map") + "#.mp4";
            } catch (NullPointerException npe) {
              mediaData = "";
            }

            try {
              mediaName = videoUrlResolver.extractPlayerValue("\"title\":\"");
            } catch (NullPointerException e) {
              mediaName = "Streaming";
            }
            if (mediaName == null) {
              mediaName = "Streaming";
            }
            clearSubtitles();
            loadStreamingSubtitles(v);
          } catch (IOException ioe) {
            mediaData = "";
            Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
            intent.putExtra("greeting", "toast");
            intent.putExtra("toasttext", getString(R.string.cannotplayurl));
            intent.setPackage(getApplicationInfo().packageName);
            sendBroadcast(intent);
          }
          // Anything that does not start with http is set to null. startPlayback turns null into a
          // cannot-play toast and ends the service.
          if (!mediaData.startsWith("http")) {
            mediaData = null;
          }
          // The history is a JSON list of [name, source] pairs in streamhistory. Entries with the
          // same source are removed, the new pair goes to the front, and the list is cut to 10, so
          // an 11th entry drops index 10. The page link is stored as the source here, and the link
          // also stands in for an empty or "Streaming" name.
          if (mediaData != null) {
            String newName = mediaName;
            ArrayList<String[]> history = new ArrayList<>();
            String jsonHistory = prefs.getString("streamhistory","");
            if (!jsonHistory.equals("")) { // 履歴取得
              history = new com.google.gson.Gson().fromJson(jsonHistory, new com.google.gson.reflect.TypeToken<ArrayList<String[]>>() {}.getType());
            }

            if (newName.equals("Streaming") || newName.equals("")) {
              newName = target;
            }

            // 履歴に同じデータソースがあったらつぶす
            Iterator<String[]> iterator = history.iterator();
            while (iterator.hasNext()) {
              String[] info = iterator.next();
              if (info[1].equals(target)) {
                iterator.remove();
              }
            }

            String[] tmp = {newName,target};
            history.add(0,tmp);

            while (history.size()>10) { // 最後のエントリを削除
              history.remove(10);
            }
            jsonHistory = new com.google.gson.Gson().toJson(history);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("streamhistory", jsonHistory);
            editor.apply();
          }
        } else {
          Log.d("aac", target);
          if (target.toLowerCase().endsWith(".aac")) {
            try {
              String fileName = "/converted.m4a";
              String saveFilePath = this.getCacheDir().getPath() + fileName;
              new AudioConverter().convertAudio(this, target.replaceFirst("#.aac$", "").replace("file://", ""), saveFilePath);
              mediaData = saveFilePath;
            } catch (IOException e) {
              e.printStackTrace();
              mediaData = null;
            } catch (NullPointerException e) {
              e.printStackTrace();
              mediaData = null;
            }
          } else {
            mediaData = target;
          }

          // For http sources the name is the URL-decoded last path segment, so ".../My%20Song.mp3"
          // becomes "My Song.mp3". If UTF-8 decoding is unavailable, only %20 is replaced.
          // Non-http sources use the caller's display name.
          if ((mediaData != null) && (mediaData.startsWith("http")) && (mediaData.lastIndexOf("/") + 1 <= mediaData.length())) {
            try {
              mediaName = URLDecoder.decode(mediaData.substring(mediaData.lastIndexOf("/") + 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
              mediaName = mediaData.substring(mediaData.lastIndexOf("/") + 1).replace("%20", " ");
            }
          } else {
            mediaName = displayName;
          }
          // A video source other than the last one resets both subtitle preferences to the
          // select-file text with zero offset. For these suffixes mediaData equals target, so the
          // stored lastMovieDataSource matches what is compared next time.
          if (target.toLowerCase().endsWith(".mp4") || target.toLowerCase().endsWith(".mov") || target.toLowerCase().endsWith(".m4v") || target.toLowerCase().endsWith(".3gp")) {
            if (!target.equals(prefs.getString("lastMovieDataSource",""))) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("srt1", getString(R.string.selectsrtfile));
              editor.putInt("srt1pm", 0);
              editor.putInt("srt1adjust", 0);
              editor.putString("srt2", getString(R.string.selectsrtfile));
              editor.putInt("srt2pm", 0);
              editor.putInt("srt2adjust", 0);
              editor.putString("lastMovieDataSource", mediaData);
              editor.apply();
            }
          }

          // If clearing the table throws IllegalStateException, playback is paused when playing,
          // and the delete is tried once more after 250 ms; a second failure is not caught.
          try {
            clearSubtitles();
          } catch (IllegalStateException e) {
            if (prefs.getBoolean("splaying", false)) {
              pausePlayback();
            }
            try {
              Thread.sleep(250);
            } catch (InterruptedException e2) {
              e2.printStackTrace();
            }
            clearSubtitles();
          }
          // Both tracks load with no offset; the stored offsets are applied only when setSrt runs.
          loadSubtitles(prefs.getString("srt1",""),1,0);
          loadSubtitles(prefs.getString("srt2",""),2,0);

          // Direct http sources are recorded in the same ten-entry history, keyed on mediaData,
          // with the URL used as the name when the name is empty or "Streaming".
          if ((mediaData != null) && (mediaData.startsWith("http"))) {
            String newName = mediaName;
            ArrayList<String[]> history = new ArrayList<>();
            String jsonHistory = prefs.getString("streamhistory","");
            if (!jsonHistory.equals("")) { // 履歴取得
              history = new com.google.gson.Gson().fromJson(jsonHistory, new com.google.gson.reflect.TypeToken<ArrayList<String[]>>() {}.getType());
            }

            if (newName.equals("Streaming") || newName.equals("")) {
              newName = mediaData;
            }

            // 履歴に同じデータソースがあったらつぶす
            Iterator<String[]> iterator = history.iterator();
            while (iterator.hasNext()) {
              String[] info = iterator.next();
              if (info[1].equals(mediaData)) {
                iterator.remove();
              }
            }

            String[] tmp = {newName,mediaData};
            history.add(0,tmp);

            while (history.size()>10) { // 最後のエントリを削除
              history.remove(10);
            }
            jsonHistory = new com.google.gson.Gson().toJson(history);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("streamhistory", jsonHistory);
            editor.apply();
          }
        }
        // Runs for every start, including a null mediaData, which startPlayback reports and ends.
        startPlayback();
        break;
      case "restart":
        if (player != null) {
          resumePlayback();
        } else {
          // With no player yet, restart is handled as a fresh start of the given target.
          handlePlaybackCommand(target, "start", displayName);
        }
        break;
      case "pause":
        pausePlayback();
        break;
      case "reset":
        endService();
        break;
      // Seeks to the absolute millisecond position given in target; a non-numeric target throws
      // NumberFormatException.
      case "jumpS":
        if (player != null) {
          player.seekTo(Long.parseLong(target));
          updateProgress();
        }
        break;
      // Start of a seek-bar drag. Seeking switches to the previous sync frame so the many seeks
      // during the drag stay cheap, and a playing player is paused with jumpPhase 1 so it can
      // resume when the drag ends.
      case "jumpSStart":
        if (player != null) {
          player.setSeekParameters(com.google.android.exoplayer2.SeekParameters.PREVIOUS_SYNC);
          if (prefs.getBoolean("splaying", false)) {
            pausePlayback();
            jumpPhase = 1;
          } else {
            jumpPhase = 0;
          }
        }
        break;
      // End of a drag. Exact seeking is restored and the final position is sought. Phase 1 becomes
      // 2 so onSeekProcessed resumes playback once this seek completes.
      case "jumpSEnd":
        if (player != null) {
          if (jumpPhase == 1) {
            jumpPhase = 2;
          }
          player.setSeekParameters(com.google.android.exoplayer2.SeekParameters.EXACT);
          player.seekTo(Long.parseLong(target));
        }
        break;
      case "jump":
        seekByKey(target);
        break;
      // Re-sends the video size, with 0 by 0 for audio-only sources. When paused, it re-seeks to
      // the current position and refreshes the display. Without a player, the service ends.
      case "update":
        if (player != null) {
          if (mediaData.toLowerCase().endsWith(".mp4") || mediaData.toLowerCase().endsWith(".mov") || mediaData.toLowerCase().endsWith(".m4v") || mediaData.toLowerCase().endsWith(".3gp")) {
            broadcastVideoSize(videoWidth, videoHeight);
          } else {
            broadcastVideoSize(0, 0);
          }
          if (!prefs.getBoolean("splaying", false)) {
            player.seekTo(player.getCurrentPosition());
            updateProgress();
          }
        } else {
          endService();
        }
        break;
    }
  }

  private void broadcastVideoSize(int width, int height) {
    Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
    intent.putExtra("greeting", "videoSizeUpdate");
    intent.putExtra("video_width", width);
    intent.putExtra("video_height", height);
    intent.putExtra("mediadata", mediaData);
    intent.setPackage(getApplicationInfo().packageName);
    sendBroadcast(intent);
  }

  /**
   * Parses an SRT file into rows of id, start, end, text and track number, and inserts them.
   * adjust is added to both times in milliseconds. A file that cannot be read or is empty adds no
   * rows.
   */
  private void loadSubtitles(String file, int lang, int adjust) {
    String srt = readText(file);
    if (!srt.equals("")) {
      // A triple line break means a cue with an empty text line. Inserting a space keeps that
      // cue's blank line from merging into the separator, so the next paragraph still starts with
      // its id line. The i, b, u and font tags are also stripped from the text.
      srt = srt
          .replace("\n\n\n", "\n \n\n")
          .replace("\r\n\r\n\r\n","\r\n \r\n\r\n")
          .replace("\r\r\r","\r \r\r")
          .replaceAll("</?([ibu]|font)>", "")
          .replaceAll("<font[^>]*>","");
      // Paragraphs are split on a blank line in CRLF, CR or LF form, and lines within a paragraph
      // on any of the three endings.
      String[] paragraphs = srt.split("(\\r\\n\\r\\n|\\r\\r|\\n\\n)");
      ArrayList<Object[]> tempDb = new ArrayList<>();

      for (String paragraph : paragraphs) {
        String[] lines = paragraph.split("(\\r\\n|\\r|\\n)");
        String id = "-1";
        String text = "";
        int startTime = 0, endTime = 0;
        int i = 0, m = 0;

        for (String line : lines) {
          switch (i) {
            case 0:
              id = line.replace(" ", "");
              break;
            case 1:
              // Each side of "-->" is split on ":". Hours and minutes are scaled, and "SS,mmm"
              // with the comma removed reads as seconds*1000+ms in one number, which relies on the
              // three millisecond digits SRT uses. "00:01:02,500" gives 0+60000+62500 = 122500 ms.
              String[] parts = line.split("-->");
              for (String part : parts) {
                if (m == 0) {
                  String[] timePart = part.replace(" ", "").split(":");
                  int n = 0;
                  for (String timePart2 : timePart) {
                    switch (n) {
                      case 0:
                        try {
                          // The offset is added once, with the hour part, so it shifts the whole
                          // timestamp. A part that fails to parse sends a short error toast and
                          // leaves that part's contribution out, and parsing goes on.
                          startTime = Integer.parseInt(timePart2) * 60 * 60 * 1000 + adjust;
                        } catch (NumberFormatException nfe) {
                          Log.d("m", "start m=" + timePart2);
                          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                          intent.putExtra("greeting", "toastshort");
                          intent.putExtra("toasttext", getString(R.string.srterror));
                          intent.setPackage(getApplicationInfo().packageName);
                          sendBroadcast(intent);
                        }
                        break;
                      case 1:
                        try {
                          startTime += Integer.parseInt(timePart2) * 60 * 1000;
                        } catch (NumberFormatException nfe) {
                          Log.d("m", "start m=" + timePart2);
                          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                          intent.putExtra("greeting", "toastshort");
                          intent.putExtra("toasttext", getString(R.string.srterror));
                          intent.setPackage(getApplicationInfo().packageName);
                          sendBroadcast(intent);
                        }
                        break;
                      case 2:
                        try {
                          // The zero-width space is removed before parsing so a timestamp carrying
                          // one still reads as a number.
                          startTime += Integer.parseInt(timePart2.replace(",", "").replace("\u200b",""));
                        } catch (NumberFormatException nfe) {
                          Log.d("m", "start m=" + timePart2);
                          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                          intent.putExtra("greeting", "toastshort");
                          intent.putExtra("toasttext", getString(R.string.srterror));
                          intent.setPackage(getApplicationInfo().packageName);
                          sendBroadcast(intent);
                        }
                        break;
                    }
                    n++;
                  }
                  m = 1;
                } else {
                  // The end time is built the same way as the start time, with the offset added
                  // again on its hour part.
                  String[] timePart = part.replace(" ", "").split(":");
                  int n = 0;
                  for (String timePart2 : timePart) {
                    switch (n) {
                      case 0:
                        try {
                          endTime = Integer.parseInt(timePart2) * 60 * 60 * 1000 + adjust;
                        } catch (NumberFormatException nfe) {
                          Log.d("m", "end m=" + timePart2);
                          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                          intent.putExtra("greeting", "toastshort");
                          intent.putExtra("toasttext", getString(R.string.srterror));
                          intent.setPackage(getApplicationInfo().packageName);
                          sendBroadcast(intent);
                        }
                        break;
                      case 1:
                        try {
                          endTime += Integer.parseInt(timePart2) * 60 * 1000;
                        } catch (NumberFormatException nfe) {
                          Log.d("m", "end m=" + timePart2);
                          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                          intent.putExtra("greeting", "toastshort");
                          intent.putExtra("toasttext", getString(R.string.srterror));
                          intent.setPackage(getApplicationInfo().packageName);
                          sendBroadcast(intent);
                        }
                        break;
                      case 2:
                        try {
                          endTime += Integer.parseInt(timePart2.replace(",", "").replace("\u200b", ""));
                        } catch (NumberFormatException nfe) {
                          Log.d("m", "end m=" + timePart2);
                          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                          intent.putExtra("greeting", "toastshort");
                          intent.putExtra("toasttext", getString(R.string.srterror));
                          intent.setPackage(getApplicationInfo().packageName);
                          sendBroadcast(intent);
                        }
                        break;
                    }
                    n++;
                  }
                }
              }
              break;
            default:
              if (!text.equals("")) {
                text = text + "\n";
              }
              text = text + line;
              break;
          }
          i++;
        }

        // Every paragraph becomes a row, even one without a timing line. Such a row keeps start
        // and end 0 and never matches the strict time query in updateProgress.
        tempDb.add(new Object[]{id, startTime, endTime, text, lang});
      }

      // All rows of one file go in a single transaction, so an SQLException on any row rolls back
      // the whole file and leaves that track empty.
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.beginTransaction();
      try {
        for (Object[] row : tempDb) {
          db.execSQL(" INSERT INTO subtitles (_id, starttime, endtime, text, lang) VALUES (?, ?, ?, ?, ?);", row);
        }
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        // nothing is stored when an entry fails
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Deletes the rows of both tracks at once, so callers reload both tracks afterwards.
   */
  private void clearSubtitles() {
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      db.execSQL("DELETE FROM subtitles;");
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      // ignored
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Drops leading zeros and the first colon from the zero-padded form. "00:03:07" becomes "3:07",
   * "01:02:03" becomes "1:02:03" and 0 ms becomes "0:00". Hours wrap at 24.
   */
  private static String formatTimeShort(long millis) {
    long second = (millis / 1000) % 60;
    long minute = (millis / 1000 / 60) % 60;
    long hour = (millis / 1000 / 60 / 60) % 24;

    String result = String.format("%02d:%02d:%02d", hour, minute, second);
    String tmp;
    tmp = result.substring(0, 1);

    while (tmp.equals("0")) {
      result = result.substring(1);
      tmp = result.substring(0, 1);
    }
    if (tmp.equals(":")) {
      result = result.substring(1);
    }
    tmp = result.substring(0, 1);
    if (tmp.equals("0")) {
    result = result.substring(1);
    }
    return result;
  }

  /**
   * Zero-padded hours, minutes and seconds with hours wrapping at 24. writeSrtFile appends the
   * millisecond part itself.
   */
  private static String formatTime(long millis) {
    long second = (millis / 1000) % 60;
    long minute = (millis / 1000 / 60) % 60;
    long hour = (millis / 1000 / 60 / 60) % 24;

    return String.format("%02d:%02d:%02d", hour, minute, second);
  }

  /**
   * Converts caption XML into an SRT file. Each start or dur attribute updates the current start
   * and end timestamps, and each text event becomes a cue numbered from 0 that uses the most
   * recent times. The dur value is added to the latest start.
   */
  public void writeSrtFile(String xml, int subNo) {
    String srtPath,sStart="",sEnd="";
    float time = 0, fDur;
    int iEnd=0;
    int i=0,n;
    String attrName,attrValue,s1,s2;
    ArrayList<String[]> sub = new ArrayList<>();
    String[] line;
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(new StringReader(xml));
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        switch (eventType) {
          case XmlPullParser.START_TAG:
            n = parser.getAttributeCount();
            for (int j=0;j<n;j++) {
              attrName = parser.getAttributeName(j);
              attrValue = parser.getAttributeValue(j);
              if (attrName.equals("start")) {
                time = Float.parseFloat(attrValue);
                // Adding one second before taking the last three digits keeps the string at least
                // four digits long, so the substring also works for times under one second.
                // start="1.5" gives 2500, so ",500", and the whole seconds give "00:00:01", making
                // "00:00:01,500".
                s1 = String.valueOf((int) ((time + 1) * 1000));
                s1 = "," + s1.substring(s1.length() - 3);
                sStart = formatTime((int) (time * 1.0f) * 1000) + s1;
              } else if (attrName.equals("dur")) {
                // The end is the start plus the duration: dur="2.25" after start="1.5" gives 3.75
                // s, written "00:00:03,750" by the same digit method.
                fDur = Float.parseFloat(attrValue) + time;

                iEnd = (int) (fDur * 1.0f);
                s2 = String.valueOf((int) ((fDur + 1) * 1000));
                s2 = "," + s2.substring(s2.length() - 3);
                sEnd = formatTime(iEnd * 1000) + s2;
              }
            }
            break;
          case XmlPullParser.TEXT:
            s1 = parser.getText();
            // The five common character entities are turned back into characters in each text
            // event before it is stored as a cue.
            s1 = s1.replace("&amp;", "&");
            s1 = s1.replace("&quot;", "\"");
            s1 = s1.replace("&lt;", "<");
            s1 = s1.replace("&gt;", ">");
            s1 = s1.replace("&#39;", "'");
            line = new String[4];

            // lineNo, start, end, text
            line[0] = String.valueOf(i);
            line[1] = sStart;
            line[2] = sEnd;
            line[3] = s1;
            sub.add(line);
            i++;
            break;
        }
      }
    } catch (XmlPullParserException | IOException e) {
      // write the entries read so far
    }
    StringBuilder sb = new StringBuilder();
    for (String[] strings : sub) {
      sb.append(strings[0]).append("\n").append(strings[1]).append(" --> ").append(strings[2]).append("\n").append(strings[3]).append("\n\n");
    }
    // Track 1 goes to streaming.srt and track 2 to streaming (1).srt, the same cache files that
    // loadStreamingSubtitles stores in srt1 and srt2. Write errors leave the old file in place.
    srtPath = subNo == 1 ? this.getCacheDir().getPath() + "/streaming.srt" : this.getCacheDir().getPath() + "/streaming (1).srt";
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(srtPath);
      fileOutputStream.write(sb.toString().getBytes());
      fileOutputStream.close();
    } catch (IOException ioe) {
      // ignored
    }
  }

  /**
   * Does nothing without a player. Setting playIconRes to the play icon is what makes the progress
   * timer run a few last updates and then stop.
   */
  public void pausePlayback() {
    if (player != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("splaying", false);
      editor.apply();
      player.setPlayWhenReady(false);
      Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
      intent.putExtra("greeting", "pause");
      sendBroadcast(intent);
      playIconRes = R.drawable.ic_music_play;
    }
  }

  /**
   * Requests audio focus only when it is not held, and goes on playing even if the request is
   * refused. It needs a non-null player, which its callers check first. The progress timer is
   * restarted because a pause lets it cancel itself.
   */
  public void resumePlayback() {
    if (!focusGranted) {
      int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        focusGranted = true;
      }
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("splaying", true);
    editor.apply();
    player.setPlayWhenReady(true);
    Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
    intent.putExtra("greeting", "restart");
    sendBroadcast(intent);
    playIconRes = R.drawable.ic_music_pause;
    startProgressTimer();
  }

  /**
   * Clearing playRequested makes a pending startPlayback skip its listener setup and stops
   * onPlaybackEnded from choosing the "serviceEndStart" reason.
   */
  public void endService() {
    isRunning = false;
    playRequested = false;
    stopReason = "serviceEnd";
    stopSelf();
  }

  public void startPlayback() {
    if (!focusGranted) {
      int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        focusGranted = true;
      }
    }

    // The old timer and player are stopped before a new player is built, so only one player and
    // one timer are ever active.
    if (progressTimer != null) {
      progressTimer.cancel();
    }
    playRequested = true;
    if (player!=null) {
      try {
        player.stop();
        player.release();
      } catch (Exception e) {
        // the old player is dropped anyway
      }
    }

    // The bandwidth meter feeds both the adaptive track selector and the data source factory, so
    // both use the same bandwidth estimate.
    com.google.android.exoplayer2.upstream.DefaultBandwidthMeter httpDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
    player = ExoPlayerFactory.newSimpleInstance(this, new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(httpDataSourceFactory)));
    if (mediaData == null) {
      Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
      intent.putExtra("greeting", "toast");
      intent.putExtra("toasttext", getString(R.string.cannotplay));
      intent.setPackage(getApplicationInfo().packageName);
      sendBroadcast(intent);
      endService();
    } else {
      if (mediaData.toLowerCase().endsWith(".mp4") || mediaData.toLowerCase().endsWith(".mov") || mediaData.toLowerCase().endsWith(".m4v") || mediaData.toLowerCase().endsWith(".3gp")) {
        ((SimpleExoPlayer) player).setVideoTextureView(InputActivity.videoTexture);
      }
      try {
        // Removes the "#.mp4" tail added to streamed URLs before parsing. Any failure while
        // preparing sends a cannot-play toast and ends the service.
        Uri uri = Uri.parse(mediaData.replaceFirst("#.mp4$", ""));
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this, com.google.android.exoplayer2.util.Util.getUserAgent(this, "AppName"), httpDataSourceFactory);
        com.google.android.exoplayer2.source.ExtractorMediaSource videoSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        player.prepare(videoSource);
      } catch (Exception e) {
        Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
        intent.putExtra("greeting", "toast");
        intent.putExtra("toasttext", getString(R.string.cannotplay));
        intent.setPackage(getApplicationInfo().packageName);
        intent.setPackage(getApplicationInfo().packageName);
        sendBroadcast(intent);
        endService();
      }
    }

    // After endService has run above, playRequested is false and no listeners are attached. The
    // timer started below then finds isRunning false on its first tick and removes the
    // notification.
    if (playRequested) {
      player.setPlayWhenReady(true);
      startPlayed = false;
      player.setSeekParameters(com.google.android.exoplayer2.SeekParameters.EXACT);
      ((SimpleExoPlayer) player).addVideoListener(new com.google.android.exoplayer2.video.VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
          // The width is scaled by the pixel aspect ratio before it is stored and broadcast,
          // matching the scaling applied to captured frames.
          videoWidth = (int) (width * pixelWidthHeightRatio);
          videoHeight = height;
          broadcastVideoSize(videoWidth, videoHeight);
        }

        @Override
        public void onRenderedFirstFrame() {

        }
      });

      player.addListener(new Player.EventListener() {
        @Override
        public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters parameters) {

        }

        @Override
        public void onLoadingChanged(boolean b) {

        }
        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

        }
        @Override
        public void onSeekProcessed() {
          // In phase 0, a seek from seekByKey, which paused output, resumes if splaying is true
          // and otherwise refreshes the display once. Phase 2 finishes a drag by resuming. Phase 1
          // does nothing while the drag is still going.
          switch (jumpPhase) {
            case (0):
              if (prefs.getBoolean("splaying", false)) {
                player.setPlayWhenReady(true);
              } else {
                updateProgress();
              }
              break;
            case (2):
              jumpPhase = 0;
              resumePlayback();
              break;
          }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
          // Runs once per player, on the first ready state. It records the duration, broadcasts
          // startPlay, marks playback active and resets the speed preference to 1.0 to match the
          // fresh player. An "endstart" request pauses at that point.
          if (playbackState==Player.STATE_READY && !startPlayed) {
            startPlayed = true;
            duration = player.getDuration();
            Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
            intent.putExtra("greeting", "startPlay");
            intent.putExtra("nowtime", (long) 0);
            intent.putExtra("totaltime", duration);
            intent.putExtra("mediadata", mediaData);
            intent.putExtra("medianame", mediaName);
            intent.setPackage(getApplicationInfo().packageName);
            sendBroadcast(intent);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("soundplay", true);
            editor.putBoolean("splaying", true);
            editor.putFloat("playingspeed", 1.0f);
            editor.apply();
            if (startAction.equals("endstart")) {
              pausePlayback();
            }
          }
        }
        @Override
        public void onPositionDiscontinuity(int i) {

        }
        @Override
        public void onPlayerError(ExoPlaybackException error) {
          // A source error on the converted AAC file ends the service as an end of media, while
          // other sources get a cannot-play toast. Renderer errors are ignored and unexpected
          // errors end as an end of media.
          switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
              if (mediaData.equals(getCacheDir().getPath() + "/converted.m4a")) {
                onPlaybackEnded();
              } else {
                Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                intent.putExtra("greeting", "toast");
                intent.putExtra("toasttext", getString(R.string.cannotplay));
                intent.setPackage(getApplicationInfo().packageName);
                sendBroadcast(intent);
                endService();
              }
              break;
            case ExoPlaybackException.TYPE_RENDERER:
              break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
              onPlaybackEnded();
              break;
          }
        }
      });
    }
    playIconRes = R.drawable.ic_music_pause;
    startProgressTimer();
  }

  /**
   * The stop reason stays "serviceEnd" if endService already cleared playRequested.
   */
  public void onPlaybackEnded() {
    isRunning = false;
    if (playRequested) {
      stopReason = "serviceEndStart";
    }
    stopSelf();
  }

  public void seekByKey(String key) {
    if (player != null) {
      // Output stops before every seek, and onSeekProcessed resumes it only when splaying is true.
      // The reset key, and any unknown key, seek to 1 ms.
      player.setPlayWhenReady(false);
      long jumpTo = 1;

      switch (key) {
        case "reset":
          jumpTo = 1;
          break;
        case "rew15":
          // Backward jumps below zero clamp to 1 ms, so rew3 at 2000 ms lands at 1. Forward jumps
          // clamp to the duration, which makes updateProgress handle the end of media on its next
          // tick.
          jumpTo = player.getCurrentPosition() - 15000;
          if (jumpTo < 0)
            jumpTo = 1;
          break;
        case "rew3":
          jumpTo = player.getCurrentPosition() - 3000;
          if (jumpTo < 0)
            jumpTo = 1;
          break;
        case "for15":
          jumpTo = player.getCurrentPosition() + 15000;
          if (jumpTo > player.getDuration())
            jumpTo = player.getDuration();
          break;
        case "for3":
          jumpTo = player.getCurrentPosition() + 3000;
          if (jumpTo > player.getDuration())
            jumpTo = player.getDuration();
          break;
      }

      player.seekTo(jumpTo);
    }
  }

  /**
   * Ticks every 100 ms after an initial 100 ms delay, and only updates once the player has first
   * been ready.
   */
  public void startProgressTimer() {
    if (progressTimer != null) {
      progressTimer.cancel();
    }
    progressTimer = new Timer();
    progressTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (isRunning) {
          if (startPlayed) {
            // When paused, the timer cancels itself and a 250 ms timer runs updateProgress three
            // times, at i = 0, 1 and 2, so the final position and subtitles are shown before
            // updates stop.
            if (playIconRes == R.drawable.ic_music_play) {
              // paused: update a few more times, then stop
              progressTimer.cancel();
              final Timer timer = new Timer();
              timer.schedule(new TimerTask() {
                int i = 0;

                @Override
                public void run() {
                  updateProgress();
                  if (i > 1) {
                    timer.cancel();
                  }
                  i++;
                }
              }, 0, 250);
            } else {
              updateProgress();
            }
          }
        } else {
          notificationManager.cancel(notificationId);
          progressTimer.cancel();
        }
      }
    }, 100, 100);
  }

  public void updateProgress() {
    // Stays 1 when there is no player or the position cannot be read.
    long nowTime = 1;
    try {
      if (player != null) {
        nowTime = player.getCurrentPosition();
      }
    } catch (IllegalStateException e) {
      // keep the default position
    }
    // Reaching the duration while playing either jumps back to A when an A-B repeat is set or in
    // progress, or pauses and returns to the start. Otherwise the position is broadcast and the
    // notification refreshed.
    if (nowTime>=duration&&prefs.getBoolean("splaying", false)) {
      if (prefs.getInt("abfase",0) > 0) // ABリピート中
        player.seekTo(prefs.getLong("repeata", 0));
      else {
        pausePlayback();
        seekByKey("reset");
      }
    } else {
      Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
      intent.putExtra("greeting", "controlUpdate");
      intent.putExtra("nowtime", nowTime);
      intent.putExtra("totaltime", duration);
      intent.putExtra("medianame", mediaName);
      intent.setPackage(getApplicationInfo().packageName);
      sendBroadcast(intent);
      updateNotification(nowTime);
      // Once both points are set, passing B jumps back to A. With A=12000 and B=20000, a position
      // of 20100 seeks to 12000.
      if (prefs.getInt("abfase", 0) > 1 && nowTime > prefs.getLong("repeatb", 0))
        player.seekTo(prefs.getLong("repeata", 0));
    }

    String text = "";
    // 字幕更新
    int id;
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    Cursor cursor = null;
    Boolean foundTagNo1 = false, foundTagNo2 = false;
    try {
      // Bounds are strict, so a line is not shown at exactly its start or end millisecond. Track 1
      // rows and all other rows are tracked separately, and text is broadcast only when the row id
      // for that track changes.
      cursor = db.rawQuery("SELECT _id, text, lang FROM subtitles WHERE starttime < " + nowTime + " AND endtime > " + nowTime + ";", null);
      while (cursor.moveToNext()) {
        id = cursor.getInt(0);
        if (cursor.getInt(2) == 1) {
          foundTagNo1 = true;
          if (lastSubtitleId != id) {
            lastSubtitleId = id;
            text = cursor.getString(1);
            Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
            intent.putExtra("greeting", "subtitlesUpdate");
            intent.putExtra("subtitles", text);
            intent.setPackage(getApplicationInfo().packageName);
            sendBroadcast(intent);
          }
        } else {
          foundTagNo2 = true;
          if (lastSubtitleId2 != id) {
            lastSubtitleId2 = id;
            text = cursor.getString(1);
            Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
            intent.putExtra("greeting", "subtitlesUpdate2");
            intent.putExtra("subtitles", text);
            intent.setPackage(getApplicationInfo().packageName);
            sendBroadcast(intent);
          }
        }
      }
      // A track with no row covering the current time sends empty text once and goes back to -1,
      // so the next matching line is broadcast even if its id is unchanged.
      if (!foundTagNo1) {
        if (lastSubtitleId != -1) {
          lastSubtitleId = -1;
          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
          intent.putExtra("greeting", "subtitlesUpdate");
          intent.putExtra("subtitles", "");
          intent.setPackage(getApplicationInfo().packageName);
          sendBroadcast(intent);
        }
      }
      if (!foundTagNo2) {
        if (lastSubtitleId2 != -1) {
          lastSubtitleId2 = -1;
          Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
          intent.putExtra("greeting", "subtitlesUpdate2");
          intent.putExtra("subtitles", "");
          intent.setPackage(getApplicationInfo().packageName);
          sendBroadcast(intent);
        }
      }
    } catch (SQLiteException e) {
      // subtitles are skipped this time
    } catch (IllegalStateException e) {
      // subtitles are skipped this time
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Builds the builder and both RemoteViews and posts the first notification. updateNotification
   * reuses this builder, so this method must run first.
   */
  public void buildNotification(long nowTime) {
    notificationBuilder = new NotificationCompat.Builder(this,channelId);

    notificationBuilder.setVibrate(null);
    notificationBuilder.setSound(null);
    notificationBuilder.setSmallIcon(R.drawable.ic_menu_headphone_white_png);
    notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
    notificationBuilder.setPriority(Integer.MAX_VALUE);
    notificationBuilder.setShowWhen(false);

    notificationView = new RemoteViews(getPackageName(), R.layout.notification_soundservice);
    notificationViewSmall= new RemoteViews(getPackageName(), R.layout.notification_soundservice_small);

    // Before API 21, vector drawables are drawn into bitmaps because they cannot be loaded as
    // image resources there. From API 21 the resource ids are set directly.
    if (Build.VERSION.SDK_INT<21) {
      Drawable icon = VectorDrawableCompat.create(getResources(), playIconRes, getTheme());
      int width = icon.getIntrinsicWidth();
      int height = icon.getIntrinsicHeight();

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicPlay, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_reset_simple, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicReset, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_menu_close_small, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.controlClose, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_rew15, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicRew15, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_rew3, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicRew3, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_for3, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicFor3, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_for15, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicFor15, "setImageBitmap", bitmap);

      notificationView.setTextColor(R.id.mediaTitle, ContextCompat.getColor(this, R.color.colorPrimary));
    } else {
      notificationView.setInt(R.id.musicPlay, "setImageResource", playIconRes);
      notificationView.setInt(R.id.musicReset, "setImageResource", R.drawable.ic_music_reset_simple);
      notificationView.setInt(R.id.controlClose, "setImageResource", R.drawable.ic_menu_close_small);
      notificationView.setInt(R.id.musicRew15, "setImageResource", R.drawable.ic_music_rew15);
      notificationView.setInt(R.id.musicRew3, "setImageResource", R.drawable.ic_music_rew3);
      notificationView.setInt(R.id.musicFor3, "setImageResource", R.drawable.ic_music_for3);
      notificationView.setInt(R.id.musicFor15, "setImageResource", R.drawable.ic_music_for15);
    }

    notificationView.setTextViewText(R.id.mediaTitle, mediaName);
    notificationViewSmall.setTextViewText(R.id.mediaTitle, mediaName);

    String strNowTime = formatTimeShort(nowTime);
    notificationView.setTextViewText(R.id.nowPlayTime, strNowTime);

    // The progress bar runs from 0 to 1000, so the position is scaled by the duration. At
    // onCreate, nowTime is 0 and duration is 1000, giving 0.
    notificationView.setProgressBar(mediaSeekId, (int) 1000, (int) (1000 * nowTime / ((int) duration)), false);
    // The total time shows the loading text until the first updateNotification writes the real
    // duration.
    notificationView.setTextViewText(R.id.totalPlayTime, getString(R.string.loading));
    notificationView.setInt(mediaSeekId, "setVisibility", View.VISIBLE);

    notificationView.setOnClickPendingIntent(R.id.mediaL, contentIntent);
    notificationViewSmall.setOnClickPendingIntent(R.id.mediaL, contentIntent);

    notificationView.setOnClickPendingIntent(R.id.controlClose, closeIntent);
    notificationView.setOnClickPendingIntent(R.id.musicPlay, playIntent);
    notificationView.setOnClickPendingIntent(R.id.musicReset, resetIntent);
    notificationView.setOnClickPendingIntent(R.id.musicRew15, rew15Intent);
    notificationView.setOnClickPendingIntent(R.id.musicRew3, rew3Intent);
    notificationView.setOnClickPendingIntent(R.id.musicFor15, for15Intent);
    notificationView.setOnClickPendingIntent(R.id.musicFor3, for3Intent);

    notificationBuilder.setCustomContentView(notificationViewSmall);
    notificationBuilder.setCustomBigContentView(notificationView);
    notification = notificationBuilder.build();

    // Replaces the built flags with the ongoing flag, so the notification cannot be swiped away.
    notification.flags = notificationFlags;
    notificationManager.notify(notificationId, notification);
  }

  /**
   * Rebuilds both views on every tick because RemoteViews are sent whole, and reuses the builder
   * from buildNotification.
   */
  public void updateNotification(long nowTime) {
    notificationView = new RemoteViews(getPackageName(), R.layout.notification_soundservice);
    notificationViewSmall = new RemoteViews(getPackageName(), R.layout.notification_soundservice_small);

    if (Build.VERSION.SDK_INT < 21) {
      Drawable icon = VectorDrawableCompat.create(getResources(), playIconRes, getTheme());
      int width = icon.getIntrinsicWidth();
      int height = icon.getIntrinsicHeight();

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicPlay, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_reset_simple, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicReset, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_menu_close_small, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.controlClose, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_rew15, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicRew15, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_rew3, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicRew3, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_for3, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicFor3, "setImageBitmap", bitmap);

      icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_music_for15, getTheme());
      width = icon.getIntrinsicWidth();
      height = icon.getIntrinsicHeight();

      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      icon.setBounds(0, 0, width, height);
      icon.draw(new Canvas(bitmap));
      notificationView.setBitmap(R.id.musicFor15, "setImageBitmap", bitmap);

      notificationView.setTextColor(R.id.mediaTitle, ContextCompat.getColor(this, R.color.colorPrimary));
    } else {
      notificationView.setInt(R.id.musicPlay, "setImageResource", playIconRes);
      notificationView.setInt(R.id.musicReset, "setImageResource", R.drawable.ic_music_reset_simple);
      notificationView.setInt(R.id.controlClose, "setImageResource", R.drawable.ic_menu_close_small);
      notificationView.setInt(R.id.musicRew15, "setImageResource", R.drawable.ic_music_rew15);
      notificationView.setInt(R.id.musicRew3, "setImageResource", R.drawable.ic_music_rew3);
      notificationView.setInt(R.id.musicFor3, "setImageResource", R.drawable.ic_music_for3);
      notificationView.setInt(R.id.musicFor15, "setImageResource", R.drawable.ic_music_for15);
    }

    notificationView.setTextViewText(R.id.mediaTitle, mediaName);
    notificationViewSmall.setTextViewText(R.id.mediaTitle, mediaName);

    notificationView.setTextViewText(R.id.nowPlayTime, formatTimeShort(nowTime));

    // A duration of 0 skips the bar, which avoids dividing by zero. At 30000 ms of 120000, the bar
    // is set to 250 of 1000.
    if (duration != 0) {
      notificationView.setProgressBar(mediaSeekId, (int) 1000, (int) (1000 * nowTime / duration), false);
    }
    notificationView.setTextViewText(R.id.totalPlayTime, formatTimeShort(duration));
    notificationView.setInt(mediaSeekId, "setVisibility", View.VISIBLE);

    notificationView.setOnClickPendingIntent(R.id.mediaL, contentIntent);
    notificationViewSmall.setOnClickPendingIntent(R.id.mediaL, contentIntent);

    notificationView.setOnClickPendingIntent(R.id.controlClose, closeIntent);
    notificationView.setOnClickPendingIntent(R.id.musicPlay, playIntent);
    notificationView.setOnClickPendingIntent(R.id.musicReset, resetIntent);
    notificationView.setOnClickPendingIntent(R.id.musicRew15, rew15Intent);
    notificationView.setOnClickPendingIntent(R.id.musicRew3, rew3Intent);
    notificationView.setOnClickPendingIntent(R.id.musicFor15, for15Intent);
    notificationView.setOnClickPendingIntent(R.id.musicFor3, for3Intent);

    notificationBuilder.setCustomContentView(notificationViewSmall);
    notificationBuilder.setCustomBigContentView(notificationView);
    // A NullPointerException while posting skips this refresh only, and the next tick tries again.
    try {
      notificationManager.notify(notificationId, notificationBuilder.build());
    } catch (NullPointerException npe) {
      // notification is skipped this time
    }
  }
}
