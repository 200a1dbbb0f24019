// Stand-in for Volley's DefaultRetryPolicy.
package com.android.volley;

public class DefaultRetryPolicy implements RetryPolicy {
    private int timeoutMs;
    private int retries;
    private final int maxRetries;
    private final float backoff;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        timeoutMs = initialTimeoutMs;
        maxRetries = maxNumRetries;
        backoff = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return timeoutMs;
    }

    /**
     * Gives false once the retries run out, where Volley's retry(VolleyError) throws that error
     * instead.
     */
    @Override
    public boolean retry() {
        retries++;
        timeoutMs += (int) (timeoutMs * backoff);
        return retries <= maxRetries;
    }
}
