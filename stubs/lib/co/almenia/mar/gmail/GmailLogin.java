// Sign-in stand-in for the Google sign-in helper the project lacks (it would implement the package's
// OnGmailLoginAsyncTaskListener and report to OnGmailLoginListener). There is no Google sign-in here:
// signIn() takes the device's Google account from AccountManager and reports a ProfilePojo made from it
// (name = the part of the e-mail before '@', a stable id derived from the e-mail, an opaque token), or,
// with no Google account on the device, an exception. Results arrive on the main thread after signIn().
package co.almenia.mar.gmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

public class GmailLogin {

    private final Activity activity;
    private final OnGmailLoginListener listener;

    public GmailLogin(Activity activity, OnGmailLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void signIn() {
        final ResultHandler handler = new ResultHandler();
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        if (accounts.length == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.onGmailLoginAsyncTaskListenerShowMesage("No Google account on this device");
                }
            });
            return;
        }
        String email = accounts[0].name;
        final ProfilePojo profile = new ProfilePojo();
        int at = email.indexOf('@');
        profile.setName(at > 0 ? email.substring(0, at) : email);
        profile.setEmail(email);
        profile.setId(UUID.nameUUIDFromBytes(email.toLowerCase(Locale.US).getBytes(Charset.forName("UTF-8")))
                .toString());
        profile.setToken("standin-" + UUID.randomUUID());
        post(new Runnable() {
            @Override
            public void run() {
                handler.onGmailLoginAsyncTaskListenerUserData(profile);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Turns the raw result into the public listener's calls. */
    private class ResultHandler implements OnGmailLoginAsyncTaskListener {
        @Override
        public void onGmailLoginAsyncTaskListenerUserData(Object response) {
            listener.onGmailLoginListenerUserData((ProfilePojo) response);
        }

        @Override
        public void onGmailLoginAsyncTaskListenerShowMesage(String message) {
            listener.onGmailLoginListenerException(new Exception(message));
        }
    }
}
