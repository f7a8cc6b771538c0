package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the buttons, cards and groups. Keys reach handleKey already mapped by Utils.mapKey: the
 * four arrow constants below, KEY_FIRE for select, and the character codes of '0'..'9'.
 */
public abstract class Widget {

    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    static final int KEY_FIRE = -5;

    public boolean visible = true;
    public boolean enabled = true;
    /**
     * Set and cleared only by the parent group. It stays set while another group is active, so
     * callers can still tell where the user was; showsFocus tells whether it is drawn.
     */
    boolean focused;
    final Rect bounds = new Rect(0, 0);
    ComponentListener listener;
    /**
     * The group holding this widget, or the RootPanel holding this group; null when loose.
     */
    Widget parent;

    /**
     * Copies r, so the caller may reuse it.
     */
    public final void setBounds(Rect r) {
        bounds.set(r.x, r.y, r.width, r.height);
    }

    public final void setListener(ComponentListener listener) {
        this.listener = listener;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final void moveTo(int x, int y) {
        bounds.x = x;
        bounds.y = y;
    }

    public final int getX() {
        return bounds.x;
    }

    public final int getY() {
        return bounds.y;
    }

    /**
     * Asks the screen canvas to repaint this widget's area; does nothing before Screen has one,
     * or while the table replays its history.
     */
    public final void repaint() {
        Canvas canvas = Screen.canvas;
        if (canvas != null && !(canvas instanceof TableCanvas && ((TableCanvas) canvas).table.replaying)) {
            canvas.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /**
     * The focused look is drawn only for the focused child of the active group.
     */
    final boolean showsFocus() {
        return focused && parent instanceof ComponentGroup && ((ComponentGroup) parent).active;
    }

    public abstract void paint(Graphics g);

    /**
     * Returns true when the key was used.
     */
    public boolean handleKey(int key) {
        return false;
    }
}
