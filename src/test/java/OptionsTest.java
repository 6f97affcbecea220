/*
 * Opens state 9 from main-menu item 3, which three UPs reach from item 0 by way of 5 and 4, then
 * checks its two rows. The second row sets volume while track 0 keeps playing. The first row
 * switches music off, which stops the track and sets currentTrack to -1, and then switches it back
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void volumeStepsBetweenZeroAndTwentyToHundredAndSoundTurnsOff() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(9, 1000);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(40, GameDriver.number("volume"));
        Player track = ((Player[]) GameDriver.get("players"))[0];
        assertEquals(Player.STARTED, track.getState());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(20, GameDriver.number("volume"));
        // From 20 a single LEFT drops straight to 0, and RIGHT from 0 returns to 20, so the test
        // allows no value between 0 and 20.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.number("volume"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.number("volume"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(20, GameDriver.number("volume"));
        for (int i = 0; i < 9; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(100, GameDriver.number("volume"));

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.get("musicEnabled"));
        assertEquals(-1, GameDriver.get("currentTrack"));
        assertTrue(track.getState() != Player.STARTED);
        GameDriver.press(GameDriver.LEFT);
        assertTrue((Boolean) GameDriver.get("musicEnabled"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(6, 1000);
        // The Player held from before must itself start again once the game is back in state 6.
        GameDriver.waitFor(() -> track.getState() == Player.STARTED, 2000);
    }
}
