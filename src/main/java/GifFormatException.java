/*
 * IOException subtype used to reject streams lacking a recognised GIF signature.
 */
import java.io.IOException;

public final class GifFormatException extends IOException {
    public GifFormatException() { }

    public GifFormatException(String msg) {
	super(msg);
    }
}
