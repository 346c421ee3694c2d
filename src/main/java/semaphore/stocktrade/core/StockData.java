/*
 * Holds one stock's fields as a raw HashMap, plus per-key color strings. The main constructor
 * normalizes the code, passes the raw items through TradeMain.filterItems, which also fills
 * colorItems, and takes an order number from TradeSession. Order price and price type are asked
 * from the session on every call rather than stored.
 */
package semaphore.stocktrade.core;

import java.util.HashMap;
import java.util.Map;

import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class StockData {
    private String stockNo;
    private String companyName; // stockcode name
    private String trCode;
    private HashMap items;  
    private HashMap<String, String> colorItems = new HashMap<String, String>();
    private String  priceType;
    private int orderNo = 0;
    public int tartgetPage=0;
    
    /**
     * Typed empty array handed to toArray in getEntries.
     */
    Map.Entry[] noEntries = new Map.Entry[0];

    /**
     * colorItems is created by its field initializer before this body runs, so filterItems can
     * already write colors into it.
     */
    public StockData(String code, String mTrCode, String name, HashMap rawItems) {
        stockNo = Util.makeSimpleStockCode(code);
        companyName = name;
        items = TradeMain.filterItems(rawItems, colorItems);
        
        trCode = mTrCode;
        orderNo = TradeSession.getInstance().getOrderNo(this);
    }

    /**
     * Leaves stockNo and trCode null and orderNo 0 without consulting the session; getStockNo
     * still returns a guarded value.
     */
    public StockData(HashMap rawItems) {
        items = rawItems;
        companyName = "";
    }

    public final String getStockNo() {
        return Util.guardNull(stockNo);
    }

    public final String getCompanyName() {
        return companyName;
    }
    
    /**
     * Returns null when the key is absent or mapped to null.
     */
    public final String getValue(String key) {
        Object obj = items.get(key);
        if (obj != null) {
            return obj.toString();
        }
        return null;
    }

    public final void setValue(String key, String value) {
        items.put(key, value);
    }

    public final void setColorValue(String key, String value) {
        colorItems.put(key, value);
    }
    
    public final void removeValue(String key) {
        items.remove(key);
    }

    public final HashMap getItems() {
        return items;
    }

    /**
     * A null map is ignored. When items is null, the given map itself is adopted rather than
     * copied.
     */
    public final void appendItems(HashMap allitems) {
        if (allitems == null)
           return;
       if (items == null)
           items = allitems;
       else
           items.putAll(allitems);
    }
    
    /**
     * Falls back to the key's "KeyShowUDColor" entry. It returns "" for an empty map or key, and
     * null when neither entry exists.
     */
    public final String getColorValue(String key) {
        String ret = "";
        if( colorItems != null && colorItems.size() > 0 && Util.isEmpty(key) == false ) {
            ret = colorItems.get(key);
            if( Util.isEmpty(ret) ) {
                ret = colorItems.get(key+"KeyShowUDColor");  // 값이 없으면 KeyShowUDColor 키의 색상을 사용
            }
        }
        
        return ret;
    }
    
    public final int getIntValue(String key, int defaultValue) {
        try {
            String neutralUnit = getValue(key);
            // Strips leading zeros but keeps a final digit, then removes all commas: "001,234"
            // becomes "1234" and "000" becomes "0". A missing key or a non-number returns
            // defaultValue.
            String val = neutralUnit.replaceFirst("^0+(?!$)", "").replaceAll(",","");
            return Integer.parseInt(val);
            
        } catch (Exception e) {
        }
        return defaultValue;
    }
    
    public String getTrCode() {
        return trCode;
    }
    
    public int getOrderNo() {
        return orderNo;
    }
    
    public void clearOrderNo() {
        orderNo = 0;
    }
    
    public int getOrderPrice() {
        return TradeSession.getInstance().getOrderPrice(this);
    }
    
    public String getPriceType() {
        return TradeSession.getInstance().getPriceType(this);
    }
    
    public Map.Entry[] getEntries() {
        return (Map.Entry[])items.entrySet().toArray(noEntries);
    }
}
