package unnamed;

public class ItemData {
   public short code;
   public String title;
   public String[] lines;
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
   public byte classReq;
   public byte levelReq;
   public byte[] dataA;
   public byte[] dataB;
   public byte attackMultiplier;
   public boolean locked;
}
