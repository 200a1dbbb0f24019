/*
 * Broadcast receiver that makes sure Engage is initialized, then hands each non-null intent to a
 * new EngageNotificationHandler.
 */
package com.cybemex.engage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationEventReceiver extends BroadcastReceiver {

    public NotificationEventReceiver(){}

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            // Initialization comes first because a receiver can run in a freshly started process
            // before Engage is set up.
            Engage.ensureInitialized(context.getApplicationContext());
            Log.i("ENGAGE-NotifEvent", "Received notification event");
            new EngageNotificationHandler(context.getApplicationContext()).onIntentReceived(intent);
        }
    }
}
