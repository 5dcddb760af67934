// Stand-in for droidninja's FilePickerActivity (com.droidninja:filepicker, not served): lists the
// photos (image extensions) or documents (pdf, doc, xls, ppt, txt ...) found under external storage,
// newest first; tapping one returns RESULT_OK with its absolute path in an ArrayList<String> under
// "SELECTED_PHOTOS" or "SELECTED_DOCS" (one file per pick: the project always asks for at most one).
// Views are built in code, so it needs no resources.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the library, which reads the MediaStore and lets the user pick several files, this stub
 * walks external storage itself. It skips names starting with a dot and lists folders no more than
 * six levels below the root. It stops after 500 matches, counted in walk order before the
 * newest-first sort, so recent files deep in the tree can be left out.
 */
public class FilePickerActivity extends Activity {

    private static final List<String> PHOTO_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> DOC_EXTENSIONS =
            Arrays.asList("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt");
    private static final int MAX_DEPTH = 6;
    private static final int MAX_FILES = 500;

    private final ArrayList<File> files = new ArrayList<>();
    private boolean photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(FilePickerBuilder.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        photos = getIntent().getIntExtra(FilePickerBuilder.EXTRA_PICK_TYPE, FilePickerBuilder.REQUEST_CODE_PHOTO)
                == FilePickerBuilder.REQUEST_CODE_PHOTO;
        setTitle(photos ? "Select a photo" : "Select a document");

        collect(Environment.getExternalStorageDirectory(), photos ? PHOTO_EXTENSIONS : DOC_EXTENSIONS, 0);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long x = b.lastModified(), y = a.lastModified();
                return x < y ? -1 : (x == y ? 0 : 1);
            }
        });
        List<String> names = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        for (File f : files) {
            String path = f.getAbsolutePath();
            String rootPath = root == null ? "" : root.getAbsolutePath() + File.separator;
            names.add(path.startsWith(rootPath) ? path.substring(rootPath.length()) : path);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnPath(files.get(position).getAbsolutePath());
            }
        });
        // The app's AppCompat theme shows no title bar on a plain Activity: the heading is a view.
        TextView heading = new TextView(this);
        heading.setText(files.isEmpty() ? (photos ? "No photos found" : "No documents found") : getTitle());
        heading.setTextSize(18f);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        heading.setPadding(pad, pad, pad, pad);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(heading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(content);
    }

    private void returnPath(String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        Intent data = new Intent();
        data.putStringArrayListExtra(photos ? "SELECTED_PHOTOS" : "SELECTED_DOCS", paths);
        setResult(RESULT_OK, data);
        finish();
    }

    private void collect(File dir, List<String> extensions, int depth) {
        File[] children = dir == null || depth > MAX_DEPTH ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (files.size() >= MAX_FILES) {
                return;
            }
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, extensions, depth + 1);
            } else {
                String name = child.getName();
                int dot = name.lastIndexOf('.');
                if (dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase(Locale.US))) {
                    files.add(child);
                }
            }
        }
    }
}
