// Stands in for: Pusher Channels (ws-ap2.pusher.com), the part of its WebSocket protocol that
// pusher-java-client 1.8.2 uses, over wss on 127.0.0.2:443.
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * connection_established, subscribe (signature checked for private-/presence- channels), ping/pong,
 * unsubscribe, and a server side {@link #trigger}.
 */
public final class PusherStub extends WebSocketServer {
    private final String key;
    private final String secret;
    private final AtomicLong ids = new AtomicLong(1000);
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    PusherStub(InetSocketAddress address, SSLContext tls, String key, String secret) {
        super(address);
        this.key = key;
        this.secret = secret;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw new IllegalStateException("pusher stub did not start on " + getAddress(), startError);
        }
    }

    /**
     * Sends {"event","channel","data"} to every subscriber of the channel; returns how many got it.
     * data is the event's JSON text: Pusher sends it as a JSON-encoded string, and 1.8.2 reads
     * (String) json.get("data").
     */
    public int trigger(String channel, String event, String data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("event", event);
        msg.addProperty("channel", channel);
        msg.addProperty("data", data);
        List<WebSocket> subscribed = subscribed(channel);
        for (WebSocket conn : subscribed) {
            conn.send(msg.toString());
        }
        return subscribed.size();
    }

    /** How many open connections are subscribed to the channel now (a closing one gets no events). */
    public int subscribers(String channel) {
        return subscribed(channel).size();
    }

    private List<WebSocket> subscribed(String channel) {
        List<WebSocket> out = new ArrayList<>();
        for (WebSocket conn : getConnections()) {
            Session s = conn.getAttachment();
            if (s != null && s.channels.contains(channel) && conn.isOpen()) {
                out.add(conn);
            }
        }
        return out;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // handshake.getResourceDescriptor() is /app/<key>?client=java-client&protocol=5&version=...
        Session s = new Session(ids.incrementAndGet() + "." + ids.incrementAndGet());
        conn.setAttachment(s);
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", s.socketId);
        data.addProperty("activity_timeout", 120);
        send(conn, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session s = conn.getAttachment();
        JsonObject msg;
        try {
            msg = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            System.err.println("pusher stub: bad message " + message);
            return;
        }
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        JsonObject data = msg.has("data") && msg.get("data").isJsonObject() ? msg.getAsJsonObject("data") : new JsonObject();
        switch (event) {
            case "pusher:ping":
                send(conn, "pusher:pong", null, "{}");
                break;
            case "pusher:subscribe": {
                String channel = data.get("channel").getAsString();
                if (channel.startsWith("private-") || channel.startsWith("presence-")) {
                    String auth = data.has("auth") ? data.get("auth").getAsString() : "";
                    // For presence- channels the stub signs only socket_id:channel, unlike Pusher
                    // Channels, which also signs the channel_data JSON that a presence
                    // subscription carries, so the two signatures differ whenever channel_data is
                    // sent.
                    String expected = key + ":" + sign(secret, s.socketId + ":" + channel);
                    if (!expected.equals(auth)) {
                        JsonObject err = new JsonObject();
                        err.addProperty("code", 4009);
                        err.addProperty("message", "Invalid signature for " + channel);
                        conn.send("{\"event\":\"pusher:error\",\"data\":" + err + "}");
                        break;
                    }
                }
                s.channels.add(channel);
                // A presence channel gets "{}" here, unlike Pusher Channels, whose
                // subscription_succeeded for a presence channel carries the member list (ids, hash
                // and count).
                send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
                break;
            }
            case "pusher:unsubscribe":
                s.channels.remove(data.get("channel").getAsString());
                break;
            default:
                break; // client events: not used by the app
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { // server-level error, e.g. bind failure
            startError = ex;
            started.countDown();
        }
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("event", event);
        if (channel != null) {
            msg.addProperty("channel", channel);
        }
        msg.addProperty("data", data);
        conn.send(msg.toString());
    }

    /** hex(HmacSHA256(secret, text)): Pusher's channel auth signature. */
    static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Session {
        final String socketId;
        final Set<String> channels = ConcurrentHashMap.newKeySet();

        Session(String socketId) {
            this.socketId = socketId;
        }
    }
}
