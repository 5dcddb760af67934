/*
 * Shows a student's attendance history for one batch, fetched from a remote service and grouped by
 * month. onCreate reads the batch id from the intent, binds the views, enables the up arrow and
 * fills a header with the stored profile picture (or a letter drawable) and the batch name. Each
 * onResume sends a GET request carrying the stored token. A successful reply is decoded with Gson,
 * folded into month groups and handed to the adapter. An expired-token reply goes to the base
 * class refresh, which calls reCallAPI to repeat the fetch; toggleViews swaps the progress bar and
 * the list while a load runs.
 */
package co.almenia.mar.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.AttendanceHistoryAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.BatchesDao;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.model.AttendanceHistoryItem;
import co.almenia.mar.model.AttendanceHistoryMonth;
import co.almenia.mar.model.Batch;
import co.almenia.mar.model.Profile;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StudentAttendanceActivity extends BaseActivity {

    private static final String TAG = StudentAttendanceActivity.class.getName();
    /**
     * Key passed to callRefreshTokenAPI and checked again in reCallAPI, so only this screen's
     * request is repeated after a token refresh.
     */
    private static final String STUDENT_ATTENDANCE_HISTORY_API = "Student_Attendance_History_API";

    /**
     * Set only from the "batchId" intent extra; used for the header batch lookup and appended to
     * the request URL.
     */
    private String batchId;

    private CircularImageView imageViewHeader;
    private TextView textViewHeader;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView textViewNoData;
    private AttendanceHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_attendance);

        // finish() only schedules the close, so the setup calls below still run, with batchId left
        // null when the extra is absent.
        if(getIntent()!= null && getIntent().hasExtra("batchId")){
            batchId = getIntent().getStringExtra("batchId");
        }else{
            Toast.makeText(StudentAttendanceActivity.this, "Error Connecting", Toast.LENGTH_SHORT).show();
            finish();
        }

        setupUI();
        setupToolbar();
        setupStudentOverview();
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Placed in onResume rather than onCreate, so the list reloads every time the screen comes
        // back to the foreground.
        getAttendanceHistory();
    }

    private void setupStudentOverview(){
        // With no stored profile, a fallback is built with an empty image URL and class, and the
        // name from shared preferences (default "NAME"). The empty URL matters because the check
        // below calls equalsIgnoreCase on getImgUrl().
        Profile profile = ProfileDao.getProfile(StudentAttendanceActivity.this);
        if(profile==null) {
            profile = new Profile();
            profile.setImgUrl("");
            profile.setName(SharedPrefUtils.getSharedPref(StudentAttendanceActivity.this,"name","NAME"));
            profile.setmClass("");

        }

        // The letter drawable is shown directly when there is no image URL; otherwise it is passed
        // along with the URL to setImageFromUrl.
        TextDrawable textDrawable = Utils.getNameDrawableWithColor(profile.getName(),"#1e4a57","#FFFFFF");
        if(!profile.getImgUrl().equalsIgnoreCase(""))
            Utils.setImageFromUrl(imageViewHeader, profile.getImgUrl(),textDrawable);
        else
            imageViewHeader.setImageDrawable(textDrawable);

        // Any exception from the lookup or from batch.getName(), such as a batch missing from the
        // database, leaves the header text empty instead of crashing the screen.
        try {
            Batch batch = BatchesDao.getBatchById(StudentAttendanceActivity.this, batchId);
            textViewHeader.setText("Your Attendance History in " + batch.getName());
        }catch (Exception e){
            e.printStackTrace();
            textViewHeader.setText("");
        }
    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow it enables is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupUI() {

        imageViewHeader = (CircularImageView) findViewById(R.id.imageViewStudentOverview);
        textViewHeader = (TextView) findViewById(R.id.textViewOverview);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewStudentOverview);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(StudentAttendanceActivity.this);
        recyclerView.setLayoutManager(linearLayoutManager);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        textViewNoData = (TextView) findViewById(R.id.textViewNoData);
        // Starts with an empty list so the RecyclerView has an adapter before any data arrives;
        // parseAttendanceHistoryAndSetToViews later replaces its months.
        adapter = new AttendanceHistoryAdapter(StudentAttendanceActivity.this, new ArrayList<AttendanceHistoryMonth>());
        recyclerView.setAdapter(adapter);
    }

    private void getAttendanceHistory() {
        // Enters the loading state and hides the empty message before the connectivity check, so
        // every outcome below starts from the same view state.
        toggleViews(true);
        textViewNoData.setVisibility(View.GONE);
        if (!Utils.isDeviceOnline(StudentAttendanceActivity.this)) {
            Toast.makeText(StudentAttendanceActivity.this, "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
            toggleViews(false);
            textViewNoData.setVisibility(View.VISIBLE);
        } else {
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
            String url = "https://api.classroom.example/v2/student/attendanceHistory?batchId=";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url.concat(batchId), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The expired-token check runs before "code" is read. optString returns an
                        // empty string, not null, when "message" is missing, so a normal reply
                        // falls through to the next branch.
                        if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                            callRefreshTokenAPI(TAG, STUDENT_ATTENDANCE_HISTORY_API, null);
                        } else if (this != null && response.getInt("code") == 200) {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<List<AttendanceHistoryItem>>() {}.getType();
                            ArrayList<AttendanceHistoryItem> attendanceHistoryItems = gson.fromJson(response.getJSONArray("data").toString(), listType);
                            parseAttendanceHistoryAndSetToViews(attendanceHistoryItems);
                        } else {
                            if (this != null) {
                                Toast.makeText(StudentAttendanceActivity.this, "Error Connecting", Toast.LENGTH_SHORT).show();
                            }
                            toggleViews(false);
                            textViewNoData.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (this != null) {
                            Toast.makeText(StudentAttendanceActivity.this, "Error Connecting", Toast.LENGTH_SHORT).show();
                        }
                        toggleViews(false);
                        textViewNoData.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    toggleViews(false);
                    textViewNoData.setVisibility(View.VISIBLE);
                    if (this != null) {
                        Toast.makeText(StudentAttendanceActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    // Sends the token saved in shared preferences, or an empty string if none is
                    // stored.
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(StudentAttendanceActivity.this, "token", ""));
                    return headers;
                }
            };
            // Sets a ten second timeout with zero retries and no backoff, so a slow or failed
            // request goes straight to onErrorResponse.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 0f));
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Groups items into months in the order each month is first seen, scanning the existing groups
     * for every item. For example, items A (month m1), B (month m2) and C (month m1) give [m1: A,
     * C] and [m2: B].
     */
    private void parseAttendanceHistoryAndSetToViews(ArrayList<AttendanceHistoryItem> attendanceHistoryItems) {
        try {
            ArrayList<AttendanceHistoryMonth> attendanceHistoryMonths = new ArrayList<>();
            AttendanceHistoryMonth attendanceHistoryMonth;

            // group items by month and year of their attendance date
            for (AttendanceHistoryItem attendanceHistoryItem : attendanceHistoryItems) {
                boolean monthFound = false;
                for (AttendanceHistoryMonth existingMonth : attendanceHistoryMonths) {
                    // Month and year are both compared, so the same month in two different years
                    // forms two separate groups. The date is parsed again on each comparison.
                    if (existingMonth.getMonth().equals(Utils.parseMonthFromDate(attendanceHistoryItem.getAttendanceDate())) && existingMonth.getYear().equals(Utils.parseYearFromDate(attendanceHistoryItem.getAttendanceDate()))) {
                        existingMonth.getAttendanceHistoryItems().add(attendanceHistoryItem);
                        monthFound = true;
                        break;
                    }
                }
                if (!monthFound) {
                    attendanceHistoryMonth = new AttendanceHistoryMonth();
                    attendanceHistoryMonth.setMonth(Utils.parseMonthFromDate(attendanceHistoryItem.getAttendanceDate()));
                    attendanceHistoryMonth.setYear(Utils.parseYearFromDate(attendanceHistoryItem.getAttendanceDate()));

                    ArrayList<AttendanceHistoryItem> monthItems = new ArrayList<>();
                    monthItems.add(attendanceHistoryItem);
                    attendanceHistoryMonth.setAttendanceHistoryItems(monthItems);
                    attendanceHistoryMonths.add(attendanceHistoryMonth);
                }
            }

            // An empty reply, or an empty "data" array, gives no groups and shows the no-data text
            // over an empty list.
            if(attendanceHistoryMonths.size()>0) {
                textViewNoData.setVisibility(View.GONE);
            }else{
                textViewNoData.setVisibility(View.VISIBLE);
            }
            // Passes the full new list of groups to the adapter, replacing whatever the previous
            // load showed.
            adapter.setAttendanceHistoryMonths(attendanceHistoryMonths);
            toggleViews(false);
        } catch (Exception e) {
            // Any failure while grouping, such as a date the Utils parsers reject, ends the
            // loading state and shows the no-data text.
            toggleViews(false);
            textViewNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        // Reached after a token refresh; the name and api checks make sure only requests started
        // by this screen are repeated.
        if (this != null && name.equals(TAG) && api.equals(STUDENT_ATTENDANCE_HISTORY_API)) {
            getAttendanceHistory();
        }
    }

    private void toggleViews(boolean isLoading) {
        // Loading shows only the progress bar. Otherwise the list is shown, and the callers set
        // the no-data text on their own.
        if(isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen, and the item still goes to super so the base class can
        // handle it as well.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
