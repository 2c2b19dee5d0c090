/*
 * Lacks Nokia FullCanvas's KEY_ constants.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, which is not to be had here: a plain MIDP 2.0
 * Canvas that switches to full-screen mode when it is built.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
