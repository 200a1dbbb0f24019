/*
 * Wraps a prepared dialog builder in a Runnable so it can be posted to the main looper and shown
 * there.
 */
package com.cybemex.engage;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable {

    final SmartLinkImpl impl;
    final AlertDialog.Builder builder;

    ShowDialogTask(SmartLinkImpl impl, AlertDialog.Builder builder) {
        this.impl = impl;
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.show();
    }

}
