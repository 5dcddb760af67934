// Stands in for: the back end's fee endpoints: the handling fee of an amount (PayFeeFragment,
// https://api.tutorapp.example/v2/calculateFee/<amount>), recording a payment made through Razorpay
// (FeeManagementActivity, https://api.studydesk.example/v2/student/payFee) and the payments made so far
// (FeeHistoryFragment, https://api.tutorapp.example/v2/student/feeHistory). Payments live in the
// store's "fees" section: {paymentId, studentId, paidBy, batchId, amount, handlingFee, paymentMode,
// paymentTransactionId, remarks, createdAt (UTC "yyyy-MM-dd HH:mm:ss")}.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import stub.Router.Response;

/** Fee routes; a payment is for a batch of the account's students (itself, or a parent's children). */
public final class FeesApi {
    /** The stub's one rule: the handling fee is 2% of the amount, in rupees rounded to the paisa. */
    static final int HANDLING_FEE_PERCENT = 2;
    /** The app looks up amounts of at most 8 digits. */
    static final long MAX_AMOUNT = 99_999_999L;

    private FeesApi() {
    }

    public static void register(Router router, Store store) {
        // GET /v2/calculateFee/{amount}: 200 {"code":200,"amount","handlingFee":"30.00"} (a string with
        // two decimals; the app shows it and parses it as a double); not a whole amount of 1..MAX_AMOUNT: code 400.
        router.authed("GET", "/v2/calculateFee/{amount}", (req, account) -> {
            long amount = parseAmount(req.pathParam("amount"));
            if (amount <= 0) {
                return Response.json(400, "Invalid amount");
            }
            JsonObject out = Response.message(200, "Handling fee");
            out.addProperty("amount", amount);
            out.addProperty("handlingFee", String.format(Locale.ROOT, "%.2f", handlingFeePaise(amount) / 100.0));
            return Response.json(out);
        });

        // POST /v2/student/payFee {"amount":int, "handlingFee":double, "batchId", "paymentTransactionId"}.
        // 201 {"code":201,"message","data":<the history item>}; a bad amount, a handling fee other than the
        // rule's, or no transaction id: 400; a batch not of the account's students: 403; a transaction id
        // already recorded: 409.
        router.authed("POST", "/v2/student/payFee", (req, account) -> {
            long amount = parseAmount(req.field("amount"));
            if (amount <= 0) {
                return Response.json(400, "Invalid amount");
            }
            Double handlingFee = parseDouble(req.field("handlingFee"));
            if (handlingFee == null || Math.round(handlingFee * 100) != handlingFeePaise(amount)) {
                return Response.json(400, "Handling fee does not match the amount");
            }
            String transactionId = req.field("paymentTransactionId");
            if (AccountApi.isBlank(transactionId)) {
                return Response.json(400, "paymentTransactionId is required");
            }
            if (store.find("fees", "paymentTransactionId", transactionId) != null) {
                return Response.json(409, "Payment already recorded");
            }
            JsonObject batch = store.find("batches", "id", req.field("batchId"));
            Long studentId = batch == null ? null : enrolledStudent(batch, studentsOf(account));
            if (studentId == null) {
                return Response.json(403, "Not a batch of yours");
            }
            JsonObject fee = new JsonObject();
            fee.addProperty("paymentId", store.nextId("fees", "paymentId"));
            fee.addProperty("studentId", studentId);
            fee.addProperty("paidBy", account.get("userId").getAsLong());
            fee.addProperty("batchId", batch.get("id").getAsString());
            fee.addProperty("amount", amount);
            fee.addProperty("handlingFee", handlingFeePaise(amount) / 100.0);
            fee.addProperty("paymentMode", "Razorpay");
            fee.addProperty("paymentTransactionId", transactionId);
            fee.add("remarks", null);
            fee.addProperty("createdAt", TestsApi.utc(ZonedDateTime.now()));
            store.section("fees").add(fee);
            JsonObject out = Response.message(201, "Payment recorded");
            out.add("data", historyItem(store, fee));
            return Response.json(out);
        });

        // GET /v2/student/feeHistory: 200 {"code":200,"data":[{amount, batchId, remarks, batchName,
        // createdAt, paymentId, paymentMode, tutorId, tutorName, tutorImgUrl}]}, newest first, the
        // payments for the account's students.
        router.authed("GET", "/v2/student/feeHistory", (req, account) -> {
            List<Long> students = studentsOf(account);
            List<JsonObject> fees = new ArrayList<>();
            for (JsonElement e : store.section("fees")) {
                JsonObject fee = e.getAsJsonObject();
                if (students.contains(fee.get("studentId").getAsLong())) {
                    fees.add(fee);
                }
            }
            // "yyyy-MM-dd HH:mm:ss" sorts as text; the later payment of the same second first.
            fees.sort(Comparator.comparing((JsonObject f) -> f.get("createdAt").getAsString())
                    .thenComparing(f -> f.get("paymentId").getAsLong()).reversed());
            JsonArray data = new JsonArray();
            for (JsonObject fee : fees) {
                data.add(historyItem(store, fee));
            }
            return Response.ok("Fee history", data);
        });
    }

    /** The rule, in paise: 2% of the amount, rounded half up. */
    static long handlingFeePaise(long amountRupees) {
        return (amountRupees * 100 * HANDLING_FEE_PERCENT + 50) / 100;
    }

    /** A whole amount of 1..MAX_AMOUNT rupees, or -1. */
    private static long parseAmount(String text) {
        if (text == null || !text.matches("[0-9]{1,9}")) {
            return -1;
        }
        long amount = Long.parseLong(text);
        return amount <= MAX_AMOUNT ? amount : -1;
    }

    private static Double parseDouble(String text) {
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A student account pays for itself; a parent for its children. */
    static List<Long> studentsOf(JsonObject account) {
        List<Long> out = new ArrayList<>();
        if (account.get("account_type").getAsInt() == 1) {
            out.add(account.get("userId").getAsLong());
        } else if (account.has("children")) {
            for (JsonElement child : account.getAsJsonArray("children")) {
                out.add(child.getAsLong());
            }
        }
        return out;
    }

    /** The first of the students enrolled in the batch (its "students"), or null. */
    private static Long enrolledStudent(JsonObject batch, List<Long> students) {
        if (batch.has("students")) {
            for (JsonElement s : batch.getAsJsonArray("students")) {
                if (students.contains(s.getAsLong())) {
                    return s.getAsLong();
                }
            }
        }
        return null;
    }

    /** A fee as student/feeHistory gives it, joined with its batch (name, tutor). */
    private static JsonObject historyItem(Store store, JsonObject fee) {
        JsonObject batch = store.find("batches", "id", fee.get("batchId").getAsString());
        JsonObject item = new JsonObject();
        item.addProperty("paymentId", fee.get("paymentId").getAsLong());
        item.addProperty("amount", fee.get("amount").getAsLong());
        item.addProperty("batchId", fee.get("batchId").getAsString());
        item.add("remarks", fee.get("remarks"));
        item.addProperty("batchName", batch == null ? "" : batch.get("name").getAsString());
        item.addProperty("createdAt", fee.get("createdAt").getAsString());
        item.addProperty("paymentMode", fee.get("paymentMode").getAsString());
        item.addProperty("tutorId", batch == null ? 0 : batch.get("tutorId").getAsLong());
        item.addProperty("tutorName", batch == null ? "" : batch.get("tutor").getAsString());
        item.addProperty("tutorImgUrl", batch != null && batch.has("tutorImgUrl") ? batch.get("tutorImgUrl").getAsString() : "");
        return item;
    }
}
