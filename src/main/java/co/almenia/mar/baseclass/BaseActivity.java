/*
 * Gives every activity a shared way to renew the access token, refresh the stored user id and log
 * out. callRefreshTokenAPI posts the stored refresh token and saves the new token. It then hands
 * its name, api and bundle arguments back unchanged to the subclass's reCallAPI so the failed call
 * can be repeated; rejected or tokenless answers end in logout. fetchUserId asks the REST service
 * for the user id and stores it in SharedPreferencesData. logout clears alarms, the push
 * registration and Hotline user data before sending the user to LoginActivity on a fresh task.
 */
package co.almenia.mar.baseclass;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.activities.LoginActivity;
import co.almenia.mar.controller.GCMDeRegistration;
import co.almenia.mar.model.UserIdModel;
import co.almenia.mar.network.RestAdaptorFactory;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.network.XPRestService;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.freshdesk.hotline.Hotline;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * BaseActivity - This is the base class of all the Activities
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Refresh Token API
     */
    protected void callRefreshTokenAPI(final String name, final String api, final Bundle bundle) {
        // Offline, a toast is shown and reCallAPI is never invoked.
        if (Utils.isDeviceOnline(this)) {
            JSONObject jsonObject = new JSONObject();
            try {
                // With no stored refresh token, an empty string is sent.
                String refreshToken = SharedPrefUtils.getSharedPref(this, "refreshToken", "");
                jsonObject.put("refreshToken", refreshToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            Log.d("BaseActivity", "https://api.service.example/v2/refreshAccessToken");
            // Request a JSON response from the provided URL.
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/v2/refreshAccessToken", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                if (response != null) {
                                    // The user is logged out when the message matches either token
                                    // error string or the code field is 400, even if a token is
                                    // also present.
                                    if (response.optString("message") != null && (response.optString("message").equals(getString(R.string.json_web_token_error)) || response.optString("message").equals(getString(R.string.token_expired_error)) || response.optInt("code") == 400)) {
                                        logout();
                                    } else if (!response.optString("token").isEmpty()) {
                                        // Saved under "token" before reCallAPI runs, so a repeated
                                        // call that reads the stored token gets the new one.
                                        SharedPrefUtils.setSharedPref(BaseActivity.this, "token", response.optString("token"));
                                        reCallAPI(name, api, bundle);
                                    } else {
                                        logout();
                                    }
                                } else {
                                    logout();
                                }
                            } catch (Exception je2) {
                                je2.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BaseActivity", "error " + error.toString());
                    // Only timeouts and lost connections show a toast. Other errors, such as a
                    // server error status, are only logged, and reCallAPI is not called.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(BaseActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // A single attempt: zero retries and a zero backoff multiplier, with
            // Constant.TOKEN_REFRESH_TIMEOUT as the timeout in milliseconds.
            sr.setRetryPolicy(new DefaultRetryPolicy(Constant.TOKEN_REFRESH_TIMEOUT, 0, 0.0f));
            // Add the request to the RequestQueue.
            requestQueue.add(sr);
        } else {
            Toast.makeText(this, getString(R.string.network_nt_avail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Implemented by subclasses to call the api again once the token has been refreshed
     */
    public abstract void reCallAPI(String name, String api, Bundle bundle);

    /**
     * Fetch User Id from API
     */
    public void fetchUserId() {
        // Offline, nothing happens and no message is shown.
        if (Utils.isDeviceOnline(this)) {
            XPRestService xpRestService = RestAdaptorFactory.getRestAdapter();

            Call<UserIdModel> callResp = xpRestService.getUserId(SharedPrefUtils.getAlmeniaToken(this));
            callResp.enqueue(new Callback<UserIdModel>() {
                @Override
                public void onResponse(Call<UserIdModel> call, retrofit2.Response<UserIdModel> response) {
                    if (call != null) {
                        // An expired-token reply leaves the stored user id unchanged and does not
                        // start a token refresh.
                        if (response != null && response.body() != null && response.body().message != null && response.body().message.equals(getString(R.string.token_expired_error))) {
                            // Expired token: the user id is not updated

                        } else {
                            UserIdModel userIdModel = response.body();
                            if (userIdModel != null && userIdModel.code == 200) {
                                int userId = userIdModel.getUserId();
                                // String.valueOf of an int holds only digits unless it is
                                // negative, so a userId of -1 ("-1") is not stored while 57 is.
                                if (TextUtils.isDigitsOnly(String.valueOf(userId))) {
                                    SharedPreferencesData.setUserId(BaseActivity.this, userId);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserIdModel> call, Throwable t) {
                    // Failures are ignored; the stored user id stays as it was.
                    if (t != null && t.getMessage() != null) {
                    }
                }
            });
        }
    }

    private void logout(){
        // Requesting a logout
        Utils.removeAlarms(BaseActivity.this);
        GCMDeRegistration gcmDeRegistration = new GCMDeRegistration(BaseActivity.this);
        gcmDeRegistration.unregisterGCM();
        Hotline.clearUserData(BaseActivity.this);
        Intent intentSignUp = new Intent(BaseActivity.this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to the logged-in
        // screens; finish() then closes this activity as well.
        intentSignUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentSignUp);
        finish();
    }

}
