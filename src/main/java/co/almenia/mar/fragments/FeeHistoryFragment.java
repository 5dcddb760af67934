/*
 * Fetches the signed-in student's fee payments from the server with a Volley GET and shows them
 * grouped by month under sticky headers. setupUI has to run first, because it assigns the view
 * fields that getFeeHistory and the callbacks use. On code 200, parseFeeHistoryAndSetToViews
 * builds one FeeHistoryMonth per month and year, then hands the whole list to the adapter. A
 * token-expired message calls callRefreshTokenAPI with this TAG and a function name. reCallAPI
 * reruns the request when it later gets that same pair. toggleViews switches between the spinner
 * and the list, and each caller sets the no-data text separately.
 */
package co.almenia.mar.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.FeeHistoryHeaderAdapter;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.model.FeeHistoryItem;
import co.almenia.mar.model.FeeHistoryMonth;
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zakariya.stickyheaders.StickyHeaderLayoutManager;

/**
 * Class to set up ui, get fee history from server, parse it and set data to UI
 * Uses sticky header recyclerview for this
 *
 */
public class FeeHistoryFragment extends BaseFragment {

    /**
     * Serves as both the log tag and the fromWhere key that reCallAPI compares against.
     */
    private static final String TAG = FeeHistoryFragment.class.getName();
    /**
     * Root view kept from onCreateView so that setupUI can find its children.
     */
    private View view;
    private ProgressBar progressBar;
    private TextView textViewNoData;
    private RecyclerView recyclerViewFeeHistory;
    /**
     * Created with an empty list. Only a successful parse fills it, through setFeeHistoryMonths.
     */
    private FeeHistoryHeaderAdapter feeHistoryHeaderAdapter;

    public FeeHistoryFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_fee_history, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: getFeeHistory touches progressBar and the list at once, so they must be
        // assigned first or it throws a NullPointerException.
        setupUI();
        getFeeHistory();
    }

    /**
     * UI setup
     */
    private void setupUI() {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarFee);
        textViewNoData = (TextView) view.findViewById(R.id.textViewNoData);
        recyclerViewFeeHistory = (RecyclerView) view.findViewById(R.id.recyclerViewFeeHistory);
        recyclerViewFeeHistory.setHasFixedSize(true);
        // The sticky-header layout manager pins each section header, here a month, at the top
        // while its rows scroll under it.
        recyclerViewFeeHistory.setLayoutManager(new StickyHeaderLayoutManager());
        // Starts with an empty list, so nothing shows until a response has been parsed.
        feeHistoryHeaderAdapter = new FeeHistoryHeaderAdapter(getActivity(), new ArrayList<FeeHistoryMonth>());
        recyclerViewFeeHistory.setAdapter(feeHistoryHeaderAdapter);
    }

    /**
     * Fee history API
     */
    public void getFeeHistory() {
        // Show the spinner and hide the list before the connectivity check. The offline branch,
        // the error listener, a code other than 200 and the parse step each restore these views
        // themselves.
        toggleViews(true);
        textViewNoData.setVisibility(View.GONE);
        // When offline, no request is queued. The user gets a toast and the empty state straight
        // away.
        if (!Utils.isDeviceOnline(getActivity())) {
            Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
            toggleViews(false);
            textViewNoData.setVisibility(View.VISIBLE);
        } else {
            // All requests share the one queue held by the singleton.
            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();

            Log.d(TAG, "https://api.tutorapp.example/v2/student/feeHistory");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                    "https://api.tutorapp.example/v2/student/feeHistory", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            try {
                                // A message matching the token-expired string hands off to the
                                // refresh call and returns without resetting the views. The
                                // spinner stays up until reCallAPI reruns getFeeHistory.
                                if (response != null && response.optString("message") != null
                                        && response.optString("message")
                                        .equals(getString(R.string.token_expired_error))) {
                                    callRefreshTokenAPI(TAG, "Student_Fee_History_API",
                                            null);
                                    return;
                                }
                                // The callback can arrive after the fragment is detached, so the
                                // response is parsed only while attached. A missing "code" makes
                                // getInt throw, which falls into the catch below. Any other code
                                // shows the empty state.
                                if (getActivity() != null
                                        && response.getInt("code") == 200) {
                                    parseFeeHistoryAndSetToViews(response);
                                } else if (getActivity() != null) {
                                    toggleViews(false);
                                    textViewNoData.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Error Connecting",
                                            Toast.LENGTH_SHORT).show();
                                    toggleViews(false);
                                    textViewNoData.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every network error resets the views to the empty state. Only
                            // timeouts and lost connections also show a toast, and only while the
                            // fragment is added.
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            toggleViews(false);
                            textViewNoData.setVisibility(View.VISIBLE);
                            if ((error instanceof TimeoutError)
                                    || (error instanceof NoConnectionError)) {
                                if (isAdded()) {
                                    Toast.makeText(getActivity(),
                                            "Internet Connectivity Error.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Headers are built when Volley sends the request, so the token is whatever is
                    // stored under "token" at that moment.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(getActivity(),
                            "token", ""));
                    Log.d(TAG, "header: x-access-token attached");
                    return headers;
                }
            };

            // Each attempt has a 10000 ms timeout and there are zero retries, so the backoff
            // multiplier has no effect. A slow server reaches the error listener as a
            // TimeoutError.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    0,
                    0.0F));
            requestQueue.add(jsObjRequest);
        }
    }

    /**
     * Data comes from server in fee history items which are not divided into month
     * forEach loop to separate them into different objects with month and year
     * @param response
     */
    private void parseFeeHistoryAndSetToViews(JSONObject response) {
        // Any missing key, wrong type or bad timestamp in any entry drops the whole list and shows
        // the empty state without a toast. The adapter is only updated after the loop, so no
        // partial list is shown.
        try {
            ArrayList<FeeHistoryMonth> feeHistoryMonths = new ArrayList<>();
            JSONArray feeHistoryJson = response.getJSONArray("data");
            for (int i = 0; i < feeHistoryJson.length(); i++) {
                JSONObject jsonObject = feeHistoryJson.getJSONObject(i);
                FeeHistoryItem feeHistoryItem = new FeeHistoryItem();
                feeHistoryItem.setAmount(jsonObject.getInt(FeeHistoryItem.KEYS.AMOUNT.getName()));
                feeHistoryItem.setBatchId(jsonObject.getString(FeeHistoryItem.KEYS.BATCH_ID.getName()));
                // isNull is true both for a missing key and for a JSON null, so either case stores
                // a Java null. Non-string values are turned into text with String.valueOf.
                feeHistoryItem.setRemarks(jsonObject.isNull(FeeHistoryItem.KEYS.REMARKS.getName())
                        ? null
                        : String.valueOf(jsonObject.get(FeeHistoryItem.KEYS.REMARKS.getName())));
                feeHistoryItem.setBatchName(jsonObject.getString(FeeHistoryItem.KEYS.BATCH_NAME.getName()));
                // The converted createdAt is also the input for the month and year parsing below.
                feeHistoryItem.setCreatedAt(Utils.getTimeFromUTC(jsonObject.getString(FeeHistoryItem.KEYS.CREATED_AT.getName())));
                feeHistoryItem.setPaymentId(jsonObject.getInt(FeeHistoryItem.KEYS.PAYMENT_ID.getName()));
                feeHistoryItem.setPaymentMode(jsonObject.getString(FeeHistoryItem.KEYS.PAYMENT_MODE.getName()));
                feeHistoryItem.setTutorId(jsonObject.getInt(FeeHistoryItem.KEYS.TUTOR_ID.getName()));
                feeHistoryItem.setTutorName(jsonObject.getString(FeeHistoryItem.KEYS.TUTOR_NAME.getName()));
                feeHistoryItem.setTutorImgUrl(jsonObject.getString(FeeHistoryItem.KEYS.TUTOR_IMAGE_URL.getName()));

                // Linear search through the buckets made so far. Both month and year must match,
                // so the same month in two different years gets two buckets.
                boolean isMonthMatched = false;
                for (FeeHistoryMonth feeHistoryMonth : feeHistoryMonths) {
                    if (feeHistoryMonth.getMonth().equals(Utils.parseMonthFromTimestamp(feeHistoryItem.getCreatedAt())) &&
                            feeHistoryMonth.getYear().equals(Utils.parseYearFromTimestamp(feeHistoryItem.getCreatedAt()))) {
                        isMonthMatched = true;
                        feeHistoryMonth.getFeeHistoryItems().add(feeHistoryItem);
                        break;
                    }
                }
                // Example: entries dated March, April, March of one year give two buckets, March
                // with two items and April with one. Buckets keep the order in which the server
                // first sent each month and are not sorted.
                if (!isMonthMatched) {
                    FeeHistoryMonth feeHistoryMonth = new FeeHistoryMonth();
                    feeHistoryMonth.setMonth(Utils.parseMonthFromTimestamp(feeHistoryItem.getCreatedAt()));
                    feeHistoryMonth.setYear(Utils.parseYearFromTimestamp(feeHistoryItem.getCreatedAt()));
                    ArrayList<FeeHistoryItem> feeHistoryItems = new ArrayList<>();
                    feeHistoryItems.add(feeHistoryItem);
                    feeHistoryMonth.setFeeHistoryItems(feeHistoryItems);
                    feeHistoryMonths.add(feeHistoryMonth);
                }
            }
            // An empty data array passes an empty list and hides the no-data text, so the user
            // sees an empty list.
            feeHistoryHeaderAdapter.setFeeHistoryMonths(feeHistoryMonths);
            toggleViews(false);
            textViewNoData.setVisibility(View.GONE);
        } catch (Exception e) {
            toggleViews(false);
            textViewNoData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The spinner and the list are always in opposite states. The no-data text is left to the
     * caller.
     */
    private void toggleViews(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerViewFeeHistory.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerViewFeeHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reCallAPI(String fromWhere, String functionName,Bundle data) {
        // Skips the rerun once the fragment is detached. The function name must match the string
        // passed to callRefreshTokenAPI above, and the data bundle is not read.
        if (getActivity() == null) {
            return;
        }
        if (fromWhere.equals(TAG)) {
            if (functionName.equals("Student_Fee_History_API")) {
                getFeeHistory();
            }
        }
    }
}
