/*
 * Robolectric tests for smart link resolution, the update prompt and first-install referrer
 * tracking against the shared test server. Tests add links to the server with addLink and resolve
 * them through Engage.resolveSmartLink with a listener that records each link and error-type pair.
 * They then check those results along with the fetch, install and click bodies the server
 * recorded, filtered through sent. ReferrerDetails.setReferrer supplies the referrer string before
 * initialize for first-install cases, and setVersion edits the app's version name to drive the
 * version checks.
 */
package com.cybemex.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.android.installreferrer.api.ReferrerDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.EngageServer;

@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    private static final String INSTALL = "/smartlink/v1/install", CLICK = "/smartlink/v1/click";
    private final EngageServer server = TestServer.SERVER;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener can be called while a test is polling this list, so a copy-on-write list is
     * used.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();
    /**
     * Records the link and the error type, with null standing for success.
     */
    private final SmartLinkListener listener = (link, status) ->
            results.add(new Object[]{link, status == null ? null : status.getType()});
    /**
     * One link id per test instance; every added link and every sent filter below uses it.
     */
    private final String linkId = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        TestServer.reset();
    }

    /**
     * Each call adds a new random URL, all sharing this test's link id and the same store URL.
     */
    private String addLink(JSONObject fields) throws Exception {
        String url = "https://sl.test/" + UUID.randomUUID();
        server.addSmartLink(url, fields.put("id", linkId).put("storeUrl", "https://store.test/app"));
        return url;
    }

    /**
     * Clears earlier results, initializes, resolves, and returns the first callback. A null url
     * gives an intent with no data.
     */
    private Object[] resolve(Context context, String url) {
        results.clear();
        TestServer.initialize();
        Engage.resolveSmartLink(context, new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url)), listener);
        TestServer.await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Keeps the recorded bodies on path whose key field equals value.
     */
    private List<JSONObject> sent(String path, String key, String value) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject body : server.requests(path)) if (value.equals(body.optString(key))) list.add(body);
        return list;
    }

    private void setVersion(String version) {
        // Edits the version name in the package info that the package manager reports for this
        // app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    private AlertDialog prompt(Activity activity) throws Exception {
        // A minimum client version of 99.0 is above any version these tests set, so the prompt is
        // shown.
        String url = addLink(new JSONObject().put("minimumClientVersion", "99.0").put("promptToUpdate", true)
                .put("updatePromptMessage", "Please update"));
        TestServer.initialize();
        Engage.resolveSmartLink(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), listener);
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update", shadowOf(dialog).getMessage());
        assertEquals(0x7f120002, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        return dialog;
    }

    @Test
    public void resolveDeliversTheServerLinkAndStoresIt() throws Exception {
        // 1.10.0 against a minimum of 1.9.0: comparing segment by segment, 10 beats 9, so there is
        // no prompt and no error. A plain string comparison would rank "1.10.0" below "1.9.0".
        setVersion("1.10.0");
        String url = addLink(new JSONObject().put("deeplink", "app://item/1").put("minimumClientVersion", "1.9.0")
                .put("promptToUpdate", true).put("updatePromptMessage", "Please update"));
        Object[] result = resolve(app, url);
        SmartLink link = (SmartLink) result[0];
        assertNull(result[1]);
        assertEquals("app://item/1", link.getDeeplink());
        // Exactly one fetch is sent for the URL.
        assertEquals(1, sent("/smartlink/v1", "smartLinkUrl", url).size());
        // The resolved link is stored, and the stored copy has the same click id.
        assertEquals(link.getClickId(), Engage.getSmartLink(app).getClickId());
    }

    @Test
    public void resolveErrorPaths() throws Exception {
        assertEquals(SmartLinkResult.ErrorType.MISSING_SMARTLINK, resolve(app, null)[1]);

        // A fake browser answers both an https view intent and a launcher intent, so the SDK has
        // somewhere to redirect.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser.test";
        browser.activityInfo.name = "com.browser.test.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.android.com")), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.browser.test"), browser);
        assertEquals(SmartLinkResult.ErrorType.REDIRECTED_TO_WEB, resolve(app, "https://sl.test/w/abc?x=1")[1]);
        // The browser is opened on the same URL with eng_c_fwr=true appended after the existing
        // query.
        assertEquals("https://sl.test/w/abc?x=1&eng_c_fwr=true", shadowOf(app).getNextStartedActivity().getDataString());

        // The server knows no link at this URL.
        assertEquals(SmartLinkResult.ErrorType.SERVER_ERROR, resolve(app, "https://sl.test/unknown")[1]);

        // Fetches are dropped, so the new link cannot be reached.
        server.drop("/smartlink/v1");
        assertEquals(SmartLinkResult.ErrorType.NO_CONNECTION, resolve(app, addLink(new JSONObject()))[1]);
    }

    @Test
    public void updatePromptAcceptOpensTheStoreAndKeepsTheLinkPending() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Accepting the prompt records PromptToUpdateAccept, opens the store URL, finishes the
        // activity and keeps the link pending, and the listener is never called.
        prompt(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> !sent(CLICK, "smartLinkId", linkId).isEmpty());
        assertEquals("PromptToUpdateAccept", sent(CLICK, "smartLinkId", linkId).get(0).getString("launchType"));
        assertEquals("https://store.test/app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(linkId, PreferencesCache.getInstance(app).getPendingSmartLink(false).getId());
        assertTrue(results.isEmpty());
    }

    @Test
    public void updatePromptDismissReportsIncompatibleVersion() throws Exception {
        // Dismissing the prompt records PromptToUpdateDismiss and gives the listener the link with
        // INCOMPATIBLE_VERSION.
        prompt(Robolectric.buildActivity(Activity.class).setup().get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestServer.await(() -> !results.isEmpty() && !sent(CLICK, "smartLinkId", linkId).isEmpty());
        assertEquals(linkId, ((SmartLink) results.get(0)[0]).getId());
        assertEquals(SmartLinkResult.ErrorType.INCOMPATIBLE_VERSION, results.get(0)[1]);
        assertEquals("PromptToUpdateDismiss", sent(CLICK, "smartLinkId", linkId).get(0).getString("launchType"));
    }

    @Test
    public void firstInstallFromSmartLinkDeliversThePendingLink() throws Exception {
        String referrerUser = UUID.randomUUID().toString();
        // The referrer and deeplink values are percent-encoded; the checks below expect them
        // decoded.
        ReferrerDetails.setReferrer("https://sl.test/i?source=SmartLink&smartLinkId=" + linkId + "&userId=" + referrerUser
                + "&referrer=https%3A%2F%2Fref.test&deeplink=app%3A%2F%2Fitem%2F2&fallback=None&fallbackUrl=");
        Engage.initializeWithListener(app, TestServer.API_KEY, listener);
        TestServer.await(() -> !results.isEmpty() && !sent(INSTALL, "smartLinkId", linkId).isEmpty()
                && !sent(CLICK, "smartLinkId", linkId).isEmpty());
        assertEquals("app://item/2", ((SmartLink) results.get(0)[0]).getDeeplink());
        assertEquals("https://ref.test", sent(INSTALL, "smartLinkId", linkId).get(0).getString("referrer"));
        assertEquals("AppDeferredDeeplink", sent(CLICK, "smartLinkId", linkId).get(0).getString("subLaunchType"));
        // The referrer's userId is kept as the referring user.
        assertEquals(referrerUser, PreferencesCache.getInstance(app).getReferrerUserId().toString());
    }

    @Test
    public void firstInstallFromSmartLinkWithoutListenerTracksTheClick() throws Exception {
        ReferrerDetails.setReferrer("https://sl.test/i?source=SmartLink&smartLinkId=" + linkId + "&userId=" + UUID.randomUUID()
                + "&referrer=https%3A%2F%2Fref.test&deeplink=app%3A%2F%2Fitem%2F2&fallback=None&fallbackUrl=");
        Engage.initialize(app, TestServer.API_KEY);
        TestServer.await(() -> !sent(INSTALL, "smartLinkId", linkId).isEmpty() && !sent(CLICK, "smartLinkId", linkId).isEmpty());
        // Without a listener the install is still sent, and only once.
        assertEquals(1, sent(INSTALL, "smartLinkId", linkId).size());
        assertEquals("AppDeferredDeeplink", sent(CLICK, "smartLinkId", linkId).get(0).getString("subLaunchType"));
    }

    @Test
    public void firstInstallReferrerWithANonUuidUserIdIsStillSent() throws Exception {
        // A userId that is not a UUID still lets the install go out, but no referring user is
        // stored.
        ReferrerDetails.setReferrer("https://sl.test/i?source=SmartLink&smartLinkId=" + linkId + "&userId=not-a-uuid"
                + "&referrer=https%3A%2F%2Fref.test&deeplink=app%3A%2F%2Fitem%2F2&fallback=None&fallbackUrl=");
        Engage.initialize(app, TestServer.API_KEY);
        TestServer.await(() -> !sent(INSTALL, "smartLinkId", linkId).isEmpty());
        assertEquals("https://ref.test", sent(INSTALL, "smartLinkId", linkId).get(0).getString("referrer"));
        assertNull(PreferencesCache.getInstance(app).getReferrerUserId());
    }

    @Test
    public void requestsAnswered401AreSentAgainOnlyWhileTheirLimitAllows() throws Exception {
        // The install is sent six times in all (retry counts 0 to 5), the click twice: a further send would get through.
        server.failNext(INSTALL, 401, 6);
        server.failNext(CLICK, 401, 2);
        ReferrerDetails.setReferrer("https://sl.test/i?source=SmartLink&smartLinkId=" + linkId + "&userId=" + UUID.randomUUID()
                + "&referrer=&deeplink=app%3A%2F%2Fitem%2F2&fallback=None&fallbackUrl=");
        Engage.initialize(app, TestServer.API_KEY);
        TestServer.awaitQuiet();
        // Every attempt was answered 401, so the server recorded none of them.
        assertTrue(sent(INSTALL, "smartLinkId", linkId).isEmpty());
        assertTrue(sent(CLICK, "smartLinkId", linkId).isEmpty());

        // A fetch is sent twice, and each answer reaches the listener as a network error.
        String url = addLink(new JSONObject());
        // Each of the two 401 answers reaches the listener, and the second one comes through as
        // NETWORK_ERROR.
        server.failNext("/smartlink/v1", 401, 2);
        resolve(app, url);
        TestServer.awaitQuiet();
        assertTrue(sent("/smartlink/v1", "smartLinkUrl", url).isEmpty());
        assertEquals(2, results.size());
        assertEquals(SmartLinkResult.ErrorType.NETWORK_ERROR, results.get(1)[1]);
    }

    @Test
    public void organicFirstInstallReachesTheInstallCallback() throws Exception {
        List<AppInstallRequest> installs = new CopyOnWriteArrayList<>();
        // The config callback collects each install request. An empty referrer makes the install
        // Organic.
        Engage.setConfig(installs::add);
        ReferrerDetails.setReferrer("");
        Engage.initializeWithListener(app, TestServer.API_KEY, listener);
        TestServer.await(() -> !installs.isEmpty());
        AppInstallRequest install = installs.get(0);
        assertEquals("Organic", install.channel);
        // The transaction id ties the callback's request to the body the server recorded.
        assertEquals("Organic", sent(INSTALL, "transactionId", install.transactionId).get(0).getString("channel"));
    }

    @Test
    public void versionChangeSendsTheUpdateWithThePendingLink() throws Exception {
        TestServer.initialize();
        String device = Engage.getDeviceInstanceId(app);
        UUID user = UUID.randomUUID();
        Engage.register(app, user);
        // Waits for the registration and the first install, so the next install for this device is
        // the update.
        TestServer.await(() -> server.registration(user.toString()) != null && Engage.getRegisteredUsers(app) != null
                && !sent(INSTALL, "deviceInstanceId", device).isEmpty());
        PreferencesCache.getInstance(app).setPendingSmartLink(new JSONObject().put("id", linkId).put("transactionId", "tx-" + linkId)
                .put("shortUrl", "https://sl.test/p").put("deeplink", "app://item/3").put("fallback", "None").put("fallbackUrl", "").toString());
        // A new version name makes the next initialize treat the app as updated.
        setVersion("2.0.0");
        Engage.initializeWithListener(app, TestServer.API_KEY, listener);
        // Read without waiting, so the pending link reaches the listener before
        // initializeWithListener returns.
        assertEquals("app://item/3", ((SmartLink) results.get(0)[0]).getDeeplink());
        TestServer.await(() -> !sent(INSTALL, "smartLinkId", linkId).isEmpty());
        JSONObject update = sent(INSTALL, "smartLinkId", linkId).get(0);
        // The update install carries the pending link with channel PromptToUpdate, and the pending
        // link is then cleared.
        assertEquals("Update", update.getString("installType"));
        assertEquals("PromptToUpdate", update.getString("channel"));
        assertNull(PreferencesCache.getInstance(app).getPendingSmartLink(false));
    }
}
