/*
 * Declares four entry points for incoming notification data: a string map, message fields with a
 * user UUID, a JSON object, or an Intent.
 */
package com.cybemex.engage;

import android.content.Intent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

interface NotificationCallback {
    void onDataReceived(Map<String, String> payload);

    void onMessageReceived(String transactionId, String htmlTextBody, String subject,
                           boolean sendNotification, UUID userId);

    void onJsonReceived(JSONObject json);

    void onIntentReceived(Intent intent);
}
