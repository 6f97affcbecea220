/*
 * Runs a tile-based MIDP game on one full-screen canvas. run() loops at a target of 100 ms per
 * pass: it updates whatever the static state byte selects, turns key events into one-frame press
 * values through endFrame, and repaints synchronously through paint. Levels combine map.bin data,
 * reached through the offset table from skip.bin, with hard-coded tables for enemies, platforms,
 * scripts and dialog ranges. Enemy behaviour is dispatched by levelData type to movement, sight
 * and shooting routines that share the player, mapObjects and blockMap. The player carries
 * followers back to a door tile, and delivering all of them unlocks the next level in one record
 * store. A second record store holds a per-level snapshot that a retry after being caught can
 * resume from.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Whole game screen: paint draws whatever the static state selects and key events become per-index
 * press records. All coordinates assume a 176x208 screen.
 *
 * Static state holds all game data, so values survive between canvas instances and every load
 * method overwrites the previous pass's data in place.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Toggled by the star key (index 10) during play. While it is true, drawScene calls
     * drawPolygonMarker for each queued map enemy before drawing that enemy, showing its sight
     * area.
     */
    private boolean paused = false;
    /* 系统主状态 */
    private static byte state = 0;//系统总状态
    /**
     * Screen to return to from the suspended state 25. hideNotify and the in-play right soft key
     * both store it before switching to 25, and state 25 restores it when key index 13 is pressed.
     */
    private static byte prevState;
    /**
     * Which text box play shows: MSG_NONE, MSG_SHOW or MSG_PANEL. While it is not MSG_NONE, the
     * play update turns confirm presses into paging and clears all keys, enemies are not updated
     * and checkTriggers returns at once.
     */
    private static byte dialogState = 0;//绘图时的对话框状态
    /**
     * True when the main menu was reached from the pause menu. Only then does key index 13 on the
     * main menu lead back to the pause menu (state 10); the level-complete and caught screens set
     * it false before opening the menu.
     */
    private static boolean returnToMenu = false;
    /* 系统辅助变量 */
    private static byte cursor;//菜单中使用的光标
    /**
     * Counter advanced once per run loop pass except while suspended, wrapping from 4095 to 0.
     * Animations read remainders of it, so frame%2 alternates every pass, and the intro (state 1)
     * compares it with fixed values such as 11 and 21.
     */
    private static int frame = 0;//控制动画过程的计数器
    /**
     * Chosen at the music prompt (state 3) and toggled in options. updateMusic does nothing while
     * it is false, and the options screen calls stopMusic as soon as it is off.
     */
    private static boolean musicEnabled = true;//声音开关
    /* 按键处理状态 */
    private static boolean quitting = false;// set to end the game
    /**
     * Single generator behind randomBetween and therefore behind all random choices.
     */
    private static Random random = new Random();
    /**
     * Per-key state for the frame, indexed by the KEY_NUM codes. keyTimer is where input is
     * collected between frames, and endFrame copies it into keyState.
     */
    private static byte[] keyState = new byte[14];//按键状态
    /**
     * keyState values: 1 for a press not yet passed through endFrame, 2 while held after that, -1
     * for the one frame after a release, 0 otherwise. keyTimer holds what keyState becomes at the
     * next endFrame: 2 after a press, -1 for a release that arrived before its press was reported,
     * 0 otherwise.
     */
    private static byte[] keyTimer = new byte[14];//按键的持续状态
    /**
     * Number of endFrame calls since the last single press, held at 100 so the byte cannot
     * overflow. A repeat of the same key while it is below 4 is recorded in charIndex as a double
     * tap.
     */
    private static byte idleTicks;//按下按键后的帧数，用于双击识别
    /* 键入处理状态 */
    private static int lastKey = -1; // 上一次按的键
    /**
     * Key index of a double tap, readable only until the next endFrame or clearAllKeys resets it
     * to -1. updatePlayer treats double taps of 2, 4, 6 or 8 as the fast-move command.
     */
    private static int charIndex = -1; // 双击时识别出的按键索引
    /* 音乐系统 */
    private static Player[] players = new Player[4];
    /**
     * Track whose player was last started, or -1. stopMusic sets it to -1, which is how
     * updateMusic sees a change and starts nextTrack.
     */
    private static int currentTrack = -1;
    /**
     * Remaining plays of currentTrack. -1 loops forever, a positive count is decremented at each
     * start, and 0 ends the track on the next call.
     */
    private static int playsLeft = 0;
    /**
     * Requested track for updateMusic, set by setNextTrack or saved by the suspend paths so
     * resuming can request it again; -1 means silence.
     */
    private static int nextTrack = -1;
    private static int nextPlays = 0;
    /**
     * Level passed to VolumeControl.setLevel, on its 0..100 scale. The options screen keeps it at
     * 0 or at a value from 20 to 100 in steps of 10.
     */
    private static byte volume = 50;//音量
    /**
     * True while a row of the commands table is running. The run loop clears all keys every frame
     * and does not call checkTriggers during that time.
     */
    private static boolean scriptActive;
    /**
     * Key indices of the keypad directions, produced by keyPressed for both number keys and arrow
     * keys: 2 up, 4 left, 6 right, 8 down. moveActor takes the same codes, and 10 minus a code
     * gives the opposite direction.
     */
    private static final byte KEY_NUM2 = 2;
    private static final byte KEY_NUM4 = 4;
    private static final byte KEY_NUM6 = 6;
    private static final byte KEY_NUM8 = 8;
    /**
     * Row of commands being run; clearScript sets it to -1.
     */
    private static int scriptId;
    /**
     * Phase of the running script. Code that opens a dialog sets an odd phase, closing the dialog
     * in run() adds one, and the even phase that follows does the next step.
     */
    private static int scriptStep;
    /* 绘图资源 */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Line advance in pixels: the font height plus one pixel of spacing.
     */
    private static short lineHeight = (short) (font.getHeight() + 1);
    /**
     * Page of the current text that drawTextPage shows. Keys 2 and 8 move it in states 7 and 8;
     * paginate and drawText reset it to 0.
     */
    private static byte pageIndex;
    /**
     * Highest valid pageIndex for the current text, set by paginate.
     */
    private static byte lastPage;
    /**
     * Character index where each page of the current text starts; drawTextPage begins at
     * pageStarts[pageIndex].
     */
    private static short[] pageStarts;
    /**
     * Lines per page for the current text, derived from the box height by paginate or drawText.
     */
    private static int linesPerPage;
    /**
     * False when the text changed and its pages must be recomputed. drawTextPage runs paginate
     * once and sets it true, so each path that replaces dialogText or switches text screens clears
     * it first.
     */
    private static boolean layoutReady;
    /**
     * Main menu entries. Their order must match the cursor cases in state 6, and paint spaces them
     * by index.
     */
    private static String[] mainMenuItems = {"\u6e38\u620f\u5f00\u59cb", "\u9009\u62e9\u5173\u5361", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u9009\u9879", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Pause menu entries, matched by cursor in state 10.
     */
    private static String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u7cfb\u7edf\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Three strings read first from /w. State 7 shows them joined in order, state 8 shows only the
     * third.
     */
    private static String[] labels = new String[3];
    /**
     * Star positions for the intro scene, seeded once at intro frame 21. The first 12 lie in the
     * upper part of the screen, the last 4 lower down.
     */
    private static int[] particleX = new int[16];     //开场粒子X坐标
    private static int[] particleY = new int[16];     //开场粒子Y坐标
    /**
     * Multi-use progress counter: light position in the intro scene, loading bar length,
     * level-intro page, rise of the figure on the level-complete screen and slide offset on the
     * caught screen. Each of those states resets it when it is entered.
     */
    private static int fadeStep;  //过场与载入的进度步数
    /**
     * Image cache indexed by resource number, loaded from "/<n>.png". Indices 0..7 load at
     * startup; tile sheets 10..25 load on demand in drawIcon or drawTransformed, and loadStage
     * releases some of them per chapter.
     */
    private static Image[] images = new Image[26];//界面图像资源
    /**
     * The four intro images logo0..logo3, set to null once loading finishes.
     */
    private static Image[] backgrounds;//开场背景图像
    /**
     * In menus, a 176x208 picture pre-rendered from menuTiles. In play, a viewCols x viewRows tile
     * window that drawMap updates and paint draws at scrollX, scrollY. Setting it to null makes
     * drawMap redraw the whole window.
     */
    private static Image backBuffer;//背景图像
    /**
     * First character of the current text record. In the MSG_SHOW box, 'M', 'N', 'T' and 'S' pick
     * portraits 1 to 4, and any other value picks portrait 0.
     */
    private static char speaker;
    /**
     * Current dialog or panel text; an '&' inside it forces a line break during layout.
     */
    private static StringBuffer dialogText = new StringBuffer();
    /**
     * Row of dialogWords for the dialog in progress.
     */
    private static short dialogId;
    /**
     * Absolute text id being shown; loadWord reads it from the /w offset at dataOffsets[wordId +
     * 9].
     */
    private static short wordId;
    /**
     * True when confirm should step to the next text id of dialogId before closing; false for
     * single texts built in code.
     */
    private static boolean messageWait;
    /**
     * Intro texts for the chapter openers, indexed by level / 3 (levels 0, 3 and 6).
     */
    private static String[] messages = new String[3];
    /**
     * Captions for the second intro page, indexed by level / 3; only the openers for levels 0 and
     * 3 show one.
     */
    private static String[] caption = new String[2];
    /**
     * Animation sets read from action0.bin, indexed by the part number a Sprite keeps in
     * partIndex. Code that changes partIndex also points data at the matching entry.
     */
    static AnimationData[] sprites;
    private static Sprite player; //玩家角色
    /**
     * One sprite per chests row, with the same index; the player carries them to the door tile.
     */
    private static Sprite[] followers;//同队人物
    /**
     * One sprite per levelData row of the current level with the same index, so updateByType,
     * updateSprite and moveToward find each sprite's row by index.
     */
    private static Sprite[] mapObjects; //敌方角色
    /**
     * Sprite placed where blockMap holds 50. runScript cases 2, 4 and 5 move the carried follower
     * next to it.
     */
    private static Sprite helper;
    /**
     * Extra flying enemy created when the player picks up follower bossIndex: a part-9 diver on
     * level 5 or a part-6 chaser on level 8. Dropping that follower removes it.
     */
    private static Sprite boss; //Boss
    /**
     * Platform sprites of the current level, created from levelSpawns. The player survives on a
     * void tile only inside one of them.
     */
    private static Vector actors = new Vector(); //人物
    /**
     * Reusable depth-sort list for drawScene, emptied before and after each use.
     */
    private static Vector drawQueue = new Vector();
    // Index of the actor that caught the player; negative while nobody has.
    private static int targetIndex;
    /**
     * Pixel offset of the player's facing: (0,-3) up, (-7,0) left, (7,0) right, (0,3) down. It
     * positions effects, the drop point and the trigger probe.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Stamina cap. It is 72 normally, is raised as high as 144 by using item kind 0, and falls
     * back one unit every third frame.
     */
    private static int maxStamina = 72;
    /**
     * Current stamina. Fast moves spend it, standing and walking refill it, and at 0 the player is
     * forced into a 15-tick rest.
     */
    private static int stamina;
    /**
     * Index of the special follower in followers, chosen by a trigger or by runScript case 3; -1
     * until chosen.
     */
    private static int bossIndex;
    /*警告*/
    private static boolean alerted = false;
    /**
     * Title background, 13 rows by 11 columns of 16 px tiles, read from skip.bin.
     */
    private static byte[][] menuTiles = new byte[13][11];
    /* 关卡 */
    private static boolean[] unlocked = new boolean[9];//关卡状态标志
    /**
     * Current level 0..8. After the final level the win screen raises it to 9, which paint shows
     * as the ending.
     */
    private static int level;
    /**
     * Offsets from skip.bin. Entries 0..8 are byte offsets of each level in map.bin, and entries
     * from 9 on are offsets of text ids in /w.
     */
    private static int[] dataOffsets;
    /**
     * Visual tile numbers, 23 rows by 22 columns. 0 draws black, and n draws icon n-1 of the
     * chapter's tile sheet.
     */
    private static byte[][] backgroundMap;
    /**
     * Collision and marker layer of the same size. 0 is a void the player falls into, 2 slows
     * movement, values of 20 or more block except 100, and 20 also blocks enemy sight. 100 marks
     * the start and 50 the helper.
     */
    private static byte[][] blockMap;
    /**
     * Rows of 7 bytes: sprite set, region, tile row, tile column, x offset, y offset, and a flag.
     * Flag 0 means drawMap bakes the object into backBuffer; flag 1 means paint draws it each
     * frame.
     */
    private static byte[][] sceneObjects;//场景中的动画对象数据
    /**
     * Rows of 7 bytes: item kind, tile row, tile column, x and y pixel offsets, timer and state.
     * State 0 lies on the ground, 1 is held, 2 is falling after a swap, 3 is used up. Kinds 0 and
     * 1 can be picked up, and kind 2 makes walkers slip.
     */
    private static byte[][] grid; // 场景元素数据
    /**
     * One 5-byte row per follower: sprite set, frame row, home tile row and column, then a status.
     * Status 0 is at home, 1 dropped elsewhere and counting down to return, 2 delivered, 3 set by
     * the helper scripts, 4 hidden. The level is complete when every status is 2 or more.
     */
    private static byte[][] chests;
    /* 场景 */
    private static int viewRow;
    /**
     * First tile column of the window, 0..9 on the 22-column map.
     */
    private static int viewCol;
    /**
     * Screen x where backBuffer is drawn, -32..0 in play. A map pixel x appears on screen at x -
     * (viewCol*16 - scrollX).
     */
    private static int scrollX;
    /**
     * Screen y where backBuffer is drawn, -32..0 in play, used the same way with viewRow.
     */
    private static int scrollY;
    /**
     * Window size in tiles, 13 columns by 15 rows (208x240 px). It is larger than the 176x208
     * screen, so scrolling inside one tile needs no redraw.
     */
    private static int viewCols = 13;
    private static int viewRows = 15;
    /**
     * Camera point of the intro pan script; drawMap is called with it instead of the player
     * position.
     */
    private static int panX;
    private static int panY;
    // row and column of the start marker in the current map
    private static byte[] doorPos = new byte[2];
    /**
     * Follower being carried, or -1.
     */
    private static int activeFollower = -1;
    private static int activeItem = -1; //当前持有物(-1表示未持有)
    /**
     * One-time tip and event flags. loadStage resets slipTipShown, the menu paths that start a
     * level reset the item tips and dropScriptShown, and alarmed is set once on level 2.
     */
    private static boolean slipTipShown;
    private static boolean alarmed;
    private static boolean cornTipShown;
    private static boolean potatoTipShown;
    private static boolean dropScriptShown;
    /**
     * Ticks left of reversed directions on level 8. It is set to 50 when the diving boss hits the
     * player and counted down by updatePlayer.
     */
    private static int mirrorTimer;
    /**
     * Platform rows: pass id, sprite set, action, tile row, tile column, x offset, y offset.
     */
    private static byte[][] levelSpawns;
    /**
     * Enemy rows for each level; loadTables shows the layout.
     */
    private static byte[][][] levelData;
    /**
     * Trigger areas read from map.bin, 8 bytes each, laid out as listed below.
     */
    private static byte[][] triggers;
      	/*0  row
         1  column
         2  width in tiles
         3  height in tiles
         4  enabled 
         5  remaining uses 
         6  required pose
         7  script to start */

    static final byte MSG_NONE = 0;
    /**
     * MSG_SHOW is the bottom box with a portrait; MSG_PANEL is a plain box near the top for short
     * notices.
     */
    static final byte MSG_SHOW = 1;
    static final byte MSG_PANEL = 2;
    /**
     * Script table indexed by script id. A row {0, d} opens dialog d through the run loop, and a
     * row {1, c} runs case c of runScript.
     */
    private static byte[][] commands;
    /**
     * Dialog table: each row is {first text id, number of texts}.
     */
    private static byte[][] dialogWords;

    /**
     * Empty; leaving the suspended state is done by pressing key index 13.
     */
    protected final void showNotify() {
    }

    // Suspends the game (state 25) and remembers the playing track so it can be resumed
    protected final void hideNotify() {
        // Only the first suspension records prevState. A second hide while already in 25 would
        // otherwise store 25 and leave the resume key pointing back at suspension.
        if (GameCanvas.state != 25) {
            GameCanvas.prevState = GameCanvas.state;
        }
        GameCanvas.state = 25;
        // The playing track and its remaining plays move into nextTrack and nextPlays, so resuming
        // can request them again. stopMusic then clears currentTrack.
        if (GameCanvas.currentTrack != -1) {
            GameCanvas.nextTrack = GameCanvas.currentTrack;
            GameCanvas.nextPlays = GameCanvas.playsLeft;
            this.stopMusic();
        }
    }

    /**
     * Creates and realizes a MIDI player for each empty slot of players.
     */
    void loadMusic() {
        try {
            // Slots that already hold a player are kept, so calling again only recreates missing
            // ones. The first failure ends the loop and leaves the later slots null.
            for (int i = 0; i < GameCanvas.players.length; ++i) {
                if (GameCanvas.players[i] == null) {
                    final String name = "/au" + i + ".mid";
                    // The leading slash resolves the name from the root of the classpath.
                    GameCanvas.players[i] = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
                    GameCanvas.players[i].realize();
                }
            }
        } catch (MediaException ex) {
            System.out.println("media load error :" + ex.toString());
        } catch (IOException ex) {
            System.out.println("load medias error" + ex.toString());
        }
    }

    /**
     * Only records the request. updateMusic starts it, at the earliest in the next loop pass whose
     * state is above 3 and not 25.
     */
    void setNextTrack(final int track, final int plays) {
        GameCanvas.nextTrack = track;
        GameCanvas.nextPlays = plays;
    }

    /**
     * Plays the requested track. nextPlays is a play count: -1 repeats forever, because the count
     * is decremented only while positive and the track restarts whenever the count is nonzero.
     * With setNextTrack(1, 1) the track starts once with the count dropping to 0. When it ends and
     * leaves the started state, the count is 0, so both currentTrack and nextTrack return to -1.
     */
    void updateMusic() {
        if (GameCanvas.musicEnabled) {
            // The wanted track is already playing, so nothing is restarted.
            if (GameCanvas.currentTrack == GameCanvas.nextTrack && GameCanvas.currentTrack != -1 && GameCanvas.players[GameCanvas.currentTrack].getState() == Player.STARTED) {
                return;
            }
            // In play with nothing playing or requested, track 0 is requested with an endless
            // count and started on the next call.
            if (GameCanvas.state == 20 && GameCanvas.currentTrack == -1 && GameCanvas.nextTrack == -1) {
                this.setNextTrack(0, -1);
                return;
            }
            try {
                // A new request stops the old track first, then the request's count becomes
                // playsLeft.
                if (GameCanvas.currentTrack != GameCanvas.nextTrack) {
                    if (GameCanvas.currentTrack != -1) {
                        this.stopMusic();
                    }
                    GameCanvas.currentTrack = GameCanvas.nextTrack;
                    GameCanvas.playsLeft = GameCanvas.nextPlays;
                }
                if (GameCanvas.currentTrack != -1) {
                    // The host may close a player at its track's end, and a
                    // closed player cannot start again, so it is dropped and made anew.
                    if (GameCanvas.players[GameCanvas.currentTrack] != null && GameCanvas.players[GameCanvas.currentTrack].getState() == Player.CLOSED) {
                        GameCanvas.players[GameCanvas.currentTrack] = null;
                    }
                    if (GameCanvas.players[GameCanvas.currentTrack] == null) {
                        this.loadMusic();
                    }
                    // A nonzero count restarts the track from position 0. The first check returns
                    // while the player is started, so a running track is not restarted; an ended
                    // one restarts only while plays remain. Example: setNextTrack(2, 1) starts
                    // track 2 and drops playsLeft to 0, so after it ends the next call clears both
                    // track fields.
                    if (GameCanvas.playsLeft != 0) {
                        GameCanvas.players[GameCanvas.currentTrack].realize();
                        GameCanvas.players[GameCanvas.currentTrack].prefetch();
                        GameCanvas.players[GameCanvas.currentTrack].start();
                        GameCanvas.players[GameCanvas.currentTrack].setMediaTime(0L);
                        ((VolumeControl) GameCanvas.players[GameCanvas.currentTrack].getControl("VolumeControl")).setLevel(GameCanvas.volume);
                    } else {
                        GameCanvas.currentTrack = -1;
                        GameCanvas.nextTrack = -1;
                    }
                    // Only positive counts are decremented, which keeps a count of -1 looping.
                    if (GameCanvas.playsLeft > 0) {
                        --GameCanvas.playsLeft;
                    }
                }
            } catch (MediaException ex) {}
        }
    }

    /**
     * Stops the current track if it is playing. currentTrack becomes -1 even when the player had
     * already stopped, so the next updateMusic sees a change and starts nextTrack.
     */
    void stopMusic() {
        try {
            if (GameCanvas.currentTrack != -1 && GameCanvas.players[GameCanvas.currentTrack].getState() == Player.STARTED) {
                GameCanvas.players[GameCanvas.currentTrack].stop();
            }
            GameCanvas.currentTrack = -1;
        } catch (MediaException ex) {}
    }

    /**
     * Game loop. Each pass runs music, the frame counter and the update for the current state,
     * picks music after a state change, then calls endFrame, repaint and serviceRepaints before
     * sleeping the rest of 100 ms.
     */
    @Override
    public void run() {
        // The loop runs while quitting is false. Setting it to true ends the game.
        GameCanvas.quitting = false;
        GameCanvas.frame = 0;
        // The intro images are loaded before state 1 because paint draws them from the first intro
        // frame on.
        this.loadLogos();
        GameCanvas.state = 1;
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            while (!GameCanvas.quitting) {
                final long currentTimeMillis = System.currentTimeMillis();
                // Music is kept silent through the intro, loading and music prompt (states 1 to
                // 3), and while suspended.
                if (GameCanvas.state > 3 && GameCanvas.state != 25) {
                    this.updateMusic();
                }
                // The counter is frozen while suspended, so timed animations resume where they
                // stopped.
                if (GameCanvas.state != 25) {
                    ++GameCanvas.frame;
                    if (GameCanvas.frame == 4096) {
                        GameCanvas.frame = 0;
                    }
                }
                // Kept to notice a state change made by the update below, which selects the new
                // music.
                final byte stateBefore = GameCanvas.state;
                switch (GameCanvas.state) {
                    // Loading: updateLoading advances the bar and does all loading on its last
                    // step.
                    case 2: {
                        this.updateLoading();
                        break;
                    }
                    // Play update order: pause and suspend keys, the pause menu, dialog paging,
                    // then either the running script or trigger checks, then the player, then
                    // enemies and the win check, and finally followers, dropped items and
                    // platforms.
                    case 20: {
                        // Star key: toggles the display of enemy sight areas.
                        if (this.getKeyState((byte) 10) == 1) {
                            this.paused = !this.paused;
                        }
                        // Right soft key: suspends like hideNotify and saves the track for
                        // resuming.
                        if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.prevState = GameCanvas.state;
                            GameCanvas.state = 25;
                            if (GameCanvas.currentTrack != -1) {
                                GameCanvas.nextTrack = GameCanvas.currentTrack;
                                GameCanvas.nextPlays = GameCanvas.playsLeft;
                                this.stopMusic();
                            }
                            break;
                        }
                        // Left soft key: opens the pause menu with the first entry selected.
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.cursor = 0;
                            GameCanvas.state = 10;
                            break;
                        }
                        // Confirm first turns pages, then steps through the dialog's remaining
                        // text ids, then closes the box. clearAllKeys drops every other key this
                        // frame, so the player cannot act while text shows.
                        if (GameCanvas.dialogState != MSG_NONE) {
                            if (this.getKeyState((byte) 5) == 1) {
                                if (GameCanvas.pageIndex < GameCanvas.lastPage) {
                                    ++GameCanvas.pageIndex;
                                } else if (GameCanvas.dialogState == MSG_SHOW && GameCanvas.messageWait && GameCanvas.wordId + 1 < GameCanvas.dialogWords[GameCanvas.dialogId][0] + GameCanvas.dialogWords[GameCanvas.dialogId][1]) {
                                    ++GameCanvas.wordId;
                                    this.loadWord(GameCanvas.wordId);
                                } else {
                                    // Closing the box moves a waiting script from its odd phase to
                                    // the following even phase.
                                    GameCanvas.dialogState = MSG_NONE;
                                    if (GameCanvas.scriptActive) {
                                        ++GameCanvas.scriptStep;
                                    }
                                }
                            }
                            this.clearAllKeys();
                        }
                        if (GameCanvas.scriptActive) {
                            // Dialog-only scripts: phase 0 opens dialog commands[id][1] at its
                            // first text, phase 1 waits for the player to close it, phase 2 ends
                            // the script.
                            if (GameCanvas.commands[GameCanvas.scriptId][0] == 0) {
                                if (GameCanvas.scriptStep == 0) {
                                    GameCanvas.dialogState = MSG_SHOW;
                                    GameCanvas.messageWait = true;
                                    GameCanvas.dialogId = GameCanvas.commands[GameCanvas.scriptId][1];
                                    GameCanvas.wordId = GameCanvas.dialogWords[GameCanvas.dialogId][0];
                                    this.loadWord(GameCanvas.wordId);
                                    GameCanvas.scriptStep = 1;
                                } else if (GameCanvas.scriptStep == 2) {
                                    this.clearScript();
                                }
                            } else {
                                this.runScript();
                            }
                            // Player keys are dropped during scripts; the player sprite is still
                            // updated below.
                            this.clearAllKeys();
                        } else {
                            // Triggers are only checked when no script runs, so a trigger cannot
                            // restart the script it started.
                            this.checkTriggers();
                        }
                        // The player update runs before enemies and may switch the state to 22
                        // (caught or fell).
                        this.updatePlayer();
                        // Enemies freeze during the item pose (player animation 32), after a state
                        // change in this frame and while a text box is open.
                        if (GameCanvas.player.frameIndex != 32 && GameCanvas.state == 20 && GameCanvas.dialogState == MSG_NONE) {
                            for (int i = 0; i < GameCanvas.mapObjects.length; ++i) {
                                this.updateByType(i);
                            }
                            // The level-5 flyer reuses moveChaser; index -1 tells it that it is
                            // not a mapObjects entry.
                            if (GameCanvas.boss != null && GameCanvas.level == 5) {
                                this.moveChaser(GameCanvas.boss, -1);
                            } else if (GameCanvas.boss != null && GameCanvas.level == 8) {
                                if (GameCanvas.boss.flags > 0) {
                                    --GameCanvas.boss.flags;
                                    // When the dive timer of 5 ends, the boss goes back to
                                    // following with another 5 ticks before it may dive again.
                                    if (GameCanvas.boss.flags <= 0 && GameCanvas.boss.extra[4] == 1) {
                                        GameCanvas.boss.extra[4] = 2;
                                        GameCanvas.boss.flags = 5;
                                    }
                                }
                                // While following, the boss hovers at a height of 55..65 px and
                                // moves 3 px per axis toward the player each tick. It dives once
                                // it is within 10 px on both axes and its timer has run out.
                                if (GameCanvas.boss.extra[4] == 2) {
                                    GameCanvas.boss.advance(1, true);
                                    GameCanvas.boss.extra[10] = (byte) (60 + this.randomBetween(-5, 5));
                                    if (GameCanvas.boss.flags <= 0 && Math.abs(GameCanvas.player.x - GameCanvas.boss.x) < 10 && Math.abs(GameCanvas.player.y - GameCanvas.boss.y) < 10) {
                                        GameCanvas.boss.flags = 5;
                                        GameCanvas.boss.extra[4] = 1;
                                    } else {
                                        final int step = 3;
                                        if (GameCanvas.boss.x >= GameCanvas.player.x) {
                                            GameCanvas.boss.x -= step;
                                        } else {
                                            GameCanvas.boss.x += step;
                                        }
                                        if (GameCanvas.boss.y >= GameCanvas.player.y) {
                                            GameCanvas.boss.y -= step;
                                        } else {
                                            GameCanvas.boss.y += step;
                                        }
                                    }
                                } else if (GameCanvas.boss.extra[4] == 1) {
                                    // A dive lowers the height 8 px per tick, not below 5.
                                    GameCanvas.boss.extra[10] -= 8;
                                    if (GameCanvas.boss.extra[10] < 5) {
                                        GameCanvas.boss.extra[10] = 5;
                                    }
                                    // The hit test raises the boss's box by its current height. A
                                    // hit reverses the player's directions for 50 ticks, adds a
                                    // hit effect above the player and sends the boss back to
                                    // following with 30 ticks before the next dive.
                                    if (Math.abs(GameCanvas.player.x - GameCanvas.boss.x) < 16 && Math.abs(GameCanvas.player.y - GameCanvas.boss.y) < 16 && this.rectsOverlap(GameCanvas.player.x, GameCanvas.player.y, GameCanvas.player.getRangeLow(), GameCanvas.boss.x, GameCanvas.boss.y - GameCanvas.boss.extra[10], GameCanvas.boss.getRangeHigh())) {
                                        GameCanvas.mirrorTimer = 50;
                                        GameCanvas.boss.flags = 30;
                                        GameCanvas.boss.extra[4] = 2;
                                        GameCanvas.player.next = new Sprite(1);
                                        GameCanvas.player.next.setFrame(Constants.SPRITE_ANIMATED, 9);
                                        GameCanvas.player.next.setPosition(GameCanvas.player.x, GameCanvas.player.y - 20);
                                    }
                                }
                            }
                            // The level is complete when every follower row has status 2 or more;
                            // a status of 3 set by the helper scripts also counts.
                            boolean allDelivered = true;
                            for (int j = 0; j < GameCanvas.chests.length; ++j) {
                                if (GameCanvas.chests[j][4] < 2) {
                                    allDelivered = false;
                                    break;
                                }
                            }
                            // On completion the next level is unlocked and saved at once, so
                            // quitting during the win screen keeps it.
                            if (allDelivered) {
                                GameCanvas.state = 21;
                                // unlocked has 9 entries, so the last level (8) has no next level to
                                // unlock.
                                if (GameCanvas.level < 8) {
                                    GameCanvas.unlocked[GameCanvas.level + 1] = true;
                                }
                                this.saveUnlocks();
                                // Animation 32 plays first in state 21, and the win panel appears
                                // once it has finished.
                                GameCanvas.player.setFrame(Constants.SPRITE_ANIMATED, 32);
                            }
                        }
                        // The state may have changed to 21 or 22 above; the rest of the play
                        // update is skipped then.
                        if (GameCanvas.state != 20) {
                            break;
                        }
                        // Follower upkeep, run backward and stopped while a script runs.
                        for (int k = GameCanvas.followers.length - 1; k >= 0 && !GameCanvas.scriptActive; --k) {
                            // A part-6 animation-1 effect on a follower plays once and is dropped
                            // when finished. If that follower is the boss follower and is still
                            // transformed, a remark from speaker 'Z' opens.
                            if (GameCanvas.followers[k].next != null && GameCanvas.followers[k].next.partIndex == 6) {
                                if (GameCanvas.followers[k].next.kind == Constants.SPRITE_ANIMATED && GameCanvas.followers[k].next.frameIndex == 1) {
                                    if (GameCanvas.followers[k].next.finished) {
                                        GameCanvas.followers[k].next = null;
                                        if (k == GameCanvas.bossIndex && GameCanvas.followers[k].partIndex == 6) {
                                            GameCanvas.dialogState = MSG_SHOW;
                                            GameCanvas.speaker = 'Z';
                                            GameCanvas.messageWait = false;
                                            GameCanvas.layoutReady = false;
                                            GameCanvas.dialogText.delete(0, GameCanvas.dialogText.length()).append("\u8be5\u6b7b\u7684\u7334\u5b50\uff0c\u4ee5\u4e3a\u6211\u4e0d\u77e5\u9053\u5417\uff0c\u770b\u6211\u627e\u5230\u5e08\u7236\u597d\u597d\u5904\u7f5a\u4f60");
                                        }
                                    } else {
                                        GameCanvas.followers[k].next.advance(1, false);
                                    }
                                }
                            }
                            // Level 2 after the alarm: every 80 frames, while the boss follower is
                            // being carried and is not yet transformed, it turns into part 6 and
                            // the transformation effect plays behind the player.
                            if (GameCanvas.level == 2 && GameCanvas.alarmed && GameCanvas.bossIndex == GameCanvas.activeFollower && GameCanvas.activeFollower == k && GameCanvas.frame % 80 == 0 && GameCanvas.followers[k].partIndex != 6) {
                                GameCanvas.followers[k].partIndex = 6;
                                GameCanvas.followers[k].data = GameCanvas.sprites[GameCanvas.followers[GameCanvas.bossIndex].partIndex];
                                GameCanvas.followers[k].setFrame(Constants.SPRITE_FRAME, 6);
                                GameCanvas.followers[GameCanvas.bossIndex].next = new Sprite(6);
                                GameCanvas.followers[GameCanvas.bossIndex].next.setFrame(Constants.SPRITE_ANIMATED, 1);
                                GameCanvas.followers[GameCanvas.bossIndex].next.setPosition(GameCanvas.player.x - GameCanvas.offsetX, GameCanvas.player.y - GameCanvas.offsetY);
                            }
                            // A dropped follower (status 1) counts down from the 40 set by
                            // updateFollowers, then jumps back to the centre of its home tile and
                            // becomes ready again.
                            if (GameCanvas.chests[k][4] == 1) {
                                --GameCanvas.followers[k].flags;
                                if (GameCanvas.followers[k].flags <= 0) {
                                    GameCanvas.chests[k][4] = 0;
                                    GameCanvas.followers[k].flags = 0;
                                    GameCanvas.followers[k].setPosition(GameCanvas.chests[k][3] * 16 + 8, GameCanvas.chests[k][2] * 16 + 8);
                                }
                            } else if (GameCanvas.chests[k][4] == 3) {
                                // Status 3 followers, set by the helper scripts, only keep
                                // animating.
                                GameCanvas.followers[k].advance(1, true);
                            }
                        }
                        // Falling items, only while no text box is open. A swapped-out item starts
                        // two rows above the new pick-up with timer 5 and moves 1 px left and 4 px
                        // down per tick. After 5 ticks it has moved 20 px down and 5 px left, then
                        // it snaps to the tile.
                        if (GameCanvas.grid != null) {
                            for (int l = GameCanvas.grid.length - 1; l >= 0 && GameCanvas.dialogState == MSG_NONE; --l) {
                                if (GameCanvas.grid[l][5] > 0) {
                                    --GameCanvas.grid[l][5];
                                    if (GameCanvas.grid[l][6] == 2) {
                                        --GameCanvas.grid[l][3];
                                        GameCanvas.grid[l][4] += 4;
                                        if (GameCanvas.grid[l][5] == 0) {
                                            // It lands two rows lower only if row + 2 is inside
                                            // the map and that tile is below 10. Its timer is then
                                            // set to 10, and since moveActor skips items with a
                                            // nonzero timer, it cannot be picked up again for 10
                                            // ticks.
                                            if (GameCanvas.grid[l][1] < 21 && GameCanvas.blockMap[GameCanvas.grid[l][1] + 2][GameCanvas.grid[l][2]] < 10) {
                                                GameCanvas.grid[l][1] += 2;
                                            }
                                            GameCanvas.grid[l][3] = 0;
                                            GameCanvas.grid[l][4] = 0;
                                            GameCanvas.grid[l][6] = 0;
                                            GameCanvas.grid[l][5] = 10;
                                        }
                                    }
                                }
                            }
                        }
                        // Player tile, used below to see whether the player stands over a void.
                        final int y = GameCanvas.player.y / 16;
                        final int x = GameCanvas.player.x / 16;
                        for (int index = 0; index < GameCanvas.actors.size(); ++index) {
                            final Sprite actor = (Sprite) GameCanvas.actors.elementAt(index);
                            // Platforms in animation 1 step their animation by -1, 0 or 1 every
                            // fifth frame, otherwise by 1.
                            if (actor.partIndex == 7 && actor.frameIndex == 1) {
                                int step = 1;
                                if (GameCanvas.frame % 5 == 0) {
                                    step = this.randomBetween(-1, 1);
                                }
                                actor.advance(step, true);
                            } else {
                                actor.advance(1, true);
                            }
                            // A platform in animation 2 or later counts the ticks the player
                            // spends inside its lower box over a void tile. After more than 30
                            // such ticks it is removed, and the player falls on the next update;
                            // the count resets as soon as the player leaves.
                            if (GameCanvas.dialogState == MSG_NONE && actor.partIndex == 7 && actor.frameIndex >= 2) {
                                if (GameCanvas.blockMap[y][x] == 0 && this.pointInRect(GameCanvas.player.x, GameCanvas.player.y, actor.x, actor.y, actor.getRangeLow())) {
                                    ++actor.flags;
                                } else {
                                    actor.flags = 0;
                                }
                                if (actor.flags > 30) {
                                    // Removing from the Vector shifts later actors down, so the
                                    // index is stepped back to avoid skipping one.
                                    GameCanvas.actors.removeElement(actor);
                                    // The next actor has moved into this slot.
                                    --index;
                                }
                            }
                        }
                        break;
                    }
                    // Level complete: plays the player's animation 32, then shows the win panel
                    // until confirm.
                    case 21: {
                        // Animation 32 is played without looping and its end is detected through
                        // finished; fadeStep starts the rise from 0.
                        if (GameCanvas.player.frameIndex == 32) {
                            if (GameCanvas.player.finished) {
                                GameCanvas.player.setFrame(Constants.SPRITE_ANIMATED, 24);
                                GameCanvas.fadeStep = 0;
                                break;
                            }
                            GameCanvas.player.advance(1, false);
                            break;
                        }
                        ++GameCanvas.fadeStep;
                        // The figure rises 3 px per tick from y 135. At fadeStep 19, 135 - 57 = 78
                        // is below 80, so the counter restarts and the figure loops between y 135
                        // and 81.
                        if (135 - GameCanvas.fadeStep * 3 < 80) {
                            GameCanvas.fadeStep = 0;
                        }
                        if (this.getKeyState((byte) 5) == 1) {
                            // Confirm moves on. Levels 1..8 go to the intro state 5. Level 9 stays
                            // in state 21, which paint shows as the ending, and the next confirm
                            // raises it to 10 and returns to the main menu.
                            ++GameCanvas.level;
                            if (GameCanvas.level < 9) {
                                GameCanvas.fadeStep = 0;
                                GameCanvas.state = 5;
                                break;
                            }
                            if (GameCanvas.level > 9) {
                                GameCanvas.state = 6;
                                GameCanvas.cursor = 0;
                                GameCanvas.returnToMenu = false;
                            }
                        }
                        break;
                    }
                    // Suspended: key index 13 restores prevState and requests the saved track
                    // again.
                    case 25: {
                        if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.state = GameCanvas.prevState;
                            if (GameCanvas.nextTrack != -1) {
                                this.setNextTrack(GameCanvas.nextTrack, GameCanvas.nextPlays);
                            }
                        }
                        break;
                    }
                    // Caught or fell. While targetIndex is non-negative the catch animation plays;
                    // afterwards the retry panel waits for a choice.
                    case 22: {
                        if (GameCanvas.targetIndex >= 0) {
                            // On levels 0-2 and 6-8 the effect's flags count down the animation,
                            // with the effect advancing every other frame and the catcher every
                            // frame.
                            if ((GameCanvas.level <= 2 || GameCanvas.level >= 6) && GameCanvas.player.next != null && GameCanvas.player.next.flags > 0) {
                                if (GameCanvas.frame % 2 == 0) {
                                    GameCanvas.player.next.advance(1, true);
                                }
                                GameCanvas.mapObjects[GameCanvas.targetIndex].advance(1, true);
                                --GameCanvas.player.next.flags;
                                if (GameCanvas.player.next.flags <= 0) {
                                    GameCanvas.player.next = null;
                                    GameCanvas.fadeStep = 0;
                                    GameCanvas.targetIndex = -1;
                                }
                                break;
                            } else if (GameCanvas.level >= 3 && GameCanvas.level <= 5) {
                                // On levels 3-5 the fall animation (part 9, animation 21) plays to
                                // its end; any other effect just counts down its flags.
                                if (GameCanvas.player.next.partIndex == 9 && GameCanvas.player.next.kind == Constants.SPRITE_ANIMATED && GameCanvas.player.next.frameIndex == 21) {
                                    if (GameCanvas.player.next.finished) {
                                        GameCanvas.player.next = null;
                                        GameCanvas.fadeStep = 0;
                                        GameCanvas.targetIndex = -1;
                                        break;
                                    }
                                    GameCanvas.player.next.advance(1, false);
                                    break;
                                } else {
                                    --GameCanvas.player.next.flags;
                                    if (GameCanvas.player.next.flags <= 0) {
                                        GameCanvas.player.next = null;
                                        GameCanvas.fadeStep = 0;
                                        GameCanvas.targetIndex = -1;
                                    }
                                    break;
                                }
                            } else {
                                // Other combinations end the catch phase at once.
                                GameCanvas.targetIndex = -1;
                                break;
                            }
                        } else {
                            // Retry panel: fadeStep slides the panel sprites 2 px per tick and
                            // restarts after 166.
                            GameCanvas.fadeStep += 2;
                            if (GameCanvas.fadeStep > 166) {
                                GameCanvas.fadeStep = 0;
                            }
                            // Confirm or the left soft key retries the level.
                            if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                                // A full snapshot restores followers, items and triggers. The
                                // player, stamina and enemies are rebuilt exactly as loadStage
                                // builds them, and the player is placed on the door tile.
                                if (this.loadRecord()) {
                                    GameCanvas.player.setFrame(Constants.SPRITE_ANIMATED, 24);
                                    GameCanvas.player.setPosition(16 * GameCanvas.doorPos[1] + 8, 16 * GameCanvas.doorPos[0] + 8);
                                    GameCanvas.player.next = null;
                                    GameCanvas.maxStamina = 72;
                                    GameCanvas.stamina = GameCanvas.maxStamina;
                                    // A null backBuffer makes the drawMap call below redraw the
                                    // whole window.
                                    GameCanvas.backBuffer = null;
                                    GameCanvas.boss = null;
                                    GameCanvas.mirrorTimer = 0;
                                    if (GameCanvas.activeFollower >= 0) {
                                        GameCanvas.activeFollower = -1;
                                    }
                                    // Same sprite-set mapping as in loadStage: type 0 is part 5, 1
                                    // is 14, 2 and 3 are 15, 4 to 6 are 9, 7 is 12.
                                    final int length = GameCanvas.levelData[GameCanvas.level].length;
                                    if (length > 0) {
                                        GameCanvas.mapObjects = new Sprite[length];
                                        for (int i = 0; i < length; ++i) {
                                            switch (GameCanvas.levelData[GameCanvas.level][i][0]) {
                                                case 0: {
                                                    GameCanvas.mapObjects[i] = new Sprite(5);
                                                    break;
                                                }
                                                case 1: {
                                                    GameCanvas.mapObjects[i] = new Sprite(14);
                                                    break;
                                                }
                                                case 2:
                                                case 3: {
                                                    GameCanvas.mapObjects[i] = new Sprite(15);
                                                    break;
                                                }
                                                case 4:
                                                case 5:
                                                case 6: {
                                                    GameCanvas.mapObjects[i] = new Sprite(9);
                                                    break;
                                                }
                                                case 7: {
                                                    GameCanvas.mapObjects[i] = new Sprite(12);
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            GameCanvas.mapObjects[i].setFrame(Constants.SPRITE_ANIMATED, GameCanvas.levelData[GameCanvas.level][i][2]);
                                            GameCanvas.mapObjects[i].elapsed = GameCanvas.mapObjects[i].frameIndex;
                                            GameCanvas.mapObjects[i].setPosition(GameCanvas.levelData[GameCanvas.level][i][5] * 16 + 8, GameCanvas.levelData[GameCanvas.level][i][4] * 16 + 8);
                                            // setUp true rebuilds each enemy's path state from its
                                            // levelData row.
                                            this.updateSprite(i, true);
                                        }
                                    }
                                    this.drawMap(GameCanvas.level, GameCanvas.player.x, GameCanvas.player.y);
                                } else {
                                    // Without a snapshot the level reloads from map.bin; newgame
                                    // false skips the intro pan script.
                                    this.loadStage(GameCanvas.level, false);
                                }
                                GameCanvas.state = 20;
                                break;
                            } else if (this.getKeyState((byte) 13) == 1) {
                                // The right soft key leaves for the main menu.
                                GameCanvas.state = 6;
                                GameCanvas.cursor = 0;
                                GameCanvas.returnToMenu = false;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    // Help and about screens: keys 2 and 8 turn pages within 0..lastPage, and the
                    // left soft key returns to the main menu.
                    case 7:
                    case 8: {
                        // pageIndex runs from 0 to lastPage, the last page index
                        // here.
                        if (this.getKeyState(KEY_NUM8) == 1 && GameCanvas.pageIndex < GameCanvas.lastPage) {
                            ++GameCanvas.pageIndex;
                        }
                        if (this.getKeyState(KEY_NUM2) == 1 && GameCanvas.pageIndex > 0) {
                            --GameCanvas.pageIndex;
                        }
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.state = 6;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        break;
                    }
                    // Music prompt: the left soft key turns music on, the right soft key turns it
                    // off, and both lead to the press-any-key screen.
                    case 3: {
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.musicEnabled = true;
                            GameCanvas.state = 4;
                            GameCanvas.cursor = 0;
                            break;
                        } else if (this.getKeyState((byte) 13) == 1) {
                            // Music off is stored before any track was ever started, since
                            // updateMusic is not called before state 4.
                            GameCanvas.musicEnabled = false;
                            GameCanvas.state = 4;
                            GameCanvas.cursor = 0;
                            break;
                        } else {
                            break;
                        }
                    }
                    // Pause menu: keys 2 and 8 move the cursor and wrap at both ends.
                    case 10: {
                        if (this.getKeyState(KEY_NUM2) == 1) {
                            --GameCanvas.cursor;
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = (byte) (GameCanvas.pauseMenuItems.length - 1);
                            }
                        }
                        if (this.getKeyState(KEY_NUM8) == 1) {
                            ++GameCanvas.cursor;
                            if (GameCanvas.cursor >= GameCanvas.pauseMenuItems.length) {
                                GameCanvas.cursor = 0;
                            }
                        }
                        // Entry 0 resumes play, entry 1 opens the main menu with returnToMenu set
                        // so key 13 can come back, entry 2 ends the loop.
                        if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                            switch (GameCanvas.cursor) {
                                case 0: {
                                    GameCanvas.state = 20;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.returnToMenu = true;
                                    GameCanvas.state = 6;
                                    GameCanvas.cursor = 0;
                                    break;
                                }
                                case 2: {
                                    // Setting quitting ends the main loop, which then quits.
                                    GameCanvas.quitting = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // The right soft key also resumes play.
                        if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.state = 20;
                            break;
                        }
                        break;
                    }
                    // Options: the else-if chain handles one key per frame. Cursor 0 is the sound
                    // switch, cursor 1 the volume, and keys 4 and 6 change the selected one.
                    case 9: {
                        boolean volumeChanged = false;
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.state = 6;
                            GameCanvas.cursor = 0;
                        } else if (this.getKeyState(KEY_NUM2) == 1) {
                            --GameCanvas.cursor;
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = 1;
                            }
                        } else if (this.getKeyState(KEY_NUM8) == 1) {
                            ++GameCanvas.cursor;
                            if (GameCanvas.cursor > 1) {
                                GameCanvas.cursor = 0;
                            }
                        } else if (this.getKeyState(KEY_NUM4) == 1) {
                            if (GameCanvas.cursor == 0) {
                                GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                            } else {
                                volumeChanged = true;
                                // Volume down: 30 becomes 20, 20 drops to 10 and is then forced to
                                // 0.
                                GameCanvas.volume -= 10;
                                if (GameCanvas.volume < 15) {
                                    GameCanvas.volume = 0;
                                }
                            }
                        } else if (this.getKeyState(KEY_NUM6) == 1) {
                            if (GameCanvas.cursor == 0) {
                                GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                            } else {
                                volumeChanged = true;
                                // Volume up, capped at 100. From 0 it goes to 10, which is then
                                // lifted to 20, so the level never rests at 10.
                                GameCanvas.volume += 10;
                                if (GameCanvas.volume > 100) {
                                    GameCanvas.volume = 100;
                                }
                                if (GameCanvas.volume < 15) {
                                    GameCanvas.volume = 20;
                                }
                            }
                        }
                        // A volume change applies to a track that is playing now; with sound off,
                        // any playing track is stopped each frame.
                        if (GameCanvas.musicEnabled) {
                            if (GameCanvas.currentTrack != -1 && volumeChanged && GameCanvas.players[GameCanvas.currentTrack].getState() == Player.STARTED) {
                                ((VolumeControl) GameCanvas.players[GameCanvas.currentTrack].getControl("VolumeControl")).setLevel(GameCanvas.volume);
                            }
                            break;
                        }
                        this.stopMusic();
                        break;
                    }
                    // Level select: confirm on an unlocked level resets the one-time tips and
                    // opens that level's intro.
                    case 26: {
                        if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                            // Locked levels ignore confirm.
                            if (GameCanvas.unlocked[GameCanvas.cursor]) {
                                GameCanvas.cornTipShown = false;
                                GameCanvas.potatoTipShown = false;
                                GameCanvas.dropScriptShown = false;
                                GameCanvas.level = GameCanvas.cursor;
                                GameCanvas.fadeStep = 0;
                                GameCanvas.state = 5;
                                break;
                            } else {
                                break;
                            }
                        } else if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.cursor = 0;
                            GameCanvas.state = 6;
                            break;
                        } else if (this.getKeyState(KEY_NUM2) == 1 && GameCanvas.cursor - 3 >= 0 && GameCanvas.unlocked[GameCanvas.cursor - 3]) {
                            // The cursor moves one row (3 levels) or one column at a time and only
                            // onto unlocked levels, so it never rests on a locked one.
                            GameCanvas.cursor -= 3;
                            break;
                        } else if (this.getKeyState(KEY_NUM8) == 1 && GameCanvas.cursor + 3 < 9 && GameCanvas.unlocked[GameCanvas.cursor + 3]) {
                            GameCanvas.cursor += 3;
                            break;
                        } else if (this.getKeyState(KEY_NUM4) == 1 && GameCanvas.cursor - 1 >= 0 && GameCanvas.unlocked[GameCanvas.cursor - 1]) {
                            --GameCanvas.cursor;
                            break;
                        } else {
                            if (this.getKeyState(KEY_NUM6) == 1 && GameCanvas.cursor + 1 < 9 && GameCanvas.unlocked[GameCanvas.cursor + 1]) {
                                ++GameCanvas.cursor;
                                break;
                            }
                            break;
                        }
                    }
                    // Main menu: keys 2 and 8 move the cursor and wrap over the six entries.
                    case 6: {
                        if (this.getKeyState(KEY_NUM2) == 1) {
                            --GameCanvas.cursor;
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = (byte) (GameCanvas.mainMenuItems.length - 1);
                            }
                        }
                        if (this.getKeyState(KEY_NUM8) == 1) {
                            ++GameCanvas.cursor;
                            if (GameCanvas.cursor >= GameCanvas.mainMenuItems.length) {
                                GameCanvas.cursor = 0;
                            }
                        }
                        if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                            switch (GameCanvas.cursor) {
                                // New game: starts at level 0 with the one-time tips reset.
                                case 0: {
                                    GameCanvas.cornTipShown = false;
                                    GameCanvas.potatoTipShown = false;
                                    GameCanvas.dropScriptShown = false;
                                    GameCanvas.level = 0;
                                    GameCanvas.fadeStep = 0;
                                    GameCanvas.state = 5;
                                    break;
                                }
                                // Opens level select with the cursor on level 0.
                                case 1: {
                                    GameCanvas.state = 26;
                                    GameCanvas.cursor = 0;
                                    break;
                                }
                                // Help text screen; clearing layoutReady makes it paginate again.
                                case 2: {
                                    GameCanvas.layoutReady = false;
                                    GameCanvas.state = 7;
                                    break;
                                }
                                case 3: {
                                    GameCanvas.state = 9;
                                    GameCanvas.cursor = 0;
                                    break;
                                }
                                // About screen, showing only the third label.
                                case 4: {
                                    GameCanvas.layoutReady = false;
                                    GameCanvas.state = 8;
                                    break;
                                }
                                // Ends the run loop, which then calls Game.instance.quit().
                                case 5: {
                                    GameCanvas.quitting = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // After a trip from the pause menu, the right soft key goes back there.
                        if (GameCanvas.returnToMenu && this.getKeyState((byte) 13) == 1) {
                            GameCanvas.state = 10;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        break;
                    }
                    // Any fresh key press leaves the title; the prompt image images[2] is released
                    // first, as the main menu does not draw it.
                    case 4: {
                        if (this.isAnyPressed()) {
                            GameCanvas.images[2] = null;
                            GameCanvas.state = 6;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Only the chapter openers (levels 0, 3 and 6) show the intro pages; other
                        // levels load at once.
                        if (GameCanvas.level != 0 && GameCanvas.level != 3 && GameCanvas.level != 6) {
                            this.loadStage(GameCanvas.level, true);
                            GameCanvas.state = 20;
                            break;
                        }
                        // fadeStep runs 0..4 by itself, one step per pass, and then waits for
                        // confirm to reach 6 and 7.
                        if (GameCanvas.fadeStep < 5) {
                            ++GameCanvas.fadeStep;
                        } else if (this.getKeyState((byte) 5) == 1) {
                            ++GameCanvas.fadeStep;
                        }
                        // Level 6 has no caption page, so it starts at 6; the others start at 7.
                        if (GameCanvas.fadeStep >= 7 || (GameCanvas.fadeStep >= 6 && GameCanvas.level == 6)) {
                            this.loadStage(GameCanvas.level, true);
                            GameCanvas.state = 20;
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Pick the music for the new state after a state change
                if (stateBefore != GameCanvas.state && stateBefore != 25 && GameCanvas.state != 25) {
                    switch (GameCanvas.state) {
                        case 22: {
                            this.setNextTrack(2, 1);
                            break;
                        }
                        case 21: {
                            this.setNextTrack(1, 1);
                            break;
                        }
                        default: {
                            this.setNextTrack(0, -1);
                            break;
                        }
                    }
                }
                // endFrame runs after the update has read this frame's keys and before painting,
                // so the next pass sees the new key values.
                this.endFrame();
                this.repaint();
                this.serviceRepaints();
                // If the pass took 100 ms or more the next one starts at once; otherwise the loop
                // sleeps for the rest of the 100 ms.
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed >= 100L) {
                    continue;
                }
                Thread.sleep(100L - elapsed);
            }
            // Reached when quitting becomes true; an interrupted sleep ends the loop without this
            // call.
            Game.instance.quit();
        } catch (InterruptedException ex) {
            System.out.println("Run ERROR: " + ex.getMessage());
        }
    }

    /**
     * Draws the screen for the current state. Some branches change state or shared values: the
     * intro switches to loading and seeds stars, paintScene moves fadeStep, and the play screen
     * clears alerted.
     */
    public void paint(Graphics g) {
        // 裁剪有效剪切区域
        g.setClip(0, 0, 176, 208);
        // Every text on the canvas uses the small font.
        g.setFont(font);

    /* 任务调度器 主流程 */
        switch (state) {
        // Intro: the first logo at frames 0..1, the second at 11, the third at 21 with the stars
        // seeded, then the animated scene from frame 31 to 39. Frames in between draw nothing new,
        // so the screen keeps the last picture.
        case 1:
            if (frame <= 1){
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(backgrounds[0], 88, 104, Graphics.HCENTER|Graphics.VCENTER);
            } else {

                if (frame == 11){
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(backgrounds[1], 88, 104, Graphics.HCENTER|Graphics.VCENTER);

                } else if (frame == 21){
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.drawImage(backgrounds[3], 88, 104, Graphics.HCENTER|Graphics.VCENTER);
                    /* 随机初始化粒子坐标 */
                    int len = 84;
                    for (int i = 0; i < 12; ++i){

                        particleX[i] = (short)randomBetween(0, 176);
                        particleY[i] = (short)randomBetween(0, len);
                    }
                    for (int i = 12; i < 16; ++i){
                        /* 第二组位置低一些，不符合时重新取值 */
                        particleX[i] = (short)randomBetween(0, 176);
                        particleY[i] = (short)randomBetween(0, len * 2);
                        // Stars 12..15 are redrawn until y is at least 104, so they lie in the
                        // band 104..168.
                        if (particleY[i] < 104){
                            i--;
                        }
                    }
                    // Resets the light position used by paintScene.
                    fadeStep = 0;

                } else if (frame > 30 && frame <40){
                    paintScene(g);
                } else if (frame > 40){

                    /* 开场结束，进入载入 */
                    state = 2;
                    // Loading starts with an empty bar.
                    fadeStep = 0;
                }
            }
            break; //开场动画

        // Loading bar: updateLoading adds 3 to fadeStep per pass, and the bar draws fadeStep 2-px
        // segments 3 px apart. At fadeStep 33 the last segment, i = 32, spans x 135..137 inside
        // the frame that runs from 37 to 138.
        case 2:
            {
                final int deltaY = 40;
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                g.drawString("载入中...", 88, 104, Graphics.HCENTER|Graphics.TOP);
                g.setColor(0xE4DC04);
                g.drawRoundRect(37, 208 - deltaY, 101, 6, 2, 2);

                for (int i = 0; i < fadeStep; ++i){
                    // Each segment shifts colour: red falls by 7 and green rises by 3 per segment.
                    g.setColor(0xFA - i*7, 0x96 + i*3, i*3);
                    g.fillRect(39 + 3* i, 208 - deltaY+2, 2, 3);
                }

                break; // 载入进度条
            }

        // Music prompt over the title picture, which updateLoading pre-rendered from menuTiles.
        case 3:
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            g.drawImage(images[2], 88, 203, Graphics.HCENTER|Graphics.BOTTOM);
            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP);
            // The four figures alternate between frames 16 and 17 each pass; the third uses the
            // opposite phase.
            sprites[1].drawParts(g, 70, 120, 16+frame%2);
            sprites[1].drawParts(g, 115, 110, 16+frame%2);
            sprites[1].drawParts(g, 130, 95, 17-frame%2);
            sprites[1].drawParts(g, 120, 70, 16+frame%2);
            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("是否打开音乐", 88, 85, Graphics.HCENTER|Graphics.TOP);
            g.drawString("打开", 2, 207, Graphics.LEFT|Graphics.BOTTOM);
            g.drawString("关闭", 174, 207, Graphics.RIGHT|Graphics.BOTTOM);
            break;
        case 4:
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            g.drawImage(images[2], 88, 203, Graphics.HCENTER|Graphics.BOTTOM);
            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP);
            sprites[1].drawParts(g, 70, 120, 16+frame%2);
            sprites[1].drawParts(g, 115, 110, 16+frame%2);
            sprites[1].drawParts(g, 130, 95, 17-frame%2);
            sprites[1].drawParts(g, 120, 70, 16+frame%2);
            // Press-any-key text, hidden on every third frame so that it blinks.
            if (frame % 3 != 0){
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                g.drawString("按任意键开始", 88, 85, Graphics.HCENTER|Graphics.TOP);
            }
            break;

        // Chapter opener pages for levels 0, 3 and 6; other levels draw nothing here.
        case 5:
            switch (level){
            case 0:
            case 3:
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // fadeStep 0..4 shrinks a white box from y 5 and height 198 toward the fixed box
                // drawn at step 5 (y 55, height 98).
                if (fadeStep < 5){
                    drawPanel(g, -5, 5 + fadeStep*10, 190, 198 - 20*fadeStep, 0xFFFFFF, true, false);
                } else if (fadeStep == 5){
                    // Page one: the chapter's intro text.
                    drawPanel(g, -5, 55, 190, 98, 0xFFFFFF, true, false);
                    drawText(g, messages[level / 3], 2, 60, 172, 88, 0);
                } else if (level != 6){
                    //头像与说明文字
                    drawPanel(g, 0, 50, 40, 40, 0x000000, true, false);
                    // Page two, skipped for level 6: portrait 0 from images[4] in a 32x32 clip,
                    // then the caption.
                    g.setClip(4, 54, 32, 32);
                    g.drawImage(images[4], 4, 54, 0);
                    drawPanel(g, 0, 90, 176, 70, 0xFFFFFF, true, false);
                    drawText(g, caption[level / 3], 5, 95, 166, 60, 0);
                }
                // Nothing else is drawn on intro pages.
                return;
            default:
                return;
            }

        // Main menu over the title picture.
        case 6:
            /* 画背景图 */

            g.drawImage(backBuffer, scrollX, scrollY, 0);

            /* 画菜单 */
            drawPanel(g, 45, 75, 86, 120, 0xFFFFFF, true, true);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x6030);
            // Entries are spaced as 84 + 110*i/6: y 84, 102, 120, 139, 157 and 175.
            for (byte i = 0; i < mainMenuItems.length; ++i){
                if (i != cursor){
                    g.drawString(mainMenuItems[i], 88, 84 + (110*i)/mainMenuItems.length, Graphics.HCENTER| Graphics.TOP);
                }
            }
            // The selected entry is skipped in the loop above and drawn here with an outline.
            drawOutlinedText(g, mainMenuItems[cursor], 88, 84 +(110*cursor)/mainMenuItems.length, 0x5030B8, 0xC69C10, Graphics.HCENTER| Graphics.TOP);

            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP );
            break;

        // Help: the three labels joined and paged with keys 2 and 8.
        case 7:
            {
                drawPanel(g, 0, 0, 176, 208, 0x0, true, false);
                StringBuffer sb = new StringBuffer();
                sb.delete(0, sb.length()).append(labels[0]).append(labels[1]).append(labels[2]);
                drawTextPage(g, sb.toString(), 8, 10, 160, 188, 0xFFFFFF, false);
                sb = null;
                break; // 游戏帮助
            }
        // About: only the third label.
        case 8:
            drawPanel(g, 0, 0, 176, 208, 0x0, true, false);
            drawTextPage(g, labels[2], 10, 10, 156, 188, 0xFFFFFF, false);
            break;

        // Options: a highlight bar at y 38 + 25*cursor marks the selected row.
        case 9:
            {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 208);
                g.setColor(0xFAE389);
                g.fillRect(30, 38+25*cursor, 116, 30);
                g.setColor(0);
                if (musicEnabled) {
                    g.drawString("声音： 开", 88, 45, Graphics.HCENTER|Graphics.TOP);
                } else {
                    g.drawString("声音： 关", 88, 45, Graphics.HCENTER|Graphics.TOP);
                }
                g.drawString("音量", 88, 75, Graphics.HCENTER|Graphics.TOP);

                // Nine volume bars, growing taller to the right. volume/10 - 1 of them from the
                // left are filled grey: volume 50 fills 4, 100 fills 9, 20 fills 1, 0 fills none.
                byte vol = (byte)(volume/10-1);
                for (int i = 0; i < 9; ++i){
                    int volCol = 0xFFFFFF;
                    if (vol > 0) {
                        volCol = 0x8E8E8E;
                        vol--;
                    }
                    g.setColor(volCol);
                    g.fillRect(43+10*i, 160-5*i, 10, 15+5*i);
                    g.setColor(0x0);
                    g.drawRoundRect(43+10*i+2, 160-5*i+2, 5, 15+5*i-5, 1, 1);

                }

                break; // 游戏选项
            }

        // Pause menu: the same layout as the main menu with three entries at y 95, 131 and 168.
        case 10:
            /* 画背景图 */
            g.drawImage(backBuffer, scrollX, scrollY, 0);

            /* 画菜单 */
            drawPanel(g, 45, 75, 86, 120, 0xFFFFFF, true, true);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x6030);
            for (int i = 0; i < pauseMenuItems.length; ++i){
                if (i != cursor){
                    g.drawString(pauseMenuItems[i], 88, 95 + (110*i)/pauseMenuItems.length, Graphics.HCENTER| Graphics.TOP);
                }
            }
            drawOutlinedText(g, pauseMenuItems[cursor], 88, 95 +(110*cursor)/pauseMenuItems.length, 0x5030B8, 0xC69C10, Graphics.HCENTER| Graphics.TOP);
            g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP );

            break; // 游戏菜单

        // Play screen, drawn in layers: tile window, ground items, enemy ellipses, depth-sorted
        // sprites, one falling item, per-frame scene objects, the level-8 boss, then HUD and text
        // boxes.
        case 20:
            {
                g.drawImage(backBuffer, scrollX, scrollY, 0);
                // Map pixel origin of the screen: a map pixel (px, py) is drawn at (px - screenX,
                // py - screenY).
                final int screenX = viewCol*16 - scrollX;
                final int screenY = viewRow*16 - scrollY;

                //绘制元素Part1
                for (int i = 0; grid != null && i < grid.length; ++i){
                    // Items on the ground are drawn here, and so are slip items (kind 2) while
                    // their timer shows the slip.
                    if (grid[i][6] == 0 || (grid[i][0] == 2 && grid[i][5] > 0)){
                        // Grid rows hold [1] tile row, [2] tile column, [3]/[4] pixel offsets x/y;
                        // sceneObjects below uses [2]/[3] for row/column and [4]/[5] for offsets,
                        // so the two layouts differ by one column.
                        final int tx = grid[i][2]*16 + grid[i][3] - screenX;
                        final int ty = grid[i][1]*16 + grid[i][4] - screenY;

                        sprites[4].drawRegion(g, tx, ty, grid[i][0], (byte) 0);
                    }
                }

                //绘制攻击范围
                if ((level >= 3 && level <= 5) || (boss != null)){
                    // Levels 3-5 and any level with a boss draw a dark ellipse for each part-9
                    // enemy and for the boss. Size and offset come from extra[6..9], which
                    // updateSprite and the boss setup fill.
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x390101);
                    for (int i = 0; i < mapObjects.length; ++i){
                        if (mapObjects[i].partIndex == 9){
                            final int ox = mapObjects[i].x + mapObjects[i].extra[6];
                            final int oy = mapObjects[i].y + mapObjects[i].extra[7];
                            g.fillArc(ox-screenX, oy-screenY, mapObjects[i].extra[8], mapObjects[i].extra[9], 0, 360);
                        }

                    }

                    if (boss != null){
                        final int ox = boss.x + boss.extra[6];
                        final int oy = boss.y + boss.extra[7];
                        g.fillArc(ox-screenX, oy-screenY, boss.extra[8], boss.extra[9], 0, 360);
                    }
                }

                // All moving sprites, sorted by y.
                drawScene(g);

                // 绘制第一个标记为2的元素，在地形之上
                for (int i = 0; grid != null && i < grid.length; ++i){
                    // Only the first grid item found in the falling state is drawn here, above the
                    // sprites.
                    if (grid[i][6] == 2){
                        final int tx = grid[i][2]*16 + grid[i][3] - screenX;
                        final int ty = grid[i][1]*16 + grid[i][4] - screenY;
                        sprites[4].drawRegion(g, tx, ty, grid[i][0], (byte) 0);
                        break;
                    }
                }

                //绘制NPC和怪
                for (int i = 0; i < sceneObjects.length; ++i){
                    // Scene objects flagged 1 are drawn each frame; those flagged 0 are already in
                    // backBuffer.
                    if (sceneObjects[i][6] == 1){
                        final int tx = sceneObjects[i][3]*16 + sceneObjects[i][4] - screenX;
                        final int ty = sceneObjects[i][2]*16 + sceneObjects[i][5] - screenY;
                        sprites[sceneObjects[i][0]].drawRegion(g, tx, ty, sceneObjects[i][1], (byte) 0);
                    }
                }
                //绘制Boss本体
                if ((null != boss) && (level == 8)){
                    boss.paint(g, screenX, screenY);
                }
                g.setClip(0, 0, 176, 208);
                /* 界面信息：左上角状态条和持有物 */
                g.drawImage(images[7], 1, 0, 0);
                // Stamina frame: maxStamina/2 + 3 px wide, so 39 px at 72 and 75 px at 144.
                g.setColor(0xFFFDEA);
                g.drawRect(5+20, 2, maxStamina/2+3, 9);
                if (stamina <= 72){
                    // Up to 72 the bar grows 1 px per 2 units, filling the 36 px inside the frame
                    // of width maxStamina/2+3.
                    g.setClip(26, 2, stamina/2, 10);
                    g.drawImage(images[6], 26, 4, 0);
                } else {
                    g.drawImage(images[6], 26, 4, 0);
                    // Past 72 the base image is drawn in full and every 12 stamina units add a 6
                    // px segment from x 62, copied from image columns 30..35 (drawn at 32+6p,
                    // clipped at 62+6p); the remainder adds 1 px per 2 units. Counter 100:
                    // segments at 62 and 68, then 2 px at 74.
                    final int w = (stamina-72)/12;
                    int p = 0;
                    for (p = 0; p < w; ++p){
                        g.setClip(62+6*p, 2, 6, 10);
                        g.drawImage(images[6], 32+6*p, 4, 0);
                    }
                    p = ((stamina-72)/2)%6;
                    if (p > 0){
                        g.setClip(62+6*(w), 2, p, 10);
                        g.drawImage(images[6], 32+6*w, 4, 0);
                    }
                }

                // The held item's icon is drawn at the top left over the HUD image.
                if (activeItem >= 0){
                    sprites[4].drawRegion(g, 4, 2, grid[activeItem][0], (byte) 0);
                }

                /* 界面信息：文本窗 */
                switch (dialogState){
                case MSG_SHOW:
                    {
                        // Bottom dialog box, 40 px tall from y 168.
                        final int top = 168;
                        final int height = 208 - top;
                        drawPanel(g, 0, top, 176, height, 0xFFFFFF, true, false);
                        g.setClip(4, top+4, 32, 32);

                        // 根据说话者选择头像
                        int pg = 0;
                        // images[4] is a grid of 32 px portraits, three per row; portrait pg is
                        // shifted into the clip at column pg%3 and row pg/3. For 'S', pg 4 draws
                        // the image at (4 - 32, top + 4 - 32).
                        if (speaker == 'M')       pg = 1;
                        else if (speaker == 'N')  pg = 2;
                        else if (speaker == 'T')  pg = 3;
                        else if (speaker == 'S')  pg = 4;

                        g.drawImage(images[4], 4 -32*(pg%3), top+4 -(pg/3)*32, 0);
                        // Text sits to the right of the portrait; its paging is driven by confirm
                        // in the play update.
                        drawTextPage(g, dialogText.toString(), 40, 172, 126, height - 10, 0, false);
                        break;
                    }

                case MSG_PANEL:
                    {
                        final int height = 45;
                        // Notice box near the top for one-off messages such as item tips.
                        drawPanel(g, 5, 40, 166, height, 0xFFFFFF, true, false);
                        drawTextPage(g, dialogText.toString(), 10, 45, 156, height - 9, 0, false);
                        break;
                    }

                default:
                    break;
                }

                // One-frame white double border when an enemy noticed the player; clearing the
                // flag here means the next frame is drawn without it.
                if (alerted){
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    g.drawRect(0, 0, 175, 207);
                    g.drawRect(1, 1, 174, 206);
                    alerted = false;
                }

                break; // 关卡场景
            }

        // Win screen; first the player's animation 32 plays on the map, then the result panel.
        case 21:
            {
                g.drawImage(backBuffer, scrollX, scrollY, 0);
                if (player.frameIndex == 32){
                    final int screenX = viewCol*16 - scrollX;
                    final int screenY = viewRow*16 - scrollY;
                    player.paint(g, screenX, screenY);
                    break;
                }
                // Ending after the last level: the panel shows nine figures from three sets plus a
                // rising figure that wobbles randomly.
                if (level == 9){
                    drawPanel(g, 35, 20, 106, 158, 0xFFFFFF, true, true);
                    // A 25 px clip band that shifts with frame%3 shows one moving slice of
                    // images[3].
                    g.setClip(0, 60 + frame%3, 176, 25);
                    g.drawImage(images[3], 88 + randomBetween(-2, 2), 34 + frame%3, Graphics.HCENTER | Graphics.TOP);
                    sprites[3].drawParts(g, 50, 148, 3);
                    sprites[3].drawParts(g, 40, 168, 7);
                    sprites[3].drawParts(g, 50, 188, 11);
                    sprites[13].drawParts(g, 80, 143, 3);
                    sprites[13].drawParts(g, 80, 168, 7);
                    sprites[13].drawParts(g, 80, 193, 11);
                    sprites[8].drawParts(g, 110, 148, 3);
                    sprites[8].drawParts(g, 120, 168, 7);
                    sprites[8].drawParts(g, 110, 188, 11);

                    sprites[1].drawParts(g, 85 + randomBetween(-2, 3), 135 - fadeStep*3 + randomBetween(-3, 3), 16 + frame%2);
                    break;
                }
                drawPanel(g, 35, 20, 106, 158, 0xFFFFFF, true, true);
                g.setClip(0, 60 + frame%3, 176, 25);
                g.drawImage(images[3], 88 + randomBetween(-2, 2), 34 + frame%3, Graphics.HCENTER | Graphics.TOP);

                // 按章节选择人物动画组
                int figureSet = 3;
                // Figures come from set 3, 8 or 13 for chapters 0, 1 and 2 (level / 3).
                if (level/3 == 1){
                    figureSet = 8;
                } else if (level/3 == 2){
                    figureSet = 13;
                }
                // Frame numbers in the set depend on the level inside its chapter: 4*(level%3)+2
                // first, then 13 + 2*(level%3) after the overlay from set 0.
                sprites[figureSet].drawParts(g, 82, 163, 4*(level%3)+2);
                sprites[0].drawRegion(g, 74, 140, 34, (byte) 0);
                sprites[figureSet].drawParts(g, 82, 163, 13+level%3*2);
                // The rising figure moves up 3 px per fadeStep with a random jitter.
                sprites[1].drawParts(g, 85 + randomBetween(-2, 3), 135 - fadeStep*3 + randomBetween(-3, 3), 16 + frame%2);
                break;
            }

        // Caught screen: first the catch over the map, then the retry panel.
        case 22:
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            if (targetIndex >= 0){
                // The fall animation is drawn by itself. For other catches the player blinks on
                // every other frame, and the catcher's effect is not drawn here.
                if (player.next.partIndex == 9 && player.next.kind == Constants.SPRITE_ANIMATED && player.next.frameIndex == 21){
                    player.next.paint(g, viewCol*16 - scrollX, viewRow*16 - scrollY);
                    break;
                }
                if (frame%2 == 0){
                    player.paint(g, viewCol*16 - scrollX, viewRow*16 - scrollY);
                }
                break;
            }
            // Retry panel, with one of three animated scenes by chapter.
            g.setColor(0x8E8E8E);
            g.fillRect(35, 20, 106, 158);
            g.setClip(0, 60, 176, 26);
            g.drawImage(images[3], 88, 60, Graphics.HCENTER | Graphics.TOP);
            if (level <= 2){
                sprites[0].drawRegion(g, 35 + fadeStep - 50, 146 + frame/2%2, 40, (byte) 0);
                sprites[5].drawRegion(g, 35 + fadeStep - 60, 136, 2 + frame/2%3, (byte) 0);
                sprites[5].drawRegion(g, 35 + fadeStep, 136, 2 + frame/2%3, (byte) 0);
            } else if (level <= 5){
                // rise grows from 0 to 49 with the frame and holds at 0 for the two remaining
                // frames of each 52-frame cycle; the line and hanging figure use lineRise, which
                // holds at 50 instead.
                int rise = 0;
                if (frame%52 < 50){
                    rise = frame%52;
                }
                sprites[0].drawParts(g, 88, 168 - rise, 22);
                sprites[9].drawParts(g, 87, 168 - rise, 21);
                sprites[7].drawRegion(g, 72, 20, 6, (byte) 0);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xFFFFFF);
                int lineRise = 50;
                if (frame%52 < 50){
                    lineRise = frame%52;
                }
                g.drawLine(88, 20, 88, 130 - lineRise);
                sprites[9].drawParts(g, 88, 145 - lineRise, 38 + frame%3);
            } else {
                sprites[0].drawRegion(g, 35 + fadeStep - 50, 146 + frame/2%2, 40, (byte) 0);
                sprites[14].drawRegion(g, 35 + fadeStep - 60, 130, 2 + frame/2%3, (byte) 0);
                sprites[14].drawRegion(g, 35 + fadeStep, 130, 2 + frame/2%3, (byte) 0);
            }
            // 画对话框主体
            g.setClip(0, 0, 35, 208);
            // This and the next copy redraw the map in the 35 px strips left and right of the
            // panel, covering sprites that slid out of it.
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            g.setClip(141, 0, 35, 208);
            g.drawImage(backBuffer, scrollX, scrollY, 0);
            drawPanel(g, 35, 20, 106, 158, 0xFF00, false, true);

            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            // Soft-key labels: the left key retries, the right key returns to the menu.
            g.drawString("继续此关", 1, 207, Graphics.LEFT|Graphics.BOTTOM);
            g.drawString("返回菜单", 175, 207, Graphics.RIGHT|Graphics.BOTTOM);
            break; // 对话窗

        // Suspended screen: black with a hint to press the right soft key (key index 13) to
        // resume.
        case 25:

            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("按右软键返回", 88, 100, Graphics.HCENTER|Graphics.TOP);
            break;
        // Level select: nine labels in a 3x3 grid, coloured per chapter.
        case 26:
            {
                // 关卡选项
                g.drawImage(backBuffer, scrollX, scrollY, 0);
                drawPanel(g, 45, 75, 86, 120, 0xFFFFFF, true, true);
                g.setClip(0, 0, 176, 208);
                g.setColor(0x715326);
                int i = 0;
                // Each chapter colour is used only while the levels stay unlocked from 0 on; from
                // the first locked level every remaining label is grey.
                for (; i < 3 && unlocked[i]; ++i){
                    drawCharacterLabel(g, i, false);
                }
                if (i == 3){
                    g.setColor(0x506888);
                    for (; i < 6 && unlocked[i]; ++i){
                        drawCharacterLabel(g, i, false);
                    }
                    if (i == 6){
                        g.setColor(0xAFB8A2);
                        for (; i < 9 && unlocked[i]; ++i){
                            drawCharacterLabel(g, i, false);
                        }
                    }
                }
                if (i < 9){
                    g.setColor(0xB4B4B4);
                    for (; i < 9; ++i){
                        drawCharacterLabel(g, i, false);
                    }
                }

                // The selected level is drawn once more with an outline.
                drawCharacterLabel(g, cursor, true);

                g.drawImage(images[0], 88, 0, Graphics.HCENTER|Graphics.TOP );
                break;
            }

        default:
        	break;
        }
    }

    /**
     * Maps a key code to a key index and records a fresh press. Codes -1..-5 are the arrow and
     * select keys and share indices with 2, 8, 4, 6 and 5; -6 and -7 are the soft keys 12 and 13;
     * '*' is 10 and '#' is 11.
     */
    public void keyPressed(int keyCode) {
        int keyIndex = -1;

        // A double tap only counts for the frame in which its second press arrives.
        charIndex = -1;

        // 键码映射为按键索引：0-9数字键，10星号，11井号，12/13软键；方向键和确认键与数字键2/4/6/8/5共用索引
        switch (keyCode){
        case (-7):
            keyIndex = 13;
            break;
        case (-6):
            keyIndex = 12;
            break;
        case (-5):
        case (53):
            keyIndex = 5;
            break;
        case (-4):
        case (54):
            keyIndex = 6;
            break;
        case (-3):
        case (52):
            keyIndex = 4;
            break;
        case (-2):
        case (56):
            keyIndex = 8;
            break;
        case (-1):
        case (50):
            keyIndex = 2;
            break;
        case (35):
            keyIndex = 11;
            break;
        case (42):
            keyIndex = 10;
            break;
        case (48):
            keyIndex = 0;
            break;
        case (49):
            keyIndex = 1;
            break;
        case (51):
            keyIndex = 3;
            break;
        case (55):
            keyIndex = 7;
            break;
        case (57):
            keyIndex = 9;
            break;
        default:
            break;
        }

        if (keyIndex > -1){

                // Same key again within fewer than 4 frames: a double tap. lastKey is cleared so
                // that a third tap begins a new pair.
                if (keyIndex == lastKey && idleTicks < 4){

                    // 发生有效双击，记下按键并初始化lastKey
                    charIndex = keyIndex;
                    lastKey   = -1;
                } else {

                    // 记下本次下键事件
                    lastKey  = keyIndex;
                    idleTicks = 0;
                }
            // keyState shows the press right away, and keyTimer makes it read as held (2) after
            // the next endFrame.
            keyState[keyIndex] = 1;
            keyTimer[keyIndex] = 2;
        }
        
    }

    /**
     * Records a release for the key's index, choosing between an immediate release and a delayed
     * one.
     */
    public void keyReleased(int keyCode) {
        int keyIndex = -1;
        switch (keyCode){
        case (-7):
            keyIndex = 13;
            break;
        case (-6):
            keyIndex = 12;
            break;
        case (-5):
        case (53):
            keyIndex = 5;
            break;
        case (-4):
        case (54):
            keyIndex = 6;
            break;
        case (-3):
        case (52):
            keyIndex = 4;
            break;
        case (-2):
        case (56):
            keyIndex = 8;
            break;
        case (-1):
        case (50):
            keyIndex = 2;
            break;
        case (35):
            keyIndex = 11;
            break;
        case (42):
            keyIndex = 10;
            break;
        case (48):
            keyIndex = 0;
            break;
        case (49):
            keyIndex = 1;
            break;
        case (51):
            keyIndex = 3;
            break;
        case (55):
            keyIndex = 7;
            break;
        case (57):
            keyIndex = 9;
            break;
        default:
            break;
        }
        

        if (keyIndex > -1){
            // A key released before any frame has seen its press keeps reading 1 for this frame,
            // and keyTimer -1 makes the next endFrame turn it into a release. Example: press and
            // release within one pass give 1, then -1, then 0.
            if (keyState[keyIndex] == 1){
                keyTimer[keyIndex] = -1;
            } else {
                // A key already seen as held reads -1 at once and 0 after the next endFrame.
                keyState[keyIndex] = -1;
                keyTimer[keyIndex] = 0;
            }
        }
    }

    /**
     * Call once per frame after game logic has read the keys. A -1 (release) in keyTimer is copied
     * to keyState and then cleared, so a release is visible for exactly one frame.
     */
    public void endFrame() {
        // keyTimer holds 2 after a press, so a key that stays down reads 2 from its second frame
        // on, and only the first frame reads 1.
        for (int i = 0; i < 14; i++) {
            keyState[i] = keyTimer[i];
            if (keyTimer[i] == -1) {
                keyTimer[i] = 0;
            }

        }

        // A double tap is available for one frame only.
        charIndex = -1;
        // The counter stops at 100 so the byte cannot overflow, and 100 is far above the
        // double-tap window of 4.
        if (idleTicks < 100) {
            idleTicks++;
        }

    }
    
    /**
     * Returns the key index's value for this frame: 1 new press, 2 held, -1 just released, 0 idle.
     * The index must be 0..13.
     */
    byte getKeyState(byte keyCode) {
    	
         return keyState[keyCode];
        
    }
    
	/**
	 * Returns the first direction key that is pressed or held, checked in the order up, down,
	 * left, right, or -1 when none is.
	 */
	byte getDirection() {
        if (getKeyState(KEY_NUM2) >= 1) {
            return KEY_NUM2;
        }
        if (getKeyState(KEY_NUM8) >= 1) {
            return KEY_NUM8;
        }
        if (getKeyState(KEY_NUM4) >= 1) {
            return KEY_NUM4;
        }
        if (getKeyState(KEY_NUM6) >= 1) {
            return KEY_NUM6;
        }
        return (byte) -1;
    }

    /**
     * Counts only fresh presses (value 1), so a key held since an earlier screen does not count.
     */
    boolean isAnyPressed() {
        for (int i = 0; i < keyState.length; i++) {
            if (keyState[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both arrays must be cleared. Clearing only keyState would let the next endFrame copy the key
     * back from keyTimer.
     */
    void clearKey(byte keycode) {

        keyState[keycode] = 0;
        keyTimer[keycode] = 0;
    }

	/**
	 * Clears every key's state and pending value and the double tap; used to drop input during
	 * dialogs and scripts.
	 */
	void clearAllKeys() {
        for (int i = 0; i < 14; i++) {
            keyState[i] = 0;
            keyTimer[i] = 0;
        }
        charIndex = -1;
    }
	
    /**
     * Returns a value from from to to, both inclusive. Example: randomBetween(-1, 1) is -1 + |r| %
     * 3, so -1, 0 or 1.
     */
    int randomBetween(int from, int to) {
        return from + Math.abs(random.nextInt()) % (to - from + 1);
    }


   /**
    * Loads the four intro images; the first failure leaves the rest null.
    */
   void loadLogos() {
        backgrounds = new Image[4];
        try {
            for (int i = 0; i < backgrounds.length; i++) {
                backgrounds[i] = Image.createImage("/logo" + i + ".png");
            }
        } catch (IOException e) {
            System.out.println("initlogo error :" + e.getMessage());
        }
    }

   /**
    * Loading step, called once per pass in state 2. fadeStep rises by 3 each call, and on the
    * twelfth call it reaches 36 and everything loads in one go.
    */
   void updateLoading() {

        fadeStep += 3;
        if (fadeStep > 33) {
            // The intro images are released first to free memory for the loads below.
            backgrounds = null;
            System.gc();
            loadActors();
            // skip.bin must be loaded before any pass or text is read, because it fills dataOffsets,
            // which loadStage and loadWord index.
            loadSkipTable();
            // Later loads read tables that earlier ones fill: dataOffsets from skip.bin, and
            // sprites before any Sprite is created.
            loadImages();
            loadTables();
            loadMainwords();
            loadUnlocks();
            loadMusic();
            // The player sprite can only be created after loadActors, since it uses animation set
            // 0.
            player = new Sprite(0);
            player.setFrame(Constants.SPRITE_ANIMATED, 25);
            state = 3;
            try {
                scrollX = 0;
                scrollY = 0;
                // Tile sheet 11, the one drawIcon uses in mode 0, is loaded here because the title
                // picture is built from it.
                images[11] = Image.createImage("/11.png");
                backBuffer = Image.createImage(176, 208);
                Graphics g = backBuffer.getGraphics();
                // pre-render the tile grid into the buffer image
                for (int i = menuTiles.length - 1; i >= 0; i--) {
                    for (int j = menuTiles[0].length - 1; j >= 0; j--) {
                        // menuTiles is 13 rows by 11 columns of 16 px tiles, which covers the
                        // 176x208 buffer exactly.
                        drawIcon(g, 16 * j, 16 * i, menuTiles[i][j], 0);
                    }
                }
            }catch (Exception e) {
            }
        }
    }
    
  /**
   * Reads every animation set from action0.bin into sprites; an error leaves the remaining entries
   * null.
   */
  private void loadActors()
	{
		try
		{
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/action0.bin" ) );
	            // The file begins with the number of sets as an unsigned 16-bit value.
	            int cnt = in.readUnsignedShort();
		     System.out.println("------------------read actor-------------------");
		     System.out.println("actor num = "+cnt);
			sprites = new AnimationData[cnt];
			// Each actor's type is its index in the file. remapType runs only after read has
			// filled the entry.
			for( int i = 0; i < cnt; i++ )
			{
				 System.out.println("--------num "+i+" --------");
				sprites[i] = new AnimationData();
				sprites[i].mappedType = ( byte )i;
				sprites[i].read( in );
				sprites[i].remapType();
			}

			in.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

    private void loadTables() {
        // Text ids run without gaps: each row starts where the previous one ended (0+5 = 5, 5+4 =
        // 9, ...), and the last row covers 60..64. So /w needs 65 text offsets, stored in
        // dataOffsets from index 9 on.
        dialogWords =  new byte[][] { { 0, 5 }, { 5, 4 }, { 9, 3 }, { 12, 3 },
                { 15, 4 }, { 19, 6 }, { 25, 2 }, { 27, 4 }, { 31, 3 }, { 34, 1 },
                { 35, 5 }, { 40, 2 }, { 42, 3 }, { 45, 2 }, { 47, 3 }, { 50, 3 },
                { 53, 4 }, { 57, 3 }, { 60, 5 } };
        // 20 scripts. Ids 4, 5, 7, 10, 15 and 19 run runScript cases 0..5; the others open the
        // dialog in their second byte. For example, startScript(4) runs the intro pan and
        // startScript(2) opens dialog 2.
        commands = new byte[][] { { 0, 0 }, { 0, 1 }, { 0, 2 },
                { 0, 3 }, { 1, 0 }, { 1, 1 }, { 0, 4 }, { 1, 2 }, { 0, 8 },
                { 0, 9 }, { 1, 3 }, { 0, 10 }, { 0, 11 }, { 0, 12 }, { 0, 13 },
                { 1, 4 }, { 0, 15 }, { 0, 16 }, { 0, 17 }, { 1, 5 }, };

        // Row layout, as loadStage reads it: pass id, actor type, action, tile row, tile column, x
        // pixel offset, y pixel offset.
        levelSpawns = new byte[][] { { 3, 7, 0, 11, 3, 0, 0 },{ 3, 7, 0, 11, 6, 0, 0 },{ 3, 7, 0, 21, 11, 0, 0 },
        		{ 3, 7, 1, 18, 3, 8, 0 }, { 3, 7, 1, 2, 6, 8, 8 },{ 3, 7, 1, 5, 18, 2, 8 },
                { 3, 7, 1, 4, 18, 8, 0 },{ 3, 7, 4, 12, 2, 0, 0 },
                { 4, 7, 0, 12, 4, 0, 0 }, { 4, 7, 0, 22, 14, 0, 0 },
                {4, 7, 0, 22, 18, 0, 0 }, 
                { 4, 7, 1, 10, 16, 8, 0 },{ 4, 7, 1, 19, 16, 8, 0 },{ 4, 7,
                        2, 4, 3, 0, 0 }, { 4, 7, 2, 2, 15, 0, 0 },
                { 4, 7, 2, 18, 5, 0, 0 }, { 4, 7, 3, 4, 19, 0, 0 },
                { 4, 7, 3, 11, 1, 0, 0 }, {4, 7, 3, 15, 18, 0, 0 }, {5, 7, 4, 3, 3, 0, 0 },
                {5, 7, 2, 3, 9, 0, 0 },
                {5, 7, 4, 6, 1, 0, 0 }, 
                 {5, 7, 1, 8, 6, 0, 0 },{5, 7, 1, 8, 12, 8, 0 },
                {5, 7, 4, 10, 3, 0, 0 },{5, 7, 1, 13, 13, 8, 8 },{5, 7, 1, 14, 3, 0, 8 },
                {5, 7, 0, 18, 7, 0, 0 },{5, 7, 0, 18, 12, 0, 0 },
                {5, 7, 1, 18, 16, 0, 8 },};
        // There is one group per pass, indexed by pass id, so there are nine groups for passes 0
        // to 8. In each row, [0] selects the actor type in loadStage, [2] is the action, [4] is the
        // tile row and [5] is the tile column.
        levelData = new byte[][][] {
                { { 0, 1, 2, 2, 18, 3, 18, 14 }, { 0, 1, 2, 4, 11, 8, 11, 17 },
                        { 0, 2, 3, 3, 10, 6, 6, 6, 10, 6, 10, 3 },
                        { 0, 2, 2, 4, 5, 1, 5, 4, 5, 1, 10, 1 },
                        { 0, 1, 2, 2, 5, 3, 5, 11, 16, 11 }, },
                { { 0, 1, 3, 4, 7, 4, 17, 4, 17, 9 },
                        { 0, 2, 2, 3, 15, 15, 15, 10, 15, 20, 15, 15, 11, 15 },
                        { 0, 1, 3, 3, 2, 17, 13, 17, 13, 20 }, },
                { { 0, 1, 3, 4, 9, 17, 17, 17, 17, 15, 19, 15 },
                        { 0, 1, 1, 5, 10, 8, 10, 4, 16, 4 },
                        { 0, 3, 2, 0, 2, 15, 2, 20, 9, 20, 9, 15 },
                        { 0, 3, 1, 0, 2, 10, 2, 3, 9, 3, 9, 10 }, },
                { { 4, 2, 0, 3, 14, 9, 17, 9, 14, 9, 12, 9, 12, 3 },
                        { 4, 1, 3, 5, 12, 19, 20, 19, 20, 15 },
                        { 4, 2, 2, 3, 13, 14, 7, 12, 13, 12, 13, 14, 13, 16, 18,
                                16 }, { 5, 2, 11, 5, 4, 6, 10, 2, 4, 2, 4, 6, 4, 9, 10, 9 },
                        {5, 3, 12, 0, 2, 16, 2, 20, 7, 20, 7, 16,} },
                { { 6, 1, 19, 5, 8, 17, 8, 20, 4, 20 },
                        { 6, 1, 19, 5, 18, 2, 14, 2, 14, 8 },
                        { 6, 1, 19, 5, 9, 14, 13, 14, 13, 19, 20, 19 },
                        { 4, 2, 2, 3, 10, 2, 6, 2, 10, 2, 10, 6, 4, 6 },
                        {5, 1, 10, 5, 21, 10, 13, 10, },
                        {5, 3, 12, 5, 4, 9, 4, 13, 8, 13, 8, 9,}, },
                { { 4, 1, 1, 5, 16, 2, 16, 7, 10, 7 },
                        { 4, 1, 0, 3, 3, 16, 16, 16, },
                        {5, 1, 13, 3, 7, 9, 12, 9, 12, 11,},
                        { 6, 1, 19, 5, 12, 20, 12, 18, 21, 18 },
                        {6, 2, 19, 4, 3, 7, 3, 2, 3, 7, 3, 15, 8, 15, } },
                { { 1, 1, 2, 5, 10, 3, 10, 12,}, { 1, 1, 0, 5, 15, 12, 5, 12, },
                        { 1, 1, 1, 5, 5, 10, 5, 4, 9, 4, },
                        { 1, 1, 1, 5, 20, 18, 20, 7 },
                        { 7, 4, 2, 5, 13, -1, 13, 21 },
                        { 7, 4, 1, 5, 13, 22, 13, 18, 0, 18 },
                        { 2, 0, 3, 0, 12, 1 }, { 2, 0, 0, 0, 15, 1 },
                        { 2, 0, 3, 0, 12, 20 }, { 2, 0, 0, 0, 15, 20 },
                        { 2, 0, 2, 0, 2, 17 }, { 2, 0, 1, 0, 2, 19 }, },
                { { 2, 0, 2, 0, 22, 3 }, { 2, 0, 1, 0, 22, 5 },
                        { 2, 0, 2, 0, 22, 16 }, { 2, 0, 1, 0, 22, 18 },
                        { 2, 0, 2, 0, 2, 3 }, { 2, 0, 1, 0, 2, 5 },
                        { 2, 0, 2, 0, 2, 13 }, { 2, 0, 1, 0, 2, 15 },
                        { 1, 1, 1, 5, 5, 11, 5, 7, 2, 7, }, { 1, 1, 2, 4, 10, 1, 10, 13, },
                       { 1, 1, 3, 5, 3, 5, 9, 5 , },
                        { 7, 4, 0, 5, 25, 4, 0, 4, }, { 7, 4, 0, 5, 25, 17,
                               11, 17, 11, 14, 0, 14 }, },
                {
                        { 3, 1, 19, 3, 5, 4, 16, 4, },
                       { 3, 1, 18, 5, 5, 10, 5, 17, 15, 17 },
                        { 3, 1, 17, 3, 9, 13, 9, 8, 4, 8, 4, 4 },
                        { 1, 1, 2, 3, 16, 1, 16, 10 }, { 1, 3, 3, 0, 15, 12, 19, 12, 19, 16, 15, 16 },
                        {7, 3, 2, 0, 15, 6, 15, 16, 8, 16, 8, 6, }, }, };


    }

    /**
     * Reads skip.bin: 143 bytes of menuTiles (13 x 11), then a signed 16-bit count, then that many
     * 16-bit offsets into dataOffsets.
     */
    private void loadSkipTable() {
        try {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/skip.bin"));
            for (int i = 0; i < menuTiles.length; i++) {
                for (int j = 0; j < menuTiles[0].length; j++) {
                    menuTiles[i][j] = in.readByte();
                }
            }

            // The count and each offset are read with readShort.
            short lens = in.readShort();
            System.out.println("skip length == " + lens);
            dataOffsets = new int[lens];
            for (int i = 0; i < lens; i++) {
                dataOffsets[i] = in.readShort();
            }
           
            in.close();
        } catch (Exception e) {
            System.out.println("dataskip read error1");
        }
    }

    /**
     * Loads images 0..7; the first failure leaves the remaining ones null.
     */
    void loadImages() {
        try {
            for (int i = 0; i<= 7; i++) {
                images[i] = Image.createImage(( "/" + i + ".png"));
                
            }
        } catch (IOException e) {

        }
    }

    /**
     * The text file is read as two-byte chars. The first two bytes are skipped. Each string ends
     * at '\r' or '$', and the two bytes after the terminator are skipped as well. The read order
     * labels, messages, caption must match the file.
     */
    void loadMainwords() {

        // /w holds two-byte characters; each readChar consumes two bytes.
        InputStream is = getClass().getResourceAsStream("/w");
        DataInputStream in = new DataInputStream(is);
        try {

            in.skip(2);
            char c;

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < labels.length; i++) {
                sb.delete(0, sb.length());
                while ((c = in.readChar()) != '\r' && c != '$') {
                    sb.append(c);
                }
                // Skips the two bytes that follow each terminator.
                in.skip(2);
                labels[i] = sb.toString();
            }

            for (int i = 0; i < messages.length; i++) {
                sb.delete(0, sb.length());
                while ((c = in.readChar()) != '\r' && c != '$') {
                    sb.append(c);
                }
                in.skip(2);
                messages[i] = sb.toString();
            }
            for (int i = 0; i < caption.length; i++) {
                sb.delete(0, sb.length());
                while ((c = in.readChar()) != '\r' && c != '$') {
                    sb.append(c);
                }
                in.skip(2);
                caption[i] = sb.toString();
            }

            in.close();
        } catch (IOException e) {
        	e.printStackTrace();
            System.out.println("error in initMainwords");
        }

    }

    /**
     * Text id 0 reads from dataOffsets[9]. The first char at that offset is stored as the text style
     * and is not part of the text.
     */
    void loadWord(short wordid) {

        // Each call opens /w again and skips from its start to the record offset, so records can
        // be read in any order.
        InputStream is = getClass().getResourceAsStream("/w");
        DataInputStream in = new DataInputStream(is);
        int offset =0;
        int center = 0;
        // New text needs new pages, so layout is redone on the next draw.
        layoutReady=false;
        
        // text entries start at offset table slot 9
        offset=dataOffsets[wordid + 9];
        
        System.out.println("wordid = "+wordid);
        
        try {

            // The first character of the record is the speaker, which picks the portrait in the
            // dialog box.
            in.skip(offset);
            speaker = in.readChar();
            dialogText.delete(0, dialogText.length());
            char c;
            // The text runs until '\r' or '$'; '&' inside it stays as a line-break mark.
            while ((c = in.readChar()) != '\r' && c != '$') {
                dialogText.append(c);
            }
            in.close();
        } catch (IOException e) {
        	e.printStackTrace();
            System.out.println("error in readwords :" + wordid);
        }
        
        
    }

    /**
     * The pass id must be 0 to 8, because it indexes levelData and the first nine dataOffsets entries.
     */
    void loadStage(int passid, boolean newgame) {
        
        // The snapshot record is reset to a single byte whenever a level loads. For a level with
        // followers, a retry before saveProgress has written a full snapshot makes loadRecord run
        // out of data, so the level reloads.
        saveRecord();

        // Tile sheets not used by this level's chapter are released (levels 0-2 use 11, 3-5 use
        // 15, 6-8 use 20). drawIcon and drawTransformed reload any released sheet when it is drawn
        // again.
        if (passid <= 2) {
            for (int i = 15; i < 26; i++) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
            // images[10] is kept only on the last level of each chapter.
            if (passid != 2 && images[10] != null) {
                images[10] = null;
            }

        } else if (passid <= 5) {
            for (int i = 11; i <= 14; i++) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
            for (int i = 20; i < 26; i++) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
            if (passid != 5 && images[10] != null) {
                images[10] = null;
            }

        } else {
            for (int i = 11; i < 20; i++) {
                if (images[i] != null) {
                    images[i] = null;
                }
            }
            if (passid != 8 && images[10] != null) {
                images[10] = null;
            }
        }
        // Every per-level object is cleared before reading, so a level that lacks a list leaves it
        // null.
        actors.removeAllElements();

        // The cast keeps level in byte range; passid is 0..8.
        level = (byte) passid;
        
        backBuffer = null;
        backgroundMap = null;
        blockMap = null;
        sceneObjects = null;
        grid = null;
        activeItem = -1;
        followers = null;
        chests = null;
        triggers = null;
        mapObjects = null;
        helper = null;
        boss = null;
        player.next = null;
        activeFollower = -1;
        bossIndex = -1;
        targetIndex = -1;
        slipTipShown = false;
        mirrorTimer = 0;
        scriptActive = false;
        // The text box and script state of the old level must not carry over.
        dialogState = MSG_NONE;
        maxStamina = 72;
        stamina = maxStamina;

        try {
            DataInputStream in = new DataInputStream(getClass()
                    .getResourceAsStream("/map.bin"));

            // Skips to this level's data in map.bin; dataOffsets[passid] is filled by
            // loadSkipTable.
            int offset = dataOffsets[passid];
            in.skip(offset);

            // Two 23x22 layers follow, read row by row: the visual layer first, then the block
            // layer.
            backgroundMap = new byte[23][22];

            blockMap = new byte[23][22];
            for (int i = 0; i < backgroundMap.length; i++) {
                for (int j = 0; j < backgroundMap[0].length; j++) {
                    backgroundMap[i][j] = in.readByte();
                }
            }

            // object layer: 100 marks the start cell, 50 the tool
            for (byte i = 0; i < blockMap.length; i++) {
                for (byte j = 0; j < blockMap[0].length; j++) {
                    blockMap[i][j] = in.readByte();
                    // Start marker: the player is placed at the centre of this tile, and the tile
                    // becomes doorPos, the delivery point. If the layer holds more than one 100,
                    // the last one wins.
                    if (blockMap[i][j] == 100) {
                        player.setFrame(Constants.SPRITE_ANIMATED, 24);
                        player.setPosition(16 * j + 8, 16 * i + 8);
                        doorPos[0] = i;
                        doorPos[1] = j;
                    }
                    // Helper marker: the helper stands at the centre of this tile.
                    if (blockMap[i][j] == 50) {

                        helper = new Sprite(6);
                        helper.setFrame(Constants.SPRITE_FRAME, 7);
                        helper.setPosition(16 * j + 8, 16 * i + 8);
                    }
                }
            }

            // Four counted lists follow, each with an unsigned byte count: scene objects, items,
            // followers and triggers. A count of 0 leaves that list null.
            int count = in.readUnsignedByte();
            if (count > 0) {
                sceneObjects = new byte[count][7];
                for (int i = 0; i < count; i++) {

                    for (int j = 0; j < sceneObjects[0].length; j++) {
                        sceneObjects[i][j] = in.readByte();
                    }
                }

            }
            count = in.readUnsignedByte();
            if (count > 0) {
                grid = new byte[count][7];
                for (int i = 0; i < count; i++) {
                    // Only the first three bytes of each grid row come from the file. The other
                    // four stay 0.
                    for (int j = 0; j < 3; j++) {
                        grid[i][j] = in.readByte();
                    }
                    
                }

            }
            // Followers: 4 bytes per row are read; the status byte [4] starts at 0.
            count = in.readUnsignedByte();
            if (count > 0) {
                chests = new byte[count][5];
                followers = new Sprite[count];
                for (int i = 0; i < count; i++) {

                    for (int j = 0; j < 4; j++) {
                        chests[i][j] = in.readByte();
                    }
                    // Each follower uses sprite set chests[i][0] and frame 4*row+3 of that set,
                    // placed at the centre of its home tile.
                    followers[i] = new Sprite(chests[i][0]);
                    followers[i].setFrame(Constants.SPRITE_FRAME, 4 * chests[i][1] + 3);

                    int y = chests[i][2] * 16 + 8;
                    int x = chests[i][3] * 16 + 8;
                    followers[i].setPosition(x, y);
                }

            }
            // Triggers: 8 bytes per row, laid out as in the comment under the triggers field.
            count = in.readUnsignedByte();
            if (count > 0) {
                triggers = new byte[count][8];
                for (int i = 0; i < count; i++) {

                    for (int j = 0; j < triggers[0].length; j++) {
                        triggers[i][j] = in.readByte();
                    }
                }
            }

            // Monsters come from levelData, not from map.bin. The count is fixed per pass by the
            // table.
            count = levelData[passid].length;
            
            // A level row's type picks the sprite set: 0 is part 5, 1 is 14, 2 and 3 are 15, 4 to
            // 6 are 9, 7 is 12.
            if (count > 0) {

                mapObjects = new Sprite[count];

                for (int i = 0; i < count; i++) {
                    switch (levelData[passid][i][0]) {
                    case 0:
                        mapObjects[i] = new Sprite(5);
                        break;
                    case 1:
                        mapObjects[i] = new Sprite(14);
                        break;

                    case 2:
                    case 3:
                        mapObjects[i] = new Sprite(15);
                        break;
                    case 4:
                    case 5:
                    case 6:
                        mapObjects[i] = new Sprite(9);
                        break;
                    case 7:
                        mapObjects[i] = new Sprite(12);
                        break;
                    default:
                        break;
                    }
                    mapObjects[i].setFrame(Constants.SPRITE_ANIMATED, levelData[passid][i][2]);
                    // elapsed is set from frameIndex, which is only valid after setFrame.
                    mapObjects[i].elapsed = mapObjects[i].frameIndex;
                    int y = levelData[passid][i][4] * 16 + 8;
                    int x = levelData[passid][i][5] * 16 + 8;
                    mapObjects[i].setPosition(x, y);
                    
                    // Fills extra[] and the starting path of each enemy from its row.
                    updateSprite(i, true);
                }

            }
            

            // Platforms for this level, taken from levelSpawns rows whose first byte matches.
            int spawnCount = levelSpawns.length;
            for (int i = 0; i < spawnCount; i++) {
                if (levelSpawns[i][0] == passid) {
                    Sprite view = new Sprite(levelSpawns[i][1]);
                    view.setFrame(Constants.SPRITE_ANIMATED, levelSpawns[i][2]);
                    // Platforms sit at tile*16 plus their pixel offset, without the +8 centring
                    // used for enemies.
                    view.setPosition(16 * levelSpawns[i][4]
                            + levelSpawns[i][5], 16 * levelSpawns[i][3]
                            + levelSpawns[i][6]);
                    actors.addElement(view);
                }
            }
            

            in.close();
        } catch (Exception e) {
            System.out.println("load pass error");
        }

        // backBuffer is null here, so drawMap draws the whole window around the start tile.
        drawMap(passid, player.x, player.y);

        // A new game or level start runs script 4, the intro pan over the followers.
        if (newgame) {
            startScript(4);
        }
    }

	/**
	 * Moves the tile window to follow (playerX, playerY), updates backBuffer and the scroll
	 * offsets, and redraws the door highlight. tick is the level number; tick / 3 picks the
	 * chapter tile sheet in drawIcon.
	 */
	void drawMap(int tick, int playerX, int playerY) {
		// Previous window origin, used to detect and direct a one-tile shift.
		int recordX = viewRow;
		int recordY = viewCol;
		// viewRow is the first tile row shown and comes from playerY, while viewCol is the first column
		// and comes from playerX. For example, playerY = 200 gives 200/16 - 7 = 5.
		viewRow = playerY / 16 - viewRows / 2;
		viewCol = playerX / 16 - viewCols / 2;
		// Clamp the window so that all viewRows x viewCols tiles stay inside map.
		if (viewRow < 0) {
			// Row clamp: 0..8 on the 23-row map with a 15-row window.
			viewRow = 0;
		} else if (viewRow + viewRows > backgroundMap.length) {
			viewRow = backgroundMap.length - viewRows;
		}
		// Column clamp: 0..9 on the 22-column map with a 13-column window.
		if (viewCol < 0) {
			viewCol = 0;
		} else if (viewCol + viewCols > backgroundMap[0].length) {
			viewCol = backgroundMap[0].length - viewCols;
		}
		// The backBuffer is rebuilt only when the tile window moves or on the first call.
		// Otherwise the cached tiles are reused.
		if (viewRow != recordX || viewCol != recordY || backBuffer == null) {
			Graphics g = null;
			if (backBuffer == null) {
				// Full redraw of a 208x240 buffer, tile by tile from the window origin.
				backBuffer = Image.createImage(viewCols * 16, viewRows * 16);
				g = backBuffer.getGraphics();
				for (int j = 0; j < viewRows; j++) {
					for (int k = 0; k < viewCols; k++) {
						drawIcon(g, k * 16, j * 16, backgroundMap[j + viewRow][k + viewCol], tick / 3);
					}
				}
			} else {
				// shift the buffer by one tile row and redraw the uncovered row
				if (viewRow != recordX) {
					// One-tile vertical shift: a strip image one tile tall carries each tile row
					// to its new place, then the uncovered row is drawn.
					Image image = Image.createImage(viewCols * 16, 16);
					Graphics gg = image.getGraphics();
					g = backBuffer.getGraphics();
					int m = 16;
					int h = 16;
					int row = viewRow + viewRows - 1;
					// Moving up: the loop starts at the second-to-last row and copies downward (h
					// = -16), so no row is overwritten before it is copied.
					if (viewRow < recordX) {
						h = -16;
						m = (viewRows - 2);
						m *= 16;
						row = viewRow;
					}
					// Moving down copies each row at m to m - 16, starting with row 1.
					for (int j = 0; j < viewRows - 1; j++) {
						gg.drawImage(backBuffer, 0, -m, 0);
						g.drawImage(image, 0, m - h, 0);
						m += h;
					}
					// Undo the last step so m points at the uncovered row: (viewRows-1)*16 going
					// down, 0 going up.
					m -= h;
					for (int i = 0; i < viewCols; i++) {
						// This redraw uses the old column origin recordY; the column shift below
						// then moves these tiles with the rest of the picture.
						drawIcon(g, i * 16, m, backgroundMap[row][i + recordY], tick / 3);
					}
				}
				// shift the buffer by one tile column and redraw the uncovered column
				if (viewCol != recordY) {
					// One-tile horizontal shift, built the same way with a strip one tile wide.
					Image image = Image.createImage(16, viewRows * 16);
					Graphics gg = image.getGraphics();
					g = backBuffer.getGraphics();
					int m = 16;
					int h = 16;
					int col = viewCol + viewCols - 1;
					if (viewCol < recordY) {
						h = -16;
						m = (viewCols - 2) * 16;
						col = viewCol;
					}
					for (int j = 0; j < viewCols - 1; j++) {
						gg.drawImage(backBuffer, -m, 0, 0);
						g.drawImage(image, m - h, 0, 0);
						m += h;
					}
					// As in the row case, m ends at the uncovered column: (viewCols-1)*16 when
					// moving right, 0 when moving left.
					m -= h;
					for (int j = 0; j < viewRows; j++) {
						// Rows use the new viewRow, because the row shift above has already been
						// applied.
						drawIcon(g, m, j * 16, backgroundMap[j + viewRow][col], tick / 3);
					}
				}
				
			}
			// Objects with field 6 equal to 0 are baked into the backBuffer. Their pixel position
			// is tile*16 plus the stored offset, minus the window origin.
			for (int k = 0; k < sceneObjects.length; k++) {
				if (sceneObjects[k][6] == 0) {
					int targetPosX = sceneObjects[k][3] * 16 + sceneObjects[k][4] - viewCol * 16;
					int targetPosY = sceneObjects[k][2] * 16 + sceneObjects[k][5] - viewRow * 16;
					sprites[sceneObjects[k][0]].drawRegion(g, targetPosX, targetPosY, sceneObjects[k][1], (byte) 0);
				}
			}
		}
		// Scroll puts the player at screen centre (88, 104), clamped so the buffer covers the
		// screen. Example: playerX 200 gives viewCol 12 - 6 = 6 and scrollX 88 - 200 + 96 = -16.
		scrollX = 88 - playerX + 16 * viewCol;
		scrollY = 104 - playerY + 16 * viewRow;
		// scrollX stays within -32..0, because the buffer is 32 px wider than the screen.
		if (scrollX > 0) {
			scrollX = 0;
		} else if (scrollX + viewCols * 16 < 176) {
			scrollX = 176 - viewCols * 16;
		}
		if (scrollY > 0) {
			scrollY = 0;
		} else if (scrollY + viewRows * 16 < 208) {
			scrollY = 208 - viewRows * 16;
		}
		// The door highlight is drawn into backBuffer on each call, 3 tiles wide centred on the
		// door column, switching between red and yellow with frame parity.
		if (doorPos[0] >= viewRow && doorPos[0] < viewRow + viewRows && ((doorPos[1] + 1) >= viewCol || (doorPos[1] - 1) < viewCol + viewCols)) {
			Graphics g = backBuffer.getGraphics();
			if ((frame % 2) == 0) {
				g.setColor(0xff0000);//red
			} else {
				g.setColor(0xffff00);//yellow
			}
			g.drawRoundRect((doorPos[1] - 1 - viewCol) * 16, (doorPos[0] - viewRow) * 16, 16 * 3, 16, 16, 8);
		}
	}
	
	/**
	 * frameIndex / 8 is the facing group (0-3) and % 8 is the action phase. 32 is the item
	 * pose, and 33-36 are the exhausted poses, one per group. Key codes 2, 4, 6 and 8 map to group
	 * code/2 - 1.
	 */
	void updatePlayer() {
		// Player tile, used for the fall check.
		int row = player.y / 16;
		int col = player.x / 16;
		// Reversed directions wear off one tick per update.
		if (mirrorTimer > 0) {
			mirrorTimer--;
		}
		// On a tile with blockMap 0, the player survives only on an overlapping type-7 object
		// whose animation is at least 2.
		if (blockMap[row][col] == 0) {
			// the player falls unless standing on a supporting object
			int supported = 0;
			// Support requires a platform in animation 2 or later whose upper box overlaps the
			// player's lower box.
			for (int k = 0; actors != null && k < actors.size(); k++) {
				Sprite object = (Sprite) actors.elementAt(k);
				if (object.partIndex == 7 && object.frameIndex >= 2 && rectsOverlap(player.x, player.y, player.getRangeLow(), object.x, object.y, object.getRangeHigh())) {
					supported = 1;
					break;
				}
			}
			// No support: a fall effect (part 9, animation 21) starts at the tile corner and the
			// caught screen takes over. targetIndex is set non-negative so state 22 begins with
			// its catch phase.
			if (supported == 0) {
				player.next = new Sprite(9);
				player.next.setFrame(Constants.SPRITE_ANIMATED, 21);
				player.next.setPosition(col * 16, row * 16);
				state = 22;
				targetIndex = 10;
				return;
			}
		}
		// A timed pose (flags > 0) runs here and ends the update early, ignoring input: the item-0
		// pose, the exhausted rest or the slip.
		if (player.flags > 0) {
			player.flags--;
			player.advance(1, true);
			// Item-0 pose: stamina is refilled to the rising cap on each tick.
			if (player.frameIndex == 32) {
				// flags starts at 12 and is decremented first. So maxStamina rises
				// from 78 (flags 11) to 144 (flags 0).
				maxStamina = 144 - player.flags * 6;
				stamina = maxStamina;
			} else if (player.frameIndex >= 33 && player.frameIndex <= 36) {
				// Exhausted rest: one stamina point back per tick, with the effect above the head
				// looping down and restarting.
				stamina++;
				if (player.frameIndex == 33) {
					// Facing up, the effect is placed one layer below the player.
					player.next.layer = (byte) (player.layer - 1);
				}
				if (player.next.finished) {
					player.next.setFrame(Constants.SPRITE_ANIMATED, player.next.frameIndex);
					player.next.setPosition(player.x + offsetX * 2, player.y - 20);
					if (player.frameIndex == 36) {
						player.next.y += 8;
					}
				} else {
					// The effect sinks 5 px per tick and drifts 3 px sideways when facing left or
					// right.
					player.next.advance(1, false);
					player.next.y += 5;
					if (player.frameIndex == 34) {
						player.next.x -= 3;
					} else if (player.frameIndex == 35) {
						player.next.x += 3;
					}
				}
			} else if (player.frameIndex < 32 && player.frameIndex % 8 == 6) {
				// At flags 4 the effect is spawned. Below 4, the player is pushed 16 pixels per
				// tick in the facing direction until moveActor fails or flags runs out.
				if (player.flags == 4) {
					// Slip effect in the facing direction (animation 10 + group); facing down it
					// goes one layer below the player.
					player.next = new Sprite(1);
					player.next.setFrame(Constants.SPRITE_ANIMATED, player.frameIndex / 8 + 10);
					if (player.frameIndex / 8 == 3) {
						player.next.layer = (byte) (player.layer - 1);
					}
					player.next.setPosition(player.x - offsetX, player.y - offsetY);
				}
				// The slip starts with flags 10 in moveActor, and flags is decremented before
				// these checks. Ticks at flags 9..5 only animate, flags 4 spawns the effect, and
				// flags 3, 2, 1, 0 each push 16 px, up to 64 px in all.
				if (player.flags < 4) {
					// (group+1)*2 turns facing groups 0..3 into key directions 2, 4, 6, 8.
					boolean moved = moveActor(player, (player.frameIndex / 8 + 1) * 2, 16, (byte) -1);
					player.next.advance(1, true);
					player.next.setPosition(player.x - offsetX, player.y - offsetY);
					// The slip ends early when the push is blocked, and the player returns to the
					// pose stored in elapsed.
					if (!moved || player.flags <= 0) {
						player.setFrame(Constants.SPRITE_ANIMATED, player.elapsed);
						player.flags = 0;
						player.next = null;
					}
				}
			}
			return;
		}
		// Caught but not yet on the caught screen: wait here for the catcher's effect to finish.
		if (targetIndex >= 0) {
			// Pose 37 is set by a runner's shot; the caught screen starts once that runner has no
			// effect left.
			if (player.frameIndex == 37) {
				if (mapObjects[targetIndex].next != null) {
					player.advance(1, true);
				} else {
					player.next = new Sprite(9);
					player.next.setFrame(Constants.SPRITE_FRAME, 21);
					player.next.setPosition(player.x, player.y);
					state = 22;
					player.next.flags = 10;
				}
			} else if (targetIndex == mapObjects.length && level == 5 || levelData[level][targetIndex][0] == 5 || levelData[level][targetIndex][0] == 6) {
				// The new Sprite is replaced at once by the catcher.
				Sprite chest = new Sprite();
				if (targetIndex == mapObjects.length) {
					chest = boss;
				} else {
					chest = mapObjects[targetIndex];
				}
				if (chest.next == null) {
					player.next = new Sprite(9);
					player.next.setFrame(Constants.SPRITE_FRAME, 24);
					player.next.setPosition(player.x, player.y - 27);
					state = 22;
					player.next.flags = 10;
				}
			}
			return;
		}
		// Item pose 32 and the throw (phase 7) run to their end without input.
		if (player.frameIndex == 32 || player.frameIndex < 32 && player.frameIndex % 8 == 7) {
			// these animations keep running until they finish
		} else if (player.frameIndex >= 33 && player.frameIndex <= 36) {
			// The exhausted rest has ended (flags reached 0): return to the standing pose of the
			// same facing group.
			player.next = null;
			player.elapsed = (player.frameIndex - 33) * 8;
		} else if (stamina <= 0) {
			// Stamina ran out: a 15-tick rest starts, the effect above the head appears, and a
			// carried follower is dropped first.
			stamina = 0;
			if (player.frameIndex < 32) {
				// Phases 3..5 mean a follower is being carried, so it is dropped before resting;
				// the drop may change the state through a script.
				if (player.frameIndex % 8 >= 3 && player.frameIndex % 8 <= 5) {
					updateFollowers(true);
					if (state != 20) {
						return;
					}
				}
				// Exhausted pose 33 + group lasts 15 ticks, recovering one stamina point per tick.
				player.elapsed = 33 + player.frameIndex / 8;
				player.flags = 15;
				// Effect 2 floats above the head; facing down it sits 8 px lower.
				player.next = new Sprite(1);
				player.next.setFrame(Constants.SPRITE_ANIMATED, 2);
				player.next.setPosition(player.x + offsetX * 2, player.y - 20);
				if (player.frameIndex / 8 == 3) {
					player.next.y += 8;
				}
			}
		} else if (charIndex == 2 || charIndex == 4 || charIndex == 6 || charIndex == 8) {
			// On level 8 with reversed directions, 10 - code swaps up with down and left with
			// right.
			if (mirrorTimer > 0 && level == 8) {
				charIndex = 10 - charIndex;
			}
			if (player.frameIndex % 8 < 3) {
				player.elapsed = (charIndex / 2 - 1) * 8 + 2;
			} else if (player.frameIndex % 8 < 6) {
				player.elapsed = (charIndex / 2 - 1) * 8 + 5;
			}
			// A dust effect follows fast movement except when facing down (group 3).
			if (player.next == null && player.frameIndex / 8 != 3) {
				player.next = new Sprite(1);
				player.next.setFrame(Constants.SPRITE_ANIMATED, 3);
				player.next.setPosition(player.x, player.y);
			}
		} else if (player.frameIndex % 8 == 2 || player.frameIndex % 8 == 5) {
			// During fast movement the key for the current facing keeps it going; releasing it
			// drops back to standing (phase 0 or 3).
			byte dir = (byte) ((player.frameIndex / 8 + 1) * 2);
			if (mirrorTimer > 0 && level == 8) {
				dir = (byte) (10 - dir);
			}
			// The check uses the direction's key index, so a held or freshly pressed key (1 or 2)
			// keeps running.
			if (getKeyState(dir) <= 0) {
				player.elapsed = player.frameIndex - 2;
			}
		} else {
			// A single direction key gives the walk phase (1, or 4 while carrying) in that group;
			// no key gives standing (0 or 3).
			byte dir = getDirection();
			if (dir != -1) {
				if (mirrorTimer > 0 && level == 8) {
					dir = (byte) (10 - dir);
				}
				if (player.frameIndex % 8 < 3) {
					player.elapsed = (dir / 2 - 1) * 8 + 1;
				} else if (player.frameIndex % 8 < 6) {
					player.elapsed = (dir / 2 - 1) * 8 + 4;
				}
			} else if (player.frameIndex % 8 < 3) {
				// Standing keeps the current facing group.
				player.elapsed = player.frameIndex / 8 * 8;
			} else if (player.frameIndex % 8 < 6) {
				player.elapsed = player.frameIndex / 8 * 8 + 3;
			}
		}
		// Confirm picks up a follower when not carrying, or drops the carried one; poses 32 and
		// above ignore it.
		if (getKeyState((byte) 5) == 1 && player.frameIndex < 32) {
			if (player.frameIndex % 8 < 3) {
				for (byte k = 0; k < followers.length; k++) {
					// chests is indexed by follower number here. Field 4 must be below 2 for
					// a pickup.
					if (chests[k][4] < 2 && rectsOverlap(player.x, player.y, player.getRangeHigh(), followers[k].x, followers[k].y, followers[k].getRangeLow())) {
						// Picking up the boss follower: on level 2 the first time starts script 5,
						// on level 5 it spawns the diving flyer, on level 8 the boss at a random x
						// along the top row of the window.
						if (bossIndex == k && !alarmed && level == 2) {
							alarmed = true;
							startScript(5);
						} else if (bossIndex == k && level == 5) {
							// The level-5 flyer starts with an 8-tick timer, a 20 px ellipse at
							// offset (-10, -10) and, through moveChaser, a hover height of 120.
							boss = new Sprite(9);
							boss.setFrame(Constants.SPRITE_ANIMATED, 19);
							boss.setPosition(player.x, player.y);
							boss.allocateExtra(12);
							boss.extra[6] = -10;
							boss.extra[7] = -10;
							boss.extra[8] = 20;
							boss.extra[9] = 20;
							boss.flags = 8;
						} else if (bossIndex == k && level == 8) {
							// The level-8 boss starts following (extra[4] 2) at height 5 with a
							// 5-tick timer before its first dive is possible.
							boss = new Sprite(6);
							boss.setFrame(Constants.SPRITE_ANIMATED, 2);
							boss.setPosition(randomBetween(viewCol * 16, (viewCol + 13) * 16), viewRow * 16);
							boss.allocateExtra(12);
							boss.extra[6] = 0;
							boss.extra[7] = 5;
							boss.extra[8] = 10;
							boss.extra[9] = 10;
							boss.extra[4] = 2;
							boss.extra[10] = 5;
							boss.flags = 5;
						}
						// The follower becomes carried, the player switches to the carrying stand
						// pose, and the follower takes the facing of the player's group.
						activeFollower = k;
						chests[activeFollower][4] = 0;
						followers[activeFollower].flags = 0;
						player.elapsed = player.frameIndex / 8 * 8 + 3;
						// frameIndex/4*4 keeps the follower's frame row, and the player's group
						// becomes the column.
						followers[k].setFrame(Constants.SPRITE_FRAME, followers[k].frameIndex / 4 * 4 + player.frameIndex / 8);
						// Carried followers sit 5 px above the player's position.
						followers[k].setPosition(player.x, player.y - 5);
						break;
					}
				}
			} else if (player.frameIndex % 8 < 6) {
				// Drop while carrying: back to the plain standing pose, and updateFollowers places
				// the follower.
				player.elapsed = player.frameIndex / 8 * 8;
				updateFollowers(true);
				if (state != 20) {
					return;
				}
			}
		} else if (activeItem >= 0 && getKeyState((byte) 11) == 1) {
			// The # key uses the held item. Kind 0 raises the stamina cap and refills stamina over
			// 12 ticks; it is refused while the cap is still above 72.
			if (grid[activeItem][0] == 0) {
				if (maxStamina > 72) {
					messageWait = false;
					dialogText.delete(0, dialogText.length()).append("暂时无法使用");
					dialogState = MSG_PANEL;
				} else {
					// The item is used up and disappears; the current pose is saved in elapsed so
					// it can be restored after pose 32.
					grid[activeItem][6] = 3;
					activeItem = -1;
					player.elapsed = player.frameIndex;
					player.setFrame(Constants.SPRITE_ANIMATED, 32);
					player.next = new Sprite(1);
					player.next.setFrame(Constants.SPRITE_ANIMATED, 5);
					player.next.setPosition(player.x + 10, player.y - 34);
					// The cap rises from 78 to 144 as flags counts down from 11 to 0.
					player.flags = 12;
				}
				return;
			} else if (grid[activeItem][0] == 1) {
				// Kind 1 starts the throw pose (phase 7) of the current facing and an effect
				// (animation 0) that lasts at least 12 ticks. Enemies whose check point falls
				// inside that effect's box are stunned.
				grid[activeItem][6] = 3;
				activeItem = -1;
				player.elapsed = player.frameIndex;
				// Rest poses 33..36 map back to their group's throw phase: (frame - 33)*8 + 7.
				int f = player.frameIndex;
				if (player.frameIndex < 32) {
					f = player.frameIndex / 8 * 8 + 7;
				} else if (player.frameIndex > 32) {
					f = (player.frameIndex - 33) * 8 + 7;
				}
				player.setFrame(Constants.SPRITE_ANIMATED, f);
				player.next = new Sprite(1);
				player.next.setFrame(Constants.SPRITE_ANIMATED, 0);
				// The effect is placed three facing offsets behind the player; facing down it goes
				// one layer below and 20 px higher.
				player.next.setPosition(player.x - offsetX * 3, player.y - offsetY * 3);
				if (player.frameIndex / 8 == 3) {
					player.next.layer = (byte) (player.layer - 1);
					player.next.y -= 20;
				}
				player.next.flags = 12;
				return;
			}
		}
		// Animation step: a throw plays once, a changed elapsed is applied as the new animation
		// (also setting the facing offsets), otherwise the current animation continues.
		if (player.frameIndex < 32 && player.frameIndex % 8 == 7 && !player.finished) {
			player.advance(1, false);
		} else if (player.frameIndex != player.elapsed) {
			// Facing offsets follow the new group, and rest poses 33..36 count as groups 0..3.
			player.setFrame(player.kind, player.elapsed);
			if (player.frameIndex / 8 == 0 || player.frameIndex == 33) {
				offsetX = 0;
				offsetY = -3;
			} else if (player.frameIndex / 8 == 1 || player.frameIndex == 34) {
				offsetX = -7;
				offsetY = 0;
			} else if (player.frameIndex / 8 == 2 || player.frameIndex == 35) {
				offsetX = 7;
				offsetY = 0;
			} else if (player.frameIndex / 8 == 3 || player.frameIndex == 36) {
				offsetX = 0;
				offsetY = 3;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
			// A carried follower turns with the player unless it is transformed (part 6).
			if (activeFollower >= 0 && followers[activeFollower].partIndex != 6) {
				followers[activeFollower].setFrame(Constants.SPRITE_FRAME, followers[activeFollower].frameIndex / 4 * 4 + player.frameIndex / 8);
			}
		} else {
			player.advance(1, true);
		}
		// Stamina per tick, only while no text box is open: standing +1, walking +1 every other
		// frame, fast walking -3, fast carrying -4. Example: from 72, fast walking lasts 24 ticks.
		if (player.frameIndex < 32 && dialogState == MSG_NONE) {
			switch (player.frameIndex % 8) {
				case 0:
					stamina++;
					break;
				case 1:
					if (frame % 2 == 0) {
						stamina++;
					}
					break;
				case 2:
					stamina -= 3;
					break;
				case 5:
					stamina -= 4;
					break;
				default:
					break;
			}
			// A raised cap sinks by 1 every third frame, so from 144 it takes 216 frames to return
			// to 72.
			if (maxStamina > 72 && frame % 3 == 0) {
				maxStamina--;
			}
		}
		// Stamina is kept at or below the cap after every change above.
		if (stamina > maxStamina) {
			stamina = maxStamina;
		}
		// Effect upkeep by animation: 5 (item pose) ends when the pose does, 3 (dust) follows fast
		// movement, 0 (throw) lasts its flags and then plays out, and 9 plays once.
		if (player.next != null) {
			if (player.next.frameIndex == 5 && player.frameIndex != 32) {
				player.next = null;
			} else if (player.next.frameIndex == 3) {
				// Dust is removed when the player enters a pose of 32 or above.
				if (player.frameIndex >= 32) {
					player.next = null;
				} else if (player.frameIndex % 8 == 2 || player.frameIndex % 8 == 5) {
					// Dust follows the player during fast movement, shifted 7 px opposite to a
					// left or right facing.
					player.next.advance(1, true);
					if (player.frameIndex / 8 == 0) {
						player.next.setPosition(player.x, player.y);
					} else if (player.frameIndex / 8 == 1) {
						player.next.setPosition(player.x + 7, player.y);
					} else if (player.frameIndex / 8 == 2) {
						player.next.setPosition(player.x - 7, player.y);
					}
				} else if (player.next.finished) {
					player.next = null;
				} else {
					player.next.advance(1, false);
				}
			} else if (player.next.frameIndex == 0) {
				// The throw effect loops while its flags last, then plays once to its end.
				if (player.next.flags > 0) {
					player.next.advance(1, true);
					player.next.flags--;
				} else if (player.next.finished) {
					player.next = null;
				} else {
					player.next.advance(1, false);
				}
			} else if (player.next.kind == Constants.SPRITE_ANIMATED && player.next.frameIndex == 9) {
				// Animation 9 is played once and then removed.
				if (player.next.finished) {
					player.next = null;
				} else {
					player.next.advance(1, false);
				}
			}
		}
		// Pixels per tick by phase: walk 4, fast 8, carrying walk 3, carrying fast 5; other phases
		// do not move.
		int speed = 0;
		if (player.frameIndex < 32) {
			switch (player.frameIndex % 8) {
				case 1:
					speed = 4;
					break;
				case 2:
					speed = 8;
					break;
				case 4:
					speed = 3;
					break;
				case 5:
					speed = 5;
					break;
				default:
					break;
			}
		}
		// Carrying a transformed (part 6) follower costs 1 px of speed.
		if (speed > 0 && activeFollower >= 0 && followers[activeFollower].partIndex == 6) {
			speed--;
		}
		// Called with speed 0 too, which returns at once without moving.
		moveActor(player, (player.frameIndex / 8 + 1) * 2, speed, (byte) -1);
		if (activeFollower >= 0) {
			// A carried follower bobs ±2 px except while the player stands still (phase 3).
			int y1 = player.y - 5;
			if (player.frameIndex % 8 != 3) {
				y1 += randomBetween(-2, 2);
			}
			followers[activeFollower].setPosition(player.x, y1);
		}
	}

	/**
	 * Moves actor by speed pixels in key direction dir (2, 4, 6, 8) and returns whether it moved.
	 * followerIdx -1 marks the player, which gets edge probes, item pickups, slips and camera
	 * updates; other values are an enemy's type, which uses a single-point tile test and reacts
	 * only to slip items.
	 */
	boolean moveActor(Sprite actor, int dir, int speed, byte followerIdx) {
		// Zero speed counts as a successful move.
		if (speed == 0) {
			return true;
		}
		int newX = actor.x;
		int newY = actor.y;
		int col = newX / 16;
		int row = newY / 16;
		int adjX = 0;
		int adjY = 0;
		// Slow tiles (block 2) cost 2 px of speed but leave at least 1: 8 becomes 6 and 3 becomes
		// 1.
		if (this.blockMap[row][col] == 2) {
			speed -= 2;
			if (speed <= 0)
				speed = 1;
		}
		switch (dir) {
		case 2:
			newY -= speed;
			break;
		case 4:
			newX -= speed;
			break;
		case 6:
			newX += speed;
			break;
		case 8:
			newY += speed;
			break;
		default:
			break;
		}
		boolean collided = false;
		// For enemies, collided is true when the tile under the new point is walkable.
		if (followerIdx >= 0) {
			if (this.isWalkable(newY / 16, newX / 16)) {
				collided = true;
			}
		} else {
			// The player probes the leading edge, shifted by the facing offset.
			adjX = this.offsetX;
			adjY = this.offsetY;
			// Vertical moves test two points 7 px left and right of centre at the new edge. If
			// only one is blocked, newX is moved sideways toward the free side, so the player
			// slides around corners.
			if (dir != 4 && dir != 6) {
				int edgeRow = (newY + adjY) / 16;
				int leftCol = (newX - 7) / 16;
				int rightCol = (newX + 7) / 16;
				boolean leftFree = this.isWalkable(edgeRow, leftCol);
				boolean rightFree = this.isWalkable(edgeRow, rightCol);
				if (leftFree && rightFree) {
					collided = true;
				} else if (leftFree && !rightFree) {
					newX = rightCol * 16 - 7;
					collided = true;
				} else if (!leftFree && rightFree) {
					newX = rightCol * 16 + 7;
					collided = true;
				}
			} else {
				// Horizontal moves test two points 5 px above and below centre in the same way and
				// adjust newY.
				int topRow = (newY - 5) / 16;
				int bottomRow = (newY + 5) / 16;
				int edgeCol = (newX + adjX) / 16;
				boolean topFree = this.isWalkable(topRow, edgeCol);
				boolean bottomFree = this.isWalkable(bottomRow, edgeCol);
				if (topFree && bottomFree) {
					collided = true;
				} else if (topFree && !bottomFree) {
					newY = bottomRow * 16 - 5;
					collided = true;
				} else if (!topFree && bottomFree) {
					newY = bottomRow * 16 + 5;
					collided = true;
				}
			}
		}
		// collided true here means the move is allowed; items are then checked against the actor's
		// upper box.
		if (collided) {
			if (this.grid != null) {
				// The loop stops as soon as collided turns false, and items with a running timer
				// or not lying on the ground are skipped.
				for (int i = this.grid.length - 1; i >= 0 && collided; --i) {
					if (this.grid[i][5] != 0 || this.grid[i][6] != 0) {
						continue;
					}
					// Item position in map pixels: tile*16 plus its pixel offsets; its box comes
					// from sprite set 4.
					int objX = this.grid[i][2] * 16 + this.grid[i][3];
					int objY = this.grid[i][1] * 16 + this.grid[i][4];
					byte[] size = sprites[4].getSize(this.grid[i][0]);
					// Enemies only react to slip items (kind 2); the player reacts to every kind.
					if ((followerIdx == -1 || this.grid[i][0] == 2)
							&& this.rectsOverlap(actor.x, actor.y, actor.getRangeHigh(), objX, objY, size)) {
						if (this.grid[i][0] == 2) {
							// The player always reaches the slip roll. Enemies of type 0 or 1 that
							// are not sliding go to the else branch with 30% chance, and otherwise
							// nothing happens to them.
							if ((followerIdx != 0) && (followerIdx != 1) || actor.extra[4] == 4
									|| (randomBetween(0, 9) >= 3)) {
								if (followerIdx == -1) {
									// A slip needs a normal movement pose that is not already a
									// slip.
									if ((actor.frameIndex < 32) && (actor.frameIndex % 8 != 6)) {
										boolean slips = false;
										// Slip chance: 60% in fast phases 2 and 5, 30% otherwise.
										if ((actor.frameIndex % 8 == 2) || (actor.frameIndex % 8 == 5)) {
											if (randomBetween(0, 9) < 6) {
												slips = true;
											}
										} else if (randomBetween(0, 9) < 3) {
											slips = true;
										}
										if (slips) {
											// The slip item is used up; timer 6 keeps it visible
											// for 6 more ticks.
											this.grid[i][5] = 6;
											this.grid[i][6] = 3;
											// A carried follower is dropped before slipping.
											if ((actor.frameIndex % 8 >= 3) && (actor.frameIndex % 8 <= 5)) {
												this.updateFollowers(false);
												actor.elapsed = actor.frameIndex / 8 * 8;
											} else {
												actor.elapsed = actor.frameIndex;
											}
											// Slip pose: phase 6 of the direction of travel, timed
											// by flags 10 in updatePlayer.
											actor.setFrame(Constants.SPRITE_ANIMATED, (dir / 2 - 1) * 8 + 6);
											actor.flags = 10;
										}
									}
								}
							} else {
								// On levels 0-2, the first enemy slip seen on screen while no
								// script runs shows a one-time remark.
								if ((!this.slipTipShown) && (!this.scriptActive) && (this.level <= 2)) {
									int viewX = actor.x - this.viewCol * 16 + this.scrollX;
									int viewY = actor.y - this.viewRow * 16 + this.scrollY;
									if ((viewX > 0) && (viewX < 176) && (viewY > 0) && (viewY < 208)) {
										this.slipTipShown = true;
										this.speaker = 'N';
										this.layoutReady = false;
										this.dialogText.delete(0, this.dialogText.length())
												.append("\u8be5\u6b7b\u7684\u9999\u8549\u76ae\uff0c\u5bb3\u6211\u6454\u8de4\uff01");
										this.dialogState = MSG_SHOW;
										this.messageWait = false;
									}
								}
								// The enemy slides: extra[4] 4 with a 4-tick timer, so
								// updateChaser moves it 16 px per tick.
								actor.extra[4] = 4;
								actor.flags = 4;
								actor.next = new Sprite(1);
								actor.next.setFrame(Constants.SPRITE_ANIMATED, 9 + dir / 2);
								actor.next.setPosition(newX + adjX, newY + adjY);
								// Sliding down, the effect is placed one layer below the enemy.
								if (dir == 8) {
									actor.next.layer = (byte) (actor.layer - 1);
								}
							}
						} else if (followerIdx == -1) {
							// Picking up a new item drops the held one two rows above the new
							// item's tile, falling with timer 5; the play update then lands it two
							// rows lower.
							if (this.activeItem >= 0) {
								this.grid[this.activeItem][6] = 2;
								this.grid[this.activeItem][1] = (byte) (this.grid[i][1] - 2);
								this.grid[this.activeItem][2] = this.grid[i][2];
								this.grid[this.activeItem][5] = 5;
							}
							// The new item is held (state 1) and shown at the top left.
							this.activeItem = i;
							this.grid[this.activeItem][6] = 1;
							// The first pick-up of each item kind opens a notice about it.
							if (this.grid[i][0] == 0 && !this.cornTipShown || this.grid[i][0] == 1
									&& !this.potatoTipShown) {
								if (this.grid[i][0] == 0) {
									this.cornTipShown = true;
									this.dialogText.delete(0, this.dialogText.length()).append(
											"\u5f97\u5230\u7389\u7c73\uff0c\u53ef\u4ee5\u589e\u5f3a\u4f53\u529b");
								} else {
									this.potatoTipShown = true;
									this.dialogText.delete(0, this.dialogText.length()).append(
											"\u5f97\u5230\u7ea2\u85af\uff0c\u53ef\u4ee5\u653e\u5c41");
								}
								this.dialogText.append("\uff0c\u6309#\u53f7\u952e\u4f7f\u7528");
								this.dialogState = MSG_PANEL;
								this.layoutReady = false;
							}
						}
					}
				}
			}
			// From level 6 on, part-12 actors block any move whose new position overlaps them.
			if (this.level >= 6) {
				for (int i = 0; i < this.mapObjects.length; ++i) {
					if (this.mapObjects[i].partIndex == 12
							&& this.rectsOverlap(newX, newY, actor.getRangeHigh(),
									this.mapObjects[i].x, this.mapObjects[i].y, this.mapObjects[i].getRangeLow())) {
						collided = false;
						break;
					}
				}
			}
			if (collided) {
				// A move that ends where it started, for example when slipping along a corner,
				// counts as not moved.
				if (actor.x == newX && actor.y == newY)
					return false;
				actor.setPosition(newX, newY);
				// Only the player moves the camera.
				if (followerIdx == -1) {
					this.drawMap(this.level, actor.x, actor.y);
				}
				return true;
			}
		}
		return false;
	}

	// tiles below 20 and tile 100 can be walked on
	boolean isWalkable(int row, int col) {
		// Coordinates outside the map count as blocked.
		return row >= 0 && row < this.blockMap.length && col >= 0
				&& col < this.blockMap[0].length
				&& (this.blockMap[row][col] < 20 || this.blockMap[row][col] == 100);
	}

	/**
	 * Boxes are {dx, dy, width, height} relative to each position, and touching edges count as
	 * overlap. Example: two {-5,-5,10,10} boxes 10 px apart overlap, 12 px apart they do not.
	 */
	boolean rectsOverlap(int sx, int sy, byte[] aHigh, int tx, int ty, byte[] bLow) {
		// A box with zero width or height never overlaps anything.
		if (aHigh[2] == 0 || aHigh[3] == 0 || bLow[2] == 0 || bLow[3] == 0) {
			return false;
		}
		int relX = sx - tx;
		int relY = sy - ty;
		if (!((((relX + (aHigh[0])) <= (bLow[0] + bLow[2]))) && (((relY + (aHigh[1])) <= (bLow[1] + bLow[3]))))) {
			return false;
		}
		if (!((((relX + (aHigh[0]) + aHigh[2]) >= bLow[0])) && (((relY + (aHigh[1]) + aHigh[3]) >= bLow[1])))) {
			return false;
		}
		return true;
	}

	/**
	 * Tests whether a point lies strictly inside box rect placed at (bx, by); points on the edge
	 * are outside.
	 */
	boolean pointInRect(int px, int py, int bx, int by, byte[] rect) {
		int relX = px - bx;
		int relY = py - by;
		if (!((((relX > rect[0])) && (((relX < rect[0] + rect[2])))))) {
			return false;
		}
		if (!((((relY > rect[1])) && (((relY < rect[1] + rect[3])))))) {
			return false;
		}
		return true;
	}

	/**
	 * Drops the carried follower. It needs activeFollower >= 0 and always sets it back to -1;
	 * checkEncounter lets the first drop away from home start script 2.
	 */
	void updateFollowers(boolean checkEncounter) {
		int mapCol;
		int mapRow;
		// Dropping the boss follower removes the flyer that its pick-up created.
		if (this.bossIndex == this.activeFollower && this.boss != null) {
			this.boss = null;
		}
		// A transformed follower gets its own sprite set and frame back.
		if (this.followers[this.activeFollower].partIndex == 6) {
			this.followers[this.activeFollower].partIndex = this.chests[this.activeFollower][0];
			this.followers[this.activeFollower].data = sprites[this.followers[this.activeFollower].partIndex];
			this.followers[this.activeFollower].setFrame(2,
					4 * this.chests[this.activeFollower][1] + 3);
		} else {
			this.followers[this.activeFollower]
					.setFrame(Constants.SPRITE_FRAME, this.followers[this.activeFollower].frameIndex / 4 * 4 + 3);
		}
		// The drop point is one facing offset behind the player. If that tile blocks, the follower
		// is placed on the player instead.
		mapRow = (this.player.y - this.offsetY) / 16;
		mapCol = (this.player.x - this.offsetX) / 16;
		int tile = this.blockMap[mapRow][mapCol];
		// Same blocking rule as isWalkable: 20 and above, except 100.
		if (tile >= 20 && tile != 100) {
			this.followers[this.activeFollower]
					.setPosition(this.player.x, this.player.y);
		} else {
			this.followers[this.activeFollower]
					.setPosition(this.player.x - this.offsetX, 
							this.player.y - this.offsetY);
		}
		// Delivery: the drop tile is in the door row and within one column of the door.
		if (mapRow == this.doorPos[0] && mapCol >= this.doorPos[1] - 1
				&& mapCol <= this.doorPos[1] + 1) {
			// The boss follower is not delivered; script 10 runs instead.
			if (this.activeFollower == this.bossIndex) {
				this.startScript(10);
				this.activeFollower = -1;
				return;
			}
			this.chests[this.activeFollower][4] = 2;
			// freeCount is the number of followers not yet delivered. While some remain, progress
			// is saved and speaker 'M' reports the count; the last delivery shows nothing here and
			// the play update finishes the level.
			int freeCount = 0;
			for (int i = this.followers.length - 1; i >= 0; --i) {
				if (this.chests[i][4] >= 2)
					continue;
				freeCount++;
			}
			if (freeCount > 0) {
				this.saveProgress();
				this.dialogState = MSG_SHOW;
				this.messageWait = false;
				this.speaker = 'M';
				this.dialogText.delete(0, this.dialogText.length()).append("\u8fd8\u6709")
						.append(freeCount).append("\u4e2a\u59d0\u59b9\u5728\u53d7\u82e6\uff0c\u4f60\u53bb\u80cc\u6765\u5427");
				this.layoutReady = false;
			}
		} else if (mapRow != this.chests[this.activeFollower][2]
				|| mapCol != this.chests[this.activeFollower][3]) {
			// Dropped away from home: after 40 ticks the play update returns the follower home.
			// Dropping it back on its own home tile leaves status 0.
			this.chests[this.activeFollower][4] = 1;
			this.followers[this.activeFollower].flags = 40;
			if (checkEncounter && !this.dropScriptShown) {
				this.dropScriptShown = true;
				this.startScript(2);
			}
		}
		// Every path leaves nothing carried.
		this.activeFollower = -1;
	}

	/**
	 * Starts the script of the first enabled trigger the player meets in an allowed pose. At most
	 * one trigger fires per call.
	 */
	void checkTriggers() {
		// Triggers wait while a text box is open.
		if (this.dialogState != MSG_NONE || this.triggers == null) {
			return;
		}
		for (int i = 0; i < this.triggers.length; ++i) {
			// Field 4 of 0 means disabled.
			if (this.triggers[i][4] == 0) {
				continue;
			}
			// The area starts at the trigger's tile and is width x height tiles large.
			int cx = this.triggers[i][1] * 16;
			int cy = this.triggers[i][0] * 16;
			byte[] box = { 0, 0, (byte) (this.triggers[i][2] * 16),
					(byte) (this.triggers[i][3] * 16) };
			// The probe point is the player's position plus the facing offset, so the player must
			// face into the area.
			if (!this.pointInRect(this.player.x + this.offsetX,
					this.player.y + this.offsetY, cx, cy, box)) {
				continue;
			}
			boolean ok = false;
			// Pose rule 0 needs walking or fast walking without a follower (phase 1 or 2). Rule 1
			// accepts any movement phase 0..5. Rule 2 needs a carrying phase 3..5 with the boss
			// follower carried.
			if (this.triggers[i][6] == 0
					&& this.player.frameIndex < 32
					&& this.player.frameIndex % 8 <= 2
					&& this.player.frameIndex % 8 != 0) {
				ok = true;
			} else if (this.triggers[i][6] == 1 && this.player.frameIndex < 32
					&& this.player.frameIndex % 8 <= 5) {
				ok = true;
			} else if (this.triggers[i][6] == 2 && this.player.frameIndex < 32
					&& this.player.frameIndex % 8 >= 3
					&& this.player.frameIndex % 8 <= 5
					&& this.bossIndex == this.activeFollower) {
				ok = true;
			}
			if (ok) {
				// Remaining uses: 0 means unlimited, otherwise the trigger is disabled when they
				// run out.
				if (this.triggers[i][5] > 0) {
					this.triggers[i][5]--;
					if (this.triggers[i][5] == 0) {
						this.triggers[i][4] = 0;
					}
				}
				this.startScript(this.triggers[i][7]);
				// After firing, a level-specific rule disables other triggers.
				switch (this.level) {
				// Level 1: every other enabled trigger is disabled.
				case 1:
					for (int j = 0; j < this.triggers.length; ++j) {
						if (this.triggers[j][4] == 1)
							this.triggers[j][4] = 0;
					}
					return;
				case 2:
				case 5:
				case 8:
					// Levels 2, 5 and 8: the first three triggers exclude each other. The boss
					// follower becomes one of the two not picked: trigger 0 picks index 1 or 2,
					// and trigger 2 picks 0 or 1.
					if (i < 3) {
						for (int j = 0; j < 3; ++j) {
							if (this.triggers[j][4] == 1)
								this.triggers[j][4] = 0;
						}
						if (this.bossIndex == -1) {
							this.bossIndex = (i + randomBetween(1, 2)) % 3;
						}
						return;
					}
					// Trigger 3 switches trigger 4 off and trigger 5 on.
					if (i == 3) {
						this.triggers[4][4] = 0;
						this.triggers[5][4] = 1;
					}
					return;
				// Level 4: every enabled trigger is disabled.
				case 4:
					for (int k = 0; k < this.triggers.length; ++k) {
						if (this.triggers[k][4] == 1)
							this.triggers[k][4] = 0;
					}
					return;
				// Levels 6 and 7: all triggers are disabled.
				case 6:
				case 7:
					for (int l = 0; l < this.triggers.length; ++l) {
						this.triggers[l][4] = 0;
					}
					return;
				default:
					return;
				}
			}
		}
	}

/**
 * setUp true sets up the sprite's extra state from its level row before the path logic runs; with
 * false only the path logic runs.
 */
void updateSprite(int index, boolean setUp)
    {
        // Path logic for enemy index. The row's [1] picks the path mode: 0 turns in place, 1 goes
        // back and forth along waypoints, 2 starts from a home tile into a random branch, 3 loops,
        // 4 runs one way and restarts. extra[0..1] hold the tile the enemy left, extra[2..3] the
        // target tile, and extra[4] 1 means waiting.
        if (mapObjects == null || mapObjects[index] == null)
            return;
        if (setUp)
        {
            mapObjects[index].flags = 0;
            // extra size: 5 by default, 11 for types 4 and 5 (slots up to 10), 12 for type 6 (slot
            // 11 keeps the direction).
            int extraSize = 5;

            // ghost types need extra room for their phase offsets
            if (levelData[level][index][0] == 4
                    || levelData[level][index][0] == 5)
                extraSize = 11;
            else if (levelData[level][index][0] == 6){
                 extraSize = 12;
            }
            mapObjects[index].allocateExtra(extraSize);

            switch (levelData[level][index][1])
            {
            // Mode 0 waits [3]*10 ticks in place before each turn.
            case 0:
                mapObjects[index].extra[2] = levelData[level][index][4];
                mapObjects[index].extra[3] = levelData[level][index][5];
                mapObjects[index].flags = (byte)(levelData[level][index][3] * 10);
                mapObjects[index].extra[4] = 1;
                break;
            // Mode 2 first walks to the home tile in [4], [5]; its path starts at [6].
            case 2: // 2 ways ambush
                mapObjects[index].extra[2] = levelData[level][index][4];
                mapObjects[index].extra[3] = levelData[level][index][5];
                break;
            case 1:
            case 3:
            case 4:
                // Modes 1, 3 and 4 start on the first leg, from waypoint 0 to waypoint 1.
                for (int i = 0; i < 4; i++)
                    mapObjects[index].extra[i] = levelData[level][index][4 + i];
                break;
            }
            
            // phase offsets for the ghost types
            if (levelData[level][index][0] == 4
                    || levelData[level][index][0] == 5)
            {
                // Ellipse for types 4 and 5: 10 px at offset (-5, -5); type 6 uses 16 px at (-8,
                // -8).
                mapObjects[index].extra[6] = -5;
                mapObjects[index].extra[7] = -5;
                mapObjects[index].extra[8] = 10;
                mapObjects[index].extra[9] = 10;
            } else if (levelData[level][index][0] == 6){
                mapObjects[index].extra[6] = -8;
                mapObjects[index].extra[7] = -8;
                mapObjects[index].extra[8] = 16;
                mapObjects[index].extra[9] = 16;
            }
        }
        // Nothing to do while waiting, chasing or in another special state (extra[4] 2 or more).
        if (mapObjects[index].flags > 0 || mapObjects[index].extra[4] >= 2)
            return;

        // tile we are standing on
        int y = mapObjects[index].y / 16;
        int x = mapObjects[index].x / 16;
        
          // which way we are going... (type 6 keeps its own direction)
       byte curDir = directionOf(mapObjects[index].partIndex, mapObjects[index].frameIndex);
        if (levelData[level][index][0] == 6)
            curDir = mapObjects[index].extra[11];
            
        // newDir is compared with curDir at the end to decide whether the animation must change.
        byte newDir = curDir;
        
        switch (levelData[level][index][1])
        {
        // Mode 0: turns clockwise in the order up, left, right, down (0 → 1 → 2 → 3 → 0) and waits
        // [3]*10 ticks again.
        case 0:
        {
            // rotate
            newDir++;
            newDir = (byte)(newDir % 4);
            mapObjects[index].flags = (byte)(levelData[level][index][3] * 10);
            mapObjects[index].extra[4] = 1;
        }
        break;
        // Mode 3: on reaching a waypoint, the next one in a loop becomes the target, and the last
        // waypoint leads back to the first.
        case 3:
        {
            if (y == mapObjects[index].extra[2] && x == mapObjects[index].extra[3])
            {
                // Waypoints are pairs from index 4 on; a row of length 10 has 3.
                int count = (levelData[level][index].length - 4) / 2;
                for (int i = 0; i < count; i++)
                    if (y == levelData[level][index][4 + i * 2] && x == levelData[level][index][5 + i * 2])
                    {
                        // move to next spot...
                        int nextPlace = (i + 1) % count;
                        mapObjects[index].extra[2] = levelData[level][index][4 + nextPlace * 2]; // Y
                        mapObjects[index].extra[3] = levelData[level][index][5 + nextPlace * 2]; // X
                        mapObjects[index].extra[0] = (byte)y;
                        mapObjects[index].extra[1] = (byte)x;
                        // The new facing points from the reached tile to the new target.
                        newDir = computeDirection(mapObjects[index].extra[0], mapObjects[index].extra[1], mapObjects[index].extra[2], mapObjects[index].extra[3], newDir);
                        break;
                    }
            }
        }
        break;
        // Mode 1, back and forth. Example: row {0,1,2,2,18,3,18,14} has waypoints (18,3) and
        // (18,14) and waits 20 ticks at each end before walking back.
        case 1:
        {
            if (y == mapObjects[index].extra[2] && x == mapObjects[index].extra[3])
            {
                // Arrival starts a wait of [3]*10 ticks; middle waypoints below shorten it to 1
                // tick.
                mapObjects[index].extra[4] = 1;
                mapObjects[index].flags = (byte)(levelData[level][index][3] * 10);
                int count = (levelData[level][index].length - 4) / 2;
                // back at the start of the path: restore the first leg
                if (y == levelData[level][index][4] && x == levelData[level][index][5])
                {
                    for (int i = 0; i < 4; i++)
                        mapObjects[index].extra[i] = levelData[level][index][4 + i];
                    break;
                }
                // at the end of the line turn around (ping pong)
                if (y == levelData[level][index][4 + (count - 1) * 2] && x == levelData[level][index][5 + (count - 1) * 2])
                {
                    mapObjects[index].extra[0] = (byte)y;
                    mapObjects[index].extra[1] = (byte)x;
                    mapObjects[index].extra[2] = levelData[level][index][4 + (count - 2) * 2];
                    mapObjects[index].extra[3] = levelData[level][index][5 + (count - 2) * 2];
                    break;
                }
                // Middle waypoints keep the direction of travel: coming from waypoint i-1 leads on
                // to i+1, otherwise back to i-1.
                if (count >= 3)
                {
                    mapObjects[index].flags = 1;
                    // need from and now to in order to come up with next dest
                    byte fromy = mapObjects[index].extra[0];
                    byte fromx = mapObjects[index].extra[1];
                    for (int i = 1; i < count - 1; i++)
                        if (y == levelData[level][index][4 + i * 2] && x == levelData[level][index][5 + i * 2])
                        {
                            int nextPlace;
                            // keep going the way we came
                            if (fromy == levelData[level][index][4 + (i - 1) * 2] && fromx == levelData[level][index][5 + (i - 1) * 2])
                                nextPlace = i + 1;
                            else
                                nextPlace = i - 1;
                            mapObjects[index].extra[2] = levelData[level][index][4 + nextPlace * 2];
                            mapObjects[index].extra[3] = levelData[level][index][5 + nextPlace * 2];
                            break;
                        }
                    mapObjects[index].extra[0] = (byte)y;
                    mapObjects[index].extra[1] = (byte)x;
                }
            }
            else if (y == mapObjects[index].extra[0] && x == mapObjects[index].extra[1])
            {
                // The wait is over and the enemy still stands on the tile it left: walking resumes
                // toward the target.
                mapObjects[index].extra[4] = 0;
                newDir = computeDirection(mapObjects[index].extra[0], mapObjects[index].extra[1], mapObjects[index].extra[2], mapObjects[index].extra[3], newDir);
            }
        }
        break;
        // Mode 2. Example: row {0,2,2,3,15,15,15,10,15,20,15,15,11,15} has home (15,15) and path
        // (15,10), (15,20), (15,15), (11,15). From home, the match with the path's (15,15) picks
        // (15,20) or (11,15) with equal chance, and the walk then continues back and forth.
        case 2:
        {
            if (y == mapObjects[index].extra[2] && x == mapObjects[index].extra[3])
            {
                mapObjects[index].extra[4] = 1;
                mapObjects[index].flags = (byte)(levelData[level][index][3] * 10);
                int count = (levelData[level][index].length - 6) / 2;
                // At home, the random branch only exists if home is also a middle waypoint of the
                // path.
                if (y == levelData[level][index][4] && x == levelData[level][index][5])
                {
                    mapObjects[index].extra[0] = (byte)y;
                    mapObjects[index].extra[1] = (byte)x;
                    // pick a random destination
                    for (int i = 1; i < count - 1; i++)
                    {
                        if (y == levelData[level][index][6 + i * 2] && x == levelData[level][index][7 + i * 2])
                        {
                            int nextPlace;
                            if (randomBetween(0, 9) < 5)
                                nextPlace = i - 1;
                            else
                                nextPlace = i + 1;
                            mapObjects[index].extra[2] = levelData[level][index][6 + nextPlace * 2];
                            mapObjects[index].extra[3] = levelData[level][index][7 + nextPlace * 2];
                            break;
                        }
                    }
                    break;
                }
                // At the first path waypoint the first leg is restored.
                if (y == levelData[level][index][6] && x == levelData[level][index][7])
                {
                    for (int i = 0; i < 4; i++)
                        mapObjects[index].extra[i] = levelData[level][index][6 + i];
                    break;
                }
                // at the end of the line turn around
                if (y == levelData[level][index][6 + (count - 1) * 2] && x == levelData[level][index][7 + (count - 1) * 2])
                {
                    mapObjects[index].extra[0] = (byte)y;
                    mapObjects[index].extra[1] = (byte)x;
                    mapObjects[index].extra[2] = levelData[level][index][6 + (count - 2) * 2];
                    mapObjects[index].extra[3] = levelData[level][index][7 + (count - 2) * 2];
                    break;
                }
                if (count >= 3)
                {
                    mapObjects[index].flags = 1;
                    byte fromy = mapObjects[index].extra[0];
                    byte fromx = mapObjects[index].extra[1];
                    for (int i = 1; i < count - 1; i++)
                        if (y == levelData[level][index][6 + i * 2] && x == levelData[level][index][7 + i * 2])
                        {
                            int nextPlace;
                            if (fromy == levelData[level][index][6 + (i - 1) * 2] && fromx == levelData[level][index][7 + (i - 1) * 2])
                                nextPlace = i + 1;
                            else
                                nextPlace = i - 1;
                            mapObjects[index].extra[2] = levelData[level][index][6 + nextPlace * 2];
                            mapObjects[index].extra[3] = levelData[level][index][7 + nextPlace * 2];
                            break;
                        }
                    mapObjects[index].extra[0] = (byte)y;
                    mapObjects[index].extra[1] = (byte)x;
                }
            }
            else if (y == mapObjects[index].extra[0] && x == mapObjects[index].extra[1])
            {
                mapObjects[index].extra[4] = 0;
                newDir = computeDirection(mapObjects[index].extra[0], mapObjects[index].extra[1], mapObjects[index].extra[2], mapObjects[index].extra[3], newDir);
            }
        }
        break;
        // Mode 4: walks the waypoints one way. At the last one it waits [3]*10 ticks, takes back
        // its starting animation and resets to the first leg; moveRandom then places it back on
        // its start tile.
        case 4:
        {
            if (y == mapObjects[index].extra[2] && x == mapObjects[index].extra[3])
            {
                int count = (levelData[level][index].length - 4) / 2;
                // if at the end of the path then stop... for a while
                if (y == levelData[level][index][4 + (count - 1) * 2] && x == levelData[level][index][5 + (count - 1) * 2])
                {
                    mapObjects[index].extra[4] = 1;
                    mapObjects[index].flags = (byte)(levelData[level][index][3] * 10);
                    mapObjects[index].elapsed = levelData[level][index][2];

                    for (int i = 0; i < 4; i++)
                        mapObjects[index].extra[i] = levelData[level][index][4 + i];
                    break;
                }
                else
                {
                    // now move to the next...
                    byte fromy = mapObjects[index].extra[0];
                    byte fromx = mapObjects[index].extra[1];
                    for (int i = 0; i < count - 1; i++)
                        if (y == levelData[level][index][4 + i * 2] && x == levelData[level][index][5 + i * 2])
                        {
                            mapObjects[index].extra[2] = levelData[level][index][4 + (i + 1) * 2];
                            mapObjects[index].extra[3] = levelData[level][index][5 + (i + 1) * 2];
                            break;
                        }

                    mapObjects[index].extra[0] = (byte)y;
                    mapObjects[index].extra[1] = (byte)x;
                }
            }
            else if (y == mapObjects[index].extra[0] && x == mapObjects[index].extra[1])
            {
                mapObjects[index].extra[4] = 0;
                newDir = computeDirection(mapObjects[index].extra[0], mapObjects[index].extra[1], mapObjects[index].extra[2], mapObjects[index].extra[3], newDir);
            }
        }
        break;
        default:
            break;
        }

        // A new direction becomes a new animation in elapsed; the base depends on the type: 0 for
        // types 0, 1, 4, 6 and 7, 16 for type 3, 10 for type 5.
        if (curDir != newDir)
        {
            switch(levelData[level][index][0])
            {
            case 0:
            case 1:
            case 7:
                mapObjects[index].elapsed = newDir;
                break;
            case 3:
                mapObjects[index].elapsed = newDir + 16;
                break;
            case 4:
                mapObjects[index].elapsed = newDir;
                break;
            case 5:
                mapObjects[index].elapsed = newDir + 10;
                break;
            case 6:
                mapObjects[index].elapsed = newDir; // no offset for this set
                break;
            default:
                break;
            }
        }

        return;
    }

/**
 * Returns the facing from one tile toward another: same row gives right (2) or left (1), otherwise
 * down (3) or up (0) by row alone. Example: (5,5) to (5,9) is 2, and (5,5) to (3,9) is 0. The
 * incoming direction does not change the result.
 */
byte computeDirection(int fromY, int fromX, int toY, int toX, byte newDir)
    {
        byte lastDir = newDir;
        if (fromY == toY)
        {
            if (toX > fromX)
                newDir = 2;
            else
                newDir = 1;
        }
        else if (toY > fromY)
            newDir = 3;
        else
            newDir = 0;
        return newDir;
    }
    
    /**
     * Runs the behaviour routine for enemy index, chosen by its row's type: 0 and 1 walkers, 2
     * ambusher, 3 shooter, 4 runner, 5 ghost shooter, 6 flyer, 7 straight mover.
     */
    void updateByType(int index)
    {
		switch (levelData[level][index][0]) {
		case 6:
			moveChaser(mapObjects[index], index);
			break;
		case 1:
		case 0:
			updateChaser(mapObjects[index], index);
			break;
		case 4:
			updateRunner(mapObjects[index], index);
			break;
		case 7:
			moveRandom(mapObjects[index], index);
			break;
		case 2:
			moveAmbush(mapObjects[index], index);
			break;
		case 5:
			moveGhost(mapObjects[index], index);
			break;
		case 3:
			updateGhost(mapObjects[index], index);
			break;
		default:
			break;
		}
    }
    
    /**
     * Walker behaviour for types 0 and 1. extra[4] is 0 patrolling, 1 waiting, 2 chasing, 3
     * returning to the tile in extra[2..3], 4 sliding. Animations 0..3 walk, 4..7 briefly stop, 8
     * is stunned, 9..12 are the alert walk.
     */
    void updateChaser(Sprite spy, int index)
	{
		// Speed in pixels for patrolling; a slide uses 16.
		int ranged = 3;
	    if (spy.flags > 0)
	        spy.flags--;
	    // A stop (animations 4..7) lasts flags ticks, then animation 8 runs for 40 ticks with the
	    // stun mark above.
	    if (spy.frameIndex >= 4 && spy.frameIndex <= 7)
	    {
	        if (spy.flags <= 0)
	        {
	            spy.setFrame(Constants.SPRITE_ANIMATED, 8);
	            spy.flags = 40;
	            spy.next = new Sprite(1);
	            spy.next.setFrame(Constants.SPRITE_ANIMATED, 1);
	            spy.next.setPosition(spy.x, spy.y-20);
	        }
	        return;
	    }
	    else if (spy.frameIndex == 8)
	    {
	        // While stunned the mark animates; when the timer ends the saved animation returns.
	        spy.next.advance(1, true);
	        if (spy.flags <= 0)
	        {
	            spy.setFrame(Constants.SPRITE_ANIMATED, spy.elapsed);
	            spy.next = null;
	        }
	        return;
	    }
	
	    // A throw effect covering a point 16 px above the walker stops it for 5 ticks, unless it
	    // is already stopped or stunned.
	    if (player.next != null && player.next.frameIndex == 0 && (spy.frameIndex < 4 || spy.frameIndex > 8) && pointInRect(spy.x, spy.y - 16, player.next.x, player.next.y, player.next.getRangeHigh()))
	    {
	        spy.elapsed = spy.frameIndex;
	        spy.setFrame(Constants.SPRITE_ANIMATED, 4 + directionOf(spy.partIndex, spy.frameIndex));
	        spy.flags = 5; // just stopping for a sec.
	        return;
	    }
	    else if (spy.frameIndex > 8)
	    {
	        // In the alert walk, touching the player's lower box catches the player. The catch
	        // effect matches the walker's facing and lasts 6 ticks.
	        byte dirSpy = directionOf(spy.partIndex, spy.frameIndex);
	        if (rectsOverlap(player.x, player.y, player.getRangeLow(), spy.x, spy.y, spy.getRangeLow()))
	        {
	            player.next = new Sprite(1);
	            player.next.setFrame(Constants.SPRITE_ANIMATED, 6 + dirSpy);
	            player.next.flags = 6;
	            player.next.setPosition(player.x, player.y-10);
	            targetIndex = index;
	            state = 22;
	            return;
	        }
	    }
	
	    // The alert mark (animation 14) lives for its flags ticks while chasing; the walker does
	    // nothing else meanwhile.
	    if (spy.extra[4] == 2 && spy.next != null && spy.next.partIndex == 1 && spy.next.kind == Constants.SPRITE_ANIMATED)
	    {
	        if (spy.next.frameIndex == 14)
	        {
	            if (spy.next.flags <= 0)
	                spy.next = null;
	            else
	                spy.next.flags--;
	            return;
	        }
	    }
	    byte curDir = directionOf(spy.partIndex, spy.frameIndex);
	    // Sliding after a slip: the effect follows, and when the timer ends the walker returns to
	    // its path.
	    if (spy.extra[4] == 4)
	    {
	        spy.next.advance(1, true);
	        spy.next.setPosition(spy.x, spy.y);
	        if (spy.flags <= 0)
	        {
	            spy.extra[4] = 3; // replay
	            spy.next = null;
	        }
	    }
	    else
	    {
	        // track the player
	        int y = spy.y / 16;
	        int x = spy.x / 16;
	        int playerRow = player.y / 16;
	        int playerCol = player.x / 16;
	        // Sight test through canMove with the walker's type as the range class.
	        if (curDir != -1 && canMove(spy.x, spy.y, (int) curDir, levelData[level][index][0]))
	        {
	            
	            // First sighting: the screen flash, the alert mark for 5 ticks, a 25-tick chase
	            // timer, and no movement this tick.
	            if (spy.extra[4] != 2)
	            {
	                alerted = true;
	                spy.next = new Sprite(1);
	                spy.next.setFrame(Constants.SPRITE_ANIMATED, 14);
	                spy.next.setPosition(spy.x, spy.y);
	                spy.next.flags = 5;
	                spy.flags = 25;
	                spy.extra[4] = 2; // visible and chasing now...
	                return;
	            }
	            spy.flags = 25;
	            // Within isClear range (32 px along the facing axis) the alert walk is used,
	            // otherwise the normal walk; either way it moves toward the player.
	            if (isClear(spy.x, spy.y, levelData[level][index][0], curDir))
	            {
	                spy.elapsed = 9 + curDir;
	            }
	            else
	                spy.elapsed = curDir;
	            moveToward(index, playerRow, playerCol);
	        }
	        else
	        {
	            // Out of sight: a returning walker heads for its tile and resumes patrolling
	            // there; a chasing one keeps going until its timer runs out, then returns.
	            if (spy.frameIndex > 8)
	                spy.elapsed = curDir;
	            if (spy.extra[4] == 3)
	            {
	                if (y == spy.extra[2] && x == spy.extra[3])
	                    spy.extra[4] = 0; // done replaying you can reset
	                else
	                    moveToward(index, spy.extra[2], spy.extra[3]);
	            }
	            // need to wait a bit still
	            if (spy.extra[4] == 2)
	            {
	                if (spy.flags > 0)
	                    moveToward(index, playerRow, playerCol);
	                else
	                    spy.extra[4] = 3;
	            }
	        }
	        // Path logic runs after the chase decisions and may change elapsed again.
	        updateSprite(index, false);
	    }
	    // if have a different frame change the position to center it in the tile
	    if (!(spy.elapsed == spy.frameIndex))
	    {
	    	byte dir = directionOf(spy.partIndex, spy.elapsed);
	        spy.setFrame(Constants.SPRITE_ANIMATED, spy.elapsed);
	        if (dir != curDir)
	        {
	            int y = spy.y / 16;
	            int x = spy.x / 16;
	            spy.setPosition(x * 16 + 8, y * 16 + 8);
	        }
	    }
	    else if (spy.extra[4] == 1 || spy.extra[4] == 4) // stay on a fixed sub frame while waiting or rewinding
	    {
	        // Waiting and sliding walkers hold sub-frame 1 instead of animating.
	        spy.subFrame = 1;
	        spy.currentFrame = spy.data.getFrameValue(spy.frameIndex, spy.subFrame);
	    }
	    else if (spy.extra[4] >= 2 && spy.frameIndex < 4)
	        spy.advance(2, true);
	    else
	        spy.advance(1, true);

	    // Only patrolling and sliding walkers move here; chasing and returning ones were moved by
	    // moveToward.
	    if (spy.extra[4] == 0 || spy.extra[4] == 4)
	    {
	        if (spy.extra[4] == 4)
	            ranged = 16; // rewinding stop a little short.
	        if (!moveActor(spy, (spy.frameIndex + 1) * 2, ranged, (byte)0))
	        {
	            // A blocked slide ends at once and the walker returns to its path.
	            if (spy.extra[4] == 4)
	            {
	                spy.extra[4] = 3;
	                spy.next = null;
	                spy.flags = 0;
	            }
	        }
	    }
	}
	
	/**
	 * Runner behaviour for type 4: it chases, and within 48 px along its facing it throws a
	 * projectile that poses the player for capture. extra[4] 5 is the throw, extra[10] a hover
	 * height that bobs between 3 and 5.
	 */
	void updateRunner(Sprite spy, int index)
	{
		int ranged = 4;
	    // Stunned (animation 8) for 30 ticks, then returning along its track.
	    if (spy.frameIndex == 8)
	    {
	        spy.next.advance(1, true);
	        spy.extra[10] = 0;
	        spy.flags--;
	        if (spy.flags <= 0)
	        {
	            spy.setFrame(Constants.SPRITE_ANIMATED, spy.elapsed);
	            spy.next = null;
	            spy.extra[4] = 3; // replay the track
	        }
	        return;
	    }
	    else
	    {
	        spy.extra[10] = (byte)(3 + (frame % 3));
	        // The stun check uses a point height + 24 px above the runner.
	        if (player.next != null && player.next.frameIndex == 0 && pointInRect(spy.x, spy.y - spy.extra[10] - 24, player.next.x, player.next.y, player.next.getRangeHigh()))
	        {
	            spy.elapsed = spy.frameIndex;
	            spy.setFrame(Constants.SPRITE_ANIMATED, 8);
	            spy.flags = 30;
	            spy.next = new Sprite(1);
	            spy.next.setFrame(Constants.SPRITE_ANIMATED, 1);
	            spy.next.setPosition(spy.x, spy.y - 20);
	            return;
	        }
	
	        // The alert mark counts down its flags and is then removed.
	        if (spy.next != null && spy.next.partIndex == 1 && spy.next.kind == Constants.SPRITE_ANIMATED)
	        {
	            if (spy.next.frameIndex == 14)
	            {
	                if (spy.next.flags <= 0)
	                    spy.next = null;
	                else
	                    spy.next.flags--;
	            }
	        }
	    }
	
	    // Throw state. Animation 9 is a wind-up of dir + 4 ticks (up 4, left 5, right 6, down 7);
	    // then the saved animation returns and a part-10 projectile starts in the facing
	    // direction.
	    if (spy.extra[4] == 5)
	    {
	        if (spy.frameIndex == 9)
	        {
	            if (spy.extra[5] <= 0)
	            {
	                spy.setFrame(Constants.SPRITE_ANIMATED, spy.elapsed);
	                spy.next = new Sprite(10);
	                spy.next.setFrame(Constants.SPRITE_ANIMATED, spy.elapsed - 4);
	                spy.next.setPosition(spy.x, spy.y);
	                // A projectile thrown upward is drawn one layer below the runner.
	                if (spy.elapsed - 4 == 0)
	                {
	                    spy.next.layer = (byte)(spy.layer - 1);
	                }
	            }
	            else
	            {
	                spy.advance(1, true);
	                spy.extra[5]--;
	            }
	        }
	        else
	        {
	            if (spy.next != null && spy.next.partIndex == 10)
	            {
	                // When the projectile has finished, the runner goes back to chasing with its
	                // walking animation (saved animation minus 4).
	                if (spy.next.finished)
	                {
	                    spy.next = null;
	                    spy.elapsed = spy.frameIndex - 4;
	                    spy.extra[4] = 2;
	                }
	                else
	                {
	                    spy.next.advance(1, false);
	                    // A hit sets the player's pose 37 and records the runner, if nobody caught
	                    // the player first; updatePlayer waits for the projectile to end before
	                    // the caught screen.
	                    if (targetIndex < 0 && rectsOverlap(spy.next.x, spy.next.y, spy.next.getRangeHigh(), player.x, player.y, player.getRangeLow())){
	                        player.setFrame(Constants.SPRITE_ANIMATED, 37);
	                        targetIndex = index;
	                    }
	                }
	            }
	        }
	        return;
	    }
	    if (spy.flags > 0)
	        spy.flags--;
	
	    byte curDir = directionOf(spy.partIndex, spy.frameIndex);
	    // track the player
	    int y = spy.y / 16;
	    int x = spy.x / 16;
	    int playerRow = player.y / 16;
	    int playerCol = player.x / 16;
	    // In sight: a 40-tick chase timer, and the first sighting flashes the screen and shows the
	    // mark.
	    if (curDir != -1 && canMove(spy.x, spy.y, (int) curDir, levelData[level][index][0]))
	    {
	        spy.flags = 40;
	
	        if (spy.extra[4] != 2 && spy.extra[4] != 5)
	        {
	            alerted = true;
	            if (spy.next == null)
	            {
	                spy.next = new Sprite(1);
	                spy.next.setFrame(Constants.SPRITE_ANIMATED, 14);
	                spy.next.setPosition(spy.x, spy.y - spy.extra[10]);
	                spy.next.flags = 5;
	            }
	        }
	        // Within 48 px along the facing axis the runner starts its throw instead of moving.
	        if (isClear(spy.x, spy.y, levelData[level][index][0], curDir))
	        {
	            spy.extra[4] = 5;
	            spy.extra[5] = (byte)(curDir + 4);
	            spy.elapsed = curDir + 4;
	            spy.setFrame(Constants.SPRITE_ANIMATED, 9);
	            return;
	        }
	        spy.extra[4] = 2;
	        moveToward(index, playerRow, playerCol);
	    }
	    else
	    {
	        // Out of sight: returning and timed chase as for walkers.
	        if (spy.extra[4] == 3)
	        {
	            if (y == spy.extra[2] && x == spy.extra[3])
	                spy.extra[4] = 0; // done replaying you can reset
	            else
	            {
	                moveToward(index, spy.extra[2], spy.extra[3]);
	            }
	        }
	        else
	        {
	            if (spy.extra[4] == 2)
	            {
	                if (spy.flags > 0)
	                    moveToward(index, playerRow, playerCol);
	                else
	                    spy.extra[4] = 3;
	            }
	        }
	    }
	    updateSprite(index, false);
	    if (!(spy.elapsed == spy.frameIndex)) // the direction changed, re-center on the tile
	    {
	    	byte dir = directionOf(spy.partIndex, spy.elapsed);
	        spy.setFrame(Constants.SPRITE_ANIMATED, spy.elapsed);
	        if (dir != curDir)
	        {
	            y = spy.y / 16;
	            x = spy.x / 16;
	            spy.setPosition(x * 16 + 8, y * 16 + 8);
	        }
	
	    }
	    else
	        spy.advance(1, true);
	    // The facing is read again because the animation may have changed above; patrolling
	    // runners move 4 px.
	    curDir = directionOf(spy.partIndex, spy.frameIndex);
	    if (spy.extra[4] == 0)
	    {
	        moveActor(spy, (curDir + 1) * 2, ranged, levelData[level][index][0]);
	    }
	}

    // extra[4]: 0 patrol, 2 chase, 3 return home, 5 shooting.
    void moveGhost(Sprite actor, int index) {
        // Stunned (animation 18) for 30 ticks, then returning.
        if (actor.frameIndex == 18) {
            actor.next.advance(1, true);
            actor.extra[10] = 0;
            actor.flags--;
            if (actor.flags <= 0) {
                actor.setFrame(Constants.SPRITE_ANIMATED, actor.elapsed);
                actor.next = null;
                actor.extra[4] = 3;
            }
            return;
        }
        // Hover height cycles 3, 4, 5 every two frames.
        actor.extra[10] = (byte) (3 + frame / 2 % 3);
        // The stun point lies height + 24 px above the ghost.
        if (player.next != null && player.next.frameIndex == 0
                && pointInRect(actor.x, actor.y - actor.extra[10] - 24, player.next.x, player.next.y, player.next.getRangeHigh())) {
            actor.elapsed = actor.frameIndex;
            actor.setFrame(Constants.SPRITE_ANIMATED, 18);
            actor.flags = 30;
            actor.next = new Sprite(1);
            actor.next.setFrame(Constants.SPRITE_ANIMATED, 1);
            actor.next.setPosition(actor.x, actor.y - 20);
            return;
        }
        // The alert marker (kind 4, animation 14) lives for next.flags ticks, 5 when it is
        // created.
        if (actor.next != null && actor.next.partIndex == 1 && actor.next.kind == Constants.SPRITE_ANIMATED && actor.next.frameIndex == 14) {
            if (actor.next.flags <= 0) {
                actor.next = null;
            } else {
                actor.next.flags--;
            }
        }
        // Shooting: extra[5] counts the travel steps left for the shot. That is 6 steps of 5 px,
        // so 30 px at most. After a hit or at full range it shows animation 23 for 2 ticks, then
        // 24 for 2 ticks, and then the actor goes back to chasing.
        if (actor.extra[4] == 5) {
            // While the shot flies, each tick moves it 5 px in the direction chosen by the ghost's
            // firing animation 14..17.
            if (actor.extra[5] > 0) {
                // Move the shot along the firing direction.
                if (actor.frameIndex == 14) {
                    actor.next.y -= 5;
                } else if (actor.frameIndex == 15) {
                    actor.next.x -= 5;
                } else if (actor.frameIndex == 16) {
                    actor.next.x += 5;
                } else if (actor.frameIndex == 17) {
                    actor.next.y += 5;
                }
                actor.extra[5]--;
                // The targetIndex < 0 test lets only the first actor to hit the player record
                // itself as the attacker.
                if (targetIndex < 0 && rectsOverlap(actor.next.x, actor.next.y, actor.next.getRangeHigh(), player.x, player.y, player.getRangeLow())) {
                    // A hit shows animation 23 on the player for 2 ticks and records this ghost as
                    // the catcher.
                    actor.next.setFrame(Constants.SPRITE_FRAME, 23);
                    actor.next.flags = 2;
                    actor.next.setPosition(player.x, player.y - 27);
                    actor.extra[5] = 0;
                    targetIndex = index;
                } else if (actor.extra[5] <= 0) {
                    actor.next.setFrame(Constants.SPRITE_FRAME, 23);
                    actor.next.flags = 2;
                }
            } else {
                // After the shot, animation 23 is followed by 24, each for 2 ticks; then the ghost
                // chases again with an 8-tick cooldown.
                actor.next.flags--;
                if (actor.next.flags <= 0) {
                    if (actor.next.frameIndex == 23) {
                        actor.next.flags = 2;
                        actor.next.setFrame(Constants.SPRITE_FRAME, 24);
                    } else {
                        actor.next = null;
                        actor.elapsed = actor.frameIndex - 4;
                        actor.extra[4] = 2;
                        actor.extra[5] = 8;
                    }
                }
            }
            return;
        }
        if (actor.flags > 0) {
            actor.flags--;
        }
        byte dir = directionOf(actor.partIndex, actor.frameIndex);
        int row = actor.y / 16;
        int col = actor.x / 16;
        int playerRow = player.y / 16;
        int playerCol = player.x / 16;
        // Outside the shooting state, extra[5] is the cooldown until the next shot.
        if (actor.extra[5] > 0) {
            actor.extra[5]--;
        }
        // In sight: a 30-tick chase timer, and the first sighting flashes the screen.
        if (dir != -1 && canMove(actor.x, actor.y, (int) dir, levelData[level][index][0])) {
            actor.flags = 30;
            if (actor.extra[4] != 2 && actor.extra[4] != 5) {
                alerted = true;
                if (actor.next == null) {
                    actor.next = new Sprite(1);
                    actor.next.setFrame(Constants.SPRITE_ANIMATED, 14);
                    actor.next.setPosition(actor.x, actor.y - actor.extra[10]);
                    actor.next.flags = 5;
                }
            }
            // With the cooldown at 0 the ghost fires: firing animation 14 + dir and a part-9 shot
            // 25 px above it, which counts 6 steps in extra[5].
            if (actor.extra[5] <= 0) {
                actor.extra[4] = 5;
                actor.extra[5] = 6;
                actor.elapsed = actor.frameIndex;
                actor.setFrame(Constants.SPRITE_ANIMATED, dir + 14);
                actor.next = new Sprite(9);
                actor.next.setFrame(Constants.SPRITE_FRAME, 22);
                actor.next.setPosition(actor.x, actor.y - 25);
                // A shot fired upward is drawn one layer below the ghost.
                if (dir == 0) {
                    actor.next.layer = (byte) (actor.layer - 1);
                }
                return;
            }
            actor.extra[4] = 2;
            moveToward(index, playerRow, playerCol);
        } else {
            // extra[2] and extra[3] hold the home row and column. Reaching that tile resumes
            // patrol.
            if (actor.extra[4] == 3) {
                if (row == actor.extra[2] && col == actor.extra[3]) {
                    actor.extra[4] = 0;
                } else {
                    moveToward(index, actor.extra[2], actor.extra[3]);
                }
            }
            // While the chase timer lasts, the ghost fires when ready or keeps closing in;
            // afterwards it returns.
            if (actor.extra[4] == 2) {
                if (actor.flags > 0) {
                    if (actor.extra[5] <= 0) {
                        actor.extra[4] = 5;
                        actor.extra[5] = 6;
                        actor.elapsed = actor.frameIndex;
                        actor.setFrame(Constants.SPRITE_ANIMATED, dir + 14);
                        actor.next = new Sprite(9);
                        actor.next.setFrame(Constants.SPRITE_FRAME, 22);
                        actor.next.setPosition(actor.x, actor.y - 25);
                        if (dir == 0) {
                            actor.next.layer = (byte) (actor.layer - 1);
                        }
                        return;
                    }
                    moveToward(index, playerRow, playerCol);
                } else {
                    actor.extra[4] = 3;
                }
            }
        }
        updateSprite(index, false);
        // A new animation from the path logic or a chase is applied, and a change of facing snaps
        // the ghost to the tile centre.
        if (actor.elapsed != actor.frameIndex) {
            byte newDir = directionOf(actor.partIndex, actor.elapsed);
            actor.setFrame(Constants.SPRITE_ANIMATED, actor.elapsed);
            if (newDir != dir) {
                // Snap to the tile centre when turning.
                int tileRow = actor.y / 16;
                actor.setPosition(actor.x / 16 * 16 + 8, tileRow * 16 + 8);
            }
        } else {
            actor.advance(1, true);
        }
        byte newDir = directionOf(actor.partIndex, actor.frameIndex);
        // Patrolling ghosts move 4 px along the facing.
        if (actor.extra[4] == 0) {
            moveActor(actor, (newDir + 1) * 2, 4, levelData[level][index][0]);
        }
    }

    // Hovers at height extra[10] and swoops down on the player.
    void moveChaser(Sprite actor, int index) {
        if (actor.flags > 0) {
            actor.flags--;
        }
        // Below the descend state the height is held at 120 and the throw effect cannot reach it;
        // a throw only stuns it while it is low.
        if (actor.extra[4] < 4) {
            actor.extra[10] = 120;
        } else if (player.next != null && player.next.frameIndex == 0
                && pointInRect(actor.x, actor.y - actor.extra[10] - 8, player.next.x, player.next.y, player.next.getRangeHigh())) {
            // A stunned flyer drops to height 0 for 30 ticks and then rises again over 4 steps:
            // 30, 60, 90, 120.
            actor.extra[4] = 7;
            actor.extra[10] = 0;
            actor.flags = 30;
            actor.next = new Sprite(9);
            actor.next.setFrame(Constants.SPRITE_ANIMATED, 20);
            actor.next.setPosition(actor.x, actor.y - 25);
            return;
        }
        if (actor.extra[4] == 7) {
            actor.next.advance(1, true);
            if (actor.flags <= 0) {
                actor.next = null;
                actor.extra[4] = 6;
                actor.extra[5] = 4;
            }
            return;
        }
        // Descent: each step removes (height - 50) / steps left, so from 120 with 5 steps it goes
        // 106, 92, 78, 64, 50. At the bottom a part-9 shot starts at the flyer's height for 6
        // steps.
        if (actor.extra[4] == 4) {
            if (actor.extra[5] != 0 && actor.extra[10] > 50) {
                if (actor.extra[5] > 0) {
                    actor.extra[10] -= (actor.extra[10] - 50) / actor.extra[5];
                    actor.extra[5]--;
                }
            } else {
                actor.extra[10] = 50;
                actor.extra[4] = 5;
                actor.next = new Sprite(9);
                actor.next.setFrame(Constants.SPRITE_FRAME, 22);
                actor.next.setPosition(actor.x, actor.y - actor.extra[10]);
                actor.extra[5] = 6;
            }
            return;
        }
        // Strike: the shot falls 5 px per tick while the flyer sinks 5 px per tick, from 50 to 20
        // over 6 ticks.
        if (actor.extra[4] == 5) {
            actor.advance(1, true);
            actor.extra[10] -= 5;
            if (actor.extra[5] > 0) {
                actor.next.y += 5;
                actor.extra[5]--;
                if (targetIndex < 0 && rectsOverlap(actor.next.x, actor.next.y, actor.next.getRangeHigh(), player.x, player.y, player.getRangeLow())) {
                    actor.next.setFrame(Constants.SPRITE_FRAME, 23);
                    actor.next.flags = 2;
                    actor.next.setPosition(player.x, player.y - 27);
                    actor.extra[5] = 0;
                    targetIndex = index;
                    // A flyer with index -1 is not in mapObjects, so mapObjects.length is recorded
                    // instead; this keeps targetIndex non-negative, which is what marks the
                    // player as caught.
                    if (index == -1) {
                        targetIndex = mapObjects.length;
                    }
                } else if (actor.extra[5] <= 0) {
                    // A miss shows the impact animations 23 and 24 for 2 ticks each, as a hit
                    // does, then the flyer rises.
                    actor.next.setFrame(Constants.SPRITE_FRAME, 23);
                    actor.next.flags = 2;
                }
            } else {
                actor.next.flags--;
                if (actor.next.flags <= 0) {
                    if (actor.next.frameIndex == 23) {
                        actor.next.flags = 2;
                        actor.next.setFrame(Constants.SPRITE_FRAME, 24);
                    } else {
                        actor.next = null;
                        actor.extra[4] = 6;
                        actor.extra[5] = 6;
                    }
                }
            }
            return;
        }
        // Rise: each step adds (120 - height) / steps left; from 20 with 6 steps it goes 36, 52,
        // 69, 86, 103, 120. Afterwards it chases while its timer lasts, otherwise it returns.
        if (actor.extra[4] == 6) {
            actor.advance(1, true);
            if (actor.extra[5] > 0 && actor.extra[10] < 120) {
                if (actor.extra[5] > 0) {
                    actor.extra[10] += (120 - actor.extra[10]) / actor.extra[5];
                    actor.extra[5]--;
                }
            } else if (actor.flags > 0) {
                actor.extra[4] = 2;
            } else {
                actor.extra[4] = 3;
            }
            return;
        }
        int row = actor.y / 16;
        int col = actor.x / 16;
        int playerRow = player.y / 16;
        int playerCol = player.x / 16;
        // The level-5 flyer has no path row: it moves 2 px per axis toward the player's tile and
        // descends when within 16 px on both axes with its timer run out.
        if (index == -1) {
            if (actor.flags <= 0 && Math.abs(player.x - actor.x) < 16 && Math.abs(player.y - actor.y) < 16) {
                actor.extra[4] = 4;
                actor.extra[5] = 5;
            } else {
                int speed = 2;
                if (row < playerRow) {
                    actor.y += speed;
                } else if (row > playerRow) {
                    actor.y -= speed;
                }
                if (col < playerCol) {
                    actor.x += speed;
                } else if (col > playerCol) {
                    actor.x -= speed;
                }
            }
            return;
        }
        // A map flyer notices the player within 24 px on both axes, taking a 40-tick chase timer;
        // within 16 px it descends at once.
        if (Math.abs(player.x - actor.x) <= 24 && Math.abs(player.y - actor.y) <= 24) {
            if (actor.extra[4] != 2 && actor.extra[4] != 4) {
                alerted = true;
            }
            actor.flags = 40;
            if (Math.abs(player.x - actor.x) < 16 && Math.abs(player.y - actor.y) < 16) {
                actor.extra[4] = 4;
                actor.extra[5] = 5;
                return;
            }
            actor.extra[4] = 2;
            moveToward(index, playerRow, playerCol);
        } else {
            if (actor.extra[4] == 3) {
                if (row == actor.extra[2] && col == actor.extra[3]) {
                    actor.extra[4] = 0;
                } else {
                    moveToward(index, actor.extra[2], actor.extra[3]);
                }
            }
            if (actor.extra[4] == 2) {
                if (actor.flags > 0) {
                    moveToward(index, playerRow, playerCol);
                } else {
                    actor.extra[4] = 3;
                }
            }
        }
        // Path logic supplies elapsed, which here only stores a direction in extra[11].
        updateSprite(index, false);
        // extra[11] keeps the last path direction; a change snaps the flyer to its tile centre.
        if (actor.elapsed != actor.extra[11]) {
            int tileRow = actor.y / 16;
            actor.setPosition(actor.x / 16 * 16 + 8, tileRow * 16 + 8);
            actor.extra[11] = (byte) actor.elapsed;
        }
        // Patrolling flyers drift 3 px per tick, not steered by tiles.
        if (actor.extra[4] == 0) {
            int speed = 3;
            // Drift in the last direction, clamped to the map.
            switch (actor.extra[11]) {
                case 0:
                    actor.y -= speed;
                    if (actor.y < 0) {
                        actor.y = 0;
                    }
                    break;
                case 1:
                    actor.x -= speed;
                    if (actor.x < 0) {
                        actor.x = 0;
                    }
                    break;
                case 2:
                    actor.x += speed;
                    if (actor.x > 16 * blockMap[0].length) {
                        actor.x = 16 * blockMap[0].length;
                    }
                    break;
                case 3:
                    actor.y += speed;
                    if (actor.y > 16 * blockMap.length) {
                        actor.y = 16 * blockMap.length;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Moves straight in its direction and catches the player on contact.
    void moveRandom(Sprite actor, int index) {
        // Straight mover for type 7 (part 12): its animation number is its direction, it moves 2
        // px per tick and catches the player on contact.
        if (actor.flags > 0) {
            actor.flags--;
            // When the timer expires in state 1, the runner jumps back to the centre of its start
            // tile (row extra[0], column extra[1]).
            if (actor.flags <= 0 && actor.extra[4] == 1) {
                actor.setPosition(actor.extra[1] * 16 + 8, actor.extra[0] * 16 + 8);
            }
        }
        // For part 12 the animation number is the facing 0..3, which picks the catch effect.
        byte type = (byte) actor.frameIndex;
        // Both boxes are the upper ones, unlike the walkers, which test lower boxes.
        if (rectsOverlap(player.x, player.y, player.getRangeHigh(), actor.x, actor.y, actor.getRangeHigh())) {
            player.next = new Sprite(1);
            player.next.setFrame(Constants.SPRITE_ANIMATED, 6 + type);
            player.next.flags = 6;
            player.next.setPosition(player.x, player.y - 10);
            targetIndex = index;
            // State 22 follows a catch, with targetIndex naming the catcher.
            state = 22;
            return;
        }
        updateSprite(index, false);
        // Only a patrolling mover takes a new direction from the path logic.
        if (actor.extra[4] == 0 && actor.elapsed != actor.frameIndex) {
            actor.setFrame(Constants.SPRITE_ANIMATED, actor.elapsed);
        } else {
            actor.advance(1, true);
        }
        // Movement stops once the mover is more than 50 px outside the map, until the path logic
        // puts it back.
        if (actor.x > -50 && actor.x < 16 * blockMap[0].length + 50 && actor.y > -50 && actor.y < 16 * blockMap.length + 50) {
            int speed = 2;
            int newX = actor.x;
            int newY = actor.y;
            switch (actor.frameIndex) {
                case 0:
                    newY -= speed;
                    break;
                case 1:
                    newX -= speed;
                    break;
                case 2:
                    newX += speed;
                    break;
                case 3:
                    newY += speed;
                    break;
                default:
                    break;
            }
            actor.setPosition(newX, newY);
        }
    }

    // Waits for the player to step into its area, then strikes.
    void moveAmbush(Sprite actor, int index) {
        // Ambusher for type 2: when the player steps into its lower box it plays a strike and then
        // catches the player.
        byte dir = directionOf(actor.partIndex, actor.frameIndex);
        // After the strike, the marker placed on the player counts its flags down from 1, so the
        // catch follows on the next tick.
        if (actor.next != null) {
            actor.next.flags--;
            if (actor.next.flags <= 0) {
                player.next = new Sprite(1);
                player.next.setFrame(Constants.SPRITE_ANIMATED, 6 + dir);
                player.next.flags = 6;
                player.next.setPosition(player.x, player.y - 10);
                targetIndex = index;
                state = 22;
                return;
            }
        }
        // The strike starts only while no marker exists, using animation 4 + dir.
        if (actor.next == null && pointInRect(player.x, player.y, actor.x, actor.y, actor.getRangeLow())) {
            actor.extra[4] = 5;
            actor.elapsed = 4 + dir;
        }
        if (actor.elapsed != actor.frameIndex) {
            actor.setFrame(Constants.SPRITE_ANIMATED, actor.elapsed);
        } else if (actor.frameIndex >= 4 && actor.frameIndex <= 7) {
            // When the strike has finished, the marker is placed 15 px above the player and the
            // idle animation is queued.
            if (actor.finished) {
                actor.elapsed = dir;
                actor.next = new Sprite(15);
                actor.next.setFrame(Constants.SPRITE_FRAME, 30 + dir);
                actor.next.setPosition(player.x, player.y - 15);
                actor.next.flags = 1;
            }
            // Played without looping so that finished becomes true; the strike then fires and
            // the actor falls back to its idle animation dir.
            actor.advance(1, false);
        }
    }

    // Patrols and fires shots (animations 30..33) at the player.
    void updateGhost(Sprite actor, int index) {
        // Shooter for type 3 (part 15). Animations 12..15 wind up, 16..19 walk with a shot in
        // flight, 8..11 are a short stop and 20 is stunned; shots are part-15 frames 30..33.
        if (actor.flags > 0) {
            actor.flags--;
        }
        // A shot in flight moves 8 px per tick until it hits the player, a part-12 actor or a
        // non-walkable tile.
        if (actor.next != null && actor.next.kind == Constants.SPRITE_FRAME && actor.next.frameIndex >= 30 && actor.next.frameIndex <= 33) {
            int stopped = 0;
            // A hit catches the player with the effect matching the shot's direction (frame - 30)
            // and removes the shot.
            if (rectsOverlap(player.x, player.y, player.getRangeLow(), actor.next.x, actor.next.y, actor.next.getRangeHigh())) {
                player.next = new Sprite(1);
                player.next.setFrame(Constants.SPRITE_ANIMATED, 6 + actor.next.frameIndex - 30);
                player.next.flags = 6;
                player.next.setPosition(player.x, player.y - 10);
                targetIndex = index;
                state = 22;
                actor.next = null;
                return;
            }
            // Shots stop on the body box of any partIndex-12 actor.
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i].partIndex == 12 && rectsOverlap(mapObjects[i].x, mapObjects[i].y, mapObjects[i].getRangeLow(), actor.next.x, actor.next.y, actor.next.getRangeHigh())) {
                    actor.next = null;
                    stopped = 1;
                    break;
                }
            }
            // This test must stay after the two earlier checks, because either of them may already
            // have set actor.next to null; the stopped flag keeps the null effect from being
            // read.
            if (stopped == 0 && !isWalkable(actor.next.y / 16, actor.next.x / 16)) {
                actor.next = null;
                stopped = 1;
            }
            if (stopped == 0) {
                // Shot frames 30..33 map to up, left, right, down.
                switch (actor.next.frameIndex) {
                    case 30:
                        actor.next.y -= 8;
                        break;
                    case 31:
                        actor.next.x -= 8;
                        break;
                    case 32:
                        actor.next.x += 8;
                        break;
                    case 33:
                        actor.next.y += 8;
                        break;
                    default:
                        break;
                }
            }
        }
        // Animations 8..11 are the short stun of 5 ticks set below. After it comes animation 20
        // for 35 ticks, and then the animation saved in elapsed is restored.
        if (actor.frameIndex >= 8 && actor.frameIndex <= 11) {
            // After the 5-tick stop, the stun (animation 20) lasts 35 ticks with the mark above.
            if (actor.flags <= 0) {
                actor.setFrame(Constants.SPRITE_ANIMATED, 20);
                actor.flags = 35;
                actor.next = new Sprite(1);
                actor.next.setFrame(Constants.SPRITE_ANIMATED, 1);
                actor.next.setPosition(actor.x, actor.y - 20);
            }
            return;
        }
        // While stunned the mark animates; afterwards the saved animation returns.
        if (actor.frameIndex == 20) {
            actor.next.advance(1, true);
            if (actor.flags <= 0) {
                actor.setFrame(Constants.SPRITE_ANIMATED, actor.elapsed);
                actor.next = null;
            }
            return;
        }
        // The wind-up plays once; at its end the shot starts 16 px above the shooter and the walk
        // with a shot in flight is queued.
        if (actor.frameIndex >= 12 && actor.frameIndex <= 15) {
            byte dir = directionOf(actor.partIndex, actor.frameIndex);
            if (!actor.finished) {
                actor.advance(1, false);
                return;
            }
            actor.next = new Sprite(15);
            actor.next.setFrame(Constants.SPRITE_FRAME, 30 + dir);
            actor.next.setPosition(actor.x, actor.y - 16);
            actor.elapsed = 16 + dir;
            // A shot fired upward is drawn one layer below the shooter.
            if (dir == 0) {
                actor.next.layer = (byte) (actor.layer - 1);
            }
        }
        // A throw effect covering a point 16 px above the shooter stops it, unless it is already
        // stopped or stunned.
        if (player.next != null && player.next.frameIndex == 0 && (actor.frameIndex < 4 || actor.frameIndex > 8)
                && pointInRect(actor.x, actor.y - 16, player.next.x, player.next.y, player.next.getRangeHigh())) {
            actor.elapsed = actor.frameIndex;
            actor.setFrame(Constants.SPRITE_ANIMATED, 8 + directionOf(actor.partIndex, actor.frameIndex));
            actor.flags = 5;
            return;
        }
        byte dir = directionOf(actor.partIndex, actor.frameIndex);
        // Sliding after a slip, as for walkers; when its timer ends it returns.
        if (actor.extra[4] == 4) {
            actor.next.advance(1, true);
            actor.next.setPosition(actor.x, actor.y);
            if (actor.flags <= 0) {
                actor.extra[4] = 3;
                actor.next = null;
            }
        } else {
            int row = actor.y / 16;
            int col = actor.x / 16;
            int playerRow = player.y / 16;
            int playerCol = player.x / 16;
            // In sight: without a shot in flight it winds up (12 + dir); with one in flight it
            // walks (16 + dir) toward the player. It chases for 30 ticks after the last sighting.
            if (dir != -1 && canMove(actor.x, actor.y, (int) dir, levelData[level][index][0])) {
                if (actor.next == null) {
                    actor.elapsed = 12 + dir;
                } else {
                    actor.elapsed = 16 + dir;
                    moveToward(index, playerRow, playerCol);
                }
                // The first sighting flashes the screen and shows the alert mark.
                if (actor.extra[4] != 2) {
                    alerted = true;
                    if (actor.next == null) {
                        actor.next = new Sprite(1);
                        actor.next.setFrame(Constants.SPRITE_ANIMATED, 14);
                        actor.next.setPosition(actor.x, actor.y);
                    }
                }
                actor.flags = 30;
                actor.extra[4] = 2;
            } else {
                // Out of sight: returning and timed chase as for walkers.
                if (actor.extra[4] == 3) {
                    if (row == actor.extra[2] && col == actor.extra[3]) {
                        actor.extra[4] = 0;
                    } else {
                        moveToward(index, actor.extra[2], actor.extra[3]);
                    }
                }
                if (actor.extra[4] == 2) {
                    if (actor.flags > 0) {
                        moveToward(index, playerRow, playerCol);
                    } else {
                        actor.extra[4] = 3;
                    }
                }
            }
            updateSprite(index, false);
        }
        // A new animation is applied, and a change of facing snaps the shooter to the tile centre
        // and updates dir for the move below.
        if (actor.elapsed != actor.frameIndex) {
            byte newDir = directionOf(actor.partIndex, actor.elapsed);
            actor.setFrame(Constants.SPRITE_ANIMATED, actor.elapsed);
            if (newDir != dir) {
                int tileRow = actor.y / 16;
                actor.setPosition(actor.x / 16 * 16 + 8, tileRow * 16 + 8);
                dir = newDir;
            }
        } else if (actor.extra[4] != 1 && actor.extra[4] != 4) {
            // Patrolling shooters animate every other frame (frame % 2 is 0 or 1).
            if (actor.extra[4] == 0) {
                actor.advance(frame % 2, true);
            } else {
                actor.advance(1, true);
            }
        } else {
            // Waiting and sliding shooters hold sub-frame 0.
            actor.subFrame = 0;
            actor.currentFrame = actor.data.getFrameValue(actor.frameIndex, actor.subFrame);
        }
        // Patrol moves 3 px and a slide 16 px; a blocked slide ends the slide and returns the
        // shooter to its path.
        if (actor.extra[4] == 0 || actor.extra[4] == 4) {
            int speed = 3;
            if (actor.extra[4] == 4) {
                speed = 16;
            }
            if (!moveActor(actor, (dir + 1) * 2, speed, (byte) 3) && actor.extra[4] == 4) {
                actor.extra[4] = 3;
                actor.next = null;
                actor.flags = 0;
            }
        }
    }

    // Whether the player is within reach of this kind, along the axis of the given direction.
    boolean isClear(int x, int y, byte kind, byte dir) {
        // Returns true when the player is within the type's range along the facing axis: vertical
        // distance for up/down, horizontal for left/right. Range is 32 for types 0 and 1, 48 for 3
        // and 4, 36 for 5, and 0 for any other type. Example: type 3 facing up with the player 40
        // px away vertically gives true.
        int playerX = player.x;
        int playerY = player.y;
        int range = 0;
        switch (kind) {
            case 0:
            case 1:
                range = 32;
                break;
            case 3:
                range = 48;
                break;
            case 4:
                range = 48;
                break;
            case 5:
                range = 36;
                break;
            default:
                break;
        }
        if (dir != 0 && dir != 3 || Math.abs(y - playerY) > range) {
            if (dir != 1 && dir != 2 || Math.abs(x - playerX) > range) {
                return false;
            }
            return true;
        }
        return true;
    }

	/**
	 * Sight test: whether an enemy at (ownerX, ownerY) facing direction sees the player. The
	 * player must lie in a narrow cone ahead, and no blocking tile or part-12 actor may cross the
	 * line between them.
	 */
	boolean canMove(int ownerX, int ownerY, int direction, byte projectileType) {
		int playerX = player.x;
		int playerY = player.y;
		int blockY = ownerY / 16;
		int blockX = ownerX / 16;

		// Reach along the facing by type: 60 for types 0, 1, 4 and 5, 80 for type 3, 1 otherwise.
		int expireTime = 1;
		int maxRange = 24;
		switch (projectileType) {
			case 0:
			case 1:
			case 4:
			case 5:
				expireTime = 60;
				break;
			case 3:
				expireTime = 80;
				break;
		}

		// From level 6 on, part-12 actors block the line of sight through their lower box.
		if (level >= 6) {
			for (int i = 0; i < mapObjects.length; i++) {
				if (mapObjects[i].partIndex == 12) {
					byte[] range = mapObjects[i].getRangeLow();
					if (hitsRect(ownerX, ownerY, playerX, playerY, mapObjects[i].x + range[0], mapObjects[i].y
							+ range[1],
							range[2], range[3])) {
						return false;
					}
				}
			}
		}

		switch (direction) {
			case 0:
				int rangeY = ownerY - playerY;
				int distX = Math.abs(playerX - ownerX);
				// Cone test: the player is 1..reach px ahead and at most 24 px to the side, and
				// the side offset is within 24/reach of the distance ahead or at most 8 px.
				// Example: reach 60, 40 px ahead, 10 px aside: 10*60 = 600 ≤ 24*40 = 960, so the
				// player is inside.
				if (rangeY > 0 && rangeY <= expireTime && distX <= maxRange
						&& (distX * expireTime <= (maxRange * rangeY) || distX <= 8)) {

					// Up to three tile rows ahead in a band three tiles wide are checked for tile
					// 20 crossing the sight line; row 0 is never checked.
					for (int j = 0; j < 3 && blockY - j > 0; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockX + k >= 0 && blockX + k < blockMap[0].length
									&& blockMap[blockY - j][blockX + k] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX + k) * 16, (blockY
											- j) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
			case 1:
				int rangeX = ownerX - playerX;
				int distY = Math.abs(ownerY - playerY);
				if (rangeX > 0 && rangeX <= expireTime && distY <= maxRange
						&& (distY * expireTime <= (maxRange * rangeX) || distY <= 8)) {

					for (int j = 0; j < 3 && blockX - j > 0; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockY + k >= 0 && blockY + k < blockMap.length
									&& blockMap[blockY + k][blockX - j] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX - j) * 16, (blockY
											+ k) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
			case 2:
				rangeX = playerX - ownerX;
				distY = Math.abs(ownerY - playerY);
				if (rangeX > 0 && rangeX <= expireTime && distY <= maxRange
						&& (distY * expireTime <= (maxRange * rangeX) || distY <= 8)) {

					for (int j = 0; j < 3 && blockX + j < blockMap[0].length; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockY + k >= 0 && blockY + k < blockMap.length
									&& blockMap[blockY + k][blockX + j] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX + j) * 16, (blockY
											+ k) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
			case 3:
				// 判定：目标在下方，纵向距离 1~expireTime，水平距离 ≤maxRange
				rangeY = playerY - ownerY;
				distX = Math.abs(playerX - ownerX);
				if (rangeY > 0 && rangeY <= expireTime && distX <= maxRange
						&& (distX * expireTime <= (maxRange * rangeY) || distX <= 8)) {

					for (int j = 0; j < 3 && blockY + j < blockMap.length; j++) {
						for (int k = -1; k <= 1; k++) {
							if (blockX + k >= 0 && blockX + k < blockMap[0].length
									&& blockMap[blockY + j][blockX + k] == 20
									&& hitsRect(ownerX, ownerY, playerX, playerY, (blockX + k) * 16, (blockY
											+ j) * 16,
											16, 16)) {
								return false;
							}
						}
					}
					return true;
				}
				break;
		}

		// Outside the cone, or for an unknown direction, the player is not seen.
		return false;
	}

	/**
	 * Returns the facing 0..3 (up, left, right, down) that an animation of a sprite set shows, or
	 * -1. Example: part 5 animation 10 gives (10 - 9) % 4 = 1 (left), and part 9 animation 15
	 * gives 5 % 4 = 1.
	 */
	byte directionOf(int partIndex, int frameIndex) {

		// Parts 5 and 14 (walkers) use animations 0..7 and 9 and above for directions; animation 8
		// gives (8 - 9) % 4 = -1, which is not a facing.
		if (partIndex == 5 || partIndex == 14) {
			if (frameIndex < 8) {
				return (byte) (frameIndex % 4);
			}

			return (byte) ((frameIndex - 9) % 4);
		}
		if (partIndex == 9) {
			// Part 9 has directions in animations 0..7 and 10..17; 8, 9, 18 and anything above 18
			// return -1.
			if (frameIndex <= 18 && (frameIndex % 10) < 8) {
				return (byte) ((frameIndex % 10) % 4);
			}
		} else if (partIndex == 12) {
			// Part 12's animation number is the direction itself.
			return (byte) frameIndex;
		} else if (partIndex == 15 && frameIndex < 20) {
			return (byte) (frameIndex % 4);
		}
		return -1;
	}

	// 线段 (x1,y1)-(x2,y2) 是否穿过一条水平边（horizontal 为 false 时为竖直边）
	boolean crossesEdge(int x1, int y1, int x2, int y2, int edge, int min, int max, boolean horizontal) {
		// Swaps min and max through their sum, so a reversed range still works.
		if (min > max) {
			int sum = min + max;
			min = sum - min;
			max = sum - min;
		}
		// A vertical edge is tested by swapping x and y of both ends, so the same horizontal test
		// applies.
		if (!horizontal) {
			int temp = y1;
			y1 = x1;
			x1 = temp;
			temp = y2;
			y2 = x2;
			x2 = temp;
		}
		// The ends must lie strictly on opposite sides of the edge; touching it does not count.
		if ((y1 - edge) * (y2 - edge) >= 0) {
			return false;
		}
		int cross = x1;
		if (x1 != x2) {
			// Linear crossing point with integer division. Example: from (0,0) to (10,20) crossing
			// y = 10 gives x = 10*10/20 = 5.
			cross = (edge - y1) * (x2 - x1) / (y2 - y1) + x1;
		}
		// The crossing must lie strictly between the edge's ends.
		if (cross > min && cross < max) {
			return true;
		}
		return false;
	}

	/**
	 * Whether segment (ax1,ay1)-(ax2,ay2) crosses any edge of the rectangle. A segment lying
	 * wholly inside it crosses no edge and returns false.
	 */
	boolean hitsRect(int ax1, int ay1, int ax2, int ay2, int rx, int ry, int rw, int rh) {

		if (crossesEdge(ax1, ay1, ax2, ay2, ry, rx, rx + rw, true))
			return true;

		if (crossesEdge(ax1, ay1, ax2, ay2, ry + rh, rx, rx + rw, true))
			return true;

		if (crossesEdge(ax1, ay1, ax2, ay2, rx, ry, ry + rh, false))
			return true;

		if (crossesEdge(ax1, ay1, ax2, ay2, rx + rw, ry, ry + rh, false))
			return true;

		return false;
	}

	/**
	 * Steers enemy actorIndex one step toward a target tile. Type 6 moves 3 px per axis directly;
	 * other types first move along their facing and then choose the facing for the next step.
	 */
	void moveToward(int actorIndex, int targetRow, int targetCol) {

		int targetY = mapObjects[actorIndex].y;
		int targetX = mapObjects[actorIndex].x;

		int actorBlockRow = targetY / 16;
		int actorBlockCol = targetX / 16;

		// Flyers ignore tiles and steer on both axes at once.
		if (levelData[level][actorIndex][0] == 6) {
			int speed = 3;

			if (actorBlockRow < targetRow) {
				mapObjects[actorIndex].y += speed;
			} else if (actorBlockRow > targetRow) {
				mapObjects[actorIndex].y -= speed;
			}

			if (actorBlockCol < targetCol) {
				mapObjects[actorIndex].x += speed;
			} else if (actorBlockCol > targetCol) {
				mapObjects[actorIndex].x -= speed;
			}
		} else {
			byte direction = directionOf(mapObjects[actorIndex].partIndex, mapObjects[actorIndex].frameIndex);
			byte oldDir = direction;
			int speed = 0;

			// Speed for this step: 5 for types 0, 1, 3 and 4, 4 for type 5, 0 otherwise (moveActor
			// then returns true without moving).
			switch (levelData[level][actorIndex][0]) {
				case 0:
				case 1:
				case 3:
				case 4:
					speed = 5;
					break;
				case 5:
					speed = 4;
					break;
			}

			int triggerExpireTime = 1;
			// The move uses the facing from before this decision, so a turn takes effect on the
			// next step.
			boolean canMove = moveActor(
					mapObjects[actorIndex],
					(direction + 1) * 2, speed, levelData[level][actorIndex][0]);

			// A slip during the move makes the enemy slide; steering is skipped.
			if (mapObjects[actorIndex].extra[4] == 4) {
				return;
			}

			// Prefers the axis with the larger tile distance, and only turns toward a walkable
			// neighbour tile.
			if (Math.abs(actorBlockRow - targetRow) < Math.abs(actorBlockCol - targetCol)) {

				if (actorBlockCol > targetCol && isWalkable(actorBlockRow, actorBlockCol - 1)) {
					direction = 1;
				} else if (actorBlockCol < targetCol && isWalkable(actorBlockRow, actorBlockCol + 1)) {
					direction = 2;
				}
			} else if (actorBlockRow > targetRow && isWalkable(actorBlockRow - 1, actorBlockCol)) {
				direction = 0;

			} else if (actorBlockRow < targetRow && isWalkable(actorBlockRow + 1, actorBlockCol)) {
				direction = 3;
			}

			// Blocked without a turn: it tries the perpendicular direction toward the target,
			// otherwise it reverses (3 - dir swaps up with down and left with right).
			if (!canMove && direction == oldDir) {

				// 当怪物陷入困境时（无法移动且方向未改变）
				if (direction == 0 || direction == 3) {
					// 如果原方向是上/下，优先尝试左右方向

					if (actorBlockCol > targetCol && isWalkable(actorBlockRow, actorBlockCol - 1)) {
						direction = 1;
					} else if (actorBlockCol < targetCol && isWalkable(actorBlockRow, actorBlockCol + 1)) {
						direction = 2;
					} else {
						direction = (byte) (3 - direction);
					}
				} else {
					// 如果原方向是左/右，优先尝试上下方向

					if (actorBlockRow > targetRow && isWalkable(actorBlockRow - 1, actorBlockCol)) {
						direction = 0;
					} else if (actorBlockRow < targetRow && isWalkable(actorBlockRow + 1, actorBlockCol)) {
						direction = 3;
					} else {
						direction = (byte) (3 - direction);
					}
				}
			}

			// A turn is stored as a new animation in elapsed, keeping the current animation family
			// (normal, alert, firing) of each type.
			if (direction != oldDir) {

				int frameIndex = mapObjects[actorIndex].frameIndex;
				// An animation change already queued counts as the current one.
				if (mapObjects[actorIndex].frameIndex != mapObjects[actorIndex].elapsed) {
					frameIndex = mapObjects[actorIndex].elapsed;
				}

				switch (levelData[level][actorIndex][0]) {
					case 0:
					case 1:
						if (frameIndex < 4) {
							mapObjects[actorIndex].elapsed = direction;
						} else if (frameIndex > 8) {
							mapObjects[actorIndex].elapsed = 9 + direction;
						}
						break;
					case 3:
						if (frameIndex >= 12 && frameIndex <= 15) {
							mapObjects[actorIndex].elapsed = 12 + direction;
						} else if (frameIndex >= 16) {
							mapObjects[actorIndex].elapsed = 16 + direction;
						}
						break;
					case 4:
					case 5:
						switch (levelData[level][actorIndex][0]) {
							case 4:
								if (frameIndex < 4) {
									mapObjects[actorIndex].elapsed = direction;
								} else if (frameIndex < 8) {
									mapObjects[actorIndex].elapsed = 4 + direction;
								}
								break;
							case 5:
								if (frameIndex < 14) {
									mapObjects[actorIndex].elapsed = direction + 10;
								} else if (frameIndex < 18) {
									mapObjects[actorIndex].elapsed = direction + 14;
								}
								break;
						}
						break;
				}
			}
		}
	}

	void startScript(int id) {
		if (id >= 0 && id < commands.length) {
			scriptActive = true;
			scriptId = id;
			scriptStep = 0;
		}
	}

	void clearScript() {
		scriptActive = false;
		scriptId = -1;
		scriptStep = -1;
	}

	/**
	 * Needs a valid scriptId from startScript. This method sets the even phases. It never moves phase
	 * 1 or 3 forward, so the script waits there.
	 */
	void runScript() {
		switch (commands[scriptId][1]) {

			case 0:

				if (scriptStep == 0) {
					dialogState = MSG_SHOW;

					speaker = 'Z';
					dialogText.delete(0, dialogText.length()).append("这里有").append(followers.length)
							.append("个mm,我要把她们全都背回来");
					messageWait = false;
					layoutReady = false;

					scriptStep = 1;

					panX = player.x;
					panY = player.y;
				} else if (scriptStep >= 2 && scriptStep <= 2 + followers.length) {
					// 镜头依次移到每个 mm，最后回到玩家
					if (scriptStep < 2 + followers.length &&
							Math.abs(panX - followers[scriptStep
									- 2].x) <= 6
							&& Math.abs(panY - followers[scriptStep
									- 2].y) <= 6) {
						scriptStep++;
						break;
					}
					if (scriptStep == 2 + followers.length &&
							Math.abs(panX - player.x) <= 6 && Math.abs(panY - player.y) <= 6) {
						scriptStep++;
						break;
					}
					Sprite currentSprite = new Sprite();

					currentSprite = player;
					if (scriptStep < 2 + followers.length) {
						currentSprite = followers[scriptStep - 2];
					}
					if (panX < currentSprite.x) {
						panX += 5;
					} else if (panX > currentSprite.x) {
						panX -= 5;
					}
					if (panY < currentSprite.y) {
						panY += 5;
					} else if (panY > currentSprite.y) {
						panY -= 5;
					}
					drawMap(level, panX, panY);
				} else if (scriptStep > 2 + followers.length) {

					clearScript();
				}
				break;
			case 1:
				if (followers[bossIndex].next != null) {
					if (followers[bossIndex].next.finished) {
						followers[bossIndex].next = null;
					} else {
						followers[bossIndex].next.advance(1, false);
					}
				}
				if (scriptStep == 0) {

					followers[bossIndex].partIndex = 6;
					followers[bossIndex].data = sprites[followers[bossIndex].partIndex];
					followers[bossIndex].setFrame(2,
							followers[bossIndex].frameIndex % 4);

					followers[bossIndex].next = new Sprite(6);
					followers[bossIndex].next.setFrame(Constants.SPRITE_ANIMATED, 1);
					followers[bossIndex].next.setPosition(player.x -
							offsetX, player.y - offsetY);
					dialogState = MSG_SHOW;
					messageWait = true;
					dialogId = (short) 6;
					wordId = dialogWords[dialogId][0];
					loadWord(wordId);
					scriptStep = 1;
				}

				if (scriptStep == 2) {

					// Restores the follower's own part. Its frame row comes from
					// chests[..][1] and its facing is kept.
					followers[bossIndex].partIndex = chests[bossIndex][0];
					followers[bossIndex].data = sprites[followers[bossIndex].partIndex];
					followers[bossIndex].setFrame(2,
							(chests[bossIndex][1] * 4) + (followers[bossIndex].frameIndex % 4));

					followers[bossIndex].next = new Sprite(6);
					followers[bossIndex].next.setFrame(Constants.SPRITE_ANIMATED, 1);
					followers[bossIndex].next.setPosition(player.x -
							offsetX, player.y - offsetY);

					dialogState = MSG_SHOW;
					messageWait = true;
					dialogId = (short) 7;
					wordId = dialogWords[dialogId][0];
					loadWord(wordId);
					scriptStep = 3;
				}

				if (scriptStep >= 4) {

					clearScript();
				}

				break;

			case 5:
			case 2:
			case 4:

				if (scriptStep == 0) {
					if (boss != null) {
						boss = null;

					}
					if (followers[activeFollower].partIndex != 6) {

						followers[activeFollower].partIndex = 6;
						followers[activeFollower].data = sprites[followers[activeFollower].partIndex];

					}

					followers[activeFollower].setFrame(Constants.SPRITE_FRAME, 0);
					followers[activeFollower].setPosition(helper.x, helper.y + 20);
					activeFollower = -1;

					player.elapsed = (player.frameIndex / 8) * 8;

					player.setFrame(Constants.SPRITE_ANIMATED, player.elapsed);

					dialogState = MSG_SHOW;
					messageWait = true;

					if (commands[scriptId][1] == 2) {
						dialogId = (short) 5;

					} else if (commands[scriptId][1] == 4) {
						dialogId = (short) 14;

					} else {
						dialogId = (short) 18;

					}
					wordId = dialogWords[dialogId][0];
					loadWord(wordId);

					scriptStep = 1;

				} else if (scriptStep == 2) {

					helper.setFrame(Constants.SPRITE_FRAME, 8);

					followers[bossIndex].setFrame(Constants.SPRITE_ANIMATED, 0);
					chests[bossIndex][4] = 3;

					setNextTrack(3, 1);

					saveProgress();

					clearScript();
				}
				break;

			case 3:
				if (followers[bossIndex].next != null) {
					if (followers[bossIndex].next.finished) {
						followers[bossIndex].next = null;
					} else {
						followers[bossIndex].next.advance(1, false);
					}
				}

				if (scriptStep == 0) {
					if (followers[bossIndex].partIndex != 6) {

						followers[bossIndex].partIndex = 6;
						followers[bossIndex].data = sprites[followers[bossIndex].partIndex];

					}

					followers[bossIndex].setFrame(Constants.SPRITE_FRAME, 0);

					followers[bossIndex].next = new Sprite(6);
					followers[bossIndex].next.setFrame(Constants.SPRITE_ANIMATED, 1);

					followers[bossIndex].next.setPosition(followers[bossIndex].x,
							followers[bossIndex].y);

					dialogState = MSG_SHOW;
					messageWait = false;
					speaker = 'S';

					dialogText.delete(0, dialogText.length()).append("呆子，看看我是谁!");

					layoutReady = false;
					scriptStep = 1;
				} else if (scriptStep >= 2) {
					int mapLength = chests.length;

					followers = null;
					followers = new Sprite[mapLength];

					for (int i = mapLength - 1; i >= 0; i--) {
						followers[i] = new Sprite(chests[i][0]);

						followers[i].setFrame(Constants.SPRITE_FRAME, chests[i][1] * 4 + 3);
						int data = chests[i][2] * 16 + 8;

						int checkpoint = chests[i][3] * 16 + 8;
						followers[i].setPosition(checkpoint, data);

						chests[i][4] = 0;
					}
					bossIndex = randomBetween(0, mapLength - 1);
					clearScript();
				}
				break;

		}
	}

	static void drawTransformed(Graphics g, byte id, int toX, int toY, int pivotX, int pivotY, int w, int
			h, int rotationID) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage(new StringBuffer().append("/").append(id).append(".png")
						.toString());
			} catch (IOException e) {
			}
		}
		int sw;
		int temp;

		switch (rotationID) {
			case 0:
				sw = 0;
				break;
			case 1:
				sw = DirectGraphics.FLIP_HORIZONTAL;
				pivotX = images[id].getWidth() - (pivotX + w); // pivot 随翻转移动到对侧
				break;
			case 2:
				sw = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
				pivotY = images[id].getHeight() - (pivotY + h); // pivot 随翻转移动到对侧
				break;
			case 3:
				sw = DirectGraphics.ROTATE_180;
				pivotX = images[id].getWidth() - (pivotX + w); // pivot 随翻转移动到对侧
				pivotY = images[id].getHeight() - (pivotY + h); // pivot 随翻转移动到对侧
				break;
			case 4:
				sw = DirectGraphics.ROTATE_270;
				temp = pivotY;
				pivotY = pivotX;
				pivotX = images[id].getHeight() - (temp + h);
				temp = w;
				w = h;
				h = temp;
				break;
			case 5:
				sw = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
				temp = pivotX;
				pivotX = pivotY;
				pivotY = temp;
				temp = w;
				w = h;
				h = temp;
				break;
			case 6:
				sw = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
				temp = pivotX;
				pivotX = images[id].getHeight() - (pivotY + h);
				pivotY = images[id].getWidth() - (temp + w);
				temp = w;
				w = h;
				h = temp;
				break;
			case 7:
				sw = DirectGraphics.ROTATE_90;
				temp = pivotX;
				pivotX = pivotY;
				pivotY = images[id].getWidth() - (temp + w);
				temp = w;
				w = h;
				h = temp;
				break;
			default:
				sw = 0;
				break;
		}

		DirectGraphics DG = DirectUtils.getDirectGraphics(g);
		g.setClip(toX, toY, w, h);

		DG.drawImage(images[id], toX - pivotX, toY - pivotY, Graphics.TOP | Graphics.LEFT, sw);
	}

	void paintScene(Graphics g) {
		int mountainY = 104;
		int imgY = mountainY - 20;
		int imgW = backgrounds[2].getWidth();
		int imgH = backgrounds[2].getHeight() / 2;
		int imgX = (176 - imgW) / 2;
		int cycleW = imgW - 4;
		// ── 1. 天空渐变 ──
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		for (int y = 0; y < mountainY; y++) {
			// 越往下越亮，每种颜色画两行
			g.setColor(y, y, Math.min(255, y * 5));
			g.drawLine(0, y * 2 + mountainY, 176, y * 2 + mountainY);
			g.drawLine(0, y * 2 + mountainY + 1, 176, y * 2 + mountainY + 1);
		}

		// ── 2. 图片上半部分 ──
		g.setClip(imgX, imgY, imgW, imgH);
		g.drawImage(backgrounds[2], imgX, imgY, 0);

		// ── 3. 移动的光线 ──
		for (int i = 0; i < 2; i++) {
			int vis = 255 - i * 10;
			g.setColor(vis, vis, 140 - i * 30);
			g.drawLine(fadeStep + i + imgX, imgY, fadeStep + i + imgX, imgY + imgH - 5);
			g.drawLine(fadeStep - i + imgX, imgY, fadeStep - i + imgX, imgY + imgH - 5);
		}

		// ── 4. 图片下半部分叠在光线上 ──
		g.drawImage(backgrounds[2], imgX, imgY - imgH, 0);
		g.setClip(0, 0, 176, 208);

		// ── 5. 动画偏移 ──
		fadeStep = ((fadeStep + 14) % cycleW);
		g.setColor(255, 255, 255);
		for (int i = 0; i < 16; i++) {
			drawMarker(g, particleX[i], particleY[i], 1);
		}
		int markerIndex = randomBetween(0, 15);
		drawMarker(g, particleX[markerIndex], particleY[markerIndex], 2);

	}

	void drawMarker(Graphics g, int gx, int gy, int sz) {
		if (sz == 1) {
			g.drawLine(gx, gy, gx, gy);
		} else if (sz == 2) {
			// 十字形准星
			g.drawLine(gx - sz, gy, gx + sz, gy);
			g.drawLine(gx, gy - sz, gx, gy + sz);
			// 中心小方块
			g.drawRect(gx - 1, gy - 1, sz, sz);
		}
	}

	void drawIcon(Graphics g, int x, int y, byte icon, int mode) {
		byte id = (byte) (icon - 1);
		int texId = 11;
		int cols = 7;

		if (mode == 1) {
			texId = 15;
			cols = 6;
		} else if (mode == 2) {
			texId = 20;
			cols = 7;
		}
		if (images[texId] == null) {
			try {
				images[texId] = Image.createImage(new StringBuffer().append("/").append(texId).append(".png")
						.toString());
			} catch (IOException e) {
			}
		}

		g.setClip(x, y, 16, 16);
		if (id < 0) {
			g.setColor(0);
			g.fillRect(x, y, 16, 16);
		} else {

			g.drawImage(images[texId], x - (id % cols) * 16, y - (id / cols) * 16, 0);
		}

	}

    void drawScene(Graphics g) {
        drawQueue.removeAllElements();
        // Camera offset in pixels for 16 px tiles. For example, viewCol 3 with scrollX 5 gives
        // 43.
        int tx = viewCol * 16 - scrollX;
        int ty = viewRow * 16 - scrollY;
        // queue entries are {kind, index, y}, kept sorted by y so lower sprites are drawn later
        int[] entry = new int[]{-1, -1, player.y};
        drawQueue.addElement(entry);
        if (helper != null) {
            entry = new int[]{2, -1, helper.y};
            if (helper.y > player.y) {
                drawQueue.addElement(entry);
            } else {
                drawQueue.insertElementAt(entry, 0);
            }
        }
        if (followers != null) {
            for (int i = followers.length - 1; i >= 0; --i) {
                if (i == activeFollower || chests[i][4] == 4 || chests[i][4] == 1 && followers[i].flags < 8 && frame % 2 != 0) continue;
                // During an active dialog on map 4, the follower at scriptStep - 2 is hidden every
                // third frame.
                if (scriptActive && scriptId == 4 && scriptStep - 2 == i && frame % 3 == 0) continue;
                if (drawQueue.size() <= 0) continue;
                entry = (int[])drawQueue.lastElement();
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
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; ++i) {
                if (mapObjects[i] == null || mapObjects[i].partIndex == 9 && mapObjects[i].frameIndex == 19 && mapObjects[i].extra[4] < 4 || drawQueue.size() <= 0) continue;
                entry = (int[])drawQueue.lastElement();
                if (mapObjects[i].y >= entry[2]) {
                    entry = new int[]{1, i, mapObjects[i].y};
                    drawQueue.addElement(entry);
                    continue;
                }
                for (int j = 0; j < drawQueue.size(); ++j) {
                    entry = (int[])drawQueue.elementAt(j);
                    if (mapObjects[i].y >= entry[2]) continue;
                    entry = new int[]{1, i, mapObjects[i].y};
                    drawQueue.insertElementAt(entry, j);
                    break;
                }
            }
        }
        for (int i = 0; i < actors.size(); ++i) {
            Sprite actor = (Sprite)actors.elementAt(i);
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
                helper.paint(g, tx, ty);
                continue;
            }
            if (entry[0] == 4) {
                if (level == 5) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    g.drawLine(boss.x - tx, 0, boss.x - tx, boss.y - ty - boss.extra[10] - 15);
                }
                boss.paint(g, tx, ty);
                continue;
            }
            if (entry[0] == 1) {
                if (level >= 3 && level <= 5 && mapObjects[entry[1]].frameIndex == 19) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFFFFF);
                    g.drawLine(mapObjects[entry[1]].x - tx, 0, mapObjects[entry[1]].x - tx, mapObjects[entry[1]].y - ty - mapObjects[entry[1]].extra[10] - 15);
                }
                if (paused || scriptActive && commands[scriptId][1] == 0 && commands[scriptId][0] != 0) {
                    this.drawPolygonMarker(g, entry[1], tx, ty);
                }
                mapObjects[entry[1]].paint(g, tx, ty);
                continue;
            }
            if (activeFollower >= 0 && player.frameIndex < 32 && player.frameIndex / 8 > 0 && player.frameIndex % 8 < 6) {
                followers[activeFollower].paint(g, tx, ty);
            }
            player.paint(g, tx, ty);
            if (activeFollower < 0 || player.frameIndex >= 32 || player.frameIndex / 8 - 2 > 0 || player.frameIndex % 8 >= 6) continue;
            if (player.frameIndex / 8 == 0) {
                followers[activeFollower].paint(g, tx, ty);
                continue;
            }
            if (followers[activeFollower].partIndex == 6) {
                if (followers[activeFollower].kind != Constants.SPRITE_FRAME || followers[activeFollower].frameIndex >= 4) continue;
                sprites[followers[activeFollower].partIndex].drawParts(g, followers[activeFollower].x - tx, followers[activeFollower].y - ty, followers[activeFollower].frameIndex + 3);
                continue;
            }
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
        for (int i = 0; i < (width - 40) / 20 + 1; ++i) {
            g.setClip(tx + 20 + 20 * i, ty, 20, 4);
            g.drawImage(images[1], tx + 20 * i, ty - 22, 0);
            if (drawBottom) continue;
            this.drawTransformed(g, (byte)1, tx + 20 + 20 * i, ty + height - 4, 20, 22, 20, 4, 2);
        }
        g.setClip(tx, ty, 20, 4);
        g.drawImage(images[1], tx, ty - 22, 0);
        g.setClip(tx + width - 20, ty, 20, 4);
        g.drawImage(images[1], tx + width - 60, ty - 22, 0);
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


    void paginate(String text, int width, int height) {
        int lineWidth = 0;
        int ln = 1;
        int i = 0;
        char prev = ' ';
        char next = text.charAt(i);
        if (height % lineHeight > lineHeight * 2 / 3) {
            linesPerPage = (height - height % lineHeight) / lineHeight + 1;
        } else {
            linesPerPage = (height - height % lineHeight) / lineHeight;
        }
        if (pageStarts != null) {
            pageStarts = null;
            System.gc();
        }
        // pageStarts holds the starting character index of each page, with room for 15 page starts.
        // The last page index ends up in lastPage.
        pageStarts = new short[15];
        pageStarts[0] = 0;
        pageIndex = 0;
        try {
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
                        pageStarts[++pageIndex] = (short)(i + 1);
                    }
                } else {
                    lineWidth += charW + 1;
                    if (lineWidth + font.charWidth(next) * 2 / 3 > width) {
                        lineWidth = 0;
                        if (++ln == linesPerPage + 1) {
                            ln = 1;
                            pageStarts[++pageIndex] = (short)(i + 1);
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
        lastPage = pageIndex;
        pageIndex = 0;
    }

    void drawText(Graphics g, String text, int tx, int ty, int width, int height, int color) {
        layoutReady = true;
        GameCanvas.pageIndex = 0;
        if (pageStarts == null) {
            pageStarts = new short[15];
        }
        pageStarts[0] = 0;
        linesPerPage = height / lineHeight + 1;
        this.drawTextPage(g, text, tx, ty, width, height, color, false);
    }

    void drawTextPage(Graphics g, String text, int tx, int ty, int width, int height, int color, boolean keepClip) {
        if (!layoutReady) {
            this.paginate(text, width, height);
            layoutReady = true;
        }
        int lineNo = 0;
        int i = pageStarts[pageIndex];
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
        int alpha = -2013200640;
        int ex = mapObjects[enemyIndex].x;
        int ey = mapObjects[enemyIndex].y;
        if (levelData[level][enemyIndex][0] == 2) {
            range = mapObjects[enemyIndex].getRangeLow();
            direct.fillPolygon(new int[]{ex + range[0] - tx, ex + range[0] + range[2] - tx, ex + range[0] + range[2] - tx, ex + range[0] - tx}, 0, new int[]{ey + range[1] - ty, ey + range[1] - ty, ey + range[1] + range[3] - ty, ey + range[1] + range[3] - ty}, 0, 4, alpha);
        } else if (levelData[level][enemyIndex][0] < 6) {
            int distance = 0;
            int widthHalf = 20;
            byte direction = directionOf(mapObjects[enemyIndex].partIndex, mapObjects[enemyIndex].frameIndex);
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
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos;
            rs = RecordStore.openRecordStore("qxxzbjrms", true);
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < unlocked.length; ++i) {
                dos.writeBoolean(unlocked[i]);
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
        catch (Exception e) {
            System.out.println("Save Record Error!" + e);
            closeStore(rs);
        }
    }

    boolean loadUnlocks() {
        RecordStore rs = null;
        try {
            ByteArrayInputStream bis;
            // Opening without create throws when the store does not exist. A record shorter than
            // the 9 unlock flags throws during the reads. Both cases fall into the reset below.
            rs = RecordStore.openRecordStore("qxxzbjrms", false);
            byte[] data = rs.getRecord(1);
            bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            if (rs.getNumRecords() > 0) {
                for (int i = 0; i < unlocked.length; ++i) {
                    unlocked[i] = dis.readBoolean();
                }
            }
            rs.closeRecordStore();
            System.gc();
            return true;
        }
        catch (Exception e) {
            System.out.println("Load Record Error" + e);
            closeStore(rs);
            // On any load failure the defaults are all levels locked except unlocked[0].
            for (int i = 1; i < unlocked.length; ++i) {
                unlocked[i] = false;
            }
            unlocked[0] = true;
            return false;
        }
    }

    void saveProgress() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos;
            rs = RecordStore.openRecordStore("tempzbj", true);
            bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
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
            closeStore(rs);
        }
        catch (IOException e) {
            System.out.println("save record error2!" + e.toString());
            closeStore(rs);
        }
    }

	// Restores chests, followers, grid and triggers from the "tempzbj" record store.
	boolean loadRecord() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("tempzbj", false);
			byte[] buf;
			buf = r.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);

			if (r.getNumRecords() > 0) {
				// Stream layout is fixed per chest row: its bytes, then follower type (int), frame
				// (byte), action (int), left and top (ints), so followers needs at least
				// chests.length slots.
				for (int i = 0; i < chests.length; i++) {
					for (int j = 0; j < chests[0].length; j++) {
						chests[i][j] = dis.readByte();
					}

					int type = dis.readInt();
					byte actionAndFrame = dis.readByte();
					int actionId = dis.readInt();
					int left = dis.readInt();
					int top = dis.readInt();
					followers[i] = new Sprite(type);
					followers[i].setFrame(actionAndFrame, actionId);
					followers[i].setPosition(left, top);

				}
	
				  // Grid bytes and activeItem are read only when grid is non-null, so later
				  // fields shift if it is null.
				  for(int i = 0; grid != null && i < grid.length; ++i)
				  {
				    for(int j = 0; j < grid[0].length; ++j)
				      grid[i][j] = dis.readByte();
				  }
				
				if(grid != null)
					 activeItem = dis.readInt();
				
				  for(int i = 0; triggers != null && i < triggers.length; ++i)
				  {
				    for(int j = 0; j < triggers[0].length; ++j)
				      triggers[i][j] = dis.readByte();
				  }
				 
			
			}

			r.closeRecordStore();
			r = null;
			buf = null;
			System.gc();
		} catch (Exception E) {
			System.out.println("Load Record Error" + E);
			closeStore(r);
			return false;
		}

		return true;
	}

	// Writes a single zero byte as record 1 of the "tempzbj" record store.
	void saveRecord() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("tempzbj", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(0);
		
			byte[] buf = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, buf, 0, buf.length);
			} else {
				rs.addRecord(buf, 0, buf.length);
			}
			rs.closeRecordStore();
			rs = null;
			buf = null;
			System.gc();
		} catch (RecordStoreException e) {

			System.out.println("save record error3!"
					+ ((Throwable) e).toString());
			closeStore(rs);
		} catch (IOException e) {

			System.out.println("save record error4!" + e.toString());
			closeStore(rs);
		}
	}

	// Closes a store that an error left open before its own close; null when the open failed.
	void closeStore(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
		}
	}
}
