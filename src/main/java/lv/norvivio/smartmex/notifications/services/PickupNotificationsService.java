/*
 * Foreground service that shows the shared pickup list as notification 1001. A static flag, set
 * while it is alive, tells CallNotifier when to refresh that notification, and stopping clears the
 * list.
 */
package lv.norvivio.smartmex.notifications.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import lv.norvivio.smartmex.services.CallNotifier;

/**
 * Keeps notification 1001, the calls waiting to be picked up, in the foreground.
 */
public class PickupNotificationsService extends Service {
    private static volatile boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start re-posts 1001 from the current pickup list; not sticky, so the system does
        // not recreate it after killing it.
        startForeground(CallNotifier.PICKUP_ID, new CallNotifier(this).createPickupNotification());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        new CallNotifier(this).clearPickups();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
