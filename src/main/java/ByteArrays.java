public final class ByteArrays {

    // равны ли массивы по длине и содержимому
    public static boolean areEqual(byte[] a, byte[] b) {
	// Null a or b throws; different lengths return false at once.
	if (a.length != b.length) return false;
	for (int i = 0; i < a.length; i++)
	    if (a[i] != b[i]) return false;
	return true;
    }
}
