/*
 * Checks that opening the launcher with a stored login connects and shows the state. The
 * activity's first content view must reach "CONNECTED", and the connection status broadcasts must
 * include "connecting" and end with "connected".
 */
package lv.norvivio.smartmex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host().login("ticket-1", 1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launcherConnectsWithStoredTicketAndShowsState() {
        final List<String> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra is a serializable Map, and its "status" entry is recorded in
                // broadcast order.
                statuses.add(((Map<?, ?>) intent.getSerializableExtra("KEY_CONNECTION_STATUS_DATA")).get("status").toString());
            }
        }, new IntentFilter("jawampa.connection.STATUS"));

        // The service is created, and its binder registered, before the activity is built.
        host.startWamp();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        host.await(() -> "CONNECTED".equals(shown(activity)));
        assertTrue(statuses.contains("connecting"));
        // Only the last status is pinned, so extra broadcasts in between do not fail the test.
        assertEquals("connected", statuses.get(statuses.size() - 1));
        activity.destroy();
    }

    private static String shown(ActivityController<MainActivity> activity) {
        // Assumes the first child of the content root is a TextView; any other layout fails with a
        // ClassCastException.
        android.view.ViewGroup content = activity.get().findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
