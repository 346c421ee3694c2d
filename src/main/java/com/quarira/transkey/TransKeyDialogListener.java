package com.quarira.transkey;

import android.view.View;

/** Told when a TransKeyDialog has built its view. */
public interface TransKeyDialogListener {
    void onViewCreated(TransKeyDialog dialog, View view);
}
