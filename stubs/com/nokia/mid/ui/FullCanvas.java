/*
 * Device stand-in, not the phone maker's code: Nokia's UI API is served by no registry here, so
 * this gives the game a full-screen Canvas on any MIDP 2.0 host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, this defines no soft key or arrow key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
