/*
 * Runs SmartLink work for one context. trackClick queues click reports to the click endpoint,
 * processPendingSmartLink handles the first-run install referrer and hands out a link saved during
 * an app update, and buildRequest supplies the referrer for SmartLinkFetchTask. The static
 * processing flag is shared by all instances: the fetch task clears it and waitForProcessing polls
 * it. Network work runs inside Engage.Task objects of type SMARTLINK passed to Engage.enqueue.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SmartLinkImpl implements ResponseCallback {

    private final static String TAG = "ENGAGE-SmartLinkImpl";
    
    final Context context;
    /**
     * Static, so every instance and every fetch task read and write one flag.
     */
    static boolean processing = false;

    public SmartLinkImpl(Context context) {
        this.context = context;
    }

    /**
     * Returns once the task is enqueued. The POST is sent when the queue runs the task, and its
     * outcome only reaches the log.
     */
    final void trackClick(final SmartLink smartLink, final EngageConstants.UpdateAction updateAction, final EngageConstants.DeferredLinkType deferredLinkType) {
        Log.i(TAG, "Processing SmartLink click request");
        Engage.Task task = new Engage.Task(new Runnable() {
            // 401 answers this click has had. Only the first one sends it again.
            int unauthorizedCount;

            @Override
            public void run() {
                final RequestQueue requestQueue = ApiHelper.getInstance(context).getRequestQueue();
	    	    	// The body is rebuilt on every run, so a re-enqueued run sends the same
	    	    	// smartLink, update action and link type again.
	    	    	final SmartLinkClickRequest request = new SmartLinkClickRequest(context, smartLink, updateAction, deferredLinkType);
                // Inside the Volley listeners `this` is the listener, so the runnable is kept here
                // in order to re-enqueue itself after a 401.
                final Runnable self = this;
	        	JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, EngageConstants.SMARTLINK_CLICK_URL, request.buildJson(context), new Response.Listener<JSONObject>() {
	    	            @Override
	    	            public void onResponse(JSONObject response) {
	    	        	Log.i(TAG, "SmartLink click request processed");
	    	        	if(response.optInt("statusCode", 0) == 200) {
	    	        	    Log.i(TAG, "SmartLink Click tracked successfully");
	    	        	    String.format(Locale.US, "SmartLink Click: %s tracked successfully", request.buildJson(context));
	    	        	} else {
	    	        	    Log.i(TAG, "Error tracking SmartLink Click");
	    	        	    String.format(Locale.US, "Error tracking SmartLink Click - %s, Response: %s", request.buildJson(context), response);
	    	        	}
	    	            }
	    	        },
	    	        new Response.ErrorListener() {
	    	            @Override
	    	            public void onErrorResponse(VolleyError error) {
	    	            	Log.w(TAG, String.format(Locale.US, "Tracking SmartLink click failed: %s", error.getMessage()));
	    	            	//No retry on connection or timeout errors
		    	    if(error instanceof NoConnectionError || error instanceof TimeoutError) {
		    	        
		    	    } else if(error.networkResponse != null) {
		    	            	Log.i(TAG, "Error tracking SmartLink Click");
		    	            	String.format(Locale.US, "Error tracking SmartLink Click - %s, Error: %s", request.buildJson(context), error.getMessage());
		    	            	// The stored token is removed before re-enqueueing, so the retry
		    	            	// does not send it again. Only the first 401 re-enqueues; a second
		    	            	// one drops the click.
		    	            	if(error.networkResponse.statusCode == 401) {
		    	            		PreferencesCache.getInstance(context).removePref("authToken");
		    	            		if(unauthorizedCount++ == 0) {
		    	            			Engage.Task task = new Engage.Task(self);
		    	            			task.type = EngageConstants.EventType.SMARTLINK;
		    	            			Engage.enqueue(task);
		    	            		}
		    	            	}
		    	            }
	    	            }
	    	        }) {
	    	        	@Override
	             		  public Map<String, String> getHeaders() {
	             		     return EngageUtil.getAuthHeaders(context);
	             		 }
	    	        };
			jsonObjectRequest.setRetryPolicy(EngageUtil.createDefaultRetryPolicy());
			requestQueue.add(jsonObjectRequest);
	    	    }
	    	});
        task.type = EngageConstants.EventType.SMARTLINK;
        Engage.enqueue(task);
    }

    @Override
    public void processPendingSmartLink(SmartLinkListener listener) {
        AppInstallService service = new AppInstallService(context);
        
        ReferrerDetails appInstallReferrerDetails = null;
        boolean isNewInstall = false;
        // A run counts as a new install only when the referrer has not been processed and no app
        // version is stored. Only then is Google Play asked for the referrer and the install
        // tracked.
        if(!PreferencesCache.getInstance(context).hasProcessedInstallReferrer() && TextUtils.isEmpty(PreferencesCache.getInstance(context).getAppVersion())){
        	appInstallReferrerDetails = InstallReferrerHelper.getInstance(context).getInstallReferrer();
        	isNewInstall = true;
        }
        
        // Stays empty when no referrer details came back, and on a new install
        // trackInstallReferrer still receives that empty string.
        String referrer = "";
        if(appInstallReferrerDetails != null) {
        	referrer = appInstallReferrerDetails.getInstallReferrer();
        } else {
        	Log.w(TAG, "Install referrer not retrieved from Google Play");
        }
        
        if(isNewInstall) {
            service.trackInstallReferrer(referrer);
        } else {
        	Log.i(TAG, "App install already processed");
        }

        int waitTime = 5000;
        boolean referrerReceived = false;
        referrerReceived = PreferencesCache.getInstance(context).getAppInstallRequest(context, false) != null;
        String message = String.format(Locale.US, "Waited %dms for Google Play referrer - %s",
                waitTime, referrerReceived ? "referrer received" : "referrer not received");

        // A pending link is one that UpdateClickListener stored before sending the user to the
        // store. When it is present, it is handed to the listener directly, and the install
        // service is started without the listener.
        SmartLink pendingSmartLink = PreferencesCache.getInstance(context).getPendingSmartLink(true);
        if(pendingSmartLink != null) {
            PreferencesCache.getInstance(context).putBoolean("processedPendingSmartLink", true);
            AppInstallJobIntentService.enqueueInstall(context, null);
            if(listener != null) {
                listener.onResult(pendingSmartLink, null);
            }
            // The click is recorded as an app deferred deep link only after the listener, if any,
            // has the link.
            trackDeferredDeeplink(pendingSmartLink);
        } else {
            // With no pending link, the listener, which may be null, is passed to enqueueInstall
            // instead.
            AppInstallJobIntentService.enqueueInstall(context, listener);
        }
    }

    @Override
    public void trackDeferredDeeplink(SmartLink smartLink) {
    	trackClick(smartLink, EngageConstants.UpdateAction.APP, EngageConstants.DeferredLinkType.APP_DEFERRED_DEEPLINK);
    }

    SmartLinkRequest buildRequest(Intent intent) {
        Uri referrer = null;
        // On API 22 and up, an Activity context supplies the referrer through getReferrer.
        // Otherwise the intent's EXTRA_REFERRER_NAME string is parsed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && context instanceof Activity) {
            referrer = ((Activity)context).getReferrer();
        } else {
            try {
                // Uri.parse throws on null, so a missing extra is caught here and the referrer
                // stays null.
                referrer = Uri.parse(intent.getStringExtra(Intent.EXTRA_REFERRER_NAME));
            } catch(Exception e) {
                Log.i(TAG, "Unable to retrieve SmartLink referrer");
            }
        }
        return new SmartLinkRequest(context, intent, referrer);
    }

    /**
     * Blocks the caller, checking the flag every 100 ms for at most 3000 ms. If the flag clears
     * during the fifth sleep, the loop exits with wait at 500.
     */
    public static void waitForProcessing() {
        //wait some time for SmartLink processing to complete
        int wait = 0;
        int waitTime = 3000;
        while(processing && wait < waitTime) {
            wait += 100;
            try {
                Thread.sleep(100);
            } catch(Exception e) {

            }
        }
        String.format(Locale.US, "Waited Duration=%dms for SmartLink processing to complete", wait);
    }

}
