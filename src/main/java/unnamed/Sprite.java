package unnamed;

import javax.microedition.lcdui.Graphics;

// Anything placed on the map: a box in map pixels, drawn relative to the camera.
public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    // 0 player, 1 NPC one can talk to, 3 roaming enemy, 4 trigger zone
    public byte type;
    public boolean removed;
    public boolean solid;
    public boolean hidden;

    public abstract void draw(Graphics g, int cameraX, int cameraY, int offsetX, int offsetY);

    public abstract void update();

    public boolean isInView(int viewX, int viewY, int viewWidth, int viewHeight) {
        return !this.hidden && Draw.intersects(this.x, this.y, this.width, this.height, viewX, viewY, viewWidth, viewHeight);
    }
}
