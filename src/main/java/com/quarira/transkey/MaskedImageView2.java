package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A ImageView of the TransKeyDialog's input line. */
class MaskedImageView2 extends ImageView {
    MaskedImageView2(TransKeyDialog owner, Context context) {
        super(context);
    }
}
