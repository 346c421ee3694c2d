package com.quarira.transkey;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The keyed hash of the cipher data extras. */
public class CipherUtils {
    public static String decode(String s) {
        return s;
    }

    /** The first len bytes of HMAC-SHA256(key, data). */
    public static byte[] hash(String data, byte[] key, int len) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Arrays.copyOf(mac.doFinal(data.getBytes("UTF-8")), len);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
