/*
 * Holds a box as x, y, width and height. The copy constructor takes bottom from the source's y
 * plus height, not from its bottom field.
 */
package unnamed;

public class Cell {
    public int x;
    public int y;
    public int width;
    public int height;
    public int bottom;

    public Cell() {
    }

    /**
     * Whatever the source's bottom holds, this copy's bottom is recomputed, so it matches the
     * copied y and height.
     */
    public Cell(Cell other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
        this.bottom = other.y + other.height;
    }
}
