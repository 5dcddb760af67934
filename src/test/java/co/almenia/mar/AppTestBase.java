package co.almenia.mar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import co.almenia.mar.utils.SharedPrefUtils;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** Robolectric (PAUSED looper) with the stub servers up, one set per JVM. */
@RunWith(StubRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    @BeforeClass
    public static void startStubs() throws Exception {
        stub.StubServers.startOnce();
    }

    @Before
    public void resetStubs() throws Exception {
        stub.StubServers.reset();
        // A new process has no snackbar on record. Robolectric keeps the design library's static
        // manager between tests, and a snackbar left from an earlier test (its timeout dropped with
        // the looper's queue) would hold back the next one until an exit animation runs.
        Field manager = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Builds the activity up to resumed; it is destroyed after the test. */
    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    /** Closes the screen as Back would (onPause to onDestroy). */
    public void close(Activity activity) {
        for (ActivityController<?> controller : new ArrayList<>(opened)) {
            if (controller.get() == activity) {
                opened.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * The screens are destroyed, newest first, so that their statics and EventBus subscriptions do
     * not reach the next test.
     */
    @After
    public void closeScreens() {
        while (!opened.isEmpty()) {
            close(opened.get(opened.size() - 1).get());
        }
    }

    /** How many requests the REST stub has had whose line ("METHOD /path ...") contains part. */
    public static long requests(String part) {
        return stub.StubServers.rest().requests.stream().filter(r -> r.contains(part)).count();
    }

    /** The text of the TextView with this id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the newest snackbar on the screen, or null. */
    public static String snackbar(Activity activity) {
        TextView[] last = new TextView[1];
        findSnackbars(activity.getWindow().getDecorView(), last);
        return last[0] == null ? null : last[0].getText().toString();
    }

    private static void findSnackbars(View view, TextView[] last) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            last[0] = (TextView) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSnackbars(((ViewGroup) view).getChildAt(i), last);
            }
        }
    }

    /** Seeded accounts (stubs/server/data/stub-seed.json). */
    public static final long STUDENT = 101;
    public static final long PARENT = 201;

    /** Stores a session of the seeded account as the login screen does; returns {token, refreshToken, name, type}. */
    public static String[] signIn(long userId) {
        String[] session = stub.StubServers.session(userId);
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefUtils.setSharedPref(context, "token", session[0]);
        SharedPrefUtils.setSharedPref(context, "refreshToken", session[1]);
        SharedPrefUtils.setSharedPref(context, "name", session[2]);
        SharedPrefUtils.setSharedPref(context, "account_type", Integer.parseInt(session[3]));
        return session;
    }

    /** An app on the device that opens any file:// URI, for the screens' "open" intents to resolve. */
    public static void installFileViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        IntentFilter anyFile = new IntentFilter(Intent.ACTION_VIEW);
        anyFile.addCategory(Intent.CATEGORY_DEFAULT);
        anyFile.addDataType("*/*");
        anyFile.addDataScheme("file");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(viewer);
        shadowOf(packageManager).addIntentFilterForActivity(viewer, anyFile);
    }

    /** Runs the main looper until done is true; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleUntil(BooleanSupplier done) {
        idleUntil(done, 15000);
    }
}
