package semaphore.stocktrade.core;

import android.app.Application;
import android.content.Intent;

import com.wise.net.PacketDecoder;

import java.io.IOException;
import java.util.HashMap;

import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

/**
 * 조회 화면 하나(TR 하나)를 나타내는 인텐트. 화면 클래스를 향하고, 응답 컬럼 정보와 표시할 컬럼(header)을 가진다.
 */
public class SearchIntent extends Intent {
    /** Display formats of ColumnInfo. Numbers arrive as plain digits; "Div" ones carry two implied decimals. */
    public static final int FORMAT_TEXT = 0;
    public static final int FORMAT_DIGITS = 1;
    public static final int FORMAT_PERCENTILE_DIV = 6;
    public static final int FORMAT_DIGITS_DIV = 13;
    public static final int FORMAT_DIGITS_DIV_TRUNC = 14;

    private final String label;
    private final String trCode;
    private final String[] header;
    private final ColumnInfo[] columns;
    private final int tabIndex;
    private boolean addFavlistMenu;

    /** 조회 조건 입력(거래내역): never null, disabled unless setEnable(true). */
    public final TopInputOption topInputOption = new TopInputOption();

    public SearchIntent(String label, String trCode, Application app, Class page, String[] header, ColumnInfo[] columns) {
        this(label, trCode, app, page, header, columns, TradeMain.NO_PAGE, false);
    }

    public SearchIntent(String label, String trCode, Application app, Class page, String[] header, ColumnInfo[] columns, int tabIndex) {
        this(label, trCode, app, page, header, columns, tabIndex, false);
    }

    public SearchIntent(String label, String trCode, Application app, Class page, String[] header, ColumnInfo[] columns, int tabIndex, boolean extraOption) {
        super(app, page);
        this.label = label;
        this.trCode = trCode;
        this.header = header;
        this.columns = columns;
        this.tabIndex = tabIndex;
    }

    public String getTrCode() { return trCode; }

    public String getTableName() { return label; }

    public String[] getHeader() { return header; }

    /** The order tab a chosen row opens, or TradeMain.NO_PAGE. */
    public int getTabIndex() { return tabIndex; }

    @Override
    public String toString() { return label; }

    /** The fields name the holding's quantity and price; the menu now only shows SearchResultForm.replaceBuyInfoToTongMenu. */
    public void setAddFavlistMenu(boolean add, String qtyField, String priceField) {
        addFavlistMenu = add;
    }

    public boolean isAddFavlistMenu() { return addFavlistMenu; }

    public HashMap<String, String> readColumns(PacketDecoder dec) throws IOException {
        return readColumns(dec, columns);
    }

    /**
     * Reads one record: each column takes exactly its width, is trimmed and formatted by its code.
     * A colour column also stores name + "KeyShowUDColor" (UP/DOWN/EVEN).
     */
    public HashMap<String, String> readColumns(PacketDecoder dec, ColumnInfo[] cols) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        for (ColumnInfo ci : cols) {
            String val = ci.format == FORMAT_TEXT ? Util.tryTrim(dec.readMBCS(ci.size))
                    : formatValue(Util.tryTrim(dec.readByteString(ci.size)), ci.format);
            map.put(ci.name, val);
            if (ci.color)
                map.put(ci.name + TradeMain.TAG_SHOWUPDOWNCOLOR, TradeMain.getSignColor(val));
        }
        return map;
    }

    /**
     * 1: integer with commas ("0001234" -> "1,234"); 6: value / 100 with two decimals ("-1234" -> "-12.34");
     * 13: value / 100 with commas and up to two decimals; 14: the same with the decimals dropped.
     * Blank stays blank, text that is not a number stays as read.
     */
    static String formatValue(String raw, int format) {
        if (raw.length() == 0)
            return raw;
        try {
            switch (format) {
                case FORMAT_DIGITS:
                    return TradeMain.getCommaDigits(Long.parseLong(raw));
                case FORMAT_PERCENTILE_DIV:
                    return TradeMain.getPercentileDigits(Long.parseLong(raw) / 100.0);
                case FORMAT_DIGITS_DIV:
                    return TradeMain.getCommaDigits(Long.parseLong(raw) / 100.0);
                case FORMAT_DIGITS_DIV_TRUNC:
                    return TradeMain.getCommaDigits(Long.parseLong(raw) / 100);
                default:
                    return raw;
            }
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    public int getTotalLength() { return getTotalLength(columns); }

    public static int getTotalLength(ColumnInfo[] cols) {
        int n = 0;
        for (ColumnInfo ci : cols)
            n += ci.size;
        return n;
    }

    /** The columns of a followed by those of b (신용보유잔고 shows 4580 rows with their 4590 items). */
    public static ColumnInfo[] mergeComumnInfo(ColumnInfo[] a, ColumnInfo[] b) {
        ColumnInfo[] all = new ColumnInfo[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static class ColumnInfo {
        public final String name;
        public final int size;
        public final int format;
        public final boolean color;

        public ColumnInfo(String name, int size) { this(name, size, FORMAT_TEXT, false); }

        public ColumnInfo(String name, int size, int format) { this(name, size, format, false); }

        public ColumnInfo(String name, int size, boolean color) { this(name, size, FORMAT_TEXT, color); }

        public ColumnInfo(String name, int size, int format, boolean color) {
            this.name = name;
            this.size = size;
            this.format = format;
            this.color = color;
        }
    }

    /** 조회기간, 구분, 종목 입력 (거래내역). Dates are yyyyMMdd. */
    public static class TopInputOption {
        private boolean enable;
        private String[] types = new String[0];
        private int typeIndex;
        private String startDate = "", endDate = "";
        private boolean displayJongmok;
        private String jongmokCode = "";

        public boolean isEnable() { return enable; }

        public void setEnable(boolean enable) { this.enable = enable; }

        public void setDisplayType(String[] types, int selected) {
            this.types = types;
            this.typeIndex = selected;
        }

        public String[] getDisplayTypes() { return types; }

        public int getTypeIndex() { return typeIndex; }

        /** The selected type's label, null when there are no types. */
        public String getType() { return typeIndex >= 0 && typeIndex < types.length ? types[typeIndex] : null; }

        /** The third argument names a period preset; the screen offers only the dates themselves. */
        public void setDisplayDate(String start, String end, int option) {
            startDate = start;
            endDate = end;
        }

        public String getStartDate() { return startDate; }

        public String getEndDate() { return endDate; }

        public void setDisplayJongmok() { displayJongmok = true; }

        public boolean isDisplayJongmok() { return displayJongmok; }

        /** A stock code ("005930"); blank means all stocks. */
        public void setJongmokCode(String code) { jongmokCode = Util.tryTrim(code); }

        public boolean isUseJongmokChoice() { return displayJongmok && jongmokCode.length() > 0; }

        /** "A" + the 6-digit code, as the other requests send a stock. */
        public String getJongmokCode() { return isUseJongmokChoice() ? Util.makeFullStockCode(jongmokCode) : ""; }
    }
}
