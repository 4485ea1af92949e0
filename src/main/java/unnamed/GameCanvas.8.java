package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String gainLabel = "获得：\n";
    public static String lossLabel = "失去：\n";
    public static String silverLabel = "银两";
    public static String skillLearnPrefix = "习得技能：\n";
    public static String removeSkillLabel = "移除技能：\n";
    public static String levelUpLabel = "等级提升：";
    public static String expGainLabel = "获得经验：";
    public static String silverGainLabel = "获得银两：";
    public static String leaveTeamLabel = "离开队伍";
    public static String yesLabel = "是";
    public static String noLabel = "否";
    public static String emptyLabel = "空";
    public static byte sceneState;
    public static byte lastByteValue2;
    private CommandHandler hud;
    private String pendingScript;
    private String currentScript;
    private byte currentTab;
    public static Font font = Display2.defaultFont;
    public static GameMap map;
    public Vector entries = new Vector();
    int cameraX;
    int cameraY;
    public static ActorDef[] actorDefs;
    public static SkillTemplate[] skillTemplates;
    public static FrameData[] areaTemplates;
    public static Hero[] equipments;
    public Player player;
    public static Vector partyMembers = new Vector();
    public String mapTitle;
    public String playerName;
    public String lastMapName;
    int cursorX;
    byte moveMode;
    int cursorX2;
    int moveStepY;
    int currentX;
    int currentY;
    int cursorY;
    int originY;
    int elapsedTicks;
    int savedOriginY;
    int moveCounter;
    int moveSteps;
    BattleUnit selectedUnit;
    public static final TextStyle highlightStyle = new TextStyle(16777215, 0, (byte) 0);
    int listOffset;
    RichText dialogText;
    String dialogSpeaker;
    int faceIndex;
    Image faceImage;
    boolean faceLeft;
    RollingCredits currentMessage;
    Vector cardDeck = new Vector();
    Hashtable cellTexts = new Hashtable();
    boolean refreshPending;
    boolean layoutDirty;
    boolean hasPendingSelect;
    String pendingMessage;
    private int hoverRow;
    private int hoverCol;
    boolean newGame;
    byte mode;
    int restoreX;
    int restoreY;
    int restoreCursorX;
    int lineCount;
    int actionCounter;
    String[] loadingLines;
    public static String imageExt = ".png";
    public static ActionFile biaoqing2Effect;
    BattleScene battleScreen;
    public static GameMenu fleetScreen;
    int betTick;
    public static int cellWidth = 10;
    public static int cellHeight = 10;
    public static int cellPadding = 10;
    int mapOffset;
    int offsetY;
    private int bannerX;
    private int bannerY;
    public static boolean[] unlockFlags = new boolean[7];
    public int activeTab;
    int backgroundColor = 15852189;

    public void recordClick(int fromX, int fromY, boolean value, boolean record) {
        if (map != null) {
            map.setCellFlag(fromX, fromY, value);
            if (record) {
                int[] entry = new int[3];
                entry[0] = fromX;
                entry[1] = fromY;
                entry[2] = value ? 1 : 0;
                entries.addElement(entry);
            }

        }
    }

    public void clickAt(int fromX, int fromY, boolean value) {
        recordClick(fromX, fromY, value, true);
    }

    public void setScriptName(String path) {
        pendingScript = path;
        if (pendingScript != null && pendingScript.indexOf(".s") < 0) {
            pendingScript = new StringBuffer().append(pendingScript).append(".s").toString();
        }

    }

    public void autoSave() {
        if (hud != null && currentTab == 2 && battleScreen.isPaused) {
            hud.process();
        }

    }

    public void refreshScene() {
        if (hud != null) {
            hud.redraw();
        }

    }

    public void enterMap(String nextMap) {

        Display2.messageQueue.clear();
        clearEffects();
        clearMessages();
        hideSpeech();
        setPendingCommand((String)null);
        setSubtitle((String)null);
        selectedUnit = null;
        Sound.setMusicState((byte) 0);
        playerName = nextMap;
        clearActors();
        player.selectable = false;
        addActor(player);
        cardDeck.removeAllElements();
        cellTexts.clear();
        hoverRow = -1;
        hoverCol = -1;
        refreshPending = true;
        layoutDirty = true;
        entries.removeAllElements();
        cursorX = 0;
        Display2.flushScreen();
        player.rebuildSprite();
        lastMapName = currentScript;
        loadingLines = Logger.wrapText(loadingTips[Logger.randomInt(0, loadingTips.length)], 220, font);
        sceneState = 4;
    }

    public void resumeMap() {
        Display2.flushScreen();
        if (newGame) {
            newGame = false;
            player.setDirection(mode);
            player.setPosition(restoreX, restoreY);
            cameraX = restoreCursorX;
            cameraY = lineCount;
        }

        player.updateAnimTarget(true);
        player.setVisible(false);
        placeActor(player, true);
        actionCounter = 0;
        refreshVisibleSprites();
        playMidi("1");
        sceneState = 5;
    }

    public void showDialog(String script) {
        if (map == null) {
            map = new GameMap(240, 320);
        }
        this.mapTitle = script;
        map.loadMap(script, true);
        hud.refresh();
    }

    public void setSceneOffset(int targetX, int targetY, byte direction) {
        player.unitX = targetX;
        player.unitY = targetY;
        player.rebuildSprite();
        player.setDirection(direction);
    }

    public void triggerEvent(int targetX, int targetY, byte direction, int imageA, int imageB, String message) {
        if (spawnNpc(targetX, targetY, direction, imageA, imageB, message)) {
            return;
        } else {
            hud.refresh();
        }
    }

    public void moveTo(int fromX, int fromY, int x, int y, boolean b) {
        moveMode = 0;
        cursorY = fromX;
        originY = fromY;
        cursorX2 = x;
        moveStepY = y;
        if (b) {
            elapsedTicks = currentX;
            savedOriginY = currentY;
        }

        selectedUnit = null;
        sceneState = 6;
        hud.refresh();
    }

    public void moveWithCost(int targetX, int targetY, int moveSpeed, boolean flip) {
        moveMode = 1;
        cursorX2 = targetX;
        moveStepY = targetY;
        moveSteps = moveSpeed;
        moveCounter = 0;
        if (flip) {
            elapsedTicks = currentX;
            savedOriginY = currentY;
        }

        selectedUnit = null;
        sceneState = 6;
        hud.refresh();
    }

    public void moveFromSaved(int targetX, int targetY, boolean flip) {
        moveMode = 0;
        cursorY = elapsedTicks;
        originY = savedOriginY;
        cursorX2 = targetX;
        moveStepY = targetY;
        if (flip) {
            elapsedTicks = currentX;
            savedOriginY = currentY;
        }

        selectedUnit = null;
        sceneState = 6;
        hud.refresh();
    }

    public void showDialogWithFace(String title, String body, int imageNo, int side) {
        faceIndex = imageNo;
        faceLeft = false;
        if (side != 0) {
            if (side > 0) {
                faceLeft = true;
            }

            faceImage = Logger.loadImage(new StringBuffer().append("/pic/head_").append(Math.abs(side)).append(imageExt).toString());
        }

        dialogSpeaker = title;
        if (dialogText == null) {
            dialogText = new RichText(body, 210, font, highlightStyle, GameCanvas.biaoqing2Effect);
        } else {
            dialogText.layout(body);
        }

        listOffset = 0;
        sceneState = 7;
        hud.refresh();
    }

    public void showTextAndRefresh(String prompt, byte padA, byte padB, boolean leftAlign, boolean ignorePager) {
        queueDialog(prompt, padA, padB, leftAlign, ignorePager);
        hud.refresh();
    }

    public void selectCell(int tileX, int tileY, boolean flip) {
        selectedUnit = null;
        if (flip) {
            elapsedTicks = currentX;
            savedOriginY = currentY;
        }

        currentX = tileX;
        currentY = tileY;
        centerCamera(currentX, currentY);
        map.setCamera(cameraX, cameraY);
    }

    public void selectUnit(int mapNo, boolean flip) {
        centerOnUnit(findNpcById(mapNo), flip);
    }

    public void centerOnUnit(BattleUnit unit, boolean flip) {
        if (unit != null) {
            selectCell(unit.unitX + (unit.width >> 1), unit.unitY + (unit.height >> 1), flip);
        }
    }

    public void refreshUnit(int targetNo) {
        if (sceneState != 11) {
            openEntry(targetNo);
            hud.refresh();
        }
    }

    public void setUnitAction(int targetNo, byte action) {
        BattleUnit dst = findNpcById(targetNo);
        if (dst != null) {
            dst.setDirection(action);
        }

    }

    public void setUnitFlag(int targetNo, boolean value) {
        BattleUnit dst = findNpcById(targetNo);
        if (dst != null) {
            dst.selectable = value;
        }

    }

    public void placeUnit(int mapNo, int x, int y, byte direccion) {
        BattleUnit dst = findNpcById(mapNo);
        if (dst != null) {
            dst.setPosition(x, y);
            dst.setDirection(direccion);
        }

    }

    public void placeUnitAtUnit(int fromNo, int toNo, byte direccion) {
        BattleUnit dst = findNpcById(toNo);
        if (dst != null) {
            placeUnit(fromNo, dst.unitX, dst.unitY, direccion);
        }

    }

    public void setUnitStatus(int targetMapNo, byte action, byte direccion, int btnNo) {
        BattleUnit dst = findNpcById(targetMapNo);
        if (dst != null) {
            dst.setDirection(direccion);
            dst.setStatus(action, true, btnNo);
        }

    }

    // The packed value holds the action (value / 4) and the direction (value % 4)
    public void setUnitPosition(int mapNo, int value1, int value2) {
        setUnitStatus(mapNo, (byte)(value1 / 4), (byte)(value1 % 4), value2);
    }

    public void linkUnitTarget(int fromNo, int toNo) {
        BattleUnit dst1 = findNpcById(fromNo);
        BattleUnit dst2 = findNpcById(toNo);
        if (dst1 != null && dst2 != null) {
            dst1.linkTo(dst2);
        }

    }

    public void setUnitField(int mapNo, byte value1, int value2) {
        BattleUnit dst = findNpcById(mapNo);
        if (dst != null) {
            dst.setStat(value1, value2);
        }

    }

    public void setUnitRange(int mapNo, int status, int value1, int value2) {
        BattleUnit dst = findNpcById(mapNo);
        if (dst != null) {
            dst.applyRange(status, value1, value2);
        }

    }

    public void setUnitBonus(int mapNo, int value1, int value2, int bonusFlag) {
        BattleUnit dst = findNpcById(mapNo);
        if (dst != null) {
            dst.applyBonus(value1, value2, bonusFlag);
        }

    }

    public void reloadUnit(int btnNo, boolean value) {
        showTaskDialog(btnNo, value);
        hud.refresh();
    }

    public void showOptions(String prompt, String[] options, boolean value) {
        showMessageBox(prompt, options, value);
        hud.refresh();
    }

    public void giveGold(int amount, boolean flip) {
        if (amount == 0) {
            return;
        } else {
            clearBag(amount);
            if (flip) {
                String msg;
                if (amount < 0) {
                    msg = new StringBuffer().append(GameCanvas.lossLabel).append(Math.abs(amount)).append(GameCanvas.silverLabel).toString();
                } else {
                    msg = new StringBuffer().append(GameCanvas.gainLabel).append(amount).append(GameCanvas.silverLabel).toString();
                }

                showDialogWithOptions(msg, (byte) 0, (byte) 0, false);
                hud.refresh();
            }

        }
    }

    public void giveItem(int targetNo, int amount, boolean consume) {
        NpcTemplate old = setNpcValue(targetNo, amount);
        if (consume && old != null) {
            String msg;
            if (amount < 0) {
                msg = new StringBuffer().append(GameCanvas.lossLabel).append(old.name).append("  ×").append(Math.abs(amount)).toString();
            } else {
                msg = new StringBuffer().append(GameCanvas.gainLabel).append(old.name).append("  ×").append(amount).toString();
            }

            showDialogWithOptions(msg, (byte) 0, (byte) 0, false);
            hud.refresh();
        }

    }

    public void giveEquipment(int mapNo, int value, boolean flip) {
        ItemInfo old = setSceneValue(mapNo, value);
        if (flip && old != null) {
            String msg;
            if (value < 0) {
                msg = new StringBuffer().append(GameCanvas.lossLabel).append(old.name).append("  ×").append(Math.abs(value)).toString();
            } else {
                msg = new StringBuffer().append(GameCanvas.gainLabel).append(old.name).append("  ×").append(value).toString();
            }

            showDialogWithOptions(msg, (byte) 0, (byte) 0, false);
            hud.refresh();
        }

    }

    public void giveSkill(int roleNo, int mapNo, boolean flip) {
        Player dst = findPlayerByNo(roleNo);
        SkillDef old;
        if (dst == null) {
            return;
        } else {
            old = findShopTemplate(mapNo);
            if (old != null) {
                dst.addItem(old);
            }

            if (flip) {
                showDialogWithOptions(new StringBuffer().append(dst.profile.name).append(skillLearnPrefix).append(old.name).toString(), (byte) 0, (byte) 0, false);
                hud.refresh();
            }

        }
    }

    public void removeSkill(int roleNo, int mapNo, boolean flip) {
        Player dst = findPlayerByNo(roleNo);
        SkillDef old;
        if (dst == null) {
            return;
        } else {
            old = findShopTemplate(mapNo);
            if (old != null) {
                dst.removeItem(old);
            }

            if (flip) {
                showDialogWithOptions(new StringBuffer().append(dst.profile.name).append(removeSkillLabel).append(old.name).toString(), (byte) 0, (byte) 0, false);
                hud.refresh();
            }

        }
    }

    public void giveLevel(int targetMapNo, int mapNo, boolean flip, boolean pickStart) {
        Player dst = findPlayerByNo(targetMapNo);
        if (dst == null) {
            return;
        } else {
            dst.addLevels(mapNo, pickStart);
            if (flip) {
                showDialogWithOptions(new StringBuffer().append(dst.profile.name).append(levelUpLabel).append(mapNo).toString(), (byte) 0, (byte) 0, false);
                hud.refresh();
            }

        }
    }

    public void giveExp(int targetNo, int amount, boolean flip) {
        Player dst = findPlayerByNo(targetNo);
        if (dst == null) {
            return;
        } else {
            dst.addExperience(amount);
            if (flip) {
                showDialogWithOptions(new StringBuffer().append(dst.profile.name).append(expGainLabel).append(amount).toString(), (byte) 0, (byte) 0, false);
                hud.refresh();
            }

        }
    }

    public void applyExp(int targetNo, int itemNo) {
        Player dst = findPlayerByNo(targetNo);
        if (dst == null) {
            return;
        } else {
            dst.setLevel(itemNo);
            dst.loadLevelItems();
        }
    }

    public void setFlyMode(boolean b) {
        try {
            if (b) {
                player.clearAppearance();
                String fei = "fei";
                String[] setNames = new String[]{
                        "p1_f",
                        "fei"
                };
                player.loadAppearance(fei, setNames);
                player.rebuildSprite();
                player.setVisible(false);
                player.walkMode = false;
                player.flyMode = true;
                CommandHandler.setFlag("fly", 1);
            } else {
                player.clearAppearance();
                player.loadAppearance(actorDefs[0].spriteName, actorDefs[0].actionNames);
                player.rebuildSprite();
                player.setVisible(true);
                player.walkMode = true;
                player.flyMode = false;
                CommandHandler.setFlag("fly", 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void refreshAllRoles() {
        for (int i = 0; i < partyMembers.size(); ++i) {
            Player r = (Player) partyMembers.elementAt(i);
            r.syncPosition();
        }
    }

    public void setSubtitle(String title) {
        if (title == null) {
            hasPendingSelect = false;
        } else {
            hasPendingSelect = true;
        }

        pendingMessage = title;
    }

    public void openMenu(byte direccion) {
        fleetScreen.openMenu(direccion, false);
        lastByteValue2 = sceneState;
        sceneState = 8;
        hud.refresh();
    }

    public void resetMenu() {
        setPayType((byte)0);
        hud.refresh();
    }

    public void applyStatBonus(int btnNo) {
        unlockFlags[btnNo] = true;
        Player r1 = (Player) partyMembers.elementAt(0);
        switch(btnNo) {
        default:
            break;
        case 0:
            r1.bonusSpeed += r1.baseSpeed * 5 / 100;
            break;
        case 1:
            r1.bonusX += r1.baseX * 10 / 100;
            break;
        case 2:
            r1.bonusAttack += r1.baseAttack * 5 / 100;
            break;
        case 3:
            r1.bonusY += r1.baseY * 10 / 100;
            break;
        case 4:
            ++r1.level;
            break;
        case 5:
            r1.bonusMana += r1.mana * 2 / 100;
            break;
        case 6:
            r1.bonusStamina += r1.stamina * 2 / 100;
        }

        r1.refreshStats();
    }

    // Maps a direction token (u, d, l, r and the diagonals) to its code, -1 if unknown
    private byte parseDirection(String s) {
        if (s == null) {
            return -1;
        } else {
            s = s.toLowerCase();
            if (s.compareTo("u") == 0) {
                return 0;
            } else if (s.compareTo("d") == 0) {
                return 1;
            } else if (s.compareTo("l") == 0) {
                return 2;
            } else if (s.compareTo("r") == 0) {
                return 3;
            } else if (s.compareTo("ru") == 0) {
                return 4;
            } else if (s.compareTo("rd") == 0) {
                return 5;
            } else if (s.compareTo("ld") == 0) {
                return 6;
            } else {
                return (byte) (s.compareTo("lu") == 0 ? 7 : -1);
            }
        }
    }
}
