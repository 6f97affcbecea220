/*
 * Follows a fresh launch from the canvas becoming current through states 1, 2 and 3, the music
 * question, where 16 sprite sets and the back buffer are ready. Left soft answers yes, which turns
 * music on in state 4, and STAR, like any key, then reaches the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void launchRunsThroughLogosLoadingMusicQuestionAndTitleToTheMainMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitFor(GameDriver::isCurrent, 5000);
        GameDriver.waitState(1, 5000);
        GameDriver.waitState(2, 10000);
        GameDriver.waitState(3, 5000);
        Thread.sleep(200);
        AnimationData[] sprites = GameCanvas.sprites;
        assertEquals(16, sprites.length);
        assertEquals(8, sprites[0].mappedType);
        assertNotNull(GameDriver.get("backBuffer"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitState(4, 2000);
        assertTrue((Boolean) GameDriver.get("musicEnabled"));
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitState(6, 2000);
    }
}
