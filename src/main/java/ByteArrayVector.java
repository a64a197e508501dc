import java.util.Vector;

/**
 * Vector in which byte arrays match by content, not identity; other objects use Vector's own
 * equals search.
 */
public final class ByteArrayVector extends Vector {
    public ByteArrayVector(int capacity) {
        super(capacity, 0);    // capacity doubles when full
    }

    public final boolean contains(Object obj) {
        if (!(obj instanceof byte[])) {
            return super.contains(obj);
        }
        byte[] arr = (byte[]) obj;	// array to search

        for (int i = 0; i < elementData.length; i++)
            if (elementData[i] instanceof byte[])
                if (ByteArrays.areEqual((byte[]) elementData[i], arr))
                    return true;
        return false;
    }

    /**
     * Returns true when the backing array was already full, so this add made the Vector grow.
     */
    public final boolean addChecked(byte[] be) {
        boolean limitReached = elementData.length == elementCount;
        super.addElement(be);
        return limitReached;
    }

    // add indexOf support for byte[]
    public final int indexOf(Object pattern) {
        if (!(pattern instanceof byte[])) {
            // integer or String will be compared by same value
            return super.indexOf(pattern);
        }
        byte[] arr = (byte[]) pattern;	// array to search

        for (int i = 0; i < elementData.length; i++)
            if (elementData[i] instanceof byte[])   // ignore other types
                if (ByteArrays.areEqual((byte[]) elementData[i], arr))
                    return i;  // compare array contents
        return -1;
    }
}
