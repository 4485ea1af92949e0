/*
 * The helpers reach a page with LSK, RIGHT, DOWN and FIRE, then read private GameMenu fields by
 * reflection to see where they landed. State carries over between tests, so their name order
 * matters. d_ leaves hero 0 wearing nothing, e_ fixes pillAttack for j_, and i_ stores savedGold,
 * which j_ checks after loading.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The in-game menu (LSK on the map), one job per test. The tests share one game and run in name order;
// each starts and ends on the map.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    static GameMenu menu;
    /**
     * Gold at the time of i_'s save; j_ compares it after loading.
     */
    static int savedGold;
    /**
     * Hero 0's minAttack after e_'s pill. j_ expects the loaded save to hold it.
     */
    static int pillAttack;

    // A new game; then the gifts (silver, 3 金创药, 2 回气丹, 铁剑 钢剑 布衣 玉佩, a level, 七和冰棱 0),
    // 令狐冲 joins and the elder's task is accepted.
    @BeforeClass
    public static void party() throws Exception {
        Game.newGame();
        menu = GameCanvas.gameMenu;
        script("gift");
        script("friend");
        script("elder");
        assertEquals(2, GameCanvas.partyMembers.size());
        assertEquals(1, GameCanvas.activeTasks.size());
    }

    static void script(String name) throws Exception {
        Game.canvas.setScriptName(name);
        // Waits up to 2 s for the state to leave 3, meaning the set script has started, before
        // firing through its screens.
        for (int i = 0; i < 40 && Game.canvas.getState() == 3; i++) {
            Thread.sleep(50);
        }
        Game.fireUntilScriptEnds();
    }

    static Hero2 hero(int i) {
        return (Hero2) GameCanvas.partyMembers.elementAt(i);
    }

    static int menuField(String name) throws Exception {
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        // Any numeric field, read as a boxed Number and widened to int.
        return ((Number) f.get(menu)).intValue();
    }

    // The page on show: tabs 0-5, hero equipment 6, hero skills 7, choose a hero 8/9/11.
    static int page() throws Exception {
        return menuField("screenState");
    }

    static void openTab(int tab) throws Exception {
        Game.press(Game.LSK);
        Game.waitFor(8);
        // At most six RIGHT presses, one per tab; the assertion fails if the tab never comes up.
        for (int i = 0; i < 6 && page() != tab; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(tab, page());
    }

    static void closeMenu() throws Exception {
        // RSK backs out one page at a time, up to six, until the menu (scene 8) has closed.
        for (int i = 0; i < 6 && GameCanvas.sceneState == 8; i++) {
            Game.press(Game.RSK);
        }
        Game.waitFor(5);
    }

    // System tab: 保存游戏, 读取游戏, 游戏设置, 游戏关于, 游戏帮助, 回主菜单
    static void systemItem(int item) throws Exception {
        // FIRE enters the system list, DOWN moves until menuSelection matches, and FIRE picks that
        // entry.
        openTab(5);
        Game.press(Game.FIRE);
        for (int i = 0; i < 6 && menu.menuSelection != item; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    @Test
    public void a_softKeysOpenAndCloseTheMenu() throws Exception {
        Game.press(Game.LSK);
        Game.waitFor(8);
        Game.press(Game.RSK);
        Game.waitFor(5);
    }

    @Test
    public void b_statusOfEachHero() throws Exception {
        openTab(0);
        Game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals(6, page());
        // The RIGHT moved the page to the second hero.
        assertEquals(1, menuField("activeHero"));
        Game.press(Game.RSK);
        assertEquals(0, page());
        closeMenu();
    }

    @Test
    public void c_equipFromTheBag() throws Exception {
        ItemInfo cloth = GameCanvas.gearTemplates[2];
        openTab(1);
        // The second bag entry is picked; it opens the hero chooser, page 8.
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(8, page());
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, page());
        assertSame(cloth, hero(1).slots[1]);
        assertNull(hero(0).slots[1]);
        // The bag held just one 布衣, and it is now worn by hero 1.
        assertEquals(0, GameCanvas.bag.countOfEquip(cloth));
        closeMenu();
    }

    @Test
    public void d_equipAndTakeOffOnTheHeroPage() throws Exception {
        openTab(0);
        // hero 0's page, open the slots, down to 武, pick from the bag
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        assertSame(GameCanvas.gearTemplates[0], hero(0).slots[0]);
        assertEquals(0, GameCanvas.bag.countOfEquip(GameCanvas.gearTemplates[0]));
        // a worn slot offers 更换装备 / 卸下 / 取消; 钢剑 needs level 3
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        // The refusal is shown in a message box (scene 9), and the worn sword stays in its slot.
        Game.waitFor(9);
        assertSame(GameCanvas.gearTemplates[0], hero(0).slots[0]);
        Game.press(Game.FIRE);
        Game.waitFor(8);
        int attack = hero(0).minAttack;
        // FIRE, DOWN, FIRE chooses 卸下.
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        assertNull(hero(0).slots[0]);
        assertEquals(1, GameCanvas.bag.countOfEquip(GameCanvas.gearTemplates[0]));
        // Taking off the sword returns it to the bag and removes its 5 attack.
        assertEquals(attack - 5, hero(0).minAttack);
        closeMenu();
    }

    @Test
    public void e_useAnItem() throws Exception {
        // With hp at 10, the gain is measurable; 110 means this item restored 100, and its stack
        // went from 3 to 2.
        hero(0).hp = 10;
        openTab(2);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(9, page());
        Game.press(Game.FIRE);
        Game.waitFor(9);
        assertEquals(110, hero(0).hp);
        assertEquals(2, GameCanvas.bag.countOfBonus(GameCanvas.itemTemplates[0]));
        Game.press(Game.FIRE);
        Game.waitFor(8);
        closeMenu();
        // 大力丸 (attack +2 for good), last in the bag; j_loadFromASlot finds it kept by the save
        GameCanvas.bag.addBonusCount(GameCanvas.itemTemplates[2], 1);
        pillAttack = hero(0).minAttack + 2;
        openTab(2);
        Game.press(Game.FIRE);
        // Size - 1 RIGHT presses move from the first consumable to the last one.
        for (int i = 1; i < GameCanvas.bag.consumablesByType[0].size(); i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE, Game.FIRE);
        Game.waitFor(9);
        assertEquals(pillAttack, hero(0).minAttack);
        Game.press(Game.FIRE);
        Game.waitFor(8);
        closeMenu();
    }

    @Test
    public void f_healSkill() throws Exception {
        Hero2 h = hero(0);
        h.hp = 10;
        int mp = h.mp;
        openTab(0);
        // hero 0's page, on to his skills, open the list, 疗伤术 (heal 30 + 20%, qi 8), on himself
        Game.press(Game.FIRE, Game.FIRE, Game.RIGHT);
        assertEquals(7, page());
        // its description keeps kind, cost, cures and heal when it also cures
        SkillDef heal = (SkillDef) h.skills.elementAt(1);
        // The flags are set only so that the description shows the cure parts. They are cleared
        // again before the cast.
        heal.curePoisonFlag = heal.cureStunFlag = 1;
        Game.press(Game.FIRE, Game.DOWN);
        assertEquals("单体恢复（真气8点），解毒，解昏睡恢复体力20%，加30", Game.text(menu.messageBox));
        heal.curePoisonFlag = heal.cureStunFlag = 0;
        Game.press(Game.FIRE);
        assertEquals(11, page());
        Game.press(Game.FIRE);
        assertEquals(7, page());
        // The heal adds a flat 30 plus 20% of baseMaxHp in integer division.
        assertEquals(10 + 30 + h.baseMaxHp * 20 / 100, h.hp);
        assertEquals(mp - 8, h.mp);
        closeMenu();
    }

    @Test
    public void g_crystals() throws Exception {
        openTab(3);
        Game.press(Game.FIRE);
        assertNotNull(menu.messageBox);
        Game.press(Game.DOWN, Game.DOWN);
        // Two DOWNs from the first crystal leave gemIndex at 2.
        assertEquals(2, menuField("gemIndex"));
        closeMenu();
    }

    @Test
    public void h_tasks() throws Exception {
        openTab(4);
        // The task tab lists exactly the active tasks. It closes with a single RSK straight back
        // to the map.
        assertEquals(GameCanvas.activeTasks.size(), menu.taskList.getCount());
        assertNotNull(menu.messageBox);
        Game.press(Game.RSK);
        Game.waitFor(5);
    }

    @Test
    public void i_saveToASlot() throws Exception {
        savedGold = GameCanvas.bag.gold;
        systemItem(0);
        assertEquals(1, menu.submenuState);
        Game.press(Game.FIRE);
        Game.waitFor(9);
        // Slot 0 is written to its own record store as a single record.
        RecordStore store = RecordStore.openRecordStore("XiaoAoDB0", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertTrue(Game.canvas.slotSaved[0]);
        assertEquals("竹林村", Game.canvas.slotNames[0]);
        Game.press(Game.FIRE);
        Game.waitFor(8);
        closeMenu();
    }

    @Test
    public void j_loadFromASlot() throws Exception {
        // Gold set to 1 so that only a load can bring back savedGold.
        GameCanvas.bag.gold = 1;
        systemItem(1);
        assertEquals(2, menu.submenuState);
        Game.press(Game.FIRE);
        Game.waitFor(5);
        Game.waitIdle();
        assertEquals(savedGold, GameCanvas.bag.gold);
        assertEquals(2, GameCanvas.partyMembers.size());
        // The pill's attack gain in e_ was saved with the hero.
        assertEquals(pillAttack, hero(0).minAttack);
    }

    @Test
    public void k_musicVolumeIsKept() throws Exception {
        systemItem(2);
        assertEquals(3, menu.submenuState);
        int volume = Game.canvas.musicVolume;
        Game.press(Game.RIGHT);
        Thread.sleep(1000);
        // Each RIGHT raises the volume by 20.
        assertEquals(volume + 20, Game.canvas.musicVolume);
        Game.press(Game.RSK);
        assertEquals(0, menu.submenuState);
        Game.canvas.musicVolume = volume;
        // The field is reset, and loadSettings reading back volume + 20 shows that closing the
        // setting page stored the new value.
        Game.canvas.loadSettings();
        assertEquals(volume + 20, Game.canvas.musicVolume);
        closeMenu();
    }

    @Test
    public void l_aboutAndHelp() throws Exception {
        systemItem(3);
        assertEquals(4, menu.submenuState);
        assertNotNull(Game.canvas.pageText);
        // RSK leaves 关于, and DOWN then FIRE opens 帮助 (state 5).
        Game.press(Game.RSK, Game.DOWN, Game.FIRE);
        assertEquals(5, menu.submenuState);
        Game.press(Game.RSK);
        assertEquals(0, menu.submenuState);
        closeMenu();
    }

    @Test
    public void m_backToTheMainMenu() throws Exception {
        systemItem(5);
        // 回主菜单 ends on scene 2, the start-up screen that Game.toMainMenu waits for.
        Game.waitFor(2);
    }
}
