/*
 * Exercises XSession directly: login builds an XPassport and calls doLogin on a session subclass
 * whose writePacket records each outgoing TR code and can hold packets back from the relay. The
 * `sent` list and `hold` flag are shared between the test thread and the thread that writes
 * packets, hence the concurrent list and the volatile flag. One test checks the login chain and
 * the accounts it yields. The other feeds a reply that does not match the oldest pending request
 * and expects the connection to drop.
 */
package semaphore.stocktrade.kiwoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lumensoft.ks.KSCertificateLoader;
import com.quarira.transkey.KeypadView;
import com.quarira.transkey.TransKeyCipher;
import com.wise.net.PacketDecoder;
import com.wise.net.PacketEncoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import semaphore.stocktrade.TestEnv;
import semaphore.stocktrade.core.TradeAccount;
import semaphore.stocktrade.ui.TradeMain;

/** XSession against the relay stand-in, logged in from LoginForm's screen with an in-test passport. */
@RunWith(RobolectricTestRunner.class)
public class XSessionTest {
    /** TR codes of the packets the session wrote, in order. */
    private final List<Integer> sent = new CopyOnWriteArrayList<Integer>();
    /** While set, written packets are kept from the relay. */
    private volatile boolean hold;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private XSession session;

    /** The keypad cipher of text: one SEED block a key of the lower-case keypad (type 5). */
    static String keypad(String text) {
        TransKeyCipher c = new TransKeyCipher("SEED");
        c.setSecureKey("KEYPAD_SECUREKEY".getBytes());
        int[] table = KeypadView.keyTable(5);
        StringBuilder hex = new StringBuilder();
        for (char ch : text.toCharArray()) {
            int i = 0;
            while (TransKeyCipher.DEC_WORD(table[i]) != ch) {
                i++;
            }
            byte[] block = new byte[16];
            block[0] = 6;
            block[1] = (byte) (i + 1);
            hex.append(TransKeyCipher.asHexString(c.encryptData(block, 16)));
        }
        return hex.toString();
    }

    @Before
    public void login() throws Exception {
        TestEnv.relay();
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.makeCert(app, "홍길동", "certpass1");
        session = new XSession() {
            @Override
            public void writePacket(byte[] b, int off, int len) throws IOException {
                // The TR code is read as four ISO-8859-1 digits starting five bytes into the
                // packet, after its five-digit length.
                sent.add(Integer.parseInt(new String(b, off + 5, 4, StandardCharsets.ISO_8859_1)));
                // The packet is recorded even while held, so `sent` lists every write whether or
                // not it reached the relay.
                if (!hold) {
                    super.writePacket(b, off, len);
                }
            }
        };
        LoginForm form = TestEnv.startLoginForm();   // the front screen, keeps this session
        XPassport p = new XPassport();
        // Each secret goes in twice, as plain text and as the keypad cipher that keypad() builds;
        // the ID has no cipher.
        p.setUserId("hong", null);
        p.setUserPassword("hong1234", keypad("hong1234"));
        p.setUserCert(KSCertificateLoader.getUserCertificateList(app).get(0));
        p.setCertPassword("certpass1", keypad("certpass1"));
        session.doLogin(p);
        TestEnv.waitForStarted(form, TradeMain.class);
    }

    @Test
    public void loginCarriesTheChainToTheAccounts() {
        // Login wrote exactly three packets, in this order.
        assertEquals(Arrays.asList(9000, 4150, 4125), sent);
        assertTrue(session.isActive());
        assertTrue(session.isLogedin());
        List<TradeAccount> accounts = session.getAccounts();
        assertEquals(2, accounts.size());
        assertEquals("55501234501", accounts.get(0).getAccountNo());
        assertEquals("55501234502", accounts.get(1).getAccountNo());
        assertEquals("55501234502 홍길동", accounts.get(1).toString());   // display number, name
    }

    @Test
    public void responseOutOfOrderClosesTheConnection() throws Exception {
        // From here on, writes are recorded but not forwarded, so neither query gets a real reply
        // and both stay pending.
        hold = true;
        session.getSelectedAccount().setPassword("1234", keypad("1234"));
        session.setCurrentSearchIntent(XSearchIntent.findIntentByName("미체결내역"));
        session.sendSearchQuery("4530", handler);
        session.setCurrentSearchIntent(XSearchIntent.findIntentByName("예수금"));
        session.sendSearchQuery("4570", handler);
        // Three login packets plus the two queries make five writes.
        TestEnv.waitFor(() -> sent.size() == 5);
        assertTrue(session.isConnected());

        // an answer to the second request while the first waits
        PacketEncoder answer = new PacketEncoder();
        // Byte layout: a 4-byte company code, then a 5-digit length of 668 that counts everything
        // after it. The length (5) plus the TR code (4) plus 120 spaces reach offset 129, "N9999"
        // fills 129 to 133, and 668 - 134 = 534 more spaces end the body at exactly 668.
        answer.write(new byte[] {1, 0, 0, 0});                  // company code, int32 LE
        answer.writeDigits(668, 5, false);
        answer.writeDigits(4570, 4, false);
        answer.fill(' ', 129 - 9);
        answer.writeBytes("N9999");                     // plain, a notice
        answer.fill(' ', 668 - 134);
        // The reply names 4570 while 4530, sent first, is still unanswered; handling it must close
        // the connection.
        session.handleResponse(102, new PacketDecoder(answer.getData()));
        assertFalse(session.isConnected());
    }
}
