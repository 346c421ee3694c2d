package com.quarira.transkey;

import android.content.Intent;

/** Receives the result of an embedded keypad. */
public interface ITransKeyActionListener {
    void done(Intent data);

    void cancel(Intent data);
}
