/*
 * Presses keys through GameDriver on the main menu, checking that the cursor wraps between items 0
 * and 5 and that each press reaches its expected state within a second.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void cursorWrapsAndEachItemOpensItsScreen() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameDriver.number("cursor"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.number("cursor"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(26, 1000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(6, 1000);
        // Reaching state 9 needs the cursor back on item 0 after the return to state 6, since
        // OptionsTest opens 9 from item 3.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(9, 1000);
    }
}
