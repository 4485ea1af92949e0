/*
 * Runs the whole game on one full-screen 240x320 canvas. A thread started by startGame loops at
 * about 60 ms per frame (unless fastMode is set), reading keys, updating and repainting, and the
 * byte sceneState picks which branch of handleKeyInput, updateFrame and drawScene is active.
 * Script files under /script/ are run by a CommandHandler that calls back into executeCommand;
 * commands that open a dialog, battle, camera move or wait pause the runner, and autoSave resumes
 * it when play returns. Tables from .tbd resources go into static arrays searched by id, and the
 * map, party, actors and bag are static fields shared with other classes. Progress is kept in
 * record stores: three slot headers, one data store per slot, and a settings store.
 */
package unnamed;

import com.zalsavel.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas acts as a singleton: the constructor stores itself in instance, and static helpers
 * such as canMoveTo and computeSide read the static map and visibleSprites rather than any
 * instance state.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable{
    /** "获得：\n" */
    public static String gainLabel = "\u83B7\u5F97\uFF1A\n";
    
    /** "失去：\n" */
    public static String lossLabel = "\u5931\u53BB\uFF1A\n";
    
    /** "银两" */
    public static String silverLabel = "\u94F6\u4E24";
    
    /** "习得技能：\n" */
    public static String skillLearnPrefix = "\u4E60\u5F97\u6280\u80FD\uFF1A\n";
    
    /** "移除技能：\n" */
    public static String removeSkillLabel = "\u79FB\u9664\u6280\u80FD\uFF1A\n";
    
    /** "等级提升：" */
    public static String levelUpLabel = "\u7B49\u7EA7\u63D0\u5347\uFF1A";
    
    /** "获得经验：" */
    public static String expGainLabel = "\u83B7\u5F97\u7ECF\u9A8C\uFF1A";
    
    /** "获得银两：" */
    public static String silverGainLabel = "\u83B7\u5F97\u94F6\u4E24\uFF1A";

    /** "加入队伍" */
    public static String joinTeamLabel = "\u52A0\u5165\u961F\u4F0D";
    
    /** "离开队伍" */
    public static String leaveTeamLabel = "\u79BB\u5F00\u961F\u4F0D";
    
    /** "音乐" */
    public static String musicText = "\u97f3\u4e50";
    
    /** "是" */
    public static String yesLabel = "\u662f";
    
    /** "否" */
    public static String noLabel = "\u5426";
    
    /** "空" */
    public static String emptyLabel = "\u7A7A";
    
    /** 记录 / 读取 / 设定 / 回主菜单 / 退出游戏 */
    public static String[] pauseMenuItems = {"\u8BB0\u5F55","\u8BFB\u53D6", "\u8BBE\u5B9A", "\u56DE\u4E3B\u83DC\u5355", "\u9000\u51FA\u6E38\u620F"};
    
    /** 装备 / 取消 */
    public static String[] equipOptions = {"\u88C5\u5907", "\u53D6\u6D88"};
    
    /** 更换装备 / 卸下 / 取消, and 卸下 / 取消 */
    public static String[][] actionButtons = {
        {"\u66F4\u6362\u88C5\u5907","\u5378\u4E0B", "\u53D6\u6D88"},
        {"\u5378\u4E0B", "\u53D6\u6D88"}
    };
    
    /** 接受任务 / 拒绝任务 */
    public static String[] taskOptions = {"\u63A5\u53D7\u4EFB\u52A1", "\u62D2\u7EDD\u4EFB\u52A1"};
    
    /** 使用物品 / 取消 */
    public static String[] itemOptions = {"\u4F7F\u7528\u7269\u54C1", "\u53D6\u6D88"};
    
    /** Main menu: 开始游戏 / 继续游戏 / 游戏设置 / 游戏帮助 / 游戏关于 / 退出游戏 / 更多精彩 */
    public static String[] mainMenuItems = {"\u5F00\u59CB\u6E38\u620F","\u7EE7\u7EED\u6E38\u620F", "\u6E38\u620F\u8BBE\u7F6E", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F", "\u66F4\u591A\u7CBE\u5F69"};
    
    /**
     * Built by showMainMenu from mainMenuItems and set to null when the menu is left with key 10,
     * so every reader checks it for null first.
     */
    Menu mainMenu;
    
    /**
     * Selects the active screen. As the switch statements use it: 0 splash, 1 music prompt, 2
     * press-any-key cover, 3 main menu, 4 loading, 5 map play, 6 scripted camera move, 7 portrait
     * dialog, 8 game menu or shop, 9 text dialog, 10 image slide, 11 timed wait, 12 task offer, 13
     * choice box, 14 slot list, 15 volume, 16 and 17 text pages, 18 paused, 19 quit confirm, 20
     * battle, 21 absorb animation, 22 bet, 30 special menu, 31 payment, 32 and 35 confirm boxes,
     * 33 promo page.
     */
    public static byte sceneState = 0;
    
    /**
     * Bet screen step: 0 waits for fire, 1 plays the spin until its sequence ends, 2 shows the
     * drawn balls and waits for fire again.
     */
    public static byte betPhase = 0;
    
    /**
     * Scene to go back to when the shop or game menu in state 8 reports shopClosed; set each time
     * state 8 is entered.
     */
    public static byte previousSceneState = 0;
    
    /**
     * Scene saved by hideNotify so key 9 on the pause screen (state 18) can return to it.
     */
    byte pausedSceneState = 0;
    
    /**
     * Counts calls to updateFrame; the splash screen uses it to swap images at frame 20 and leave
     * after frame 40.
     */
    int frameCount;
    
    /** Promotion texts for other games */
    public static final String[] promoTexts = {
        "\u96F7\u9706\u6218\u673A2012\n\u9752\u6728\u79D1\u6280\u51FA\u54C1\n\u672A\u6765\u7A7A\u95F4\u6218\u4E89\uFF0C\u4F60\u5C06\u6210\u4E3A\u94F6\u6CB3\u7CFB\u8054\u5408\u8230\u961F\u4E2D\u7684\u4E00\u5458\uFF01\u91CD\u73B0\u7ECF\u5178\u96F7\u7535\u6218\u673A\uFF0C\u9A7E\u9A6D\u8D85\u7EA7\u673A\u5668\u4EBA\uFF0C\u611F\u53D7\u771F\u5B9E\u7684\u7206\u70B8\u6548\u679C\uFF0C\u7075\u5DE7\u7684\u64CD\u63A7\u611F\u89C9\uFF0C\u8D85\u723D\u7684\u7A7A\u4E2D\u683C\u6597\u3002",
        "\u75AF\u72C2\u9493\u9C7C2011\n\u9752\u6728\u79D1\u6280\u51FA\u54C1\n2010\u5E74\u5EA6\u98CE\u9761\u4E92\u8054\u7F51\u7684\u4F11\u95F2\u9493\u9C7C\u6E38\u620F\u767B\u9646\u624B\u673A\uFF0C\u539F\u6C41\u539F\u5473\u7684\u75AF\u72C2\u6D77\u9493\uFF0C\u903C\u771F\u70AB\u7F8E\u7684\u5782\u9493\u4E16\u754C\uFF01\u5347\u7EA7\u9493\u8239\uFF0C\u96C7\u4F63\u4E13\u4E1A\u6F5C\u6C34\u5458\uFF0C\u534E\u4E3D\u53D8\u8EAB\u4E3A\u5A01\u540D\u8FDC\u626C\u7684\u6D77\u4EA7\u5BCC\u8C6A\uFF01"
    };
    
    /**
     * Index into promoTexts and the matching /mg/mg<index>.png image; navigatePromoPage wraps it
     * around both ends.
     */
    int promoIndex;
    
    Image promoImage;
    
    /**
     * Created on the first script load in run and reused after that; many commands call pause on
     * it, which assumes a script is already running.
     */
    private CommandHandler scriptRunner;
    
    /**
     * Script name queued by setScriptName; run loads it on its next pass and sets this back to
     * null.
     */
    private String pendingScript;
    
    /**
     * Name of the script last loaded; enterMap copies it into lastMapScript so a save reruns the
     * script that built the current map.
     */
    private String currentScript;
    
    /**
     * Read and written through getState and setState. run starts a queued script only while this
     * is 0 or 3, and resume is only called where it equals 2.
     */
    private byte scriptState;
    
    /** Singleton instance */
    public static GameCanvas instance;
    
    /** Thread running this canvas */
    Thread gameThread;
    
    /**
     * Shared font for all text; fontHeight below is measured once from it and drives most layout
     * arithmetic.
     */
    public static Font font = Display2.defaultFont;
    public static int fontHeight = font.getHeight();
    
    /**
     * Static so the static movement helpers (canMoveTo, computeSide) can test passability without
     * an instance.
     */
    public static GameMap map;
    
    /**
     * Each element is an int[3] of tile x, tile y and 1 or 0 for passable, added by setPassable
     * when record is true and cleared by enterMap.
     */
    public Vector entries =  new Vector();
    
    /**
     * Top-left corner of the view in map pixels, kept inside the map by adjustCamera and
     * centerCamera.
     */
    int cameraX;
    
    int cameraY;
    
    /**
     * drawAll copies the camera here before updateShake offsets it and copies it back afterwards,
     * so shaking never moves the real camera.
     */
    private int savedCameraX;
    
    private int savedCameraY;
    
    /**
     * Full-screen tint drawn last in drawAll; at alpha 255 the map and sprites are not drawn at
     * all because they would be hidden.
     */
    boolean fadeActive;
    
    int fadeColor;
    
    int fadeAlpha;
    
    /**
     * Flash alternates colours while flashTick counts frames; a flashDuration of 0 keeps it
     * running until setFlash or clearEffects turns it off.
     */
    boolean flashActive;
    
    int flashDuration;
    
    int flashTick;
    
    int flashColor;
    
    int flashAltColor;
    
    int flashAlpha;
    
    /**
     * Black bars drawn by drawAll; letterboxOrientation 0 puts them top and bottom, 1 left and
     * right, and letterboxMode picks how they animate in.
     */
    boolean letterboxActive;
    
    int letterboxDuration;
    
    int letterboxTick;
    
    int letterboxTop;
    
    int letterboxBottom;
    
    byte letterboxOrientation;
    
    byte letterboxMode;
    
    boolean letterboxClosing;
    
    /**
     * Frames over which closeLetterbox shrinks the bars back to nothing.
     */
    int closeDuration;
    
    int closeTick;
    
    /**
     * Tables filled by the load* methods from .tbd resources and searched linearly by id;
     * gearTemplates must be loaded after actorDefs because its slot rule reads actorDefs.
     */
    public static ActorDef[] actorDefs;
    
    public static SkillTemplate[] npcTemplates;
    
    public static ItemData[] enemyTemplates;
    
    public static SkillDef[] skillDefs;
    
    public static NpcTemplate[] itemTemplates;
    
    public static ItemInfo[] gearTemplates;
    
    public static FrameData[] dropTables;
    
    public static Hero[] taskTemplates;
    
    /**
     * The party leader: initNewGame makes it from actorDefs[0], and load takes the first restored
     * party member.
     */
    public Hero2 player;
    
    /**
     * Gold and item counts; replaced with a new GameData on every new game and load.
     */
    public static GameData bag;
    
    /**
     * When false, updatePlayer no longer advances the player even while moveState is 1.
     */
    public boolean autoMove = true;
    
    /**
     * Hero2 objects with at most one entry per profileId, kept so by addPartyMember and
     * addPartyMemberById.
     */
    public static Vector partyMembers = new Vector();
    
    /**
     * Every sprite on the current map; visibleSprites is rebuilt from it each frame by
     * refreshVisibleSprites.
     */
    public static Vector actors = new Vector();
    
    public static Vector visibleSprites = new Vector();
    
    /**
     * Drawn by drawTitleOverlay during map play; loadMapScript sets it to the map file name.
     */
    public String mapTitle;
    
    /** Name written into the save slot header */
    public String mapName;
    
    /**
     * Script rerun by enterGame after load, so a saved game restarts from the script that entered
     * the map.
     */
    public String lastMapScript;
    
    /**
     * Frames spent on the loading screen for the current map; reset by enterMap and only printed.
     */
    int loadTimes;
    
    /**
     * Camera move kind for state 6: 0 steps toward cameraTargetX/Y, 1 moves a fixed number of
     * steps.
     */
    byte moveMode;
    
    int cameraStepX;
    
    int cameraStepY;
    
    /**
     * The camera centre point in map pixels, the counterpart of the top-left cameraX/cameraY;
     * adjustCamera keeps it in step.
     */
    int cameraCurrentX;
    
    int cameraCurrentY;
    
    int cameraTargetX;
    
    int cameraTargetY;
    
    /**
     * Centre point saved when a camera command passes saveOrigin; moveCameraBack returns the
     * camera to it.
     */
    int cameraOriginX;
    
    int cameraOriginY;
    
    int cameraMoveStep;
    
    int moveSteps;
    
    /**
     * When not null, updateView keeps pulling the camera toward this unit; camera commands set it
     * back to null so they are not fought.
     */
    BattleUnit followedUnit;
    
    private Image coverImage;
    
    /**
     * Frames elapsed and frames to wait in state 11, started by startWait.
     */
    int countdownTicks;
    
    int countdownLength;
    
    public static final TextStyle highlightStyle = new TextStyle(16777215, 0, (byte)0);
    
    /**
     * Index of the first line shown in the portrait dialog; it grows by two per page.
     */
    int listOffset;
    
    RichText dialogText;
    
    String dialogSpeaker;
    
    int faceIndex;
    
    Image faceImage;
    
    boolean faceLeft;
    
    public static final TextStyle defaultColors = new TextStyle(16777215, 0, (byte)0);
    
    /**
     * Layout of the text dialog: 0 a centred box up to five lines tall, 1 a full-screen page.
     */
    byte dialogMode;
    
    boolean hasFooterImage;
    
    boolean autoAdvance;
    
    /**
     * Dialog being shown in state 9; further dialogs wait in messageQueue.
     */
    RollingCredits currentMessage;
    
    /**
     * Queued dialogs; messageFlags holds three entries per queued dialog (Byte mode, Boolean
     * footer, Boolean auto-advance) that updateDialog takes off in the same order.
     */
    Vector messageQueue = new Vector();
    
    Vector messageFlags = new Vector();
    
    /**
     * Scene shown again when the last queued dialog closes.
     */
    byte dialogReturnState;
    
    Menu slotMenu;
    
    Vector itemList = new Vector();
    
    Vector cardDeck = new Vector();
    
    /**
     * Scripts run when the player enters a tile, keyed by an Integer built from the tile's
     * row-major index.
     */
    Hashtable cellScripts = new Hashtable();
    
    /**
     * Per-map permissions reset to true by enterMap and changed by commands 0x53 and 0x70.
     */
    boolean flyAllowed;
    
    boolean absorbAllowed;
    
    /**
     * Armed by setTriggerScript; checkTouchTriggers runs triggerScript once when a type 4 unit
     * touches the player.
     */
    boolean waitingForTrigger;
    
    String triggerScript;
    
    /**
     * Tile the player's centre was on last frame; enterMap sets it to -1 so the first tile after a
     * map load can fire its script.
     */
    private int lastTileX;
    
    private int lastTileY;
    
    /**
     * Number of gold purchases made; it is stored in the settings record and raises the next
     * purchase's amount.
     */
    public static int purchaseCount = 0;
    
    /**
     * Stored in the settings record; taking off in flight checks it, and command 0x6F reports it
     * to scripts.
     */
    public static boolean musicEnabled;
    
    /**
     * Stored in the settings record; when set, the absorb skill is used without spending
     * badgeCount.
     */
    public static boolean bonusFlag;
    
    /**
     * Stored in the settings record; special menu option 3 offers its purchase only while it is
     * false.
     */
    public static boolean extraFlag;
    
    /**
     * Queue of single-line notices shown one at a time in the scrolling bar at the bottom of the
     * screen.
     */
    Vector messageList = new Vector();
    
    boolean messageScrolling;
    
    int messageScrollOffset;
    
    /**
     * Task entries, newest first because getOrCreateTask inserts at index 0; the order is kept
     * across save and load.
     */
    public static Vector activeTasks = new Vector();
    
    Hero currentTask;
    
    RollingCredits taskText;
    
    Menu taskMenu;
    
    RollingCredits messageText;
    
    Menu confirmMenu;
    
    boolean cancelAllowed;
    
    /**
     * Created by playMidi and released by stopMusic, which sets it back to null.
     */
    MidiPlayer midiPlayer;
    
    String currentMidi;
    
    /**
     * Music level from 0 to 100; the volume screen moves it in steps of 20, and 0 means no music
     * is started.
     */
    int musicVolume;
    
    /**
     * When set, the main loop sleeps 1 ms instead of the rest of the 60 ms frame.
     */
    boolean fastMode;

    /** Save slot state: used flag, name and save time of each of the three slots */
    public boolean[] slotSaved = new boolean[3];
    public String[] slotNames = new String[3];
    public String[] slotDetails = new String[3];

    /**
     * Written first in every save; load reads nothing unless the first int matches this value.
     */
    public static int saveMarker = 100;

    /**
     * Set by enterGame when loading a slot; resumeMap then applies the restore* position and
     * camera once and clears it.
     */
    boolean restorePending;
    
    byte restoreDirection;
    
    int restoreX;
    
    int restoreY;
    
    int restoreCameraX;
    
    int restoreCameraY;
    
    /**
     * Frames since resumeMap; drawTitleOverlay uses it to slide the map title in and out.
     */
    int titleTick;
    public static final int[] pointX = { 0x72 , 0x62 , 0x84 , 0x64 , 0x46 , 0x28 , 0x9F , 0x5F , 0x46 , 0x29 , 0xB2 , 0xA9 , 0xCA , 0x6B , 0x48 , 0x83 , 0x65 };
    public static final int[] pointY = { 0x44 , 0x3D , 0x46 , 0x4D , 0x3A , 0x4C , 0x4A , 0x5C , 0x6C , 0x61 , 0x40 , 0x20 , 0x3E , 0x2C , 0x1F , 0x75 , 0x7C };
    static int defaultSpeed = 5;
    
   int boxWidth = 232;

      /** Gameplay tips */
      public static final String[] loadingTips = {
      "\u4E0E" + "NPC" + "\u5BF9\u8BDD\u4F1A\u6709\u610F\u5916\u7684\u6536\u83B7\u54E6",
      "\u5B8C\u6210\u4EFB\u52A1\u540E\u8BF7\u53CA\u65F6\u5B58\u6863",
      "\u4E3A\u4FDD\u8BC1\u8D22\u4EA7\u5B89\u5168\u8BF7\u53CA\u65F6\u5B58\u6863",
      "\u53CA\u65F6\u66F4\u65B0\u88C5\u5907\u53EF\u4EE5\u964D\u4F4E\u6218\u6597\u96BE\u5EA6",
      "\u6218\u6597\u5546\u5E97\u53EF\u8D2D\u4E70\u9AD8\u6548\u836F\u54C1",
      "\u968F\u8EAB\u5546\u5E97\u53EF\u4E70\u5230\u9AD8\u54C1\u8D28\u88C5\u5907\u548C\u836F\u54C1",
      "1\u952E\u5207\u6362\u5FA1\u846B\u82A6\u98DE\u884C",
      "*\u952E\u4F7F\u7528\u5438\u661F\u5927\u6CD5",
      "\u5730\u56FE\u4E0A\u4F7F\u7528\u5438\u661F\u5927\u6CD5\u53EF\u79D2\u6740\u654C\u4EBA\uFF0C\u5E76\u83B7\u5F97\u4E00\u5B9A\u91D1\u94B1\u548C\u7ECF\u9A8C",
      "\u4E0D\u77E5\u9053\u8BE5\u5E72\u4EC0\u4E48\u4E86\u5C31\u67E5\u770B\u4EFB\u52A1\u63D0\u793A\u5427"
      };

      /**
       * Tip chosen by enterMap, wrapped to 220 px, drawn above the loading message.
       */
      String[] loadingLines;
      RollingCredits pageText;
      /**
       * Set by command 0x2D; while true both input handlers discard every key.
       */
      boolean inputLocked;
      /**
       * Weights for the four neighbour tiles on one side in computeSide; a side counts as open
       * only when its sum reaches 11.
       */
      private static final int[] bitMasks = {8, 4, 2, 1};
      /**
       * Tile offsets per facing direction (0 up, 1 down, 2 left, 3 right): columns 0 to 3 lie on
       * one side of the unit and 4 to 7 on the other. neighborDy below is indexed the same way.
       */
      public static final int[][] neighborDx = {{-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2},
              {0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}};
      
      public static final int[][] neighborDy = {{0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1},
              {-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}};
      /**
       * Building blocks for resource paths, such as imageDir + name + imageExt.
       */
      public static String imageExt = ".png";
      
      public static String imageDir = "/pic/";
      public static String actionPath = "/action/";

      public static ActionFile faceEffect;
      public static ActionFile biaoqing2Effect;
      public static Image swordImage;
      public static Image cornerImage;
      public static Image skipImage;
      public static Image arrowImage;
      public static Image arrowsImage;
    
    /**
     * One battle scene reused for every fight; startBattle sets it up and updateBattle polls it.
     */
    BattleScene battleScene;
    
    public static GameMenu gameMenu;
    
    public boolean absorbEnabled;
    
    /**
     * Remaining uses of the absorb skill; learnAbsorb sets it to 5, each use without bonusFlag
     * takes one, and it is saved.
     */
    public int badgeCount;
    
    /**
     * Frames played of the absorb animation in state 21.
     */
    int animTick;
    
    public static ActionFile attackEffect;
    public static ActionFile eff15Effect;
    public static ActionFile eff12Effect;
    
    byte betType; 
    /**
     * Weights given to Draw.pickWeighted by rollBet: lowOdds when betType is 0, highOdds
     * otherwise.
     */
    public static final byte[] lowOdds = {30, 50, 20};
    public static final byte[] highOdds = {60, 30, 10};
    
    /**
     * Frames since the current bet phase began; drives the animation frame and the hint blink.
     */
    int betTick;
    
    public String hint;
    
    public static ActionFile betAnimation;
    public static Image[] ballImages;
    
    /**
     * Height of the speech text area; the bubble band is speechHeight plus speechPadding on each
     * side, 120 px with these values.
     */
    public static int speechHeight = 100;
    
    public static int speechPadding = 10;
    
    public static final TextStyle defaultTextStyle = new TextStyle(16777215, 0, (byte)0);
    RollingCredits speechBlock;
    
    boolean speechActive;
    
    int speechColor;
    int speechAlpha;
    /**
     * Frames since startSlide; the image holds still for slideDelay frames and fades in at 2 alpha
     * per frame.
     */
    int slideTick;
    public static int slideTopMargin = 10;
    public static int slideDelay = 10;
    Image slideImage;
    int slideSpeed;
    int slideStep;
    byte slideMode;
    /**
     * While not null, the skip image is shown and key 10 runs this script through submitCommand.
     */
    String pendingCommand;
    /**
     * Shake state used by updateShake: shakeOffsetX/Y alternate between plus and minus
     * shakeAmplitude each frame.
     */
    private boolean shaking;
    private int shakeDuration;
    private int shakeTick;
    private int shakeAmplitude;
    private byte shakeAxis;
    private int shakeOffsetX;
    private int shakeOffsetY;
    /**
     * One flag per bonus in applyStatBonus and unlockTexts; all seven are saved and cleared on a
     * new game.
     */
    public static boolean[] unlockFlags = new boolean[7];
    /** 七和冰棱 bonus texts */
    public static String[] unlockTexts = {
        "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u9632\u5FA1+5%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u4F53\u529B\u4E0A\u9650+10%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u653B\u51FB+5%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u771F\u6C14\u4E0A\u9650+8%",
        "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u5347\u4E00\u7EA7", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u95EA\u907F+2%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u66B4\u51FB\u7387+3%"
    };
    
    public static String heroTitle;
    
    /**
     * Parallel vectors: floatingTextAges holds an Integer age for each text at the same index;
     * both are created in loadGameImages.
     */
    Vector floatingTexts;
    
    Vector floatingTextAges;
    
    /**
     * How many queued floating texts are currently revealed; one more is revealed every 5 ticks.
     */
    public int shownFloatingTexts;
    
    public int floatingTextTick;

    /** Image loaded from "/sp.png" */
    Image splashImage; 
    /**
     * Special menu opened by showSpecialMenu in state 30.
     */
    Menu commandMenu2;
    
    /** 超值兑换银两 / 吸星大法无限使用 / 进入随身商店 / 开启等级上限 */
    public static String[] specialOptions = {"\u8D85\u503C\u5151\u6362\u94F6\u4E24","\u5438\u661F\u5927\u6CD5\u65E0\u9650\u4F7F\u7528","\u8FDB\u5165\u968F\u8EAB\u5546\u5E97","\u5F00\u542F\u7B49\u7EA7\u4E0A\u9650"};

    public static String xixingHint = "\u83B7\u53D6\u65E0\u9650\u4F7F\u7528\u5438\u661F\u5927\u6CD5\u7684\u529F\u80FD\uFF0C\u8BF7\u5230\u201C\u9526\u56CA\u201D\u4E2D\u8D2D\u4E70\u3002";

    public static String skillName =  "\u5438\u661F\u5927\u6CD5";

    public static String featureNotOpenMsg = "\u8BE5\u529F\u80FD\u5C1A\u672A\u5F00\u542F\u3002";

    public static String featureBoughtMsg = "\u8BE5\u529F\u80FD\u5DF2\u8D2D\u4E70\uFF0C\u8BF7\u8FD4\u56DE\u3002";

    public Image badgeImage;
    
    public Image badgeCountImage;
    
    public Image badgeEmptyImage;
    
    public Image caidanImage;

    public Image anniuImage;
    
    int backgroundColor = 0xF1E29D;
    
    int colorFore = 0xDA4D13;
    
    byte musicVolumeByte;

    private String priceCode = "131";
    private String priceUnit = "10";
    private String payCode;
    private int payPrice;
    /**
     * Guards confirmPayment so the payment dialog is opened only once per setPayType call.
     */
    boolean payBusy;
    
    byte payType;
    
    String payDescription;
    
    /**
     * Scene state to return to after the payment dialog, saved by setPayType.
     */
    byte savedSoundState;
    
    public GameCanvas(Display display)
    {
        this.setFullScreenMode(true);

        // Set before Display2.init receives this canvas, so code reached from there can already
        // use instance.
        GameCanvas.instance = this;

        Display2.init(display, this);

        // Fixes the logical screen at 240x320; the drawing code throughout uses these two numbers
        // directly.
        Display2.setBounds(0, 0, 240, 320);

        Draw.init();
        
        // Slot headers are read here so the load menu can list them without touching the store
        // again.
        loadSlots();

        battleScene = new BattleScene();

        gameMenu = new GameMenu();

        // Settings must be loaded before any music plays, since playMidi checks musicVolume.
        loadSettings();

        splashImage = Draw.loadImage("/sp.png");

        // The loop starts on the splash screen; updateFrame moves on from it by frame count alone.
        sceneState = 0;

    }

    public void startGame()
    {
        // Guards against a second loop thread when the midlet is started again.
        if( gameThread==null )
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /** Writes the header of save slot index (name and save time) to record index + 1 of "XiaoAoDB". */
    public void saveSlot(int index) {
        // Headers occupy records 1 to 3 of the store, so higher indexes are ignored.
        if(index >= 3){
            return;
        }
        
        ByteArrayOutputStream bArrayOutputStream = null;
        DataOutputStream dataSaver = null;
        try{
            bArrayOutputStream = new ByteArrayOutputStream();
            dataSaver = new DataOutputStream(bArrayOutputStream);
            // The in-memory header is updated before writing, so the load menu shows the new slot
            // even if the store write then fails.
            slotSaved[index] = true;
            dataSaver.writeBoolean(slotSaved[index]);
            slotNames[index] = mapName;
            // writeUTF cannot take null, so a missing map name is stored as an empty string.
            if (mapName != null) {
               dataSaver.writeUTF(mapName);
            } else {
               dataSaver.writeUTF("");
            }
            
            //保存记录的时间
            Calendar now = Calendar.getInstance();
            // Calendar.MONTH counts from 0, hence the +1.
            int month = now.get(Calendar.MONTH) + 1;
            int day = now.get(Calendar.DAY_OF_MONTH);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            dataSaver.writeInt(month);
            dataSaver.writeInt(day);
            dataSaver.writeInt(hour);
            dataSaver.writeInt(minute);
            // For example day 5, month 3 at 14:07 gives "5/3 14:7"; minutes are not zero-padded.
            slotDetails[index] = day + "/" + month + " " + hour + ":" + minute;
            
            dataSaver.flush();
            bArrayOutputStream.flush();
            byte[] recordsByteBuff = bArrayOutputStream.toByteArray();
            // setRecord needs the record to exist already; loadSlots creates records 1 to 3 on
            // first run.
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB", true);
            recordStore.setRecord(index+1, recordsByteBuff, 0, recordsByteBuff.length);
            recordStore.closeRecordStore();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if (dataSaver != null){
                    dataSaver.close();
                }
                if (bArrayOutputStream != null){
                    bArrayOutputStream.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /** Reads the three slot headers, creating empty ones when the store has no records yet. */
    public void loadSlots() {
        ByteArrayOutputStream bArrayOutputStream = null;
        DataOutputStream dataSaver = null;
        ByteArrayInputStream bArrayInputStream = null;
        DataInputStream dataLoader = null;
        try{
            // The store is created if absent, so getNumRecords is 0 only on first run.
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB", true);
            // Three placeholder headers are added so record ids 1, 2 and 3 exist for saveSlot to
            // overwrite.
            if (recordStore.getNumRecords() == 0){
                for (int i = 0; i < 3; i++){
                    bArrayOutputStream = new ByteArrayOutputStream();
                    dataSaver = new DataOutputStream(bArrayOutputStream);
                    slotSaved[i] = false;
                    dataSaver.writeBoolean(slotSaved[i]);
                    dataSaver.flush();
                    bArrayOutputStream.flush();
                    byte[] recorder = bArrayOutputStream.toByteArray();
                    recordStore.addRecord(recorder, 0, recorder.length);
                }
            }else{
                for (int i = 0; i < 3; i++) {
                    byte[] nRecorder = recordStore.getRecord(i + 1);
                    bArrayInputStream = new ByteArrayInputStream(nRecorder);
                    dataLoader = new DataInputStream(bArrayInputStream);
                    slotSaved[i] = dataLoader.readBoolean();
                    System.out.println("bDbHasRecords[i] = " + slotSaved[i]);
                    // An empty slot's record holds only the false flag, so name and time are read
                    // only for used slots.
                    if (slotSaved[i]) {
                        slotNames[i] = dataLoader.readUTF();

                       //读取记录的时间
                       int month = dataLoader.readInt();
                       int day = dataLoader.readInt();
                       int hour = dataLoader.readInt();
                       int minute = dataLoader.readInt();
                       slotDetails[i] = day + "/" + month + " " + hour + ":" + minute;
                       System.out.println("recordTimes[i] = " + slotDetails[i]);

                    }
                }
            }
            recordStore.closeRecordStore();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if (dataSaver != null){
                    dataSaver.close();
                }
                if (bArrayOutputStream != null){
                    bArrayOutputStream.close();
                }
                if (dataLoader != null){
                    dataLoader.close();
                }
                if (bArrayInputStream != null){
                    bArrayInputStream.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each slot's game data lives in its own store, named by appending the slot index, as record
     * 1; the header is rewritten after it so the menu shows the new time.
     */
    public void saveData(int index, byte[] buff){
        try{
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB" +  index, true);
            if (recordStore.getNumRecords() == 0){
                recordStore.addRecord(buff, 0, buff.length);
            }else{
                recordStore.setRecord(1, buff, 0, buff.length);
            }
            recordStore.closeRecordStore();
            saveSlot(index);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns record 1 of the slot's store, or null when the store is empty or opening fails.
     */
    public byte[] loadData(int index){
        try{
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB" + index, true);
            if (recordStore.getNumRecords() == 0){
                recordStore.closeRecordStore();
                return null;
            }else{
                byte[] recorder = recordStore.getRecord(1);
                recordStore.closeRecordStore();
                return recorder;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

   
    /**
     * Serialises the full game state; load reads the same fields in the same order, so any change
     * here must be matched there.
     */
    public void save(int slot) {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        int count;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            // format marker, checked on load
            dos.writeInt(saveMarker);
            // The list alternates name and Integer value, so its length is twice the variable
            // count.
            Object[] variables = CommandHandler.listVariables();
            count = variables.length / 2;
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF((String) variables[i * 2]);
                dos.writeInt(((Integer) variables[i * 2 + 1]).intValue());
            }
            dos.writeUTF(lastMapScript);
            dos.writeByte(player.direction);
            dos.writeInt(player.x);
            dos.writeInt(player.y);
            dos.writeInt(cameraX);
            dos.writeInt(cameraY);
            // One int per entry of Hero2.savedLevels, with no count written; load relies on the
            // array having the same length.
            for (int i = 0; i < Hero2.savedLevels.length; i++) {
                dos.writeInt(Hero2.savedLevels[i]);
            }
            count = partyMembers.size();
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                Hero2 hero = (Hero2) partyMembers.elementAt(i);
                dos.writeShort(hero.profileId);
                dos.writeShort(hero.level);
                // Empty equipment slots are stored as -1; load treats any negative id as empty.
                for (int j = 0; j < hero.slots.length; j++) {
                    if (hero.slots[j] == null) {
                        dos.writeShort(-1);
                    } else {
                        dos.writeShort(hero.slots[j].id);
                    }
                }
                int skillCount = hero.skills.size();
                dos.writeInt(skillCount);
                for (int j = 0; j < skillCount; j++) {
                    dos.writeInt(((SkillDef) hero.skills.elementAt(j)).id);
                }
                dos.writeInt(hero.hp);
                dos.writeInt(hero.mp);
                dos.writeInt(hero.experience);
                dos.writeInt(hero.bonusAttack);
                dos.writeInt(hero.bonusDefense);
                dos.writeInt(hero.bonusMaxHp);
                dos.writeInt(hero.bonusMaxMp);
                dos.writeInt(hero.bonusDodgeChance);
                dos.writeInt(hero.bonusCritChance);
            }
            dos.writeInt(bag.gold);
            // The list holds id and quantity pairs, so the written count is half its length and
            // load reads that many pairs.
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
            // A null entry is written as -1 in place of a length; load skips such entries.
            count = Hero2.savedSkillIds.length;
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                if (Hero2.savedSkillIds[i] != null) {
                    dos.writeInt(Hero2.savedSkillIds[i].length);
                    for (int j = 0; j < Hero2.savedSkillIds[i].length; j++) {
                        dos.writeInt(Hero2.savedSkillIds[i][j]);
                    }
                } else {
                    dos.writeInt(-1);
                }
            }
            count = activeTasks.size();
            dos.writeShort(count);
            if (count > 0) {
                // Tasks are written last to first. Load re-adds them through getTaskById, which
                // inserts at the front, so [A, B, C] is written C, B, A and rebuilt as [C], then
                // [B, C], then [A, B, C].
                for (int i = count - 1; i >= 0; i--) {
                    ListEntry se = (ListEntry) activeTasks.elementAt(i);
                    dos.writeShort(se.source.id);
                    dos.writeByte(se.state);
                }
            }
            // Exactly seven flags, matching the seven bonus indexes of applyStatBonus.
            for (int i = 0; i < 7; i++) {
                dos.writeBoolean(unlockFlags[i]);
            }
            // Empty string stands for no title, as writeUTF rejects null.
            if (heroTitle == null) {
                dos.writeUTF("");
            } else {
                dos.writeUTF(heroTitle);
            }
            dos.writeBoolean(absorbEnabled);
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

    /**
     * Restores a slot written by save; player position and camera go into the restore* fields and
     * are only applied by resumeMap after the map is loaded.
     */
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
            // On a marker mismatch nothing is read and the previous state stays as it was.
            if (dis.readInt() == saveMarker) {
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    CommandHandler.setVariable(dis.readUTF(), dis.readInt());
                }
                lastMapScript = dis.readUTF();
                restoreDirection = dis.readByte();
                restoreX = dis.readInt();
                restoreY = dis.readInt();
                restoreCameraX = dis.readInt();
                restoreCameraY = dis.readInt();
                for (int i = 0; i < Hero2.savedLevels.length; i++) {
                    Hero2.savedLevels[i] = dis.readInt();
                }
                // Party members are rebuilt from actor definitions, then levels, gear, skills and
                // stored stats are applied.
                partyMembers.removeAllElements();
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    short id = dis.readShort();
                    Hero2 hero = new Hero2(findActorDef(id));
                    hero.setLevel(dis.readShort());
                    for (int j = 0; j < hero.slots.length; j++) {
                        id = dis.readShort();
                        if (id >= 0) {
                            hero.slots[j] = findGearTemplate(id);
                        } else {
                            hero.slots[j] = null;
                        }
                    }
                    int skillCount = dis.readInt();
                    for (int j = 0; j < skillCount; j++) {
                        hero.addSkill(findSkillDef(dis.readInt()));
                    }
                    hero.hp = dis.readInt();
                    // The value is stored as an int but cast to short here.
                    hero.mp = (short) dis.readInt();
                    hero.experience = dis.readInt();
                    hero.bonusAttack = dis.readInt();
                    hero.bonusDefense = dis.readInt();
                    hero.bonusMaxHp = dis.readInt();
                    hero.bonusMaxMp = dis.readInt();
                    hero.bonusDodgeChance = dis.readInt();
                    hero.bonusCritChance = dis.readInt();
                    // Bonuses are set first so recalculating stats includes them.
                    hero.recalculateStats();
                    addPartyMember(hero);
                }
                // The first restored member becomes the controlled player.
                player = (Hero2) partyMembers.firstElement();
                // The saved "fly" variable decides which appearance and movement mode the player
                // gets back.
                if (CommandHandler.getVariable("fly") == 0) {
                    setFlyMode(false);
                } else {
                    setFlyMode(true);
                }
                addActor(player);
                // A fresh bag is filled from the saved pairs, replacing any earlier contents.
                bag = new GameData();
                bag.gold = dis.readInt();
                short itemKinds = dis.readShort();
                if (itemKinds > 0) {
                    for (int i = 0; i < itemKinds; i++) {
                        NpcTemplate item = findItemTemplate(dis.readShort());
                        short qty = dis.readShort();
                        bag.addBonusCount(item, qty);
                    }
                }
                short gearKinds = dis.readShort();
                if (gearKinds > 0) {
                    for (int i = 0; i < gearKinds; i++) {
                        ItemInfo item = findGearTemplate(dis.readShort());
                        short qty = dis.readShort();
                        bag.addEquipCount(item, qty);
                    }
                }
                count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    int skillCount = dis.readInt();
                    // A -1 entry leaves the existing array entry untouched.
                    if (skillCount != -1) {
                        Hero2.savedSkillIds[i] = new int[skillCount];
                        for (int j = 0; j < skillCount; j++) {
                            Hero2.savedSkillIds[i][j] = dis.readInt();
                        }
                    }
                }
                // getTaskById creates each entry and inserts it at the front, which undoes the
                // reversed order written by save.
                activeTasks.removeAllElements();
                count = dis.readShort();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        ListEntry se = getTaskById(dis.readShort());
                        se.state = dis.readByte();
                    }
                }
                for (int i = 0; i < 7; i++) {
                    unlockFlags[i] = dis.readBoolean();
                }
                heroTitle = dis.readUTF();
                if (heroTitle.length() == 0) {
                    heroTitle = "";
                }
                absorbEnabled = dis.readBoolean();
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

    /**
     * Leaves the splash screen: drops the splash image, loads the cover and frame corner, and
     * moves to the music prompt (state 1).
     */
    public void loadCoreImages() {
        splashImage = null;
        coverImage = Draw.loadImage(new StringBuffer().append("/pic/fengmian").append(imageExt).toString());
        cornerImage = Draw.loadImage(new StringBuffer().append("/pic/rect1").append(imageExt).toString());
        sceneState = 1;
    }

    /**
     * Brings the title side back after start-up or a game is left: clears the image cache, loads
     * any missing UI images and effects, releases battle and menu images, starts tune "0", and
     * shows the press-any-key screen (state 2).
     */
    public void reloadImages() {
        Display2.cache.clear();
        if (coverImage == null) {
            coverImage = Draw.loadImage(new StringBuffer().append("/pic/fengmian").append(imageExt).toString());
        }
        if (cornerImage == null) {
            cornerImage = Draw.loadImage(new StringBuffer().append("/pic/rect1").append(imageExt).toString());
        }
        if (arrowsImage == null) {
            arrowsImage = Draw.loadImage(new StringBuffer().append("/pic/arrows_d").append(imageExt).toString());
        }
        if (skipImage == null) {
            skipImage = Draw.loadImage(new StringBuffer().append("/pic/skip").append(imageExt).toString());
        }
        if (arrowImage == null) {
            arrowImage = Draw.loadImage(new StringBuffer().append("/pic/key0").append(imageExt).toString());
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
        BattleScene.fightBackground = null;
        BattleScene.panelImage = null;
        gameMenu.releaseImages();
        playMidi("0");
        Display2.freeMemory();
        sceneState = 2;
    }

    /**
     * Loads every table in a fixed order; gear must follow roles because loadGearTemplates
     * compares gear types with actorDefs. A failure is only logged, leaving later tables unloaded.
     */
    public void loadDataFiles() {
        try {
            loadActorDefs("/role.tbd");
            loadNpcTemplates("/npc.tbd");
            loadMonsterDefs("/enemy.tbd");
            loadSkillDefs("/skill.tbd");
            loadItemTemplates("/item.tbd");
            loadGearTemplates("/equip.tbd");
            loadDropTables("/drop.tbd");
            loadTaskTemplates("/task.tbd");
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    public void releaseCover() {
        this.coverImage = null;
    }

    /**
     * Loads images used only in play; loading them also starts empty floating-text vectors, so
     * updateFloatingTexts does nothing before this runs.
     */
    public void loadGameImages() {
        swordImage = Draw.loadImage(new StringBuffer().append(imageDir).append("sword").append(imageExt).toString());
        this.badgeImage = Draw.loadImage(new StringBuffer().append(imageDir).append("xixing").append(imageExt).toString());
        this.badgeCountImage = Draw.loadImage(new StringBuffer().append(imageDir).append("xixingnum").append(imageExt).toString());
        this.badgeEmptyImage = Draw.loadImage(new StringBuffer().append(imageDir).append("wuxian").append(imageExt).toString());
        this.caidanImage = Draw.loadImage(new StringBuffer().append(imageDir).append("caidan").append(imageExt).toString());
        this.anniuImage = Draw.loadImage(new StringBuffer().append(imageDir).append("anniu").append(imageExt).toString());
        BattleScene.fightBackground = Draw.loadImage(new StringBuffer().append(imageDir).append("fight_back").append(imageExt).toString());
        BattleScene.panelImage = Draw.loadImage(new StringBuffer().append(imageDir).append("pan").append(imageExt).toString());
        gameMenu.loadBaseImages();
        String[] dirs = new String[]{"eff12"};
        eff12Effect = loadSpriteSet(actionPath, "eff12", dirs);
        this.floatingTexts = new Vector();
        this.floatingTextAges = new Vector();
        this.shownFloatingTexts = 0;
        this.floatingTextTick = 0;
    }

    /**
     * Drops the map, player, party and actors when a game ends, freeing memory before reloadImages
     * shows the title side.
     */
    public void clearState() {
        map = null;
        swordImage = null;
        player = null;
        partyMembers.removeAllElements();
        clearActors();
        Display2.cache.clear();
    }

    /**
     * Starts play: a negative slot begins a new game with start.s, otherwise the slot is loaded
     * and its last map script rerun. Script variables are reset before either so no values leak
     * from an earlier game.
     */
    public void enterGame(int slot) {
        releaseCover();
        loadGameImages();
        loadDataFiles();
        clearActors();
        CommandHandler.resetVariables();
        if (slot < 0) {
            restorePending = false;
            initNewGame();
            setScriptName("start.s");
            return;
        }
        restorePending = true;
        load(slot);
        setScriptName(lastMapScript);
    }

    /**
     * Clears every value save writes, then makes the leader from actorDefs[0] and adds it to both
     * party and actors.
     */
    public void initNewGame() {
        activeTasks.removeAllElements();
        for (int i = 0; i < 7; i++) {
            unlockFlags[i] = false;
        }
        for (int i = 0; i < Hero2.savedLevels.length; i++) {
            Hero2.savedLevels[i] = 0;
        }
        heroTitle = "";
        this.absorbEnabled = false;
        this.badgeCount = 0;
        partyMembers.removeAllElements();
        this.player = new Hero2(actorDefs[0]);
        this.player.reload();
        addPartyMember(this.player);
        addActor(this.player);
        bag = new GameData();
    }

    /**
     * Loads the three ball images and the machine animation, then opens the bet screen (state 22)
     * in phase 0.
     */
    public void startBet(String s, byte type) {
        this.betType = type;
        ballImages = new Image[3];
        for (int i = 0; i < ballImages.length; i++) {
            ballImages[i] = Draw.loadImage(new StringBuffer().append(imageDir).append("ball").append(i).append(imageExt).toString());
        }
        Image[] imgs = new Image[4];
        imgs[0] = Draw.loadImage(new StringBuffer().append(imageDir).append("laohuji").append(imageExt).toString());
        imgs[1] = ballImages[0];
        imgs[2] = ballImages[1];
        imgs[3] = ballImages[2];
        // Image 0 is the machine and images 1 to 3 the balls; rollBet later swaps images 1 to 3
        // for the drawn balls.
        betAnimation = ActionFile.loadFromPath(new StringBuffer().append(imageDir).append("laohuji").append(".a2").toString(), imgs);
        this.betTick = 0;
        this.hint = s;
        // A null hint falls back to a fixed prompt.
        if (this.hint == null) {
            this.hint = "确定键开始！";
        }
        sceneState = 22;
        betPhase = 0;
    }

    /**
     * Script form of startBet: pauses the runner until updateBet returns to map play and autoSave
     * resumes it.
     */
    public void beginBet(String s, byte type) {
        startBet(s, type);
        this.scriptRunner.pause();
    }

    /**
     * Called each frame in state 22. Once the spin sequence has played in phase 1 it draws the
     * result, stores it in the "lastBet" variable, and switches to phase 2.
     */
    public void rollBet() {
        if (betAnimation == null) {
            return;
        }
        this.betTick++;
        // Nothing is drawn until betTick passes the frame count of sequence 1, so the whole spin
        // plays first.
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
        int outcome = Draw.pickWeighted(odds, true);
        int[] states = new int[3];
        if (outcome == 2) {
            int n = Draw.randomInt(0, 3);
            states[2] = n;
            states[1] = n;
            states[0] = n;
        } else if (outcome == 1) {
            // For two matching balls: if the first two differ, the third copies one of them; if
            // they are equal, the third is shifted by 1 or 2 modulo 3 so it differs.
            states[0] = Draw.randomInt(0, 3);
            states[1] = Draw.randomInt(0, 3);
            if (states[0] != states[1]) {
                states[2] = states[Draw.randomInt(0, 2)];
            } else {
                states[2] = (states[0] + Draw.randomInt(1, 3)) % 3;
            }
        } else {
            // A step of 1 or 2 applied twice modulo 3 always gives three different balls, for
            // example 2, then 1, then 0 with step 2.
            int step = Draw.randomInt(1, 3);
            states[0] = Draw.randomInt(0, 3);
            states[1] = (states[0] + step) % 3;
            states[2] = (states[1] + step) % 3;
        }
        CommandHandler.setVariable("lastBet", outcome);
        for (int i = 0; i < 3; i++) {
            betAnimation.setImage(i + 1, ballImages[states[i]]);
        }
        // The tick restarts so the result sequence plays from its first frame.
        this.betTick = 0;
        betPhase = 2;
    }

    /**
     * Phase 0 starts the spin on fire; phase 2 closes the screen on fire. Phase 1 ignores keys
     * while the spin runs.
     */
    public void updateBet() {
        if (betPhase == 0) {
            if (isFirePressed()) {
                this.betTick = 0;
                betPhase = 1;
                return;
            }
            return;
        }
        if (betPhase == 2 && isFirePressed()) {
            betAnimation = null;
            // Leaving the bet goes back to map play and resumes a runner paused by beginBet.
            sceneState = 5;
            autoSave();
        }
    }

    /**
     * Draws the map underneath, darkens it, and then shows the phase's sequence at the centre of
     * the screen.
     */
    public void paintBetScreen(Graphics g) {
        if (betAnimation == null) {
            return;
        }
        drawAll(g);
        Display2.resetClip(g);
        // The same half-transparent black as the 0x88000000 overlays used elsewhere.
        Draw.fillAlphaRect(g, -2013265920, 0, 0, 240, 320);
        int w = 240;
        int x = ((240 - w) >> 1) - 1;
        int y = 60;
        if (betPhase == 0) {
            betAnimation.drawSequenceWrapped(g, 0, this.betTick - 1, x, y, false);
            // The hint is drawn on two frames out of every four, so it blinks.
            if ((this.betTick & 3) < 2) {
                Display2.resetClip(g);
                Draw.drawString(g, this.hint, (240 - font.stringWidth(this.hint)) >> 1, y + 150, 16776960, 0);
                return;
            }
            return;
        }
        if (betPhase == 1) {
            betAnimation.drawSequenceFrame(g, 1, this.betTick - 1, x, y, false);
        } else if (betPhase == 2) {
            betAnimation.drawSequenceFrame(g, 2, this.betTick - 1, x, y, false);
            // The continue prompt appears only after the result sequence has finished.
            if (this.betTick > betAnimation.sequences[2].frameCount + 0) {
                Display2.resetClip(g);
                Draw.drawString(g, "确定键继续！", (240 - font.stringWidth("确定键继续！")) >> 1, y + 150, 16776960, 0, 1);
            }
        }
    }

    /**
     * Starts the absorb move: each visible type 3 unit in state 0 flies to a point centred on the
     * screen over the effect's length and is marked for removal, then state 21 plays the effect.
     */
    public void startAttackAnim() {
        String[] dirs = new String[]{"eff17", "eff5", "eff6"};
        attackEffect = loadSpriteSet(actionPath, "eff17", dirs);
        this.animTick = 0;
        for (int i = 0; i < visibleSprites.size(); i++) {
            Sprite sprite = (Sprite) visibleSprites.elementAt(i);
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

    /**
     * Script command 0x66: plays the move once, enables the skill with 5 uses and pauses the
     * runner until the animation ends.
     */
    public void learnAbsorb() {
        startAttackAnim();
        this.absorbEnabled = true;
        this.badgeCount = 5;
        this.scriptRunner.pause();
    }

    /**
     * Keeps sprites updating while the effect plays; when it ends, each marked unit is removed and
     * earns its own settleBattle reward.
     */
    public void updateAttackAnim() {
        updateView();
        this.animTick++;
        if (this.animTick > attackEffect.sequences[0].frameCount) {
            for (int i = 0; i < visibleSprites.size(); i++) {
                Sprite sprite = (Sprite) visibleSprites.elementAt(i);
                if (!sprite.removed && sprite.type == 3) {
                    BattleUnit unit = (BattleUnit) sprite;
                    if (unit.pendingRemoval) {
                        settleBattle();
                        unit.removed = true;
                        unit.pendingRemoval = false;
                    }
                }
            }
            // autoSave resumes a runner paused by learnAbsorb.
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

    /**
     * Adds a random-encounter card for the current map; enterMap empties the deck.
     */
    public void addEncounter(int enemyId, int dropId, int weight) {
        Card card = new Card(enemyId, dropId, weight);
        this.cardDeck.addElement(card);
    }

    /**
     * Gives the rewards of a fight won without a battle scene: picks cards, sums silver and
     * experience from their drop tables, then divides both totals by 10 and adds them to the bag
     * and to every party member.
     */
    public void settleBattle() {
        int cardCount;
        int[] arr = new int[2];
        if (partyMembers.size() == 1) {
            cardCount = Draw.randomInt(1, 3);
        } else {
            cardCount = Draw.randomInt(2, 4);
        }
        Card[] cards = new Card[cardCount];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = pickRandomCard();
            FrameData data = cards[i].drop;
            // Silver grows with each ten player levels; for example goldBase 50 at level 25 gives
            // 50 * (2 + 1) = 150 before the random part.
            int silver = data.goldBase * ((this.player.level / 10) + 1);
            if (data.goldRange > 0) {
                silver += Draw.randomInt(silver, data.goldBase + data.goldRange);
            }
            arr[0] = arr[0] + silver;
            int exp = Draw.randomInt(data.expBase, data.expBase + data.expRange);
            // Experience is multiplied by the player level; for example a roll of 20 at level 10
            // adds 200, which becomes 20 after the division by 10.
            arr[1] = arr[1] + (exp * this.player.level);
        }
        arr[0] = arr[0] / 10;
        arr[1] = arr[1] / 10;
        if (arr[0] > 0) {
            addFloatingText(new StringBuffer().append(silverGainLabel).append(arr[0]).toString());
        }
        if (arr[1] > 0) {
            addFloatingText(new StringBuffer().append(expGainLabel).append(arr[1]).toString());
        }
        bag.gold += arr[0];
        boolean levelUp = false;
        for (int i2 = 0; i2 < partyMembers.size(); i2++) {
            Hero2 hero = (Hero2) partyMembers.elementAt(i2);
            hero.experience += arr[1];
            // One member passing its threshold is enough to play the leader's effect once.
            if (hero.experience > hero.nextLevelExp) {
                levelUp = true;
            }
        }
        if (levelUp) {
            this.player.startEffect();
        }
    }

	/**
	 * Weighted pick: a random value walks down the deck subtracting each card's weight. With
	 * weights 30 and 50 and value 60, 60 is not below 30, becomes 30, and 30 < 50 picks the second
	 * card. A value past the total falls back to a uniform pick.
	 */
	public Card pickRandomCard() {
		if (cardDeck.isEmpty())
			return null;

		// 按权重随机抽取
		int value = Draw.nextRandom();
		for (int i = 0; i < cardDeck.size(); i++) {
			Card card = (Card) cardDeck.elementAt(i);
			if (value < card.weight)
				return card;

			value -= card.weight;
		}

		int i = Draw.randomInt(0, cardDeck.size());
		return (Card) cardDeck.elementAt(i);
	}

	/**
	 * Starts a random battle from the map's encounter deck, with more cards when the party has
	 * more than one member; nothing happens with an empty deck.
	 */
	public void dealCards() {
		if (cardDeck.isEmpty())
			return;

		int cardCount = 0;
		if (partyMembers.size() == 1)
			cardCount = Draw.randomInt(1, 3);
		else
			cardCount = Draw.randomInt(2, 4);

		Card[] cards = new Card[cardCount];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = pickRandomCard();
		}

		startBattle(true, cards, null, false, 0);
	}

	/**
	 * Stops the player, hands a copy of the party to the battle scene, switches to battle music
	 * "2" and state 20.
	 */
	public void startBattle(boolean isPlayer, Card[] cards, String afterScript,
			boolean disposeMap, int rounds) {
		player.stopMoving();

		Hero2[] players = new Hero2[partyMembers.size()];
		partyMembers.copyInto(players);
		battleScene.setupBattle(players, cards, afterScript, disposeMap, rounds);

		playMidi("2");
		sceneState = 20;
	}
	
	/**
	 * Script battle with up to three fixed enemies; negative ids are left out, and if all three
	 * are negative no battle starts and the runner is not paused.
	 */
	public void startBattleWithCards(int enemy1Id, int enemy2Id, int enemy3Id, int dropId, String afterScript, boolean disposeMap, int rounds) {
		Vector cardList = new Vector();
		if (enemy1Id >= 0) {
			cardList.addElement(new Card(enemy1Id, -1, 0));
		}
		if (enemy2Id >= 0) {
			cardList.addElement(new Card(enemy2Id, -1, 0));
		}
		if (enemy3Id >= 0) {
			cardList.addElement(new Card(enemy3Id, -1, 0));
		}
		
		if (cardList.size() == 0) {
			return;
		}
		Card[] cards = new Card[cardList.size()];
		cardList.copyInto(cards);
		
		// A non-negative drop id replaces the drop of every enemy card.
		if (dropId >= 0) {
			for (int i = 0; i < cards.length; i++) {
				cards[i].setDrop(dropId);
			}
		}
		startBattle(true, cards, afterScript, disposeMap, rounds);
		
		scriptRunner.pause();
	}

	/**
	 * Main loop until the midlet's started flag is cleared: a running script is advanced only
	 * during map play, a queued script is loaded on a pass of its own, and otherwise one frame of
	 * input, update and repaint runs.
	 */
	public void run() {
		long startTime = System.currentTimeMillis();

		while (DoMidlet.instance.started) {
			// While the canvas is hidden no frame runs, so game time stops.
			if (!this.isShown()) {
				Thread.yield();
				continue;
			}

			if (this.scriptState != 0 && this.scriptState != 3) {
				if (sceneState == 5) {
					this.scriptRunner.update();
				}
			} else if (this.pendingScript != null) {
				System.out.println("Run Script: " + this.pendingScript);

				if (this.scriptRunner == null) {
					this.scriptRunner = new CommandHandler(instance);
				}

				this.currentScript = this.pendingScript;
				this.pendingScript = null;
				this.scriptRunner.loadScript("/script/" + this.currentScript);
				// Loading takes the whole pass; the next pass sees the new script state.
				continue;
			}

			try {
				startTime = System.currentTimeMillis();
				this.handleKeyInput();
				this.handleSceneInput();
				Draw.tick();
				this.updateFrame();
				this.repaint();
				this.serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// Frames are held to 60 ms with at least 5 ms of sleep: a 20 ms frame sleeps 40
				// ms, a 70 ms frame sleeps 5 ms.
				long delay = 60L - (System.currentTimeMillis() - startTime);
				if (delay < 5L) {
					delay = 5L;
				}

				try {
					if (fastMode) {
						Thread.sleep(1L);
					} else {
						Thread.sleep(delay);
					}
				} catch (InterruptedException e) {
				}
			}
		}

		// Reached after quitGame clears the started flag.
		DoMidlet.instance.destroy();
	}

	public byte getState() {
		return this.scriptState;
	}

	public void setState(byte state) {
		this.scriptState = state;
	}

	/**
	 * Advances the active scene by one frame, then runs the overlays (speech, message bar,
	 * floating texts, weather) that live in every scene.
	 */
	public void updateFrame() {
		frameCount++;

		switch (sceneState) {
		case 0:
			switch (frameCount) {
			// Frame 20 swaps the first splash for a second image; after frame 40 the title images
			// load and the prompt appears.
			case 20:
				splashImage = Draw.loadImage("/cp.png");
				break;
			default:
				if (frameCount > 40) {
					loadCoreImages();
				}
			}
			break;
		case 3:
			if (mainMenu != null) {
				mainMenu.scrollSelected();
			}
			break;
		case 4:
			loadTimes++;
			// loadMapScript pauses the runner; resuming here lets the loading screen draw at least
			// once before the script goes on.
			if (scriptState == 2) {
				System.out.println("loadTimes = " + loadTimes);
				scriptRunner.resume();
			}
			break;
		case 5:
			updateScene();
			break;
		case 6:
			updateCameraMove();
			break;
		case 7:
			updateView();
			break;
		case 8:
			gameMenu.updateLayout();
			// The game menu reports when it is closed; play then returns to the scene saved in
			// previousSceneState.
			if (gameMenu.shopClosed) {
				sceneState = previousSceneState;
				autoSave();
			}
			break;
		case 9:
			if (currentMessage != null) {
				// When the dialog was opened during map play, sprites keep moving behind it.
				if (dialogReturnState == 5) {
					updateView();
				}
				currentMessage.scrollStep();
			}
			break;
		case 10:
			advanceSlide();
			break;
		case 11:
			updateCountdown();
			break;
		case 12:
			if (taskText != null) {
				taskText.scrollStep();
			}
			if (taskMenu != null) {
				taskMenu.scrollSelected();
			}
			break;
		case 13:
		case 32:
		case 35:
			if (messageText != null) {
				messageText.scrollStep();
			}
			if (confirmMenu != null) {
				confirmMenu.scrollSelected();
			}
			break;
		case 14:
			if (slotMenu != null) {
				slotMenu.scrollSelected();
			}
			break;
		case 16:
		case 17:
		case 33:
			if (pageText != null) {
				pageText.scrollStep();
			}
			break;
		case 20:
			updateBattle();
			break;
		case 21:
			updateAttackAnim();
			break;
		case 22:
			rollBet();
			break;
		case 30:
			if (commandMenu2 != null) {
				commandMenu2.scrollSelected();
			}
			break;
		case 31:
			confirmPayment();
			break;
		default:
			break;
		}

		updateSpeech();
		updateMessageScroll();
		updateFloatingTexts();
		Weather.update();
	}

	/**
	 * Opens a choice box (state 13); a null or empty message shows only the menu. "lastchoice" is
	 * preset to -1, which is also what a cancel leaves there.
	 */
	public void showMessageBox(String msg, String[] choices, boolean cancelable) {
		if (msg == null) {
			messageText = null;
		} else if (msg.length() == 0) {
			messageText = null;
		} else {
			messageText = new RollingCredits(msg, 190, font, defaultTextStyle,
					(byte) 1);
			// The text view is 100 px high and scrolls when the text is taller.
			messageText.setViewport(100, fontHeight, 2);
		}

		int menuY = fontHeight + 5;
		confirmMenu = new Menu(choices, 120, menuY, 3, font, true);
		cancelAllowed = cancelable;
		CommandHandler.setVariable("lastchoice", -1);
		sceneState = 13;
	}

	/**
	 * Opens a task offer (state 12) showing name and description; with acceptOnly only the accept
	 * choice is offered. Unknown ids are printed and ignored.
	 */
	public void showTaskDialog(int taskId, boolean acceptOnly) {
		Hero task = findTaskTemplate(taskId);
		if (task == null) {
			System.out.println("No Such Task: " + taskId);
			return;
		}

		taskText = new RollingCredits(task.name + "\n" + task.description, 190,
				font, defaultTextStyle, (byte) 1);
		taskText.setViewport(100, fontHeight, 2);
		int menuY = fontHeight + 5;
		String[] options = taskOptions;
		if (acceptOnly) {
			options = new String[1];
			options[0] = taskOptions[0];
		}

		taskMenu = new Menu(options, 120, menuY, options.length,
				GameCanvas.font);
		currentTask = task;
		sceneState = 12;
	}
	
	/**
	 * Queues a notice for the scrolling bar; updateMessageScroll starts it when earlier ones are
	 * done.
	 */
	public void addMessage(String line) {
		messageList.addElement(line);
	}
	
	public void clearMessages() {
		messageScrolling = false;
		messageScrollOffset = 0;
		messageList.removeAllElements();
	}
	
	/**
	 * The current notice moves 8 px per frame from the right edge and is dropped once fully off
	 * the left. A 100 px line is gone once 8 * offset exceeds 340, at offset 43.
	 */
	public void updateMessageScroll() {
		if (messageScrolling) {
			messageScrollOffset++;
			String line = (String) messageList.firstElement();
			if (8 * messageScrollOffset > 240 + font.stringWidth(line)) {
				messageScrolling = false;
				messageList.removeElementAt(0);
			}
		} else if (!messageList.isEmpty()) {
			messageScrolling = true;
			messageScrollOffset = 0;
		}
	}
	
	/**
	 * Holds map updates (without player control) for countdownLength frames, then returns to map
	 * play and resumes a runner paused by waitFrames.
	 */
	public void updateCountdown() {
		countdownTicks++;
		updateView();
		if (countdownTicks > countdownLength) {
			sceneState = 5;
			autoSave();
			Display2.clearKeys();
		}
	}
	
	/**
	 * Monster behaviour for visible type 3 units that are not passive and in ai mode 0: touching
	 * the player removes the unit and starts a random battle; in sight they chase the player,
	 * otherwise they stop chasing. Skipped entirely while flying.
	 */
	public void updateMonsters() {
		if (player.flyMode) {
			return;
		}

		for (int i = 0; i < visibleSprites.size(); i++) {
			Sprite sprite = (Sprite) visibleSprites.elementAt(i);
			if (sprite.removed || sprite.type != 3) {
				continue;
			}

			BattleUnit unit = (BattleUnit) sprite;
			if (!unit.passive && unit.aiMode == 0) {
				if (player.collidesWith(unit)) {
					unit.removed = true;
					dealCards();
				} else if (player.isInSight(unit)) {
					unit.setChaseTarget(player);
				} else {
					unit.setChaseTarget(null);
				}
			}
		}
	}
	
	/**
	 * Runs the armed trigger script for the first visible type 4 unit touching the player, then
	 * disarms both the trigger and that unit.
	 */
	public void checkTouchTriggers() {
		if (!waitingForTrigger) {
			return;
		}

		for (int i = 0; i < visibleSprites.size(); i++) {
			Sprite sprite = (Sprite) visibleSprites.elementAt(i);
			if (sprite.removed || sprite.type != 4) {
				continue;
			}

			BattleUnit unit = (BattleUnit) sprite;
			if (unit.isTouching(player)) {
				waitingForTrigger = false;
				unit.triggerEnabled = false;
				this.setScriptName(triggerScript);
				break;
			}
		}
	}
	
	/**
	 * Polls the battle each frame. A finished non-auto battle with a flee outcome stops the script
	 * and returns to the title side; readyToRetreat opens the breakthrough prompt. Other endings
	 * return to map play.
	 */
	public void updateBattle() {
		battleScene.update();
		if (battleScene.isFinished) {
			if (!battleScene.autoMode
					&& battleScene.outcome != BattleScene.modeIdle) {
				if (battleScene.outcome == BattleScene.modeFlee) {
					refreshScene();
					clearState();
					reloadImages();
				} else if (battleScene.readyToRetreat) {
					showBreakthroughPrompt();
				}
			} else {
				playMidi("1");
				sceneState = 5;
				// With a runner present a paused script is resumed; afterScript is used only when
				// no runner exists yet.
				if (scriptRunner != null) {
					if (scriptState == 2) {
						scriptRunner.resume();
					}
				} else if (battleScene.afterScript != null) {
					setScriptName(battleScene.afterScript);
				}
			}
		}
	}
	
	/**
	 * Reuses the choice box but overrides its state with 35, so choosing the first option opens
	 * payment type 5 instead of setting "lastchoice".
	 */
	public void showBreakthroughPrompt()
	{
		showMessageBox("尚未突破内功阻隔，功力无法晋升至更高重。\n是否立刻突破内力阻隔？", new String[] { "突破", "放弃" }, false);
		sceneState = 35;
	}
	
	/**
	 * Order matters: sprites are refreshed first so the monster, trigger and movement checks see
	 * this frame's visible list, and the camera follows last.
	 */
	public void updateScene() {
		updateView();
		updateMonsters();
		checkTouchTriggers();
		updatePlayer();
		adjustCamera(player, false);
	}
	
	/**
	 * One frame of a scripted camera move (state 6). Mode 0 steps each axis toward its target and
	 * clamps on overshoot; mode 1 adds the steps a fixed number of times. When done, play returns
	 * to state 5 and a paused runner resumes.
	 */
	public void updateCameraMove() {
		boolean finished = false;
		if (moveMode == 0) {
			if (cameraCurrentX < cameraTargetX) {
				cameraCurrentX += cameraStepX;
				if (cameraCurrentX > cameraTargetX) {
					cameraCurrentX = cameraTargetX;
				}
			} else if (cameraCurrentX > cameraTargetX) {
				cameraCurrentX -= cameraStepX;
				if (cameraCurrentX < cameraTargetX) {
					cameraCurrentX = cameraTargetX;
				}
			}

			if (cameraCurrentY < cameraTargetY) {
				cameraCurrentY += cameraStepY;
				if (cameraCurrentY > cameraTargetY) {
					cameraCurrentY = cameraTargetY;
				}
			} else if (cameraCurrentY > cameraTargetY) {
				cameraCurrentY -= cameraStepY;
				if (cameraCurrentY < cameraTargetY) {
					cameraCurrentY = cameraTargetY;
				}
			}

			if (cameraCurrentX == cameraTargetX && cameraCurrentY == cameraTargetY) {
				finished = true;
			}
		} else if (moveMode == 1) {
			if (cameraMoveStep < moveSteps) {
				cameraMoveStep++;
				cameraCurrentX += cameraStepX;
				cameraCurrentY += cameraStepY;
			} else {
				finished = true;
			}
		}

		// The moving value is a centre point, so it goes through centerCamera to get a clamped
		// top-left.
		centerCamera(cameraCurrentX, cameraCurrentY);
		map.setView(cameraX, cameraY);
		updateView();
		if (finished) {
			Display2.clearKeys();
			sceneState = 5;
			autoSave();
		}

	}
	
	/**
	 * Updates every actor, not only the visible ones, and rebuilds visibleSprites from those that
	 * are not removed and overlap the 240x320 view.
	 */
	public void refreshVisibleSprites() {
		visibleSprites.removeAllElements();

		for (int i = 0; i < actors.size(); i++) {
			Sprite sprite = (Sprite) actors.elementAt(i);
			if (sprite != null) {
				sprite.update();
				if (!sprite.removed) {
					if (sprite.type == 1) {
						BattleUnit unit = (BattleUnit) sprite;
						// Type 1 units in ai mode 2 go back to their start when the player is not
						// tracking them.
						if (unit.aiMode == 2 && !player.isTracking(unit)) {
							unit.resetPosition();
						}
					}

					if (sprite.isInView(cameraX, cameraY, 240, 320)) {
						visibleSprites.addElement(sprite);
					}
				}
			}
		}
	}
	
	/**
	 * Per-frame sprite update shared by most scenes; the camera also follows followedUnit if one
	 * is set.
	 */
	public void updateView() {
		refreshVisibleSprites();

		if (followedUnit != null) {
			adjustCamera(followedUnit, false);
		}
	}
	
	/**
	 * Clearing the started flag ends the run loop, which then destroys the midlet.
	 */
	public void quitGame() {
		stopMusic();
		DoMidlet.instance.started = false;
	}

	/**
	 * Left and right change the volume by 20 and wrap around: left at 0 jumps to 100, right at 100
	 * jumps to 0, and 60 with left becomes 40.
	 */
	public void adjustMusicVolume() {
		int oldVolume = musicVolume;
		if (isLeftPressed()) {
			if (musicVolume == 0) {
				musicVolume = 100;
			} else {
				musicVolume -= 20;
				if (musicVolume < 0) {
					musicVolume = 0;
				}
			}
		} else if (isRightPressed()) {
			if (musicVolume == 100) {
				musicVolume = 0;
			} else {
				musicVolume += 20;
				if (musicVolume > 100) {
					musicVolume = 100;
				}
			}
		}

		// Music is restarted only when the value actually changed; reaching 0 releases the player.
		if (oldVolume != musicVolume) {
			if (musicVolume == 0) {
				stopMusic();
			} else {
				resumeMusic();
			}
		}
	}

	/**
	 * Draws a menu with a highlight box behind the selected row and a scroll bar at its right; a
	 * menu with no items draws nothing.
	 */
	public void drawMenuPanel(Graphics g, Menu menu, int x, int y, byte mode) {
		if (menu.getCount() <= 0)
			return;

		Display2.resetClip(g);
		int[] normalColors = { 16777215, 0, Graphics.VCENTER };
		int[] selectedColors = { 15894077, 0, Graphics.VCENTER };
		int menuWidth = menu.getWidth();
		int menuHeight = menu.getHeight();

		g.setColor(5267288);
		int rowHeight = menu.getRowHeight();
		// The highlight sits at the selected row's offset within the visible rows.
		int highlightY = y + menu.getSelectedOffset() * rowHeight;
		g.drawRect(x - 5, highlightY, menuWidth + 9, rowHeight - 1);
		g.fillRect(x - 3, highlightY + 2, menuWidth + 6, rowHeight - 4);

		/* Draw Menu */
		menu.draw(g, x, y, normalColors, selectedColors, mode);
		drawScrollBar(g, menu, x, y, menuWidth, menuHeight);
	}

	/**
	 * Thumb height is the track divided by item count, at least 3, and its offset is proportional
	 * to the selection. With height 100 and 7 items the track is 98, the thumb 14, and item 6 puts
	 * it at 84, ending exactly at 98.
	 */
	private void drawScrollBar(Graphics g, Menu menu, int menuX, int menuY,
			int menuWidth, int menuHeight) {
		Display2.resetClip(g);

		int barX = menuX + menuWidth + 7;
		int barY = menuY;
		int barWidth = 6;
		int barHeight = menuHeight;
		int thumbWidth = 4;
		Draw.drawBar(g, barX, barY, barWidth, barHeight, 3543559, -1, true);
		int trackHeight = barHeight - 2;
		int thumbHeight = trackHeight / menu.getCount();
		if (thumbHeight < 3) {
			thumbHeight = 3;
		}

		int thumbInset = 1;
		// The clamp keeps the thumb inside the track when rounding would push it past the end.
		int thumbOffset = menu.getSelected() * trackHeight / menu.getCount();
		if (thumbOffset + thumbHeight > trackHeight) {
			thumbOffset = trackHeight - thumbHeight;
		}

		Draw.drawBar(g, barX + thumbInset, barY + thumbOffset + 1, thumbWidth, thumbHeight, 7175797,
				-1, true);
	}

	/**
	 * Volume screen panel: the label and value are centred as one group with a 50 px gap, and
	 * arrow images sit on either side of the value.
	 */
	public void drawVolumeBar(Graphics g, int x, int y) {
		Display2.resetClip(g);

		int panelWidth = 240 - (x << 1);
		int panelHeight = fontHeight + 20;
		drawFrame(g, x, y, panelWidth, panelHeight, true);

		Display2.resetClip(g);
		int valueWidth = font.stringWidth("100");

		int textX = x
				+ (panelWidth - (font.stringWidth(musicText) + valueWidth + 60)) / 2;
		int textY = y + (panelHeight - fontHeight) / 2;
		Draw.drawString(g, musicText, textX, textY, 0xFFFFFF, 0,
				(byte) 2);
		textX += font.stringWidth(musicText) + 50;
		Draw.drawString(g, String.valueOf(musicVolume),
				textX + (valueWidth - font.stringWidth(String
						.valueOf(musicVolume))) / 2, textY, 0xFFFFFF, 0,
				(byte) 2);
		int arrowY = textY + (fontHeight - 12) / 2;
		Draw.drawImage(g, arrowsImage, textX - 10, arrowY, 5);
		Draw.drawImage(g, arrowsImage, textX + valueWidth + 3, arrowY, 6);
	}

	/**
	 * Returns the party member with this profile id, or null when none matches.
	 */
	public Hero2 findPlayerByNo(int heroId) {
		for (int i = 0; i < partyMembers.size(); i++) {
			Hero2 member = (Hero2) partyMembers.elementAt(i);
			if (member.profileId == heroId) {
				return member;
			}
		}

		return null;
	}

	/**
	 * Same search as findPlayerByNo, returning -1 when the hero is not in the party.
	 */
	public int getPlayerLevelById(int heroId) {
		for (int i = 0; i < partyMembers.size(); i++) {
			Hero2 member = (Hero2) partyMembers.elementAt(i);
			if (member.profileId == heroId) {
				return member.level;
			}
		}

		return -1;
	}

	/**
	 * Runs after handleKeyInput each frame; in map play any key still set resets a moveState of 1
	 * to 0 and clears all keys.
	 */
	public void handleSceneInput() {
		if (inputLocked) {
			Display2.clearKeys();
			return;
		}

		if (Display2.anyKeyPressed() && sceneState == 5) {
			if (this.player.moveState == 1) {
				this.player.setMoveState((byte) 0);
			}
			Display2.clearKeys();
		}
	}
	
	/**
	 * Below level 35 the last option is left out of the special menu.
	 */
	public void showSpecialMenu() {
		String[] specialOptions = null;
		if (player.level >= 35) {
			specialOptions = GameCanvas.specialOptions;
		} else {
			specialOptions = new String[GameCanvas.specialOptions.length - 1];
			for (int i = 0; i < specialOptions.length; i++) {
				specialOptions[i] = GameCanvas.specialOptions[i];
			}
		}
		commandMenu2 = new Menu(specialOptions, 130, font.getHeight() + 2, specialOptions.length, font);
		sceneState = 30;
	}
	
	/**
	 * Draws the map and then the special menu framed at the screen centre.
	 */
	public void drawMenuScreen(Graphics g) {
		drawAll(g);
		Display2.resetClip(g);

		int menuWidth = commandMenu2.getWidth();
		int menuHeight = commandMenu2.getHeight();
		drawFrame(g, (240 - menuWidth >> 1) - 20,
				(320 - menuHeight >> 1) - 10, menuWidth + 40, menuHeight + 20, true);
		drawMenuPanel(g, commandMenu2, (240 - commandMenu2.getWidth()) / 2,
				(320 - commandMenu2.getHeight()) / 2, (byte) 0);
	}

    /**
     * Routes key presses to the active scene. Nothing happens without a key, and a pending skip
     * command is checked first in every scene.
     */
    public void handleKeyInput() {
        if (inputLocked) {
            Display2.clearKeys();
            return;
        }
        if (!Display2.anyKeyPressed())
            return;
        boolean littleJump = false;
        submitCommand();
        switch (sceneState) {
            // Music prompt: key 9 turns music on (60 if it was 0), key 10 turns it off, and either
            // choice saves settings and loads the title images.
            case 1:
                if (Display2.isKeyPressed(9, true)) {
                    littleJump = true;
                    if (musicVolume == 0)
                        musicVolume = 60;
                } else if (Display2.isKeyPressed(10, true)) {
                    littleJump = true;
                    musicVolume = 0;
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
            // Map play: movement and talk first, then key 9 opens the game menu with the current
            // party and key 10 opens the special menu.
            case 5:
                handlePlayerInput();
                if (Display2.isKeyPressed(9, true)) {
                    Hero2[] party = new Hero2[partyMembers
                                            .size()];
                    partyMembers.copyInto(party);
                    gameMenu.setHeroes(party);
                    previousSceneState = sceneState;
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
            // Breakthrough prompt: any confirmation returns to map play, and only the first option
            // opens the purchase.
            case 35:
                if (confirmMenu != null)
                    confirmMenu.handleInput();
                littleJump = isFirePressed();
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
                updatePortraitDialog();
                break;
            case 8:
                gameMenu.handleInput();
                break;
            case 9:
                updateDialog();
                break;
            // The slide only closes on key 10; the check is in endSlide.
            case 10:
                endSlide();
                break;
            // Volume screen: key 10 or fire saves and returns to the main menu; other keys go to
            // adjustMusicVolume.
            case 15:
                if (Display2.isKeyPressed(10, true)
                        || isFirePressed()) {
                    saveSettings();
                    sceneState = 3;
                } else
                    adjustMusicVolume();
                break;
            case 12:
                handleTaskDialog();
                break;
            case 13:
                handleMessageBox();
                break;
            // Slot list: key 10 goes back; confirming an empty slot does nothing.
            case 14:
                if (Display2.isKeyPressed(10, true)) {
                    slotMenu = null;
                    sceneState = 3;
                }
                if (slotMenu != null) {
                    slotMenu.handleInput();
                    if ((isFirePressed() || Display2.isKeyPressed(9, true))
                            && slotSaved[slotMenu.getSelected()])
                        enterGame(slotMenu.getSelected());
                }
                break;
            case 16:
            case 17:
                if (Display2.isKeyPressed(10, true)) {
                    pageText = null;
                    sceneState = 3;
                    Display2.clearKeys();
                }
                break;
            // Special menu: key 10 goes back. Option 0 buys gold, option 1 unlimited absorb once
            // the skill is learned, option 2 opens the shop, option 3 raises the level limit.
            case 30:
                if (Display2.isKeyPressed(10, true))
                    sceneState = 5;
                if (commandMenu2 != null) {
                    commandMenu2.handleInput();
                }
                if (isFirePressed() || Display2.isKeyPressed(9, true)) {
                    switch (commandMenu2.getSelected()) {
                        case 0:
                            setPayType((byte) 1);
                            break;
                        case 1:
                            if (absorbEnabled) {
                                if (bonusFlag) {
                                    showDialog(featureBoughtMsg, (byte) 0);
                                    break;
                                } else
                                    setPayType((byte) 2);
                            } else
                                showDialog(featureNotOpenMsg, (byte) 0);
                            break;
                        case 2:
                            gameMenu.openShop((byte) 0, false);
                            previousSceneState = sceneState;
                            sceneState = 8;
                            break;
                        case 3:
                            if (extraFlag) {
                                showDialog(featureBoughtMsg, (byte) 0);
                                break;
                            } else
                                setPayType((byte) 5);
                            break;
                    }

                }
                break;
            // Pause screen: only key 9 resumes, restarting the music and the saved scene.
            case 18:
                if (Display2.isKeyPressed(9, true)) {
                    resumeMusic();
                    sceneState = pausedSceneState;
                }
                break;
            case 20:
                battleScene.handleKeys();
                break;
            // Quit confirm: key 10 quits, key 9 returns to the cover screen.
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
            // Confirm box: the first option opens purchase type 0; any other choice calls
            // setMusicEnabled(false), which also returns to map play.
            case 32:
                if (confirmMenu != null)
                    confirmMenu.handleInput();
                littleJump = isFirePressed();
                sel = -1;
                if (littleJump || Display2.isKeyPressed(9, true)) {
                    sel = confirmMenu.getSelected();
                    messageText = null;
                    confirmMenu = null;
                    if (sel == 0) {
                        setPayType((byte) 0);
                    } else
                        setMusicEnabled(false);
                }
                break;
            case 33:
                navigatePromoPage();
                break;
        }
    }

    /**
     * Fire or key 9 stores the selected index in "lastchoice"; when cancel is allowed, key 10
     * stores -1. Either answer closes the box and resumes a runner paused by showOptions.
     */
    public void handleMessageBox() {
        if (confirmMenu != null)
            confirmMenu.handleInput();
        boolean answered = false;
        if (isFirePressed() || Display2.isKeyPressed(9, true)) {
            answered = true;
            CommandHandler.setVariable("lastchoice",
                    confirmMenu.getSelected());
        } else if (cancelAllowed) {
            if (Display2.isKeyPressed(10, true)) {
                answered = true;
                CommandHandler.setVariable("lastchoice", -1);
            }
        }
        if (answered) {
            messageText = null;
            confirmMenu = null;
            sceneState = 5;
            autoSave();
        }
    }

    /**
     * Any confirmation closes the offer; only choosing the first option adds the task.
     */
    public void handleTaskDialog() {
        if (taskMenu != null)
            taskMenu.handleInput();
        if (isFirePressed() || Display2.isKeyPressed(9, true)) {
            if (taskMenu.getSelected() == 0)
                getOrCreateTask(currentTask);
            taskText = null;
            taskMenu = null;
            currentTask = null;
            sceneState = 5;
            autoSave();
        }
    }

    /**
     * Returns the first visible type 1 unit the player is next to, or null.
     */
    public BattleUnit findNpcInFront() {
        for (int i = 0; i < visibleSprites.size(); i++) {
            Sprite sprite = (Sprite) visibleSprites
                    .elementAt(i);
            if (sprite.type == 1) {
                BattleUnit unit = (BattleUnit) sprite;
                if (!unit.removed && player.isNextTo(unit))
                    return unit;
            }
        }
        return null;
    }

    /**
     * Map controls, ignored unless the player is in state 0. Direction keys set facing 0 up, 1
     * down, 2 left, 3 right and start moving; fire talks to a unit in front; key 12 takes off or
     * lands; key 22 uses the absorb skill.
     */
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
            // The sword is shown only for a player on foot who is starting to move.
            if (!player.flyMode && !player.moving) {
                player.setSwordVisible(true);
            }
        }
        if (isFirePressed()) {
            if (player.moveState == 0) {
                // Only units in state 0 or 2 respond; both turn to face each other when the unit
                // has a script.
                BattleUnit unit = findNpcInFront();
                if (unit != null
                        && (unit.state == 0 || unit.state == 2)) {
                    player.faceTowards(unit);
                    if (unit.script != null) {
                        unit.faceTowards(player);
                        setScriptName(unit.script);
                    }
                }
            }
        } else if (Display2.isKeyPressed(12, true)) {
            if (player.flyMode) {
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
                // Taking off needs the musicEnabled flag and a map that allows flying; otherwise a
                // notice is queued.
                if (musicEnabled) {
                    if (flyAllowed)
                        setFlyMode(true);
                    else
                        addMessage("当前场景不可以飞行");
                } else
                    addMessage(featureNotOpenMsg);
            }
        } else if (Display2.isKeyPressed(22, true)) {
            // With bonusFlag the skill is free; otherwise each use costs one badge, and with none
            // left a hint dialog opens.
            if (absorbAllowed) {
                if (bonusFlag)
                    startAttackAnim();
                else if (absorbEnabled) {
                    if (badgeCount > 0) {
                        --badgeCount;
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
    public static byte computeSide(BattleUnit unit) {
        // Works from the tile under the unit's centre.
        int px = (unit.x + unit.width
            / 2)
            / map.tileWidth;
        int py = (unit.y + unit.height
            / 2)
            / map.tileHeight;
        int upSide = 0, downSide = 0;
        for (int i = 0; i < 8; i++) {
            int ntx = px + neighborDx[unit.direction][i];
            int nty = py + neighborDy[unit.direction][i];
            // Tiles outside the map count as blocked.
            if (ntx >= 0 && nty >= 0 && ntx < map.columns
                    && nty < map.rows && map.isPassable(ntx, nty)) {
                if (i < 4)
                    upSide += bitMasks[i];
                else
                    downSide += bitMasks[i - 4];
            }
        }
        // A side needs its nearest tile (weight 8) open plus either the next one or both of the
        // farther two, since 8+4 = 12 and 8+2+1 = 11 reach 11 while 4+2+1 = 7 does not.
        if (upSide < 11 && downSide < 11)
            return -1;
        // Facing up or down slides left (2) or right (3); facing left or right slides up (0) or
        // down (1). Ties go to the first side. For example a player facing up with all four left
        // tiles open scores 15 against 8 on the right and slides left.
        if (unit.direction == 0 || unit.direction == 1)
            return upSide >= downSide ? (byte) 2 : 3;
        if (unit.direction == 2 || unit.direction == 3)
            return upSide >= downSide ? (byte) 0 : 1;
        return -1;
    }

    // Slides a blocked unit sideways around a corner by the given step.
    public static void slideAroundCorner(BattleUnit unit, int step) {
        // The slide happens only when the shifted box passes canMoveTo, so a unit never slides
        // into a wall.
        int dx = 0, dy = 0;
        byte side = computeSide(unit);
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
        if (canMoveTo(unit, dx, dy))
            unit.moveBy(dx, dy);
    }

    /**
     * Moves the player while moveState is 1, sliding around corners when blocked, then in map play
     * runs the cell script of a newly entered tile.
     */
    public void updatePlayer() {
        if (player.state != 0)
            return;
        if (player.moveState == 1) {
            if (autoMove) {
                if (canMoveForward(player)) {
                    player.moveForward();
                } else {
                    slideAroundCorner(player, 4);
                }
            }
        }
        if (sceneState != 5)
            return;
        // The player's centre decides the tile, so a script fires once per tile entered rather
        // than every frame.
        int px = (player.x + (player.width >> 1))
                / map.tileWidth;
        int py = (player.y + (player.height >> 1))
                / map.tileHeight;
        if (px != lastTileX || py != lastTileY) {
            lastTileX = px;
            lastTileY = py;
            String script = getCellScript(px, py);
            if (script == null)
                return;
            // The player is stopped before the script takes over.
            player.setState((byte) 0, true, -1);
            setScriptName(script);
        }
    }

    /**
     * Makes the camera follow a unit (id 0 is the player); cameraToUnit first jumps the view onto
     * it.
     */
    public void followUnit(int npcId, boolean cameraToUnit,
            boolean saveOrigin) {
        BattleUnit unit = findNpcById(npcId);
        if (cameraToUnit)
            centerOnUnit(unit, saveOrigin);
        followedUnit = unit;
    }

    /**
     * Aims the view to centre the unit, clamped to the map; maps no larger than the screen stay at
     * 0. With a 480 px wide map and centre x 400 the target is 280, clamped to 240.
     */
    private void adjustCamera(BattleUnit unit, boolean jumpDirect) {
        if (map == null)
            return;
        int lx = unit.x
                + (unit.width >> 1);
        int ly = unit.y + (unit.height >> 1);
        int targetX;
        int targetY;
        if (map.width <= 240) {
            targetX = 0;
        } else {
            targetX = lx - (240 >> 1);
            if (targetX < 0)
                targetX = 0;
            else if (targetX > map.width - 240) {
                targetX = map.width - 240;
            }
        }
        if (map.height <= 320) {
            targetY = 0;
        } else {
            targetY = ly - (320 >> 1);
            if (targetY < 0)
                targetY = 0;
            else if (targetY > map.height - 320) {
                targetY = map.height - 320;
            }
        }
        if (jumpDirect) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // The camera moves at the unit's own speed, or 2 px when it stands still, so it keeps
            // pace without jumping.
            int step = 2;
            if (unit.speedX != 0)
                step = Math.abs(unit.speedX);
            if (cameraX < targetX) {
                cameraX += step;
                if (cameraX > targetX)
                    cameraX = targetX;
            } else {
                if (cameraX > targetX) {
                    cameraX -= step;
                    if (cameraX < targetX)
                        cameraX = targetX;
                }
            }
            step = 2;
            if (unit.speedY != 0)
                step = Math.abs(unit.speedY);
            if (cameraY < targetY) {
                cameraY += step;
                if (cameraY > targetY)
                    cameraY = targetY;
            } else {
                if (cameraY > targetY) {
                    cameraY -= step;
                    if (cameraY < targetY)
                        cameraY = targetY;
                }
            }
        }
        // Keeps the centre point in step, so later camera commands start from where the camera
        // really is.
        cameraCurrentX = cameraX + (240 >> 1);
        cameraCurrentY = cameraY + (320 >> 1);
        map.setView(cameraX, cameraY);
    }

    /**
     * Turns a centre point into a clamped top-left, with the same rules as adjustCamera but
     * without smoothing.
     */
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
        return canMoveTo(unit, unit.speedX, unit.speedY);
    }

    /**
     * Tests whether a unit can move by dx, dy. A zero move or no map fails, and the box must stay
     * strictly inside the map. Units not in walk mode skip tile checks; walking units need every
     * covered tile passable, and type 0 units also may not overlap solid visible sprites of other
     * types.
     */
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
        if (!unit.walkMode)
            return true;
        // The covered tile range runs from the top-left corner to the right and bottom edges
        // inclusive.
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
        if (unit.type == 0) {
            for (int i = 0; i < visibleSprites.size(); i++) {
                Sprite other = (Sprite) visibleSprites
                        .elementAt(i);
                if (!other.removed && other.solid) {
                    if (other.type != 0
                            && Draw.intersects(dx, dy,
                                    unit.width, unit.height,
                                    other.x, other.y,
                                    other.width, other.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Cover screen with a centred press-any-key line near the bottom.
     */
    public void drawContinuePrompt(Graphics g) {
        Display2.clearScreen(g);
        if (coverImage != null)
            g.drawImage(coverImage, 0, 0, 0);
        Draw.drawBorderedString(g, "任意键继续...",
                (240 - font.stringWidth("任意键继续...")) >> 1,
                (320) - fontHeight - 10, 0xFFFFFF, 0,
                1, (byte) 2);
    }

    /**
     * Builds the main menu sized from its first label and moves to state 3.
     */
    public void showMainMenu() {
        int rowHeight = fontHeight + 5;
        mainMenu = new Menu(mainMenuItems, font
                .stringWidth(mainMenuItems[0]) + 50, rowHeight,
                mainMenuItems.length, font);
        sceneState = 3;
    }

    public void drawMenu(Graphics g) {
        if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, 0);
            Draw.fillAlphaRect(g, -2013265920, 0, 0, 240, 320);
        }
        if (mainMenu != null) {
            int tw = mainMenu.getWidth();
            int th = mainMenu.getHeight();
            drawFrame(g, (((240) - tw) >> 1) - 20,
                            (((320) - th) >> 1) - 10, tw + 40, th + 20, true);
            drawMenuPanel(g, mainMenu, ((240)
                            - mainMenu.getWidth()) / 2
                            , ((320)
                                    - mainMenu.getHeight()) / 2
                                    , (byte) 0);
        }
    }

    /**
     * Main menu: key 10 returns to the cover; fire or key 9 acts on the selection. Option 0 starts
     * a new game, 1 lists the save slots, 2 opens volume, 3 and 4 show text pages, 5 the promo
     * pages, 6 opens a linked page and quits.
     */
    public void handleMainMenu() {
        if (Display2.isKeyPressed(10, true)) {
            mainMenu = null;
            sceneState = 2;
            return;
        }
        if (mainMenu == null)
            return;
        mainMenu.handleInput();
        if (!isFirePressed() && !Display2.isKeyPressed(9, true)) {
            return;
        }
        switch (mainMenu.getSelected()) {
            case 0:
                activeTasks.removeAllElements();
                enterGame(-1);
                break;
            case 1:
                // Labels show the saved map name and time, or the empty label for unused slots.
                String[] labels = new String[3];
                for (int i = 0; i < 3; i++) {
                    if (slotSaved[i]) {
                        labels[i] = slotNames[i] + " ("
                                + slotDetails[i] + ")";
                    } else {
                        labels[i] = emptyLabel;
                    }
                }
                int rowHeight = fontHeight + 5;
                slotMenu = new Menu(labels, 220 - 30, rowHeight, 3, font);
                sceneState = 14;
                break;
            case 2:
                sceneState = 15;
                break;
            case 3:
                RollingCredits d = new RollingCredits(
                        "《游戏帮助》\n\n移动：方向键及2,4,6,8键\nNPC对话：确认键及5键\n菜单：左软键\n返回：右软键\n飞行：1键\n吸星大法：*键",
                        220, font, null, (byte) 1);
                pageText = d;
                d.setViewport(300, fontHeight, 2);
                sceneState = 16;
                break;
            case 4:
                d = new RollingCredits(
                        "《游戏关于》\n\n游戏名称：笑傲江湖\n游戏版本：V1.0.0\n\n内容提供商：\nSample Games\n示例开发组\n\n客服电话：000-00000000\n客服邮箱：support@studio.example",
                        220, font, null, (byte) 1);
                pageText = d;
                d.setViewport(300, fontHeight, 2);
                sceneState = 17;
                break;
            case 5:
                showPromoPage(0);
                break;
            case 6:
                // The target comes from an application property, not from code.
                DoMidlet.openUrl(DoMidlet.getProperty("Tj3Url"));
                quitGame();
                break;
        }
    }

    /**
     * Shows one promo page: an optional image from /mg/ and its text, sized to fit the space the
     * image leaves.
     */
    public void showPromoPage(int page) {
        promoIndex = page;
        try {
            // A missing image is only logged; the page then gets more text space.
            promoImage = Image
                    .createImage("/mg/mg" + promoIndex + ".png");
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        int viewHeight = (320)
            - fontHeight * 2 - 20;
        if (promoImage != null)
            viewHeight -= promoImage.getHeight() + 10;
        pageText = new RollingCredits(promoTexts[promoIndex],
                220, font, null, (byte) 1);
        pageText.setViewport(viewHeight, fontHeight, 2);
        sceneState = 33;
    }

    /**
     * Down or right goes to the next page and up or left to the previous, wrapping around; key 9
     * opens the page's property link and quits, and key 10 quits.
     */
    public void navigatePromoPage() {
        int oldIndex = promoIndex;
        if (isDownPressed() || isRightPressed()) {
            promoIndex++;
            if (promoIndex >= promoTexts.length)
                promoIndex = 0;
        } else {
            if (isUpPressed() || isLeftPressed()) {
                --promoIndex;
                if (promoIndex < 0)
                    promoIndex = promoTexts.length - 1;
            }
        }
        if (oldIndex != promoIndex)
            showPromoPage(promoIndex);
        if (Display2.isKeyPressed(9, true)) {
            DoMidlet.openUrl(DoMidlet
                    .getProperty("Tj" + (promoIndex + 1) + "Url"));
            quitGame();
        } else if (Display2.isKeyPressed(10, true)) {
            quitGame();
        }
    }

  /**
   * Draws the promo page: black frame, centred image, text above the two bottom lines, the page
   * counter, and labels for both soft keys.
   */
  public void drawPromoPage(Graphics g) {
    String count;

    drawFrame(g, 0, 0, 240, 320, false);
    if(promoImage !=null)
      Draw.drawImage(g, promoImage, 240 - promoImage.getWidth() >> 1, 10,0);

    // draw description
    if (pageText != null) {
      pageText.draw(g, 10, 320 - fontHeight * 2 -pageText.getHeight() - 5);
    }

    Display2.resetClip(g);
    Draw.drawString(g, "\u514d\u8d39\u4e0b\u8f7d", 10, 320 - fontHeight -5, 0xffff00, 0);
    String s="\u9000\u51fa";
    Draw.drawString(g,s ,240-font.stringWidth(s)-10 ,  320 - fontHeight -5, 0xffff00, 0);

     count="\uff08"+(promoIndex + 1)+"/"+promoTexts.length+"\uff09";
    Draw.drawString(g, count, 240-font.stringWidth(count)>>1, 320 - fontHeight *2-5, 0xffffff, 0,(byte) 1);
  }


  /**
   * Draws the bordered panel used by menus and dialogs: five nested outlines, then a fill, then
   * the corner image.
   */
  public static void drawFrame(Graphics g, int x, int y, int width,
                               int height, boolean bFill) {

    g.setColor(0x300);
    g.drawRect(x, y, width - 1, height - 1);
    g.drawRect(x + 2, y + 2, width - 5, height - 5);
    g.drawRect(x + 4, y + 4, width - 9, height - 9);

    g.setColor(0xE1E1CE);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);

    g.setColor(0x505F58);
    g.drawRect(x + 3, y + 3, width - 7, height - 7);

    // bFill gives a half-transparent fill so the scene shows through; otherwise the inside is
    // solid black.
    if (bFill) {
      Draw.fillAlphaRect(g, 0x88000000, x + 5, y + 5, width-10, height-10);
    } else {
      g.setColor(0);
      g.fillRect(x + 5, y + 5, width-10, height-10);
    }

    // one corner image, mirrored for the other three corners
    Draw.drawImage(g, cornerImage, x, y, 0);
    Draw.drawImage(g, cornerImage, x + width -cornerImage.getWidth(), y,
             2);
    Draw.drawImage(g, cornerImage, x, y + height -cornerImage.getHeight(),
             1);
    Draw.drawImage(g, cornerImage, x + width - cornerImage.getWidth(),
             y + height -cornerImage.getHeight(),
             3);
  }


  protected void paint(Graphics g) {
    Display2.resetClip(g);
    g.setFont(font);
    this.drawScene(g);
    g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0,
                 -50, 0);

  }


  /**
   * Draws the active scene, then the speech, skip image and message bar on top unless the game is
   * paused.
   */
  public void drawScene(Graphics g) {
    switch (sceneState) {
      case 0:
        if (this.splashImage != null) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, 240, 320);
          g.drawImage(  this.splashImage ,
              (240 - this.splashImage.getWidth()) / 2,
                       (320 - this.splashImage.getHeight()) / 2,
                       0);
        }
        break;
      case 1:
        this.drawMusicPrompt(g);
        break;
      case 2:
        this.drawContinuePrompt(g);
        break;
      case 3:
        this.drawMenu(g);
        break;
      case 4:
        {
          // Loading screen: message in the lower right, the player's sequence 7 animating beside
          // it (further left when flying), and the wrapped tip above.
          Display2.clearScreen(g, 0);
          // Draw the loading message
          String message="\u52a0\u8f7d\u4e2d...";
          int msgX = 240 - font.stringWidth(message) - 20;
          int msgY = 320 - fontHeight - 20;
          Draw.drawString(g, message, msgX, msgY, 0xFF, 0xFFFFFF, 1);

          // Draw loading animation
          if (this.player != null) {
            int animOffset = -30;
            if (this.player.flyMode) {
              animOffset = -60;
            }
            this.player.actionFile.drawSequenceWrapped(g, 7, Draw.frameCounter,
                                 msgX + animOffset,
                                 msgY + fontHeight - this.player.actionOffsetY, false);
          }

          Display2.resetClip(g);
          int y = msgY + fontHeight - 60;

          g.setColor(0xFFFFFF);
          // Tip lines are stacked upward so the last line ends 10 px above the animation.
          int textY = y - 10 - fontHeight * loadingLines.length;
          for (int i = 0; i < loadingLines.length; i++) {
            Draw.drawString(g, loadingLines[i],
                        240 - font.stringWidth(loadingLines[i]) >> 1,
                        textY + fontHeight * i, 0xFFFFFF, 0xFFFFFFFF);
          }
          break;
        }
      case 5:
        this.drawAll(g);
        break;
      case 6:
        this.drawAll(g);
        break;
      case 7:
        drawPortraitBar(g);
        break;
      case 8:
        gameMenu.paint(g);
        break;
      case 9:
        if (this.dialogReturnState ==5) {
          this.drawAll(g);
        }
        this.drawDialog(g);
        break;
      case 10:
        this.drawSlide(g);
        break;
      case 11:
        this.drawAll(g);
        break;
      case 12:
        this.drawTaskDialog(g);
        break;
      case 13:
        this.drawMessageBox(g);
        break;
      case 14:
        {
          if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, 0);
            Draw.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
          }
          if (slotMenu != null) {
            Display2.resetClip(g);
            int w = slotMenu.getWidth();
            int h = slotMenu.getHeight();
            int x = 240 - w >> 1;
            int y = 320 - h >> 1;
            drawFrame(g, x - 20, y - 10, w + 40, h + 20, true);
            Display2.resetClip(g);
            this.drawMenuPanel(g, slotMenu, x, y, (byte) 0);
          }
          break;
        }
      case 15:
        if (coverImage != null) {
          g.drawImage(coverImage, 0, 0, 0);
          Draw.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
        }
        this.drawVolumeBar(g, 1, 320 - (fontHeight + 20) >> 1);
        break;
      case 16:
      case 17:
        {
          if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, 0);
            Draw.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
          }
          drawFrame(g, 0, 0, 240, 320, true);
          if (pageText != null) {
            pageText.draw(g, 10, 10);
          }
          String back = "\u8fd4\u56de";
          Draw.drawString(g, back, 230 - font.stringWidth(back), 310 - fontHeight, 0xffffff, 0xffffffff);
          break;
        }
      case 18:
        {
          Display2.resetClip(g);
          g.setColor(0);
          g.fillRect(0,0,240, 320);
          g.setColor(0xffffff);
          String msg="\u6e38\u620f\u6682\u505c";
          g.drawString(msg, (240 - font.stringWidth(msg))/2,
                       160 -font.getHeight(), 0);
          if(Display2.isSoftKeySwapped()){
          	msg="\u6309\u53f3\u8f6f\u952e\u8fd4\u56de";
          	g.drawString(msg, (240 - font.stringWidth(msg))/2,160, 0);
          	g.drawString("\u8fd4\u56de",
          			240-font.stringWidth("\u8fd4\u56de")-5, 320-font.getHeight()-5,
          			Draw.defaultAnchor);
          }else{
          	msg="\u6309\u5de6\u8f6f\u952e\u8fd4\u56de";
          	g.drawString(msg, (240 - font.stringWidth(msg))/2,160, 0);
          	g.drawString("\u8fd4\u56de",
          			5, 320 - font.getHeight()-5,
          			Draw.defaultAnchor);
          }
          break;
        }
      case 19:
        {
          Display2.resetClip(g);
          Display2.clearScreen(g,0);
          g.setColor(0xffffff);
          String[] lines={
          				"\u662f\u5426\u9000\u51fa\uff1f"
          };

          int y=320-lines.length*fontHeight>>1;
          for(int i=0;i<lines.length;i++){
             	 g.drawString(lines[i],240 -font.stringWidth(lines[i])>>1
             			 ,y+fontHeight*i,Draw.defaultAnchor);
          }
          if(Display2.isSoftKeySwapped()){
          	g.drawString("\u5426", 5,320 - fontHeight -  5,
          			Draw.defaultAnchor);
          	g.drawString("\u662f",240-font.stringWidth("\u662f")-5,
          			320 - fontHeight-5,
          			Draw.defaultAnchor);
          }else{
          	g.drawString("\u662f", 5,320 - fontHeight -  5,
          			Draw.defaultAnchor);
          	g.drawString("\u5426",240-font.stringWidth("\u5426")-5,
          			320 - fontHeight-5,
          			Draw.defaultAnchor);
          }
          break;
        }
      case 20:
        battleScene.paint(g);
        break;
      case 21:
        this.paintAttackAnim(g);
        break;
      case 22:
        this.paintBetScreen(g);
        break;
      case 30:
        drawMenuScreen(g);
        break;
      case 32:
      case 35:
        this.drawAll(g);
        this.drawMessageBox(g);
        break;
      case 33:
        this.drawPromoPage(g);
        break;
      default:
        break;
    }

    if (sceneState != 18) {
      this.drawSpeech(g);
      drawSkipImage(g);
      // Draw message bar at the bottom of the screen
      this.drawMessageBar(g);
    }

  }

  /**
   * Appends a text with age 0; it is revealed later by updateFloatingTexts.
   */
  public void addFloatingText(String message) {
    this.floatingTexts.addElement(message);
    this.floatingTextAges.addElement(new Integer(0));
  }

  /**
   * Every 5 ticks one more queued text is revealed; revealed texts age one per tick and the oldest
   * is removed at age 25. With three texts queued they appear at ticks 0, 5 and 10 and start
   * leaving at about ticks 25, 30 and 35.
   */
  public void updateFloatingTexts() {
    if (floatingTexts == null) {
      return;
    }

    if (this.floatingTexts.isEmpty()) {
      this.shownFloatingTexts = 0;
      this.floatingTextTick = 0;
      return;
    } else {
      if (this.floatingTextTick % 5 == 0) {
        if (this.shownFloatingTexts < this.floatingTexts.size()) {
          ++this.shownFloatingTexts;
        }
      }

      if (this.shownFloatingTexts > 0) {
        if (((Integer) this.floatingTextAges.elementAt(0)).intValue() >= 25) {
          this.floatingTexts.removeElementAt(0);
          this.floatingTextAges.removeElementAt(0);
          --this.shownFloatingTexts;
        }

        for (int i = 0; i < this.shownFloatingTexts; ++i) {
          int n = ( (Integer) this.floatingTextAges.elementAt(i)).intValue();
          this.floatingTextAges.setElementAt(new Integer(n + 1), i);
        }
      }
      ++this.floatingTextTick;
    }
  }

/**
 * Revealed texts are stacked upward from y 270 so the list grows above a fixed bottom.
 */
public void drawFloatingTexts(Graphics g) {
      if(this.floatingTexts==null)
          return ;
      if(this.floatingTexts.isEmpty())
          return ;
      
      Display2.resetClip(g);

      int x=3;
      int y = 270 - fontHeight * this.shownFloatingTexts;

      for (int i = 0; i < this.shownFloatingTexts; ++i) {
          Draw.drawString(g, (String) this.floatingTexts.elementAt(i),
                            x, y + fontHeight * i, 0xFFFF00, 0);
      }
  }

  // Show speech bubble with text
  public void showSpeech(String text, byte style, int dir, byte align) {
    // A direction of 0 becomes 2, the same default the dialogs use.
    if(dir==0)
      dir=2;
    speechBlock = new RollingCredits(text, 220, font, defaultTextStyle, style);
    speechBlock.setViewport(speechHeight, fontHeight, dir);
    speechBlock.setMode(align);
    speechBlock.setSpeed(dir);
  }

  // Set background color for speech bubble
  public void setSpeechColor(int color, int transparency) {
    // A negative colour turns the bubble background off while the text stays.
    if(color<0){
      speechActive=false;
      return;
    }
    speechActive = true;
    // Percentages from 1 to 99 become alpha values, so 50 gives 127; anything else is fully
    // opaque.
    if (transparency > 0 && transparency < 100) {
      transparency = 255 * transparency / 100;
    } else {
      transparency = 255;
    }
    speechColor = color;
    speechAlpha = transparency;
  }

  public void hideSpeech() {
    speechBlock = null;
    speechActive=false;
  }

  public void updateSpeech() {
    if (speechBlock != null) {
      this.speechBlock.scrollStep();
    }
  }

  /**
   * Draws the speech band at the bottom of the screen, with the background only when a colour was
   * set.
   */
  public void drawSpeech(Graphics g) {
    if (speechBlock == null) {
      return;
    }
    Display2.resetClip(g);
    if (this.speechActive) {

      Draw.fillAlphaRect(g, speechAlpha << 24 | speechColor, 0,
          320 -speechHeight - speechPadding * 2,
                       240,
                       speechHeight + speechPadding * 2);
    }
    speechBlock.draw(g, 10, 320 -speechHeight  - speechPadding);
  }

  public void setPendingCommand(String s) {
    this.pendingCommand = s;
  }

  public void drawSkipImage(Graphics g) {
    if (this.pendingCommand == null) {
      return;
    }
    Draw.drawImage(g, skipImage, 240 -skipImage.getWidth() - 5,
                 320 -skipImage.getHeight() - 5,
                 0);
  }

  /**
   * Runs the pending skip script when key 10 is pressed: the runner is resumed first, then the new
   * script is queued and the speech and skip marker cleared.
   */
  public void submitCommand() {
    if (pendingCommand != null && Display2.isKeyPressed(10, true)) {
      if(scriptRunner!=null)
        scriptRunner.resume();
      this.setScriptName(pendingCommand);
      this.hideSpeech();
      this.setPendingCommand(null);
    }
  }


  /**
   * Opens the slide scene (state 10); slideMode 0 to 3 matches parseDirection's u, d, l, r.
   */
  public void startSlide(Image img, int speed,byte mode) {
    slideImage =img;
    slideSpeed =speed;
    slideMode =mode;
    slideTick = 0;
    sceneState = 10;
  }

  /**
   * Script form of startSlide; the runner stays paused until endSlide returns to map play.
   */
  public void startSlideFromImage(String name,int speed, byte mode){
      this.startSlide(Draw.loadImage(imageDir+name+imageExt),speed,mode);
      this.scriptRunner.pause();
  }

  public void advanceSlide(){
    if(slideImage!=null)
    slideTick++;
  }

  /**
   * Key 10 closes the slide, clears speech and resumes the paused runner.
   */
  public void endSlide(){
    if (Display2.isKeyPressed(10, true)) {
      slideImage =null;
      Display2.clearKeys();
      hideSpeech();
      sceneState = 5;
      autoSave();
    }
  }

  /**
   * Draws the slide above the speech band. An image that fits is centred; a larger one scrolls
   * after slideDelay frames by slideSpeed per frame until its far edge is reached.
   */
  public void drawSlide(Graphics g) {
    if(slideImage ==null)return;
    Display2.resetClip(g);
    Display2.clearScreen(g, 0);
    int bottomHeight=speechHeight + speechPadding * 2;

    // the image starts scrolling once slideDelay frames have passed
    int offset=0;
    if(slideTick>slideDelay )
      offset= (slideTick-slideDelay )*slideSpeed;
    int x=0,y=0;
    // Mode 0 scrolls up and 1 down. For example a 500 px image with a 120 px band starts at y 10
    // in mode 0 and stops at 320 - 120 - 500 = -300.
    if(slideMode==0|| slideMode==1){
      x = 240 - slideImage.getWidth() >> 1;
      if(slideImage.getHeight()<=320 -
           bottomHeight-slideTopMargin  ){
        y=(320 - bottomHeight-slideTopMargin - slideImage.getHeight() >> 1);
        y+=slideTopMargin;
      }else if(slideMode==0){
        y=slideTopMargin -offset;
        int min=320-bottomHeight-slideImage.getHeight();
        if(y<min)
          y=min;
       }else if(slideMode==1){
        y=320 -bottomHeight-slideImage.getHeight()+offset;
        if(y>slideTopMargin)
          y=slideTopMargin;
       }
    }else if(slideMode==2|| slideMode==3){
        y = 320 -bottomHeight-slideImage.getHeight() >> 1;
        if(slideImage.getWidth()<=240){
          x=240-slideImage.getWidth() >> 1;
        }else if(slideMode==2){
          x=-offset;
          if(x<(240-slideImage.getWidth())){
            x=240-slideImage.getWidth();
          }
        }else if(slideMode==3){
          x=240-slideImage.getWidth()+offset;
          if(x>0)
            x=0;
        }
      }
      // The clip keeps the image out of the top margin and the speech band.
      g.setClip(
          0,
          slideTopMargin,
          240,
                320-slideTopMargin-bottomHeight);

      // fade the image in
      offset=(slideTick)*2;
      // Alpha grows 2 per frame, so the image is fully opaque after 128 frames.
      if(offset<255){
        Draw.drawImageAlpha(g, slideImage, x, y, 0,offset);
      }else{
        Draw.drawImage(g, slideImage, x, y, 0);
      }

    Draw.drawImage(g, skipImage, 240 -skipImage.getWidth() - 5,
                 320 -skipImage.getHeight() - 5,
                 0);

  }

  /**
   * Builds one image by centring the numbered ball on the ball background, shows it as a still
   * slide with optional speech, and pauses the runner.
   */
  public void showBall(int ball,String text){
      if(text!=null)
        showSpeech(text,(byte) 1,
                     0,(byte)0);
          Image bg=Draw.loadImage(imageDir+"ballbg"+imageExt);
      Image out=Image.createImage(bg.getWidth(),bg.getHeight());
      Graphics g=out.getGraphics();
      g.drawImage(bg,0,0,Draw.defaultAnchor);
      Image ballImg = Draw.loadImage(imageDir+"ball" + ball + imageExt);
      g.drawImage(ballImg,bg.getWidth()-ballImg.getWidth()>>1,bg.getHeight()-ballImg.getHeight()
                                         >>1,Draw.defaultAnchor);
      startSlide(out,0,(byte)0);
      scriptRunner.pause();
    }


  /**
   * Task offer: the text panel is centred with the choice menu 25 px below it.
   */
  public void drawTaskDialog(Graphics g) {
    drawAll(g);

    if (taskText == null) {
      return;
    }
    int rectWidth = taskText.getWidth();
    int rectHeight = taskText.getHeight();

    int x = 240 -rectWidth >> 1;
    int y = (320 - rectHeight - taskMenu.getHeight()) / 2;

    drawFrame(g, x - 10, y - 10,
              rectWidth + 20,
                       rectHeight + 20, true);

    Display2.resetClip(g);
    taskText.draw(g, x, y);

    if (taskMenu != null) {
      Display2.resetClip(g);
      int w = taskMenu.getWidth();
      int h = taskMenu.getHeight();
      x = 240 - w >> 1;
      y += rectHeight + 5 * 5;
      drawFrame(g, x - 20,
                   y - 10, w + 40,
                             h + 20, true);
      this.drawMenuPanel(g, taskMenu, x, y, (byte) 0);
    }
  }

  /**
   * Choice box: with text the menu goes below it; without text the menu is drawn at y 80.
   */
  public void drawMessageBox(Graphics g) {
    int y=80;
    if (messageText != null) {
      Display2.resetClip(g);
      int rectWidth = messageText.getWidth();
      int rectHeight = messageText.getHeight();

      int x = 240 -rectWidth >> 1;
      int textY = (320 - rectHeight - confirmMenu.getHeight()) / 2;

      // the menu goes below the text
      y = textY + rectHeight + 5 * 5;
      drawFrame(g, x - 10, textY - 10,
                rectWidth + 20,
                       rectHeight + 20, true);
      Display2.resetClip(g);
      messageText.draw(g, x, textY);
    }
    if (confirmMenu != null) {
      Display2.resetClip(g);
      int w = confirmMenu.getWidth();
      int h = confirmMenu.getHeight();
      int x = 240 - w >> 1;
      drawFrame(g, x - 20,
                y - 10, w + 40,
                          h + 20, true);
      this.drawMenuPanel(g, confirmMenu, x, y, (byte) 0);
    }
    if (cancelAllowed) {
    }
  }

  /**
   * Draws the current notice on a dark strip near the bottom, moving left 8 px per frame from the
   * right edge.
   */
  public void drawMessageBar(Graphics g) {
    if (!this.messageScrolling) {
      return;
    }

    Display2.resetClip(g);
    int y=320 -fontHeight -10;

    Draw.fillAlphaRect(g, 0x88000000, 0, y - 2,240,
                 fontHeight + 4);
    Draw.drawString(g, (String) this.messageList.firstElement(),
                 240 -8 * this.messageScrollOffset, y,0xffffff, 0xffffffff);
  }

  /**
   * Mode 1 fills the screen and starts text at y 25; mode 0 centres a box around the text, made
   * taller when the footer arrow is shown.
   */
  public void drawDialog(Graphics g) {
    if (this.currentMessage != null) {
      int y = 0;
      int textX = 10;
      Display2.resetClip(g);
      if (this.dialogMode == 1) {
        y = 25;
        drawFrame(g, 0, 0,240,
                     320, true);
        this.currentMessage.draw(g, textX, y);
      } else if (this.dialogMode == 0) {
        y = (320 -this.currentMessage.getHeight()) / 2 - 10;
        int height=this.currentMessage.getHeight() + 20;
        if(hasFooterImage)
          height+=arrowImage.getHeight();
        drawFrame(g, 0  , y - 10,
                  240,
                  height, true);
        this.currentMessage.draw(g, textX, y);
      }
      if(hasFooterImage){
        Draw.drawImage(g,arrowImage,
                     240 - arrowImage.getWidth() >> 1,
                         y + this.currentMessage.getHeight() + 5 ,
               0);
    }
  }

  }

  ///////////////////////////////////////////portrait////////////////////////////////

  public void drawPortraitBar(Graphics g) {
    // Portrait dialog: the map behind a bottom bar holding the speaker's name and two text lines,
    // with the face image standing on top of the bar.
    drawAll(g);

    int height = (fontHeight * 3) + 10;
    int y = 320 -height;
    drawFrame(g, 0, y,240, height, true);

    if (this.faceImage != null) {
      if (faceLeft) {
        Draw.drawImage(g, faceImage, 0, y -faceImage.getHeight(),
                     2);
      } else {
        Draw.drawImage(g, faceImage,
                     240 - this.faceImage.getWidth(),
                     y - faceImage.getHeight(), 0);

      }
    }
    Display2.resetClip(g);
    int deltaY = 5;
    Draw.drawString(g, this.dialogSpeaker, 10, y + deltaY, 0xffffff, 0xff,
                 (byte) 1);
    Display2.resetClip(g);
    int textY = y + fontHeight + deltaY;

    if (this.dialogText != null) {
      // At most two lines show per page, fewer on the last page.
      int lineCount = Math.min(2,
                               this.dialogText.getLineCount() - this.listOffset);
      for (int i = 0; i < lineCount; ++i) {
        this.dialogText.drawLine(g, this.listOffset + i, 10,
                          textY + fontHeight * i);
      }
    }
  }

  ///////////////////////////////////////////////Image fading////////////////////////////////
  public void setFade(int color, int transparency) {
    // A negative colour removes the tint; the transparency percent maps to alpha like
    // setSpeechColor.
    if (color < 0) {
      this.fadeActive = false;
      return;
    } else {
      this.fadeActive = true;
      if (transparency > 0 && transparency < 100) {
        transparency = 255 * transparency / 100;
      } else {
        transparency = 255;
      }
      this.fadeColor = color;
      this.fadeAlpha = transparency;
    }
  }

  /**
   * A negative first colour or time turns flashing off. An alternate colour below 0 means flashing
   * with one colour only.
   */
  public void setFlash(int colorA, int colorB, int transparency,
                       int time) {
    if (colorA < 0 || time < 0) {
      this.flashActive = false;
      return;
    } else {
      this.flashColor = colorA;
      this.flashAltColor = colorB;
      if (transparency > 0 && transparency < 100) {
        transparency = 255 * transparency / 100;
      } else {
        transparency = 255;
      }
      this.flashAlpha = transparency;
      this.flashDuration = time;
      this.flashTick = 0;
      this.flashActive = true;
    }
  }

  /**
   * A negative top turns the bars off; duration 0 shows them at full size at once.
   */
  public void setLetterbox(int top, int bottom, int duration, byte orientation,
                       byte mode) {
    if (top < 0) {
      this.letterboxActive = false;
      return;
    } else {
      this.letterboxTop = top;
      this.letterboxBottom = bottom;
      this.letterboxOrientation = orientation;
      this.letterboxMode = mode;
      this.letterboxDuration = duration;
      letterboxTick = 0;
      letterboxActive = true;
    }
  }

  /**
   * Turns the bars off and, for a positive duration, shrinks them from their last sizes to
   * nothing.
   */
  public void closeLetterbox(int duration) {
    this.letterboxActive =false;
    if (duration <= 0) {
      letterboxClosing = false;
      return;
    }
    closeDuration = duration;
    closeTick = 0;
    letterboxClosing = true;
  }

  /**
   * Switches off every screen effect, as enterMap does for each new map.
   */
  public void clearEffects() {
    fadeActive = false;
    flashActive = false;
    letterboxActive = false;
    letterboxClosing =false;
  }

  ////////////////////////////////////////////////Screen shake////////////////////////////
  public void startShake(int duration, int amplitude, byte axis) {
    // A negative duration stops shaking; 0 shakes until stopped.
    if (duration < 0) {
      this.shaking = false;
      return;
    } else {
      shakeDuration = duration;
      shakeAmplitude = amplitude;
      shakeAxis = axis;
      this.shakeTick = 0;
      shaking = true;
      return;
    }
  }

	/**
	 * Called from drawAll each frame. Axis 0 shakes sideways, 1 up and down, any other value both
	 * ways.
	 */
	public void updateShake() {
		if (shaking) {
			if (shakeDuration > 0 && shakeTick >= shakeDuration) {
				shaking = false;
			}
			shakeTick++;
		}
		if (shaking) {
			if (shakeAxis == 0) {
				// Odd ticks give +amplitude and even ticks -amplitude, so an amplitude of 3 moves
				// the view by 6 px each frame.
				shakeOffsetX = (-1 + (shakeTick & 1) * 2) * shakeAmplitude;
				shakeOffsetY = 0;
			} else if (shakeAxis == 1) {
				shakeOffsetX = 0;
				shakeOffsetY = (-1 + (shakeTick & 1) * 2) * shakeAmplitude;
			} else {
				shakeOffsetX = (-1 + (shakeTick & 1) * 2) * shakeAmplitude;
				shakeOffsetY = (-1 + (shakeTick & 1) * 2) * shakeAmplitude;
			}
		} else {
			shakeOffsetX = 0;
			shakeOffsetY = 0;
		}
		cameraX += shakeOffsetX;
		cameraY += shakeOffsetY;
		map.setView(cameraX, cameraY);
	}

	/**
	 * Draws the map scene and its screen effects: back layer, depth-sorted sprites, front layer, a
	 * flying player above everything, then weather, floating texts, the title overlay in map play,
	 * fade, flash and letterbox.
	 */
	public void drawAll(Graphics g) {
		// A fully opaque fade would hide the map, so the map is skipped.
		if (!fadeActive || fadeAlpha < 255) {
			if (map == null) {
				return;
			}
			savedCameraX = cameraX;
			savedCameraY = cameraY;
			updateShake();
			map.drawBack(g, 0, 0);
			drawSprites(g);
			map.drawFront(g, 0, 0);
			if (player.flyMode) {
				player.draw(g, cameraX, cameraY, 0, 0);
			}
			cameraX = savedCameraX;
			cameraY = savedCameraY;
		}

		Weather.draw(g);

		drawFloatingTexts(g);

		if (sceneState == 5) {
			drawTitleOverlay(g);
		}

		Display2.resetClip(g);
		if (fadeActive) {
			Draw.fillAlphaRect(g, fadeAlpha << 24 | fadeColor, 0, 0, 240, 320);
		}
		if (flashActive) {
			// Flashing ends after flashDuration frames; 0 means it never ends by itself.
			if (flashDuration > 0 && flashTick >= flashDuration) {
				flashActive = false;
			}
			flashTick++;
		}
		if (flashActive) {
			// With one colour the screen flashes every second frame; with two, colour A shows at
			// tick 0 of every four and colour B at tick 2.
			if (flashAltColor < 0) {
				if ((flashTick & 1) == 0) {
					Draw.fillAlphaRect(g, flashAlpha << 24 | flashColor, 0, 0,
							240, 320);
				}
			} else if ((flashTick & 3) == 0) {
				Draw.fillAlphaRect(g, flashAlpha << 24 | flashColor, 0, 0, 240, 320);
			} else if ((flashTick & 3) == 2) {
				Draw.fillAlphaRect(g, flashAlpha << 24 | flashAltColor, 0, 0, 240, 320);
			}
		}

		if (letterboxActive) {
			int top = letterboxTop;
			int bottom = letterboxBottom;
			if (letterboxDuration > 0) {
				if (letterboxTick < letterboxDuration) {
					// Mode 0 grows both bars from zero to full size over the duration.
					if (letterboxMode == 0) {
						top = letterboxTop * letterboxTick / letterboxDuration;
						bottom = letterboxBottom * letterboxTick / letterboxDuration;
					} else {
						// The other mode starts with the bars meeting in the middle and opens them
						// to their final size. With top and bottom 40 the gap is 120, so each bar
						// starts at 160 and shrinks to 40.
						int gap = 0;
						if (letterboxOrientation == 0) {
							gap = 320 - letterboxTop - letterboxBottom >> 1;
						} else if (letterboxOrientation == 1) {
							gap = 240 - letterboxTop - letterboxBottom >> 1;
						}
						int covered = gap * letterboxTick / letterboxDuration;
						top = letterboxTop + (gap - covered);
						bottom = letterboxBottom + (gap - covered);
					}
				}
				letterboxTick++;
			}
			g.setColor(0);
			if (letterboxOrientation == 0) {
				g.fillRect(0, 0, 240, top);
				g.fillRect(0, 320 - bottom, 240, bottom);
			} else if (letterboxOrientation == 1) {
				g.fillRect(0, 0, top, 320);
				g.fillRect(240 - bottom, 0, bottom, 320);
			}
		}
		// Bars shrink linearly to nothing over closeDuration frames, then closing stops.
		if (letterboxClosing && closeDuration > 0) {
			if (closeTick < closeDuration) {
				int top = letterboxTop - letterboxTop * closeTick / closeDuration;
				int bottom = letterboxBottom - letterboxBottom * closeTick / closeDuration;

				g.setColor(0);
				if (letterboxOrientation == 0) {
					g.fillRect(0, 0, 240, top);
					g.fillRect(0, 320 - bottom, 240, bottom);
				} else if (letterboxOrientation == 1) {
					g.fillRect(0, 0, top, 320);
					g.fillRect(240 - bottom, 0, bottom, 320);
				}
			} else {
				letterboxClosing = false;
			}
			closeTick++;
		}
	}

	// sorts the units by depth (y + height) while drawing them
	public void drawSprites(Graphics g) {
		if (visibleSprites.isEmpty()) {
			return;
		}
		Sprite sprite = null;
		int count = visibleSprites.size();
		for (int i = 0; i < count; i++) {
			sprite = (Sprite) visibleSprites.elementAt(i);
			if (sprite == null) {
				continue;
			}
			// A selection sort on the bottom edge (y + height) runs while drawing, so sprites
			// lower on screen are drawn later and cover those behind.
			int minDepth = sprite.y + sprite.height;
			int minIndex = i;
			Sprite other;
			int depth;
			if (i < count - 1) {
				other = null;
				for (int j = i + 1; j < count; j++) {
					other = (Sprite) visibleSprites.elementAt(j);
					if (other == null) {
						continue;
					}
					depth = other.y + other.height;
					if (depth < minDepth) {
						minDepth = depth;
						minIndex = j;
					}
				}
				if (minIndex != i) {
					other = (Sprite) visibleSprites.elementAt(minIndex);
					visibleSprites.setElementAt(other, i);
					visibleSprites.setElementAt(sprite, minIndex);
				}
			}
			sprite = (Sprite) visibleSprites.elementAt(i);
			// While flying, type 0 sprites are skipped because drawAll draws the flying player
			// above the front layer.
			if (!player.flyMode || sprite.type != 0) {
				sprite.draw(g, cameraX, cameraY, 0, 0);
			}
		}
	}

	public void drawTitleOverlay(Graphics g) {
		Display2.resetClip(g);

		int step = 2;
		int margin = 5;
		// The slide takes (fontHeight + 5) / 2 frames; with a 15 px font that is 10 frames from y
		// -13 to 5, a hold until frame 50, and then 10 frames moving up before it is hidden.
		int slideFrames = (fontHeight + margin) / step;
		int textY = 0;
		int showText = 1;
		titleTick++;
		// slide the title in, hold it, then slide it out again
		if (titleTick <= slideFrames) {
			textY = -fontHeight + step * titleTick;
		} else if (titleTick > 50) {
			if (titleTick > 50 + slideFrames) {
				showText = 0;
			} else {
				textY = margin - step * (titleTick - 50);
			}
		} else {
			textY = margin;
		}
		if (showText != 0) {
			Draw.drawString(g, mapTitle, 5, textY, 0xFFFFFF, 0, (byte) 2);
		}
		// With the skill learned, a badge shows its state: frame 1 of the empty image with
		// bonusFlag, frame badgeCount of the 7 px wide digit strip while uses remain, otherwise
		// frame 0 of the empty image.
		if (absorbEnabled) {
			int badgeX = 65;
			int badgeY = 304;
			Draw.drawImage(g, badgeImage, badgeX, badgeY, 0);
			badgeX = badgeX + badgeImage.getWidth() + 2;

			if (bonusFlag) {
				Draw.drawSprite(g, badgeEmptyImage, 1,
						badgeEmptyImage.getWidth() >> 1, badgeEmptyImage.getHeight(), 0,
						badgeX, badgeY);
			} else if (badgeCount > 0) {
				Draw.drawSprite(g, badgeCountImage, badgeCount, 7,
						badgeCountImage.getHeight(), 0, badgeX, badgeY
								+ (badgeImage.getHeight() - badgeCountImage.getHeight())
								/ 2);
			} else {
				Draw.drawSprite(g, badgeEmptyImage, 0,
						badgeEmptyImage.getWidth() >> 1, badgeEmptyImage.getHeight(), 0,
						badgeX, badgeY);
			}
		}
		// Both bottom corners get a button image with frame 0 or 1 of the menu label sprite.
		int barY = 320 - anniuImage.getHeight();
		Draw.drawImage(g, anniuImage, 0, barY, 0);

		Draw.drawSprite(g, caidanImage, 0, caidanImage.getWidth() >> 1,
				caidanImage.getHeight(), 0, 4, barY + 3);

		Draw.drawImage(g, anniuImage, 240 - anniuImage.getWidth(), barY, 0);

		Draw.drawSprite(g, caidanImage, 1, caidanImage.getWidth() >> 1,
				caidanImage.getHeight(), 0,
				240 - anniuImage.getWidth() + 4, barY + 3);
	}

	/**
	 * Key events only record state in Display2; the game thread reads it on its next frame.
	 */
	protected void keyPressed(int keyCode) {
		Display2.handleKeyPressed(keyCode);
		Display2.flushKeys();
	}

	protected void keyReleased(int keyCode) {
		Display2.handleKeyReleased(keyCode);
	}

	/**
	 * Each direction or fire check accepts either of two key codes, so two keys lead to each
	 * action.
	 */
	public static boolean isFirePressed() {
		return !(!Display2.isKeyPressed(4, true) && !Display2.isKeyPressed(16, true));
	}

	public static boolean isUpPressed() {
		return !(!Display2.isKeyPressed(0, true) && !Display2.isKeyPressed(13, true));
	}

	public static boolean isDownPressed() {
		return !(!Display2.isKeyPressed(1, true) && !Display2.isKeyPressed(19, true));
	}

	public static boolean isLeftPressed() {
		return !(!Display2.isKeyPressed(2, true) && !Display2.isKeyPressed(15, true));
	}

	public static boolean isRightPressed() {
		return !(!Display2.isKeyPressed(3, true) && !Display2.isKeyPressed(17, true));
	}

	/**
	 * Called when the canvas is hidden: music stops and the game pauses, keeping the first saved
	 * scene if this is called again while paused.
	 */
	public void hideNotify() {
		stopMusic();
		if (sceneState != 18) {
			pausedSceneState = sceneState;
		}
		sceneState = 18;
	}

	/**
	 * Rows split on ';' and values on ','. The grid is indexed [column][row], so "1,50;2,30" gives
	 * grid[0] = {1, 2} and grid[1] = {50, 30}; every row must have at least as many values as the
	 * first.
	 */
	public short[][] parseShortGrid(String line) {
		String[] rows = Draw.splitString(line, ';');
		String[] columns = Draw.splitString(rows[0], ',');
		short[][] grid = new short[columns.length][rows.length];
		for (int row = 0; row < rows.length; row++) {
			String[] values = Draw.splitString(rows[row], ',');
			for (int col = 0; col < values.length; col++) {
				grid[col][row] = Short.parseShort(values[col]);
			}
		}
		return grid;
	}

	public short[] parseShortArray(String line) {
		String[] values = Draw.splitString(line, ',');
		short[] shorts = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			shorts[i] = Short.parseShort(values[i]);
		}
		return shorts;
	}

	public byte[] parseByteArray(String line) {
		String[] values = Draw.splitString(line, ',');
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = Byte.parseByte(values[i]);
		}
		return bytes;
	}

	/**
	 * Reads role definitions: a count, then one fixed-order record per role. A read error is
	 * logged and leaves the array partly filled.
	 */
	public void loadActorDefs(String resourcePath) {
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(resourcePath);
			dataInputStream = new DataInputStream(inputStream);

			int count = dataInputStream.readInt();
			actorDefs = new ActorDef[count];

			for (int i = 0; i < count; i++) {
				actorDefs[i] = new ActorDef();
				actorDefs[i].id = dataInputStream.readShort();
				actorDefs[i].name = dataInputStream.readUTF();
				actorDefs[i].actionFile = dataInputStream.readUTF();
				actorDefs[i].actionNames = Draw.splitString(dataInputStream.readUTF(), ';');
				actorDefs[i].battleFile = dataInputStream.readUTF();
				actorDefs[i].battleNames = Draw.splitString(dataInputStream.readUTF(), ';');
				actorDefs[i].portraitIndex = dataInputStream.readByte();
				actorDefs[i].hp = dataInputStream.readShort();
				actorDefs[i].mp = dataInputStream.readShort();
				actorDefs[i].minAttack = dataInputStream.readShort();
				actorDefs[i].maxAttack = dataInputStream.readShort();
				actorDefs[i].defense = dataInputStream.readShort();
				actorDefs[i].weaponType = dataInputStream.readByte();
				actorDefs[i].armorType = dataInputStream.readByte();
				actorDefs[i].exp = dataInputStream.readShort();
				actorDefs[i].hpGrowth = dataInputStream.readByte();
				actorDefs[i].mpGrowth = dataInputStream.readByte();
				actorDefs[i].attackGrowth = dataInputStream.readByte();
				actorDefs[i].defenseGrowth = dataInputStream.readByte();
				actorDefs[i].stance = dataInputStream.readByte();

				// the last ';' part is not read
				String[] levelRows = Draw.splitString(dataInputStream.readUTF(),
						';');
				// Row j holds the skill ids of level step j.
				actorDefs[i].levelSkillIds = new short[levelRows.length - 1][];
				for (int j = 0; j < levelRows.length - 1; j++) {
					actorDefs[i].levelSkillIds[j] = parseShortArray(levelRows[j]);
				}

			}
		} catch (Exception e) {
			Draw.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
		}
	}


	public void loadNpcTemplates(String resourcePath) {
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(resourcePath);
			dataInputStream = new DataInputStream(inputStream);

			int count = dataInputStream.readInt();
			npcTemplates = new SkillTemplate[count];
			for (int i = 0; i < npcTemplates.length; i++) {
				npcTemplates[i] = new SkillTemplate();

				npcTemplates[i].id = dataInputStream.readShort();
				npcTemplates[i].name = dataInputStream.readUTF();
				npcTemplates[i].actionFile = dataInputStream.readUTF();
				npcTemplates[i].actionNames = Draw.splitString(dataInputStream.readUTF(), ';');
				npcTemplates[i].rarity = dataInputStream.readByte();
				npcTemplates[i].kind = dataInputStream.readByte();

			}
		} catch (Exception e) {
			Draw.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
		}
	}

	/**
	 * Reads enemy definitions in the same count-then-records form.
	 */
	public void loadMonsterDefs(String resourcePath) {
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(resourcePath);
			dataInputStream = new DataInputStream(inputStream);

			int count = dataInputStream.readInt();
			enemyTemplates = new ItemData[count];
			for (int i = 0; i < enemyTemplates.length; i++) {
				enemyTemplates[i] = new ItemData();

				enemyTemplates[i].id = dataInputStream.readShort();
				// The name field is read but not kept.
				dataInputStream.readUTF();
				enemyTemplates[i].actionFile = dataInputStream.readUTF();
				enemyTemplates[i].actionNames = Draw.splitString(dataInputStream.readUTF(), ';');
				enemyTemplates[i].hp = dataInputStream.readShort();
				enemyTemplates[i].hpGrowth = dataInputStream.readShort();
				enemyTemplates[i].minAttack = dataInputStream.readShort();
				enemyTemplates[i].maxAttack = dataInputStream.readShort();
				enemyTemplates[i].attackGrowth = dataInputStream.readShort();
				enemyTemplates[i].defense = dataInputStream.readShort();
				enemyTemplates[i].defenseGrowth = dataInputStream.readShort();
				enemyTemplates[i].dodgeChance = dataInputStream.readByte();
				enemyTemplates[i].critChance = dataInputStream.readByte();
				enemyTemplates[i].rarity = dataInputStream.readByte();
				enemyTemplates[i].elem = dataInputStream.readByte();
				enemyTemplates[i].stance = dataInputStream.readByte();
				enemyTemplates[i].skillChance = dataInputStream.readByte();

				// each ';' part holds a pair "first,second"
				String[] pairs = Draw.splitString(dataInputStream.readUTF(),
						';');
				enemyTemplates[i].skillIds = new byte[pairs.length];
				enemyTemplates[i].skillWeights = new byte[pairs.length];
				for (int j = 0; j < pairs.length; j++) {
					// Each pair is parsed twice, once for the skill id and once for its weight.
					enemyTemplates[i].skillIds[j] = parseByteArray(pairs[j])[0];
					enemyTemplates[i].skillWeights[j] = parseByteArray(pairs[j])[1];
				}

				enemyTemplates[i].attackMultiplier = dataInputStream.readByte();
				// A flag byte of 1 marks an enemy that does not scale with level.
				if (dataInputStream.readByte() == 1) {
					enemyTemplates[i].noLevelScale = true;
				} else {
					enemyTemplates[i].noLevelScale = false;
				}
			}
		} catch (Exception e) {
			Draw.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
		}
	}

	/**
	 * Reads skill definitions; the trailing text field of each record is read but not kept.
	 */
	public void loadSkillDefs(String resourcePath) {
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(resourcePath);
			dataInputStream = new DataInputStream(inputStream);

			int count = dataInputStream.readInt();
			skillDefs = new SkillDef[count];
			for (int i = 0; i < skillDefs.length; i++) {
				skillDefs[i] = new SkillDef();

				skillDefs[i].id = dataInputStream.readShort();
				skillDefs[i].name = dataInputStream.readUTF();
				skillDefs[i].actionFile = dataInputStream.readUTF();
				skillDefs[i].actionNames = Draw.splitString(dataInputStream.readUTF(), ';');
				skillDefs[i].rarity = dataInputStream.readByte();
				skillDefs[i].kind = dataInputStream.readByte();
				skillDefs[i].damagePercent = dataInputStream.readShort();
				skillDefs[i].spiritCost = dataInputStream.readShort();
				skillDefs[i].poisonFlag = dataInputStream.readByte();
				skillDefs[i].stunFlag = dataInputStream.readByte();
				skillDefs[i].curePoisonFlag = dataInputStream.readByte();
				skillDefs[i].cureStunFlag = dataInputStream.readByte();
				skillDefs[i].attackBuffFlag = dataInputStream.readByte();
				skillDefs[i].attackBoost = dataInputStream.readShort();
				skillDefs[i].defenseBuffFlag = dataInputStream.readByte();
				skillDefs[i].defenseBoost = dataInputStream.readShort();
				skillDefs[i].chancePercent = dataInputStream.readByte();
				skillDefs[i].turns = dataInputStream.readByte();
				skillDefs[i].healAmount = dataInputStream.readInt();
				skillDefs[i].healPercent = dataInputStream.readByte();
				skillDefs[i].hitCount = dataInputStream.readByte();
				dataInputStream.readUTF();
			}
		} catch (Exception e) {
			Draw.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Draw.logError(e);
			}
		}
	}

   /**
    * Reads item definitions; each of the three flag bytes means true for any non-zero value.
    */
   public void loadItemTemplates(String fname) {
      InputStream in = null;
      DataInputStream din = null;

      try {
         in = this.getClass().getResourceAsStream(fname);
         din = new DataInputStream(in);
         int count = din.readInt();
         itemTemplates = new NpcTemplate[count];

         for(int i = 0; i < count; ++i) {
            itemTemplates[i] = new NpcTemplate();
            itemTemplates[i].id = din.readShort();
            itemTemplates[i].name = din.readUTF();
            itemTemplates[i].type = din.readByte();
            itemTemplates[i].price = din.readShort();
            itemTemplates[i].shopCategory = din.readByte();
            itemTemplates[i].healAmount = din.readShort();
            itemTemplates[i].mpAmount = din.readShort();
            itemTemplates[i].maxHpBonus = din.readShort();
            itemTemplates[i].healPercent = din.readByte();
            itemTemplates[i].maxMpBonus = din.readShort();
            itemTemplates[i].mpPercent = din.readByte();
            itemTemplates[i].attackBonus = din.readByte();
            itemTemplates[i].defenseBonus = din.readByte();
            if (din.readByte() == 0) {
               itemTemplates[i].revive = false;
            } else {
               itemTemplates[i].revive = true;
            }

            if (din.readByte() == 0) {
               itemTemplates[i].clearStun = false;
            } else {
               itemTemplates[i].clearStun = true;
            }

            if (din.readByte() == 0) {
               itemTemplates[i].clearPoison = false;
            } else {
               itemTemplates[i].clearPoison = true;
            }

            itemTemplates[i].icon = din.readByte();
            itemTemplates[i].description = din.readUTF();
         }
      } catch (Exception readError) {
         Draw.logError(readError);
      } finally {
         try {
            if (din != null) {
               din.close();
               din = null;
            }
         } catch (Exception closeError) {
            Draw.logError(closeError);
         }

         try {
            if (in != null) {
               in.close();
               in = null;
            }
         } catch (Exception closeError) {
            Draw.logError(closeError);
         }

      }

   }

   /**
    * Reads gear definitions and sets each piece's equipment slot from its type.
    */
   public void loadGearTemplates(String fname) {
      InputStream in = null;
      DataInputStream din = null;

      try {
         in = this.getClass().getResourceAsStream(fname);
         din = new DataInputStream(in);
         int count = din.readInt();
         gearTemplates = new ItemInfo[count];

         for(int i = 0; i < count; ++i) {
            gearTemplates[i] = new ItemInfo();
            gearTemplates[i].id = din.readShort();
            gearTemplates[i].name = din.readUTF();
            gearTemplates[i].type = din.readByte();
            gearTemplates[i].requiredLevel = din.readByte();
            gearTemplates[i].price = din.readShort();
            gearTemplates[i].shopCategory = din.readByte();
            gearTemplates[i].attack = din.readShort();
            gearTemplates[i].minAttackBonus = din.readShort();
            gearTemplates[i].maxAttackBonus = din.readShort();
            gearTemplates[i].defenseBonus = din.readShort();
            gearTemplates[i].dodgeBonus = din.readByte();
            gearTemplates[i].critBonus = din.readByte();
            gearTemplates[i].range = din.readByte();
            gearTemplates[i].flags = din.readByte();
            gearTemplates[i].maxHpBonus = din.readShort();
            gearTemplates[i].maxMpBonus = din.readShort();
            gearTemplates[i].icon = din.readByte();
            gearTemplates[i].description = din.readUTF();
            // Types 7, 5 and 6 go to slots 2, 3 and 4, and any other type to slot 1.
            gearTemplates[i].slotIndex = (byte) (gearTemplates[i].type == 7 ? 2 : gearTemplates[i].type == 5 ? 3 : gearTemplates[i].type == 6 ? 4 : 1);
            // A type that any role uses as its weapon type goes to slot 0 instead; this needs
            // actorDefs loaded first.
            for(int j = 0; j < actorDefs.length; ++j) {
               if (actorDefs[j].weaponType == gearTemplates[i].type) {
                  gearTemplates[i].slotIndex = 0;
               }
            }
         }
      } catch (Exception readError) {
         Draw.logError(readError);
      } finally {
         try {
            if (din != null) {
               din.close();
               din = null;
            }
         } catch (Exception closeError) {
            Draw.logError(closeError);
         }

         try {
            if (in != null) {
               in.close();
               in = null;
            }
         } catch (Exception closeError) {
            Draw.logError(closeError);
         }

      }

   }

   /**
    * Reads drop tables; each of the two grids lists id and chance pairs, for example "3,20;5,10"
    * gives ids {3, 5} and chances {20, 10}.
    */
   public void loadDropTables(String fname) {
      InputStream in = null;
      DataInputStream din = null;

      try {
         in = this.getClass().getResourceAsStream(fname);
         din = new DataInputStream(in);
         int count = din.readInt();
         dropTables = new FrameData[count];

         for(int i = 0; i < count; ++i) {
            dropTables[i] = new FrameData();
            dropTables[i].id = din.readShort();
            dropTables[i].expBase = din.readInt();
            dropTables[i].expRange = din.readByte();
            dropTables[i].goldBase = din.readShort();
            dropTables[i].goldRange = din.readByte();
            short[][] grid = this.parseShortGrid(din.readUTF());
            dropTables[i].itemIds = grid[0];
            dropTables[i].itemChances = grid[1];
            short[][] secondGrid = this.parseShortGrid(din.readUTF());
            dropTables[i].gearIds = secondGrid[0];
            dropTables[i].gearChances = secondGrid[1];
         }
      } catch (Exception readError) {
         Draw.logError(readError);
      } finally {
         try {
            if (din != null) {
               din.close();
               din = null;
            }
         } catch (Exception closeError) {
            Draw.logError(closeError);
         }

         try {
            if (in != null) {
               in.close();
               in = null;
            }
         } catch (Exception closeError) {
            Draw.logError(closeError);
         }

      }

   }

   /**
    * Reads task definitions; three grids each give two per-level arrays.
    */
   public void loadTaskTemplates(String fname) {
      try {
         InputStream in = this.getClass().getResourceAsStream(fname);
         DataInputStream din = new DataInputStream(in);
         int count = din.readInt();
         taskTemplates = new Hero[count];

         for(int i = 0; i < count; ++i) {
            taskTemplates[i] = new Hero();
            taskTemplates[i].id = din.readShort();
            taskTemplates[i].name = din.readUTF();
            taskTemplates[i].description = din.readUTF();
            taskTemplates[i].targetType = din.readByte();
            // The flag is inverted: a 0 byte sets multiTarget to true.
            if (din.readByte() == 0) {
               taskTemplates[i].multiTarget = true;
            } else {
               taskTemplates[i].multiTarget = false;
            }

            short[][] grid = this.parseShortGrid(din.readUTF());
            taskTemplates[i].costPerLevel = grid[0];
            taskTemplates[i].powerPerLevel = grid[1];
            taskTemplates[i].maxLevel = din.readShort();
            taskTemplates[i].cost = din.readShort();
            short[][] rewardGrid = this.parseShortGrid(din.readUTF());
            taskTemplates[i].rangePerLevel = rewardGrid[0];
            taskTemplates[i].speedPerLevel = rewardGrid[1];
            short[][] targetGrid = this.parseShortGrid(din.readUTF());
            taskTemplates[i].durationPerLevel = targetGrid[0];
            taskTemplates[i].cooldownPerLevel = targetGrid[1];
            taskTemplates[i].hint = din.readUTF();
         }

         din.close();
         in.close();
      } catch (Exception readError) {
         Draw.logError(readError);
      }

   }

   /**
    * Each find method scans its table for the id and returns null when none matches; tables are
    * small, so a linear scan is used.
    */
   public static ActorDef findActorDef(int code) {
      for(int i = 0; i < actorDefs.length; ++i) {
         if (actorDefs[i].id == code) {
            return actorDefs[i];
         }
      }

      return null;
   }

   public static SkillTemplate findNpcTemplate(int id) {
      for(int i = 0; i < npcTemplates.length; ++i) {
         if (npcTemplates[i].id == id) {
            return npcTemplates[i];
         }
      }

      return null;
   }

   public static ItemData findMonsterTemplate(int num) {
      for(int i = 0; i < enemyTemplates.length; ++i) {
         if (enemyTemplates[i].id == num) {
            return enemyTemplates[i];
         }
      }

      return null;
   }

   public static SkillDef findSkillDef(int code) {
      for(int i = 0; i < skillDefs.length; ++i) {
         if (skillDefs[i].id == code) {
            return skillDefs[i];
         }
      }

      return null;
   }

   public static NpcTemplate findItemTemplate(int id) {
      for(int i = 0; i < itemTemplates.length; ++i) {
         if (itemTemplates[i].id == id) {
            return itemTemplates[i];
         }
      }

      return null;
   }

   public static ItemInfo findGearTemplate(int id) {
      for(int i = 0; i < gearTemplates.length; ++i) {
         if (gearTemplates[i].id == id) {
            return gearTemplates[i];
         }
      }

      return null;
   }

   public static FrameData findDropTable(int code) {
      for(int i = 0; i < dropTables.length; ++i) {
         if (dropTables[i].id == code) {
            return dropTables[i];
         }
      }

      return null;
   }

   public static Hero findTaskTemplate(int id) {
      for(int i = 0; i < taskTemplates.length; ++i) {
         if (taskTemplates[i].id == id) {
            return taskTemplates[i];
         }
      }

      return null;
   }

   /**
    * Adds or removes gear by id; an unknown id changes nothing and returns null.
    */
   public ItemInfo addGearCount(int gearId, int count) {
      ItemInfo data = findGearTemplate(gearId);
      if (data != null) {
         bag.addEquipCount(data, count);
      }

      return data;
   }

   /**
    * Unknown ids count as 0.
    */
   public int getGearCount(int gearId) {
      ItemInfo data = findGearTemplate(gearId);
      return data == null ? 0 : bag.countOfEquip(data);
   }

   public NpcTemplate addItemCount(int itemId, int count) {
      NpcTemplate data = findItemTemplate(itemId);
      if (data != null) {
         bag.addBonusCount(data, count);
      }

      return data;
   }

   public int getItemCount(int itemId) {
      NpcTemplate data = findItemTemplate(itemId);
      return data == null ? 0 : bag.countOfBonus(data);
   }

   /**
    * Adds the argument to the gold total; negative values take gold away.
    */
   public void clearBag(int id) {
      bag.gold += id;
   }

   /**
    * Gives the entry for a task id, creating it if needed; unknown ids give null.
    */
   public ListEntry getTaskById(int id) {
      Hero taskData = findTaskTemplate(id);
      return taskData == null ? null : this.getOrCreateTask(taskData);
   }

   /**
    * Existing entries are returned unchanged, and new ones go to the front of activeTasks.
    */
   public ListEntry getOrCreateTask(Hero taskData) {
      ListEntry task = null;

      int i;
      for(i = 0; i < activeTasks.size(); ++i) {
         task = (ListEntry)activeTasks.elementAt(i);
         if (task.source.id == taskData.id) {
            return task;
         }
      }

      task = new ListEntry(taskData);
      activeTasks.insertElementAt(task, 0);
      return task;
   }

   /**
    * Makes sure the task entry exists, and with showTip shows its name and pauses the runner.
    */
   public void announceTaskUpdate(int id, boolean showTip) {
      ListEntry task = this.getTaskById(id);
      if (showTip && task != null) {
         this.showDialogWithOptions("更新任务：" + task.source.name, (byte)0, (byte)0, false);
         this.scriptRunner.pause();
      }
   }

   /**
    * Removes a task's entry; null when the id or the entry does not exist.
    */
   public ListEntry removeTaskById(int id) {
      Hero taskData = findTaskTemplate(id);
      return taskData == null ? null : this.removeTaskEntry(taskData);
   }

   public ListEntry removeTaskEntry(Hero taskData) {
      for(int i = 0; i < activeTasks.size(); ++i) {
         ListEntry task = (ListEntry)activeTasks.elementAt(i);
         if (task.source.id == taskData.id) {
            activeTasks.removeElementAt(i);
            return task;
         }
      }

      return null;
   }

   /**
    * Marks an existing entry as state 1; it does not create one.
    */
   public ListEntry acceptTask(int id) {
      ListEntry task = this.findTaskEntry(id);
      if (task != null) {
         task.state = 1;
      }

      return task;
   }

   public ListEntry completeTask(int id) {
      ListEntry task = this.findTaskEntry(id);
      if (task != null) {
         task.state = 2;
      }

      return task;
   }

   /**
    * Marks the task done (state 2) and with showTip shows its name and pauses the runner.
    */
   public void announceTaskComplete(int id, boolean showTip) {
      ListEntry task = this.completeTask(id);
      if (showTip && task != null) {
         this.showDialogWithOptions("完成任务：" + task.source.name, (byte)0, (byte)0, false);
         this.scriptRunner.pause();
      }
   }

   public ListEntry findTaskEntry(int id) {
      ListEntry task = null;

      for(int i = 0; i < activeTasks.size(); ++i) {
         task = (ListEntry)activeTasks.elementAt(i);
         if (task.source.id == id) {
            return task;
         }
      }

      return null;
   }

   /**
    * Returns -1 for tasks with no entry, otherwise the stored state.
    */
   public byte getTaskState(int id) {
      ListEntry task = this.findTaskEntry(id);
      return task == null ? -1 : task.state;
   }

   public void clearActors() {
      visibleSprites.removeAllElements();
      actors.removeAllElements();
   }

   public void addActor(Sprite actor) {
      actors.addElement(actor);
   }

   /**
    * Adds a role to the party unless it is already there; an unknown id throws. The new member is
    * not added to the map actors.
    */
   public void addPartyMemberById(int id) {
      int i = 0;
      boolean exist = false;

      for(i = 0; i < partyMembers.size(); ++i) {
         if (((Hero2)partyMembers.elementAt(i)).profileId == id) {
            exist = true;
            break;
         }
      }

      if (!exist) {
         ActorDef def = findActorDef(id);
         if (def == null) {
            throw new RuntimeException("No Such SortID: " + id);
         }

         Hero2 s = new Hero2(def);
         partyMembers.addElement(s);
      }

   }

   public void addPartyMember(Hero2 s) {
      int i = 0;
      boolean exist = false;

      for(i = 0; i < partyMembers.size(); ++i) {
         if (((Hero2)partyMembers.elementAt(i)).profileId == s.profileId) {
            exist = true;
            break;
         }
      }

      if (!exist) {
         partyMembers.addElement(s);
      }

   }

   /**
    * Takes a member out of the party, returning its equipped gear to the bag and recording its
    * level and skill ids in the Hero2 tables by profile id.
    */
   public void removePartyMemberById(int id) {
      int i = 0;
      boolean exist = false;

      int k;
      for(k = 0; k < partyMembers.size(); ++k) {
         if (((Hero2)partyMembers.elementAt(k)).profileId == id) {
            i = k;
            exist = true;
            break;
         }
      }

      if (exist) {
         Hero2 s = (Hero2)partyMembers.elementAt(i);

         // equipped slots go back into the bag
         for(k = 0; k < this.player.slots.length; ++k) {
            if (s.slots[k] != null) {
               bag.addEquipCount(s.slots[k], 1);
            }
         }

         Hero2.savedLevels[s.profile.id] = s.level;
         Hero2.savedSkillIds[s.profile.id] = new int[s.skills.size()];

         for(k = 0; k < s.skills.size(); ++k) {
            SkillDef e = (SkillDef)s.skills.elementAt(k);
            Hero2.savedSkillIds[s.profile.id][k] = e.id;
         }

         partyMembers.removeElementAt(i);
      }

   }

   /**
    * Id 0 is the player and negative ids mean none. Actors are searched from the end, so the most
    * recently added unit with that id wins.
    */
   public BattleUnit findNpcById(int id) {
      if (id < 0) {
         return null;
      } else if (id == 0) {
         return this.player;
      } else {
         for(int i = actors.size() - 1; i >= 0; --i) {
            Sprite one = (Sprite)actors.elementAt(i);
            if (one != null && one instanceof BattleUnit) {
               BattleUnit npc = (BattleUnit)one;
               if (npc.unitId == id) {
                  return npc;
               }
            }
         }

         System.out.println("No Such Npc: " + id);
         return null;
      }
   }

   /**
    * Places a unit from an NPC template; an unknown template id throws.
    */
   public boolean spawnNpc(int id, int templateId, byte direction, int x, int y, String script) {
      SkillTemplate def = findNpcTemplate(templateId);
      if (def == null) {
         throw new RuntimeException("No Such SortID: " + templateId);
      } else {
         return this.spawnNpcFromTemplate(id, def, direction, x, y, script);
      }
   }

   /**
    * Returns false when the new unit starts hidden; addNpc then pauses the runner.
    */
   public boolean spawnNpcFromTemplate(int id, SkillTemplate def, byte direction, int x, int y, String script) {
      BattleUnit actor = new BattleUnit(id, def, x, y, direction);
      this.setActorScript(actor, script);
      this.addActor(actor);
      return !actor.hidden;
   }

   /**
    * Centred text dialog without footer image or auto-advance.
    */
   public void showDialog(String text, byte dialogMode) {
      this.showDialogWithOptions(text, (byte)1, dialogMode, false);
   }

   public void showDialogWithOptions(String text, byte alignment, byte dialogMode, boolean hasFooterImage) {
      this.queueDialog(text, alignment, dialogMode, hasFooterImage, false);
   }

   /**
    * Shows a text dialog, or queues it behind the one already showing. Mode 0 boxes up to five
    * lines without scrolling and scrolls longer text in a five-line view; mode 1 uses a 270 px
    * view.
    */
   public void queueDialog(String text, byte alignment, byte dialogMode, boolean hasFooterImage, boolean autoAdvance) {
      RollingCredits msg = new RollingCredits(text, 220, font, defaultColors, alignment);
      if (dialogMode == 0) {
         int maxLines = 5;
         if (msg.getLineCount() <= maxLines) {
            msg.setViewport(fontHeight * msg.getLineCount(), fontHeight, 0);
         } else {
            msg.setViewport(fontHeight * maxLines, fontHeight, 2);
         }
      } else if (dialogMode == 1) {
         msg.setViewport(270, fontHeight, 2);
      }

      if (this.currentMessage == null) {
         this.currentMessage = msg;
         this.dialogMode = dialogMode;
         this.hasFooterImage = hasFooterImage;
         this.autoAdvance = autoAdvance;
         if (this.autoAdvance) {
            this.currentMessage.setMode((byte) 2);
         }
      } else {
         this.messageQueue.addElement(msg);
         this.messageFlags.addElement(new Byte(dialogMode));
         this.messageFlags.addElement(new Boolean(hasFooterImage));
         this.messageFlags.addElement(new Boolean(autoAdvance));
      }

      // The return scene is kept from the first dialog, so queued dialogs all return to it.
      if (sceneState != 9) {
         this.dialogReturnState = sceneState;
      }

      sceneState = 9;
   }

   /**
    * Fire or down turns the page by two lines; past the last line the dialog closes, for example
    * after three presses on five lines.
    */
   public void updatePortraitDialog() {
      if (this.dialogText != null && (this.isFirePressed() || isDownPressed())) {
         this.listOffset += 2;
         if (this.listOffset >= this.dialogText.getLineCount()) {
            this.faceImage = null;
            this.dialogText.clear();
            Display2.clearKeys();
            sceneState = 5;
            this.autoSave();
         }
      }

   }

   /**
    * Closes the current dialog on key 11 when the footer image is shown, otherwise on key 10 or
    * fire, then takes the next queued dialog or returns to the saved scene.
    */
   public void updateDialog() {
      if (this.currentMessage != null) {
         boolean finish = false;
         if (this.hasFooterImage) {
            if (Display2.isKeyPressed(11, true)) {
               finish = true;
            }
         } else if (Display2.isKeyPressed(10, true) || this.isFirePressed()) {
            finish = true;
         }

         if (finish) {
            this.currentMessage = null;
            if (this.messageQueue.isEmpty()) {
               sceneState = this.dialogReturnState;
               this.autoSave();
            } else {
               this.currentMessage = (RollingCredits)this.messageQueue.firstElement();
               this.messageQueue.removeElementAt(0);
               // The flags come off in the order queueDialog added them: mode, footer,
               // auto-advance.
               this.dialogMode = (Byte)this.messageFlags.firstElement();
               this.messageFlags.removeElementAt(0);
               this.hasFooterImage = (Boolean)this.messageFlags.firstElement();
               this.messageFlags.removeElementAt(0);
               this.autoAdvance = (Boolean)this.messageFlags.firstElement();
               this.messageFlags.removeElementAt(0);
               if (this.autoAdvance) {
                  this.currentMessage.setMode((byte) 2);
               }
            }
         }
      }

   }

   /**
    * Builds paths from one folder, so path "/action/", action "eff12" and animation "eff12" load
    * "/action/eff12.a2" with "/action/eff12.png".
    */
   public ActionFile loadSpriteSet(String path, String action, String[] animations) {
      int i = 0;
      String actionFilePath = path + action + ".a2";
      String[] imagePaths = new String[animations.length];

      for(i = 0; i < imagePaths.length; ++i) {
         imagePaths[i] = path + animations[i] + imageExt;
      }

      return ActionFile.load(actionFilePath, imagePaths);
   }

   /**
    * Keys are cleared first so a press made before the wait does not act after it.
    */
   public void startWait(int frames) {
      Display2.clearKeys();
      this.countdownTicks = 0;
      this.countdownLength = frames;
      sceneState = 11;
   }

   /**
    * With 20 columns the tile (3, 2) gets key 43; a null or empty script removes the entry.
    */
   public void setCellScript(int ax, int ay, String script) {
      // cells are keyed by their row-major index on the map
      Integer key = new Integer(ay * map.columns + ax);
      if (script != null) {
         if (script.length() != 0) {
            this.cellScripts.put(key, script);
         } else {
            this.cellScripts.remove(key);
         }
      } else {
         this.cellScripts.remove(key);
      }

   }

   /**
    * Both corners are inclusive, so (0,0) to (1,1) sets four tiles.
    */
   public void setCellScriptRange(int ax1, int ay1, int ax2, int ay2, String script) {
      for(int ax = ax1; ax <= ax2; ++ax) {
         for(int ay = ay1; ay <= ay2; ++ay) {
            this.setCellScript(ax, ay, script);
         }
      }

   }

   /**
    * Returns null when the tile has no script.
    */
   public String getCellScript(int ax, int ay) {
      Integer key = new Integer(ay * map.columns + ax);
      return (String)this.cellScripts.get(key);
   }

   public void setNpcScript(int npcId, String script) {
      BattleUnit npc = this.findNpcById(npcId);
      if (npc != null) {
         this.setActorScript(npc, script);
      }

   }

   /**
    * An empty script is stored as null, so the unit stops reacting to fire.
    */
   public void setActorScript(BattleUnit npc, String script) {
      if (script != null && script.length() == 0) {
         script = null;
      }

      npc.script = script;
   }

   public void setNpcParam(int npcId, int pr) {
      BattleUnit npc = this.findNpcById(npcId);
      if (npc != null) {
         npc.param = pr;
      }

   }

    /**
     * Changes a tile's passability and, with record set, remembers the change in entries.
     */
    public void setPassable(int tileX, int tileY, boolean passable, boolean record) {
        if (map != null) {
            map.setPassable(tileX, tileY, passable);
            if (record) {
                int[] entry = new int[3];
                entry[0] = tileX;
                entry[1] = tileY;
                entry[2] = passable ? 1 : 0;
                entries.addElement(entry);
            }

        }
    }

    public void setPassable(int tileX, int tileY, boolean passable) {
        setPassable(tileX, tileY, passable, true);
    }

    /**
     * Adds ".s" when the name lacks it, so "town" becomes "town.s"; the script runs on the loop's
     * next pass.
     */
    public void setScriptName(String path) {
        pendingScript = path;
        if (pendingScript != null && pendingScript.indexOf(".s") < 0) {
            pendingScript = new StringBuffer().append(pendingScript).append(".s").toString();
        }

    }

    /**
     * Resumes a runner that is paused (state 2) once no battle is running; most scene exits call
     * this so a blocking script command can continue.
     */
    public void autoSave() {
        if (scriptRunner != null && scriptState == 2 && battleScene.isFinished) {
            scriptRunner.resume();
        }

    }

    /**
     * Stops the running script, as when a game ends back to the title side.
     */
    public void refreshScene() {
        if (scriptRunner != null) {
            scriptRunner.stop();
        }

    }

    /**
     * Starts a map change: clears dialogs, effects, notices, actors (keeping the player),
     * encounters, cell scripts and passability records, resets the permissions, picks a loading
     * tip, and shows the loading screen.
     */
    public void enterMap(String nextMap) {

        messageQueue.removeAllElements();
        clearEffects();
        clearMessages();
        hideSpeech();
        setPendingCommand(null);
        setTriggerScript(null);
        followedUnit = null;
        Weather.setup((byte) 0);
        mapName = nextMap;
        clearActors();
        player.hidden = false;
        addActor(player);
        cardDeck.removeAllElements();
        cellScripts.clear();
        lastTileX = -1;
        lastTileY = -1;
        flyAllowed = true;
        absorbAllowed = true;
        entries.removeAllElements();
        loadTimes = 0;
        Display2.freeMemory();
        player.resetAnimation();
        // The script that called enterMap becomes the one rerun after loading a save.
        lastMapScript = currentScript;
        loadingLines = Draw.wrapText(loadingTips[Draw.randomInt(0, loadingTips.length)], 220, font);
        sceneState = 4;
    }

    /**
     * Finishes a map change: applies a pending save position once, points the camera straight at
     * the player, restarts the title slide and map music, and returns to map play.
     */
    public void resumeMap() {
        Display2.freeMemory();
        if (restorePending) {
            restorePending = false;
            player.setDirection(restoreDirection);
            player.setPosition(restoreX, restoreY);
            cameraX = restoreCameraX;
            cameraY = restoreCameraY;
        }

        player.updateAnimTarget(true);
        player.setSwordVisible(false);
        adjustCamera(player, true);
        titleTick = 0;
        refreshVisibleSprites();
        playMidi("1");
        sceneState = 5;
    }

    /**
     * The map object is made once and reused; the runner pauses until the loading screen resumes
     * it.
     */
    public void loadMapScript(String mapFile) {
        if (map == null) {
            map = new GameMap(240, 320);
        }
        this.mapTitle = mapFile;
        map.loadMap(mapFile, true);
        scriptRunner.pause();
    }

    public void placePlayer(int x, int y, byte direction) {
        player.x = x;
        player.y = y;
        player.resetAnimation();
        player.setDirection(direction);
    }

    /**
     * Pauses the runner when the new unit starts hidden.
     */
    public void addNpc(int npcId, int templateId, byte direction, int x, int y, String script) {
        if (spawnNpc(npcId, templateId, direction, x, y, script)) {
            return;
        } else {
            scriptRunner.pause();
        }
    }

    /**
     * Scripted camera move toward a centre point at the given step sizes; the runner waits until
     * it arrives.
     */
    public void moveCameraTo(int targetX, int targetY, int stepX, int stepY, boolean saveOrigin) {
        moveMode = 0;
        cameraTargetX = targetX;
        cameraTargetY = targetY;
        cameraStepX = stepX;
        cameraStepY = stepY;
        if (saveOrigin) {
            cameraOriginX = cameraCurrentX;
            cameraOriginY = cameraCurrentY;
        }

        followedUnit = null;
        sceneState = 6;
        scriptRunner.pause();
    }

    /**
     * Scripted camera move by a fixed step for a set number of frames.
     */
    public void moveCameraBy(int stepX, int stepY, int steps, boolean saveOrigin) {
        moveMode = 1;
        cameraStepX = stepX;
        cameraStepY = stepY;
        moveSteps = steps;
        cameraMoveStep = 0;
        if (saveOrigin) {
            cameraOriginX = cameraCurrentX;
            cameraOriginY = cameraCurrentY;
        }

        followedUnit = null;
        sceneState = 6;
        scriptRunner.pause();
    }

    /**
     * Moves back to the saved origin; with saveOrigin the current centre becomes the next origin.
     */
    public void moveCameraBack(int stepX, int stepY, boolean saveOrigin) {
        moveMode = 0;
        cameraTargetX = cameraOriginX;
        cameraTargetY = cameraOriginY;
        cameraStepX = stepX;
        cameraStepY = stepY;
        if (saveOrigin) {
            cameraOriginX = cameraCurrentX;
            cameraOriginY = cameraCurrentY;
        }

        followedUnit = null;
        sceneState = 6;
        scriptRunner.pause();
    }

    /**
     * Opens the portrait dialog. A positive side puts the face on the left and a negative one on
     * the right, with the absolute value choosing the head image; side 0 keeps the previous face
     * image.
     */
    public void showDialogWithFace(String title, String body, int imageNo, int side) {
        faceIndex = imageNo;
        faceLeft = false;
        if (side != 0) {
            if (side > 0) {
                faceLeft = true;
            }

            faceImage = Draw.loadImage(new StringBuffer().append("/pic/head_").append(Math.abs(side)).append(imageExt).toString());
        }

        dialogSpeaker = title;
        if (dialogText == null) {
            // The text block is made once and laid out again for later dialogs.
            dialogText = new RichText(body, 210, font, highlightStyle, GameCanvas.biaoqing2Effect);
        } else {
            dialogText.layout(body);
        }

        listOffset = 0;
        sceneState = 7;
        scriptRunner.pause();
    }

    public void showTextAndWait(String text, byte alignment, byte dialogMode, boolean hasFooterImage, boolean autoAdvance) {
        queueDialog(text, alignment, dialogMode, hasFooterImage, autoAdvance);
        scriptRunner.pause();
    }

    /**
     * Jumps the view to a centre point at once and stops following any unit.
     */
    public void jumpCameraTo(int x, int y, boolean saveOrigin) {
        followedUnit = null;
        if (saveOrigin) {
            cameraOriginX = cameraCurrentX;
            cameraOriginY = cameraCurrentY;
        }

        cameraCurrentX = x;
        cameraCurrentY = y;
        centerCamera(cameraCurrentX, cameraCurrentY);
        map.setView(cameraX, cameraY);
    }

    public void selectUnit(int npcId, boolean saveOrigin) {
        centerOnUnit(findNpcById(npcId), saveOrigin);
    }

    public void centerOnUnit(BattleUnit unit, boolean saveOrigin) {
        if (unit != null) {
            jumpCameraTo(unit.x + (unit.width >> 1), unit.y + (unit.height >> 1), saveOrigin);
        }
    }

    /**
     * Does nothing while a wait is already running, so repeated calls do not restart it.
     */
    public void waitFrames(int frames) {
        if (sceneState != 11) {
            startWait(frames);
            scriptRunner.pause();
        }
    }

    public void setUnitDirection(int npcId, byte direction) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.setDirection(direction);
        }

    }

    public void setUnitHidden(int npcId, boolean hidden) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.hidden = hidden;
        }

    }

    public void placeUnit(int npcId, int x, int y, byte direction) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.setPosition(x, y);
            dst.setDirection(direction);
        }

    }

    public void placeUnitAtUnit(int fromNo, int toNo, byte direction) {
        BattleUnit dst = findNpcById(toNo);
        if (dst != null) {
            placeUnit(fromNo, dst.x, dst.y, direction);
        }

    }

    public void setUnitStatus(int npcId, byte state, byte direction, int loops) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.setDirection(direction);
            dst.setState(state, true, loops);
        }

    }

    // The packed value holds the state (packed / 4) and the direction (packed % 4)
    public void setUnitPackedState(int npcId, int packed, int loops) {
        // For example packed 9 gives state 2 and direction 1.
        setUnitStatus(npcId, (byte)(packed / 4), (byte)(packed % 4), loops);
    }

    public void linkUnitTarget(int fromNo, int toNo) {
        BattleUnit dst1 = findNpcById(fromNo);
        BattleUnit dst2 = findNpcById(toNo);
        if (dst1 != null && dst2 != null) {
            dst1.setChaseTarget(dst2);
        }

    }

    public void setUnitField(int npcId, byte state, int loops) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.setState(state, false, loops);
        }

    }

    public void setUnitRange(int npcId, int aiMode, int sightRange, int trackRange) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.applyRange(aiMode, sightRange, trackRange);
        }

    }

    public void flyUnitTo(int npcId, int x, int y, int frames) {
        BattleUnit dst = findNpcById(npcId);
        if (dst != null) {
            dst.flyTo(x, y, frames);
        }

    }

    /**
     * Opens a task offer and waits for the answer.
     */
    public void offerTask(int taskId, boolean acceptOnly) {
        showTaskDialog(taskId, acceptOnly);
        scriptRunner.pause();
    }

    public void showOptions(String prompt, String[] options, boolean cancelable) {
        showMessageBox(prompt, options, cancelable);
        scriptRunner.pause();
    }

    /**
     * Changes gold by the amount; with showMessage it shows a gain or loss line and pauses the
     * runner. Zero does nothing.
     */
    public void giveGold(int amount, boolean showMessage) {
        if (amount == 0) {
            return;
        } else {
            clearBag(amount);
            if (showMessage) {
                String msg;
                if (amount < 0) {
                    msg = new StringBuffer().append(GameCanvas.lossLabel).append(Math.abs(amount)).append(GameCanvas.silverLabel).toString();
                } else {
                    msg = new StringBuffer().append(GameCanvas.gainLabel).append(amount).append(GameCanvas.silverLabel).toString();
                }

                showDialogWithOptions(msg, (byte) 0, (byte) 0, false);
                scriptRunner.pause();
            }

        }
    }

    /**
     * Changes item counts; the message shows the absolute amount after the loss or gain label.
     */
    public void giveItem(int itemId, int amount, boolean showMessage) {
        NpcTemplate item = addItemCount(itemId, amount);
        if (showMessage && item != null) {
            String msg;
            if (amount < 0) {
                msg = new StringBuffer().append(GameCanvas.lossLabel).append(item.name).append("  ×").append(Math.abs(amount)).toString();
            } else {
                msg = new StringBuffer().append(GameCanvas.gainLabel).append(item.name).append("  ×").append(amount).toString();
            }

            showDialogWithOptions(msg, (byte) 0, (byte) 0, false);
            scriptRunner.pause();
        }

    }

    public void giveEquipment(int gearId, int count, boolean showMessage) {
        ItemInfo gear = addGearCount(gearId, count);
        if (showMessage && gear != null) {
            String msg;
            if (count < 0) {
                msg = new StringBuffer().append(GameCanvas.lossLabel).append(gear.name).append("  ×").append(Math.abs(count)).toString();
            } else {
                msg = new StringBuffer().append(GameCanvas.gainLabel).append(gear.name).append("  ×").append(count).toString();
            }

            showDialogWithOptions(msg, (byte) 0, (byte) 0, false);
            scriptRunner.pause();
        }

    }

    /**
     * Teaches a party member a skill; a hero not in the party is ignored.
     */
    public void giveSkill(int roleNo, int skillId, boolean showMessage) {
        Hero2 hero = findPlayerByNo(roleNo);
        SkillDef skill;
        if (hero == null) {
            return;
        } else {
            skill = findSkillDef(skillId);
            if (skill != null) {
                hero.addSkill(skill);
            }

            if (showMessage) {
                showDialogWithOptions(new StringBuffer().append(hero.profile.name).append(skillLearnPrefix).append(skill.name).toString(), (byte) 0, (byte) 0, false);
                scriptRunner.pause();
            }

        }
    }

    public void removeSkill(int roleNo, int skillId, boolean showMessage) {
        Hero2 hero = findPlayerByNo(roleNo);
        SkillDef skill;
        if (hero == null) {
            return;
        } else {
            skill = findSkillDef(skillId);
            if (skill != null) {
                hero.removeSkill(skill);
            }

            if (showMessage) {
                showDialogWithOptions(new StringBuffer().append(hero.profile.name).append(removeSkillLabel).append(skill.name).toString(), (byte) 0, (byte) 0, false);
                scriptRunner.pause();
            }

        }
    }

    /**
     * Adds levels and then learns the skills for the new level.
     */
    public void giveLevel(int roleNo, int levels, boolean showMessage, boolean showEffect) {
        Hero2 hero = findPlayerByNo(roleNo);
        if (hero == null) {
            return;
        } else {
            hero.addLevels(levels, showEffect);
            hero.learnLevelSkills();
            if (showMessage) {
                showDialogWithOptions(new StringBuffer().append(hero.profile.name).append(levelUpLabel).append(levels).toString(), (byte) 0, (byte) 0, false);
                scriptRunner.pause();
            }

        }
    }

    public void giveExp(int roleNo, int amount, boolean showMessage) {
        Hero2 hero = findPlayerByNo(roleNo);
        if (hero == null) {
            return;
        } else {
            hero.addExperience(amount);
            if (showMessage) {
                showDialogWithOptions(new StringBuffer().append(hero.profile.name).append(expGainLabel).append(amount).toString(), (byte) 0, (byte) 0, false);
                scriptRunner.pause();
            }

        }
    }

    public void setHeroLevel(int roleNo, int level) {
        Hero2 hero = findPlayerByNo(roleNo);
        if (hero == null) {
            return;
        } else {
            hero.setLevel(level);
            hero.learnLevelSkills();
        }
    }

    /**
     * Switches the player between flying and walking appearance. Flying turns off walk mode so
     * canMoveTo checks only map bounds; the "fly" variable records the mode for load.
     */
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
                player.resetAnimation();
                player.setSwordVisible(false);
                player.walkMode = false;
                player.flyMode = true;
                CommandHandler.setVariable("fly", 1);
            } else {
                player.clearAppearance();
                player.loadAppearance(actorDefs[0].actionFile, actorDefs[0].actionNames);
                player.resetAnimation();
                player.setSwordVisible(true);
                player.walkMode = true;
                player.flyMode = false;
                CommandHandler.setVariable("fly", 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores HP and MP of every party member.
     */
    public void healParty() {
        for (int i = 0; i < partyMembers.size(); ++i) {
            Hero2 member = (Hero2) partyMembers.elementAt(i);
            member.restoreHpAndMp();
        }
    }

    /**
     * A null script disarms the touch trigger; any other value arms it.
     */
    public void setTriggerScript(String script) {
        if (script == null) {
            waitingForTrigger = false;
        } else {
            waitingForTrigger = true;
        }

        triggerScript = script;
    }

    /**
     * Opens a shop category and waits until it is closed.
     */
    public void openShop(byte category) {
        gameMenu.openShop(category, false);
        previousSceneState = sceneState;
        sceneState = 8;
        scriptRunner.pause();
    }

    /**
     * Opens purchase type 0 and pauses the runner.
     */
    public void resetMenu() {
        setPayType((byte)0);
        scriptRunner.pause();
    }

    /**
     * Grants bonus index 0 to 6 to the leader and marks it unlocked. Percent gains use integer
     * division, so base defense 30 gives 150 / 100 = 1 extra; index 4 raises the level by one.
     */
    public void applyStatBonus(int bonusIndex) {
        unlockFlags[bonusIndex] = true;
        Hero2 leader = (Hero2) partyMembers.elementAt(0);
        switch(bonusIndex) {
        default:
            break;
        case 0:
            leader.bonusDefense += leader.baseDefense * 5 / 100;
            break;
        case 1:
            leader.bonusMaxHp += leader.baseMaxHp * 10 / 100;
            break;
        case 2:
            leader.bonusAttack += leader.baseMinAttack * 5 / 100;
            break;
        case 3:
            leader.bonusMaxMp += leader.baseMaxMp * 10 / 100;
            break;
        case 4:
            ++leader.level;
            break;
        case 5:
            leader.bonusDodgeChance += leader.dodgeChance * 2 / 100;
            break;
        case 6:
            leader.bonusCritChance += leader.critChance * 2 / 100;
        }

        leader.recalculateStats();
    }

    // Maps a direction token (u, d, l, r and the diagonals) to its code, -1 if unknown
    private byte parseDirection(String s) {
        if (s == null) {
            return -1;
        } else {
            // Input is lower-cased, so "U" and "u" both give 0; the diagonals take codes 4 to 7.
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

    // Dispatches a script command by its id; the result of query commands goes to "lastvalue".
    public int executeCommand(String[] args, int commandId) {
        // Script commands are numbered from 0x20 to 0x70; a command that answers a question puts
        // the answer in "lastvalue". Unknown ids throw, and anything thrown is passed on
        // unchecked.
        try {
            switch (commandId) {
                case 0x20:
                    setScriptName(CommandHandler.getString(args, 0));
                    return 0;
                case 0x21:
                    enterMap(CommandHandler.getString(args, 0));
                    return 0;
                case 0x22:
                    resumeMap();
                    return 0;
                case 0x23:
                    loadMapScript(CommandHandler.getString(args, 0));
                    return 0;
                case 0x24:
                    placePlayer(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)));
                    return 0;
                case 0x25:
                    player.setDirection(parseDirection(CommandHandler.getString(args, 0)));
                    return 0;
                case 0x26:
                    addNpc(
                            CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)),
                            CommandHandler.getInt(args, 3),
                            CommandHandler.getInt(args, 4),
                            CommandHandler.getString(args, 5));
                    return 0;
                case 0x27:
                    moveCameraTo(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3),
                            CommandHandler.getBoolean(args, 4));
                    return 0;
                case 0x28:
                    setPassable(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x29:
                    jumpCameraTo(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x2A:
                    waitFrames(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x2B:
                    moveCameraBy(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getBoolean(args, 3));
                    return 0;
                case 0x2C:
                    startShake(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            (byte) CommandHandler.getInt(args, 2));
                    return 0;
                case 0x2D:
                    // While locked, both input handlers throw away every key.
                    inputLocked = CommandHandler.getBoolean(args, 0);
                    return 0;
                case 0x2E:
                    showDialogWithFace(CommandHandler.getString(args, 0),
                            CommandHandler.getString(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x2F:
                    setCellScript(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getString(args, 2));
                    return 0;
                case 0x30:
                    setUnitRange(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x31:
                    setUnitDirection(CommandHandler.getInt(args, 0),
                            parseDirection(CommandHandler.getString(args, 1)));
                    return 0;
                case 0x32:
                    placeUnit(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            parseDirection(CommandHandler.getString(args, 3)));
                    return 0;
                case 0x33:
                    setNpcScript(CommandHandler.getInt(args, 0),
                            CommandHandler.getString(args, 1));
                    return 0;
                case 0x34:
                    // The script passes a visible flag, so it is inverted into hidden.
                    setUnitHidden(CommandHandler.getInt(args, 0),
                            !CommandHandler.getBoolean(args, 1));
                    return 0;
                case 0x35:
                    setUnitStatus(CommandHandler.getInt(args, 0),
                            (byte) CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x36:
                    setUnitPackedState(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2));
                    return 0;
                case 0x37:
                    linkUnitTarget(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1));
                    return 0;
                case 0x38:
                    followUnit(CommandHandler.getInt(args, 0),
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
                        // Arguments are the prompt, the cancel flag, the number of options and
                        // then the options from index 3.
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
                    // Colours are read in base 16.
                    setFade(CommandHandler.getIntRadix(args, 0, 16), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x3D:
                    flyUnitTo(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x3E:
                    setFlash(CommandHandler.getIntRadix(args, 0, 16),
                            CommandHandler.getIntRadix(args, 1, 16),
                            CommandHandler.getInt(args, 2),
                            CommandHandler.getInt(args, 3));
                    return 0;
                case 0x3F:
                    setLetterbox(CommandHandler.getInt(args, 0),
                            CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2),
                            (byte) CommandHandler.getInt(args, 3),
                            (byte) CommandHandler.getInt(args, 4));
                    return 0;
                case 0x40:
                    closeLetterbox(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x41:
                    showTextAndWait(CommandHandler.getString(args, 0),
                            (byte) CommandHandler.getInt(args, 1),
                            (byte) CommandHandler.getInt(args, 2),
                            CommandHandler.getBoolean(args, 3),
                            CommandHandler.getBoolean(args, 4));
                    return 0;
                case 0x42:
                    CommandHandler.setVariable("lastvalue", getGearCount(CommandHandler.getInt(args, 0)));
                    return 0;
                case 0x43:
                    CommandHandler.setVariable("lastvalue", getItemCount(CommandHandler.getInt(args, 0)));
                    return 0;
                case 0x44:
                    addPartyMemberById(CommandHandler.getInt(args, 0));
                    return 0;
                case 0x45:
                    removePartyMemberById(CommandHandler.getInt(args, 0));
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
                    giveLevel(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1), CommandHandler.getBoolean(args, 2),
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
                    healParty();
                    return 0;
                case 0x4F:
                    startBattleWithCards(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2), CommandHandler.getInt(args, 3), CommandHandler.getString(args, 4),
                            CommandHandler.getBoolean(args, 5), CommandHandler.getInt(args, 6));
                    return 0;
                case 0x50:
                    setNpcParam(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x51:
                    addEncounter(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1), CommandHandler.getInt(args, 2));
                    return 0;
                case 0x52:
                    setCellScriptRange(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1),
                            CommandHandler.getInt(args, 2), CommandHandler.getInt(args, 3),
                            CommandHandler.getString(args, 4));
                    return 0;
                case 0x53:
                    flyAllowed = CommandHandler.getBoolean(args, 0);
                    return 0;
                case 0x54:
                    offerTask(CommandHandler.getInt(args, 0), CommandHandler.getBoolean(args, 1));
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
                    CommandHandler.setVariable("lastvalue", bag.gold);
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
                    hideSpeech();
                    return 0;
                case 0x5F:
                    setPendingCommand(CommandHandler.getString(args, 0));
                    return 0;
                case 0x60:
                    startSlideFromImage(CommandHandler.getString(args, 0), CommandHandler.getInt(args, 1),
                            parseDirection(CommandHandler.getString(args, 2)));
                    return 0;
                case 0x61:
                    moveCameraBack(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1), CommandHandler.getBoolean(args, 2));
                    return 0;
                case 0x62:
                    setTriggerScript(CommandHandler.getString(args, 0));
                    return 0;
                case 0x63:
                    setHeroLevel(CommandHandler.getInt(args, 0), CommandHandler.getInt(args, 1));
                    return 0;
                case 0x64:
                    heroTitle = CommandHandler.getString(args, 0);
                    return 0;
                case 0x65:
                    Weather.setup((byte) CommandHandler.getInt(args, 0));
                    return 0;
                case 0x66:
                    learnAbsorb();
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
                    player.setSwordVisible(CommandHandler.getBoolean(args, 0));
                    return 0;
                case 0x6A:
                    showBall(CommandHandler.getInt(args, 0), CommandHandler.getString(args, 1));
                    return 0;
                case 0x6B:
                    applyStatBonus(CommandHandler.getInt(args, 0));
                    return 0;
                // Accepted but does nothing.
                case 0x6C:
                    return 0;
                case 0x6D:
                    openShop((byte) CommandHandler.getInt(args, 0));
                    return 0;
                case 0x6E:
                    resetMenu();
                    return 0;
                case 0x6F:
                    if (musicEnabled) {
                        CommandHandler.setVariable("lastvalue", 1);
                    } else {
                        CommandHandler.setVariable("lastvalue", 0);
                    }
                    return 0;
                case 0x70:
                    absorbAllowed = CommandHandler.getBoolean(args, 0);
                    return 0;


            }
            throw new Exception("No Method..0x" + Integer.toHexString(commandId));
        } catch (Throwable tt) {
            // sneakyThrow lets checked exceptions leave a method that declares none.
            throw sneakyThrow(tt);
        }

    }
    /**
     * Always remembers the tune so resumeMusic can play it later; it plays only when the volume is
     * above 0, loading a file only when the name changes.
     */
    public void playMidi(String fileName) {
        currentMidi = fileName;
        if (musicVolume > 0) {
            fileName = "/mid/" + fileName + ".mid";
            if (midiPlayer == null) {
                midiPlayer = new MidiPlayer(fileName, "audio/midi", true);
            } else if (midiPlayer.path.compareTo(fileName) != 0) {
                midiPlayer.load(fileName, "audio/midi", true);
            }

            midiPlayer.setVolume(musicVolume);
            midiPlayer.play();
        }
    }
    /**
     * Restarts the last requested tune, which also applies a new volume.
     */
    public void resumeMusic() {
        if (currentMidi != null)
            playMidi(currentMidi);
    }
    /**
     * Releases the player entirely; playMidi makes a new one next time.
     */
    public void stopMusic() {
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
    }
    /**
     * Reads record 1 of the settings store: volume, purchase count and three flags. With no record
     * the current values stay.
     */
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
                musicVolume = dataStream.readByte();
                purchaseCount = dataStream.readInt();
                musicEnabled = dataStream.readBoolean();
                bonusFlag = dataStream.readBoolean();
                extraFlag = dataStream.readBoolean();
                data = null;
                dataStream.close();
            }

        } catch (Exception ex) {
            Draw.logError(ex);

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
    /**
     * Writes the settings as record 1, adding it on first save.
     */
    public void saveSettings() {
        RecordStore storage = null;
        ByteArrayOutputStream bo = null;
        DataOutputStream outputStream = null;
        byte[] data;
        try {
            storage = RecordStore.openRecordStore("XiaoAoSet", true);
            bo = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(bo);
            outputStream.writeByte(musicVolume);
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
            Draw.logError(ex);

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
    /**
     * Music prompt drawn over the darkened cover, with yes at the left corner and no at the right.
     */
    private void drawMusicPrompt(Graphics g) {
        if (coverImage != null) {
            g.drawImage(coverImage, 0, 0, 0);
            Draw.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
        }
        this.drawFrame(g, 0, 0, 240, 320, true);
        Display2.resetClip(g);
        String text = "开启音乐？";
        g.setColor(0xFFFFFF);
        g.drawString(text, (240 - font.stringWidth(text)) >> 1, 128, Draw.defaultAnchor);
        g.drawString("是", 10, 320 - font.getHeight() - 10, Draw.defaultAnchor);
        g.drawString("否", 240 - font.stringWidth("否") - 10, 320 - font.getHeight() - 10, Draw.defaultAnchor);
    }
    /**
     * Prepares purchase type 0 to 5 with its code, price and text, then enters state 31
     * remembering the scene to return to. The displayed price is payPrice / 10.
     */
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
                // The amount shown matches what applyPurchase adds: the first purchase gives 10000
                // + 5000 * 1 = 15000.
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

    /**
     * Runs once per setPayType call because payBusy is set first; success applies the purchase,
     * and either way the saved scene returns.
     */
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

            // Declining purchase 0 turns the flag off; declining 3 during battle abandons the game
            // back to the title side.
            if (payType == 0)
                setMusicEnabled((false));
            else if (payType == 3 && savedSoundState == 20) {

                battleScene.release();
                refreshScene();
                clearState();
                reloadImages();
            }
            resumeMusic();
        }
    }
    /**
     * Applies a completed purchase. Gold purchases raise the count before adding 10000 + 5000 *
     * count, matching the amount announced.
     */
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
                battleScene.resetUnits();
                break;
            case 4:
                battleScene.prepareSkill();
                int level = (player.level + 3);
                player.setLevel(level);
                battleScene.needsRefresh = true;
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
    /**
     * Stores the flag, saves settings and returns to map play, resuming a paused runner.
     */
    public void setMusicEnabled(boolean status) {
        musicEnabled = (status);
        saveSettings();
        sceneState = 5;
        autoSave();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable leaves as
        // is while the method declares no checked exception; the return type lets callers write
        // throw sneakyThrow(t).
        throw (T) thrown;
    }
}
