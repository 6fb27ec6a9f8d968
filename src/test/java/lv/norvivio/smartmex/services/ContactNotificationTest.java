/*
 * Tests notification 977, which shows the logged-in user's contact, and the account made on
 * connecting. awaitTitle polls that notification's title, so every check waits for the app instead
 * of assuming a timing.
 */
package lv.norvivio.smartmex.services;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.lmt.zvanuparvaldnieks.R;
import lv.norvivio.smartmex.Host;
import lv.norvivio.smartmex.MainActivity;
import lv.norvivio.smartmex.model.Contact;

@RunWith(RobolectricTestRunner.class)
public class ContactNotificationTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().login("ticket-1", 1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void awaitTitle(String title) {
        host.await(() -> title.equals(Host.title(host.notification(977))));
    }

    @Test
    public void connectingShowsTheUsersContactAndMakesItsAccount() {
        host.connect();
        awaitTitle("Anna Berzina");
        Notification n = host.notification(977);
        // The user's contact is shown as available, with the matching small icon.
        assertEquals("Available", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.presence_available, n.getSmallIcon().getResId());

        AccountManager accounts = AccountManager.get(host.app);
        Account[] mine = accounts.getAccountsByType(host.app.getString(R.string.app_account_type));
        // Connecting adds an account of the app's type for the user and stores the login uuid as
        // its token.
        assertEquals("anna@smartmex", mine[0].name);
        assertEquals("ticket-1", accounts.peekAuthToken(mine[0], "smartmex"));
    }

    @Test
    public void userBroadcastShowsThatContactAndAnUnknownOneTheDefault() throws Exception {
        WampService service = host.connect();
        awaitTitle("Anna Berzina");

        // The broadcast contact carries only id 2, so the name and "Busy" shown must come from
        // data loaded for that id and not from the extra.
        Contact janis = MainActivity.getObjectMapper().readValue("{\"id\": 2}", Contact.class);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("lv.norvivio.smartmex.user").putExtra("USER", janis));
        awaitTitle("Janis Kalnins");
        assertEquals("Busy", host.notification(977).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // For id 99 the title falls back to the app name.
        service.loadContact(99);
        awaitTitle(host.app.getString(R.string.app_name));
    }
}
