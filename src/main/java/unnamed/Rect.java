package unnamed;

/**
 * A position and a size in screen pixels.
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * A point: width and height are 0.
     */
    public Rect(int x, int y) {
        this(x, y, 0, 0);
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
