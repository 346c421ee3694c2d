// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) certificate store. The user's
 * certificates live under the app's files in CERT_DIR, one folder per certificate holding
 * signCert.der (X.509, DER) and signPri.key (PKCS#8 EncryptedPrivateKeyInfo, PBES2
 * PBEWithHmacSHA256AndAES_256, under the certificate password). Listed in folder-name order.
 */
public class KSCertificateLoader {
    public static final String CERT_DIR = "NPKI";

    public static Vector<KSCertificate> getUserCertificateList(Context ctx) throws KSException {
        Vector<KSCertificate> certs = new Vector<KSCertificate>();
        File[] dirs = new File(ctx.getFilesDir(), CERT_DIR).listFiles();
        if (dirs == null)
            return certs;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (new File(dir, "signCert.der").isFile())
                certs.add(new KSCertificate(dir.getPath()));
        }
        return certs;
    }
}
