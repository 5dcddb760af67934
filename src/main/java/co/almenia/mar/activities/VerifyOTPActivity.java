/*
 * Verifies a phone number with a one-time code sent by the server. On creation the screen asks for
 * SMS permission and posts the static phone number with the device's country code to request a
 * code. On success it stores both in shared preferences and starts a one-second countdown. The
 * code comes either from four single-character fields on submit or from an EventBus event carrying
 * a "code" bundle. Both paths call the verify request, which reads the stored pair back and, on
 * success, hands the server's refreshToken to the static callback and closes the screen.
 */
package co.almenia.mar.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.listeners.OtpCallback;
import co.almenia.mar.model.GenericBundleCallback;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission-result callback so the outcome of the SMS permission check started in
 * onCreate is delivered to onRequestPermissionsResult.
 */
public class VerifyOTPActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = VerifyOTPActivity.class.getSimpleName();

    /**
     * Both statics must be set before this activity starts, and onDestroy resets them to null once
     * the screen finishes (a screen recreated, e.g. on rotation, keeps them), so each launch needs
     * them set again.
     */
    private static OtpCallback otpCallback;
    private static String phoneNumber;
    /**
     * Each field holds one digit of the code; onSubmitClicked joins them in the order otp1, otp2,
     * otp3, otp4.
     */
    private EditText otp1, otp2, otp3, otp4;
    private TextView textViewSecCounter;
    private FloatingActionButton next;
    private ProgressBar progressBar;
    /**
     * startTimer decrements before each tick, so the label shows 30 down to 1, one value per
     * second, and the error text appears when the counter reaches 0. The counter is never reset.
     */
    private int secCounter = 31;
    /**
     * One-character buffer shared by all four text watchers. beforeTextChanged empties it when it
     * holds one character, and onTextChanged appends only when it is empty, so its length stays 0
     * or 1.
     */
    private StringBuilder sb;
    private ImageView imageView;

    /**
     * Read only in the verify success branch; while it is null a successful verification shows no
     * toast, fires no callback and does not finish the screen.
     */
    public static void setOtpCallback(final OtpCallback otpCallback) {
        VerifyOTPActivity.otpCallback = null;
        VerifyOTPActivity.otpCallback = otpCallback;
    }

    /**
     * Sent as mobileNumber in the generate request and copied to preferences on success; the
     * verify request reads that stored copy, not this field.
     */
    public static void setPhoneNumber(final String phoneNumber) {
        VerifyOTPActivity.phoneNumber = null;
        VerifyOTPActivity.phoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_screen);
        // Lets onEvent receive GenericBundleCallback posts. onDestroy unregisters it, so each
        // recreated instance registers itself again here.
        EventBus.getDefault().register(this);

        // The first call with false only checks. If it fails, the call is repeated with true, and
        // the result is handled in onRequestPermissionsResult for
        // PermissionUtils.REQUEST_READ_SMS.
        if (!PermissionUtils.checkSMSPermission(this, false)) {
            PermissionUtils.checkSMSPermission(this, true);
        }

        otp1 = (EditText) findViewById(R.id.otp_one);
        otp2 = (EditText) findViewById(R.id.otp_two);
        otp3 = (EditText) findViewById(R.id.otp_three);
        otp4 = (EditText) findViewById(R.id.otp_four);
        next = (FloatingActionButton) findViewById(R.id.next);
        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        textViewSecCounter = (TextView) findViewById(R.id.textViewSecCounter);
        sb = new StringBuilder();
        imageView = (ImageView) findViewById(R.id.otp_img);
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.otp_illustration, imageView);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onSubmitClicked();
            }
        });

        // Trace for typing "5" into an empty otp1: before does nothing since sb is empty; on sees
        // sb empty and otp1 length 1, appends "5" and moves focus to otp2; after keeps that focus
        // since sb is not empty. Deleting from otp1 clears sb in before, appends nothing, and
        // after refocuses otp1.
        otp1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if ((sb.length() == 0) & (otp1.length() == 1)) {
                    sb.append(s);
                    otp1.clearFocus();
                    otp2.requestFocus();
                    otp2.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (sb.length() == 1) {
                    sb.deleteCharAt(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sb.length() == 0) {
                    otp1.requestFocus();
                }
            }
        });

        // Same pattern as the first watcher, advancing to otp3. Like all four watchers, the
        // condition tests otp1's length, not this field's.
        otp2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if ((sb.length() == 0) & (otp1.length() == 1)) {
                    sb.append(s);
                    otp2.clearFocus();
                    otp3.requestFocus();
                    otp3.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (sb.length() == 1) {
                    sb.deleteCharAt(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sb.length() == 0) {
                    otp2.requestFocus();
                }
            }
        });

        otp3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if ((sb.length() == 0) & (otp1.length() == 1)) {
                    sb.append(s);
                    otp3.clearFocus();
                    otp4.requestFocus();
                    otp4.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (sb.length() == 1) {
                    sb.deleteCharAt(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sb.length() == 0) {
                    otp3.requestFocus();
                }
            }
        });

        // There is no field after otp4, so a filled digit only clears focus here.
        otp4.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if ((sb.length() == 0) & (otp1.length() == 1)) {
                    sb.append(s);
                    otp4.clearFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (sb.length() == 1) {
                    sb.deleteCharAt(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sb.length() == 0) {
                    otp4.requestFocus();
                }
            }
        });

        // The indefinite snackbar with the same text is passed on and dismissed by
        // callOTPGenerateAPI only in its online branch.
        Utils.showSnackBarLong(getView(), getString(R.string.lbl_otp_number_verifying));

        final Snackbar mVerifySnackBar = Snackbar.make(getView(), getString(R.string.lbl_otp_number_verifying), Snackbar.LENGTH_INDEFINITE);
        mVerifySnackBar.show();
        progressBar.setVisibility(View.VISIBLE);
        callOTPGenerateAPI(mVerifySnackBar);
    }

    /**
     * Posts countryCode and mobileNumber. A JSONException while building the body is only printed,
     * and the request is still sent.
     */
    private void callOTPGenerateAPI(final Snackbar snack) {
        if (!Utils.isDeviceOnline(this)) {
            Utils.showSnackBarShort(getView(), getString(R.string.network_nt_avail));

        } else {
            progressBar.setVisibility(View.VISIBLE);
            final String countryCode = Utils.getCountryZipCode(this);
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("countryCode", countryCode);
                jsonObject.put("mobileNumber", phoneNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            snack.dismiss();
            final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.lbl_otp_generate_msg),
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            final JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://api.quizapp.example/v2/generateOTP", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            progressBar.setVisibility(View.GONE);
                            snackbar.dismiss();
                            try {
                                // A "code" of 200 starts the countdown; any other value shows a
                                // toast and finishes the screen. A response with no "code" throws
                                // JSONException, which is only printed and leaves the screen open.
                                if (response.getInt("code") == 200) {
                                    Utils.showSnackBarShort(getView(), getString(R.string.otp_sent_successfully));
                                    // Stores the pair the code was generated for, so
                                    // callVerifyOTPUser sends the same values.
                                    SharedPrefUtils.setSharedPref(VerifyOTPActivity.this, "countryCode", countryCode);
                                    SharedPrefUtils.setSharedPref(VerifyOTPActivity.this, "mobileNumber", phoneNumber);
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    startTimer();
                                } else if (response.getInt("code") == 400) {
                                    Toast.makeText(VerifyOTPActivity.this, "OTP could not be generated\nTry Again", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(VerifyOTPActivity.this, "OTP could not be generated\nTry Again", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                // Transport errors only hide the progress bar and the snackbar, with no message
                // and no retry.
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    snackbar.dismiss();
                }
            });
            // Timeout Constant.VOLLEY_TIMEOUT with zero retries and a zero backoff multiplier, so
            // each POST is attempted once.
            sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
            requestQueue.add(sr);
        }
    }

    /**
     * Submits only when all four fields are non-empty; the code is their plain concatenation, for
     * example 1, 2, 3 and 4 give "1234".
     */
    public void onSubmitClicked() {
        if (otp1.getText().toString().length() > 0 && otp2.getText().toString().length() > 0 && otp3.getText().toString().length() > 0 && otp4.getText().toString().length() > 0) {
            final String code = otp1.getText().toString() + otp2.getText().toString() + otp3.getText().toString() + otp4.getText().toString();
            if (!code.isEmpty()) {
                callVerifyOTPUser(code);
            }
        }
    }

    /**
     * Each call posts one runnable one second later on the calling thread's looper. The runnable
     * calls startTimer again, chaining ticks until secCounter hits 0. The chain stops early once
     * onEvent has set the label to contain "OTP Received".
     */
    private void startTimer() {
        secCounter = secCounter - 1;

        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                if (!String.valueOf(textViewSecCounter.getText()).contains("OTP Received")) {
                    if (secCounter == 0) {
                        textViewSecCounter.setText(getString(R.string.otp_error));
                    } else {
                        textViewSecCounter.setText("Waiting For OTP 00:" + Utils.getTwoDigitString(String.valueOf(secCounter)));
                        startTimer();
                    }
                }
            }
        };
        handler.postDelayed(r, 1000);
    }

    /**
     * Fills the fields from the first four characters of the bundle's "code" and sends the whole
     * string for verification. A code shorter than four characters throws
     * ArrayIndexOutOfBoundsException, and a missing one throws NullPointerException. The setText
     * calls also run the field watchers.
     */
    @Subscribe
    public void onEvent(final GenericBundleCallback callback) {
        final String code = callback.getBundle().getString("code");
        final char[] codeArray = code.toCharArray();
        otp1.setText(String.valueOf(codeArray[0]));
        otp2.setText(String.valueOf(codeArray[1]));
        otp3.setText(String.valueOf(codeArray[2]));
        otp4.setText(String.valueOf(codeArray[3]));
        // This label text is what the countdown runnable checks to stop ticking.
        textViewSecCounter.setText("OTP Received\nVerifying...");
        callVerifyOTPUser(code);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Always unregisters, paired with the register in onCreate, so a destroyed instance no
        // longer receives events.
        EventBus.getDefault().unregister(this);
        if (isFinishing()) {
            phoneNumber = null;
            otpCallback = null;
        }
    }

    /**
     * The activity's content root, used as the anchor view for every snackbar.
     */
    private View getView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Sends countryCode, mobileNumber and oneTimePassword. The first two come from preferences and
     * default to "" if no generate request has stored them.
     */
    private void callVerifyOTPUser(final String oneTimePassword) {
        progressBar.setVisibility(View.VISIBLE);
        if (Utils.isDeviceOnline(this)) {
            final String countryCode = SharedPrefUtils.getSharedPref(getApplicationContext(), "countryCode", "");
            final String mobileNumber = SharedPrefUtils.getSharedPref(getApplicationContext(), "mobileNumber", "");
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("countryCode", countryCode);
                jsonObject.put("mobileNumber", mobileNumber);
                jsonObject.put("oneTimePassword", oneTimePassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String url = "https://api.quizapp.example/v2/verifyOTP";
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();

            final JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // optInt returns 0 when "code" is absent, so such a response takes the
                            // rejection branch.
                            if (response.optInt("code") == 200) {
                                // Both values are cleared once the number is verified. After a
                                // rejection they stay, so a corrected code can be verified.
                                SharedPrefUtils.setSharedPref(getApplicationContext(), "countryCode", "");
                                SharedPrefUtils.setSharedPref(getApplicationContext(), "mobileNumber", "");
                                if (otpCallback != null) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.number_verified_successfully), Toast.LENGTH_SHORT).show();
                                    final Bundle bundle = new Bundle();
                                    // optString yields "" when the response has no refreshToken,
                                    // so the callback always gets a bundle with that key.
                                    bundle.putString("refreshToken", response.optString("refreshToken"));
                                    otpCallback.setBundle(bundle);
                                    otpCallback.onOtpVerified(otpCallback.getBundle());
                                    finish();
                                }
                                progressBar.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.number_not_verified_successfully), Toast.LENGTH_SHORT).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    // Only timeouts and connection failures show a message; other errors, such as
                    // HTTP error statuses, just hide the progress bar.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(VerifyOTPActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
            requestQueue.add(sr);
        } else {
            Toast.makeText(getApplicationContext(), "No network connection available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {

        // Ignores results for other request codes. For the SMS request it re-checks the permission
        // and only shows a toast if it is still missing, with no retry.
        if (requestCode != PermissionUtils.REQUEST_READ_SMS) {
            return;
        }

        if (!PermissionUtils.checkSMSPermission(this, false)) {
            Toast.makeText(this, "Read SMS Permission required for Auto-Detecting OTP !!", Toast.LENGTH_LONG).show();
        }
    }
}
