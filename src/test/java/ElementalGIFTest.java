/*
 * Drives the MIDlet screen by screen through the emulator and checks what it shows and writes to
 * disk. Each test first writes its input files into the emulated root c, either GIFs built by
 * gif() through ImageIO or plain bytes. It then fires commands found by label on the current
 * screen, or key codes on the file browser canvas. After each step, settle() lets the event thread
 * finish what is queued, and waitFor() polls for results that arrive later. Tests read the
 * browser's private cursorIndex and entryNames through reflection, and compare form texts and
 * files on disk.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Each job of the MIDlet, run in MicroEmulator's headless mode on a file system in a temporary folder.
public class ElementalGIFTest {
    /**
     * Plain 24-bit RGB with no alpha byte, so comparisons with getRGB mask its result with
     * 0xFFFFFF.
     */
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    /**
     * A fresh folder for each test, so files and folders from one test never reach another.
     */
    @Rule public TemporaryFolder home = new TemporaryFolder();
    private ElementalGIF midlet;
    private File c;

    @Before public void start() throws Exception {
        // Must run before the emulator starts, since its file system lives under
        // .microemulator/filesystem in the user's home.
        System.setProperty("user.home", home.getRoot().getPath());
        c = new File(home.getRoot(), ".microemulator/filesystem/c");
        c.mkdirs();
        // Resolves to a sibling of c, giving the browser a second root; the browse test expects
        // exactly "c/" and "e/".
        new File(c, "../e").mkdir();
        Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "ElementalGIF" });
        midlet = (ElementalGIF) MIDletBridge.getCurrentMIDlet();
        // Startup is asynchronous, so every test begins only once the main menu List is showing.
        waitFor(() -> current() instanceof List);
    }

    @Test public void startShowsMainMenu() throws Exception {
        List menu = (List) current();
        assertEquals("Elemental GIF", menu.getTitle());
        assertEquals(2, menu.size());
        assertEquals("Разобрать", menu.getString(0));
        assertEquals("Выход", menu.getString(1));
    }

    @Test public void openShowsGifInfoAndRefusesOtherFiles() throws Exception {
        byte[] anim = gif(0, RED, GREEN, BLUE);
        write("anim.gif", anim);
        write("still.gif", gif(-1, RED));
        write("notes.txt", "not a picture".getBytes());
        Form form = disassembly();
        assertNotNull(command(form, "Открыть"));
        assertNull(command(form, "Разобрать"));

        midlet.consumeFilePath("file:///c/anim.gif");
        // Byte 10 is the packed field of the GIF logical screen descriptor, and bits 4 to 6 hold
        // the colour resolution. The expected count is 2 to the power of that plus one, read from
        // the file rather than fixed. For a packed byte of 0xA1, (0xA1 >> 4) & 7 = 2, and 1 << 3
        // gives 8.
        int colours = 1 << (((anim[10] >> 4) & 7) + 1);
        assertEquals(Arrays.asList("Информация о файле anim.gif", "Количество цветов: " + colours,
                "Размер: 40 x 30", "Кол-во кадров: 3", "Кол-во проигрываний: Бесконечно"), texts(form));
        assertNotNull(command(form, "Разобрать"));

        midlet.consumeFilePath("file:///c/still.gif");
        // With no NETSCAPE extension, the loop-count line is absent, so only four lines remain.
        assertEquals("Кол-во кадров: 1", texts(form).get(3));
        assertEquals(4, texts(form).size());

        // The first 60 bytes of the animation, a GIF cut off before its end, which must be refused
        // like a text file.
        write("cut.gif", Arrays.copyOf(anim, 60));
        for (String bad : new String[] { "notes.txt", "cut.gif" }) {
            midlet.consumeFilePath("file:///c/" + bad);
            settle();
            assertTrue(bad, current() instanceof Alert);
            // A refused file must clear the information left by the previous file and drop the
            // "Разобрать" command.
            assertEquals(0, form.size());
            assertNull(command(form, "Разобрать"));
        }
    }

    @Test public void splitWritesOneGifPerFrameIntoChosenFolder() throws Exception {
        write("anim.gif", gif(0, RED, GREEN, BLUE));
        write("notes.txt", "x".getBytes());
        new File(c, "out").mkdir();
        disassembly();
        midlet.consumeFilePath("file:///c/anim.gif");
        press("Разобрать");
        FileBrowserCanvas browser = browser();
        enter(browser, "c/");
        // In folder-choosing mode, anim.gif and notes.txt are hidden and ".." stays first.
        assertEquals(Arrays.asList("..", "out/"), entries(browser));   // folders only
        select(browser, "out/");
        // After key code -7 the frames are expected in out, so this key confirms the folder under
        // the cursor.
        browser.keyPressed(-7);
        settle();
        assertTrue(current() instanceof Form);

        int[] colours = { RED, GREEN, BLUE };
        for (int i = 0; i < 3; i++) {
            File frame = new File(c, "out/anim-" + (i + 1) + ".gif");
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(frame)) {
                reader.setInput(in);
                assertEquals(1, reader.getNumImages(true));
                BufferedImage image = reader.read(0);
                assertEquals(40, image.getWidth());
                assertEquals(30, image.getHeight());
                // The centre pixel carries each frame's colour, in the order the frames were
                // written.
                assertEquals(colours[i], image.getRGB(20, 15) & 0xFFFFFF);
                IIOMetadataNode gce = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                        .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension").item(0);
                // The 20 hundredths of a second written by gif() must survive the split.
                assertEquals("20", gce.getAttribute("delayTime"));
            }
        }
        // Exactly the three frame files: nothing else may be written into the chosen folder.
        assertEquals(3, new File(c, "out").list().length);
    }

    @Test public void browseListsRootsFoldersThenGifsAndPicksOnlyGifs() throws Exception {
        write("x.gif", gif(-1, RED));
        write("a.gif", gif(-1, GREEN));
        write("notes.txt", "x".getBytes());
        new File(c, "sub").mkdir();
        disassembly();
        press("Открыть");
        FileBrowserCanvas browser = browser();
        assertEquals(Arrays.asList("c/", "e/"), entries(browser));
        enter(browser, "c/");
        // Folders come first, then GIFs sorted by name (a.gif before x.gif, though x.gif was
        // written first), then the other files.
        java.util.List<String> listing = Arrays.asList("..", "sub/", "a.gif", "x.gif", "notes.txt");
        assertEquals(listing, entries(browser));
        enter(browser, "sub/");
        assertEquals("/c/sub/", FileBrowserCanvas.getCurrentPath(browser));
        enter(browser, "..");
        assertEquals(listing, entries(browser));
        // The folder is removed after it was listed, so entering it must still succeed and show an
        // empty listing.
        new File(c, "sub").delete();   // gone since it was listed: only ".." to go back
        enter(browser, "sub/");
        assertEquals(Arrays.asList(".."), entries(browser));
        // The browser must not be left in its traversing state after entering a folder that no
        // longer exists.
        assertFalse((Boolean) field(browser, "traversing"));
        enter(browser, "..");
        assertFalse(entries(browser).contains("sub/"));

        // Selecting a file that is not a GIF must leave the browser on screen.
        select(browser, "notes.txt");
        browser.keyPressed(-5);
        settle();
        assertSame(browser, current());

        select(browser, "x.gif");
        browser.keyPressed(-5);
        settle();
        assertTrue(current() instanceof Form);
        assertEquals("Информация о файле x.gif", texts((Form) current()).get(0));
    }

    @Test public void createFolderSanitisesNameAndWarns() throws Exception {
        FileBrowserCanvas browser = browserIn("work");
        browser.keyPressed(-6);
        settle();
        FolderNameBox box = (FolderNameBox) current();
        box.setString("a/b");
        press("OK");
        assertTrue(current() instanceof Alert);
        // Polled, because the new folder shows in the listing only some time after the Alert
        // appears.
        waitFor(() -> entries(browser).contains("a-b/"));
        assertTrue(new File(c, "work/a-b").isDirectory());
    }

    @Test public void deleteAsksThenRemovesFileOrFolderWithContents() throws Exception {
        new File(c, "work/dir/inner").mkdirs();
        write("work/dir/inner/f.txt", "x".getBytes());
        write("work/dir/g.txt", "x".getBytes());
        write("work/x.gif", gif(-1, RED));
        FileBrowserCanvas browser = browserIn("work");

        select(browser, "x.gif");
        browser.keyPressed(-8);
        settle();
        assertEquals("Delete file", current().getTitle());
        // "No" returns to the browser and keeps the file, and the cursor stays on x.gif for the
        // next key press.
        press("No");
        assertSame(browser, current());
        assertTrue(new File(c, "work/x.gif").exists());

        browser.keyPressed(-8);
        settle();
        press("Yes");
        waitFor(() -> !entries(browser).contains("x.gif"));
        assertFalse(new File(c, "work/x.gif").exists());

        // A folder holding a file and a non-empty subfolder must be removed as a whole.
        select(browser, "dir/");
        browser.keyPressed(-8);
        settle();
        press("Yes");
        waitFor(() -> !entries(browser).contains("dir/"));
        assertFalse(new File(c, "work/dir").exists());
    }

    @Test public void leaveBrowserGoBackAndExit() throws Exception {
        Form form = disassembly();
        press("Открыть");
        browser().keyPressed(-11);
        settle();
        assertSame(form, current());
        press("Назад");
        assertTrue(current() instanceof List);
        ((List) current()).setSelectedIndex(1, true);
        // Dispatched without settle(), since the MIDlet exits. The test then polls until the
        // bridge reports a different current MIDlet.
        dispatch(List.SELECT_COMMAND);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    // "Разобрать" in the main menu
    private Form disassembly() throws Exception {
        // The main menu's selected index is still 0 here, so the select command chooses its first
        // entry.
        press(List.SELECT_COMMAND);
        assertEquals("Разборка", current().getTitle());
        return (Form) current();
    }

    // the open-a-file browser in /c/name/
    private FileBrowserCanvas browserIn(String name) throws Exception {
        new File(c, name).mkdir();
        disassembly();
        press("Открыть");
        FileBrowserCanvas browser = browser();
        enter(browser, "c/");
        enter(browser, name + "/");
        return browser;
    }

    private FileBrowserCanvas browser() throws Exception {
        // The canvas can appear before its listing is filled, so this waits for both.
        waitFor(() -> current() instanceof FileBrowserCanvas && !entries((FileBrowserCanvas) current()).isEmpty());
        return (FileBrowserCanvas) current();
    }

    private void select(FileBrowserCanvas browser, String name) {
        int index = entries(browser).indexOf(name);
        // Key code -2 is pressed until the private cursor field reaches the entry's index. This
        // relies on that key stepping the cursor through every entry.
        assertTrue(name + " is not listed", index >= 0);
        while ((Integer) field(browser, "cursorIndex") != index) browser.keyPressed(-2);
    }

    private void enter(FileBrowserCanvas browser, String name) throws Exception {
        select(browser, name);
        browser.keyPressed(-5);
        settle();
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<String> entries(FileBrowserCanvas browser) {
        // A snapshot copy, so later changes by the browser do not alter a list under comparison.
        return new java.util.ArrayList<String>((Vector<String>) field(browser, "entryNames"));
    }

    private static Object field(FileBrowserCanvas browser, String name) {
        try {
            Field f = FileBrowserCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(browser);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so a renamed field fails the test
            // instead of throwing a checked exception.
            throw new AssertionError(e);
        }
    }

    private static java.util.List<String> texts(Form form) {
        java.util.List<String> texts = new java.util.ArrayList<String>();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem) {
                StringItem item = (StringItem) form.get(i);
                // Label and text are joined, and a null text counts as empty. This yields lines
                // such as "Размер: 40 x 30" whichever part holds the value.
                texts.add(item.getLabel() + (item.getText() == null ? "" : item.getText()));
            }
        return texts;
    }

    private Display display() {
        return Display.getDisplay(midlet);
    }

    private Displayable current() {
        return display().getCurrent();
    }

    // the command with this label on the screen shown
    private static Command command(Displayable d, String label) throws Exception {
        // The emulator keeps a Displayable's commands behind a non-public method, reached here by
        // reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // Returns the first command with the label, or null when the screen has none.
        for (Object o : (Vector<?>) m.invoke(d))
            if (((Command) o).getLabel().equals(label)) return (Command) o;
        return null;
    }

    private void press(String label) throws Exception {
        Command cmd = command(current(), label);
        assertNotNull(label, cmd);
        press(cmd);
    }

    private void press(Command cmd) throws Exception {
        dispatch(cmd);
        settle();
    }

    private void dispatch(Command cmd) {
        // Delivers the command through the emulator's display access, as if chosen on the screen
        // currently shown.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(cmd, current());
    }

    // runs after what the event thread already has queued
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the countdown only after the events already queued, so a released
        // latch means those events are done.
        display().callSerially(done::countDown);
        // Waits at most 5 seconds; a longer wait fails the test instead of hanging it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 checks 50 ms apart, about 5 seconds. The last assertTrue reports a condition
        // that never became true.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    private void write(String name, byte[] data) throws IOException {
        // The name is relative to c, so a name such as "work/x.gif" needs its folders to exist
        // already.
        try (FileOutputStream out = new FileOutputStream(new File(c, name))) {
            out.write(data);
        }
    }

    // an animated GIF of 40x30 frames in these colours, 20/100 s each; loops < 0: no NETSCAPE extension
    static byte[] gif(int loops, int... colours) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        // Starts a sequence, so each writeToSequence call below adds one frame to a single file.
        writer.prepareWriteSequence(null);
        for (int i = 0; i < colours.length; i++) {
            BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            // Fills the frame row by row. Pixel p lies at column p % 40 and row p / 40, so p = 41
            // is (1, 1).
            for (int p = 0; p < 40 * 30; p++) image.setRGB(p % 40, p / 40, colours[i]);
            IIOMetadata meta = writer.getDefaultImageMetadata(
                    javax.imageio.ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            // A fresh Graphic Control Extension for each frame, setting the per-frame delay that
            // the split test checks.
            IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
            gce.setAttribute("disposalMethod", "none");
            gce.setAttribute("userInputFlag", "FALSE");
            gce.setAttribute("transparentColorFlag", "FALSE");
            gce.setAttribute("delayTime", "20");
            gce.setAttribute("transparentColorIndex", "0");
            root.appendChild(gce);
            // The NETSCAPE extension is written once, with the first frame, and skipped when loops
            // is negative.
            if (i == 0 && loops >= 0) {
                IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                // Sub-block 1, then the loop count as a little-endian 16-bit value. Loops 0 gives
                // {1, 0, 0}, which the MIDlet shows as "Бесконечно". Loops 300 gives {1, 44, 1}.
                app.setUserObject(new byte[] { 1, (byte) loops, (byte) (loops >> 8) });
                apps.appendChild(app);
                root.appendChild(apps);
            }
            // Merges the edited tree back into the frame's metadata before the frame is written.
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        }
        writer.endWriteSequence();
        // Closing the image stream flushes what it buffered into the byte array read below.
        out.close();
        return bytes.toByteArray();
    }
}
