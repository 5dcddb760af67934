/*
 * Lets a student pick a batch, enter an amount and see the server's handling fee for it, then
 * hands amount, fee and batch to the host activity to start payment. When the view is created it
 * binds the widgets, wires the pay button and the amount watcher, and loads the batch list into
 * the spinner. Amount edits are delayed on a Timer thread, then passed through a Handler that
 * requests the fee, with toggleHandlingViews switching between loading and ready states. The
 * batches list and the fee text view are the shared state the pay button reads. A token-expired
 * reply triggers a token refresh, and reCallAPI repeats the matching request.
 */
package co.almenia.mar.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.activities.FeeManagementActivity;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.model.Batch;
import co.almenia.mar.model.FeeModel;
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
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayFeeFragment extends BaseFragment {

    public static final String TAG = PayFeeFragment.class.getName();
    /**
     * Bundle key for the typed amount, used both by the delayed lookup message and by the bundle
     * kept across a token refresh.
     */
    public static final String AMOUNT_PARAM = "Amount";
    /**
     * Null until parseTutors succeeds; entry i matches spinner position i + 1, because position 0
     * is the placeholder.
     */
    private ArrayList<Batch> batches;
    private Button buttonPayFee;
    private EditText editTextAmount;
    private MaterialSpinner spinnerFeeTutors;
    private TextView textViewHandlingFee;
    private ProgressBar progressBarHandlingFee;
    /**
     * Root view kept from onCreateView so setupUI can look up the widgets.
     */
    private View view;

    /**
     * Bound to the looper of the thread that creates the fragment, so fee lookups posted from the
     * Timer thread run there instead of on the Timer's background thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A lookup that fires after the screen has closed has no activity to work with.
            if (getActivity() == null) {
                return;
            }
            Bundle b = msg.getData();
            String amount = b.getString(AMOUNT_PARAM);
            // Only amounts of 1 to 8 characters are looked up; "123456789" shows "NA". Eight
            // digits, at most 99999999, still fit the int that the pay button parses.
            if (!amount.isEmpty() && amount.length() <= 8) {
                getHandlingFee(amount);
            } else {
                textViewHandlingFee.setText("NA");
                toggleHandlingViews(false);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_pay_fee, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupUI must run first, since the calls after it use the widget fields it assigns.
        setupUI();

        setPayListener();

        setupAmountTextWatcher();

        getTutors();

    }

    private void setPayListener() {
        buttonPayFee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 0 is the "Select Tutor" placeholder, so any other index is a real batch.
                if (spinnerFeeTutors.getSelectedIndex() != 0) {
                    if (!String.valueOf(editTextAmount.getText()).isEmpty()) {
                        // Payment needs a finished lookup: the fee view is hidden while loading
                        // and reads "NA" when no fee came back.
                        if (textViewHandlingFee.getVisibility() == (View.VISIBLE) && !String.valueOf(textViewHandlingFee.getText()).equals("NA")) {

                            if (getActivity() != null) {

                                FeeModel feeModel = new FeeModel();

                                int amount = Integer.parseInt(String.valueOf(editTextAmount.getText()));

                                double handlingFee = Double.parseDouble(String.valueOf(textViewHandlingFee.getText()));

                                // Spinner positions are offset by the placeholder; selecting
                                // position 2 picks batches.get(1).
                                Batch batch = batches.get(spinnerFeeTutors.getSelectedIndex() - 1);

                                feeModel.setAmount(amount);
                                feeModel.setHandlingFee(handlingFee);
                                feeModel.setBatch(batch);

                                ((FeeManagementActivity) getActivity()).startPayment(feeModel);
                            }

                        } else {
                            Toast.makeText(getActivity(), "Processing Handling Fee...", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Amount cannot be Empty.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Select Tutor First.", Toast.LENGTH_SHORT).show();
                }


            }
        });
    }

    private void setupUI() {

        buttonPayFee = view.findViewById(R.id.buttonPayFee);
        editTextAmount = view.findViewById(R.id.editTextAmount);
        textViewHandlingFee = view.findViewById(R.id.textViewHandlingFee);
        progressBarHandlingFee = view.findViewById(R.id.progressBarHandlingFee);
        spinnerFeeTutors = view.findViewById(R.id.spinnerFeeTutors);

        spinnerFeeTutors.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideKeyboard(view);
                // Returning false lets the spinner still handle the touch and open its list after
                // the keyboard is hidden.
                return false;
            }
        });

        RelativeLayout focusLayout = view.findViewById(R.id.payFeeMainLayout);

        focusLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    Utils.hideKeyboard(view);
            }
        });
        spinnerFeeTutors.setBackgroundResource(R.drawable.buttonshape_spinner);
        spinnerFeeTutors.setPadding(0, 0, 2, 0);

        // Starts in the ready state: fee visible and button enabled, though payment is still
        // blocked until a fee replaces "NA".
        toggleHandlingViews(false);
    }

    private void setupAmountTextWatcher() {
        editTextAmount.addTextChangedListener(new TextWatcher() {
            // One Timer per watcher; it is replaced on every edit.
            private Timer timer = new Timer();
            private final long DELAY = 500; // milliseconds

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Debounce: every edit drops the pending lookup, so the fee is requested only once
                // typing pauses for 500 ms. For example, typing "150" quickly sends one request,
                // not three. Until then the views show loading, so the previous amount's fee
                // cannot be paid with the new amount.
                toggleHandlingViews(true);
                // A cancelled Timer cannot schedule again, which is why a new one is created right
                // after.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                Bundle b = new Bundle();
                                // The Editable is read when the delay ends, so the message carries
                                // the text as it stands then, not as it was at the edit.
                                b.putString(AMOUNT_PARAM, String.valueOf(s));
                                message.setData(b);
                                handler.sendMessage(message);
                            }
                        },
                        DELAY
                );
            }
        });
    }

    private void getTutors() {

        // The dialog is dismissed when offline, in the error listener, in the catch block, on a
        // code other than 200, or at the end of parseTutors.
        Utils.showProgressDialog(getActivity(), "Fetching Data...");

        if (!Utils.isDeviceOnline(getActivity())) {

            Utils.dismissProgressDialog();
            Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();

        } else {

            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();

            String urlJsonObj = "https://api.tutorapp.example/v2/student/batches";
            Log.d(TAG, urlJsonObj);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    urlJsonObj
                    , null
                    , new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    Log.d(TAG, response.toString());

                    try {

                        // The server signals an expired token through its message field, compared
                        // against the app's string resource.
                        if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {

                            // The tag and API name are what reCallAPI matches on to run getTutors
                            // again.
                            callRefreshTokenAPI(TAG, "Student_Batches_API", null);

                        } else {

                            // Responses that arrive after the fragment has lost its activity, or
                            // carry any code other than 200, only dismiss the dialog.
                            if (getActivity() != null && response.getInt("code") == 200) {

                                parseTutors(response);

                            } else {
                                Utils.dismissProgressDialog();
                            }
                        }
                    } catch (Exception e) {
                        // Reached when, for example, the reply has no "code" key and getInt
                        // throws.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error Connecting", Toast.LENGTH_SHORT).show();
                        Utils.dismissProgressDialog();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());

                    Utils.dismissProgressDialog();

                    // Only timeouts and missing connections produce a toast; other errors just
                    // close the dialog.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        if (isAdded())
                            Toast.makeText(getActivity(), "Internet Connectivity Error.",
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    // The access token is read from shared preferences on each request.
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(getActivity(), "token", ""));
                    Log.d(TAG, "header: x-access-token set");

                    return headers;
                }
            };

            // 10-second timeout, zero retries and no backoff, so a slow reply fails once and goes
            // to the error listener.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0f));

            requestQueue.add(jsonObjectRequest);
        }
    }

    private void parseTutors(JSONObject response) {

        // The list is rebuilt on every call and replaces batches only once every entry has parsed.
        // If a parse error occurs partway, the spinner and batches keep their old items.
        ArrayList<Batch> batches = new ArrayList<>();

        try {
            // Each object in "data" is read with the key names from Batch.COLUMN; a missing key or
            // wrong type throws and lands in the catch.
            JSONArray jsonArray = response.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {

                Batch batch = new Batch();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                batch.setId(jsonObject.getString(Batch.COLUMN.ID.getName()));
                batch.setSubjectId(jsonObject.getInt(Batch.COLUMN.SUBJECT_ID.getName()));
                batch.setName(jsonObject.getString(Batch.COLUMN.NAME.getName()));
                batch.setSubject(jsonObject.getString(Batch.COLUMN.SUBJECT.getName()));
                batch.setmClass(jsonObject.getString(Batch.COLUMN.CLASS.getName()));
                batch.setTutor(jsonObject.getString(Batch.COLUMN.TUTOR.getName()));
                // Inserting at i is the same as appending, since i equals the list's size at that
                // point.
                batches.add(i, batch);

            }

            this.batches = batches;
            setTutorsToViews();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs whether or not parsing succeeded, so the dialog is closed in both cases.
        Utils.dismissProgressDialog();
    }

    private void setTutorsToViews() {

        ArrayList<String> tutors = new ArrayList<>();
        // The placeholder at index 0 is what the pay button's index offset relies on.
        tutors.add("Select Tutor");

        for (Batch b : batches) {
            // Each label reads as tutor, a dash, then the batch name.
            tutors.add(b.getTutor() + " - " + b.getName());
        }

        spinnerFeeTutors.setItems(tutors);

        // The selection is not tracked here; the pay button reads getSelectedIndex when clicked.
        spinnerFeeTutors.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {

            }
        });
    }

    private void getHandlingFee(final String amount) {

        // Offline, the fee is reset to "NA" and the views return to ready, which blocks payment.
        if (!Utils.isDeviceOnline(getActivity())) {

            Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
            textViewHandlingFee.setText("NA");
            toggleHandlingViews(false);

        } else {

            // Puts the views in loading state. The pay button stays disabled until a response or
            // error restores it, and the fee stays "NA" unless the response carries one.
            toggleHandlingViews(true);
            textViewHandlingFee.setText("NA");

            RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();

            String urlJsonObj = "https://api.tutorapp.example/v2/calculateFee/";
            Log.d(TAG, urlJsonObj);

            // The amount becomes the last path segment; typing 150 requests calculateFee/150.
            urlJsonObj = urlJsonObj.concat(amount);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET
                    , urlJsonObj
                    , null
                    , new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    Log.d(TAG, response.toString());

                    try {

                        if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {

                            // The amount travels in the bundle, so after a token refresh
                            // reCallAPI fetches this fee again.
                            Bundle bundle = new Bundle();
                            bundle.putString(AMOUNT_PARAM, amount);
                            callRefreshTokenAPI(TAG, "Handling_Fee_API", bundle);

                        } else {

                            // Any code other than 200 leaves the fee at "NA".
                            if (getActivity() != null && response.getInt("code") == 200) {

                                // This text is what the pay button later parses with
                                // Double.parseDouble.
                                textViewHandlingFee.setText(String.valueOf(response.getString("handlingFee")));

                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Error Connecting", Toast.LENGTH_SHORT).show();
                    }

                    // Runs after both success and failure, so the pay button is always enabled
                    // again; after a failure the fee shows "NA", which blocks payment.
                    toggleHandlingViews(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());

                    // Other errors end silently, leaving "NA" from the loading step.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        if (isAdded())
                            Toast.makeText(getActivity(), "Internet Connectivity Error.",
                                    Toast.LENGTH_LONG).show();
                    }
                    toggleHandlingViews(false);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("x-access-token", SharedPrefUtils.getSharedPref(getActivity(), "token", ""));
                    Log.d(TAG, "header: x-access-token set");

                    return headers;
                }
            };

            // Same single-attempt, 10-second policy as the batch request.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0f));

            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Loading hides the fee, shows the progress bar and disables the pay button with its disabled
     * drawable; the other state reverses each of these.
     */
    private void toggleHandlingViews(boolean isLoading) {

        if (isLoading) {
            textViewHandlingFee.setVisibility(View.GONE);
            progressBarHandlingFee.setVisibility(View.VISIBLE);
            buttonPayFee.setEnabled(false);
            buttonPayFee.setBackgroundResource(R.drawable.buttonshape_pay_fee_disable);
        } else {
            textViewHandlingFee.setVisibility(View.VISIBLE);
            progressBarHandlingFee.setVisibility(View.GONE);
            buttonPayFee.setEnabled(true);
            buttonPayFee.setBackgroundResource(R.drawable.buttonshape_pay_fee_enable);
        }

    }

    @Override
    public void reCallAPI(String tag, String api, Bundle bundle) {
        // Reloads the tutor list or the handling fee, and only for its own tag while still
        // attached.
        if (getActivity() != null) {
            if (tag.equals(TAG)) {
                if (api.equals("Student_Batches_API")) {
                    getTutors();
                } else if (api.equals("Handling_Fee_API")) {
                    // The amount comes from the bundle built when the fee request met an expired
                    // token.
                    getHandlingFee(bundle.getString(AMOUNT_PARAM));
                }
            }
        }
    }

    /**
     * Public reset for the host activity: puts the spinner back on the placeholder and clears the
     * amount.
     */
    public void resetValues() {

        spinnerFeeTutors.setSelectedIndex(0);
        // Clearing the text fires the watcher, so about 500 ms later the handler sees an empty
        // amount and sets "NA" and the ready state.
        editTextAmount.setText("");
        textViewHandlingFee.setText("NA");

    }
}
