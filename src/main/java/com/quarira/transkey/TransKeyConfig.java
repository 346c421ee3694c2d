package com.quarira.transkey;

/** The settings and input state of one keypad session. */
public class TransKeyConfig {
    public static String decode(String s) {
        return s;
    }

    int keypadType, inputType, currentKeypadType, maxLength, minLength, hintTextSize;
    int keypadMargin, keypadTopMargin, keypadHighestTopMargin, language, dataLength;
    String label, hint, maxLengthMessage, minLengthMessage, disableSymbolMessage;
    boolean disableSymbol, disableSpace, showCursor, useTalkBack, supportSpeakPassword, useShiftOption,
            useClearButton;
    byte[] cipherData;

    // TransKeyCtrl
    int reArrangeKeypad, reduceRate, buttonEventListenerType, leftRightMargin, previousKeypadType;
    boolean sequencialKey, playResButtonSound, maskImmediately;
    String dummyData = "", alertTitle;
    int[][] keyArrangements = new int[1][];

    // TransKeyDialog
    int extraFlag, charReduceRate, buttonListenerType, symbolKeypadType;
    boolean sequentialKey, playButtonSound, immediateHide;
    String dummyText = "";
    StringBuffer[] keypadPointers = new StringBuffer[1];
}
