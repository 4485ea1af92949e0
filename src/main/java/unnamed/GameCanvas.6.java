package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameListener, Runnable {

	public static String gainLabel = "\u83b7\u5f97\uff1a\n";
	public static String loseLabel = "\u5931\u53bb\uff1a\n";
	public static String silverUnit = "\u94f6\u4e24";
	public static String removeSkillLabel = "\u79fb\u9664\u6280\u80fd\uff1a\n";
	public static String levelUpLabel = "\u7b49\u7ea7\u63d0\u5347\uff1a";
	public static String expGainLabel = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
	public static String silverGainLabel = "\u83b7\u5f97\u94f6\u4e24\uff1a";
	public static String noLabel = "\u5426";
	public static String[] equipOptions = {"\u88c5\u5907", "\u53d6\u6d88"};
	public static String[] questOptions = {"\u63a5\u53d7\u4efb\u52a1", "\u62d2\u7edd\u4efb\u52a1"};
	public static String[] useItemOptions = {"\u4f7f\u7528\u7269\u54c1", "\u53d6\u6d88"};
	public static byte state;
	public static GameCanvas instance;
	Thread thread;
	public static Font font = Display2.font;
	public static int fontHeight = font.getHeight();
	public static GameMap map;

	int cameraX;
	int cameraY;
	private int savedCameraX;
	private int savedCameraY;

	// full-screen fade
	boolean fading;
	int fadeColor;
	int fadeAlpha;

	// full-screen flash
	boolean flashing;
	int flashDuration;
	int flashTick;
	int flashColor;
	int flashAltColor;
	int flashAlpha;

	// black bars; orientation 0 = top/bottom, 1 = left/right
	boolean letterboxOn;
	int letterboxDuration;
	int letterboxTick;
	int letterboxTop;
	int letterboxBottom;
	byte letterboxOrientation;
	byte letterboxMode;
	boolean letterboxClosing;
	int closeDuration;
	int closeTick;

	public static ActorDef[] actorDefs;
	public static SkillTemplate[] skillTemplates;
	public static ItemData[] enemyTemplates;
	public static SkillDef[] equipTemplates;
	public Hero2 player;
	public static Vector battleUnits = new Vector();
	public String titleText;
	int stepCount;
	int posX;
	public static boolean markerActive;
	int titleTick;
	public boolean Flying;
	public int progressFrame;
	public static int scale = 100;
	int counter;

	// screen shake
	private boolean shaking;
	private int shakeDuration;
	private int shakeTick;
	private int shakeAmplitude;
	private byte shakeAxis;
	private int shakeOffsetX;
	private int shakeOffsetY;

	int highlightColor = 15852189;


	public void updateShake() {
		if (shaking) {
			if (shakeDuration > 0 && shakeTick >= shakeDuration) {
				shaking = false;
			}
			shakeTick++;
		}
		if (shaking) {
			if (shakeAxis == 0) {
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
		map.setOffset(cameraX, cameraY);
	}

	public void drawAll(Graphics g) {
		if (!fading || fadeAlpha < 255) {
			if (map == null) {
				return;
			}
			savedCameraX = cameraX;
			savedCameraY = cameraY;
			updateShake();
			map.drawBack(g, 0, 0);
			drawSprites(g);
			map.drawFront(g, 0, 0);
			if (player.onTop) {
				player.drawWithOffset(g, cameraX, cameraY, 0, 0);
			}
			cameraX = savedCameraX;
			cameraY = savedCameraY;
		}

		Sound.drawSoundIndicator(g);

		drawMessages(g);

		if (state == 5) {
			drawTitleOverlay(g);
		}

		Display2.draw(g);
		if (fading) {
			Logger.fillColorRect(g, fadeAlpha << 24 | fadeColor, 0, 0, 240, 320);
		}
		if (flashing) {
			if (flashDuration > 0 && flashTick >= flashDuration) {
				flashing = false;
			}
			flashTick++;
		}
		if (flashing) {
			if (flashAltColor < 0) {
				if ((flashTick & 1) == 0) {
					Logger.fillColorRect(g, flashAlpha << 24 | flashColor, 0, 0,
							240, 320);
				}
			} else if ((flashTick & 3) == 0) {
				Logger.fillColorRect(g, flashAlpha << 24 | flashColor, 0, 0, 240, 320);
			} else if ((flashTick & 3) == 2) {
				Logger.fillColorRect(g, flashAlpha << 24 | flashAltColor, 0, 0, 240, 320);
			}
		}

		if (letterboxOn) {
			int top = letterboxTop;
			int bottom = letterboxBottom;
			if (letterboxDuration > 0) {
				if (letterboxTick < letterboxDuration) {
					if (letterboxMode == 0) {
						top = letterboxTop * letterboxTick / letterboxDuration;
						bottom = letterboxBottom * letterboxTick / letterboxDuration;
					} else {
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
		if (battleUnits.isEmpty()) {
			return;
		}
		Sprite sprite = null;
		int count = battleUnits.size();
		for (int i = 0; i < count; i++) {
			sprite = (Sprite) battleUnits.elementAt(i);
			if (sprite == null) {
				continue;
			}
			int minDepth = sprite.y + sprite.height;
			int minIndex = i;
			Sprite other;
			int depth;
			if (i < count - 1) {
				other = null;
				for (int j = i + 1; j < count; j++) {
					other = (Sprite) battleUnits.elementAt(j);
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
					other = (Sprite) battleUnits.elementAt(minIndex);
					battleUnits.setElementAt(other, i);
					battleUnits.setElementAt(sprite, minIndex);
				}
			}
			sprite = (Sprite) battleUnits.elementAt(i);
			if (!player.onTop || sprite.kind != 0) {
				sprite.draw(g, cameraX, cameraY, 0, 0);
			}
		}
	}

	public Image img_0;// badge
	public Image img_1;
	public Image biaodiImage;
	public Image caidanImage;
	public Image anniuImage;

	public void drawTitleOverlay(Graphics g) {
		Display2.draw(g);

		int step = 2;
		int margin = 5;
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
			Logger.drawText(g, titleText, 5, textY, 0xFFFFFF, 0, (byte) 2);
		}
		if (Flying) {
			int badgeX = 65;
			int badgeY = 304;
			Logger.drawImageAt(g, img_0, badgeX, badgeY, 0);
			badgeX = badgeX + img_0.getWidth() + 2;

			if (markerActive) {
				Logger.drawImageFrame(g, biaodiImage, 1,
						biaodiImage.getWidth() >> 1, biaodiImage.getHeight(), 0,
						badgeX, badgeY);
			} else if (progressFrame > 0) {
				Logger.drawImageFrame(g, img_1, progressFrame, 7,
						img_1.getHeight(), 0, badgeX, badgeY
								+ (img_0.getHeight() - img_1.getHeight())
								/ 2);
			} else {
				Logger.drawImageFrame(g, biaodiImage, 0,
						biaodiImage.getWidth() >> 1, biaodiImage.getHeight(), 0,
						badgeX, badgeY);
			}
		}
		int barY = 320 - anniuImage.getHeight();
		Logger.drawImageAt(g, anniuImage, 0, barY, 0);

		Logger.drawImageFrame(g, caidanImage, 0, caidanImage.getWidth() >> 1,
				caidanImage.getHeight(), 0, 4, barY + 3);

		Logger.drawImageAt(g, anniuImage, 240 - anniuImage.getWidth(), barY, 0);

		Logger.drawImageFrame(g, caidanImage, 1, caidanImage.getWidth() >> 1,
				caidanImage.getHeight(), 0,
				240 - anniuImage.getWidth() + 4, barY + 3);
	}

	protected void keyPressed(int keyCode) {
		Display2.handleKeyPressed(keyCode);
		Display2.flushKeys();
	}

	protected void keyReleased(int keyCode) {
		Display2.handleKeyReleased(keyCode);
	}

	public static boolean isLeftHeld() {
		return !(!Display2.isKeyHeld(4, true) && !Display2.isKeyHeld(16, true));
	}

	public static boolean isUpHeld() {
		return !(!Display2.isKeyHeld(0, true) && !Display2.isKeyHeld(13, true));
	}

	public static boolean isDownHeld() {
		return !(!Display2.isKeyHeld(1, true) && !Display2.isKeyHeld(19, true));
	}

	public static boolean isRightHeld() {
		return !(!Display2.isKeyHeld(2, true) && !Display2.isKeyHeld(15, true));
	}

	public static boolean isFireHeld() {
		return !(!Display2.isKeyHeld(3, true) && !Display2.isKeyHeld(17, true));
	}

	byte previousState;

	public void hideNotify() {
		stopMusic();
		if (state != 18) {
			previousState = state;
		}
		state = 18;
	}

	public short[][] parseShortGrid(String line) {
		String[] rows = Logger.splitString(line, ';');
		String[] columns = Logger.splitString(rows[0], ',');
		short[][] grid = new short[columns.length][rows.length];
		for (int row = 0; row < rows.length; row++) {
			String[] values = Logger.splitString(rows[row], ',');
			for (int col = 0; col < values.length; col++) {
				grid[col][row] = Short.parseShort(values[col]);
			}
		}
		return grid;
	}

	public short[] parseShortArray(String line) {
		String[] values = Logger.splitString(line, ',');
		short[] shorts = new short[values.length];
		for (int i = 0; i < values.length; i++) {
			shorts[i] = Short.parseShort(values[i]);
		}
		return shorts;
	}

	public byte[] parseByteArray(String line) {
		String[] values = Logger.splitString(line, ',');
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = Byte.parseByte(values[i]);
		}
		return bytes;
	}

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
				actorDefs[i].description = dataInputStream.readUTF();
				actorDefs[i].descriptionLines = Logger.splitString(dataInputStream.readUTF(), ';');
				actorDefs[i].dialogue = dataInputStream.readUTF();
				actorDefs[i].dialogueLines = Logger.splitString(dataInputStream.readUTF(), ';');
				actorDefs[i].kind = dataInputStream.readByte();
				actorDefs[i].hp = dataInputStream.readShort();
				actorDefs[i].mp = dataInputStream.readShort();
				actorDefs[i].attack = dataInputStream.readShort();
				actorDefs[i].defense = dataInputStream.readShort();
				actorDefs[i].speed = dataInputStream.readShort();
				actorDefs[i].level = dataInputStream.readByte();
				actorDefs[i].element = dataInputStream.readByte();
				actorDefs[i].exp = dataInputStream.readShort();
				actorDefs[i].aiType = dataInputStream.readByte();
				actorDefs[i].moveType = dataInputStream.readByte();
				actorDefs[i].direction = dataInputStream.readByte();
				actorDefs[i].frameCount = dataInputStream.readByte();
				actorDefs[i].layer = dataInputStream.readByte();

				// the last ';' part is not read
				String[] frameParts = Logger.splitString(dataInputStream.readUTF(),
						';');
				actorDefs[i].frames = new short[frameParts.length - 1][];
				for (int j = 0; j < frameParts.length - 1; j++) {
					actorDefs[i].frames[j] = parseShortArray(frameParts[j]);
				}

			}
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}


	public void loadItemDefs(String resourcePath) {
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(resourcePath);
			dataInputStream = new DataInputStream(inputStream);

			int count = dataInputStream.readInt();
			skillTemplates = new SkillTemplate[count];
			for (int i = 0; i < skillTemplates.length; i++) {
				skillTemplates[i] = new SkillTemplate();

				skillTemplates[i].id = dataInputStream.readShort();
				skillTemplates[i].name = dataInputStream.readUTF();
				skillTemplates[i].description = dataInputStream.readUTF();
				skillTemplates[i].descriptionLines = Logger.splitString(dataInputStream.readUTF(), ';');
				skillTemplates[i].rarity = dataInputStream.readByte();
				skillTemplates[i].kind = dataInputStream.readByte();

			}
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}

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

				enemyTemplates[i].code = dataInputStream.readShort();
				dataInputStream.readUTF();
				enemyTemplates[i].title = dataInputStream.readUTF();
				enemyTemplates[i].lines = Logger.splitString(dataInputStream.readUTF(), ';');
				enemyTemplates[i].hp = dataInputStream.readShort();
				enemyTemplates[i].slot = dataInputStream.readShort();
				enemyTemplates[i].power = dataInputStream.readShort();
				enemyTemplates[i].mp = dataInputStream.readShort();
				enemyTemplates[i].rarity = dataInputStream.readShort();
				enemyTemplates[i].atk = dataInputStream.readShort();
				enemyTemplates[i].elem = dataInputStream.readShort();
				enemyTemplates[i].tier = dataInputStream.readByte();
				enemyTemplates[i].slotKind = dataInputStream.readByte();
				enemyTemplates[i].rarityLevel = dataInputStream.readByte();
				enemyTemplates[i].elemLevel = dataInputStream.readByte();
				enemyTemplates[i].def = dataInputStream.readByte();
				enemyTemplates[i].levelReq = dataInputStream.readByte();

				// each ';' part holds a pair "first,second"
				String[] pairs = Logger.splitString(dataInputStream.readUTF(),
						';');
				enemyTemplates[i].dataA = new byte[pairs.length];
				enemyTemplates[i].dataB = new byte[pairs.length];
				for (int j = 0; j < pairs.length; j++) {
					enemyTemplates[i].dataA[j] = parseByteArray(pairs[j])[0];
					enemyTemplates[i].dataB[j] = parseByteArray(pairs[j])[1];
				}

				enemyTemplates[i].extra = dataInputStream.readByte();
				if (dataInputStream.readByte() == 1) {
					enemyTemplates[i].locked = true;
				} else {
					enemyTemplates[i].locked = false;
				}
			}
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}

	public void loadSkillDefs(String resourcePath) {
		InputStream inputStream = null;
		DataInputStream dataInputStream = null;
		try {
			inputStream = getClass().getResourceAsStream(resourcePath);
			dataInputStream = new DataInputStream(inputStream);

			int count = dataInputStream.readInt();
			equipTemplates = new SkillDef[count];
			for (int i = 0; i < equipTemplates.length; i++) {
				equipTemplates[i] = new SkillDef();

				equipTemplates[i].id = dataInputStream.readShort();
				equipTemplates[i].name = dataInputStream.readUTF();
				equipTemplates[i].description = dataInputStream.readUTF();
				equipTemplates[i].descriptionLines = Logger.splitString(dataInputStream.readUTF(), ';');
				equipTemplates[i].rarity = dataInputStream.readByte();
				equipTemplates[i].kind = dataInputStream.readByte();
				equipTemplates[i].damagePercent = dataInputStream.readShort();
				equipTemplates[i].spiritCost = dataInputStream.readShort();
				equipTemplates[i].poisonFlag = dataInputStream.readByte();
				equipTemplates[i].stunFlag = dataInputStream.readByte();
				equipTemplates[i].curePoisonFlag = dataInputStream.readByte();
				equipTemplates[i].cureStunFlag = dataInputStream.readByte();
				equipTemplates[i].attackBuffFlag = dataInputStream.readByte();
				equipTemplates[i].attackBoost = dataInputStream.readShort();
				equipTemplates[i].defenseBuffFlag = dataInputStream.readByte();
				equipTemplates[i].defenseBoost = dataInputStream.readShort();
				equipTemplates[i].chancePercent = dataInputStream.readByte();
				equipTemplates[i].turns = dataInputStream.readByte();
				equipTemplates[i].healAmount = dataInputStream.readInt();
				equipTemplates[i].healPercent = dataInputStream.readByte();
				equipTemplates[i].hitCount = dataInputStream.readByte();
				dataInputStream.readUTF();
			}
		} catch (Exception e) {
			Logger.logError(e);
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
					dataInputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}

}
