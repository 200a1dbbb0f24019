/*
 * Implements Promise by recording the value, or the code and message, and setting settled on
 * either path. manager() returns the test app's ReactInstanceManager, from which tests build
 * contexts and modules.
 */
package com.reactlibrary;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;

import org.robolectric.RuntimeEnvironment;

/** A promise that records how a module settled it; and the host's React instance manager. */
public final class Outcome implements Promise {
    public boolean settled;
    public Object value;
    public String code;
    public String message;

    public static ReactInstanceManager manager() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    @Override
    public void reject(String message) {
        // The one-argument form stores its text as the code and leaves the message null.
        reject(message, null);
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        settled = true;
    }
}
