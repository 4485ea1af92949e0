/*
 * Models a player-side battle unit: its level and experience curve, its base, equipment and bonus
 * stats, its learned skills, and a sword sprite that circles the body. The ActorDef constructor
 * loads base stats from the profile. It then replays per-level growth up to the level stored for
 * that profile id in the static savedLevels table, learns the level skills and re-adds skills from
 * savedSkillIds. recalculateStats rebuilds the derived stats from base values, equipped slot items
 * and bonus fields, and setLevel, equipItem, takeOff and addBonus each call it after changing
 * those inputs. Each frame, updateBob moves the sword around its loop, and drawBehind and
 * drawEffects split the sword drawing by whether it sits in front of the body.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero2 extends BattleUnit {
    public ActorDef profile;
    /**
     * Equipped items, one per slot; slotTypes holds at the same index the item type each slot
     * accepts, and null means the slot is empty.
     */
    public ItemInfo[] slots = new ItemInfo[5];
    /**
     * Filled by loadFromProfile: slots 0 and 1 take the profile's weapon and armor types, and
     * slots 2 to 4 take fixed type codes.
     */
    public byte[] slotTypes = new byte[5];
    public int experience;
    /**
     * Experience needed for the next level; setLevel subtracts it from experience for each level
     * gained, so experience counts only progress into the current level.
     */
    public int nextLevelExp;
    /**
     * Shared by all instances and indexed by profile id; the ActorDef constructor starts the hero
     * at the stored level and treats 0 as 1.
     */
    public static int[] savedLevels = new int[]{0, 0, 0};
    public int level;
    public int hp;
    public int baseMaxHp;
    public int maxHp;
    public int mp;
    public int baseMaxMp;
    public int maxMp;
    public int baseMinAttack;
    public int minAttack;
    public int baseMaxAttack;
    public int maxAttack;
    public int baseDefense;
    public int defense;
    public byte baseDodgeChance;
    public byte dodgeChance;
    public byte baseCritChance;
    public byte critChance;
    public byte baseShield;
    public byte shield;
    public byte baseAmmo;
    public byte ammo;
    public int bonusAttack;
    public int bonusDefense;
    public int bonusMaxHp;
    public int bonusMaxMp;
    public int bonusDodgeChance;
    public int bonusCritChance;
    public boolean swordVisible;
    boolean swordInFront;
    /**
     * Twelve points of a closed loop for the sword. Frames 0 to 5 have Y of 0 or less and frames 6
     * to 11 have Y of 0 or more, and updateBob uses that split to put the sword in front.
     * drawSword scales X by 7 and Y by 2.
     */
    static final int[] bobOffsetX = new int[]{3, 2, 1, 0, -1, -2, -3, -2, -1, 0, 1, 2};
    static final int[] bobOffsetY = new int[]{0, -2, -3, -4, -3, -2, 0, 2, 3, 4, 3, 2};
    /**
     * animFrame indexes the bob tables; animTarget is the frame it moves toward, 0 for directions
     * 0 and 2 and 6 for any other direction.
     */
    int animFrame;
    int animTarget;
    public boolean effectPlaying;
    /**
     * Next frame of sequence 0 in GameCanvas.eff12Effect to draw while effectPlaying is set.
     */
    int effectIndex;
    public byte phase;
    public int counter;
    /**
     * skills holds every learned skill, with no duplicate ids; newSkills collects the skills added
     * since learnLevelSkills last cleared it.
     */
    public Vector skills = new Vector();
    public Vector newSkills = new Vector();
    /**
     * Per-profile-id arrays of skill ids that the ActorDef constructor adds; a null entry means
     * none.
     */
    public static int[][] savedSkillIds = new int[3][];
    public int score;
    public byte commandIndex;
    public int skillIndex;
    public int itemIndex;

    /**
     * With no profile, setLevel(1) only sets experience to 0 and nextLevelExp to 70, then
     * recalculates from zero base stats; loadFromProfile and applyLevelGrowth need profile set
     * first.
     */
    public Hero2() {
        this.setLevel(1);
        this.side = 0;
    }

    public Hero2(ActorDef actorDef) {
        this.side = 0;
        this.profile = actorDef;
        // A stored level of 0 is written back as 1, so setLevel below takes the level-1 path.
        if (savedLevels[this.profile.id] == 0) {
            savedLevels[this.profile.id] = 1;
        }

        this.loadFromProfile();
        // loadFromProfile set level to 1, so setLevel replays growth for each level from 2 up to
        // the stored one; a stored level of 3 replays levels 2 and 3.
        this.setLevel(savedLevels[this.profile.id]);
        this.applyBonuses();
        this.learnLevelSkills();
        // Saved skills go through addSkill, so ids already learned from the level table are
        // skipped.
        if (savedSkillIds[this.profile.id] != null) {
            for (int index = 0; index < savedSkillIds[this.profile.id].length; ++index) {
                SkillDef skill = GameCanvas.findSkillDef(savedSkillIds[this.profile.id][index]);
                this.addSkill(skill);
            }
        }

    }

    /**
     * Resets to level 1 with the profile's base stats and full hp and mp; experience and
     * nextLevelExp are left untouched here.
     */
    public void loadFromProfile() {
        this.unitId = this.profile.id;
        this.profileId = this.profile.id;
        this.slotTypes[0] = this.profile.weaponType;
        this.slotTypes[1] = this.profile.armorType;
        this.slotTypes[2] = 7;
        this.slotTypes[3] = 5;
        this.slotTypes[4] = 6;
        this.level = 1;
        this.hp = this.profile.hp;
        this.baseMaxHp = this.profile.hp;
        this.mp = this.profile.mp;
        this.baseMaxMp = this.profile.mp;
        this.baseMinAttack = this.profile.minAttack;
        this.baseMaxAttack = this.profile.maxAttack;
        this.baseDefense = this.profile.defense;
        this.recalculateStats();
        this.loaded = true;
    }

    /**
     * Adds the bonus fields onto the current derived stats in place rather than rebuilding them
     * from base values; crit and dodge are narrowed back to byte.
     */
    public void applyBonuses() {
        this.minAttack += this.bonusAttack;
        this.maxAttack += this.bonusAttack;
        this.defense += this.bonusDefense;
        this.maxHp += this.bonusMaxHp;
        this.maxMp += this.bonusMaxMp;
        this.critChance = (byte) (this.critChance + this.bonusCritChance);
        this.dodgeChance = (byte) (this.dodgeChance + this.bonusDodgeChance);
    }

    public void reload() {
        this.loadAppearance(this.profile.actionFile, this.profile.actionNames);
        this.resetAnimation();
    }

    /**
     * Clears newSkills, then adds the skills from every row whose required level is at or below
     * the current level. Because addSkill skips known ids, newSkills ends up holding only skills
     * that were not known before.
     */
    public void learnLevelSkills() {
        this.newSkills.removeAllElements();

        for (int row = 0; row < this.profile.levelSkillIds.length; ++row) {
            // first entry of each row is the level required, the rest are skill ids
            if (this.profile.levelSkillIds[row][0] <= this.level) {
                for (int col = 1; col < this.profile.levelSkillIds[row].length; ++col) {
                    SkillDef skill = GameCanvas.findSkillDef(this.profile.levelSkillIds[row][col]);
                    this.addSkill(skill);
                }
            }
        }

    }

    /**
     * Returns false and changes nothing when a skill with the same id is already known; otherwise
     * it appends the skill to both lists and returns true. skill must not be null.
     */
    public boolean addSkill(SkillDef skill) {
        for (int index = 0; index < this.skills.size(); ++index) {
            SkillDef existing = (SkillDef) this.skills.elementAt(index);
            if (existing.id == skill.id) {
                return false;
            }
        }

        this.skills.addElement(skill);
        this.newSkills.addElement(skill);
        return true;
    }

    /**
     * Matches by id and returns the stored instance, which may be a different object from the
     * argument, or null when no skill matches; newSkills is not touched.
     */
    public SkillDef removeSkill(SkillDef skill) {
        for (int index = 0; index < this.skills.size(); ++index) {
            SkillDef existing = (SkillDef) this.skills.elementAt(index);
            if (existing.id == skill.id) {
                this.skills.removeElementAt(index);
                return existing;
            }
        }

        return null;
    }

    /**
     * A negative direction is ignored. Otherwise the sword target changes, but animFrame keeps
     * stepping toward it in updateBob instead of jumping.
     */
    public void setDirection(byte newDirection) {
        if (newDirection < 0) {
            return;
        }
        this.direction = newDirection;
        this.updateAnimTarget(false);
    }

    /**
     * When the sword goes from hidden to visible, the frame snaps straight to the target, so the
     * sword appears at its resting pose instead of sweeping around the loop.
     */
    public void setSwordVisible(boolean newVisible) {
        if (!this.swordVisible && newVisible) {
            this.updateAnimTarget(true);
        }

        this.swordVisible = newVisible;
    }

    public void updateAnimTarget(boolean snap) {
        if (this.direction != 0 && this.direction != 2) {
            this.animTarget = 6;
        } else {
            this.animTarget = 0;
        }

        if (snap) {
            this.animFrame = this.animTarget;
        }

    }

    /**
     * Moves animFrame one step per call forward around the 12-frame loop until it reaches
     * animTarget, wrapping 11 to 0. Going from 0 to 6 takes six calls through frames 1 to 5, and
     * going from 6 back to 0 takes six calls through frames 7 to 11.
     */
    public void updateBob() {
        this.stepAnimation();
        if (this.animFrame != this.animTarget) {
            ++this.animFrame;
            this.animFrame %= bobOffsetX.length;
        }

        // Frames 6 to 11 are the lower half of the loop, so the sword is drawn in front of the
        // body there.
        if (this.animFrame < 6) {
            this.swordInFront = false;
        } else {
            this.swordInFront = true;
        }

    }

    public void drawSword(Graphics g, int x, int y) {
        if (!this.swordVisible) {
            return;
        }
        // The loop offset is the table value scaled to ±21 pixels horizontally and ±8 vertically,
        // plus a shared bob that changes every second global frame; the image's bottom edge rests
        // at y plus the vertical offset.
        int offsetX = bobOffsetX[this.animFrame] * 7;
        int offsetY = bobOffsetY[this.animFrame] * 2 + Draw.bobTable[(Draw.frameCounter >> 1) % Draw.bobTable.length];
        Draw.drawImage(g, GameCanvas.swordImage, x + offsetX, y - GameCanvas.swordImage.getHeight() + offsetY, 0);
    }

    /**
     * drawBehind draws the sword only while it is behind, and drawEffects only while it is in
     * front, so calling both draws it once per frame.
     */
    public void drawBehind(Graphics g, int x, int y) {
        if (this.hidden) {
            return;
        }
        if (!this.swordInFront) {
            this.drawSword(g, x, y);
        }

    }

    public void drawEffects(Graphics g, int x, int y) {
        if (this.hidden) {
            return;
        }
        if (this.swordInFront) {
            this.drawSword(g, x, y);
        }

        // Draws one frame of the effect per call. effectPlaying is cleared once every frame of
        // sequence 0 has been shown, or when the effect is not loaded.
        if (this.effectPlaying) {
            if (GameCanvas.eff12Effect == null) {
                this.effectPlaying = false;
            } else if (this.effectIndex >= GameCanvas.eff12Effect.sequences[0].frameCount) {
                this.effectPlaying = false;
            } else {
                GameCanvas.eff12Effect.drawSequenceWrapped(g, 0, this.effectIndex, x, y, false);
                ++this.effectIndex;
            }
        }

    }

    /**
     * Above level 1, the loop runs once per level gained, applying growth and recomputing
     * nextLevelExp from the multiplier band and expForLevel; keeping or lowering the level runs no
     * steps. Experience is clamped to 0 only after all steps. Example from level 1 to level 3 with
     * nextLevelExp 70: level 2 needs 20*4+50 = 130, and level 3 needs 20*9+100 = 280.
     */
    public void setLevel(int newLevel) {
        int oldLevel = this.level;
        this.level = newLevel;
        if (this.level == 1) {
            this.experience = 0;
            // Resetting to level 1 discards experience and leaves the base stats as they are.
            this.nextLevelExp = 20 * this.level * this.level + 50;
        } else {
            for (int step = 1; step <= this.level - oldLevel; ++step) {
                int reachedLevel = oldLevel + step;
                byte multiplier = 0;
                int levelBaseExp = this.expForLevel(reachedLevel);
                applyLevelGrowth(reachedLevel);
                if (reachedLevel > 0 && reachedLevel <= 8) {
                    multiplier = 20;
                } else if (reachedLevel > 8 && reachedLevel <= 18) {
                    multiplier = 15;
                } else if (reachedLevel > 18 && reachedLevel <= 32) {
                    multiplier = 10;
                } else if (reachedLevel > 32 && reachedLevel <= 52) {
                    multiplier = 7;
                } else if (reachedLevel > 52 && reachedLevel <= 81) {
                    multiplier = 4;
                } else {
                    multiplier = 5;
                }

                // Consumes the requirement of the level just left before the new requirement
                // replaces it, carrying any surplus forward.
                this.experience -= this.nextLevelExp;
                this.nextLevelExp = multiplier * reachedLevel * reachedLevel + levelBaseExp;
            }
        }

        this.experience = this.experience > 0 ? this.experience : 0;
        this.recalculateStats();
    }

    /**
     * A count of 0 or less applies no growth, but landing on level 1 resets experience to 0.
     */
    public void addLevels(int count, boolean showEffect) {
        this.setLevel(this.level + count);
        if (showEffect) {
            this.startEffect();
        }

    }

    public void startEffect() {
        this.effectPlaying = true;
        this.effectIndex = 0;
    }

    /**
     * Only adds; the level does not change until setLevel or addLevels runs.
     */
    public void addExperience(int amount) {
        this.experience += amount;
    }

    /**
     * hp and mp are refilled to the new base maxima, which exclude equipment and bonuses. At
     * reachedLevel 5 with hpGrowth 10, baseMaxHp grows by 5+10-2 = 13. Attack and defense each
     * gain 1 plus reachedLevel divided by their growth value, for example 1+6/4 = 2 at level 6
     * with attackGrowth 4; a growth value of 0 throws ArithmeticException.
     */
    public void applyLevelGrowth(int reachedLevel) {
        this.hp = this.baseMaxHp += reachedLevel + this.profile.hpGrowth - reachedLevel / 2;
        this.mp = this.baseMaxMp += reachedLevel + this.profile.mpGrowth - reachedLevel / 2;
        int attackGain = 1 + reachedLevel / this.profile.attackGrowth;
        this.baseMinAttack += attackGain;
        this.baseMaxAttack += attackGain;
        int defenseGain = 1 + reachedLevel / this.profile.defenseGrowth;
        this.baseDefense += defenseGain;
    }

    public boolean canLevelUp() {
        if (this.experience >= this.nextLevelExp) {
            return true;
        }
        return false;
    }

    /**
     * Simulates setLevel's experience steps on local copies without changing any field. Example at
     * level 1 with 250 experience and 70 needed: 250-70 leaves 180 against 130 for level 2, then
     * 180-130 leaves 50 against 280 for level 3, so it returns 2.
     */
    public int levelsAvailable() {
        int exp = this.experience;
        int needed = this.nextLevelExp;
        int currentLevel = this.level;
        int gained = 0;

        while (exp >= needed) {
            ++gained;
            ++currentLevel;
            byte multiplier = 0;
            int levelBaseExp = this.expForLevel(currentLevel);
            if (currentLevel > 0 && currentLevel <= 8) {
                multiplier = 20;
            } else if (currentLevel > 8 && currentLevel <= 18) {
                multiplier = 15;
            } else if (currentLevel > 18 && currentLevel <= 32) {
                multiplier = 10;
            } else if (currentLevel > 32 && currentLevel <= 52) {
                multiplier = 7;
            } else if (currentLevel > 52 && currentLevel <= 81) {
                multiplier = 4;
            } else {
                multiplier = 5;
            }

            exp -= needed;
            needed = multiplier * currentLevel * currentLevel + levelBaseExp;
        }

        return gained;
    }

    /**
     * Flat part of the next-level requirement, added to multiplier times level squared; its band
     * edges at 51 and 80 differ by one from setLevel's multiplier bands at 52 and 81.
     */
    private int expForLevel(int targetLevel) {
        int baseExp = 0;
        if (targetLevel <= 2) {
            baseExp = 50;
        } else if (targetLevel == 3) {
            baseExp = 100;
        } else if (targetLevel == 4) {
            baseExp = 200;
        } else if (targetLevel > 4 && targetLevel <= 18) {
            baseExp = 300;
        } else if (targetLevel > 18 && targetLevel <= 32) {
            baseExp = 500;
        } else if (targetLevel > 32 && targetLevel <= 51) {
            baseExp = 3000;
        } else if (targetLevel > 51 && targetLevel <= 80) {
            baseExp = 10000;
        } else {
            baseExp = 8000;
        }

        return baseExp;
    }

    /**
     * Each derived stat is its base value, plus the sum over filled slots, plus its bonus field.
     * Shield sums each item's range, while ammo takes flags from the last filled slot only. Crit,
     * dodge, shield and ammo are cast to byte, so totals above 127 wrap.
     */
    public void recalculateStats() {
        int sumMaxHp = 0;
        int sumMaxMp = 0;
        int sumCritChance = 0;
        int sumMinAttack = 0;
        int sumMaxAttack = 0;
        int sumDefense = 0;
        int sumDodgeChance = 0;
        int sumShield = 0;
        byte lastAmmo = 0;

        for (int slot = 0; slot < this.slots.length; ++slot) {
            if (this.slots[slot] != null) {
                sumMaxHp += this.slots[slot].maxHpBonus;
                sumMaxMp += this.slots[slot].maxMpBonus;
                sumCritChance += this.slots[slot].critBonus;
                sumMinAttack += this.slots[slot].minAttackBonus;
                sumMaxAttack += this.slots[slot].maxAttackBonus;
                sumDefense += this.slots[slot].defenseBonus;
                sumDodgeChance += this.slots[slot].dodgeBonus;
                sumShield += this.slots[slot].range;
                lastAmmo = this.slots[slot].flags;
            }
        }

        this.maxHp = this.baseMaxHp + sumMaxHp + this.bonusMaxHp;
        this.maxMp = this.baseMaxMp + sumMaxMp + this.bonusMaxMp;
        this.critChance = (byte) (this.baseCritChance + sumCritChance + this.bonusCritChance);
        this.minAttack = this.baseMinAttack + sumMinAttack + this.bonusAttack;
        this.maxAttack = this.baseMaxAttack + sumMaxAttack + this.bonusAttack;
        this.defense = this.baseDefense + sumDefense + this.bonusDefense;
        this.dodgeChance = (byte) (this.baseDodgeChance + sumDodgeChance + this.bonusDodgeChance);
        this.shield = (byte) (this.baseShield + sumShield);
        this.ammo = (byte) (this.baseAmmo + lastAmmo);
    }

    /**
     * Only the template's max hp and max mp bonuses are taken; current hp and mp are not raised.
     */
    public void addBonus(Bonus bonus) {
        this.bonusMaxHp += bonus.template.maxHpBonus;
        this.bonusMaxMp += bonus.template.maxMpBonus;
        this.recalculateStats();
    }

    /**
     * Every slot whose type equals the item's type receives the item, so the bag count drops once
     * per matching slot; an item already in such a slot goes back to the bag first. An item whose
     * type matches no slot leaves the stats unchanged.
     */
    public void equipItem(EquipItem equip) {
        for (int slot = 0; slot < this.slotTypes.length; ++slot) {
            if (this.slotTypes[slot] == equip.info.type) {
                if (this.slots[slot] != null) {
                    GameCanvas.bag.addEquipCount(this.slots[slot], 1);
                }

                this.slots[slot] = equip.info;
                GameCanvas.bag.addEquipCount(equip.info, -1);
            }
        }

        this.recalculateStats();
    }

    /**
     * Returns the slot's item to the bag count before emptying the slot.
     */
    public void takeOff(int slot) {
        GameCanvas.bag.addEquipCount(this.slots[slot], 1);
        this.slots[slot] = null;
        this.recalculateStats();
    }

    /**
     * Fills hp and mp to the derived maxima, which include equipment and bonuses, unlike the
     * refill in applyLevelGrowth.
     */
    public void restoreHpAndMp() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }
}
