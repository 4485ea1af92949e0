/*
 * Exercises GameData's two stores. Consumables are stacked by template in consumablesByType[type],
 * and gear is counted per ItemInfo in equipsByType[type]. The test also checks the flat id/count
 * arrays that listEquipment and listItems build from those stores.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameDataTest {
    static NpcTemplate item(int id, int type) {
        NpcTemplate t = new NpcTemplate();
        t.id = (short) id;
        t.type = (byte) type;
        return t;
    }

    static ItemInfo gear(int id, int type) {
        ItemInfo info = new ItemInfo();
        info.id = (short) id;
        info.type = (byte) type;
        return info;
    }

    @Test
    public void stacksGrowShrinkAndLeaveTheBagWhenEmpty() {
        GameData bag = new GameData();
        NpcTemplate pill = item(3, 0);
        // A second add to the same template grows one stack to 5, and it adds no new entry.
        bag.addBonusCount(pill, 2);
        bag.addBonusCount(pill, 3);
        bag.addBonusCount(item(4, 0), 1);
        assertEquals(2, bag.consumablesByType[0].size());
        assertEquals(5, bag.countOfBonus(pill));
        // Reaching 0 removes the entry, so only item 4's stack is left.
        bag.addBonusCount(pill, -5);
        assertEquals(0, bag.countOfBonus(pill));
        assertEquals(1, bag.consumablesByType[0].size());
        // A negative count for an absent item adds nothing.
        bag.addBonusCount(item(9, 0), -1);
        assertEquals(1, bag.consumablesByType[0].size());

        ItemInfo ring = gear(7, 7);
        bag.addEquipCount(ring, 1);
        bag.addEquipCount(gear(2, 5), 2);
        bag.addEquipCount(ring, 1);
        assertEquals(1, bag.equipsByType[7].size());
        assertEquals(2, bag.countOfEquip(ring));
        // Pairs of id and count, ordered by type: gear 2 (type 5) before the ring (type 7).
        assertArrayEquals(new int[] {2, 2, 7, 2}, bag.listEquipment());
        assertArrayEquals(new int[] {4, 1}, bag.listItems());
        // An empty bag gives null, not an empty array.
        assertNull(new GameData().listItems());
    }
}
