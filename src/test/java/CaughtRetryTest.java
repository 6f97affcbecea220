/*
 * Drives the caught screen on stage 0 by walking into a hole right of the door. With no progress
 * record, FIRE reloads the stage. Once a delivery has written the record, left soft restores from
 * it, and right soft returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CaughtRetryTest {

    private static byte[][] chests() throws Exception {
        return (byte[][]) GameDriver.get("chests");
    }

    /** Two tiles right of the door on stage 0 lies a hole. */
    private static void fallIntoTheHole(Sprite player) throws Exception {
        // State 22 is the caught state, and track 2 plays once there; targetIndex has to go
        // negative before any key is sent.
        GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.state() == 22, 5000);
        assertEquals(2, GameDriver.get("currentTrack"));
        assertEquals(0, GameDriver.get("playsLeft"));
        GameDriver.waitFor(() -> (Integer) GameDriver.get("targetIndex") < 0, 3000);
    }

    @Test
    public void retryRestoresTheProgressRecordOrReloadsTheStage() throws Exception {
        GameDriver.newGame();
        Sprite player = GameDriver.player();
        byte[] door = (byte[]) GameDriver.get("doorPos");

        // No record yet: the stage loads again.
        fallIntoTheHole(player);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20, 2000);
        // The reload makes a new player sprite, so the reference is fetched again.
        player = GameDriver.player();
        assertEquals(door[1] * 16 + 8, player.x);

        // A delivery writes the record; a retry puts back what it holds.
        Sprite f = ((Sprite[]) GameDriver.get("followers"))[0];
        // p is an effectively final copy for the lambdas, because player is reassigned above.
        Sprite p = player;
        GameDriver.holdUntil(GameDriver.LEFT, () -> Math.abs(p.x - f.x) <= 12, 8000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.holdUntil(GameDriver.RIGHT, () -> p.x >= 300, 8000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.closeDialogs();
        assertEquals(2, chests()[0][4]);
        fallIntoTheHole(player);
        // Zeroing the chest in memory shows that the retry restores 2 from the record.
        chests()[0][4] = 0;
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(20, 2000);
        assertEquals(2, chests()[0][4]);
        assertEquals(door[1] * 16 + 8, player.x);
        assertEquals(door[0] * 16 + 8, player.y);
        // The retry also puts the player back at the door's centre with frame 24.
        assertEquals(24, player.frameIndex);

        // Right soft leaves for the menu.
        fallIntoTheHole(player);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(6, 1000);
    }
}
