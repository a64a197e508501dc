/*
 * Builds translucent ARGB images in memory: a colour fading out along each row, or a uniform
 * colour at one alpha.
 */
import javax.microedition.lcdui.Image;

public abstract class ImageFactory {
    // цвет, ширина, высота; прозрачность убывает по строке
    public static Image createGradientImage(int color, int width, int height) {
	int[] buf = new int[width * height];
	int a = 255;
	// Alpha drops by one per pixel, or every second pixel when the image is wider than 180, and
	// resets on each row; a 100-wide row ends at 156.
	int step = width > 180? 2 : 1;
	for (int i = 0; i < buf.length; i++) {
	    if (i % width == 0) a = 255;
	    buf[i] = color | (a << 24);
	    if (i % step == 0) a -= 1;
	}
	return Image.createRGBImage(buf, width, height, true);    
    }
    
    // прозрачность, цвет, ширина, высота
    public static Image createSolidImage(int a, int color, int width, int height) {
	int[] buf = new int[width * height];
	for (int i = 0; i < buf.length; i++) {
	    buf[i] = (a << 24) | color;
	}
	return Image.createRGBImage(buf, width, height, true); 
    }
}
