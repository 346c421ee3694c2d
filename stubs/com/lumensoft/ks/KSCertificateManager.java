// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) certificate manager: deletes a
 * certificate folder and changes the password of its signPri.key (PKCS#8 EncryptedPrivateKeyInfo,
 * PBES2 PBEWithHmacSHA256AndAES_256; see KSCertificateLoader).
 */
public class KSCertificateManager {
    /** The current password does not open the private key. */
    public static final int WRONG_PASSWORD = -1001;
    static final String PBE = "PBEWithHmacSHA256AndAES_256";

    /** 0 ok, -1 failure. */
    public static int deleteCert(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null)
            return -1;
        for (File f : files)
            f.delete();
        return dir.delete() ? 0 : -1;
    }

    /** 0 ok, WRONG_PASSWORD (-1001) for a wrong current password, -1 other failures. */
    public static int changePwd(String path, String oldPwd, String newPwd) {
        PrivateKey key;
        try {
            key = openKey(path, oldPwd);
        } catch (KSException e) {
            return WRONG_PASSWORD;
        } catch (IOException e) {
            return -1;
        }
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            Cipher c = Cipher.getInstance(PBE);
            c.init(Cipher.ENCRYPT_MODE, pbeKey(newPwd), new PBEParameterSpec(salt, 2048));
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2");
            params.init(c.getParameters().getEncoded());
            byte[] der = new EncryptedPrivateKeyInfo(params, c.doFinal(key.getEncoded())).getEncoded();
            try (FileOutputStream out = new FileOutputStream(path + "/signPri.key")) {
                out.write(der);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /** The certificate's RSA private key; a wrong password throws KSException. */
    static PrivateKey openKey(String path, String pwd) throws KSException, IOException {
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(KSUtil.readFile(path + "/signPri.key"));
        try {
            // PBES2 parameters name their cipher, e.g. PBEWithHmacSHA256AndAES_256.
            AlgorithmParameters params = info.getAlgParameters();
            Cipher c = Cipher.getInstance(params.toString());
            c.init(Cipher.DECRYPT_MODE, pbeKey(pwd), params);
            return KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(c));
        } catch (Exception e) {
            throw new KSException("cannot open the private key", e);
        }
    }

    private static SecretKey pbeKey(String pwd) throws Exception {
        return SecretKeyFactory.getInstance(PBE).generateSecret(new PBEKeySpec(pwd.toCharArray()));
    }
}
