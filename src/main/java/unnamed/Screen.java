package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The canvas on screen and the font every screen draws with.
 */
public final class Screen {

    public static Canvas canvas;
    public static Font font = Font.getDefaultFont();
    public static int fontHeight = font.getHeight();

    public static final void setup(Canvas screen, boolean fullScreen) {
        canvas = screen;
        screen.setFullScreenMode(fullScreen);
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
    }
}
