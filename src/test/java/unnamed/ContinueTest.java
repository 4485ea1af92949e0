/*
 * Plays a new game through two NPC scripts, accepts task 0 and equips a gear item, then saves
 * everything to slot 2 at (300, 300) facing right. reloadImages sends the game back to the
 * start-up screens. The test walks them through the main menu and the slot list to continue slot
 * 2, then checks that position, level, gear, skills, party, bag, task, flags, script variables,
 * NPC visibility and the slot name all came back.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void aSavedSlotComesBackWhole() throws Exception {
        Game.newGame();
        GameCanvas canvas = Game.canvas;
        Game.teleport(112, 260, "u");
        Game.talk();
        Game.fireUntilScriptEnds();
        Game.teleport(280, 200, "l");
        Game.talk();
        Game.waitFor(13);
        Game.press(Game.FIRE);
        Game.fireUntilScriptEnds();
        canvas.getOrCreateTask(GameCanvas.findTaskTemplate(0));
        // The first gear of type 3 in the bag is worn. Its bonus shows up after loading as maxHp =
        // baseMaxHp + 20, and that gear is no longer in the bag.
        canvas.player.equipItem((EquipItem) GameCanvas.bag.equipsByType[3].firstElement());
        Game.teleport(300, 300, "r");
        canvas.save(2);

        canvas.reloadImages();
        Game.waitFor(2);
        Game.press(Game.FIRE);
        Game.waitFor(3);
        // DOWN then FIRE takes the second main-menu entry, which opens the slot list (scene 14).
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(14);
        // Two DOWNs land on slot index 2, the one saved above.
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(5);
        Game.waitIdle();

        Hero2 hero = canvas.player;
        assertEquals(300, hero.x);
        assertEquals(300, hero.y);
        // Direction 3 is what "r" was saved as.
        assertEquals(3, hero.direction);
        assertEquals(2, hero.level);
        assertEquals(30, hero.experience);
        assertSame(GameCanvas.findGearTemplate(2), hero.slots[1]);
        assertEquals(hero.baseMaxHp + 20, hero.maxHp);
        assertTrue(hero.skills.contains(GameCanvas.findSkillDef(5)));
        assertEquals(2, GameCanvas.partyMembers.size());
        assertEquals(500, GameCanvas.bag.gold);
        assertEquals(2, GameCanvas.bag.countOfBonus(GameCanvas.findItemTemplate(1)));
        assertEquals(0, GameCanvas.bag.countOfEquip(GameCanvas.findGearTemplate(2)));
        assertEquals(1, GameCanvas.bag.countOfEquip(GameCanvas.findGearTemplate(3)));
        assertEquals(0, canvas.getTaskState(0));
        assertTrue(GameCanvas.unlockFlags[0]);
        assertEquals(1, CommandHandler.getVariable("joined"));
        assertEquals(1, CommandHandler.getVariable("gifted"));
        // After loading, NPC 3 is either gone from the map or hidden.
        assertTrue(canvas.findNpcById(3) == null || canvas.findNpcById(3).hidden);
        assertEquals("竹林村", canvas.slotNames[2]);
    }
}
