/*
 * Drives the search pages reached from the 조회 tab under Robolectric. open builds SearchChoiceForm
 * from the tab's intent, clicks the entry matching a label and builds the activity that click
 * started. account picks an account and types its password with KeypadDriver, which starts a
 * search. waitDone polls until btnRefresh is enabled again, which the tests take as the search's
 * end. rows, find and topData read the result list and summary back, and tapRow checks how a row
 * tap hands its stock to TradeMain. Each test logs in first, and session state such as a stored
 * password carries across the pages it opens.
 */
package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

/** The search pages from the 조회 tab against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultFormTest {
    /**
     * The TradeMain returned by TestEnv.login; tapRow pauses and resumes it, so a test must set
     * this field before calling tapRow.
     */
    private TradeMain main;

    /** From the 조회 tab's SearchChoiceForm, taps the page named label; the started page. */
    static Activity open(TradeMain main, String label) {
        // Builds SearchChoiceForm from the intent held by the 조회 tab spec, the same intent the tab
        // host would launch.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("조회")).getContentAsIntent();
        SearchChoiceForm choice = Robolectric.buildActivity(SearchChoiceForm.class, tab).setup().get();
        ListView list = choice.findViewById(R.id.searchList);
        // The list must hold one entry per session search item, so a mismatch fails here before
        // any click.
        assertEquals(TradeSession.getInstance().getSearchItems().length, list.getCount());
        // Every entry whose text equals label is clicked, not just the first; if none matches, no
        // page is started and the method fails further down.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(label))
                shadowOf(list).performItemClick(i);
        Intent page = shadowOf(choice).getNextStartedActivity();
        // The click must also record the chosen search in TradeSession, whose toString equals the
        // label.
        assertEquals(label, TradeSession.getInstance().getCurrentSearchIntent().toString());
        // The started component's class name picks the activity type: only YesookumForm is told
        // apart, and any other component is built as SearchResultForm.
        Class<? extends Activity> c = page.getComponent().getClassName().equals(YesookumForm.class.getName())
                ? YesookumForm.class : SearchResultForm.class;
        return Robolectric.buildActivity(c, page).setup().get();
    }

    /** Chooses the account at position and types its password (the page then searches). */
    static void account(Activity page, int position, String password) {
        Spinner accounts = page.findViewById(R.id.accountList);
        // Setting a spinner to its current position fires no selection change, so for the already
        // selected account the password field is clicked directly instead.
        if (accounts.getSelectedItemPosition() == position)
            page.findViewById(R.id.pwdAccount).performClick();
        else
            accounts.setSelection(position);
        // Runs the posted selection or click handlers before typing, so the keypad is in place
        // when KeypadDriver.type runs.
        shadowOf(Looper.getMainLooper()).idle();
        KeypadDriver.type(page, password);
    }

    /**
     * Idles the main looper, then waits for btnRefresh to become enabled again; the assert fails
     * the test if the wait ended without that.
     */
    static void waitDone(Activity page) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Button refresh = page.findViewById(R.id.btnRefresh);
        TestEnv.waitFor(refresh::isEnabled);
        assertTrue(refresh.isEnabled());
    }

    /**
     * Collects the result list's items in display order; each must be a StockData, or the cast
     * throws.
     */
    static List<StockData> rows(SearchResultForm page) {
        ListView list = page.findViewById(R.id.resultList);
        List<StockData> rows = new ArrayList<StockData>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add((StockData) list.getItemAtPosition(i));
        return rows;
    }

    /**
     * Returns the index of the first row whose integer item equals value; a row lacking key reads
     * as -1. With no match it fails, naming the key and value.
     */
    static int find(SearchResultForm page, String key, int value) {
        List<StockData> rows = rows(page);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getIntValue(key, -1) == value)
                return i;
        throw new AssertionError("no row " + key + "=" + value);
    }

    /**
     * Joins the text of each child of topData, each followed by a newline, the shape the summary
     * assertions compare against; every child must be a TextView.
     */
    static String topData(SearchResultForm page) {
        LinearLayout top = page.findViewById(R.id.topData);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < top.getChildCount(); i++)
            sb.append(((TextView) top.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    /** Taps row i; the page finishes and TradeMain, resumed, shows the row's order tab. */
    void tapRow(SearchResultForm page, int i, int tab) {
        // The row is read before the click so it can be compared with TradeMain's selected data
        // once the page has finished.
        StockData row = rows(page).get(i);
        shadowOf((ListView) page.findViewById(R.id.resultList)).performItemClick(i);
        assertTrue(page.isFinishing());
        assertEquals(row, TradeMain.getSelectedStockData());
        // The row's tartgetPage must equal the expected tab index.
        assertEquals(tab, row.tartgetPage);
        // Pausing and resuming TradeMain by hand plays the return to it after the page finishes;
        // on resume it must switch to the row's tab and stock, checked next.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(tab, main.getTabHost().getCurrentTab());
        assertEquals(row.getStockNo(), TradeMain.getSelectedStockNo());
    }

    @Test
    public void holdingsOfTheChosenAccountAfterARejectedPassword() throws Exception {
        main = TestEnv.login();
        SearchResultForm page = (SearchResultForm) open(main, "보유잔고");

        account(page, 1, "0000");    // 55501234502, wrong password: the server's message, the field cleared
        // KProgressHUD shows as a ProgressDialog, so the instanceof check stops the progress
        // indicator from ending the wait early.
        TestEnv.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null     // not the search's progress
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("비밀번호"));
        // After the rejection the page must re-enable refresh with the password field emptied and
        // no encrypted password kept for the account.
        waitDone(page);
        assertEquals("", ((TextView) page.findViewById(R.id.pwdAccount)).getText().toString());
        assertEquals(null, TradeSession.getInstance().getSelectedAccount().getEncryptedPassword());
        alert.dismiss();

        // Position 1 is already selected now, so account clicks the password field rather than the
        // spinner.
        account(page, 1, "5678");
        waitDone(page);
        List<StockData> rows = rows(page);
        // Account 1 holds one stock, so the list has a single row.
        assertEquals(1, rows.size());
        StockData kakao = rows.get(0);
        assertEquals("035720", kakao.getStockNo());
        assertEquals("카카오", kakao.getCompanyName());
        assertEquals("30", kakao.getValue("보유수량"));
        assertEquals("42000", kakao.getValue("매입가"));
        assertEquals("45000", kakao.getValue("현재가"));
        // Worked numbers: 30 × (45000 − 42000) = 90000 profit, and 90000 / (30 × 42000 = 1260000)
        // = 7.14 percent; as the sole holding its weight is 100.00.
        assertEquals("90000", kakao.getValue("평가손익"));
        assertEquals("7.14", kakao.getValue("수익률"));
        assertEquals("100.00", kakao.getValue("보유비중"));
        // UP is the colour value for the positive return.
        assertEquals("UP", kakao.getColorValue("수익률"));
        // 30 × 45000 = 1350000 evaluated, and adding the account's 3000000 cash gives 4350000
        // estimated assets.
        assertEquals("계좌 총평가금액 : 1350000\n계좌 총평가손익금액 : 90000\n계좌 총수익률 : 7.14\n계좌 추정예탁자산 : 4350000\n",
                topData(page));

        shadowOf(page).clickMenuItem(1);   // the favourite menu
        // This page must answer the favourite menu with SearchResultForm.replaceBuyInfoToTongMenu
        // as the latest alert's message.
        assertEquals(SearchResultForm.replaceBuyInfoToTongMenu,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A holding row leads to the 매도 tab.
        tapRow(page, 0, TradeMain.getTabIndex_매도());
    }

    /** A page opened with the password held searches from its start and from its spinner: each row shows once. */
    @Test
    public void aPageShowsEachRowOfTheLatestSearchOnce() throws Exception {
        main = TestEnv.login();
        // The first page stores account 0's password, so each page opened in the loop starts
        // searching without typing.
        account(open(main, "보유잔고"), 0, "1234");
        // Eight rounds with delays growing from 0 to 280 ms vary when the start's search answers
        // relative to the spinner's, covering several orderings.
        for (int i = 0; i < 8; i++) {
            SearchResultForm page = (SearchResultForm) open(main, "보유잔고");
            Thread.sleep(40 * i);   // the start's search answers while the spinner's search waits its turn
            waitDone(page);
            // Advances the looper clock 100 ms so work posted with a delay also runs, then waits
            // for that search too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            waitDone(page);
            Set<String> holdings = new HashSet<String>();
            for (StockData r : rows(page))
                assertTrue(r.getStockNo(), holdings.add(r.getStockNo() + r.getValue("신용구분") + r.getValue("대출일자")));
            assertTrue(holdings.size() > 5);   // two pages
        }
    }

    @Test
    public void creditHoldingsCarryTheirMerged4590Items() throws Exception {
        main = TestEnv.login();
        SearchResultForm page = (SearchResultForm) open(main, "신용보유잔고");
        account(page, 0, "1234");    // all 4590 pages, then the 4580 pages (the credit holding is on the second)
        waitDone(page);
        List<StockData> rows = rows(page);
        assertFalse(rows.isEmpty());
        for (StockData r : rows) {   // only credit rows, each with its 4590 row's items
            // A 신용구분 above zero marks a credit row; a missing value reads as 0 and fails.
            assertTrue(r.getIntValue("신용구분", 0) > 0);
            assertEquals(r.getCompanyName(), r.getValue("SCD_종목명"));
            assertEquals(r.getValue("대출일자"), r.getValue("SCD_대출일"));
            // Maturity is the loan date plus 150 days in yyyyMMdd, e.g. 20250102 gives 20250601.
            assertEquals(LocalDate.parse(r.getValue("대출일자"), DateTimeFormatter.BASIC_ISO_DATE).plusDays(150)
                    .format(DateTimeFormatter.BASIC_ISO_DATE), r.getValue("만기일자"));
        }
        // The credit page keeps the account evaluation line first in its summary.
        assertTrue(topData(page).startsWith("계좌 총평가금액 : "));
    }

    @Test
    public void historyForADateRangeAndTypeWithItsSecondPage() throws Exception {
        main = TestEnv.login();
        SearchResultForm page = (SearchResultForm) open(main, "거래내역");
        EditText start = page.findViewById(R.id.editStartDate), end = page.findViewById(R.id.editEndDate);
        Spinner type = page.findViewById(R.id.spinType);
        // Defaults before any edit: the start date is today's KST date as yyyyMMdd text, the
        // format the edits below also use.
        assertEquals(Util.getKSTNowDateYYYYMMDD(), start.getText().toString());
        assertEquals("전체", type.getSelectedItem());
        start.setText("20250102");
        end.setText("20250110");
        account(page, 0, "1234");    // 9 rows: a page of 5, then the rest by the continuation key
        waitDone(page);
        List<StockData> rows = rows(page);
        assertEquals(9, rows.size());
        // Rows come newest first: the 10th is row 0 and the 2nd is row 8.
        assertEquals("20250110", rows.get(0).getValue("거래일자"));
        assertEquals("이체출금", rows.get(0).getValue("거래종류"));
        assertEquals("10,000,000", rows.get(0).getValue("예수금잔고"));
        // A 거래수량 of 100 picks the 삼성전자 row, and 100 × 65,000 = 6,500,000 is its 거래금액.
        StockData samsung = rows.get(find(page, "거래수량", 100));
        assertEquals("삼성전자", samsung.getValue("종목명"));
        assertEquals("65,000", samsung.getValue("거래단가"));
        assertEquals("6,500,000", samsung.getValue("거래금액"));
        assertEquals("20250102", rows.get(8).getValue("거래일자"));
        // This page's summary uses comma-grouped totals, unlike the holdings page's plain digits.
        assertEquals("매도합계 : 0\n매수합계 : 14,090,000\n", topData(page));

        type.setSelection(3);        // 매매, one stock
        ((EditText) page.findViewById(R.id.editJongmok)).setText("000660");
        // The refresh button reruns the search with the new type and stock filter, using the
        // password already entered.
        page.findViewById(R.id.btnRefresh).performClick();
        waitDone(page);
        rows = rows(page);
        // Both rows are trades of 000660, 융자매수 listed first.
        assertEquals(2, rows.size());
        assertEquals("융자매수", rows.get(0).getValue("거래종류"));
        assertEquals("현금매수", rows.get(1).getValue("거래종류"));

        // Tapping a history row must leave the page open, unlike the holdings and open-order rows
        // checked with tapRow.
        shadowOf((ListView) page.findViewById(R.id.resultList)).performItemClick(0);
        assertFalse(page.isFinishing());   // no order tab for this page
    }

    /** Places an order on the buy form and confirms it. */
    private static void order(BaseTradeForm buy, String option, String price, String amount) throws InterruptedException {
        Spinner options = buy.findViewById(R.id.orderOption);
        // Selects the option whose text matches; an unmatched option leaves the spinner as it was,
        // and the order goes out with that.
        for (int i = 0; i < options.getCount(); i++)
            if (options.getItemAtPosition(i).toString().equals(option))
                options.setSelection(i);
        // Lets the option's selection handler run before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) buy.findViewById(R.id.stockCode)).setText("035720");
        ((EditText) buy.findViewById(R.id.price)).setText(price);
        ((EditText) buy.findViewById(R.id.amount)).setText(amount);
        // Clears earlier toasts so the wait below ends on this order's toast, not a previous one.
        ShadowToast.reset();
        buy.findViewById(R.id.btnOrder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Presses the confirm dialog's positive button; the looper was idled first so the dialog
        // opened by the order click exists.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void ordersShowOnTheirPagesAndAnOpenOrderOpensTheAmendTab() throws Exception {
        main = TestEnv.login();
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("매수")).getContentAsIntent();
        MaesuForm buy = Robolectric.buildActivity(MaesuForm.class, tab).setup().get();
        // The buy form stores account 0's password, which the search pages opened later reuse.
        account(buy, 0, "1234");
        order(buy, "보통", "40100", "3");        // stays open
        order(buy, "시장가", "", "7");           // filled at 45000
        order(buy, "보통(예약)", "40200", "4");  // a reservation

        SearchResultForm fills = (SearchResultForm) open(main, "체결내역");   // the stored password searches at once
        waitDone(fills);
        // The 7 shares bought at market filled at 45000, the current price seen on the holdings
        // page.
        StockData filled = rows(fills).get(find(fills, "체결수량", 7));
        assertEquals("035720", filled.getStockNo());
        assertEquals("45000", filled.getValue("체결가격"));
        assertEquals("현금매수", filled.getValue("주문유형"));

        SearchResultForm reserved = (SearchResultForm) open(main, "예약주문");
        waitDone(reserved);
        // The reservation is found by its 40200 price and must keep its 4 shares as a buy.
        StockData reservation = rows(reserved).get(find(reserved, "주문가격", 40200));
        assertEquals("4", reservation.getValue("주문수량"));
        assertEquals("매수", reservation.getValue("매도매수"));

        SearchResultForm open = (SearchResultForm) open(main, "미체결내역");
        waitDone(open);
        // The 보통 order at 40100 keeps all 3 shares unfilled, and its TradeMain.orderType item must
        // read 0; tapping it opens the 정정 tab.
        int i = find(open, "주문가격", 40100);
        assertEquals("3", rows(open).get(i).getValue("미체결수량"));
        assertEquals("0", rows(open).get(i).getValue(TradeMain.orderType));
        tapRow(open, i, TradeMain.getTabIndex_정정());
    }
}
