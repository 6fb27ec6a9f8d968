/*
 * Keeps one WAMP client session open from a bound foreground service and routes RPC calls through
 * it. connect reads the stored uuid, and connectSession builds a fresh client, subscribes to its
 * status stream on a per-session single-thread executor and opens it. The status changes drive
 * onConnected, onConnecting and onDisconnected, which update the shared state field, broadcast the
 * status locally and notify listeners. Each disconnect report calls scheduleReconnect, whose
 * Handler loop keeps calling connect until onConnected removes it. RpcInvoker issues calls on the
 * current client and caches keyed results, and contact loads refresh the foreground notification
 * and create the sync account.
 */
package lv.norvivio.smartmex.services;

import connection.ConnectionListener;
import connection.ConnectionState;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ws.wamp.jawampa.auth.client.Ticket;
import callbacks.RpcCallback;
import errors.ErrorHandler;
import errors.RpcError;
import events.EventSubscriber;
import helpers.CacheStore;
import helpers.ErrorReporter;
import helpers.NetworkUtils;
import helpers.PresenceUtils;
import helpers.Settings;
import helpers.Transformers;
import session.SessionSetup;
import text.StringHelper;
import ws.wamp.jawampa.transport.netty.NettyWampConnectionConfig;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.Contact;
import lv.norvivio.smartmex.model.Presence;
import lv.norvivio.smartmex.model.ResultCache;
import ws.wamp.jawampa.CallFlags;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;

public class WampService extends Service {
    public static final String TAG = WampService.class.getSimpleName();

    private final IBinder binder = new LocalBinder();

    /**
     * -1 while no session is established. It is set from each ConnectedState and reset to -1 on
     * each DisconnectedState.
     */
    private long sessionId = -1;

    private Settings settings;

    /**
     * Last reason carried by a DisconnectedState. Connecting and connected clear it, and
     * describeState includes it.
     */
    private Throwable disconnectReason;

    /**
     * WampClient used for all WAMP operations
     */
    private WampClient wampClient;

    private NotificationHelper notificationHelper;

    private LocalBroadcastManager localBroadcaster;

    private ErrorReporter errorReporter;

    private EventSubscriber eventSubscriber;

    /**
     * The raw type lets callers pass any result class through one invoker, for example
     * Presence[].class and Contact.class.
     */
    private RpcInvoker rpcInvoker;
    /**
     * Told about each state change on the status executor thread. onDisconnected iterates a copy,
     * so a listener can remove itself during that callback.
     */
    private ArrayList<ConnectionListener> stateListeners = new ArrayList<>();

    /**
     * Current wamp connection state
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;


    /**
     * Subscription to the current client's status stream. cancelPending drops it before a new one
     * is made and on every disconnect.
     */
    private Subscription connectSubscription;
    /**
     * Replaced on each connectSession, and the previous executor is shut down there.
     */
    private ExecutorService statusExecutor;

    /**
     * Reloads the contact of the user sent with the broadcast
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            Bundle extras = data.getExtras();
            // The broadcast must carry a serializable Contact under "USER", and only its id is
            // used for the reload.
            Contact contact = (Contact) extras.getSerializable("USER");
            loadContact(contact.getId());
        }
    };

    /**
     * Any outbound-number update reloads the logged-in user's own contact, which rebuilds the
     * notification.
     */
    private BroadcastReceiver outboundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            loadContact(settings.getUserId());
        }
    };

    /**
     * Filled from the first successful presence fetch and then kept. It stays null after a failed
     * fetch, so the next contact load tries again.
     */
    private ArrayList<Presence> presenceList;


    /**
     * Created lazily by scheduleReconnect. The first call comes from onCreate, so the loop runs on
     * that thread's looper.
     */
    private Handler reconnectHandler;
    private Runnable reconnectRunnable;
    /**
     * The pending 10-second delayed connect from scheduleRetry. Each call replaces it, and
     * onDestroy unsubscribes it.
     */
    private Subscription reconnectSubscription;

    /**
     * True while the retry loop is posted. refreshSession posts the loop beforehand, so a refreshed
     * session that fails is retried and a scheduleReconnect reached through its disconnect does not
     * post a second loop.
     */
    private boolean reconnectScheduled = false;
    /**
     * Counts retry-loop connects made while the network is up. It selects the loop delay and is
     * reset to 0 on connect.
     */
    private int reconnectAttempts = 0;

    /**
     * Collects RPC failure stack traces and notes about a missing network or client until
     * reportErrors sends them joined and clears the list.
     */
    private ArrayList<String> errorLog = new ArrayList<>();

    /**
     * Bound to the looper of the thread that constructs the service, so refreshRunnable runs
     * there.
     */
    private final Handler periodicHandler = new Handler();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private final int refreshIntervalMs = 30 * 60 * 1000;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reloads only when logged in and connected, but the runnable reposts itself either
            // way, so the cycle continues until onDestroy removes it.
            if (settings.isLoggedIn() && isConnected()) {
                loadContact(settings.getUserId());
            }

            // Reschedule this runnable for the next interval
            periodicHandler.postDelayed(this, refreshIntervalMs);
        }
    };


    /**
     * Goes through callWithKey, so a cached presence list answers without a network call, and the
     * null args become an empty argument array.
     */
    private void loadPresenceList(final RpcCallback<Presence[]> callback) {
        getRpcInvoker().callWithKey("com.norvivio.smartmex.userspace.settings.presence.get_list", Presence[].class, null, callback, null);
    }


    /**
     * Runs on the status executor. It marks the state CONNECTED before telling listeners. It
     * subscribes events and runs SessionSetup only for a ticket-authenticated session, then either
     * reloads the user's contact or shows the default notification when no user id is stored.
     */
    private void onConnected(WampClient.ConnectedState sessionEstablished, String uuid, Scheduler scheduler) {
        broadcastStatus("connected", "");
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(settings.getUserId()));
        disconnectReason = null;

        state = ConnectionState.CONNECTED;

        for (ConnectionListener listener : stateListeners) {
            listener.onStateChanged(ConnectionState.CONNECTED);
        }

        if (!TextUtils.isEmpty(uuid)) {
            eventSubscriber.subscribeAll(scheduler);
            (new SessionSetup(this)).run();
        }

        if (settings.getUserId() != -1) {
            // Dropping the user's cached contact makes the loadContact below reach the server
            // instead of returning the cached result.
            CacheStore.getInstance().remove("com.norvivio.smartmex.userspace.contacts.get_" + settings.getUserId());
            settings.remove("flutter.OUTBOUND_NUMBER");
            loadContact(settings.getUserId());
        } else {
            Notification n = notificationHelper.createDefault(this, TAG);
            startForeground(977, n);
        }

        // Stops the retry loop and clears the flag and counter, so the next disconnect starts a
        // new loop with 1-second delays.
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectScheduled = false;
        reconnectAttempts = 0;
    }

    /**
     * Marks the state CONNECTING, so connect(false) calls made meanwhile return without opening a
     * second session.
     */
    private void onConnecting() {
        broadcastStatus("connecting", "");
        state = ConnectionState.CONNECTING;
        disconnectReason = null;

        for (ConnectionListener listener : stateListeners) {
            listener.onStateChanged(ConnectionState.CONNECTING);
        }
    }

    /**
     * disconnectedState is null on the error paths. The reason then stays "" and disconnectReason
     * keeps its previous value.
     */
    private void onDisconnected(@Nullable WampClient.DisconnectedState disconnectedState) {
        String reason = "";

        if ((disconnectedState != null) && (disconnectedState.disconnectReason() != null)) {
            disconnectReason = disconnectedState.disconnectReason();
            reason = disconnectReason.getMessage();
        }

        // A server goodbye with this reason clears all stored settings.
        if ("wamp.error.goodbye_and_out".equals(reason)) {
            settings.clear();
        }

        broadcastStatus("disconnected", reason);

        // Only CONNECTED or CONNECTING become DISCONNECTED, before listeners are told, so a
        // listener calling isConnected sees false. Listeners are told DISCONNECTED either way.
        if ((state == ConnectionState.CONNECTED) || (state == ConnectionState.CONNECTING)) {
            state = ConnectionState.DISCONNECTED;
        }

        for (final ConnectionListener listener : new ArrayList<>(stateListeners)) {
            listener.onStateChanged(ConnectionState.DISCONNECTED);
        }

        // Posts the retry loop unless it is already posted. onDestroy sets the flag beforehand to
        // block this.
        scheduleReconnect();
    }

    /**
     * Builds the contact notification from the presence name and icon looked up in presenceList
     * and from the history count, which is 0 when the history is null. Without a list or contact
     * it uses the default notification. Every startForeground here uses id 977, so each call
     * replaces the same notification.
     */
    private void showNotification(Contact contact) {
        Notification n;

        if ((presenceList != null) && (contact != null)) {
            String presenceName = PresenceUtils.getPresenceName(WampService.this, contact.getPresence(), presenceList);
            int presenceIcon = PresenceUtils.getPresenceIcon(WampService.this, contact.getPresence(), presenceList);
            List<String> history = settings.getHistory();
            n = notificationHelper.createForContact(contact.getDisplayName(), presenceName, presenceIcon, history != null ? history.size() : 0, WampService.this, TAG);
        } else {
            n = notificationHelper.createDefault(WampService.this, TAG);
        }

        startForeground(977, n);
    }

    /**
     * Schedules a reconnection to the WampRouter
     */
    private void scheduleReconnect() {
        // The handler and runnable are built once and reused by every later scheduling.
        if (reconnectHandler == null) {
            reconnectHandler = new Handler();
            reconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    // Connectivity might have returned, check again
                    if (NetworkUtils.isNetworkAvailable(WampService.this)) {
                        // Connect the WampClient; the delay grows with the number of attempts
                        connect(false);

                        // Attempts 0 to 60 wait 1 s, 61 to 600 wait 10 s, and above 600 wait 30 s.
                        // For example, at attempt 61 the next run is 10 * 1000 = 10,000 ms later.
                        int delay = 1;
                        if (reconnectAttempts > 60) {
                            if (reconnectAttempts > 600) {
                                delay = 30;
                            } else {
                                delay = 10;
                            }
                        }
                        reconnectAttempts++;

                        // The loop reposts itself after each attempt, even when connect returned
                        // early because a session is connecting or connected. Only onConnected or
                        // onDestroy removes it.
                        reconnectHandler.postDelayed(this, delay * 1000);
                    } else {
                        // Without network the attempt counter is left unchanged and the check
                        // repeats every second.
                        reconnectHandler.postDelayed(this, 1000);
                    }
                }
            };
        }

        // The flag keeps a second copy of the runnable from being posted while one is already
        // cycling.
        if (!reconnectScheduled) {
            reconnectScheduled = true;
            reconnectHandler.post(reconnectRunnable);
        }
    }

    /**
     * Sends a local broadcast with a HashMap holding "status" and "reason" under
     * KEY_CONNECTION_STATUS_DATA. The reason is "" unless a disconnect carried one.
     */
    private void broadcastStatus(String status, String reason) {
        Intent broadcast = new Intent();
        broadcast.setAction("jawampa.connection.STATUS");
        HashMap<String, String> statusMap = new HashMap<>();
        statusMap.put("status", status);
        statusMap.put("reason", reason);
        broadcast.putExtra("KEY_CONNECTION_STATUS_DATA", statusMap);
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void cancelConnection() {
        cancelPending();
    }

    private void cancelPending() {
        // Unsubscribing stops the state callbacks from the client this subscription was attached
        // to.
        if ((connectSubscription != null) && (!connectSubscription.isUnsubscribed())) {
            connectSubscription.unsubscribe();
        }
    }

    /**
     * Builds a new client for the ticket, replacing the old one, then attaches the status
     * subscription and opens the client. Any exception on this path is handled as a disconnect and
     * answered by a 10-second scheduleRetry.
     */
    private void connectSession(final String ticket) {
        try {
            buildClient(ticket);

            // A new single-thread executor per session keeps status callbacks in order and off the
            // main thread. onConnected, onConnecting and onDisconnected all run there. The previous
            // session's executor is shut down.
            if (statusExecutor != null) {
                statusExecutor.shutdown();
            }
            statusExecutor = Executors.newSingleThreadExecutor();
            final Scheduler statusScheduler = Schedulers.from(statusExecutor);

            // Drop the previous status subscription
            cancelConnection();
            connectSubscription = wampClient.statusChanged()
                    .observeOn(statusScheduler)
                    .subscribe(new Action1<WampClient.State>() {

                        @Override
                        public void call(WampClient.State sessionState) {
                            System.out.println("Session status changed to " + sessionState);

                            if (sessionState instanceof WampClient.ConnectedState) {
                                WampClient.ConnectedState sessionEstablished = (WampClient.ConnectedState) sessionState;
                                // This id stays valid until a DisconnectedState resets it.
                                sessionId = sessionEstablished.sessionId();

                                // Broadcast the uuid the session was opened with
                                if (!TextUtils.isEmpty(ticket)) {
                                    Intent intent = new Intent();
                                    intent.setAction("lv.norvivio.smartmex.connect.auth");
                                    intent.putExtra("uuid", ticket);
                                    LocalBroadcastManager.getInstance(WampService.this).sendBroadcast(intent);
                                }

                                onConnected(sessionEstablished, ticket, statusScheduler);
                            } else if (sessionState instanceof WampClient.DisconnectedState) {
                                // onDisconnected below also posts the retry loop if it is not
                                // already running.
                                sessionId = -1;
                                onDisconnected((WampClient.DisconnectedState) sessionState);
                            } else if (sessionState instanceof WampClient.ConnectingState) {
                                onConnecting();
                            }
                        }
                    }, new Action1<Throwable>() {

                        @Override
                        public void call(Throwable throwable) {
                            // A failing status stream closes the client and reports a disconnect
                            // without a reason, which also posts the retry loop. It then records
                            // the error.
                            disconnect();
                            onDisconnected(null);
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            // An invalid ticket clears the stored session
                            if ("com.norvivio.smartmex.invalid_ticket".equals(throwable.getMessage())) {
                                settings.clear();
                            }
                            ErrorHandler.getInstance().handle(throwable, null);
                        }
                    });

            if (wampClient != null) {
                // Open the client. State changes arrive through the status subscription above.
                wampClient.open();
            }
        } catch (Exception e) {
            // A failure while building or opening is handled like the stream error path, but it
            // also asks for a delayed single retry.
            disconnect();
            onDisconnected(null);
            FirebaseCrashlytics.getInstance().recordException(e);
            // Call schedule retry
            scheduleRetry();
        }
    }

    /**
     * Reads this process's importance, and both FOREGROUND and VISIBLE count as in the foreground.
     */
    private boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    public RpcInvoker getRpcInvoker() {
        return rpcInvoker;
    }

    /**
     * Reads the volatile state, so callers on other threads see updates made on the status
     * executor.
     */
    public boolean isConnected() {
        return (state == ConnectionState.CONNECTED);
    }

    public boolean isConnecting() {
        return (state == ConnectionState.CONNECTING);
    }

    /**
     * Sends the joined error log as a custom key and the describeState text as a recorded
     * exception, then empties the log.
     */
    public void reportErrors() {
        FirebaseCrashlytics.getInstance().setCustomKey("wamp_errors", StringHelper.join(errorLog, ", "));
        FirebaseCrashlytics.getInstance().recordException(new Exception(describeState()));
        errorLog.clear();
    }

    /**
     * Reads the URI from the "smartmex.wamp.uri" system property with a built-in default, uses the
     * app's object mapper and sets the realm "smartmex". A non-empty ticket becomes both the auth
     * id and the ticket auth method, while an empty or null ticket adds no authentication.
     */
    public void buildClient(String ticket) throws Exception {
        NettyWampClientConnectorProvider connectorProvider = new NettyWampClientConnectorProvider();
        NettyWampConnectionConfig connectionConfig = new NettyWampConnectionConfig.Builder().build();
        WampClientBuilder builder = new WampClientBuilder();
        builder.withUri(System.getProperty("smartmex.wamp.uri", "wss://wamp.example/mobappws"))
                .withObjectMapper(MainActivity.getObjectMapper())
                .withConnectionConfiguration(connectionConfig)
                .withRealm("smartmex");
        if (!TextUtils.isEmpty(ticket)) {
            builder.withAuthId(ticket);
            builder.withAuthMethod(new Ticket(ticket));
        }
        builder.withConnectorProvider(connectorProvider);

        // The old client is closed and its status subscription dropped before the new client takes
        // its place.
        disconnect();

        wampClient = builder.build();
    }

    /**
     * Acts only on a connected session. The retry loop is posted first, and then the session is
     * closed and reopened with the new ticket. In any other state the ticket is ignored.
     */
    public void refreshSession(String ticket) {
        if (state == ConnectionState.CONNECTED) {
            scheduleReconnect();
            disconnect();
            connectSession(ticket);
        }
    }

    /**
     * A listener added twice is notified twice, and each removeStateListener call drops one
     * occurrence.
     */
    public void addStateListener(ConnectionListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(ConnectionListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * icon -1 and number null leave the fetched contact unchanged.
     */
    public void loadContact(int cid) {
        loadContactWithOptions(cid, -1, null);
    }

    /**
     * icon -1 and number null leave the returned contact unchanged. The result is cached per
     * contact id, e.g. cid 42 under "com.norvivio.smartmex.userspace.contacts.get_42", so repeat
     * loads of 42 skip the network.
     */
    public void loadContactWithOptions(int cid, int icon, String number) {
        // Settings decides per contact id whether a load goes ahead. When it declines, neither the
        // notification nor the account is touched.
        if (!settings.shouldLoadContact(cid)) {
            return;
        }

        WampService.this.getRpcInvoker().callWithKey(
            "com.norvivio.smartmex.userspace.contacts.get",
            Contact.class,
            new Object[]{cid},
            new RpcCallback<Contact>() {
                @Override
                public void onResult(final Contact contact, RpcError errorInfo) {
                    if (contact != null) {
                        // The account is created only when no account of the app's type exists
                        // yet, and it is named after the contact's account name.
                        if (contact.getAccountName() != null) {
                            try {
                                AccountManager accountManager = AccountManager.get(WampService.this);

                                // Need just to check, one account is enough
                                if (accountManager.getAccountsByType(getResources().getString(R.string.app_account_type)).length == 0) {
                                    Account newAccount = new Account(contact.getAccountName(), getResources().getString(R.string.app_account_type));

                                    // When addAccountExplicitly returns false, the sync setup and
                                    // token storage are skipped.
                                    if (accountManager.addAccountExplicitly(newAccount, null, null)) {
                                        ContentResolver.setIsSyncable(newAccount, ContactsContract.AUTHORITY, 1);

                                        // Turn on automatic syncing
                                        ContentResolver.setSyncAutomatically(
                                                newAccount,
                                                ContactsContract.AUTHORITY,
                                                true
                                        );

                                        // Force authority sync
                                        ContentResolver.requestSync(newAccount, ContactsContract.AUTHORITY, Bundle.EMPTY);
                                        // Stores the session uuid as the account's auth token of
                                        // type "smartmex".
                                        accountManager.setAuthToken(newAccount, "smartmex", settings.getUuid());
                                    }
                                }
                            } catch (Exception e) {
                                // Account failures are only printed, and the notification update
                                // below still runs.
                                e.printStackTrace();
                            }
                        }

                        if (icon > -1) {
                            contact.setIcon(icon);
                        }

                        if (number != null) {
                            contact.setNumber(number);
                        }
                    }

                    // A null contact, as on an RPC error, still leads to a notification, and
                    // showNotification then uses the default one.
                    if (presenceList != null) {
                        showNotification(contact);
                    } else {
                        // The first load fetches the presence list. A failed fetch shows the
                        // default notification and leaves presenceList null.
                        loadPresenceList(new RpcCallback<Presence[]>() {
                            @Override
                            public void onResult(Presence[] result, RpcError errorInfo) {
                                if (result != null) {
                                    presenceList = new ArrayList<>(Arrays.asList(result));
                                    showNotification(contact);
                                } else {
                                    startForeground(977, notificationHelper.createDefault(WampService.this, TAG));
                                }
                            }
                        });
                    }
                }
            },
            String.valueOf(cid));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        ErrorHandler.init(this);
        CacheStore.init(this);

        eventSubscriber = new EventSubscriber(this);
        notificationHelper = new NotificationHelper(this);
        settings = Settings.getInstance(this);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        errorReporter = new ErrorReporter();
        rpcInvoker = new RpcInvoker();

        // register user receiver
        IntentFilter userFilter = new IntentFilter("lv.norvivio.smartmex.user");
        localBroadcaster.registerReceiver(userReceiver, userFilter);

        // register outbound receiver
        IntentFilter outboundFilter = new IntentFilter("lv.norvivio.smartmex.outbound.update");
        localBroadcaster.registerReceiver(outboundReceiver, outboundFilter);

        this.scheduleReconnect();

        // From API level 31 (S), a start in the background asks the user for a
        // battery-optimisation exemption instead of entering the foreground when the app is not
        // exempt yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !this.isInForeground()) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } else {
                Notification n = notificationHelper.createDefault(this, TAG);
                startForeground(977, n);
            }
        } else {
            Notification n = this.notificationHelper.createDefault(this, TAG);
            startForeground(977, n);
        }

        // Schedule periodic refresh
        periodicHandler.postDelayed(refreshRunnable, refreshIntervalMs);
    }

    /**
     * Unregisters the receivers, then closes the client and stops the retry and refresh loops.
     */
    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        localBroadcaster.unregisterReceiver(this.userReceiver);
        localBroadcaster.unregisterReceiver(this.outboundReceiver);

        // Closes the client synchronously before the retry loop is removed. The loop counts as
        // posted first, so the disconnect that the close reports later posts no new loop.
        reconnectScheduled = true;
        this.disconnect();

        if ((this.reconnectRunnable != null) && (reconnectHandler != null)) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }

        // Cancels a pending delayed connect from scheduleRetry.
        if (reconnectSubscription != null) {
            reconnectSubscription.unsubscribe();
        }

        periodicHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * When logged in and already connected, and on S and later either in the foreground or exempt
     * from battery optimisation, it only reloads the user's contact, whose result rebuilds the
     * notification. Otherwise it shows the default notification. A background start on S and later
     * without the exemption opens the exemption request and returns without a notification.
     * START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "wamp onStartCommand isLoggedIn: " + settings.isLoggedIn());

        boolean skipNotification = false;
        if (settings.isLoggedIn()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (isInForeground()) {
                    if (this.isConnected()) {
                        skipNotification = true;
                    }
                } else {
                    Intent batteryIntent = new Intent();
                    String packageName = getPackageName();
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        batteryIntent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        batteryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        batteryIntent.setData(Uri.parse("package:" + packageName));
                        startActivity(batteryIntent);
                        return START_STICKY;
                    } else {
                        if (this.isConnected()) {
                            skipNotification = true;
                        }
                    }
                }
            } else {
                if (this.isConnected()) {
                    skipNotification = true;
                }
            }
        }

        if (skipNotification) {
            this.loadContact(this.settings.getUserId());
        } else {
            Notification n = this.notificationHelper.createDefault(this, TAG);
            startForeground(977, n);
        }

        return START_STICKY;
    }

    /**
     * Connect the WampClient
     */
    public void connect(boolean forceReconnect) {
        Log.d(TAG, "wamp ------ connect: " + isConnected() + "");
        if ((!forceReconnect) && (isConnected() || isConnecting())) {
            return;
        }

        Log.d(TAG, "wamp connect mInternalSettings: " + settings);
        if (settings != null) {
            Log.d(TAG, "wamp connect mInternalSettings.getUUID(): " + settings.getUuid());
            connectSession(settings.getUuid());
        }
    }

    /**
     * Replaces any pending retry. It schedules a single connect 10 s later on the main thread, and
     * only when the network is up and no session is connected or connecting.
     */
    public void scheduleRetry() {
        // Retry connect after 10 seconds
        if (reconnectSubscription != null) {
            reconnectSubscription.unsubscribe();
        }
        if (NetworkUtils.isNetworkAvailable(this) && (!this.isConnected() && !isConnecting())) {
            reconnectSubscription = Observable.just("").delay(10L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        connect(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // ignore
                    }
                });

        }
    }

    /**
     * Disconnects the WampClient
     */
    public void disconnect() {
        // Unsubscribes events first, then blocks until close() emits its last value, and then
        // drops the status subscription. The client reference is null afterwards, so invokeRemote
        // forces a reconnect instead of calling.
        eventSubscriber.unsubscribeAll();
        if (wampClient != null) {
            wampClient.close().toBlocking().last();
            wampClient = null;
        }
        cancelConnection();
    }

    public WampClient getClient() {
        return wampClient;
    }

    public long getSessionId() {
        return this.sessionId;
    }

    public synchronized ConnectionState getState() {
        return this.state;
    }

    /**
     * Snapshot used as the message of the exception that reportErrors records.
     */
    public String describeState() {
        return "WampService{" +
                "isConnected=" + isConnected() +
                ", isConnecting='" + isConnecting() + '\'' +
                ", isNetworkAvailable='" + NetworkUtils.isNetworkAvailable(this) + '\'' +
                ", disconnectReason='" + this.disconnectReason + '\'' +
                ", WampState='" + this.getState().name() + '\'' +
                ", reconnectAttempts='" + this.reconnectAttempts + '\'' +
                '}';
    }

    /**
     * As an inner class it uses the service's current wampClient at call time. pendingCalls keeps
     * one entry per procedure name, so a second concurrent call of the same procedure overwrites
     * the first entry.
     */
    public class RpcInvoker<T> {
        private Map<String, Subscription> pendingCalls;
        private ResultCache<T> resultCache;

        RpcInvoker() {
            pendingCalls = new HashMap<>();
            resultCache = new ResultCache<>();
        }

        private void invokeRemote(final String rpc,
                                  final Class<T> typeReference,
                                  final Object[] args,
                                  final RpcCallback<T> callback,
                                  final CacheKeySuffix cacheKeySuffix) {

            // Null args become an empty array, so a call without arguments still sends an empty
            // list.
            final Object[] arguments = args == null ? new Object[0] : args;

            if (wampClient != null) {
                if (NetworkUtils.isNetworkAvailable(WampService.this)) {
                    // The 10 ms delay runs client.call asynchronously rather than inside this
                    // method. The call times out after 20 seconds, and Transformers sets the
                    // schedulers for delivery.
                    Subscription rpcSubscription = Observable.just(wampClient)
                            .delay(10L, TimeUnit.MILLISECONDS)
                            .flatMap(new Func1<WampClient, Observable<T>>() {
                                @Override
                                public Observable<T> call(WampClient client) {
                                    return client.call(rpc, EnumSet.of(CallFlags.DiscloseMe), typeReference, arguments);
                                }
                            })
                            .timeout(20L, TimeUnit.SECONDS)
                            .compose(Transformers.INSTANCE.applySchedulers())
                            .subscribe(new Action1<T>() {
                                @Override
                                public void call(T t) {
                                    // Only keyed calls are cached, under the procedure name joined
                                    // to the suffix with "_", or under the bare name when the
                                    // suffix is empty.
                                    if (cacheKeySuffix != null) {
                                        resultCache.put(cacheKeySuffix.buildKey(rpc), t);
                                    }

                                    if (callback != null) {
                                        callback.onResult(t, null);
                                    }

                                    // The entry is removed on both success and failure, so
                                    // pendingCalls holds only calls still in flight.
                                    pendingCalls.remove(rpc);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // A timeout, recognised by its class name (RxJava's has no
                                    // message), closes and reopens the connection before the
                                    // callback gets the error.
                                    if ("java.util.concurrent.TimeoutException".equals(throwable.toString())) {
                                        disconnect();
                                        connect(true);
                                    }

                                    // Without a callback the error is neither handled nor reported
                                    // nor logged, and only the timeout reconnect above applies.
                                    if (callback != null) {
                                        RpcError errorInfo = ErrorHandler.getInstance().handle(throwable, rpc);

                                        errorReporter.report(rpc, throwable);
                                        callback.onResult(null, errorInfo);
                                        errorLog.add(Arrays.toString(throwable.getStackTrace()));
                                    }

                                    pendingCalls.remove(rpc);
                                }
                            });

                    pendingCalls.put(rpc, rpcSubscription);
                } else {
                    // With no network the callback is answered at once with a not-connected error,
                    // and nothing is sent.
                    errorLog.add(System.currentTimeMillis() + " Network is not available");

                    // Dummy exception to conform to the error handler
                    Throwable t = new Throwable("jawampa.error.not_connected");
                    callback.onResult(null, ErrorHandler.getInstance().handle(t, rpc));
                }
            } else {
                // With no client the call is not sent and its callback is not invoked, and a
                // forced connect is started instead.
                errorLog.add(System.currentTimeMillis() + " mClient is null");
                connect(true);
            }
        }

        /**
         * A cached non-null result answers synchronously on the caller's thread. A cache miss or
         * an unkeyed call goes to the server.
         */
        private void callCached(String rpc, Class<T> typeReference, Object[] args, RpcCallback<T> callback, CacheKeySuffix cacheKeySuffix) {
            if (cacheKeySuffix != null) {
                String key = cacheKeySuffix.buildKey(rpc);
                T r = resultCache.get(key);

                if (r != null) {
                    callback.onResult(r, null);
                } else {
                    invokeRemote(rpc, typeReference, args, callback, cacheKeySuffix);
                }
            } else {
                invokeRemote(rpc, typeReference, args, callback, null);
            }
        }

        /**
         * Never cached, because no suffix object is passed.
         */
        public void call(final String rpc, final Class<T> typeReference, final Object[] args, final RpcCallback<T> callback) {
            callCached(rpc, typeReference, args, callback, null);
        }

        public void callWithKey(final String rpc, final Class<T> typeReference, final Object[] args, final RpcCallback<T> callback, String key) {
            callCached(rpc, typeReference, args, callback, new CacheKeySuffix(key));
        }

        /**
         * Builds the same call pipeline as invokeRemote but returns it. It has no cache, network
         * check, error handling or pending tracking, and it captures wampClient when observe is
         * called rather than at subscription.
         */
        public Observable<T> observe(final String rpc, final Class<T> typeReference, Object[] args) {
            final Object[] arguments = args == null ? new Object[0] : args;

            return Observable.just(wampClient)
                    .delay(10L, TimeUnit.MILLISECONDS)
                    .flatMap(new Func1<WampClient, Observable<T>>() {
                        @Override
                        public Observable<T> call(WampClient client) {
                            return client.call(rpc, EnumSet.of(CallFlags.DiscloseMe), typeReference, arguments);
                        }
                    })
                    .timeout(20L, TimeUnit.SECONDS)
                    .compose(Transformers.INSTANCE.applySchedulers());
        }

        private class CacheKeySuffix {
            private String suffix;

            CacheKeySuffix(String s) {
                this.suffix = s;
            }

            /**
             * An empty suffix returns the prefix unchanged, for example "...presence.get_list"
             * stays as it is.
             */
            String buildKey(String prefix) {
                if (StringHelper.isEmpty(suffix)) {
                    return prefix;
                } else {
                    return prefix + "_" + suffix;
                }
            }
        }
    }

    /**
     * Returned by onBind, so clients bound in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public WampService getService() {
            return WampService.this;
        }
    }
}
