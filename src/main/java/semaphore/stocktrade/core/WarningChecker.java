package semaphore.stocktrade.core;

/**
 * Large-order warning bases, read where an order is confirmed: an order whose value (price x amount,
 * in won) reaches WPriceBase gets a warning, one reaching SPriceBase a stronger one. The session sets
 * the bases for the account's owner kind after login.
 */
public class WarningChecker {
    public static String 계좌소유구분 = "개인";
    public static long WPriceBase = 1500000000L;
    public static long SPriceBase = 3000000000L;
    public static String StrWPriceBase = getStrPriceBase(WPriceBase);
    public static String StrSPriceBase = getStrPriceBase(SPriceBase);

    /** Which warnings are on (W, S), and whether each stops the order instead of asking. */
    public static boolean notiW, notiS, stopW, stopS;

    /** Won in 억/만 units: 1500000000 gives "15억원", 150000000 gives "1억5000만원". */
    public static String getStrPriceBase(long won) {
        long eok = won / 100000000L, man = won % 100000000L / 10000L;
        String s = (eok > 0 ? eok + "억" : "") + (man > 0 ? man + "만" : "");
        return (s.isEmpty() ? String.valueOf(won) : s) + "원";
    }

    public static void setWaringOrderNoti(boolean warnW, boolean warnS, boolean stopAtW, boolean stopAtS) {
        notiW = warnW;
        notiS = warnS;
        stopW = stopAtW;
        stopS = stopAtS;
    }
}
