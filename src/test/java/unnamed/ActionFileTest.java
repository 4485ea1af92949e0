/*
 * Builds a small ActionFile in memory with DataOutputStream and loads it against a generated
 * image. Checks the parsed sequence fields, the size and box helpers, and the pixels drawn plain
 * and mirrored. Also checks that a wrong image count gives null.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActionFileTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    // One image with one 2x2 cell at (2,0); one frame placing it at (1,1); one sequence of two frames.
    static byte[] smallA2() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(1);
        out.writeShort(2); out.writeShort(0); out.writeByte(2); out.writeByte(2);
        out.writeShort(1);
        out.writeByte(1);
        out.writeByte(0); out.writeShort(0); out.writeByte(0); out.writeShort(1); out.writeShort(1);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeShort(-4); out.writeShort(-8); out.writeShort(8); out.writeShort(8);
        out.writeShort(0); out.writeShort(0); out.writeShort(5); out.writeShort(6);
        out.writeByte(8); out.writeByte(8);
        out.writeShort(1);
        out.writeByte(2);
        // Sequence frame 0 has frame id 0, shift (3, -1) and flag byte 1. The test reads this back
        // as hit set and active clear.
        out.writeShort(0); out.writeShort(3); out.writeShort(-1); out.writeByte(1);
        // Sequence frame 1 has flag byte 2, which is read back as active set.
        out.writeShort(0); out.writeShort(0); out.writeShort(0); out.writeByte(2);
        // Read back as seq.loop.
        out.writeBoolean(true);
        return bytes.toByteArray();
    }

    /**
     * The left 2x2 is blue and the right 2x2 is red. A blue pixel on screen would show that the
     * wrong cell was cut.
     */
    static Image redCellImage() {
        Image img = Image.createImage(4, 2);
        Graphics g = img.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 2, 2);
        g.setColor(0xFF0000);
        g.fillRect(2, 0, 2, 2);
        return img;
    }

    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so the asserts compare RGB only.
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void readsTheFileAndDrawsItsFrame() throws Exception {
        ActionFile act = ActionFile.loadBytes(smallA2(), new Image[] {redCellImage()});
        assertEquals(1, act.frameCount);
        assertEquals(8, act.width);
        FrameSequence seq = act.sequences[0];
        assertEquals(2, seq.frameCount);
        assertEquals(3, seq.offsetXs[0]);
        assertEquals(-1, seq.offsetYs[0]);
        assertTrue(seq.hitFlags[0]);
        assertFalse(seq.activeFlags[0]);
        assertTrue(seq.activeFlags[1]);
        assertTrue(seq.loop);
        assertEquals(5, act.getSequenceWidth(0));
        Cell box = act.getBox(act.frames[0], true);
        assertEquals(4, box.x);
        assertEquals(0, box.bottom);

        // A new mutable image starts white, so 0xFFFFFF marks pixels left untouched.
        Image screen = Image.createImage(10, 10);
        act.drawSequenceFrame(screen.getGraphics(), 0, 0, 0, 0, false);
        assertEquals(0xFF0000, pixel(screen, 1, 1));
        assertEquals(0xFFFFFF, pixel(screen, 0, 0));
        screen = Image.createImage(10, 10);
        // Mirrored, the same red cell lands at x 5, and (1,1) stays white.
        act.drawSequenceFrame(screen.getGraphics(), 0, 0, 0, 0, true);
        assertEquals(0xFF0000, pixel(screen, 5, 1));
        assertEquals(0xFFFFFF, pixel(screen, 1, 1));
    }

    @Test
    public void wrongImageCountGivesNoFile() throws Exception {
        // The file is built for one image. Passing none must make loadBytes return null rather
        // than throw.
        assertNull(ActionFile.loadBytes(smallA2(), new Image[0]));
    }
}
