/*
 * Signs in a student and checks MainActivity as the hub. Each options-menu entry checked here
 * starts its screen, which the test then starts and which must stay open; refer-us instead swaps
 * in a fragment. A class reminder intent must start UserBatchActivity for its batch whether it
 * arrives at launch, through newIntent on the running activity, or after the activity is
 * recreated. Starts are read from the application's shadow, so a start made by a recreated
 * instance is still seen.
 */
package co.almenia.mar.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.ChatMessagingActivity;
import co.almenia.mar.activities.FeeManagementActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.SettingsActivity;
import co.almenia.mar.activities.UserBatchActivity;
import co.almenia.mar.fragments.ReferUsFragment;
import co.almenia.mar.utils.SharedPreferencesData;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** S3: the home screen's menu reaches every screen that nothing else starts; a reminder opens its batch. */
public class HomeTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachMenuEntryOpensItsScreen() throws Exception {
        signIn(STUDENT);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // Main fetches the user id that the chat screens need.
        idleUntil(() -> SharedPreferencesData.getUserId(app) == (int) STUDENT);
        opens(main, R.id.action_main_chat, ChatMessagingActivity.class);
        opens(main, R.id.action_main_fees, FeeManagementActivity.class);
        opens(main, R.id.action_main_settings, SettingsActivity.class);

        // Refer-us starts no activity: it shows ReferUsFragment under its class-name tag and
        // changes the action bar title.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_main_refer_us));
        idleUntil(() -> true);
        Fragment referUs = main.getSupportFragmentManager().findFragmentByTag(ReferUsFragment.class.getName());
        assertTrue(referUs instanceof ReferUsFragment && referUs.isVisible());
        assertEquals(main.getString(R.string.main_menu_refer_us), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void reminderOpensItsBatchOnCreateAndOnNewIntent() {
        signIn(STUDENT);
        ActivityController<MainActivity> controller =
                launch(MainActivity.class, reminder("11"));
        // The launch intent itself carries the reminder, so the batch screen opens from the first
        // creation.
        assertEquals("11", nextBatchOpened());
        // A reminder while Main is on top reaches it through onNewIntent (singleTop).
        controller.newIntent(reminder("12"));
        assertEquals("12", nextBatchOpened());
        // MainActivity stays open after passing the reminder on.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void afterARotation_aReminderStillOpensItsBatch() {
        signIn(STUDENT);
        ActivityController<MainActivity> controller =
                launch(MainActivity.class, new Intent(app, MainActivity.class));
        idleUntil(() -> true);
        // The tab pages come back from the saved state, not from the adapter's getItem.
        controller.recreate();
        // The reminder reaches the recreated instance.
        controller.newIntent(reminder("12"));
        assertEquals("12", nextBatchOpened());
    }

    /** The intent AlarmNotificationServiceClass puts in a class reminder's notification. */
    private Intent reminder(String batchId) {
        Intent intent = new Intent(app, MainActivity.class);
        // NotificationMessage "batch_time" and BatchId are what MainActivity acts on; the batch
        // screen it starts gets the id under the key batchId instead.
        intent.putExtra("NotificationMessage", "batch_time");
        intent.putExtra("BatchId", batchId);
        // CLEAR_TOP with SINGLE_TOP lets a MainActivity already on top take the intent through
        // onNewIntent instead of a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private String nextBatchOpened() {
        Intent[] next = new Intent[1];
        // Waits for the next start recorded by the application, so a start from any instance
        // counts.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(UserBatchActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0].getStringExtra("batchId");
    }

    /** Taps the menu entry, checks the screen it starts, and that the screen comes up. */
    private void opens(MainActivity main, int itemId, Class<? extends Activity> screen) {
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(itemId));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The recorded intent is not acted on by itself, so the screen is started from it here to
        // check that it survives its own start.
        Activity opened = start(screen, next);
        idleUntil(() -> true);
        // On failure the message names the screen that finished at once.
        assertFalse(screen.getSimpleName() + " closed at once", opened.isFinishing());
    }
}
