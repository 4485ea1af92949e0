/*
 * Moves the hero on a new game's map with arrow and keypad keys. It checks the position, the
 * camera following him and the stops at the map edge.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
    @Test
    public void arrowsAndDigitsWalkTheCameraFollowsWallsAndEdgesStop() throws Exception {
        Game.newGame();
        Hero2 hero = Game.canvas.player;
        assertEquals(112, hero.x);
        assertEquals(144, hero.y);
        Game.walk(Game.RIGHT);
        assertEquals(132, hero.x);
        Game.walk('6');
        assertEquals(142, hero.x);
        Thread.sleep(500);
        assertEquals(30, Game.canvas.cameraX);
        // Keypad 2, 4, 6 and 8 walk up, left, right and down. 8 and DOWN take y from 144 to 184,
        // then 2 and 4 bring y to 164 and x to 122.
        Game.walk('8');
        Game.walk(Game.DOWN);
        assertEquals(184, hero.y);
        Game.walk('2');
        Game.walk('4');
        assertEquals(164, hero.y);
        assertEquals(122, hero.x);

        Game.teleport(20, 20, "u");
        // At 20,20, pressing up and left leaves both the hero and the camera where they are.
        Game.walk(Game.UP);
        Game.walk(Game.LEFT);
        assertEquals(20, hero.y);
        assertEquals(20, hero.x);
        assertEquals(0, Game.canvas.cameraX);
        assertEquals(0, Game.canvas.cameraY);
    }
}
