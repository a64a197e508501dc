import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GifFileTest {
    // 3x2 screen, colour resolution 3, background 1, global table of 4 colours
    private static final String HEADER = "474946383961 0300 0200 A1 01 00 000000 FF0000 00FF00 0000FF";
    // restore to background, transparent index 3, 10/100 s; 2x1 at (1,0): CLEAR 0 0 END
    private static final String FRAME0 = "21F904 09 0A00 03 00 2C 0100 0000 0200 0100 00 02 02 040A 00";
    // 1x1 at (0,0) with its own table of 4 colours
    private static final String FRAME1 = "2C 0000 0000 0100 0100 81 000000 111111 222222 333333 02 02 4401 00";
    private static final String LOOP5 = "21FF0B 4E45545343415045 322E30 03 01 0500 00";
    private static final String COMMENT = "21FE 03 616263 00";

    @Test public void splitKeepsHeaderAndFrameFields() throws Exception {
        GifFile src = new GifFile(new DataInputStream(new ByteArrayInputStream(bytes(
                HEADER + LOOP5 + COMMENT + FRAME0 + FRAME1 + "3B"))));
        assertEquals(hex(HEADER + FRAME0 + "3B"), split(src, 0));
        // no global table: its flag and size go, the colour resolution stays
        assertEquals(hex("474946383961 0300 0200 20 01 00" + FRAME1 + "3B"), split(src, 1));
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
