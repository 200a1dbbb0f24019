package com.reactlibrary.vzw.engage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.RNVerizonAppAuthModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers RnEngageModule and RNVerizonAppAuthModule with React Native. This package supplies no view managers, so
 * createViewManagers returns an empty list.
 */
public class EngagePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new RnEngageModule(reactContext), new RNVerizonAppAuthModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
