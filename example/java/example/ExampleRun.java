/*
 * Drives the SDK end to end in one Robolectric test and prints each outcome instead of asserting
 * it. It starts EngageServer once and takes ExampleActivity through its lifecycle. It registers a
 * random user and waits for the status broadcast, feeds a push to FCMReceiver, resolves a
 * SmartLink stored on the server, and calls the React Native bridge module. After each
 * asynchronous step, await pumps the main looper until a condition holds.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.cybemex.engage.Engage;
import com.cybemex.engage.FCMReceiver;
import com.cybemex.engage.SmartLink;
import com.cybemex.engage.UserData;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.google.firebase.messaging.RemoteMessage;
import com.reactlibrary.vzw.engage.RnEngageModule;

import unified.splash.UnifiedSplashScreen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.EngageServer;

/** Starts the server stand-in, runs the example app under Robolectric and prints what came back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {
    static final String API_KEY = "example-key";
    static final EngageServer SERVER = new EngageServer(API_KEY);

    static {
        // Starting the server in the static initializer means it runs before SERVER can be read
        // anywhere. An IOException is rethrown unchecked, so class initialization fails.
        try {
            SERVER.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() {
        // Only onCreate has run here, so the splash it installed should still be present for the
        // first print.
        var started = Robolectric.buildActivity(ExampleActivity.class).create();
        System.out.println("splash shown: " + (UnifiedSplashScreen.getInstance() != null));
        Activity activity = started.start().postCreate(null).resume().visible().get();
        // Waits up to about ten seconds for the splash to go away once the activity is visible.
        await(() -> UnifiedSplashScreen.getInstance() == null);
        System.out.println("splash dismissed: " + (UnifiedSplashScreen.getInstance() == null));
        Context app = activity.getApplicationContext();
        // A one-element array serves as a mutable holder, because the anonymous receiver can only
        // capture effectively final locals; got below works the same way.
        final Intent[] status = new Intent[1];
        // The receiver is registered before register is called, so the status broadcast has a
        // listener when it is sent.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent;
            }
        }, new IntentFilter("com.cybemex.engage.action.registration.status"));

        UUID userId = UUID.randomUUID();
        Engage.register(app, userId);
        // Matching the userId skips status broadcasts about any other user.
        await(() -> status[0] != null && userId.equals(status[0].getSerializableExtra("userId")));
        System.out.println("registration: " + status[0].getExtras());
        for (UserData user : Engage.getRegisteredUsers(app)) {
            System.out.println("stored user: " + user.getUserId() + " " + user.getRegistrationState());
        }
        // The push is delivered by calling onMessageReceived directly on a service built by
        // Robolectric. Its userId and deviceInstanceId are those of the registration above, and
        // its content carries the title that is read back below.
        Robolectric.buildService(FCMReceiver.class).create().get().onMessageReceived(new RemoteMessage(Map.of("engageSDKPayload", "true",
                "client", "Example", "transactionId", UUID.randomUUID().toString(), "application", "example", "type", "Foreground",
                "deviceInstanceId", Engage.getDeviceInstanceId(app), "userId", userId.toString(), "sentDate", new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS ZZZZ", Locale.US).format(new Date()), "content", "{\"title\":\"Hello from Engage\","
                + "\"text\":\"A first push\",\"minimumApplicationVersion\":\"0\",\"minimumSdkVersion\":\"1\"}"), null));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The shadow NotificationManager records posted notifications, so the first one's
        // EXTRA_TITLE is the pushed title if the push was shown.
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        System.out.println("push shown: " + shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));

        String link = "https://sl.example/demo";
        // got[0] receives the SmartLink and got[1] the callback's second argument; either one
        // being set ends the wait.
        final Object[] got = new Object[2];
        try {
            SERVER.addSmartLink(link, new JSONObject().put("deeplink", "example://item/1"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Engage.resolveSmartLink(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), (smartLink, result) -> {
            got[0] = smartLink;
            got[1] = result;
        });
        await(() -> got[0] != null || got[1] != null);
        SmartLink smartLink = (SmartLink) got[0];
        System.out.println("smartlink: " + (smartLink == null ? "error " + got[1]
                : smartLink.getShortUrl() + " -> " + smartLink.getDeeplink() + ", clickId " + smartLink.getClickId()));

        // The cast reaches the host built in ExampleApp, whose package list supplies
        // RnEngageModule.
        ReactInstanceManager react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        ReactContext js = react.createReactContext();
        RnEngageModule rnEngage = react.getNativeModule(RnEngageModule.class);
        System.out.println("RnEngage.getLastAuthenticatedUser(): " + rnEngage.getLastAuthenticatedUser());
        rnEngage.enableMessaging();
        System.out.println("events to JavaScript: " + js.getEmittedEvents());
    }

    /**
     * Runs at most 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds in
     * all. It returns silently on timeout or interrupt, so callers cannot assume the condition
     * holds afterwards.
     */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
