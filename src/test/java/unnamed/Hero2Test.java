/*
 * Tests Hero2 stats without running the game. hero() builds a hero from a hand-filled ActorDef,
 * and item() makes gear whose bonuses are one base value plus fixed offsets, so each stat's source
 * can be traced. inBag() reads counts from GameCanvas.bag, which the equipment test replaces
 * first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class Hero2Test {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    static Hero2 hero() {
        ActorDef def = new ActorDef();
        // An empty levelSkillIds table keeps skill learning out of these stat tests.
        def.levelSkillIds = new short[0][];
        def.hp = 100;
        def.mp = 40;
        def.minAttack = 10;
        def.maxAttack = 20;
        def.defense = 5;
        def.weaponType = 1;
        def.armorType = 2;
        def.hpGrowth = 7;
        def.mpGrowth = 3;
        def.attackGrowth = 2;
        def.defenseGrowth = 3;
        return new Hero2(def);
    }

    // maxHp, maxMp, crit, minAttack, maxAttack, defence, dodge, shield, ammo; `attack` is no hero stat
    static ItemInfo item(int id, int type, int v, int flags) {
        ItemInfo info = new ItemInfo();
        info.id = (short) id;
        info.type = (byte) type;
        info.maxHpBonus = (short) v;
        info.maxMpBonus = (short) (v + 1);
        info.critBonus = (byte) (v + 2);
        info.minAttackBonus = (short) (v + 3);
        info.maxAttackBonus = (short) (v + 4);
        info.defenseBonus = (short) (v + 5);
        info.dodgeBonus = (byte) (v + 6);
        info.range = (byte) (v + 7);
        info.flags = (byte) flags;
        info.attack = 1000;
        return info;
    }

    /**
     * Matches the entry by identity rather than id, and returns 0 when that type's list has no
     * entry for the item.
     */
    static int inBag(ItemInfo info) {
        Vector list = GameCanvas.bag.equipsByType[info.type];
        for (int i = 0; i < list.size(); ++i) {
            if (((EquipItem) list.elementAt(i)).info == info) {
                return ((EquipItem) list.elementAt(i)).count;
            }
        }
        return 0;
    }

    @Test
    public void experienceCurveAcrossEveryTierBoundary() {
        Hero2 h = hero();
        assertEquals(70, h.nextLevelExp);
        // At level 1 a hero needs 70, so 69 falls one short and the 70th point makes a level
        // available.
        h.addExperience(69);
        assertFalse(h.canLevelUp());
        h.addExperience(1);
        assertTrue(h.canLevelUp());
        // {level reached, experience it then needs}
        int[][] curve = {{2, 130}, {3, 280}, {4, 520}, {5, 800}, {8, 1580}, {9, 1515}, {18, 5160}, {19, 4110},
                {32, 10740}, {33, 10623}, {51, 21207}, {52, 28928}, {53, 21236}, {80, 35600}, {81, 34244}, {82, 41620}};
        // Each row sets the level just below its target and adds one point less than two levels'
        // worth. For {2,130} that is 70+129=199 at level 1, and one more point gives two levels.
        // setLevel(2) then leaves 200-70=130, with 130 needed next. Rows come in pairs across tier
        // boundaries, where the requirement may fall, as from 1580 to 1515.
        for (int i = 0; i < curve.length; ++i) {
            h.experience = 0;
            h.setLevel(curve[i][0] - 1);
            h.addExperience(h.nextLevelExp + curve[i][1] - 1);
            assertEquals(1, h.levelsAvailable());
            h.addExperience(1);
            assertEquals(2, h.levelsAvailable());
            h.setLevel(curve[i][0]);
            assertEquals(curve[i][1], h.nextLevelExp);
            assertEquals(curve[i][1], h.experience);
        }
    }

    @Test
    public void levelUpGrowsHpMpAttackAndDefence() {
        Hero2 h = hero();
        // After two levels with the effect flag, hp and mp equal their raised maxima. Min and max
        // attack each gain 4, twice attackGrowth.
        h.addLevels(2, true);
        assertEquals(3, h.level);
        assertTrue(h.effectPlaying);
        assertEquals(117, h.hp);
        assertEquals(117, h.maxHp);
        assertEquals(49, h.mp);
        assertEquals(49, h.maxMp);
        assertEquals(14, h.minAttack);
        assertEquals(24, h.maxAttack);
        assertEquals(8, h.defense);
    }

    @Test
    public void equipmentAddsToStatsAndSwapsWithTheBag() {
        GameCanvas.bag = new GameData();
        Hero2 h = hero();
        ItemInfo sword = item(1, 1, 1, 9);
        ItemInfo hat = item(2, 5, 10, 2);
        ItemInfo sabre = item(3, 1, 0, 0);
        // Equipping takes a piece out of the bag, so each piece is added first; the two worn ones
        // end at 0.
        GameCanvas.bag.addEquipCount(sword, 1);
        GameCanvas.bag.addEquipCount(hat, 1);
        GameCanvas.bag.addEquipCount(sabre, 2);
        h.equipItem(new EquipItem(sword, 1));
        h.equipItem(new EquipItem(hat, 1));
        // Each stat is the base plus both items' offsets: maxHp 100+1+10=111 and minAttack
        // 10+4+13=27. Shield 25 is the two range values, 8+17.
        assertEquals(111, h.maxHp);
        assertEquals(53, h.maxMp);
        assertEquals(15, h.critChance);
        assertEquals(27, h.minAttack);
        assertEquals(39, h.maxAttack);
        assertEquals(26, h.defense);
        assertEquals(23, h.dodgeChance);
        assertEquals(25, h.shield);
        assertEquals(2, h.ammo);
        assertEquals(0, inBag(sword));
        assertEquals(0, inBag(hat));

        // The sabre shares type 1 with the sword, so it takes slot 0 and sends the sword back to
        // the bag while the hat keeps slot 3. minAttack drops to 10+3+13=26.
        h.equipItem(new EquipItem(sabre, 1));
        assertSame(sabre, h.slots[0]);
        assertSame(hat, h.slots[3]);
        assertEquals(1, inBag(sword));
        assertEquals(1, inBag(sabre));
        assertEquals(26, h.minAttack);
    }
}
