package semaphore.stocktrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import semaphore.stocktrade.Globals;
import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.tradecore.R;

/** Job 4 (trade screen: notice pop-up, menu) and job 7 (settings). */
@RunWith(RobolectricTestRunner.class)
public class TradeMainTest {

    @Test
    public void noticeAfterLoginUntilTickedForToday() throws Exception {
        TestEnv.login();
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.chkPopDay) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        WebView page = notice.findViewById(R.id.WebView);
        assertEquals(TestEnv.relay().httpBase() + "notice.html", shadowOf(page).getLastLoadedUrl());
        ((CheckBox) notice.findViewById(R.id.chkPopDay)).setChecked(true);
        notice.findViewById(R.id.btnClose).performClick();
        assertFalse(notice.isShowing());

        ShadowDialog.reset();
        Robolectric.buildActivity(TradeMain.class).setup();
        long end = System.currentTimeMillis() + 1500;
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuLogsOutSendsTheLogAndOpensSettings() throws Exception {
        TradeMain main = TestEnv.login();
        shadowOf(main).clickMenuItem(R.id.sendLog);
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("accNo=55501234501"));

        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.logout);
        assertEquals(999, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
        assertFalse(TradeSession.getInstance().isActive());
    }

    @Test
    public void sellTabFirstSettingReachesTheNextTradeMain() throws Exception {
        TestEnv.relay();
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        CheckBoxPreference sellFirst = (CheckBoxPreference) prefs.findPreference(Globals.tagSellTabToFirst);
        assertNull(prefs.findPreference(Globals.tagUseNumKeyset));
        Globals.enableNumkeyset(prefs);
        assertNotNull(Robolectric.buildActivity(Preferences.class).setup().get().findPreference(Globals.tagUseNumKeyset));
        Globals.disableNumkeyset();
        try {
            sellFirst.setChecked(true);
            assertTrue(Globals.sellTabToFirst);
            TradeMain main = Robolectric.buildActivity(TradeMain.class).setup().get();
            assertEquals("매도", main.getTabHost().getCurrentTabTag());
        } finally {
            sellFirst.setChecked(false);
        }
        assertEquals("매수", Robolectric.buildActivity(TradeMain.class).setup().get().getTabHost().getCurrentTabTag());
    }
}
