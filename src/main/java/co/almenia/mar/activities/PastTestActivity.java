/*
 * Shows the student's past tests in a list, loading them from the server when the device is online
 * and from the local database otherwise. getPastTests picks the source. A 200 reply goes through
 * parseTest, which caches the list on a background task and passes it to setListToViews. A network
 * error, or being offline, shows the cached copy instead. An expired-token reply asks for a
 * refresh under STUDENT_PAST_TEST_API, and reCallAPI re-runs getPastTests for that key.
 */
package co.almenia.mar.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.PastTestRecyclerViewAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.PastTestsDao;
import co.almenia.mar.model.PastTest;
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

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastTestActivity extends BaseActivity {

    private PastTestRecyclerViewAdapter adapter;
    private RecyclerView recyclerView_passtest;
    public static final String TAG = PastTestActivity.class.getName();
    private TextView textViewNoPastTest;
    /**
     * Key passed to callRefreshTokenAPI and matched in reCallAPI to repeat the fetch.
     */
    public static final String STUDENT_PAST_TEST_API = "Student_Past_Test_API";
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.past_test);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView_passtest = (RecyclerView) findViewById(R.id.pass_test_recycler_view);
        textViewNoPastTest = (TextView) findViewById(R.id.textViewNoPastTest);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The list is reloaded on every create, including after a configuration change.
        getPastTests();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.past_test_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The action bar's up arrow just finishes this screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void reCallAPI(String className, String apiName, Bundle extras) {
        // Only this class with STUDENT_PAST_TEST_API triggers a new fetch.
        if (this != null && className.equals(PastTestActivity.class.getName()) && apiName.equals(STUDENT_PAST_TEST_API)) {
            getPastTests();
        }
    }

    private void getPastTests() {

        progressBar.setVisibility(View.VISIBLE);

        // Offline, the cached tests are read straight away on the calling thread, without a
        // request.
        if (!Utils.isDeviceOnline(PastTestActivity.this)) {
            progressBar.setVisibility(View.GONE);
            ArrayList<PastTest> testListPast = PastTestsDao.getTests(PastTestActivity.this);
            setListToViews(testListPast);
        } else {
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            Log.d("PastTestActivity", "https://api.sample-host.example/v2/student/pastTests");
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, "https://api.sample-host.example/v2/student/pastTests", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("PastTestActivity", String.valueOf(response));
                    progressBar.setVisibility(View.GONE);
                    try {
                        // The token-expired message is checked before the code, so such a reply
                        // starts a refresh instead of parsing.
                        if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                            callRefreshTokenAPI(PastTestActivity.class.getName(), STUDENT_PAST_TEST_API, null);
                        } else {
                            if (response.getInt("code") == 200) {
                                parseTest(response);
                            } else {
                                // Other codes are only logged; the list and the empty message are
                                // left as they were.
                                Log.d(TAG, response.getString("message"));
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("PastTestActivity", "error " + error.toString());
                    progressBar.setVisibility(View.GONE);
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        Toast.makeText(PastTestActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                    // Every request error falls back to the cache, not only connectivity errors.
                    ArrayList<PastTest> testListPast = PastTestsDao.getTests(PastTestActivity.this);
                    setListToViews(testListPast);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    // The stored token goes in this header; if none is stored, an empty string is
                    // sent.
                    params.put("x-access-token", SharedPrefUtils.getSharedPref(PastTestActivity.this, "token", ""));
                    return params;
                }
            };
            // One attempt only: zero retries and no backoff.
            sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0.0f));
            requestQueue.add(sr);
        }
    }

    /**
     * One missing or mistyped field in any item throws JSONException and aborts the whole parse,
     * so nothing is cached or shown. For example, a reply whose second item lacks "chapter" leaves
     * the screen as it was.
     */
    private void parseTest(JSONObject response) {
        progressBar.setVisibility(View.VISIBLE);
        JSONArray pastTestArray;
        final ArrayList<PastTest> testListPast = new ArrayList<>();

        try {
            pastTestArray = response.getJSONArray("data");
            for (int i = 0; i < pastTestArray.length(); i++) {
                JSONObject pastTestJson = pastTestArray.getJSONObject(i);
                PastTest pastTest = new PastTest();
                pastTest.setSubjectId(pastTestJson.getInt("subjectId"));
                pastTest.setName(pastTestJson.getString("name"));
                pastTest.setChapter(pastTestJson.getString("chapter"));
                pastTest.setSubject(pastTestJson.getString("subject"));
                pastTest.setMclass(pastTestJson.getString("class"));
                pastTest.setAttempted(pastTestJson.getString("attempted"));
                // Since i always equals the current size, this appends and keeps the server's
                // order.
                testListPast.add(i, pastTest);
            }
            // Caching runs in the background while the same list is displayed at once.
            saveTestsOffline(testListPast);
            setListToViews(testListPast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
    }

    private void saveTestsOffline(final ArrayList<PastTest> testListPast) {
        // This AsyncTask comes from the Fabric concurrency package, not android.os, and runs
        // doInBackground off the main thread.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Deleting first makes the cache mirror the latest reply; an empty data array
                    // leaves the cache empty.
                    PastTestsDao.deleteTests(PastTestActivity.this);
                    if (testListPast.size() > 0) {
                        for (PastTest pastTest : testListPast) {
                            PastTestsDao.addTests(PastTestActivity.this, pastTest);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "DB SAVE : Exception");
                }
                Log.d(TAG, "DB SAVE : SUCCESS");
                return null;
            }
        };
        asyncTask.execute();
    }

    private void setListToViews(ArrayList<PastTest> testListPast) {
        // A new adapter is built on every call; an empty list hides the RecyclerView and shows the
        // no-tests text.
        if (!testListPast.isEmpty()) {
            adapter = new PastTestRecyclerViewAdapter(this, testListPast);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplication());
            recyclerView_passtest.setLayoutManager(mLayoutManager);
            recyclerView_passtest.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView_passtest.setVisibility(View.VISIBLE);
            textViewNoPastTest.setVisibility(View.GONE);
        } else {
            recyclerView_passtest.setVisibility(View.GONE);
            textViewNoPastTest.setVisibility(View.VISIBLE);
        }
    }


}
