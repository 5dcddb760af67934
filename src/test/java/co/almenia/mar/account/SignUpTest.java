/*
 * Drives the login, OTP, role and forgot-password screens end to end against the stub server, then
 * checks what the server stored and which screen the app opened next. Most tests take one path:
 * fillSignUp sends the form from LoginActivity, awaitOtpScreen waits until the app has saved the
 * number in shared preferences, and the code then arrives as a broadcast SMS through deliverSms or
 * is typed in by typeOtp. The finished OTP screen leads to ParentStudentActivity. The stub keys
 * accounts and issued codes by the number with its +91 prefix, so tests read codes and stored
 * accounts from StubServers rather than from the screens.
 */
package co.almenia.mar.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import co.almenia.mar.R;
import co.almenia.mar.activities.ForgotPasswordActivity;
import co.almenia.mar.activities.LoginActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.ParentStudentActivity;
import co.almenia.mar.activities.VerifyOTPActivity;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.SharedPrefUtils;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stub.StubServers;

/** A1 sign-up (student, parent), A2 forgot password and A7 Google sign-in, with the OTP they rest on. */
public class SignUpTest extends ScreenTestBase {

    @Test
    public void studentSignsUpWithTheOtpFromTheSms() throws Exception {
        // A null intent starts the login screen as a plain launch, with no extras.
        LoginActivity login = start(LoginActivity.class, null);
        // The number is passed without its prefix; signUp adds "+91" only when it asks the stub
        // for the code.
        ParentStudentActivity roles = signUp(login, "Kiran Rao", "kiran.rao@example.com", "9876543213", "kiran123");
        roles.findViewById(R.id.student).performClick();
        roles.findViewById(R.id.go).performClick();

        // awaitStarted returns the intent the app sent; both flags must be set so the new task
        // replaces the sign-up screens on the back stack.
        Intent main = awaitStarted(MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
        // The local role must agree with the server record read next; 0 is only the default for a
        // missing key.
        assertEquals(1, SharedPrefUtils.getSharedPref(app, "account_type", 0));
        JSONObject account = new JSONObject(StubServers.account("+919876543213"));
        assertEquals("Kiran Rao", account.getString("name"));
        // The password typed on the form reaches the stub unchanged.
        assertEquals("kiran123", account.getString("password"));
        assertEquals(1, account.getInt("account_type"));
    }

    @Test
    public void parentSignsUpAndLinksTheChild() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ParentStudentActivity roles = signUp(login, "Meera Mehta", "meera.mehta@example.com", "9876543214", "meera123");
        // The child is already reported found before go is pressed, so the link is made with a
        // verified number.
        parentFindsRohan(roles);
        roles.findViewById(R.id.go).performClick();

        awaitStarted(MainActivity.class);
        assertEquals(2, SharedPrefUtils.getSharedPref(app, "account_type", 0));
        JSONObject parent = new JSONObject(StubServers.account("+919876543214"));
        assertEquals(2, parent.getInt("account_type"));
        // The link lands on the parent's own record, as the first entry of its children array.
        assertEquals(102, parent.getJSONArray("children").getInt(0));
    }

    @Test
    public void childLinkedElsewhereMeanwhileIsReported() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ParentStudentActivity roles = signUp(login, "Meera Mehta", "meera.mehta@example.com", "9876543214", "meera123");
        parentFindsRohan(roles);
        // Meanwhile another parent links the same child from her own phone.
        JSONObject link = new JSONObject().put("mobile", "+919876543212").put("token", StubServers.session(PARENT)[0]);
        // A one-element array, because the lambda cannot assign a captured local.
        boolean[] linked = {false};
        VolleySingleton.getInstance().getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                "https://api.sample-host.example/v2/parent/addStudent", link, r -> linked[0] = true, null));
        idleUntil(() -> linked[0]);
        // The screen found the child before the other parent linked him, so only the server's
        // answer to go can report the clash.
        roles.findViewById(R.id.go).performClick();

        idleUntil(() -> "Student is already connected to a parent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThroughTheOtp() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.textViewForgotPassword).performClick();
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        TextView field = (TextView) forgot.findViewById(R.id.editTextPassword);
        // The same field takes the number now and, after the OTP, the new password.
        field.setText("9876543210");
        forgot.findViewById(R.id.buttonForgotPasswordProceed).performClick();
        // The number is passed without its prefix, as the app saves it in shared preferences.
        VerifyOTPActivity verify = awaitOtpScreen("9876543210");
        // Typed by hand this time, into the four one-digit fields.
        typeOtp(verify, StubServers.otp("+919876543210"));
        // The OTP screen closing returns control to the forgot-password screen, which is now at
        // its password step.
        idleUntil(verify::isFinishing);

        field.setText("fresh-pass9");
        forgot.findViewById(R.id.buttonForgotPasswordProceed).performClick();
        idleUntil(forgot::isFinishing);
        // The toast names the account's e-mail, and the login screen is then prefilled with it.
        assertEquals("Password Reset Successfully for USERNAME: \nasha.verma@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals("asha.verma@example.com", text(login, R.id.editTextLoginMobileOrEmail));

        ((TextView) login.findViewById(R.id.editTextLoginPassword)).setText("asha1234");
        login.findViewById(R.id.buttonLoginSignUp).performClick();
        idleUntil(() -> "Invalid credentials".equals(snackbar(login)));
        ((TextView) login.findViewById(R.id.editTextLoginPassword)).setText("fresh-pass9");
        login.findViewById(R.id.buttonLoginSignUp).performClick();
        awaitStarted(MainActivity.class);
    }

    @Test
    public void forgotPasswordKeepsItsStepWhenRecreatedAfterTheOtp() {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.textViewForgotPassword).performClick();
        // Launching from the intent the login screen sent gives a controller, so the same screen
        // can be recreated after the OTP.
        ActivityController<ForgotPasswordActivity> screen = launch(ForgotPasswordActivity.class, awaitStarted(ForgotPasswordActivity.class));
        ((TextView) screen.get().findViewById(R.id.editTextPassword)).setText("9876543210");
        screen.get().findViewById(R.id.buttonForgotPasswordProceed).performClick();
        VerifyOTPActivity verify = awaitOtpScreen("9876543210");
        // This time the code arrives by SMS rather than typed by hand.
        deliverSms("Your Almenia OTP is " + StubServers.otp("+919876543210"));
        idleUntil(verify::isFinishing);

        // Rotated: the screen comes back at the password step, and the login screen still hears of it.
        ForgotPasswordActivity forgot = screen.recreate().get();
        TextView field = (TextView) forgot.findViewById(R.id.editTextPassword);
        // The hint shows the recreated screen kept the password step rather than asking for the
        // number again.
        assertEquals("Enter New Password", field.getHint().toString());
        field.setText("fresh-pass9");
        forgot.findViewById(R.id.buttonForgotPasswordProceed).performClick();
        idleUntil(forgot::isFinishing);
        // The e-mail still reaches the login screen, so the recreated instance still reports back
        // to it.
        assertEquals("asha.verma@example.com", text(login, R.id.editTextLoginMobileOrEmail));
    }

    @Test
    public void googleSignInNeedsAnAccountAndLeadsIntoOauthSignUp() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.buttonGoogleSignIn).performClick();
        // With no Google account in the AccountManager, the button shows only a snackbar.
        idleUntil(() -> "No Google account on this device".equals(snackbar(login)));

        // Robolectric's shadow AccountManager gives the device a "com.google" account for the
        // second try.
        shadowOf(AccountManager.get(app)).addAccount(new Account("neha.kapoor@gmail.com", "com.google"));
        login.findViewById(R.id.buttonGoogleSignIn).performClick();
        // Unknown to oauthlogin: sign-up, with the Google name and e-mail and no password field.
        idleUntil(() -> app.getString(R.string.login_google_sign_up).equals(snackbar(login)));
        assertEquals("neha.kapoor", text(login, R.id.editTextLoginName));
        assertEquals(View.GONE, login.findViewById(R.id.layoutLoginPassword).getVisibility());
        // Null name, e-mail and password leave the form as the Google step filled it; only the
        // number is typed.
        ParentStudentActivity roles = signUp(login, null, null, "9876543215", null);
        roles.findViewById(R.id.student).performClick();
        roles.findViewById(R.id.go).performClick();

        awaitStarted(MainActivity.class);
        // An OAuth account is keyed by its e-mail, not by its number.
        JSONObject account = new JSONObject(StubServers.account("neha.kapoor@gmail.com"));
        assertEquals("google", account.getString("oauthProvider"));
        // The number is stored split into countryCode and mobile; joined behind a "+" they give
        // the full number.
        assertEquals("+919876543215", "+" + account.getString("countryCode") + account.getString("mobile"));
    }

    @Test
    public void wrongOtpIsRefusedAndTheCountdownRunsOut() {
        LoginActivity login = start(LoginActivity.class, null);
        fillSignUp(login, "Kiran Rao", "kiran.rao@example.com", "9876543213", "kiran123");
        VerifyOTPActivity verify = awaitOtpScreen("9876543213");
        // One second in, the counter reads 00:30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Waiting For OTP 00:30", text(verify, R.id.textViewSecCounter));
        // Thirty-one more seconds take the countdown past zero, and the counter shows the error
        // string instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(verify.getString(R.string.otp_error), text(verify, R.id.textViewSecCounter));

        // The wrong code is the right one plus one, kept to four digits: "0412" gives "0413",
        // "9999" wraps to "0000".
        String wrong = String.format("%04d", (Integer.parseInt(StubServers.otp("+919876543213")) + 1) % 10000);
        // The SMS comes after the countdown has run out and is still checked.
        deliverSms("Your Almenia OTP is " + wrong);
        idleUntil(() -> verify.getString(R.string.number_not_verified_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the OTP screen open for another try.
        assertFalse(verify.isFinishing());
    }

    @Test
    public void rightOtpTypedAfterAWrongOneIsAccepted() {
        LoginActivity login = start(LoginActivity.class, null);
        fillSignUp(login, "Kiran Rao", "kiran.rao@example.com", "9876543213", "kiran123");
        VerifyOTPActivity verify = awaitOtpScreen("9876543213");
        String otp = StubServers.otp("+919876543213");
        // A wrong code built the same way: plus one, wrapped at 10000, zero-padded to four digits.
        typeOtp(verify, String.format("%04d", (Integer.parseInt(otp) + 1) % 10000));
        idleUntil(() -> verify.getString(R.string.number_not_verified_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The right code overwrites the same four fields.
        typeOtp(verify, otp);
        idleUntil(verify::isFinishing);
        // Reaching the role screen is what this test requires.
        open(ParentStudentActivity.class);
    }

    @Test
    public void otpScreenRecreatedOnRotationStillLeadsOn() {
        LoginActivity login = start(LoginActivity.class, null);
        fillSignUp(login, "Kiran Rao", "kiran.rao@example.com", "9876543213", "kiran123");
        ActivityController<VerifyOTPActivity> screen = launch(VerifyOTPActivity.class, awaitStarted(VerifyOTPActivity.class));
        // The number appearing in preferences shows the first instance has asked for its OTP.
        idleUntil(() -> "9876543213".equals(SharedPrefUtils.getSharedPref(app, "mobileNumber", "")));

        // The recreated screen asks for a new OTP for the same number; its SMS then leads on.
        VerifyOTPActivity verify = screen.recreate().get();
        // Waits until the recreated screen's new request has been answered, so the code read next
        // is the latest one issued.
        idleUntil(() -> verify.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
        // The code is read from the stub only now, after the second request.
        deliverSms("Your Almenia OTP is " + StubServers.otp("+919876543213"));
        open(ParentStudentActivity.class);
    }

    @Test
    public void invalidChildNumberAndExistingAccountAreRefused() {
        // The extras LoginActivity sends after the OTP check, for a number that already has an account.
        Intent intent = new Intent(app, ParentStudentActivity.class)
                .putExtra("name", "Asha V").putExtra("email", "asha.v@example.com").putExtra("number", "9876543210")
                .putExtra("password", "asha1234").putExtra("oauthProvider", "").putExtra("refreshToken", "none");
        // Started straight from the extras, with no login or OTP screen before it.
        ParentStudentActivity roles = start(ParentStudentActivity.class, intent);
        parentFindsRohan(roles);
        // Edited after a verified child: the new number is not taken as verified.
        ((TextView) roles.findViewById(R.id.student_number)).setText("98765-4321");
        idleUntil(() -> "Invalid mobile number !!".equals(ShadowToast.getTextOfLatestToast()));
        // Go as a parent, with the child number no longer verified, is refused.
        roles.findViewById(R.id.go).performClick();
        assertEquals("Not a valid student account !!", ShadowToast.getTextOfLatestToast());

        // As a student, the extras' number already has an account, so the server refuses and the
        // app returns to the login screen.
        roles.findViewById(R.id.student).performClick();
        roles.findViewById(R.id.go).performClick();
        Intent back = awaitStarted(LoginActivity.class);
        assertEquals("User Already Exists. Please Login.", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
        // The role screen finishes itself as it hands over to the login screen.
        assertTrue(roles.isFinishing());
    }

    /** Parent chosen, and the seeded student Rohan's number typed until the screen reports him found. */
    private void parentFindsRohan(ParentStudentActivity roles) {
        // The parent choice comes first, so the number typed next is looked up as a child's.
        roles.findViewById(R.id.parent).performClick();
        ((TextView) roles.findViewById(R.id.student_number)).setText("9876543212");
        // The lookup runs asynchronously; the success text on the screen is the only sign that the
        // student was found.
        idleUntil(() -> text(roles, R.id.textViewEnterNumber).equals(app.getString(R.string.str_student_connection_success)));
    }

    /** Sign-up details on the login screen, the OTP by SMS, and the role screen it leads to. */
    private ParentStudentActivity signUp(LoginActivity login, String name, String email, String number, String password) {
        // Any null argument leaves that field as it is on the form; see fillSignUp.
        fillSignUp(login, name, email, number, password);
        VerifyOTPActivity verify = awaitOtpScreen(number);
        // More text follows the code, as in a real message, so the code must be picked out of a
        // longer body.
        deliverSms("Your Almenia OTP is " + StubServers.otp("+91" + number) + ". It is valid for 10 minutes.");
        // Waits for the OTP screen to close before looking for the role screen it started.
        idleUntil(verify::isFinishing);
        return open(ParentStudentActivity.class);
    }

    /** Types the code into the four one-digit fields and submits it. */
    private void typeOtp(VerifyOTPActivity verify, String otp) {
        // Field ids in digit order; only the first four characters of otp are typed, and a shorter
        // string throws.
        int[] digits = {R.id.otp_one, R.id.otp_two, R.id.otp_three, R.id.otp_four};
        for (int i = 0; i < 4; i++) {
            ((TextView) verify.findViewById(digits[i])).setText(otp.substring(i, i + 1));
        }
        // Submits the four digits just typed.
        verify.findViewById(R.id.next).performClick();
    }

    /** Fills the sign-up form (null leaves a field as it is) and sends it. */
    private void fillSignUp(LoginActivity login, String name, String email, String number, String password) {
        // A null name means the form is already in sign-up mode, as after the Google step, so the
        // mode switch and those three fields are skipped.
        if (name != null) {
            login.findViewById(R.id.textViewLoginSwitchMode).performClick();
            ((TextView) login.findViewById(R.id.editTextLoginName)).setText(name);
            ((TextView) login.findViewById(R.id.editTextLoginEmail)).setText(email);
            ((TextView) login.findViewById(R.id.editTextLoginPassword)).setText(password);
        }
        ((TextView) login.findViewById(R.id.editTextLoginMobileOrEmail)).setText(number);
        // The same button submits login and sign-up; what it sends depends on the current mode.
        login.findViewById(R.id.buttonLoginSignUp).performClick();
    }

    /** The OTP screen the app started, once the server has sent the OTP and the screen waits for it. */
    private VerifyOTPActivity awaitOtpScreen(String number) {
        // Takes the OTP screen the app has started.
        VerifyOTPActivity verify = open(VerifyOTPActivity.class);
        // The app saving the number marks the OTP request as sent, so a code read from the stub
        // after this is the one issued for it.
        idleUntil(() -> number.equals(SharedPrefUtils.getSharedPref(app, "mobileNumber", "")));
        return verify;
    }

    /** The SMS as the radio delivers it: one SMS-DELIVER PDU (UCS-2 text) in SMS_RECEIVED. */
    private void deliverSms(String text) {
        // UTF-16BE gives two bytes per character, so "Your Almenia OTP is 1234" (24 characters) is
        // a 48-byte body.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER; sender +919800000000; PID 0; DCS UCS-2; time stamp; length; text
        byte[] head = {0x00, 0x04, 0x0C, (byte) 0x91, 0x19, (byte) 0x89, 0, 0, 0, 0, 0x00, 0x08,
                0x42, 0x10, 0x10, 0x21, 0, 0, 0, (byte) body.length};
        // The final length byte counts body bytes, 48 in that example, not characters.
        pdu.write(head, 0, head.length);
        pdu.write(body, 0, body.length);
        // The "3gpp" format lets the receiver parse the PDU with SmsMessage as a GSM-style
        // message.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        // As the system does: to each receiver the manifest declares for it (Robolectric registers no
        // manifest receivers here: test_config.properties names no merged manifest).
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(sms, 0);
        // Exactly one receiver must be declared; none or two would make the delivery ambiguous.
        assertEquals(1, receivers.size());
        try {
            ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, sms);
        } catch (ReflectiveOperationException e) {
            // A receiver class that cannot be loaded or created fails the test rather than
            // silently dropping the SMS.
            throw new AssertionError(e);
        }
        // Runs the work the receiver posted to the main looper before returning, so callers can
        // wait on its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
