/*
 * Static helpers that raise, update and remove call, pickup and transfer notifications. Call and
 * pickup notifications go through CallNotifier, and a new pickup also starts
 * PickupNotificationsService with the CallResponse attached. The cancel methods remove the posted
 * notification and then stop the related service if it reports running.
 */
package events;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.CallType;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;
import lv.norvivio.smartmex.services.CallNotifier;

import utils.AppPreferences;

public class NotificationHelper {
    public static void notifyCall(long id, String number, String name, Context context, CallType callType) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // A null mode counts as not "start", so the notification is shown; only mode "start"
        // suppresses it.
        if (preferences.getMode() == null || !preferences.getMode().equals("start")) {
            new CallNotifier(context).showCallNotification(id, number, name, callType, false);
        }
    }

    public static void startPickupNotification(CallResponse callResponse, Context context) {
        startPickupService(callResponse, context, false);
    }

    public static void startPickupService(CallResponse callResponse, Context context, boolean updateOnly) {
        CallNotifier callNotifier = new CallNotifier(context);
        // An update only refreshes the existing pickup entry by id, number and name, and starts no
        // service.
        if (updateOnly) {
            callNotifier.updatePickup(callResponse.getId(), callResponse.getNumber(), callResponse.getName());
            return;
        }
        callNotifier.addPickup(callResponse);
        Intent intent = new Intent(context, PickupNotificationsService.class);
        intent.putExtra("CALL_RESPONSE", callResponse);
        // From Android 8.0 (API 26) a background start needs startForegroundService, and the
        // started service must then call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    public static void cancelTransferNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1002);
        if (TransferNotificationsService.isRunning()) {
            context.stopService(new Intent(context, TransferNotificationsService.class));
        }
    }

    public static void cancelPickupNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CallNotifier.PICKUP_ID);
        if (PickupNotificationsService.isRunning()) {
            context.stopService(new Intent(context, PickupNotificationsService.class));
        }
    }
}
