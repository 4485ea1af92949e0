package unnamed;

public class ItemData {
   public short code;
   public String title;
   public String[] lines;
   public short hp;
   public short mp;
   public short atk;
   public short def;
   public short agi;
   public short luk;
   public short cost;
   public byte tier;
   public byte slot;
   public byte rarity;
   public byte elem;
   public byte classReq;
   public byte levelReq;
   public byte[] dataA;
   public byte[] dataB;
   public byte extra;
   public boolean locked;
}
