package com.cybemex.engage;

/**
 * Processes the pending SmartLink for a listener, and tracks a deferred deeplink click.
 */
interface ResponseCallback {

    void processPendingSmartLink(SmartLinkListener listener);

    void trackDeferredDeeplink(SmartLink smartLink);
}
