// Stand-in for Fabric's Answers SignUpEvent (com.crashlytics.sdk.android:answers, not served): method,
// success and attributes of a sign-up, shown by toString() when Answers logs it.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class SignUpEvent {

    private String method;
    private boolean success;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public SignUpEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent method=" + method + " success=" + success + " " + attributes;
    }
}
