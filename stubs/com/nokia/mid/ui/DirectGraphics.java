/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Written from
 * the game's calls only: transformed images through MIDP 2.0's Graphics.drawRegion, and polygons
 * filled with an ARGB colour, alpha included, as an RGB image drawn over the screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // MIDP transforms for counter-clockwise turns of 0, 90, 180 and 270 degrees, without and
    // with the horizontal flip.
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] FLIPPED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only the rotation bits and FLIP_HORIZONTAL are read. Nokia's DirectGraphics also mirrors
        // top to bottom for FLIP_VERTICAL (0x4000), which this stub neither declares nor applies.
        int turn = (manipulation & 0x1FF) % 360 / 90;
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? FLIPPED[turn] : PLAIN[turn];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon by scanlines (even-odd rule, sampled at pixel centres) inside the clip,
     * then blends it over the screen with the colour's alpha.
     */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        minX = Math.max(minX, g.getClipX());
        minY = Math.max(minY, g.getClipY());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight());
        int w = maxX - minX, h = maxY - minY;
        if (n < 3 || w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        int[] cross = new int[n];
        for (int row = 0; row < h; row++) {
            // Twice the pixel-centre y, so the crossings stay in integers.
            int cy = 2 * (minY + row) + 1;
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int x1 = xs[xOffset + j], y1 = 2 * ys[yOffset + j], x2 = xs[xOffset + i], y2 = 2 * ys[yOffset + i];
                if ((y1 < cy) != (y2 < cy)) {
                    cross[count++] = x1 + (cy - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            for (int i = 1; i < count; i++) {
                for (int k = i; k > 0 && cross[k - 1] > cross[k]; k--) {
                    int t = cross[k];
                    cross[k] = cross[k - 1];
                    cross[k - 1] = t;
                }
            }
            for (int i = 0; i + 1 < count; i += 2) {
                for (int x = Math.max(cross[i], minX); x < Math.min(cross[i + 1], maxX); x++) {
                    rgb[row * w + x - minX] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }
}
