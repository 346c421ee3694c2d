package com.quarira.transkey;

/** Receives the presses of a keypad's keys. */
public interface IKeypadActionListener {
    void onKey(KeyButton key);

    void onDrawPopup(KeyButton key);
}
