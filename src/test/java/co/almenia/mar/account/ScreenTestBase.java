package co.almenia.mar.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import co.almenia.mar.AppTestBase;
import org.robolectric.RuntimeEnvironment;

/** Opens the screens the app starts, from the app's own intents. */
abstract class ScreenTestBase extends AppTestBase {

    final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the app to start the activity and opens it with that intent. */
    <T extends Activity> T open(Class<T> type) {
        return start(type, awaitStarted(type));
    }

    /** The next intent that starts this activity (others started meanwhile are passed over). */
    Intent awaitStarted(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
