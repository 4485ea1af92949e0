package unnamed;

import com.zalsavel.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements GameListener, Runnable {
    public static String gainLabel = "\u83b7\u5f97\uff1a\n", lossLabel = "\u5931\u53bb\uff1a\n";
    public static String silverLabel = "\u94f6\u4e24";
    public static String removeSkillLabel = "\u79fb\u9664\u6280\u80fd\uff1a\n";
    public static String levelUpLabel = "\u7b49\u7ea7\u63d0\u5347\uff1a";
    public static String expGainLabel = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
    public static String silverGainLabel = "\u83b7\u5f97\u94f6\u4e24\uff1a";
    public static String yesLabel = "\u662f";
    public static String noLabel = "\u5426";
    public static String emptyLabel = "\u7a7a";
    public static Font font = Display2.defaultFont;
    public static int fontHeight = font.getHeight();
    private String payCode;
    private int payPrice;
    public static byte sceneState;
    private int flags;
    private int pendingSelection;
    public Hero2 player;
    public static Bag bag;
    int cursorX;
    int cursorX2;
    private Image backgroundImage2;
    RichText dialogText;
    RollingCredits currentMessage;
    boolean refreshPending;
    boolean layoutDirty;
    private int hoverRow;
    public static int purchaseCount = 0;
    public static boolean musicEnabled;
    public static boolean bonusFlag;
    public static boolean extraFlag;
    public static byte betPhase;
    MidiPlayer midiPlayer;
    String currentMidi;
    int midiVolume;
    int actionCounter;
    boolean dialogShown;
    public static byte lastByteValue2;
    BattleScene battleScreen;
    int animTick;
    public static int cellHeight = 10, cellPadding = 10;
    int mapOffset;
    int offsetY;
    private int bannerY;
    public static String lastValueText;
    public int activeTab;
    public int frameB;
    int frameCount;
    int frameCounter;
    int backgroundColor = 15852189, colorFore = 14306579;
    byte musicVolumeByte;
    private String priceCode = "131";
    private String priceUnit = "10";
    boolean payBusy;
    byte payType;
    String payDescription;
    byte savedSoundState;
    private byte currentTab;

    // Dispatches a script command by its id; the result of query commands goes to "lastvalue".
    public int executeCommand(String[] args, int commandId) {
        try {
            switch (commandId) {
                case 0x20:
                    runScriptText(CommandHandler.getString(args, 0));
                    return 0;
                case 0x21:
                    setStateText(CommandHandler.getString(args, 0));
                    return 0;
                case 0x22:
                    redrawScreen();
                    return 0;
                case 0x23:
                    saveState(CommandHandler.getString(args, 0));
                    return 0;
                case 0x24:
                    setHeroPosition(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)));
                    return 0;
                case 0x25:
                    player.setDirection(parseDirection(CommandHandler.getString(args, 0)));
                    return 0;
                case 0x26:
                    triggerEvent(
                            CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)),
                            CommandHandler.getInt(args, 3),
                            CommandHandler.getInt(args, 4),
                            CommandHandler.getString(args, 5));
                    return 0;
                case 0x27:
                    setRegion(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3),
                            CommandHandler.getBoolean(args, 4));
                    return 0;
                case 0x28:
                    changeTile(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x29:
                    setNpcHidden(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x2A:
                    removeEvent(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x2B:
                    loadMap(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getBoolean(args, 3));
                    return 0;
                case 0x2C:
                    changeMap(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            (byte) CommandHandler.getInt(args, 2));
                    return 0;
                case 0x2D:
                    dialogShown = CommandHandler.getBoolean(args, 0);
                    return 0;
                case 0x2E:
                    addNpc(CommandHandler.getString(args, 0),
                            CommandHandler.getString(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x2F:
                    setCellText(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getString(args, 2));
                    return 0;
                case 0x30:
                    changeMapTile(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x31:
                    setUnitAction(CommandHandler.getInt(args, 0),
                            parseDirection(CommandHandler.getString(args, 1)));
                    return 0;
                case 0x32:
                    placeUnit(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            parseDirection(CommandHandler.getString(args, 3)));
                    return 0;
                case 0x33:
                    moveLayer(CommandHandler.getInt(args, 0),
                            CommandHandler.getString(args, 1));
                    return 0;
                case 0x34:
                    setEventActive(CommandHandler.getInt(args, 0),
                            !CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x35:
                    setUnitStatus(CommandHandler.getInt(args, 0),
                            (byte) CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x36:
                    moveNpc(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2));
                    return 0;
                case 0x37:
                    fillArea(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1));
                    return 0;
                case 0x38:
                    selectPlane(CommandHandler.getInt(args, 0),
                            CommandHandler.getBoolean(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x39:
                    setUnitField(CommandHandler.getInt(args, 0),
                            (byte) CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2));
                    return 0;
                case 0x3A:
                    {
                        String text = CommandHandler.getString(args, 0);
                        boolean autoNextLine = CommandHandler.getBoolean(args, 1);
                        int actionCount = CommandHandler.getInt(args, 2);
                        String[] commands = new String[actionCount];
                        for (int i = 0; i < commands.length; i++) {
                            commands[i] = CommandHandler.getString(args, i + 3 + 0);
                        }
                        showOptions(text, commands, autoNextLine);
                    }
                    return 0;
                case 0x3B:
                    selectUnit(CommandHandler.getInt(args, 0),
                            CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x3C:
                    applyColor(CommandHandler.getIntRadix(args, 0, 16), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x3D:
                    setUnitBonus(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x3E:
                    applyColors(CommandHandler.getIntRadix(args, 0, 16),
                            CommandHandler.getIntRadix(args, 1, 16),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x3F:
                    setPulse(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            (byte) CommandHandler.getInt(args, 3),
                            (byte) CommandHandler.getInt(args, 4));
                    return 0;
                case 0x40:
                    setShake(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x41:
                    showMessage(CommandHandler.getString(args, 0),
                            (byte) CommandHandler.getInt(args, 1),
                            (byte) CommandHandler.getInt(args, 2),
                            CommandHandler.getBoolean(args, 3),
                            CommandHandler.getBoolean(args, 4));
                    return 0;
                case 0x42:
                    CommandHandler.setVariable("lastvalue", getSceneValue(CommandHandler.getInt(args, 0)));
                    return 0;
                case 0x43:
                    CommandHandler.setVariable("lastvalue", getNpcValue(CommandHandler.getInt(args, 0)));
                    return 0;
                case 0x44:
                    addSortEntryById(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x45:
                    removeSortEntry(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x46:
                    giveGold(CommandHandler.getInt(args, 0), CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x47:
                    giveEquipment(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x48:
                    giveItem(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x49:
                    giveSkill(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x4A:
                    removeSkill(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x4B:
                    changeStat(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1), CommandHandler.getBoolean(args, 2),
                            CommandHandler.getBoolean(args, 3));

                    return 0;
                case 0x4C:
                    giveExp(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x4D:
                    setFlyMode(CommandHandler.getBoolean(args, 0));
                    return 0;
                case 0x4E:
                    randomize();
                    return 0;
                case 0x4F:
                    startBattleWithCards(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2), CommandHandler.getInt(args, 3), CommandHandler.getString(args, 4),
                            CommandHandler.getBoolean(args, 5), CommandHandler.getInt(args, 6));
                    return 0;
                case 0x50:
                    startBattle(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x51:
                    addEffect(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1), CommandHandler.getInt(args, 2));
                    return 0;
                case 0x52:
                    setCellTextRange(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2), CommandHandler.getInt(args, 3),
                            CommandHandler.getString(args, 4));
                    return 0;
                case 0x53:
                    refreshPending = CommandHandler.getBoolean(args, 0);
                    return 0;
                case 0x54:
                    reloadUnit(CommandHandler.getInt(args, 0), CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x55:
                    announceTaskUpdate(CommandHandler.getInt(args, 0), CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x56:
                    {
                        acceptTask(CommandHandler.getInt(args, 0));
                        return 0;
                    }
                case 0x57:
                    announceTaskComplete(CommandHandler.getInt(args, 0), CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x58:
                    {
                        removeTaskById(CommandHandler.getInt(args, 0));
                        return 0;
                    }
                case 0x59:
                    CommandHandler.setVariable("lastvalue", getTaskState(CommandHandler.getInt(args, 0)));
                    return 0;
                case 0x5A:
                    CommandHandler.setVariable("lastvalue", bag.amount);
                    return 0;
                case 0x5B:
                    CommandHandler.setVariable("lastvalue", getPlayerLevelById(CommandHandler.getInt(args, 0)));
                    return 0;

                case 0x5C:
                    showSpeech(CommandHandler.getString(args, 0), (byte) CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2), (byte) CommandHandler.getInt(args, 3));
                    return 0;
                case 0x5D:
                    setSpeechColor(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x5E:
                    clearScreen();
                    return 0;
                case 0x5F:
                    setPendingCommand(CommandHandler.getString(args, 0));
                    return 0;
                case 0x60:
                    startSlideFromImage(CommandHandler.getString(args, 0), CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)));
                    return 0;
                case 0x61:
                    moveFromSaved(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1), CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x62:
                    setSubtitle(CommandHandler.getString(args, 0));
                    return 0;
                case 0x63:
                    applyExp(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x64:
                    lastValueText = CommandHandler.getString(args, 0);
                    return 0;
                case 0x65:
                    Sound.play((byte) CommandHandler.getInt(args, 0));
                    return 0;
                case 0x66:
                    showSystemText();
                    return 0;
                case 0x67:
                    placeUnitAtUnit(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)));
                    return 0;
                case 0x68:
                    beginBet(CommandHandler.getString(args, 0), (byte) CommandHandler.getInt(args, 1));
                    return 0;
                case 0x69:
                    player.setVisible(CommandHandler.getBoolean(args, 0));
                    return 0;
                case 0x6A:
                    showBall(CommandHandler.getInt(args, 0), CommandHandler.getString(args, 1));
                    return 0;
                case 0x6B:
                    applyStatBonus(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x6C:
                    return 0;
                case 0x6D:
                    openMenu((byte) CommandHandler.getInt(args, 0));
                    return 0;
                case 0x6E:
                    showTitle();
                    return 0;
                case 0x6F:
                    if (musicEnabled) {
                        CommandHandler.setVariable("lastvalue", 1);
                    } else {
                        CommandHandler.setVariable("lastvalue", 0);
                    }
                    return 0;
                case 0x70:
                    layoutDirty = CommandHandler.getBoolean(args, 0);
                    return 0;


            }
            throw new Exception("No Method..0x" + Integer.toHexString(commandId));
        } catch (Throwable tt) {
            throw sneakyThrow(tt);
        }

    }
    public void playMidi(String fileName) {
        currentMidi = fileName;
        if (midiVolume > 0) {
            fileName = "/mid/" + fileName + ".mid";
            if (midiPlayer == null) {
                midiPlayer = new MidiPlayer(fileName, "audio/midi", true);
            } else if (midiPlayer.path.compareTo(fileName) != 0) {
                midiPlayer.load(fileName, "audio/midi", true);
            }

            midiPlayer.setVolume(midiVolume);
            midiPlayer.play();
        }
    }
    public void resumeMusic() {
        if (currentMidi != null)
            playMidi(currentMidi);
    }
    public void stopMusic() {
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
    }
    public void loadSettings() {
        RecordStore storage = null;
        ByteArrayInputStream bais = null;
        DataInputStream dataStream = null;
        byte[] data;
        try {

            storage = RecordStore.openRecordStore("XiaoAoSet", true);
            if (storage.getNumRecords() > 0) {
                data = storage.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dataStream = new DataInputStream(bais);
                midiVolume = dataStream.readByte();
                purchaseCount = dataStream.readInt();
                musicEnabled = dataStream.readBoolean();
                bonusFlag = dataStream.readBoolean();
                extraFlag = dataStream.readBoolean();
                data = null;
                dataStream.close();
            }

        } catch (Exception ex) {
            Logger.log(ex);

        } finally {
            try {
                if (dataStream != null)
                    dataStream.close();
                if (bais != null)
                    bais.close();
                if (storage != null)
                    storage.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
    public void saveSettings() {
        RecordStore storage = null;
        ByteArrayOutputStream bo = null;
        DataOutputStream outputStream = null;
        byte[] data;
        try {
            storage = RecordStore.openRecordStore("XiaoAoSet", true);
            bo = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(bo);
            outputStream.writeByte(midiVolume);
            outputStream.writeInt(purchaseCount);
            outputStream.writeBoolean(musicEnabled);
            outputStream.writeBoolean(bonusFlag);
            outputStream.writeBoolean(extraFlag);
            outputStream.writeByte(musicVolumeByte);
            data = bo.toByteArray();
            if (storage.getNumRecords() > 0) {
                storage.setRecord(1, data, 0, data.length);
            } else {
                storage.addRecord(data, 0, data.length);
            }

            outputStream.flush();
            bo.flush();
        } catch (Exception ex) {
            Logger.log(ex);

        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (bo != null)
                    bo.close();
                if (storage != null)
                    storage.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    private void drawMusicPrompt(Graphics g) {
        if (backgroundImage2 != null) {
            g.drawImage(backgroundImage2, 0, 0, 0);
            Logger.fillTranslucent(g, 0x88000000, 0, 0, 240, 320);
        }
        this.drawFrame(g, 0, 0, 240, 320, true);
        Display2.drawOverlay(g);
        String text = "开启音乐？";
        g.setColor(0xFFFFFF);
        g.drawString(text, (240 - font.stringWidth(text)) >> 1, 128, Logger.textAnchor);
        g.drawString("是", 10, 320 - font.getHeight() - 10, Logger.textAnchor);
        g.drawString("否", 240 - font.stringWidth("否") - 10, 320 - font.getHeight() - 10, Logger.textAnchor);
    }
    public void setPayType(byte i) {
        payType = i;
        switch (payType) {
            case 0:
                payCode = "01";
                payPrice = 20;
                payDescription = "【开启后续全部剧情！】\n【习绝世武功、拥倾城美人、独霸武林！】\n【获开宝箱、飞行功能】\n成功开启后，重新开始游戏此功能不再要求付费。仅需"
                        + (payPrice / 10) + "元。";
                break;
            case 1:
                payCode = "02";
                payPrice = 20;
                int count = 10000 + 5000 * ((purchaseCount + 1));
                payDescription = "【获取10000两银两，并附赠“当前购买次数×5000”数额银两】\n您是第" + (purchaseCount + 1)
                        + "次获取银两，一共可获得" + count + "两。\n重新开始游戏，将累计购买次数。仅需" + (payPrice / 10) + "元。";
                break;
            case 2:
                payCode = "03";
                payPrice = 20;
                payDescription = "【开启吸星大法无限使用功能，不再被使用次数限定，畅快无比！】\n成功开启后，重新开始游戏此功能不再要求付费。仅需"
                        + (payPrice / 10) + "元。";
                break;
            case 3:
                payCode = "04";
                payPrice = 20;
                payDescription = "全员阵亡！\n英雄死于小人之手，万分惋惜！不过为时未晚，仅需" + (payPrice / 10)
                        + "元。即可全员立刻原地复活！*杀我之仇，不共戴天！！！*";
                break;
            case 4:
                payCode = "05";
                payPrice = 20;
                payDescription = "【敌方全灭！！并赠送欧阳羽卿连升三级！】\n（像捏蚂蚁一样捏死对面的变态！跟我斗！！），仅需" + (payPrice / 10) + "元。";
                break;
            case 5:
                payCode = "06";
                payPrice = 20;
                payDescription = "【助你突破阻隔，可使得武功更上一乘！】\n开启等级上限，尽情游戏，笑傲江湖！\n成功开启后，重新开始游戏此功能不再要求付费。仅需"
                        + (payPrice / 10) + "元。";
                break;

        }
        payBusy = false;
        savedSoundState = sceneState;
        sceneState = 31;
    }

    public void confirmPayment() {
        if (payBusy)
            return;
        payBusy = true;
        if (PayDialog.pay(DoMidlet.instance, this, payDescription, priceCode, priceUnit, payCode, "01",
                payPrice)) {
            sceneState = savedSoundState;

            applyPurchase();
            resumeMusic();
        } else {
            sceneState = savedSoundState;

            if (payType == 0)
                setMusicEnabled((false));
            else if (payType == 3 && savedSoundState == 20) {

                battleScreen.resetBattle();
                refreshScene();
                clearState();
                reloadImages();
            }
            resumeMusic();
        }
    }
    public void applyPurchase() {
        switch (payType) {
            case 0:
                setMusicEnabled((true));
                break;
            case 1:
                purchaseCount++;
                clearBag(10000 + 5000 * purchaseCount);
                PayDialog.notifyPaid((payCode), 0);
                saveSettings();
                break;
            case 2:
                bonusFlag = true;
                saveSettings();
                break;
            case 3:
                saveSettings();
                PayDialog.notifyPaid((payCode), 0);
                battleScreen.resetUnits();
                break;
            case 4:
                battleScreen.prepareSkill();
                int level = (player.level + 3);
                player.setLevel(level);
                battleScreen.needsRefresh = true;
                PayDialog.notifyPaid((payCode), 0);
                break;
            case 5:
                extraFlag = true;
                saveSettings();
                break;
            default:
                break;
        }
    }
    public void setMusicEnabled(boolean status) {
        musicEnabled = (status);
        saveSettings();
        sceneState = 5;
        autoSave();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
