/*
 * Starts Splash through the launcher intent that the package manager reports. It answers Splash's
 * permission request by calling onRequestPermissionsResult directly, then reads which screen
 * Splash starts as it finishes. Without a stored session Splash goes to Login; after signIn it
 * goes to Main even when every permission is refused.
 */
package co.almenia.mar.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.activities.LoginActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.Splash;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** S1: the launcher asks for the permissions, then opens Login, or Main when a token is stored. */
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensLoginWithoutTokenAndMainWithOne() {
        assertEquals(LoginActivity.class.getName(), nextScreenAfterSplash(PackageManager.PERMISSION_GRANTED));
        signIn(STUDENT);
        // A refused permission does not stop the app.
        assertEquals(MainActivity.class.getName(), nextScreenAfterSplash(PackageManager.PERMISSION_DENIED));
    }

    /** Launches Splash as the launcher does, answers its permission request, returns the screen it opens. */
    private String nextScreenAfterSplash(int answer) {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launcher intent must name Splash.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = start(Splash.class, launch);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("Splash asked for no permission", asked);
        // Every requested permission gets the same answer.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, answer);
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idleUntil(() -> true);
        // Splash must finish after the answer and must have started the next screen.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("Splash opened nothing", next);
        return next.getComponent().getClassName();
    }
}
