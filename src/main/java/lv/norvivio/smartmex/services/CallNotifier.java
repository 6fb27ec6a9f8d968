/*
 * Posts and cancels per-call notifications and maintains the list of calls awaiting pickup. The
 * list is static, so every instance shares it, including those PickupNotificationsService creates,
 * and all access locks on the map. Updates refresh notification 1001 only while that service runs.
 */
package lv.norvivio.smartmex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.CallType;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;

/**
 * Posts call notifications, each under the tag "call" and an id made from the call id, and keeps
 * the pickup list that notification 1001 shows.
 */
public class CallNotifier {
    public static final int PICKUP_ID = 1001;
    private static final String CALL_TAG = "call";
    /**
     * Keyed by call id in insertion order; putting an existing id again updates its line without
     * moving it.
     */
    private static final Map<Long, String> pickups = new LinkedHashMap<>();

    private final Context context;
    private final NotificationHelper helper;
    private final NotificationManager manager;

    public CallNotifier(Context context) {
        this.context = context;
        this.helper = new NotificationHelper(context);
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public void showCallNotification(long id, String number, String name, CallType callType, boolean silent) {
        Notification n = helper.builder(context, name != null ? name : number, number, R.drawable.ic_notification)
                .setSubText(callType != null ? callType.name() : null)
                .setOnlyAlertOnce(silent)
                .build();
        // The notification id is Long.hashCode(id), the xor of the high and low halves, so id 42
        // becomes 42; with the tag, a repeat for the same call replaces its notification.
        manager.notify(CALL_TAG, Long.hashCode(id), n);
    }

    public void cancelCall(long id) {
        manager.cancel(CALL_TAG, Long.hashCode(id));
    }

    public void addPickup(CallResponse call) {
        synchronized (pickups) {
            pickups.put(call.getId(), line(call.getNumber(), call.getName()));
        }
    }

    /**
     * Refreshes a listed call, and notification 1001 when it shows.
     */
    public void updatePickup(long id, String number, String name) {
        synchronized (pickups) {
            // Unknown ids are ignored rather than added; only addPickup adds.
            if (!pickups.containsKey(id)) {
                return;
            }
            pickups.put(id, line(number, name));
        }
        // Re-posts only while the service is alive, so no separate 1001 is created after it stops.
        if (PickupNotificationsService.isRunning()) {
            manager.notify(PICKUP_ID, createPickupNotification());
        }
    }

    public void clearPickups() {
        synchronized (pickups) {
            pickups.clear();
        }
    }

    /**
     * Notification 1001: the calls waiting to be picked up, one line each.
     */
    public Notification createPickupNotification() {
        Notification.InboxStyle style = new Notification.InboxStyle();
        String last = null;
        synchronized (pickups) {
            for (String line : pickups.values()) {
                style.addLine(line);
                // The newest line becomes the collapsed text; with an empty list it stays null.
                last = line;
            }
        }
        return helper.builder(context, context.getString(R.string.pickup_title), last, R.drawable.ic_notification)
                .setStyle(style)
                .build();
    }

    private static String line(String number, String name) {
        // Name then number: "Desk" and "200" give "Desk 200"; a null name leaves the number alone.
        return name != null ? name + " " + number : number;
    }
}
