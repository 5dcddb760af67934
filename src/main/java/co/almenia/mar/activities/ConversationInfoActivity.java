/*
 * Shows the participants of one conversation, with the signed-in user appended, and shows or hides
 * a replies notice based on the conversation's stored reply status. onCreate reads the
 * Participant_Parcel and Conversation_Parcel lists from the intent and finishes with an error
 * toast when the participants are missing or the first conversation is null. Otherwise it fills
 * the participants and conversation fields that setupToolbar and setupViews rely on. The notice is
 * shown only when ConversationsDao.getReplyStatus returns false for the conversation id.
 */
package co.almenia.mar.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.adapters.ConversationsInfoAdapter;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.ConversationsDao;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.model.ChatMessaging.conversations.Conversation;
import co.almenia.mar.model.ChatMessaging.conversations.Participant;
import co.almenia.mar.model.Profile;
import co.almenia.mar.utils.SharedPreferencesData;

import java.util.ArrayList;

public class ConversationInfoActivity extends BaseActivity {

    public static final String TAG = ConversationInfoActivity.class.getName();
    public static final String TOGGLE_REPLY_STATUS_API = "Toggle_Reply_Status_API";


    private RecyclerView recyclerViewParticipants;
    private ConversationsInfoAdapter adapter;
    private ArrayList<Participant> participants;
    private Conversation conversation;
    private LinearLayout layoutRepliesTogglerInfo;
    private boolean replyStatus;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_info);
        ArrayList<Participant> participantArray = getIntent().getParcelableArrayListExtra("Participant_Parcel");
        // Only element 0 of Conversation_Parcel is used, and it must be non-null for the screen to
        // open.
        if(participantArray == null || getIntent().getParcelableArrayListExtra("Conversation_Parcel").get(0) == null) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Read from the intent again rather than taken from participantArray; the user's own
            // row is then appended, so two other participants give a three-row list with the user
            // last.
            participants = getIntent().getParcelableArrayListExtra("Participant_Parcel");
            Participant yourProfile = new Participant();
            // The user's row takes its id from SharedPreferencesData and its name and image URL
            // from the stored Profile, so a Profile must exist at this point.
            yourProfile.setId(SharedPreferencesData.getUserId(this));
            Profile profile = ProfileDao.getProfile(this);
            yourProfile.setName(profile.getName());
            yourProfile.setImageUrl(profile.getImgUrl());
            participants.add(yourProfile);
            conversation = (Conversation) getIntent().getParcelableArrayListExtra("Conversation_Parcel").get(0);
            setupToolbar();
            setupViews();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Conversation Details");
        getSupportActionBar().setHomeButtonEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    private void setupViews() {
        recyclerViewParticipants = (RecyclerView) findViewById(R.id.recyclerViewParticipants);
        recyclerViewParticipants.setHasFixedSize(true);
        recyclerViewParticipants.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the list that already ends with the user's own row.
        adapter = new ConversationsInfoAdapter(this, participants);
        recyclerViewParticipants.setAdapter(adapter);

        layoutRepliesTogglerInfo = (LinearLayout) findViewById(R.id.layoutRepliesTogglerInfo);
        // The status is read once, at creation; nothing else on this screen changes the layout's
        // visibility afterward.
        replyStatus = ConversationsDao.getReplyStatus(this, conversation.getId());
        if(replyStatus) {
            layoutRepliesTogglerInfo.setVisibility(View.GONE);
        } else {
            layoutRepliesTogglerInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reCallAPI(String postfix, String apiToCall, Bundle dataValues) {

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

    /**
     * Returns the window's content root, which holds the layout set in onCreate.
     */
    private View getView() {
        return findViewById(android.R.id.content);
    }
}
