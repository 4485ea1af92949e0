package unnamed;

public class ListEntry {
   Hero source;
   byte mark;

   public ListEntry(Hero source) {
      this.source = source;
      this.mark = 0;
   }

   public String toString() {
      return this.source.name;
   }
}
