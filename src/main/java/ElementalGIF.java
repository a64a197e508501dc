/*
 * A MIDlet that lets the user pick a GIF file, parses it into a GifFile, shows its header details
 * on a form, then writes every frame out as its own single-frame GIF in a chosen folder. Choosing
 * the first menu entry runs showDisassembly, which sets state to 0 and shows resultForm. The
 * form's open and decode commands start a FileBrowserCanvas in file mode or folder mode.
 * consumeFilePath parses the chosen file and fills the form, and consumeFolderPath splits it into
 * frames. The two share gifFile and fileName, and each does its work only while state is 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class ElementalGIF extends MIDlet implements CommandListener {
    private Display display;
    private FileBrowserCanvas viewer;
    private List mainMenu;
    /**
     * Index 0 opens disassembly and index 1 exits, matching the switch in commandAction.
     */
    private static String[] menuItems = { "Разобрать", "Выход" };
    private static Image[] menuIcons = null;
    private Command openCommand, decodeCommand, assembleCommand, saveCommand, backCommand;
    private Form resultForm;
    private GifFile gifFile;
    private String fileName, fileExtensions[] = { "gif" };
    /**
     * Passed to the file-mode browser as icons; slot 0 is loaded in startApp.
     */
    private Image[] previewImages = new Image[1];
    /**
     * Stays -1 until showDisassembly sets it to 0; commandAction and both consume methods act only
     * on 0.
     */
    private int state; 

    public ElementalGIF() {
	mainMenu = new List("Elemental GIF", Choice.IMPLICIT, menuItems, menuIcons);
	openCommand = new Command("Открыть", Command.SCREEN, 4);
	assembleCommand = new Command("Добавить", Command.SCREEN, 0); // не используется
	saveCommand = new Command("Сохр.", "Сохранить", Command.SCREEN, 3); // не используется
	decodeCommand = new Command("Разобрать", Command.SCREEN, 1);
	backCommand = new Command("Назад", Command.BACK, 5);
	state = -1;
    }

    public void startApp() {
	display = Display.getDisplay(this);
	try {
	    // If the resource fails to load, slot 0 stays null and the menu is still shown.
	    previewImages[0] = Image.createImage("/gif.png");
	}
	catch (IOException ioe) { ioe.printStackTrace(); }
	mainMenu.setCommandListener(this);
	display.setCurrent(mainMenu);
    }
    
    public void pauseApp() { }
    
    public void destroyApp(boolean unconditional) { }

    public void commandAction(Command pushedCommand, Displayable currentDisplayable) {
	if (currentDisplayable == mainMenu && pushedCommand == List.SELECT_COMMAND) {
	    switch (mainMenu.getSelectedIndex()){
		case 0:	    
		    showDisassembly();
		    break;
		case 1:
		    notifyDestroyed();
	    }
	}
	else if (currentDisplayable == resultForm) {
	    // Back leaves gifFile and the form content in place; reopening disassembly clears them.
	    if (pushedCommand == backCommand) display.setCurrent(mainMenu);
	    else
		switch (state) {
		    case 0:	
			// 0 - выбор файла, 1 - выбор папки
			if (pushedCommand == openCommand) {
			    if (viewer != null && viewer.mode != 0) viewer = null;
			    // Mode 0 browses for a file and is given the gif extension filter and the preview
			    // icons.
			    viewer = new FileBrowserCanvas(this, 0, null, display, fileExtensions, previewImages);
			    display.setCurrent(viewer);
			}
			else if (pushedCommand == decodeCommand) {
			    if (viewer != null && viewer.mode != 1) viewer = null;
			    // Mode 1 browses for a destination folder, with no filter or icons.
			    viewer = new FileBrowserCanvas(this, 1, null, display, null, null);
			    display.setCurrent(viewer);
			}
			break;
		}
	}
    }
    
    private void showDisassembly() {
	// Each visit starts over with a fresh form that has no decode command until a file is parsed.
	gifFile = null; resultForm = null;
	resultForm = new Form("Разборка");
	resultForm.addCommand(openCommand);
	resultForm.addCommand(backCommand);
	resultForm.setCommandListener(this);
	state = 0;
	display.setCurrent(resultForm);
    }
    
    private void fillFileInfo(Form f, GifFile file, String name) {
	StringItem title = new StringItem("Информация о файле " + name, null);
	Spacer row = new Spacer(120, Font.getFont(Font.FONT_STATIC_TEXT).getHeight());
	// colorResolution holds the header's 3-bit field plus one, so field 7 gives 8 and shows 256
	// colours.
	StringItem sizeColors = new StringItem("Количество цветов: ", Integer.toString(BitMath.powerOfTwo(file.colorResolution)));
	StringItem size = new StringItem("Размер: ", file.width + " x " + file.height);
	StringItem frames = new StringItem("Кол-во кадров: ", Integer.toString(file.getFrameCount()));
	StringItem loops = new StringItem("Кол-во проигрываний: ", file.loopCount == 0? "Бесконечно" : Integer.toString(file.loopCount));
	title.setLayout(Item.LAYOUT_NEWLINE_AFTER);
	row.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
	sizeColors.setLayout(Item.LAYOUT_NEWLINE_AFTER);
	size.setLayout(Item.LAYOUT_NEWLINE_AFTER);
	frames.setLayout(Item.LAYOUT_NEWLINE_AFTER);
	loops.setLayout(Item.LAYOUT_NEWLINE_AFTER);
	f.append(title);
	f.append(row);
	f.append(sizeColors);
	f.append(size);
	f.append(frames);
	// loopCount -1 means no Netscape extension was read, so the loops row is omitted; 0 is shown
	// as endless.
	if (file.loopCount != -1) f.append(loops);
	// Adding decode only here keeps the split step unreachable until gifFile holds a parsed file.
	f.addCommand(decodeCommand);
    }
    
    public void consumeFilePath(String path) {
	DataInputStream input = null;
	FileConnection src = null;
	try {
	    if (state == 0) {
		// Old details and the decode command are removed first, so a failed parse leaves an empty
		// form without decode.
		resultForm.deleteAll();
		resultForm.removeCommand(decodeCommand);
		gifFile = null;
		src = (FileConnection)Connector.open(path, Connector.READ);
		input = src.openDataInputStream();
		// Reads the whole stream up to the trailer; a bad signature raises GifFormatException,
		// which the IOException handler below catches.
		gifFile = new GifFile(input);
		fileName = src.getName();
		fillFileInfo(resultForm, gifFile, fileName);
	    }
	    resume();
	}
	catch (IOException ioe) {
	    ioe.printStackTrace();
	    display.setCurrent(new Alert("Ошибка", "Не удалось открыть файл", null, AlertType.ERROR), resultForm);
	}
	finally {
	    try {
		if (input != null) input.close();
		if (src != null) src.close();
	    } catch (IOException ioe) { ioe.printStackTrace(); }
	}
    }
    
    public void consumeFolderPath(String path) {
	OutputStream destOut = null;
	FileConnection dest = null;
	try {
	    if (state == 0) {
		GifFile oneFile;
		for (int i = 0; i < gifFile.getFrameCount(); i++) {
		    // The target name is the folder path, the base name before the last dot, a dash and
		    // the 1-based frame number, e.g. anim.gif frame 0 becomes anim-1.gif.
		    dest = (FileConnection)Connector.open("file://" + path + fileName.substring(0, fileName.lastIndexOf('.')) + "-" + (i + 1) + ".gif", Connector.READ_WRITE);
		    // Deleting and recreating overwrites any earlier output with the same name.
		    if (dest.exists()) dest.delete();
		    dest.create();
		    destOut = dest.openOutputStream();
		    // Builds a one-frame copy that shares the source header and frame object.
		    oneFile = new GifFile(gifFile, i);
		    oneFile.writeTo(destOut);
		    destOut.close();
		    dest.close();
		}
	    }
	    resume();
	}
	catch (IOException ioe) {
	    ioe.printStackTrace();
	    display.setCurrent(new Alert("Ошибка", "Не удалось сохранить кадры", null, AlertType.ERROR), resultForm);
	}
	finally {
	    try {
		// After a failure partway through the loop, these close the stream and connection that
		// were left open.
		if (destOut != null) destOut.close();
		if (dest != null) dest.close();
	    } catch (IOException ioe) { ioe.printStackTrace(); }
	}
    }

    public void consumeFilePack(String[] paths) { } // не используется
    
    public void resume() {
	display.setCurrent(resultForm);
    }
    
    public void handleSecurityStop() { }

}
