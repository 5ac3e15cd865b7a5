package com.zenvavo.josephine.utility;

/**
 * Counts retries and grows the wait before each one by the backoff multiplier.
 */
public class RetryPolicy {
    private final int maxRetries;
    private final float backoff;
    private long currentTimeoutMs;
    private int retries;

    public RetryPolicy(long timeoutMs, int maxRetries, float backoff) {
        this.currentTimeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoff = backoff;
    }

    /**
     * Counts one more try; false once maxRetries have been used.
     */
    public boolean retry() {
        if (retries >= maxRetries) {
            return false;
        }
        retries++;
        currentTimeoutMs += (long) (currentTimeoutMs * backoff);
        return true;
    }

    public long getCurrentTimeoutMS() {
        return currentTimeoutMs;
    }
}
