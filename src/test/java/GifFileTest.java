import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class GifFileTest {
    // 3x2 screen, colour resolution 3, background 1, global table of 4 colours
    private static final String HEADER = "474946383961 0300 0200 A1 01 00 000000 FF0000 00FF00 0000FF";
    // restore to background, transparent index 3, 10/100 s; 2x1 at (1,0): CLEAR 0 0 END
    private static final String FRAME0 = "21F904 09 0A00 03 00 2C 0100 0000 0200 0100 00 02 02 040A 00";
    // 1x1 at (0,0) with its own table of 4 colours
    private static final String FRAME1 = "2C 0000 0000 0100 0100 81 000000 111111 222222 333333 02 02 4401 00";
    /**
     * Loop count 0500 is little-endian: 5 plays.
     */
    private static final String LOOP5 = "21FF0B 4E45545343415045 322E30 03 01 0500 00";
    /**
     * Its data holds 00 and 3B bytes, so blocks must be skipped by their length bytes.
     */
    private static final String COMMENT = "21FE 03 610062 02 003B 00";
    // an application extension other than NETSCAPE, zero bytes in its data
    private static final String ICC = "21FF0B 4943435247424731303132 04 01003B2C 00";

    @Test public void splitKeepsHeaderAndFrameFields() throws Exception {
        // One byte per read, so every read must loop until it has all it asked for.
        GifFile src = new GifFile(new DataInputStream(trickle(bytes(
                HEADER + LOOP5 + ICC + COMMENT + FRAME0 + FRAME1 + "3B"))));
        // Each split keeps the header and its own frame; loop, application and comment extensions
        // go.
        assertEquals(hex(HEADER + FRAME0 + "3B"), split(src, 0));
        // no global table: its flag and size go, the colour resolution stays
        assertEquals(hex("474946383961 0300 0200 20 01 00" + FRAME1 + "3B"), split(src, 1));
    }

    @Test public void frameDataDecodes() throws Exception {
        // Minimum code size 2, one 2-byte sub-block, one pixel of index 0.
        assertArrayEquals(new byte[] { 0 }, LzwCodec.decode(trickle(bytes("02 02 4401 00"))));
        CompressedData frame = new CompressedData(null);
        frame.compressedData = bytes("02 02 4401 00");
        assertArrayEquals(new byte[] { 0 }, frame.getData());
    }

    // hands out one byte per read, as a file stream may
    private static InputStream trickle(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    private static String split(GifFile src, int frame) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GifFile(src, frame).writeTo(out);
        StringBuilder s = new StringBuilder();
        for (byte b : out.toByteArray()) s.append(String.format("%02X", b));
        return s.toString();
    }

    private static String hex(String spaced) {
        return spaced.replace(" ", "");
    }

    private static byte[] bytes(String spaced) {
        String h = hex(spaced);
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
