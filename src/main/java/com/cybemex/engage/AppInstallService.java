/*
 * Reports app installs and updates to the SmartLink install endpoint and keeps in PreferencesCache
 * the state needed to retry them. trackInstallReferrer only stores things: a request parsed from
 * the referrer string, the pending and first SmartLink, and an "appInstall" snapshot. trackInstall
 * sends the stored install and update requests, and trackUpdate sends a newly built update
 * request. Each send is wrapped in a TrackRunnable and queued as an APP_INSTALL Engage task, which
 * POSTs the request JSON through Volley with auth headers. TrackResponseListener and
 * TrackErrorListener handle the outcome, and store the request again for a later try while its
 * retry count is below five.
 */
package com.cybemex.engage;

import android.content.Context;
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
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles tracking App Installs and Updates.
 */
final class AppInstallService implements InstallHandler {
    /**
     * The runnables and listeners read this through service to reach PreferencesCache, ApiHelper
     * and the default user agent.
     */
    final Context context;

    AppInstallService(final Context context) {
        this.context = context;
    }

    /**
     * Sends the stored install request, if there is one, with the caller's listener. It then sends
     * any stored update request with no listener, so only the install send can hand a SmartLink
     * back to the caller. The two are queued as separate tasks in that order, and nothing is sent
     * when neither is stored.
     */
    @Override
    public final void trackInstall(final SmartLinkListener listener) {
        final AppInstallTrackingRequest installRequest = PreferencesCache.getInstance(context).getAppInstallRequest(context, true);
        if (installRequest != null) {
            trackRequest(installRequest, listener);
        }

        final AppInstallTrackingRequest updateRequest = PreferencesCache.getInstance(context).getAppUpdateRequest(context);
        if (updateRequest != null) {
            String.format(Locale.US, "Submitting throttled App Update Request=%s", updateRequest.toJson());
            // With a null listener, TrackResponseListener skips the listener and onLoaded handling
            // for this send but still stores any returned SmartLink as the first one.
            trackRequest(updateRequest, null);
        }
    }

    /**
     * Builds a fresh UPDATE request instead of reading a stored one, and passes checkDeepLink
     * through to it unchanged.
     */
    @Override
    public final void trackUpdate(final SmartLinkListener listener, final boolean checkDeepLink) {
        // The pending SmartLink is taken here. It may be null, in which case the update is
        // reported as Organic.
        final SmartLink pendingSmartLink = PreferencesCache.getInstance(context).getPendingSmartLink(true);
        trackRequest(new AppInstallTrackingRequest(context, LifecycleEvent.UPDATE, pendingSmartLink, checkDeepLink), listener);
    }

    /**
     * Sends nothing. It only parses the referrer into a request, stores it and the related
     * SmartLink state in PreferencesCache, and sets processedInstallReferrer to true.
     */
    @Override
    public final void trackInstallReferrer(String referrer) {
        AppInstallTrackingRequest request = new AppInstallTrackingRequest(context, referrer);
        // A null or empty userId skips the referrer-user step entirely.
        if (!TextUtils.isEmpty(request.userId)) {
            // A non-UUID userId is not stored as the referrer user; the request is still saved.
            try {
                PreferencesCache.getInstance(context).setReferrerUserId(UUID.fromString(request.userId));
            } catch (IllegalArgumentException e) {
                Log.w("ENGAGE-AppInstallServic", "Install referrer userId is not a UUID");
            }
        }

        // When the request does not ask for a deferred deep-link check, the referrer's own link
        // data becomes both the pending and the first SmartLink, stored as the same JSON string.
        // Otherwise both are left as they were.
        if (!request.checkDeferredDeeplink) {
            SmartLink smartLink = new SmartLink(request);
            String data = smartLink.toJson().toString();
            PreferencesCache.getInstance(context).setPendingSmartLink(data);
            PreferencesCache.getInstance(context).setFirstSmartLink(data);
        }
        Log.i("ENGAGE-AppInstallServic", "Saving app install request");
        String.format(Locale.US, "Saving app install request=%s", new Object[]{request.toJson()});
        // The request is stored before the processed flag is set, so if storing throws,
        // processedInstallReferrer stays unset.
        PreferencesCache.getInstance(context).setAppInstallRequest(request);
        PreferencesCache.getInstance(context).putBoolean("processedInstallReferrer", true);

        // Store the install details from the referrer request
        final PreferencesCache prefCache = PreferencesCache.getInstance(context);
        // This separate snapshot under "appInstall" is what Engage's config receives through
        // onLoaded after a successful send. A null action defaults to DEEPLINK and a null
        // fallback to WEB.
        final AppInstallRequest appInstall = new AppInstallRequest();
        final ActionType action = request.action;
        appInstall.action = action == null ? ActionType.DEEPLINK : action;
        appInstall.campaign = request.campaign;
        appInstall.channel = request.channel;
        appInstall.client = request.client;
        appInstall.data = request.data;
        appInstall.deeplink = request.deeplink;
        final LaunchTarget fallback = request.fallback;
        appInstall.fallback = fallback == null ? LaunchTarget.WEB : fallback;
        appInstall.fallbackUrl = request.fallbackUrl;
        appInstall.installDate = request.installDate;
        appInstall.maximumClientVersion = request.maximumClientVersion;
        appInstall.minimumClientVersion = request.minimumClientVersion;
        appInstall.installType = request.installType;
        appInstall.referrer = request.referrer;
        appInstall.smartLinkClickId = request.smartLinkClickId;
        appInstall.smartLinkId = request.smartLinkId;
        appInstall.smartLinkUrl = request.smartLinkUrl;
        appInstall.transactionId = request.transactionId;
        appInstall.utm = request.utm;
        prefCache.putString("appInstall", appInstall.toJson().toString());
    }

    /**
     * Does not send directly. The Engage task queue later runs the TrackRunnable, and the listener
     * may be null.
     */
    private void trackRequest(AppInstallTrackingRequest installRequest, final SmartLinkListener listener) {
        // Enqueue Request
        final Engage.Task task = new Engage.Task(new TrackRunnable(this, installRequest, listener));
        task.type = EngageConstants.EventType.APP_INSTALL;
        Engage.enqueue(task);
    }

    /**
     * Sends an install or update request to the server.
     */
    final static class TrackRunnable implements Runnable {
        /**
         * Holds the service for its context, the request to send and the optional listener. Both
         * nested listeners read all three through this runnable.
         */
        final AppInstallService service;
        final AppInstallTrackingRequest request;
        final SmartLinkListener listener;

        TrackRunnable(final AppInstallService service,
                      final AppInstallTrackingRequest trackRequest, final SmartLinkListener listener) {
            this.service = service;
            this.request = trackRequest;
            this.listener = listener;
        }

        /**
         * Adds the POST to the shared Volley queue and returns at once. The outcome arrives later
         * in one of the two listeners.
         */
        @Override
        public final void run() {
            // Initialize Request Queue
            final RequestQueue requestQueue = ApiHelper.getInstance(service.context).getRequestQueue();
            final String url = EngageConstants.SMARTLINK_INSTALL_URL;

            // Initialize Track Request
            final TrackResponseListener trackResponseListener = new TrackResponseListener(this);
            // This runnable is passed both as the owner and as the retry task. A retry after a 401
            // therefore repeats this same send and builds new headers from whatever token is
            // cached at that time.
            final TrackErrorListener trackErrorListener = new TrackErrorListener(this, this);

            // The JSON body is built from the request each time run executes, so a re-run after
            // incrementRetry sends the request's current fields.
            final AuthorizedJsonRequest trackJsonRequest = new AuthorizedJsonRequest(
                    this, url, request.toJson(), trackResponseListener, trackErrorListener);
            String.format(Locale.US, "Sending App Install Request - URL: %s, Request: %s", url, request.toJson());
            Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Sending App Install Request: %s", request.transactionId));

            // Volley's own retries under this policy happen before either listener is called. The
            // retryCount bookkeeping below counts only sends that failed as a whole.
            trackJsonRequest.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());
            requestQueue.add(trackJsonRequest);
        }

        /**
         * Adds the Authorization, User-Agent and Accept-Language headers to the install POST.
         */
        final static class AuthorizedJsonRequest extends JsonObjectRequest {
            final TrackRunnable trackRunnable;

            AuthorizedJsonRequest(TrackRunnable trackRunnable, String url, JSONObject request,
                                  Response.Listener<JSONObject> trackResponseListener,
                                  Response.ErrorListener trackErrorListener) {
                super(Request.Method.POST, url, request, trackResponseListener, trackErrorListener);
                this.trackRunnable = trackRunnable;
            }

            @Override
            public final Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", String.format("%s %s",
                        PreferencesCache.getInstance(trackRunnable.service.context).getAuthToken().tokenType,
                        PreferencesCache.getInstance(trackRunnable.service.context).getAuthToken().accessToken));

                headers.put("User-Agent", WebSettings.getDefaultUserAgent(trackRunnable.service.context));
                headers.put("Accept-Language", EngageUtil.getLocale());
                return headers;
            }
        }

        /**
         * Handles a failed send. It marks the pending SmartLink as processed, drops the cached
         * token on a 401, and stores the request for a later try.
         */
        final static class TrackErrorListener implements Response.ErrorListener {
            /**
             * The runnable queued again after a 401. run passes the TrackRunnable itself here.
             */
            final Runnable retryTask;
            final TrackRunnable trackRunnable;

            TrackErrorListener(TrackRunnable trackRunnable, Runnable retryTask) {
                this.trackRunnable = trackRunnable;
                this.retryTask = retryTask;
            }

            @Override
            public final void onErrorResponse(VolleyError error) {
                Object[] params = new Object[]{trackRunnable.request.toJson()};
                String.format(Locale.US, "Error tracking App Install Request=%s", params);
                Log.i("ENGAGE-AppInstallServic", "Error tracking App Install Request");
                // Set on every error, so a failed send still counts the pending SmartLink as
                // processed.
                PreferencesCache.getInstance(trackRunnable.service.context).putBoolean("processedPendingSmartLink", true);

                // Only errors that carry an HTTP response are checked for a status code.
                // Connection failures and timeouts go straight to the retry bookkeeping below.
                if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError) && (error != null) && (error.networkResponse != null)) {
                    Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Error sending App Install Request=%s, Error=%s", new Object[]{trackRunnable.request.transactionId, error.toString()}));
                    // On 401 the cached token is dropped and, while the retry count allows, the
                    // send is re-enqueued at once, as well as stored for retry below. The
                    // re-enqueued runnable holds this same request, which incrementRetry then
                    // mutates.
                    if (error.networkResponse.statusCode == 401) {
                        PreferencesCache.getInstance(trackRunnable.service.context).removePref("authToken");
                        if (trackRunnable.request.retryCount < 5) {
                            // Enqueue Request
                            final Engage.Task task = new Engage.Task(retryTask);
                            task.type = EngageConstants.EventType.APP_INSTALL;
                            Engage.enqueue(task);
                        }
                    }
                }

                // For a retryCount of 4, the request returned by incrementRetry is stored again.
                // At 5 or more nothing is stored, and only log lines are written.
                if (trackRunnable.request.retryCount < 5) {
                    final LifecycleEvent currentInstallType = trackRunnable.request.installType;
                    final PreferencesCache prefCache = PreferencesCache.getInstance(trackRunnable.service.context);
                    final AppInstallTrackingRequest request = trackRunnable.request.incrementRetry();
                    // An INSTALL request is saved through setAppInstallRequest. Any other type,
                    // such as UPDATE, is written as JSON under appUpdateRequest.
                    if (currentInstallType == LifecycleEvent.INSTALL) {
                        prefCache.setAppInstallRequest(request);
                    } else {
                        prefCache.putString("appUpdateRequest", request.toJson().toString());
                    }
                } else {
                    Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s", new Object[]{trackRunnable.request.transactionId}));
                    String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s", new Object[]{trackRunnable.request.toJson()});
                }
            }
        }

        final static class TrackResponseListener implements Response.Listener<JSONObject> {
            final TrackRunnable trackRunnable;

            TrackResponseListener(TrackRunnable trackRunnable) {
                this.trackRunnable = trackRunnable;
            }

            @Override
            public final void onResponse(JSONObject response) {
                Object[] params = new Object[]{response};
                String.format(Locale.US, "App Install request completed Response=%s", params);
                try {
                    int statusCode = response.optInt("statusCode");

                    if (statusCode == 200) {
                        // The application version is recorded only after a 200, which marks that
                        // version as tracked.
                        PreferencesCache.getInstance(trackRunnable.service.context).putString("trackedAppVersion", trackRunnable.request.applicationVersion);

                        // A returned smartLink reaches the listener and onLoaded only when a
                        // listener was given. With no listener, the appInstall snapshot is left in
                        // place, but the link is still stored as the first SmartLink.
                        if (response.has("smartLink")) {
                            if (trackRunnable.listener != null) {
                                SmartLink smartLink = new SmartLink(response.getJSONObject("smartLink"), null);
                                // For a SmartLink without an id, the listener gets a SERVER_ERROR
                                // result, and neither onLoaded nor the deferred deep link runs.
                                if (smartLink.getId() == null) {
                                    trackRunnable.listener.onResult(null, new SmartLinkResult(SmartLinkResult.ErrorType.SERVER_ERROR, "Error retrieving pending SmartLinK", null));
                                } else {
                                    AppInstallRequest existingInstallRequest = PreferencesCache.getInstance(trackRunnable.service.context).getAppInstall();
                                    if (existingInstallRequest != null) {
                                        LifecycleEvent installType = existingInstallRequest.getInstallType();

                                        // The snapshot is rebuilt from the server's SmartLink but
                                        // keeps the original install type and date. It is removed
                                        // before onLoaded, so it is delivered once.
                                        existingInstallRequest = new AppInstallRequest(smartLink, existingInstallRequest.getInstallDate());
                                        existingInstallRequest.installType = installType;
                                        PreferencesCache.getInstance(trackRunnable.service.context).removePref("appInstall");
                                        if (Engage.getConfig() != null) {
                                            Engage.getConfig().onLoaded(existingInstallRequest);
                                        }
                                    }

                                    // The listener is told about the link before the deferred
                                    // deep-link job is queued.
                                    trackRunnable.listener.onResult(smartLink, null);
                                    SmartLinkJobIntentService.enqueueDeferredDeeplink(trackRunnable.service.context, smartLink);
                                }
                            }

                            // Read again from the response rather than taken from smartLink, so
                            // the server's raw JSON is what gets stored.
                            PreferencesCache.getInstance(trackRunnable.service.context).setFirstSmartLink(response.getJSONObject("smartLink").toString());
                            String updatedTransactionId = response.optString("transactionId", null);
                            // firstInstallTransactionId is replaced only by a non-null
                            // transactionId that differs from the request's own. An absent one
                            // leaves it unchanged.
                            if (!trackRunnable.request.transactionId.equals(updatedTransactionId) && (updatedTransactionId != null)) {
                                String.format(Locale.US, "Updating %s from OldTransactionId=%s to NewTransactionId=%s", "firstInstallTransactionId", trackRunnable.request.transactionId, updatedTransactionId);
                                PreferencesCache.getInstance(trackRunnable.service.context).putString("firstInstallTransactionId", updatedTransactionId);
                            }
                        } else {
                            // With no smartLink in the response, any stored appInstall snapshot is
                            // removed and then passed to onLoaded unchanged.
                            AppInstallRequest appInstallRequest = PreferencesCache.getInstance(trackRunnable.service.context).getAppInstall();
                            if (appInstallRequest != null) {
                                PreferencesCache.getInstance(trackRunnable.service.context).removePref("appInstall");
                                if (Engage.getConfig() != null) {
                                    Engage.getConfig().onLoaded(appInstallRequest);
                                }
                            }
                        }

                        if (response.has("referrerUserId")) {
                            String referrerUserId = response.getString("referrerUserId");
                            // A referrerUserId that is not a UUID makes fromString throw. The
                            // catch below logs it, the success log is skipped, and
                            // processedPendingSmartLink is still set.
                            PreferencesCache.getInstance(trackRunnable.service.context).setReferrerUserId(UUID.fromString(referrerUserId));
                        }

                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "App Install tracked successfully: %s", trackRunnable.request.transactionId));
                        String.format(Locale.US, "App Install tracked successfully Request=%s ", response);
                    } else if (trackRunnable.request.retryCount < 5) {
                        final LifecycleEvent installType = trackRunnable.request.installType;
                        final PreferencesCache prefCache = PreferencesCache.getInstance(trackRunnable.service.context);
                        final AppInstallTrackingRequest request = trackRunnable.request.incrementRetry();
                        if (installType == LifecycleEvent.INSTALL) {
                            prefCache.setAppInstallRequest(request);
                        } else {
                            prefCache.putString("appUpdateRequest", request.toJson().toString());
                        }
                    } else {
                        Log.i("ENGAGE-AppInstallServic", String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s", new Object[]{trackRunnable.request.transactionId}));
                        String.format(Locale.US, "Failed to track App Install. Max retry count reached, not retrying: %s", new Object[]{trackRunnable.request.toJson()});
                    }
                } catch (Exception e) {
                    Log.e("ENGAGE-AppInstallServic", "Error sending App Install Request", e);
                }

                // Set after every response, whatever the outcome, just as on the error path.
                PreferencesCache.getInstance(trackRunnable.service.context).putBoolean("processedPendingSmartLink", true);
            }
        }
    }
}
