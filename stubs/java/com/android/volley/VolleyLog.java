// Stand-in for Volley's VolleyLog: its log tag.
package com.android.volley;

public class VolleyLog {
    public static String TAG = "Volley";
}
