/*
 * Runs a one-to-one chat screen: it reads the participant (and an optional conversation) from the
 * intent, starts the conversation over REST when none is given, then shows messages in a reversed
 * list where index 0 is the newest. Messages are loaded in pages of limit rows, first from the
 * local store and then from the server, while a fetch of messages newer than the newest stored one
 * runs on each local load. New messages arrive on a Pusher private channel named after the
 * conversation id, and sent messages are stored locally, put at index 0 and handed to
 * DbMessage.sendMessage. The offset counter and the loading flags are shared by the scroll
 * listener, the REST callbacks, the send path and the Pusher listener. A connectivity receiver
 * shows banners and, on reconnect, starts or catches up the chat.
 */
package co.almenia.mar.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.AlmeNiaApplication;
import co.almenia.mar.adapters.ChatWindowAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.baseclass.PusherSingleton;
import co.almenia.mar.baseclass.listeners.OnCompleteListener;
import co.almenia.mar.baseclass.listeners.OnRowClickedListener;
import co.almenia.mar.database.Dao.ConversationFlagsDao;
import co.almenia.mar.database.Dao.ConversationsDao;
import co.almenia.mar.database.Dao.MessagesDao;
import co.almenia.mar.model.Attachment;
import co.almenia.mar.model.ChatMessaging.conversations.ChannelNameModel;
import co.almenia.mar.model.ChatMessaging.conversations.Conversation;
import co.almenia.mar.model.ChatMessaging.conversations.Participant;
import co.almenia.mar.model.ChatMessaging.database.DbMessage;
import co.almenia.mar.model.ChatMessaging.messages.Message;
import co.almenia.mar.model.ChatMessaging.messages.MessageModel;
import co.almenia.mar.network.RestAdaptorFactory;
import co.almenia.mar.network.XPRestService;
import co.almenia.mar.utils.FilePickUtils;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.SharedPrefUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;
import co.almenia.mar.utils.XpDownloadManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionState;
import com.almenia.library.doodling.DoodleActivity;

import droidninja.filepicker.FilePickerBuilder;

import id.zelory.compressor.Compressor;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A chat window
 */
public class ChatWindowActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ChatWindowActivity.class.getName();
    /**
     * Caller tags passed to callRefreshTokenAPI; reCallAPI matches them to re-run the call that
     * got the token-expired reply.
     */
    public static final String START_CONVERSATION_API = "Start_Conversation_API";
    public static final String GET_CONVERSATION_API = "Get_Conversation_API";
    public static final String GET_RECENT_CONVERSATION_API = "Get_Recent_Conversation_API";

    /**
     * Both extras are read as parcelable array lists and only element 0 is used.
     */
    public static final String CONVERSATION_PARCEL = "Conversation_Parcel";
    public static final String PARTICIPANT_PARCEL = "Participant_Parcel";

    /**
     * Event names bound on the conversation's private channel: one carries a message, the other a
     * reply-status change.
     */
    public static final String PUSHER_EVENT = "new-message";
    public static final String PUSHER_EVENT_TOGGLE_REPLY = "reply-toggle";


    /**
     * Static, so it is shared by every instance of this screen in the process and keeps the
     * highest message id taken from a Pusher event; events with an id not above it are dropped.
     */
    private static int mostRecentPusherMessageId = -1;

    private LinearLayout layoutBackImage;
    private CircularImageView imageViewProfile;
    private TextView textViewChatsTitle;
    private ImageView imageViewInfo;
    private RecyclerView recyclerViewMessagesChat;
    private TextView textViewInternetBanner, textViewNoMessages;
    private ProgressBar progressBar;

    private EditText editTextChatWindow;

    private LinearLayout layoutSendChatMessage;
    private ImageView imageInsertPicture, imageInsertDocs;

    private LinearLayout layoutRepliesToggler, layoutChatAttachments, layoutChatText;

    private ChatWindowAdapter adapter;
    private NetworkChangeReceiver networkChangeReceiver;

    private Pusher pusher;
    /**
     * The list is handed to the adapter, and adapter positions are used as indexes into it, so
     * index 0 is the newest message (the bottom of the reversed list).
     */
    private ArrayList<DbMessage> messages;
    private Conversation conversation;
    private Participant participant;

    private int userId;
    /**
     * Page size for both the local store query and the server paging call; a page shorter than
     * this marks the end of that source.
     */
    private int limit = 15;
    /**
     * Row offset of the next page. It counts local rows while paging the store, is replaced by the
     * delivered-message count before server paging, and grows by one for each sent or received
     * message.
     */
    private int offset = 0; //totalOfflineMessagesDelivered count

    /**
     * Set false once a server page comes back shorter than limit, which stops further
     * scroll-triggered loading.
     */
    private boolean isMoreData = true;
    /**
     * Guards against starting a second page load while one is pending; each load path clears it
     * when it ends.
     */
    private boolean isDataLoading = false;
    /**
     * Becomes true once the local store returns a short page; after that, scroll loads go to the
     * server instead of the store.
     */
    private boolean isDbMessagesFetched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_window);

        //read data recieved via intent
        if (getIntent().getParcelableArrayListExtra(CONVERSATION_PARCEL) != null) {
            // A missing conversation is allowed here: it leads to fetchConversationDetails, which
            // creates one from the server's channel name.
            conversation = (Conversation) getIntent().getParcelableArrayListExtra(CONVERSATION_PARCEL).get(0);
        }

        // The participant extra is read without a null check on the list itself; only a null
        // element 0 is handled below.
        participant = (Participant) getIntent().getParcelableArrayListExtra(PARTICIPANT_PARCEL).get(0);

        //get user id
        userId = SharedPreferencesData.getUserId(this);
        // A stored user id of -1 means there is none, so a fetch is started and the screen closes
        // straight away; the same happens when no participant was passed.
        if (userId == -1) {
            fetchUserId();
            Toast.makeText(this, "Error\nTry Again", Toast.LENGTH_SHORT).show();
            finish();
        } else if (participant == null) {
            Toast.makeText(this, "Error\nTry Again", Toast.LENGTH_SHORT).show();
            finish();
        } else {

            messages = new ArrayList<>();

            //setup module
            setupToolbar();
            setupViews();
            setupInternetListener();

            // Without a conversation the Pusher subscription and message loading wait for the
            // start-conversation reply; with one, both begin now.
            if (conversation == null) {
                fetchConversationDetails();
            } else {
                setupPusherInstance();
                setupConversationMessages();
            }

        }


    }


    /**
     * Installs the toolbar as the action bar and, from Lollipop on, paints the status bar with the
     * dark primary colour instead of a translucent one.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);

        //set color of status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }


    /**
     * Binds every view and listener. setupParticipantDetails runs here because it needs
     * imageViewProfile and textViewChatsTitle, which are looked up just before it.
     */
    private void setupViews() {
        layoutBackImage = (LinearLayout) findViewById(R.id.layoutBackImage);
        layoutBackImage.setOnClickListener(this);

        imageViewProfile = (CircularImageView) findViewById(R.id.imageViewProfile);
        textViewChatsTitle = (TextView) findViewById(R.id.textViewChatsTitle);
        setupParticipantDetails();

        imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
        imageViewInfo.setOnClickListener(this);

        //setup messages recycler and adapter
        recyclerViewMessagesChat = (RecyclerView) findViewById(R.id.recyclerViewMessagesChat);
        recyclerViewMessagesChat.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts adapter index 0 at the bottom, so the newest message sits at the
        // bottom and older ones stack upwards.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(false);
        recyclerViewMessagesChat.setLayoutManager(linearLayoutManager);

        adapter = new ChatWindowAdapter(this, messages);
        adapter.setOnChatMessageClickedListener(new OnRowClickedListener() {
            @Override
            public void onMessageResend(int position) {
                // Only the user's own messages whose status is NOT_DELIVERED are resent; taps on
                // anything else do nothing. When the resend completes the list scrolls back to
                // index 0, the newest message.
                DbMessage message = messages.get(position);

                //resend message
                if (message.getSenderId() == userId && message.getMessageStatus().equals(DbMessage.STATUS.NOT_DELIVERED.getName())) {
                    message.setAdapter(adapter);
                    message.sendMessage(ChatWindowActivity.this);
                    message.setOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onCompleted() {
                            recyclerViewMessagesChat.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerViewMessagesChat.getLayoutManager().scrollToPosition(0);
                                }
                            });
                        }
                    });
                }


            }
        });
        recyclerViewMessagesChat.setAdapter(adapter);
        // Loads an older page when the user reaches the oldest loaded row, which, with the
        // reversed layout, is the highest index at the top of the screen.
        recyclerViewMessagesChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager tempLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                int lastItem = tempLayoutManager.findLastVisibleItemPosition();
                // For example, with 15 loaded rows the check passes once row 14 is visible,
                // because 14 + 1 equals the item count of 15.
                if ((lastItem + 1) == tempLayoutManager.getItemCount()) {

                    if (!isDataLoading && isMoreData) {
                        progressBar.setVisibility(View.VISIBLE);
                        isDataLoading = true;

                        // Once the store is used up and the device is online, the server is paged
                        // from the delivered-message count. Otherwise the store is read again
                        // after 500 ms, which also applies offline after the store is used up.
                        if (isDbMessagesFetched && Utils.isDeviceOnline(ChatWindowActivity.this)) {
                            offset = MessagesDao.getDeliveredMessageCount(ChatWindowActivity.this, conversation.getId());
                            getPreviousMessagesOnline();
                        } else {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    setupConversationMessages();
                                }
                            }, 500);
                        }

                    }
                }

            }
        });

        textViewNoMessages = (TextView) findViewById(R.id.textViewNoMessages);
        progressBar = (ProgressBar) findViewById(R.id.progressBarChat);
        textViewInternetBanner = (TextView) findViewById(R.id.textViewInternetBanner);

        editTextChatWindow = (EditText) findViewById(R.id.editTextChatWindow);
        // Enables the send button and tints it with the primary colour only while the field holds
        // text; an empty field disables it and greys it out.
        editTextChatWindow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text, even spaces only, enables the button; the send handler trims and
                // rejects blank text separately.
                if (!String.valueOf(s).isEmpty()) {
                    layoutSendChatMessage.setEnabled(true);
                    layoutSendChatMessage.setBackgroundColor(ContextCompat.getColor(ChatWindowActivity.this, R.color.colorPrimary));
                } else {
                    layoutSendChatMessage.setEnabled(false);
                    layoutSendChatMessage.setBackgroundColor(ContextCompat.getColor(ChatWindowActivity.this, R.color.lightGrey));
                }
            }
        });

        layoutSendChatMessage = (LinearLayout) findViewById(R.id.layoutSendChatMessage);
        layoutSendChatMessage.setOnClickListener(this);
        imageInsertPicture = (ImageView) findViewById(R.id.imageInsertPicture);
        imageInsertPicture.setOnClickListener(this);
        imageInsertDocs = (ImageView) findViewById(R.id.imageInsertDocs);
        imageInsertDocs.setOnClickListener(this);

        //views toggled by the conversation's reply status
        layoutRepliesToggler = (LinearLayout) findViewById(R.id.layoutRepliesToggler);
        layoutChatAttachments = (LinearLayout) findViewById(R.id.layoutChatAttachments);
        layoutChatText = (LinearLayout) findViewById(R.id.layoutChatText);

    }


    /**
     * Reads the reply status from the local store: true shows the text and attachment inputs and
     * hides the toggler, false does the reverse.
     */
    private void setupRepliesToggle() {
        boolean replyStatus = ConversationsDao.getReplyStatus(this, conversation.getId());
        if (replyStatus) {
            layoutRepliesToggler.setVisibility(View.GONE);
            layoutChatText.setVisibility(View.VISIBLE);
            layoutChatAttachments.setVisibility(View.VISIBLE);
        } else {
            layoutRepliesToggler.setVisibility(View.VISIBLE);
            layoutChatAttachments.setVisibility(View.GONE);
            layoutChatText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //set current conversation Id
        if (conversation != null) {
            setupRepliesToggle();
            AlmeNiaApplication.OPEN_CONVERSATION_ID = conversation.getId();
        }
    }

    /**
     * Sets the avatar from the participant's image URL, with a name-based drawable as its
     * placeholder.
     */
    private void setupParticipantDetails() {
        String participantName = participant.getName();
        // The fallback name is used only to build the placeholder drawable; the title below is set
        // from participant.getName() as it stands.
        if (participantName == null || participantName.equals("")) {
            participantName = "Studet";
        }
        String img_url = participant.getImageUrl();
        if (imageViewProfile != null) {
            TextDrawable drawable = Utils.getNameDrawable(participantName);
            Utils.setImageFromUrl(imageViewProfile, img_url, drawable);
        }

        textViewChatsTitle.setText(participant.getName());

    }

    /**
     * Registers a receiver for connectivity changes; it is unregistered in {@link #onDestroy()}.
     */
    private void setupInternetListener() {
        // The filter uses the connectivity broadcast action as a plain string.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkChangeReceiver = new NetworkChangeReceiver();

        registerReceiver(networkChangeReceiver, filter);
    }

    /**
     * Clears the open-conversation id whenever the screen leaves the foreground; onResume sets it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //Reset current conversation Id
        AlmeNiaApplication.OPEN_CONVERSATION_ID = null;
    }

    /**
     * Unregisters the connectivity receiver, clears the open-conversation id and unsubscribes from
     * the conversation's channel; any exception from the unsubscribe is only printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }

        //Reset current conversation Id
        AlmeNiaApplication.OPEN_CONVERSATION_ID = null;

        try {
            if (pusher != null) {
                pusher.unsubscribe(conversation.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


//    API CALLs    -START-


    private void fetchConversationDetails() {
        // Asks the server to start a conversation with the participant. Offline, or on a failed
        // call, it shows the error snackbar and refreshes the views so that the empty-chat text
        // appears.
        if (Utils.isDeviceOnline(this)) {
            progressBar.setVisibility(View.VISIBLE);
            XPRestService service = RestAdaptorFactory.getRestAdapter();
            // The body is built by getStartConversationJson, which lists the single participant id
            // and the type "individual".
            Call<ChannelNameModel> callResp = service.startConversation(SharedPrefUtils.getAlmeniaToken(this),
                    getStartConversationJson());
            callResp.enqueue(new Callback<ChannelNameModel>() {
                @Override
                public void onResponse(Call<ChannelNameModel> call, Response<ChannelNameModel> response) {
                    progressBar.setVisibility(View.GONE);

                    if (call != null) {
                        ChannelNameModel channelNameModel = response.body();
                        if (channelNameModel != null) {


                            // A token-expired message triggers a token refresh tagged
                            // START_CONVERSATION_API, after which reCallAPI runs this method
                            // again.
                            if (channelNameModel.message != null && channelNameModel.message.equals(getString(R.string.token_expired_error))) {
                                callRefreshTokenAPI(TAG, START_CONVERSATION_API, null);
                            } else if (channelNameModel.code == 200 || channelNameModel.code == 201) {
                                // Codes 200 and 201 both count as success; the returned channel
                                // name becomes the conversation id, which is also the Pusher
                                // channel name and the key used in the local store.
                                conversation = new Conversation();
                                conversation.setId(channelNameModel.getChannelName());

                                //set Open Conversation Id
                                AlmeNiaApplication.OPEN_CONVERSATION_ID = conversation.getId();


                                setupPusherInstance();
                                setupConversationMessages();

                            } else {
                                Utils.showSnackBarShort(getView(), "Error setting-up Chat. Try Again.");
                            }
                        }
                    }

                }

                @Override
                public void onFailure(Call<ChannelNameModel> call, Throwable throwable) {
                    progressBar.setVisibility(View.GONE);
                    Utils.showSnackBarShort(getView(), "Error setting-up Chat. Try Again.");
                    setMessagesToViews();
                }
            });
        } else {
            showNoInternetBanner(this, false);
            setMessagesToViews();
            Utils.showSnackBarShort(getView(), "Error setting-up Chat. Try Again.");
        }
    }


    /**
     * Reads one page from the local store and shows it, then checks the server for newer messages.
     * The conversation flags row is created first if missing, so later flag updates have a row to
     * change.
     */
    private void setupConversationMessages() {

        if (!ConversationFlagsDao.doesConversationFlagsExist(this, conversation.getId())) {
            ConversationFlagsDao.insertConversation(this, conversation.getId());
        }

        ArrayList<DbMessage> dbMessages = MessagesDao.getMessagesByConversationId(this, conversation.getId(), limit, offset);
        //check weather db messages is less than maxLimit
        if (dbMessages.size() < limit) {
            // A short page means the store is used up: the flags are reset, the store is marked as
            // fetched and server paging starts from the delivered-message count. A full page only
            // moves offset on; for example, offset 15 with 15 rows returned becomes 30 for the
            // next store read.
            resetStatusFlags();
            isDbMessagesFetched = true;
            ConversationFlagsDao.updateMessagesFetchedStatus(this, conversation.getId(), true);

            messages.addAll(dbMessages);
            setMessagesToViews();


            // resetStatusFlags set offset to 0 just above; this replaces it with the
            // delivered-message count, which is the offset sent to the server.
            offset = MessagesDao.getDeliveredMessageCount(this, conversation.getId());
            getPreviousMessagesOnline();
        } else {
            offset += dbMessages.size();
            //add offline messages to ArrayList
            messages.addAll(dbMessages);
            setMessagesToViews();
        }

        // Runs on every local page load and returns early when the store has no message yet.
        getRecentMessagesOnline();


        // The busy flag is cleared here even though the server calls started above may still be
        // pending; those calls clear it again when they finish.
        progressBar.setVisibility(View.GONE);
        isDataLoading = false;
    }


    /**
     * Fetches one page of older messages from the server at the current offset and appends it, so
     * it shows above the loaded rows. Offline, it shows the banner and just ends the loading
     * state.
     */
    private void getPreviousMessagesOnline() {
        if (Utils.isDeviceOnline(this)) {
            progressBar.setVisibility(View.VISIBLE);

            XPRestService service = RestAdaptorFactory.getRestAdapter();
            // The server is paged with the same limit as the local store.
            Call<MessageModel> callResp = service.getChatMessagesWithLimitOffset(SharedPrefUtils.getAlmeniaToken(this),
                    conversation.getId(), limit, offset);
            callResp.enqueue(new Callback<MessageModel>() {
                @Override
                public void onResponse(Call<MessageModel> call, Response<MessageModel> response) {
                    progressBar.setVisibility(View.GONE);
                    isDataLoading = false;
                    if (call != null) {
                        MessageModel messageModel = response.body();
                        if (messageModel != null) {

                            if (messageModel.message != null && messageModel.message.equals(getString(R.string.token_expired_error))) {
                                callRefreshTokenAPI(TAG, GET_CONVERSATION_API, null);
                            } else if (messageModel.code == 200) {
                                ArrayList<DbMessage> tempMessages = messageModel.getMessages();
                                // For example, with limit 15, a reply of 9 messages ends paging
                                // and marks the conversation as fully fetched, while a reply of 15
                                // moves offset on by 15.
                                if (tempMessages.size() < limit) {
                                    isMoreData = false;
                                    ConversationFlagsDao.updateMessagesFetchedStatus(ChatWindowActivity.this, conversation.getId(), true);
                                } else {
                                    //incrementing offset
                                    offset += tempMessages.size();
                                }

                                // Older messages go to the end of the list, which the reversed
                                // layout draws at the top; the same rows are also written to the
                                // local store in the background.
                                messages.addAll(tempMessages);
                                setMessagesToViews();

                                //Inserting messages into local DB in background
                                saveMessagesOffline(tempMessages);

                            } else {
                                Utils.showSnackBarShort(getView(), messageModel.message);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<MessageModel> call, Throwable throwable) {
                    progressBar.setVisibility(View.GONE);
                    isDataLoading = false;
                    setMessagesToViews();
                }
            });
        } else {
            showNoInternetBanner(this, false);
            setMessagesToViews();
            isDataLoading = false;
        }


    }

    /**
     * Fetches the messages that follow the newest one in the local store and puts them at index 0.
     * It does nothing when the store holds no message for this conversation.
     */
    private void getRecentMessagesOnline() {
        //check most recent id in localDb
        DbMessage lastMessage = MessagesDao.getMostRecentMessage(this, conversation.getId());
        if (lastMessage != null) {
            if (Utils.isDeviceOnline(this)) {

                XPRestService service = RestAdaptorFactory.getRestAdapter();
                Call<MessageModel> callResp = service.getChatMessagesAfterMessageId(SharedPrefUtils.getAlmeniaToken(this),
                        conversation.getId(), lastMessage.getMessageId());
                callResp.enqueue(new Callback<MessageModel>() {
                    @Override
                    public void onResponse(Call<MessageModel> call, Response<MessageModel> response) {
                        if (call != null) {
                            MessageModel messageModel = response.body();
                            if (messageModel != null) {

                                if (messageModel.message != null && messageModel.message.equals(getString(R.string.token_expired_error))) {
                                    callRefreshTokenAPI(TAG, GET_RECENT_CONVERSATION_API, null);
                                } else if (messageModel.code == 200) {
                                    // Reversing puts the last element of the server reply at index
                                    // 0, the bottom of the list. offset grows by the number added
                                    // so later paging skips them.
                                    ArrayList<DbMessage> tempMessages = messageModel.getMessages();
                                    if (tempMessages.size() > 0) {
                                        //incrementing offset
                                        offset += tempMessages.size();
                                        //To Reverse it and new Message index
                                        Collections.reverse(tempMessages);

                                        //for persistence
                                        saveMessagesOffline(tempMessages);
                                        messages.addAll(0, tempMessages);
                                        setMessagesToViews();
                                    }

                                } else {
                                    Utils.showSnackBarShort(getView(), messageModel.message);
                                }
                            }
                        }
                    }

                    // A failed call is ignored; the next reconnect or page load tries again.
                    @Override
                    public void onFailure(Call<MessageModel> call, Throwable throwable) {

                    }
                });

            } else {
                showNoInternetBanner(this, false);
            }
        }
    }

//    API CALLs    -END-


    private void setupPusherInstance() {
        //instantiate it
        if (pusher == null) {
            // The Pusher client comes from PusherSingleton and is kept in the field for reuse.
            // When it is not connected, the subscription waits for the connect callback.
            pusher = PusherSingleton.getInstance().getPusher(this);
        }
        if (pusher.getConnection().getState() == ConnectionState.CONNECTED) {
            subscribePusherChannel();
        } else {
            //reconnect it
            PusherSingleton.getInstance().connectPusher(this, new OnCompleteListener() {
                @Override
                public void onCompleted() {
                    subscribePusherChannel();
                }
            });
        }

    }

    /**
     * Binds both event listeners to the private channel named by the conversation id, reusing the
     * channel if it is already subscribed. Any exception, such as a failed subscribe, is only
     * printed.
     */
    private void subscribePusherChannel() {
        try {
            //reuse an existing subscription if there is one
            Channel tempChannel = pusher.getPrivateChannel(conversation.getId());
            if (tempChannel == null || !tempChannel.isSubscribed()) {
                //subscribe
                Channel channel = pusher.subscribePrivate(conversation.getId());
                channel.bind(PUSHER_EVENT, privateChannelEventListener);
                channel.bind(PUSHER_EVENT_TOGGLE_REPLY, privateChannelEventListenerToggle);
            } else {
                tempChannel.bind(PUSHER_EVENT, privateChannelEventListener);
                tempChannel.bind(PUSHER_EVENT_TOGGLE_REPLY, privateChannelEventListenerToggle);
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }


    /**
     * Runs the request again after a token refresh; the first argument must be this class's TAG
     * and the second selects which of the three calls to repeat.
     */
    @Override
    public void reCallAPI(String apiTag, String callerApi, Bundle bundle) {
        if (apiTag.equals(TAG) && callerApi.equals(START_CONVERSATION_API)) {
            fetchConversationDetails();
        } else if (apiTag.equals(TAG) && callerApi.equals(GET_CONVERSATION_API)) {
            getPreviousMessagesOnline();
        } else if (apiTag.equals(TAG) && callerApi.equals(GET_RECENT_CONVERSATION_API)) {
            getRecentMessagesOnline();
        }
    }


    /**
     * Handles back, info, document, photo and send taps by comparing view ids.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == layoutBackImage.getId()) {
            //finish activity when back button is pressed
            finish();
        } else if (id == imageViewInfo.getId()) {
            // The info screen gets the participant list from this screen's intent and a
            // one-element list holding the current conversation.
            Intent intent = new Intent(ChatWindowActivity.this, ConversationInfoActivity.class);
            intent.putParcelableArrayListExtra(PARTICIPANT_PARCEL, getIntent().getParcelableArrayListExtra(PARTICIPANT_PARCEL));
            ArrayList<Conversation> conversations = new ArrayList<>();
            conversations.add(conversation);
            intent.putParcelableArrayListExtra(CONVERSATION_PARCEL, conversations);
            startActivity(intent);
        } else if (id == imageInsertDocs.getId()) {
            // The first check only tests the permission; when it is missing, calling again with
            // true asks for it, and the picker does not open on this tap.
            boolean allowed = PermissionUtils.checkStoragePermission(this, false);
            if (allowed) {
                FilePickerBuilder.getInstance().setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .pickDocument(this);
            } else {
                PermissionUtils.checkStoragePermission(this, true);
            }
        } else if (id == imageInsertPicture.getId()) {
            // Photos need both camera and storage permission; if either is missing, both are
            // requested and the picker does not open.
            boolean allowed = PermissionUtils.checkCameraPermission(this, false);
            if (allowed && PermissionUtils.checkStoragePermission(this, false)) {
                FilePickerBuilder.getInstance().setMaxCount(1)
                        .setActivityTheme(R.style.AppTheme)
                        .pickPhoto(this);
            } else {
                PermissionUtils.requestStorageCameraPermissions(this);
            }
        } else if (id == layoutSendChatMessage.getId()) {

            //check for empty text
            if (String.valueOf(editTextChatWindow.getText()).trim().isEmpty()) {
                // Blank or whitespace-only text is refused. Otherwise a text message is sent with
                // no file and attachment type 0.
                Utils.showToast(this, "Message cannot be Empty");
            } else {
                //Hide Keyboard
                Utils.hideKeyboardIfOpen(layoutSendChatMessage);
                makeMessageInstanceAndSend(null, 0);
            }

        }

    }

    /**
     * Builds a message from the typed text and the optional attachment, stores it locally and sends it.
     * For a document attachment (FilePickUtils.FILE_DOC) the message body is the file name.
     */
    private void makeMessageInstanceAndSend(File file, int attachmentType) {
        // Until the conversation has been started there is nothing to send to. The typed text stays.
        if (conversation == null) {
            Utils.showSnackBarShort(getView(), "Error setting-up Chat. Try Again.");
            return;
        }
        // Text and attachment messages share this path; the typed text is read before the field is
        // cleared at the end.
        DbMessage message = new DbMessage();

        //Since RowId is unique for every message, we are kind of faking Unique Ids here
        DbMessage lastRowMessage = MessagesDao.getLastRowMessage(this, conversation.getId());
        // The row id is one above the last stored row for this conversation, or 1 when there is
        // none; for example, a last row of 41 gives 42.
        int rowId = 1;
        if (lastRowMessage != null) {
            rowId = lastRowMessage.getRowId() + 1;
        }

        message.setSenderId(userId);
        message.setMessage(String.valueOf(editTextChatWindow.getText()).trim());
        message.setMessageCreatedAt(Utils.getCurrentTimeInUtc(getString(R.string.test_date_format)));
        message.setConversationId(conversation.getId());
        message.setMessageStatus(DbMessage.STATUS.SENDING.getName());
        message.setRowId(rowId);
        message.setAdapter(adapter);

        if (file != null) {
            // Only FILE_DOC (documents) replaces the text with the file name. Images, sent as
            // FILE_PHOTO, keep the typed text as their caption.
            if (attachmentType == FilePickUtils.FILE_DOC) {
                message.setMessage(file.getName());
            }

            // A file turns the message into MULTIMEDIA and stores its absolute path as the local
            // attachment; without a file the message is TEXT with no attachment path.
            message.setLocalAttachmentUrl(file.getAbsolutePath());
            message.setMessageType(Message.MESSAGE_TYPE.MULTIMEDIA.getName());
        } else {
            message.setLocalAttachmentUrl(null);
            message.setMessageType(Message.MESSAGE_TYPE.TEXT.getName());
        }
        //increment offset by 1 in anticipation of new message delivery
        offset++;

        // The message is stored with status SENDING before it is shown or sent, so it stays in the
        // store even if sending fails; such rows can later be resent by tapping them.
        MessagesDao.addSingleMessage(this, message, conversation.getId());

        // The new message goes to index 0, the bottom of the reversed list, and the list scrolls
        // there after layout.
        adapter.addMessageAtStart(message);
        setMessagesToViews();

        //scroll recycler to top
        recyclerViewMessagesChat.post(new Runnable() {
            @Override
            public void run() {
                recyclerViewMessagesChat.getLayoutManager().scrollToPosition(0);
            }
        });


        message.sendMessage(this);
        message.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onCompleted() {
                //scroll recycler to top
                recyclerViewMessagesChat.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerViewMessagesChat.getLayoutManager().scrollToPosition(0);
                    }
                });
            }
        });
        // Clearing the field also disables the send button, through the text watcher.
        editTextChatWindow.setText("");
    }





    /*FILE OPERATION CONFIG*/

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        Bitmap bitmap;
        File reqFile = null, compressedFile;
        switch (requestCode) {

            //photo picker result
            case 233:
                // A picked photo is not sent directly: its path goes to the doodle screen, and the
                // edited image comes back under request code 12342.
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> photoPaths = new ArrayList<>();
                    photoPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));

                    if (photoPaths.size() >= 1) {
                        File file = new File(photoPaths.get(0));

                        sendToDoodleActivity(file.getAbsolutePath());
                    }
                }
                break;

            //document picker result
            case 234:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> docPaths = new ArrayList<>();
                    docPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                    if (docPaths.size() < 1) {
                        Toast.makeText(this, "No Document(s) selected.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the first picked document is used, and a file that fails
                        // isFileValidForAlmeniaUpload only gets a toast.
                        reqFile = new File(docPaths.get(0));
                        if (FilePickUtils.isFileValidForAlmeniaUpload(reqFile)) {
                            makeMessageInstanceAndSend(reqFile, FilePickUtils.FILE_DOC);
                        } else {
                            Toast.makeText(this, "File should be 1KB - 10MB", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                break;


            //edited image returned by the doodle screen
            case 12342:
                if (resultCode == RESULT_OK && data != null) {
                    reqFile = new File(data.getStringExtra("edited_image_path"));
                    // Images over 300 KB by whole-KB division are re-encoded to fit 1024 by 1024.
                    // For example, 307,200 bytes gives 300 and is sent unchanged, while 308,224
                    // bytes gives 301 and is compressed.
                    if ((reqFile.length() / 1024) > 300) {
                        //resize bitmap
                        bitmap = new Compressor.Builder(this)
                                .setMaxWidth(1024)
                                .setMaxHeight(1024)
                                .setQuality(100)
                                .build()
                                .compressToBitmap(reqFile);

                        //save it
                        Attachment attachment = new Attachment();
                        // The output path comes from XpDownloadManager for an attachment whose url
                        // is "/" plus the edited file's name.
                        attachment.setUrl("/" + reqFile.getName());
                        compressedFile = XpDownloadManager.getFileFromAttachmentChat(this, attachment);
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(compressedFile);
                            // compress reports a failed write, such as a full storage, by returning false.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                                throw new IOException("Bitmap not written");
                            }
                            os.flush();
                            os.close();
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(), "Error writing bitmap", e);
                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException exc) {
                                exc.printStackTrace();
                            }
                            // No message is sent with a missing or partial file.
                            Toast.makeText(this, "Error saving image. Try Again.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } else {
                        // Small images are sent as they are, without re-encoding.
                        compressedFile = reqFile;
                    }
                    // Sent as FILE_PHOTO, so the typed text stays as the caption; the break in the
                    // error path above skips this line.
                    makeMessageInstanceAndSend(compressedFile, FilePickUtils.FILE_PHOTO);
                }
                break;

        }

    }


    /**
     * Opens the doodle editor for the picked image; its result comes back to onActivityResult
     * under request code 12342.
     */
    private void sendToDoodleActivity(String filePath) {
        Intent intent = new Intent(this, DoodleActivity.class);
        intent.putExtra("image_path", filePath);
        startActivityForResult(intent, 12342);


    }

    /**
     * Redraws the whole list and shows the empty-chat text only while the message list is empty.
     */
    private void setMessagesToViews() {
        adapter.notifyDataSetChanged();

        if (messages.size() > 0) {
            textViewNoMessages.setVisibility(View.GONE);
        } else {
            textViewNoMessages.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called only when the local store is used up, just before offset is set to the
     * delivered-message count.
     */
    private void resetStatusFlags() {
        offset = 0;
        isMoreData = true;
    }


    /**
     * Builds {"participants":[participantId],"type":"individual"} for the start-conversation call.
     */
    private JsonObject getStartConversationJson() {

        JsonObject requestJson = new JsonObject();
        JsonArray participantIds = new JsonArray();

        participantIds.add(participant.getId());

        requestJson.add("participants", participantIds);
        requestJson.addProperty("type", "individual");

        return requestJson;

    }

    /**
     * The content root is used as the anchor for every snackbar on this screen.
     */
    private View getView() {
        return findViewById(android.R.id.content);
    }


    /**
     * Handles incoming chat messages from the private channel.
     */
    private PrivateChannelEventListener privateChannelEventListener = new PrivateChannelEventListener() {
        @Override
        public void onAuthenticationFailure(String s, Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onSubscriptionSucceeded(String s) {

        }

        @Override
        public void onEvent(String channelName, String eventName, String data) {
            Gson gson = new Gson();
            final DbMessage message = gson.fromJson(data, DbMessage.class);

            // Messages from this user are skipped, since sent messages are already stored and
            // shown by makeMessageInstanceAndSend.
            if (message.getSenderId() != userId) {
                // Drops repeated or older events; for example, with a stored maximum of 57, an
                // event with id 57 is ignored and one with id 58 is stored and shown.
                if (message.getMessageId() > mostRecentPusherMessageId) {
                    mostRecentPusherMessageId = message.getMessageId();
                    //storing message in dbLocally
                    MessagesDao.addSingleMessage(ChatWindowActivity.this, message, conversation.getId());
                    // The store write happens on the listener's thread. The offset, adapter and
                    // views change only inside post, so they are touched on the UI thread.
                    recyclerViewMessagesChat.post(new Runnable() {
                        @Override
                        public void run() {
                            //pre anticipating offset ++
                            offset++;
                            adapter.addMessageAtStart(message);
                            setMessagesToViews();

                            //scroll recycler to top
                            recyclerViewMessagesChat.getLayoutManager().scrollToPosition(0);
                        }
                    });

                }
            }
        }
    };

    /**
     * Handles reply-status changes for the open conversation; events for other conversation ids or
     * without a conversationId are ignored.
     */
    private PrivateChannelEventListener privateChannelEventListenerToggle = new PrivateChannelEventListener() {
        @Override
        public void onAuthenticationFailure(String s, Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onSubscriptionSucceeded(String s) {

        }


        @Override
        public void onEvent(String channelName, String eventName, String data) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("conversationId")) {
                    String conversationId = jsonObject.getString("conversationId");

                    if (conversationId.equals(conversation.getId())) {
                        // A replyStatus of 1 enables replies and any other number disables them.
                        // The value is written to the store, and setupRepliesToggle then reads it
                        // back on the UI thread.
                        int replyStatus = jsonObject.getInt("replyStatus");
                        ConversationsDao.updateReplyStatus(ChatWindowActivity.this, conversationId, replyStatus == 1);

                        layoutRepliesToggler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupRepliesToggle();
                            }
                        });
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * Reacts to connectivity changes after registration: online shows the Connected banner and
     * starts or catches up the chat, offline shows the No Internet banner.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        /**
         * The first broadcast after registration is skipped, so only later changes show a banner
         * or trigger loading.
         */
        private boolean isFirstBroadcast = true;

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (isFirstBroadcast) {
                isFirstBroadcast = false;
            } else {
                // Both banners appear after a 1-second delay, while the loading work starts at
                // once.
                if (Utils.isDeviceOnline(context)) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showConnectedBanner(context, true);
                        }
                    }, 1000);

                    // A chat whose start failed or never ran (offline) is started now.
                    if (conversation == null) {
                        fetchConversationDetails();
                    } else {
                        getRecentMessagesPolicy();
                    }
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNoInternetBanner(context, false);
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * With hideAfterDelay true the banner hides after 3 seconds. With false it stays until another
     * banner replaces it.
     */
    private void showConnectedBanner(Context context, boolean hideAfterDelay) {
        // The Connected banner replaces any banner shown before it.
        textViewInternetBanner.setText("Connected");
        textViewInternetBanner.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_green));
        textViewInternetBanner.setVisibility(View.VISIBLE);
        if (hideAfterDelay) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textViewInternetBanner.setVisibility(View.GONE);
                }
            }, 3000);

        }
    }

    /**
     * Same as showConnectedBanner but with the No Internet text and colour; every call in this
     * screen passes false, so it stays until replaced.
     */
    private void showNoInternetBanner(Context context, boolean hideAfterDelay) {
        textViewInternetBanner.setText("No Internet");
        textViewInternetBanner.setBackgroundColor(ContextCompat.getColor(context, R.color.color9));
        textViewInternetBanner.setVisibility(View.VISIBLE);
        if (hideAfterDelay) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textViewInternetBanner.setVisibility(View.GONE);
                }
            }, 3000);

        }
    }


    /**
     * Method persists messages in background
     */
    private void saveMessagesOffline(final ArrayList<DbMessage> messages) {
        // Runs the store writes on a background thread and ignores the result; exceptions are only
        // printed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The insert flag is set before the rows are written, and even for an empty
                    // list; getRecentMessagesPolicy reads this flag.
                    ConversationFlagsDao.updateInsertStatus(ChatWindowActivity.this, conversation.getId(), true);

                    if (messages.size() > 0)
                        MessagesDao.addMessages(ChatWindowActivity.this, messages, conversation.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * On reconnect, picks how to catch up. If server rows have been saved before, only messages
     * newer than the stored newest are fetched; otherwise the server is paged from the
     * delivered-message count.
     */
    private void getRecentMessagesPolicy() {
        boolean insertStatus = ConversationFlagsDao.getInsertStatus(this, conversation.getId());
        if (insertStatus) {
            getRecentMessagesOnline();
        } else {
            offset = MessagesDao.getDeliveredMessageCount(this, conversation.getId());
            getPreviousMessagesOnline();
        }

    }

}
