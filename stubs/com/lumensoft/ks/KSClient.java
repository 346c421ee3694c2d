// Stand-in (stubs/): the certificate and session-crypto library com.lumensoft.ks, JDK crypto only.
package com.lumensoft.ks;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the certificate library's (com.lumensoft.ks) session-key client (the project's
 * choice of exchange). keyInit gives T_c = "KSX1" + the X.509 encoding of
 * a new EC P-256 public key. The server answers T_s = "KSX1" + the first 8 bytes of SHA-256(T_c) +
 * its X.509 public key. ECDH secret -> HMAC-SHA256(secret, "c2s") and (secret, "s2c") as the
 * AES-256 keys of each direction. A body = 12-byte random IV + AES/GCM/NoPadding ciphertext with a
 * 128-bit tag.
 */
public class KSClient {
    private static final byte[] MAGIC = "KSX1".getBytes(StandardCharsets.US_ASCII);
    private final SecureRandom random = new SecureRandom();
    private KeyPair pair;
    private byte[] token;
    private SecretKeySpec keyOut, keyIn;

    /** Starts (or restarts) the exchange: T_c. The last token given out is the one keyFinal checks. */
    public synchronized byte[] keyInit() throws KSException {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            pair = g.generateKeyPair();
            token = concat(MAGIC, pair.getPublic().getEncoded());
            return token.clone();
        } catch (Exception e) {
            throw new KSException("keyInit", e);
        }
    }

    /** 0 ok; -1 bad format, -100 the token answers another T_c (restart the exchange). */
    public synchronized int keyFinal(byte[] ts) throws KSException {
        if (ts == null || ts.length < 12 || !Arrays.equals(MAGIC, Arrays.copyOf(ts, 4)))
            return -1;
        if (token == null)
            return -100;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token);
            if (!Arrays.equals(Arrays.copyOf(hash, 8), Arrays.copyOfRange(ts, 4, 12)))
                return -100;
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(pair.getPrivate());
            ka.doPhase(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Arrays.copyOfRange(ts, 12, ts.length))), true);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ka.generateSecret(), "HmacSHA256"));
            keyOut = new SecretKeySpec(mac.doFinal("c2s".getBytes(StandardCharsets.US_ASCII)), "AES");
            keyIn = new SecretKeySpec(mac.doFinal("s2c".getBytes(StandardCharsets.US_ASCII)), "AES");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public byte[] encrypt(byte[] plain) throws KSException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        return concat(iv, gcm(Cipher.ENCRYPT_MODE, keyOut, iv, plain, 0));
    }

    public byte[] decrypt(byte[] body) throws KSException {
        if (body == null || body.length < 12)
            throw new KSException("short body");
        return gcm(Cipher.DECRYPT_MODE, keyIn, body, body, 12);
    }

    private synchronized byte[] gcm(int mode, SecretKeySpec key, byte[] iv, byte[] data, int from) throws KSException {
        if (key == null)
            throw new KSException("no session key");
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, key, new GCMParameterSpec(128, iv, 0, 12));
            return c.doFinal(data, from, data.length - from);
        } catch (Exception e) {
            throw new KSException("AES/GCM", e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
