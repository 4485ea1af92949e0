/*
 * Saves slot 1 under a map name and wipes its in-memory header. It then checks that loadSlots
 * rebuilds the name and a date-time detail while slot 0 stays empty, and drives the main menu
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveSlotTest {
    @Test
    public void slotHeadersAreWrittenAndReadBack() throws Exception {
        Game.toMainMenu();
        GameCanvas canvas = Game.canvas;
        assertFalse(canvas.slotSaved[1]);
        canvas.mapName = "竹林";
        canvas.saveSlot(1);
        // Clearing all three fields proves that the values below come from storage, not memory.
        canvas.slotSaved[1] = false;
        canvas.slotNames[1] = null;
        canvas.slotDetails[1] = null;
        canvas.loadSlots();
        assertTrue(canvas.slotSaved[1]);
        assertFalse(canvas.slotSaved[0]);
        assertEquals("竹林", canvas.slotNames[1]);
        assertTrue(canvas.slotDetails[1].matches("\\d+/\\d+ \\d+:\\d+"));

        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(14);
        Game.press(Game.FIRE);
        Game.waitFor(14);
        Game.press(Game.RSK);
        Game.waitFor(3);
    }
}
