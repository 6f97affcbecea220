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

    private static int intField(String name) throws Exception {
        return (Integer) GameDriver.get(name);
    }

    @Test
    public void moveActorSnapsPastACornerAndStopsAtAWall() throws Exception {
        // Walls stand at rows 20 and 21 of column 11: moving up with the left corner on the wall
        // snaps the player clear of it.
        GameDriver.set("offsetX", 0);
        GameDriver.set("offsetY", -3);
        player.setPosition(195, 21 * 16 + 8);
        assertTrue(game.moveActor(player, 2, 4, (byte) -1));
        assertEquals(199, player.x);
        assertEquals(340, player.y);

        GameDriver.set("offsetX", -7);
        GameDriver.set("offsetY", 0);
        player.setPosition(200, 21 * 16 + 8);
        assertFalse(game.moveActor(player, 4, 4, (byte) -1));
        assertEquals(200, player.x);
        assertTrue(game.moveActor(player, 6, 4, (byte) -1));
        assertEquals(204, player.x);
        // A follower tests only its centre tile.
        Sprite f = new Sprite(3);
        f.setPosition(12 * 16 + 2, 21 * 16 + 8);
        assertTrue(game.moveActor(f, 4, 2, (byte) 0));
        assertFalse(game.moveActor(f, 4, 2, (byte) 0));
        assertTrue(game.moveActor(f, 4, 0, (byte) 0));
    }

    @Test
    public void drawMapClampsTheWindowToTheStage() throws Exception {
        game.drawMap(0, 8, 8);
        assertEquals(0, intField("cursorRow"));
        assertEquals(0, intField("cursorCol"));
        assertEquals(0, intField("scrollX"));
        assertEquals(0, intField("scrollY"));
        game.drawMap(0, 21 * 16 + 8, 22 * 16 + 8);
        assertEquals(23 - 15, intField("cursorRow"));
        assertEquals(22 - 13, intField("cursorCol"));
        assertEquals(-32, intField("scrollX"));
        assertEquals(-32, intField("scrollY"));
        game.drawMap(0, 176, 176);
        assertEquals(4, intField("cursorRow"));
        assertEquals(5, intField("cursorCol"));
        assertEquals(-8, intField("scrollX"));
        assertEquals(-8, intField("scrollY"));
    }

    @Test
    public void updateFollowersCountsWhoIsStillOut() throws Exception {
        byte[][] chests = (byte[][]) GameDriver.get("chests");
        byte[] door = (byte[]) GameDriver.get("doorPos");
        GameDriver.set("offsetX", 0);
        GameDriver.set("offsetY", 3);

        // Set down away from home: the follower walks home later, and the first time a script
        // starts.
        GameDriver.set("alarmed2", false);
        player.setPosition(5 * 16 + 8, 5 * 16 + 5);
        GameDriver.set("activeFollower", 1);
        game.updateFollowers(true);
        assertEquals(1, chests[1][4]);
        assertEquals(40, ((Sprite[]) GameDriver.get("followers"))[1].flags);
        assertEquals(2, GameDriver.get("mapIndex"));
        assertEquals(-1, GameDriver.get("activeFollower"));
        game.clearScript();

        player.setPosition(door[1] * 16 + 8, door[0] * 16 + 5);
        GameDriver.set("activeFollower", 0);
        game.updateFollowers(false);
        assertEquals(2, chests[0][4]);
        assertTrue(GameDriver.get("dialogText").toString().startsWith("\u8fd8\u6709" + 2));
        GameDriver.set("dialogState", (byte) 0);

        chests[1][4] = 2;
        GameDriver.set("activeFollower", 2);
        game.updateFollowers(false);
        assertEquals(2, chests[2][4]);
        assertEquals(0, ((Byte) GameDriver.get("dialogState")).intValue());
    }
}
