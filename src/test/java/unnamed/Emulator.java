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

    static final String[] OPTIONS = {"delay=0", "declare=400", "counter=60000", "pause=200", "watchDelay=40"};

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = GameServer.start(options("port=0"));
        File jad = File.createTempFile("game", ".jad");
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: Shengji,,unnamed.GameMIDlet\nMIDlet-Name: Shengji\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0\n"
                + "Game-Server: 127.0.0.1:" + server.getPort() + "\n").getBytes("UTF-8"));
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.GameMIDlet"});
        waitFor(() -> current() instanceof RoomScreen);
    }

    static String[] options(String port) {
        String[] options = new String[OPTIONS.length + 1];
        System.arraycopy(OPTIONS, 0, options, 1, OPTIONS.length);
        options[0] = port;
        return options;
    }

    /**
     * A new stand-in on the same port, after a test stopped the old one.
     */
    static void restartServer() throws Exception {
        server = GameServer.start(options("port=" + server.getPort()));
    }

    /**
     * The packet as the reader thread gets it from the wire.
     */
    static Packet received(Packet packet) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        packet.write(new java.io.DataOutputStream(bytes));
        return Packet.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    /**
     * Back in the room, leaving any open table.
     */
    static void leave() throws Exception {
        if (current() instanceof TableCanvas) {
            ((TableCanvas) current()).leaveTable(true);
        }
        waitFor(() -> current() instanceof RoomScreen);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Utils.app).getDisplayAccess();
    }

    static Displayable current() {
        return Utils.app == null ? null : Utils.app.display.getCurrent();
    }

    /**
     * Presses and releases a key and waits until the program has handled both.
     */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
        Utils.app.display.callSerially(handled::countDown);
        handled.await();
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
        leave();
        command(label);
        waitFor(() -> current() instanceof TableCanvas && ((TableCanvas) current()).table.state > 0);
        return (TableCanvas) current();
    }
}
