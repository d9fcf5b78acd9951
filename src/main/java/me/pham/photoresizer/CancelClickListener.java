/*
 * Handles the negative button of SelectSizeActivity's custom size dialog: it just cancels the
 * dialog, so any typed size is discarded.
 */
package me.pham.photoresizer;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    final SelectSizeActivity activity;

    CancelClickListener(SelectSizeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
