/*
 * Shows a batch reminder notification when an alarm fires, but only while the user is logged in
 * and the "offline_class" preference is on. The header extra carries "HH:mm@day" and the body
 * extra carries "batchId@text". onHandleIntent splits both on SPLIT and compares them with the
 * current minute of day and weekday. If they match, it vibrates and posts a notification whose tap
 * opens MainActivity with the batch id. buildNotification reads the playSound field that
 * onHandleIntent sets just before, so it must run after those preference reads.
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
 * Alarm Notification Service Class : Intent Service when launched creates a default notification to be displayed to the user.
 */
public class AlarmNotificationServiceClass extends IntentService {
    public AlarmNotificationServiceClass() {
        super(AlarmNotificationServiceClass.class.getName());
    }

    /**
     * Extra key for the "HH:mm@day" string. AlarmReceiverClass copies extras under
     * AlarmNotificationServiceTest's keys, which hold these same strings, so the lookups here
     * still match.
     */
    public static String currentNotifHeader = "Current Notification Header";
    public static String currentNotifBody = "Current Notification Body";
    /**
     * String.split takes a regex, and "@" has no special meaning in one, so this splits on the
     * literal character.
     */
    public static final String SPLIT = "@";
    /**
     * Set from the preferences on each handled intent. buildNotification reads playSound, so
     * calling it before onHandleIntent leaves it false and no sound is set.
     */
    private boolean playSound;
    private boolean vibrate;
    private boolean remindClass;
    private Intent target_intent;

    // When a notification is received , this method is called
    @Override
    protected void onHandleIntent(Intent intent) {
        if (Utils.isLoggedIn(this)) {
            playSound = !SharedPrefUtils.getSharedPref(getApplicationContext(), "silent", false);
            vibrate = SharedPrefUtils.getSharedPref(getApplicationContext(), "vibration", false);
            remindClass = SharedPrefUtils.getSharedPref(getApplicationContext(), "offline_class", false);

            // When the class reminder preference is off, the alarm is only logged and nothing is
            // shown.
            if (remindClass) {
                String notificationHeader = getString(R.string.batch_reminder);
                String notificationBody = intent.getStringExtra(currentNotifBody);
                String mBatchId = "";
                int day;
                // A null or empty body skips everything, so no notification is posted.
                if (notificationBody != null && !notificationBody.isEmpty()) {
                    // Only the first two parts are used, e.g. "17@Batch at 6pm" gives batch id
                    // "17" and text "Batch at 6pm"; any text after a second "@" is dropped.
                    String[] body = notificationBody.split(SPLIT);
                    mBatchId = body[0];
                    notificationBody = body[1];
                    String notificationTime = intent.getStringExtra(currentNotifHeader);
                    String[] header = notificationTime.split(SPLIT);
                    notificationTime = header[0];
                    // day is compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is
                    // 7.
                    day = Integer.parseInt(header[1]);


                    Calendar cal = Calendar.getInstance();
                    Calendar calendar = Calendar.getInstance();

                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    try {
                        // Only hour and minute are read from cal below, so the date part of the
                        // parsed value does not matter. If parsing fails, cal keeps the current
                        // time, minutesSet then equals the current minute of day, and the
                        // notification still shows when the weekday matches.
                        Date date = sdf.parse(notificationTime);
                        cal.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    int hoursOriginal = calendar.get(Calendar.HOUR_OF_DAY);
                    int minutesOriginal = calendar.get(Calendar.MINUTE);
                    int dayOriginal = calendar.get(Calendar.DAY_OF_WEEK);

                    int originalMinutes = hoursOriginal * 60 + minutesOriginal;
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    int minutes = cal.get(Calendar.MINUTE);

                    int minutesSet = hours * 60 + minutes;

                    // Shows only on the given weekday and only if the set time has not passed yet.
                    // With the alarm at 18:30 (1110 minutes), a run at 18:00 (1080) posts the
                    // notification, while one at 18:45 (1125) does not.
                    if (originalMinutes <= minutesSet && dayOriginal == day) {

                        if (vibrate) {
                            // A vibration failure is caught and printed, so it does not stop the
                            // notification from being posted.
                            try {
                                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        target_intent = new Intent(getApplicationContext(), MainActivity.class);
                        target_intent.putExtra("NotificationMessage", "batch_time");
                        target_intent.putExtra("BatchId", mBatchId);
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, clearing
                        // activities above it, instead of stacking a new one.
                        target_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // The request code is the current time truncated to int, so each reminder
                        // gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite
                        // another reminder's batch id.
                        PendingIntent notification_intent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), target_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder notificationPopup = buildNotification(notification_intent, notificationHeader, notificationBody);
                        // The id is random from 1 to 100, so a new reminder replaces one still on
                        // screen only when their ids collide.
                        notificationManager.notify(new Random().nextInt(100) + 1, notificationPopup.build());
                    }

                }
            } else {
                Log.d(AlarmNotificationServiceClass.class.getName(), "Cancel Notification Manually");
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
        // The result of the build() at the end of this chain is unused. The builder itself is
        // returned so the sound can still be added and the caller builds it.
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
        // Sound is added only on Jelly Bean and later, and only when the "silent" preference was
        // off.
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
        // Lollipop and later get the silhouette drawable; earlier versions use the launcher icon.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.ic_silhoutte : R.mipmap.ic_launcher;
    }

}
