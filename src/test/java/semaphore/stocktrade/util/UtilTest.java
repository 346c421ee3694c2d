/*
 * Plain JUnit checks on the Util helpers and the ZCrypto and Base64 classes. They cover stock code
 * forms and validity, parsing that falls back to defaults instead of throwing, flag and hex
 * helpers, request codes derived from view ids, and text that decrypts only under its key.
 */
package semaphore.stocktrade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;

import semaphore.stocktrade.R;

/** The rules the packets, searches and keypad results rest on. */
public class UtilTest {

    @Test
    public void stockCodesSimpleFullAndValid() {
        // Codes normalize to six characters: the A prefix and spaces go, 5930 is zero-padded to
        // 005930, and null gives the empty string.
        assertEquals("005930", Util.makeSimpleStockCode("A005930"));
        assertEquals("005930", Util.makeSimpleStockCode(" 005930 "));
        assertEquals("005930", Util.makeSimpleStockCode("5930"));
        assertEquals("", Util.makeSimpleStockCode(null));
        assertEquals("A005930", Util.makeFullStockCode("005930"));
        assertEquals("A005930", Util.makeFullStockCode("A005930"));
        assertTrue(Util.isValidStockNo("A000660"));
        // A letter may sit inside a six-character code, but an empty string, seven digits or
        // non-code text fail.
        assertTrue(Util.isValidStockNo("0001A0"));
        assertFalse(Util.isValidStockNo(""));
        assertFalse(Util.isValidStockNo("0059300"));
        assertFalse(Util.isValidStockNo("삼성전자"));
    }

    @Test
    public void parsingNeverThrows() {
        // Commas and spaces are stripped before parsing; a leftover non-digit, or null, yields 0.
        assertEquals(1500, Util.tryParseInt0(" 1,500 "));
        assertEquals(-7, Util.tryParseInt0("-7"));
        assertEquals(0, Util.tryParseInt0("12a"));
        assertEquals(0, Util.tryParseInt0(null));
        assertEquals("", Util.tryTrim(null));
        // tryTrim also drops trailing NUL characters.
        assertEquals("abc", Util.tryTrim(" abc\0\0"));
        assertEquals("005930", Util.trySubstring("A005930", 1));
        // Out-of-range bounds are clamped: a negative start reads from 0, and a start past the end
        // gives the empty string.
        assertEquals("A00", Util.trySubstring("A005930", -2, 3));
        assertEquals("", Util.trySubstring("A0", 5, 9));
        assertEquals("", Util.trySubstring(null, 0));
        assertTrue(Util.sizeAssert(82, 82, true, "t"));
        // isSettedFlag tests the given bit: 0x00c0 has 0x0040 set, 0x0080 does not.
        assertTrue(Util.isSettedFlag(0x00c0, 0x0040));
        assertFalse(Util.isSettedFlag(0x0080, 0x0040));
        // Each byte prints as two uppercase hex digits, -1 as FF.
        assertEquals("00FF10", Util.toHexaString(new byte[]{0, -1, 16}));
    }

    @Test
    public void requestCodesFitAndTellTheFieldsApart() {
        int[] ids = {R.id.editPwd1, R.id.editPwd2, R.id.editPwd3, R.id.pwdTrade};
        HashSet<Integer> codes = new HashSet<Integer>();
        for (int id : ids) {
            // Each id must give the same code every time, a positive value within 16 bits, and the
            // four ids four distinct codes.
            int code = Util.getSmallRequestCode(id);
            assertEquals(code, Util.getSmallRequestCode(id));
            assertTrue(code > 0 && code <= 0xffff); // 0 is TradeMain's request code in LoginForm
            codes.add(code);
        }
        assertEquals(ids.length, codes.size());
    }

    @Test
    public void storedTextRoundTripsOnlyUnderItsKey() {
        // A second ZCrypto built from the same key decrypts the text; a different key returns the
        // empty string rather than throwing.
        String enc = new ZCrypto("key1").encrypt("hong1234");
        assertNotEquals("hong1234", enc);
        assertEquals("hong1234", new ZCrypto("key1").decrypt(enc));
        assertEquals("", new ZCrypto("key2").decrypt(enc));
        assertEquals("AQID", Base64.encodeBytes(new byte[]{1, 2, 3}));
        assertEquals("AQ==", Base64.encodeBytes(new byte[]{1}));
        // 200 bytes must encode without line breaks.
        assertFalse(Base64.encodeBytes(new byte[200]).contains("\n"));
        // The MAC may be empty, otherwise twelve uppercase hex digits with no separators.
        String mac = Util.getMACAddress(null, true);
        assertTrue(mac, mac.isEmpty() || mac.matches("[0-9A-F]{12}"));
    }
}
