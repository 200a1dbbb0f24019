/*
 * Click handler for the close button of an image in-app popup. It closes the presenter's popup and
 * reports a "Deleted" event for its notification.
 */
package com.cybemex.engage;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
    final ImageInAppPresenter presenter;
    DeleteClickListener(ImageInAppPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        presenter.popupWindow.dismiss();
        presenter.reportEvent(presenter.getActivity(), "Deleted", presenter.getNotification());
    }
}
