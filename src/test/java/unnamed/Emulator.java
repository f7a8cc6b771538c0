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
    /**
     * Everything printed since the start, the stand-in's reports among it.
     */
    static java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    static TableCanvas canvas;

    static final String[] OPTIONS = {"delay=0", "declare=1500", "pause=200", "turn=4", "watchDelay=40"};
    static String counter;

    static void start() throws Exception {
        start("counter=1000");
    }

    /**
     * counter is the stand-in's counter-declare window; a different one restarts it.
     */
    static synchronized void start(String counter) throws Exception {
        if (server != null) {
            if (!counter.equals(Emulator.counter)) {
                leave();
                server.stop();
                waitFor(() -> !Utils.app.online);
                Emulator.counter = counter;
                restartServer();
            }
            return;
        }
        Emulator.counter = counter;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            final java.io.PrintStream out = System.out;

            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                out.write(b);
            }
        }, true, "UTF-8"));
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
        String[] options = new String[OPTIONS.length + 2];
        System.arraycopy(OPTIONS, 0, options, 2, OPTIONS.length);
        options[0] = port;
        options[1] = counter;
        return options;
    }

    /**
     * A new stand-in on the same port, after a test stopped the old one.
     */
    static void restartServer() throws Exception {
        server = GameServer.start(options("port=" + server.getPort()));
    }

    /**
     * A packet as the reader thread gets it from the wire: an Integer is a byte, a Long an int,
     * an int[] a card list.
     */
    static Packet received(int type, Object... fields) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.writeByte((Integer) field);
            } else if (field instanceof Long) {
                out.writeInt(((Long) field).intValue());
            } else if (field instanceof Boolean) {
                out.writeBoolean((Boolean) field);
            } else if (field instanceof String) {
                out.writeUTF((String) field);
            } else {
                int[] cards = (int[]) field;
                out.writeByte(cards.length);
                for (int card : cards) {
                    out.writeByte(card);
                }
            }
        }
        return new Packet(type, bytes.toByteArray());
    }

    /**
     * Back in the room: leaves any open table, lets a packet being handled finish and a notice
     * time out.
     */
    static void leave() throws Exception {
        if (Utils.app.room.table != null) {
            canvas.leaveTable(true);
            synchronized (canvas.table) {
                Thread.yield();
            }
        }
        waitFor(() -> !(current() instanceof javax.microedition.lcdui.Alert));
        Utils.app.showHall();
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
        paint();
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /**
     * Waits until the events queued so far, and the screen changes they queue, are handled.
     */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
            Utils.app.display.callSerially(handled::countDown);
            handled.await();
        }
    }

    /**
     * Headless MicroEmulator draws nothing, so the screen is painted here as a phone would
     * before a key; a fault in paint fails the test.
     */
    static void paint() {
        display().paint(javax.microedition.lcdui.Image.createImage(208, 208).getGraphics());
    }

    /**
     * Opens the menu row with the left soft key and selects button index, once no notice covers
     * the table.
     */
    static void menu(TableCanvas canvas, int index) throws Exception {
        waitFor(() -> current() == canvas);
        if (!canvas.menuButtons[0].visible) {
            key(-6);
        }
        for (int i = 0; i < 6 && canvas.bottomBar.getFocused() != canvas.menuButtons[index]; i++) {
            key(-4);
        }
        org.junit.Assert.assertSame(canvas.menuButtons[index], canvas.bottomBar.getFocused());
        key(-5);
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
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + screen);
    }

    static void waitForPrinted(String text) throws Exception {
        waitFor(() -> {
            synchronized (printed) {
                return new String(printed.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).contains(text);
            }
        });
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20000);
    }

    static void waitFor(BooleanSupplier condition, int millis) throws InterruptedException {
        for (int i = 0; i < millis / 20; i++) {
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
        leave();
        command(label);
        waitFor(() -> current() instanceof TableCanvas && ((TableCanvas) current()).table.state > 0);
        canvas = (TableCanvas) current();
        return canvas;
    }
}
