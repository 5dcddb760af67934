// Stand-in for ThinDownloadManager's RetryPolicy (com.mani:ThinDownloadManager, not served):
// the timeout of one attempt and whether another attempt may follow.
package com.thin.downloadmanager;

public interface RetryPolicy {

    /** Connect and read timeout of the next attempt, in milliseconds. */
    int getCurrentTimeout();

    /** Called after a failed attempt: true when one more attempt may be made. */
    boolean retry();
}
