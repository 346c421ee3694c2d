/*
 * Runs the keypad screen. onCreate reads the extras, builds a label, a masked input line and a
 * keypad frame, then shows the number or letter pad. Each press reaches onKey, which switches
 * pads, deletes, finishes, or hands character keys to appendKey. appendKey encrypts one 16-byte
 * block per key into cipherData and adds one random printable character to dummyData, so the two
 * grow and shrink together and dummyData's length is the input length. finishInput packs both into
 * the result.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * The callers' secure keypad, started for result with the mTK_* extras. Each key is encrypted at
 * once as one block (see TransKeyCipher); done returns RESULT_OK with mTK_cipherData (hex of the
 * blocks), mTK_secureKey, mTK_dataLength and mTK_dummyData, cancel RESULT_CANCELED with
 * mTK_errorMessage.
 */
public class TransKeyActivity extends Activity implements IKeypadActionListener {
    private TransKeyCipher cipher;
    /**
     * Holds sixteen bytes per typed key, in typing order; delete trims the last block.
     */
    private final ByteArrayOutputStream cipherData = new ByteArrayOutputStream();
    /** one random character a typed key: only the input length */
    private final StringBuilder dummyData = new StringBuilder();
    private final SecureRandom random = new SecureRandom();
    /**
     * previousKeypadType is set when the symbol pad opens, so KEY_BACK returns to the pad it came
     * from.
     */
    private int maxLength, previousKeypadType = 5;
    private boolean disableSymbol, disableSpace;
    private String maxLengthMessage;
    private TextView inputView;
    private FrameLayout keypadFrame;
    private KeypadView keypadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cipher = new TransKeyCipher("SEED");
        // The caller supplies the key, and finishInput returns it in mTK_secureKey.
        cipher.setSecureKey(intent.getByteArrayExtra("mTK_secureKey"));
        maxLength = intent.getIntExtra("mTK_maxLength", 16);
        // A zero or negative length falls back to 16.
        if (maxLength <= 0)
            maxLength = 16;
        disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
        maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText(intent.getStringExtra("mTK_label"));
        root.addView(label);
        inputView = new TextView(this);
        inputView.setHint(intent.getStringExtra("mTK_setHint"));
        root.addView(inputView);
        keypadFrame = new FrameLayout(this);
        root.addView(keypadFrame);
        setContentView(root);
        // Only type 4 opens the number pad; any other type opens the lowercase qwerty pad.
        showKeypad(intent.getIntExtra("mTK_keypadType", 5) == 4 ? 4 : 5);
    }

    private void showKeypad(int type) {
        // Each switch builds a fresh KeypadView and replaces the old one in the frame.
        keypadView = new KeypadView(this, type);
        keypadView.setKeypadActionListener(this);
        keypadFrame.removeAllViews();
        keypadFrame.addView(keypadView);
    }

    @Override
    public void onKey(KeyButton key) {
        int type = keypadView.keypadType;
        switch (key.keyCode) {
        case KeypadView.KEY_DONE:
            finishInput(true);
            break;
        case KeypadView.KEY_CANCEL:
            finishInput(false);
            break;
        case KeypadView.KEY_DELETE:
            // The dummy length counts blocks, so removing one character drops the last 16 cipher
            // bytes; with 3 keys typed, 48 bytes become 32.
            int length = dummyData.length();
            if (length > 0) {
                byte[] data = cipherData.toByteArray();
                cipherData.reset();
                cipherData.write(data, 0, data.length - 16);
                dummyData.setLength(length - 1);
                showInput();
            }
            break;
        case KeypadView.KEY_SHIFT: // 5 <-> 6, 7 <-> 8
            // Odd types go up one and even types go down one, so 5 becomes 6 and 6 becomes 5.
            showKeypad(type % 2 == 1 ? type + 1 : type - 1);
            break;
        case KeypadView.KEY_SYMBOL:
            if (disableSymbol) {
                showMessage(null, "특수문자는 입력할 수 없습니다.");
            } else {
                previousKeypadType = type;
                showKeypad(9);
            }
            break;
        case KeypadView.KEY_BACK:
            showKeypad(previousKeypadType);
            break;
        default:
            appendKey(key);
        }
    }

    @Override
    public void onDrawPopup(KeyButton key) {
    }

    private void appendKey(KeyButton key) {
        // Only character keys, plus the space when it is allowed, get past this check.
        if (key.keyCode < 0 && key.keyCode != KeypadView.KEY_SPACE
                || key.keyCode == KeypadView.KEY_SPACE && disableSpace)
            return;
        // The limit counts typed keys, spaces included.
        if (dummyData.length() >= maxLength) {
            showMessage(maxLengthMessage, maxLength + "자리까지 입력할 수 있습니다.");
            return;
        }
        byte[] block = new byte[16];
        random.nextBytes(block);
        // Stores type + 1 and index + 1, which keeps a zero first byte free for padding blocks
        // that decryption skips. The 14 random bytes make repeated keys encrypt differently under
        // ECB.
        block[0] = (byte) (keypadView.keypadType + 1);
        block[1] = (byte) (key.keyCode + 1);
        if (key.keyCode == KeypadView.KEY_SPACE) {
            // The space is recorded as index 36 of type 5, where lowerKeyCodes holds ' ',
            // whichever pad is showing.
            block[0] = 6;
            block[1] = 37;
        }
        cipherData.write(cipher.encryptData(block, 16), 0, 16);
        // 33 plus a value from 0 to 93 gives a printable ASCII character from '!' to '~'.
        dummyData.append((char) (33 + random.nextInt(94)));
        showInput();
    }

    private void showInput() {
        // Shows one ● per typed key; the typed characters themselves never reach the view.
        inputView.setText(new String(new char[dummyData.length()]).replace('\0', '●'));
    }

    private void showMessage(String message, String otherwise) {
        // A null or empty caller message falls back to the built-in text.
        Toast.makeText(this, message == null || message.length() == 0 ? otherwise : message, Toast.LENGTH_SHORT)
                .show();
    }

    private void finishInput(boolean ok) {
        Intent data = new Intent();
        if (ok) {
            // Hex string of all blocks: 3 keys give 96 hex digits.
            data.putExtra("mTK_cipherData", TransKeyCipher.asHexString(cipherData.toByteArray()));
            data.putExtra("mTK_secureKey", cipher.getSecureKey());
            data.putExtra("mTK_dataLength", dummyData.length());
            data.putExtra("mTK_dummyData", dummyData.toString());
        } else {
            data.putExtra("mTK_errorMessage", "입력이 취소되었습니다.");
        }
        setResult(ok ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
