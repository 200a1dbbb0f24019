package com.cybemex.engage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows an in-app payload as a non-cancelable alert dialog on the current activity.
 */
final class DialogNotification extends BaseInAppPresenter {
    private AlertDialog dialog;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Constructs a new instance of the dialog notification.
     *
     * @param context          the activity
     * @param payload          the payload
     * @param displayingOnLoad whether this is displaying on load
     */
    public DialogNotification(final Activity context, final InAppPayload payload, boolean displayingOnLoad) {
        super(context, payload, displayingOnLoad);
    }

    @Override
    public final void send() {
        hideKeyboard();
        final InAppContent inAppContent = getNotification().content;
        int style = StyleResources.alertDialogStyleResId;

        // Built on the tracker's current activity, which may differ from getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTracker.getInstance().getCurrentActivity(), style);

        builder.setTitle(inAppContent.title);
        builder.setMessage(inAppContent.text);
        // Back and outside taps do nothing, so only a button or dismiss closes the dialog.
        builder.setCancelable(false);

        final BaseButton primaryButton = inAppContent.primaryButton;
        if (primaryButton != null) {
            builder.setPositiveButton(primaryButton.label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the button from the content at click time, not the captured local.
                    performAction(getActivity(), getNotification(), inAppContent.primaryButton);
                }
            });
        }
        final BaseButton secondaryButton = inAppContent.secondaryButton;
        if (secondaryButton != null) {
            builder.setNegativeButton(secondaryButton.label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    performAction(getActivity(), getNotification(), inAppContent.secondaryButton);
                }
            });
        }
        // When the activity cannot host the dialog, the payload is re-cached and auto-dismiss is
        // not scheduled.
        if (isActivityValid()) {
            dialog = builder.create();
            dialog.show();
            recordDisplay();
        } else {
            // Keep the notification cached so it can be shown later
            PreferencesCache.getInstance(Engage.getAppContext()).addInAppNotification(getNotification());
            return;
        }

        scheduleAutoDismiss();
    }

    @Override
    public final void dismiss(final String eventName) {
        // Closes a visible dialog and reports DISMISS ("Close") under the event name. Nothing
        // happens if the dialog is not showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            EngageNotificationAction action = new EngageNotificationAction(getNotification(), NotificationActionType.DISMISS, "Close");
            dismissNotification(getActivity(), action, eventName);
        }
    }
}
