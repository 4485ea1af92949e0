package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
    extends Canvas
    implements GameListener, Runnable {
  public static String textGain = "\u83b7\u5f97\uff1a\n";
  public static String textLose = "\u5931\u53bb\uff1a\n";
  public static String textSilver = "\u94f6\u4e24";
  public static String textRemoveSkill = "\u79fb\u9664\u6280\u80fd\uff1a\n";
  public static String textLevelUp = "\u7b49\u7ea7\u63d0\u5347\uff1a";
  public static String textGainExp = "\u83b7\u5f97\u7ecf\u9a8c\uff1a";
  public static String textGainSilver = "\u83b7\u5f97\u94f6\u4e24\uff1a";
  public static String textLeaveParty = "\u79bb\u5f00\u961f\u4f0d";
  public static String textYes = "\u662f";
  public static String textNo = "\u5426";
  public static String textEmpty = "\u7a7a";
  public static byte sceneState;
  int frameCounter; // current page on the download screen
  Image frameImage;
  private CommandHandler hud;
  private byte commandIndex;

  public static Font font = Display2.defaultFont;
  public static int fontHeight = font.getHeight();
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
  public Player player;
  int shakeOffsetX;
  int shakeOffsetY;
  private Image snapshotImage;
  int listOffset;
  Payment dialogText;
  String dialogSpeaker;
  Image faceImage;
  boolean faceLeft;
  byte dialogMode;
  boolean hasFooterImage;
  Settings currentMessage;
  byte dialogStep;
  Menu infoBox;
  Vector messageList = new Vector();
  boolean messageShowing;
  int messageLength;
  Settings taskText;
  Menu actionMenu;
  Settings messageText;
  Menu confirmMenu;
  boolean messageFlag;
  int actionCounter;
  int cursorX2;
  static int scrollStep = 5;
  int contentWidth = 232;
  String[] loadingLines;
  Settings dialogText2;
  public static String imageExt = ".png";
  public static String imageDir = "/pic/";

  public static Image cornerImage;
  public static Image cornerBadge;
  public static Image arrowImage;
  Hud battleScreen;
  public static FleetScreen fleetScreen;
  public int coinX;
  int coinValue;
  int coinTimer;
  public static int boxHeight = 100;
  public static int cellWidth = 10;
  public static final TextStyle defaultTextStyle = new TextStyle(16777215, 0, (byte) 0);
  Settings speechBlock;
  boolean speechActive;
  int scrollX;
  int scrollY;
  public static int cellHeight = 10;
  public static int slideDelay = 10;

  Image slideImage;
  int mapOffset;
  int offsetY;
  byte slideMode;
  String pendingCommand;

  private boolean moveActive;
  private int moveStart;
  private int moveTimer;
  private int bannerX;
  private byte moveEase;
  private int bannerY;

  public Vector floatingTexts;
  public Vector floatingIcons;
  public int activeTab;
  public int frameB;
  Image backgroundImage;

  
  public void drawDownloadPage(Graphics g) {
    String count;

    drawFrame(g, 0, 0, 240, 320, false);
    if(frameImage !=null)
      Logger.drawImage(g, frameImage, 240 - frameImage.getWidth() >> 1, 10,0);

    // draw description
    if (dialogText2 != null) {
      dialogText2.paint(g, 10, 320 - fontHeight * 2 -dialogText2.getHeight() - 5);
    }

    Display2.resetClip(g);
    Logger.drawText(g, "\u514d\u8d39\u4e0b\u8f7d", 10, 320 - fontHeight -5, 0xffff00, 0);
    String s="\u9000\u51fa";
    Logger.drawText(g,s ,240-font.stringWidth(s)-10 ,  320 - fontHeight -5, 0xffff00, 0);

     count="\uff08"+(frameCounter + 1)+"/"+pages.length+"\uff09";
    Logger.drawTextAligned(g, count, 240-font.stringWidth(count)>>1, 320 - fontHeight *2-5, 0xffffff, 0,(byte) 1);
  }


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

    if (bFill) {
      Logger.fillAlphaRect(g, 0x88000000, x + 5, y + 5, width-10, height-10);
    } else {
      g.setColor(0);
      g.fillRect(x + 5, y + 5, width-10, height-10);
    }

    // one corner image, mirrored for the other three corners
    Logger.drawImage(g, cornerImage, x, y, 0);
    Logger.drawImage(g, cornerImage, x + width -cornerImage.getWidth(), y,
             2);
    Logger.drawImage(g, cornerImage, x, y + height -cornerImage.getHeight(),
             1);
    Logger.drawImage(g, cornerImage, x + width - cornerImage.getWidth(),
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


  public void drawScene(Graphics g) {
    switch (sceneState) {
      case 0:
        if (this.backgroundImage != null) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, 240, 320);
          g.drawImage(  this.backgroundImage ,
              (240 - this.backgroundImage.getWidth()) / 2,
                       (320 - this.backgroundImage.getHeight()) / 2,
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
          Display2.clearScreen(g, 0);
          // Draw the loading message
          String message="\u52a0\u8f7d\u4e2d...";
          int msgX = 240 - font.stringWidth(message) - 20;
          int msgY = 320 - fontHeight - 20;
          Logger.drawTextAnchored(g, message, msgX, msgY, 0xFF, 0xFFFFFF, 1);

          // Draw loading animation
          if (this.player != null) {
            int animOffset = -30;
            if (this.player.wideSprite) {
              animOffset = -60;
            }
            this.player.sprite.drawAnimation(g, 7, Logger.animFrame,
                                 msgX + animOffset,
                                 msgY + fontHeight - this.player.spriteOffsetY, false);
          }

          Display2.resetClip(g);
          int y = msgY + fontHeight - 60;
          int yinterval = 20;

          g.setColor(0xFFFFFF);
          int textY = y - 10 - fontHeight * loadingLines.length;
          for (int i = 0; i < loadingLines.length; i++) {
            Logger.drawText(g, loadingLines[i],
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
        fleetScreen.paint(g);
        break;
      case 9:
        if (this.dialogStep ==5) {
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
        this.drawTopPanel(g);
        break;
      case 13:
        this.drawMidPanel(g);
        break;
      case 14:
        {
          if (snapshotImage != null) {
            g.drawImage(snapshotImage, 0, 0, 0);
            Logger.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
          }
          if (infoBox != null) {
            Display2.resetClip(g);
            int w = infoBox.getX();
            int h = infoBox.getWidth();
            int x = 240 - w >> 1;
            int y = 320 - h >> 1;
            drawFrame(g, x - 20, y - 10, w + 40, h + 20, true);
            Display2.resetClip(g);
            this.drawMenuPanel(g, infoBox, x, y, (byte) 0);
          }
          break;
        }
      case 15:
        if (snapshotImage != null) {
          g.drawImage(snapshotImage, 0, 0, 0);
          Logger.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
        }
        this.drawLevelUpPanel(g, 1, 320 - (fontHeight + 20) >> 1);
        break;
      case 16:
      case 17:
        {
          if (snapshotImage != null) {
            g.drawImage(snapshotImage, 0, 0, 0);
            Logger.fillAlphaRect(g, 0x88000000, 0, 0, 240, 320);
          }
          drawFrame(g, 0, 0, 240, 320, true);
          if (dialogText2 != null) {
            dialogText2.paint(g, 10, 10);
          }
          String back = "\u8fd4\u56de";
          Logger.drawText(g, back, 230 - font.stringWidth(back), 310 - fontHeight, 0xffffff, 0xffffffff);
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
          			Logger.defaultAnchor);
          }else{
          	msg="\u6309\u5de6\u8f6f\u952e\u8fd4\u56de";
          	g.drawString(msg, (240 - font.stringWidth(msg))/2,160, 0);
          	g.drawString("\u8fd4\u56de",
          			5, 320 - font.getHeight()-5,
          			Logger.defaultAnchor);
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
             			 ,y+fontHeight*i,Logger.defaultAnchor);
          }
          if(Display2.isSoftKeySwapped()){
          	g.drawString("\u5426", 5,320 - fontHeight -  5,
          			Logger.defaultAnchor);
          	g.drawString("\u662f",240-font.stringWidth("\u662f")-5,
          			320 - fontHeight-5,
          			Logger.defaultAnchor);
          }else{
          	g.drawString("\u662f", 5,320 - fontHeight -  5,
          			Logger.defaultAnchor);
          	g.drawString("\u5426",240-font.stringWidth("\u5426")-5,
          			320 - fontHeight-5,
          			Logger.defaultAnchor);
          }
          break;
        }
      case 20:
        battleScreen.paint(g);
        break;
      case 21:
        this.paintAttackAnim(g);
        break;
      case 22:
        this.paintBetScreen(g);
        break;
      case 30:
        drawShop(g);
        break;
      case 32:
      case 35:
        this.drawAll(g);
        this.drawMidPanel(g);
        break;
      case 33:
        this.drawDownloadPage(g);
        break;
      default:
        break;
    }

    if (sceneState != 18) {
      this.drawSpeech(g);
      drawCornerBadge(g);
      // Draw message bar at the bottom of the screen
      this.drawMessageBar(g);
    }

  }

  public void addMessage2(String message) {
    this.floatingTexts.addElement(message);
    this.floatingIcons.addElement(new Integer(0));
  }

  public void updateMessages() {
    if (floatingTexts == null) {
      return;
    }

    if (this.floatingTexts.isEmpty()) {
      this.activeTab = 0;
      this.frameB = 0;
      return;
    } else {
      if (this.frameB % 5 == 0) {
        if (this.activeTab < this.floatingTexts.size()) {
          ++this.activeTab;
        }
      }

      if (this.activeTab > 0) {
        if (((Integer) this.floatingIcons.elementAt(0)).intValue() >= 25) {
          this.floatingTexts.removeElementAt(0);
          this.floatingIcons.removeElementAt(0);
          --this.activeTab;
        }

        for (int i = 0; i < this.activeTab; ++i) {
          int n = ( (Integer) this.floatingIcons.elementAt(i)).intValue();
          this.floatingIcons.setElementAt(new Integer(n + 1), i);
        }
      }
      ++this.frameB;
    }
  }

public void drawMessages(Graphics g) {
      if(this.floatingTexts==null)
          return ;
      if(this.floatingTexts.isEmpty())
          return ;
      
      Display2.resetClip(g);

      int x=3;
      int y = 270 - fontHeight * this.activeTab;

      for (int i = 0; i < this.activeTab; ++i) {
          Logger.drawText(g, (String) this.floatingTexts.elementAt(i),
                            x, y + fontHeight * i, 0xFFFF00, 0);
      }
  }

  // Show speech bubble with text
  public void showSpeech(String text, byte style, int dir, byte align) {
    if(dir==0)
      dir=2;
    speechBlock = new Settings(text, 220, font, defaultTextStyle, style);
    speechBlock.setBounds(boxHeight, fontHeight, dir);
    speechBlock.setAlign(align);
    speechBlock.setDirection(dir);
  }

  // Set background color for speech bubble
  public void setSpeechColor(int color, int transparency) {
    if(color<0){
      speechActive=false;
      return;
    }
    speechActive = true;
    if (transparency > 0 && transparency < 100) {
      transparency = 255 * transparency / 100;
    } else {
      transparency = 255;
    }
    scrollX = color;
    scrollY = transparency;
  }

  public void hideSpeech() {
    speechBlock = null;
    speechActive=false;
  }

  public void updateSpeech() {
    if (speechBlock != null) {
      this.speechBlock.update();
    }
  }

  public void drawSpeech(Graphics g) {
    if (speechBlock == null) {
      return;
    }
    Display2.resetClip(g);
    if (this.speechActive) {

      Logger.fillAlphaRect(g, scrollY << 24 | scrollX, 0,
          320 -boxHeight - cellWidth * 2,
                       240,
                       boxHeight + cellWidth * 2);
    }
    speechBlock.paint(g, 10, 320 -boxHeight  - cellWidth);
  }

  public void setPendingCommand(String s) {
    this.pendingCommand = s;
  }

  public void drawCornerBadge(Graphics g) {
    if (this.pendingCommand == null) {
      return;
    }
    Logger.drawImage(g, cornerBadge, 240 -cornerBadge.getWidth() - 5,
                 320 -cornerBadge.getHeight() - 5,
                 0);
  }

  public void submitCommand() {
    if (pendingCommand != null && Display2.isKeyPressed(10, true)) {
      if(hud!=null)
        hud.resume();
      this.setScriptName(pendingCommand);
      this.hideSpeech();
      this.setPendingCommand((String) null);
    }
  }


  public void startSlide(Image img, int size,byte mode) {
    slideImage =img;
    offsetY =size;
    slideMode =mode;
    mapOffset = 0;
    sceneState = 10;
  }

  public void startSlideFromImage(String name,int size, byte mode){
      this.startSlide(Logger.loadImage(imageDir+name+imageExt),size,mode);
      this.hud.suspend();
  }

  public void advanceSlide(){
    if(slideImage!=null)
    mapOffset++;
  }

  public void endSlide(){
    if (Display2.isKeyPressed(10, true)) {
      slideImage =null;
      hideSpeech();
      sceneState = 5;
      autoSave();
    }
  }

  public void drawSlide(Graphics g) {
    if(slideImage ==null)return;
    Display2.resetClip(g);
    Display2.clearScreen(g, 0);
    int bottomHeight=boxHeight + cellWidth * 2;

    // the image starts scrolling once slideDelay frames have passed
    int offset=0;
    if(mapOffset>slideDelay )
      offset= (mapOffset-slideDelay )*offsetY;
    int x=0,y=0;
    if(slideMode==0|| slideMode==1){
      x = 240 - slideImage.getWidth() >> 1;
      if(slideImage.getHeight()<=320 -
           bottomHeight-cellHeight  ){
        y=(320 - bottomHeight-cellHeight - slideImage.getHeight() >> 1);
        y+=cellHeight;
      }else if(slideMode==0){
        y=cellHeight -offset;
        int min=320-bottomHeight-slideImage.getHeight();
        if(y<min)
          y=min;
       }else if(slideMode==1){
        y=320 -bottomHeight-slideImage.getHeight()+offset;
        if(y>cellHeight)
          y=cellHeight;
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
      g.setClip(
          0,
          cellHeight,
          240,
                320-cellHeight-bottomHeight);

      // fade the image in
      offset=(mapOffset)*2;
      if(offset<255){
        Logger.drawImageAlpha(g, slideImage, x, y, 0,offset);
      }else{
        Logger.drawImage(g, slideImage, x, y, 0);
      }

    Logger.drawImage(g, cornerBadge, 240 -cornerBadge.getWidth() - 5,
                 320 -cornerBadge.getHeight() - 5,
                 0);

  }

  public void showBall(int ball,String text){
      if(text!=null)
        showSpeech(text,(byte) 1,
                     0,(byte)0);
          Image bg=Logger.loadImage(imageDir+"ballbg"+imageExt);
      Image out=Image.createImage(bg.getWidth(),bg.getHeight());
      Graphics g=out.getGraphics();
      g.drawImage(bg,0,0,Logger.defaultAnchor);
      Image ballImg = Logger.loadImage(imageDir+"ball" + ball + imageExt);
      g.drawImage(ballImg,bg.getWidth()-ballImg.getWidth()>>1,bg.getHeight()-ballImg.getHeight()
                                         >>1,Logger.defaultAnchor);
      startSlide(out,0,(byte)0);
      hud.suspend();
    }


  public void drawTopPanel(Graphics g) {
    drawAll(g);

    if (taskText == null) {
      return;
    }
    int rectWidth = taskText.getWidth();
    int rectHeight = taskText.getHeight();

    int x = 240 -rectWidth >> 1;
    int y = (320 - rectHeight - actionMenu.getWidth()) / 2;

    drawFrame(g, x - 10, y - 10,
              rectWidth + 20,
                       rectHeight + 20, true);

    Display2.resetClip(g);
    taskText.paint(g, x, y);

    if (actionMenu != null) {
      Display2.resetClip(g);
      int w = actionMenu.getX();
      int h = actionMenu.getWidth();
      x = 240 - w >> 1;
      y += rectHeight + 5 * 5;
      drawFrame(g, x - 20,
                   y - 10, w + 40,
                             h + 20, true);
      this.drawMenuPanel(g, actionMenu, x, y, (byte) 0);
    }
  }

  public void drawMidPanel(Graphics g) {
    int y=80;
    if (messageText != null) {
      Display2.resetClip(g);
      int rectWidth = messageText.getWidth();
      int rectHeight = messageText.getHeight();

      int x = 240 -rectWidth >> 1;
      int textY = (320 - rectHeight - confirmMenu.getWidth()) / 2;

      // the menu goes below the text
      y = textY + rectHeight + 5 * 5;
      drawFrame(g, x - 10, textY - 10,
                rectWidth + 20,
                       rectHeight + 20, true);
      Display2.resetClip(g);
      messageText.paint(g, x, textY);
    }
    if (confirmMenu != null) {
      Display2.resetClip(g);
      int w = confirmMenu.getX();
      int h = confirmMenu.getWidth();
      int x = 240 - w >> 1;
      drawFrame(g, x - 20,
                y - 10, w + 40,
                          h + 20, true);
      this.drawMenuPanel(g, confirmMenu, x, y, (byte) 0);
    }
    if (messageFlag) {
    }
  }

  public void drawMessageBar(Graphics g) {
    if (!this.messageShowing) {
      return;
    }

    Display2.resetClip(g);
    int y=320 -fontHeight -10;

    Logger.fillAlphaRect(g, 0x88000000, 0, y - 2,240,
                 fontHeight + 4);
    Logger.drawText(g, (String) this.messageList.firstElement(),
                 240 -8 * this.messageLength, y,0xffffff, 0xffffffff);
  }

  public void drawDialog(Graphics g) {
    if (this.currentMessage != null) {
      int x = 0;
      int y = 0;
      int text_X = 10;
      Display2.resetClip(g);
      if (this.dialogMode == 1) {
        y = 25;
        drawFrame(g, 0, 0,240,
                     320, true);
        this.currentMessage.paint(g, text_X, y);
      } else if (this.dialogMode == 0) {
        y = (320 -this.currentMessage.getHeight()) / 2 - 10;
        int height=this.currentMessage.getHeight() + 20;
        if(hasFooterImage)
          height+=arrowImage.getHeight();
        drawFrame(g, 0  , y - 10,
                  240,
                  height, true);
        this.currentMessage.paint(g, text_X, y);
      }
      if(hasFooterImage){
        Logger.drawImage(g,arrowImage,
                     240 - arrowImage.getWidth() >> 1,
                         y + this.currentMessage.getHeight() + 5 ,
               0);
    }
  }

  }

  ///////////////////////////////////////////portrait////////////////////////////////

  public void drawPortraitBar(Graphics g) {
    drawAll(g);

    int height = (fontHeight * 3) + 10;
    int y = 320 -height;
    drawFrame(g, 0, y,240, height, true);

    if (this.faceImage != null) {
      if (faceLeft) {
        Logger.drawImage(g, faceImage, 0, y -faceImage.getHeight(),
                     2);
      } else {
        Logger.drawImage(g, faceImage,
                     240 - this.faceImage.getWidth(),
                     y - faceImage.getHeight(), 0);

      }
    }
    Display2.resetClip(g);
    int deltaY = 5;
    Logger.drawTextAligned(g, this.dialogSpeaker, 10, y + deltaY, 0xffffff, 0xff,
                 (byte) 1);
    Display2.resetClip(g);
    int textY = y + fontHeight + deltaY;

    if (this.dialogText != null) {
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

  public void setFlash(int colorA, int colorB, int transparency,
                       int time) {
    if (colorA < 0 || time < 0) {
      this.flashActive = false;
      return;
    } else {
      this.flashColorA = colorA;
      this.flashColorB = colorB;
      if (transparency > 0 && transparency < 100) {
        transparency = 255 * transparency / 100;
      } else {
        transparency = 255;
      }
      this.flashAlpha = transparency;
      this.flashDuration = time;
      this.flashCount = 0;
      this.flashActive = true;
    }
  }

  public void setPulse(int colorA, int colorB, int time, byte mode,
                       byte size) {
    if (colorA < 0) {
      this.letterboxActive = false;
      return;
    } else {
      this.letterboxTop = colorA;
      this.letterboxBottom = colorB;
      this.letterboxAxis = mode;
      this.letterboxMode = size;
      this.letterboxDuration = time;
      letterboxCount = 0;
      letterboxActive = true;
    }
  }

  public void setShake(int size) {
    this.letterboxActive =false;
    if (size <= 0) {
      shakeActive = false;
      return;
    }
    shakeAmount = size;
    shakeTimer = 0;
    shakeActive = true;
  }

  public void clearEffects() {
    fadeActive = false;
    flashActive = false;
    letterboxActive = false;
    shakeActive =false;
  }

  ////////////////////////////////////////////////Movable rect////////////////////////////
  public void startMove(int time, int distance, byte size) {
    if (time < 0) {
      this.moveActive = false;
      return;
    } else {
      moveStart = time;
      bannerX = distance;
      moveEase = size;
      this.moveTimer = 0;
      moveActive = true;
      return;
    }
  }


}
