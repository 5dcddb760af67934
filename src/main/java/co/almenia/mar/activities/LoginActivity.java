/*
 * Drives the app's entry screen: one form that setSignUpMode switches between log-in and sign-up,
 * shown above a three-page onboarding pager. Password log-in and Google sign-in both go through
 * postLogin, which posts JSON with Volley and, on code 200, stores the session in onLoggedIn and
 * replaces the task with MainActivity. When a Google account is refused, the form switches to
 * sign-up with the oauth fields set. Those fields are shared by postLogin, signUp and
 * setSignUpMode, so clearOauth must run whenever the form leaves that flow. Sign-up registers a
 * callback on VerifyOTPActivity before starting it, and that callback passes the collected details
 * on to ParentStudentActivity.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.baseclass.listeners.OtpCallback;
import co.almenia.mar.fragments.LoginPagerView1;
import co.almenia.mar.fragments.LoginPagerView2;
import co.almenia.mar.fragments.LoginPagerView3;
import co.almenia.mar.gmail.GmailLogin;
import co.almenia.mar.gmail.OnGmailLoginListener;
import co.almenia.mar.gmail.ProfilePojo;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Apis;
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
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in and sign-up screen, under the onboarding pages LoginPagerView1-3.
 * <ul>
 * <li>Log in: a 10-digit mobile number (sent with the country code as "mobile", e.g.
 * "+910123456789") or an e-mail, and the password, to Apis.student_login. Code 200 carries
 * "token", "refreshToken", "name" and "type" (1 student, 2 parent), stored as the prefs of the
 * same names ("type" as "account_type"); any other code shows the server's "message".</li>
 * <li>Sign up: name, e-mail, mobile number and password; the number is checked by OTP
 * (VerifyOTPActivity) and ParentStudentActivity finishes the registration with the extras it
 * reads.</li>
 * <li>Google: the GmailLogin stand-in returns the account; Apis.student_oauthlogin logs a known
 * account in, an unknown one goes on to sign-up with oauthProvider "google".</li>
 * </ul>
 */
public class LoginActivity extends BaseActivity implements OnGmailLoginListener {

    /**
     * Used only to tag the debug logs of the request URL and of Volley errors.
     */
    private static final String TAG = LoginActivity.class.getName();
    /**
     * Sent as "oauthProvider" in the oauth log-in body and, through the oauthProvider field, as
     * the ParentStudentActivity extra of the same name.
     */
    private static final String OAUTH_PROVIDER_GOOGLE = "google";

    private View rootView;
    private View layoutName, layoutEmail, layoutPassword;
    private EditText editTextName, editTextEmail, editTextCountryCode, editTextMobileOrEmail, editTextPassword;
    private Button buttonLoginSignUp;
    private TextView textViewForgotPassword, textViewSwitchMode;
    /**
     * Read by the main button, the mode switch and Back to choose between log-in and sign-up.
     * Change it only through setSignUpMode so that the visible fields always match it.
     */
    private boolean isSignUpMode = false;
    /**
     * Set when sign-up continues a Google sign-in; null for a plain sign-up.
     */
    private String oauthProvider, oauthId, providerToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        rootView = findViewById(R.id.loginRoot);
        ViewPager viewPager = (ViewPager) findViewById(R.id.loginViewPager);
        viewPager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager()));

        layoutName = findViewById(R.id.layoutLoginName);
        layoutEmail = findViewById(R.id.layoutLoginEmail);
        layoutPassword = findViewById(R.id.layoutLoginPassword);
        editTextName = (EditText) findViewById(R.id.editTextLoginName);
        editTextEmail = (EditText) findViewById(R.id.editTextLoginEmail);
        editTextCountryCode = (EditText) findViewById(R.id.editTextLoginCountryCode);
        editTextMobileOrEmail = (EditText) findViewById(R.id.editTextLoginMobileOrEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextLoginPassword);
        buttonLoginSignUp = (Button) findViewById(R.id.buttonLoginSignUp);
        textViewForgotPassword = (TextView) findViewById(R.id.textViewForgotPassword);
        textViewSwitchMode = (TextView) findViewById(R.id.textViewLoginSwitchMode);
        Button buttonGoogle = (Button) findViewById(R.id.buttonGoogleSignIn);

        // Prefills the country code from the device, falling back to 91 when
        // Utils.getCountryZipCode gives null or an empty string. The user can still edit it, and
        // getCountryCode reads it back at log-in.
        String countryCode = Utils.getCountryZipCode(this);
        editTextCountryCode.setText("+".concat(TextUtils.isEmpty(countryCode) ? "91" : countryCode));

        buttonLoginSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboardIfOpen(view);
                if (isSignUpMode) {
                    signUp();
                } else {
                    login();
                }
            }
        });
        textViewSwitchMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The oauth state is dropped before setSignUpMode runs because that method reads
                // oauthProvider to decide on the password field. In the reverse order, switching
                // to sign-up would keep the password hidden for a plain sign-up.
                clearOauth();
                setSignUpMode(!isSignUpMode);
            }
        });
        textViewForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgotPassword();
            }
        });
        buttonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This activity is passed as the OnGmailLoginListener, whose two callbacks below
                // receive either the account or the failure.
                new GmailLogin(LoginActivity.this, LoginActivity.this).signIn();
            }
        });

        // Sets every mode-dependent view from one place, overriding whatever visibility the layout
        // declared.
        setSignUpMode(false);
    }

    /**
     * Derives all mode-dependent views from the flag and from oauthProvider, so callers must set
     * or clear the oauth fields first. In sign-up the single number field accepts phone input
     * only; in log-in it also takes an e-mail.
     */
    private void setSignUpMode(boolean signUp) {
        isSignUpMode = signUp;
        layoutName.setVisibility(signUp ? View.VISIBLE : View.GONE);
        layoutEmail.setVisibility(signUp ? View.VISIBLE : View.GONE);
        // A Google sign-up has no password of its own.
        layoutPassword.setVisibility(signUp && oauthProvider != null ? View.GONE : View.VISIBLE);
        textViewForgotPassword.setVisibility(signUp ? View.GONE : View.VISIBLE);
        editTextMobileOrEmail.setHint(signUp ? R.string.login_hint_mobile : R.string.login_hint_mobile_or_email);
        editTextMobileOrEmail.setInputType(signUp ? InputType.TYPE_CLASS_PHONE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        buttonLoginSignUp.setText(signUp ? R.string.login_button_sign_up : R.string.login_button_log_in);
        textViewSwitchMode.setText(signUp ? R.string.login_switch_to_log_in : R.string.login_switch_to_sign_up);
    }

    /**
     * Ends the Google sign-up state. A later signUp then reads the password field and sends an
     * empty provider.
     */
    private void clearOauth() {
        oauthProvider = null;
        oauthId = null;
        providerToken = null;
    }

    /**
     * Log in with the mobile number or e-mail and the password.
     */
    private void login() {
        String userId = editTextMobileOrEmail.getText().toString().trim();
        String password = editTextPassword.getText().toString();
        JSONObject jsonObject = new JSONObject();
        try {
            if (userId.contains("@")) {
                if (!Patterns.EMAIL_ADDRESS.matcher(userId).matches()) {
                    Utils.showSnackBarShort(rootView, getString(R.string.login_error_email));
                    return;
                }
                jsonObject.put("email", userId);
            } else {
                if (!StringUtils.isValidPhoneNo(userId)) {
                    Utils.showSnackBarShort(rootView, getString(R.string.login_error_mobile));
                    return;
                }
                jsonObject.put("mobile", getCountryCode() + userId);
            }
            // Only emptiness is checked here; the six-character minimum applies to sign-up alone.
            if (password.isEmpty()) {
                Utils.showSnackBarShort(rootView, getString(R.string.login_error_password_empty));
                return;
            }
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The null profile marks a password log-in, so a refusal shows the server's message
        // instead of starting a Google sign-up.
        postLogin(Apis.student_login, jsonObject, null);
    }

    /**
     * "+" and the digits of the country code field, e.g. "+91".
     */
    private String getCountryCode() {
        // Keeps only the digits, so "+ 91" and "91" both become "+91". A field that is empty or
        // holds no digits also gives "+91".
        String digits = editTextCountryCode.getText().toString().replaceAll("[^0-9]", "");
        return "+" + (digits.isEmpty() ? "91" : digits);
    }

    /**
     * Posts a log-in body. Code 200 signs in; for a Google log-in (profile non-null) any other
     * answer continues with sign-up, for a password log-in it shows the server's message.
     */
    private void postLogin(final String url, final JSONObject jsonObject, final ProfilePojo profile) {
        // Checked before the progress dialog opens, so an offline attempt never leaves the dialog
        // showing.
        if (!Utils.isDeviceOnline(this)) {
            Utils.showSnackBarShort(rootView, getString(R.string.network_nt_avail));
            return;
        }
        // Every branch of both listeners below dismisses this dialog first.
        Utils.showProgressDialog(this, getString(R.string.login_progress));
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        Log.d(TAG, url);
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.dismissProgressDialog();
                        try {
                            // getInt throws when "code" is missing. That lands in the catch below
                            // and shows the generic error, so a Google log-in without a code does
                            // not go on to sign-up either.
                            if (response.getInt("code") == 200) {
                                onLoggedIn(response);
                            } else if (profile != null) {
                                startGoogleSignUp(profile);
                            } else {
                                // optString gives "" when "message" is absent, and
                                // TextUtils.isEmpty then selects the generic text.
                                String message = response.optString("message");
                                Utils.showSnackBarLong(rootView, TextUtils.isEmpty(message)
                                        ? getString(R.string.login_error_generic) : message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.showSnackBarLong(rootView, getString(R.string.login_error_generic));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.dismissProgressDialog();
                Log.d(TAG, "error " + error.toString());
                // Timeouts and lost connections are reported as connectivity errors. A Google
                // log-in that failed this way is not turned into a sign-up, because the server
                // never answered.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(LoginActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                } else if (profile != null) {
                    startGoogleSignUp(profile);
                } else {
                    // A refusal sent with an HTTP error status still shows the server's message.
                    String message = null;
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            // Any failure to decode or parse the error body leaves message null,
                            // which falls back to the generic text.
                            message = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("message");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Utils.showSnackBarLong(rootView, TextUtils.isEmpty(message)
                            ? getString(R.string.login_error_generic) : message);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // No automatic resend of the credentials after a timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0.0f));
        requestQueue.add(sr);
    }

    /**
     * Only "token" is required: getString throws when it is absent, and because it is read first,
     * nothing is stored and the screen stays put. The JSONException then reaches postLogin's
     * catch. "refreshToken" is stored as "" when absent, and "type" defaults to the student
     * account. CLEAR_TASK together with NEW_TASK leaves MainActivity as the only screen, so Back
     * cannot return here.
     */
    private void onLoggedIn(JSONObject response) throws JSONException {
        SharedPrefUtils.setSharedPref(this, "token", response.getString("token"));
        SharedPrefUtils.setSharedPref(this, "refreshToken", response.optString("refreshToken"));
        // Written only when present, so a name stored earlier is kept otherwise.
        if (response.has("name")) {
            SharedPrefUtils.setSharedPref(this, "name", response.optString("name"));
        }
        SharedPrefUtils.setSharedPref(this, "account_type", response.optInt("type", Constant.ACCOUNT_STUDENT));
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Checks the sign-up details, verifies the number by OTP, then hands over to
     * ParentStudentActivity (student or parent, and the registration call).
     */
    private void signUp() {
        final String name = editTextName.getText().toString().trim();
        final String email = editTextEmail.getText().toString().trim();
        final String number = editTextMobileOrEmail.getText().toString().trim();
        // In a Google sign-up the password is null. That skips the length check below and sends a
        // null "password" extra.
        final String password = oauthProvider != null ? null : editTextPassword.getText().toString();
        // Checks run in field order and stop at the first failure, so only one error is shown at a
        // time.
        if (name.isEmpty()) {
            Utils.showSnackBarShort(rootView, getString(R.string.login_error_name));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Utils.showSnackBarShort(rootView, getString(R.string.login_error_email));
            return;
        }
        if (!StringUtils.isValidPhoneNo(number)) {
            Utils.showSnackBarShort(rootView, getString(R.string.login_error_mobile));
            return;
        }
        // At least six characters: "abc12" is refused and "abc123" accepted.
        if (password != null && password.length() < 6) {
            Utils.showSnackBarShort(rootView, getString(R.string.login_error_password_short));
            return;
        }
        // ParentStudentActivity dereferences "oauthProvider": a plain sign-up sends "".
        final String provider = oauthProvider != null ? oauthProvider : "";
        // The oauth fields are copied now because the callback runs later. By then the user may
        // have switched mode, and clearOauth would have reset the fields.
        final String id = oauthId;
        final String token = providerToken;
        // The number and the callback reach VerifyOTPActivity through static setters, not intent
        // extras, so both are set before it starts. Each sign-up replaces the callback set by an
        // earlier one.
        VerifyOTPActivity.setPhoneNumber(number);
        VerifyOTPActivity.setOtpCallback(new OtpCallback() {
            @Override
            public void onOtpVerified(Bundle extras) {
                Intent intent = new Intent(LoginActivity.this, ParentStudentActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("email", email);
                // Bare 10 digits: ParentStudentActivity prepends "+91".
                intent.putExtra("number", number);
                intent.putExtra("password", password);
                intent.putExtra("oauthProvider", provider);
                intent.putExtra("oauthId", id);
                intent.putExtra("providerToken", token);
                // Taken from the extras VerifyOTPActivity hands to the callback; Bundle.getString
                // gives null when the key is absent.
                intent.putExtra("refreshToken", extras.getString("refreshToken"));
                startActivity(intent);
            }
        });
        startActivity(new Intent(this, VerifyOTPActivity.class));
    }

    private void openForgotPassword() {
        // Like the OTP flow, the reset result comes back through a static listener set before the
        // activity starts. On success the form returns to log-in, fills in the e-mail when one is
        // given and clears the old password.
        ForgotPasswordActivity.setOnPasswordResetListener(new ForgotPasswordActivity.OnPasswordResetListener() {
            @Override
            public void onPasswordResetSuccess(String email) {
                setSignUpMode(false);
                if (!TextUtils.isEmpty(email)) {
                    editTextMobileOrEmail.setText(email);
                }
                editTextPassword.setText("");
                Utils.showSnackBarLong(rootView, getString(R.string.login_password_reset_done));
            }
        });
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    @Override
    public void onGmailLoginListenerUserData(ProfilePojo profilePojo) {
        // A Google account first tries a log-in. Passing the profile lets postLogin fall back to
        // startGoogleSignUp when the server refuses it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("oauthProvider", OAUTH_PROVIDER_GOOGLE);
            jsonObject.put("oauthId", profilePojo.getId());
            jsonObject.put("providerToken", profilePojo.getToken());
            jsonObject.put("email", profilePojo.getEmail());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postLogin(Apis.student_oauthlogin, jsonObject, profilePojo);
    }

    /**
     * Sign-up with the Google account's name and e-mail filled in; the mobile number is still
     * verified by OTP.
     */
    private void startGoogleSignUp(ProfilePojo profilePojo) {
        // The oauth fields are set before setSignUpMode so that the password field is hidden. They
        // stay set until the mode switch, Back or clearOauth resets them.
        oauthProvider = OAUTH_PROVIDER_GOOGLE;
        oauthId = profilePojo.getId();
        providerToken = profilePojo.getToken();
        setSignUpMode(true);
        if (profilePojo.getName() != null) {
            editTextName.setText(profilePojo.getName());
        }
        if (profilePojo.getEmail() != null) {
            editTextEmail.setText(profilePojo.getEmail());
        }
        // Focus goes to the mobile number, the one field the Google account cannot fill.
        editTextMobileOrEmail.requestFocus();
        Utils.showSnackBarLong(rootView, getString(R.string.login_google_sign_up));
    }

    @Override
    public void onGmailLoginListenerException(Exception e) {
        // A null exception or an empty message falls back to the generic Google error text.
        String message = e != null ? e.getMessage() : null;
        Utils.showSnackBarLong(rootView, TextUtils.isEmpty(message)
                ? getString(R.string.login_error_google) : message);
    }

    @Override
    public void onBackPressed() {
        // In sign-up mode, Back returns to log-in and drops any Google sign-up state instead of
        // leaving the screen.
        if (isSignUpMode) {
            clearOauth();
            setSignUpMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        // Log-in and sign-up calls carry no access token.
    }

    /**
     * The three onboarding pages.
     */
    private static class LoginPagerAdapter extends FragmentPagerAdapter {

        LoginPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position from 2 up returns the third page; getCount keeps positions between 0
            // and 2.
            switch (position) {
                case 0:
                    return new LoginPagerView1();
                case 1:
                    return new LoginPagerView2();
                default:
                    return new LoginPagerView3();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
