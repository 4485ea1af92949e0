/*
 * A fresh game steps onto the roaming wolf at (380, 340), which must remove the wolf and start a
 * battle with two enemies dealt from the canvas's card deck. The test then tries 逃 twice: with
 * randomness fixed at 50 it fails and the same hero gets his turn back; at 49 it succeeds, and the
 * hero's hp carries back to the map.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The roaming wolf (NPC 7, kind 3) deals a battle from the village's encounter cards (0x51); 逃 rolls 50%.
public class EncounterTest {
    @Test
    public void touchingTheWolfDealsCardsAndFleeingFailsAtFiftyAndSucceedsBelow() throws Exception {
        Game.newGame();
        Game.fixRandom(50);
        Game.teleport(380, 340, "u");
        Game.waitFor(20);
        assertTrue(Game.canvas.findNpcById(7).removed);
        HeroUnit hero = Game.waitForTurn();
        assertEquals(2, BattleScene.enemies.length);
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            assertTrue(Game.canvas.cardDeck.contains(BattleScene.enemies[i].card));
        }

        // FIRE, RIGHT, FIRE chooses 逃.
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        Game.waitFor(9);
        assertEquals(BattleScene.fleeFailMsg, Game.text(Game.canvas.currentMessage));
        Game.press(Game.FIRE);
        assertSame(hero, Game.waitForTurn());

        Game.fixRandom(49);
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitFor(9);
        assertEquals(BattleScene.fleeSuccessMsg, Game.text(Game.canvas.currentMessage));
        Game.press(Game.FIRE);
        Game.waitFor(5);
        // The battle hero's hp is copied onto the map hero.
        assertEquals(hero.hp, Game.canvas.player.hp);
    }
}
