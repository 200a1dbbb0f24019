package com.cybemex.engage;

import static android.os.Looper.getMainLooper;
import static com.cybemex.engage.TestServer.awaitSent;
import static com.cybemex.engage.TestServer.deliver;
import static com.cybemex.engage.TestServer.posted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager nm;
    private UUID user;
    private Intent status;
    private final List<EngageNotificationAction> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.reset();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        TestServer.initialize();
        IntentFilter filter = new IntentFilter("com.cybemex.engage.action.registration.status");
        filter.addAction("com.cybemex.engage.notification.action");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("status")) status = intent;
                else actions.add(intent.getParcelableExtra("notificationAction"));
            }
        }, filter);
        register(UUID.randomUUID());
    }

    private void register(UUID id) {
        user = id;
        status = null;
        Engage.register(app, id);
        TestServer.await(() -> status != null && id.equals(status.getSerializableExtra("userId")));
        assertEquals("Success", status.getStringExtra("status"));
    }

    /** A push for the registered user; extra holds key/value pairs to set (a null value removes the key). */
    private Map<String, String> payload(String type, String tx, JSONObject content, String... extra) throws Exception {
        Map<String, String> m = TestServer.push(type, tx, user);
        if (content != null) m.put("content", content.toString());
        m.put("campaign", "{\"id\":\"c1\",\"name\":\"Spring\"}");
        m.put("utm", "{\"utm_source\":\"push\"}");
        for (int i = 0; i < extra.length; i += 2) {
            if (extra[i + 1] == null) m.remove(extra[i]);
            else m.put(extra[i], extra[i + 1]);
        }
        return m;
    }

    private static JSONObject content(String title) throws Exception {
        return new JSONObject().put("title", title).put("text", "Body of " + title).put("channelId", "Default")
                .put("minimumApplicationVersion", "0").put("minimumSdkVersion", "1.0.0")
                .put("body", new JSONObject().put("label", "Tap").put("action", "LaunchUrl").put("deeplink", "app://home"))
                .put("buttons", new JSONArray().put(new JSONObject().put("label", "Open").put("action", "LaunchUrl")
                        .put("deeplink", "app://open").put("launchUrl", "https://x.test/o").put("data", new JSONObject().put("k", "v"))));
    }

    /** Delivers a foreground push and waits for its notification, its Delivered event and its stored record. */
    private Notification show(Map<String, String> data) throws Exception {
        String title = new JSONObject(data.get("content")).getString("title");
        String tx = data.get("transactionId");
        deliver(data);
        TestServer.await(() -> posted(title) != null && TestServer.sent(tx, "Delivered")
                && stored().stream().anyMatch(n -> tx.equals(n.transactionId)));
        shadowOf(getMainLooper()).idle();
        return posted(title);
    }

    private List<ActiveNotifManager.StoredNotification> stored() {
        return PreferencesCache.getInstance(app).getUser(user).getActiveNotificationList();
    }

    private EngageNotificationAction last() {
        return actions.get(actions.size() - 1);
    }

    private static void send(PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(getMainLooper()).idle();
    }

    private static String tx() {
        return UUID.randomUUID().toString();
    }

    @Test
    public void foregroundPushIsShownReportedAndBroadcast() throws Exception {
        String tx = tx();
        Notification n = show(payload("Foreground", tx, content("Hello")));
        assertEquals("Default", n.getChannelId());
        assertEquals(app.getResources().getIdentifier("ic_launcher", "mipmap", app.getPackageName()), n.getSmallIcon().getResId());
        assertEquals("Body of Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Open", n.actions[0].title.toString());
        assertEquals(tx, last().getTitle());
        assertEquals(NotificationActionType.FOREGROUND, last().getType());
        assertFalse(Engage.handleEngageMessage(app, new RemoteMessage(new HashMap<>(), null)));
    }

    @Test
    public void checksDropAndReport() throws Exception {
        String tx = tx();
        show(payload("Foreground", tx, content("Once")));
        deliver(payload("Foreground", tx, content("Twice")));
        awaitSent(tx, "Duplicate");
        assertNull(posted("Twice"));
        String past = EngageConstants.DATE_FORMAT.format(new Date(0));
        Object[][] cases = {
            {"User_Mismatch", content("A"), new String[]{"userId", tx()}},
            {"Device_Mismatch", content("B"), new String[]{"deviceInstanceId", tx()}},
            {"Expired", content("C").put("expiration", new JSONObject().put("date", past)), new String[0]},
            {"Incompatible_Application_Version", content("D").put("minimumApplicationVersion", "2.0"), new String[0]}};
        for (Object[] c : cases) {
            Map<String, String> push = payload("Foreground", tx(), (JSONObject) c[1], (String[]) c[2]);
            deliver(push);
            awaitSent(push.get("transactionId"), (String) c[0]);
            assertNull(posted(((JSONObject) c[1]).getString("title")));
        }
    }

    @Test
    public void backgroundPushBroadcastsRecallsAndSetsChannels() throws Exception {
        deliver(payload("Background", tx(), null, "action", "broadcast", "data", "{\"offer\":\"42\"}"));
        TestServer.await(() -> !actions.isEmpty() && last().getType() == NotificationActionType.BACKGROUND);
        assertEquals("42", last().getNotificationData().getString("offer"));

        String tx = tx();
        show(payload("Foreground", tx, content("Recall me")));
        deliver(payload("Background", tx(), null, "action", "recall", "data", "{\"transactionId\":\"" + tx + "\"}"));
        awaitSent(tx, "Recalled");
        assertNull(posted("Recall me"));
        assertTrue(stored().isEmpty());

        deliver(payload("Background", tx(), null, "action", "channel",
                "data", "{\"channels\":[{\"id\":\"half\",\"name\":\"Half\"}]}"));
        deliver(payload("Background", tx(), null, "action", "channel",
                "data", "{\"channels\":[{\"id\":\"news\",\"name\":\"News\",\"description\":\"Headlines\"}]}"));
        TestServer.await(() -> nm.getNotificationChannel("news") != null);
        assertEquals("News", nm.getNotificationChannel("news").getName().toString());
        // An entry without its description makes no channel.
        assertNull(nm.getNotificationChannel("half"));
    }

    @Test
    public void tapButtonAndSwipeReachTheReceiver() throws Exception {
        String tx = tx();
        send(show(payload("Foreground", tx, content("Act").put("subtitle", "Sub").put("templateId", "T1"))).actions[0].actionIntent);
        awaitSent(tx, "Open");
        EngageNotificationAction a = last();
        assertEquals(NotificationActionType.LAUNCHURL, a.getType());
        assertEquals(String.join("|", "Engage", tx, "Foreground", user.toString(), "Act", "Body of Act", "Default",
                "Sub", "T1", "Open", "app://open", "https://x.test/o", "v", "Spring"), String.join("|", a.getId(), a.getTitle(),
                a.getActionUrl(), a.getNotificationUrl(), a.getMessage(), a.getCallToAction(), a.getTrackingId(),
                a.getDeferredLink(), a.getDestinationUrl(), a.getUrl(),
                a.getLabel(), a.getButtonText(), a.getActionData().getString("k"), a.getCampaignData().getString("name")));
        assertNull(posted("Act"));
        assertTrue(stored().isEmpty());

        tx = tx();
        send(show(payload("Foreground", tx, content("Tap me"))).contentIntent);
        awaitSent(tx, "Tap");
        assertEquals("app://home", last().getLabel());
        assertNull(posted("Tap me"));

        tx = tx();
        send(show(payload("Foreground", tx, content("Swipe me"))).deleteIntent);
        awaitSent(tx, "Deleted");
        assertEquals(NotificationActionType.DELETED, last().getType());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void eventsWithoutCampaignAreSentAndRetried() throws Exception {
        String tx = tx();
        // Let earlier events land so that the failure below hits this push's event.
        for (int n = -1; n != TestServer.SERVER.requests("/delivery/v1").size(); Thread.sleep(300)) {
            n = TestServer.SERVER.requests("/delivery/v1").size();
            shadowOf(getMainLooper()).idle();
        }
        TestServer.SERVER.failBodyNext("/delivery/v1", 500, 1);
        deliver(payload("Foreground", tx, content("Late"), "campaign", null));
        BooleanSupplier retried = () -> TestServer.SERVER.requests("/delivery/v1").stream()
                .anyMatch(r -> tx.equals(r.optString("transactionId")) && r.optInt("retry") == 1);
        TestServer.await(() -> PreferencesCache.getInstance(app).getString("eventQueue").contains(tx) || retried.getAsBoolean());
        Engage.initialize(app, TestServer.API_KEY);
        TestServer.await(retried);
        assertTrue(retried.getAsBoolean());
        show(payload("Foreground", tx(), content("Plain"), "campaign", null, "utm", null));

        // A receipt answered 401 is sent again as a retry, to the same limit: seven sends in all.
        String refused = tx();
        TestServer.SERVER.failNext("/delivery/v1", 401, 7);
        deliver(payload("Background", refused, null, "action", "broadcast", "data", "{}"));
        TestServer.awaitQuiet();
        assertFalse(TestServer.sent(refused, "Delivered"));
    }

    @Test
    public void delayedNotificationIsShownOrDropped() throws Exception {
        String tx = tx();
        deliver(payload("Foreground", tx, content("Later").put("delayed", true)));
        awaitSent(tx, "Delayed_Pending");
        assertNull(posted("Later"));
        Engage.sendEvent(app, tx, "New text", "Now", true, user);
        awaitSent(tx, "Delayed_Displayed");
        assertEquals("New text", posted("Now").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String drop = tx();
        deliver(payload("Foreground", drop, content("Never").put("delayed", true)));
        awaitSent(drop, "Delayed_Pending");
        Engage.sendEvent(app, drop, null, null, false, user);
        awaitSent(drop, "Delayed_Dropped");
        assertNull(posted("Never"));

        // The do-not-disturb window of a delayed push still holds when it is shown.
        String quiet = tx();
        long start = System.currentTimeMillis() + 3000;
        deliver(payload("Foreground", quiet, content("Quiet").put("delayed", true).put("dndTime", new JSONObject()
                .put("start", EngageConstants.DATE_FORMAT.format(new Date(start)))
                .put("end", EngageConstants.DATE_FORMAT.format(new Date(start + 3600000))))));
        awaitSent(quiet, "Delayed_Pending");
        Thread.sleep(Math.max(0, start + 100 - System.currentTimeMillis()));
        Engage.sendEvent(app, quiet, null, null, true, user);
        awaitSent(quiet, "DND_Pending");
        assertNull(posted("Quiet"));
    }

    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test
    public void clearingDismissesAndReports() throws Exception {
        String tx = tx();
        show(payload("Foreground", tx, content("Cleared").put("expiration", new JSONObject().put("seconds", 3600))));
        TestServer.await(() -> alarms() == 1);
        Engage.notifyAppCleared(app, tx, user);
        awaitSent(tx, "App_Cleared");
        assertNull(posted("Cleared"));
        assertEquals(0, alarms());

        String out = tx();
        show(payload("Foreground", out, content("Out")));
        status = null;
        Engage.logout(app, user);
        awaitSent(out, "Logout_Cleared");
        assertNull(posted("Out"));
        TestServer.await(() -> status != null);

        register(UUID.randomUUID());
        String gone = tx();
        show(payload("Foreground", gone, content("Gone")));
        status = null;
        Engage.deregister(app, user);
        awaitSent(gone, "Deregister_Cleared");
        assertNull(posted("Gone"));
        TestServer.await(() -> status != null);
    }

    @Test
    public void appUpdateClearsEveryStaleNotification() throws Exception {
        String[] txs = {tx(), tx(), tx()};
        for (int i = 0; i < txs.length; i++) show(payload("Foreground", txs[i], content("Stale " + i)));
        show(payload("Foreground", tx(), content("Shown")));
        for (int i = 0; i < txs.length; i++) nm.cancel(stored().get(i).notificationId);
        android.content.pm.PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "2.0";
        register(user);
        for (String tx : txs) awaitSent(tx, "App_Update_Cleared");
        assertEquals(1, stored().size());
        assertEquals("Shown", stored().get(0).title);
    }

    @Test
    public void registrationResponseChannelsExist() throws Exception {
        TestServer.SERVER.setRegistrationFields(new JSONObject("{\"channels\":[{\"id\":\"promo\",\"name\":\"Promotions\",\"description\":\"Offers\"},"
                + "{\"id\":\"glow\",\"name\":\"Glow\",\"description\":\"Lit\",\"lightColor\":\"glowing\"}]}"));
        register(UUID.randomUUID());
        assertEquals("Promotions", nm.getNotificationChannel("promo").getName().toString());
        // An unrecognised light colour falls back to cyan.
        assertEquals(android.graphics.Color.CYAN, nm.getNotificationChannel("glow").getLightColor());
    }
}
