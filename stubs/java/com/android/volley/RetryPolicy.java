// Stand-in for Volley's RetryPolicy: the timeout of the next attempt, and whether a timed-out request may try again.
package com.android.volley;

public interface RetryPolicy {
    int getCurrentTimeout();

    /**
     * Volley's retry takes the error and throws it once no retry is left, instead of returning
     * false.
     */
    boolean retry();
}
