/*
 * Names the consumable for the bag screens: describe gives its name over its description, and
 * toString its name and count.
 */
package unnamed;

// A stack of one consumable in the bag.
public class Bonus {
    public NpcTemplate template;
    public int count;

    public Bonus(NpcTemplate template, int count) {
        this.template = template;
        this.count = count;
    }

    /**
     * The newline splits the name and description onto two lines.
     */
    public String describe() {
        return this.template.name + "\n" + this.template.description;
    }

    public String toString() {
        return this.template.name + " X " + this.count;
    }
}
