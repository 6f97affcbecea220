/*
 * Calls GameCanvas stage rules directly on the stage a new game loads, reading and setting game
 * fields by name through GameDriver. The tests cover movement against walls, the map window,
 * followers going home, overlap tests, sight cones, path modes, triggers and saved progress. All
 * tests share one game, player and set of arrays from the class setup, so the tests that swap
 * level data, map objects or triggers restore them in finally blocks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 0 loaded, then suspended so the loop leaves the state to these calls. */
public class StageRulesTest {

    private static GameCanvas game;
    private static Sprite player;

    @BeforeClass
    public static void stageZeroSuspended() throws Exception {
        GameDriver.newGame();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(25, 1000);
        game = Game.screen;
        player = GameDriver.player();
    }

    @Test
    public void moveActorSnapsPastACornerAndStopsAtAWall() throws Exception {
        // Walls stand at rows 20 and 21 of column 11: moving up with the left corner on the wall
        // snaps the player clear of it.
        GameDriver.set("offsetX", 0);
        GameDriver.set("offsetY", -3);
        // y = 21 * 16 + 8 = 344 is the centre of row 21; direction 2 with step 4 takes it up to
        // 340, and the snap moves x from 195 to 199.
        player.setPosition(195, 21 * 16 + 8);
        assertTrue(game.moveActor(player, 2, 4, (byte) -1));
        assertEquals(199, player.x);
        assertEquals(340, player.y);

        // From x 200, a 4 px step left reaches 196, still in column 12 (192 to 207). With offsetX
        // -7 the tested point lies at 189 instead, inside wall column 11, so the move fails and x
        // stays 200.
        GameDriver.set("offsetX", -7);
        GameDriver.set("offsetY", 0);
        player.setPosition(200, 21 * 16 + 8);
        assertFalse(game.moveActor(player, 4, 4, (byte) -1));
        assertEquals(200, player.x);
        assertTrue(game.moveActor(player, 6, 4, (byte) -1));
        assertEquals(204, player.x);
        // A follower tests only its centre tile.
        Sprite f = new Sprite(3);
        // x = 12 * 16 + 2 = 194. A 2 px step left leaves the centre at 192, still column 12, so it
        // succeeds; the next would reach 190 in wall column 11, so it fails; a step of 0 succeeds.
        f.setPosition(12 * 16 + 2, 21 * 16 + 8);
        assertTrue(game.moveActor(f, 4, 2, (byte) 0));
        assertFalse(game.moveActor(f, 4, 2, (byte) 0));
        assertTrue(game.moveActor(f, 4, 0, (byte) 0));
    }

    @Test
    public void drawMapClampsTheWindowToTheStage() throws Exception {
        game.drawMap(0, 8, 8);
        assertEquals(0, GameDriver.number("viewRow"));
        assertEquals(0, GameDriver.number("viewCol"));
        assertEquals(0, GameDriver.number("scrollX"));
        assertEquals(0, GameDriver.number("scrollY"));
        // Near the far corner the window is clamped: 23 - 15 and 22 - 13 leave it flush with the
        // stage's last row and column, and -32 in both scrolls starts the drawing two tiles back.
        game.drawMap(0, 21 * 16 + 8, 22 * 16 + 8);
        assertEquals(23 - 15, GameDriver.number("viewRow"));
        assertEquals(22 - 13, GameDriver.number("viewCol"));
        assertEquals(-32, GameDriver.number("scrollX"));
        assertEquals(-32, GameDriver.number("scrollY"));
        // For the point (176, 176) the window is not clamped: viewCol * 16 - scrollX = 5 * 16 + 8
        // = 88 and viewRow * 16 - scrollY = 4 * 16 + 8 = 72 give its start in pixels.
        game.drawMap(0, 176, 176);
        assertEquals(4, GameDriver.number("viewRow"));
        assertEquals(5, GameDriver.number("viewCol"));
        assertEquals(-8, GameDriver.number("scrollX"));
        assertEquals(-8, GameDriver.number("scrollY"));
    }

    @Test
    public void updateFollowersCountsWhoIsStillOut() throws Exception {
        byte[][] chests = (byte[][]) GameDriver.get("chests");
        byte[] door = (byte[]) GameDriver.get("doorPos");
        GameDriver.set("offsetX", 0);
        GameDriver.set("offsetY", 3);

        // Set down away from home: the follower walks home later, and the first time a script
        // starts.
        GameDriver.set("dropScriptShown", false);
        player.setPosition(5 * 16 + 8, 5 * 16 + 5);
        GameDriver.set("activeFollower", 1);
        game.updateFollowers(true);
        assertEquals(1, chests[1][4]);
        assertEquals(40, ((Sprite[]) GameDriver.get("followers"))[1].flags);
        assertEquals(2, GameDriver.get("scriptId"));
        assertEquals(-1, GameDriver.get("activeFollower"));
        game.clearScript();

        player.setPosition(door[1] * 16 + 8, door[0] * 16 + 5);
        GameDriver.set("activeFollower", 0);
        game.updateFollowers(false);
        // Follower 0, set down on the door, reaches 2, which leaves followers 1 and 2 out; the
        // dialog text starts with a fixed prefix followed by that count, 2.
        assertEquals(2, chests[0][4]);
        assertTrue(GameDriver.get("dialogText").toString().startsWith("\u8fd8\u6709" + 2));
        GameDriver.set("dialogState", (byte) 0);

        // With follower 1 marked 2 by hand and follower 2 set down at the door, all three are
        // home, so no count is shown and dialogState stays at the 0 set above.
        chests[1][4] = 2;
        GameDriver.set("activeFollower", 2);
        game.updateFollowers(false);
        assertEquals(2, chests[2][4]);
        assertEquals(0, GameDriver.number("dialogState"));
    }

    @Test
    public void rectsOverlapCountsTouchingEdgesAndPointInRectExcludesThem() {
        byte[] box = {-6, -6, 12, 12};
        // box spans -6 to 6 about its origin. At 12 apart the edges meet at 6 and count as
        // overlap; at 13 apart they leave a 1 px gap. The same holds vertically at -12.
        assertTrue(game.rectsOverlap(0, 0, box, 12, 0, box));
        assertFalse(game.rectsOverlap(0, 0, box, 13, 0, box));
        assertTrue(game.rectsOverlap(0, 0, box, 0, -12, box));
        assertFalse(game.rectsOverlap(0, 0, box, 0, 0, new byte[] {0, 0, 0, 12}));
        assertTrue(game.pointInRect(5, 5, 0, 0, box));
        // 6 is the right edge and -6 the top edge: pointInRect treats points on them as outside,
        // though rectsOverlap counts touching edges.
        assertFalse(game.pointInRect(6, 0, 0, 0, box));
        assertFalse(game.pointInRect(0, -6, 0, 0, box));
    }

    @Test
    public void hitsRectSeesALineLeaveByEitherSide() {
        // Lines from inside a 16x16 rectangle at the origin; one wholly inside crosses no edge.
        assertTrue(game.hitsRect(8, 8, 30, 8, 0, 0, 16, 16));
        assertTrue(game.hitsRect(8, 8, -14, 8, 0, 0, 16, 16));
        assertFalse(game.hitsRect(8, 8, 12, 12, 0, 0, 16, 16));
    }

    @Test
    public void canMoveSeesAlongTheConeButNotThroughSightBlocks() throws Exception {
        // Stage 0 has a sight-blocking tile at row 19, column 17.
        int x = 15 * 16 + 8, y = 19 * 16 + 8;
        player.setPosition(16 * 16 + 8, y);
        // The watcher is at column 15 and the player one tile right, at column 16. Facing 2 sees
        // the player and facing 1 does not. With the player at column 18, the block at column 17
        // hides it.
        assertTrue(game.canMove(x, y, 2, (byte) 0));
        assertFalse(game.canMove(x, y, 1, (byte) 0));
        player.setPosition(18 * 16 + 8, y);
        assertFalse(game.canMove(x, y, 2, (byte) 0));
        // In the open: reach 60 along the facing (80 for type 3), widening to 24 across it.
        x = 5 * 16 + 8;
        y = 6 * 16 + 8;
        player.setPosition(x + 48, y);
        // With the player 48 px along the facing, 18 px across is still inside the cone and 20 px
        // is outside.
        assertFalse(game.canMove(x, y + 20, 2, (byte) 0));
        assertTrue(game.canMove(x, y + 18, 2, (byte) 0));
        player.setPosition(x + 70, y);
        assertFalse(game.canMove(x, y, 2, (byte) 0));
        assertTrue(game.canMove(x, y, 2, (byte) 3));
    }

    @Test
    public void updateSpriteFollowsEachPathMode() throws Exception {
        byte[][][] levelData = (byte[][][]) GameDriver.get("levelData");
        byte[][] rows = levelData[0];
        Sprite[] objects = (Sprite[]) GameDriver.get("mapObjects");
        Sprite s = new Sprite(5);
        s.setFrame(4, 0);
        GameDriver.set("mapObjects", new Sprite[] {s});
        try {
            // 0: turns on the spot once each wait is over.
            levelData[0] = new byte[][] {{0, 0, 0, 1, 2, 2}};
            s.setPosition(2 * 16 + 8, 2 * 16 + 8);
            game.updateSprite(0, true);
            assertEquals(10, s.flags);
            s.flags = 0;
            game.updateSprite(0, false);
            assertEquals(1, s.elapsed);
            assertEquals(10, s.flags);

            // 1: there and back along (2,2) (2,5) (2,8).
            levelData[0] = new byte[][] {{0, 1, 0, 1, 2, 2, 2, 5, 2, 8}};
            game.updateSprite(0, true);
            s.setPosition(5 * 16 + 8, 2 * 16 + 8);
            game.updateSprite(0, false);
            // extra[0..1] hold the point just reached and extra[2..3] the next one: at (2, 5) the
            // sprite heads on to (2, 8), and at (2, 8) back to (2, 5).
            assertArrayEquals(new byte[] {2, 5, 2, 8}, java.util.Arrays.copyOf(s.extra, 4));
            assertEquals(1, s.flags);
            s.flags = 0;
            s.setPosition(8 * 16 + 8, 2 * 16 + 8);
            game.updateSprite(0, false);
            assertArrayEquals(new byte[] {2, 8, 2, 5}, java.util.Arrays.copyOf(s.extra, 4));

            // 2: from its spot, on to a neighbour of the spot at random.
            levelData[0] = new byte[][] {{0, 2, 0, 1, 2, 5, 2, 2, 2, 5, 2, 8}};
            game.updateSprite(0, true);
            s.setPosition(5 * 16 + 8, 2 * 16 + 8);
            game.updateSprite(0, false);
            assertEquals(2, s.extra[2]);
            assertTrue(s.extra[3] == 2 || s.extra[3] == 8);

            // 3: a loop, the last point leading back to the first.
            levelData[0] = new byte[][] {{0, 3, 0, 0, 2, 2, 2, 8, 6, 8}};
            game.updateSprite(0, true);
            s.extra[4] = 0;
            s.setPosition(8 * 16 + 8, 2 * 16 + 8);
            game.updateSprite(0, false);
            assertArrayEquals(new byte[] {2, 8, 6, 8}, java.util.Arrays.copyOf(s.extra, 4));
            assertEquals(3, s.elapsed);
            s.setPosition(8 * 16 + 8, 6 * 16 + 8);
            game.updateSprite(0, false);
            assertArrayEquals(new byte[] {6, 8, 2, 2}, java.util.Arrays.copyOf(s.extra, 4));

            // 4: one way; the last point waits, takes [2] as its frame and starts over.
            levelData[0] = new byte[][] {{0, 4, 7, 1, 2, 2, 2, 8, 6, 8}};
            game.updateSprite(0, true);
            s.setPosition(8 * 16 + 8, 2 * 16 + 8);
            game.updateSprite(0, false);
            assertArrayEquals(new byte[] {2, 8, 6, 8}, java.util.Arrays.copyOf(s.extra, 4));
            s.setPosition(8 * 16 + 8, 6 * 16 + 8);
            game.updateSprite(0, false);
            assertEquals(7, s.elapsed);
            assertEquals(10, s.flags);
            // After the last point, elapsed takes 7 from [2], and the sprite starts over from (2,
            // 2) towards (2, 8), with 1 in extra[4].
            assertArrayEquals(new byte[] {2, 2, 2, 8, 1}, java.util.Arrays.copyOf(s.extra, 5));
        } finally {
            levelData[0] = rows;
            GameDriver.set("mapObjects", objects);
        }
    }

    @Test
    public void checkTriggersCountsUsesAndSwitchesGroups() throws Exception {
        byte[][] kept = (byte[][]) GameDriver.get("triggers");
        byte[][] t = new byte[6][];
        for (int i = 0; i < 6; i++) {
            // one tile each along row 2; uses 1, any pose but the item ones, dialog script 0
            t[i] = new byte[] {2, (byte) (2 * i), 1, 1, 1, 1, 1, 0};
        }
        // t[4] starts with [5] at 0 and t[5] with [4] at 0. The checks below treat [4] as a
        // trigger's on flag and [5] as its uses left.
        t[4][5] = 0;
        t[5][4] = 0;
        GameDriver.set("triggers", t);
        GameDriver.set("offsetX", 0);
        GameDriver.set("offsetY", 0);
        player.setFrame(4, 24);
        GameDriver.set("level", 2);
        GameDriver.set("bossIndex", -1);
        try {
            player.setPosition(4 * 16 + 8, 2 * 16 + 8);
            game.checkTriggers();
            // The player on column 4 fires t[2]. Its one use is spent ([5] becomes 0), and t[0] to
            // t[2] are switched off together, while t[3] still fires below. On level 2, bossIndex
            // is set to 0 or 1.
            assertEquals(0, t[0][4] + t[1][4] + t[2][4]);
            assertEquals(0, t[2][5]);
            int boss = (Integer) GameDriver.get("bossIndex");
            assertTrue(boss == 0 || boss == 1);
            assertTrue((Boolean) GameDriver.get("scriptActive"));
            game.clearScript();

            player.setPosition(6 * 16 + 8, 2 * 16 + 8);
            game.checkTriggers();
            // Firing t[3] switches t[4] off and switches t[5], which was off until now, on: the
            // next group takes over.
            assertEquals(0, t[4][4]);
            assertEquals(1, t[5][4]);
            game.clearScript();

            // A use count of 0 never runs out; pose 2 wants the boss carried.
            t[4][4] = 1;
            GameDriver.set("level", 0);
            player.setPosition(8 * 16 + 8, 2 * 16 + 8);
            game.checkTriggers();
            game.clearScript();
            game.checkTriggers();
            assertEquals(1, t[4][4]);
            game.clearScript();
            t[5][6] = 2;
            t[5][4] = 1;
            player.setPosition(10 * 16 + 8, 2 * 16 + 8);
            game.checkTriggers();
            assertFalse((Boolean) GameDriver.get("scriptActive"));

            // On stages 6 and 7 one trigger turns all of them off.
            GameDriver.set("level", 6);
            player.setPosition(8 * 16 + 8, 2 * 16 + 8);
            game.checkTriggers();
            for (byte[] row : t) {
                assertEquals(0, row[4]);
            }
            game.clearScript();
        } finally {
            GameDriver.set("triggers", kept);
            GameDriver.set("level", 0);
        }
    }

    @Test
    public void saveProgressWritesWhatLoadRecordReadsBack() throws Exception {
        byte[][] chests = (byte[][]) GameDriver.get("chests");
        byte[][] grid = (byte[][]) GameDriver.get("grid");
        byte[][] triggers = (byte[][]) GameDriver.get("triggers");
        Sprite[] followers = (Sprite[]) GameDriver.get("followers");
        chests[1][4] = 2;
        grid[2][6] = 3;
        triggers[0][5] = 0;
        GameDriver.set("activeItem", 1);
        followers[2].setPosition(40, 56);
        followers[2].setFrame(2, 5);
        // The chest, grid, trigger and item values are then changed in memory, so their asserts
        // pass only if loadRecord reads the saved ones back.
        game.saveProgress();

        chests[1][4] = 0;
        grid[2][6] = 0;
        triggers[0][5] = 1;
        GameDriver.set("activeItem", -1);
        assertTrue(game.loadRecord());
        assertEquals(2, chests[1][4]);
        assertEquals(3, grid[2][6]);
        assertEquals(0, triggers[0][5]);
        assertEquals(1, GameDriver.get("activeItem"));
        Sprite back = ((Sprite[]) GameDriver.get("followers"))[2];
        assertEquals(40, back.x);
        assertEquals(56, back.y);
        assertEquals(5, back.frameIndex);

        // Starting a stage leaves a record too short to read.
        game.saveRecord();
        assertFalse(game.loadRecord());
    }

    @Test
    public void aChaserSlipsOnAPeel() throws Exception {
        byte[][] grid = (byte[][]) GameDriver.get("grid");
        grid[2][5] = 0;
        grid[2][6] = 0;
        Sprite chaser = new Sprite(5);
        chaser.setFrame(4, 1);
        chaser.allocateExtra(5);
        // The step is repeated from the same spot until extra[4] reads 4, for at most 100 tries,
        // since a single step need not bring the slip.
        for (int i = 0; i < 100 && chaser.extra[4] != 4; i++) {
            chaser.setPosition(grid[2][2] * 16 + 12, grid[2][1] * 16 + 8);
            game.moveActor(chaser, 4, 3, (byte) 0);
        }
        assertEquals(4, chaser.extra[4]);
        assertEquals(4, chaser.flags);
        assertEquals(11, chaser.next.frameIndex);
    }
}
