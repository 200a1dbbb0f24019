/*
 * Holds a user's device and registration state and converts it to and from JSON for storage, with
 * the same keys on both sides. fromJson requires userId, appVersion, osVersion, pushToken,
 * sdkVersion and pushEnabled and returns null if any is missing or unreadable; other keys fall
 * back to defaults. Active notifications are kept as a JSON array. saveActiveNotifications
 * replaces that array and saves the whole user through PreferencesCache, and
 * getActiveNotificationList turns it back into objects.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData {

    UUID userId;
    AuthLevel registrationState;
    String appVersion;
    String osVersion;
    String pushToken;
    String sdkVersion;
    String locale;
    boolean pushEnabled;
    JSONObject campaign;
    String delayedQueue;
    JSONArray activeNotifications;
    int registrationRetry;
    long registrationTimestamp;

    public UserData() {}

    static UserData fromJson(String json) {
        UserData u;
        try {
            JSONObject jobj = new JSONObject(json);
            u = new UserData();
            u.userId = UUID.fromString(jobj.getString("userId"));
            // A missing registration state reads as ANONYMOUS.
            u.registrationState = AuthLevel.fromLabel(jobj.optString("registrationState", AuthLevel.ANONYMOUS.toString()));
            u.appVersion = jobj.getString("appVersion");
            u.osVersion = jobj.getString("osVersion");
            u.pushToken = jobj.getString("pushToken");
            u.sdkVersion = jobj.getString("sdkVersion");
            // optString gives an empty string when locale is absent, so a null locale saved by
            // toJson comes back as "".
            u.locale = jobj.optString("locale");
            u.pushEnabled = jobj.getBoolean("pushEnabled");
            if(jobj.has("campaign")) {
                u.campaign = jobj.getJSONObject("campaign");
            }
            if(jobj.has("delayedQueue")) {
                u.delayedQueue = jobj.getString("delayedQueue");
            }

            if(jobj.has("activeNotifications")) {
                u.activeNotifications = jobj.getJSONArray("activeNotifications");
            }

            u.registrationRetry = jobj.optInt("registrationRetry", 0);
            u.registrationTimestamp = jobj.optLong("registrationTimestamp", 0);

        } catch(Exception e) {
            u = null;
            Log.e("ENGAGE-User", "Error parsing user json", e);
        }
        return u;
    }

    final JSONObject toJson() {
        JSONObject uobj = new JSONObject();
        try {
            // A null userId or registrationState throws here. The exception is logged, and the
            // returned object lacks that key and every later one.
            uobj.put("userId", getUserId().toString());
            uobj.put("registrationState", getRegistrationState().toString());
            // These four must be non-null to reload, because put with a null value drops the key
            // and fromJson requires it.
            uobj.put("appVersion", appVersion);
            uobj.put("osVersion", osVersion);
            uobj.put("pushToken", pushToken);
            uobj.put("sdkVersion", sdkVersion);
            uobj.put("pushEnabled", pushEnabled);
            if(!TextUtils.isEmpty(locale)) {
                uobj.put("locale", locale);
            }
            if(campaign != null) {
                uobj.put("campaign", campaign);
            }
            if(!TextUtils.isEmpty(delayedQueue)) {
                uobj.put("delayedQueue", delayedQueue);
            }
            if(activeNotifications != null) {
                uobj.put("activeNotifications", activeNotifications);
            }

            // Written even when 0, which matches the default fromJson uses.
            uobj.put("registrationRetry", registrationRetry);
            uobj.put("registrationTimestamp", registrationTimestamp);
        } catch (Exception e) {
            Log.e("ENGAGE-User", "Error populating user json", e);
        }
        return uobj;
    }

    final void saveActiveNotifications(Context context, List<ActiveNotifManager.StoredNotification> notifs) {
        JSONArray notifications = new JSONArray();
        for(ActiveNotifManager.StoredNotification n : notifs) {
            notifications.put(n.toJson());
        }
        // The stored array is replaced entirely, not merged with earlier entries.
        this.activeNotifications = notifications;
        PreferencesCache pc = PreferencesCache.getInstance(context);
        pc.saveUser(this);
    }

    final List<ActiveNotifManager.StoredNotification> getActiveNotificationList() {
        List<ActiveNotifManager.StoredNotification> notifications = new ArrayList<>();
        if(activeNotifications != null) {
            try {
                for (int ii = 0; ii < activeNotifications.length(); ii++) {
                    JSONObject notifObj = activeNotifications.getJSONObject(ii);
                    ActiveNotifManager.StoredNotification notification = new ActiveNotifManager.StoredNotification(notifObj);
                    notifications.add(notification);
                }
            } catch(Exception e) {
                Log.e("ENGAGE-User", "Error creating list of active notifications", e);
            }
        }
        return notifications;
    }

    public AuthLevel getRegistrationState() {
        return registrationState;
    }


    public UUID getUserId() {
        return userId;
    }
}
