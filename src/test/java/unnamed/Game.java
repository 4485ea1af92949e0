package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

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
        // All keys below go to this canvas.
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
        // State 1 is a running script. Capped at 10 s, so a stuck script fails the next assert
        // instead of hanging.
        for (int i = 0; i < 200 && canvas.getState() == 1; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    public static void press(int... keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; i++) {
            canvas.keyPressed(keyCodes[i]);
            // Pressed and released at once; the 200 ms lets the game thread act on one key before
            // the next.
            canvas.keyReleased(keyCodes[i]);
            Thread.sleep(200);
        }
    }

    public static void waitFor(int sceneState) throws InterruptedException {
        // At most 20 s (400 x 50 ms); the assert then reports the scene it stopped on.
        for (int i = 0; i < 400 && GameCanvas.sceneState != sceneState; i++) {
            Thread.sleep(50);
        }
        assertEquals(sceneState, GameCanvas.sceneState);
    }

    // Until the game has run three more frames: keys left latched have been acted on by then.
    public static void settle() throws InterruptedException {
        int frame = Draw.frameCounter;
        // Capped at 4 s.
        for (int i = 0; i < 200 && Draw.frameCounter - frame < 3; i++) {
            Thread.sleep(20);
        }
    }

    // One step on the map: the key, then until the hero stands still.
    public static void walk(int keyCode) throws InterruptedException {
        press(keyCode);
        // State 0 is standing; capped at 2 s.
        for (int i = 0; i < 40 && canvas.player.state != 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    // Puts the hero somewhere by the script commands 0x24 (place) and 0x3B (camera on him).
    // The game thread's camera step may write over the jump, so the jump is issued again whenever the camera
    // is elsewhere, until it has stayed on the hero for a few frames.
    public static void teleport(int x, int y, String direction) throws InterruptedException {
        canvas.executeCommand(new String[] {"" + x, "" + y, direction}, 0x24);
        // The camera position that centres the hero on the 240x320 screen, clamped to the map: x
        // 300 on a wide map gives 300 + 8 - 120 = 188, x 40 gives 0.
        int cameraX = Math.max(0, Math.min(x + 8 - 120, GameCanvas.map.width - 240));
        int cameraY = Math.max(0, Math.min(y + 8 - 160, GameCanvas.map.height - 320));
        int onHeroSince = -1;
        for (int i = 0; i < 500; i++) {
            if (canvas.cameraX != cameraX || canvas.cameraY != cameraY) {
                canvas.executeCommand(new String[] {"0", "0"}, 0x3B);
                onHeroSince = -1;
            } else if (onHeroSince < 0) {
                onHeroSince = Draw.frameCounter;
            } else if (Draw.frameCounter - onHeroSince >= 4) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the camera did not stay on the hero at " + x + "," + y + ": it is at " + canvas.cameraX + ","
                + canvas.cameraY + ", not " + cameraX + "," + cameraY);
    }

    // FIRE on every screen the script opens until it ends (a key pressed under an animation waits for the map).
    public static void fireUntilScriptEnds() throws InterruptedException {
        // State 3 means the script has ended.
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

    // Until the battle waits for a hero's command with an enemy standing: that hero; null once the battle is
    // decided (result panels, the map, the cover).
    public static HeroUnit waitForTurn() throws Exception {
        // mode is private, so it is read by reflection: 0 waits for a command, 2 means decided.
        Field mode = BattleScene.class.getDeclaredField("mode");
        mode.setAccessible(true);
        for (int i = 0; i < 400; i++) {
            int m = mode.getByte(canvas.battleScene);
            Fighter unit = BattleScene.activeUnit;
            if (GameCanvas.sceneState == 20 && m == 0 && unit instanceof HeroUnit && unit.commandState == 0
                    && canvas.battleScene.countLiving(BattleScene.enemies) > 0) {
                return (HeroUnit) unit;
            }
            // Scene 31 still counts as part of the battle.
            if (m == 2 || GameCanvas.sceneState != 20 && GameCanvas.sceneState != 31) {
                return null;
            }
            Thread.sleep(50);
        }
        fail("the battle waits for no command");
        return null;
    }

    // 攻 on the first standing enemy every turn (the wheel must point at 攻) until the battle is decided.
    public static void attackUntilDecided() throws Exception {
        while (waitForTurn() != null) {
            press(FIRE, FIRE, FIRE);
        }
    }

    // FIRE on the battle's result panel once it has opened.
    public static void nextPanel() throws InterruptedException {
        for (int i = 0; i < 100 && !canvas.battleScene.panelOpened; i++) {
            Thread.sleep(50);
        }
        press(FIRE);
    }

    // From now on every Draw.randomInt(min, max) gives min + (max - min) * percent / 100.
    public static void fixRandom(final int percent) throws Exception {
        // Replaces the private static Random that Draw rolls with; it stays for every later roll,
        // across tests in the same JVM.
        Field f = Draw.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new Random() {
            public int nextInt(int n) {
                // fixRandom(20) with n = 100 gives 20.
                return n * percent / 100;
            }
        });
    }

    // The words of a text box (the open message box: canvas.currentMessage), without line breaks and colour tags.
    public static String text(RollingCredits box) throws Exception {
        Field f = RichText.class.getDeclaredField("lines");
        f.setAccessible(true);
        // box.lines is a RichText whose private lines is a Vector of token Vectors.
        Vector lines = (Vector) f.get(box.lines);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            Vector tokens = (Vector) lines.elementAt(i);
            for (int j = 0; j < tokens.size(); j++) {
                // Only String tokens are words; other tokens are skipped.
                if (tokens.elementAt(j) instanceof String) {
                    text.append(tokens.elementAt(j));
                }
            }
        }
        return text.toString();
    }

    // FIRE beside an NPC until his script opens a screen: a key that falls between a frame's key
    // handlers is dropped by the second, so it is pressed again as a player would.
    public static void talk() throws InterruptedException {
        // Stops once a screen opens or a script runs, so no NPC is talked to twice.
        for (int i = 0; i < 3 && GameCanvas.sceneState == 5 && canvas.getState() == 3; i++) {
            press(FIRE);
            Thread.sleep(100);
        }
    }
}
