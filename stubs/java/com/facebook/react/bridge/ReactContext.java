// Stand-in for React Native's ReactContext: current activity (set by onHostResume) and the event emitter, which records what it emits.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<Map.Entry<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
    private final RCTDeviceEventEmitter emitter =
            (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Host: the activity now in front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // Only RCTDeviceEventEmitter is served, and its emit only records to getEmittedEvents;
        // React Native returns a proxy for any JavaScriptModule that calls into JavaScript.
        if (moduleInterface != RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + moduleInterface.getName());
        }
        return moduleInterface.cast(emitter);
    }

    /** Host: the events emitted to JavaScript so far (name, data), in order. */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }
}
