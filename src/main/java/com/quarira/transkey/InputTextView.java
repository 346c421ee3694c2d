package com.quarira.transkey;

import android.content.Context;
import android.widget.TextView;

/** A TextView of the TransKeyDialog's input line. */
class InputTextView extends TextView {
    InputTextView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
