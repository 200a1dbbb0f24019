/*
 * Exposes the messaging SDK's Engage class to JavaScript as the RnEngage module, mostly by
 * forwarding each call with the application context. Methods that take a user ID convert it with
 * UUID.fromString before calling the SDK. Methods marked isBlockingSynchronousMethod return their
 * value directly on the JavaScript thread, and getFirstSmartLink answers through a promise.
 * enableMessaging is where events queued by EngageEventBus, while no React context existed,
 * finally reach JavaScript. Calling it after the JavaScript listeners are registered is what lets
 * those events be heard.
 */
package com.reactlibrary.vzw.engage;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.cybemex.engage.Engage;
import com.cybemex.engage.EngageNotificationAction;
import com.cybemex.engage.InAppActionListener;
import com.cybemex.engage.SmartLink;
import com.cybemex.engage.UserData;

import java.util.List;
import java.util.UUID;

public class RnEngageModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public RnEngageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RnEngage";
    }

    @ReactMethod
    public void clear(String identifier, String userId) {
        // User IDs must be UUID strings. UUID.fromString throws IllegalArgumentException on any
        // other format, and these methods have no promise through which to report that.
        Engage.notifyAppCleared(this.reactContext, identifier, UUID.fromString(userId));
    }

    @ReactMethod
    public void deregister(String userId) {
        // The same UUID rule as clear applies here, and the same is true of logout, register and
        // showDelayedNotification.
        Engage.deregister(this.reactContext, UUID.fromString(userId));
    }

    @ReactMethod
    public void displayInAppNotification(int delay) {
        Activity current = this.reactContext.getCurrentActivity();
        // With no current activity, e.g. in the background, there is nothing to show it over.
        if (current == null) {
            return;
        }
        // The root view of the activity's decor view is passed to the SDK, with delay unchanged.
        Engage.showInAppMessage(current, current.getWindow().getDecorView().getRootView(), delay);
    }

    @ReactMethod
    public void enableMessaging() {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // Emits the queued events in the order they arrived, then empties the queue. They go out
        // through this module's context, whatever context was missing when they were queued.
        for (PendingEvent p : EngageEventBus.getQueue()) emitter.emit(p.key, p.value);
        EngageEventBus.getQueue().clear();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceInstanceId() {
        return Engage.getDeviceInstanceId(this.reactContext);
    }

    @ReactMethod
    public void getFirstSmartLink(Promise promise) {
        // Resolves null when the SDK has no smart link. Otherwise the link's JSON is converted by
        // toWritableMap, and an exception from toJson or from the conversion rejects with
        // smartlink_error.
        SmartLink smartlink = Engage.getSmartLink(this.reactContext);
        if (smartlink == null) {
            promise.resolve(null);
        } else {
            try {
                promise.resolve(EngageConverter.toWritableMap(smartlink.toJson()));
            } catch (Exception e) {
                promise.reject("smartlink_error", e.getMessage());
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getLastAuthenticatedUser() {
        // Returns the SDK's current user UUID in its standard string form.
        return Engage.getCurrentUserId().toString();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public WritableArray getUsers() {
        // Builds one map per registered user, with uuid and registrationState as text, in the
        // SDK's list order. An empty list gives an empty array.
        List<UserData> users = Engage.getRegisteredUsers(this.reactContext);
        WritableArray array = Arguments.createArray();
        for (UserData user : users) {
            WritableMap map = Arguments.createMap();
            map.putString("uuid", user.getUserId().toString());
            map.putString("registrationState", user.getRegistrationState().toString());
            array.pushMap(map);
        }
        return array;
    }

    @ReactMethod
    public void init(String apiKey) {
        // Passes the API key straight to the SDK; no check on its form is made here.
        Engage.initialize(this.reactContext, apiKey);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isUserTrackingEnabled() {
        return Engage.getEnabled();
    }

    @ReactMethod
    public void logout(String userId) {
        Engage.logout(this.reactContext, UUID.fromString(userId));
    }
    @ReactMethod
    public void pollInAppNotifications(boolean enabled) {
        // Like the other setters without a context, this sets a global SDK flag and returns
        // nothing to JavaScript.
        Engage.setPollingEnabled(enabled);
    }

    @ReactMethod
    public void register(String userId) {
        Engage.register(this.reactContext, UUID.fromString(userId));
    }

    @ReactMethod
    public void setAnonymousRegistrations(boolean enabled) {
        Engage.setAnonymousRegistrationsEnabled(enabled);
    }

    @ReactMethod
    public void setInAppNotificationListener(Callback callback) {
        // The first notification is offered to JavaScript: a bridge callback may be invoked only
        // once, so later ones are shown without it until a listener is set again. shouldShow
        // answers true only when both the conversion and any callback succeed.
        Engage.setTrackingCallback(new InAppActionListener() {
            // Starts false in each listener that is created and guards the single invoke this
            // callback allows.
            private boolean invoked;

            @Override
            public boolean shouldShow(EngageNotificationAction action) {
                try {
                    WritableMap data = EngageConverter.notificationToMap(action);
                    if (!invoked) {
                        invoked = true;
                        callback.invoke(data);
                    }
                    return true;
                } catch (Exception e) {
                    // Returning false stops this action from being displayed, for example when a
                    // null field makes notificationToMap throw.
                    return false;
                }
            }
        });
    }

    @ReactMethod
    public void setProxyUrl(String url) {
        Engage.setProxyUrl(url);
    }

    @ReactMethod
    public void showDelayedNotification(String transactionId, String htmlTextBody, String subject, boolean sendNotification, String userId) {
        // The arguments reach Engage.sendEvent in the same order, with userId converted to a UUID
        // and sendNotification passed unchanged.
        Engage.sendEvent(this.reactContext, transactionId, htmlTextBody, subject, sendNotification, UUID.fromString(userId));
    }

    @ReactMethod
    public void trackUserActivity(boolean enabled) {
        // Pairs with isUserTrackingEnabled, which reads the value back through Engage.getEnabled.
        Engage.setEnabled(enabled);
    }
}
