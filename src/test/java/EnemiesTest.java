/*
 * Follows one stage-0 patrol through its states, using stepInFront to place the player where it
 * looks. stepInFront polls for up to 15 s until the spot ahead of the enemy is inside the map and
 * walkable, then moves the player there. EnemyKindsTest reuses it for every kind of enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class EnemiesTest {

    /**
     * Unit steps per facing index: 0 up, 1 left, 2 right, 3 down.
     */
    private static final int[][] AHEAD = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};

    /** Puts the player in front of the enemy, at the distance given, once that spot is floor. */
    static void stepInFront(Sprite enemy, int kind, int distance) throws Exception {
        byte[][] block = (byte[][]) GameDriver.get("blockMap");
        Sprite player = GameDriver.player();
        GameDriver.waitFor(() -> {
            int dir = Game.screen.directionOf(enemy.partIndex, enemy.frameIndex);
            if (kind == 6 || kind == 2 || kind == 7) {
                // Kinds 6, 2 and 7 are always treated as facing 0, whatever directionOf returns.
                dir = 0;
            }
            if (dir < 0) {
                return false;
            }
            int x = enemy.x + AHEAD[dir][0] * distance;
            int y = enemy.y + AHEAD[dir][1] * distance;
            // The spot must be at least one tile in from every edge and on a block value from 1 to
            // 19. For example, an enemy at (100, 200) facing left with distance 36 gives (64,
            // 200), which is tile row 12, column 4.
            if (y < 16 || x < 16 || y / 16 >= block.length - 1 || x / 16 >= block[0].length - 1
                    || block[y / 16][x / 16] == 0 || block[y / 16][x / 16] >= 20) {
                return false;
            }
            player.setPosition(x, y);
            return true;
        }, 15000);
    }

    @Test
    public void aPatrolWalksSeesChasesGivesUpGoesHomeAndCatches() throws Exception {
        GameDriver.newGame();
        Sprite player = GameDriver.player();
        Sprite enemy = ((Sprite[]) GameDriver.get("mapObjects"))[1];
        int x0 = enemy.x;
        GameDriver.waitFor(() -> enemy.x != x0, 3000);

        stepInFront(enemy, 0, 36);
        Set<Integer> marks = new HashSet<>();
        GameDriver.waitFor(() -> {
            // Every frame of the enemy's part-1 child sprite is collected on each poll, so a mark
            // shown only briefly is not missed.
            if (enemy.next != null && enemy.next.partIndex == 1) {
                marks.add(enemy.next.frameIndex);
            }
            // The wait ends with extra[4] at 2, the chase, and frameIndex at 9 or more; the later
            // waits expect 3 and then 0.
            return enemy.extra[4] == 2 && enemy.frameIndex >= 9;
        }, 2000);
        assertTrue("alert shown", marks.contains(14));
        // Far out of reach: the chase runs out and the enemy walks back to its path.
        player.setPosition(2 * 16 + 8, 21 * 16 + 8);
        GameDriver.waitFor(() -> enemy.extra[4] == 3, 5000);
        GameDriver.waitFor(() -> enemy.extra[4] == 0, 15000);
        // Back on its path, the enemy is on tile row 11.
        assertEquals(11, enemy.y / 16);

        stepInFront(enemy, 0, 36);
        GameDriver.waitState(22, 5000);
        assertEquals(1, GameDriver.get("targetIndex"));
    }
}
