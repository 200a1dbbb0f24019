/*
 * Handles a failed logout or deregistration PATCH. Connection errors, timeouts and every server
 * error except 410 end by recording the user in the failed-update queue, so onPrepare can replay
 * it. A 401 also clears the stored token and, on this task's first 401, reruns it. A 410 removes
 * the user and broadcasts REMOVED without queuing.
 */
package com.cybemex.engage;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONObject;

final class UpdateStateErrorListener implements Response.ErrorListener {
    final UpdateStateTask task;
    final JSONObject payload;
    final Runnable runnable;

    UpdateStateErrorListener (UpdateStateTask task, JSONObject payload, Runnable runnable) {
        this.task = task;
        this.payload = payload;
        this.runnable = runnable;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {

        String.format(Locale.US, "Error updating user state Request=%s", payload);
        Log.i("ENGAGE-RegistrationImpl", "Error updating user state");

        if(error instanceof NoConnectionError || error instanceof TimeoutError)
        {
            // Nothing is broadcast here; the update is only queued, and only when the user has an
            // id.
            if (task.user.getUserId() != null) {
                task.manager.storeFailedStateUpdate(task.user, task.changeType);
            }
            return;
        }

        // With no HTTP answer nothing is broadcast, and the update is still queued below.
        if (error != null && error.networkResponse != null) {
            String.format("Error in deregister request : %s", error.getMessage());
            if (error.networkResponse.statusCode == 401)
            {
                // Drop the stored auth token and, after the task's first 401, run the update again
                PreferencesCache.getInstance(task.context).removePref("authToken");
                // The old value is 0 only on the first 401, which reruns the same task; a later
                // 401 only clears the token again.
                if (task.unauthorizedCount++ == 0) {
                    Engage.Task engageTask = new Engage.Task(runnable);
                    engageTask.type = EngageConstants.EventType.REGISTRATION;
                    Engage.enqueue(engageTask);
                }
            }
            else if(error.networkResponse.statusCode == 404)
            {
                // After this log line, a 404 is broadcast as FAILED and queued like any other
                // code.
                Log.i("ENGAGE-RegistrationImpl", "User Id not found for logout/deregister");
            }
            else if(error.networkResponse.statusCode == 410)
            {
                Log.w("ENGAGE-RegistrationImpl",
                        "Engage user is no longer valid. Removing user");
                String.format(Locale.US,
                        "Engage user Id=%s is no longer valid on the server. Removing user from the preferences",
                        task.user.getUserId());
                // Returning before the queue step means the update is not stored for a user that
                // has just been removed.
                RegistrationManager.notifyUserRemoved(task.context, task.user);
                PreferencesCache.getInstance(task.context).removeUserData(task.user.getUserId());
                EngageUtil.broadcastRegistrationStatus(task.context, SendStatus.REMOVED, task.user, task.changeType, ApiStatus.ERROR);
                return;
            }

            // A 401 is not broadcast as FAILED; the first one runs the update again.
            if(401 != error.networkResponse.statusCode)
                EngageUtil.broadcastRegistrationStatus(task.context, SendStatus.FAILED, task.user, task.changeType, ApiStatus.ERROR);
        }

        // Also reached after a 401 that reran the task, so the update is queued as well. Repeated
        // entries for the same user are ignored by storeFailedStateUpdate.
        if (task.user.getUserId() != null) {
            task.manager.storeFailedStateUpdate(task.user, task.changeType);
        }
    }
}
