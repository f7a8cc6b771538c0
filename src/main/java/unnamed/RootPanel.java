package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the groups of the table and sends keys to the active one. The others keep their focused
 * child but draw it unfocused.
 */
public final class RootPanel extends Widget {

    private final TableCanvas owner;
    private final Vector groups = new Vector();
    /**
     * The group keys go to, or null.
     */
    ComponentGroup activeGroup;

    public RootPanel(TableCanvas owner) {
        this.owner = owner;
    }

    public final void setBounds(int x, int y, int width, int height) {
        bounds.set(x, y, width, height);
    }

    public final void add(ComponentGroup group) {
        group.parent = this;
        groups.addElement(group);
    }

    /**
     * Makes child, one of this panel's groups, the active group, unless it refuses (a HandPanel
     * that is not focusable). Does nothing for any other widget.
     */
    public final void focus(Widget child) {
        if (child.parent != this) {
            return;
        }
        ComponentGroup group = (ComponentGroup) child;
        if (!group.activate()) {
            return;
        }
        if (activeGroup != group) {
            if (activeGroup != null) {
                activeGroup.active = false;
            }
            activeGroup = group;
            group.active = true;
            repaintScreen();
        }
    }

    /**
     * The groups in the order they were added.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        for (int i = 0; i < groups.size(); ++i) {
            ((ComponentGroup) groups.elementAt(i)).paint(g);
        }
    }

    /**
     * Gives the key to the active group, then repaints the screen so focus changes show.
     */
    public final boolean handleKey(int key) {
        ComponentGroup group = activeGroup;
        if (group == null) {
            return false;
        }
        boolean used = group.handleKey(key);
        repaintScreen();
        return used;
    }

    /**
     * Dropped during a replay, as every repaint of the table is.
     */
    private final void repaintScreen() {
        if (owner != null) {
            owner.repaintFor(43);
        }
    }
}
