package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero2 extends BattleUnit {
    public ActorDef profile;
    public ItemInfo[] items = new ItemInfo[5];
    public byte[] slotTypes = new byte[5];
    public int experience;
    public int nextLevelExp;
    public static int[] savedLevels = new int[]{0, 0, 0};
    public int level;
    public int posX;
    public int baseX;
    public int targetX;
    public int posY;
    public int baseY;
    public int targetY;
    public int baseAttack;
    public int attack;
    public int baseDefense;
    public int defense;
    public int baseSpeed;
    public int speed;
    public byte baseMana;
    public byte mana;
    public byte baseStamina;
    public byte stamina;
    public byte baseShield;
    public byte shield;
    public byte baseAmmo;
    public byte ammo;
    public int bonusAttack;
    public int bonusSpeed;
    public int bonusX;
    public int bonusY;
    public int bonusMana;
    public int bonusStamina;
    public boolean visible;
    boolean highlighted;
    static final int[] bobOffsetX = new int[]{3, 2, 1, 0, -1, -2, -3, -2, -1, 0, 1, 2};
    static final int[] bobOffsetY = new int[]{0, -2, -3, -4, -3, -2, 0, 2, 3, 4, 3, 2};
    int animFrame;
    int animTarget;
    public boolean effectPlaying;
    int effectIndex;
    public byte phase;
    public int counter;
    public Vector itemList = new Vector();
    public Vector addedItems = new Vector();
    public static int[][] levelItems = new int[3][];
    public int score;
    public byte commandIndex;
    public int skillIndex;
    public int itemIndex;

    public Hero2() {
        this.setLevel(1);
        this.side = 0;
    }

    public Hero2(ActorDef actorDef) {
        this.side = 0;
        this.profile = actorDef;
        if (savedLevels[this.profile.id] == 0) {
            savedLevels[this.profile.id] = 1;
        }

        this.loadFromProfile();
        this.setLevel(savedLevels[this.profile.id]);
        this.applyBonuses();
        this.loadLevelItems();
        if (levelItems[this.profile.id] != null) {
            for (int index = 0; index < levelItems[this.profile.id].length; ++index) {
                SkillDef skill = GameCanvas.findShopTemplate(levelItems[this.profile.id][index]);
                this.addItem(skill);
            }
        }

    }

    public void loadFromProfile() {
        this.unitId = this.profile.id;
        this.profileId = this.profile.id;
        this.slotTypes[0] = this.profile.weaponType;
        this.slotTypes[1] = this.profile.armorType;
        this.slotTypes[2] = 7;
        this.slotTypes[3] = 5;
        this.slotTypes[4] = 6;
        this.level = 1;
        this.posX = this.profile.spawnX;
        this.baseX = this.profile.spawnX;
        this.posY = this.profile.spawnY;
        this.baseY = this.profile.spawnY;
        this.baseAttack = this.profile.attack;
        this.baseDefense = this.profile.defense;
        this.baseSpeed = this.profile.speed;
        this.recalculateStats();
        this.loaded = true;
    }

    public void applyBonuses() {
        this.attack += this.bonusAttack;
        this.defense += this.bonusAttack;
        this.speed += this.bonusSpeed;
        this.targetX += this.bonusX;
        this.targetY += this.bonusY;
        this.stamina = (byte) (this.stamina + this.bonusStamina);
        this.mana = (byte) (this.mana + this.bonusMana);
    }

    public void reload() {
        this.loadAppearance(this.profile.actionFile, this.profile.actionNames);
        this.rebuildSprite();
    }

    public void loadLevelItems() {
        this.addedItems.removeAllElements();

        for (int row = 0; row < this.profile.levelItemIds.length; ++row) {
            // first entry of each row is the level required, the rest are item ids
            if (this.profile.levelItemIds[row][0] <= this.level) {
                for (int col = 1; col < this.profile.levelItemIds[row].length; ++col) {
                    SkillDef skill = GameCanvas.findShopTemplate(this.profile.levelItemIds[row][col]);
                    this.addItem(skill);
                }
            }
        }

    }

    public boolean addItem(SkillDef skill) {
        for (int index = 0; index < this.itemList.size(); ++index) {
            SkillDef existing = (SkillDef) this.itemList.elementAt(index);
            if (existing.id == skill.id) {
                return false;
            }
        }

        this.itemList.addElement(skill);
        this.addedItems.addElement(skill);
        return true;
    }

    public SkillDef removeItem(SkillDef skill) {
        for (int index = 0; index < this.itemList.size(); ++index) {
            SkillDef existing = (SkillDef) this.itemList.elementAt(index);
            if (existing.id == skill.id) {
                this.itemList.removeElementAt(index);
                return existing;
            }
        }

        return null;
    }

    public void setDirection(byte newDirection) {
        if (newDirection < 0) {
            return;
        }
        this.direction = newDirection;
        this.updateAnimTarget(false);
    }

    public void setVisible(boolean newVisible) {
        if (!this.visible && newVisible) {
            this.updateAnimTarget(true);
        }

        this.visible = newVisible;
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

    public void updateBob() {
        this.stepAnimation();
        if (this.animFrame != this.animTarget) {
            ++this.animFrame;
            this.animFrame %= bobOffsetX.length;
        }

        if (this.animFrame < 6) {
            this.highlighted = false;
        } else {
            this.highlighted = true;
        }

    }

    public void drawBob(Graphics g, int x, int y) {
        if (!this.visible) {
            return;
        }
        int offsetX = bobOffsetX[this.animFrame] * 7;
        int offsetY = bobOffsetY[this.animFrame] * 2 + Draw.bobTable[(Draw.frameCounter >> 1) % Draw.bobTable.length];
        Draw.drawImage(g, GameCanvas.swordImage, x + offsetX, y - GameCanvas.swordImage.getHeight() + offsetY, 0);
    }

    public void drawBobIfIdle(Graphics g, int x, int y) {
        if (this.hidden) {
            return;
        }
        if (!this.highlighted) {
            this.drawBob(g, x, y);
        }

    }

    public void drawEffects(Graphics g, int x, int y) {
        if (this.hidden) {
            return;
        }
        if (this.highlighted) {
            this.drawBob(g, x, y);
        }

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

    public void setLevel(int newLevel) {
        int oldLevel = this.level;
        this.level = newLevel;
        int remainingExp;
        int unused;
        if (this.level == 1) {
            this.experience = 0;
            this.nextLevelExp = 20 * this.level * this.level + 50;
        } else {
            for (int step = 1; step <= this.level - oldLevel; ++step) {
                int reachedLevel = oldLevel + step;
                byte multiplier = 0;
                int levelBaseExp = this.expForLevel(reachedLevel);
                AdvancePosition(reachedLevel);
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

                remainingExp = this.experience - this.nextLevelExp;
                unused = 0;
                this.experience = remainingExp;
                this.nextLevelExp = multiplier * reachedLevel * reachedLevel + levelBaseExp;
            }
        }

        this.experience = this.experience > 0 ? this.experience : 0;
        this.recalculateStats();
    }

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

    public void addExperience(int amount) {
        this.experience += amount;
    }

    public void AdvancePosition(int reachedLevel) {
        this.posX = this.baseX += reachedLevel + this.profile.growthX - reachedLevel / 2;
        this.posY = this.baseY += reachedLevel + this.profile.growthY - reachedLevel / 2;
        int attackGain = 1 + reachedLevel / this.profile.attackGrowth;
        this.baseAttack += attackGain;
        this.baseDefense += attackGain;
        int speedGain = 1 + reachedLevel / this.profile.speedGrowth;
        this.baseSpeed += speedGain;
    }

    public boolean canLevelUp() {
        if (this.experience >= this.nextLevelExp) {
            return true;
        }
        return false;
    }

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
            int unused;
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

            int remainingExp = exp - needed;
            unused = 0;
            exp = remainingExp;
            needed = multiplier * currentLevel * currentLevel + levelBaseExp;
        }

        return gained;
    }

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

    public void recalculateStats() {
        int sumX = 0;
        int sumY = 0;
        int sumStamina = 0;
        int sumAttack = 0;
        int sumDefense = 0;
        int sumSpeed = 0;
        int sumMana = 0;
        int sumShield = 0;
        byte lastAmmo = 0;

        for (int slot = 0; slot < this.items.length; ++slot) {
            if (this.items[slot] != null) {
                sumX += this.items[slot].speed;
                sumY += this.items[slot].weight;
                sumStamina += this.items[slot].target;
                sumAttack += this.items[slot].defense;
                sumDefense += this.items[slot].hp;
                sumSpeed += this.items[slot].mp;
                sumMana += this.items[slot].element;
                sumShield += this.items[slot].range;
                lastAmmo = this.items[slot].flags;
            }
        }

        this.targetX = this.baseX + sumX + this.bonusX;
        this.targetY = this.baseY + sumY + this.bonusY;
        this.stamina = (byte) (this.baseStamina + sumStamina + this.bonusStamina);
        this.attack = this.baseAttack + sumAttack + this.bonusAttack;
        this.defense = this.baseDefense + sumDefense + this.bonusAttack;
        this.speed = this.baseSpeed + sumSpeed + this.bonusSpeed;
        this.mana = (byte) (this.baseMana + sumMana + this.bonusMana);
        this.shield = (byte) (this.baseShield + sumShield);
        this.ammo = (byte) (this.baseAmmo + lastAmmo);
    }

    public void addBonus(Bonus bonus) {
        this.bonusX += bonus.template.maxHpBonus;
        this.bonusY += bonus.template.maxMpBonus;
        this.recalculateStats();
    }

    public void equipItem(EquipItem equip) {
        for (int slot = 0; slot < this.slotTypes.length; ++slot) {
            if (this.slotTypes[slot] == equip.info.type) {
                if (this.items[slot] != null) {
                    GameCanvas.bag.addItemCount(this.items[slot], 1);
                }

                this.items[slot] = equip.info;
                GameCanvas.bag.addItemCount(equip.info, -1);
            }
        }

        this.recalculateStats();
    }

    public void takeOff(int slot) {
        GameCanvas.bag.addItemCount(this.items[slot], 1);
        this.items[slot] = null;
        this.recalculateStats();
    }

    public void syncPosition() {
        this.posX = this.targetX;
        this.posY = this.targetY;
    }
}
