/*
 * Dismisses the dialog on any button press; the controller passed in is never stored.
 */
package com.quarira.transkey;

import android.content.DialogInterface;

/** Closes one of TransKeyCtrl's alerts. */
class SymbolDisabledDialogListener implements DialogInterface.OnClickListener {
    SymbolDisabledDialogListener(TransKeyCtrl ctrl) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
