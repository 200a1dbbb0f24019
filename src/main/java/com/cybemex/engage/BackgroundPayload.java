/*
 * Builds a background payload from JSON, adding an action string and a data object to the fields
 * the base parser fills.
 */
package com.cybemex.engage;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

class BackgroundPayload extends BasePayload {
    JSONObject data;
    String action;

    static BackgroundPayload parse(JSONObject json) {
        BackgroundPayload payload = (BackgroundPayload) BasePayload.fromJson(json, BackgroundPayload.class);

        try {
            payload.action = json.optString("action");
            // getString throws when data is absent; the exception is logged and data stays null.
            // An empty string gives an empty object.
            payload.data = !TextUtils.isEmpty(json.getString("data")) ? new JSONObject(json.optString("data")) : new JSONObject();
        } catch (Exception e) {
            Log.w("ENGAGE-BackgroundPay", "Error parsing background payload", e);
        }

        return payload;
    }
}
