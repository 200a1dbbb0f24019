// Stand-in for Volley's VolleyError (also the obfuscated c.a.b.u it extends).
package com.android.volley;

public class VolleyError extends c.a.b.u {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response, Throwable cause) {
        super(response, cause);
        networkResponse = response;
    }
}
