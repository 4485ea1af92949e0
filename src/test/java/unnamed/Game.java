package unnamed;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;

import com.zalsavel.client.DoMidlet;

// Starts the MIDlet on the phone as the emulator does, and works its keys.
public class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static GameCanvas canvas;

    public static void start() throws Exception {
        Phone.start();
        DoMidlet midlet = new DoMidlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        canvas = DoMidlet.gameView;
    }

    // Start-up to the main menu, music off.
    public static void toMainMenu() throws Exception {
        start();
        waitFor(1);
        press(RSK);
        waitFor(2);
        press(FIRE);
        waitFor(3);
    }

    // 开始游戏 on the main menu, to the first map.
    public static void newGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitFor(5);
        waitIdle();
    }

    // Until the script has ended or waits for a screen.
    public static void waitIdle() throws InterruptedException {
        for (int i = 0; i < 200 && canvas.getState() == 1; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    public static void press(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            canvas.keyPressed(keyCodes[i]);
            canvas.keyReleased(keyCodes[i]);
            Thread.sleep(200);
        }
    }

    public static void waitFor(int sceneState) throws InterruptedException {
        for (int i = 0; i < 200 && GameCanvas.sceneState != sceneState; i++) {
            Thread.sleep(50);
        }
        assertEquals(sceneState, GameCanvas.sceneState);
    }

    // One step on the map: the key, then until the hero stands still.
    public static void walk(int keyCode) throws InterruptedException {
        press(keyCode);
        for (int i = 0; i < 40 && canvas.player.state != 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    // Puts the hero somewhere by the script commands 0x24 (place) and 0x3B (camera on him).
    public static void teleport(int x, int y, String direction) throws InterruptedException {
        canvas.executeCommand(new String[] {"" + x, "" + y, direction}, 0x24);
        canvas.executeCommand(new String[] {"0", "0"}, 0x3B);
        Thread.sleep(200);
    }

    // FIRE on every screen the script opens until it ends (a key pressed under an animation waits for the map).
    public static void fireUntilScriptEnds() throws InterruptedException {
        for (int i = 0; i < 100 && canvas.getState() != 3; i++) {
            int s = GameCanvas.sceneState;
            if (s == 7 || s == 9 || s == 12 || s == 13 || s == 22) {
                press(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals(3, canvas.getState());
        waitFor(5);
    }
}
