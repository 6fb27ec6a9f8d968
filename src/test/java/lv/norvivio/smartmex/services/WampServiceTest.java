/*
 * Robolectric tests of WampService's RPC and connection handling, driven through a Host fixture
 * that each test gets logged in by setUp and that tearDown closes. The tests check that a keyed
 * call's second answer comes from a cache at once, and that a call without an active network fails
 * with jawampa's not_connected error. They also check that a timed-out call leads to a new
 * session, that the service reconnects after the backend restarts on the same port, that a failed
 * session refresh is retried, and that closing the host leaves no main-looper task behind.
 */
package lv.norvivio.smartmex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StandInBackend;
import callbacks.RpcCallback;
import errors.RpcError;
import lv.norvivio.smartmex.Host;
import lv.norvivio.smartmex.model.Contact;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class WampServiceTest {
    private static final String CONTACT = "com.norvivio.smartmex.userspace.contacts.get";

    private Host host;
    /**
     * Index 0 holds the contact and index 1 the error from the latest callback; tests clear index
     * 0 to tell a new answer from an old one.
     */
    private final Object[] result = new Object[2];
    private final RpcCallback<Contact> callback = (contact, error) -> {
        result[0] = contact;
        result[1] = error;
    };

    @Before
    public void setUp() throws Exception {
        host = new Host().login("ticket-1", 1);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
        host.close();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void keyedCallIsAnsweredFromTheCacheTheSecondTime() {
        WampService service = host.connect();
        // The same procedure, argument and key are used in both calls, so the second call can be
        // matched against the first one's cached answer.
        service.getRpcInvoker().callWithKey(CONTACT, Contact.class, new Object[]{3}, callback, "cache-test");
        // The first answer arrives asynchronously, so the test polls until the callback has stored
        // it.
        host.await(() -> result[0] != null);

        // With index 0 cleared and no await before the assertion, the test passes only if the
        // second call fills it before returning.
        result[0] = null;
        service.getRpcInvoker().callWithKey(CONTACT, Contact.class, new Object[]{3}, callback, "cache-test");
        // answered at once, on the caller's thread
        assertEquals("Liga Ozola", ((Contact) result[0]).getDisplayName());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void withoutNetworkTheCallbackGetsNotConnected() {
        WampService service = host.connect();
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.getRpcInvoker().call(CONTACT, Contact.class, new Object[]{1}, callback);
        // There is no await here, so the failure must reach the callback before call() returns.
        assertEquals("jawampa.error.not_connected", ((RpcError) result[1]).getError());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void timedOutCallReconnects() {
        WampService service = host.connect();
        // The old session id is kept so that a reconnect can be recognised by a different id.
        long session = service.getSessionId();
        TestScheduler clock = new TestScheduler();
        // RxJava's time-based operators such as timeout run on the computation scheduler by
        // default, so routing it to clock lets the test move time by hand; tearDown resets the
        // hook.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);

        service.getRpcInvoker().call(CONTACT, Contact.class, new Object[]{1}, callback);
        // the call is subscribed on the io scheduler: let 20 s pass until its timeout has fired
        host.await(() -> {
            // The clock is advanced on every poll because the timer may not be registered yet when
            // the first advance happens.
            clock.advanceTimeBy(20, TimeUnit.SECONDS);
            return result[1] != null;
        });
        host.await(() -> service.isConnected() && service.getSessionId() != session);
        assertNotEquals(-1, service.getSessionId());
    }

    @Test
    public void retryLoopConnectsAgainAfterTheBackendRestarts() throws Exception {
        WampService service = host.connect();
        host.backend.close();
        host.await(() -> !service.isConnected());

        // The new backend reuses the old port, so the URI the service already holds reaches it
        // again.
        host.backend = new StandInBackend(host.backend.port());
        host.backend.start();
        host.awaitIdling(service::isConnected);
        assertNotNull(service.getClient());
    }

    @Test
    public void refreshThatFailsIsRetried() throws Exception {
        WampService service = host.connect();
        long session = service.getSessionId();
        // the refreshed session goes to a port where no router listens
        System.setProperty("smartmex.wamp.uri", new StandInBackend(0).uri());
        service.refreshSession("ticket-1");
        // Once the URI is restored, a later attempt can connect, and a new session id then shows
        // that the failed refresh was retried.
        System.setProperty("smartmex.wamp.uri", host.backend.uri());
        host.awaitIdling(() -> service.isConnected() && service.getSessionId() != session);
    }

    @Test
    public void destroyedServiceLeavesNothingScheduled() throws Exception {
        host.connect();
        host.close();
        // the disconnect that the close reports arrives on the status thread
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After idle() has run every task that is due, a next-task time of zero means that no
        // delayed task is still queued.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
