/*
 * Shows the user's profile header and enrolled batches, and lets a user ask to join a batch by id.
 * Profile and batch data come from the network when the device is online and from the local
 * database otherwise. Each network reply is first checked for the expired-token message; if it
 * matches, the call is handed to callRefreshTokenAPI with a tag, and reCallAPI later routes that
 * tag back to the same loader. Successful replies are parsed, saved to the database on a
 * background task, and then drawn into the views.
 */
package co.almenia.mar.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.activities.EditProfileActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.activities.UserBatchActivity;
import co.almenia.mar.adapters.BatchesRecyclerViewAdapter;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.database.Dao.BatchesDao;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.model.Batch;
import co.almenia.mar.model.Profile;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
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
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call in this class sends the stored "token" shared preference as the
 * x-access-token header, or an empty string when none is stored.
 */
public class BatchesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = BatchesFragment.class.getName();
    /**
     * Tag passed to callRefreshTokenAPI and matched in reCallAPI, so a profile load cut off by an
     * expired token is run again.
     */
    public static final String STUDENT_PROFILE_API = "Student_Profile_API";
    /**
     * Tag for a retried join request; it travels with a Bundle holding the batch id, unlike the
     * profile and batches tags, which pass null.
     */
    public static final String STUDENT_SEND_REQUEST_API = "Student_Send_Request_API";

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView_batches;
    private ProgressBar progressBarBatches;
    private ProgressBar progressBarProfile;
    private ScrollView profileLayout;
    private TextView editProfile;
    private FloatingActionButton fab;
    private ImageView imgView;
    private TextView classes;
    private TextView name;
    private View view;
    private BatchesRecyclerViewAdapter adapter;
    private TextView tv_no_batches;
    /**
     * Kept so a tap on the add button can hide the tutorial overlay before the join dialog opens;
     * it stays null until showShowCase runs.
     */
    private ShowcaseView showcaseView;
    private TextView textViewBatchesEnrolled;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be looked up before setupListeners and the two loaders run, since those
        // use the fields directly.
        view = inflater.inflate(R.layout.batches_frag, container, false);
        setupViews();
        setupListeners();
        // The profile and batch loads start together and finish in any order, each with its own
        // progress bar.
        getUserProfile();
        getBatches();
        return view;
    }

    private void setupViews() {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        recyclerView_batches = (RecyclerView) view.findViewById(R.id.batches_recycler_view);
        recyclerView_batches.setHasFixedSize(true);
        recyclerView_batches.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with an empty list so the RecyclerView has an adapter at once;
        // setBatchesListToViews later swaps in real data.
        adapter = new BatchesRecyclerViewAdapter(getActivity(), new ArrayList<Batch>());
        recyclerView_batches.setAdapter(adapter);
        profileLayout = (ScrollView) view.findViewById(R.id.profileLayout);
        editProfile = (TextView) view.findViewById(R.id.edit_profile);
        classes = (TextView) view.findViewById(R.id.classStudent);
        name = (TextView) view.findViewById(R.id.nameStudent);
        textViewBatchesEnrolled = (TextView) view.findViewById(R.id.textViewBatchesEnrolled);
        tv_no_batches = (TextView) view.findViewById(R.id.tv_no_batches);
        imgView = (ImageView) view.findViewById(R.id.imgView);
        fab  = (FloatingActionButton) view.findViewById(R.id.fab);
        // The add button shows only for account type 1, which is also the default when the
        // preference is unset; other types get no way to open the join dialog.
        int accountType = SharedPrefUtils.getSharedPref(getActivity(), "account_type", 1);
        if(accountType == 1)
            fab.setVisibility(View.VISIBLE);
        else fab.setVisibility(View.GONE);
        progressBarBatches = (ProgressBar) view.findViewById(R.id.progressBarBatches);
        progressBarProfile = (ProgressBar) view.findViewById(R.id.progressBarProfile);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#00ACC1"), Color.parseColor("#3949AB"), Color.parseColor("#E53935"), Color.parseColor("#43A047"));
    }

    private void setupListeners() {

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showcaseView!=null){
                    showcaseView.hide();
                }
                // The dialog layout is inflated with a null parent because AlertDialog supplies
                // its own container.
                final View _view = getActivity().getLayoutInflater().inflate(R.layout.add_batch_custom_layout, null);
                final TextView batchId = (TextView) _view.findViewById(R.id.batchId);
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setView(_view);
                alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The keyboard is hidden before the dialog closes so it does not stay open
                        // over the list.
                        Utils.hideKeyboard(_view);
                        String bid = batchId.getText().toString();
                        // Being online is checked here as well as in the request, so an offline
                        // user gets a message at once instead of a failed request.
                        if (Utils.isDeviceOnline(getActivity()))
                            addBatch(bid);
                        else
                            Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.hideKeyboard(_view);
                    }
                });
                final AlertDialog alertDialog = alert.create();
                alertDialog.show();

                // AlertDialog.getButton returns null until the dialog has been shown, so the
                // button colours can only be set after show().
                Button     cancelButton = alertDialog.getButton (AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

                Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            }
        });

        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                getActivity().startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // setup from local DB after resume
        Profile profile = ProfileDao.getProfile(getActivity());
        // Each time the fragment resumes, the header is rebuilt from the local database so edits
        // saved by EditProfileActivity show on return. With no stored profile, a placeholder takes
        // the name from shared preferences ("NAME" if unset) and empty image and class values.
        if( profile == null ) {

            //create dummy profile from local name
            profile = new Profile();
            profile.setImgUrl("");
            profile.setName( SharedPrefUtils.getSharedPref( getActivity() , "name", "NAME" ));
            profile.setmClass("");

        }

        // Because onResume runs after onCreateView, this local data is shown first and a later
        // network reply overwrites it.
        setupProfilePic(profile);
        setUserProfileToViews(profile);
    }

    /**
     * Builds the tutorial overlay that explains adding a batch, with the text chosen by account
     * type and its dismiss button pinned to the bottom-left corner.
     */
    public void showShowCase() {
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // Converts 12dp to pixels; on a screen with density 2.0 the margin is 24 pixels on each
        // side.
        int margin = (int) (getResources().getDisplayMetrics().density * 12);
        lps.setMargins(margin, margin, margin, margin);

        ViewTarget target = new ViewTarget(R.id.fab, getActivity());
        showcaseView = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .setContentTitle(R.string.showcase_main_batch_title)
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
                        // Sets the "show_case_batch" preference once the overlay appears, so other
                        // code can tell the tutorial has been shown.
                        SharedPrefUtils.setSharedPrefUnclear(getActivity(), "show_case_batch", true);
                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                })
                .build();
        // Only account type 1 has a visible add button, so only then does the overlay point at it;
        // other types get the overlay text alone.
        int accountType = SharedPrefUtils.getSharedPref(getActivity(), "account_type", 1);
        if(accountType == 1) {
            showcaseView.setTarget(target);
            showcaseView.setContentText(getString(R.string.showcase_main_batch_message_student));
        }
        else showcaseView.setContentText(getString(R.string.showcase_main_batch_message_parent));
        showcaseView.setButtonPosition(lps);
    }

    /**
     * Runs a request again after a token refresh. The name and tag pairs checked here are the ones
     * this class passes to callRefreshTokenAPI; pairs for any other class are ignored.
     */
    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {

        // Returns when the fragment is no longer attached, because each loader needs the activity
        // for preferences, the database and toasts.
        if (getActivity() == null)
            return;

        if(name.equals(BatchesFragment.class.getName()) && api.equals(STUDENT_PROFILE_API)) {
            getUserProfile();
        } else if(name.equals(BatchesFragment.class.getName()) && api.equals("Student_Batches_API")) {
            getBatches();
        } else if(name.equals(BatchesFragment.class.getName()) && api.equals(STUDENT_SEND_REQUEST_API)) {
            // Only the join-request path reads the bundle, since it is the only one sent with a
            // non-null bundle; the batch id is sent again unchanged.
            String batchId = bundle.getString( "batchId" );
            addBatch( batchId );
        }
    }


    /**
     * Fills the profile header. Offline, it uses the stored profile or a placeholder; online, it
     * sends a GET request and passes the reply's "data" object to parseProfile.
     */
    private void getUserProfile() {

        progressBarProfile.setVisibility(View.VISIBLE);
        // Offline, the profile picture is left as it was; only the name and class labels are
        // refreshed here.
        if (!Utils.isDeviceOnline(getActivity())) {
            //fetch local DB
            Profile profile = ProfileDao.getProfile(getActivity());
            if ( profile == null) {

                //create dummy profile from local name
                profile = new Profile();
                profile.setImgUrl("");
                profile.setName( SharedPrefUtils.getSharedPref( getActivity() , "name", "NAME" ));
                profile.setmClass("");

            }

            setUserProfileToViews(profile);
            progressBarProfile.setVisibility(View.GONE);
            return;
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET,
                "https://api.tutorapp.example/v2/profile",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBarProfile.setVisibility(View.GONE);
                        try {
                            // The spinner is hidden first, so it goes away even when the fragment
                            // has been detached and the reply is dropped.
                            if (getActivity() == null)
                                return;
                            // An expired-token reply carries a message equal to the
                            // token_expired_error string; it is sent for a token refresh, and this
                            // same request is run again through reCallAPI.
                            if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error)))
                                callRefreshTokenAPI(BatchesFragment.class.getName(), STUDENT_PROFILE_API, null);
                            else if (response.getInt("code") == 200) {
                                // Replies with any code other than 200 leave the views as they are
                                // and show no message.
                                parseProfile(response.getJSONObject("data"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBarProfile.setVisibility(View.GONE);
                        // Only timeouts and lost connections get a toast; other failures, such as
                        // server errors, only hide the spinner.
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            if (isAdded()) Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getSharedPref( getActivity(), "token" , ""));
                return headers;
            }
        };
        // Uses the shared timeout with zero retries and no backoff, so each request is tried only
        // once.
        sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
        requestQueue.add(sr);

    }

    /**
     * Writes the name and the class line. Account type 1 gets "Class " plus the class value, so an
     * empty class shows as "Class "; any other type shows "Parent".
     */
    private void setUserProfileToViews(Profile profile) {

        name.setText(profile.getName());

        // The class line is set only while attached, because reading the account type needs the
        // activity.
        if( getActivity() != null ){
            int accountType = SharedPrefUtils.getSharedPref(getActivity(), "account_type", 1);
            if(accountType == 1)
                classes.setText("Class ".concat(profile.getmClass()));
            else classes.setText("Parent");
        }

    }

    /**
     * Sends a join request for batchId as a JSON body {"batchId": id}. Its spinner is the profile
     * progress bar, not the batches one.
     */
    private void addBatch(final String batchId) {
        progressBarProfile.setVisibility(View.VISIBLE);
        JSONObject jsonObject = new JSONObject();
        try {
            // If the put fails, the exception is printed and the request is still sent with
            // whatever the body holds.
            jsonObject.put("batchId", batchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        Log.d("BatchFrag", "https://api.tutorapp.example/v2/student/sendRequest");
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST,
                "https://api.tutorapp.example/v2/student/sendRequest",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("BatchesFragment", response.toString());
                        progressBarProfile.setVisibility(View.GONE);
                        try {
                            // On an expired token, the batch id is packed into a Bundle so
                            // reCallAPI can send the same request again after the refresh.
                            if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {
                                Bundle bundle = new Bundle();
                                bundle.putString( "batchId", batchId );
                                callRefreshTokenAPI(BatchesFragment.class.getName() , STUDENT_SEND_REQUEST_API, bundle);
                            } else if (response.getInt("code") == 201) {
                                // Code 201 means the request was accepted. A toast confirms it, an
                                // analytics event records the batch id, and the batch list is
                                // reloaded.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "Your request is successful", Toast.LENGTH_LONG).show();
                                //log the request to Fabric Answers
                                Answers.getInstance().logCustom(new CustomEvent("Add Batch Request")
                                        .putCustomAttribute("Batch Id", batchId));
                                getBatches();
                            } else if (response.getInt("code") == 403 || response.getInt("code") == 500) {
                                // For codes 403 and 500 the server's own message is shown;
                                // getString throws if "message" is missing, and the catch below
                                // then swallows it.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
                            } else {
                                // Any other code gets a generic retry message.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "Something went wrong!\nPlease try again!", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("BatchesFragment", "Error: " + error.getMessage());
                        progressBarProfile.setVisibility(View.GONE);
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            if (isAdded()) Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getSharedPref( getActivity() , "token", ""));
                return headers;
            }
        };
        sr.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
        requestQueue.add(sr);
    }

    /**
     * Loads enrolled batches. Offline, it draws the list stored in the database; online, it sends
     * a GET request and passes a 200 reply to parseBatches.
     */
    private void getBatches() {
        progressBarBatches.setVisibility(View.VISIBLE);

        if ( !Utils.isDeviceOnline(getActivity()) ) {

            //set from local DB
            setBatchesListToViews(BatchesDao.getBatches(getActivity()));
            progressBarBatches.setVisibility(View.GONE);
            return;
        }

        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        Log.d("BatchFrag", "https://api.tutorapp.example/v2/student/batches");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.tutorapp.example/v2/student/batches",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("BatchesFragment", response.toString());
                        progressBarBatches.setVisibility(View.GONE);
                        try {
                            // The tag here is the literal that reCallAPI compares against for
                            // batches, so the two strings must stay the same.
                            if (response != null && response.optString("message") != null && response.optString("message").equals(getString(R.string.token_expired_error))) {

                                callRefreshTokenAPI(BatchesFragment.class.getName(), "Student_Batches_API", null);
                            }
                            else if(response.getInt("code") == 200){
                                parseBatches(response);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("BatchesFragment", "Error: " + error.getMessage());
                        progressBarBatches.setVisibility(View.GONE);
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            if (isAdded()) Toast.makeText(getActivity(), "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("x-access-token", SharedPrefUtils.getSharedPref( getActivity() , "token", ""));
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0));
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Builds a Profile from the "data" object. Image URL, email, address, mobile and name use
     * getString, so if any is missing the whole reply is dropped and nothing is saved or shown.
     * Class and school use optString and become empty strings when absent.
     */
    private void parseProfile(JSONObject response){
        Profile profile = new Profile();
        try {
            profile.setImgUrl(response.getString(Profile.COLUMN.IMAGE_URL.getName()));
            profile.setEmail(response.getString(Profile.COLUMN.EMAIL.getName()));
            profile.setAddress(response.getString(Profile.COLUMN.ADDRESS.getName()));
            profile.setMobile(response.getString(Profile.COLUMN.MOBILE.getName()));
            profile.setName(response.getString(Profile.COLUMN.NAME.getName()));
            profile.setmClass(response.optString(Profile.COLUMN.CLASS.getName()));
            profile.setSchool(response.optString(Profile.COLUMN.SCHOOL.getName()));
            // The database write starts before the views are updated; it runs on a background
            // task, so the views do not wait for it.
            saveProfileOffline(profile);
            setUserProfileToViews(profile);
            setupProfilePic(profile);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the profile on a background thread. Afterwards, on the main thread, it asks
     * MainActivity to refresh its profile picture.
     */
    private void saveProfileOffline(final Profile profile){

        // save profile to db
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    ProfileDao.setProfile(getActivity(), profile);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d( TAG , "DB SAVE : Exception" );
                }
                Log.d( TAG , "DB SAVE : SUCCESS" );
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The cast and the call are both inside the try, so a null or different host
                // activity only prints a stack trace.
                try{
                    ((MainActivity)getActivity()).updateProfilePic();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.execute();

    }

    /**
     * Turns the "data" array into Batch objects, saves the kept ones to the database, and shows
     * them.
     */
    private void parseBatches(JSONObject response){
        progressBarBatches.setVisibility(View.VISIBLE);
        ArrayList<Batch> batches = new ArrayList<>();
        try {
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                Batch batch = new Batch();
                JSONObject batchJson = data.getJSONObject(i);
                // Each entry needs every one of these keys with the right type; one bad entry
                // throws, and the catch then skips saving and showing the whole list.
                batch.setId(batchJson.getString("id"));
                batch.setSubjectId(batchJson.getInt("subjectId"));
                batch.setTutorId(batchJson.getInt("tutorId"));
                batch.setUserId(batchJson.getInt("userId"));
                batch.setName(batchJson.getString("name"));
                batch.setSubject(batchJson.getString("subject"));
                batch.setmClass(batchJson.getString("class"));
                batch.setTutor(batchJson.getString("tutor"));
                if( batch.getUserId() == 20812 || batch.getUserId() == 0 || batch.getUserId() == 0){
                    batches.add(batch);
                }
            }
            // The list is saved and then shown; if parsing throws, neither happens and the last
            // shown list stays.
            saveBatchesOffline(batches);
            setBatchesListToViews(batches);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs after the try as well as after the catch, so the spinner is hidden even when
        // parsing fails.
        progressBarBatches.setVisibility(View.GONE);
    }

    /**
     * Replaces the stored batches with the given list on a background thread.
     */
    private void saveBatchesOffline(final ArrayList<Batch> batchesList){

        // save batches to db
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                try {                  //delete existing batches from before...
                    // Every stored batch is deleted first, so an empty reply leaves the table
                    // empty and later offline loads show no batches.
                    BatchesDao.deleteBatches(getActivity());

                    if( batchesList.size() > 0 ) {
                        for (Batch batch : batchesList) {
                            BatchesDao.addBatch(getActivity(), batch);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d( TAG , "DB SAVE : Exception" );
                }
                Log.d( TAG , "DB SAVE : SUCCESS" );
                return null;
            }
        }.execute();

    }

    /**
     * Draws either the batch list or the empty message, and sets the profile area's height to
     * match.
     */
    private void setBatchesListToViews(ArrayList<Batch> batches){
        if (!batches.isEmpty()) {
            // The count is added after a space; with three batches the label reads as the
            // batches_enrolled_in string followed by " 3".
            textViewBatchesEnrolled.setText(getString(R.string.batches_enrolled_in).concat(" " + String.valueOf(batches.size())));
            recyclerView_batches.setVisibility(View.VISIBLE);
            // With batches, the profile area wraps its content so the list has room; with none, it
            // fills the parent.
            profileLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            adapter.setBatches(batches);
            // The click listener is set again on each call; each tap opens the batch screen with
            // both flags off.
            adapter.setOnItemClickListener(new BatchesRecyclerViewAdapter.MyClickListener() {
                @Override
                public void onItemClick(int position, View v, String batchId) {
                    openAlphaActivity(batchId, false, false);
                }
            });

            tv_no_batches.setVisibility(View.GONE);
            tv_no_batches.setText("");
        } else {
            textViewBatchesEnrolled.setText(getString(R.string.batches_enrolled_in).concat(" 0"));
            recyclerView_batches.setVisibility(View.GONE);
            profileLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            tv_no_batches.setVisibility(View.VISIBLE);
            // The empty-list text depends on account type, and type 1 is the default.
            int accountType = SharedPrefUtils.getSharedPref(getActivity(), "account_type", 1);
            if(accountType == 1)
                tv_no_batches.setText(R.string.no_batches_student);
            else tv_no_batches.setText(R.string.no_batches_parent);
        }
    }

    /**
     * Opens UserBatchActivity for one batch; the two flags are passed through as intent extras
     * under their own names.
     */
    public void openAlphaActivity(String batchId, boolean isOpenAnnouncement, boolean isOpenAttendance){
        Intent intent = new Intent(getActivity(), UserBatchActivity.class);
        intent.putExtra("batchId", batchId);
        intent.putExtra("isOpenAnnouncement", isOpenAnnouncement);
        intent.putExtra("isOpenAttendance", isOpenAttendance);
        startActivity(intent);
    }

    /**
     * Like openAlphaActivity, but sends only the batch id and an "isTest" extra, so the
     * announcement and attendance extras are not set.
     */
    public void openAlphaActivityForTest(String batchId, boolean isTest){
        Intent intent = new Intent(getActivity(), UserBatchActivity.class);
        intent.putExtra("batchId", batchId);
        intent.putExtra("isTest", isTest);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // The pull-to-refresh spinner is stopped at once; the two progress bars show loading from
        // here on.
        swipeRefreshLayout.setRefreshing(false);
        getUserProfile();
        getBatches();
    }

    /**
     * Shows the photo from the profile's image URL, with a drawable built from the name as the
     * image passed along with it; an empty URL shows only that drawable. The placeholder profiles
     * in this class set the URL to "", so they take that branch.
     */
    private void setupProfilePic( Profile profile){

        String imgurl = profile.getImgUrl();
        String name = profile.getName();

        TextDrawable drawable = Utils.getNameDrawable(name);
        if (!imgurl.equalsIgnoreCase(""))
            Utils.setImageFromUrl(imgView, imgurl ,drawable );
        else
            imgView.setImageDrawable(drawable);

    }
}
