// Stands in for: the back end's reminder endpoints, Apis.testDeadlines (GET .../v2/student/testDeadlines)
// and Apis.batchTimings (GET .../v2/student/batchTimings), read by co.almenia.mar.alarm.AlarmScheduler
// to set the test and class reminder alarms. Built from the "tests" and "batches" sections at answer time.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;
import stub.Router.Response;

/** Reminder routes: the account's (or a parent's children's) open tests and class slots. */
public final class RemindersApi {
    private RemindersApi() {
    }

    public static void register(Router router, Store store) {
        // GET -> {"code":200,"data":[{id (int), testName, deadline (UTC "yyyy-MM-dd HH:mm:ss")}]}
        // (TestDeadLinesModel): tests of the account's batches whose deadline is ahead and that the
        // account (or a child) has not submitted.
        router.authed("GET", "/v2/student/testDeadlines", (req, account) -> {
            ZonedDateTime now = ZonedDateTime.now(TestsApi.INDIA);
            Set<String> batchIds = TestsApi.batchIdsOf(store, account);
            Set<String> submitted = submittedTestIds(store, account);
            JsonArray data = new JsonArray();
            store.section("tests").forEach(e -> {
                JsonObject test = e.getAsJsonObject();
                ZonedDateTime deadline = TestsApi.deadline(test, now);
                if (batchIds.contains(test.get("batchId").getAsString()) && deadline.isAfter(now)
                        && !submitted.contains(test.get("id").getAsString())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", test.get("id").getAsInt());
                    o.addProperty("testName", test.get("testName").getAsString());
                    o.addProperty("deadline", TestsApi.utc(deadline));
                    data.add(o);
                }
            });
            return Response.ok("OK", data);
        });

        // GET -> {"code":200,"data":[{batchId, day (0 = Sunday), start, end ("HH:mm:ss", India time),
        // batchName}]} (BatchTimingsModel): every weekly slot of the account's batches.
        router.authed("GET", "/v2/student/batchTimings", (req, account) -> {
            JsonArray data = new JsonArray();
            for (JsonObject batch : BatchesApi.batchesOf(store, account)) {
                if (!batch.has("timings")) {
                    continue;
                }
                for (JsonElement t : batch.getAsJsonArray("timings")) {
                    JsonObject timing = t.getAsJsonObject();
                    JsonObject o = new JsonObject();
                    o.addProperty("batchId", batch.get("id").getAsString());
                    o.addProperty("day", timing.get("day").getAsInt());
                    o.addProperty("start", timing.get("start").getAsString());
                    o.addProperty("end", timing.get("end").getAsString());
                    o.addProperty("batchName", batch.get("name").getAsString());
                    data.add(o);
                }
            }
            return Response.ok("OK", data);
        });
    }

    private static Set<String> submittedTestIds(Store store, JsonObject account) {
        Set<String> out = new HashSet<>();
        for (JsonObject report : TestsApi.reportsOf(store, account)) {
            out.add(report.get("testId").getAsString());
        }
        return out;
    }
}
