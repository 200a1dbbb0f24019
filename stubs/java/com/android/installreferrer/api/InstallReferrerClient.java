// Stand-in for InstallReferrerClient: connects when the host has set a referrer (ReferrerDetails.setReferrer), else answers FEATURE_NOT_SUPPORTED.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    private volatile String referrer;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        // Answers synchronously on the calling thread, where the library answers once the Play
        // Store service binds; onInstallReferrerServiceDisconnected is never called here.
        referrer = ReferrerDetails.getReferrer();
        listener.onInstallReferrerSetupFinished(referrer != null
                ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public boolean isReady() {
        return referrer != null;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        String value = referrer;
        if (value == null) {
            throw new IllegalStateException("Service not connected");
        }
        return new ReferrerDetails(value);
    }

    public void endConnection() {
        referrer = null;
    }

    public interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
        int DEVELOPER_ERROR = 3;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
