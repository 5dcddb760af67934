// Stands in for: the back end's chat endpoints (XPRestService: GET userId, chat/contacts,
// chat/conversations, POST chat/conversations, a conversation's messages by page and after an id;
// SendChatMessageService: POST chat/conversations/<id>/messages) and the Pusher events the back end
// sends on a conversation's private channel ("new-message", "reply-toggle").
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stub.Router.Response;

/**
 * Data: section "conversations" ({id "private-...", type, name, imageUrl, replyStatus (1 = replies
 * enabled), participants [{id, name, imageUrl}]}) and "messages" ({messageId, conversationId, senderId,
 * message, messageType "text"|"multimedia", attachmentUrl, messageCreatedAt UTC "yyyy-MM-dd HH:mm:ss"}).
 * A seeded message may give "minutesAgo" instead of messageCreatedAt, and an "attachment" {name,
 * contentType, base64} that is stored as a file and becomes its attachmentUrl; both are worked out
 * once after each load of the seed. Contacts come from the batches: the tutors of the user's batches
 * and, for a student, the other students in them.
 */
public final class ChatApi {
    static final String[] MESSAGE_KEYS = {"messageId", "senderId", "message", "messageType", "attachmentUrl", "messageCreatedAt"};

    /** Message ids are never given twice in a JVM, not even after a reset (the app keeps the highest id it saw). */
    private static long lastMessageId;
    /** The messages section last prepared; a reset of the store brings a new one. */
    private static JsonArray prepared;

    private ChatApi() {
    }

    public static void register(Router router, Store store) {
        // GET /v2/userId -> {"code":200,"message","userId"}
        router.authed("GET", "/v2/userId", (req, account) -> {
            JsonObject out = Response.message(200, "User id");
            out.add("userId", account.get("userId"));
            return Response.json(out);
        });

        // GET /v2/chat/contacts -> data [{tutorUserId, tutorName, tutorImageUrl, batchNames "A,B"}]
        router.authed("GET", "/v2/chat/contacts", (req, account) -> {
            JsonArray data = new JsonArray();
            contacts(store, account).values().forEach(data::add);
            return Response.ok("Contacts", data);
        });

        // GET /v2/chat/conversations -> data [{id, type, name, imageUrl, replyStatus, participants, lastMessage}],
        // latest first; a conversation without messages yet is left out.
        router.authed("GET", "/v2/chat/conversations", (req, account) -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : store.section("conversations")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject last = isParticipant(c, account) ? lastMessage(store, c.get("id").getAsString()) : null;
                if (last != null) {
                    JsonObject out = c.deepCopy();
                    out.add("lastMessage", last);
                    found.add(out);
                }
            }
            found.sort((a, b) -> Long.compare(b.getAsJsonObject("lastMessage").get("messageId").getAsLong(),
                    a.getAsJsonObject("lastMessage").get("messageId").getAsLong()));
            JsonArray data = new JsonArray();
            found.forEach(data::add);
            return Response.ok("Conversations", data);
        });

        // POST /v2/chat/conversations {"participants":[id],"type":"individual"} -> {"code":200 (it exists) or
        // 201 (made now),"channelName":"private-chat-<low id>-<high id>"}; 403 for someone not in the contacts.
        router.authed("POST", "/v2/chat/conversations", (req, account) -> {
            JsonArray ids = req.json().has("participants") && req.json().get("participants").isJsonArray()
                    ? req.json().getAsJsonArray("participants") : new JsonArray();
            long user = account.get("userId").getAsLong();
            JsonObject other = ids.size() == 1 ? contacts(store, account).get(ids.get(0).getAsLong()) : null;
            if (other == null) {
                return Response.json(403, "You can only chat with your contacts");
            }
            long otherId = other.get("tutorUserId").getAsLong();
            String id = "private-chat-" + Math.min(user, otherId) + "-" + Math.max(user, otherId);
            JsonObject out;
            if (store.find("conversations", "id", id) != null) {
                out = Response.message(200, "Conversation exists");
            } else {
                JsonObject c = new JsonObject();
                c.addProperty("id", id);
                c.addProperty("type", "individual");
                c.addProperty("name", "");
                c.addProperty("imageUrl", "");
                c.addProperty("replyStatus", 1);
                JsonArray people = new JsonArray();
                people.add(person(user, account.get("name").getAsString(), imageOf(account)));
                people.add(person(otherId, other.get("tutorName").getAsString(), other.get("tutorImageUrl").getAsString()));
                c.add("participants", people);
                store.section("conversations").add(c);
                out = Response.message(201, "Conversation created");
            }
            out.addProperty("channelName", id);
            return Response.json(out);
        });

        // GET /v2/chat/conversations/{id}/messages?limit=&offset= -> data: newest first, skipping offset
        router.authed("GET", "/v2/chat/conversations/{id}/messages", (req, account) -> {
            JsonObject c = conversationOf(store, account, req.pathParam("id"));
            if (c == null) {
                return Response.json(404, "Conversation not found");
            }
            List<JsonObject> all = messages(store, c.get("id").getAsString());
            int offset = intParam(req.query("offset"), 0);
            int limit = intParam(req.query("limit"), 15);
            JsonArray data = new JsonArray();
            for (int i = all.size() - 1 - Math.max(0, offset); i >= 0 && data.size() < limit; i--) {
                data.add(view(all.get(i)));
            }
            return Response.ok("Messages", data);
        });

        // GET /v2/chat/conversations/{id}/messages/after/{messageId} -> data: the later ones, oldest first
        router.authed("GET", "/v2/chat/conversations/{id}/messages/after/{messageId}", (req, account) -> {
            JsonObject c = conversationOf(store, account, req.pathParam("id"));
            if (c == null) {
                return Response.json(404, "Conversation not found");
            }
            long after = intParam(req.pathParam("messageId"), 0);
            JsonArray data = new JsonArray();
            for (JsonObject m : messages(store, c.get("id").getAsString())) {
                if (m.get("messageId").getAsLong() > after) {
                    data.add(view(m));
                }
            }
            return Response.ok("Messages", data);
        });

        // POST /v2/chat/conversations/{id}/messages {"message","messageType","attachmentUrl"} -> {"code":201,
        // "data": the stored message}, pushed as "new-message" on the channel. 403 while replies are disabled
        // (for a student), 400 for an empty text or a multimedia message without attachmentUrl.
        router.authed("POST", "/v2/chat/conversations/{id}/messages", (req, account) -> {
            JsonObject c = conversationOf(store, account, req.pathParam("id"));
            if (c == null) {
                return Response.json(404, "Conversation not found");
            }
            if (c.get("replyStatus").getAsInt() != 1 && account.get("account_type").getAsInt() == 1) {
                return Response.json(403, "Replies are disabled in this conversation");
            }
            String type = req.field("messageType") == null ? "text" : req.field("messageType");
            String text = req.field("message") == null ? "" : req.field("message");
            String url = req.field("attachmentUrl");
            if ("text".equals(type) ? text.trim().isEmpty() : AccountApi.isBlank(url)) {
                return Response.json(400, "text".equals(type) ? "Message cannot be empty" : "attachmentUrl is required");
            }
            JsonObject out = Response.message(201, "Message sent");
            out.add("data", view(add(store, c.get("id").getAsString(), account.get("userId").getAsLong(), type, text, url)));
            return Response.json(out);
        });

        // Stub only, form or JSON: conversationId, senderId and message, optional messageType and
        // attachmentUrl: another participant (a tutor too) writes; stored and pushed like a sent message.
        router.add("POST", "/_stub/chat/send", req -> {
            String text = send(req.field("conversationId"), intParam(req.field("senderId"), 0),
                    req.field("messageType") == null ? "text" : req.field("messageType"), req.field("message"), req.field("attachmentUrl"));
            if (text == null) {
                return Response.json(404, "No such conversation or participant");
            }
            JsonObject out = Response.message(201, "Message sent");
            out.add("data", JsonParser.parseString(text));
            return Response.json(out);
        });

        // Stub only: conversationId, replyStatus (1 enables replies, 0 disables them), pushed as "reply-toggle".
        router.add("POST", "/_stub/chat/replyToggle", req -> toggleReplies(req.field("conversationId"), intParam(req.field("replyStatus"), 1))
                ? Response.json(200, "Reply status changed") : Response.json(404, "No such conversation"));
    }

    /**
     * For tests and /_stub/chat/send: the participant senderId writes to the conversation. Returns the
     * stored message's JSON, or null when the conversation or participant is unknown.
     */
    public static String send(String conversationId, long senderId, String type, String text, String attachmentUrl) {
        Store store = StubServers.store();
        synchronized (store) {
            JsonObject c = conversationId == null ? null : store.find("conversations", "id", conversationId);
            if (c == null || participant(c, senderId) == null) {
                return null;
            }
            return view(add(store, conversationId, senderId, type, text == null ? "" : text, attachmentUrl)).toString();
        }
    }

    /** For tests and /_stub/chat/replyToggle: sets the reply status and pushes "reply-toggle"; false for an unknown conversation. */
    public static boolean toggleReplies(String conversationId, int replyStatus) {
        Store store = StubServers.store();
        synchronized (store) {
            JsonObject c = conversationId == null ? null : store.find("conversations", "id", conversationId);
            if (c == null) {
                return false;
            }
            c.addProperty("replyStatus", replyStatus);
            JsonObject event = new JsonObject();
            event.addProperty("conversationId", conversationId);
            event.addProperty("replyStatus", replyStatus);
            StubServers.trigger(conversationId, "reply-toggle", event);
            return true;
        }
    }

    /** Stores a message with the next id and the time now, and pushes it as "new-message". */
    private static JsonObject add(Store store, String conversationId, long senderId, String type, String text, String url) {
        prepare(store);
        JsonObject m = new JsonObject();
        m.addProperty("messageId", ++lastMessageId);
        m.addProperty("conversationId", conversationId);
        m.addProperty("senderId", senderId);
        m.addProperty("message", text);
        m.addProperty("messageType", type);
        m.add("attachmentUrl", "text".equals(type) || url == null ? JsonNull.INSTANCE : new JsonPrimitive(url));
        m.addProperty("messageCreatedAt", LocalDateTime.now(ZoneOffset.UTC).format(TestsApi.UTC_TEXT));
        store.section("messages").add(m);
        StubServers.trigger(conversationId, "new-message", view(m));
        return m;
    }

    /** Once per load of the seed: times from "minutesAgo", files from "attachment", and the id counter. */
    private static void prepare(Store store) {
        JsonArray section = store.section("messages");
        if (section == prepared) {
            return;
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        for (JsonElement e : section) {
            JsonObject m = e.getAsJsonObject();
            lastMessageId = Math.max(lastMessageId, m.get("messageId").getAsLong());
            if (!m.has("messageCreatedAt") && m.has("minutesAgo")) {
                m.addProperty("messageCreatedAt", now.minusMinutes(m.get("minutesAgo").getAsLong()).format(TestsApi.UTC_TEXT));
            }
            if (m.has("attachment") && !m.has("attachmentUrl")) {
                JsonObject a = m.getAsJsonObject("attachment");
                byte[] bytes = a.has("base64") ? Base64.getDecoder().decode(a.get("base64").getAsString())
                        : a.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
                String type = a.has("contentType") ? a.get("contentType").getAsString() : null;
                m.addProperty("attachmentUrl", store.putFile(a.get("name").getAsString(), type, bytes).url(CloudinaryApi.HOST));
            }
        }
        prepared = section;
    }

    /** The conversation's messages, oldest first. */
    private static List<JsonObject> messages(Store store, String conversationId) {
        prepare(store);
        List<JsonObject> out = store.where("messages", "conversationId", conversationId);
        out.sort((a, b) -> Long.compare(a.get("messageId").getAsLong(), b.get("messageId").getAsLong()));
        return out;
    }

    private static JsonObject lastMessage(Store store, String conversationId) {
        List<JsonObject> all = messages(store, conversationId);
        return all.isEmpty() ? null : view(all.get(all.size() - 1));
    }

    /** A message as the app reads it (Message's JSON names). */
    private static JsonObject view(JsonObject m) {
        JsonObject out = new JsonObject();
        for (String key : MESSAGE_KEYS) {
            out.add(key, m.has(key) ? m.get(key) : JsonNull.INSTANCE);
        }
        return out;
    }

    /**
     * The people the account may chat with, by user id, as ChatContact JSON: the tutors of its
     * batches (a parent: its children's) and, for a student, the students who share a batch with it.
     */
    static Map<Long, JsonObject> contacts(Store store, JsonObject account) {
        long user = account.get("userId").getAsLong();
        Map<Long, JsonObject> out = new LinkedHashMap<>();
        for (JsonObject batch : BatchesApi.batchesOf(store, account)) {
            addContact(out, batch.get("tutorId").getAsLong(), batch.get("tutor").getAsString(), "", batch);
            for (long id : account.get("account_type").getAsInt() == 1 ? BatchesApi.studentsOf(batch) : new ArrayList<Long>()) {
                JsonObject other = store.account(id);
                if (id != user && other != null) {
                    addContact(out, id, other.get("name").getAsString(), imageOf(other), batch);
                }
            }
        }
        return out;
    }

    private static void addContact(Map<Long, JsonObject> contacts, long id, String name, String imageUrl, JsonObject batch) {
        JsonObject contact = contacts.get(id);
        if (contact != null) {
            contact.addProperty("batchNames", contact.get("batchNames").getAsString() + "," + batch.get("name").getAsString());
            return;
        }
        contact = new JsonObject();
        contact.addProperty("tutorUserId", id);
        contact.addProperty("tutorName", name);
        contact.addProperty("tutorImageUrl", imageUrl);
        contact.addProperty("batchNames", batch.get("name").getAsString());
        contacts.put(id, contact);
    }

    private static String imageOf(JsonObject account) {
        JsonElement img = account.get("imgUrl");
        return img == null || img.isJsonNull() ? "" : img.getAsString();
    }

    private static JsonObject person(long id, String name, String imageUrl) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        p.addProperty("imageUrl", imageUrl);
        return p;
    }

    private static JsonObject participant(JsonObject conversation, long userId) {
        for (JsonElement p : conversation.getAsJsonArray("participants")) {
            if (p.getAsJsonObject().get("id").getAsLong() == userId) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isParticipant(JsonObject conversation, JsonObject account) {
        return participant(conversation, account.get("userId").getAsLong()) != null;
    }

    /** The conversation of this id if the account takes part in it, else null. */
    private static JsonObject conversationOf(Store store, JsonObject account, String id) {
        JsonObject c = store.find("conversations", "id", id);
        return c != null && isParticipant(c, account) ? c : null;
    }

    private static int intParam(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
