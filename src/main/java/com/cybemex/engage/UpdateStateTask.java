/*
 * Builds and sends the PATCH that reports a logout or deregistration for a user on this device;
 * onSchedule queues it. The URL is made from REGISTRATION_URL, the user id and the device instance
 * id. The listeners read this task's fields, and unauthorizedCount carries over when the error
 * listener reruns the same instance after a 401.
 */
package com.cybemex.engage;

import android.content.Context;

import com.android.volley.RequestQueue;

import org.json.JSONObject;

final class UpdateStateTask implements Runnable {
    final RegistrationManager manager;
    final Context context;
    final RegistrationChangeType changeType;
    final boolean active;
    final UserData user;
    /**
     * 401 answers this task has had. Only the first one runs it again.
     */
    int unauthorizedCount;

    UpdateStateTask (RegistrationManager manager, Context context, RegistrationChangeType changeType, boolean active, UserData user) {
        this.manager = manager;
        this.context = context;
        this.changeType = changeType;
        this.active = active;
        this.user = user;
    }

    @Override
    public final void run () {
        try {
            RequestQueue requestQueue = ApiHelper.getInstance(context).getRequestQueue();
            JSONObject payload = new JSONObject();
            payload.put("event", changeType);
            // Carries the active flag passed to onSchedule.
            payload.put("active", active);
            payload.put("sdkVersion", EngageUtil.getSdkVersion());
            payload.put("os", "Android");
            String url = String.format("%s/%s/devices/%s", EngageConstants.REGISTRATION_URL, user.getUserId(), PreferencesCache.getInstance(context).getDeviceInstanceId());
            String.format("URL=%s, Request=%s ", url, payload);

            // The task passes itself as the rerun Runnable, so the 401 count survives a rerun.
            UpdateStateRequest request = new UpdateStateRequest(this, url, payload,
                    new UpdateStateSuccessListener(this), new UpdateStateErrorListener(this, payload, this));


            request.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());
            requestQueue.add(request);
        } catch(Exception ex) {
            // Any exception while building the request broadcasts FAILED and sends nothing. Unlike
            // failures seen by the error listener, it is not added to the replay queue.
            EngageUtil.broadcastRegistrationStatus(context, SendStatus.FAILED, user, changeType, ApiStatus.ERROR);
        }
    }
}
