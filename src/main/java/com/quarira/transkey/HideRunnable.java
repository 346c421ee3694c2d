package com.quarira.transkey;

/** Masks the last shown character of TransKeyCtrl's input after the hide delay. */
class HideRunnable implements Runnable {
    private final TransKeyCtrl ctrl;

    HideRunnable(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    public void run() {
        ctrl.refreshInputViews();
    }
}
