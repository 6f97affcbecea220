/*
 * Takes a new game through pausing and suspending. Left soft opens state 10, and FIRE goes back to
 * play in 20; STAR toggles paused. Right soft suspends into 25, with track 0 stopped and
 * currentTrack -1, then resumes 20 with the track playing. hideNotify suspends just as the key
 * does, and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseSuspendTest {

    @Test
    public void pauseMenuViewConesSuspendAndResumeWithTheMusic() throws Exception {
        GameDriver.newGame();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(10, 1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20, 1000);

        // The system menu is the main menu; right soft goes back to the pause menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        // DOWN and FIRE pick the second item of the pause menu, which the test expects to open
        // state 6.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(6, 1000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(10, 1000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(20, 1000);

        GameDriver.press(GameDriver.STAR);
        assertTrue((Boolean) GameDriver.get("paused"));
        GameDriver.press(GameDriver.STAR);
        assertFalse((Boolean) GameDriver.get("paused"));

        Player track = ((Player[]) GameDriver.get("players"))[0];
        GameDriver.waitFor(() -> track.getState() == Player.STARTED, 1000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(25, GameDriver.state());
        assertEquals(-1, GameDriver.get("currentTrack"));
        assertTrue(track.getState() != Player.STARTED);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(20, GameDriver.state());
        GameDriver.waitFor(() -> track.getState() == Player.STARTED, 1000);

        // The platform hiding the canvas suspends it the same way.
        Game.screen.hideNotify();
        assertEquals(25, GameDriver.state());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(20, GameDriver.state());

        // Exit in the pause menu ends the loop and the MIDlet.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // The MIDlet has ended once MicroEmulator's current MIDlet is no longer Game.instance;
        // three seconds are allowed for it.
        GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.instance, 3000);
    }
}
