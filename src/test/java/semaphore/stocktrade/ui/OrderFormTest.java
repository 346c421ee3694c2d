/*
 * Places orders of each kind through the tab forms hosted by TradeMain, then checks where each
 * order ends up, using the result pages and the session's toasts. open() logs in once per test and
 * builds a tab's form from its tab Intent; order() taps order and confirms; toast() waits for the
 * asynchronous answer. page() opens the form's result page and waits for its search to finish, and
 * choose() taps a row and resumes the form so it takes that row. Shared state sits in TradeMain
 * statics (the selected stock or row, the picked quote) and in default preferences, so tests that
 * change them reset or restore them.
 */
package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.KeypadDriver;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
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

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.kiwoom.XOrderOption;
import semaphore.stocktrade.kiwoom.XOrderType;
import semaphore.stocktrade.tradecore.R;

/** Every order kind placed from its tab's form against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {
    private TradeMain main;
    /**
     * A 005930 row whose 신용구분 is "00", the holding the cash buy and sell tests look for.
     */
    private static final Predicate<StockData> SAMSUNG = r -> r.getStockNo().equals("005930") && "00".equals(r.getValue("신용구분"));

    /** Logs in, starts the tab's form from TradeMain's tab spec and types the account password. */
    private ActivityController<BaseTradeForm> open(String tag, boolean password) throws Exception {
        // Clears any row offered by an earlier call, so the new form does not take it up.
        TradeMain.selectStockData(null);
        // Login happens once per test; later calls reuse the same TradeMain unless a test logs in
        // again itself.
        if (main == null)
            main = TestEnv.login();
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        @SuppressWarnings("unchecked")
        Class<BaseTradeForm> c = (Class<BaseTradeForm>) Class.forName(intent.getComponent().getClassName());
        ActivityController<BaseTradeForm> form = Robolectric.buildActivity(c, intent).setup();
        idle();
        // The account password goes in on the secure keypad after its field is tapped, as a user
        // would type it.
        if (password) {
            form.get().findViewById(R.id.pwdAccount).performClick();
            KeypadDriver.type(form.get(), "1234");
        }
        return form;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selecting a kind fires the spinner's listener through the main looper, so idle() lets the
     * form apply it.
     */
    private static void kind(BaseTradeForm f, int index) {
        ((Spinner) f.findViewById(R.id.orderKind)).setSelection(index);
        idle();
    }

    private static String kind(BaseTradeForm f) {
        return ((Spinner) f.findViewById(R.id.orderKind)).getSelectedItem().toString();
    }

    private static void option(BaseTradeForm f, String label) {
        Spinner s = f.findViewById(R.id.orderOption);
        // The option is matched by its label. If none matches, the selection stays as it was; if
        // several match, the last one is selected.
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
        // The form first shows a confirm dialog, and its positive button sends the order.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(confirm).getMessage().toString();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return msg;
    }

    /** Waits for a toast starting with prefix (the session's answer); its text (a shown toast keeps it in its shadow). */
    private static String toast(String prefix) throws InterruptedException {
        String[] hit = new String[1];
        TestEnv.waitFor(() -> {
            // All toasts the application has shown are scanned, and the last one whose text starts
            // with prefix is kept.
            for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                // The toast's text is read by reflection from a field of its shadow.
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
        // "주문번호:" is five characters long. For "주문번호:123, ..." the number runs from index 5 to the
        // first comma, giving 123.
        return Integer.parseInt(answer.substring(5, answer.indexOf(',')));
    }

    /** Opens the kind's page from the form's select button and waits for all its rows (none too). */
    private static SearchResultForm page(BaseTradeForm f) throws InterruptedException {
        f.findViewById(R.id.btnSelectRow).performClick();
        SearchResultForm s = Robolectric.buildActivity(SearchResultForm.class, shadowOf(f).getNextStartedActivity()).setup().get();
        idle();   // the account spinner's first selection starts the search
        Button refresh = s.findViewById(R.id.btnRefresh);
        // Refresh stays disabled while a search runs, so once it is enabled every row is in, even
        // when there are none.
        TestEnv.waitFor(refresh::isEnabled);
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
        // A row without the key reads as -1, which matches no order number.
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
        // The form was paused while the page was in front, and resuming it is when it takes up the
        // chosen row.
        form.pause().resume();
        idle();
    }

    /** A typed code other than the shown stock's goes out with no name: nothing here maps a code to a name. */
    @Test
    public void cashBuyLimitAndMarket() throws Exception {
        // The shown stock is 하이닉스 000660, but 005930 is typed instead, so after ordering the name
        // field is empty.
        TradeMain.setSelectedStock("000660", "하이닉스");
        BaseTradeForm buy = open("매수", true).get();
        assertEquals("현금매수", kind(buy));
        assertEquals("하이닉스", text(buy, R.id.stockName));
        set(buy, R.id.stockCode, "005930");
        set(buy, R.id.price, "60000");
        set(buy, R.id.amount, "2");
        String confirm = order(buy);
        // The confirm text lists the typed code and shows the price with a thousands separator.
        assertTrue(confirm, confirm.contains("종목: 005930\n") && confirm.contains("60,000") && confirm.endsWith("위 내용으로 주문하시겠습니까?"));
        assertEquals("", text(buy, R.id.stockName));
        int no = orderNo(toast("주문번호:"));

        ActivityController<BaseTradeForm> jj = open("정정/취소", false);
        // The 60000 limit order is still open, and its row on the 정정/취소 page shows all 2 shares
        // unfilled.
        StockData open = row(page(jj.get()), no("주문번호", no));
        assertNotNull("open order " + no, open);
        assertEquals("2", open.getValue("미체결수량"));

        BaseTradeForm sell = open("매도", false).get();
        // The holding is read before the market order, so the fill shows as exactly one more share
        // afterwards.
        int held = row(page(sell), SAMSUNG).getIntValue("보유수량", 0);
        option(buy, "시장가");
        // The market option turns the price field off.
        assertFalse(buy.findViewById(R.id.price).isEnabled());
        set(buy, R.id.amount, "1");
        order(buy);
        toast("주문번호:");
        // A market order gets two answers: the acceptance with its order number, then a fill whose
        // text includes 삼성전자.
        assertTrue(toast("주문체결").contains("삼성전자"));
        assertEquals(held + 1, row(page(sell), SAMSUNG).getIntValue("보유수량", 0));
    }

    /** 주문가격 저장 keeps a confirmed price for the next form; 주문가격 자동 입력's picked quote wins; both off: empty. */
    @Test
    public void nextFormStartsWithTheSavedPriceOrThePickedQuote() throws Exception {
        BaseTradeForm buy = open("매수", true).get();
        assertEquals("", text(buy, R.id.price));
        set(buy, R.id.stockCode, "005930");
        set(buy, R.id.price, "61000");
        set(buy, R.id.amount, "1");
        order(buy);
        toast("주문번호:");
        // With default preferences, the confirmed 61000 is saved under Globals.tagSavedPrice and
        // fills the next form.
        assertEquals("61000", text(open("매수", false).get(), R.id.price));
        assertEquals("61000", PreferenceManager.getDefaultSharedPreferences(buy).getString(Globals.tagSavedPrice, null));
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        // With a quote picked in TradeMain, the next form shows 62000 instead of the saved 61000.
        TradeMain.tongSelectedHoga = 62000;
        try {
            assertEquals("62000", text(open("매수", false).get(), R.id.price));
            ((CheckBoxPreference) prefs.findPreference(Globals.tagIsSavedPrice)).setChecked(false);
            ((CheckBoxPreference) prefs.findPreference(Globals.tagUsePresetPrice)).setChecked(false);
            // With both preferences unticked, the next form's price is empty.
            assertEquals("", text(open("매수", false).get(), R.id.price));
        } finally {
            // The finally sets the static back to -99999999 even when an assertion failed, so
            // later tests do not start with the 62000 quote.
            TradeMain.tongSelectedHoga = -99999999;
        }
    }

    /** 매도 탭을 먼저 보기 ticked in a session: each tab keeps its own kinds, there and after logging in again. */
    @Test
    public void sellTabFirstTickedInASessionKeepsEachTabsKinds() throws Exception {
        // This first open logs in, so the preference below is ticked during a running session.
        open("매수", false);
        CheckBoxPreference sellFirst = (CheckBoxPreference) Robolectric.buildActivity(Preferences.class).setup().get()
                .findPreference(Globals.tagSellTabToFirst);
        sellFirst.setChecked(true);
        try {
            assertEquals("현금매수", kind(open("매수", false).get()));
            // After logging in again the sell tab comes first, and both the sell and buy forms
            // still start on their own cash kinds.
            main = TestEnv.login();
            assertEquals("매도", main.getTabHost().getCurrentTabTag());
            assertEquals("현금매도", kind(open("매도", false).get()));
            BaseTradeForm buy = open("매수", true).get();
            assertEquals("현금매수", kind(buy));
            set(buy, R.id.stockCode, "005930");
            set(buy, R.id.price, "50000");
            set(buy, R.id.amount, "1");
            order(buy);
            int no = orderNo(toast("주문번호:"));
            // The order from the buy tab reaches the 정정/취소 page as 현금매수, so the tab order did not
            // swap kinds.
            assertEquals("현금매수", row(page(open("정정/취소", false).get()), no("주문번호", no)).getValue("주문유형"));
        } finally {
            // Unticked in the finally so the next test starts with its usual tab order.
            sellFirst.setChecked(false);
        }
    }

    @Test
    public void cashSellLimitAndMarketFromAHoldingsRow() throws Exception {
        ActivityController<BaseTradeForm> sell = open("매도", true);
        BaseTradeForm f = sell.get();
        // Picking the holdings row puts its code in the form and its amount in the amount field;
        // that amount is kept as held.
        choose(page(f), sell, SAMSUNG);
        assertEquals("현금매도", kind(f));
        assertEquals("005930", text(f, R.id.stockCode));
        int held = Integer.parseInt(text(f, R.id.amount));
        set(f, R.id.price, "90000");
        set(f, R.id.amount, "1");
        order(f);
        int no = orderNo(toast("주문번호:"));
        // The 90000 limit sell stays open, and its row shows the 현금매도 type.
        StockData open = row(page(open("정정/취소", false).get()), no("주문번호", no));
        assertEquals("현금매도", open.getValue("주문유형"));

        option(f, "시장가");
        order(f);
        assertTrue(toast("주문체결").contains("현금매도"));
        // The one-share market sell fills, so the row's tradable count drops by one.
        assertEquals(held - 1, row(page(f), SAMSUNG).getIntValue("매매가능수량", 0));
    }

    @Test
    public void maxAmountForCashAndCredit() throws Exception {
        BaseTradeForm buy = open("매수", true).get();
        set(buy, R.id.stockCode, "005930");
        set(buy, R.id.price, "70000");
        // The max button asks the session for the largest amount. The answer arrives
        // asynchronously and fills both the amount field and the maxInfo text.
        buy.findViewById(R.id.btnMax).performClick();
        TestEnv.waitFor(() -> text(buy, R.id.maxInfo).length() > 0);
        int cash = Integer.parseInt(text(buy, R.id.amount));
        // maxInfo shows the same amount formatted with dfPrice, followed by 주.
        assertTrue(text(buy, R.id.maxInfo), cash > 0 && text(buy, R.id.maxInfo).contains(BaseTradeForm.dfPrice.format(cash) + "주"));

        kind(buy, 1);
        assertEquals("자기융자매수", kind(buy));
        buy.findViewById(R.id.btnMax).performClick();
        TestEnv.waitFor(() -> text(buy, R.id.maxInfo).length() > 0);
        // The loan kind's maximum must be more than twice the cash maximum.
        assertTrue(Integer.parseInt(text(buy, R.id.amount)) > cash * 2);

        // a regular-hours option's max-amount code: its conclusion type, then its price type (보통 0, 시장가 3, 최유리 6 ...)
        Spinner options = buy.findViewById(R.id.orderOption);
        HashMap<Character, Character> priceDigit = new HashMap<>();
        priceDigit.put('1', '0'); priceDigit.put('2', '3'); priceDigit.put('3', '5'); priceDigit.put('4', '6'); priceDigit.put('6', '7');
        // Only options with time scope '1' are checked. For example, an option with conclusion
        // type c and price type '2' must return the code c followed by '3'.
        for (int i = 0; i < options.getCount(); i++) {
            XOrderOption o = (XOrderOption) options.getItemAtPosition(i);
            if (o.getTimeScope() == '1')
                assertEquals(o.toString(), "" + (char) o.getConclusionType() + priceDigit.get((char) o.getPriceType()), o.getMaxAmountRequestCode());
        }
    }

    @Test
    public void creditBuyThenBothRepayments() throws Exception {
        BaseTradeForm buy = open("매수", true).get();
        // Index 1 of the buy form's kind spinner is 자기융자매수.
        kind(buy, 1);
        set(buy, R.id.stockCode, "000660");
        option(buy, "시장가");
        set(buy, R.id.amount, "2");
        order(buy);
        assertTrue(toast("주문번호:").endsWith("정상 접수되었습니다."));
        assertTrue(toast("주문체결").contains("융자매수"));

        ActivityController<BaseTradeForm> sell = open("매도", false);
        BaseTradeForm f = sell.get();
        kind(f, 1);
        // Loan rows are matched by today's date in Seoul time as yyyyMMdd, so rows dated other
        // days are not picked.
        String today = LocalDate.now(ZoneId.of("Asia/Seoul")).format(DateTimeFormatter.BASIC_ISO_DATE);
        Predicate<StockData> loan = r -> r.getStockNo().equals("000660") && today.equals(r.getValue("대출일자"));
        // Picking the loan row switches the sell form to 자기융자상환 and fills the amount with the
        // row's quantity.
        choose(page(f), sell, loan);
        assertEquals("자기융자상환", kind(f));
        int held = Integer.parseInt(text(f, R.id.amount));
        option(f, "시장가");
        set(f, R.id.amount, "1");
        order(f);
        assertTrue(toast("주문체결").contains("융자매도"));

        choose(page(f), sell, loan);
        // The same loan row is picked again and kind 3 chosen; the stock code stays 000660.
        kind(f, 3);
        assertEquals("000660", text(f, R.id.stockCode));
        set(f, R.id.amount, "1");
        order(f);
        assertTrue(toast("주문체결").contains("대출매도"));
        StockData left = row(page(f), loan);
        // Two of the loan's shares were repaid, one by each kind. If nothing is left the row
        // disappears, and that counts as zero.
        assertEquals(held - 2, left == null ? 0 : left.getIntValue("매매가능수량", 0));
    }

    /** The stand-in takes a 대주 order (4030) only with a serial that a 4031 gave out. */
    @Test
    public void shortSaleAndCoverSendTheSerialFirst() throws Exception {
        ActivityController<BaseTradeForm> sell = open("매도", true);
        BaseTradeForm f = sell.get();
        kind(f, 2);
        assertEquals("대주매도", kind(f));
        set(f, R.id.stockCode, "035720");
        option(f, "시장가");
        set(f, R.id.amount, "2");
        order(f);
        assertTrue(toast("주문번호:").endsWith("정상 접수되었습니다."));
        assertTrue(toast("주문체결").contains("대주매도"));
        // Once the order is through, the form's serial number reads -1.
        assertEquals(-1, f.getSerialNumber());

        ActivityController<BaseTradeForm> buy = open("매수", false);
        BaseTradeForm b = buy.get();
        kind(b, 2);
        assertEquals("대주상환", kind(b));
        // Short rows are matched by 신용구분 "07".
        Predicate<StockData> shortRow = r -> r.getStockNo().equals("035720") && "07".equals(r.getValue("신용구분"));
        choose(page(b), buy, shortRow);
        assertEquals("035720", text(b, R.id.stockCode));
        int held = Integer.parseInt(text(b, R.id.amount));
        option(b, "시장가");
        set(b, R.id.amount, "1");
        order(b);
        assertTrue(toast("주문체결").contains("대주매수"));
        assertEquals(-1, b.getSerialNumber());
        assertEquals(held - 1, row(page(b), shortRow).getIntValue("매매가능수량", 0));
    }

    @Test
    public void amendToPriceThenToMarketThenCancel() throws Exception {
        BaseTradeForm buy = open("매수", true).get();
        set(buy, R.id.stockCode, "005930");
        set(buy, R.id.price, "60000");
        set(buy, R.id.amount, "3");
        order(buy);
        int no = orderNo(toast("주문번호:"));

        ActivityController<BaseTradeForm> jj = open("정정/취소", false);
        BaseTradeForm f = jj.get();
        choose(page(f), jj, no("주문번호", no));
        // A row from the open-orders page sets the form to 주문 정정 with that order's price and
        // quantity.
        assertEquals("주문 정정", kind(f));
        assertEquals("60000", text(f, R.id.price));
        assertEquals("3", text(f, R.id.amount));
        set(f, R.id.price, "61000");
        set(f, R.id.amount, "1");
        assertTrue(order(f).endsWith("위의 내용으로 주문을 변경하시겠습니까?"));
        // The amendment gets its own order number.
        int amended = orderNo(toast("주문번호:"));
        SearchResultForm open = page(f);
        // Amending one of three shares gives a new order at 61000 and leaves 2 unfilled on the
        // original.
        assertEquals(61000, row(open, no("주문번호", amended)).getIntValue("주문가격", 0));
        assertEquals(2, row(open, no("주문번호", no)).getIntValue("미체결수량", 0));

        choose(page(f), jj, no("주문번호", no));
        // Kind 1 on the same original with amount 1 fills at once, leaving one share unfilled.
        kind(f, 1);
        set(f, R.id.amount, "1");
        order(f);
        assertTrue(toast("주문체결").contains("삼성전자"));

        choose(page(f), jj, no("주문번호", no));
        kind(f, 2);
        // The cancel kind starts with the one remaining share, and after it the order is gone from
        // the open page.
        assertEquals("1", text(f, R.id.amount));
        assertTrue(order(f).endsWith("위의 수량만큼 주문을 취소하시겠습니까?"));
        toast("주문번호:");
        assertNull(row(page(f), no("주문번호", no)));
    }

    @Test
    public void reservationIsCancelledFromItsRow() throws Exception {
        BaseTradeForm buy = open("매수", true).get();
        set(buy, R.id.stockCode, "005930");
        option(buy, "보통(예약)");
        set(buy, R.id.price, "65000");
        set(buy, R.id.amount, "1");
        order(buy);
        int no = orderNo(toast("주문번호:"));

        ActivityController<BaseTradeForm> jj = open("정정/취소", false);
        BaseTradeForm f = jj.get();
        // Kind 3 makes the page list reservations, keyed by 예약번호; the number from the order answer
        // is used as that key.
        kind(f, 3);
        choose(page(f), jj, no("예약번호", no));
        assertEquals("예약 취소", kind(f));
        assertTrue(order(f).endsWith("위의 예약을 취소하시겠습니까?"));
        // A reservation's answer is a toast that starts with 예약주문 and its number.
        assertTrue(toast("예약주문 " + no + "번").endsWith("취소되었습니다."));
        assertNull(row(page(f), no("예약번호", no)));
    }

    /**
     * Every option of the 매수 form, priced at the stock's 70000 where the form takes a price (the 보통(FOK)
     * under it), lands on its page: 미 미체결, 체 체결, 예 예약, - none (the IOC/FOK is cancelled at once).
     */
    @Test
    public void everyOptionLandsOnItsPage() throws Exception {
        // One character per option, in spinner order; the string's length must equal the option
        // count.
        String expect = "미체미체체체체체-체체체체미예예예";
        BaseTradeForm buy = open("매수", true).get();
        Spinner options = buy.findViewById(R.id.orderOption);
        assertEquals(expect.length(), options.getCount());
        int[] nos = new int[expect.length()];
        for (int i = 0; i < nos.length; i++) {
            options.setSelection(i);
            idle();
            set(buy, R.id.stockCode, "005930");
            if (buy.findViewById(R.id.price).isEnabled())
                set(buy, R.id.price, expect.charAt(i) == '-' ? "60000" : "70000");
            set(buy, R.id.amount, "1");
            order(buy);
            nos[i] = orderNo(toast("주문번호:"));
        }
        BaseTradeForm jj = open("정정/취소", false).get();
        SearchResultForm open = page(jj);
        // Fills come from SearchResultFormTest's 체결내역 page, opened on the same TradeMain.
        SearchResultForm fills = (SearchResultForm) SearchResultFormTest.open(main, "체결내역");
        SearchResultFormTest.waitDone(fills);
        kind(jj, 3);
        SearchResultForm reserved = page(jj);
        for (int i = 0; i < nos.length; i++) {
            String label = options.getItemAtPosition(i) + " " + expect.charAt(i);
            // Reserved orders are checked only on the reservation page.
            if (expect.charAt(i) == '예') {
                assertNotNull(label, row(reserved, no("예약번호", nos[i])));
                continue;
            }
            // Each other order must appear on the open page only for 미, on the fills page only for
            // 체, and on neither for '-'.
            assertEquals(label, expect.charAt(i) == '미', row(open, no("주문번호", nos[i])) != null);
            assertEquals(label, expect.charAt(i) == '체', row(fills, no("주문번호", nos[i])) != null);
        }
    }

    @Test
    public void orderIsRefusedWithoutPasswordAndPastTheStopBase() throws Exception {
        BaseTradeForm buy = open("매수", false).get();
        set(buy, R.id.stockCode, "005930");
        set(buy, R.id.price, "1000000");
        set(buy, R.id.amount, "1600");
        buy.findViewById(R.id.btnOrder).performClick();
        idle();
        assertEquals(TradeApp.msgPasswordRequest, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        buy.findViewById(R.id.pwdAccount).performClick();
        KeypadDriver.type(buy, "1234");
        buy.findViewById(R.id.btnOrder).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("15억원 이상"));
        // Declining sends nothing, and the form stays as it is for the next attempt.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        set(buy, R.id.amount, "3000");
        buy.findViewById(R.id.btnOrder).performClick();
        idle();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(stop).getMessage().toString().contains("30억원 이상"));
        assertEquals(View.GONE, stop.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /** A row aimed at this tab picks the kind its orderType names; the kind takes only rows it may order. */
    @Test
    public void rowsAKindTakes() throws Exception {
        ActivityController<BaseTradeForm> sell = open("매도", true);
        BaseTradeForm f = sell.get();
        // A 4580 row with 신용구분 "07" that cannot be sold is refused with its own orderType text as
        // the alert, and the code stays empty.
        offer(sell, hand("4580", "07", "NO", "선택할 수  없는 종목입니다.[매도] 또는 [매수]탭을 이용하여 주문 바랍니다."), TradeMain.getTabIndex_매도());
        assertTrue(alert().startsWith("선택할 수  없는 종목입니다.[매도]"));
        assertEquals("", text(f, R.id.stockCode));

        // A sellable 4590 row with orderType "1" switches the form to 자기융자상환 and fills 005930 with
        // its 7 shares.
        offer(sell, hand("4590", "03", "YES", "1"), TradeMain.getTabIndex_매도());
        assertEquals("자기융자상환", kind(f));
        assertEquals("005930", text(f, R.id.stockCode));
        assertEquals("7", text(f, R.id.amount));
        // Going back to kind 0 clears the code taken from the row.
        kind(f, 0);
        assertEquals("", text(f, R.id.stockCode));

        // A cash row that cannot be sold raises XOrderType.MSG_DISABLE_ITEM.
        offer(sell, hand("4580", "00", "NO", "0"), TradeMain.getTabIndex_매도());
        assertEquals(XOrderType.MSG_DISABLE_ITEM, alert());
        assertEquals("", text(f, R.id.stockCode));

        // Cleared so that no new alert can be told apart from the previous one.
        ShadowAlertDialog.reset();
        // The sell form ignores a row aimed at the 정정 tab and shows no alert.
        offer(sell, hand("4530", "00", "YES", "0"), TradeMain.getTabIndex_정정());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", text(f, R.id.stockCode));

        ActivityController<BaseTradeForm> buy = open("매수", false);
        set(buy.get(), R.id.stockCode, "000660");
        // The buy form also takes a row aimed at the sell tab: the typed 000660 is replaced by
        // 005930.
        offer(buy, hand("4580", "00", "YES", "0"), TradeMain.getTabIndex_매도());
        assertEquals("005930", text(buy.get(), R.id.stockCode));
    }

    /** A hand-made row of TR tr for 005930 (매매가능수량 7). */
    private static StockData hand(String tr, String credit, String sellable, String orderType) {
        HashMap<String, String> m = new HashMap<>();
        m.put("신용구분", credit);
        m.put("매도가능여부", sellable);
        m.put("매매가능수량", "7");
        m.put(TradeMain.orderType, orderType);
        // The stock number carries a leading "A", while the forms show 005930.
        return new StockData("A005930", tr, "삼성전자", m);
    }

    private static void offer(ActivityController<BaseTradeForm> form, StockData row, int tab) {
        // tartgetPage names the tab the row is meant for; pausing and resuming lets the form take
        // it up.
        row.tartgetPage = tab;
        TradeMain.selectStockData(row);
        form.pause().resume();
        idle();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void editableFieldsFollowKindAndOption() throws Exception {
        BaseTradeForm buy = open("매수", false).get();
        // Argument order: stock code, option, price, max button, select-row button.
        assertEnabled(buy, true, true, true, true, false);
        option(buy, "시장가");
        assertEnabled(buy, true, true, false, true, false);
        option(buy, "시간외단일가");
        assertEnabled(buy, true, true, true, true, false);

        BaseTradeForm sell = open("매도", false).get();
        // The sell form takes its stock from a row, so the code field and max button are off and
        // select is on.
        assertEnabled(sell, false, true, true, false, true);

        BaseTradeForm jj = open("정정/취소", false).get();
        // On 정정/취소, kind 0 enables only price and select; kinds 1 to 3 also lock the price.
        assertEnabled(jj, false, false, true, false, true);
        for (int kind = 1; kind < 4; kind++) {
            kind(jj, kind);
            assertEnabled(jj, false, false, false, false, true);
        }
    }

    private static void assertEnabled(BaseTradeForm f, boolean stock, boolean option, boolean price, boolean max, boolean select) {
        // The kind and option labels go into each assertion's message.
        String k = kind(f) + "/" + ((Spinner) f.findViewById(R.id.orderOption)).getSelectedItem();
        assertEquals(k, stock, f.findViewById(R.id.stockCode).isEnabled());
        assertEquals(k, option, f.findViewById(R.id.orderOption).isEnabled());
        assertEquals(k, price, f.findViewById(R.id.price).isEnabled());
        assertEquals(k, max, f.findViewById(R.id.btnMax).isEnabled());
        assertEquals(k, select, f.findViewById(R.id.btnSelectRow).isEnabled());
    }
}
