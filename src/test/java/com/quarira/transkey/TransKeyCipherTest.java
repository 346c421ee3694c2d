/*
 * Checks TransKeyCipher in two ways. A fixed plaintext under a fixed key must give a known block
 * and decrypt back to it. Keypad-made blocks must decode through the key tables to characters, and
 * a wrong-length buffer or malformed hex must make getDecryptCipherData return false.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransKeyCipherTest {
    /** One key's block as the keypad makes it: [type + 1, index + 1, filler]. */
    private static String block(TransKeyCipher cipher, int first, int second) {
        // Only the first two bytes name the key; bytes 2 to 15 get a fixed filler, i * 37
        // truncated to a byte.
        byte[] b = new byte[16];
        for (int i = 2; i < 16; i++)
            b[i] = (byte) (i * 37);
        b[0] = (byte) first;
        b[1] = (byte) second;
        // Each block encrypts to 16 bytes, written as 32 hex digits, which the tests concatenate.
        return TransKeyCipher.asHexString(cipher.encryptData(b, 16));
    }

    @Test
    public void seedMatchesTheRfc4269Vector() {
        TransKeyCipher cipher = new TransKeyCipher("SEED");
        cipher.setSecureKey(new byte[16]);
        byte[] plain = new byte[16];
        for (int i = 0; i < 16; i++)
            plain[i] = (byte) i;
        byte[] enc = cipher.encryptData(plain, 16);
        assertEquals("5ebac6e0054e166819aff1cc6d346cdb", TransKeyCipher.asHexString(enc));
        assertArrayEquals(plain, cipher.decryptData(enc, 16));
    }

    @Test
    public void blocksDecryptThroughTheKeyTables() {
        TransKeyCipher cipher = new TransKeyCipher("SEED");
        cipher.setSecureKey("KEYPAD_SECUREKEY".getBytes());
        // number '1', lower 'q', upper 'Q', a padding block, the space, alphabetical 'a' and 'Z', symbol '!'
        String hex = block(cipher, 5, 1) + block(cipher, 6, 11) + block(cipher, 7, 11) + block(cipher, 0, 0)
                + block(cipher, 6, 37) + block(cipher, 8, 11) + block(cipher, 9, 36) + block(cipher, 10, 1);
        byte[] out = new byte[7];
        assertTrue(cipher.getDecryptCipherData(hex, out));
        assertEquals("1qQ aZ!", new String(out));
        // Upper-case hex decodes as well.
        assertTrue(cipher.getDecryptCipherData(hex.toUpperCase(), new byte[7]));

        // too short a buffer, a broken block, an unknown keypad type
        assertFalse(cipher.getDecryptCipherData(hex, new byte[6]));
        // Dropping the first hex digit shifts every block boundary.
        assertFalse(cipher.getDecryptCipherData(hex.substring(1), out));
        assertFalse(cipher.getDecryptCipherData(block(cipher, 3, 1), out));
    }
}
