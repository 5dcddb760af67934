/*
 * Drives the fee screen end to end under Robolectric. Each test reaches FeeManagementActivity
 * signed in and waits for the tutor spinner to load. It then picks a tutor, types an amount and
 * taps pay, and checks toasts, the handling-fee label, the history list and the REST request log.
 * Payment is faked by swapping Checkout.processor for a lambda that records the options it
 * receives and returns a payment id, and the value read at construction is put back after each
 * test. open notes how many requests were already logged, so requested looks only at calls made
 * after that point.
 */
package co.almenia.mar.fees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.FeeManagementActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.dialogs.PaymentSuccessDialog;
import co.almenia.mar.utils.SharedPrefUtils;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.razorpay.Checkout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs F1 (pay a fee) and F2 (fee history) on FeeManagementActivity against the stub servers. */
public class FeesTest extends AppTestBase {

    /**
     * Captured when the test instance is built, which JUnit does per test; restoreCheckout puts it
     * back so a replaced lambda cannot leak into later tests.
     */
    private final Checkout.Processor unpaid = Checkout.processor;
    private final Application app = RuntimeEnvironment.getApplication();
    private FeeManagementActivity activity;
    private int requestsBefore;

    @After
    public void restoreCheckout() {
        Checkout.processor = unpaid;
    }

    @Test
    public void payFromTheMenuRecordsThePaymentAndShowsItInTheHistory() throws Exception {
        signIn(STUDENT);
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_main_fees);
        open(shadowOf(app).getNextStartedActivity());
        List<JSONObject> checkouts = new ArrayList<>();
        // Records the checkout options so the amount sent can be checked, and returns a payment id
        // as a successful payment would.
        Checkout.processor = (a, options) -> {
            checkouts.add(options);
            return "pay_test_0001";
        };

        chooseTutor("Meena Iyer - Mathematics XI");
        typeAmount("1500");
        // The label shows 30.00 for 1500, and a later test expects 40.00 for 2000, so the fee is 2
        // percent of the amount in both cases.
        assertEquals("30.00", text(R.id.textViewHandlingFee));
        click(R.id.buttonPayFee);
        idleUntil(() -> successDialog() != null && successDialog().isShowing());

        assertEquals(153000L, checkouts.get(0).getLong("amount")); // (1500 + 30.00) rupees in paise
        List<String> history = history(2);
        // The month header is formatted in India's time zone with the device locale, matching how
        // the screen groups payments regardless of the JVM's own zone.
        SimpleDateFormat indian = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        indian.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        String month = indian.format(new Date());
        // Index 0 is the month header and index 1 the new payment, which has no remarks, so its
        // line ends at the payment mode.
        assertEquals(Arrays.asList(month, "₹ 1500 Meena Iyer Razorpay"), history);
        // After a successful payment the form resets: the amount is empty and the spinner is back
        // on its placeholder row at index 0.
        assertEquals("", text(R.id.editTextAmount));
        assertEquals(0, ((MaterialSpinner) activity.findViewById(R.id.spinnerFeeTutors)).getSelectedIndex());
        Dialog dialog = successDialog();
        dialog.findViewById(R.id.okayPaid).performClick();
        idleUntil(() -> !dialog.isShowing());
    }

    @Test
    public void unpaidCheckoutShowsPaymentFailedAndRecordsNothing() {
        // With the processor left as it was, checkout reports a cancellation, and that failure
        // must stop the payFee request from being sent.
        open(null);
        chooseTutor("Ravi Kumar - Physics XI Morning");
        typeAmount("1500");
        click(R.id.buttonPayFee);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Payment failed: Payment cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(requested("/v2/student/payFee"));
    }

    @Test
    public void historyGroupsPaymentsByIndianMonthNewestFirst() {
        open(null);
        // Seed (UTC): 2025-03-31 20:00 (IST 1 April), 2025-03-05, 2025-03-02 (cash); Rohan's payment left out.
        assertEquals(Arrays.asList("April 2025", "₹ 2000 Meena Iyer Razorpay April fee",
                "March 2025", "₹ 1500 Ravi Kumar Razorpay", "₹ 2000 Meena Iyer Cash Paid at the centre"),
                history(5));
        // The second row is the first payment's local time: 20:00 UTC plus 5 h 30 m gives 01:30 AM
        // on 1 April.
        assertEquals("Apr 01 , 01:30 AM", ((TextView) historyRecycler().getChildAt(1)
                .findViewById(R.id.historyItemTime)).getText().toString());
    }

    @Test
    public void noPaymentStartsWithoutATutorOrAnAmount() {
        open(null);
        // Any call that reaches checkout fails the test, so the two toasts show that validation
        // stops the tap before payment.
        Checkout.processor = (a, options) -> {
            throw new AssertionError("checkout opened");
        };
        typeAmount("1500");
        click(R.id.buttonPayFee);
        assertEquals("Select Tutor First.", ShadowToast.getTextOfLatestToast());

        chooseTutor("Ravi Kumar - Physics XI Morning");
        ((EditText) activity.findViewById(R.id.editTextAmount)).setText("");
        click(R.id.buttonPayFee);
        assertEquals("Amount cannot be Empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountOverEightDigitsHasNoHandlingFee() {
        open(null);
        chooseTutor("Ravi Kumar - Physics XI Morning");
        // Nine digits: the field keeps them all, the label shows NA and no fee lookup is sent, so
        // tapping pay gets the same toast as a fee that is still loading.
        typeAmount("123456789");
        assertEquals("123456789", text(R.id.editTextAmount));
        assertEquals("NA", text(R.id.textViewHandlingFee));
        assertFalse(requested("/v2/calculateFee/"));
        click(R.id.buttonPayFee);
        assertEquals("Processing Handling Fee...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payTappedBeforeANewAmountsFeeArrives_startsNoPayment() {
        open(null);
        List<JSONObject> checkouts = new ArrayList<>();
        Checkout.processor = (a, options) -> {
            checkouts.add(options);
            return "pay_test_0002";
        };
        chooseTutor("Ravi Kumar - Physics XI Morning");
        typeAmount("1500");
        ((EditText) activity.findViewById(R.id.editTextAmount)).setText("2000");
        click(R.id.buttonPayFee);
        assertEquals("Processing Handling Fee...", ShadowToast.getTextOfLatestToast());
        assertTrue(checkouts.isEmpty());
        idleUntil(() -> "40.00".equals(text(R.id.textViewHandlingFee)));
    }

    @Test
    public void closingWithinTheFeeLookupsDelay_doesNotCrash() {
        open(null);
        ((EditText) activity.findViewById(R.id.editTextAmount)).setText("1500");
        // The activity is torn down while the fee lookup for the new amount is still queued, so
        // that lookup runs during the wait with no live screen to update.
        close(activity);
        long closedAt = System.currentTimeMillis();
        idleUntil(() -> System.currentTimeMillis() > closedAt + 1000); // the 500 ms lookup timer fires
    }

    @Test
    public void anAmountWithoutAFee_showsNAInsteadOfThePreviousFee() {
        open(null);
        // No tutor is chosen, so the lookup depends on the amount alone.
        typeAmount("1500");
        assertEquals("30.00", text(R.id.textViewHandlingFee));
        typeAmount("0"); // the server answers code 400
        assertEquals("NA", text(R.id.textViewHandlingFee));
    }

    @Test
    public void aFeeAskedWithAnExpiredToken_isFetchedAfterTheRefresh() {
        open(null);
        // Expiring the signed-in token makes the next fee request use a stale token, so the label
        // reaching 30.00 shows that the screen refreshed the token and asked again.
        stub.StubServers.expireToken(SharedPrefUtils.getSharedPref(app, "token", ""));
        ((EditText) activity.findViewById(R.id.editTextAmount)).setText("1500");
        idleUntil(() -> "30.00".equals(text(R.id.textViewHandlingFee)));
    }

    /** Starts the fee screen (with the menu's intent, or a plain one) signed in, and waits for the tutors. */
    private void open(Intent intent) {
        // A null intent means a direct start, which signs in and builds a plain intent; a caller's
        // intent comes from real navigation and must target this activity.
        if (intent == null) {
            signIn(STUDENT);
            intent = new Intent(app, FeeManagementActivity.class);
        }
        assertEquals(FeeManagementActivity.class.getName(), intent.getComponent().getClassName());
        // Counted before the start so that requested ignores traffic from earlier steps and
        // earlier tests.
        requestsBefore = stub.StubServers.rest().requests.size();
        activity = start(FeeManagementActivity.class, intent);
        MaterialSpinner spinner = (MaterialSpinner) activity.findViewById(R.id.spinnerFeeTutors);
        // More than one item means the tutor list has arrived, since the first entry is the
        // placeholder.
        idleUntil(() -> spinner.getItems() != null && spinner.getItems().size() > 1);
        assertEquals(Arrays.asList("Select Tutor", "Ravi Kumar - Physics XI Morning", "Meena Iyer - Mathematics XI"),
                spinner.getItems());
    }

    /** Opens the spinner's drop-down and clicks the row with this label. */
    private void chooseTutor(String label) {
        MaterialSpinner spinner = (MaterialSpinner) activity.findViewById(R.id.spinnerFeeTutors);
        spinner.expand();
        ListView list = (ListView) spinner.getPopupWindow().getContentView();
        // Clicks every row whose label matches; if none matches, the wait below never sees the
        // label and the test does not pass.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idleUntil(() -> label.equals(spinner.getText().toString()));
    }

    /** Types the amount and waits for the debounced handling-fee lookup to settle. */
    private void typeAmount(String amount) {
        ((EditText) activity.findViewById(R.id.editTextAmount)).setText(amount);
        View progress = activity.findViewById(R.id.progressBarHandlingFee);
        String before = text(R.id.textViewHandlingFee);
        // Both conditions are needed, because a hidden progress bar can be true before the lookup
        // even starts. As a result, an amount whose fee equals the one already shown would not
        // satisfy this wait.
        idleUntil(() -> progress.getVisibility() == View.GONE && !before.equals(text(R.id.textViewHandlingFee)));
    }

    private Dialog successDialog() {
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PaymentSuccessDialog.class.getName());
        // Null until a dialog fragment is added under the success dialog's class-name tag.
        return shown == null ? null : shown.getDialog();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idleUntil(() -> true);
    }

    private String text(int id) {
        return text(activity, id);
    }

    private RecyclerView historyRecycler() {
        return (RecyclerView) activity.findViewById(R.id.recyclerViewFeeHistory);
    }

    /** The history list as shown, once it has at least rows views: headers, and "amount tutor mode [remarks]". */
    private List<String> history(int rows) {
        RecyclerView list = historyRecycler();
        // Only attached child views are read, so the requested rows must all be laid out on
        // screen.
        idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() >= rows);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            View row = list.getChildAt(i);
            // Header rows are told apart by having textViewHeader; item rows add their remarks
            // only when the remarks layout is visible.
            TextView header = row.findViewById(R.id.textViewHeader);
            if (header != null) {
                shown.add(header.getText().toString());
                continue;
            }
            String line = text(row, R.id.historyItemAmount) + " " + text(row, R.id.historyItemTutorName)
                    + " " + text(row, R.id.historyItemPaymentMode);
            if (row.findViewById(R.id.layout_remarks).getVisibility() == View.VISIBLE) {
                line += " " + text(row, R.id.historyItemRemarks);
            }
            shown.add(line);
        }
        return shown;
    }

    /** Whether the fee screen sent a request to this path. */
    private boolean requested(String pathPart) {
        List<String> lines = stub.StubServers.rest().requests;
        // Starts at requestsBefore to skip older requests, and matches by substring, so a prefix
        // like /v2/calculateFee/ covers any amount.
        for (String line : lines.subList(requestsBefore, lines.size())) {
            if (line.contains(pathPart)) {
                return true;
            }
        }
        return false;
    }
}
