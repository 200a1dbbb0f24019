/*
 * Reacts to the Update button of the update prompt. The listener is called only when redirecting
 * to the store fails.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

/**
 * Handles the Update button. It records the accept, opens the store URL and saves the link as
 * pending so a later processPendingSmartLink can deliver it.
 */
final class UpdateClickListener implements DialogInterface.OnClickListener {

    private final static String TAG = "ENGAGE-SmartLinkImpl";

    final SmartLinkImpl impl;
    final SmartLink smartLink;
    final SmartLinkListener listener;
    final Uri uri;

    UpdateClickListener(SmartLinkImpl impl, SmartLink smartLink, SmartLinkListener listener, Uri uri) {
        this.impl = impl;
        this.smartLink = smartLink;
        this.listener = listener;
        this.uri = uri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The accept is queued for tracking before the store launch, so it is recorded even if the
        // launch fails.
        impl.trackClick(smartLink, EngageConstants.UpdateAction.PROMPT_TO_UPDATE_ACCEPT, EngageConstants.DeferredLinkType.NONE);
        try {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW);
            updateIntent.setData(Uri.parse(smartLink.getStoreUrl()));
            impl.context.startActivity(updateIntent);

            // The link is stored only after startActivity returns. The cast below needs an
            // Activity context; with any other context it throws after the link is stored, and the
            // catch block runs.
            PreferencesCache.getInstance(impl.context).setPendingSmartLink(smartLink.toJson().toString());
            ((Activity)impl.context).finish();
        } catch(Exception e) {
            String errorMsg = String.format(Locale.US, "Error redirecting user to Google Play. TransactionId=%s, URL=%s",
                    smartLink.getTransactionId(), smartLink.getStoreUrl());
            Log.e(TAG, errorMsg, e);
            // On any failure the listener gets the link with INCOMPATIBLE_VERSION, the same result
            // as pressing Dismiss.
            listener.onResult(smartLink, new SmartLinkResult(SmartLinkResult.ErrorType.INCOMPATIBLE_VERSION, "Incompatible version", uri));
        }
    }

}
