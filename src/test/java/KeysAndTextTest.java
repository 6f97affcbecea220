/*
 * Tests GameCanvas's key records and text pagination on a canvas built directly, with no game
 * loop, so endFrame is called by hand to end each tick. A key's state is 1 in the tick it goes
 * down, 2 while it is held after that, -1 in the tick it comes up, and 0 when idle. A press and
 * release within one tick still shows 1 and then -1. paginate splits text on '&' and on width, and
 * fills pageStarts with character offsets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key records and the text pagination, on a canvas whose loop is not started. */
public class KeysAndTextTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void emulatorWithoutTheMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The emulator runs without the Game MIDlet, so the canvas is only constructed here.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        canvas = new GameCanvas();
    }

    @Test
    public void pressHoldReleaseAndTapThroughEndFrame() {
        canvas.clearAllKeys();
        // Key code -5 is filed under slot 5, and -7 under slot 13.
        canvas.keyPressed(-5);
        assertEquals(1, canvas.getKeyState((byte) 5));
        assertTrue(canvas.isAnyPressed());
        canvas.endFrame();
        assertEquals(2, canvas.getKeyState((byte) 5));
        // isAnyPressed is true only in the tick of the press, not while the key stays held.
        assertFalse(canvas.isAnyPressed());
        canvas.keyReleased(-5);
        assertEquals(-1, canvas.getKeyState((byte) 5));
        canvas.endFrame();
        assertEquals(0, canvas.getKeyState((byte) 5));

        // A tap within one tick is seen as a press, then as a release for one tick.
        canvas.keyPressed(-7);
        canvas.keyReleased(-7);
        assertEquals(1, canvas.getKeyState((byte) 13));
        canvas.endFrame();
        assertEquals(-1, canvas.getKeyState((byte) 13));
        canvas.endFrame();
        assertEquals(0, canvas.getKeyState((byte) 13));
    }

    @Test
    public void aSecondPressWithinFourTicksIsADoublePressForOneTick() throws Exception {
        canvas.clearAllKeys();
        // Code 54 and RIGHT (-4) within four ticks count as a double press on slot 6: charIndex
        // and getDirection both report 6, and charIndex resets after one tick.
        canvas.keyPressed(54);
        canvas.keyReleased(54);
        canvas.endFrame();
        canvas.endFrame();
        canvas.keyPressed(-4);
        assertEquals(6, GameDriver.get("charIndex"));
        assertEquals(6, canvas.getDirection());
        canvas.endFrame();
        assertEquals(-1, GameDriver.get("charIndex"));
        canvas.keyReleased(-4);
        canvas.keyPressed(-4);
        // A press straight after a double press does not start another one.
        assertEquals(-1, GameDriver.get("charIndex"));

        canvas.keyReleased(-4);
        for (int i = 0; i < 4; i++) {
            canvas.endFrame();
        }
        canvas.keyPressed(-4);
        // After four idle ticks the next press counts as a single press.
        assertEquals(-1, GameDriver.get("charIndex"));
        canvas.keyReleased(-4);
        canvas.endFrame();
    }

    @Test
    public void paginateStartsAPageAfterLinesPerPageLines() throws Exception {
        int lineHeight = ((Short) GameDriver.get("lineHeight")).intValue();
        // '&' breaks lines, so five lines at two per page give pages at offsets 0, 4 and 8, with
        // last page 2.
        canvas.paginate("a&b&c&d&e", 100, 2 * lineHeight);
        assertEquals(2, GameDriver.get("linesPerPage"));
        assertEquals(2, ((Byte) GameDriver.get("lastPage")).intValue());
        assertArrayEquals(new short[] {0, 4, 8}, Arrays.copyOf((short[]) GameDriver.get("pageStarts"), 3));

        // A leftover of more than two thirds of a line counts as one more line.
        canvas.paginate("a&b&c&d&e", 100, 3 * lineHeight - 1);
        assertEquals(3, GameDriver.get("linesPerPage"));
        assertArrayEquals(new short[] {0, 6}, Arrays.copyOf((short[]) GameDriver.get("pageStarts"), 2));

        // Lines also wrap on width: ten wide characters in a line a little over four wide.
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) GameDriver.get("font");
        int w = font.charWidth('W') + 1;
        // The asserts expect four W per line and two lines per page, so the second page starts at
        // character 8 and ten characters fill two pages.
        canvas.paginate("WWWWWWWWWW", 4 * w + 1, 2 * lineHeight);
        assertEquals(1, ((Byte) GameDriver.get("lastPage")).intValue());
        assertEquals(8, ((short[]) GameDriver.get("pageStarts"))[1]);
    }
}
