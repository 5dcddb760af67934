package co.almenia.mar.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm Receiver for test notifications
 */
public class AlarmReceiverTest extends BroadcastReceiver {

    /**
     * Starts the test notification service with the received header and body.
     *
     * @param context : Context of the Base class
     * @param intent  : Passing the intent to the AlarmNotification Service
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service_intent = new Intent(context, AlarmNotificationServiceTest.class);
        // Only the header and body are copied. Any other extra on the alarm intent is dropped
        // here.
        service_intent.putExtra(AlarmNotificationServiceTest.currentNotifHeader, intent.getStringExtra(AlarmNotificationServiceTest.currentNotifHeader));
        service_intent.putExtra(AlarmNotificationServiceTest.currentNotifBody, intent.getStringExtra(AlarmNotificationServiceTest.currentNotifBody));

        // The service runs onHandleIntent on its worker thread, away from this receiver.
        context.startService(service_intent);
    }
}
