/*
 * Holds a fixed catalog of order options, built once in the static block and shared by every
 * caller through getOptionList, which returns the list itself. Each option pairs a display label
 * with a price-type character, a time-scope character and a two-digit code that XEncoder sends
 * when requesting the maximum order quantity. The conclusion type is not given directly; it is
 * derived from the label text. getPriceTypeLabel and isPriceEditable read these characters to
 * drive how the order form shows the price.
 */
package semaphore.stocktrade.kiwoom;

import java.util.ArrayList;

import semaphore.stocktrade.core.OrderOption;
import semaphore.stocktrade.util.Util;

public class XOrderOption implements OrderOption {

    //시간외구분
    private static final char TIME_보통         = '1';
    private static final char TIME_장전시간외     = '3';
    private static final char TIME_예약          = '5';
    private static final char TIME_시간외종가     = '2';
    private static final char TIME_시간외단일가   = '4';

    //가격구분
    private static final char PRICE_장외          = ' ';
    private static final char PRICE_보통          = '1';
    private static final char PRICE_시장가        = '2';
    private static final char PRICE_조건부        = '3';
    private static final char PRICE_최유리        = '4';
    private static final char PRICE_최우선        = '6';

    //체결구분
    private static final char 체결_NORMAL       = '0';
    private static final char 체결_IOC           = '1';
    private static final char 체결_FOK           = '2';

    /**
     * Changes made through getOptionList reach every other user of this list.
     */
    private static ArrayList<OrderOption> orderTypes;

    static {
        orderTypes = new ArrayList<OrderOption>();
        // In the regular-session rows, the tens digit of the code follows the conclusion group (0
        // normal, 1 IOC, 2 FOK).
        orderTypes.add(create("보통",                 PRICE_보통,         TIME_보통,          "00"));
        orderTypes.add(create("시장가",               PRICE_시장가,       TIME_보통,          "03"));
        orderTypes.add(create("조건부지정가",         PRICE_조건부,       TIME_보통,          "05"));
        orderTypes.add(create("최유리지정가",         PRICE_최유리,       TIME_보통,          "06"));
        orderTypes.add(create("최우선지정가",         PRICE_최우선,       TIME_보통,          "07"));

        orderTypes.add(create("보통(IOC)",            PRICE_보통,         TIME_보통,         "10"));
        orderTypes.add(create("시장가(IOC)",          PRICE_시장가,       TIME_보통,         "13"));
        orderTypes.add(create("최유리(IOC)",          PRICE_최유리,       TIME_보통,         "16"));

        orderTypes.add(create("보통(FOK)",            PRICE_보통,         TIME_보통,         "20"));
        orderTypes.add(create("시장가(FOK)",          PRICE_시장가,       TIME_보통,         "23"));
        orderTypes.add(create("최유리(FOK)",          PRICE_최유리,       TIME_보통,         "26"));

        // After-hours rows use a blank price type, so isPriceEditable allows price entry only for
        // the single-price row, through its time-scope check.
        orderTypes.add(create("장후시간외",    PRICE_장외,         TIME_시간외종가,    "81"));
        orderTypes.add(create("장전시간외",    PRICE_장외,         TIME_장전시간외,    "61"));
        orderTypes.add(create("시간외단일가",  PRICE_장외,        TIME_시간외단일가,  "62"));

        // Reservation rows all share code "00", so maximum-quantity requests cannot tell them
        // apart by this code.
        orderTypes.add(create("보통(예약)", PRICE_보통, TIME_예약, "00"));
        orderTypes.add(create("시장가(예약)",          PRICE_시장가,       TIME_예약,          "00"));
        orderTypes.add(create("조건부지정가(예약)",         PRICE_조건부,       TIME_예약,          "00"));
    }

    private static XOrderOption create(String label, char priceType, char timeScope, String maxAmountRequestCode) {
        XOrderOption option = new XOrderOption();
        option.label = label;
        option.priceType = priceType;
        option.timeScope = timeScope;
        // Because the conclusion comes from the label text, renaming a label to add or drop "IOC"
        // or "FOK" changes the order that is sent.
        option.conclusion = option.getConclusionType(label);
        option.maxAmountRequestCode = maxAmountRequestCode;
        return option;
    }

    private char priceType;
    private char conclusion;
    private char timeScope;
    private String maxAmountRequestCode;
    private String label;

    public int getPriceType() {
        return priceType;
    }

    public String getMaxAmountRequestCode() {
        return maxAmountRequestCode;
    }

    @Override
    public String getPriceTypeLabel() {
        // For a non-보통 price type, returns the text before '('. For example, "시장가(IOC)" gives
        // "시장가". "시장가" has no parenthesis and "보통(IOC)" has price type 보통, so both give null.
        if(priceType != PRICE_보통) {
            int pos = label.indexOf('(');
            if(pos > 0) {
                return Util.trySubstring(label, 0, pos);
            }
        }
        return null;
    }

    public int getConclusionType() {
        return conclusion;
    }

    public int getTimeScope() {
        return timeScope;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean isPriceEditable() {
        // The single-price time scope allows price entry whatever the price type; otherwise only
        // 보통 and 조건부 do. For example, 시장가 and 장후시간외 return false.
        if(getTimeScope()== TIME_시간외단일가) {
            return true;
        }
        int priceType = getPriceType();
        if(priceType == XOrderOption.PRICE_보통 || priceType == XOrderOption.PRICE_조건부) {
            return true;
        }
        return false;
    }

    /**
     * IOC is tested before FOK, and a label containing neither is treated as normal.
     */
    private char getConclusionType(String label) {

        //체결구분
        if(label.contains("IOC")) {
            return 체결_IOC;
        }
        if(label.contains("FOK")) {
            return 체결_FOK;
        }
        return 체결_NORMAL;
    }

    public static ArrayList<OrderOption> getOptionList() {
        return orderTypes;
    }
}
