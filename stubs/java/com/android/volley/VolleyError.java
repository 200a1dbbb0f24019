// Stand-in for Volley's VolleyError: networkResponse is the response of an HTTP error, else null.
package com.android.volley;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response, Throwable cause) {
        super(response != null ? "HTTP " + response.statusCode : cause == null ? null : cause.toString(), cause);
        networkResponse = response;
    }
}
