/*
 * Exercises the app-auth module obtained from the test app's React instance manager. Device state
 * is set on Robolectric shadows of the keyguard and biometric managers. Each call settles an
 * Outcome, whose value, code and message are then checked. Storage checks read the module's
 * SharedPreferences file and an AndroidKeyStore loaded through the provider registered in setUp.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class AppAuthModuleTest {
    private Application app;
    private RNVerizonAppAuthModule module;

    @Before
    public void setUp() {
        // The JDK ignores a provider that is already installed, so running this before every test
        // adds it once.
        Security.addProvider(new AndroidKeyStoreProvider());
        app = RuntimeEnvironment.getApplication();
        // The context must exist before getNativeModule can return the module instance.
        Outcome.manager().createReactContext();
        module = Outcome.manager().getNativeModule(RNVerizonAppAuthModule.class);
    }

    private void device(boolean secure, boolean biometrics) {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(biometrics);
    }

    private static WritableArray keys(String... keys) {
        WritableArray a = Arguments.createArray();
        for (String k : keys) a.pushString(k);
        return a;
    }

    private static WritableMap map(String key, String value) {
        WritableMap m = Arguments.createMap();
        m.putString(key, value);
        return m;
    }

    @Test
    public void constantsReportTheDeviceState() {
        device(true, true);
        Map<String, Object> c = module.getConstants();
        assertEquals(true, c.get("biometricsAvailable"));
        assertEquals("touch", c.get("biometricType"));
        assertEquals(true, c.get("passcodeSet"));
        // This stays false even when the keyguard is secure and biometrics are available.
        assertEquals(false, c.get("secureKeystore"));
        device(false, false);
        // With neither biometrics nor a passcode, the type falls back to none.
        assertEquals("none", module.getConstants().get("biometricType"));
    }

    @Test
    public void checksResolveTheDeviceState() {
        device(true, true);
        Outcome bio = new Outcome();
        Outcome pass = new Outcome();
        module.checkBiometricsAvailable(bio);
        module.checkPasscodeSet(pass);
        assertEquals(true, bio.value);
        assertEquals(true, pass.value);
    }

    @Test
    public void valuesAreStoredReadBackAndCleared() throws Exception {
        Outcome set = new Outcome();
        module.setPublic(map("theme", "dark"), set);
        module.setPrivate(map("pin", "4711"), set);
        // One Outcome serves both set calls; resolve never clears code, so a null code shows that
        // neither call rejected.
        assertTrue(set.settled);
        assertNull(set.code);
        SharedPreferences prefs = app.getSharedPreferences("VerizonAppAuth", Context.MODE_PRIVATE);
        assertEquals("dark", prefs.getString("theme", null));
        // The private value must not appear as plain text among the preference values, while the
        // keystore now holds at least one entry.
        assertFalse(prefs.getAll().containsValue("4711"));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertTrue(ks.size() > 0);

        Outcome pub = new Outcome();
        Outcome priv = new Outcome();
        module.getPublic(keys("theme"), pub);
        module.getPrivate(keys("pin", "absent"), priv);
        assertEquals(Map.of("theme", "dark"), ((WritableMap) pub.value).toHashMap());
        Map<String, Object> expected = new HashMap<>();
        expected.put("pin", "4711");
        // A requested key with no stored value comes back present and mapped to null, not omitted.
        expected.put("absent", null);
        assertEquals(expected, ((WritableMap) priv.value).toHashMap());

        Outcome cleared = new Outcome();
        module.clearKeychain(keys("theme", "pin"), cleared);
        assertTrue(cleared.settled);
        Outcome after = new Outcome();
        module.getPrivate(keys("theme", "pin"), after);
        Map<String, Object> none = ((WritableMap) after.value).toHashMap();
        // The cleared public key is also absent from the private read, and the preference file
        // ends up empty.
        assertTrue(none.containsKey("pin") && none.get("pin") == null && none.get("theme") == null);
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void emptyInputsAreRejected() {
        Outcome[] o = {new Outcome(), new Outcome(), new Outcome(), new Outcome()};
        module.setPublic(Arguments.createMap(), o[0]);
        module.setPrivate(null, o[1]);
        module.getPublic(keys(), o[2]);
        module.getPrivate(null, o[3]);
        // An empty map and a null map give the same no keys rejection; an empty array and a null
        // array both give no values.
        assertEquals("set_public_store_error no keys", o[0].code + " " + o[0].message);
        assertEquals("set_private_store_error no keys", o[1].code + " " + o[1].message);
        assertEquals("get_public_store_error no values", o[2].code + " " + o[2].message);
        assertEquals("get_private_store_error no values", o[3].code + " " + o[3].message);
    }

    @Test
    public void integrityTokenComesFromTheNonce() {
        Outcome a = new Outcome();
        Outcome empty = new Outcome();
        module.requestIntegrityToken("nonce-1", a);
        module.requestIntegrityToken("", empty);
        // Only a non-empty result is checked, not its contents.
        assertTrue(((String) a.value).length() > 0);
        // An empty nonce rejects instead of resolving.
        assertEquals("integrityapi_attest_fail", empty.code);
    }

    @Test
    public void faceIdIsNotSupported() {
        Outcome o = new Outcome();
        module.supportsFaceID(o);
        // Resolves false with no device state set in this test.
        assertEquals(false, o.value);
    }
}
