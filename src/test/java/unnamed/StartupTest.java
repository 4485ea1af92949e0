/*
 * Starts the MIDlet to its main menu and walks it. The volume set in settings is stored and
 * reloaded, two more entries open and close, and the exit entry stops the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.zalsavel.client.DoMidlet;

public class StartupTest {
    @Test
    public void startsToTheMainMenuAndKeepsTheVolume() throws Exception {
        Game.start();
        Game.waitFor(1);
        Game.press(Game.LSK);
        Game.waitFor(2);
        assertEquals(60, Game.canvas.musicVolume);
        Game.press(Game.FIRE);
        Game.waitFor(3);
        assertEquals(7, Game.canvas.mainMenu.getCount());
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.canvas.mainMenu.getSelected());

        Game.press(Game.FIRE);
        Game.waitFor(15);
        // Two LEFT presses take the volume from 60 to 20, 20 per press.
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(20, Game.canvas.musicVolume);
        Game.press(Game.RSK);
        Game.waitFor(3);
        RecordStore store = RecordStore.openRecordStore("XiaoAoSet", false);
        assertEquals(20, store.getRecord(1)[0]);
        store.closeRecordStore();
        // Overwriting the field before loadSettings shows that 20 comes back from byte 0 of record
        // 1.
        Game.canvas.musicVolume = 100;
        Game.canvas.loadSettings();
        assertEquals(20, Game.canvas.musicVolume);

        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(16);
        Game.press(Game.FIRE, Game.RSK);
        Game.waitFor(3);
        Game.settle();
        assertEquals(3, GameCanvas.sceneState);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(17);
        Game.press(Game.RSK);
        Game.waitFor(3);

        // The MIDlet is kept before exiting, since DoMidlet.instance is null once it has stopped.
        DoMidlet midlet = DoMidlet.instance;
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(33);
        Game.press(Game.RIGHT, Game.RSK);
        Thread.sleep(500);
        assertFalse(midlet.started);
        assertNull(DoMidlet.instance);
    }
}
