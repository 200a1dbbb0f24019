package com.cybemex.engage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences access and operations
 */
final class PreferencesCache {
	/**
	 * Log tag for this class's error messages.
	 */
	private final String tag = "ENGAGE-Preferences";
	private static PreferencesCache instance = null;

	/**
	 * All SDK state lives in one private preferences file named "com.cybemex.engage".
	 */
	SharedPreferences prefs;

	private PreferencesCache(final Context context) {
		prefs = context.getSharedPreferences("com.cybemex.engage", Context.MODE_PRIVATE);
	}

	/**
	 * Moves the single-user state stored under legacy keys into a per-user entry.
	 *
	 * @param context the context
	 */
	private void migrateLegacyState(Context context) {
		// Runs only when no "User-" entries exist yet and the legacy "userId" key is set, so a
		// completed migration is never repeated.
		if (!hasUsers() && !TextUtils.isEmpty(getString("userId"))) {

			// A bad legacy value (unparsable UUID, unknown AuthLevel name, malformed JSON) aborts
			// the whole migration and is logged. If that happens before saveUser, the legacy keys
			// stay and migration is tried again on the next init.
			try {
				UserData user = new UserData();

				if (!TextUtils.isEmpty(getString("userId"))) {
					user.userId = UUID.fromString(getString("userId"));
				}
				if (!TextUtils.isEmpty(getString("registrationStatus"))) {
					// Legacy status is stored in any case and upper-cased to match the AuthLevel
					// constant names.
					user.registrationState = AuthLevel.valueOf(getString("registrationStatus").toUpperCase(Locale.US));
				}
				// A missing legacy retry count reads as 0.
				user.registrationRetry = getInt("registrationRetry");
				if (!TextUtils.isEmpty(getString("campaign"))) {
					user.campaign = new JSONObject(getString("campaign"));
				}
				if (!TextUtils.isEmpty(getString("delayedQueue"))) {
					user.delayedQueue = getString("delayedQueue");
				}

				if (!TextUtils.isEmpty(getString("activeNotifications"))) {
					user.activeNotifications = new JSONArray(getString("activeNotifications"));
				}
				if (!TextUtils.isEmpty(getString("appVersion"))) {
					user.appVersion = getString("appVersion");
				}
				if (!TextUtils.isEmpty(getString("osVersion"))) {
					user.osVersion = getString("osVersion");
				}
				user.pushEnabled = getBoolean("pushEnabled", false);
				if (!TextUtils.isEmpty(getString("pushToken"))) {
					user.pushToken = getString("pushToken");
				}
				if (!TextUtils.isEmpty(getString("sdkVersion"))) {
					user.sdkVersion = getString("sdkVersion");
				}

				// Once this entry is written, hasUsers() is true and migration will not run again,
				// even if a later step fails.
				PreferencesCache.getInstance(context).saveUser(user);

				if (!TextUtils.isEmpty(getString("logoutQueue"))) {
					JSONObject updateState = new JSONObject();
					try {
						// Each logout queue entry name becomes an "updateStateQueue" key marked
						// DEREGISTRATION. For example, {"a":..,"b":..} becomes
						// {"a":DEREGISTRATION,"b":DEREGISTRATION}.
						JSONObject queueObj = new JSONObject(PreferencesCache.getInstance(context).getString("logoutQueue"));

						for (int i = 0; i < queueObj.names().length(); i++) {
							updateState.put(queueObj.names().getString(i), RegistrationChangeType.DEREGISTRATION);
						}

					} catch (Exception e) {
						Log.e(tag, "Error converting failed logout failed queue to update state queue", e);
					}

					// Written even if conversion failed, in which case the queue is stored as
					// "{}".
					PreferencesCache.getInstance(context).putString("updateStateQueue", updateState.toString());
				}

				// "appVersion" is not among the cleared keys; getAppVersion still reads it.
				// "imageQueue" is dropped without being migrated.
				clearLegacyKeys();

			} catch (Exception e) {
				Log.e(tag, "Error migrating legacy state", e);
			}
		}
	}

	/**
	 * Absent keys read as 0.
	 */
	private int getInt(final String key) {
		return prefs.getInt(key, 0);
	}

	private void clearLegacyKeys() {
		removePref("userId");
		removePref("registrationStatus");
		removePref("registrationRetry");
		removePref("campaign");
		removePref("delayedQueue");
		removePref("imageQueue");
		removePref("activeNotifications");
		removePref("osVersion");
		removePref("pushEnabled");
		removePref("pushToken");
		removePref("sdkVersion");
		removePref("logoutQueue");
	}

	/**
	 * Gets the preferences cache instance.
	 *
	 * @return the preferences cache instance
	 */
	public static PreferencesCache getInstance(final Context context) {
		// The context is only used when the instance is first created or its prefs are null.
		if (instance == null || instance.prefs == null) {
			instance = new PreferencesCache(context);
		}

		return instance;
	}

    /**
     * Gets the user details from preferences for the userId provided.
     *
     * @param userId the userId
     * @return the UserData details. Null if the userData is not found in the cache.
     */
	final UserData getUser(final UUID userId) {
		UserData user = null;

		if (hasUser(userId)) {
			try {
				// Users are stored under "User-<uuid>". A stored value that fails to parse yields
				// null, as if no user existed.
				user = UserData.fromJson(getString(String.format("User-%s", userId.toString())));
			} catch (Exception error) {

			}
		}
		return user;
	}

	/**
	 * Removes user data.
	 *
	 * @param userId the user id
	 */
	final void removeUserData(UUID userId) {
		removePref(String.format("User-%s", userId));
		// Clears the last authenticated id only if it belongs to this user.
		clearLastAuthenticatedUserId(userId);
	}

	final AuthToken getAuthToken() {
		try {
			// A missing key reads as "", which fails to parse, so the result is null.
			return new AuthToken(new JSONObject(getString("authToken")));
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * Sets the pending smartlink.
     *
     * @param pendingSmartLink the pending smartlink
     */
    final void setPendingSmartLink(String pendingSmartLink) {
		// The first pending link wins. Later calls are ignored until getPendingSmartLink(true)
		// removes it.
		if (!prefs.contains("pendingSmartLink")) {
			putString("pendingSmartLink", pendingSmartLink);
		}
	}

	final boolean hasUser(UUID userId) {
        if (userId != null) {
            Map<String, ?> keys = prefs.getAll();
            // Matches by substring, so any key that contains "User-<uuid>" counts.
            for (Map.Entry entry : keys.entrySet())
                if (entry.getKey().toString().contains(String.format("User-%s", userId.toString()))) return true;
        }
		return false;
	}

	final UUID getDeviceInstanceId() {
        UUID deviceId;
        try {
            // A missing key gives null, which makes UUID.fromString throw, so the result is null.
            deviceId = UUID.fromString(getStringOrNull("deviceInstanceId"));
        } catch (Exception ex) {
            deviceId = null;
        }
        return deviceId;
	}

	/**
	 * Sets the first app smart link.
	 *
	 * @param firstSmartLink the first app smart link
	 */
	final void setFirstSmartLink(String firstSmartLink) {
		// Only the first link is ever stored. Later calls never overwrite it.
		if (!prefs.contains("firstSmartLink")) {
			putString("firstSmartLink", firstSmartLink);
		}
	}

	final void setLastAuthenticatedUserId(final UUID userid) {
		if (userid == null) {
			removePref("lastAuthenticatedUserId");
		} else {
			prefs.edit().putString("lastAuthenticatedUserId", userid.toString()).apply();
		}
	}

	final void clearLastAuthenticatedUserId(final UUID userId) {
		if (userId == null) {
			return;
		}

		if (userId.equals(getLastAuthenticatedUserId())) {
			removePref("lastAuthenticatedUserId");
		}
	}

	final boolean hasUsers() {
		List<UserData> users = getUsers();
		return users != null && users.size() > 0;
	}

	final String getUserIdsCsv() {
		List<String> userIds = new ArrayList<>();

		// With no users this returns the zero UUID instead of an empty string. Two users give
		// "id1,id2".
		if (hasUsers() && getUsers() != null) {
			for (UserData user : getUsers()) {
				userIds.add(user.getUserId().toString());
			}
		}

		if (userIds.size() > 0) {
			return TextUtils.join(",", userIds);
		} else {
			return EngageUtil.zeroUuid().toString();
		}
	}

	final List<UserData> getUsers() {
		List<UserData> users = new ArrayList<>();
		// getAll() has no defined order, so the order of the returned users is not defined either.
		Map<String, ?> keys = prefs.getAll();

		for (Map.Entry entry : keys.entrySet()) {
			// Any key containing "User-" is parsed as a user entry.
			if (entry.getKey().toString().contains("User-")) {
				UserData curUser = UserData.fromJson(getString(entry.getKey().toString()));
				users.add(curUser);
			}
		}

		// Returns null, not an empty list, when no users are stored.
		return users.size() > 0 ? users : null;
	}

    /**
     * Gets the persisted app install object from preferences
     *
     * @return an AppInstallRequest
     */
	final AppInstallRequest getAppInstall() {
		if (prefs.contains("appInstall")) {
			try {
				return AppInstallRequest.fromJson(getString("appInstall"));
			} catch (JSONException ex) {
				Log.e(tag, "Error parsing App Install from cache", ex);
			}
		}
		return null;
	}

	/**
	 * Gets the first smartlink from preferences
	 *
	 * @return a SmartLink object
	 */
	final SmartLink getFirstSmartLink() {
		if (prefs.contains("firstSmartLink")) {
			try {
				return new SmartLink(getString("firstSmartLink"));
			} catch (JSONException e) {
				Log.e(tag, "Error retrieving first SmartLink from cache", e);
			}
		}
		return null;
	}

	final boolean hasProcessedInstallReferrer() {
		return prefs.getBoolean("processedInstallReferrer", false);
	}

	final List<InAppPayload> getInAppNotifications() {
		if (prefs.contains("inAppNotifications")) {
			try {
				// An empty array or a parse failure both produce an empty list, never null.
				JSONArray currentNotifications = new JSONArray(prefs.getString("inAppNotifications", "[]"));

				if (currentNotifications.length() > 0) {
					List<InAppPayload> list = new ArrayList<>();

					for (int i = 0; i < currentNotifications.length(); i++) {
						list.add(InAppPayload.fromJson(currentNotifications.getJSONObject(i)));
					}

					// Sort in-app notifications by send date
					Collections.sort(list, new Comparator<InAppPayload>() {
						@Override
						public int compare(InAppPayload lhs, InAppPayload rhs) {
							// Oldest first. Equal dates compare as 0, so they keep their stored order.
							return lhs.getSentDate().compareTo(rhs.getSentDate());
						}
					});

					return list;
				}
			} catch (JSONException ex) {
				Log.e(tag, "Error retrieving in app notification from cache", ex);
			}
		}
		return new ArrayList<>();
	}

	final UUID getLastAuthenticatedUserId() {
		UUID uuid = null;

		if (prefs.contains("lastAuthenticatedUserId")) {
			try {
				// An unparsable stored id returns null and stays stored.
				uuid = UUID.fromString(getString("lastAuthenticatedUserId"));
			} catch (Exception ex) {
				String.format(Locale.US, "Error parsing Last Authentication UserId UUID=%s", getString("lastAuthenticatedUserId"));
			}
		} else {
			// With no stored id, the first user is used only if authenticated, and that id is then
			// persisted.
			List<UserData> users = getUsers();
			if (users != null && users.size() > 0 && users.get(0).getRegistrationState() == AuthLevel.AUTHENTICATED) {
				uuid = users.get(0).getUserId();
				setLastAuthenticatedUserId(uuid);
			}
		}
		return uuid;
	}

	final Date getLastPolledDate() {
		long lastPolled = prefs.getLong("lastPolledDate", 0);
		// 0 is the absent default and means the app has never polled.
		if (lastPolled == 0) {
			return null;
		}

		return new Date(lastPolled);
	}

	final void updateLastPolledDate() {
		setLastPolledDate(new Date().getTime());
	}

	final JSONObject getPendingUnregisteredNotification() {
		if (prefs.contains("pendingUnregisteredNotification")) {
			try {
				return new JSONObject(getStringOrNull("pendingUnregisteredNotification"));
			} catch (JSONException e) {
				String.format(Locale.US, "Error retrieving %s", "pendingUnregisteredNotification");
			}
		}
		return null;
	}

	/**
	 * Gets the pending smartlink
	 *
	 * @param clearAfter set to true when the smartlink should be cleared after retrieval
	 * @return the pending smartlink
	 */
	final SmartLink getPendingSmartLink(boolean clearAfter) {
		if (prefs.contains("pendingSmartLink")) {
			try {
				String pendingSmartLink = getString("pendingSmartLink");

				// The link is removed only after it parses. An invalid link stays in the cache.
				SmartLink pendingLink = new SmartLink(pendingSmartLink);
				if (clearAfter) {
					removePref("pendingSmartLink");
				}
				return pendingLink;
			} catch (JSONException ex) {
				// pendingSmartLink is not valid link
				Log.e(tag, "Error retreiving pending SmartLink from cache", ex);
			}
		}
		return null;
	}

	final AppInstallTrackingRequest getAppInstallRequest(Context context, boolean clearRequest) {
		if (prefs.contains("appInstallRequest")) {
			try {
				AppInstallTrackingRequest request = AppInstallTrackingRequest.fromJson(context, getString("appInstallRequest"));
				// As with the smart link, the request is only cleared after a successful parse.
				if (clearRequest) {
					removePref("appInstallRequest");
				}

				return request;
			} catch (JSONException ex) {
				Log.e(tag, "Error retrieving App Install Request from cache", ex);
			}
		}
		return null;
	}

	final InAppPayload findInAppNotification(final UUID userId, String destination) {
		List<InAppPayload> inAppNotifications = getInAppNotifications();
		Map<String, InAppPayload> inAppMap = new TreeMap<>();

        for (int i = 0; i < inAppNotifications.size(); i++) {
            InAppPayload payload = inAppNotifications.get(i);
            // Keys are the payload's userId plus the destination. Because the list is sorted
            // oldest first, a later payload with the same key replaces an earlier one, so the
            // newest wins.
            inAppMap.put(String.format("%s%s", payload.userId, TextUtils.isEmpty(payload.content.destination) ? "" : payload.content.destination), payload);
        }

		String lookupKey = userId.toString();

		InAppPayload message = inAppMap.get(lookupKey);
		InAppPayload destMessage = inAppMap.get(!TextUtils.isEmpty(destination) ? String
				.format("%s%s", userId, destination) : lookupKey);

		// Returns the destination match if there is one. Otherwise it falls back to the entry with
		// no destination.
		if (destMessage != null || message == null) {
			// Prefer the notification that matches the destination
			message = destMessage;
		}

		return message;
	}

	/**
	 * Removes the first in app notification that matches this payload's transactionId and userId,
	 * or its collapse key when useCollapse is set.
	 *
	 * @param payload         the in app notification
	 * @param removeFromCache whether to write the remaining notifications to the shared preferences cache
	 * @param useCollapse     whether a matching collapse key also counts as a match
	 * @return the JsonArray of remaining in-app notifications
	 */
	final JSONArray removeInAppNotification(InAppPayload payload, boolean removeFromCache, boolean useCollapse) {
		List<InAppPayload> inAppNotifications = getInAppNotifications();

		for (int i = 0; i < inAppNotifications.size(); i++) {
			InAppPayload currentMessage = inAppNotifications.get(i);
			// Matches on transactionId and userId, or on a non-empty collapse key when useCollapse
			// is set.
			boolean removeMessage = (currentMessage.transactionId.equals(payload.transactionId) && currentMessage.userId
					.equals(payload.userId)) || (useCollapse && !TextUtils.isEmpty(payload.collapseKey) && payload.collapseKey
					.equals(currentMessage.collapseKey));

			if (removeMessage) {
				// At most one entry is removed: the oldest match. The loop breaks right away, so
				// removing while indexing is harmless.
				inAppNotifications.remove(currentMessage);
				break;
			}
		}

		JSONArray newArray = new JSONArray();
		for (InAppPayload inAppPayload : inAppNotifications) {
			newArray.put(inAppPayload.toJson());
		}

		if (removeFromCache) {
			prefs.edit().putString("inAppNotifications", newArray.toString()).apply();
		}

		return newArray;
	}

	/**
	 * Clears the SDK cache leaving only the application state. Use with caution.
	 */
	final void clearAll() {
		Map<String, ?> keys = prefs.getAll();

		for (Map.Entry entry : keys.entrySet()) {
			// These three keys survive a clear. Everything else, including users, is removed.
			if (!entry.getKey().equals("updateStateQueue") &&
					!entry.getKey().equals("deviceInstanceId") &&
					!entry.getKey().equals("anonymousRegistrationsEnabled")) {
				removePref((String) entry.getKey());
			}
		}
	}

	/**
	 * Sets the last polled date in the app cache.
	 *
	 * @param milliseconds UTC date in milliseconds
	 */
	final void setLastPolledDate(long milliseconds) {
		prefs.edit().putLong("lastPolledDate", milliseconds).apply();
	}

	final void saveUser(UserData user) {
		putString(String.format("User-%s", user.getUserId()), user.toJson().toString());
	}

    /**
     * Sets the AppInstallRequest object to be added to the queue
     *
     * @param request a AppInstallRequest object
     */
	final void setAppInstallRequest(final AppInstallTrackingRequest request) {
		putString("appInstallRequest", request.toJson().toString());
	}

	/**
	 * Adds an in-app notification to the in-app cache. Will remove any previous in-app notification that matches the transaction id and user id.
	 *
	 * @param payload the payload
	 */
	final void addInAppNotification(final InAppPayload payload) {
		try {
			// The removal is not persisted here. The new payload then replaces at most one older
			// entry, and the list is written once.
			JSONArray inAppNotifications = removeInAppNotification(payload, false, true);
			inAppNotifications.put(payload.toJson());

			prefs.edit().putString("inAppNotifications", inAppNotifications.toString()).apply();
		} catch (Exception ex) {
			Log.e(tag, "Error adding In-App notification", ex);
			String.format(Locale.US, "Error adding In-App notification TransactionId=%s, UserId=%s", payload.transactionId, payload.userId);
		}
	}

	final void removePref(final String key) {
		// apply() writes asynchronously.
		prefs.edit().remove(key).apply();
	}

	final void putString(final String key, final String value) {
		prefs.edit().putString(key, value).apply();
	}

	/**
	 * Saves a referrer user id to local cache
	 *
	 * @param userId origin of the SmartLink
	 */
	final void setReferrerUserId(UUID userId) {
		// A null userId throws here.
		putString("referrerUserId", userId.toString());
	}

	final void setPendingUnregisteredNotification(JSONObject payload) {
		if (payload == null) {
			return;
		}

		// Written with commit(), so it is on disk when this returns.
		putStringCommit("pendingUnregisteredNotification", payload.toString());
	}

	final boolean getBoolean(String key, boolean prefDefault) {
		return prefs.getBoolean(key, prefDefault);
	}

	final String getString(final String key) {
		// Missing keys read as "". Use getStringOrNull to tell absent from empty.
		return prefs.getString(key, "");
	}

	/**
	 * Gets the referrer user id.
	 *
	 * @return the referrer user id
	 */
	final UUID getReferrerUserId() {
        UUID referrer;
        try {
            referrer = UUID.fromString(getStringOrNull("referrerUserId"));
        } catch (Exception ex) {
            referrer = null;
        }

		return referrer;
	}

	/**
	 * Initializes an instance of the preferences cache.
	 *
	 * @param context the context
	 */
	final void init(Context context) {
		// Migration runs on this object, not on the shared instance.
		if (instance == null) {
			instance = new PreferencesCache(context);
		}

		migrateLegacyState(context);
	}

	/**
	 * Saves the users state. Will synchronously write to the preferences cache.
	 *
	 * @param user user
	 */
	final void saveUserState(UserData user) {
		putStringCommit(String.format("User-%s", user.getUserId()), user.toJson().toString());
	}

	final void putStringCommit(final String key, final String value) {
		// commit() blocks until the write finishes, unlike putString's apply().
		prefs.edit().putString(key, value).commit();
	}

	final void putBoolean(final String key, final boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	/**
	 * Sets whether polling is enabled
	 *
	 * @param polling enabled status
	 */
	final void setPollingEnabled(boolean polling) {
		prefs.edit().putBoolean("pollingEnabled", polling).apply();
	}

    /**
     * Gets the AppUpdateRequest object to be added to the queue for previously persisted requests
     *
     * @param context a Context object
     * @return an AppInstallTrackingRequest object
     */
	final AppInstallTrackingRequest getAppUpdateRequest(final Context context) {
		if (prefs.contains("appUpdateRequest")) {
			try {
				AppInstallTrackingRequest request = AppInstallTrackingRequest.fromJson(context, getString("appUpdateRequest"));
				// Always consumed on a successful read, so it is handed out only once.
				removePref("appUpdateRequest");

				return request;
			} catch (JSONException ex) {
				Log.e(tag, "Error retrieving App Update Request from cache", ex);
			}
		}
		return null;
	}

	final String getAppVersion() {
		return EngageUtil.sanitizeVersion(getString("appVersion"));
	}

	final String getStringOrNull(final String key) {
		return prefs.getString(key, null);
	}
}
