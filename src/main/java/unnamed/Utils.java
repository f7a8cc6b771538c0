/*
 * Static helpers shared by the screens: loading and cutting images, showing notices, confirmations
 * and a waiting screen, sending pings, mapping key codes and drawing common pieces within a 208 by
 * 208 area. alert, showWaiting and ping need app to be set, mapKey needs Screen.canvas, and the
 * drawing helpers use Screen.font and Screen.fontHeight.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.game.Sprite;

public final class Utils {

    public static GameMIDlet app;
    public static Settings settings = new Settings();

    /**
     * Skips a header of skip bytes, then reads one PNG.
     */
    public static final Image loadImage(InputStream in, int skip) throws IOException {
        // A missing resource surfaces as an IOException, just as a read error would.
        if (in == null) {
            throw new IOException("no resource");
        }
        try {
            // The wrapper shares the same stream, so createImage starts reading right where the
            // skip ended.
            new DataInputStream(in).skipBytes(skip);
            return Image.createImage(in);
        } finally {
            // Closed in finally, so the stream is released on failure too.
            in.close();
        }
    }

    /**
     * Reads images stored as a 4-byte big-endian length and the PNG bytes, to the end of the
     * stream.
     */
    public static final Image[] loadImages(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no resource");
        }
        DataInputStream data = new DataInputStream(in);
        Vector images = new Vector();
        try {
            // Records are read until no bytes remain; two records of 100 and 200 bytes make a
            // 308-byte stream and two images. A truncated record makes readFully throw.
            while (data.available() > 0) {
                byte[] png = new byte[data.readInt()];
                data.readFully(png);
                images.addElement(Image.createImage(png, 0, png.length));
            }
        } finally {
            data.close();
        }
        // The images come back in stream order.
        Image[] result = new Image[images.size()];
        images.copyInto(result);
        return result;
    }

    /**
     * count frames of width x height, side by side along row row of the image.
     */
    public static final Image[] split(Image image, int width, int height, int count, int row) {
        Image[] frames = new Image[count];
        for (int i = 0; i < count; i++) {
            // Frame i starts at x = i*width and y = row*height; width 20, height 30 and row 2 give
            // frames at x 0, 20 and 40, all at y 60.
            frames[i] = Image.createImage(image, i * width, row * height, width, height, Sprite.TRANS_NONE);
        }
        return frames;
    }

    /**
     * Cuts columns x rows cells and returns them as [column][row].
     */
    public static final Image[][] splitGrid(Image image, int width, int height, int columns, int rows) {
        // Indexed column first, so cells[c][r] is cut at x = c*width and y = r*height.
        Image[][] cells = new Image[columns][];
        for (int column = 0; column < columns; column++) {
            cells[column] = new Image[rows];
            for (int row = 0; row < rows; row++) {
                cells[column][row] = Image.createImage(image, column * width, row * height, width, height, Sprite.TRANS_NONE);
            }
        }
        return cells;
    }

    /**
     * Shows a notice for two seconds, then returns to the screen that was current.
     */
    public static final void alert(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(2000);
        Displayable current = app.display.getCurrent();
        // setCurrent(alert, next) does not accept an Alert as next, so with no current screen or
        // an alert already up, the alert is shown on its own.
        if (current == null || current instanceof Alert) {
            app.display.setCurrent(alert);
        } else {
            app.display.setCurrent(alert, current);
        }
    }

    public static final void confirm(String title, String text, TableListener listener, int formType) {
        // The dialog reports YES or NO to the listener, together with formType.
        new MessageDialog().showConfirm(title, text, listener, formType);
    }

    /**
     * A screen without commands; the server's answer replaces it.
     */
    public static final void showWaiting(String text) {
        Form form = new Form("请稍候");
        form.append(text);
        app.display.setCurrent(form);
    }

    public static final void ping(int value) {
        // A PING packet with a single byte, sent through the room's connection.
        app.room.send(new Packet(Packet.PING).putByte(value));
    }

    /**
     * Digits, '*', '#' and the soft keys keep their codes; arrows and select become the Widget
     * keys.
     */
    public static final int mapKey(int keyCode) {
        // Non-negative codes and the two soft keys return here, so they never reach getGameAction.
        if (keyCode >= 0 || keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        switch (Screen.canvas.getGameAction(keyCode)) {
        case Canvas.UP:
            return Widget.KEY_UP;
        case Canvas.DOWN:
            return Widget.KEY_DOWN;
        case Canvas.LEFT:
            return Widget.KEY_LEFT;
        case Canvas.RIGHT:
            return Widget.KEY_RIGHT;
        case Canvas.FIRE:
            return Widget.KEY_FIRE;
        }
        // A negative code with no matching game action comes back unchanged.
        return keyCode;
    }

    public static final void removeItem(Form form, Item item) {
        // Walks backwards, so a deletion does not shift the indices still to be checked.
        for (int i = form.size() - 1; i >= 0; i--) {
            if (form.get(i) == item) {
                form.delete(i);
            }
        }
    }

    /**
     * The full description adds the player's record.
     */
    public static final String describeUser(User user, boolean full) {
        // For a user named A with 3 wins and 1 loss, full gives the name line, then a line with 3
        // and 1.
        String text = "昵称:" + user.name + "\n";
        if (full) {
            text += "胜:" + user.wins + " 负:" + user.losses + "\n";
        }
        return text;
    }

    public static final void drawBackground(Graphics g) {
        g.setColor(0xE0E0F0);
        // Fills the 208 by 208 square from the origin.
        g.fillRect(0, 0, 208, 208);
    }

    public static final void drawTitle(Graphics g, String title) {
        g.setFont(Screen.font);
        g.setColor(0);
        // x 104 is the middle of the 208-pixel width.
        g.drawString(title, 104, 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * A box, ticked when checked, and the label after it; the table's one style is 1.
     */
    public static final void drawCheckBox(Graphics g, String label, boolean checked, int x, int y, int style) {
        // With a font height of 16 the box is 14 pixels, the tick runs from (x+2, y+7) to (x+7,
        // y+12) to (x+12, y+2), and the label starts at x+18.
        int size = Screen.fontHeight - 2;
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, size, size);
        g.setColor(0);
        g.drawRect(x, y, size, size);
        if (checked) {
            g.drawLine(x + 2, y + size / 2, x + size / 2, y + size - 2);
            g.drawLine(x + size / 2, y + size - 2, x + size - 2, y + 2);
        }
        g.drawString(label, x + size + 4, y - 1, Graphics.LEFT | Graphics.TOP);
    }

    public static final void drawSelection(Graphics g, int x, int y, int width, int height) {
        g.setColor(0x0000C0);
        // The outline uses width-1 and height-1 so it stays inside the given width by height area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    public static final void drawButton(Graphics g, String label, int x, int y, int width, int height) {
        g.setColor(0x1A6AEA);
        g.fillRoundRect(x, y, width, height, 6, 6);
        g.setColor(0xFFFFFF);
        // The label is centred horizontally, 2 pixels below the top edge.
        g.drawString(label, x + width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Wraps the text to the screen width in a box whose top is y, raised so that it ends on
     * screen.
     */
    public static final void drawTip(Graphics g, String text, int y) {
        Vector lines = new Vector();
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            // A line grows one character at a time and closes when the next character would push
            // it past 196 pixels, or at the end of the text; empty text gives no lines.
            if (end == text.length() || Screen.font.substringWidth(text, start, end + 1 - start) > 196) {
                lines.addElement(text.substring(start, end));
                start = end;
            }
        }
        int height = lines.size() * Screen.fontHeight + 4;
        // Keeps the box's bottom at or above 208: 3 lines at a font height of 16 make height 52,
        // so a y of 180 becomes 156.
        int top = Math.min(y, 208 - height);
        g.setFont(Screen.font);
        g.setColor(0xFFFFE0);
        g.fillRect(2, top, 204, height);
        g.setColor(0);
        // The outline is one pixel narrower than the fill, so it lies on the filled area.
        g.drawRect(2, top, 203, height - 1);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 6, top + 2 + i * Screen.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
}
