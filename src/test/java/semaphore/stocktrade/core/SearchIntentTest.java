/*
 * Checks how SearchIntent reads a row of fixed-width EUC-KR columns into a map, formatting each
 * value by its column's code. It also checks how an XSearchIntent query page drops rows it does
 * not show and reads the continuation flag. The fields helper builds left-aligned, space-padded
 * fields from value and width pairs, and openOrder uses it to lay out one row of the open-order
 * page.
 */
package semaphore.stocktrade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.wise.net.PacketDecoder;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import semaphore.stocktrade.core.SearchIntent.ColumnInfo;
import semaphore.stocktrade.kiwoom.XSearchIntent;
import semaphore.stocktrade.ui.SearchResultForm;
import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.ui.YesookumForm;

@RunWith(RobolectricTestRunner.class)
public class SearchIntentTest {

    @Test
    public void readColumnsTakesEachWidthAndFormatsByCode() throws Exception {
        // The widths add up to 10 + 10 + 8 + 10 + 10 + 5 + 6 + 4 = 63, the total length asserted
        // below.
        ColumnInfo[] cols = {
                new ColumnInfo("종목명", 10), new ColumnInfo("금액", 10, SearchIntent.FORMAT_DIGITS),
                new ColumnInfo("수익률", 8, SearchIntent.FORMAT_PERCENTILE_DIV, true),
                new ColumnInfo("평균", 10, SearchIntent.FORMAT_DIGITS_DIV),
                new ColumnInfo("단가", 10, SearchIntent.FORMAT_DIGITS_DIV_TRUNC),
                new ColumnInfo("빈값", 5, SearchIntent.FORMAT_DIGITS),
                new ColumnInfo("손익", 6, true), new ColumnInfo("번호", 4, SearchIntent.FORMAT_DIGITS)};
        // In EUC-KR the four-character name takes 8 bytes plus 2 spaces, so every literal matches
        // its column width; the trailing rest is not part of any column.
        byte[] data = ("삼성전자  " + "   1234567" + "   -1234" + "  12345678" + "   7000050" + "     "
                + "  +500" + "12AB" + "rest").getBytes("EUC-KR");
        SearchIntent si = new SearchIntent("t", "1", RuntimeEnvironment.getApplication(), SearchResultForm.class, new String[0], cols);
        PacketDecoder dec = new PacketDecoder(data);
        HashMap<String, String> m = si.readColumns(dec);

        assertEquals("삼성전자", m.get("종목명"));            // text: trimmed, EUC-KR
        assertEquals("1,234,567", m.get("금액"));          // 1 Digits
        // -1234 / 100 = -12.34; the column's true flag adds a second key that holds DOWN for the
        // negative value.
        assertEquals("-12.34", m.get("수익률"));            // 6 PercentileDiv: / 100, two decimals
        assertEquals("DOWN", m.get("수익률KeyShowUDColor"));
        // 12345678 / 100 = 123456.78, grouped by thousands.
        assertEquals("123,456.78", m.get("평균"));          // 13 DigitsDiv: / 100
        // 7000050 / 100 = 70000.5, and dropping the fraction leaves 70,000.
        assertEquals("70,000", m.get("단가"));              // 14 DigitsDivTrunc: / 100, fraction dropped
        // A field of only spaces gives an empty string even under the Digits format.
        assertEquals("", m.get("빈값"));
        assertEquals("+500", m.get("손익"));
        assertEquals("UP", m.get("손익KeyShowUDColor"));
        assertEquals("12AB", m.get("번호"));                // not a number: kept as read
        // Eight columns plus the two color keys make 10 entries.
        assertEquals(10, m.size());
        assertEquals(4, dec.maxAvailable());               // exactly the columns' widths were read
        assertEquals(63, si.getTotalLength());
    }

    /** Pairs of value and width: left-aligned, space-padded EUC-KR. */
    private static String fields(Object... f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i += 2) {
            sb.append(f[i]);
            // Padding counts EUC-KR bytes, so a three-character Korean name takes 6 bytes and gets
            // 14 spaces in a 20-byte field; a value longer than its width is not cut.
            for (int n = f[i].toString().getBytes("EUC-KR").length; n < (Integer) f[i + 1]; n++)
                sb.append(' ');
        }
        return sb.toString();
    }

    private static String openOrder(String code, String open, String price) throws Exception {
        // The open argument fills both the third and the sixth field; the widths total 139 bytes a
        // row.
        return fields(code, 12, "카카오", 20, open, 11, "현금매수", 16, "0", 11, open, 11, price, 11, "0000012", 7, "", 20, "", 20);
    }

    @Test
    public void parseResultDropsRowsThePageDoesNotShow() throws Exception {
        XSearchIntent[] items = XSearchIntent.getSearchItems(RuntimeEnvironment.getApplication(), SearchResultForm.class, YesookumForm.class);
        // built once: a later session gets the same pages, with their ids and continuation keys
        assertSame(items, XSearchIntent.getSearchItems(RuntimeEnvironment.getApplication(), SearchResultForm.class, YesookumForm.class));
        XSearchIntent open = XSearchIntent.findIntentByName("미체결내역");
        // flag set but a blank key: no next page; a market order, one fully filled, one code without "A"
        String page = fields("1", 1, "03", 2, "", 40) + openOrder("A035720", "5", "0") + openOrder("A035720", "0", "45000")
                + openOrder("035720", "5", "45000");
        StockData[] rows = open.parseResult(new PacketDecoder(page.getBytes("EUC-KR")), 4530);
        assertFalse(open.isContinued());
        // Only the first row, with 5 still open and no price, is kept; the fully filled row and
        // the row whose code lacks the leading A are dropped.
        assertEquals(1, rows.length);
        assertEquals("2", rows[0].getValue(TradeMain.orderType));   // no price: the cancel kind

        // The one row of this page must be dropped as well, so the result is empty.
        String fill = fields("0", 1, "01", 2, "", 40, "A035720", 12, "카카오", 20, "0", 11, "0", 11, "5", 11, "현금매수", 16,
                "5", 11, "45000", 11, "0000012", 7, "", 20);
        assertEquals(0, XSearchIntent.findIntentByName("체결내역").parseResult(new PacketDecoder(fill.getBytes("EUC-KR")), 4520).length);
    }
}
