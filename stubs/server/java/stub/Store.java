// Stands in for: the app back end's database and session store. In memory, seeded from the plain
// data file stubs/server/data/stub-seed.json (read from the class path); writes change what later
// reads return; reset() reloads the seed. Also keeps the tokens it issues, the OTPs it makes and the
// files uploaded to it.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed's top-level arrays are the sections ("accounts", "batches", "tests", "reports", "fees",
 * "attendance", "announcements", "conversations", "messages", "files"); their elements are JSON objects
 * kept as they are, so an area can add fields without changing this class. Every method is
 * synchronized on the store; {@link Router} runs each handler holding that lock, so handlers may work
 * on the live sections directly.
 */
public final class Store {
    /** R.string.token_expired_error: the message of the expired-token body. */
    public static final String TOKEN_EXPIRED = "jwt expired";
    /** R.string.json_web_token_error: the message when a refresh token is unknown. */
    public static final String TOKEN_INVALID = "invalid token";

    static final String SEED = "/stub-seed.json";

    private static final class Token {
        final long userId;
        final boolean refresh;
        volatile boolean expired;

        Token(long userId, boolean refresh) {
            this.userId = userId;
            this.refresh = refresh;
        }
    }

    /** A file kept by the stub (an upload, or a seeded attachment), served at {@link #url}. */
    public static final class StoredFile {
        public final String id;
        public final String name;
        public final String contentType;
        public final byte[] bytes;

        StoredFile(String id, String name, String contentType, byte[] bytes) {
            this.id = id;
            this.name = name;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        /**
         * https://HOST/_stub/files/ID/upload/NAME. Any stub host serves it. The "upload/" segment is
         * there because the app inserts Cloudinary transformations after it; whatever follows the id
         * is ignored when serving.
         */
        public String url(String host) {
            return "https://" + host + "/_stub/files/" + id + "/upload/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        }
    }

    private final SecureRandom random = new SecureRandom();
    private JsonObject data;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();

    Store() {
        reset();
    }

    /** Back to the seed: sections reloaded; tokens, OTPs and uploads forgotten. */
    public synchronized void reset() {
        try (InputStream in = Store.class.getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException(SEED + " is not on the class path (stubs/server/data is a test resource root)");
            }
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        tokens.clear();
        otps.clear();
        files.clear();
        for (JsonElement e : section("files")) {
            JsonObject f = e.getAsJsonObject();
            byte[] bytes = f.has("base64") ? Base64.getDecoder().decode(f.get("base64").getAsString())
                    : f.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
            String name = f.get("name").getAsString();
            String type = f.has("contentType") ? f.get("contentType").getAsString() : guessType(name);
            files.put(f.get("id").getAsString(), new StoredFile(f.get("id").getAsString(), name, type, bytes));
        }
    }

    // ---- sections -------------------------------------------------------------------------------

    /** The live array of a section (created empty when the seed has none). */
    public synchronized JsonArray section(String name) {
        JsonElement e = data.get(name);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            data.add(name, e);
        }
        return e.getAsJsonArray();
    }

    /** The elements of a section whose field equals value (compared as strings). */
    public synchronized List<JsonObject> where(String section, String field, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : section(section)) {
            JsonObject o = e.getAsJsonObject();
            JsonElement v = o.get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(String.valueOf(value))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The first element of a section whose field equals value, or null. */
    public synchronized JsonObject find(String section, String field, Object value) {
        List<JsonObject> found = where(section, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** One more than the largest numeric value of field in the section (1 for an empty one). */
    public synchronized long nextId(String section, String field) {
        long max = 0;
        for (JsonElement e : section(section)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                max = Math.max(max, v.getAsLong());
            }
        }
        return max + 1;
    }

    // ---- accounts -------------------------------------------------------------------------------

    public synchronized JsonObject account(long userId) {
        return find("accounts", "userId", userId);
    }

    /**
     * The account with this mobile number or e-mail. The number may come as "+919876543210", or as
     * "9876543210" with countryCode "91" / "+91", or bare (then only the 10 digits are compared).
     */
    public synchronized JsonObject accountByLogin(String mobile, String countryCode, String email) {
        for (JsonElement e : section("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (email != null && !email.trim().isEmpty()) {
                if (a.has("email") && a.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                    return a;
                }
            } else if (mobile != null && !mobile.trim().isEmpty() && samePhone(a, mobile, countryCode)) {
                return a;
            }
        }
        return null;
    }

    /** The account's number with its country code, "+919876543210". */
    public static String phoneOf(JsonObject account) {
        return phoneKey(account.get("countryCode").getAsString(), account.get("mobile").getAsString());
    }

    /** "+" country code and number, digits only; the bare digits when no country code is known. */
    public static String phoneKey(String countryCode, String mobile) {
        String m = mobile == null ? "" : mobile.trim();
        if (m.startsWith("+")) {
            return "+" + digits(m);
        }
        String cc = digits(countryCode);
        return cc.isEmpty() ? digits(m) : "+" + cc + digits(m);
    }

    private static boolean samePhone(JsonObject account, String mobile, String countryCode) {
        String key = phoneKey(countryCode, mobile);
        return key.startsWith("+") ? key.equals(phoneOf(account)) : key.equals(digits(account.get("mobile").getAsString()));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    // ---- tokens ---------------------------------------------------------------------------------

    /** A new access token for the user. */
    public synchronized String issueAccessToken(long userId) {
        return issue(userId, false);
    }

    /** A new refresh token for the user. */
    public synchronized String issueRefreshToken(long userId) {
        return issue(userId, true);
    }

    private String issue(long userId, boolean refresh) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        String token = (refresh ? "rt." : "at.") + userId + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, new Token(userId, refresh));
        return token;
    }

    /** The account of a valid (issued, not expired) access token, or null. */
    public synchronized JsonObject accountForToken(String accessToken) {
        Token t = accessToken == null ? null : tokens.get(accessToken);
        return t == null || t.refresh || t.expired ? null : account(t.userId);
    }

    /** True for an access token this store issued, expired or not (the Pusher authorizer keeps its first one). */
    public synchronized boolean wasIssued(String accessToken) {
        Token t = accessToken == null ? null : tokens.get(accessToken);
        return t != null && !t.refresh;
    }

    /**
     * A new access token for a valid refresh token; null for an unknown one, and "" for an expired
     * one (so that the caller can tell "invalid token" from "jwt expired").
     */
    public synchronized String refreshAccessToken(String refreshToken) {
        Token t = refreshToken == null ? null : tokens.get(refreshToken);
        if (t == null || !t.refresh || account(t.userId) == null) {
            return null;
        }
        return t.expired ? "" : issue(t.userId, false);
    }

    /** Expires one token, access or refresh. Returns false when the store never issued it. */
    public synchronized boolean expireToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t != null) {
            t.expired = true;
        }
        return t != null;
    }

    /** Expires every access token issued so far (refresh tokens stay valid, so a refresh can run). */
    public synchronized void expireAll() {
        for (Token t : tokens.values()) {
            if (!t.refresh) {
                t.expired = true;
            }
        }
    }

    // ---- OTPs -----------------------------------------------------------------------------------

    /** Makes and keeps a new 4-digit OTP for the number (see {@link #phoneKey}); returns it. */
    public synchronized String newOtp(String countryCode, String mobile) {
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(phoneKey(countryCode, mobile), otp);
        return otp;
    }

    /**
     * The last OTP made for the number, or null. "+919876543210" matches exactly; a number without "+"
     * matches the key that ends with its digits.
     */
    public synchronized String otp(String mobile) {
        String key = phoneKey(null, mobile);
        if (otps.containsKey(key)) {
            return otps.get(key);
        }
        for (Map.Entry<String, String> e : otps.entrySet()) {
            if (!key.isEmpty() && digits(e.getKey()).endsWith(digits(key))) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Forgets the OTP of the number (after a successful check). */
    public synchronized void clearOtp(String countryCode, String mobile) {
        otps.remove(phoneKey(countryCode, mobile));
    }

    // ---- files ----------------------------------------------------------------------------------

    /** Keeps the bytes under a new id; contentType null means guessed from the name. */
    public synchronized StoredFile putFile(String name, String contentType, byte[] bytes) {
        byte[] b = new byte[9];
        random.nextBytes(b);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(b).replace('-', 'x').replace('_', 'y');
        StoredFile f = new StoredFile(id, name, contentType != null ? contentType : guessType(name), bytes);
        files.put(id, f);
        return f;
    }

    public synchronized StoredFile file(String id) {
        return files.get(id);
    }

    static String guessType(String name) {
        String lower = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        String t = URLConnection.guessContentTypeFromName(lower);
        return t != null ? t : "application/octet-stream";
    }
}
