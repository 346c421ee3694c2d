/*
 * Tests certificate management reached from LoginForm's menu: manage() opens CertListForm from the
 * menu item, and openCert() taps a row to open CertMenu for that certificate. Each activity is
 * built from the Intent its predecessor started, since Robolectric does not launch them. One test
 * deletes one of two certificates and checks the list reloads with the other. The other changes a
 * certificate password, first giving a wrong current one, then logs in signing with the new
 * password.
 */
package semaphore.stocktrade.security.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quarira.transkey.KeypadDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import semaphore.stocktrade.R;
import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.kiwoom.LoginForm;
import semaphore.stocktrade.ui.TradeMain;

/** Certificate management from LoginForm's menu. */
@RunWith(RobolectricTestRunner.class)
public class CertManageTest {
    private LoginForm form;

    /** LoginForm's menu -> CertListForm in manage mode -> CertMenu of row. */
    private CertMenu openCert(ActivityController<CertListForm> list, int row) {
        // The list fills through the main looper, so pending work runs before a row is tapped.
        idle();
        shadowOf(list.get().getListView()).performItemClick(row);
        // CertMenu covers the list, so the list is paused and stopped here; a later
        // restart().resume() brings it back the way returning to it would.
        list.pause().stop();
        return Robolectric.buildActivity(CertMenu.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
    }

    private ActivityController<CertListForm> manage() {
        shadowOf(form).clickMenuItem(R.id.certManage);
        Intent intent = shadowOf(form).getNextStartedActivity();
        return Robolectric.buildActivity(CertListForm.class, intent).setup();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including posted loads and dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manageModeListsTwoAndDeletesOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestEnv.makeCert(app, "홍길동", "certpass1");
        TestEnv.makeCert(app, "김철수", "certpass2");
        form = TestEnv.startLoginForm();
        ActivityController<CertListForm> list = manage();
        idle();
        assertEquals(2, list.get().getListView().getCount());
        // The test does not fix the list order, so the row holding 김철수's certificate is found by
        // its subject DN.
        int kim = ((CertListForm.CertItem) list.get().getListView().getItemAtPosition(0)).userCert
                .getSubjectDn().contains("김철수") ? 0 : 1;

        CertMenu menu = openCert(list, kim);
        assertTrue(((TextView) menu.findViewById(R.id.txtSubject)).getText().toString().startsWith("CN=김철수"));
        menu.findViewById(R.id.btnDelete).performClick();
        // The positive button of the delete confirmation commits the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("인증서를 성공적으로 삭제하였습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(menu.isFinishing());

        // Restarting and resuming makes the list read its certificates again, leaving only 홍길동's.
        list.restart().resume();
        idle();
        assertEquals(1, list.get().getListView().getCount());
        assertTrue(((CertListForm.CertItem) list.get().getListView().getItemAtPosition(0)).userCert
                .getSubjectDn().contains("홍길동"));
    }

    @Test
    public void passwordChangeNeedsTheCurrentOneThenLoginSignsWithTheNew() throws Exception {
        TestEnv.relay();
        TestEnv.makeCert(RuntimeEnvironment.getApplication(), "홍길동", "certpass1");
        form = TestEnv.startLoginForm();
        CertMenu menu = openCert(manage(), 0);
        menu.findViewById(R.id.btnChange).performClick();
        Change change = Robolectric.buildActivity(Change.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        // The three fields take the current password, the new one and the new one repeated, each
        // typed on the secure keypad after tapping its field.
        String[] typed = {"wrongpw1", "newpass2", "newpass2"};
        int[] fields = {R.id.editPwd1, R.id.editPwd2, R.id.editPwd3};
        for (int i = 0; i < 3; i++) {
            change.findViewById(fields[i]).performClick();
            KeypadDriver.type(change, typed[i]);
        }
        change.findViewById(R.id.btnOK).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("잘못된 비밀번호입니다.", shadowOf(alert).getMessage().toString());

        // Only the current-password field is retyped; the two new-password fields keep what was
        // typed before.
        change.findViewById(R.id.editPwd1).performClick();
        KeypadDriver.type(change, "certpass1");
        change.findViewById(R.id.btnOK).performClick();
        assertEquals("비밀번호 변경이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        // the relay checks the login signature made with the key the new password opens
        TestEnv.enter(form, "hong", "hong1234", 0, "newpass2");
        form.findViewById(R.id.btnLogin).performClick();
        TestEnv.waitForStarted(form, TradeMain.class);
    }
}
