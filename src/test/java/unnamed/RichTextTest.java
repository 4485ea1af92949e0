/*
 * Checks RichText line breaking and colour tags. It reads the private lines field by reflection to
 * see the parsed pieces.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RichTextTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Test
    public void wrapsAtTheWidthAndAtNewlines() {
        Font font = Display2.defaultFont;
        String text = "一二三四五六七八九十";
        // The width fits four characters, so the ten become lines of 4, 4 and 2, and the newline
        // starts a fourth line with 尾.
        RichText rt = new RichText(text + "\n尾", font.stringWidth("一二三四"), font, null, null);
        assertEquals(4, rt.getLineCount());
        assertEquals(font.stringWidth("一二三四"), rt.measureLine(0));
        assertEquals(font.stringWidth("九十"), rt.measureLine(2));
        assertEquals(font.stringWidth("尾"), rt.measureLine(3));
        rt.clear();
        assertEquals(0, rt.getLineCount());
    }

    @Test
    public void colourTagsOpenAndCloseStyles() {
        RichText rt = new RichText("学会<c=7cfa00,000000,1>剑法</c>了", 0, Display2.defaultFont, null, null);
        // lines holds one Vector per line. Here index 2 is the opening style, 3 the tagged text, 4
        // the closing style and 5 the rest.
        Vector line = (Vector) ((Vector) field(rt)).elementAt(0);
        TextStyle open = (TextStyle) line.elementAt(2);
        assertEquals(1, open.kind);
        // The tag's fields are a hex text colour, a hex outline colour and a style. Closing the
        // tag restores text colour 0xFFFFFF.
        assertEquals(0x7cfa00, open.textColor);
        assertEquals(0, open.outlineColor);
        assertEquals(1, open.style);
        assertEquals("剑法", line.elementAt(3));
        TextStyle back = (TextStyle) line.elementAt(4);
        assertEquals(0xFFFFFF, back.textColor);
        assertEquals("了", line.elementAt(5));
    }

    @Test
    public void malformedTagStaysText() {
        // zz is not hex, so the whole tag stays in the text run, and a lone trailing < is kept as
        // text too.
        RichText rt = new RichText("a<c=zz>b", 0, Display2.defaultFont, null, null);
        Vector line = (Vector) ((Vector) field(rt)).elementAt(0);
        assertEquals("a<c=zz>b", line.elementAt(1));
        rt = new RichText("a<", 0, Display2.defaultFont, null, null);
        line = (Vector) ((Vector) field(rt)).elementAt(0);
        assertEquals("a<", line.elementAt(1));
    }

    private static Object field(RichText rt) {
        try {
            java.lang.reflect.Field f = RichText.class.getDeclaredField("lines");
            f.setAccessible(true);
            return f.get(rt);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
