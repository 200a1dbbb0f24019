/*
 * Handles the server's answer to a registration POST. The JSON is parsed into a
 * RegistrationResponse, and its status decides whether the user is refreshed from the request or
 * has its retry count raised. The user is then saved, a pending notification is handled for
 * authenticated requests, and the status is broadcast with ApiStatus.SUCCESS, because the HTTP
 * call itself completed.
 */
package com.cybemex.engage;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * On SUCCESS, copies the values sent in the request into the stored user. On FAILED, it increments
 * the retry count of a stored user. In both cases it saves the user, if any, and broadcasts the
 * status.
 */
final class RegistrationSuccessListener implements Response.Listener {
    final RegistrationRequest request;
    final RegistrationTask task;

    RegistrationSuccessListener (RegistrationTask task, RegistrationRequest request) {
        this.task = task;
        this.request = request;
    }

    @Override
    public final void onResponse(Object response) {
        // The request is a JsonObjectRequest, so Volley delivers a JSONObject. A body the parser
        // rejects comes back with status FAILED.
        JSONObject jsonObject = (JSONObject) response;
        RegistrationResponse regResponse = RegistrationManager.parseRegistrationResponse(task.context, jsonObject);

        RegistrationManager manager = task.manager;
        Context context = task.context;
        UserData user = task.user;

        // Re-enables the tracking that onDispatch disabled.
        Engage.setTrackingDisabled(false);

        android.util.Log.i("ENGAGE-RegistrationImpl",
                String.format("Registration Status=%s", regResponse.status));

        if(regResponse.status == SendStatus.SUCCESS)
        {
            if (user == null) {
                // With no stored user, as in a first anonymous registration, a new UserData is
                // filled from the response and the request.
                user = new UserData();
            }

            // Resetting the count lets the error listener retry again after later failures.
            user.registrationRetry = 0;
            user.registrationState = request.state;

            // When the server returns no id, the user's existing id is kept.
            if (regResponse.userId != null) {
                user.userId = regResponse.userId;
            }

            PreferencesCache.getInstance(context).putString("appVersion", request.applicationVersion);

            user.appVersion = request.applicationVersion;
            user.osVersion = request.osVersion;
            user.pushEnabled = request.pushEnabled;
            // Stored hashed, the same form onDispatch compares against the live FCM token.
            user.pushToken = EngageUtil.sha512Hex(request.pushToken);
            user.sdkVersion = request.sdkVersion;
            user.locale = EngageUtil.getLanguage();
            // Restarts the staleness clock that onDispatch checks.
            user.registrationTimestamp = System.currentTimeMillis();
            if (user.campaign != null)
                user.campaign = null;

            if(request.state == AuthLevel.AUTHENTICATED)
            {
                // After an authenticated success, the referral ids are dropped so
                // resolveReferredUserId cannot reuse them.
                PreferencesCache.getInstance(context).removePref("referrerUserId");
                PreferencesCache.getInstance(context).removePref("temporarySmartLinkUserId");
                PreferencesCache.getInstance(context).setLastAuthenticatedUserId(user.getUserId());
            }

            InAppNotificationService.applyPollingSettings(context, regResponse.settings);
        }
        else if(regResponse.status == SendStatus.FAILED && user != null)
        {
            user.registrationRetry++;
        }

        // A first anonymous registration that did not succeed has no user to count or save.
        if (user != null)
            PreferencesCache.getInstance(context).saveUser(user);

        // user can be null here after a failed first registration, and
        // processPendingUnregisteredNotification returns at once in that case.
        if (request.state == AuthLevel.AUTHENTICATED) {
            manager.processPendingUnregisteredNotification(user);
        }

        EngageUtil.broadcastRegistrationStatus(context, regResponse.status, user, request.event, ApiStatus.SUCCESS);
    }
}
