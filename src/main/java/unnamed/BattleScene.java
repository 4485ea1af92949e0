/*
 * Runs one turn-based battle between a party of heroes and a set of enemy cards, from staged
 * loading through alternating turns to the reward and level-up panels. setupBattle stores the
 * lineup and sets mode 9, so each following update call runs one loadPhase step; phase 10 switches
 * to mode 0. In mode 0 handleKeys drives the active hero's commandState machine, while update
 * advances every sprite's action state, applies pending damage and sorts draw order by y. When
 * every ally has acted, mode 1 lets enemies act one at a time through enemyAct and then hands back
 * to mode 0. Victory or the round limit opens the result panel (mode 2), where fire presses step
 * through experience, loot and level-up screens until release frees the battle images. Much of the
 * state is static (allies, enemies, activeUnit, battleEffects, shake and flash flags), so every
 * instance shares it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
{

  /**
   * Row captions of the level-up panel; entry i is drawn beside drawResultRow row i, so their
   * order must match oldStats indices 0 to 4.
   */
  public static String[] attributeLabels=new String[]
  {"等级","体力","真气","攻击","防御"};

  /**
   * Command glyphs drawn at buttonPositions pairs 0 to 4; the order matches hero.commandIndex in
   * handleCommandInput, where index 0 starts attack targeting, 1 opens skills, 2 items, 3 the shop
   * and 4 fleeing.
   */
  public static String[] commandLabels=new String[]
  {"攻","技","物","商","逃"};


  /**
   * Prefixed to rewardExp to build the state 0 result text in setState.
   */
  public static String expGainLabel="获得经验";

  /**
   * Written before each newly learned skill name in the state 2 level-up text.
   */
  public static String learnLabel="习得";
  /**
   * moneyLabel and taelLabel wrap rewardGold at the start of rewardText.
   */
  public static String moneyLabel="金钱";
  public static String taelLabel="两";


  /**
   * skillLabel titles the skill panel; qiLabel is drawn before the current/maximum MP numbers
   * there.
   */
  public static String skillLabel="技能";
  public static String qiLabel="真气";


  public static String itemLabel="物品";
  public static String repeatItemPrompt="是否使用无限复活？";
  /**
   * Messages shown through showDialogWithOptions: no escape when canEscape is false, command 5
   * while musicEnabled is false, too little MP for a skill, flee outcomes in mode 5, and items
   * with no valid target.
   */
  public static String cannotFleeMsg="无法逃跑!";
  public static String featureLockedMsg="功能未开启！";

  public static String insufficientQiMsg="真气不足！";
  public static String teamWipedMsg="队伍全灭！";
  public static String fleeSuccessMsg="逃跑成功！";
  public static String fleeFailMsg="逃跑失败！";
  public static String cannotUseMsg="无法使用！";

  /**
   * Layout uses a fixed 240 by 320 screen; panelWidthBase sets the menu widths (240 - 85 = 155
   * px).
   */
  public int screenWidth=240,screenHeight=320,panelWidthBase=screenWidth,panelHeightBase=screenHeight,scrollX=0,scrollY=0;

  /**
   * Set when an enemy commits an action in enemyAct; mode 1 picks no further enemy until it is
   * cleared after the post-hit wait.
   */
  public static boolean actionPending;
  /**
   * Counts frames after turnEnded is set; once it passes 10 the enemy phase may continue.
   */
  public static int enemyWaitCounter;
  /**
   * Set when an ally's hit-reaction animation (action 2) ends, which starts the post-hit wait in
   * mode 1.
   */
  public static boolean turnEnded;
  /**
   * Frames spent in mode 1 since the last enemy action; a new enemy acts only once it reaches 10.
   */
  public static int enemyTurnDelay;

  /**
   * When true, the reward step restores HP and MP of the ally it is processing and clears the flag
   * on that first ally.
   */
  public boolean needsRefresh;
  public String afterScript;
  /**
   * Incremented at the end of each enemy round when hasRounds is set; reaching maxRounds ends the
   * battle as a victory.
   */
  public byte roundCount;
  /**
   * hasRounds is set only when setupBattle gets a positive round count; autoMode makes enemies
   * invincible and always use skill 13.
   */
  public boolean hasRounds,autoMode;
  public byte maxRounds;
  /**
   * Stays true until setupBattle and becomes true again in release; update returns early while it
   * is set, except during loading.
   */
  public boolean isFinished=true;
  /**
   * Cleared during loading when any enemy has noLevelScale set; the flee command then only shows
   * cannotFleeMsg.
   */
  public boolean canEscape;
  /**
   * Set to 10 when fleeing starts and counted down each mode 5 update; the escape roll happens
   * once it drops below zero.
   */
  public int fleeTimer;
  /**
   * fled is set by a successful escape, and the next mode 5 update releases the battle;
   * readyToRetreat mirrors checkRetreat's last result.
   */
  public boolean fled,readyToRetreat;



  /**
   * Values stored in outcome: modeIdle after victory or escape, modeFlee when the whole party
   * falls in a normal battle.
   */
  public static byte modeIdle=0;
  public static byte modeFlee=1;
  public byte outcome;






  /**
   * While isShaking, shake runs once per update and moves offsetY with shakeCounter.
   */
  public static boolean isShaking;
  public static int shakeCounter;






  /**
   * Only type 0 has behaviour in shake.
   */
  public static byte shakeType;

  /**
   * Added to the background's draw position in paint, so shaking moves only the backdrop.
   */
  public static int offsetX,offsetY;

  /**
   * Set by startFlash; while it is true paint covers the screen in white before the sprites.
   */
  public static boolean isFlashing;
  public static int flashTimer;

  public static byte flashType;


  /**
   * Top y of the background strip, set in loading phase 9 from the background's height.
   */
  private int bottomY;
  /**
   * Cleared both when loading begins and in release, so entries never outlive one battle.
   */
  public static Hashtable imageCache=new Hashtable();




  /**
   * Item chosen in commandState 5; updateAll uses its flags to steer targeting in commandState 6
   * and applyItemEffect consumes it.
   */
  private Bonus selectedItem;



  private Image buttonImage;
  /**
   * Frame data from the jiemian .a2 file paired with two images; its frame 0 is drawn behind the
   * skill and item panels.
   */
  private ActionFile menuPanel;
  /**
   * Not loaded by loadPhase: fightBackground must be set before phase 9 reads its height, and
   * panelImage before the command bar is drawn.
   */
  public static Image fightBackground,panelImage;
  private Image ziImage,mieImage,quanImage,fightFrameImage,fightIconImage,hpBarImage,numberFont;
  private Image slashImage,dashImage,skillIcons[],rectImage,textFont,hitNumberFont,smallFont,numberFontSmall,digitFont;
  private Image digitFontLarge;
  private Image[] smallHeads,heads;
  private Image pillImage,arrowGreen,menuFont,greenFont;


  /**
   * Added to the y of the bobbing target marker, so it moves up to two pixels either way.
   */
  private static byte[] bobOffsets={1,2,2,1,-1,-2,-2,-1};
  /**
   * Frame of the selection ring in the command bar; any key press resets it to 0, and updateAll
   * advances it up to 3 while the bar is open.
   */
  private int cursorFrame;
  /**
   * x,y pairs relative to the command bar origin for command indices 0 to 5: 0 is the centre, 1
   * left, 2 below, 3 above, 4 right, and 5 above 3.
   */
  private final int[] buttonPositions={
  42,45,
  0,45,
  42,88,
  42,5,
  85,45,
  45,-35};
  /**
   * Flat x,y pairs per slot, filled by layoutUnits from the team sizes.
   */
  private int[] allyLayout,enemyLayout;
  /**
   * Battle phase: 9 while loading, 0 for the party's commands, 1 for enemy turns, 2 for the result
   * panels and 5 while fleeing; paint also draws a panel for 3.
   */
  private byte mode;


  public static HeroUnit[] allies;

  public static Fighter[] enemies;

  /**
   * All allies followed by all enemies in creation order; a sprite's index here is the index used
   * in yPositions and drawOrder.
   */
  private Vector sprites=new Vector();
  /**
   * Unit whose turn it is, chosen by selectNextUnit; command input and drawing apply only while it
   * is a HeroUnit.
   */
  public static Fighter activeUnit;
  /**
   * Sized to the sprite count in phase 9 and refilled every update before sortByValue reorders
   * them.
   */
  private int[] yPositions,drawOrder;
  /**
   * Rebuilt each time a menu opens and set to null on cancel or after a skill is confirmed.
   */
  Menu skillList,itemList;
  RollingCredits skillTooltip,itemTooltip;
  public int skillMenuWidth,skillMenuRows;
  /**
   * Row height of both menus before their +5 padding: 20 for small fonts, otherwise fontHeight +
   * 2.
   */
  public int menuRowHeight;
  /**
   * Plays skill animations and ranged chases; it is primed with initFrom and started with init or
   * startChase.
   */
  public static Combatant battleEffects;
  public int itemMenuWidth,itemMenuRows;
  private int rewardGold;
  /**
   * Flat lists of (id, count) pairs built by computeRewards and paid out by grantRewards.
   */
  private Vector dropItems=new Vector(),dropGear=new Vector();
  /**
   * White text for the result panels, black text for the menu tooltips built by createTip.
   */
  public static final TextStyle whiteStyle=new TextStyle(0xFFFFFF,0,(byte)0),
  blackStyle=new TextStyle(0x000000,0,(byte)0);

  /**
   * Text of the current result screen; setState replaces it and leaves it null when a state has no
   * text.
   */
  RollingCredits currentTip;



  /**
   * Sum over enemies of rolled experience times enemy level; each surviving ally receives the full
   * amount.
   */
  public int rewardExp;
  public String rewardText;
  /**
   * Result sub-step: 0 experience, 1 gold and loot, 2 level-up details.
   */
  byte state;

  /**
   * Index into levelUpHeroes of the hero shown in state 2; reset to 0 by release.
   */
  byte selectedIndex;
  private Vector levelUpHeroes=new Vector();

  /**
   * Hero stats before levelling, captured by showResult; indices match attributeLabels rows.
   */
  private int[] oldStats;
  /**
   * Current and target geometry of the result panel, set by setPanelSize and grown by expandPanel.
   */
  public int panelX,panelY,panelWidth,panelHeight,panelMaxWidth,panelMaxHeight;
  public boolean panelOpened;
  public static ActionFile statusEffects;
  Hero2[] heroes;
  Card[] enemyCards;

  /**
   * Loading step counter; loadPhase runs the case for the current value, then increments it.
   */
  int phase;

  /**
   * Stores the lineup and arms staged loading without loading anything; mode 9 makes the next
   * update calls run loadPhase from phase 0. The round count is narrowed to a byte, and a count of
   * zero or less leaves hasRounds as it was.
   */
  public void setupBattle(Hero2[] heroes,Card[] enemyCards,String afterScript,boolean autoMode,int rounds)
  {
	this.heroes=heroes;
	this.enemyCards=enemyCards;
	this.afterScript=afterScript;

	this.autoMode=autoMode;
	isFinished=false;
	maxRounds=(byte)rounds;
	roundCount=0;
	actionPending=false;
	needsRefresh=false;
	if(maxRounds>0)
	{
	  hasRounds=true;
	}
	readyToRetreat=false;
	// The game menu drops its images before the battle images load; release reloads them with
	// loadBaseImages.
	GameCanvas.gameMenu.releaseImages();
	phase=0;
	mode=9;
  }

  public void loadPhase()
  {
	// One step per call, so loading spreads over eleven update calls, during which paint draws the
	// closing curtain. Phases 0 and 6 only advance the counter. Order matters: 7 and 8 need the
	// arrays from phase 1, phase 9 reads enemy levels set in phase 8, and phase 10 ends loading.
	switch(phase)
	{
	  case 1:
		imageCache.clear();
		battleEffects=new Combatant();
		// Array sizes come from the inputs; layoutUnits switches on these lengths in phase 7.
		allies=new HeroUnit[heroes.length];
		enemies=new Fighter[enemyCards.length];
		break;
	  case 2:



		ziImage=Draw.loadImage(GameCanvas.imageDir+"zi"+GameCanvas.imageExt);
		mieImage=Draw.loadImage(GameCanvas.imageDir+"mie"+GameCanvas.imageExt);
		quanImage=Draw.loadImage(GameCanvas.imageDir+"quan"+GameCanvas.imageExt);
		fightFrameImage=Draw.loadImage(GameCanvas.imageDir+"fight_jiemian"+GameCanvas.imageExt);

		fightIconImage=Draw.loadImage(GameCanvas.imageDir+"fight_icon"+GameCanvas.imageExt);

		hpBarImage=Draw.loadImage(GameCanvas.imageDir+"xuetiao"+GameCanvas.imageExt);

		numberFont=Draw.loadImage(GameCanvas.imageDir+"xiaozi"+GameCanvas.imageExt);
		slashImage=Draw.loadImage(GameCanvas.imageDir+"xiao_gang"+GameCanvas.imageExt);

		break;
	  case 3:
		skillIcons=new Image[2];
		for(int i=0;i<skillIcons.length;i++)
		{
		  skillIcons[i]=Draw.loadImage(GameCanvas.imageDir+"skill_icon"+i+GameCanvas.imageExt);
		}



		rectImage=Draw.loadImage(GameCanvas.imageDir+"rect0"+GameCanvas.imageExt);
		textFont=Draw.loadImage(GameCanvas.imageDir+"zi4"+GameCanvas.imageExt);
		hitNumberFont=Draw.loadImage(GameCanvas.imageDir+"finghthongzi"+GameCanvas.imageExt);
		smallFont=Draw.loadImage(GameCanvas.imageDir+"zi6"+GameCanvas.imageExt);
		numberFontSmall=Draw.loadImage(GameCanvas.imageDir+"shuzi2"+GameCanvas.imageExt);
		digitFont=Draw.loadImage(GameCanvas.imageDir+"shuzi"+GameCanvas.imageExt);
		digitFontLarge=Draw.loadImage(GameCanvas.imageDir+"shuzi3"+GameCanvas.imageExt);
		dashImage=Draw.loadImage(GameCanvas.imageDir+"gang"+GameCanvas.imageExt);
		arrowGreen=Draw.loadImage(GameCanvas.imageDir+"jiantoulv"+GameCanvas.imageExt);
		greenFont=Draw.loadImage(GameCanvas.imageDir+"zilv"+GameCanvas.imageExt);
		break;
	  case 4:
		String menuFramePath=GameCanvas.imageDir+"jiemian"+".a2";
		pillImage=Draw.loadImage(GameCanvas.imageDir+"danyao"+GameCanvas.imageExt);


		buttonImage=Draw.loadImage(GameCanvas.imageDir+"anniu"+GameCanvas.imageExt);
		Image menuImages[]=new Image[2];
		menuImages[0]=Draw.loadImage(GameCanvas.imageDir+"jiemian"+GameCanvas.imageExt);
		menuImages[1]=Draw.loadImage(GameCanvas.imageDir+"renwu4"+GameCanvas.imageExt);
		// Combines the .a2 frame data with the two images just loaded.
		menuPanel=ActionFile.loadFromPath(menuFramePath,menuImages);
		menuFont=Draw.loadImage(GameCanvas.imageDir+"menufont"+GameCanvas.imageExt);
		String effectPath=GameCanvas.actionPath+"eff19"+".a2";
		Image effectImages[]=new Image[1];
		effectImages[0]=Draw.loadImage(GameCanvas.actionPath+"eff19"+GameCanvas.imageExt);
		statusEffects=ActionFile.loadFromPath(effectPath,effectImages);
		break;
	  case 5:

		smallHeads=new Image[3];
		for(int i=0;i<smallHeads.length;i++)
		{
		  smallHeads[i]=Draw.loadImage(GameCanvas.imageDir+"smallhead"+i+GameCanvas.imageExt);
		}
		heads=new Image[3];
		for(int i=0;i<heads.length;i++)
		{
		  heads[i]=Draw.loadImage(GameCanvas.imageDir+"head_"+(i+1)+GameCanvas.imageExt);
		}
		break;
	  case 7:
		// Layouts exist only for one to three units per side; heroes i uses layout pair i.
		layoutUnits();
		for(int i=0;i<heroes.length;i++)
		{
		  allies[i]=new HeroUnit(heroes[i],
		  allyLayout[i*2],allyLayout[i*2+1]);
		  sprites.addElement(allies[i]);
		}
		break;
	  case 8:
		for(int i=0;i<enemyCards.length;i++)
		{
		  // Enemies are built against the level of the first hero and made invincible in autoMode.
		  enemies[i]=new Fighter(enemyCards[i],
		  enemyLayout[i*2],enemyLayout[i*2+1],heroes[0].level);
		  enemies[i].setInvincible(autoMode);
		  sprites.addElement(enemies[i]);
		}

		break;
	  case 9:




		// A single enemy with noLevelScale is enough to forbid escape.
		if(anyFlagged(enemies))
		{
		  canEscape=false;
		}
		else
		{
		  fleeTimer=0;
		  fled=false;
		  canEscape=true;
		}


		// Needs enemies[i].level, so it must follow phase 8.
		computeRewards(enemyCards);
		// Sized after both teams are in sprites so that every sprite has a slot.
		yPositions=new int[sprites.size()];
		drawOrder=new int[sprites.size()];

		if(GameCanvas.fontHeight<20)
		{
		  menuRowHeight=20;
		}
		else
		{
		  menuRowHeight=GameCanvas.fontHeight+2;
		}
		// The background strip ends 88 px above the bottom of the screen.
		bottomY=screenHeight-88-fightBackground.getHeight();
		// Picks the first ally able to act so that mode 0 starts with a valid activeUnit.
		selectNextUnit(0);
		break;
	  case 10:



		// Leaving mode 9 makes update stop calling loadPhase and start the battle.
		mode=0;
		break;
	}

	// Incremented even for phases without a case.
	phase++;
  }

  /**
   * Returns true and sets readyToRetreat when any ally is level 35 or higher; a true customFlag
   * forces false. Example: levels 20 and 36 give true. A true result skips the experience panel
   * and the experience grant.
   */
  public boolean checkRetreat(boolean customFlag)
  {
	if(customFlag)
	{
	  readyToRetreat=false;
	  return(false);
	}
	for(int i=0;i<allies.length;i++)
	{
	  if(allies[i].hero.level>=35)
	  {
		readyToRetreat=true;
		return(true);
	  }
	}
	return(false);
  }

  /**
   * Builds the text for result sub-step s and resizes the panel to it; the panel restarts
   * collapsed, so expandPanel animates it again. Each tip's viewport is as tall as all its lines,
   * so the text does not scroll.
   */
  public void setState(byte s)
  {
	currentTip=null;
	switch(s)
	{
	  case 0:
		currentTip=new RollingCredits(expGainLabel+rewardExp,
		screenWidth,GameCanvas.font,whiteStyle,(byte)0);
		currentTip.setViewport(currentTip.getLineCount()*GameCanvas.fontHeight,
		GameCanvas.fontHeight,0);
		setPanelSize(currentTip.getHeight()+10);
		break;
	  case 1:
		currentTip=new RollingCredits(rewardText,
		screenWidth,GameCanvas.font,whiteStyle,(byte)0);
		currentTip.setViewport(currentTip.getLineCount()*GameCanvas.fontHeight,
		GameCanvas.fontHeight,0);
		setPanelSize(currentTip.getHeight()+10);
		break;
	  case 2:
		// Reads the hero at selectedIndex; with no new skills currentTip stays null and the panel
		// is 105 px tall.
		Hero2 hero=(Hero2)levelUpHeroes.elementAt(selectedIndex);
		String str="";
		int tipHeight=0;
		if(!hero.newSkills.isEmpty())
		{
		  for(int j=0;j<hero.newSkills.size();j++)
		  {
			SkillDef skill=(SkillDef)hero.newSkills.elementAt(j);
			// The inline colour tag highlights each skill name; one line is added per learned
			// skill.
			str+=learnLabel+"<c=7cfa00,000000,1>"+skill.name+"</c>"+"\n";
		  }
		  currentTip=new RollingCredits(str,screenWidth,GameCanvas.font,whiteStyle,(byte)0);
		  currentTip.setViewport(currentTip.getLineCount()*GameCanvas.fontHeight,
		  GameCanvas.fontHeight,0);
		  tipHeight=currentTip.getHeight();
		}
		setPanelSize(105+tipHeight);
		break;
	}
	state=s;
  }

  /**
   * Starts the panel at one tenth of the target width, centred horizontally, at half the target
   * height, with its top already at the final centred y. Example: 240 wide gives width 24 at x =
   * (240 - 24) >> 1 = 108.
   */
  public void setPanelSize(int maxHeight)
  {
	panelMaxWidth=screenWidth;
	panelMaxHeight=maxHeight;
	panelX=(screenWidth-panelMaxWidth/10)>>1;
	panelY=(screenHeight-panelMaxHeight)>>1;
	panelWidth=panelMaxWidth/10;
	panelHeight=panelMaxHeight/2;
	panelOpened=false;
  }

  /**
   * Each call moves x left 20 and widens by 40, so the panel grows about its centre, and adds 10
   * to the height. Width finishes when x + width reaches the screen width; traced from x 108 and
   * width 24, that is the seventh call. Height finishes the call after it reaches panelMaxHeight,
   * e.g. 30 to 60 takes four calls. panelOpened is set only when both are done.
   */
  public void expandPanel()
  {
	boolean widthDone=false;
	boolean heightDone=false;
	if(panelX>0)
	{
	  panelX-=20;
	}
	if(panelX+panelWidth<panelMaxWidth)
	{
	  panelWidth+=40;
	}
	else
	{
	  widthDone=true;
	  panelX=0;
	  panelWidth=screenWidth;
	}
	if(panelY+panelHeight<panelY+panelMaxHeight)
	{
	  panelHeight+=10;
	}
	else
	{
	  heightDone=true;
	  panelHeight=panelMaxHeight;
	}
	if(widthDone&&heightDone)
	{
	  panelOpened=true;
	}
  }

  /**
   * Rolls gold, drops and experience for each card against the matching enemy's level, then merges
   * duplicate drop ids into counts and builds rewardText. enemies must already exist, since enemy
   * i's level scales card i's rewards.
   */
  public void computeRewards(Card[] cards)
  {
	rewardGold=0;
	rewardExp=0;
	Vector itemDrops=new Vector();
	Vector gearDrops=new Vector();
	dropItems.removeAllElements();
	dropGear.removeAllElements();
	String itemText="";
	String gearText="";
	for(int i=0;i<cards.length;i++)
	{
	  FrameData drop=cards[i].drop;
	  int level=enemies[i].level;
	  // Gold grows by one base amount per ten levels: goldBase 5 at level 23 gives 5 * (23/10 + 1)
	  // = 15 before the random extra.
	  int gold=drop.goldBase*(level/10+1);
	  if(drop.goldRange>0)
	  {
		gold+=Draw.randomInt(gold,drop.goldBase+drop.goldRange);
	  }
	  rewardGold+=gold;
	  for(int j=0;j<drop.itemChances.length;j++)
	  {
		// Each item and gear entry is rolled independently with Draw.randomInt(0,100) against its
		// chance, so one card can drop several entries.
		if(Draw.randomInt(0,100)<=drop.itemChances[j])
		{
		  itemDrops.addElement(new Integer(drop.itemIds[j]));
		}
	  }
	  for(int j=0;j<drop.gearChances.length;j++)
	  {
		if(Draw.randomInt(0,100)<=drop.gearChances[j])
		{
		  gearDrops.addElement(new Integer(drop.gearIds[j]));
		}
	  }
	  int exp=Draw.randomInt(drop.expBase,drop.expBase+drop.expRange);
	  // Experience is scaled by level: a roll of 5 from a level 23 enemy adds 115.
	  rewardExp+=exp*level;
	}
	// collapse the dropped ids into (id, count) pairs
	while(!itemDrops.isEmpty())
	{
	  int id=((Integer)itemDrops.elementAt(0)).intValue();
	  int count=0;
	  for(int j=0;j<itemDrops.size();j++)
	  {
		if(id==((Integer)itemDrops.elementAt(j)).intValue())
		{
		  count++;
		  itemDrops.setElementAt(new Integer(-1),j);
		}
	  }
	  for(int j=0;j<itemDrops.size();j++)
	  {
		if(((Integer)itemDrops.elementAt(j)).intValue()==-1)
		{
		  itemDrops.removeElementAt(j);
		}
	  }
	  // After a pass, -1 markers can remain in the list; a later pass then reads -1 as its id, and
	  // this check keeps such passes from adding a pair. Example: drops 7, 3, 7 become the pairs
	  // (7,2), (3,1).
	  if(id!=-1)
	  {
		dropItems.addElement(new Integer(id));
		dropItems.addElement(new Integer(count));
	  }
	}
	// Same merging as for items, applied to gear ids.
	while(!gearDrops.isEmpty())
	{
	  int id=((Integer)gearDrops.elementAt(0)).intValue();
	  int count=0;
	  for(int j=0;j<gearDrops.size();j++)
	  {
		if(id==((Integer)gearDrops.elementAt(j)).intValue())
		{
		  count++;
		  gearDrops.setElementAt(new Integer(-1),j);
		}
	  }
	  for(int j=0;j<gearDrops.size();j++)
	  {
		if(((Integer)gearDrops.elementAt(j)).intValue()==-1)
		{
		  gearDrops.removeElementAt(j);
		}
	  }
	  if(id!=-1)
	  {
		dropGear.addElement(new Integer(id));
		dropGear.addElement(new Integer(count));
	  }
	}
	// One line per pair as template name, " X " and count, items first and then gear.
	for(int i=0;i<dropItems.size()/2;i++)
	{
	  int id=((Integer)dropItems.elementAt(i*2)).intValue();
	  int count=((Integer)dropItems.elementAt(i*2+1)).intValue();
	  itemText=itemText+"\n"+GameCanvas.itemTemplates[id].toString()+" X "+count;
	}
	for(int i=0;i<dropGear.size()/2;i++)
	{
	  int id=((Integer)dropGear.elementAt(i*2)).intValue();
	  int count=((Integer)dropGear.elementAt(i*2+1)).intValue();
	  gearText=gearText+"\n"+GameCanvas.gearTemplates[id].name+" X "+count;
	}
	// Final loot text shown in result state 1.
	rewardText=moneyLabel+rewardGold+taelLabel+itemText+gearText;
  }

  /**
   * Fixed screen spots: allies on the right (screenWidth - 60 or - 30), enemies on the left, rows
   * at y 80, 120 and 160 depending on team size.
   */
  public void layoutUnits()
  {
	switch(allies.length)
	{
	  case 1:
		allyLayout=new int[2];
		allyLayout[0]=screenWidth-60;
		allyLayout[1]=120;
		break;
	  case 2:
		allyLayout=new int[4];
		allyLayout[0]=screenWidth-60;
		allyLayout[1]=80;
		allyLayout[2]=screenWidth-30;
		allyLayout[3]=120;
		break;
	  case 3:
		allyLayout=new int[6];
		allyLayout[0]=screenWidth-60;
		allyLayout[1]=80;
		allyLayout[2]=screenWidth-30;
		allyLayout[3]=120;
		allyLayout[4]=screenWidth-60;
		allyLayout[5]=160;
		break;
	}
	switch(enemies.length)
	{
	  case 1:
		enemyLayout=new int[2];
		enemyLayout[0]=40;
		enemyLayout[1]=120;
		break;
	  case 2:
		enemyLayout=new int[4];
		enemyLayout[0]=60;
		enemyLayout[1]=80;
		enemyLayout[2]=35;
		enemyLayout[3]=120;
		break;
	  case 3:
		enemyLayout=new int[6];
		enemyLayout[0]=60;
		enemyLayout[1]=80;
		enemyLayout[2]=45;
		enemyLayout[3]=120;
		enemyLayout[4]=60;
		enemyLayout[5]=160;
		break;
	}
  }

  /**
   * During loading this only runs loadPhase. Afterwards each tick applies screen effects, runs the
   * mode logic in updateAll, then per sprite records its y, resets its draw slot, advances its
   * action, movement, damage, status effects and popups, runs battleEffects, and sorts the draw
   * order.
   */
  public void update()
  {
	if(mode==9)
	{
	  loadPhase();
	  return;
	}
	if(isFinished)
	{
	  return;
	}
	if(isShaking)
	{
	  shake();
	}
	if(isFlashing)
	{
	  updateFlash();
	}
	updateAll();
	for(int i=0;i<sprites.size();i++)
	{
	  Fighter fighter=(Fighter)sprites.elementAt(i);

	  yPositions[i]=fighter.posY;
	  // drawOrder starts as the identity each tick so the sort works on fresh indices.
	  drawOrder[i]=i;

	  updateUnit(fighter);
	  processAction(fighter);
	  applyDamage(fighter);
	  fighter.tickEffects();
	  fighter.updatePopups();
	}
	if(battleEffects!=null&&battleEffects.active)
	{
	  battleEffects.update();
	  battleEffects.tick();
	  battleEffects.attack();
	}
	// Sprites with smaller y come first and are drawn first, so lower units overlap higher ones.
	sortByValue(yPositions,drawOrder);
  }

  /**
   * Type 0 sets offsetY to +2, then -2, and on the third tick (counter % 3 == 2) ends the shake;
   * the counter is not reset here.
   */
  public void shake()
  {
	switch(shakeType)
	{
	  case 0:
		if(shakeCounter%3==0)
		{
		  offsetY=2;
		}
		else if(shakeCounter%3==1)
		{
		  offsetY=-2;
		}
		else
		{
		  isShaking=false;
		}
		break;
	}
	shakeCounter++;
  }

  /**
   * Living, unstunned fighters may act again next round; stunned and defeated ones keep acted set
   * so turn selection skips them.
   */
  public void clearActed(Fighter[] fighters)
  {
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].defeated&&!fighters[i].isStunned())
	  {
		fighters[i].acted=false;
	  }
	}
  }

  /**
   * Returns every ally to commandState 0, waiting for fire before the command bar opens.
   */
  public void resetAllyCommands(HeroUnit[] allies)
  {
	for(int i=0;i<allies.length;i++)
	{
	  allies[i].commandState=0;
	}
  }

  public void clearBusy(Fighter[] units)
  {
	for(int i=0;i<units.length;i++)
	{
	  if(!units[i].defeated)
	  {
		units[i].clearBusy();
	  }
	}
  }

  /**
   * The tick methods below step each status counter only for living fighters whose counter is
   * positive.
   */
  public void tickPoison(Fighter[] fighters)
  {
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].defeated)
	  {
		if(fighters[i].poisonTurns>0)
		{
		  fighters[i].applyPoison();
		}
	  }
	}
  }

  public void tickStun(Fighter[] fighters)
  {
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].defeated)
	  {
		if(fighters[i].stunTurns>0)
		{
		  fighters[i].tickStun();
		}
	  }
	}
  }

  public void tickAttackBuff(Fighter[] fighters)
  {
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].defeated)
	  {
		if(fighters[i].attackBuffTurns>0)
		{
		  fighters[i].tickAttackBuff();
		}
	  }
	}
  }

  public void tickDefenseBuff(Fighter[] fighters)
  {
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].defeated)
	  {
		if(fighters[i].defenseBuffTurns>0)
		{
		  fighters[i].tickDefenseBuff();
		}
	  }
	}
  }

  /**
   * Scans the team in array order; defeated or stunned units are marked acted so they count toward
   * ending the round, and the first unit not yet acted becomes activeUnit. With no such unit, or a
   * team other than 0 or 1, activeUnit is unchanged.
   */
  public void selectNextUnit(int team)
  {
	if(team==0)
	{
	  for(int i=0;i<allies.length;i++)
	  {
		if(allies[i].defeated||allies[i].isStunned())
		{
		  allies[i].acted=true;
		}
		if(!allies[i].acted&&!(allies[i].defeated&&allies[i].isStunned()))
		{
		  activeUnit=allies[i];
		  return;
		}
	  }
	}
	else if(team==1)
	{
	  for(int i=0;i<enemies.length;i++)
	  {
		if(enemies[i].defeated||enemies[i].isStunned())
		{
		  enemies[i].acted=true;
		}
		if(!enemies[i].acted&&!(enemies[i].defeated&&enemies[i].isStunned()))
		{
		  activeUnit=enemies[i];
		  return;
		}
	  }
	}
  }

  /**
   * Counts units marked acted; the round ends when this reaches the team size.
   */
  public int countActed(Fighter[] fighters)
  {
	if(fighters==null)
	{
	  return 0;
	}
	int actedCount=0;
	for(int i=0;i<fighters.length;i++)
	{
	  if(fighters[i].acted)
	  {
		actedCount++;
	  }
	}
	return actedCount;
  }

  /**
   * Moves activeUnit's enemy target forward from a defeated enemy to the next living one, wrapping
   * from the end to 0. The living-count guard makes the loop stop; updateAll calls this every
   * frame while targeting.
   */
  public void selectNextEnemy()
  {
	if(countLiving(enemies)==0)
	{
	  return;
	}
	do
	{
	  if(activeUnit.enemyTargetIndex==enemies.length)
	  {
		activeUnit.enemyTargetIndex=0;
	  }
	  if(enemies[activeUnit.enemyTargetIndex].defeated)
	  {
		activeUnit.enemyTargetIndex++;
	  }
	  else
	  {
		break;
	  }
	}while(true);
  }

  /**
   * Same as selectNextEnemy, but over the ally target index.
   */
  public void selectNextLiving()
  {
	if(countLiving(allies)==0)
	{
	  return;
	}
	do
	{
	  if(activeUnit.allyTargetIndex==allies.length)
	  {
		activeUnit.allyTargetIndex=0;
	  }
	  if(allies[activeUnit.allyTargetIndex].defeated)
	  {
		activeUnit.allyTargetIndex++;
	  }
	  else
	  {
		break;
	  }
	}while(true);
  }

  /**
   * Stops on the first defeated ally at or after the current index; a revive item reaches here
   * only when handleCommandInput found at least one defeated ally.
   */
  public void selectNextDead()
  {
	if(countLiving(allies)==0)
	{
	  return;
	}
	do
	{
	  if(activeUnit.allyTargetIndex==allies.length)
	  {
		activeUnit.allyTargetIndex=0;
	  }
	  if(allies[activeUnit.allyTargetIndex].defeated)
	  {
		break;
	  }
	  else
	  {
		activeUnit.allyTargetIndex++;
	  }
	}while(true);
  }

  /**
   * Stops on an ally with positive poisonTurns; handleCommandInput refuses poison cures when
   * countNotPoisoned equals the party size.
   */
  public void selectNextPoisoned()
  {
	if(countLiving(allies)==0)
	{
	  return;
	}
	do
	{
	  if(activeUnit.allyTargetIndex==allies.length)
	  {
		activeUnit.allyTargetIndex=0;
	  }
	  if(allies[activeUnit.allyTargetIndex].poisonTurns>0)
	  {
		break;
	  }
	  else
	  {
		activeUnit.allyTargetIndex++;
	  }
	}while(true);
  }

  /**
   * Stops on an ally with positive stunTurns; stun cures are likewise refused when no ally is
   * stunned.
   */
  public void selectNextStunned()
  {
	if(countLiving(allies)==0)
	{
	  return;
	}
	do
	{
	  if(activeUnit.allyTargetIndex==allies.length)
	  {
		activeUnit.allyTargetIndex=0;
	  }
	  if(allies[activeUnit.allyTargetIndex].stunTurns>0)
	  {
		break;
	  }
	  else
	  {
		activeUnit.allyTargetIndex++;
	  }
	}while(true);
  }

  public int countNotPoisoned(Fighter[] fighters)
  {
	if(fighters==null)
	{
	  return 0;
	}
	int count=0;
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].isPoisoned())
	  {
		count++;
	  }
	}
	return count;
  }

  public int countNotStunned(Fighter[] fighters)
  {
	if(fighters==null)
	{
	  return 0;
	}
	int count=0;
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].isStunned())
	  {
		count++;
	  }
	}
	return count;
  }

  public int countLiving(Fighter[] fighters)
  {
	if(fighters==null)
	{
	  return 0;
	}
	int aliveCount=0;
	for(int i=0;i<fighters.length;i++)
	{
	  if(!fighters[i].defeated)
	  {
		aliveCount++;
	  }
	}
	return aliveCount;
  }

  /**
   * Expects a Vector of SkillDef and shows their text in a four-row list 155 px wide with rows of
   * menuRowHeight + 5.
   */
  public void buildSkillMenu(Object skills)
  {
	Vector defs=(Vector)skills;
	String[] skillNames=new String[defs.size()];
	for(int i=0;i<skillNames.length;i++)
	{
	  skillNames[i]=((SkillDef)defs.elementAt(i)).toString();
	}
	skillMenuRows=4;
	skillMenuWidth=panelWidthBase-85;
	skillList=new Menu(skillNames,skillMenuWidth,menuRowHeight+5,skillMenuRows,GameCanvas.font);
  }

  /**
   * Same as buildSkillMenu for a Vector of Bonus, with five rows.
   */
  public void buildItemMenu(Object items)
  {
	Vector bonuses=(Vector)items;
	String[] itemNames=new String[bonuses.size()];
	for(int i=0;i<itemNames.length;i++)
	{
	  itemNames[i]=((Bonus)bonuses.elementAt(i)).toString();
	}
	itemMenuRows=5;
	itemMenuWidth=panelWidthBase-85;
	itemList=new Menu(itemNames,itemMenuWidth,menuRowHeight+5,itemMenuRows,GameCanvas.font);
  }

  /**
   * Indexes the first consumable list, the same list handed to buildItemMenu, so menu index and
   * item index agree.
   */
  public Bonus getItemAt(int index)
  {
	return((Bonus)GameCanvas.bag.consumablesByType[0].elementAt(index));
  }

  /**
   * Draws the loading curtain in mode 9; otherwise the background, sprites in drawOrder, the
   * mode's overlay and finally battleEffects.
   */
  public void paint(Graphics graphics)
  {
	graphics.setColor(0);
	if(mode==9)
	{
	  // Curtain of 21 bands that thicken by two pixels per phase; at 320 px tall the bands are 16
	  // px apart, so from phase 8 they close the screen.
	  int rows=20;
	  int itemHeight=screenHeight/rows;
	  for(int i=0;i<rows+1;i++)
	  {
		graphics.fillRect(0,itemHeight*i,screenWidth,phase*2);
	  }
	  return;
	}
	graphics.fillRect(0,0,screenWidth,screenHeight);
	// The background is drawn twice side by side, the second copy mirrored by transform 2, and the
	// pair is centred: a 120 px image goes to x 0 and 120.
	graphics.drawImage(fightBackground,(screenWidth-fightBackground.getWidth()*2>>1)+offsetX,bottomY+offsetY,0);
	Draw.drawRegion(graphics,fightBackground,
    0,0,fightBackground.getWidth(),fightBackground.getHeight(),2,
    (screenWidth-fightBackground.getWidth()*2>>1)+offsetX+fightBackground.getWidth(),
	bottomY+offsetY);

	if(isFlashing)
	{
	  drawFlash(graphics);
	}
	for(int i=0;i<sprites.size();i++)
	{
	  Fighter fighter=(Fighter)sprites.elementAt(drawOrder[i]);
	  fighter.draw(graphics);
	  // Damage popups (mode 0) use the hit-number font; modes 1 and 2 use the small font.
	  if(fighter.popupMode==0)
	  {
		fighter.drawPopups(graphics,hitNumberFont);
	  }
	  else if(fighter.popupMode==1)
	  {
		fighter.drawPopups(graphics,smallFont);
	  }
	  else if(fighter.popupMode==2)
	  {
		fighter.drawPopups(graphics,smallFont);
	  }
	}
	graphics.setClip(0,0,screenWidth,screenHeight);
	switch(mode)
	{
	  case 0:
		// Command overlays exist only for heroes, so nothing extra is drawn during an enemy's
		// selection.
		if(!(activeUnit instanceof HeroUnit))
		{
		  break;
		}
		HeroUnit hero=(HeroUnit)activeUnit;




		// Bounds of the beige content box shared by the skill and item panels.
		int x=14;
		int y=59;
		int boxWidth=212;
		int boxHeight=231;
		switch(hero.commandState)
		{
		  case 0:
			// The marker sits centred 45 px above the unit and bobs with the frame counter.
			graphics.drawImage(fightIconImage,activeUnit.posX-fightIconImage.getWidth()/2,
			activeUnit.posY-fightIconImage.getHeight()-45+bobOffsets[Draw.frameCounter%7],0);
			drawStatusPanel(graphics,true);
			break;
		  case 1:
			// Command bar centred horizontally and raised 50 px above the screen's centre.
			drawCommandBar(graphics,screenWidth-panelImage.getWidth()>>1,
			(screenHeight-panelImage.getHeight()>>1)-50);
			drawStatusPanel(graphics,true);
			break;
		  case 2:
			graphics.drawImage(fightIconImage,enemies[activeUnit.enemyTargetIndex].posX-fightIconImage.getWidth()/2,
			enemies[activeUnit.enemyTargetIndex].posY-fightIconImage.getHeight()
			-45+bobOffsets[Draw.frameCounter%7],0);
			drawStatusPanel(graphics,false);
			break;
		  case 3:
			menuPanel.drawFrameById(graphics,0,0,0,false);
			// Centres a two-glyph title, taking one glyph as a sixth of menuFont's width.
			Draw.drawText(graphics,menuFont,skillLabel,"\u7269\u6280\u5546\u5e97\u54c1\u80fd",
			screenWidth-menuFont.getWidth()/6*2>>1,22,0,0);
			graphics.setClip(0,0,screenWidth,screenHeight);
			graphics.setColor(0xE2D0A2);
			graphics.fillRect(x,y,boxWidth,boxHeight);
			Draw.drawText(graphics,textFont,qiLabel,
			"\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
			x+5,y+10,0,0);
			// Digits are numberFont cells one tenth of its width; the slash follows the MP digits
			// and the maximum follows the slash, so the group widens with the MP value.
			Draw.drawDigits(graphics,numberFont,hero.mp+"",x+5+35,y+13,numberFont.getWidth()/10,0);
			graphics.setClip(0,0,screenWidth,screenHeight);
			graphics.drawImage(slashImage,x+5+35+slashImage.getWidth()/2
            +Integer.toString(hero.mp).length()*(numberFont.getWidth()/10),y+13,0);
			Draw.drawDigits(graphics,numberFont,hero.maxMp+"",x+5+35+slashImage.getWidth()
            +Integer.toString(hero.mp).length()*(numberFont.getWidth()/10)+6,y+13,numberFont.getWidth()/10,0);
			drawSkillMenu(graphics,x+8,y+30);
			graphics.setClip(0,0,screenWidth,screenHeight);
			// Divider row at y + 150, with the tooltip drawn just below it.
			drawTiled(graphics,rectImage,x-4,y+150,boxWidth+8);
			if(skillTooltip!=null)
			{
			  skillTooltip.draw(graphics,x+2,y+154);
			}
			drawConfirmBar(graphics,3,(screenHeight-8),screenWidth-7,false);
			break;
		  case 4:
			// Marker placement follows the targeting rule used in castHeroSkill: kind 0 one enemy,
			// kinds 1 and 2 every living enemy, 3 one ally, 4 every ally.
			switch(hero.getSkill().kind)
			{
			  case 0:
				graphics.drawImage(fightIconImage,enemies[hero.enemyTargetIndex].posX-fightIconImage.getWidth()/2,
				enemies[hero.enemyTargetIndex].posY-fightIconImage.getHeight()
				-45+bobOffsets[Draw.frameCounter%7],0);
				break;
			  case 1:
			  case 2:
				for(int i=0;i<enemies.length;i++)
				{
				  if(!enemies[i].defeated)
				  {
					graphics.drawImage(fightIconImage,enemies[i].posX-fightIconImage.getWidth()/2,
					enemies[i].posY-fightIconImage.getHeight()
					-45+bobOffsets[Draw.frameCounter%7],0);
				  }
				}
				break;
			  case 3:
				graphics.drawImage(fightIconImage,allies[hero.allyTargetIndex].posX-fightIconImage.getWidth()/2,
				allies[hero.allyTargetIndex].posY-fightIconImage.getHeight()
				-45+bobOffsets[Draw.frameCounter%7],0);
				break;
			  case 4:
				for(int i=0;i<allies.length;i++)
				{
				  graphics.drawImage(fightIconImage,allies[i].posX-fightIconImage.getWidth()/2,
				  allies[i].posY-fightIconImage.getHeight()-45+bobOffsets[Draw.frameCounter%7],0);
				}
				break;
			}
			drawStatusPanel(graphics,false);
			break;
		  case 5:
			menuPanel.drawFrameById(graphics,0,0,0,false);
			Draw.drawText(graphics,menuFont,itemLabel,"\u7269\u6280\u5546\u5e97\u54c1\u80fd",
			screenWidth-menuFont.getWidth()/6*2>>1,22,0,0);
			graphics.setClip(0,0,screenWidth,screenHeight);
			graphics.setColor(0xE2D0A2);
			graphics.fillRect(x,y,boxWidth,boxHeight);
			drawItemMenu(graphics,x+8,y+10);
			graphics.setClip(0,0,screenWidth,screenHeight);
			drawTiled(graphics,rectImage,x-4,y+150,boxWidth+8);
			if(itemTooltip!=null)
			{
			  itemTooltip.draw(graphics,x+2,y+154);
			}
			drawConfirmBar(graphics,3,(screenHeight-8),screenWidth-7,false);
			break;
		  case 6:
			graphics.drawImage(fightIconImage,allies[hero.allyTargetIndex].posX-fightIconImage.getWidth()/2,
			allies[hero.allyTargetIndex].posY-fightIconImage.getHeight()-45+bobOffsets[Draw.frameCounter%7],0);
			drawStatusPanel(graphics,false);
			break;
		  case 8:
		  case 9:
		  case 10:
			drawStatusPanel(graphics,false);
			break;
		}
		break;
	  case 1:
		drawStatusPanel(graphics,false);
		break;
	  case 2:
		// The frame follows the animated size; content appears only once panelOpened is set.
		GameCanvas.drawFrame(graphics,panelX,panelY,panelWidth,panelHeight,true);
		switch(state)
		{
		  case 0:
		  case 1:
			if(panelOpened)
			{
			  currentTip.draw(graphics,panelX,panelY+5);
			}
			break;
		  case 2:
			if(panelOpened)
			{
			  Hero2 hero2=(Hero2)levelUpHeroes.elementAt(selectedIndex);
			  
			  graphics.setClip(0,0,screenWidth,screenHeight);
			  // Portrait, then five caption rows 5 px apart plus the font height, each followed by
			  // its before/after numbers; the skill text sits below the rows.
			  graphics.drawImage(smallHeads[hero2.profile.portraitIndex],panelX+20,panelY+10,0);
			  for(int i=0;i<attributeLabels.length;i++)
			  {
				Draw.drawText(graphics,textFont,attributeLabels[i],
				"\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
				panelX+smallHeads[hero2.profile.portraitIndex].getWidth()+36,panelY+i*(textFont.getHeight()+5)+10,0,0);
				drawResultRow(graphics,i,panelX+smallHeads[hero2.profile.portraitIndex].getWidth()+76,
				panelY+i*(textFont.getHeight()+5)+12);
			  }
			  if(currentTip!=null)
			  {
				currentTip.draw(graphics,panelX,panelY+(attributeLabels.length)*(textFont.getHeight()+10)+2);
			  }
			}
			break;
		}
		break;
	  case 3:
		GameCanvas.drawFrame(graphics,panelX,panelY,panelWidth,panelHeight,true);
		if(panelOpened)
		{
		  currentTip.draw(graphics,panelX,panelY+5);
		}
		break;
	  case 5:
		drawStatusPanel(graphics,false);
		break;
	}

	if(battleEffects.active)
	{
	  battleEffects.draw(graphics);
	}
  }

  /**
   * Rows 0, 3 and 4 draw the old value, a green arrow and the new value. Rows 1 and 2 draw the old
   * value, a dash, the old value again, an arrow and the new maximum. New values are read from the
   * hero after showResult has applied the levels. Example for row 3 with oldStats[3] = 45 and 7 px
   * digits: the arrow goes at posX + 19 and the new value at posX + arrow width + 24.
   */
  public void drawResultRow(Graphics graphics,int resultIndex,int posX,int posY)
  {
	int digitWidth=digitFont.getWidth()/10;
	Hero2 hero=(Hero2)levelUpHeroes.elementAt(selectedIndex);
	if(resultIndex==0)
	{
	  Draw.drawDigits(graphics,digitFont,""+oldStats[0],posX,posY,digitFont.getWidth()/10,0);
	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(arrowGreen,
      posX+(oldStats[0]+"").length()*digitWidth+5,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,hero.level+"",posX+dashImage.getWidth()
      +(oldStats[0]+"").length()*digitWidth+10,posY,digitFont.getWidth()/10,0);
	}
	else if(resultIndex==1)
	{
	  Draw.drawDigits(graphics,digitFont,oldStats[1]+"",posX,posY,digitWidth,0);
	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(dashImage,posX+(oldStats[1]+"").length()*digitWidth+5,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,oldStats[1]+"",posX+dashImage.getWidth()
      +(oldStats[1]+"").length()*digitWidth+10,posY,digitWidth,0);

	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(arrowGreen,
      posX+dashImage.getWidth()+(oldStats[1]+"").length()*digitWidth
      +(oldStats[1]+"").length()*digitWidth+15,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,hero.maxHp
	  +"",posX+dashImage.getWidth()
      +(oldStats[1]+"").length()*digitWidth+(oldStats[1]+"").length()*digitWidth+arrowGreen.getWidth()+20,
	  posY,digitWidth,0);
	}
	else if(resultIndex==2)
	{
	  Draw.drawDigits(graphics,digitFont,oldStats[2]+"",posX,posY,digitWidth,0);
	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(dashImage,posX+(oldStats[2]+"").length()*digitWidth+5,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,oldStats[2]+"",posX+dashImage.getWidth()
      +(oldStats[2]+"").length()*digitWidth+10,posY,digitWidth,0);

	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(arrowGreen,
      posX+dashImage.getWidth()+(oldStats[2]+"").length()*digitWidth
      +(oldStats[2]+"").length()*digitWidth+15,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,hero.maxMp
	  +"",posX+dashImage.getWidth()
      +(oldStats[2]+"").length()*digitWidth
	  +(oldStats[2]+"").length()*digitWidth+arrowGreen.getWidth()+20,posY,digitWidth,0);
	}
	else if(resultIndex==3)
	{
	  Draw.drawDigits(graphics,digitFont,oldStats[3]+"",posX,posY,digitFont.getWidth()/10,0);
	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(arrowGreen,
      posX+(oldStats[3]+"").length()*digitWidth+5,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,hero.minAttack+"",posX+arrowGreen.getWidth()
      +(oldStats[3]+"").length()*digitWidth+10,posY,digitFont.getWidth()/10,0);
	}
	else if(resultIndex==4)
	{
	  Draw.drawDigits(graphics,digitFont,oldStats[4]+"",posX,posY,digitFont.getWidth()/10,0);
	  graphics.setClip(0,0,screenWidth,screenHeight);
	  graphics.drawImage(arrowGreen,
      posX+(oldStats[4]+"").length()*digitWidth+5,posY,0);
	  Draw.drawDigits(graphics,numberFontSmall,hero.defense+"",posX+arrowGreen.getWidth()
      +(oldStats[4]+"").length()*digitWidth+10,posY,digitFont.getWidth()/10,0);
	}
  }

  /**
   * Drops the battle's images, menus and units, empties the reward, sprite and level-up lists, and
   * reloads the game menu's images. isFinished makes later update calls return at once; mode is
   * left unchanged.
   */
  public void release()
  {
	selectedIndex=0;
	isFinished=true;
	hasRounds=false;
	ziImage=null;
	menuFont=null;
	mieImage=null;
	quanImage=null;
	fightFrameImage=null;
	fightIconImage=null;
	hpBarImage=null;
	numberFont=null;
	slashImage=null;
	skillIcons=null;
	rectImage=null;
	textFont=null;
	hitNumberFont=null;
	smallFont=null;
	numberFontSmall=null;
	digitFont=null;
	digitFontLarge=null;
	dashImage=null;
	arrowGreen=null;
	pillImage=null;
	menuPanel=null;
	statusEffects=null;
	smallHeads=null;
	heads=null;
	allies=null;
	enemies=null;
	battleEffects=null;
	skillList=null;
	itemList=null;
	skillTooltip=null;
	itemTooltip=null;
	currentTip=null;
	dropItems.removeAllElements();
	dropGear.removeAllElements();
	sprites.removeAllElements();
	levelUpHeroes.removeAllElements();
	GameCanvas.gameMenu.loadBaseImages();
	imageCache.clear();
  }

  /**
   * Mode 0 goes to the command machine; mode 2 steps the result screens on fire once the panel is
   * fully open. Keys are cleared at the end so that each press is handled only once.
   */
  public void handleKeys()
  {
	switch(mode)
	{
	  case 0:
		handleCommandInput();
		break;
	  case 2:
		switch(state)
		{
		  case 0:
			if(panelOpened&&GameCanvas.isFirePressed())
			{
			  setState((byte)1);
			}
			break;
		  case 1:
			boolean levelUp=false;
			if(panelOpened&&GameCanvas.isFirePressed())
			{
			  // Retreat path: loot and gold are granted without experience and the battle ends at
			  // once.
			  if(checkRetreat(GameCanvas.extraFlag))
			  {
				grantRewards();
				release();
			  }
			  else
			  {
				for(int i=0;i<allies.length;i++)
				{
				  if(!allies[i].defeated)
				  {
					// Each living ally gets the full rewardExp; commitStats runs for every ally,
					// defeated ones included.
					allies[i].hero.addExperience(rewardExp);
					if(allies[i].hero.canLevelUp())
					{
					  levelUp=true;
					  levelUpHeroes.addElement(allies[i].hero);
					}
				  }
				  allies[i].commitStats();
				  if(needsRefresh)
				  {
					needsRefresh=false;
					allies[i].hero.restoreHpAndMp();
				  }
				}
				grantRewards();
				// With at least one hero ready to level, showResult opens the first level-up
				// screen; otherwise the battle ends here.
				if(levelUp)
				{
				  showResult(selectedIndex);
				  state=2;
				}
				else
				{
				  release();
				}
			  }
			}
			break;
		  case 2:
			if(panelOpened&&GameCanvas.isFirePressed())
			{
			  // Walks through the heroes who levelled; after the last one the battle is released.
			  selectedIndex++;
			  if(selectedIndex<levelUpHeroes.size())
			  {
				showResult(selectedIndex);
			  }
			  else
			  {
				release();
			  }
			}
			break;
		}
		break;
	}
	Display2.clearKeys();
  }

  /**
   * Adds gold and every (id, count) pair to the bag; item and gear ids index the global template
   * tables.
   */
  public void grantRewards()
  {
	GameCanvas.bag.gold+=rewardGold;
	for(int i=0;i<dropItems.size()>>1;i++)
	{
	  int id=((Integer)dropItems.elementAt(i*2)).intValue();
	  int count=((Integer)dropItems.elementAt(i*2+1)).intValue();
	  GameCanvas.bag.addBonusCount(GameCanvas.itemTemplates[id],count);
	}
	for(int i=0;i<dropGear.size()>>1;i++)
	{
	  int id=((Integer)dropGear.elementAt(i*2)).intValue();
	  int count=((Integer)dropGear.elementAt(i*2+1)).intValue();
	  GameCanvas.bag.addEquipCount(GameCanvas.gearTemplates[id],count);
	}
  }

  /**
   * Snapshots the base stats before applying every pending level at once, so drawResultRow can
   * show old and new values. learnLevelSkills must run before setState(2), which reads newSkills
   * to list learned skills.
   */
  public void showResult(int index)
  {
	oldStats=new int[5];
	Hero2 hero=(Hero2)levelUpHeroes.elementAt(index);
	oldStats[0]=hero.level;
	oldStats[1]=hero.baseMaxHp;
	oldStats[2]=hero.baseMaxMp;
	oldStats[3]=hero.baseMinAttack;
	oldStats[4]=hero.baseDefense;
	hero.addLevels(hero.levelsAvailable(),false);
	hero.learnLevelSkills();
	setState((byte)2);
  }

  /**
   * Drives one hero's command states: 0 waits for fire, 1 is the command bar, 2 enemy targeting, 3
   * skill list, 4 skill targeting, 5 item list, 6 item targeting. 8, 9 and 10 wait for updateAll
   * or updateUnit to finish the action. Key 9 is accepted alongside fire throughout, and key 10
   * steps back.
   */
  public void handleCommandInput()
  {
	if(!(activeUnit instanceof HeroUnit))
	{
	  return;
	}
	HeroUnit hero=(HeroUnit)activeUnit;
	if(Display2.anyKeyPressed())
	{
	  cursorFrame=0;
	}
	switch(hero.commandState)
	{
	  case 0:
		if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		{
		  hero.commandState=1;
		}
		break;
	  case 1:
		// The command bar is a plus-shaped grid: from 0, left goes to 1, right to 4, up to 3 and
		// down to 2, matching buttonPositions.
		switch(hero.hero.commandIndex)
		{
		  case 0:
			if(GameCanvas.isLeftPressed())
			{
			  hero.hero.commandIndex=1;
			}
			else if(GameCanvas.isRightPressed())
			{
			  hero.hero.commandIndex=4;
			}
			else if(GameCanvas.isUpPressed())
			{
			  hero.hero.commandIndex=3;
			}
			else if(GameCanvas.isDownPressed())
			{
			  hero.hero.commandIndex=2;
			}
			else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
			{
			  hero.commandState=2;
			}
			break;
		  case 1:
			if(GameCanvas.isUpPressed())
			{
			  hero.hero.commandIndex=3;
			}
			else if(GameCanvas.isDownPressed())
			{
			  hero.hero.commandIndex=2;
			}
			else if(GameCanvas.isRightPressed())
			{
			  hero.hero.commandIndex=0;
			}
			else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
			{
			  // With no skills the skill panel still opens empty, and only key 10 leaves it.
			  if(!hero.hero.skills.isEmpty())
			  {
				buildSkillMenu(hero.hero.skills);
				// Restores the last used skill, then reads back the index the menu actually
				// selected before building its tooltip.
				skillList.select(hero.hero.skillIndex,true);
				hero.hero.skillIndex=skillList.getSelected();
				skillTooltip=createTip(((SkillDef)hero.hero.skills.elementAt(hero.hero.skillIndex)).describe(),212,75);
			  }
			  hero.commandState=3;
			}
			break;
		  case 2:
			if(GameCanvas.isLeftPressed())
			{
			  hero.hero.commandIndex=1;
			}
			else if(GameCanvas.isRightPressed())
			{
			  hero.hero.commandIndex=4;
			}
			else if(GameCanvas.isUpPressed())
			{
			  hero.hero.commandIndex=0;
			}
			else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
			{
			  if(!GameCanvas.bag.consumablesByType[0].isEmpty())
			  {
				buildItemMenu(GameCanvas.bag.consumablesByType[0]);
				itemList.select(0,true);
				itemTooltip=createTip(((Bonus)GameCanvas.bag.consumablesByType[0].elementAt(0)).describe(),212,75);
			  }
			  hero.commandState=5;
			}
			break;
		  case 3:
			if(GameCanvas.isLeftPressed())
			{
			  hero.hero.commandIndex=1;
			}
			else if(GameCanvas.isRightPressed())
			{
			  hero.hero.commandIndex=4;
			}
			else if(GameCanvas.isDownPressed())
			{
			  hero.hero.commandIndex=0;
			}
			else if(GameCanvas.isUpPressed())
			{
			  hero.hero.commandIndex=5;
			}
			else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
			{
			  // The shop opens over the battle; the current scene state is saved in
			  // previousSceneState.
			  GameCanvas.gameMenu.openShop((byte)4,true);
			  GameCanvas.previousSceneState=GameCanvas.sceneState;
			  GameCanvas.sceneState=8;
			}
			break;
		  case 4:
			if(GameCanvas.isUpPressed())
			{
			  hero.hero.commandIndex=3;
			}
			else if(GameCanvas.isDownPressed())
			{
			  hero.hero.commandIndex=2;
			}
			else if(GameCanvas.isLeftPressed())
			{
			  hero.hero.commandIndex=0;
			}
			else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
			{
			  // Fleeing switches to mode 5 and rolls after a 10-frame countdown in updateAll.
			  if(canEscape)
			  {
				mode=5;
				fleeTimer=10;
			  }
			  else
			  {
				GameCanvas.instance.showDialogWithOptions(cannotFleeMsg,(byte)0,(byte)0,false);
			  }
			}
			break;
		  case 5:
			if(GameCanvas.isDownPressed())
			{
			  hero.hero.commandIndex=3;
			}
			else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
			{
			  if(!GameCanvas.musicEnabled)
			  {
				GameCanvas.instance.showDialogWithOptions(featureLockedMsg,(byte)0,(byte)0,false);
			  }
			  else
			  {
				GameCanvas.instance.setPayType((byte)4);
			  }
			}
			break;
		}
		break;
	  case 2:
		if(GameCanvas.isUpPressed())
		{
		  // wrapIndex cycles through every slot; a defeated enemy under the cursor is moved past
		  // by selectNextEnemy on the next frame.
		  hero.enemyTargetIndex=(byte)wrapIndex(hero.enemyTargetIndex,enemies.length-1,-1);
		}
		else if(GameCanvas.isDownPressed())
		{
		  hero.enemyTargetIndex=(byte)wrapIndex(hero.enemyTargetIndex,enemies.length-1,1);
		}
		else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		{
		  hero.setTarget(enemies[hero.enemyTargetIndex]);
		  // Stance 0 runs up first (action 1 turns into action 4 on arrival in updateUnit); stance
		  // 1 attacks on the spot and launches a chase at the hit frame.
		  if(hero.stance==0)
		  {
			hero.setAction((byte)1);
			hero.approach(enemies[hero.enemyTargetIndex]);
		  }
		  else if(hero.stance==1)
		  {
			hero.setAction((byte)4);
		  }
		  // State 8 only waits; the hero is marked acted when the attack animation ends in
		  // updateUnit.
		  hero.commandState=8;
		}
		else if(Display2.isKeyPressed(10,true))
		{
		  hero.commandState=1;
		}
		break;
	  case 3:
		if(!hero.hero.skills.isEmpty())
		{
		  skillList.handleInput();
		  hero.hero.skillIndex=skillList.getSelected();
		  SkillDef skill=(SkillDef)hero.hero.skills.elementAt(hero.hero.skillIndex);
		  skillTooltip=createTip(skill.describe(),212,75);
		  if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		  {
			// MP is only checked here; it is spent when the target is confirmed in state 4, so
			// backing out costs nothing.
			if(hero.mp>=hero.getSkill().spiritCost)
			{
			  skillList=null;
			  skillTooltip=null;
			  // battleEffects is primed with the skill before targeting; castHeroSkill starts it
			  // at the hit frame.
			  battleEffects.initFrom(skill);
			  hero.commandState=4;
			}
			else
			{
			  GameCanvas.instance.showDialogWithOptions(insufficientQiMsg,(byte)0,(byte)0,false);
			}
		  }
		}
		if(Display2.isKeyPressed(10,true))
		{
		  skillList=null;
		  skillTooltip=null;
		  hero.commandState=1;
		}
		break;
	  case 4:
		// Kinds 0 to 2 pick among enemies, kinds 3 and 4 among allies; kind 4 still moves the
		// cursor although it hits every ally.
		if(hero.getSkill().kind<3)
		{
		  if(GameCanvas.isUpPressed())
		  {
			hero.enemyTargetIndex=(byte)wrapIndex(hero.enemyTargetIndex,enemies.length-1,-1);
		  }
		  else if(GameCanvas.isDownPressed())
		  {
			hero.enemyTargetIndex=(byte)wrapIndex(hero.enemyTargetIndex,enemies.length-1,1);
		  }
		  else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		  {
			hero.setTarget(enemies[hero.enemyTargetIndex]);
			hero.setAction((byte)5);
			hero.consumeQi(hero.getSkill().spiritCost);
			// State 9 waits in updateAll until activeUnit.targeted is set, then applies healing
			// and buffs.
			hero.commandState=9;
		  }
		  else if(Display2.isKeyPressed(10,true))
		  {
			hero.commandState=1;
		  }
		  break;
		}
		if(GameCanvas.isUpPressed())
		{
		  hero.allyTargetIndex=(byte)wrapIndex(hero.allyTargetIndex,allies.length-1,-1);
		}
		else if(GameCanvas.isDownPressed())
		{
		  hero.allyTargetIndex=(byte)wrapIndex(hero.allyTargetIndex,allies.length-1,1);
		}
		else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		{
		  hero.setTarget(allies[hero.allyTargetIndex]);
		  hero.setAction((byte)5);
		  hero.consumeQi(hero.getSkill().spiritCost);
		  hero.commandState=9;
		}
		else if(Display2.isKeyPressed(10,true))
		{
		  hero.commandState=1;
		}
		break;
	  case 5:
		if(!GameCanvas.bag.consumablesByType[0].isEmpty())
		{
		  itemList.handleInput();
		  hero.hero.itemIndex=itemList.getSelected();
		  itemTooltip=createTip(((Bonus)GameCanvas.bag.consumablesByType[0].elementAt(hero.hero.itemIndex)).describe(),212,75);
		  if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		  {
			selectedItem=getItemAt(hero.hero.itemIndex);
			if(selectedItem.count>0)
			{
			  // Refuses an item with nothing to act on: a revive when nobody is down, a stun cure
			  // when nobody is stunned, a poison cure when nobody is poisoned.
			  if(selectedItem.template.revive&&countLiving(allies)==allies.length
			  ||selectedItem.template.clearStun&&countNotStunned(allies)==allies.length
			  ||selectedItem.template.clearPoison&&countNotPoisoned(allies)==allies.length)
			  {
				GameCanvas.instance.showDialogWithOptions(cannotUseMsg,(byte)0,(byte)0,false);
			  }
			  else
			  {
				hero.commandState=6;
				itemTooltip=null;
			  }
			}
		  }
		}
		if(Display2.isKeyPressed(10,true))
		{
		  itemList=null;
		  itemTooltip=null;
		  hero.commandState=1;
		}
		break;
	  case 6:
		if(GameCanvas.isUpPressed())
		{
		  hero.allyTargetIndex=(byte)wrapIndex(hero.allyTargetIndex,allies.length-1,-1);
		}
		else if(GameCanvas.isDownPressed())
		{
		  hero.allyTargetIndex=(byte)wrapIndex(hero.allyTargetIndex,allies.length-1,1);
		}
		else if(GameCanvas.isFirePressed()||Display2.isKeyPressed(9,true))
		{
		  hero.setTarget(allies[hero.allyTargetIndex]);
		  // The item takes effect at once; state 10 then waits for the target's item animation to
		  // finish.
		  applyItemEffect(selectedItem);
		  selectedItem=null;
		  hero.commandState=10;
		}
		else if(Display2.isKeyPressed(10,true))
		{
		  hero.commandState=1;
		}
		break;
	}
  }

  /**
   * Picks a random ally; if that ally is defeated nothing happens and, since actionPending stays
   * false, the next mode 1 frame tries again with a new pick. Otherwise it rolls against
   * skillChance (always a skill in autoMode, fixed skill 13) or falls back to a basic attack.
   */
  public void enemyAct(Fighter unit)
  {
	if(!unit.acted&&unit.team==1&&!unit.defeated)
	{
	  int targetIndex=Draw.randomInt(0,allies.length);
	  HeroUnit target=allies[targetIndex];
	  if(!target.defeated&&!unit.busy&&!unit.isStunned()&&!unit.acted)
	  {
		int roll=Draw.randomInt(0,100);
		byte chance;
		if(autoMode)
		{
		  chance=100;
		}
		else
		{
		  chance=unit.config.skillChance;
		}
		// busy blocks this enemy from acting again until clearBusy at the end of the enemy round.
		unit.busy=true;
		if(roll<chance)
		{
		  byte skillId;
		  if(autoMode)
		  {
			skillId=13;
		  }
		  else
		  {
			// A weighted pick over the card's skill list picks the skill id from the parallel
			// skillIds array.
			int pick=Draw.pickWeighted(unit.config.skillWeights,true);
			skillId=unit.config.skillIds[pick];
		  }
		  SkillDef skill=GameCanvas.skillDefs[skillId];
		  battleEffects.initFrom(skill);
		  unit.setAction((byte)5);
		  // Kind 0 hits the chosen ally alone, kinds 1 and 2 hit the whole party; other kinds get
		  // no init here.
		  switch(skill.kind)
		  {
			case 0:
			  Fighter[] targets=new Fighter[1];
			  targets[0]=target;
			  battleEffects.init(skill,unit,targets);
			  unit.setTarget(target);
			  break;
			case 1:
			case 2:
			  battleEffects.init(skill,unit,allies);
			  break;
		  }
		}
		else
		{
		  unit.setAction((byte)4);
		  unit.setTarget(target);
		}
		// Stops mode 1 from starting the next enemy until the post-hit wait clears this flag.
		actionPending=true;
	  }
	}
  }

  /**
   * Advances one unit's action state machine once per frame. Actions: 0 idle, 1 run-up, 2 hit
   * reaction, 3 dying, 4 attack, 5 hero casting. Stance 0 moves to its target; stance 1 attacks
   * from where it stands. advanceFrame runs after the switch on every path.
   */
  public void updateUnit(Fighter unit)
  {
	// A defeated unit is forced into the dying action whatever it was doing.
	if(unit.defeated&&unit.action!=3)
	{
	  unit.setAction((byte)3);
	}
	if(unit.team==0)
	{
	  if(unit.stance==0)
	  {
		switch(unit.action)
		{
		  case 0:
			unit.offsetX=0;
			unit.offsetY=0;
			unit.resetPosition();
			break;
		  case 1:
			unit.applyOffset();
			if(unit.isAnimDone())
			{
			  unit.setAction((byte)4);
			}
			break;
		  case 2:
			if(unit.isAnimDone())
			{
			  // An ally's hit reaction ending sets turnEnded, which lets mode 1 move on to the
			  // next enemy after its wait.
			  turnEnded=true;
			  // A hit that leaves hp at or below zero clamps hp to 0 and starts the dying action
			  // instead of going idle.
			  if(unit.hp<=0)
			  {
				unit.hp=0;
				unit.setAction((byte)3);
				break;
			  }
			  unit.setAction((byte)0);
			}
			break;
		  case 3:
			if(unit.isAnimDone())
			{
			  unit.defeated=true;
			}
			unit.playDeath();
			// A revived ally with hp above zero leaves the dying action and returns to idle.
			if(unit.hp>0)
			{
			  unit.setAction((byte)0);
			}
			break;
		  case 4:
			// Damage is dealt on the hit frame; acted and targeted are set only when the animation
			// ends.
			unit.strikeOnHitFrame();
			if(unit.isAnimDone())
			{
			  unit.acted=true;
			  unit.targeted=true;
			  unit.setAction((byte)0);
			}
			break;
		  case 5:
			castHeroSkill(unit);
			break;
		}
	  }
	  else if(unit.stance==1)
	  {
		switch(unit.action)
		{
		  case 2:
			if(unit.isAnimDone())
			{
			  turnEnded=true;
			  if(unit.hp<=0)
			  {
				unit.hp=0;
				unit.setAction((byte)3);
				break;
			  }
			  unit.setAction((byte)0);
			}
			break;
		  case 3:
			if(unit.isAnimDone())
			{
			  unit.defeated=true;
			}
			unit.playDeath();
			if(unit.hp>0)
			{
			  unit.setAction((byte)0);
			}
			break;
		  case 4:
			if(unit.isHitFrame())
			{
			  // Ranged attacks send a chase effect from the attacker to its target on the hit
			  // frame.
			  battleEffects.startChase(unit,unit.target);
			}
			if(unit.isAnimDone())
			{
			  unit.setAction((byte)0);
			}
			break;
		  case 5:
			castHeroSkill(unit);
			break;
		}
	  }
	}
	else if(unit.team==1)
	{
	  if(unit.stance==0)
	  {
		switch(unit.action)
		{
		  case 0:
			unit.offsetX=0;
			unit.offsetY=0;
			unit.resetPosition();
			break;
		  case 1:
			unit.applyOffset();
			if(unit.isAnimDone())
			{
			  unit.setAction((byte)4);
			}
			break;
		  case 2:
			if(unit.isAnimDone())
			{
			  if(unit.hp<=0)
			  {
				unit.hp=0;
				unit.setAction((byte)3);
				break;
			  }
			  unit.setAction((byte)0);
			}
			break;
		  case 3:
			if(unit.isAnimDone())
			{
			  unit.defeated=true;
			  // Enemies become invisible when their death animation ends; allies stay on screen.
			  unit.visible=false;
			}
			unit.playDeath();
			break;
		  case 4:
			unit.strikeOnHitFrame();
			if(unit.isAnimDone())
			{
			  unit.acted=true;
			  unit.targeted=true;
			  unit.setAction((byte)0);
			}
			break;
		}
	  }
	  else if(unit.stance==1)
	  {
		switch(unit.action)
		{
		  case 2:
			if(unit.isAnimDone())
			{
			  if(unit.hp<=0)
			  {
				unit.hp=0;
				unit.setAction((byte)3);
				break;
			  }
			  unit.setAction((byte)0);
			}
			break;
		  case 3:
			if(unit.isAnimDone())
			{
			  unit.defeated=true;
			  unit.visible=false;
			}
			unit.playDeath();
			break;
		  case 4:
			if(unit.isHitFrame())
			{
			  battleEffects.startChase(unit,unit.target);
			}
			if(unit.isAnimDone())
			{
			  unit.setAction((byte)0);
			}
			break;
		}
	  }
	}
	unit.advanceFrame();
  }

  // releases the hero's selected skill at the hit frame of its cast animation
  private void castHeroSkill(Fighter unit)
  {
	SkillDef skill=((HeroUnit)unit).getSkill();
	// Starts the skill only on the cast's hit frame: kinds 0 and 3 hit the stored target, 1 and 2
	// every enemy, 4 every ally.
	if(unit.hasHitFlag())
	{
	  switch(skill.kind)
	  {
		case 0:
		case 3:
		  Fighter[] targets=new Fighter[1];
		  targets[0]=unit.target;
		  battleEffects.init(skill,unit,targets);
		  break;
		case 1:
		case 2:
		  battleEffects.init(skill,unit,enemies);
		  break;
		case 4:
		  battleEffects.init(skill,unit,allies);
		  break;
	  }
	}
  }

  /**
   * A melee attacker keeps following its target while its attack runs.
   */
  public void processAction(Fighter unit)
  {
	if(unit.stance==0&&unit.isAttacking())
	{
	  unit.followTarget();
	}
  }

  /**
   * Damage queued on a unit lands on its next update and is cleared, so it is applied once.
   */
  public void applyDamage(Fighter unit)
  {
	if(unit.pendingDamage!=0)
	{
	  unit.takeDamage(unit.pendingDamage);
	  unit.clearPendingDamage();
	}
  }

  /**
   * Runs the current mode once per tick. Mode 0 does per-state cursor work, moves to the next
   * ally, and hands over to the enemies when every ally has acted. Mode 1 spaces enemy actions and
   * ends the enemy round. Modes 2 and 3 open the panel, and mode 5 settles fleeing.
   */
  public void updateAll()
  {
	switch(mode)
	{
	  case 0:
		switch(activeUnit.commandState)
		{
		  case 1:
			// The ring animation stops at frame 3 until the next key press resets it.
			if(cursorFrame!=3)
			{
			  cursorFrame++;
			}
			break;
		  case 2:
			selectNextEnemy();
			break;
		  case 3:
			if(skillList!=null)
			{
			  skillList.scrollSelected();
			}
			if(skillTooltip!=null)
			{
			  skillTooltip.scrollStep();
			}
			break;
		  case 4:
			selectNextEnemy();
			selectNextLiving();
			break;
		  case 5:
			if(itemList!=null)
			{
			  itemList.scrollSelected();
			}
			if(itemTooltip!=null)
			{
			  itemTooltip.scrollStep();
			}
			break;
		  case 6:
			// Targeting follows the item's first matching flag in the order revive, poison cure,
			// stun cure, otherwise any living ally.
			if(selectedItem.template.revive)
			{
			  selectNextDead();
			}
			else if(selectedItem.template.clearPoison)
			{
			  selectNextPoisoned();
			}
			else if(selectedItem.template.clearStun)
			{
			  selectNextStunned();
			}
			else
			{
			  selectNextLiving();
			}
			break;
		  case 9:
			if(activeUnit.targeted)
			{
			  applySkillEffect();
			  activeUnit.acted=true;
			}
			break;
		  case 10:
			// The item turn ends once the target's item animation reaches its length.
			HeroUnit target=allies[activeUnit.allyTargetIndex];
			if(target.itemAnimFrame>=target.itemAnimLength)
			{
			  activeUnit.acted=true;
			}
			break;
		}
		selectNextUnit(0);
		// Defeated and stunned allies were already marked acted by selectNextUnit, so they count
		// here. Before mode 1 starts, enemies' poison and stun tick once.
		if(countActed(allies)>=allies.length)
		{
		  clearActed(allies);
		  resetAllyCommands(allies);
		  tickPoison(enemies);
		  tickStun(enemies);
		  actionPending=false;
		  enemyTurnDelay=0;
		  selectNextUnit(1);
		  mode=1;
		}
		// Checked only in mode 0, so a round limit reached during the enemy phase is noticed on
		// the first frame back. With checkRetreat true the experience screen is skipped and state
		// 1 opens directly.
		if(countLiving(enemies)==0||(hasRounds&&roundCount>=maxRounds))
		{
		  if(checkRetreat(GameCanvas.extraFlag))
		  {
			setState((byte)1);
		  }
		  else
		  {
			setState((byte)0);
		  }
		  enemyTurnDelay=0;
		  outcome=modeIdle;
		  mode=2;
		}
		break;
	  case 1:
		enemyTurnDelay++;
		// Each enemy acts only after 10 frames in mode 1 with no action pending.
		if(enemyTurnDelay>=10)
		{
		  if(!actionPending)
		  {
			enemyAct(activeUnit);
			selectNextUnit(1);
			// End of the enemy round: enemies reset, the round counter advances, allies' poison,
			// stun and both buff counters tick, and control returns to the party.
			if(countActed(enemies)>=enemies.length)
			{
			  clearActed(enemies);
			  clearBusy(enemies);
			  if(hasRounds)
			  {
				roundCount++;
			  }
			  tickPoison(allies);
			  tickStun(allies);
			  tickAttackBuff(allies);
			  tickDefenseBuff(allies);
			  clearActed(allies);
			  resetAllyCommands(allies);
			  selectNextUnit(0);
			  mode=0;
			}
		  }
		  else
		  {
			// Once an ally's hit reaction ends, 11 further frames pass before actionPending clears
			// and the next enemy may start.
			if(turnEnded)
			{
			  enemyWaitCounter++;
			}
			if(enemyWaitCounter>10)
			{
			  enemyWaitCounter=0;
			  actionPending=false;
			  enemyTurnDelay=0;
			  turnEnded=false;
			}
		  }
		  // In a normal battle a full party wipe sets outcome to modeFlee and calls setPayType(3);
		  // in auto or round-limited battles the party is healed and the battle simply ends.
		  if(countLiving(allies)==0)
		  {
			if(!autoMode&&!hasRounds)
			{
			  outcome=modeFlee;
			  GameCanvas.instance.setPayType((byte)3);
			  break;
			}
			autoMode=false;
			hasRounds=false;
			maxRounds=0;
			for(int i=0;i<allies.length;i++)
			{
			  allies[i].hero.restoreHpAndMp();
			}
			release();
		  }
		}
		break;
	  case 2:
	  case 3:
		if(!panelOpened)
		{
		  expandPanel();
		}
		break;
	  case 5:
		// The first update after a successful escape releases the battle; until the timer runs out
		// nothing is decided.
		fleeTimer--;
		if(fled)
		{
		  release();
		}
		if(fleeTimer<0&&!fled)
		{
		  // Even odds: success shows the message, commits ally stats and sets fled; failure uses
		  // up the active hero's turn and returns to mode 0.
		  if(Draw.randomInt(0,100)<50)
		  {
			GameCanvas.instance.showDialogWithOptions(fleeSuccessMsg,(byte)0,(byte)0,false);
			for(int i=0;i<allies.length;i++)
			{
			  allies[i].commitStats();
			}
			outcome=modeIdle;
			fled=true;
			break;
		  }
		  GameCanvas.instance.showDialogWithOptions(fleeFailMsg,(byte)0,(byte)0,false);
		  activeUnit.acted=true;
		  mode=0;
		}
		break;
	}
  }

  /**
   * Row index is the visible row plus the scroll top. Icon 0 marks skills aimed at enemies (kind
   * below 3), icon 1 those aimed at allies, each centred in a square cell one row high, with the
   * names shifted right by the row height plus 5.
   */
  private void drawSkillMenu(Graphics graphics,int x,int y)
  {
	HeroUnit hero=(HeroUnit)activeUnit;
	if(skillList!=null&&!hero.hero.skills.isEmpty())
	{
	  GameMenu.drawListRows(graphics,skillList,x,y+2);
	  int rowHeight=skillList.getRowHeight();
	  for(int i=0;i<skillList.getVisibleCount();i++)
	  {
		int index=i+skillList.getScrollTop();
		if(((SkillDef)hero.hero.skills.elementAt(index)).kind<3)
		{
		  graphics.drawImage(skillIcons[0],x-5+(rowHeight-skillIcons[0].getWidth()>>1),
		  y+(rowHeight-skillIcons[0].getWidth()>>1)+i*rowHeight,0);
		}
		else
		{
		  graphics.drawImage(skillIcons[1],x-5+(rowHeight-skillIcons[1].getWidth()>>1),
		  y+(rowHeight-skillIcons[0].getWidth()>>1)+i*rowHeight,0);
		}
	  }
	  GameMenu.drawSelectableList(graphics,skillList,x+skillList.getRowHeight()+5,y+2,(byte)0,true);
	}
  }

  /**
   * Each row gets a pill icon, one of 25 equal cells in pillImage chosen by the template's icon
   * index, drawn after the list text.
   */
  public void drawItemMenu(Graphics graphics,int x,int y)
  {
	if(itemList!=null&&!GameCanvas.bag.consumablesByType[0].isEmpty())
	{
	  GameMenu.drawListRows(graphics,itemList,x,y+2);
	  GameMenu.drawSelectableList(graphics,itemList,x+itemList.getRowHeight()+5,y+2,(byte)0,true);
	  for(int i=0;i<itemList.getVisibleCount();i++)
	  {
		int index=i+itemList.getScrollTop();
		Bonus bonus=(Bonus)GameCanvas.bag.consumablesByType[0].elementAt(index);
		int iconWidth=pillImage.getWidth()/25;
		int iconHeight=pillImage.getHeight();
		Draw.drawSprite(graphics,pillImage,bonus.template.icon,iconWidth,iconHeight,0,x+1,
		y+8+i*itemList.getRowHeight());
	  }
	}
  }

  /**
   * Draws the bar image, the five command glyphs, and the extra button at pair 5: an animated cell
   * of mieImage that changes every two frames, with cell 0 drawn one pixel higher on top. The
   * selection ring sits at the active command's position, shifted 8 px left for index 5 and 6 px
   * otherwise.
   */
  private void drawCommandBar(Graphics graphics,int x,int y)
  {
	graphics.drawImage(panelImage,x,y,0);
	for(int i=0;i<commandLabels.length;i++)
	{
	  Draw.drawText(graphics,ziImage,commandLabels[i],"\u653b\u9003\u7269\u6280\u5546\u5e97\u54c1\u80fd",
	  x+buttonPositions[i*2],y+buttonPositions[i*2+1],0,0);
	}
	int frameWidth=mieImage.getWidth()/4;
	int frameHeight=mieImage.getHeight();
	Draw.drawSprite(graphics,mieImage,Draw.frameCounter/2%3,frameWidth,frameHeight,0,
	x+buttonPositions[10],y+buttonPositions[11]+1);
	int baseWidth=mieImage.getWidth()/4;
	int baseHeight=mieImage.getHeight();
	Draw.drawSprite(graphics,mieImage,0,baseWidth,baseHeight,0,x+buttonPositions[10],y+buttonPositions[11]);
	int cursorWidth=quanImage.getWidth()/4;
	int cursorHeight=quanImage.getHeight();
	if(((HeroUnit)activeUnit).hero.commandIndex==5)
	{
	  Draw.drawSprite(graphics,quanImage,cursorFrame,cursorWidth,cursorHeight,0,
	  x+buttonPositions[((HeroUnit)activeUnit).hero.commandIndex*2]-8,
	  y+buttonPositions[((HeroUnit)activeUnit).hero.commandIndex*2+1]-7);
	}
	else
	{
	  Draw.drawSprite(graphics,quanImage,cursorFrame,cursorWidth,cursorHeight,0,
	  x+buttonPositions[((HeroUnit)activeUnit).hero.commandIndex*2]-6,
	  y+buttonPositions[((HeroUnit)activeUnit).hero.commandIndex*2+1]-7);
	}
  }

  /**
   * The footer image is drawn twice, the second copy mirrored, to span the screen. With
   * showCommands the active hero's HP and MP bars appear bottom right with its portrait at the
   * left; otherwise every ally gets a column with name and both bars.
   */
  public void drawStatusPanel(Graphics graphics,boolean showCommands)
  {
	graphics.setClip(0,0,screenWidth,screenHeight);
	graphics.drawImage(fightFrameImage,0,screenHeight-fightFrameImage.getHeight(),0);
	Draw.drawRegion(graphics,fightFrameImage,
    0,0,fightFrameImage.getWidth(),fightFrameImage.getHeight(),2,
    fightFrameImage.getWidth(),screenHeight-fightFrameImage.getHeight());
	int rows=2;



	graphics.setClip(0,0,screenWidth,screenHeight);
	if(showCommands)
	{
	  int barFrameWidth=105;
	  int barX=screenWidth-barFrameWidth-10;
	  int barY=screenHeight-55;
	  if(activeUnit instanceof HeroUnit)
	  {
		HeroUnit hero=(HeroUnit)activeUnit;

		graphics.setColor(0);
		graphics.drawRect(barX+7,barY+2,barFrameWidth-15,hpBarImage.getHeight()-5);
		graphics.drawRect(barX+7,barY+2+15,barFrameWidth-15,hpBarImage.getHeight()-5);
		graphics.drawImage(hpBarImage,barX,barY,0);
		Draw.drawRegion(graphics,hpBarImage,
		0,0,hpBarImage.getWidth(),hpBarImage.getHeight(),2,
		barX+barFrameWidth-hpBarImage.getWidth(),barY);
		graphics.setClip(0,0,screenWidth,screenHeight);
		graphics.drawImage(hpBarImage,barX,barY+15,0);
		Draw.drawRegion(graphics,hpBarImage,
		0,0,hpBarImage.getWidth(),hpBarImage.getHeight(),2,
		barX+barFrameWidth-hpBarImage.getWidth(),barY+15);
		int fillX=barX+9;
		int fillY=barY+3;
		graphics.setClip(0,0,screenWidth,screenHeight);
	    // Fill length is proportional: hp 30 of 120 in the 87 px bar gives 87 * 30 / 120 = 21 px.
	    // The current value ends just left of the slash and the maximum starts just right of it.
	    drawBarRed(graphics,fillX,fillY,
		(barFrameWidth-18)*hero.hp/hero.maxHp);
		graphics.drawImage(slashImage,fillX+(barFrameWidth-18)/2-slashImage.getWidth()/2,
		fillY-6,0);
	    Draw.drawDigits(graphics,numberFont,hero.hp+"",fillX
	    +(barFrameWidth-18)/2-slashImage.getWidth()/2-Integer.toString(hero.hp).length()*(numberFont.getWidth()/10),fillY-6,numberFont.getWidth()/10,0);
	    Draw.drawDigits(graphics,numberFont,hero.maxHp+"",fillX
		+(barFrameWidth-18)/2+slashImage.getWidth()/2+1,fillY-6,numberFont.getWidth()/10,0);
		graphics.setClip(0,0,screenWidth,screenHeight);
		drawBarGreen(graphics,fillX,fillY+15,
		(barFrameWidth-18)*hero.mp/hero.maxMp);
		graphics.drawImage(slashImage,fillX+(barFrameWidth-18)/2-slashImage.getWidth()/2,
		fillY+15-6,0);
	    Draw.drawDigits(graphics,numberFont,hero.mp+"",fillX
	    +(barFrameWidth-18)/2-slashImage.getWidth()/2-Integer.toString(hero.mp).length()*(numberFont.getWidth()/10),fillY+15-6,numberFont.getWidth()/10,0);
	    Draw.drawDigits(graphics,numberFont,hero.maxMp+"",fillX
		+(barFrameWidth-18)/2+slashImage.getWidth()/2+1,fillY+15-6,numberFont.getWidth()/10,0);
		graphics.setClip(0,0,screenWidth,screenHeight);
		graphics.drawImage(heads[hero.hero.profile.portraitIndex],0,
		screenHeight-heads[hero.hero.profile.portraitIndex].getHeight()+20,0);
      }
	}
	else
	{
	  int rowGap=15;
	  int barWidth=50;
	  int barTop=screenHeight-45;
	  int nameGap=10;
          int barHeight=hpBarImage.getHeight()-5;
          // Three 50 px columns share the leftover width equally: (240 - 150) / 4 = 22 px gaps, so
          // column i starts at 22 + 72 * i.
          int gap=(screenWidth-3*barWidth)/4;
          int startX=(screenWidth-3*barWidth)/4;
	  for(int i=0;i<allies.length;i++)
	  {
		HeroUnit ally=allies[i];
		// Names are centred over their bar using greenFont's cell width times the name length.
		int nameWidth=ally.hero.profile.name.length()*getSmallCharWidth();
		Draw.drawText(graphics,greenFont,ally.hero.profile.name,
		"\u5c0f\u6210\u521d\u51fa\u9ad8\u624b\u4fa0\u5ba2\u5bbf\u5927\u4fa0\u540d\u8c6a\u6770\u6b66\u5723\u81f3\u5c0a\u65e0\u654c\u9650\u6b27\u9633\u7fbd\u537f\u6bd5\u6c34\u8299\u4ee4\u72d0\u51b2",
		startX+i*(barWidth+gap)+(barWidth-nameWidth>>1),barTop-greenFont.getHeight()-nameGap,0,0);
		for(int j=0;j<rows;j++)
		{
		  graphics.setClip(0,0,screenWidth,screenHeight);
		  graphics.setColor(0);
		  graphics.drawRect(startX+i*(barWidth+gap),barTop+j*rowGap,barWidth,barHeight);
		  graphics.drawImage(hpBarImage,startX+i*(barWidth+gap)-hpBarImage.getWidth(),barTop-2+j*rowGap,0);
	          Draw.drawRegion(graphics,hpBarImage,
		  0,0,hpBarImage.getWidth(),hpBarImage.getHeight(),2,
		  startX+i*(barWidth+gap)+barWidth+1,barTop-2+j*rowGap);
		}
		int fillX=startX+i*(barWidth+gap)+1;
                int fillY=barTop+1;
		graphics.setClip(0,0,screenWidth,screenHeight);
	        drawBarRed(graphics,fillX,fillY,
		(barWidth-1)*ally.hp/ally.maxHp);
		graphics.drawImage(slashImage,fillX+(barWidth-1)/2-slashImage.getWidth()/2,fillY-6,0);
	        Draw.drawDigits(graphics,numberFont,ally.hp+"",fillX
	        +(barWidth-1)/2-slashImage.getWidth()/2-Integer.toString(ally.hp).length()*(numberFont.getWidth()/10),fillY-6,numberFont.getWidth()/10,0);
	        Draw.drawDigits(graphics,numberFont,ally.maxHp+"",fillX
		+(barWidth-1)/2+slashImage.getWidth()/2+1,fillY-6,numberFont.getWidth()/10,0);
		graphics.setClip(0,0,screenWidth,screenHeight);
		drawBarGreen(graphics,fillX,fillY+rowGap,
		(barWidth-1)*ally.mp/ally.maxMp);
		graphics.drawImage(slashImage,fillX+(barWidth-1)/2-slashImage.getWidth()/2,fillY+rowGap-6,0);
	        Draw.drawDigits(graphics,numberFont,ally.mp+"",fillX
	        +(barWidth-1)/2-slashImage.getWidth()/2-Integer.toString(ally.mp).length()*(numberFont.getWidth()/10),fillY+rowGap-6,numberFont.getWidth()/10,0);
	        Draw.drawDigits(graphics,numberFont,ally.maxMp+"",fillX
		+(barWidth-1)/2+slashImage.getWidth()/2+1,fillY+rowGap-6,numberFont.getWidth()/10,0);
	  }
	}
  }

  /**
   * Three-band bar five pixels tall, drawn in darker shades downward; drawBarGreen uses the same
   * bands.
   */
  public void drawBarRed(Graphics graphics,int dx,int dy,int length)
  {
	graphics.setColor(0xFF0C1C);
	graphics.fillRect(dx,dy,length,2);
	graphics.setColor(0xDC0103);
	graphics.fillRect(dx,dy+2,length,2);
	graphics.setColor(0xA30002);
	graphics.fillRect(dx,dy+4,length,1);
  }

  public void drawBarGreen(Graphics graphics,int dx,int dy,int length)
  {
	graphics.setColor(0x9986);
	graphics.fillRect(dx,dy,length,2);
	graphics.setColor(0x38273);
	graphics.fillRect(dx,dy+2,length,2);
	graphics.setColor(0x425248);
	graphics.fillRect(dx,dy+4,length,1);
  }

  /**
   * Steps an index by one and wraps within 0..max: wrapIndex(0, 2, -1) gives 2 and wrapIndex(2, 2,
   * 1) gives 0. Steps larger than one are not wrapped modulo.
   */
  public static int wrapIndex(int value,int max,int step)
  {
	value+=step;
	if(step<0)
	{
	  if(value<0)
	  {
		value=max;
	  }
	}
	else
	{
	  if(value>max)
	  {
		value=0;
	  }
	}
	return value;
  }

  /**
   * For a living target: heals HP and MP by a flat amount plus a percentage of the maximum,
   * clamped to the maximum, clears status counters and adds permanent bonuses. A defeated target
   * is affected only by revive items. Either way the item effect plays and one item leaves the
   * bag.
   */
  public void applyItemEffect(Bonus item)
  {
	HeroUnit hero=allies[activeUnit.allyTargetIndex];
	if(!hero.defeated)
	{
	  // Example: healAmount 50 and healPercent 10 on maxHp 300 heal 50 + 30 = 80.
	  int bonusHpAdd=item.template.healAmount+hero.maxHp*item.template.healPercent/100;
	  hero.hp+=bonusHpAdd;
	  if(hero.hp>hero.maxHp)
	  {
		hero.hp=hero.maxHp;
	  }
	  int bonusMpAdd=item.template.mpAmount+hero.maxMp*item.template.mpPercent/100;
	  hero.mp+=bonusMpAdd;
	  if(hero.mp>hero.maxMp)
	  {
		hero.mp=hero.maxMp;
	  }

	  if(item.template.clearPoison)
	  {
		hero.poisonTurns=0;
	  }
	  // Clearing stun also gives the hero its turn back by resetting acted and commandState.
	  if(item.template.clearStun)
	  {
		hero.stunTurns=0;
		hero.acted=false;
		hero.commandState=0;
	  }
	  // Permanent maximum bonuses raise the base value and copy it into the current maximum;
	  // current HP and MP are not raised.
	  if(item.template.maxHpBonus!=0)
	  {
		hero.hero.baseMaxHp+=item.template.maxHpBonus;
		hero.maxHp=hero.hero.baseMaxHp;
	  }
	  if(item.template.maxMpBonus!=0)
	  {
		hero.hero.baseMaxMp+=item.template.maxMpBonus;
		hero.maxMp=hero.hero.baseMaxMp;
	  }
	  if(item.template.attackBonus!=0)
	  {
		hero.hero.bonusAttack+=item.template.attackBonus;
      }
	  if(item.template.defenseBonus!=0)
	  {
		hero.hero.bonusDefense+=item.template.defenseBonus;
      }
	  if(bonusHpAdd>0)
	  {
		hero.addPopup(bonusHpAdd,1);
	  }
	  if(bonusMpAdd>0)
	  {
		hero.addPopup(bonusMpAdd,2);
	  }
	}
	else
	{
	  // Revival restores the hero fully, lets it act this round, and sets both status counters to
	  // -1.
	  if(item.template.revive)
	  {
		hero.restoreFully();
		hero.acted=false;
		hero.poisonTurns=-1;
		hero.commandState=0;
		hero.stunTurns=-1;
		hero.addPopup(hero.maxHp,1);
		hero.addPopup(hero.maxMp,2);
	  }
	}
	hero.setEffect(4,0);
	GameCanvas.bag.addBonusCount(item.template,-1);
  }

  /**
   * Kind 3 heals and buffs the ally under allyTargetIndex; kind 4 applies the same to every ally.
   * Healing is a flat amount plus a percentage of maximum HP, clamped to the maximum; setEffect 5
   * and 6 start attack and defense buffs lasting skill.turns.
   */
  public void applySkillEffect()
  {
	SkillDef skill=((HeroUnit)activeUnit).getSkill();
	HeroUnit hero=allies[activeUnit.allyTargetIndex];
	if(skill.kind==3)
	{
	  int hpIncrease=skill.healAmount+
	  hero.maxHp*skill.healPercent/100;
	  if(!hero.defeated)
	  {
		hero.hp+=hpIncrease;
      }
	  if(hero.hp>hero.maxHp)
	  {
		hero.hp=hero.maxHp;
	  }
	  if(hpIncrease!=0)
	  {
		hero.addPopup(hpIncrease,1);
	  }
	  if(skill.attackBuffFlag==1)
	  {
		hero.setEffect(5,skill.turns);
      }
	  if(skill.defenseBuffFlag==1)
	  {
		hero.setEffect(6,skill.turns);
      }
	  if(hpIncrease!=0)
	  {
		hero.addPopup(hpIncrease,1);
	  }
	}
	else if(skill.kind==4)
	{
	  for(int i=0;i<allies.length;i++)
	  {
		int hpIncrease=skill.healAmount+
		allies[i].maxHp*skill.healPercent/100;
		if(!allies[i].defeated)
		{
		  allies[i].hp+=hpIncrease;
		}
		if(allies[i].hp>allies[i].maxHp)
		{
		  allies[i].hp=allies[i].maxHp;
        }

		if(skill.attackBuffFlag==1)
		{
		  allies[i].setEffect(5,skill.turns);
      	}
		if(skill.defenseBuffFlag==1)
		{
		  allies[i].setEffect(6,skill.turns);
      	}
		if(hpIncrease!=0)
		{
		  allies[i].addPopup(hpIncrease,1);
		}
	  }
	}
  }

  /**
   * Bubble sort ascending by y that swaps the matching indices in step, so drawOrder lists sprites
   * from highest to lowest on screen. Swaps use add and subtract instead of a temporary, which
   * stays exact under int wraparound. Example: y [120, 80] with indices [0, 1] becomes [80, 120]
   * and [1, 0].
   */
  public void sortByValue(int[] dataArray,int[] indices)
  {
	for(int i=0;i<dataArray.length;i++)
	{
	  for(int j=0;j<dataArray.length-1;j++)
	  {
		if(dataArray[j]>dataArray[j+1])
		{
		  dataArray[j]+=dataArray[j+1];
		  dataArray[j+1]=dataArray[j]-dataArray[j+1];
		  dataArray[j]-=dataArray[j+1];
		  indices[j]+=indices[j+1];
		  indices[j+1]=indices[j]-indices[j+1];
		  indices[j]-=indices[j+1];
		}
	  }
	}
	this.drawOrder=indices;
  }

  /**
   * Ignored while a flash is running. Type 0 stays on through five updates and turns off on the
   * sixth.
   */
  public static void startFlash(int type)
  {
	if(isFlashing)
	{
	  return;
	}
	flashTimer=0;
	flashType=(byte)type;
	isFlashing=true;
  }

  public void updateFlash()
  {
	switch(flashType)
	{
	  case 0:
		if(flashTimer>4)
		{
		  isFlashing=false;
		}
		break;
	}
	flashTimer++;
  }

  public void drawFlash(Graphics graphics)
  {
	graphics.setClip(0,0,screenWidth,screenHeight);
	switch(flashType)
	{
	  case 0:
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0,0,screenWidth,screenHeight);
		break;
	}
  }

  /**
   * True when any unit has noLevelScale; loading uses it to forbid escape.
   */
  public boolean anyFlagged(Fighter[] units)
  {
	boolean found=false;
	for(int i=0;i<units.length;i++)
	{
	  if(units[i].noLevelScale)
	  {
		found=true;
	  }
	}
	return found;
  }

  /**
   * Fully heals the party and starts a fresh round with the allies first, in mode 0.
   */
  public void resetUnits()
  {
	for(int i=0;i<allies.length;i++)
	{
	  allies[i].restoreFully();
	}
	clearActed(enemies);
	clearBusy(enemies);
	clearActed(allies);
	resetAllyCommands(allies);
	selectNextUnit(0);
	mode=0;
  }

  /**
   * Sets every enemy's fixedDamage to its current hp, then plays skill 29 from the active hero
   * against all enemies and leaves the hero waiting in state 8.
   */
  public void prepareSkill()
  {
	for(int i=0;i<enemies.length;i++)
	{
	  enemies[i].fixedDamage=enemies[i].hp;
	}
	HeroUnit hero=(HeroUnit)activeUnit;
	battleEffects.initFrom(GameCanvas.skillDefs[29]);
	battleEffects.init(GameCanvas.skillDefs[29],hero,enemies);
	hero.commandState=8;
  }

  /**
   * Draws two labels at the bottom corners, with button images behind them only when showButtons
   * is set. The right label starts two character widths plus 8 px left of the right edge.
   */
  public void drawConfirmBar(Graphics graphics,int startX,int startY,int width,boolean showButtons)
  {
	Display2.resetClip(graphics);
	if(showButtons)
	{
	  graphics.drawImage(buttonImage,startX,startY-textFont.getHeight(),0);
	  graphics.drawImage(buttonImage,startX+width-buttonImage.getWidth(),startY-textFont.getHeight(),0);
	}
	Draw.drawText(graphics,textFont,"确认","\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
	startX+4,startY-textFont.getHeight()+4,0,0);
	Draw.drawText(graphics,textFont,"返回","\u5355\u4ef7\u6301\u6709\u91d1\u94b1\u7b49\u7ea7\u4f53\u6cd5\u529b\u7ecf\u9a8c\u9632\u978b\u4fdd\u5b58\u66b4\u653b\u51fb\u9632\u5fa1\u6b66\u9970\u5e3d\u8bfb\u53d6\u58f0\u97f3\u5173\u4e8e\u5e2e\u52a9\u56de\u83dc\u5355\u793e\u533a\u6e38\u620f\u8bbe\u7f6e\u4e3bQ\u8fd4\u56de\u786e\u8ba4\u771f\u6c14\u79f0\u8c13",
	startX+width-2*getCharWidth()-4-4,startY-textFont.getHeight()+4,0,0);
  }

  /**
   * Width of one glyph cell in textFont, whose strip is split into 58 equal cells.
   */
  public int getCharWidth()
  {
	return textFont.getWidth()/58;
  }

  /**
   * Width of one glyph cell in greenFont, whose strip is split into 32 equal cells.
   */
  public int getSmallCharWidth()
  {
	return greenFont.getWidth()/32;
  }

  /**
   * Draws whole tiles, then one more tile flush with the end to cover any remainder: length 220
   * with a 32 px tile gives six tiles and a last one at x + 188.
   */
  public void drawTiled(Graphics graphics,Image image,int x,int y,int length)
  {
	int w=image.getWidth();
	for(int i=0;i<length/w;i++)
	{
	  graphics.drawImage(image,x+i*w,y,0);
	}
	graphics.drawImage(image,x+length-w,y,0);
  }

  /**
   * Tooltip text in black, scrolling within a viewport viewHeight pixels tall; the menus use 212
   * by 75.
   */
  public RollingCredits createTip(String str,int width,
  int viewHeight)
  {
	RollingCredits scrollTextBox=new RollingCredits(
	str,width,GameCanvas.font,blackStyle,(byte)1);
	scrollTextBox.setViewport(viewHeight,GameCanvas.fontHeight,2);
	return scrollTextBox;
  }
}
