// Stand-in for droidninja's FilePickerBuilder (com.droidninja:filepicker, not served): starts the
// stand-in FilePickerActivity for result, request code 233 for photos and 234 for documents; the
// chosen absolute paths come back as ArrayList<String> under "SELECTED_PHOTOS" / "SELECTED_DOCS".
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

public class FilePickerBuilder {

    static final int REQUEST_CODE_PHOTO = 233;
    static final int REQUEST_CODE_DOC = 234;
    static final String EXTRA_PICK_TYPE = "PICK_TYPE";
    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_THEME = "THEME";

    private int maxCount = 1;
    private int theme;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public void pickPhoto(Activity context) {
        start(context, REQUEST_CODE_PHOTO);
    }

    public void pickDocument(Activity context) {
        start(context, REQUEST_CODE_DOC);
    }

    private void start(Activity context, int requestCode) {
        Intent intent = new Intent(context, FilePickerActivity.class);
        intent.putExtra(EXTRA_PICK_TYPE, requestCode);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_THEME, theme);
        context.startActivityForResult(intent, requestCode);
    }
}
