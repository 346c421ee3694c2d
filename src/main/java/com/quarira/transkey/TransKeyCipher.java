package com.quarira.transkey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the keypad input one 16-byte block at a time under the secure key (ECB, no padding).
 * A key's block is [keypadType + 1, keyIndex + 1, 14 random bytes]; the space is [6, 37].
 */
public class TransKeyCipher {
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private final String algorithm;
    private byte[] secureKey;

    public TransKeyCipher(String algorithm) {
        this.algorithm = algorithm;
    }

    public void generateSecureKey() {
        secureKey = new byte[16];
        new SecureRandom().nextBytes(secureKey);
    }

    public void setSecureKey(byte[] key) {
        secureKey = key;
    }

    public byte[] getSecureKey() {
        return secureKey;
    }

    public byte[] encryptData(byte[] data, int length) {
        return crypt(Cipher.ENCRYPT_MODE, data, length);
    }

    public byte[] decryptData(byte[] data, int length) {
        return crypt(Cipher.DECRYPT_MODE, data, length);
    }

    private byte[] crypt(int mode, byte[] data, int length) {
        try {
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding", PROVIDER);
            cipher.init(mode, new SecretKeySpec(secureKey, algorithm));
            return cipher.doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String asHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    /** The character of a key table entry: KeypadView's tables hold plain character codes. */
    public static int DEC_WORD(int entry) {
        return entry;
    }

    /**
     * Decrypts hex cipher data block by block into one ASCII byte per typed character; padding
     * blocks (first byte 0) are skipped. False when the data or a block is not of the format or
     * out is too short.
     */
    public boolean getDecryptCipherData(String hex, byte[] out) {
        if (hex == null || hex.length() % 32 != 0)
            return false;
        int count = 0;
        byte[] block = new byte[16];
        for (int i = 0; i < hex.length(); i += 32) {
            for (int j = 0; j < 16; j++) {
                block[j] = (byte) Integer.parseInt(hex.substring(i + 2 * j, i + 2 * j + 2), 16);
            }
            byte[] plain = decryptData(block, 16);
            int type = plain[0] - 1, index = plain[1] - 1;
            if (type < 0)
                continue;
            int[] table = KeypadView.keyTable(type);
            if (table == null || index < 0 || index >= table.length || count >= out.length)
                return false;
            out[count++] = (byte) DEC_WORD(table[index]);
        }
        return true;
    }
}
