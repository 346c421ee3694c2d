/*
 * Runs a secure keypad inside a dialog: typed keys never appear as plain text in the field, only
 * as one 16-byte encrypted block per character plus a random dummy character and a placeholder
 * view. init reads the settings from an Intent and builds the config and cipher, so it must run
 * before showKeypad; showKeypad works out the keypad width and calls show, which runs onCreate
 * (layout and buttons) and onStart (clears input and builds the keypad view). Key presses arrive
 * through onKey and change three parts of config that are kept in step: cipherData, dataLength and
 * dummyData. The children of inputLayout change with them. Completing or cancelling dismisses the
 * dialog and reports to the listener through an Intent that fillResult fills with the hex-encoded
 * blocks, keyed hashes and the secure key.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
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

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Receives keypad events through IKeypadActionListener.onKey and clicks on the clear-all button
 * through View.OnClickListener.onClick.
 */
public class TransKeyDialog extends Dialog implements View.OnClickListener, IKeypadActionListener {
    private static final String TAG = "TransKeyCtrl";
    
    private Context 	context;
    Resources resources;
   
    /**
     * Holds one child view per entered character; when the cursor is shown, it also holds a cursor
     * pair at its end.
     */
    private LinearLayout	inputLayout;
    /**
     * Used for the hint text and as a size reference: its height caps the character images and its
     * text size sets the masked text size.
     */
    private EditText		inputEdit;
    private HorizontalScrollView scrollView;

    /**
     * Holds only the current keypad view; createKeypad empties it and adds the new view on every
     * keypad switch.
     */
    private FrameLayout	keypadContainer;
    private KeypadViewDialog	keypadView;

    /**
     * The Handler is bound to the thread that built the dialog, so hideRunnable runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted after a character is shown; when it runs, it swaps the last visible character image
     * for the masked image.
     */
    private Runnable hideRunnable = new hideTimerTask(this);

    /**
     * Created in readIntent, so it is null until init has run; showKeypad and onCreate dereference
     * it.
     */
    private TransKeyCipher cipher;
    /**
     * listener gets done or cancel with the result Intent; listenerEx gets input codes 0
     * (character added), 1 (delete) and 2 (clear all); dialogListener gets onViewCreated.
     */
    ITransKeyActionListener listener;
    ITransKeyActionListenerEx listenerEx;
    TransKeyDialogListener dialogListener;
    
    /**
     * Static drawable name of the masked character image, shared by every instance.
     */
    static String inputPasswordResName = "transkey_input_password";

    /**
     * The layout depends on keypadType, so showKeypad must store the type before show() triggers
     * this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(keypadType == 4 ? resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()) : resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
    	
    	int skinResID = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    	View sub = findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
    	sub.setBackgroundResource(skinResID);
    	
    	// initViews must come before setupInput, which writes to inputEdit and inputLayout.
    	initViews();
    	
    	setupInput();
    	
    	// Covers the case where readIntent set a null or empty key (cryptType 1 with no key
    	// extra); a fresh key is generated instead.
    	byte[] key = cipher.getSecureKey();
    	if(key == null || key.length == 0){
    		cipher.generateSecureKey();
   	  	}

    	// The navigation buttons are optional in the layout, so every use is null-checked.
    	cancelButton = findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));

    	if(cancelButton != null) {
    		// cancelEnabled and completeEnabled default to false, so the buttons stay hidden
    		// unless the setters were called before show.
    		cancelButton.setEnabled(cancelEnabled);

    		if(cancelEnabled == false)
    			cancelButton.setVisibility(View.INVISIBLE);
    		else
    			cancelButton.setVisibility(View.VISIBLE);
    		
    		cancelButton.setOnClickListener(cancelListener);
    	}

    	completeButton = findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));

    	if(completeButton != null) {
    		completeButton.setEnabled(completeEnabled);

    		if(completeEnabled == false)
    			completeButton.setVisibility(View.INVISIBLE);
    		else
    			completeButton.setVisibility(View.VISIBLE);
    		
    		completeButton.setOnClickListener(completeListener);
    	}

    	// With both buttons off, the whole bar is set to GONE so it takes no space; INVISIBLE on
    	// the single buttons keeps their space.
    	if(completeEnabled == false && cancelEnabled == false) {
    		RelativeLayout buttons = (RelativeLayout)findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
    		if(buttons != null) {
    			buttons.setVisibility(View.GONE);
    		}
    	}
    	
    	// Button images depend on the keypad language.
    	switch(config.language) {
		// Each language case swaps in its own background images for both buttons; language 0 and
		// any value outside 1-7 keep the layout's images.
		case 1:
    		if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
    		break;
		case 2:
			if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
			break;
		case 3:
			if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
			break;
		case 4:
			if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
			break;
		case 5:
			if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
    		break;
		case 6:
			if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
			break;
		case 7:
			if (completeButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			completeButton.setBackgroundResource(btnResId);
    		}
    		if (cancelButton != null) {
    			int btnResId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    			cancelButton.setBackgroundResource(btnResId);
    		}
			break;
		default:
			break;
    	}
 
    	// The listener is called last, after every view is wired, so it can change the finished
    	// view tree.
    	int vtkViewID = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
    	if (dialogListener != null) {
    		dialogListener.onViewCreated(this, findViewById(vtkViewID));
    	}
    }
    
    /**
     * Reports whether the keypad view is visible, not whether the dialog is showing; isShowKeypad
     * reports the dialog.
     */
    public boolean isShown() {
    	if (keypadView != null)
    		return keypadView.isShown();
    	return false;
    }

    public TransKeyDialog(Context context) {
    	super(context);
    	this.context = context;
    	resources = context.getResources();
    	// scaledDensity is captured here because readIntent runs before any view exists and uses
    	// it to turn dp margins into pixels.
    	scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    }


    /**
     * Runs on every show, so each showing starts with empty input and a newly built keypad.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(keypadView!=null)keypadView.setVisibility(View.VISIBLE);
        ClearAllData();
        createKeypad(keypadType, keypadWidth);
        // When the keypad reports a positive width, the frame gets that width plus the erase area
        // on both sides; for example, a keypad of 900 px and an erase area of 20 px give 940 px.
        // Otherwise the width from showKeypad is used.
        if((int)this.keypadView.getKeypadWidth() > 0) {
        	int resID = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
        	int eraseArea = (int) resources.getDimension(resID);
        	int vienResID = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
        	View v = findViewById(vienResID);
        	v.setLayoutParams(new FrameLayout.LayoutParams((int)this.keypadView.getKeypadWidth() + (eraseArea * 2), FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        else {
        	int vienResID = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());
        	View v = findViewById(vienResID);
            v.setLayoutParams(new FrameLayout.LayoutParams(keypadWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
        }        

        //설정된 라벨을 보여줌.
    	TextView labelView = (TextView) findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
    	// The label view is optional in the layout.
    	if (labelView != null)
    		labelView.setText(config.label);
        
        // The cursor is added after the input was cleared, so it sits alone in the empty field
        // before updateHint sets the hint.
        resumeCursor();
        updateHint();
        
        // The input is cleared once more when the keypad view reports it is not supported.
        if(!keypadView.isSupported()){
        	ClearAllData();
        }
    }
    
    /**
     * Sets closing before the cancel report so that cancelWithMessage also wipes the entered data.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	if (config.showCursor) {
            removeSeparator(inputLayout);
        }
    	closing = true;
        dismiss();
        cancelWithMessage(null);
    }
    
    /**
     * Order matters: the cursor pair is removed and the last character masked before the pending
     * timer is cancelled, so nothing touches the views after the result is built. fillResult reads
     * config while the data is still there. The data is not cleared here. With no listener,
     * nothing is reported.
     */
    private void finishWithResult(String error) {
    	if (config.showCursor) {
            removeSeparator(inputLayout);
        }
        // 남겨진 Dummy를 제거한다.
        replaceLastDummy();
        handler.removeCallbacks(hideRunnable);
        if(clearButton != null && clearEnabled)
        	clearButton.setVisibility(View.INVISIBLE);
        if (listener != null) {
            Intent intent = new Intent();
            // Error extras are added only for a non-empty message, as happens when encryption
            // fails in handleCharKey or removeLastChar.
            if (error != null && error.length() > 0) {
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", error);
            }
            fillResult(intent);
            // 처리 종료
            listener.done(intent);
        }
        
    }
    
    /**
     * 취소 또는 에러를 처리한다.
     * @param error 에러 메시지
     */
    private void cancelWithMessage(String error) {
        if (config.showCursor) {
        	removeSeparator(inputLayout);
        }
        handler.removeCallbacks(hideRunnable);
        if(clearButton != null && clearEnabled)
        	clearButton.setVisibility(View.INVISIBLE);
        // 처리 종료 콜백을 호출한다.
        if (listener != null) {
        	Intent intent = new Intent();
        	if (error != null && error.length() > 0) {
        		intent.putExtra("mTK_error", 0);
        		intent.putExtra("mTK_errorMessage", error);						
        	}
        	listener.cancel(intent);
        }
        if (closing) {
        	ClearAllData();
        }
    }
    
    /**
     * The listener must be set before the dialog finishes, or the result is dropped.
     */
    public void setTransKeyListener(ITransKeyActionListener listener) {
        this.listener = listener;
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
    	this.listenerEx = listener;
    }    

    public void setTransKeyDialogListener(TransKeyDialogListener listener){
    	this.dialogListener = listener;
    }
    
    /**
     * Must run before showKeypad, since it creates config and the cipher that the show path uses.
     */
    public void init(Intent intent) {
    	// Intent에서 키보드 기본 설정값을 읽어낸다.
    	readIntent(intent);

    	// 설정된 경우 화면 캡쳐를 금지한다.
    	if (preventCaptureEnabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    	}
    }

    @Override
    protected void onStop() {
  	  super.onStop();
    }
    
    /**
     * Called from onCreate once the views exist; it applies the text size, draws any existing
     * input and keeps the keypad hidden until onStart shows it.
     */
    @SuppressWarnings("deprecation")
	private void setupInput() {
        // 보안입력필드 clear
        ClearAllData();
    	
    	 // 입력창 글자 크기 변경
        if(config.hintTextSize > 0)
        	inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.hintTextSize);
        
        // 기존 암호화데이터가 있으면 화면에 표시한다.
        if (config.dummyData.length() > 0) {
            // Input types 0, 2, 3 and 4 draw character images; type 1 draws masked text views.
            if (config.inputType == 0 || config.inputType == 2 || config.inputType == 3 || config.inputType == 4)
                addPasswordImages();
            else
            	addKeyTexts();
        }
        
        if(keypadView!=null)keypadView.setVisibility(View.INVISIBLE);
        
        // 클릭음 리소스 초기화
        if (config.playButtonSound)
        	initSoundPool(context);
    }

    /**
     * 암호화 데이터를 Intent에 채운다.
     */
    private void fillResult(Intent intent) {
        if (config.dummyData.length() > 0) {
        	// 암호화 데이터를 결과에 채운다.
            // cipherData
            String cip = TransKeyCipher.asHexString(config.cipherData);
            intent.putExtra("mTK_cipherData", cip);
            byte[] sKey = cipher.getSecureKey();
            // The hash is taken over the lower-cased hex text and keyed with the secure key; the
            // extended value is hash hex followed by cipher hex.
            String hash = TransKeyCipher.asHexString(CipherUtils.hash(cip.toLowerCase(), sKey, 16));
            intent.putExtra("mTK_cipherDataEx", hash + cip);

            int addDdata = 0;
            // Pads the result to maxLength characters with filler blocks; for example, maxLength
            // 16 and dataLength 10 add 6 blocks. No padding is added when the input is already
            // full or empty.
            if (config.dataLength > 0 && config.dataLength < config.maxLength) {
            	// Pad up to maxLength with encrypted filler blocks
            	addDdata = config.maxLength - config.dataLength;            	
            	for (int i=0; i < addDdata; i++) {
            		// Filler blocks carry zero in both header bytes, where a typed block carries
            		// keypad type + 1 and key code + 1.
            		byte[] addPadd = new byte[16];
            		addPadd[0] = 0x00;
            		addPadd[1] = 0x00;

                    // Random filler after the two header bytes
                    SecureRandom secureRandom;
                    try {
                        // If the named SecureRandom algorithm is not available, the default
                        // SecureRandom fills the same 14 bytes instead.
                        secureRandom = SecureRandom.getInstance(StringDecoder.decode(""));
                        byte rndBytes[] = new byte[14];
                        secureRandom.nextBytes(rndBytes);
                        System.arraycopy(rndBytes, 0, addPadd, 2, rndBytes.length);
                    } catch (NoSuchAlgorithmException e) {
                        SecureRandom random = new SecureRandom();
                        byte rndBytes[] = new byte[14];
                        random.nextBytes(rndBytes);
                        System.arraycopy(rndBytes, 0, addPadd, 2, rndBytes.length);
                        e.printStackTrace();
                    }

                    // The filler is encrypted with the same cipher and key as the typed
                    // characters, and its hex is appended after them.
                    byte[] cipherBuf = cipher.encryptData(addPadd, 16);
                    cip = cip + Utils.byteArrayToHex(cipherBuf);
            	}
            }
            // The hash is computed again over the padded text; when no padding was added, it
            // matches the unpadded extended value.
            String hash1 = TransKeyCipher.asHexString(CipherUtils.hash(cip.toLowerCase(), sKey, 16));
            intent.putExtra("mTK_cipherDataExPadding", hash1 + cip);

            // dummyData
            intent.putExtra("mTK_dummyData", config.dummyData);
            // secureKey
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            // dataLength
            intent.putExtra("mTK_dataLength", config.dataLength);
            // secureData
            intent.putExtra("mTK_secureData", StringDecoder.decode("") + TransKeyCipher.asHexString(cipher.getSecureKey()) + TransKeyCipher.asHexString(config.cipherData));

            // With extraFlag 1, the common key and its hash-prefixed form are added as well, keyed
            // with the same secure key.
            if (config.extraFlag == 1) {
            	String combined = getCommonKey();
            	String hash2 = TransKeyCipher.asHexString( CipherUtils.hash(combined.toLowerCase(), sKey, 16));
            	String combineddata = hash2 + combined;
            	intent.putExtra("", combined);
            	intent.putExtra("", combineddata);
            	return;
            }
        } else {
        	// 빈 데이터를 결과에 채운다.
            intent.putExtra("mTK_cipherData", "");

            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dummyData", "");
            intent.putExtra("mTK_dataLength", 0);
            intent.putExtra("mTK_secureData", "");
            intent.putExtra("mTK_cipherDataEx", "");
            if (config.extraFlag == 1) {
            	byte[] sKey = cipher.getSecureKey();
            	String combined = getCommonKey();
            	String hash2 = TransKeyCipher.asHexString( CipherUtils.hash(combined.toLowerCase(), sKey, 16));
            	String combineddata = hash2 + combined;
            	intent.putExtra("", combined);
            	intent.putExtra("", combineddata);
        	}
        }
    }    

    /**
     * 가장 최근에 추가된 이미지를 더미데이터로 변경한다.
     */
    final void replaceLastDummy() {	
    	if (config.inputType != 2 && config.inputType != 3 && config.inputType != 4)
            return;

        
        boolean hasSeparator = false;
        if (config.showCursor) {
            hasSeparator = removeSeparator(inputLayout);
        }
        

        int	count = inputLayout.getChildCount();
        
        if (count > 0) {
        	if (config.inputType == 4) {
        		if(count >= 1) {
        			inputLayout.removeViewAt(count - 1);
        		}
        	} else {
        		inputLayout.removeViewAt(count - 1);
        	}        	
        	int resourceId = context.getResources().getIdentifier(inputPasswordResName, StringDecoder.decode(""), context.getPackageName());
        	Drawable d = context.getResources().getDrawable(resourceId);
        	ImageView iv = new ClearedImageView(this, context);            
            // Images shrink by charReduceRate percent times the keypad's scale; for example, a
            // rate of 40, a 50x60 image and a scale of 1.0 give 30x36.
            if (config.charReduceRate > 0)
            {
            	int scaledWidth = (int)((float)d.getIntrinsicWidth() * (100 - config.charReduceRate)/ 100.0f * keypadView.getEditCharScaleRate());
            	int scaledHeight = (int)((float)d.getIntrinsicHeight() * (100 - config.charReduceRate) / 100.0f * keypadView.getEditCharScaleRate());
            	
            	// 보안입력필드 높이를 넘어설 경우
            	if (scaledHeight > inputEdit.getHeight()) {
            		float mul = (float) ((float)inputEdit.getHeight() * 0.75 / (float)scaledHeight);
            		scaledWidth *= mul;
            		scaledHeight *= mul;
            	}
            	
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
                iv.setLayoutParams(params);
            }
            
            // On API 3 and below, a wrap-content size with a 7 px top margin replaces any scaled
            // size set above.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE) {
        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        				LinearLayout.LayoutParams.WRAP_CONTENT,
        				LinearLayout.LayoutParams.WRAP_CONTENT);
        		params.topMargin = 7;
        		iv.setLayoutParams(params);
            }

            iv.setImageDrawable(d);
        	if (config.inputType == 4) {
        		if(count >= 1) {
        			inputLayout.addView(iv,count - 1);
        		}
        	} else {
        		inputLayout.addView(iv);
        	}
            
            if (config.showCursor && hasSeparator) {
                addSeparator(inputLayout, context);
            }	
        }
    }
    
    /**
     * Set true just before each dismiss on an ending path and read by cancelWithMessage;
     * showKeypad resets it after show().
     */
    private boolean closing = false;
    int keypadType;
    /**
     * Width in pixels passed to the keypad view; 0 makes showKeypad(int, int) compute a width from
     * the screen.
     */
    private int keypadWidth = 0;
    /**
     * Hint used once at least one character has been entered.
     */
    private final String placeholder = "";
    private TransKeyConfig	config;
    int keypadMargin = 0;
    /**
     * Kept so that repeated max-length warnings change the text of one toast instead of stacking
     * new ones.
     */
    Toast toast=null;
    ImageButton clearButton=null;
    /**
     * Shift lock state, toggled by toggleShift; when false, handleCharKey drops a shifted keypad
     * back after each character.
     */
    boolean shiftLocked=false;
	boolean clearEnabled=true;
	
	boolean preventCaptureEnabled= false;
	
    /**
     * Delay in seconds before a shown character is masked; the value is multiplied by 1000 for
     * postDelayed, so 2 means 2000 ms.
     */
    int hideDelaySeconds = 2;
    
    private float scaledDensity;
    
    /**
     * Pushed to Utils.setReArrangeKeypad before every keypad is built.
     */
    boolean reArrange= true;
    
    private View completeButton;
    private boolean completeEnabled;
    private View cancelButton;
    private boolean cancelEnabled;
    
    /**
     * Default widths used as caps when no width is given: 600 for most keypads and 300 for type 4.
     */
    private final int defaultPortWidth = 600;
    private final int smallDefaultWidth = 300;
    /**
     * Requested dialog keypad width, clamped in showKeypad(int, int).
     */
    private int width = 0;    
    byte[] secureSeed = null;
	/**
	 * When true, bytes 2-15 of each character block are random. When false they stay zero, so the
	 * same key gives the same plaintext block.
	 */
	boolean sameKeyEncrypt=true;

	String label = null;
	String hint = null;
	String message = null;
	int offset = 0;
	
	/**
	 * Ignores clicks while cancel is disabled; otherwise it closes the same way as the back
	 * button.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {				
		public void onClick(View v) {
    		if(cancelEnabled == true) {
    			closing = true;
				dismiss();
    			cancelWithMessage(null);    			
    		}
    	}
	};
	
	
	private View.OnClickListener completeListener = new View.OnClickListener() {
		
    	public void onClick(View v) {
        	if(completeEnabled == true) {
        		// Enforces the minimum length: with minLength 6 and 4 characters entered, only the
        		// alert is shown and the dialog stays open. A minLength of 0 turns the check off.
        		if((config.minLength > 0) && (config.dataLength < config.minLength)){
        			showMinLengthAlert();
        		}
        		else{
        			closing = true;
        			dismiss();
        			finishWithResult(null);
        		}    		
        	}
    	}    	
    };
    
    /**
     * Builds a new config on each call, so init throws away earlier settings. Intent values
     * outside their allowed range are reset to defaults.
     */
    private void readIntent(Intent intent) {
    	config = new TransKeyConfig();
    	
        int cryptType = intent.getIntExtra("mTK_cryptType", 0);
        // Only cryptType 0 and 1 are accepted. 0 generates a fresh key. 1 uses the key supplied in
        // the Intent, or one derived from a supplied seed.
        if (cryptType != 0 && cryptType != 1) {
        	cryptType = 0;
        }
        String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm");
        if (cryptAlgorithm == null) {
            cryptAlgorithm = "SEED";
        }
		cipher = new TransKeyCipher(cryptAlgorithm);
		secureSeed = intent.getByteArrayExtra("");
		if(cryptType == 0){
			cipher.generateSecureKey();
		} else {
			if(secureSeed == null){
				byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
				cipher.setSecureKey(secureKey);
			} else {
				byte[] secureKey = null;
				try {
					secureKey = generateKey(secureSeed);
				} catch (Exception e) {
					if (Global.debug) Log.d(StringDecoder.decode(""), e.getStackTrace().toString());
				}
				// If derivation throws or returns null, the key extra from the Intent is used
				// instead.
				if(secureKey != null){
					cipher.setSecureKey(secureKey);
				} else {
					byte[] secureKeyTmp = intent.getByteArrayExtra("mTK_secureKey");
					cipher.setSecureKey(secureKeyTmp);
				}
			}
		}
		
		// Defaults when an extra is missing: keypad type 5, input type 0, maximum length 16 and
		// minimum length 0.
		int keypadTypeResult = intent.getIntExtra("mTK_keypadType", 5);
		int inputTypeResult = intent.getIntExtra("mTK_inputType", 0);
		int maxLengthResult = intent.getIntExtra("mTK_maxLength", 16);
        int minLengthResult = intent.getIntExtra("mTK_minLength", 0);
		String label = intent.getStringExtra("mTK_label");
        boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        String disableSymbolMessage= intent.getStringExtra("mTK_disableSymbolMessage");
        boolean disableSpace= intent.getBooleanExtra("mTK_disableSpace", false);
        boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
        boolean showCursor= intent.getBooleanExtra("mTK_showCursor", false);
        // A non-positive maximum falls back to 16 and a negative minimum to 0.
        if (maxLengthResult <= 0) {
            maxLengthResult = 16;
        }
        if (minLengthResult < 0) {
            minLengthResult = 0;
        }
        // Any input type outside 0-4 becomes 0.
        if (inputTypeResult != 0 && 
        		inputTypeResult != 1 && 
        		inputTypeResult != 2 && 
        		inputTypeResult != 3 &&
        		inputTypeResult != 4) {
            inputTypeResult = 0;
        }    
        if (label == null) {
            label = StringDecoder.decode("");
        }
        int extraFlagResult = intent.getIntExtra("", 0);
        // Any value other than 1 turns the extra result off.
        if (extraFlagResult != 1) {
        	extraFlagResult = 0;
        }
        
        String dataHint = intent.getStringExtra("mTK_setHint");
        int dataHintSize = intent.getIntExtra("mTK_setHintTextSize", 0);
        String dataMaxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        String dataMinLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
        
        if(dataHint==null){
          	dataHint=StringDecoder.decode("");
        }
        
        // 키패드 리사이즈 (비율)
        int dataKeypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        int dataKeypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        int dataKeypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
        
        // dp 화소값을 px화소값으로 변환함
        float scale = scaledDensity;
        
        // Margins arrive in dp and are multiplied by the scaled density; for example, 10 at 3.0
        // gives 30 px.
        dataKeypadMargin =  (int)(dataKeypadMargin * scale);
        dataKeypadTopMargin =  (int)(dataKeypadTopMargin * scale);
        dataKeypadHighestTopMargin =  (int)(dataKeypadHighestTopMargin * scale);
        
        // 키패드 입력 문자 비율
        int charReduceRateResult = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        
        // The default rate is 40; a value below 30 or above 100 is replaced by 30, so 20 and 120
        // both become 30.
        if (charReduceRateResult < 30 || charReduceRateResult > 100) {
        	charReduceRateResult = 30;
        } 
        
        // 입력 버튼 클릭음 사용 설정
        boolean playButtonSoundResult = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
        
        // 버튼 터치 이벤트 사용자 리스너 해상도별 타입 설정
        int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
       
        //* 접근성 TalkBack, 음성 비밀번호 보조 기능 사용
        boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
        boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
        boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
        
        //* 키패드 언어 설정
  		int languageResult = intent.getIntExtra("mTK_Language", 0);
  		
  		//* 전체 삭제 버튼 사용여부
  		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
  		
  		//* 키패드 캡처 방지를 위한 Window Flag 추가 설정
  		preventCaptureEnabled = intent.getBooleanExtra("mTK_Prevent_Capture", false);
  		
  		//* 보안입력필드 지문처리 타이머
  		hideDelaySeconds = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
  		
    	// Dialog형 키패드인 경우 기본 가로 Width를 지정함
        if(keypadTypeResult==4) {
        	 // The width extra defaults to 300 for keypad type 4 and 600 for the others, before
        	 // showKeypad clamps it.
        	 width = intent.getIntExtra("mTK_Dialog_Keypad_Width", smallDefaultWidth);
        } else {
        	width = intent.getIntExtra("mTK_Dialog_Keypad_Width", defaultPortWidth);
        }    
        
        //* 보안입력필드 SAME 모드 암호화 사용
  		sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);
  		
    	config.keypadType = keypadTypeResult;
        config.inputType = inputTypeResult;
        config.label = label;
        // The current type starts equal to the requested type; createKeypad updates it on every
        // switch.
        config.currentKeypadType = keypadTypeResult;
        config.maxLength = maxLengthResult;
        config.minLength = minLengthResult;
        config.extraFlag = extraFlagResult;
        config.disableSymbol = disableSymbol;
        config.disableSpace = disableSpace;
        config.sequentialKey = sequentialKey;
        config.hint = dataHint;
        config.hintTextSize = dataHintSize;
        config.maxLengthMessage= dataMaxLengthMessage;
        config.minLengthMessage=dataMinLengthMessage;
        config.keypadMargin = dataKeypadMargin;
        config.keypadTopMargin = dataKeypadTopMargin;
        config.keypadHighestTopMargin = dataKeypadHighestTopMargin;
        config.charReduceRate = charReduceRateResult;
        config.showCursor = showCursor;
        config.disableSymbolMessage = disableSymbolMessage;
        config.playButtonSound = playButtonSoundResult;
        config.buttonEventListenerType = buttonEventListenerType;
        config.useTalkBack = useTalkBack;
        config.supportSpeakPassword = supportSpeakPassword;
        config.useShiftOption = useShiftOption;
        config.language = languageResult;
        config.useClearButton = useClearButton;
        
        // These two are mirrored into fields because createKeypad and the clear-button code read
        // the fields.
        keypadMargin = config.keypadMargin;
        clearEnabled = config.useClearButton;
   
        // Resets any data kept from an earlier init.
        ClearAllData();
        if(config.hintTextSize > 0 && inputEdit != null)
        	inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.hintTextSize);
        if (config.dummyData.length() > 0) {
            if (config.inputType == 0 || config.inputType == 2 || config.inputType == 3 || config.inputType == 4) {
                addPasswordImages();
            } else {
            	addKeyTexts();
            }
        }

        
        // When init runs before onCreate, clearButton is still null here and initViews applies the
        // same rules later.
        if(clearButton != null && clearEnabled) { 
        	clearButton.setOnClickListener(this);
        }
        if(clearEnabled == false) {
        	if(clearButton != null)
        		clearButton.setVisibility(View.GONE);
        }
        if(keypadView!=null)keypadView.setVisibility(View.INVISIBLE);
        if (config.playButtonSound)
        	initSoundPool(context);
    }
    
    /**
     * Looks up the views onCreate uses; a resource id of 0 means the layout has no clear button,
     * and the clear-button setup is skipped.
     */
    private void initViews() {
        inputLayout = (LinearLayout) findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
        inputEdit = (EditText) findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
        scrollView = (HorizontalScrollView) findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));

    	int resourcdId = resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());

    	clearButton = (ImageButton) findViewById(resourcdId);

        // 삭제 버튼 설정
        if(resourcdId != 0){
        	if(clearButton != null && clearEnabled)
        		clearButton.setOnClickListener(this);

        	if(clearEnabled == false) {
        		// 전체삭제버튼을 사용하지 않을 경우, 버튼을 숨기고 입력창의 여백을 재설정한다.
        		if(clearButton != null)
        			clearButton.setVisibility(View.GONE);
        		// Without the clear button, the scroll view gets 8 dp side margins; at a density
        		// of 2.0 that is 16 px on each side.
        		int eraseArea = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
        		marginParams.setMargins(eraseArea, 0, eraseArea, 0);
        	}
        }
        keypadContainer = (FrameLayout) findViewById(resources.getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName()));
    }
    

    /**
     * Takes the cursor pair off the input field, for example while another view has focus.
     */
    public void pauseCursor() {
        if (config.showCursor) {
        	removeSeparator(inputLayout);
        }
    }

    /**
     * Appends a cursor pair at the end of the input field; callers remove the pair first when one
     * may already be there.
     */
    public void resumeCursor() {
        if (config.showCursor) {
        	addSeparator(inputLayout, context);
        }
    }
 
    /**
     * Finds the first CursorView and removes it together with the child after it, the invisible
     * spacer that addSeparator adds. Returns true when a cursor was found, so replaceLastDummy
     * knows whether to restore it.
     */
    private boolean removeSeparator(LinearLayout parent) {
        int childCount = parent.getChildCount();
        
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            View child2 = parent.getChildAt(i+1);

            if (child instanceof CursorView) {
                parent.removeView(child);
                if (child2 != null)
                	parent.removeView(child2);
                
                return true;
            }
        }
        return false;
    }
    
    /**
     * Appends a 2 px wide, full-height cursor and then an INVISIBLE image sized like a masked
     * character. INVISIBLE keeps the image's space, so the field's height does not change when the
     * cursor appears.
     */
    private void addSeparator(LinearLayout parent, Context context) {

        CursorView newChild = new CursorView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT);
        newChild.setLayoutParams(params);
        parent.addView(newChild);
        	
        int resourceId = this.context.getResources().getIdentifier(inputPasswordResName, StringDecoder.decode(""), this.context.getPackageName());
        
        Drawable d = this.context.getResources().getDrawable(resourceId);
        
        ImageView iv = new ImageView(context);
        iv.setImageDrawable(d);
        
        if (config.charReduceRate > 0)
        {
        	// Same size rule as replaceLastDummy, including the 75% cap against the field height.
        	int scaledWidth = (int)((float)d.getIntrinsicWidth() * (100 - config.charReduceRate)/ 100.0f * keypadView.getEditCharScaleRate());
        	int scaledHeight = (int)((float)d.getIntrinsicHeight() * (100 - config.charReduceRate) / 100.0f * keypadView.getEditCharScaleRate());

        	// 보안입력필드 높이를 넘어설 경우
        	if (scaledHeight > inputEdit.getHeight()) {
        		
        		float mul = (float) ((float)inputEdit.getHeight() * 0.75 / (float)scaledHeight);
        		scaledWidth *= mul;
        		scaledHeight *= mul;
        	}
        	LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
            iv.setLayoutParams(imageParams);
        }
        
        iv.setVisibility(View.INVISIBLE);
        parent.addView(iv);
    }

    /**
     * Draws one masked text view for each dummy character and gives it no text.
     */
    private void addKeyTexts() {
        if(config.dummyData.length() > 0)
        {
        	for (int i=0; i< config.dummyData.length(); i++) {        
                TextView iv = new MaskTextView(this, context);
                iv.setText("");
                iv.setTextColor(Color.BLACK);  
                float textSize = inputEdit.getTextSize();
                if (config.charReduceRate > 0) {
                	// The text size is the field's text size reduced by the rate and scaled by the
                	// keypad; for example, 40 px at a rate of 40 and a scale of 1.0 gives 24 px.
                	iv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (100 - config.charReduceRate) / 100.0f * keypadView.getScaleRate());
                } else {
                	iv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The right margin is 3 times the scaled density; at 3.0 that is 9 px.
                params.rightMargin = (int) (scaledDensity * 3.0f);
                iv.setLayoutParams(params);                
                inputLayout.addView(iv);
            }	
        	if (config.showCursor) {
        		addSeparator(inputLayout, context);
        	}	        
        }
    }
    
    /**
     * Rebuilds the field from cipherData by decrypting each 16-byte block at offset i*16. In input
     * types 2 and 3, only the last block is decrypted, and the other characters get the masked
     * image.
     */
    private void addPasswordImages() {
        byte[] decData = new byte[16];
        if(config.dataLength > 0) {
        for (int i = 0; i < config.dataLength; i++) {
                Drawable d=null;

                // Only the last character is shown as its key image in the masked modes.
                if ((config.inputType != 2 && config.inputType != 3) || i == config.dataLength - 1) {
                    System.arraycopy(config.cipherData, i*16, decData, 0, 16);
                    byte[] plainData = cipher.decryptData(decData, 16);
                    int keyCode;
                    // Subtracting one undoes the +1 that handleCharKey adds to the keypad type and
                    // the key code.
                    int index = plainData[0] - 1;
                    int index2 = plainData[1] - 1; 
                    // The keypad type picks which key-code table the key index is read from; types
                    // outside 4-9 give key code 0.
                    switch (index) {
                    case 4 :
                    	keyCode = KeypadViewDialog.NUMBER_CODES[index2];
                    	break;
                    case 5 :
                    	keyCode = KeypadViewDialog.LOWER_CODES[index2];
                    	break;
                    case 6 :
                    	keyCode = KeypadViewDialog.UPPER_CODES[index2];
                    	break;
                    case 7 :
                    	keyCode = KeypadViewDialog.ALT_LOWER_CODES[index2];
                    	break;
                    case 8 :
                    	keyCode = KeypadViewDialog.ALT_UPPER_CODES[index2];
                    	break;
                    case 9 :
                    	keyCode = KeypadViewDialog.SYMBOL_CODES[index2];
                    	break;
                    default :
                    	keyCode = 0;
                    	break;
                    }
                    char word = (char) TransKeyCipher.DEC_WORD(keyCode);
                    
                    String resName;
                    // Letters map by their offset from 'a' or 'A'; for example, 'c' becomes prefix
                    // 0 plus "2" and 'B' becomes prefix 1 plus "1". Digits use the key index, not
                    // the digit value.
                    if (Character.isLowerCase(word)) {
                    	resName = labelPrefixes[0]+(word - 'a');
                    }
                    else if (Character.isUpperCase(word)) {
                    	resName = labelPrefixes[1]+(word - 'A');
                    }
                    else if (Character.isDigit(word)) {
                    	resName = labelPrefixes[2]+index2;
                    }
                    else if (Character.isSpace(word)) {
                    	resName = StringDecoder.decode("");
                    }
                    else if(index2>=10&&index2<21) {
                    	resName = labelPrefixes[2]+index2;
                    } else {
                        // Indexes from 21 up are shifted down by 11 before use; for example, 25
                        // becomes prefix 3 plus "14".
                        if(index2>=21)
                            index2 -= 11;
                        resName = labelPrefixes[3]+index2;
                    }
                    int resourceId = context.getResources().getIdentifier(resName, StringDecoder.decode(""), context.getPackageName());
                    d = context.getResources().getDrawable(resourceId);
                } 
                else {
                	int resourceId = context.getResources().getIdentifier(inputPasswordResName, StringDecoder.decode(""), context.getPackageName());
                    d = context.getResources().getDrawable(resourceId);
                }
                
                ImageView iv = new ShuffleImageView(this, context);
                
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE) {
	        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	        				LinearLayout.LayoutParams.WRAP_CONTENT,
	        				LinearLayout.LayoutParams.WRAP_CONTENT);
	        		params.topMargin = 7;
	        		iv.setLayoutParams(params);
                }

                // Scaled like the other character images, but this path does not cap the height
                // against the field.
                if (config.charReduceRate > 0) {
                	int scaledWidth = (int)((float)d.getIntrinsicWidth() * (100 - config.charReduceRate)/ 100.0f * keypadView.getEditCharScaleRate());
                	int scaledHeight = (int)((float)d.getIntrinsicHeight() * (100 - config.charReduceRate) / 100.0f * keypadView.getEditCharScaleRate());
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
                	iv.setLayoutParams(params);
                }
                iv.setImageDrawable(d);                
                inputLayout.addView(iv);        
        }
        }
    }
    
    /**
     * Returns a random printable dummy character.
     */
    private char randomChar(int key) {
    	try {
        	SecureRandom rnd = SecureRandom.getInstance(StringDecoder.decode(""));
        	return (char) (33+rnd.nextInt(93));
		} catch (NoSuchAlgorithmException e) {
			if (Global.debug) Log.d(StringDecoder.decode(""), e.getStackTrace().toString());
			return 0;
		}
    }
    
    
    /**
     * Keys outside the character-or-space test skip straight to the shift release and still return
     * true.
     */
    private boolean handleCharKey(KeyButton key) {
		// 문자키 또는 스페이스바
		if ((key.keyCode >= 0 || key.keyCode == KeypadViewDialog.KEY_SPACE )) {
            // When the input is full, the key is dropped; the toast appears only if a non-empty
            // max-length message was configured.
            if (config.maxLength <= config.dataLength) {
				// 커스터마이징 최대길이 메시지
				if(config.maxLengthMessage==null){
					return false;
				}
				if(config.maxLengthMessage.length()==0){
					return false;
				}
				
				if(toast!=null){
					toast.setText(config.maxLengthMessage);
				}else{
					toast = Toast.makeText(context, config.maxLengthMessage, Toast.LENGTH_LONG);
                }
				// The toast's vertical offset is minus one tenth of the screen height; for a
				// height of 1920, that is -192.
				int yoff = - (keypadView.screenInfo.height/10);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, yoff);
				toast.show();
                return false;
            }
            byte[] encData = new byte[16];
            // Block layout: byte 0 is keypad type + 1 and byte 1 is key code + 1; for example,
            // type 5 and code 3 give 6 and 4. Bytes 2-15 hold filler.
            encData[0] = (byte) (keypadView.keypadType + 1);
            encData[1] = (byte) (key.keyCode + 1);
            
            if(sameKeyEncrypt) {
            	// Random filler after the two header bytes
            	SecureRandom secureRandom;
            	try {
            		secureRandom = SecureRandom.getInstance(StringDecoder.decode(""));
            		byte rndBytes[] = new byte[14]; 
            		secureRandom.nextBytes(rndBytes); 
            		System.arraycopy(rndBytes, 0, encData, 2, rndBytes.length);
            	} catch (NoSuchAlgorithmException e) {
            		SecureRandom random = new SecureRandom();
            		byte rndBytes[] = new byte[14];
            		random.nextBytes(rndBytes);	
            		System.arraycopy(rndBytes, 0, encData, 2, rndBytes.length); 
            		e.printStackTrace();
            	}
            }
            
            // Space is stored with the fixed header bytes 6 and 37, whatever keypad it came from.
            if (key.keyCode == KeypadViewDialog.KEY_SPACE) {
            	encData[0] = 6;
            	encData[1] = 37;
            }

            byte[] cd = null;
            try {
            	cd = cipher.encryptData(encData, 16);
            	// The precondition is that cipherData holds dataLength * 16 bytes; with 2
            	// characters, a 48-byte array takes the 32 old bytes followed by the new block.
            	if (config.dataLength > 0) {
            		byte[] tmp = new byte[(config.dataLength+1) * 16];
            		System.arraycopy(config.cipherData, 0, tmp, 0, config.cipherData.length);
            		System.arraycopy(cd, 0, tmp, config.cipherData.length, cd.length);
            		config.cipherData = tmp;
            	} else {
            		config.cipherData = cd;
            	}
            	
            	config.dataLength++;
            } catch (Exception e) {
                // On failure, an error result goes to the listener and dataLength is left
                // unchanged; this path does not dismiss the dialog.
                finishWithResult(e.getMessage());
                if (Global.debug) Log.d(StringDecoder.decode(""), e.getStackTrace().toString());
				return false;
			}
            
            // The system click plays only when the custom sound pool is off, so one sound plays
            // per character key.
            playKeyEffect(key);
            char c = randomChar(key.keyCode);
            // The dummy character is appended along with the block, so dummyData.length() matches
            // dataLength.
            config.dummyData += c;
            if (config.inputType == 0 || config.inputType == 2 || config.inputType == 3 || config.inputType == 4) {
                addKeyImage(key);
            } else {
            	addKeyText(key);
            }		
		}

        // 자동으로 쉬프트 해지
        if(config.useShiftOption && shiftLocked==false)
        {
            if(keypadView.keypadType == 6) {
            	showKeypadType(5);
            }
            else if(keypadView.keypadType == 8) {
            	showKeypadType(7);
            }
        }

		return true;
	}
    
    /**
     * Both branches remove the cursor pair, then the last character view, then put the cursor back
     * and scroll to the end. With an empty field, only the cursor is put back.
     */
    private void removeLastChar() {
        if (config.inputType == 0 || config.inputType == 2 || config.inputType == 3 || config.inputType == 4) {
        	handler.removeCallbacks(hideRunnable);
    		// Remove cursor UI
            if (config.showCursor) {
            	removeSeparator(inputLayout);
            }
            
            // Remove last image
            int count = inputLayout.getChildCount();
            
            if (count>0) {
            	inputLayout.removeViewAt(count - 1);
                // Add cursor back
                if (config.showCursor) {
                	addSeparator(inputLayout, context);
                }
                scrollToEnd();
            }
            else if (count == 0) {
            	if (config.showCursor) {
                	addSeparator(inputLayout, context);
                } 
            }  
        } else {
        	handler.removeCallbacks(hideRunnable);
        	// Remove cursor UI
            if (config.showCursor) {
            	removeSeparator(inputLayout);
            }
            
            // Remove last view
            int count = inputLayout.getChildCount();
            
            if (count>0) {
            	inputLayout.removeViewAt(count - 1);
                // Add cursor back
                if (config.showCursor) {
                	addSeparator(inputLayout, context);
                }
                scrollToEnd();
            }
            else if (count == 0) {
            	if (config.showCursor) {
                	addSeparator(inputLayout, context);
                } 
            }
        }
        
        // Remove from dummyData
        if (config.dummyData.length() > 0) {
        	try {
	        	if (config.dataLength > 1) {
	        		byte[] tmp = new byte[(config.dataLength -1) * 16];
	        		System.arraycopy(config.cipherData, 0, tmp, 0, (config.dataLength-1) * 16);
	        		config.cipherData = tmp;
	        		config.dataLength--;
	        	} else {
	            	config.cipherData = null;
	        		config.dataLength=0;
	        	}
        	} catch (Exception e) {
                finishWithResult(e.getMessage());
                if (Global.debug) Log.d(StringDecoder.decode(""), e.getStackTrace().toString());
				return;
			}
            config.dummyData = config.dummyData.substring(0, config.dummyData.length()-1);
        }
    }
  
    /**
     * An empty input shows the configured hint and hides the clear button; otherwise the
     * placeholder is shown and the clear button is visible.
     */
    private void updateHint() {
    	if (config.dataLength == 0) {
			if(inputEdit!=null){
				inputEdit.setHint(config.hint);
			}
            if(clearButton!=null && clearEnabled)clearButton.setVisibility(View.INVISIBLE);
        } else {
        	if(inputEdit!=null){
				inputEdit.setHint(placeholder);
			}
            if(clearButton!=null && clearEnabled)clearButton.setVisibility(View.VISIBLE);
        }

		if (config.maxLength < config.dataLength)
			return;

        updateSpaceKey();
    }
        
    /**
     * Once the input is full, the space key stops taking clicks on every keypad except type 4;
     * below the limit, it is clickable again.
     */
    private void updateSpaceKey() {
		if(keypadView==null||config==null)return;

		if(keypadView.keypadType!=4 && config.maxLength==config.dataLength){
			KeyButton spaceKey=keypadView.getSpaceKey();
			if(spaceKey!=null){
				spaceKey.setClickable(false);
			}
		}
		else
		{
			KeyButton spaceKey=keypadView.getSpaceKey();
			if(spaceKey!=null)
				spaceKey.setClickable(true);
		}
    }
    
    /**
     * Delete, shift, done, cancel, keypad switch, symbol and back are handled here, and every
     * other key goes to handleCharKey. Done and cancel return early, so the hint update at the end
     * is skipped for them, and cancel also plays no sound.
     */
    @Override
    public void onKey(KeyButton key) {
        if (key.keyCode == KeypadViewDialog.KEY_DELETE) {
            removeLastChar();
            if(listenerEx!=null){
            	listenerEx.input(1);
            }
        } else if (key.keyCode == KeypadViewDialog.KEY_SHIFT) {
        	toggleShift();
        } else if (key.keyCode == KeypadViewDialog.KEY_DONE) {
			// Done applies the same minimum-length rule as the complete button.
			if((config.minLength > 0) && (config.dataLength < config.minLength)){
    			showMinLengthAlert();
    			return;
    		}
        	
        	if (config.showCursor) {
        		removeSeparator(inputLayout);
            }
        	
        	closing = true;
        	dismiss();
        	finishWithResult(null);
        	
            // The key sound is played after the result is delivered.
            playKeySound(key);
        	return;
        }
        else if(key.keyCode == KeypadViewDialog.KEY_CANCEL) {
            if (config.showCursor) {
                removeSeparator(inputLayout);
            }

            closing = true;
            dismiss();
            cancelWithMessage(null);
        	return;
        }

        else if (key.keyCode == -1) {
        	// Without sequential keys, the same keypad type is built again; with them, types 5 and
        	// 6 switch to 7, and types 7 and 8 switch to 5.
        	if (!config.sequentialKey) {
        		showKeypadType(keypadView.keypadType);
        	} else {
	        	if (keypadView.keypadType == 5 || keypadView.keypadType == 6)
	        		showKeypadType(7);
	        	else if (keypadView.keypadType == 7 || keypadView.keypadType == 8)
	        		showKeypadType(5);
        	}
        } else if (key.keyCode == KeypadViewDialog.KEY_SYMBOL) {
        	// 특수문자 사용안함이면
        	if(config.disableSymbol){
        		// 사용불가 메시지가 있으면
        		String defaultMsg=StringDecoder.decode("");
        		String msg=defaultMsg;
        		if(config.disableSymbolMessage != null && config.disableSymbolMessage.length() > 0){
        			msg=config.disableSymbolMessage;
        		}
                new AlertDialog.Builder(context)
                        .setTitle(msg)
                        .setPositiveButton(StringDecoder.decode(""), new HintDialogListener(this))
                        .show();
        	}
        	// 특수 사용 가능하면
        	else{
        		// The type in use is saved before switching to the symbol keypad, and the back key
        		// returns to it.
        		if (keypadView.keypadType != 9) {
        			config.previousKeypadType = keypadView.keypadType;
        			showKeypadType(9);
        		}
        	}
        } else if (key.keyCode == KeypadViewDialog.KEY_BACK) {
        	// 돌아가기 
        	if (config.previousKeypadType == 0) {
        		// If no previous type was saved, back goes to keypad 5.
        		config.previousKeypadType = 5;
        	}
        	showKeypadType(config.previousKeypadType);
        } else {
			// 스페이스키 누름무시 
			if(config.disableSpace && key.keyCode == KeypadViewDialog.KEY_SPACE ){
				return;
			}
			
            // listenerEx hears about an input only when handleCharKey accepted the key.
            if(handleCharKey(key) && listenerEx!=null){
            	listenerEx.input(0);
            }
        }
       	playKeySound(key);
        updateHint();
    }

    
    @Override
    public void onDrawPopup(KeyButton key) {
        if (Global.debug) Log.d(TAG, StringDecoder.decode(""));
    }
    
    /**
     * 지정한 종류의 키패드를 보여준다.
     * @param keypadType 키패드 종류
     */
    private void showKeypadType(int	keypadType) {
        createKeypad(keypadType, keypadWidth);
    }
    
    /**
     * Stores the flag and applies it at once; createKeypad applies it again for every keypad it
     * builds.
     */
    public void setReArrangeKeapad(boolean value){
    	reArrange= value;
    	Utils.setReArrangeKeypad(context, reArrange);
    }
    
   	/**
   	 * Stores the type and width, then clamps the requested width to 200-400 for type 4 and to
   	 * 500-1000 for the others; for example, 1200 becomes 1000, 300 becomes 500 and 150 becomes
   	 * 200.
   	 */
   	@SuppressLint("NewApi")
	public void showKeypad(int keypadType, int keypadWidth) {
        byte[] key = cipher.getSecureKey();
        if(key == null || key.length == 0){
        	cipher.generateSecureKey();
     	}
        
        // Context를 이용해 디바이스의 크기를 판단한다.
        WindowManager wm = (WindowManager)context.getSystemService(StringDecoder.decode(""));
        Display d = wm.getDefaultDisplay();
        
        this.keypadType = keypadType;
        this.keypadWidth = keypadWidth;
        
        // Dialog Type의 키패드도 가로 길이를 지정할 수 있도록 함.
        int finalWidth = this.keypadType;
        if(this.keypadType==4) {
        	// 최소 및 최대 가로길이 설정함.
        	if( width>= 400)
        	 	width = 400;
        	else if(width<=200)
        		width = 200;
        	
        	finalWidth = width;
        } else {
        	// 최소 및 최대 가로길이 설정함.
        	if( width>= 1000)
        	 	width = 1000;
        	else if(width<=500)
        		width = 500;
        	
        	finalWidth = width;
        }
       
        // With no explicit width, 90% of the converted display width is used, capped at the
        // clamped width. For type 4 in landscape, the cap is height/width * 0.64 * that value; for
        // example, 1080/1920 * 0.64 * 576 gives 207.
        if(this.keypadWidth==0){
        	// Landscape Mode 인지 Portrait Mode인지 구분.
        	int rotation = ( (WindowManager) context.getSystemService(StringDecoder.decode(""))).getDefaultDisplay().getRotation();
        
        	float cpWidth = Utils.convertPixelsToDp(d.getWidth(), context) * 0.9f;

            DisplayMetrics m = resources.getDisplayMetrics();
            // keypadType과 rotation 검토해서 Landscape Mode일 경우 키패드 사이즈를 조정한다.
            if( this.keypadType == 4 && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
            {
		        // 핸드폰 높이폭 고려.
		        finalWidth = (int) (((float)m.heightPixels/m.widthPixels) * 0.64 * cpWidth);
            }

            if(cpWidth > finalWidth) {
            	cpWidth = finalWidth;
            }
            this.keypadWidth = (int) Utils.convertDpToPixel(cpWidth,context);
        }
		// show() runs onCreate on first display and onStart on every display; closing is reset
		// only afterward.
		show();
        
        closing=false;
    }
    
    public void setSecureKey(byte[] data) {
    	cipher.setSecureKey(data);
    }
    
    /**
     * settingType 1이면 sizeValue를 dp로, 0이면 픽셀로 사용하고, 그 외에는 기본 가로길이를 사용해 키패드를 보여준다.
     */
    public void showKeypad(int keyBoardType, float sizeValue, int settingType) {
        byte[] key = cipher.getSecureKey();
        if (key == null || key.length == 0) {
       	  cipher.generateSecureKey();
        }
        
        // Context를 이용해 디바이스의 크기를 판단한다.
        WindowManager wm = (WindowManager)context.getSystemService(StringDecoder.decode(""));
        Display d = wm.getDefaultDisplay();
        
        keypadType = keyBoardType;
        
        // 환경 변수가 dp형인지 픽셀값인지 판별.
        if(settingType==1)
        {
        	keypadWidth =  (int) Utils.convertDpToPixel(sizeValue,context);
        }
        else if(settingType==0)
        {
        	keypadWidth = (int) sizeValue;
        }
        else
        {
            int finalWidth = defaultPortWidth;
            if(keypadType==4)
            	finalWidth = smallDefaultWidth;
            
            if(keypadWidth==0){
            	float cpWidth = Utils.convertPixelsToDp(d.getWidth(), context) * 0.9f;
            	if(cpWidth > finalWidth) {
            		cpWidth = finalWidth;
            	}
            	keypadWidth = (int) Utils.convertDpToPixel(cpWidth,context);
            }
        }
		show();
        
        closing=false;
	}    
    
    /**
     * Creates the keypad view of the given type and puts it into the container.
     * @param keypadType 키패드 종류
     */
    private void createKeypad(int keypadType,int keypadWidth) {	
        Utils.setReArrangeKeypad(context, reArrange);

		if(keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}
		
        if (keypadType == 4) {         		
            keypadView = new KeypadViewDialog(context, 4, 2, config.dataLength, config.sequentialKey, keypadWidth, config.playButtonSound, config.buttonEventListenerType, config.keypadTopMargin, config.keypadHighestTopMargin,
            		config.useTalkBack,
            		config.supportSpeakPassword, config.language);
            keypadView.setKeypadActionListener(this);
            
            config.keypadPointers[0] = keypadView.keyChars;
        } else {
        	if (keypadType == 5) {          	
	       		keypadView = new KeypadViewDialog(context, 5, 5, config.dataLength, config.sequentialKey, keypadMargin,config.keypadTopMargin,config.keypadHighestTopMargin,config.disableSymbol, 
	        			keypadWidth, config.playButtonSound, config.buttonEventListenerType,config.useTalkBack,config.supportSpeakPassword,shiftLocked, config.language); 
	        	keypadView.setKeypadActionListener(this);    
	        	config.keypadPointers[0] = keypadView.keyChars;
        	} else if(keypadType == 6) {
        		keypadView = new KeypadViewDialog(context, 6, 5, config.dataLength, config.sequentialKey, keypadMargin,config.keypadTopMargin,config.keypadHighestTopMargin,config.disableSymbol, 
	        			keypadWidth, config.playButtonSound, config.buttonEventListenerType,config.useTalkBack,config.supportSpeakPassword,shiftLocked, config.language);
	        	keypadView.setKeypadActionListener(this);
        	} else if(keypadType == 7) {
        		keypadView = new KeypadViewDialog(context, 7, 5, config.dataLength, config.sequentialKey, keypadMargin,config.keypadTopMargin,config.keypadHighestTopMargin,config.disableSymbol, 
	        			keypadWidth, config.playButtonSound, config.buttonEventListenerType,config.useTalkBack,config.supportSpeakPassword,shiftLocked, config.language);
	        	keypadView.setKeypadActionListener(this);
        	} else if(keypadType == 8) {
        		keypadView = new KeypadViewDialog(context, 8, 5, config.dataLength, config.sequentialKey, keypadMargin,config.keypadTopMargin,config.keypadHighestTopMargin,config.disableSymbol, 
	        			keypadWidth, config.playButtonSound, config.buttonEventListenerType,config.useTalkBack,config.supportSpeakPassword,shiftLocked, config.language);
	        	keypadView.setKeypadActionListener(this);
        	} else if (keypadType == 9) {   
        		keypadView = new KeypadViewDialog(context, 9, 5, config.dataLength, config.sequentialKey, keypadMargin,config.keypadTopMargin,config.keypadHighestTopMargin,config.disableSymbol, 
	        			keypadWidth, config.playButtonSound, config.buttonEventListenerType,config.useTalkBack,config.supportSpeakPassword,shiftLocked, config.language);
	        	keypadView.setKeypadActionListener(this);
        	}
        
        	// Visibility and currentKeypadType are set here only for types other than 4.
        	keypadView.setVisibility(View.VISIBLE); 
        	config.currentKeypadType = this.keypadView.keypadType;
        }
        // Before onCreate the container is null and the new view stays detached; onStart builds
        // the keypad again once the views exist.
        if(keypadContainer!=null){
            keypadContainer.removeAllViews();
            keypadContainer.addView(keypadView);
        }
    }

    /**
     * Updates the flag and, if the button exists, its enabled state; onCreate applies the flag and
     * the visibility to buttons created later.
     */
    public void setCompleteNaviBtnEnable(boolean enabled) {
    	completeEnabled = enabled;
    	if (completeButton != null) {
    		completeButton.setEnabled(enabled);
    	}
    }

    public void setCancelNaviBtnEnable(boolean enabled) {
    	cancelEnabled = enabled;
    	if (cancelButton != null) {
    		cancelButton.setEnabled(enabled);
    	}
    }

    /**
     * Acts only when a listener is set and the clicked view is the clear button: it cancels the
     * toast and the mask timer, wipes the input, puts the cursor back, refreshes the hint and
     * reports input code 2.
     */
    @Override
    public void onClick(View v) {
    	if(listener!=null){
    		if(clearButton!=null && v.getId() == clearButton.getId() ){
    			if(toast!=null){
    				toast.cancel();
				}
    			
    			handler.removeCallbacks(hideRunnable);
    			ClearAllData();
    			resumeCursor();
		        updateHint();
		                
		        if(listenerEx!=null){
		        	listenerEx.input(2);
		        }
    		}
    	}
    }

    /**
     * Reads two hex digits per byte, high nibble first; for example, "0aff" gives {0x0A, (byte)
     * 0xFF}.
     */
    public byte[] toByteArray(String hex) {
    	int length = hex.length();
    	byte[] result = new byte[length / 2];
    	for (int i = 0; i < length; i += 2) {
    		result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
    	}
    	return result;
    }
    
    /**
     * Releases any earlier pool before making a new one with 5 streams; if the sound resource is
     * not found, soundId keeps its old value, so with no earlier sound, playKeySound stays silent.
     */
    private void initSoundPool(Context context) { 
    	if (soundPool != null)
    		soundPool.release();
    	soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    	int resourceId = this.context.getResources().getIdentifier(StringDecoder.decode(""), StringDecoder.decode(""), context.getPackageName());

    	if (resourceId != 0) {
    		soundId = soundPool.load(context, resourceId, 1);
    	}
    }

    private void playKeyEffect(KeyButton key) {
		if (!config.playButtonSound) {
			key.playSoundEffect(SoundEffectConstants.CLICK);
		}
    }
	    
    private void playKeySound(KeyButton key) {
    	if (config.playButtonSound) {
            if (soundId != 0) {
            	// Plays at full volume on both channels, at priority 0, with no loop and at normal
            	// rate.
            	soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
    }
	
    private SoundPool soundPool;
	private int soundId;

    public byte[] getSecureKey() {
    	return cipher.getSecureKey();
    }
	
	/**
	 * Removes every child, including the cursor pair, and resets the three data parts of config
	 * together. It needs config, so init must have run.
	 */
	public void ClearAllData(){

        if(inputLayout!=null&&inputLayout.getChildCount() > 0){
        	inputLayout.removeAllViews();
        }
        config.cipherData = null;
        config.dataLength = 0;
        config.dummyData = "";
       
        updateHint();
	}

	public int getInputLength() {
		return config.dataLength;
	}

    /**
     * Ends the session in code without the minimum-length check. It sets closing before
     * dismissing, so a cancel also wipes the data.
     */
    public void finishTransKey(boolean complete) {
    	updateHint();
    	closing = true;
    	dismiss();
    	if (complete) {
    		finishWithResult(null);
    		return;
    	}
    	cancelWithMessage(null);
    }
    
	/**
	 * Resource-name prefixes used by addPasswordImages: index 0 for lower-case letters, 1 for
	 * upper-case letters, 2 for digits and indexes 10-20, and 3 for the rest.
	 */
	static String[] labelPrefixes = {StringDecoder.decode(""),
	StringDecoder.decode(""),
	StringDecoder.decode(""),
	StringDecoder.decode(""),
	StringDecoder.decode("")};
	
	//타이머로 마지막 입력 이미지를 더미 이미지로 바꾸는 부분입니다.
	private class hideTimerTask implements Runnable {
		TransKeyDialog ctrl;
		
		public hideTimerTask(TransKeyDialog ctrl) {
			this.ctrl = ctrl;
		}

		public void run() {
			if (ctrl != null) {
				// Hide UI
				int count = inputLayout.getChildCount();
				// With an empty field, there is nothing to mask, for example after a clear that
				// happened before the timer fired.
				if(count == 0) {
					return;
				}
				ctrl.replaceLastDummy();
			}
		}
	}

    /**
     * Returns true without adding content, so this dialog's events carry no text from its views to
     * accessibility services.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return true;
    }
    
	/**
	 * Button handler for the disabled-symbol alert; it only closes the alert.
	 */
	private class HintDialogListener implements DialogInterface.OnClickListener{
		public HintDialogListener(TransKeyDialog ctrlAbs) {
			}

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();}
	}


    /**
     * The default text starts with the number from minLength, for example 6, followed by a fixed
     * suffix; a non-empty configured message replaces it.
     */
    private void showMinLengthAlert() {
		//알림창 텍스트
		final String defaultMsg = config.minLength + StringDecoder.decode("");
		String msg=defaultMsg;
		if(config.minLengthMessage != null && config.minLengthMessage.length() > 0){
			msg=config.minLengthMessage;
		}

		new AlertDialog.Builder(context)
				.setTitle(msg)
				.setPositiveButton(StringDecoder.decode(""), new LengthDialogListener(this))
				.show();
	}
	private class LengthDialogListener implements DialogInterface.OnClickListener{
		public LengthDialogListener(TransKeyDialog ctrlAbs) {
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	

	public boolean isShowKeypad(){
		return isShowing();
	}

	/**
	 * Types 5 and 7 switch to their shifted types 6 and 8. With the shift option on, a press on 6
	 * or 8 first sets the lock and rebuilds the same keypad, and the next press clears the lock
	 * and goes back. Without the option, 6 and 8 go straight back; other types are ignored.
	 */
	private void toggleShift() {
		switch (keypadView.keypadType) {
			case 5: {
				showKeypadType(6);
				return;
			}
			case 6: {
				if (config.useShiftOption) {
					if (shiftLocked == false) {
						shiftLocked = true;
						showKeypadType(6);
						return;
					}
					shiftLocked = false;
					showKeypadType(5);
					return;
				}
				showKeypadType(5);
				return;
			}
			case 7:
				showKeypadType(8);
				return;
			case 8: {
				if (config.useShiftOption) {
					if (shiftLocked == false) {
						shiftLocked = true;
						showKeypadType(8);
						return;
					}
					shiftLocked = false;
					showKeypadType(7);
					return;
				}
				showKeypadType(7);
				break;
			}
			default:
				break;
		}
	}
    
    final void scrollToEnd() {
            scrollView.fullScroll(View.FOCUS_RIGHT);
    }

    /**
     * Exceptions from the key derivation go up to readIntent, which then falls back to the key
     * extra from the Intent.
     */
    public byte[] generateKey(byte[] seed) throws Exception {
		return KeyDeriver.deriveKey(StringDecoder.decode(""), seed, new byte[] {}, 1024, 16);
	}
    
    private String getCommonKey(){
    	return ITranskeyCommon.createCommonKey(context);
    }
    
    /**
     * Masks the previous character first, so at most one character is shown as its key image at a
     * time. Input type 3 uses the masked image from the start.
     */
    private void addKeyImage(KeyButton key) {
        // 이전값을 Dummy 이미지로 처리한다.
        replaceLastDummy();
        
        String imageName = ITranskeyCommon.getKeyImageName(keypadView.keypadType,key.keyCode);
        
        int resourceId = context.getResources().getIdentifier(imageName, StringDecoder.decode(""),  context.getPackageName());
        
        Drawable d = context.getResources().getDrawable(resourceId);
        
        // 입력 종류가 3인 경우 지정한 이미지로 바꾸어 놓는다.
        if (config.inputType == 3) {
        	int resId = context.getResources().getIdentifier(inputPasswordResName, StringDecoder.decode(""),  context.getPackageName());
        	d = context.getResources().getDrawable(resId);
        }

        // replaceLastDummy already put the cursor back, so it is taken off again before the new
        // image is appended at the end.
        if(config.showCursor)
        	removeSeparator(inputLayout);
        ImageView iv = new TypedKeyImageView(this, context);
        
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE) {
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT,
    				LinearLayout.LayoutParams.WRAP_CONTENT);
    		params.topMargin = 7;
    		iv.setLayoutParams(params);
        }
        
        if (config.charReduceRate > 0) {
        	int scaledWidth = (int)((float)d.getIntrinsicWidth() * (100 - config.charReduceRate)/ 100.0f * keypadView.getEditCharScaleRate());
        	int scaledHeight = (int)((float)d.getIntrinsicHeight() * (100 - config.charReduceRate) / 100.0f * keypadView.getEditCharScaleRate());

        	// 보안입력필드 높이에 맞춘다
        	if (scaledHeight > inputEdit.getHeight()) {
        		
        		float mul = (float) ((float)inputEdit.getHeight() * 0.75 / (float)scaledHeight);
        		scaledWidth *= mul;
        		scaledHeight *= mul;
        	}
        	LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(scaledWidth, scaledHeight);
            iv.setLayoutParams(imageParams);
        }

        iv.setImageDrawable(d);
        
        inputLayout.addView(iv);

        // When not masking at once, any pending timer is restarted for this character; input type
        // 4 never schedules one.
        if (config.maskImmediately) {
            replaceLastDummy();
        } else {
        	// 입력한 문자를 잠시 보여준 뒤 타이머로 더미 처리한다.
        	handler.removeCallbacks(hideRunnable);
        	if (config.inputType != 4)
        		handler.postDelayed(hideRunnable, (hideDelaySeconds * 1000));
        }
        if(config.showCursor)
        	addSeparator(inputLayout, context);
    }

    /**
     * Appends a masked text view for a typed key, sized like addKeyTexts, and restarts the mask
     * timer unless masking is immediate or the input type is 4.
     */
    private void addKeyText(KeyButton key) {
        if (config.showCursor) {
        	removeSeparator(inputLayout);
        }
        TextView iv = new InputTextView(this, context);
        iv.setText("");
        iv.setTextColor(Color.BLACK);
        float textSize = inputEdit.getTextSize();
        if (config.charReduceRate > 0) {
        	iv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * (100 - config.charReduceRate) / 100.0f * keypadView.getScaleRate());
        } else {
        	iv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = (int) (scaledDensity * 3.0f);
        iv.setLayoutParams(params);
        inputLayout.addView(iv);
        if (config.showCursor) {
        	addSeparator(inputLayout, context);
        }
        if (!config.maskImmediately) {
        	handler.removeCallbacks(hideRunnable);
        	if (config.inputType != 4)
        		handler.postDelayed(hideRunnable, (hideDelaySeconds * 1000));
        }
    }
}
