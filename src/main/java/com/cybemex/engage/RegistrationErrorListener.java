/*
 * Handles a failed registration POST from the Volley queue by turning tracking back on, reporting
 * the outcome and deciding whether to register again. A first 401 clears the stored token and
 * reruns the same task object. A 409 is only logged, and a 410 removes the user and broadcasts
 * REMOVED. Any other failure counts against the stored user's registrationRetry, which is saved to
 * preferences, and a new registration starts while that count stays below 2.
 */
package com.cybemex.engage;

import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

/**
 * Errors of type NoConnectionError or TimeoutError are broadcast and end here. For other errors,
 * the value in error.networkResponse.statusCode selects the handling, and the retry count below
 * applies, except to a task's first 401.
 */
final class RegistrationErrorListener implements Response.ErrorListener {
    /**
     * Supplies context, user and uuid, plus the unauthorizedCount that persists between runs of
     * the same task.
     */
    final RegistrationTask task;
    /**
     * The request that failed; its event, userId and state are reused in broadcasts and in the
     * follow-up registration.
     */
    final RegistrationRequest request;
    /**
     * Runnable queued again after a first 401. RegistrationTask passes itself here, so the rerun
     * keeps its unauthorizedCount.
     */
    final Runnable runnable;

    RegistrationErrorListener (RegistrationTask task, RegistrationRequest request, Runnable runnable) {
        this.task = task;
        this.request = request;
        this.runnable = runnable;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Turns back on the tracking that onDispatch disabled before queuing the task, so every
        // failure path below leaves tracking enabled.
        Engage.setTrackingDisabled(false);

        Log.w("ENGAGE-RegistrationImpl",
                String.format(Locale.US, "Registration failed Error=%s", error.getMessage()));

        // A missing connection is reported as NO_CONNECTION and a timeout as a plain ERROR;
        // neither changes registrationRetry.
        if(error instanceof NoConnectionError)
        {
            EngageUtil.broadcastRegistrationStatus(task.context, SendStatus.FAILED, task.user, request.event, ApiStatus.NO_CONNECTION);
            return;
        }
        else if(error instanceof TimeoutError)
        {
            EngageUtil.broadcastRegistrationStatus(task.context, SendStatus.FAILED, task.user, request.event, ApiStatus.ERROR);
            return;
        }

        // With no HTTP answer there is no broadcast, and control goes straight to the retry
        // counting at the end.
        if(error.networkResponse != null)
        {
            Log.i("ENGAGE-RegistrationImpl", String.format("Engage registration Status=%s, StatusCode=%d", SendStatus.FAILED, error.networkResponse.statusCode));

            // Trace: the first 401 raises unauthorizedCount from 0 to 1, requeues the task and
            // returns. A second 401 raises it to 2 and falls through to the retry counting, still
            // without a FAILED broadcast.
            if(error.networkResponse.statusCode == 401)
            {
                // Drop the stored auth token and run the registration again
                PreferencesCache.getInstance(task.context).removePref("authToken");
                // The same RegistrationTask is queued again once. That run is this failure's
                // retry, so the retry count below is left for a second 401. No FAILED broadcast
                // is sent for 401.
                if(task.unauthorizedCount++ == 0)
                {
                    Engage.Task engageTask = new Engage.Task(runnable);
                    engageTask.type = EngageConstants.EventType.REGISTRATION;
                    Engage.enqueue(engageTask);
                    return;
                }
            }
            else if(error.networkResponse.statusCode == 409)
            {
                String.format(Locale.US,
                        "A duplicated anonymous registration was attempted and was blocked by the server. Do not retry. UserId=%s",
                        request.userId);
                // Returning here leaves registrationRetry unchanged and sends no broadcast for a
                // blocked duplicate.
                Log.i("ENGAGE-RegistrationImpl", String.format(Locale.US, "Duplicate %s registration", AuthLevel.ANONYMOUS));
                return;
            }
            else if(error.networkResponse.statusCode == 410)
            {
                Log.w("ENGAGE-RegistrationImpl",
                        "Engage user is no longer valid. Removing user");
                String.format(Locale.US,
                        "Engage user Id=%s is no longer valid on the server. Removing user from the preferences",
                        request.userId);
                // Notifications are cleared while the user is still passed in, then the stored
                // data is removed and REMOVED is broadcast. Returning skips retry counting for the
                // removed user.
                RegistrationManager.notifyUserRemoved(task.context, task.user);
                PreferencesCache.getInstance(task.context).removeUserData(request.userId);
                EngageUtil.broadcastRegistrationStatus(task.context, SendStatus.REMOVED, task.user, request.event, ApiStatus.ERROR);
                return;
            }

            // Other codes, such as 500, are broadcast as FAILED before the retry count below.
            if(401 != error.networkResponse.statusCode)
                EngageUtil.broadcastRegistrationStatus(task.context, SendStatus.FAILED, task.user, request.event, ApiStatus.ERROR);
        }

        // Retry counting only happens when preferences still hold a user for task.uuid.
        if(PreferencesCache.getInstance(task.context).hasUser(task.uuid))
        {
            task.user.registrationRetry++;
            PreferencesCache.getInstance(task.context).saveUser(task.user);

            // Worked example: a stored count of 0 becomes 1 and a new registration starts. The
            // next failure makes it 2 and retrying stops until a successful registration resets
            // the count to 0.
            if(task.user.registrationRetry < 2)
                Engage.registerUser(request.userId, request.state);
        }
    }
}
