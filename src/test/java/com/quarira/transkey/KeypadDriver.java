/*
 * Test helper that plays a keypad the caller started for result, as a user would. run pops the
 * pending start from the caller's shadow and builds a real TransKeyActivity from that intent. It
 * taps KeyButtons found by a depth-first walk of the window's views, then passes the keypad's
 * result code and intent to the caller's onActivityResult. press maps a character to a key code
 * through the current page's key table, and switches pages when the key is not there. The main
 * looper is idled before and after, so posted work settles.
 */
package com.quarira.transkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Predicate;

/** Types on the TransKeyActivity a caller started for result, as a user would, and hands the result back. */
public final class KeypadDriver {
    /** Taps the keys of text (switching shift / symbol pages as needed), then done. */
    public static void type(Activity caller, String text) {
        run(caller, text, KeypadView.KEY_DONE);
    }

    /** Taps the cancel key. */
    public static void cancel(Activity caller) {
        run(caller, "", KeypadView.KEY_CANCEL);
    }

    private static void run(Activity caller, String text, int lastKey) {
        // Idle first so a start posted by the caller's click is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        if (started == null || !TransKeyActivity.class.getName().equals(started.intent.getComponent().getClassName()))
            throw new AssertionError("no keypad started for result by " + caller);
        // Robolectric also records the start in the list of all started activities; it is removed
        // there when it is the same intent, so later reads of that list do not meet this keypad
        // again.
        Intent top = shadowOf(caller).peekNextStartedActivity();
        if (top != null && top.filterEquals(started.intent))
            shadowOf(caller).getNextStartedActivity(); // the same start in the list of all starts
        ActivityController<TransKeyActivity> controller =
                Robolectric.buildActivity(TransKeyActivity.class, started.intent).setup();
        TransKeyActivity keypad = controller.get();
        for (char c : text.toCharArray()) {
            press(keypad, c);
        }
        key(keypad, lastKey).performClick();
        ShadowActivity result = shadowOf(keypad);
        // The result is taken from the shadow before teardown, and the caller receives it under
        // the request code it used.
        controller.pause().stop().destroy();
        shadowOf(caller).callOnActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Activity keypad, char c) {
        for (int tries = 0; tries < 3; tries++) {
            KeypadView view = (KeypadView) find(keypad.getWindow().getDecorView(), v -> v instanceof KeypadView);
            // A space has its own code and is skipped in the table loop. MIN_VALUE matches no key,
            // so key returns null unless a table entry matches.
            int code = c == ' ' ? KeypadView.KEY_SPACE : Integer.MIN_VALUE;
            // Index i of the page's table is the key code, and DEC_WORD of the entry is its
            // character; a later match overrides an earlier one.
            int[] table = KeypadView.keyTable(view.keypadType);
            for (int i = 0; i < table.length; i++) {
                if (TransKeyCipher.DEC_WORD(table[i]) == c && c != ' ')
                    code = i;
            }
            KeyButton key = key(keypad, code);
            if (key != null) {
                key.performClick();
                return;
            }
            // another page: the other case for a letter, else the symbols or back from them
            key(keypad, view.keypadType == 9 ? KeypadView.KEY_BACK
                    : Character.isLetter(c) ? KeypadView.KEY_SHIFT : KeypadView.KEY_SYMBOL).performClick();
        }
        // Reached when three page switches never showed the character, for example a space key the
        // form has disabled.
        throw new AssertionError("no key for '" + c + "'");
    }

    private static KeyButton key(Activity keypad, int code) {
        return (KeyButton) find(keypad.getWindow().getDecorView(),
                v -> v instanceof KeyButton && ((KeyButton) v).keyCode == code);
    }

    /**
     * Pre-order search that returns the first view matching, parent before children, or null when
     * none does.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v))
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
