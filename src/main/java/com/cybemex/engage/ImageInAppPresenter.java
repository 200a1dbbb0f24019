/*
 * Shows an in-app message made only of an image in a full-screen popup. send loads the image when
 * a URL is given, and onImageLoaded builds the popup. The image is wired to the primary action and
 * the close button to a "Deleted" report, both through listeners that read popupWindow directly.
 * With no URL or no bitmap, nothing is shown.
 */
package com.cybemex.engage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * In App message which displays an image in a full screen popup window
 */
final class ImageInAppPresenter extends BaseInAppImageMessage {

    /**
     * Package-visible so that ActionClickListener and DeleteClickListener can dismiss it. It stays
     * null until an image has loaded.
     */
    PopupWindow popupWindow;

    public ImageInAppPresenter(Activity activity, InAppPayload notification, boolean foreground) {
        super(activity, notification, foreground);
    }

    @Override
    public final void send() {
        hideKeyboard();

        if (!TextUtils.isEmpty(getNotification().content.imageUrl)) {
            // Load the bitmap image
            loadImage(getNotification().content.imageUrl);
        }
    }

    @Override
    public final void dismiss(String eventName) {
        // Only reports an event here, such as "Auto_Dismiss"; this path neither clears the cache
        // nor changes the active set.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            reportEvent(getActivity(), eventName, getNotification());
        }
    }

    protected final int getLayoutId() {
        return IdResources.fullScreenImageLayout;
    }

    @Override
    protected final void onImageLoaded(Bitmap bitmap, boolean error) {
        if (bitmap != null) {
            final View promptContent = getActivity().getLayoutInflater().inflate(getLayoutId(), null, false);

            final ImageView imageView = promptContent.findViewById(IdResources.imageViewId);

            final ImageButton deleteButton = promptContent.findViewById(IdResources.closeButtonId);

            popupWindow = new PopupWindow(
                    promptContent,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true
            );
            popupWindow.setAnimationStyle(StyleResources.inAppAnimationStyleResId);

            // Set the image
            imageView.setImageBitmap(bitmap);
            imageView.setOnClickListener(new ActionClickListener(this));
            deleteButton.setOnClickListener(new DeleteClickListener(this));

            // The popup is anchored to the first child of the activity's content view. If the
            // activity is gone, the notification is cached for later instead.
            if (isActivityValid()) {
                popupWindow.showAtLocation(
                        ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0),
                        Gravity.CENTER,
                        0,
                        0
                );

                // Record the display in case it is setup with a displayCount so it is not displayed too many times
                recordDisplay();
            } else {
                // Add the notification to the cache for later display
                PreferencesCache.getInstance(Engage.getAppContext()).addInAppNotification(getNotification());
            }

        } else {
            // A missing bitmap is logged only when loading failed; in either case no popup is
            // created.
            if (error) {
                Log.e("ENG-BaseInAppImageNotif", "Error loading bitmap");
            } else {
                return;
            }
        }
    }
}
