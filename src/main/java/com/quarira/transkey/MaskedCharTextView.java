package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A TextView of the TransKeyCtrl's input line. */
class MaskedCharTextView extends TextView {
    MaskedCharTextView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
