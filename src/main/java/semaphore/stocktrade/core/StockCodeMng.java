/*
 * Keeps two in-memory maps between public stock codes and positive internal integer codes, filled
 * by setStockCodeList from "internal,public" lines, together with the time of the last fill.
 * getIntCode and getPubCode look up either direction but refuse while the maps are empty or of
 * unequal size. The convert methods fall back to parsing or normalizing the input when there is no
 * mapping. checkDownloaded decides whether the current load can still be used today.
 */
package semaphore.stocktrade.core;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import semaphore.stocktrade.util.Util;

public class StockCodeMng {
    private static final String TAG = "lcwStockCodeMng";

    public final static String stockCodeConvertURL = "https://mobilestock.example/mobilestock/corpinfo/StockCodeConvert.aspx";
    public final static String stockMngURL = "https://mobilestock.example/mobilestock/corpinfo/stockcodespecial.aspx";
    
    /**
     * dfDateTime writes and reads lastUpdated; dfDate is the day-only form used to compare days
     * and as the fallback parse.
     */
    static DateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
    static DateFormat dfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    static Hashtable<String, String> stockCodeListToInt =     new Hashtable<String, String>();  // 공용 stockCode -> 내부 stockCode
    static Hashtable<String, String> stockCodeListToPub =     new Hashtable<String, String>();  // 그 역으로
    /**
     * Empty until the first fill that completes the loop.
     */
    static String lastUpdated = "";

    /**
     * Clears and refills both maps while holding the lock on stockCodeListToInt. Null data only
     * logs, then the loop throws NullPointerException, which is caught: the maps stay cleared and
     * lastUpdated is unchanged.
     */
    public static void setStockCodeList(ArrayList<String> data) {
        if (data == null || data.size() <= 0)
            Log.e(TAG, "setStockCodeList : data=" + (data == null ? "is null" : "size is 0"));
        if (stockCodeListToInt == null)
            Log.e(TAG, "setStockCodeList : stockCodeList is null");
        
        try {
            synchronized (stockCodeListToInt) {
                stockCodeListToInt.clear();
                stockCodeListToPub.clear();
                
                int i=0;
                for( String elem : data ) {
                    if( Util.isEmpty(elem) ) {
                        Log.i(TAG, "stockcode error line=" + i + ", data is empty!!!");
                        continue;
                    }
                    
                    // The line "123,A1" maps makeSimpleStockCode("A1") to "123" and "123" back to
                    // it. Extra fields are ignored.
                    String[] field = elem.split(",");
                    if (field.length < 2)
                    {
                        Log.i(TAG, "stockcode error=(" + elem + ") line=" + i);
                        Log.i(TAG, "stockcode error line=" + i);
                        continue;
                    }
                    // i advances only past lines with at least two fields, so logged line numbers
                    // skip empty and short lines.
                    i++;
                    
                    Integer intStockCode =    Util.tryParseInt0( Util.tryTrim(field[0]));
                    if (intStockCode <= 0)
                        continue;
                    String pubStockCode =  Util.makeSimpleStockCode(Util.tryTrim(field[1]));
                    
                    Log.i(TAG, "pubStockCode(공용)=" + pubStockCode + ", stockCode(내부사용)=" + intStockCode);
                    
                    // A public code repeated with different internal codes overwrites one entry
                    // but adds two to the other map. The sizes then differ, isEmpty reports true,
                    // and lookups return 0 or "".
                    stockCodeListToInt.put(pubStockCode, "" + intStockCode);
                    stockCodeListToPub.put("" + intStockCode, pubStockCode);
                }
            }
            
            // Set even for an empty list; checkDownloaded still returns false because the maps are
            // empty.
            lastUpdated = dfDateTime.format(new Date());
        } catch (Exception e) {
            Log.i(TAG, "setStockCodeList() : stock list downloading error:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Also treats maps of unequal size as empty, since the two directions then no longer mirror
     * each other.
     */
    public static boolean isEmpty() {
        if (stockCodeListToInt == null || stockCodeListToInt.size() <= 0)
            return true;
        
        if (stockCodeListToPub == null || stockCodeListToPub.size() <= 0)
            return true;
        
        if (stockCodeListToInt.size() != stockCodeListToPub.size())
            return true;
        return false;
    }
    
    /**
     * Returns 0 for empty maps, empty input or no match. The input is normalized the same way the
     * keys were.
     */
    public static int getIntCode(String pubStockCode ) {
    	if( isEmpty() ) return 0;
    	
        if( Util.isEmpty(pubStockCode) ) return 0;

        pubStockCode = Util.makeSimpleStockCode(pubStockCode);
        if (stockCodeListToInt.containsKey(pubStockCode))
            return Util.tryParseInt0( stockCodeListToInt.get(pubStockCode));
        return 0;
    }
    
    /**
     * Returns "" for empty maps, non-positive codes or no match.
     */
    public static String getPubCode(int intStockCode) {
    	if( isEmpty() ) return "";
    	
        if( intStockCode <= 0 ) return "";
        
        String strKey = ""+intStockCode;
        if( stockCodeListToPub.containsKey(strKey) )
            return Util.makeSimpleStockCode( stockCodeListToPub.get(strKey) );
        return "";
    }
    
    /**
     * Returns true only when the maps are loaded, the timestamp parses, it is from today, and
     * either it is now before 9 o'clock or the load was at or after 9. For example, a load at
     * 08:30 checked at 10:00 gives false, while a load at 09:10 gives true.
     */
    public static boolean checkDownloaded() {
        boolean ret = false;
        if (!isEmpty() && Util.isEmpty(lastUpdated) == false) {
            Date lastDateTime = null;
            
            try {
                lastDateTime = dfDateTime.parse(lastUpdated);
            } catch (ParseException e) {
                try {
                    lastDateTime = dfDate.parse(lastUpdated);
                } catch (ParseException te) {
                    
                }
            }
            if (lastDateTime == null) {
                return false;
            }
            
            Date now = Calendar.getInstance().getTime();
            
            String strNow = dfDate.format(now);
            String strLastUpdated = dfDate.format(lastDateTime);
            if (strLastUpdated.compareTo(strNow) == 0) {
                if( now.getHours() < 9 || lastDateTime.getHours() >= 9 ) {
                    ret = true;
                }
            }
        }    
        return ret;
    }

    public static int convertIntStockCode(String pubStockCode) {
        // stockcode가 공용이든 내부적이든 정수로 변환함

        if (!Util.isValidStockNo(pubStockCode))
            return 0;

        // The mapping is tried first, and the string itself is parsed as an integer only when no
        // mapping exists.
        int ret = getIntCode(pubStockCode);
        if (ret <= 0) ret = Util.tryParseInt0(pubStockCode);
        
        return ret;
    }

    public static String convertStrStockCode(int intCode) {
    	if( intCode <= 0 ) return "";
    	
        // stockcode(int type 내부적이든 외부적이든)를 공용으로 변환함
        String ret = getPubCode( intCode );
        // Without a mapping, the code number is normalized as a plain stock code.
        if( Util.isEmpty(ret) ) ret = Util.makeSimpleStockCode(""+intCode);
        return ret;
    }
}
