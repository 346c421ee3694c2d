package com.quarira.transkey;

import android.content.Context;

/** Small helpers of the keypads. */
public class Utils {
    /** Whether the next keypad shuffles its keys; the plain KeypadView keeps its order. */
    static boolean reArrangeKeypad = true;

    public static String decode(String s) {
        return s;
    }

    public static void setReArrangeKeypad(Context context, boolean reArrange) {
        reArrangeKeypad = reArrange;
    }

    public static String byteArrayToHex(byte[] bytes) {
        return TransKeyCipher.asHexString(bytes);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
