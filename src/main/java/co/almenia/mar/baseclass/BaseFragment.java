/*
 * Gives every fragment the same token renewal and logout as BaseActivity, using its host activity
 * as the context. callRefreshTokenAPI posts the stored refresh token, saves the new one and passes
 * name, api and bundle unchanged to the subclass's reCallAPI. Rejected or tokenless answers call
 * logout, which clears alarms, the push registration and Hotline user data. logout then opens
 * LoginActivity on a fresh task and finishes the host activity.
 */
package co.almenia.mar.baseclass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.activities.LoginActivity;
import co.almenia.mar.controller.GCMDeRegistration;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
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
import com.freshdesk.hotline.Hotline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseFragment - This is the base class of all the Fragments
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Refresh Token API
     */
    protected void callRefreshTokenAPI(final String name, final String api, final Bundle bundle) {
        // Offline, a toast is shown and reCallAPI is never called.
        if (Utils.isDeviceOnline(getActivity())) {
            JSONObject jsonObject = new JSONObject();
            try {
                String refreshToken = SharedPrefUtils.getSharedPref(getActivity(), "refreshToken", "");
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
                                    // Logged out on either token error message or code 400, even
                                    // when a token is also present. A missing token comes back
                                    // from optString as an empty string and also ends in logout.
                                    if (response.optString("message") != null && (response.optString("message").equals(getString(R.string.json_web_token_error)) || response.optString("message").equals(getString(R.string.token_expired_error)) || response.optInt("code") == 400)) {
                                        logout();
                                    } else if (!response.optString("token").isEmpty()) {
                                        SharedPrefUtils.setSharedPref(getActivity(), "token", response.optString("token"));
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
                    // Only timeouts and lost connections produce a toast, and only while the
                    // fragment is attached, since the reply can arrive after it has been detached.
                    // Other errors are only logged.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // A single attempt: zero retries, zero backoff, and Constant.TOKEN_REFRESH_TIMEOUT
            // milliseconds as the timeout.
            sr.setRetryPolicy(new DefaultRetryPolicy(Constant.TOKEN_REFRESH_TIMEOUT, 0, 0.0f));
            // Add the request to the RequestQueue.
            requestQueue.add(sr);
        } else {
            Toast.makeText(getActivity(), getString(R.string.network_nt_avail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Implemented by subclasses to call the api again once the token has been refreshed
     */
    public abstract void reCallAPI(String name, String api, Bundle bundle);

    /**
     * Every step uses getActivity(), so this must run while the fragment is attached to its host.
     */
    private void logout(){
        // Requesting a logout
        Utils.removeAlarms(getActivity());
        GCMDeRegistration gcmDeRegistration = new GCMDeRegistration(getActivity());
        gcmDeRegistration.unregisterGCM();
        Hotline.clearUserData(getActivity());
        Intent intentSignUp = new Intent(getActivity(), LoginActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back does not return to the
        // logged-in screens; the host activity is then finished too.
        intentSignUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentSignUp);
        getActivity().finish();
    }

}
