import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class VectorUtilsTest {
    // the browser's file groups: each extension's files sorted, the rest last; bounds after the folders
    @Test public void partitionGroupsByExtensionAndOffsetsBounds() {
        // A.GIF joins the gif group despite its case and sorts before z.gif.
        Vector files = new Vector(Arrays.asList("b.txt", "z.gif", "c.png", "A.GIF", "a.txt", "noext"));
        int[] bounds = VectorUtils.partitionByExtension(files, new String[] { "gif", "png" }, true);
        // Two gifs and one png, 2 places ahead for folders: groups end at 4 and 5.
        ArrayAccumulator.accumulateOffsets(bounds, 2);
        assertEquals(Arrays.asList("A.GIF", "z.gif", "c.png", "a.txt", "b.txt", "noext"), files);
        assertArrayEquals(new int[] { 4, 5 }, bounds);
    }
}
