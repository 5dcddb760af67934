/*
 * Shows the user's chat contacts in a list that a live toolbar search can narrow. onCreate builds
 * the toolbar and the list with an empty adapter before it starts the fetch, so the network
 * callback always has views and an adapter to fill. getContactsApi sends the stored token through
 * Retrofit. The callback then either hands the contacts to setContactsToViews or falls back to the
 * "no contacts" text with a toast. A token-expired reply goes to callRefreshTokenAPI tagged with
 * TAG and GET_CONTACTS_API, the same pair reCallAPI checks before fetching again. Every edit in
 * the search box feeds the adapter's filter.
 */
package co.almenia.mar.activities;

import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.ChatContactsListAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.model.ChatMessaging.contacts.ChatContact;
import co.almenia.mar.model.ChatMessaging.contacts.ChatContactApiModel;
import co.almenia.mar.network.RestAdaptorFactory;
import co.almenia.mar.network.XPRestService;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.Utils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatContactsActivity extends BaseActivity implements SearchView.OnQueryTextListener {

    public static final String TAG = ChatContactsActivity.class.getName();
    /**
     * Names the contacts fetch for the token-refresh round trip; reCallAPI reruns the fetch only
     * when both this name and TAG match.
     */
    public static final String GET_CONTACTS_API = "Get_Contacts_Api";

    private RecyclerView recyclerViewChatContacts;
    private TextView textViewNoContacts;
    private ProgressBar progressBar;
    private ChatContactsListAdapter adapter;
    /**
     * Reassigned from RestAdaptorFactory on each online fetch and read only right after that.
     */
    private XPRestService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_contacts);
        setupToolbar();
        setupViews();
        getContactsApi();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Contact");
        getSupportActionBar().setHomeButtonEnabled(true);
        // setStatusBarColor only takes effect when the window draws system bar backgrounds and the
        // status bar is not translucent, hence the two flag changes first; the call exists from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    private void setupViews() {
        textViewNoContacts = (TextView) findViewById(R.id.textViewNoContacts);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        recyclerViewChatContacts = (RecyclerView) findViewById(R.id.recyclerViewChatContacts);
        recyclerViewChatContacts.setHasFixedSize(true);
        recyclerViewChatContacts.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty so the list is attached before the asynchronous fetch; contacts arrive
        // later through setConversations.
        adapter = new ChatContactsListAdapter(this, new ArrayList<ChatContact>());
        recyclerViewChatContacts.setAdapter(adapter);
    }

    private void getContactsApi() {
        // When offline, no request is made and the progress bar is never shown; the screen goes
        // straight to the empty-state text.
        if(!Utils.isDeviceOnline(this)) {
            Toast.makeText(this, "Internet Connectivity Error.", Toast.LENGTH_SHORT).show();
            textViewNoContacts.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            service = RestAdaptorFactory.getRestAdapter();
            // enqueue runs the request off the main thread and delivers onResponse or onFailure
            // back on it, so the view updates in the callback run on the UI thread.
            Call<ChatContactApiModel> callResp = service.getChatContacts(SharedPrefUtils.getAlmeniaToken(this));
            callResp.enqueue(new Callback<ChatContactApiModel>() {
                @Override
                public void onResponse(Call<ChatContactApiModel> call, Response<ChatContactApiModel> response) {
                    try {
                        progressBar.setVisibility(View.GONE);
                        // An expired token is signalled by the body's message matching the
                        // token_expired_error string, whatever the HTTP code; the list is left as
                        // it is and callRefreshTokenAPI takes over.
                        if (response != null && response.body() != null && getString(R.string.token_expired_error).equals(response.body().message)) {
                            callRefreshTokenAPI(TAG, GET_CONTACTS_API, null);
                        } else {
                            // Any other reply is judged by status code alone: only 200 counts as
                            // success, so a 201 or a 404 both end in the error toast and the
                            // empty-state text.
                            if(response.code() == 200) {
                                ChatContactApiModel contactApiModel = response.body();
                                ArrayList<ChatContact> chatContacts = contactApiModel.getContacts();
                                // set the contacts to views
                                setContactsToViews(chatContacts);
                            } else {
                                Toast.makeText(ChatContactsActivity.this, "Error Connecting", Toast.LENGTH_SHORT).show();
                                textViewNoContacts.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the response, such as one from reading the
                        // body or filling the list, ends in the same empty state and toast as an
                        // HTTP error.
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        textViewNoContacts.setVisibility(View.VISIBLE);
                        Toast.makeText(ChatContactsActivity.this, "Error Connecting", Toast.LENGTH_SHORT).show();
                    }
                }
                // Transport failures, where no response arrives at all, show the longer
                // connectivity toast instead of the HTTP error one.
                @Override
                public void onFailure(Call<ChatContactApiModel> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    textViewNoContacts.setVisibility(View.VISIBLE);
                    Toast.makeText(ChatContactsActivity.this, "Internet Connectivity Error.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void setContactsToViews(ArrayList<ChatContact> chatContacts) {
        // A non-empty list also hides the no-contacts text in case an earlier path had shown it;
        // an empty list hides the list and shows that text instead.
        if(chatContacts.size() > 0) {
            progressBar.setVisibility(View.GONE);
            textViewNoContacts.setVisibility(View.GONE);
            recyclerViewChatContacts.setVisibility(View.VISIBLE);
            adapter.setConversations(chatContacts);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerViewChatContacts.setVisibility(View.GONE);
            textViewNoContacts.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_contact, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        // The search item's action view is the support SearchView; this activity receives its text
        // events as its OnQueryTextListener.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Search all contacts");
        searchView.setOnQueryTextListener(this);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the SearchView to the searchable configuration registered for this activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity, and super is still called afterward.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A cleared or null query is passed to the filter as the empty string, never as null.
        if(TextUtils.isEmpty(newText)) {
            adapter.getFilter().filter("");
        } else {
            adapter.getFilter().filter(newText);
        }
        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public void reCallAPI(String postfix, String apiToCall, Bundle dataValues) {
        // Both strings must match, so refresh callbacks tagged for other screens or APIs are
        // ignored here.
        if(postfix.equals(TAG) && apiToCall.equals(GET_CONTACTS_API)) {
            getContactsApi();
        }
    }
}
