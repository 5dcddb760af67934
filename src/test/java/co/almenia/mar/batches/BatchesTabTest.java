/*
 * Exercises the Batches tab inside MainActivity. It covers the profile header, the batch list, the
 * join button per role, the offline cache, joining by code, and a tap made between an offline
 * refresh and the next layout. BatchesFragment sits one level down, in a child fragment manager,
 * so batchesFragment walks MainActivity's fragments and then their children. openBatchesTab
 * retries that lookup until the tab exists and both of its progress bars are gone. Each call also
 * replaces the main field, so later started-activity checks read the newest MainActivity.
 */
package co.almenia.mar.batches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.EditProfileActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.UserBatchActivity;
import co.almenia.mar.database.Dao.BatchesDao;
import co.almenia.mar.fragments.BatchesFragment;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B1 (Batches tab: profile header, batches, cache) and B2 (join a batch by code). */
public class BatchesTabTest extends AppTestBase {

    /**
     * Set by openBatchesTab and read by batchesFragment and the started-activity checks; a second
     * open replaces it.
     */
    private MainActivity main;

    /** The Batches tab's view inside MainActivity, once both loads have ended. */
    private View openBatchesTab() {
        main = start(MainActivity.class, null);
        // A one-element array lets the lambda store the found view, since a captured local must be
        // effectively final.
        View[] tab = new View[1];
        // The fragment can appear only after several looper turns, so finding it is retried inside
        // the wait together with both progress checks.
        idleUntil(() -> (tab[0] = batchesView()) != null
                && tab[0].findViewById(R.id.progressBarBatches).getVisibility() == View.GONE
                && tab[0].findViewById(R.id.progressBarProfile).getVisibility() == View.GONE);
        return tab[0];
    }

    private View batchesView() {
        BatchesFragment batches = batchesFragment();
        // Null until the fragment exists with a view, which keeps the caller waiting.
        return batches == null ? null : batches.getView();
    }

    private BatchesFragment batchesFragment() {
        for (Fragment home : main.getSupportFragmentManager().getFragments()) {
            // Child lists are null-checked before iterating. A BatchesFragment without its view
            // yet is skipped, so the lookup returns null and the wait goes on.
            if (home != null && home.getChildFragmentManager().getFragments() != null) {
                for (Fragment f : home.getChildFragmentManager().getFragments()) {
                    if (f instanceof BatchesFragment && f.getView() != null) {
                        return (BatchesFragment) f;
                    }
                }
            }
        }
        return null;
    }

    private static String rowNames(View tab) {
        // Each row's name sits in its batch_timing view, and the names are joined with ", " for a
        // one-line comparison. Calling this also measures and lays the list out.
        return String.join(", ", Rows.texts((RecyclerView) tab.findViewById(R.id.batches_recycler_view), R.id.batch_timing));
    }

    @Test
    public void studentSeesProfileAndBatches_andOpensProfileAndABatch() {
        signIn(STUDENT);
        View tab = openBatchesTab();
        assertEquals("Asha Verma", text(tab, R.id.nameStudent));
        assertEquals("Class 11", text(tab, R.id.classStudent));
        assertEquals("Batches enrolled in: 2", text(tab, R.id.textViewBatchesEnrolled));
        assertEquals("Physics XI Morning, Mathematics XI", rowNames(tab));
        // The join button is visible for a student; the parent test expects it GONE.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fab).getVisibility());

        tab.findViewById(R.id.edit_profile).performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        RecyclerView list = (RecyclerView) tab.findViewById(R.id.batches_recycler_view);
        // The first row is batch 11, as the extra checked below shows.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(UserBatchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("11", open.getStringExtra("batchId"));
    }

    @Test
    public void parentSeesChildsBatches_withoutTheJoinButton() {
        signIn(PARENT);
        View tab = openBatchesTab();
        // For a parent the class line reads "Parent" instead of a class.
        assertEquals("Parent", text(tab, R.id.classStudent));
        assertEquals("Batches enrolled in: 2", text(tab, R.id.textViewBatchesEnrolled));
        assertEquals(View.GONE, tab.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void offline_theTabShowsTheCachedProfileAndBatches() {
        signIn(STUDENT);
        openBatchesTab();
        Context app = RuntimeEnvironment.getApplication();
        // Waits until both batches are in the local cache; going offline earlier could leave the
        // cache incomplete.
        idleUntil(() -> BatchesDao.getBatches(app).size() == 2);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // A fresh MainActivity opened with no network must fill the header and list from the
        // cache.
        View tab = openBatchesTab();
        assertEquals("Asha Verma", text(tab, R.id.nameStudent));
        assertEquals("Class 11", text(tab, R.id.classStudent));
        assertEquals("Physics XI Morning, Mathematics XI", rowNames(tab));
    }

    @Test
    public void joinByCode_addsTheBatch_andAWrongCodeShowsTheServersMessage() {
        signIn(STUDENT);
        View tab = openBatchesTab();

        // An unknown code shows the server's message in a toast, so the test waits for that exact
        // text.
        join(tab, "NOPE42");
        idleUntil(() -> "No batch has the code NOPE42".equals(ShadowToast.getTextOfLatestToast()));

        join(tab, "CHEM11");
        idleUntil(() -> "Your request is successful".equals(ShadowToast.getTextOfLatestToast()));
        // The count line ends in " 3" once the list has refreshed. The joined batch is then the
        // last row.
        idleUntil(() -> text(tab, R.id.textViewBatchesEnrolled).endsWith(" 3"));
        assertEquals("Physics XI Morning, Mathematics XI, Chemistry XI Evening", rowNames(tab));
    }

    @Test
    public void aBatchTappedRightAfterARefresh_isIgnoredUntilTheListIsLaidOutAgain() {
        signIn(STUDENT);
        View tab = openBatchesTab();
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.batches_recycler_view);
        // Lays the list out once so its rows exist as children before the refresh.
        rowNames(tab);
        Context app = RuntimeEnvironment.getApplication();
        idleUntil(() -> BatchesDao.getBatches(app).size() == 2);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the refresh below takes the cached path.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Pulled down offline: the cached batches are set at once, and a row is tapped before the
        // list is laid out again.
        batchesFragment().onRefresh();
        list.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // rowNames lays the list out again, after which the same tap opens batch 11.
        assertEquals("Physics XI Morning, Mathematics XI", rowNames(tab));
        list.getChildAt(0).performClick();
        assertEquals("11", shadowOf(main).getNextStartedActivity().getStringExtra("batchId"));
    }

    private static void join(View tab, String code) {
        // The fab opens the join dialog. The code goes into its batchId field, and the positive
        // button submits it.
        tab.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.batchId)).setText(code);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
