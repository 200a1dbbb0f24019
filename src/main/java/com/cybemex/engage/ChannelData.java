/*
 * Holds notification channel settings parsed from a JSON object, with defaults for each optional
 * field.
 */
package com.cybemex.engage;

import android.app.NotificationManager;
import android.util.Log;

import com.android.volley.VolleyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChannelData {

    String id;
    String name;
    String description;
    String lightColor;
    int importance;
    boolean enableLights;
    boolean vibrate;
    long[] vibrationPattern;

    /**
     * id, name and description are required: a missing one throws, so no half-built channel is
     * made. An error in the optional fields is logged, and the later fields keep Java defaults.
     */
    ChannelData(JSONObject channelObj) throws JSONException {

        id = channelObj.getString("id");
        name = channelObj.getString("name");
        description = channelObj.getString("description");
        try {
            // optString yields an empty string, not null, when lightColor is absent.
            lightColor = channelObj.optString("lightColor");
            importance = channelObj.optInt("importance", NotificationManager.IMPORTANCE_HIGH);
            vibrate = channelObj.optBoolean("vibrate", true);
            enableLights = channelObj.optBoolean("enableLights", true);
            // Each element is read with getLong, so [0, 250, 250] becomes a long[3] with those
            // values. A bad element throws after the array is allocated, so earlier entries stay
            // and the rest are 0.
            if(channelObj.has("vibrationPattern")) {
                JSONArray vpatternJson = channelObj.getJSONArray("vibrationPattern");
                vibrationPattern = new long[vpatternJson.length()];
                for(int ii = 0; ii < vpatternJson.length(); ii++) {
                    vibrationPattern[ii] = vpatternJson.getLong(ii);
                }
            } else {
                // The shared constant array is assigned, not copied, so writing into this field's
                // elements would change the default for every channel that uses it.
                vibrationPattern = EngageConstants.VIBRATION_PATTERN;
            }
        } catch (Exception e) {
            Log.e(VolleyLog.TAG, "Error parsing engage channels", e);
        }
    }
}
