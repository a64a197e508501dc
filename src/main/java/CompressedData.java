/*
 * Holds one LZW-compressed block of image bytes with its frame attributes and hands out decoded
 * bytes on demand. getData prefers cachedData, then the array held through the weak dataRef, and
 * only then calls decompress, which decodes compressedData and keeps the result weakly so it may
 * be reclaimed between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class CompressedData {
    public byte[] cachedData;
    public byte[] compressedData;
    public int left;
    public int delayTime;
    public int disposalMethod;
    public int transparentIndex;
    public int width;
    public boolean userInput;
    public boolean sorted;
    public boolean interlaced;
    public Reference dataRef;
    public boolean hasGraphicControl;
    public int colorCount;
    public int height;
    public int top;
    public boolean transparent;
    public byte[][] colorTable;

    public CompressedData(GifFile file) {
    }

    /* Decompresses the stored bytes into a weakly held array for getData() */
    private byte[] decompress() {
        byte[] arrDecoded = null;
        try {
            ByteArrayInputStream bis =
                new ByteArrayInputStream(compressedData);
            ByteArrayInputStream decoded =
                new ByteArrayInputStream(LzwCodec.decode(bis));
            // For a ByteArrayInputStream, available() is the count of unread bytes, here the whole
            // decoded length, so the array is sized exactly.
            arrDecoded = new byte[decoded.available()];
            for (int i = 0; i < arrDecoded.length; i++)
                arrDecoded[i] = (byte) (decoded.read() & 0xff);
            dataRef = new WeakReference(arrDecoded);
        } catch (IOException e) {
            // On failure arrDecoded stays null and dataRef is left as it was, so getData returns
            // null.
            e.printStackTrace();
        }
        return arrDecoded;
    }

    public final byte[] getData() {
        if (cachedData != null) return cachedData;
        byte[] data = dataRef == null ? null : (byte[]) dataRef.get();
        // decompress again if the weakly held data has been collected
        return data != null ? data : decompress();
    }
}
