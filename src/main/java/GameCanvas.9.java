import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {

    private boolean paused = false;

    private static int frame = 0;//记时器

    private static boolean running = false;

    private static boolean active;
    private static int mapIndex;
    private static int dialogStep;

    private static Image[] images = new Image[26]; //图片对象

    static AnimationData[] sprites;
    private static Sprite player; //人物
    private static Sprite[] followers;//同队人物
    private static Sprite[] enemies; //敌人
    private static Sprite ghost;

    private static Sprite boss;     //boss
    private static Vector actors = new Vector(); //人物
    private static Vector drawQueue = new Vector();
    private static int targetIndex;
    private static boolean[] flags = new boolean[9];
    private static int level;

    private static byte[][] grid;
    private static byte[][] chests;
    private static int cursorRow;
    private static int cursorCol;
    private static int scrollX;
    private static int scrollY;
    private static int activeFollower = -1;
    private static int activeItem = -1;
    private static boolean stateFlag;

    private static byte[][][] levelData;
    private static byte[][] triggers;
    private static byte[][] commands;

    void drawScene(Graphics g) {
        drawQueue.removeAllElements();
        // Camera offset in pixels for 16 px tiles. For example, cursorCol 3 with scrollX 5 gives
        // 43.
        int tx = cursorCol * 16 - scrollX;
        int ty = cursorRow * 16 - scrollY;
        // queue entries are {kind, index, y}, kept sorted by y so lower sprites are drawn later
        int[] entry = new int[]{-1, -1, player.y};
        drawQueue.addElement(entry);
        // On equal y the ghost goes first and is drawn under the player.
        if (ghost != null) {
            entry = new int[]{2, -1, ghost.y};
            if (ghost.y > player.y) {
                drawQueue.addElement(entry);
            } else {
                drawQueue.insertElementAt(entry, 0);
            }
        }
        if (followers != null) {
            for (int i = followers.length - 1; i >= 0; --i) {
                // Followers are skipped when carried by the player or when chests[i][4] is 4. They
                // show only on even frames when chests[i][4] is 1 and flags is below 8.
                if (i == activeFollower || chests[i][4] == 4 || chests[i][4] == 1 && followers[i].flags < 8 && frame % 2 != 0) continue;
                // During an active dialog on map 4, the follower at dialogStep - 2 is hidden every
                // third frame.
                if (active && mapIndex == 4 && dialogStep - 2 == i && frame % 3 == 0) continue;
                if (drawQueue.size() <= 0) continue;
                entry = (int[])drawQueue.lastElement();
                // Equal y goes after the existing entries, both when appending and when inserting
                // before the first entry with a greater y.
                if (followers[i].y >= entry[2]) {
                    entry = new int[]{0, i, followers[i].y};
                    drawQueue.addElement(entry);
                    continue;
                }
                for (int j = 0; j < drawQueue.size(); ++j) {
                    entry = (int[])drawQueue.elementAt(j);
                    if (followers[i].y >= entry[2]) continue;
                    entry = new int[]{0, i, followers[i].y};
                    drawQueue.insertElementAt(entry, j);
                    break;
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                // Enemies with partIndex 9, frameIndex 19 and extra[4] below 4 are not drawn.
                if (enemies[i] == null || enemies[i].partIndex == 9 && enemies[i].frameIndex == 19 && enemies[i].extra[4] < 4 || drawQueue.size() <= 0) continue;
                entry = (int[])drawQueue.lastElement();
                if (enemies[i].y >= entry[2]) {
                    entry = new int[]{1, i, enemies[i].y};
                    drawQueue.addElement(entry);
                    continue;
                }
                for (int j = 0; j < drawQueue.size(); ++j) {
                    entry = (int[])drawQueue.elementAt(j);
                    if (enemies[i].y >= entry[2]) continue;
                    entry = new int[]{1, i, enemies[i].y};
                    drawQueue.insertElementAt(entry, j);
                    break;
                }
            }
        }
        for (int i = 0; i < actors.size(); ++i) {
            Sprite actor = (Sprite)actors.elementAt(i);
            // These actors are painted before the sorted queue, so they always sit under it. With
            // flags > 0 they blink: flags 12 hides them on every frame divisible by 4.
            if (actor.partIndex == 7 && actor.frameIndex >= 2) {
                if (actor.flags > 0 && frame % (6 - actor.flags / 6) == 0) continue;
                actor.paint(g, tx, ty);
                continue;
            }
            if (drawQueue.size() <= 0) continue;
            entry = (int[])drawQueue.lastElement();
            if (actor.y >= entry[2]) {
                entry = new int[]{3, i, actor.y};
                drawQueue.addElement(entry);
                continue;
            }
            for (int j = 0; j < drawQueue.size(); ++j) {
                entry = (int[])drawQueue.elementAt(j);
                if (actor.y >= entry[2]) continue;
                entry = new int[]{3, i, actor.y};
                drawQueue.insertElementAt(entry, j);
                break;
            }
        }
        // The boss is queued only on level 5.
        if (!(boss == null || level != 5 || boss.partIndex == 9 && boss.frameIndex == 19 && boss.extra[4] < 4 || drawQueue.size() <= 0)) {
            entry = (int[])drawQueue.lastElement();
            if (boss.y >= entry[2]) {
                entry = new int[]{4, -1, boss.y};
                drawQueue.addElement(entry);
            } else {
                for (int j = 0; j < drawQueue.size(); ++j) {
                    entry = (int[])drawQueue.elementAt(j);
                    if (boss.y >= entry[2]) continue;
                    entry = new int[]{4, -1, boss.y};
                    drawQueue.insertElementAt(entry, j);
                    break;
                }
            }
        }
        for (int i = 0; i < drawQueue.size(); ++i) {
            entry = (int[])drawQueue.elementAt(i);
            if (entry[0] == 0) {
                followers[entry[1]].paint(g, tx, ty);
                continue;
            }
            if (entry[0] == 3) {
                ((Sprite)actors.elementAt(entry[1])).paint(g, tx, ty);
                continue;
            }
            if (entry[0] == 2) {
                ghost.paint(g, tx, ty);
                continue;
            }
            if (entry[0] == 4) {
                if (level == 5) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    // A white line runs from the screen top to 15 px above the sprite, raised by
                    // extra[10].
                    g.drawLine(boss.x - tx, 0, boss.x - tx, boss.y - ty - boss.extra[10] - 15);
                }
                boss.paint(g, tx, ty);
                continue;
            }
            if (entry[0] == 1) {
                if (level >= 3 && level <= 5 && enemies[entry[1]].frameIndex == 19) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    g.drawLine(enemies[entry[1]].x - tx, 0, enemies[entry[1]].x - tx, enemies[entry[1]].y - ty - enemies[entry[1]].extra[10] - 15);
                }
                // The marker is drawn before the enemy so that the sprite covers it.
                if (paused || active && commands[mapIndex][1] == 0 && commands[mapIndex][0] != 0) {
                    this.drawPolygonMarker(g, entry[1], tx, ty);
                }
                enemies[entry[1]].paint(g, tx, ty);
                continue;
            }
            // The player entry also places the active follower: for walk rows 1 to 3 (frameIndex /
            // 8) and the first six frames of a row, the follower is painted under the player.
            if (activeFollower >= 0 && player.frameIndex < 32 && player.frameIndex / 8 > 0 && player.frameIndex % 8 < 6) {
                followers[activeFollower].paint(g, tx, ty);
            }
            player.paint(g, tx, ty);
            // Past this point only rows 0 to 2 with frameIndex % 8 below 6 remain. Row 0 paints
            // the whole follower over the player, and rows 1 and 2 paint one part over the player.
            if (activeFollower < 0 || player.frameIndex >= 32 || player.frameIndex / 8 - 2 > 0 || player.frameIndex % 8 >= 6) continue;
            if (player.frameIndex / 8 == 0) {
                followers[activeFollower].paint(g, tx, ty);
                continue;
            }
            // A follower with partIndex 6 only draws an overlay part when kind is 2 and frameIndex
            // is below 4, using part frameIndex + 3.
            if (followers[activeFollower].partIndex == 6) {
                if (followers[activeFollower].kind != 2 || followers[activeFollower].frameIndex >= 4) continue;
                sprites[followers[activeFollower].partIndex].drawParts(g, followers[activeFollower].x - tx, followers[activeFollower].y - ty, followers[activeFollower].frameIndex + 3);
                continue;
            }
            // Part number is frameIndex / 4 * 2 + 12 + frameIndex % 4 - 1. For example, frameIndex
            // 5 gives 2 + 12 + 1 - 1 = 14.
            sprites[followers[activeFollower].partIndex].drawParts(g, followers[activeFollower].x - tx, followers[activeFollower].y - ty, followers[activeFollower].frameIndex / 4 * 2 + 12 + followers[activeFollower].frameIndex % 4 - 1);
        }
        drawQueue.removeAllElements();
    }

    void drawPanel(Graphics g, int tx, int ty, int width, int height, int color, boolean drawBg, boolean drawBottom) {
        if (images[1] == null) {
            try {
                images[1] = Image.createImage("/1.png");
            }
            catch (IOException iOException) {
            }
        }
        g.setClip(tx, ty, width, height);
        if (drawBg) {
            g.setColor(color);
            g.fillRect(tx, ty, width, height);
        }
        // Sides are 4 px strips, 20 px tall, cut from 1.png at source x 60 (left) and 64 (right).
        // A remainder is covered by one more tile aligned to the bottom, so height 50 draws tiles
        // at 0, 20 and 30.
        for (int i = 0; i < height / 20; ++i) {
            g.setClip(tx, ty + 20 * i, 4, 20);
            g.drawImage(images[1], tx - 60, ty + 20 * i, 0);
            g.setClip(tx + width - 4, ty + 20 * i, 4, 20);
            g.drawImage(images[1], tx + width - 68, ty + 20 * i, 0);
        }
        if (height % 20 > 0) {
            g.setClip(tx, ty + height - 20, 4, 20);
            g.drawImage(images[1], tx - 60, ty + height - 20, 0);
            g.setClip(tx + width - 4, ty + height - 20, 4, 20);
            g.drawImage(images[1], tx + width - 68, ty + height - 20, 0);
        }
        // The top edge tiles 4 px strips from source (20, 22). Width 100 gives 4 tiles, and the
        // last one runs into the right corner drawn next.
        for (int i = 0; i < (width - 40) / 20 + 1; ++i) {
            g.setClip(tx + 20 + 20 * i, ty, 20, 4);
            g.drawImage(images[1], tx + 20 * i, ty - 22, 0);
            if (drawBottom) continue;
            this.drawTransformed(g, (byte)1, tx + 20 + 20 * i, ty + height - 4, 20, 22, 20, 4, 2);
        }
        // Corners are drawn after the edge tiles so that they cover the overhang. They come from
        // source x 0 and 40.
        g.setClip(tx, ty, 20, 4);
        g.drawImage(images[1], tx, ty - 22, 0);
        g.setClip(tx + width - 20, ty, 20, 4);
        g.drawImage(images[1], tx + width - 60, ty - 22, 0);
        // The tall bottom strip is 22 px high and reaches 20 px past each side, with flaps from
        // source x 0 and 40.
        if (drawBottom) {
            for (int i = 0; i < width / 20; ++i) {
                g.setClip(tx + 20 * i, ty + height - 20, 20, 22);
                g.drawImage(images[1], tx + 20 * i - 20, ty + height - 20, 0);
            }
            if (width % 20 > 0) {
                g.setClip(tx + width - 20, ty + height - 20, 20, 22);
                g.drawImage(images[1], tx + width - 40, ty + height - 20, 0);
            }
            g.setClip(tx - 20, ty + height - 20, 20, 22);
            g.drawImage(images[1], tx - 20, ty + height - 20, 0);
            g.setClip(tx + width, ty + height - 20, 20, 22);
            g.drawImage(images[1], tx + width - 40, ty + height - 20, 0);
        } else {
            this.drawTransformed(g, (byte)1, tx, ty + height - 4, 0, 22, 20, 4, 2);
            this.drawTransformed(g, (byte)1, tx + width - 20, ty + height - 4, 40, 22, 20, 4, 2);
        }
    }

    /**
     * System face, plain style, small size.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * One spare pixel between lines, which drawTextPage also adds at the top.
     */
    private static short lineHeight = (short)(GameCanvas.font.getHeight() + 1);
    private static byte pageIndex;
    private static byte lives;
    private static short[] coords;
    private static int linesPerPage;
    private static boolean layoutReady;

    void paginate(String text, int width, int height) {
        int lineWidth = 0;
        int ln = 1;
        int i = 0;
        char prev = ' ';
        char next = text.charAt(i);
        // Rounds the line count up when the leftover height is more than two thirds of a line. For
        // example, lineHeight 12 and height 70 leave 10, which is above 8, so 6 lines.
        if (height % lineHeight > lineHeight * 2 / 3) {
            linesPerPage = (height - height % lineHeight) / lineHeight + 1;
        } else {
            linesPerPage = (height - height % lineHeight) / lineHeight;
        }
        if (coords != null) {
            coords = null;
            System.gc();
        }
        // coords holds the starting character index of each page, with room for 15 page starts.
        // The last page index ends up in lives.
        coords = new short[15];
        coords[0] = 0;
        pageIndex = 0;
        try {
            // Stops one character short, so the last character can never start a new page. text
            // must not be empty because charAt(0) is read first.
            while (i < text.length() - 1) {
                prev = next;
                int charW = font.charWidth(prev);
                if (i < text.length() - 1) {
                    next = text.charAt(i + 1);
                }
                if (prev == '&') {
                    lineWidth = 0;
                    if (++ln == linesPerPage + 1) {
                        ln = 1;
                        coords[++pageIndex] = (short)(i + 1);
                    }
                } else {
                    lineWidth += charW + 1;
                    // The measuring here matches drawTextPage exactly: 1 pixel after each
                    // character, '&' as a forced break, and a wrap when two thirds of the next
                    // character would not fit. This keeps the page starts aligned with what is
                    // drawn.
                    if (lineWidth + font.charWidth(next) * 2 / 3 > width) {
                        lineWidth = 0;
                        if (++ln == linesPerPage + 1) {
                            ln = 1;
                            coords[++pageIndex] = (short)(i + 1);
                        }
                    }
                }
                ++i;
                if (pageIndex >= 15) {
                    System.out.println("Page error!");
                }
            }
        }
        catch (Exception e) {
            System.out.println("error ch = " + prev);
        }
        lives = pageIndex;
        pageIndex = 0;
    }

    void drawText(Graphics g, String text, int tx, int ty, int width, int height, int color) {
        layoutReady = true;
        GameCanvas.pageIndex = 0;
        if (coords == null) {
            coords = new short[15];
        }
        coords[0] = 0;
        // Only page 0 is set up here, and layoutReady stops paginate from running. Long text is
        // cut after height / lineHeight + 1 lines.
        linesPerPage = height / lineHeight + 1;
        this.drawTextPage(g, text, tx, ty, width, height, color, false);
    }

    void drawTextPage(Graphics g, String text, int tx, int ty, int width, int height, int color, boolean keepClip) {
        // Pagination runs once. layoutReady must be false again before different text or a
        // different size is shown.
        if (!layoutReady) {
            this.paginate(text, width, height);
            layoutReady = true;
        }
        int lineNo = 0;
        int i = coords[pageIndex];
        char prev = ' ';
        char next = text.charAt(i);
        int offsetX = tx;
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        g.setFont(font);
        try {
            while (i < text.length() && lineNo < linesPerPage) {
                prev = next;
                int charW = font.charWidth(prev);
                if (i < text.length() - 1) {
                    next = text.charAt(i + 1);
                }
                if (prev == '&') {
                    ++lineNo;
                    offsetX = tx;
                } else {
                    // Each character is drawn on its own with TOP|LEFT (0x14), so the spacing is
                    // the character width plus 1.
                    g.drawString(text.substring(i, i + 1), offsetX, ty + lineNo * lineHeight + 1, 0x14);
                    offsetX += charW + 1;
                    if (offsetX + font.charWidth(next) * 2 / 3 > width + tx) {
                        ++lineNo;
                        offsetX = tx;
                    }
                }
                ++i;
            }
        }
        catch (Exception e) {
            System.out.println("error ch = " + prev);
        }
    }

    void drawOutlinedText(Graphics g, String text, int tx, int ty, int color, int outlineColor, int anchor) {
        g.setClip(0, 0, 176, 208);
        // A negative outlineColor skips the four 1 px offset copies.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, tx + 1, ty, anchor);
            g.drawString(text, tx - 1, ty, anchor);
            g.drawString(text, tx, ty + 1, anchor);
            g.drawString(text, tx, ty - 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, tx, ty, anchor);
    }

    void drawCharacterLabel(Graphics g, int index, boolean highlight) {
        String label = " ";
        // Labels sit on a 3 by 3 grid. Columns are at x 57, 82 and 107, and rows at y 92, 128 and
        // 165. Any other index draws a blank.
        int tx = 57 + index % 3 * 76 / 3;
        int ty = 92 + index / 3 * 110 / 3;
        switch (index) {
            case 0: {
                label = "\u9ad8";
                break;
            }
            case 1: {
                label = "\u8001";
                break;
            }
            case 2: {
                label = "\u5e84";
                break;
            }
            case 3: {
                label = "\u76d8";
                break;
            }
            case 4: {
                label = "\u4e1d";
                break;
            }
            case 5: {
                label = "\u6d1e";
                break;
            }
            case 6: {
                label = "\u5973";
                break;
            }
            case 7: {
                label = "\u513f";
                break;
            }
            case 8: {
                label = "\u56fd";
            }
        }
        if (highlight) {
            this.drawOutlinedText(g, label, tx, ty, 15314318, 10354745, 0);
        } else {
            g.drawString(label, tx, ty, 0);
        }
    }

    void drawPolygonMarker(Graphics g, int enemyIndex, int tx, int ty) {
        byte[] range;
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 176, 208);
        // Colours are ARGB for DirectGraphics: 0x8800FF00 here, and 0x88FF0000 for type 3.
        int alpha = -2013200640;
        int ex = enemies[enemyIndex].x;
        int ey = enemies[enemyIndex].y;
        // Type 2 fills the enemy's getRangeLow rectangle {x, y, w, h}, which is relative to the
        // enemy's position. Types 6 and above draw nothing.
        if (levelData[level][enemyIndex][0] == 2) {
            range = enemies[enemyIndex].getRangeLow();
            direct.fillPolygon(new int[]{ex + range[0] - tx, ex + range[0] + range[2] - tx, ex + range[0] + range[2] - tx, ex + range[0] - tx}, 0, new int[]{ey + range[1] - ty, ey + range[1] - ty, ey + range[1] + range[3] - ty, ey + range[1] + range[3] - ty}, 0, 4, alpha);
        } else if (levelData[level][enemyIndex][0] < 6) {
            int distance = 0;
            int widthHalf = 20;
            byte direction = directionOf(enemies[enemyIndex].partIndex, enemies[enemyIndex].frameIndex);
            switch (levelData[level][enemyIndex][0]) {
                case 0: 
                case 1: 
                case 4: 
                case 5: {
                    distance = 57;
                    break;
                }
                case 3: {
                    distance = 77;
                    alpha = -1996554240;
                }
            }
            g.setClip(0, 0, 176, 208);
            int[] xs = new int[0];
            int[] ys = new int[0];
            // The cone's tip is at the enemy, and it opens 40 px wide at distance, bulging 5 px at
            // the far edge. Directions 0 to 3 point up, left, right and down.
            if (direction == 0) {
                xs = new int[]{ex - tx, ex - tx - widthHalf, ex - tx - widthHalf * 2 / 3, ex - tx - widthHalf / 3, ex - tx + widthHalf / 3, ex - tx + widthHalf * 2 / 3, ex - tx + widthHalf};
                ys = new int[]{ey - ty, ey - ty - distance, ey - ty - distance - 3, ey - ty - distance - 5, ey - ty - distance - 5, ey - ty - distance - 3, ey - ty - distance};
            } else if (direction == 1) {
                ys = new int[]{ey - ty, ey - ty - widthHalf, ey - ty - widthHalf * 2 / 3, ey - ty - widthHalf / 3, ey - ty + widthHalf / 3, ey - ty + widthHalf * 2 / 3, ey - ty + widthHalf};
                xs = new int[]{ex - tx, ex - tx - distance, ex - tx - distance - 3, ex - tx - distance - 5, ex - tx - distance - 5, ex - tx - distance - 3, ex - tx - distance};
            } else if (direction == 2) {
                ys = new int[]{ey - ty, ey - ty - widthHalf, ey - ty - widthHalf * 2 / 3, ey - ty - widthHalf / 3, ey - ty + widthHalf / 3, ey - ty + widthHalf * 2 / 3, ey - ty + widthHalf};
                xs = new int[]{ex - tx, ex - tx + distance, ex - tx + distance + 3, ex - tx + distance + 5, ex - tx + distance + 5, ex - tx + distance + 3, ex - tx + distance};
            } else if (direction == 3) {
                xs = new int[]{ex - tx, ex - tx - widthHalf, ex - tx - widthHalf * 2 / 3, ex - tx - widthHalf / 3, ex - tx + widthHalf / 3, ex - tx + widthHalf * 2 / 3, ex - tx + widthHalf};
                ys = new int[]{ey - ty, ey - ty + distance, ey - ty + distance + 3, ey - ty + distance + 5, ey - ty + distance + 5, ey - ty + distance + 3, ey - ty + distance};
            }
            direct.fillPolygon(xs, 0, ys, 0, xs.length, alpha);
        }
    }

    void saveUnlocks() {
        try {
            ByteArrayOutputStream bos;
            RecordStore rs = RecordStore.openRecordStore("qxxzbjrms", true);
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < flags.length; ++i) {
                dos.writeBoolean(flags[i]);
            }
            byte[] data = bos.toByteArray();
            // Record 1 is overwritten once it exists. On a fresh store the first addRecord
            // receives ID 1, which is what loadUnlocks reads.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception e) {
            System.out.println("Save Record Error!" + e);
        }
    }

    boolean loadUnlocks() {
        try {
            ByteArrayInputStream bis;
            // Opening without create throws when the store does not exist. A record shorter than
            // the 9 flags throws during the reads. Both cases fall into the reset below.
            RecordStore rs = RecordStore.openRecordStore("qxxzbjrms", false);
            byte[] data = rs.getRecord(1);
            bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            if (rs.getNumRecords() > 0) {
                for (int i = 0; i < flags.length; ++i) {
                    flags[i] = dis.readBoolean();
                }
            }
            rs.closeRecordStore();
            System.gc();
            return true;
        }
        catch (Exception e) {
            System.out.println("Load Record Error" + e);
            // On any load failure the defaults are all flags false except flags[0].
            for (int i = 1; i < flags.length; ++i) {
                flags[i] = false;
            }
            flags[0] = true;
            return false;
        }
    }

    void saveProgress() {
        try {
            ByteArrayOutputStream bos;
            RecordStore rs = RecordStore.openRecordStore("tempzbj", true);
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The record layout is fixed, and a reader must follow the same order. Each chests row
            // is written as its bytes, then int partIndex, byte kind, int frameIndex, int x, int
            // y. With rows of 5 bytes that is 22 bytes per follower. followers needs at least
            // chests.length entries.
            for (int index = 0; index < chests.length; ++index) {
                for (int i = 0; i < chests[0].length; ++i) {
                    dos.writeByte(chests[index][i]);
                }
                dos.writeInt(followers[index].partIndex);
                dos.writeByte(followers[index].kind);
                dos.writeInt(followers[index].frameIndex);
                dos.writeInt(followers[index].x);
                dos.writeInt(followers[index].y);
            }
            // Grid bytes are written row by row, using the width of row 0. activeItem is written
            // only when a grid exists, so a reader must already know whether grid and triggers
            // were present.
            for (int i = 0; grid != null && i < grid.length; ++i) {
                for (int j = 0; j < grid[0].length; ++j) {
                    dos.writeByte(grid[i][j]);
                }
            }
            if (grid != null) {
                dos.writeInt(activeItem);
            }
            for (int i = 0; triggers != null && i < triggers.length; ++i) {
                for (int j = 0; j < triggers[0].length; ++j) {
                    dos.writeByte(triggers[i][j]);
                }
            }
            byte[] data = bos.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            System.gc();
        }
        catch (RecordStoreException e) {
            System.out.println("save record error1!" + e.toString());
        }
        catch (IOException e) {
            System.out.println("save record error2!" + e.toString());
        }
    }
}
