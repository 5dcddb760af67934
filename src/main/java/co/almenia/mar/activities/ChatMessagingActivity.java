/*
 * Hosts the conversation list fragment under a collapsing toolbar with the user's profile image,
 * plus a floating button that forwards new-chat taps to that fragment. onCreate first asks for
 * camera and storage permission if either is missing. It then requires a stored user id: without
 * one it calls fetchUserId, shows an error and finishes before any view is set up. With an id it
 * may first open ChatWindowActivity for a conversation passed in the launching intent. It then
 * builds the toolbar, button, profile image and fragment in that order, and the button's listener
 * reads the fragment field only when tapped.
 */
package co.almenia.mar.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import co.almenia.mar.R;
import co.almenia.mar.baseclass.BaseActivity;
import co.almenia.mar.database.Dao.ParticipantsDao;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.fragments.ConversationsChatFragment;
import co.almenia.mar.model.ChatMessaging.conversations.Conversation;
import co.almenia.mar.model.ChatMessaging.database.DbParticipant;
import co.almenia.mar.model.Profile;
import co.almenia.mar.utils.PermissionUtils;
import co.almenia.mar.utils.SharedPreferencesData;
import co.almenia.mar.utils.Utils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.siyamed.shapeimageview.CircularImageView;

import java.util.ArrayList;

public class ChatMessagingActivity extends BaseActivity {

    private FloatingActionButton fabNewChat;
    private ConversationsChatFragment conversationsChatFragment;
    /**
     * When non-null, setupConversationsFragment passes it to ConversationsChatFragment.newInstance
     * in place of null.
     */
    private Bundle bundle;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The request goes out when either permission is missing; the result comes back only
        // through onRequestPermissionsResult, and setup carries on without waiting for it.
        if(!PermissionUtils.checkCameraPermission(this, false) || !PermissionUtils.checkStoragePermission(this, false)) {
            PermissionUtils.requestStorageCameraPermissions(this);
        }
        // -1 means no stored user id; the activity then closes without building any view.
        if(SharedPreferencesData.getUserId(this) == -1) {
            fetchUserId();
            Toast.makeText(this, "Error\nTry Again", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // With a "bundle" extra, ChatWindowActivity is started with one-item conversation and
            // participant lists, on the first creation only (a recreation keeps the extra). This
            // screen still sets itself up underneath, so Back returns to the list.
            if(savedInstanceState == null && getIntent() != null && getIntent().getBundleExtra("bundle") != null) {
                try {
                    Bundle bundle = getIntent().getBundleExtra("bundle");
                    String conversationId = bundle.getString("conversationId");
                    // getInt returns 0 when the key is absent, so a bundle without participantId
                    // looks up participant 0.
                    int participantId = bundle.getInt("participantId");
                    Conversation conversation = new Conversation();
                    conversation.setId(conversationId);
                    ArrayList<Conversation> conversations = new ArrayList<>();
                    conversations.add(conversation);
                    DbParticipant participant = ParticipantsDao.getParticipantDetails(this, participantId);
                    ArrayList<DbParticipant> participants = new ArrayList<>();
                    participants.add(participant);
                    // The one-item lists go under the Conversation_Parcel and Participant_Parcel
                    // keys, the same keys ConversationInfoActivity reads its data from.
                    Intent intentChat = new Intent(this, ChatWindowActivity.class);
                    intentChat.putParcelableArrayListExtra("Conversation_Parcel", conversations);
                    intentChat.putParcelableArrayListExtra("Participant_Parcel", participants);
                    startActivity(intentChat);
                } catch (Exception e) {
                    // A failure while building or starting the chat intent is only logged; this
                    // screen still sets itself up as usual.
                    e.printStackTrace();
                }
            }
            setupToolbar();
            setupViews();
            setupProfileImage();
            setupCollapsingToolbar();
            setupConversationsFragment();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    private void setupViews() {
        fabNewChat = (FloatingActionButton) findViewById(R.id.fabNewChat);
        fabNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time; by then setupConversationsFragment has set it,
                // either to the restored fragment or to a new one.
                conversationsChatFragment.onNewChatClicked();
            }
        });
    }

    private void setupProfileImage() {
        CircularImageView imageView = (CircularImageView) findViewById(R.id.imageViewProfile);
        Profile profile = ProfileDao.getProfile(this);
        // Defaults: the name "Student" when the profile or its name is missing or empty, and an
        // empty URL when the profile has no image URL.
        String name = "Student", img_url = "";
        if(profile != null && profile.getName() != null && !profile.getName().equals(""))
            name = profile.getName();
        if(profile != null && profile.getImgUrl() != null) {
            img_url = profile.getImgUrl();
        }
        // findViewById gives null when the layout has no imageViewProfile; then no image is set.
        if(imageView != null) {
            // A drawable built from the name goes to setImageFromUrl along with the URL.
            TextDrawable drawable = Utils.getNameDrawable(name);
            Utils.setImageFromUrl(imageView, img_url, drawable);
        }
    }

    private void setupCollapsingToolbar() {
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The collapsing layout's own title is turned off, which leaves the toolbar title that
        // setupToolbar set to empty.
        collapsingToolbarLayout.setTitleEnabled(false);
    }

    private void setupConversationsFragment() {
        // After a recreation the fragment manager has already restored the list, which is kept
        // rather than adding a second one over it.
        conversationsChatFragment = (ConversationsChatFragment) getSupportFragmentManager().findFragmentById(R.id.containerConversationChat);
        if(conversationsChatFragment != null) {
            return;
        }
        // Without stored arguments the fragment is created with null; with them, the null-argument
        // instance is dropped for one built from bundle.
        conversationsChatFragment = ConversationsChatFragment.newInstance(null);
        if(bundle != null) {
            conversationsChatFragment = null;
            conversationsChatFragment = ConversationsChatFragment.newInstance(bundle);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Added without a tag into containerConversationChat, the same container id that
        // findFragmentById checks after a recreation.
        transaction.add(R.id.containerConversationChat, conversationsChatFragment, null);
        transaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity, and super is still called afterward.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reCallAPI(String className, String fromApiName, Bundle dataValues) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_CAMERA_STORAGE_BOTH is checked. The warning shows if either permission is
        // still missing after the prompt.
        if(requestCode == PermissionUtils.REQUEST_CAMERA_STORAGE_BOTH) {
            if(!PermissionUtils.checkCameraPermission(this, false) || !PermissionUtils.checkStoragePermission(this, false)) {
                Toast.makeText(this, "Camera and Storage Permissions required for Chat feature !!",Toast.LENGTH_LONG).show();
            }
        }
    }
}
