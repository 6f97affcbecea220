/*
 * Plays stage 0 to its clear by carrying each of the three followers to the door. carryHome walks
 * along one axis until it is within 12 px of a follower, picks it up with FIRE, walks back to the
 * door area (x 300 on the row, y 340 in the column) and drops it. Each delivery writes the
 * progress record and opens a count dialog. The third delivery clears the stage, saves the unlock,
 * plays track 1 once and then loads level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CarryDeliverTest {

    private static void carryHome(Sprite player, int index, int towardKey, int backKey, boolean vertical)
            throws Exception {
        Sprite f = ((Sprite[]) GameDriver.get("followers"))[index];
        GameDriver.holdUntil(towardKey, () -> vertical ? Math.abs(player.y - f.y) <= 12 : Math.abs(player.x - f.x) <= 12, 8000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(index, GameDriver.get("activeFollower"));
        // The asserts expect frameIndex % 8 to be 3 once the follower is carried, whatever the
        // facing.
        assertEquals(3, player.frameIndex % 8);
        GameDriver.holdUntil(backKey, () -> vertical ? player.y >= 340 : player.x >= 300, 8000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(-1, GameDriver.get("activeFollower"));
        // On delivery, byte 4 of the follower's chest becomes 2 and activeFollower goes back to
        // -1.
        assertEquals(2, ((byte[][]) GameDriver.get("chests"))[index][4]);
    }

    @Test
    public void followersCarriedToTheDoorAreDeliveredAndClearTheStage() throws Exception {
        GameDriver.newGame();
        Sprite player = GameDriver.player();

        carryHome(player, 0, GameDriver.LEFT, GameDriver.RIGHT, false);
        assertEquals(1, GameDriver.number("dialogState"));
        // The dialog opens with a fixed prefix followed by the count still to bring: 2 here, 1
        // after the second delivery.
        assertTrue(GameDriver.get("dialogText").toString().startsWith("\u8fd8\u6709" + 2));
        RecordStore progress = RecordStore.openRecordStore("tempzbj", false);
        byte[] record = progress.getRecord(1);
        progress.closeRecordStore();
        // The record has a fixed size: 3*22 + 3*7 + 4 + 8 = 66 + 21 + 12 = 99 bytes.
        assertEquals(3 * 22 + 3 * 7 + 4 + 8, record.length);
        assertEquals(2, record[4]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.number("dialogState"));

        carryHome(player, 2, GameDriver.LEFT, GameDriver.RIGHT, false);
        assertTrue(GameDriver.get("dialogText").toString().startsWith("\u8fd8\u6709" + 1));
        GameDriver.press(GameDriver.FIRE);

        carryHome(player, 1, GameDriver.UP, GameDriver.DOWN, true);
        GameDriver.waitState(21, 1000);
        assertEquals(0, GameDriver.number("dialogState"));
        boolean[] flags = (boolean[]) GameDriver.get("unlocked");
        // Clearing the in-memory flag before reloading proves that flag 1 came back from the
        // record store, not from memory.
        flags[1] = false;
        assertTrue(Game.screen.loadUnlocks());
        assertTrue("the next stage is unlocked and saved", flags[1]);

        // Track 1 plays once on the clear.
        assertEquals(1, GameDriver.get("currentTrack"));
        assertEquals(0, GameDriver.get("playsLeft"));
        ((Player[]) GameDriver.get("players"))[1].stop();
        // Stopping the player by hand must be noticed, with currentTrack dropping to -1.
        GameDriver.waitFor(() -> (Integer) GameDriver.get("currentTrack") == -1, 1000);

        // Frame 24 has to come up before FIRE moves on; level 1 then loads and track 0 starts.
        GameDriver.waitFor(() -> player.frameIndex == 24, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20, 2000);
        assertEquals(1, GameDriver.get("level"));
        GameDriver.waitFor(() -> (Integer) GameDriver.get("currentTrack") == 0, 1000);
    }
}
