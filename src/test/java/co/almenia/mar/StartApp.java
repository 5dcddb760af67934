/*
 * Drives the app from its launcher intent to the first screen that opens nothing further, then
 * renders that screen to a PNG. Each hop builds the started activity up to resumed and runs the
 * main looper. When the app has asked for permissions, they are answered as all granted, and the
 * next started intent is read again. NATIVE graphics mode is what makes the decor view's draw
 * produce real pixels.
 */
package co.almenia.mar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README): launches the app from the launcher activity that the manifest declares, with
 * the stub servers up, grants what it asks for as a user would, follows the screens it opens and
 * writes the one it shows to target/screenshots/start.png. Run it with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        Activity activity = launch(launch);
        // At most five hops, so two screens that keep starting each other cannot loop forever.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            // A started intent with no component, together with a recorded permission request, is
            // taken as the system's permission prompt rather than a screen of the app.
            if (next != null && next.getComponent() == null && asked != null) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                // The supplier is already true, so this only runs the main looper once, letting
                // the result handler start its next screen.
                idleUntil(() -> true);
                next = shadowOf(app).getNextStartedActivity();
            }
            // Either nothing was started or the intent is still implicit, so the current activity
            // is the one shown.
            if (next == null || next.getComponent() == null) {
                break;
            }
            activity = launch(next);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("start: " + activity.getClass().getName() + " -> " + out.getAbsolutePath());
    }

    /**
     * Only an explicit intent reaches here, and its activity class is loaded from the component's
     * class name.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idleUntil(() -> true);
        return activity;
    }
}
