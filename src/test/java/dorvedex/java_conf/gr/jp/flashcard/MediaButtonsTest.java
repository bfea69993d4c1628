/*
 * Robolectric tests check that media-button key events reach PlayService and SoundService. A press
 * is broadcast to MediaButtonReceiver, and the RemoteControlReceiver start it queues is run by
 * hand. The intent that run forwards is then read back from the shadow application's
 * started-service queue. Each read pops the queue, so the tests consume forwarded intents strictly
 * in order. running() must come before a press so that getRunningServices names the target
 * service. pressOnSession skips the receiver and drives a service's own session callback through
 * reflection.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import androidx.media.session.MediaButtonReceiver;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Media buttons (job 35): the button broadcast goes through androidx MediaButtonReceiver to
 * RemoteControlReceiver, which hands it to the running PlayService or SoundService; the services'
 * own media sessions map the same keys.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Only an ACTION_UP event is attached, so each press is a single key release with no matching
     * key-down.
     */
    private static Intent button(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Lists the given service as running, as getRunningServices reports it. */
    private static void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), service);
        // setServices replaces the whole list, so exactly one service is reported as running after
        // each call.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** The session's media-button PendingIntent target (MediaButtonReceiver) gets the key; returns what RemoteControlReceiver then starts. */
    private static Intent pressThroughReceiver(int keyCode) {
        Intent press = button(keyCode).setComponent(new ComponentName(app(), MediaButtonReceiver.class));
        app().sendBroadcast(press);
        // Idling delivers the broadcast, so MediaButtonReceiver has queued its start before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toRcr = shadowOf(app()).getNextStartedService();
        assertNotNull(toRcr);
        assertEquals(RemoteControlReceiver.class.getName(), toRcr.getComponent().getClassName());
        // Running onStartCommand with flags 0 and start id 1 makes RemoteControlReceiver forward
        // the key, which leaves its target intent next in the queue.
        Robolectric.buildService(RemoteControlReceiver.class, toRcr).create().startCommand(0, 1);
        return shadowOf(app()).getNextStartedService();
    }

    /** The system hands a key to the active session: its framework callback gets the button intent. */
    private static void pressOnSession(MediaSessionCompat session, int keyCode) {
        // The callback is reached through the compat session's private mImpl field and its
        // getCallback method, so these names must match the androidx library in use.
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mImpl"), "getCallback");
        // The framework-side wrapper is the object the platform would call, so invoking
        // onMediaButtonEvent on it stands in for system delivery.
        MediaSession.Callback framework = ReflectionHelpers.getField(callback, "mCallbackFwk");
        framework.onMediaButtonEvent(button(keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String playCommand(Intent i) {
        assertEquals(SoundService.class.getName(), i.getComponent().getClassName());
        // The result is the action, then the argument; an empty PARAM1 gives a trailing colon, as
        // in "pause:".
        return i.getStringExtra(SoundService.EXTRA_PARAM2) + ":" + i.getStringExtra(SoundService.EXTRA_PARAM1);
    }

    private static String navigation(Intent i) {
        assertEquals(PlayService.class.getName(), i.getComponent().getClassName());
        // The extra is read by its literal key string rather than a constant.
        return i.getStringExtra("dorvedex.java_conf.gr.jp.flashcard.extra.PARAM1");
    }

    @Test
    public void buttonsReachPlayService() {
        prefs().edit().putBoolean("play", true).apply();
        running(PlayService.class);
        assertEquals("next", navigation(pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_NEXT)));
        // On this path REWIND maps to "prev", just as NEXT maps to "next".
        assertEquals("prev", navigation(pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_REWIND)));
        Intent open = pressThroughReceiver(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("open", navigation(open));
        // the service opens the card screen
        ServiceController<PlayService> controller = Robolectric.buildService(PlayService.class, open).create().startCommand(0, 1);
        PlayService service = controller.get();
        Intent started = null;
        // The activity start may not be queued after a single idle, so the loop polls up to 100
        // times with 20 ms sleeps, about two seconds in all.
        for (int i = 0; i < 100 && started == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            started = shadowOf(app()).getNextStartedActivity();
            if (started == null) try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        assertNotNull(started);
        assertEquals(CardActivity.class.getName(), started.getComponent().getClassName());
        // its session maps the same keys
        pressOnSession(service.mediaSession, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Here the session callback itself starts PlayService with "next", without passing through
        // RemoteControlReceiver.
        assertEquals("next", navigation(shadowOf(app()).getNextStartedService()));
        controller.destroy();
    }

    @Test
    public void buttonsReachSoundService() throws Exception {
        // a sound file playing in SoundService
        java.io.File audio = new java.io.File(app().getCacheDir(), "talk.mp3");
        audio.createNewFile();
        android.net.Uri uri = android.net.Uri.fromFile(audio);
        // The shadow player is told this data source lasts 60000 ms with no preparation delay, so
        // preparing the empty file succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(android.net.Uri.parse(""),
                () -> new java.io.ByteArrayInputStream(new byte[0]));
        ServiceController<SoundService> controller = Robolectric.buildService(SoundService.class).create();
        SoundService service = controller.get();
        // The "start" command carries the file URI in PARAM1 and the file name in PARAM3, and
        // handle runs it synchronously.
        handle(service, new Intent(app(), SoundService.class).setAction(SoundService.ACTION_PLAYBACK_COMMAND)
                .putExtra(SoundService.EXTRA_PARAM1, uri.toString()).putExtra(SoundService.EXTRA_PARAM2, "start")
                .putExtra(SoundService.EXTRA_PARAM3, "talk.mp3"));
        assertTrue(prefs().getBoolean("soundplay", false));
        assertTrue(prefs().getBoolean("splaying", false));

        running(SoundService.class);
        // NEXT becomes "jump:for3" and PREVIOUS becomes "jump:rew3" while SoundService is the
        // running service.
        assertEquals("jump:for3", playCommand(pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_NEXT)));
        assertEquals("jump:rew3", playCommand(pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        assertEquals("jump:reset", playCommand(pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_STOP)));
        // STOP forwards two commands: "jump:reset", popped by pressThroughReceiver, and then this
        // "pause:", still waiting in the queue.
        assertEquals("pause:", playCommand(shadowOf(app()).getNextStartedService()));
        // play/pause on the service's own session pauses the player ...
        pressOnSession(service.mediaSession, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Intent pause = shadowOf(app()).getNextStartedService();
        assertEquals("pause:", playCommand(pause));
        // Only running the pause command changes the player, so the forwarded intent alone would
        // leave it playing.
        handle(service, pause);
        assertFalse(service.player.getPlayWhenReady());
        assertFalse(prefs().getBoolean("splaying", true));
        // ... and the headset button through RemoteControlReceiver plays it again
        Intent restart = pressThroughReceiver(KeyEvent.KEYCODE_HEADSETHOOK);
        // Once the player is paused, the headset button yields "restart:" instead of another
        // pause.
        assertEquals("restart:", playCommand(restart));
        handle(service, restart);
        assertTrue(service.player.getPlayWhenReady());
        controller.destroy();
    }

    /** The system restarts RemoteControlReceiver with no intent: ignored while either service runs. */
    @Test
    public void restartWithoutIntentIsIgnored() {
        // Each pass replaces the previous running listing, so each service is checked on its own.
        for (Class<?> service : new Class<?>[]{SoundService.class, PlayService.class}) {
            running(service);
            // A null intent is passed straight to onStartCommand, as on a system restart, and
            // nothing may be started.
            Robolectric.buildService(RemoteControlReceiver.class).create().get().onStartCommand(null, 0, 1);
            assertNull(shadowOf(app()).getNextStartedService());
        }
    }

    /** Runs a queued command as the service's worker thread does; stops the progress ticker it starts. */
    private static void handle(SoundService service, Intent intent) throws Exception {
        // The command runs on the test thread, not on a worker thread.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The timer is read reflectively and is null when no command started one; cancelling it
        // stops its thread from outliving the test.
        Object timer = ReflectionHelpers.getField(service, "progressTimer");
        if (timer != null) ((java.util.Timer) timer).cancel();
    }
}
