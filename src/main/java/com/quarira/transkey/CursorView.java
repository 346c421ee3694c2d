package com.quarira.transkey;

import android.content.Context;
import android.view.View;

/** The cursor bar of TransKeyCtrl's input line. */
class CursorView extends View {
    CursorView(Context context) {
        super(context);
    }
}
