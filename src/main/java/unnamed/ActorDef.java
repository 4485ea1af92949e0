package unnamed;

// A playable hero, one row of /role.tbd (fields in file order).
public class ActorDef {
    public short id;
    public String name;
    public String actionFile;
    public String[] actionNames;
    public String battleFile;
    public String[] battleNames;
    public byte portraitIndex;
    public short spawnX;
    public short spawnY;
    public short attack;
    public short defense;
    public short speed;
    public byte weaponType;
    public byte armorType;
    public short exp;
    public byte growthX;
    public byte growthY;
    public byte attackGrowth;
    public byte speedGrowth;
    public byte stance;
    // each row: the level needed, then the skill ids learnt at it
    public short[][] levelItemIds;
}
