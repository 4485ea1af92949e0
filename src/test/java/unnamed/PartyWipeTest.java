package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// boss.s: when the bandit chief wipes the party the billed revive (payType 3) is
// asked for, the billing stand-in answers unpaid and the game ends at the cover.
public class PartyWipeTest {
    @Test
    public void aWipeByTheChiefEndsAtTheCoverWithNothingBought() throws Exception {
        Game.newGame();
        // hp 1 so the chief's first hit wipes the party.
        Game.canvas.player.hp = 1;
        GameCanvas.bag.gold = 321;
        // Read before the fight, so the comparison shows the refused revive wrote no settings.
        byte[] settings = settings();
        Game.canvas.setScriptName("boss");
        Game.waitFor(20);
        HeroUnit hero = Game.waitForTurn();
        Game.attackUntilDecided();
        Game.waitFor(2);
        assertEquals(3, Game.canvas.payType);
        assertEquals(0, hero.hp);
        assertFalse(GameCanvas.musicEnabled);
        assertFalse(GameCanvas.bonusFlag);
        assertFalse(GameCanvas.extraFlag);
        assertEquals(0, GameCanvas.purchaseCount);
        // Gold is unchanged: nothing was taken from the bag either.
        assertEquals(321, GameCanvas.bag.gold);
        assertArrayEquals(settings, settings());
    }

    static byte[] settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("XiaoAoSet", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
