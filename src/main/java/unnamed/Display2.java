/*
 * Keeps the drawing area, the shared image cache and the key state for the game. Key events arrive
 * through handleKeyPressed and handleKeyReleased and are stored as bits in pendingKeys. flushKeys
 * then moves them into pressedKeys, which the game reads with isKeyPressed, anyKeyPressed and
 * clearKeys. A key therefore stays visible to the game from one flush until it is consumed or
 * cleared. The origin and size set by setBounds bound the clip and the clears.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Screen, font and keys. Keys are latched by index until read:
// 0-4 up/down/left/right/fire, 9 left soft key, 10 right soft key, 11-20 digits 0-9, 21 '#', 22 '*'.
public class Display2 {
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int width = 240;
    public static int height = 320;
    /**
     * Image cache keyed by resource path, filled by Draw.loadImage.
     */
    public static Hashtable cache = new Hashtable();
    private static Canvas canvas;
    private static int originX;
    private static int originY;
    /**
     * Bits of keys pressed since the last flush; pressedKeys holds the bits the game reads. Bit
     * numbers follow the key indexes, the highest being 22, so one int is enough.
     */
    private static int pendingKeys;
    private static int pressedKeys;

    /**
     * The canvas is kept for game-action lookup in keyIndex and for the touch check.
     */
    public static void init(Display d, Canvas c) {
        canvas = c;
    }

    public static void setBounds(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        height = h;
    }

    public static void resetClip(Graphics g) {
        g.setClip(originX, originY, width, height);
    }

    public static void clearScreen(Graphics g) {
        clearScreen(g, 0);
    }

    public static void clearScreen(Graphics g, int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(originX, originY, width, height);
    }

    // Frees what was let go before the next images load.
    public static void freeMemory() {
        System.gc();
    }

    public static boolean isTouchMode() {
        return canvas != null && canvas.hasPointerEvents();
    }

    public static boolean isSoftKeySwapped() {
        return false;
    }

    /**
     * Digits are mapped first, then the soft keys by their raw codes, then the canvas game action.
     * Example: KEY_NUM5 gives 11 + 5 = 16. The result is -1 for an unmapped key or when
     * getGameAction throws.
     */
    private static int keyIndex(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 11 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 22;
            case Canvas.KEY_POUND:
                return 21;
            case -6:
            case -21:
                return isSoftKeySwapped() ? 10 : 9;
            case -7:
            case -22:
                return isSoftKeySwapped() ? 9 : 10;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case Canvas.UP:
                return 0;
            case Canvas.DOWN:
                return 1;
            case Canvas.LEFT:
                return 2;
            case Canvas.RIGHT:
                return 3;
            case Canvas.FIRE:
                return 4;
        }
        return -1;
    }

    public static void handleKeyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            pendingKeys |= 1 << key;
        }
    }

    /**
     * A tap pressed and released between two flushes is not lost: its pending bit moves into
     * pressedKeys before it is cleared.
     */
    public static void handleKeyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            pressedKeys |= pendingKeys & 1 << key;
            pendingKeys &= ~(1 << key);
        }
    }

    // Hands the keys pressed since the last call to the game.
    public static void flushKeys() {
        // Keys still held become readable too, and stay set until consumed or cleared.
        pressedKeys |= pendingKeys;
        pendingKeys = 0;
    }

    /**
     * With consume, the bit is cleared, so a second check returns false until the key is pressed
     * again and flushed.
     */
    public static boolean isKeyPressed(int key, boolean consume) {
        boolean pressed = (pressedKeys & 1 << key) != 0;
        if (consume) {
            pressedKeys &= ~(1 << key);
        }
        return pressed;
    }

    public static boolean anyKeyPressed() {
        return pressedKeys != 0;
    }

    public static void clearKeys() {
        pressedKeys = 0;
    }
}
