package com.cybemex.engage;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * Queries the install referrer client for referral details.
 */
final class InstallReferrerHelper implements c.a.a.a.c_2, InstallReferrerProvider {
    /**
     * Created with the first context passed in. Contexts from later calls are ignored.
     */
    private static InstallReferrerProvider instance;

    private final Context context;
    private final c.a.a.a.a_2 referrerClient;
    private volatile boolean setupFinished;

    private InstallReferrerHelper(Context context) {
        this.context = context;

        referrerClient = c.a.a.a.a_2.d(context)
                .a();
        // Passes this as the listener. setupFinished stays false until b runs.
        referrerClient.e(this);
    }

    public static InstallReferrerProvider getInstance(Context context) {
        if(instance == null) {
            instance = new InstallReferrerHelper(context);
        }

        return instance;
    }

    @Override
    public void c() {
    }

    @Override
    public void b(int responseCode) {
        String message = "";

        if(responseCode == 2) {
            message = "Install referrer API not supported";
        } else if(responseCode == 1) {
            message = "Install referrer service not available";
        } else if(responseCode == 3) {
            message = "Install referrer service not available. Developer error";
        } else if(responseCode == 0) {
            message = "Install referrer service connected";
        }

        // Set for every response code, so getInstallReferrer stops waiting even when setup failed.
        setupFinished = true;

        String format = "InstallReferrerClient setup finished. StatusCode=%s, Message=%s";
        String.format(format, responseCode, message);

        // Only non-zero codes warn. A code outside 0 to 3 warns with an empty message.
        if(responseCode != 0) {
            Log.w("ENG-InstallReferrerSvc", message);
        }
    }

    /**
     * Sleeps on the calling thread for up to 5000 ms, at most 50 checks of 100 ms each.
     */
    @Override
    public c.a.a.a.d_2 getInstallReferrer() {
        c.a.a.a.d_2 response = null;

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
            timeout += delay;
        }

        // Reached after the wait even if setup never finished. response stays null unless c() is
        // true and b() returns normally.
        if(referrerClient.c()) {
            try {
                response = referrerClient.b();
            } catch (RemoteException e) {
                Log.e("ENG-InstallReferrerSvc", "Error retrieving install referrer details");
            }
            referrerClient.a();
        } else {
            Log.w("ENG-InstallReferrerSvc", "Install referrer client is unable to connect to Google Play");
        }

        return response;
    }
}
