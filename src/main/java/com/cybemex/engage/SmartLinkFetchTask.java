/*
 * Turns an incoming intent into a SmartLink by POSTing a request built from it through the shared
 * Volley queue, then reports the outcome to the listener. A 200 status in the JSON body yields a
 * SmartLink, which is also saved as the first SmartLink. If the client is older than the link's
 * minimum version and the link asks for a prompt, an update dialog is posted instead, and its
 * Update or Dismiss listener reports later. Every answer, success or error, clears the shared
 * SmartLinkImpl.processing flag.
 */
package com.cybemex.engage;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SmartLinkFetchTask implements Runnable {

    private final static String TAG = "ENGAGE-SmartLinkImpl";

    final SmartLinkImpl impl;
    final Intent intent;
    final SmartLinkListener listener;
    /**
     * Holds this task so the anonymous error listener, where `this` is the listener, can
     * re-enqueue the same task object after a 401.
     */
    final Runnable self;
    /**
     * 401 answers this task has had. Only the first one re-enqueues it.
     */
    int unauthorizedCount;

    SmartLinkFetchTask(SmartLinkImpl impl, Intent intent, SmartLinkListener listener) {
        this.impl = impl;
        this.intent = intent;
        this.listener = listener;
        this.self = this;
    }

    @Override
    public void run() {
        // The request and its referrer are built again on each run, so a re-enqueued run rebuilds
        // them from the same intent.
        final SmartLinkRequest request = impl.buildRequest(intent);

        RequestQueue requestQueue = ApiHelper.getInstance(impl.context).getRequestQueue();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, EngageConstants.SMARTLINK_URL, request.buildJson(impl.context), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The flag is cleared before any listener call, so threads polling it stop waiting
                // even if the result handling below throws.
                SmartLinkImpl.processing = false;
                // The status is read from the response body. optInt returns 0 when statusCode is
                // missing, which sends the answer to the server error branch.
                if(response.optInt("statusCode") == 200) {
                    Uri uri = intent.getData();
                    Log.i(TAG, "Processing SmartLink");
                    String.format(Locale.US, "Processing SmartLink response: %s", response);
                    SmartLink smartLink = new SmartLink(response, request.referrer);
                    PreferencesCache.getInstance(impl.context).setFirstSmartLink(response.toString());

                    // Both versions go through parseVersion and are compared as numbers, so the
                    // client counts as outdated only when its number is strictly smaller.
                    long clientVersion = EngageUtil.parseVersion(EngageUtil.getAppVersion(impl.context));
                    long smartLinkMin = EngageUtil.parseVersion(smartLink.getMinimumClientVersion());

                    // The prompt needs all five conditions: a store URL, a minimum version, an
                    // older client, the prompt flag and a message. If any one fails, the link is
                    // delivered as a success.
                    if(!TextUtils.isEmpty(smartLink.getStoreUrl()) && !TextUtils.isEmpty(smartLink.getMinimumClientVersion())
                            && clientVersion < smartLinkMin && smartLink.isPromptToUpdate() && !TextUtils.isEmpty(smartLink.getUpdatePromptMessage())) {
                        Log.i(TAG, "Prompting user to update their app");
                        try {
                            //show update prompt
                            AlertDialog.Builder builder = new AlertDialog.Builder(impl.context, StyleResources.alertDialogStyleResId);
                            builder.setTitle(EngageUtil.getAppName(impl.context));
                            builder.setMessage(smartLink.getUpdatePromptMessage());
                            // The dialog cannot be cancelled, so the user must press Update or
                            // Dismiss, and that button's listener reports the result.
                            builder.setCancelable(false);

                            builder.setPositiveButton("Update", new UpdateClickListener(impl, smartLink, listener, uri));
                            builder.setNegativeButton("Dismiss", new DismissClickListener(impl, smartLink, listener, uri));

                            // The dialog is shown through a handler on the main looper, so it
                            // appears on the UI thread whichever thread runs this callback.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable showDialogTask = new ShowDialogTask(impl, builder);
                            mainHandler.post(showDialogTask);
                        } catch(Exception e) {
                            listener.onResult(smartLink, new SmartLinkResult(SmartLinkResult.ErrorType.PROMPT_TO_UPDATE_FAILED, "Prompt to updated failed", uri));
                            Log.i(TAG, "Prompt to update failed");
                        }
                    } else {
                        listener.onResult(smartLink, null);
                    }
                } else {
                    Log.w(TAG, "Failed to retrieve SmartLink");
                    // A non-200 body reaches the listener with no SmartLink and a SERVER_ERROR
                    // that carries the intent's data URI.
                    listener.onResult(null, new SmartLinkResult(SmartLinkResult.ErrorType.SERVER_ERROR, "Error retrieving SmartLink. Server error", intent.getData()));
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SmartLinkImpl.processing = false;
                        Log.w(TAG, String.format(Locale.US, "SmartLink request: %s", error.getMessage()));
                        // No connection maps to NO_CONNECTION. A timeout and every other error,
                        // with or without an HTTP response, map to NETWORK_ERROR.
                        if(error instanceof NoConnectionError) {
                            listener.onResult(null, new SmartLinkResult(SmartLinkResult.ErrorType.NO_CONNECTION, "Error retrieving SmartLink. No connection error", intent.getData()));
                        } else if(error instanceof TimeoutError) {
                            listener.onResult(null, new SmartLinkResult(SmartLinkResult.ErrorType.NETWORK_ERROR, "Error retrieving SmartLink. Network error", intent.getData()));
                        } else if(error.networkResponse != null) {

                            Log.i(TAG, "Error retrieving SmartLink");
                            String.format(Locale.US, "Error retrieving SmartLink: %s", error.getMessage());
                            // After a 401 the token is dropped and, the first time, the task
                            // re-enqueued, but the listener still gets a network error for this
                            // attempt.
                            if(error.networkResponse.statusCode == 401) {
                                PreferencesCache.getInstance(impl.context).removePref("authToken");
                                if(unauthorizedCount++ == 0) {
                                    // The re-enqueued task is this same object, so its
                                    // unauthorizedCount carries over to the new run.
                                    Engage.Task task = new Engage.Task(self);
                                    task.type = EngageConstants.EventType.SMARTLINK;
                                    Engage.enqueue(task);
                                }
                            }
                            listener.onResult(null, new SmartLinkResult(SmartLinkResult.ErrorType.NETWORK_ERROR, "Error retrieving SmartLink. Network error", intent.getData()));
                        } else {
                            listener.onResult(null, new SmartLinkResult(SmartLinkResult.ErrorType.NETWORK_ERROR, "Error retrieving SmartLink. Network error", intent.getData()));
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // The header value is "<tokenType> <accessToken>", for example "Bearer abc". It is
                // read from the stored token each time Volley asks for headers, not when the
                // request object is created.
                headers.put("Authorization", String.format("%s %s", PreferencesCache.getInstance(impl.context).getAuthToken().tokenType, PreferencesCache.getInstance(impl.context).getAuthToken().accessToken));
                headers.put("User-Agent", WebSettings.getDefaultUserAgent(impl.context));
                headers.put("Accept-Language", EngageUtil.getLocale());
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());
        requestQueue.add(jsonObjectRequest);
    }

}
