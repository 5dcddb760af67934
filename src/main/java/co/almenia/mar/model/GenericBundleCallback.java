package co.almenia.mar.model;

import android.os.Bundle;

/**
 * EventBus event that carries a Bundle, e.g. the OTP read from an SMS under "code" (a String).
 * Subscribers use the default POSTING mode and touch views, so post it on the main thread.
 */
public class GenericBundleCallback {
    private Bundle bundle;

    public GenericBundleCallback(Bundle bundle) {
        this.bundle = bundle;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
