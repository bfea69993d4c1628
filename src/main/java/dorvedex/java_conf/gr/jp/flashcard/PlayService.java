/*
 * Runs flashcard auto-play as a foreground service. A repeating timer task steps through the cards
 * in cardstable, reads each face aloud and mirrors it in an ongoing notification, and tells the
 * app about each step by broadcast. Requests arrive as intents built by startSpeech and
 * startNavigation. A "start" speech command has to come first, because it creates the database
 * helper, timer and task that navigation later wakes. Playback position (nowno, nextcard,
 * inputedno, totalcardsno, play) lives in the default SharedPreferences and is shared with the
 * rest of the app, while the per-theme preferences supply voices, locales and timing. Media
 * buttons, headphone unplugging and audio-focus changes feed the same paths, and playback ends
 * when notifyEnabled goes false: the next timer run then cancels the timer and stops the service,
 * and onDestroy releases everything.
 */
package dorvedex.java_conf.gr.jp.flashcard;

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
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnInitListener so that both system speech engines created in onCreate report their
 * startup to the single onInit method below.
 */
public class PlayService extends LooperService implements TextToSpeech.OnInitListener {
    // ***** 起動・停止系 *****
    // カード操作（next/prev/open）をサービスに送る
    public static void startNavigation(Context context, String cardAction, String argument) {
        // On Android O and later, startForegroundService obliges the service to call
        // startForeground soon after starting, and onCreate does this at once. cardAction must be
        // "next", "prev" or "open" and must not be null, because handleCardAction switches on it
        // directly; argument is carried along but is not read.
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction(ACTION_NAVIGATION);
        intent.putExtra(EXTRA_PARAM1, cardAction);
        intent.putExtra(EXTRA_PARAM2, argument);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }

    // 音声再生
    public static void startSpeech(Context context, String text, String command) {
        // command is one of "start", "autoSpeechOn" or "autoSpeechOff". For "start", text must be
        // non-null, because handleSpeechCommand calls replace on it before speaking.
        Intent intent = new Intent(context, PlayService.class);
        intent.setAction(ACTION_SPEECH);
        intent.putExtra(EXTRA_PARAM1, text);
        intent.putExtra(EXTRA_PARAM2, command);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }else{
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an intent with any other action is ignored, so nothing in the playback
        // state changes.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_SPEECH.equals(action)) {
                // 第1パラメータ：音声再生するテキスト
                // 第2パラメータ：動作指定 start/autoSpeechOn/autoSpeechOff
                final String text = intent.getStringExtra(EXTRA_PARAM1);
                final String command = intent.getStringExtra(EXTRA_PARAM2);
                handleSpeechCommand(text, command);
            } else if (ACTION_NAVIGATION.equals(action)) {
                // 第1パラメータ：カードに関する動作
                // next/prev/open
                // 第2パラメータ：指定なし
                final String cardAction = intent.getStringExtra(EXTRA_PARAM1);
                final String argument = intent.getStringExtra(EXTRA_PARAM2);
                handleCardAction(cardAction, argument);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The partial wake lock keeps the CPU running while the screen is off, so timed playback
        // can continue. It is held for the whole life of the service and released first thing in
        // onDestroy.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"dA Flashcards:auto");
        wakeLock.acquire();
        // prefs holds the shared playback position and flags. The theme-specific file chosen below
        // holds speech and timing settings and is read through themePrefs everywhere else in this
        // class.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // テーマ等、一番最初の起動時だけ行う処理はここから
        if (createCount == 0) {
            // テーマ設定をテーマから継承（カスタム属性からの色を取得）
            switch (prefs.getInt("theme", 0)) {
                // The stored theme index 0 to 4 picks both a style and a matching preference file
                // "theme0" to "theme4". Any other value falls back to index 0, so themePrefs is
                // never left null here.
                case 0:
                    themeStyle = R.style.AppTheme_Orange;
                    themePrefs = getSharedPreferences("theme0", Context.MODE_PRIVATE);
                    break;
                case 1:
                    themeStyle = R.style.AppTheme_Green;
                    themePrefs = getSharedPreferences("theme1", Context.MODE_PRIVATE);
                    break;
                case 2:
                    themeStyle =R.style.AppTheme_Purple;
                    themePrefs = getSharedPreferences("theme2", Context.MODE_PRIVATE);
                    break;
                case 3:
                    themeStyle =R.style.AppTheme_Blue;
                    themePrefs = getSharedPreferences("theme3", Context.MODE_PRIVATE);
                    break;
                case 4:
                    themeStyle =R.style.AppTheme_Pink;
                    themePrefs = getSharedPreferences("theme4", Context.MODE_PRIVATE);
                    break;
                default:
                    themeStyle =R.style.AppTheme_Orange;
                    themePrefs = getSharedPreferences("theme0", Context.MODE_PRIVATE);
                    break;
            }
            // The style is applied before resolveAttribute so that the custom accent attribute
            // resolves against the chosen theme. The resulting accentColor later colours the
            // notification text of every face except the translateinto one.
            setTheme(themeStyle);
            Resources.Theme theme = this.getTheme();
            TypedValue typedValue = new TypedValue();
            TypedValue typedValueAlpha = new TypedValue();
            theme.resolveAttribute(R.attr.customColorAccent, typedValue, true);
            theme.resolveAttribute(R.attr.customColorAccentAlpha, typedValueAlpha, true);
            accentColorRes = typedValue.resourceId;
            accentColor = ContextCompat.getColor(this,accentColorRes);
        }
        createCount++;

        // This first builder only has to produce a notification for startForeground.
        // showCardNotification rebuilds the builder and both RemoteViews every time a card is
        // shown.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_menu_play_white_png);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        notificationBuilder.setPriority(Integer.MAX_VALUE);

        smallRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_playservice);
        bigRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_playservice_big);
        notificationBuilder.setCustomContentView(smallRemoteViews);
        notificationBuilder.setCustomBigContentView(bigRemoteViews);
        Intent returnNotifIntent = new Intent(getApplicationContext(), CardActivity.class);
        // Tapping the card text in either layout opens CardActivity. FLAG_CANCEL_CURRENT replaces
        // any pending intent left over from an earlier service instance with request code 999.
        contentIntent = PendingIntent.getActivity(getApplicationContext(), 999, returnNotifIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        smallRemoteViews.setOnClickPendingIntent(R.id.notifCardText, contentIntent);
        bigRemoteViews.setOnClickPendingIntent(R.id.notifCardText, contentIntent);

        // フォアグラウンドサービスから来る通知をすぐさま表示
        Notification notification = notificationBuilder.build();
        // Assigning the flags replaces every flag set by the builder with FLAG_ONGOING_EVENT
        // alone, so the user cannot swipe this first notification away.
        notification.flags = (Notification.FLAG_ONGOING_EVENT);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // チャンネルデータがあるかチェック、なければ作る
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if(channel==null) {
                channelName = getString(R.string.autoplay);
                channel = new NotificationChannel(channelId, channelName, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.setLightColor(Color.WHITE);
                channel.setSound(null,null);
                channel.enableVibration(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // notify and startForeground use the same notificationId, so later updates from
        // showCardNotification replace this notification instead of adding a new one.
        notificationManager.notify(notificationId, notification);
        startForeground(notificationId,notification);

        // Each engine is created with the engine package saved in themePrefs and reports to onInit
        // separately, so onInit runs once per engine that finishes starting.
        ttsEnglish = new TextToSpeech(getApplicationContext(), this, themePrefs.getString("ttsengineE", "com.google.android.tts"));
        ttsJapanese = new TextToSpeech(getApplicationContext(), this, themePrefs.getString("ttsengineJ", "com.google.android.tts"));
        // The two SpeechPlayer instances are the preferred voices: speakText tries them first when
        // auto speech is on and falls back to the system engines when their speak returns false.
        hqEnglish = new SpeechPlayer(getApplicationContext(), this, themePrefs.getString("hqlocale_e", "en-US"), themePrefs.getString("hqvoice_e", "en-US-Wavenet-A"), themePrefs);
        hqJapanese = new SpeechPlayer(getApplicationContext(), this, themePrefs.getString("hqlocale_j", "en-US"), themePrefs.getString("hqvoice_j", "en-US-Wavenet-A"), themePrefs);

        // オーディオマネージャー
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // ヘッドホンが外された時のレシーバー設定
        IntentFilter noisyFilter = new IntentFilter();
        noisyFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // The receiver stays registered until onDestroy, where unregistering is wrapped in a try
        // because it throws IllegalArgumentException if the receiver is not registered.
        registerReceiver(noisyReceiver, noisyFilter);

        // メディアセッション設定
        ComponentName mediaButtonReceiverName = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaIntent.setComponent(mediaButtonReceiverName);
        PendingIntent mediaButtonIntent;
        // FLAG_IMMUTABLE is used from Android M onward. Older versions use FLAG_UPDATE_CURRENT, so
        // a reused pending intent takes the new extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaButtonIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            mediaButtonIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mediaSession = new MediaSessionCompat(getApplicationContext(), "flashcards_autoplay");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // When the "play" flag is off, a media button press ends the service instead of
                // steering cards. This keeps a leftover session from holding the buttons after
                // playback has finished.
                if(!prefs.getBoolean("play", false)){
                    super.onMediaButtonEvent(mediaButtonEvent);
                    // 再生中でなければサービスを終了する
                    PlayService.this.stopSelf();
                    return true;
                }

                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent == null) {
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }

                    // Only key-up events are mapped, so one physical press produces one card
                    // action rather than two.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                // Play, pause, stop and the headset hook all bring the card screen
                                // forward instead of pausing. Each mapped key goes back through
                                // startNavigation, so button presses take the same intent path as
                                // calls from the rest of the app.
                                startNavigation(getApplicationContext(), "open", "");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                startNavigation(getApplicationContext(), "prev", "");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                startNavigation(getApplicationContext(), "next", "");
                                break;
                            default:
                                break;
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
        mediaSession.setActive(true);
        // setActive(true) lets the session receive media buttons. The broadcast receiver intent
        // routes button presses through MediaButtonReceiver, and onStartCommand passes those on to
        // this session.
        mediaSession.setMediaButtonReceiver(mediaButtonIntent);
    }

    // イニシャライズ処理（TTSサービスのロードが終わったらする処理）
    @Override
    public void onInit(int status) {
        // Both engines call back here, and each successful call reconfigures both of them.
        // ttsReady only requires one SUCCESS status and is set whether or not any locale or voice
        // could be applied.
        if (status == TextToSpeech.SUCCESS) {
            Locale locale;
            Set<Voice> voices;
            locale = CardActivity.parseLocale(themePrefs.getString("locale_e", "en_US"));
            // isLanguageAvailable returns a negative code when the locale is missing or
            // unsupported. In that case the engine keeps its default language, and the Japanese
            // engine setup below is skipped too.
            if (ttsEnglish != null && ttsEnglish.isLanguageAvailable(locale) >= 0) {
                ttsEnglish.setLanguage(locale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // An empty saved voice name means no specific voice was picked. getVoices can
                    // throw NullPointerException on some engines, and the catch treats that the
                    // same as having no voice list.
                    if (!themePrefs.getString("voice_e", "").equals("")) {
                        voices = null;
                        try {
                            voices = ttsEnglish.getVoices();
                        } catch (NullPointerException e) {
                            // 取得できない場合は無視する
                        }
                        if (voices != null) {
                            // The loop does not break on a match, so if several voices share the
                            // saved name, the last one in the set is the one applied.
                            for (Voice voice : voices) {
                                if (voice.getName().equals(themePrefs.getString("voice_e", ""))) {
                                    ttsEnglish.setVoice(voice);
                                }
                            }
                        }
                    }
                }
                // systemLocale stays empty until this line runs. It is the fallback locale for the
                // Japanese engine here and in speakText.
                systemLocale = Locale.getDefault().toString();
                locale = CardActivity.parseLocale(themePrefs.getString("locale_j", systemLocale));
                if (ttsJapanese != null) {
                    if (ttsJapanese.isLanguageAvailable(locale) >= 0) {
                        ttsJapanese.setLanguage(locale);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (!themePrefs.getString("voice_j", "").equals("")) {
                            voices = null;
                            try {
                                voices = ttsJapanese.getVoices();
                            } catch (NullPointerException e) {
                                // 取得できない場合は無視する
                            }
                            if (voices != null) {
                                for (Voice voice : voices) {
                                    if (voice.getName().equals(themePrefs.getString("voice_j", ""))) {
                                        ttsJapanese.setVoice(voice);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // handleSpeechCommand polls this flag for up to about ten seconds before speaking the
            // first card.
            ttsReady = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents delivered to the service are dispatched to the session callback
        // first. Every intent is then passed to the superclass, which queues it for
        // onHandleIntent.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // ウェイクロック解放
        if(wakeLock != null){wakeLock.release();}
        // With notifyEnabled false, a timer run that is still in progress neither updates the
        // notification nor advances another card.
        notifyEnabled = false;
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // "play" is cleared so that the rest of the app and the media session callback see
        // playback as stopped even if the service is ended by the system.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("play", false);
        editor.apply();

        Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
        // endGreeting is "serviceEnd" by default, or "serviceEndIS" once stopPlaybackState has
        // run, so receivers can tell a normal end of the card list from other shutdowns.
        // setPackage limits delivery to this app.
        intent.putExtra("greeting", endGreeting);
        intent.setPackage(getApplicationInfo().packageName);
        sendBroadcast(intent);

        // Each engine is stopped before shutdown so that speech does not keep playing after the
        // service has gone.
        if(ttsEnglish != null){
            if(ttsEnglish.isSpeaking()){ttsEnglish.stop();}
            ttsEnglish.shutdown();
        }
        if(ttsJapanese != null){
            if(ttsJapanese.isSpeaking()){ttsJapanese.stop();}
            ttsJapanese.shutdown();
        }
        hqEnglish.release();
        hqJapanese.release();

        // abandonAudioFocus sits in the same try as unregisterReceiver, so if unregistering
        // throws, focus is not abandoned here.
        try {
            unregisterReceiver(noisyReceiver);
            audioManager.abandonAudioFocus(focusListener);
        } catch (IllegalArgumentException ee) {
        }
        if(notificationManager != null){
            notificationManager.cancel(notificationId);
        }
        // The callback and receiver are cleared before release so that a late button event cannot
        // call into a destroyed service.
        if(mediaSession != null){
            mediaSession.setActive(false);
            mediaSession.setCallback(null);
            mediaSession.setMediaButtonReceiver(null);
            mediaSession.release();
        }
        super.onDestroy();

    }

    // ***** 再生ロジック *****
    // インテントによる動作処理
    private void handleSpeechCommand(String text, String command) {
        // switch on a null command throws NullPointerException, so callers must always pass one of
        // the three commands. Any other string falls through and does nothing.
        switch (command) {
            case "start":
                // オートスピーチ設定の場合のみオーディオフォーカス取得を行う
                if (prefs.getBoolean("autospeech", false)) {
                    requestAudioFocus();
                }
                // dbHelper, timer and playTask are recreated on every "start", including the one
                // sent by an audio-focus gain; an earlier loop's timer is cancelled and its helper
                // closed first. The timer must exist before schedule, and playTask must exist
                // before handleCardAction synchronizes on it.
                if(timer != null){timer.cancel();}
                if(dbHelper != null){dbHelper.close();}
                dbHelper = new FlashcardDatabaseHelper(getApplicationContext());
                timer = new Timer();
                createPlayTask();
                // The cleaned text is what gets spoken now, and speakText saves it as lastText,
                // which a later audio-focus gain passes back into this same command.
                text = CardActivity.prepareForSpeech(text.replace(",.\n", "\n"));
                int wait = 0;
                // TTSの準備ができるまでwhileループで待つ
                while(!ttsReady && wait <= 200){
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    wait++;
                }
                speakText(text);
                // The returned delay becomes the pause that the task's first run waits after this
                // speech ends. The notification shows the same text that is being spoken.
                speechDelay = showCardNotification(text);
                try{
                    // The first run comes 100 ms later and then roughly every 1000 ms on the
                    // timer's single thread, so runs never overlap. schedule throws
                    // IllegalStateException if this timer was already cancelled or the task was
                    // already scheduled, and the service then stops.
                    timer.schedule(playTask, 100, 1000);
                }catch(java.lang.IllegalStateException e){
                    // スケジュールできない場合はサービスを終了する
                    active = false;
                    stopSelf();
                }

                break;
            case "autoSpeechOn":
                // オートスピーチがオンの場合にオーディオフォーカス取得
                requestAudioFocus();
                break;
            case "autoSpeechOff":
                // オートスピーチがオフの場合に音声フォーカス引き渡し
                try {
                    // Giving up focus that was never requested can throw IllegalArgumentException,
                    // which is ignored so that switching auto speech off always succeeds.
                    audioManager.abandonAudioFocus(focusListener);
                }catch(IllegalArgumentException e) {
                    // 例外は無視する
                }
                break;
        }
    }

    private void handleCardAction(String cardAction, String argument){
        Intent intent;
        // A null cardAction throws NullPointerException at this switch, and any unrecognised
        // string does nothing.
        switch(cardAction){
            // "next" is ignored only when playback is past the last card and not waiting on an
            // answer: with totalcardsno 10, nowno 11 and nextcard "translatefrom", nothing
            // happens, while nowno 10 or nextcard "translateinto" lets the skip through.
            case "next":
                // 最後のカードの答えまで進んでいる場合は何もしない
                if(prefs.getInt("nowno",1) > prefs.getInt("totalcardsno",1)
                        && !prefs.getString("nextcard","translatefrom").equals("translateinto")){
                } else {
                    if (ttsEnglish != null && ttsEnglish.isSpeaking()) {
                        ttsEnglish.stop();
                    }
                    if (ttsJapanese != null && ttsJapanese.isSpeaking()) {
                        ttsJapanese.stop();
                    }
                    if (hqEnglish.isPlaying() || hqJapanese.isPlaying()){
                        hqEnglish.stop();
                        hqJapanese.stop();
                    }
                    // playTask waits on itself inside run, so notify here wakes its current 50 ms
                    // poll or its speechDelay wait. skipRequest 2 asks the next run to move
                    // forward, and speechDelay 1 keeps the following pause to a single millisecond
                    // if the notify arrives between waits.
                    synchronized (playTask) {
                        speechDelay = 1;
                        skipRequest = 2;
                        playTask.notify();
                    }
                }
                break;
            case "prev":
                // "prev" needs nowno above 1, so it does nothing on the first card. skipRequest 1
                // tells the task to step back one position.
                if(prefs.getInt("nowno",1) > 1) {
                    if (ttsEnglish != null && ttsEnglish.isSpeaking()) {
                        ttsEnglish.stop();
                    }
                    if (ttsJapanese != null && ttsJapanese.isSpeaking()) {
                        ttsJapanese.stop();
                    }
                    if (hqEnglish.isPlaying() || hqJapanese.isPlaying()){
                        hqEnglish.stop();
                        hqJapanese.stop();
                    }
                    synchronized (playTask) {
                        speechDelay = 1;
                        skipRequest = 1;
                        playTask.notify();
                    }
                }
                break;
            case "open":
                // クリックでカードアクティビティ引き戻し
                intent = new Intent(getApplicationContext(), CardActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
                // CLEAR_TOP reuses an existing CardActivity instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }

    }

    // オートプレイのリピート再生を開始する
    private void restartRepeat(FlashcardDatabaseHelper dbHelper) {
        // 指定カードレコードカウント数取得＞もし1以上（カードが引っかかる）なら処理する
        int repeatCount = 0;
        // A repeat pass starts only if at least one played card (numorder above 0) has notrepeat
        // equal to 0. Otherwise stopPlaybackState ends playback.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql;
        // The saved condition fragments are appended as they are, followed by a closing
        // parenthesis, so together they must complete a valid WHERE clause. Any SQL error is
        // swallowed in the catch below and leaves repeatCount at 0, which ends playback.
        sql = ""
                + " SELECT"
                + " COUNT(*)"
                + " FROM cardstable"
                + " WHERE numorder > 0 AND notrepeat = 0 AND "
                + prefs.getString("conditionssql", " numorder = 0")
                + prefs.getString("tagconditionssql", " tag != ''")
                + ")"
                + ";";
        db.beginTransaction();
        Cursor repeatCursor = null;
        try {
            repeatCursor = db.rawQuery(sql, null);
            while (repeatCursor.moveToNext()) {
                repeatCount = repeatCursor.getInt(0);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
            if (repeatCursor != null) {
                repeatCursor.close();
            }
        }

        // A repeat also needs the "play" flag to still be on, so a stop that arrives while this
        // method runs is not overridden.
        if (repeatCount > 0 && prefs.getBoolean("play", false)){

            // The two updates must run in this order. Cards still at numorder 0 are first moved to
            // -1 so that they are not picked again. Then every played card takes its notrepeat
            // value, so those with notrepeat 0 return to numorder 0 and become the pool that
            // playTask assigns from again.
            db = dbHelper.getWritableDatabase();
            // numorder = 0のカードにマークをつける
            String sqlClean = ""
                    + " UPDATE"
                    + " cardstable"
                    + " SET"
                    + " numorder = -1"
                    + " WHERE"
                    + " numorder = 0"
                    + ";";

            // リピートカードのnumorderにnotrepeatの値を入れる
            String sqlRepeat = ""
                    + " UPDATE"
                    + " cardstable"
                    + " SET"
                    + " numorder = notrepeat"
                    + " WHERE"
                    + " numorder > 0"
                    + ";";
            db.beginTransaction();
            Cursor cleanCursor = null;
            Cursor resetCursor = null;
            try {
                // rawQuery only executes its statement when the cursor is first stepped, so these
                // moveToNext calls are what actually apply each update. Both updates share one
                // transaction and are rolled back together if either throws.
                cleanCursor = db.rawQuery(sqlClean, null);
                cleanCursor.moveToNext();
                resetCursor = db.rawQuery(sqlRepeat, null);
                resetCursor.moveToNext();
                db.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                if (cleanCursor != null) {
                    cleanCursor.close();
                }
                if (resetCursor != null) {
                    resetCursor.close();
                }
                db.endTransaction();
            }

            // Position resets to the first face of card 1, and inputedno 0 makes playTask assign
            // sequence numbers from 1 again as the repeat pass reaches each card.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("nextcard", "translatefrom");
            editor.putInt("nowno", 1);
            editor.putInt("inputedno", 0);
            // 通常モードの単語数最大値を確認し、リピート中の単語数と比較する
            int repeatItems = repeatCount;
            // A nonzero "maxnum" is an index into the maxItems string array that caps the pass. If
            // repeatCount is 30 and the entry at that index is "20", totalcardsno becomes 20.
            // Index 0 leaves repeatCount uncapped, and an entry that is not a number makes
            // parseInt throw.
            int maxItemIndex = themePrefs.getInt("maxnum", 0);
            if (maxItemIndex != 0){
                String max = getApplicationContext().getResources().getStringArray(R.array.maxItems)[maxItemIndex];
                int maxItems = Integer.parseInt(max);
                if (repeatCount > maxItems){
                    repeatItems = maxItems;
                }
            }
            editor.putInt("totalcardsno", repeatItems);
            editor.putBoolean("repeated", true);

            editor.apply();

            // The "playRepeat" greeting tells the rest of the app that a repeat pass has begun
            // with the counts just saved.
            Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
            intent.putExtra("greeting", "playRepeat");
            intent.setPackage(getApplicationInfo().packageName);
            sendBroadcast(intent);
        }else{
            stopPlaybackState();
        }
    }

    // プレイバック停止条件を満たしたときの処理を行う
    private void stopPlaybackState(){
        // 再生アイコンをはずす
        if(prefs.getBoolean("autospeech", false)) {
            // The broadcast that removes the play notification is only sent in auto speech mode.
            Intent intent = new Intent(getApplicationContext(), NotificationReceiver.class);
            intent.setAction("delete_notification");
            sendBroadcast(intent);
        }
        // エンドグリーティング設定
        endGreeting = "serviceEndIS";
        // This does not stop the timer itself. The next playTask run sees notifyEnabled false,
        // cancels the timer and calls stopSelf, and onDestroy then reports the "serviceEndIS"
        // greeting set just above.
        notifyEnabled = false;
    }

    // 通知を更新する
    public int showCardNotification(String text){
        // Fresh RemoteViews are built on each call so that no earlier colour or text carries over.
        // The return value is the pause in milliseconds that playTask waits after the speech for
        // this text has finished.
        smallRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_playservice);
        bigRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_playservice_big);
        int delay_end;
        int delay_start;
        // 次に表示する面に応じて待ち時間と文字色を決める
        if(!themePrefs.getString((prefs.getString("nextcard", "translateform")), "english").equals("japanese")){
            // The value of nextcard names a themePrefs key whose value is a column name. The outer
            // test checks whether that column is "japanese", and nextcard itself picks between the
            // think time (translateinto) and the answer time, along with the text colour.
            if(prefs.getString("nextcard", "translatefrom").equals("translateinto")){
                // Outside the "japanese" case, the per-character part is 25 times the setting and
                // the fixed part is 250 times. With thinkingj 5, that gives delay_start 125 and
                // delay_end 1250.
                delay_start = (int)(themePrefs.getFloat("thinkingj",5)*25);
                delay_end = (int)(themePrefs.getFloat("thinkingj",5)*250);
                smallRemoteViews.setTextColor(R.id.notifCardText, ContextCompat.getColor(this, R.color.colorPrimaryDark));
                bigRemoteViews.setTextColor(R.id.notifCardText, ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }else {
                delay_start = (int)(themePrefs.getFloat("answere",5)*25);
                delay_end = (int)(themePrefs.getFloat("answere",5)*250);
                smallRemoteViews.setTextColor(R.id.notifCardText, accentColor);
                bigRemoteViews.setTextColor(R.id.notifCardText, accentColor);
            }
        }else{
            if(prefs.getString("nextcard", "translatefrom").equals("translateinto")){
                // In the "japanese" case, the factors are 10 and 100 instead. With answerj at its
                // default 2.5, that gives delay_start 25 and delay_end 250.
                delay_start = (int)(themePrefs.getFloat("thinkinge",5)*10);
                delay_end = (int)(themePrefs.getFloat("thinkinge",5)*100);
                smallRemoteViews.setTextColor(R.id.notifCardText, ContextCompat.getColor(this, R.color.colorPrimaryDark));
                bigRemoteViews.setTextColor(R.id.notifCardText, ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }else {
                delay_start = (int)(themePrefs.getFloat("answerj",2.5f)*10);
                delay_end = (int)(themePrefs.getFloat("answerj",2.5f)*100);
                smallRemoteViews.setTextColor(R.id.notifCardText, accentColor);
                bigRemoteViews.setTextColor(R.id.notifCardText, accentColor);
            }
        }
        text = text.replace(",.\n", "\n");
        smallRemoteViews.setTextViewText(R.id.notifCardText, text);
        bigRemoteViews.setTextViewText(R.id.notifCardText, text);
        // The builder is recreated each time and omits the ongoing flag set in onCreate. It reuses
        // contentIntent, so a tap still opens CardActivity.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setSound(null);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setSmallIcon(R.drawable.ic_menu_play_white_png);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
        notificationBuilder.setPriority(Integer.MAX_VALUE);
        smallRemoteViews.setOnClickPendingIntent(R.id.notifCardText, contentIntent);
        bigRemoteViews.setOnClickPendingIntent(R.id.notifCardText, contentIntent);
        notificationBuilder.setCustomContentView(smallRemoteViews);
        notificationBuilder.setCustomBigContentView(bigRemoteViews);
        // When notifyEnabled is false the notification is left unchanged, but the delay is still
        // computed and returned.
        if (notifyEnabled) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        // With delay_start 125, delay_end 1250 and an 8-character text, the result is 125 × 8 +
        // 1250 + 250 = 2500 ms. With 25, 250 and the same text, it is 200 + 250 + 250 = 700 ms.
        return  (delay_start * text.length()) + delay_end + 250;
    }

    // テキストを音声再生する
    public void speakText(String speechText) {
        // Any speech still playing is cut off first, so a new card never overlaps the previous
        // one. An empty text then speaks nothing and leaves lastText unchanged.
        if (ttsEnglish != null && ttsEnglish.isSpeaking()) {
            ttsEnglish.stop();
        }
        if (ttsJapanese != null && ttsJapanese.isSpeaking()) {
            ttsJapanese.stop();
        }
        if (hqEnglish.isPlaying()){
            hqEnglish.stop();
        }
        if (hqJapanese.isPlaying()){
            hqJapanese.stop();
        }

        if (speechText.length() > 0) {
            // playTask flips nextcard before it calls this method, so the lookup reads the column
            // of the face that comes next, not the column of the text being spoken. A "japanese"
            // result sends the text to the English voices.
            if(themePrefs.getString((prefs.getString("nextcard", "translateform")), "english").equals("japanese")) {
                // With auto speech on, the HQ player is tried first and the engine is the fallback
                // when speak returns false. With it off, speech still runs at volume 0, so the
                // isSpeaking and isPlaying checks keep pacing the loop.
                if (prefs.getBoolean("autospeech", false)) {
                    if(!hqEnglish.speak(speechText, themePrefs.getFloat("pitche", 1), themePrefs.getFloat("readinge", 1), themePrefs.getFloat("volumee", 1))) {
                        HashMap<String, String> param = new HashMap<>();
                        // The system engine takes its volume as a string parameter. Pitch and rate
                        // are set on the engine object before speak, and QUEUE_FLUSH drops
                        // anything still queued.
                        param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(themePrefs.getFloat("volumee", 1)));
                        ttsEnglish.setPitch(themePrefs.getFloat("pitche", 1));
                        ttsEnglish.setSpeechRate(themePrefs.getFloat("readinge", 1));
                        ttsEnglish.speak(speechText, TextToSpeech.QUEUE_FLUSH, param);
                    }
                } else {
                    // In silent mode, a saved English locale that starts with the HQ player's
                    // languagePrefix goes straight to the system engine. Any other locale tries
                    // the HQ player at volume 0 and falls back to the system engine.
                    if (themePrefs.getString("locale_e", "en_US").startsWith(hqEnglish.languagePrefix)) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0.0f));
                        ttsEnglish.setPitch(themePrefs.getFloat("pitche", 1));
                        ttsEnglish.setSpeechRate(themePrefs.getFloat("readinge", 1));
                        ttsEnglish.speak(speechText, TextToSpeech.QUEUE_FLUSH, param);
                    } else{
                        if(!hqEnglish.speak(speechText, themePrefs.getFloat("pitche", 1), themePrefs.getFloat("readinge", 1), 0)) {
                            HashMap<String, String> param = new HashMap<>();
                            param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0.0f));
                            ttsEnglish.setPitch(themePrefs.getFloat("pitche", 1));
                            ttsEnglish.setSpeechRate(themePrefs.getFloat("readinge", 1));
                            ttsEnglish.speak(speechText, TextToSpeech.QUEUE_FLUSH, param);
                        }
                    }
                }
                lastText = speechText;
            } else {
                if (prefs.getBoolean("autospeech", false)) {
                    if(!hqJapanese.speak(speechText, themePrefs.getFloat("pitchj", 1), themePrefs.getFloat("readingj", 1), themePrefs.getFloat("volumej", 1)))
                    {
                        HashMap<String, String> param = new HashMap<>();
                        param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(themePrefs.getFloat("volumej", 1)));
                        ttsJapanese.setPitch(themePrefs.getFloat("pitchj", 1));
                        ttsJapanese.setSpeechRate(themePrefs.getFloat("readingj", 1));
                        ttsJapanese.speak(speechText, TextToSpeech.QUEUE_FLUSH, param);
                    }
                } else {
                    // The Japanese branch follows the same choices with the "j" settings, using
                    // systemLocale as the default locale.
                    if (themePrefs.getString("locale_j", systemLocale).startsWith(hqJapanese.languagePrefix)) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0.0f));
                        ttsJapanese.setPitch(themePrefs.getFloat("pitchj", 1));
                        ttsJapanese.setSpeechRate(themePrefs.getFloat("readingj", 1));
                        ttsJapanese.speak(speechText, TextToSpeech.QUEUE_FLUSH, param);
                    } else{
                        if(!hqJapanese.speak(speechText, themePrefs.getFloat("pitchj", 1), themePrefs.getFloat("readingj", 1), 0))
                        {
                            HashMap<String, String> param = new HashMap<>();
                            param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0.0f));
                            ttsJapanese.setPitch(themePrefs.getFloat("pitchj", 1));
                            ttsJapanese.setSpeechRate(themePrefs.getFloat("readingj", 1));
                            ttsJapanese.speak(speechText, TextToSpeech.QUEUE_FLUSH, param);
                        }
                    }
                }
                lastText = speechText;
            }
        }
    }

    private void createPlayTask(){
        // Each "start" command builds a new task with its own firstPass flag, so a restart after
        // focus loss replays the first-pass wait instead of advancing a card at once.
        playTask = new TimerTask() {
            // The first run only waits out the speech started by the "start" command plus
            // speechDelay. Card advancing begins on the second run.
            Boolean firstPass = true;

                @Override
                public void run() {
                    // Once "play" is cleared, this run skips the first-pass wait and goes to the
                    // else branch. With notifyEnabled now false, that branch cancels the timer and
                    // stops the service.
                    if(!prefs.getBoolean("play", false)){
                        firstPass = false;
                        notifyEnabled = false;
                    }
                    // サービスが起動されたときの1度だけ実行する処理
                    if(firstPass){
                        // Polls every 50 ms until all four voices are silent. The wait is
                        // synchronized on the task, so the notify in handleCardAction can wake it
                        // early.
                        while (ttsEnglish.isSpeaking() || ttsJapanese.isSpeaking()
                                || hqEnglish.isPlaying() ||hqJapanese.isPlaying()) {
                            try {
                                synchronized (this) {
                                    wait(50);
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                        try {
                            synchronized (this) {
                                wait(speechDelay);
                            }
                        } catch (InterruptedException e) {
                        }
                        firstPass = false;
                    }else {
                        if (notifyEnabled) {
                            // 次回以降処理
                            if (prefs.getInt("nowno", 1) > prefs.getInt("inputedno", 0)) {
                                // Cards get their sequence number only when playback reaches them.
                                // With nowno 3 and inputedno 2, inputedno becomes 3 and the first
                                // unnumbered matching card, in the saved sort order, gets numorder
                                // 3. This is why the display query below can look cards up by
                                // nowno.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("inputedno", prefs.getInt("inputedno", 0) + 1);
                                editor.apply();
                                String orderValue = themePrefs.getString("order", "inputdate DESC");

                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                // REPLACE INTO rewrites the selected row under its own _id with
                                // the new numorder. As in restartRepeat, the saved condition
                                // fragments and closing parenthesis must complete the WHERE
                                // clause, and an SQL error leaves the card unnumbered.
                                String sqlFirst = ""
                                        + " REPLACE INTO cardstable (_id,category,english,japanese,memorized,numorder,inputdate,tag)"
                                        + " SELECT _id,category,english,japanese,memorized,'"
                                        + prefs.getInt("inputedno", 0)
                                        + "',inputdate,tag"
                                        + " FROM cardstable"
                                        + " WHERE numorder = 0 AND"
                                        + prefs.getString("conditionssql", " numorder = 0")
                                        + prefs.getString("tagconditionssql", " tag != ''")
                                        + ")"
                                        + " ORDER BY " + orderValue + " LIMIT 1"
                                        + ";";
                                db.beginTransaction();
                                Cursor setCursor = null;
                                try {
                                    setCursor = db.rawQuery(sqlFirst, null);
                                    setCursor.moveToNext();
                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                } finally {
                                    if (setCursor != null) {
                                        setCursor.close();
                                    }
                                    db.endTransaction();
                                }
                            }

                            String greeting = "next";
                            int skip = 0;
                            // skipRequest is read and cleared in one place, so each navigation
                            // request affects exactly one run: 1 steps back, 2 steps forward.
                            if (skipRequest != 0) {
                                skip = skipRequest;
                                skipRequest = 0;
                            }
                            // 英語QandAon、
                            if (skip > 0 || (themePrefs.getBoolean("qaqej", false)
                                    && themePrefs.getString("translatefrom", "english")
                                    .equals("english")) || (themePrefs.getBoolean("qaqje", false)
                                    && themePrefs.getString("translatefrom", "english").equals("japanese"))) {
                                // リピート終了後または「次へ」スキップ時はリプレイ状態をOFFにする
                                if (repeatState == 2 || skip == 2) {
                                    // A forward skip, or the first run after a repeat pass has
                                    // started, only clears the replay state without moving nowno,
                                    // so the run simply shows the next face.
                                    repeatState = 0;
                                } else {
                                    // 英語カードで、かつリプレイ設定でないかもしくはスキップならリプレイオン
                                    if (prefs.getString("nextcard", "translatefrom").equals("translatefrom")
                                            && (skip == 1 || repeatState == 0)) {
                                        // 前へ移動のスキップの場合、通常のリプレイを打ち消す
                                        if (skip == 1) {
                                            repeatState = 0;
                                        } else {
                                            // In Q&A mode, the question is shown again after each
                                            // answer. With nowno 6 facing translatefrom after
                                            // answer 5, this run sets repeatState 1, moves nowno
                                            // to 5 and shows question 5 once more. The next run,
                                            // now facing translateinto, moves nowno to 6 and shows
                                            // question 6.
                                            repeatState = 1;
                                        }
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("nowno", prefs.getInt("nowno", 1) - 1);
                                        editor.apply();
                                        greeting = "prev";
                                    } else if (prefs.getString("nextcard", "translatefrom").equals("translateinto")
                                            && repeatState == 1 && skip == 0) {
                                        // リプレイ後は次のカードへ進む
                                        repeatState = 0;
                                        // This is the second half of the replay: nowno advances
                                        // and the face is set back to translatefrom, so the query
                                        // below fetches the new card's question and reports
                                        // "next2".
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("nowno", prefs.getInt("nowno", 1) + 1);
                                        editor.putString("nextcard", "translatefrom");
                                        editor.apply();
                                        greeting = "next2";
                                    } else if (prefs.getString("nextcard", "translatefrom").equals("translateinto")
                                            && skip == 1) {
                                        // 答え待ちで「前へもどる」が選ばれた場合
                                        repeatState = 0;
                                        // A "prev" pressed while waiting on an answer steps back a
                                        // card and returns to its question, reported as "prev2".
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("nowno", prefs.getInt("nowno", 1) - 1);
                                        editor.putString("nextcard", "translatefrom");
                                        editor.apply();
                                        greeting = "prev2";
                                    }
                                }
                            }

                            // 表示文を取得
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            // The column is the themePrefs value stored under the current
                            // nextcard, and the row is the card whose numorder equals nowno. If no
                            // row matches or the query throws, text stays empty and speakText says
                            // nothing.
                            String sql = ""
                                    + " SELECT"
                                    + " " + themePrefs.getString(prefs.getString("nextcard", "translatefrom"), "english")
                                    + " FROM cardstable"
                                    + " WHERE"
                                    + " numorder = " + prefs.getInt("nowno", 1)
                                    + " LIMIT 1"
                                    + ";";
                            Cursor mainCursor = null;
                            String text = "";
                            try {
                                mainCursor = db.rawQuery(sql, null);
                                while (mainCursor.moveToNext()) {
                                    text = mainCursor.getString(0);
                                    text = CardActivity.prepareForSpeech(text);
                                }
                            } catch (SQLiteException e) {
                            } finally {
                                if (mainCursor != null) {
                                    mainCursor.close();
                                }
                            }

                            // The face flips after each fetch. Moving past an answer also advances
                            // nowno, so a plain run goes question, answer, then the next card's
                            // question.
                            SharedPreferences.Editor editor = prefs.edit();
                            if (prefs.getString("nextcard", "translatefrom").equals("translateinto")) {
                                editor.putString("nextcard", "translatefrom");
                                editor.putInt("nowno", prefs.getInt("nowno", 0) + 1);
                            } else {
                                editor.putString("nextcard", "translateinto");
                            }
                            editor.apply();

                            // If a new navigation request arrived during the database work, this
                            // card is neither spoken nor shown. The wait below then lasts only the
                            // 1 ms set by handleCardAction, and the next run handles the skip.
                            if (skipRequest == 0) {
                                speakText(text);
                            }
                            if (skipRequest == 0) {
                                speechDelay = showCardNotification(text);
                            }

                            // 最後のカードを過ぎていなければアクティビティに通知する
                            if (prefs.getInt("nowno", 1) <= prefs.getInt("totalcardsno", 1)
                                    || !prefs.getString("nextcard", "translatefrom").equals("translateinto")) {
                                // No step is broadcast once playback has gone past the last
                                // answer, so the app is not told about a card that does not exist.
                                Intent intent = new Intent(" dorvedex.java_conf.gr.jp.flashcard");
                                intent.putExtra("greeting", greeting);
                                intent.setPackage(getApplicationInfo().packageName);
                                sendBroadcast(intent);
                            }

                            // An interrupt during this wait ends the run at once and skips the
                            // end-of-list checks below.
                            while (ttsEnglish.isSpeaking() || ttsJapanese.isSpeaking()
                                    || hqEnglish.isPlaying() ||hqJapanese.isPlaying()) {
                                try {
                                    synchronized (this) {
                                        wait(50);
                                    }
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            try {
                                synchronized (this) {
                                    // speechDelay comes from showCardNotification for this text,
                                    // or stays at its previous value when this run skipped showing
                                    // a card.
                                    wait(speechDelay);
                                }
                            } catch (InterruptedException e) {
                            }

                            // 通常プレイバック状態は最後のカードを含め問題・答えすべてを見終わったときに満たされる
                            // リピートプレイバック状態は一巡したリピートの再生終了時に満たされる
                            // 最後の問題を見終わったとき
                            if (prefs.getInt("nowno", 1) >= prefs.getInt("totalcardsno", 1)) {
                                // QandA設定の場合
                                if ((themePrefs.getBoolean("qaqej", false)
                                        && themePrefs.getString("translatefrom", "english")
                                        .equals("english")) || (themePrefs.getBoolean("qaqje", false)
                                        && themePrefs.getString("translatefrom", "english")
                                        .equals("japanese"))) {
                                    // In Q&A mode, the end of the list is reached only during the
                                    // replay of the last card's question (repeatState 1). Then
                                    // playback either stops or, if "playrepeat" is set, starts a
                                    // repeat pass with repeatState 2, so the next run clears the
                                    // replay state.
                                    if (repeatState == 1) {
                                        // リピート設定なしならリピートせず終了
                                        if (!themePrefs.getBoolean("playrepeat", false)) {
                                            stopPlaybackState();
                                        } else {
                                            // リプレイ状態を終了にしてリピート再生を開始する
                                            repeatState = 2;
                                            restartRepeat(dbHelper);
                                        }
                                    }
                                    // 答えページでなく終わる場合も終了可否判断をして処理（リプレイOFFなら終了）
                                } else if (prefs.getInt("nowno", 1) > prefs.getInt("totalcardsno", 1)) {
                                    // Without Q&A, playback ends after the last answer has moved
                                    // nowno past the total. With totalcardsno 10, nowno becomes 11
                                    // after answer 10.
                                    if (!themePrefs.getBoolean("playrepeat", false)) {
                                        stopPlaybackState();
                                    } else {
                                        restartRepeat(dbHelper);
                                    }
                                }
                            }

                        } else {
                            // This is the only place where the task itself cancels the timer and
                            // stops the service. It runs on the first run after notifyEnabled has
                            // been turned off.
                            active = false;
                            timer.cancel();
                            stopSelf();
                        }
                    }
                }
        };
    }


    public void requestAudioFocus(){
        // Focus is requested for the music stream with permanent gain, and focusListener handles
        // later focus changes.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    android.support.v4.media.session.MediaSessionCompat mediaSession;
    private TextToSpeech ttsEnglish;
    private TextToSpeech ttsJapanese;
    private SpeechPlayer hqEnglish;
    private SpeechPlayer hqJapanese;

    /**
     * Shared with the rest of the app: "play", "autospeech", "nowno", "nextcard", "inputedno",
     * "totalcardsno" and the SQL condition fragments are read from here.
     */
    android.content.SharedPreferences prefs;
    /**
     * Set only in onCreate from the chosen theme. It supplies engine packages, locales, voices,
     * pitch, rate, volume, timing, sort order, Q&A and repeat settings.
     */
    android.content.SharedPreferences themePrefs;
    AudioManager audioManager;
    /**
     * Replaced on each "start" command, which closes the previous helper first. playTask and
     * restartRepeat always use the current one.
     */
    FlashcardDatabaseHelper dbHelper;
    NotificationCompat.Builder notificationBuilder;

    PendingIntent contentIntent;
    RemoteViews smallRemoteViews;
    RemoteViews bigRemoteViews;
    private android.os.PowerManager.WakeLock wakeLock;
    /**
     * Recreated on each "start" command. A cancelled Timer cannot schedule again, so audio-focus
     * gain goes through "start" rather than reusing this one.
     */
    private java.util.Timer timer = null;
    TimerTask playTask;
    /**
     * Written by onInit and polled by the "start" command before the first card is spoken.
     */
    Boolean ttsReady = Boolean.FALSE;
    Boolean active = Boolean.TRUE;
    /**
     * Cleared by stopPlaybackState, by onDestroy, and by a run that finds "play" off. Once false,
     * notifications stop updating and the next timer run ends the service.
     */
    Boolean notifyEnabled = Boolean.TRUE;

    /**
     * Pause in milliseconds after speech ends before the next run continues. It is set from
     * showCardNotification and forced to 1 by navigation.
     */
    int speechDelay;
    /**
     * 0 means no replay in progress, 1 means the question after an answer is being replayed in Q&A
     * mode, and 2 means a repeat pass has just started.
     */
    int repeatState = 0;
    /**
     * 0 means no request, 1 means step back, 2 means step forward. It is set under the playTask
     * lock by handleCardAction and consumed by the next run.
     */
    int skipRequest = 0;
    /**
     * The last non-empty text handed to speakText. An audio-focus gain restarts playback with it.
     */
    String lastText = "";
    String systemLocale = "";
    /**
     * Sent as the "greeting" extra by onDestroy. It changes to "serviceEndIS" when playback
     * finished through stopPlaybackState.
     */
    String endGreeting = "serviceEnd";
    private static final String ACTION_SPEECH = "dorvedex.java_conf.gr.jp.flashcard.action.FOO";
    private static final String ACTION_NAVIGATION = "dorvedex.java_conf.gr.jp.flashcard.action.BAZ";
    // パラメータ文字列
    private static final String EXTRA_PARAM1 = "dorvedex.java_conf.gr.jp.flashcard.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "dorvedex.java_conf.gr.jp.flashcard.extra.PARAM2";
    String channelId = "dA Flashcards Playing";
    String channelName = "Auto Play";
    /**
     * The foreground notification and every card update share this id, and onDestroy cancels it.
     */
    final int notificationId = 1;
    int themeStyle;
    int accentColorRes;
    int accentColor;
    int createCount = 0;

    NotificationManager notificationManager;

    public PlayService() {
        // スレッド名をつけて親コンストラクタを呼び出す
        super("PlayService");
    }

    /**
     * Unplugging headphones in auto speech mode silences all voices and ends playback, so cards
     * are not read through the speaker. In silent mode the event is ignored.
     */
    BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if(prefs.getBoolean("autospeech", false)) {
                    active = false;
                    if(ttsEnglish != null && ttsEnglish.isSpeaking()) {
                        ttsEnglish.stop();
                    }
                    if(ttsJapanese != null && ttsJapanese.isSpeaking()) {
                        ttsJapanese.stop();
                    }
                    if(hqEnglish.isPlaying()){
                        hqEnglish.stop();
                    }
                    if(hqJapanese.isPlaying()){
                        hqJapanese.stop();
                    }

                    // The timer is not cancelled here. The next playTask run sees notifyEnabled
                    // false and stops the service.
                    stopPlaybackState();

                }
            }
        }
    };

    /**
     * Transient loss pauses without ending the service, gain restarts through the "start" command,
     * and permanent loss ends playback. Each reaction applies only in auto speech mode, except
     * gain.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss such as an incoming call stops the voices and cancels the timer
            // while notifyEnabled stays true, so a later gain can resume. A run already in
            // progress still finishes, since Timer.cancel does not interrupt it.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (prefs.getBoolean("autospeech", false)) {
                    active = false;
                    if (ttsEnglish != null && ttsEnglish.isSpeaking()) {
                        ttsEnglish.stop();
                    }
                    if (ttsJapanese != null && ttsJapanese.isSpeaking()) {
                        ttsJapanese.stop();
                    }
                    if (hqEnglish.isPlaying()) {
                        hqEnglish.stop();
                    }
                    if (hqJapanese.isPlaying()) {
                        hqJapanese.stop();
                    }

                    timer.cancel();
                }
            } else if (focusChange == (AudioManager.AUDIOFOCUS_GAIN)) {
                // Gain calls the "start" command with lastText, which builds a new timer and task,
                // says the last card again and continues from the saved position.
                handleSpeechCommand(lastText, "start");
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss ends playback through stopPlaybackState instead of waiting for
                // focus to return.
                if (prefs.getBoolean("autospeech", false)) {
                    active = false;
                    if (ttsEnglish != null && ttsEnglish.isSpeaking()) {
                        ttsEnglish.stop();
                    }
                    if (ttsJapanese != null && ttsJapanese.isSpeaking()) {
                        ttsJapanese.stop();
                    }
                    if (hqEnglish.isPlaying()) {
                        hqEnglish.stop();
                    }
                    if (hqJapanese.isPlaying()) {
                        hqJapanese.stop();
                    }

                    stopPlaybackState();
                }
            }
        }
    };
}
