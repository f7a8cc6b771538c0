package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's hand. The cards in play are the first topRowCount + bottomRowCount: the top row
 * is indices 0..topRowCount-1 and the bottom row the rest, as TableCanvas.layoutHand places them.
 * A single row counts as the bottom row.
 */
public final class HandPanel extends ComponentGroup {

    /**
     * Created here; TableCanvas inits each card and adds it, so child i is cards[i].
     */
    public Card[] cards;
    public int rows = 1;
    public int topRowCount;
    public int bottomRowCount;
    /**
     * false makes the panel refuse focus: RootPanel.focus and setFocusIndex then do nothing.
     */
    public boolean focusable = true;

    public HandPanel(Rect frame, int n) {
        super(frame);
        cards = new Card[n];
        for (int i = 0; i < n; ++i) {
            cards[i] = new Card(null);
        }
    }

    /**
     * Keeps focus inside the cards in play after the counts changed: past the end it moves to the
     * last card, or to none when there are none. Then repaints the panel.
     */
    public final void relayout() {
        final int n = inPlay();
        if (focusIndex >= n) {
            select(n - 1);
        }
        if (visible) {
            repaint();
        }
    }

    /**
     * Focuses card index, clamped to the cards in play, and makes the panel active.
     */
    public final void setFocusIndex(int index) {
        if (!focusable) {
            return;
        }
        final int n = inPlay();
        if (index >= n) {
            index = n - 1;
        }
        if (index < 0 && n > 0) {
            index = 0;
        }
        select(index);
        makeActive();
    }

    /**
     * The visible cards in play, in index order, so later cards overlap earlier ones.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        final int n = inPlay();
        for (int i = 0; i < n; ++i) {
            Widget card = (Widget) children.elementAt(i);
            if (card.visible) {
                card.paint(g);
            }
        }
    }

    /**
     * LEFT and RIGHT stay in the focused card's row (wrapping only if loop). DOWN from the top row
     * and UP from the bottom row go to the card nearest in x in the other row; DOWN from the bottom
     * row reports 1051, UP with no row above reports 1050. Select goes to the focused card, which
     * toggles only while enabled, and only while the panel is enabled.
     */
    public final boolean handleKey(int key) {
        final int n = inPlay();
        final int top = rows > 1 && topRowCount < n ? topRowCount : 0;
        final int index = focusIndex < n ? focusIndex : -1;
        switch (key) {
        case KEY_LEFT:
        case KEY_RIGHT: {
            if (index < 0) {
                if (n > 0) {
                    select(0);
                }
                return true;
            }
            final int first = index < top ? 0 : top;
            final int last = index < top ? top - 1 : n - 1;
            int next = index + (key == KEY_RIGHT ? 1 : -1);
            if (next < first) {
                next = loop ? last : first;
            } else if (next > last) {
                next = loop ? first : last;
            }
            select(next);
            return true;
        }
        case KEY_DOWN: {
            if (index >= 0 && index < top) {
                select(nearest(index, top, n));
            } else {
                fireEvent(1051);
            }
            return true;
        }
        case KEY_UP: {
            if (index >= top && top > 0) {
                select(nearest(index, 0, top));
            } else {
                fireEvent(1050);
            }
            return true;
        }
        case KEY_FIRE: {
            if (index >= 0 && enabled) {
                ((Widget) children.elementAt(index)).handleKey(KEY_FIRE);
            }
            return true;
        }
        }
        return false;
    }

    /**
     * Refuses when not focusable; otherwise, with no card in play focused, focuses card 0 if
     * there is one.
     */
    final boolean activate() {
        if (!focusable) {
            return false;
        }
        final int n = inPlay();
        if (focusIndex < 0 || focusIndex >= n) {
            select(n > 0 ? 0 : -1);
        }
        return true;
    }

    private final int inPlay() {
        final int n = topRowCount + bottomRowCount;
        return n < children.size() ? n : children.size();
    }

    /**
     * The card in from..to-1 whose x is nearest to card index's; the leftmost on a tie.
     */
    private final int nearest(int index, int from, int to) {
        final int x = ((Widget) children.elementAt(index)).getX();
        int best = from;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = from; i < to; ++i) {
            int distance = Math.abs(((Widget) children.elementAt(i)).getX() - x);
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }
}
