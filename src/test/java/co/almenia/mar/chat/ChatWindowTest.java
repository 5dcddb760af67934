/*
 * Drives an open chat against the stub chat and Pusher servers. It covers paging old messages from
 * the server and then from the device, live messages and reply toggles, and sending text and
 * attachments. It also covers received images, the info screen, connection banners and channel
 * authorization after a new sign-in. open reaches a chat through the list and waits for its newest
 * text, and every call resets the chat and messages fields. Sends are run by hand through
 * runSendService, and outcomes are read from the message rows and from MessagesDao.
 */
package co.almenia.mar.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import co.almenia.mar.AlmeNiaApplication;
import co.almenia.mar.R;
import co.almenia.mar.activities.ChatContactsActivity;
import co.almenia.mar.activities.ChatWindowActivity;
import co.almenia.mar.activities.ConversationInfoActivity;
import co.almenia.mar.baseclass.PusherSingleton;
import co.almenia.mar.database.Dao.MessagesDao;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.model.ChatMessaging.database.DbMessage;
import co.almenia.mar.model.Profile;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** C4 to C10: reading, live events, sending text, photos and documents, attachments, info, reconnecting. */
public class ChatWindowTest extends ChatTestBase {
    /**
     * Set by open, or directly in the offline new-chat test; each reopen replaces it along with
     * messages.
     */
    private ChatWindowActivity chat;
    private RecyclerView messages;

    private void open(String name, int participantId, String lastText) {
        chat = openChat(name, participantId);
        messages = (RecyclerView) chat.findViewById(R.id.recyclerViewMessagesChat);
        // Seeing the newest message shows that the first page has loaded.
        waitFor(() -> find(messages, lastText) != null);
    }

    private void openRohan() {
        open("Rohan Mehta", 102, "Got it, thanks!");
    }

    private void type(String text) {
        ((EditText) chat.findViewById(R.id.editTextChatWindow)).setText(text);
        // The wait proves the row appears at once, before any send service has run.
        chat.findViewById(R.id.layoutSendChatMessage).performClick();
        waitFor(() -> find(messages, text) != null);
    }

    /** The status icon of the own message with this text. */
    private int status(String text) {
        ImageView icon = (ImageView) inRow(messages, text, R.id.imageSentStatus_right);
        // The icon's resource id gives the status: a clock while sending, done once delivered, an
        // error icon when failed.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private DbMessage newest(String conversationId) {
        // Used after a send to read the id and attachment URL stored for the newest message.
        return MessagesDao.getMostRecentMessage(app, conversationId);
    }

    @Test
    public void c4_serverPages_thenLocalPages_andCatchUpAfterTheLastId() {
        open("Ravi Kumar", 301, "Check the diagram and tell me if the forces make sense.");
        // The first page holds 15 messages.
        assertEquals(15, messages.getAdapter().getItemCount());
        messages.scrollToPosition(14); // up to the oldest shown: the next page (offset 15) comes
        // 20 in all means the older page added 5. All 20 must then be stored as delivered before
        // the chat closes.
        waitFor(() -> messages.getAdapter().getItemCount() == 20);
        waitFor(() -> MessagesDao.getDeliveredMessageCount(app, RAVI_CHAT) == 20);
        close(chat);

        // Sent while the chat is closed, so only a catch-up fetch can bring it in.
        stub.ChatApi.send(RAVI_CHAT, 301, "text", "Quiz on friction this Friday.", null);
        // The paging requests made so far. The reopen must add none, loading its 15 messages from
        // the device.
        long pages = requests(RAVI_CHAT + "/messages ");
        open("Ravi Kumar", 301, "Quiz on friction this Friday."); // 15 from the device, then the newer one
        // 15 from the device plus the one newer message gives 16.
        assertEquals(16, messages.getAdapter().getItemCount());
        assertEquals(pages, requests(RAVI_CHAT + "/messages "));
        // The catch-up asks for messages after id 20.
        assertTrue(requests(RAVI_CHAT + "/messages/after/20 ") > 0);
    }

    @Test
    public void c5_anotherParticipantsMessageArrivesLive_andReplyTogglesSwitchTheInput() {
        openRohan();
        // A live event reaches the chat only once its channel has a subscriber.
        awaitSubscribed(ROHAN_CHAT);
        stub.ChatApi.send(ROHAN_CHAT, 102, "text", "Are you coming to the library?", null);
        waitFor(() -> find(messages, "Are you coming to the library?") != null);
        // message_left is the view id for other people's messages, which confirms the side the
        // message is shown on.
        assertEquals(R.id.message_left, find(messages, "Are you coming to the library?").getId());

        View replies = chat.findViewById(R.id.layoutRepliesToggler);
        View input = chat.findViewById(R.id.layoutChatText);
        // 0 turns replies off, showing the toggle notice and hiding the input; 1 turns them back
        // on.
        stub.ChatApi.toggleReplies(ROHAN_CHAT, 0);
        waitFor(() -> replies.getVisibility() == View.VISIBLE && input.getVisibility() == View.GONE);
        stub.ChatApi.toggleReplies(ROHAN_CHAT, 1);
        waitFor(() -> replies.getVisibility() == View.GONE && input.getVisibility() == View.VISIBLE);
    }

    @Test
    public void c6_textIsSentThenDelivered_withTheServersId_andItsOwnEchoIsIgnored() {
        openRohan();
        awaitSubscribed(ROHAN_CHAT);
        type("See you at 4 in the library");
        // Before the service runs, the message shows the clock icon.
        assertEquals(R.drawable.ic_clock_time_white_18dp, status("See you at 4 in the library"));
        runSendService();
        waitFor(() -> status("See you at 4 in the library") == R.drawable.ic_done_white_24dp);
        DbMessage sent = newest(ROHAN_CHAT);
        assertEquals("See you at 4 in the library", sent.getMessage());
        // The stored row must now carry an id above 24, the one set after the server accepted the
        // send.
        assertTrue(sent.getMessageId() > 24);

        // The server pushed the message back to the channel; Rohan's answer comes after it on the same socket.
        stub.ChatApi.send(ROHAN_CHAT, 102, "text", "Great, see you.", null);
        waitFor(() -> find(messages, "Great, see you.") != null);
        // The echo of the own message must not add a second row with the same text.
        assertEquals(1, Collections.frequency(texts(messages), "See you at 4 in the library"));
        // 6 delivered rows include the sent text and Rohan's reply, with no copy from the echo.
        assertEquals(6, MessagesDao.getDeliveredMessageCount(app, ROHAN_CHAT));
    }

    @Test
    public void failedSend_isMarkedNotDelivered_andTappingItResendsIt() {
        openRohan();
        // Going offline before typing makes the service's send fail.
        setOnline(false);
        type("Sending without a network");
        runSendService();
        // The "tap to resend" label marks the failed message.
        waitFor(() -> inRow(messages, "Sending without a network", R.id.textViewTapToResend).isShown());
        assertEquals(R.drawable.ic_error_outline_white_18dp, status("Sending without a network"));

        setOnline(true);
        // Tapping the bubble queues the send again, which needs another manual service run.
        inRow(messages, "Sending without a network", R.id.message_container_right).performClick();
        runSendService();
        waitFor(() -> status("Sending without a network") == R.drawable.ic_done_white_24dp);
        assertTrue(!inRow(messages, "Sending without a network", R.id.textViewTapToResend).isShown());
    }

    @Test
    public void attachmentFileGoneBeforeSending_isDropped() throws Exception {
        openRohan();
        // 5000 zero bytes placed in shared storage, where the file picker lists them.
        File doc = file("Download/worksheet_7.pdf", new byte[5000]);
        chat.findViewById(R.id.imageInsertDocs).performClick();
        // forResult runs the picker the chat started for a result, then returns its result to the
        // chat.
        forResult(chat, picker -> pick(picker, "worksheet_7.pdf"));
        waitFor(() -> find(messages, "worksheet_7.pdf") != null);
        // The file is removed after being queued but before the service reads it.
        assertTrue(doc.delete());
        runSendService();
        // The service reports the missing file with a toast, and the row is then removed.
        waitFor(() -> "Attachment File not found".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> find(messages, "worksheet_7.pdf") == null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void c7_photoThroughDoodleAndCompressor_andADocument_areUploadedAndSent() throws Exception {
        openRohan();
        // Seeded random pixels give a large PNG that is the same on every run. Native graphics
        // mode keeps real pixel data for the compressor.
        Bitmap noise = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[1200 * 900];
        Random random = new Random(7);
        // Alpha is forced to 0xff, so every pixel is opaque and only the 24 colour bits are
        // random.
        Arrays.setAll(pixels, i -> 0xff000000 | random.nextInt(0x1000000));
        noise.setPixels(pixels, 0, 1200, 0, 0, 1200, 900);
        // Passing null bytes only makes the folders; the bitmap writes the content below.
        File photo = file("DCIM/board.png", null);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.imageInsertPicture).performClick();
        forResult(chat, picker -> pick(picker, "board.png"));
        // The doodle screen is accepted unchanged by tapping its Done button.
        forResult(chat, doodle -> find(doodle.getWindow().getDecorView(), "Done").performClick());
        // Before the upload, the queued row already holds the local path of the compressed image.
        DbMessage sending = MessagesDao.getLastRowMessage(app, ROHAN_CHAT);
        File compressed = new File(sending.getLocalAttachmentUrl());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Almenia/Almenia App Chat"), compressed.getParentFile());
        runSendService();
        // An id above 24 shows the server accepted the message.
        waitFor(() -> newest(ROHAN_CHAT).getMessageId() > 24);
        String url = newest(ROHAN_CHAT).getAttachmentUrl();
        // The upload returns a URL on the stubbed upload service ending in .jpg.
        assertTrue(url, url.startsWith("https://api.cloudinary.com/_stub/files/") && url.endsWith(".jpg"));
        // The downloaded size equals the compressed file's size, so the compressed copy was
        // uploaded.
        assertEquals(compressed.length(), download(url).length);

        file("Download/worksheet_7.pdf", new byte[5000]);
        chat.findViewById(R.id.imageInsertDocs).performClick();
        forResult(chat, picker -> pick(picker, "worksheet_7.pdf"));
        runSendService();
        waitFor(() -> "worksheet_7.pdf".equals(newest(ROHAN_CHAT).getMessage()));
        // The document goes up unchanged, so its 5000 bytes come back.
        assertEquals(5000, download(newest(ROHAN_CHAT).getAttachmentUrl()).length);
    }

    @Test
    public void c8_receivedImage_downloadedOpenedAnnotated_andTextCopied() throws Exception {
        installFileViewer();
        String caption = "Free-body diagram for question 3";
        open("Ravi Kumar", 301, caption);

        // Tapping download stores the image in the app folder; the doodle button appearing marks
        // the end.
        inRow(messages, caption, R.id.imageView_download_left).performClick();
        File image = new File(Environment.getExternalStorageDirectory(), "Almenia/Almenia App Chat/ravi_fbd.png");
        waitFor(() -> inRow(messages, caption, R.id.fabDoodleLeft).isShown());
        assertEquals(225, image.length());

        inRow(messages, caption, R.id.message_width_change_layout_left_inner).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Tapping the bubble opens the downloaded file with ACTION_VIEW on its file Uri.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.fromFile(image), opened.getData());

        inRow(messages, caption, R.id.fabDoodleLeft).performClick();
        ShadowActivity.IntentForResult doodle = shadowOf(chat).getNextStartedActivityForResult();
        // The doodle screen is started for a result, and both its request code and image path
        // extra are checked.
        assertEquals(12342, doodle.requestCode);
        assertEquals(image.getAbsolutePath(), doodle.intent.getStringExtra("image_path"));

        String text = "Check the diagram and tell me if the forces make sense.";
        // A long press copies the message text to the clipboard.
        find(messages, text).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void c9_infoShowsTheParticipants_andTheRepliesDisabledNotice() {
        // The stored profile supplies the signed-in user's name for the participant list.
        storeAshasProfile();
        stub.ChatApi.toggleReplies(RAVI_CHAT, 0); // the tutor turned replies off
        open("Ravi Kumar", 301, "Check the diagram and tell me if the forces make sense.");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layoutRepliesToggler).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.layoutChatText).getVisibility());

        chat.findViewById(R.id.imageViewInfo).performClick();
        ConversationInfoActivity info = next(ConversationInfoActivity.class);
        View participants = info.findViewById(R.id.recyclerViewParticipants);
        // The signed-in user's row adds "You" in its details line. Ravi's details are empty, and
        // texts skips empty views.
        assertEquals(Arrays.asList("Ravi Kumar", "Asha Verma", "You"), texts(participants));
        assertTrue(info.findViewById(R.id.layoutRepliesTogglerInfo).isShown());
    }

    @Test
    public void c10_bannersOnLosingAndRegainingTheConnection_thenTheMissedMessage() {
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the platform keeps the last one
        openRohan();
        awaitSubscribed(ROHAN_CHAT);
        TextView banner = (TextView) chat.findViewById(R.id.textViewInternetBanner);
        // No banner is shown while connected.
        assertTrue(!banner.isShown());

        setOnline(false);
        PusherSingleton.getInstance().disconnectPusher(app); // the socket goes with the network
        // The broadcast makes the chat check connectivity again and show "No Internet".
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> banner.isShown() && banner.getText().toString().equals("No Internet"));
        // Zero subscribers means the channel is gone, so the next message cannot arrive live.
        waitFor(() -> stub.StubServers.pusher().subscribers(ROHAN_CHAT) == 0);
        stub.ChatApi.send(ROHAN_CHAT, 102, "text", "Ping me when you are back online.", null);

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // "Connected" shows once the network returns, and then the missed message arrives.
        waitFor(() -> banner.isShown() && banner.getText().toString().equals("Connected"));
        waitFor(() -> find(messages, "Ping me when you are back online.") != null);
    }

    @Test
    public void newChatOpenedOffline_refusesSending_andStartsWhenTheConnectionReturns() {
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the platform keeps the last one
        openList().findViewById(R.id.fabNewChat).performClick();
        ChatContactsActivity contacts = next(ChatContactsActivity.class);
        View rows = contacts.findViewById(R.id.recyclerViewChatContacts);
        waitFor(() -> find(rows, "Meena Iyer") != null);
        // The network goes just before the tap, so the new chat opens offline.
        setOnline(false);
        clickRow(rows, "Meena Iyer", R.id.mainLayoutClick);
        chat = next(ChatWindowActivity.class);
        messages = (RecyclerView) chat.findViewById(R.id.recyclerViewMessagesChat);
        EditText input = (EditText) chat.findViewById(R.id.editTextChatWindow);
        input.setText("Hello, can we talk about the test?");
        chat.findViewById(R.id.layoutSendChatMessage).performClick();
        // The text stays in the input because sending was refused while offline.
        assertEquals("Hello, can we talk about the test?", input.getText().toString());

        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The new channel is subscribed only after the connection returns.
        awaitSubscribed("private-chat-101-302");
        assertEquals("private-chat-101-302", AlmeNiaApplication.OPEN_CONVERSATION_ID);
        // After reconnecting, the same text sends and shows as a row.
        type("Hello, can we talk about the test?");
    }

    @Test
    public void aNewSessionsToken_authorizesTheChannelOfTheNextChat() {
        openRohan();
        awaitSubscribed(ROHAN_CHAT);
        close(chat);
        // Waits for the unsubscribe, so the next open has to subscribe again.
        waitFor(() -> stub.StubServers.pusher().subscribers(ROHAN_CHAT) == 0);
        // Signed in anew: the server no longer knows the token the Pusher client started with.
        stub.StubServers.reset();
        signIn(STUDENT);
        openRohan();
        // Passing means the channel was authorized with the new session's token.
        awaitSubscribed(ROHAN_CHAT);
    }

    @Test
    public void participantsRowReusedAfterShowingTheSignedInUser_losesTheYouLabel() {
        storeAshasProfile();
        open("Ravi Kumar", 301, "Check the diagram and tell me if the forces make sense.");
        chat.findViewById(R.id.imageViewInfo).performClick();
        RecyclerView participants = (RecyclerView) next(ConversationInfoActivity.class).findViewById(R.id.recyclerViewParticipants);

        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) participants.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(participants, 0);
        adapter.bindViewHolder(row, 1); // the signed-in user, listed last
        assertEquals("You", text(row.itemView, R.id.textViewDetails));
        adapter.bindViewHolder(row, 0); // the same row scrolled on to Ravi Kumar
        assertEquals("Ravi Kumar", text(row.itemView, R.id.textViewUserName));
        // Rebinding to Ravi must clear the "You" label from the reused row.
        assertEquals("", text(row.itemView, R.id.textViewDetails));
    }

    /** Asha's profile stored as the Batches tab keeps it. */
    private void storeAshasProfile() {
        Profile profile = new Profile();
        profile.setName("Asha Verma");
        profile.setEmail("asha.verma@example.com");
        profile.setImgUrl("");
        ProfileDao.setProfile(app, profile);
    }

    private static File file(String path, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Parent folders are created first, since Download or DCIM may not exist yet.
        file.getParentFile().mkdirs();
        // With null bytes no file is written, and the caller fills it.
        if (bytes != null) {
            Files.write(file.toPath(), bytes);
        }
        return file;
    }

    /** In the FilePicker stand-in, taps the file of that name. */
    private static void pick(android.app.Activity picker, String name) {
        ListView list = listIn(picker.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched on the end of their string form, so a full path matches the bare
            // file name.
            if (list.getAdapter().getItem(i).toString().endsWith(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when the picker does not list the file.
        throw new AssertionError(name + " not listed");
    }

    private static ListView listIn(View view) {
        // Children are searched depth first before the view itself, and the first ListView found
        // is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole response body at the URL, here one served by the stub.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
