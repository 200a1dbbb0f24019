// Stand-in for LottieCompositionFactory: parses a composition JSON string into a d0.
package com.airbnb.lottie;

import android.util.Log;

import org.json.JSONException;

public class e0 {
    /** fromJsonString(json, cacheKey) */
    public static LottieTask<d0> l(String json, String cacheKey) {
        try {
            return new LottieTask<>(new d0(json));
        } catch (JSONException | RuntimeException e) {
            Log.w("LOTTIE", "Unable to parse composition", e);
            return new LottieTask<>(null);
        }
    }
}
