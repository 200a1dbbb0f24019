// Stand-in for Lottie's LottieCompositionFactory: parses a composition JSON string into a LottieComposition.
package com.airbnb.lottie;

import android.util.Log;

import org.json.JSONException;

public class LottieCompositionFactory {
    /**
     * Parses at once, ignoring cacheKey, which Lottie caches by.
     */
    public static LottieTask<LottieComposition> fromJsonString(String json, String cacheKey) {
        try {
            return new LottieTask<>(new LottieComposition(json));
        } catch (JSONException | RuntimeException e) {
            Log.w("LOTTIE", "Unable to parse composition", e);
            return new LottieTask<>(null);
        }
    }
}
