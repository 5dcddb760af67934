/*
 * Logs the device out of push delivery and wipes local user data. If an auth token is stored, the
 * FCM token is posted to the removeDevice endpoint; the local database and both preference stores
 * are then deleted at once, without waiting for the reply. Both network callbacks repeat the same
 * wipe whether the request succeeded or failed. Both tokens must be read before the wipe, since
 * the wipe deletes them.
 */
package co.almenia.mar.controller;

import android.content.Context;
import android.util.Log;

import co.almenia.mar.database.BaseDbManager;
import co.almenia.mar.network.Error;
import co.almenia.mar.network.NetworkRequest;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.SharedPreferencesData;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMDeRegistration implements NetworkRequest.OnNetworkRequestListener {

    private Context mContext;
    private static final String TAG = "GCMDeRegistration";

    public GCMDeRegistration(final Context context) {
        Log.e(TAG, "GCMRegistration");
        // Keeps the application context so the pending request callback does not hold on to an
        // Activity.
        mContext = context.getApplicationContext();
    }

    public void unregisterGCM() {
        Log.e(TAG, "unregisterGCM");
        // An empty default means no logged-in user; then no request is sent and only the local
        // wipe runs.
        String almeniaToken = SharedPrefUtils.getSharedPref(mContext, "token", "");
        if (!almeniaToken.isEmpty()) {
            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fcmAuthToken", SharedPreferencesData.getFcmToken(mContext));
                NetworkRequest.sendPostRequest("https://api.studyapp.example/v2/removeDevice", jsonObject, this, SharedPreferencesData.getFcmToken(mContext), almeniaToken);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        // Runs in every case, with or without a token; the request already holds the tokens it
        // needs.
        new BaseDbManager(mContext).deleteDatabase(mContext);
        SharedPrefUtils.deleteSharedPref(mContext);
        SharedPreferencesData.clearSharedPreferences(mContext);
    }

    @Override
    public void onNetworkRequestCompleted(JSONObject result, String requestTag) {
        Log.e(TAG, "onNetworkRequestCompleted:" + result);
        // Repeats the wipe once the server answers, removing anything written to the stores since
        // the first wipe.
        new BaseDbManager(mContext).deleteDatabase(mContext);
        SharedPrefUtils.deleteSharedPref(mContext);
        SharedPreferencesData.clearSharedPreferences(mContext);
    }

    @Override
    public void onNetworkRequestFailed(Error error, String requestTag) {
        Log.e(TAG, "onNetworkRequestFailed:" + error.getMessage());
        new BaseDbManager(mContext).deleteDatabase(mContext);
        SharedPrefUtils.deleteSharedPref(mContext);
        SharedPreferencesData.clearSharedPreferences(mContext);
    }
}
