// Stands in for: the back end's batch endpoints: the student's batches and join requests
// (BatchesFragment, https://api.tutorapp.example/v2/student/...), a batch's details, active tests and
// announcements (UserBatchActivity, UserBatchAnnouncementsActivity: /v2/batch/<id>/...) and the
// attendance history (StudentAttendanceActivity, /v2/student/attendanceHistory?batchId=).
// Attachment files are served by CloudinaryApi's /_stub/files/<id>/... route from the Store's files.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import stub.Router.Response;

/**
 * Batch routes. Data: section "batches" ({id, name, subject, class, subjectId, tutor, tutorId, userId,
 * students [userIds], joinCode, timings [{day, start, end}]}), "announcements" ({id, batchId,
 * description, time, attachments [{format, public_id, file}]}), "attendance" ({batchId, userId,
 * attendanceDate, isPresent}) and, through TestsApi, "tests".
 * A student sees the batches whose students hold their id; a parent those of their children.
 */
public final class BatchesApi {
    private BatchesApi() {
    }

    public static void register(Router router, Store store) {
        // GET /v2/student/batches -> {"code":200,"data":[{id, name, subject, class, subjectId, tutor, tutorId, userId}]}
        router.authed("GET", "/v2/student/batches", (req, account) -> {
            JsonArray data = new JsonArray();
            for (JsonObject b : batchesOf(store, account)) {
                JsonObject o = new JsonObject();
                for (String key : new String[] {"id", "name", "subject", "class", "subjectId", "tutor", "tutorId", "userId"}) {
                    o.add(key, b.get(key));
                }
                data.add(o);
            }
            return Response.ok("Batches", data);
        });

        // POST /v2/student/sendRequest {"batchId": <join code as typed>}: a student joins the batch of
        // that code (201). 403 with a message for a parent, an unknown code or a batch already joined.
        router.authed("POST", "/v2/student/sendRequest", (req, account) -> {
            if (account.get("account_type").getAsInt() != 1) {
                return Response.json(403, "Only a student can join a batch");
            }
            String code = req.field("batchId") == null ? "" : req.field("batchId").trim();
            JsonObject batch = null;
            for (JsonElement e : store.section("batches")) {
                JsonElement c = e.getAsJsonObject().get("joinCode");
                if (!code.isEmpty() && c != null && c.getAsString().equalsIgnoreCase(code)) {
                    batch = e.getAsJsonObject();
                }
            }
            if (batch == null) {
                return Response.json(403, "No batch has the code " + code);
            }
            JsonArray students = batch.getAsJsonArray("students");
            JsonPrimitive me = account.get("userId").getAsJsonPrimitive();
            for (JsonElement s : students) {
                if (s.getAsLong() == me.getAsLong()) {
                    return Response.json(403, "You are already in " + batch.get("name").getAsString());
                }
            }
            students.add(me);
            return Response.json(201, "You have joined " + batch.get("name").getAsString());
        });

        // GET /v2/batch/{id}/details -> {"code":200,"data":{"details":{id,name,subject,class},"timings":[{day,start,end}]}}
        router.authed("GET", "/v2/batch/{id}/details", (req, account) -> {
            JsonObject batch = batchOf(store, account, req.pathParam("id"));
            if (batch == null) {
                return Response.json(404, "Batch not found");
            }
            JsonObject details = new JsonObject();
            for (String key : new String[] {"id", "name", "subject", "class"}) {
                details.add(key, batch.get(key));
            }
            JsonObject data = new JsonObject();
            data.add("details", details);
            data.add("timings", batch.has("timings") ? batch.get("timings") : new JsonArray());
            return Response.ok("Batch details", data);
        });

        // GET /v2/batch/{id}/activeTests -> {"code":200,"data":[{testId, name, deadline, chapter,
        // subjectId, subject, class, difficulty, duration}]}: the batch's open tests (TestsApi).
        router.authed("GET", "/v2/batch/{id}/activeTests", (req, account) -> {
            JsonObject batch = batchOf(store, account, req.pathParam("id"));
            if (batch == null) {
                return Response.json(404, "Batch not found");
            }
            // The tests area owns the "tests" records and their deadlines (computed at answer time).
            return Response.ok("Active tests", TestsApi.batchActiveTests(store, batch.get("id").getAsString(), account));
        });

        // GET /v2/batch/{id}/announcements?limit=&offset= -> {"code":200,"data":[{id, description, time,
        // attachments:[{format, public_id, url}]}]}, newest first; a page shorter than limit is the last.
        router.authed("GET", "/v2/batch/{id}/announcements", (req, account) -> {
            JsonObject batch = batchOf(store, account, req.pathParam("id"));
            if (batch == null) {
                return Response.json(404, "Batch not found");
            }
            int limit = intQuery(req, "limit", 10);
            int offset = intQuery(req, "offset", 0);
            List<JsonObject> all = store.where("announcements", "batchId", batch.get("id").getAsString());
            all.sort(Comparator.comparing((JsonObject a) -> a.get("time").getAsString()).reversed());
            JsonArray data = new JsonArray();
            for (int i = Math.max(offset, 0); i < all.size() && i < offset + limit; i++) {
                JsonObject a = all.get(i);
                JsonObject o = new JsonObject();
                o.add("id", a.get("id"));
                o.add("description", a.get("description"));
                o.add("time", a.get("time"));
                JsonArray attachments = new JsonArray();
                for (JsonElement e : a.getAsJsonArray("attachments")) {
                    JsonObject at = e.getAsJsonObject();
                    Store.StoredFile f = store.file(at.get("file").getAsString());
                    JsonObject x = new JsonObject();
                    x.add("format", at.get("format"));
                    x.add("public_id", at.get("public_id"));
                    x.addProperty("url", f == null ? "" : f.url(req.host));
                    attachments.add(x);
                }
                o.add("attachments", attachments);
                data.add(o);
            }
            return Response.ok("Announcements", data);
        });

        // GET /v2/student/attendanceHistory?batchId= -> {"code":200,"data":[{attendanceDate "yyyy-MM-dd", isPresent 1|0}]}
        // (oldest first) of the student, or of the parent's child in that batch. 400 without batchId.
        router.authed("GET", "/v2/student/attendanceHistory", (req, account) -> {
            String batchId = req.query("batchId");
            if (batchId == null || batchId.isEmpty()) {
                return Response.json(400, "batchId is required");
            }
            JsonObject batch = batchOf(store, account, batchId);
            if (batch == null) {
                return Response.json(404, "Batch not found");
            }
            List<Long> members = memberIds(account);
            members.retainAll(studentsOf(batch));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : store.where("attendance", "batchId", batchId)) {
                if (a.get("userId").getAsLong() == members.get(0)) {
                    rows.add(a);
                }
            }
            rows.sort(Comparator.comparing(a -> a.get("attendanceDate").getAsString()));
            JsonArray data = new JsonArray();
            for (JsonObject a : rows) {
                JsonObject o = new JsonObject();
                o.add("attendanceDate", a.get("attendanceDate"));
                o.add("isPresent", a.get("isPresent"));
                data.add(o);
            }
            return Response.ok("Attendance history", data);
        });
    }

    /** The user ids whose batches the account sees: its own (student) or its children's (parent). */
    static List<Long> memberIds(JsonObject account) {
        List<Long> ids = new ArrayList<>();
        if (account.has("children")) {
            for (JsonElement c : account.getAsJsonArray("children")) {
                ids.add(c.getAsLong());
            }
        } else {
            ids.add(account.get("userId").getAsLong());
        }
        return ids;
    }

    static List<Long> studentsOf(JsonObject batch) {
        List<Long> ids = new ArrayList<>();
        if (batch.has("students")) {
            for (JsonElement s : batch.getAsJsonArray("students")) {
                ids.add(s.getAsLong());
            }
        }
        return ids;
    }

    /** The batches the account sees, in seed order. */
    public static List<JsonObject> batchesOf(Store store, JsonObject account) {
        List<Long> members = memberIds(account);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.section("batches")) {
            List<Long> students = studentsOf(e.getAsJsonObject());
            students.retainAll(members);
            if (!students.isEmpty()) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The batch of this id if the account sees it, else null. */
    static JsonObject batchOf(Store store, JsonObject account, String id) {
        for (JsonObject b : batchesOf(store, account)) {
            if (b.get("id").getAsString().equals(id)) {
                return b;
            }
        }
        return null;
    }

    private static int intQuery(Router.Request req, String name, int fallback) {
        try {
            return Integer.parseInt(req.query(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
