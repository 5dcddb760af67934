/*
 * Shows a student's test reports as a bar chart of marks and a clickable list. It fetches them
 * from a remote API when the device is online and falls back to a local database copy when offline
 * or when the request fails. getReports is started from onCreateView, from pull-to-refresh, or
 * from reCallAPI after a token refresh. A successful response goes through parseReports, which
 * caches it with saveReportsOffline on a background task and draws it with setDataToViews, which
 * feeds both setDataGraph and the list adapter. Tapping a row opens a dialog with that report's
 * details. The views found in onCreateView are shared fields that every later method relies on, so
 * onCreateView must run first.
 */
package co.almenia.mar.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.ReportsViewAdapter;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.database.Dao.ReportsDao;
import co.almenia.mar.model.Report;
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
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment
        extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Key passed to callRefreshTokenAPI when the token has expired and matched again in reCallAPI,
     * so that the refreshed request is routed back to getReports.
     */
    public static final String STUDENT_REPORT_API = "Student_Report_API";
    private static final String TAG = ReportsFragment.class.getName();
    /**
     * Root of the inflated fragment layout; onReportClicked declares its own local view for the
     * dialog, which hides this field inside that method.
     */
    private View view;

    private RecyclerView recyclerView_report;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ReportsViewAdapter reportsViewAdapter;
    private ScrollView textViewNoReports;
    private ProgressBar progressBar;

    private BarChart chart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.report_frag, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        textViewNoReports = (ScrollView) view.findViewById(R.id.textViewNoReports);

        recyclerView_report = (RecyclerView) view.findViewById(R.id.report_recycler_view);
        recyclerView_report.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView_report.setLayoutManager(llm);
        // The adapter starts with an empty list; rows appear only once setDataToViews hands it
        // reports from the network or the local cache.
        reportsViewAdapter = new ReportsViewAdapter(getActivity(), new ArrayList<Report>());
        recyclerView_report.setAdapter(reportsViewAdapter);

        chart = (BarChart) view.findViewById(R.id.chart);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // The refresh spinner cycles through these four colours while the swipe gesture is active.
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#00ACC1"),
                Color.parseColor("#3949AB"), Color.parseColor("#E53935"),
                Color.parseColor("#43A047"));
        swipeRefreshLayout.setOnRefreshListener(this);

        getReports();

        return view;
    }

    /**
     * Builds one bar per pair in chartList: the bar's height comes from marksArr at the same
     * index, and its colour comes from the subject id. marksArr must be at least as long as
     * chartList, or the index runs past its end; setDataToViews builds both from the same report
     * list, so their lengths match. For example, reports with marks 72 (subject 3) and 45 (subject
     * 5) give x labels "3" and "5" and entries (72, 0) and (45, 1).
     */
    private void setDataGraph(List<Pair<Integer,Integer>> chartList, int[] marksArr) {

        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();

        int[] color = new int[marksArr.length];

        int i = 0;

        for (Pair<Integer, Integer> pair : chartList) {
            int subjectId = pair.value;
            xVals.add("" + subjectId);

            yVals1.add(new BarEntry(marksArr[i], i));
            color[i] = Utils.getColorCode(subjectId);
            i++;
        }


        BarDataSet set1 = new BarDataSet(yVals1, "Subjects");
        // Leaves 35 percent of each bar's slot as empty space between bars.
        set1.setBarSpacePercent(35f);
        set1.setColors(color);
        set1.setValueFormatter(new MyValueFormatter());

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        chart.setData(data);
        chart.setDrawValueAboveBar(true);
        chart.setContentDescription("");
        chart.setDescription("");
        chart.fitScreen();
        // The x labels hold raw subject ids, so they are hidden and only the bar colours tell
        // subjects apart.
        chart.getXAxis().setDrawLabels(false);
        chart.getXAxis().setDrawGridLines(false);
        // Both y axes are pinned to 0–100, so the scale stays the same whatever marks come back,
        // rather than stretching to the largest value.
        chart.getAxisLeft().setAxisMaxValue(100);
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisRight().setAxisMaxValue(100);
        chart.getAxisRight().setAxisMinValue(0);
        chart.getLegend().setEnabled(false);

        // The data object is notified first so it recomputes its ranges, then the chart is
        // notified so it picks up those new ranges.
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
    }

    @Override
    public void reCallAPI(String callerName, String apiName, Bundle bundle) {
        if (getActivity() != null) {
            if (callerName.equals(ReportsFragment.class.getName())) {
                if (apiName.equals(STUDENT_REPORT_API)) {
                    getReports();
                }
            }
        }
    }

    /**
     * Shows the progress bar and then takes one of two paths. When offline, it renders the cached
     * reports at once and stops. Otherwise it sends an authenticated GET whose callbacks hide the
     * bar again. If getActivity() is null, the online check is skipped and the network path runs.
     */
    private void getReports() {

        progressBar.setVisibility(View.VISIBLE);

        if (getActivity() != null && !Utils.isDeviceOnline(getActivity())) {
            setDataToViews(ReportsDao.getReports(getActivity()));
            progressBar.setVisibility(View.GONE);
            return;
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        String url = "https://api.quizapp.example/v2/student/reports";
        Log.d("ReportsFragment", url);

        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                try {
                    if (isAdded()) {
                        // A response whose message equals the token-expired string starts a token
                        // refresh instead of parsing; the refresh is expected to come back through
                        // reCallAPI.
                        if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                            callRefreshTokenAPI(ReportsFragment.class.getName(), STUDENT_REPORT_API, null);
                        } else {
                            // Only a body code of 200 is parsed. Any other code leaves the views
                            // as they were, apart from hiding the progress bar.
                            if (response.getInt("code") == 200) {
                                parseReports(response);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Any failed request shows the cached reports. Only timeouts and missing
                // connections also show a toast.
                if (isAdded()) {
                    setDataToViews(ReportsDao.getReports(getActivity()));
                }
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    if (isAdded()) {
                        Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // Put access token in request header.
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(getActivity(), "token", ""));
                return headers;
            }
        };

        // One attempt only: a zero retry count and zero backoff, with the timeout taken from
        // Constant.VOLLEY_TIMEOUT.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                Constant.VOLLEY_TIMEOUT,
                0,
                0f));

        requestQueue.add(sr);
    }

    /**
     * Turns each element of the "data" array into a Report. Every key is read with a throwing
     * getter, so one missing or mistyped field aborts the whole parse. In that case nothing is
     * cached or shown, but the progress bar is still hidden afterwards.
     */
    private void parseReports(JSONObject response) {
        progressBar.setVisibility(View.VISIBLE);
        Report report;
        JSONObject reportJson;
        ArrayList<Report> reportList = new ArrayList<>();
        try {
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                report = new Report();
                reportJson = data.getJSONObject(i);
                report.setMarks(reportJson.getInt("marks"));
                report.setMaxMarks(reportJson.getInt("maxMarks"));
                report.setCorrect(reportJson.getInt("correct"));
                report.setTotalQuestions(reportJson.getInt("totalQuestions"));
                report.setPercentage(reportJson.getString("percentage"));
                report.setAttempted(reportJson.getString("attempted"));
                report.setDuration(reportJson.getString("duration"));
                report.setTestName(reportJson.getString("testName"));
                report.setChapterName(reportJson.getString("chapterName"));
                report.setBatchName(reportJson.getString("batchName"));
                report.setSubject(reportJson.getString("subject"));
                report.setmClass(reportJson.getString("class"));
                report.setGrade(reportJson.getString("grade"));
                report.setSubjectId(reportJson.getInt("subjectId"));
                // Inserting at index i appends, because the list size equals i on each pass.
                reportList.add(i, report);
            }

            // The cache is written on a background task while the same list is drawn right away,
            // so display does not wait for the database.
            saveReportsOffline(reportList);

            setDataToViews(reportList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressBar.setVisibility(View.GONE);
    }

    private void saveReportsOffline(final ArrayList<Report> testListReports) {

        // Replaces the whole cache. It deletes every stored report and then inserts the new ones,
        // so an empty response leaves the cache empty. Any exception during the save is caught and
        // logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    ReportsDao.deleteReports(getActivity());

                    if (testListReports.size() > 0) {
                        for (Report report : testListReports) {
                            ReportsDao.addReports(getActivity(), report);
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
     * Feeds the chart and the list from one report list. Chart errors are caught so that the list
     * and the visibility switch still run. An empty list hides the chart and the list and shows
     * the no-reports view.
     */
    private void setDataToViews(ArrayList<Report> reportList) {

        // Each Pair holds the marks as key and the subject id as value. chartList and marksArr are
        // filled in step, so index i in both refers to the same report.
        List<Pair<Integer, Integer>> chartList = new ArrayList<>();
        Report report;
        int marksArr[] = new int[reportList.size()];
        for (int i = 0; i < reportList.size(); i++) {

            report = reportList.get(i);

            chartList.add(new Pair<Integer, Integer>(report.getMarks(), report.getSubjectId()));
            marksArr[i] = report.getMarks();
        }

        try {
            setDataGraph(chartList, marksArr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reportList.size() > 0) {
            textViewNoReports.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
            recyclerView_report.setVisibility(View.VISIBLE);
            reportsViewAdapter.setReports(reportList);

            // The click listener is set again on each call; every row click opens the detail
            // dialog for that report.
            reportsViewAdapter.setOnItemClickListener(new ReportsViewAdapter.MyClickListener() {
                @Override
                public void onItemClick(int position, View v, Report report) {
                    onReportClicked(position, v, report);
                }
            });

        } else {
            textViewNoReports.setVisibility(View.VISIBLE);
            chart.setVisibility(View.GONE);
            recyclerView_report.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped at once; the progress bar that getReports shows then tracks
        // the request instead.
        swipeRefreshLayout.setRefreshing(false);
        getReports();
    }

    /**
     * Shows a one-time tutorial overlay for the reports screen, with its button placed
     * bottom-left. The 12 dp margin is converted to pixels by screen density; for example, a
     * density of 2.0 gives a 24 px margin on each side.
     */
    public void showShowCase() {

        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margin = (int) (getResources().getDisplayMetrics().density * 12);
        lps.setMargins(margin, margin, margin, margin);

        ShowcaseView showcaseView = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .setContentTitle(R.string.showcase_main_report_title)
                .setContentText(R.string.showcase_main_report_message)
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
                        // Records in shared preferences that the reports showcase has been
                        // displayed.
                        SharedPrefUtils.setSharedPrefUnclear(getActivity(), "show_case_report", true);
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();
        showcaseView.setButtonPosition(lps);
    }

    /**
     * Opens a dialog with one report's details. The attempted time is parsed as UTC with the
     * pattern "yyy-MM-dd HH:mm:ss" and shown in Asia/Calcutta time as "EEE, dd-MMM hh:mm a". For
     * example, 10:00:00 UTC appears as 03:30 PM, five and a half hours later.
     */
    private void onReportClicked(final int position, View v, Report report) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.report_frag_dialog, null);

        TextView subject = (TextView) view.findViewById(R.id.subject);
        TextView batch = (TextView) view.findViewById(R.id.batch);
        TextView score = (TextView) view.findViewById(R.id.score);
        TextView answered_correctly = (TextView) view.findViewById(R.id.answered_correctly);
        TextView time_taken = (TextView) view.findViewById(R.id.time_taken);
        TextView grade = (TextView) view.findViewById(R.id.grade);
        TextView submitted = (TextView) view.findViewById(R.id.submitted);
        TextView chapter = (TextView) view.findViewById(R.id.chapter);


        String strCurrentDate = report.getAttempted();
        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date newDate = null;
        try {
            newDate = format.parse(strCurrentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        SimpleDateFormat destFormat = new SimpleDateFormat("EEE, dd-MMM hh:mm a");

        destFormat.setTimeZone(tz);

        // Fall back to the raw value when the date could not be parsed
        String result = newDate != null ? destFormat.format(newDate) : strCurrentDate;

        subject.setText(report.getSubject());
        batch.setText(report.getBatchName());
        score.setText(report.getMarks() + " out of " + report.getMaxMarks());
        answered_correctly.setText(report.getCorrect() + " out of " + report.getTotalQuestions());
        time_taken.setText(report.getDuration());
        grade.setText(report.getGrade());
        // The view named chapter receives the test name, while the chapter name becomes the dialog
        // title below.
        chapter.setText(report.getTestName());
        submitted.setText(result);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setTitle(report.getChapterName());

        // The button only closes the dialog; nothing else happens on click.
        builder.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Do nothing
            }
        });
        builder.show();
    }

    /**
     * Rounds each bar value to the nearest whole number for the label above the bar. For example,
     * 72.4 shows as "72" and 72.5 as "73", since Math.round rounds halves up.
     */
    public class MyValueFormatter implements ValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "" + Math.round(value);
        }
    }

    /**
     * Small holder for a pair of values. setDataGraph reads only the public value, which is the
     * subject id; the key stays package-private and unused there.
     */
    public class Pair<T, U> {
        final T key;
        public final U value;

        Pair(T key, U value) {
            this.key = key;
            this.value = value;
        }
    }

}
