// Stand-in for ThinDownloadManager's DownloadRequest (com.mani:ThinDownloadManager, not served):
// the source URI, the destination (written at destination.getPath()), the retry policy and the listener.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    final Uri uri;
    Uri destinationUri;
    RetryPolicy retryPolicy = new DefaultRetryPolicy();
    DownloadStatusListener listener;
    int downloadId;

    public DownloadRequest(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }
}
