/*
 * Checks NPC dialogs with choices, and tile triggers. The answer picked lands in lastchoice and
 * decides heardGrove, and two tiles each set lastvalue to -1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest {
    @Test
    public void npcDialogsChoicesAndTileTriggers() throws Exception {
        Game.newGame();
        Game.teleport(84, 96, "l");
        Game.talk();
        Game.waitFor(9);
        Game.press(Game.FIRE);
        Game.waitFor(7);
        Game.press(Game.FIRE);
        Game.waitFor(13);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(9);
        assertEquals(1, CommandHandler.getVariable("lastchoice"));
        Game.fireUntilScriptEnds();
        assertEquals(0, CommandHandler.getVariable("heardGrove"));

        // Key 5 starts the same talk again, and choosing the first answer this time sets
        // heardGrove to 1.
        Game.press('5');
        Game.waitFor(9);
        Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(0, CommandHandler.getVariable("lastchoice"));
        Game.fireUntilScriptEnds();
        assertEquals(1, CommandHandler.getVariable("heardGrove"));

        Game.teleport(400, 380, "d");
        Game.walk(Game.DOWN);
        assertEquals(-1, CommandHandler.getVariable("lastvalue"));
        // lastvalue is reset between tiles, so the second -1 comes from the second tile alone.
        CommandHandler.setVariable("lastvalue", 0);
        Game.teleport(432, 360, "d");
        Game.walk(Game.DOWN);
        assertEquals(-1, CommandHandler.getVariable("lastvalue"));
    }
}
