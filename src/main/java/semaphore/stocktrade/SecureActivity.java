package semaphore.stocktrade;

import android.app.Activity;
import android.content.Intent;

import semaphore.stocktrade.core.TradeSession;

/**
 * A screen that takes secure keypad input. While in front, its handler is TradeApp's app handler;
 * keypad results reach handleSecureDataInput through the session.
 */
public class SecureActivity extends Activity {
    private AppHandler handler;

    protected AppHandler createHandler() {
        return new AppHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler == null) handler = createHandler();
        TradeApp.setAppHandler(handler);
    }

    @Override
    protected void onDestroy() {
        if (TradeApp.getAppHandler() == handler) TradeApp.setAppHandler(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TradeSession.getInstance().dispatchSecureInputResult(this, requestCode, resultCode, data);
    }

    /** Keypad input: plain text and its cipher (null when the keypad failed). Nothing by default. */
    public void handleSecureDataInput(int requestCode, String plain, String cipher) {
    }
}
