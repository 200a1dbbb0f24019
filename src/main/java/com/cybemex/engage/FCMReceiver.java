/*
 * Firebase messaging service that forwards each incoming message to Engage.handleEngageMessage and
 * passes new, non-empty push tokens to Engage.onTokenRefresh.
 */
package com.cybemex.engage;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

/**
 * Receives Firebase cloud messages and delegates to the Engage object
 */
@SuppressWarnings("unused")
public class FCMReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Engage.handleEngageMessage(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // A null or empty token is ignored, so Engage never receives an unusable token.
        if (!TextUtils.isEmpty(token)) {
            String.format(Locale.US, "onNewToken called. Received new FCM token: %s", token);
            Engage.onTokenRefresh(this, token);
        }
    }

}
