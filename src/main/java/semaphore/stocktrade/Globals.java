/*
 * Holds process-wide static settings for the trading screens: the in-memory account ID and
 * nickname, plus the numeric keypad, preset price, saved price and sell-tab-first options. Each
 * option has a preference key, a default and a live value. setNumKeyset and setGlobalsFromPref
 * reload the live values from the default SharedPreferences, and callType chooses which group is
 * reloaded. getStringFromPref instead reads the private PREF_NAME file, which getEncID and
 * getEncNickname fall back to. The remaining helpers open the store page for the current package
 * ID and schedule a process exit.
 */
package semaphore.stocktrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import semaphore.stocktrade.ui.TradeMain;
import semaphore.stocktrade.util.Util;

public class Globals {
    
    public static final String corePackID = "semaphore.stocktrade.tradecore";
    
    public static final String PREF_NAME = "myCustomSharedPrefs";

    public static String accountID = "";
    public static String nickname = "";

    public static String tagSavedAccountId = "semaphore.stockclient.saved.accountid";     
    public static String tagSavedNickname = "semaphore.stockclient.saved.nickname";     

    public static final String tagIsSavedPrice = "isSavedPrice";
    public static final String tagSavedPrice = "savedPrice";
    public static boolean defaultIsSavedPrice = true;
    /**
     * Starts at the default and is overwritten only by setGlobalsFromPref with callType 0 or 3.
     */
    public static boolean isSavedPrice = defaultIsSavedPrice;
    /**
     * Reloaded only while isSavedPrice is true at load time, so turning that flag off leaves the
     * last loaded price in memory.
     */
    public static String savedPrice = "";
    
    public static boolean disableOrderSet = false;
    
    /**
     * enableNumKeyset decides whether the stored keypad choice is read at all; useNumKeyset is the
     * live choice the screens use.
     */
    public static boolean enableNumKeyset = false;
    public static final String tagUseNumKeyset = "useNumKeyset";
    public static boolean defaultUseNumKeyset = false;
    public static boolean useNumKeyset = defaultUseNumKeyset;
    
    public static final String tagUsePresetPrice = "usePresetPrice";
    public static boolean defaultUsePresetPrice = true;
    public static boolean usePresetPrice = defaultUsePresetPrice;
    
    public static final String tagSellTabToFirst = "sellTabToFirst";
    public static boolean defaultSellTabToFirst = false;
    public static boolean sellTabToFirst = defaultSellTabToFirst;
    
    public static final int JangMagamHour = 15;
    public static final int JangMagamMin = 30;
    
    /**
     * Stays at corePackID until setPackageID gets a non-empty value; gotoMyStorePage maps
     * corePackID to a fixed client ID.
     */
    public static String packID = corePackID;
    
    // 개인정보처리방침 URL
    public final static String privacyPolicyUrl = "https://mobilestock.example/mobilestock/contents/m_privaterule3.htm";

    /**
     * Constructing an instance only resets static state: the keypad is disabled with a default of
     * false and the order set is enabled.
     */
    public Globals() {
        disableNumkeyset();
        enableOrderSet();
    }
    
    public static void disableOrderSet() {
        disableOrderSet = true;
    }
    
    public static void enableOrderSet() {
        disableOrderSet = false;
    }
    
    public static void disableNumkeyset() {
        setNumKeyset(false, false, null);
    }
    
    public static void enableNumkeyset(Context context) {
        setNumKeyset(true, false, context);
    }
    
    /**
     * Sets the live value back to the new default first, so disabling always leaves useNumKeyset
     * equal to defaultUseNumKey. Only when the keypad is enabled and a context is given is the
     * stored choice reloaded (callType 1). For example, enableNumkeyset(ctx) with nothing stored
     * gives useNumKeyset false.
     */
    public static void setNumKeyset(boolean enablee, boolean defaultUseNumKey, Context context) {
        enableNumKeyset = enablee;
        defaultUseNumKeyset = defaultUseNumKey;
        useNumKeyset = defaultUseNumKeyset;
        
        if( enableNumKeyset && context != null ) {
            setGlobalsFromPref(context, 1);
        }
    }
    
    /**
     * A null or empty ID is ignored and the previous packID is kept.
     */
    public static void setPackageID(String vpackID) {
        if( vpackID == null || vpackID.length() <= 0) {
            return;
        }
        packID = vpackID;
    }

    /**
     * callType 0 reloads every group; 1 reloads the keypad, 2 the preset price, 3 the saved price
     * and 4 the sell tab. Any other value reads nothing but still logs. This reads the default
     * SharedPreferences, not the PREF_NAME file.
     */
    public static void setGlobalsFromPref(Context context, int callType) {
        if( context == null ) return;
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        if( callType == 0 || callType == 1 ) {
            useNumKeyset = pref.getBoolean(tagUseNumKeyset, defaultUseNumKeyset);
        }
        
        if( callType == 0 || callType == 2 ) {
            usePresetPrice = pref.getBoolean(tagUsePresetPrice, defaultUsePresetPrice);
        }
        
        if( callType == 0 || callType == 3 ) {
            isSavedPrice = pref.getBoolean(tagIsSavedPrice, defaultIsSavedPrice);
            if(isSavedPrice) {
                savedPrice = pref.getString(tagSavedPrice, "");
            }
        }
        
        if( callType == 0 || callType == 4 ) {
            sellTabToFirst = pref.getBoolean(tagSellTabToFirst, defaultSellTabToFirst);
            // Pushes the reloaded choice into TradeMain so that the tab order follows the
            // preference.
            TradeMain.setUserTabIndex(sellTabToFirst);
        }
        
        Log.d("lcwPre", "Globals.setGlobalsFromPref() call type="+callType+" : enableNumKeyset="+enableNumKeyset+", useNumKeyset="+useNumKeyset
                +", usePresetPrice="+usePresetPrice+", sellTabToFirst="+sellTabToFirst);
    }
    
    public static void gotoMyStorePage(Activity activity) {
        String storepackID = Globals.packID;
        // An empty ID or the core ID sends the user to the fixed client package page instead.
        if(Util.isEmpty(storepackID) || storepackID.equals(Globals.corePackID)) {
            storepackID = "semaphore.stockclient";
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + storepackID));
        activity.startActivity(intent);
    }
    
    public static void doPrgExit(final Activity activity, int waitMiliTime) {
        // 프로그램 종료
        TimerTask exit = new TimerTask() {
            @Override
            public void run() {
                System.runFinalization();
                System.exit(0);
            }
        };
        // Integer halving: 2000 ms exits after 1000 ms, and 1 ms exits after 0 ms. A negative time
        // makes Timer.schedule throw IllegalArgumentException.
        new Timer().schedule(exit, waitMiliTime/2);  // 주어진 시간의 절반 후에 종료
    }
    
    /**
     * Returns "" for a null context, an empty key or any read exception, and a null or empty ini
     * is treated as "". It reads the private PREF_NAME file.
     */
    public static String getStringFromPref(Context context, String key, String ini) {
        if( context == null || Util.isEmpty(key) ) return "";
        
        String value = "";
        if( Util.isEmpty(ini) ) ini = "";
        
        try {
            SharedPreferences pref = context.getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
            value = pref.getString(key, ini);				
        } catch( Exception e ) {
            value = "";
        }
        return value;
    }
    
    /**
     * Prefers the in-memory accountID and reads the stored value only when that is empty. Either
     * way the result goes through Util.getEncByTongSeed with true.
     */
    public static String getEncID(Context context) {
        String encID = accountID;
        
        if( Util.isEmpty(encID) ) {
            encID = getStringFromPref(context, tagSavedAccountId, "");
        }
        encID = Util.getEncByTongSeed(encID, true);
        return encID;
    }
    
    /**
     * Uses the same fallback order as getEncID, with nickname and tagSavedNickname.
     */
    public static String getEncNickname(Context context) {
        String encNick = nickname;
        
        if( Util.isEmpty(encNick) ) {
            encNick = getStringFromPref(context, tagSavedNickname, "");
        }
        encNick = Util.getEncByTongSeed(encNick, true);
        return encNick;
    }

}
