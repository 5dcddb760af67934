/*
 * Checks the batch detail screen, opened the way the batch list opens it. The first test reads the
 * details, the joined class times and the open tests. It then checks that each of three cards
 * starts its screen carrying batch id 11. The second test adds a class slot whose times have no
 * seconds. It expects the same timing line online and, once the timings are cached, offline.
 * openBatch11 waits for both progress bars, so every assertion reads finished loads.
 */
package co.almenia.mar.batches;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.StudentAttendanceActivity;
import co.almenia.mar.activities.UserBatchActivity;
import co.almenia.mar.activities.UserBatchAnnouncementsActivity;
import co.almenia.mar.activities.UserBatchTestsActivity;
import co.almenia.mar.database.Dao.BatchTimingsDao;
import co.almenia.mar.database.Dao.BatchesDao;
import co.almenia.mar.model.Batch;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** B3: a batch's screen (details, timings, active tests) and the screens its cards lead to. */
public class BatchScreenTest extends AppTestBase {

    @Test
    public void showsDetailsTimingsAndTests_andItsCardsOpenTheBatchsScreens() {
        signIn(STUDENT);
        UserBatchActivity screen = openBatch11();

        assertEquals("Physics XI Morning", text(screen, R.id.batch_name));
        assertEquals("11", text(screen, R.id.batchId));
        assertEquals("Physics", text(screen, R.id.subject));
        // The slots are joined by " | ", each shown as a weekday and a 12-hour time.
        assertEquals("Mon 07:00 AM | Wed 07:00 AM | Fri 07:00 AM", text(screen, R.id.batch_timing));
        // The open tests of batch 11 (tests seed 501 and 503), by chapter, soonest deadline first.
        assertEquals(Arrays.asList("Motion in a Straight Line", "Motion in a Plane"),
                Rows.texts((RecyclerView) screen.findViewById(R.id.recycler_view2), R.id.batch_timing));

        assertOpens(screen, R.id.view_all_announcements, UserBatchAnnouncementsActivity.class);
        assertOpens(screen, R.id.view_all_attendance, StudentAttendanceActivity.class);
        assertOpens(screen, R.id.textViewAllTests, UserBatchTestsActivity.class);
    }

    @Test
    public void aClassTimeWithoutSeconds_isShownOnlineAndFromTheCacheOffline() {
        signIn(STUDENT);
        // Day 2 appears as "Tue" in the expected line below, after the three seeded slots.
        stub.StubServers.addClassSlot("11", 2, "07:00", "08:30"); // Tuesday, hours and minutes only
        Context app = RuntimeEnvironment.getApplication();
        // Only the id and name are set, and the object is stored in BatchesDao so the timings
        // cache can be looked up by it later.
        Batch batch = new Batch(); // what the Batches tab keeps of batch 11
        batch.setId("11");
        batch.setName("Physics XI Morning");
        BatchesDao.addBatch(app, batch);
        // The added slot shows as "Tue 07:00" with no AM or PM, unlike the seeded ones. The same
        // string is expected online and offline.
        String shown = "Mon 07:00 AM | Wed 07:00 AM | Fri 07:00 AM | Tue 07:00";
        assertEquals(shown, text(openBatch11(), R.id.batch_timing));

        // Three seeded slots plus the added one make 4. Waiting for that count ensures the cache
        // is written before the network is removed.
        idleUntil(() -> BatchTimingsDao.getTimingsByBatchId(app, batch).size() == 4);
        // A null active network sends the screen down its offline path, so this second open must
        // build the line from the cached timings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(shown, text(openBatch11(), R.id.batch_timing));
    }

    /** Opens batch 11 as BatchesFragment.openAlphaActivity does for a tapped batch, and waits for both loads. */
    private UserBatchActivity openBatch11() {
        // The extras mirror what the batch list sends for a tapped batch, with both flags false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserBatchActivity.class)
                .putExtra("batchId", "11").putExtra("isOpenAnnouncement", false).putExtra("isOpenAttendance", false);
        UserBatchActivity screen = start(UserBatchActivity.class, intent);
        // Details and tests load separately, each behind its own progress bar. Waiting on only one
        // would let the other list's assertions race its load.
        idleUntil(() -> screen.findViewById(R.id.progressBarBatchDetails).getVisibility() == View.GONE
                && screen.findViewById(R.id.progressBarTests).getVisibility() == View.GONE);
        return screen;
    }

    private static void assertOpens(UserBatchActivity screen, int id, Class<?> target) {
        screen.findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded start, so each assertOpens call sees only
        // the intent from its own click.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        // Every card has to forward the batch id to the screen it opens.
        assertEquals("11", next.getStringExtra("batchId"));
    }
}
