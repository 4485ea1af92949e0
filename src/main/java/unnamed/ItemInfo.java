/*
 * Plain data holder whose only behaviour is toString, which joins the name, two spaces, the price
 * and a trailing G, so a price of 150 ends in "  150G".
 */
package unnamed;

public class ItemInfo {
   public short id;
   public String name;
   public byte type;
   public byte requiredLevel;
   public short price;
   public byte shopCategory;
   public short attack;
   public short minAttackBonus;
   public short maxAttackBonus;
   public short defenseBonus;
   public byte dodgeBonus;
   public byte critBonus;
   public byte range;
   public byte flags;
   public short maxHpBonus;
   public short maxMpBonus;
   public byte icon;
   public byte slotIndex;
   public String description;

   public String toString() {
      return this.name + "  " + this.price + "G";
   }
}
