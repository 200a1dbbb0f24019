/*
 * Wraps the Play install referrer client behind InstallReferrerProvider. Construction starts the
 * connection with this object as the listener, and the setup callback sets a volatile flag.
 * getInstallReferrer polls that flag in 100 ms steps for up to 5000 ms, then reads the details and
 * closes the connection. The single instance is created lazily on the first getInstance call.
 */
package com.cybemex.engage;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Queries the install referrer client for referral details.
 */
final class InstallReferrerHelper implements InstallReferrerStateListener, InstallReferrerProvider {
    private static InstallReferrerProvider instance;

    private final Context context;
    private final InstallReferrerClient referrerClient;
    /**
     * Volatile so that a write from the setup callback is seen by the waiting loop in
     * getInstallReferrer.
     */
    private volatile boolean setupFinished;

    private InstallReferrerHelper(Context context) {
        this.context = context;

        referrerClient = InstallReferrerClient.newBuilder(context)
                .build();
        // Passes this as the listener. setupFinished stays false until
        // onInstallReferrerSetupFinished runs.
        referrerClient.startConnection(this);
    }

    public static InstallReferrerProvider getInstance(Context context) {
        // Not synchronized. The context passed on the first call is kept for every later call.
        if(instance == null) {
            instance = new InstallReferrerHelper(context);
        }

        return instance;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Stays empty for a response code that is not matched below, and is then logged as an
        // empty warning.
        String message = "";

        if(responseCode == InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
            message = "Install referrer API not supported";
        } else if(responseCode == InstallReferrerResponse.SERVICE_UNAVAILABLE) {
            message = "Install referrer service not available";
        } else if(responseCode == InstallReferrerResponse.DEVELOPER_ERROR) {
            message = "Install referrer service not available. Developer error";
        } else if(responseCode == InstallReferrerResponse.OK) {
            message = "Install referrer service connected";
        }

        // Set for every response code, failures included, so a waiting getInstallReferrer stops
        // early whether or not the client became ready.
        setupFinished = true;

        String format = "InstallReferrerClient setup finished. StatusCode=%s, Message=%s";
        String.format(format, responseCode, message);

        if(responseCode != InstallReferrerResponse.OK) {
            Log.w("ENG-InstallReferrerSvc", message);
        }
    }

    @Override
    public ReferrerDetails getInstallReferrer() {
        ReferrerDetails response = null;

        int timeout = 0;
        int threshold = 5000;
        int delay  = 100;

        // Wait up to five seconds for the setup callback.
        while (!setupFinished && timeout < threshold) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                Log.e("ENG-InstallReferrerSvc", "Error waiting for install referrer service", e);
            }
            // Counts sleep time only, so with 100 ms steps the loop runs at most 50 times. An
            // interrupted sleep still advances the count.
            timeout += delay;
        }

        // Reached after the wait even if setup never finished. response stays null unless the
        // client is ready and getInstallReferrer returns normally.
        if(referrerClient.isReady()) {
            try {
                response = referrerClient.getInstallReferrer();
            } catch (RemoteException e) {
                Log.e("ENG-InstallReferrerSvc", "Error retrieving install referrer details");
            }
            // The connection ends after one read, so a later call finds the client not ready and
            // returns null.
            referrerClient.endConnection();
        } else {
            Log.w("ENG-InstallReferrerSvc", "Install referrer client is unable to connect to Google Play");
        }

        return response;
    }
}
