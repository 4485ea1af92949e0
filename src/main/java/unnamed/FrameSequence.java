package unnamed;

// One animation of an ActionFile: frame ids with their per-frame shifts and flags.
public class FrameSequence {
    public short frameCount;
    public short[] frameIds;
    public short[] offsetXs;
    public short[] offsetYs;
    public boolean[] activeFlags;
    public boolean[] hitFlags;
    public boolean loop;

    public FrameSequence(short n) {
        this.frameCount = n;
        this.frameIds = new short[n];
        this.offsetXs = new short[n];
        this.offsetYs = new short[n];
        this.activeFlags = new boolean[n];
        this.hitFlags = new boolean[n];
    }
}
