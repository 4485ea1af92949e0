/*
 * Skill definition data. describe builds the display text from the kind, spirit cost, effect
 * figures and status flags.
 */
package unnamed;

public class SkillDef {
  public short id;
  public String name;
  public String actionFile;
  public String[] actionNames;
  public byte rarity;
  public byte kind;// 攻击类型
  public short damagePercent;
  public short spiritCost;
  public byte poisonFlag;
  public byte stunFlag;
  public byte curePoisonFlag;
  public byte cureStunFlag;
  public byte attackBuffFlag;
  public short attackBoost;
  public byte defenseBuffFlag;
  public short defenseBoost;
  public byte chancePercent;

  public byte turns;
  public int healAmount;
  public byte healPercent;
  public byte hitCount;

  public String toString() {
    return this.name;
  }

  public String describe() {
    String kindText = "";
    String effectText = "";
    // Kinds 0 to 4 set the heading and effect line, and kinds 1 and 2 give the same text. Any
    // other kind leaves both empty.
    switch (this.kind) {
      case 0: {
        kindText = "单体攻击";
        effectText = "\n伤害" + this.damagePercent + "%，伤害次数" + this.hitCount;
        break;
      }
      case 1: {
        kindText = "群体攻击";
        effectText = "\n伤害" + this.damagePercent + "%，伤害次数" + this.hitCount;
        break;
      }
      case 2: {
        kindText = "群体攻击";
        effectText = "\n伤害" + this.damagePercent + "%，伤害次数" + this.hitCount;
        break;
      }
      case 3: {
        kindText = "单体恢复";
        effectText = "\n恢复体力" + this.healPercent + "%，加" + this.healAmount;
        break;
      }
      case 4: {
        kindText = "群体恢复";
        effectText = "\n恢复体力" + this.healPercent + "%，加" + this.healAmount;
        break;
      }
    }
    String poisonText = "";
    if (this.poisonFlag == 1) {
      // Poison and stun share one chancePercent.
      poisonText = "，" + this.chancePercent + "%几率，中毒";
    }
    String stunText = "";
    if (this.stunFlag == 1) {
      stunText = "，" + this.chancePercent + "%几率，昏睡";
    }
    String curePoisonText = "";
    if (this.curePoisonFlag == 1) {
      curePoisonText = "，解毒";
    }
    String cureStunText = "";
    if (this.cureStunFlag == 1) {
      cureStunText = "，解昏睡";
    }
    // An attack buff takes precedence over a defense buff. Both return a fixed support heading and
    // leave out the kind, damage, poison and stun text.
    if (this.attackBuffFlag == 1) {
      String attackBuffText = "\n攻击提升" + this.attackBoost + "%，持续回合" + this.turns;
      return "单体辅助</c>（真气" + this.spiritCost + "点）" + curePoisonText + cureStunText + attackBuffText;
    }
    if (this.defenseBuffFlag == 1) {
      String defenseBuffText = "\n防御提升" + this.defenseBoost + "%，持续回合" + this.turns;
      return "单体辅助</c>（真气" + this.spiritCost + "点）" + curePoisonText + cureStunText + defenseBuffText;
    }
    // Example: kind 0, spiritCost 10, damagePercent 150 and hitCount 2 give
    // 单体攻击</c>（真气10点）\n伤害150%，伤害次数2.
    return kindText + "</c>" + "（真气" + this.spiritCost + "点）" + curePoisonText + cureStunText + effectText + poisonText + stunText;
  }
}
