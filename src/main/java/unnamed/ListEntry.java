/*
 * Wraps a Hero with a byte state that starts at 0; toString shows the hero's name.
 */
package unnamed;

public class ListEntry {
   Hero source;
   byte state;

   public ListEntry(Hero source) {
      this.source = source;
      this.state = 0;
   }

   public String toString() {
      return this.source.name;
   }
}
