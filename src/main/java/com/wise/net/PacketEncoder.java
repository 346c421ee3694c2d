/*
 * Collects written bytes in memory, growing the array as needed, so the inherited field writers
 * can build a packet here; size and getData read back what was written, and reset starts over in
 * the same array.
 */
package com.wise.net;

import java.util.Arrays;

/**
 * A growing byte buffer to write packets into.
 */
public class PacketEncoder extends PacketOutputStream {
    protected byte[] buf = new byte[1024];
    protected int count;

    @Override
    public void write(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    private void ensure(int n) {
        if (count + n > buf.length) {
            // Grows to double or to exactly what is needed, whichever is larger: count 1000 plus
            // 3000 bytes in 1024 gives max(2048, 4000) = 4000.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
        }
    }

    public int size() {
        return count;
    }

    public void reset() {
        count = 0;
    }

    /** A copy of the bytes written so far. */
    public byte[] getData() {
        return Arrays.copyOf(buf, count);
    }
}
