// Stands in for: the back end's account endpoints, log in (Apis.student_login, .../v2/login) and
// token refresh (BaseActivity/BaseFragment.callRefreshTokenAPI, https://api.service.example/v2/refreshAccessToken).
package stub;

import com.google.gson.JsonObject;
import stub.Router.Response;

/** Account routes. The sign-up, OTP and profile routes of later issues go here or beside it. */
public final class AccountApi {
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
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
