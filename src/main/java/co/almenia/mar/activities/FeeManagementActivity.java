/*
 * Runs fee payment: the user pays through the Razorpay checkout, then the result is recorded on
 * the backend. startPayment opens the checkout and also saves the FeeModel as JSON in shared
 * preferences. Razorpay reports back through onPaymentSuccess or onPaymentError. On success,
 * payStudentFee POSTs the amount, handling fee, batch id and Razorpay payment id. An expired-token
 * reply goes through callRefreshTokenAPI, and reCallAPI then sends the POST again. A 201 reply
 * clears the saved fee, shows the success dialog and refreshes both tabs.
 */
package co.almenia.mar.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.FeePagerAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.dialogs.PaymentSuccessDialog;
import co.almenia.mar.fragments.FeeHistoryFragment;
import co.almenia.mar.fragments.PayFeeFragment;
import co.almenia.mar.model.FeeModel;
import co.almenia.mar.model.Profile;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeeManagementActivity extends BaseActivity implements PaymentResultListener {

    private static final String TAG = FeeManagementActivity.class.getName();
    private TabLayout feeTabs;
    private ViewPager feeViewPager;
    private FeePagerAdapter feePagerAdapter;
    private AppBarLayout appBarLayout;
    /**
     * Fee being paid. startPayment sets it, getPayFeeRequest reloads it from preferences when it
     * is null, and nullParams clears it when a payment attempt ends.
     */
    private FeeModel feeModel;
    /**
     * Payment id passed to onPaymentSuccess; it is sent to the backend as paymentTransactionId.
     */
    private String razorPaymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_management);
        setupToolbar();
        setupViews();
        setupViewPagerAndTabs();
    }

    /**
     * Attaches the adapter to the pager and links the tabs to it; both branches do the same
     * wiring, but a new adapter is built only while none exists.
     */
    private void setupViewPagerAndTabs() {
        if (feePagerAdapter == null) {
            feePagerAdapter = new FeePagerAdapter(getSupportFragmentManager());
            feeViewPager.setAdapter(feePagerAdapter);
            feeTabs.setupWithViewPager(feeViewPager);
        } else {
            feeViewPager.setAdapter(feePagerAdapter);
            feeTabs.setupWithViewPager(feeViewPager);
        }
    }

    private void setupViews() {
        feeTabs = (TabLayout)findViewById(R.id.tabLayoutFee);
        feeViewPager = (ViewPager)findViewById(R.id.viewPagerFee);
        appBarLayout = (AppBarLayout)findViewById(R.id.appbarFee);
        // Only page selection is handled; the scroll callbacks are left empty.
        feeViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // AppBar is expanded again when returning to the first tab
                if (position == 0) {
                    appBarLayout.setExpanded(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbarFee);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_fee_mgt);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the Razorpay options JSON and opens the checkout. The result arrives later through
     * this activity's PaymentResultListener methods, not as a return value. Any exception while
     * building the options or opening the checkout is shown as a toast, and the fee is then not
     * saved.
     */
    public void startPayment(FeeModel feeModel) {

        this.feeModel = feeModel;

        final Checkout co = new Checkout();
        try {
            JSONObject options = new JSONObject();
            options.put("name", "StudyDesk");
            options.put("description", "Fee");

            // Set currency to Indian
            options.put("currency", "INR");

            // Calculate final payable amount
            double finalAmount = feeModel.getAmount() + feeModel.getHandlingFee();
            // Razorpay takes the amount in the smallest currency unit. For example, 1500.50 plus a
            // handling fee of 30.25 gives 1530.75, which is sent as 153075. Rounding, rather than
            // casting, keeps a product that lands just below the whole number from losing one.
            options.put("amount", Math.round(finalAmount * 100));

            JSONObject theme = new JSONObject();
            theme.put("color", "#1e4a57");
            options.put("theme", theme);

            // Prefill is added only when a stored profile exists. A missing or empty email or
            // mobile number is sent as an empty string rather than left out.
            Profile profile = ProfileDao.getProfile(this);
            // Fetch registered phone number and email id from Database
            if (profile != null) {
                String email =  profile.getEmail();
                String phone = profile.getMobile();
                JSONObject prefill = new JSONObject();
                if (email != null && !email.isEmpty()) {
                    prefill.put("email", email);
                } else {
                    prefill.put("email", "");
                }

                if (phone != null && !phone.isEmpty()) {
                    prefill.put("contact", phone);
                } else {
                    prefill.put("contact", "");

                }
                options.put("prefill", prefill);
            }
            co.setImage(R.mipmap.ic_launcher);
            co.setFullScreenDisable(true);
            co.open(this, options);

            // Runs after open(), so if an exception is thrown first, the preferences keep whatever
            // fee was saved before.
            saveFeeAmountDetails();
            // Save the Fee amount in SharedPreference

        } catch(Exception e){
            Toast.makeText(this, "Error in payment: "+ e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }
    }

    /**
     * Stores the fee as Gson JSON under the key "FeeModel" in the "almenia_student" preferences.
     * getPayFeeRequest reads it back when the feeModel field is null by the time the POST body is
     * built. apply() writes asynchronously, and a later call overwrites the earlier value.
     */
    private void saveFeeAmountDetails() {
        // Save Fee Details in shared preferences to show when Razorpay payment is completed
        if (feeModel != null) {
            SharedPreferences preferences = getSharedPreferences("almenia_student",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            Gson gson = new Gson();
            editor.putString("FeeModel", gson.toJson(feeModel));
            editor.apply();
        }
    }

    /**
     * Logs the checkout success and keeps the Razorpay id for the request body, then records the
     * payment on the backend.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        Answers.getInstance().logCustom(new CustomEvent("Pay Fee")
                .putCustomAttribute("Pay Fee Status Razor", "Success"));
        this.razorPaymentId = razorpayPaymentID;
        payStudentFee();
    }

    /**
     * Clears the pending fee and payment id and shows the Razorpay error text. The saved copy in
     * preferences is not removed here.
     */
    @Override
    public void onPaymentError(int code, String response) {
        Answers.getInstance().logCustom(new CustomEvent("Pay Fee")
                .putCustomAttribute("Pay Fee Status Razor", "Failure"));
        nullParams();
        try {
            Toast.makeText(this,"Payment failed: " + response, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPaymentError", e);
        }
    }

    /**
     * Shows a progress dialog and checks connectivity first. If the device is offline, it fails at
     * once and clears the pending values. Otherwise it queues an authenticated POST, and every
     * response branch except the expired-token one dismisses the dialog and clears the pending
     * values.
     */
    private void payStudentFee() {
        Utils.showProgressDialog(this, "Processing Payment...");
        if (!Utils.isDeviceOnline(this)) {
            Utils.dismissProgressDialog();
            Toast.makeText(this, "Payment Failed : Internet Error",
                    Toast.LENGTH_SHORT).show();
            nullParams();
            return;
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        final String url = "https://api.studydesk.example/v2/student/payFee";

        Log.d(TAG, url);

        // The body comes from getPayFeeRequest at the moment the request is built, so feeModel and
        // razorPaymentId must still be set, or restorable from preferences, at this point.
        JsonObjectRequest payFeeRequest = new JsonObjectRequest(Request.Method.POST, url, getPayFeeRequest(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, response.toString());
                        try {
                            // An expired-token message leaves the progress dialog up and keeps
                            // feeModel and razorPaymentId. After the token refresh, reCallAPI
                            // resends the same payment.
                            if (response != null && response.optString("message") != null &&
                                    response.optString("message").equals(getString(R.string.token_expired_error))) {
                                callRefreshTokenAPI(TAG, "Student_Pay_Fee_API", null);
                            } else if (this != null && response.getInt("code") == 201) {
                                nullParams();
                                Utils.dismissProgressDialog();
                                deleteFeeAmountDetails();
                                showPaymentSuccessDialog();
                                Answers.getInstance().logCustom(new CustomEvent("Pay Fee")
                                        .putCustomAttribute("Pay Fee Status Almenia", "Success"));
                            } else {
                                Utils.dismissProgressDialog();
                                Toast.makeText(FeeManagementActivity.this,
                                        "Payment Failed : Response Error", Toast.LENGTH_SHORT).show();
                                nullParams();
                                Answers.getInstance().logCustom(new CustomEvent("Pay Fee")
                                        .putCustomAttribute("Pay Fee Status Almenia", "Failure"));
                            }
                        } catch (Exception e) {
                            Answers.getInstance().logCustom(new CustomEvent("Pay Fee")
                                    .putCustomAttribute("Pay Fee Status Almenia", "Failure"));
                            e.printStackTrace();
                            Toast.makeText(FeeManagementActivity.this, "Error Connecting",
                                    Toast.LENGTH_SHORT).show();
                            Utils.dismissProgressDialog();
                            nullParams();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                Answers.getInstance().logCustom(new CustomEvent("Pay Fee")
                        .putCustomAttribute("Pay Fee Status Almenia", "Failure"));
                nullParams();
                Utils.dismissProgressDialog();

                // Only timeouts and missing connections show a toast; other Volley errors just
                // dismiss the dialog and clear the pending values.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Utils.dismissProgressDialog();
                    Toast.makeText(FeeManagementActivity.this, "Payment Failed : Internet Error", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The access token comes from the "token" shared preference and defaults to an
                // empty string when absent.
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(FeeManagementActivity.this,
                        "token", ""));
                return headers;
            }
        };
        // A 10-second timeout with zero retries, so Volley does not send the fee POST a second
        // time on its own.
        payFeeRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0));
        requestQueue.add(payFeeRequest);
    }

    /**
     * Removes the saved FeeModel; it is called only after the backend answers with code 201.
     */
    private void deleteFeeAmountDetails() {
        // Delete the Fee Details from shared preferences
        SharedPreferences preferences = getSharedPreferences("almenia_student", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("FeeModel");
        editor.apply();
    }

    /**
     * Also resets the pay form and reloads fee history. This relies on the adapter returning
     * PayFeeFragment at position 0 and FeeHistoryFragment at position 1; otherwise the casts
     * throw.
     */
    private void showPaymentSuccessDialog() {

        // Display Payment Success dialog
        PaymentSuccessDialog paymentSuccessDialog = new PaymentSuccessDialog();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        paymentSuccessDialog.show(ft, PaymentSuccessDialog.class.getName());

        // Reset screen values
        ((PayFeeFragment) feePagerAdapter.getItem(0)).resetValues();

        // Fetch new Fee History
        ((FeeHistoryFragment) feePagerAdapter.getItem(1)).getFeeHistory();
    }

    /**
     * Builds the POST body, reloading feeModel from preferences first when the field is null. If
     * nothing was saved, Gson returns null for the null string, and the resulting
     * NullPointerException is caught. The body then goes out empty, or partly filled if the
     * exception comes after some fields were put.
     */
    private JSONObject getPayFeeRequest() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Handling by no crash if Activity is stopped/killed and object is null
            if (feeModel == null) {
                SharedPreferences preferences = getSharedPreferences("almenia_student",
                        Context.MODE_PRIVATE);
                Gson gson = new Gson();
                feeModel = gson.fromJson(preferences.getString("FeeModel", null), FeeModel.class);
            }
            jsonObject.put("amount", feeModel.getAmount());
            jsonObject.put("handlingFee", feeModel.getHandlingFee());
            jsonObject.put("batchId", feeModel.getBatch().getId());
            jsonObject.put("paymentTransactionId", razorPaymentId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Handles only the pair this class passes to callRefreshTokenAPI, namely its own TAG and
     * "Student_Pay_Fee_API".
     */
    @Override
    public void reCallAPI(String fragmentName, String apiName, Bundle bundle) {
        if (fragmentName.equals(TAG) && apiName.equals("Student_Pay_Fee_API")) {
            payStudentFee();
        }
    }

    /**
     * Clears the pending fee and payment id so that stale values are not reused; getPayFeeRequest
     * then falls back to the saved preferences copy.
     */
    private void nullParams() {
        feeModel = null;
        razorPaymentId = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation hides the keyboard and closes the screen, but still falls through to the
        // superclass handler.
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(feeTabs);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
