/*
 * Places batch attachments on external storage at Almenia/batchId/file name, where the file name
 * is the last URL segment. It enqueues downloads with the system download manager and can also
 * write a bitmap to the same spot as JPEG. getFileFromAttachment builds the same path, so
 * isAttachmentDownloaded just checks whether that file exists. One static receiver forwards each
 * download-complete broadcast to the single listener set through the singleton. That listener must
 * be set before registerDownloadCallback, and each register must be paired with an unregister.
 */
package co.almenia.mar.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.widget.Toast;

import co.almenia.mar.baseclass.listeners.OnCompleteListener;
import co.almenia.mar.model.Attachment;

import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class XpDownloadManager {
    public static final String TAG = XpDownloadManager.class.getName();

    public static final String ALMENIA_FOLDER = "Almenia";
    private static final String CHAT_FOLDER = "Almenia App Chat";

    private static XpDownloadManager instance = null;
    /**
     * Static and shared by the whole process. Each setDownloadCompleteListener call replaces it,
     * and onReceive calls it without a null check.
     */
    private static OnCompleteListener downloadCompleteListener;
    private ThinDownloadManager thinDownloadManager;

    private XpDownloadManager() {

    }

    /**
     * Creates the one instance on the first call and returns that same instance afterwards.
     */
    public static XpDownloadManager getInstance() {
        if (instance == null) {
            instance = new XpDownloadManager();
        }
        return instance;
    }

    /**
     * Creates the library download manager on first use and keeps it on this instance. It is
     * separate from the system DownloadManager used by downloadAttachmentWithNotification.
     */
    public ThinDownloadManager getThinDownloadManager() {
        if (thinDownloadManager == null) {
            thinDownloadManager = new ThinDownloadManager();
        }
        return thinDownloadManager;
    }

    /**
     * Calls the listener for every completion broadcast it gets, without reading the intent, so it
     * cannot tell which download finished.
     */
    private static BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloadCompleteListener.onCompleted();
        }
    };

    /**
     * If either folder is missing and cannot be made, it shows a toast and queues nothing;
     * otherwise it queues the download and returns before the download finishes.
     */
    public static void downloadAttachmentWithNotification(@NonNull Context context,
                                                          @NonNull Attachment attachment,
                                                          @NonNull String batchId) {
        if (!checkIfAlmeniaFolderExists()) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
        } else if (!checkIfBatchDirExists(batchId)) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
        } else {
            Uri attachmentUri = Uri.parse(attachment.getUrl());
            DownloadManager mgr = (DownloadManager) context.getSystemService(Context
                    .DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(
                    attachmentUri);
            request.setTitle("Download");
            request.setDescription("Downloading Attachment");
            // Takes the text after the last slash; for example, a URL ending in /files/notes.pdf
            // gives notes.pdf. A URL with no slash is used whole because lastIndexOf returns -1,
            // and a URL ending in a slash gives an empty name.
            String fileName = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);
            // Starts with a slash because it is appended straight to the storage root path string.
            String destinationInExternalFilesDir = "/" + ALMENIA_FOLDER + "/" + batchId;
            // Resolved under the external storage root, the same folder getFileFromAttachment
            // builds. This lets isAttachmentDownloaded find the finished file. A file URI, because
            // setDestinationInExternalPublicDir takes only the standard folders from Android 10 on.
            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + destinationInExternalFilesDir, fileName)));

            // The returned download id is discarded; progress is shown only by the system
            // notification and the completion broadcast.
            mgr.enqueue(request);
        }
    }

    public static boolean isAttachmentDownloaded(@NonNull Context context, @NonNull Attachment
            attachment, @NonNull String batchId) {
        boolean itExists = false;

        // Creating the path may also create the folders and show a failure toast as a side effect.
        File file = getFileFromAttachment(context, attachment, batchId);

        itExists = file.exists();

        return itExists;
    }

    /**
     * Returns true when the folder already exists or mkdirs creates it, and false only when it is
     * absent and cannot be created.
     */
    private static boolean checkIfAlmeniaFolderExists() {
        File f = new File(Environment.getExternalStorageDirectory(), ALMENIA_FOLDER);
        return f.exists() || f.mkdirs();
    }

    /**
     * Callers check the Almenia folder first, although mkdirs would also create any missing
     * parent.
     */
    private static boolean checkIfBatchDirExists(String batchId) {
        File f = new File(Environment.getExternalStorageDirectory() + "/" + ALMENIA_FOLDER,
                batchId);
        return f.exists() || f.mkdirs();

    }

    private static boolean checkIfMessagingDirExists() {
        File f = new File(Environment.getExternalStorageDirectory() +
                "/" + ALMENIA_FOLDER, CHAT_FOLDER);
        return f.exists() || f.mkdirs();

    }

    /**
     * Shows toasts when folders cannot be made but still returns the path, so the File may point
     * into a missing folder. Callers should check exists before reading it.
     */
    public static File getFileFromAttachmentChat(@NonNull Context context, @NonNull Attachment
            attachment) {
        if (!checkIfAlmeniaFolderExists()) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
        }
        if (!checkIfMessagingDirExists()) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
        }

        String fileName = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);

        String openFileFullPath = Environment.getExternalStorageDirectory() + "/" + ALMENIA_FOLDER +
                "/" + CHAT_FOLDER + "/" + fileName;

        return new File(openFileFullPath);
    }

    /**
     * Builds the same path that downloadAttachmentWithNotification and saveBitmapToStorage write
     * to; if the file naming changes there, it must change here too.
     */
    public static File getFileFromAttachment(@NonNull Context context, @NonNull Attachment
            attachment, @NonNull String batchId) {
        if (!checkIfAlmeniaFolderExists()) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
        }
        if (!checkIfBatchDirExists(batchId)) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
        }

        String fileName = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);

        String openFileFullPath = Environment.getExternalStorageDirectory() + "/" + ALMENIA_FOLDER +
                "/" + batchId + "/" + fileName;

        return new File(openFileFullPath);
    }

    /**
     * An instance method that sets a static field, so the listener belongs to the whole process,
     * not to this instance.
     */
    public void setDownloadCompleteListener(OnCompleteListener downloadCompleteListener) {
        XpDownloadManager.downloadCompleteListener = downloadCompleteListener;
    }

    /**
     * Registers the single static receiver for the system completion action; a null context is
     * ignored.
     */
    public static void registerDownloadCallback(Context context) {
        if (context != null) {
            context.registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager
                    .ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Must use the context that registered the receiver, because Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered there.
     */
    public static void unregisterDownloadCallback(Context context) {
        if (context != null) {
            context.unregisterReceiver(onDownloadComplete);
        }
    }

    /**
     * Writes to the same path that getFileFromAttachment builds, so a saved bitmap counts as
     * downloaded. Unlike the download method, it returns early after a folder failure toast.
     */
    public static void saveBitmapToStorage(@NonNull Context context,
                                           @NonNull Bitmap bitmap,
                                           @NonNull Attachment attachment,
                                           @NonNull String batchId) {
        if (!checkIfAlmeniaFolderExists()) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checkIfBatchDirExists(batchId)) {
            Toast.makeText(context, "Error : Download Failed", Toast.LENGTH_SHORT).show();
            return;
        }

        String fileName = attachment.getUrl().substring(attachment.getUrl().lastIndexOf("/") + 1);
        String destinationInExternalFilesDir = "/" + ALMENIA_FOLDER + "/" + batchId;

        File file = new File(Environment.getExternalStorageDirectory() +
                destinationInExternalFilesDir, fileName);
        // Starts as null so the finally block skips close when the stream constructor fails.
        FileOutputStream out = null;

        try {
            // Replaces any existing file of the same name.
            out = new FileOutputStream(file);
            // compress answers false when it cannot encode or write the image.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                // Turns a false compress result into an exception so both failure paths reach the
                // same cleanup.
                throw new IOException("Bitmap not saved");
            }
        } catch (Exception e) {
            // Failure is only logged and the file removed; the caller is not told whether the save
            // succeeded.
            e.printStackTrace();
            // An empty or partly written file would count as downloaded.
            file.delete();
        } finally {
            // Closes the stream on every path; a failure to close is only logged.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
    }
}
