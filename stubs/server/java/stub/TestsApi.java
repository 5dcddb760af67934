// Stands in for: the back end's tests and reports endpoints (student/activeTests, student/giveTest,
// student/pastTests, student/reports) and the test pages that giveTest hands out (a quiz site in the
// product; here a small HTML form served by the stub under /_stub/tests/{key}).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import stub.Router.Response;

/**
 * Tests live in the "tests" section (seed fields in /work/notes/seed-tests.md), each of one batch;
 * a student sees the tests of the batches whose "students" hold their id (a parent: their children's).
 * Deadlines are not stored: dueInDays/dueTime are turned into a UTC deadline at answer time, so
 * "today" and "this week" always have items. A submitted attempt is a "reports" record; it takes the
 * test out of the active lists and puts it in the past tests and reports.
 */
public final class TestsApi {
    static final ZoneId INDIA = ZoneId.of("Asia/Kolkata");
    static final DateTimeFormatter UTC_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    private TestsApi() {
    }

    public static void register(Router router, Store store) {
        // GET: {"code":200,"data":{"today":[..],"week":[..]}} (TestFragment), open tests not yet submitted.
        router.authed("GET", "/v2/student/activeTests", (req, account) -> {
            ZonedDateTime now = ZonedDateTime.now(INDIA);
            JsonArray today = new JsonArray();
            JsonArray week = new JsonArray();
            for (JsonObject test : openTests(store, batchIdsOf(store, account), account, now)) {
                ZonedDateTime deadline = deadline(test, now);
                JsonObject o = new JsonObject();
                o.addProperty("id", test.get("id").getAsInt());
                copy(test, o, "testName", "chapterName", "subjectId", "subjectName", "class", "batchId");
                o.addProperty("batchName", batchName(store, test));
                o.addProperty("deadline", utc(deadline));
                (deadline.toLocalDate().equals(now.toLocalDate()) ? today : week).add(o);
            }
            return data(today, week);
        });

        // POST {"batchTestId"}: {"code":200,"url":<this stub's test page>} or a refusal with its message.
        router.authed("POST", "/v2/student/giveTest", (req, account) -> {
            JsonObject test = store.find("tests", "id", req.field("batchTestId"));
            JsonObject refusal = refusal(store, test, account);
            if (refusal != null) {
                return Response.json(refusal);
            }
            byte[] b = new byte[12];
            RANDOM.nextBytes(b);
            String key = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            JsonObject session = new JsonObject();
            session.addProperty("key", key);
            session.addProperty("userId", account.get("userId").getAsLong());
            session.addProperty("started", System.currentTimeMillis());
            if (!test.has("sessions")) {
                test.add("sessions", new JsonArray());
            }
            test.getAsJsonArray("sessions").add(session);
            JsonObject out = Response.message(200, "Test started");
            out.addProperty("url", "https://" + req.host + "/_stub/tests/" + key);
            return Response.json(out);
        });

        // GET: {"code":200,"data":[{subjectId,name,chapter,subject,class,attempted}]} (PastTestActivity).
        router.authed("GET", "/v2/student/pastTests", (req, account) -> {
            JsonArray data = new JsonArray();
            for (JsonObject report : reportsOf(store, account)) {
                JsonObject test = store.find("tests", "id", report.get("testId").getAsInt());
                JsonObject o = new JsonObject();
                o.addProperty("subjectId", test.get("subjectId").getAsInt());
                o.addProperty("name", test.get("testName").getAsString());
                o.addProperty("chapter", test.get("chapterName").getAsString());
                o.addProperty("subject", test.get("subjectName").getAsString());
                copy(test, o, "class");
                o.addProperty("attempted", attempted(report));
                data.add(o);
            }
            return Response.ok("OK", data);
        });

        // GET: {"code":200,"data":[{marks,maxMarks,correct,totalQuestions,percentage,...}]} (ReportsFragment).
        router.authed("GET", "/v2/student/reports", (req, account) -> {
            JsonArray data = new JsonArray();
            for (JsonObject report : reportsOf(store, account)) {
                JsonObject test = store.find("tests", "id", report.get("testId").getAsInt());
                int total = test.getAsJsonArray("questions").size();
                int correct = report.get("correct").getAsInt();
                int maxMarks = test.get("maxMarks").getAsInt();
                int percentage = Math.round(100f * correct / total);
                JsonObject o = new JsonObject();
                o.addProperty("marks", Math.round((float) maxMarks * correct / total));
                o.addProperty("maxMarks", maxMarks);
                o.addProperty("correct", correct);
                o.addProperty("totalQuestions", total);
                o.addProperty("percentage", String.valueOf(percentage));
                o.addProperty("attempted", attempted(report));
                copy(report, o, "duration");
                copy(test, o, "testName", "chapterName", "class", "subjectId");
                o.addProperty("batchName", batchName(store, test));
                o.addProperty("subject", test.get("subjectName").getAsString());
                o.addProperty("grade", percentage >= 90 ? "A+" : percentage >= 75 ? "A" : percentage >= 60 ? "B"
                        : percentage >= 40 ? "C" : "D");
                data.add(o);
            }
            return Response.ok("OK", data);
        });

        // The test page giveTest hands out: the questions as a form; the WebView's user submits it.
        router.add("GET", "/_stub/tests/{key}", req -> {
            JsonObject[] found = session(store, req.pathParam("key"));
            if (found == null) {
                return html("Test not found", "This test link is not valid.");
            }
            JsonObject test = found[0];
            StringBuilder form = new StringBuilder("<form method='post'>");
            JsonArray questions = test.getAsJsonArray("questions");
            for (int i = 0; i < questions.size(); i++) {
                JsonObject q = questions.get(i).getAsJsonObject();
                form.append("<p>").append(i + 1).append(". ").append(escape(q.get("q").getAsString())).append("</p>");
                JsonArray options = q.getAsJsonArray("options");
                for (int j = 0; j < options.size(); j++) {
                    form.append("<label><input type='radio' name='q").append(i).append("' value='").append(j).append("'> ")
                            .append(escape(options.get(j).getAsString())).append("</label><br>");
                }
            }
            form.append("<p><button type='submit'>Submit</button></p></form>");
            return html(test.get("testName").getAsString(), form.toString());
        });

        // Form fields q0, q1, ... = the chosen option's index. Records the attempt as a "reports" record.
        router.add("POST", "/_stub/tests/{key}", req -> {
            JsonObject[] found = session(store, req.pathParam("key"));
            if (found == null) {
                return html("Test not found", "This test link is not valid.");
            }
            JsonObject test = found[0];
            JsonObject account = store.account(found[1].get("userId").getAsLong());
            JsonObject refusal = refusal(store, test, account);
            if (refusal != null) {
                return html(test.get("testName").getAsString(), refusal.get("message").getAsString());
            }
            Map<String, String> answers = req.form();
            JsonArray questions = test.getAsJsonArray("questions");
            int correct = 0;
            for (int i = 0; i < questions.size(); i++) {
                if (String.valueOf(questions.get(i).getAsJsonObject().get("answer").getAsInt()).equals(answers.get("q" + i))) {
                    correct++;
                }
            }
            long seconds = Duration.ofMillis(System.currentTimeMillis() - found[1].get("started").getAsLong()).getSeconds();
            JsonObject report = new JsonObject();
            report.addProperty("userId", account.get("userId").getAsLong());
            report.addProperty("testId", test.get("id").getAsInt());
            report.addProperty("correct", correct);
            report.addProperty("duration", (seconds / 60) + " min " + (seconds % 60) + " sec");
            report.addProperty("attempted", utc(ZonedDateTime.now(INDIA)));
            store.section("reports").add(report);
            return html(test.get("testName").getAsString(),
                    "Submitted: " + correct + " of " + questions.size() + " correct.");
        });
    }

    /**
     * The open tests of a batch in the batch/{id}/activeTests shape (testId, name, deadline, chapter,
     * subjectId, subject, class, difficulty, duration), soonest deadline first, without those the account
     * has submitted.
     */
    public static JsonArray batchActiveTests(Store store, String batchId, JsonObject account) {
        ZonedDateTime now = ZonedDateTime.now(INDIA);
        JsonArray out = new JsonArray();
        for (JsonObject test : openTests(store, java.util.Collections.singleton(batchId), account, now)) {
            JsonObject o = new JsonObject();
            o.addProperty("testId", test.get("id").getAsInt());
            o.addProperty("name", test.get("testName").getAsString());
            o.addProperty("deadline", utc(deadline(test, now)));
            o.addProperty("chapter", test.get("chapterName").getAsString());
            o.addProperty("subject", test.get("subjectName").getAsString());
            copy(test, o, "subjectId", "class", "difficulty", "duration");
            out.add(o);
        }
        return out;
    }

    /** Tests of these batches whose deadline is ahead (at most a week), not submitted by account, soonest first. */
    private static List<JsonObject> openTests(Store store, Set<String> batchIds, JsonObject account, ZonedDateTime now) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.section("tests")) {
            JsonObject test = e.getAsJsonObject();
            ZonedDateTime deadline = deadline(test, now);
            if (batchIds.contains(test.get("batchId").getAsString()) && deadline.isAfter(now)
                    && deadline.isBefore(now.plusDays(7)) && !submitted(store, test, account)) {
                out.add(test);
            }
        }
        out.sort(Comparator.comparing(t -> deadline(t, now)));
        return out;
    }

    /** {"code","message"} when the account may not take the test now, else null. */
    private static JsonObject refusal(Store store, JsonObject test, JsonObject account) {
        if (test == null) {
            return Response.message(404, "Test not found");
        }
        if (account.get("account_type").getAsInt() != 1) {
            return Response.message(403, "Only students can take tests");
        }
        if (!batchIdsOf(store, account).contains(test.get("batchId").getAsString())) {
            return Response.message(403, "You are not enrolled in this test's batch");
        }
        if (submitted(store, test, account)) {
            return Response.message(409, "You have already submitted this test");
        }
        if (!deadline(test, ZonedDateTime.now(INDIA)).isAfter(ZonedDateTime.now(INDIA))) {
            return Response.message(410, "The deadline for this test has passed");
        }
        return null;
    }

    /**
     * dueInDays 0: halfway between now and midnight (India), so always later today; otherwise that
     * many days from today at dueTime (India).
     */
    static ZonedDateTime deadline(JsonObject test, ZonedDateTime now) {
        int days = test.get("dueInDays").getAsInt();
        LocalDate today = now.toLocalDate();
        if (days == 0) {
            ZonedDateTime midnight = today.plusDays(1).atStartOfDay(INDIA);
            return now.plusSeconds(Duration.between(now, midnight).getSeconds() / 2).withNano(0);
        }
        return today.plusDays(days).atTime(LocalTime.parse(test.get("dueTime").getAsString())).atZone(INDIA);
    }

    /** The ids of the batches the account sees (BatchesApi.batchesOf). */
    static Set<String> batchIdsOf(Store store, JsonObject account) {
        Set<String> out = new HashSet<>();
        for (JsonObject batch : BatchesApi.batchesOf(store, account)) {
            out.add(batch.get("id").getAsString());
        }
        return out;
    }

    private static boolean submitted(Store store, JsonObject test, JsonObject account) {
        for (JsonObject r : store.where("reports", "testId", test.get("id").getAsInt())) {
            if (r.get("userId").getAsString().equals(account.get("userId").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The account's (or its children's) submitted attempts, oldest first. */
    static List<JsonObject> reportsOf(Store store, JsonObject account) {
        List<Long> users = BatchesApi.memberIds(account);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.section("reports")) {
            if (users.contains(e.getAsJsonObject().get("userId").getAsLong())) {
                out.add(e.getAsJsonObject());
            }
        }
        out.sort(Comparator.comparing(TestsApi::attempted));
        return out;
    }

    /** UTC "yyyy-MM-dd HH:mm:ss": the stored time of a new attempt, or daysAgo at "at" (India) of a seeded one. */
    private static String attempted(JsonObject report) {
        if (report.has("attempted")) {
            return report.get("attempted").getAsString();
        }
        LocalDateTime at = LocalDate.now(INDIA).minusDays(report.get("daysAgo").getAsInt())
                .atTime(LocalTime.parse(report.get("at").getAsString()));
        return utc(at.atZone(INDIA));
    }

    /** {test, session} of a giveTest key, or null. */
    private static JsonObject[] session(Store store, String key) {
        for (JsonElement e : store.section("tests")) {
            JsonObject test = e.getAsJsonObject();
            if (test.has("sessions")) {
                for (JsonElement s : test.getAsJsonArray("sessions")) {
                    if (s.getAsJsonObject().get("key").getAsString().equals(key)) {
                        return new JsonObject[] {test, s.getAsJsonObject()};
                    }
                }
            }
        }
        return null;
    }

    private static String batchName(Store store, JsonObject test) {
        JsonObject batch = store.find("batches", "id", test.get("batchId").getAsString());
        return batch == null ? "" : batch.get("name").getAsString();
    }

    static String utc(ZonedDateTime time) {
        return time.withZoneSameInstant(ZoneOffset.UTC).format(UTC_TEXT);
    }

    private static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            to.add(name, from.get(name));
        }
    }

    private static Response data(JsonArray today, JsonArray week) {
        JsonObject data = new JsonObject();
        data.add("today", today);
        data.add("week", week);
        return Response.ok("Active tests", data);
    }

    /** A page for the WebView (HTTP 200; a refusal is told in the page). */
    private static Response html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + escape(title) + "</title></head><body><h2>"
                + escape(title) + "</h2>" + body + "</body></html>";
        return Response.bytes("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }
}
