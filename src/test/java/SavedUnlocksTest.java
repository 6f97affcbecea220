/*
 * Checks that unlock flags round-trip through saveUnlocks and loadUnlocks. Only the first of nine
 * starts set. Flags 1 and 2 are saved, then cleared in the game's own array, and loading must
 * return true, restore both and leave flag 3 clear.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedUnlocksTest {

    @Test
    public void unlocksAreWrittenToTheRecordStoreAndReadBack() throws Exception {
        GameDriver.toMainMenu();
        boolean[] flags = (boolean[]) GameDriver.get("unlocked");
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, false, false, false}, flags);
        flags[1] = true;
        flags[2] = true;
        Game.screen.saveUnlocks();
        flags[1] = false;
        flags[2] = false;
        assertTrue(Game.screen.loadUnlocks());
        assertTrue(flags[1] && flags[2]);
        assertFalse(flags[3]);
    }
}
