package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quarira.transkey.KeypadDriver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;

/** Job 6: the search pages from the 조회 tab against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultFormTest {
    private TradeMain main;

    /** From the 조회 tab's SearchChoiceForm, taps the page named label; the started page. */
    static Activity open(TradeMain main, String label) {
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("조회")).getContentAsIntent();
        SearchChoiceForm choice = Robolectric.buildActivity(SearchChoiceForm.class, tab).setup().get();
        ListView list = choice.findViewById(R.id.searchList);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(label))
                shadowOf(list).performItemClick(i);
        Intent page = shadowOf(choice).getNextStartedActivity();
        assertEquals(label, TradeSession.getInstance().getCurrentSearchIntent().toString());
        Class<? extends Activity> c = page.getComponent().getClassName().equals(YesookumForm.class.getName())
                ? YesookumForm.class : SearchResultForm.class;
        return Robolectric.buildActivity(c, page).setup().get();
    }

    /** Chooses the account at position and types its password (the page then searches). */
    static void account(Activity page, int position, String password) {
        Spinner accounts = page.findViewById(R.id.accountList);
        if (accounts.getSelectedItemPosition() == position)
            page.findViewById(R.id.pwdAccount).performClick();
        else
            accounts.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        KeypadDriver.type(page, password);
    }

    static void waitDone(Activity page) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Button refresh = page.findViewById(R.id.btnRefresh);
        TestEnv.waitFor(refresh::isEnabled);
        assertTrue(refresh.isEnabled());
    }

    static List<StockData> rows(SearchResultForm page) {
        ListView list = page.findViewById(R.id.resultList);
        List<StockData> rows = new ArrayList<StockData>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add((StockData) list.getItemAtPosition(i));
        return rows;
    }

    static int find(SearchResultForm page, String key, int value) {
        List<StockData> rows = rows(page);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getIntValue(key, -1) == value)
                return i;
        throw new AssertionError("no row " + key + "=" + value);
    }

    static String topData(SearchResultForm page) {
        LinearLayout top = page.findViewById(R.id.topData);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < top.getChildCount(); i++)
            sb.append(((TextView) top.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    /** Taps row i; the page finishes and TradeMain, resumed, shows the row's order tab. */
    void tapRow(SearchResultForm page, int i, int tab) {
        StockData row = rows(page).get(i);
        shadowOf((ListView) page.findViewById(R.id.resultList)).performItemClick(i);
        assertTrue(page.isFinishing());
        assertEquals(row, TradeMain.getSelectedStockData());
        assertEquals(tab, row.tartgetPage);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(tab, main.getTabHost().getCurrentTab());
        assertEquals(row.getStockNo(), TradeMain.getSelectedStockNo());
    }

    @Test
    public void holdingsOfTheChosenAccountAfterARejectedPassword() throws Exception {
        main = TestEnv.login();
        System.err.println("T " + System.currentTimeMillis() + " main = TestEnv.login();");
        SearchResultForm page = (SearchResultForm) open(main, "보유잔고");
        System.err.println("T " + System.currentTimeMillis() + " SearchResultForm page = (SearchResultFor");

        account(page, 1, "0000");    // 5550-1234-502, wrong password: the server's message, the field cleared
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.err.println("T " + System.currentTimeMillis() + " TestEnv.waitFor(() -> ShadowAlertDialog.");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.err.println("T " + System.currentTimeMillis() + " AlertDialog alert = ShadowAlertDialog.ge");
        assertTrue(shadowOf(alert).getMessage().toString().contains("비밀번호"));
        System.err.println("T " + System.currentTimeMillis() + " assertTrue(shadowOf(alert).getMessage().");
        waitDone(page);
        System.err.println("T " + System.currentTimeMillis() + " waitDone(page);");
        assertEquals("", ((TextView) page.findViewById(R.id.pwdAccount)).getText().toString());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(, ((TextView) page.findVi");
        assertEquals(null, TradeSession.getInstance().getSelectedAccount().getEncryptedPassword());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(null, TradeSession.getInsta");
        alert.dismiss();
        System.err.println("T " + System.currentTimeMillis() + " alert.dismiss();");

        account(page, 1, "5678");
        System.err.println("T " + System.currentTimeMillis() + " account(page, 1, 5678);");
        waitDone(page);
        System.err.println("T " + System.currentTimeMillis() + " waitDone(page);");
        List<StockData> rows = rows(page);
        System.err.println("T " + System.currentTimeMillis() + " List<StockData> rows = rows(page);");
        assertEquals(1, rows.size());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(1, rows.size());");
        StockData kakao = rows.get(0);
        System.err.println("T " + System.currentTimeMillis() + " StockData kakao = rows.get(0);");
        assertEquals("035720", kakao.getStockNo());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(035720, kakao.getStockNo(");
        assertEquals("카카오", kakao.getCompanyName2());
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(카카오, kakao.getCompanyName");
        assertEquals("30", kakao.getValue("보유수량"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(30, kakao.getValue(보유수량");
        assertEquals("42000", kakao.getValue("매입가"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(42000, kakao.getValue(매입");
        assertEquals("45000", kakao.getValue("현재가"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(45000, kakao.getValue(현재");
        assertEquals("90000", kakao.getValue("평가손익"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(90000, kakao.getValue(평가");
        assertEquals("7.14", kakao.getValue("수익률"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(7.14, kakao.getValue(수익률");
        assertEquals("100.00", kakao.getValue("보유비중"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(100.00, kakao.getValue(보");
        assertEquals("UP", kakao.getColorValue("수익률"));
        System.err.println("T " + System.currentTimeMillis() + " assertEquals(UP, kakao.getColorValue(");
        assertEquals("계좌 총평가금액 : 1350000\n계좌 총평가손익금액 : 90000\n계좌 총수익률 : 7.14\n계좌 추정예탁자산 : 4350000\n",
                topData(page));

        shadowOf(page).clickMenuItem(1);   // the favourite menu
        assertEquals(SearchResultForm.replaceBuyInfoToTongMenu,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tapRow(page, 0, TradeMain.getTabIndex_매도());
        System.err.println("T " + System.currentTimeMillis() + " tapRow(page, 0, TradeMain.getTabIndex_매도");
    }
}
