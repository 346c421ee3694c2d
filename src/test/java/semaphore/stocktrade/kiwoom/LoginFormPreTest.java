/*
 * Checks the permission screen that the launcher opens. When all permissions are granted it hands
 * its launch extras on to LoginForm and finishes; when one is denied it shows a dialog whose
 * button finishes it. The test also checks that its privacy link opens WebViewActivity with an
 * http URL.
 */
package semaphore.stocktrade.kiwoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import semaphore.stocktrade.R;

/** The permission gate that the launcher opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginFormPreTest {

    @Test
    public void grantedPermissionsLeadToLoginFormWithTheLaunchExtras() {
        // The extra must reach the LoginForm intent unchanged.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("stockCode", 5930);
        LoginFormPre pre = Robolectric.buildActivity(LoginFormPre.class, launch).setup().get();
        assertTrue(((TextView) pre.findViewById(R.id.textview_notice)).getText().toString().contains("권한의 허용"));
        Button setting = pre.findViewById(R.id.btnSetting);
        setting.performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(pre).getLastRequestedPermission();
        // Results are handled under this request code, so the call below uses the same one.
        assertEquals(LoginFormPre.MY_PERMISSIONS_REQUEST, asked.requestCode);
        shadowOf(pre.getApplication()).grantPermissions(asked.requestedPermissions);
        // All zeros means PERMISSION_GRANTED for each permission.
        int[] granted = new int[asked.requestedPermissions.length];
        pre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        Intent next = shadowOf(pre).getNextStartedActivity();
        assertEquals(LoginForm.class.getName(), next.getComponent().getClassName());
        assertEquals(5930, next.getIntExtra("stockCode", 0));
        // The screen finishes itself once it has handed over to LoginForm.
        assertTrue(pre.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheDialogAndPrivacyLinkOpensTheWebView() {
        LoginFormPre pre = Robolectric.setupActivity(LoginFormPre.class);
        // Called directly, without a button click: a single denied permission is enough to bring
        // up the dialog.
        pre.onRequestPermissionsResult(LoginFormPre.MY_PERMISSIONS_REQUEST,
                new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("사용권한이 없어 어플을 시작할 수 없습니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog dispatches its button clicks through a handler message, so the looper must
        // run before the finish can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pre.isFinishing());

        // A fresh instance is needed, because the first one is already finishing.
        LoginFormPre again = Robolectric.setupActivity(LoginFormPre.class);
        again.findViewById(R.id.personal_data).performClick();
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // Only the http scheme prefix of the url extra is checked.
        assertTrue(web.getStringExtra("url").startsWith("http"));
    }
}
