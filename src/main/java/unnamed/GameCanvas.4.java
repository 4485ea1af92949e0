package unnamed;

import com.zalsavel.client.DoMidlet;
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
    public static String leaveTeamLabel = "离开队伍";
    public static String yesLabel = "是";
    public static String emptyLabel = "空";
    public static String[] equipOptions = { "装备", "取消" };
    public static String[] taskOptions = { "接受任务", "拒绝任务" };
    public static String[] itemOptions = { "使用物品", "取消" };
    Menu commandMenu;
    public static byte sceneState;
    public static byte previousState;
    byte homeState;
    int frameCounter;
    Image frameImage;
    private Overlay hud;
    private String pendingScript;
    private String currentScript;
    public static GameCanvas instance;
    public static Font font = Display2.defaultFont;
    public static int fontHeight = font.getHeight();
    public static GameMap map;
    int cameraX;
    int cameraY;
    private int flags;
    public Hero2 player;
    public boolean autoMove = true;
    public static Vector partyMembers = new Vector();
    public static Vector battleUnits = new Vector();
    int cursorX, cursorX2;
    int currentX, currentY;
    int moveSteps;
    BattleUnit selectedUnit;
    private Image backgroundImage2;
    int menuPage;
    public static final TextStyle highlightStyle = new TextStyle(16777215,
            0, (byte) 0);
    Menu infoBox;
    boolean flyAllowed;
    boolean absorbAllowed;
    private int lastTileX;
    private int lastTileY;
    public static int purchaseCount = 0;
    public static boolean flyUnlocked;
    public static boolean absorbUnlimited;
    public static boolean extraPurchased;
    int messageLength;
    public static Vector activeTasks = new Vector();
    Hero currentTask;
    RollingCredits taskText;
    Menu actionMenu;
    RollingCredits messageText;
    Menu confirmMenu;
    boolean messageFlag;
    int midiVolume;
    public boolean[] slotSaved = new boolean[3];
    public String[] slotNames = new String[3];
    public String[] slotDetails = new String[3];
    public static int frameDelay = 100;
    int restoreX;
    int restoreY;
    int restoreCursorX;
    int layoutWidth = 240 - 8;
    RollingCredits dialogText2;
    boolean dialogShown;
    private static final int[] bitMasks = { 8, 4,
        2, 1 };
    public static final int[][] neighborDx = {
        { -1, -1, -2, -2, 1, 1, 2, 2 },
        { -1, -1, -2, -2, 1, 1, 2, 2 },
        { 0, -1, 0, -1, 0, -1, 0, -1 },
        { 0, 1, 0, 1, 0, 1, 0, 1 } };
    public static final int[][] neighborDy = {
        { 0, -1, 0, -1, 0, -1, 0, -1 },
        { 0, 1, 0, 1, 0, 1, 0, 1 },
        { -1, -1, -2, -2, 1, 1, 2, 2 },
        { -1, -1, -2, -2, 1, 1, 2, 2 } };
    BattleScene battleScreen;
    public static GameMenu fleetScreen;
    public boolean absorbEnabled;
    public int absorbCharges;
    int animTick;
    int scrollX;
    int scrollY;
    public static int cellHeight = 10;
    private int bannerY;
    public int frameB;
    Menu commandMenu2;
    public static String xixingHint = "获取无限使用吸星大法的功能，请到“锦囊”中购买。";
    public static String featureNotOpenMsg = "该功能尚未开启。";
    public static String featureBoughtMsg = "该功能已购买，请返回。";
    int backgroundColor = 15852189;

    public void handleKeyInput() {
        if (dialogShown) {
            Display2.handleDialogKeys();
            return;
        }
        if (!Display2.anyKeyPressed())
            return;
        boolean littleJump = false;
        updateKeys();
        switch (sceneState) {
            case 1:
                if (Display2.isKeyPressed(9, true)) {
                    littleJump = true;
                    if (midiVolume == 0)
                        midiVolume = 60;
                } else if (Display2.isKeyPressed(10, true)) {
                    littleJump = true;
                    midiVolume = 0;
                }
                if (littleJump) {
                    saveSettings();
                    reloadImages();
                }
                break;
            case 2:
                if (Display2.anyKeyPressed()) {
                    Display2.clearKeys();
                    showMainMenu();
                }
                break;
            case 3:
                handleMainMenu();
                break;
            case 5:
                handlePlayerInput();
                if (Display2.isKeyPressed(9, true)) {
                    Hero2[] arr = new Hero2[partyMembers
                                            .size()];
                    partyMembers.copyInto(arr);
                    fleetScreen.setHeroes(arr);
                    previousState = sceneState;
                    sceneState = 8;
                } else if (Display2.isKeyPressed(10, true)) {
                    showSpecialMenu();
                } else if (Display2.isTouchMode()) {
                    if (Display2.isKeyPressed(9, true))
                        showSpecialMenu();
                } else if (Display2.isKeyPressed(9, true)) {
                    showSpecialMenu();
                }
                break;
            case 35:
                if (confirmMenu != null)
                    confirmMenu.handleInput();
                littleJump = isConfirmPressed();
                int sel = -1;
                if (littleJump || Display2.isKeyPressed(9, true)) {
                    sel = confirmMenu.getSelected();
                    messageText = null;
                    confirmMenu = null;
                    sceneState = 5;
                    if (sel == 0) {
                        setPayType((byte) 5);
                    }
                }
                break;
            case 7:
                updateLoading();
                break;
            case 8:
                fleetScreen.handleInput();
                break;
            case 9:
                updateDialog();
                break;
            case 10:
                endSlide();
                break;
            case 15:
                if (Display2.isKeyPressed(10, true)
                        || isConfirmPressed()) {
                    saveSettings();
                    sceneState = 3;
                } else
                    adjustMusicVolume();
                break;
            case 12:
                showSkillMenu();
                break;
            case 13:
                showLeaveTeam();
                break;
            case 14:
                if (Display2.isKeyPressed(10, true)) {
                    infoBox = null;
                    sceneState = 3;
                }
                if (infoBox != null) {
                    infoBox.handleInput();
                    if ((isConfirmPressed() || Display2.isKeyPressed(9, true))
                            && slotSaved[infoBox.getSelected()])
                        enterGame(infoBox.getSelected());
                }
                break;
            case 16:
            case 17:
                if (Display2.isKeyPressed(10, true)) {
                    dialogText2 = null;
                    sceneState = 3;
                }
                break;
            case 30:
                if (Display2.isKeyPressed(10, true))
                    sceneState = 5;
                if (commandMenu2 != null) {
                    commandMenu2.handleInput();
                }
                if (isConfirmPressed() || Display2.isKeyPressed(9, true)) {
                    switch (commandMenu2.getSelected()) {
                        case 0:
                            setPayType((byte) 1);
                            break;
                        case 1:
                            if (absorbEnabled) {
                                if (absorbUnlimited) {
                                    showDialog(featureBoughtMsg, (byte) 0);
                                    break;
                                } else
                                    setPayType((byte) 2);
                            } else
                                showDialog(featureNotOpenMsg, (byte) 0);
                            break;
                        case 2:
                            fleetScreen.openMenu((byte) 0, false);
                            previousState = sceneState;
                            sceneState = 8;
                            break;
                        case 3:
                            if (extraPurchased) {
                                showDialog(featureBoughtMsg, (byte) 0);
                                break;
                            } else
                                setPayType((byte) 5);
                            break;
                    }

                }
                break;
            case 18:
                if (Display2.isKeyPressed(10, true)) {
                    resumeMusic();
                    sceneState = homeState;
                }
                break;
            case 20:
                battleScreen.handleInput();
                break;
            case 19:
                if (Display2.isKeyPressed(10, true))
                    quitGame();
                else if (Display2.isKeyPressed(9, true)) {
                    sceneState = 2;
                    break;
                }
                break;
            case 22:
                updateBet();
                break;
            case 32:
                if (confirmMenu != null)
                    confirmMenu.handleInput();
                littleJump = isConfirmPressed();
                sel = -1;
                if (littleJump || Display2.isKeyPressed(9, true)) {
                    sel = confirmMenu.getSelected();
                    messageText = null;
                    confirmMenu = null;
                    if (sel == 0) {
                        setPayType((byte) 0);
                    } else
                        setSoundEnabled(false);
                }
                break;
            case 33:
                navigateHelpPage();
                break;
        }
    }

    public void showLeaveTeam() {
        if (confirmMenu != null)
            confirmMenu.handleInput();
        boolean littleJump = isConfirmPressed();
        boolean b2 = false;
        if (littleJump || Display2.isKeyPressed(9, true)) {
            b2 = true;
            Overlay.putInt("lastchoice",
                    confirmMenu.getSelected());
        } else if (messageFlag) {
            if (Display2.isKeyPressed(10, true)) {
                b2 = true;
                Overlay.putInt("lastchoice", -1);
            }
        }
        if (b2) {
            messageText = null;
            confirmMenu = null;
            sceneState = 5;
            autoSave();
        }
    }

    public void showSkillMenu() {
        if (actionMenu != null)
            actionMenu.handleInput();
        if (isConfirmPressed() || Display2.isKeyPressed(9, true)) {
            if (actionMenu.getSelected() == 0)
                getOrCreateTask(currentTask);
            taskText = null;
            actionMenu = null;
            currentTask = null;
            sceneState = 5;
            autoSave();
        }
    }

    public BattleUnit findReadyPlane() {
        for (int i = 0; i < battleUnits.size(); i++) {
            Sprite sp = (Sprite) battleUnits
                    .elementAt(i);
            if (sp.kind == 1) {
                BattleUnit sp2 = (BattleUnit) sp;
                if (!sp2.removed && player.isNextTo(sp2))
                    return sp2;
            }
        }
        return null;
    }

    public void handlePlayerInput() {
        if (player.state != 0)
            return;
        boolean littleJump = false;
        if (isUpPressed()) {
            player.setDirection((byte) 0);
            littleJump = true;
        } else if (isDownPressed()) {
            player.setDirection((byte) 1);
            littleJump = true;
        } else if (isLeftPressed()) {
            player.setDirection((byte) 2);
            littleJump = true;
        } else if (isRightPressed()) {
            littleJump = true;
            player.setDirection((byte) 3);
        }
        if (littleJump) {
            player.setState((byte) 1);
            if (!player.inAir && !player.moving) {
                player.setVisible(true);
            }
        }
        if (isConfirmPressed()) {
            if (player.moveMode == 0) {
                BattleUnit unit = findReadyPlane();
                if (unit != null
                        && (unit.state == 0 || unit.state == 2)) {
                    player.talkTo(unit);
                    if (unit.script != null) {
                        unit.faceHero(player);
                        setScriptName(unit.script);
                    }
                }
            }
        } else if (Display2.isKeyPressed(12, true)) {
            if (player.inAir) {
                // Landing is only allowed when every tile under the player is passable
                littleJump = true;
                int px = player.x;
                int py = player.y;
                int tx = px / map.tileWidth;
                int ty = py / map.tileHeight;
                int ntx = (px + player.width)
                    / map.tileWidth;
                int nty = (py + player.height)
                    / map.tileHeight;
                for (int i = tx; i <= ntx; i++) {
                    for (int j = ty; j <= nty; j++) {
                        if (!map.isPassable(i, j)) {
                            littleJump = false;
                            break;
                        }
                    }
                }
                if (littleJump)
                    setFlyMode(false);
                else
                    addMessage("此处不能降落");
            } else {
                if (flyUnlocked) {
                    if (flyAllowed)
                        setFlyMode(true);
                    else
                        addMessage("当前场景不可以飞行");
                } else
                    addMessage(featureNotOpenMsg);
            }
        } else if (Display2.isKeyPressed(22, true)) {
            if (absorbAllowed) {
                if (absorbUnlimited)
                    startAttackAnim();
                else if (absorbEnabled) {
                    if (absorbCharges > 0) {
                        --absorbCharges;
                        startAttackAnim();
                    } else {
                        showDialog(xixingHint,
                                (byte) 0);
                    }
                }
            } else
                addMessage("当前场景不可以使用吸星大法");
        }
    }

    // Weighs the passable tiles on both sides of the unit and returns the side to slide
    // toward, or -1 when neither side is open enough.
    public static byte computeSide(BattleUnit plane) {
        int px = (plane.x + plane.width
            / 2)
            / map.tileWidth;
        int py = (plane.y + plane.width
            / 2)
            / map.tileHeight;
        int upSide = 0, downSide = 0;
        for (int i = 0; i < 8; i++) {
            int ntx = px + neighborDx[plane.direction][i];
            int nty = py + neighborDy[plane.direction][i];
            if (ntx >= 0 && nty >= 0 && ntx < map.columns
                    && nty < map.rows && map.isPassable(ntx, nty)) {
                if (i < 4)
                    upSide += bitMasks[i];
                else
                    downSide += bitMasks[i - 4];
            }
        }
        if (upSide < 11 && downSide < 11)
            return -1;
        if (plane.direction == 0 || plane.direction == 1)
            return upSide >= downSide ? (byte) 2 : 3;
        if (plane.direction == 2 || plane.direction == 3)
            return upSide >= downSide ? (byte) 0 : 1;
        return -1;
    }

    // Slides a blocked unit sideways around a corner by the given step.
    public static void nudgePlane(BattleUnit plane, int step) {
        int dx = 0, dy = 0;
        byte side = computeSide(plane);
        if (side < 0)
            return;
        switch (side) {
            case 0:
                dy = -step;
                break;
            case 1:
                dy = step;
                break;
            case 2:
                dx = -step;
                break;
            case 3:
                dx = step;
                break;
        }
        if (canMoveTo(plane, dx, dy))
            plane.moveBy(dx, dy);
    }

    public void updateSelection() {
        if (player.state != 0)
            return;
        if (player.moveMode == 1) {
            if (autoMove) {
                if (canMoveForward(player)) {
                    player.moveForward();
                } else {
                    nudgePlane(player, 4);
                }
            }
        }
        if (sceneState != 5)
            return;
        int px = (player.x + (player.width >> 1))
                / map.tileWidth;
        int py = (player.y + (player.height >> 1))
                / map.tileHeight;
        if (px != lastTileX || py != lastTileY) {
            lastTileX = px;
            lastTileY = py;
            String d = getCellText(px, py);
            if (d == null)
                return;
            player.setAction((byte) 0, true);
            setScriptName(d);
        }
    }

    public void selectPlane(int npcId, boolean cameraToPlane,
            boolean skipAnim) {
        BattleUnit unit = findNpcById(npcId);
        if (cameraToPlane)
            centerOnUnit(unit, skipAnim);
        selectedUnit = unit;
    }

    private void adjustCamera(BattleUnit unit, boolean jumpDirect) {
        if (map == null)
            return;
        int lx = unit.x
                + (unit.width >> 1);
        int ly = unit.y + (unit.height >> 1);
        int txf;
        int tyf;
        if (map.width <= 240) {
            txf = 0;
        } else {
            txf = lx - (240 >> 1);
            if (txf < 0)
                txf = 0;
            else if (txf > map.width - 240) {
                txf = map.width - 240;
            }
        }
        if (map.height <= 320) {
            tyf = 0;
        } else {
            tyf = ly - (320 >> 1);
            if (tyf < 0)
                tyf = 0;
            else if (tyf > map.height - 320) {
                tyf = map.height - 320;
            }
        }
        if (jumpDirect) {
            cameraX = txf;
            cameraY = tyf;
        } else {
            int step;
            int sX = 2;
            if (unit.speedX != 0)
                sX = Math.abs(unit.speedX);
            step = sX;
            if (cameraX < txf) {
                cameraX += step;
                if (cameraX > txf)
                    cameraX = txf;
            } else {
                if (cameraX > txf) {
                    cameraX -= step;
                    if (cameraX < txf)
                        cameraX = txf;
                }
            }
            sX = 2;
            if (unit.speedY != 0)
                sX = Math.abs(unit.speedY);
            step = sX;
            if (cameraY < tyf) {
                cameraY += step;
                if (cameraY > tyf)
                    cameraY = tyf;
            } else {
                if (cameraY > tyf) {
                    cameraY -= step;
                    if (cameraY < tyf)
                        cameraY = tyf;
                }
            }
        }
        currentX = cameraX + (240 >> 1);
        currentY = cameraY + (320 >> 1);
        map.setView(cameraX, cameraY);
    }

    public void centerCamera(int lx, int ly) {
        if (map.width <= 240) {
            cameraX = 0;
        } else {
            cameraX = lx - (240 >> 1);
            if (cameraX < 0)
                cameraX = 0;
            else if (cameraX > map.width - 240) {
                cameraX = map.width - 240;
            }
        }
        if (map.height <= 320) {
            cameraY = 0;
        } else {
            cameraY = ly - (320 >> 1);
            if (cameraY < 0)
                cameraY = 0;
            else if (cameraY > map.height - 320) {
                cameraY = map.height - 320;
            }
        }
    }

    public static boolean canMoveForward(BattleUnit unit) {
        return canMoveTo(unit, unit.velocityX, unit.velocityY);
    }

    public static boolean canMoveTo(BattleUnit unit, int dx,
            int dy) {
        if (dx == 0 && dy == 0)
            return false;
        if (map == null)
            return false;
        dx += unit.x;
        dy += unit.y;
        if (dx <= 0 || dy <= 0 || dx + unit.width >= map.width
            || dy + unit.height >= map.height) {
            return false;
        }
        if (!unit.checksCollision)
            return true;
        int stx = dx / map.tileWidth;
        int sty = dy / map.tileHeight;
        int etx = (dx + unit.width)
            / map.tileWidth;
        int ety = (dy + unit.height)
            / map.tileHeight;
        for (int i = stx; i <= etx; i++) {
            for (int j = sty; j <= ety; j++) {
                if (!map.isPassable(i, j))
                    return false;
            }
        }
        if (unit.kind == 0) {
            for (int i = 0; i < battleUnits.size(); i++) {
                Sprite sp2 = (Sprite) battleUnits
                        .elementAt(i);
                if (!sp2.removed && sp2.solid) {
                    if (sp2.kind != 0
                            && Draw.intersects(dx, dy,
                                    unit.width, unit.height,
                                    sp2.x, sp2.y,
                                    sp2.width, sp2.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void drawContinuePrompt(Graphics g) {
        Display2.clearScreen(g);
        if (backgroundImage2 != null)
            g.drawImage(backgroundImage2, 0, 0, 0);
        Draw.drawBorderedString(g, "任意键继续...",
                (240 - font.stringWidth("任意键继续...")) >> 1,
                (320) - fontHeight - 10, 0xFFFFFF, 0,
                1, (byte) 2);
    }

    public void showMainMenu() {
        int my = fontHeight + 5;
        commandMenu = new Menu(mainMenuItems, font
                .stringWidth(mainMenuItems[0]) + 50, my,
                mainMenuItems.length, font);
        sceneState = 3;
    }

    public void drawMenu(Graphics g) {
        if (backgroundImage2 != null) {
            g.drawImage(backgroundImage2, 0, 0, 0);
            Draw.fillTranslucentRect(g, -2013265920, 0, 0, 240, 320);
        }
        if (commandMenu != null) {
            int tw = commandMenu.getWidth();
            int th = commandMenu.getHeight();
            drawFrame(g, (((240) - tw) >> 1) - 20,
                            (((320) - th) >> 1) - 10, tw + 40, th + 20, true);
            drawMenuPanel(g, commandMenu, ((240)
                            - commandMenu.getWidth()) / 2
                            , ((320)
                                    - commandMenu.getHeight()) / 2
                                    , (byte) 0);
        }
    }

    public void handleMainMenu() {
        if (Display2.isKeyPressed(10, true)) {
            commandMenu = null;
            sceneState = 2;
            return;
        }
        if (commandMenu == null)
            return;
        commandMenu.handleInput();
        if (!isConfirmPressed() && !Display2.isKeyPressed(9, true)) {
            return;
        }
        switch (commandMenu.getSelected()) {
            case 0:
                activeTasks.removeAllElements();
                enterGame(-1);
                break;
            case 1:
                String[] labels = new String[3];
                for (int i = 0; i < 3; i++) {
                    if (slotSaved[i]) {
                        labels[i] = slotNames[i] + " ("
                                + slotDetails[i] + ")";
                    } else {
                        labels[i] = emptyLabel;
                    }
                }
                int y2 = fontHeight + 5;
                infoBox = new Menu(labels, 220 - 30, y2, 3, font);
                sceneState = 14;
                break;
            case 2:
                sceneState = 15;
                break;
            case 3:
                RollingCredits d = new RollingCredits(
                        "《游戏帮助》\n\n移动：方向键及2,4,6,8键\nNPC对话：确认键及5键\n菜单：左软键\n返回：右软键\n飞行：1键\n吸星大法：*键",
                        220, font, null, (byte) 1);
                dialogText2 = d;
                d.setViewport(300, fontHeight, 2);
                sceneState = 16;
                break;
            case 4:
                d = new RollingCredits(
                        "《游戏关于》\n\n游戏名称：笑傲江湖\n游戏版本：V1.0.0\n\n内容提供商：\nSample Games\n示例开发组\n\n客服电话：000-00000000\n客服邮箱：support@studio.example",
                        220, font, null, (byte) 1);
                dialogText2 = d;
                d.setViewport(300, fontHeight, 2);
                sceneState = 17;
                break;
            case 5:
                showHelpPage(0);
                break;
            case 6:
                String url = DoMidlet.getProperty("Tj3Url");
                DoMidlet.openUrl(url);
                quitGame();
                break;
        }
    }

    public void showHelpPage(int page) {
        frameCounter = page;
        try {
            frameImage = Image
                    .createImage("/mg/mg" + frameCounter + ".png");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        int ly = (320)
            - fontHeight * 2 - 20;
        if (frameImage != null)
            ly -= frameImage.getHeight() + 10;
        dialogText2 = new RollingCredits(promoTexts[frameCounter],
                220, font, null, (byte) 1);
        dialogText2.setViewport(ly, fontHeight, 2);
        sceneState = 33;
    }

    public void navigateHelpPage() {
        int orig = frameCounter;
        if (isDownPressed() || isRightPressed()) {
            frameCounter++;
            if (frameCounter >= promoTexts.length)
                frameCounter = 0;
        } else {
            if (isUpPressed() || isLeftPressed()) {
                --frameCounter;
                if (frameCounter < 0)
                    frameCounter = promoTexts.length - 1;
            }
        }
        if (orig != frameCounter)
            showHelpPage(frameCounter);
        if (Display2.isKeyPressed(9, true)) {
            String addr = DoMidlet
                    .getProperty("Tj" + (frameCounter + 1) + "Url");
            DoMidlet.openUrl(addr);
            quitGame();
        } else if (Display2.isKeyPressed(10, true)) {
            quitGame();
        }
    }

}
