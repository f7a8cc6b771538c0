package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One card. Ids are the wire ids: suit * 13 + value for 0..51 (value 0..12 is rank 2..A, suits
 * 0..3 are 方 梅 红 黑), 52 the small joker, 53 the big joker, -2 no card.
 */
public final class Card extends Widget {

    private static final String[] RANK_TEXT = {
        "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"
    };
    private static final String[] SUIT_TEXT = { "方", "梅", "红", "黑" };

    public int id = -2;
    /**
     * 0..12 for the plain cards, 52 or 53 for the jokers, -2 for no card.
     */
    public int value = -2;
    /**
     * 0..3, 4 for the jokers, -1 for no card.
     */
    public int suit = -1;
    /**
     * How many of this card a score cell stands for.
     */
    public int count;
    public boolean selected;

    /**
     * Only a focusable card (a hand card) takes select.
     */
    private boolean focusable;
    /**
     * The canvas to repaint on; null for the hand cards, which then use Screen.canvas.
     */
    private final TableCanvas owner;

    public Card(TableCanvas owner) {
        this.owner = owner;
    }

    /**
     * Sets the card to id, unselected, visible and enabled, with a copy of frame as its bounds.
     * The focus flag is left alone: it belongs to the slot, not to the card dealt into it.
     */
    public final void init(int id, Rect frame, boolean focusable) {
        this.id = id;
        if (id < 0) {
            value = id;
            suit = -1;
        } else if (id < 52) {
            value = id % 13;
            suit = id / 13;
        } else {
            value = id;
            suit = 4;
        }
        count = 1;
        selected = false;
        visible = true;
        enabled = true;
        setBounds(frame);
        this.focusable = focusable;
    }

    /**
     * A white face with the rank above a one-character suit mark, red for 方, 红 and the big
     * joker. The border turns blue while the card is focused in the active panel. The text is
     * clipped to the face, so a font too large for the card cannot draw over its neighbours.
     */
    public final void paint(Graphics g) {
        if (!visible || id < 0 || id > 53) {
            return;
        }
        final int x = bounds.x;
        final int y = bounds.y;
        final int w = bounds.width;
        final int h = bounds.height;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(showsFocus() ? 0x0000FF : 0x000000);
        g.drawRect(x, y, w - 1, h - 1);

        String rank;
        String mark;
        boolean red;
        if (value == 52 || value == 53) {
            rank = value == 52 ? "小" : "大";
            mark = "王";
            red = value == 53;
        } else {
            rank = RANK_TEXT[value];
            mark = SUIT_TEXT[suit];
            red = suit == 0 || suit == 2;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(x + 1, y + 1, w - 2, h - 2);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(red ? 0xFF0000 : 0x000000);
        // Baselines rather than tops: a font's line is taller than its glyphs, and two lines of
        // the small font would not fit in 20 pixels.
        g.drawString(rank, x + 1, y + 9, Graphics.LEFT | Graphics.BASELINE);
        g.drawString(mark, x + 1, y + h - 2, Graphics.LEFT | Graphics.BASELINE);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (Screen.font != null) {
            g.setFont(Screen.font);
        }
    }

    /**
     * Select on a focused, enabled hand card toggles it and moves it 6 pixels up (selected) or
     * down, matching TableCanvas.layoutHand, then reports 2001 or 2002 to this card's listener.
     */
    public final boolean handleKey(int key) {
        if (key != KEY_FIRE || !focused || !enabled || !focusable) {
            return false;
        }
        final int oldY = bounds.y;
        selected = !selected;
        bounds.y = selected ? oldY - 6 : oldY + 6;
        Canvas canvas = owner != null ? owner : Screen.canvas;
        if (canvas != null) {
            canvas.repaint(bounds.x, Math.min(oldY, bounds.y), bounds.width, bounds.height + 6);
        }
        if (listener != null) {
            listener.onEvent(this, selected ? 2001 : 2002);
        }
        return true;
    }
}
