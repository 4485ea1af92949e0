/*
 * Drives a new game through scripted NPC talks and checks what each one changes. A gift script
 * pays gold, items, gear, a skill and a level, and a repeat talk pays nothing. A recruit grows the
 * party to two and hides the NPC. A dismissal then returns the member's gear to the shared bag.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GiftAndPartyTest {
    @Test
    public void scriptsGiveAndMembersJoinAndLeave() throws Exception {
        Game.newGame();
        Hero2 hero = Game.canvas.player;
        // the gift's level takes him from 4 to 5, where he learns 横扫千军
        hero.setLevel(4);
        Game.teleport(112, 260, "u");
        Game.talk();
        Game.fireUntilScriptEnds();
        assertEquals(500, GameCanvas.bag.gold);
        assertEquals(3, GameCanvas.bag.countOfBonus(GameCanvas.findItemTemplate(0)));
        assertEquals(1, GameCanvas.bag.countOfEquip(GameCanvas.findGearTemplate(2)));
        assertTrue(hero.skills.contains(GameCanvas.findSkillDef(5)));
        assertEquals(5, hero.level);
        assertTrue(hero.skills.contains(GameCanvas.findSkillDef(2)));
        assertEquals(30, hero.experience);
        assertTrue(GameCanvas.unlockFlags[0]);
        // Talking to the giver again must not pay twice, so gold stays at 500.
        Game.press(Game.FIRE);
        Game.fireUntilScriptEnds();
        assertEquals(500, GameCanvas.bag.gold);

        Game.teleport(280, 200, "l");
        Game.talk();
        Game.waitFor(13);
        Game.press(Game.FIRE);
        Game.fireUntilScriptEnds();
        assertEquals(2, GameCanvas.partyMembers.size());
        Hero2 friend = (Hero2) GameCanvas.partyMembers.lastElement();
        assertEquals("令狐冲", friend.profile.name);
        assertTrue(Game.canvas.findNpcById(3).hidden);
        // The gear goes straight into the friend's slot, so the bag holds none of it until the
        // dismissal moves it there.
        friend.slots[0] = GameCanvas.findGearTemplate(6);

        Game.teleport(48, 180, "d");
        Game.talk();
        Game.waitFor(13);
        Game.press(Game.FIRE);
        Game.fireUntilScriptEnds();
        assertEquals(1, GameCanvas.partyMembers.size());
        assertEquals(1, GameCanvas.bag.countOfEquip(GameCanvas.findGearTemplate(6)));
    }
}
