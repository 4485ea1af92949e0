package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {

    public static String gainLabel = "获得：\n";
    public static String lossLabel = "失去：\n";
    public static String silverLabel = "银两";
    public static String removeSkillLabel = "移除技能：\n";
    public static String levelUpLabel = "等级提升：";
    public static String expGainLabel = "获得经验：";
    public static String silverGainLabel = "获得银两：";
    public static String leaveTeamLabel = "离开队伍";
    public static String yesLabel = "是";
    public static String noLabel = "否";
    public static String emptyLabel = "空";
    public static String[][] actionButtons = {{"更换装备", "卸下", "取消"}, {"卸下", "取消"}};
    Menu commandMenu;
    public static byte sceneState;
    public static byte betPhase;
    private CommandHandler hud;
    private byte currentTab;
    public static GameCanvas instance;
    public static Font font = Display2.defaultFont;
    public static GameMap map;
    public Vector entries = new Vector();
    int cameraX;
    int cameraY;
    public static ActorDef[] actorDefs;
    public static SkillTemplate[] skillTemplates;
    public static ItemData[] enemyTemplates;
    public static SkillDef[] equipTemplates;
    public Hero2 player;
    public static GameData bag;
    public static Vector partyMembers = new Vector();
    public static Vector battleUnits = new Vector();
    public String lastMapName;
    int moveCounter;
    private Image backgroundImage2;
    Vector cardDeck = new Vector();
    public static Vector activeTasks = new Vector();
    public static int frameDelay = 100;
    boolean newGame;
    byte mode;
    int restoreX;
    int restoreY;
    int restoreCursorX;
    int lineCount;
    public static String imageExt = ".png";
    public static String imageDir = "/pic/";
    public static String actionPath = "/action/";
    public static ActionFile faceEffect;
    public static ActionFile biaoqing2Effect;
    public static Image swordImage;
    public static Image cornerImage;
    public static Image cornerBadge;
    public static Image arrowImage;
    public static Image arrowsImage;
    public static GameMenu fleetScreen;
    public boolean flying;
    public int badgeCount;
    int animTick;
    public static ActionFile attackEffect;
    public static ActionFile eff15Effect;
    public static ActionFile eff12Effect;
    byte betType;

    public static final byte[] lowOdds = new byte[]{30, 50, 20};
    public static final byte[] highOdds = new byte[]{60, 30, 10};
    int betTick;
    public String hint;
    public static ActionFile betAnimation;
    public static Image[] ballImages;
    public static int cellWidth = 10;
    public static int cellHeight = 10;
    int mapOffset;
    private int bannerY;
    public static boolean[] unlockFlags = new boolean[7];
    public static String lastValueText;
    public Vector floatingTexts;
    public Vector floatingIcons;
    public int activeTab;
    public int frameB;
    Image backgroundImage;
    public Image badgeImage;
    public Image badgeCountImage;
    public Image badgeEmptyImage;
    public Image caidanImage;
    public Image anniuImage;
    int backgroundColor = 15852189;
    private int payPrice;

    public void save(int slot) {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        int count;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // format marker, checked on load
            dos.writeInt(frameDelay);
            Object[] variables = CommandHandler.listVariables();
            count = variables.length / 2;
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF((String) variables[i * 2]);
                dos.writeInt(((Integer) variables[i * 2 + 1]).intValue());
            }
            dos.writeUTF(lastMapName);
            dos.writeByte(player.direction);
            dos.writeInt(player.mapX);
            dos.writeInt(player.mapY);
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);
            for (int i = 0; i < Hero2.savedLevels.length; i++) {
                dos.writeInt(Hero2.savedLevels[i]);
            }
            count = partyMembers.size();
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                Hero2 hero = (Hero2) partyMembers.elementAt(i);
                dos.writeShort(hero.templateId);
                dos.writeShort(hero.level);
                for (int j = 0; j < hero.slots.length; j++) {
                    if (hero.slots[j] == null) {
                        dos.writeShort(-1);
                    } else {
                        dos.writeShort(hero.slots[j].id);
                    }
                }
                int itemCount = hero.items.size();
                dos.writeInt(itemCount);
                for (int j = 0; j < itemCount; j++) {
                    dos.writeInt(((SkillDef) hero.items.elementAt(j)).id);
                }
                dos.writeInt(hero.posX);
                dos.writeInt(hero.posY);
                dos.writeInt(hero.experience);
                dos.writeInt(hero.bonusAttack);
                dos.writeInt(hero.bonusSpeed);
                dos.writeInt(hero.bonusX);
                dos.writeInt(hero.bonusY);
                dos.writeInt(hero.bonusMana);
                dos.writeInt(hero.bonusStamina);
            }
            dos.writeInt(bag.silver);
            int[] items = bag.listItems();
            if (items == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(items.length / 2);
                for (int i = 0; i < items.length; i++) {
                    dos.writeShort(items[i]);
                }
            }
            items = bag.listEquipment();
            if (items == null) {
                dos.writeShort(0);
            } else {
                dos.writeShort(items.length / 2);
                for (int i = 0; i < items.length; i++) {
                    dos.writeShort(items[i]);
                }
            }
            count = Hero2.levelItems.length;
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                if (Hero2.levelItems[i] != null) {
                    dos.writeInt(Hero2.levelItems[i].length);
                    for (int j = 0; j < Hero2.levelItems[i].length; j++) {
                        dos.writeInt(Hero2.levelItems[i][j]);
                    }
                } else {
                    dos.writeInt(-1);
                }
            }
            count = activeTasks.size();
            dos.writeShort(count);
            if (count > 0) {
                for (int i = count - 1; i >= 0; i--) {
                    ListEntry se = (ListEntry) activeTasks.elementAt(i);
                    dos.writeShort(se.source.id);
                    dos.writeByte(se.mark);
                }
            }
            for (int i = 0; i < 7; i++) {
                dos.writeBoolean(unlockFlags[i]);
            }
            if (lastValueText == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(lastValueText);
            }
            dos.writeBoolean(flying);
            dos.writeInt(badgeCount);
            dos.flush();
            bos.flush();
            saveData(slot, bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    public void load(int slot) {
        int count;
        byte[] bytes = loadData(slot);
        if (bytes == null) {
            return;
        }
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bis);
            if (dis.readInt() == 100) {
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    CommandHandler.setVariable(dis.readUTF(), dis.readInt());
                }
                lastMapName = dis.readUTF();
                mode = dis.readByte();
                restoreX = dis.readInt();
                restoreY = dis.readInt();
                restoreCursorX = dis.readInt();
                lineCount = dis.readInt();
                for (int i = 0; i < Hero2.savedLevels.length; i++) {
                    Hero2.savedLevels[i] = dis.readInt();
                }
                partyMembers.removeAllElements();
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    short id = dis.readShort();
                    Hero2 hero = new Hero2(findItemTemplate(id));
                    hero.setLevel(dis.readShort());
                    for (int j = 0; j < hero.slots.length; j++) {
                        id = dis.readShort();
                        if (id >= 0) {
                            hero.slots[j] = findSceneTemplate(id);
                        } else {
                            hero.slots[j] = null;
                        }
                    }
                    int itemCount = dis.readInt();
                    for (int j = 0; j < itemCount; j++) {
                        hero.addItem(findShopTemplate(dis.readInt()));
                    }
                    hero.posX = dis.readInt();
                    hero.posY = (short) dis.readInt();
                    hero.experience = dis.readInt();
                    hero.bonusAttack = dis.readInt();
                    hero.bonusSpeed = dis.readInt();
                    hero.bonusX = dis.readInt();
                    hero.bonusY = dis.readInt();
                    hero.bonusMana = dis.readInt();
                    hero.bonusStamina = dis.readInt();
                    addPartyMember(hero);
                }
                player = (Hero2) partyMembers.firstElement();
                if (CommandHandler.getVariable("fly") == 0) {
                    setFlyMode(false);
                } else {
                    setFlyMode(true);
                }
                addActor(player);
                bag = new GameData();
                bag.silver = dis.readInt();
                short qtyItemType = dis.readShort();
                if (qtyItemType > 0) {
                    for (int i = 0; i < qtyItemType; i++) {
                        UsableItem item = findNpcTemplate(dis.readShort());
                        short qty = dis.readShort();
                        bag.addItem(item, qty);
                    }
                }
                short shopItemType = dis.readShort();
                if (shopItemType > 0) {
                    for (int i = 0; i < shopItemType; i++) {
                        ItemInfo item = findSceneTemplate(dis.readShort());
                        short qty = dis.readShort();
                        bag.addEquipment(item, qty);
                    }
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    int qt2 = dis.readInt();
                    if (qt2 != -1) {
                        Hero2.levelItems[i] = new int[qt2];
                        for (int j = 0; j < qt2; j++) {
                            Hero2.levelItems[i][j] = dis.readInt();
                        }
                    }
                }
                activeTasks.removeAllElements();
                count = dis.readShort();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        ListEntry se = getTaskById(dis.readShort());
                        se.mark = dis.readByte();
                    }
                }
                for (int i = 0; i < 7; i++) {
                    unlockFlags[i] = dis.readBoolean();
                }
                lastValueText = dis.readUTF();
                if (lastValueText.length() == 0) {
                    lastValueText = "";
                }
                flying = dis.readBoolean();
                badgeCount = dis.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    public void loadCoreImages() {
        backgroundImage = null;
        backgroundImage2 = Logger.loadImage(new StringBuffer().append("/pic/fengmian").append(imageExt).toString());
        cornerImage = Logger.loadImage(new StringBuffer().append("/pic/rect1").append(imageExt).toString());
        sceneState = 1;
    }

    public void reloadImages() {
        Display2.cache.clear();
        if (backgroundImage2 == null) {
            backgroundImage2 = Logger.loadImage(new StringBuffer().append("/pic/fengmian").append(imageExt).toString());
        }
        if (cornerImage == null) {
            cornerImage = Logger.loadImage(new StringBuffer().append("/pic/rect1").append(imageExt).toString());
        }
        if (arrowsImage == null) {
            arrowsImage = Logger.loadImage(new StringBuffer().append("/pic/arrows_d").append(imageExt).toString());
        }
        if (cornerBadge == null) {
            cornerBadge = Logger.loadImage(new StringBuffer().append("/pic/skip").append(imageExt).toString());
        }
        if (arrowImage == null) {
            arrowImage = Logger.loadImage(new StringBuffer().append("/pic/key0").append(imageExt).toString());
        }
        if (faceEffect == null) {
            String[] dirs = new String[]{"biaoqing"};
            faceEffect = loadSpriteSet(actionPath, "face", dirs);
        }
        if (biaoqing2Effect == null) {
            String[] dirs2 = new String[]{"biaoqing2"};
            biaoqing2Effect = loadSpriteSet(actionPath, "biaoqing2", dirs2);
        }
        if (eff15Effect == null) {
            String[] dirs3 = new String[]{"eff15"};
            eff15Effect = loadSpriteSet(actionPath, "eff15", dirs3);
        }
        Hud.fightBackground = null;
        Hud.panelImage = null;
        fleetScreen.releaseImages();
        playMidi("0");
        Display2.loadCommon();
        sceneState = 2;
    }

    public void loadDataFiles() {
        try {
            loadActorDefs("/role.tbd");
            loadItemDefs("/npc.tbd");
            loadMonsterDefs("/enemy.tbd");
            loadSkillDefs("/skill.tbd");
            loadNpcTemplates("/item.tbd");
            loadSceneTemplates("/equip.tbd");
            loadAreaTemplates("/drop.tbd");
            loadTaskTemplates("/task.tbd");
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void releaseCover() {
        this.backgroundImage2 = null;
    }

    public void loadGameImages() {
        swordImage = Logger.loadImage(new StringBuffer().append(imageDir).append("sword").append(imageExt).toString());
        this.badgeImage = Logger.loadImage(new StringBuffer().append(imageDir).append("xixing").append(imageExt).toString());
        this.badgeCountImage = Logger.loadImage(new StringBuffer().append(imageDir).append("xixingnum").append(imageExt).toString());
        this.badgeEmptyImage = Logger.loadImage(new StringBuffer().append(imageDir).append("wuxian").append(imageExt).toString());
        this.caidanImage = Logger.loadImage(new StringBuffer().append(imageDir).append("caidan").append(imageExt).toString());
        this.anniuImage = Logger.loadImage(new StringBuffer().append(imageDir).append("anniu").append(imageExt).toString());
        Hud.fightBackground = Logger.loadImage(new StringBuffer().append(imageDir).append("fight_back").append(imageExt).toString());
        Hud.panelImage = Logger.loadImage(new StringBuffer().append(imageDir).append("pan").append(imageExt).toString());
        fleetScreen.loadBaseImages();
        String[] dirs = new String[]{"eff12"};
        eff12Effect = loadSpriteSet(actionPath, "eff12", dirs);
        this.floatingTexts = new Vector();
        this.floatingIcons = new Vector();
        this.activeTab = 0;
        this.frameB = 0;
    }

    public void clearState() {
        map = null;
        swordImage = null;
        player = null;
        partyMembers.removeAllElements();
        clearActors();
        Display2.cache.clear();
    }

    public void enterGame(int slot) {
        releaseCover();
        loadGameImages();
        loadDataFiles();
        clearActors();
        CommandHandler.resetVariables();
        if (slot < 0) {
            newGame = false;
            initNewGame();
            setScriptName("start.s");
            return;
        }
        newGame = true;
        load(slot);
        setScriptName(lastMapName);
    }

    public void initNewGame() {
        activeTasks.removeAllElements();
        for (int i = 0; i < 7; i++) {
            unlockFlags[i] = false;
        }
        for (int i = 0; i < Hero2.savedLevels.length; i++) {
            Hero2.savedLevels[i] = 0;
        }
        lastValueText = "";
        this.flying = false;
        this.badgeCount = 0;
        partyMembers.removeAllElements();
        this.player = new Hero2(actorDefs[0]);
        this.player.reload();
        addPartyMember(this.player);
        addActor(this.player);
        bag = new GameData();
    }

    public void startBet(String s, byte type) {
        this.betType = type;
        ballImages = new Image[3];
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = Logger.loadImage(new StringBuffer().append(imageDir).append("ball").append(i).append(imageExt).toString());
        }
        Image[] imgs = new Image[4];
        imgs[0] = Logger.loadImage(new StringBuffer().append(imageDir).append("laohuji").append(imageExt).toString());
        imgs[1] = ballImages[0];
        imgs[2] = ballImages[1];
        imgs[3] = ballImages[2];
        betAnimation = ActionFile.loadFromPath(new StringBuffer().append(imageDir).append("laohuji").append(".a2").toString(), imgs);
        this.betTick = 0;
        this.hint = s;
        if (this.hint == null) {
            this.hint = "确定键开始！";
        }
        sceneState = 22;
        betPhase = 0;
    }

    public void beginBet(String s, byte type) {
        startBet(s, type);
        this.hud.advance();
    }

    public void rollBet() {
        if (betAnimation == null) {
            return;
        }
        this.betTick++;
        if (betPhase != 1 || this.betTick <= betAnimation.sequences[1].frameCount) {
            return;
        }
        byte[] odds;
        if (this.betType == 0) {
            odds = lowOdds;
        } else {
            odds = highOdds;
        }
        // 2: all three balls match, 1: two match, otherwise all differ
        int outcome = Logger.pickWeighted(odds, true);
        int[] states = new int[3];
        if (outcome == 2) {
            int t = Logger.randomInt(0, 3);
            int n = t;
            states[2] = n;
            states[1] = n;
            states[0] = n;
        } else if (outcome == 1) {
            states[0] = Logger.randomInt(0, 3);
            states[1] = Logger.randomInt(0, 3);
            if (states[0] != states[1]) {
                states[2] = states[Logger.randomInt(0, 2)];
            } else {
                states[2] = (states[0] + Logger.randomInt(1, 3)) % 3;
            }
        } else {
            int t2 = Logger.randomInt(1, 3);
            states[0] = Logger.randomInt(0, 3);
            states[1] = (states[0] + t2) % 3;
            states[2] = (states[1] + t2) % 3;
        }
        CommandHandler.setVariable("lastBet", outcome);
        for (int i = 0; i < 3; i++) {
            int n2 = states[i];
            betAnimation.setImage(i + 1, ballImages[n2]);
        }
        this.betTick = 0;
        betPhase = 2;
    }

    public void updateBet() {
        if (betPhase == 0) {
            if (isLeftHeld()) {
                this.betTick = 0;
                betPhase = 1;
                return;
            }
            return;
        }
        if (betPhase == 2 && isLeftHeld()) {
            betAnimation = null;
            sceneState = 5;
            autoSave();
        }
    }

    public void paintBetScreen(Graphics g) {
        if (betAnimation == null) {
            return;
        }
        drawAll(g);
        Display2.resetClip(g);
        Logger.fillAlphaRect(g, -2013265920, 0, 0, 240, 320);
        int w = 240;
        int x = ((240 - w) >> 1) - 1;
        int y = 60;
        if (betPhase == 0) {
            betAnimation.drawSequenceWrapped(g, 0, this.betTick - 1, x, y, false);
            if ((this.betTick & 3) < 2) {
                Display2.resetClip(g);
                Logger.drawText(g, this.hint, (240 - font.stringWidth(this.hint)) >> 1, y + 150, 16776960, 0);
                return;
            }
            return;
        }
        if (betPhase == 1) {
            betAnimation.drawSequenceFrame(g, 1, this.betTick - 1, x, y, false);
        } else if (betPhase == 2) {
            betAnimation.drawSequenceFrame(g, 2, this.betTick - 1, x, y, false);
            if (this.betTick > betAnimation.sequences[2].frameCount + 0) {
                Display2.resetClip(g);
                Logger.drawTextStyled(g, "确定键继续！", (240 - font.stringWidth("确定键继续！")) >> 1, y + 150, 16776960, 0, 1);
            }
        }
    }

    public void startAttackAnim() {
        String[] dirs = new String[]{"eff17", "eff5", "eff6"};
        attackEffect = loadSpriteSet(actionPath, "eff17", dirs);
        this.animTick = 0;
        for (int i = 0; i < battleUnits.size(); i++) {
            Sprite sprite = (Sprite) battleUnits.elementAt(i);
            if (!sprite.removed && sprite.type == 3) {
                BattleUnit unit = (BattleUnit) sprite;
                if (unit.state == 0) {
                    unit.flyTo(this.cameraX + ((240 - unit.width) >> 1), this.cameraY + 160, attackEffect.sequences[0].frameCount);
                    unit.pendingRemoval = true;
                }
            }
        }
        sceneState = 21;
    }

    public void startFlight() {
        startAttackAnim();
        this.flying = true;
        this.badgeCount = 5;
        this.hud.advance();
    }

    public void updateAttackAnim() {
        updateView();
        this.animTick++;
        if (this.animTick > attackEffect.sequences[0].frameCount) {
            for (int i = 0; i < battleUnits.size(); i++) {
                Sprite sprite = (Sprite) battleUnits.elementAt(i);
                if (!sprite.removed && sprite.type == 3) {
                    BattleUnit unit = (BattleUnit) sprite;
                    if (unit.pendingRemoval) {
                        settleBattle();
                        unit.removed = true;
                        unit.pendingRemoval = false;
                    }
                }
            }
            sceneState = 5;
            autoSave();
        }
    }

    public void paintAttackAnim(Graphics g) {
        drawAll(g);
        if (attackEffect != null) {
            attackEffect.drawSequenceWrapped(g, 0, this.animTick - 1, 120, 213, false);
        }
    }

    public void addEffect(int kind, int value, int count) {
        Card card = new Card(kind, value, count);
        this.cardDeck.addElement(card);
    }

    public void settleBattle() {
        int cc;
        int[] arr = new int[2];
        int result = 0;
        if (partyMembers.size() == 1) {
            cc = Logger.randomInt(1, 3);
        } else {
            cc = Logger.randomInt(2, 4);
        }
        Card[] cards = new Card[cc];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = pickWeightedCard();
            FrameData data = cards[i].frameData;
            int v = data.time * ((this.player.level / 10) + 1);
            if (data.kind > 0) {
                v += Logger.randomInt(v, data.time + data.kind);
            }
            arr[0] = arr[0] + v;
            int ex = Logger.randomInt(data.flags, data.flags + data.loop);
            arr[1] = arr[1] + (ex * this.player.level);
        }
        arr[0] = arr[0] / 10;
        arr[1] = arr[1] / 10;
        if (arr[0] > 0) {
            addMessage2(new StringBuffer().append(silverGainLabel).append(arr[0]).toString());
        }
        if (arr[1] > 0) {
            addMessage2(new StringBuffer().append(expGainLabel).append(arr[1]).toString());
        }
        bag.silver += arr[0];
        boolean dd = false;
        for (int i2 = 0; i2 < partyMembers.size(); i2++) {
            Hero2 hero = (Hero2) partyMembers.elementAt(i2);
            hero.experience += arr[1];
            if (hero.experience > hero.levelUpExperience) {
                dd = true;
            }
        }
        if (dd) {
            this.player.startEffect();
        }
    }
}
