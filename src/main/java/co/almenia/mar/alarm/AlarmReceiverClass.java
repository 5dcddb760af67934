package co.almenia.mar.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm Receiver for class notifications
 */
public class AlarmReceiverClass extends BroadcastReceiver {

    /**
     * Starts the class notification service with the received header and body.
     *
     * @param context : Context of the Base class
     * @param intent  : Passing the intent to the AlarmNotification Service
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service_intent = new Intent(context, AlarmNotificationServiceClass.class);
        // The Test keys are the same strings as AlarmNotificationServiceClass's keys, so that
        // service reads these extras back. Only header and body are forwarded.
        service_intent.putExtra(AlarmNotificationServiceTest.currentNotifHeader, intent.getStringExtra(AlarmNotificationServiceTest.currentNotifHeader));
        service_intent.putExtra(AlarmNotificationServiceTest.currentNotifBody, intent.getStringExtra(AlarmNotificationServiceTest.currentNotifBody));

        // The service handles the intent on its worker thread, away from this receiver.
        context.startService(service_intent);
    }
}
