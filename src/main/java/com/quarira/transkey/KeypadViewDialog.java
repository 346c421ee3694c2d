/*
 * Builds an on-screen keypad inside a RelativeLayout by inflating a layout resource and filling
 * its row LinearLayouts with image buttons. The characters come from the code table chosen by
 * keypadType, with blank placeholder keys added either at SecureRandom positions or at the
 * positions copied from a caller's buffer. init fills keyChars, adds the blanks, inflates the
 * layout and calls createKeyboardLayOut, which runs DetectResolution for scaling, then
 * loadKeyBackgrounds, then places the character rows and the bottom function row. Character keys
 * get hit rectangles in keyInfos; outside mode 1, onInterceptTouchEvent uses those rectangles to
 * highlight keys and report them on release, while function keys report through onClick to the
 * IKeypadActionListener.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as click listener for function keys and for mode-1 character keys, and as a touch listener
 * that never consumes events so that touches still reach onInterceptTouchEvent.
 */
public class KeypadViewDialog extends RelativeLayout implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Negative codes mark function and blank keys; setKeyImage, setKeyBackground and
	 * setKeyStateBackground treat any keyCode of zero or more as a character key.
	 */
	public static final int KEY_CODE_MINUS_ONE = -1;
	public static final int VALUE_SEVEN = 7;
	public static final int VALUE_SIX = 6;
	public static final int KEY_DONE = -5;
	public static final int VALUE_ZERO_FIFTH = 0;
	public static final int VALUE_ZERO_FOURTH = 0;
	public static final int VALUE_ONE_FIFTH = 1;	
	public static final int KEY_CANCEL = -10;
	/**
	 * Each entry is a pair: element 0 is appended to a keyPrefixes entry to form an image name,
	 * and element 1 is the code passed to KeyButton. Row 3 takes its two function keys from
	 * layoutMain entries 0 and 1, and the bottom row starts at the index just after the entries
	 * already used.
	 */
	static final int[][] layoutMain = {};	
	static final int[][] layoutType9 = {}; 	
	static final int[][] layoutType4 = {}; 	
	/**
	 * init casts each entry to char and appends it to keyChars; createKeyboardLayOut passes each
	 * char through TransKeyCipher.DEC_WORD before choosing its image and description.
	 */
	public static int[] NUMBER_CODES = { 
	};	
	public static int[] LOWER_CODES = { 
	};
	public static int[] UPPER_CODES = { 
	};	
	public static int[] ALT_LOWER_CODES = { 
	};
	public static int[] ALT_UPPER_CODES = { 
	};
	public static int[] SYMBOL_CODES = { 
	};
	/**
	 * Holds the inflated layout added in init; the row LinearLayouts are found inside it by
	 * findViewById.
	 */
	View keypadLayout;
	/**
	 * Holds the type's characters in table order with ' ' marking blank keys, and the buffer order
	 * sets the on-screen order, row by row.
	 */
	StringBuffer keyChars;
	/**
	 * Holds the key highlighted during a drag so its background can be reset when the finger moves
	 * to another key or lifts.
	 */
	private KeyButton pressedKey = null;
	LayoutInflater inflater;
	/**
	 * Maps a column count n, starting from 1, to the pixel width of n keys plus the n-1 gaps
	 * between them; DetectResolution fills it and snapToColumn rounds wide keys to these widths.
	 */
	Map<Integer, Integer> columnPositions;
	ScreenInfo screenInfo;
	/**
	 * Reference grid of 11 columns by 4 rows; DetectResolution also divides the screen width by
	 * referenceWidth or referenceHeight to get editCharScaleRate.
	 */
	private final int defaultKeysPerRow = 11;
	private final int defaultRowCount = 4;
	private final int defaultSpacing = 4;
	private final int defaultMargin = 4;
	private final int defaultLimit = 10;
	private final float referenceWidth = 480;
	private final float referenceHeight = 800;
	public static final String TEXT_TWO = "";
	/**
	 * Resource names of the five row layouts: entries 0 to 3 receive character rows, and entry 4
	 * receives the bottom function row.
	 */
	static final String[] rowIds = {ScreenInfo.decode(""), TransKeyConfig.decode(""), ScreenInfo.decode(""), TransKeyConfig.decode(""), ScreenInfo.decode("")};
	public static final int VALUE_TWO = 2;
	private static final String TEXT_SEVENTEEN = "";
	public static final int VALUE_FOUR  = 4;
	public static final int VALUE_THREE  = 3;
	public static final String TEXT_EIGHT = "";
	public static final int VALUE_ONE = 1;
	public static final int VALUE_NINE = 9;
	public static final int VALUE_ZERO_THIRD = 0;
	public static final String TEXT_TEN = "";
	static String spaceName4 = "";
	static String spaceName = "";
	public static final int VALUE_EIGHT = 8;
	/**
	 * Indexes into keyPrefixes, selecting the image-name prefix for lowercase, uppercase, digit,
	 * symbol and type-4 digit keys, and for the function keys of the other types and of type 4.
	 */
	static int lowerIndex = 0;
	static int upperIndex = 1;
	static int digitIndex = 2;
	static int symbolIndex = 3;
	static int digit4Index =4;
	static int prefix5Index = 5;
	static int prefix4Index =6;
	static String[] keyPrefixes = {TransKeyConfig.decode(""), ScreenInfo.decode(""), TransKeyConfig.decode(""), ScreenInfo.decode(""), TransKeyConfig.decode(""), ScreenInfo.decode(""), TransKeyConfig.decode("")};
	public static final int VALUE_FIVE = 5;	
	public static final int KEY_SHIFT = -6;
	public static final int KEY_SPACE = -4;
	public static final int KEY_DELETE = -8;
	public static final int KEY_SYMBOL = -2;
	public static final int VALUE_FOUR_SECOND = 4;
	public static final String TEXT_FOUR = "";
	private static final String TEXT_FIVE = "";
	public static final String TEXT_NINE = "";	
	public static final String TEXT_SEVEN = "";
	public static final String TEXT_ONE = "";
	public static final int VALUE_ZERO = 0;	
	public static final String TEXT_THREE = "";
	public static final int VALUE_ZERO_SECOND = 0;
	public static final String TEXT_TWELVE = "";
	public static final int KEY_BACK = -3;
	public static final int VALUE_ONE_FOURTH = 1;
	public static final int VALUE_ONE_THIRD = 1;
	public static final String TEXT_THIRTEEN = "";
	public static final int KEY_BLANK = -9;
	public static final String TEXT_EIGHTEEN = "";
	public static final int KEY_CODE_MINUS_SEVEN = -7;	
	public static final String TEXT_NINETEEN = "";
	public static final String TEXT_FOURTEEN = "";
	public static final String TEXT_SIX = "";
	static int[] rowSizes = {LOWER_CODES.length, UPPER_CODES.length, ALT_LOWER_CODES.length, ALT_UPPER_CODES.length, SYMBOL_CODES.length};
	public static final int VALUE_TWO_SECOND = 2;
	public static final int VALUE_THREE_SECOND = 3;
	public static final String TEXT_ELEVEN = "";
	public static final int VALUE_FOUR_THIRD = 4;
	public static final String TEXT_TWENTY = "";
	public static final String TEXT_FIFTEEN = "";
	public static final String TEXT_SIXTEEN = "";
	/**
	 * Drawable ids filled by loadKeyBackgrounds; the "4" ids serve keypadType 4, and the wide id
	 * serves type 9 and codes of 10 or more.
	 */
	private int keyBgNormal4;
	private int keyBgNormal;
	private int keyBgWide;
	private int keyBgPressed4;	
	private int keyBgPressed;
	/**
	 * Set to false when KeypadView.status is not 2 at layout time; in that case the rows are never
	 * filled.
	 */
	private boolean supported = true;
	String packageName;
	public int keypadType;
	/**
	 * In the default shuffle case this many blanks are added. Types 7 and 8 add this many when it
	 * is 2 or more, but two when it is 1, while types 5 and 6 always add five.
	 */
	int padCount = 4;
	IKeypadActionListener keyListener;
	Context context;
	/**
	 * Maps a character key's char value to its KeyButton; if a later key has the same char, it
	 * replaces the earlier entry. Blank and function keys are never added.
	 */
	Map<Integer, Object> keyInfos = new HashMap<Integer, Object>();
	Resources resources;
	/**
	 * Size of one character key in screen pixels, measured once from the first key's image in
	 * KeyInfoAddList and reused for every hit rectangle.
	 */
	int keyWidthPx = 0;
	int keyHeightPx = 0;
	/**
	 * Scaled width of row 3's leading function key; KeyInfoAddList reads it to decide how many
	 * columns that row's characters are shifted.
	 */
	int specialKeyWidth = 0;
	int touchX = 0, touchY = 0;
	/**
	 * Both hold the keyValue of the key under the finger, with 0 meaning none; comparing them
	 * makes the highlight change only when the finger enters a different key.
	 */
	int lastKeyIndex = 0, currentKeyIndex = 0;	
	int screenWidth = 0;
	int screenDensity = 0;
	float screenAspect = 0;
	float screenScale=1;	
	/**
	 * Factor from image pixels to screen pixels computed by DetectResolution; every key width and
	 * height is its image's intrinsic size times this.
	 */
	float scaleRate = 0;
	private float editCharScaleRate = 0;	
	private float keypadWidth = 0;	
	int startY = 0;
	/**
	 * DetectResolution sets rowGap, gapMiddle and gapType4 all equal to keyGap; edgeMargin is the
	 * margin at the outer edges of each row.
	 */
	int rowGap = 0;
	int edgeMargin = 0;
	int keyGap = 0;	
	int gapType4 = 0;
	int gapMiddle = 0;
	int sizeParam =0;
	boolean sequentialKey = false;
	/**
	 * Added as the bottom margin of row 3 by applyRowMargins, which caps it at 50, and added to
	 * the y of any row index above 3 in KeyInfoAddList.
	 */
	int bottomOffset = 0;
	private int verticalSpacing =0;	
	private int offsetY =0;
	private boolean useTalkBack = false;
	private boolean supportSpeakPassword =false;
	public static final int VALUE_ONE_SECOND = 1;
	boolean disableSymbol = false;
	int maxWidth = 0;
	boolean soundOff = false;
	/**
	 * In mode 0 the touch-intercept path handles character keys; in mode 1 they use onClick with
	 * state-list backgrounds, and onInterceptTouchEvent defers to the default.
	 */
	int mode = 0; 
	/**
	 * Picks a different shift image for row 3's first key when keypadType is 6 or 8.
	 */
	boolean shiftLocked = false;
	/**
	 * Values 1 to 7 append a suffix to certain bottom-row image names; any other value leaves the
	 * names unchanged.
	 */
	int variant = 0;

	/**
	 * Passes null for keyChars, so init places the blanks at random.
	 */
	public KeypadViewDialog(Context context, int keypadType, int padCount, int sizeParam, boolean sequentialKey, int maxWidth, boolean soundOff, int mode, int verticalSpacing, int offsetY, boolean useTalkBack, boolean supportSpeakPassword, int variant) 
	{
		super(context);		
		this.maxWidth = maxWidth;
		this.verticalSpacing = verticalSpacing;
		this.offsetY = offsetY;
		this.offsetY = offsetY; 
		this.useTalkBack = useTalkBack; 
		this.supportSpeakPassword = supportSpeakPassword;	
		this.variant = variant;
		init(keypadType, padCount, null, sizeParam, sequentialKey, soundOff, mode);
	}


	/**
	 * Passes null for keyChars, so init places the blanks at random; this constructor also takes
	 * bottomOffset, disableSymbol and shiftLocked.
	 */
	public KeypadViewDialog(Context context, int keypadType, int padCount, int sizeParam, boolean sequentialKey, int bottomOffset, int verticalSpacing, int offsetY, boolean disableSymbol, int maxWidth, boolean soundOff, int mode, boolean useTalkBack, boolean supportSpeakPassword, boolean shiftLocked, int variant) 
	{
		super(context);		
		this.bottomOffset = bottomOffset;
		this.disableSymbol = disableSymbol;
		this.verticalSpacing = verticalSpacing;
		this.offsetY = offsetY;
		this.useTalkBack = useTalkBack; 
		this.supportSpeakPassword = supportSpeakPassword; 
		this.variant = variant;
		this.shiftLocked = shiftLocked;
		this.maxWidth = maxWidth;
		init(keypadType, padCount, null, sizeParam, sequentialKey, soundOff, mode);
	}

	/**
	 * Passes the caller's keyChars, so init copies that buffer's blank positions instead of
	 * drawing new ones.
	 */
	public KeypadViewDialog(Context context, int keypadType, int padCount, StringBuffer keyChars, int sizeParam, boolean sequentialKey, int bottomOffset, int verticalSpacing, boolean disableSymbol, int maxWidth, boolean soundOff, int mode) 
	{
		super(context);				
		this.bottomOffset = bottomOffset;
		this.disableSymbol = disableSymbol;
		this.verticalSpacing = verticalSpacing;	
		this.maxWidth = maxWidth;
		init(keypadType, padCount, keyChars, sizeParam, sequentialKey, soundOff, mode);
	}

	/**
	 * Passes the caller's keyChars, so the blank layout is copied; the spacing, offset and
	 * accessibility fields keep their defaults.
	 */
	public KeypadViewDialog(Context context, int keypadType, int padCount, StringBuffer keyChars, int sizeParam, boolean sequentialKey, int maxWidth, boolean soundOff, int mode) 
	{
		super(context);
		this.maxWidth = maxWidth;		
		init(keypadType, padCount, keyChars, sizeParam, sequentialKey, soundOff, mode);
	}

	/**
	 * Must run after the constructor has set the fields read during layout (maxWidth, offsets,
	 * bottomOffset, flags), because createKeyboardLayOut reads them before init returns.
	 */
	private void init(int keypadType, int padCount, StringBuffer keyChars, int sizeParam, boolean sequentialKey, boolean soundOff, int mode)
	{
		this.keypadType = keypadType;
		this.padCount = padCount;	
		this.keyChars = new StringBuffer(50);
		this.sizeParam = sizeParam;
		this.sequentialKey = sequentialKey;
		this.soundOff = soundOff;
		this.mode = mode;
		// Types 4 to 9 choose the table to copy; any other type appends nothing here.
		switch (keypadType) 
		{
		case 4:				
			for(int i = 0 ; i < NUMBER_CODES.length  ; i++)
			{
				this.keyChars.append((char) NUMBER_CODES[i]);						
			}	
			break; 	       
		case 5:
			for(int i = 0 ; i < LOWER_CODES.length  ; i++)
			{
				this.keyChars.append((char) LOWER_CODES[i]);							
			}
			break;
		case 6:			
			for(int i = 0 ; i < UPPER_CODES.length  ; i++)
			{
				this.keyChars.append((char) UPPER_CODES[i]);				
			}
			break;
		case 7:			
			for(int i = 0 ; i < ALT_LOWER_CODES.length  ; i++)
			{
				this.keyChars.append((char) ALT_LOWER_CODES[i]);
			}
			break;
		case 8 :			
			for(int i = 0; i< ALT_UPPER_CODES.length  ; i++)
			{
				this.keyChars.append((char) ALT_UPPER_CODES[i]);		
			}				
			break;
		case 9:
			for(int i = 0 ; i < SYMBOL_CODES.length  ; i++)
			{
				this.keyChars.append((char) SYMBOL_CODES[i]);		
			}
			break;
		}
		// Sets the context field from the view itself, because the constructors do not store their
		// context parameter.
		context = getContext();
		resources = getResources();
		packageName = context.getPackageName();		
		// This tests the parameter, not the field: null means the blanks are drawn at random,
		// otherwise the caller's blank positions are copied into the fresh buffer.
		if(keyChars == null)
		{		 
			shuffleKeyChars();	
		}
		else
		{		 
			copySpaces(keyChars, this.keyChars);
		}			
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);		
		int layoutId = resources.getIdentifier(TransKeyConfig.decode(""), ScreenInfo.decode(""), packageName);        
		inflater = (LayoutInflater) context.getSystemService(TransKeyConfig.decode(""));
		// Inflated with a null root, so the layout params come from the addView call that follows.
		// createKeyboardLayOut must come after it because it looks up the row views by id.
		keypadLayout = inflater.inflate(layoutId, null);
		this.addView(keypadLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));	
		createKeyboardLayOut();
		this.setOnTouchListener(this);
	}

	/**
	 * Used in mode 1, where the system switches drawables on press through a StateListDrawable
	 * instead of setKeyBackground switching them by hand. It follows the same normal, wide and
	 * type-4 choice, and leaves keys with negative codes untouched.
	 */
	private void setKeyStateBackground(KeyButton keyButton)
	{
		if (keyButton == null) {
			return;
		}
		if (keyButton.keyCode >= 0) {
			if (keypadType == 4) {
				Drawable normal = resources.getDrawable(keyBgNormal4);
				Drawable pressed = resources.getDrawable(keyBgPressed4);
				StateListDrawable states = new StateListDrawable();
				// The negated attribute matches the not-pressed state, so the normal drawable
				// shows whenever the key is not pressed.
				states.addState(new int[] {-android.R.attr.state_pressed}, normal);
				states.addState(new int[] {android.R.attr.state_pressed}, pressed);
				keyButton.setBackgroundDrawable(states);
				return;
			}
			int normalId = (keypadType != 9 && keyButton.keyCode < 10) ? keyBgNormal : keyBgWide;
			Drawable normal = resources.getDrawable(normalId);
			Drawable pressed = resources.getDrawable(keyBgPressed);
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {-android.R.attr.state_pressed}, normal);
			states.addState(new int[] {android.R.attr.state_pressed}, pressed);
			keyButton.setBackgroundDrawable(states);
		}
	}

	/**
	 * Always ends by returning the superclass result, so child buttons still receive the events;
	 * this method only tracks the highlight and reports keys to the listener.
	 */
	public boolean onInterceptTouchEvent(MotionEvent event) 
	{
		if (Global.debug) 
		{
			String msg = ScreenInfo.decode("") + event;
			Log.i("", msg);		
		}	
		if(this.mode == 1)
		{
			return super.onInterceptTouchEvent(event);
		}   			
		int action = event.getAction();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:          
		case MotionEvent.ACTION_MOVE:    		  
			// Coordinates are in this view's space and are compared with the rectangles that
			// KeyInfoAddList computed from the same margins and gaps.
			touchX = (int) event.getX();
			touchY = (int) event.getY();  			    	
			KeyButton keyInfo = GetCurrentKeyInfo(touchX, touchY);
			if (keyInfo != null) 
			{
				currentKeyIndex = keyInfo.keyValue;        
				if(lastKeyIndex != currentKeyIndex)
				{
					lastKeyIndex = currentKeyIndex;
					setKeyBackground(pressedKey, false);        				
					setKeyBackground(keyInfo, true);
					pressedKey = keyInfo;
				}
			} 
			else 
			{
				// Resetting to 0 lets the same key be highlighted again if the finger comes back
				// to it.
				lastKeyIndex = 0;
				currentKeyIndex = 0;
				setKeyBackground(pressedKey, false);
				pressedKey = null;
			}
			break;
		case MotionEvent.ACTION_UP:    	
			touchX = (int) event.getX();
			touchY = (int) event.getY(); 			    				    	
			keyInfo = GetCurrentKeyInfo(touchX, touchY);        			
			// Only the release position is tested, so the key under the finger at lift is reported
			// even when the press began on another key or on a blank.
			if (keyInfo != null)
			{    
				keyListener.onKey(keyInfo);
				setKeyBackground(keyInfo, false);
				pressedKey = null;
			}
			else
			{
				setKeyBackground(pressedKey, false);   
				pressedKey = null;
			}    			    				
			lastKeyIndex = 0;
			currentKeyIndex = 0;			
			break;

		}
		return super.onInterceptTouchEvent(event);  		  
	}

	/**
	 * Only inserts ' ' characters, so the real characters keep their table order;
	 * createKeyboardLayOut relies on this when it names images by keyCode.
	 */
	private void shuffleKeyChars() 
	{
		int length = keyChars.length();
		int end = padCount + length;
		try 
		{
			int pos = 0;
			SecureRandom rand = SecureRandom.getInstance(TransKeyConfig.decode(""));			
			switch(keypadType)
			{
			case 5:
			case 6:
			{
				// Types 5 and 6 get exactly five blanks, each inserted at an index within a set
				// band of the growing buffer: 0 to 10, 11 to 21, 22 to 31, 22 to 32 and 33 to 40.
				pos = rand.nextInt(11);  
				keyChars.insert(pos+0, ' ');
				pos = rand.nextInt(11);
				keyChars.insert(pos+11, ' ');
				pos = rand.nextInt(10);
				keyChars.insert(pos+22, ' ');
				pos = rand.nextInt(11);
				keyChars.insert(pos+22, ' ');
				pos = rand.nextInt(8);
				keyChars.insert(pos+33, ' ');
				break;
			}
			case 7:
			case 8:{
				// One blank goes in the first 11 slots. The rest go at index 11 plus a value below
				// length minus 11, with that range fixed from the starting length, so they fall
				// after the first row.
				pos = rand.nextInt(11);  
				keyChars.insert(pos+0, ' ');
				int dist = length - 11;
				while(length < end) 
				{
					pos = rand.nextInt(dist); 					
					keyChars.insert(pos + 11, ' ');
					int newEnd = keyChars.length();
					if(length < newEnd)
					{
						length = newEnd;
					}       
				}
				break;
			}
			default:{
				// Each blank goes at an index below the current length, which grows by one each
				// time, so a blank is never appended at the very end. For example, a 10-char
				// buffer with padCount 4 draws positions from 0 to 9, 0 to 10, 0 to 11 and 0 to 12
				// and ends at 14 chars. nextInt needs a positive bound, so the buffer must not be
				// empty here.
				while (length < end) 
				{
					pos = rand.nextInt(length);
					keyChars.insert(pos, ' ');
					int newEnd = keyChars.length();
					if(length < newEnd)
					{
						length = newEnd;
					}       
				}
			}
			}
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			// getInstance fails before any insert, so on this path the buffer keeps no blanks.
			if (Global.debug) 
			{
				Log.d(ScreenInfo.decode(""), ex.getStackTrace().toString());
			}
		} 	
		// Appended after the shuffle, so for type 9 these characters always sit at the end of the
		// buffer.
		if(keypadType == 9){
			keyChars.append(TransKeyConfig.decode(""));
		}
	}


	/**
	 * Places the character rows slot by slot from keyChars, then places the bottom row from the
	 * chosen layout table. Row 3 of the non-type-4 keypads is framed by two function keys taken
	 * from layoutMain.
	 */
	protected void createKeyboardLayOut() 
	{
		int index = 0;
		// Must run first: it sets scaleRate, the gaps and columnPositions that every size below
		// uses.
		DetectResolution();
		// When unsupported, a toast is shown and the rows stay unfilled; isSupported then returns
		// false.
		if(KeypadView.status != 2)
		{
			Toast.makeText(context, TransKeyConfig.decode(""), Toast.LENGTH_LONG).show();
			supported = false;
			return;
		}
		int[][] currentLayout = layoutMain;
		int keysPerRow = defaultKeysPerRow;
		int rowCount = defaultRowCount;
		if(keypadType == 4)
		{
			currentLayout = layoutType4;
			keysPerRow = 4;
			rowCount = 4;	
			resources.getIdentifier(spaceName4, ScreenInfo.decode(""), packageName);
		}
		else if(keypadType == 9){
			currentLayout = layoutType9;
			resources.getIdentifier(spaceName, TransKeyConfig.decode(""), packageName);
		}
		else
		{
			resources.getIdentifier(spaceName, TransKeyConfig.decode(""), packageName);
		}
		// Number of real character keys for the type; once keyCode reaches it, the row being
		// filled ends.
		int keyArraySize =0;
		switch (keypadType)
		{ 
		case 4:
			keyArraySize = NUMBER_CODES.length;
			break;
		case 5:
			keyArraySize = LOWER_CODES.length;
			break;
		case 6:
			keyArraySize = UPPER_CODES.length;
			break;
		case 7:
			keyArraySize = ALT_LOWER_CODES.length;
			break;
		case 8 :
			keyArraySize = ALT_UPPER_CODES.length;
			break;
		case 9:
			keyArraySize = SYMBOL_CODES.length;
			break;
		}	
		// Must run before the first setKeyImage call, because setKeyBackground reads these
		// drawable ids.
		loadKeyBackgrounds();
		String imgName = null;
		int rowIndex = 0;
		int keyCode = 0;
		int keyIndex = 0;
		index = 0;
		while (index < rowCount) 		
		{
			// Type 4 uses only three character rows, so its function keys appear only in the
			// bottom row.
			if(keypadType == 4 && index == 3 ){
				break;
			}
			LinearLayout row = (LinearLayout) findViewById(resources.getIdentifier(rowIds[index], ScreenInfo.decode(""), packageName));			
			int stringIndex = 0;
			// stringIndex counts slots in the row, blanks included, and keyIndex moves through
			// keyChars across all rows.
			while (stringIndex < keysPerRow)			
			{
				LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);	
				LinearLayout.LayoutParams transparentKeyLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// keyLayoutParams is used for function keys, and transparentKeyLayoutParams for
				// character and blank keys.
				applyRowMargins(keyLayoutParams, transparentKeyLayoutParams, stringIndex, index);
				// In row 3, slot 0 first adds a function key from layoutMain entry 0 and then
				// still places a character in that slot. Slot 8 adds the entry-1 key and ends the
				// row, so the row holds eight character or blank slots. rowIndex counts these
				// function keys for the bottom row's starting index.
				if(index == 3)
				{
					if(stringIndex == 0)
					{						
						if(keypadType == 6 || keypadType == 8)
						{
							if(shiftLocked){
								imgName = keyPrefixes[prefix5Index] + TransKeyConfig.decode("");    
							}
							else{
								imgName = keyPrefixes[prefix5Index] + "";    
							}       					
						}
						else
						{
							imgName = keyPrefixes[prefix5Index] + ScreenInfo.decode("");    
						}
						KeyButton keyButton = new KeyButton(context, layoutMain[0][1]);
						Rect imageRect = setKeyImage(keyButton, imgName, imgName + TransKeyConfig.decode(""));
						keyButton.setOnClickListener(this);
						// Snapping makes a wide key span a whole number of character columns, so
						// the keys below it line up.
						keyLayoutParams.width = snapToColumn(Math.round(imageRect.right * scaleRate));
						keyLayoutParams.height = Math.round(imageRect.bottom * scaleRate);    				
						keyButton.setLayoutParams(keyLayoutParams);
						keyButton.setFocusable(false);  
						if(keypadType == 6 || keypadType == 8)
						{
							keyButton.setContentDescription(ScreenInfo.decode(""));
						}
						else
						{
							keyButton.setContentDescription(TransKeyConfig.decode(""));
						}
						row.addView(keyButton);
						if(soundOff){
							keyButton.setSoundEffectsEnabled(false);
						}
						rowIndex++;
						specialKeyWidth = Math.round((imageRect.right - imageRect.left) * scaleRate);
					}
					if(stringIndex == 8)
					{
						imgName = keyPrefixes[prefix5Index] + layoutMain[1][0];    
						KeyButton keyButton = new KeyButton(context, layoutMain[1][1]);
						Rect imageRect = setKeyImage(keyButton, imgName, imgName + ScreenInfo.decode(""));
						keyButton.setOnClickListener(this);
						keyLayoutParams.width = snapToColumn(Math.round(imageRect.right * scaleRate));
						keyLayoutParams.height = Math.round(imageRect.bottom * scaleRate);
						keyButton.setLayoutParams(keyLayoutParams);
						keyButton.setFocusable(false);   		
						if(useTalkBack)
						{
							keyButton.setContentDescription(TransKeyConfig.decode(""));
						}
						else
						{
							keyButton.setContentDescription(ScreenInfo.decode(""));
						}
						row.addView(keyButton);
						if(soundOff){
							keyButton.setSoundEffectsEnabled(false);
						}
						rowIndex++;  
						break;
					}
				}
				// When keyChars runs out, this row ends, and every later row also ends at its
				// first slot.
				if(keyIndex < keyChars.length())
				{
					char keyChar = keyChars.charAt(keyIndex++); 					
					if (keyChar == ' ') 
					{
						// a space in the shuffled buffer becomes an inactive placeholder key
						KeyButton keyButton = new KeyButton(context, KEY_BLANK);
						if(keypadType == 4)
						{
							imgName = spaceName4;							
						}
						else
						{
							imgName = spaceName;							 							 
						} 
						// The same image serves both states. The blank's negative code makes
						// setKeyImage set it as a state-list background, and since it is never
						// added to keyInfos, a touch on a blank matches no key.
						Rect imageRect = setKeyImage(keyButton, imgName, imgName);
						keyButton.setOnTouchListener(this); 						
						transparentKeyLayoutParams.width = snapToColumn(Math.round(imageRect.right * scaleRate));
						transparentKeyLayoutParams.height = Math.round(imageRect.bottom * scaleRate);
						keyButton.setLayoutParams(transparentKeyLayoutParams);

						if(useTalkBack)
						{
							keyButton.setContentDescription("");
						}
						else
						{
							keyButton.setContentDescription("");	
						}
						row.addView(keyButton);
					}
					else
					{      
						if(keyArraySize <= keyCode)
						{
							break;
						}
						char chr = (char) TransKeyCipher.DEC_WORD(keyChar);   						
						// Letters take their image index from their alphabet position, so 'c' gets
						// suffix 2 and 'C' also gets 2. Digits and symbols take it from keyCode,
						// which equals the char's table index because the shuffle only adds
						// blanks.
						if (Character.isLowerCase(chr)) 
						{
							imgName = keyPrefixes[lowerIndex] + (chr - 97);
						}
						else if (Character.isUpperCase(chr)) 
						{
							imgName = keyPrefixes[upperIndex] + (chr - 65);    					
						}
						else if (Character.isDigit(chr)) 
						{			
							if(keypadType == 4 )
							{
								imgName = keyPrefixes[digit4Index] + keyCode;
							}
							else
							{
								imgName = keyPrefixes[digitIndex] + keyCode;
							}						
						}
						else if (!Character.isSpace(chr))
						{   			
							// keyCode 10 to 20 reuses the digit prefix with keyCode; keyCode 21
							// and above subtracts 11, so 21 becomes symbol 10; keyCode 0 to 9 maps
							// straight to symbol 0 to 9.
							if ((keyCode >= 10) && (keyCode < 21)) 
							{
								imgName = keyPrefixes[digitIndex] + (keyCode);
							} 
							else 
							{
								int symbolNumber = keyCode;
								if (symbolNumber >= 21) 
								{
									symbolNumber -= 11;
								}
								imgName = keyPrefixes[symbolIndex] + (symbolNumber);    					
							}
						}    			
						KeyButton keyButton = new KeyButton(context, keyCode);
						keyButton.setClickable(true);
						// With TalkBack each key is read as describeKey's name for its character;
						// otherwise every key gets one shared description.
						if(useTalkBack)
						{
							keyButton.setContentDescription(describeKey(String.valueOf(chr)));	    						
						}
						else
						{
							keyButton.setContentDescription(TransKeyConfig.decode(""));
						}  						
						Rect imageRect = setKeyImage(keyButton, imgName, imgName + ScreenInfo.decode(""));
						// In mode 0 the touch listener returns false, so selection comes from
						// onInterceptTouchEvent; other modes report through onClick.
						if(mode == 0){
							keyButton.setOnTouchListener(this);
						}
						else{
							keyButton.setOnClickListener(this);
						}
						// Character keys are not snapped; they are one column wide by
						// construction.
						transparentKeyLayoutParams.width = Math.round(imageRect.right * scaleRate);
						transparentKeyLayoutParams.height = Math.round(imageRect.bottom * scaleRate);
						keyButton.setLayoutParams(transparentKeyLayoutParams);
						keyButton.setFocusable(false);	
						row.addView(keyButton);	
						// Passes the decoded char as the map key and as keyOrder, with the row
						// index and the slot index.
						KeyInfoAddList(keyButton, chr, imgName, index, stringIndex);
						keyCode++;

					}
				}
				else
				{    									
					break;
				}	
				stringIndex++;				
			}    		
			index++;
		}		 
		LinearLayout row = (LinearLayout) findViewById(resources.getIdentifier(rowIds[4], TransKeyConfig.decode(""), packageName));    
		// the bottom row continues after the entries already placed in row 3
		index = rowIndex;  
		// The first key placed gets edgeMargin on its left, and each later key gets the type's
		// gap.
		int placedCount = 0;
		while (index < currentLayout.length)
		{
			// An entry whose code is KEY_CANCEL is passed over, and the entry after it is placed
			// in this same iteration.
			if(currentLayout[index][1] == KEY_CANCEL  ){
				index++;
			}
			LinearLayout.LayoutParams keyLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			keyLayoutParams.topMargin = keyLayoutParams.bottomMargin = rowGap;
			if(placedCount == 0)
			{
				placedCount++;
				keyLayoutParams.leftMargin = edgeMargin;
				keyLayoutParams.rightMargin = 0;
			}
			else
			{		    			
				if(keypadType == 4){
					keyLayoutParams.leftMargin = gapType4;
					keyLayoutParams.rightMargin = 0;
				}
				else{
					keyLayoutParams.leftMargin = gapMiddle;
					keyLayoutParams.rightMargin = 0;
				}
				placedCount++;
			}  
			if(keypadType == 4)
			{
				imgName = keyPrefixes[prefix4Index] + currentLayout[index][0];    				
			}
			else
			{
				imgName = keyPrefixes[prefix5Index] + currentLayout[index][0]; 
			}
			KeyButton keyButton = new KeyButton(context, currentLayout[index][1]);
			// Only the image names listed here get a variant suffix; all other names stay as
			// built.
			if(imgName.equals(ScreenInfo.decode("")) || imgName.equals(TransKeyConfig.decode("")) 
					|| imgName.equals(ScreenInfo.decode("")) ||imgName.equals(TransKeyConfig.decode(""))
					|| imgName.equals(ScreenInfo.decode("")) ||imgName.equals(TransKeyConfig.decode(""))
					|| imgName.equals(ScreenInfo.decode("")) || imgName.equals(TransKeyConfig.decode(""))
					|| imgName.equals(ScreenInfo.decode("")) || imgName.equals(TransKeyConfig.decode("")))
			{				 
				switch (variant) {
				case 1:
					imgName = imgName + ScreenInfo.decode("");
					break;
				case 2:
					imgName = imgName + TransKeyConfig.decode("");
					break;
				case 3:
					imgName = imgName + ScreenInfo.decode("");
					break;
				case 4:
					imgName = imgName + ScreenInfo.decode("");
					break;
				case 5:
					imgName = imgName + ScreenInfo.decode("");
					break;

				case 6:
					imgName = imgName + TransKeyConfig.decode("");
					break;
				case 7:
					imgName = imgName + TransKeyConfig.decode("");
					break;
				}
			}
			// The pressed image name is the normal name plus a suffix, and setKeyImage sets both
			// as a state-list background because function codes are negative.
			Rect imageRect = setKeyImage(keyButton, imgName, imgName + TransKeyConfig.decode(""));
			keyButton.setOnClickListener(this);
			// The last table entry also gets edgeMargin on its right, so the row is padded at both
			// ends.
			if(index == currentLayout.length - 1)
			{
				keyLayoutParams.rightMargin = edgeMargin;
			}
			keyLayoutParams.width = snapToColumn(Math.round(imageRect.right * scaleRate));
			keyLayoutParams.height = Math.round(imageRect.bottom * scaleRate);
			keyButton.setLayoutParams(keyLayoutParams);
			keyButton.setFocusable(false);

			// The six listed codes always get their own description. Without TalkBack every other
			// code gets one shared text, and with TalkBack only the space key gets one.
			if(keyButton.keyCode == KEY_CODE_MINUS_ONE)
			{
				keyButton.setContentDescription(ScreenInfo.decode(""));
			}
			else if(keyButton.keyCode == KEY_SYMBOL)
			{
				keyButton.setContentDescription(TransKeyConfig.decode(""));
			}
			else if(keyButton.keyCode == KEY_BACK)
			{
				keyButton.setContentDescription(ScreenInfo.decode(""));
			}
			else if(keyButton.keyCode == KEY_DONE)
			{
				keyButton.setContentDescription(TransKeyConfig.decode(""));
			}
			else if(keyButton.keyCode == KEY_CANCEL)
			{
				keyButton.setContentDescription(ScreenInfo.decode(""));
			}
			else if(keyButton.keyCode == KEY_DELETE)
			{
				keyButton.setContentDescription(TransKeyConfig.decode(""));
			}

			if(useTalkBack)
			{
				if(keyButton.keyCode == KEY_SPACE)
				{
					keyButton.setContentDescription(ScreenInfo.decode(""));
				}
			}
			else
			{
				if(keyButton.keyCode != KEY_CODE_MINUS_ONE && keyButton.keyCode != KEY_SYMBOL  
						&& keyButton.keyCode != KEY_BACK && keyButton.keyCode != KEY_DONE 
						&& keyButton.keyCode != KEY_CANCEL  && keyButton.keyCode != KEY_DELETE)						
					{
					keyButton.setContentDescription(ScreenInfo.decode(""));
				}
			}
			row.addView(keyButton);	
			if(currentLayout[index][1] == KEY_DELETE)
			{
				keyButton.setLongClickable(true);    						
			}
			if(soundOff){
				keyButton.setSoundEffectsEnabled(false);
			}
			index++;		
		} 		
	}

	/**
	 * Compares the single-character string against a fixed list and returns the matching spoken
	 * name; a character not in the list is returned as is.
	 */
	private String describeKey(String character) {
		String result = character;
		if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		else if(character.equals(TransKeyConfig.decode(""))){
			result = ScreenInfo.decode("");
		}
		return result;
	}


	/**
	 * Computes a character key's hit rectangle from the same margins applyRowMargins gives the
	 * views, so touches can be matched without asking the views where they are.
	 */
	public void KeyInfoAddList(KeyButton keyButton, int keyOrder, String imgName, int index, int stringIndex) {
		// Measured once, from the first key's image, so every key is assumed to share that size.
		if(keyWidthPx == 0 || keyHeightPx == 0){

			Rect rect = getImageSize(imgName);
			keyWidthPx = rect.right - rect.left;
			keyHeightPx = rect.bottom - rect.top;
			keyWidthPx = Math.round(keyWidthPx * scaleRate);
			keyHeightPx = Math.round(keyHeightPx * scaleRate);
		}

		// j is the column and k is the row.
		int j = stringIndex, k = index;
		if(index == 3){
			// row 3 starts after the special key, which may span two columns
			j++;
			// For example, with keyWidthPx 40 and specialKeyWidth 85, 85 is greater than 60, so j
			// becomes stringIndex plus 2.
			if(specialKeyWidth > keyWidthPx * 1.5f){
				j++;
			}
		}

		int x, y;

		if(keypadType == 4){
			// For example, with edgeMargin 4, keyWidthPx 40, a gap of 4 and j 2, x is 4 + 80 + 8 =
			// 92.
			x = edgeMargin + keyWidthPx * j + gapType4 * j; 
		}
		else{
			x = edgeMargin + keyWidthPx * j + keyGap * j;
		}
		// Repeats the rowGap plus verticalSpacing top margin of every row. For example, with
		// startY 0, rowGap 4, keyHeightPx 50, no verticalSpacing and k 1, y is 0 + 4 + 50 + 4 =
		// 58; offsetY is added to match the extra top margin of row 0.
		y = startY + rowGap + keyHeightPx * k + rowGap * k + verticalSpacing * (k + 1);
		if(k > 3) 
		{ 
			y += bottomOffset;
		}  		
		y += this.offsetY;
		keyButton.setInfo(keyOrder, x, y, keyWidthPx, keyHeightPx, k, j);	
		keyInfos.put(new Integer(keyOrder), keyButton);
	}

	/**
	 * Used in mode 0 to switch a character key's background by hand as the finger moves; null keys
	 * and negative codes are ignored. When not pressed, type 4 uses its own drawable, type 9 or
	 * codes of 10 or more use the wide one, and the rest use the normal one.
	 */
	private void setKeyBackground(KeyButton keyInfo ,boolean pressed) {
		if (keyInfo == null) {
			return;
		}
		if (keyInfo.keyCode >= 0) {					
			if(pressed){
				if(keypadType == 4){
					keyInfo.setBackgroundResource(keyBgPressed4);
				}
				else{
					keyInfo.setBackgroundResource(keyBgPressed);
				}
			}
			else{
				if(keypadType == 4){
					keyInfo.setBackgroundResource(keyBgNormal4);
				}
				else if(keypadType  == 9 || keyInfo.keyCode >= 10){
					keyInfo.setBackgroundResource(keyBgWide);
				}
				else{
					keyInfo.setBackgroundResource(keyBgNormal);
				}
			}     			
		}
	}    

	/**
	 * Derives the scale so that one row of referenceColumnCount reference digit images plus gaps
	 * fits maxWidth less the margins, then builds columnPositions and keypadWidth from it. Returns
	 * the screen width.
	 */
	protected int DetectResolution() 
	{
		screenInfo = new ScreenInfo();
		screenInfo.attach(context);
		screenInfo.measure();
		screenDensity = screenInfo.getDensity();
		screenWidth = screenInfo.getWidth();
		screenAspect = screenInfo.getAspectRatio();
		screenScale = screenInfo.getScale();
		int screenWidth = this.screenWidth;

		boolean portrait = screenInfo.isPortrait();
		if (portrait) {
			// For example, a 720-pixel portrait width gives 720 / 480 = 1.5.
			editCharScaleRate = screenWidth / referenceWidth;
		} else {
			editCharScaleRate = screenWidth / referenceHeight;
		}

		int referenceColumnCount = defaultKeysPerRow;   

		if(keypadType == 4){
			referenceColumnCount = 4;
		}

		float spacing = defaultSpacing;
		keyGap = (int) (screenScale * spacing / 1.5f); 
		edgeMargin = defaultMargin;

		// A maxWidth of 0, or one wider than the screen, means the full screen width.
		if(maxWidth == 0 || maxWidth > this.screenWidth){
			maxWidth = this.screenWidth;
		}
		keyGap =  defaultMargin;

		int keyImageWidth = 0;
		String imagename = "";
		if(keypadType == 4){
			imagename = keyPrefixes[digit4Index] + ScreenInfo.decode("");    
			int imageIdenti = resources.getIdentifier(imagename, TransKeyConfig.decode(""), packageName);
			Drawable drawable = resources.getDrawable(imageIdenti);
			keyImageWidth = drawable.getIntrinsicWidth();
		}
		else{
			imagename = keyPrefixes[digitIndex] + ScreenInfo.decode("");    
			int imageIdenti = resources.getIdentifier(imagename, TransKeyConfig.decode(""), packageName);
			Drawable drawable = resources.getDrawable(imageIdenti);
			keyImageWidth = drawable.getIntrinsicWidth();
		} 	

		float rightCompensation = screenScale * 10;
		// Float division. For example, maxWidth 720, screenScale 2 (compensation 20), edgeMargin
		// 4, a 60-pixel image, 11 columns and gap 4 give (720 - 40 - 8) / (660 + 40) = 672 / 700 =
		// 0.96.
		scaleRate = (maxWidth - rightCompensation * 2 - edgeMargin * 2)/( keyImageWidth * referenceColumnCount + keyGap * (referenceColumnCount - 1)) ;   
		// With the 0.96 example, keyGap is round(4 * 0.96) = 4 and keyWidth is round(57.6) = 58.
		keyGap = Math.round(spacing * scaleRate);
		rowGap = gapMiddle = gapType4 = keyGap;  
		int keyWidth = Math.round(keyImageWidth * scaleRate);
		columnPositions = new HashMap<Integer, Integer>();
		for(int i = 0; i < referenceColumnCount; i++){
			// With the 0.96 example, column 1 is 58, column 2 is 116 + 4 = 120 and column 3 is 174
			// + 8 = 182.
			columnPositions.put(i + 1, Math.round(keyWidth * (i + 1) + keyGap * i));
		}
		// With the 0.96 example, this is 638 + 40 + 8 = 686.
		keypadWidth = keyWidth * referenceColumnCount + keyGap * (referenceColumnCount - 1) + edgeMargin * 2;
		return this.screenWidth;
	}

	/**
	 * Sets the margins of both parameter objects for one slot. Only character keys in row 0 get
	 * offsetY, and row 3 also gets bottomOffset as its bottom margin.
	 */
	private void applyRowMargins(LinearLayout.LayoutParams keyLayoutParams, LinearLayout.LayoutParams transparentKeyLayoutParams, int stringIndex, int index)
	{ 
		transparentKeyLayoutParams.topMargin = rowGap + verticalSpacing;
		transparentKeyLayoutParams.bottomMargin = 0;
		keyLayoutParams.topMargin = rowGap + verticalSpacing;
		keyLayoutParams.bottomMargin = 0;
		if(index == 0){
			transparentKeyLayoutParams.topMargin += this.offsetY;
		}
		if (stringIndex == 0) 
		{
			keyLayoutParams.leftMargin = edgeMargin;
			keyLayoutParams.rightMargin = 0;
			// In row 3 the slot-0 character follows the function key, so it gets the key gap
			// instead of the edge margin.
			if(index == 3 && keypadType != 4){    				
				transparentKeyLayoutParams.leftMargin = keyGap;
				transparentKeyLayoutParams.rightMargin = 0;
			}
			else{
				transparentKeyLayoutParams.leftMargin = edgeMargin;
				transparentKeyLayoutParams.rightMargin = 0;
			}
		}
		else{
			if(keypadType == 4){
				transparentKeyLayoutParams.leftMargin = gapType4;
				transparentKeyLayoutParams.rightMargin = 0;
				keyLayoutParams.leftMargin = gapMiddle;
				keyLayoutParams.rightMargin = 0;
			}
			else{ 
				transparentKeyLayoutParams.leftMargin = keyGap;
				transparentKeyLayoutParams.rightMargin = 0;
				keyLayoutParams.leftMargin = gapMiddle;
				keyLayoutParams.rightMargin = 0;
			}
		}	 			
		if(index == 3)
		{ 
			if(Global.debug){
				Log.d("", ScreenInfo.decode("") + screenWidth + TransKeyConfig.decode("") + screenDensity + ScreenInfo.decode("") + bottomOffset);
			}
			// bottomOffset applies only when density and width are known and the offset is at
			// least 1.
			if(screenDensity != 0 && screenWidth != 0 && bottomOffset >= 1) 
			{	
				if(bottomOffset >= 50){
					// the bottom margin is capped at 50
					bottomOffset = 50;
					if(Global.debug){
						Log.d("", TransKeyConfig.decode("") + bottomOffset);
					}
					keyLayoutParams.bottomMargin = transparentKeyLayoutParams.bottomMargin = bottomOffset;
					return;
				}
				if(Global.debug){
					Log.d("", ScreenInfo.decode("") + bottomOffset);
				}
				keyLayoutParams.bottomMargin = transparentKeyLayoutParams.bottomMargin = bottomOffset;
			}
		}
	}

	/**
	 * Returns the normal image's intrinsic size in a rectangle at the origin, and callers scale it
	 * with scaleRate. Character keys show the image as their content and get a background chosen
	 * by mode; other keys get the normal and pressed images as a state-list background.
	 */
	private Rect setKeyImage(KeyButton keyButton, String imgName, String pressedImgName){
		Rect imageRect = new Rect();
		int imageIDentifier = 0;
		int imageIDentifier2 = 0;
		imageIDentifier = resources.getIdentifier(imgName, ScreenInfo.decode(""), packageName);        		
		Drawable drawable1 = resources.getDrawable(imageIDentifier);
		if(drawable1 == null){
			return null;
		}		
		if (keyButton.keyCode >= 0) {					
			if(mode == 1)
			{
				setKeyStateBackground(keyButton);
			}
			else
			{
				setKeyBackground(keyButton, false);
			}
			keyButton.setImageDrawable(drawable1);
			imageRect.right = drawable1.getIntrinsicWidth();
			imageRect.bottom = drawable1.getIntrinsicHeight();
		}
		else { 
			StateListDrawable states = new StateListDrawable();
			imageIDentifier2 = resources.getIdentifier(pressedImgName, TransKeyConfig.decode(""), packageName);        			    	
			Drawable drawable2 = resources.getDrawable(imageIDentifier2);
			if(drawable1 != null){
				states.addState(new int[] {-android.R.attr.state_pressed}, drawable1);
				imageRect.right = drawable1.getIntrinsicWidth();
				imageRect.bottom = drawable1.getIntrinsicHeight();
			}
			// The pressed image is left out only for the symbol key when disableSymbol is set, so
			// that key shows no press feedback.
			if((!disableSymbol || keyButton.keyCode != KEY_SYMBOL) && drawable2 != null){
				states.addState(new int[] {android.R.attr.state_pressed}, drawable2);
			}
			keyButton.setBackgroundDrawable(states);  
		}
		return imageRect;
	}

    /**
     * Draws an opaque rounded rectangle, then draws the source with SRC_IN so that only pixels
     * inside the rectangle survive and the corners become transparent; the result is a new
     * ARGB_8888 bitmap of the same size.
     */
    public static Bitmap roundBitmap(Bitmap bitmap,float pixels) 
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);        
        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);      
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);  
        return output;
    }
	public static Drawable roundDrawable(Resources res, int drawableID){
		Bitmap myImg = BitmapFactory.decodeResource(res, drawableID);
		Bitmap rounder = roundBitmap(myImg, 12f) ;
		Drawable d = new BitmapDrawable(res, rounder);
		// The rounded result was drawn into a separate bitmap, so the decoded source can be
		// recycled.
		myImg.recycle();
		return d;
	}
    public boolean isSupported(){
    	return supported;
    }

    /**
     * Returns null when the name matches no drawable; otherwise returns the intrinsic size in a
     * rectangle at the origin.
     */
    public Rect getImageSize(String imgName){
    	int imgId = resources.getIdentifier(imgName, ScreenInfo.decode(""),  getContext().getPackageName());
    	if(imgId == 0){
    		return null;
    	}
    	Drawable keyDraw = resources.getDrawable(imgId);
    	if(keyDraw == null){
    		return null;
    	}
    	Rect keySize = new Rect();
    	keySize.left = 0;
    	keySize.right = keyDraw.getIntrinsicWidth();
    	keySize.top = 0;
    	keySize.bottom = keyDraw.getIntrinsicHeight();
    	return keySize;
    }    

	/**
	 * Scans every character key's rectangle, with inclusive bounds on all sides. If two rectangles
	 * touch, which key is returned depends on HashMap iteration order; null means no character key
	 * is under the point.
	 */
	public KeyButton GetCurrentKeyInfo(int touchX, int touchY) 
	{
		for (Map.Entry<Integer, Object> entry : this.keyInfos.entrySet()) 
		{
			KeyButton keyInfo = (KeyButton) entry.getValue();
			if (touchX >= keyInfo.left && touchX <= keyInfo.right
					&& touchY >= keyInfo.top && touchY <= keyInfo.bottom) 
			{    			
				if (Global.debug) 
				{
					Log.i("", ScreenInfo.decode("") + keyInfo.keyValue
							+ TransKeyConfig.decode("") + (char) keyInfo.keyValue + ScreenInfo.decode("") + TransKeyConfig.decode("")
							+ keyInfo.row + ScreenInfo.decode("") + keyInfo.column);        				
				} 
				if (Global.debug) 
				{
					Log.i("", TransKeyConfig.decode("") + keyInfo.left + ScreenInfo.decode("")
							+ keyInfo.top + TransKeyConfig.decode("") + keyInfo.right
							+ ScreenInfo.decode("") + keyInfo.bottom);
				}    	    		

				return keyInfo;    			    		
			}	
		}
		return null;
	}

	/**
	 * Finds the first column width at or above the proposed width and returns whichever of it and
	 * the column below is closer, with ties going to the smaller. With 58, 120 and 182, 100 gives
	 * 120, 85 gives 58 and 89 gives 58 (31 against 31). A width past every column comes back
	 * unchanged.
	 */
	private int snapToColumn(int proposedWidth){
		if(columnPositions == null){
			return proposedWidth;
		}
		for(int index = 1; index <= columnPositions.size(); index++){
			if(columnPositions.get(index) != null && columnPositions.get(index) >= proposedWidth){
				if(index == 1){
					return columnPositions.get(index);
					
				}
				if(columnPositions.get(index) - proposedWidth < (proposedWidth - columnPositions.get(index - 1))){
					return columnPositions.get(index);
				}
				return columnPositions.get(index - 1);								
			}
		}
		return proposedWidth;
	}

	/**
	 * getIdentifier returns 0 for a name that is missing.
	 */
	private void loadKeyBackgrounds()
	{
		int resID = 0;
		resID = resources.getIdentifier(TransKeyConfig.decode(""), ScreenInfo.decode(""), packageName);
		this.keyBgNormal = resID;
		
		resID = resources.getIdentifier(TransKeyConfig.decode(""), ScreenInfo.decode(""), packageName);
		this.keyBgWide = resID;
		
		resID = resources.getIdentifier(TransKeyConfig.decode(""), ScreenInfo.decode(""), packageName);
		this.keyBgPressed = resID;
		
		resID = resources.getIdentifier(TransKeyConfig.decode(""), ScreenInfo.decode(""), packageName);
		this.keyBgNormal4 = resID;
		
		resID = resources.getIdentifier(TransKeyConfig.decode(""), ScreenInfo.decode(""), packageName);
		this.keyBgPressed4 = resID;
	}    

	/**
	 * Searches the bottom row for the KEY_SPACE key and returns null if there is none; the cast
	 * relies on that row holding only KeyButton children, which is all createKeyboardLayOut adds
	 * to it.
	 */
	protected KeyButton getSpaceKey() {
		LinearLayout row = (LinearLayout) findViewById(resources.getIdentifier(rowIds[4], TransKeyConfig.decode(""), packageName));
		int length = row.getChildCount();
		int i =0;
		for(i=0; i< length; i++){
			KeyButton keyButton = (KeyButton) row.getChildAt(i);
			if(keyButton.keyCode == KEY_SPACE){
				return keyButton;
			}
		}
		return null;
	}

	/**
	 * Reports function keys and mode-1 character keys; without a listener, clicks are dropped.
	 */
	public void onClick(View v) 
	{    	 
		if (keyListener != null && (v instanceof KeyButton)) 
		{
			keyListener.onKey((KeyButton) v);
		}    	
	}	

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inserts a space into dest at each index where source has one, in increasing order, so each
	 * insert shifts dest the way source is shifted. For example, source "a b" with dest "ab" gives
	 * "a b". Each index stays within dest when source is dest with spaces added.
	 */
	private void copySpaces(StringBuffer source, StringBuffer dest)
	{
		int length = source.length();
		for (int i = 0; i < length; i++) 
		{
			char sourceChar = source.charAt(i);
			if(sourceChar == ' ')
			{
				dest.insert(i, ' ');  
			}
		}
	}

	/**
	 * Returning false leaves the event unconsumed; key selection is done in onInterceptTouchEvent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		return false;
	}	
	/**
	 * Valid only after DetectResolution has run during construction.
	 */
	public float getEditCharScaleRate()
	{
		return editCharScaleRate;
	}

	public float getScaleRate()
	{
		return scaleRate;
	}

	public int getKeypadType(){
		return this.keypadType;
	}

	public float getKeypadWidth(){
		return keypadWidth;
	}

	/**
	 * This listener is called by onClick and by onInterceptTouchEvent; the latter calls it without
	 * a null check, so it must be set before a character key is released in mode 0.
	 */
	public void setKeypadActionListener(IKeypadActionListener listener){
		keyListener = listener;
	}	
}
