/*
 * Three Robolectric checks: after login the relay's stock-code list is loaded and converts both
 * ways, the encrypted id that getEncID returns decrypts back to the saved id, and WebViewActivity
 * loads the URL given in its extra.
 */
package semaphore.stocktrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import semaphore.stocktrade.core.StockCodeMng;
import semaphore.stocktrade.kiwoom.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class TradeAppTest {

    /** Trading starts: the stand-in's stock-code list is loaded and converts both ways. */
    @Test
    public void stockCodesAreLoadedWhenTradingStarts() throws Exception {
        // Empties the list first; Robolectric keeps statics between tests, so a list left by an
        // earlier test could satisfy checkDownloaded.
        StockCodeMng.setStockCodeList(new ArrayList<String>());
        TestEnv.login();
        // waitFor idles the main looper for at most 20 seconds until the download is reported.
        TestEnv.waitFor(StockCodeMng::checkDownloaded);
        assertEquals(1001, StockCodeMng.convertIntStockCode("A005930")); // relay-data.txt's internal codes
        assertEquals("000660", StockCodeMng.convertStrStockCode(1002));
    }

    /** The saved account id goes to the stock client SEED-encrypted under its key, Base64, URL-encoded. */
    @Test
    public void encIdIsTheSavedIdUnderTheStockClientsKey() throws Exception {
        String hex = "00112233445566778899AABBCCDDEEFF";
        System.setProperty("stocktrade.stockclient.key", hex);
        Context app = RuntimeEnvironment.getApplication();
        Globals.accountID = "";
        String[] encs = new String[2];
        String[] ids = {"hong", "홍길동1"};
        for (int i = 0; i < ids.length; i++) {
            // commit writes synchronously, so getEncID sees the new id at once.
            app.getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE).edit().putString(Globals.tagSavedAccountId, ids[i]).commit();
            encs[i] = Globals.getEncID(app);
            Cipher c = Cipher.getInstance("SEED/ECB/PKCS7Padding", new BouncyCastleProvider());
            // The leading 1 keeps BigInteger from dropping a leading zero byte: the array has 17
            // bytes, starting with 0x01, and offset 1 with length 16 takes exactly the key.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new BigInteger("1" + hex, 16).toByteArray(), 1, 16, "SEED"));
            // Undoes the encoding in reverse order: URL-decode, then Base64-decode, then decrypt.
            byte[] plain = c.doFinal(java.util.Base64.getDecoder().decode(URLDecoder.decode(encs[i], "UTF-8")));
            assertEquals(ids[i], new String(plain, "EUC-KR"));
        }
        // Different ids must give different encrypted strings.
        assertNotEquals(encs[0], encs[1]);
    }

    /** The privacy link's screen shows the page of its "url" extra. */
    @Test
    public void webViewLoadsItsUrlExtra() {
        // Only the URL recorded by the shadow WebView is compared, so nothing needs to listen on
        // the port.
        String url = "http://127.0.0.1:1/privacy.htm";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        // The content view is the WebView the activity set, and its shadow holds the last URL it
        // was asked to load.
        assertEquals(url, shadowOf((WebView) shadowOf(web).getContentView()).getLastLoadedUrl());
    }
}
