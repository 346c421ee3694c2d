package com.quarira.transkey;

/** Told of each input change: 0 added, 1 deleted, 2 cleared. */
public interface ITransKeyActionListenerEx {
    void input(int type);
}
