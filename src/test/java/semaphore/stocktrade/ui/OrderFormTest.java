package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.KeypadDriver;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.tradecore.R;

/** Job 5: every order kind placed from its tab's form against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {
    private TradeMain main;

    /** Logs in, starts the tab's form from TradeMain's tab spec and types the account password. */
    private ActivityController<BaseTradeForm> open(String tag, boolean password) throws Exception {
        TradeMain.selectStockData(null); org.robolectric.shadows.ShadowLog.stream = System.out;
        if (main == null)
            main = TestEnv.login();
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        @SuppressWarnings("unchecked")
        Class<BaseTradeForm> c = (Class<BaseTradeForm>) Class.forName(intent.getComponent().getClassName());
        ActivityController<BaseTradeForm> form = Robolectric.buildActivity(c, intent).setup();
        idle();
        if (password) {
            form.get().findViewById(R.id.pwdAccount).performClick();
            KeypadDriver.type(form.get(), "1234");
        }
        return form;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void kind(BaseTradeForm f, int index) {
        ((Spinner) f.findViewById(R.id.orderKind)).setSelection(index);
        idle();
    }

    private static void option(BaseTradeForm f, String label) {
        Spinner s = f.findViewById(R.id.orderOption);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(label))
                s.setSelection(i);
        idle();
    }

    private static void set(BaseTradeForm f, int id, String text) {
        ((EditText) f.findViewById(id)).setText(text);
    }

    private static String text(BaseTradeForm f, int id) {
        return ((TextView) f.findViewById(id)).getText().toString();
    }

    /** Taps order and confirms; the confirm dialog's message. */
    private static String order(BaseTradeForm f) {
        ShadowToast.reset();
        f.findViewById(R.id.btnOrder).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(confirm).getMessage().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return msg;
    }

    /** Waits for a toast starting with prefix (the session's answer); its text (a shown toast keeps it in its shadow). */
    private static String toast(String prefix) throws InterruptedException {
        String[] hit = new String[1];
        TestEnv.waitFor(() -> {
            for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                String s = ReflectionHelpers.getField(Shadow.extract(t), "text");
                if (s.startsWith(prefix))
                    hit[0] = s;
            }
            return hit[0] != null;
        });
        assertNotNull("no answer " + prefix, hit[0]);
        return hit[0];
    }

    /** The order number in the answer "주문번호:N, ...". */
    private static int orderNo(String answer) {
        return Integer.parseInt(answer.substring(5, answer.indexOf(',')));
    }

    /** Opens the kind's page from the form's select button and waits for all its rows. */
    private static SearchResultForm page(BaseTradeForm f) throws InterruptedException {
        f.findViewById(R.id.btnSelectRow).performClick();
        SearchResultForm s = Robolectric.buildActivity(SearchResultForm.class, shadowOf(f).getNextStartedActivity()).setup().get();
        Button refresh = s.findViewById(R.id.btnRefresh);
        TestEnv.waitFor(() -> refresh.isEnabled() && ((ListView) s.findViewById(R.id.resultList)).getCount() > 0);
        return s;
    }

    /** The page's first row that test holds for, or null. */
    private static StockData row(SearchResultForm s, Predicate<StockData> test) {
        ListView list = s.findViewById(R.id.resultList);
        for (int i = 0; i < list.getCount(); i++)
            if (test.test((StockData) list.getItemAtPosition(i)))
                return (StockData) list.getItemAtPosition(i);
        return null;
    }

    private static Predicate<StockData> no(String key, int no) {
        return r -> r.getIntValue(key, -1) == no;
    }

    /** Taps the row and returns to the form (paused while the page was in front). */
    private static void choose(SearchResultForm s, ActivityController<BaseTradeForm> form, Predicate<StockData> test) {
        StockData r = row(s, test);
        assertNotNull("no such row", r);
        ListView list = s.findViewById(R.id.resultList);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == r)
                shadowOf(list).performItemClick(i);
        assertTrue(s.isFinishing());
        form.pause().resume();
        idle();
    }

    @Test
    public void cashBuyLimitAndMarket() throws Exception {
        BaseTradeForm buy = open("매수", true).get();
        assertEquals("현금매수", ((Spinner) buy.findViewById(R.id.orderKind)).getSelectedItem().toString());
        set(buy, R.id.stockCode, "005930");
        set(buy, R.id.price, "60000");
        set(buy, R.id.amount, "2");
        String confirm = order(buy);
        assertTrue(confirm, confirm.contains("(005930)") && confirm.contains("60,000") && confirm.endsWith("위 내용으로 주문하시겠습니까?"));
        int no = orderNo(toast("주문번호:"));

        ActivityController<BaseTradeForm> jj = open("정정/취소", false);
        StockData open = row(page(jj.get()), no("주문번호", no));
        assertNotNull("open order " + no, open);
        assertEquals("2", open.getValue("미체결수량"));

        option(buy, "시장가");
        assertFalse(buy.findViewById(R.id.price).isEnabled());
        set(buy, R.id.amount, "1");
        order(buy);
        toast("주문번호:");
        assertTrue(toast("주문체결").contains("삼성전자"));
    }
}
