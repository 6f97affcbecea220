/*
 * Checks that track 0 keeps looping in the menus. Over three ends of the track, slot 0 of players
 * passes to a new started player, while currentTrack stays 0, playsLeft stays -1 and the state
 * stays 6.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Runs with stubs/silent-line on the classpath (see pom.xml), as on a machine with sound:
 * the tracks load from their streams and really end, and the host closes a player at its end.
 */
public class MenuMusicTest {

    @Test
    public void trackZeroLoopsInTheMenus() throws Exception {
        GameDriver.toMainMenu();
        Thread.sleep(300);
        assertEquals(0, GameDriver.get("currentTrack"));
        assertEquals(-1, GameDriver.get("playsLeft"));
        Player[] players = (Player[]) GameDriver.get("players");
        // At each end of the track (2 s) the host closes its player: a new one is made and started.
        for (int i = 0; i < 3; i++) {
            // Held for each round so the wait can tell a new player in slot 0 from this one, which
            // must then be closed; 5 s leaves room for a 2 s track.
            Player playing = players[0];
            GameDriver.waitFor(() -> {
                Player now = players[0];
                return now != playing && now != null && now.getState() == Player.STARTED;
            }, 5000);
            assertEquals(Player.CLOSED, playing.getState());
        }
        assertEquals(0, GameDriver.get("currentTrack"));
        assertEquals(-1, GameDriver.get("playsLeft"));
        assertEquals(6, GameDriver.state());
    }
}
