/*
 * Plain data holder with an id, two base-and-range pairs and two pairs of short arrays, and no
 * behaviour.
 */
package unnamed;

public class FrameData {
   public short id;
   public int expBase;
   public byte expRange;
   public int goldBase;
   public byte goldRange;
   public short[] itemIds;
   public short[] itemChances;
   public short[] gearIds;
   public short[] gearChances;
}
