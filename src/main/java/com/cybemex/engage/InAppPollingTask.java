/*
 * Sends one POST poll for in app notifications when run, and handles the answer asynchronously
 * through Volley callbacks. A response with status 200 or 202 is parsed and its settings are
 * handed to InAppNotificationService.applyPollingSettings. The last polled date is recorded first
 * on success and on every error except a lost connection. A 401 clears the stored token and
 * re-enqueues this same instance once; the counter lives on the instance, so it stops a loop.
 * Headers are built at send time from the cached auth token.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls for new in app notifications.
 */
final class InAppPollingTask implements Runnable {
    final Activity activity;
    final InAppNotificationService service;
    /**
     * 401 answers this task has had. Only the first one polls again.
     */
    int unauthorizedCount;

    InAppPollingTask(InAppNotificationService service, Activity activity) {
        this.service = service;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Call in App notifications endpoint
        BaseRequest pollRequest = new BaseRequest(activity);

        // Send the truncated SDK version
        pollRequest.sdkVersion = pollRequest.sdkVersion.split("-")[0];

        String format = "Polling for InAppNotifications JSON=%s";
        String.format(Locale.US, format, pollRequest.toJson());

        Request<JSONObject> pollRequestMessage = new JsonObjectRequest(Request.Method.POST,
                EngageConstants.IN_APP_POLL_URL,
                pollRequest.toJson(),
                new Response.Listener() {
                    @Override
                    public final void onResponse(Object response) {
                        JSONObject resp = (JSONObject) response;
                        String format = "In app notification response JSON=%s";
                        String.format(Locale.US, format, resp);

                        // Update the polled date.
                        PreferencesCache.getInstance(activity).updateLastPolledDate();

                        // The polled date is updated before this null check, so even an empty
                        // response counts as a poll.
                        if (resp == null)
                            return;

                        try {
                            // getInt throws JSONException when statusCode is missing or not
                            // numeric, and the catch below logs it; other codes are ignored.
                            int statusCode = resp.getInt("statusCode");
                            if (statusCode == 202 || statusCode == 200) {
                                InAppNotificationResponse inAppResponse = InAppNotificationResponse.parse(resp);

                                if (inAppResponse != null)
                                    InAppNotificationService.applyPollingSettings(activity, inAppResponse);
                            }
                        } catch (JSONException e) {
                            format = "Error processing InAppResponse JSON=%s";
                            String.format(Locale.US, format, resp);
                            Log.w("ENGAGE-InAppNotifSvc", "Error processing InAppResponse");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                // Errors of type NoConnectionError return before the polled date is updated.
                boolean isNoConnection = error instanceof NoConnectionError;
                // With no connection, the last polled date is left as it was.
                if(isNoConnection)
                    return;

                // Update the polled date.
                PreferencesCache.getInstance(activity).updateLastPolledDate();

                // Verify the network response is not null before using it.
                if(error == null || error.networkResponse == null)
                    return;

                String format = "Error polling in app notifications. Response=%s";
                String.format(Locale.US, format, error.getMessage());
                Log.w("ENGAGE-InAppNotifSvc", "Error polling for in app notifications");

                int code = error.networkResponse.statusCode;
                // A 401 clears the stored token, and the first one enqueues this same task
                // again. A further 401 ends the cycle.
                if (code == 401) {
                    // Remove the token from prefs and attempt to poll again.
                    PreferencesCache.getInstance(activity).removePref("authToken");
                    // The post-increment compares the old value. The first 401 sees 0, re-enqueues
                    // and leaves 1; the second sees 1 and does nothing.
                    if (unauthorizedCount++ == 0) {
                        // The task wraps this same instance, so unauthorizedCount carries over to
                        // the retried run.
                        Engage.Task t = new Engage.Task(InAppPollingTask.this);
                        t.type = EngageConstants.EventType.IN_APP_POLLING;
                        Engage.enqueue(t);
                    }
                }
            }
        }) {
            @Override
            public final Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Runs when Volley sends the request, so it reads the token stored at that moment,
                // formatted as the type, a space, then the access token.
                String auth = String.format("%s %s", PreferencesCache.getInstance(activity).getAuthToken().tokenType,
                        PreferencesCache.getInstance(activity).getAuthToken().accessToken);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        pollRequestMessage.setRetryPolicy(EngageUtil.createShortRetryPolicy());

        // Adding to the shared queue sends the request asynchronously; run returns before any
        // callback fires.
        ApiHelper.getInstance(activity)
                .getRequestQueue()
                .add(pollRequestMessage);
    }
}
