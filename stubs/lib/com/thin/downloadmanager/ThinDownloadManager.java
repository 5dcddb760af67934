// Stand-in for ThinDownloadManager (com.mani:ThinDownloadManager, not served): downloads each request
// through HttpURLConnection on a worker thread into destination.getPath() (through a ".part" file, so a
// failed download leaves no file behind) and reports progress and the outcome on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the library, this stub has no cancel, cancel-all, status query or release, so every added
 * download runs until it completes or fails. A reply outside 200..299 is passed to
 * onDownloadFailed with the HTTP status itself as the error code, with no retry. Only an
 * IOException consults the retry policy: with the default policy one retry follows at a doubled
 * timeout (5 s, then 10 s). The pool runs at most three downloads at once, on daemon threads.
 */
public class ThinDownloadManager {

    private static final String TAG = "ThinDownloadManager";
    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;
    private static final int ERROR_MALFORMED_URI = 1008;
    private static final int THREADS = 3;

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG + "-" + count.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    });

    public ThinDownloadManager() {
    }

    /** Queues the request and returns its id, the one the listener is called with. */
    public int add(final DownloadRequest request) {
        request.downloadId = nextId.getAndIncrement();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request, mainHandler);
            }
        });
        return request.downloadId;
    }

    private void download(DownloadRequest request, Handler mainHandler) {
        String path = request.destinationUri == null ? null : request.destinationUri.getPath();
        if (path == null || path.isEmpty()) {
            postFailed(request, mainHandler, ERROR_MALFORMED_URI, "No destination");
            return;
        }
        File destination = new File(path);
        File part = new File(path + ".part");
        File parent = destination.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            postFailed(request, mainHandler, ERROR_FILE_ERROR, "Cannot create " + parent);
            return;
        }
        while (true) {
            int timeout = request.retryPolicy.getCurrentTimeout();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setInstanceFollowRedirects(true);
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) {
                    postFailed(request, mainHandler, status, "HTTP " + status);
                    return;
                }
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastProgress = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(request, mainHandler, total, done, progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if ((destination.exists() && !destination.delete()) || !part.renameTo(destination)) {
                    part.delete();
                    postFailed(request, mainHandler, ERROR_FILE_ERROR, "Cannot write " + destination);
                    return;
                }
                postComplete(request, mainHandler);
                return;
            } catch (IOException e) {
                part.delete();
                Log.w(TAG, "download " + request.downloadId + " failed: " + e);
                if (!request.retryPolicy.retry()) {
                    postFailed(request, mainHandler, ERROR_HTTP_DATA_ERROR, String.valueOf(e.getMessage()));
                    return;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private void postComplete(final DownloadRequest request, Handler mainHandler) {
        if (request.listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadComplete(request.downloadId);
            }
        });
    }

    private void postFailed(final DownloadRequest request, Handler mainHandler, final int code, final String message) {
        if (request.listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onDownloadFailed(request.downloadId, code, message);
            }
        });
    }

    private void postProgress(final DownloadRequest request, Handler mainHandler, final long total, final long done,
                              final int progress) {
        if (request.listener == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.listener.onProgress(request.downloadId, total, done, progress);
            }
        });
    }
}
