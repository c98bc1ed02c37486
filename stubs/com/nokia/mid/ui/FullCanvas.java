// Stand-in for the handset maker's FullCanvas API, for running under MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen, with no title or command bar. */
public abstract class FullCanvas extends Canvas {

    public FullCanvas() {
        setFullScreenMode(true);
    }
}
