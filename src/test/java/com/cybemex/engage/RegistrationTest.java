/*
 * Robolectric tests that drive Engage's registration, logout, deregistration and token handling
 * against the shared test server. Each test checks the requests the server recorded, the status
 * broadcasts the SDK sent, the PreferencesCache contents and the public Engage getters. setUp
 * resets the server and registers a receiver that collects every registration status intent into
 * statuses. find and await search that list, and register builds on them to add a fresh user and
 * wait for its success. Most tests call TestServer.initialize first, so the API key and device id
 * are in place before any registration starts.
 */
package com.cybemex.engage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import server.EngageServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * One static server is shared by every test, so setUp must reset it to keep recorded requests
     * and queued failures from one test out of the next.
     */
    private static final EngageServer SERVER = TestServer.SERVER;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order, so find always returns the earliest matching
     * broadcast.
     */
    private final List<Intent> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        // The reset runs before the receiver is registered, so nothing left from the previous test
        // can land in this test's list.
        TestServer.reset();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter("com.cybemex.engage.action.registration.status"));
    }

    // The first broadcast with this status whose userId (when given) and event or message (when given) match.
    private Intent find(String status, UUID userId, String eventOrMessage) {
        // Iterates over a copy, so an append made by the receiver while the loop runs does not
        // disturb the iteration.
        for (Intent i : new ArrayList<>(statuses)) {
            // A null userId or eventOrMessage drops that condition. For example, find("Success",
            // id, "new_registration") needs status "Success", a userId extra equal to id, and
            // either an event or a message extra equal to "new_registration".
            if (status.equals(i.getStringExtra("status")) && (userId == null || userId.equals(i.getSerializableExtra("userId")))
                    && (eventOrMessage == null || eventOrMessage.equals(i.getStringExtra("event")) || eventOrMessage.equals(i.getStringExtra("message")))) {
                return i;
            }
        }
        return null;
    }

    private Intent await(String status, UUID userId, String eventOrMessage) {
        // The poll only reports whether a match exists, so find runs again to get the intent. When
        // nothing matched, the assert message lists every broadcast seen.
        TestServer.await(() -> find(status, userId, eventOrMessage) != null);
        Intent found = find(status, userId, eventOrMessage);
        assertNotNull(status + " " + eventOrMessage + " in " + statuses, found);
        return found;
    }

    /**
     * Uses a fresh random id, so each call adds a new user. It returns only after the
     * new_registration success, so callers can inspect the server and the store straight away.
     */
    private UUID register() {
        UUID id = UUID.randomUUID();
        Engage.register(app, id);
        await("Success", id, "new_registration");
        return id;
    }

    private int tokenRequests() {
        int n = 0;
        for (JSONObject r : SERVER.requests("/oauth/token")) {
            // The server records token requests from every test, so only those carrying this
            // device's instance id are counted, and each of them must name the app's package as
            // client.
            if (r.optString("Device-Instance-Id").equals(Engage.getDeviceInstanceId(app))) {
                assertEquals(app.getPackageName(), r.optString("client"));
                n++;
            }
        }
        return n;
    }

    private UserData stored(UUID id) {
        return PreferencesCache.getInstance(app).getUser(id);
    }

    @Test
    public void initializeKeepsOneDeviceIdTracksActivitiesAndReregistersStoredUsers() {
        // An empty API key is rejected before anything is set up.
        assertThrows(IllegalArgumentException.class, () -> Engage.initialize(app, ""));
        TestServer.initialize();
        String device = Engage.getDeviceInstanceId(app);
        // The round trip through UUID.fromString shows that the stored device id is already a
        // canonical UUID string.
        assertEquals(device, UUID.fromString(device).toString());
        // setup() runs the activity's lifecycle, which the tracker has to observe to report it as
        // current.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, ActivityTracker.getInstance().getCurrentActivity());
        UUID id = register();
        // A second initialize keeps the device id and sends the stored user again; unchanged data
        // comes back as NoChange with the message Success.
        Engage.initialize(app, TestServer.API_KEY);
        assertEquals(device, Engage.getDeviceInstanceId(app));
        await("NoChange", id, "Success");
    }

    @Test
    public void oneTokenServesTheRequestsThatFollowAndA401GetsANewOne() {
        TestServer.initialize();
        register();
        // The server records only tokens asked with Basic <app>:<apiKey> and takes only "<type> <token>" it issued.
        int tokens = tokenRequests();
        assertTrue(tokens > 0);
        UUID second = register();
        // The second registration reuses the cached token, so the count does not move.
        assertEquals(tokens, tokenRequests());
        assertNotNull(SERVER.registration(second.toString()));
        // A single 401 makes the SDK fetch exactly one new token, and the retried send then
        // succeeds.
        SERVER.failNext("/registration/v1/users", 401, 1);
        UUID third = register();
        assertEquals(tokens + 1, tokenRequests());
        assertNotNull(SERVER.registration(third.toString()));

        // A second 401 in a row ends a registration's and a logout's sends: a third send would get through.
        SERVER.failNext("/registration/v1/users", 401, 2);
        UUID refused = UUID.randomUUID();
        Engage.register(app, refused);
        // Waits for sending to stop, so the absence checks below are not racing a late request.
        TestServer.awaitQuiet();
        assertNull(SERVER.registration(refused.toString()));
        // The trailing slash targets the per-user path that logout sends to, which is a different
        // path from the one registration uses.
        SERVER.failNext("/registration/v1/users/", 401, 2);
        Engage.logout(app, third);
        TestServer.awaitQuiet();
        // The logout never got through, so the server still holds the user as registered.
        assertEquals("registered", SERVER.userState(third.toString()));
    }

    @Test
    public void registerStoresUserAndBroadcastsOnce() throws Exception {
        TestServer.initialize();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        UUID id = register();
        assertTrue(SERVER.registration(id.toString()).getBoolean("biometricsEnabled"));
        Intent ok = find("Success", id, null);
        assertEquals("Success", ok.getStringExtra("message"));
        assertEquals(AuthLevel.AUTHENTICATED, ok.getSerializableExtra("userState"));
        assertEquals(id, Engage.getCurrentUserId());
        assertEquals(id, Engage.getRegisteredUsers(app).get(0).getUserId());
        JSONObject sent = SERVER.registration(id.toString());
        // Registering the same id again broadcasts NoChange, and assertSame shows that the server
        // stored no new body.
        Engage.register(app, id);
        await("NoChange", id, "Success");
        assertSame(sent, SERVER.registration(id.toString()));
    }

    @Test
    public void newPushTokenRegistersAnonymousUser() throws Exception {
        TestServer.initialize();
        // A first anonymous registration whose answer cannot be read is broadcast as failed.
        SERVER.failBodyNext("/registration/v1/users", 500, 1);
        // A new push token on the receiver service starts an anonymous registration. This first
        // one fails because the 500 answer's body cannot be read.
        Robolectric.buildService(FCMReceiver.class).create().get().onNewToken("token-" + UUID.randomUUID());
        await("Failed", null, "anonymous_registration");
        // A failed anonymous registration stores no user, and the getter then gives null rather
        // than an empty list.
        assertNull(Engage.getRegisteredUsers(app));
        String token = "token-" + UUID.randomUUID();
        Robolectric.buildService(FCMReceiver.class).create().get().onNewToken(token);
        // The SDK generates the anonymous user's id, so it is read back from the broadcast.
        UUID id = (UUID) await("Success", null, "anonymous_registration").getSerializableExtra("userId");
        JSONObject sent = SERVER.registration(id.toString());
        assertEquals(token, sent.getString("pushToken"));
        assertEquals(AuthLevel.ANONYMOUS, stored(id).getRegistrationState());
        assertNull(Engage.getCurrentUserId());
    }

    @Test
    public void noAnonymousRegistrationWhenDisabled() {
        // The flag is off only while initialize runs. The checks below show that turning it back
        // on afterwards still gives the new token no anonymous registration.
        Engage.setAnonymousRegistrationsEnabled(false);
        TestServer.initialize();
        Engage.setAnonymousRegistrationsEnabled(true);
        String token = "token-" + UUID.randomUUID();
        Robolectric.buildService(FCMReceiver.class).create().get().onNewToken(token);
        // One executor runs registrations in order: an anonymous one would go out before this.
        UUID id = register();
        assertEquals(1, Engage.getRegisteredUsers(app).size());
        for (JSONObject r : SERVER.requests("/registration/v1/users")) {
            // Any registration that carried the token must belong to the explicitly registered
            // user.
            if (token.equals(r.optString("pushToken"))) assertEquals(id.toString(), r.optString("userId"));
        }
    }

    @Test
    public void pushBeforeRegistrationIsDeliveredOnceToItsUser() throws Exception {
        TestServer.initialize();
        UUID id = UUID.randomUUID();
        Map<String, String> push = TestServer.push("Foreground", "tx-" + id, id);
        push.put("content", new JSONObject().put("title", "Early").put("text", "Kept").put("channelId", "Default")
                .put("minimumApplicationVersion", "0").put("minimumSdkVersion", "1.0.0").toString());
        TestServer.deliver(push);
        // A push for a user who is not yet registered is parked as the single pending notification
        // instead of being posted.
        TestServer.await(() -> PreferencesCache.getInstance(app).getPendingUnregisteredNotification() != null);
        Engage.register(app, id);
        // Registering that user posts the parked notification and clears it, so it is shown only
        // once.
        TestServer.await(() -> TestServer.posted("Early") != null);
        assertNotNull(TestServer.posted("Early"));
        assertNull(PreferencesCache.getInstance(app).getPendingUnregisteredNotification());
    }

    @Test
    public void legacyStateMigratesUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        try {
            // Under the Turkish locale, case conversion maps "i" to a dotted capital I, so
            // locale-dependent case handling in the migration would fail to match the legacy
            // values.
            Locale.setDefault(new Locale("tr", "TR"));
            UUID id = UUID.randomUUID();
            // Writes the legacy keys into the old preferences file before initialize, so the
            // migration has state to convert.
            app.getSharedPreferences("com.cybemex.engage", 0).edit().putString("userId", id.toString())
                    .putString("registrationStatus", "authenticated").putString("appVersion", "1.0").putString("osVersion", "15")
                    .putString("pushToken", "hash").putString("sdkVersion", "1.0.0").putBoolean("pushEnabled", true).commit();
            TestServer.initialize();
            assertEquals(AuthLevel.AUTHENTICATED, stored(id).getRegistrationState());
            // The migrated user is registered again.
            await("Success", id, null);
        } finally {
            // Restores the default locale so that later tests run under the usual one.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void logoutMakesUserAnonymous() {
        TestServer.initialize();
        UUID id = register();
        Engage.logout(app, id);
        await("Success", id, "logout");
        assertEquals("logout", SERVER.userState(id.toString()));
        assertEquals(AuthLevel.ANONYMOUS, stored(id).getRegistrationState());
        assertNull(Engage.getCurrentUserId());
        statuses.clear();
        // Logging out an unknown user must broadcast nothing. Idling the main looper delivers any
        // queued broadcast before the emptiness check.
        Engage.logout(app, UUID.randomUUID());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void deregisterRemovesUserThenRegistersAnonymously() throws Exception {
        TestServer.initialize();
        UUID id = register();
        Engage.deregister(app, id);
        await("Success", id, "deregistration");
        assertEquals("deregistration", SERVER.userState(id.toString()));
        // The anonymous registration waits for the install referrer, which a restart processes again.
        Thread.sleep(300);
        long restart = System.currentTimeMillis();
        Engage.initialize(app, TestServer.API_KEY);
        UUID anonymous = (UUID) await("Success", null, "anonymous_registration").getSerializableExtra("userId");
        // The restart must finish the anonymous registration within 8000 ms.
        assertTrue(System.currentTimeMillis() - restart < 8000);
        List<UserData> users = Engage.getRegisteredUsers(app);
        // The deregistered user is gone and only the new anonymous user remains.
        assertEquals(1, users.size());
        assertEquals(anonymous, users.get(0).getUserId());
    }

    @Test
    public void unsentLogoutIsSentAtNextInitialize() {
        TestServer.initialize();
        UUID id = register();
        // Dropping requests to the per-user path makes the logout unreachable, so it is queued
        // under updateStateQueue.
        SERVER.drop("/registration/v1/users/");
        Engage.logout(app, id);
        TestServer.await(() -> PreferencesCache.getInstance(app).getString("updateStateQueue").contains(id.toString()));
        // drop(null) stops dropping requests.
        SERVER.drop(null);
        assertEquals("registered", SERVER.userState(id.toString()));
        // The queued logout leaves both the server and the local state unchanged until it is sent.
        assertEquals(AuthLevel.AUTHENTICATED, stored(id).getRegistrationState());
        Engage.initialize(app, TestServer.API_KEY);
        await("Success", id, "logout");
        assertEquals("logout", SERVER.userState(id.toString()));
        // Once the queued logout has been sent, the queue is stored as an empty string.
        assertEquals("", PreferencesCache.getInstance(app).getString("updateStateQueue"));
    }

    @Test
    public void settingsAsTheCodeUsesThem() {
        assertTrue(EngageConstants.REGISTRATION_URL.startsWith(SERVER.url()));
        // Both settings are changed before initialize, and the getter reflects the disabled state
        // at once.
        Engage.setEnabled(false);
        Engage.setPollingEnabled(true);
        assertFalse(Engage.getEnabled());
        TestServer.initialize();
        Engage.setPollingEnabled(false);
        // The install request sent for a new install carries the toggle.
        String device = Engage.getDeviceInstanceId(app);
        TestServer.await(() -> install(device) != null);
        // optBoolean defaults to true, so this passes only when the request carries trackUserData
        // explicitly set to false.
        assertFalse(install(device).optBoolean("trackUserData", true));
        Engage.setEnabled(true);
        Engage.initialize(app, TestServer.API_KEY);
        // The stored pollingEnabled is true after the second initialize, even though
        // setPollingEnabled(false) was called after the first one.
        assertTrue(PreferencesCache.getInstance(app).getBoolean("pollingEnabled", false));
    }

    private static JSONObject install(String device) {
        // Returns the first install request recorded for this device, or null when none has been
        // recorded yet.
        for (JSONObject r : SERVER.requests("/smartlink/v1/install")) {
            if (device.equals(r.optString("deviceInstanceId"))) return r;
        }
        return null;
    }

    @Test
    public void refusedApiKeyFailsAndDropsRegistration() {
        // The server refuses this key when a token is requested.
        Engage.initialize(app, "refused-key");
        // The install tracking started by initialize asks for a token first and is refused.
        await("Failed", null, "InvalidApiKey");
        // Cleared so that the next await can match only the broadcast caused by register.
        statuses.clear();
        UUID id = UUID.randomUUID();
        Engage.register(app, id);
        await("Failed", null, "InvalidApiKey");
        // The refused registration is not left in pendingTasks to be retried later.
        for (Engage.Task t : Engage.pendingTasks) assertNotEquals(EngageConstants.EventType.REGISTRATION, t.type);
        assertNull(SERVER.registration(id.toString()));
        assertNull(Engage.getRegisteredUsers(app));
        // A changed key clears the failure: the right key authenticates again.
        Engage.initialize(app, TestServer.API_KEY);
        Engage.register(app, id);
        await("Success", id, "new_registration");
    }

    @Test
    public void goneUserIsRemovedAndUnreachableServerBroadcastsNoConnection() {
        TestServer.initialize();
        UUID gone = register();
        // A 410 answer to the re-registration that follows a token refresh removes the user
        // locally and broadcasts Removed with the message Error.
        SERVER.failNext("/registration/v1/users", 410, 1);
        Engage.onTokenRefresh(app, "token-" + UUID.randomUUID());
        assertEquals("Error", await("Removed", gone, null).getStringExtra("message"));
        assertNull(stored(gone));
        UUID id = register();
        // With registration requests dropped, the refresh broadcasts NoConnection and the user
        // stays stored.
        SERVER.drop("/registration/v1/users");
        Engage.onTokenRefresh(app, "token-" + UUID.randomUUID());
        await("Failed", id, "NoConnection");
        assertNotNull(stored(id));
    }
}
