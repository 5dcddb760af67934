/*
 * Lets a signed-in user edit their profile: it fills the form from the locally stored profile,
 * lets the user pick and shrink one photo, and on save posts the changes to a server before
 * writing them back to local storage. Student accounts can edit name, class and school, while
 * parent accounts see mobile and email read-only and send only their name. A picked photo waits in
 * imgFile until save, when it is uploaded through Cloudinary first so its returned secure URL
 * travels with the profile update. When the server reports an expired token, the pending profile
 * is placed in a Bundle for the base class's token refresh, and reCallAPI resends the profile
 * stored under the same key.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.model.Profile;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.Constant;
import co.almenia.mar.utils.PermissionUtils;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.cloudinary.Cloudinary;

import droidninja.filepicker.FilePickerBuilder;

import id.zelory.compressor.Compressor;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {

    public static final String TAG = EditProfileActivity.class.getName();
    /**
     * Photo accepted in onActivityResult. When it is non-null, save uploads it before calling the
     * update API. It is cleared after a successful update.
     */
    private File imgFile = null;
    private ImageView imgView;
    /**
     * classes and school double as the read-only mobile and email fields for parent accounts.
     */
    private EditText name, classes, school;
    /**
     * Read once in onCreate. It selects the labels, which fields are editable, the JSON keys sent,
     * the endpoint and what gets stored offline.
     */
    private int accountType;
    private TextView textViewClass, textViewSchool;
    /**
     * Used both as the api name passed to the token refresh and as the Bundle key that holds the
     * pending Profile.
     */
    public static final String STUDENT_PROFILE_UPDATE_API = "Student_Profile_Update_API";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_student);
        // A missing preference is treated as a student account.
        accountType = SharedPrefUtils.getSharedPref(this, "account_type", Constant.ACCOUNT_STUDENT);
        classes = (EditText) findViewById(R.id.classStudent);
        school = (EditText) findViewById(R.id.schoolStudent);
        name = (EditText) findViewById(R.id.nameStudent);
        textViewClass = (TextView) findViewById(R.id.textViewClass);
        textViewSchool = (TextView) findViewById(R.id.textViewSchool);
        imgView = (ImageView) findViewById(R.id.imageViewEditProfileStudent);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(imgView);
                // Both permissions must already be granted. Otherwise they are only requested, and
                // the user must tap again to open the picker.
                if (PermissionUtils.checkCameraPermission(EditProfileActivity.this, false) && PermissionUtils.checkStoragePermission(EditProfileActivity.this, false)) {
                    // Only one photo can be picked, so onActivityResult reads just the first path.
                    FilePickerBuilder.getInstance().setMaxCount(1).setActivityTheme(R.style.AppTheme)
                            .pickPhoto(EditProfileActivity.this);
                } else {
                    PermissionUtils.requestStorageCameraPermissions(EditProfileActivity.this);
                }
            }
        });

        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupProfileDetails();
    }

    private void setupProfileDetails() {
        // With no stored profile, a fallback is built with an empty image URL and class, and the
        // name comes from preferences with "NAME" as the default.
        Profile profile = ProfileDao.getProfile(this);
        if (profile == null) {
            profile = new Profile();
            profile.setImgUrl("");
            profile.setName(SharedPrefUtils.getSharedPref(this, "name", "NAME"));
            profile.setmClass("");
        }
        TextDrawable nameDrawable = Utils.getNameDrawable(profile.getName());
        // An empty URL shows the initials drawable directly. Otherwise the URL is loaded and the
        // drawable is passed along with it.
        if (!profile.getImgUrl().equalsIgnoreCase("")) {
            Utils.setImageFromUrl(imgView, profile.getImgUrl(), nameDrawable);
        } else
            imgView.setImageDrawable(nameDrawable);
        name.setText(profile.getName());
        //if account type is student
        if (accountType == Constant.ACCOUNT_STUDENT) {
            textViewClass.setText("Class");
            textViewSchool.setText("School");
            classes.setEnabled(true);
            classes.setFocusable(true);
            classes.setFocusableInTouchMode(true);
            school.setEnabled(true);
            school.setFocusable(true);
            school.setFocusableInTouchMode(true);
            classes.setText(profile.getmClass());
            school.setText(profile.getSchool());
        } else if (accountType == Constant.ACCOUNT_PARENT) {
            textViewClass.setText("Mobile Number");
            textViewSchool.setText("Email ID");
            classes.setEnabled(false);
            classes.setFocusable(false);
            classes.setFocusableInTouchMode(false);
            school.setEnabled(false);
            school.setFocusable(false);
            school.setFocusableInTouchMode(false);
            classes.setText(profile.getMobile());
            school.setText(profile.getEmail());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editprofile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Utils.hideKeyboard(imgView);
            finish();
        }

        if (id == R.id.save) {
            // A fresh Profile is built from the form rather than editing the stored one, so for
            // parents only the name is sent.
            Profile profile = new Profile();
            profile.setName(name.getText().toString());
            if (accountType == Constant.ACCOUNT_STUDENT) {
                profile.setSchool(school.getText().toString());
                profile.setmClass(classes.getText().toString());
            } // for parent do not make changes of mobile and email
            if (imgFile != null) {
                uploadFile(profile, imgFile);
            } else {
                // Without a new photo, the stored URL is reused so the update keeps the current
                // picture. An empty string is used when nothing is stored.
                Profile savedProfile = ProfileDao.getProfile(this);
                profile.setImgUrl(savedProfile != null ? savedProfile.getImgUrl() : "");
                saveUserApi(profile);
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void reCallAPI(String callingClass, String api, Bundle data) {
        // Only this class's profile-update retry is handled. Any other caller or api pair is
        // ignored.
        if (callingClass.equals(EditProfileActivity.class.getName())) {
            if (api.equals(STUDENT_PROFILE_UPDATE_API)) {
                Profile profile = data.getParcelable(STUDENT_PROFILE_UPDATE_API);
                saveUserApi(profile);
            }
        }
    }

    /**
     * Shows a progress dialog and POSTs the profile JSON to the student or parent endpoint. The
     * response leads to one of three outcomes: a token refresh, success (store locally and close),
     * or a failure toast.
     */
    private void saveUserApi(final Profile profile) {
        Utils.showProgressDialog(this, "Updating Profile");
        RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        String url = accountType == Constant.ACCOUNT_STUDENT ? "https://api.edu-portal.example/v2/student/profileUpdate" :
                "https://api.edu-portal.example/v2/parent/profileUpdate";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, getProfileJson(profile),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, String.valueOf(response));
                        try {
                            // optString returns an empty string, not null, for a missing key, so
                            // in practice only the match against the token-expired message decides
                            // this branch. The progress dialog is left showing while the refresh
                            // runs.
                            if (response != null && response.optString("message") != null && response.optString("message")
                                    .equals(getString(R.string.token_expired_error))) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable(STUDENT_PROFILE_UPDATE_API, profile);
                                callRefreshTokenAPI(EditProfileActivity.class.getName(), STUDENT_PROFILE_UPDATE_API, bundle);
                            } else if (response.getInt("code") == 200) {
                                Utils.dismissProgressDialog();
                                Utils.hideKeyboard(imgView);
                                // Only the image URL is taken from profile here. The other stored
                                // values are re-read from the form fields.
                                saveUserOffline(profile);
                                imgFile = null;
                                finish();
                            } else {
                                Utils.dismissProgressDialog();
                                Toast.makeText(EditProfileActivity.this, "Something went Wrong.Try Again.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.dismissProgressDialog();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.dismissProgressDialog();
                        Log.d(TAG, "error " + error.toString());
                        // Other error types only dismiss the dialog and log, with no message to
                        // the user.
                        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                            Toast.makeText(EditProfileActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The token comes from preferences and is an empty string when none is saved.
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(EditProfileActivity.this, "token", ""));
                Log.d(TAG, "header: x-access-token set");
                return headers;
            }
        };

        // Zero retries with a zero backoff multiplier, so the POST is sent once and fails after
        // Constant.VOLLEY_TIMEOUT.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Constant.VOLLEY_TIMEOUT, 0, 0.0f));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Rebuilds the stored profile from the current form text plus the image URL of the saved
     * profile, with a null URL stored as "". For parents, mobile and email are copied from the
     * previous stored profile because the form never edits them. If no previous profile exists,
     * they stay unset.
     */
    private void saveUserOffline(Profile profileImage) {
        Profile prevProfile = ProfileDao.getProfile(this);
        String imgUrl = profileImage.getImgUrl() == null ? "" : profileImage.getImgUrl();
        Profile profile = new Profile();
        profile.setName(String.valueOf(name.getText()));
        profile.setImgUrl(imgUrl);
        if (accountType == Constant.ACCOUNT_STUDENT) {
            profile.setmClass(String.valueOf(classes.getText()));
            profile.setSchool(String.valueOf(school.getText()));
        } else if (prevProfile != null) {
            profile.setMobile(prevProfile.getMobile());
            profile.setEmail(prevProfile.getEmail());
        }

        ProfileDao.setProfile(this, profile);
    }

    /**
     * Always puts "name". "class" and "school" are added only for students, and "imgUrl" only when
     * it is non-null, as happens after an upload that returned no secure_url.
     */
    private JSONObject getProfileJson(Profile profile) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", profile.getName());
            if (accountType == Constant.ACCOUNT_STUDENT) {
                jsonObject.put("class", profile.getmClass());
                jsonObject.put("school", profile.getSchool());
            }
            if (profile.getImgUrl() != null)
                jsonObject.put("imgUrl", profile.getImgUrl());


        } catch (JSONException e) {
            // A JSONException is only logged, so the keys put before it are still sent.
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // photo picker result
            case 233:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> filePaths = new ArrayList<>();
                    filePaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    if (this == null)
                        break;

                    if (filePaths.size() < 1) {
                        Toast.makeText(this, "No Image selected.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Only the first selected path is used, matching the picker's limit of one.
                    File file = new File(filePaths.get(0));
                    if (this == null)
                        break;

                    // compress images larger than 300 KB
                    if (file.length() / 1024 > 300) {
                        file = new Compressor.Builder(this)
                                .setMaxWidth(512)
                                .setMaxHeight(512)
                                .setQuality(100)
                                .build()
                                .compressToFile(file);
                    }
                    // The check runs after compression, so it applies to the file that will
                    // actually be uploaded.
                    if (!isFileValidForUpload(file)) {
                        Toast.makeText(this, "File should be 1KB - 10MB", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    try {
                        // imgFile is set before the preview so that a later save uploads this file
                        // even if the preview fails.
                        imgFile = file;
                        Profile profile = ProfileDao.getProfile(this);
                        if (profile == null) {
                            profile = new Profile();
                            profile.setName(SharedPrefUtils.getSharedPref(this, "name", "NAME"));
                        }
                        setProfileImage(profile.getName(), "file://" + imgFile.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses integer kilobytes with strict bounds. For example, 1,500 bytes gives 1 and is rejected,
     * 2,048 bytes gives 2 and is accepted, and 10,240,000 bytes gives 10000 and is rejected.
     */
    private boolean isFileValidForUpload(File file) {
        long fileSize = file.length() / 1024;
        if (fileSize > 1 && fileSize < 10000)
            return true;
        return false;
    }

    /**
     * Same empty-versus-URL choice as setupProfileDetails, used for the preview of a picked file.
     */
    private void setProfileImage(String name, String imgUrl) {
        TextDrawable nameDrawable = Utils.getNameDrawable(name);
        if (!imgUrl.equalsIgnoreCase("")) {
            Utils.setImageFromUrl(imgView, imgUrl, nameDrawable);
        } else
            imgView.setImageDrawable(nameDrawable);
    }

    /**
     * Uploads the file unsigned with an upload preset on a background thread, then continues into
     * saveUserApi with the returned secure URL. That keeps one progress message on screen from
     * upload through the profile update.
     */
    private void uploadFile(Profile profile, File file) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cloud_name", "YOUR_CLOUD_NAME");
        Cloudinary cloudinary = new Cloudinary(map);
        // The order is onPreExecute on the UI thread, the upload in doInBackground, then
        // onPostExecute back on the UI thread.
        new AsyncTask<Void, Void, HashMap>() {
            @Override
            protected void onPreExecute() {
                Utils.showProgressDialog(EditProfileActivity.this, "Updating Profile");
            }

            @Override
            protected HashMap doInBackground(Void... voids) {
                Map map = null;
                try {
                    Map<String, String> config = new HashMap<String, String>();
                    // "auto" lets the service detect the resource type of the uploaded file.
                    config.put("resource_type", "auto");
                    map = cloudinary.uploader().unsignedUpload(file, "YOUR_UPLOAD_PRESET", config);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.dismissProgressDialog();
                }
                // Returns null after an IOException, which onPostExecute reports as an update
                // error.
                return (HashMap) map;
            }

            @Override
            protected void onPostExecute(HashMap map) {
                if (map == null) {
                    Utils.dismissProgressDialog();
                    Toast.makeText(EditProfileActivity.this, "Error in Updating.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A non-String value throws a ClassCastException, which is caught below. A
                        // missing key leaves the URL null, so getProfileJson omits imgUrl.
                        String secureUrl = (String) map.get("secure_url");
                        profile.setImgUrl(secureUrl);
                        // saveUserApi shows its own progress dialog and handles dismissing it from
                        // here on.
                        saveUserApi(profile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.dismissProgressDialog();
                        Toast.makeText(EditProfileActivity.this, "Error in Updating.", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the combined camera and storage request is handled, and only to explain a refusal.
        // The picker is not opened automatically after a grant.
        switch (requestCode) {
            // camera and storage permission request
            case PermissionUtils.REQUEST_CAMERA_STORAGE_BOTH:
                if (!PermissionUtils.checkCameraPermission(this, false) || !PermissionUtils.checkStoragePermission
                        (EditProfileActivity.this, false))
                    Toast.makeText(this, getString(R.string.msg_permission_camera_storage), Toast.LENGTH_LONG).show();
        }
    }
}
