/*
 * Builds a keypad as a vertical LinearLayout of row layouts of KeyButtons, using one of three row
 * plans chosen by type. Each entry in a plan is either an index into the type's key table or a
 * negative special code. The constructor labels each button from the table entry or from
 * SPECIAL_LABELS[-code]. Clicks go through onClick to the listener, which decides what each code
 * does. keyTable is also what maps indices back to characters when TransKeyCipher decrypts.
 */
package com.quarira.transkey;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A plain key grid built in code: type 4 numbers; 5 lower, 6 upper (qwerty), 7 lower, 8 upper
 * (alphabetical), 9 symbols. A character key's keyCode is its index in the type's table; the
 * special keys have negative codes. Each press goes to the IKeypadActionListener.
 */
public class KeypadView extends FrameLayout implements View.OnClickListener {
    public static final int KEY_SYMBOL = -2, KEY_BACK = -3, KEY_SPACE = -4, KEY_DONE = -5, KEY_SHIFT = -6,
            KEY_DELETE = -8, KEY_CANCEL = -10;
    /**
     * Indexed by the negated special code, so index 2 is KEY_SYMBOL and 10 is KEY_CANCEL. Indices
     * 0, 1, 7 and 9 have no key and stay empty.
     */
    private static final String[] SPECIAL_LABELS = {"", "", "!#", "abc", "space", "완료", "⇧", "", "←", "",
            "취소"};

    /** 2: the keypad can be shown. */
    public static int status = 2, supportState = 2;

    /**
     * Each table holds the character codes of its string in order; codes() builds them once at
     * class load.
     */
    public static int[] numberKeyCodes = codes("1234567890");
    /** [36] is the space. */
    public static int[] lowerKeyCodes = codes("1234567890qwertyuiopasdfghjklzxcvbnm ");
    public static int[] upperKeyCodes = codes("1234567890QWERTYUIOPASDFGHJKLZXCVBNM");
    public static int[] altLowerKeyCodes = codes("1234567890abcdefghijklmnopqrstuvwxyz");
    public static int[] altUpperKeyCodes = codes("1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    public static int[] symbolKeyCodes = codes("!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~");

    /**
     * Entries 0 to 9 are table indices. The number pad puts index 9, the digit '0', between cancel
     * and delete.
     */
    private static final int[][] NUMBER_ROWS = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {KEY_CANCEL, 9, KEY_DELETE},
            {KEY_DONE}};
    /**
     * Uses indices 0 to 35 only, so the space at lowerKeyCodes[36] is reached through KEY_SPACE,
     * not through a character key.
     */
    private static final int[][] LETTER_ROWS = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, {20, 21, 22, 23, 24, 25, 26, 27, 28, KEY_DELETE},
            {KEY_SHIFT, 29, 30, 31, 32, 33, 34, 35, KEY_SYMBOL}, {KEY_CANCEL, KEY_SPACE, KEY_DONE}};
    /**
     * Uses indices 0 to 31, which covers all 32 symbols of symbolKeyCodes.
     */
    private static final int[][] SYMBOL_ROWS = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
            {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, {20, 21, 22, 23, 24, 25, 26, 27, 28, 29},
            {KEY_BACK, 30, 31, KEY_DELETE}, {KEY_CANCEL, KEY_SPACE, KEY_DONE}};

    public int keypadType;
    /** the key table of this keypad */
    public int[] keyArrangement;
    public final ScreenInfo displaySize = new ScreenInfo();
    public final LinearLayout rootLayout;
    private IKeypadActionListener listener;

    public KeypadView(Context context, int keypadType, int padCount, int dataLength, boolean sequencialKey,
            int keypadMargin, int keypadTopMargin, int keypadHighestTopMargin, boolean disableSymbol,
            boolean playSound, int listenerType, int leftRightMargin, boolean useTalkBack,
            boolean speakPassword, boolean shiftActive, int language, boolean reset, boolean keepVisible,
            boolean numpadCancel) {
        // Passes on only the context and the type; the other arguments are not used.
        this(context, keypadType);
    }

    public KeypadView(Context context, int keypadType, int padCount, int dataLength, boolean sequencialKey,
            boolean playSound, int listenerType, int keypadTopMargin, int keypadHighestTopMargin,
            boolean useTalkBack, boolean speakPassword, int language, boolean shiftActive, boolean reset,
            boolean keepVisible, boolean numpadCancel) {
        this(context, keypadType);
    }

    KeypadView(Context context, int keypadType) {
        super(context);
        this.keypadType = keypadType;
        // The type must be 4 to 9: keyTable returns null for any other type, and the character
        // labels index into this table.
        keyArrangement = keyTable(keypadType);
        displaySize.attach(context);
        // Measured here because the key height below is taken from the display's scale.
        displaySize.measure();
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        addView(rootLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 48 density-independent pixels: a scale of 3 gives 144-pixel keys.
        int keyHeight = (int) (48 * displaySize.getScale());
        // Types 5 to 8 share the letter plan and differ only in the table they index.
        int[][] rows = keypadType == 4 ? NUMBER_ROWS : keypadType == 9 ? SYMBOL_ROWS : LETTER_ROWS;
        for (int[] codes : rows) {
            LinearLayout row = new LinearLayout(context);
            for (int code : codes) {
                KeyButton key = new KeyButton(context, code);
                key.setLabel(code >= 0 ? String.valueOf((char) TransKeyCipher.DEC_WORD(keyArrangement[code]))
                        : SPECIAL_LABELS[-code]);
                key.setOnClickListener(this);
                // Width 0 with weights lets the row share out its width. The space at weight 3
                // beside cancel and done at weight 1 each takes three fifths.
                row.addView(key, new LinearLayout.LayoutParams(0, keyHeight, code == KEY_SPACE ? 3 : 1));
            }
            rootLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    private static int[] codes(String chars) {
        int[] codes = new int[chars.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = chars.charAt(i);
        }
        return codes;
    }

    /** The key table of a keypad type (4 to 9), null for another type. */
    public static int[] keyTable(int keypadType) {
        switch (keypadType) {
        case 4:
            return numberKeyCodes;
        case 5:
            return lowerKeyCodes;
        case 6:
            return upperKeyCodes;
        case 7:
            return altLowerKeyCodes;
        case 8:
            return altUpperKeyCodes;
        case 9:
            return symbolKeyCodes;
        default:
            return null;
        }
    }

    /** The screen width over the 480-pixel reference width. */
    public float getScaleRate() {
        // At 1080 pixels wide this is 2.25.
        return displaySize.getWidth() / 480f;
    }

    public void setKeypadActionListener(IKeypadActionListener listener) {
        this.listener = listener;
    }

    /**
     * Walks every row and returns the first KEY_SPACE button. Returns null on the number pad,
     * whose plan has no space key.
     */
    public KeyButton getSpaceKey() {
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rootLayout.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                KeyButton key = (KeyButton) row.getChildAt(j);
                if (key.keyCode == KEY_SPACE)
                    return key;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Every button, special or not, comes here; presses are dropped while no listener is set.
        if (listener != null)
            listener.onKey((KeyButton) v);
    }
}
