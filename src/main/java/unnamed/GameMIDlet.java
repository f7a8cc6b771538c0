package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: it opens the room screen, the one lobby.
 */
public final class GameMIDlet extends MIDlet {

    public Display display;
    public RoomScreen room;
    /**
     * True while the connection to the game server is open.
     */
    public boolean online;

    protected final void startApp() {
        if (room == null) {
            Utils.app = this;
            display = Display.getDisplay(this);
            room = new RoomScreen(this);
        }
        display.setCurrent(room);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        room.disconnect();
    }

    public final void showHall() {
        display.setCurrent(room);
    }
}
