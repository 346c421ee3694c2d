package semaphore.stocktrade.util;

import android.content.Context;
import android.util.Log;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Null-safe string, stock-code and parsing helpers. */
public class Util {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String guardNull(String s) {
        return s == null ? "" : s;
    }

    /** Never null: null gives "". */
    public static String tryTrim(String s) {
        return s == null ? "" : s.trim();
    }

    /** The int of s without spaces and thousands commas ("1,500" gives 1500); 0 on bad input. */
    public static int tryParseInt0(String s) {
        try {
            return Integer.parseInt(tryTrim(s).replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "A005930" gives "005930"; a shorter number is zero-filled to 6 ("5930" gives "005930"). */
    public static String makeSimpleStockCode(String code) {
        String s = tryTrim(code);
        if (s.length() > 6 && s.charAt(0) == 'A') s = s.substring(1);
        if (s.length() > 0 && s.length() < 6 && s.matches("[0-9]+")) s = "000000".substring(s.length()) + s;
        return s;
    }

    /** "A" + the simple code, as the trade packets carry it ("005930" gives "A005930"). */
    public static String makeFullStockCode(String code) {
        return "A" + makeSimpleStockCode(code);
    }

    /** Six digits or capital letters once simplified. */
    public static boolean isValidStockNo(String code) {
        return makeSimpleStockCode(code).matches("[0-9A-Z]{6}");
    }

    /** substring that never throws: indexes are clamped to the string, null gives "". */
    public static String trySubstring(String s, int begin) {
        return trySubstring(s, begin, s == null ? 0 : s.length());
    }

    public static String trySubstring(String s, int begin, int end) {
        if (s == null) return "";
        end = Math.max(0, Math.min(end, s.length()));
        begin = Math.max(0, Math.min(begin, end));
        return s.substring(begin, end);
    }

    /** true when avail >= need; a shortfall is logged under tag when log is set. */
    public static boolean sizeAssert(int avail, int need, boolean log, String tag) {
        if (avail >= need) return true;
        if (log) Log.e("sizeAssert", tag + ": available " + avail + " < needed " + need);
        return false;
    }

    /**
     * A request code for a view id (or a list position) that fits the 16 bits activities allow:
     * the id's entry index, kept above 0x8000 so it never meets small codes such as 0.
     */
    public static int getSmallRequestCode(int viewId) {
        return 0x8000 | (viewId & 0x7fff);
    }

    public static boolean isSettedFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    /**
     * The stock client's encryption of s: SEED/ECB/PKCS#7 over its EUC-KR bytes, Base64, then
     * URL-encoded (UTF-8) when asked; "" gives "". The key is the stock client's, handed in by the
     * program that loads this module as the setting stocktrade.stockclient.key (32 hex digits).
     */
    public static String getEncByTongSeed(String s, boolean urlEncode) {
        if (isEmpty(s)) return "";
        String hex = System.getProperty("stocktrade.stockclient.key", "");
        byte[] key = new byte[hex.length() / 2];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        try {
            Cipher c = Cipher.getInstance("SEED/ECB/PKCS7Padding", new BouncyCastleProvider());
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"));
            String enc = Base64.encodeBytes(c.doFinal(s.getBytes("EUC-KR")));
            return urlEncode ? URLEncoder.encode(enc, "UTF-8") : enc;
        } catch (Exception e) {
            throw new IllegalStateException("stocktrade.stockclient.key: " + e.getMessage(), e);
        }
    }

    public static String getKSTNowDateYYYYMMDD() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date());
    }

    /** Upper-case hex, two digits a byte; null gives "". */
    public static String toHexaString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * The Wi-Fi (else the first) network interface's hardware address as 12 hex digits, with
     * colons unless compact; "" when there is none.
     */
    public static String getMACAddress(Context ctx, boolean compact) {
        String mac = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                if (hw == null || hw.length != 6) continue;
                if (mac.isEmpty() || ni.getName().equals("wlan0")) mac = toHexaString(hw);
            }
        } catch (Exception e) {
            return "";
        }
        return compact ? mac : mac.replaceAll("(..)(?!$)", "$1:");
    }
}
