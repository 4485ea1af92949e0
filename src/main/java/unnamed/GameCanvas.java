package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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
    public static String musicLabel = "\u97f3\u4e50";
    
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
    
    Menu commandMenu;
    
    public static byte sceneState = 0;
    
    public static byte betPhase = 0;
    
    public static byte lastByteValue2 = 0;
    
    byte homeState = 0;
    
    int frameCount;
    
    /** Promotion texts for other games */
    public static final String[] promoTexts = {
        "\u96F7\u9706\u6218\u673A2012\n\u9752\u6728\u79D1\u6280\u51FA\u54C1\n\u672A\u6765\u7A7A\u95F4\u6218\u4E89\uFF0C\u4F60\u5C06\u6210\u4E3A\u94F6\u6CB3\u7CFB\u8054\u5408\u8230\u961F\u4E2D\u7684\u4E00\u5458\uFF01\u91CD\u73B0\u7ECF\u5178\u96F7\u7535\u6218\u673A\uFF0C\u9A7E\u9A6D\u8D85\u7EA7\u673A\u5668\u4EBA\uFF0C\u611F\u53D7\u771F\u5B9E\u7684\u7206\u70B8\u6548\u679C\uFF0C\u7075\u5DE7\u7684\u64CD\u63A7\u611F\u89C9\uFF0C\u8D85\u723D\u7684\u7A7A\u4E2D\u683C\u6597\u3002",
        "\u75AF\u72C2\u9493\u9C7C2011\n\u9752\u6728\u79D1\u6280\u51FA\u54C1\n2010\u5E74\u5EA6\u98CE\u9761\u4E92\u8054\u7F51\u7684\u4F11\u95F2\u9493\u9C7C\u6E38\u620F\u767B\u9646\u624B\u673A\uFF0C\u539F\u6C41\u539F\u5473\u7684\u75AF\u72C2\u6D77\u9493\uFF0C\u903C\u771F\u70AB\u7F8E\u7684\u5782\u9493\u4E16\u754C\uFF01\u5347\u7EA7\u9493\u8239\uFF0C\u96C7\u4F63\u4E13\u4E1A\u6F5C\u6C34\u5458\uFF0C\u534E\u4E3D\u53D8\u8EAB\u4E3A\u5A01\u540D\u8FDC\u626C\u7684\u6D77\u4EA7\u5BCC\u8C6A\uFF01"
    };
    
    int frameCounter;
    
    Image frameImage;
    
    private CommandHandler hud;
    
    private String pendingScript;
    
    private String currentScript;
    
    private byte currentTab;
    
    /** Singleton instance */
    public static GameCanvas instance;
    
    /** Thread running this canvas */
    Thread gameThread;
    
    public static Font font = Viewport.font;
    public static int fontHeight = font.getHeight();
    
    public static GameMap map;
    
    public Vector entries =  new Vector();
    
    int cameraX;
    
    int cameraY;
    
    private int flags;
    
    private int pendingSelection;
    
    boolean fadeActive;
    
    int fadeColor;
    
    int fadeAlpha;
    
    boolean flashActive;
    
    int flashDuration;
    
    int flashCount;
    
    int flashColorA;
    
    int flashColorB;
    
    int flashAlpha;
    
    boolean letterboxActive;
    
    int letterboxDuration;
    
    int letterboxCount;
    
    int letterboxTop;
    
    int letterboxBottom;
    
    byte letterboxAxis;
    
    byte letterboxMode;
    
    boolean shakeActive;
    
    int shakeAmount;
    
    int shakeTimer;
    
    public static ActorDef[] actorDefs;
    
    public static SkillTemplate[] skillTemplates;
    
    public static ItemData[] enemyTemplates;
    
    public static SkillDef[] equipTemplates;
    
    public static NpcTemplate[] npcTemplates;
    
    public static ItemInfo[] items;
    
    public static FrameData[] areaTemplates;
    
    public static Hero[] equipments;
    
    public Player player;
    
    public static GameData gameData;
    
    public boolean autoMove = true;
    
    public static Vector partyMembers = new Vector();
    
    public static Vector actors = new Vector();
    
    public static Vector battleUnits = new Vector();
    
    public String mapTitle;
    
    /** Name written into the save slot header */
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
    
    private Image backgroundImage2;
    
    int menuPage;
    
    int menuSelection;
    
    public static final TextStyle highlightStyle = new TextStyle(16777215, 0, (byte)0);
    
    int listOffset;
    
    Payment dialogText;
    
    String dialogSpeaker;
    
    int faceIndex;
    
    Image faceImage;
    
    boolean faceLeft;
    
    public static final TextStyle defaultColors = new TextStyle(16777215, 0, (byte)0);
    
    byte dialogMode;
    
    boolean hasFooterImage;
    
    boolean autoAdvance;
    
    Settings currentMessage;
    
    Vector removeSkillLabel2 = new Vector();
    
    Vector messageFlags = new Vector();
    
    byte dialogStep;
    
    Menu infoBox;
    
    Vector itemList = new Vector();
    
    Vector cardDeck = new Vector();
    
    Hashtable cellTexts = new Hashtable();
    
    boolean refreshPending;
    
    boolean layoutDirty;
    
    boolean hasPendingSelect;
    
    String pendingMessage;
    
    private int hoverRow;
    
    private int hoverCol;
    
    public static int purchaseCount = 0;
    
    public static boolean musicEnabled;
    
    public static boolean bonusFlag;
    
    public static boolean extraFlag;
    
    Vector messageList = new Vector();
    
    boolean messageShowing;
    
    int messageLength;
    
    public static Vector activeTasks = new Vector();
    
    Hero currentTask;
    
    Settings taskText;
    
    Menu actionMenu;
    
    Settings messageText;
    
    Menu confirmMenu;
    
    boolean messageFlag;
    
    MidiPlayer midiPlayer;
    
    String currentMidi;
    
    int midiVolume;
    
    boolean fastMode;

    /** Save slot state: used flag, name and save time of each of the three slots */
    public boolean[] slotSaved = new boolean[3];
    public String[] slotNames = new String[3];
    public String[] slotDetails = new String[3];

    public static int frameDelay = 100;

    boolean newGame;
    
    byte mode;
    
    int restoreX;
    
    int restoreY;
    
    int restoreCursorX;
    
    int lineCount;
    
    int actionCounter;
    public static final int[] pointX = { 0x72 , 0x62 , 0x84 , 0x64 , 0x46 , 0x28 , 0x9F , 0x5F , 0x46 , 0x29 , 0xB2 , 0xA9 , 0xCA , 0x6B , 0x48 , 0x83 , 0x65 };
    public static final int[] pointY = { 0x44 , 0x3D , 0x46 , 0x4D , 0x3A , 0x4C , 0x4A , 0x5C , 0x6C , 0x61 , 0x40 , 0x20 , 0x3E , 0x2C , 0x1F , 0x75 , 0x7C };
    static int defaultSpeed = 5;
    
   int boxWidth = 232;

      /** Gameplay tips */
      public static final String[] tips = {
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

      String[] loadingLines;
      Settings dialogText2;
      boolean dialogShown;
      private static final int[] bitMasks = {8, 4, 2, 1};
      public static final int[][] offsetTableX = {{-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2},
              {0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1}};
      
      public static final int[][] offsetTableY = {{0, -1, 0, -1, 0, -1, 0, -1}, {0, 1, 0, 1, 0, 1, 0, 1},
              {-1, -1, -2, -2, 1, 1, 2, 2}, {-1, -1, -2, -2, 1, 1, 2, 2}};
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
    
    Hud battleScreen;
    
    public static GameMenu fleetScreen;
    
    public boolean flying;
    
    public int badgeCount;
    
    int animTick;
    
    public static ActionFile attackEffect;
    public static ActionFile eff15Effect;
    public static ActionFile eff12Effect;
    
    byte betType; 
    public static final byte[] lowOdds = {30, 50, 20};
    public static final byte[] highOdds = {60, 30, 10};
    
    int betTick;
    
    public String hint;
    
    public static ActionFile betAnimation;
    public static Image[] ballImages;
    
    public static int boxHeight = 100;
    
    public static int cellWidth = 10;
    
    public static final TextStyle defaultTextStyle = new TextStyle(16777215, 0, (byte)0);
    Settings speechBlock;
    
    boolean speechActive;
    
    int scrollX;
    int mapOffset;
    public static int cellHeight = 10;
    public static int cellPadding = 10;
    Image slideImage;
    int offsetY;
    int slideStep;
    byte slideMode;
    String pendingCommand;
    private boolean moveActive;
    private int moveStart;
    private int moveTimer;
    private int bannerX;
    private byte moveEase;
    private int bannerY;
    private int shakeDy;
    public static boolean[] unlockFlags = new boolean[7];
    /** 七和冰棱 bonus texts */
    public static String[] crystalBonusTexts = {
        "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u9632\u5FA1+5%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u4F53\u529B\u4E0A\u9650+10%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u653B\u51FB+5%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u771F\u6C14\u4E0A\u9650+8%",
        "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u5347\u4E00\u7EA7", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u95EA\u907F+2%", "\u4E03\u548C\u51B0\u68F1\uFF08\u5DF2\u53D6\u5F97\uFF09\n\u66B4\u51FB\u7387+3%"
    };
    
    public static String lastValueText;
    
    Vector floatingTexts;
    
    Vector floatingIcons;
    
    public int activeTab;
    
    public int frameB;

    /** Image loaded from "/sp.png" */
    Image backgroundImage; 
    Menu commandMenu2;
    
    /** 超值兑换银两 / 吸星大法无限使用 / 进入随身商店 / 开启等级上限 */
    public static String[] premiumItems = {"\u8D85\u503C\u5151\u6362\u94F6\u4E24","\u5438\u661F\u5927\u6CD5\u65E0\u9650\u4F7F\u7528","\u8FDB\u5165\u968F\u8EAB\u5546\u5E97","\u5F00\u542F\u7B49\u7EA7\u4E0A\u9650"};

    public static String unlimitedHint = "\u83B7\u53D6\u65E0\u9650\u4F7F\u7528\u5438\u661F\u5927\u6CD5\u7684\u529F\u80FD\uFF0C\u8BF7\u5230\u201C\u9526\u56CA\u201D\u4E2D\u8D2D\u4E70\u3002";

    public static String skillName =  "\u5438\u661F\u5927\u6CD5";

    public static String notOpenText = "\u8BE5\u529F\u80FD\u5C1A\u672A\u5F00\u542F\u3002";

    public static String purchasedText = "\u8BE5\u529F\u80FD\u5DF2\u8D2D\u4E70\uFF0C\u8BF7\u8FD4\u56DE\u3002";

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
    boolean payBusy;
    
    byte payType;
    
    String payDescription;
    
    byte savedSoundState;
    
    public GameCanvas(Display display)
    {
        this.setFullScreenMode(true);

        GameCanvas.instance = this;

        Viewport.init(display, this);

        Viewport.setBounds(0, 0, 240, 320);

        Resources.init();
        
        loadSlots();

        battleScreen = new Hud();

        fleetScreen = new GameMenu();

        loadSettings();

        backgroundImage = Resources.loadImage("/sp.png");

        sceneState = 0;

    }

    public void startGame()
    {
        if( gameThread==null )
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /** Writes the header of save slot index (name and save time) to record index + 1 of "XiaoAoDB". */
    public void saveSlot(int index) {
        if(index >= 3){
            return;
        }
        
        ByteArrayOutputStream bArrayOutputStream = null;
        DataOutputStream dataSaver = null;
        try{
            bArrayOutputStream = new ByteArrayOutputStream();
            dataSaver = new DataOutputStream(bArrayOutputStream);
            slotSaved[index] = true;
            dataSaver.writeBoolean(slotSaved[index]);
            slotNames[index] = playerName;
            if (playerName != null) {
               dataSaver.writeUTF(playerName);
            } else {
               dataSaver.writeUTF("");
            }
            
            //保存记录的时间
            Calendar now = Calendar.getInstance();
            int month = now.get(Calendar.MONTH) + 1;
            int day = now.get(Calendar.DAY_OF_MONTH);
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            dataSaver.writeInt(month);
            dataSaver.writeInt(day);
            dataSaver.writeInt(hour);
            dataSaver.writeInt(minute);
            slotDetails[index] = day + "/" + month + " " + hour + ":" + minute;
            
            dataSaver.flush();
            bArrayOutputStream.flush();
            byte[] recordsByteBuff = bArrayOutputStream.toByteArray();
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
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB", true);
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

    public void saveData(int index, byte[] buff){
        try{
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB" +  index, true);
            if (recordStore.getNumRecords() == 0){
                recordStore.addRecord(buff, 0, buff.length);
            }else{
                recordStore.setRecord(1, buff, 0, buff.length);
            }
            saveSlot(index);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public byte[] loadData(int index){
        try{
            RecordStore recordStore = RecordStore.openRecordStore("XiaoAoDB" + index, true);
            if (recordStore.getNumRecords() == 0){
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

   
}
