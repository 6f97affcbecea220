import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet Game in headless MicroEmulator, as the README's headless start does, and
 * drives it by key codes through the emulator's display.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    private GameDriver() {
    }

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        waitFor(() -> Game.screen != null, 5000);
    }

    /** Launch, music on at the question, any key on the title: the main menu. */
    static void toMainMenu() throws Exception {
        start();
        waitState(3, 15000);
        press(SOFT_LEFT);
        waitState(4, 2000);
        press(FIRE);
        waitState(6, 2000);
    }

    static boolean isCurrent() {
        return Display.getDisplay(Game.instance).getCurrent() == Game.screen;
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int state() throws Exception {
        return ((Byte) get("state")).intValue();
    }

    /**
     * Presses and releases a key between two ticks, as a player's key lands, then leaves the loop
     * two ticks to act on it.
     */
    static void press(int keyCode) throws Exception {
        Object frame = get("frame");
        long end = System.currentTimeMillis() + 300;
        while (frame.equals(get("frame")) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(40);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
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
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
