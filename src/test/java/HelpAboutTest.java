/*
 * Opens the third menu item, help, and checks its paging, then opens about. Going down past the
 * end stays on lastPage, UP steps back one page, and left soft returns to the menu. Two UPs from
 * there select about, which fills its labels and starts on page 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpPagesWithDownAndUpAndAboutShowsItsText() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(7, 1000);
        Thread.sleep(200);
        int last = ((Byte) GameDriver.get("lastPage")).intValue();
        assertTrue("help runs over more than one page", last >= 1);
        // last + 2 presses run past the final page, which shows that down stops at lastPage.
        for (int i = 0; i <= last + 1; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(last, GameDriver.number("pageIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(last - 1, GameDriver.number("pageIndex"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(6, 1000);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitState(8, 1000);
        Thread.sleep(200);
        String[] labels = (String[]) GameDriver.get("labels");
        assertTrue(labels[2].length() > 0);
        assertEquals(0, GameDriver.number("pageIndex"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(6, 1000);
    }
}
