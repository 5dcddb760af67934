// Stands in for: the app's whole outside world on this machine: its back end (every api.*.example
// host), Cloudinary and Pusher. Starts the REST stub (HTTPS, 127.0.0.1:443) and the Pusher stub (WSS,
// 127.0.0.2:443) once per JVM, over one in-memory Store; the entry point for tests and for Main.
package stub;

import com.google.gson.JsonElement;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings are system properties, so the same code runs from a test or from {@link Main}:
 * stub.keystore (made by gen-cert.sh), stub.rest.host/port, stub.pusher.host/port,
 * stub.pusher.key/secret.
 */
public final class StubServers {
    public static final String PUSHER_KEY = System.getProperty("stub.pusher.key", "stub-key");
    public static final String PUSHER_SECRET = System.getProperty("stub.pusher.secret", "stub-secret");

    private static Store store;
    private static Router router;
    private static RestStub rest;
    private static PusherStub pusher;

    private StubServers() {
    }

    /** Starts both servers with the seeded store. Idempotent: later calls return at once. */
    public static synchronized void startOnce() throws Exception {
        if (rest != null) {
            return;
        }
        store = new Store();
        router = new Router(store);
        PusherApi.register(router, store);
        CloudinaryApi.register(router, store);
        StubApi.register(router, store);
        AccountApi.register(router, store);
        ProfileApi.register(router, store);
        BatchesApi.register(router, store);
        TestsApi.register(router, store);
        FeesApi.register(router, store);
        ChatApi.register(router, store);
        RemindersApi.register(router, store);
        SSLContext tls = serverTls();
        pusher = new PusherStub(address("stub.pusher", "127.0.0.2"), tls, PUSHER_KEY, PUSHER_SECRET);
        pusher.startAndWait();
        rest = new RestStub(address("stub.rest", "127.0.0.1"), tls, router);
        rest.start();
    }

    /** The data behind every endpoint. */
    public static Store store() {
        return store;
    }

    /** Back to the seed (tokens, OTPs and uploads forgotten); for a test's @Before. */
    public static void reset() {
        store.reset();
    }

    /**
     * A signed-in session for tests: {token, refreshToken, name, account_type} of the seeded account,
     * as the login endpoint gives them. Plain strings, because the test's sandbox has its own Gson.
     */
    public static String[] session(long userId) {
        com.google.gson.JsonObject account = store.account(userId);
        return new String[] {store.issueAccessToken(userId), store.issueRefreshToken(userId),
                account.get("name").getAsString(), account.get("account_type").getAsString()};
    }

    /** Expires one access or refresh token; false when the stub never issued it. */
    public static boolean expireToken(String token) {
        return store.expireToken(token);
    }

    /** Pushes an event to the channel's subscribers; data is the event's JSON text. Returns how many got it. */
    public static int trigger(String channel, String event, String data) {
        return pusher.trigger(channel, event, data);
    }

    public static int trigger(String channel, String event, JsonElement data) {
        return trigger(channel, event, data.toString());
    }

    /** The last OTP the server made for the number ("+919876543210" or the bare number), or null. */
    public static String otp(String mobile) {
        return store.otp(mobile);
    }

    /** The account with this number ("+919876543210") or e-mail, as JSON text, or null. */
    public static String account(String mobileOrEmail) {
        synchronized (store) {
            com.google.gson.JsonObject a = mobileOrEmail.contains("@") ? store.accountByLogin(null, null, mobileOrEmail)
                    : store.accountByLogin(mobileOrEmail, null, null);
            return a == null ? null : a.toString();
        }
    }

    /** Removes the records of a section whose field equals value (compared as strings); returns how many. */
    public static int removeWhere(String section, String field, String value) {
        synchronized (store) {
            java.util.List<com.google.gson.JsonObject> gone = store.where(section, field, value);
            gone.forEach(store.section(section)::remove);
            return gone.size();
        }
    }

    /** Adds a weekly class slot to a batch: day 0 = Sunday, start and end "HH:mm:ss" India time. */
    public static void addClassSlot(String batchId, int day, String start, String end) {
        synchronized (store) {
            com.google.gson.JsonObject slot = new com.google.gson.JsonObject();
            slot.addProperty("day", day);
            slot.addProperty("start", start);
            slot.addProperty("end", end);
            store.find("batches", "id", batchId).getAsJsonArray("timings").add(slot);
        }
    }

    public static PusherStub pusher() {
        return pusher;
    }

    public static RestStub rest() {
        return rest;
    }

    private static InetSocketAddress address(String prefix, String defaultHost) {
        return new InetSocketAddress(System.getProperty(prefix + ".host", defaultHost),
                Integer.getInteger(prefix + ".port", 443));
    }

    /**
     * Server side TLS from the keystore made by gen-cert.sh. SunJSSE is named on purpose: inside
     * Robolectric, Conscrypt sits first in the provider list, and the stub should not depend on that.
     */
    private static SSLContext serverTls() throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
