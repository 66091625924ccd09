package src;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the real src.Midlet in MicroEmulator with no window, a 240x320 screen and an in-memory record store. */
final class MidletRunner {

    static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private static Common common;

    /** Starts the MIDlet afresh, as on a phone that never ran it, and waits for the title screen. */
    static GameCanvas start() throws Exception {
        stop();
        try {
            // The running MIDlet is stopped first; a store still open cannot be deleted, and when
            // none exists the exception is ignored.
            RecordStore.deleteRecordStore("lordladd");
        } catch (Exception noStoreYet) {
        }
        // Static, so it would otherwise outlive the MIDlet into the next start.
        GameCanvas.choosingFour = false;
        return restart();
    }

    /** Starts the MIDlet again, keeping its record store, and waits for the title screen. */
    static GameCanvas restart() throws Exception {
        // The emulator is set up once for the whole JVM; later starts reuse it.
        if (common == null) {
            common = new Common(new EmulatorContext() {
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    // A name without a leading slash would resolve inside this class's package, so
                    // one is added to read from the classpath root.
                    return MidletRunner.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            });
            // "--rms memory" keeps the record store in memory, so it lasts between restarts but
            // not beyond the JVM.
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                    "--resizableDevice", "240", "320", "src.Midlet")),
                    new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false),
                    J2SEDevice.class);
        }
        // Only one MIDlet and canvas thread may run, or key presses and screen checks would meet
        // the wrong one.
        stop();
        common.initMIDlet(true);
        GameCanvas canvas = null;
        long deadline = System.currentTimeMillis() + 10000;
        // The canvas is set as current a little after start, so it is polled for up to 10 s.
        while (canvas == null && System.currentTimeMillis() < deadline) {
            canvas = (GameCanvas) Display.getDisplay(midlet()).getCurrent();
            Thread.yield();
        }
        waitFor(canvas, 11);
        return canvas;
    }

    /** Destroys a running MIDlet as the phone does and waits for its canvas thread to end. */
    private static void stop() throws Exception {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running instanceof Midlet) {
            MIDletBridge.getMIDletAccess(running).destroyApp(true);
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (canvasThreads() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    static Midlet midlet() {
        return (Midlet) MIDletBridge.getCurrentMIDlet();
    }

    /** The number of threads running a GameCanvas. */
    static int canvasThreads() {
        int count = 0;
        // A thread counts once when any frame of its stack is GameCanvas.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("src.GameCanvas") && stack[i].getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /** Waits, up to a deadline, until the canvas reaches the state. */
    static void waitFor(GameCanvas canvas, int state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (canvas.state != state) {
            if (System.currentTimeMillis() > deadline) {
                // Gives the state reached, to show where the keys led instead.
                throw new AssertionError("state " + canvas.state + ", expected " + state);
            }
            Thread.sleep(5);
        }
    }

    /** The colour of a pixel of the phone's screen. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        display.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the value compares with the 24-bit colours.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits, up to a deadline, until the screen shows the colour (text is smoothed: near it) in the rows top..bottom. */
    static void waitForColour(int colour, int top, int bottom) throws InterruptedException {
        // One int a pixel of 240 columns; rows 40..280 make 241 rows, 57840 ints.
        int[] rgb = new int[240 * (bottom - top + 1)];
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            display.getDisplayImage().getRGB(rgb, 0, 240, 0, top, 240, bottom - top + 1);
            for (int i = 0; i < rgb.length; i++) {
                int channels = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    // A channel matches within 0x30: for 0xFF0000, a pixel of 0xD01010 matches,
                    // one of 0xC00000 does not.
                    channels += Math.abs((rgb[i] >> shift & 0xFF) - (colour >> shift & 0xFF)) <= 0x30 ? 1 : 0;
                }
                if (channels == 3) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + Integer.toHexString(colour) + " in rows " + top + ".." + bottom);
    }

    /** The int saved at the index of the record store "lordladd" (0..10 girl scores, 11..15 tools). */
    static int saved(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("lordladd", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Four bytes an int, low byte first: index 11 starts at byte 44.
        int at = index << 2;
        // The top byte is left unmasked so its sign carries into the int, keeping negative scores.
        return (record[at] & 0xFF) | ((record[at + 1] & 0xFF) << 8) | ((record[at + 2] & 0xFF) << 16) | (record[at + 3] << 24);
    }

    /** Presses the keys one after another. */
    static void press(GameCanvas canvas, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Keys go straight to the canvas on the test thread, without waiting for it between
            // them.
            canvas.keyPressed(keys[i]);
        }
    }

    /** From a fresh start: any key, music off, past the credits to the main menu. */
    static GameCanvas toMainMenu() throws Exception {
        GameCanvas canvas = start();
        press(canvas, 49, -7);
        waitFor(canvas, 107);
        press(canvas, -5);
        waitFor(canvas, 12);
        return canvas;
    }

    /** From the main menu: the first girl, start game, a random deal, no tools: bidding (4). */
    static GameCanvas toBidding() throws Exception {
        GameCanvas canvas = toMainMenu();
        press(canvas, -5, -5, -5);
        waitFor(canvas, 102);
        press(canvas, -2, -5);
        waitFor(canvas, 103);
        press(canvas, -7, -7);
        waitFor(canvas, 4);
        return canvas;
    }

    /** Bids 3, so the human is the landlord and leads: play (2). */
    static GameCanvas toPlay() throws Exception {
        GameCanvas canvas = toBidding();
        press(canvas, 51);
        waitFor(canvas, 2);
        return canvas;
    }

    /** Gives a seat exactly these ranks (3..17, one card each, suits taken in turn), replacing its hand. */
    static void deal(Tile seat, int... ranks) {
        seat.board.reset();
        for (int i = 0; i < ranks.length; i++) {
            int suit = 0;
            // The nth card of a rank takes suit n - 1: 5, 5 gives suits 0 and 1.
            while (seat.board.getCount(suit, ranks[i]) > 0) {
                suit++;
            }
            seat.board.addCard(suit, ranks[i]);
        }
        // The old cursor may lie past the end of the new hand.
        seat.board.cursor = 0;
    }

    /** Waits, up to a deadline, until the human seat's turn has come (its idle counter runs). */
    static void waitForHumanTurn(GameCanvas canvas) throws InterruptedException {
        Tile human = canvas.players[1];
        long deadline = System.currentTimeMillis() + 60000;
        // Reset here so ticks left from an earlier turn don't count; the wait also ends once the
        // canvas reaches state 105.
        human.idleTicks = 0;
        while (human.idleTicks < 2 && canvas.state != 105) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the human's turn did not come; state " + canvas.state);
            }
            Thread.sleep(5);
        }
    }
}
