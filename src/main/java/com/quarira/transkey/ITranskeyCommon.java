package com.quarira.transkey;

import android.content.Context;

/** Names of the image keypads' resources; those keypads are hidden, so are their names. */
public interface ITranskeyCommon {
    static String getKeyImageName(int keypadType, int keyCode) {
        throw new UnsupportedOperationException("the image keypads are hidden");
    }

    static String getLayoutName(Context context) {
        throw new UnsupportedOperationException("the image keypads are hidden");
    }

    static String createCommonKey(Context context) {
        throw new UnsupportedOperationException("the image keypads are hidden");
    }
}
