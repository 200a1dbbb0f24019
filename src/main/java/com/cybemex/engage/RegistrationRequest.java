package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class RegistrationRequest extends BaseRequest {
	private static String logTag = "ENGAGE-RegRequest";

	/**
	 * The current push token
	 */
	String pushToken;
	/**
	 * The user id
	 */
	UUID userId;
	/**
	 * The registration event type
	 */
	RegistrationChangeType event;
	/**
	 * The registration state
	 */
	AuthLevel state;
	private String registrationDate;
	private int retry;
	private Boolean locationEnabled;
	private Boolean biometricsEnabled;
	private Boolean smsEnabled;
    private UUID referrerUserId;

	private Boolean backgroundRefreshEnabled;

	/**
	 * Constructs a new instance of the registration request.
	 *
	 * @param context   the app context
	 * @param userId    the user id
	 * @param pushToken the current push token
	 * @param event     the registration event type
	 * @param state     the current authentication state
	 */
	RegistrationRequest(Context context, UUID userId, String pushToken, RegistrationChangeType event, AuthLevel state) {
		super(context);
		UserData user = PreferencesCache.getInstance(context).getUser(userId);

		this.pushToken = pushToken;
		this.userId = userId;
		this.event = event;
		this.state = state;
		this.locationEnabled = EngageUtil.hasLocationPermission(context);
		this.biometricsEnabled = BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
		this.smsEnabled = EngageUtil.hasSmsPermission(context);
		this.registrationDate = EngageUtil.getLocalTime();
		// The retry count comes from the cached user, or 0 when none is cached.
		this.retry = (user != null) ? user.registrationRetry : 0;
		UUID referringId = PreferencesCache.getInstance(context).getReferrerUserId();

		// Provide a temporary SmartLink user id if no referrer user id is present
		if (referringId == null && !TextUtils.isEmpty(PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId"))) {
			String referringIdString = PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId");
			try {
				referringId = UUID.fromString(referringIdString);
			} catch (Exception ex) {
				String.format(Locale.US, "Error parsing temporary SmartLink USerId=%s", referringIdString);
				Log.w(logTag, "Unable to parse temporary SmartLink userId");
			}
			// The temporary id is used once. It is removed whether or not it parsed.
			PreferencesCache.getInstance(context).removePref("temporarySmartLinkUserId");
		}

		// Add a referring userId if the current userId and the referrer user id are not the same
		if (state == AuthLevel.AUTHENTICATED && referringId != null && userId != null && !userId.equals(referringId)) {
			this.referrerUserId = referringId;
		}
	}

	/**
	 * Converts the message to a JSON string.
	 *
	 * @return a JSONObject object representing the current object
	 */
	public final JSONObject toJson(final Context context) {
		JSONObject json = super.toJson();
		try {
			json.put("pushToken", pushToken);
			json.put("userId", userId);
			json.put("event", event.toString());
			json.put("state", state.toString());
			json.put("registrationDate", registrationDate);
			json.put("retry", retry);
			json.put("locationEnabled", locationEnabled);
			json.put("biometricsEnabled", biometricsEnabled);
			json.put("smsEnabled", smsEnabled);
			json.put("backgroundRefreshEnabled", backgroundRefreshEnabled);

			// The user is re-read at serialization time, so the campaign reflects the cache now,
			// not at construction.
			UserData user = PreferencesCache.getInstance(context).getUser(this.userId);

			// Campaign is included only for PUSH_DISABLED events.
			if (RegistrationChangeType.PUSH_DISABLED.equals(event) && user != null) {
				if (user.campaign != null) {
					json.put("campaign", user.campaign);
				}
			}

			if (referrerUserId != null) {
				json.put("referrerUserId", referrerUserId);
			}

			String.format("Registration request : %s", json);
		} catch (Exception ex) {
			// On failure the fields added so far are still returned.
			Log.e(logTag, "Error populating JSON registration Request", ex);
		}
		return json;
	}
}
