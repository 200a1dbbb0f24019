// Stand-in for Volley's Volley factory.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {
    public static RequestQueue newRequestQueue(Context context, HurlStack stack) {
        // The context is unused here; Volley makes its disk cache from it.
        return new RequestQueue(stack);
    }
}
