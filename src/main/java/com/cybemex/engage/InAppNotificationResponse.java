/*
 * Parses an in-app notification response, adding polling settings to the fields the base parser
 * fills, and exposes those settings through getters.
 */
package com.cybemex.engage;

import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class InAppNotificationResponse extends BaseResponse {
    private boolean pollingEnabled;
    private int pollingInterval;
    private int pollingDelay;

    public static InAppNotificationResponse parse(JSONObject response) {
        // When the base parse returns null, the polling fields are not read and null is returned.
        InAppNotificationResponse inAppNotificationResponse = (InAppNotificationResponse) BaseResponse.parseResponse(response, InAppNotificationResponse.class);
        if (inAppNotificationResponse != null) {
            try {
                // Defaults used when a key is absent: polling on, an interval of 259200, and a
                // delay of -1.
                inAppNotificationResponse.pollingEnabled = response.optBoolean("pollingEnabled", true);
                inAppNotificationResponse.pollingInterval = response.optInt("pollingInterval", 259200);
                inAppNotificationResponse.pollingDelay = response.optInt("pollingDelay", -1);

            } catch (Exception e) {
                String.format(Locale.US, "Error parsing InAppNotification Response=%s", new Object[]{response});
                Log.w("ENGAGE-InAppNotifResp", "Error parsing InAppNotification response");
            }
        }
        return inAppNotificationResponse;
    }


    public int getPollingDelay() {
        return pollingDelay;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public boolean isPollingEnabled() {
        return pollingEnabled;
    }
}
