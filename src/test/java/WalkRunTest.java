/*
 * Plays the first stage by holding keys through GameDriver and MicroEmulator's display access. A
 * held LEFT walks the player to the wall while x is logged. A quick second LEFT starts a run that
 * drains stamina at the wall into an exhausted pose, which then recovers. A held RIGHT leads past
 * the door to state 22 and a hole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class WalkRunTest {

    @Test
    public void walkSlowTilesWallRunExhaustionAndAHole() throws Exception {
        GameDriver.newGame();
        Sprite player = GameDriver.player();
        int startX = player.x;

        // Walking left: 4 px a tick, 2 on the slow tiles of columns 16 and 17, stopped by the wall
        // in column 11.
        List<Integer> xs = new ArrayList<>();
        GameDriver.holdUntil(GameDriver.LEFT, () -> {
            int x = player.x;
            if (xs.isEmpty() || xs.get(xs.size() - 1) != x) {
                xs.add(x);
            }
            // Each new x is logged once so the step sizes can be read; the hold ends on frame 9
            // with x no more than 202, at the wall.
            return player.frameIndex == 9 && x <= 202;
        }, 8000);
        Thread.sleep(500);
        assertTrue(xs.contains(startX - 4));
        boolean slowStep = false;
        for (int i = 1; i < xs.size(); i++) {
            // A 2 px step that starts from 256 to 287, which is columns 16 and 17 (16 * 16 = 256),
            // counts as a walk on the slow tiles.
            slowStep |= xs.get(i - 1) - xs.get(i) == 2 && xs.get(i - 1) >= 256 && xs.get(i - 1) < 288;
        }
        assertTrue("slow tiles halve the walk: " + xs, slowStep);
        assertEquals(8, player.frameIndex);
        int atWall = player.x;
        assertTrue(atWall >= 199 && atWall <= 202);

        // A second press within four ticks runs; running into the wall uses stamina up to the
        // exhausted pose, which then recovers.
        assertEquals(72, GameDriver.number("stamina"));
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Raw press and release events are sent so that the second press follows the first by a
        // set 120 ms.
        keys.keyPressed(GameDriver.LEFT);
        keys.keyReleased(GameDriver.LEFT);
        Thread.sleep(120);
        keys.keyPressed(GameDriver.LEFT);
        GameDriver.waitFor(() -> player.frameIndex == 10, 1000);
        GameDriver.waitFor(() -> GameDriver.number("stamina") < 60, 1000);
        GameDriver.waitFor(() -> player.frameIndex == 34, 5000);
        keys.keyReleased(GameDriver.LEFT);
        assertTrue(GameDriver.number("stamina") <= 2);
        assertEquals(atWall, player.x);
        GameDriver.waitFor(() -> player.frameIndex == 8 && GameDriver.number("stamina") >= 15, 4000);

        // Past the door to the right lies a hole.
        GameDriver.holdUntil(GameDriver.RIGHT, () -> GameDriver.state() == 22, 8000);
        assertEquals(9, player.next.partIndex);
        assertEquals(21, player.next.frameIndex);
    }
}
