/*
 * Checks three Draw helpers. randomInt(min, max) gives min up to max - 1 and gives min when the
 * bounds are equal. pickWeighted picks an index in proportion to byte weights and never picks a
 * zero weight. splitString keeps the empty fields between adjacent separators.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DrawTest {
    @Test
    public void randomIntStaysInItsBounds() {
        boolean sawMin = false;
        boolean sawTop = false;
        for (int i = 0; i < 2000; i++) {
            int r = Draw.randomInt(2, 5);
            assertTrue(r >= 2 && r < 5);
            sawMin |= r == 2;
            sawTop |= r == 4;
        }
        // Over 2000 draws, both ends of the range 2..4 must show up.
        assertTrue(sawMin && sawTop);
        assertEquals(3, Draw.randomInt(3, 3));
    }

    @Test
    public void pickWeightedFollowsTheWeights() {
        byte[] odds = {30, 0, 70};
        int[] seen = new int[3];
        for (int i = 0; i < 5000; i++) {
            seen[Draw.pickWeighted(odds, true)]++;
        }
        assertEquals(0, seen[1]);
        // Weight 30 of 100 over 5000 draws expects about 1500, with 300 of slack either way.
        assertTrue(seen[0] > 1200 && seen[0] < 1800);
        assertEquals(1, Draw.pickWeighted(new byte[] {0, 5}, true));
    }

    @Test
    public void splitKeepsEmptyFields() {
        String[] parts = Draw.splitString("1,2;;3", ';');
        assertEquals(3, parts.length);
        assertEquals("1,2", parts[0]);
        assertEquals("", parts[1]);
        assertEquals("3", parts[2]);
    }
}
