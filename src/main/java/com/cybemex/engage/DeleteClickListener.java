package com.cybemex.engage;

import android.view.View;

/**
 * Close button: closes the popup and reports only a "Deleted" event, without going through
 * dismissNotification.
 */
final class DeleteClickListener implements View.OnClickListener {
    final ImageInAppPresenter this$0;
    DeleteClickListener(ImageInAppPresenter imageinapppresenter) {
        super();
        this$0 = imageinapppresenter;
    }

    @Override
    public final void onClick(View v) {
        this$0.popupWindow.dismiss();
        this$0.reportEvent(this$0.getActivity(), "Deleted", this$0.getNotification());
    }
}
