package co.almenia.mar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import co.almenia.mar.utils.SharedPrefUtils;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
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
