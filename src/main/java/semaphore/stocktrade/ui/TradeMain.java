/*
 * Hosts the trading screen as a tab container with four tabs, each tab launching its own form
 * activity, and holds the static state those forms share: the selected stock, the tab to open
 * next, the up, down and even colors, and the number formatters. Static setters record a stock and
 * a pending tab index. onResume applies that index and records it as the alive tab, and the tab
 * listener uses the alive tab to reset tongSelectedHoga. On creation it also asks a popup service
 * whether to show a web notice, unless the user has suppressed it for today.
 */
package semaphore.stocktrade.ui;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import semaphore.stocktrade.PopUpModel;
import semaphore.stocktrade.PopUpService;
import semaphore.stocktrade.TradeApp;
import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.core.StockData;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;
import semaphore.stocktrade.util.Util;

public class TradeMain extends TabActivity {
   /**
    * These four colors are not final because setSelectedStock(Intent) overwrites colorUp and
    * colorDown when the intent carries colorUp or colorDown extras.
    */
   public static int colorDown = 0xff7070ff;
   public static int colorUp = 0xffff5050;
   public static int colorEven = 0xfff4f4f4;
   public static int colorNone = 0xffaaaaaa;
   
   public static final int colorBlack = 0xff000000;
   public static final int colorWhite = 0xffffffff;
   public static final int colorGray = 0xff666666;
   public static final int colorLightGray = 0xffcccccc;
   public static final int colorDarkGray = 0xff333333;
   public static final int colorCurrentPrice  = 0xffeb65c4;
   public static final int colorNormalBackground = 0x00000000;
   public static final int colorWarn = 0xffc87422;
   public static final int colorWarnDark = 0xff714213;
   public static final int colorError = 0xff9f2c2c;
   public static final int colorErrorDark = 0xff772121;
   public static final int colorHighlight = 0xff808000;
   public static int colorSecondNormalText = 0xff60da4b;
   public static int colorTextPrimary = 0xfff4f4f4;
   public static final int colorEditPriceEnabled = 0xffffffaa;
   public static final int colorEditPriceDisabled = 0xaa999999;
   public static final int colorPriceChanged = 0xc0ffff00;
   public static final int colorTransText = 0xffffff;
   
   public static int colorBuy = 0xff8e1616;
   public static int colorSell = 0xff131366;
   
   public static final int colorIlbongCenter = 0xfff4f4f4;
   
   public static final int colorMA5 = 0xffdb1bb4;
   public static final int colorMA20 = 0xffefae00;
   public static final int colorMA60 = 0xff0c9b3a;
   public static final int colorEstimatedPrice = 0xff808000;
   
   /**
    * Bit flags tested by setExFlags. Both set together (0x00C0) selects the combined background.
    */
   public static int EX_FLAG_DVI = 0x0040;
   public static int EX_FLAG_SVI = 0x0080;

   /**
    * The three results getSignColor can return.
    */
   public final static String SIGN_UP = "UP";
   public final static String SIGN_DOWN = "DOWN";
   public final static String SIGN_EVEN = "EVEN";
      
   /**
    * Key suffix that filterItems uses to move entries into the color map.
    */
   public final static String TAG_SHOWUPDOWNCOLOR = "KeyShowUDColor";
   public final static String PRICETYPE_DANILGA = "시간외단일가";

   public static String TAB_NAME = "";
   
   /**
    * Fixed logical positions. The first two can trade places through setUserTabIndex, while the
    * last two never move.
    */
   public final static int TAB_FIXIDX_매수 = 0;
   public final static int TAB_FIXIDX_매도 = 1;
   public final static int TAB_FIXIDX_정정 = 2;
   public final static int TAB_FIXIDX_조회 = 3;
   
   /**
    * Current position of the first two tabs, read through getTabIndex_매수 and getTabIndex_매도.
    * onCreate uses them to order the tabs.
    */
   private static int tabRealIndex_매수 = TAB_FIXIDX_매수; 
   private static int tabRealIndex_매도 = TAB_FIXIDX_매도; 

   /**
    * Sentinel values below any real value. onCreate treats tongSelectedHoga as set only when it is
    * positive, and the tab listener resets it to -1 when the user leaves the alive tab.
    */
   public static int tongSelectedHoga = -99999999;
   public static int tongSelectedBuySell;
   public static int tongSelectedStockCode = -99999999;
   public static int tongSelectedIsDanilga = -99999999;

   public static String orderType = "orderType";

   public static int currentFavoritePage = 0;
   boolean isOpenPopup = false;


   /**
    * Shared formatters. dfZeroFill turns 42 into "000042". dfPrice turns 1234567 into "1,234,567"
    * and 1234.5 into "1,234.5". dfRate always keeps two decimals, so 0.5 becomes "0.50".
    * dfDecimal6 keeps up to six decimals.
    */
   public static final DecimalFormat dfZeroFill = new DecimalFormat("000000");
   public static final DecimalFormat dfPrice = new DecimalFormat("#,###.##");
   public static final DecimalFormat dfRate = new DecimalFormat("#,##0.00");
	public static final DecimalFormat dfDecimal6 = new DecimalFormat("#,###.######");
	public static final SimpleDateFormat dfDate = new SimpleDateFormat("yy/MM/dd");
	
   /**
    * Tab to select on the next onResume, with -1 meaning none. Because it is static and starts at
    * 0, the first resume selects tab 0 unless something has set it earlier.
    */
   private static int initialTabIndex;
   private TabHost tabHost;

   public static int NO_PAGE = -1;
	/**
	 * progressIndex가 새로운 값으로 변경 되었음을 알리는 flag
	 * 화면 복귀후 onTabChange 에서 체크
	 */
   private static boolean bProgIndexChange = false;
   /**
    * Tab index last applied by onResume. It is -1 until then, and onCreate and onDestroy reset it.
    */
   private static int aliveTabIndex = -1;
      
   /**
    * Selected stock record plus its code and name. stockNo and companyName keep their defaults
    * until a valid stock is selected.
    */
   private static StockData selectedStockData;
   private static String stockNo = "000660";
   private static String companyName = "하이닉스";
   /**
    * Cached result of the loan check for the current stockNo.
    */
   private static boolean possloan = false;
   
   Bundle savedInstanceState;
	public String packageName;
	/** 진행상태 프로그레스 */
	public KProgressHUD progress;

   /**
    * Builds the tab host and adds the tabs in the order set by setUserTabIndex, then picks the
    * starting tab and requests the popup.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.trade_tab);
      
      tabHost = getTabHost();
      // Maps the tab label to its logical index by substring, so "정정/취소" matches "정정". A label
      // that matches none leaves index at -1, and the reset below is skipped.
      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
         public void onTabChanged(String tabId)
         {
            String tabName = Util.guardNull(tabId);
            
            int index = -1;
            if (tabName.contains("매수")) {
            	index = TradeMain.getTabIndex_매수();
            	changeTabBackground(R.drawable.tab_indicator_masu, R.drawable.tab_underline_theme);
			} else if (tabName.contains("매도")) {
				index = TradeMain.getTabIndex_매도();
				changeTabBackground(R.drawable.tab_indicator_mado, R.drawable.tab_underline_theme);
			} else if (tabName.contains("정정")) {
				index = TradeMain.getTabIndex_정정();
				changeTabBackground(R.drawable.tab_indicator_jungjung, R.drawable.tab_underline_theme);
			} else if (tabName.contains("조회")) {
				index = TradeMain.getTabIndex_조회();
				changeTabBackground(R.drawable.tab_indicator_search, R.drawable.tab_underline_theme);
			}
			
            // Leaving the alive tab clears tongSelectedHoga to -1, for example when alive is 0 and
            // the user switches to index 2. Nothing is cleared before onResume has set
            // aliveTabIndex.
            TAB_NAME = tabName;
            if (index >= 0 && aliveTabIndex >= 0 && index != aliveTabIndex)
               tongSelectedHoga = -1;
         }
      });

      // Each label is added at its real index. When the swap is active, "매도" is added first and
      // sits at position 0.
      if (TradeMain.getTabIndex_매수() == TAB_FIXIDX_매수){
      	addTab("매수", MaesuForm.class, R.drawable.tradebuy);
      	addTab("매도", MaedoForm.class, R.drawable.tradesell);
      }else {
			addTab("매도", MaedoForm.class, R.drawable.tradesell);
			addTab("매수", MaesuForm.class, R.drawable.tradebuy);
		}
      addTab("정정/취소", JungjungForm.class, R.drawable.trademodify);
      addTab("조회", SearchChoiceForm.class, R.drawable.tradereport);
      
      // Highlights the tab at position 0, which matches the label that was added first.
      if (TradeMain.getTabIndex_매수() == TAB_FIXIDX_매수){
      	changeTabBackground(R.drawable.tab_indicator_masu,R.drawable.tab_underline_theme);
      }else {
      	changeTabBackground(R.drawable.tab_indicator_mado,R.drawable.tab_underline_theme);
      }
      // A positive tongSelectedHoga makes the screen open on the tab stored in
      // tongSelectedBuySell.
      if (tongSelectedHoga > 0)
         initialTabIndex = tongSelectedBuySell;
      // Cleared so the listener cannot reset tongSelectedHoga during setup. onResume assigns the
      // real value.
      aliveTabIndex = -1;

      tabHost.getTabWidget().setDividerDrawable(null);
      callPopUpApi();
    }


	/**
	 * Does nothing when the date saved by the popup checkbox equals today. Otherwise it fetches
	 * the popup model on an IO thread, handles it on the main thread, and shows the popup only
	 * when getShow() is "1". Errors are only printed.
	 */
	private void callPopUpApi() {
		// A missing or unparsable stored date compares as false, so the fetch goes ahead.
		if (compareUserDateWithToday(loadDatePref())) return;

		CompositeDisposable mCompositeDisposable;
		mCompositeDisposable = new CompositeDisposable();
		mCompositeDisposable.add(PopUpService.getInstance()
				.getPopUpUrl()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableSingleObserver<PopUpModel>() {

					@Override
					public void onSuccess(@NonNull PopUpModel response) {
						//구독자가 된 구독이  데이터를 받아옴.
						Log.d("데이터",response.getUrl()+"\n"+response.getShow());
						if(response.getShow().equals("1")){
							//팝업띄우기
							showPopUp(response.getUrl());
						}
					}	
					@Override
					public void onError(@NonNull Throwable e) {
						e.printStackTrace();
					}
				}));
	}

	/**
	 * 팝업 메세지
	 * 팝업 모양 설정
	 * @param url 웹 URL
	 */
	void showPopUp(String url){
		// Sizes the web view area to half the display height in pixels, for example 960 on a
		// screen 1920 pixels tall.
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int device_height = dm.heightPixels;
		
		final Dialog dialog = new Dialog(TradeMain.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.popup_webview);
		// Because the dialog is not cancelable, the close button is the only way to dismiss it,
		// and that is where the suppress-for-today choice is saved.
		dialog.setCancelable(false);
		
		LinearLayout ll_WebView = (LinearLayout) dialog.findViewById(R.id.ll_WebView);
		ll_WebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, device_height/2));
		
		WebView webView = (WebView) dialog.findViewById(R.id.WebView);
		final LinearLayout ll_bottom = (LinearLayout) dialog.findViewById(R.id.ll_bottom);
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		final CheckBox chkPopDay = (CheckBox) dialog.findViewById(R.id.chkPopDay);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving today's date makes callPopUpApi skip the fetch until the date changes.
				if(chkPopDay.isChecked()) saveDatePref(getToday());
				dialog.cancel();
				isOpenPopup = false;
			}
		});
		
		// Makes the bottom bar with the close button and checkbox visible once the page content is
		// committed for display.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				ll_bottom.setVisibility(View.VISIBLE);
			}
		});
		WebSettings mWebSettings = webView.getSettings(); 
		mWebSettings.setSupportMultipleWindows(false); 
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(false); 
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setSupportZoom(false);
		
		mWebSettings.setBuiltInZoomControls(false);
		// Bypasses the cache so each popup loads the page's current content.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.loadUrl(url);
		dialog.show();
		// isOpenPopup stays true while the dialog is shown and goes back to false when the close
		// button is pressed.
		isOpenPopup = true;
	}
	
	/**
	 * The date is stored as "yyyy-MM-dd" text under "date" in the private "PopupPref" file. When
	 * it is absent, the default cannot be parsed, so compareUserDateWithToday reports false.
	 */
	String loadDatePref() { SharedPreferences pref = getSharedPreferences("PopupPref", Context.MODE_PRIVATE); return pref.getString("date", ""); }
	void saveDatePref(String strDate) { 
		SharedPreferences pref = getSharedPreferences("PopupPref", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pref.edit(); 
		editor.putString("date", strDate); 
		editor.apply(); 
	}
	/**
	 * Parses both strings in the same pattern and compares the resulting dates. Any parse failure
	 * is swallowed and yields false, so the popup is suppressed only on an exact date match.
	 */
	boolean compareUserDateWithToday(String userDateStr) { 
		boolean result = false; 
		try { 
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
			Date userDate = formatter.parse(userDateStr); 
			Date todayDate = formatter.parse(getToday()); 
			result = userDate.equals(todayDate); 
		} catch(Exception e) {} 
		return result; 
	} 
	
	/**
	 * Today's local date in the same "yyyy-MM-dd" pattern that saveDatePref stores.
	 */
	private String getToday() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		return formatter.format(calendar.getTime());
	}

   /**
    * Applies a pending tab index once: it switches to that tab, records it as alive, then clears
    * it to -1 so later resumes keep the user's current tab.
    */
   @Override
   protected void onResume() {
		Log.i("jdoe", "+++TradeMain onResume: initialTabIndex=" + initialTabIndex);
      super.onResume();
      if (initialTabIndex >= 0) {
			tabHost.setCurrentTab(initialTabIndex);
			aliveTabIndex = initialTabIndex;
			initialTabIndex = -1;
		}
   }
   
   /**
    * When bJunmun is true, the two first tabs trade positions. onCreate and the tab listener read
    * these indices, so the swap affects tab order only for screens created after this call.
    */
   public static void setUserTabIndex(boolean bJunmun)
   {
   	if(bJunmun){
      	tabRealIndex_매수 = TAB_FIXIDX_매도; 
      	tabRealIndex_매도 = TAB_FIXIDX_매수; 
		} else {
      	tabRealIndex_매수 = TAB_FIXIDX_매수; 
      	tabRealIndex_매도 = TAB_FIXIDX_매도; 

		}
   }

   public static int getTabIndex_매수() {
      return tabRealIndex_매수;
   }

   public static int getTabIndex_매도() {
      return tabRealIndex_매도;
   }

   public static int getTabIndex_정정() {
      return TAB_FIXIDX_정정;
   }

   public static int getTabIndex_조회() {
      return TAB_FIXIDX_조회;
   }

   /**
    * Records a tab to select on the next onResume and sets the flag that onTabChanged(String)
    * consumes.
    */
   public static void setNewTabIndex(int newType) {
      initialTabIndex = newType;
      bProgIndexChange = true;
   }

   public static int getAliveTabIndex() {
      return aliveTabIndex;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      // Logout returns result code 999 and finishes the screen. Reconnect ends the session and
      // terminates the whole process. Settings opens the Preferences screen for a result.
      if (item.getItemId() == R.id.logout)
      {
         setResult(999);
         TradeSession.getInstance().doLogout(false);
         Log.d("jdoe", "TradeMain, onOptionsItemSelected, finish()");
         finish();
         return true;
      }
      else if(item.getItemId() == R.id.reconnect)
      {
         TradeSession.getInstance().doExitProgram();
         System.runFinalization();
         System.exit(0);
         return true;
      }
      else if(item.getItemId() == R.id.sendLog)
      {
         TradeApp.sendLogFile( getClass().getName());
         return true;
      }
      else if(item.getItemId() == R.id.settings)
      {
         Intent i = new Intent(this, Preferences.class);
         startActivityForResult(i, 0);
         return true;
      }
  
      return false;
   }

   public void onBackPressed() {
      Log.d("jdoe", "TradeMain, onBackPressed, finish()");
      finish();
   }
   
   
   /**
    * Each tab's label doubles as its tag, which the change listener matches by substring. Its
    * content is an intent that launches the given form activity.
    */
   private void addTab(String aTagName, Class<?> aClass, int drawableId) {
      View indicator = TradeMain.createTabView(tabHost.getContext(), aTagName, drawableId );

      tabHost.addTab(tabHost.newTabSpec(aTagName).setIndicator(indicator).setContent(new Intent(this, aClass)));
      
   }
   
   private static View createTabView(final Context context, String aTagName, int drawableId) {
	   View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	   TextView textView = (TextView) view.findViewById(R.id.tabsText);
       textView.setText(aTagName);   
        
        return view;
    }

   /**
    * Resets aliveTabIndex so static readers see no alive tab once the screen is gone.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      Log.i("jdoe", "+++TradeMain-onDestroy  aliveTabIndex = " + aliveTabIndex);
      aliveTabIndex = -1;
   }

   public static String getCommaDigits(long value) {
      return dfPrice.format(value);
   }

   public static String getCommaDigits(double value) {
      return dfPrice.format(value);
   }

   public static String getPercentileDigits(double value) {
      return dfRate.format(value);
   }

   public static String getDecimal6Digits(double value) {
      return dfDecimal6.format(value);
   }

   /**
    * Unless setNewTabIndex has just run, a tab change clears the selected stock's order type
    * value. The flag is cleared either way, so only the first change after setNewTabIndex is
    * exempt.
    */
   public void onTabChanged(String tabName) {
      Log.d("jdoe", "onTabChanged=" + tabName);
      TAB_NAME = tabName;
      
      /** onTabChanged 가 있는 경우와없는 경우 둘다 대응하기위해 bProgIndexChange 구분해서
       * processing 함. 
       */
      if (!bProgIndexChange) {
		  StockData selected = getSelectedStockData();
		  if (selected != null)
		     selected.setValue(orderType, null);
      }
      bProgIndexChange = false;
   }
   
   /**
    * Null clears only the record and keeps the last code and name. A non-null item also schedules
    * its target page as the next tab. Code, name and loan flag change only when its stock number
    * is valid.
    */
   public static void selectStockData(StockData item) {
	   if(item == null){
		   selectedStockData = null;
		   return;
	   }
	   setNewTabIndex( item.tartgetPage );
	   TradeMain.selectedStockData = item;
	   if (item != null && Util.isValidStockNo(item.getStockNo())){
		   stockNo = item.getStockNo();
		   companyName = item.getCompanyName();
		   checkPossLoanJongmok();
	   }
   }
   public static StockData getSelectedStockData() {
      return TradeMain.selectedStockData;
   }

   public static String getSelectedStockNo() {
      return stockNo;
   }

   public static String getSelectedCompanyName() {
      return companyName;
   }

   /**
    * Normalizes the code with Util.makeSimpleStockCode and drops the stored record, since only
    * code and name are known now, then refreshes the loan flag.
    */
   public static void setSelectedStock(String sno, String compny) {
      stockNo = Util.makeSimpleStockCode(sno);
      companyName = compny;
      selectedStockData = null;
		checkPossLoanJongmok();
   }
   public static boolean getPossLoan() {
	   return possloan;
   }
   /**
    * Leaves possloan unchanged when the app-level check is off. Otherwise it recomputes the flag
    * for stockNo through isLoanJongmok, which returns false.
    */
   public static void checkPossLoanJongmok() {
	   if (!TradeApp.checkPossLoan())
		   return;
	   possloan = isLoanJongmok(stockNo);
   }
   static boolean isLoanJongmok(String stockCode)
   {
		return false;
   }

   
   /**
    * Reads the launching intent: the tab to open (-1 for none), stock code, company name, favorite
    * page and optional colors, with -1 meaning an extra is absent. The stock is set only when the
    * code is positive and the name is present, and the return value reports whether that happened.
    */
   public static boolean setSelectedStock( Intent intent)
   {
      initialTabIndex = intent.getIntExtra("tabIndex", -1);
      int code = intent.getIntExtra("stockCode", -1);
      String compny = intent.getStringExtra("companyName");
      int favPage = intent.getIntExtra("currentFavoritePage", -1);
      int colorUpNew = intent.getIntExtra("colorUp", -1);
      if (colorUpNew != -1) 
         colorUp = colorUpNew;
      int colorDownNew = intent.getIntExtra("colorDown", -1);
      if (colorDownNew != -1) 
         colorDown = colorDownNew;
      if (favPage >= 0) 
         currentFavoritePage = favPage;

      boolean bOK = (code > 0 && compny != null);
      if (bOK) 
         setSelectedStock(StockCodeMng.convertStrStockCode(code), compny);
      return bOK;
   }

   /**
    * Entries whose key ends with TAG_SHOWUPDOWNCOLOR go into colorCodeToJSon under the key without
    * the suffix, so "ABCKeyShowUDColor" becomes "ABC", and they are dropped when the value is
    * empty. All other entries are copied into a new map. Null or empty input is returned as is. A
    * non-string key or value ends the loop, and the entries copied so far are returned.
    */
   public static HashMap filterItems(HashMap items, HashMap<String, String> colorCodeToJSon) {
      if (items != null && items.size() > 0) {
         HashMap newItems = new HashMap();
         try {
            Iterator it = items.keySet().iterator();
            while (it.hasNext()) {
               String key = (String) it.next();
               String val = (String) items.get(key);
               if (!key.endsWith(TAG_SHOWUPDOWNCOLOR))
                  newItems.put(key, val);
               else if (!Util.isEmpty(val))
                  colorCodeToJSon.put(key.replace(TradeMain.TAG_SHOWUPDOWNCOLOR, ""), val);
            }
         } catch (Exception e) {
            Log.e("jdoe", "Exception! filterItems()");
         }
         return newItems;
      } else
         return items;
   }

   /**
    * Removes commas, percent signs and spaces, then tries an int parse and falls back to a double
    * parse. So "-1,234" gives DOWN, "0.5%" gives UP, and "12345678901" overflows int and gives UP
    * through the double. Null, empty, zero or unparsable text gives EVEN.
    */
   public static String getSignColor(String value) {
      if (value != null && value.length() > 0) {
         String result = TradeMain.SIGN_EVEN;
         try {
            value = value.replace(",", "");
            value = value.replace("%", "");
            value = value.replace(" ", "");
            value = value.replace("\\.", "");
            if (value.length() > 0) {   // 길이가 0 이면 TradeMain.SIGN_EVEN 의 경우임.
               try {
                  int v = Integer.parseInt(value);
                  if (v > 0)
                     result = TradeMain.SIGN_UP;
                  else if (v < 0)
                     result = TradeMain.SIGN_DOWN;
               } catch (Exception e) {
                  double dv = Double.parseDouble(value);
                  if (dv > 0)
                     result = TradeMain.SIGN_UP;
                  else if (dv < 0)
                     result = TradeMain.SIGN_DOWN;
               }
            }
         } catch (Exception e) {
         }

         return result;
      } else
         return TradeMain.SIGN_EVEN;
   }

	/**
	 * Levels 2 and 3 map to the dark warning and dark error colors. Level 1 and any other value
	 * give the transparent background.
	 */
	public static int getPriceLimitStepColor(int limit) {
		switch (limit) {
		case 1:
			return colorNormalBackground;
		case 2:
			return colorWarnDark;
		case 3:
			return colorErrorDark;
		default:
			return colorNormalBackground;
		}
	}

   /**
    * Shows the view with a background chosen from the flags, or hides it when exFlags is 0. Both
    * EX_FLAG_SVI and EX_FLAG_DVI (0x00C0) select the combined background, SVI alone selects the
    * static one, and any other nonzero value, DVI alone included, selects the dynamic one.
    */
   public static void setExFlags( TextView vie, int exFlags)
   {
      if (vie == null)  return;
      boolean newOn = exFlags != 0;
      boolean orgOn = (vie.getVisibility() == View.VISIBLE);
      // Zero flags on a view that is not visible need no work, so the method returns without
      // invalidating.
      if (!newOn && newOn == orgOn)
         return;
      if (newOn)
     	if (Util.isSettedFlag(exFlags, TradeMain.EX_FLAG_SVI) && Util.isSettedFlag(exFlags, TradeMain.EX_FLAG_DVI))
     		vie.setBackgroundResource(R.drawable.vibg_both);
     	else if (Util.isSettedFlag(exFlags, TradeMain.EX_FLAG_SVI))
     		vie.setBackgroundResource(R.drawable.vibg_static);
     	else
     		vie.setBackgroundResource(R.drawable.vibg_dynamic);
      if (!newOn)
         vie.setVisibility(View.GONE);
      else
         vie.setVisibility(View.VISIBLE);
      vie.invalidate();
   }
   
   /**
    * Gives the current tab the selected background and every other tab the underline background.
    * It runs after the tabs are added and on each tab change.
    */
   void changeTabBackground(int selectedResId, int normalResId)
   {
      final int nAll = tabHost.getTabWidget().getChildCount();
      for (int i = 0; i < nAll; i++)
         if (i == tabHost.getCurrentTab())
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(selectedResId);
         else
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_underline_theme);
   }
   /**
    * Compares this app's package name with one fixed name.
    */
   public static boolean isShinhanPackage(Context ctx)
   {
   	String pkg = ctx.getPackageName();
   	return pkg.equals("semaphore.stocktrade.shinhan");
   }
}
