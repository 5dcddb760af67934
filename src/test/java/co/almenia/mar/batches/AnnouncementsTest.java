/*
 * Opens batch 11's announcements as a signed-in student and checks paging, offline caching and
 * attachment handling against the stub server. The @Before opens the screen and waits for the
 * first page. Tests then move the list to its end with setSelection to ask for the next page,
 * count server requests, read the offline cache through AnnouncementsDao, or expand groups so
 * attachment rows are bound and their files download under Almenia/11 on external storage. The
 * screen and list fields are set afresh for each test, while the stub store, the download manager
 * and files on disk hold the rest of the state the checks read.
 */
package co.almenia.mar.batches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.UserBatchAnnouncementsActivity;
import co.almenia.mar.adapters.PostAnnouncementAdapter;
import co.almenia.mar.database.Dao.AnnouncementsDao;
import co.almenia.mar.model.Announcement;
import co.almenia.mar.model.Attachment;
import co.almenia.mar.model.Batch;
import co.almenia.mar.utils.XpDownloadManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** B4 (announcements, 10 a page, to the last page) and B5 (an attachment downloaded and opened). */
public class AnnouncementsTest extends AppTestBase {

    private UserBatchAnnouncementsActivity screen;
    private ExpandableListView list;

    @Before
    public void openAnnouncementsOfBatch11() {
        signIn(STUDENT);
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission is granted up front so attachments can be written under external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // What UserBatchActivity sends from its announcements card.
        Intent intent = new Intent(app, UserBatchAnnouncementsActivity.class).putExtra("batchId", "11");
        screen = start(UserBatchAnnouncementsActivity.class, intent);
        list = (ExpandableListView) screen.findViewById(R.id.announcements_list_view);
        // Both conditions must hold: an adapter alone does not show the first page has loaded; the
        // hidden progress bar does.
        idleUntil(() -> list.getExpandableListAdapter() != null && screen.mProgressBar.getVisibility() == View.GONE);
    }

    @Test
    public void pagesTenAtATime_untilAShortLastPage() {
        // A full first page holds ten groups, newest first.
        assertEquals(10, list.getExpandableListAdapter().getGroupCount());
        TextView newest = (TextView) list.getChildAt(0).findViewById(R.id.announcement_msg);
        assertEquals("Term 1 syllabus attached. Please read it before the parents' meeting.", newest.getText().toString());

        list.setSelection(9); // scrolled to the end: the next page is asked for
        // Twelve is the ten from the first page plus a short last page of two.
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 12);
        list.setSelection(11); // the end again, after the short last page: nothing more is asked for
        // Lets any pending work run once, so a third request, if one were made, would be counted.
        idleUntil(() -> true);
        // Two requests: the first page and the short last one. A third would mean a short page did
        // not end paging.
        assertEquals(2, requests("/v2/batch/11/announcements"));
        assertEquals(12, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aPageThatTimesOut_leavesTheShownRowsInStep_soTheNextPageStillShows() {
        // The first page must be cached before the store is held, or the @Before's load could also
        // stall.
        firstPageStored();
        // The server answers nothing while its store is held, so Volley gives up after its 10 s.
        synchronized (stub.StubServers.store()) {
            list.setSelection(9);
            // The 20000 ms limit leaves room for Volley's 10 s timeout.
            idleUntil(() -> "Internet Connectivity Error.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        }
        list.setSelection(9); // the end again: the page is asked for once more
        // A count of 12 shows the failed page left the shown rows in step, so the retried page was
        // appended once.
        idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 12);
    }

    @Test
    public void cachedRowsShownOffline_areReplacedByTheFirstPage_notDoubled() {
        firstPageStored();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserBatchAnnouncementsActivity.class).putExtra("batchId", "11");
        UserBatchAnnouncementsActivity offline = start(UserBatchAnnouncementsActivity.class, intent);
        ExpandableListView cached = (ExpandableListView) offline.findViewById(R.id.announcements_list_view);
        // Offline, the ten cached rows are shown without any request.
        assertEquals(10, cached.getExpandableListAdapter().getGroupCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        cached.setSelection(9); // online again at the end: the first page is asked for, then at its end the last
        // Exactly 12 means the first page replaced the cached ten rather than adding to them,
        // which would have given 10 + 10 + 2 = 22.
        idleUntil(() -> cached.getExpandableListAdapter().getGroupCount() == 12);
    }

    /** Waits until the first page is stored for offline use. */
    private static void firstPageStored() {
        // The DAO looks announcements up by batch, so a Batch with only its id set is enough.
        Batch batch = new Batch();
        batch.setId("11");
        idleUntil(() -> AnnouncementsDao.getAnnouncementsByBatchId(RuntimeEnvironment.getApplication(), batch).size() == 10);
    }

    @Test
    public void imageAttachment_isDownloadedShownAndOpened_documentGoesToTheDownloadManager() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        installFileViewer();

        // Group 1 holds the lab circuit image: expanding it downloads and shows it.
        list.expandGroup(1);
        File image = new File(Environment.getExternalStorageDirectory(), "Almenia/11/circuit_lab.png");
        // A non-empty file shows the download finished writing.
        idleUntil(() -> image.length() > 0);
        View row = childRow(1);
        // The row shows a BitmapDrawable once the downloaded image is loaded into it.
        idleUntil(() -> ((ImageView) row.findViewById(R.id.imageViewAttachmentRow)).getDrawable() instanceof BitmapDrawable);
        // The row's error text stays hidden when the download succeeds.
        assertEquals(View.GONE, row.findViewById(R.id.internetErrorTextView).getVisibility());
        assertEquals((byte) 0x89, Files.readAllBytes(image.toPath())[0]); // PNG signature

        // The click targets the flat-list position of the group's first child, the same row just
        // checked.
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // Robolectric's shadow records the intent the click started instead of launching it.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The intent opens the local copy, not the remote URL.
        assertEquals(image.getAbsolutePath(), opened.getData().getPath());

        // Group 0 holds the syllabus PDF: named without its "_" suffix, and a click queues its download.
        list.expandGroup(0);
        idleUntil(() -> childRow(0) != null);
        View pdf = childRow(0);
        // The shown name drops the part from the underscore to the extension: "syllabus_term1.pdf"
        // is listed as "syllabus.pdf".
        assertEquals("syllabus.pdf", ((TextView) pdf.findViewById(R.id.textViewAttachmentRow)).getText().toString());
        list.performItemClick(pdf, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // While the file is not yet on disk, a click queues a download instead of opening
        // anything.
        assertEquals("Downloading attachment", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = dm.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        // Exactly one download is queued by the click.
        assertEquals(1, queued.getCount());
        // The shadow returns the queued request by the id read from the query cursor.
        DownloadManager.Request request = shadowOf(dm).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        File pdfFile = new File(shadowOf(request).getDestination().getPath());
        // The destination keeps the file's whole name, under the batch folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Almenia/11/syllabus_term1.pdf"), pdfFile);

        // The system's download service is not in Robolectric: fetch the queued URL as it would.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // Files.copy throws if the target already exists, so the click must not have created
            // the file.
            Files.copy(in, pdfFile.toPath());
        }
        // With the file now on disk, the same click opens it instead of queuing again.
        list.performItemClick(pdf, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        opened = shadowOf(screen).getNextStartedActivity();
        // The MIME type is set from the attachment, since the path alone carries only the file
        // name.
        assertEquals("application/pdf", opened.getType());
        assertEquals(pdfFile.getAbsolutePath(), opened.getData().getPath());
        // The content fetched from the stub is a real PDF, not an error page.
        assertTrue(new String(Files.readAllBytes(pdfFile.toPath()), "UTF-8").startsWith("%PDF"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBitmapSavedForAnAttachment_isWrittenAsAnImage() {
        Attachment attachment = new Attachment();
        attachment.setUrl("https://res.cloudinary.com/almenia/image/upload/board_photo.jpg");
        XpDownloadManager.saveBitmapToStorage(RuntimeEnvironment.getApplication(),
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), attachment, "11");
        // The saved file is named after the last segment of the attachment's URL, under the batch
        // folder.
        File saved = new File(Environment.getExternalStorageDirectory(), "Almenia/11/board_photo.jpg");
        // decodeFile returns null unless the file holds a readable image.
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
    }

    @Test
    public void imageRowReusedForADocumentWhileTheImageDownloads_keepsTheDocumentsIcon() {
        File image = new File(Environment.getExternalStorageDirectory(), "Almenia/11/circuit_lab.png");
        list.expandGroup(1);
        // Laying out without running the looper binds the row and starts the download, but leaves
        // it unfinished.
        layOut(); // the image's row is bound and its download starts
        // getChildAt counts from the first visible row, so the flat position is shifted by it.
        View imageRow = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)) - list.getFirstVisiblePosition());
        list.collapseGroup(1);
        list.expandGroup(0);
        layOut(); // before the download ends, the same row view shows the syllabus PDF
        View pdf = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)) - list.getFirstVisiblePosition());
        // The same view object shows that the list reused the image's row for the PDF.
        assertSame(imageRow, pdf);

        idleUntil(() -> image.length() > 0);
        ImageView icon = (ImageView) pdf.findViewById(R.id.imageViewAttachmentRow);
        // The loader no longer tracking a URI for the icon means the late image cannot still
        // replace it.
        idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable && ImageLoader.getInstance().getLoadingUriForView(icon) == null);
        // The widths differ, 96 against the image's 48, so the width alone tells the two drawables
        // apart.
        assertEquals(96, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // ic_pdf, not the 48 x 32 image
        assertEquals("syllabus.pdf", ((TextView) pdf.findViewById(R.id.textViewAttachmentRow)).getText().toString());
    }

    @Test
    public void documentNamedWithoutAnUnderscore_isListedUnderItsWholeName() {
        Attachment notes = new Attachment();
        notes.setFormat("pdf");
        // No underscore in the file name, so no part of it is dropped.
        notes.setUrl("https://api.cloudinary.com/_stub/files/x1/upload/notes.pdf");
        Announcement announcement = new Announcement();
        announcement.setAttachments(new ArrayList<>(Arrays.asList(notes)));
        PostAnnouncementAdapter adapter = new PostAnnouncementAdapter(screen, new ArrayList<>(Arrays.asList(announcement)), "11");
        // A null convertView makes the adapter inflate a new row, so no list layout is needed.
        View row = adapter.getChildView(0, 0, true, null, list);
        assertEquals("notes.pdf", ((TextView) row.findViewById(R.id.textViewAttachmentRow)).getText().toString());
    }

    /** Lays the list out at once, without running the main looper. */
    private void layOut() {
        // Measures at the list's current size, so the rows match what is on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        // Lays the rows out in the list's current bounds, binding any newly visible children.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** The laid-out row of the first attachment of a group, or null while it is off screen. */
    private View childRow(int group) {
        // Flat-list position of the group's first child.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        // Lets pending work run so the list lays out any newly expanded rows.
        idleUntil(() -> true);
        // ViewGroup.getChildAt returns null for an index outside its children, so an off-screen
        // row yields null.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }
}
