/*
 * Runs a scripted battle from the talk through the script that follows it, with fixed randomness.
 * It checks the reward panels against the hero and the bag.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// bandit.s: a message, the battle (0x4F) against enemy 3 (flagged: 逃 answers 无法逃跑!) with drop table 1, and
// the script after it.
public class ScriptedBattleTest {
    @Test
    public void banditCannotBeFledBeatenByAttacksPaysWhatThePanelsShowLevelsUpAndTheScriptGoesOn() throws Exception {
        Game.newGame();
        // Fixing the random source makes the battle come out the same each run.
        Game.fixRandom(50);
        Hero2 hero = Game.canvas.player;
        hero.setLevel(4);
        // The hero is one point short of level 5, so any reward levels him up and leaves
        // rewardExp-1. A reward of 30, for example, leaves 29 at level 5.
        hero.experience = hero.nextLevelExp - 1;
        int potions = GameCanvas.bag.countOfBonus(GameCanvas.findItemTemplate(0));
        Game.teleport(320, 120, "l");
        Game.talk();
        Game.waitFor(9);
        Game.press(Game.FIRE);
        Game.waitFor(20);
        // State 2 shows the battle has begun after the talk.
        assertEquals(2, Game.canvas.getState());
        BattleScene battle = Game.canvas.battleScene;
        Game.waitForTurn();
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        Game.waitFor(9);
        assertEquals(BattleScene.cannotFleeMsg, Game.text(Game.canvas.currentMessage));
        Game.press(Game.FIRE);
        Game.waitFor(20);
        Game.press(Game.LEFT, Game.FIRE, Game.FIRE);
        Game.attackUntilDecided();
        assertEquals(0, battle.state);
        assertEquals("获得经验" + battle.rewardExp, Game.text(battle.currentTip));
        int exp = battle.rewardExp;
        Game.nextPanel();
        assertEquals(1, battle.state);
        // The gold-and-items text is read before moving on, while the potion gain is counted only
        // afterwards.
        String shown = Game.text(battle.currentTip);
        Game.nextPanel();
        int gained = GameCanvas.bag.countOfBonus(GameCanvas.findItemTemplate(0)) - potions;
        // Comparing with all of bag.gold holds only if the bag had no gold before the battle.
        assertEquals("金钱" + GameCanvas.bag.gold + "两金创药 X " + gained, shown);
        assertEquals(2, battle.state);
        assertEquals(5, hero.level);
        assertEquals(exp - 1, hero.experience);
        SkillDef sweep = GameCanvas.findSkillDef(2);
        assertTrue(hero.skills.contains(sweep));
        assertEquals("习得" + sweep.name, Game.text(battle.currentTip));
        Game.nextPanel();
        Game.waitFor(9);
        Game.fireUntilScriptEnds();
        assertEquals(1, CommandHandler.getVariable("banditBeaten"));
        assertTrue(Game.canvas.findNpcById(6).hidden);
    }
}
