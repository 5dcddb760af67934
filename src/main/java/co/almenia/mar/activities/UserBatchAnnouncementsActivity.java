/*
 * Shows a batch's announcements in an expandable list, where each announcement is a group and its
 * attachments are its children, and opens or downloads an attachment when it is tapped. Pages are
 * fetched from the server by limit and offset, merged into one shared announcements list, saved in
 * the background as a full snapshot for the batch, and then shown. When the device is offline or a
 * request fails, the stored copy is shown instead. Reaching the end of the list asks for the next
 * page, guarded by the paging flags. An expired token triggers a refresh keyed so that reCallAPI
 * repeats the load.
 */
package co.almenia.mar.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.PostAnnouncementAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.AnnouncementsDao;
import co.almenia.mar.model.Announcement;
import co.almenia.mar.model.Attachment;
import co.almenia.mar.model.Batch;
import co.almenia.mar.network.VolleySingleton;
import co.almenia.mar.utils.FilePickUtils;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;
import co.almenia.mar.utils.XpDownloadManager;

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

public class UserBatchAnnouncementsActivity extends BaseActivity {
    /**
     * Key passed with the token refresh and compared in reCallAPI, so the announcement load is
     * repeated afterwards.
     */
    public static final String STUDENT_ANNOUNCEMENT_API = "Student_Announcement_API";
    private static final String TAG = UserBatchAnnouncementsActivity.class.getName();
    public ProgressBar mProgressBar;
    public TextView mAddNewAnnouncementTxt;
    public ExpandableListView mAnnouncementsListView;
    private String batchId;
    /**
     * Offset of the next page to request; it moves forward only after a full page arrives.
     */
    private int mOffset = 0;
    /**
     * Page size sent as limit; a page with fewer rows than this ends paging.
     */
    private int mLimit = 10;
    /**
     * Cleared once a short page arrives and never set back to true, so the scroll listener stops
     * asking for more.
     */
    private boolean mIsMoreData = true;
    /**
     * Set by the scroll listener before a request and cleared on every completion path, so a burst
     * of scroll events sends one request at a time.
     */
    private boolean mIsLoadingData = false;
    /**
     * Null until the first load; after that the same list object is handed to the adapter, so
     * later loads must change it in place.
     */
    private ArrayList<Announcement> announcements;
    /**
     * Created on the first display and reused; later displays only notify it.
     */
    private PostAnnouncementAdapter mPostAnnouncementAdapter;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.past_announcements);
        // batchId stays null when the extra is absent.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("batchId")) {
            batchId = getIntent().getExtras().getString("batchId");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupViewsAndListeners();

        // Announcements are loaded only when the storage check returns true; otherwise a toast is
        // shown and the screen closes at once.
        if (PermissionUtils.checkStoragePermission(this, true)) {
            getAnnouncements(batchId);
        } else {
            Toast.makeText(this, "Attachments feature won't work without Storage Permission !!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/Up closes this screen
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViewsAndListeners() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mAddNewAnnouncementTxt = (TextView) findViewById(R.id.add_new_announcement_txt);
        mAnnouncementsListView = (ExpandableListView) findViewById(R.id.announcements_list_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after a first display; on resume it redraws rows from the
        // current list without a new request.
        if (mPostAnnouncementAdapter != null) {
            mPostAnnouncementAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        // Matches the class name and key that the token-expired branch passes to
        // callRefreshTokenAPI, and repeats the load for the same batch at the current offset.
        if (name.equals(UserBatchActivity.class.getName()) && api.equals(STUDENT_ANNOUNCEMENT_API)) {
            getAnnouncements(batchId);
        }
    }

    private void getAnnouncements(String batchId) {
        // Offline, the rows of the in-memory list (the adapter's) are replaced by the stored ones
        // and paging state is left as it is.
        if (!Utils.isDeviceOnline(this)) {
            Batch batch = new Batch();
            batch.setId(batchId);
            loadStoredAnnouncements(batch);
            setAnnouncementsToViews();
            mIsLoadingData = false;
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Captured at send time because mOffset is advanced before the merge, so the merge needs
        // to know which offset this page came from.
        final int requestOffset = mOffset;
        final RequestQueue requestQueue = VolleySingleton.getInstance().getRequestQueue();
        // With the defaults the first URL ends in offset=0; after a full page of 10, the next one
        // ends in offset=10.
        String destinationUrl = "https://api.learnhub.example/v2/batch/" + batchId + "/announcements" + getUrlWithLimitAndOffset(mLimit, mOffset);
        Log.d(TAG, destinationUrl);
        JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, destinationUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(UserBatchAnnouncementsActivity.TAG, String.valueOf(response));
                // Cleared before any parsing, so an expired or malformed reply still lets a later
                // scroll retry.
                mIsLoadingData = false;
                mProgressBar.setVisibility(View.GONE);

                try {
                    // An expired token is reported in the message field; the refresh is requested
                    // with the names reCallAPI checks, and nothing is shown or saved for this
                    // reply.
                    if (response != null && (response.optString("message") != null) && response.optString("message").equals(UserBatchAnnouncementsActivity.this.getString(R.string.token_expired_error))) {
                        callRefreshTokenAPI(UserBatchActivity.class.getName(), STUDENT_ANNOUNCEMENT_API, null);
                        return;
                    }
                    // A reply without code throws JSONException, which is caught below, and a code
                    // other than 200 leaves the list and views as they were.
                    if (response.getInt("code") == 200) {
                        ArrayList<Announcement> tempAnnouncements = parseAnnouncements(response);

                        // stop paging when fewer items than the limit were received
                        if (tempAnnouncements.size() < mLimit) {
                            // Example: a page of 4 with a limit of 10 ends paging and leaves
                            // mOffset unchanged, while a page of 10 moves mOffset from 0 to 10.
                            mIsMoreData = false;
                        } else {
                            mOffset = mOffset + tempAnnouncements.size();
                        }

                        if (announcements == null) {
                            announcements = tempAnnouncements;
                        } else {
                            // The first page replaces the stored rows shown after an offline or
                            // failed load instead of following them.
                            if (requestOffset == 0) {
                                announcements.clear();
                            }
                            announcements.addAll(tempAnnouncements);
                        }

                        // Saves a copy of the whole accumulated list, not just this page, because
                        // the save first deletes every stored row for the batch.
                        saveAnnouncementsOffline(new ArrayList<>(announcements));
                        setAnnouncementsToViews();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoadingData = false;
                Log.d(UserBatchAnnouncementsActivity.TAG, "error " + error.toString());
                // Only timeout and no-connection errors get a toast; other errors, such as server
                // errors, are only logged before the stored rows are shown.
                if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    Toast.makeText(UserBatchAnnouncementsActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();

                Batch batch = new Batch();
                batch.setId(batchId);
                // On any request error the cached rows replace those of the in-memory list (the
                // adapter's) and mIsMoreData is left untouched.
                loadStoredAnnouncements(batch);
                setAnnouncementsToViews();
                mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                // The access token stored under the key token in shared preferences is sent as
                // x-access-token.
                headers.put("x-access-token", SharedPrefUtils.getSharedPref(UserBatchAnnouncementsActivity.this, "token", ""));
                return headers;
            }
        };
        // request add
        sr.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                0.0F));
        // The policy above allows one attempt with a 10 second timeout and no retries, after which
        // the error listener falls back to the stored rows.
        requestQueue.add(sr);
    }

    /**
     * Called after every load, online or offline, and it needs announcements to be non-null, which
     * both callers ensure. It reinstalls all list listeners on each call.
     */
    private void setAnnouncementsToViews() {

        // Group and child indicators are removed, and white dividers 2 pixels high are drawn
        // between rows.
        mAnnouncementsListView.setGroupIndicator(null);
        mAnnouncementsListView.setChildIndicator(null);
        mAnnouncementsListView.setChildDivider(getResources().getDrawable(android.R.color.white));
        mAnnouncementsListView.setDivider(getResources().getDrawable(android.R.color.white));
        mAnnouncementsListView.setDividerHeight(2);
        mAnnouncementsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Held in this listener instance, so each call of setAnnouncementsToViews installs a
            // new listener that remembers no expanded group.
            int prevExpGrpPosition = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                mAnnouncementsListView.setSelection(groupPosition);
                // Expanding a different group collapses the one this listener saw expanded before
                // it: expanding group 3 after group 1 collapses group 1, while expanding group 1
                // again collapses nothing.
                if (prevExpGrpPosition != -1 && groupPosition != prevExpGrpPosition) {
                    mAnnouncementsListView.collapseGroup(prevExpGrpPosition);
                }
                prevExpGrpPosition = groupPosition;
            }
        });

        if (mPostAnnouncementAdapter == null) {
            // The adapter is handed announcements itself, and later loads only clear and refill
            // that same list before notifying.
            mPostAnnouncementAdapter = new PostAnnouncementAdapter(UserBatchAnnouncementsActivity.this, announcements, batchId);
            mAnnouncementsListView.setAdapter(mPostAnnouncementAdapter);
        } else {
            mPostAnnouncementAdapter.notifyDataSetChanged();
        }
        // The empty-state text is visible only while the list, whether from the server or from
        // storage, has no rows.
        if (announcements.size() == 0) {
            mAddNewAnnouncementTxt.setVisibility(View.VISIBLE);
        } else {
            mAddNewAnnouncementTxt.setVisibility(View.GONE);
        }
        // open or download the attachment on click

        mAnnouncementsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                try {
                    // Groups map to announcements and children to their attachments by index; a
                    // bad index or a null attachment list throws, and the outer catch turns the
                    // click into a no-op.
                    Attachment attachmentClicked = announcements.get(groupPosition).getAttachments().get(childPosition);
                    // The format is prefixed with a dot, so pdf becomes .pdf, for the extension
                    // check.
                    final String fileFormat = ".".concat(attachmentClicked.getFormat());

                    // Images are opened straight from their file location, without the download
                    // check or network test used for other formats.
                    if (FilePickUtils.isImage(fileFormat)) {
                        try {
                            Utils.openFileIntent(UserBatchAnnouncementsActivity.this,
                                    XpDownloadManager.getFileFromAttachment(UserBatchAnnouncementsActivity.this, attachmentClicked, batchId));
                        } catch (Exception e) {
                            Toast.makeText(UserBatchAnnouncementsActivity.this, "Error Opening Image.", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        // open the file if already downloaded, otherwise download it
                        if (XpDownloadManager.isAttachmentDownloaded(UserBatchAnnouncementsActivity.this, attachmentClicked, batchId)) {
                            Utils.openFileIntent(UserBatchAnnouncementsActivity.this,
                                    XpDownloadManager.getFileFromAttachment(UserBatchAnnouncementsActivity.this, attachmentClicked, batchId));
                        } else if (Utils.isDeviceOnline(UserBatchAnnouncementsActivity.this)) {
                            Toast.makeText(UserBatchAnnouncementsActivity.this, "Downloading attachment", Toast.LENGTH_SHORT).show();
                            XpDownloadManager.downloadAttachmentWithNotification(UserBatchAnnouncementsActivity.this, attachmentClicked, batchId);
                        } else {
                            Toast.makeText(UserBatchAnnouncementsActivity.this, "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true marks the child click as handled in every case, failures
                // included.
                return true;
            }
        });

        // load the next page when the end of the list is reached
        mAnnouncementsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Flat positions count expanded child rows too, so with 10 collapsed groups the
                // end is reached when the last visible position is 9.
                int lastInScreen = view.getLastVisiblePosition();

                if (((lastInScreen + 1) == totalItemCount)) {
                    // Scrolling while offline never starts a request; the stored rows stay as they
                    // are.
                    if (!mIsLoadingData && mIsMoreData && Utils.isDeviceOnline(UserBatchAnnouncementsActivity.this)) {
                        mIsLoadingData = true;
                        getAnnouncements(batchId);
                    }
                }
            }
        });
    }

    /**
     * Reads the data array into announcements tagged with this activity's batchId. A JSONException
     * stops at the failing item and returns those read before it, so a bad item in a full page of
     * 10 yields fewer than the limit and ends paging.
     */
    private ArrayList<Announcement> parseAnnouncements(JSONObject response) {
        ArrayList<Announcement> announcements = new ArrayList<>();
        try {
            JSONArray data = response.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject announcementJson = data.getJSONObject(i);
                Announcement announcement = new Announcement();
                announcement.setDescription(announcementJson.getString(Announcement.COLUMN.DESCRIPTION.getName()));
                announcement.setTime(announcementJson.getString(Announcement.COLUMN.TIME.getName()));
                announcement.setAttachments(parseAttachments(announcementJson.getJSONArray(Announcement.COLUMN.ATTACHMENTS.getName())));
                announcement.setBatchId(batchId);
                announcement.setId(announcementJson.getInt(Announcement.COLUMN.ID.getName()));
                announcements.add(announcement);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return announcements;
    }

    /**
     * Any exception stops at the failing attachment and keeps those read before it; a missing
     * attachments array throws in parseAnnouncements before this is called.
     */
    private ArrayList<Attachment> parseAttachments(JSONArray attachmentJson) {

        ArrayList<Attachment> attachments = new ArrayList<>();

        try {

            for (int i = 0; i < attachmentJson.length(); i++) {
                Attachment attachment = new Attachment();
                JSONObject jsonObject = attachmentJson.getJSONObject(i);
                attachment.setFormat(jsonObject.getString(Attachment.COLUMN.FORMAT.getName()));
                attachment.setPublic_id(jsonObject.getString(Attachment.COLUMN.PUBLIC_ID.getName()));
                attachment.setUrl(jsonObject.getString(Attachment.COLUMN.URL.getName()));
                attachments.add(attachment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attachments;
    }

    /** The stored rows of the batch replace those of the in-memory list, which the adapter shows. */
    private void loadStoredAnnouncements(Batch batch) {
        // Creates the list on a first offline or failed load, so the adapter built afterwards has
        // a list to show.
        if (announcements == null) {
            announcements = new ArrayList<>();
        }
        announcements.clear();
        announcements.addAll(AnnouncementsDao.getAnnouncementsByBatchId(this, batch));
    }

    /**
     * The delete and the inserts run on a background thread, so they may finish after the views
     * update. Callers pass a copy, so this loop never sees the UI thread clearing or refilling
     * announcements.
     */
    private void saveAnnouncementsOffline(final ArrayList<Announcement> announcements) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Batch batch = new Batch();
                    batch.setId(batchId);
                    AnnouncementsDao.deleteAnnouncementsByBatchId(UserBatchAnnouncementsActivity.this, batch);

                    if (announcements.size() > 0) {
                        for (Announcement announcement : announcements) {
                            AnnouncementsDao.addAnnouncement(UserBatchAnnouncementsActivity.this, announcement);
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
     * For limit 10 and offset 20 this returns ?limit=10&offset=20, which the caller appends right
     * after the path.
     */
    private static String getUrlWithLimitAndOffset(int limit, int offset) {
        return "?".concat("limit=").concat(String.valueOf(limit)).concat("&offset=").concat(String.valueOf(offset));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionUtils.REQUEST_WRITE_EXT_STORAGE:
                // Only a denial is reported; a grant here starts no load.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, "Attachments feature won't work without Storage Permission !!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
