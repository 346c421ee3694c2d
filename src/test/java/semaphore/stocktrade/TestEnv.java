package semaphore.stocktrade;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lumensoft.ks.KSCertificateLoader;
import com.quarira.transkey.KeypadDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import relay.RelayServer;
import semaphore.stocktrade.core.TradeSession;
import semaphore.stocktrade.kiwoom.LoginForm;
import semaphore.stocktrade.kiwoom.LoginFormPre;
import semaphore.stocktrade.security.cert.CertListForm;
import semaphore.stocktrade.ui.TradeMain;

/** Shared test support: the relay stand-in, a user certificate, a logged-in TradeMain. */
public class TestEnv {
    private static RelayServer relay;

    /**
     * Starts the relay once per JVM on a free port and points the settings at it. Robolectric keeps
     * statics between tests, so the session of an earlier test is dropped: each test starts as a fresh app.
     */
    public static synchronized RelayServer relay() throws Exception {
        java.lang.reflect.Field session = TradeSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        if (relay == null)
            relay = RelayServer.start(0);
        System.setProperty("stocktrade.relay.host", "127.0.0.1");
        System.setProperty("stocktrade.relay.port", "" + relay.getPort());
        System.setProperty("stocktrade.popup.url", relay.httpBase());
        System.setProperty("stocktrade.stockcode.url", relay.httpBase() + "stockcodes");
        return relay;
    }

    /**
     * An RSA-2048 SHA256withRSA certificate "CN=cn,OU=test,O=SignKorea,C=KR" made by keytool, put in
     * the folder the com.lumensoft.ks stand-in reads (signCert.der + signPri.key under password).
     */
    public static void makeCert(Context ctx, String cn, String password) throws Exception {
        File tmp = Files.createTempDirectory("cert").toFile();
        File p12 = new File(tmp, "c.p12");
        // The CN goes as hex DER (UTF8String) so that no locale can garble it on the command line.
        byte[] utf8 = cn.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder(String.format("#0c%02x", utf8.length));
        for (byte b : utf8)
            hex.append(String.format("%02x", b));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "c", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
                "-dname", "CN=" + hex + ",OU=test,O=SignKorea,C=KR", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "storepass")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, "storepass".toCharArray());
        }
        X509Certificate cert = (X509Certificate) ks.getCertificate("c");
        PrivateKey key = (PrivateKey) ks.getKey("c", "storepass".toCharArray());
        p12.delete();
        tmp.delete();

        File dir = new File(new File(ctx.getFilesDir(), KSCertificateLoader.CERT_DIR),
                "cert-" + cert.getSerialNumber().toString(16));
        dir.mkdirs();
        Files.write(new File(dir, "signCert.der").toPath(), cert.getEncoded());
        String alg = "PBEWithHmacSHA256AndAES_256";
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Cipher c = Cipher.getInstance(alg);
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(
                new PBEKeySpec(password.toCharArray())), new PBEParameterSpec(salt, 2048));
        AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2");
        pbes2.init(c.getParameters().getEncoded());
        try (FileOutputStream o = new FileOutputStream(new File(dir, "signPri.key"))) {
            o.write(new EncryptedPrivateKeyInfo(pbes2, c.doFinal(key.getEncoded())).getEncoded());
        }
    }

    /**
     * From a fresh app: the relay, hong's certificate, the launcher with its permissions granted,
     * LoginForm with hong / hong1234 / the certificate / certpass1, login; the started TradeMain.
     */
    public static TradeMain login() throws Exception {
        return login(new Intent(Intent.ACTION_MAIN));
    }

    /** login() from a launch with this intent (the stock client's extras). */
    public static TradeMain login(Intent launch) throws Exception {
        relay();
        makeCert(RuntimeEnvironment.getApplication(), "홍길동", "certpass1");
        LoginForm form = startLoginForm(launch);
        enter(form, "hong", "hong1234", 0, "certpass1");
        form.findViewById(R.id.btnLogin).performClick();
        Intent trade = waitForStarted(form, TradeMain.class);
        return Robolectric.buildActivity(TradeMain.class, trade).setup().get();
    }

    /** The launcher with the permissions granted as a user would; the LoginForm it opens. */
    public static LoginForm startLoginForm() {
        return startLoginForm(new Intent(Intent.ACTION_MAIN));
    }

    public static LoginForm startLoginForm(Intent launch) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginFormPre pre = Robolectric.buildActivity(LoginFormPre.class, launch).setup().get();
        return Robolectric.buildActivity(LoginForm.class, shadowOf(pre).getNextStartedActivity()).setup().get();
    }

    /** Types the id, the login password on the keypad, picks certificate row certRow, types its password. */
    public static void enter(LoginForm form, String id, String pwd, int certRow, String certPwd) {
        ((EditText) form.findViewById(R.id.editId)).setText(id);
        form.findViewById(R.id.pwdTrade).performClick();
        KeypadDriver.type(form, pwd);
        form.findViewById(R.id.txtCert).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        CertListForm list = Robolectric.buildActivity(CertListForm.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list.getListView()).performItemClick(certRow);
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        form.findViewById(R.id.pwdCert).performClick();
        KeypadDriver.type(form, certPwd);
    }

    /** Waits until caller has started an activity of type c; that intent (consumed). */
    public static Intent waitForStarted(Activity caller, Class<?> c) throws InterruptedException {
        waitFor(() -> {
            Intent i = shadowOf(caller).peekNextStartedActivity();
            return i != null && c.getName().equals(i.getComponent().getClassName());
        });
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertNotNull(c.getSimpleName() + " not started", started);
        return started;
    }

    /** Idles the main looper until done holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
