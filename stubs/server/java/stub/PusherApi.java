// Stands in for: the back end's Pusher private-channel authorization endpoint
// (PusherSingleton's HttpAuthorizer posts to RestAdaptorFactory.BASE_URL_V2 + "pusher/auth").
package stub;

import com.google.gson.JsonObject;
import stub.Router.Response;

/** POST /v2/pusher/auth: signs socket_id:channel_name with the stub's Pusher secret. */
public final class PusherApi {
    private PusherApi() {
    }

    public static void register(Router router, Store store) {
        // Form body socket_id, channel_name; header x-access-token. PusherSingleton takes the token
        // when a screen asks for the client (a refresh after that does not reach it), so any token
        // this store issued is accepted, expired or not. Unknown token: HTTP 403, which the client
        // reports as an authorization failure. 200: {"auth":"<key>:<hex hmac>"}
        router.add("POST", "/v2/pusher/auth", req -> {
            if (!store.wasIssued(req.header("x-access-token"))) {
                return Response.status(403, Response.message(403, Store.TOKEN_INVALID));
            }
            String socketId = req.field("socket_id");
            String channel = req.field("channel_name");
            if (AccountApi.isBlank(socketId) || AccountApi.isBlank(channel)) {
                return Response.status(400, Response.message(400, "socket_id and channel_name are required"));
            }
            JsonObject out = new JsonObject();
            out.addProperty("auth", StubServers.PUSHER_KEY + ":" + PusherStub.sign(StubServers.PUSHER_SECRET, socketId + ":" + channel));
            return Response.json(out);
        });
    }
}
