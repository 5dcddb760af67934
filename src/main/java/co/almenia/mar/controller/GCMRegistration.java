/*
 * Registers the device's Firebase token with the Hotline SDK and with the app server. registerGCM
 * always hands the cached token to Hotline; the server is contacted only when a user auth token
 * exists and the stored flag says the server does not yet have the token. registerToken then
 * fetches the current Firebase token on a background thread, stores it and gives it to Hotline,
 * and posts it to registerDevice back on the main thread. A reply with code 201 sets the flag, so
 * later calls skip the server; failures only log, so the next registerGCM tries again.
 */
package co.almenia.mar.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.almenia.mar.network.Error;
import co.almenia.mar.network.NetworkRequest;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.SharedPreferencesData;

import com.freshdesk.hotline.Hotline;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistration implements NetworkRequest.OnNetworkRequestListener {

    private Context mContext;

    private static final String TAG = "GCMRegistration";

    public GCMRegistration(final Context context) {
        Log.e(TAG, "GCMRegistration");
        mContext = context.getApplicationContext();
    }

    public void registerGCM() {
        // Runs on every call, even without a logged-in user, using whatever token is cached.
        sendFCMTokenToHotline();
        String almeniaToken = SharedPrefUtils.getSharedPref(mContext, "token", "");
        Log.e(TAG, "Auth token present:" + !almeniaToken.isEmpty());
        // Both conditions are needed: an auth token to authenticate the request, and no record of
        // an earlier successful registration.
        if (!almeniaToken.isEmpty() && !SharedPreferencesData.isSendTokenToOurServer(mContext)) {
            registerToken();
        }
    }

    private void sendFCMTokenToHotline() {
        String refreshedToken = SharedPreferencesData.getFcmToken(mContext);
        Log.e(TAG, "sendFCMTokenToHotline");
        try {
            Hotline.getInstance(mContext).updateGcmRegistrationToken(refreshedToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkRequestCompleted(JSONObject result, String requestTag) {
        Log.e(TAG, "onNetworkRequestCompleted:" + result);
        // Only code 201 counts as success: a reply of {"code":200} leaves the flag unset, and a
        // missing code reads as 0 through optInt.
        if (result != null && result.optInt("code") == 201) {
            SharedPreferencesData.sendTokenToOurServer(mContext);
        }
    }

    private void registerToken() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Firebase's getToken may block and may return null before a token exists, so it
                // runs in doInBackground, off the main thread.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                Log.e(TAG, "registerToken");
                SharedPreferencesData.setFCMToken(mContext, refreshedToken);
                try {
                    Hotline.getInstance(mContext).updateGcmRegistrationToken(refreshedToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The returned value is not read by onPostExecute.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // Runs on the main thread and reads the token back from preferences; no request is
                // sent while it is empty.
                if(!SharedPreferencesData.getFcmToken(mContext).isEmpty()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("fcmAuthToken", SharedPreferencesData.getFcmToken(mContext));
                        jsonObject.put("type", "mobile");
                    } catch (JSONException e) {
                        // A failed put is only logged and the request still goes out with the
                        // fields added so far.
                        e.printStackTrace();
                    }
                    String almeniaToken = SharedPrefUtils.getSharedPref(mContext, "token", "");
                    NetworkRequest.sendPostRequest("https://api.studyapp.example/v2/registerDevice", jsonObject, GCMRegistration.this, SharedPreferencesData.getFcmToken(mContext), almeniaToken);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onNetworkRequestFailed(Error error, String requestTag) {
        Log.e(TAG, "onNetworkRequestFailed:" + error.getMessage());
    }
}
