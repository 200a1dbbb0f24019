package com.cybemex.engage;

import android.view.View;

/**
 * Image tap: closes the popup, then runs the primary button action with its label as the event
 * name.
 */
final class ActionClickListener implements View.OnClickListener {
    final ImageInAppPresenter this$0;
    ActionClickListener(ImageInAppPresenter imageinapppresenter) {
        super();
        this$0 = imageinapppresenter;
    }

    @Override
    public final void onClick(View v) {
        this$0.popupWindow.dismiss();
        this$0.performAction(this$0.getActivity(), this$0.getNotification(), this$0.getNotification().content.primaryButton);
    }
}
