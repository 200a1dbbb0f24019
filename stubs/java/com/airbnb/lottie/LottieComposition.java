// Stand-in for Lottie's LottieComposition: size, frame range, frame rate and the first solid layer's colour.
package com.airbnb.lottie;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LottieComposition {
    final float width;
    final float height;
    final long durationMs;
    final Integer color;

    LottieComposition(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        width = (float) root.getDouble("w");
        height = (float) root.getDouble("h");
        double frames = root.getDouble("op") - root.getDouble("ip");
        durationMs = Math.max(0L, Math.round(frames / root.getDouble("fr") * 1000));
        // Only the first layer with an sc colour is kept, while Lottie's composition keeps every
        // layer.
        Integer solid = null;
        JSONArray layers = root.optJSONArray("layers");
        for (int i = 0; layers != null && solid == null && i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && layer.has("sc")) {
                solid = Color.parseColor(layer.getString("sc"));
            }
        }
        color = solid;
    }
}
