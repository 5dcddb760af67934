/*
 * Covers the conversation list, a new chat started from the contacts screen, contacts loaded with
 * an expired token, and a chat opened from a "bundle" extra, both directly and across a recreate.
 * The tests rely on ChatTestBase: openList handles the two-step first open, and waitFor turns the
 * looper until a condition holds. texts and find read the shown views, and next builds whatever
 * activity the app started. The offline check compares request counts before and after, which
 * shows the cached list was read without calling the server.
 */
package co.almenia.mar.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import co.almenia.mar.AlmeNiaApplication;
import co.almenia.mar.R;
import co.almenia.mar.activities.ChatContactsActivity;
import co.almenia.mar.activities.ChatMessagingActivity;
import co.almenia.mar.activities.ChatWindowActivity;
import co.almenia.mar.database.Dao.ParticipantsDao;
import co.almenia.mar.utils.SharedPrefUtils;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** C1 conversation list, C2 new chat with a contact, C3 a chat opened from the "bundle" extra. */
public class ChatListTest extends ChatTestBase {

    @Test
    public void c1_listFromServer_cachedCopyWhenOffline_search() {
        // When no user id is stored, openList starts the screen twice; the returned screen is the
        // one that shows the list.
        ChatMessagingActivity list = openList();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerviewConversations);
        waitFor(() -> rows.getChildCount() == 2);
        // Texts include names and previews: the own last message is prefixed "YOU: " and the
        // other's with the sender's first name.
        List<String> shown = texts(rows);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Rohan Mehta", "YOU: Got it, thanks!", "Ravi Kumar",
                "Ravi: Check the diagram and tell me if the forces make sense.")));
        assertTrue(shown.indexOf("Rohan Mehta") < shown.indexOf("Ravi Kumar")); // latest first

        list.findViewById(R.id.layoutSearchChats).performClick();
        ((SearchView) list.findViewById(R.id.searchViewChats)).setQuery("diagram", false);
        waitFor(() -> rows.getChildCount() == 1);
        assertTrue(texts(rows).contains("Ravi Kumar"));

        // On its first call setOnline remembers the active network, so it can be restored later.
        setOnline(false);
        // Counted before the offline open and compared after it. Equal counts mean no
        // conversations request was made.
        long asked = requests(" /v2/chat/conversations ");
        ChatMessagingActivity offline = start(ChatMessagingActivity.class, new Intent(app, ChatMessagingActivity.class));
        RecyclerView cached = (RecyclerView) offline.findViewById(R.id.recyclerviewConversations);
        waitFor(() -> cached.getChildCount() == 2);
        assertTrue(texts(cached).containsAll(Arrays.asList("Rohan Mehta", "Ravi Kumar")));
        // The notice is searched across the whole window, not only the list.
        assertTrue(texts(offline.getWindow().getDecorView()).contains("No network connection available"));
        assertEquals(asked, requests(" /v2/chat/conversations "));
    }

    @Test
    public void c2_newChatWithAContact_startsItsPrivateChannel() {
        ChatMessagingActivity list = openList();
        list.findViewById(R.id.fabNewChat).performClick();
        // next checks the started intent's class, then builds that screen.
        ChatContactsActivity contacts = next(ChatContactsActivity.class);
        View rows = contacts.findViewById(R.id.recyclerViewChatContacts);
        // Meena Iyer has no conversation in the list yet, so tapping her starts a new one.
        waitFor(() -> find(rows, "Meena Iyer") != null);
        assertTrue(texts(rows).containsAll(Arrays.asList("Ravi Kumar", "Batches: Physics XI Morning", "Rohan Mehta",
                "Batches: Mathematics XI")));

        clickRow(rows, "Meena Iyer", R.id.mainLayoutClick);
        // The contacts screen closes itself once a contact is picked.
        assertTrue(contacts.isFinishing());
        ChatWindowActivity chat = next(ChatWindowActivity.class);
        waitFor(() -> AlmeNiaApplication.OPEN_CONVERSATION_ID != null);
        // 101 appears in every chat id here; 302 is the part of the id for this contact.
        assertEquals("private-chat-101-302", AlmeNiaApplication.OPEN_CONVERSATION_ID);
        // Exactly one subscriber on the stub means the channel subscribe was accepted.
        awaitSubscribed("private-chat-101-302");
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Meena Iyer"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.textViewNoMessages).getVisibility());
    }

    @Test
    public void contactsWithAnExpiredToken_refreshAndLoad() {
        String token = SharedPrefUtils.getAlmeniaToken(app);
        // The stub rejects this token, so loading contacts has to refresh it first; the stored
        // token changes as a result.
        stub.StubServers.expireToken(token);
        ChatContactsActivity contacts = start(ChatContactsActivity.class, new Intent(app, ChatContactsActivity.class));
        View rows = contacts.findViewById(R.id.recyclerViewChatContacts);
        waitFor(() -> find(rows, "Ravi Kumar") != null);
        assertNotEquals(token, SharedPrefUtils.getAlmeniaToken(app));
    }

    @Test
    public void c3_bundleExtra_opensThatChat() {
        openList(); // the list keeps each conversation's participant on the device
        // Participant 102 must be on the device before the bundle is handled, so the chat can show
        // Rohan's name.
        waitFor(() -> ParticipantsDao.getParticipantDetails(app, 102) != null);
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", ROHAN_CHAT);
        bundle.putInt("participantId", 102);
        // conversationId and participantId travel inside the "bundle" extra, not as top-level
        // extras.
        start(ChatMessagingActivity.class, new Intent(app, ChatMessagingActivity.class).putExtra("bundle", bundle));
        ChatWindowActivity chat = next(ChatWindowActivity.class);
        View messages = chat.findViewById(R.id.recyclerViewMessagesChat);
        waitFor(() -> find(messages, "Got it, thanks!") != null);
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Rohan Mehta"));
    }

    @Test
    public void bundleExtraList_recreated_keepsOneListAndDoesNotReopenTheChat() {
        openList();
        waitFor(() -> ParticipantsDao.getParticipantDetails(app, 102) != null);
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", ROHAN_CHAT);
        bundle.putInt("participantId", 102);
        // launch keeps the controller, so the same screen can be recreated below.
        ActivityController<ChatMessagingActivity> list = launch(ChatMessagingActivity.class,
                new Intent(app, ChatMessagingActivity.class).putExtra("bundle", bundle));
        // The application shadow records starts made from any activity.
        assertEquals(ChatWindowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        list.recreate(); // a rotation
        waitFor(() -> find(list.get().findViewById(R.id.recyclerviewConversations), "Rohan Mehta") != null);
        // The intent still carries the bundle after recreation, yet no second chat may start.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Exactly one child in the container means recreation did not stack a second list.
        assertEquals(1, ((ViewGroup) list.get().findViewById(R.id.containerConversationChat)).getChildCount());
        // The new-chat button must still work on the recreated screen.
        list.get().findViewById(R.id.fabNewChat).performClick();
        next(ChatContactsActivity.class);
    }
}
