/*
 * Robolectric tests run SoundService commands by calling onHandleIntent directly on the main
 * thread of a service that was created but never started, with ShadowMediaPlayer reporting a 60 s
 * media file. Results are read from the default preferences, from recorded broadcasts picked out
 * by their "greeting" extra, from the posted notification and from the subtitles database. After
 * each play command the service's 100 ms progress timer is cancelled, so the tests decide when
 * updateProgress runs and positions stay where they were set.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.exoplayer2.SimpleExoPlayer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {

    private static final String ACTION = " dorvedex.java_conf.gr.jp.flashcard";
    private ServiceController<SoundService> controller;
    private SoundService service;
    private File audio;

    @Before
    public void setUp() throws Exception {
        // An empty file is enough, because MediaInfo(60000, 0) makes the shadow player report a
        // 60000 ms duration with no preparation delay.
        audio = new File(app().getCacheDir(), "talk.mp3");
        audio.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(audio)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // no subtitle file chosen yet: the stored "" opens as nothing to read
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(Uri.parse(""),
                () -> new java.io.ByteArrayInputStream(new byte[0]));
        // Only created, not started: commands are handed in through onHandleIntent instead of the
        // service's worker thread.
        controller = Robolectric.buildService(SoundService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the service ends its player, and the reset drops any inline AsyncTask
        // executor set by a test.
        controller.destroy();
        ShadowPausedAsyncTask.reset();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a command to the service as its worker thread does, then runs what it posted. */
    private void play(String param1, String command, String param3) throws Exception {
        // PARAM1 carries the argument, such as a URI or jump target, PARAM2 the command name and
        // PARAM3 the display name.
        Intent intent = new Intent(app(), SoundService.class).setAction(SoundService.ACTION_PLAYBACK_COMMAND)
                .putExtra(SoundService.EXTRA_PARAM1, param1).putExtra(SoundService.EXTRA_PARAM2, command)
                .putExtra(SoundService.EXTRA_PARAM3, param3);
        service.onHandleIntent(intent);
        idle();
        stopTicker();
    }

    private void command(String command, String param) throws Exception {
        Intent intent = new Intent(app(), SoundService.class).setAction(SoundService.ACTION_COMMAND)
                .putExtra(SoundService.EXTRA_PARAM1, command).putExtra(SoundService.EXTRA_PARAM2, param);
        service.onHandleIntent(intent);
        idle();
    }

    /** The 100 ms ticker runs on its own thread; the tests call updateProgress themselves. */
    private void stopTicker() throws Exception {
        // progressTimer is null until playback has started, hence the check before cancelling.
        Field timer = SoundService.class.getDeclaredField("progressTimer");
        timer.setAccessible(true);
        if (timer.get(service) != null) ((java.util.Timer) timer.get(service)).cancel();
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field has to be declared there.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Broadcasts are never cleared within a test, so counts are totals since the test began.
     */
    private static List<Intent> broadcasts(String greeting) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (i.getExtras() != null && greeting.equals(i.getStringExtra("greeting"))) out.add(i);
        }
        return out;
    }

    private void startAudio() throws Exception {
        // Plays the audio file's URI under the name "talk.mp3"; exactly one startPlay broadcast
        // must follow.
        play(Uri.fromFile(audio).toString(), "start", "talk.mp3");
        idle();
        assertEquals(1, broadcasts("startPlay").size());
    }

    private void seek(long ms) {
        // Seeks the player directly, without going through the service's commands.
        service.player.seekTo(ms);
        idle();
    }

    // Job 25: a file is opened and played, then paused, resumed, jumped, dragged and sped up; the
    // notification shows it and its play button pauses.
    @Test
    public void opensPlaysPausesSeeksAndChangesSpeed() throws Exception {
        startAudio();
        Intent started = broadcasts("startPlay").get(0);
        assertEquals(60000L, started.getLongExtra("totaltime", 0));
        assertEquals("talk.mp3", started.getStringExtra("medianame"));
        assertTrue(prefs().getBoolean("splaying", false));
        assertTrue(prefs().getBoolean("soundplay", false));
        assertTrue(service.player.getPlayWhenReady());

        play("", "pause", "");
        assertFalse(service.player.getPlayWhenReady());
        assertFalse(prefs().getBoolean("splaying", true));
        assertEquals(1, broadcasts("pause").size());
        play("", "restart", "");
        assertTrue(service.player.getPlayWhenReady());
        assertEquals(1, broadcasts("restart").size());

        // for15 from 0 gives 15000, and rew3 then gives 12000. rew15 from 12000 would be -3000,
        // and the player ends up at 1.
        play("for15", "jump", "");
        assertEquals(15000, service.player.getCurrentPosition());
        play("rew3", "jump", "");
        assertEquals(12000, service.player.getCurrentPosition());
        play("rew15", "jump", "");
        assertEquals(1, service.player.getCurrentPosition());
        // A drag sends start, move and end; the position given at the end is the one kept, 45000.
        play("", "jumpSStart", "");
        play("42000", "jumpS", "");
        play("45000", "jumpSEnd", "");
        assertEquals(45000, service.player.getCurrentPosition());

        prefs().edit().putFloat("playingspeed", 1.5f).apply();
        command("setSpeed", "");
        // setSpeed reads playingspeed from the preferences; the applied speed is read from the
        // player's private playbackParameters field.
        assertEquals(1.5f, ((com.google.android.exoplayer2.PlaybackParameters) field(service.player, "playbackParameters")).speed, 0f);

        service.updateProgress();
        Notification notification = shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        View big = notification.bigContentView.apply(app(), new FrameLayout(app()));
        assertEquals("talk.mp3", ((TextView) big.findViewById(R.id.mediaTitle)).getText().toString());
        assertEquals("0:45", ((TextView) big.findViewById(R.id.nowPlayTime)).getText().toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        prefs().edit().putBoolean("splaying", true).apply();
        // The play button's broadcast while splaying is true pauses playback.
        app().sendBroadcast(new Intent("dorvedex.java_conf.gr.jp.flashcard.SoundService").putExtra("greeting", "play"));
        idle();
        assertFalse(prefs().getBoolean("splaying", true));
    }

    // Rule: A-B repeat goes 0 -> 1 (A set, not in the last 500 ms), 1 -> 2 (B set only after A),
    // 2 -> 0 (cleared); while both are set, passing B goes back to A.
    @Test
    public void abRepeatMovesThroughItsPhases() throws Exception {
        startAudio();
        // 59800 leaves 200 ms of the 60000 ms file, inside the last 500 ms, so A is refused and
        // the phase stays 0.
        seek(59800);
        command("abrepeat", "");
        assertEquals(0, prefs().getInt("abfase", 0));
        assertEquals(0L, prefs().getLong("repeata", 0));
        seek(10000);
        command("abrepeat", "");
        assertEquals(1, prefs().getInt("abfase", -1));
        assertEquals(10000L, prefs().getLong("repeata", 0));
        // 5000 is before A at 10000, so B is refused and the phase stays 1.
        seek(5000);
        command("abrepeat", "");
        assertEquals(1, prefs().getInt("abfase", -1));
        seek(20000);
        command("abrepeat", "");
        assertEquals(2, prefs().getInt("abfase", -1));
        assertEquals(20000L, prefs().getLong("repeatb", 0));
        // Four abrepeat commands gave four icon broadcasts, counting the two refused ones.
        assertEquals(4, broadcasts("abiconUpdate").size());

        // 20500 is past B at 20000, so the next updateProgress jumps back to A.
        seek(20500);
        service.updateProgress();
        idle();
        assertEquals(10000, service.player.getCurrentPosition());

        command("abrepeat", "");
        assertEquals(0, prefs().getInt("abfase", -1));
        assertEquals(0L, prefs().getLong("repeata", -1));
        assertEquals(0L, prefs().getLong("repeatb", -1));
    }

    // Rule: SRT cues (any line ending, tags removed, multi-line text) are stored with the offset
    // added, or taken off when the sign is minus; a bad time is reported; the cue covering the
    // position is broadcast.
    @Test
    public void subtitlesAreParsedWithTheirOffsets() throws Exception {
        // srt1 has a byte order mark, CRLF endings, an italic tag and a two-line cue; srt2 has LF
        // endings and a cue with a malformed time.
        String srt1 = "\uFEFF1\r\n00:00:01,000 --> 00:00:03,500\r\n<i>Hello</i>\r\nthere\r\n\r\n"
                + "2\r\n00:01:02,500 --> 00:01:04,000\r\nBye\r\n";
        String srt2 = "1\n00:00:01,000 --> 00:00:02,000\nKonnichiwa\n\n2\n00:xx:05,000 --> 00:00:06,000\nBad\n";
        File f1 = new File(app().getCacheDir(), "en.srt");
        File f2 = new File(app().getCacheDir(), "ja.srt");
        try (FileOutputStream out = new FileOutputStream(f1)) { out.write(srt1.getBytes(StandardCharsets.UTF_8)); }
        try (FileOutputStream out = new FileOutputStream(f2)) { out.write(srt2.getBytes(StandardCharsets.UTF_8)); }
        startAudio();
        // srt1pm 0 adds 500, so 1000-3500 becomes 1500-4000 and 62500-64000 becomes 63000-64500;
        // srt2pm 1 subtracts 200, so 1000-2000 becomes 800-1800. The lang column is 1 for srt1 and
        // 2 for srt2.
        prefs().edit().putString("srt1", Uri.fromFile(f1).toString()).putInt("srt1pm", 0).putInt("srt1adjust", 500)
                .putString("srt2", Uri.fromFile(f2).toString()).putInt("srt2pm", 1).putInt("srt2adjust", 200).apply();
        command("setSrt", "");

        List<String> rows = new ArrayList<>();
        try (Cursor c = new SubtitleDbHelper(app()).getReadableDatabase()
                .rawQuery("SELECT _id, starttime, endtime, text, lang FROM subtitles ORDER BY lang, _id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + "," + c.getInt(1) + "," + c.getInt(2) + "," + c.getString(3) + "," + c.getInt(4));
            }
        }
        assertEquals("1,1500,4000,Hello\nthere,1", rows.get(0));
        assertEquals("2,63000,64500,Bye,1", rows.get(1));
        assertEquals("1,800,1800,Konnichiwa,2", rows.get(2));
        assertEquals(4, rows.size());
        // The malformed time is reported with a toastshort broadcast carrying the srterror text.
        assertEquals(app().getString(R.string.srterror), broadcasts("toastshort").get(0).getStringExtra("toasttext"));

        // 1600 lies inside 1500-4000 for the first file and 800-1800 for the second, so both cues
        // are broadcast.
        seek(1600);
        service.updateProgress();
        assertEquals("Hello\nthere", broadcasts("subtitlesUpdate").get(0).getStringExtra("subtitles"));
        assertEquals("Konnichiwa", broadcasts("subtitlesUpdate2").get(0).getStringExtra("subtitles"));
    }

    // Job 25 (frame capture): the frame on the video surface is saved under Images.
    @Test
    public void frameCaptureSavesTheVideoFrameUnderImages() throws Exception {
        // The capture's AsyncTask runs inline, so the file exists once the command returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The static video surface is replaced by one that always returns a 64x36 solid green
        // bitmap, giving the capture a frame to save.
        InputActivity.videoTexture = new TextureView(app()) {
            @Override
            public Bitmap getBitmap() {
                Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
                frame.eraseColor(0xff00ff00);
                return frame;
            }
        };
        startAudio();
        // the platform player reports the video size, as it does for a video file
        MediaPlayer mediaPlayer = (MediaPlayer) field(service.player, "mediaPlayer");
        Field listener = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
        listener.setAccessible(true);
        ((MediaPlayer.OnVideoSizeChangedListener) listener.get(mediaPlayer)).onVideoSizeChanged(mediaPlayer, 64, 36);
        idle();
        assertEquals(1, broadcasts("videoSizeUpdate").size());
        command("takeCapture", "dAFc_frame.jpg");
        idle();
        // The name given to takeCapture becomes the file name under Images in the app's external
        // files directory.
        File saved = new File(app().getExternalFilesDir(null), "Images/dAFc_frame.jpg");
        assertTrue(saved.exists());
        assertTrue(saved.length() > 0);
    }
}
