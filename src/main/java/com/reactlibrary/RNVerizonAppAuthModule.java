/*
 * Bridges device-security checks, a key-value store and Play Integrity token requests to
 * JavaScript, under the name held in MODULE_NAME. Each exported method answers through a Promise.
 * The read and write methods reject empty input themselves and pass the rest, promise included, to
 * the one SecureStore built in the constructor, which then settles the promise. The same
 * biometrics and keyguard checks back both the promise methods and getConstants, so the constants
 * show the device state at the moment React Native reads them.
 */
package com.reactlibrary;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.biometric.BiometricManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.util.HashMap;
import java.util.Map;

public class RNVerizonAppAuthModule extends ReactContextBaseJavaModule {

  /**
   * Used as the JavaScript module name, as the log tag and as the second argument to the
   * SecureStore built in the constructor.
   */
  private static final String MODULE_NAME = "VerizonAppAuth";

  private final ReactApplicationContext reactContext;
  /**
   * One store per module instance; every get, set and clear call below goes through it.
   */
  private SecureStore store;

  public RNVerizonAppAuthModule(final ReactApplicationContext context) {
    super(context);
    this.reactContext = context;

    store = new SecureStore(context, MODULE_NAME);
  }

  /**
   * Hardware that is present but has no enrolled biometrics does not give BIOMETRIC_SUCCESS, so it
   * reports false here.
   */
  private boolean isBiometricsAvailable() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Feature is not supported below Marshmallow
      return false;
    }

    // Available only when the biometric manager reports that authentication can be used
    return BiometricManager.from(reactContext)
        .canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /**
   * True when the lock screen needs a PIN, pattern, password or SIM lock, as
   * KeyguardManager.isKeyguardSecure defines it.
   */
  private boolean isDeviceSecured() {
    KeyguardManager keyguardManager = (KeyguardManager) reactContext.getSystemService(Context.KEYGUARD_SERVICE);
    return keyguardManager.isKeyguardSecure();
  }

  @ReactMethod
  public void checkBiometricsAvailable(Promise promise) {
    // An exception from the check is logged and becomes a rejection carrying only its message, so
    // the promise is settled on every path.
    try {
      promise.resolve(isBiometricsAvailable());
    } catch (Exception e) {
      Log.e(MODULE_NAME, "Failed to check for biometrics availability.", e);
      promise.reject(e.getMessage());
    }
  }

  @ReactMethod
  public void checkPasscodeSet(Promise promise) {
    try {
      promise.resolve(isDeviceSecured());
    } catch (Exception e) {
      Log.e(MODULE_NAME, "Failed to check for passcode configuration.", e);
      promise.reject(e.getMessage());
    }
  }

  @ReactMethod
  public void clearKeychain(ReadableArray keys, Promise promise) {
    try {
      // toArrayList turns the bridge array into plain Java values. The promise resolves with null
      // only after clear returns, and any exception becomes a rejection.
      store.clear(keys.toArrayList());
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("Failed to clear SharedPreferences: " + e.getMessage());
    }
  }

  @Override
  public Map<String, Object> getConstants() {
    boolean isPasscodeSet = isDeviceSecured();
    boolean isBiometricsAvailable = isBiometricsAvailable();

    // Only one kind is ever reported: "touch" whenever any biometric can authenticate, otherwise
    // "none". A device whose only biometric is the face therefore also reports "touch".
    String biometricType = isBiometricsAvailable ? "touch" : "none";

    final Map<String, Object> constants = new HashMap<>();
    constants.put("biometricsAvailable", isBiometricsAvailable);
    constants.put("biometricType", biometricType);
    constants.put("passcodeSet", isPasscodeSet);
    // Read through a static method, so this value does not depend on the store instance.
    constants.put("secureKeystore", SecureStore.isKeystoreSecure());

    return constants;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void getPrivate(ReadableArray keys, Promise promise) {
    // A null or zero-length key list rejects at once with code get_private_store_error. Otherwise
    // SecureStore.get settles the promise itself.
    if (keys == null || keys.size() == 0) {
      promise.reject("get_private_store_error", "no values");
      return;
    }

    store.get(keys.toArrayList(), promise);
  }

  @ReactMethod
  public void getPublic(ReadableArray keys, Promise promise) {
    if (keys == null || keys.size() == 0) {
      promise.reject("get_public_store_error", "no values");
      return;
    }

    // Does the same store lookup as getPrivate; only the rejection code differs.
    store.get(keys.toArrayList(), promise);
  }

  @ReactMethod
  public void requestIntegrityToken(final String nonce, final Promise promise) {
    // Returns at once. The Play Integrity task later settles the promise from one of the two
    // listeners, and on success it resolves with the token string. The nonce reaches the request
    // builder unchanged.
    IntegrityManagerFactory.create(reactContext)
        .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
        .addOnSuccessListener(
            new OnSuccessListener<IntegrityTokenResponse>() {
              @Override
              public void onSuccess(IntegrityTokenResponse response) {
                promise.resolve(response.token());
              }
            })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            // Starts from the exception's localized message. For an ApiException it uses the
            // status message of the API status instead. The rejection code is
            // integrityapi_attest_fail in every case.
            String responseString = e.getLocalizedMessage();
            if (e instanceof ApiException) {
              responseString = ((ApiException) e).getStatus().getStatusMessage();
            }
            Log.e(MODULE_NAME, "Integrity API Error:", e);
            promise.reject("integrityapi_attest_fail", responseString);
          }
        });
  }

  @ReactMethod
  public void setPrivate(final ReadableMap map, Promise promise) {
    // The map is turned into a HashMap only to test that it is empty. A null map or one with no
    // keys rejects before the store is touched.
    if (map == null || map.toHashMap().isEmpty()) {
      promise.reject("set_private_store_error", "no keys");
      return;
    }

    store.setPrivate(map, promise);
  }

  @ReactMethod
  public void setPublic(final ReadableMap map, Promise promise) {
    // Uses the same check as setPrivate with its own error code; the write goes through
    // store.setPublic.
    if (map == null || map.toHashMap().isEmpty()) {
      promise.reject("set_public_store_error", "no keys");
      return;
    }

    store.setPublic(map, promise);
  }

  @ReactMethod
  public void supportsFaceID(Promise promise) {
    // Resolves false on every device, whatever hardware it has.
    promise.resolve(false);
  }
}
