/*
 * Handles the Dismiss button of the update prompt that SmartLinkFetchTask builds. It queues a
 * dismiss click for tracking and tells the listener that the link was not delivered because the
 * app version is too old.
 */
package com.cybemex.engage;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

final class DismissClickListener implements DialogInterface.OnClickListener {

    private final static String TAG = "ENGAGE-SmartLinkImpl";

    final SmartLinkImpl impl;
    final SmartLink smartLink;
    final SmartLinkListener listener;
    final Uri uri;

    DismissClickListener(SmartLinkImpl impl, SmartLink smartLink, SmartLinkListener listener, Uri uri) {
        this.impl = impl;
        this.smartLink = smartLink;
        this.listener = listener;
        this.uri = uri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // trackClick only enqueues a task, so the listener below is told at once and does not wait
        // for the click request to finish.
        impl.trackClick(smartLink, EngageConstants.UpdateAction.PROMPT_TO_UPDATE_DISMISS, EngageConstants.DeferredLinkType.NONE);
        listener.onResult(smartLink, new SmartLinkResult(SmartLinkResult.ErrorType.INCOMPATIBLE_VERSION, "Incompatible version", uri));
        String.format(Locale.US, "Incompatible version - Client Version: %s, SmartLink Minimum Client Version: %s",
                EngageUtil.getAppVersion(impl.context), smartLink.getMinimumClientVersion());
        Log.i(TAG, "Incompatible version");
    }

}
