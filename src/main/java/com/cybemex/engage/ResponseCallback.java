package com.cybemex.engage;

/**
 * Receives a SmartLinkListener on success and a SmartLink on error.
 */
interface ResponseCallback {

    void onSuccess(SmartLinkListener smartLinkResponseListener);

    void onError(SmartLink errorResponse);
}
