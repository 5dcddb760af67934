/*
 * Lets a newly signed-up user register as a student or as a parent, and links a parent to an
 * already registered student. The radio group shows or hides a number-entry panel. Edits to that
 * panel are debounced through the Timer, and the Handler brings them back to the main thread,
 * where a ten-character number starts a lookup whose result is written into the status text. The
 * go button registers a parent only while that text equals the success string, so the lookup gates
 * parent sign-up. registerUser posts the sign-up fields carried in the launching intent; a parent
 * then goes on to parentStudentLink, which uses the stored token and can be re-run through
 * reCallAPI after a token refresh.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ParentStudentActivity extends BaseActivity {

    private static final String TAG = ParentStudentActivity.class.getName();
    private RadioGroup radioGroup;
    private FloatingActionButton go;
    private ProgressBar progressBar, pb_enter_number;
    private EditText student_number;
    /**
     * Extras of the launching intent, set in onCreate; registerUser reads every sign-up field from
     * here, so it must be non-null before the go button is used.
     */
    private Bundle bundle;
    private TextView textViewEnterNumber;
    private RelativeLayout relativeLayout;
    /**
     * Key passed to callRefreshTokenAPI when the link call reports an expired token; reCallAPI
     * matches this same key to re-run parentStudentLink.
     */
    public static final String PARENT_REGISTER_API = "Parent_Register_API";
    /**
     * Built when the activity is constructed, so it is tied to the main thread; timer tasks run on
     * the Timer's own thread and must post view changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced on every edit of the number field, because a cancelled Timer cannot schedule new
     * tasks.
     */
    private Timer timer = new Timer();
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parent_student);
        Intent intent = getIntent();
        bundle = intent.getExtras();
        relativeLayout = (RelativeLayout) findViewById(R.id.number_layout);
        go = (FloatingActionButton) findViewById(R.id.go);
        student_number = (EditText) findViewById(R.id.student_number);
        progressBar = (ProgressBar) findViewById(R.id.progressBar3);
        pb_enter_number = (ProgressBar) findViewById(R.id.pb_enter_number);
        textViewEnterNumber = (TextView) findViewById(R.id.textViewEnterNumber);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Choosing student hides the number panel and shows go at once; choosing parent clears the
        // field and hides go until a lookup succeeds.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes final int checkedId) {
                if (checkedId == R.id.student) {
                    hideStudentEnterNumberView();
                } else if (checkedId == R.id.parent) {
                    showStudentEnterNumberView();
                }
            }
        });

        // For a parent, the status text must equal the success string that
        // doesStudentExistsApiCall sets, so registration depends on that exact string resource.
        // Any other status, such as already connected or not registered, shows a toast instead.
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.parent) {
                    if (textViewEnterNumber.getText().toString().equals(getString(R.string.str_student_connection_success))) {
                        registerUser(radioGroup.getCheckedRadioButtonId() == R.id.parent);
                    } else {
                        Utils.showToast(ParentStudentActivity.this, "Not a valid student account !!");
                    }
                } else {
                    registerUser(radioGroup.getCheckedRadioButtonId() == R.id.parent);
                }
            }
        });

        student_number.addTextChangedListener(new TextWatcher() {
            // The check runs only after 500 ms with no further edits; for example, typing ten
            // digits quickly triggers one lookup, 500 ms after the last digit.
            private final long DELAY = 500; // milliseconds

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // An edited number is no longer the verified one, so the success text goes at once.
                textViewEnterNumber.setText(getString(R.string.str_enter_child_number));
                // Drops the check scheduled by the previous keystroke, so only the latest text is
                // ever looked up.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The TimerTask runs off the main thread, so all view work below
                                // is posted to the handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the user switched to student during the delay, the
                                        // panel is gone and the pending check does nothing.
                                        if(relativeLayout.getVisibility()==View.VISIBLE) {
                                            // s is the live Editable, so this reads the text as it
                                            // is when the task runs, not when it was scheduled.
                                            String value = String.valueOf(s);
                                            // Only exactly ten characters start a lookup; nine or
                                            // eleven reset the status text and hide go.
                                            if (value.length() == 10) {
                                                doesStudentExistsApiCall(value);
                                                // Go appears before the lookup answers, but the
                                                // click handler still refuses a parent until the
                                                // status text reads success.
                                                go.setVisibility(View.VISIBLE);
                                            } else {
                                                textViewEnterNumber.setText(getString(R.string.str_enter_child_number));
                                                go.setVisibility(View.GONE);
                                            }

                                            // The spinner shows for any non-empty text; the lookup
                                            // callbacks or an emptied field hide it again.
                                            if (value.length() > 0)
                                                pb_enter_number.setVisibility(View.VISIBLE);
                                            else
                                                pb_enter_number.setVisibility(View.GONE);
                                        }
                                    }
                                });

                            }
                        },
                        DELAY
                );
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending check so it cannot post into a destroyed activity.
        timer.cancel();
    }

    private void showStudentEnterNumberView() {
        textViewEnterNumber.setText(getString(R.string.str_enter_child_number));
        // Clearing the field fires afterTextChanged; 500 ms later the empty text hides go and the
        // spinner.
        student_number.setText("");
        relativeLayout.setVisibility(View.VISIBLE);
        go.setVisibility(View.GONE);
    }

    /**
     * The typed number is kept; it is cleared only when parent is chosen again.
     */
    private void hideStudentEnterNumberView() {
        relativeLayout.setVisibility(View.GONE);
        go.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one JSON body from the intent extras and sends it once. A 201 reply stores the
     * returned token and the refresh token from the extras. A student then goes to the main
     * screen, while a parent continues to parentStudentLink. A 403 reply sends the user to login,
     * and any other code shows a server error.
     */
    public void registerUser(final boolean isParent) {
        Utils.showProgressDialog(this, "Please wait. We are creating your profile");
        String name = bundle.getString("name");
        final String email = bundle.getString("email");
        String number = bundle.getString("number");
        String password = bundle.getString("password");
        final String oauthProvider = bundle.getString("oauthProvider");
        String oauthId = bundle.getString("oauthId");
        String providerToken = bundle.getString("providerToken");
        final String refreshToken = bundle.getString("refreshToken");
        JSONObject jsonObject = new JSONObject();
        try {
            if (isParent)
                jsonObject.put("parentNumber", student_number.getText().toString());
            jsonObject.put("name", name);
            jsonObject.put("email", email);
            jsonObject.put("mobile", "+91" + number);
            jsonObject.put("password", password);
            jsonObject.put("oauthProvider", oauthProvider);
            jsonObject.put("oauthId", oauthId);
            jsonObject.put("providerToken", providerToken);
            jsonObject.put("type", isParent ? Constant.ACCOUNT_PARENT : Constant.ACCOUNT_STUDENT);
            jsonObject.put("refreshToken", refreshToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url;
        // oauthProvider must be present, since equalsIgnoreCase is called on it; "google" or
        // "facebook" in any case selects the OAuth endpoint, and any other value selects the plain
        // one.
        if (oauthProvider.equalsIgnoreCase("google") || oauthProvider.equalsIgnoreCase("facebook")) {
            url = "https://api.sample-host.example/v2/student/oauthregister";

        } else {
            url = "https://api.sample-host.example/v2/student/register";
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        Log.d(TAG, url);
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST,url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("code") == 201) {
                        Utils.dismissProgressDialog();
                        String token = response.getString("token");
                        // Stored before parentStudentLink runs, because that call reads this token
                        // from shared preferences.
                        SharedPrefUtils.setSharedPref(ParentStudentActivity.this, "token", token);
                        SharedPrefUtils.setSharedPref(ParentStudentActivity.this, "refreshToken", refreshToken);
                        if (!isParent) {
                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putMethod(oauthProvider)
                                    .putSuccess(true)
                                    .putCustomAttribute("Role", "Student"));
                            SharedPrefUtils.setSharedPref(ParentStudentActivity.this, "account_type", Constant.ACCOUNT_STUDENT);
                            Intent intent = new Intent(ParentStudentActivity.this, MainActivity.class);
                            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot
                            // return to the sign-up screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            parentStudentLink();
                        }
                    } else if (response.getInt("code") == 403) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(ParentStudentActivity.this, "User Already Exists. Please Login.", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ParentStudentActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Utils.dismissProgressDialog();
                        Toast.makeText(ParentStudentActivity.this, "Server Error!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Utils.dismissProgressDialog();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.dismissProgressDialog();
                Toast.makeText(ParentStudentActivity.this, "Please go back and try again", Toast.LENGTH_LONG).show();
                Log.d(TAG, "error " + error.toString());
            }
        });

        // Zero retries with a zero backoff multiplier means one attempt per call, so the POST is
        // not sent twice on timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0.0f));
        requestQueue.add(sr);
    }

    @Override
    public void reCallAPI(String className, String apiName, Bundle extras) {
        // Only the key this activity passes to callRefreshTokenAPI re-runs the link call.
        if (this != null && className.equals(ParentStudentActivity.class.getName()) && apiName.equals(PARENT_REGISTER_API)) {
            parentStudentLink();
        }
    }

    /**
     * Links the child number to the parent. The token travels in the JSON body rather than a
     * header. An expired-token message starts a refresh, a 201 reply marks the account as parent
     * and opens the main screen, and other codes show the server's message.
     */
    public void parentStudentLink() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", "+91" + student_number.getText().toString());
            jsonObject.put("token", SharedPrefUtils.getSharedPref(this, "token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        Log.d(TAG, "https://api.sample-host.example/v2/parent/addStudent");
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://api.sample-host.example/v2/parent/addStudent", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, String.valueOf(response));
                try {
                    // The expired-token test comes before the code check, so such a reply never
                    // reaches the getInt call.
                    if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                        callRefreshTokenAPI(ParentStudentActivity.class.getName(), PARENT_REGISTER_API, null);
                    } else {
                        if (response.getInt("code") == 201) {
                            Answers.getInstance().logSignUp(new SignUpEvent()
                                    .putMethod("")
                                    .putSuccess(true)
                                    .putCustomAttribute("Role", "Parent"));
                            SharedPrefUtils.setSharedPref(ParentStudentActivity.this, "account_type", Constant.ACCOUNT_PARENT);
                            Intent intent = new Intent(ParentStudentActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Log.d(TAG, response.getString("message"));
                            Toast.makeText(ParentStudentActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error " + error.toString());
                // Only timeouts and lost connections show a toast; other errors are just logged.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(ParentStudentActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                }
            }
        });

        sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0.0f));
        requestQueue.add(sr);
    }

    /**
     * Looks up the child number and writes one of three results into the status text: already
     * connected, success, or not registered. Code 400 and other codes only show a toast. Only the
     * success branch makes the go click handler accept a parent.
     */
    private void doesStudentExistsApiCall(String mobile) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", "+91" + mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://api.sample-host.example/v2/searchStudent", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Hidden first, so the spinner stops on every reply, including ones that fail
                    // to parse.
                    pb_enter_number.setVisibility(View.GONE);
                    if (response.getInt("code") == 200) {
                        if (response.getBoolean("userExists")) {
                            // An already connected student leaves go visible, but its text is not
                            // the success string, so a click only shows a toast.
                            if (response.getBoolean("parentConnection")) {
                                /***UserExists and has parent connection : Student already connected to other ***/
                                textViewEnterNumber.setText(R.string.str_student_already_connected);
                            } else {
                                /***UserExists and has no parent connection : Success ***/
                                go.setVisibility(View.VISIBLE);
                                // This is the exact text the go click handler compares against.
                                textViewEnterNumber.setText(R.string.str_student_connection_success);
                            }
                        } else {

                            /***User does not exist : Student not registered! ***/
                            textViewEnterNumber.setText(R.string.str_student_not_registered);

                        }
                    } else if (response.getInt("code") == 400) {
                        Utils.showToast(ParentStudentActivity.this, "Invalid mobile number !!");
                    } else {
                        Utils.showToast(ParentStudentActivity.this, "Error Try again !!");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pb_enter_number.setVisibility(View.GONE);
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(ParentStudentActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0.0f));
        requestQueue.add(sr);
    }
}
