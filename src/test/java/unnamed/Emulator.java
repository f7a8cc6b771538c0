package unnamed;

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

    static final String[] OPTIONS = {"port=0", "delay=0", "declare=1500", "counter=1000", "pause=200", "turn=60", "watchDelay=40"};
    /**
     * The options the running stand-in was given beside OPTIONS, which they override.
     */
    static String[] options;

    /**
     * The stand-in with OPTIONS; options override them, and other options than the running
     * stand-in's start a new one.
     */
    static synchronized void start(String... options) throws Exception {
        if (server != null) {
            if (!java.util.Arrays.equals(options, Emulator.options)) {
                leave();
                server.stop();
                waitFor(() -> !Utils.app.online);
                Emulator.options = options;
                restartServer();
            }
            return;
        }
        Emulator.options = options;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            final java.io.PrintStream out = System.out;

            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                out.write(b);
            }
        }, true, "UTF-8"));
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "game.jad", "unnamed.GameMIDlet"});
        waitFor(() -> current() instanceof RoomScreen);
        restartServer();
    }

    /**
     * A new stand-in on a free port, where the program connects next: a stopped one's port may
     * not be free yet.
     */
    static void restartServer() throws Exception {
        String[] all = new String[OPTIONS.length + options.length];
        System.arraycopy(OPTIONS, 0, all, 0, OPTIONS.length);
        System.arraycopy(options, 0, all, OPTIONS.length, options.length);
        server = GameServer.start(all);
        java.lang.reflect.Field jad = org.microemu.app.Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((java.util.jar.Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes()
                .putValue("Game-Server", "127.0.0.1:" + server.getPort());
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
            handled();
        }
        waitFor(() -> !(current() instanceof javax.microedition.lcdui.Alert));
        Utils.app.showHall();
        waitFor(() -> current() instanceof RoomScreen);
    }

    /**
     * Waits until the packet that the open table is handling, if any, is handled to its end.
     */
    static void handled() {
        if (canvas != null) {
            synchronized (canvas.table) {
                Thread.yield();
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Utils.app).getDisplayAccess();
    }

    static Displayable current() {
        return Utils.app == null ? null : Utils.app.display.getCurrent();
    }

    /**
     * Presses and releases a key, once a packet being handled is handled, and waits until the
     * program has handled both.
     */
    static void key(int code) throws InterruptedException {
        handled();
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
