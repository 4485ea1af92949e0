package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules behind a won battle: rewards from the drop tables, and the level cap on EXP.
public class BattleRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.newGame();
    }

    // Each roll at 20% of its range: exp = roll(exp, exp+range) * level, gold = gold * (level / 10 + 1) plus
    // roll(that, gold+range), and an item or gear drops when the 0..99 roll is at most its chance.
    @Test
    public void rewardsComeFromEachEnemysDropTableAndLevelAndTheGoldIsSummed() throws Exception {
        Game.fixRandom(20);
        Fighter first = new Fighter();
        first.level = 4;
        Fighter second = new Fighter();
        second.level = 12;
        // computeRewards takes the enemies' levels from this static array.
        BattleScene.enemies = new Fighter[] {first, second};
        BattleScene battle = new BattleScene();
        battle.computeRewards(new Card[] {new Card(1, 1, 0), new Card(0, 0, 0)});
        // 64 and 22 are the two tables' EXP rolls at 20%, times levels 4 and 12.
        assertEquals(64 * 4 + 22 * 12, battle.rewardExp);
        // Gold total first, then one line per drop with its count.
        assertEquals("金钱288两\n金创药 X 2\n大力丸 X 1\n回气丹 X 1\n钢剑 X 1", battle.rewardText);
        GameData bag = GameCanvas.bag;
        int silver = bag.gold;
        int[] counts = {bag.countOfBonus(GameCanvas.findItemTemplate(0)), bag.countOfBonus(GameCanvas.findItemTemplate(1)),
            bag.countOfBonus(GameCanvas.findItemTemplate(2)), bag.countOfEquip(GameCanvas.findGearTemplate(1))};
        battle.grantRewards();
        // 168 and 120 are the two enemies' gold, which sum to the 288 in the text.
        assertEquals(silver + 168 + 120, bag.gold);
        assertEquals(counts[0] + 2, bag.countOfBonus(GameCanvas.findItemTemplate(0)));
        assertEquals(counts[1] + 1, bag.countOfBonus(GameCanvas.findItemTemplate(1)));
        assertEquals(counts[2] + 1, bag.countOfBonus(GameCanvas.findItemTemplate(2)));
        assertEquals(counts[3] + 1, bag.countOfEquip(GameCanvas.findGearTemplate(1)));
    }

    // GameCanvas.extraFlag (the bought cap) is not set: a hero at level 35 wins silver and drops but no EXP.
    @Test
    public void atLevelThirtyFiveAWinGivesNoExpWhileTheCapIsNotBought() throws Exception {
        Game.fixRandom(50);
        Hero2 hero = Game.canvas.player;
        // 35 is where EXP stops while GameCanvas.extraFlag is unset.
        hero.setLevel(35);
        int exp = hero.experience;
        Game.teleport(320, 120, "l");
        Game.talk();
        Game.waitFor(9);
        Game.press(Game.FIRE);
        Game.waitFor(20);
        Game.attackUntilDecided();
        BattleScene battle = Game.canvas.battleScene;
        // State 1 is a won battle.
        assertEquals(1, battle.state);
        String shown = Game.text(battle.currentTip);
        int silver = GameCanvas.bag.gold;
        Game.nextPanel();
        Game.waitFor(9);
        // The first line of the result names exactly the silver added.
        assertTrue(shown.startsWith("金钱" + (GameCanvas.bag.gold - silver) + "两"));
        assertTrue(GameCanvas.bag.gold > silver);
        assertEquals(35, hero.level);
        assertEquals(exp, hero.experience);
    }
}
