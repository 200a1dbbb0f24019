/*
 * Declares the install, update and install-referrer tracking calls that AppInstallService
 * implements.
 */
package com.cybemex.engage;

interface InstallHandler {
    void trackInstall(SmartLinkListener listener);
    void trackUpdate(SmartLinkListener listener, boolean checkDeferredDeeplink);
    void trackInstallReferrer(String referrerString);
}
