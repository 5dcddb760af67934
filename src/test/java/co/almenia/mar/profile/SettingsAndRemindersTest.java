/*
 * Drives reminder settings and alarm delivery from start to finish on Robolectric. A signed-in
 * student's MainActivity is launched, and the test waits until AlarmManager holds an alarm whose
 * PendingIntent action names a test or a batch-and-day. That alarm is then delivered by hand,
 * through its receiver and then the service the receiver starts. Switches and the reminder time
 * are set through SettingsActivity's own views and read back through SharedPrefUtils, and the
 * outcome of a delivery depends on those same preferences. Two tests move the device's default
 * time zone, and restoreZone puts back the zone captured when the test instance was built.
 */
package co.almenia.mar.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TimePicker;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.SettingsActivity;
import co.almenia.mar.activities.UserBatchActivity;
import co.almenia.mar.alarm.AlarmNotificationServiceTest;
import co.almenia.mar.alarm.AlarmReceiverTest;
import co.almenia.mar.dialogs.TimePickerDialogFragment;
import co.almenia.mar.utils.SharedPrefUtils;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** P2 settings and P3 reminder alarms (seed: student 101 in batches 11 and 12; test 503 due in 2 days). */
public class SettingsAndRemindersTest extends AppTestBase {

    /**
     * Application context used for preferences, system services and the shadow's record of started
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the instance is built, before any test changes it; JUnit builds a fresh
     * instance for each test, so restoreZone puts back the zone from before that test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by startSession and used afterwards for menu clicks and newIntent; stays null in a test
     * that never calls it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void settingsFromTheMenu_keepSwitchesAndTimes_andAChangedTimeMovesTheAlarms() {
        signIn(STUDENT);
        ScheduledAlarm before = startSession("503");
        // The menu tap only records a start request; the test then starts SettingsActivity itself
        // with the recorded intent.
        shadowOf(main.get()).clickMenuItem(R.id.action_main_settings);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        SettingsActivity settings = start(SettingsActivity.class, open);
        assertEquals("App Version : 1.0", text(settings, R.id.textViewVersion));

        // Each click flips a switch that was off, so the three preferences below read true; the
        // class reminder switch is not touched and stays false.
        settings.findViewById(R.id.reminder_layout_test_switch).performClick();
        settings.findViewById(R.id.silent_mode_switch).performClick();
        settings.findViewById(R.id.vibrate_switch).performClick();
        assertTrue(pref("offline_test"));
        assertTrue(pref("silent"));
        assertTrue(pref("vibration"));
        assertFalse(pref("offline_class"));

        settings.findViewById(R.id.time_change_layout_test).performClick();
        // The fragment can be found by its tag once committed, but its dialog exists only after
        // the fragment has been created, so both are waited for.
        idleUntil(() -> picker(settings) != null && picker(settings).getDialog() != null);
        TimePickerDialogFragment picker = picker(settings);
        TimePicker time = (TimePicker) picker.getDialog().findViewById(R.id.timePickerDialog);
        time.setHour(7);
        time.setMinute(30);
        picker.getDialog().findViewById(R.id.timePickerDialogOk).performClick();
        assertEquals("07:30", text(settings, R.id.reminder_layout_test_time));
        // The time is stored as minutes after midnight: 7 * 60 + 30 = 450.
        assertEquals("450", SharedPrefUtils.getSharedPref(app, "alert_time_test", ""));

        // AlarmChangeEvent: MainActivity (under Settings) sets the alarms again at 07:30.
        ScheduledAlarm[] after = new ScheduledAlarm[1];
        // The array lets the lambda keep the last alarm it found; the wait ends only once the
        // alarm with action 503 is set again with a trigger time other than the one from before
        // the change.
        idleUntil(() -> (after[0] = alarm("503")) != null && after[0].triggerAtTime != before.triggerAtTime);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(after[0].triggerAtTime);
        // Compared as minutes of the day in the default zone, so the date of the new trigger does
        // not matter.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    @Test
    public void aSessionSetsTheClassReminder_whichOpensTheBatch() {
        localTimeAboutNoon();
        signIn(STUDENT);
        // A class two hours from now, reminded one hour before it.
        ZonedDateTime now = ZonedDateTime.now();
        // The slot is expressed in Asia/Kolkata, so its weekday and HH:mm are taken after
        // converting the instant to that zone.
        ZonedDateTime classAt = now.plusHours(2).withZoneSameInstant(ZoneId.of("Asia/Kolkata"));
        // getValue runs from Monday 1 to Sunday 7; % 7 maps Sunday to 0 and keeps Monday to
        // Saturday as 1 to 6.
        int day = classAt.getDayOfWeek().getValue() % 7;
        // A batch with no class that day (one slot per batch and day: the alarm key is batch id + day).
        String batchId = day % 2 == 1 ? "12" : "11";
        stub.StubServers.addClassSlot(batchId, day, classAt.format(DateTimeFormatter.ofPattern("HH:mm:00")), "23:59:00");
        // Minutes after local midnight, one hour from now; with the clock near noon this is about
        // 12 * 60 + 60 = 780, well inside the day.
        int remindAt = now.getHour() * 60 + now.getMinute() + 60;
        SharedPrefUtils.setSharedPref(app, "alert_time_class", String.valueOf(remindAt));
        // Both preferences are set before startSession, because the MainActivity launch there is
        // what sets the alarms in this test.
        SharedPrefUtils.setSharedPref(app, "offline_class", true);

        // The alarm action is the batch id followed by day + 1; for batch 11 on day 2 that is
        // "113".
        ScheduledAlarm alarm = startSession(batchId + (day + 1));
        // Expected trigger: today's local midnight plus remindAt minutes, as epoch milliseconds.
        assertEquals(now.toLocalDate().atStartOfDay(now.getZone()).plusMinutes(remindAt).toInstant().toEpochMilli(),
                alarm.triggerAtTime);
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, so the reminder repeats every week.
        assertEquals(7 * 24 * 3600 * 1000L, alarm.interval);

        // deliver runs the receiver and its service; the notification it returns must exist here.
        Notification shown = deliver(alarm);
        assertEquals("Class reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text names the batch chosen above.
        assertEquals(("11".equals(batchId) ? "Physics XI Morning" : "Mathematics XI") + " starts in 1 hour",
                shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification's PendingIntent is opened by handing its saved intent to the running
        // MainActivity through newIntent.
        main.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        // The start is read from the activity's shadow, which records the UserBatchActivity intent
        // with the batch id extra.
        idleUntil(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent batch = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(UserBatchActivity.class.getName(), batch.getComponent().getClassName());
        assertEquals(batchId, batch.getStringExtra("batchId"));
    }

    @Test
    public void withTestRemindersOff_noNotificationShows() {
        signIn(STUDENT);
        ScheduledAlarm alarm = startSession("503");
        // Test reminders stay off until offline_test is set, so delivering the same alarm posts no
        // notification.
        assertNull(deliver(alarm));

        // deliver cancels earlier notifications, so a notification found now comes from this
        // second delivery.
        SharedPrefUtils.setSharedPref(app, "offline_test", true);
        Notification shown = deliver(alarm);
        assertEquals("Test reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Vectors Test: deadline in "));
        // The content intent reopens MainActivity and carries the message type and the test id.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("test_time", open.getStringExtra("NotificationMessage"));
        assertEquals("503", open.getStringExtra("TestId"));
    }

    @Test
    public void aTestAlarmDeliveredAfterTheTestTime_showsNone() {
        signIn(STUDENT);
        SharedPrefUtils.setSharedPref(app, "offline_test", true);
        ScheduledAlarm alarm = startSession("503");
        // The same alarm, but its test time (the header) a minute ago.
        Intent late = shadowOf(alarm.operation).getSavedIntent();
        // The header uses the yyyy-MM-dd HH:mm:ss pattern in the default zone; a time 60,000 ms in
        // the past must make delivery post nothing.
        late.putExtra(AlarmNotificationServiceTest.currentNotifHeader,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() - 60000));
        assertNull(deliver(late));
    }

    @Test
    public void aTestTimeInTheNoonHour_isAheadAndShows() {
        // With local time near noon, now plus 30 minutes formats to about 12:30 on the same day.
        localTimeAboutNoon();
        signIn(STUDENT);
        SharedPrefUtils.setSharedPref(app, "offline_test", true);
        // As AlarmScheduler sets it, for a test at 12:30 today.
        Intent alarm = new Intent(app, AlarmReceiverTest.class)
                .putExtra(AlarmNotificationServiceTest.currentNotifHeader,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + 30 * 60000))
                .putExtra(AlarmNotificationServiceTest.currentNotifBody, "503TESTVectors Test: deadline in 30 mins");
        // The intent names AlarmReceiverTest as its component, so deliver builds that receiver and
        // runs the service it starts; a notification must be posted.
        assertNotNull(deliver(alarm));
    }

    @Test
    public void vibrateAndSilentReachTheNotification() {
        signIn(STUDENT);
        SharedPrefUtils.setSharedPref(app, "offline_test", true);
        ScheduledAlarm alarm = startSession("503");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With default settings the notification carries a sound and the vibrator stays idle.
        assertNotNull(deliver(alarm).sound);
        assertFalse(shadowOf(vibrator).isVibrating());

        // Started with a null intent; that is enough for its switches to write their preferences.
        SettingsActivity settings = start(SettingsActivity.class, null);
        settings.findViewById(R.id.vibrate_switch).performClick();
        settings.findViewById(R.id.silent_mode_switch).performClick();
        // With both switches on, the next delivery posts a notification without sound and runs the
        // vibrator for 2000 ms.
        assertNull(deliver(alarm).sound);
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
    }

    /** Starts MainActivity as Splash does for a stored session; returns the alarm keyed by action once set. */
    private ScheduledAlarm startSession(String action) {
        // Overwrites main, so later menu clicks and newIntent calls act on this launch.
        main = launch(MainActivity.class, null);
        ScheduledAlarm[] found = new ScheduledAlarm[1];
        // The array carries the match out of the lambda; the wait ends once an alarm with that
        // action is set.
        idleUntil(() -> (found[0] = alarm(action)) != null);
        return found[0];
    }

    private ScheduledAlarm alarm(String action) {
        // Scans the alarms held by the shadow AlarmManager and matches each PendingIntent's saved
        // action; the first match is returned, and null means none is set yet.
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ScheduledAlarm alarm : alarms) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Delivers the alarm as the system does (Robolectric routes no explicit broadcast to a manifest
     * receiver without an intent filter): its receiver, then the service that starts. Returns the
     * notification posted, or null.
     */
    private Notification deliver(Intent fired) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared first, so the notification returned can only come from this delivery.
        notifications.cancelAll();
        // The receiver class is named by the intent's component, built with its no-argument
        // constructor and called directly.
        try {
            ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);
            // The service the receiver started is taken from the application's record of started
            // services.
            Intent started = shadowOf(app).getNextStartedService();
            // The service is created with that same intent before it handles it.
            IntentService service = Robolectric.buildService(
                    Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started).create().get();
            // onHandleIntent is protected, so it is called by reflection; it runs on the test
            // thread instead of a worker thread.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
        } catch (ReflectiveOperationException e) {
            // A class that cannot be found or built fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Only the first notification is returned; null when nothing was posted.
        return all.isEmpty() ? null : all.get(0);
    }

    private Notification deliver(ScheduledAlarm alarm) {
        // Delivers the intent saved in the alarm's PendingIntent.
        return deliver(shadowOf(alarm.operation).getSavedIntent());
    }

    private TimePickerDialogFragment picker(SettingsActivity settings) {
        // Looked up with the class name as tag; null until the dialog has been shown.
        return (TimePickerDialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(TimePickerDialogFragment.class.getName());
    }

    private boolean pref(String key) {
        // Reads a boolean preference, with an unset key read as false.
        return SharedPrefUtils.getSharedPref(app, key, false);
    }

    /** A device zone where it is now about noon, so that "later today" exists whatever the hour. */
    private static void localTimeAboutNoon() {
        // Minutes to add to UTC to reach 12:00. At 18:45 UTC that is 720 - 1125 = -405, giving
        // GMT-06:45; at 03:10 UTC it is 720 - 190 = 530, giving GMT+08:50. Seconds are dropped, so
        // local time lands within a minute of noon, and the offset stays between -11:59 and
        // +12:00.
        int offset = 12 * 60 - (int) (System.currentTimeMillis() / 60000 % (24 * 60));
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }
}
