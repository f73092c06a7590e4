package unnamed;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host as the README does, with the
 * shipped data, and lets a test run scripts of its own on the loaded level.
 */
public class Engine {

    interface Condition {
        boolean holds();
    }

    static GameCanvas canvas;
    static MIDlet midlet;

    /** Starts the MIDlet once per JVM and waits until script 1 runs the player object. */
    static synchronized void start() throws Exception {
        // Later calls return at once: the MIDlet, the canvas and the globals are shared by every
        // test in the JVM.
        if (canvas != null) {
            return;
        }
        // A fresh user.home per JVM: the file record store goes under it, so records of an earlier
        // run never reach a test.
        File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        // The device size matches the 176 x 208 images the tests draw into.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "176", "208",
                "MyGame.CGame"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = ((MyGame.CGame) midlet).gameCanvas;
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.isShown() && TileMap.cameraPlaced && Level.objectCount == 2 && Level.objects[1] != null;
            }
        });
        // showNotify clears the keys as the canvas is shown: a key pressed after it stays
        Thread.sleep(200);
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // Fails after 15 seconds instead of hanging the test run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Starts the MIDlet, then stops its game loop from ticking and painting so a test drives it. */
    static void startFrozen() throws Exception {
        start();
        GameCanvas.logic = false;
        // a paint under way clears the flag as it ends: set it until it stays
        do {
            GameCanvas.painting = true;
            Thread.sleep(200);
        } while (!GameCanvas.painting);
    }

    /** A place in a script that {@link #to} names. */
    static Object label(String name) {
        // A StringBuffer, not a String, because script() writes every String as text followed by a
        // 0.
        return new StringBuffer(name);
    }

    /** The 16-bit offset of a label. */
    static Object to(String name) {
        // The "@" prefix is how script() tells a reference from a label, so a label name must not
        // start with it.
        return new StringBuffer("@" + name);
    }

    /**
     * Bytes of a script: a number is one byte (its low 8 bits), a string its characters and a 0,
     * a label nothing and a reference to one its offset.
     */
    static byte[] script(Object... code) {
        java.util.Hashtable labels = new java.util.Hashtable();
        StringBuffer b = new StringBuffer();
        // The first pass records every label's offset and writes 0 for forward references; the
        // second pass writes the real offsets. A reference is always 2 bytes, so offsets do not
        // move between passes.
        for (int pass = 0; pass < 2; pass++) {
            b.setLength(0);
            for (int i = 0; i < code.length; i++) {
                if (code[i] instanceof String) {
                    b.append(code[i]).append('\0');
                } else if (code[i] instanceof Integer) {
                    // Negative numbers go in as two's-complement bytes: -16 becomes 0xF0.
                    b.append((char) (((Integer) code[i]).intValue() & 0xFF));
                } else if (code[i].toString().startsWith("@")) {
                    Integer at = (Integer) labels.get(code[i].toString().substring(1));
                    int offset = at == null ? 0 : at.intValue();
                    // Low byte first: offset 0x0123 is written as 0x23, 0x01.
                    b.append((char) (offset & 0xFF)).append((char) (offset >> 8));
                } else {
                    labels.put(code[i].toString(), new Integer(b.length()));
                }
            }
        }
        byte[] bytes = new byte[b.length()];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps each char's low 8 bits, so string characters past 0xFF lose their
            // high bits.
            bytes[i] = (byte) b.charAt(i);
        }
        return bytes;
    }

    /** The screen as the game loop paints it. */
    static Image screen() {
        Image screen = Image.createImage(176, 208);
        TileMap.render(screen.getGraphics());
        return screen;
    }

    /** The colour of one pixel, as 0xAARRGGBB. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Puts a script in place of the level's one, restarts the objects at its start and runs frames. */
    static void run(byte[] script, int frames) {
        Level.scriptData = script;
        Level.resetObjects();
        // as a level load leaves it: the entry object runs whatever the view
        try {
            java.lang.reflect.Field range = Level.class.getDeclaredField("range");
            range.setAccessible(true);
            range.setInt(Level.objects[0], -1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        frames(frames);
    }

    /** Runs a script for one frame and returns what the program printed meanwhile. */
    static String printedBy(byte[] script) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        // Autoflush, so a println reaches the buffer before it is read.
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            run(script, 1);
        } finally {
            // Restored even when the run throws; otherwise later tests would print into this
            // buffer.
            System.setOut(out);
        }
        return printed.toString();
    }

    /** The parts of a script, one after the other. */
    static Object[] concat(Object[]... parts) {
        java.util.Vector all = new java.util.Vector();
        for (int i = 0; i < parts.length; i++) {
            all.addAll(java.util.Arrays.asList(parts[i]));
        }
        return all.toArray();
    }

    /** Runs frames as the game loop does: the camera and the scrolling, then the objects. */
    static void frames(int frames) {
        // Zero frames runs nothing: run(script, 0) only installs the script and restarts the
        // objects.
        for (int i = 0; i < frames; i++) {
            TileMap.tick();
        }
    }
}
