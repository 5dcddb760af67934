package co.almenia.mar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. The main file (Constant.SHARED_PREF) holds the session and settings and
 * is wiped on log-out; the "unclear" file (Constant.SHARED_PREF_UNCLEAR) keeps what must survive
 * log-out, such as the hints already shown.
 */
public class SharedPrefUtils {

    private static SharedPreferences getPref(final Context context) {
        return context.getSharedPreferences(Constant.SHARED_PREF, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefUnclear(final Context context) {
        return context.getSharedPreferences(Constant.SHARED_PREF_UNCLEAR, Context.MODE_PRIVATE);
    }

    public static String getSharedPref(final Context context, final String key, final String defValue) {
        return getPref(context).getString(key, defValue);
    }

    public static int getSharedPref(final Context context, final String key, final int defValue) {
        return getPref(context).getInt(key, defValue);
    }

    public static boolean getSharedPref(final Context context, final String key, final boolean defValue) {
        return getPref(context).getBoolean(key, defValue);
    }

    public static void setSharedPref(final Context context, final String key, final String value) {
        getPref(context).edit().putString(key, value).apply();
    }

    public static void setSharedPref(final Context context, final String key, final int value) {
        getPref(context).edit().putInt(key, value).apply();
    }

    public static void setSharedPref(final Context context, final String key, final boolean value) {
        getPref(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPrefUnclear(final Context context, final String key, final boolean defValue) {
        return getPrefUnclear(context).getBoolean(key, defValue);
    }

    public static void setSharedPrefUnclear(final Context context, final String key, final boolean value) {
        getPrefUnclear(context).edit().putBoolean(key, value).apply();
    }

    /**
     * The token sent as x-access-token; "" when signed out.
     */
    public static String getAlmeniaToken(final Context context) {
        return getSharedPref(context, "token", "");
    }

    /**
     * Clears the main file only; the unclear file survives log-out.
     */
    public static void deleteSharedPref(final Context context) {
        getPref(context).edit().clear().apply();
    }
}
