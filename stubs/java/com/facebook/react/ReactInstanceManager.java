// Stand-in for React Native's ReactInstanceManager; createReactContext is the host's start of the bridge.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private final List<NativeModule> modules = new ArrayList<>();
    private volatile ReactApplicationContext currentContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Null until the host has called createReactContext. */
    public ReactContext getCurrentReactContext() {
        return currentContext;
    }

    /** Host: makes the context and every package's native modules. */
    public synchronized ReactApplicationContext createReactContext() {
        // The context is built at once on the caller's thread; React Native builds it on a
        // background thread after createReactContextInBackground.
        ReactApplicationContext context = new ReactApplicationContext(application);
        modules.clear();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        currentContext = context;
        return context;
    }

    /** Host: the module of the given class made by createReactContext, or null. */
    public synchronized <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }
}
