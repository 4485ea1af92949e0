package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {
   public static String gainLabel = "获得：\n";
   public static String lossLabel = "失去：\n";
   public static String silverLabel = "银两";
   public static String expGainLabel = "获得经验：";
   public static String silverGainLabel = "获得银两：";
   public static String leaveTeamLabel = "离开队伍";
   public static String yesLabel = "是";
   public static String noLabel = "否";
   public static String[] taskOptions = new String[]{"接受任务", "拒绝任务"};
   public static byte sceneState;
   public static byte betPhase;
   public static byte lastByteValue2;
   byte homeState;
   int frameCounter;
   private CommandHandler hud;
   public static GameCanvas instance;
   Thread gameThread;
   public static Font font = Display2.defaultFont;
   public static int fontHeight = font.getHeight();
   public static GameMap map;
   public Vector entries = new Vector();
   int cameraY;
   private int lastButtonState;
   boolean fadeActive;
   public static ActorDef[] actorDefs;
   public static SkillTemplate[] skillTemplates;
   public static ItemData[] enemyTemplates;
   public static SkillDef[] equipTemplates;
   public static NpcTemplate[] npcTemplates;
   public static ItemInfo[] items;
   public static FrameData[] areaTemplates;
   public static Hero[] equipments;
   public Player player;
   public static Bag bag;
   public static Vector partyMembers = new Vector();
   public static Vector actors = new Vector();
   public static Vector battleUnits = new Vector();
   int cursorX;
   int cursorY;
   BattleUnit selectedUnit;
   int menuPage;
   int menuSelection;
   public static final TextStyle highlightStyle;
   int listOffset;
   Payment dialogText;
   Image faceImage;
   public static final TextStyle defaultColors;
   byte dialogMode;
   boolean hasFooterImage;
   boolean autoAdvance;
   Settings currentMessage;
   Vector messageQueue = new Vector();
   // three entries per queued message: mode, footer flag, auto-advance flag
   Vector messageFlags = new Vector();
   byte dialogStep;
   Hashtable cellTexts = new Hashtable();
   public static Vector activeTasks;
   public static String imageExt;
   public static int cellWidth;
   int scrollX;
   int scrollY;
   public static int cellHeight;
   public static int cellTopMargin;
   int mapOffset;
   private int bannerY;
   int backgroundColor = 15852189;

   public void loadNpcTemplates(String fname) {
      InputStream in = null;
      DataInputStream din = null;

      try {
         in = this.getClass().getResourceAsStream(fname);
         din = new DataInputStream(in);
         int count = din.readInt();
         npcTemplates = new NpcTemplate[count];

         for(int i = 0; i < count; ++i) {
            npcTemplates[i] = new NpcTemplate();
            npcTemplates[i].id = din.readShort();
            npcTemplates[i].name = din.readUTF();
            npcTemplates[i].type = din.readByte();
            npcTemplates[i].iconId = din.readShort();
            npcTemplates[i].rank = din.readByte();
            npcTemplates[i].attack = din.readShort();
            npcTemplates[i].defense = din.readShort();
            npcTemplates[i].speed = din.readShort();
            npcTemplates[i].attribute = din.readByte();
            npcTemplates[i].price = din.readShort();
            npcTemplates[i].requiredLevel = din.readByte();
            npcTemplates[i].slot = din.readByte();
            npcTemplates[i].target = din.readByte();
            if (din.readByte() == 0) {
               npcTemplates[i].sellable = false;
            } else {
               npcTemplates[i].sellable = true;
            }

            if (din.readByte() == 0) {
               npcTemplates[i].droppable = false;
            } else {
               npcTemplates[i].droppable = true;
            }

            if (din.readByte() == 0) {
               npcTemplates[i].usable = false;
            } else {
               npcTemplates[i].usable = true;
            }

            npcTemplates[i].effect = din.readByte();
            npcTemplates[i].description = din.readUTF();
         }
      } catch (Exception readError) {
         Logger.log(readError);
      } finally {
         try {
            if (din != null) {
               din.close();
               din = null;
            }
         } catch (Exception closeError) {
            Logger.log(closeError);
         }

         try {
            if (in != null) {
               in.close();
               in = null;
            }
         } catch (Exception closeError) {
            Logger.log(closeError);
         }

      }

   }

   public void loadSceneTemplates(String fname) {
      InputStream in = null;
      DataInputStream din = null;

      try {
         in = this.getClass().getResourceAsStream(fname);
         din = new DataInputStream(in);
         int count = din.readInt();
         items = new ItemInfo[count];

         for(int i = 0; i < count; ++i) {
            items[i] = new ItemInfo();
            items[i].id = din.readShort();
            items[i].name = din.readUTF();
            items[i].type = din.readByte();
            items[i].rank = din.readByte();
            items[i].iconId = din.readShort();
            items[i].target = din.readByte();
            items[i].hpValue = din.readShort();
            items[i].mpValue = din.readShort();
            items[i].attackValue = din.readShort();
            items[i].defenseValue = din.readShort();
            items[i].range = din.readByte();
            items[i].effect = din.readByte();
            items[i].duration = din.readByte();
            items[i].element = din.readByte();
            items[i].price = din.readShort();
            items[i].sellPrice = din.readShort();
            items[i].requiredLevel = din.readByte();
            items[i].description = din.readUTF();
         }
      } catch (Exception readError) {
         Logger.log(readError);
      } finally {
         try {
            if (din != null) {
               din.close();
               din = null;
            }
         } catch (Exception closeError) {
            Logger.log(closeError);
         }

         try {
            if (in != null) {
               in.close();
               in = null;
            }
         } catch (Exception closeError) {
            Logger.log(closeError);
         }

      }

   }

   public void loadAreaTemplates(String fname) {
      InputStream in = null;
      DataInputStream din = null;

      try {
         in = this.getClass().getResourceAsStream(fname);
         din = new DataInputStream(in);
         int count = din.readInt();
         areaTemplates = new FrameData[count];

         for(int i = 0; i < count; ++i) {
            areaTemplates[i] = new FrameData();
            areaTemplates[i].id = din.readShort();
            areaTemplates[i].value = din.readInt();
            areaTemplates[i].kind = din.readByte();
            areaTemplates[i].amount = din.readShort();
            areaTemplates[i].level = din.readByte();
            short[][] grid = this.parseShortGrid(din.readUTF());
            areaTemplates[i].firstIds = grid[0];
            areaTemplates[i].firstCounts = grid[1];
            short[][] secondGrid = this.parseShortGrid(din.readUTF());
            areaTemplates[i].secondIds = secondGrid[0];
            areaTemplates[i].secondCounts = secondGrid[1];
         }
      } catch (Exception readError) {
         Logger.log(readError);
      } finally {
         try {
            if (din != null) {
               din.close();
               din = null;
            }
         } catch (Exception closeError) {
            Logger.log(closeError);
         }

         try {
            if (in != null) {
               in.close();
               in = null;
            }
         } catch (Exception closeError) {
            Logger.log(closeError);
         }

      }

   }

   public void loadTaskTemplates(String fname) {
      try {
         InputStream in = this.getClass().getResourceAsStream(fname);
         DataInputStream din = new DataInputStream(in);
         int count = din.readInt();
         equipments = new Hero[count];

         for(int i = 0; i < count; ++i) {
            equipments[i] = new Hero();
            equipments[i].id = din.readShort();
            equipments[i].name = din.readUTF();
            equipments[i].description = din.readUTF();
            equipments[i].type = din.readByte();
            if (din.readByte() == 0) {
               equipments[i].active = true;
            } else {
               equipments[i].active = false;
            }

            short[][] grid = this.parseShortGrid(din.readUTF());
            equipments[i].requiredIds = grid[0];
            equipments[i].requiredCounts = grid[1];
            equipments[i].rewardExp = din.readShort();
            equipments[i].rewardSilver = din.readShort();
            short[][] rewardGrid = this.parseShortGrid(din.readUTF());
            equipments[i].rewardIds = rewardGrid[0];
            equipments[i].rewardCounts = rewardGrid[1];
            short[][] targetGrid = this.parseShortGrid(din.readUTF());
            equipments[i].targetIds = targetGrid[0];
            equipments[i].targetCounts = targetGrid[1];
            equipments[i].hint = din.readUTF();
         }

         din.close();
         in.close();
      } catch (Exception readError) {
         Logger.log(readError);
      }

   }

   public static ActorDef findItemTemplate(int code) {
      for(int i = 0; i < actorDefs.length; ++i) {
         if (actorDefs[i].id == code) {
            return actorDefs[i];
         }
      }

      return null;
   }

   public static SkillTemplate findSkillTemplate(int id) {
      for(int i = 0; i < skillTemplates.length; ++i) {
         if (skillTemplates[i].id == id) {
            return skillTemplates[i];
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

   public static SkillDef findShopTemplate(int code) {
      for(int i = 0; i < equipTemplates.length; ++i) {
         if (equipTemplates[i].id == code) {
            return equipTemplates[i];
         }
      }

      return null;
   }

   public static NpcTemplate findNpcTemplate(int id) {
      for(int i = 0; i < npcTemplates.length; ++i) {
         if (npcTemplates[i].id == id) {
            return npcTemplates[i];
         }
      }

      return null;
   }

   public static ItemInfo findSceneTemplate(int id) {
      for(int i = 0; i < items.length; ++i) {
         if (items[i].id == id) {
            return items[i];
         }
      }

      return null;
   }

   public static FrameData findAreaTemplate(int code) {
      for(int i = 0; i < areaTemplates.length; ++i) {
         if (areaTemplates[i].id == code) {
            return areaTemplates[i];
         }
      }

      return null;
   }

   public static Hero findTaskTemplate(int id) {
      for(int i = 0; i < equipments.length; ++i) {
         if (equipments[i].id == id) {
            return equipments[i];
         }
      }

      return null;
   }

   public ItemInfo setSceneValue(int did, int value) {
      ItemInfo data = findSceneTemplate(did);
      if (data != null) {
         bag.addItem(data, value);
      }

      return data;
   }

   public int getSceneValue(int did) {
      ItemInfo data = findSceneTemplate(did);
      return data == null ? 0 : bag.getItemCount(data);
   }

   public NpcTemplate setNpcValue(int npcId, int value) {
      NpcTemplate data = findNpcTemplate(npcId);
      if (data != null) {
         bag.addNpcTemplate(data, value);
      }

      return data;
   }

   public int getNpcValue(int npcId) {
      NpcTemplate data = findNpcTemplate(npcId);
      return data == null ? 0 : bag.getNpcTemplateCount(data);
   }

   public void clearBag(int id) {
      bag.clear(id);
   }

   public ListEntry getTaskById(int id) {
      Hero taskData = findTaskTemplate(id);
      return taskData == null ? null : this.getOrCreateTask(taskData);
   }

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

   public void announceTaskUpdate(int id, boolean showTip) {
      ListEntry task = this.getTaskById(id);
      if (showTip && task != null) {
         this.showDialogWithOptions("更新任务：" + task.source.name, (byte)0, (byte)0, false);
         this.hud.refresh();
      }
   }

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

   public ListEntry acceptTask(int id) {
      ListEntry task = this.findTaskEntry(id);
      if (task != null) {
         task.mark = 1;
      }

      return task;
   }

   public ListEntry completeTask(int id) {
      ListEntry task = this.findTaskEntry(id);
      if (task != null) {
         task.mark = 2;
      }

      return task;
   }

   public void announceTaskComplete(int id, boolean showTip) {
      ListEntry task = this.completeTask(id);
      if (showTip && task != null) {
         this.showDialogWithOptions("完成任务：" + task.source.name, (byte)0, (byte)0, false);
         this.hud.refresh();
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

   public byte getTaskState(int id) {
      ListEntry task = this.findTaskEntry(id);
      return task == null ? -1 : task.mark;
   }

   public void clearActors() {
      battleUnits.removeAllElements();
      actors.removeAllElements();
   }

   public void addActor(Sprite actor) {
      actors.addElement(actor);
   }

   public void addSortEntryById(int id) {
      int i = 0;
      boolean exist = false;

      for(i = 0; i < partyMembers.size(); ++i) {
         if (((Player)partyMembers.elementAt(i)).sortId == id) {
            exist = true;
            break;
         }
      }

      if (!exist) {
         ActorDef def = findItemTemplate(id);
         if (def == null) {
            throw new RuntimeException("No Such SortID: " + id);
         }

         Player s = new Player(def);
         partyMembers.addElement(s);
      }

   }

   public void addSortEntry(Player s) {
      int i = 0;
      boolean exist = false;

      for(i = 0; i < partyMembers.size(); ++i) {
         if (((Player)partyMembers.elementAt(i)).sortId == s.sortId) {
            exist = true;
            break;
         }
      }

      if (!exist) {
         partyMembers.addElement(s);
      }

   }

   public void removeSortEntry(int id) {
      int i = 0;
      boolean exist = false;

      int k;
      for(k = 0; k < partyMembers.size(); ++k) {
         if (((Player)partyMembers.elementAt(k)).sortId == id) {
            i = k;
            exist = true;
            break;
         }
      }

      if (exist) {
         Player s = (Player)partyMembers.elementAt(i);

         // equipped slots go back into the bag
         for(k = 0; k < this.player.slots.length; ++k) {
            if (s.slots[k] != null) {
               bag.addNpcTemplate(s.slots[k], 1);
            }
         }

         Player.savedLevels[s.profile.id] = s.level;
         Player.levelItems[s.profile.id] = new int[s.items.size()];

         for(k = 0; k < s.items.size(); ++k) {
            SkillDef e = (SkillDef)s.items.elementAt(k);
            Player.levelItems[s.profile.id][k] = e.id;
         }

         partyMembers.removeElementAt(i);
      }

   }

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
               if (npc.npcId == id) {
                  return npc;
               }
            }
         }

         System.out.println("No Such Npc: " + id);
         return null;
      }
   }

   public boolean spawnNpc(int id, int kind, byte direct, int x, int y, String name) {
      SkillTemplate def = findSkillTemplate(kind);
      if (def == null) {
         throw new RuntimeException("No Such SortID: " + kind);
      } else {
         return this.spawnNpcFromTemplate(id, def, direct, x, y, name);
      }
   }

   public boolean spawnNpcFromTemplate(int id, SkillTemplate def, byte direct, int x, int y, String name) {
      BattleUnit actor = new BattleUnit(id, def, x, y, direct);
      this.setActorName(actor, name);
      this.addActor(actor);
      return actor.visible;
   }

   public void showDialog(String text, byte alignMode) {
      this.showDialogWithOptions(text, (byte)1, alignMode, false);
   }

   public void showDialogWithOptions(String text, byte textColor, byte alignMode, boolean showBox) {
      this.queueDialog(text, textColor, alignMode, showBox, false);
   }

   public void queueDialog(String text, byte textColor, byte alignMode, boolean showBox, boolean autoAdvance) {
      Settings msg = new Settings(text, 220, font, defaultColors, textColor);
      if (alignMode == 0) {
         int savedH = 5;
         if (msg.getLineCount() <= savedH) {
            msg.setViewport(fontHeight * msg.getLineCount(), fontHeight, 0);
         } else {
            msg.setViewport(fontHeight * savedH, fontHeight, 2);
         }
      } else if (alignMode == 1) {
         msg.setViewport(270, fontHeight, 2);
      }

      if (this.currentMessage == null) {
         this.currentMessage = msg;
         this.dialogMode = alignMode;
         this.hasFooterImage = showBox;
         this.autoAdvance = autoAdvance;
         if (this.autoAdvance) {
            this.currentMessage.setMode(2);
         }
      } else {
         this.messageQueue.addElement(msg);
         this.messageFlags.addElement(new Byte(alignMode));
         this.messageFlags.addElement(new Boolean(showBox));
         this.messageFlags.addElement(new Boolean(autoAdvance));
      }

      if (sceneState != 9) {
         this.dialogStep = sceneState;
      }

      sceneState = 9;
   }

   public void updateLoading() {
      if (this.dialogText != null && (this.isLeftHeld() || isDownHeld())) {
         this.listOffset += 2;
         if (this.listOffset >= this.dialogText.getLength()) {
            this.faceImage = null;
            this.dialogText.release();
            Display2.clearKeys();
            sceneState = 5;
            this.autoSave();
         }
      }

   }

   public void updateDialog() {
      if (this.currentMessage != null) {
         boolean finish = false;
         if (this.hasFooterImage) {
            if (Display2.isKeyPressed(11, true)) {
               finish = true;
            }
         } else if (Display2.isKeyPressed(10, true) || this.isLeftHeld()) {
            finish = true;
         }

         if (finish) {
            this.currentMessage = null;
            if (this.messageQueue.isEmpty()) {
               sceneState = this.dialogStep;
               this.autoSave();
            } else {
               this.currentMessage = (Settings)this.messageQueue.firstElement();
               this.messageQueue.removeElementAt(0);
               this.dialogMode = (Byte)this.messageFlags.firstElement();
               this.messageFlags.removeElementAt(0);
               this.hasFooterImage = (Boolean)this.messageFlags.firstElement();
               this.messageFlags.removeElementAt(0);
               this.autoAdvance = (Boolean)this.messageFlags.firstElement();
               this.messageFlags.removeElementAt(0);
               if (this.autoAdvance) {
                  this.currentMessage.setMode(2);
               }
            }
         }
      }

   }

   public ActionFile loadSpriteSet(String path, String action, String[] animations) {
      int i = 0;
      String ainame = path + action + ".a2";
      String[] aimgName = new String[animations.length];

      for(i = 0; i < aimgName.length; ++i) {
         aimgName[i] = path + animations[i] + imageExt;
      }

      ActionFile stick = ActionFile.load(ainame, aimgName);
      return stick;
   }

   public void openMenu(int page) {
      Display2.clearKeys();
      this.menuPage = 0;
      this.menuSelection = page;
      sceneState = 11;
   }

   public void setCellText(int ax, int ay, String text) {
      // cells are keyed by their row-major index on the map
      Integer key = new Integer(ay * map.columns + ax);
      if (text != null) {
         if (text.length() != 0) {
            this.cellTexts.put(key, text);
         } else {
            this.cellTexts.remove(key);
         }
      } else {
         this.cellTexts.remove(key);
      }

   }

   public void setCellTextRange(int ax1, int ay1, int ax2, int ay2, String text) {
      for(int ax = ax1; ax <= ax2; ++ax) {
         for(int ay = ay1; ay <= ay2; ++ay) {
            this.setCellText(ax, ay, text);
         }
      }

   }

   public String getCellText(int ax, int ay) {
      Integer key = new Integer(ay * map.columns + ax);
      String text = (String)this.cellTexts.get(key);
      return text;
   }

   public void setNpcName(int npcId, String name) {
      BattleUnit npc = this.findNpcById(npcId);
      if (npc != null) {
         this.setActorName(npc, name);
      }

   }

   public void setActorName(BattleUnit npc, String text) {
      if (text != null && text.length() == 0) {
         text = null;
      }

      npc.name = text;
   }

   public void setNpcParam(int npcId, int pr) {
      BattleUnit npc = this.findNpcById(npcId);
      if (npc != null) {
         npc.param = pr;
      }

   }

   static {
      highlightStyle = new TextStyle(16777215, 0, (byte)0);
      defaultColors = new TextStyle(16777215, 0, (byte)0);
      activeTasks = new Vector();
      imageExt = ".png";
      cellWidth = 10;
      cellHeight = 10;
      cellTopMargin = 10;
   }
}
