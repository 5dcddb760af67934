// Stand-in for Freshdesk's Hotline SDK (com.freshdesk:hotline-android, not served): keeps the push token
// it is given and logs calls through android.util.Log; there is no support chat behind it.
package com.freshdesk.hotline;

import android.content.Context;
import android.util.Log;

public class Hotline {

    private static final String TAG = "Hotline";
    private static Hotline instance;
    private String gcmRegistrationToken;

    private Hotline() {
    }

    public static synchronized Hotline getInstance(Context context) {
        if (instance == null) {
            instance = new Hotline();
        }
        return instance;
    }

    public synchronized void updateGcmRegistrationToken(String token) {
        gcmRegistrationToken = token;
        Log.i(TAG, "push token updated: " + (token != null && !token.isEmpty()));
    }

    public static void clearUserData(Context context) {
        Log.i(TAG, "user data cleared");
    }
}
