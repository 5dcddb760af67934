package co.almenia.mar.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import co.almenia.mar.model.ClassReminderRes.BatchTimingClassReminder;
import co.almenia.mar.model.ClassReminderRes.BatchTimingsModel;
import co.almenia.mar.model.TestDeadLineRes.TestDeadLines;
import co.almenia.mar.model.TestDeadLineRes.TestDeadLinesModel;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Apis;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Sets the reminder alarms that Utils.removeAlarms cancels: fetches student/testDeadlines and
 * student/batchTimings, keeps each answer under "testDeadlines" / "classReminder", and arms one
 * alarm per test and one weekly alarm per class slot, at the time of day picked in Settings
 * ("alert_time_test" / "alert_time_class", minutes since midnight). The alarms are built like the
 * cancel code builds them, and carry the header and body the notification services read.
 */
public class AlarmScheduler {

    private static final String TAG = AlarmScheduler.class.getName();

    /**
     * Fetches both lists and re-arms the alarms. When a fetch fails, the alarms are re-armed from the
     * last stored answer, so a changed reminder time still applies.
     */
    public static void setAlarms(Context context) {
        if (!Utils.isLoggedIn(context)) {
            return;
        }
        fetch(context.getApplicationContext(), Apis.testDeadlines, Constant.PARAM_TEST_DEADLINES);
        fetch(context.getApplicationContext(), Apis.batchTimings, Constant.PARAM_CLASS_REMINDER);
    }

    private static void fetch(final Context context, String url, final String prefKey) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optInt("code") == 200) {
                            // The old alarms are cancelled from the old answer before it is replaced.
                            applyStoredAlarms(context, prefKey, false);
                            SharedPrefUtils.setSharedPref(context, prefKey, response.toString());
                        } else {
                            Log.d(TAG, prefKey + ": " + response.optString("message"));
                        }
                        applyStoredAlarms(context, prefKey, true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, prefKey + ": " + error);
                        applyStoredAlarms(context, prefKey, true);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getAlmeniaToken(context));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
        VolleySingleton.getInstance().getRequestQueue().add(request);
    }

    /** Cancels (arm false) or arms the alarms of the answer stored under prefKey. */
    private static void applyStoredAlarms(Context context, String prefKey, boolean arm) {
        String json = SharedPrefUtils.getSharedPref(context, prefKey, "");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        if (prefKey.equals(Constant.PARAM_TEST_DEADLINES)) {
            TestDeadLinesModel model = new Gson().fromJson(json, TestDeadLinesModel.class);
            if (model != null && model.getData() != null) {
                if (arm) {
                    setAlarmForTests(context, model.getData());
                } else {
                    Utils.cancelAlarmForTests(context, model.getData());
                }
            }
        } else {
            BatchTimingsModel model = new Gson().fromJson(json, BatchTimingsModel.class);
            if (model != null && model.getData() != null) {
                if (arm) {
                    setAlarmForClass(context, model.getData());
                } else {
                    Utils.cancelAlarmForClass(context, model.getData());
                }
            }
        }
    }

    /**
     * One alarm per test, at the reminder time on the last day before its deadline (the deadline's
     * own day when the reminder time comes earlier). Tests whose reminder moment has passed get none.
     * Header: the deadline, local "yyyy-MM-dd HH:mm:ss"; body "<id>TEST<text>".
     */
    public static void setAlarmForTests(Context context, List<TestDeadLines> testDeadLinesList) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int reminderMinutes = getReminderMinutes(context, Constant.PARAM_TEST_DEADLINES_TIME);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (TestDeadLines test : testDeadLinesList) {
            Date deadline;
            try {
                deadline = utc.parse(String.valueOf(test.getDeadline()));
            } catch (ParseException e) {
                Log.d(TAG, "bad deadline " + test.getDeadline());
                continue;
            }
            Calendar reminder = Calendar.getInstance();
            reminder.setTime(deadline);
            setMinuteOfDay(reminder, reminderMinutes);
            if (!reminder.getTime().before(deadline)) {
                reminder.add(Calendar.DAY_OF_MONTH, -1);
            }
            if (reminder.getTimeInMillis() <= System.currentTimeMillis()) {
                continue;
            }
            int minutesLeft = (int) ((deadline.getTime() - reminder.getTimeInMillis()) / 60000);

            Intent alarm_intent = new Intent(context, AlarmReceiverTest.class);
            alarm_intent.setData(Uri.parse("almenia://" + test.getId()));
            alarm_intent.setAction(test.getId() + "");
            alarm_intent.putExtra(AlarmNotificationServiceTest.currentNotifHeader, local.format(deadline));
            alarm_intent.putExtra(AlarmNotificationServiceTest.currentNotifBody, test.getId() + AlarmNotificationServiceTest.TEST
                    + test.getTestName() + ": deadline in " + Utils.notificationTimeString(minutesLeft / 60, minutesLeft % 60));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), pendingIntent);
            }
        }
    }

    /**
     * One weekly alarm per class slot, at the reminder time on the class's day (in the device's
     * zone; the server's times are Indian time). A slot that starts before the reminder time gets
     * none, as AlarmNotificationServiceClass shows nothing after the class has begun.
     * Header "<HH:mm>@<Calendar day>", body "<batchId>@<text>"; keyed by batch id and server day + 1.
     */
    public static void setAlarmForClass(Context context, List<BatchTimingClassReminder> batchTimings) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int reminderMinutes = getReminderMinutes(context, Constant.PARAM_CLASS_DEADLINES_TIME);
        SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm");

        for (BatchTimingClassReminder timing : batchTimings) {
            int day = timing.getDay() + 1;
            Calendar classStart = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            try {
                String[] start = timing.getStart().split(":");
                classStart.set(Calendar.DAY_OF_WEEK, day);
                classStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
                classStart.set(Calendar.MINUTE, Integer.parseInt(start[1]));
                classStart.set(Calendar.SECOND, 0);
                classStart.set(Calendar.MILLISECOND, 0);
            } catch (RuntimeException e) {
                Log.d(TAG, "bad start " + timing.getStart());
                continue;
            }
            Calendar classLocal = Calendar.getInstance();
            classLocal.setTimeInMillis(classStart.getTimeInMillis());
            Calendar reminder = (Calendar) classLocal.clone();
            setMinuteOfDay(reminder, reminderMinutes);
            if (reminder.after(classLocal)) {
                continue;
            }
            int minutesLeft = (int) ((classLocal.getTimeInMillis() - reminder.getTimeInMillis()) / 60000);
            while (reminder.getTimeInMillis() <= System.currentTimeMillis()) {
                reminder.add(Calendar.DAY_OF_MONTH, 7);
            }

            Intent alarm_intent = new Intent(context, AlarmReceiverClass.class);
            alarm_intent.setData(Uri.parse("almenia://" + timing.getBatchId() + day));
            alarm_intent.setAction(timing.getBatchId() + day + "");
            alarm_intent.putExtra(AlarmNotificationServiceClass.currentNotifHeader, hourMinute.format(classLocal.getTime())
                    + AlarmNotificationServiceClass.SPLIT + classLocal.get(Calendar.DAY_OF_WEEK));
            alarm_intent.putExtra(AlarmNotificationServiceClass.currentNotifBody, timing.getBatchId() + AlarmNotificationServiceClass.SPLIT
                    + timing.getBatchName() + " starts in " + Utils.notificationTimeString(minutesLeft / 60, minutesLeft % 60));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarm_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, reminder.getTimeInMillis(), Constant.SEVEN_DAY_MILLIS, pendingIntent);
        }
    }

    /**
     * The reminder time picked in Settings, minutes since midnight (0 when none was picked).
     */
    private static int getReminderMinutes(Context context, String prefKey) {
        String minutes = SharedPrefUtils.getSharedPref(context, prefKey, "");
        return TextUtils.isEmpty(minutes) ? 0 : Integer.parseInt(minutes);
    }

    private static void setMinuteOfDay(Calendar calendar, int minutes) {
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
