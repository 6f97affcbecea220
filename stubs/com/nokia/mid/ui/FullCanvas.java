/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Written from
 * the game's calls only: a Canvas that takes the whole screen, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
