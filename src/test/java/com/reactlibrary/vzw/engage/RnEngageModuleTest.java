/*
 * Drives RnEngageModule against the shared EngageServer. Each test resets the SDK's statics and
 * the EngageEventBus queue, creates a React context through the test app's instance manager, and
 * waits with TestServer.await for server records, emitted events or posted notifications. Pushes
 * get content JSON on top of TestServer.push and go straight to FCMReceiver. Outcomes are checked
 * in the context's emitted events and in the delivery events the server received. One test calls
 * the SDK before any context exists, to check that queued events are emitted in order once
 * messaging is enabled.
 */
package com.reactlibrary.vzw.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cybemex.engage.TestServer.await;
import static com.cybemex.engage.TestServer.posted;
import static com.cybemex.engage.TestServer.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cybemex.engage.Engage;
import com.cybemex.engage.FCMReceiver;
import com.cybemex.engage.TestServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.reactlibrary.Outcome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.EngageServer;

@RunWith(RobolectricTestRunner.class)
public class RnEngageModuleTest {
    private static final EngageServer SERVER = TestServer.SERVER;
    private Application app;
    private ReactApplicationContext ctx;
    private RnEngageModule m;

    @Before
    public void setUp() {
        TestServer.reset();
        // Events queued while an earlier test had no React context would otherwise be emitted into
        // this one.
        EngageEventBus.getQueue().clear();
        app = RuntimeEnvironment.getApplication();
    }

    private void start() {
        // Tests that call the SDK before start() leave the module without a context, so its events
        // stay queued.
        ctx = Outcome.manager().createReactContext();
        m = Outcome.manager().getNativeModule(RnEngageModule.class);
    }

    /**
     * Scans emitted events in order and returns the first one with this name whose key equals
     * value, or null; value must not be null.
     */
    private Map<String, Object> event(String name, String key, String value) {
        for (Map.Entry<String, Object> e : ctx.getEmittedEvents()) {
            Map<String, Object> data = ((ReadableMap) e.getValue()).toHashMap();
            if (e.getKey().equals(name) && value.equals(data.get(key))) return data;
        }
        return null;
    }

    private String registerUser() {
        // Points the module at the server and waits for the first token before registering, so the
        // register call does not wait on authorization.
        m.setProxyUrl(SERVER.url());
        m.init(TestServer.API_KEY);
        TestServer.awaitToken();
        String user = UUID.randomUUID().toString();
        m.register(user);
        // Completion is read from the module's RegistrationAction event, matched by the random
        // user id.
        await(() -> event("RegistrationAction", "userId", user) != null);
        assertEquals("Success", event("RegistrationAction", "userId", user).get("status"));
        return user;
    }

    private void push(String user, String tx, String type, String contentKey, JSONObject content) {
        Map<String, String> d = TestServer.push(type, tx, user);
        // The content travels as a JSON string under content for normal pushes or inAppContent for
        // in-app ones.
        d.put(contentKey, content.toString());
        TestServer.deliver(d);
    }

    private static JSONObject content(String title, boolean delayed) throws Exception {
        return new JSONObject().put("title", title).put("text", "Text").put("channelId", "Default").put("delayed", delayed)
                .put("minimumApplicationVersion", "0").put("minimumSdkVersion", "1.0.0")
                .put("body", new JSONObject().put("label", "Tap").put("action", "Deeplink").put("deeplink", "app://home"));
    }

    private static JSONObject inApp() throws Exception {
        // maxDisplayCount 1 limits each message to one display.
        return new JSONObject().put("inAppNotificationType", "NativeModal").put("title", "Hi").put("text", "Modal")
                .put("minimumApplicationVersion", "0").put("minimumSdkVersion", "1.0.0").put("maxDisplayCount", 1)
                .put("button1", new JSONObject().put("label", "OK").put("action", "Dismiss"));
    }

    @Test
    public void registrationJobsGoThroughTheModule() {
        start();
        // A second user stays stored, so the deregistration starts no anonymous registration that outlives the test.
        registerUser();
        String user = registerUser();
        assertEquals(m.getDeviceInstanceId(), SERVER.registration(user).optString("deviceInstanceId"));
        assertEquals(user, m.getLastAuthenticatedUser());
        Map<String, Object> entry = new HashMap<>();
        entry.put("uuid", user);
        entry.put("registrationState", "Authenticated");
        // getUsers lists maps with uuid and registrationState, so the new user must appear as
        // Authenticated.
        assertTrue(m.getUsers().toArrayList().contains(entry));
        m.logout(user);
        await(() -> "logout".equals(SERVER.userState(user)));
        assertEquals("logout", SERVER.userState(user));
        m.deregister(user);
        // Exactly one user, the first one registered, remains once the deregistration is done.
        await(() -> Engage.getRegisteredUsers(app).size() == 1);
        assertEquals("deregistration", SERVER.userState(user));
    }

    @Test
    public void settingsReachTheSdk() {
        start();
        m.trackUserActivity(false);
        assertFalse(m.isUserTrackingEnabled());
        m.trackUserActivity(true);
        assertTrue(m.isUserTrackingEnabled());

        // Polling is stored on the first init; an anonymous registration is made while no user is stored.
        m.pollInAppNotifications(true);
        m.setAnonymousRegistrations(true);
        m.init(TestServer.API_KEY);
        // The first init stores the earlier polling choice in the SDK's preferences.
        assertTrue(app.getSharedPreferences("com.cybemex.engage", Context.MODE_PRIVATE).getBoolean("pollingEnabled", false));
        String device = m.getDeviceInstanceId();
        // Hands FCMReceiver a token derived from the device id, as Firebase would, which lets
        // registration go ahead.
        Robolectric.buildService(FCMReceiver.class).create().get().onNewToken("token-" + device);
        await(() -> Engage.getRegisteredUsers(app) != null);
        // Passes if any registration request from this device carried the Anonymous state.
        assertTrue(SERVER.requests("/registration/v1/users").stream()
                .anyMatch(r -> device.equals(r.optString("deviceInstanceId")) && "Anonymous".equals(r.optString("state"))));
    }

    @Test
    public void notificationActionsBecomeEventsAndDelayedOnesShowAndClear() throws Exception {
        start();
        String user = registerUser();
        String tx = UUID.randomUUID().toString();
        push(user, tx, "Foreground", "content", content("Later", true));
        // A delayed push only emits a Foreground NotificationAction and sends Delayed_Pending;
        // nothing is posted yet.
        await(() -> event("NotificationAction", "transactionId", tx) != null && sent(tx, "Delayed_Pending"));
        assertEquals("Foreground", event("NotificationAction", "transactionId", tx).get("actionType"));
        assertNull(posted("Now shown"));

        // Posts the stored transaction with the given title and text and sends Delayed_Displayed.
        m.showDelayedNotification(tx, "Delayed text", "Now shown", true, user);
        await(() -> posted("Now shown") != null && sent(tx, "Delayed_Displayed"));
        assertNotNull(posted("Now shown"));

        // Removing the notification is reported as App_Cleared.
        m.clear(tx, user);
        await(() -> sent(tx, "App_Cleared"));
        assertNull(posted("Now shown"));
    }

    @Test
    public void deepLinkActionLaunchesTheAppFirst() throws Exception {
        // The launcher must be registered before the tap, or the deep link has no activity to
        // bring forward.
        ComponentName launcher = TestServer.addLauncher();
        start();
        String user = registerUser();
        String tx = UUID.randomUUID().toString();
        push(user, tx, "Foreground", "content", content("Tap me", false));
        await(() -> posted("Tap me") != null);
        // Sending the content intent acts as the user's tap on the notification.
        posted("Tap me").contentIntent.send();
        await(() -> event("NotificationAction", "actionType", "Deeplink") != null);
        assertEquals(tx, event("NotificationAction", "actionType", "Deeplink").get("transactionId"));
        Intent launched;
        // Skips started activities until one targets the launcher; null means it was never
        // started.
        while ((launched = shadowOf(app).getNextStartedActivity()) != null && !launcher.equals(launched.getComponent())) { }
        assertNotNull(launched);
        // The launcher is reordered to the front rather than started as a new copy.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void eventsWithoutReactContextAreQueuedThenEmittedInOrder() {
        // Initializes without a React context, so the registration events below can only be
        // queued.
        TestServer.initialize();
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        Engage.register(app, first);
        await(() -> queued(first) >= 0);
        Engage.register(app, second);
        await(() -> queued(second) >= 0);
        // Queue order follows call order because each register waits for its own event.
        assertTrue(queued(first) < queued(second));
        List<String> expected = new ArrayList<>();
        // The expectation is taken from the whole queue, including any other events the SDK
        // queued.
        for (PendingEvent p : EngageEventBus.getQueue()) expected.add(p.key + p.value.toHashMap());
        start();
        // Creating the context alone emits nothing; only enableMessaging drains the queue.
        assertTrue(ctx.getEmittedEvents().isEmpty());
        m.enableMessaging();
        assertTrue(EngageEventBus.getQueue().isEmpty());
        List<String> emitted = new ArrayList<>();
        for (Map.Entry<String, Object> e : ctx.getEmittedEvents()) emitted.add(e.getKey() + ((ReadableMap) e.getValue()).toHashMap());
        assertEquals(expected, emitted);
    }

    /**
     * Index of the first queued event whose userId is this user, or -1.
     */
    private static int queued(UUID user) {
        List<PendingEvent> queue = EngageEventBus.getQueue();
        for (int i = 0; i < queue.size(); i++) {
            if (user.toString().equals(queue.get(i).value.toHashMap().get("userId"))) return i;
        }
        return -1;
    }

    @Test
    public void firstSmartLinkResolvesNullThenTheStoredLink() throws Exception {
        start();
        m.init(TestServer.API_KEY);
        TestServer.awaitToken();
        Outcome none = new Outcome();
        m.getFirstSmartLink(none);
        assertTrue(none.settled);
        // Before any link is resolved, the promise still settles, with null.
        assertNull(none.value);
        String url = "https://links.example.com/s/" + UUID.randomUUID();
        SERVER.addSmartLink(url, new JSONObject().put("deeplink", "app://offer"));
        Object[] result = new Object[1];
        // A one-element array lets the callback hand the link out of the lambda.
        Engage.resolveSmartLink(app, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), (link, error) -> result[0] = link);
        await(() -> result[0] != null);
        Outcome stored = new Outcome();
        m.getFirstSmartLink(stored);
        // Once a link has been resolved, the first-link query returns its short URL and deeplink.
        Map<String, Object> link = ((ReadableMap) stored.value).toHashMap();
        assertEquals(url, link.get("shortUrl"));
        assertEquals("app://offer", link.get("deeplink"));
    }

    @Test
    public void inAppListenerIsAskedAndDisplayShowsTheStoredMessage() throws Exception {
        TestServer.initialize();
        // Runs one activity through its whole lifecycle before the module starts.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        start();
        String user = registerUser();
        List<Map<String, Object>> offered = new ArrayList<>();
        int[] calls = {0};
        m.setInAppNotificationListener(args -> {
            if (calls[0]++ > 0) throw new IllegalStateException("Callback already invoked");
            offered.add(((ReadableMap) args[0]).toHashMap());
        });
        // A message that arrives while no activity is started is stored; display shows it over React's activity.
        ActivityController<Activity> ac = Robolectric.buildActivity(Activity.class).create();
        // The created activity is never started, so the push that follows is stored; React's
        // context still has an activity to show it over.
        ctx.onHostResume(ac.get());
        String stored = UUID.randomUUID().toString();
        push(user, stored, "InApp", "inAppContent", inApp().put("inAppNotificationType", "Banner"));
        // Waits until the stored-message preference string contains this transaction id.
        await(() -> app.getSharedPreferences("com.cybemex.engage", Context.MODE_PRIVATE).getString("inAppNotifications", "").contains(stored));
        // Index 0 is the only stored message, the one pushed above.
        m.displayInAppNotification(0);
        // Prefix matching means a foreground display would also pass this check.
        await(() -> sent(stored, "In_App_Displayed"));
        assertTrue(sent(stored, "In_App_Displayed"));
        ac.destroy();

        // Arriving in the foreground, a message is offered to the listener, which a bridge callback allows once.
        String[] txs = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        for (String tx : txs) {
            // setup() starts and resumes the activity, so the message arrives in the foreground.
            ac = Robolectric.buildActivity(Activity.class).setup();
            push(user, tx, "InApp", "inAppContent", inApp());
            await(() -> sent(tx, "In_App_Displayed_Foreground"));
            assertTrue(sent(tx, "In_App_Displayed_Foreground"));
            // The second message still displays, but the listener stays at one call, and the only
            // offer is for the first transaction.
            assertEquals(1, calls[0]);
            assertEquals(txs[0], offered.get(0).get("transactionId"));
            ac.pause().stop().destroy();
        }
    }
}
