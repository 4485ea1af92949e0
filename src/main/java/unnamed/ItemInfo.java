package unnamed;

public class ItemInfo {
   public short id;
   public String name;
   public byte type;
   public byte level;
   public short price;
   public byte rank;
   public short attack;
   public short defense;
   public short hp;
   public short mp;
   public byte element;
   public byte target;
   public byte range;
   public byte flags;
   public short speed;
   public short weight;
   public byte grade;
   public byte slotIndex;
   public String description;

   public String toString() {
      return this.name + "  " + this.price + "G";
   }
}
