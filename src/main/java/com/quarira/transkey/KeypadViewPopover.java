/*
 * Builds a secure on-screen keypad as an Android view and reports key presses to an
 * IKeypadActionListener. The constructors store layout options and call initialize. initialize
 * fills keySequence from the key-code table for the keypad type and adds blank slots, either at
 * SecureRandom positions or copied from a caller's sequence. It then inflates the row layout and
 * calls createKeyboardLayOut, which measures the screen in DetectResolution and adds scaled
 * KeyButtons row by row. In click mode each key reports through onClick; in track mode
 * onInterceptTouchEvent hit-tests touches against rectangles stored by KeyInfoAddList and reports
 * the key under the finger on release.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The view acts as the click listener and the touch listener for the keys it creates. Layout
 * values computed once in DetectResolution (scaleRate, keyGap, rowGap, columnPositions) are shared
 * by the sizing, margin, snapping and hit-test code below.
 */
public class KeypadViewPopover extends RelativeLayout
implements View.OnClickListener, View.OnTouchListener {

/**
 * Column count for letter and symbol rows. It is the n in the scale formula of DetectResolution,
 * and shuffleSpaces uses the same width of 11 for its insertion ranges.
 */
private final int keysPerRow = 11;
/**
 * Number of main rows (0 to 3) built from keySequence. rowLayoutNames[rowCount], index 4, names
 * the separate last row of function keys.
 */
private final int rowCount = 4;
/**
 * Column count used instead of keysPerRow when keypadType is TYPE_FOUR.
 */
private final int defaultRowLength = 4;
private final int numpadRowLength = 4;
private final int keysPerRowLimit = 10;

/**
 * editCharScaleRate is the screen width divided by this value in portrait, or by referenceHeight
 * in landscape. For example, 720 px wide in portrait gives 1.5.
 */
private final float referenceWidth = 480.0f;
private final float referenceHeight = 800.0f;


/**
 * Five row names resolved with getIdentifier: entries 0 to 3 are the main rows and entry 4 is the
 * function-key row.
 */
static final String rowLayoutNames[] = {
        CipherUtils.decode(""),
        Utils.decode(""),
        CipherUtils.decode(""),
        Utils.decode(""),
        CipherUtils.decode("")
};

/**
 * TYPE_FOUR has the same value, 4, as TYPE_NUMPAD further down, so a switch on keypadType cannot
 * tell the two apart.
 */
public static final int TYPE_DEFAULT = 0;
public static final int TYPE_TWO = 2;
public static final int TYPE_THREE = 3;
public static final int TYPE_FOUR = 4;
public static final int TYPE_SEVEN = 7;
public static final int TYPE_NINE = 9;

/**
 * Function keys carry negative codes. applyKeyBackground and setKeyPressed only change backgrounds
 * for codes of zero or more, so these keys keep the state-list images from setKeyImage.
 */
public static final int SPACE_KEY_CODE = -4;

/**
 * Selects the key-code table copied into keySequence, the layout table for the last row, the
 * column count and the background set.
 */
public int keypadType; // Type of keypad, letters or numbers

/**
 * Last touch position seen in track mode, in this view's coordinates, as passed to
 * GetCurrentKeyInfo.
 */
int touchX = 0;
int touchY = 0;

/**
 * keyValue of the key currently highlighted in track mode, or 0 for none. It lets an ACTION_MOVE
 * within the same key skip resetting the backgrounds.
 */
int currentKeyIndex = 0;
int currentKeyCode = 0;

/**
 * Key shown with its pressed background in track mode. It is cleared when the finger leaves every
 * key or lifts.
 */
private KeyButton pressedKey = null;

int screenWidth = 0;
int screenHeight = 0;

/**
 * rowGap and both horizontal gaps are set equal to the scaled keyGap in DetectResolution.
 */
int rowGap = 0;

int gapHorizontalAlt = 0;
int gapHorizontalNext = 0;

ScreenInfo screenInfo;

IKeypadActionListener keypadListener = null;
Context context;
Resources resources;
LayoutInflater layoutInflater;
View contentView;
/**
 * Hit-test table filled by KeyInfoAddList and keyed by the character code of each key. A second
 * key with the same code replaces the first.
 */
Map<Integer, Object> keyInfoMap = new HashMap<Integer, Object>();
/**
 * Maps a 1-based column number to the right edge of that column in pixels from the start of the
 * row. DetectResolution builds it and snapToColumn reads it.
 */
Map<Integer, Integer> columnPositions;

/**
 * Scaled width and height of a character key. KeyInfoAddList computes them once from the first key
 * it sees, and every hit rectangle then uses this one size.
 */
int keyImageWidth = 0;
int keyImageHeight = 0;

/**
 * Drawable resource ids loaded by loadBackgroundIds before any key is built. Each stays 0 if its
 * name is not found.
 */
private int keyBackground;
private int specialKeyBackground;
private int keyBackgroundPressed;
private int numpadBackground;
private int pressedNumpadBackground;
String packageName;

private static final String EMPTY_TEXT = "";
private static final String LOG_TAG = "";

// Virtual keycodes
public static final int DELETE_KEY_CODE = -5;
public static final int NUMERIC_KEY_CODE = -2;
public static final int ALPHA_KEY_CODE = -3;
public static final int SHIFT_KEY_CODE = -1;
public static final int CLEAR_KEY_CODE = -7;
public static final int ENTER_KEY_CODE = -6;
public static final int LONG_PRESS_KEY_CODE = -8;
public static final int CLOSE_KEY_CODE = -10;
public static final int SEPARATOR_KEY_CODE = -9;

public static final int TYPE_PIN           = 8;
public static final int TYPE_SIX           = 6;
public static final int TYPE_NUMPAD        = 4;
public static final int TYPE_SYMBOL        = 5;

public static final int LAYOUT_ZERO = 0;
public static final int LAYOUT_ONE = 1;
public static final int LAYOUT_ZERO_B = 0;
public static final int LAYOUT_ONE_B = 1;
public static final int LAYOUT_ZERO_C = 0;
public static final int LAYOUT_ONE_C = 1;
public static final int LAYOUT_ONE_D = 1;
public static final int TOUCH_MODE_TRACK = 0;
public static final int TOUCH_MODE_CLICK = 1;
public static final int LAYOUT_TWO = 2;
public static final int LAYOUT_THREE = 3;

/**
 * Key-code tables. initialize casts each int to a char and appends it to keySequence, and
 * createKeyboardLayOut takes the table length as the number of character keys to place.
 */
public static int[] digitKeys = {};
public static int[] letterKeys = {};
public static int[] symbolKeys = {};
public static int[] numpadKeys = {};
public static int[] pinKeys = {};
public static int[] specialKeys = {};

static String  spaceImageName = "";
static String  shiftImageName = "";

public static final String deleteImageName = "";
public static final String enterImageName = "";
public static final String alphaImageName = "";
public static final String numericImageName = "";
public static final String shiftLabelImageShiftOn = "";
public static final String shiftLabelImageShiftOff = "";
public static final String deleteLabelImageLong = "";
public static final String deleteLabelImageOn = "";
public static final String movePreviousField = "";
public static final String moveNextField = "";
public static final String shiftBackName = "";
public static final String alternateLabel_mul = "";
public static final String alternateLabel_div = "";
public static final String alternateLabel_eq = "";
public static final String clearImageName = "";
public static final String closeImageName = "";
public static final String spaceLabelImage = "";
public static final String numpadLabelImage = "";

/**
 * Indices into keyLabels, the prefixes from which key image resource names are built by appending
 * an index or suffix.
 */
static int LABEL_INDEX_LOWER = 0;
static int LABEL_INDEX_UPPER = 1;
static int LABEL_INDEX_DIGIT = 2;
static int LABEL_INDEX_SYMBOL = 3;
static int LABEL_INDEX_NUMPAD = 4;
static int LABEL_INDEX_SPECIAL = 5;
static int LABEL_INDEX_PIN = 6;

static String keyLabels[] = {
        Utils.decode(""),
        CipherUtils.decode(""),
        Utils.decode(""),
        CipherUtils.decode(""),
        Utils.decode(""),
        CipherUtils.decode(""),
        Utils.decode("")
};
/**
 * Taken from the array lengths once, when the class is initialised.
 */
static int keyTableSizes[] = {
        letterKeys.length,
        symbolKeys.length,
        numpadKeys.length,
        pinKeys.length,
        specialKeys.length
};

/**
 * One char per key slot in layout order. A ' ' marks a blank slot; any other char is mapped
 * through TransKeyCipher.DEC_WORD to find the character the key shows.
 */
StringBuffer keySequence;
/**
 * Number of blank slots shuffleSpaces adds in its loop cases: the loops stop once the sequence has
 * grown by this many chars.
 */
int paddingLength = 4;

boolean randomized = false;
int keyboardWidth = 0;
boolean soundOff = false;
/**
 * TOUCH_MODE_TRACK (0) routes input through onInterceptTouchEvent, and TOUCH_MODE_CLICK (1) uses
 * per-key click listeners.
 */
int touchMode = 0;
boolean accessibleLabels = false;
boolean shifted = false;
boolean alternateLabel = false;
int layoutVariant = 0;

/**
 * Each row of a layout table is {image suffix, key code}. The last-row loop appends column 0 to
 * the image name and passes column 1 as the button's code. Rows 0 and 1 of alphaLayout also supply
 * the two fixed keys of row 3.
 */
static final int alphaLayout[][] = {};

static final int numericLayout[][] = {};

static final int numpadLayout[][] = {};

/**
 * Bottom margin of row 3. applyMargins caps it at 50 and writes the cap back to this field.
 */
int bottomOffset = 0;
private int verticalGap = 0;
private int topOffset = 0;
boolean pressedImageEnabled = false; 

int keyGap = 0;
int edgeMargin = 0;
private float editCharScaleRate = 0.0f;
/**
 * Ratio of the usable keyboard width to the natural width of a full row of key images. Every image
 * size is multiplied by it.
 */
float scaleRate = 0.0f;
float keyDensity = 0.0f;
float density = 1.0f;
int spaceWidth = 0;
int keypadMargin = 0;
/**
 * rowOffset - top margin value
 */
int rowOffset = 0;
/**
 * Set to false when createKeyboardLayOut stops early, and read through isSupported.
 */
private boolean supported = true;

/**
 * The fields set here are assigned before initialize because initialize calls
 * createKeyboardLayOut, which reads keyboardWidth, verticalGap, topOffset, accessibleLabels and
 * layoutVariant.
 */
public KeypadViewPopover(Context c, int keypadType, int paddingLength, int margin,
        boolean randomized, int keyboardWidth, boolean soundOff, int touchMode,
        int verticalGap, int topOffset, boolean accessibleLabels, boolean shifted,
        int layoutVariant) {
   super(c);
   this.keyboardWidth = keyboardWidth;
   this.verticalGap = verticalGap;
   this.topOffset = topOffset;
   this.accessibleLabels = accessibleLabels;
   this.shifted = shifted;
   this.layoutVariant = layoutVariant;
   initialize(keypadType, paddingLength, null, margin, randomized, soundOff, touchMode);
 }

public KeypadViewPopover(Context c, int keypadType, int paddingLength, int margin,
        boolean randomized, int bottomOffset, int verticalGap, 
        int topOffset, boolean pressedImageEnabled, int keyboardWidth,
        boolean soundOff, int touchMode, boolean accessibleLabels,
        boolean shifted, boolean alternateLabel, int layoutVariant) {
    super(c);
    this.bottomOffset = bottomOffset;
    this.pressedImageEnabled = pressedImageEnabled;
    this.verticalGap = verticalGap;
    this.topOffset = topOffset;
    this.accessibleLabels = accessibleLabels;
    this.shifted = shifted;
    this.alternateLabel = alternateLabel;
    this.layoutVariant = layoutVariant;
    this.keyboardWidth = keyboardWidth;
    initialize(keypadType, paddingLength, null, margin, randomized, soundOff, touchMode);
  }

/**
 * A non-null keySeq makes the blank slots copy the positions of spaces in keySeq instead of being
 * placed at random.
 */
public KeypadViewPopover(Context c, int keypadType, int paddingLength, StringBuffer keySeq,
        int margin, boolean randomized, int bottomOffset, int verticalGap,
        boolean pressedImageEnabled, int keyboardWidth, boolean soundOff,
        int touchMode) {
    super(c);
    this.bottomOffset = bottomOffset;
    this.pressedImageEnabled = pressedImageEnabled;
    this.verticalGap = verticalGap;
    this.keyboardWidth = keyboardWidth;
    initialize(keypadType, paddingLength, keySeq, margin, randomized, soundOff, touchMode);
 }

public KeypadViewPopover(Context c, int keypadType, int paddingLength, StringBuffer keySeq,
        int margin, boolean randomized, int keyboardWidth, boolean soundOff,
        int touchMode) {
    super(c);
    this.keyboardWidth = keyboardWidth;
    initialize(keypadType, paddingLength, keySeq, margin, randomized, soundOff, touchMode);
 }

/**
 * The order matters: keySequence must be complete before createKeyboardLayOut walks it, and
 * contentView must be added before the rows are found with findViewById.
 */
private void initialize(int keypadType, int paddingLength, StringBuffer keySeq,
        int margin, boolean randomized, boolean soundOff, int touchMode) {
    char chr;
    this.keypadType = keypadType;
    this.paddingLength = paddingLength;
    this.keySequence = new StringBuffer(50);

    keypadMargin = margin;
    this.randomized = randomized;
    this.soundOff = soundOff;
    this.touchMode = touchMode;

    // Copies the type's table into keySequence. Note that TYPE_SYMBOL takes letterKeys and
    // TYPE_SIX takes symbolKeys. Types without a case leave keySequence empty here.
    switch (keypadType) {
    case TYPE_FOUR:
       {
        for (int i = 0; i < digitKeys.length; ++i) {
            chr = (char)digitKeys[i];
            keySequence.append(chr);
        }
        break;
       }
    case TYPE_SEVEN:
        {
        for (int i = 0; i < numpadKeys.length; ++i) {
            chr = (char)numpadKeys[i];
            keySequence.append(chr);
        }
        break;
       }
    case TYPE_SYMBOL:
       {
        for (int i = 0; i < letterKeys.length; ++i) {
            chr = (char)letterKeys[i];
            keySequence.append(chr);
        }
        break;
       }
    case TYPE_SIX:
       {
        for (int i = 0; i < symbolKeys.length; ++i) {
            chr = (char)symbolKeys[i];
            keySequence.append(chr);
        }
        break;
       }
    case TYPE_PIN:
       {
        for (int i = 0; i < pinKeys.length; ++i) {
            chr = (char)pinKeys[i];
            keySequence.append(chr);
        }
        break;
       }
    case TYPE_NINE:
       {
        for (int i = 0; i < specialKeys.length; ++i) {
            chr = (char)specialKeys[i];
            keySequence.append(chr);
        }
        break;
       }
    default:
        break;
   }

   // The context and package name are needed by every getIdentifier lookup that follows.
   this.context = getContext();
   resources = this.getResources();
   packageName = context.getPackageName();

   // Fill space keys

   if (keySeq == null) {
      shuffleSpaces();
   } else {
      insertSpaces(keySeq, keySequence);
   }
   // getIdentifier returns 0 when no resource has the name.
   int layoutId = resources.getIdentifier(
       Utils.decode(""),
       CipherUtils.decode(""),
       packageName);

   layoutInflater = (LayoutInflater)context.getSystemService(
     Utils.decode(""));
   // Inflated without a parent and then added to this view, so the row LinearLayouts become
   // reachable through this view's findViewById.
   contentView = layoutInflater.inflate(layoutId, null);
   this.addView(contentView);

   // Builds every key.
   createKeyboardLayOut();
   // Registered on the whole view as well as on each track-mode key. onTouch returns false, so
   // events continue to the normal handlers.
   this.setOnTouchListener(this);
 }

/**
 * Measures the screen through ScreenInfo and derives all layout numbers. The return value,
 * screenWidth, is not used by createKeyboardLayOut.
 */
protected int DetectResolution()
 {
  screenInfo = new ScreenInfo();
  screenInfo.attach(context);
  screenInfo.measure();
  screenHeight = screenInfo.getScreenHeight();
  screenWidth = screenInfo.getWidth();
  keyDensity = screenInfo.getScale();
  density = screenInfo.getDensity();

  int W = screenWidth;
  boolean portrait = screenInfo.isPortrait();

  // For example, a 1080 px wide portrait screen gives 1080 / 480 = 2.25.
  if (portrait == true) {
     // Portrait orientation
     editCharScaleRate = W / referenceWidth;
  } else {
     // Landscape orientation
     editCharScaleRate = W / referenceHeight;
  }
  // Screens with densityLevel above 6 get a fixed editCharScaleRate of 1.0 whatever their width.
  if (screenInfo.densityLevel > 6) {
     editCharScaleRate = 1.0f;
  }

  int alphaRowLength = keysPerRow;
  int basicEdgeGap = 4;

  if(keypadType == TYPE_FOUR) {
    alphaRowLength = defaultRowLength;
  }

  int basicGap = 4;
  // This density-based value is replaced four lines below by basicEdgeGap, so the gap in the scale
  // formula is 4 px.
  keyGap = (int)(density * basicGap / 1.5f);
  edgeMargin = basicEdgeGap;

  // A width of 0, or one wider than the screen, means full screen width.
  keyboardWidth = (keyboardWidth == 0 || keyboardWidth > screenWidth) ?
          screenWidth : keyboardWidth;
  keyGap = basicEdgeGap;

  String fullImageName;
  // The natural width of one key is read from a reference image: the numpad label for TYPE_FOUR,
  // the digit label otherwise.
  if (keypadType == TYPE_FOUR) {
     fullImageName = new StringBuilder().insert(0, keyLabels[LABEL_INDEX_NUMPAD]).
         append(CipherUtils.decode("")).toString();
  } else {
     fullImageName = new StringBuilder().insert(0, keyLabels[LABEL_INDEX_DIGIT]).
         append(CipherUtils.decode("")).toString();
  }
  int resourceId = resources.getIdentifier(fullImageName, Utils.decode(""),
                       packageName);
  Drawable drawable =  resources.getDrawable(resourceId);
  int keyWidth = drawable.getIntrinsicWidth();

  // Process drawables for screen pixel density

  float availWidth = keyboardWidth - (density * 10) * 2 -
          ((edgeMargin) * 2);

  // Scales a row of n keys and n−1 gaps to the usable width. With keyWidth 80, n = 11 and gap 4
  // the row is 920 px wide, and 1012 / 920 gives 1.1.
  scaleRate = availWidth / (keyWidth * alphaRowLength +
          (keyGap * (alphaRowLength -1)));

  // The gap is rescaled the same way: round(1.1 × 4) = 4.
  keyGap = Math.round(scaleRate * basicEdgeGap);
  rowGap = keyGap;
  gapHorizontalAlt = rowGap;
  gapHorizontalNext = rowGap;

  float imageWidth = keyWidth;
  imageWidth *= scaleRate;
  int iWidth = Math.round(imageWidth);
  // Column c ends at iWidth·c + keyGap·(c−1). With iWidth 88 and gap 4, columns 1, 2 and 3 end at
  // 88, 180 and 272.
  this.columnPositions = new HashMap<Integer, Integer>();
  for (int col = 0; col < alphaRowLength; col++) {
      this.columnPositions.put(col + 1,
              Math.round(iWidth * (col + 1) + keyGap * col));
  }
  return screenWidth;
}

/**
 * Draws an opaque rounded rectangle into a new ARGB_8888 bitmap, then draws the source with SRC_IN
 * so source pixels remain only where the mask is opaque. The paint colour affects only the mask's
 * alpha. The input bitmap is left untouched.
 */
public static Bitmap roundCorners(Bitmap bitmap, float cornerRadius) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(output);

    Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, w, h);
    final RectF rectF = new RectF(rect);

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xff424242);
    canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);
    return output;
}

/**
 * Builds rows 0 to 3 from keySequence and then the last row from a layout table. j walks
 * keySequence and k counts placed character keys; both carry across rows, so each row resumes
 * where the previous one stopped. index counts the fixed row-3 keys and becomes the start position
 * in the layout table.
 */
protected void createKeyboardLayOut() {
    String imageName = null;

    KeyButton keyButton;
    Rect imgDrawable;
    int verticalAxis;
    char chr;
    char keyChar;
    int i, j, k, index;
    int length;
    int labelIndex;
    int[][] keyTable = alphaLayout;

    DetectResolution();

    // When KeypadView.supportState is not 2, the method shows a toast and returns with no keys,
    // leaving the inflated rows empty.
    if (KeypadView.supportState != 2){
        Toast.makeText(context,
                CipherUtils.decode(""),
                Toast.LENGTH_LONG).show();

        supported = false;
        return;
    }

    int alphaRowLength = keysPerRow;

    // TYPE_FOUR uses numpadLayout with 4 columns, TYPE_NINE uses numericLayout, and all others use
    // alphaLayout. The last two share the 11-column width.
    if (keypadType == TYPE_FOUR) {
       keyTable = numpadLayout;
       resources.getIdentifier(spaceImageName, Utils.decode(""), packageName);
       alphaRowLength = defaultRowLength;
    } else {
       if (keypadType == TYPE_NINE) {
          keyTable = numericLayout;
       } else {
          keyTable = alphaLayout;
       }
       resources.getIdentifier(shiftImageName, CipherUtils.decode(""), packageName);
       alphaRowLength = keysPerRow;
    }

    // length caps how many character keys are placed. It is 0 for types without a case, so no
    // character key is added for them.
    switch(keypadType) {
    case TYPE_FOUR:
        length = digitKeys.length;
        break;

    case TYPE_SIX:
        length = symbolKeys.length;
        break;

    case TYPE_SYMBOL:
        length = letterKeys.length;
        break;

    case TYPE_SEVEN:
        length = numpadKeys.length;
        break;

    case TYPE_NINE:
        length = specialKeys.length;
        break;

    case TYPE_PIN:
        length = pinKeys.length;
        break;

    default:
        length = 0;
        break;
    }

    // Get key background ids
    loadBackgroundIds();

    int width1, height;
    int linearId;
    LinearLayout keyboardRow;
    // 1. Row ~ 4. Row
    for (verticalAxis = 0, j= 0, index = 0, k = 0; verticalAxis < rowCount; verticalAxis++) {
       // TYPE_FOUR builds only rows 0 to 2, which also skips the fixed row-3 keys, so index stays
       // 0 for it.
       if (keypadType == TYPE_FOUR && verticalAxis == 3)
           continue;

       linearId = resources.getIdentifier(rowLayoutNames[verticalAxis],
           Utils.decode(""), packageName);
       keyboardRow = (LinearLayout)findViewById(linearId);

       // Each pass fills column i with one sequence slot. The loop ends early when keySequence or
       // length runs out, or right after the fixed key at column 8 of row 3.
       for (i = 0; i < alphaRowLength; ++i) {
           LinearLayout.LayoutParams keyLayoutLeft =
               new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                             LinearLayout.LayoutParams.WRAP_CONTENT);
           LinearLayout.LayoutParams keyLayoutRight =
               new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                             LinearLayout.LayoutParams.WRAP_CONTENT);
           applyMargins(keyLayoutLeft, keyLayoutRight, i, verticalAxis);

           // Row 3 (other than for TYPE_FOUR) also gets fixed keys. The key at column 0 is added
           // and then falls through, so a sequence slot is still added after it in the same pass;
           // the key at column 8 ends the row.
           if (verticalAxis == 3) {
              if (i == 0) {
                 if (keypadType == TYPE_SIX || keypadType == TYPE_PIN) {
                     if (alternateLabel) {
                        imageName =
                            new StringBuilder().insert(0, keyLabels[LABEL_INDEX_SPECIAL]).
                                append(CipherUtils.decode("")).toString();
                     } else {
                        imageName =
                            new StringBuilder().insert(0, keyLabels[LABEL_INDEX_SPECIAL]).
                                append("").toString();
                     }
                 } else {
                    imageName = new StringBuilder().insert(0, keyLabels[LABEL_INDEX_SPECIAL]).
                        append(Utils.decode("")).toString();
                 }

                 // Its code is alphaLayout[0][1]. The image name depends on the type and on
                 // alternateLabel.
                 keyButton =  new KeyButton(context, alphaLayout[0][1]);
                 imgDrawable = setKeyImage(keyButton, imageName,
                     new StringBuilder().insert(0, imageName).
                         append(CipherUtils.decode("")).toString());
                 keyButton.setOnClickListener(this);

                 // Calculate key height and width
                 width1 = Math.round(imgDrawable.right * scaleRate);
                 height = Math.round(imgDrawable.bottom * scaleRate);
                 keyLayoutLeft.width = snapToColumn(width1);
                 keyLayoutLeft.height = height;
                 keyButton.setLayoutParams(keyLayoutLeft);

                 keyButton.setFocusable(false);
                 if (keypadType == TYPE_SIX ||
                         keypadType == TYPE_PIN)
                     keyButton.setContentDescription(Utils.decode(""));
                 else
                     keyButton.setContentDescription(CipherUtils.decode(""));

                 keyboardRow.addView(keyButton);

                 if (soundOff) {
                    keyButton.setSoundEffectsEnabled(false);
                 }
                 ++index;
                 // KeyInfoAddList compares this width with 1.5 key widths to decide how many
                 // columns to shift row-3 hit rectangles.
                 spaceWidth = Math.round((imgDrawable.right -
                                imgDrawable.left) * scaleRate);
              }
              // Its code and image suffix come from alphaLayout[1]. The break after it ends row 3
              // at this column.
              if (i == 8) {
                 imageName = new StringBuilder().insert(0, keyLabels[LABEL_INDEX_SPECIAL]).
                    append(alphaLayout[1][0]).toString();
                 keyButton = new KeyButton(context, alphaLayout[1][1]);
                 imgDrawable =  setKeyImage(keyButton, imageName,
                         new StringBuilder().insert(0, imageName).
                             append(Utils.decode("")).toString());
                 keyButton.setOnClickListener(this);

                 // Calculate key height and width
                 width1 = Math.round(imgDrawable.right * scaleRate);
                 height = Math.round(imgDrawable.bottom * scaleRate);
                 keyLayoutLeft.width = snapToColumn(width1);
                 keyLayoutLeft.height = height;
                 keyButton.setLayoutParams(keyLayoutLeft);
                 keyButton.setFocusable(false);

                 if (accessibleLabels)
                    keyButton.setContentDescription(CipherUtils.decode(""));
                 else
                    keyButton.setContentDescription(Utils.decode(""));

                 keyboardRow.addView(keyButton);
                 if (soundOff) {
                    keyButton.setSoundEffectsEnabled(false);
                 }
                 ++index;
                 break;
              }
           }
           // When the sequence is used up the row ends. Because j is not reset, any later rows end
           // at once, except that row 3 still gets its column-0 fixed key first.
           if (j >= keySequence.length()) {
              break;
           }

           chr = keySequence.charAt(j++);
           String imageName1;
           // A blank slot becomes an inert SEPARATOR key. It gets no keyInfoMap entry, so
           // track-mode touches over it find no key, and k is not advanced, so blanks do not use
           // up real keys.
           if (chr == ' ') {
              keyButton = new KeyButton(context, SEPARATOR_KEY_CODE);
              if (keypadType == TYPE_FOUR) {
                 imageName = spaceImageName;
              } else {
                 imageName = shiftImageName;
              }
              imgDrawable = setKeyImage(keyButton, imageName, imageName);
              keyButton.setOnTouchListener(this);

              width1 = Math.round(imgDrawable.right * scaleRate);
              height = Math.round(imgDrawable.bottom * scaleRate);
              keyLayoutRight.width = snapToColumn(width1);
              keyLayoutRight.height = height;
              keyButton.setLayoutParams(keyLayoutRight);

              if (accessibleLabels)
                 keyButton.setContentDescription(EMPTY_TEXT);
              else
                 keyButton.setContentDescription(EMPTY_TEXT);
              keyboardRow.addView(keyButton);
              continue;
           }
           // Stops once all length character keys are placed.
           if (length <= k) {
               break;
           }

           // Lowercase and uppercase letters use their alphabet index, so 'c' and 'C' both give 2.
           // Digits use k, the placement count, rather than the digit's value.
           keyChar = (char)TransKeyCipher.DEC_WORD(chr);
           if (Character.isLowerCase(keyChar)) {
               labelIndex = LABEL_INDEX_LOWER;
               imageName1 = keyLabels[labelIndex];
               imageName =
                   new StringBuilder().insert(0, imageName1).append(keyChar - 0x61).toString();
           } else if(Character.isUpperCase(keyChar)) {
               labelIndex = LABEL_INDEX_UPPER;
               imageName1 = keyLabels[labelIndex];
               imageName =
                   new StringBuilder().insert(0, imageName1).append(keyChar - 0x41).toString();
           } else if(Character.isDigit(keyChar)) {
               if(keypadType == TYPE_FOUR) {
                   labelIndex = LABEL_INDEX_NUMPAD;
               } else {
                   labelIndex = LABEL_INDEX_DIGIT ;
                  }
               imageName1 = keyLabels[labelIndex];
               imageName = new StringBuilder().insert(0, imageName1).append(k).toString();
           } else if (!Character.isSpace(keyChar)) {  // SYMBOL type
              // Symbol keys with k from 10 to 20 use digit images numbered k. From 21 on they use
              // symbol image k − 11, so k = 25 gives 14.
              if (k >= 10 && k < 21) {
                  labelIndex = LABEL_INDEX_DIGIT ;
                  imageName1 = keyLabels[labelIndex];
                  imageName = new StringBuilder().insert(0, imageName1).append(k).toString();
              } else {
                  int symbolIndex = k >= 21 ? k - 11 : k;
                  labelIndex = LABEL_INDEX_SYMBOL ;
                  imageName1 = keyLabels[labelIndex];
                  imageName = new StringBuilder().insert(0, imageName1).append(symbolIndex).toString();
              }
           }

           // Show key image
           keyButton = new KeyButton(context, k);
           keyButton.setClickable(true);

           // With accessibleLabels the description is the translated character; otherwise every
           // key gets the same fixed description.
           if (accessibleLabels)
              keyButton.setContentDescription(translateLabel(String.valueOf(keyChar)));
           else
              keyButton.setContentDescription(CipherUtils.decode(""));

           imgDrawable = setKeyImage(keyButton, imageName, 
                   new StringBuilder().insert(0, imageName).
                       append(Utils.decode("")).toString());
           // A track-mode key returns false from onTouch and leaves detection to
           // onInterceptTouchEvent. A click-mode key reports through onClick.
           if (touchMode == TOUCH_MODE_TRACK)
              keyButton.setOnTouchListener(this);
           else
              keyButton.setOnClickListener(this);

           // Calculate key height and width
           keyLayoutRight.width = Math.round(imgDrawable.right * scaleRate);
           keyLayoutRight.height = Math.round(imgDrawable.bottom * scaleRate);
           keyButton.setLayoutParams(keyLayoutRight);

           keyButton.setFocusable(false);
           keyboardRow.addView(keyButton);
           // Records the hit rectangle from the row and column, keyed by the displayed character.
           KeyInfoAddList(keyButton, keyChar, imageName, verticalAxis, i);
           k++;
        }
    }

    // Process last row
    linearId = resources.getIdentifier(rowLayoutNames[rowCount],
        CipherUtils.decode(""), packageName);
    keyboardRow = (LinearLayout)findViewById(linearId);
    j = 0;

    // Starts at index, the number of row-3 fixed keys added (0 to 2), so that many leading
    // layout-table entries are skipped.
    for (verticalAxis = index; verticalAxis < keyTable.length; ++verticalAxis) {
        // An entry with CLOSE_KEY_CODE is passed over by stepping one entry further.
        if (keyTable[verticalAxis][1] == CLOSE_KEY_CODE) {
            ++verticalAxis;
        }

        LinearLayout.LayoutParams keyLayoutLeft =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                      LinearLayout.LayoutParams.WRAP_CONTENT);
        keyLayoutLeft.topMargin = rowGap;
        keyLayoutLeft.bottomMargin = rowGap;

        // The first key in the row gets the edge margin on its left; later keys get the horizontal
        // gap.
        if (j == 0) {
            j = j + 1;
            keyLayoutLeft.leftMargin = edgeMargin;
            keyLayoutLeft.rightMargin = 0;
        } else {
            if (keypadType == TYPE_FOUR) {
               keyLayoutLeft.leftMargin = gapHorizontalAlt;
               keyLayoutLeft.rightMargin = 0;
            } else {
               keyLayoutLeft.leftMargin = gapHorizontalNext;
               keyLayoutLeft.rightMargin = 0;
            }
            j = j + 1;
        }
        // TYPE_FOUR uses the pin label prefix and every other type uses the special label prefix.
        if (keypadType == TYPE_FOUR) {
            imageName = new StringBuilder().insert(0, keyLabels[LABEL_INDEX_PIN]).
                append(keyTable[verticalAxis][0]).toString();
        } else {
            imageName = new StringBuilder().insert(0, keyLabels[LABEL_INDEX_SPECIAL]).
                append(keyTable[verticalAxis][0]).toString();
        }
        keyButton =  new KeyButton(context, keyTable[verticalAxis][1]);
        // For the listed image names, layoutVariant 1 to 7 appends a matching suffix. Any other
        // variant, or any other name, leaves the name unchanged.
        if (imageName.equals(Utils.decode("")) ||
                imageName.equals(CipherUtils.decode("")) ||
                imageName.equals(Utils.decode("")) ||
                imageName.equals(CipherUtils.decode("")) ||
                imageName.equals(Utils.decode("")) ||
                imageName.equals(CipherUtils.decode("")) ||
                imageName.equals(Utils.decode("")) ||
                imageName.equals(CipherUtils.decode("")) ||
                imageName.equals(Utils.decode("")) ||
                imageName.equals(CipherUtils.decode(""))) {
            switch (layoutVariant) {
               case 1:
                  imageName += Utils.decode("");
                  break;
               case 2:
                  imageName += CipherUtils.decode("");
                  break;
               case 3:
                  imageName += Utils.decode("");
                  break;
               case 4:
                  imageName += Utils.decode("");
                  break;
               case 5:
                  imageName += Utils.decode("");
                  break;
               case 6:
                  imageName += CipherUtils.decode("");
                  break;
               case 7:
                  imageName += CipherUtils.decode("");
                  break;
            }
        }

        imgDrawable = setKeyImage(keyButton, imageName,
            new StringBuilder().insert(0, imageName).
                append(CipherUtils.decode("")).toString());
        keyButton.setOnClickListener(this);

        // Only the last entry gets a right margin, so the row ends at the edge margin.
        if (verticalAxis == keyTable.length - 1)
            keyLayoutLeft.rightMargin = edgeMargin;

        width1 = snapToColumn(Math.round(imgDrawable.right * scaleRate));
        height = Math.round(imgDrawable.bottom * scaleRate);
        keyLayoutLeft.width = width1;
        keyLayoutLeft.height = height;
        keyButton.setLayoutParams(keyLayoutLeft);

        keyButton.setFocusable(false);

        // Set stock label
        if (keyButton.keyCode == SHIFT_KEY_CODE) {
            keyButton.setContentDescription(Utils.decode(""));
        } else if (keyButton.keyCode == NUMERIC_KEY_CODE){
            keyButton.setContentDescription(CipherUtils.decode(""));
        } else if (keyButton.keyCode == ALPHA_KEY_CODE) {
            keyButton.setContentDescription(Utils.decode(""));
        } else if (keyButton.keyCode == DELETE_KEY_CODE) {
            keyButton.setContentDescription(CipherUtils.decode(""));
        } else if (keyButton.keyCode == CLOSE_KEY_CODE) {
            keyButton.setContentDescription(Utils.decode(""));
        } else if (keyButton.keyCode == LONG_PRESS_KEY_CODE) {
            keyButton.setContentDescription(CipherUtils.decode(""));
        }

        // With accessibleLabels, only the space key's description is changed here. Without it,
        // every key outside the six listed codes gets a generic description.
        if (accessibleLabels) {
           if (keyButton.keyCode == SPACE_KEY_CODE) {
              keyButton.setContentDescription(Utils.decode(""));
           }
        } else {
           if (keyButton.keyCode != SHIFT_KEY_CODE && keyButton.keyCode != NUMERIC_KEY_CODE &&
               keyButton.keyCode != ALPHA_KEY_CODE && keyButton.keyCode != DELETE_KEY_CODE &&
               keyButton.keyCode != CLOSE_KEY_CODE && keyButton.keyCode != LONG_PRESS_KEY_CODE)
           keyButton.setContentDescription(Utils.decode(""));
        }

        // Add key to row field
        keyboardRow.addView(keyButton);

        // The key is made long-clickable, but this class sets no OnLongClickListener on it.
        if (keyTable[verticalAxis][1] == LONG_PRESS_KEY_CODE) {
           keyButton.setLongClickable(true);
        }

        if (soundOff) {
           keyButton.setSoundEffectsEnabled(false);
        }
    }
 }

/**
 * Fills the layout params for one column. keyLayoutLeft is used by the fixed row-3 keys and
 * keyLayoutRight by sequence slots. Both get rowGap + verticalGap on top, and only keyLayoutRight
 * in row 0 also gets topOffset.
 */
private void applyMargins(LinearLayout.LayoutParams keyLayoutLeft, 
        LinearLayout.LayoutParams keyLayoutRight, int i, int verticalAxis) {
    keyLayoutRight.topMargin = rowGap + verticalGap;
    keyLayoutRight.bottomMargin = 0;
    keyLayoutLeft.topMargin = rowGap + verticalGap;
    keyLayoutLeft.bottomMargin = 0;
    if (verticalAxis == 0) {
       keyLayoutRight.topMargin += topOffset;
    }
    // In column 0 of row 3 (other than TYPE_FOUR), the sequence slot follows the fixed key in the
    // same row, so it is spaced by keyGap instead of the edge margin.
    if (i == 0) {
        keyLayoutLeft.leftMargin = edgeMargin;
        keyLayoutLeft.rightMargin = 0;
        if (verticalAxis == 3 && keypadType != TYPE_FOUR) {
            keyLayoutRight.leftMargin = keyGap;
            keyLayoutRight.rightMargin = 0;
        } else {
            keyLayoutRight.leftMargin = edgeMargin;
            keyLayoutRight.rightMargin = 0;
        }
    } else {
       if (keypadType == TYPE_FOUR) {
          keyLayoutRight.leftMargin = gapHorizontalAlt;
          keyLayoutRight.rightMargin = 0;
          keyLayoutLeft.leftMargin = gapHorizontalNext;
          keyLayoutLeft.rightMargin = 0;
       } else {
          keyLayoutRight.leftMargin = keyGap;
          keyLayoutRight.rightMargin = 0;
          keyLayoutLeft.leftMargin = gapHorizontalNext;
          keyLayoutLeft.rightMargin = 0;
       }
   }
   // Only row 3 gets a bottom margin, and only once the screen size is known.
   if (verticalAxis == 3) {
      if (Global.debug) {
         Log.d(LOG_TAG, new StringBuilder().insert(0, CipherUtils.decode("")).
                 append(screenWidth).
                 append(Utils.decode("")).
                 append(screenHeight).
                 append(CipherUtils.decode("")).
                 append(bottomOffset).toString());
      }
      if (screenHeight != 0 && screenWidth != 0) {
          // A bottomOffset below 1 leaves the bottom margin at 0.
          if (bottomOffset < 1)  /* sanity check */
              return;
          // The offset is capped at 50 and the cap is stored back into the field: 80 becomes 50,
          // while 30 is used as it is.
          if (bottomOffset >= 50) {
              bottomOffset = 50;
              if (Global.debug) {
                 Log.d(LOG_TAG,
                         new StringBuilder().insert(0, Utils.decode("")).
                         append(bottomOffset).toString());
              }
              keyLayoutLeft.bottomMargin =
                 keyLayoutRight.bottomMargin = bottomOffset;
              return;
          }
          if (Global.debug) {
             Log.d(LOG_TAG, 
                 new StringBuilder().insert(0, CipherUtils.decode("")).
                 append(bottomOffset).toString());
          }
          keyLayoutLeft.bottomMargin =
              keyLayoutRight.bottomMargin = bottomOffset;
     }
  }
}

// Language label translator
private String translateLabel(String label) {
    if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("") ;
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("") ;
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("") ;
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    } else if (label.equals(CipherUtils.decode(""))) {
        return Utils.decode("");
    }

    return label;
}


/**
 * Only keys with codes of zero or more get a state-list background: the resting image for the
 * not-pressed state and the pressed image for pressed. TYPE_FOUR uses the numpad pair. Other types
 * use keyBackground for codes below 10, except for TYPE_NINE, and specialKeyBackground otherwise,
 * so code 12 gets specialKeyBackground.
 */
private void applyKeyBackground(KeyButton keyButton) {
   Drawable rounded;
   Drawable rounded2;
   Drawable drawable2;
   if (keyButton == null) {
       return;
   }
   if (keyButton.keyCode >= 0) {
      if (keypadType == TYPE_FOUR) {
           rounded = resources.getDrawable(numpadBackground);
           rounded2 = resources.getDrawable(pressedNumpadBackground);

           StateListDrawable keyImage = new StateListDrawable();
           keyImage.addState(new int[]{ -android.R.attr.state_pressed}, rounded);
           keyImage.addState(new int[]{android.R.attr.state_pressed}, rounded2);
           keyButton.setBackgroundDrawable(keyImage);
      } else {
          int imgId = specialKeyBackground;
          if (keypadType != TYPE_NINE && keyButton.keyCode < 10) {
              imgId = keyBackground;
          }
          rounded = resources.getDrawable(imgId);
          drawable2 = resources.getDrawable(keyBackgroundPressed);

          StateListDrawable keyImage = new StateListDrawable();
          keyImage.addState(new int[]{ -android.R.attr.state_pressed}, rounded);
          keyImage.addState(new int[]{ android.R.attr.state_pressed}, drawable2);
          keyButton.setBackgroundDrawable(keyImage);
      }
   }
}


/**
 * Returns the unscaled intrinsic size of the key image, which callers multiply by scaleRate, or
 * null when the drawable is missing. Keys with codes of zero or more show the image as content
 * over a background chosen by touch mode. Negative-code keys use the image as a not-pressed
 * background, with keybackNname as the pressed one.
 */
private Rect setKeyImage(KeyButton keyButton, String keyimageName, String keybackNname) {
   Drawable drawable1;
   Rect imgDrawable;
   int resId = resources.getIdentifier(keyimageName, CipherUtils.decode(""), packageName);
   drawable1 = resources.getDrawable(resId);
   if (drawable1 == null) {
       return null;
   }

   if (keyButton.keyCode >= 0) {
      // Click mode needs a state list so the pressed look is automatic. Track mode sets plain
      // resources that setKeyPressed swaps by hand.
      if (touchMode == TOUCH_MODE_CLICK)
         applyKeyBackground(keyButton);
      else
      // Reset image as key's background
         setKeyPressed(keyButton, false);
      keyButton.setImageDrawable(drawable1);
   } else {
      StateListDrawable keyImage = new StateListDrawable();
      resId = resources.getIdentifier(keybackNname,
          Utils.decode(""), packageName);
      Drawable drawable2 = resources.getDrawable(resId);
      if (drawable1 != null) {
          keyImage.addState(new int[]{ -android.R.attr.state_pressed}, drawable1);
      }
      // With pressedImageEnabled the numeric key gets no pressed image
      if ((!pressedImageEnabled || keyButton.keyCode != NUMERIC_KEY_CODE) && drawable2 != null) {
          keyImage.addState(new int[]{android.R.attr.state_pressed}, drawable2);
      }
      keyButton.setBackgroundDrawable(keyImage);
   }
   // The rectangle starts at 0,0, so its right and bottom are the width and height the callers
   // read.
   imgDrawable = new Rect(0, 0, drawable1.getIntrinsicWidth(), 
           drawable1.getIntrinsicHeight());
   return imgDrawable;
}

/**
 * Not consuming the event lets clicks and intercept handling proceed.
 */
@Override
public boolean onTouch(View v, MotionEvent event) {
    return false;
}

/**
 * Runs before the child keys see each event. In track mode it highlights the key under the finger
 * on down and move, and reports that key on release. The return value is RelativeLayout's own, so
 * tracking alone does not take events from the children.
 */
@Override
public boolean onInterceptTouchEvent(MotionEvent ev) {
   if (Global.debug) {
       Log.i(LOG_TAG, new StringBuilder().insert(0, Utils.decode("")).
             append(ev).toString());
   }
   if (touchMode == TOUCH_MODE_CLICK)
       return super.onInterceptTouchEvent(ev);

   switch (ev.getAction()) {
   case MotionEvent.ACTION_DOWN:           
   case MotionEvent.ACTION_MOVE:
       touchX = (int)ev.getX();
       touchY = (int)ev.getY();
       // Coordinates are relative to this view and are matched against the rectangles from
       // KeyInfoAddList.
       KeyButton tempBtn = GetCurrentKeyInfo(touchX, touchY);
       if (tempBtn != null) {
           currentKeyCode = tempBtn.keyValue;
           // Backgrounds change only when the finger reaches a different key, so small moves
           // inside a key cost nothing.
           if (currentKeyIndex != currentKeyCode) {
              currentKeyIndex = currentKeyCode;

              setKeyPressed(pressedKey, false);

              setKeyPressed(tempBtn, true);
              pressedKey = tempBtn;
           }
       } else {
           // Leaving every key clears the highlight and the tracking state.
           currentKeyIndex = 0;
           currentKeyCode = 0;
           setKeyPressed(pressedKey, false);
           pressedKey = null;
       }
       break;

   case MotionEvent.ACTION_UP:
       touchX= (int)ev.getX();
       touchY = (int)ev.getY();
       tempBtn = GetCurrentKeyInfo(touchX, touchY);
       if (tempBtn != null) {
          // keypadListener must be set before a track-mode touch ends on a key, because it is
          // called here without a null check.
          keypadListener.onKey(tempBtn);
          setKeyPressed(tempBtn, false);
          pressedKey = null;
       } else {
          setKeyPressed(pressedKey, false);
          pressedKey = null;
       }
       currentKeyIndex = 0;
       currentKeyCode = 0;
       break;
   }

   return super.onInterceptTouchEvent(ev);
}

/**
 * Width ratio against the 480 or 800 px reference, as set by DetectResolution.
 */
public float getEditCharScaleRate() {
   return editCharScaleRate;
}

/**
 * Swaps plain background resources for track mode. The resting choice matches applyKeyBackground.
 * Null and negative-code keys are left alone.
 */
private void setKeyPressed(KeyButton btn, boolean pressed) {
   if (btn == null) {
      return;
   }
   if (btn.keyCode >= 0) {
      if (pressed) {
         if (keypadType == TYPE_FOUR)
             btn.setBackgroundResource(pressedNumpadBackground);
         else
             btn.setBackgroundResource(keyBackgroundPressed);
         return;
      }
      if (keypadType == TYPE_FOUR)
          btn.setBackgroundResource(numpadBackground);
      else if (keypadType != TYPE_NINE && btn.keyCode < 10)
          btn.setBackgroundResource(keyBackground);
       else           
          btn.setBackgroundResource(specialKeyBackground);
   }
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
    return super.onKeyDown(keyCode, keyevent);
}

/**
 * onClick checks for a null listener before using it; the track-mode release in
 * onInterceptTouchEvent does not.
 */
public void setKeypadActionListener(IKeypadActionListener listener) {
    keypadListener = listener;
}

/**
 * Stores the key's hit rectangle through setInfo. x is edgeMargin + (width + gap)·column, so with
 * margin 4, width 88, gap 4 and column 2, x is 4 + 176 + 8 = 188. y adds rowOffset, rowGap,
 * (height + rowGap)·row, verticalGap·(row+1) and topOffset.
 */
public void KeyInfoAddList(KeyButton keyButton, int nKeyCode,
        String strKeyValue, int row, int column) {

   // Calculate key height and width
   if (keyImageWidth == 0 || keyImageHeight == 0) {
      // Only the first key's image sets the size used for every rectangle.
      Rect imgDrawable = getImageSize(strKeyValue);
      keyImageWidth = imgDrawable.right - imgDrawable.left;
      keyImageHeight = imgDrawable.bottom - imgDrawable.top;
      float imageWidth = keyImageWidth;
      imageWidth *= scaleRate;
      keyImageWidth = Math.round(imageWidth);
      imageWidth = keyImageHeight;
      imageWidth *= scaleRate;
      keyImageHeight = Math.round(imageWidth);
   }

   int pX = 0;
   int pY = 0;

   // Row 3 rectangles are shifted past its leading wide key: by two columns when spaceWidth
   // exceeds 1.5 key widths (132 px for 88 px keys), otherwise by one.
   if (row == 3 && spaceWidth > keyImageWidth * 1.5f) {
       column += 2;
   } else if (row == 3) {
       column++;
   }

   // The horizontal spacing matches the gap used by applyMargins for that keypad type.
   int spacer = keypadType == TYPE_FOUR ? gapHorizontalAlt : keyGap;
   pX += edgeMargin + keyImageWidth * column + spacer * column;

   spacer = rowGap;
   pY += rowOffset + rowGap + keyImageHeight * row +
       spacer * row + (verticalGap * (row + 1));
   // Extra gap below the last row
   if (row > 3)
       pY += bottomOffset;
   pY += topOffset;

   keyButton.setInfo(nKeyCode, pX, pY, keyImageWidth, keyImageHeight, 
           row, column);
   keyInfoMap.put(new Integer(nKeyCode), keyButton);
}

/**
 * Decodes the bitmap and rounds its corners with a 12 px radius. The source is recycled because
 * roundCorners drew it into a new bitmap, which the returned drawable holds.
 */
public static Drawable loadRoundedDrawable(Resources res, int id) {
    Bitmap bitmap = BitmapFactory.decodeResource(res, id);
    Bitmap b2 = roundCorners(bitmap, 12.0f);
    Drawable drawableFromBitmap =  new BitmapDrawable(res, b2);
    bitmap.recycle();
    return drawableFromBitmap;
}

/**
 * Inserts blank slots with SecureRandom. Letter and symbol types get five blanks, each inside a
 * fixed stretch of the sequence; TYPE_SEVEN and TYPE_PIN get one blank in positions 0 to 10 and
 * the rest after position 11. Other types get blanks anywhere until paddingLength have been added.
 * If the algorithm is unavailable, no blank is added.
 */
private void shuffleSpaces() {
    int offset = keySequence.length();
    int position1;
    try {
        int maxLength = paddingLength + offset;
        SecureRandom ra = SecureRandom.getInstance(CipherUtils.decode(""));
        switch (keypadType) {
        case TYPE_SYMBOL:
        case TYPE_SIX:
            position1 = ra.nextInt(11);
            keySequence.insert(position1 + 0, ' ');

            // nextInt(11) gives 0 to 10, so this blank lands at index 11 to 21 of the sequence.
            position1 = ra.nextInt(11);
            keySequence.insert(position1 + 11, ' ');

            position1 = ra.nextInt(10);
            keySequence.insert(position1 + 11 + 11, ' ');

            position1 = ra.nextInt(11);
            keySequence.insert(position1 + 11 + 11, ' ');

            position1 = ra.nextInt(8);
            keySequence.insert(position1 + 11 + 11 + 11, ' ');
            break;
        case TYPE_SEVEN:
        case TYPE_PIN:
            position1 = ra.nextInt(11);
            keySequence.insert(position1 + 0, ' ');
            // range is based on the length before the first blank. With 20 chars and paddingLength
            // 4, maxLength is 24: one blank goes in 0 to 10, then three more at 11 to 19, bringing
            // the length to 24.
            int range = offset - 11;
            while (offset < maxLength) {
                position1 = ra.nextInt(range);
                keySequence.insert(position1 + 11, ' ');
                int newOffset = keySequence.length();
                if (offset < newOffset) {
                    offset = newOffset;
                }
            }
            break;
        default:
            // Each blank position is drawn from 0 to the current length − 1, so a blank is never
            // appended after the last char; the loop runs until paddingLength blanks are added.
            while (offset < maxLength) {
                position1 = ra.nextInt(offset);
                keySequence.insert(position1, ' ');
                int newOffset = keySequence.length();
                if (offset < newOffset) {
                    offset = newOffset;
                }
            }
            break;
        }
    } catch (NoSuchAlgorithmException nse) {
        if (Global.debug) {
            Log.d(Utils.decode(""),
                    nse.getStackTrace().toString());
        }
    }

    // On this random path, TYPE_NINE gets a fixed tail after the blanks are placed, so the tail is
    // never split by a blank.
    if (keypadType == TYPE_NINE) {
       keySequence.append(CipherUtils.decode(""));
    }
}


/**
 * Returns the image's intrinsic size as a rectangle at 0,0. It returns null when no drawable has
 * the name or the drawable is missing.
 */
public Rect getImageSize(String imageName) {
    int resourceId = resources.getIdentifier(imageName,
            Utils.decode(""), getContext().getPackageName());
        if(resourceId == 0) {
            return null;
        }

        Drawable drawable =  resources.getDrawable(resourceId);
        if (drawable == null) {
            return null;
        }

        Rect out = new Rect();
        out.left = 0;
        out.right = drawable.getIntrinsicWidth();
        out.top = 0;
        out.bottom = drawable.getIntrinsicHeight();
        return out;
 }

/**
 * Resolves the five background drawable ids by name.
 */
private void loadBackgroundIds() {
    keyBackground = resources.getIdentifier(
            CipherUtils.decode(""),
            Utils.decode(""), packageName);
    specialKeyBackground = resources.getIdentifier(
            CipherUtils.decode(""),
            Utils.decode(""), packageName);
    keyBackgroundPressed = resources.getIdentifier(
            CipherUtils.decode(""),
            Utils.decode(""), packageName);
    numpadBackground = resources.getIdentifier(
            CipherUtils.decode(""),
            Utils.decode(""), packageName);
    pressedNumpadBackground = resources.getIdentifier(
            CipherUtils.decode(""),
            Utils.decode(""), packageName);
}

/**
 * Returns the key whose stored rectangle contains the point, bounds included, by a linear scan of
 * keyInfoMap. A point in the gap between keys returns null.
 */
public KeyButton GetCurrentKeyInfo(int touchX, int touchY) {
   KeyButton keyinfo;

   for (Map.Entry<Integer, Object> entry : keyInfoMap.entrySet()) {
       keyinfo = (KeyButton)entry.getValue();
       if (touchX < keyinfo.left || touchX > keyinfo.right)
           continue;
       if (touchY < keyinfo.top || touchY > keyinfo.bottom)
           continue;
       // Debug logging of the key's row, column and bounds.
       if (Global.debug)
           Log.i(LOG_TAG, new StringBuilder().insert(0, Utils.decode("")).
               append(CipherUtils.decode("")).
               append(Utils.decode("")).
               append(CipherUtils.decode("")).
               append(keyinfo.row).
               append(Utils.decode("")).
               append(keyinfo.column).toString());
       if (Global.debug)
           Log.i(LOG_TAG, new StringBuilder().insert(0, CipherUtils.decode("")).
               append(keyinfo.left).
               append(Utils.decode("")).
               append(keyinfo.top).
               append(CipherUtils.decode("")).
               append(keyinfo.right).
               append(Utils.decode("")).
               append(keyinfo.bottom).toString());
       return keyinfo;
   }
   return null;
}

/**
 * Moves a width to the nearer of the two column edges around it; a tie goes to the left edge. With
 * edges 88, 180 and 272, 200 becomes 180, 90 becomes 88 and 50 becomes 88. A width beyond the last
 * edge, or any width when columnPositions is unset, is returned unchanged.
 */
private int snapToColumn(int position) {
    if (this.columnPositions == null) {
        return position;
    }
    for (int col = 1; col <= this.columnPositions.size(); col++) {
        if (this.columnPositions.get(col) != null &&
                this.columnPositions.get(col) >= position) {
            if (col == 1) {
                return this.columnPositions.get(col);
            }
            int diffRight = this.columnPositions.get(col) - position;
            int diffLeft = position - this.columnPositions.get(col - 1);
            if (diffRight < diffLeft) {
                return this.columnPositions.get(col);
            } else {
                return this.columnPositions.get(col - 1);
            }
        }
    }
    return position;
}

public int getKeypadType() {
    return keypadType;
}

public float getScaleRate() {
    return scaleRate;
}

/**
 * Scans the last row for the key with SPACE_KEY_CODE and returns null if there is none, for
 * example when createKeyboardLayOut stopped early. Each child is cast to KeyButton, which holds
 * because that row receives only KeyButtons.
 */
protected KeyButton getSpaceKey() {
    KeyButton retButton = null;

    LinearLayout keyboardRow;
    int linearId = resources.getIdentifier(rowLayoutNames[rowCount],
            CipherUtils.decode(""), packageName);
    keyboardRow = (LinearLayout)findViewById(linearId);
    int cCount = keyboardRow.getChildCount();
    for (int j = 0; j < cCount; j++) {
        KeyButton keyButton = (KeyButton)keyboardRow.getChildAt(j);
        if (keyButton.keyCode == SPACE_KEY_CODE) {
                retButton = keyButton;
                break;
            }
        }

    return  retButton;
}

/**
 * Views other than KeyButtons are ignored, as are clicks that arrive before a listener is set.
 */
@Override
public void onClick(View v) {
    if (keypadListener != null && v instanceof KeyButton) {
        this.keypadListener.onKey((KeyButton) v);
    }
}

/**
 * Copies the space positions of source into keySeq. Inserts run left to right, and each one shifts
 * later chars, so every blank ends up at its source index: spaces at 2 and 4 turn "wxyz" into "wx
 * y z".
 */
private void insertSpaces(StringBuffer source, StringBuffer keySeq) {
    int sourceLength = source.length();
    for (int i = 0; i < sourceLength; i++) {
        char chr = source.charAt(i);
        if (chr == ' ') {
            keySeq.insert(i, ' ');
        }
    }
}

/**
 * False only after createKeyboardLayOut found the keypad unsupported and built no keys.
 */
public boolean isSupported() {
    return supported;
}

}
