/*
 * Checks Fighter.attack, which writes the damage into the target's pendingDamage. The tests use an
 * attacker that always rolls 31 and a target with defence 15. BattleScene.statusEffects and the
 * target's actions are given one shared minimal ActionFile, because attack plays animations from
 * it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FighterTest {
    static ActionFile act = new ActionFile();

    // attack() plays the hurt (sequence 4) and status-effect (0, 3) animations: one empty frame each is enough
    @BeforeClass
    public static void animations() {
        // One empty frame, and five one-frame sequences so that indices 0, 3 and 4 all exist.
        act.frames = new Frame[] {new Frame((short) 0)};
        act.sequences = new FrameSequence[5];
        for (int i = 0; i < act.sequences.length; ++i) {
            act.sequences[i] = new FrameSequence((short) 1);
        }
        BattleScene.statusEffects = act;
    }

    // rolls 31, level 3, multiplier 2: (31 / 3 + 31) * 2 = 82 before the defence; no ×3, no evade
    static Fighter attacker() {
        Fighter f = new Fighter();
        f.minAttack = 31;
        f.maxAttack = 31;
        f.level = 3;
        f.attackMultiplier = 2;
        // -1 keeps the ×3 from ever firing; the third test sets it to 100 to force it.
        f.critChance = -1;
        return f;
    }

    static Fighter target() {
        Fighter f = new Fighter();
        f.actions = act;
        f.defense = 15;
        f.dodgeChance = -1;
        return f;
    }

    @Test
    public void damageIsRollsTimesMultiplierLessDefenceAtLeastOneOrOverridden() {
        Fighter target = target();
        attacker().attack(target);
        // 82 - 15 = 67.
        assertEquals(67, target.pendingDamage);
        target.defense = 1000;
        attacker().attack(target);
        // Defence above the raw damage floors the result at 1.
        assertEquals(1, target.pendingDamage);
        // A set fixedDamage replaces the computed value.
        target.fixedDamage = 7;
        attacker().attack(target);
        assertEquals(7, target.pendingDamage);
    }

    @Test
    public void attackBuffDoublesAndDefenceBuffHalves() {
        Fighter buffed = attacker();
        buffed.attackBuffTurns = 1;
        Fighter target = target();
        buffed.attack(target);
        // The buff doubles the damage after defence: (82 - 15) × 2 = 134, not 82 × 2 - 15.
        assertEquals(134, target.pendingDamage);
        target.defenseBuffTurns = 1;
        attacker().attack(target);
        // The defence buff halves the result: 67 / 2 = 33 in integer division.
        assertEquals(33, target.pendingDamage);
    }

    @Test
    public void attackerMayTripleAndTargetMayNullify() {
        Fighter lucky = attacker();
        lucky.critChance = 100;
        Fighter target = target();
        lucky.attack(target);
        // 67 × 3 = 201.
        assertEquals(201, target.pendingDamage);
        // Cleared first so that the next assertion shows the dodge itself ends the turn.
        BattleScene.turnEnded = false;
        target.dodgeChance = 100;
        lucky.attack(target);
        assertEquals(0, target.pendingDamage);
        assertTrue(BattleScene.turnEnded);
    }
}
