/*
 * Logs a debug line when it receives an intent whose action is "semaphore.stockclient.finish" and
 * does nothing for other actions.
 */
package semaphore.stocktrade.kiwoom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StockClientReceiver extends BroadcastReceiver {
    public StockClientReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("semaphore.stockclient.finish")){
            Log.d("lcw", "GOT THE Broadcast intent of stockclient finished");
        }
    }

}
