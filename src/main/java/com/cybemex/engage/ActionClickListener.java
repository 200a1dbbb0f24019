/*
 * Click handler for the image in an image-only in-app popup. It closes the presenter's popup, then
 * runs the notification's primary button action through performAction.
 */
package com.cybemex.engage;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    final ImageInAppPresenter presenter;
    ActionClickListener(ImageInAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        presenter.popupWindow.dismiss();
        presenter.performAction(presenter.getActivity(), presenter.getNotification(), presenter.getNotification().content.primaryButton);
    }
}
