package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button drawn from images. Fired, it reports 1001 to its own listener, or to its group's when it
 * has none, which is how TableCanvas wires every button.
 */
public final class ImageButton extends Widget {

    private Image normalImage;
    private Image focusedImage;
    private Image disabledImage;

    public ImageButton() {
    }

    public ImageButton(Rect frame) {
        setBounds(frame);
    }

    /**
     * Any image may be null. The pressed image is accepted but never drawn, since a button acts
     * the moment it is fired.
     */
    public final void setImages(Image normal, Image focused, Image pressed, Image disabled) {
        normalImage = normal;
        focusedImage = focused;
        disabledImage = disabled;
    }

    /**
     * A disabled button shows its disabled image (the normal one if it has none). The focused one
     * of the active group also gets a white frame, because the placeholder images are flat colour
     * and the focused image alone may not show the difference; the frame is drawn for a disabled
     * button too, so focus resting on it can still be found.
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        boolean focusShown = showsFocus();
        Image image = normalImage;
        if (!enabled) {
            if (disabledImage != null) {
                image = disabledImage;
            }
        } else if (focusShown && focusedImage != null) {
            image = focusedImage;
        }
        if (image != null) {
            g.drawImage(image, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
        }
        if (focusShown) {
            g.setColor(0xFFFFFF);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }

    /**
     * Only select is used. A hidden or disabled button swallows it without reporting.
     */
    public final boolean handleKey(int key) {
        if (key != KEY_FIRE) {
            return false;
        }
        if (visible && enabled) {
            ComponentListener target = listener;
            if (target == null && parent != null) {
                target = parent.listener;
            }
            if (target != null) {
                target.onEvent(this, 1001);
            }
        }
        return true;
    }
}
