package semaphore.stocktrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.kiwoom.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class TradeAppTest {

    /** The network thread waits on the front screen's confirm dialog: yes >= 0, no < 0, reused. */
    @Test
    public void confirmBlocksTheCallingThreadUntilAnswered() throws Exception {
        Robolectric.buildActivity(SecureActivity.class).setup();
        TradeApp.ConfirmListener listener = new TradeApp.ConfirmListener();
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        for (int button : buttons) {
            AtomicInteger answer = new AtomicInteger(99);
            Thread net = new Thread(() -> {
                TradeApp.showConfirm("재전송", "재전송 하시겠습니까?", listener);
                try {
                    answer.set(listener.waitResult());
                } catch (InterruptedException e) {
                    answer.set(-99);
                }
            });
            net.start();
            TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(99, answer.get());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            net.join(5000);
            assertTrue(answer.get() != 99 && answer.get() != -99);
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, answer.get() >= 0);
        }
    }

    /** Trading starts: the stand-in's stock-code list is loaded and converts both ways. */
    @Test
    public void stockCodesAreLoadedWhenTradingStarts() throws Exception {
        StockCodeMng.setStockCodeList(new ArrayList<String>());
        TestEnv.login();
        TestEnv.waitFor(StockCodeMng::checkDownloaded);
        assertEquals(1001, StockCodeMng.convertIntStockCode("A005930")); // relay-data.txt's internal codes
        assertEquals("000660", StockCodeMng.convertStrStockCode(1002));
    }

    /** The privacy link's screen shows the page of its "url" extra. */
    @Test
    public void webViewLoadsItsUrlExtra() {
        String url = "http://127.0.0.1:1/privacy.htm";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) shadowOf(web).getContentView()).getLastLoadedUrl());
    }
}
