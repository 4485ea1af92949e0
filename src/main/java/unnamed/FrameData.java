package unnamed;

public class FrameData {
   public short duration;
   public int flags;
   public byte loop;
   public int time;
   public byte kind;
   public short[] xs;
   public short[] ys;
   public short[] ws;
   public short[] hs;
}
