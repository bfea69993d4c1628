/*
 * Handles media-button intents that arrive as service starts and forwards each key to whichever
 * player service is running. It looks through the running services for SoundService or PlayService
 * and stops at the first one it finds. For SoundService a key becomes a playback command, and for
 * PlayService it becomes a navigation command. Only key-up events are acted on. Nothing is kept
 * between starts: each start checks the running services again and ends by stopping itself.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServicePlay = false;
        boolean isServiceSound = false;
        // The break stops the scan at the first match, so at most one flag is set and a key goes
        // to only one service, in the order the running list gives.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SoundService.class.getName().equals(service.service.getClassName())) {
                isServiceSound = true;
                break;
            } else if (PlayService.class.getName().equals(service.service.getClassName())) {
                isServicePlay = true;
                break;
            }
        }
        // If neither service is running, the intent is ignored and the service just stops.
        if (isServiceSound) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A null intent, as on a service restart, has no action and is ignored.
            String intentAction = intent == null ? null : intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-up is handled, because one press sends both a down and an up event and
                // should give one command.
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    int keycode = event.getKeyCode();
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // Play/pause toggles on the stored "splaying" preference, which is
                            // read as true when unset: true sends pause, and false sends restart.
                            if (prefs.getBoolean("splaying", true)) {
                                SoundService.startPlaybackCommand(context, "", "pause", "");
                            } else {
                                SoundService.startPlaybackCommand(context, "", "restart", "");
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            SoundService.startPlaybackCommand(context, "", "pause", "");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            SoundService.startPlaybackCommand(context, "rew3", "jump", "");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            SoundService.startPlaybackCommand(context, "for3", "jump", "");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            SoundService.startPlaybackCommand(context, "", "restart", "");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            // Stop is sent as two commands in this order: a "reset" jump, then a
                            // pause.
                            SoundService.startPlaybackCommand(context, "reset", "jump", "");
                            SoundService.startPlaybackCommand(context, "", "pause", "");
                            break;
                    }
                }
            }
        } else if (isServicePlay) {
            String intentAction = intent == null ? null : intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // The key event's action, or the names of the extras when there is no event, is
                // only logged under receive_keyevent_RCR and does not change what is sent.
                if (event == null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            Log.d("receive_keyevent_RCR", key);
                        }
                    } else {
                        Log.d("receive_keyevent_RCR", "extras == null");
                    }
                } else {
                    Log.d("receive_keyevent_RCR", String.valueOf(event.getAction()));
                }
                if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    int keycode = event.getKeyCode();
                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            // For PlayService the play, pause, play/pause, stop and headset keys
                            // all send the same "open" navigation, and the previous and next keys
                            // map to "prev" and "next".
                            PlayService.startNavigation(context, "open", "");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                            PlayService.startNavigation(context, "prev", "");
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            PlayService.startNavigation(context, "next", "");
                            break;
                    }
                }
            }
        }
        // Each key is handed on above, so the service stops and is not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and never bound, so binding returns null.
        return null;
    }
}
