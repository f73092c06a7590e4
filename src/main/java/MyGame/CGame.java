/*
 * Sets up the MIDlet. The constructor stores the Display, records the instance that the static
 * quit() uses, and builds the GameCanvas, which starts the game thread. startApp then shows that
 * canvas. Shared static settings and the optional MidiPlayer live here for other classes to read.
 */
package MyGame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MidiPlayer;

public class CGame extends MIDlet {

    public static Display display;
    public GameCanvas gameCanvas;
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static boolean vibraSupported = false;
    public static int startLevel = 2;
    public static MidiPlayer midiPlayer = null;
    /**
     * Resource paths in track order, so a MidiPlayer built from this array plays track n from
     * entry n.
     */
    public static final String[] songFiles = {
        "/0 - titlesong.mid",
        "/1 - gameover.mid",
        "/2 - leben_weg.mid",
        "/3 - autsch.mid",
        "/4 - hammond.mid",
        "/5 - gefunden01.mid",
        "/6 - getroffen01.mid",
        "/7 - wurf02.mid",
    };
    private static CGame instance;

    public CGame() {
        display = Display.getDisplay(this);
        instance = this;
        gameCanvas = new GameCanvas();
    }

    /**
     * Relies on the constructor having set instance, so it must not run before the MIDlet exists.
     */
    public static void quit() {
        instance.exitApp();
    }

    public void exitApp() {
        destroyApp(true);
        // Audio aufräumen, falls verwendet
        if (midiPlayer != null) {
            midiPlayer.closeAll();
        }
        notifyDestroyed();
    }

    public void startApp() {
        // Show the game canvas
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
        // Reset all key states when the app goes to pause mode
        GameCanvas.clearKeys();
    }

    public void destroyApp(boolean unconditional) {
    }
}
