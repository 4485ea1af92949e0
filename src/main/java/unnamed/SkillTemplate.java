package unnamed;

// An NPC or map-object template, one row of /npc.tbd: its map sprite (action file and images) and its kind.
public class SkillTemplate {
    public short id;
    public String name;
    public String actionFile;
    public String[] actionNames;
    public byte rarity;
    /**
     * Kind 3 is a roaming NPC that deals a battle when touched, like the wolf.
     */
    public byte kind;
}
