package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A TextView of the TransKeyCtrl's input line. */
class MaskedTextView extends TextView {
    MaskedTextView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
