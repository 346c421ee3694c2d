package semaphore.stocktrade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.wise.net.PacketDecoder;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import semaphore.stocktrade.core.SearchIntent.ColumnInfo;
import semaphore.stocktrade.kiwoom.XSearchIntent;
import semaphore.stocktrade.ui.SearchResultForm;

@RunWith(RobolectricTestRunner.class)
public class SearchIntentTest {

    @Test
    public void readColumnsTakesEachWidthAndFormatsByCode() throws Exception {
        ColumnInfo[] cols = {
                new ColumnInfo("종목명", 10), new ColumnInfo("금액", 10, 1), new ColumnInfo("수익률", 8, 6, true),
                new ColumnInfo("평균", 10, 13), new ColumnInfo("단가", 10, 14), new ColumnInfo("빈값", 5, 1),
                new ColumnInfo("손익", 6, true), new ColumnInfo("번호", 4, 1)};
        byte[] data = ("삼성전자  " + "   1234567" + "   -1234" + "  12345678" + "   7000050" + "     "
                + "  +500" + "12AB" + "rest").getBytes("EUC-KR");
        SearchIntent si = new SearchIntent("t", "1", RuntimeEnvironment.getApplication(), SearchResultForm.class, new String[0], cols);
        PacketDecoder dec = new PacketDecoder(data);
        HashMap<String, String> m = si.readColumns(dec);

        assertEquals("삼성전자", m.get("종목명"));            // text: trimmed, EUC-KR
        assertEquals("1,234,567", m.get("금액"));          // 1 Digits
        assertEquals("-12.34", m.get("수익률"));            // 6 PercentileDiv: / 100, two decimals
        assertEquals("DOWN", m.get("수익률KeyShowUDColor"));
        assertEquals("123,456.78", m.get("평균"));          // 13 DigitsDiv: / 100
        assertEquals("70,000", m.get("단가"));              // 14 DigitsDivTrunc: / 100, fraction dropped
        assertEquals("", m.get("빈값"));
        assertEquals("+500", m.get("손익"));
        assertEquals("UP", m.get("손익KeyShowUDColor"));
        assertEquals("12AB", m.get("번호"));                // not a number: kept as read
        assertEquals(10, m.size());
        assertEquals(4, dec.maxAvailable());               // exactly the columns' widths were read
        assertEquals(63, si.getTotalLength());
    }

    private static int width(String table) {
        return SearchIntent.getTotalLength(ReflectionHelpers.<ColumnInfo[]>getStaticField(XSearchIntent.class, table));
    }

    @Test
    public void columnTablesMatchTheWireWidths() {
        assertEquals(130, width("체결목록"));          // 4520
        assertEquals(139, width("미체결목록"));        // 4530
        assertEquals(134, width("예약주문목록"));      // 4540
        assertEquals(240, width("예수금"));            // 4570
        assertEquals(293, width("보유잔고"));          // 4580 rows
        assertEquals(152, width("보유신용잔고TopData"));
        assertEquals(303, width("신용잔고평가손익"));  // 4590 rows
        assertEquals(468, width("거래내역목록"));      // 4015 rows
        assertEquals(30, width("거래내역목록TopData"));

        ColumnInfo[] merged = SearchIntent.mergeComumnInfo(XSearchIntent.보유잔고, XSearchIntent.신용잔고평가손익);
        assertSame(XSearchIntent.보유잔고[0], merged[0]);
        assertSame(XSearchIntent.신용잔고평가손익[0], merged[XSearchIntent.보유잔고.length]);
        assertSame(XSearchIntent.신용잔고평가손익[16], merged[merged.length - 1]);
        assertEquals(293 + 303, SearchIntent.getTotalLength(merged));
    }
}
