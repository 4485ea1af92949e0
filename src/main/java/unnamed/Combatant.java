/*
 * Runs one attack effect from start to finish. init plays a skill's own animation over the
 * targets, while startChase borrows the attacker's animation and moves it toward one target as a
 * projectile. The caller drives it with tick to step frames, update to move a projectile and
 * switch its state, attack to apply hits while the shown step is flagged active, and draw. state
 * doubles as the sequence index into actions; running past a sequence's last step calls reset,
 * which marks the attacker and clears the effect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Combatant {
   public byte kind;
   SkillDef skill;
   public byte state;
   public ActionFile actions;
   public FrameSequence currentSequence;
   public Frame currentFrame;
   public int stateIndex;
   public int frameIndex;
   public int frameTick;
   boolean projectile;
   boolean active;
   public byte facing;
   public int velX;
   public int velY;
   public int posX;
   public int posY;
   Fighter attacker;
   Fighter[] targets;

   /**
    * A projectile moves by subtracting its velocity, since aimAt points it from target to self.
    * States 12 and 13 jump to 14 once x crosses target.posX plus (facing 1) or minus half the
    * target's width; otherwise 12 moves to 13 and 13 to 14 when their steps run out.
    */
   public void update() {
      if (this.projectile) {
         this.posX -= this.velX;
         this.posY -= this.velY;
         switch(this.state) {
            case 12:
               if (this.facing == 1) {
                  if (this.posX < this.targets[0].posX + (this.targets[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.currentSequence.frameCount) {
                     this.setState((byte)13);
                  }
               } else {
                  if (this.posX > this.targets[0].posX - (this.targets[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.currentSequence.frameCount) {
                     this.setState((byte)13);
                  }
               }
               break;
            case 13:
               if (this.facing == 1) {
                  if (this.posX < this.targets[0].posX + (this.targets[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.currentSequence.frameCount) {
                     this.setState((byte)14);
                  }
               } else {
                  if (this.posX > this.targets[0].posX - (this.targets[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.currentSequence.frameCount) {
                     this.setState((byte)14);
                  }
               }
               break;
            case 14:
               this.velX = 0;
               this.velY = 0;
         }
      }

   }

   /**
    * skill must be stored before kind and initFrom read it, and actions must be loaded before
    * setState(0), because loadFrame indexes actions.sequences.
    */
   public void init(SkillDef skill, Fighter attacker, Fighter[] targets) {
      this.attacker = attacker;
      this.skill = skill;
      this.kind = this.skill.kind;
      this.active = true;
      this.targets = targets;
      this.initFrom(this.skill);
      this.setState((byte)0);
   }

   /**
    * Shares the attacker's ActionFile; the copied sequence and frame are replaced at once by
    * setState(12). aimAt runs after the position copy because it measures from posX and posY.
    */
   public void startChase(Fighter attacker, Fighter target) {
      this.projectile = true;
      this.active = true;
      this.actions = attacker.actions;
      this.currentSequence = attacker.currentSequence;
      this.currentFrame = attacker.currentFrame;
      this.facing = attacker.facing;
      this.attacker = attacker;
      this.targets = new Fighter[1];
      this.targets[0] = target;
      this.posX = attacker.posX;
      this.posY = attacker.posY;
      this.setState((byte)12);
      this.aimAt(target);
   }

   /**
    * Flags the attacker before dropping the reference; targets, skill, state and frameTick keep
    * their values.
    */
   public void reset() {
      this.attacker.targeted = true;
      this.attacker.acted = true;
      this.projectile = false;
      this.active = false;
      this.actions = null;
      this.currentSequence = null;
      this.currentFrame = null;
      this.attacker = null;
      this.posX = 0;
      this.posY = 0;
      this.velX = 0;
      this.velY = 0;
   }

   public void tick() {
      this.advanceFrame();
   }

   /**
    * A projectile draws at its own position; otherwise kinds 0 and 1 draw at each living target's
    * spawn point, 2 and 7 at the fixed point 120,160, 3 and 4 at every target's spawn point, and
    * other kinds draw nothing.
    */
   void draw(Graphics g) {
      if (this.projectile) {
         this.actions.drawFrame(g, this.currentFrame, this.posX, this.posY, false);
      } else {
         int i;
         switch(this.kind) {
            case 0:
            case 1:
               for(i = 0; i < this.targets.length; ++i) {
                  if (!this.targets[i].isDead()) {
                     this.actions.drawFrame(g, this.currentFrame, this.targets[i].spawnX, this.targets[i].spawnY, false);
                  }
               }
               break;
            case 2:
            case 7:
               this.actions.drawFrame(g, this.currentFrame, 120, 160, false);
               break;
            case 3:
            case 4:
               for(i = 0; i < this.targets.length; ++i) {
                  this.actions.drawFrame(g, this.currentFrame, this.targets[i].spawnX, this.targets[i].spawnY, false);
               }
         }
      }

   }

   public void loadFrame() {
      this.stateIndex = this.state;
      this.currentSequence = this.actions.sequences[this.stateIndex];
      this.currentFrame = this.actions.frames[this.currentSequence.frameIds[this.frameTick]];
      this.frameIndex = this.frameTick;
   }

   /**
    * Loads step frameTick and then counts up, so the step set by setState is loaded again on the
    * first tick. With 3 steps, ticks show 0, 1 and 2, and the fourth tick calls reset.
    */
   public void advanceFrame() {
      if (this.frameTick >= this.currentSequence.frameCount) {
         this.reset();
      } else {
         this.loadFrame();
      }

      ++this.frameTick;
   }

   public void setState(byte s) {
      this.frameTick = 0;
      this.state = s;
      this.loadFrame();
   }

   public boolean isFrameActive() {
      if (this.currentSequence == null) {
         return false;
      } else {
         return this.currentSequence.activeFlags[this.frameIndex] ? true : false;
      }
   }

   /**
    * Non-projectile hits reach every living target on each call made while the shown step is
    * active: setAction(2), then damage. A projectile hands its single target to attacker.attack
    * instead.
    */
   public void attack() {
      if (this.projectile) {
         if (this.isFrameActive()) {
            this.attacker.attack(this.targets[0]);
         }
      } else {
         for(int i = 0; i < this.targets.length; ++i) {
            if (!this.targets[i].isDead() && this.isFrameActive()) {
               this.targets[i].setAction((byte)2);
               this.applyDamage(this.attacker, this.targets[i]);
            }
         }
      }

   }

   /**
    * Example: rolls 12 and 18, level 3, multiplier 2, defense 5 give (12/3 + 18) * 2 - 5 = 39;
    * damagePercent 150 makes 5850/100 = 58; an attack buff doubles it to 116 and a target defense
    * buff halves it back to 58. The floor of 1 comes before the percentage, so 1 at 50 percent
    * becomes 0, and fixedDamage replaces the scaled value while buffs still apply.
    */
   public void applyDamage(Fighter attacker, Fighter target) {
      int roll1 = 0;
      int roll2 = 0;
      int damage = 0;
      roll1 = Draw.randomInt(attacker.minAttack, attacker.maxAttack);
      roll2 = Draw.randomInt(attacker.minAttack, attacker.maxAttack);
      damage = (roll1 / attacker.level + roll2) * attacker.attackMultiplier - target.defense;
      if (damage > 1) {
         damage = damage;
      } else {
         damage = 1;
      }

      damage = this.skill.damagePercent * damage / 100;
      if (target.fixedDamage != 0) {
         damage = target.fixedDamage;
      }

      if (attacker.attackBuffTurns > 0) {
         damage = 2 * damage;
      }

      if (target.defenseBuffTurns > 0) {
         damage /= 2;
      }

      // The effect roll happens for every kind; poison is checked first, so a skill with both
      // flags only poisons.
      if (this.rollHit()) {
         if (this.skill.poisonFlag == 1) {
            target.setEffect(1, this.skill.turns);
         } else if (this.skill.stunFlag == 1) {
            target.setEffect(2, this.skill.turns);
         }
      }

      // Kind 7 shows and adds no damage, though the target was still set to action 2.
      if (this.skill.kind != 7) {
         target.showDamage(damage);
         target.pendingDamage += damage;
      }

   }

   public boolean rollHit() {
      if (this.skill.chancePercent == 0) {
         return false;
      } else {
         return Draw.randomInt(0, 100) <= this.skill.chancePercent ? true : false;
      }
   }

   /**
    * Images load from /action/ plus name plus GameCanvas.imageExt; the loop sits inside the try,
    * so the first failure leaves that entry and later ones null while the .a2 file still loads.
    */
   public void loadAction(String actionName, String[] imageNames) {
      Image[] images = new Image[imageNames.length];

      try {
         for(int i = 0; i < imageNames.length; ++i) {
            images[i] = Draw.loadImage("/action/" + imageNames[i] + GameCanvas.imageExt);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.actions = ActionFile.loadFromPath("/action/" + actionName + ".a2", images);
      this.currentSequence = this.actions.sequences[0];
   }

   public void initFrom(SkillDef skill) {
      this.loadAction(skill.actionFile, skill.actionNames);
   }

   /**
    * Example: self at (100,0), target at (40,80): dist 100, direction (614, -819), velocity
    * (15*614 >> 10, 15*-819 >> 10) = (8, -12); update subtracts it, moving toward the target.
    * Equal positions leave velocity 0.
    */
   public void aimAt(Fighter target) {
      int sqr = (this.posX - target.posX) * (this.posX - target.posX) + (this.posY - target.posY) * (this.posY - target.posY);
      int[] xy = new int[2];
      int dist = Draw.isqrt(sqr);
      // direction as a unit vector in 1/1024 fixed point
      if (dist != 0) {
         xy[0] = (this.posX - target.posX << 10) / dist;
         xy[1] = (this.posY - target.posY << 10) / dist;
      }

      int speedX = 15;
      int speedY = 15;
      this.velX = speedX * xy[0] >> 10;
      this.velY = speedY * xy[1] >> 10;
   }
}
