package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Combatant {
   public byte kind;
   SkillDef owner;
   public byte state;
   public ActionFile action;
   public FrameSequence actionData;
   public Frame frameData;
   public int stateIndex;
   public int frameIndex;
   public int frameTick;
   boolean dying;
   boolean active;
   public byte facing;
   public int velX;
   public int velY;
   public int posX;
   public int posY;
   Fighter target;
   Fighter[] enemies;

   public void update() {
      if (this.dying) {
         this.posX -= this.velX;
         this.posY -= this.velY;
         switch(this.state) {
            case 12:
               if (this.facing == 1) {
                  if (this.posX < this.enemies[0].posX + (this.enemies[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.actionData.frameCount) {
                     this.setState((byte)13);
                  }
               } else {
                  if (this.posX > this.enemies[0].posX - (this.enemies[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.actionData.frameCount) {
                     this.setState((byte)13);
                  }
               }
               break;
            case 13:
               if (this.facing == 1) {
                  if (this.posX < this.enemies[0].posX + (this.enemies[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.actionData.frameCount) {
                     this.setState((byte)14);
                  }
               } else {
                  if (this.posX > this.enemies[0].posX - (this.enemies[0].width >> 1)) {
                     this.setState((byte)14);
                  }

                  if (this.frameTick >= this.actionData.frameCount) {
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

   public void init(SkillDef s, Fighter attacker, Fighter[] targets) {
      this.target = attacker;
      this.owner = s;
      this.kind = this.owner.kind;
      this.active = true;
      this.enemies = targets;
      this.initFrom(this.owner);
      this.setState((byte)0);
   }

   public void startChase(Fighter attacker, Fighter target) {
      this.dying = true;
      this.active = true;
      this.action = attacker.actions;
      this.actionData = attacker.currentSequence;
      this.frameData = attacker.currentFrame;
      this.facing = attacker.facing;
      this.target = attacker;
      this.enemies = new Fighter[1];
      this.enemies[0] = target;
      this.posX = attacker.posX;
      this.posY = attacker.posY;
      this.setState((byte)12);
      this.aimAt(target);
   }

   public void reset() {
      this.target.targeted = true;
      this.target.dead = true;
      this.dying = false;
      this.active = false;
      this.action = null;
      this.actionData = null;
      this.frameData = null;
      this.target = null;
      this.posX = 0;
      this.posY = 0;
      this.velX = 0;
      this.velY = 0;
   }

   public void tick() {
      this.advanceFrame();
   }

   void draw(Graphics g) {
      if (this.dying) {
         this.action.drawPart(g, this.frameData, this.posX, this.posY, false);
      } else {
         int i;
         switch(this.kind) {
            case 0:
            case 1:
               for(i = 0; i < this.enemies.length; ++i) {
                  if (!this.enemies[i].isDead()) {
                     this.action.drawPart(g, this.frameData, this.enemies[i].spawnX, this.enemies[i].spawnY, false);
                  }
               }
               break;
            case 2:
            case 7:
               this.action.drawPart(g, this.frameData, 120, 160, false);
               break;
            case 3:
            case 4:
               for(i = 0; i < this.enemies.length; ++i) {
                  this.action.drawPart(g, this.frameData, this.enemies[i].spawnX, this.enemies[i].spawnY, false);
               }
         }
      }

   }

   public void loadFrame() {
      this.stateIndex = this.state;
      this.actionData = this.action.sequences[this.stateIndex];
      this.frameData = this.action.parts[this.actionData.frameIds[this.frameTick]];
      this.frameIndex = this.frameTick;
   }

   public void advanceFrame() {
      if (this.frameTick >= this.actionData.frameCount) {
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
      if (this.actionData == null) {
         return false;
      } else {
         return this.actionData.activeFlags[this.frameIndex] ? true : false;
      }
   }

   public void attack() {
      if (this.dying) {
         if (this.isFrameActive()) {
            this.target.attack(this.enemies[0]);
         }
      } else {
         for(int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].isDead() && this.isFrameActive()) {
               this.enemies[i].setAction((byte)2);
               this.applyDamage(this.target, this.enemies[i]);
            }
         }
      }

   }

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

      damage = this.owner.damagePercent * damage / 100;
      if (target.overrideHp != 0) {
         damage = target.overrideHp;
      }

      if (attacker.effect5Max > 0) {
         damage = 2 * damage;
      }

      if (target.effect6Max > 0) {
         damage /= 2;
      }

      if (this.rollHit()) {
         if (this.owner.poisonFlag == 1) {
            target.setEffect(1, this.owner.turns);
         } else if (this.owner.stunFlag == 1) {
            target.setEffect(2, this.owner.turns);
         }
      }

      if (this.owner.kind != 7) {
         target.showDamage(damage);
         target.pendingDamage += damage;
      }

   }

   public boolean rollHit() {
      if (this.owner.chancePercent == 0) {
         return false;
      } else {
         return Draw.randomInt(0, 100) <= this.owner.chancePercent ? true : false;
      }
   }

   public void loadAction(String actionName, String[] imageNames) {
      Image[] images = new Image[imageNames.length];

      try {
         for(int i = 0; i < imageNames.length; ++i) {
            images[i] = Draw.loadImage("/action/" + imageNames[i] + GameCanvas.imageExt);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.action = ActionFile.loadFromPath("/action/" + actionName + ".a2", images);
      this.actionData = this.action.sequences[0];
   }

   public void initFrom(SkillDef d) {
      this.loadAction(d.actionFile, d.actionNames);
   }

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
