package com.wise.net;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads fixed-width fields from a packet. A read past the end throws IOException.
 */
public class PacketDecoder {
    private final byte[] buf;
    private int pos;

    public PacketDecoder(byte[] data) {
        buf = data == null ? new byte[0] : data;
    }

    public int maxAvailable() {
        return buf.length - pos;
    }

    private int take(int n) throws IOException {
        if (n < 0 || n > maxAvailable()) {
            throw new IOException("packet too short: need " + n + ", have " + maxAvailable());
        }
        int p = pos;
        pos += n;
        return p;
    }

    public int readDigits(int n, boolean signed) throws IOException {
        return (int) readLongDigits(n, signed);
    }

    /**
     * Decimal text; spaces and NULs around it are trimmed and a blank field is 0. Only a signed
     * field may carry a sign.
     */
    public long readLongDigits(int n, boolean signed) throws IOException {
        String s = readByteString(n).trim();
        if (s.isEmpty()) {
            return 0;
        }
        char c = s.charAt(0);
        if (!signed && (c == '-' || c == '+')) {
            throw new IOException("unsigned field: " + s);
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IOException("not digits: " + s);
        }
    }

    /** ISO-8859-1, not trimmed. */
    public String readByteString(int n) throws IOException {
        return new String(buf, take(n), n, StandardCharsets.ISO_8859_1);
    }

    /** EUC-KR, not trimmed. */
    public String readMBCS(int n) throws IOException {
        return new String(buf, take(n), n, PacketOutputStream.MBCS);
    }

    public int readInt_LE() throws IOException {
        int p = take(4);
        return (buf[p] & 0xff) | (buf[p + 1] & 0xff) << 8 | (buf[p + 2] & 0xff) << 16 | (buf[p + 3] & 0xff) << 24;
    }

    public byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        System.arraycopy(buf, take(n), b, 0, n);
        return b;
    }

    public byte readByte() throws IOException {
        return buf[take(1)];
    }

    /** Skips up to n bytes, no further than the end. */
    public void skip(int n) {
        pos += Math.max(0, Math.min(n, maxAvailable()));
    }

    public void skipEnforce(int n) throws IOException {
        take(n);
    }
}
