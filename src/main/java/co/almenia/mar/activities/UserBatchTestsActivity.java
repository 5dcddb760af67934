/*
 * Lists the stored tests of one batch and, when one is tapped, asks the server for a link to take
 * that test and opens it in WebViewActivity. The tap passes the test id, chapter and subject to
 * getTestLink. If the server reports an expired token, those values go into a bundle for
 * callRefreshTokenAPI, and reCallAPI reads them back to send the same request again. The progress
 * bar is shown while a request runs and hidden on every reply or error.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.TestsAlphaRecyclerViewAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.ActiveTestsDao;
import co.almenia.mar.model.ActiveTest;
import co.almenia.mar.model.Batch;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.SharedPrefUtils;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBatchTestsActivity extends BaseActivity {
    public static final String TAG = UserBatchTestsActivity.class.getName();
    public static final String STUDENT_GIVE_TEST_API = "Student_Give_Test_API";
    private ProgressBar progressBar;
    private RecyclerView recyclerView_test;
    private TestsAlphaRecyclerViewAdapter mAdapter_testAlpha;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tests_alpha_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView_test = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Tests come only from the local store; no network request is made until a test is tapped.
        setActiveTests();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If it menu item is Home (the launcher icon in upper left)
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void setActiveTests() {
        Batch batch = new Batch();
        batch.setId(getIntent().getStringExtra("batchId"));
        // Only tests of the BATCH type for the batch id in the intent extra are read.
        ArrayList<ActiveTest> testList = ActiveTestsDao.getTestsByBatchId(this, ActiveTest.TEST_TYPE.BATCH.getName(), batch);
        // With no stored tests, no adapter or layout manager is set, so the list stays blank.
        if (!testList.isEmpty()) {
            mAdapter_testAlpha = new TestsAlphaRecyclerViewAdapter(UserBatchTestsActivity.this, testList);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(UserBatchTestsActivity.this);
            recyclerView_test.setLayoutManager(mLayoutManager);
            recyclerView_test.setAdapter(mAdapter_testAlpha);
            mAdapter_testAlpha.notifyDataSetChanged();
            mAdapter_testAlpha.setOnItemClickListener(new TestsAlphaRecyclerViewAdapter.MyClickListener() {

                @Override
                public void onItemClick(int position, View v, int BatchTestId, String Subject, String Chapter) {
                    // The click reports subject before chapter, so the arguments are swapped here
                    // to match the order getTestLink takes.
                    getTestLink(BatchTestId, Chapter, Subject);
                }
            });

        }
    }

    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        // The keys read here are the ones the token-expired branch puts in its bundle, so for this
        // name and key the bundle must be non-null.
        if (name.equals(UserBatchTestsActivity.class.getName()) && api.equals(STUDENT_GIVE_TEST_API)) {
            int batchTestId = bundle.getInt("batchTestId");
            String Chapter = bundle.getString("Chapter");
            String subject = bundle.getString("subject");
            getTestLink(batchTestId, Chapter, subject);

        }
    }


    /**
     * Sends a POST with body {batchTestId} and, on code 200, opens the returned url with the
     * chapter and subject.
     */
    private void getTestLink(final int batchTestId, final String Chapter, final String subject) {
        progressBar.setVisibility(View.VISIBLE);
        final RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("batchTestId", batchTestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "https://api.learnhub.example/v2/student/giveTest");
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://api.learnhub.example/v2/student/giveTest", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(UserBatchTestsActivity.TAG, String.valueOf(response));
                progressBar.setVisibility(View.GONE);

                try {
                    // An expired token is reported through the message field; the three arguments
                    // are saved so reCallAPI can send the same request after the refresh.
                    if (response != null && (response.optString("message") != null) && response.optString("message").equals(UserBatchTestsActivity.this.getString(R.string.token_expired_error))) {
                        //call for refresh token
                        Bundle bundle = new Bundle();
                        bundle.putInt("batchTestId", batchTestId);
                        bundle.putString("Chapter", Chapter);
                        bundle.putString("subject", subject);
                        callRefreshTokenAPI(UserBatchTestsActivity.class.getName(), STUDENT_GIVE_TEST_API, bundle);
                        return;

                    }
                    //success
                    if (response.getInt("code") == 200) {
                        // An analytics event carrying the test id is logged before the test page
                        // opens.
                        Answers.getInstance().logCustom(new CustomEvent("Test Give")
                                .putCustomAttribute("Test Id", batchTestId));

                        String url = response.getString("url");
                        Intent intent = new Intent(UserBatchTestsActivity.this, WebViewActivity.class);
                        intent.putExtra("url", url);
                        // The extras use the keys url, Chapter and Subject, capitalised exactly as
                        // written here.
                        intent.putExtra("Chapter", Chapter);
                        intent.putExtra("Subject", subject);
                        UserBatchTestsActivity.this.startActivity(intent);

                    }
                    //else in case of error
                    else {
                        // Any other code shows the server's message; a reply without a message
                        // throws JSONException and shows nothing.
                        String messsage = response.getString("message");
                        Toast.makeText(UserBatchTestsActivity.this, messsage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(UserBatchTestsActivity.TAG, "error " + error.toString());
                progressBar.setVisibility(View.GONE);
                // Only timeout and no-connection errors get a toast; all others are only logged.
                if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    Toast.makeText(UserBatchTestsActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The access token stored under the key token in shared preferences is sent as
                // x-access-token.
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(UserBatchTestsActivity.this, "token", ""));
                return headers;
            }
        };
        // request add
        sr.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                0.0F));
        // The policy above allows one attempt with a 10 second timeout and no retries, so a failed
        // POST is not resent.
        requestQueue.add(sr);
    }
}
