package unnamed;

// One animation of an ActionFile: frame ids with their per-frame shifts and flags.
public class FrameSequence {
    public short frameCount;
    public short[] frameIds;
    public short[] durations;
    public short[] speeds;
    public boolean[] activeFlags;
    public boolean[] hitFlags;
    public boolean loop;

    public FrameSequence(short n) {
        this.frameCount = n;
        this.frameIds = new short[n];
        this.durations = new short[n];
        this.speeds = new short[n];
        this.activeFlags = new boolean[n];
        this.hitFlags = new boolean[n];
    }
}
