package co.almenia.mar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import co.almenia.mar.model.GenericBundleCallback;
import co.almenia.mar.utils.Constant;

import org.greenrobot.eventbus.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the OTP from an incoming SMS (android.provider.Telephony.SMS_RECEIVED) and posts it as a
 * GenericBundleCallback on EventBus, under "code", for VerifyOTPActivity to fill in and verify.
 * Only a message that mentions "OTP" is taken, and the code is its first group of four digits.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final String TAG = SmsReceiver.class.getSimpleName();
    private static final Pattern OTP_CODE = Pattern.compile("(?<![0-9])([0-9]{4})(?![0-9])");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] pdus = extras != null ? (Object[]) extras.get("pdus") : null;
        if (pdus == null) {
            return;
        }
        // A long message comes as several parts; the body is their concatenation.
        String format = extras.getString("format");
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? SmsMessage.createFromPdu((byte[]) pdu, format)
                    : SmsMessage.createFromPdu((byte[]) pdu);
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        if (!body.toString().toUpperCase().contains("OTP")) {
            return;
        }
        Matcher matcher = OTP_CODE.matcher(body);
        if (matcher.find()) {
            Log.d(TAG, "OTP received");
            // onReceive runs on the main thread, where the subscriber touches its views.
            Bundle bundle = new Bundle();
            bundle.putString(Constant.BUNDLE_SMS_CODE, matcher.group(1));
            EventBus.getDefault().post(new GenericBundleCallback(bundle));
        }
    }
}
