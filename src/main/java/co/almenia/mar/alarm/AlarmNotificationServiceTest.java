/*
 * Shows a test reminder notification when an alarm fires, but only while the user is logged in and
 * the "offline_test" preference is on. The body extra holds the test id and text joined by TEST,
 * and the header extra holds a "yyyy-MM-dd HH:mm:ss" time. onHandleIntent splits the body and
 * parses the time. If that time is still ahead, it posts a notification that opens MainActivity
 * with the test id. buildNotification depends on playSound having been set by onHandleIntent
 * first.
 */
package co.almenia.mar.alarm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import co.almenia.mar.R;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Alarm Notification Service Test : Intent Service when launched creates a default notification to be displayed to the user.
 */
public class AlarmNotificationServiceTest extends IntentService {
    /**
     * Marker between the test id and the text in the body extra.
     */
    public static final String TEST = "TEST";

    public AlarmNotificationServiceTest() {
        super(AlarmNotificationServiceTest.class.getName());
    }

    public static String testTime = "Test_Time";
    /**
     * Key for the time extra. AlarmReceiverClass and AlarmReceiverTest both copy their extras
     * under this key and currentNotifBody.
     */
    public static String currentNotifHeader = "Current Notification Header";
    public static String currentNotifBody = "Current Notification Body";
    private boolean playSound;
    private boolean vibrate;
    private boolean remindTest;
    private Intent target_intent;

    // When a notification is received , this method is called
    @Override
    protected void onHandleIntent(Intent intent) {
        if (Utils.isLoggedIn(this)) {
            playSound = !SharedPrefUtils.getSharedPref(getApplicationContext(), "silent", false);
            vibrate = SharedPrefUtils.getSharedPref(getApplicationContext(), "vibration", false);
            remindTest = SharedPrefUtils.getSharedPref(getApplicationContext(), "offline_test", false);
            // With the test reminder preference off, nothing happens, not even a log entry.
            if (remindTest) {
                String notificationHeader = getString(R.string.test_reminder);
                String notificationBody = intent.getStringExtra(currentNotifBody);
                // Everything before the first "TEST" is the id and everything after it is the
                // text: "42TESTPhysics mock" gives id "42" and text "Physics mock".
                int testIndex = notificationBody.indexOf(TEST);
                String mTestId = notificationBody.substring(0, testIndex);
                notificationBody = notificationBody.substring(testIndex + TEST.length(), notificationBody.length());
                String notificationTime = intent.getStringExtra(currentNotifHeader);
                Calendar cal = Calendar.getInstance();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = sdf.parse(notificationTime);
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Posts only if the test time is still in the future. If parsing failed, cal holds
                // the time taken just before the parse, and the later getInstance() is not before
                // it, so nothing is shown.
                if (Calendar.getInstance().getTime().before(cal.getTime())) {
                    if (vibrate) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(2000);
                    }

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    target_intent = new Intent(getApplicationContext(), MainActivity.class);
                    target_intent.putExtra("NotificationMessage", "test_time");
                    target_intent.putExtra("TestId", mTestId);
                    target_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    // The time-based request code keeps each reminder's PendingIntent and its test
                    // id separate under FLAG_UPDATE_CURRENT.
                    PendingIntent notification_intent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), target_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder notificationPopup = buildNotification(notification_intent, notificationHeader, notificationBody);
                    // Random id from 1 to 100; a later reminder replaces an earlier one only if
                    // the ids collide.
                    notificationManager.notify(new Random().nextInt(100) + 1, notificationPopup.build());
                } else {
                    // A test time that has already passed is only logged.
                    Log.d(AlarmNotificationServiceTest.class.getName(), "Cancel Notification Manually");
                }
            }
        }

    }


    /**
     * To build the notification
     */
    public NotificationCompat.Builder buildNotification(PendingIntent pendingIntent, String notificationHeader, String notificationBody) {

        // To Style the notification text
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(notificationBody);
        bigText.setBigContentTitle(notificationHeader);


        // To build the pop up
        NotificationCompat.Builder returnPopup = new NotificationCompat.Builder(this);
        // The trailing build() result is unused; the builder is returned so the sound can be added
        // below.
        returnPopup.setContentTitle(notificationHeader)
                .setContentText(notificationBody)
                .setStyle(bigText)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(getIcon())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .build();
        // Sound is added only on Jelly Bean and later, with the "silent" preference off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && playSound) {
            // For playing the sound
            returnPopup.setSound(getSound());
        }
        return returnPopup;
    }

    private Uri getSound() {
        // Falls back to the alarm, then the ringtone sound

        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alert == null) {
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        // Can be null when no notification, alarm or ringtone default exists.
        return alert;
    }

    private int getIcon() {
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Lollipop and later use the silhouette drawable; earlier versions use the launcher icon.
        return useWhiteIcon ? R.drawable.ic_silhoutte : R.mipmap.ic_launcher;
    }

}
