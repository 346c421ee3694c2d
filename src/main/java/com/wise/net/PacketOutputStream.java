package com.wise.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Fixed-width field writers. Every writer puts exactly the width it is given.
 */
public abstract class PacketOutputStream extends OutputStream {
    public static final Charset MBCS = Charset.forName("EUC-KR");

    /**
     * Decimal, right-aligned and '0'-filled to n bytes; a longer number keeps its last n digits.
     * A signed field carries '-' first for a negative value.
     */
    public void writeDigits(long v, int n, boolean signed) throws IOException {
        boolean minus = signed && v < 0;
        String s = Long.toString(Math.abs(v));
        int w = minus ? n - 1 : n;
        if (minus) {
            write('-');
        }
        if (s.length() > w) {
            s = s.substring(s.length() - w);
        }
        fill('0', w - s.length());
        writeBytes(s);
    }

    /** One byte a char. */
    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            write(s.charAt(i));
        }
    }

    /** Left-aligned, padded with pad and cut to n; null is all padding. */
    public void writeBytes(String s, char pad, int n) throws IOException {
        int len = s == null ? 0 : Math.min(s.length(), n);
        for (int i = 0; i < len; i++) {
            write(s.charAt(i));
        }
        fill(pad, n - len);
    }

    /** EUC-KR, left-aligned, space-padded, cut to n without splitting a 2-byte char. */
    public void writeMBCS(String s, int n) throws IOException {
        byte[] b = s == null ? new byte[0] : s.getBytes(MBCS);
        int len = 0;
        while (len < b.length) {
            int w = (b[len] & 0x80) != 0 ? 2 : 1;
            if (len + w > n) {
                break;
            }
            len += w;
        }
        write(b, 0, len);
        fill(' ', n - len);
    }

    public void fill(char c, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            write(c);
        }
    }

    /** The first min(length, n) bytes of d, then spaces up to n. */
    public void writeFill(byte[] d, int n) throws IOException {
        int len = Math.min(d.length, n);
        write(d, 0, len);
        fill(' ', n - len);
    }
}
