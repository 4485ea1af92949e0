/*
 * Runs a party menu and a shop as one state machine over the shared screenState byte: updateLayout
 * sets the viewport and per-frame derived values, handleInput reads keys through Display2 and
 * moves between states, and paint draws whichever state is current, so all three must see the same
 * field values. Artwork is loaded by loadBaseImages for the menu or by openShop for the shop, and
 * setHeroes binds the party and restores the tab that was open when the menu was last left.
 * Picking equipment, buying, selling, using consumables and casting healing skills change
 * GameCanvas.bag and the Hero2 objects directly. menuTab, screenState, returnState and heroIndexes
 * are static, so their values survive between instances and openings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
    /**
     * Label i is drawn beside drawStatValue index i in state 0, so the order must match that
     * method's branches: level, hp over maxHp, mp over maxMp, experience over nextLevelExp,
     * critChance, minAttack, defense. The seven labels fill a four-row grid as column 0 rows 0 to
     * 3 and column 1 rows 0 to 2.
     */
    public static String[] attributeNames = {"\u7b49\u7ea7", "\u4f53\u529b", "\u771f\u6c14", "\u7ecf\u9a8c", "\u66b4\u51fb",
            "\u653b\u51fb", "\u9632\u5fa1"};
    /**
     * Five labels shared by drawHeroPanel and states 8, 9 and 11; label k sits on the row where
     * drawHeroStat, drawHeroStatPair and drawStatDeltas print stat k, so the order maxHp, maxMp,
     * critChance, minAttack, defense must stay in step with those methods.
     */
    public static String[] combatStatNames = {"\u4f53\u529b", "\u771f\u6c14", "\u66b4\u51fb", "\u653b\u51fb", "\u9632\u5fa1"};
    /**
     * Row labels for drawEquipGrid, one per bag list in subTab order: label 0 at grid row 0, label
     * 1 at row 3, labels 2 to 4 at rows 5, 6 and 7, matching where each list's items and the
     * highlight are drawn.
     */
    public static String[] equipSlotNames = {"\u6b66", "\u9632", "\u9970", "\u5e3d", "\u978b"};
    /**
     * Six system entries; menuSelection wraps over 0 to 5 and the confirm switch in state 5
     * handles each index, so adding an entry means widening both the wrap limit and that switch.
     */
    public static String[] menuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};
    /**
     * Party bound by setHeroes; activeHero, targetHero and the values stored in heroIndexes all
     * index it. releaseImages sets it to null, so setHeroes must run again before any state that
     * reads it is painted or handled.
     */
    Hero2[] heroes;
    /**
     * Scrolling description panel for the current selection. Most cursor moves rebuild it through
     * showMessage, and paint and updateLayout skip it while null, which is how states with nothing
     * selected show no text.
     */
    RollingCredits messageBox;
    public static final TextStyle blackStyle = new TextStyle(0, 0, (byte) 0);
    /**
     * Built only by initTaskList and only when GameCanvas.activeTasks has entries, so it stays
     * null for an empty task list; state 4 paints it only when non-null.
     */
    Menu taskList;
    /**
     * Visible row count, pixel height and width that initTaskList uses to size taskList;
     * selectedTask is the row it last reported.
     */
    public int taskListRows;
    public int taskListHeight;
    public int taskListWidth;
    public int selectedTask;
    /**
     * Skill list dimensions, the state 7 counterpart of the task list fields; selectedSkill is the
     * skill index that state 11 and useSkill read.
     */
    public int skillListRows;
    public int skillListWidth;
    public int skillListHeight;
    Menu skillList;
    public int selectedSkill;
    /**
     * Action-file backdrop drawn with frame 0 behind the tab pages and state 7, frame 1 behind the
     * 180-pixel overlays and the shop's buy or sell choice, and frame 2 over the panel in state 6.
     */
    private ActionFile backdrop;
    /**
     * Selected tab, 0 to 5; left and right wrap it through wrapIndex with limit 5 and copy it into
     * screenState. Static, like the next two fields, so the value outlives one GameMenu.
     */
    private static byte menuTab;
    /**
     * Current state, read by updateLayout, paint and handleInput: 0 to 5 are the six tab pages
     * (hero stats, equipment bag, consumables, gem board, task list, system options), 6 and 7 are
     * the active hero's equipment and skill pages, 8, 9 and 11 pick a hero on a 180-pixel overlay,
     * and 10 is the shop.
     */
    private static byte screenState;
    /**
     * State to reopen on: written when key 10 leaves the menu from the tab row or from the task
     * list, and after a load from the system tab, then copied into screenState and menuTab by
     * setHeroes.
     */
    private static byte returnState;
    /**
     * Highlighted system entry in state 5, an index into menuItems.
     */
    public byte menuSelection;
    /**
     * Sub-page of state 5: 0 the option list, 1 save-slot picker, 2 load-slot picker, 3 volume
     * bar, 4 and 5 scrolling text pages. paint hides the option list for 3, 4 and 5.
     */
    public byte submenuState;
    private static byte[] knightMoves = {1, 2, 2, 1, -1, -2, -2, -1};
    /**
     * Index into heroIndexes, not into heroes; state 8 moves it over the first heroIndexCount
     * entries and reads heroes[heroIndexes[selectedHero]].
     */
    public byte selectedHero;
    /**
     * Fixed 240 by 320 logical size; the hard-coded coordinates throughout paint assume it.
     */
    public int screenWidth = 240;
    public int screenHeight = 320;
    /**
     * Viewport set by updateLayout: full screen for most states, 180 pixels high for states 8, 9,
     * 11 and the shop's buy or sell choice. offsetX and offsetY centre it, giving 0 for full
     * screen and (320 - 180) / 2 = 70 vertically for the short one.
     */
    public int viewWidth;
    public int viewHeight;
    public int offsetX;
    public int offsetY;
    /**
     * Which tab strip drawTabIcons shows: 0 the six tab icons, 1 the two hero-page icons, 2 none
     * because that method's switch has no case for it.
     */
    public byte drawMode;
    /**
     * Artwork set by loadBaseImages or openShop; most of it is drawn without null checks, so the
     * loader matching the current state must have run before paint.
     */
    private Image frameImage;
    private Image floorImage;
    private Image arrowImage;
    private Image arrowImage2;
    /**
     * True once focus has moved from the tab row into the current tab's content; handleInput then
     * takes the per-state branch, and paint draws cursors, borders and highlights only while it is
     * set.
     */
    private boolean subMenuActive;
    private Image titleImage;
    /**
     * Hero whose stats, equipment and skills the tab pages and states 6 and 7 show; also the
     * caster whose mp useSkill spends.
     */
    private byte activeHero;
    private Image fontImage;
    private Image smallFontImage;
    private Image borderImage;
    private Image[] headImages;
    private Image fontSprite;
    private Image redDigits;
    private Image digits;
    private Image negativeDigits;
    private Image dashImage;
    private Image redArrow;
    private Image greenArrow;
    private Image leftArrows;
    private Image downArrows;
    private Image[] skillIcons;
    private Image smallDashImage;
    private Image buttonImage;
    private Image menuFont;
    private Image pillImage;
    /**
     * Cursor into GameCanvas.bag.consumablesByType[0] for state 2, laid out ten per row;
     * consumableScroll holds its row, consumableIndex / 10.
     */
    private int consumableIndex;
    int consumableScroll;
    /**
     * Index into heroes of the hero chosen in states 9 and 11; reset to 0 when those states are
     * entered and after a confirmed use.
     */
    private int targetHero;
    /**
     * Shop list shared by buy and sell modes: populateItems fills it with fresh entries of count
     * 1, collectSellableItems with the bag's own element references. Both append, so it has to be
     * emptied when the shop list is left, which the key-10 branches of modes 1 and 2 do.
     */
    private Vector items = new Vector();
    /**
     * Cursor into items, laid out eleven per row; itemScroll is its row, selectedItem / 11.
     */
    private int selectedItem;
    int itemScroll;
    /**
     * When true, openShop skips the buy or sell choice and opens the buy list straight away.
     */
    public boolean buyOnly;
    /**
     * Shop sub-mode inside state 10: 0 buy or sell choice, 1 buy list, 2 sell list, 3 buy
     * quantity, 4 sell quantity. Modes 3 and 4 return to 1 and 2 respectively on confirm or key
     * 10.
     */
    public byte shopMode;
    /**
     * 0 for buy and 1 for sell in shop mode 0; wrapIndex with limit 1 toggles it.
     */
    public byte shopCursor;
    /**
     * Amount chosen in shop modes 3 and 4; totalPrice is recomputed from it by updateLayout on
     * every frame, so handleInput acts on the total from the last updateLayout call.
     */
    public int quantity;
    public int totalPrice;
    public byte shopCategory;
    /**
     * Highlighted gem in state 3, an index into GameCanvas.unlockFlags, gemImages and the pairs of
     * gemSlotPositions.
     */
    private int gemIndex;
    private Image[] gemImages;
    private Image boardImage;
    private Image plateImage;
    private Image glowImage;
    /**
     * Seven x, y pairs relative to offsetX and offsetY, one per gem; gem i reads elements i*2 and
     * i*2+1, so gem 3 sits at 81, 179.
     */
    private final int[] gemSlotPositions = {109, 81, 64, 102, 57, 146, 81, 179, 137, 179, 161, 146, 154, 102};
    private Image slotImage;
    private Image[] equipIcons;
    private Image highlightImage;
    private Image smallDigits;
    /**
     * Cursor into the bag list chosen by subTab in state 1, ten per grid row; reset to 0 whenever
     * subTab changes so it cannot point past a shorter list.
     */
    private int listSelection;
    /**
     * Bag list shown in state 1, 0 to 4: getWeaponList, getArmorList, then equipsByType[7], [5]
     * and [6], in that order.
     */
    private byte subTab;
    /**
     * Static list of candidate heroes for state 8, filled on confirm in state 1 with indexes into
     * heroes; -1 marks an empty entry and resetSelection restores all three entries to -1.
     */
    private static byte[] heroIndexes = {-1, -1, -1};
    /**
     * Number of filled heroIndexes entries; it bounds selectedHero's wrap in state 8.
     */
    private static byte heroIndexCount = 0;
    /**
     * Equipment picked in state 1 and offered to the heroes of state 8; cleared by resetSelection.
     */
    EquipItem selectedEquip;
    /**
     * Cursor over the hero's slots in state 6; it selects a triple of equipSlotPositions rather
     * than a slot index directly.
     */
    private byte equipSlot;
    /**
     * Second level of focus in states 6 and 7: in 6 it opens the slot cursor, in 7 it hands keys
     * to skillList. Both states share it, so leaving either through key 10 clears it.
     */
    boolean detailOpen;
    /**
     * Five x, y, slot-index triples for state 6 in cursor order: equipSlot e reads elements e*3,
     * e*3+1 and e*3+2. The cursor order differs from slot order; equipSlot 3 reads 15, 136, 0 and
     * so edits slot 0, and drawHeroPanel draws slot 0's icon from the same three elements.
     */
    private final int[] equipSlotPositions = {49, 64, 3, 42, 98, 1, 73, 119, 2, 15, 136, 0, 31, 171, 4};
    /**
     * True while state 6 is choosing a bag item for the highlighted slot; left and right then move
     * slotItemIndex.
     */
    boolean equipPicking;
    /**
     * Pop-up for a filled slot in state 6; while non-null it takes all input until confirm or key
     * 10 closes it.
     */
    Menu equipActions;
    /**
     * Cursor into the bag list that fits the highlighted slot, ten per row in drawHeroPanel; reset
     * to 0 after every pick or cancel.
     */
    private byte slotItemIndex;
    /**
     * Stat values the hero would have after equipping the previewed item, written by previewEquip
     * and compared with the hero's current values in drawStatDeltas.
     */
    private int previewHp;
    private int previewMp;
    private int previewCritChance;
    private int previewAttack;
    private int previewDefense;
    /**
     * Raised by key 10 in shop modes 0, 1 and 2; cleared by setHeroes and openShop.
     */
    public boolean shopClosed = false;

    /**
     * Binds a party: loads one head image per hero, rebuilds the task list, resets the viewport
     * and focus, then reopens the tab saved in returnState. The task list is built before the tab
     * is restored because restoring tab 4 selects its first row.
     */
    public void setHeroes(Hero2[] party) {
        headImages = new Image[party.length];
        for (int i = 0; i < headImages.length; i++) {
            // Head files are numbered from 1, so portraitIndex 0 loads head_1; headImages follows
            // party order, which paint's portrait loop relies on.
            headImages[i] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("head_").append(party[i].profile.portraitIndex + 1).append(GameCanvas.imageExt).toString());
        }
        initTaskList();
        this.heroes = party;
        shopClosed = false;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        offsetX = 0;
        offsetY = 0;
        activeHero = 0;
        subMenuActive = false;
        // screenState and menuTab both come from the static returnState, so a first opening starts
        // on tab 0 and later ones on the tab that was open when the menu was left.
        screenState = menuTab = returnState;
        // Tab 4 has no separate focus step: it opens already focused and, with tasks present,
        // shows the first task's hint.
        if (screenState == 4) {
            subMenuActive = true;
            if (!GameCanvas.activeTasks.isEmpty()) {
                taskList.select(0);
                showMessage(((ListEntry) GameCanvas.activeTasks.elementAt(0)).source.hint, 212, 90);
            }
        }
    }

    /**
     * Loads every image the menu pages draw; paint dereferences most of these without null checks,
     * so this must run before the first paint of any non-shop state.
     */
    public void loadBaseImages() {
        // The backdrop action file is paired with two sheet images, passed in the order
        // ActionFile.loadFromPath receives them.
        String path = new StringBuffer().append(GameCanvas.imageDir).append("jiemian").append(".a2").toString();
        Image[] images = new Image[2];
        images[0] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiemian").append(GameCanvas.imageExt).toString());
        images[1] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("renwu4").append(GameCanvas.imageExt).toString());
        backdrop = ActionFile.loadFromPath(path, images);
        titleImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("bag_title").append(GameCanvas.imageExt).toString());
        fontImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("zi4").append(GameCanvas.imageExt).toString());
        smallFontImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("zilv").append(GameCanvas.imageExt).toString());
        slotImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("kuang5").append(GameCanvas.imageExt).toString());
        borderImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("kuang7").append(GameCanvas.imageExt).toString());
        arrowImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiantou").append(GameCanvas.imageExt).toString());
        arrowImage2 = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiantou2").append(GameCanvas.imageExt).toString());
        // One icon sheet per equipment slot index; the drawing code cuts slot 0's sheet into 20
        // frames, slot 1's into 14, slot 2's into 5 and slots 3 and 4 into 7 each.
        equipIcons = new Image[5];
        for (int i = 0; i < equipIcons.length; i++) {
            equipIcons[i] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("equip_icon").append(i).append(GameCanvas.imageExt).toString());
        }
        pillImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("danyao").append(GameCanvas.imageExt).toString());
        highlightImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("kuang6").append(GameCanvas.imageExt).toString());
        smallDigits = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("xiaozi").append(GameCanvas.imageExt).toString());
        skillIcons = new Image[2];
        for (int i = 0; i < skillIcons.length; i++) {
            skillIcons[i] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("skill_icon").append(i).append(GameCanvas.imageExt).toString());
        }
        smallDashImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("xiao_gang").append(GameCanvas.imageExt).toString());
        frameImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("rect0").append(GameCanvas.imageExt).toString());
        floorImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("diwen").append(GameCanvas.imageExt).toString());
        // Seven gem pictures, one per gemSlotPositions pair; drawGemPanel draws gem i only when
        // GameCanvas.unlockFlags[i] is set.
        gemImages = new Image[7];
        for (int i = 0; i < gemImages.length; i++) {
            gemImages[i] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("baoshi").append(i).append(GameCanvas.imageExt).toString());
        }
        boardImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("shitoupan").append(GameCanvas.imageExt).toString());
        plateImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("pan2").append(GameCanvas.imageExt).toString());
        glowImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("guangquan").append(GameCanvas.imageExt).toString());
        redDigits = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("shuzi2").append(GameCanvas.imageExt).toString());
        digits = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("shuzi").append(GameCanvas.imageExt).toString());
        negativeDigits = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("shuzi3").append(GameCanvas.imageExt).toString());
        dashImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("gang").append(GameCanvas.imageExt).toString());
        redArrow = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiantouhong").append(GameCanvas.imageExt).toString());
        greenArrow = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiantoulv").append(GameCanvas.imageExt).toString());
        leftArrows = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("arrows_l").append(GameCanvas.imageExt).toString());
        downArrows = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("arrows_d").append(GameCanvas.imageExt).toString());
        this.buttonImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("anniu").append(GameCanvas.imageExt).toString());
    }

    /**
     * Prepares the shop: loads the subset of artwork the shop pages and the shared tail of paint
     * use, plus fontSprite and menuFont, then switches to state 10. With buyOnly it fills the buy
     * list at once and starts in mode 1; otherwise it starts at the buy or sell choice.
     */
    public void openShop(byte shopCategory, boolean buyOnly) {
        String path = new StringBuffer().append(GameCanvas.imageDir).append("jiemian").append(".a2").toString();
        Image[] images = new Image[2];
        images[0] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiemian").append(GameCanvas.imageExt).toString());
        images[1] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("renwu4").append(GameCanvas.imageExt).toString());
        backdrop = ActionFile.loadFromPath(path, images);
        fontSprite = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("zi").append(GameCanvas.imageExt).toString());
        frameImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("rect0").append(GameCanvas.imageExt).toString());
        equipIcons = new Image[5];
        for (int i = 0; i < equipIcons.length; i++) {
            equipIcons[i] = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("equip_icon").append(i).append(GameCanvas.imageExt).toString());
        }
        pillImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("danyao").append(GameCanvas.imageExt).toString());
        slotImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("kuang5").append(GameCanvas.imageExt).toString());
        highlightImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("kuang6").append(GameCanvas.imageExt).toString());
        smallDigits = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("xiaozi").append(GameCanvas.imageExt).toString());
        arrowImage2 = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("jiantou2").append(GameCanvas.imageExt).toString());
        fontImage = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("zi4").append(GameCanvas.imageExt).toString());
        digits = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("shuzi").append(GameCanvas.imageExt).toString());
        leftArrows = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("arrows_l").append(GameCanvas.imageExt).toString());
        downArrows = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("arrows_d").append(GameCanvas.imageExt).toString());
        menuFont = Draw.loadImage(new StringBuffer().append(GameCanvas.imageDir).append("menufont").append(GameCanvas.imageExt).toString());
        this.shopCategory = shopCategory;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        offsetX = 0;
        offsetY = 0;
        shopClosed = false;
        this.buyOnly = buyOnly;
        // State 10 routes handleInput and paint into their shop branches; within this class only
        // setHeroes moves screenState away from it.
        screenState = 10;
        if (this.buyOnly) {
            // The buy list must have at least one entry here, since the selected element is read
            // straight away and Vector.elementAt throws on an index past the end. selectedItem
            // keeps whatever value it had, because openShop does not reset it.
            populateItems(this.shopCategory);
            if (items.elementAt(selectedItem) instanceof Bonus) {
                showMessage(((Bonus) items.elementAt(selectedItem)).describe(), 212, 70);
            } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                showMessage(((EquipItem) items.elementAt(selectedItem)).describe(), 212, 70);
            }
            shopMode = 1;
        } else {
            shopMode = 0;
        }
    }

    /**
     * Computes the five stats the hero would have after equipping the item: current value plus the
     * new item's bonus, minus the bonus of the item already in that slot when there is one. For
     * example maxHp 120 with a new +30 replacing an equipped +10 gives previewHp 140; with an
     * empty slot it gives 150.
     */
    public void previewEquip(Hero2 hero2, EquipItem equipItem) {
        if (hero2.slots[equipItem.info.slotIndex] != null) {
            previewHp = hero2.maxHp + equipItem.info.maxHpBonus - hero2.slots[equipItem.info.slotIndex].maxHpBonus;
            previewMp = hero2.maxMp + equipItem.info.maxMpBonus - hero2.slots[equipItem.info.slotIndex].maxMpBonus;
            previewCritChance = hero2.critChance + equipItem.info.critBonus - hero2.slots[equipItem.info.slotIndex].critBonus;
            previewAttack = hero2.minAttack + equipItem.info.minAttackBonus - hero2.slots[equipItem.info.slotIndex].minAttackBonus;
            previewDefense = hero2.defense + equipItem.info.defenseBonus - hero2.slots[equipItem.info.slotIndex].defenseBonus;
        } else {
            previewHp = hero2.maxHp + equipItem.info.maxHpBonus;
            previewMp = hero2.maxMp + equipItem.info.maxMpBonus;
            previewCritChance = hero2.critChance + equipItem.info.critBonus;
            previewAttack = hero2.minAttack + equipItem.info.minAttackBonus;
            previewDefense = hero2.defense + equipItem.info.defenseBonus;
        }
    }

    /**
     * Replaces the message box with a new one; width is the wrap width handed to RollingCredits
     * and the third parameter becomes setViewport's first argument, alongside the font height and
     * a fixed 2.
     */
    public void showMessage(String text, int width, int height) {
        messageBox = new RollingCredits(text, width, GameCanvas.font, blackStyle, (byte) 1);
        messageBox.setViewport(height, GameCanvas.fontHeight, 2);
    }

    /**
     * Clears the state 8 picking context: selectedHero back to 0, no selected equipment and every
     * heroIndexes entry back to -1. heroIndexCount is left as is; state 1 recomputes it before
     * state 8 uses it.
     */
    public void resetSelection() {
        selectedHero = 0;
        selectedEquip = null;
        for (int i = 0; i < heroIndexes.length; i++) {
            heroIndexes[i] = -1;
        }
    }

    /**
     * Builds taskList from each task's toString, four visible rows in a 136-pixel box. Row spacing
     * is the box height minus four rows of font height plus 4, shared over five gaps: with
     * fontHeight 16, (136 - 80) / 5 = 11, so rows are 16 + 11 = 27 pixels apart.
     */
    public void initTaskList() {
        if (!GameCanvas.activeTasks.isEmpty()) {
            String[] entries = new String[GameCanvas.activeTasks.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = ((ListEntry) GameCanvas.activeTasks.elementAt(i)).toString();
            }
            taskListWidth = 172;
            taskListRows = 4;
            taskListHeight = 136;
            int spacing = (taskListHeight - (GameCanvas.fontHeight + 4) * 4) / (4 + 1);
            taskList = new Menu(entries, taskListWidth, GameCanvas.fontHeight + spacing, taskListRows, GameCanvas.font);
        }
    }

    /**
     * Same layout as initTaskList for the active hero's skill names, 150 pixels wide. Only called
     * when moving from state 6 to 7; with no skills skillList keeps its previous value, and state
     * 7's key-10 exit sets it to null.
     */
    public void initSkillList() {
        Hero2 hero2 = heroes[activeHero];
        if (!hero2.skills.isEmpty()) {
            String[] skills = new String[hero2.skills.size()];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = ((SkillDef) hero2.skills.elementAt(i)).name;
            }
            skillListRows = 4;
            skillListWidth = 150;
            skillListHeight = 136;
            int spacing = (skillListHeight - (GameCanvas.fontHeight + 4) * 4) / (4 + 1);
            skillList = new Menu(skills, skillListWidth, GameCanvas.fontHeight + spacing, skillListRows, GameCanvas.font);
        }
    }

    /**
     * Per-frame setup for the current state: chooses drawMode and the viewport, advances scrolling
     * text, refreshes the equipment preview in state 6 and recomputes totalPrice in shop modes 3
     * and 4. paint and handleInput read what it writes.
     */
    public void updateLayout() {
        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                drawMode = 0;
                viewWidth = screenWidth;
                viewHeight = screenHeight;
                // viewWidth equals screenWidth here, so both offsets come out 0; the same formula
                // gives a centred offset when the view is smaller.
                offsetX = (screenWidth - viewWidth) >> 1;
                offsetY = (screenHeight - viewHeight) >> 1;
                if (GameCanvas.instance.pageText != null) {
                    GameCanvas.instance.pageText.scrollStep();
                }
                if (messageBox != null) {
                    messageBox.scrollStep();
                }
                break;
            case 6: {
                Hero2 hero2 = heroes[activeHero];
                // Candidate list for the highlighted slot: the slot index from equipSlotPositions
                // selects the hero's slot type, which selects a bag list. The preview is
                // recomputed every frame from slotItemIndex, so drawStatDeltas always matches the
                // current pick.
                Vector equipList = GameCanvas.bag.equipsByType[hero2.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]];
                if (!equipList.isEmpty()) {
                    previewEquip(hero2, (EquipItem) equipList.elementAt(slotItemIndex));
                }
                if (messageBox != null) {
                    messageBox.scrollStep();
                }
                drawMode = 1;
                break;
            }
            case 7:
                drawMode = 1;
                viewWidth = screenWidth;
                viewHeight = screenHeight;
                offsetX = (screenWidth - viewWidth) >> 1;
                offsetY = (screenHeight - viewHeight) >> 1;
                if (skillList != null) {
                    skillList.scrollSelected();
                }
                if (messageBox != null) {
                    messageBox.scrollStep();
                }
                break;
            case 8:
            case 9:
            case 11:
                drawMode = 2;
                viewWidth = screenWidth;
                // The 180-pixel overlay gives offsetY = (320 - 180) >> 1 = 70; paint's states 8, 9
                // and 11 position everything from that.
                viewHeight = 180;
                offsetX = (screenWidth - viewWidth) >> 1;
                offsetY = (screenHeight - viewHeight) >> 1;
                break;
            case 10:
                viewWidth = screenWidth;
                // Mode 0 uses the short overlay like states 8, 9 and 11; the list and quantity
                // modes use the full screen.
                if (shopMode == 0) {
                    viewHeight = 180;
                } else {
                    viewHeight = screenHeight;
                }
                offsetX = (screenWidth - viewWidth) >> 1;
                offsetY = (screenHeight - viewHeight) >> 1;
                // Buying costs price times quantity; selling returns half, halved after
                // multiplying, so 3 items at price 35 sell for 105 / 2 = 52.
                if (shopMode == 3) {
                    if (items.elementAt(selectedItem) instanceof Bonus) {
                        totalPrice = ((Bonus) items.elementAt(selectedItem)).template.price * quantity;
                    } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                        totalPrice = ((EquipItem) items.elementAt(selectedItem)).info.price * quantity;
                    }
                } else if (shopMode == 4) {
                    if (items.elementAt(selectedItem) instanceof Bonus) {
                        totalPrice = ((Bonus) items.elementAt(selectedItem)).template.price * quantity / 2;
                    } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                        totalPrice = ((EquipItem) items.elementAt(selectedItem)).info.price * quantity / 2;
                    }
                }
                if (messageBox != null) {
                    messageBox.scrollStep();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current state, then a shared tail: the tab strip except in the shop, the gold line
     * except in the overlays and the shop, which draws its own, and the confirm bar at a height
     * that depends on the state.
     */
    public void paint(Graphics g) {
        // Content panel rectangle, relative to offsetX and offsetY, reused by most states.
        int panelX = 14;
        int panelY = 59;
        int panelWidth = 212;
        int panelHeight = 231;
        switch (screenState) {
            case 0: {
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                // The lower 90 pixels hold the stat bars, so the frame strip sits 231 - 90 = 141
                // below the panel top.
                int frameTop = panelHeight - 90;
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + frameTop, panelWidth);
                int barWidth = 200;
                int gap = 20;
                g.setColor(7175797);
                int barHeight = 8;
                int barX = panelX + ((panelWidth - barWidth) >> 1);
                int barY = panelY + frameTop + gap;
                // Four background bars, 16 pixels apart, one per grid row of the attribute labels.
                for (int row = 0; row < 4; row++) {
                    g.fillRect(offsetX + barX, offsetY + barY + row * 16, barWidth, barHeight);
                }
                for (int i = 0; i < attributeNames.length; i++) {
                    // Seven labels fill two columns top to bottom, so index 4 goes to row 0 of
                    // column 1. Columns are (200 >> 1) + 20 = 120 pixels apart, and drawStatValue
                    // prints the matching value 40 pixels right of each label.
                    int row = i % 4;
                    int column = i / 4;
                    Draw.drawText(g, fontImage, attributeNames[i],
                            "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                            offsetX + barX + 5 + column * ((barWidth >> 1) + gap), offsetY + barY + row * 16 - 5, 0, 0);
                    drawStatValue(g, i, offsetX + barX + 40 + column * ((barWidth >> 1) + gap), offsetY + barY + row * 16 - 3);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                int boxWidth = 53;
                int boxHeight = 90;
                // Three portrait boxes 53 wide, each step adding the box width plus (212 - 159) /
                // 3 = 17, so boxes start 10, 80 and 150 pixels from the panel's left edge.
                for (int i = 0; i < 3; i++) {
                    drawPanelBox(g, offsetX + panelX + 10 + i * (boxWidth + (panelWidth - boxWidth * 3) / 3), offsetY + panelY + 5, boxWidth, boxHeight);
                }
                // Relies on headImages and heroes having the same length, with at most three
                // entries since only three boxes are laid out.
                for (int i = 0; i < headImages.length; i++) {
                    int faceX;
                    int faceY;
                    // Per-portrait source offsets, chosen by portraitIndex, select which part of
                    // the head image shows inside the 53 by 90 clip of drawClippedFrame.
                    if (heroes[i].profile.portraitIndex == 0) {
                        faceX = 24;
                        faceY = 21;
                    } else if (heroes[i].profile.portraitIndex == 1) {
                        faceX = 18;
                        faceY = 28;
                    } else {
                        faceX = 15;
                        faceY = 19;
                    }
                    drawClippedFrame(g, headImages[i], offsetX + panelX + 10 + i * (boxWidth + (panelWidth - boxWidth * 3) / 3), offsetY + panelY + 5, faceX, faceY,
                            boxWidth, boxHeight);
                }
                // The title label and GameCanvas.heroTitle share one line, each centred on
                // screenWidth with fixed nudges, and the active hero's name is centred on the line
                // below; widths come from getCharWidth and getSmallCharWidth.
                Draw.drawText(g, fontImage, "\u79f0\u8c13\uff1a",
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        ((screenWidth - "\u79f0\u8c13\uff1a".length() * getCharWidth()) >> 1) - 30,
                        offsetY + panelY + frameTop - 2 * smallFontImage.getHeight() - 15, 0, 0);
                Draw.drawText(g, smallFontImage, GameCanvas.heroTitle,
                        "\u5c0f\u6210\u521d\u51fa\u9ad8\u624b\u4fa0\u5ba2\u5bbf\u5927\u4fa0\u540d\u8c6a\u6770\u6b66\u5723\u81f3\u5c0a\u65e0\u654c\u9650\u6b27\u9633\u7fbd\u537f\u6bd5\u6c34\u8299\u4ee4\u72d0\u51b2",
                        ((screenWidth - GameCanvas.heroTitle.length() * getSmallCharWidth()) >> 1) + 5, offsetY + panelY + frameTop - 2 * smallFontImage.getHeight() - 15, 0, 0);
                Draw.drawText(g, smallFontImage, heroes[activeHero].profile.name,
                        "\u5c0f\u6210\u521d\u51fa\u9ad8\u624b\u4fa0\u5ba2\u5bbf\u5927\u4fa0\u540d\u8c6a\u6770\u6b66\u5723\u81f3\u5c0a\u65e0\u654c\u9650\u6b27\u9633\u7fbd\u537f\u6bd5\u6c34\u8299\u4ee4\u72d0\u51b2",
                        (screenWidth - heroes[activeHero].profile.name.length() * getSmallCharWidth()) >> 1, offsetY + panelY + frameTop - smallFontImage.getHeight() - 5, 0, 0);
                // The selected-hero border is only drawn once focus has entered the tab, and it
                // moves with activeHero using the same box spacing.
                if (subMenuActive) {
                    drawBorder(g, offsetX + panelX + 10 + activeHero * (boxWidth + (panelWidth - boxWidth * 3) / 3), offsetY + panelY + 5, boxWidth, boxHeight);
                }
                break;
            }
            case 1:
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + (panelHeight - 75), panelWidth);
                if (messageBox != null) {
                    messageBox.draw(g, offsetX + panelX + 2, offsetY + 220);
                }
                // Bag equipment grid; its highlight depends on subTab and listSelection.
                drawEquipGrid(g, offsetX + 22, offsetY + 67);
                break;
            case 2:
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + (panelHeight - 75), panelWidth);
                if (messageBox != null) {
                    messageBox.draw(g, offsetX + panelX + 2, offsetY + 220);
                }
                // Consumable grid for consumablesByType[0], scrolled by consumableScroll.
                drawInventoryGrid(g, offsetX + 25, offsetY + 78);
                break;
            case 3:
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + (panelHeight - 55), panelWidth);
                // The board is two boardImage copies side by side, so the centring uses twice its
                // width.
                drawGemPanel(g, (screenWidth - boardImage.getWidth() * 2) >> 1, offsetY + 65);
                if (messageBox != null) {
                    messageBox.draw(g, offsetX + 16, offsetY + 65 + 175);
                }
                break;
            case 4: {
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                int frameTop = panelHeight - 95;
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + frameTop, panelWidth);
                // Rows get the focus colour only while subMenuActive is set.
                if (taskList != null) {
                    drawSelectableList(g, taskList, offsetX + panelX + 20, offsetY + panelY + 12, (byte) 0, subMenuActive);
                }
                if (messageBox != null) {
                    messageBox.draw(g, offsetX + 16, offsetY + panelY + frameTop + 10);
                }
                break;
            }
            case 5: {
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                int menuTop = 90;
                // Sub-pages 3, 4 and 5 cover the list area, so the options and arrow are hidden
                // for them.
                if (submenuState != 4 && submenuState != 5 && submenuState != 3) {
                    for (int i = 0; i < menuItems.length; i++) {
                        Draw.drawText(g, fontImage, menuItems[i],
                                "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                                (screenWidth - menuItems[i].length() * getCharWidth()) >> 1, menuTop + i * (fontImage.getHeight() + 7), 0, 1);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (subMenuActive) {
                        // The arrow sits two arrow widths left of the selected entry, which is
                        // centred by its own length.
                        g.drawImage(arrowImage2, ((screenWidth - menuItems[menuSelection].length() * getCharWidth()) >> 1) - arrowImage2.getWidth() * 2,
                                menuTop + menuSelection * (fontImage.getHeight() + 7), 0);
                    }
                }
                switch (submenuState) {
                    case 1:
                    case 2:
                        // The slot menu is built on confirm of entries 0 and 1 in handleInput, so
                        // this is skipped until then.
                        if (GameCanvas.instance.slotMenu != null) {
                            Display2.resetClip(g);
                            int boxWidth = GameCanvas.instance.slotMenu.getWidth();
                            int boxHeight = GameCanvas.instance.slotMenu.getHeight();
                            int boxX = (screenWidth - boxWidth) >> 1;
                            int boxY = (screenHeight - boxHeight) >> 1;
                            // Frame padded 20 pixels on each side and 10 above and below the
                            // centred slot menu.
                            GameCanvas.drawFrame(g, boxX - 20, boxY - 10, boxWidth + 40, boxHeight + 20, true);
                            Display2.resetClip(g);
                            GameCanvas.instance.drawMenuPanel(g, GameCanvas.instance.slotMenu, boxX, boxY, (byte) 0);
                        }
                        break;
                    case 3: {
                        int barY = (screenHeight - (GameCanvas.fontHeight + 20)) >> 1;
                        GameCanvas.instance.drawVolumeBar(g, 1, barY);
                        break;
                    }
                    case 4:
                    case 5:
                        if (GameCanvas.instance.pageText != null) {
                            GameCanvas.instance.pageText.draw(g, offsetX + panelX, offsetY + panelY);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                // Here frame 2 of the backdrop is drawn after the panel fill, on top of it, unlike
                // the tab pages that draw frame 0 first.
                backdrop.drawFrameById(g, 2, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + (panelHeight - 70), panelWidth);
                if (messageBox != null) {
                    messageBox.draw(g, offsetX + 16, offsetY + 80 + 145);
                }
                // Hero stats, the candidate row and equipped icons; the action pop-up is drawn
                // last so it covers them.
                drawHeroPanel(g, offsetX + 105, offsetY + 80);
                if (equipActions != null) {
                    int boxX = (screenWidth - equipActions.getWidth()) >> 1;
                    int boxY = (screenHeight - equipActions.getHeight()) >> 1;
                    GameCanvas.drawFrame(g, boxX - 20, boxY - 10, equipActions.getWidth() + 40, equipActions.getHeight() + 20, true);
                    GameCanvas.instance.drawMenuPanel(g, equipActions, boxX, boxY, (byte) 0);
                }
                break;
            case 7: {
                backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(14864546);
                g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                g.drawImage(floorImage, offsetX + panelX + ((panelWidth - floorImage.getWidth()) >> 1), offsetY + panelY, 0);
                int frameTop = panelHeight - 95;
                drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + frameTop, panelWidth);
                if (messageBox != null) {
                    messageBox.draw(g, offsetX + panelX + 3, offsetY + panelY + frameTop + 8);
                }
                Draw.drawText(g, fontImage, "\u771f\u6c14:",
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        offsetX + panelX + 10, offsetY + panelY + 5, 0, 0);
                // Current and maximum mp with a dash between; the maximum is placed after the
                // current value's digits, the dash width and 6 pixels, so its position follows the
                // digit count of mp.
                Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(heroes[activeHero].mp).toString(),
                        offsetX + panelX + 15 + 35, offsetY + panelY + 8, smallDigits.getWidth() / 10, 0);
                g.setClip(0, 0, screenWidth, screenWidth);
                g.drawImage(smallDashImage,
                        offsetX + panelX + 15 + 35 + smallDashImage.getWidth() / 2
                        + Integer.toString(heroes[activeHero].mp).length() * (smallDigits.getWidth() / 10), offsetY + panelY + 8, 0);
                Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(heroes[activeHero].maxMp).toString(),
                        offsetX + panelX + 15 + 35 + smallDashImage.getWidth()
                        + Integer.toString(heroes[activeHero].mp).length() * (smallDigits.getWidth() / 10) + 6, offsetY + panelY + 8,
                        smallDigits.getWidth() / 10, 0);
                if (skillList != null) {
                    // The list text is shifted 32 pixels right of the icon column drawn by
                    // drawListRows; its focus colour follows detailOpen.
                    drawSelectableList(g, skillList, offsetX + panelX + 46, offsetY + panelY + 20, (byte) 0, detailOpen);
                    Hero2 hero = heroes[activeHero];
                    drawListRows(g, skillList, offsetX + panelX + 14, offsetY + panelY + 20);
                    int rowHeight = skillList.getRowHeight();
                    // Visible row i shows skill i + getScrollTop; kinds below 3 take the first
                    // icon and every other kind the second.
                    for (int i = 0; i < skillList.getVisibleCount(); i++) {
                        int index = i + skillList.getScrollTop();
                        if (((SkillDef) hero.skills.elementAt(index)).kind < 3) {
                            g.drawImage(skillIcons[0], offsetX + panelX + 14 - 5 + ((rowHeight - skillIcons[0].getWidth()) >> 1),
                                    offsetY + panelY + 20 + ((rowHeight - skillIcons[0].getWidth()) >> 1) + i * rowHeight, 0);
                        } else {
                            g.drawImage(skillIcons[1], offsetX + panelX + 14 - 5 + ((rowHeight - skillIcons[1].getWidth()) >> 1),
                                    offsetY + panelY + 20 + ((rowHeight - skillIcons[1].getWidth()) >> 1) + i * rowHeight, 0);
                        }
                    }
                }
                break;
            }
            case 8: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(7175797);
                // Stat rows start top + gap = 60 below offsetY, each fontImage height plus 5
                // apart; values sit 51 right of statX and deltas 85 right.
                int top = 40;
                int gap = 20;
                g.setColor(14864546);
                g.fillRect(offsetX, offsetY, viewWidth, 186);
                backdrop.drawFrameById(g, 1, offsetX, offsetY, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                int lineHeight = fontImage.getHeight();
                int statX = 95;
                for (int i = 0; i < combatStatNames.length; i++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(7175797);
                    g.fillRect(offsetX + statX + 6, offsetY + top + i * (lineHeight + 5) + gap, 72, 8);
                    Draw.drawText(g, fontImage, combatStatNames[i],
                            "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                            offsetX + statX + 11, offsetY + top + i * (lineHeight + 5) + gap - 5, 0, 0);
                    // Shows the stats of the hero at heroIndexes[selectedHero], and drawStatDeltas
                    // puts that hero's after-equip values beside them.
                    drawHeroStat(g, heroes[heroIndexes[selectedHero]], i, ((screenWidth - viewWidth) >> 1) + statX + 51,
                            offsetY + top + i * (lineHeight + 5) + gap - 3);
                }
                drawStatDeltas(g, heroes[heroIndexes[selectedHero]], ((screenWidth - viewWidth) >> 1) + statX + 85, offsetY + top + gap - 3);
                g.setClip(0, 0, screenWidth, screenHeight);
                int nameWidth = 4 * getSmallCharWidth();
                // Only filled heroIndexes entries are listed, in order, so the arrow at row
                // selectedHero lines up with the same entry.
                for (int i = 0; i < heroIndexes.length; i++) {
                    if (heroIndexes[i] != -1) {
                        Draw.drawText(g, smallFontImage, heroes[heroIndexes[i]].profile.name,
                                "\u5c0f\u6210\u521d\u51fa\u9ad8\u624b\u4fa0\u5ba2\u5bbf\u5927\u4fa0\u540d\u8c6a\u6770\u6b66\u5723\u81f3\u5c0a\u65e0\u654c\u9650\u6b27\u9633\u7fbd\u537f\u6bd5\u6c34\u8299\u4ee4\u72d0\u51b2",
                                offsetX + statX - 10 - nameWidth, offsetY + top + gap - 5 + i * (fontImage.getHeight() + 10), 0, 0);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(arrowImage2, offsetX + statX - 20 - nameWidth - arrowImage2.getWidth(),
                        selectedHero * (fontImage.getHeight() + 10) + offsetY + top + gap - 5, 0);
                break;
            }
            case 9:
            case 11: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                int gap = 5;
                int top = 60;
                g.setColor(14864546);
                // Rows use the target hero's current and maximum values through drawHeroStatPair;
                // every hero's name is listed on the left, one font height plus 10 apart.
                g.fillRect(offsetX, offsetY, screenWidth, 186);
                backdrop.drawFrameById(g, 1, offsetX, offsetY, false);
                for (int i = 0; i < combatStatNames.length; i++) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(7175797);
                    g.fillRect(offsetX + 96, offsetY + top + i * (fontImage.getHeight() + 5) + gap, 125, 8);
                    Draw.drawText(g, fontImage, combatStatNames[i],
                            "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                            offsetX + 101, offsetY + top + i * (fontImage.getHeight() + 5) + gap - 5, 0, 0);
                    drawHeroStatPair(g, heroes[targetHero], i, offsetX + 141, offsetY + top + i * (fontImage.getHeight() + 5) + gap - 3);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < heroes.length; i++) {
                    Draw.drawText(g, smallFontImage, heroes[i].profile.name,
                            "\u5c0f\u6210\u521d\u51fa\u9ad8\u624b\u4fa0\u5ba2\u5bbf\u5927\u4fa0\u540d\u8c6a\u6770\u6b66\u5723\u81f3\u5c0a\u65e0\u654c\u9650\u6b27\u9633\u7fbd\u537f\u6bd5\u6c34\u8299\u4ee4\u72d0\u51b2",
                            offsetX + 30, offsetY + top + i * (fontImage.getHeight() + 10) + gap - 5, 0, 0);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // State 9 marks the single hero a consumable will be used on.
                if (screenState == 9) {
                    g.drawImage(arrowImage2, offsetX + 40 - arrowImage2.getWidth() - 12,
                            targetHero * (fontImage.getHeight() + 10) + offsetY + top + gap - 5, 0);
                    break;
                }
                if (screenState == 11) {
                    SkillDef skill = (SkillDef) heroes[activeHero].skills.elementAt(selectedSkill);
                    // Kind 3 heals one hero, so only targetHero gets an arrow.
                    if (skill.kind == 3) {
                        g.drawImage(arrowImage2, offsetX + 40 - arrowImage2.getWidth() - 12,
                                targetHero * (fontImage.getHeight() + 10) + offsetY + top + gap - 5, 0);
                        break;
                    }
                    if (skill.kind == 4) {
                        // a group skill marks every hero
                        for (int i = 0; i < heroes.length; i++) {
                            g.drawImage(arrowImage2, offsetX + 40 - arrowImage2.getWidth() - 12,
                                    i * (fontImage.getHeight() + 10) + offsetY + top + gap - 5, 0);
                        }
                    }
                }
                break;
            }
            case 10:
                switch (shopMode) {
                    case 0: {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        int gap = 20;
                        int top = 70;
                        g.setColor(14864546);
                        g.fillRect(offsetX, offsetY, screenWidth, 186);
                        backdrop.drawFrameById(g, 1, offsetX, offsetY, false);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Two choices centred on viewWidth, 25 pixels apart; the arrow's row is
                        // shopCursor * 25, so it lines up with the choice picked.
                        Draw.drawString(g, "\u8d2d\u4e70", offsetX + ((viewWidth - GameCanvas.font.stringWidth("\u8d2d\u4e70")) >> 1),
                                offsetY + top + gap - 20, 16761911, 0);
                        Draw.drawString(g, "\u51fa\u552e", offsetX + ((viewWidth - GameCanvas.font.stringWidth("\u51fa\u552e")) >> 1),
                                offsetY + top + gap + 5, 16761911, 0);
                        g.drawImage(arrowImage2, offsetX + ((viewWidth - GameCanvas.font.stringWidth("\u8d2d\u4e70")) >> 1) - 20,
                                offsetY + top + shopCursor * 25 + gap - 20, 0);
                        // In mode 0 the confirm bar is raised to screenHeight - 68 so it sits
                        // under the 180-pixel overlay, as the shared tail does for the overlay
                        // states.
                        drawConfirmBar(g, offsetX + 3, screenHeight - 68, screenWidth - 7, false);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        backdrop.drawFrameById(g, 0, offsetX, offsetY, false);
                        // Title drawn with the shop font; its centring assumes the glyph strip is
                        // six equal cells and the title is two of them.
                        Draw.drawText(g, menuFont, "\u5546\u5e97", "\u7269\u6280\u5546\u5e97\u54c1\u80fd",
                                (screenWidth - menuFont.getWidth() / 6 * 2) >> 1, offsetY + 22, 0, 0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(14864546);
                        g.fillRect(offsetX + panelX, offsetY + panelY, panelWidth, panelHeight);
                        drawTiledImage(g, frameImage, offsetX + panelX, offsetY + panelY + (panelHeight - 90), panelWidth);
                        // Grid of entries plus the unit price and held count lines.
                        drawShopGrid(g, offsetX + panelX + 10, offsetY + panelY + 10);
                        if (messageBox != null) {
                            messageBox.draw(g, offsetX + 16, offsetY + 78 + 130);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        Draw.drawText(g, fontImage, "\u91d1\u94b1",
                                "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                                offsetX + 80, offsetY + (screenHeight - 20), 0, 0);
                        // Gold is drawn here because the shared tail skips the gold line in state
                        // 10.
                        Draw.drawDigits(g, digits, new StringBuffer().append("").append(GameCanvas.bag.gold).toString(),
                                offsetX + 2 * getCharWidth() + 86, offsetY + (screenHeight - 20) + 2, digits.getWidth() / 10, 0);
                        // Quantity pop-up: the number centred, an arrow image on each side of it,
                        // and the total below.
                        if (shopMode == 3 || shopMode == 4) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            GameCanvas.drawFrame(g, offsetX, offsetY + ((screenHeight - 80) >> 1), viewWidth, 80, true);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            Draw.drawString(g, new StringBuffer().append("").append(quantity).toString(),
                                    offsetX + ((viewWidth - GameCanvas.font.stringWidth(new StringBuffer().append("").append(quantity).toString())) >> 1),
                                    offsetY + ((screenHeight - 80) >> 1) + GameCanvas.fontHeight, 16777215, 0);
                            g.drawImage(leftArrows,
                                    offsetX + ((viewWidth - GameCanvas.font.stringWidth(new StringBuffer().append("").append(quantity).toString())) >> 1)
                                    + leftArrows.getWidth() - 20, offsetY + ((screenHeight - 80) >> 1) + GameCanvas.fontHeight + 4, 0);
                            Draw.drawImage(g, leftArrows,
                                    offsetX + ((viewWidth - GameCanvas.font.stringWidth(new StringBuffer().append("").append(quantity).toString())) >> 1)
                                    + GameCanvas.font.stringWidth(new StringBuffer().append("").append(quantity).toString()) + 7,
                                    offsetY + ((screenHeight - 80) >> 1) + GameCanvas.fontHeight + 4, 2);
                            g.setClip(0, 0, viewWidth, screenHeight);
                            Draw.drawString(g, new StringBuffer().append("\u603b\u4ef7:").append(totalPrice).toString(),
                                    offsetX + ((viewWidth - GameCanvas.font.stringWidth(new StringBuffer().append("\u603b\u4ef7:").append(totalPrice).toString())) >> 1),
                                    offsetY + ((screenHeight - 80) >> 1) + GameCanvas.fontHeight + 30, 16777215, 0);
                        }
                        // Bar at the screen bottom, as in the tab pages.
                        drawConfirmBar(g, offsetX + 3, screenHeight - 8, screenWidth - 7, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The shop has its own title and no tab strip.
        if (screenState != 10) {
            drawTabIcons(g, offsetX + 5, offsetY + 23);
        }
        // Gold line for the tab pages and states 6 and 7; the overlays hide it and the shop draws
        // its own.
        if (screenState != 8 && screenState != 9 && screenState != 11 && screenState != 10) {
            Draw.drawText(g, fontImage, "\u91d1\u94b1",
                    "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                    offsetX + 80, offsetY + (screenHeight - 20), 0, 0);
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(GameCanvas.bag.gold).toString(), offsetX + 2 * getCharWidth() + 86,
                    offsetY + (screenHeight - 20) + 2, digits.getWidth() / 10, 0);
        }
        // States 8, 9 and 11 get the bar at screenHeight - 68 = 252, just below the overlay's
        // bottom edge at 70 + 180 = 250; state 10 draws its own bar inside its branch.
        if (screenState != 8 && screenState != 9 && screenState != 11) {
            if (screenState != 10) {
                drawConfirmBar(g, 3, screenHeight - 8, viewWidth - 7, false);
            }
        } else {
            drawConfirmBar(g, 3, screenHeight - 68, viewWidth - 7, false);
        }
    }

    /**
     * Handles one frame's keys for the current state. The shop is handled first and returns early;
     * elsewhere the tab row takes left and right until confirm moves focus into the tab, after
     * which each state's branch owns the keys. Branches test keys in a fixed order and usually
     * break after the first match.
     */
    public void handleInput() {
        if (screenState == 10) {
            switch (shopMode) {
                case 0:
                    if (isUpKey()) {
                        // Limit 1 makes up and down both toggle between 0 and 1.
                        shopCursor = (byte) wrapIndex(shopCursor, 1, -1);
                        break;
                    }
                    if (isDownKey()) {
                        shopCursor = (byte) wrapIndex(shopCursor, 1, 1);
                        break;
                    }
                    if (isConfirmKey()) {
                        // Buying lists the shop category's stock; selling collects everything in
                        // the bag, and an empty bag keeps mode 0 and shows a dialog.
                        if (shopCursor == 0) {
                            shopMode = 1;
                            populateItems(shopCategory);
                        } else {
                            collectSellableItems();
                            if (items.isEmpty()) {
                                GameCanvas.instance.showDialogWithOptions("\u6ca1\u6709\u7269\u54c1\u53ef\u4ee5\u51fa\u552e\uff01", (byte) 0, (byte) 0,
                                        false);
                            } else {
                                shopMode = 2;
                            }
                        }
                        // Shows the description of the entry at selectedItem in whichever list was
                        // just built; with an empty list nothing is shown.
                        if (!items.isEmpty()) {
                            if (items.elementAt(selectedItem) instanceof Bonus) {
                                showMessage(((Bonus) items.elementAt(selectedItem)).describe(), 212, 70);
                                break;
                            }
                            if (items.elementAt(selectedItem) instanceof EquipItem) {
                                showMessage(((EquipItem) items.elementAt(selectedItem)).describe(), 212, 70);
                            }
                        }
                        break;
                    }
                    // Key 10 here only raises shopClosed; items and the cursor are left as they
                    // are.
                    if (Display2.isKeyPressed(10, true)) {
                        shopClosed = true;
                    }
                    break;
                case 1:
                    // Grid navigation, eleven per row: left and right step by one without
                    // wrapping, up moves a row only from row 1 on, and itemScroll follows the row.
                    if (isLeftKey()) {
                        if (selectedItem > 0) {
                            selectedItem--;
                        }
                        itemScroll = selectedItem / 11;
                    } else if (isRightKey()) {
                        if (selectedItem < items.size() - 1) {
                            selectedItem++;
                        }
                        itemScroll = selectedItem / 11;
                    } else if (isUpKey()) {
                        if (selectedItem > 10) {
                            selectedItem -= 11;
                        }
                        itemScroll = selectedItem / 11;
                    } else if (isDownKey()) {
                        // Down moves a full row when one exists below; otherwise, from any row but
                        // the last, it jumps to the last item. With 25 items, index 13 goes to 24,
                        // and index 20 also lands on 24 because 20 + 11 would pass the end.
                        if (selectedItem < items.size() - 11) {
                            selectedItem += 11;
                        } else if (selectedItem / 11 < (items.size() - 1) / 11) {
                            selectedItem = items.size() - 1;
                        }
                        itemScroll = selectedItem / 11;
                    }
                    // The description is rebuilt every frame so it follows the cursor.
                    if (!items.isEmpty()) {
                        if (items.elementAt(selectedItem) instanceof Bonus) {
                            showMessage(((Bonus) items.elementAt(selectedItem)).describe(), 212, 70);
                        } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                            showMessage(((EquipItem) items.elementAt(selectedItem)).describe(), 212, 70);
                        }
                    }
                    // Starting quantity is 1; updateLayout turns it into totalPrice before mode 3
                    // is drawn.
                    if (isConfirmKey()) {
                        quantity = 1;
                        shopMode = 3;
                        break;
                    }
                    // Leaving the buy list empties items and resets the cursor, so a later
                    // populateItems or collectSellableItems starts from an empty list.
                    if (Display2.isKeyPressed(10, true)) {
                        items.removeAllElements();
                        selectedItem = 0;
                        itemScroll = 0;
                        messageBox = null;
                        shopClosed = true;
                    }
                    break;
                case 2:
                    if (isLeftKey()) {
                        if (selectedItem > 0) {
                            selectedItem--;
                        }
                        itemScroll = selectedItem / 11;
                    } else if (isRightKey()) {
                        if (selectedItem < items.size() - 1) {
                            selectedItem++;
                        }
                        itemScroll = selectedItem / 11;
                    } else if (isUpKey()) {
                        if (selectedItem > 10) {
                            selectedItem -= 11;
                        }
                        itemScroll = selectedItem / 11;
                    } else if (isDownKey()) {
                        if (selectedItem < items.size() - 11) {
                            selectedItem += 11;
                        } else if (selectedItem / 11 < (items.size() - 1) / 11) {
                            selectedItem = items.size() - 1;
                        }
                        itemScroll = selectedItem / 11;
                    }
                    if (!items.isEmpty()) {
                        if (items.elementAt(selectedItem) instanceof Bonus) {
                            showMessage(((Bonus) items.elementAt(selectedItem)).describe(), 212, 70);
                        } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                            showMessage(((EquipItem) items.elementAt(selectedItem)).describe(), 212, 70);
                        }
                    }
                    // Selling needs a non-empty list because mode 4 reads the entry at
                    // selectedItem.
                    if (isConfirmKey() && !items.isEmpty()) {
                        quantity = 1;
                        shopMode = 4;
                        break;
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        items.removeAllElements();
                        selectedItem = 0;
                        itemScroll = 0;
                        messageBox = null;
                        shopClosed = true;
                    }
                    break;
                case 3:
                    // Left lowers quantity; at 1 it wraps to the most that can still be held, 99
                    // minus the owned count, so owning 96 makes the maximum 3.
                    if (isLeftKey()) {
                        if (quantity > 1) {
                            quantity--;
                            break;
                        }
                        if (items.elementAt(selectedItem) instanceof Bonus) {
                            Bonus bonus = (Bonus) items.elementAt(selectedItem);
                            quantity = 99 - GameCanvas.bag.countOfBonus(bonus.template);
                            break;
                        }
                        if (items.elementAt(selectedItem) instanceof EquipItem) {
                            EquipItem equip = (EquipItem) items.elementAt(selectedItem);
                            quantity = 99 - GameCanvas.bag.countOfEquip(equip.info);
                        }
                        break;
                    }
                    // Right raises quantity up to that same cap and wraps back to 1 past it.
                    if (isRightKey()) {
                        if (items.elementAt(selectedItem) instanceof Bonus) {
                            Bonus bonus = (Bonus) items.elementAt(selectedItem);
                            if (quantity < 99 - GameCanvas.bag.countOfBonus(bonus.template)) {
                                quantity++;
                                break;
                            }
                            quantity = 1;
                            break;
                        }
                        if (items.elementAt(selectedItem) instanceof EquipItem) {
                            EquipItem equip = (EquipItem) items.elementAt(selectedItem);
                            if (quantity < 99 - GameCanvas.bag.countOfEquip(equip.info)) {
                                quantity++;
                                break;
                            }
                            quantity = 1;
                        }
                        break;
                    }
                    if (isConfirmKey()) {
                        // The purchase goes through only if gold covers totalPrice, the value
                        // updateLayout computed from quantity; either way quantity and totalPrice
                        // are zeroed and the buy list reopens.
                        if (GameCanvas.bag.gold >= totalPrice) {
                            if (items.elementAt(selectedItem) instanceof Bonus) {
                                Bonus bonus = (Bonus) items.elementAt(selectedItem);
                                GameCanvas.bag.gold -= totalPrice;
                                GameCanvas.bag.addBonusCount(bonus.template, quantity);
                            } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                                EquipItem equip = (EquipItem) items.elementAt(selectedItem);
                                GameCanvas.bag.gold -= totalPrice;
                                GameCanvas.bag.addEquipCount(equip.info, quantity);
                            }
                        } else {
                            GameCanvas.instance.showDialogWithOptions("\u91d1\u94b1\u4e0d\u8db3\uff01", (byte) 0, (byte) 0, false);
                        }
                        quantity = 0;
                        totalPrice = 0;
                        shopMode = 1;
                        break;
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        quantity = 0;
                        totalPrice = 0;
                        shopMode = 1;
                    }
                    break;
                case 4:
                    // Selling is bounded by the owned count, from 1 up to it, without wrapping.
                    if (isLeftKey()) {
                        if (quantity > 1) {
                            quantity--;
                        }
                        break;
                    }
                    if (isRightKey()) {
                        if (items.elementAt(selectedItem) instanceof Bonus) {
                            Bonus bonus = (Bonus) items.elementAt(selectedItem);
                            if (quantity < GameCanvas.bag.countOfBonus(bonus.template)) {
                                quantity++;
                            }
                            break;
                        }
                        if (items.elementAt(selectedItem) instanceof EquipItem) {
                            EquipItem equip = (EquipItem) items.elementAt(selectedItem);
                            if (quantity < GameCanvas.bag.countOfEquip(equip.info)) {
                                quantity++;
                            }
                        }
                        break;
                    }
                    // A sale credits totalPrice, removes quantity from the bag and drops the entry
                    // from items once its count is zero or below.
                    if (isConfirmKey()) {
                        if (items.elementAt(selectedItem) instanceof Bonus) {
                            Bonus bonus = (Bonus) items.elementAt(selectedItem);
                            GameCanvas.bag.gold += totalPrice;
                            GameCanvas.bag.addBonusCount(bonus.template, -quantity);
                            if (bonus.count <= 0) {
                                items.removeElementAt(selectedItem);
                            }
                        } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                            EquipItem equip = (EquipItem) items.elementAt(selectedItem);
                            GameCanvas.bag.gold += totalPrice;
                            GameCanvas.bag.addEquipCount(equip.info, -quantity);
                            if (equip.count <= 0) {
                                items.removeElementAt(selectedItem);
                            }
                        }
                        // After a removal the cursor is pulled back onto the new last entry:
                        // removing index 4 of 5 leaves 4 entries and moves the cursor to 3, with
                        // itemScroll recomputed.
                        if (selectedItem > 0 && selectedItem >= items.size()) {
                            selectedItem = items.size() - 1;
                            itemScroll = selectedItem / 11;
                        }
                        // An empty list leaves no description to show.
                        if (items.isEmpty()) {
                            messageBox = null;
                        }
                        quantity = 0;
                        totalPrice = 0;
                        shopMode = 2;
                        break;
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        quantity = 0;
                        totalPrice = 0;
                        shopMode = 2;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Tab row: left and right wrap menuTab over 0 to 5 and the page follows it; any open
        // description is dropped on every frame spent here.
        if (!subMenuActive) {
            if (isLeftKey()) {
                screenState = menuTab = (byte) wrapIndex(menuTab, 5, -1);
            } else if (isRightKey()) {
                screenState = menuTab = (byte) wrapIndex(menuTab, 5, 1);
            }
            if (messageBox != null) {
                messageBox = null;
            }
            // Tab 4 takes focus as soon as it is reached, so its list reacts without a confirm.
            if (screenState == 4) {
                subMenuActive = true;
                if (!GameCanvas.activeTasks.isEmpty()) {
                    taskList.select(0);
                    showMessage(((ListEntry) GameCanvas.activeTasks.elementAt(0)).source.hint, 212, 90);
                }
            }
            // Confirm moves focus into the tab and shows a description for it: the weapon at
            // listSelection in tab 1, the consumable at consumableIndex in tab 2, and the current
            // gem's text or a fixed fallback in tab 3.
            if (isConfirmKey()) {
                subMenuActive = true;
                submenuState = 0;
                if (screenState == 1) {
                    if (!GameCanvas.bag.getWeaponList().isEmpty()) {
                        showMessage(((EquipItem) GameCanvas.bag.getWeaponList().elementAt(listSelection)).describe(), 212, 70);
                    }
                } else if (screenState == 2) {
                    if (!GameCanvas.bag.consumablesByType[0].isEmpty()) {
                        showMessage(((Bonus) GameCanvas.bag.consumablesByType[0].elementAt(consumableIndex)).describe(), 212, 70);
                    }
                } else if (screenState == 3) {
                    if (GameCanvas.unlockFlags[gemIndex]) {
                        showMessage(GameCanvas.unlockTexts[gemIndex], 212, 50);
                    } else {
                        showMessage("\u4e03\u548c\u51b0\u68f1\uff08\u672a\u53d6\u5f97\uff09", 212, 50);
                    }
                }
            } else if (Display2.isKeyPressed(10, true)) {
                returnState = screenState;
                GameCanvas.sceneState = 5;
            }
        } else {
            switch (screenState) {
                // Left and right move activeHero over the whole party, wrapping; confirm opens
                // state 6 for that hero; key 10 returns focus to the tab row.
                case 0:
                    if (isLeftKey()) {
                        activeHero = (byte) wrapIndex(activeHero, heroes.length - 1, -1);
                        break;
                    }
                    if (isRightKey()) {
                        activeHero = (byte) wrapIndex(activeHero, heroes.length - 1, 1);
                        break;
                    }
                    if (isConfirmKey()) {
                        screenState = 6;
                        break;
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        subMenuActive = false;
                    }
                    break;
                case 1:
                // States 1 and 8 share this case: state 1 browses the bag and picks equipment,
                // state 8 picks which hero wears it.
                case 8: {
                    Vector equipList = null;
                    if (screenState == 1) {
                        // Up and down change the bag list, wrapping over the five lists, and reset
                        // listSelection so it never points past a shorter list.
                        if (isUpKey()) {
                            listSelection = 0;
                            subTab = (byte) wrapIndex(subTab, 4, -1);
                        } else if (isDownKey()) {
                            listSelection = 0;
                            subTab = (byte) wrapIndex(subTab, 4, 1);
                        }
                        // Each list case wraps listSelection over that list, stores the entry as
                        // selectedEquip and shows its description; an empty list clears the
                        // message and leaves equipList null, which blocks confirm below.
                        switch (subTab) {
                            case 0:
                                if (!GameCanvas.bag.getWeaponList().isEmpty()) {
                                    if (isLeftKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.getWeaponList().size() - 1, -1);
                                    } else if (isRightKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.getWeaponList().size() - 1, 1);
                                    }
                                    equipList = GameCanvas.bag.getWeaponList();
                                    selectedEquip = (EquipItem) equipList.elementAt(listSelection);
                                    showMessage(selectedEquip.describe(), 212, 65);
                                    break;
                                }
                                messageBox = null;
                                break;
                            case 1:
                                if (!GameCanvas.bag.getArmorList().isEmpty()) {
                                    if (isLeftKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.getArmorList().size() - 1, -1);
                                    } else if (isRightKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.getArmorList().size() - 1, 1);
                                    }
                                    equipList = GameCanvas.bag.getArmorList();
                                    selectedEquip = (EquipItem) equipList.elementAt(listSelection);
                                    showMessage(selectedEquip.describe(), 212, 65);
                                    break;
                                }
                                messageBox = null;
                                break;
                            case 2:
                                if (!GameCanvas.bag.equipsByType[7].isEmpty()) {
                                    if (isLeftKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.equipsByType[7].size() - 1, -1);
                                    } else if (isRightKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.equipsByType[7].size() - 1, 1);
                                    }
                                    equipList = GameCanvas.bag.equipsByType[7];
                                    selectedEquip = (EquipItem) equipList.elementAt(listSelection);
                                    showMessage(selectedEquip.describe(), 212, 65);
                                    break;
                                }
                                messageBox = null;
                                break;
                            case 3:
                                if (!GameCanvas.bag.equipsByType[5].isEmpty()) {
                                    if (isLeftKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.equipsByType[5].size() - 1, -1);
                                    } else if (isRightKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.equipsByType[5].size() - 1, 1);
                                    }
                                    equipList = GameCanvas.bag.equipsByType[5];
                                    selectedEquip = (EquipItem) equipList.elementAt(listSelection);
                                    showMessage(selectedEquip.describe(), 212, 65);
                                    break;
                                }
                                messageBox = null;
                                break;
                            case 4:
                                if (!GameCanvas.bag.equipsByType[6].isEmpty()) {
                                    if (isLeftKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.equipsByType[6].size() - 1, -1);
                                    } else if (isRightKey()) {
                                        listSelection = (byte) wrapIndex(listSelection, GameCanvas.bag.equipsByType[6].size() - 1, 1);
                                    }
                                    equipList = GameCanvas.bag.equipsByType[6];
                                    selectedEquip = (EquipItem) equipList.elementAt(listSelection);
                                    showMessage(selectedEquip.describe(), 212, 65);
                                    break;
                                }
                                messageBox = null;
                                break;
                            default:
                                break;
                        }
                        // Confirm with an item selected starts state 8 only if some hero has a
                        // slot type matching the item's type; otherwise it shows a dialog.
                        // selectedHero is expected to be 0 from resetSelection, so the first
                        // candidate is previewed.
                        if (isConfirmKey()) {
                            if (equipList != null) {
                                byte lastIndex = -1;
                                heroIndexCount = 0;
                                // collect every hero that can wear this kind of equipment
                                for (int i = 0; i < heroes.length; i++) {
                                    for (int j = 0; j < heroes[i].slotTypes.length; j++) {
                                        if (heroes[i].slotTypes[j] == selectedEquip.info.type) {
                                            lastIndex++;
                                            heroIndexCount++;
                                            heroIndexes[lastIndex] = (byte) i;
                                        }
                                    }
                                }
                                // lastIndex stays -1 when no slot type matched.
                                if (lastIndex != -1) {
                                    previewEquip(heroes[heroIndexes[selectedHero]], selectedEquip);
                                    screenState = 8;
                                    break;
                                }
                                GameCanvas.instance.showDialogWithOptions("\u65e0\u4eba\u9002\u7528\uff01", (byte) 0, (byte) 0, false);
                            }
                            break;
                        }
                        if (Display2.isKeyPressed(10, true)) {
                            heroIndexCount = 0;
                            listSelection = 0;
                            subTab = 0;
                            subMenuActive = false;
                            messageBox = null;
                        }
                        break;
                    }
                    // selectedHero wraps over the filled heroIndexes entries and the preview
                    // follows the hero under the cursor.
                    if (screenState == 8) {
                        if (isUpKey()) {
                            selectedHero = (byte) wrapIndex(selectedHero, heroIndexCount - 1, -1);
                            previewEquip(heroes[heroIndexes[selectedHero]], selectedEquip);
                            break;
                        }
                        if (isDownKey()) {
                            selectedHero = (byte) wrapIndex(selectedHero, heroIndexCount - 1, 1);
                            previewEquip(heroes[heroIndexes[selectedHero]], selectedEquip);
                            break;
                        }
                        if (isConfirmKey()) {
                            // Equipping needs the hero's level to reach the item's requiredLevel;
                            // on success the picking context is reset and state 1 reopens on its
                            // first list with the first weapon described, otherwise a dialog with
                            // the required level is shown and state 8 stays.
                            if (heroes[heroIndexes[selectedHero]].level >= selectedEquip.info.requiredLevel) {
                                heroes[heroIndexes[selectedHero]].equipItem(selectedEquip);
                                resetSelection();
                                listSelection = 0;
                                subTab = 0;
                                if (!GameCanvas.bag.getWeaponList().isEmpty()) {
                                    showMessage(((EquipItem) GameCanvas.bag.getWeaponList().elementAt(listSelection)).describe(), 212, 70);
                                } else {
                                    messageBox = null;
                                }
                                screenState = 1;
                                break;
                            }
                            GameCanvas.instance.showDialogWithOptions(new StringBuffer().append("\u9700").append(selectedEquip.info.requiredLevel)
                                    .append("\u7ea7\u624d\u80fd\u88c5\u5907").toString(), (byte) 0, (byte) 0, false);
                            break;
                        }
                        // Key 10 returns to state 1 keeping subTab and listSelection.
                        if (Display2.isKeyPressed(10, true)) {
                            resetSelection();
                            screenState = 1;
                        }
                    }
                    break;
                }
                case 2:
                    // Consumable grid, ten per row, with the same stepping rules as the shop grid
                    // using 10 in place of 11.
                    if (isLeftKey()) {
                        if (consumableIndex > 0) {
                            consumableIndex--;
                        }
                        consumableScroll = consumableIndex / 10;
                    } else if (isRightKey()) {
                        if (consumableIndex < GameCanvas.bag.consumablesByType[0].size() - 1) {
                            consumableIndex++;
                        }
                        consumableScroll = consumableIndex / 10;
                    } else if (isUpKey()) {
                        if (consumableIndex > 9) {
                            consumableIndex -= 10;
                        }
                        consumableScroll = consumableIndex / 10;
                    } else if (isDownKey()) {
                        if (consumableIndex < GameCanvas.bag.consumablesByType[0].size() - 10) {
                            consumableIndex += 10;
                        } else if (consumableIndex / 10 < (GameCanvas.bag.consumablesByType[0].size() - 1) / 10) {
                            consumableIndex = GameCanvas.bag.consumablesByType[0].size() - 1;
                        }
                        consumableScroll = consumableIndex / 10;
                    } else if (isConfirmKey() && !GameCanvas.bag.consumablesByType[0].isEmpty()) {
                        targetHero = 0;
                        Bonus bonus = (Bonus) GameCanvas.bag.consumablesByType[0].elementAt(consumableIndex);
                        if (!bonus.template.revive && !bonus.template.clearStun && !bonus.template.clearPoison) {
                            screenState = 9;
                        } else {
                            GameCanvas.instance.showDialogWithOptions("\u65e0\u6cd5\u4f7f\u7528\uff01", (byte) 0, (byte) 0, false);
                        }
                    }
                    // Description refreshed every frame from consumableIndex.
                    if (!GameCanvas.bag.consumablesByType[0].isEmpty()) {
                        showMessage(((Bonus) GameCanvas.bag.consumablesByType[0].elementAt(consumableIndex)).describe(), 212, 70);
                    }
                    // Key 10 resets the cursor and scroll and gives focus back to the tab row.
                    if (Display2.isKeyPressed(10, true)) {
                        consumableIndex = 0;
                        targetHero = 0;
                        consumableScroll = 0;
                        messageBox = null;
                        subMenuActive = false;
                    }
                    break;
                case 3:
                    // Up or right steps gemIndex back, down or left steps it forward, wrapping
                    // over the unlockFlags entries; a gem not yet unlocked shows a fixed text
                    // instead of its unlockTexts entry.
                    if (!isUpKey() && !isRightKey()) {
                        if (isDownKey() || isLeftKey()) {
                            gemIndex = (byte) wrapIndex(gemIndex, GameCanvas.unlockFlags.length - 1, 1);
                        }
                    } else {
                        gemIndex = (byte) wrapIndex(gemIndex, GameCanvas.unlockFlags.length - 1, -1);
                    }
                    if (GameCanvas.unlockFlags[gemIndex]) {
                        showMessage(GameCanvas.unlockTexts[gemIndex], 212, 50);
                    } else {
                        showMessage("\u4e03\u548c\u51b0\u68f1\uff08\u672a\u53d6\u5f97\uff09", 212, 50);
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        gemIndex = 0;
                        messageBox = null;
                        subMenuActive = false;
                    }
                    break;
                case 4:
                    // taskList handles its own keys; the hint of the task it selects is shown each
                    // frame.
                    if (!GameCanvas.activeTasks.isEmpty()) {
                        if (taskList != null) {
                            taskList.handleInput();
                        }
                        selectedTask = taskList.getSelected();
                        showMessage(((ListEntry) GameCanvas.activeTasks.elementAt(selectedTask)).source.hint, 212, 90);
                    }
                    // Left and right leave tab 4 straight for the neighbouring tab and drop focus,
                    // since this tab has no separate focus step.
                    if (isLeftKey()) {
                        screenState = menuTab = (byte) wrapIndex(menuTab, 5, -1);
                        messageBox = null;
                        subMenuActive = false;
                        break;
                    }
                    if (isRightKey()) {
                        screenState = menuTab = (byte) wrapIndex(menuTab, 5, 1);
                        messageBox = null;
                        subMenuActive = false;
                        break;
                    }
                    // Key 10 exits the menu from inside tab 4, saving it in returnState as the tab
                    // row does.
                    if (Display2.isKeyPressed(10, true)) {
                        messageBox = null;
                        subMenuActive = false;
                        returnState = screenState;
                        GameCanvas.sceneState = 5;
                    }
                    break;
                case 5:
                    switch (submenuState) {
                        case 0:
                            // Up and down wrap menuSelection over the six entries.
                            if (isUpKey()) {
                                menuSelection = (byte) wrapIndex(menuSelection, 5, -1);
                                break;
                            }
                            if (isDownKey()) {
                                menuSelection = (byte) wrapIndex(menuSelection, 5, 1);
                                break;
                            }
                            if (isConfirmKey()) {
                                switch (menuSelection) {
                                    case 0:
                                    case 1: {
                                        // Entries 0 and 1 build a three-row slot menu from each
                                        // slot's name and details, or GameCanvas.emptyLabel for an
                                        // unsaved slot, then open the save picker (1) or the load
                                        // picker (2).
                                        String[] slots = new String[3];
                                        for (int i = 0; i < 3; i++) {
                                            if (GameCanvas.instance.slotSaved[i]) {
                                                slots[i] = new StringBuffer().append(GameCanvas.instance.slotNames[i]).append(" (")
                                                        .append(GameCanvas.instance.slotDetails[i]).append(")").toString();
                                            } else {
                                                slots[i] = GameCanvas.emptyLabel;
                                            }
                                        }
                                        int rowHeight = GameCanvas.fontHeight + 5;
                                        // Rows are font height plus 5, three visible, and 50
                                        // pixels narrower than the display; paint centres the menu
                                        // in a padded frame.
                                        GameCanvas.instance.slotMenu = new Menu(slots, Display2.width - 50, rowHeight, 3, GameCanvas.font);
                                        if (menuSelection == 0) {
                                            submenuState = 1;
                                            break;
                                        }
                                        if (menuSelection == 1) {
                                            submenuState = 2;
                                        }
                                        break;
                                    }
                                    case 2:
                                        submenuState = 3;
                                        break;
                                    case 3:
                                        // Entries 3 and 4 fill GameCanvas.instance.pageText, which
                                        // updateLayout scrolls and paint draws while submenuState
                                        // is 4 or 5; its viewport is the view height less 90.
                                        GameCanvas.instance.pageText = new RollingCredits("\u300a\u6e38\u620f\u5173\u4e8e\u300b\n\n\u6e38\u620f\u540d\u79f0\uff1a\u7b11\u50b2\u6c5f\u6e56\n\u6e38\u620f\u7248\u672c\uff1aV1.0.0\n\n\u5185\u5bb9\u63d0\u4f9b\u5546\uff1a\nExample Team\n\u793a\u4f8b\u5f00\u53d1\u7ec4\n\n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example",
                                                viewWidth - 40, GameCanvas.font, blackStyle, (byte) 1);
                                        GameCanvas.instance.pageText.setViewport(viewHeight - 90, GameCanvas.fontHeight, 2);
                                        submenuState = 4;
                                        break;
                                    case 4:
                                        GameCanvas.instance.pageText = new RollingCredits("\u300a\u6e38\u620f\u5e2e\u52a9\u300b\n\n\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u53ca2,4,6,8\u952e\nNPC\u5bf9\u8bdd\uff1a\u786e\u8ba4\u952e\u53ca5\u952e\n\u83dc\u5355\uff1a\u5de6\u8f6f\u952e\n\u8fd4\u56de\uff1a\u53f3\u8f6f\u952e\n\u98de\u884c\uff1a1\u952e\n\u5438\u661f\u5927\u6cd5\uff1a*\u952e",
                                                viewWidth - 40, GameCanvas.font, blackStyle, (byte) 1);
                                        GameCanvas.instance.pageText.setViewport(viewHeight - 90, GameCanvas.fontHeight, 2);
                                        submenuState = 5;
                                        break;
                                    case 5:
                                        // Entry 5 calls GameCanvas.instance.reloadImages without
                                        // changing any state here.
                                        GameCanvas.instance.reloadImages();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (Display2.isKeyPressed(10, true)) {
                                subMenuActive = false;
                            }
                            break;
                        case 1:
                            // The slot menu moves first, then confirm saves to the slot it has
                            // selected and returns to the option list.
                            GameCanvas.instance.slotMenu.handleInput();
                            if (isConfirmKey()) {
                                GameCanvas.instance.save(GameCanvas.instance.slotMenu.getSelected());
                                GameCanvas.instance.showDialogWithOptions("\u4fdd\u5b58\u6210\u529f\uff01", (byte) 0, (byte) 0, false);
                                submenuState = 0;
                                break;
                            }
                            if (Display2.isKeyPressed(10, true)) {
                                submenuState = 0;
                            }
                            break;
                        case 2:
                            GameCanvas.instance.slotMenu.handleInput();
                            if (isConfirmKey()) {
                                // Loading only proceeds for a saved slot; returnState is set to
                                // this state so the menu reopens on the system tab.
                                if (GameCanvas.instance.slotSaved[GameCanvas.instance.slotMenu.getSelected()]) {
                                    GameCanvas.instance.enterGame(GameCanvas.instance.slotMenu.getSelected());
                                    returnState = screenState;
                                    submenuState = 0;
                                    break;
                                }
                                GameCanvas.instance.showDialogWithOptions("\u65e0\u8bb0\u5f55\uff01", (byte) 0, (byte) 0, false);
                                break;
                            }
                            if (Display2.isKeyPressed(10, true)) {
                                submenuState = 0;
                            }
                            break;
                        case 3:
                            // While in settings every frame passes keys to adjustMusicVolume; key
                            // 10 saves the settings and returns to the option list.
                            if (Display2.isKeyPressed(10, true)) {
                                GameCanvas.instance.saveSettings();
                                submenuState = 0;
                                break;
                            }
                            GameCanvas.instance.adjustMusicVolume();
                            break;
                        case 4:
                            if (Display2.isKeyPressed(10, true)) {
                                submenuState = 0;
                            }
                            break;
                        case 5:
                            if (Display2.isKeyPressed(10, true)) {
                                submenuState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6: {
                    // State 6 before focus: left or right rebuild skillList and switch to the
                    // skill page, confirm opens the slot cursor, key 10 goes back to state 0.
                    if (!detailOpen) {
                        if (!isLeftKey() && !isRightKey()) {
                            if (isConfirmKey()) {
                                detailOpen = true;
                                break;
                            }
                            if (Display2.isKeyPressed(10, true)) {
                                detailOpen = false;
                                screenState = 0;
                            }
                            break;
                        }
                        initSkillList();
                        screenState = 7;
                        break;
                    }
                    Hero2 hero = heroes[activeHero];
                    if (equipActions != null) {
                        equipActions.handleInput();
                        boolean chosen = isConfirmKey();
                        // Maps the pop-up row to an action number: the selected row plus 3 minus
                        // the row count. A three-row menu maps rows 0, 1 and 2 to 0, 1 and 2; a
                        // two-row menu maps its rows to 1 and 2, so action 0 only exists in the
                        // longer menu.
                        int action = equipActions.getSelected() + 3 - equipActions.getCount();
                        // Action 0 enters picking mode and describes the bag item at
                        // slotItemIndex; action 1 takes off the slot's item.
                        if (chosen && action == 0) {
                            equipPicking = true;
                            showMessage(((EquipItem) GameCanvas.bag.equipsByType[hero.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]].elementAt(slotItemIndex)).describe(), 212, 65);
                        } else if (chosen && action == 1) {
                            hero.takeOff(equipSlotPositions[equipSlot * 3 + 2]);
                            messageBox = null;
                        }
                        // The pop-up closes on any confirm, whatever row was chosen, and on key
                        // 10.
                        if (chosen || Display2.isKeyPressed(10, true)) {
                            equipActions = null;
                        }
                        break;
                    }
                    if (!equipPicking) {
                        // The slot cursor wraps over every hero slot; the described item is the
                        // one equipped in the slot the cursor's triple names, wrapped in a
                        // temporary EquipItem of count 1 for describe.
                        if (isUpKey()) {
                            equipSlot = (byte) wrapIndex(equipSlot, hero.slots.length - 1, -1);
                        } else if (isDownKey()) {
                            equipSlot = (byte) wrapIndex(equipSlot, hero.slots.length - 1, 1);
                        }
                        if (hero.slots[equipSlotPositions[equipSlot * 3 + 2]] != null) {
                            showMessage(new EquipItem(hero.slots[equipSlotPositions[equipSlot * 3 + 2]], 1).describe(), 212, 65);
                        } else {
                            messageBox = null;
                        }
                        if (isConfirmKey()) {
                            // Confirm on a filled slot opens the action pop-up, built from the
                            // second button set when the bag has nothing that fits; on an empty
                            // slot it goes straight to picking.
                            Vector candidates = GameCanvas.bag.equipsByType[hero.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]];
                            if (hero.slots[equipSlotPositions[equipSlot * 3 + 2]] != null) {
                                equipActions = new Menu(GameCanvas.actionButtons[candidates.isEmpty() ? 1 : 0], 80, GameCanvas.fontHeight + 5, 3, GameCanvas.font, true);
                                break;
                            }
                            equipPicking = true;
                            if (!candidates.isEmpty()) {
                                showMessage(((EquipItem) candidates.elementAt(slotItemIndex)).describe(), 212, 65);
                                break;
                            }
                            messageBox = null;
                            break;
                        }
                        // Key 10 closes the slot cursor but stays in state 6.
                        if (Display2.isKeyPressed(10, true)) {
                            detailOpen = false;
                            messageBox = null;
                        }
                        break;
                    }
                    // Picking mode: left and right wrap slotItemIndex over the fitting bag items;
                    // confirm equips the chosen one if the level allows, and either way leaves
                    // picking mode.
                    Vector equipList = GameCanvas.bag.equipsByType[hero.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]];
                    if (!equipList.isEmpty()) {
                        if (isLeftKey()) {
                            slotItemIndex = (byte) wrapIndex(slotItemIndex, equipList.size() - 1, -1);
                            showMessage(((EquipItem) equipList.elementAt(slotItemIndex)).describe(), 212, 65);
                        } else if (isRightKey()) {
                            slotItemIndex = (byte) wrapIndex(slotItemIndex, equipList.size() - 1, 1);
                            showMessage(((EquipItem) equipList.elementAt(slotItemIndex)).describe(), 212, 65);
                        } else if (isConfirmKey()) {
                            if (hero.level >= ((EquipItem) equipList.elementAt(slotItemIndex)).info.requiredLevel) {
                                hero.equipItem((EquipItem) equipList.elementAt(slotItemIndex));
                            } else {
                                GameCanvas.instance.showDialogWithOptions(new StringBuffer().append("\u9700")
                                        .append(((EquipItem) equipList.elementAt(slotItemIndex)).info.requiredLevel)
                                        .append("\u7ea7\u624d\u80fd\u88c5\u5907").toString(), (byte) 0, (byte) 0,
                                        false);
                            }
                            slotItemIndex = 0;
                            equipPicking = false;
                        }
                    }
                    // Key 10 leaves picking mode and re-describes the slot's equipped item, or
                    // clears the text if the slot is empty.
                    if (Display2.isKeyPressed(10, true)) {
                        slotItemIndex = 0;
                        equipPicking = false;
                        if (hero.slots[equipSlotPositions[equipSlot * 3 + 2]] != null) {
                            showMessage(new EquipItem(hero.slots[equipSlotPositions[equipSlot * 3 + 2]], 1).describe(), 212, 65);
                            break;
                        }
                        messageBox = null;
                    }
                    break;
                }
                case 7:
                    // State 7 before focus mirrors state 6: left or right go back to state 6,
                    // confirm focuses the list on its selected skill, key 10 drops skillList and
                    // returns to state 0.
                    if (!detailOpen) {
                        if (!isLeftKey() && !isRightKey()) {
                            if (isConfirmKey()) {
                                if (!heroes[activeHero].skills.isEmpty()) {
                                    selectedSkill = skillList.getSelected();
                                    detailOpen = true;
                                    showMessage(((SkillDef) heroes[activeHero].skills.elementAt(selectedSkill)).describe(), 212, 90);
                                }
                                break;
                            }
                            if (Display2.isKeyPressed(10, true)) {
                                skillList = null;
                                messageBox = null;
                                detailOpen = false;
                                screenState = 0;
                            }
                            break;
                        }
                        screenState = 6;
                        break;
                    }
                    // With focus the list takes keys and its selection is described on every
                    // frame.
                    if (!heroes[activeHero].skills.isEmpty() && skillList != null) {
                        skillList.handleInput();
                        selectedSkill = skillList.getSelected();
                        SkillDef skill = (SkillDef) heroes[activeHero].skills.elementAt(selectedSkill);
                        showMessage(skill.describe(), 212, 90);
                        if (isConfirmKey()) {
                            // Only kinds 3 and 4 with a non-zero healAmount can be cast from the
                            // menu; && binds tighter than ||, so any other kind, or a heal of 0,
                            // shows a refusal.
                            if (skill.kind != 3 && skill.kind != 4 || skill.healAmount == 0) {
                                GameCanvas.instance.showDialogWithOptions("\u65e0\u6cd5\u4f7f\u7528\uff01", (byte) 0, (byte) 0, false);
                                break;
                            }
                            // Casting needs at least spiritCost mp; state 11 then picks the target
                            // starting at hero 0.
                            if (heroes[activeHero].mp >= skill.spiritCost) {
                                targetHero = 0;
                                screenState = 11;
                                break;
                            }
                            GameCanvas.instance.showDialogWithOptions("\u771f\u6c14\u4e0d\u8db3\uff01", (byte) 0, (byte) 0, false);
                            break;
                        }
                        // Key 10 resets the list to its first skill and drops focus.
                        if (Display2.isKeyPressed(10, true)) {
                            selectedSkill = 0;
                            skillList.select(selectedSkill);
                            messageBox = null;
                            detailOpen = false;
                        }
                    }
                    break;
                case 9:
                    // Target choice for a consumable: up and down wrap targetHero; confirm applies
                    // the item, resets the consumable cursor to the first item and returns to
                    // state 2.
                    if (isUpKey()) {
                        targetHero = (byte) wrapIndex(targetHero, heroes.length - 1, -1);
                        break;
                    }
                    if (isDownKey()) {
                        targetHero = (byte) wrapIndex(targetHero, heroes.length - 1, 1);
                        break;
                    }
                    if (isConfirmKey()) {
                        useItem((Bonus) GameCanvas.bag.consumablesByType[0].elementAt(consumableIndex), heroes[targetHero]);
                        consumableIndex = 0;
                        targetHero = 0;
                        consumableScroll = 0;
                        screenState = 2;
                        if (!GameCanvas.bag.consumablesByType[0].isEmpty()) {
                            showMessage(((Bonus) GameCanvas.bag.consumablesByType[0].elementAt(consumableIndex)).describe(), 212, 70);
                            break;
                        }
                        messageBox = null;
                        break;
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        screenState = 2;
                    }
                    break;
                case 11:
                    // Kind 4 heals every hero, so its target cursor does not move.
                    if (isUpKey()) {
                        if (((SkillDef) heroes[activeHero].skills.elementAt(selectedSkill)).kind != 4) {
                            targetHero = (byte) wrapIndex(targetHero, heroes.length - 1, -1);
                        }
                        break;
                    }
                    if (isDownKey()) {
                        if (((SkillDef) heroes[activeHero].skills.elementAt(selectedSkill)).kind != 4) {
                            targetHero = (byte) wrapIndex(targetHero, heroes.length - 1, 1);
                        }
                        break;
                    }
                    // Confirm casts and returns to the skill list with focus kept, since
                    // detailOpen is not cleared.
                    if (isConfirmKey()) {
                        useSkill();
                        targetHero = 0;
                        screenState = 7;
                        break;
                    }
                    if (Display2.isKeyPressed(10, true)) {
                        screenState = 7;
                    }
                    break;
                default:
                    break;
            }
        }
        // Clears key state after the non-shop branches; the shop branch returns before reaching
        // this call.
        Display2.clearKeys();
    }

    /**
     * Draws the tab strip for drawMode: each icon is first drawn in its normal cell, then the
     * current one is drawn again on top in its selected cell. Icons are one sixteenth of
     * titleImage's width, so a 480-pixel strip gives 30-pixel icons spaced 41 apart.
     */
    private void drawTabIcons(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int iconWidth = (titleImage.getWidth() >> 1) / 8;
        int iconHeight = titleImage.getHeight();
        switch (drawMode) {
            case 0:
                for (int i = 0; i < 6; i++) {
                    drawTabIcon(g, x + i * (iconWidth + 11), y, iconWidth, iconHeight, i, true);
                }
                drawTabIcon(g, x + menuTab * (iconWidth + 11), y, iconWidth, iconHeight, menuTab, false);
                break;
            case 1:
                // Hero pages show two icons, tabs 6 and 7; state 6 highlights the first with tab
                // 1's selected cell, which is the same cell tab 6 uses.
                for (int i = 0; i < 2; i++) {
                    drawTabIcon(g, x + i * (iconWidth + 11), y, iconWidth, iconHeight, i + 6, true);
                }
                if (screenState == 6) {
                    drawTabIcon(g, x, y, iconWidth, iconHeight, 1, false);
                }
                if (screenState == 7) {
                    drawTabIcon(g, x + (iconWidth + 11), y, iconWidth, iconHeight, 7, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Width of one glyph cell of fontImage, the strip width split into 58 cells; used to centre
     * and offset text.
     */
    public int getCharWidth() {
        return fontImage.getWidth() / 58;
    }

    /**
     * Width of one glyph cell of smallFontImage, its strip split into 32 cells.
     */
    public int getSmallCharWidth() {
        return smallFontImage.getWidth() / 32;
    }

    /**
     * Maps a tab number to a cell of titleImage: side true picks the normal cell, side false the
     * selected one. For tabs 0 to 7 the normal cell is the selected cell plus 8, so tab 0 uses 10
     * and 2; tab 8 uses 15 and 6.
     */
    public void drawTabIcon(Graphics g, int x, int y, int iconWidth, int iconHeight, int tab, boolean side) {
        if (side) {
            switch (tab) {
                case 0:
                    Draw.drawSprite(g, titleImage, 10, iconWidth, iconHeight, 0, x, y);
                    break;
                case 1:
                    Draw.drawSprite(g, titleImage, 9, iconWidth, iconHeight, 0, x, y);
                    break;
                case 2:
                    Draw.drawSprite(g, titleImage, 12, iconWidth, iconHeight, 0, x, y);
                    break;
                case 3:
                    Draw.drawSprite(g, titleImage, 11, iconWidth, iconHeight, 0, x, y);
                    break;
                case 4:
                    Draw.drawSprite(g, titleImage, 8, iconWidth, iconHeight, 0, x, y);
                    break;
                case 5:
                    Draw.drawSprite(g, titleImage, 13, iconWidth, iconHeight, 0, x, y);
                    break;
                case 6:
                    Draw.drawSprite(g, titleImage, 9, iconWidth, iconHeight, 0, x, y);
                    break;
                case 7:
                    Draw.drawSprite(g, titleImage, 15, iconWidth, iconHeight, 0, x, y);
                    break;
                case 8:
                    Draw.drawSprite(g, titleImage, 15, iconWidth, iconHeight, 0, x, y);
                    break;
                default:
                    break;
            }
        } else {
            switch (tab) {
                case 0:
                    Draw.drawSprite(g, titleImage, 2, iconWidth, iconHeight, 0, x, y);
                    break;
                case 1:
                    Draw.drawSprite(g, titleImage, 1, iconWidth, iconHeight, 0, x, y);
                    break;
                case 2:
                    Draw.drawSprite(g, titleImage, 4, iconWidth, iconHeight, 0, x, y);
                    break;
                case 3:
                    Draw.drawSprite(g, titleImage, 3, iconWidth, iconHeight, 0, x, y);
                    break;
                case 4:
                    Draw.drawSprite(g, titleImage, 0, iconWidth, iconHeight, 0, x, y);
                    break;
                case 5:
                    Draw.drawSprite(g, titleImage, 5, iconWidth, iconHeight, 0, x, y);
                    break;
                case 6:
                    Draw.drawSprite(g, titleImage, 1, iconWidth, iconHeight, 0, x, y);
                    break;
                case 7:
                    Draw.drawSprite(g, titleImage, 7, iconWidth, iconHeight, 0, x, y);
                    break;
                case 8:
                    Draw.drawSprite(g, titleImage, 6, iconWidth, iconHeight, 0, x, y);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops the references to the menu images and the party and resets offsets and flags, so the
     * garbage collector may reclaim them once nothing else refers to them; setHeroes and a loader
     * must run again before the menu is painted. Fields such as gemImages, glowImage, fontSprite
     * and menuFont are not touched, and a fixed line is written to standard error.
     */
    public void releaseImages() {
        boardImage = null;
        plateImage = null;
        backdrop = null;
        titleImage = null;
        fontImage = null;
        slotImage = null;
        borderImage = null;
        headImages = null;
        arrowImage = null;
        arrowImage2 = null;
        equipIcons = null;
        pillImage = null;
        highlightImage = null;
        smallDigits = null;
        frameImage = null;
        floorImage = null;
        redDigits = null;
        digits = null;
        negativeDigits = null;
        dashImage = null;
        redArrow = null;
        greenArrow = null;
        heroes = null;
        offsetX = 0;
        offsetY = 0;
        subMenuActive = false;
        buyOnly = false;
        System.err.println("\u6218\u6597 \u6218\u6597");
    }

    /**
     * Selection frame for a portrait box: five nested one-pixel rectangles in three colours, the
     * corner image at the top-left, and the same image drawn through Draw.drawRegion with
     * transform 3 at the bottom-right.
     */
    private void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 4, y + 4, w - 8, h - 8);
        g.setColor(9241107);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(16711680);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.drawImage(borderImage, x - 2, y - 1, 0);
        Draw.drawRegion(g, borderImage, 0, 0, borderImage.getWidth(), borderImage.getHeight(), 3, x + w - borderImage.getWidth() + 3,
                y + h - borderImage.getHeight() + 2);
    }

    /**
     * Draws a 10 by 8 grid of cells with the five bag lists placed in bands: rows 0 to 2 for
     * getWeaponList, rows 3 and 4 for getArmorList, then one row each for equipsByType[7], [5] and
     * [6]. Each item shows its icon frame and count, and the highlight follows subTab and
     * listSelection.
     */
    private void drawEquipGrid(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int cols = 10;
        int rows = 8;
        int cellW = slotImage.getWidth() + 2;
        int cellH = slotImage.getHeight() + 2;
        // Cells start one glyph width plus 10 right of x, leaving room for the band labels.
        int startX = getCharWidth() + 10;
        for (int i = 0; i < equipSlotNames.length; i++) {
            if (i == 0) {
                Draw.drawText(g, fontImage, equipSlotNames[i],
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        x, y, 0, 0);
            } else if (i == 1) {
                Draw.drawText(g, fontImage, equipSlotNames[i],
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        x, y + i * 3 * cellH, 0, 0);
            } else {
                Draw.drawText(g, fontImage, equipSlotNames[i],
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        x, y + i * cellH + 3 * cellH, 0, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                g.drawImage(slotImage, x + startX + col * cellW, y + row * cellH, 0);
            }
        }
        for (int i = 0; i < GameCanvas.bag.getWeaponList().size(); i++) {
            EquipItem equip = (EquipItem) GameCanvas.bag.getWeaponList().elementAt(i);
            // Each sheet is cut into its own frame count, 20 here, and the item's icon picks the
            // frame; the count is drawn 8 pixels lower in the same cell.
            int sprW = equipIcons[0].getWidth() / 20;
            int sprH = equipIcons[0].getHeight();
            int row = i / 10;
            int col = i % 10;
            Draw.drawSprite(g, equipIcons[0], equip.info.icon, sprW, sprH, 0, x + startX + col * cellW + 2, y + row * cellH + 2);
            g.setClip(0, 0, screenWidth, screenHeight);
            Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(equip.count).toString(), x + startX + col * cellW + 2,
                    y + row * cellH + 2 + 8, smallDigits.getWidth() / 10, 0);
        }
        for (int i = 0; i < GameCanvas.bag.getArmorList().size(); i++) {
            EquipItem equip = (EquipItem) GameCanvas.bag.getArmorList().elementAt(i);
            int sprW = equipIcons[1].getWidth() / 14;
            int sprH = equipIcons[1].getHeight();
            int row = i / 10;
            int col = i % 10;
            Draw.drawSprite(g, equipIcons[1], equip.info.icon, sprW, sprH, 0, x + startX + col * cellW + 2, y + row * cellH + 2 + 3 * cellH);
            g.setClip(0, 0, screenWidth, screenHeight);
            Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(equip.count).toString(), x + startX + col * cellW + 2,
                    y + row * cellH + 2 + 3 * cellH + 8, smallDigits.getWidth() / 10, 0);
        }
        for (int i = 0; i < GameCanvas.bag.equipsByType[7].size(); i++) {
            EquipItem equip = (EquipItem) GameCanvas.bag.equipsByType[7].elementAt(i);
            int sprW = equipIcons[2].getWidth() / 5;
            int sprH = equipIcons[2].getHeight();
            int row = i / 10;
            int col = i % 10;
            Draw.drawSprite(g, equipIcons[2], equip.info.icon, sprW, sprH, 0, x + startX + col * cellW + 2, y + row * cellH + 2 + 5 * cellH);
            g.setClip(0, 0, screenWidth, screenHeight);
            Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(equip.count).toString(), x + startX + col * cellW + 2,
                    y + row * cellH + 2 + 5 * cellH + 8, smallDigits.getWidth() / 10, 0);
        }
        for (int i = 0; i < GameCanvas.bag.equipsByType[5].size(); i++) {
            EquipItem equip = (EquipItem) GameCanvas.bag.equipsByType[5].elementAt(i);
            int sprW = equipIcons[3].getWidth() / 7;
            int sprH = equipIcons[3].getHeight();
            int row = i / 10;
            int col = i % 10;
            Draw.drawSprite(g, equipIcons[3], equip.info.icon, sprW, sprH, 0, x + startX + col * cellW + 2, y + row * cellH + 2 + 6 * cellH);
            g.setClip(0, 0, screenWidth, screenHeight);
            Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(equip.count).toString(), x + startX + col * cellW + 2,
                    y + row * cellH + 2 + 6 * cellH + 8, smallDigits.getWidth() / 10, 0);
        }
        for (int i = 0; i < GameCanvas.bag.equipsByType[6].size(); i++) {
            EquipItem equip = (EquipItem) GameCanvas.bag.equipsByType[6].elementAt(i);
            int sprW = equipIcons[4].getWidth() / 7;
            int sprH = equipIcons[4].getHeight();
            int row = i / 10;
            int col = i % 10;
            Draw.drawSprite(g, equipIcons[4], equip.info.icon, sprW, sprH, 0, x + startX + col * cellW + 2, y + row * cellH + 2 + 7 * cellH);
            g.setClip(0, 0, screenWidth, screenHeight);
            Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(equip.count).toString(), x + startX + col * cellW + 2,
                    y + row * cellH + 2 + 7 * cellH + 8, smallDigits.getWidth() / 10, 0);
        }
        // The highlight is offset 3 pixels up and left of the cell and placed in the band of the
        // current subTab.
        if (subMenuActive) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int row = listSelection / 10;
            int col = listSelection % 10;
            switch (subTab) {
                case 0:
                    g.drawImage(highlightImage, x + startX + col * cellW - 3, y + row * cellH - 3, 0);
                    break;
                case 1:
                    g.drawImage(highlightImage, x + startX + col * cellW - 3, y + row * cellH - 3 + 3 * cellH, 0);
                    break;
                case 2:
                    g.drawImage(highlightImage, x + startX + col * cellW - 3, y + row * cellH - 3 + 5 * cellH, 0);
                    break;
                case 3:
                    g.drawImage(highlightImage, x + startX + col * cellW - 3, y + row * cellH - 3 + 6 * cellH, 0);
                    break;
                case 4:
                    g.drawImage(highlightImage, x + startX + col * cellW - 3, y + row * cellH - 3 + 7 * cellH, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws state 6 for the active hero: the five stats, the name, a row of ten candidate cells 70
     * left of and 120 below (x, y), and the equipped item icons at the equipSlotPositions
     * coordinates. With detailOpen it also highlights the current slot and fills the row with the
     * bag items that fit it; in picking mode it adds the stat deltas and the candidate highlight.
     */
    private void drawHeroPanel(Graphics g, int x, int y) {
        Hero2 hero = heroes[activeHero];
        g.setClip(0, 0, screenWidth, screenHeight);
        int lineHeight = fontImage.getHeight();
        for (int k = 0; k < combatStatNames.length; k++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(7175797);
            g.fillRect(x, y + k * (lineHeight + 5) + 20, 72, 8);
            Draw.drawText(g, fontImage, combatStatNames[k],
                    "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                    x + 5, y + k * (lineHeight + 5) + 15, 0, 0);
            drawHeroStat(g, hero, k, x + 40, y + k * (lineHeight + 5) + 17);
        }
        Draw.drawText(g, smallFontImage, hero.profile.name,
                "\u5c0f\u6210\u521d\u51fa\u9ad8\u624b\u4fa0\u5ba2\u5bbf\u5927\u4fa0\u540d\u8c6a\u6770\u6b66\u5723\u81f3\u5c0a\u65e0\u654c\u9650\u6b27\u9633\u7fbd\u537f\u6bd5\u6c34\u8299\u4ee4\u72d0\u51b2",
                x + 3, y - 10, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        int cols = 10;
        int rows = 1;
        int cellW = slotImage.getWidth() + 2;
        int cellH = slotImage.getHeight() + 2;
        int startX = 70;
        int startY = 120;
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                g.drawImage(slotImage, x + col * cellW - startX, y + row * cellH + startY, 0);
            }
        }
        if (detailOpen) {
            g.drawImage(highlightImage, offsetX + equipSlotPositions[equipSlot * 3], offsetY + equipSlotPositions[equipSlot * 3 + 1], 0);
            int frameCount = 0;
            for (int j = 0; j < GameCanvas.bag.equipsByType[hero.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]].size(); j++) {
                EquipItem equip = (EquipItem) GameCanvas.bag.equipsByType[hero.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]].elementAt(j);
                // Frame count for the slot's icon sheet, matching drawEquipGrid's cuts: 20, 14, 5,
                // 7 and 7 for slots 0 to 4.
                if (equipSlotPositions[equipSlot * 3 + 2] == 0) {
                    frameCount = 20;
                } else if (equipSlotPositions[equipSlot * 3 + 2] == 1) {
                    frameCount = 14;
                } else if (equipSlotPositions[equipSlot * 3 + 2] == 3) {
                    frameCount = 7;
                } else if (equipSlotPositions[equipSlot * 3 + 2] == 4) {
                    frameCount = 7;
                } else if (equipSlotPositions[equipSlot * 3 + 2] == 2) {
                    frameCount = 5;
                }
                int sprW = equipIcons[equipSlotPositions[equipSlot * 3 + 2]].getWidth() / frameCount;
                int sprH = equipIcons[equipSlotPositions[equipSlot * 3 + 2]].getHeight();
                int row = j / 10;
                int col = j % 10;
                Draw.drawSprite(g, equipIcons[equipSlotPositions[equipSlot * 3 + 2]], equip.info.icon, sprW, sprH, 0, x + col * cellW - startX + 2,
                        y + row * cellH + startY + 2);
                g.setClip(0, 0, screenWidth, screenHeight);
                Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(equip.count).toString(), x + col * cellW - startX + 2,
                        y + row * cellH + startY + 2 + 7, smallDigits.getWidth() / 10, 0);
            }
            if (equipPicking) {
                // Deltas only when there is a candidate, since updateLayout calls previewEquip
                // only then.
                if (!GameCanvas.bag.equipsByType[hero.slotTypes[equipSlotPositions[equipSlot * 3 + 2]]].isEmpty()) {
                    drawStatDeltas(g, hero, x + 72, y + 17);
                }
                int row = slotItemIndex / 10;
                int col = slotItemIndex % 10;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(highlightImage, x + col * cellW - startX - 3, y + row * cellH + startY - 3, 0);
            }
        }
        // Slot i's icon uses the triple whose third element is i: slot 0 reads elements 9 to 11,
        // slot 1 elements 3 to 5, slot 2 elements 6 to 8, slot 3 elements 0 to 2 and slot 4
        // elements 12 to 14.
        for (int i = 0; i < hero.slots.length; i++) {
            if (hero.slots[i] != null) {
                switch (i) {
                    case 0: {
                        int sprW = equipIcons[equipSlotPositions[11]].getWidth() / 20;
                        int sprH = equipIcons[equipSlotPositions[11]].getHeight();
                        Draw.drawSprite(g, equipIcons[equipSlotPositions[11]], hero.slots[i].icon, sprW, sprH, 0, offsetX + equipSlotPositions[9] + 5,
                                offsetY + equipSlotPositions[10] + 5);
                        break;
                    }
                    case 1: {
                        int sprW = equipIcons[equipSlotPositions[5]].getWidth() / 14;
                        int sprH = equipIcons[equipSlotPositions[5]].getHeight();
                        Draw.drawSprite(g, equipIcons[equipSlotPositions[5]], hero.slots[i].icon, sprW, sprH, 0, offsetX + equipSlotPositions[3] + 5,
                                offsetY + equipSlotPositions[4] + 5);
                        break;
                    }
                    case 2: {
                        int sprW = equipIcons[equipSlotPositions[8]].getWidth() / 5;
                        int sprH = equipIcons[equipSlotPositions[8]].getHeight();
                        Draw.drawSprite(g, equipIcons[equipSlotPositions[8]], hero.slots[i].icon, sprW, sprH, 0, offsetX + equipSlotPositions[6] + 5,
                                offsetY + equipSlotPositions[7] + 5);
                        break;
                    }
                    case 3: {
                        int sprW = equipIcons[equipSlotPositions[2]].getWidth() / 7;
                        int sprH = equipIcons[equipSlotPositions[2]].getHeight();
                        Draw.drawSprite(g, equipIcons[equipSlotPositions[2]], hero.slots[i].icon, sprW, sprH, 0, offsetX + equipSlotPositions[0] + 5,
                                offsetY + equipSlotPositions[1] + 5);
                        break;
                    }
                    case 4: {
                        int sprW = equipIcons[equipSlotPositions[14]].getWidth() / 7;
                        int sprH = equipIcons[equipSlotPositions[14]].getHeight();
                        Draw.drawSprite(g, equipIcons[equipSlotPositions[14]], hero.slots[i].icon, sprW, sprH, 0, offsetX + equipSlotPositions[12] + 5,
                                offsetY + equipSlotPositions[13] + 5);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws a 10 by 6 grid with one consumable per cell, icon plus count. While consumableScroll
     * is 5 or less it shows rows 0 to 5; past that it shows the six rows ending at
     * consumableScroll, so with consumableScroll 8 rows 3 to 8 land in visible rows 0 to 5.
     */
    private void drawInventoryGrid(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int cellW = slotImage.getWidth() + 3;
        int cellH = slotImage.getHeight() + 3;
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 6; row++) {
                g.drawImage(slotImage, x + col * cellW, y + row * cellH, 0);
            }
        }
        for (int i = 0; i < GameCanvas.bag.consumablesByType[0].size(); i++) {
            Bonus consumable = (Bonus) GameCanvas.bag.consumablesByType[0].elementAt(i);
            byte iconIndex = consumable.template.icon;
            int amount = consumable.count;
            // All consumable icons come from one 25-frame sheet.
            int sprW = pillImage.getWidth() / 25;
            int sprH = pillImage.getHeight();
            int col = i % 10;
            int row = i / 10;
            if (consumableScroll > 5) {
                if (row >= consumableScroll - 5 && row <= consumableScroll) {
                    Draw.drawSprite(g, pillImage, iconIndex, sprW, sprH, 0, x + col * cellW + 2, y + (row - consumableScroll) * cellH + 5 * cellH + 2);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(amount).toString(), x + col * cellW + 2,
                            y + (row - consumableScroll) * cellH + 5 * cellH + 10, smallDigits.getWidth() / 10, 0);
                }
            } else if (row < 6) {
                Draw.drawSprite(g, pillImage, iconIndex, sprW, sprH, 0, x + col * cellW + 2, y + row * cellH + 2);
                g.setClip(0, 0, screenWidth, screenHeight);
                Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(amount).toString(), x + col * cellW + 2,
                        y + row * cellH + 10, smallDigits.getWidth() / 10, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (subMenuActive) {
            // The highlight stays on the bottom row once scrolling starts, otherwise it sits on
            // row consumableScroll.
            if (consumableScroll >= 6) {
                g.drawImage(highlightImage, x + consumableIndex % 10 * cellW - 3, y + 5 * cellH - 3, 0);
            } else {
                g.drawImage(highlightImage, x + consumableIndex % 10 * cellW - 3, y + consumableScroll * cellH - 3, 0);
            }
        }
    }

    /**
     * Draws the board from two boardImage copies, the plate at 62, 57 from the board, each
     * unlocked gem at its gemSlotPositions pair, and the glow 3 pixels up and left of the selected
     * gem while focused. Gem positions use offsetX and offsetY, not x and y.
     */
    private void drawGemPanel(Graphics g, int x, int y) {
        g.drawImage(boardImage, x, y, 0);
        Draw.drawImage(g, boardImage, x + boardImage.getWidth(), y, 2);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(plateImage, x + 62, y + 57, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < GameCanvas.unlockFlags.length; i++) {
            if (GameCanvas.unlockFlags[i] && gemImages[i] != null) {
                g.drawImage(gemImages[i], offsetX + gemSlotPositions[i * 2], offsetY + gemSlotPositions[i * 2 + 1], 0);
            }
        }
        if (subMenuActive) {
            g.drawImage(glowImage, offsetX + gemSlotPositions[gemIndex * 2] - 3, offsetY + gemSlotPositions[gemIndex * 2 + 1] - 3, 0);
        }
    }

    /**
     * Draws an 11 by 5 grid of shop entries with the scroll scheme of drawInventoryGrid using 5
     * rows. Counts are drawn only in mode 2, the unit price of the selected entry is shown in
     * every mode, and the owned count is added in mode 1.
     */
    private void drawShopGrid(Graphics g, int x, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int cellW = slotImage.getWidth() + 1;
        int cellH = slotImage.getHeight() + 1;
        int unitPrice = 0;
        for (int col = 0; col < 11; col++) {
            for (int row = 0; row < 5; row++) {
                g.drawImage(slotImage, x + col * cellW, y + row * cellH, 0);
            }
        }
        // An empty list leaves just the empty cells; the price lines below would read an entry of
        // items.
        if (items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            byte iconIndex = 0;
            int sprW = 0;
            int sprH = 0;
            int frameCount = 0;
            int amount = 0;
            Image img = null;
            if (items.elementAt(i) instanceof Bonus) {
                Bonus bonus = (Bonus) items.elementAt(i);
                iconIndex = bonus.template.icon;
                // Consumables use the 25-frame pill sheet, equipment the sheet of its slot index
                // with that slot's frame count.
                int pillFrames = 25;
                img = pillImage;
                sprW = pillImage.getWidth() / pillFrames;
                sprH = pillImage.getHeight();
                if (selectedItem == i) {
                    unitPrice = bonus.template.price;
                }
                amount = bonus.count;
            } else if (items.elementAt(i) instanceof EquipItem) {
                EquipItem equip = (EquipItem) items.elementAt(i);
                iconIndex = equip.info.icon;
                switch (equip.info.slotIndex) {
                    case 0:
                        frameCount = 20;
                        break;
                    case 1:
                        frameCount = 14;
                        break;
                    case 2:
                        frameCount = 5;
                        break;
                    case 3:
                        frameCount = 7;
                        break;
                    case 4:
                        frameCount = 7;
                        break;
                    default:
                        break;
                }
                img = equipIcons[equip.info.slotIndex];
                sprW = equipIcons[equip.info.slotIndex].getWidth() / frameCount;
                sprH = equipIcons[equip.info.slotIndex].getHeight();
                if (selectedItem == i) {
                    unitPrice = equip.info.price;
                }
                amount = equip.count;
            }
            int col = i % 11;
            int row = i / 11;
            // Past row 4 the row itemScroll is pinned to the bottom: with itemScroll 6, rows 2 to
            // 6 fill visible rows 0 to 4.
            if (itemScroll > 4) {
                if (row >= itemScroll - 4 && row <= itemScroll) {
                    Draw.drawSprite(g, img, iconIndex, sprW, sprH, 0, x + col * cellW + 2, y + (row - itemScroll) * cellH + 4 * cellH + 2);
                    if (shopMode == 2) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(amount).toString(), x + col * cellW + 2,
                                y + (row - itemScroll) * cellH + 4 * cellH + 8, smallDigits.getWidth() / 10, 1);
                    }
                }
            } else if (row < 5) {
                Draw.drawSprite(g, img, iconIndex, sprW, sprH, 0, x + col * cellW + 2, y + row * cellH + 2);
                if (shopMode == 2) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    Draw.drawDigits(g, smallDigits, new StringBuffer().append("").append(amount).toString(), x + col * cellW + 2,
                            y + row * cellH + 8, smallDigits.getWidth() / 10, 1);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // selling pays half the price
        if (shopMode == 2 || shopMode == 4) {
            unitPrice /= 2;
        }
        Draw.drawText(g, fontImage, "\u5355\u4ef7",
                "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                x, y + 4 * cellH + GameCanvas.fontHeight + 5, 0, 0);
        Draw.drawDigits(g, digits, new StringBuffer().append("").append(unitPrice).toString(), x + 2 * getCharWidth() + 7,
                y + 4 * cellH + GameCanvas.fontHeight + 7, digits.getWidth() / 10, 0);
        // Mode 1 only: how many of the selected entry the bag holds, from countOfBonus or
        // countOfEquip.
        if (shopMode == 1) {
            if (items.elementAt(selectedItem) instanceof Bonus) {
                Bonus bonus = (Bonus) items.elementAt(selectedItem);
                Draw.drawText(g, fontImage, "\u6301\u6709",
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        x + 100, y + 4 * cellH + GameCanvas.fontHeight + 5, 0, 0);
                Draw.drawDigits(g, digits, new StringBuffer().append("").append(GameCanvas.bag.countOfBonus(bonus.template)).toString(),
                        x + 100 + 2 * getCharWidth() + 7, y + 4 * cellH + GameCanvas.fontHeight + 7, digits.getWidth() / 10, 0);
            } else if (items.elementAt(selectedItem) instanceof EquipItem) {
                EquipItem equip = (EquipItem) items.elementAt(selectedItem);
                Draw.drawText(g, fontImage, "\u6301\u6709",
                        "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                        x + 100, y + 4 * cellH + GameCanvas.fontHeight + 5, 0, 0);
                Draw.drawDigits(g, digits, new StringBuffer().append("").append(GameCanvas.bag.countOfEquip(equip.info)).toString(),
                        x + 100 + 2 * getCharWidth() + 7, y + 4 * cellH + GameCanvas.fontHeight + 7, digits.getWidth() / 10, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The highlight sits on the bottom row once itemScroll reaches 5, else on row itemScroll.
        if (itemScroll >= 5) {
            g.drawImage(highlightImage, x + selectedItem % 11 * cellW - 3, y + 4 * cellH - 3, 0);
        } else {
            g.drawImage(highlightImage, x + selectedItem % 11 * cellW - 3, y + itemScroll * cellH - 3, 0);
        }
    }

    /**
     * Appends one count-1 EquipItem for each gear template of the category, then one count-1 Bonus
     * for each item template of it, so equipment is listed before consumables.
     */
    private void populateItems(byte category) {
        for (int i = 0; i < GameCanvas.gearTemplates.length; i++) {
            ItemInfo info = GameCanvas.gearTemplates[i];
            if (info.shopCategory == category) {
                items.addElement(new EquipItem(info, 1));
            }
        }
        for (int i = 0; i < GameCanvas.itemTemplates.length; i++) {
            NpcTemplate template = GameCanvas.itemTemplates[i];
            if (template.shopCategory == category) {
                items.addElement(new Bonus(template, 1));
            }
        }
    }

    /**
     * Appends the bag's own element references from every equipment list in list order, then from
     * consumablesByType[0], so the sell list shows equipment first.
     */
    private void collectSellableItems() {
        for (int i = 0; i < GameCanvas.bag.equipsByType.length; i++) {
            for (int j = 0; j < GameCanvas.bag.equipsByType[i].size(); j++) {
                EquipItem equip = (EquipItem) GameCanvas.bag.equipsByType[i].elementAt(j);
                items.addElement(equip);
            }
        }
        for (int i = 0; i < GameCanvas.bag.consumablesByType[0].size(); i++) {
            Bonus bonus = (Bonus) GameCanvas.bag.consumablesByType[0].elementAt(i);
            items.addElement(bonus);
        }
    }

    /**
     * For each of the five previewed stats, shows the new value with greenArrow and redDigits when
     * it rises, with redArrow and negativeDigits when it falls, and nothing when it is unchanged.
     * Rows match the stat rows, one fontImage height plus 5 apart.
     */
    private void drawStatDeltas(Graphics g, Hero2 hero2, int x, int y) {
        int lineHeight = fontImage.getHeight();
        if (previewHp > hero2.maxHp) {
            Draw.drawDigits(g, redDigits, new StringBuffer().append("").append(previewHp).toString(), x + greenArrow.getWidth() + 2, y,
                    redDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(greenArrow, x, y, 0);
        } else if (previewHp < hero2.maxHp) {
            Draw.drawDigits(g, negativeDigits, new StringBuffer().append("").append(previewHp).toString(), x + redArrow.getWidth() + 2, y,
                    negativeDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(redArrow, x, y, 0);
        }
        if (previewMp > hero2.maxMp) {
            Draw.drawDigits(g, redDigits, new StringBuffer().append("").append(previewMp).toString(), x + greenArrow.getWidth() + 2,
                    y + (lineHeight + 5), redDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(greenArrow, x, y + (lineHeight + 5), 0);
        } else if (previewMp < hero2.maxMp) {
            Draw.drawDigits(g, negativeDigits, new StringBuffer().append("").append(previewMp).toString(), x + redArrow.getWidth() + 2,
                    y + (lineHeight + 5), negativeDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(redArrow, x, y + (lineHeight + 5), 0);
        }
        if (previewCritChance > hero2.critChance) {
            Draw.drawDigits(g, redDigits, new StringBuffer().append("").append(previewCritChance).toString(), x + greenArrow.getWidth() + 2,
                    y + 2 * (lineHeight + 5), redDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(greenArrow, x, y + 2 * (lineHeight + 5), 0);
        } else if (previewCritChance < hero2.critChance) {
            Draw.drawDigits(g, negativeDigits, new StringBuffer().append("").append(previewCritChance).toString(), x + redArrow.getWidth() + 2,
                    y + 2 * (lineHeight + 5), negativeDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(redArrow, x, y + 2 * (lineHeight + 5), 0);
        }
        if (previewAttack > hero2.minAttack) {
            Draw.drawDigits(g, redDigits, new StringBuffer().append("").append(previewAttack).toString(), x + greenArrow.getWidth() + 2,
                    y + 3 * (lineHeight + 5), redDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(greenArrow, x, y + 3 * (lineHeight + 5), 0);
        } else if (previewAttack < hero2.minAttack) {
            Draw.drawDigits(g, negativeDigits, new StringBuffer().append("").append(previewAttack).toString(), x + redArrow.getWidth() + 2,
                    y + 3 * (lineHeight + 5), negativeDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(redArrow, x, y + 3 * (lineHeight + 5), 0);
        }
        if (previewDefense > hero2.defense) {
            Draw.drawDigits(g, redDigits, new StringBuffer().append("").append(previewDefense).toString(), x + greenArrow.getWidth() + 2,
                    y + 4 * (lineHeight + 5), redDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(greenArrow, x, y + 4 * (lineHeight + 5), 0);
        } else if (previewDefense < hero2.defense) {
            Draw.drawDigits(g, negativeDigits, new StringBuffer().append("").append(previewDefense).toString(), x + redArrow.getWidth() + 2,
                    y + 4 * (lineHeight + 5), negativeDigits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(redArrow, x, y + 4 * (lineHeight + 5), 0);
        }
    }

    /**
     * Shows a w by h window of the image: the clip is set to the box and the image is drawn
     * shifted by srcX, srcY, so that image point lands on the box's corner. The frame is drawn
     * after it, and the clip stays set to the box.
     */
    public void drawClippedFrame(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h);
        g.setColor(9932878);
        g.drawRect(x, y, w - 2, h - 1);
        g.drawRect(x + 1, y + 1, w - 4, h - 3);
    }

    /**
     * Same three-rectangle frame as drawClippedFrame drawn over a solid fill; the clip is left set
     * to the box.
     */
    public void drawPanelBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(7175797);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h);
        g.setColor(9932878);
        g.drawRect(x, y, w - 2, h - 1);
        g.drawRect(x + 1, y + 1, w - 4, h - 3);
    }

    /**
     * Prints attribute index for the active hero beside its label in state 0. Indexes 1 to 3 print
     * a pair: the first number, the dash 5 pixels after its digits, then the second number after
     * the dash width plus 10. With hp 85 and 7-pixel digits the dash starts 19 pixels right and
     * maxHp at the dash width plus 24.
     */
    public void drawStatValue(Graphics g, int index, int x, int y) {
        Hero2 hero2 = heroes[activeHero];
        if (index == 0) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.level).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 1) {
            int dw = digits.getWidth() / 10;
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.hp).toString(), x, y, dw, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(dashImage, x + new StringBuffer().append("").append(hero2.hp).toString().length() * dw + 5, y, 0);
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.maxHp).toString(),
                    x + dashImage.getWidth() + new StringBuffer().append("").append(hero2.hp).toString().length() * dw + 10, y, dw, 0);
        } else if (index == 2) {
            int dw = digits.getWidth() / 10;
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.mp).toString(), x, y, dw, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(dashImage, x + new StringBuffer().append("").append(hero2.mp).toString().length() * dw + 5, y, 0);
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.maxMp).toString(),
                    x + dashImage.getWidth() + new StringBuffer().append("").append(hero2.mp).toString().length() * dw + 10, y, dw, 0);
        } else if (index == 3) {
            int dw = digits.getWidth() / 10;
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.experience).toString(), x, y, digits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(dashImage, x + new StringBuffer().append("").append(hero2.experience).toString().length() * dw + 5, y, 0);
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.nextLevelExp).toString(),
                    x + dashImage.getWidth() + new StringBuffer().append("").append(hero2.experience).toString().length() * dw + 10, y, dw, 0);
        } else if (index == 4) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.critChance).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 5) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.minAttack).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 6) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.defense).toString(), x, y, digits.getWidth() / 10, 0);
        }
    }

    /**
     * Prints combat stat index 0 to 4 of the given hero in the order maxHp, maxMp, critChance,
     * minAttack, defense; any other index prints nothing.
     */
    public void drawHeroStat(Graphics g, Hero2 hero2, int index, int x, int y) {
        if (index == 0) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.maxHp).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 1) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.maxMp).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 2) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.critChance).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 3) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.minAttack).toString(), x, y, digits.getWidth() / 10, 0);
        } else if (index == 4) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.defense).toString(), x, y, digits.getWidth() / 10, 0);
        }
    }

    /**
     * Like drawHeroStat, but rows 0 and 1 show current over maximum hp and mp with the same dash
     * layout as drawStatValue.
     */
    public void drawHeroStatPair(Graphics g, Hero2 hero2, int index, int startX, int y) {
        int dw = digits.getWidth() / 10;
        if (index == 0) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.hp).toString(), startX, y, digits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(dashImage, startX + new StringBuffer().append("").append(hero2.hp).toString().length() * dw + 5, y, 0);
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.maxHp).toString(),
                    startX + dashImage.getWidth() + new StringBuffer().append("").append(hero2.hp).toString().length() * dw + 10, y, dw, 0);
        } else if (index == 1) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.mp).toString(), startX, y, digits.getWidth() / 10, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(dashImage, startX + new StringBuffer().append("").append(hero2.mp).toString().length() * dw + 5, y, 0);
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.maxMp).toString(),
                    startX + dashImage.getWidth() + new StringBuffer().append("").append(hero2.mp).toString().length() * dw + 10, y, dw, 0);
        } else if (index == 2) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.critChance).toString(), startX, y, digits.getWidth() / 10, 0);
        } else if (index == 3) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.minAttack).toString(), startX, y, digits.getWidth() / 10, 0);
        } else if (index == 4) {
            Draw.drawDigits(g, digits, new StringBuffer().append("").append(hero2.defense).toString(), startX, y, digits.getWidth() / 10, 0);
        }
    }

    /**
     * Applies a consumable to the target. A hero with hp above 0 gets flat plus percentage
     * restoring of hp and mp, each capped at its maximum, plus any permanent maximum and bonus
     * stat gains; a hero at 0 hp gets none of that. The item is passed to addBonus and one is
     * taken from the bag in either case.
     */
    public void useItem(Bonus item, Hero2 target) {
        if (target.hp > 0) {
            // Percentages use integer division: healAmount 50 and healPercent 10 on maxHp 305
            // restore 50 + 30 = 80.
            int hp = item.template.healAmount + target.maxHp * item.template.healPercent / 100;
            target.hp += hp;
            if (target.hp > target.maxHp) {
                target.hp = target.maxHp;
            }
            int mp = item.template.mpAmount + target.maxMp * item.template.mpPercent / 100;
            target.mp += mp;
            if (target.mp > target.maxMp) {
                target.mp = target.maxMp;
            }
            if (item.template.maxHpBonus != 0) {
                target.maxHp += item.template.maxHpBonus;
                target.maxHp = target.maxHp;
            }
            if (item.template.maxMpBonus != 0) {
                target.maxMp += item.template.maxMpBonus;
                target.maxMp = target.maxMp;
            }
            if (item.template.attackBonus != 0) {
                target.bonusAttack += item.template.attackBonus;
            }
            if (item.template.defenseBonus != 0) {
                target.bonusDefense += item.template.defenseBonus;
            }
        }
        // These steps run whatever the hero's hp, so the item is spent either way and a dialog
        // names the hero and the item.
        target.addBonus(item);
        GameCanvas.bag.addBonusCount(item.template, -1);
        GameCanvas.instance.showDialogWithOptions(new StringBuffer().append(target.profile.name).append("\u4f7f\u7528\u4e86").append(item.template.name).toString(),
                (byte) 0, (byte) 0, false);
    }

    /**
     * Charges the caster's spiritCost and heals: kind 3 heals targetHero, kind 4 every hero, each
     * by healAmount plus healPercent of baseMaxHp, capped at maxHp. No hp check is made here.
     * Example: healAmount 20 and healPercent 15 with baseMaxHp 200 heal 20 + 30 = 50.
     */
    public void useSkill() {
        Hero2 target = heroes[targetHero];
        SkillDef skill = (SkillDef) heroes[activeHero].skills.elementAt(selectedSkill);
        // mp is charged before the heal; state 7 has already checked that it covers spiritCost.
        heroes[activeHero].mp -= skill.spiritCost;
        if (skill.kind == 3) {
            int hp = skill.healAmount + target.baseMaxHp * skill.healPercent / 100;
            target.hp += hp;
            if (target.hp > target.maxHp) {
                target.hp = target.maxHp;
            }
        } else if (skill.kind == 4) {
            for (int i = 0; i < heroes.length; i++) {
                int hp = skill.healAmount + heroes[i].baseMaxHp * skill.healPercent / 100;
                heroes[i].hp += hp;
                if (heroes[i].hp > heroes[i].maxHp) {
                    heroes[i].hp = heroes[i].maxHp;
                }
            }
        }
    }

    /**
     * Each key helper accepts either of two key codes, and all pass true as the second argument of
     * Display2.isKeyPressed.
     */
    public static boolean isUpKey() {
        return (Display2.isKeyPressed(0, true) || Display2.isKeyPressed(13, true));
    }

    public static boolean isConfirmKey() {
        return (Display2.isKeyPressed(4, true) || Display2.isKeyPressed(16, true));
    }

    public static boolean isDownKey() {
        return (Display2.isKeyPressed(1, true) || Display2.isKeyPressed(19, true));
    }

    public static boolean isLeftKey() {
        return (Display2.isKeyPressed(2, true) || Display2.isKeyPressed(15, true));
    }

    public static boolean isRightKey() {
        return (Display2.isKeyPressed(3, true) || Display2.isKeyPressed(17, true));
    }

    /**
     * Steps index by step and wraps within 0 to limit inclusive: below 0 becomes limit, above
     * limit becomes 0. A negative limit, as from size - 1 of an empty list, is raised to 0, so the
     * index stays 0. wrapIndex(0, 5, -1) gives 5 and wrapIndex(5, 5, 1) gives 0; a step of 2 from
     * limit - 1 also gives 0.
     */
    public static int wrapIndex(int index, int limit, int step) {
        if (limit < 0) {
            limit = 0;
        }
        index += step;
        if (step < 0) {
            if (index < 0) {
                index = limit;
            }
        } else if (index > limit) {
            index = 0;
        }
        return index;
    }

    /**
     * Draws a square backing one row height wide for each visible row of the list, an outer block
     * with an inner block inset 2 pixels; the list text itself is not drawn here.
     */
    public static void drawListRows(Graphics g, Menu list, int x, int y) {
        Display2.resetClip(g);
        int startX = x;
        int startY = y;
        int rowHeight = list.getRowHeight();
        for (int o = 0; o < list.getVisibleCount(); o++) {
            g.setColor(3543559);
            g.fillRect(startX - 5, startY + (o * rowHeight), rowHeight, rowHeight - 1);
            g.setColor(7175797);
            g.fillRect(startX - 3, startY + (o * rowHeight) + 2, rowHeight - 4, rowHeight - 5);
        }
    }

    /**
     * Draws row backings 9 pixels wider than the list, then the list with normal and selected
     * colour sets, then a scrollbar to the right. The selected colour differs from the normal one
     * only when focused is true.
     */
    public static void drawSelectableList(Graphics g, Menu list, int x, int y, byte align, boolean focused) {
        Display2.resetClip(g);
        int[] normalColors = {16777215, 0, 1};
        int[] selectedColors = {focused ? 15894077 : 16777215, 0, 1};
        int width = list.getWidth();
        int height = list.getHeight();
        int startX = x;
        int startY = y;
        int rowHeight = list.getRowHeight();
        for (int o = 0; o < list.getVisibleCount(); o++) {
            g.setColor(3543559);
            g.fillRect(startX - 5, startY + (o * rowHeight), width + 9, rowHeight - 1);
            g.setColor(7175797);
            g.fillRect(startX - 3, startY + (o * rowHeight) + 2, width + 5, rowHeight - 5);
        }
        list.draw(g, startX, startY, normalColors, selectedColors, align);
        drawListScrollbar(g, list, startX, startY, width, height - 1);
    }

    /**
     * Draws a 6-pixel track 7 pixels right of the list and a thumb sized by the entry count, at
     * least 3 pixels, positioned by the selected entry and clamped to the track. With height 135
     * and 10 entries the track is 133, the thumb 13, and entry 9 puts it at 119. The list must not
     * be empty, since its count is a divisor.
     */
    public static void drawListScrollbar(Graphics g, Menu list, int x, int y, int width, int height) {
        Display2.resetClip(g);
        int startX = x + width + 7;
        int startY = y;
        int barWidth = 6;
        int barHeight = height;
        Draw.drawBar(g, startX, startY, barWidth, barHeight, 3543559, -1, true);
        int thumbWidth = 4;
        int trackHeight = barHeight - 2;
        int thumbSize = trackHeight / list.getCount();
        if (thumbSize < 3) {
            thumbSize = 3;
        }
        int thumbOffset = 1;
        int thumbPosition = list.getSelected() * trackHeight / list.getCount();
        if (thumbPosition + thumbSize > trackHeight) {
            thumbPosition = trackHeight - thumbSize;
        }
        Draw.drawBar(g, startX + thumbOffset, startY + thumbPosition + 1, thumbWidth, thumbSize, 7175797, -1, true);
    }

    /**
     * Draws the two soft-key labels on a line just above y: one 4 pixels in from x, the other
     * placed two glyph cells plus 8 pixels left of x + width. Button images are drawn behind them
     * only when showButtons is true.
     */
    public void drawConfirmBar(Graphics g, int x, int y, int width, boolean showButtons) {
        Display2.resetClip(g);
        if (showButtons) {
            g.drawImage(buttonImage, x, y - fontImage.getHeight(), 0);
            g.drawImage(buttonImage, x + width - buttonImage.getWidth(), y - fontImage.getHeight(), 0);
        }
        Draw.drawText(g, fontImage, "\u786e\u8ba4",
                "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                x + 4, y - fontImage.getHeight() + 4, 0, 0);
        Draw.drawText(g, fontImage, "\u8fd4\u56de",
                "\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
                x + width - 2 * getCharWidth() - 4 - 4, y - fontImage.getHeight() + 4, 0, 0);
    }

    /**
     * Covers width w with copies of the image in one row: whole copies from x, then one more copy
     * right-aligned to x + w to cover any remainder. With w 212 and a 50-pixel image, copies start
     * at 0, 50, 100, 150 and the last at 162; an image wider than w gives only that last copy,
     * starting left of x.
     */
    public void drawTiledImage(Graphics g, Image source, int x, int y, int w) {
        int segmentWidth = source.getWidth();
        for (int i = 0; i < w / segmentWidth; i++) {
            g.drawImage(source, x + i * segmentWidth, y, 0);
        }
        g.drawImage(source, x + w - segmentWidth, y, 0);
    }
}
