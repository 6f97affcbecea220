/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Written from
 * the game's calls only: hands out a DirectGraphics that draws through the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
