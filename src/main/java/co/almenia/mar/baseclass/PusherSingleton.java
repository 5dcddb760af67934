package co.almenia.mar.baseclass;

import android.content.Context;
import android.util.Log;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.listeners.OnCompleteListener;
import co.almenia.mar.network.RestAdaptorFactory;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.util.HashMap;

/**
 * Holds one Pusher client for the whole process.
 */
public class PusherSingleton {
    public static final String TAG = PusherSingleton.class.getName();

    /**
     * The private-channel auth URL is built from BASE_URL_V2 plus "pusher/auth".
     */
    private static final String PUSHER_ENDPOINT = RestAdaptorFactory.BASE_URL_V2.concat("pusher/auth");

    private static PusherSingleton instance = null;
    private Pusher pusher;
    private HttpAuthorizer authorizer;

    private PusherSingleton() {
    }

    public static PusherSingleton getInstance() {
        if (instance == null) {
            instance = new PusherSingleton();
        }
        return instance;
    }

    /**
     * Get instance of Pusher
     *
     * @param context - Context
     * @return Pusher - Return Pusher object with initialised values.
     */
    public Pusher getPusher(final Context context) {
        // Built once, on the first call, and the context passed then is kept. The x-access-token
        // is read again on every call, so a refreshed token or another user's reaches the
        // authorizer.
        if (pusher == null) {
            authorizer = new HttpAuthorizer(PUSHER_ENDPOINT);
            final PusherOptions options = new PusherOptions();
            // Cluster "ap2" with encryption, so traffic goes over TLS.
            options.setCluster("ap2");
            options.setEncrypted(true);
            options.setAuthorizer(authorizer);
            pusher = new Pusher(context.getString(R.string.pusher_key), options);
        }
        authorizer.setHeaders(getMapAuthorizationHeaders(context));
        return pusher;
    }

    /**
     * Connect Pusher
     *
     * @param context - Context
     */
    public void connectPusher(final Context context, final OnCompleteListener listener) {
        getPusher(context).connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange connectionStateChange) {
                // The listener runs on every change into CONNECTED, reconnects included.
                if (connectionStateChange.getCurrentState() == ConnectionState.CONNECTED) {
                    if(listener!=null) {
                        listener.onCompleted();
                    }
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                // A null message, code or exception makes logging throw. The outer catch keeps the
                // callback from throwing.
                try {
                    Log.d(TAG, "Error Connecting");
                    Log.d(TAG, Utils.getCurrentTime(context.getString(R.string.test_date_format)));
                    Log.d(TAG, message);
                    Log.d(TAG, code);
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
    }

    /**
     * Disconnect Pusher
     *
     * @param context - Context
     */
    public void disconnectPusher(final Context context) {
        // If no client exists yet, one is created first.
        getPusher(context).disconnect();
    }

    /**
     * Authorization for Pusher
     *
     * @param context - Context
     * @return HashMap<String, String> - Return hashmap of the authorisation token
     */
    private static HashMap<String, String> getMapAuthorizationHeaders(final Context context) {
        // Returns null if reading the token throws.
        HashMap<String, String> map = null;
        try {
            map = new HashMap<>();
            map.put("x-access-token", SharedPrefUtils.getAlmeniaToken(context));
        } catch (Exception e) {
            map = null;
        }
        return map;
    }
}
