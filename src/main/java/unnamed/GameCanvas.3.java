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

	public static String silverGainLabel = "获得银两：";

	public static String leaveTeamLabel = "离开队伍";

	public static String musicText = "音乐";

	public static String yesLabel = "是";

	public static String emptyLabel = "空";

	public static String[] taskOptions = { "接受任务", "拒绝任务" };

	public static String[] itemOptions = { "使用物品", "取消" };

	Menu menu;

	public static byte sceneState;

	public static byte previousSceneState;

	private CommandHandler hud;

	private String pendingScript;

	private String currentScript;

	private byte currentTab;

	/**
	 * 游戏画面实例
	 */
	public static GameCanvas instance;

	/**
	 * 系统字体
	 */
	public static Font font = Display2.systemFont;

	/**
	 * 默认字高(用于文本画板操作)
	 **/
	public static int fontHeight = font.getHeight();

	/**
	 * 地图对象
	 */
	public static GameMap map;

	int cameraX;

	int cameraY;

	private int pendingCount;

	/**
	 * 整个游戏中的道具数据
	 */
	public static ItemInfo[] items;

	/**
	 * 主角对象
	 */
	public Hero2 player;

	/**
	 * 队伍中的英雄列表
	 */
	public static Vector partyMembers = new Vector();

	/**
	 * 场景中的全部角色
	 */
	public static Vector actors = new Vector();

	/**
	 * 当前视野内的角色(包括我方与敌方)
	 */
	public static Vector battleUnits = new Vector();

	int loadTimes;

	byte cameraMoveMode;

	int cameraStepX;

	int cameraStepY;

	int cameraCurrentX;

	int cameraCurrentY;

	int cameraTargetX;

	int cameraTargetY;

	int cameraOriginX;

	int cameraOriginY;

	int cameraMoveStep;

	int cameraMoveSteps;

	BattleUnit focusUnit;

	int countdownTicks;

	int countdownLength;

	RollingCredits scrollingText;

	byte scrollingTextMode;

	Menu infoBox;

	Vector cardDeck = new Vector();

	boolean waitingForTrigger;

	String triggerScript;

	Vector messageList = new Vector();

	boolean messageScrolling;

	int messageScrollOffset;

	Hero currentTask;

	RollingCredits taskText;

	Menu actionMenu;

	RollingCredits confirmText;

	Menu confirmMenu;

	boolean confirmPaused;

	int musicVolume;

	boolean fastMode;

	public static int maxPercent = 100;

	int overlayIndex;

	static int defaultStep = 5;

	RollingCredits messageText;

	boolean inputLocked;

	public static Image arrowsImage;

	BattleScene battleScene;

	public static GameMenu fleetScreen;

	public int badgeCount;

	public static final TextStyle defaultTextStyle = new TextStyle(0xFFFFFF, 0,
			(byte) 0);

	public static int cellHeight = 10;

	public static int cellPadding = 10;
	
	private int bannerY;
	
	public int frameB;

	Image backgroundImage;

	Menu commandMenu2;

	int highlightColor = 15852189;

	private int storedValue;
	

	public Card pickRandomCard() {
		if (cardDeck.isEmpty())
			return null;

		// 按权重随机抽取
		int value = Logger.nextRandom();
		for (int i = 0; i < cardDeck.size(); i++) {
			Card card = (Card) cardDeck.elementAt(i);
			if (value < card.weight)
				return card;

			value -= card.weight;
		}

		int i = Logger.randomInt(0, cardDeck.size());
		return (Card) cardDeck.elementAt(i);
	}

	public void dealCards() {
		if (cardDeck.isEmpty())
			return;

		int cardCount = 0;
		if (partyMembers.size() == 1)
			cardCount = Logger.randomInt(1, 3);
		else
			cardCount = Logger.randomInt(2, 4);

		Card[] cards = new Card[cardCount];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = pickRandomCard();
		}

		startBattle(true, cards, null, false, 0);
	}

	public void startBattle(boolean isPlayer, Card[] cards, String postMsg,
			boolean disposeMap, int musicIndex) {
		player.stopMoving();

		Hero2[] players = new Hero2[partyMembers.size()];
		partyMembers.copyInto(players);
		battleScene.start(players, cards, postMsg, disposeMap, musicIndex);

		setMusicTrack("2");
		sceneState = 20;
	}
	
	public void startBattleWithCards(int card1Id, int card2Id, int card3Id, int attributeId, String postMsg, boolean disposeMap, int musicIndex) {
		Vector<Card> cardList = new Vector<Card>();
		if (card1Id >= 0) {
			cardList.addElement(new Card(card1Id, -1, 0));
		}
		if (card2Id >= 0) {
			cardList.addElement(new Card(card2Id, -1, 0));
		}
		if (card3Id >= 0) {
			cardList.addElement(new Card(card3Id, -1, 0));
		}
		
		if (cardList.size() == 0) {
			return;
		}
		Card[] cards = new Card[cardList.size()];
		cardList.copyInto(cards);
		
		if (attributeId >= 0) {
			for (int i = 0; i < cards.length; i++) {
				cards[i].setAttribute(attributeId);
			}
		}
		startBattle(true, cards, postMsg, disposeMap, musicIndex);
		
		hud.pause();
	}

	public void run() {
		long startTime = System.currentTimeMillis();

		while (DoMidlet.instance.started) {
			if (!this.isShown()) {
				continue;
			}

			if (this.currentTab != 0 && this.currentTab != 3) {
				if (sceneState == 5) {
					this.hud.update();
				}
			} else if (this.pendingScript != null) {
				System.out.println("Run Script: " + this.pendingScript);

				if (this.hud == null) {
					this.hud = new CommandHandler(instance);
				}

				this.currentScript = this.pendingScript;
				this.pendingScript = null;
				this.hud.loadScript("/script/" + this.currentScript);
				continue;
			}

			try {
				startTime = System.currentTimeMillis();
				this.showTitle();
				this.handleSceneInput();
				Logger.tick();
				this.updateFrame();
				this.repaint();
				this.serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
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

		DoMidlet.instance.destroy();
	}

	public byte getState() {
		return this.currentTab;
	}

	public void setState(byte state) {
		this.currentTab = state;
	}

	int frameCount;

	public void updateFrame() {
		frameCount++;

		switch (sceneState) {
		case 0:
			switch (frameCount) {
			case 20:
				backgroundImage = Logger.loadImage("/cp.png");
				break;
			default:
				if (frameCount > 40) {
					loadCoreImages();
				}
			}
			break;
		case 3:
			if (menu != null) {
				menu.activateSelected();
			}
			break;
		case 4:
			loadTimes++;
			if (currentTab == 2) {
				System.out.println("loadTimes = " + loadTimes);
				hud.resume();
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
			fleetScreen.updateLayout();
			if (fleetScreen.needsRedraw) {
				sceneState = previousSceneState;
				autoSave();
			}
			break;
		case 9:
			if (scrollingText != null) {
				if (scrollingTextMode == 5) {
					updateView();
				}
				scrollingText.scrollStep();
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
			if (actionMenu != null) {
				actionMenu.activateSelected();
			}
			break;
		case 13:
		case 32:
		case 35:
			if (confirmText != null) {
				confirmText.scrollStep();
			}
			if (confirmMenu != null) {
				confirmMenu.activateSelected();
			}
			break;
		case 14:
			if (infoBox != null) {
				infoBox.activateSelected();
			}
			break;
		case 16:
		case 17:
		case 33:
			if (messageText != null) {
				messageText.scrollStep();
			}
			break;
		case 20:
			updateMenuInput();
			break;
		case 21:
			updateAttackAnim();
			break;
		case 22:
			handlePlayerInput();
			break;
		case 30:
			if (commandMenu2 != null) {
				commandMenu2.activateSelected();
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
		updateMessages();
		Sound.update();
	}

	public void showMessageBox(String msg, String[] choices, boolean paused) {
		if (msg == null) {
			confirmText = null;
		} else if (msg.length() == 0) {
			confirmText = null;
		} else {
			confirmText = new RollingCredits(msg, 190, font, defaultTextStyle,
					(byte) 1);
			confirmText.setViewport(100, fontHeight, 2);
		}

		int menuY = fontHeight + 5;
		confirmMenu = new Menu(choices, 120, menuY, 3, font, true);
		confirmPaused = paused;
		CommandHandler.setVariable("lastchoice", -1);
		sceneState = 13;
	}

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

		actionMenu = new Menu(options, 120, menuY, options.length,
				GameCanvas.font);
		currentTask = task;
		sceneState = 12;
	}
	
	public void addMessage(String line) {
		messageList.addElement(line);
	}
	
	public void clearMessages() {
		messageScrolling = false;
		messageScrollOffset = 0;
		messageList.removeAllElements();
	}
	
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
	
	public void updateCountdown() {
		countdownTicks++;
		updateView();
		if (countdownTicks > countdownLength) {
			sceneState = 5;
			autoSave();
			Display2.resetKeys();
		}
	}
	
	public void updateDraggableUnits() {
		if (player.ignoreEnemies) {
			return;
		}

		for (int i = 0; i < battleUnits.size(); i++) {
			Sprite sprite = (Sprite) battleUnits.elementAt(i);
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
					unit.setChaseTarget((BattleUnit) null);
				}
			}
		}
	}
	
	public void checkFinishedUnits() {
		if (!waitingForTrigger) {
			return;
		}

		for (int i = 0; i < battleUnits.size(); i++) {
			Sprite sprite = (Sprite) battleUnits.elementAt(i);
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
	
	public void updateMenuInput() {
		battleScene.update();
		if (battleScene.isPaused) {
			if (!battleScene.autoMode
					&& battleScene.nextMode != BattleScene.modeIdle) {
				if (battleScene.nextMode == BattleScene.modeFlee) {
					refreshScene();
					clearState();
					reloadImages();
				} else if (battleScene.readyToRetreat) {
					showBreakthroughPrompt();
				}
			} else {
				setMusicTrack("1");
				sceneState = 5;
				if (hud != null) {
					if (currentTab == 2) {
						hud.resume();
					}
				} else if (battleScene.title != null) {
					setScriptName(battleScene.title);
				}
			}
		}
	}
	
	public void showBreakthroughPrompt()
	{
		showMessageBox("尚未突破内功阻隔，功力无法晋升至更高重。\n是否立刻突破内力阻隔？", new String[] { "突破", "放弃" }, false);
		sceneState = 35;
	}
	
	public void updateScene() {
		updateView();
		updateDraggableUnits();
		checkFinishedUnits();
		updateSelection();
		adjustCamera(player, false);
	}
	
	public void updateCameraMove() {
		boolean finished = false;
		if (cameraMoveMode == 0) {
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
		} else if (cameraMoveMode == 1) {
			if (cameraMoveStep < cameraMoveSteps) {
				cameraMoveStep++;
				cameraCurrentX += cameraStepX;
				cameraCurrentY += cameraStepY;
			} else {
				finished = true;
			}
		}

		centerCamera(cameraCurrentX, cameraCurrentY);
		map.setView(cameraX, cameraY);
		updateView();
		if (finished) {
			Display2.resetKeys();
			sceneState = 5;
			autoSave();
		}

	}
	
	public void refreshVisibleSprites() {
		battleUnits.removeAllElements();

		for (int i = 0; i < actors.size(); i++) {
			Sprite sprite = (Sprite) actors.elementAt(i);
			if (sprite != null) {
				sprite.update();
				if (!sprite.removed) {
					if (sprite.type == 1) {
						BattleUnit unit = (BattleUnit) sprite;
						if (unit.aiMode == 2 && !player.isTracking(unit)) {
							unit.resetPosition();
						}
					}

					if (sprite.isInView(cameraX, cameraY, 240, 320)) {
						battleUnits.addElement(sprite);
					}
				}
			}
		}
	}
	
	public void updateView() {
		refreshVisibleSprites();

		if (focusUnit != null) {
			adjustCamera(focusUnit, false);
		}
	}
	
	public void quitGame() {
		stopMusic();
		DoMidlet.instance.started = false;
	}

	public void adjustMusicVolume() {
		int oldVolume = musicVolume;
		if (isRightHeld()) {
			if (musicVolume == 0) {
				musicVolume = 100;
			} else {
				musicVolume -= 20;
				if (musicVolume < 0) {
					musicVolume = 0;
				}
			}
		} else if (isFireHeld()) {
			if (musicVolume == 100) {
				musicVolume = 0;
			} else {
				musicVolume += 20;
				if (musicVolume > 100) {
					musicVolume = 100;
				}
			}
		}

		if (oldVolume != musicVolume) {
			if (musicVolume == 0) {
				stopMusic();
			} else {
				resumeMusic();
			}
		}
	}

	public void drawMenuPanel(Graphics g, Menu menu, int x, int y, byte mode) {
		if (menu.getCount() <= 0)
			return;

		Display2.resetGraphics(g);
		int[] normalColors = { 16777215, 0, Graphics.VCENTER };
		int[] selectedColors = { 15894077, 0, Graphics.VCENTER };
		int menuWidth = menu.getX();
		int menuHeight = menu.getWidth();

		int drawX = x;
		int drawY = y;

		g.setColor(5267288);
		int rowHeight = menu.getRowHeight();
		int highlightY = drawY + menu.getSelectedOffset() * rowHeight;
		g.drawRect(drawX - 5, highlightY, menuWidth + 9, rowHeight - 1);
		g.fillRect(drawX - 3, highlightY + 2, menuWidth + 6, rowHeight - 4);

		/* Draw Menu */
		menu.draw(g, drawX, drawY, normalColors, selectedColors, mode);
		drawScrollBar(g, menu, drawX, drawY, menuWidth, menuHeight);
	}

	private void drawScrollBar(Graphics g, Menu menu, int menuX, int menuY,
			int menuWidth, int menuHeight) {
		Display2.resetGraphics(g);

		int barX = menuX + menuWidth + 7;
		int barY = menuY;
		int barWidth = 6;
		int barHeight = menuHeight;
		int thumbWidth = 4;
		Logger.drawBox(g, barX, barY, barWidth, barHeight, 3543559, -1, true);
		int trackHeight = barHeight - 2;
		int thumbHeight = trackHeight / menu.getCount();
		if (thumbHeight < 3) {
			thumbHeight = 3;
		}

		int thumbInset = 1;
		int thumbOffset = menu.getSelected() * trackHeight / menu.getCount();
		if (thumbOffset + thumbHeight > trackHeight) {
			thumbOffset = trackHeight - thumbHeight;
		}

		Logger.drawBox(g, barX + thumbInset, barY + thumbOffset + 1, thumbWidth, thumbHeight, 7175797,
				-1, true);
	}

	public void drawVolumeBar(Graphics g, int x, int y) {
		Display2.resetGraphics(g);

		int panelWidth = 240 - (x << 1);
		int panelHeight = fontHeight + 20;
		drawFrame(g, x, y, panelWidth, panelHeight, true);

		Display2.resetGraphics(g);
		int valueWidth = font.stringWidth("100");

		int textX = x
				+ (panelWidth - (font.stringWidth(musicText) + valueWidth + 60)) / 2;
		int textY = y + (panelHeight - fontHeight) / 2;
		Logger.drawString(g, musicText, textX, textY, 0xFFFFFF, 0,
				(byte) 2);
		textX += font.stringWidth(musicText) + 50;
		Logger.drawString(g, String.valueOf(musicVolume),
				textX + (valueWidth - font.stringWidth(String
						.valueOf(musicVolume))) / 2, textY, 0xFFFFFF, 0,
				(byte) 2);
		int arrowY = textY + (fontHeight - 12) / 2;
		Logger.drawImageFrame(g, arrowsImage, textX - 10, arrowY, 5);
		Logger.drawImageFrame(g, arrowsImage, textX + valueWidth + 3, arrowY, 6);
	}

	public Hero2 findPartyMember(int heroId) {
		for (int i = 0; i < partyMembers.size(); i++) {
			Hero2 member = (Hero2) partyMembers.elementAt(i);
			if (member.playerNo == heroId) {
				return member;
			}
		}

		return null;
	}

	public int getPlayerLevelById(int heroId) {
		for (int i = 0; i < partyMembers.size(); i++) {
			Hero2 member = (Hero2) partyMembers.elementAt(i);
			if (member.playerNo == heroId) {
				return member.level;
			}
		}

		return -1;
	}

	public void handleSceneInput() {
		if (inputLocked) {
			Display2.flushInput();
			return;
		}

		if (Display2.anyKeyPressed() && sceneState == 5) {
			if (this.player.moveState == 1) {
				this.player.setMoveState((byte) 0);
			}
			Display2.resetKeys();
		}
	}
	
	public static String[] specialOptions = { "超值兑换银两", "吸星大法无限使用", "进入随身商店",
	"开启等级上限" };
	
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
	
	public void drawMenuScreen(Graphics g) {
		drawAll(g);
		Display2.resetGraphics(g);

		int menuWidth = commandMenu2.getX();
		int menuHeight = commandMenu2.getWidth();
		drawFrame(g, (240 - menuWidth >> 1) - 20,
				(320 - menuHeight >> 1) - 10, menuWidth + 40, menuHeight + 20, true);
		drawMenuPanel(g, commandMenu2, (240 - commandMenu2.getX()) / 2,
				(320 - commandMenu2.getWidth()) / 2, (byte) 0);
	}
	
}
