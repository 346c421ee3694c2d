package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A ImageView of the TransKeyDialog's input line. */
class ShuffleImageView extends ImageView {
    ShuffleImageView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
