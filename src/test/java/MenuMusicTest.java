import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuMusicTest {

    @Test
    public void trackZeroLoopsInTheMenus() throws Exception {
        GameDriver.toMainMenu();
        Thread.sleep(300);
        assertEquals(0, GameDriver.get("currentTrack"));
        assertEquals(-1, GameDriver.get("counter2"));
        Player track = ((Player[]) GameDriver.get("players"))[0];
        assertEquals(Player.STARTED, track.getState());
        // The track coming to its end: the loop starts it again, still with no end to the count.
        track.stop();
        GameDriver.waitFor(() -> track.getState() == Player.STARTED, 1000);
        assertEquals(0, GameDriver.get("currentTrack"));
        assertEquals(-1, GameDriver.get("counter2"));
    }
}
