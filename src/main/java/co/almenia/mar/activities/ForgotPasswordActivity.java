/*
 * Runs a two-step password reset inside a single EditText. The first step takes a 10-digit mobile
 * number and launches VerifyOTPActivity, handing it a callback through that class's static
 * setters. When the OTP is verified, the callback stores the refresh token and switches the same
 * field to password entry. The second step POSTs the number with the +91 prefix, the OTP refresh
 * token and the new password. On success it reports the account email to the static
 * OnPasswordResetListener. Static fields carry this state across the OTP screen and across
 * recreation, and onDestroy clears them once the screen is finishing.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.baseclass.listeners.OtpCallback;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.StringUtils;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ForgotPasswordActivity.class.getName();
    /**
     * API name handed to callRefreshTokenAPI when the reset request reports an expired token.
     */
    private static final String RESET_PASSWORD_API = "Reset_Password_API";
    private EditText enterDetail;
    private Button buttonProceed;
    private ProgressBar progressBar;
    /**
     * These fields are static so the OTP callback and the request builder share them. onDestroy
     * resets them once the screen finishes, so the next launch starts at the phone step, while a
     * screen recreated (e.g. on rotation) keeps its step.
     */
    private static boolean isOTPVerified = false;
    private static String mobileNumber;
    private static String otpRefreshToken;
    /**
     * Receiver of the account email on a successful reset. Callers register it through
     * setOnPasswordResetListener before launching this screen.
     */
    private static OnPasswordResetListener onPasswordResetListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupUI();
        // A recreated screen with the OTP already verified reopens at the password step.
        if (isOTPVerified) {
            changeDetailField();
        }
    }

    private void setupUI() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        enterDetail = (EditText)findViewById(R.id.editTextPassword);
        enterDetail.requestFocus();
        buttonProceed = (Button)findViewById(R.id.buttonForgotPasswordProceed);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        buttonProceed.setOnClickListener(this);

    }

    /**
     * The bare digits go to VerifyOTPActivity. The callback marks the OTP as verified, keeps the
     * "refreshToken" extra for the reset request, and switches the field to password entry.
     */
    private void startOTPVerification(String mobileNumber) {
        Intent intent = new Intent(this, VerifyOTPActivity.class);
        VerifyOTPActivity.setPhoneNumber(mobileNumber);
        VerifyOTPActivity.setOtpCallback(new OtpCallback() {
            @Override
            public void onOtpVerified(Bundle extras) {
                isOTPVerified = true;
                otpRefreshToken = extras.getString("refreshToken");
                changeDetailField();
            }
        });
        startActivity(intent);
    }

    private void changeDetailField() {
        enterDetail.setText("");
        enterDetail.setHint("Enter New Password");
        // Combining the text class with the password variation masks the typed characters.
        enterDetail.setInputType(InputType.TYPE_CLASS_TEXT|
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        enterDetail.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(getView());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reCallAPI(String fragmentName, String apiName, Bundle bundle) {

    }

    @Override
    public void onClick(View view) {
        // One button drives both steps, chosen by isOTPVerified. A password shorter than 6
        // characters is rejected; for example, "abc12", with length 5, never reaches the API.
        if (isOTPVerified) {
            // OTP has been verified. So change password
            String password = String.valueOf(enterDetail.getText());
            if (password.length() < 6) {
                Toast.makeText(this, "Password length cannot be less than 6", Toast.LENGTH_SHORT)
                        .show();
            } else {
                changePasswordApi();
            }
        } else {
            // Start OTP verification
            if (StringUtils.isValidPhoneNo(String.valueOf(enterDetail.getText()))) {
                // Valid phone number
                ForgotPasswordActivity.mobileNumber = "+91".concat(String.valueOf(enterDetail.getText()));
                startOTPVerification(String.valueOf(enterDetail.getText()));
            } else {
                Toast.makeText(this, "Invalid Mobile Number (10-Digit)", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Forget Password API
     */
    private void changePasswordApi() {
        // The progress bar is shown before the connectivity check and hidden again on every exit
        // path, including the offline return.
        progressBar.setVisibility(View.VISIBLE);
        if (!Utils.isDeviceOnline(this)) {
            Toast.makeText(this, "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            return;
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        final String url = "https://api.studydesk.example/v2/changePasswordByOtp";

        Log.d(TAG, url);

        JsonObjectRequest resetPasswordRequest = new JsonObjectRequest(Request.Method.POST, url, getForgotPasswordJson(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);

                        try {
                            if (response != null && response.optString("message") != null &&
                                    response.optString("message").equals(getString(R.string.token_expired_error))) {
                                callRefreshTokenAPI(TAG, RESET_PASSWORD_API, null);
                            } else if (response.getInt("code") == 200) {
                                String email = response.optString("email");
                                Toast.makeText(ForgotPasswordActivity.this,
                                        "Password Reset Successfully for USERNAME: " + "\n" + email,
                                        Toast.LENGTH_LONG).show();
                                finish();
                                // Call back password reset success
                                try {
                                    onPasswordResetListener.onPasswordResetSuccess(email);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (response.getInt("code") == 400) {
                                Toast.makeText(ForgotPasswordActivity.this,
                                        "ERROR: Number Unverified", Toast.LENGTH_SHORT).show();
                                finish();
                            } else if (response.getInt("code") == 403) {
                                Toast.makeText(ForgotPasswordActivity.this,
                                        "ERROR: User Doesn't Exist", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(ForgotPasswordActivity.this,
                                        "ERROR: Server Error", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ForgotPasswordActivity.this, "Error Connecting",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(ForgotPasswordActivity.this, "Internet Connectivity Error.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this,
                            "ERROR: Server Error", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(ForgotPasswordActivity.this,
                        "token", ""));
                return headers;
            }
        };
        resetPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
        requestQueue.add(resetPasswordRequest);
    }

    /**
     * Reads the static number and token saved during the OTP step, and takes the password from the
     * field at the moment the request is built.
     */
    private JSONObject getForgotPasswordJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobileNumber);
            jsonObject.put("otpRefreshToken", otpRefreshToken);
            jsonObject.put("password", String.valueOf(enterDetail.getText()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The content root, used as the view whose window hides the keyboard.
     */
    private View getView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Method for setting password reset callback
     * @param onResetPasswordCallback call back object for reset password
     */
    public static void setOnPasswordResetListener(OnPasswordResetListener onResetPasswordCallback) {
        onPasswordResetListener = null;
        onPasswordResetListener = onResetPasswordCallback;
    }

    @Override
    public void onBackPressed() {
        // Finishing directly means isFinishing() is true in onDestroy, so going back also clears
        // the static reset state.
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this reset, the next launch would open straight at the password step with the
        // old number and token.
        if (isFinishing()) {
            isOTPVerified = false;
            mobileNumber = null;
            otpRefreshToken = null;
            onPasswordResetListener = null;
        }
    }

    public interface OnPasswordResetListener {
        void onPasswordResetSuccess(String email);
    }
}
