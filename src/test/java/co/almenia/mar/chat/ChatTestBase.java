package co.almenia.mar.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.ChatMessagingActivity;
import co.almenia.mar.activities.ChatWindowActivity;
import co.almenia.mar.baseclass.PusherSingleton;
import co.almenia.mar.database.Dao.ParticipantsDao;
import co.almenia.mar.services.SendChatMessageService;
import co.almenia.mar.utils.SharedPreferencesData;
import com.pusher.client.connection.ConnectionState;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A signed-in student with camera and storage granted, and the chat screens as the app opens them. */
public abstract class ChatTestBase extends AppTestBase {
    static final String RAVI_CHAT = "private-chat-101-301";
    static final String ROHAN_CHAT = "private-chat-101-102";

    Application app;
    private NetworkInfo network;

    @Before
    public void signInForChat() {
        app = RuntimeEnvironment.getApplication();
        signIn(STUDENT);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The screens are closed, and the Pusher client dropped: a new app process would build a new one,
     * and the old one keeps the token of the last test.
     */
    @After
    public void closeScreensAndPusher() throws Exception {
        closeScreens();
        Field instance = PusherSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field pusher = PusherSingleton.class.getDeclaredField("pusher");
        pusher.setAccessible(true);
        Object singleton = instance.get(null);
        if (singleton != null && pusher.get(singleton) != null) {
            com.pusher.client.Pusher client = (com.pusher.client.Pusher) pusher.get(singleton);
            // disconnect() acts on a connected client only: a connect under way finishes first.
            waitFor(() -> client.getConnection().getState() == ConnectionState.CONNECTED
                    || client.getConnection().getState() == ConnectionState.DISCONNECTED);
            client.disconnect();
        }
        instance.set(null, null);
    }

    /**
     * MainActivity's chat menu item. With no user id stored yet, the screen fetches it and closes (as
     * the app does on its first open); the second open shows the list.
     */
    ChatMessagingActivity openList() {
        Intent intent = new Intent(app, ChatMessagingActivity.class);
        if (SharedPreferencesData.getUserId(app) == -1) {
            start(ChatMessagingActivity.class, intent);
            waitFor(() -> SharedPreferencesData.getUserId(app) == STUDENT);
        }
        return start(ChatMessagingActivity.class, intent);
    }

    /** The list, then a tap on the row of that participant, once the list is kept on the device. */
    ChatWindowActivity openChat(String name, int participantId) {
        ChatMessagingActivity list = openList();
        waitFor(() -> ParticipantsDao.getParticipantDetails(app, participantId) != null);
        waitFor(() -> find(list.findViewById(R.id.recyclerviewConversations), name) != null);
        clickRow(list.findViewById(R.id.recyclerviewConversations), name, R.id.mainLayoutClick);
        return next(ChatWindowActivity.class);
    }

    /** Waits until the chat's Pusher channel has its subscriber (the stub saw the signed subscribe). */
    void awaitSubscribed(String channel) {
        waitFor(() -> stub.StubServers.pusher().subscribers(channel) == 1);
    }

    @Override
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = super.start(type, intent);
        waitFor(() -> true);
        return activity;
    }

    /** Hands the screen's last activity-for-result to act, then returns that activity's result to the screen. */
    void forResult(Activity screen, Consumer<Activity> act) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", asked);
        Activity child = start(Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class), asked.intent);
        act.accept(child);
        shadowOf(screen).receiveResult(asked.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Builds the activity the app started last, from the intent it sent. */
    <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Runs the SendChatMessageService start the app made last (services do not start by themselves here). */
    void runSendService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        Robolectric.buildService(SendChatMessageService.class, intent).create().startCommand(0, 1);
    }

    void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** Runs the main looper, with the clock moving on (frames, postDelayed), until cond holds. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (!cond.getAsBoolean());
    }

    /** The texts of the shown, non-empty TextViews under the view. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The shown TextView under the view with exactly this text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** In a RecyclerView, the view of that id in the row that shows the text. */
    static View inRow(View recycler, String text, int id) {
        TextView shown = find(recycler, text);
        assertNotNull(text + " not shown", shown);
        return ((RecyclerView) recycler).findContainingItemView(shown).findViewById(id);
    }

    static void clickRow(View recycler, String text, int id) {
        inRow(recycler, text, id).performClick();
    }
}
