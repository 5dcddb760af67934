package co.almenia.mar.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import co.almenia.mar.AppTestBase;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the screens the app starts, from the app's own intents, and destroys them after each test,
 * so that their statics and EventBus subscriptions do not reach the next test.
 */
abstract class ScreenTestBase extends AppTestBase {

    final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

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

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }
}
