/*
 * Dismisses the dialog on any button; the controller passed in is not kept.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes one of TransKeyCtrl's alerts. */
class NotifyDialogListener implements DialogInterface.OnClickListener {
    NotifyDialogListener(TransKeyCtrl ctrl) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
