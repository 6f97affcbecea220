/*
 * Test harness that launches the Game MIDlet in headless MicroEmulator and plays it through key
 * events and reflection. Keys go in through the emulator's display access, timed against the
 * canvas's frame counter so that each lands between two ticks. GameCanvas fields are read and
 * written by name, and waitFor polls conditions against a deadline. toMainMenu, newGame and
 * startStage chain these into the fixed sequences of states that the other tests start from.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet Game in headless MicroEmulator, as the README's headless start does, and
 * drives it by key codes through the emulator's display.
 */
final class GameDriver {

    /**
     * Negative codes are the emulator's game and soft keys; FIRE is -5, which the canvas files
     * under key 5.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Character codes for '*' and '#'.
     */
    static final int STAR = 42, POUND = 35;

    private GameDriver() {
    }

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The in-memory record store starts empty at each launch, and the system class loader lets
        // the tests see the same Game and GameCanvas classes that the MIDlet runs.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        waitFor(() -> Game.screen != null, 5000);
    }

    /** Launch, music on at the question, any key on the title: the main menu. */
    static void toMainMenu() throws Exception {
        start();
        // State 3 is the music question, 4 the title and 6 the main menu.
        waitState(3, 15000);
        press(SOFT_LEFT);
        waitState(4, 2000);
        press(FIRE);
        waitState(6, 2000);
    }

    /** Start on the main menu, the two chapter pages, the stage load and the camera script. */
    static void newGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitState(5, 1000);
        // fadeStep has to reach 5 before the first FIRE pages on.
        waitFor(() -> ((Integer) get("fadeStep")) >= 5, 2000);
        press(FIRE);
        press(FIRE);
        throughIntro();
    }

    /** The stage is loaded: the camera script opens its message, then visits every follower. */
    private static void throughIntro() throws Exception {
        waitState(20, 2000);
        waitFor(() -> number("dialogState") == 1, 2000);
        // The camera visits every follower at 5 px a tick.
        closeDialogs();
    }

    /** Unlocks every stage, as saved unlocks would, and starts the one given from level select. */
    static void startStage(int stage) throws Exception {
        if (Game.screen == null) {
            toMainMenu();
        } else if (state() == 22) {
            waitFor(() -> (Integer) get("targetIndex") < 0, 5000);
            press(SOFT_RIGHT);
        } else {
            // Otherwise a stage is taken to be running, and left soft, down and FIRE lead back to
            // state 6.
            press(SOFT_LEFT);
            press(DOWN);
            press(FIRE);
        }
        waitState(6, 1000);
        set("cursor", (byte) 0);
        // Unlocking all stages before level select opens lets the cursor reach any of them.
        java.util.Arrays.fill((boolean[]) get("unlocked"), true);
        press(DOWN);
        press(FIRE);
        waitState(26, 1000);
        // Level select is three columns wide, so stage 5 takes 2 rights and 1 down.
        for (int i = 0; i < stage % 3; i++) {
            press(RIGHT);
        }
        for (int i = 0; i < stage / 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        // The chosen stage either loads directly into state 20 or shows chapter pages first in
        // state 5, and each page is turned with FIRE.
        waitFor(() -> state() == 20 || ((Integer) get("fadeStep")) >= 5, 3000);
        while (state() == 5) {
            press(FIRE);
        }
        throughIntro();
    }

    /** Pages every dialog to its end with 5, until no script runs any more. */
    static void closeDialogs() throws Exception {
        // There are at most 60 pages. Each wait ends when a dialog shows or the script stops, and
        // no dialog at that point means the scripts are done.
        for (int i = 0; i < 60; i++) {
            waitFor(() -> number("dialogState") != 0 || !((Boolean) get("scriptActive")), 40000);
            if (number("dialogState") == 0) {
                return;
            }
            press(FIRE);
        }
    }

    static Sprite player() throws Exception {
        return (Sprite) get("player");
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void holdUntil(int keyCode, Condition c, long millis) throws Exception {
        press(keyCode, true);
        try {
            waitFor(c, millis);
        } finally {
            // The release sits in finally so that a timed-out hold never leaves the key down.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            // The pause leaves the loop ticks to act on the release.
            Thread.sleep(250);
        }
    }

    static boolean isCurrent() {
        return Display.getDisplay(Game.instance).getCurrent() == Game.screen;
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Fields are read from the live canvas instance, Game.screen.
        return f.get(Game.screen);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // The null target means only static fields can be written this way.
        f.set(null, value);
    }

    /** A byte, short or int field as an int. */
    static int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int state() throws Exception {
        return number("state");
    }

    /**
     * Presses and releases a key between two ticks, as a player's key lands, then leaves the loop
     * two ticks to act on it.
     */
    static void press(int keyCode) throws Exception {
        press(keyCode, false);
    }

    static void press(int keyCode, boolean hold) throws Exception {
        Object frame = get("frame");
        long end = System.currentTimeMillis() + 300;
        // Waits at most 300 ms for the frame counter to change, so that the key arrives just after
        // a tick and not midway through one.
        while (frame.equals(get("frame")) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        if (!hold) {
            // A held press skips the release; holdUntil releases the key later.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
            Thread.sleep(250);
        }
    }

    static void waitState(int state, long millis) throws Exception {
        waitFor(() -> state() == state, millis);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            // The condition is checked before the deadline, so one that holds at the last moment
            // still passes; otherwise the AssertionError fails the test like an assert would.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
