/*
 * Plays a new game through the Game helpers. An NPC's script sets badgeCount to 5. A press near
 * npc 7 removes it and gives gold and experience. Later presses each lower the count.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class AbsorbTest {
    @Test
    public void taughtAbsorbPullsInEnemiesOnScreenUntilItsUsesRunOut() throws Exception {
        Game.newGame();
        GameCanvas canvas = Game.canvas;
        Game.press('*');
        assertEquals(5, GameCanvas.sceneState);
        Game.teleport(40, 460, "u");
        Game.talk();
        Game.fireUntilScriptEnds();
        assertEquals(5, canvas.badgeCount);

        Game.teleport(300, 300, "r");
        BattleUnit wolf = canvas.findNpcById(7);
        assertFalse(wolf.removed);
        Game.press('*');
        Game.waitFor(21);
        Game.waitFor(5);
        assertTrue(wolf.removed);
        assertTrue(GameCanvas.bag.gold > 0);
        assertTrue(canvas.player.experience > 0);
        // Each press takes one from badgeCount, down to 0.
        for (int left = 3; left >= 0; left--) {
            Game.press('*');
            Game.waitFor(5);
            assertEquals(left, canvas.badgeCount);
        }
        Game.press('*');
        Game.waitFor(9);
    }
}
