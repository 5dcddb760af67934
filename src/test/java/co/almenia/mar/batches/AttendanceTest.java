/*
 * Drives the student attendance screen under Robolectric. One test starts the screen with the
 * batch id that the batch screen sends. It waits for the progress bar to go, then reads month
 * headers and day rows through Rows.texts. The other test builds the screen without that extra and
 * expects it to finish at once with an error toast.
 */
package co.almenia.mar.batches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.StudentAttendanceActivity;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** B6: attendance in a batch, by month; the screen without its batchId extra. */
public class AttendanceTest extends AppTestBase {

    @Test
    public void showsMonthsWithPresentAndAbsentDays() {
        signIn(STUDENT);
        // What UserBatchActivity's attendance card sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentAttendanceActivity.class).putExtra("batchId", "11");
        StudentAttendanceActivity screen = start(StudentAttendanceActivity.class, intent);
        // The progress bar turning GONE marks the end of the load. Reading the list earlier could
        // give an empty or partial set of rows.
        idleUntil(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerViewStudentOverview);
        assertEquals(Arrays.asList("Oct 2024", "Nov 2024"), Rows.texts(list, R.id.textViewHeader));
        // Both counts span both months: 17 present rows and 3 absent rows, 20 dated rows in all.
        assertEquals(17, Rows.texts(list, R.id.presentStudentAttendanceHistory).size());
        assertEquals(3, Rows.texts(list, R.id.absentStudentAttendanceHistory).size());
        // Index 13 counts date rows across both months in layout order, not only within November.
        assertEquals("01 Nov 2024", Rows.texts(list, R.id.textViewAttendanceDate).get(13));
        assertEquals(View.GONE, screen.findViewById(R.id.textViewNoData).getVisibility());
    }

    @Test
    public void withoutABatchId_theScreenClosesWithAnError() {
        signIn(STUDENT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentAttendanceActivity.class);
        // Only create: Android does not resume an activity that finished in onCreate.
        StudentAttendanceActivity screen = Robolectric.buildActivity(StudentAttendanceActivity.class, intent).create().get();
        assertTrue(screen.isFinishing());
        // ShadowToast keeps only the latest toast, so this reads the message shown for the missing
        // extra.
        assertEquals("Error Connecting", ShadowToast.getTextOfLatestToast());
    }
}
