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
    public short hp;
    public short mp;
    public short minAttack;
    public short maxAttack;
    public short defense;
    public byte weaponType;
    public byte armorType;
    public short exp;
    public byte hpGrowth;
    public byte mpGrowth;
    public byte attackGrowth;
    public byte defenseGrowth;
    public byte stance;
    // each row: the level needed, then the skill ids learnt at it
    public short[][] levelSkillIds;
}
