package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A row of widgets with one focused child. The focused child keeps its flag while another group of
 * the RootPanel is active, so callers can return to it; only focus, clearFocus and unfocus change
 * it. enabled is not consulted here: a disabled group still takes keys.
 */
public class ComponentGroup extends Widget {

    /**
     * Whether LEFT and RIGHT wrap around at the ends.
     */
    public boolean loop;
    /**
     * True while this is the group its RootPanel sends keys to.
     */
    boolean active;
    final Vector children = new Vector();
    /**
     * Index of the focused child in children, or -1.
     */
    int focusIndex = -1;

    public ComponentGroup(Rect frame) {
        setBounds(frame);
    }

    public final void add(Widget child) {
        child.parent = this;
        children.addElement(child);
    }

    /**
     * Focuses child and makes this the active group. Does nothing if child is not in this group.
     */
    public final void focus(Widget child) {
        int index = children.indexOf(child);
        if (index < 0) {
            return;
        }
        select(index);
        makeActive();
    }

    /**
     * Leaves no child focused; an active group stays active.
     */
    public final void clearFocus() {
        select(-1);
    }

    /**
     * Leaves no child focused and stops being the active group.
     */
    public final void unfocus() {
        select(-1);
        if (parent instanceof RootPanel && ((RootPanel) parent).activeGroup == this) {
            ((RootPanel) parent).activeGroup = null;
        }
        active = false;
    }

    public final Widget getFocused() {
        return focusIndex < 0 ? null : (Widget) children.elementAt(focusIndex);
    }

    /**
     * Paints the visible children in the order they were added.
     */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        for (int i = 0; i < children.size(); ++i) {
            Widget child = (Widget) children.elementAt(i);
            if (child.visible) {
                child.paint(g);
            }
        }
    }

    /**
     * LEFT and RIGHT move to the previous or next visible, enabled child, then report the key to
     * the listener even when focus could not move. UP and DOWN are only reported: the listener
     * decides where focus goes. Select goes to the focused child.
     */
    public boolean handleKey(int key) {
        switch (key) {
        case KEY_LEFT:
        case KEY_RIGHT: {
            int next = findNext(key == KEY_RIGHT ? 1 : -1);
            if (next >= 0) {
                select(next);
            }
            fireEvent(key);
            return true;
        }
        case KEY_UP:
        case KEY_DOWN: {
            fireEvent(key);
            return true;
        }
        case KEY_FIRE: {
            Widget child = getFocused();
            if (child != null) {
                child.handleKey(KEY_FIRE);
            }
            return true;
        }
        }
        return false;
    }

    /**
     * Called by the RootPanel before it makes this group active. Returning false refuses.
     */
    boolean activate() {
        return true;
    }

    /**
     * Sets the focus flags so that only child index (or none, for -1) has it, repainting the
     * children whose look changes. Does not touch which group is active.
     */
    final void select(int index) {
        for (int i = 0; i < children.size(); ++i) {
            Widget child = (Widget) children.elementAt(i);
            boolean focus = i == index;
            if (child.focused != focus) {
                child.focused = focus;
                if (active) {
                    child.repaint();
                }
            }
        }
        focusIndex = index;
    }

    final void makeActive() {
        if (parent instanceof RootPanel) {
            ((RootPanel) parent).focus(this);
        } else {
            active = true;
        }
    }

    final void fireEvent(int eventType) {
        if (listener != null) {
            listener.onEvent(this, eventType);
        }
    }

    /**
     * The nearest visible, enabled child from the focused one in direction step, wrapping only if
     * loop; -1 if there is none. With nothing focused, RIGHT starts before the first child and
     * LEFT after the last.
     */
    private final int findNext(int step) {
        final int n = children.size();
        int i = focusIndex >= 0 ? focusIndex : (step > 0 ? -1 : n);
        for (int tries = 0; tries < n; ++tries) {
            i += step;
            if (i < 0 || i >= n) {
                if (!loop) {
                    return -1;
                }
                i = i < 0 ? n - 1 : 0;
            }
            Widget child = (Widget) children.elementAt(i);
            if (child.visible && child.enabled) {
                return i;
            }
        }
        return -1;
    }
}
