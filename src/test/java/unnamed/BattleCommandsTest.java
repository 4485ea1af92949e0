/*
 * Drives one bandit fight from a fresh game entirely through key presses and checks what each
 * command changes. After the NPC script at (112, 260) has run to its end, the hero's qi is set to
 * 12 and talking at (320, 120) starts the battle. Two skill casts each take exactly one skill
 * cost, with a refused cast between them. Then the shop sells one pill for its price out of 500
 * silver, and using the pill adds its attack bonus and empties the stack.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// The command wheel: 技 costs 真气 (真气不足 when short), 商 opens the battle shop (category 4) and comes back,
// 物 uses what was bought. Rolls at 20%: the bandit answers every turn with a skill of his own.
public class BattleCommandsTest {
    @Test
    public void skillsCostQiShopSellsCategoryFourAndItemIsUsed() throws Exception {
        Game.newGame();
        Game.fixRandom(20);
        Game.teleport(112, 260, "u");
        Game.talk();
        Game.fireUntilScriptEnds();
        // Set after the script so that each qi assertion subtracts from a known 12.
        Game.canvas.player.mp = 12;
        int cost = GameCanvas.findSkillDef(0).spiritCost;
        Game.teleport(320, 120, "l");
        Game.talk();
        Game.waitFor(9);
        Game.press(Game.FIRE);

        HeroUnit hero = Game.waitForTurn();
        Fighter bandit = BattleScene.enemies[0];
        int banditHp = bandit.hp;
        Game.press(Game.FIRE, Game.LEFT, Game.FIRE, Game.FIRE, Game.FIRE);
        // Only one cost has been taken, even though FIRE was pressed four times after LEFT.
        assertEquals(12 - cost, hero.mp);
        assertSame(hero, Game.waitForTurn());
        assertTrue(bandit.hp < banditHp);
        banditHp = bandit.hp;
        // DOWN picks a different skill; the message (scene 9) must be the 真气不足 text, so the 12 -
        // cost left does not cover that skill.
        Game.press(Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitFor(9);
        assertEquals(BattleScene.insufficientQiMsg, Game.text(Game.canvas.currentMessage));
        Game.press(Game.FIRE, Game.UP, Game.FIRE, Game.FIRE);
        // The refused skill took no qi, so only two costs are gone.
        assertEquals(12 - 2 * cost, hero.mp);
        assertSame(hero, Game.waitForTurn());
        assertTrue(bandit.hp < banditHp);

        Game.press(Game.FIRE, Game.UP, Game.FIRE);
        Game.waitFor(8);
        NpcTemplate pill = GameCanvas.findItemTemplate(2);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(4, pill.shopCategory);
        assertEquals(500 - pill.price, GameCanvas.bag.gold);
        assertEquals(1, GameCanvas.bag.countOfBonus(pill));
        // RSK leaves the shop, and scene 20 is the battle again.
        Game.press(Game.RSK);
        Game.waitFor(20);

        int attack = hero.hero.bonusAttack;
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        assertEquals(attack + pill.attackBonus, hero.hero.bonusAttack);
        assertEquals(0, GameCanvas.bag.countOfBonus(pill));
        assertSame(hero, Game.waitForTurn());
    }
}
