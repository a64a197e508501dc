/*
 * Text box for a folder name of up to 32 characters, with shared static OK and Cancel commands
 * sent to the given listener, plus a helper that cleans names.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// ограниченное текстовое поле для ввода имени папки
public final class FolderNameBox extends TextBox {
    private static final char[] invalidChars = { '|', '\\', '?', '*', '<', '"', ':', '>', '/' };
    public static Command okCommand = new Command("OK", Command.OK, 1);
    public static Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    
    public FolderNameBox(CommandListener listener) {
	super("New folder", "", 32, TextField.ANY);
	addCommand(okCommand);
	addCommand(cancelCommand);
	setCommandListener(listener);
    }
    
    public static String sanitizeFolderName(String folder) {
	char[] toSanitize = folder.toCharArray();
	// Each of the listed reserved characters is replaced by a dash.
	for (int i = 0; i < toSanitize.length; i++) 
	    for (int j = 0; j < invalidChars.length; j++) 
		if (toSanitize[i] == invalidChars[j]) toSanitize[i] = '-';
	// Only one trailing dash is dropped, e.g. "a/b:" becomes "a-b-" and then "a-b".
	return toSanitize[toSanitize.length - 1] == '-'? new String(toSanitize, 0, toSanitize.length - 1) : new String(toSanitize);
    }
}
