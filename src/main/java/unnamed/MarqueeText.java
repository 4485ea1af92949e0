/*
 * Draws one line of text inside a clipped box of fixed width. Text that fits stays still; wider
 * text slides left by scrollSpeed pixels per tick once scrolling starts, and after fully leaving
 * the box it re-enters from the right.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MarqueeText {
    private String text;
    private int scrollOffset;
    private int delayCounter;
    private int width;
    private int scrollSpeed;
    private boolean scrolling;
    private boolean wrapped;

    public MarqueeText(String text, int width, int scrollSpeed) {
        this.text = text;
        this.scrollOffset = 0;
        this.delayCounter = 0;
        this.width = width;
        this.scrollSpeed = scrollSpeed;
        this.scrolling = false;
        this.wrapped = false;
    }

    public void startScrolling() {
        this.scrolling = true;
    }

    public void reset() {
        this.scrollOffset = 0;
        this.delayCounter = 0;
        this.scrolling = false;
        this.wrapped = false;
    }

    /**
     * Scrolling begins only after more than 5 ticks since startScrolling or reset; the counter
     * keeps growing, so every later tick advances one step.
     */
    public void tick() {
        if (this.text == null) {
            return;
        }

        if (this.scrolling) {
            ++this.delayCounter;
            if (this.delayCounter > 5) {
                ++this.scrollOffset;
            }
        }
    }

    public void draw(Graphics g, int x, int y, int color, int outlineColor, byte style) {
        if (this.text == null) {
            return;
        }

        Font font = g.getFont();
        // Replaces the Graphics clip and leaves it set after drawing.
        g.setClip(x - 1, y, this.width, font.getHeight());
        int textWidth = font.stringWidth(this.text);
        if (textWidth <= this.width) {
            Draw.drawString(g, this.text, x, y, color, outlineColor, style);
        } else {
            // Once the text has moved by its whole width, the offset goes negative so the text
            // restarts just right of the box. Width 60 and speed 2 give an offset of -31, a shift
            // of -62 and a start at x+62.
            int shift = this.scrollOffset * this.scrollSpeed;
            if (shift >= textWidth) {
                this.wrapped = true;
                this.scrollOffset = -(this.width / this.scrollSpeed + 1);
            }

            Draw.drawString(g, this.text, x - shift, y, color, outlineColor, style);
        }
    }
}
