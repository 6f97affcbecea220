/*
 * Checks level select against the unlock flags. From the main menu, DOWN and FIRE open it in state
 * 26, and the cursor moves only onto unlocked stages on a grid three wide. The flags are changed
 * in memory while the screen is open, and FIRE then starts stage 0 through its chapter pages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void cursorMovesOnlyOntoUnlockedStagesAndStartsTheChosenOne() throws Exception {
        GameDriver.toMainMenu();
        boolean[] flags = (boolean[]) GameDriver.get("unlocked");
        // On a fresh start only stage 0 is unlocked, so RIGHT and DOWN leave the cursor on 0.
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false, false, false}, flags);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(26, 1000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.number("cursor"));

        flags[1] = true;
        flags[4] = true;
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.number("cursor"));
        GameDriver.press(GameDriver.DOWN);
        // DOWN adds three, so stage 1 becomes 4; the further DOWN to 7 and RIGHT to 5 land on
        // locked stages, so the cursor stays on 4.
        assertEquals(4, GameDriver.number("cursor"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, GameDriver.number("cursor"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.LEFT);
        // UP goes back to 1 and LEFT to 0.
        assertEquals(0, GameDriver.number("cursor"));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitState(6, 1000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(26, 1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(5, 1000);
        // State 5 shows the chapter pages before the stage, and level is the one chosen, 0.
        assertEquals(0, GameDriver.get("level"));
    }
}
