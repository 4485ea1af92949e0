package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RollingCredits {
    RichText lines;
    int lineWidth;
    int viewHeight;
    int lineHeight;
    int offsetY;
    int speed;
    byte alignment;
    Font font;
    boolean scrolling;
    private int frames;
    private byte mode;

    /**
     * With null text the constructor leaves lines null, and setViewport, scrollStep and draw then
     * throw NullPointerException.
     */
    public RollingCredits(String text, int lineWidth, Font font, TextStyle style, byte alignment) {
        if (text == null) {
            return;
        }
        this.lineWidth = lineWidth;
        this.font = font;
        this.alignment = alignment;
        this.lines = new RichText(text, this.lineWidth, this.font, style, null);
    }

    public void setViewport(int viewHeight, int lineHeight, int speed) {
        this.viewHeight = viewHeight;
        this.lineHeight = lineHeight;
        this.speed = speed;
        this.offsetY = 0;
        this.frames = 0;
        // Text that already fits stays still; setSpeed can still force it to scroll.
        if (this.lineHeight * this.lines.getLineCount() > this.viewHeight) {
            this.scrolling = true;
        } else {
            this.scrolling = false;
        }

    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Restarts with the first line just below the viewport and turns scrolling on. frames is not
     * reset, so the 10-call delay is skipped if it has already passed.
     */
    public void setSpeed(int speed) {
        this.offsetY = this.viewHeight;
        this.speed = speed;
        this.scrolling = true;
    }

    public int getLineCount() {
        return this.lines.getLineCount();
    }

    public int getWidth() {
        return this.lineWidth;
    }

    public int getHeight() {
        return this.viewHeight;
    }

    /**
     * Nothing moves for the first 10 calls. Mode 0 restarts from below once the last line has left
     * the top, and mode 1 stops there. Mode 2 stops when the last line's bottom reaches the
     * viewport bottom, mode 3 when it reaches the middle, and any other mode scrolls without end.
     * Example: 10 lines of 12 pixels in an 80-pixel view stop in mode 2 at offsetY -40.
     */
    public void scrollStep() {
        if (this.scrolling) {
            ++this.frames;
            if (this.frames > 10) {
                this.offsetY -= this.speed;
                int totalHeight = this.lineHeight * this.lines.getLineCount();
                switch (this.mode) {
                    case 0:
                        if (this.offsetY <= -totalHeight) {
                            this.offsetY = this.viewHeight;
                        }
                        break;
                    case 1:
                        if (this.offsetY <= -totalHeight) {
                            this.scrolling = false;
                        }
                        break;
                    case 2:
                        if (this.offsetY <= -totalHeight + this.viewHeight) {
                            this.scrolling = false;
                        }
                        break;
                    case 3:
                        if (this.offsetY <= -totalHeight + (this.viewHeight >> 1)) {
                            this.scrolling = false;
                        }
                }
            }
        }

    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(x - 1, y, this.lineWidth + 2, this.viewHeight);
        g.setFont(this.font);
        // Only lines that overlap the viewport are drawn. With lineHeight 12, viewHeight 80 and
        // offsetY -30, the first line is 30/12 = 2 and the last is (80+30)/12+1 = 10, clamped to
        // the last index. When the range is empty, nothing is drawn.
        int firstLine = -this.offsetY / this.lineHeight;
        if (firstLine < 0) {
            firstLine = 0;
        }

        int lastLine = (this.viewHeight - this.offsetY) / this.lineHeight + 1;
        if (lastLine >= this.lines.getLineCount()) {
            lastLine = this.lines.getLineCount() - 1;
        }


        for (int line = firstLine; line <= lastLine; ++line) {
            int lineX = x;
            int lineY = y + this.lineHeight * line + this.offsetY;
            if (this.alignment == 0) {
                // Subtraction binds tighter than the shift, so this centers the line in lineWidth;
                // alignment 2 right-aligns, and any other value leaves the line left-aligned.
                lineX = x + (this.lineWidth - this.lines.measureLine(line) >> 1);
            } else if (this.alignment == 2) {
                lineX = x + (this.lineWidth - this.lines.measureLine(line));
            }

            this.lines.drawLine(g, line, lineX, lineY);
        }

    }
}
