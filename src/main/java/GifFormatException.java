public final class GifFormatException extends RuntimeException {
    public GifFormatException() { }

    public GifFormatException(String msg) {
	super(msg);
    }
}
