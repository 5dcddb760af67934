// Stands in for: nothing of the product. Stub-only paths (/_stub/...) on every stub host, for manual
// runs and tests: push a Pusher event, read the OTP the server made (to deliver it as the SMS), expire
// tokens, reset the store.
package stub;

import com.google.gson.JsonObject;
import stub.Router.Response;

/** /_stub/trigger, /_stub/otp, /_stub/expire, /_stub/reset. */
public final class StubApi {
    private StubApi() {
    }

    public static void register(Router router, Store store) {
        // form or JSON: channel, event, data (the event's JSON text). 200: {"code":200,"sent":<subscribers reached>}
        // curl --cacert stub.crt -d 'channel=private-x&event=new-message&data={}' https://api.tutorapp.example/_stub/trigger
        router.add("POST", "/_stub/trigger", req -> {
            String channel = req.field("channel");
            String event = req.field("event");
            if (AccountApi.isBlank(channel) || AccountApi.isBlank(event)) {
                return Response.status(400, Response.message(400, "channel and event are required"));
            }
            String data = req.field("data");
            JsonObject out = Response.message(200, "triggered");
            out.addProperty("sent", StubServers.trigger(channel, event, data == null ? "{}" : data));
            return Response.json(out);
        });

        // ?mobile=+919876543210 (or the bare number). 200: {"code":200,"mobile","otp"}; none made: HTTP 404.
        router.add("GET", "/_stub/otp", req -> {
            String mobile = req.query("mobile");
            String otp = mobile == null ? null : store.otp(mobile);
            if (otp == null) {
                return Response.status(404, Response.message(404, "No OTP for " + mobile));
            }
            JsonObject out = Response.message(200, "OTP");
            out.addProperty("mobile", mobile);
            out.addProperty("otp", otp);
            return Response.json(out);
        });

        // token=<access or refresh token>: expires it; without token: every access token.
        router.add("POST", "/_stub/expire", req -> {
            String token = req.field("token");
            if (AccountApi.isBlank(token)) {
                store.expireAll();
                return Response.json(200, "All access tokens expired");
            }
            return store.expireToken(token) ? Response.json(200, "Token expired")
                    : Response.status(404, Response.message(404, "Unknown token"));
        });

        router.add("POST", "/_stub/reset", req -> {
            store.reset();
            return Response.json(200, "Store reset to the seed");
        });
    }
}
