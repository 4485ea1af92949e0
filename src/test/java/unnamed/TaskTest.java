/*
 * Follows task 0 through its states. It is -1 after refusing, with activeTasks empty, and 0 once
 * accepted. It becomes 1 after walking onto the trigger tile, and 2 when handed in for 100 gold
 * and 50 experience.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TaskTest {
    @Test
    public void offeredRefusedAcceptedFoundAndRewarded() throws Exception {
        Game.newGame();
        GameCanvas canvas = Game.canvas;
        Game.teleport(220, 96, "l");
        Game.talk();
        Game.waitFor(12);
        Game.press(Game.DOWN, Game.FIRE);
        Game.fireUntilScriptEnds();
        assertEquals(-1, canvas.getTaskState(0));
        assertTrue(GameCanvas.activeTasks.isEmpty());

        // The hero still faces the giver, so FIRE talks again without a teleport.
        Game.press(Game.FIRE);
        Game.waitFor(12);
        Game.press(Game.FIRE);
        Game.fireUntilScriptEnds();
        assertEquals(0, canvas.getTaskState(0));
        assertEquals("竹林探路", GameCanvas.activeTasks.firstElement().toString());

        Game.teleport(400, 380, "d");
        Game.walk(Game.DOWN);
        Game.fireUntilScriptEnds();
        assertEquals(1, canvas.getTaskState(0));

        Game.teleport(220, 96, "l");
        Game.talk();
        Game.fireUntilScriptEnds();
        assertEquals(2, canvas.getTaskState(0));
        assertEquals(100, GameCanvas.bag.gold);
        assertEquals(50, canvas.player.experience);
    }
}
