package unnamed;

// A stack of one piece of equipment in the bag.
public class EquipItem {
    public ItemInfo info;
    public int count;

    public EquipItem(ItemInfo info, int count) {
        this.info = info;
        this.count = count;
    }

    public String describe() {
        return this.info.name + "\n" + this.info.description;
    }
}
