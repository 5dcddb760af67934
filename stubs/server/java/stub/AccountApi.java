// Stands in for: the back end's account endpoints: log in (Apis.student_login, .../v2/login) and
// Google log in (Apis.student_oauthlogin), token refresh (BaseActivity/BaseFragment.callRefreshTokenAPI,
// https://api.service.example/v2/refreshAccessToken), the OTP check (VerifyOTPActivity: generateOTP,
// verifyOTP; the OTP it makes is what the SMS would carry), sign-up (ParentStudentActivity:
// searchStudent, student/register, student/oauthregister, parent/addStudent), forgot password
// (ForgotPasswordActivity: changePasswordByOtp) and push devices (GCMRegistration: registerDevice,
// GCMDeRegistration: removeDevice).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Iterator;
import stub.Router.Request;
import stub.Router.Response;

/**
 * Account routes. Data: section "accounts" ({userId, account_type 1 student / 2 parent, name, email,
 * countryCode, mobile, password, imgUrl, address, class and school (student), children [userId]
 * (parent), oauthProvider and oauthId (Google sign-up), devices [{fcmAuthToken, type}]}), and
 * section "otpVerifications" (made at run time, never seeded): one {phone "+91...", token, userId}
 * per number verified by OTP and not used yet. Its token is a refresh token of the number's account,
 * or of the id kept for the account that sign-up will create, so it becomes valid once that account
 * exists (the app stores it as its refresh token after sign-up).
 */
public final class AccountApi {
    static final String VERIFIED = "otpVerifications";

    private AccountApi() {
    }

    public static void register(Router router, Store store) {
        // POST /v2/login {"mobile", "countryCode"} or {"email"}, and "password".
        // 200: {"code":200,"token","refreshToken","name","account_type","type" (the same),"userId","email","mobile","countryCode"}
        // wrong password: {"code":401,"message":"Invalid credentials"}; no such account: code 404.
        router.add("POST", "/v2/login", req -> {
            String mobile = req.field("mobile");
            String email = req.field("email");
            String password = req.field("password");
            if ((isBlank(mobile) && isBlank(email)) || isBlank(password)) {
                return Response.json(400, "Mobile number or email, and password, are required");
            }
            JsonObject account = store.accountByLogin(mobile, req.field("countryCode"), email);
            if (account == null) {
                return Response.json(404, "User does not exist");
            }
            if (!password.equals(account.get("password").getAsString())) {
                return Response.json(401, "Invalid credentials");
            }
            return loggedIn(store, account);
        });

        // POST /v2/oauthlogin {"oauthProvider", "oauthId", "providerToken", "email"} (LoginActivity,
        // Google). The account signed up with that provider and id: as /v2/login; none: code 404.
        router.add("POST", "/v2/oauthlogin", req -> {
            String provider = req.field("oauthProvider");
            String oauthId = req.field("oauthId");
            if (isBlank(provider) || isBlank(oauthId)) {
                return Response.json(400, "oauthProvider and oauthId are required");
            }
            JsonObject account = oauthAccount(store, provider, oauthId);
            return account == null ? Response.json(404, "User does not exist") : loggedIn(store, account);
        });

        // POST /v2/refreshAccessToken {"refreshToken"} (no x-access-token header).
        // 200: {"code":200,"token":<new access token>,"refreshToken":<the same>}. Refused (the app then
        // logs out): {"code":400,"message":"invalid token"} for an unknown or empty refresh token,
        // {"code":400,"message":"jwt expired"} for an expired one.
        router.add("POST", "/v2/refreshAccessToken", req -> {
            String refreshToken = req.field("refreshToken");
            String token = store.refreshAccessToken(refreshToken);
            if (token == null) {
                return Response.json(400, Store.TOKEN_INVALID);
            }
            if (token.isEmpty()) {
                return Response.json(400, Store.TOKEN_EXPIRED);
            }
            JsonObject out = Response.message(200, "Token refreshed");
            out.addProperty("token", token);
            out.addProperty("refreshToken", refreshToken);
            return Response.json(out);
        });

        // POST /v2/generateOTP {"countryCode":"91","mobileNumber":"9876543210"}: makes a new 4-digit
        // OTP for the number (read by tests through StubServers.otp, by hand through /_stub/otp) ->
        // {"code":200}; not a 10-digit number: code 400.
        router.add("POST", "/v2/generateOTP", req -> {
            String number = req.field("mobileNumber");
            String phone = Store.phoneKey(req.field("countryCode"), number);
            if (number == null || !number.trim().matches("[0-9]{10}") || !validPhone(phone)) {
                return Response.json(400, "Invalid mobile number");
            }
            store.newOtp(req.field("countryCode"), number);
            return Response.json(200, "OTP sent");
        });

        // POST /v2/verifyOTP {"countryCode","mobileNumber","oneTimePassword"}: the last OTP made for
        // the number -> {"code":200,"refreshToken":<proof of the number, see the class comment>}; the
        // OTP is then used up. Wrong, used or never made: code 400.
        router.add("POST", "/v2/verifyOTP", req -> {
            String countryCode = req.field("countryCode");
            String number = req.field("mobileNumber");
            String otp = req.field("oneTimePassword");
            String phone = Store.phoneKey(countryCode, number);
            if (!validPhone(phone) || isBlank(otp) || !otp.equals(store.otp(phone))) {
                return Response.json(400, "Invalid OTP");
            }
            store.clearOtp(countryCode, number);
            JsonObject account = store.accountByLogin(phone, null, null);
            long userId = account != null ? account.get("userId").getAsLong() : nextUserId(store);
            JsonObject verified = new JsonObject();
            verified.addProperty("phone", phone);
            verified.addProperty("token", store.issueRefreshToken(userId));
            verified.addProperty("userId", userId);
            store.section(VERIFIED).add(verified);
            JsonObject out = Response.message(200, "Number verified");
            out.addProperty("refreshToken", verified.get("token").getAsString());
            return Response.json(out);
        });

        // POST /v2/searchStudent {"mobile":"+919876543212"} -> {"code":200,"userExists","parentConnection"}
        // (a student account with that number; linked to a parent); not a number: code 400.
        router.add("POST", "/v2/searchStudent", req -> {
            String phone = phone(req.field("mobile"));
            if (!validPhone(phone)) {
                return Response.json(400, "Invalid mobile number");
            }
            JsonObject student = student(store, phone);
            JsonObject out = Response.message(200, student != null ? "Student found" : "Student not found");
            out.addProperty("userExists", student != null);
            out.addProperty("parentConnection", student != null && parentOf(store, student) != null);
            return Response.json(out);
        });

        // POST /v2/student/register {"name","email","mobile":"+91...","password","type":1|2,
        // "refreshToken":<from verifyOTP>, "parentNumber" (parent; the link itself is parent/addStudent)}
        // and POST /v2/student/oauthregister (the same with "oauthProvider","oauthId","providerToken",
        // no password) -> {"code":201,"token","userId"}. A missing field or a password under 6 characters: 400;
        // an account with that number, e-mail or Google id: 403; a number not verified by that token: 400.
        router.add("POST", "/v2/student/register", req -> register(store, req, false));
        router.add("POST", "/v2/student/oauthregister", req -> register(store, req, true));

        // POST /v2/parent/addStudent {"mobile":"+91<child>","token":<the parent's access token>} (the
        // token comes in the body) -> {"code":201}; the child is added to the parent's "children".
        // Bad token: the expired-token body; not a parent: 403; no such student: 404; the student
        // already has a parent: 409.
        router.add("POST", "/v2/parent/addStudent", req -> {
            String token = req.field("token");
            JsonObject parent = store.accountForToken(isBlank(token) ? req.header("x-access-token") : token);
            if (parent == null) {
                return Response.expiredToken();
            }
            if (parent.get("account_type").getAsInt() != 2) {
                return Response.json(403, "Only a parent can add a student");
            }
            JsonObject student = student(store, phone(req.field("mobile")));
            if (student == null) {
                return Response.json(404, "Student not found");
            }
            if (parentOf(store, student) != null) {
                return Response.json(409, "Student is already connected to a parent");
            }
            if (!parent.has("children")) {
                parent.add("children", new JsonArray());
            }
            parent.getAsJsonArray("children").add(student.get("userId"));
            return Response.json(201, "Student added");
        });

        // POST /v2/changePasswordByOtp {"mobile":"+91...","otpRefreshToken":<from verifyOTP>,"password"}
        // (no token needed) -> {"code":200,"email"}. Number not verified by that token: 400; no account
        // with the number: 403; a password under 6 characters: 422.
        router.add("POST", "/v2/changePasswordByOtp", req -> {
            String phone = phone(req.field("mobile"));
            JsonObject verified = verification(store, req.field("otpRefreshToken"), phone);
            if (verified == null) {
                return Response.json(400, "Number unverified");
            }
            JsonObject account = store.accountByLogin(phone, null, null);
            if (account == null) {
                return Response.json(403, "User does not exist");
            }
            String password = req.field("password");
            if (password == null || password.length() < 6) {
                return Response.json(422, "Password must have at least 6 characters");
            }
            account.addProperty("password", password);
            store.section(VERIFIED).remove(verified);
            JsonObject out = Response.message(200, "Password changed");
            out.add("email", account.get("email"));
            return Response.json(out);
        });

        // POST /v2/registerDevice {"fcmAuthToken","type":"mobile"} (x-access-token) -> {"code":201};
        // the device is kept in the account's "devices" (and leaves any other account). No token: 400.
        router.authed("POST", "/v2/registerDevice", (req, account) -> {
            String fcm = req.field("fcmAuthToken");
            if (isBlank(fcm)) {
                return Response.json(400, "fcmAuthToken is required");
            }
            for (JsonElement e : store.section("accounts")) {
                removeDevice(e.getAsJsonObject(), fcm);
            }
            JsonObject device = new JsonObject();
            device.addProperty("fcmAuthToken", fcm);
            device.addProperty("type", isBlank(req.field("type")) ? "mobile" : req.field("type"));
            if (!account.has("devices")) {
                account.add("devices", new JsonArray());
            }
            account.getAsJsonArray("devices").add(device);
            return Response.json(201, "Device registered");
        });

        // POST /v2/removeDevice {"fcmAuthToken"} (x-access-token) -> {"code":200}; not registered: 404.
        router.authed("POST", "/v2/removeDevice", (req, account) ->
                removeDevice(account, req.field("fcmAuthToken")) ? Response.json(200, "Device removed")
                        : Response.json(404, "Device not registered"));
    }

    private static Response loggedIn(Store store, JsonObject account) {
        long userId = account.get("userId").getAsLong();
        JsonObject out = Response.message(200, "Login successful");
        out.addProperty("token", store.issueAccessToken(userId));
        out.addProperty("refreshToken", store.issueRefreshToken(userId));
        out.addProperty("userId", userId);
        out.addProperty("name", account.get("name").getAsString());
        out.addProperty("account_type", account.get("account_type").getAsInt());
        out.addProperty("type", account.get("account_type").getAsInt()); // LoginActivity reads "type"
        out.addProperty("email", account.get("email").getAsString());
        out.addProperty("mobile", account.get("mobile").getAsString());
        out.addProperty("countryCode", account.get("countryCode").getAsString());
        return Response.json(out);
    }

    private static Response register(Store store, Request req, boolean oauth) {
        String phone = phone(req.field("mobile"));
        String name = req.field("name");
        String email = req.field("email");
        String password = req.field("password");
        String type = req.field("type");
        if (!validPhone(phone) || isBlank(name) || isBlank(email) || !email.contains("@")
                || !("1".equals(type) || "2".equals(type))) {
            return Response.json(400, "name, email, mobile and type are required");
        }
        if (oauth ? isBlank(req.field("oauthProvider")) || isBlank(req.field("oauthId"))
                : password == null || password.length() < 6) {
            return Response.json(400, oauth ? "oauthProvider and oauthId are required"
                    : "Password must have at least 6 characters");
        }
        if (store.accountByLogin(phone, null, null) != null || store.accountByLogin(null, null, email) != null
                || (oauth && oauthAccount(store, req.field("oauthProvider"), req.field("oauthId")) != null)) {
            return Response.json(403, "User already exists");
        }
        JsonObject verified = verification(store, req.field("refreshToken"), phone);
        if (verified == null) {
            return Response.json(400, "Number unverified");
        }
        String digits = phone.substring(1);
        JsonObject account = new JsonObject();
        account.add("userId", verified.get("userId"));
        account.addProperty("account_type", Integer.parseInt(type));
        account.addProperty("name", name.trim());
        account.addProperty("email", email.trim());
        account.addProperty("countryCode", digits.substring(0, digits.length() - 10));
        account.addProperty("mobile", digits.substring(digits.length() - 10));
        account.addProperty("password", oauth ? "" : password);
        account.addProperty("imgUrl", "");
        account.addProperty("address", "");
        if ("1".equals(type)) {
            account.addProperty("class", "");
            account.addProperty("school", "");
        } else {
            account.add("children", new JsonArray());
        }
        if (oauth) {
            account.addProperty("oauthProvider", req.field("oauthProvider").toLowerCase(java.util.Locale.ROOT));
            account.addProperty("oauthId", req.field("oauthId"));
        }
        store.section("accounts").add(account);
        store.section(VERIFIED).remove(verified);
        JsonObject out = Response.message(201, "User created");
        out.addProperty("token", store.issueAccessToken(account.get("userId").getAsLong()));
        out.add("userId", account.get("userId"));
        return Response.json(out);
    }

    /** The number as the app sends it, "+919876543210" (valid as below), or null. */
    static String phone(String raw) {
        String p = raw == null ? null : raw.trim();
        return validPhone(p) ? p : null;
    }

    /** "+" and 11 to 13 digits: a country code and a 10-digit number. */
    static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\+[0-9]{11,13}");
    }

    /** The unused verification of the number made with this token, or null. */
    private static JsonObject verification(Store store, String token, String phone) {
        if (isBlank(token)) {
            return null;
        }
        for (JsonObject v : store.where(VERIFIED, "token", token)) {
            if (v.get("phone").getAsString().equals(phone)) {
                return v;
            }
        }
        return null;
    }

    /** Past every account and every id kept for a sign-up. */
    private static long nextUserId(Store store) {
        return Math.max(store.nextId("accounts", "userId"), store.nextId(VERIFIED, "userId"));
    }

    private static JsonObject student(Store store, String phone) {
        JsonObject a = validPhone(phone) ? store.accountByLogin(phone, null, null) : null;
        return a != null && a.get("account_type").getAsInt() == 1 ? a : null;
    }

    private static JsonObject parentOf(Store store, JsonObject student) {
        for (JsonElement e : store.section("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.has("children") && a.getAsJsonArray("children").contains(student.get("userId"))) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject oauthAccount(Store store, String provider, String oauthId) {
        for (JsonObject a : store.where("accounts", "oauthId", oauthId)) {
            if (a.get("oauthProvider").getAsString().equalsIgnoreCase(provider)) {
                return a;
            }
        }
        return null;
    }

    private static boolean removeDevice(JsonObject account, String fcm) {
        boolean removed = false;
        if (fcm != null && account.has("devices")) {
            for (Iterator<JsonElement> it = account.getAsJsonArray("devices").iterator(); it.hasNext(); ) {
                if (fcm.equals(it.next().getAsJsonObject().get("fcmAuthToken").getAsString())) {
                    it.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
