/*
 * Walks through the app as a user would under Robolectric and prints each screen instead of
 * asserting on it. It starts the relay and settings through TestEnv, launches LoginFormPre with
 * ACTION_MAIN, and answers its permission request. It then fills and submits LoginForm, closes the
 * notice dialog over TradeMain, and builds the activity behind each of four tabs. print walks a
 * window's view tree and writes the visible text of each view to standard output, indented by
 * depth.
 */
package semaphore.stocktrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import semaphore.stocktrade.kiwoom.LoginForm;
import semaphore.stocktrade.kiwoom.LoginFormPre;
import semaphore.stocktrade.ui.TradeMain;

/**
 * The README's start command (not part of `mvn test`): the app in its host Robolectric against the relay
 * stand-in on this machine. The launcher starts as Android starts it, the user grants the permissions,
 * logs in as the relay's user hong with a certificate made by keytool, and opens each tab; each screen's
 * text is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must run before any activity starts, so that the earlier session is cleared and the
        // relay properties are in place.
        TestEnv.relay();
        Application app = RuntimeEnvironment.getApplication();
        LoginFormPre pre = Robolectric.buildActivity(LoginFormPre.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        print(pre);
        pre.findViewById(R.id.btnSetting).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(pre).getLastRequestedPermission();
        shadowOf(pre).getNextStartedActivity();   // the system's permission dialog: the user allows all
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        pre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // waitForStarted idles the main looper until the launcher has started LoginForm; the
        // consumed intent builds the next activity.
        LoginForm form = Robolectric.buildActivity(LoginForm.class, TestEnv.waitForStarted(pre, LoginForm.class)).setup().get();
        print(form);

        // The certificate must exist before enter opens the certificate list, which picks row 0.
        TestEnv.makeCert(app, "홍길동", "certpass1");
        TestEnv.enter(form, "hong", "hong1234", 0, "certpass1");
        print(form);
        form.findViewById(R.id.btnLogin).performClick();
        TradeMain main = Robolectric.buildActivity(TradeMain.class, TestEnv.waitForStarted(form, TradeMain.class)).setup().get();
        // The login reply arrives on other threads, so this polls until the latest dialog holds
        // chkPopDay, which marks the notice popup rather than just any dialog.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(semaphore.stocktrade.tradecore.R.id.chkPopDay) != null);
        print(main);
        Dialog notice = ShadowDialog.getLatestDialog();
        WebView page = notice.findViewById(semaphore.stocktrade.tradecore.R.id.WebView);
        System.out.println("=== notice over TradeMain: " + shadowOf(page).getLastLoadedUrl() + " ===");
        print(notice.getWindow().getDecorView(), "");
        // The notice is closed before the tabs are built.
        notice.findViewById(semaphore.stocktrade.tradecore.R.id.btnClose).performClick();
        for (String tag : new String[] {"매수", "매도", "정정/취소", "조회"}) {
            System.out.println("--- tab " + tag);
            // Each tab's content is an intent; the activity class it names is loaded by name and
            // built directly with that intent.
            Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
            Class<? extends Activity> c = Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(c, tab).setup().get();
            // Lets posted main-thread work run before the screen is printed.
            shadowOf(Looper.getMainLooper()).idle();
            print(screen);
        }
    }

    private static void print(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName() + " ===");
        // Starting from the decor view prints the whole window, not only the content layout.
        print(a.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            // An empty field shows its hint in parentheses; edit fields are printed in brackets.
            if (text.isEmpty() && t.getHint() != null)
                text = "(" + t.getHint() + ")";
            if (!text.isEmpty())
                System.out.println(indent + (v instanceof EditText ? "[" + text + "]" : text));
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++)
                System.out.println(indent + "- " + list.getItemAtPosition(i));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (v.getId() == View.NO_ID ? "" : " "));
        }
    }
}
