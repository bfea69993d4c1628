/*
 * Runs each start request's intent on one background HandlerThread, one at a time in arrival
 * order, by passing it to the subclass's onHandleIntent. onCreate must run before onStart so that
 * the handler exists, and onDestroy quits the looper. onBind returns null, so the service cannot
 * be bound.
 */
package dorvedex.java_conf.gr.jp.flashcard;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class LooperService extends Service  {
    private boolean redeliver;

    private String workerName;

    private volatile Looper looper;
    private volatile ServiceHandler handler;

    public LooperService(String name) {
        workerName = name;
    }

    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + workerName + "]");
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(this.looper);
    }

    public void onStart(Intent intent, int startId) {
        // startId travels in arg1 and the intent in obj; handleMessage passes on only the intent.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // With redeliver true, the system restarts a killed service with its last intent;
        // otherwise the service is not restarted.
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    protected abstract void onHandleIntent(Intent intent);

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        // quit drops any messages still queued, so their intents are never handled.
        this.looper.quit();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);
        }
    }
}
