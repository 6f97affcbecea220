/*
 * Plays the boss stages 2, 5 and 8 through GameDriver, placing the player directly instead of
 * walking. Each stage first picks its boss by walking up from the door into a band of three
 * triggers; all three switch off, and bossIndex names one of followers 0 to 2. Stage 2 then
 * follows the reveal, the delivery that resets the followers, and the capture at the helper. Stage
 * 5 waits for a flying boss to catch the player, and stage 8 checks that left moves the player
 * right once the boss has acted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss stages; the player is put beside followers and at the tool rather than walked there. */
public class BossStageTest {

    private static void pickUp(Sprite player, int index) throws Exception {
        // Standing 10 px below the follower and pressing FIRE once is enough to pick it up; the
        // assert checks that it became the carried one.
        Sprite f = ((Sprite[]) GameDriver.get("followers"))[index];
        player.setPosition(f.x, f.y + 10);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(index, GameDriver.get("activeFollower"));
    }

    /** Walks out of the door into the band of three triggers that picks the boss. */
    private static int pickTheBoss(byte[][] triggers) throws Exception {
        // No boss is chosen before the triggers are crossed.
        assertEquals(-1, GameDriver.get("bossIndex"));
        // Up is held until any dialog opens, which marks the trigger firing.
        GameDriver.holdUntil(GameDriver.UP, () -> GameDriver.number("dialogState") != 0, 3000);
        // Flag byte 4 of all three band triggers must be 0 once one of them has fired.
        assertEquals(0, triggers[0][4] + triggers[1][4] + triggers[2][4]);
        int boss = (Integer) GameDriver.get("bossIndex");
        assertTrue(boss >= 0 && boss < 3);
        return boss;
    }

    @Test
    public void stageTwoRevealsRebuildsAndCapturesItsBoss() throws Exception {
        GameDriver.startStage(2);
        Sprite player = GameDriver.player();
        byte[][] triggers = (byte[][]) GameDriver.get("triggers");
        int boss = pickTheBoss(triggers);
        // The trigger's dialog pages line by line with 5.
        int line = ((Short) GameDriver.get("wordId")).intValue();
        GameDriver.press(GameDriver.FIRE);
        // Each FIRE advances wordId by exactly one.
        assertEquals(line + 1, ((Short) GameDriver.get("wordId")).intValue());
        GameDriver.closeDialogs();

        // Picking up the boss reveals it for a moment.
        pickUp(player, boss);
        Sprite[] followers = (Sprite[]) GameDriver.get("followers");
        GameDriver.waitFor(() -> GameDriver.number("dialogState") == 1, 1000);
        // While the reveal dialog is open the boss shows part 6 under script 5, and closing the
        // dialog puts part 3 back.
        assertEquals(6, followers[boss].partIndex);
        assertEquals(5, GameDriver.get("scriptId"));
        GameDriver.closeDialogs();
        assertEquals(3, followers[boss].partIndex);

        // Delivered at the door, it shows itself and every follower goes back to the start.
        byte[] door = (byte[]) GameDriver.get("doorPos");
        // Door coordinates are a row and a column of 16-px tiles, and times 16 plus 8 gives the
        // tile's centre, so column 4 becomes x 72.
        player.setPosition(door[1] * 16 + 8, door[0] * 16 + 8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> GameDriver.number("dialogState") == 1, 1000);
        assertEquals(10, GameDriver.get("scriptId"));
        GameDriver.closeDialogs();
        // A new followers array replaces the old one and every chest's byte 4 goes back to 0, the
        // stage's starting state.
        assertNotSame(followers, GameDriver.get("followers"));
        for (byte[] chest : (byte[][]) GameDriver.get("chests")) {
            assertEquals(0, chest[4]);
        }

        // The fourth trigger turns the fifth off and the sixth, the capture at the tool, on.
        player.setPosition(triggers[3][1] * 16 + 8, triggers[3][0] * 16 + 8);
        // Standing on trigger 3 turns trigger 5 on and trigger 4 off; the lambda reads the live
        // arrays, so it sees the change.
        GameDriver.waitFor(() -> triggers[5][4] == 1, 1000);
        assertEquals(0, triggers[4][4]);
        GameDriver.closeDialogs();

        // bossIndex is read again after the reset rather than reusing boss.
        int next = (Integer) GameDriver.get("bossIndex");
        pickUp(player, next);
        Sprite helper = (Sprite) GameDriver.get("helper");
        // The player is put one tile left of the helper, which starts script 7.
        player.setPosition(helper.x - 16, helper.y);
        GameDriver.waitFor(() -> (Integer) GameDriver.get("scriptId") == 7, 1000);
        GameDriver.closeDialogs();
        // Chest byte 4 reaching 3 marks the capture, which also starts track 3 and sets the
        // helper's frame to 8.
        GameDriver.waitFor(() -> ((byte[][]) GameDriver.get("chests"))[next][4] == 3, 2000);
        assertEquals(3, GameDriver.get("currentTrack"));
        assertEquals(8, helper.frameIndex);
    }

    @Test
    public void stageFiveBossFliesAfterThePlayer() throws Exception {
        GameDriver.startStage(5);
        Sprite player = GameDriver.player();
        int boss = pickTheBoss((byte[][]) GameDriver.get("triggers"));
        GameDriver.closeDialogs();
        pickUp(player, boss);
        Sprite flyer = (Sprite) GameDriver.get("boss");
        assertNotNull(flyer);
        // The flyer's extra[4] has to climb to 4 or more before the catch.
        GameDriver.waitFor(() -> flyer.extra[4] >= 4, 3000);
        GameDriver.waitState(22, 5000);
        // The catcher's index equals the map-object count, one past the last map object, so it
        // points at the boss rather than at a patrol.
        assertEquals(((Sprite[]) GameDriver.get("mapObjects")).length, GameDriver.get("targetIndex"));
    }

    @Test
    public void stageEightBossSwapsTheArrows() throws Exception {
        GameDriver.startStage(8);
        Sprite player = GameDriver.player();
        int boss = pickTheBoss((byte[][]) GameDriver.get("triggers"));
        GameDriver.closeDialogs();
        pickUp(player, boss);
        // A patrol on row 4 sees the spot beside follower 0: the player carries the boss (follower 0
        // or 2) into the corner past it, beyond every patrol's reach and view, with room to its right.
        player.setPosition(boss == 0 ? 24 : 312, boss == 0 ? 24 : 360);
        // Once mirrorTimer passes 30, holding left is expected to move the player more than 8 px
        // to the right.
        GameDriver.waitFor(() -> (Integer) GameDriver.get("mirrorTimer") > 30, 15000);
        int x = player.x;
        GameDriver.holdUntil(GameDriver.LEFT, () -> player.x > x + 8, 2000);
    }
}
