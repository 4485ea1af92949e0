package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SlotMachineTest {
    // The balls shown match the outcome in lastBet (2 all equal, 1 two equal, 0 all differ), and the script pays by it;
    // the last spin wins, and a key pressed on the win picture does not close the silver message that follows.
    @Test
    public void slotMachineShowsAndPaysItsOutcome() throws Exception {
        Game.newGame();
        GameCanvas canvas = Game.canvas;
        Game.teleport(160, 420, "u");
        int gold = 0;
        for (int spin = 0; spin < 4; spin++) {
            if (spin == 3) {
                // Only the last spin is fixed; the first three are random, and the checks hold for
                // any outcome.
                Game.fixRandom(95);
            }
            Game.talk();
            Game.waitFor(22);
            Game.press(Game.FIRE);
            for (int i = 0; i < 60 && GameCanvas.betPhase != 2; i++) {
                Thread.sleep(50);
            }
            Image[] balls = GameCanvas.betAnimation.images;
            // Counts distinct images among balls 1 to 3: all equal gives 1, which must match
            // lastBet 2.
            int distinct = 1 + (balls[2] != balls[1] ? 1 : 0) + (balls[3] != balls[1] && balls[3] != balls[2] ? 1 : 0);
            int bet = CommandHandler.getVariable("lastBet");
            assertEquals(3 - bet, distinct);
            Game.press(Game.FIRE);
            if (bet > 0) {
                Game.waitFor(10);
                // A key pressed on the win picture must not close the silver message (9) that
                // follows.
                Game.press(Game.FIRE, Game.RSK);
                Game.waitFor(9);
                Game.settle();
                assertEquals(9, GameCanvas.sceneState);
            }
            Game.fireUntilScriptEnds();
            // Pays 100 for three equal and 20 for two; gold adds up from 0.
            gold += bet == 2 ? 100 : bet == 1 ? 20 : 0;
            assertEquals(gold, GameCanvas.bag.gold);
        }
    }
}
