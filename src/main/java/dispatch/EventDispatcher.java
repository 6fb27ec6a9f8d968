/*
 * Turns one incoming router event, given as a type, a JSON body and a source, into on-device
 * effects. dispatch wraps the work in a cold Observable, so nothing runs until it is subscribed,
 * and each subscription repeats it. The event is first broadcast locally under its topic. Then
 * handle parses the body with MainActivity's shared mapper and, by type, posts or cancels a
 * notification, starts a foreground service, sends a second broadcast or drops a cached contact. A
 * parse failure is thrown from the callable and reaches the subscriber as an error.
 */
package dispatch;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.Callable;

import events.EventType;
import events.NotificationHelper;
import helpers.CacheStore;
import helpers.Settings;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.CallResponse;
import lv.norvivio.smartmex.model.ConnectionType;
import lv.norvivio.smartmex.model.Contact;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;
import lv.norvivio.smartmex.services.CallNotifier;
import lv.norvivio.smartmex.services.WampService;
import rx.Observable;

/**
 * Does the app's part of each router event: a local broadcast to the app's screens under the
 * event's topic, and for some events a notification or a refresh of the user's contact.
 */
public class EventDispatcher {
    private final ConnectionType connectionType;
    private final Context context;
    private final WampService service;

    public EventDispatcher(ConnectionType connectionType, Context context, WampService service) {
        this.connectionType = connectionType;
        this.context = context;
        this.service = service;
    }

    /**
     * When subscribed, does the event's work and emits its topic. A null json is only broadcast.
     */
    public Observable<String> dispatch(final EventType eventType, final String json, final String source) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The topic broadcast goes out before any parsing, so screens hear of every event
                // even when the body later fails to bind; both extras are set even when null.
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                broadcaster.sendBroadcast(new Intent(eventType.getValue()).putExtra("json", json).putExtra("source", source));
                if (json != null) {
                    handle(eventType, json, broadcaster);
                }
                // Emitting the topic lets the subscriber tell which event finished.
                return eventType.getValue();
            }
        });
    }

    private void handle(EventType eventType, String json, LocalBroadcastManager broadcaster) throws Exception {
        switch (eventType) {
            case CALL_NEW:
                CallResponse call = read(json, CallResponse.class);
                NotificationHelper.notifyCall(call.getId(), call.getNumber(), call.getName(), context, call.getType());
                break;
            case CALL_UPDATED:
                NotificationHelper.startPickupService(read(json, CallResponse.class), context, true);
                break;
            case CALL_COMPLETED:
                new CallNotifier(context).cancelCall(read(json, CallResponse.class).getId());
                break;
            case CALL_PICKUP_NEW:
                NotificationHelper.startPickupNotification(read(json, CallResponse.class), context);
                break;
            case CALL_PICKUP_COMPLETED:
            case CALL_PICKUP_FAILED:
                NotificationHelper.cancelPickupNotification(context);
                break;
            case TRANSFER_NEW:
            case TRANSFER_UPDATED:
                // Starting it as a foreground service obliges it to call startForeground promptly,
                // which TransferNotificationsService does in onStartCommand; CallResponse is
                // Serializable, so it can ride in the extra.
                Intent intent = new Intent(context, TransferNotificationsService.class);
                intent.putExtra("CALL_RESPONSE", read(json, CallResponse.class));
                ContextCompat.startForegroundService(context, intent);
                break;
            case TRANSFER_COMPLETED:
            case TRANSFER_FAILED:
                NotificationHelper.cancelTransferNotification(context);
                break;
            case OUTBOUND_LIST_UPDATED:
                // A second broadcast without extras, on its own action, sent after the topic
                // broadcast already made in dispatch.
                broadcaster.sendBroadcast(new Intent("lv.norvivio.smartmex.outbound.update"));
                break;
            case CONTACT_UPDATED:
            case CONTACT_PRESENCE_UPDATED:
                Contact contact = read(json, Contact.class);
                // Only a contact whose id equals the stored user id (-1 when none is stored) is
                // acted on; any other contact got just the topic broadcast.
                if (contact.getId() == Settings.getInstance(context).getUserId()) {
                    // Removing the entry, for id 42 the key ending in _42, makes the next
                    // CacheStore lookup for it return null.
                    CacheStore.getInstance().remove("com.norvivio.smartmex.userspace.contacts.get_" + contact.getId());
                    broadcaster.sendBroadcast(new Intent("lv.norvivio.smartmex.user").putExtra("USER", contact));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every body is bound with the one shared mapper, which ignores unknown fields; Jackson
     * exceptions propagate to dispatch's subscriber.
     */
    private static <T> T read(String json, Class<T> type) throws Exception {
        return MainActivity.getObjectMapper().readValue(json, type);
    }
}
