/*
 * Gives the Engage tests one shared EngageServer and the helpers they rely on. reset() puts
 * Engage's statics and the server's records back to a first-install state. initialize() and the
 * await helpers pump the Robolectric main looper until an asynchronous condition holds. push(),
 * deliver(), sent() and posted() build a push, hand it to FCMReceiver, and then read what reached
 * the server or the notification manager. The server starts during class initialization, so the
 * first use of TestServer, such as reset() in a setUp, sets the proxy URL.
 */
package com.cybemex.engage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.EngageServer;

/** The Engage server stand-in, started once per run; the SDK points at it before EngageConstants loads. */
public final class TestServer {
    /**
     * The same key goes to the server's constructor and to Engage initialization, so both sides
     * use one key.
     */
    public static final String API_KEY = "test-key";
    public static final EngageServer SERVER = start();

    private static EngageServer start() {
        try {
            EngageServer server = new EngageServer(API_KEY);
            // server.start() returns the base URL Engage is pointed at; an IOException is rethrown
            // unchecked, which fails TestServer's class initialization and every test that touches
            // it.
            Engage.setProxyUrl(server.start());
            return server;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric keeps statics between tests: each test starts as a fresh install with nothing queued or running. */
    public static void reset() {
        // shutdownNow interrupts tasks left from the previous test before the field is nulled, so
        // they do not keep running into this one.
        ExecutorService executor = ReflectionHelpers.getStaticField(Engage.class, "executor");
        if (executor != null) executor.shutdownNow();
        ReflectionHelpers.setStaticField(Engage.class, "executor", null);
        ReflectionHelpers.setStaticField(Engage.class, "authInProgress", false);
        ReflectionHelpers.setStaticField(Engage.class, "authRetryCount", 0);
        ReflectionHelpers.setStaticField(Engage.class, "fcmToken", null);
        SmartLinkImpl.processing = false;
        Engage.pendingTasks.clear();
        Engage.runningTasks.clear();
        // Nulling each static instance field drops the singletons the previous test left in these
        // classes.
        for (Class<?> c : new Class<?>[]{PreferencesCache.class, ActivityTracker.class, InAppNotificationService.class,
                ChannelManager.class, InstallReferrerHelper.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Every test starts enabled, with polling off, anonymous registrations on, tracking on and
        // no config.
        Engage.setEnabled(true);
        Engage.setPollingEnabled(false);
        Engage.setAnonymousRegistrationsEnabled(true);
        Engage.setTrackingDisabled(false);
        Engage.setConfig(null);
        ReferrerDetails.setReferrer(null);
        SERVER.drop(null);
        SERVER.setRegistrationFields(new JSONObject());
    }

    /** Initializes and waits for the first token: tasks parked for it race the executor's own shutdown when drained. */
    public static void initialize() {
        Engage.initialize(RuntimeEnvironment.getApplication(), API_KEY);
        awaitToken();
    }

    public static void awaitToken() {
        // await returns silently on timeout, so a token that never arrives surfaces only in later
        // assertions.
        await(() -> PreferencesCache.getInstance(RuntimeEnvironment.getApplication()).getAuthToken() != null);
    }

    /** Runs the main looper until done holds, for at most thirty seconds (chains hop over several workers). */
    public static void await(BooleanSupplier done) {
        // 1500 passes with a 20 ms sleep each make the thirty seconds; a timeout or an interrupt
        // returns without failing, so callers check the condition again themselves.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            // Idling runs callbacks the SDK posted to the main looper, which would otherwise never
            // run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Idles until no token has been issued for a second: after a 401 the SDK asks for a new token before it sends again. */
    public static void awaitQuiet() {
        // n starts at -1, so at least one one-second wait happens; the loop stops only when the
        // count is unchanged across a wait, so 2 then 3 loops again, and 3 then 3 stops.
        for (int n = -1; n != SERVER.requests("/oauth/token").size(); ) {
            n = SERVER.requests("/oauth/token").size();
            long until = System.currentTimeMillis() + 1000;
            await(() -> System.currentTimeMillis() > until);
        }
    }

    /** The base of an Engage push from this device to userId; callers add its content. */
    public static Map<String, String> push(String type, String tx, Object userId) {
        Map<String, String> m = new HashMap<>();
        m.put("engageSDKPayload", "true");
        m.put("client", "Engage");
        m.put("application", "test");
        m.put("transactionId", tx);
        m.put("type", type);
        m.put("userId", userId.toString());
        // Ties the push to this install; sentDate uses the SDK's own date format.
        m.put("deviceInstanceId", Engage.getDeviceInstanceId(RuntimeEnvironment.getApplication()));
        m.put("sentDate", EngageConstants.DATE_FORMAT.format(new Date()));
        return m;
    }

    public static void deliver(Map<String, String> data) {
        // A fresh receiver is created for each delivery, and onMessageReceived runs on the test
        // thread.
        Robolectric.buildService(FCMReceiver.class).create().get().onMessageReceived(new RemoteMessage(data, null));
    }

    /** Whether a delivery event of tx was sent whose action starts with action. */
    public static boolean sent(String tx, String action) {
        // Matching by prefix means a query for In_App_Displayed also matches
        // In_App_Displayed_Foreground.
        return SERVER.requests("/delivery/v1").stream()
                .anyMatch(r -> tx.equals(r.optString("transactionId")) && r.optString("action").startsWith(action));
    }

    public static void awaitSent(String tx, String action) {
        await(() -> sent(tx, action));
        // Asserts after waiting because await never fails on its own.
        assertTrue(action + " " + tx, sent(tx, action));
    }

    public static Notification posted(String title) {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into the text null instead of throwing; the
            // first match wins, and null means none.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /** The host's launcher activity, which a deep-link action opens. */
    public static ComponentName addLauncher() {
        ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // addActivityIfNotPresent keeps repeated calls from adding the activity twice; the
        // MAIN/LAUNCHER filter lets launcher queries resolve to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
        return launcher;
    }
}
