/**
 * Counts occurrences of a character in a string through repeated indexOf searches.
 */
public final class CharCounter {
    
    public static int countChar(String string, char c) {
	int origin, number = -1;	
	origin = -1;
	do number++; while ((origin = string.indexOf(c, origin + 1)) != -1);
	return number;
    }
}
