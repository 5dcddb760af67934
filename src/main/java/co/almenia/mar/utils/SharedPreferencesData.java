/*
 * Keeps a small amount of app state in one private preferences file: a user id, the FCM token with
 * a flag for whether it was sent to the server, and a rising notification id. Every accessor opens
 * the file through the two private helpers, so no value is cached in a field and each call reads
 * the file's current contents.
 */
package co.almenia.mar.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesData {

    private static final String APP_PREF = "SheaderPrefferencedData";

    // PREFERENCES
    private static final String FCM_TOKEN = "fcm_token";
    private static final String SEND_TOKEN_TO_SERVER = "send_token_to_server";

    // Notification Data
    private static final String USER_ID = "UserId";
    private static final String NOTIFICATION_ID = "notification_id";

    public SharedPreferencesData() {
    }

    public static int getUserId(Context context) {
        // Returns -1 when no id is stored, including after clearSharedPreferences.
        return getSharedPreferenced(context).getInt(USER_ID, -1);
    }

    public static void setUserId(Context context, int userId) {
        // commit writes synchronously on the calling thread, while the other setters here use
        // apply, which writes in the background.
        getSharedPreferencedEditor(context).putInt(USER_ID, userId).commit();
    }


    // PREFERENCES
    public static String getFcmToken(Context context) {
        // Returns an empty string, not null, when no token has been saved.
        return getSharedPreferenced(context).getString(
                FCM_TOKEN, "");
    }

    public static void setFCMToken(Context context, String token) {

        getSharedPreferencedEditor(context)
                .putString(FCM_TOKEN, token).apply();
    }

    public static boolean isSendTokenToOurServer(Context context) {
        return getSharedPreferenced(context).getBoolean(SEND_TOKEN_TO_SERVER, false);
    }

    public static void sendTokenToOurServer(Context context) {
        getSharedPreferencedEditor(context)
                .putBoolean(SEND_TOKEN_TO_SERVER, true)
                .apply();

    }

    public static void deleteTokenToServer(Context context) {
        getSharedPreferencedEditor(context)
                .putBoolean(SEND_TOKEN_TO_SERVER, false)
                .apply();

    }


    public static int getNotificationId(Context context) {
        // Reads the counter and stores the next value, so the first call returns 1, then 2, then
        // 3. apply updates the in-memory copy at once, so the next call already sees the
        // increment.
        int id = getSharedPreferenced(context).getInt(NOTIFICATION_ID, 1);
        getSharedPreferencedEditor(context).putInt(NOTIFICATION_ID, id + 1).apply();
        return id;
    }

    //Private methodes

    private static SharedPreferences getSharedPreferenced(Context context) {
        return context.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getSharedPreferencedEditor(Context context) {

        return context.
                getSharedPreferences(APP_PREF, Context.MODE_PRIVATE)
                .edit();
    }

    /**
     * Removes every key in this file, so the user id reads -1 again, the sent flag reads false and
     * the notification counter restarts at 1.
     */
    public static void clearSharedPreferences(Context context) {
        getSharedPreferencedEditor(context).clear().apply();
    }
}
