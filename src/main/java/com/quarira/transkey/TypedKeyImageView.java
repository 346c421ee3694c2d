package com.quarira.transkey;

import android.content.Context;
import android.widget.ImageView;

/** A ImageView of the TransKeyDialog's input line. */
class TypedKeyImageView extends ImageView {
    TypedKeyImageView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
