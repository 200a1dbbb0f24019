// Stand-in for Volley's RequestQueue (real name); the dispatcher is the obfuscated c.a.b.o it extends.
package com.android.volley;

import com.android.volley.toolbox.HurlStack;

public class RequestQueue extends c.a.b.o {
    public RequestQueue(HurlStack stack) {
        super(stack);
    }

    public <T> Request<T> add(Request<T> request) {
        a(request);
        return request;
    }
}
