/*
 * Plain data holder with no behaviour: an id, an action file name and image names, base stats with
 * growth values, several byte chances and kinds, and skill id and weight arrays.
 */
package unnamed;

public class ItemData {
   public short id;
   public String actionFile;
   public String[] actionNames;
   public short hp;
   public short hpGrowth;
   public short minAttack;
   public short maxAttack;
   public short attackGrowth;
   public short defense;
   public short defenseGrowth;
   public byte dodgeChance;
   public byte critChance;
   public byte rarity;
   public byte elem;
   public byte stance;
   public byte skillChance;
   public byte[] skillIds;
   public byte[] skillWeights;
   public byte attackMultiplier;
   public boolean noLevelScale;
}
