package com.cybemex.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cybemex.engage.TestServer.awaitSent;
import static com.cybemex.engage.TestServer.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> controller;
    private Activity activity;
    private FrameLayout root;
    private UUID user;
    private EngageNotificationAction asked;

    @Before
    @After
    public void reset() {
        if (controller != null) controller.pause().stop().destroy();
        TestServer.reset();
    }

    private void start() {
        TestServer.addLauncher();
        TestServer.initialize();
        user = register();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background and back; waits for the stored users' re-registration, which sets the current user. */
    private void restart() {
        int n = shadowOf(app).getBroadcastIntents().size();
        controller.pause().stop().restart().resume();
        TestServer.await(() -> shadowOf(app).getBroadcastIntents().stream().skip(n).filter(i -> i.getAction()
                .endsWith("registration.status")).count() >= PreferencesCache.getInstance(app).getUsers().size());
    }

    private UUID register() {
        UUID id = UUID.randomUUID();
        Engage.register(app, id);
        TestServer.await(() -> id.equals(Engage.getCurrentUserId()));
        assertEquals(id, Engage.getCurrentUserId());
        return id;
    }

    private String push(UUID to, String kind, String extra) throws Exception {
        String tx = UUID.randomUUID().toString();
        JSONObject c = new JSONObject("{minimumApplicationVersion:'0',minimumSdkVersion:'1.0.0',title:'Title',subtitle:"
                + "'Sub',text:'Body',footer:'Foot',button1:{label:'Open',action:'Deeplink',deeplink:'app://open'},"
                + "button2:{label:'Later',action:'Dismiss'}" + extra + "}")
                .put("inAppNotificationType", kind).put("imageUrl", TestServer.SERVER.url() + "/img/ff8800.png");
        Map<String, String> d = TestServer.push("InApp", tx, to);
        d.put("inAppContent", c.toString());
        TestServer.deliver(d);
        return tx;
    }

    /** Pushes while the listener declines, so the message is stored and not shown. */
    private String store(String kind, String extra) throws Exception {
        asked = null;
        Engage.setTrackingCallback(a -> {
            asked = a;
            return false;
        });
        String tx = push(user, kind, extra);
        // The arrival attempt is over once the listener was asked and the display slot is free.
        TestServer.await(() -> asked != null && !InAppNotificationService.getInstance().isDisplaying);
        assertTrue(stored(tx));
        return tx;
    }

    private boolean stored(String tx) {
        return PreferencesCache.getInstance(app).getInAppNotifications().stream()
                .anyMatch(p -> tx.equals(p.transactionId));
    }

    private EngageNotificationAction broadcast(String tx) {
        EngageNotificationAction last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            EngageNotificationAction a = i.getParcelableExtra("notificationAction");
            if ("com.cybemex.engage.notification.action".equals(i.getAction()) && tx.equals(a.getTitle())) last = a;
        }
        return last;
    }

    /** Displayed and acted on: event sent, action broadcast, message no longer stored. */
    private void acted(String tx, NotificationActionType type, String event) {
        awaitSent(tx, event);
        assertTrue(sent(tx, "In_App_Displayed"));
        assertEquals(type, broadcast(tx).getType());
        assertFalse(stored(tx));
    }

    private static InAppBannerView find(View v) {
        if (v instanceof InAppBannerView) return (InAppBannerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            InAppBannerView b = find(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private InAppBannerView banner() {
        return find(activity.getWindow().getDecorView());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private PopupWindow popup() {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    @Test
    public void pushInForegroundShowsBannerAtOnceAndPrimaryButtonActs() throws Exception {
        start();
        String tx = push(user, "Banner", "");
        TestServer.await(() -> banner() != null);
        InAppBannerView b = banner();
        assertEquals("Body", text(b, IdResources.bodyText));
        assertEquals("Later", text(b, IdResources.secondaryText));
        b.findViewById(IdResources.primaryContainer).performClick();
        acted(tx, NotificationActionType.DEEPLINK, "Open");
        assertEquals("Open", broadcast(tx).getUrl());
    }

    @Test
    public void showInAppMessageShowsBannerAfterCappedDelayAndCloseDeletes() throws Exception {
        start();
        String tx = store("Banner", "");
        assertNull(banner());
        Engage.showInAppMessage(activity, root, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(banner());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(root, banner().getParent());
        banner().findViewById(IdResources.closeButton).performClick();
        acted(tx, NotificationActionType.DELETED, "Deleted");
    }

    @Test
    public void fullScreenImageShowsServerImageAndTapActs() throws Exception {
        start();
        String tx = store("FullScreenImage", "");
        Engage.showInAppMessage(activity, root, 0);
        TestServer.await(() -> popup() != null);
        View content = popup().getContentView();
        ImageView image = content.findViewById(IdResources.imageViewId);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        acted(tx, NotificationActionType.DEEPLINK, "Open");
    }

    @Test
    public void fullScreenMessagesShowTextImageAndButtons() throws Exception {
        start();
        for (String kind : new String[]{"FullScreenMessage", "FullScreenBackgroundImageMessage"}) {
            String tx = store(kind, "");
            Engage.showInAppMessage(activity, root, 0);
            TestServer.await(() -> popup() != null);
            View content = popup().getContentView();
            assertEquals("Title", text(content, IdResources.titleId));
            assertEquals("Sub", text(content, IdResources.subtitleId));
            assertEquals("Body", text(content, IdResources.textId));
            assertEquals("Foot", text(content, IdResources.footerId));
            assertNotNull(((ImageView) content.findViewById(IdResources.imageViewId)).getDrawable());
            assertEquals("Open", text(content, IdResources.primaryButtonId));
            content.findViewById(IdResources.secondaryButtonId).performClick();
            acted(tx, NotificationActionType.DISMISS, "Later");
            // One message per foreground period.
            restart();
        }
    }

    @Test
    public void nativeModalShowsDialogWithTwoButtons() throws Exception {
        start();
        String tx = store("NativeModal", "");
        Engage.showInAppMessage(activity, root, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(StyleResources.alertDialogStyleResId, ((ContextThemeWrapper) d.getContext()).getThemeResId());
        assertEquals("Open", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        acted(tx, NotificationActionType.DEEPLINK, "Open");
    }

    @Test
    public void listenerFalseKeepsMessageStoredOnArrivalAndActivityStart() throws Exception {
        start();
        String tx = store("Banner", "");
        assertEquals(NotificationActionType.IN_APP_BANNER, asked.getType());
        asked = null;
        restart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(tx, asked.getTitle());
        assertNull(banner());
        assertTrue(stored(tx));
    }

    @Test
    public void messageWithoutATypeIsReportedInvalid() throws Exception {
        start();
        String tx = push(user, null, "");
        awaitSent(tx, "In_App_Invalid_Type");
        assertFalse(stored(tx));
    }

    @Test
    public void messageForAnotherUserIsNotShown() throws Exception {
        start();
        UUID other = user;
        user = register();
        String tx = push(other, "Banner", "");
        TestServer.await(() -> stored(tx));
        Engage.showInAppMessage(activity, root, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner());
        assertTrue(stored(tx));
    }

    @Test
    public void expiredStoredMessageIsReportedNotShown() throws Exception {
        start();
        String tx = store("Banner", ",expiration:{seconds:1}");
        Thread.sleep(1500);
        Engage.showInAppMessage(activity, root, 0);
        awaitSent(tx, "Expired");
        assertNull(banner());
        assertFalse(stored(tx));
    }

    @Test
    public void deregisterClearsTheUsersMessages() throws Exception {
        start();
        String tx = store("Banner", "");
        String kept = push(register(), "Banner", "");
        TestServer.await(() -> stored(kept));
        Engage.deregister(app, user);
        awaitSent(tx, "Deregister_Cleared");
        assertFalse(stored(tx));
        assertTrue(stored(kept));
    }

    @Test
    public void pollingRunsAfterTheIntervalUnlessDisabledBeforeFirstInitialize() throws Exception {
        Engage.setPollingEnabled(false);
        start();
        PreferencesCache cache = PreferencesCache.getInstance(app);
        int polls = TestServer.SERVER.requests("/notification/v1/inapp/poll").size();
        long past = System.currentTimeMillis() - 4 * 86400000L;
        cache.setLastPolledDate(past);
        restart();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(polls, TestServer.SERVER.requests("/notification/v1/inapp/poll").size());

        TestServer.SERVER.setRegistrationFields(
                new JSONObject("{inAppNotificationSettings:{pollingEnabled:true,pollingInterval:90000}}"));
        register();
        assertEquals(90000L, cache.prefs.getLong("pollingInterval", 0));
        cache.setLastPolledDate(past);
        TestServer.SERVER.setPolling(true, 100000, -1);
        restart();
        TestServer.await(() -> cache.prefs.getLong("pollingInterval", 0) == 100000L);
        assertEquals(polls + 1, TestServer.SERVER.requests("/notification/v1/inapp/poll").size());
        assertTrue(cache.getLastPolledDate().getTime() > past);

        // A poll answered 401 is sent once more with a new token, then no more.
        cache.setLastPolledDate(past);
        TestServer.SERVER.failNext("/notification/v1/inapp/poll", 401, 2);
        restart();
        TestServer.awaitQuiet();
        assertEquals(polls + 1, TestServer.SERVER.requests("/notification/v1/inapp/poll").size());
    }
}
