/*
 * Subscribes to a fixed set of WAMP topics through the client held by the service context and
 * forwards each received event to an EventDispatcher. subscribeAll stores the scheduler and then
 * opens one exact-match subscription per chosen EventType, keeping the resulting Subscription
 * objects in a map keyed by topic string. Each event's work runs on that scheduler, its result is
 * observed on the main thread and ignored, and errors are logged. unsubscribeAll tears down every
 * stored subscription and empties the map.
 */
package events;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import dispatch.EventDispatcher;

import rx.functions.Action1;
import rx.functions.Func1;

import java.util.HashMap;

import lv.norvivio.smartmex.model.ConnectionType;
import lv.norvivio.smartmex.services.WampService;
import ws.wamp.jawampa.PubSubData;
import ws.wamp.jawampa.SubscriptionFlags;
import ws.wamp.jawampa.WampClient;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;

import utils.AppSchedulers;
import utils.ErrorLogger;

public class EventSubscriber {
    public static final String TAG = EventSubscriber.class.getSimpleName();

    protected final Context context;
    private final EventDispatcher dispatcher;
    protected Scheduler scheduler;
    /**
     * Keyed by EventType.getValue(), so each topic holds one entry; unsubscribeAll walks and
     * clears it.
     */
    private final HashMap<String, Subscription> subscriptions = new HashMap<>();
    private ErrorLogger logger;

    public EventSubscriber(Context context) {
        this.context = context;
        this.logger = new ErrorLogger();

        // The context is cast to WampService here and in subscribe, so it must be a WampService or
        // construction fails with ClassCastException.
        this.dispatcher = new EventDispatcher(ConnectionType.WAMP, context, (WampService) context);
    }

    /**
     * Uses this.scheduler in subscribeOn, so it relies on subscribeAll having set the scheduler
     * first. If the service has no client yet, it returns without recording anything, and that
     * topic stays unsubscribed until subscribeAll runs again.
     */
    private void subscribe(final EventType eventType, final String errorMessage) {
        WampClient client = ((WampService) this.context).getClient();
        if (client == null) {
            return;
        }
        // Each event's first argument is handed to the dispatcher as JSON text.
        this.subscriptions.put(eventType.getValue(), client.makeSubscription(eventType.getValue(), SubscriptionFlags.Exact).flatMap(new Func1<PubSubData, Observable<String>>() {
            @Override
            public Observable<String> call(PubSubData wampResponse) {
                JsonNode firstArgument;
                // The payload becomes null when the response, its argument list or the first
                // argument is null, and the dispatcher receives that null as well.
                String payload = (wampResponse == null || wampResponse.arguments() == null || (firstArgument = wampResponse.arguments().get(0)) == null) ? null : firstArgument.toString();

                return EventSubscriber.this.dispatcher.dispatch(eventType, payload, "wamp");
            }
        }).subscribeOn(this.scheduler).observeOn(AppSchedulers.INSTANCE.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String result) {
            }
        }, new Action1<Throwable>() {
            // Under RxJava rules an error ends this subscription, so after a failing dispatch that
            // topic delivers no further events; the error is only logged.
            @Override
            public void call(Throwable th) {
                if (th != null) {
                    EventSubscriber.this.logger.log(EventSubscriber.TAG, th);
                }
            }
        }));
    }

    public void subscribeAll(Scheduler scheduler) {
        // Stored before any subscribe call, because every subscription built below reads it.
        this.scheduler = scheduler;

        subscribe(EventType.CALL_NEW, "CALL_NEW error");
        subscribe(EventType.CALL_UPDATED, "CALL_UPDATED error");
        subscribe(EventType.CALL_COMPLETED, "CALL_COMPLETED error");

        subscribe(EventType.CALL_PICKUP_NEW, "CALL_PICKUP_NEW error");
        subscribe(EventType.CALL_PICKUP_COMPLETED, "CALL_PICKUP_COMPLETED error");
        subscribe(EventType.CALL_PICKUP_FAILED, "CALL_PICKUP_FAILED error");

        subscribe(EventType.CONTACT_NEW, "CONTACT_NEW error");
        subscribe(EventType.CONTACT_UPDATED, "CONTACT_UPDATED error");
        subscribe(EventType.CONTACT_DELETED, "CONTACT_DELETED error");
        subscribe(EventType.CONTACT_PRESENCE_UPDATED, "CONTACT_PRESENCE_UPDATED error");
        subscribe(EventType.CONTACT_HISTORY_NEW, "CONTACT_HISTORY_NEW error");

        subscribe(EventType.RECORDING_NEW, "RECORDING_NEW error");
        subscribe(EventType.RECORDING_ARCHIVED, "RECORDING_ARCHIVED error");

        subscribe(EventType.VOICEMAIL_NEW, "VOICEMAIL_NEW error");
        subscribe(EventType.VOICEMAIL_ARCHIVED, "VOICEMAIL_ARCHIVED error");

        subscribe(EventType.TRANSFER_NEW, "transfer new error");
        subscribe(EventType.TRANSFER_UPDATED, "transfer updated error");
        subscribe(EventType.TRANSFER_COMPLETED, "transfer completed error");
        subscribe(EventType.TRANSFER_FAILED, "transfer failed error");

        subscribe(EventType.OUTBOUND_LIST_UPDATED, "OUTBOUND_LIST_UPDATED error");
        subscribe(EventType.GROUPS_UPDATED, "GROUPS_UPDATED error");
        subscribe(EventType.AVAILABLE_FUNCTIONS_UPDATED, "AVAILABLE_FUNCTIONS_UPDATED error");

        subscribe(EventType.ORIGINATION_REQUEST, "ORIGINATION_REQUEST error");
        subscribe(EventType.LOST_CALL_NEW, "LOST_CALL_NEW error");
        subscribe(EventType.LOST_CALL_REMOVE, "LOST_CALL_REMOVE error");
    }

    public void unsubscribeAll() {
        for (Subscription subscription : this.subscriptions.values()) {
            // Already-ended subscriptions, for example ones stopped by an error, are skipped.
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        // Clearing lets a later subscribeAll start from an empty map.
        this.subscriptions.clear();
    }
}
