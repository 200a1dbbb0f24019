/*
 * Sends native events to JavaScript's device event emitter. While the app has no running React
 * context, it holds them instead in a static in-memory queue. RnEngageModule.enableMessaging later
 * emits and empties that queue, so those events wait until JavaScript asks for them, and they last
 * only as long as the process.
 */
package com.reactlibrary.vzw.engage;

import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;

public class EngageEventBus {

    // Events received while no React context is running, delivered later by enableMessaging
    private static final ArrayList<PendingEvent> queue = new ArrayList<>();

    private static void enqueue(String key, ReadableMap value) {
        queue.add(new PendingEvent(key, value));
    }

    public static ArrayList<PendingEvent> getQueue() {
        return queue;
    }

    public static void sendEvent(String key, Context context, ReadableMap value) {
        // The application context must implement ReactApplication; otherwise this cast throws
        // ClassCastException.
        ReactApplication app = (ReactApplication) context.getApplicationContext();
        ReactContext reactContext = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();

        if (reactContext == null) {
            EngageEventBus.enqueue(key, value);
        } else {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(key, value);
        }
    }
}
