/*
 * Plays the storyteller's script and checks its fade, flash, letterbox, camera pan, speech,
 * weather and title effects. It then starts a second script by walking onto a tile.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScreenEffectsTest {
    @Test
    public void storytellerPlaysPictureEffectsSpeechAndTitle() throws Exception {
        Game.newGame();
        GameCanvas canvas = Game.canvas;
        Game.teleport(220, 420, "u");
        Game.talk();
        Game.waitFor(10);
        Game.press(Game.RSK);
        Game.waitFor(11);
        assertTrue(canvas.fadeActive);
        Thread.sleep(1000);
        assertTrue(canvas.flashActive);
        assertTrue(canvas.letterboxActive);
        Game.waitFor(6);
        // Only the direction is checked: cameraX must grow during 1.5 s of real time.
        int cameraX = canvas.cameraX;
        Thread.sleep(1500);
        assertTrue(canvas.cameraX > cameraX);
        Game.waitFor(11);
        assertTrue(canvas.speechActive);
        Game.fireUntilScriptEnds();
        assertFalse(canvas.speechActive);
        // The weather mode and the title both stay set after the script ends.
        assertEquals(2, Weather.mode);
        assertEquals("少侠", GameCanvas.heroTitle);

        Game.teleport(120, 410, "d");
        Game.walk(Game.DOWN);
        Game.waitFor(9);
        Game.fireUntilScriptEnds();
    }
}
