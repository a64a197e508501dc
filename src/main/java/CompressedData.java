import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class CompressedData {
    public byte[] cachedData;
    public byte[] compressedData;
    public int size;
    public int width;
    public int height;
    public int checksum;
    public int count;
    public boolean closed;
    public boolean isLoaded;
    public boolean isCompressed;
    public Reference dataRef;
    public boolean ready;
    public int version;
    public int flags;
    public int offset;
    public boolean dirty;
    public byte[][] chunks;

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
            arrDecoded = new byte[decoded.available()];
            for (int i = 0; i < arrDecoded.length; i++)
                arrDecoded[i] = (byte) (decoded.read() & 0xff);
            dataRef = new WeakReference(arrDecoded);
        } catch (IOException e) {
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
