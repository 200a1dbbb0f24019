// Stand-in for the Play install referrer's ReferrerDetails; setReferrer is the host's part (what the store would know).
package com.android.installreferrer.api;

public class ReferrerDetails {
    private static volatile String storeReferrer;
    private final String installReferrer;

    /**
     * Takes the referrer string itself, whereas the library's constructor takes a Bundle.
     */
    public ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    /** Host/test: the referrer the store reports for this install; null means the service is unsupported. */
    public static void setReferrer(String referrer) {
        storeReferrer = referrer;
    }

    public static String getReferrer() {
        return storeReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
