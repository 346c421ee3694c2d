package app;

import android.util.Log;

import semaphore.stocktrade.TradeApp;

/**
 * Assertions. Only Assert throws in every build; the others throw in debug builds (TradeApp.DEBUG).
 */
public final class Main {
    private Main() {
    }

    public static void debugAssert(boolean ok) {
        if (!ok) {
            Log.e("Main", "assertion failed", new Throwable());
            if (TradeApp.DEBUG) {
                throw new RuntimeException("assertion failed");
            }
        }
    }

    public static void Assert(boolean ok) {
        if (!ok) {
            throw new RuntimeException("assertion failed");
        }
    }

    /** Logs the stack; execution goes on after it in release builds. */
    public static void shouldNotBeHere() {
        Log.e("Main", "should not be here", new Throwable());
        if (TradeApp.DEBUG) {
            throw new RuntimeException("should not be here");
        }
    }
}
