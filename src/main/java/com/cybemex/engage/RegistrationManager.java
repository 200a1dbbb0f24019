/*
 * Decides what registration work a user needs, queues it, and keeps a persisted list of logout and
 * deregistration updates that did not reach the server. onDispatch compares the stored UserData
 * with the current device state, picks one RegistrationChangeType, and either broadcasts NO_CHANGE
 * or queues a RegistrationTask. onSchedule queues an UpdateStateTask instead. Failed updates live
 * in the "updateStateQueue" preference as a JSON object mapping user id to change type:
 * storeFailedStateUpdate adds to it, loadFailedStateQueue reads it, and onPrepare replays and
 * clears it. The static helpers are shared with the request listeners.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class RegistrationManager implements NotificationDispatcher {

    private final String logTag = "ENGAGE-RegistrationImpl";
    /**
     * Context for preference reads in the instance helpers; onDispatch and onSchedule use the
     * context passed to them instead.
     */
    final Context context;

    public RegistrationManager (Context context) {
        this.context = context;
    }

    /**
     * Delivers a notification stored while its user was not yet registered, once that user is
     * known. The stored JSON's userId must equal newUser's id. A match goes to
     * EngageNotificationHandler; a mismatch is reported as both a Delivered and a
     * Pending_Notification_Mismatch event.
     */
    final void processPendingUnregisteredNotification(UserData newUser) {
        // A null user leaves the stored notification in place for a later call.
        if (newUser == null) {
            return;
        }

        JSONObject unregisteredNotification =
                PreferencesCache.getInstance(context).getPendingUnregisteredNotification();
        if (unregisteredNotification != null) {
            // A missing userId never equals a UUID string, so that case takes the mismatch branch.
            String notificationUserId =
                    unregisteredNotification.optString("userId");
            if (newUser.getUserId().toString().equals(notificationUserId)) {
                new EngageNotificationHandler(context).onJsonReceived(unregisteredNotification);
                String.format(Locale.US, "Processed %s, JSON=%s",
                        "pendingUnregisteredNotification", unregisteredNotification);
                // Delivered once: a later dispatch finds nothing stored.
                PreferencesCache.getInstance(context).removePref("pendingUnregisteredNotification");
                return;
            } else {
                String.format(Locale.US, "%s UserId=%s does not match registered UserId=%s. Dropping notification",
                        "pendingUnregisteredNotification",
                        notificationUserId,
                        newUser.getUserId());
                // Failures while reporting the mismatch are caught and logged, so the stored
                // notification is still removed below.
                try {
                    BasePayload notificationData = BasePayload.fromJson(unregisteredNotification, BasePayload.class);
                    if (notificationData != null) {
                        NotificationEvent nsEvent = new NotificationEvent(context, "Delivered", notificationData);
                        NotificationEvent nsMismatchEvent = new NotificationEvent(context, "Pending_Notification_Mismatch", notificationData);
                        NotificationEventSender sender = new NotificationEventImpl();
                        sender.queue(context, nsEvent);
                        sender.queue(context, nsMismatchEvent);
                    }
                } catch (Exception e) {
                    String.format(Locale.US, "Error processing mismatched pending notification DR. Payload=%s", unregisteredNotification);
                    Log.w(logTag, "Error processing mismatched pending notification DR");
                }
            }
            // Reached only after a mismatch, because the match branch removes the notification and
            // returns.
            PreferencesCache.getInstance(context).removePref("pendingUnregisteredNotification");
        }
    }

    /**
     * Any exception while parsing becomes a FAILED RegistrationResponse, so the success listener
     * always receives a status rather than an exception.
     */
    static RegistrationResponse parseRegistrationResponse (Context context, JSONObject response) {
        String.format("Registration Response=%s", response);
        RegistrationResponse registrationResponse;
        try {
            registrationResponse = new RegistrationResponse(context, response);
        } catch (Exception ex) {
            registrationResponse = new RegistrationResponse(SendStatus.FAILED);
        }

        return registrationResponse;
    }

    /**
     * Called by both error listeners on a 410, before the user's stored data is removed. It
     * dismisses active notifications and updates in-app notifications under the reason
     * "User_Removed".
     */
    static void notifyUserRemoved (Context context, UserData user) {
        ActiveNotifManager.dismissAll(context, "User_Removed", user);
        InAppNotificationService.getInstance().updateNotificationsForUser(context, user.getUserId(), "User_Removed");
    }

    // Queues a failed logout/deregistration so that it is retried later
    final void storeFailedStateUpdate (UserData user, RegistrationChangeType changeType) {
        // The first change type stored for a user wins. For example, a failed DEREGISTRATION for a
        // user already queued with LOGOUT is not recorded.
        Map<String, RegistrationChangeType> stateQueue = loadFailedStateQueue();
        if (!stateQueue.containsKey(user.getUserId().toString())) {
            stateQueue.put(user.getUserId().toString(), changeType);
        } else {
            String.format("Logout/deregister UserId=%s already exists in failed logout/deregister failed queue. Not adding to queue",
                    user.getUserId());
        }
        // The whole map is written back as one JSON object, replacing the previous preference
        // value.
        JSONObject payloadStore = new JSONObject();
        for (String key : stateQueue.keySet()) {
            try {
                payloadStore.put(key, stateQueue.get(key));
            } catch (Exception ex) {
                Log.e(logTag, "Error adding to failed logout/deregister failed queue ", ex);
            }
        }
        PreferencesCache.getInstance(context).putString("updateStateQueue", payloadStore.toString());
    }

    @Override
    public final void onPrepare () {
        // Replays every queued entry by user id: LOGOUT dispatches with true, DEREGISTRATION with
        // false, and any other type is dropped without a request. The stored queue is removed once
        // the loop has gone through every id.
        Map<String, RegistrationChangeType> stateQueue = loadFailedStateQueue();
        if (stateQueue.size() > 0) {
            List<String> userIds = new ArrayList<String>(stateQueue.keySet());
            // userIds and the map shrink together by the same id, so the loop makes exactly one
            // pass over the keys.
            while (stateQueue.size() > 0) {
                String userId = userIds.get(0);
                RegistrationChangeType state = stateQueue.get(userId);
                String.format("Retrying Logout/De-registration: %s", userId);
                if (RegistrationChangeType.LOGOUT.equals(state)) {
                    Engage.dispatchRequest(UUID.fromString(userId), stateQueue.get(userId), true);
                } else if (RegistrationChangeType.DEREGISTRATION.equals(state)) {
                    Engage.dispatchRequest(UUID.fromString(userId), stateQueue.get(userId), false);
                }

                userIds.remove(0);
                stateQueue.remove(userId);
            }

            PreferencesCache.getInstance(context).removePref("updateStateQueue");
        }
    }

    /**
     * Chooses the first change that applies, in this order: anonymous first registration,
     * authentication change, push permission turned off or on, push token change, app, OS or SDK
     * version change, locale change, a stale registration, and otherwise NO_CHANGE.
     */
    @Override
    public final void onDispatch (Context context, UUID userId, AuthLevel level, UserData user) {
        // Tracking stays off while a registration may be pending. The NO_CHANGE path and both
        // request listeners turn it back on.
        Engage.setTrackingDisabled(true);

        RegistrationChangeType changeType;
        if (user == null && AuthLevel.ANONYMOUS.equals(level)) {
            changeType = RegistrationChangeType.ANONYMOUS_REGISTRATION;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (!((user != null && level.equals(user.getRegistrationState()))
                || !AuthLevel.AUTHENTICATED.equals(level))) {
            // Reached when level is AUTHENTICATED and either no user is stored or the stored state
            // differs, e.g. a stored ANONYMOUS user dispatched as AUTHENTICATED.
            changeType = RegistrationChangeType.NEW_REGISTRATION;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (user != null && user.pushEnabled && !EngageUtil.areNotificationsEnabled(context)) {
            changeType = RegistrationChangeType.PUSH_DISABLED;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (user != null && !user.pushEnabled && EngageUtil.areNotificationsEnabled(context)) {
            changeType = RegistrationChangeType.PUSH_ENABLED;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (!TextUtils.isEmpty(user.pushToken)
                && !TextUtils.isEmpty(Engage.getFcmToken())
                && !EngageUtil.sha512Hex(Engage.getFcmToken()).equalsIgnoreCase(user.pushToken)) {
            // The stored pushToken is the SHA-512 hex of the token saved on success, so the live
            // FCM token is hashed before comparing. An empty token on either side does not count
            // as a change.
            changeType = RegistrationChangeType.PUSH_TOKEN_CHANGED;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (!EngageUtil.getAppVersion(context).equalsIgnoreCase(EngageUtil.sanitizeVersion(user.appVersion))) {
            changeType = RegistrationChangeType.APP_VERSION_CHANGED;
            String.format(Locale.US, "Registration Event=%s", changeType);
            // Only an app version change also clears stale notifications before re-registering.
            ActiveNotifManager.clearStaleNotifications(context, user);
        } else if (!EngageUtil.getOsVersion().equalsIgnoreCase(user.osVersion)) {
            changeType = RegistrationChangeType.OS_VERSION_CHANGED;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (!EngageUtil.getSdkVersion().equalsIgnoreCase(user.sdkVersion)) {
            changeType = RegistrationChangeType.SDK_VERSION_CHANGED;
            String.format(Locale.US, "Registration Event=%s", changeType);
        }  else if (!TextUtils.isEmpty(user.locale) && !EngageUtil.getLanguage().equalsIgnoreCase(user.locale)) {
            changeType = RegistrationChangeType.LOCALE_CHANGED;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else if (user.registrationTimestamp != 0 && (System.currentTimeMillis() - user.registrationTimestamp) >= EngageConstants.THIRTY_DAYS_MILLIS) {
            String.format("Stale registration. Last registered Date=%s, Threshold=%d days",
                    EngageConstants.DATE_FORMAT.format(new Date(user.registrationTimestamp)), 30);
            // A registrationTimestamp of 0 is never treated as stale; otherwise the time since the
            // last registration is compared with THIRTY_DAYS_MILLIS.
            changeType = RegistrationChangeType.STATLE_REGISTRATION;
            String.format(Locale.US, "Registration Event=%s", changeType);
        } else {
            changeType = RegistrationChangeType.NO_CHANGE;
            String.format(Locale.US, "Registration Event=%s", changeType);
        }

        // NO_CHANGE sends no request. It records the last authenticated id, delivers any pending
        // notification, re-enables tracking and broadcasts NO_CHANGE with SUCCESS.
        if (RegistrationChangeType.NO_CHANGE == changeType) {
            if (level == AuthLevel.AUTHENTICATED && user != null) {
                PreferencesCache.getInstance(context).setLastAuthenticatedUserId(user.getUserId());
            }
            processPendingUnregisteredNotification(user);
            Engage.setTrackingDisabled(false);
            EngageUtil.broadcastRegistrationStatus(context, SendStatus.NO_CHANGE, user, changeType, ApiStatus.SUCCESS);
            return;
        }

        // Any other change runs a RegistrationTask on the Engage queue. userId may be null, in
        // which case the task resolves a referred id itself.
        Engage.Task engageTask = new Engage.Task(EngageConstants.EventType.REGISTRATION);
        engageTask.runnable = new RegistrationTask(this, userId, user, context, changeType, level);
        Engage.enqueue(engageTask);
    }

    /**
     * Clears the user's notifications for this change only while preferences still hold that user,
     * then queues the server update with the given active flag.
     */
    @Override
    public final void onSchedule (Context context, UserData user, RegistrationChangeType changeType, boolean active) {
        String.format(Locale.US, "Updating State for UserId=%s, NewState=%s, Active=%s",
                user.getUserId(),
                changeType,
                active);

        if (PreferencesCache.getInstance(context).hasUser(user.getUserId())) {
            EngageNotificationHandler.clearNotifications(context, changeType, user);
        }

        Engage.Task engageTask = new Engage.Task(new UpdateStateTask(this, context, changeType, active, user));
        engageTask.type = EngageConstants.EventType.REGISTRATION;
        Engage.enqueue(engageTask);
    }

    /**
     * A known user keeps its own id. Otherwise the method waits for install-referrer or smart-link
     * processing, then prefers a stored referrer id, then a temporary smart-link id, and otherwise
     * returns null.
     */
    final UUID resolveReferredUserId (UserData user) {
        if (user != null) {
            return user.getUserId();
        }
        UUID referredUserId = null;
        boolean processedInstallReferrer = PreferencesCache.getInstance(context).hasProcessedInstallReferrer();
        boolean processedPendingSmartLink = PreferencesCache.getInstance(context).prefs.getBoolean("processedPendingSmartLink", false);
        String storedAppVersion = PreferencesCache.getInstance(context).getAppVersion();
        // Polls every 100 ms. A stored appVersion, a processed install referrer or a processed
        // pending smart link each end the wait, or skip it entirely when already set at the start.
        int interval = 100;
        int time = 0;
        // Wait up to 10 seconds for the install referrer or a pending smart link to be processed
        while (TextUtils.isEmpty(storedAppVersion)
                && !processedInstallReferrer
                && !processedPendingSmartLink
                && time < 10000) {
            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                Log.i(logTag, "Error waiting for Google Play Referrer", e);
            }
            time+=interval;
            // Read again, so the wait ends as soon as the processing it waits for is done.
            processedInstallReferrer = PreferencesCache.getInstance(context).hasProcessedInstallReferrer();
            processedPendingSmartLink = PreferencesCache.getInstance(context).prefs.getBoolean("processedPendingSmartLink", false);
            storedAppVersion = PreferencesCache.getInstance(context).getAppVersion();
        }

        SmartLinkImpl.waitForProcessing();

        if (user == null) {
            if (PreferencesCache.getInstance(context).getReferrerUserId() != null
                    && !EngageUtil.zeroUuid().equals(PreferencesCache.getInstance(context).getReferrerUserId())) {
                referredUserId = PreferencesCache.getInstance(context).getReferrerUserId();
                Log.i(logTag, "Registering with referred userId");
                String.format(Locale.US, "Registering with referred UserId=%s", referredUserId);
            } else if (!TextUtils.isEmpty(
                    PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId"))) {
                // UUID.fromString throws on a malformed stored value. RegistrationTask.run catches
                // that and broadcasts FAILED.
                referredUserId = UUID.fromString(
                        PreferencesCache.getInstance(context).getString("temporarySmartLinkUserId"));
                Log.i(logTag, String.format(Locale.US, "Registering with %s",
                        "temporarySmartLinkUserId"));
                String.format(Locale.US, "Registering with %s UserId=%s",
                        "temporarySmartLinkUserId", referredUserId);
            }
        }

        return referredUserId;
    }

    /**
     * Rebuilds the map from the stored JSON, converting each value with
     * RegistrationChangeType.fromValue. An empty preference or any parse error yields a new empty
     * map, so callers can always iterate over and change the result.
     */
    final Map<String, RegistrationChangeType> loadFailedStateQueue () {
        Map<String, RegistrationChangeType> payloadQueue = new HashMap<String, RegistrationChangeType>();
        if (!TextUtils.isEmpty(
                PreferencesCache.getInstance(context).getString("updateStateQueue"))) {
            try {
                String stateQueuePayload =
                        PreferencesCache.getInstance(context).getString("updateStateQueue");
                JSONObject payloadStore = new JSONObject(stateQueuePayload);
                String.format(Locale.US, "Failed State Queue=%s", payloadStore);
                // For a stored "{}", names() returns null and the exception lands in the catch,
                // which still ends in an empty map.
                int namesLength = payloadStore.names().length();
                for (int i = 0; i < namesLength; i++) {
                    RegistrationChangeType type = RegistrationChangeType.fromValue(payloadStore.getString(payloadStore.names().getString(i)));
                    payloadQueue.put(payloadStore.names().getString(i), type);
                }

                return payloadQueue;
            } catch (Exception ex) {
                Log.e(logTag, "Error getting failed update state queue ", ex);
            }
        }

        return new HashMap<String, RegistrationChangeType>();
    }
}
