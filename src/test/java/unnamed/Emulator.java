package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The stand-in server on a free loopback port and the program in headless MicroEmulator pointed
 * at it, started once for all the tests of the JVM; keys and commands go to the current screen.
 */
final class Emulator {

    static GameServer server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = GameServer.start(new String[] {"port=0", "delay=0", "declare=400", "counter=60000", "pause=200", "watchDelay=40"});
        File jad = File.createTempFile("game", ".jad");
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: Shengji,,unnamed.GameMIDlet\nMIDlet-Name: Shengji\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
                + "Game-Server: 127.0.0.1:" + server.getPort() + "\n").getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.GameMIDlet"});
        waitFor(() -> current() instanceof RoomScreen);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Utils.app).getDisplayAccess();
    }

    static Displayable current() {
        return Utils.app == null ? null : Utils.app.display.getCurrent();
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /**
     * Fires the command with this label on the current screen.
     */
    static void command(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(screen);
        for (int i = 0; i < list.size(); i++) {
            Command command = (Command) list.elementAt(i);
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * From the room, sits at a new table and returns its screen.
     */
    static TableCanvas sit(String label) throws Exception {
        start();
        if (current() instanceof TableCanvas) {
            ((TableCanvas) current()).leaveTable(true);
        }
        waitFor(() -> current() instanceof RoomScreen);
        command(label);
        waitFor(() -> current() instanceof TableCanvas);
        return (TableCanvas) current();
    }
}
