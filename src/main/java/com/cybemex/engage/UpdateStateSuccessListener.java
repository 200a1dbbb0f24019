/*
 * Completes a logout or deregistration once the response body reports statusCode 200. The user is
 * removed from the failed-update queue, SUCCESS is broadcast, and local state is updated. A logout
 * keeps the user but marks it ANONYMOUS. A deregistration removes the user and, when no users
 * remain and tracking is on, clears all preferences and starts an anonymous registration.
 */
package com.cybemex.engage;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class UpdateStateSuccessListener implements Response.Listener {
    final UpdateStateTask task;

    UpdateStateSuccessListener (UpdateStateTask task) {
        this.task = task;
    }

    @Override
    public final void onResponse(Object response) {
        JSONObject jsonResponse = (JSONObject) response;
        String.format(Locale.US, "Update State request completed Response=%s", response);
        Log.i("ENGAGE-RegistrationImpl", "Update State request completed");
        // This tests a statusCode field in the JSON body, not the HTTP status. optInt gives 0 when
        // the field is missing, so such a response is ignored without any broadcast.
        if(jsonResponse.optInt("statusCode") == 200)
        {
            RegistrationManager manager = task.manager;
            Context context = task.context;
            RegistrationChangeType changeType = task.changeType;
            UserData user = task.user;
            try {
                // Rewrites the queue without this user, or drops the preference once it is empty,
                // so onPrepare will not resend a completed update.
                Map<String, RegistrationChangeType> stateQueue = manager.loadFailedStateQueue();
                if (stateQueue.containsKey(user.getUserId().toString())) {
                    String.format(Locale.US, "Removing UserId=%s from failed logout/deregistration queue", user.getUserId());
                    stateQueue.remove(user.getUserId().toString());
                    JSONObject payloadStore = new JSONObject();

                    for (String key: stateQueue.keySet()) {
                        try {
                            payloadStore.put(key, stateQueue.get(key));
                        } catch (Exception ex) {
                            Log.e("ENGAGE-RegistrationImpl", "Error checking failed logout/deregister queue ", ex);
                        }
                    }

                    if (payloadStore.length() > 0) {
                        PreferencesCache.getInstance(manager.context).putString("updateStateQueue", payloadStore.toString());
                    } else {
                        PreferencesCache.getInstance(manager.context).removePref("updateStateQueue");
                    }
                }

                // SUCCESS is broadcast before the local changes. If one of those changes throws,
                // the catch adds a FAILED broadcast for the same user.
                EngageUtil.broadcastRegistrationStatus(context, SendStatus.SUCCESS, user, changeType, ApiStatus.SUCCESS);

                if (RegistrationChangeType.LOGOUT.equals(changeType)) {
                    // A logout keeps the user's data but marks it ANONYMOUS and clears it as the
                    // last authenticated user.
                    user.registrationState = AuthLevel.ANONYMOUS;
                    PreferencesCache.getInstance(context).saveUser(user);
                    PreferencesCache.getInstance(context).clearLastAuthenticatedUserId(user.getUserId());
                } else if (RegistrationChangeType.DEREGISTRATION.equals(changeType)) {
                    PreferencesCache.getInstance(context).removeUserData(user.getUserId());
                    InAppNotificationService.getInstance().updateNotificationsForUser(
                            context, user.getUserId(), "Deregister_Cleared");

                    // A null result from getUsers() is taken to mean no users are left. clearAll
                    // then wipes preferences before a fresh anonymous registration.
                    if (PreferencesCache.getInstance(context).getUsers() == null
                            && !Engage.getTrackingDisabled()) { //all users removed, update anonymous user
                        PreferencesCache.getInstance(context).clearAll();
                        Engage.registerUser(null, AuthLevel.ANONYMOUS);
                    }
                }
            } catch (Exception ex) {
                Log.i("ENGAGE-RegistrationImpl", "Error processing logout/de-registration response ");
                EngageUtil.broadcastRegistrationStatus(context, SendStatus.FAILED, user, changeType, ApiStatus.ERROR);
            }
        }
    }
}
