/*
 * Stand-in for the app's backend (its WAMP router and the company's server behind it), which
 * can't be had here: jawampa's own router on ws://127.0.0.1:<port>/mobappws, realm "smartmex", and
 * one client of it that answers the calls the app makes from stubs/backend.json and publishes the
 * events it is given.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;
import ws.wamp.jawampa.ApplicationError;
import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

public class StandInBackend {
    public static final String REALM = "smartmex";
    private static final String CONTACT = "com.norvivio.smartmex.userspace.contacts.get";
    private static final String CONTACTS = "com.norvivio.smartmex.userspace.contacts.get_list";
    private static final String PRESENCES = "com.norvivio.smartmex.userspace.settings.presence.get_list";

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final int port;
    private WampRouter router;
    private SimpleWampWebsocketListener listener;
    private WampClient client;

    /**
     * Port 0 takes a free one.
     */
    public StandInBackend(int port) throws Exception {
        data = mapper.readTree(new File("stubs/backend.json"));
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        this.port = port;
    }

    public String uri() {
        return "ws://127.0.0.1:" + port + "/mobappws";
    }

    public int port() {
        return port;
    }

    public JsonNode contacts() {
        return data.get("contacts");
    }

    public void start() throws Exception {
        router = new WampRouterBuilder().addRealm(REALM).build();
        listener = new SimpleWampWebsocketListener(router, URI.create(uri()), null);
        listener.start();
        client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri(uri()).withRealm(REALM).build();
        client.open();
        client.statusChanged().filter(s -> s instanceof WampClient.ConnectedState)
                .timeout(10, TimeUnit.SECONDS).toBlocking().first();
        register(CONTACT, request -> {
            int id = request.arguments().get(0).asInt();
            for (JsonNode contact : contacts()) {
                if (contact.get("id").asInt() == id) {
                    request.reply(contact);
                    return;
                }
            }
            try {
                request.replyError("com.norvivio.smartmex.error.not_found");
            } catch (ApplicationError e) {
                throw new IllegalStateException(e);
            }
        });
        register(CONTACTS, request -> request.reply(contacts()));
        register(PRESENCES, request -> request.reply(data.get("presences")));
        // A registration gives no signal when it is live: wait until the last one answers.
        for (int tries = 0; ; tries++) {
            try {
                client.call(PRESENCES).timeout(2, TimeUnit.SECONDS).toBlocking().first();
                return;
            } catch (RuntimeException e) {
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private void register(String procedure, Action1<Request> answer) {
        client.registerProcedure(procedure).subscribe(answer);
    }

    /**
     * Publishes the event with the JSON object as its first argument, or with none for null.
     */
    public void publish(String topic, String json) throws Exception {
        if (json == null) {
            client.publish(topic).toBlocking().first();
        } else {
            client.publish(topic, mapper.readTree(json)).toBlocking().first();
        }
    }

    public void close() {
        closing(router.close());
        closing(client.close());
        listener.stop();
    }

    private static void closing(rx.Observable<?> close) {
        try {
            close.timeout(5, TimeUnit.SECONDS).toBlocking().lastOrDefault(null);
        } catch (RuntimeException e) {
            // a close that doesn't finish in time is left behind
        }
    }
}
