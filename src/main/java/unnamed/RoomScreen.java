/*
 * Shows the lobby form with sit, watch and quit commands and runs the client's network side. A sit
 * or watch command connects on a background thread when offline, starts run as the reader thread
 * and sends a join. run turns each player list into a TableCanvas and passes later packets to the
 * table, and openTable drives that canvas's clock from one more thread. send is shared by all
 * these threads and synchronized; disconnect, called from any of them, ends the reader by closing
 * the connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * The lobby. It owns the one connection to the game server, reads its packets on its own thread
 * and hands the table's packets to the open table.
 */
public final class RoomScreen extends Form implements CommandListener, Runnable {

    /**
     * Left null: the table screen then reads /roomres.png itself.
     */
    public Image roomImage;
    /**
     * Cleared by onLeaveTable and when the connection is lost; the clock thread stops once this
     * field no longer equals the opened canvas's table.
     */
    public GameTable table;
    public int roomId;
    public boolean tipsShown;
    public boolean hideTips;
    public boolean inChatRoom;

    private GameMIDlet midlet;
    private Command sitCommand;
    private Command watchCommand;
    private Command quitCommand;
    private TableCanvas canvas;
    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * A fixed prefix plus the clock in milliseconds mod 1000, so the suffix is 0..999; a clock of
     * 1234567 gives 567, and two clients can get the same name.
     */
    private String userName = "玩家" + System.currentTimeMillis() % 1000;

    public RoomScreen(GameMIDlet midlet) {
        super(TableCanvas.titleText);
        this.midlet = midlet;
        append("游戏大厅\n入座：和三个电脑玩家开一桌。\n旁观：观看一桌正在进行的游戏。");
        sitCommand = new Command("入座", Command.SCREEN, 1);
        watchCommand = new Command("旁观", Command.SCREEN, 2);
        quitCommand = new Command("退出", Command.EXIT, 3);
        addCommand(sitCommand);
        addCommand(watchCommand);
        addCommand(quitCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == quitCommand) {
            disconnect();
            midlet.notifyDestroyed();
            return;
        }
        // Every command except quit and watch is sit, mode 0.
        final int mode = command == watchCommand ? 1 : 0;
        // Connecting and sending can block, so join runs off the thread that delivered the
        // command.
        new Thread() {
            public void run() {
                RoomScreen.this.join(mode);
            }
        }.start();
    }

    /**
     * Connects first when offline; a server that cannot be reached gives a notice.
     */
    private final void join(int mode) {
        if (!midlet.online) {
            // Read from the application properties; when the property is absent a fixed default is
            // used.
            String address = midlet.getAppProperty("Game-Server");
            try {
                connection = (StreamConnection) Connector.open("socket://" + (address == null ? "127.0.0.1:7001" : address));
                in = connection.openDataInputStream();
                out = connection.openDataOutputStream();
            } catch (Exception e) {
                // Resets online and closes any half-opened streams, so a later try starts from
                // scratch.
                disconnect();
                Utils.alert("错误", "无法连接游戏服务器，请稍后再试。");
                return;
            }
            midlet.online = true;
            inChatRoom = true;
            // The reader thread starts only when a connection is opened; later joins on the same
            // connection reuse it.
            new Thread(this).start();
        }
        // One mode byte (0 sit, 1 watch), then the name; a failed connect returns before this
        // line.
        send(new Packet(Packet.JOIN).putByte(mode).putUTF(userName));
    }

    /**
     * Reads until the connection fails. The player list opens the table; every other packet
     * goes to it.
     */
    public final void run() {
        try {
            while (true) {
                // Blocks until a whole packet has arrived.
                Packet packet = Packet.read(in);
                if (packet.type == Packet.PLAYERS) {
                    openTable(packet);
                } else if (table != null) {
                    table.onPacket(packet);
                }
            }
        } catch (IOException e) {
        }
        // Reached on any read failure, including the one caused by disconnect closing the
        // connection.
        disconnect();
        if (table != null) {
            table = null;
            // The notice reports to the last opened canvas with form id 8.
            new MessageDialog().showMessage("提示", "与服务器的连接已断开。", canvas, 8);
        }
    }

    private final void openTable(Packet packet) {
        final TableCanvas opened = new TableCanvas(midlet, this);
        // A rejected player list leaves the current screen, the canvas and its clock as they were.
        if (!opened.joinTable(packet)) {
            return;
        }
        canvas = opened;
        tipsShown = true;
        midlet.display.setCurrent(canvas);
        // The clock runs while this table is the open one.
        new Thread() {
            public void run() {
                // The loop sleeps 250 ms between ticks, so about four ticks a second, each given
                // the current time.
                while (table == opened.table) {
                    opened.onClockTick(System.currentTimeMillis());
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Synchronized so packets from the join, reader, clock and UI threads never interleave on the
     * stream; with no connection the packet is dropped.
     */
    public final synchronized void send(Packet packet) {
        if (out == null) {
            return;
        }
        try {
            packet.write(out);
        } catch (IOException e) {
            // A failed write drops the whole connection, which also stops the reader.
            disconnect();
        }
    }

    public final void setChatEnabled(boolean enabled) {
        inChatRoom = enabled;
        send(new Packet(Packet.CHAT_JOIN).putBoolean(enabled));
    }

    public final void onLeaveTable() {
        table = null;
    }

    /**
     * Closing the connection also ends the reader thread.
     */
    public final void disconnect() {
        // out is cleared first, so any later send returns at once instead of writing to a closing
        // stream.
        midlet.online = false;
        out = null;
        try {
            if (connection != null) {
                connection.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        connection = null;
    }
}
