/*
 * Chooses exit from the main menu: UP from the starting selection and then FIRE set quitting,
 * after which the emulator no longer runs Game and the canvas is no longer shown.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitInTheMainMenuEndsTheLoopAndTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("quitting"));
        GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.instance, 3000);
        assertNotSame(Game.screen, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }
}
