/*
 * Receives broadcasts from the messaging SDK and forwards two kinds to JavaScript through
 * EngageEventBus. Notification actions go under the key "NotificationAction" and registration
 * status changes under "RegistrationAction". A deep-link action also brings the app's launch
 * activity to the front, and every other intent action is ignored.
 */
package com.reactlibrary.vzw.engage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.WritableMap;
import com.cybemex.engage.EngageNotificationAction;
import com.cybemex.engage.NotificationActionType;

public class EngageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        WritableMap data;
        String key;
        if ("com.cybemex.engage.notification.action".equals(intent.getAction())) {
            key = "NotificationAction";
            EngageNotificationAction action = intent.getParcelableExtra("notificationAction");
            // The launch happens before the event is sent. The activity therefore starts even when
            // the event is only queued because no React context is running.
            if ( action.getType().equals(NotificationActionType.DEEPLINK) ) {
                launchApp(context);
            }
            data = EngageConverter.notificationToMap(action);
        } else if ("com.cybemex.engage.action.registration.status".equals(intent.getAction())) {
            key = "RegistrationAction";
            data = EngageConverter.registrationEventToMap(intent);
        } else {
            return;
        }

        EngageEventBus.sendEvent(key, context, data);
    }

    private void launchApp(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // NEW_TASK is required to start an activity from a non-activity context. REORDER_TO_FRONT
        // brings an existing instance forward instead of stacking another one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(launchIntent);
    }
}
