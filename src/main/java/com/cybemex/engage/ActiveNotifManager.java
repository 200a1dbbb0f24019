/*
 * Keeps each user's list of active notifications in step with what is scheduled and shown.
 * scheduleNotification appends a StoredNotification built from a payload and saves the list
 * through the user, and the find methods look entries up under the class lock. The dismiss paths
 * cancel the shown notification and its expiration alarm, remember the user and transaction pair
 * in memory and queue a dismissal event, and dismissByIdentifier also drops each matched entry
 * from the saved list. init must run before any dismissal or stale clearing, since those use the
 * static alarm manager, notification manager and event sender it sets.
 */
package com.cybemex.engage;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class ActiveNotifManager {
    private static String TAG = "ENGAGE-ActiveNotifManager";
    /**
     * These three stay null until init runs, so every method that cancels or queues through them
     * needs init to have been called first.
     */
    private static AlarmManager alarmManager;
    private static NotificationManager notificationManager;
    private static NotificationEventSender dispatcher;
    /**
     * Holds "userId-transactionId" keys of dismissed notifications; the synchronized wrapper makes
     * each add and contains call atomic, and nothing here removes keys, so they last as long as
     * the class stays loaded.
     */
    private static final List<String> dismissedKeys = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Returns the first entry whose transactionId matches ignoring case, or null for a null or
     * empty id or no match; the scan holds the class lock, like scheduleNotification's add.
     */
    static StoredNotification findByTransactionId(String transactionId, UserData user) {
        if (TextUtils.isEmpty(transactionId)) { return null; }
        StoredNotification match = null;
        synchronized (ActiveNotifManager.class) {
            List<StoredNotification> activeNotifs = user.getActiveNotificationList();
            for (StoredNotification notif : activeNotifs) {
                if (transactionId.equalsIgnoreCase(notif.transactionId)) {
                    match = notif;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Must run before any dismissal or stale clearing; calling it again replaces both managers and
     * creates a new event sender.
     */
    static void init(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        dispatcher = new NotificationEventImpl();
    }

    /**
     * Removes the stored entry named by a notification action carried in the intent as marshalled
     * bytes under "engageNotificationAction". The action's notification URL is parsed as the
     * user's UUID, and the first entry whose templateId matches its destination URL or whose
     * transactionId matches its title, both ignoring case, is removed. It neither cancels the
     * shown notification nor queues an event. Any failure, such as missing bytes or a string that
     * is not a UUID, is logged and swallowed.
     */
    static void clearNotification(final Context context, final Intent intent) {
        String transactionId = null;
        EngageNotificationAction action = null;
        try {
            byte[] actionBytes = intent.getByteArrayExtra("engageNotificationAction");
            action = EngageUtil.unmarshall(actionBytes, EngageNotificationAction.CREATOR);
            UserData user = PreferencesCache.getInstance(context).getUser(UUID.fromString(action.getNotificationUrl()));
            if (user != null) {
                List<StoredNotification> activeNotifcations = user.getActiveNotificationList();
                for (int i = 0; i < activeNotifcations.size(); i++) {
                    StoredNotification storedNotification = activeNotifcations.get(i);
                    if (storedNotification.templateId.equalsIgnoreCase(action.getDestinationUrl()) || storedNotification.transactionId.equalsIgnoreCase(action.getTitle())) {
                        activeNotifcations.remove(i);
                        break;
                    }
                }
                // The list is saved even when no entry matched.
                user.saveActiveNotifications(context, activeNotifcations);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format(Locale.US, "Error in clearing notification with Transaction Id : %s", action != null ? action.getTitle() : transactionId), e);
        }
    }

    /**
     * Dismisses, with event type "App_Update_Cleared", each stored entry whose notificationId is
     * not among the notifications currently shown by the app. Below API 23, where
     * getActiveNotifications does not exist, or when the user has no stored list, it does nothing.
     * Example: stored ids 5 and 7 with only 7 shown dismisses 5.
     */
    static void clearStaleNotifications(Context context, UserData userData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            if (userData.activeNotifications == null) {
                return;
            }
            for (ActiveNotifManager.StoredNotification storedNotification : userData.getActiveNotificationList()) {
                int notificationId = storedNotification.notificationId;
                // With nothing shown at all, every stored entry is stale and is dismissed without
                // searching.
                if (notifications.length > 0) {
                    // Only stored notifications no longer shown in the status bar are stale
                    boolean shown = false;
                    for (StatusBarNotification notification : notifications) {
                        if (notification.getId() == notificationId) {
                            shown = true;
                            break;
                        }
                    }
                    if (!shown) {
                        // The id goes in as a string, so dismissByIdentifier matches it against
                        // notificationId as well as the string keys.
                        dismissByIdentifier(context, String.valueOf(notificationId), "App_Update_Cleared", userData);
                    }
                } else {
                    dismissByIdentifier(context, String.valueOf(notificationId), "App_Update_Cleared", userData);
                }
            }
        }
    }

    /**
     * Dismiss a notification from active notifications
     * Queues a dismissal event with the NotificationEventSender if an event type is given
     * {@link NotificationEventSender}
     *
     * @param context          application context
     * @param storedNotif      notification to be dismissed
     * @param dismissEventType callback event type to report the dismissal with
     */
    private static void dismissNotification(final Context context, final StoredNotification storedNotif, final String dismissEventType) {
        // For "Collapsed" and "Replaced" the shown notification is left in place and only the
        // alarm and event are handled; any other type, including null, also cancels it by
        // notificationId.
        if (!"Collapsed".equals(dismissEventType) && !"Replaced".equals(dismissEventType)) {
            notificationManager.cancel(storedNotif.notificationId);
        }
        // The expiration PendingIntent is rebuilt so AlarmManager can cancel the alarm:
        // PendingIntents match on action, package and request code, not on extras, so the
        // requestCode stored at scheduling is what identifies the alarm.
        final Intent expirationIntent = new Intent("com.cybemex.engage.action.notification");
        expirationIntent.setPackage(context.getPackageName());
        expirationIntent.putExtra("engageNotification", storedNotif.toJson().toString());
        expirationIntent.putExtra("pExpirationIntent", (Parcelable) null);
        PendingIntent pExpirationIntent = PendingIntent.getBroadcast(context, storedNotif.requestCode, expirationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pExpirationIntent);

        // A null or empty event type dismisses silently, with no event queued.
        if (!TextUtils.isEmpty(dismissEventType))
            dispatcher.queue(context, new NotificationEvent(context, dismissEventType, storedNotif));
    }

    /**
     * Records a newly shown notification for the payload's user, with the notificationId and
     * requestCode that later dismissals use to cancel it and its alarm. Nothing is stored when the
     * cache has no such user. The add and save run under the class lock, serialized with the other
     * locked list access.
     */
    static void scheduleNotification(Context context, ForegroundPayload payload, int notificationId, int requestCode) {
        StoredNotification storedNotif = new StoredNotification(payload, notificationId, requestCode);
        UserData user = PreferencesCache.getInstance(context).getUser(payload.userId);
        synchronized (ActiveNotifManager.class) {
            if (user != null) {
                List<StoredNotification> activeNotifications = user.getActiveNotificationList();
                activeNotifications.add(storedNotif);
                user.saveActiveNotifications(context, activeNotifications);
            }
        }
    }

    /**
     * Records and dismisses every active entry with the same event type, in list order;
     * dismissNotification decides whether the shown notification is cancelled.
     */
    static void dismissAll(Context context, String dismissEventType, UserData userData) {
        List<StoredNotification> activeNotifications = userData.getActiveNotificationList();
        for (int i = 0; i < activeNotifications.size(); i++) {
            StoredNotification storedNotif = activeNotifications.get(i);
            recordDismissed(userData.getUserId(), storedNotif.transactionId);
            dismissNotification(context, storedNotif, dismissEventType);
        }
    }

    /**
     * Example: user id u and transaction t1 give the key "u-t1", with the UUID written in its
     * toString form.
     */
    private static void recordDismissed(UUID userId, String transactionId) {
        dismissedKeys.add(String.format("%s-%s", userId, transactionId));
    }


    /**
     * Dismiss a notification by collapseKey or by templateId or by transactionId or by notificationId
     *
     * @param context          application context
     * @param identifier       key used to find the notification to be dismissed
     * @param dismissEventType callback event type to report the dismissal with
     *
     * @return true notification is dismissed, otherwise false
     */
    static boolean dismissByIdentifier(Context context, String identifier, String dismissEventType, UserData user) {
        // A null or empty identifier dismisses nothing and returns false.
        if (TextUtils.isEmpty(identifier)) return false;
        boolean dismissed = false;
        List<ActiveNotifManager.StoredNotification> activeNotifications = user.getActiveNotificationList();
        // Matching is exact and case-sensitive, and every match is handled, not only the first,
        // with the list saved after each removal. Example: identifier "42" matches an entry whose
        // notificationId is 42 or whose collapseKey, templateId or transactionId is "42".
        for (int i = 0; i < activeNotifications.size(); i++) {
            StoredNotification storedNotif = activeNotifications.get(i);
            if (
                    identifier.equals(storedNotif.collapseKey) ||
                            identifier.equals(storedNotif.templateId) ||
                            identifier.equals(storedNotif.transactionId) ||
                            identifier.equals(String.valueOf(storedNotif.notificationId))
                    ) {
                dismissNotification(context, storedNotif, dismissEventType);
                activeNotifications.remove(i);
                // The next entry has moved into this index
                i--;
                user.saveActiveNotifications(context, activeNotifications);
                recordDismissed(user.getUserId(), storedNotif.transactionId);
                dismissed = true;
            }
        }
        return dismissed;
    }

    /**
     * userId must be the UUID's lowercase toString form, as recordDismissed writes it, or the key
     * will not match.
     */
    static boolean wasDismissed(String userId, String transactionId) {
        return dismissedKeys.contains(String.format("%s-%s", userId, transactionId));
    }

    /**
     * Same as findByTransactionId but on templateId, also ignoring case.
     */
    static StoredNotification findByTemplateId(String templateId, UserData user) {
        if (TextUtils.isEmpty(templateId)) { return null; }
        StoredNotification match = null;
        synchronized (ActiveNotifManager.class) {
            List<StoredNotification> activeNotifs = user.getActiveNotificationList();
            for (StoredNotification notif : activeNotifs) {
                if (templateId.equalsIgnoreCase(notif.templateId)) {
                    match = notif;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Unlike the other lookups, the collapse key comparison is case-sensitive.
     */
    static StoredNotification findByCollapseKey(String collapseKey, UserData user) {
        if (TextUtils.isEmpty(collapseKey)) { return null; }
        StoredNotification match = null;
        synchronized (ActiveNotifManager.class) {
            List<StoredNotification> activeNotifs = user.getActiveNotificationList();
            for (StoredNotification notif : activeNotifs) {
                if (collapseKey.equals(notif.collapseKey)) {
                    match = notif;
                    break;
                }
            }
        }
        return match;
    }


    /**
     * Snapshot of a shown notification's ids, texts, campaign data and sent date, built from a
     * payload when scheduled and turned into JSON for storage and for the expiration intent extra.
     */
    @SuppressWarnings("unused")
    final static class StoredNotification {
        String type;
        String text;
        int notificationId;
        int requestCode;
        String templateId;
        String transactionId;
        String title;
        String client;
        private String subtitle;
        String collapseKey;
        UUID userId;
        boolean taggedUser;
        BasePayload.CampaignInfo campaign;
        BasePayload.UtmParams utm;
        Date sentDate;

        /**
         * Reads payload.content and payload.type directly, so both must be non-null.
         */
        StoredNotification(ForegroundPayload payload, int notificationId, int requestCode) {
            templateId = payload.content.templateId;
            transactionId = payload.transactionId;
            client = payload.client;
            type = payload.type.toString();
            text = payload.content.text;
            title = payload.content.title;
            subtitle = payload.content.subtitle;
            collapseKey = payload.collapseKey;
            userId = payload.userId;
            taggedUser = payload.taggedUser;
            this.notificationId = notificationId;
            this.requestCode = requestCode;
            campaign = payload.campaign;
            utm = payload.utm;
            sentDate = payload.getSentDate();
        }

        /**
         * All keys except subtitle, collapseKey, campaign, utm and sentDate are required, and a
         * missing one throws JSONException. subtitle and collapseKey fall back to an empty string,
         * and a missing sentDate reads as null. userId must parse as a UUID.
         */
        StoredNotification(JSONObject jsonObject) throws JSONException {
            this.templateId = jsonObject.getString("templateId");
            this.transactionId = jsonObject.getString("transactionId");
            this.client = jsonObject.getString("client");
            this.type = jsonObject.getString("type");
            this.text = jsonObject.getString("text");
            this.title = jsonObject.getString("title");
            this.subtitle = jsonObject.optString("subtitle");
            this.collapseKey = jsonObject.optString("collapseKey");
            this.userId = UUID.fromString(jsonObject.getString("userId"));
            this.taggedUser = jsonObject.getBoolean("taggedUser");
            this.notificationId = jsonObject.getInt("notificationId");
            this.requestCode = jsonObject.getInt("requestCode");
            this.campaign = BasePayload.CampaignInfo.fromJson(jsonObject.optJSONObject("campaign"));
            this.utm = BasePayload.UtmParams.fromJson(jsonObject.optJSONObject("utm"));
            this.sentDate = EngageUtil.parseDate(EngageConstants.DATE_FORMAT, jsonObject.optString("sentDate"));
        }

        /**
         * Returns an empty object if any put throws. campaign and utm are written only when set,
         * and a null sentDate, subtitle or collapseKey goes through put with null, which removes
         * the key, so fromJson then reads it as missing.
         */
        final JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("templateId", this.templateId);
                jsonObject.put("transactionId", this.transactionId);
                jsonObject.put("client", this.client);
                jsonObject.put("type", this.type);
                jsonObject.put("text", this.text);
                jsonObject.put("title", this.title);
                jsonObject.put("subtitle", this.subtitle);
                jsonObject.put("collapseKey", this.collapseKey);
                jsonObject.put("userId", this.userId.toString());
                jsonObject.put("taggedUser", this.taggedUser);
                jsonObject.put("notificationId", this.notificationId);
                jsonObject.put("requestCode", this.requestCode);
                if (this.campaign != null) jsonObject.put("campaign", this.campaign.toJson());
                if (this.utm != null) jsonObject.put("utm", this.utm.toJson());
                jsonObject.put("sentDate", this.sentDate != null ? EngageUtil.formatDate(EngageConstants.DATE_FORMAT, this.sentDate) : null);
                return jsonObject;
            } catch (JSONException ignored) {
                return new JSONObject();
            }
        }

    }

}
