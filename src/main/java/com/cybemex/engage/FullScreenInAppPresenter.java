/*
 * Shows a full-screen in-app message with title, subtitle, text, footer, an optional image and up
 * to two buttons in a focusable popup. send hides the keyboard, then either shows the message at
 * once without an image or loads the image, after which onImageLoaded builds the popup. Button
 * clicks, dismiss and any other popup dismissal all end in dismissNotification. The actionTaken
 * flag makes the popup's dismiss listener report "Close" only when neither a button nor dismiss
 * started the dismissal. On tablets, text and buttons are resized to fractions of the screen
 * width.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import java.util.Locale;

final class FullScreenInAppPresenter extends BaseInAppImageMessage implements View.OnClickListener {

    /**
     * Set before each programmatic popup dismissal, so the dismiss listener does not report the
     * same notification a second time.
     */
    private boolean actionTaken;
    private final Handler mainHandler;
    private PopupWindow popupWindow;

    private final String logTag = "ENG-InAppFullScreenMess";

    public FullScreenInAppPresenter(Activity activity, InAppPayload notification, boolean foreground) {
        super(activity, notification, foreground);

        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only on tablets, each button gets 65% of the screen width, for example 780 px on a 1200 px
     * screen.
     */
    private void applyButtonWidths(Button... buttons) {
        if (EngageUtil.isTablet()) {
            for (Button button : buttons) {
                // We need to set the specific button width since the width is controlled by the inner text
                final float width = 0.65f * EngageUtil.getScreenWidth(getActivity());
                button.getLayoutParams().width = (int) width;

                // Ensure the view is refreshed with the specified width
                button.invalidate();
            }
        }
    }

    /**
     * Builds and shows the popup; image may be null. The popup is anchored to the root view of the
     * activity that ActivityTracker reports as current. Only after it is shown are the display
     * recorded and the auto-dismiss timer started. If the activity is gone, the notification is
     * put back in the cache instead.
     */
    private void showFullScreen(Bitmap image) {
        final View promptContent = getActivity().getLayoutInflater().inflate(getLayoutId(), null, false);

        final TextView title = promptContent.findViewById(IdResources.titleId);
        final TextView subtitle = promptContent.findViewById(IdResources.subtitleId);
        final TextView text = promptContent.findViewById(IdResources.textId);
        final TextView footer = promptContent.findViewById(IdResources.footerId);

        final ImageView imageView = promptContent.findViewById(IdResources.imageViewId);

        final Button primaryButton = promptContent.findViewById(IdResources.primaryButtonId);
        final Button secondaryButton = promptContent.findViewById(IdResources.secondaryButtonId);

        // Background-image messages get bold button text.
        final boolean backgroundImageMessage = getNotification().content.notificationType == EngageConstants.InAppType.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE;

        // Full-size and focusable, so the popup covers the activity and takes input.
        popupWindow = new PopupWindow(
                promptContent,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true
        );
        popupWindow.setAnimationStyle(StyleResources.inAppAnimationStyleResId);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only dismissals not started by a button or dismiss get here with actionTaken
                // false. They are reported as DISMISS with "Close" as the event name.
                if (!actionTaken) {
                    dismissNotification(getActivity(), new EngageNotificationAction(getNotification(), NotificationActionType.DISMISS), "Close");
                }
            }
        });

        // Set the text and image
        title.setText(getNotification().content.title);
        text.setText(getNotification().content.text);

        bindFooter(footer);

        setBitmapToView(image, imageView);

        applyButtonWidths(primaryButton, secondaryButton);

        setRelativeWidth(title, 0.75F);
        setRelativeWidth(subtitle, 0.75F);
        setRelativeWidth(text, 0.75F);
        setRelativeWidth(footer, 0.65F);

        // bindBody sets the subtitle's visibility and text before bindContent styles it.
        bindBody(subtitle);
        bindContent(promptContent, title, subtitle, text);
        bindButton(getActivity(), primaryButton, getNotification().content.primaryButton, backgroundImageMessage);
        primaryButton.setOnClickListener(this);
        PopupWindowCompat.setWindowLayoutType(popupWindow, WindowManager.LayoutParams.LAST_SUB_WINDOW);

        if (hasSecondaryButton()
                ) {
            bindButton(getActivity(), secondaryButton, getNotification().content.secondaryButton, backgroundImageMessage);
            secondaryButton.setOnClickListener(this);
        }
        else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            secondaryButton.setVisibility(View.INVISIBLE);
        }

        if (isActivityValid()) {
            popupWindow.showAtLocation(ActivityTracker.getInstance().getCurrentActivity().getWindow().getDecorView().getRootView(), Gravity.CENTER, 0, 0);

            recordDisplay();

            scheduleAutoDismiss();
        }
        else {
            // Add the notification back to the cache for later display
            PreferencesCache.getInstance(Engage.getAppContext()).addInAppNotification(getNotification());
        }
    }

    /**
     * Shows and styles the footer only when it has text, always centered and not bold. Otherwise
     * the footer is removed from the layout.
     */
    private void bindFooter(TextView footer) {
        final String footerText = getNotification().content.footer;

        if (!TextUtils.isEmpty(footerText)) {
            final InAppContent.InAppContentStyle style = getNotification().content.style;
            footer.setText(footerText);
            footer.setVisibility(View.VISIBLE);
            if (style != null) {
                styleText(getActivity(), footer, style.footerColor, style.font, style.footerSize, true, false);
            }
        }
        else {
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing on phones. On tablets, a factor of 0.75 on a 1200 px screen gives 900 px.
     */
    private void setRelativeWidth(TextView text, float widthRelative) {
        if (!EngageUtil.isTablet()) {
            return;
        }

        // Calculate the new width based on the relative width
        final float width = widthRelative * EngageUtil.getScreenWidth(getActivity());
        text.getLayoutParams().width = (int) width;

        // Ensure the view is refreshed with the specified width
        text.invalidate();
    }

    /**
     * Background-image messages use their own layout; all other types use the message layout.
     */
    protected final int getLayoutId() {
        return getNotification().content.notificationType == EngageConstants.InAppType.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE ? IdResources.fullScreenBackgroundImageLayout : IdResources.fullScreenMessageLayout;
    }

    @Override
    public final void send() {
        // First make sure that the keyboard is hidden
        hideKeyboard();

        // Display the image message
        if (TextUtils.isEmpty(getNotification().content.imageUrl)) {
            // If there is no image we will still show the message
            showFullScreen(null);
        } else {
            // Load the bitmap image
            loadImage(getNotification().content.imageUrl);
        }
    }

    @Override
    public final void dismiss(String eventName) {
        // Does nothing unless the popup is showing, so a timer that fires after a button click
        // reports nothing. actionTaken is set before dismissing so the listener stays silent. The
        // event is then reported as a DISMISS under the given name, such as "Auto_Dismiss".
        if (popupWindow != null && popupWindow.isShowing()) {
            actionTaken = true;
            popupWindow.dismiss();
            dismissNotification(getActivity(), new EngageNotificationAction(getNotification(), NotificationActionType.DISMISS, "Close"), eventName);
        }
    }

    @Override
    public final void onClick(View v) {
        // Set before the popup is dismissed, so its dismiss listener does not also report "Close".
        actionTaken = true;
        popupWindow.dismiss();

        // A click from any view other than the two buttons only closes the popup.
        if (v.getId() == IdResources.primaryButtonId) {
            performAction(getActivity(), getNotification(), getNotification().content.primaryButton);
        } else if (v.getId() == IdResources.secondaryButtonId) {
            performAction(getActivity(), getNotification(), getNotification().content.secondaryButton);
        }
    }

    @Override
    protected final void onImageLoaded(Bitmap bitmap, boolean error) {
        // A failed download is reported and logged, but the message is still shown with whatever
        // bitmap was passed.
        if (error) {
            reportEvent(getActivity(), "Image_Download_Failure", getNotification());
            String.format(Locale.US, "Failed to download image URL=%s", getNotification().content.imageUrl);
            Log.w(logTag, "Failed to download image");
        }

        // Create the full screen popup UI
        showFullScreen(bitmap);
    }
}
