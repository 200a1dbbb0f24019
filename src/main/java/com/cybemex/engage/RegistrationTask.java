/*
 * Runs on the Engage queue. It resolves a user id when none was given, reads the FCM token, builds
 * the RegistrationRequest and adds the HTTP POST to Volley's queue. The success and error
 * listeners read this task's fields. unauthorizedCount is its only mutable state and carries over
 * when the same instance runs again.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;

import java.util.UUID;

/**
 * Builds and sends one registration request. onDispatch queues it, and the error listener queues
 * it again after its first 401.
 */
final class RegistrationTask implements Runnable {
    final RegistrationManager manager;
    /**
     * May be null; run then resolves a referred id, which can itself remain null.
     */
    final UUID uuid;
    /**
     * Stored user, or null when none exists; the success listener creates one in that case.
     */
    final UserData user;
    final Context context;
    final RegistrationChangeType changeType;
    final AuthLevel authLevel;
    /**
     * 401 answers this task has had. Only the first one queues it again.
     */
    int unauthorizedCount;

    RegistrationTask(RegistrationManager manager, UUID uuid, UserData user, Context context, RegistrationChangeType changeType, AuthLevel authLevel) {
        this.manager = manager;
        this.uuid = uuid;
        this.user = user;
        this.context = context;
        this.changeType = changeType;
        this.authLevel = authLevel;
    }

    @Override
    public final void run() {
        UUID regUserId = uuid;
        RegistrationRequest request;
        Context context = this.context;
        try {
            if(regUserId == null)
                regUserId = manager.resolveReferredUserId(user);

            String pushToken = Engage.getFcmToken();
            // A missing token is sent as the placeholder "Unknown" instead of failing the
            // registration.
            if (TextUtils.isEmpty(pushToken)) {
                pushToken = "Unknown";
                Log.w("ENGAGE-RegistrationImpl", "Failed to retrieve FCM push token");
            }
            request = new RegistrationRequest(context, regUserId, pushToken, changeType, authLevel);
        } catch(Exception ex) {
            // Any failure while building the request, including a malformed stored referral id, is
            // broadcast as FAILED with no user, and nothing is sent.
            EngageUtil.broadcastRegistrationStatus(context, SendStatus.FAILED, null, changeType, ApiStatus.ERROR);
            return;
        }

        RequestQueue requestQueue = ApiHelper.getInstance(context).getRequestQueue();
        // The task passes itself as the error listener's rerun Runnable, so a rerun after a 401
        // keeps the same unauthorizedCount.
        RegistrationHttpRequest registrationRequest = new RegistrationHttpRequest(this, EngageConstants.REGISTRATION_URL, request.toJson(context),
                new RegistrationSuccessListener(this, request), new RegistrationErrorListener(this, request, this));

        // NEW_REGISTRATION keeps Volley's default retry policy; every other change uses
        // EngageUtil's default policy.
        if(changeType != RegistrationChangeType.NEW_REGISTRATION)
            registrationRequest.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());

        requestQueue.add(registrationRequest);
    }
}
