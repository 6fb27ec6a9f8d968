/*
 * Launcher screen that starts WampService as a foreground service, binds to it and mirrors its
 * connection state in a single TextView. Binding registers the activity as a state listener and
 * pushes the current state at once; destroying the activity unregisters and unbinds. The class
 * also owns the Jackson mapper shared by the app's binding code.
 */
package lv.norvivio.smartmex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import connection.ConnectionListener;
import connection.ConnectionState;
import lv.norvivio.smartmex.services.WampService;

/**
 * The launcher: starts WampService and shows its connection state.
 */
public class MainActivity extends Activity implements ConnectionListener {
    /**
     * Unknown JSON properties are ignored and fields of any visibility are bound, which is how
     * model classes with private fields and no setters, such as CallResponse, get filled.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private TextView stateView;
    private WampService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((WampService.LocalBinder) binder).getService();
            service.addStateListener(MainActivity.this);
            // Shows the current state right away instead of waiting for the next change.
            onStateChanged(service.getState());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so onDestroy does not unregister from a service that has gone.
            service = null;
        }
    };

    /**
     * The one mapper that the WAMP client binds results and events with.
     */
    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateView = new TextView(this);
        setContentView(stateView);

        Intent intent = new Intent(this, WampService.class);
        // Starting it before binding keeps the service running after this activity unbinds.
        ContextCompat.startForegroundService(this, intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStateChanged(final ConnectionState state) {
        // Listeners are told on the connection's own thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stateView.setText(state.name());
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.removeStateListener(this);
        }
        unbindService(connection);
        super.onDestroy();
    }
}
