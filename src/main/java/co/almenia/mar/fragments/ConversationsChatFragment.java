/*
 * Shows the signed-in user's chat conversations in a searchable list, first from a JSON copy kept
 * in shared preferences and then from the server each time the fragment resumes. A successful
 * fetch refills the shared conversations list in place, moves the current user out of each
 * conversation's participants, hands the list to the adapter, rewrites the JSON cache and, on a
 * background task, replaces the conversation and participant database tables. A token-expired
 * reply calls callRefreshTokenAPI with this fragment's TAG and GET_CONVERSATIONS_API, the same
 * pair reCallAPI checks before fetching again. Typing in the search view drives the adapter's
 * filter.
 */
package co.almenia.mar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.almenia.mar.R;
import co.almenia.mar.activities.ChatContactsActivity;
import co.almenia.mar.adapters.ConversationsListAdapter;
import co.almenia.mar.baseclass.BaseFragment;
import co.almenia.mar.database.Dao.ConversationsDao;
import co.almenia.mar.database.Dao.ParticipantsDao;
import co.almenia.mar.model.ChatMessaging.conversations.Conversation;
import co.almenia.mar.model.ChatMessaging.conversations.ConversationModel;
import co.almenia.mar.model.ChatMessaging.conversations.Participant;
import co.almenia.mar.model.ChatMessaging.database.DbParticipant;
import co.almenia.mar.network.RestAdaptorFactory;
import co.almenia.mar.network.XPRestService;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class ConversationsChatFragment extends BaseFragment {


    /**
     * Key under which the last fetched list is stored as Gson JSON; setupViews reads it so the old
     * list shows before the network answers.
     */
    public static final String SHARED_PREF_CONVERSATIONS_KEY = "conversations_response";
    public static final String PARAM_BUNDLE = "param_bundle";
    public static final String TAG = ConversationsChatFragment.class.getName();
    /**
     * Passed to callRefreshTokenAPI as the api name and compared in reCallAPI, so both places must
     * use this same constant.
     */
    public static final String GET_CONVERSATIONS_API = "Get_Conversations_API";
    private View view;
    private RecyclerView recyclerViewConversations;
    private ConversationsListAdapter adapter;
    private TextView textViewNoChats, textViewSearchChats;
    private SearchView searchViewChats;
    private LinearLayout layoutSearchChats;
    private ProgressBar progressBar;
    /**
     * One list instance shared by the adapter setup, the JSON cache and the participant filter;
     * fetches clear and refill this instance rather than assigning a new one.
     */
    private ArrayList<Conversation> conversations;

    public ConversationsChatFragment() {

    }

    /**
     * The caller's bundle is nested under PARAM_BUNDLE rather than used as the arguments directly;
     * with a null bundle no arguments are set at all.
     */
    public static ConversationsChatFragment newInstance(Bundle bundle) {

        ConversationsChatFragment fragment = new ConversationsChatFragment();
        if (bundle != null) {
            Bundle args = new Bundle();
            args.putBundle(PARAM_BUNDLE, bundle);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_conversations_chat, container, false);
        setupViews();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Fetches on every resume, not only on first creation; the cached list shown by setupViews
     * covers the time until the reply arrives.
     */
    @Override
    public void onResume() {
        super.onResume();

        // getting the conversations list
        getConversations();
    }

    /**
     * Clears the query, drops focus and shrinks the search view back to its icon so it does not
     * stay open across a pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        collapseSearchView();
    }

    private void setupViews() {

        textViewSearchChats = (TextView) view.findViewById(R.id.textViewSearchChats);
        searchViewChats = (SearchView) view.findViewById(R.id.searchViewChats);
        setupSearchView();
        layoutSearchChats = (LinearLayout) view.findViewById(R.id.layoutSearchChats);
        layoutSearchChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only acts while the search view is collapsed; textViewSearchChats is hidden
                // while the field is open, and onClose shows it again.
                if (searchViewChats.isIconified()) {
                    textViewSearchChats.setVisibility(View.GONE);
                    searchViewChats.setIconified(false);
                }
            }
        });

        recyclerViewConversations = (RecyclerView) view.findViewById(R.id.recyclerviewConversations);
        recyclerViewConversations.setHasFixedSize(true);
        recyclerViewConversations.setLayoutManager(new LinearLayoutManager(getActivity()));

        // to clear search chat focus when user scrolls or touches recycler view list
        recyclerViewConversations.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideKeyboardIfOpen(layoutSearchChats);
                return false;
            }
        });

        // Starts with an empty list so the view can be built before any data is loaded;
        // setConversations below supplies the cached list.
        adapter = new ConversationsListAdapter(getActivity(), new ArrayList<Conversation>());
        recyclerViewConversations.setAdapter(adapter);

        // setting the old data
        String conversationsStr = SharedPrefUtils.getSharedPref(getActivity(), SHARED_PREF_CONVERSATIONS_KEY, "");
        // An empty string is the default returned when nothing has been cached yet; the TypeToken
        // lets Gson build Conversation objects for the generic ArrayList.
        if (conversationsStr != null && !conversationsStr.equals("")) {
            TypeToken<ArrayList<Conversation>> listType = new TypeToken<ArrayList<Conversation>>() {
            };
            conversations = new Gson().fromJson(conversationsStr, listType.getType());
        } else {
            conversations = new ArrayList<>();
        }
        adapter.setConversations(conversations);

        textViewNoChats = (TextView) view.findViewById(R.id.textViewNoChats);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    private void setupSearchView() {
        searchViewChats.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewSearchChats.setVisibility(View.GONE);
            }
        });

        searchViewChats.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                textViewSearchChats.setVisibility(View.VISIBLE);
                return false;
            }
        });

        searchViewChats.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // TextUtils.isEmpty also covers null, so the filter always receives a non-null
                // string; returning true marks the change as handled.
                if (TextUtils.isEmpty(newText)) {
                    adapter.getFilter().filter("");
                } else {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    private void collapseSearchView() {
        searchViewChats.setQuery("", false);
        searchViewChats.clearFocus();
        searchViewChats.setIconified(true);
    }

    /**
     * When offline, only a snack bar is shown and the cached list stays as it is; when online, the
     * progress bar shows until a reply or failure arrives.
     */
    private void getConversations() {

        if (Utils.isDeviceOnline(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            XPRestService service = RestAdaptorFactory.getRestAdapter();
            Call<ConversationModel> callResp = service.getConversations(SharedPrefUtils.getAlmeniaToken(getActivity()));
            callResp.enqueue(new retrofit2.Callback<ConversationModel>() {
                @Override
                public void onResponse(Call<ConversationModel> call, Response<ConversationModel> response) {

                    // The reply can arrive after the fragment has left its activity; returning
                    // early avoids views and resources that need an attached activity.
                    if (getActivity() == null || call == null) {
                        return;
                    }

                    progressBar.setVisibility(View.GONE);
                    ConversationModel conversationModel = response.body();


                    // A null body, which Retrofit gives for a non-2xx reply, ends the handling
                    // with only the progress bar hidden.
                    if (getActivity() == null || conversationModel == null) {
                        return;
                    }

                    // The server's expiry message is matched against a string resource; any other
                    // reply whose code is not 200 has its message shown to the user as it is.
                    if (conversationModel.message != null &&
                            conversationModel.message.equals(getString(R.string.token_expired_error))) {
                        callRefreshTokenAPI(TAG, GET_CONVERSATIONS_API, null);
                    } else if (conversationModel.code == 200) {

                        // Refilling in place keeps the same list instance that setupViews gave to
                        // the adapter.
                        conversations.clear();
                        conversations.addAll(conversationModel.getConversations());
                        // Runs before the JSON cache is written, so the cached copy already has
                        // the current user moved out of each participants list.
                        setConversationsAdapter();


                        // save in shared preference
                        SharedPrefUtils.setSharedPref(getActivity(), SHARED_PREF_CONVERSATIONS_KEY,
                                new Gson().toJson(conversations));

                        // saving the conversations in database
                        saveConversationsOffline(conversationModel.getConversations());


                    } else {

                        Utils.showSnackBarShort(getView(), conversationModel.message);
                    }
                }

                @Override
                public void onFailure(Call<ConversationModel> call, Throwable t) {

                    // Returns without touching any view when detached.
                    if (getActivity() == null) {
                        return;
                    }


                    progressBar.setVisibility(View.GONE);
                    Utils.showSnackBarShort(getView(), getString(R.string.network_nt_avail));
                }
            });
        } else {
            if (getActivity() != null) {
                Utils.showSnackBarShort(getView(), getString(R.string.network_nt_avail));
            }
        }
    }

    /**
     * Returns early when detached; otherwise the empty-state text follows the size, so zero
     * conversations shows textViewNoChats and one or more hides it.
     */
    private void setConversationsAdapter() {

        if (getActivity() == null) {
            return;
        }

        progressBar.setVisibility(View.GONE);
        if (conversations.size() > 0) {
            textViewNoChats.setVisibility(View.GONE);
        } else {
            textViewNoChats.setVisibility(View.VISIBLE);
        }


        // getting the tutor details to avoid redundant details
        filterParticipantsConversations();

        // setting the conversations list to adapter
        adapter.setConversations(conversations);
    }


    /**
     * Runs off the main thread and clears each table before adding the new rows, so the database
     * holds only the latest fetch; any exception is printed and not rethrown, so the screen is
     * unaffected.
     */
    private void saveConversationsOffline(final ArrayList<Conversation> conversations) {
        AsyncTask<Void, Void, Void> saveConversationAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {


                    // deleting the existing conversations
                    ConversationsDao.deleteAllConversations(getActivity());

                    // saving conversations
                    ConversationsDao.addAllConversations(getActivity(), conversations);

                    // getting participants of all conversation
                    ArrayList<DbParticipant> participantsAll = new ArrayList<>();
                    for (Conversation con : conversations) {
                        // Only the first participant of each conversation is stored, keyed by
                        // conversation id; a conversation left with no participants once the
                        // current user is filtered out has none to store.
                        if (con.getParticipants().isEmpty()) {
                            continue;
                        }
                        participantsAll.add(new DbParticipant(con.getParticipants().get(0), con.getId()));
                    }

                    // deleting the existing participants
                    ParticipantsDao.deleteAllParticipants(getActivity());

                    // saving participants
                    ParticipantsDao.addAllParticipants(getActivity(), participantsAll);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        saveConversationAsyncTask.execute();
    }

    /**
     * For each conversation, the first participant whose id equals the stored user id is stored as
     * the tutor participant and removed from the list; break stops the loop right after the
     * removal, so j is never used on the shortened list. For example, participants with ids 5 and
     * 12 and user id 12 leave 12 as the tutor and only 5 as a participant. A conversation that
     * does not contain the user is left unchanged.
     */
    private void filterParticipantsConversations() {

        int userId = SharedPreferencesData.getUserId(getActivity());
        for (int i = 0; i < conversations.size(); i++) {
            Conversation conversation = conversations.get(i);
            for (int j = 0; j < conversation.getParticipants().size(); j++) {
                if (conversation.getParticipants().get(j).getId() == userId) {
                    Participant unwantedParticipant = conversation.getParticipants().get(j);
                    conversation.setTutorParticipant(unwantedParticipant);
                    conversation.getParticipants().remove(unwantedParticipant);
                    break;
                }
            }
        }

    }
    /**
     * Opens the contacts screen to start a new chat; no result is expected back here.
     */
    public void onNewChatClicked() {
        Intent contactsIntent = new Intent(getActivity(), ChatContactsActivity.class);
        startActivity(contactsIntent);
    }

    /**
     * Fetches again only when both the fragment name and the api match the pair this fragment
     * passes to callRefreshTokenAPI; any other pair is ignored.
     */
    @Override
    public void reCallAPI(String name, String api, Bundle bundle) {
        if (name.equals(TAG)) {

            if (api.equals(GET_CONVERSATIONS_API)) {
                getConversations();
            }
        }
    }
}
