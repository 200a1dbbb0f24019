/*
 * Reads and writes the JSON form of an in app notification payload. It adds a display count and
 * parsed content to the base fields that BasePayload handles.
 */
package com.cybemex.engage;

import android.util.Log;

import org.json.JSONObject;

class InAppPayload extends BasePayload {
    int displayCount;
    InAppContent content;

    public static InAppPayload fromJson(JSONObject obj) {
        // Base fields come from BasePayload. A parse failure below is logged and the payload is
        // still returned, possibly with content left null.
        InAppPayload payload = (InAppPayload) BasePayload.fromJson(obj, InAppPayload.class);

        try {
            payload.displayCount = obj.optInt("displayCount", 0);

            JSONObject jsonObject;

            // Prefer "inAppContent" and fall back to "content".
            if(obj.has("inAppContent")) {
                // Reads the value as a string and parses that string again as an object before
                // handing it to InAppContent.parse.
                jsonObject = new JSONObject(obj.getString("inAppContent"));
                payload.content = InAppContent.parse(jsonObject);
            } else {
                jsonObject = new JSONObject(obj.getString("content"));
                payload.content = InAppContent.parse(jsonObject);
            }
        } catch (Exception e) {
            Log.e("ENGAGE-InAppPayload", "Error parsing foreground payload", e);
        }

        return payload;
    }

    @Override
    final JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("displayCount", displayCount);
            // Writes content under "content" only, so fromJson reads it back through its fallback
            // branch. A null content throws here and is logged, leaving the key out.
            obj.put("content", content.toJson());
        } catch (Exception e) {
            Log.e("ENGAGE-InAppPayload", "Error populating foreground payload", e);
        }

        return obj;
    }

    @Override
    public final ContentPayload getContent() {
        return this.content;
    }
}
