package semaphore.stocktrade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The handler of a screen; TradeApp keeps the front screen's one (SecureActivity registers it).
 * No app-wide code is handled here yet: 97-101 are the account panel's (SecureAccountHandler).
 */
public class AppHandler extends Handler {
    private final Activity activity;

    public AppHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
