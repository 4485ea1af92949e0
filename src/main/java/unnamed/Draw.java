/*
 * Static helpers for drawing, random numbers and text. Images are fetched through the path cache
 * in Display2. Every sprite, digit and glyph helper ends in drawRegion, which skips null images
 * and empty regions. Random picks come from one shared generator that init reseeds, and tick
 * advances the frame counter. splitString and wrapText cut text into lines, the first one used by
 * CommandHandler to read scripts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Draw {
    public static int frameCounter;
    /**
     * One cycle of eight steps: rises to 2, falls to -2 and comes back to 0.
     */
    public static int[] bobTable = {0, 1, 2, 1, 0, -1, -2, -1};
    public static int defaultAnchor = Graphics.TOP | Graphics.LEFT;
    private static Random random = new Random();
    /**
     * Pairs transforms 0-2, 1-3, 4-5 and 6-7 both ways, so flipping twice gives back the original
     * transform.
     */
    private static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};

    public static void init() {
        random = new Random(System.currentTimeMillis());
        frameCounter = 0;
    }

    public static void tick() {
        ++frameCounter;
    }

    public static void logError(Throwable t) {
        t.printStackTrace();
    }

    /**
     * A missing image prints a message and returns null without caching. It is retried on every
     * call, and the draw helpers ignore null.
     */
    public static Image loadImage(String path) {
        Image img = (Image) Display2.cache.get(path);
        if (img == null) {
            try {
                img = Image.createImage(path);
                Display2.cache.put(path, img);
            } catch (IOException e) {
                System.out.println("image not found: " + path);
            }
        }
        return img;
    }

    /**
     * Reads the whole stream into memory and closes it. It then hands the bytes through
     * Decoder.decode before wrapping them again.
     */
    public static InputStream prepareStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return new ByteArrayInputStream(Decoder.decode(out.toByteArray()));
    }

    // Transform of a part after the whole frame is mirrored horizontally.
    public static int flipTransform(byte transform) {
        return MIRRORED[transform];
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y) {
        if (img != null && sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }
    }

    /**
     * Scales each pixel's own alpha by alpha/255. Example: an opaque pixel (255) with alpha 128
     * ends at 128; alpha 0 makes it invisible. A new image is built on every call.
     */
    public static void drawImageAlpha(Graphics g, Image img, int x, int y, int transform, int alpha) {
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int a = (rgb[i] >>> 24) * alpha / 255;
            rgb[i] = a << 24 | rgb[i] & 0xFFFFFF;
        }
        drawImage(g, Image.createRGBImage(rgb, w, h, true), x, y, transform);
    }

    // Frame number `frame` of a strip of frameW x frameH cells, read left to right, row by row.
    public static void drawSprite(Graphics g, Image strip, int frame, int frameW, int frameH, int transform, int x, int y) {
        // Example: a 96-wide strip with frameW 32 has 3 columns. Frame 4 is column 4 % 3 = 1 and
        // row 4 / 3 = 1, so it is cut from (32, frameH).
        if (strip == null || frameW <= 0) {
            return;
        }
        int cols = strip.getWidth() / frameW;
        if (cols <= 0) {
            return;
        }
        drawRegion(g, strip, frame % cols * frameW, frame / cols * frameH, frameW, frameH, transform, x, y);
    }

    // Digits 0-9 side by side in one image, each digitW wide.
    public static void drawDigits(Graphics g, Image digits, String num, int x, int y, int digitW, int spacing) {
        if (digits == null) {
            return;
        }
        // A non-digit character draws nothing but still moves x on, leaving a gap.
        for (int i = 0; i < num.length(); i++) {
            int d = num.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                drawSprite(g, digits, d, digitW, digits.getHeight(), 0, x, y);
            }
            x += digitW + spacing;
        }
    }

    // Bitmap font: square glyphs as high as the image, in the order of `charset`.
    public static void drawText(Graphics g, Image font, String text, String charset, int x, int y, int spacing, int offsetY) {
        if (font == null || text == null) {
            return;
        }
        // Glyphs are as wide as the image is high. A character missing from charset leaves a blank
        // of that width.
        int size = font.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyph = charset.indexOf(text.charAt(i));
            if (glyph >= 0) {
                drawSprite(g, font, glyph, size, size, 0, x, y + offsetY);
            }
            x += size + spacing;
        }
    }

    public static void drawString(Graphics g, String s, int x, int y, int color, int outline) {
        drawString(g, s, x, y, color, outline, 2);
    }

    // style 0 plain, 1 shadow, 2 outline
    public static void drawString(Graphics g, String s, int x, int y, int color, int outline, int style) {
        if (s == null) {
            return;
        }
        // Style 2 draws the outline colour one pixel left, right, up and down before the text on
        // top. Style 1 draws it once, down and right, as a shadow. Style 0 draws only the text.
        g.setColor(outline);
        if (style == 1) {
            g.drawString(s, x + 1, y + 1, defaultAnchor);
        } else if (style == 2) {
            g.drawString(s, x - 1, y, defaultAnchor);
            g.drawString(s, x + 1, y, defaultAnchor);
            g.drawString(s, x, y - 1, defaultAnchor);
            g.drawString(s, x, y + 1, defaultAnchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, defaultAnchor);
    }

    /**
     * Adds outline rings at distances 2 up to border. A border below 2 adds none, and the
     * one-pixel layer comes from style.
     */
    public static void drawBorderedString(Graphics g, String s, int x, int y, int color, int outline, int border, byte style) {
        g.setColor(outline);
        for (int d = 2; d <= border; d++) {
            g.drawString(s, x - d, y, defaultAnchor);
            g.drawString(s, x + d, y, defaultAnchor);
            g.drawString(s, x, y - d, defaultAnchor);
            g.drawString(s, x, y + d, defaultAnchor);
        }
        drawString(g, s, x, y, color, outline, style);
    }

    /**
     * The alpha is the top byte of argb. A full w by h pixel array is built on each call.
     */
    public static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // A filled bar; border -1 draws none.
    public static void drawBar(Graphics g, int x, int y, int w, int h, int fill, int border, boolean filled) {
        g.setColor(fill);
        if (filled) {
            g.fillRect(x, y, w, h);
        }
        if (border != -1) {
            g.setColor(border);
            // Shrinking by one pixel keeps the border on the same w by h pixels the fill covers.
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Strict comparisons, so boxes that only share an edge do not intersect. Example: (0,0,10,10)
     * and (10,0,10,10) give false.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // min inclusive, max exclusive
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min);
    }

    // A roll out of 100, as the percentage weights are.
    public static int nextRandom() {
        return randomInt(0, 100);
    }

    // Index picked with a chance proportional to its weight; sumOfWeights false rolls out of 100.
    public static int pickWeighted(byte[] weights, boolean sumOfWeights) {
        // Example: weights {20,30,50} summed give a total of 100. A roll of 35 is not below 20,
        // leaving 15, which is below 30, so index 1 is picked. Rolling out of 100 with weights
        // summing under 100 sends the excess rolls to the last index.
        int total = 100;
        if (sumOfWeights) {
            total = 0;
            for (int i = 0; i < weights.length; i++) {
                total += weights[i];
            }
        }
        int roll = randomInt(0, total);
        for (int i = 0; i < weights.length; i++) {
            if (roll < weights[i]) {
                return i;
            }
            roll -= weights[i];
        }
        return weights.length - 1;
    }

    /**
     * Newton's method on integers gives the floor of the root. Example: n=10 goes r=10, then 5,
     * then 3; the next guess (3+3)/2=3 is not smaller, so it returns 3. Zero or negative input
     * gives 0.
     */
    public static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int r = n;
        int next = (r + 1) >> 1;
        while (next < r) {
            r = next;
            next = (r + n / r) >> 1;
        }
        return r;
    }

    /**
     * Empty pieces are kept. Example: "a,,b" gives "a", "" and "b", and a trailing separator gives
     * a trailing "".
     */
    public static String[] splitString(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Breaks per character, not per word, as soon as the next char would pass width. A line always
     * takes at least one char, even if it alone is wider. Each '\n' ends a line, so "\n\n" gives
     * empty lines, but a final empty line is dropped.
     */
    public static String[] wrapText(String s, int width, Font font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
            } else {
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                    lines.addElement(line.toString());
                    line = new StringBuffer();
                }
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
