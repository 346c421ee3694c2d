package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A ImageView of the TransKeyCtrl's input line. */
class LastCharImageView extends ImageView {
    LastCharImageView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
