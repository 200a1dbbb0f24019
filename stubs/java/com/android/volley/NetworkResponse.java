// Stand-in for Volley's NetworkResponse (also the obfuscated c.a.b.k it extends).
package com.android.volley;

import java.util.Map;

public class NetworkResponse extends c.a.b.k {
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        super(statusCode);
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
