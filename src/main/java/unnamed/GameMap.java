package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A tile map: a back layer drawn under the sprites, a front layer drawn over them, a passable flag per tile.
// File /map/<name>.map (DataOutput): UTF tileset (/pic/<tileset>.png); u1 tileWidth; u1 tileHeight; s2 columns;
// s2 rows; columns*rows x s2 back tile (-1 none); columns*rows x s2 front tile (-1 none); columns*rows x u1 passable.
// Tiles are numbered row by row across the tileset image.
public class GameMap {
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public int width;
    public int height;
    int viewWidth;
    int viewHeight;
    int viewX;
    int viewY;
    Image tileset;
    short[] backTiles;
    short[] frontTiles;
    boolean[] passable;

    public GameMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void loadMap(String name, boolean loadImages) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/map/" + name + ".map");
            DataInputStream din = new DataInputStream(in);
            String tilesetName = din.readUTF();
            this.tileWidth = din.readByte() & 255;
            this.tileHeight = din.readByte() & 255;
            this.columns = din.readShort();
            this.rows = din.readShort();
            this.width = this.columns * this.tileWidth;
            this.height = this.rows * this.tileHeight;
            int count = this.columns * this.rows;
            this.backTiles = new short[count];
            for (int i = 0; i < count; ++i) {
                this.backTiles[i] = din.readShort();
            }
            this.frontTiles = new short[count];
            for (int i = 0; i < count; ++i) {
                this.frontTiles[i] = din.readShort();
            }
            this.passable = new boolean[count];
            for (int i = 0; i < count; ++i) {
                this.passable[i] = din.readByte() != 0;
            }
            din.close();
            in.close();
            if (loadImages) {
                this.tileset = Draw.loadImage(GameCanvas.imageDir + tilesetName + GameCanvas.imageExt);
            }
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    public boolean isPassable(int tileX, int tileY) {
        return this.passable[tileY * this.columns + tileX];
    }

    public void setPassable(int tileX, int tileY, boolean passable) {
        this.passable[tileY * this.columns + tileX] = passable;
    }

    // The camera: the map pixel shown at the top left of the view.
    public void setView(int x, int y) {
        this.viewX = x;
        this.viewY = y;
    }

    public void drawBack(Graphics g, int x, int y) {
        this.drawLayer(g, this.backTiles, x, y);
    }

    public void drawFront(Graphics g, int x, int y) {
        this.drawLayer(g, this.frontTiles, x, y);
    }

    private void drawLayer(Graphics g, short[] tiles, int x, int y) {
        int tilesPerRow = this.tileset.getWidth() / this.tileWidth;
        int firstColumn = this.viewX / this.tileWidth;
        int firstRow = this.viewY / this.tileHeight;
        int lastColumn = Math.min((this.viewX + this.viewWidth - 1) / this.tileWidth, this.columns - 1);
        int lastRow = Math.min((this.viewY + this.viewHeight - 1) / this.tileHeight, this.rows - 1);
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int column = firstColumn; column <= lastColumn; ++column) {
                int tile = tiles[row * this.columns + column];
                if (tile >= 0) {
                    Draw.drawRegion(g, this.tileset, tile % tilesPerRow * this.tileWidth, tile / tilesPerRow * this.tileHeight,
                            this.tileWidth, this.tileHeight, 0, x + column * this.tileWidth - this.viewX, y + row * this.tileHeight - this.viewY);
                }
            }
        }
    }
}
