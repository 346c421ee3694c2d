/*
 * Groups one session's settings, message texts and input state as package fields. dummyData starts
 * as an empty string, and the key arrangement and pointer arrays each hold one slot.
 */
package com.quarira.transkey;

/** The settings and input state of one keypad session. */
public class TransKeyConfig {
    public static String decode(String s) {
        return s;
    }

    int keypadType, inputType, currentKeypadType, maxLength, minLength, hintTextSize;
    int keypadMargin, keypadTopMargin, keypadHighestTopMargin, language, dataLength;
    String label, hint, maxLengthMessage, minLengthMessage, disableSymbolMessage;
    int charReduceRate, buttonEventListenerType, previousKeypadType;
    boolean disableSymbol, disableSpace, showCursor, useTalkBack, supportSpeakPassword, useShiftOption,
            useClearButton, sequentialKey, playButtonSound, maskImmediately;
    /**
     * Starts empty, not null.
     */
    String dummyData = "";
    byte[] cipherData;

    // TransKeyCtrl
    int reArrangeKeypad, leftRightMargin;
    String alertTitle;
    /**
     * One row, which stays null until it is assigned.
     */
    int[][] keyArrangements = new int[1][];

    // TransKeyDialog
    int extraFlag;
    StringBuffer[] keypadPointers = new StringBuffer[1];
}
