/*
 * Runs smart link work in the background as JobIntentService jobs. enqueueDeferredDeeplink stores
 * a SmartLink as a JSON string in the Intent, and enqueuePendingSmartLink stores only whether a
 * listener was given. onHandleWork dispatches on the action to trackDeferredDeeplink or
 * processPendingSmartLink on a new SmartLinkImpl. Unknown actions do nothing.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.util.Locale;

import org.json.JSONException;

public class SmartLinkJobIntentService extends JobIntentService {

    /**
     * One job id for every enqueue of this service, distinct from those of the install and
     * notification event services.
     */
    private static final int JOB_ID = 1001;

    static void enqueueDeferredDeeplink(Context context, SmartLink smartlink) {

        String action = "trackDeferredDeeplink";
        Intent intent = new Intent();
        intent.putExtra("action", action);
        // The SmartLink is stored in the Intent as text, and onHandleWork rebuilds it with
        // SmartLink.fromJson.
        intent.putExtra("smartLink", smartlink.toJson().toString());
        JobIntentService.enqueueWork(context, SmartLinkJobIntentService.class, JOB_ID, intent);
        String.format(Locale.US, "Enqueuing SmartLink Job Id=%d, Action=%s", JOB_ID, action);
    }

    static void enqueuePendingSmartLink(Context context, SmartLinkListener listener) {

        String action = "pendingSmartLink";
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("invokeCallback", listener != null);
        JobIntentService.enqueueWork(context, SmartLinkJobIntentService.class, JOB_ID, intent);
        String.format(Locale.US, "Enqueuing SmartLink Job Id=%d, Action=%s", JOB_ID, action);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String action = intent.getStringExtra("action");
        // Pending smart links and deferred deeplinks both go through this same object.
        ResponseCallback sender = new SmartLinkImpl(this);

        String.format(Locale.US, "Starting SmartLink Job Id=%d, Action=%s", JOB_ID, action);
        if ("pendingSmartLink".equals(action)) {
            SmartLinkListener listener = null;
            if(intent.getBooleanExtra("invokeCallback", false)) {
                // The listener is fetched when the job runs, not captured at enqueue time, and may
                // be null.
                listener = Engage.getListener();
            }
            sender.processPendingSmartLink(listener);
        } else if ("trackDeferredDeeplink".equals(action)) {
            try {
                SmartLink smartlink = SmartLink.fromJson(intent.getStringExtra("smartLink"));
                sender.trackDeferredDeeplink(smartlink);
            } catch (JSONException e) {
                // A SmartLink that fails to parse is logged and not tracked, and the job then ends
                // normally.
                Log.e("ENG-SmLnkJobIntService", "Error tracking deferred deeplink. Unable to parse SmartLink", e);
            }
        } else {
            String.format(Locale.US,
                    "SmartLink Job Id=%s started with invalid Action=%s", JOB_ID, action);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        String.format(Locale.US, "Finalizing SmartLink Job Id=%d", JOB_ID);
    }
}
