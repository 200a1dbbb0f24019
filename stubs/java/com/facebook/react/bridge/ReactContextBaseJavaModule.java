// Stand-in for React Native's ReactContextBaseJavaModule: the base of native modules.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    /**
     * The context is dropped; React Native keeps it.
     */
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    public Map<String, Object> getConstants() {
        return null;
    }
}
