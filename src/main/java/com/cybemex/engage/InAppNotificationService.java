package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Singleton that decides when a stored in app notification is shown and tracks the presenters
 * currently on screen.
 */
final class InAppNotificationService {
    private static InAppNotificationService instance;

    // Whether we're already displaying/will display a message.
    boolean isDisplaying = false;

    /**
     * Whether a notification may still be displayed. Cleared once one has been claimed for display.
     */
    boolean canPoll = true;

    InAppActionListener actionListener;
    /**
     * Keyed by each presenter's request key. isAlreadyDisplaying and updateNotificationsForUser
     * look entries up as "transactionId-userId", so request keys must have that shape.
     */
    final ConcurrentMap<String, TrackableRequest> activeNotifications = new ConcurrentHashMap<>();

    /**
     * A null response leaves every stored setting as it was. Otherwise this stores the enabled
     * flag, stores the interval if it qualifies, and may move the last polled date.
     */
    public static void applyPollingSettings(Context context, InAppNotificationResponse response) {
        if (response == null)
            return;

        PreferencesCache.getInstance(context.getApplicationContext()).setPollingEnabled(response.isPollingEnabled());

        PreferencesCache cache = PreferencesCache.getInstance(context.getApplicationContext());

        // Only store polling intervals longer than a day.
        int pollingInterval = response.getPollingInterval();
        // 86400 or less keeps the previously stored interval, so 3600 is dropped and 90000 is
        // stored.
        if(pollingInterval > 86400) {
            cache.prefs.edit().putLong("pollingInterval", pollingInterval).apply();
        }

        String msg = "InAppNotification settings: PollingEnabled=%s, PollingInterval=%d, PollingDelay=%d";
        msg = String.format(Locale.US, msg, response.isPollingEnabled(),
                response.getPollingInterval(),
                response.getPollingDelay());

        // Move the last polled date forward by the delay, unless the stored date is already later.
        if(response.getPollingDelay() >= 0) {
            // A negative delay skips this block entirely. A delay of zero sets the date to now
            // unless the stored date is later. A delay of 3600 sets it one hour ahead.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, response.getPollingDelay());

            Date lastPolled = PreferencesCache.getInstance(context)
                    .getLastPolledDate();

            Date polledDate = calendar.getTime();
            // Keeps the later of the two dates, so a shorter delay never pulls a pushed-back date
            // earlier.
            if(lastPolled != null && lastPolled.after(polledDate)) {
                polledDate = lastPolled;
            }

            PreferencesCache.getInstance(context.getApplicationContext())
                    .setLastPolledDate(polledDate.getTime());

            msg = "Server returned a PollingDelay of Time=%d, new LastPolledDate=%s";
            msg = String.format(Locale.US, msg, response.getPollingDelay(), polledDate);
        }
    }

    /**
     * Returns the first active notification that blocks this payload, or null. With a null payload
     * only non-banner entries block. ConcurrentHashMap iteration order is unspecified, so with
     * several blockers which one comes back varies.
     */
    private TrackableRequest findActiveNotification(InAppPayload payload) {
        if (activeNotifications.size() > 0) {
            for (String key : activeNotifications.keySet()) {
                TrackableRequest val = activeNotifications.get(key);

                // Any non-banner notification blocks; a banner only blocks another banner.
                if(val.getType() != EngageConstants.InAppType.BANNER) {
                    return val;
                } else {
                    if (payload != null) {
                        if(payload.content.notificationType == EngageConstants.InAppType.BANNER)
                            return val;
                    }
                }
            }
        }

        return null;
    }

    /**
     * payload and payload.content must be non-null. The event subtype is the notification type's
     * string form.
     */
    static void sendAnalyticsEvent(Context context, String eventType, InAppPayload payload) {
        NotificationEventSender eventSender = new NotificationEventImpl();

        NotificationEvent event = new NotificationEvent(context, eventType, payload, payload.content.data);
        event.subType = payload.content.notificationType.toString();

        eventSender.queue(context, event);
    }

    /**
     * Attempts to queue an in app notification for display.
     * If it is not allowed to be displayed now, it is stored again.
     */
    private void tryDisplay(InAppPayload payload,
                            Activity currentActivity,
                            View view,
                            long delay,
                            boolean animationEnabled,
                            boolean forceCheck) {
        // A null payload returns before isDisplaying is set, so it never holds the guard.
        if (payload == null) {
            return;
        }

        // Only one display attempt may be in flight. Every path below that does not post a display
        // must clear isDisplaying again.
        if (isDisplaying) {
            return;
        }

        // Set before the listener check, so a call made while the listener runs is rejected.
        isDisplaying = true;

        // Set the delay to the max of the two delays available.
        int overrideDelay = payload.content.delay;
        // For example, a delay argument of 2 with a content delay of 5 gives 5 seconds.
        if (overrideDelay > delay)
            delay = overrideDelay;

        // Verify the user passes the action listener requirements unless the check is forced.
        boolean displayNow = canPoll && (forceCheck || passesActionListener(payload));
        // While canPoll is false, every call takes the else branch and stores the payload back.
        if(displayNow) {
            canPoll = false; // We will only display one notification at a time.

            // Make sure PreferencesCache no longer contains the payload since we've claimed it for display.
            PreferencesCache.getInstance(currentActivity)
                    .removeInAppNotification(payload, true, true);

            // Convert delay from seconds to milliseconds.
            if (delay == 0) {
                // Wait the delay supplied in seconds.
                scheduleDisplay(currentActivity, view, payload, animationEnabled, payload.content.delay * 1000L);
            } else {
                // delay is in seconds here: 5 becomes 5000 ms.
                scheduleDisplay(currentActivity, view, payload, animationEnabled, delay * 1000L);
            }
        } else {
            // Re-add the payload to prefs so that it can be attempted to be displayed again when appropriate
            PreferencesCache.getInstance(currentActivity)
                    .addInAppNotification(payload);

            // Released so a later call can try this or another payload.
            isDisplaying = false;
        }
    }

    /**
     * Expired payloads are reported and dropped without posting. tryDisplay has already removed
     * them from the cache, so they are not retried.
     */
    private void scheduleDisplay(final Activity currentActivity,
                                 final View view,
                                 final InAppPayload payload,
                                 final boolean animationEnabled,
                                 final long delayMillis) {
        if(NotificationHelper.isExpired(payload)) {
            // Send an expired analytics event
            sendAnalyticsEvent(currentActivity, "Expired", payload);

            isDisplaying = false;
            return;
        }

        // The presenter is created and sent on the main thread after delayMillis. isDisplaying
        // stays true for the whole wait.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackableRequest t = null;
                switch (payload.content.notificationType) {
                    case FULL_SCREEN_IMAGE:
                        t = new ImageInAppPresenter(currentActivity, payload, animationEnabled);
                        break;
                    case BANNER:
                        t = new InAppBannerPresenter(currentActivity, view, payload, animationEnabled);
                        break;
                    case NATIVE_MODAL:
                        t = new DialogNotification(currentActivity, payload, animationEnabled);
                        break;
                    case FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE:
                    case FULL_SCREEN_MESSAGE:
                        t = new FullScreenInAppPresenter(currentActivity, payload, animationEnabled);
                        break;
                    default:
                        break;
                }

                /**
                 * Add to the map of active notifications for easy tracking
                 */
                activeNotifications.put(t.getRequestKey(), t);

                Locale l = Locale.US;
                String msg = "Display InAppNotification TransactionId=%s, Type=%s, Delay=%d";
                String.format(l, msg,
                        payload.transactionId,
                        payload.content.notificationType,
                        delayMillis);

                // The presenter is registered in activeNotifications before sending, so a
                // competing showNotification already sees it as active.
                t.send();
                // Cleared only after send. While the delay runs, tryDisplay rejects everything.
                isDisplaying = false;
            }
        }, delayMillis);
    }

    /**
     * The content type's label is mapped through NotificationActionType.fromLabel. A label with no
     * exact match reaches the listener as UNKNOWN.
     */
    private boolean passesActionListener(InAppPayload payload) {
        // If the handler is not set, assume they want us to display it.
        if(actionListener == null)
            return true;

        EngageNotificationAction action = new EngageNotificationAction(payload,
                NotificationActionType.fromLabel(payload.content.notificationType.toString()));

        return actionListener.shouldShow(action);
    }

    /**
     * The blocking check runs before the duplicate check. A null lookup result passes both and is
     * then dropped by tryDisplay.
     */
    final void showNotification(final Activity context,
                          View view,
                          UUID userId,
                          long delayInSeconds,
                          boolean animationEnabled,
                          boolean forceCheck,
                          final String destination) {
        PreferencesCache cache = PreferencesCache.getInstance(context);
        InAppPayload payload = cache.findInAppNotification(userId, destination);

        // Check to see if we have an active notification before doing anything.
        TrackableRequest activeNotification = findActiveNotification(payload);
        if(activeNotification != null) {
            Locale l = Locale.US;
            String id = activeNotification.getRequestKey();
            
            String msg = "An in app notification is already being displayed. Type=%s, Id=%s";
            String.format(l, msg, activeNotification.getType(), id);

            msg = "An in app notification is already being displayed. Type=%s";
            Log.i("ENGAGE-InAppNotifSvc", String.format(l, msg, activeNotification.getType()));
            return;
        }

        if (isAlreadyDisplaying(payload)) {
            String.format("Notification TransactionId=%s is already displaying for UserId=%s", payload.transactionId, payload.userId);
            return;
        }

        tryDisplay(payload, context, view, delayInSeconds, animationEnabled, forceCheck);
    }

    /**
     * Checks the map of active notifications for one whose key is the payload's transaction ID and user ID.
     */
    private boolean isAlreadyDisplaying(InAppPayload payload) {
        // A null payload counts as not displaying and is left for tryDisplay to reject.
        if(payload == null) {
            return false;
        }

        if (activeNotifications.size() > 0) {
            for (String key : activeNotifications.keySet()) {
                TrackableRequest val = activeNotifications.get(key);

                String compareKey = String.format("%s-%s", payload.transactionId, payload.userId);
                if(compareKey.equals(val.getRequestKey())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Synchronized so that concurrent first calls share one instance. The fields themselves are
     * read without this lock.
     */
    public static synchronized InAppNotificationService getInstance() {
        if (instance == null) {
            instance = new InAppNotificationService();
        }
        return instance;
    }

    /**
     * userId must be non-null. For each stored payload of userId, an active presenter is dismissed
     * with eventName, and otherwise an event named eventName is queued. Either way the payload is
     * then removed from the cache.
     */
    public final void updateNotificationsForUser(Context c, UUID userId, String eventName) {
        PreferencesCache cache = PreferencesCache.getInstance(c);

        for (InAppPayload payload : cache.getInAppNotifications()) {
            if (userId.equals(payload.userId)) {
                // Same "transactionId-userId" shape as the key built in isAlreadyDisplaying.
                String key = String.format(Locale.US, "%s-%s", payload.transactionId, payload.userId);
                if(activeNotifications.containsKey(key)) {
                    // Let the presenter dismiss itself.
                    TrackableRequest r = activeNotifications.get(key);
                    r.dismiss(eventName);
                } else {
                    // This is not an active notification, so queue an event for it.
                    NotificationEvent event = new NotificationEvent(c, eventName, payload, payload.content.data);

                    NotificationEventSender sender = new NotificationEventImpl();
                    sender.queue(c, event);
                }

                // Remove the notification from the list so it won't be activated and we don't regenerate the event.
                cache.removeInAppNotification(payload, true, false);
            }
        }
    }

    /**
     * Null is ignored. Removing the entry frees the slot that findActiveNotification checks.
     */
    final void removeActiveNotification(TrackableRequest trackableRequest) {
        if(trackableRequest == null)
            return;

        activeNotifications.remove(trackableRequest.getRequestKey());
    }

    final boolean handleNewNotification(Context context, InAppPayload payload) {
        // NONE payloads are rejected before storing and reported as In_App_Invalid_Type.
        if (payload.content.notificationType == EngageConstants.InAppType.NONE) {
            Locale l = Locale.US;
            String msg = "InAppNotification is invalid. TransactionId=%s, UserId=%s";
            String.format(l, msg, payload.transactionId, payload.userId);
            Log.w("ENGAGE-InAppNotifSvc", "Invalid InAppNotification");
            sendAnalyticsEvent(context, "In_App_Invalid_Type", payload);
            return false;
        }

        int displayTime = 0;
        if(payload.content != null) {
            displayTime = payload.content.delay;
        }

        PreferencesCache preferencesCache = PreferencesCache.getInstance(context);
        String eventType = null;

        // At most one stored payload is replaced, because the loop breaks on the first match. The
        // checks run in this order: same transactionId and userId, then an equal non-empty
        // collapseKey, then equal user, template, title, subtitle and text. A null field never
        // matches, so two payloads with null titles are not duplicates.
        for(InAppPayload p : preferencesCache.getInAppNotifications()) {
            boolean hasDup = false;

            if (p.transactionId.equals(payload.transactionId) && p.userId.equals(payload.userId)) {
                String.format(Locale.US, "Removing duplicate notification TransactionId=%s, UserId=%s", payload.transactionId, payload.userId);
                eventType = "Duplicate";
                hasDup = true;
            } else if(!TextUtils.isEmpty(payload.collapseKey) && payload.collapseKey.equals(p.collapseKey)) {
                String.format(Locale.US, "Collapsed existing notification by CollapseKey=%s, UserId=%s", payload.collapseKey, payload.userId);
                eventType = "Collapsed";
                hasDup = true;
            } else {
                // Compare the content of both notifications.
                ContentPayload content = p.content;

                boolean userMatch = p.userId != null && p.userId.equals(payload.userId);
                boolean templateIdMatch = content.templateId != null && content.templateId.equals(payload.content.templateId);
                boolean titleMatch = content.title != null && content.title.equals(payload.content.title);
                boolean subTitleMatch = content.subtitle != null && content.subtitle.equals(payload.content.subtitle);
                boolean textMatch = content.text != null && content.text.equals(payload.content.text);

                if (userMatch && templateIdMatch && titleMatch && subTitleMatch && textMatch) {
                    hasDup = true;
                    String.format(Locale.US, "Removing duplicate notification UserId=%s, TemplateId=%s, Title=%s, Subtitle=%s, Text=%s", p.userId, content.templateId, content.title, content.subtitle, content.text);
                    eventType = "Duplicate";
                }
            }

            if(hasDup) {
                // Queueing up a duplicate message event.
                NotificationEvent event = new NotificationEvent(context, eventType, p, p.content.data);

                // Remove previous notification because this is new
                preferencesCache.removeInAppNotification(p, true, true);
                NotificationEventSender sender = new NotificationEventImpl();
                sender.queue(context, event);
                break;
            }
        }

        // The new payload is stored even when it is not shown now, so a later showNotification can
        // find it.
        payload.type = EngageConstants.DisplayState.IN_APP;
        preferencesCache.addInAppNotification(payload);

        // Returns true only when a display was attempted, which needs the foreground and a stored
        // registration.
        if (ActivityTracker.getInstance().isInForeground() && preferencesCache.getLastAuthenticatedUserId() != null) {
            Activity curActivity = ActivityTracker.getInstance().getCurrentActivity();

            showNotification(curActivity,
                    null,
                    Engage.getCurrentUserId(),
                    displayTime,
                    true,
                    false,
                    payload.content.destination);

            return true;
        }

        return false;
    }
}
