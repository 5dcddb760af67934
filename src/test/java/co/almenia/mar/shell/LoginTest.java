/*
 * Logs in through LoginActivity's own fields and button against the seeded accounts. On success
 * Login finishes and starts MainActivity, and the session name and account type are stored.
 * MainActivity then shows three tabs and settles with no progress bar visible. On a wrong password
 * the server's message shows in a snackbar, nothing starts and no token is stored.
 */
package co.almenia.mar.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.LoginActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.utils.SharedPrefUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** S2: log in through the Login screen's own views. */
public class LoginTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void seededStudentLogsInAndMainShowsTheThreeTabs() {
        LoginActivity login = logIn("9876543210", "asha1234");
        // Login finishes only once the login call has answered, so its next start is read after
        // that.
        idleUntil(() -> login.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha Verma", SharedPrefUtils.getSharedPref(app, "name", ""));
        assertEquals(1, SharedPrefUtils.getSharedPref(app, "account_type", 0));

        MainActivity main = start(MainActivity.class, next);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        idleUntil(() -> tabs.getTabCount() == 3);
        assertEquals("Tests", tabs.getTabAt(0).getText().toString());
        assertEquals("Reports", tabs.getTabAt(1).getText().toString());
        assertEquals("Batches", tabs.getTabAt(2).getText().toString());
        // The tabs' own calls, answered or refused, leave the screen up.
        idleUntil(() -> noProgressShowing(main.getWindow().getDecorView()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        LoginActivity login = logIn("asha.verma@example.com", "wrong-password");
        idleUntil(() -> snackbar(login) != null);
        assertEquals("Invalid credentials", snackbar(login));
        assertFalse(login.isFinishing());
        // Nothing may start after the refusal.
        assertNull(shadowOf(app).getNextStartedActivity());
        // An empty token means the refused login stored no session.
        assertEquals("", SharedPrefUtils.getSharedPref(app, "token", ""));
    }

    /** Opens Login as Splash does, types the credentials and taps Log in. */
    private LoginActivity logIn(String mobileOrEmail, String password) {
        // Started with a plain intent for LoginActivity and no extras.
        LoginActivity login = start(LoginActivity.class,
                new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.editTextLoginMobileOrEmail)).setText(mobileOrEmail);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(password);
        // The tap sends the typed values; the reply comes later, so callers wait for its effects.
        login.findViewById(R.id.buttonLoginSignUp).performClick();
        return login;
    }

    private static boolean noProgressShowing(View view) {
        // View.isShown also needs every ancestor to be visible, so a bar inside a hidden container
        // does not count.
        if (view instanceof ProgressBar && view.isShown()) {
            return false;
        }
        if (view instanceof ViewGroup) {
            // Depth first: the first visible bar found anywhere below ends the search with false.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (!noProgressShowing(group.getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
