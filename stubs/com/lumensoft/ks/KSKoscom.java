// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Signature;
import java.security.cert.CertificateFactory;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) signing calls. A signature uses the
 * certificate's private key opened by its password: SHA256withRSA for a "sha256RSA" certificate
 * (level 2), else SHA1withRSA. Results: the count of bytes written into out, or a negative code
 * (-1001 wrong password, -1 other failures).
 */
public class KSKoscom {
    /** The X.509 SubjectPublicKeyInfo of the certificate's key; null when certDer is no certificate. */
    public static byte[] getPubKey(byte[] certDer) {
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certDer)).getPublicKey().getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The raw RSA signature (128 or 256 bytes). */
    public static int koscomBriefSign(byte[] out, byte[] data, String certPath, String pwd) {
        return sign(out, data, certPath, pwd, false);
    }

    /** int32 big-endian length of signCert.der + signCert.der + the raw RSA signature. */
    public static int koscomSign(byte[] out, byte[] data, String certPath, String pwd) {
        return sign(out, data, certPath, pwd, true);
    }

    private static int sign(byte[] out, byte[] data, String certPath, String pwd, boolean withCert) {
        try {
            KSCertificate cert = new KSCertificate(certPath);
            Signature s = Signature.getInstance(
                    cert.getSignatureAlgorithm().equals("sha256RSA") ? "SHA256withRSA" : "SHA1withRSA");
            try {
                s.initSign(KSCertificateManager.openKey(certPath, pwd));
            } catch (KSException e) {
                return KSCertificateManager.WRONG_PASSWORD;
            }
            s.update(data);
            byte[] sig = s.sign();
            ByteBuffer buf = ByteBuffer.wrap(out);
            if (withCert) {
                byte[] der = cert.x509.getEncoded();
                buf.putInt(der.length).put(der);
            }
            buf.put(sig);
            return buf.position();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
