/*
 * Static helpers shared across the app's screens: they hide the keyboard, check the network and
 * Play Services, open files, links, the dialler and the store page, show toasts, snackbars and a
 * single app-wide progress spinner, and turn server timestamps into display strings. The only
 * shared state is the static progressDialog, so showProgressDialog and dismissProgressDialog work
 * as a pair, and a second show replaces the first. Several date helpers parse a UTC string, move
 * the instant forward by TIME_DIFF, then format it, returning null on failure, while the timestamp
 * parsers return an empty string instead. removeAlarms reads cached JSON of test deadlines and
 * class reminders from shared preferences and passes the parsed lists to the two cancel methods,
 * which rebuild matching pending intents so AlarmManager can drop those alarms.
 */
package co.almenia.mar.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.alarm.AlarmReceiverClass;
import co.almenia.mar.alarm.AlarmReceiverTest;
import co.almenia.mar.baseclass.ShowDialogFragment;
import co.almenia.mar.model.BatchTiming;
import co.almenia.mar.model.ClassReminderRes.BatchTimingClassReminder;
import co.almenia.mar.model.ClassReminderRes.BatchTimingsModel;
import co.almenia.mar.model.TestDeadLineRes.TestDeadLines;
import co.almenia.mar.model.TestDeadLineRes.TestDeadLinesModel;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {


    /*Hide Keyboard*/
    public static void hideKeyboard(View view) {
        // The view is dereferenced without a check, so a null view throws here; hideKeyboardIfOpen
        // is the variant that tolerates null.
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 sets no restriction, so the keyboard is hidden whether it was opened explicitly
        // or implicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*Check if Google Play Services is available or not*/
    public static boolean checkPlayServices(Activity context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Any code other than SUCCESS, such as a missing, outdated or disabled Play Services
        // install, counts as unavailable.
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // 9000 is the request code the error dialog reports back to the activity's
                // onActivityResult once the user acts on it.
                googleAPI.getErrorDialog(context, result,
                        9000).show();
            } else {
                Log.i("Google Play Services", "This device is not supported.");
            }
            // False is returned both when a dialog was offered and when the device cannot be
            // fixed, so callers must not assume the problem is resolved afterwards.
            return false;
        }
        return true;
    }

    /*Check Internet Connectivity*/
    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /* date converter*/
    public static String dateConvertFormat(String deadline, String currentDateFormat) {
        // Stays null if parsing or formatting throws, so callers must handle a null result.
        String convertDate = null;
        SimpleDateFormat format = new SimpleDateFormat(currentDateFormat);
        try {
            SimpleDateFormat smpl = new SimpleDateFormat("EE, d MMM | hh:mm aa");
            // The input is read as UTC, so the parsed Date holds the true instant.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dd = format.parse(deadline);
            // TIME_DIFF is 19800000 ms, that is 5 × 3,600,000 + 30 × 60,000, which moves the
            // instant forward five and a half hours.
            dd.setTime(dd.getTime() + TIME_DIFF);
            smpl.setTimeZone(TimeZone.getTimeZone("UTC+05:30"));

            // The output pattern gives a short weekday, day, short month, a literal bar and a
            // 12-hour time with marker.
            convertDate = smpl.format(dd);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertDate;
    }

    /*Open File Intent*/
    public static void openFileIntent(Context context, File file) {

        Uri path = Uri.fromFile(file);

        Intent objIntent = new Intent(Intent.ACTION_VIEW);

        // The MIME type is picked by substring search over the whole absolute path, so a matching
        // extension anywhere in it, even in a folder name, selects that branch; ".docx" and
        // ".pptx" are already caught by their shorter ".doc" and ".ppt" checks.
        if (file.getAbsolutePath().contains(".doc") || file.getAbsolutePath().contains(".docx")) {
            // Word document
            objIntent.setDataAndType(path, "application/msword");
        } else if (file.getAbsolutePath().contains(".pdf")) {
            // PDF file
            objIntent.setDataAndType(path, "application/pdf");
        } else if (file.getAbsolutePath().contains(".ppt") || file.getAbsolutePath().contains(".pptx")) {
            // Powerpoint file
            objIntent.setDataAndType(path, "application/vnd.ms-powerpoint");
        } else if (file.getAbsolutePath().contains(".xls") || file.getAbsolutePath().contains(".xlsx")) {
            // Excel file
            objIntent.setDataAndType(path, "application/vnd.ms-excel");
        } else if (file.getAbsolutePath().contains(".rtf")) {
            // RTF file
            objIntent.setDataAndType(path, "application/rtf");
        } else if (file.getAbsolutePath().contains(".jpg") || file.getAbsolutePath().contains(".jpeg") || file.getAbsolutePath().contains(".png")) {
            // Image file
            objIntent.setDataAndType(path, "image/jpeg");
        } else if (file.getAbsolutePath().contains(".txt")) {
            // Text file
            objIntent.setDataAndType(path, "text/plain");
        } else {
            // Unknown extensions fall back to a wildcard type, letting any viewer that accepts
            // generic data offer itself.
            objIntent.setDataAndType(path, "*/*");
        }
        // Checking for a handler first avoids the ActivityNotFoundException that startActivity
        // would throw when no app accepts this type.
        if (objIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(objIntent);
        } else {
            Toast.makeText(context, "No app found to open the File.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows a one-button dialog whose button sends the user to this app's store page and closes
     * the dialog.
     */
    public static void displayAppUpdateDialog(final Context context) {
        try {

            ShowDialogFragment appUpdateDialog = new ShowDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", context.getString(R.string.strAppUpdate));
            args.putString("message", context.getString(R.string.strAppUpdateMessage));
            args.putString("button_text", "UPDATE");
            appUpdateDialog.setArguments(args);
            appUpdateDialog.setDialogButtonClickListener(new ShowDialogFragment.onDialogButtonClickListener() {
                @Override
                public void onDialogButtonClicked(Context cnt, ShowDialogFragment dialogFragment) {
                    openUrl(cnt, getPlaystoreURL(cnt));
                    dialogFragment.dismiss();
                }
            });
            // The context must be an AppCompatActivity to reach its fragment manager; any other
            // context throws a ClassCastException, which the catch below only logs.
            appUpdateDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), MainActivity.TAG);
        } catch (Exception e) {
            Log.e(MainActivity.TAG, "ShowErrorDialog: ", e);
        }
    }


    /**
     * Launches a viewer for any URL scheme the platform can resolve, such as the web or market
     * URLs built by getPlaystoreURL.
     */
    public static void openUrl(Context context, String url) {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        urlIntent.setData(Uri.parse(url));
        // checkIntent both starts the activity and reports success, so the toast appears only when
        // no activity could handle the URL.
        if (!checkIntent(context, urlIntent)) {
            Toast.makeText(context, R.string.str_generic_could_not_open_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true once startActivity has returned without an ActivityNotFoundException; no other
     * exception is caught here.
     */
    public static boolean checkIntent(Context context, Intent intent) {
        boolean b = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            b = false;
        }
        return b;
    }

    public static String getPlaystoreURL(Context context) {
        final String appPackageName = context.getPackageName();
        // The web store URL is the default and works in a browser when the store app is absent.
        String str_url = "https://play.google.com/store/apps/details?id=" + appPackageName;
        PackageManager pm = context.getPackageManager();
        try {
            // If the Play Store package is installed, the call succeeds and the market scheme is
            // used so the store app opens directly; otherwise NameNotFoundException keeps the web
            // URL.
            pm.getPackageInfo("com.android.vending", 0);
            str_url = "market://details?id=" + context.getPackageName();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return str_url;
    }

    /**
     * The one spinner shown app-wide; it holds the context it was built with until
     * dismissProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;

    /* show progress dialog*/
    public static void showProgressDialog(Context context, String message) {
        // An earlier spinner is closed first so only one is ever shown and none is orphaned when a
        // second call arrives.
        if (progressDialog != null)
            dismissProgressDialog();
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            // Neither the back button nor a tap outside closes it, so every show must be paired
            // with dismissProgressDialog.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        } catch (Exception e) {
            // Showing can fail, for example when the context's window is gone; the error is logged
            // and the field still holds the unshown dialog.
            Log.e("Progress Dialog", e.getMessage());
        }
    }

    /*dismiss progress dialog*/
    public static void dismissProgressDialog() {
        // Dismissing only a visible dialog prevents errors from dismissing one that never showed
        // or was already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("Progress Dialog", e.getMessage());
            } finally {
                progressDialog = null;
            }
        }
        // The field is cleared even when the dialog was not showing, so the next show starts
        // fresh.
        progressDialog = null;
    }


    /*Snack Bar*/
    public static void showSnackBarLong(View view, String message) {
        // A null view is skipped because Snackbar.make needs a view to find its parent layout.
        if (view != null)
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /*Snack Bar*/
    public static void showSnackBarShort(View view, String message) {
        if (view != null)
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /*Toast*/
    public static void showToast(Context context, String message) {
        // A null context is ignored, so calls from a detached screen do nothing instead of
        // crashing.
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as showToast but with the longer display duration.
     */
    public static void showToastLong(Context context, String message) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /*format date into month format from xprepmar timestamp*/
    public static String parseMonthFromTimestamp(String timestamp) {
        // Expects the server layout year-month-day hour:minute:second; anything else throws
        // ParseException and yields an empty string.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = simpleDateFormat.parse(timestamp);
            // The "MMMM" pattern gives the full month name in the default locale.
            timestamp = String.valueOf(DateFormat.format("MMMM", date));
        } catch (ParseException e) {
            e.printStackTrace();
            timestamp = "";
        }
        return timestamp;
    }

    /*format date into yyyy format from xprepmar timestamp*/
    public static String parseYearFromTimestamp(String timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = simpleDateFormat.parse(timestamp);
            // Only the four-digit year of the parsed timestamp is kept.
            timestamp = String.valueOf(DateFormat.format("yyyy", date));
        } catch (ParseException e) {
            e.printStackTrace();
            timestamp = "";
        }
        return timestamp;
    }

    /*format date into "MMM dd , hh:mm A" format from xprepmar timestamp*/
    public static String parseFeeHistoryStringFromTimestamp(String timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = simpleDateFormat.parse(timestamp);
            // Only the hour, minute and marker part is upper-cased, so the month abbreviation
            // keeps its normal case.
            String aa = String.valueOf(DateFormat.format("hh:mm A", date)).toUpperCase();
            // The result joins short month, two-digit day, a spaced comma and the time, for
            // example a 9:05 evening entry ends in "09:05 PM".
            timestamp = String.valueOf(DateFormat.format("MMM", date)) + " " + String.valueOf(DateFormat.format("dd", date)) + " , " + aa;
        } catch (ParseException e) {
            e.printStackTrace();
            timestamp = "";
        }
        return timestamp;
    }

    /*Get Color depending upon subject code*/
    public static int getColorCode(int subject) {
        // Codes 1 to 36 each map to a fixed colour and any other code, including 0 and negatives,
        // takes the default; some codes share a colour, such as 23 and 24.
        int color;
        switch (subject) {
            case 1:
                color = Color.parseColor("#81D4FA");
                break;
            case 2:
                color = Color.parseColor("#F06292");
                break;
            case 3:
                color = Color.parseColor("#81C784");
                break;
            case 4:
                color = Color.parseColor("#90A4AE");
                break;
            case 5:
                color = Color.parseColor("#78909C");
                break;
            case 6:
                color = Color.parseColor("#66BB6A");
                break;
            case 7:
                color = Color.parseColor("#EC407A");
                break;
            case 8:
                color = Color.parseColor("#4FC3F7");
                break;
            case 9:
                color = Color.parseColor("#F44336");
                break;
            case 10:
                color = Color.parseColor("#E53935");
                break;

            case 11:
                color = Color.parseColor("#B32F2F");//Maroon Red
                break;
            case 12:
                color = Color.parseColor("#C62828");//Maroon Red
                break;
            case 13:
                color = Color.parseColor("#B71C1C");//Maroon Red
                break;
            case 14:
                color = Color.parseColor("#29B6F6");
                break;
            case 15:
                color = Color.parseColor("#03A9F4");
                break;
            case 16:
                color = Color.parseColor("#039BE5");
                break;
            case 17:
                color = Color.parseColor("#0288D1");
                break;
            case 18:
                color = Color.parseColor("#0277BD");
                break;
            case 19:
                color = Color.parseColor("#66BB6A");
                break;
            case 20:
                color = Color.parseColor("#4CAF50");
                break;
            case 21:
                color = Color.parseColor("#43A047");
                break;
            case 22:
                color = Color.parseColor("#607D8B");
                break;
            case 23:
                color = Color.parseColor("#546E7A");
                break;
            case 24:
                color = Color.parseColor("#546E7A");
                break;
            case 25:
                color = Color.parseColor("#5C6BC0");//Indigo
                break;
            case 26:
                color = Color.parseColor("#303F9F");//Indigo
                break;
            case 27:
                color = Color.parseColor("#26A69A");//Teal
                break;
            case 28:
                color = Color.parseColor("#00695C");//Teal
                break;
            case 29:
                color = Color.parseColor("#4CAF50");
                break;
            case 30:
                color = Color.parseColor("#2E7D32");
                break;
            case 31:
                color = Color.parseColor("#FF9800");
                break;
            case 32:
                color = Color.parseColor("#EF6C00");
                break;
            case 33:
                color = Color.parseColor("#FFEB3B");
                break;
            case 34:
                color = Color.parseColor("#FBC02D");
                break;
            case 35:
                color = Color.parseColor("#FF7043");
                break;
            case 36:
                color = Color.parseColor("#E64A19");
                break;
            default:
                color = Color.parseColor("#1e4a57");
                break;

        }

        return color;
    }

    /**
     * 5 hours × 3,600,000 ms plus 30 minutes × 60,000 ms gives 19,800,000 ms, the offset the UTC
     * converters add to each parsed instant.
     */
    public static final long TIME_DIFF = 19800000;// 5hrs 30 minutes


    /*Convert given UTC time to Indian time*/
    public static String getTimeFromUTC(String llDate) {
        Date newDate = null;
        // The input is read as UTC and the same instant is formatted again in the Asia/Calcutta
        // zone below, so only the wall-clock fields change.
        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            newDate = format.parse(llDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        SimpleDateFormat destFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");

        destFormat.setTimeZone(tz);
        return destFormat.format(newDate);
    }

    /*Check if the user is logged in or not*/
    public static boolean isLoggedIn(Context context) {
        // Logged-in means a non-empty token is stored; the empty default covers the case where
        // none was ever saved.
        String token = SharedPrefUtils.getSharedPref(context, "token", "");
        return token != null && (!token.isEmpty());
    }


    /**
     * Loads a remote image with disk and memory caching and uses the given drawable as the failure
     * and loading placeholder.
     */
    public static void setImageFromUrl(ImageView imageView, String url, TextDrawable default_drawable) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder
                .showImageOnFail(default_drawable)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        // The loading placeholder is set only when a drawable is given, so a null drawable leaves
        // the view's current image in place while loading.
        if (default_drawable != null) {
            builder.showImageOnLoading(default_drawable);
        }
        DisplayImageOptions options = builder.build();

        // A null or empty URL skips the loader and shows the default drawable at once.
        if (url != null && (!url.equals(""))) {
            ImageLoader.getInstance().displayImage(url, imageView, options);
        } else {
            imageView.setImageDrawable(default_drawable);
        }
    }


    /**
     * Builds a round avatar of up to two initials, coloured from the name, for people without a
     * picture.
     */
    public static TextDrawable getNameDrawable(String name) {
        TextDrawable drawable;

        try {

            // A missing name becomes "X S", which yields the initials "XS".
            if (name == null || name.equals(""))
                name = "X S";

            // pick a color derived from the name
            int color = ColorGenerator.MATERIAL.getColor(name);

            String final_name = "";
            // The name is split on runs of whitespace and the first letter of the first two words
            // is kept, so "alpha beta gamma" gives "AB".
            final String[] caps = name.split("\\s+");
            for (int i = 0; i < caps.length; i++) {
                if (i < 2) {
                    final_name += caps[i].substring(0, 1).toUpperCase();
                }
            }
            // generate round drawable for name
            drawable = TextDrawable.builder()
                    .buildRound(final_name, color);

        } catch (Exception ex) {
            // Any failure, such as an empty first word when the name begins with whitespace, falls
            // back to "XS" on a fixed blue.
            drawable = TextDrawable.builder()
                    .buildRound("XS", Color.parseColor("#218cf0"));
        }
        return drawable;
    }


    /**
     * Like getNameDrawable but with caller-supplied text and background colours, both given as
     * strings Color.parseColor can read.
     */
    public static TextDrawable getNameDrawableWithColor(String name, String text_color, String drawable_color) {
        TextDrawable drawable;


        if (name == null || name.equals(""))
            name = "X";
        // Trimming keeps leading spaces from producing an empty first word before the split.
        name = name.trim();

        String final_name = "";
        final String[] caps = name.split("\\s+");
        for (int i = 0; i < caps.length; i++) {
            if (i < 2) {
                final_name += caps[i].substring(0, 1).toUpperCase();
            }
        }
        // generate round drawable for name

        drawable = TextDrawable.builder()
                .beginConfig()
                .textColor(Color.parseColor(text_color))
                .endConfig()
                .buildRound(final_name, Color.parseColor(drawable_color));

        return drawable;
    }


    /*parse month string for presentation screen*/
    public static String parseMonthFromDate(String date) {
        // Expects year, month and day separated by hyphens; fewer than three parts or non-numeric
        // parts throw.
        String[] strings = date.split("-");
        Calendar calendar = Calendar.getInstance();
        int year = Integer.parseInt(strings[0]);
        // Calendar months are zero-based, so a month part of "03" becomes index 2.
        int month = Integer.parseInt(strings[1]) - 1;
        int day = Integer.parseInt(strings[2]);

        SimpleDateFormat monthName = new SimpleDateFormat("MMM");

        calendar.set(year, month, day);

        // "MMM" gives the short month name in the default locale.
        return monthName.format(calendar.getTime());
    }


    /*parse year string for presentation screen*/
    public static String parseYearFromDate(String date) {
        // Same parsing as parseMonthFromDate, but only the four-digit year is formatted.
        String[] strings = date.split("-");
        Calendar calendar = Calendar.getInstance();
        int year = Integer.parseInt(strings[0]);
        int month = Integer.parseInt(strings[1]) - 1;
        int day = Integer.parseInt(strings[2]);

        SimpleDateFormat yearName = new SimpleDateFormat("yyyy");

        calendar.set(year, month, day);

        return yearName.format(calendar.getTime());
    }

    public static String getVersionInfo(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The versionName from the build config is returned; an empty string means the package
            // lookup failed.
            version = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * Pads single-digit values with a leading zero, so "7" gives "07" while "12" is returned
     * unchanged; text that is not an integer throws NumberFormatException.
     */
    public static String getTwoDigitString(String number) {
        int no = Integer.parseInt(number);
        if (no < 10) {
            return "0" + no;
        } else {
            return number;
        }

    }


    /**
     * Builds a human duration from hours and minutes with singular and plural words, for example
     * (0, 1) gives "1 minute", (1, 0) gives "1 hour" and (2, 30) gives "2 hours 30 minutes".
     */
    public static String notificationTimeString(int hour, int minute) {
        String timeMessage;
        if (hour == 0) {
            // for time less than 1 hour only
            if (minute == 1) {

                timeMessage = "1 minute";
            } else {

                timeMessage = minute + " minutes";
            }
        } else {

            // for time of 1 hour or more
            if (hour == 1) {

                timeMessage = "1 hour";
            } else {

                timeMessage = hour + " hours";
            }

            // A zero minute part is left out when hours are present, so (3, 0) gives just "3
            // hours".
            if (minute != 0) {

                // append the remaining minutes
                if (minute == 1) {

                    timeMessage = timeMessage + " 1 minute";
                } else {

                    timeMessage = timeMessage + " " + minute + " minutes";
                }
            }

        }
        return timeMessage;
    }


    /**
     * AlarmManager cancels an alarm only when the PendingIntent matches in receiver class, data,
     * action and request code, so these fields must mirror those used when the test alarms were
     * set.
     */
    public static void cancelAlarmForTests(Context context, List<TestDeadLines> testDeadLinesList) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int pos = 0; pos < testDeadLinesList.size(); pos++) {
            TestDeadLines testDeadLines = testDeadLinesList.get(pos);

            Intent alarm_intent = new Intent(context, AlarmReceiverTest.class);
            // The data URI and action both carry the deadline id, which keeps each test's
            // PendingIntent distinct even though every one uses request code 0.
            alarm_intent.setData(Uri.parse("almenia://" + testDeadLines.getId()));
            alarm_intent.setAction(testDeadLines.getId() + "");

            PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(cancelIntent);

        }
    }

    /**
     * Cancels the class reminder alarms whose keys are built from batch id and day, with the same
     * matching rules as cancelAlarmForTests.
     */
    public static void cancelAlarmForClass(Context context, List<BatchTimingClassReminder> batchTimings) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int pos = 0; pos < batchTimings.size(); pos++) {
            BatchTiming batchTiming = batchTimings.get(pos);
            batchTiming.setDay(batchTiming.getDay() + 1);

            Intent alarm_intent = new Intent(context, AlarmReceiverClass.class);
            alarm_intent.setData(Uri.parse("almenia://" + batchTiming.getBatchId() + batchTiming.getDay()));
            alarm_intent.setAction(batchTiming.getBatchId() + batchTiming.getDay() + "");

            PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(cancelIntent);

        }
    }

    /*Remove all previous alarms*/
    public static void removeAlarms(Context context) {
        // The cached deadlines JSON is read back so the alarms set from it can be found and
        // cancelled; an empty cache skips this part.
        String oldResponseTest = SharedPrefUtils.getSharedPref(context, "testDeadlines", "");

        if (!TextUtils.isEmpty(oldResponseTest)) {
            TestDeadLinesModel oldTestDeadLinesModel = new Gson().fromJson(oldResponseTest, TestDeadLinesModel.class);
            if (oldTestDeadLinesModel != null) {
                if (oldTestDeadLinesModel.getData() != null) {
                    Utils.cancelAlarmForTests(context, oldTestDeadLinesModel.getData());
                }
            }
        }
        String oldResponseClass = SharedPrefUtils.getSharedPref(context, "classReminder", "");
        if (!TextUtils.isEmpty(oldResponseClass)) {

            // Gson builds the model from the cached class reminder JSON; a null model or a null
            // data list means there is nothing to cancel.
            BatchTimingsModel batchTimingsModel = new Gson().fromJson(oldResponseClass, BatchTimingsModel.class);
            if (batchTimingsModel != null) {
                if (batchTimingsModel.getData() != null) {
                    Utils.cancelAlarmForClass(context, batchTimingsModel.getData());
                }
            }
        }

    }


    /*Hide Keyboard*/
    public static void hideKeyboardIfOpen(View view) {

        // A null view is ignored, unlike hideKeyboard.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    public static boolean containsIgnoreCase(String src, String what) {
        // Both arguments must be non-null; an empty search string counts as found.
        final int length = what.length();
        if (length == 0)
            return true; // Empty string is contained

        final char firstLo = Character.toLowerCase(what.charAt(0));
        final char firstUp = Character.toUpperCase(what.charAt(0));

        // Scanning runs from the last start position that can still fit the whole search string
        // down to 0; if the search string is longer than src the loop never runs and false is
        // returned.
        for (int i = src.length() - length; i >= 0; i--) {
            // Quick check before calling the more expensive regionMatches() method:
            final char ch = src.charAt(i);
            // Comparing the first character in both cases skips positions cheaply before the full
            // case-insensitive regionMatches call.
            if (ch != firstLo && ch != firstUp)
                continue;

            if (src.regionMatches(true, i, what, 0, length))
                return true;
        }

        return false;
    }

    public static String getDateString(Context context, String time) {
        String date = null;
        String timeFormatString = context.getString(R.string.time_format_date_chat);
        // Drops the trailing time part and the single separator before it, whose length follows
        // the format string; for a 16-character input and a 5-character format, the first 10
        // characters are kept.
        int index = time.length() - (timeFormatString.length() + 1);
        date = time.substring(0, index);
        return date;
    }

    public static String getCurrentTime(String dateFormat) {
        // Formats the current moment in the device's default time zone and locale with the
        // caller's pattern.
        java.text.DateFormat dateFormat1 = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        return dateFormat1.format(cal.getTime());
    }

    /**
     * Like dateConvertFormat but with a caller-chosen output pattern; null is returned if parsing
     * or formatting fails.
     */
    public static String timeConvertFromUTC(String deadline, String currentDateFormat, String targetDateFormat) {
        String convertDate = null;
        SimpleDateFormat smpl = new SimpleDateFormat(currentDateFormat, Locale.getDefault());
        try {
            SimpleDateFormat smpl1 = new SimpleDateFormat(targetDateFormat, Locale.getDefault());
            smpl.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dd = smpl.parse(deadline);
            // The same TIME_DIFF shift as the other UTC converters is applied before formatting.
            dd.setTime(dd.getTime() + TIME_DIFF);
            smpl1.setTimeZone(TimeZone.getTimeZone("UTC+05:30"));
            convertDate = smpl1.format(dd);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertDate;
    }

    /**
     * Returns true only when both strings parse with R.string.date_format, fall in the same
     * calendar year and biggerDate lies exactly one day after smallerDate.
     */
    public static boolean isYesterdayDate(Context context, String biggerDate, String smallerDate) {
        try {
            Calendar c1 = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
            c1.setTime(simpleDateFormat.parse(biggerDate));
            Calendar c2 = Calendar.getInstance();
            c2.setTime(simpleDateFormat.parse(smallerDate));

            // tempDayInYearSmaller holds biggerDate's day of year and tempDayInYearBigger holds
            // smallerDate's day plus one, so day 45 against day 44 in one year matches.
            int tempDayInYearSmaller = c1.get(Calendar.DAY_OF_YEAR);
            int tempDayInYearBigger = c2.get(Calendar.DAY_OF_YEAR);
            tempDayInYearBigger = tempDayInYearBigger + 1;
            if ((c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (tempDayInYearSmaller == tempDayInYearBigger))
                return true; // Yesterday
        } catch (Exception e) {
            // A date that fails to parse ends up here and the method reports false.
            e.printStackTrace();
        }
        return false;
    }

    public static String getCurrentTimeInUtc(String dateFormat) {
        java.text.DateFormat dateFormat1 = new SimpleDateFormat(dateFormat, Locale.getDefault());
        // Unlike getCurrentTime, the current moment is formatted in UTC, not the device's zone.
        dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        return dateFormat1.format(cal.getTime());
    }

    /**
     * Keeps the trailing time part whose length follows R.string.time_format_time_chat; when the
     * string contains a dot, two extra characters are kept, so an 8-character format takes the
     * last 10.
     */
    public static String getTimeString(Context context, String time) {
        String date = null;
        String timeFormatString = context.getString(R.string.time_format_time_chat);
        int index = time.length();
        if (time.contains(".")) {
            date = time.substring(index - (timeFormatString.length() + 2), index);
        } else {
            date = time.substring(index - (timeFormatString.length()), index);
        }
        return date;
    }

    public static String getDateFromUTC(String deadline, String currentDateFormat) {
        String convertDate = null;
        SimpleDateFormat smpl = new SimpleDateFormat(currentDateFormat);
        try {
            // The output pattern puts two spaces between day, full month name and year.
            SimpleDateFormat smpl1 = new SimpleDateFormat("dd  MMMM  yyyy");
            smpl.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date dd = smpl.parse(deadline);
            dd.setTime(dd.getTime() + TIME_DIFF);
            smpl1.setTimeZone(TimeZone.getTimeZone("UTC+05:30"));
            convertDate = smpl1.format(dd);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertDate;
    }

    /**
     * Splits the string at the given index and places the new text between the halves, so ("abcd",
     * "X", 2) gives "abXcd"; an index outside 0 to length throws.
     */
    public static String insert(String string, String toBeInserted, int indexOfToBeInsertedBefor) {

        String bagBegin = string.substring(0, indexOfToBeInsertedBefor);
        String bagEnd = string.substring(indexOfToBeInsertedBefor);
        return bagBegin + toBeInserted + bagEnd;
    }

    /**
     * Recurses through every nested group so each descendant view gets the same enabled state; the
     * group passed in is left unchanged.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    public static String getCountryZipCode(Context context) {
        String CountryZipCode = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO country code is tried first, then the network's, and "IN" is used when
        // both are empty.
        String CountryID = manager.getSimCountryIso().toUpperCase();
        if (CountryID.equals("")) {
            CountryID = manager.getNetworkCountryIso().toUpperCase();
            if (CountryID.equals(""))
                CountryID = "IN";
        }
        // Each resource entry is split on commas, its second field is compared to the ISO code and
        // its first field is returned; an empty string means no entry matched.
        String[] rl = context.getResources().getStringArray(R.array.CountryCodes);
        for (String s : rl) {
            String[] g = s.split(",");
            if (g[1].trim().equals(CountryID.trim())) {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    public static void copyToClipboard(Context context, String message) {

        // A null or empty message is ignored and no toast is shown.
        if (!TextUtils.isEmpty(message)) {
            try {
                // Below API 11 only the older text ClipboardManager exists; newer versions store a
                // ClipData on the content ClipboardManager.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(message);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copied text", message);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(context, "Message text copied to Clipboard.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void callPhoneNumber(Context context, String phoneNo) {
        try {
            // ACTION_DIAL only opens the dialler with the number filled in, so no call permission
            // is needed and the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNo));
            // When no dialler app resolves, nothing happens and no message is shown.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast(context, "Error calling this number !!");
        }
    }
}
