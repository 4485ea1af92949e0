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
    String s = "";
    String s2 = "";
    switch (this.kind) {
      case 0: {
        s = "单体攻击";
        s2 = "\n伤害" + this.damagePercent + "%，伤害次数" + this.hitCount;
        break;
      }
      case 1: {
        s = "群体攻击";
        s2 = "\n伤害" + this.damagePercent + "%，伤害次数" + this.hitCount;
        break;
      }
      case 2: {
        s = "群体攻击";
        s2 = "\n伤害" + this.damagePercent + "%，伤害次数" + this.hitCount;
        break;
      }
      case 3: {
        s = "单体恢复";
        s2 = "\n恢复体力" + this.healPercent + "%，加" + this.healAmount;
        break;
      }
      case 4: {
        s = "群体恢复";
        s2 = "\n恢复体力" + this.healPercent + "%，加" + this.healAmount;
        break;
      }
    }
    String s3 = "";
    if (this.poisonFlag == 1) {
      s3 = "，" + this.chancePercent + "%几率，中毒";
    }
    String s4 = "";
    if (this.stunFlag == 1) {
      s4 = "，" + this.chancePercent + "%几率，昏睡";
    }
    String s5 = "";
    if (this.curePoisonFlag == 1) {
      s5 = "，解毒";
    }
    String s6 = "";
    if (this.cureStunFlag == 1) {
      s6 = "，解昏睡";
    }
    String n = "";
    if (this.attackBuffFlag == 1) {
      String s7 = "\n攻击提升" + this.attackBoost + "%，持续回合" + this.turns;
      return "单体辅助</c>（真气" + this.spiritCost + "点）" + s5 + s6 + s7;
    }
    String n2 = "";
    if (this.defenseBuffFlag == 1) {
      String s8 = "\n防御提升" + this.defenseBoost + "%，持续回合" + this.turns;
      return "单体辅助</c>（真气" + this.spiritCost + "点）" + s5 + s6 + s8;
    }
    return s + "</c>" + "（真气" + this.spiritCost + "点）" + s5 + s6 + n + n2 + s2 + s3 + s4;
  }
}
