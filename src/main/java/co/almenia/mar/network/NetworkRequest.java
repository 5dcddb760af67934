package co.almenia.mar.network;

import android.util.Log;

import co.almenia.mar.utils.Constant;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON POST through the shared Volley queue that reports back to a listener, for callers that
 * are not screens (GCMRegistration, GCMDeRegistration).
 */
public class NetworkRequest {

    public static final String TAG = NetworkRequest.class.getName();

    /**
     * Results arrive on the main thread, with the given tag handed back unchanged.
     */
    public interface OnNetworkRequestListener {
        void onNetworkRequestCompleted(JSONObject result, String requestTag);

        void onNetworkRequestFailed(Error error, String requestTag);
    }

    /**
     * POSTs body to url with the x-access-token header set to authToken. The body's "code" is left
     * to the listener to judge.
     */
    public static void sendPostRequest(final String url, final JSONObject body,
                                       final OnNetworkRequestListener listener,
                                       final String requestTag, final String authToken) {
        Log.d(TAG, url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null) {
                            listener.onNetworkRequestCompleted(response, requestTag);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                if (listener != null) {
                    String message = error.getMessage() != null ? error.getMessage()
                            : error.getClass().getSimpleName();
                    listener.onNetworkRequestFailed(new Error(message), requestTag);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", authToken != null ? authToken : "");
                return headers;
            }
        };
        // No automatic retry, so a registration is not sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
        VolleySingleton.getInstance().getRequestQueue().add(request);
    }
}
