/*
 * Walks stage 0 past three items in turn. Picking up an item shows its message and sets its grid
 * byte 6 to 1, and # uses the active item, setting that byte to 3. Jade raises maxStamina, and the
 * sweet potato puts a cloud sprite on player.next that stuns an enemy inside it. Walking back and
 * forth over the peel eventually uses it and makes the player slip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void itemsAreTakenShownAndUsed() throws Exception {
        GameDriver.newGame();
        Sprite player = GameDriver.player();
        byte[][] grid = (byte[][]) GameDriver.get("grid");
        // Moving up to y 330 puts the player on the row the items lie along.
        GameDriver.holdUntil(GameDriver.UP, () -> player.y <= 330, 3000);

        // Jade: its message the first time, its icon on the HUD, and # raises the stamina maximum.
        GameDriver.holdUntil(GameDriver.LEFT, () -> GameDriver.number("dialogState") == 2, 5000);
        assertEquals(0, GameDriver.number("activeItem"));
        assertEquals(1, grid[0][6]);
        // The first-time message mentions the # key.
        assertTrue(GameDriver.get("dialogText").toString().contains("#"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.number("dialogState"));
        GameDriver.press(GameDriver.POUND);
        // Using an item clears activeItem to -1.
        assertEquals(-1, GameDriver.number("activeItem"));
        assertEquals(3, grid[0][6]);
        GameDriver.waitFor(() -> (Integer) GameDriver.get("maxStamina") >= 138, 3000);

        // Sweet potato: # lets out a cloud that stuns the enemy inside it.
        GameDriver.holdUntil(GameDriver.LEFT, () -> GameDriver.number("dialogState") == 2, 5000);
        assertEquals(1, GameDriver.number("activeItem"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.POUND);
        assertEquals(0, player.next.frameIndex);
        Sprite enemy = ((Sprite[]) GameDriver.get("mapObjects"))[0];
        // The enemy is moved 16 px below the cloud so that it stands inside it; frames 4 to 8 show
        // the stun, ending on 8.
        enemy.setPosition(player.next.x, player.next.y + 16);
        GameDriver.waitFor(() -> enemy.frameIndex >= 4 && enemy.frameIndex <= 8, 1000);
        GameDriver.waitFor(() -> enemy.frameIndex == 8, 2000);

        // A peel makes the player slip, sooner or later.
        GameDriver.waitFor(() -> player.next == null, 3000);
        // The player goes back and forth between x 203 and x 236 for at most 12 holds, since the
        // slip is not certain on each pass.
        for (int i = 0; i < 12 && grid[2][6] != 3; i++) {
            int key = i % 2 == 0 ? GameDriver.LEFT : GameDriver.RIGHT;
            GameDriver.holdUntil(key, () -> grid[2][6] == 3 || (key == GameDriver.LEFT ? player.x <= 203 : player.x >= 236), 3000);
        }
        assertEquals(3, grid[2][6]);
        // The asserts expect frameIndex % 8 to be 6 once the player slips.
        GameDriver.waitFor(() -> player.frameIndex % 8 == 6, 500);
    }
}
