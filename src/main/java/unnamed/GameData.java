package unnamed;

import java.util.Vector;

// The bag: money, and stacks of consumables (Bonus) and equipment (EquipItem) by type.
public class GameData {
    public int gold;
    // by NpcTemplate.type; the menus show list 0
    public Vector[] consumablesByType = new Vector[8];
    // by ItemInfo.type: 5 hat, 6 shoes, 7 accessory, the others weapons and armour
    public Vector[] equipsByType = new Vector[8];

    public GameData() {
        for (int i = 0; i < 8; ++i) {
            this.consumablesByType[i] = new Vector();
            this.equipsByType[i] = new Vector();
        }
    }

    // Adds (or with a negative count takes) items; an emptied stack leaves the bag.
    public void addBonusCount(NpcTemplate template, int count) {
        Vector list = this.consumablesByType[template.type];
        for (int i = 0; i < list.size(); ++i) {
            Bonus bonus = (Bonus) list.elementAt(i);
            if (bonus.template.id == template.id) {
                bonus.count += count;
                if (bonus.count <= 0) {
                    list.removeElementAt(i);
                }
                return;
            }
        }
        if (count > 0) {
            list.addElement(new Bonus(template, count));
        }
    }

    public void addEquipCount(ItemInfo info, int count) {
        Vector list = this.equipsByType[info.type];
        for (int i = 0; i < list.size(); ++i) {
            EquipItem equip = (EquipItem) list.elementAt(i);
            if (equip.info.id == info.id) {
                equip.count += count;
                if (equip.count <= 0) {
                    list.removeElementAt(i);
                }
                return;
            }
        }
        if (count > 0) {
            list.addElement(new EquipItem(info, count));
        }
    }

    public int countOfBonus(NpcTemplate template) {
        Vector list = this.consumablesByType[template.type];
        for (int i = 0; i < list.size(); ++i) {
            Bonus bonus = (Bonus) list.elementAt(i);
            if (bonus.template.id == template.id) {
                return bonus.count;
            }
        }
        return 0;
    }

    public int countOfEquip(ItemInfo info) {
        Vector list = this.equipsByType[info.type];
        for (int i = 0; i < list.size(); ++i) {
            EquipItem equip = (EquipItem) list.elementAt(i);
            if (equip.info.id == info.id) {
                return equip.count;
            }
        }
        return 0;
    }

    // Weapons: the stacks of every type some hero wears in his weapon slot.
    public Vector getWeaponList() {
        return this.equipsWornAs(true);
    }

    // Armour: the stacks of every type some hero wears in his armour slot.
    public Vector getArmorList() {
        return this.equipsWornAs(false);
    }

    private Vector equipsWornAs(boolean weapon) {
        Vector list = new Vector();
        for (int type = 0; type < this.equipsByType.length; ++type) {
            for (int i = 0; i < GameCanvas.actorDefs.length; ++i) {
                if ((weapon ? GameCanvas.actorDefs[i].weaponType : GameCanvas.actorDefs[i].armorType) == type) {
                    for (int j = 0; j < this.equipsByType[type].size(); ++j) {
                        list.addElement(this.equipsByType[type].elementAt(j));
                    }
                    break;
                }
            }
        }
        return list;
    }

    // {id, count, id, count, ...} of every consumable stack, null when there is none; for the save.
    public int[] listItems() {
        return list(this.consumablesByType);
    }

    // {id, count, id, count, ...} of every equipment stack, null when there is none; for the save.
    public int[] listEquipment() {
        return list(this.equipsByType);
    }

    private static int[] list(Vector[] lists) {
        int n = 0;
        for (int type = 0; type < lists.length; ++type) {
            n += lists[type].size();
        }
        if (n == 0) {
            return null;
        }
        int[] result = new int[n * 2];
        int k = 0;
        for (int type = 0; type < lists.length; ++type) {
            for (int i = 0; i < lists[type].size(); ++i) {
                Object stack = lists[type].elementAt(i);
                if (stack instanceof Bonus) {
                    result[k++] = ((Bonus) stack).template.id;
                    result[k++] = ((Bonus) stack).count;
                } else {
                    result[k++] = ((EquipItem) stack).info.id;
                    result[k++] = ((EquipItem) stack).count;
                }
            }
        }
        return result;
    }
}
