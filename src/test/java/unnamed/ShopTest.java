/*
 * Drives the shop menus of a new game. A buy with no gold fails, and buying two pills with 50
 * leaves 10, so each costs 20. Each sale pays back 10, half that price.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buysWithSilverOnlyAndSellsAtHalfPrice() throws Exception {
        Game.newGame();
        NpcTemplate pill = GameCanvas.findItemTemplate(0);
        Game.teleport(150, 60, "u");
        Game.talk();
        Game.waitFor(8);
        Game.press(Game.FIRE);
        for (int i = 0; i < 7; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        Game.waitFor(9);
        // With the new game's empty purse, the buy gives nothing.
        assertEquals(0, GameCanvas.bag.countOfBonus(pill));
        Game.press(Game.FIRE);
        Game.waitFor(8);

        GameCanvas.bag.gold = 50;
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals(2, GameCanvas.bag.countOfBonus(pill));
        assertEquals(10, GameCanvas.bag.gold);

        Game.press(Game.RSK);
        Game.waitFor(5);

        Game.press(Game.FIRE);
        Game.waitFor(8);
        Game.press(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        // Selling one of the two pills takes gold from 10 to 20.
        assertEquals(1, GameCanvas.bag.countOfBonus(pill));
        assertEquals(20, GameCanvas.bag.gold);

        // the last one sold, confirm on the empty list opens no quantity
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(0, GameCanvas.bag.countOfBonus(pill));
        // shopMode stays at 2 after the list empties.
        assertEquals(2, GameCanvas.gameMenu.shopMode);
        Game.press(Game.RSK);
        Game.waitFor(5);
    }
}
