/*
 * Registers EngagePackage as the only React Native package through an anonymous ReactNativeHost.
 * In onCreate it points Engage at the URL of ExampleRun.SERVER and then initializes it with
 * ExampleRun.API_KEY.
 */
package example;

import android.app.Application;

import com.cybemex.engage.Engage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactlibrary.vzw.engage.EngagePackage;

import java.util.Arrays;
import java.util.List;

/** The host app: a React Native application that points Engage at the server stand-in and initializes it. */
public class ExampleApp extends Application implements ReactApplication {
    private final ReactNativeHost host = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new EngagePackage());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Reading ExampleRun.SERVER runs ExampleRun's static initializer if it has not run yet,
        // which starts the server. The proxy is set before initialize.
        Engage.setProxyUrl(ExampleRun.SERVER.url());
        Engage.initialize(this, ExampleRun.API_KEY);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return host;
    }
}
