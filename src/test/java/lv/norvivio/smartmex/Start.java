/*
 * run() logs in, starts WampService and MainActivity, and waits for the connection and the
 * subscriptions. It then publishes each event line and settles after each one. report() compares
 * the active notifications with the last snapshot in shown after every step and prints what
 * appeared or went away.
 */
package lv.norvivio.smartmex;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stand-in backend on a free port, a logged-in user, and MainActivity opened in
 * Robolectric. Prints each connection status broadcast and each notification posted or
 * cancelled, then publishes each line "TOPIC JSON" of the file in -Dsmartmex.events.
 * Run with: mvn test -Dtest=Start [-Dsmartmex.uuid=...] [-Dsmartmex.userId=...] [-Dsmartmex.events=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private Host host;
    /**
     * Last snapshot of active notifications, under the keys report() builds.
     */
    private Map<String, Notification> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        host = new Host();
        // Login defaults come from the backend's first contact. With id 7, the uuid would be
        // "ticket-7" and the user id 7; the system properties override either one.
        JsonNode first = host.backend.contacts().get(0);
        host.login(System.getProperty("smartmex.uuid", "ticket-" + first.get("id").asText()),
                Long.getLong("smartmex.userId", first.get("id").asLong()));
        System.out.println("backend: " + host.backend.uri());
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("status: " + intent.getSerializableExtra("KEY_CONNECTION_STATUS_DATA"));
            }
        }, new IntentFilter("jawampa.connection.STATUS"));

        // Creates the service, registering its binder, before the activity is set up.
        host.startWamp();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Reports on every round, so notifications posted while connecting are printed too.
        host.await(() -> {
            report();
            return host.service.isConnected();
        });
        host.awaitSubscribed();
        // Gives the app two seconds to act on connecting before any event is sent.
        settle();

        String events = System.getProperty("smartmex.events");
        if (events != null) {
            for (String line : Files.readAllLines(Paths.get(events))) {
                if (line.isBlank()) {
                    continue;
                }
                // Splits only at the first run of whitespace, so spaces inside the JSON survive:
                // "TOPIC {"a": 1}" gives topic TOPIC and payload {"a": 1}, and a line with only a
                // topic publishes null.
                String[] parts = line.trim().split("\\s+", 2);
                System.out.println("publish: " + line.trim());
                host.backend.publish(parts[0], parts.length > 1 ? parts[1] : null);
                // Each publish is followed by two seconds of stepping, so its effects are printed
                // before the next line is sent.
                settle();
            }
        }
        host.close();
    }

    private void settle() throws InterruptedException {
        // Steps and reports for a fixed 2 s with 20 ms pauses; it never waits for a condition.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            host.step();
            report();
        }
    }

    private void report() {
        Map<String, Notification> now = new HashMap<>();
        for (StatusBarNotification n : host.notifications.getActiveNotifications()) {
            // The key is "tag id", or the id alone for an untagged notification, so the same id
            // under two tags is kept apart.
            String key = (n.getTag() == null ? "" : n.getTag() + " ") + n.getId();
            now.put(key, n.getNotification());
            // Compares by reference, so a notification replaced by a new object under the same key
            // is printed again.
            if (shown.get(key) != n.getNotification()) {
                System.out.println("notification " + key + " posted: " + Host.title(n.getNotification())
                        + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        // Keys present last time but missing now were cancelled.
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) {
                System.out.println("notification " + key + " cancelled");
            }
        }
        // Replaces the snapshot so that each change is printed once.
        shown = now;
    }
}
