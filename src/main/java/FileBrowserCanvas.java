/*
 * Shows one directory at a time as a scrolling list of entries and lets the user move a cursor,
 * enter folders, delete entries, create folders, and pick a single file, a folder, or a set of
 * marked files, depending on mode. refreshList queues the directory read for currentPath on the
 * display's serial queue. setEntries rebuilds the list: "..", then folders, then files. Cursor and
 * window indices, folderCount and markedFlags all index that same list. Each selection goes to the
 * callback and sets exitRequested, and showNotify uses that flag to reset the view when the canvas
 * is shown again.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

/**
 * Canvas used by the ElementalGIF program for browsing files and folders in
 * the file system.
 */

public final class FileBrowserCanvas extends Canvas implements CommandListener {

	/* Elements */
	private static char pathSeparator = '/';
	/**
	 * Every non-root listing gets this entry at index 0. It counts as a folder, so it falls below
	 * folderCount.
	 */
	private static String parentDirName = "..";

	private ElementalGIF callback;

	/**
	 * Read once in the constructor after full-screen mode is set. sizeChanged does not re-read
	 * them.
	 */
	private final int canvasWidth, canvasHeight;
	private int mediumFontHeight, smallFontHeight;

	/* General state flags */
	private boolean traversing = false;
	/**
	 * Recomputed by isSelectable on each cursor move and cleared on each new listing. It gates the
	 * "Select file" softkey and selecting a file with the center key.
	 */
	private boolean currentSelectable = false;
	/**
	 * Set whenever control is handed off (selection, key -11, security stop). While set,
	 * keyPressed acts only on -11 and keyRepeated does nothing, and the next showNotify calls
	 * resetState.
	 */
	private boolean exitRequested = false;

	/* Drawing state variables */
	private int cursorIndex = 0; // Value of the current selected choice
	/**
	 * topIndex is inclusive and bottomIndex exclusive. paint draws rows topIndex up to
	 * min(bottomIndex, entryCount) - 1, and the move methods shift both together so their gap
	 * stays visibleRows.
	 */
	private int topIndex, bottomIndex; // Viewable range of options
	/**
	 * Height left after three medium rows, divided by the small row height. For example, height
	 * 320, medium 20 and small 16 give (320 - 60) / 16 = 16 rows.
	 */
	private int visibleRows; // Rows visible on the screen a time

	/* Path variables */
	private String currentPath = pathSeparator + "";
	/**
	 * Text drawn at the top of the screen: currentPath, or its shortenPath form when too wide.
	 */
	private String pathTitle = currentPath;
	/**
	 * Separators in currentPath minus one, so "/e:/photos/" is depth 2. New folder and delete act
	 * only above depth 1.
	 */
	private int pathDepth = 0;

	/* Entries related variables */
	private Vector entryNames = new Vector();
	/**
	 * Parallel to entryNames, index for index. Folder labels drop the trailing separator, and all
	 * labels are cut to fit the row width.
	 */
	private Vector entryLabels = new Vector();
	private int entryCount = 0;
	/**
	 * Indices below this value are folders, ".." included. Files start at this index.
	 */
	private int folderCount = 0;
	/**
	 * paint gives entry i the icon of the first j with i < fileTypeBoundaries[j], so the values
	 * are read as ascending end indices into entryNames. In mode 2 the last value sizes
	 * markedFlags.
	 */
	private int[] fileTypeBoundaries;

	/* Select variables: 0 = single file, 1 = folder, 2 = several files */
	public int mode;
	/**
	 * Indexed like entryNames. Only indices from folderCount upward are ever set, and the tick is
	 * drawn only for those.
	 */
	private boolean[] markedFlags;
	/**
	 * Summaries of markedFlags over the file indices, kept in step by the key handlers. They
	 * choose the "Finish" and "Mark all"/"Unmark all" softkey labels.
	 */
	private boolean allMarked = false, noneMarked = true;

	/* Fonts */
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/* Images */
	private Image folderIcon, fileIcon;
	private Image downArrowIcon, upArrowIcon;
	private Image selectionHighlight;
	private Image traversingIcon;
	private Image tickIcon;
	private Image phoneIcon, memoryIcon;

	/* File Browser specific data */
	private FileUtil traverser = null;
	/**
	 * Parallel to supportedIcons. When both are null, every file is listed in sorted order and any
	 * entry may be selected under the mode rules.
	 */
	private String[] supportedFileTypes;
	private Image[] supportedIcons;

	private Display display;
	/**
	 * Shown for three seconds before the canvas returns, after a folder name had its separator
	 * characters replaced.
	 */
	private Alert alertWarning = new Alert("Restricted symbols",
			"The name contains symbols that are not allowed in the name. They will be replaced", null,
			AlertType.WARNING);
	/**
	 * Reused for each delete confirmation. keyPressed replaces its content every time.
	 */
	private Form deleteForm = new Form("Delete file");
	private Command yesCommand = new Command("Yes", Command.OK, 1);
	private Command noCommand = new Command("No", Command.BACK, 2);

	/**
	 * Constructs a new <code>FileBrowserCanvas</code> object.
	 */
	public FileBrowserCanvas(final ElementalGIF callback, final int mode, final String startPath, final Display d,
			final String[] supportedFileTypes, final Image[] supportedIcons) {

		/* Check input params */
		if (supportedFileTypes == null ^ supportedIcons == null) {
			// The XOR is true when exactly one of the two arrays is null.
			throw new IllegalArgumentException("Supported files' and icons must be both either null, either not");
		}
		// Icon j is drawn for file type j, so both arrays must have the same length.
		if (supportedFileTypes != null && supportedFileTypes.length != supportedIcons.length) {
			throw new IllegalArgumentException("Supported files' list must be equal icons' list");
		}

		display = d;
		this.callback = callback;
		this.supportedFileTypes = supportedFileTypes;
		this.supportedIcons = supportedIcons;

		/* Initialize message box */
		alertWarning.setTimeout(3000);

		// Commands and listener are attached once here, because the form is reused for every
		// deletion.
		deleteForm.addCommand(yesCommand);
		deleteForm.addCommand(noCommand);
		deleteForm.setCommandListener(this);

		setFullScreenMode(true);

		this.mode = mode;

		/* Create file traverser */
		traverser = new FileUtil(this);

		/* Canvas's dimensions */
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		/* Set current path depth */
		if (startPath != null) {
			// A startPath with no separator gives -1 and falls back to "/". For example,
			// "/c:/data/" has three separators and gives depth 2.
			pathDepth = CharCounter.countChar(startPath, pathSeparator) - 1;
			if (pathDepth < 0) {
				currentPath = pathSeparator + "";
				pathDepth = 0;
			} else {
				currentPath = startPath;
				pathTitle = shortenPath(currentPath);
			}
		}

		/* Font */
		computeFontMetrics();

		/* Images */
		loadImages();

		// Runs last, after fonts, images and path are set. It only queues the directory read, so
		// the list fills in later.
		refreshList();
	}

	/**
	 * Must run after computeFontMetrics because the highlight bar is smallFontHeight tall. An
	 * IOException stops loading at the failing image and leaves the later image fields null.
	 */
	private void loadImages() {
		try {
			folderIcon = Image.createImage("/res/folder.png");
			fileIcon = Image.createImage("/res/file.png");
			downArrowIcon = Image.createImage("/res/downArrow.png");
			upArrowIcon = Image.createImage("/res/upArrow.png");
			selectionHighlight = ImageFactory.createGradientImage(0xADFBFF, canvasWidth, smallFontHeight);
			traversingIcon = Image.createImage("/res/traversing.png");
			tickIcon = Image.createImage("/res/tick.png");
			phoneIcon = Image.createImage("/res/phone.png");
			memoryIcon = Image.createImage("/res/ms.png");
			ImageFactory.createSolidImage(0x40, 0xF73064, canvasWidth, canvasHeight - 2
					* mediumFontHeight - smallFontHeight);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private void computeFontMetrics() {
		mediumFontHeight = mediumFont.getHeight();
		smallFontHeight = smallFont.getHeight();

		System.out.println("fontMediumHeight: " + mediumFontHeight);
		System.out.println("fontSmallHeight: " + smallFontHeight);

		// Also sets the initial scroll window to the first visibleRows entries.
		topIndex = 0;
		visibleRows = (canvasHeight - 3 * mediumFontHeight) / smallFontHeight;
		bottomIndex = visibleRows;
	}

	/**
	 * Clears cursor, window and marks, and clears exitRequested so keys work again.
	 * serviceRepaints makes the reset screen paint before this returns.
	 */
	private void resetState() {

		/* Reset state */
		cursorIndex = 0;
		topIndex = 0;
		bottomIndex = visibleRows;
		if (mode == 2 && markedFlags != null) {
			for (int k = 0; k < markedFlags.length; k++) {
				markedFlags[k] = false;
			}
			allMarked = false;
			noneMarked = true;
		}
		exitRequested = false;

		repaint();
		serviceRepaints();
	}

	/* DRAWING SECTION */

	public final void paint(final Graphics g) {
		/* Paint background */
		g.setColor(0x0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		/* Paint path title */
		g.setColor(0x0EFCFF);
		g.setFont(mediumFont);
		g.drawString(pathTitle, 0, 0, Graphics.TOP | Graphics.LEFT);

		/* Paint items */
		g.setFont(smallFont);
		// Clips the loop when the list is shorter than the window.
		final int maxIndex = (bottomIndex < entryCount) ? bottomIndex : entryCount;
		int relIndex = 1;
		for (int i = topIndex; i < maxIndex; i++) {
			// relIndex starts at 1, so with medium 20 and small 16 the first row sits at y = 36
			// and the second at 52, below the title.
			final int itemY = mediumFontHeight + smallFontHeight * relIndex;

			if (cursorIndex == i) {
				/* Highlight the selected line */
				g.setColor(0x033C3C);
				g.drawImage(selectionHighlight, 0, itemY, Graphics.LEFT | Graphics.TOP);
			}

			/* Write text */
			String label = (String) entryLabels.elementAt(i);
			g.drawString(label, folderIcon.getWidth() + 2, itemY, Graphics.LEFT | Graphics.TOP);

			/* Paint small icon */
			g.setColor(0x0DEAED);
			Image icon = fileIcon;
			if (i < folderCount) {
				// Only at "/" do the labels "c:" and "e:" get the phone and memory icons. Every
				// other folder gets the folder icon.
				if (currentPath.equals(pathSeparator + "")) {
					/* In "/" we determine what kind of memory it is */
					if (label.equals("c:")) {
						icon = phoneIcon;
					} else if (label.equals("e:")) {
						icon = memoryIcon;
					} else {
						icon = folderIcon;
					}
				} else {
					icon = folderIcon;
				}
			} else {
				// Files keep the generic icon unless a type list exists and i falls below some
				// boundary.
				if (supportedFileTypes != null) {
					for (int j = 0; j < fileTypeBoundaries.length; j++) {
						if (i < fileTypeBoundaries[j]) {
							icon = supportedIcons[j];
							break;
						}
					}
				}
			}
			g.drawImage(icon, 0, itemY + smallFontHeight / 2, Graphics.LEFT | Graphics.VCENTER);

			if (markedFlags != null && i >= folderCount && markedFlags[i]) {
				g.drawImage(tickIcon, canvasWidth, itemY + smallFontHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
			}

			relIndex++;
		}

		/* Draw scroll arrows */
		if (bottomIndex < entryCount) {
			g.drawImage(downArrowIcon, canvasWidth - 20, canvasHeight - mediumFontHeight - 20, 0x0);
		}
		if (topIndex > 0) {
			g.drawImage(upArrowIcon, canvasWidth - 20, 0 + mediumFontHeight, 0x0);
		}

		/* Draw softkey's baseline */
		g.setColor(0x0EFCFF);
		g.drawLine(0, canvasHeight - mediumFontHeight, canvasWidth, canvasHeight - mediumFontHeight);

		/* Paint softkey select/done if available */
		switch (mode) {
		case 0:
			if (cursorIndex >= folderCount) {
				if (currentSelectable) {
					g.drawString("Select file", canvasWidth, canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
					g.drawImage(tickIcon, canvasWidth / 2, canvasHeight - mediumFontHeight / 2,
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			break;
		case 1:
			if (!entryNames.isEmpty()
					&& !entryNames.elementAt(cursorIndex).equals(parentDirName)) {
				g.drawString("Select folder", canvasWidth, canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawImage(tickIcon, canvasWidth / 2, canvasHeight - mediumFontHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 2:
			if (entryCount > folderCount) {
				if (!noneMarked) {
					g.drawString("Finish", canvasWidth, canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
				}
				g.drawString(allMarked ? "Unmark all" : "Mark all", 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
			}
			break;
		default:
			break;
		}

		/* Paint softkey "Create new folder" */
		if (mode != 2 && pathDepth > 1) {
			g.drawString("New folder", 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
		}

		if (traversing) {
			g.drawImage(traversingIcon, canvasWidth, 0, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/* IO SECTION */
	public final void keyPressed(final int keyCode) {
		// While exitRequested is set, only key -11 passes, so a closing browser ignores stray
		// presses.
		if (keyCode == -11 || !exitRequested) {
			switch (keyCode) {
			case KEY_NUM8:
			case -37:
			case -2: // down
				moveDown();
				break;
			case KEY_NUM2:
			case -36:
			case -1: // up
				moveUp();
				break;
			case -8: // delete the selected entry
				if (pathDepth > 1) {
				String selectedElement;
				boolean isFolder = false;
				// ".." can never be deleted.
				if ((selectedElement = (String) entryNames.elementAt(cursorIndex)).equalsIgnoreCase(parentDirName)) {
					break;
				} else {
					// The trailing separator is stripped only for the prompt text. commandAction
					// deletes the name as stored, separator included.
					if (selectedElement.charAt(selectedElement.length() - 1) == pathSeparator) {
						selectedElement = selectedElement.substring(0, selectedElement.length() - 1);
						isFolder = true;
					}
					StringItem message = new StringItem("", "Are sure you wish to delete " + (isFolder?"folder \"":"file \"") + selectedElement + "\"?");
					message.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
					// deleteAll first so the reused form shows only this prompt.
					deleteForm.deleteAll();
					deleteForm.append(message);
					display.setCurrent(deleteForm);
				}
				}
				break;
			case -11: // leave the browser
				exitRequested = true;
				callback.resume();
				break;
			case -6: // left softkey
				// In mode 2 the left softkey toggles every file mark at once and does nothing when
				// the listing has no files. Other modes use it to create a folder.
				if (mode == 2) {
					if (entryCount == folderCount) {
						return;
					}
					if (allMarked) {
						/* Unmark all */
						for (int i = folderCount; i < markedFlags.length; i++) {
							markedFlags[i] = false;
						}
						allMarked = false;
						noneMarked = true;
					} else {
						/* Mark all */
						for (int i = folderCount; i < markedFlags.length; i++) {
							markedFlags[i] = true;
						}
						allMarked = true;
						noneMarked = false;
					}
					repaint();
				} else {
					/* Create folder */
					if (pathDepth > 1) {
					FolderNameBox form = new FolderNameBox(this);
					display.setCurrent(form);
					}
				}
				break;
			case -7: // right softkey
				if (mode == 0) {
					if (entryCount == folderCount) {
						return;
					}
					if (currentSelectable) {
						selectFile();
					}
				} else if (mode == 1) {
					final String selectedElement = (String) entryNames.elementAt(cursorIndex);
					if (!selectedElement.equals(parentDirName)) {
						callback.consumeFolderPath(currentPath + selectedElement);
						exitRequested = true;
					}
				} else if (mode == 2) {
					if (!noneMarked) {
						selectFiles();
					}
				}
				break;
			case KEY_NUM5:
			case -5: // center
				// On a folder index (".." included) the center key navigates. On a file it toggles
				// the mark in mode 2, or selects the file in the other modes.
				if (cursorIndex < folderCount) {
					enterFolder();
				} else {
					if (currentSelectable) {
						if (mode == 2) {
							if (entryCount == folderCount) {
								return;
							}
							if (markedFlags[cursorIndex]) {
								markedFlags[cursorIndex] = false;
								allMarked = false;
								// After unmarking, noneMarked becomes true only if no other file
								// is still marked. For example, marks on files 3 and 5 with 5
								// cleared leave noneMarked false.
								boolean flagCheck = true;
								for (int i = folderCount; i < markedFlags.length; i++) {
									if (markedFlags[i]) {
										flagCheck = false;
										break;
									}
								}
								noneMarked = flagCheck;
							} else {
								markedFlags[cursorIndex] = true;
								noneMarked = false;
								// After marking, allMarked becomes true only when every file index
								// is marked.
								boolean flagCheck = true;
								for (int i = folderCount; i < markedFlags.length; i++) {
									if (!markedFlags[i]) {
										flagCheck = false;
										break;
									}
								}
								allMarked = flagCheck;
							}
							repaint();
						} else {
							selectFile();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public final void keyRepeated(final int keyCode) {
		// Only navigation repeats, so holding a key never selects, marks or deletes.
		if (!exitRequested) {
			switch (keyCode) {
			case KEY_NUM8:
			case -37:
			case -2: // down
				moveDown();
				break;
			case KEY_NUM2:
			case -36:
			case -1: // up
				moveUp();
				break;
			default:
				break;
			}
		}
	}

	private void moveUp() {
		// Wrapping to the last entry moves the window to the final visibleRows rows, but only when
		// the list is longer than the screen.
		if (cursorIndex == 0) { // Full circle reached
			/* Go to bottom */
			cursorIndex = entryNames.size() - 1;
			if (entryNames.size() > visibleRows) {
				bottomIndex = entryNames.size();
				topIndex = bottomIndex - visibleRows;
			}
		} else {
			cursorIndex--;
			if (topIndex != 0) {
				final int relativeOffset = cursorIndex - topIndex;
				// Scrolls once the cursor reaches the top two visible rows. For example, with
				// topIndex 5 and the cursor moving to 6, the offset is 1, the window starts at 4,
				// and one row stays visible above the cursor.
				if (relativeOffset < 2) {
					topIndex--;
					bottomIndex--;
				}
			}
		}
		currentSelectable = isSelectable((String) entryNames.elementAt(cursorIndex));
		repaint();
	}

	private void moveDown() {
		if (cursorIndex >= entryNames.size() - 1) { // Full circle reached
			/* Go to top */
			cursorIndex = 0;
			if (entryNames.size() > visibleRows) {
				bottomIndex = visibleRows;
				topIndex = 0;
			}
		} else {
			cursorIndex++;
			if (bottomIndex < entryNames.size()) {
				final int relativeOffset = bottomIndex - cursorIndex;
				// Scrolls once fewer than three rows remain to bottomIndex. For example, with a
				// window of 0..10 and the cursor moving to 8, the window becomes 1..11 and rows 9
				// and 10 stay visible below the cursor.
				if (relativeOffset < 3) {
					bottomIndex++;
					topIndex++;
				}
			}
		}
		currentSelectable = isSelectable((String) entryNames.elementAt(cursorIndex));
		repaint();
	}

	public final void setEntries(final Enumeration entries, final boolean rootFS) {
		// A null enumeration leaves the previous listing unchanged.
		if (entries == null) {
			return;
		}
		entryNames.removeAllElements();
		entryLabels.removeAllElements();
		folderCount = 0;
		String fileName;
		topIndex = 0;
		bottomIndex = visibleRows;
		cursorIndex = 0;
		final Vector filesVector = new Vector();
		if (!rootFS) {
			entryNames.addElement(parentDirName);
			entryLabels.addElement(parentDirName);
			folderCount++;
		}
		while (entries.hasMoreElements()) {
			fileName = (String) entries.nextElement();
			// Names ending in "/" are folders and keep listing order. Files are held back so they
			// can be sorted or grouped, and mode 1 drops them entirely.
			if (fileName.endsWith("/")) {
				entryNames.addElement(fileName); // save non-shortened name in
													// list
				// Shorten if necessary
				entryLabels.addElement(fitLabel(fileName.substring(0, fileName.length() - 1)));
				folderCount++;
			} else {
				if (mode != 1) {
					filesVector.addElement(fileName);
				}
			}
		}

		/* Populate vector with files and folders */
		if (supportedFileTypes == null) {
			VectorUtils.sortStrings(filesVector);
		} else {
			fileTypeBoundaries = VectorUtils.partitionByExtension(filesVector, supportedFileTypes, true);
			// The boundaries are given folderCount here, and paint and markedFlags then read them
			// as indices into entryNames, where files start at folderCount.
			ArrayAccumulator.accumulateOffsets(fileTypeBoundaries, folderCount);
		}

		final Enumeration supportedFilesEnum = filesVector.elements();
		while (supportedFilesEnum.hasMoreElements()) {
			fileName = (String) supportedFilesEnum.nextElement();
			entryNames.addElement(fileName);
			entryLabels.addElement(fitLabel(fileName)); // shortens if needed
		}

		entryCount = entryNames.size();
		currentSelectable = false;
		if (mode == 2) {
			markedFlags = null;
			// With a type list, the array ends at the last boundary. Without one, it covers every
			// entry.
			markedFlags = new boolean[fileTypeBoundaries == null ? entryNames.size() : fileTypeBoundaries[fileTypeBoundaries.length - 1]];
			allMarked = false;
			noneMarked = true;
		}
		traversing = false;

		// Avoids repainting while another screen is current.
		if (isShown()) {
			repaint();
		}
	}

	/* Enters, opens to browse, the selected folder */
	private void enterFolder() {
		traversing = true;
		repaint();
		// Forces the traversing icon on screen before the listing is requested.
		serviceRepaints();

		/* Update the pathway */
		String selectedElement;
		if ((selectedElement = (String) entryNames.elementAt(cursorIndex)).equals(parentDirName)) {
			int secondSeparatorPos;
			// Searches from before the trailing separator to find the parent's separator. For
			// example, "/e:/photos/" (length 11) searched from index 9 finds index 3, giving
			// "/e:/".
			if ((secondSeparatorPos = currentPath.lastIndexOf(pathSeparator, currentPath.length() - 2)) != -1) {
				currentPath = currentPath.substring(0, secondSeparatorPos + 1); // up to the parent's separator
			} else {
				currentPath = pathSeparator + "";
			}
			pathDepth--;
		} else if (cursorIndex < folderCount) {
			// Folder names carry their trailing separator, so currentPath keeps ending in one.
			currentPath += selectedElement;
			pathDepth++;
		}

		/* Update new title */
		pathTitle = shortenPath(currentPath);

		/* Refresh list */
		refreshList();

	}

	private void refreshList() {
		// callSerially runs the read on the UI event thread after pending events. An unreadable
		// folder becomes a listing holding only "..", and a SecurityException hands control to
		// onSecurityStop.
		display.callSerially(new Runnable() {

			public void run() {
				try {
					traverser.listDirectory(currentPath);
				} catch (final IOException e) {
					e.printStackTrace();
					setEntries(new Vector().elements(), false); // unreadable: only ".." to go back
				} catch (final SecurityException e) {
					onSecurityStop();
				}
			}
		});
	}

	/* Called when file access is denied */
	public final void onSecurityStop() {
		// Blocks further keys and lets the callback react to the denied access.
		exitRequested = true;
		callback.handleSecurityStop();
	}

	private String fitLabel(final String str) {
		String label = str;
		final int ellipsisWidth = smallFont.stringWidth("...");
		// Reserves the icon width plus a 2-pixel gap, and in mode 2 the same again for the tick
		// column.
		final int maxWidth = mode == 2 ? canvasWidth - (folderIcon.getWidth() + 2) * 2 // Double
																						// because
																						// of
																						// the
																						// mark
						: canvasWidth - (folderIcon.getWidth() + 2); // Plus two because of
																	// separator
		int nameWidth;
		if ((nameWidth = smallFont.stringWidth(str)) > maxWidth) {
			/* The entire name doesn't fit */
			nameWidth += ellipsisWidth; // Take account of ellipsis' width
			int diff = nameWidth - maxWidth;
			int ellipsisPosAtEnd = 1;
			int i;
			/* Count how many trailing characters to drop */
			for (i = label.length() - 1; i > 0; i--) {
				if (smallFont.substringWidth(label, i, ellipsisPosAtEnd) > diff) {
					break;
				}
				ellipsisPosAtEnd++;
			}

			final int extensionPos = label.lastIndexOf('.');
			// If those characters fit inside the extension and its dot, the cut is made at the dot
			// instead. For example, needing 3 of "holiday_picture.gif" gives "holiday_picture...",
			// while needing 6 cuts 6 characters from the end.
			if (extensionPos == -1 || label.length() - extensionPos < ellipsisPosAtEnd) {
				/* Cut the needed characters from the end */
				i = label.length() - ellipsisPosAtEnd;
				label = label.substring(0, i);
			} else {
				/* Cut just before the extension's dot */
				i = extensionPos;
				label = label.substring(0, i);
			}
			label += "..."; // No need for extra space
		}
		return label;
	}

	private String shortenPath(final String str) {
		String shortenedPath = str;
		// Keeps the first 4 characters and the last component. For example, "/e:/photos/summer/"
		// becomes "/e:/.../summer/".
		if (mediumFont.stringWidth(str) > canvasWidth) {
			shortenedPath = str.substring(0, 4).concat("...").concat(str.substring(str.lastIndexOf(pathSeparator, str.length() - 2)));
		}
		return shortenedPath;
	}

	private boolean isSelectable(final String name) {
		// Without a type list, mode 1 refuses ".." and mode 2 refuses folders and "..".
		if (supportedFileTypes == null) {
			/* Accept all resources */
			switch (mode) {
			case 1:
				if (name.equals(parentDirName)) {
					return false;
				}
				return true;
			case 2:
				if (name.endsWith("" + pathSeparator) || name.equals(parentDirName)) {
					return false;
				}
				return true;
			case 0:
				return true;
			default:
				return true;
			}
		}
		/* Accept only supported resources */
		final int selectedLen = name.length() - name.lastIndexOf('.') - 1;
		if (selectedLen < 1) {
			return false;
		}
		final String extension = name.substring(name.length() - selectedLen, name.length());
		return ExtensionMatcher.matches(extension, supportedFileTypes);
	}

	private void selectFile() {
		final String selectedPath = "file://" + currentPath + entryNames.elementAt(cursorIndex);
		callback.consumeFilePath(selectedPath);
		exitRequested = true;
	}

	/**
	 * Collects URLs of marked files in list order. The callback receives null when nothing was
	 * collected.
	 */
	private void selectFiles() {
		String[] selectedPaths = null;
		final Vector selectedPathsVector = new Vector();
		if (entryCount > folderCount) {
			for (int i = folderCount; i < markedFlags.length; i++) {
				if (markedFlags[i]) {
					selectedPathsVector.addElement("file://" + currentPath + entryNames.elementAt(i) );
				}
			}
			if (selectedPathsVector.size() != 0) {
				selectedPaths = new String[selectedPathsVector.size()];
				selectedPathsVector.copyInto(selectedPaths);
			}
		}
		callback.consumeFilePack(selectedPaths);
		exitRequested = true;
	}

	/**
	 * Processes a command generated by this CommandAction. A Command object
	 * identifies the semantics of the command and can be constructed from class
	 * Command.
	 * 
	 * @param command
	 *            the Command object to be processed
	 * @param displayable
	 *            the Displayable on which this event has occurred.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (displayable instanceof FolderNameBox) {
			if (command == FolderNameBox.cancelCommand) {
				display.setCurrent(this);
			} else if (command == FolderNameBox.okCommand) {
				/* Create folder */
				final String folderName = ((FolderNameBox) displayable).getString();
				boolean foundRestrictedSymbols = false;
				final String finalFolderName;
				// Names containing the separator are sanitized, and the warning alert is shown
				// before the canvas returns.
				if (folderName.indexOf(pathSeparator) != -1) {
					finalFolderName = FolderNameBox.sanitizeFolderName(folderName);
					foundRestrictedSymbols = true;
				} else {
					finalFolderName = folderName;
				}
				final String path = "file://" + currentPath + finalFolderName + pathSeparator;
				// Creation and the list refresh run on a new thread, so the canvas comes back at
				// once and the new folder appears only once refreshList's queued read has run.
				final Runnable r = new Runnable() {
					public void run() {
						try {
							FileUtil.createFolder(path);
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (final SecurityException e) {
							onSecurityStop();
						}
						refreshList();
					}
				};
				new Thread(r).start();
				if (foundRestrictedSymbols) {
					display.setCurrent(alertWarning, this);
				} else {
					display.setCurrent(this);
				}
			}
		} else if (displayable == deleteForm) {
			if (command == noCommand) {
				display.setCurrent(this);
			} else if (command == yesCommand) {
				// The path is taken from the entry under the cursor when "Yes" is chosen. Folder
				// names keep their trailing separator.
				final String path = "file://" + currentPath + entryNames.elementAt(cursorIndex);
				final Runnable r = new Runnable() {
					public void run() {
						try {
							FileUtil.deleteFile(path);
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (final SecurityException e) {
							onSecurityStop();
						}
						refreshList();
					}
				};
				new Thread(r).start();
				display.setCurrent(this);
			}
		}
	}

	public final void sizeChanged(final int w, final int h) {
		// Only reasserts full-screen mode. Layout sizes stay as first measured.
		setFullScreenMode(true);
	}

	public final void showNotify() {
		if (exitRequested) { // If we have left the canvas (e.g. by
								// selecting a file or browsing request) we have
								// to reset the state
			resetState();
		}
	}

	/**
	 * Static accessors give other classes the current path and traverser, and let them trigger a
	 * refresh.
	 */
	public static String getCurrentPath(final FileBrowserCanvas canvas) {
		return canvas.currentPath;
	}

	public static FileUtil getTraverser(final FileBrowserCanvas canvas) {
		return canvas.traverser;
	}

	public static void refreshList(final FileBrowserCanvas canvas) {
		canvas.refreshList();
	}

}
