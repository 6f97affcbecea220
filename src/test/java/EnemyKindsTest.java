/*
 * Checks that each kind of enemy can catch the player. Cases run in order. The first case of a
 * stage starts it from level select, and later ones retry the same stage from the caught screen.
 * stepInFront then places the player, and the caught state must name that enemy.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyKindsTest {

    /**
     * Each kind of enemy in front of the player, until it catches: stage, enemy and distance. The
     * runner (kind 4) and the shooter on a row (kind 3) fire from 36 px; the ambusher (kind 2)
     * strikes on the tile beside it.
     */
    private static final int[][] CASES = {
        {3, 0, 36}, {3, 3, 36}, {4, 0, 0}, {6, 0, 36}, {6, 6, 16}, {6, 4, 0}, {8, 1, 36},
    };

    @Test
    public void everyKindCatchesThePlayer() throws Exception {
        int stage = -1;
        for (int[] c : CASES) {
            if (c[0] != stage) {
                stage = c[0];
                GameDriver.startStage(stage);
            } else {
                // FIRE on the caught screen reloads the stage into state 20.
                GameDriver.waitFor(() -> (Integer) GameDriver.get("targetIndex") < 0, 5000);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.waitState(20, 2000);
            }
            byte[][][] levelData = (byte[][][]) GameDriver.get("levelData");
            Sprite enemy = ((Sprite[]) GameDriver.get("mapObjects"))[c[1]];
            // Byte 0 of the enemy's level entry is its kind, which stepInFront uses to decide the
            // facing.
            EnemiesTest.stepInFront(enemy, levelData[stage][c[1]][0], c[2]);
            GameDriver.waitState(22, 8000);
            assertEquals("kind " + levelData[stage][c[1]][0], c[1], GameDriver.get("targetIndex"));
        }
    }
}
