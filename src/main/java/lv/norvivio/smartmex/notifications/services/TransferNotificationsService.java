/*
 * Foreground service that shows the call being transferred; EventDispatcher starts it on each new
 * or updated transfer, and a static flag reports whether it is alive.
 */
package lv.norvivio.smartmex.notifications.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.services.NotificationHelper;

/**
 * Keeps notification 1002, the call being transferred (under "CALL_RESPONSE"), in the foreground.
 */
public class TransferNotificationsService extends Service {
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
        CallResponse call = (CallResponse) intent.getSerializableExtra("CALL_RESPONSE");
        // The call's name is shown, or its number when the name is null.
        String name = call.getName() != null ? call.getName() : call.getNumber();
        // Posting under the same id on every start replaces the content with the latest call; the
        // history count is 0 and no tag is passed.
        startForeground(1002, new NotificationHelper(this).createForContact(getString(R.string.transfer_title), name, R.drawable.ic_notification, 0, this, null));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
