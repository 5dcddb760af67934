package co.almenia.mar.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the process. AlmeNiaApplication calls init with the
 * application context before any screen runs, so getInstance() needs no context.
 */
public class VolleySingleton {

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(final Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Builds the queue for this application. A queue left from an earlier application instance is
     * stopped first, so its dispatcher threads do not keep running.
     */
    public static synchronized void init(final Context context) {
        if (instance != null) {
            instance.requestQueue.stop();
        }
        instance = new VolleySingleton(context);
    }

    public static synchronized VolleySingleton getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VolleySingleton.init(Context) was not called");
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
