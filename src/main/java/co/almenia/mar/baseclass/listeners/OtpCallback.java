package co.almenia.mar.baseclass.listeners;

import android.os.Bundle;

/**
 * Called by VerifyOTPActivity once the number is verified. The activity stores the verify
 * response's extras (such as "refreshToken") with setBundle and hands them to onOtpVerified.
 */
public abstract class OtpCallback {

    private Bundle bundle;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public abstract void onOtpVerified(Bundle extras);
}
