/*
 * Declares a single callback method that receives an AppInstallRequest.
 */
package com.cybemex.engage;

public interface InAppBannerCallback {
    void onLoaded(AppInstallRequest app);
}
