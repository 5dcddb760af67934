// Stand-in for Fabric's Crashlytics (com.crashlytics.sdk.android:crashlytics, not served): the user
// identifier is logged through android.util.Log, nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }
}
