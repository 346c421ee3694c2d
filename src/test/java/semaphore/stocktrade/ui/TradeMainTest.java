/*
 * Exercises TradeMain and the Preferences screen under Robolectric. One test checks the notice
 * dialog, loaded from the relay's HTTP base, and its tick-for-today box, which must keep a second
 * TradeMain from showing it. Others cover the menu's log and settings entries, and the number
 * keyset preference that Globals turns on and off. The last checks launch extras that pick a tab
 * and a stock.
 */
package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.tradecore.R;

/** The trade screen (notice pop-up, menu) and the settings. */
@RunWith(RobolectricTestRunner.class)
public class TradeMainTest {

    @Test
    public void noticeAfterLoginUntilTickedForToday() throws Exception {
        TestEnv.login();
        // Waits for the dialog that has a chkPopDay box, since another dialog may appear first
        // after login.
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.chkPopDay) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        WebView page = notice.findViewById(R.id.WebView);
        // The notice web view loads notice.html under the relay's HTTP base URL.
        assertEquals(TestEnv.relay().httpBase() + "notice.html", shadowOf(page).getLastLoadedUrl());
        ((CheckBox) notice.findViewById(R.id.chkPopDay)).setChecked(true);
        notice.findViewById(R.id.btnClose).performClick();
        assertFalse(notice.isShowing());

        // Clears Robolectric's dialog record so only a dialog from the second TradeMain can end
        // the wait.
        ShadowDialog.reset();
        Robolectric.buildActivity(TradeMain.class).setup();
        // The wait gives up after 1.5 seconds; no dialog by then means the ticked box held the
        // notice back.
        long end = System.currentTimeMillis() + 1500;
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuSendsTheLogAndOpensSettings() throws Exception {
        TradeMain main = TestEnv.login();
        shadowOf(main).clickMenuItem(R.id.sendLog);
        // The log menu starts a chooser through the application; the ACTION_SEND intent is its
        // EXTRA_INTENT, whose text must carry the logged-in account number.
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("accNo=55501234501"));

        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** 숫자 키패드 사용 shows only while the number keyset is enabled (the tab and price settings: OrderFormTest). */
    @Test
    public void numKeysetSettingShowsOnlyWhenEnabled() throws Exception {
        // Only the relay is started; the preference screen needs no login.
        TestEnv.relay();
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        // With the keyset off the preference is absent; after enableNumkeyset a freshly built
        // Preferences shows it.
        assertNull(prefs.findPreference(Globals.tagUseNumKeyset));
        Globals.enableNumkeyset(prefs);
        assertNotNull(Robolectric.buildActivity(Preferences.class).setup().get().findPreference(Globals.tagUseNumKeyset));
        // Resets the keyset so later tests start with it off.
        Globals.disableNumkeyset();
    }

    /** The stock client's launch extras reach TradeMain after login: its tab, and its stock through the code list. */
    @Test
    public void launchExtrasOpenTheirTabAndStock() throws Exception {
        // The tabIndex extra must select 매도, and the integer stockCode must be mapped to 035720
        // for the forms.
        TradeMain main = TestEnv.login(new Intent(Intent.ACTION_MAIN).putExtra("tabIndex", TradeMain.getTabIndex_매도())
                .putExtra("stockCode", 1004).putExtra("companyName", "카카오"));   // relay-data.txt's internal code
        assertEquals("매도", main.getTabHost().getCurrentTabTag());
        // The 매수 form, built afterwards, fills its code and name from the selected stock.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("매수")).getContentAsIntent();
        MaesuForm buy = Robolectric.buildActivity(MaesuForm.class, tab).setup().get();
        assertEquals("035720", ((TextView) buy.findViewById(R.id.stockCode)).getText().toString());
        assertEquals("카카오", ((TextView) buy.findViewById(R.id.stockName)).getText().toString());
    }
}
