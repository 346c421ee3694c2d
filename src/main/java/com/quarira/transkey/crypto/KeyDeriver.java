package com.quarira.transkey.crypto;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Derives a keypad key from a secret with a PBKDF of the given algorithm. */
public class KeyDeriver {
    public static byte[] deriveKey(String algorithm, byte[] secret, byte[] salt, int iterations, int keyLen)
            throws Exception {
        char[] password = new char[secret.length];
        for (int i = 0; i < secret.length; i++) {
            password[i] = (char) (secret[i] & 0xff);
        }
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyLen * 8);
        return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
    }
}
