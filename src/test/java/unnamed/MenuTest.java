/*
 * Checks Menu key handling against Display2's key buffer. setUp gives Display2 an empty Canvas,
 * clears keys left by an earlier test and builds a three-entry menu. press() runs one full tap
 * through Display2 before the menu reads it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private Menu menu;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        Display2.init(null, new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Display2.clearKeys();
        menu = new Menu(new String[] {"开始游戏", "继续游戏", "游戏设置"}, 80, 20, 2, Display2.defaultFont);
    }

    /**
     * Flushing between press and release hands the key on while it is still down, and handleInput
     * then reads it.
     */
    private void press(int keyCode) {
        Display2.handleKeyPressed(keyCode);
        Display2.flushKeys();
        Display2.handleKeyReleased(keyCode);
        menu.handleInput();
    }

    @Test
    public void arrowsAndDigitsMoveTheSelectionAndWrap() {
        // -2 and KEY_NUM8 move down, while -1 and KEY_NUM2 move up. Past the last entry the
        // selection wraps to 0 and scrollTop returns to 0, and up from 0 wraps to 2.
        press(-2);
        assertEquals(1, menu.getSelected());
        press(Canvas.KEY_NUM8);
        assertEquals(2, menu.getSelected());
        assertEquals(1, menu.getScrollTop());
        press(-2);
        assertEquals(0, menu.getSelected());
        assertEquals(0, menu.getScrollTop());
        press(-1);
        assertEquals(2, menu.getSelected());
        press(Canvas.KEY_NUM2);
        assertEquals(1, menu.getSelected());
    }

    @Test
    public void aKeyIsReadOnce() {
        press(-2);
        // A second read with no new tap leaves the selection at 1.
        menu.handleInput();
        assertEquals(1, menu.getSelected());
        assertFalse(Display2.anyKeyPressed());
        // a tap released before the keys are handed on is kept
        Display2.handleKeyPressed(-2);
        Display2.handleKeyReleased(-2);
        Display2.flushKeys();
        menu.handleInput();
        assertEquals(2, menu.getSelected());
    }

    @Test
    public void softKeysAndStarHaveTheirIndices() {
        Display2.handleKeyPressed(-6);
        Display2.handleKeyPressed(-7);
        Display2.handleKeyPressed(Canvas.KEY_STAR);
        Display2.handleKeyPressed(Canvas.KEY_NUM1);
        Display2.flushKeys();
        // The four keys -6, -7, star and 1 map to indices 9, 10, 22 and 12, and once all four are
        // read with true no key is left pressed.
        assertTrue(Display2.isKeyPressed(9, true));
        assertTrue(Display2.isKeyPressed(10, true));
        assertTrue(Display2.isKeyPressed(22, true));
        assertTrue(Display2.isKeyPressed(12, true));
        assertFalse(Display2.anyKeyPressed());
    }
}
