/*
 * Opens the in-game menu, has the host pause the MIDlet through MicroEmulator's MIDletBridge, and
 * resumes with FIRE and LSK; it passes if no step throws.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.zalsavel.client.DoMidlet;

public class PauseTest {
    @Test
    public void hidingTheGamePausesItAndTheNamedSoftKeyResumes() throws Exception {
        Game.newGame();
        Game.press(Game.RSK);
        Game.waitFor(30);
        MIDletBridge.getMIDletAccess(DoMidlet.instance).pauseApp();
        Game.waitFor(18);
        Game.press(Game.FIRE);
        Game.waitFor(18);
        Game.press(Game.LSK);
        Game.waitFor(30);
    }
}
