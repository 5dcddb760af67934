/*
 * Shows one batch's details and its active tests to a student. Data comes from a remote API when
 * the device is online, and from local DAO tables when it is offline or when a request fails.
 * onCreate reads batchId from the intent, may first open the announcements or attendance screen,
 * and then queues both fetches without waiting on either. Each successful response is parsed,
 * rendered, and copied into local storage on a background task that deletes the old rows and
 * inserts the new ones. A token-expired reply hands the API name to callRefreshTokenAPI, and
 * reCallAPI uses that same name to run the request again. Tapping a test calls getTestLink, which
 * opens the returned url in a web view.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.TestsAlphaRecyclerViewAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.ActiveTestsDao;
import co.almenia.mar.database.Dao.BatchTimingsDao;
import co.almenia.mar.database.Dao.BatchesDao;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.Batch;
import co.almenia.mar.model.BatchTiming;
import co.almenia.mar.network.VolleySingleton;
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

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBatchActivity extends BaseActivity {

    /**
     * Used as the log tag and as the caller name passed to callRefreshTokenAPI; reCallAPI ignores
     * any name that does not equal it.
     */
    public static final String TAG = UserBatchActivity.class.getName();

    private RecyclerView recyclerView_test;
    private TestsAlphaRecyclerViewAdapter adapter;
    private CardView view_all_announcements;
    private CardView view_all_attendance;
    private TextView textViewAllTests;
    private String batchId;
    private TextView batch_name;
    private TextView classes;
    private ProgressBar progressBarBatchDetails;
    private ProgressBar progressBarTests;
    private TextView subject;
    private LinearLayout testHeader;
    private TextView textViewNoTestsAssigned;
    private TextView batch_timing;
    /**
     * These three fields hold the arguments of the last getTestLink call so that reCallAPI can
     * replay the giveTest request with the same values; they keep their defaults (0 and null)
     * until a test is tapped.
     */
    private int batchTestIdTestLink;
    private String ChapterTestLink;
    private String subjectTestLink;
    /**
     * These names are the keys reCallAPI compares against to decide which request to repeat after
     * a token refresh.
     */
    private static final String STUDENT_BATCH_DETAILS_API = "Student_Batch_Details_Api";
    private static final String STUDENT_ACTIVE_TESTS_API = "Student_Active_Tests_Api";
    private static final String STUDENT_GIVE_TEST_API = "Student_Give_Test_API";
    private TextView batchIdName;
    /**
     * Read from the intent in onCreate; when true, the tests list screen is opened after a
     * successful online fetch of active tests has been saved.
     */
    private boolean isTest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alpha_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();
        setupListeners();

        // A missing or empty batchId ends the screen with a toast, and neither request is sent.
        batchId = getIntent().getStringExtra("batchId");
        if( batchId != null && !batchId.equals("")) {
            // Both flags may be true, in which case both screens are started in turn; this screen
            // still loads its own data behind them.
            boolean isOpenAnnouncement = getIntent().getBooleanExtra("isOpenAnnouncement",false);
            boolean isOpenAttendance = getIntent().getBooleanExtra("isOpenAttendance",false);
            isTest = getIntent().getBooleanExtra("isTest",false);
            if( isOpenAnnouncement ){
                Intent intent = new Intent(this, UserBatchAnnouncementsActivity.class);
                intent.putExtra("batchId", batchId);
                startActivity(intent);
            }
            if( isOpenAttendance ){
                Intent intent = new Intent(this, StudentAttendanceActivity.class);
                intent.putExtra("batchId", batchId);
                startActivity(intent);
            }
            // The two requests are independent and their responses may arrive in either order;
            // each one drives its own progress bar.
            getBatchDetails(batchId);
            getActiveTests(batchId);
        } else {
            Toast.makeText(UserBatchActivity.this, "ERROR : Try Again", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupViews() {
        recyclerView_test = (RecyclerView) findViewById(R.id.recycler_view2);
        view_all_announcements = (CardView) findViewById(R.id.view_all_announcements);
        view_all_attendance = (CardView) findViewById(R.id.view_all_attendance);
        textViewAllTests = (TextView) findViewById(R.id.textViewAllTests);
        batch_name = (TextView) findViewById(R.id.batch_name);
        classes = (TextView) findViewById(R.id.classStudent);
        testHeader = (LinearLayout) findViewById(R.id.testHeader);
        progressBarBatchDetails = (ProgressBar) findViewById(R.id.progressBarBatchDetails);
        progressBarTests = (ProgressBar) findViewById(R.id.progressBarTests);
        subject = (TextView) findViewById(R.id.subject);
        textViewNoTestsAssigned = (TextView) findViewById(R.id.textViewNoTestsAssigned);
        batch_timing=(TextView) findViewById(R.id.batch_timing);
        batchIdName = (TextView)findViewById(R.id.batchId);
    }

    private void setupListeners() {
        // The click handlers read the batchId field when clicked, not when attached, so the value
        // assigned in onCreate after setupListeners is the one they send.
        assert view_all_announcements != null;
        view_all_announcements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserBatchActivity.this, UserBatchAnnouncementsActivity.class);
                intent.putExtra("batchId", batchId);
                startActivity(intent);
            }
        });
        assert view_all_attendance != null;
        view_all_attendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserBatchActivity.this, StudentAttendanceActivity.class);
                intent.putExtra("batchId", batchId);
                startActivity(intent);
            }
        });
        assert textViewAllTests != null;
        textViewAllTests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserBatchActivity.this, UserBatchTestsActivity.class);
                intent.putExtra("batchId", batchId);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void getBatchDetails(final String batchId) {
        progressBarBatchDetails.setVisibility(View.VISIBLE);
        // Offline, the cached batch and timings are read straight away on the calling thread and
        // rendered; nothing is fetched or saved.
        if (!Utils.isDeviceOnline(UserBatchActivity.this)) {
            Batch batch = new Batch();
            batch.setId(batchId);
            setBatchDetailsToViews(BatchTimingsDao.getTimingsByBatchId(this, batch), BatchesDao.getBatchById(this, batchId));
            progressBarBatchDetails.setVisibility(View.GONE);
        } else {
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            // batchId is inserted into the path exactly as it came from the intent.
            final String URL = "https://api.learning.example/v2/batch/" + batchId + "/details";
            Log.d(TAG, URL);
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, URL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, String.valueOf(response));
                            progressBarBatchDetails.setVisibility(View.GONE);
                            try {
                                // An expired-token message is checked before the code, so it wins
                                // even if a code is present; a reply whose code is not 200 is
                                // ignored and leaves the views as they were.
                                if( response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))){
                                    callRefreshTokenAPI(TAG, STUDENT_BATCH_DETAILS_API, null);
                                }else if( response.getInt("code") == 200 ){
                                    parseBatchDetails(response);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "error " + error.toString());
                    progressBarBatchDetails.setVisibility(View.GONE);
                    // Only timeouts and missing connections show a toast, but every kind of error
                    // falls back to the cached batch and timings.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(UserBatchActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                    Batch batch = new Batch();
                    batch.setId(batchId);
                    setBatchDetailsToViews(BatchTimingsDao.getTimingsByBatchId(UserBatchActivity.this, batch), BatchesDao.getBatchById(UserBatchActivity.this, batchId));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(UserBatchActivity.this, "token", ""));
                    return headers;
                }
            };
            // 10 second timeout, zero retries and zero backoff multiplier, so a slow or failed
            // request reaches the error listener after a single attempt.
            sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0));
            requestQueue.add(sr);
        }
    }

    private void parseBatchDetails(JSONObject response) {
        // The bar is shown again here and hidden at the end, and it is hidden even when parsing
        // throws.
        progressBarBatchDetails.setVisibility(View.VISIBLE);
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject details = data.getJSONObject("details");
            JSONArray timings = data.getJSONArray("timings");
            final Batch batch = new Batch();
            // Any missing key makes getString or getInt throw, and the catch then skips both
            // saving and rendering for the whole response.
            batch.setId(details.getString("id"));
            batch.setName(details.getString("name"));
            batch.setSubject(details.getString("subject"));
            batch.setmClass(details.getString("class"));
            final ArrayList<BatchTiming> batchTimings = new ArrayList<>();
            for (int i = 0; i < timings.length(); i++) {
                JSONObject timingJson = timings.getJSONObject(i);
                BatchTiming batchTiming = new BatchTiming();
                // Each timing takes its batch id from the response's details, not from the batchId
                // field.
                batchTiming.setBatchId(details.getString("id"));
                batchTiming.setDay(timingJson.getInt("day"));
                batchTiming.setStart(timingJson.getString("start"));
                batchTiming.setEnd(timingJson.getString("end"));
                batchTimings.add(batchTiming);
            }
            // Saving is queued on a background task and rendering happens right away, so the views
            // do not wait for the database.
            saveBatchTimingsOffline(batchTimings);
            setBatchDetailsToViews(batchTimings, batch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBarBatchDetails.setVisibility(View.GONE);
    }

    private void saveBatchTimingsOffline(final ArrayList<BatchTiming> batchTimings) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Batch batch = new Batch();
                    batch.setId(batchId);
                    BatchTimingsDao.deleteTimingsByBatchId(UserBatchActivity.this, batch);
                    if( batchTimings.size() > 0 ) {
                        for (BatchTiming batchTiming : batchTimings) {
                            BatchTimingsDao.addTiming(UserBatchActivity.this, batchTiming);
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

    /**
     * Builds one line from all timings, for example day 1 with start "09:30:00" and day 3 with
     * start "16:00:00" give "Mon 09:30 AM | Wed 04:00 PM"; an empty list gives an empty string.
     */
    private void setBatchDetailsToViews(ArrayList<BatchTiming> batchTimings, Batch batch) {
        String time = "";
        for (int i=0; i<batchTimings.size(); i++) {
            BatchTiming batchTiming = batchTimings.get(i);
            int day = batchTiming.getDay();
            String strStartTime = batchTiming.getStart();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            // Parsing and formatting both use the same zone, so the clock time is not shifted;
            // only its layout changes from 24-hour to 12-hour with an AM/PM marker.
            format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
            Date newDate = null;
            try {
                newDate = format.parse(strStartTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
            // The "a" marker is written in the device's default locale.
            SimpleDateFormat destFormat = new SimpleDateFormat("hh:mm a");
            destFormat.setTimeZone(tz);
            // A start that is not in HH:mm:ss form is shown as it came.
            String start = newDate == null ? strStartTime : destFormat.format(newDate);
            // The separator goes before every entry except the first, so there is no trailing " |
            // ".
            if( i > 0 ){
                time = time + " | ";
            }
            // A day outside 0 to 6 matches no case, so that entry shows only its start time with
            // no day prefix.
            switch (day) {
                case 0:
                    time = time + "Sun ";
                    break;
                case 1:
                    time = time + "Mon ";
                    break;
                case 2:
                    time = time + "Tue ";
                    break;
                case 3:
                    time = time + "Wed ";
                    break;
                case 4:
                    time = time + "Thu ";
                    break;
                case 5:
                    time = time + "Fri ";
                    break;
                case 6:
                    time = time + "Sat ";
                    break;
            }
            time = time + start;
        }
        // With a null batch, no view is touched, the timing text included, so earlier text stays
        // on screen.
        if (batch != null) {
            batch_name.setText(batch.getName());
            batchIdName.setText(batch.getId());
            classes.setText(batch.getmClass());
            subject.setText(batch.getSubject());
            batch_timing.setText(time);
        }
    }

    private void getActiveTests(final String batchId) {
        progressBarTests.setVisibility(View.VISIBLE);
        // Offline, the cached tests of the BATCH type for this batch are shown and no request is
        // made.
        if (!Utils.isDeviceOnline(UserBatchActivity.this)) {
            Batch batch = new Batch();
            batch.setId(batchId);
            setTestsToView(ActiveTestsDao.getTestsByBatchId(this, ActiveTest.TEST_TYPE.BATCH.getName(), batch));
            progressBarTests.setVisibility(View.GONE);
        } else {
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            final String URL = "https://api.learning.example/v2/batch/" + batchId + "/activeTests";
            Log.d(TAG, URL);
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, URL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, String.valueOf(response));
                            progressBarTests.setVisibility(View.GONE);
                            try {
                                // Same handling as for batch details: an expired token leads to a
                                // refresh, code 200 is parsed, and any other code is ignored.
                                if( response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))){
                                    callRefreshTokenAPI(TAG, STUDENT_ACTIVE_TESTS_API, null);
                                }else if( response.getInt("code") == 200 ){
                                    parseActiveTest(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "error " + error.toString());
                    progressBarTests.setVisibility(View.GONE);
                    // Any error falls back to the cached BATCH-type tests for this batch; the
                    // toast appears only for a timeout or a missing connection.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(UserBatchActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                    Batch batch = new Batch();
                    batch.setId(batchId);
                    setTestsToView(ActiveTestsDao.getTestsByBatchId(UserBatchActivity.this, ActiveTest.TEST_TYPE.BATCH.getName(), batch));
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(UserBatchActivity.this, "token", ""));
                    return headers;
                }
            };
            sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0));
            requestQueue.add(sr);
        }
    }

    private void setTestsToView(final ArrayList<ActiveTest> testList){
        // A non-empty list gets a new adapter and layout manager on every call, replacing what was
        // there before; an empty list hides the list and its header and shows the no-tests message
        // instead.
        if (!testList.isEmpty()) {
            textViewNoTestsAssigned.setVisibility(View.GONE);
            recyclerView_test.setVisibility(View.VISIBLE);
            testHeader.setVisibility(View.VISIBLE);
            adapter = new TestsAlphaRecyclerViewAdapter(this, testList);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView_test.setLayoutManager(mLayoutManager);
            recyclerView_test.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The click listener is set on the new adapter, so taps on earlier adapters no longer
            // reach this code.
            adapter.setOnItemClickListener(new TestsAlphaRecyclerViewAdapter.MyClickListener() {
                @Override
                public void onItemClick(int position, View v, int BatchTestId, String subject, String Chapter) {
                    getTestLink(BatchTestId, Chapter, subject);
                }
            });
        } else {
            textViewNoTestsAssigned.setVisibility(View.VISIBLE);
            recyclerView_test.setVisibility(View.GONE);
            testHeader.setVisibility(View.GONE);
        }
    }

    private void parseActiveTest(JSONObject response) {
        // The bar is hidden both here and at the end, so the screen never shows it during parsing.
        progressBarTests.setVisibility(View.GONE);
        final ArrayList<ActiveTest> testList = new ArrayList<>();
        //parsing the json object...
        try {
            //getting the json array from the response
            JSONArray data = response.getJSONArray("data");
            //extracting the objects from the json array and adding them to the testList
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    final JSONObject testJson = data.getJSONObject(i);
                    final ActiveTest activeTest = new ActiveTest();
                    // Every listed key is required; one missing field throws, and the catch then
                    // drops the whole list, so nothing is saved or shown.
                    activeTest.setId(testJson.getInt("testId"));
                    activeTest.setTestName(testJson.getString("name"));
                    activeTest.setDeadline(testJson.getString("deadline"));
                    activeTest.setChapterName(testJson.getString("chapter"));
                    activeTest.setSubjectId(testJson.getInt("subjectId"));
                    activeTest.setSubjectName(testJson.getString("subject"));
                    activeTest.setmClass(testJson.getString("class"));
                    // Batch name and test time are stored as empty strings, and the batch id comes
                    // from this screen's field rather than the response.
                    activeTest.setBatchName("");
                    activeTest.setBatchId(batchId);
                    activeTest.setDifficulty(testJson.getInt("difficulty"));
                    activeTest.setDuration(testJson.getString("duration"));
                    activeTest.setTestType(ActiveTest.TEST_TYPE.BATCH.getName());
                    activeTest.setTestTime("");
                    // Since i always equals the current size, add(i, ...) simply appends and keeps
                    // the server's order.
                    testList.add(i, activeTest);
                }
            }
            // The list is saved on a background task and shown straight away.
            saveActiveTestsOffline(testList);
            setTestsToView(testList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBarTests.setVisibility(View.GONE);
    }

    private void saveActiveTestsOffline(final ArrayList<ActiveTest> testList) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Batch batch = new Batch();
                    batch.setId(batchId);
                    // Only this batch's tests of the BATCH type are deleted before the fresh list
                    // is inserted, so an empty reply clears that part of the cache.
                    ActiveTestsDao.deleteTestsByBatchId(UserBatchActivity.this, ActiveTest.TEST_TYPE.BATCH.getName(), batch);
                    if( testList.size() > 0 ) {
                        for (ActiveTest activeTest : testList) {
                            ActiveTestsDao.addTests(UserBatchActivity.this, activeTest);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "DB SAVE : Exception");
                }
                Log.d(TAG, "DB SAVE : SUCCESS");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // This runs on the UI thread after the save finishes; since it sits only on the
                // online parse path, offline and error fallbacks never open the tests screen, and
                // a repeated successful fetch with isTest set opens it again.
                if( isTest ) {
                    Intent intent = new Intent(UserBatchActivity.this, UserBatchTestsActivity.class);
                    intent.putExtra("batchId", batchId);
                    startActivity(intent);
                }
            }
        }.execute();

    }

    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        // Each branch reruns one request with the arguments stored in fields; a name other than
        // TAG or an unknown API name does nothing.
        if( name.equals(TAG) && api.equals(STUDENT_GIVE_TEST_API) ){
            getTestLink(batchTestIdTestLink, ChapterTestLink, subjectTestLink);
        }else if( name.equals(TAG) && api.equals(STUDENT_BATCH_DETAILS_API) ){
            getBatchDetails(batchId);
        }else if( name.equals(TAG) && api.equals(STUDENT_ACTIVE_TESTS_API)){
            getActiveTests(batchId);
        }
    }

    private void getTestLink(final int batchTestId, final String Chapter, final String subject){
        progressBarTests.setVisibility(View.VISIBLE);

        // The arguments are stored before the request is sent so that a token-expired reply can be
        // replayed with the same test.
        batchTestIdTestLink = batchTestId;
        ChapterTestLink = Chapter;
        subjectTestLink = subject;

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        // The request body is a single field, for example {"batchTestId": 42} for a tapped test
        // with id 42.
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("batchTestId",batchTestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "https://api.learning.example/v2/student/giveTest");
        // Unlike the two fetches, this request has no offline check and no cached fallback; errors
        // other than a timeout or a missing connection are only logged.
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://api.learning.example/v2/student/giveTest", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, String.valueOf(response));
                        progressBarTests.setVisibility(View.GONE);
                        try {
                            if( response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))){
                                callRefreshTokenAPI(TAG, STUDENT_GIVE_TEST_API, null);
                            }else if( response.getInt("code") == 200 ){
                                // An analytics event with the test id is logged before the web
                                // view opens, and the chapter and subject are passed along as
                                // intent extras.
                                Answers.getInstance().logCustom(new CustomEvent("Test Give")
                                        .putCustomAttribute("Test Id", batchTestId));
                                // A 200 reply without a url throws here, so no screen opens and no
                                // toast is shown.
                                String url = response.getString("url");
                                Intent intent = new Intent(UserBatchActivity.this, WebViewActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("Chapter",Chapter);
                                intent.putExtra("Subject", subject);
                                startActivity(intent);
                            } else {
                                // For any other code, the server's message is shown as a toast; if
                                // that reply has no message key, the exception is caught and
                                // nothing is shown.
                                String messsage = response.getString("message");
                                Toast.makeText(UserBatchActivity.this, messsage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error " + error.toString());
                progressBarTests.setVisibility(View.GONE);
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(UserBatchActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(UserBatchActivity.this, "token", ""));
                return headers;
            }
        };
        // Same policy as the two fetches: one attempt with a 10 second timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0));
        requestQueue.add(sr);
    }
}
