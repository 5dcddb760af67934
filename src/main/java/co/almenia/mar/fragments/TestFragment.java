/*
 * Shows a student's active tests, fetched from the server and grouped under "Due Today" and "Due
 * This Week" sticky headers, and opens a chosen test in a web view. getActiveTests sends the list
 * request, and parseTest turns the reply into two lists. Those lists go to saveTestsOffline, which
 * rewrites the local cache, and to setTestsToView, which fills the adapter. When offline or when
 * the request fails, the cached rows are shown instead. A token-expired reply hands a name/api
 * pair to callRefreshTokenAPI, and reCallAPI replays the matching request; the test-link replay
 * uses fields stored by getTestLink.
 */
package co.almenia.mar.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.activities.PastTestActivity;
import co.almenia.mar.activities.WebViewActivity;
import co.almenia.mar.adapters.ActiveTestsViewAdapter;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.database.Dao.ActiveTestsDao;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.ActiveTestWithTime;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * Serves as its own refresh listener for the swipe gesture and its own click listener, which
 * handles only the past-tests row.
 */
public class TestFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    public static final String TAG = TestFragment.class.getName();
    /**
     * These two values label the request to replay; they are passed to callRefreshTokenAPI and
     * matched again in reCallAPI.
     */
    public static final String STUDENT_ACTIVE_TEST_API = "Student_Active_Test_API";
    public static final String STUDENT_GIVE_TEST_API = "Student_Give_Test_API";

    /**
     * Root of the inflated layout; setupViews looks up every child view from it, so it must be
     * assigned first.
     */
    private View view;
    private RecyclerView testsRecyclerView;
    private ActiveTestsViewAdapter adapter;
    private TextView textViewNoAssign;
    private ScrollView scrollViewNoTests;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout pastTestLayout;

    /**
     * Arguments of the most recent getTestLink call, kept so reCallAPI can resend that request;
     * each tap overwrites them.
     */
    private int batchTestIdTestLink;
    private String chapterTestLink;
    private String subjectTestLink;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views must exist before getActiveTests, because it immediately shows
        // progressBar.
        view = inflater.inflate(R.layout.test_frag, container, false);
        setupViews();
        setupListeners();
        getActiveTests();
        return view;
    }

    private void setupViews() {
        pastTestLayout = (LinearLayout) view.findViewById(R.id.pastTestLayout);
        testsRecyclerView = (RecyclerView) view.findViewById(R.id.tests_recycler_view);
        testsRecyclerView.setHasFixedSize(true);
        // Sticky headers make each section's deadline label stay pinned while that section's tests
        // scroll beneath it.
        StickyHeaderLayoutManager layoutManager = new StickyHeaderLayoutManager();
        testsRecyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no sections; setTestsToView later supplies the grouped data.
        adapter = new ActiveTestsViewAdapter(new ArrayList<ActiveTestWithTime>(), getActivity());
        adapter.setOnItemClickListener(new ActiveTestsViewAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v, int batchTestId, String chapter, String subject) {
                // The tapped row's ids go straight into the test-link request; position and view
                // are not used.
                getTestLink(batchTestId, chapter, subject);
            }
        });
        testsRecyclerView.setAdapter(adapter);
        textViewNoAssign = (TextView) view.findViewById(R.id.textViewNoAssign);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        scrollViewNoTests = (ScrollView) view.findViewById(R.id.scrollViewNoTests);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // These four colours cycle in the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#00ACC1"), Color.parseColor("#3949AB"), Color.parseColor("#E53935"), Color.parseColor("#43A047"));
    }

    private void setupListeners() {
        pastTestLayout.setOnClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void reCallAPI(String name, String api, Bundle savedInstanceState) {
        // Both replays need a live activity for context and strings, so a detached fragment
        // ignores the callback.
        if (getActivity() == null)
            return;
        // Only calls labelled with this class name are handled; any other name or api value is
        // silently ignored.
        if (name.equals(TestFragment.class.getName()) && api.equals(STUDENT_ACTIVE_TEST_API)) {
            getActiveTests();
        } else if (name.equals(TestFragment.class.getName()) && api.equals(STUDENT_GIVE_TEST_API)) {
            getTestLink(batchTestIdTestLink, chapterTestLink, subjectTestLink);
        }
    }

    private void getActiveTests() {
        progressBar.setVisibility(View.VISIBLE);
        // Because of the short-circuit, the request is sent whenever there is no activity, without
        // checking connectivity; with an activity, it is sent only when online, and otherwise
        // cached tests are shown.
        if (getActivity() == null || Utils.isDeviceOnline(getActivity())) {
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            String url = "https://api.testapp.example/v2/student/activeTests";
            Log.d(TAG, url);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://api.testapp.example/v2/student/activeTests", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, String.valueOf(response));
                    progressBar.setVisibility(View.GONE);
                    try {
                        // optString yields an empty string when "message" is absent, so the
                        // comparison fails and the reply falls through to the code check.
                        if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                            callRefreshTokenAPI(TestFragment.class.getName(), STUDENT_ACTIVE_TEST_API, null);
                        } else if (response.getInt("code") == 200) {
                            parseTest(response);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "error " + error.toString());
                    progressBar.setVisibility(View.GONE);
                    if (isAdded()) {
                        // On any network error, the cached STUDENT tests for TODAY and WEEK are
                        // shown instead, but only while attached, since the DAO needs the
                        // activity.
                        setTestsToView(ActiveTestsDao.getTests(getActivity(), ActiveTest.TEST_TYPE.STUDENT.getName(), ActiveTest.TEST_TIME.TODAY.getName()), ActiveTestsDao.getTests(getActivity(), ActiveTest.TEST_TYPE.STUDENT.getName(), ActiveTest.TEST_TIME.WEEK.getName()));
                    }
                    // Only timeouts and missing connections get a toast; other errors fall back to
                    // the cache with just a log line.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        if (isAdded())
                            Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    // The stored token is read when Volley asks for headers, so a request replayed
                    // after a refresh carries the newer token.
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(getActivity(), "token", ""));
                    return headers;
                }
            };
            // Zero retries and a zero backoff multiplier mean exactly one attempt, limited by
            // Constant.VOLLEY_TIMEOUT milliseconds.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    Constant.VOLLEY_TIMEOUT,
                    0,
                    0f));
            requestQueue.add(jsonObjectRequest);
        } else {
            // The offline path reads the same two cached groups as the error path, so both show
            // identical data.
            setTestsToView(ActiveTestsDao.getTests(getActivity(), ActiveTest.TEST_TYPE.STUDENT.getName(), ActiveTest.TEST_TIME.TODAY.getName()), ActiveTestsDao.getTests(getActivity(), ActiveTest.TEST_TYPE.STUDENT.getName(), ActiveTest.TEST_TIME.WEEK.getName()));
            progressBar.setVisibility(View.GONE);
        }
    }

    private void parseTest(final JSONObject response) {
        // The spinner stays up while parsing and is hidden at the end, even if parsing throws.
        progressBar.setVisibility(View.VISIBLE);
        final ArrayList<ActiveTest> testListToday = new ArrayList<>();
        final ArrayList<ActiveTest> testListWeek = new ArrayList<>();
        try {
            // A missing "data", "today" or "week" key throws JSONException, and then nothing is
            // saved or displayed.
            JSONObject objectData = response.getJSONObject("data");
            JSONArray arrayToday = objectData.getJSONArray("today");
            JSONArray arrayWeek = objectData.getJSONArray("week");
            if (arrayToday != null) {
                for (int iChapter = 0; iChapter < arrayToday.length(); iChapter++) {
                    JSONObject testObject = arrayToday.getJSONObject(iChapter);
                    ActiveTest test = new ActiveTest();
                    // Any element missing one of these keys aborts the whole parse, including
                    // tests already read.
                    test.setId(testObject.getInt("id"));
                    test.setTestName(testObject.getString("testName"));
                    test.setDeadline(testObject.getString("deadline"));
                    test.setChapterName(testObject.getString("chapterName"));
                    test.setSubjectId(testObject.getInt("subjectId"));
                    test.setSubjectName(testObject.getString("subjectName"));
                    test.setmClass(testObject.getString("class"));
                    test.setBatchName(testObject.getString("batchName"));
                    test.setBatchId(testObject.getString("batchId"));
                    // Difficulty and duration get fixed defaults instead of values read from the
                    // reply.
                    test.setDifficulty(0);
                    test.setDuration("");
                    // The type and time tags are the keys ActiveTestsDao.getTests filters on in
                    // the fallback paths, so cached rows can be split back into today and week.
                    test.setTestType(ActiveTest.TEST_TYPE.STUDENT.getName());
                    test.setTestTime(ActiveTest.TEST_TIME.TODAY.getName());
                    // The index always equals the list's current size, so this appends in reply
                    // order.
                    testListToday.add(iChapter, test);
                }
            }
            if (arrayWeek != null) {
                for (int iChapter = 0; iChapter < arrayWeek.length(); iChapter++) {
                    JSONObject testObject = arrayWeek.getJSONObject(iChapter);
                    ActiveTest test = new ActiveTest();
                    test.setId(testObject.getInt("id"));
                    test.setTestName(testObject.getString("testName"));
                    test.setDeadline(testObject.getString("deadline"));
                    test.setChapterName(testObject.getString("chapterName"));
                    test.setSubjectId(testObject.getInt("subjectId"));
                    test.setSubjectName(testObject.getString("subjectName"));
                    test.setmClass(testObject.getString("class"));
                    test.setBatchName(testObject.getString("batchName"));
                    test.setBatchId(testObject.getString("batchId"));
                    test.setDifficulty(0);
                    test.setDuration("");
                    test.setTestType(ActiveTest.TEST_TYPE.STUDENT.getName());
                    test.setTestTime(ActiveTest.TEST_TIME.WEEK.getName());
                    testListWeek.add(iChapter, test);
                }
            }
            // Caching runs on a background task while the view updates straight away;
            // setTestsToView copies the lists, so the view does not share them with the save.
            saveTestsOffline(testListToday, testListWeek);
            setTestsToView(testListToday, testListWeek);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
    }

    private void setTestsToView(ArrayList<ActiveTest> testListToday, ArrayList<ActiveTest> testListWeek) {
        ArrayList<ActiveTestWithTime> allTests = new ArrayList<>();
        // Empty groups get no header. For example, 2 tests today and 0 this week produce one
        // section, "Due Today", holding 2 rows.
        if (testListToday.size() > 0) {
            ActiveTestWithTime testWithTime = new ActiveTestWithTime();
            testWithTime.setDeadlineTime("Due Today");
            testWithTime.setTests(new ArrayList<>(testListToday));
            allTests.add(testWithTime);
        }
        if (testListWeek.size() > 0) {
            ActiveTestWithTime testWithTime = new ActiveTestWithTime();
            testWithTime.setDeadlineTime("Due This Week");
            testWithTime.setTests(new ArrayList<>(testListWeek));
            allTests.add(testWithTime);
        }
        // The empty-state ScrollView fills the screen only when no section exists, so its message
        // is visible; otherwise it wraps its content and the list is shown.
        if (allTests.size() > 0) {
            scrollViewNoTests.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            adapter.setActiveTests(allTests);
            textViewNoAssign.setVisibility(View.GONE);
            testsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            scrollViewNoTests.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            textViewNoAssign.setVisibility(View.VISIBLE);
            testsRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The arguments are stored before anything else, so a token-expired reply can be replayed with
     * the same test, chapter and subject.
     */
    private void getTestLink(final int batchTestId, final String chapter, final String subject) {
        progressBar.setVisibility(View.VISIBLE);
        batchTestIdTestLink = batchTestId;
        chapterTestLink = chapter;
        subjectTestLink = subject;
        JSONObject jsonData = new JSONObject();
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        try {
            // The request body is a single field, for example {"batchTestId": 42}.
            jsonData.put("batchTestId", batchTestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.testapp.example/v2/student/giveTest";
        Log.d(TAG, url);
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST,
                "https://api.testapp.example/v2/student/giveTest", jsonData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, String.valueOf(response));
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                                // This uses the give-test label, so reCallAPI resends this request
                                // with the stored fields rather than reloading the list.
                                callRefreshTokenAPI(TestFragment.class.getName(), STUDENT_GIVE_TEST_API, null);
                            } else if (response.getInt("code") == 200) {
                                // Each successful launch is logged as a custom analytics event
                                // carrying the test id.
                                Answers.getInstance().logCustom(new CustomEvent("Test Give")
                                        .putCustomAttribute("Test Id", batchTestId));
                                // The server-supplied URL, plus the chapter and subject captured
                                // for this tap, are handed to WebViewActivity as extras.
                                String url = response.getString("url");
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("Chapter", chapter);
                                intent.putExtra("Subject", subject);
                                startActivity(intent);
                            } else {
                                // Non-200 replies show the server's message; if "message" is
                                // absent, getString throws and the catch swallows it, so no toast
                                // appears.
                                String message = response.getString("message");
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error " + error.toString());
                progressBar.setVisibility(View.GONE);
                // Unlike the list request, there is no cached fallback here: failure leaves the
                // user on the list.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    if (isAdded())
                        Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(getActivity(), "token", ""));
                return headers;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(
                Constant.VOLLEY_TIMEOUT,
                0,
                0f));
        requestQueue.add(sr);
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is dismissed at once; progressBar shows the reload instead.
        swipeRefreshLayout.setRefreshing(false);
        getActiveTests();
    }

    /**
     * Builds a material-style showcase with the test title and message, and moves its button to
     * the bottom-left corner with equal margins.
     */
    public void showShowCase() {
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Converts 12 dp to pixels. For example, density 2.0 gives 24 px; the int cast truncates
        // fractions, so 1.5 × 12 = 18 px.
        int margin = (int) (getResources().getDisplayMetrics().density * 12);
        lps.setMargins(margin, margin, margin, margin);
        ShowcaseView showcaseView = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .setContentTitle(R.string.showcase_main_test_title)
                .setContentText(R.string.showcase_main_test_message)
                .setStyle(R.style.CustomShowcaseTheme2)
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        // When the showcase appears, it sets the "show_case_test" preference to
                        // true through setSharedPrefUnclear.
                        SharedPrefUtils.setSharedPrefUnclear(getActivity(), "show_case_test", true);
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();
        // The layout params built above take effect only here, after build() has created the view.
        showcaseView.setButtonPosition(lps);
    }

    @Override
    public void onClick(View v) {
        // Only pastTestLayout registers this listener, so other ids do nothing.
        if (v.getId() == pastTestLayout.getId()) {
            Intent intent = new Intent(getActivity(), PastTestActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Replaces the cached STUDENT tests with the freshly parsed lists on a Fabric AsyncTask,
     * keeping database work off the main thread.
     */
    private void saveTestsOffline(final ArrayList<ActiveTest> testListToday, final ArrayList<ActiveTest> testListWeek) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Deleting every STUDENT row first means tests missing from the latest reply
                    // drop out of the offline view.
                    ActiveTestsDao.deleteTests(getActivity(), ActiveTest.TEST_TYPE.STUDENT.getName());
                    if (testListToday.size() > 0) {
                        for (ActiveTest activeTest : testListToday) {
                            ActiveTestsDao.addTests(getActivity(), activeTest);
                        }
                    }
                    // Week tests are inserted after today's; both keep their TODAY or WEEK tag
                    // from parsing, so order does not affect later lookups.
                    if (testListWeek.size() > 0) {
                        for (ActiveTest activeTest : testListWeek) {
                            ActiveTestsDao.addTests(getActivity(), activeTest);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "DB SAVE : Exception");
                }
                Log.d(TAG, "DB SAVE : SUCCESS");
                return null;
            }
        }.execute();
    }
}
