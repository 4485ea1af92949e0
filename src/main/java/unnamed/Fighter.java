/*
 * Models one battle participant: its stats, action animation, screen position, status-effect
 * timers and floating damage numbers. The constructor takes stats from card.enemy, loads the
 * action file, copies the base stats and then adds growth for a level rolled near baseLevel. tick
 * moves the action animation on by one frame, tickEffects moves the status overlays, and draw and
 * drawPopups paint both. attack fills the target's pendingDamage and hitCount; the target either
 * dodges or turns the total into popups through flushDamage. Action files, images and overlay
 * sequences are shared with other fighters through the static BattleScene.imageCache and
 * BattleScene.statusEffects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗参与者，封装角色的数值属性、动画状态、坐标、状态效果和浮动伤害数字。
 */
public class Fighter {
  /**
   * When true, draw writes the level and hp above the fighter.
   */
  public static boolean showDebug = false;

  // ===================== 基础状态 =====================
  public byte team;
  public byte stance;
  public byte slot;
  public byte enemyTargetIndex;
  public byte allyTargetIndex;
  boolean targeted;
  boolean acted;
  boolean noLevelScale;
  /**
   * attack first zeroes this on the target and then adds the hit's total. flushDamage splits it
   * over hitCount popups but does not clear it, and hp is not changed on that path.
   */
  public int pendingDamage;
  /**
   * attack sets this to 3 on a critical hit and to 1 otherwise. flushDamage counts it down to 0.
   */
  public int hitCount;
  /**
   * When non-zero, attack uses this value as the damage in place of the formula, before the buff
   * doubling and halving.
   */
  public int fixedDamage;
  boolean busy;
  /**
   * When true, tickStun and tickAttackBuff do nothing. restoreFully clears it.
   */
  boolean defeated;
  Card     card;
  public byte commandState;

  // ===================== 效果计时器 =====================
  public int hitAnimLength, hitAnimFrame;
  /**
   * effect1Tick grows in tickEffects while effect1Max is positive.
   */
  public int effect1Max, effect1Tick;
  public int evadeAnimLength, evadeAnimFrame;
  public int poisonTurns, poisonAnimFrame;
  public int poisonAnimLength, stunTurns, stunAnimFrame, stunAnimLength;
  public int attackBuffTurns, attackBuffAnimFrame, attackBuffAnimLength;
  public int defenseBuffTurns, defenseBuffAnimFrame, defenseBuffAnimLength;
  public int itemAnimLength, itemAnimFrame;

  // ===================== 渲染状态 =====================
  boolean visible;
  /**
   * Taken from facing inside setEffect and passed to the overlay drawing. It changes only when
   * setEffect runs.
   */
  public boolean mirrored;
  /**
   * The last type given to setEffect. 0 is hit, 1 poison, 2 stun, 3 evade, 4 item, 5 attack buff
   * and 6 defense buff; each type picks the statusEffects sequence with the same index.
   */
  public byte effectKind;

  // ===================== 弹出伤害数组（最多 50 条） =====================
  public int popupMode;
  /**
   * Parallel arrays, one index per popup. A slot is live while its popupLife is above 0.
   */
  public int[] popupLife   = new int[50];
  public int[] popupSpeedX = new int[50];
  public int[] popupSpeedY = new int[50];
  public int[] popupX      = new int[50];
  public int[] popupY      = new int[50];
  public int[] popupGravity = new int[50];
  public int[] popupValues  = new int[50];
  /**
   * The next slot addPopup writes. It stops at 49, so once the arrays are full each new popup
   * overwrites slot 49. updatePopups sets it back to 0 when the newest popup has expired.
   */
  public int popupCount;

  // ===================== 动画状态 =====================
  /** 角色配置数据 */
  ItemData config;
  /** 当前目标 */
  Fighter target;
  /** 动画资源对象 */
  public ActionFile actions;
  /** 当前播放的动画序列 */
  public FrameSequence currentSequence;
  /** 当前动画帧数据 */
  public Frame currentFrame;
  /** 当前播放的序列索引 */
  public int sequenceIndex;
  /** 当前播放的帧索引 */
  public int frameIndex;
  /** 上一帧索引 */
  public int lastFrame;
  /** 为 true 时动画播完后停在最后一帧 */
  public boolean holdLastFrame;

  // ===================== 坐标系统 =====================
  /** 初始生成点 X */
  public int spawnX;
  /** 初始生成点 Y */
  public int spawnY;
  /** X 轴偏移 */
  public int offsetX;
  /** Y 轴偏移 */
  public int offsetY;
  /** 当前屏幕 X 坐标 */
  public int posX;
  /** 当前屏幕 Y 坐标 */
  public int posY;
  /** 动画宽度 */
  public int width;
  /** 动画高度 */
  public int height;

  // ===================== 行为与属性 =====================
  public byte action;
  /**
   * 0 and 1 pick the side in followTarget, the drift direction in updatePopups, and mirrored in
   * setEffect.
   */
  public byte facing;
  /**
   * Added to action * 2 in updateSequence, so each action owns two consecutive sequences.
   */
  public byte variant;
  public byte comboStep;

  // ===================== 数值属性 =====================
  public int level;
  public int hp;
  public int maxHp;
  public int mp;
  public int maxMp;
  public int minAttack;
  public int maxAttack;
  public int defense;
  /**
   * A percentage compared with Draw.randomInt(0, 100) in rollDodge. critChance works the same way
   * in rollCrit.
   */
  public byte dodgeChance;
  public byte critChance;
  public byte counterChance;
  public byte stunChance;
  /**
   * Multiplies the raw attack sum in attack before the target's defense is subtracted.
   */
  public byte attackMultiplier;

  // ===================== 构造 =====================
  public Fighter() {
  }

  /**
   * 创建一个战斗参与者。
   *
   * @param card   所属卡片配置
   * @param x      生成点 X 坐标
   * @param y      生成点 Y 坐标
   * @param baseLevel 基准等级（实际等级为 baseLevel ± 1）
   */
  public Fighter(final Card card, final int x, final int y, final int baseLevel) {
    this.card = card;
    this.config = card.enemy;
    this.stance = this.config.stance;
    this.team = 1;
    this.acted = false;
    this.busy = false;
    this.visible = true;
    // Must be set before applyLevel, which reads it to decide whether to scale.
    this.noLevelScale = this.config.noLevelScale;
    this.defeated = false;
    // loadConfig, initStats and applyLevel run in this order because applyLevel adds growth on top
    // of the base values that initStats copies. Calling initStats later would wipe the level
    // growth.
    this.loadConfig();
    this.initStats();
    this.applyLevel(baseLevel);
    // posX/posY start at the spawn point, which is where resetPosition returns the fighter.
    this.spawnX = x;
    this.posX = x;
    this.spawnY = y;
    this.posY = y;
  }

  /**
   * 从 ItemData 配置初始化基础属性（攻防血 + 各种机率）。
   */
  void initStats() {
    // --- 基础攻防 ---
    this.minAttack = this.config.minAttack;
    this.maxAttack = this.config.maxAttack;
    this.defense   = this.config.defense;
    this.hp        = this.config.hp;
    // maxHp starts at the base hp, and applyLevel raises both together.
    this.maxHp     = this.config.hp;
    this.fixedDamage = 0;
    // --- 各种随机概率 ---
    this.dodgeChance    = this.config.dodgeChance;
    this.critChance   = this.config.critChance;
    this.counterChance = this.config.rarity;
    this.stunChance    = this.config.elem;
    this.attackMultiplier = this.config.attackMultiplier;
    // --- 默认值 ---
    this.comboStep = 0;
    this.variant   = 0;
    this.facing    = 0;
  }

  /**
   * 按等级缩放属性：每级累加一次血量、攻击和防御的成长值。
   *
   * @param baseLevel 基准等级
   */
  public void applyLevel(final int baseLevel) {
    if (!this.noLevelScale) {
      // The level is drawn at random from around baseLevel, so two fighters from the same card can
      // differ in strength.
      this.level = Draw.randomInt(baseLevel - 1, baseLevel + 1);
      // Clamped to 1 so that a roll of 0 or below still applies one growth step.
      this.level = this.level > 1 ? this.level : 1;
      // One growth step per level. Example: hp 100, hpGrowth 10 and level 3 give hp = maxHp = 130,
      // and attack and defense grow three times the same way.
      for (int i = 0; i < this.level; ++i) {
        this.hp += this.config.hpGrowth;
        this.maxHp = this.hp;
        this.minAttack += this.config.attackGrowth;
        this.maxAttack += this.config.attackGrowth;
        this.defense += this.config.defenseGrowth;
      }
    } else {
      // Unscaled fighters keep their base stats exactly.
      this.level = 1;
    }
  }

  /** 将血量、防御和 fixedDamage 设为 9999。*/
  public void setInvincible(final boolean invincible) {
    // Passing false changes nothing; stats are not restored. While fixedDamage is 9999, every
    // attack on this fighter deals 9999 before buffs.
    if (invincible) {
      this.hp = 9999;
      this.defense = 9999;
      this.fixedDamage = 9999;
    }
  }
  // ==================== 行为方法 ====================
  /** 恢复满血，清除持续效果。 */
  public void restoreFully() {
          this.hp = this.maxHp;
          this.mp = this.maxMp;
          this.defeated = false;
          this.visible = true;
          // Resets to action 0 at frame 0. clearEffects removes the turn effects, but the hit,
          // evade and item overlays keep playing.
          this.setAction((byte) 0);
          this.clearEffects();
  }

  public void tick() {
    this.advanceFrame();
  }

  void draw(final Graphics g) {
    if (this.visible) {
      // The sprite is drawn at posX - width/2, so posX is its horizontal centre; the y anchor is
      // shifted by height/2.
      this.actions.drawFrame(g, this.currentFrame, this.posX - (this.width >> 1), this.posY + (this.height >> 1), false);
      // No overlays are drawn while dead or during actions 4 and 1.
      if (!this.isDead() && this.action != 4 && this.action != 1) {
        this.drawEffects(g);
      }
      // Only team 1 gets a health bar, and the constructor sets team 1.
      if (this.team == 1) {
        Display2.resetClip(g);
        g.setColor(0);
        g.drawRect(this.posX - (this.width >> 1) + 10, this.posY + (this.height >> 1) - 50, 35, 3);
        g.setColor(16559105);
        // Bar width is hp scaled to 34 pixels. Example: hp 5 of maxHp 200 gives 0, which is raised
        // to 1, so a living fighter never shows an empty bar.
        int bw = 34 * this.hp / this.maxHp;
        if (bw <= 0 && this.hp != 0) {
          bw = 1;
        }
        // Two one-pixel rows in two colours make up the bar's fill inside its outline.
        g.fillRect(this.posX - (this.width >> 1) + 1 + 10, this.posY + (this.height >> 1) - 49, bw, 1);
        g.setColor(15555585);
        g.fillRect(this.posX - (this.width >> 1) + 1 + 10, this.posY + (this.height >> 1) - 48, bw, 1);
      }
      if (Fighter.showDebug) {
        // The clip is opened to a 240x320 area so the debug text is not cut off by the sprite
        // clip.
        g.setClip(0, 0, 240, 320);
        Draw.drawString(g, "等级:" + this.level, this.posX - (this.width >> 1), this.posY + (this.height >> 1) - 70, 16777215, 0);
        Draw.drawString(g, "气血:" + this.hp, this.posX - (this.width >> 1), this.posY + (this.height >> 1) - 60, 16777215, 0);
      }
    }
  }

  // ==================== 动画控制 ====================
  public void updateSequence() {
    // Example: action 3 with variant 1 picks sequence 7.
    this.sequenceIndex = (this.action << 1) + this.variant;
    this.currentSequence = this.actions.sequences[this.sequenceIndex];
    // frameIndex must be below frameCount here, which advanceFrame makes sure of by calling
    // restartSequence first.
    this.currentFrame = this.actions.frames[this.currentSequence.frameIds[this.frameIndex]];
    // Records the frame just shown. isHitFrame and hasHitFlag read this because frameIndex has
    // already moved on.
    this.lastFrame = this.frameIndex;
  }

  public void restartSequence() {
    if (!this.holdLastFrame) {
      this.frameIndex = 0;
      // Every action except 3 falls back to action 0 at the end of its sequence, so an attack or
      // hit reaction returns to action 0. Action 3 instead replays from frame 0 unless held.
      if (this.action != 3) {
        this.setAction((byte) 0);
      }
      this.updateSequence();
    } else {
      // Holding keeps currentFrame on the last frame shown. Example: with frameCount 5, frameIndex
      // 5 becomes 4, advanceFrame then raises it back to 5, and the next tick holds again.
      this.frameIndex = this.currentSequence.frameCount - 1;
    }
  }

  public void advanceFrame() {
    // After the last frame is shown, frameIndex equals frameCount, so the next call restarts or
    // holds instead of reading past the end.
    if (this.frameIndex >= this.currentSequence.frameCount) {
      this.restartSequence();
    } else {
      this.updateSequence();
    }
    this.frameIndex++;
  }

  public void setAction(final byte action) {
    // updateSequence shows frame 0 at once. The next advanceFrame shows frame 0 again before
    // moving on.
    this.frameIndex = 0;
    this.action = action;
    this.updateSequence();
  }

  public boolean isHitFrame() {
    // Guards the call made before any action file is loaded.
    if (this.currentSequence == null) {
      return false;
    }
    // A hit lands only during action 4, on a frame whose hitFlags entry is set.
    if (this.action == 4 && this.currentSequence.hitFlags[this.lastFrame]) {
      return true;
    }
    return false;
  }
  public void attack(final Fighter target) {
          // Zeroed so damage left from an earlier attack is not added to this one.
          target.pendingDamage = 0;
          final int hitDamageA = Draw.randomInt(this.minAttack, this.maxAttack);
          final int hitDamageB = Draw.randomInt(this.minAttack, this.maxAttack);
          // Two rolls between minAttack and maxAttack, the first divided by the attacker's level.
          // Example: rolls 18 and 12, level 3, multiplier 2 and defense 20 give (6 + 12) * 2 - 20
          // = 16.
          final int rawDamage = (hitDamageA / this.level + hitDamageB) * this.attackMultiplier - target.defense;
          // Damage is never below 1 unless fixedDamage replaces it.
          int hitTotal = (rawDamage > 1) ? rawDamage : 1;
          if (target.fixedDamage != 0) {
                  hitTotal = target.fixedDamage;                  
          }
          // The attacker's buff doubles the damage and the target's defense buff halves it. With
          // both, integer rounding can cost one point, for example 7 gives 14 then 7.
          if (this.attackBuffTurns > 0) {
                  hitTotal *= 2;
          }
          if (target.defenseBuffTurns > 0) {
                  hitTotal /= 2;
          }
          if (this.rollCrit()) {
                  // A critical hit sets three hits and triples the total, so flushDamage shows
                  // three popups of one third each. It also starts the screen flash.
                  target.hitCount = 3;
                  final int finalDamage = hitTotal * target.hitCount;
                  BattleScene.startFlash(0);
                  target.pendingDamage += finalDamage;
          }
          else {
			  target.hitCount=1;
                  target.pendingDamage += hitTotal;
          }
          // Dodge is rolled after the damage is worked out. A dodge discards the damage, plays the
          // evade overlay and sets BattleScene.turnEnded.
          if (target.rollDodge()) {
                  target.pendingDamage = 0;
                  target.setEffect(3, 0);
                  BattleScene.turnEnded = true;
          }
          else {
                  // Shows the numbers and plays hit reaction action 2. hp is not changed in this
                  // method.
                  target.flushDamage();
                  target.setAction((byte)2);
          }
  }
  
  public void resetPosition() {
          this.posX = this.spawnX;
          this.posY = this.spawnY;
  }

  public void setTarget(final Fighter target) {
    this.targeted = false;
    this.target = target;
  }
  public boolean rollCrit() {
          // A percentage roll compared with critChance.
          if (Draw.randomInt(0, 100) <= this.critChance) {
                  return true;
          }
          return false;
  }

  public boolean rollDodge() {
          if (Draw.randomInt(0, 100) <= this.dodgeChance) {
                  return true;
          }
          return false;
  }
  

  public void showDamage(final int damage) {
    // A mode 0 popup plus the hit overlay (type 0) make up one visible hit.
    this.addPopup(damage, 0);
    this.setEffect(0, 0);
  }

  public void takeDamage(final int value) {
    // Damage to a fighter that is already dead is ignored, and hp is clamped at 0.
    if (!this.isDead()) {
      this.hp -= value;
      if (this.hp <= 0) {
        this.hp = 0;
        // Only team 1 switches to action 3 on death. defeated is not set here.
        if(this.team ==  1) {   // 被打死时播放死亡动画。
          this.setAction((byte) 3);
        }
      }
    }
  }

  public void clearPendingDamage() {
    this.pendingDamage = 0;
  }

  public void flushDamage() {
    int t = 0;
    final int m = this.hitCount;
    // The loop runs with no delay, so every popup is created in this one call. t only adds idle
    // passes between them. Each popup shows pendingDamage / hitCount; for example a 30 crit gives
    // three 10s. With hitCount 0 the loop body never runs, so there is no division by zero.
    while (this.hitCount > 0) {
      if (t % 10 == 0) {
        this.showDamage(this.pendingDamage / m);
        // Moving the earlier popups one step after each add spaces them apart. In a three-hit call
        // the first popup ends three steps ahead of the last.
        this.updatePopups();
        --this.hitCount;
      }
      ++t;
    }
    this.hitCount = 0;
  }

  boolean isDead() {
    if (this.hp <= 0) {
      return true;
    }
    return false;
  }

  public void setEffect(final int type, final int duration) {
    this.effectKind = (byte) type;
    switch (this.effectKind) {
      case 0: {
        this.hitAnimFrame = 0;
        this.hitAnimLength = BattleScene.statusEffects.sequences[0].frameCount;
        break;
      }
      case 1: {
        this.poisonAnimFrame = 0;
        // Turns are duration + 1. Example: duration 2 gives 3, which lasts three tick calls.
        this.poisonTurns = duration + 1;
        this.poisonAnimLength = BattleScene.statusEffects.sequences[1].frameCount;
        break;
      }
      case 2: {
        this.stunAnimFrame = 0;
        this.stunTurns = duration + 1;
        this.stunAnimLength = BattleScene.statusEffects.sequences[2].frameCount;
        break;
      }
      case 3: {
        this.evadeAnimFrame = 0;
        this.evadeAnimLength = BattleScene.statusEffects.sequences[3].frameCount;
        break;
      }
      case 4: {
        this.itemAnimFrame = 0;
        this.itemAnimLength = BattleScene.statusEffects.sequences[4].frameCount;
        break;
      }
      case 5: {
        this.attackBuffAnimFrame = 0;
        this.attackBuffTurns = duration + 1;
        this.attackBuffAnimLength = BattleScene.statusEffects.sequences[5].frameCount;
        break;
      }
      case 6: {
        this.defenseBuffAnimFrame = 0;
        this.defenseBuffTurns = duration + 1;
        this.defenseBuffAnimLength = BattleScene.statusEffects.sequences[6].frameCount;
        break;
      }
      default: {
        break;
      }
    }
    // Any facing other than 0 mirrors the overlays.
    if (this.facing == 0) {
      this.mirrored = false;
    } else {
      this.mirrored = true;
    }
  }

  public void tickEffects() {
    // The hit, evade and item overlays play once. Their counters keep rising past the length, and
    // drawEffects stops drawing them.
    if (this.hitAnimLength > 0) {
      ++this.hitAnimFrame;
    }
    if (this.effect1Max > 0) {
      ++this.effect1Tick;
    }
    if (this.evadeAnimLength > 0) {
      ++this.evadeAnimFrame;
    }
        if (this.itemAnimLength > 0) {
          ++this.itemAnimFrame;
        }
    if (this.poisonAnimLength > 0) {
      ++this.poisonAnimFrame;
    }
    // The lasting overlays loop back to frame 0 while turns are left. Once the turns reach 0, they
    // finish the current loop and stop.
    if (this.poisonTurns > 0 && this.poisonAnimFrame >= this.poisonAnimLength) {
      this.poisonAnimFrame = 0;
      this.poisonAnimLength = BattleScene.statusEffects.sequences[1].frameCount;
    }
    if (this.stunAnimLength > 0) {
      ++this.stunAnimFrame;
    }
    if (this.stunTurns > 0 && this.stunAnimFrame >= this.stunAnimLength) {
      this.stunAnimFrame = 0;
      this.stunAnimLength = BattleScene.statusEffects.sequences[2].frameCount;
    }
    if (this.attackBuffAnimLength > 0) {
      ++this.attackBuffAnimFrame;
    }
    if (this.attackBuffTurns > 0 && this.attackBuffAnimFrame >= this.attackBuffAnimLength) {
      this.attackBuffAnimFrame = 0;
      this.attackBuffAnimLength = BattleScene.statusEffects.sequences[5].frameCount;
    }
    if (this.defenseBuffAnimLength > 0) {
      ++this.defenseBuffAnimFrame;
    }
    if (this.defenseBuffTurns > 0 && this.defenseBuffAnimFrame >= this.defenseBuffAnimLength) {
      this.defenseBuffAnimFrame = 0;
      this.defenseBuffAnimLength = BattleScene.statusEffects.sequences[6].frameCount;
    }
  }

  public void drawEffects(final Graphics g) {
    if (this.hitAnimFrame < this.hitAnimLength) {
      // Hit, evade and stun overlays sit at offsets from the current frame's box bottom. Evade is
      // never mirrored.
      BattleScene.statusEffects.drawSequenceWrapped(g, 0, this.hitAnimFrame, this.posX, this.posY + this.getFrameInfo().bottom + 20, this.mirrored);
    }
    if (this.evadeAnimFrame < this.evadeAnimLength) {
      BattleScene.statusEffects.drawSequenceWrapped(g, 3, this.evadeAnimFrame, this.posX, this.posY + this.getFrameInfo().bottom + 30, false);
    }
    if (this.itemAnimFrame < this.itemAnimLength) {
            BattleScene.statusEffects.drawSequenceWrapped(g, 4, this.itemAnimFrame, this.posX, this.posY, this.mirrored);
          }
    if (this.poisonAnimFrame < this.poisonAnimLength) {
      BattleScene.statusEffects.drawSequenceWrapped(g, 1, this.poisonAnimFrame, this.posX, this.posY, this.mirrored);
    }
    if (this.stunAnimFrame < this.stunAnimLength) {
      BattleScene.statusEffects.drawSequenceWrapped(g, 2, this.stunAnimFrame, this.posX, this.posY + this.getFrameInfo().bottom, this.mirrored);
    }
    if (this.attackBuffAnimFrame < this.attackBuffAnimLength) {
      BattleScene.statusEffects.drawSequenceWrapped(g, 5, this.attackBuffAnimFrame, this.posX - 10, this.posY - 6, this.mirrored);
    }
    if (this.defenseBuffAnimFrame < this.defenseBuffAnimLength) {
      BattleScene.statusEffects.drawSequenceWrapped(g, 6, this.defenseBuffAnimFrame, this.posX - 7, this.posY + 7, this.mirrored);
    }
  }

  public void applyPoison() {
    if (this.isDead()) {
      return;
    }
    if (this.poisonTurns > 0) {
      // Takes 10% of current hp with integer division. Example: hp 95 loses 9. For hp below 10 the
      // damage is 0, so poison alone never takes hp to 0.
      final int damage = this.hp * 10 / 100;
      this.addPopup(damage, 0);
      this.takeDamage(damage);
      // One poison turn is used up per call, and the popup appears even when the damage is 0.
      --this.poisonTurns;
    }
  }

  public boolean isPoisoned() {
    if (this.poisonTurns > 0) {
      return true;
    }
    return false;
  }

  public void tickStun() {
    // Skips when defeated. tickDefenseBuff checks isDead instead.
    if (this.defeated) {
      return;
    }
    if (this.stunTurns > 0) {
      --this.stunTurns;
    }
  }

  public boolean isStunned() {
    if (this.stunTurns > 0) {
      return true;
    }
    return false;
  }

  public void tickAttackBuff() {
    if (this.defeated) {
      return;
    }
    if (this.attackBuffTurns > 0) {
      --this.attackBuffTurns;
    }
  }

  public void tickDefenseBuff() {
    if (this.isDead()) {
      return;
    }
    if (this.defenseBuffTurns > 0) {
      --this.defenseBuffTurns;
    }
  }

  public void clearBusy() {
    this.busy = false;
  }

  public void addPopup(final int value, final int mode) {
    this.popupMode = mode;
    // A mode outside 0 to 2 writes only the value, and the slot keeps its old life and motion.
    this.popupValues[this.popupCount] = value;
    switch (this.popupMode) {
      case 0: {
        this.popupLife[this.popupCount] = 20;
        this.popupSpeedX[this.popupCount] = 2;
        this.popupSpeedY[this.popupCount] = 20;
        this.popupGravity[this.popupCount] = 3;
        this.popupX[this.popupCount] = this.posX;
        this.popupY[this.popupCount] = this.posY - 20;
        break;
      }
      case 1:
      case 2: {
        this.popupLife[this.popupCount] = 10;
        this.popupSpeedX[this.popupCount] = 0;
        this.popupSpeedY[this.popupCount] = 20;
        this.popupGravity[this.popupCount] = 3;
        this.popupX[this.popupCount] = this.posX - 20;
        this.popupY[this.popupCount] = this.posY - 20;
        break;
      }
      default: {
        break;
      }
    }
    // Stops one short of the end so popupCount always stays a valid index.
    if (this.popupCount < this.popupLife.length - 1) {
      ++this.popupCount;
    }
  }

  public void updatePopups() {
    for (int i = 0; i < this.popupLife.length; ++i) {
      if (this.popupLife[i] > 0) {
        --this.popupLife[i];
        if (this.facing == 0) {
          this.popupX[i] += this.popupSpeedX[i];
        } else {
          this.popupX[i] -= this.popupSpeedX[i];
        }
        // Upward speed falls by gravity each step. Example: starting at 20 with gravity 3, y rises
        // 17, 14, 11, 8, 5 and 2 (57 pixels in all), then falls.
        this.popupSpeedY[i] -= this.popupGravity[i];
        this.popupY[i] -= this.popupSpeedY[i];
      } else {
        this.popupLife[i] = 0;
      }
    }
    // Slots are reused from 0 only after the newest popup has expired.
    if (this.popupCount > 0 && this.popupLife[this.popupCount - 1] <= 0) {
      this.popupCount = 0;
    }
  }

  public void drawPopups(final Graphics g, final Image image) {
    for (int i = 0; i < this.popupLife.length; ++i) {
      if (this.popupLife[i] > 0) {
        // One tenth of the image width is passed as the width of one digit.
        Draw.drawDigits(g, image, "" + this.popupValues[i], this.popupX[i], this.popupY[i], image.getWidth() / 10, 0);
      }
    }
  }

  public Cell getFrameInfo() {
    // The current frame's bounding box, which drawEffects uses to place overlays.
    return this.actions.getBox(this.currentFrame, false);
  }

  public void loadAction(final String name, final String[] array) {
    final Image[] arr = new Image[array.length];
    try {
      // An exception stops the loop, so the remaining images stay null.
      for (int i = 0; i < array.length; ++i) {
        arr[i] = loadImage("/action/" + array[i] + GameCanvas.imageExt);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    final String n3 = "/action/" + name + ".a2";
    // The action file is cached by path and shared. The image array is used only on the first load
    // of a path.
    if (BattleScene.imageCache.containsKey(n3)) {
      this.actions = (ActionFile) BattleScene.imageCache.get(n3);
    } else {
      this.actions = ActionFile.loadFromPath(n3, arr);
      BattleScene.imageCache.put(n3, this.actions);
    }
    // currentFrame is not set here. It is first set when setAction or updateSequence runs.
    this.currentSequence = this.actions.sequences[0];
    this.width = this.actions.width;
    this.height = this.actions.height;
  }

  public void clearEffects() {
    // The hit, evade and item overlay counters are left unchanged.
    this.poisonTurns = 0;
    this.poisonAnimFrame = 0;
    this.poisonAnimLength = 0;
    this.stunTurns = 0;
    this.stunAnimFrame = 0;
    this.stunAnimLength = 0;
    this.attackBuffTurns = 0;
    this.attackBuffAnimFrame = 0;
    this.attackBuffAnimLength = 0;
    this.defenseBuffTurns = 0;
    this.defenseBuffAnimFrame = 0;
    this.defenseBuffAnimLength = 0;
  }

  public void followTarget() {
    // Puts this fighter beside the target's spawn point: left of it for facing 0, right of it for
    // facing 1. Any other facing leaves posX as it is.
    if (this.posY != this.target.spawnY + (this.height >> 1)) {
      this.posY = this.target.spawnY + (this.height >> 1);
    }
    if (this.facing == 0) {
      if (this.posX != this.target.spawnX - (this.target.width >> 1)) {
        this.posX = this.target.spawnX - (this.target.width >> 1);
      }
    } else if (this.facing == 1 && this.posX != this.target.spawnX + (this.target.width >> 1)) {
      this.posX = this.target.spawnX + (this.target.width >> 1);
    }
  }

  public void applyOffset() {
    // The offset is subtracted again on each call, so the moves add up until resetPosition.
    this.posX -= this.offsetX;
    this.posY -= this.offsetY;
  }

  public boolean isAnimDone() {
    if (this.frameIndex >= this.currentSequence.frameCount) {
      return true;
    }
    return false;
  }

  // death: hold the last frame once the animation has played
  public void playDeath() {
    // Must run between advanceFrame calls, because otherwise restartSequence replays action 3 from
    // frame 0.
    if (this.isAnimDone()) {
      this.frameIndex = this.currentSequence.frameCount - 1;
    }
  }

  // melee attack (action 4): hit the target on the hit frame
  public void strikeOnHitFrame() {
    if (this.isHitFrame()) {
      // The target must first be set through setTarget. attack runs on each tick whose shown frame
      // is a hit frame.
      this.attack(this.target);
    }
  }

  // while the melee attack plays, stand beside the target
  public boolean isAttacking() {
    return this.action == 4;
  }

  public boolean hasHitFlag() {
    // Like isHitFrame, but for any action and with no null guard.
    if (this.currentSequence.hitFlags[this.lastFrame]) {
      return true;
    }
    return false;
  }

  public void loadConfig() {
    // Needs config set first; the constructor sets it from card.enemy.
    this.loadAction(this.config.actionFile, this.config.actionNames);
  }
  public static Image loadImage(final String s) {
    // Images share BattleScene.imageCache with action files, keyed by resource path.
    if (BattleScene.imageCache.containsKey(s)) {
      return (Image) BattleScene.imageCache.get(s);
    }
    final Image it = Draw.loadImage(s);
    BattleScene.imageCache.put(s, it);
    return it;
  }
}
