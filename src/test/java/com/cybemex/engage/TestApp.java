/*
 * Provides the test application, a React Native host whose package list holds an EngagePackage;
 * Outcome.manager() reaches that host's instance manager from the tests.
 */
package com.cybemex.engage;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactlibrary.vzw.engage.EngagePackage;

import java.util.Arrays;
import java.util.List;

/** The tests' host app: a React Native application that leaves initializing Engage to each test. */
public class TestApp extends Application implements ReactApplication {
    /**
     * Created once with the application, so every getReactNativeHost call returns this host and
     * its one instance manager.
     */
    private final ReactNativeHost host = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new EngagePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
