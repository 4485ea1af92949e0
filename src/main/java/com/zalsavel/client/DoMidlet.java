/*
 * Entry point that stores itself in the static instance so other code can read application
 * properties and open URLs. startApp builds the Display and the GameCanvas once, shows the canvas
 * and starts the game. pauseApp passes the pause to the canvas's hideNotify. After destroy sets
 * instance to null, getProperty throws NullPointerException, while openUrl catches the exception
 * and returns false.
 */
package com.zalsavel.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class DoMidlet extends MIDlet {
  public static DoMidlet instance;

  public static GameCanvas gameView;
  public static Display   display;
  /**
   * Set on the first startApp so that later calls, such as a resume after pauseApp, do not build a
   * second canvas.
   */
  public boolean started;
  public DoMidlet() {
    super();
    // Published before startApp runs, so the static helpers work as soon as the MIDlet is
    // constructed.
    instance = this;
  }

  public static String getProperty(final String key) {
    return instance.getAppProperty(key);
  }

  protected void startApp() {
    if (!started) {
      started = true;
      display = Display.getDisplay(this);
      gameView = new GameCanvas(display);
      // The canvas is made current before startGame, so the game starts on a screen that is
      // already showing.
      display.setCurrent(gameView);
      gameView.startGame();
    }
  }

  protected void pauseApp() {
    // Runs before any startApp has created gameView would throw NullPointerException.
    gameView.hideNotify();
  }

  protected void destroyApp(final boolean unconditional) {
    // do nothing
  }
  public void destroy() {
    try {
      instance.destroyApp(true);
      // destroyApp is empty, so only notifyDestroyed ends the MIDlet here.
      instance.notifyDestroyed();
      instance = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  public static boolean openUrl(final String url) {
    try {
      // Any exception, including a null instance after destroy, is printed and gives false.
      return instance.platformRequest(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
