package unnamed;

// One composite frame of an ActionFile: pieces cut from its images, and its boxes.
public class Frame {
    public short partCount;
    public byte[] imageIndex;
    public short[] cellIndex;
    public byte[] transform;
    public short[] offsetX;
    public short[] offsetY;
    public Cell altBox = new Cell();
    public Cell box = new Cell();
    public Cell hitBox = new Cell();

    public Frame(short n) {
        this.partCount = n;
        this.imageIndex = new byte[n];
        this.cellIndex = new short[n];
        this.transform = new byte[n];
        this.offsetX = new short[n];
        this.offsetY = new short[n];
    }
}
