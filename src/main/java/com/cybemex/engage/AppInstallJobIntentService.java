/*
 * Runs install and app-update tracking as background JobIntentService work. enqueueInstall and
 * enqueueAppUpdate put an action name and flags in an Intent. onHandleWork reads them back and
 * calls trackInstall or trackUpdate on a new AppInstallService. The listener itself is not stored
 * in the Intent, only whether one was given, so the handler fetches the current listener from
 * Engage.
 */
package com.cybemex.engage;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.Locale;

public class AppInstallJobIntentService extends JobIntentService {

    /**
     * JobIntentService expects one job id per service class, and both enqueue methods reuse this
     * one.
     */
    private static final int JOB_ID = 1003;

    static void enqueueInstall(Context context, SmartLinkListener listener) {

        String action = "trackInstall";
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("invokeCallback", listener != null);
        JobIntentService.enqueueWork(context, AppInstallJobIntentService.class, JOB_ID, intent);
        String.format(Locale.US, "Enqueuing App Install Job Id=%d, Action=%s", JOB_ID, action);
    }

    static void enqueueAppUpdate(Context context, SmartLinkListener listener, boolean checkPending) {

        String action = "trackAppUpdate";
        Intent intent = new Intent();
        intent.putExtra("action", action);
        intent.putExtra("invokeCallback", listener != null);
        intent.putExtra("checkPendingSmartLink", checkPending);
        JobIntentService.enqueueWork(context, AppInstallJobIntentService.class, JOB_ID, intent);
        String.format(Locale.US, "Enqueuing App Install Job Id=%d, Action=%s", JOB_ID, action);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String action = intent.getStringExtra("action");
        String.format(Locale.US, "Starting App Install Job Id=%d, Action=%s",
                JOB_ID, action);

        InstallHandler sender = new AppInstallService(this);
        SmartLinkListener listener = null;
        if(intent.getBooleanExtra("invokeCallback", false)) {
            // The listener is read when the job runs, so it can differ from the one passed at
            // enqueue time, or be null.
            listener = Engage.getListener();
        }
        if ("trackAppUpdate".equals(action)) {
            // A missing flag counts as true.
            sender.trackUpdate(listener, intent.getBooleanExtra("checkPendingSmartLink", true));
        } else if ("trackInstall".equals(action)){
            sender.trackInstall(listener);
        } else {
            String.format(Locale.US,
                    "App Install Job Id=%s started with invalid Action=%s", JOB_ID, action);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        String.format(Locale.US, "Finalizing App InstallEvent Job Id=%d", JOB_ID);
    }
}
