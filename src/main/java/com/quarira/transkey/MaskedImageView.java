package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A ImageView of the TransKeyCtrl's input line. */
class MaskedImageView extends ImageView {
    MaskedImageView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
