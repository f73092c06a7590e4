/*
 * Full-screen canvas that owns the game loop and the key state. The constructor takes the screen
 * size for TileMap, allocates the key tables, runs the start script and spawns a thread. Each pass
 * of run() ticks the logic and asks for a repaint only once the previous paint has finished, then
 * sleeps to keep to time_inbetween milliseconds. Key events are turned through keymap into
 * per-action flags that other code reads from the public static arrays.
 */
package unnamed;

import MyGame.CGame;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    private static int[] keymap;
    public static byte[] keypressed;
    public static byte[] keyreleased;
    public static byte[] keyinstate;
    public static int lastkey;
    public static int time_inbetween; // Zeit bis zum nächsten Frame
    private Thread t;
    public static boolean step = false;
    public static long frame;
    public static long lastInput;
    public static int gameState;

    private static boolean ready = false;

    public GameCanvas() {
        // Sämtliche Infos der Canvas
        TileMap.screenWidth = getWidth();
        TileMap.screenHeight = getHeight();

        time_inbetween = 100;

        // Two raw codes per action, so 60 entries give 30 actions, indices 0–29 of the 32-byte
        // state arrays; index 30 flags any mapped key and index 31 is set by show/hide
        // notifications.
        keymap = new int[60];

        keyinstate = new byte[32];
        keypressed = new byte[32];
        keyreleased = new byte[32];

        // Must follow the array allocation, since clearKeys writes all 32 entries of each array.
        clearKeys();

        Level.startScript("Startscript.bin");

        System.gc();
        t = new Thread(this);
        t.start();

        GameCanvas.frame = 0;
        GameCanvas.lastInput = System.currentTimeMillis();

    }

    public static void setKeyMapping(int code, int keycode) {
        keymap[code] = keycode;
    }

    /**
     * Every pair is scanned, so a code mapped to several actions sets all of them. For example,
     * with keymap[4]==53 a press of 53 sets keypressed[2] and keyinstate[2]; only actions below 13
     * update lastkey.
     */
    private void SetKeyNow(int x, boolean state) {
        int i = 0;

        // Jeweils zwei Tastencodes pro Taste
        if (state == true) {
            for (i = 0; i < keymap.length; i = i + 2) {
                if (keymap[i] == x || keymap[i + 1] == x) {
                    keypressed[i / 2] = 1;
                    keyinstate[i / 2] = 1;
                    keypressed[30] = 1;

                    if (i / 2 < 13) {
                        lastkey = i / 2;
                    }
                }
            }
        } else {
            for (i = 0; i < keymap.length; i = i + 2) {
                if (keymap[i] == x || keymap[i + 1] == x) {
                    keyreleased[i / 2] = 1;
                    keyinstate[i / 2] = 0;

                    keyreleased[30] = 1;
                }
            }
        }
    }

    public void keyPressed(int keyCode) {
        GameCanvas.lastInput = System.currentTimeMillis();
        SetKeyNow(keyCode, true);
    }

    public void keyReleased(int keyCode) {
        GameCanvas.lastInput = System.currentTimeMillis();
        SetKeyNow(keyCode, false);
    }

    public static void clearKeys() {
        for (int x = 0; x < 32; x++) {
            keyreleased[x] = keyinstate[x] = keypressed[x] = 0;
        }
    }

    public void showNotify() {
        clearKeys();
        keyreleased[31] = 1;
        keyreleased[30] = 1;
    }

    public void hideNotify() {

        clearKeys();
        keypressed[31] = 1;
        keypressed[30] = 1;
    }
    private long t1;
    public static boolean painting = false;

    /**
     * The painting guard drops a paint that arrives while one is running. Clearing step at the end
     * lets run() request the next frame. The frame counter is turned into framesPerSecond once
     * more than 999 ms have passed.
     */
    public void paint(Graphics g) {

        if (painting == true) {
            return;
        }
        painting = true;

        if (TileMap.cameraPlaced) {
            TileMap.render(g);
        }
        t1 = System.currentTimeMillis();
        frameCount++;

        // Gezeichnete Frames pro Sekunde
        if (t1 - frameCountStart > 999) {
            framesPerSecond = (int) frameCount;
            frameCount = 0;
            frameCountStart = System.currentTimeMillis();
        }

        painting = false;
        step = false;
    }
    // TileMap-Logik nur, wenn aktiv
    public static boolean logic = false;
    private long tickTime;

    public void tick() {
        if (logic) {
            TileMap.tick();
        }

        tickTime = System.currentTimeMillis();
        tickCount++;

        // Logik-Durchläufe pro Sekunde
        if (tickTime - tickCountStart > 999) {
            ticksPerSecond = (int) tickCount;
            tickCount = 0;
            tickCountStart = System.currentTimeMillis();
        }

    }
    private long tickCountStart = 0;
    private long tickCount = 0;
    private int ticksPerSecond;
    private long frameCountStart = 0;
    private long frameCount = 0;
    private int framesPerSecond;
    private long t4 = 0;
    private long t5 = 0;
    private long t6 = 0;
    private int i = 0;

    /**
     * t5 is the deadline for the next pass. If the work ends before it, the thread sleeps the rest
     * and resets t5 from this pass's start time; if already past, t5 moves on one interval with no
     * sleep.
     */
    public void run() {
        t5 = System.currentTimeMillis() + time_inbetween;

        while (true) {
            long now = System.currentTimeMillis();

            tick();

            if (CGame.midiPlayer != null) {
                CGame.midiPlayer.reset();
            }

            // fr is a 16-slot ring of ticksPerSecond samples. fr2 keeps their sum by removing the
            // slot being overwritten before adding the new value; i & 15 wraps 15 back to 0.
            i++;
            i &= 15;
            fr2 -= fr[i];
            fr2 += ticksPerSecond;
            fr[i] = ticksPerSecond;

            // step stays true until paint() ends, so at most one repaint is pending;
            // serviceRepaints waits for it to be drawn.
            if (!step) {
                step = true;
                repaint();

                serviceRepaints();

            }


            t4 = System.currentTimeMillis();

            try {
                if (t5 > t4) {
                    Thread.sleep(t5 - t4);
                    t5 = now + time_inbetween;
                } else {
                    t5 += time_inbetween;
                }
            } catch (InterruptedException e) {
            }
        }
    }
    public static int zoom = 1;
    private int[] fr = new int[16];
    private int fr2 = 0;
}
