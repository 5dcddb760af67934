/*
 * Exercises profile editing and the refer-us page reached from MainActivity. The edit tests open
 * EditProfileActivity, fill the fields and pick a photo by driving FilePickerActivity and passing
 * its result back by hand. They then save from the menu and check the stored Profile through
 * ProfileDao. The first test also checks what the batches tab shows, and what a fresh start shows
 * after the local database is deleted. The refer-us test opens the fragment from the menu, leaves
 * it with Up and checks the action bar title each way.
 */
package co.almenia.mar.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.R;
import co.almenia.mar.activities.EditProfileActivity;
import co.almenia.mar.activities.MainActivity;
import co.almenia.mar.database.Dao.ProfileDao;
import co.almenia.mar.fragments.BatchesFragment;
import co.almenia.mar.fragments.ReferUsFragment;
import co.almenia.mar.model.Profile;
import droidninja.filepicker.FilePickerActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** P1 edit profile (seed: student 101 Asha Verma, class 11) and P4 refer us. */
public class EditProfileTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editProfileFromTheBatchesHeader_savesNameClassSchoolAndPhoto() throws Exception {
        signIn(STUDENT);
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        // Waits for the profile to reach the local database before touching the batches tab.
        idleUntil(() -> ProfileDao.getProfile(app) != null);
        batchesTab(main.get()).findViewById(R.id.edit_profile).performClick();
        // Starts the edit screen from the intent that the header click produced, following the
        // app's own navigation.
        EditProfileActivity edit = start(EditProfileActivity.class,
                shadowOf(main.get()).getNextStartedActivity());
        // The school field is already filled from the seeded profile before any edit.
        assertEquals("Kendriya Vidyalaya, Pune", field(edit, R.id.schoolStudent).getText().toString());

        field(edit, R.id.nameStudent).setText("Asha V. Verma");
        field(edit, R.id.classStudent).setText("12");
        field(edit, R.id.schoolStudent).setText("DPS Pune");
        pickPhoto(edit, image("me.png"));
        shadowOf(edit).clickMenuItem(R.id.save);
        // Waiting until the activity finishes, which happens after saving, keeps the DAO read
        // below from running too early.
        idleUntil(edit::isFinishing);

        Profile saved = ProfileDao.getProfile(app);
        assertEquals("Asha V. Verma", saved.getName());
        assertEquals("12", saved.getmClass());
        assertEquals("DPS Pune", saved.getSchool());
        // The URL doubles as the failure message, and it must point at the upload service's file
        // path rather than at a local file.
        assertTrue(saved.getImgUrl(), saved.getImgUrl().startsWith("https://api.cloudinary.com/_stub/files/"));
        // Pausing and resuming gives the main screen a chance to refresh. The checks that follow
        // expect a bitmap photo and the new name and class.
        main.pause().resume();
        idleUntil(() -> ((android.widget.ImageView) main.get().findViewById(R.id.imageViewProfilePic)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);
        View tab = batchesTab(main.get());
        assertEquals("Asha V. Verma", ((TextView) tab.findViewById(R.id.nameStudent)).getText().toString());
        assertEquals("Class 12", ((TextView) tab.findViewById(R.id.classStudent)).getText().toString());

        // The server keeps them: a fresh start without the local copy shows the same profile.
        app.deleteDatabase("Almenia.sqlite");
        // With the local database gone, this start has to fetch the profile again, so a matching
        // school and image URL show they were kept remotely.
        start(MainActivity.class, null);
        idleUntil(() -> ProfileDao.getProfile(app) != null);
        assertEquals("DPS Pune", ProfileDao.getProfile(app).getSchool());
        assertEquals(saved.getImgUrl(), ProfileDao.getProfile(app).getImgUrl());
    }

    @Test
    public void aPickedFileUnder1KB_isRefusedWithTheCodesMessage() throws Exception {
        signIn(STUDENT);
        EditProfileActivity edit = start(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class));
        File tiny = new File(Environment.getExternalStorageDirectory(), "tiny.png");
        // 500 zero bytes is under the 1 KB lower bound, so the pick is refused with a toast.
        java.nio.file.Files.write(tiny.toPath(), new byte[500]);
        pickPhoto(edit, tiny);
        assertEquals("File should be 1KB - 10MB", ShadowToast.getTextOfLatestToast());

        // Saving still goes through after the refusal, and the stored image URL stays empty
        // because no photo was accepted.
        shadowOf(edit).clickMenuItem(R.id.save);
        idleUntil(edit::isFinishing);
        assertEquals("", ProfileDao.getProfile(app).getImgUrl());
    }

    @Test
    public void referUsOpensFromTheMenu_andUpGoesBackToTheTabs() {
        signIn(STUDENT);
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_main_refer_us);
        // Waiting for isResumed makes sure the fragment transaction has actually run, not just
        // been queued.
        idleUntil(() -> referUs(main) != null && referUs(main).isResumed());
        assertEquals("Refer us", main.getSupportActionBar().getTitle());
        ViewGroup page = (ViewGroup) referUs(main).getView();
        assertEquals(View.VISIBLE, page.getVisibility());
        // The page's second child holds its heading text.
        assertEquals("Refer us", ((TextView) page.getChildAt(1)).getText().toString());

        shadowOf(main).clickMenuItem(android.R.id.home);
        // Up removes the fragment, so the tag lookup returns null and the title returns to the app
        // name.
        idleUntil(() -> referUs(main) == null);
        assertEquals("Almenia", main.getSupportActionBar().getTitle());
    }

    /** Taps the photo, picks the file in the FilePicker stand-in and hands its answer back. */
    private void pickPhoto(EditProfileActivity edit, File file) {
        // Permissions are granted first so the photo tap goes straight to the picker instead of
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.imageViewEditProfileStudent).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        FilePickerActivity picker = start(FilePickerActivity.class, pick);
        // The picker's file list is found by walking its view tree rather than by an id.
        ListView list = findList(picker.getWindow().getDecorView());
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared by file name only, and the last match wins; position stays -1 if
            // the file is not listed.
            if (file.getName().equals(new File(String.valueOf(list.getItemAtPosition(i))).getName())) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the edit screen as the answer to the pick intent it
        // started.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A 64x64 noise PNG (about 12 KB) in external storage, where the picker looks. */
    private static File image(String name) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // Seed 1 makes the noise, and so the file size, the same on every run; random pixels keep
        // PNG compression from shrinking the file under 1 KB.
        Random random = new Random(1);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static View batchesTab(MainActivity main) {
        // The tabs live in the child fragment managers of the top-level fragments, so both levels
        // are searched, and only a BatchesFragment with a created view counts.
        for (Fragment home : main.getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                if (f instanceof BatchesFragment && f.getView() != null) {
                    return f.getView();
                }
            }
        }
        throw new AssertionError("no Batches tab");
    }

    private static ReferUsFragment referUs(MainActivity main) {
        // Null when no fragment is registered under the refer-us class-name tag.
        return (ReferUsFragment) main.getSupportFragmentManager().findFragmentByTag(ReferUsFragment.class.getName());
    }
}
