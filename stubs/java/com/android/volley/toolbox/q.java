// Stand-in for Volley's StringRequest (obfuscated name com.android.volley.toolbox.q).
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;

public class q extends c.a.b.n<String> {
    public q(int method, String url, c.a.b.p.b_2<String> listener, c.a.b.p.a_2 errorListener) {
        super(method, url, null, null, listener, errorListener);
    }

    @Override
    protected String parse(NetworkResponse response) {
        return bodyString(response);
    }
}
