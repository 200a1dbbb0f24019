/*
 * Parses registration response JSON, passes it to ChannelManager to update channels, and keeps the
 * in app settings when they are present.
 */
package com.cybemex.engage;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for registration response JSON.
 */

final class RegistrationResponse {
    UUID userId;
    SendStatus status;
    private int statusCode;
    private String statusMessage;
    private boolean channelsEnabled;
    InAppNotificationResponse settings;

    RegistrationResponse(Context context, JSONObject response) throws JSONException {
        // getString and getInt throw JSONException when userId, statusCode or statusMessage is
        // missing, and UUID.fromString rejects a malformed userId.
        userId = UUID.fromString(response.getString("userId"));
        statusCode = response.getInt("statusCode");
        statusMessage = response.getString("statusMessage");
        channelsEnabled = response.optBoolean("channelsEnabled", true);

        ChannelManager.getInstance(context).updateChannels(response, channelsEnabled);

        if(response.has("inAppNotificationSettings")) {
            settings = InAppNotificationResponse.parse(response.getJSONObject("inAppNotificationSettings"));
        }

        // Only 200 sets status; any other code leaves it null.
        if(statusCode == 200)
            status = SendStatus.SUCCESS;
    }

    RegistrationResponse(SendStatus status) {
        this.status = status;
    }
}
