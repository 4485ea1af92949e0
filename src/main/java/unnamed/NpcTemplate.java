/*
 * Holds one consumable as read from the table. GameData groups the stacks by type and matches them
 * by id.
 */
package unnamed;

// A consumable item, one row of /item.tbd (fields in file order).
public class NpcTemplate {
    public short id;
    public String name;
    /**
     * Indexes GameData.consumablesByType, which has eight lists, so it must be 0 to 7.
     */
    public byte type;
    public short price;
    public byte shopCategory;
    public short healAmount;
    public short mpAmount;
    public short maxHpBonus;
    public byte healPercent;
    public short maxMpBonus;
    public byte mpPercent;
    public byte attackBonus;
    public byte defenseBonus;
    public boolean revive;
    public boolean clearStun;
    public boolean clearPoison;
    public byte icon;
    public String description;

    public String toString() {
        return this.name;
    }
}
