/*
 * Opens the 예수금 page through SearchResultFormTest's helpers and reads its yesookumList rows back
 * as label=value pairs, asking the adapter for each row's view, to check account 1's deposit
 * figures.
 */
package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.tradecore.R;

/** 예수금 (4570) as a label/value list. */
@RunWith(RobolectricTestRunner.class)
public class YesookumFormTest {

    private static String shown(ListView list, int i) {
        // Builds the row view straight from the adapter, so rows not laid out on screen can be
        // read; each row must use text1 and text2.
        View item = list.getAdapter().getView(i, null, list);
        return ((TextView) item.findViewById(android.R.id.text1)).getText() + "="
                + ((TextView) item.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void depositOfTheChosenAccount() throws Exception {
        TradeMain main = TestEnv.login();
        YesookumForm page = (YesookumForm) SearchResultFormTest.open(main, "예수금");
        SearchResultFormTest.account(page, 1, "5678");    // 5550-1234-502: 3,000,000 cash and 30 카카오 at 45,000
        SearchResultFormTest.waitDone(page);
        ListView list = page.findViewById(R.id.yesookumList);
        assertEquals(12, list.getCount());
        // 4350000 = 3000000 cash + 30 × 45000 for the 카카오 holding.
        assertEquals("추정예탁자산총액=4350000", shown(list, 0));
        assertEquals("D+2 예수금=3000000", shown(list, 2));
        assertEquals("예수금=3000000", shown(list, 3));
        assertEquals("현금미수금=0", shown(list, 4));
        assertEquals("수표금액=0", shown(list, 11));
    }
}
