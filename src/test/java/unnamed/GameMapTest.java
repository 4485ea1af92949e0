/*
 * Loads a 6 × 5 tile test map and checks GameCanvas.canMoveTo for a unit 8 px square at (18, 34),
 * which is tile (1, 2). In walk mode, blocked tiles stop a move. Out of walk mode the checked
 * moves show different results. A solid type 1 sprite in visibleSprites blocks the unit until that
 * sprite is marked removed.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameMapTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    // test.map: 6x5 tiles of 16 px, the outer ring and tile (3,2) blocked.
    @Test
    public void unitsStayOnPassableTilesInsideTheMap() {
        GameCanvas.map = new GameMap(240, 320);
        GameCanvas.map.loadMap("test", false);
        // 6 × 16 = 96 and 5 × 16 = 80.
        assertEquals(96, GameCanvas.map.width);
        assertEquals(80, GameCanvas.map.height);
        assertFalse(GameCanvas.map.isPassable(3, 2));
        assertTrue(GameCanvas.map.isPassable(2, 2));

        BattleUnit hero = new BattleUnit();
        hero.width = 8;
        hero.height = 8;
        hero.x = 18;
        hero.y = 34;
        // Moving 5 right spans x 23..31, which stays inside tile 1.
        assertTrue(GameCanvas.canMoveTo(hero, 5, 0));
        // Moving 25 right spans x 43..51, which reaches tile 3 in row 2, the blocked one.
        assertFalse(GameCanvas.canMoveTo(hero, 25, 0));
        // Moving 24 up puts y at 10, in the blocked outer row.
        assertFalse(GameCanvas.canMoveTo(hero, 0, -24));
        GameCanvas.map.setPassable(3, 2, true);
        assertTrue(GameCanvas.canMoveTo(hero, 25, 0));

        hero.walkMode = false;
        // Out of walk mode the step up to y 10 is allowed, but the step of 34 up to y 0 is
        // refused.
        assertTrue(GameCanvas.canMoveTo(hero, 0, -24));
        assertFalse(GameCanvas.canMoveTo(hero, 0, -34));

        hero.walkMode = true;
        BattleUnit npc = new BattleUnit();
        npc.type = 1;
        npc.solid = true;
        npc.x = 30;
        npc.y = 34;
        npc.width = 8;
        npc.height = 8;
        GameCanvas.visibleSprites.addElement(npc);
        // The NPC covers x 30..38 and overlaps the hero's moved span of 23..31.
        assertFalse(GameCanvas.canMoveTo(hero, 5, 0));
        npc.removed = true;
        assertTrue(GameCanvas.canMoveTo(hero, 5, 0));
    }
}
