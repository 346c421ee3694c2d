/*
 * Checks that PacketEncoder writes each field at its exact byte width, padding with zeros or
 * spaces and cutting what is too long. It also checks that PacketDecoder reads the same kinds of
 * fields back and throws IOException rather than reading past its data. Expected values are whole
 * strings or byte arrays, so a wrong width shifts every later field and fails the assertion.
 */
package com.wise.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PacketCodecTest {
    /**
     * Decodes with the same MBCS charset the encoder uses for multibyte fields, so two-byte
     * characters compare as the text they were written from.
     */
    private static String text(PacketEncoder e) {
        return new String(e.getData(), PacketOutputStream.MBCS);
    }

    @Test
    public void writersPutExactWidthsAndPadding() throws IOException {
        PacketEncoder e = new PacketEncoder();
        e.writeDigits(42, 5, true);         // right-aligned, '0'-filled
        e.writeDigits(-7, 4, true);         // signed: '-' first
        e.writeDigits(1234567, 4, false);   // too long: the last digits
        e.writeBytes("15000", ' ', 12);     // left-aligned, padded
        e.writeBytes(null, ' ', 3);         // null: all padding
        e.writeBytes("ABCDEF", '0', 3);     // cut
        // Trace: 42 in 5 gives 00042; -7 in 4 gives the sign and 007; 1234567 in 4 keeps 4567;
        // 15000 plus 7 spaces fills 12; null gives 3 spaces; ABCDEF is cut to ABC. That is 31
        // bytes in all.
        assertEquals("00042-0074567" + "15000       " + "   " + "ABC", text(e));

        e.reset();
        e.writeMBCS("홍길동", 5);            // 2 bytes a char: "홍길" + 1 space, the third char not split
        e.writeMBCS(null, 2);
        e.writeMBCS("A홍", 4);
        // Widths count bytes, not characters: A홍 takes 3 bytes and gets 1 space, and null takes
        // both of its 2 bytes as padding.
        assertEquals(5 + 2 + 4, e.size());
        // The run of three spaces in the middle is the 1-byte pad of the first field followed by
        // the 2-byte null field.
        assertEquals("홍길   A홍 ", text(e));

        e.reset();
        e.writeFill(new byte[] {1, 2, 3}, 5);
        e.writeFill(new byte[] {4, 5, 6}, 2);
        e.fill('0', 2);
        // An array longer than the width is cut to it and a shorter one is padded with spaces;
        // fill appends the given character the given number of times.
        assertArrayEquals(new byte[] {1, 2, 3, ' ', ' ', 4, 5, '0', '0'}, e.getData());

        // getData is a copy; PacketBuffer shows its backing array
        byte[] copy = e.getData();
        e.reset();
        e.write('X');
        // The copy still holds its first byte after reset and write, so getData returned an array
        // apart from the encoder's own storage.
        assertEquals(1, copy[0]);
        PacketConnection.PacketBuffer b = new PacketConnection.PacketBuffer();
        b.writeBytes("AB");
        assertEquals('B', b.getBuffer()[1]);
        assertEquals(2, b.size());
    }

    @Test
    public void decoderReadsFieldsAndThrowsPastTheEnd() throws IOException {
        byte[] mbcs = "홍길동".getBytes(PacketOutputStream.MBCS);
        // The head holds, in order, a signed 5-byte number, 7 bytes of NULs and spaces, a 13-byte
        // number and a 4-byte string: 29 bytes. The 6 MBCS bytes and 4 integer bytes follow it.
        byte[] head = "  -12\0\0\0    0000012345678 ab ".getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[head.length + mbcs.length + 4];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(mbcs, 0, data, head.length, mbcs.length);
        // The last four bytes are 02 01 00 00, which read little-endian give 0x0102; the last two
        // stay zero from the new array.
        data[data.length - 4] = 0x02;
        data[data.length - 3] = 0x01;
        PacketDecoder d = new PacketDecoder(data);

        assertEquals(-12, d.readDigits(5, true));
        assertEquals(0, d.readDigits(7, false));                // NULs and spaces: blank = 0
        assertEquals(12345678L, d.readLongDigits(13, false));
        assertEquals(" ab ", d.readByteString(4));              // not trimmed
        assertEquals("홍길동", d.readMBCS(6));
        assertEquals(0x0102, d.readInt_LE());
        // 5 + 7 + 13 + 4 + 6 + 4 = 39 bytes were read, the whole array.
        assertEquals(0, d.maxAvailable());

        d = new PacketDecoder("-5xy".getBytes(StandardCharsets.ISO_8859_1));
        try {
            d.readDigits(2, false);                             // a sign in an unsigned field
            fail();
        } catch (IOException expected) {
        }
        d = new PacketDecoder("12xy".getBytes(StandardCharsets.ISO_8859_1));
        // readByte consumes the 1, so readDigits meets 2xy and fails at the x.
        assertEquals('1', d.readByte());
        try {
            d.readDigits(3, false);                             // not digits
            fail();
        } catch (IOException expected) {
        }
        // At most three bytes remain after the failed read, so a 4-byte read cannot be met.
        try {
            d.readBytes(4);                                     // past the end
            fail();
        } catch (IOException expected) {
        }
        try {
            // skipEnforce throws when the full count cannot be skipped, unlike the lenient skip
            // below.
            d.skipEnforce(4);
            fail();
        } catch (IOException expected) {
        }
        d.skip(100);                                            // lenient: stops at the end
        assertEquals(0, d.maxAvailable());
    }
}
