/*
 * Shared base for in-app notification popups. Subclasses build and show the UI, and call these
 * helpers to style text, buttons and backgrounds from the payload's content style. Once a popup is
 * shown, recordDisplay bumps the display count, broadcasts and reports the display, and re-caches
 * the notification while it may show again. scheduleAutoDismiss then arms a main-thread timer that
 * calls the subclass's dismiss. Button actions go through performAction to dismissNotification,
 * which reports the action, broadcasts it, drops the notification from the preferences cache and
 * removes this presenter from the service's active set.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that implements TrackableRequest interface to provide implementation for getRequestKey.
 */
public abstract class BaseInAppPresenter implements TrackableRequest {

    private static final String LOG_TAG = "ENG-BInAppNotifPresentr";
    /**
     * Extensions tried, in this order, when looking up a font file in the assets fonts folder. The
     * first one that exists wins.
     */
    private static final List<String> FONT_EXTENSIONS = new ArrayList<String>() {{
        add("otf");
        add("ttf");
        add("woff");
        add("woff2");
        add("eot");
        add("svg");
    }};

    /**
     * Chooses between the foreground and the plain display event name in recordDisplay.
     */
    private final boolean foreground;
    /**
     * Posts the auto-dismiss timer on the main thread, so dismiss runs where views may be touched.
     */
    private final Handler mainHandler;

    /**
     * The activity the In App notification is displayed in
     */
    private Activity activity;

    /**
     * The In App notification payload object
     */
    private InAppPayload notification;

    protected BaseInAppPresenter(Activity activity, InAppPayload notification, boolean foreground) {
        this.activity = activity;
        this.notification = notification;
        this.foreground = foreground;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Looks for fonts/<name>.<ext> in assets, using only the part of fontFamily before the first
     * dot. For example, "Roboto.ttf" is tried as Roboto.otf, then Roboto.ttf, and so on. Returns
     * null when no file matches and Typeface.DEFAULT when listing or loading throws; styleText
     * passes either result straight to setTypeface.
     */
    private static Typeface loadTypeface(Context context, String fontFamily) {
        Typeface typeface = null;

        try {
            final List<String> assetFonts = Arrays.asList(
                    context.getAssets().list("fonts")
            );

            int fontIndex = 0;
            // Stops at the first extension that yields a typeface.
            while (typeface == null && fontIndex < FONT_EXTENSIONS.size()) {
                String fileName = String.format(Locale.US, "%s.%s", fontFamily.split("\\.")[0], FONT_EXTENSIONS.get(fontIndex));
                if (assetFonts.contains(fileName)) {
                    // We want to get a typeface for the specified fontFamily
                    typeface = Typeface.createFromAsset(context.getAssets(), String.format(Locale.US, "fonts/%s", fileName));
                }
                fontIndex++;
            }
        }
        catch(Exception e) {
            Log.e(LOG_TAG, "Error creating Typeface", e);
            String.format(Locale.US, "Error creating Typeface Font=%s", fontFamily);
            typeface = Typeface.DEFAULT;
        }

        return typeface;
    }

    /**
     * Empty colors and null views are skipped. A string that Color.parseColor rejects leaves the
     * view's current background and only logs a warning.
     */
    private static void setViewBackgroundColor(View v, String bgColor) {
        if (!TextUtils.isEmpty(bgColor) && v != null) {
            try {
                v.setBackgroundColor(Color.parseColor(bgColor));
            } catch(Exception e) {
                String.format(Locale.US, "Error setting View Background Color. Color=%s", bgColor);
                Log.w(LOG_TAG, "Unable to parse color for View Background. Using default color");
            }
        }
    }

    /**
     * True only while the activity is neither destroyed nor finishing. Subclasses check this
     * before showing a popup and otherwise put the notification back in the cache.
     */
    protected boolean isActivityValid() {
        return (!getActivity().isDestroyed() && !getActivity().isFinishing());
    }

    @Override
    public String getRequestKey() {
        // Joins transaction id and user id with a dash. For example, "t1" and "u9" give "t1-u9".
        return String.format("%s-%s", notification.transactionId, notification.userId);
    }

    /**
     * scheduleAutoDismiss calls it, and the argument becomes the reported event name.
     */
    @Override
    public abstract void dismiss(String eventName);

    @Override
    protected void finalize() throws Throwable {
        // Drops the references to the activity and the payload when the presenter is finalized.
        String.format(Locale.US, "Finalizing In App notification. TransactionId=%s, Type=%s", notification.transactionId, notification.content.notificationType);
        activity = null;
        notification = null;
        super.finalize();
    }

    /**
     * A secondary button counts only if it exists, has an action other than UNKNOWN or NONE, and
     * has a non-empty label. Subclasses hide it otherwise.
     */
    protected boolean hasSecondaryButton() {
        final InAppContent.InAppButton secondaryButton = getNotification().content.secondaryButton;
        return secondaryButton != null && secondaryButton.action != NotificationActionType.UNKNOWN &&
                secondaryButton.action != NotificationActionType.NONE && !TextUtils.isEmpty(secondaryButton.label);
    }

    @Override
    public EngageConstants.InAppType getType() {
        return notification.content.notificationType;
    }

    protected Activity getActivity() {
        return activity;
    }

    public InAppPayload getNotification() {
        return notification;
    }

    /**
     * Hides the soft keyboard of the currently focused view
     */
    protected void hideKeyboard() {
        final View v = getActivity().getCurrentFocus();

        if (v != null) {
            String.format(Locale.US, "Hiding keyboard and removing focus from View=%s, Id=%d", v.getClass().getSimpleName(), v.getId());
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Called right after a popup is shown. Updates the display count stored in content.data,
     * creating the object if it is absent. Then it sends the display broadcast and analytics
     * event, and keeps the notification cached only while the new count is below maxDisplayCount.
     */
    protected void recordDisplay() {
        JSONObject data = getNotification().content.data;
        if (data == null) {
            data = new JSONObject();
        }

        // A missing count starts at 0, so a stored 2 becomes 3. If put fails, data keeps the old
        // value, but the incremented local value still drives the cache check below.
        int displayCount = data.optInt("displayCount", 0);
        displayCount++;
        try { data.put("displayCount", displayCount); } catch (JSONException e) {
            String.format(Locale.US, "Error updating DisplayCount=%d for In App Notification TransactionId=%s", displayCount, getNotification().transactionId);
            Log.w(LOG_TAG, "Error updating display count for In App Notification");
        }
        getNotification().content.data = data;

        final InAppNotificationService service = InAppNotificationService.getInstance();
        // Send analytics event
        String eventName = "In_App_Displayed";
        if (foreground) {
            eventName = "In_App_Displayed_Foreground";
        }

        // The action type is looked up from the in-app type's label, so the broadcast carries the
        // kind of message that was displayed.
        final EngageNotificationAction action = new EngageNotificationAction(getNotification(), NotificationActionType.fromLabel(getNotification().content.notificationType.toString()));
        final Context context = Engage.getAppContext();
        final Intent intent = new Intent("com.cybemex.engage.notification.action");
        intent.setPackage(EngageUtil.getPackageName(context));
        intent.putExtra("notificationAction", action);
        context.sendBroadcast(intent, EngageUtil.getBroadcastPermission(context));

        InAppNotificationService.sendAnalyticsEvent(Engage.getAppContext(), eventName, getNotification());

        // Keep the notification cached while it may still be displayed again
        if (displayCount < getNotification().content.maxDisplayCount) {
            // For example, with maxDisplayCount 3, displays 1 and 2 write the notification back to
            // the cache and display 3 does not.
            PreferencesCache.getInstance(getActivity()).addInAppNotification(getNotification());
        }
    }

    /**
     * Ends a notification after a user action or dismissal. It reports the action event first,
     * then broadcasts the action within the app package, clears the notification from the cache,
     * and finally removes this presenter from the active notifications.
     */
    protected void dismissNotification(Context context, EngageNotificationAction action, String eventName) {
        reportAction(context, eventName, action);
        final Intent intent = new Intent("com.cybemex.engage.notification.action");
        intent.setPackage(EngageUtil.getPackageName(context));
        intent.putExtra("notificationAction", action);
        context.sendBroadcast(intent, EngageUtil.getBroadcastPermission(context));
        // Clear the In App Message from the preferences cache
        PreferencesCache.getInstance(context).removeInAppNotification(getNotification(), true, true);
        // Remove the notification from the currently active notifications
        final InAppNotificationService service = InAppNotificationService.getInstance();
        final NotificationActionType notificationActionType = action.getType();
        // Removal from the active set comes last, after the cache has been cleared.
        service.removeActiveNotification(this);
        String.format(Locale.US, "Notification Id=%s, ActionType=%s removed from currentNotifications. Displayed Notifications=%s", getRequestKey(), notificationActionType, service.activeNotifications);
    }

    /**
     * The button defines the action and its label becomes the event name, so a button labelled
     * "Shop" reports a "Shop" event.
     */
    protected void performAction(Context context, InAppPayload notification, InAppContent.InAppButton button) {
        dismissNotification(context, new EngageNotificationAction(notification, button), button.label);
    }

    /**
     * A non-negative duration, in seconds, arms a one-shot timer. For example, duration 5 calls
     * dismiss("Auto_Dismiss") after 5000 ms, and 0 posts it at once. A negative duration sets no
     * timer.
     */
    protected void scheduleAutoDismiss() {
        // Set up the dismiss timer if needed
        if (getNotification().content.duration >= 0) {
            // This means the message will auto-dismiss based on the specified duration time
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final EngageConstants.InAppType type = getNotification().content.notificationType;
                    String.format(Locale.US, "Auto Dismissing in app notification TransactionId=%s, Type=%s after Duration=%d", getNotification().transactionId, type, getNotification().content.duration);
                    dismiss("Auto_Dismiss");
                }
            }, getNotification().content.duration * 1000);
        }
    }

    /**
     * Reports an In App notification action event
     */
    protected void reportAction(Context context, String eventName, EngageNotificationAction action) {
        // Each call creates a fresh sender and queues one event. The event's data comes from the
        // action, and its subType is the in-app type label.
        final NotificationEventSender sender = new NotificationEventImpl();

        final NotificationEvent event = new NotificationEvent(context, eventName, action, action.getNotificationData());
        event.subType = getNotification().content.notificationType.toString();

        sender.queue(context, event);
    }

    /**
     * Like reportAction, but for events without a user action, such as an image download failure
     * or deletion. The event data is the payload's content.data.
     */
    protected void reportEvent(Context context, String eventName, InAppPayload notification) {
        final NotificationEventSender sender = new NotificationEventImpl();

        final NotificationEvent event = new NotificationEvent(context, eventName, notification, notification.content.data);
        event.subType = notification.content.notificationType.toString();

        sender.queue(context, event);
    }

    /**
     * The label is always set; colors, font and size apply only when the button has a style. The
     * font comes from the message-wide content style, and the button text is bold only for
     * background-image messages.
     */
    protected void bindButton(Context context, Button button, InAppContent.InAppButton buttonData, boolean isBackgroundImageMessage) {
        button.setText(buttonData.label);

        final InAppContent.BaseStyle buttonStyle = buttonData.style;
        if (buttonStyle != null) {
            final String fontFamily = getNotification().content.style != null ? getNotification().content.style.font : null;
            setViewBackgroundColor(button, buttonStyle.backgroundColor);
            styleText(context, button, buttonStyle.textColor, fontFamily, buttonStyle.textSize, false, isBackgroundImageMessage);
        }
    }

    /**
     * Without a content style, the views keep their layout defaults. The title and subtitle are
     * styled bold; the body text is not.
     */
    protected void bindContent(View contentLayout, TextView title, TextView subtitle, TextView text) {
        if (getNotification().content.style != null) {
            final InAppContent.InAppContentStyle style = getNotification().content.style;

            setViewBackgroundColor(contentLayout, style.backgroundColor);

            styleText(getActivity(), title, style.titleColor, style.font, style.titleSize, style.centerTitle, true);

            // For example, a banner with textSize 30 is drawn at 24sp, while other types keep
            // their configured size.
            int textSize = style.textSize;
            if (getNotification().content.notificationType == EngageConstants.InAppType.BANNER && textSize > 24) {
                // Limited textSize for Banner text to a maximum of 24sp
                textSize = 24;
            }
            styleText(getActivity(), text, style.textColor, style.font, textSize, style.centerText, false);
            // The subtitle is styled only when it has text, matching bindBody, which hides it
            // otherwise.
            if (!TextUtils.isEmpty(getNotification().content.subtitle)) {
                styleText(getActivity(), subtitle, style.subtitleColor, style.font, style.subtitleSize, style.centerSubtitle, true);
            }
        }
    }

    /**
     * A null view is ignored.
     */
    protected void bindBody(TextView body) {
        if (body == null) {
            return;
        }

        if (TextUtils.isEmpty(getNotification().content.subtitle)) {
            // Hide the subtitle as there is no text to set
            body.setVisibility(View.GONE);
        }
        else {
            body.setVisibility(View.VISIBLE);
            body.setText(getNotification().content.subtitle);
        }
    }

    /**
     * Each attribute is applied only when supplied: an empty color or font, or a size of 0 or
     * less, leaves the view's default. Null views are ignored.
     */
    protected void styleText(Context context, TextView view, String colorString, String fontFamily, int textSizeSP, boolean center, boolean isBold) {
        if (view == null) {
            return;
        }

        if (!TextUtils.isEmpty(colorString)) {
            try {
                view.setTextColor(Color.parseColor(colorString));
            }
            catch (Exception e) {
                String.format(Locale.US, "Error setting TextView Color. Color=%s", colorString);
                // An unparseable color keeps the current text color.
                Log.w(LOG_TAG, "Unable to parse color for TextView. Using default color");
            }
        }

        if (!TextUtils.isEmpty(fontFamily)) {
            // A null typeface from loadTypeface is passed on as is.
            final Typeface typeface = loadTypeface(context, fontFamily);
            if (isBold) {
                view.setTypeface(typeface, Typeface.BOLD);
            }
            else {
                view.setTypeface(typeface);
            }
        }

        if (textSizeSP > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
        }

        // Centering only ever turns on; false leaves the layout's gravity untouched.
        if (center) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public String toString() {
        final InAppContent content = getNotification().content;
        // The display count here is the payload's own field, not the value in content.data that
        // recordDisplay updates.
        return String.format(Locale.US, "Type=%s, TransactionId=%s, UserId=%s, DisplayCount=%d",
                content.notificationType, getNotification().transactionId, getNotification().userId, getNotification().displayCount);
    }
}
