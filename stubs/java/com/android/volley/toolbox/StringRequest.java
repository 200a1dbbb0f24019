// Stand-in for Volley's StringRequest.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public class StringRequest extends Request<String> {
    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, null, null, listener, errorListener);
    }

    @Override
    protected String parse(NetworkResponse response) {
        return bodyString(response);
    }
}
