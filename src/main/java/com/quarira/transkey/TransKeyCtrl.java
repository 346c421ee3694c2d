/*
 * Runs an on-screen secure keypad inside an activity and keeps what the user types only as
 * encrypted blocks. An init overload binds the host views, and loadIntentSettings reads the
 * keypad, cipher and display options from an Intent into a fresh TransKeyConfig. showKeypad builds
 * a KeypadView for the requested page, and that view calls back onKey and onDrawPopup. For each
 * accepted key, appendKeyInput packs the keypad type and key index into a 16-byte block, encrypts
 * it and appends it to settings.cipherData. It then shows only an image or a masked placeholder in
 * keypadContainer and adds one random character to settings.dummyData. On done or cancel,
 * putResultExtras writes the hex cipher data, its hashes and the key into an Intent for
 * ITransKeyActionListener, so an init overload has to run before any other call.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.crypto.KeyDeriver;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

/**
 * Serves as the click listener for the clear button and as the keypad action listener that every
 * KeypadView built here reports key presses and popup requests to.
 */
public class TransKeyCtrl implements OnClickListener, IKeypadActionListener {

	private static final String logTag = "TransKeyCtrl";

	/**
	 * The page last requested through showKeypad or showKeypadType; showKeypad_changeOrientation
	 * rebuilds this same page.
	 */
	int keypadType;
	String promptText;
	String hintText;
	String cipherExtra;

	/**
	 * Prefixes of drawable resource names. showInputImages appends an index to slot 0 for
	 * lower-case letters, slot 1 for upper-case letters, slot 2 for digits and some symbols, and
	 * slot 3 for the remaining symbols.
	 */
	static String R_strings_drawable[] = {
			TransKeyConfig.decode(""), // 0
			Utils.decode(""), // 1
			TransKeyConfig.decode(""), // 2
			Utils.decode(""), // 3
			TransKeyConfig.decode(""), // 4
	};

	/**
	 * Drawable name of the masked-character image, looked up through getIdentifier wherever a
	 * character must be hidden or a cursor placeholder is sized.
	 */
	static String passwordImageName = "transkey_input_password";

	/**
	 * Receives done or cancel with the result Intent; onClick ignores the clear button while this
	 * is null.
	 */
	ITransKeyActionListener listener;
	/**
	 * Notified with input(0) for an accepted key, input(1) for a delete and input(2) for a clear.
	 */
	ITransKeyActionListenerEx listenerEx;

	private HorizontalScrollView scrollView;
	private LinearLayout keypadContainer;
	private ImageView hintImageView;
	private EditText inputEditText;
	private FrameLayout keypadFrame;
	private KeypadView keypadView;

	private TransKeyCipher cipher;
	private Handler handler = new Handler();

	/**
	 * Posted on handler after each shown character to replace it with the masked image; every new
	 * key, delete and clear cancels the pending post first, so only the newest character waits.
	 */
	private Runnable hideRunnable = new HideRunnable(this);

	/**
	 * Input counter that showKeypad(type, count) seeds and getCurrentIdx returns. It is raised on
	 * accepted keys and clears and lowered by BackSpace, but only while listenerEx is set.
	 */
	private int keyCount = 0;
	/**
	 * Holds both the options and the live input state (cipherData, dataLength, dummyData);
	 * loadIntentSettings replaces it with a new object each time.
	 */
	private TransKeyConfig settings = null;

	/**
	 * Vertical offset of the visible window frame, measured once by updateTopOffset and subtracted
	 * from every popup position.
	 */
	int topOffset = 0;
	boolean topOffsetMeasured = false;
	String imagePrefix = "";
	String currentImageName = "";
	/**
	 * Seconds before the last character is masked; postDelayed receives 1000 times this, so the
	 * default 2 waits 2000 ms.
	 */
	int hideTimerDelay = 2;
	/**
	 * Set when the keypad is rebuilt through key code -1 and passed to the next KeypadView.
	 * showKeypadType clears it after building pages 5 to 9 but not after the numeric page 4, which
	 * returns early.
	 */
	boolean keypadReset = false;
	private Context context;
	private float scaledDensity;
	Resources r;
	/**
	 * These three margins hold pixels, already multiplied by scaledDensity in loadIntentSettings.
	 */
	int keypadMargin = 0;
	int keypadTopMargin = 0;
	int keypadHighestTopMargin = 0;
	int keypadCount = 0;

	boolean talkBackEnabled = false;
	boolean speakPasswordEnabled = false;

	boolean clearButtonEnabled = true;

	Window w = null;
	/**
	 * A single Toast is reused for the max-length message, so repeated presses update its text
	 * instead of stacking new toasts.
	 */
	Toast toast = null;

	/**
	 * Created by loadSound only when playButtonSound is set; playKeySound touches it only under
	 * the same flag.
	 */
	private SoundPool soundPool;
	private int soundId;

	/**
	 * Parent of the two popup buttons, tagged 0 for the outer frame and 1 for the enlarged key
	 * image; hideKeypadButtons hides every child here.
	 */
	RelativeLayout keypadLayout = null;
	private final String emptyTag;

	ImageButton clearButton = null;
	/**
	 * Popup backgrounds reloaded by loadKeypadDrawables on each page build. The cancel one is used
	 * on the numeric page, shift and space for wide keys, and default for the rest.
	 */
	private Drawable cancelDrawable;
	private Drawable defaultDrawable;
	private Drawable shiftDrawable;
	private Drawable spaceDrawable;
	/**
	 * With useShiftOption, true keeps the upper-case page after a key press instead of dropping
	 * back to lower case; finishTransKey resets it.
	 */
	boolean shiftActive = false;
	/**
	 * Scale factor of the current KeypadView, used to size input images and popups; it stays 0
	 * until the first page is built.
	 */
	float scaleRate = 0;
	boolean preventCapture = false;
	boolean useKeypadAnimation = false;
	/**
	 * Passed to Utils.setReArrangeKeypad before each page build; it is separate from the integer
	 * settings.reArrangeKeypad that controls the layout-name result extras.
	 */
	boolean reArrangeKeypad = true;
	/**
	 * When true, finishing or cancelling leaves the keypad frame visible and both slide animations
	 * are skipped.
	 */
	boolean keepKeypadVisible = false;

	boolean numpadCancelButton = false;
	/**
	 * When present with cryptType 1, the secure key is derived from these bytes instead of being
	 * taken from mTK_secureKey.
	 */
	byte extraKey[] = null;
	String alertTitle = "";
	/**
	 * When true, bytes 2 to 15 of each key block are random, so pressing the same key twice gives
	 * different cipher blocks; when false those bytes stay zero.
	 */
	boolean sameKeyEncrypt = true;

	/**
	 * Added to each popup's y position; any nonzero value also suppresses popups on the numeric
	 * page 4.
	 */
	private int heightOnKeypress = 0;

	/**
	 * Finds each view by id in the activity held as context, so context must be an Activity. The
	 * lookups come before loadIntentSettings because that method reads scrollView, clearButton,
	 * inputEditText and keypadContainer.
	 */
	public void init(Intent intent, int frameId, int editTextId, int scrollViewId, int containerId, int buttonId,
			int layoutId) {
		keypadFrame = (FrameLayout) ((Activity) context).findViewById(frameId);
		inputEditText = (EditText) ((Activity) context).findViewById(editTextId);
		keypadContainer = (LinearLayout) ((Activity) context).findViewById(containerId);
		keypadContainer.setContentDescription(TransKeyConfig.decode(""));
		scrollView = (HorizontalScrollView) ((Activity) context).findViewById(scrollViewId);
		scrollView.setContentDescription(Utils.decode(""));
		keypadLayout = (RelativeLayout) ((Activity) context).findViewById(layoutId);
		clearButton = (ImageButton) ((Activity) context).findViewById(buttonId);
		loadIntentSettings(intent);

		// FLAG_SECURE keeps the window out of screenshots and screen recordings; it is set after
		// loadIntentSettings because preventCapture is read from the Intent there, and only on API
		// 14 or later.
		if (preventCapture) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	/**
	 * The context is cast to Activity to reach its window, so any other Context type throws
	 * ClassCastException here. scaledDensity is cached to convert margins and text sizes.
	 */
	public TransKeyCtrl(Context context) throws Exception {
		emptyTag = "";
		this.context = context;
		r = context.getResources();
		w = ((Activity) this.context).getWindow();
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Binds the given views and loads the keypad settings from the intent.
	 * 
	 * @param intent
	 *            values passed for keypad settings.
	 * @param frame
	 *            parent of keypad.
	 * @param editText
	 *            container of input characters.
	 * @param scrollView
	 *            input character scrollview.
	 * @param container
	 *            containing filled characters.
	 * @param button
	 *            clears all filled characters.
	 * @param layout
	 *            root of all popup keys.
	 */
	public void init(Intent intent, FrameLayout frame, EditText editText, HorizontalScrollView scrollView,
			LinearLayout container, ImageButton button, RelativeLayout layout) {
		keypadFrame = frame;
		inputEditText = editText;
		this.keypadContainer = container;
		this.keypadContainer.setContentDescription(Utils.decode(""));
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(TransKeyConfig.decode(""));
		keypadLayout = layout;
		clearButton = button;
		// Settings are loaded only after all views are bound, because loading clears the container
		// and adjusts the scroll view and clear button.
		loadIntentSettings(intent);

		if (preventCapture) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	/**
	 * Same as the id-based overload, but it also binds a hint image view that then shows a larger
	 * image of each entered key.
	 */
	public void init(Intent intent, int frameId, int editTextId, int scrollViewId, int containerId, int buttonId,
			int layoutId, int imageViewId) {
		keypadFrame = (FrameLayout) ((Activity) context).findViewById(frameId);
		inputEditText = (EditText) ((Activity) context).findViewById(editTextId);
		keypadContainer = (LinearLayout) ((Activity) context).findViewById(containerId);
		keypadContainer.setContentDescription(TransKeyConfig.decode(""));
		scrollView = (HorizontalScrollView) ((Activity) context).findViewById(scrollViewId);
		scrollView.setContentDescription(Utils.decode(""));
		keypadLayout = (RelativeLayout) ((Activity) context).findViewById(layoutId);
		clearButton = (ImageButton) ((Activity) context).findViewById(buttonId);
		hintImageView = (ImageView) ((Activity) context).findViewById(imageViewId);
		loadIntentSettings(intent);

		if (preventCapture) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	/**
	 * View-based counterpart of the overload above, with the hint image view bound as well.
	 */
	public void init(Intent intent, FrameLayout frame, EditText editText, HorizontalScrollView scrollView,
			LinearLayout container, ImageButton button, RelativeLayout layout, ImageView hintImage) {
		keypadFrame = frame;
		inputEditText = editText;
		this.keypadContainer = container;
		this.keypadContainer.setContentDescription(TransKeyConfig.decode(""));
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(Utils.decode(""));
		keypadLayout = layout;
		clearButton = button;
		hintImageView = hintImage;
		loadIntentSettings(intent);

		if (preventCapture) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	private void loadIntentSettings(Intent intent) {
		// A fresh config object discards any options and input left from an earlier init call.
		settings = new TransKeyConfig();

		// cryptType 0 generates a key locally and 1 uses a supplied or derived key; any other
		// value falls back to 0.
		int cryptType = intent.getIntExtra("mTK_cryptType", 0);
		if (cryptType != 0 && cryptType != 1) {
			cryptType = 0;
		}

		String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm");

		if (null == cryptAlgorithm) {
			// The algorithm name defaults to SEED when the Intent does not carry one.
			cryptAlgorithm = "SEED";
		}

		cipher = new TransKeyCipher(cryptAlgorithm);

		extraKey = intent.getByteArrayExtra("");

		byte[] Pbkdf_salt = intent.getByteArrayExtra("");
		int Pbkdf_initalVector = intent.getIntExtra("mTK_Pbkdf_initalVector", 0);

		byte[] secureKey = null;

		if (cryptType == 0) {
			// cryptType 0 ignores any key in the Intent and creates a new random one.
			cipher.generateSecureKey();
		} else {
			// With cryptType 1 and no extra key, the mTK_secureKey bytes become the cipher key
			// unchanged.
			if (extraKey == null) {
				secureKey = intent.getByteArrayExtra("mTK_secureKey");
				cipher.setSecureKey(secureKey);
			} else {

				try {
					// Without a salt, the one-argument generateKey derives with an empty salt and
					// 1024 iterations. With a salt, the salt and the mTK_Pbkdf_initalVector count
					// from the Intent are used.
					if (Pbkdf_salt == null || Pbkdf_salt.length == 0)
						secureKey = generateKey(extraKey);
					else
						secureKey = generateKey(extraKey, Pbkdf_salt, Pbkdf_initalVector);
				} catch (NoSuchAlgorithmException | InvalidKeySpecException | UnsupportedEncodingException e) {
					// Failures are only logged in debug builds; secureKey then stays null and the
					// fallback below applies.
					if (Global.debug) {
						Log.d(TransKeyConfig.decode(""), e.getStackTrace().toString());
					}
				} catch (Exception e) {
					if (Global.debug) {
						Log.d(Utils.decode(""), e.getStackTrace().toString());
					}
				}
				// Fall back to the key passed in the intent when derivation fails.
				if (secureKey != null) {
					cipher.setSecureKey(secureKey);
				} else {
					secureKey = intent.getByteArrayExtra("mTK_secureKey");
					cipher.setSecureKey(secureKey);
				}
			}
		}

		// Defaults apply when an extra is missing: keypad page 5, input type 0, maximum 16
		// characters and minimum 0.
		int keypadType = intent.getIntExtra("mTK_keypadType", 5);
		int inputType = intent.getIntExtra("mTK_inputType", 0);
		int limit = intent.getIntExtra("mTK_maxLength", 16);
		int minLength = intent.getIntExtra("mTK_minLength", 0);

		String label = intent.getStringExtra("mTK_label");
		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
		boolean sequencialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
		hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);

		// A maxLength of 0 or less becomes 16, a negative minLength becomes 0, and an inputType
		// outside 0 to 4 becomes 0.
		if (limit <= 0)
			limit = 16;
		if (minLength < 0)
			minLength = 0;
		if (inputType != 0 && inputType != 1 && inputType != 2 && inputType != 3 && inputType != 4) {
			inputType = 0;
		}

		if (label == null) {
			label = TransKeyConfig.decode("");
		}

		int reArrangeKeypad = intent.getIntExtra("", 0);
		// Any value other than 1 counts as 0; with 1, putResultExtras adds the keypad layout name
		// and its hash to the result.
		if (reArrangeKeypad != 1)
			reArrangeKeypad = 0;

		String hint = intent.getStringExtra("mTK_setHint");
		int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
		String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
		String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
		if (hint == null) {
			hint = Utils.decode("");
		}

		int keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		int keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		int keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);

		// Margins arrive in scaled pixels and are stored as pixels; 10 at scaledDensity 2.0
		// becomes 20.
		keypadMargin = (int) ((keypadMargin) * scaledDensity);
		keypadTopMargin = (int) ((keypadTopMargin) * scaledDensity);
		keypadHighestTopMargin = (int) ((keypadHighestTopMargin) * scaledDensity);

		int reduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
		// A rate outside 30 to 100 becomes 30, not the default 40. With 40, character images are
		// drawn at 60 percent of their intrinsic size times scaleRate; with 100 their size becomes
		// 0.
		if (reduceRate < 30 || reduceRate > 100)
			reduceRate = 30;

		float logicalDensity = context.getResources().getDisplayMetrics().density;

		boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
		int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
		int leftRightMargin = intent.getIntExtra("mTK_LeftRightMargin", 0);
		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);

		boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
		keepKeypadVisible = intent.getBooleanExtra("", false);
		int keypadLanguage = intent.getIntExtra("mTK_Language", 0);
		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
		preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
		useKeypadAnimation = intent.getBooleanExtra("mTK_Use_Keypad_Animation", false);
		sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);

		numpadCancelButton = intent.getBooleanExtra("mTK_NumpadUseCancelBtn", false);
		alertTitle = intent.getStringExtra("mTK_alertdialog_title");

		// Everything is copied into settings, because the rest of the class and each new
		// KeypadView read options from there.
		settings.keypadType = keypadType;
		settings.inputType = inputType;
		settings.label = label;
		settings.currentKeypadType = keypadType;
		settings.maxLength = limit;
		settings.minLength = minLength;
		settings.reArrangeKeypad = reArrangeKeypad;
		settings.disableSymbol = disableSymbol;
		settings.disableSpace = disableSpace;
		settings.sequentialKey = sequencialKey;
		settings.hint = hint;
		settings.hintTextSize = hintTextSize;
		settings.maxLengthMessage = maxLengthMessage;
		settings.minLengthMessage = minLengthMessage;
		settings.keypadMargin = keypadMargin;
		settings.keypadTopMargin = keypadTopMargin;
		settings.keypadHighestTopMargin = keypadHighestTopMargin;
		settings.charReduceRate = reduceRate;
		settings.showCursor = showCursor;
		settings.disableSymbolMessage = disableSymbolMessage;
		settings.playButtonSound = playResButtonSound;
		settings.buttonEventListenerType = buttonEventListenerType;
		settings.leftRightMargin = leftRightMargin;
		settings.useTalkBack = useTalkBack;
		settings.supportSpeakPassword = supportSpeakPassword;
		settings.useShiftOption = useShiftOption;
		settings.language = keypadLanguage;
		settings.useClearButton = useClearButton;
		settings.alertTitle = alertTitle;

		// A few options are mirrored into fields that the view code checks directly.
		this.keypadMargin = settings.keypadMargin;
		this.keypadTopMargin = settings.keypadTopMargin;
		this.keypadHighestTopMargin = settings.keypadHighestTopMargin;
		this.talkBackEnabled = settings.useTalkBack;
		this.clearButtonEnabled = settings.useClearButton;
		this.speakPasswordEnabled = settings.supportSpeakPassword;

		// Clicks on the clear button are routed to onClick, which clears all input.
		if (clearButton != null) {
			clearButton.setOnClickListener(this);
		}

		// Without a clear button the scroll view gets a fixed side margin.
		if (clearButtonEnabled == false) {
			if (clearButton != null) {
				clearButton.setVisibility(View.GONE);
			}
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.scrollView
					.getLayoutParams();
			// 8 dp converted to pixels for both sides of the scroll view, for example 24 px at a
			// density of 3.0.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
					context.getResources().getDisplayMetrics());
			layoutParams.setMargins(px, 0, px, 0);
		}

		// Resets the container, cipher data and hint before anything is drawn.
		ClearAllData();

		if (settings.hintTextSize > 0) {
			inputEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.hintTextSize);
		}

		// Removes any real text from the edit text, since entered characters are shown only as
		// child views of keypadContainer.
		Editable et = inputEditText.getText();
		int l = et.length();
		if (l > 0) {
			et.delete(0, l);
		}

		// Stored input is redrawn as masked text views for inputType 1 and as key images for the
		// other input types.
		if (settings.dummyData.length() > 0) {
			if (settings.inputType != 0 && settings.inputType != 2 && settings.inputType != 4
					&& settings.inputType != 3) {
				addMaskedChars();
			} else {
				showInputImages();
			}
		}

		// The keypad stays hidden until showKeypad is called.
		if (keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}
		if (keypadFrame != null) {
			keypadFrame.setVisibility(View.INVISIBLE);
		}

		if (settings.playButtonSound) {
			loadSound(context);
		}
	}

	/**
	 * A null or empty name clears the prefix; otherwise the name plus a fixed suffix is put in
	 * front of hint image resource names.
	 */
	public void setCustumNaviImagePrefix(String serverName) {
		if (serverName == null || serverName.length() == 0)
			imagePrefix = "";
		else
			imagePrefix = serverName + Utils.decode("");
	}

	/**
	 * Rebuilds the input images by decrypting each stored 16-byte block. Byte 0 is the keypad type
	 * plus one and byte 1 the key index plus one, as appendKeyInput writes them. Input types 2 and
	 * 3 show the real image only for the last character and the masked image for the rest.
	 */
	private void showInputImages() {
		byte[] input = new byte[16];

		if (settings.dataLength > 0) {
			for (int i = 0; i < settings.dataLength; i++) {
				Drawable img;
				// Password input types show only the last character as an image.
				if ((settings.inputType != 2 && settings.inputType != 3) || i == settings.dataLength - 1) {
					// Block i starts at byte i*16; the third character, for example, is bytes 32
					// to 47.
					System.arraycopy(settings.cipherData, i * 16, input, 0, 16);
					byte[] temp = cipher.decryptData(input, 16);
					// Subtracting one undoes the offset added when the block was built, so a
					// stored 6 means keypad 5.
					int keypadIdx = temp[0] - 1;
					int keyIdx = temp[1] - 1;
					int keyCode;
					// Each keypad page has its own key code table; an unknown page gives key code
					// 0.
					switch (keypadIdx) {
					case 4:
						keyCode = KeypadView.numberKeyCodes[keyIdx];
						break;
					case 5:
						keyCode = KeypadView.lowerKeyCodes[keyIdx];
						break;
					case 6:
						keyCode = KeypadView.upperKeyCodes[keyIdx];
						break;
					case 7:
						keyCode = KeypadView.altLowerKeyCodes[keyIdx];
						break;
					case 8:
						keyCode = KeypadView.altUpperKeyCodes[keyIdx];
						break;
					case 9:
						keyCode = KeypadView.symbolKeyCodes[keyIdx];
						break;
					default:
						keyCode = 0;
						break;
					}

					// The decoded character only selects the image family; the image index comes
					// from the character or the key index.
					int ck = (char) TransKeyCipher.DEC_WORD(keyCode);
					if (Character.isLowerCase((char) ck)) {
						// Letters are indexed from 0, so 'c' minus 97 gives 2, which is appended
						// to the lower-case prefix.
						ck -= 97;
						currentImageName = R_strings_drawable[0] + ck;
					} else if (Character.isUpperCase((char) ck)) {
						ck -= 65;
						currentImageName = R_strings_drawable[1] + ck;
					} else if (Character.isDigit((char) ck)) {
						currentImageName = R_strings_drawable[2] + keyIdx;
					} else if (Character.isWhitespace((char) ck)) {
						currentImageName = Utils.decode("");
					} else {
						// Symbols with key index 10 to 20 share the digit prefix with their raw
						// index. Indexes of 21 and above are moved down by 11, so 25 becomes 14
						// under the symbol prefix.
						if (keyIdx >= 10 && keyIdx < 21) {
							currentImageName = R_strings_drawable[2] + keyIdx;
						} else {
							if (keyIdx >= 21) {
								keyIdx -= 11;
							}
							currentImageName = R_strings_drawable[3] + keyIdx;
						}
					}

					// getIdentifier returns 0 for an unknown name, and getDrawable then throws
					// Resources.NotFoundException.
					int imgID = context.getResources().getIdentifier(currentImageName, TransKeyConfig.decode(""),
							context.getPackageName());
					img = context.getResources().getDrawable(imgID);
				} else {
					int imgID = context.getResources().getIdentifier(passwordImageName, TransKeyConfig.decode(""),
							context.getPackageName());
					img = context.getResources().getDrawable(imgID);
				}

				MaskedImageView mv = new MaskedImageView(this, context);

				// On API 3 and earlier each image gets a 7 px top margin; the reduced-size params
				// below replace these params whenever charReduceRate is positive.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.topMargin = 7;
					mv.setLayoutParams(lp);
				}

				if (settings.charReduceRate > 0) {
					// Worked size: a 60 px wide image with rate 40 and scaleRate 1.0 becomes 60 ×
					// 0.6 = 36 px.
					int width = (int) ((img.getIntrinsicWidth() * (100 - settings.charReduceRate) / 100.0f) * scaleRate);
					int height = (int) ((img.getIntrinsicHeight() * (100 - settings.charReduceRate) / 100.0f) * scaleRate);
					mv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}

				mv.setImageDrawable(img);

				keypadContainer.addView(mv);

				if (hintImageView != null) {
					// This string is built only to be written to the debug log; the hint image
					// itself is found by prefix plus image name.
					String url = Utils.decode("") + imagePrefix + "" + currentImageName + TransKeyConfig.decode("")
							+ Utils.decode("") + TransKeyConfig.decode("") + context.getPackageName();

					if (Global.debug)
						Log.d(Utils.decode(""), url);

					int imgID = context.getResources().getIdentifier(imagePrefix + currentImageName,
							TransKeyConfig.decode(""), context.getPackageName());
					Drawable hintImg = context.getResources().getDrawable(imgID);
					hintImageView.setImageDrawable(hintImg);
					hintImageView.setFocusable(false);
				}
			}
		}
	}

	/**
	 * Returns the hash hex followed by the data hex, where the data is the real cipher blocks
	 * padded with encrypted dummy blocks up to maxLength. With no input it returns an empty string
	 * rather than null.
	 */
	public String getCipherDataExWithPadding() {
		StringBuffer cipherEx = new StringBuffer();

		if (settings.dummyData.length() > 0) {
			StringBuffer data = new StringBuffer();
			data.append(TransKeyCipher.asHexString(settings.cipherData));

			byte[] secureKey = cipher.getSecureKey();

			// Pad the cipher data with encrypted dummy blocks up to the maximum length.
			if (settings.dataLength > 0 && settings.dataLength < settings.maxLength) {
				// Padding count: maxLength 16 with 6 entered gives 10 dummy blocks, so 16 blocks
				// or 512 hex characters follow the hash.
				int padCount = settings.maxLength - settings.dataLength;

				for (int i = 0; i < padCount; i++) {
					byte[] dummy = new byte[16];

					// Zero in bytes 0 and 1 sets dummy blocks apart from real ones, whose first
					// byte is a keypad type plus one.
					dummy[0] = 0;
					dummy[1] = 0;

					try {
						SecureRandom sr = SecureRandom.getInstance(Utils.decode(""));
						byte[] randomValue = new byte[14];
						sr.nextBytes(randomValue);
						System.arraycopy(randomValue, 0, dummy, 2, randomValue.length);
					} catch (NoSuchAlgorithmException e) {
						Random rd = new Random();
						byte[] randomValue = new byte[14];
						rd.nextBytes(randomValue);
						System.arraycopy(randomValue, 0, dummy, 2, randomValue.length);
						e.printStackTrace();
					}

					dummy = cipher.encryptData(dummy, 16);
					data.append(Utils.byteArrayToHex(dummy));
				}
			}

			// The hash is computed from the lower-cased hex and the secure key, so the hex case
			// produced by asHexString or byteArrayToHex cannot change the result.
			byte[] hash = CipherUtils.hash(data.toString().toLowerCase(), secureKey, 16);
			cipherEx.append(TransKeyCipher.asHexString(hash));
			cipherEx.append(data);
		}

		return cipherEx.toString();
	}

	/**
	 * Switch custom keypad.
	 *
	 * _keypadViewCode type of the keypad to show.
	 */
	private void showKeypadType(int _keypadViewCode) {
		// Builds a new KeypadView for the requested page, attaches it to keypadFrame and then
		// recycles the old one. Pages 5 to 9 share one constructor with the margins, while page 4
		// uses another and returns before the visibility and state updates at the end. Any other
		// code builds nothing and shows the current view again.
		keypadType = _keypadViewCode;
		// Popup drawables are reloaded before each build, because recycling the old view may
		// release the shared bitmaps.
		loadKeypadDrawables();

		if (keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}

		KeypadView tempKv;

		// The rearrangement flag is stored before each build.
		Utils.setReArrangeKeypad(context, reArrangeKeypad);

		if (_keypadViewCode == 5) {
			tempKv = keypadView;

			keypadView = new KeypadView(context, 5, 5, settings.dataLength, settings.sequentialKey,
					keypadMargin, keypadTopMargin, keypadHighestTopMargin, settings.disableSymbol,
					settings.playButtonSound, settings.buttonEventListenerType, settings.leftRightMargin,
					settings.useTalkBack, settings.supportSpeakPassword, shiftActive, settings.language, keypadReset,
					keepKeypadVisible, numpadCancelButton);

			// scaleRate is refreshed from every new view and later sizes input images and popups.
			scaleRate = keypadView.getScaleRate();

			keypadView.setKeypadActionListener(this);

			// Only the lower-case page records its key arrangement in settings.
			this.settings.keyArrangements[0] = keypadView.keyArrangement;
			keypadFrame.removeAllViews();
			keypadFrame.addView(keypadView);

			// The old view is recycled only after the new one is attached, so the frame never ends
			// up empty.
			recycleView(tempKv);
		} else if (_keypadViewCode == 6) {
			tempKv = keypadView;

			keypadView = new KeypadView(context, 6, 5, settings.dataLength, settings.sequentialKey,
					keypadMargin, keypadTopMargin, keypadHighestTopMargin, settings.disableSymbol,
					settings.playButtonSound, settings.buttonEventListenerType, settings.leftRightMargin,
					settings.useTalkBack, settings.supportSpeakPassword, shiftActive, settings.language, keypadReset,
					keepKeypadVisible, numpadCancelButton);

			scaleRate = keypadView.getScaleRate();
			keypadView.setKeypadActionListener(this);

			keypadFrame.removeAllViews();
			keypadFrame.addView(keypadView);

			recycleView(tempKv);
		} else if (_keypadViewCode == 7) {
			tempKv = keypadView;

			keypadView = new KeypadView(context, 7, 5, settings.dataLength, settings.sequentialKey,
					keypadMargin, keypadTopMargin, keypadHighestTopMargin, settings.disableSymbol,
					settings.playButtonSound, settings.buttonEventListenerType, settings.leftRightMargin,
					settings.useTalkBack, settings.supportSpeakPassword, shiftActive, settings.language, keypadReset,
					keepKeypadVisible, numpadCancelButton);

			scaleRate = keypadView.getScaleRate();
			keypadView.setKeypadActionListener(this);

			keypadFrame.removeAllViews();
			keypadFrame.addView(keypadView);

			recycleView(tempKv);
		} else if (_keypadViewCode == 8) {
			tempKv = keypadView;

			keypadView = new KeypadView(context, 8, 5, settings.dataLength, settings.sequentialKey,
					keypadMargin, keypadTopMargin, keypadHighestTopMargin, settings.disableSymbol,
					settings.playButtonSound, settings.buttonEventListenerType, settings.leftRightMargin,
					settings.useTalkBack, settings.supportSpeakPassword, shiftActive, settings.language, keypadReset,
					keepKeypadVisible, numpadCancelButton);

			scaleRate = keypadView.getScaleRate();
			keypadView.setKeypadActionListener(this);

			keypadFrame.removeAllViews();
			keypadFrame.addView(keypadView);

			recycleView(tempKv);
		} else if (_keypadViewCode == 9) {
			tempKv = keypadView;

			keypadView = new KeypadView(context, 9, 5, settings.dataLength, settings.sequentialKey,
					keypadMargin, keypadTopMargin, keypadHighestTopMargin, settings.disableSymbol,
					settings.playButtonSound, settings.buttonEventListenerType, settings.leftRightMargin,
					settings.useTalkBack, settings.supportSpeakPassword, shiftActive, settings.language, keypadReset,
					keepKeypadVisible, numpadCancelButton);

			scaleRate = keypadView.getScaleRate();
			keypadView.setKeypadActionListener(this);

			keypadFrame.removeAllViews();
			keypadFrame.addView(keypadView);

			recycleView(tempKv);
		} else if (_keypadViewCode == 4) {
			tempKv = keypadView;

			keypadView = new KeypadView(context, 4, 2, settings.dataLength, settings.sequentialKey,
					settings.playButtonSound, settings.buttonEventListenerType, keypadTopMargin,
					keypadHighestTopMargin, settings.useTalkBack, settings.supportSpeakPassword, settings.language,
					shiftActive, keypadReset, keepKeypadVisible, numpadCancelButton);

			scaleRate = keypadView.getScaleRate();
			keypadView.getScaleRate();

			keypadView.setKeypadActionListener(this);
			keypadFrame.removeAllViews();
			keypadFrame.addView(keypadView);
			recycleView(tempKv);

			// The numeric page returns here, so keypadReset and currentKeypadType keep their old
			// values for it.
			return;
		}

		keypadReset = false;
		keypadView.setVisibility(View.VISIBLE);
		// Records the page that was actually built, taken from the view itself.
		this.settings.currentKeypadType = keypadView.keypadType;
	}

	/**
	 * Fills the result Intent. mTK_cipherDataEx is the hash plus hex of the real blocks only,
	 * while mTK_cipherDataExPadding is computed after dummy blocks are appended up to maxLength.
	 * With no input, empty values and length 0 are written, but the secure key is still included.
	 */
	private void putResultExtras(Intent intent) {
		if (settings.dummyData.length() > 0) {
			String temp = TransKeyCipher.asHexString(settings.cipherData);
			intent.putExtra("mTK_cipherData", temp);

			byte[] secureKey = cipher.getSecureKey();
			String temp2 = TransKeyCipher.asHexString(CipherUtils.hash(temp.toLowerCase(), secureKey, 16));
			intent.putExtra("mTK_cipherDataEx", new StringBuilder().insert(0, temp2).append(temp).toString());

			if (settings.dataLength > 0 && settings.dataLength < settings.maxLength) {
				int padCount = settings.maxLength - settings.dataLength;

				for (int i = 0; i < padCount; i++) {
					byte[] dummy = new byte[16];
					dummy[0] = 0;
					dummy[1] = 0;
					try {
						SecureRandom sr = SecureRandom.getInstance(TransKeyConfig.decode(""));
						byte[] randomValue = new byte[14];
						sr.nextBytes(randomValue);
						System.arraycopy(randomValue, 0, dummy, 2, randomValue.length);
					} catch (NoSuchAlgorithmException e) {
						Random rd = new Random();
						byte[] randomValue = new byte[14];
						rd.nextBytes(randomValue);
						System.arraycopy(randomValue, 0, dummy, 2, randomValue.length);
						e.printStackTrace();
					}

					dummy = cipher.encryptData(dummy, 16);
					// temp grows in place, so the unpadded extra above has already been stored
					// before padding starts.
					temp += Utils.byteArrayToHex(dummy);

				}
			}
			temp2 = TransKeyCipher.asHexString(CipherUtils.hash(temp.toLowerCase(), secureKey, 16));
			intent.putExtra("mTK_cipherDataExPadding", new StringBuilder().insert(0, temp2).append(temp).toString());

			intent.putExtra("mTK_dummyData", settings.dummyData);

			intent.putExtra("mTK_secureKey", cipher.getSecureKey());
			intent.putExtra("mTK_dataLength", settings.dataLength);
			// Secure data is a fixed prefix followed by the key hex and then the cipher hex.
			temp = new StringBuilder()
					.insert(0, Utils.decode(""))
					.append(TransKeyCipher.asHexString(cipher.getSecureKey()))
					.append(TransKeyCipher.asHexString(settings.cipherData))
					.toString();

			intent.putExtra("mTK_secureData", temp);

			// With rearrangement set to 1, the keypad layout name and its hash-prefixed form are
			// added, hashed the same way as the cipher data.
			if (settings.reArrangeKeypad == 1) {
				temp = getKeypadLayoutName();
				temp2 = TransKeyCipher.asHexString(CipherUtils.hash(temp.toLowerCase(), secureKey, 16));
				String temp3 = new StringBuilder().insert(0, temp2).append(temp).toString();

				intent.putExtra("", temp);
				intent.putExtra("", temp3);

			}
		} else {
			intent.putExtra("mTK_cipherData", "");

			intent.putExtra("mTK_secureKey", cipher.getSecureKey());

			intent.putExtra("mTK_dummyData", "");
			intent.putExtra("mTK_dataLength", 0);
			intent.putExtra("mTK_secureData", "");
			intent.putExtra("mTK_cipherDataEx", "");

			if (settings.reArrangeKeypad == 1) {
				byte[] secureKey2 = cipher.getSecureKey();
				String temp = getKeypadLayoutName();
				String temp2 = TransKeyCipher.asHexString(CipherUtils.hash(temp.toLowerCase(), secureKey2, 16));
				String temp3 = new StringBuilder().insert(0, temp2).append(temp).toString();

				intent.putExtra("", temp);
				intent.putExtra("", temp3);

			}
		}
	}

	/**
	 * Shows the outer popup for the pressed key and the enlarged key image inside it.
	 * Popups are tagged 0 (outer) and 1 (inner).
	 */
	private void drawPopupButtons(int id, KeyButton k) {
		// Shows the outer popup, tagged 0, and the enlarged key image, tagged 1, inside
		// keypadLayout. Existing tagged buttons are reused and only repositioned, and
		// hideKeypadButtons hides them between presses. On the numeric page only the outer popup
		// is drawn, and nothing is drawn there while heightOnKeypress is nonzero.
		if ((getHeightOnKeypress() != 0) && (keypadView.keypadType == 4)) {
			return;
		}
		int xpos = k.centerX;
		int ypos = k.top;
		int outerLabelImage = k.labelType;
		Drawable img = null;
		Button myButton = null;

		if (keypadView.keypadType == 4) {
			img = cancelDrawable;
		} else {
			switch (outerLabelImage) {
			case 0:
				img = shiftDrawable;
				break;
			case 10:
				img = spaceDrawable;
				break;
			default:
				img = defaultDrawable;
			}
		}

		int childCount = keypadLayout.getChildCount();
		View v = null;
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				v = keypadLayout.getChildAt(i);
				Object type = v.getTag();
				if ((type != null) && (((Integer) type).intValue() == 0)) {
					myButton = (Button) v;
					myButton.setVisibility(View.VISIBLE);
				}
			}
		}

		// A new outer button is made only when no tag-0 child exists yet.
		if (myButton == null) {
			myButton = new Button(context);
			myButton.setTag(Integer.valueOf(0));
		}

		if (img == null)
			return;

		myButton.setBackgroundDrawable(img);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Popup size is the drawable's intrinsic size times scaleRate; with scaleRate 0 both
		// become 0.
		int width = (int) (img.getIntrinsicWidth() * scaleRate);
		int height = (int) (img.getIntrinsicHeight() * scaleRate);

		double popupPosCorrection = 0.8;
		if (Global.debug)
			Log.d(Utils.decode(""), TransKeyConfig.decode("")
					+ getHeightOnKeypress() + Utils.decode("") + this);
		// The popup rises 80 percent of its height above the key top. With ypos 500, height 100,
		// topOffset 50 and no keypress height: 500 − 80 − 50 = 370.
		int y = ypos - (int) (height * popupPosCorrection) - topOffset + getHeightOnKeypress();

		int x;
		// Shift (label type 0) aligns to the key's left edge, space (10) to its right edge, and
		// other keys center: centerX 200 with width 80 gives x 160.
		if (outerLabelImage == 0)
			x = k.left;
		else if (outerLabelImage == 10)
			x = k.right - width;
		else
			x = xpos - width / 2;

		if (keypadView.keypadType == 4) {
			lp.width = width;
			lp.height = height;
			// The numeric popup sits exactly on the key, at its left and top, with no upward
			// shift.
			lp.setMargins(k.left, ypos - topOffset, 0, 0);

			// Adding only when the layout is empty relies on the tag-0 button being the first
			// child added.
			if (childCount == 0)
				keypadLayout.addView(myButton, lp);
			else
				myButton.setLayoutParams(lp);
			return;
		}

		lp.width = width;
		lp.height = height;
		lp.setMargins(x, y, 0, 0);

		if (childCount == 0)
			keypadLayout.addView(myButton, lp);
		else
			myButton.setLayoutParams(lp);

		// A second pass looks for the inner tag-1 button in the same way.
		childCount = keypadLayout.getChildCount();
		myButton = null;
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				v = keypadLayout.getChildAt(i);
				Object type = v.getTag();
				if ((type != null) && (((Integer) type).intValue() == 1)) {
					myButton = (Button) v;
					myButton.setVisibility(View.VISIBLE);
				}
			}
		}

		if (myButton == null) {
			myButton = new Button(context);
			myButton.setTag(Integer.valueOf(1));
		}

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		Drawable innerImg = r.getDrawable(id);
		myButton.setBackgroundDrawable(innerImg);

		// The inner image is 1.5 times its intrinsic size, then scaled: 40 px at scaleRate 1.0
		// becomes 60 px.
		int innerWidth = (int) ((int) (innerImg.getIntrinsicWidth() * 1.5) * scaleRate);
		int innerHeight = (int) ((int) (innerImg.getIntrinsicHeight() * 1.5) * scaleRate);

		lp.width = innerWidth;
		lp.height = innerHeight;

		double wideKeyAreaRatio;
		double spaceKeyOffsetRatio;
		double offsetYScale;

		// Landscape and portrait use different ratios for the wide-key area, the space-key shift
		// and the vertical inset.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			wideKeyAreaRatio = 0.7;
			spaceKeyOffsetRatio = 0.3;
			offsetYScale = 1.1;
		} else {
			wideKeyAreaRatio = 0.65;
			spaceKeyOffsetRatio = 0.38;
			offsetYScale = 1.5;
		}

		int offsetX;
		// Normal keys center the image: width 80 and inner 60 give 10. Wide keys center within 65
		// percent of the width in portrait: 200 × 0.65 − 60 = 70, halved to 35.
		if ((img != shiftDrawable) && (img != spaceDrawable)) {
			offsetX = (width - innerWidth) / 2;
		} else {
			offsetX = (int) (width * wideKeyAreaRatio - innerWidth) / 2;
		}
		// The vertical inset is taken from the width difference, then scaled by offsetYScale, for
		// example 10 × 1.5 = 15 in portrait.
		int offsetY = (width - innerWidth) / 2;

		int innerX = x + offsetX;
		// The space image is pushed further right by a fraction of the popup width, for example
		// 0.38 × 200 = 76 px in portrait.
		if (img == spaceDrawable) {
			innerX += (int) (width * spaceKeyOffsetRatio);
		}
		lp.setMargins(innerX, y + (int) (offsetY * offsetYScale), 0, 0);

		// childCount was re-read after the outer popup was placed, so 1 means the inner button
		// does not exist yet and must be added.
		if (childCount == 1)
			keypadLayout.addView(myButton, lp);
		else
			myButton.setLayoutParams(lp);
	}

	/**
	 * Closes the keypad.
	 * 
	 * isOK whether it is for input or cancel.
	 */
	public void finishTransKey(boolean isOK) {
		// Shift lock is cleared so the next session starts on a lower-case page, and rearrangement
		// is switched back on after the result has been delivered.
		this.shiftActive = false;
		if (settings.showCursor) {
			removeCursorView(keypadContainer);
		}

		updateInputHint();

		if (isOK) {
			finishWithResult(null);
		} else {
			cancelWithError(null);
		}

		Utils.setReArrangeKeypad(context, true);

	}

	private void showMinLengthAlert() {
		// The default message is the minimum length followed by fixed text, replaced by
		// minLengthMessage when that is non-empty.
		String message = settings.minLength + Utils.decode("");

		if (settings.minLengthMessage != null && settings.minLengthMessage.length() > 0) {
			message = settings.minLengthMessage;
		}

		// With a title configured, the message goes into the body; otherwise the message itself is
		// used as the title.
		if (alertTitle != null && alertTitle.length() > 0) {
			new AlertDialog.Builder(context).setTitle(alertTitle).setMessage(message)
					.setPositiveButton(TransKeyConfig.decode(""), new ShowMinLengthAlertListener(this)).show();
		} else {
			new AlertDialog.Builder(context).setTitle(message)
					.setPositiveButton(Utils.decode(""), new MinLengthDialogListener(this)).show();
		}
	}

	/**
	 * Adds the image of the entered key to the input container.
	 */
	private void addKeyImage(KeyButton k) {
		// Shows the image of the pressed key at the end of the input row. refreshInputViews runs
		// first, so for input types 2 to 4 the previous character is masked before the new one
		// appears.
		int img = 0;
		String tImg = null;
		refreshInputViews();

		tImg = ITranskeyCommon.getKeyImageName(keypadView.keypadType, k.keyCode);

		currentImageName = tImg;
		img = context.getResources().getIdentifier(tImg, TransKeyConfig.decode(""), context.getPackageName());
		Drawable imgDrawable = context.getResources().getDrawable(img);
		// Input type 3 never shows the real key; the masked image is used from the first moment.
		if (settings.inputType == 3) {
			img = context.getResources().getIdentifier(passwordImageName, Utils.decode(""),
					context.getPackageName());
			imgDrawable = context.getResources().getDrawable(img);
		}

		if (settings.showCursor)
			removeCursorView(keypadContainer);

		ImageView keyImage = new KeyImageView(this, context);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = 7;
			keyImage.setLayoutParams(lp);
		}

		if (settings.charReduceRate > 0) {
			int width = (int) ((imgDrawable.getIntrinsicWidth() * (100 - settings.charReduceRate) / 100.0f) * scaleRate);
			int height = (int) ((imgDrawable.getIntrinsicHeight() * (100 - settings.charReduceRate) / 100.0f) * scaleRate);

			// Shrink the image when it is taller than the edit text.
			float h = inputEditText.getHeight();
			float fHeight = height;
			if (fHeight > h) {
				float ratio = (float) (h * 0.75 / height);
				width = (int) (width * ratio);
				height = (int) (ratio * fHeight);
			}
			keyImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		keyImage.setImageDrawable(imgDrawable);
		keypadContainer.addView(keyImage);

		if (hintImageView != null) {
			int img1 = context.getResources().getIdentifier(imagePrefix + tImg,
					TransKeyConfig.decode(""), context.getPackageName());
			Drawable hintImg = context.getResources().getDrawable(img1);
			hintImageView.setImageDrawable(hintImg);
			hintImageView.setFocusable(false);
		}

		// Mask the entered character now or after the hide timer.
		if (settings.maskImmediately) {
			refreshInputViews();
		} else {
			handler.removeCallbacks(hideRunnable);
			if (settings.inputType != 4)
				handler.postDelayed(hideRunnable, 1000 * hideTimerDelay);
		}

		// If cursor view is set, add it again after adding key image.
		if (settings.showCursor)
			addCursorView(keypadContainer, context);
	}

	/**
	 * Releases drawables in the view tree and then hints the VM to collect, because each page
	 * switch builds a whole new keypad.
	 */
	private void recycleView(View view) {
		RecycleUtils.recursiveRecycle(view);
		System.gc();
	}

	@SuppressLint("NewApi")
	private void slideUp(ViewGroup view) {
		// Runs only when animation is enabled and the keypad is not kept visible; the frame slides
		// from one full height below into place in 300 ms.
		if (useKeypadAnimation && !keepKeypadVisible) {
			AnimationSet as = new AnimationSet(true);

			Animation transAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			transAni.setDuration(300);
			as.addAnimation(transAni);

			view.startAnimation(as);
		}
	}

	@Override
	public void onKey(KeyButton key) {

		// Dispatches each key. Done checks the minimum length, cancel reports at once, -1 rebuilds
		// the keypad, symbol and back switch pages, and any other key is appended. Done and cancel
		// return before the hint update, and cancel plays no sound.
		if (key.keyCode == KeypadView.KEY_DELETE) {
			deleteLastChar();
			if (listenerEx != null) {
				listenerEx.input(1);
			}
		} else if (key.keyCode == KeypadView.KEY_SHIFT) {
			switchKeypadPage();
		} else if (key.keyCode == KeypadView.KEY_DONE) {
			// A minLength of 0 turns the check off; with minimum 4 and 3 entered, the alert shows
			// and the keypad stays open.
			if ((settings.minLength > 0) && (settings.dataLength < settings.minLength)) {
				showMinLengthAlert();
			} else {
				slideDown(keypadFrame);
				if (settings.showCursor)
					removeCursorView(keypadContainer);
				finishWithResult(null);
			}

			playKeySound(key);
			return;
		} else if (key.keyCode == KeypadView.KEY_CANCEL) {
			if (settings.showCursor)
				removeCursorView(keypadContainer);
			cancelWithError(null);
			return;
		} else if (key.keyCode == -1) {
			keypadReset = true;
			// Without sequential keys the same page is rebuilt. With sequential keys, letter pages
			// 5 and 6 switch to 7, and 7 and 8 switch back to 5.
			if (!settings.sequentialKey) {
				showKeypadType(keypadView.keypadType);
			} else if (keypadView.keypadType == 5 || keypadView.keypadType == 6) {
				showKeypadType(7);
			} else if (keypadView.keypadType == 7 || keypadView.keypadType == 8) {
				showKeypadType(5);
			}
		} else if (key.keyCode == KeypadView.KEY_SYMBOL) {
			if (settings.disableSymbol == false) {
				if (keypadView.keypadType != 9) {
					// The current page is remembered so KEY_BACK can return to it from the symbol
					// page.
					settings.previousKeypadType = keypadView.keypadType;
					showKeypadType(9);
				}
			} else {
				String message = TransKeyConfig.decode("");
				if (settings.disableSymbolMessage != null && settings.disableSymbolMessage.length() > 0) {
					message = settings.disableSymbolMessage;
				}
				if (alertTitle != null && alertTitle.length() > 0) {
					new AlertDialog.Builder(context).setTitle(alertTitle).setMessage(message)
							.setPositiveButton(Utils.decode(""), new SymbolDisabledDialogListener(this))
							.show();
				} else {
					new AlertDialog.Builder(context).setTitle(message)
							.setPositiveButton(TransKeyConfig.decode(""), new NotifyDialogListener(this)).show();
				}
			}
		} else if (key.keyCode == KeypadView.KEY_BACK) {
			// A previous page of 0 means none was stored, so back falls to the lower-case page 5.
			if (settings.previousKeypadType == 0) {
				settings.previousKeypadType = 5;
			}
			showKeypadType(settings.previousKeypadType);
		} else if (settings.disableSpace && key.keyCode == KeypadView.KEY_SPACE) {
			return;
		} else if (appendKeyInput(key)) {
			if (listenerEx != null) {
				keyCount++;
				listenerEx.input(0);
			}
		}

		playKeySound(key);

		updateInputHint();
	}

	/**
	 * Replaces the last shown character with the password image.
	 */
	final void refreshInputViews() {
		// For input types 2, 3 and 4, replaces the last child with the masked image. The cursor is
		// taken out first so the last child is a character, and it is put back only if one was
		// there. Popups are hidden in every case.
		if (settings.inputType == 2 || settings.inputType == 3 || settings.inputType == 4) {
			boolean isRemoved = false;
			if (settings.showCursor) {
				isRemoved = removeCursorView(keypadContainer);
			}

			int childCount = keypadContainer.getChildCount();
			if (childCount > 0) {
				// For type 4 the mask goes back at index childCount − 1, the position of the
				// removed view; other types append it at the end.
				if (settings.inputType == 4) {
					if (childCount >= 1) {
						keypadContainer.removeViewAt(childCount - 1);
					}
				} else {
					keypadContainer.removeViewAt(childCount - 1);
				}

				int img = context.getResources().getIdentifier(passwordImageName,
						Utils.decode(""), context.getPackageName());
				Drawable imgDrawable = context.getResources().getDrawable(img);

				ImageView keyImage = new LastCharImageView(this, context);

				if (settings.charReduceRate > 0) {
					int width = (int) ((imgDrawable.getIntrinsicWidth() * (100 - settings.charReduceRate) / 100.0f)
							* scaleRate);
					int height = (int) ((imgDrawable.getIntrinsicHeight() * (100 - settings.charReduceRate) / 100.0f)
							* scaleRate);

					float h = inputEditText.getHeight();
					float fHeight = height;
					if (fHeight > h) {
						float ratio = (float) (h * 0.75 / height);
						width = (int) (width * ratio);
						height = (int) (ratio * fHeight);
					}
					keyImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.topMargin = 7;
					keyImage.setLayoutParams(lp);
				}
				keyImage.setImageDrawable(imgDrawable);

				if (settings.inputType == 4) {
					if (childCount >= 1) {
						keypadContainer.addView(keyImage, childCount - 1);
					}
				} else {
					keypadContainer.addView(keyImage);
				}

				if (settings.showCursor) {
					if (isRemoved)
						addCursorView(keypadContainer, context);
				}
			}
		}
		hideKeypadButtons();
	}

	/**
	 * Runs once per instance. The top of the visible display frame becomes the popup offset,
	 * except that a frame with a nonzero left edge and a top above 50 px gives offset 0.
	 */
	private void updateTopOffset() {
		if (topOffsetMeasured)
			return;
		topOffsetMeasured = true;
		Rect r2 = new Rect();
		w.getDecorView().getWindowVisibleDisplayFrame(r2);
		int height = r2.top;
		if (r2.left != 0) {
			if (height > 50) {
				topOffset = 0;
			} else {
				topOffset = height;
			}
		} else {
			topOffset = height;
		}
	}

	@Override
	public void onClick(View v) {
		// The clear button does nothing until a result listener has been set.
		if ((listener == null) || (clearButton == null)) {
			return;
		}

		if (v.getId() == clearButton.getId()) {
			if (hintImageView != null) {
				hintImageView.setImageDrawable(null);
			}
			if (toast != null) {
				toast.cancel();
			}
			// The pending mask is cancelled before clearing, so it cannot act on an emptied row.
			handler.removeCallbacks(hideRunnable);
			ClearAllData();

			// ClearAllData removed the cursor along with everything else, so it is added back
			// here.
			resumeCursor();

			updateInputHint();
			if (listenerEx != null) {
				keyCount++;
				listenerEx.input(2);
			}
		}
	}

	/**
	 * Hides the keypad and clear button and sends the result Intent to listener.done. A non-empty
	 * message adds mTK_error 0 and mTK_errorMessage before the cipher extras.
	 */
	private void finishWithResult(String message) {
		slideDown(keypadFrame);

		if (keepKeypadVisible == false) {
			// The frame is set to GONE right after the slide-down animation starts, unless
			// keepKeypadVisible is set.
			keypadFrame.setVisibility(View.GONE);
		}

		if (hintImageView != null) {
			hintImageView.setImageDrawable(null);
		}
		if (clearButton != null && clearButtonEnabled != false) {
			clearButton.setVisibility(View.INVISIBLE);
		}

		if (listener != null) {
			Intent data = new Intent();
			if (message != null && message.length() > 0) {
				data.putExtra("mTK_error", 0);
				data.putExtra("mTK_errorMessage", message);
			}

			putResultExtras(data);
			listener.done(data);
		}

	}

	/**
	 * Shows the secure keypad.
	 *
	 * type for keypad.
	 *
	 * count initial value of the input counter.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int type, int count) {
		// A non-empty key already set is kept and a key is generated only when none exists, so a
		// key supplied through init or setSecureKey is used. Input is cleared before the page is
		// built.
		this.keypadType = type;
		this.keyCount = count;

		byte[] secureKey2 = cipher.getSecureKey();
		if (secureKey2 == null || secureKey2.length == 0) {
			cipher.generateSecureKey();
		}
		slideUp(this.keypadFrame);

		if (keypadFrame != null) {
			keypadFrame.setVisibility(View.VISIBLE);
		}
		if (keypadView != null) {
			keypadView.setVisibility(View.VISIBLE);
		}
		ClearAllData();
		showKeypadType(type);
		resumeCursor();
		updateInputHint();
	}

	/**
	 * Encrypts the entered key, appends it to the cipher data and shows it.
	 */
	private boolean appendKeyInput(KeyButton key) throws NullPointerException {
		// Encrypts the key into a new 16-byte block and appends it. Negative codes other than
		// space return true without storing anything. A full row returns false, showing the toast
		// only when maxLengthMessage is non-empty, and an encryption failure ends the session with
		// its message.
		if (key.keyCode < 0 && key.keyCode != KeypadView.KEY_SPACE) {
			return true;
		}

		if (settings.maxLength <= settings.dataLength) {
			if (settings.maxLengthMessage == null) {
				return false;
			}
			if (settings.maxLengthMessage.length() == 0) {
				return false;
			}
			if (toast != null) {
				toast.setText(settings.maxLengthMessage);
			} else {
				toast = Toast.makeText(context, settings.maxLengthMessage, Toast.LENGTH_LONG);
			}
			int topOffset = 0;
			// The toast rises a tenth of the keypad display height, so −192 px for a height of
			// 1920.
			topOffset -= keypadView.displaySize.height / 10;
			toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, topOffset);
			toast.show();
			hideKeypadButtons();
			return false;
		}

		byte[] temp = new byte[16];
		// The keypad type and key code are stored plus one: keypad 5, key 2 gives bytes 6 and 3.
		temp[0] = (byte) (keypadView.keypadType + 1);
		temp[1] = (byte) (key.keyCode + 1);

		if (sameKeyEncrypt) {
			try {
				SecureRandom sr = SecureRandom.getInstance(Utils.decode(""));
				byte[] randomValue = new byte[14];
				sr.nextBytes(randomValue);
				System.arraycopy(randomValue, 0, temp, 2, randomValue.length);
			} catch (NoSuchAlgorithmException e) {
				Random rd = new Random();
				byte[] randomValue = new byte[14];
				rd.nextBytes(randomValue);
				System.arraycopy(randomValue, 0, temp, 2, randomValue.length);
				e.printStackTrace();
			}
		}
		if (key.keyCode == KeypadView.KEY_SPACE) {
			// Space is always stored as bytes 6 and 37, whatever page is shown, after the random
			// filler is written.
			temp[0] = 6;
			temp[1] = 37;
		}

		byte[] data = null;
		try {
			data = cipher.encryptData(temp, 16);

			if (settings.dataLength > 0) {
				// The array grows by one block: with 3 blocks stored, a 64-byte array gets the old
				// 48 bytes and then the new 16.
				byte[] temp2 = new byte[(settings.dataLength + 1) * 16];
				System.arraycopy(settings.cipherData, 0, temp2, 0, settings.cipherData.length);
				System.arraycopy(data, 0, temp2, settings.cipherData.length, data.length);
				settings.cipherData = temp2;
			} else {
				settings.cipherData = data;
			}

			// dataLength counts blocks, so cipherData always holds dataLength × 16 bytes.
			settings.dataLength++;
		} catch (Exception e) {
			finishWithResult(e.getMessage());
			if (Global.debug)
				Log.d(TransKeyConfig.decode(""), e.getStackTrace().toString());
			return false;
		}

		playClickSound(key);
		// The shown character is random and independent of the key; only its count matters to
		// dummyData.
		char c = randomKeyChar(key.keyCode);
		// The dummy string only tracks the input length.
		settings.dummyData += c;

		if (settings.inputType != 0 && settings.inputType != 2 && settings.inputType != 4
				&& settings.inputType != 3) {
			addMaskedChar(key);
		} else {
			addKeyImage(key);
		}

		// Return to the lower-case keypad after one upper-case key.
		if (settings.useShiftOption && !shiftActive) {
			if (keypadView.keypadType == 6) {
				showKeypadType(5);
			} else if (keypadView.keypadType == 8) {
				showKeypadType(7);
			}
		}
		return true;
	}

	/**
	 * Removes the last shown view and the last cipher block. Both branches handle views the same
	 * way: the cursor and its placeholder are taken out, the last character view is removed, and
	 * the cursor is re-added. On empty input no data is removed.
	 */
	private void deleteLastChar() {
		if (settings.inputType != 0 && settings.inputType != 2 && settings.inputType != 3) {
			handler.removeCallbacks(hideRunnable);

			if (this.settings.showCursor) {
				removeCursorView(keypadContainer);
			}

			int childCount = keypadContainer.getChildCount();
			if (childCount > 0) {
				keypadContainer.removeViewAt(childCount - 1);
				if (settings.showCursor)
					addCursorView(keypadContainer, context);
				scrollInputToEnd();
			} else if (childCount == 0)
				if (settings.showCursor)
					addCursorView(keypadContainer, context);

		} else {
			handler.removeCallbacks(hideRunnable);

			if (settings.showCursor)
				removeCursorView(keypadContainer);

			int childCount = keypadContainer.getChildCount();
			if (childCount > 0) {
				keypadContainer.removeViewAt(childCount - 1);
				if (settings.showCursor)
					addCursorView(keypadContainer, context);
				scrollInputToEnd();
			} else if (childCount == 0)
				if (settings.showCursor)
					addCursorView(keypadContainer, context);
		}

		if (settings.dummyData.length() > 0) {
			try {
				// Keeps all but the last block: 3 blocks become the first 32 bytes.
				if (settings.dataLength > 1) {
					byte[] temp = new byte[(settings.dataLength - 1) * 16];

					System.arraycopy(settings.cipherData, 0, temp, 0, (settings.dataLength - 1) * 16);

					settings.cipherData = temp;
					settings.dataLength--;
				} else {
					settings.cipherData = null;
					settings.dataLength = 0;
				}
			} catch (Exception e) {
				finishWithResult(e.getMessage());
				if (Global.debug)
					Log.d(TransKeyConfig.decode(""), e.getStackTrace().toString());
				return;
			}

			// dummyData shrinks with the blocks, so its length keeps matching dataLength.
			settings.dummyData = settings.dummyData.substring(0, settings.dummyData.length() - 1);
		}
		if (hintImageView != null) {
			hintImageView.setImageDrawable(null);
		}
	}

	/**
	 * Adds a masked placeholder for the entered character.
	 */
	private void addMaskedChar(KeyButton k) {
		// Adds an empty text view sized from the edit text's font as the placeholder for a typed
		// character. The hint image shows the masked image, and the hide timer restarts unless
		// masking is immediate or the input type is 4.
		if (settings.showCursor)
			removeCursorView(keypadContainer);

		MaskedTextView t = new MaskedTextView(this, context);
		t.setText("");
		t.setTextColor(Color.BLACK);

		float textSz = inputEditText.getTextSize();
		// Text size follows the same reduction as images: 40 px at rate 40 and scaleRate 1.0 gives
		// 24 px.
		if (settings.charReduceRate > 0)
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSz * (100 - settings.charReduceRate) / 100.0f) * scaleRate);
		else
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSz);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 3-unit right margin scaled by scaledDensity separates adjacent placeholders.
		lp.rightMargin = (int) (3 * scaledDensity);
		t.setLayoutParams(lp);
		keypadContainer.addView(t);

		int img = context.getResources().getIdentifier("transkey_input_password",
				TransKeyConfig.decode(""), context.getPackageName());
		Drawable imgDrawable = context.getResources().getDrawable(img);

		if (hintImageView != null) {
			hintImageView.setImageDrawable(imgDrawable);
			hintImageView.setFocusable(false);
		}
		// If a cursor view is set, add it again after masking adding.
		if (settings.showCursor)
			addCursorView(keypadContainer, context);

		hideKeypadButtons();
		if (!settings.maskImmediately) {
			handler.removeCallbacks(hideRunnable);

			if (settings.inputType != 4)
				handler.postDelayed(hideRunnable, 1000 * hideTimerDelay);
		}
	}

	/**
	 * Shift moves lower-case pages 5 and 7 to upper-case 6 and 8. With the shift option, shift on
	 * an upper page first sets the lock and rebuilds the same page; a second shift clears it and
	 * returns to lower case. Other pages ignore shift.
	 */
	private void switchKeypadPage() {
		switch (keypadView.keypadType) {
		case 5:
			showKeypadType(6);
			break;
		case 6:
			if (settings.useShiftOption) {
				if (shiftActive == false) {
					shiftActive = true;
					showKeypadType(6);
				} else {
					shiftActive = false;
					showKeypadType(5);
				}
			} else {
				showKeypadType(5);
			}

			break;
		case 7:
			showKeypadType(8);
			break;
		case 8:
			if (settings.useShiftOption) {
				if (shiftActive == false) {
					shiftActive = true;
					showKeypadType(8);
				} else {
					shiftActive = false;
					showKeypadType(7);
				}
			} else {
				showKeypadType(7);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the cursor view and the placeholder after it.
	 */
	private boolean removeCursorView(LinearLayout layout) {
		// Removes the first CursorView and the view right after it, the invisible placeholder that
		// addCursorView adds, and reports whether a cursor was found. getChildAt returns null past
		// the last index, so a trailing cursor is removed alone.
		int childCount = layout.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View v = layout.getChildAt(i);
			View nextView = layout.getChildAt(i + 1);

			if (v instanceof CursorView) {
				layout.removeView(v);
				if (nextView != null)
					layout.removeView(nextView);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the hash of the cipher data followed by the cipher data.
	 *
	 * @return hex string, or null when nothing was entered
	 */
	public String getCipherDataEx() {
		// Same hash-plus-data format as getCipherDataExWithPadding but without dummy padding, and
		// it returns null instead of an empty string when nothing was entered.
		StringBuffer cipherEx = null;

		if (settings.dummyData.length() > 0) {
			String data = TransKeyCipher.asHexString(settings.cipherData);

			byte[] secureKey = cipher.getSecureKey();
			String temp = TransKeyCipher.asHexString(CipherUtils.hash(data.toLowerCase(), secureKey, 16));

			cipherEx = new StringBuffer();
			cipherEx.append(temp);
			cipherEx.append(data);
		}

		return (cipherEx != null) ? cipherEx.toString() : null;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void updateInputHint() {
		if (settings.dataLength == 0) {
			if (inputEditText != null) {
				inputEditText.setHint(settings.hint);
				inputEditText.setContentDescription(settings.hint);
			}

			if (clearButton != null && clearButtonEnabled != false) {
				clearButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (inputEditText != null) {
				inputEditText.setHint("");
				inputEditText.setContentDescription(settings.hint);
			}
			if (clearButton != null && clearButtonEnabled != false) {
				clearButton.setVisibility(View.VISIBLE);
			}
		}

		if (settings.maxLength < settings.dataLength) {
			return;
		} else {
			updateSpaceKey();
		}
	}

	@SuppressLint("NewApi")
	private void slideDown(ViewGroup view) {
		// Mirror of slideUp: moves the frame from its place to one full height below in 300 ms.
		if (useKeypadAnimation && !keepKeypadVisible) {
			AnimationSet as = new AnimationSet(true);

			Animation transAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

			transAni.setDuration(300);
			as.addAnimation(transAni);

			view.startAnimation(as);
		}
	}

	/**
	 * Return the length of input characters.
	 */
	public int getInputLength() {
		return settings.dataLength;
	}

	/**
	 * Reads two hex digits per byte, so "0aff" gives {10, -1}. An odd-length string throws
	 * StringIndexOutOfBoundsException on its last digit.
	 */
	public byte[] toByteArray(String hexString) {
		int l = hexString.length();
		byte[] bytes = new byte[l / 2];
		for (int i = 0; i < l; i += 2)
			bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
					+ Character.digit(hexString.charAt(i + 1), 16));

		return bytes;
	}

	/**
	 * Adds the cursor view followed by an invisible placeholder image.
	 */
	private void addCursorView(LinearLayout layout, Context context) {
		// Adds a 2 px wide cursor at full row height, followed by an invisible placeholder sized
		// like a masked character; removeCursorView later removes both together.
		CursorView cv = new CursorView(context);

		cv.setLayoutParams(new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(cv);

		int imgID = this.context.getResources().getIdentifier(passwordImageName, Utils.decode(""),
				this.context.getPackageName());
		Drawable img = this.context.getResources().getDrawable(imgID);

		ImageView emptyImageView = new ImageView(context);
		emptyImageView.setImageDrawable(img);
		if (settings.charReduceRate > 0) {
			int width = (int) ((img.getIntrinsicWidth() * (100 - settings.charReduceRate) / 100.0f) * scaleRate);
			int height = (int) ((img.getIntrinsicHeight() * (100 - settings.charReduceRate) / 100.0f) * scaleRate);

			float h = inputEditText.getHeight();
			float fHeight = height;
			if (fHeight > h) {
				float ratio = (float) (h * 0.75 / height);
				width = (int) (width * ratio);
				height = (int) (ratio * fHeight);
			}
			emptyImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		}

		emptyImageView.setVisibility(View.INVISIBLE);
		layout.addView(emptyImageView);
	}

	/**
	 * Looks up the four popup backgrounds by name; a missing name makes getDrawable throw
	 * Resources.NotFoundException.
	 */
	private void loadKeypadDrawables() {
		String packageName = context.getPackageName();

		int cancel_id_normal = r.getIdentifier(TransKeyConfig.decode(""), Utils.decode(""), packageName);
		cancelDrawable = r.getDrawable(cancel_id_normal);

		int popup_shift_id = r.getIdentifier(TransKeyConfig.decode(""), Utils.decode(""), packageName);
		shiftDrawable = r.getDrawable(popup_shift_id);

		int popup_normal_id = r.getIdentifier(TransKeyConfig.decode(""), Utils.decode(""), packageName);
		defaultDrawable = r.getDrawable(popup_normal_id);

		int popup_space_id = r.getIdentifier(TransKeyConfig.decode(""), Utils.decode(""), packageName);
		spaceDrawable = r.getDrawable(popup_space_id);
	}

	/**
	 * Adds a masked placeholder for every character already entered.
	 */
	private void addMaskedChars() {
		// Adds one masked placeholder per character in dummyData, then a single cursor after all
		// of them.
		if (settings.dummyData.length() > 0) {
			for (int i = 0; i < settings.dummyData.length(); i++) {
				MaskedCharTextView t = new MaskedCharTextView(this, context);
				t.setText("");
				t.setTextColor(Color.BLACK);

				float textSz = inputEditText.getTextSize();
				if (settings.charReduceRate > 0)
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSz * (100 - settings.charReduceRate) / 100.0f) * scaleRate);
				else
					t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSz);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.rightMargin = (int) (3 * scaledDensity);
				t.setLayoutParams(lp);

				keypadContainer.addView(t);

				int img = context.getResources().getIdentifier("transkey_input_password", Utils.decode(""),
						context.getPackageName());
				Drawable imgDrawable = context.getResources().getDrawable(img);

				if (hintImageView != null) {
					hintImageView.setImageDrawable(imgDrawable);
					hintImageView.setFocusable(false);
				}
			}

			if (settings.showCursor) {
				addCursorView(keypadContainer, context);
			}
		}
	}

	/**
	 * Releases any earlier pool first. If the sound resource is not found, soundId stays 0 and
	 * playKeySound stays silent.
	 */
	private void loadSound(Context context) {
		if (soundPool != null)
			soundPool.release();
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		int soundResId = this.context.getResources().getIdentifier(Utils.decode(""),
				TransKeyConfig.decode(""), context.getPackageName());
		if (soundResId != 0) {
			soundId = soundPool.load(context, soundResId, 1);
		}
	}

	private boolean hasCursorView(LinearLayout layout) {
		int childCount = layout.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View v = layout.getChildAt(i);
			if (v instanceof CursorView) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of finishWithResult that calls listener.cancel. The result Intent still carries the
	 * current cipher extras and key.
	 */
	private void cancelWithError(String message) {
		slideDown(keypadFrame);

		if (keepKeypadVisible == false) {
			keypadFrame.setVisibility(View.GONE);
		}

		if (hintImageView != null) {
			hintImageView.setImageDrawable(null);
		}
		if (clearButton != null && clearButtonEnabled != false) {
			clearButton.setVisibility(View.INVISIBLE);
		}

		if (listener != null) {
			Intent data = new Intent();

			if (message != null && message.length() > 0) {
				data.putExtra("mTK_error", 0);
				data.putExtra("mTK_errorMessage", message);
			}

			putResultExtras(data);
			listener.cancel(data);
		}
	}

	/**
	 * It returns a randomly selected printable character.
	 */
	private char randomKeyChar(int key) {
		// nextInt(93) yields 0 to 92, so the character lies between 33 ('!') and 125 ('}'). A
		// missing algorithm returns char 0, which is still appended, so the length count stays
		// correct.
		int num = 0;
		try {
			SecureRandom rd = SecureRandom.getInstance(Utils.decode(""));
			num = rd.nextInt(93);
		} catch (NoSuchAlgorithmException e) {
			if (Global.debug)
				Log.d(TransKeyConfig.decode(""), e.getStackTrace().toString());
			return 0;
		}

		return (char) (num + 33);
	}

	/**
	 * On every page except the numeric one, the space key stops taking clicks once dataLength
	 * reaches maxLength.
	 */
	private void updateSpaceKey() {
		if (keypadView == null)
			return;
		if (settings == null)
			return;
		if ((keypadView.keypadType != 4) && (settings.maxLength == settings.dataLength)) {
			KeyButton k = keypadView.getSpaceKey();
			if (k != null) {
				k.setClickable(false);
			}
		} else {
			KeyButton k = keypadView.getSpaceKey();
			if (k != null) {
				k.setClickable(true);
			}
		}
	}

	/**
	 * Pairs with resumeCursor; each resumeCursor adds another cursor, so calls should alternate
	 * with this one.
	 */
	public void pauseCursor() {
		if (settings.showCursor) {
			removeCursorView(keypadContainer);
		}
	}

	/**
	 * Takes the cursor out before cancelling so the reported state has no cursor views.
	 */
	public void cancel() {
		if (settings.showCursor) {
			removeCursorView(keypadContainer);
		}

		cancelWithError(null);
	}

	@Override
	public void onDrawPopup(KeyButton k) {

		// The offset is measured before the first popup; earlier popups are hidden, and none are
		// shown for a null key or a full row.
		updateTopOffset();
		hideKeypadButtons();

		if (k == null) {
			return;

		}

		if (settings.maxLength <= settings.dataLength) {
			return;
		}

		String tImg = null;
		int img;

		currentImageName = tImg = ITranskeyCommon.getKeyImageName(keypadView.keypadType, k.keyCode);

		img = r.getIdentifier(tImg, TransKeyConfig.decode(""), context.getPackageName());

		drawPopupButtons(img, k);
	}

	/**
	 * Shows the secure keypad.
	 *
	 * type for keypad.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int type) {
		// Same as showKeypad(type, count) but leaves keyCount unchanged.
		this.keypadType = type;

		byte[] secureKey2 = cipher.getSecureKey();
		if (secureKey2 == null || secureKey2.length == 0) {
			cipher.generateSecureKey();
		}
		slideUp(this.keypadFrame);

		if (keypadFrame != null) {
			keypadFrame.setVisibility(View.VISIBLE);
		}
		if (keypadView != null) {
			keypadView.setVisibility(View.VISIBLE);
		}
		ClearAllData();
		showKeypadType(type);
		resumeCursor();
		updateInputHint();
	}

	/**
	 * Public delete, which unlike the delete key path also lowers keyCount when listenerEx is set.
	 */
	public void BackSpace() {
		deleteLastChar();
		if (listenerEx != null) {
			keyCount--;
			listenerEx.input(1);
		}
	}

	public void setHeightOnKeypress(int heightOnKeypress) {
		if (Global.debug)
			Log.d(Utils.decode(""), TransKeyConfig.decode("")
					+ heightOnKeypress + Utils.decode("") + this);
		this.heightOnKeypress = heightOnKeypress;
	}

	/**
	 * The custom sound plays only with playButtonSound, and playClickSound plays the system click
	 * only without it, so each key gets one of the two.
	 */
	private void playKeySound(KeyButton key) {
		if (this.settings.playButtonSound) {
			if (Global.debug)
				Log.d(Utils.decode(""), TransKeyConfig.decode(""));
			if (soundId != 0)
				soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
	}

	private int getHeightOnKeypress() {
		return heightOnKeypress;
	}

	/**
	 * Popups are hidden, not removed, so drawPopupButtons can find them again by tag.
	 */
	private void hideKeypadButtons() {
		View v = null;
		int childCount = keypadLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			v = keypadLayout.getChildAt(i);
			v.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Derives 16 bytes from the key with an empty salt and 1024 iterations.
	 */
	public byte[] generateKey(byte[] secureKey) throws Exception {
		return KeyDeriver.deriveKey(TransKeyConfig.decode(""), secureKey, new byte[] {}, 1024, 16);
	}

	/**
	 * Updates the hint and max-length message at run time and redraws the hint state at once.
	 */
	public void setOption(String hint, String error) {
		settings.hint = hint;
		settings.maxLengthMessage = error;
		updateInputHint();
	}

	/**
	 * Removing all views drops the cursor as well, so callers that show a cursor call resumeCursor
	 * afterwards.
	 */
	public void ClearAllData() {
		int childCount = keypadContainer.getChildCount();

		// This resets the mask text view and cursor.
		if (childCount > 0) {
			keypadContainer.removeAllViews();
		}

		settings.cipherData = null;
		settings.dataLength = 0;
		settings.dummyData = "";
		updateInputHint();
	}

	private void playClickSound(KeyButton key) {
		if (this.settings.playButtonSound == false) {
			if (Global.debug)
				Log.d(TransKeyConfig.decode(""), Utils.decode(""));
			// The system click sound is used only when the custom sound is off.
			key.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}

	/**
	 * Shows the keypad again after the orientation has changed.
	 */
	@SuppressLint("NewApi")
	public void showKeypad_changeOrientation() {
		// Does nothing unless the keypad is on screen. Input is not cleared, so entered characters
		// survive while the stored page is rebuilt for the new orientation.
		if (!isShown()) {
			return;
		}

		byte[] secureKey2 = cipher.getSecureKey();
		if (secureKey2 == null || secureKey2.length == 0) {
			cipher.generateSecureKey();
		}

		if (keypadFrame != null) {
			keypadFrame.setVisibility(View.VISIBLE);
		}

		showKeypadType(keypadType);
		updateInputHint();
	}

	/**
	 * Returns the cipher data as a hex string.
	 *
	 * @return hex string, or null when nothing was entered
	 */
	public String getCipherData() {
		String result = null;

		// Hex of the raw cipher blocks with no hash, or null when nothing was entered.
		if (settings.dummyData.length() > 0) {
			result = TransKeyCipher.asHexString(settings.cipherData);
		}

		return result;
	}

	public void setReArrangeKeapad(boolean b) {
		// Stored and written through at once, so the next page build uses the new value.
		reArrangeKeypad = b;
		Utils.setReArrangeKeypad(context, reArrangeKeypad);
	}

	/**
	 * Derives a 16 byte key from the given key and salt.
	 *
	 * @param secureKey source key
	 * @param extra_salt salt
	 * @param Pbkdf_initalVector iteration count
	 * @return key
	 */
	public byte[] generateKey(byte[] secureKey, byte[] extra_salt, int Pbkdf_initalVector) throws Exception {
		return KeyDeriver.deriveKey(Utils.decode(""), secureKey, extra_salt, Pbkdf_initalVector, 16);
	}

	public int getCurrentIdx() {
		return keyCount;
	}

	private String getKeypadLayoutName() {
		String layoutName = ITranskeyCommon.getLayoutName(context);

		return layoutName;
	}

	/**
	 * key input completed.
	 */
	public void done() {
		finishWithResult(null);
	}

	/**
	 * secure keypad shown or not.
	 *
	 * boolean true : show, false : hide
	 */
	public boolean isShown() {
		if (keypadView != null) {
			return keypadView.isShown();
		} else {
			return false;
		}
	}

	final void scrollInputToEnd() {
		scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
	}

	public void setSecureKey(byte[] secureKey) {
		cipher.setSecureKey(secureKey);
	}

	public byte[] getSecureKey() {
		return cipher.getSecureKey();
	}

	/**
	 * Needs a built keypad; it throws NullPointerException before the first showKeypad.
	 */
	public int getCurrentKeypadHeight() {
		return keypadView.rootLayout.getHeight();
	}

	public void setTransKeyListener(ITransKeyActionListener listener) {
		this.listener = listener;
	}

	public void resumeCursor() {
		if (settings.showCursor) {
			addCursorView(keypadContainer, context);
		}
	}

	/**
	 * Releases the keypad views when they are no longer needed.
	 */
	public void clearKeypad() {
		// Frees the current keypad view's resources; the view cannot be shown again and showKeypad
		// must build a new one.
		recycleView(keypadView);
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx listenerEx) {
		this.listenerEx = listenerEx;
	}

}
