/*
 * Walks a new game through the purchase offers while PayDialog answers unpaid. It checks that
 * gold, purchaseCount, the bonus flags and the stored settings all stay unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The billing stand-in answers unpaid: every purchase is asked for and nothing is granted.
public class PurchaseTest {
    @Test
    public void unpaidPurchasesGrantNothing() throws Exception {
        Game.newGame();
        GameCanvas canvas = Game.canvas;
        Game.teleport(40, 460, "u");
        Game.talk();
        // While the offer is shown, music is off, lastvalue is 0 and byte 5 of settings record 1
        // is still 0.
        Game.waitFor(9);
        assertFalse(GameCanvas.musicEnabled);
        assertEquals(0, CommandHandler.getVariable("lastvalue"));
        RecordStore settings = RecordStore.openRecordStore("XiaoAoSet", false);
        assertEquals(0, settings.getRecord(1)[5]);
        settings.closeRecordStore();
        Game.fireUntilScriptEnds();
        assertTrue(canvas.absorbEnabled);

        // Key 1 does not turn on fly mode while unpaid; it posts featureNotOpenMsg instead.
        Game.press('1');
        assertFalse(canvas.player.flyMode);
        assertTrue(canvas.messageList.contains(GameCanvas.featureNotOpenMsg));

        canvas.player.level = 35;
        Game.press(Game.RSK);
        Game.waitFor(30);
        Game.press(Game.FIRE);
        Game.waitFor(30);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitFor(30);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(30);
        // Three menu entries were confirmed and none of them moved gold from 0.
        assertEquals(0, GameCanvas.bag.gold);
        assertEquals(0, GameCanvas.purchaseCount);
        assertFalse(GameCanvas.bonusFlag);
        assertFalse(GameCanvas.extraFlag);

        Game.press(Game.UP, Game.FIRE);
        Game.waitFor(8);
    }
}
