/*
 * Drives LoginForm under Robolectric against the relay that TestEnv starts, and checks the screens
 * and dialogs the user sees. Each test seeds a certificate, types credentials through
 * TestEnv.enter, taps the login button and waits for TradeMain to be started. The first test
 * follows a successful login into the buy tab's account list and back out through logout. The
 * second walks through refused and failing attempts; each must leave no progress dialog up and
 * start no activity, and then the right credentials get through.
 */
package semaphore.stocktrade.kiwoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import semaphore.stocktrade.R;
import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.security.cert.CertListForm;
import semaphore.stocktrade.ui.MaesuForm;
import semaphore.stocktrade.ui.TradeMain;

/** Login from the launcher against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

    @Test
    public void loginOpensTradeMainWithTheUsersAccountsAndLogoutComesBack() throws Exception {
        TestEnv.relay();
        TestEnv.makeCert(RuntimeEnvironment.getApplication(), "홍길동", "certpass1");
        LoginForm form = TestEnv.startLoginForm();
        TestEnv.enter(form, "hong", "hong1234", 0, "certpass1");
        form.findViewById(R.id.btnLogin).performClick();
        // waitForStarted returns the Intent that LoginForm started, so TradeMain built from it
        // gets the same extras a real launch would.
        Intent start = TestEnv.waitForStarted(form, TradeMain.class);
        TradeMain main = Robolectric.buildActivity(TradeMain.class, start).setup().get();
        assertFalse(progressShowing());

        // The 매수 tab's content is an Intent, so its form is built from that Intent rather than
        // reached through the TabHost.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("매수")).getContentAsIntent();
        Activity buy = Robolectric.buildActivity(MaesuForm.class, tab).setup().get();
        Spinner accounts = buy.findViewById(semaphore.stocktrade.tradecore.R.id.accountList);
        // This user has two accounts, and each spinner entry's text starts with its account
        // number.
        assertEquals(2, accounts.getCount());
        assertTrue(accounts.getItemAtPosition(0).toString().startsWith("55501234501"));
        assertTrue(accounts.getItemAtPosition(1).toString().startsWith("55501234502"));

        // logout: back on LoginForm, which asks for the passwords again
        shadowOf(main).clickMenuItem(semaphore.stocktrade.tradecore.R.id.logout);
        // Robolectric does not pass results between activities on its own, so TradeMain's result
        // code is handed to LoginForm here as the answer to the Intent that started it.
        shadowOf(form).receiveResult(start, shadowOf(main).getResultCode(), null);
        assertFalse(form.isFinishing());
        // After logout the trade password field is empty, so a second tap on login stops at the
        // toast asking for the 접속 password and raises no progress.
        assertEquals("", ((TextView) form.findViewById(R.id.pwdTrade)).getText().toString());
        form.findViewById(R.id.btnLogin).performClick();
        assertEquals("접속 비밀번호를 입력해 주십시오.", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing());
    }

    /** Each refused or unreachable login ends its progress; after 확인 the user tries again and logs in. */
    @Test
    public void emptyFieldsAndWrongPasswordsStayOnLoginFormUntilTheRightOnes() throws Exception {
        TestEnv.relay();
        TestEnv.makeCert(RuntimeEnvironment.getApplication(), "홍길동", "certpass1");
        LoginForm form = TestEnv.startLoginForm();
        // With every field empty the ID is checked first, and nothing is started.
        form.findViewById(R.id.btnLogin).performClick();
        assertEquals("아이디를 입력해 주십시오.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        // backing out of the certificate list picks no certificate
        form.findViewById(R.id.txtCert).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        CertListForm list = Robolectric.buildActivity(CertListForm.class, pick).setup().get();
        // Backing out sets CertListForm's result; feeding that result back shows LoginForm leaves
        // the certificate field empty.
        list.onBackPressed();
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("", ((TextView) form.findViewById(R.id.txtCert)).getText().toString());

        // the relay unreachable: the network alert, and no progress after 확인
        String port = System.getProperty("stocktrade.relay.port");
        // Binding port 0 takes a free port from the system, and the socket closes at the end of
        // the block, so nothing listens there and the connection is refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("stocktrade.relay.port", "" + closed.getLocalPort());
        }
        TestEnv.enter(form, "hong", "hong1234", 0, "certpass1");
        form.findViewById(R.id.btnLogin).performClick();
        AlertDialog alert = alert();
        assertEquals("네트웍 접속에 실패하였습니다.\n잠시 후 다시 시도해 주십시오.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(progressShowing());
        System.setProperty("stocktrade.relay.port", port);

        // alert() keeps the last AlertDialog among all dialogs shown, so the list is cleared
        // before each attempt to keep the previous alert from being found.
        ShadowDialog.reset();
        TestEnv.enter(form, "hong", "wrong99", 0, "certpass1");
        form.findViewById(R.id.btnLogin).performClick();
        alert = alert();
        assertEquals("아이디 또는 접속 비밀번호가 일치하지 않습니다.", shadowOf(alert).getMessage().toString());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(progressShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ShadowDialog.reset();
        // Here the login password is right and the certificate password wrong, and the alert's
        // title is checked rather than its message.
        TestEnv.enter(form, "hong", "hong1234", 0, "wrongcert");
        form.findViewById(R.id.btnLogin).performClick();
        alert = alert();
        assertEquals("인증서 암호 오류", shadowOf(alert).getTitle().toString());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(progressShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After the three failures the same form still logs in, so none of them left it blocked.
        TestEnv.enter(form, "hong", "hong1234", 0, "certpass1");
        form.findViewById(R.id.btnLogin).performClick();
        TestEnv.waitForStarted(form, TradeMain.class);
        assertFalse(progressShowing());
    }

    private static boolean progressShowing() {
        // True while any ProgressDialog shown since the last reset is still on screen.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** The alert shown after the progress dialog, waited for. */
    private static AlertDialog alert() throws InterruptedException {
        // A one-element array lets the lambda hand its find back out, since captured locals must
        // be effectively final.
        AlertDialog[] found = new AlertDialog[1];
        TestEnv.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }
}
