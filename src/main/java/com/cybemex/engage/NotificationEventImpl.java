/*
 * Sends delivery receipts as authenticated POST requests through the shared Volley queue, and
 * keeps failed ones in a JSON map stored in preferences under "eventQueue" for later resends.
 * queue hands an event to the job service. send, allowed only on the thread named "DRJobContext",
 * wraps the event in a SendRunnable and enqueues it as an Engage task; the runnable then builds
 * and submits the request. The success and error listeners decide per response whether to store
 * the event for retry, drop it once its retry count exceeds 5, or re-enqueue it after clearing the
 * auth token on a 401. retryQueued reads the stored map, clears it and resends every entry.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class NotificationEventImpl implements NotificationEventSender {

    /**
     * Carries one event to the network when the Engage task queue runs it. Its listeners change
     * this same event instance's retry count, and that instance is what gets stored or re-sent.
     */
    private final static class SendRunnable implements Runnable {

        private final Context context;

        private final NotificationEvent notificationEvent;

        private final NotificationEventImpl notificationEventImpl;

        SendRunnable(NotificationEventImpl notificationEventImpl, final Context context, final NotificationEvent notificationEvent) {
            this.notificationEventImpl = notificationEventImpl;
            this.context = context;
            this.notificationEvent = notificationEvent;
        }

        @Override
        public final void run() {
            final RequestQueue requestQueue = ApiHelper.getInstance(context).getRequestQueue();

            // The body is built from toJson at run time, so a resent event carries its current
            // retry count and receivedDate.
            final Request request = new AuthenticatedRequest(this, EngageConstants.DELIVERY_URL, notificationEvent.toJson(),
                    new SuccessListener(this), new ErrorListener(this, this));

            String.format("Sending DR - URL: %s, Request=%s", EngageConstants.DELIVERY_URL, notificationEvent.toJson());

            // Volley's retry policy works inside a single attempt; the retry counter on the event
            // is separate and counts whole resends.
            request.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());
            requestQueue.add(request);
        }

        /**
         * A response delivered here can still count as a failure: only a body statusCode of 200 is
         * success, and anything else goes down the retry path.
         */
        final static class SuccessListener implements Response.Listener {

            private final SendRunnable sendRunnable;

            SuccessListener(SendRunnable sendRunnable) {
                this.sendRunnable = sendRunnable;
            }

            @Override
            public final void onResponse(final Object respObject) {

                final JSONObject responseJson = (JSONObject) respObject;
                try {
                    // optInt gives 0 when statusCode is missing, so a body without it is treated
                    // as a failure and queued.
                    if (responseJson.optInt("statusCode") == 200) {
                        String.format("DR sent successfully: %s", responseJson);
                    } else if (sendRunnable.notificationEvent.retry > 5) {
                        String.format("DR: %s has already been retried 5 times. Dropping DR", sendRunnable.notificationEvent.getKey());
                    } else {
                        sendRunnable.notificationEvent.retry++;
                        // The stored map is read, the event is added only if its key is absent,
                        // and the whole map is written back.
                        final Map<String, NotificationEvent> eventQueue = loadQueue(sendRunnable.context);
                        final String eventKey = sendRunnable.notificationEvent.getKey();

                        // An entry already stored under this key is left as it is.
                        if (!eventQueue.containsKey(eventKey)) {
                            eventQueue.put(eventKey, sendRunnable.notificationEvent);
                        } else {
                            String.format(Locale.US, "DR: %s already exists in retry queue. Not adding to retry queue", eventKey);
                        }

                        final JSONObject queueJson = new JSONObject();

                        // Each entry is serialised on its own, so an event that fails is logged
                        // and skipped without losing the others.
                        for (final String key : eventQueue.keySet()) {
                            try {
                                final NotificationEvent notificationEvent = eventQueue.get(key);
                                queueJson.put(key, notificationEvent.toJson());
                            } catch (final Exception e) {
                                Log.e("ENGAGE-NotifEventImpl", "Error adding DR to the queue", e);
                            }
                        }

                        // This key must match the one read by loadQueue and cleared by
                        // retryQueued.
                        PreferencesCache.getInstance(sendRunnable.context).putString("eventQueue", queueJson.toString());
                    }

                } catch (Exception e) {
                    Log.e("ENGAGE-NotifEventImpl", "Error sending DR", e);
                }
            }

        }

        /**
         * runnable is the same SendRunnable passed twice: once for access to its fields, and once
         * as the task to re-enqueue after a 401.
         */
        static final class ErrorListener implements Response.ErrorListener {

            private final SendRunnable sendRunnable;

            private final Runnable runnable;

            ErrorListener(SendRunnable sendRunnable, Runnable runnable) {
                this.sendRunnable = sendRunnable;
                this.runnable = runnable;
            }

            @Override
            public final void onErrorResponse(final VolleyError volleyError) {
                Log.w("ENGAGE-NotifEventImpl", String.format(Locale.US, "Delivery Receipt failed Error=%s", volleyError.getMessage()));

                // Only errors of these two types, or those without a network response, are queued
                // for retry.
                // Any other error is never requeued.
                if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError || volleyError.networkResponse == null) {

                    if (sendRunnable.notificationEvent.retry > 5) {
                        String.format("DR: %s has already been retried 5 times. Dropping DR", sendRunnable.notificationEvent.getKey());
                    } else {
                        sendRunnable.notificationEvent.retry++;
                        // Same store steps as the success listener's failure branch; change both
                        // together if the queue format changes.
                        final Map<String, NotificationEvent> eventQueue = loadQueue(sendRunnable.context);
                        final String eventKey = sendRunnable.notificationEvent.getKey();

                        if (!eventQueue.containsKey(eventKey)) {
                            eventQueue.put(eventKey, sendRunnable.notificationEvent);
                        } else {
                            String.format(Locale.US, "DR: %s already exists in retry queue. Not adding to retry queue", eventKey);
                        }

                        final JSONObject queueJson = new JSONObject();

                        for (final String key : eventQueue.keySet()) {
                            try {
                                final NotificationEvent notificationEvent = eventQueue.get(key);
                                queueJson.put(key, notificationEvent.toJson());
                            } catch (final Exception e) {
                                Log.e("ENGAGE-NotifEventImpl", "Error adding DR to the queue", e);
                            }
                        }

                        PreferencesCache.getInstance(sendRunnable.context).putString("eventQueue", queueJson.toString());
                    }
                } else {
                    // An error that carries an HTTP response reaches here. Only a 401 leads to
                    // another attempt; a 500, for example, drops the receipt.
                    String.format("Error sending DR Error=%s", volleyError.toString());

                    // The cached token is removed before the same runnable is re-enqueued. The
                    // re-send counts as a retry, so it ends after 5 like the path above.
                    if (volleyError.networkResponse.statusCode == 401) {
                        PreferencesCache.getInstance(sendRunnable.context).removePref("authToken");
                        if (sendRunnable.notificationEvent.retry <= 5) {
                            sendRunnable.notificationEvent.retry++;
                            // This resend is enqueued straight away instead of waiting for
                            // retryQueued, and is not written to the stored queue.
                            final Engage.Task task = new Engage.Task(runnable);
                            task.type = EngageConstants.EventType.DELIVERY_RECEIPT;
                            Engage.enqueue(task);
                        }
                    }

                }
            }

        }

        /**
         * Volley reads getHeaders when it performs the request, so the auth token is fetched at
         * send time, not when the request object is built.
         */
        final static class AuthenticatedRequest extends JsonObjectRequest {

            private final SendRunnable sendRunnable;

            AuthenticatedRequest(SendRunnable sendRunnable, final String url, final JSONObject params, final Response.Listener listener,
                  final Response.ErrorListener errorListener) {

                super(Request.Method.POST, url, params, listener, errorListener);
                this.sendRunnable = sendRunnable;
            }

            @Override
            public final Map<String, String> getHeaders() {
                final Map<String, String> headers = new HashMap<String, String>();
                // The value is tokenType and accessToken joined by one space; for example, type
                // "Bearer" and token "abc" give "Bearer abc".
                headers.put("Authorization", String.format("%s %s", PreferencesCache.getInstance(sendRunnable.context).getAuthToken().tokenType, PreferencesCache.getInstance(sendRunnable.context).getAuthToken().accessToken));
                headers.put("User-Agent", WebSettings.getDefaultUserAgent(sendRunnable.context));
                headers.put("Accept-Language", EngageUtil.getLocale());
                return headers;
            }

        }

    }

    /**
     * Rebuilds the stored map into events keyed by their own getKey. Any parse error discards the
     * whole read and returns an empty map, as does a missing or empty preference. A stored "{}"
     * has a null names(), which also lands in the catch and yields an empty map.
     */
    static Map<String, NotificationEvent> loadQueue(final Context context) {
        final Map<String, NotificationEvent> eventQueue = new HashMap<String, NotificationEvent>();

        if(!TextUtils.isEmpty(PreferencesCache.getInstance(context).getString("eventQueue"))){
            try {
                final String queueStr = PreferencesCache.getInstance(context).getString("eventQueue");

                final JSONObject queueJson = new JSONObject(queueStr);
                for (int i = 0; i < queueJson.names().length(); i++) {
                    final NotificationEvent de = NotificationEvent.fromJson(context, queueJson.getJSONObject(queueJson.names().getString(i)));
                    eventQueue.put(de.getKey(), de);
                }
                return eventQueue;
            } catch (Exception e) {
                Log.e("ENGAGE-NotifEventImpl", "Error getting failed DR from queue ", e);
            }
        }

        return new HashMap<String, NotificationEvent>();
    }

    /**
     * Tags the runnable as a DELIVERY_RECEIPT task; the network call happens later, when the
     * Engage task queue runs it.
     */
    private void sendReceipt(final Context context, final NotificationEvent event) {
        final Engage.Task task = new Engage.Task(new SendRunnable(this, context, event));
        task.type = EngageConstants.EventType.DELIVERY_RECEIPT;
        Engage.enqueue(task);
    }

    @Override
    public final void queue(final Context context, final NotificationEvent notificationEvent) {
        String.format("Queuing DR Key=%s", notificationEvent.getKey());

        NotificationEventJobIntentService.enqueueEvent(context, notificationEvent);
    }

    @Override
    public final void retryQueued(final Context context) {

        final Map<String, NotificationEvent> deliveryReceipQueue = loadQueue(context);
        if ( deliveryReceipQueue.size() > 0 ) {
            // Cleared before the resends, so a receipt that fails again is kept in the new queue.
            PreferencesCache.getInstance(context).removePref("eventQueue");
            // Each pass takes the head key, resends that event and removes it from both the list
            // and the map, until the list is empty.
            final List<String> deliveryReceiptKeys = new ArrayList<>(deliveryReceipQueue.keySet());
            while (deliveryReceiptKeys.size() > 0) {
                final String key = deliveryReceiptKeys.get( 0 );
                final NotificationEvent failedEvent = deliveryReceipQueue.get(key);
                String.format("Retrying DR=%s", key);
                // receivedDate is reset to now for each resend, while sentDate and retry keep
                // their stored values.
                failedEvent.receivedDate = EngageUtil.getLocalTime();
                sendReceipt(context, failedEvent);
                deliveryReceiptKeys.remove(0);
                deliveryReceipQueue.remove(key);
            }
        }
    }

    @Override
    public final void send(final Context context, final NotificationEvent notificationEvent) {

        // Only a thread named exactly "DRJobContext" may send. From any other thread, such as the
        // main thread, the call logs and throws RuntimeException.
        if ("DRJobContext".equals(Thread.currentThread().getName())) {
            String.format("Sending DR Key=%s", notificationEvent.getKey());

            sendReceipt(context, notificationEvent);
        } else {
            final String errMsg = "Notification events can only be send from a JobIntentService";
            Log.e("ENGAGE-NotifEventImpl", errMsg);
            throw new RuntimeException(errMsg);
        }
    }
}
