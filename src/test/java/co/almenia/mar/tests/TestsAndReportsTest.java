/*
 * Covers the test and report screens for the seeded student, driven through real views.
 * MainActivity's tab pages are found as child fragments of its own fragments and waited for until
 * their progress bar is gone. listed lays a RecyclerView out by hand so its rows exist to be read.
 * Several tests switch the connectivity shadow to no network after an online load has filled the
 * ActiveTestsDao, ReportsDao and PastTestsDao caches, then check that the screens show the cached
 * rows. A last test counts first-run ShowcaseView hints across the three tabs on a first and a
 * second visit.
 */
package co.almenia.mar.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.PastTestActivity;
import co.almenia.mar.activities.UserBatchActivity;
import co.almenia.mar.activities.UserBatchTestsActivity;
import co.almenia.mar.activities.WebViewActivity;
import co.almenia.mar.database.Dao.ActiveTestsDao;
import co.almenia.mar.database.Dao.PastTestsDao;
import co.almenia.mar.database.Dao.ReportsDao;
import co.almenia.mar.fragments.ReportsFragment;
import co.almenia.mar.fragments.TestFragment;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.Batch;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** T1-T6 (issue 6): active tests, taking a test, past tests, reports, a batch's tests, first-run hints. */
public class TestsAndReportsTest extends AppTestBase {

    /**
     * The tests list in order: header rows give their textViewDeadlineTime and test rows their
     * subject, so row 1 is the first test under the Due Today header.
     */
    private static final String TODAY = "Due Today, Motion Quiz 1 | Physics XI Morning, Trigonometry Drill | Mathematics XI, "
            + "Due This Week, Vectors Test | Physics XI Morning, Complex Numbers Test | Mathematics XI";
    /**
     * Past tests in list order, read from each row's subject view.
     */
    private static final String PAST = "Physics | Units Quiz, Mathematics | Sets Practice, Mathematics | Functions Test";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by openTab and hintsAfterVisitingEveryTab; fragment searches whichever
     * MainActivity was started last.
     */
    private MainActivity main;

    /** MainActivity's page of that tab once its load has ended. */
    private View openTab(Class<? extends Fragment> type) {
        // Each call starts a fresh MainActivity, so a second call loads the tab from scratch; the
        // offline test relies on this.
        main = start(MainActivity.class, null);
        return loaded(type);
    }

    private View loaded(Class<? extends Fragment> type) {
        View[] tab = new View[1];
        // A VISIBLE or INVISIBLE bar keeps the wait going; only GONE ends it.
        idleUntil(() -> (tab[0] = page(type)) != null && tab[0].findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return tab[0];
    }

    private View page(Class<? extends Fragment> type) {
        Fragment page = fragment(type);
        // null while the fragment is missing or has no view yet.
        return page == null ? null : page.getView();
    }

    /** MainActivity's tab of that type once it has its view, or null. */
    private <T extends Fragment> T fragment(Class<T> type) {
        // The tab pages are child fragments of MainActivity's own fragments, so both levels are
        // searched; the first match with a view is returned.
        for (Fragment home : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }

    /** The list laid out; per row, the text of the first of ids it has. */
    private static String listed(View root, int listId, int... ids) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // at 720 x 2400 px; rows that fall outside that height are not children and are not
        // listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first listed id found in a row supplies its text; a row with none adds nothing,
            // and the separator depends on the child index, not on what was added before.
            for (int id : ids) {
                TextView text = (TextView) list.getChildAt(i).findViewById(id);
                if (text != null) {
                    out.append(i == 0 ? "" : ", ").append(text.getText());
                    break;
                }
            }
        }
        return out.toString();
    }

    private static View row(View root, int listId, int index) {
        // Children are indexed by laid-out position, so this reads what the last layout placed.
        return ((RecyclerView) root.findViewById(listId)).getChildAt(index);
    }

    /** The WebViewActivity intent the screen starts once giveTest answers. */
    private static Intent testPage(Activity from) {
        Intent[] next = new Intent[1];
        // The wait covers the server round trip before the start.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String day(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM", Locale.getDefault());
        // Formatted in Asia/Calcutta with the default locale, the form the rows use as their date
        // prefix.
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        return format.format(date);
    }

    @Test
    public void testsTab_listsDueTodayAndDueThisWeek() {
        signIn(STUDENT);
        View tab = openTab(TestFragment.class);
        assertEquals(TODAY, listed(tab, R.id.tests_recycler_view, R.id.textViewDeadlineTime, R.id.subject));
        // Index 0 is the Due Today header, so index 1 is the first test.
        View first = row(tab, R.id.tests_recycler_view, 1);
        assertEquals("Motion in a Straight Line", text(first, R.id.batch_timing));
        // Only today's date prefix is checked, not the time after it.
        assertTrue(text(first, R.id.deadline).startsWith(day(new Date())));
        assertEquals(View.GONE, tab.findViewById(R.id.textViewNoAssign).getVisibility());
    }

    @Test
    public void takeATest_fromTheTestsTab_opensTheServersTestPage() {
        signIn(STUDENT);
        View tab = openTab(TestFragment.class);
        row(tab, R.id.tests_recycler_view, 1).performClick();
        Intent page = testPage(main);
        String url = page.getStringExtra("url");
        // The address itself is the failure message.
        assertTrue(url, url.startsWith("https://api.testapp.example/_stub/tests/"));
        assertEquals("Motion in a Straight Line", page.getStringExtra("Chapter"));
        assertEquals("Physics", page.getStringExtra("Subject"));

        WebViewActivity web = start(WebViewActivity.class, page);
        // The WebView must load exactly the address from the intent.
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Motion in a Straight Line", web.getSupportActionBar().getTitle());
    }

    @Test
    public void takeATest_fromABatch_andFromItsTestListFromTheCache() {
        signIn(STUDENT);
        Intent open = new Intent(app, UserBatchActivity.class).putExtra("batchId", "11")
                .putExtra("isOpenAnnouncement", false).putExtra("isOpenAttendance", false);
        UserBatchActivity batch = start(UserBatchActivity.class, open);
        // The batch's tests load behind progressBarTests; rows are read once it is GONE.
        idleUntil(() -> batch.findViewById(R.id.progressBarTests).getVisibility() == View.GONE);
        View screen = batch.findViewById(android.R.id.content);
        // Chapters come from each row's batch_timing view.
        assertEquals("Motion in a Straight Line, Motion in a Plane", listed(screen, R.id.recycler_view2, R.id.batch_timing));
        row(screen, R.id.recycler_view2, 0).performClick();
        Intent page = testPage(batch);
        assertTrue(page.getStringExtra("url").startsWith("https://api.learning.example/_stub/tests/"));
        assertEquals("Motion in a Straight Line", page.getStringExtra("Chapter"));

        Batch eleven = new Batch();
        eleven.setId("11");
        // The all-tests screen lists from the cache, so the wait makes sure both batch tests for
        // batch 11 are stored first.
        idleUntil(() -> ActiveTestsDao.getTestsByBatchId(app, ActiveTest.TEST_TYPE.BATCH.getName(), eleven).size() == 2);
        batch.findViewById(R.id.textViewAllTests).performClick();
        // The start request is taken from the batch screen and started by hand.
        Intent all = shadowOf(batch).getNextStartedActivity();
        UserBatchTestsActivity tests = start(UserBatchTestsActivity.class, all);
        View list = tests.findViewById(android.R.id.content);
        assertEquals("Motion in a Straight Line, Motion in a Plane", listed(list, R.id.recycler_view, R.id.batch_timing));
        // Row 1 is the second test.
        row(list, R.id.recycler_view, 1).performClick();
        page = testPage(tests);
        assertTrue(page.getStringExtra("url").startsWith("https://api.learnhub.example/_stub/tests/"));
        assertEquals("Motion in a Plane", page.getStringExtra("Chapter"));
        assertEquals("Physics", page.getStringExtra("Subject"));
    }

    @Test
    public void aTestAlreadySubmitted_isRefusedWithTheServersMessage() throws Exception {
        signIn(STUDENT);
        View tab = openTab(TestFragment.class);
        row(tab, R.id.tests_recycler_view, 1).performClick();
        String url = testPage(main).getStringExtra("url");
        // What the test page's form sends when the student submits it in the WebView.
        assertTrue(submit(url, "q0=1&q1=1&q2=2&q3=0").contains("4 of 4 correct"));

        // The same row tapped again after the submit must start nothing and must show the server's
        // refusal as a toast.
        row(tab, R.id.tests_recycler_view, 1).performClick();
        idleUntil(() -> "You have already submitted this test".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static String submit(String url, String form) throws Exception {
        // A plain request made outside the app, carrying the same body the WebView's form sends.
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Turning on output makes HttpURLConnection send a POST instead of a GET.
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Opening the input stream sends the request and reads the reply; transferTo copies it
        // until the end of the stream.
        try (InputStream in = post.getInputStream()) {
            in.transferTo(body);
        }
        // Decoded as UTF-8, the same encoding used for the form.
        return body.toString("UTF-8");
    }

    @Test
    public void pastTests_fromTheTestsTab() {
        signIn(STUDENT);
        View tab = openTab(TestFragment.class);
        tab.findViewById(R.id.pastTestLayout).performClick();
        // The past-tests start recorded on MainActivity is started by hand.
        PastTestActivity past = start(PastTestActivity.class, shadowOf(main).getNextStartedActivity());
        idleUntil(() -> past.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        View screen = past.findViewById(android.R.id.content);
        assertEquals(PAST, listed(screen, R.id.pass_test_recycler_view, R.id.subject));
        View first = row(screen, R.id.pass_test_recycler_view, 0);
        assertEquals("Units and Measurements", text(first, R.id.batch_timing));
        // The first past test is due seven days before now at 06:30 PM, with the date shown in
        // Asia/Calcutta.
        assertEquals(day(new Date(System.currentTimeMillis() - Duration.ofDays(7).toMillis())) + " 06:30 PM",
                text(first, R.id.deadline));
    }

    @Test
    public void reportsTab_chartListAndAReportsDetail() {
        signIn(STUDENT);
        // The reports page is a sibling tab, so it is waited for after MainActivity starts on the
        // tests tab.
        openTab(TestFragment.class);
        View tab = loaded(ReportsFragment.class);
        // The chart's first data set holds one bar per report.
        IBarDataSet bars = ((BarChart) tab.findViewById(R.id.chart)).getData().getDataSets().get(0);
        assertEquals(3, bars.getEntryCount());
        // Bars follow the scores in list order, 75, 50 and 100; the first and last are checked.
        assertEquals(75f, bars.getEntryForIndex(0).getVal(), 0f);
        assertEquals(100f, bars.getEntryForIndex(2).getVal(), 0f);
        assertEquals("75 out of 100, 50 out of 100, 100 out of 100", listed(tab, R.id.report_recycler_view, R.id.score));

        // Row 2 is the third report; tapping it opens the detail dialog, which is read from its
        // decor view.
        row(tab, R.id.report_recycler_view, 2).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Relations and Functions", text(dialog, R.id.alertTitle));
        assertEquals("Functions Test", text(dialog, R.id.chapter));
        assertEquals("4 out of 4", text(dialog, R.id.answered_correctly));
        assertEquals("A+", text(dialog, R.id.grade));
        assertEquals("16 min 20 sec", text(dialog, R.id.time_taken));
    }

    @Test
    public void reportRows_keepTheirOwnSubjectColours() {
        signIn(STUDENT);
        openTab(TestFragment.class);
        View tab = loaded(ReportsFragment.class);
        // Lays the list out so that the rows exist before their dots are read.
        listed(tab, R.id.report_recycler_view, R.id.score);
        // Colour codes are compared as ints: row 0 is expected in the physics colour, and rows 1
        // and 2 in the mathematics colour.
        int physics = Utils.getColorCode(3);
        int mathematics = Utils.getColorCode(2);
        for (int i = 0; i < 3; i++) {
            GradientDrawable dot = (GradientDrawable) row(tab, R.id.report_recycler_view, i).findViewById(R.id.colorText).getBackground();
            assertEquals(i == 0 ? physics : mathematics, dot.getColor().getDefaultColor());
        }
    }

    @Test
    public void aReportTappedRightAfterARefresh_isIgnoredUntilTheListIsLaidOutAgain() {
        signIn(STUDENT);
        openTab(TestFragment.class);
        View tab = loaded(ReportsFragment.class);
        listed(tab, R.id.report_recycler_view, R.id.score);
        // Waits until all three reports are cached, because the offline refresh below reads the
        // cache.
        idleUntil(() -> ReportsDao.getReports(app).size() == 3);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Pulled down offline: the cached reports are set at once, and a row is tapped before the
        // list is laid out again.
        fragment(ReportsFragment.class).onRefresh();
        // The latest dialog before the tap may be null; the tap must not replace it.
        Dialog before = ShadowDialog.getLatestDialog();
        row(tab, R.id.report_recycler_view, 2).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        // A fresh layout makes the rows tappable again, and row 2 then opens its detail dialog.
        listed(tab, R.id.report_recycler_view, R.id.score);
        row(tab, R.id.report_recycler_view, 2).performClick();
        assertEquals("Functions Test", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.chapter));
    }

    @Test
    public void noTestsNoPastTestsNoReports_showTheEmptyViews() {
        // The seeded tests for both of the student's batches and the student's reports are removed
        // before sign-in, so every list comes back empty.
        stub.StubServers.removeWhere("tests", "batchId", "11");
        stub.StubServers.removeWhere("tests", "batchId", "12");
        stub.StubServers.removeWhere("reports", "userId", "101");
        signIn(STUDENT);
        View tests = openTab(TestFragment.class);
        assertEquals(View.VISIBLE, tests.findViewById(R.id.textViewNoAssign).getVisibility());
        assertEquals(View.GONE, tests.findViewById(R.id.tests_recycler_view).getVisibility());
        View reports = loaded(ReportsFragment.class);
        assertEquals(View.VISIBLE, reports.findViewById(R.id.textViewNoReports).getVisibility());
        assertEquals(View.GONE, reports.findViewById(R.id.chart).getVisibility());
        // PastTestActivity has its own load; its empty view becomes visible once that load ends.
        PastTestActivity past = start(PastTestActivity.class, null);
        idleUntil(() -> past.findViewById(R.id.textViewNoPastTest).getVisibility() == View.VISIBLE);
    }

    @Test
    public void offline_theTabsAndPastTestsShowWhatWasCached() {
        signIn(STUDENT);
        View tests = openTab(TestFragment.class);
        // The first, online pass records what each screen shows and fills the caches.
        String active = listed(tests, R.id.tests_recycler_view, R.id.textViewDeadlineTime, R.id.subject);
        String reports = listed(loaded(ReportsFragment.class), R.id.report_recycler_view, R.id.score);
        start(PastTestActivity.class, null);
        // Waits for the cached counts: 4 student tests, 3 reports and 3 past tests.
        idleUntil(() -> ActiveTestsDao.getTests(app, ActiveTest.TEST_TYPE.STUDENT.getName(), null).size() == 4
                && ReportsDao.getReports(app).size() == 3 && PastTestsDao.getTests(app).size() == 3);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // openTab starts a new MainActivity, so these lists come from the cache alone.
        assertEquals(active, listed(openTab(TestFragment.class), R.id.tests_recycler_view, R.id.textViewDeadlineTime, R.id.subject));
        assertEquals(reports, listed(loaded(ReportsFragment.class), R.id.report_recycler_view, R.id.score));
        PastTestActivity past = start(PastTestActivity.class, null);
        // Read straight after the start, with no wait for a load.
        assertEquals(PAST, listed(past.findViewById(android.R.id.content), R.id.pass_test_recycler_view, R.id.subject));
    }

    @Test
    public void firstRunHints_showOnceOnEachTab() {
        signIn(STUDENT);
        // The first visit shows one hint per tab and stores the three show_case flags.
        assertEquals(1, hintsAfterVisitingEveryTab());
        assertTrue(SharedPrefUtils.getSharedPrefUnclear(app, "show_case_test", false));
        assertTrue(SharedPrefUtils.getSharedPrefUnclear(app, "show_case_report", false));
        assertTrue(SharedPrefUtils.getSharedPrefUnclear(app, "show_case_batch", false));
        // With the flags stored, a second visit shows none.
        assertEquals(0, hintsAfterVisitingEveryTab());
    }

    /** Opens the home screen, visits the three tabs and returns how many hints each tab showed (-1 when they differ). */
    private int hintsAfterVisitingEveryTab() {
        main = start(MainActivity.class, null);
        // Runs main-looper work due within the next 1100 ms before the hints are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int first = hints(main.findViewById(android.R.id.content));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Tabs 1 and 2 are selected in turn. Hints already shown stay in the view tree, so after
        // tab i the count must be first * (i + 1): with first = 1 that is 2 and then 3, and with
        // first = 0 it stays 0.
        for (int i = 1; i < 3; i++) {
            tabs.getTabAt(i).select();
            idleUntil(() -> true);
            if (hints(main.findViewById(android.R.id.content)) != first * (i + 1)) {
                // A count off that pattern means the tabs behaved differently.
                return -1;
            }
        }
        return first;
    }

    private static int hints(View view) {
        // Counts every ShowcaseView in the tree, depth first.
        int n = view instanceof ShowcaseView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += hints(((ViewGroup) view).getChildAt(i));
            }
        }
        return n;
    }
}
