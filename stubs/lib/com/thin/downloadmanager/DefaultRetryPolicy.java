// Stand-in for ThinDownloadManager's DefaultRetryPolicy (com.mani:ThinDownloadManager, not served):
// 5 s per attempt, one retry, the timeout multiplied by the back-off factor after each failure.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {

    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs = DEFAULT_TIMEOUT_MS;
    private int currentRetryCount;

    public DefaultRetryPolicy() {
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public boolean retry() {
        currentRetryCount++;
        currentTimeoutMs += (int) (currentTimeoutMs * DEFAULT_BACKOFF_MULT);
        return currentRetryCount <= DEFAULT_MAX_RETRIES;
    }
}
