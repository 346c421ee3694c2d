// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) certificate: the signCert.der of one
 * certificate folder (see KSCertificateLoader), read with the JDK's X.509 factory.
 */
public class KSCertificate {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final String path;
    final X509Certificate x509;

    KSCertificate(String path) throws KSException {
        this.path = path;
        try {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(KSUtil.readFile(path + "/signCert.der")));
        } catch (Exception e) {
            throw new KSException("bad certificate: " + path, e);
        }
    }

    /** The folder holding signCert.der and signPri.key. */
    public String getPath() { return path; }

    /** "sha256RSA" or "sha1RSA", from the certificate's own signature algorithm. */
    public String getSignatureAlgorithm() {
        return x509.getSigAlgName().toUpperCase().startsWith("SHA256") ? "sha256RSA" : "sha1RSA";
    }

    /** The O= of the issuer DN, "" without one. */
    public String getIssuerName() {
        try {
            for (Rdn rdn : new LdapName(getIssuerDn()).getRdns())
                if (rdn.getType().equalsIgnoreCase("O"))
                    return rdn.getValue().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSerialNumberHex() { return x509.getSerialNumber().toString(16); }
    public String getSerialNumberInt() { return x509.getSerialNumber().toString(); }
    public String getVersion() { return "V" + x509.getVersion(); }
    public String getIssuerDn() { return x509.getIssuerX500Principal().getName(); }
    public String getSubjectDn() { return x509.getSubjectX500Principal().getName(); }
    public String getNotBefore() { return format(x509.getNotBefore(), "yyyy-MM-dd HH:mm:ss"); }
    public String getNotAfter() { return format(x509.getNotAfter(), "yyyy-MM-dd HH:mm:ss"); }
    public String getExpiredTime() { return format(x509.getNotAfter(), "yyyy-MM-dd"); }

    /** The first policy OID of the certificatePolicies extension, "" without one. */
    public String getPolicy() {
        byte[] b = x509.getExtensionValue("2.5.29.32");
        if (b == null)
            return "";
        // OCTET STRING { SEQUENCE OF { SEQUENCE { OID, ... } } }
        int[] p = {0};
        for (int i = 0; i < 3; i++)
            header(b, p);
        int end = header(b, p);
        StringBuilder sb = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        for (int i = p[0]; i < end; i++) {
            v = v.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7f));
            if ((b[i] & 0x80) != 0)
                continue;
            if (sb.length() == 0) {
                int first = Math.min(v.intValue() / 40, 2);
                sb.append(first).append('.').append(v.subtract(BigInteger.valueOf(first * 40)));
            } else {
                sb.append('.').append(v);
            }
            v = BigInteger.ZERO;
        }
        return sb.toString();
    }

    /** >0 valid, 0 expiring within 30 days, <0 expired. */
    public int isExpiredTime() {
        long left = x509.getNotAfter().getTime() - System.currentTimeMillis();
        return left < 0 ? -1 : left < 30 * DAY ? 0 : 1;
    }

    // Skips a DER tag and length at p[0]; returns where the content ends.
    private static int header(byte[] b, int[] p) {
        p[0]++;
        int len = b[p[0]++] & 0xff;
        if (len > 0x80) {
            int n = len - 0x80;
            len = 0;
            while (n-- > 0)
                len = (len << 8) | (b[p[0]++] & 0xff);
        }
        return p[0] + len;
    }

    private static String format(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }
}
