/*
 * Starts a new game from the main menu and follows it into the first stage. The fade reaches step
 * 5 and waits there for FIRE. State 20 then loads three followers and puts the player on the door
 * tile. Script 4 opens a dialog, and closing it sends the camera to every follower before the
 * script ends with scriptId -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void chapterPagesThenTheStageLoadsAndTheCameraVisitsEveryFollower() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(5, 1000);
        GameDriver.waitFor(() -> ((Integer) GameDriver.get("fadeStep")) == 5, 2000);
        // Waits longer to show that fadeStep holds at 5 until FIRE, rather than going on by
        // itself.
        Thread.sleep(300);
        assertEquals(5, GameDriver.get("fadeStep"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(6, GameDriver.get("fadeStep"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(20, 2000);

        Sprite[] followers = (Sprite[]) GameDriver.get("followers");
        assertEquals(3, followers.length);
        assertEquals(5, ((Sprite[]) GameDriver.get("mapObjects")).length);
        assertEquals(3, ((byte[][]) GameDriver.get("grid")).length);
        assertEquals(1, ((byte[][]) GameDriver.get("triggers")).length);
        byte[] door = (byte[]) GameDriver.get("doorPos");
        Sprite player = GameDriver.player();
        // doorPos holds the row, then the column, so x = door[1] * 16 + 8 centres the player in
        // the door's 16 px column, for example 200 for column 12.
        assertEquals(door[1] * 16 + 8, player.x);
        assertEquals(door[0] * 16 + 8, player.y);

        assertTrue((Boolean) GameDriver.get("scriptActive"));
        assertEquals(4, GameDriver.get("scriptId"));
        assertEquals(1, GameDriver.number("dialogState"));
        assertTrue(GameDriver.get("dialogText").toString().contains("3"));
        GameDriver.press(GameDriver.FIRE);
        // The camera goes to each follower in turn, then back to the player.
        for (int i = 0; i < followers.length; i++) {
            Sprite f = followers[i];
            GameDriver.waitFor(() -> Math.abs((Integer) GameDriver.get("panX") - f.x) <= 6
                    && Math.abs((Integer) GameDriver.get("panY") - f.y) <= 6, 8000);
        }
        GameDriver.waitFor(() -> !((Boolean) GameDriver.get("scriptActive")), 8000);
        assertEquals(-1, GameDriver.get("scriptId"));
        assertEquals(0, GameDriver.number("dialogState"));
    }
}
