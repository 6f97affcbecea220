import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas implements Runnable {
    private boolean paused = false;
    private static byte state = 0;
    private static byte prevState;
    private static byte dialogState = 0;
    private static boolean returnToMenu = false;
    private static byte cursor;
    private static int frame = 0;
    private static boolean musicEnabled = true;
    private static boolean running = false;
    private static Random random = new Random();
    private static byte[] keyState = new byte[14];
    private static byte[] keyTimer = new byte[14];
    private static byte idleTicks;
    private static int lastKey = -1;
    private static int charIndex = -1;
    private static Player[] players = new Player[4];
    private static int currentTrack = -1;
    private static int counter2 = 0;
    private static int nextTrack = -1;
    private static int nextFade = 0;
    private static byte volume = 50;
    private static boolean active;
    private static int mapIndex;
    private static int dialogStep;
    private static Font font = Font.getFont(0, 0, 8);
    private static short lineHeight = (short) (font.getHeight() + 1);
    private static byte pageIndex;
    private static byte lives;
    private static short[] coords;
    private static int linesPerPage;
    private static boolean layoutReady;
    private static String[] mainMenuItems = {"\u6e38\u620f\u5f00\u59cb", "\u9009\u62e9\u5173\u5361", "\u6e38\u620f\u5e2e\u52a9",
            "\u6e38\u620f\u9009\u9879", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    private static String[] pauseMenuItems = {"\u8fd4\u56de\u6e38\u620f", "\u7cfb\u7edf\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    private static String[] labels = new String[3];
    private static int[] counters = new int[16];
    private static int[] spriteY = new int[16];
    private static int fadeStep;
    private static Image[] images = new Image[26];
    private static Image[] backgrounds;
    private static Image backBuffer;
    private static char inputChar;
    private static StringBuffer dialogText = new StringBuffer();
    private static short frameIndex;
    private static short frame2;
    private static boolean messageWait;
    private static String[] messages = new String[3];
    private static String[] caption = new String[2];
    static AnimationData[] sprites;
    private static Sprite player;
    private static Sprite[] followers;
    private static Sprite[] mapObjects;
    private static Sprite helper;
    private static Sprite boss;
    private static Vector actors = new Vector();
    private static Vector drawQueue = new Vector();
    private static int targetIndex;
    private static int offsetX;
    private static int offsetY;
    private static int baseY = 72;
    private static int counter;
    private static int bossIndex;
    private static boolean alerted = false;
    private static byte[][] collision = new byte[13][11];
    private static boolean[] flags = new boolean[9];
    private static int level;
    private static int[] levelCoords;
    private static byte[][] backgroundMap;
    private static byte[][] blockMap;
    private static byte[][] collisionMap;
    private static byte[][] grid;
    private static byte[][] chests;
    private static int cursorRow;
    private static int cursorCol;
    private static int scrollX;
    private static int scrollY;
    private static int mapRows = 13;
    private static int mapCols = 15;
    private static int scrollX2;
    private static int scrollY2;
    private static byte[] doorPos = new byte[2];
    private static int activeFollower = -1;
    private static int activeItem = -1;
    private static boolean retry;
    private static boolean alarmed;
    private static boolean hasJade;
    private static boolean bossDefeated;
    private static boolean alarmed2;
    private static int mirrorTimer;
    private static byte[][] levelSpawns;
    private static byte[][][] levelData;
    private static byte[][] triggers;
    private static byte[][] commands;
    private static byte[][] frameData;

    protected final void showNotify() {
    }

    // Suspends the game (state 25) and remembers the playing track so it can be resumed
    protected final void hideNotify() {
        // Keeps the first saved state, so a second hide while already suspended does not make 25
        // the state to return to.
        if (GameCanvas.state != 25) {
            GameCanvas.prevState = GameCanvas.state;
        }
        GameCanvas.state = 25;
        if (GameCanvas.currentTrack != -1) {
            GameCanvas.nextTrack = GameCanvas.currentTrack;
            // Keeps the remaining play count along with the track, so resuming continues the same
            // repeat rule.
            GameCanvas.nextFade = GameCanvas.counter2;
            // stopMusic clears currentTrack. On resume, updateMusic sees a track change and
            // restarts the saved track from nextTrack.
            this.stopMusic();
        }
    }

    /**
     * Creates only the players still missing, from /au0.mid to /au3.mid. An exception stops the
     * loop, leaving later slots null until a later call.
     */
    void loadMusic() {
        try {
            for (int i = 0; i < GameCanvas.players.length; ++i) {
                if (GameCanvas.players[i] == null) {
                    final String string = "/au" + i + ".mid";
                    // string.getClass() is String.class. The leading slash resolves the name from
                    // the root of the classpath.
                    GameCanvas.players[i] = Manager.createPlayer(string.getClass().getResourceAsStream(string), "audio/midi");
                    GameCanvas.players[i].realize();
                }
            }
        } catch (MediaException ex) {
            System.out.println("media load error :" + ex.toString());
        } catch (IOException ex2) {
            System.out.println("load medias error" + ex2.toString());
        }
    }

    void setNextTrack(final int n, final int n2) {
        GameCanvas.nextTrack = n;
        GameCanvas.nextFade = n2;
    }

    /**
     * Plays the requested track. nextFade is a play count: -1 repeats forever, because the count
     * is decremented only while positive and the track restarts whenever the count is nonzero.
     * With setNextTrack(1, 1) the track starts once with the count dropping to 0. When it ends and
     * leaves the started state, the count is 0, so both currentTrack and nextTrack return to -1.
     */
    void updateMusic() {
        if (GameCanvas.musicEnabled) {
            // 400 is Player.STARTED. The wanted track is already playing, so nothing is restarted.
            if (GameCanvas.currentTrack == GameCanvas.nextTrack && GameCanvas.currentTrack != -1 && GameCanvas.players[GameCanvas.currentTrack].getState() == 400) {
                return;
            }
            // During play with no track at all, track 0 is queued to loop and started on the next
            // tick.
            if (GameCanvas.state == 20 && GameCanvas.currentTrack == -1 && GameCanvas.nextTrack == -1) {
                this.setNextTrack(0, -1);
                return;
            }
            try {
                if (GameCanvas.currentTrack != GameCanvas.nextTrack) {
                    if (GameCanvas.currentTrack != -1) {
                        this.stopMusic();
                    }
                    GameCanvas.currentTrack = GameCanvas.nextTrack;
                    GameCanvas.counter2 = GameCanvas.nextFade;
                }
                if (GameCanvas.currentTrack != -1) {
                    if (GameCanvas.players[GameCanvas.currentTrack] == null) {
                        this.loadMusic();
                    }
                    // A nonzero count allows another play from the beginning at the current
                    // volume. A zero count means the requested plays are used up.
                    if (GameCanvas.counter2 != 0) {
                        GameCanvas.players[GameCanvas.currentTrack].realize();
                        GameCanvas.players[GameCanvas.currentTrack].prefetch();
                        GameCanvas.players[GameCanvas.currentTrack].start();
                        // Rewinds after start so each replay begins at the top of the file.
                        GameCanvas.players[GameCanvas.currentTrack].setMediaTime(0L);
                        ((VolumeControl) ((Controllable) GameCanvas.players[GameCanvas.currentTrack]).getControl("VolumeControl")).setLevel(GameCanvas.volume);
                    } else {
                        GameCanvas.currentTrack = -1;
                        GameCanvas.nextTrack = -1;
                    }
                    if (GameCanvas.counter2 > 0) {
                        --GameCanvas.counter2;
                    }
                }
            } catch (MediaException ex) {}
        }
    }

    /**
     * Stops only a playing track, but always clears currentTrack.
     */
    void stopMusic() {
        try {
            if (GameCanvas.currentTrack != -1 && GameCanvas.players[GameCanvas.currentTrack].getState() == 400) {
                GameCanvas.players[GameCanvas.currentTrack].stop();
            }
            GameCanvas.currentTrack = -1;
        } catch (MediaException ex) {}
    }

    @Override
    public void run() {
        // The loop runs while running is false. Setting it to true ends the game.
        GameCanvas.running = false;
        GameCanvas.frame = 0;
        this.loadLogos();
        GameCanvas.state = 1;
        try {
            Thread.sleep(1L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            while (!GameCanvas.running) {
                final long currentTimeMillis = System.currentTimeMillis();
                // Music is handled from state 4 onward and never while suspended.
                if (GameCanvas.state > 3 && GameCanvas.state != 25) {
                    this.updateMusic();
                }
                if (GameCanvas.state != 25) {
                    ++GameCanvas.frame;
                    // The frame counter wraps at 4096 and stays frozen during suspend. Checks like
                    // frame % 80 keep their period across the wrap, because 4096 is a multiple of
                    // 2 but not of 5 or 80.
                    if (GameCanvas.frame == 4096) {
                        GameCanvas.frame = 0;
                    }
                }
                // Snapshot of the state before this tick, compared after the switch to detect a
                // change.
                final byte state = GameCanvas.state;
                switch (GameCanvas.state) {
                    case 2: {
                        this.updateLoading();
                        break;
                    }
                    case 20: {
                        if (this.getKeyState((byte) 10) == 1) {
                            this.paused = !this.paused;
                        }
                        // Key 13 suspends the game the same way hideNotify does, saving the track
                        // to resume.
                        if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.prevState = GameCanvas.state;
                            GameCanvas.state = 25;
                            if (GameCanvas.currentTrack != -1) {
                                GameCanvas.nextTrack = GameCanvas.currentTrack;
                                GameCanvas.nextFade = GameCanvas.counter2;
                                this.stopMusic();
                            }
                            break;
                        }
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.cursor = 0;
                            GameCanvas.state = 10;
                            break;
                        }
                        if (GameCanvas.dialogState != 0) {
                            if (this.getKeyState((byte) 5) == 1) {
                                if (GameCanvas.pageIndex < GameCanvas.lives) {
                                    ++GameCanvas.pageIndex;
                                } else if (GameCanvas.dialogState == 1 && GameCanvas.messageWait && GameCanvas.frame2 + 1 < GameCanvas.frameData[GameCanvas.frameIndex][0] + GameCanvas.frameData[GameCanvas.frameIndex][1]) {
                                    ++GameCanvas.frame2;
                                    this.loadWord(GameCanvas.frame2);
                                } else {
                                    // Closing the dialog during a script advances it. Command type
                                    // 0 then goes from step 1 to step 2, which clears the script.
                                    GameCanvas.dialogState = 0;
                                    if (GameCanvas.active) {
                                        ++GameCanvas.dialogStep;
                                    }
                                }
                            }
                            // Keys are consumed while a dialog is open, so the same press does not
                            // also act in the game.
                            this.clearAllKeys();
                        }
                        // Command type 0 opens its dialog at step 0. Any other command type is
                        // handed to runScript.
                        if (GameCanvas.active) {
                            if (GameCanvas.commands[GameCanvas.mapIndex][0] == 0) {
                                if (GameCanvas.dialogStep == 0) {
                                    GameCanvas.dialogState = 1;
                                    GameCanvas.messageWait = true;
                                    GameCanvas.frameIndex = GameCanvas.commands[GameCanvas.mapIndex][1];
                                    GameCanvas.frame2 = GameCanvas.frameData[GameCanvas.frameIndex][0];
                                    this.loadWord(GameCanvas.frame2);
                                    GameCanvas.dialogStep = 1;
                                } else if (GameCanvas.dialogStep == 2) {
                                    this.clearScript();
                                }
                            } else {
                                this.runScript();
                            }
                            this.clearAllKeys();
                        } else {
                            this.checkTriggers();
                        }
                        this.updatePlayer();
                        if (GameCanvas.player.frameIndex != 32 && GameCanvas.state == 20 && GameCanvas.dialogState == 0) {
                            for (int i = 0; i < GameCanvas.mapObjects.length; ++i) {
                                this.updateByType(i);
                            }
                            if (GameCanvas.boss != null && GameCanvas.level == 5) {
                                this.moveChaser(GameCanvas.boss, -1);
                            } else if (GameCanvas.boss != null && GameCanvas.level == 8) {
                                if (GameCanvas.boss.flags > 0) {
                                    --GameCanvas.boss.flags;
                                    // Level 8 boss: extra[4] is its mode (1 or 2) and flags is a
                                    // cooldown in ticks. When the cooldown ends in mode 1, it
                                    // switches to mode 2 with a fresh cooldown of 5.
                                    if (GameCanvas.boss.flags <= 0 && GameCanvas.boss.extra[4] == 1) {
                                        GameCanvas.boss.extra[4] = 2;
                                        GameCanvas.boss.flags = 5;
                                    }
                                }
                                if (GameCanvas.boss.extra[4] == 2) {
                                    GameCanvas.boss.advance(1, true);
                                    // Height offset for the mode-2 boss, jittered around 60 every
                                    // tick.
                                    GameCanvas.boss.extra[10] = (byte) (60 + this.randomBetween(-5, 5));
                                    // After the cooldown, coming within 10 px of the player on
                                    // both axes switches the boss to mode 1. Otherwise it moves 3
                                    // px per axis toward the player each tick.
                                    if (GameCanvas.boss.flags <= 0 && Math.abs(GameCanvas.player.x - GameCanvas.boss.x) < 10 && Math.abs(GameCanvas.player.y - GameCanvas.boss.y) < 10) {
                                        GameCanvas.boss.flags = 5;
                                        GameCanvas.boss.extra[4] = 1;
                                    } else {
                                        final int n5 = 3;
                                        if (GameCanvas.boss.x >= GameCanvas.player.x) {
                                            GameCanvas.boss.x -= n5;
                                        } else {
                                            GameCanvas.boss.x += n5;
                                        }
                                        if (GameCanvas.boss.y >= GameCanvas.player.y) {
                                            GameCanvas.boss.y -= n5;
                                        } else {
                                            GameCanvas.boss.y += n5;
                                        }
                                    }
                                } else if (GameCanvas.boss.extra[4] == 1) {
                                    // In mode 1 the height offset falls 8 per tick, with a floor
                                    // of 5. Overlapping the player starts mirrorTimer at 50,
                                    // returns to mode 2 with a 30-tick cooldown, and shows a
                                    // sprite 20 px above the player.
                                    GameCanvas.boss.extra[10] -= 8;
                                    if (GameCanvas.boss.extra[10] < 5) {
                                        GameCanvas.boss.extra[10] = 5;
                                    }
                                    if (Math.abs(GameCanvas.player.x - GameCanvas.boss.x) < 16 && Math.abs(GameCanvas.player.y - GameCanvas.boss.y) < 16 && this.rectsOverlap(GameCanvas.player.x, GameCanvas.player.y, GameCanvas.player.getRangeLow(), GameCanvas.boss.x, GameCanvas.boss.y - GameCanvas.boss.extra[10], GameCanvas.boss.getRangeHigh())) {
                                        GameCanvas.mirrorTimer = 50;
                                        GameCanvas.boss.flags = 30;
                                        GameCanvas.boss.extra[4] = 2;
                                        GameCanvas.player.next = new Sprite(1);
                                        GameCanvas.player.next.setFrame(4, 9);
                                        GameCanvas.player.next.setPosition(GameCanvas.player.x, GameCanvas.player.y - 20);
                                    }
                                }
                            }
                            // The level is cleared only when every chest has reached state 2 or
                            // more. An empty chests array clears at once.
                            boolean b = true;
                            for (int j = 0; j < GameCanvas.chests.length; ++j) {
                                if (GameCanvas.chests[j][4] < 2) {
                                    b = false;
                                    break;
                                }
                            }
                            if (b) {
                                GameCanvas.state = 21;
                                // flags has 9 entries, so the last level (8) has no next level to
                                // unlock.
                                if (GameCanvas.level < 8) {
                                    GameCanvas.flags[GameCanvas.level + 1] = true;
                                }
                                this.saveUnlocks();
                                // Frame 32 is the clear animation. The update block above skips
                                // world updates while the player shows it.
                                GameCanvas.player.setFrame(4, 32);
                            }
                        }
                        // Stops the rest of the play update once this tick has left state 20.
                        if (GameCanvas.state != 20) {
                            break;
                        }
                        // followers and chests are indexed together, so chests needs at least as
                        // many rows as followers. The loop stops as soon as a script becomes
                        // active.
                        for (int k = GameCanvas.followers.length - 1; k >= 0 && !GameCanvas.active; --k) {
                            // A part-6 effect with frame 1 plays once and is dropped when
                            // finished. If it belongs to the boss follower that is still part 6, a
                            // fixed message opens. messageWait false makes one key press close it.
                            if (GameCanvas.followers[k].next != null && GameCanvas.followers[k].next.partIndex == 6) {
                                if (GameCanvas.followers[k].next.kind == 4 && GameCanvas.followers[k].next.frameIndex == 1) {
                                    if (GameCanvas.followers[k].next.finished) {
                                        GameCanvas.followers[k].next = null;
                                        if (k == GameCanvas.bossIndex && GameCanvas.followers[k].partIndex == 6) {
                                            GameCanvas.dialogState = 1;
                                            GameCanvas.inputChar = 'Z';
                                            GameCanvas.messageWait = false;
                                            GameCanvas.layoutReady = false;
                                            GameCanvas.dialogText.delete(0, GameCanvas.dialogText.length()).append("\u8be5\u6b7b\u7684\u7334\u5b50\uff0c\u4ee5\u4e3a\u6211\u4e0d\u77e5\u9053\u5417\uff0c\u770b\u6211\u627e\u5230\u5e08\u7236\u597d\u597d\u5904\u7f5a\u4f60");
                                        }
                                    } else {
                                        GameCanvas.followers[k].next.advance(1, false);
                                    }
                                }
                            }
                            // Level 2 alarm: every 80 frames, the alarmed boss follower turns into
                            // part 6 and spawns an effect at the player position minus the current
                            // offsets.
                            if (GameCanvas.level == 2 && GameCanvas.alarmed && GameCanvas.bossIndex == GameCanvas.activeFollower && GameCanvas.activeFollower == k && GameCanvas.frame % 80 == 0 && GameCanvas.followers[k].partIndex != 6) {
                                GameCanvas.followers[k].partIndex = 6;
                                GameCanvas.followers[k].data = GameCanvas.sprites[GameCanvas.followers[GameCanvas.bossIndex].partIndex];
                                GameCanvas.followers[k].setFrame(2, 6);
                                GameCanvas.followers[GameCanvas.bossIndex].next = new Sprite(6);
                                GameCanvas.followers[GameCanvas.bossIndex].next.setFrame(4, 1);
                                GameCanvas.followers[GameCanvas.bossIndex].next.setPosition(GameCanvas.player.x - GameCanvas.offsetX, GameCanvas.player.y - GameCanvas.offsetY);
                            }
                            // Chest state 1 counts the follower's flags down. At zero the chest
                            // returns to state 0 and the follower goes back to its tile centre,
                            // with [3] as column and [2] as row. For row 2, column 5, that is (88,
                            // 40).
                            if (GameCanvas.chests[k][4] == 1) {
                                --GameCanvas.followers[k].flags;
                                if (GameCanvas.followers[k].flags <= 0) {
                                    GameCanvas.chests[k][4] = 0;
                                    GameCanvas.followers[k].flags = 0;
                                    final int n7 = GameCanvas.chests[k][2] * 16 + 8;
                                    final int n8 = GameCanvas.chests[k][3] * 16 + 8;
                                    GameCanvas.followers[k].setPosition(n8, n7);
                                }
                            } else if (GameCanvas.chests[k][4] == 3) {
                                GameCanvas.followers[k].advance(1, true);
                            }
                        }
                        if (GameCanvas.grid != null) {
                            for (int l = GameCanvas.grid.length - 1; l >= 0 && GameCanvas.dialogState == 0; --l) {
                                // grid entries: [5] is a timer, [6] == 2 marks a fall that moves
                                // [3] down by 1 and [4] up by 4 each tick. When the timer ends,
                                // the entry drops two rows only below row 21 and only if the cell
                                // two rows down is under 10. Then it resets with a 10-tick timer.
                                if (GameCanvas.grid[l][5] > 0) {
                                    --GameCanvas.grid[l][5];
                                    if (GameCanvas.grid[l][6] == 2) {
                                        --GameCanvas.grid[l][3];
                                        GameCanvas.grid[l][4] += 4;
                                        if (GameCanvas.grid[l][5] == 0) {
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
                        // Player tile, computed once before the actor loop. Positions are pixels
                        // with 16-px tiles.
                        final int y = GameCanvas.player.y / 16;
                        final int x = GameCanvas.player.x / 16;
                        for (int index = 0; index < GameCanvas.actors.size(); ++index) {
                            final Sprite sprite12 = (Sprite) GameCanvas.actors.elementAt(index);
                            // Part-7 actors at frame 1 wander: every 5th frame their step is
                            // random in -1..1 instead of 1.
                            if (sprite12.partIndex == 7 && sprite12.frameIndex == 1) {
                                int n13 = 1;
                                if (GameCanvas.frame % 5 == 0) {
                                    n13 = this.randomBetween(-1, 1);
                                }
                                sprite12.advance(n13, true);
                            } else {
                                sprite12.advance(1, true);
                            }
                            // Counts consecutive ticks the player stands inside a part-7 actor
                            // (frame 2 or more) on a cell whose blockMap value is 0. After more
                            // than 30 ticks (about 3 s at 100 ms per tick), the actor is removed.
                            if (GameCanvas.dialogState == 0 && sprite12.partIndex == 7 && sprite12.frameIndex >= 2) {
                                if (GameCanvas.blockMap[y][x] == 0 && this.pointInRect(GameCanvas.player.x, GameCanvas.player.y, sprite12.x, sprite12.y, sprite12.getRangeLow())) {
                                    ++sprite12.flags;
                                } else {
                                    sprite12.flags = 0;
                                }
                                if (sprite12.flags > 30) {
                                    GameCanvas.actors.removeElement(sprite12);
                                }
                            }
                        }
                        break;
                    }
                    case 21: {
                        // Waits for the clear animation to finish before switching the player to
                        // frame 24.
                        if (GameCanvas.player.frameIndex == 32) {
                            if (GameCanvas.player.finished) {
                                GameCanvas.player.setFrame(4, 24);
                                GameCanvas.fadeStep = 0;
                                break;
                            }
                            GameCanvas.player.advance(1, false);
                            break;
                        }
                        ++GameCanvas.fadeStep;
                        // Cycles fadeStep through 0..18. At 19, 135 - 57 falls below 80 and the
                        // value resets.
                        if (135 - GameCanvas.fadeStep * 3 < 80) {
                            GameCanvas.fadeStep = 0;
                        }
                        if (this.getKeyState((byte) 5) == 1) {
                            // After a key press, levels below 9 go to the stage intro (state 5),
                            // and a level past 9 returns to the main menu.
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
                    case 25: {
                        if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.state = GameCanvas.prevState;
                            if (GameCanvas.nextTrack != -1) {
                                this.setNextTrack(GameCanvas.nextTrack, GameCanvas.nextFade);
                            }
                        }
                        break;
                    }
                    case 22: {
                        // A nonnegative targetIndex means a capture animation is still running.
                        // The retry prompt below is handled only after targetIndex is set back to
                        // -1.
                        if (GameCanvas.targetIndex >= 0) {
                            // Levels 0-2 and 6 and above: the effect counts down its flags and
                            // animates every other frame.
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
                                // Levels 3-5: a part-9 effect at frame 21 plays once to the end.
                                // Any other effect just counts down.
                                if (GameCanvas.player.next.partIndex == 9 && GameCanvas.player.next.kind == 4 && GameCanvas.player.next.frameIndex == 21) {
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
                                GameCanvas.targetIndex = -1;
                                break;
                            }
                        } else {
                            // fadeStep wraps after 166 in steps of 2.
                            GameCanvas.fadeStep += 2;
                            if (GameCanvas.fadeStep > 166) {
                                GameCanvas.fadeStep = 0;
                            }
                            if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                                // A stored record restarts at the door tile and rebuilds the map
                                // objects. Without a record, the whole stage is loaded again.
                                if (this.loadRecord()) {
                                    GameCanvas.player.setFrame(4, 24);
                                    GameCanvas.player.setPosition(16 * GameCanvas.doorPos[1] + 8, 16 * GameCanvas.doorPos[0] + 8);
                                    GameCanvas.player.next = null;
                                    GameCanvas.baseY = 72;
                                    GameCanvas.counter = GameCanvas.baseY;
                                    GameCanvas.backBuffer = null;
                                    GameCanvas.boss = null;
                                    GameCanvas.mirrorTimer = 0;
                                    if (GameCanvas.activeFollower >= 0) {
                                        GameCanvas.activeFollower = -1;
                                    }
                                    final int length = GameCanvas.levelData[GameCanvas.level].length;
                                    if (length > 0) {
                                        GameCanvas.mapObjects = new Sprite[length];
                                        for (int n16 = 0; n16 < length; ++n16) {
                                            // levelData entries are [type, ?, frame, ?, row,
                                            // column]. Only types 0-7 create a sprite, so any
                                            // other type leaves the slot null before the setFrame
                                            // call.
                                            switch (GameCanvas.levelData[GameCanvas.level][n16][0]) {
                                                case 0: {
                                                    GameCanvas.mapObjects[n16] = new Sprite(5);
                                                    break;
                                                }
                                                case 1: {
                                                    GameCanvas.mapObjects[n16] = new Sprite(14);
                                                    break;
                                                }
                                                case 2:
                                                case 3: {
                                                    GameCanvas.mapObjects[n16] = new Sprite(15);
                                                    break;
                                                }
                                                case 4:
                                                case 5:
                                                case 6: {
                                                    GameCanvas.mapObjects[n16] = new Sprite(9);
                                                    break;
                                                }
                                                case 7: {
                                                    GameCanvas.mapObjects[n16] = new Sprite(12);
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            GameCanvas.mapObjects[n16].setFrame(4, GameCanvas.levelData[GameCanvas.level][n16][2]);
                                            // Makes the object's animation cycle back to its
                                            // starting frame.
                                            GameCanvas.mapObjects[n16].cycleToFrame = GameCanvas.mapObjects[n16].frameIndex;
                                            final int n17 = GameCanvas.levelData[GameCanvas.level][n16][4] * 16 + 8;
                                            final int n18 = GameCanvas.levelData[GameCanvas.level][n16][5] * 16 + 8;
                                            GameCanvas.mapObjects[n16].setPosition(n18, n17);
                                            this.updateSprite(n16, true);
                                        }
                                    }
                                    this.drawMap(GameCanvas.level, GameCanvas.player.x, GameCanvas.player.y);
                                } else {
                                    this.loadStage(GameCanvas.level, false);
                                }
                                GameCanvas.state = 20;
                                break;
                            } else if (this.getKeyState((byte) 13) == 1) {
                                GameCanvas.state = 6;
                                GameCanvas.cursor = 0;
                                GameCanvas.returnToMenu = false;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    case 7:
                    case 8: {
                        // pageIndex runs from 0 to lives, which serves as the last page index
                        // here.
                        if (this.getKeyState((byte) 8) == 1 && GameCanvas.pageIndex < GameCanvas.lives) {
                            ++GameCanvas.pageIndex;
                        }
                        if (this.getKeyState((byte) 2) == 1 && GameCanvas.pageIndex > 0) {
                            --GameCanvas.pageIndex;
                        }
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.state = 6;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.musicEnabled = true;
                            GameCanvas.state = 4;
                            GameCanvas.cursor = 0;
                            break;
                        } else if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.musicEnabled = false;
                            GameCanvas.state = 4;
                            GameCanvas.cursor = 0;
                            break;
                        } else {
                            break;
                        }
                    }
                    case 10: {
                        if (this.getKeyState((byte) 2) == 1) {
                            --GameCanvas.cursor;
                            if (GameCanvas.cursor < 0) {
                                // The pause menu cursor wraps over its three items.
                                GameCanvas.cursor = (byte) (GameCanvas.pauseMenuItems.length - 1);
                            }
                        }
                        if (this.getKeyState((byte) 8) == 1) {
                            ++GameCanvas.cursor;
                            if (GameCanvas.cursor >= GameCanvas.pauseMenuItems.length) {
                                GameCanvas.cursor = 0;
                            }
                        }
                        if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                            switch (GameCanvas.cursor) {
                                case 0: {
                                    GameCanvas.state = 20;
                                    break;
                                }
                                case 1: {
                                    // returnToMenu lets key 13 in the main menu return to this
                                    // pause menu.
                                    GameCanvas.returnToMenu = true;
                                    GameCanvas.state = 6;
                                    GameCanvas.cursor = 0;
                                    break;
                                }
                                case 2: {
                                    // Setting running ends the main loop, which then quits.
                                    GameCanvas.running = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        if (this.getKeyState((byte) 13) == 1) {
                            GameCanvas.state = 20;
                            break;
                        }
                        break;
                    }
                    case 9: {
                        boolean b3 = false;
                        if (this.getKeyState((byte) 12) == 1) {
                            GameCanvas.state = 6;
                            GameCanvas.cursor = 0;
                        } else if (this.getKeyState((byte) 2) == 1) {
                            --GameCanvas.cursor;
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = 1;
                            }
                        } else if (this.getKeyState((byte) 8) == 1) {
                            ++GameCanvas.cursor;
                            if (GameCanvas.cursor > 1) {
                                GameCanvas.cursor = 0;
                            }
                        } else if (this.getKeyState((byte) 4) == 1) {
                            if (GameCanvas.cursor == 0) {
                                GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                            } else {
                                b3 = true;
                                // Volume moves in steps of 10 and is either 0 or 20-100. From 20,
                                // one step down gives 0. From 0, one step up gives 20.
                                GameCanvas.volume -= 10;
                                if (GameCanvas.volume < 15) {
                                    GameCanvas.volume = 0;
                                }
                            }
                        } else if (this.getKeyState((byte) 6) == 1) {
                            if (GameCanvas.cursor == 0) {
                                GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
                            } else {
                                b3 = true;
                                GameCanvas.volume += 10;
                                if (GameCanvas.volume > 100) {
                                    GameCanvas.volume = 100;
                                }
                                if (GameCanvas.volume < 15) {
                                    GameCanvas.volume = 20;
                                }
                            }
                        }
                        if (GameCanvas.musicEnabled) {
                            // A volume change is applied at once only while the current track is
                            // playing. Otherwise the next start uses it.
                            if (GameCanvas.currentTrack != -1 && b3 && GameCanvas.players[GameCanvas.currentTrack].getState() == 400) {
                                ((VolumeControl) ((Controllable) GameCanvas.players[GameCanvas.currentTrack]).getControl("VolumeControl")).setLevel(GameCanvas.volume);
                            }
                            break;
                        }
                        // With music off, stopMusic runs every tick this screen is open.
                        this.stopMusic();
                        break;
                    }
                    case 26: {
                        if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                            // Nine levels form a 3x3 grid. Moves go ±3 for up and down and ±1
                            // sideways, and only onto unlocked levels. A sideways move can cross a
                            // row end, as from 3 to 2.
                            if (GameCanvas.flags[GameCanvas.cursor]) {
                                // Starting any level clears these per-run flags, as a new game
                                // does.
                                GameCanvas.hasJade = false;
                                GameCanvas.bossDefeated = false;
                                GameCanvas.alarmed2 = false;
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
                        } else if (this.getKeyState((byte) 2) == 1 && GameCanvas.cursor - 3 >= 0 && GameCanvas.flags[GameCanvas.cursor - 3]) {
                            GameCanvas.cursor -= 3;
                            break;
                        } else if (this.getKeyState((byte) 8) == 1 && GameCanvas.cursor + 3 < 9 && GameCanvas.flags[GameCanvas.cursor + 3]) {
                            GameCanvas.cursor += 3;
                            break;
                        } else if (this.getKeyState((byte) 4) == 1 && GameCanvas.cursor - 1 >= 0 && GameCanvas.flags[GameCanvas.cursor - 1]) {
                            --GameCanvas.cursor;
                            break;
                        } else {
                            if (this.getKeyState((byte) 6) == 1 && GameCanvas.cursor + 1 < 9 && GameCanvas.flags[GameCanvas.cursor + 1]) {
                                ++GameCanvas.cursor;
                                break;
                            }
                            break;
                        }
                    }
                    case 6: {
                        if (this.getKeyState((byte) 2) == 1) {
                            --GameCanvas.cursor;
                            if (GameCanvas.cursor < 0) {
                                GameCanvas.cursor = (byte) (GameCanvas.mainMenuItems.length - 1);
                            }
                        }
                        if (this.getKeyState((byte) 8) == 1) {
                            ++GameCanvas.cursor;
                            if (GameCanvas.cursor >= GameCanvas.mainMenuItems.length) {
                                GameCanvas.cursor = 0;
                            }
                        }
                        if (this.getKeyState((byte) 5) == 1 || this.getKeyState((byte) 12) == 1) {
                            switch (GameCanvas.cursor) {
                                case 0: {
                                    GameCanvas.hasJade = false;
                                    GameCanvas.bossDefeated = false;
                                    GameCanvas.alarmed2 = false;
                                    GameCanvas.level = 0;
                                    GameCanvas.fadeStep = 0;
                                    GameCanvas.state = 5;
                                    break;
                                }
                                case 1: {
                                    GameCanvas.state = 26;
                                    GameCanvas.cursor = 0;
                                    break;
                                }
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
                                case 4: {
                                    GameCanvas.layoutReady = false;
                                    GameCanvas.state = 8;
                                    break;
                                }
                                case 5: {
                                    GameCanvas.running = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // Key 13 goes back to the pause menu only when the menu was opened from
                        // it.
                        if (GameCanvas.returnToMenu && this.getKeyState((byte) 13) == 1) {
                            GameCanvas.state = 10;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.isAnyPressed()) {
                            // Leaving the title screen frees images[2].
                            GameCanvas.images[2] = null;
                            GameCanvas.state = 6;
                            GameCanvas.cursor = 0;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // Only levels 0, 3 and 6 show an intro. It advances on its own for 5
                        // ticks, then one step per key 5 press, and loads at 7 (6 for level 6).
                        // That takes two presses for levels 0 and 3 and one for level 6.
                        if (GameCanvas.level != 0 && GameCanvas.level != 3 && GameCanvas.level != 6) {
                            this.loadStage(GameCanvas.level, true);
                            GameCanvas.state = 20;
                            break;
                        }
                        if (GameCanvas.fadeStep < 5) {
                            ++GameCanvas.fadeStep;
                        } else if (this.getKeyState((byte) 5) == 1) {
                            ++GameCanvas.fadeStep;
                        }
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
                if (state != GameCanvas.state && state != 25 && GameCanvas.state != 25) {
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
                this.endFrame();
                this.repaint();
                this.serviceRepaints();
                // Paces the loop at one tick per 100 ms. A tick that overruns starts the next at
                // once, without any catch-up.
                final long n19 = System.currentTimeMillis() - currentTimeMillis;
                if (n19 >= 100L) {
                    continue;
                }
                Thread.sleep(100L - n19);
            }
            Game.instance.quit();
        } catch (InterruptedException ex3) {
            System.out.println("Run ERROR: " + ex3.getMessage());
        }
    }

}
