package com.quarira.transkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import semaphore.stocktrade.R;
import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.kiwoom.LoginForm;
import semaphore.stocktrade.security.cert.Change;

@RunWith(RobolectricTestRunner.class)
public class TransKeyActivityTest {
    @Test
    public void loginPasswordComesBackThroughXSession() {
        LoginForm form = TestEnv.startLoginForm();
        TextView field = form.findViewById(R.id.pwdTrade);
        field.performClick();
        // shifted letters, a space, digits; the ninth key is past the field's maximum of 8
        KeypadDriver.type(form, "aB 12zQ9x");
        assertEquals("8자리까지 입력할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("aB 12zQ9", ReflectionHelpers.getField(form, "userPlain"));
        assertEquals("********", field.getText().toString());

        // the relay's reading: the cipher under the company keypad key
        TransKeyCipher cipher = new TransKeyCipher("SEED");
        cipher.setSecureKey("KEYPAD_SECUREKEY".getBytes());
        byte[] typed = new byte[8];
        assertTrue(cipher.getDecryptCipherData(ReflectionHelpers.getField(form, "userCipher"), typed));
        assertEquals("aB 12zQ9", new String(typed));
    }

    @Test
    public void certPasswordComesBackThroughChange() throws Exception {
        TestEnv.makeCert(RuntimeEnvironment.getApplication(), "홍길동", "certpass1");
        Change change = Robolectric.buildActivity(Change.class, new Intent().putExtra("position", 0)).setup().get();
        TextView field = change.findViewById(R.id.editPwd1);
        field.performClick();
        // Change disables the space key: the space is not typed
        KeypadDriver.type(change, "Ab1 cD#~");
        assertEquals("Ab1cD#~", field.getText().toString());

        field.performClick();
        KeypadDriver.cancel(change);
        assertEquals("Ab1cD#~", field.getText().toString());
    }

    /** The dialog keypad set up before it is first shown: a hint size, and capture prevented on its own window. */
    @Test
    public void dialogKeypadInitBeforeShowSecuresItsWindow() {
        LoginForm form = TestEnv.startLoginForm();
        TransKeyDialog dialog = new TransKeyDialog(form);
        dialog.init(new Intent().putExtra("mTK_setHintTextSize", 14).putExtra("mTK_Prevent_Capture", true));
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
