/*
 * Sends notification events, or retries queued ones, as JobIntentService work. enqueueEvent
 * serialises the event to a JSON string in the Intent. onHandleWork parses it back with
 * NotificationEvent.fromJson and passes it to a new NotificationEventImpl. enqueueRetry carries
 * only the action, for which the handler calls retryQueued.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEventJobIntentService extends JobIntentService {

    /**
     * One job id for every enqueue of this service.
     */
    private static final int JOB_ID = 1002;
    /**
     * Action names written by the enqueue methods and compared in onHandleWork; both sides must
     * use the same values.
     */
    private static String SEND_ACTION = "send";
    private static String RETRY_ACTION = "retry";

    static void enqueueRetry(Context context) {
        Intent intent = new Intent();
        intent.putExtra("action", RETRY_ACTION);
        JobIntentService.enqueueWork(context, NotificationEventJobIntentService.class, JOB_ID, intent);
        String.format(Locale.US, "Enqueuing Notification Event Job Id=%d, Action=%s", JOB_ID, RETRY_ACTION);
    }

    static void enqueueEvent(Context context, NotificationEvent event) {
        String action = SEND_ACTION;
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("notification_event", event.toJson().toString());
        JobIntentService.enqueueWork(context, NotificationEventJobIntentService.class, JOB_ID, intent);
        String.format(Locale.US, "Enqueuing Notification Event Job Id=%d, Action=%s", JOB_ID, SEND_ACTION);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Thread.currentThread().setName("DRJobContext");

        String action = intent.getStringExtra("action");
        String.format(Locale.US, "Starting Notification Event Job Id=%d, Action=%s",
                JOB_ID, action);

        NotificationEventSender sender = new NotificationEventImpl();
        if (SEND_ACTION.equals(action)) {
            try {
                // A malformed event string throws JSONException here; it is logged and that event
                // is dropped.
                NotificationEvent event = NotificationEvent.fromJson(this, new JSONObject(intent.getStringExtra("notification_event")));
                sender.send(this, event);
            } catch (JSONException e) {
                Log.e("ENG-NotEvtJobIntService", "Error parsing NotificationEvent", e);
            }
        } else if (RETRY_ACTION.equals(action)) {
            // Retry reads no extras and works on whatever the sender already has queued.
            sender.retryQueued(this);
        } else {
            String.format(Locale.US,
                    "Notification Event Job Id=%s started with invalid Action=%s", JOB_ID, action);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        String.format(Locale.US, "Finalizing Notification Event Job Id=%d", JOB_ID);
    }
}
