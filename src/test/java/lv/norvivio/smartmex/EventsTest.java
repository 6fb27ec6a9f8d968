/*
 * Robolectric tests of how the app reacts to backend events once it is connected and subscribed.
 * They cover call notifications depending on the stored mode, an event without arguments, the
 * pickup and transfer services with their notifications, and an outbound list update. setUp logs
 * in, connects, waits for the subscriptions, and then counts GROUPS_UPDATED broadcasts. mark()
 * uses that count as a barrier, so a test can assert that something did not happen.
 */
package lv.norvivio.smartmex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import events.EventType;
import lv.norvivio.smartmex.notifications.services.PickupNotificationsService;
import lv.norvivio.smartmex.notifications.services.TransferNotificationsService;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final String CALL = "{\"id\": 5, \"number\": \"+37120000009\", \"name\": \"Caller\", \"type\": \"INBOUND\"}";
    private Host host;
    /**
     * One-element array so that the receiver and the lambdas update and read the same count.
     */
    private final int[] marks = {0};

    @Before
    public void setUp() throws Exception {
        host = new Host().login("ticket-1", 1);
        host.connect();
        host.awaitSubscribed();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                marks[0]++;
            }
        }, new IntentFilter(EventType.GROUPS_UPDATED.getValue()));
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void callNewPostsCallNotificationUnlessModeIsStart() throws Exception {
        // With mode "start" the event must not post; mark() makes sure the event was handled
        // before its absence is asserted.
        prefs().putString("flutter.MODE", "start").commit();
        host.publish(EventType.CALL_NEW, CALL);
        mark();
        assertNull(call());

        prefs().remove("flutter.MODE").commit();
        host.publish(EventType.CALL_NEW, CALL);
        // Once the mode is removed, the same event posts under tag "call" with id 5, taken from
        // the payload.
        host.await(() -> call() != null);
        assertEquals("Caller", Host.title(call()));
    }

    @Test
    public void eventWithoutArgumentsChangesNothingAndTopicKeepsWorking() throws Exception {
        // An event with null arguments must be tolerated; mark() lets it be handled before the
        // real event is sent.
        host.publish(EventType.CALL_NEW, null);
        mark();
        host.publish(EventType.CALL_NEW, CALL);
        host.await(() -> call() != null);
        // The valid call still posts after the null one, so the subscription kept working; two
        // active notifications in all are expected.
        assertEquals(2, shadowOf(host.notifications).getAllNotifications().size());
    }

    @Test
    public void pickupNotificationShownUntilCompleted() throws Exception {
        // The pickup text joins the caller's name and number from CALL.
        showsUntilDone(EventType.CALL_PICKUP_NEW, EventType.CALL_PICKUP_COMPLETED, PickupNotificationsService.class, 1001, "Caller +37120000009");
    }

    @Test
    public void transferNotificationShownUntilCompleted() throws Exception {
        // The transfer text is the caller's name alone.
        showsUntilDone(EventType.TRANSFER_NEW, EventType.TRANSFER_COMPLETED, TransferNotificationsService.class, 1002, "Caller");
    }

    @Test
    public void outboundListUpdateReloadsUserContact() throws Exception {
        // Waits for notification 977 to show the user's contact before anything is changed.
        host.await(() -> "Anna Berzina".equals(Host.title(host.notification(977))));
        prefs().putString("flutter.HISTORY", "[\"a\",\"b\"]").commit();
        host.publish(EventType.OUTBOUND_LIST_UPDATED, "{}");
        // The count of two matches the two entries stored under HISTORY just before the update.
        host.await(() -> host.notification(977).number == 2);
    }

    /**
     * Publishes start, then waits until a service of the given type runs and notification id is
     * posted, and checks its text; after done, waits until both are gone.
     */
    private void showsUntilDone(EventType start, EventType done, Class<? extends Service> type, int id, String text) throws Exception {
        host.publish(start, CALL);
        host.await(() -> host.running(type) && host.notification(id) != null);
        assertEquals(text, String.valueOf(host.notification(id).extras.getCharSequence(Notification.EXTRA_TEXT)));

        host.publish(done, CALL);
        host.await(() -> !host.running(type) && host.notification(id) == null);
    }

    /**
     * Publishes a harmless event and waits for its broadcast: events arrive in order, so all
     * published before it have been handled.
     */
    private void mark() throws Exception {
        // Taken before publishing, so only a broadcast caused by this publish ends the wait.
        int seen = marks[0];
        host.publish(EventType.GROUPS_UPDATED, null);
        host.await(() -> marks[0] > seen);
    }

    private Notification call() {
        // Looks up tag "call" with id 5, the id in CALL.
        return shadowOf(host.notifications).getNotification("call", 5);
    }

    private android.content.SharedPreferences.Editor prefs() {
        // The same file that Host.login writes, so tests can change stored settings between
        // events.
        return host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
    }
}
