/*
 * Test harness shared by the app's Robolectric tests. Robolectric only records startService and
 * stopService calls, so step() drains those records. It creates or reuses a ServiceController for
 * each start, delivers onStartCommand, and destroys services that were stopped. Every created
 * service is kept by class name in one map, which running() and close() also read. await() repeats
 * step() until a condition holds or 20 seconds pass.
 */
package lv.norvivio.smartmex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.StandInBackend;
import events.EventType;
import lv.norvivio.smartmex.services.WampService;

/**
 * Plays Android's part under Robolectric: creates the services that the app starts or binds,
 * runs the main looper, and starts the stand-in backend that the app is pointed at.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    public StandInBackend backend;
    public WampService service;
    /**
     * Live services by class name; an entry exists from creation until step() drains a stop or
     * close() runs.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host() throws Exception {
        backend = new StandInBackend(0);
        backend.start();
        // Set in the constructor, before any service can be created through this host.
        System.setProperty("smartmex.wamp.uri", backend.uri());
        // Reports the app as exempt from battery optimizations, so code that checks this sees the
        // exemption as granted.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Stores a logged-in user as the app's login screen does.
     */
    public Host login(String uuid, long userId) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.UUID", uuid).putLong("flutter.USER_ID", userId).commit();
        return this;
    }

    /**
     * Creates WampService, as the system does for the first start or bind of it.
     */
    public WampService startWamp() {
        // create also registers the service's binder, so later binds from app code reach this
        // instance.
        service = (WampService) create(new Intent(app, WampService.class)).get();
        return service;
    }

    public WampService connect() {
        startWamp();
        // Polls until the service reports a connection, failing after 20 seconds.
        await(service::isConnected);
        return service;
    }

    private ServiceController<? extends Service> create(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
            // Registers onBind's binder for bind intents naming this class, so bindService calls
            // from app code connect to this instance; the service must be created first.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), controller.get().onBind(intent));
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void step() {
        // Runs the tasks already due on the main looper, which may themselves start or stop
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Delivers each recorded start: a running service gets another onStartCommand, and an
        // unknown one is created first. The start id is always 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            (controller != null ? controller : create(intent)).withIntent(intent).startCommand(0, 1);
        }
        // Destroys stopped services and drops them, so running() turns false; a stop for a service
        // not in the map is ignored.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public boolean running(Class<? extends Service> type) {
        // True from creation until step() drains a stop for it or close() runs.
        return services.containsKey(type.getName());
    }

    /**
     * Runs the main looper and the services until the condition holds, for 20 s at most.
     */
    public void await(BooleanSupplier condition) {
        // 20000 ms deadline. The condition is tested before each round, so one that already holds
        // returns without stepping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
            try {
                // The short pause between rounds lets work on other threads, such as the
                // backend's, move on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * As await, letting the main looper's clock run too, for the app's delayed retries.
     */
    public void awaitIdling(BooleanSupplier condition) {
        await(() -> {
            // Advances the looper clock by 500 ms at each check, so posted delays come due much
            // faster than in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /**
     * Waits until the app's event subscriptions are live: the last one subscribed answers.
     */
    public void awaitSubscribed() throws Exception {
        final boolean[] heard = {false};
        // Probe topic; its broadcast coming back shows the app received the event.
        String topic = EventType.LOST_CALL_REMOVE.getValue();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        }, new IntentFilter(topic));
        // Republishes every round, because a publish made before the subscription exists gets no
        // answer. Each round steps for up to 200 ms, and the check after round 101 ends it, so
        // about 102 publishes or 20 s.
        for (int i = 0; !heard[0]; i++) {
            backend.publish(topic, null);
            long end = System.currentTimeMillis() + 200;
            while (!heard[0] && System.currentTimeMillis() < end) {
                step();
            }
            if (i > 100) {
                throw new AssertionError("not subscribed");
            }
        }
    }

    public void publish(EventType type, String json) throws Exception {
        backend.publish(type.getValue(), json);
    }

    public Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    public static String title(Notification n) {
        // Accepts null so that await conditions can poll before the notification exists.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    public void close() {
        // Destroys every live service before the backend is closed.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        backend.close();
    }
}
