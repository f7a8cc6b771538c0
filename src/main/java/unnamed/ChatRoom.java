package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The table's messages, newest last, and a field to send one.
 */
public final class ChatRoom extends Form implements CommandListener {

    private TableCanvas canvas;
    private Display display;
    private RoomScreen client;
    private TextField input;
    private Command sendCommand;
    private Command backCommand;

    public ChatRoom(TableCanvas canvas, Display display, RoomScreen client) {
        super("聊天室");
        this.canvas = canvas;
        this.display = display;
        this.client = client;
        input = new TextField("发言:", "", 60, TextField.ANY);
        append(input);
        sendCommand = new Command("发送", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 2);
        addCommand(sendCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * true opens the chat screen, false goes back to the table.
     */
    public final void show(boolean open) {
        canvas.setChatOpen(open);
        display.setCurrent(open ? (Displayable) this : canvas);
    }

    /**
     * A message from the table: the canvas blinks its chat icon unless chat is open.
     */
    public final void add(String line) {
        insert(size() - 1, new StringItem(null, line + "\n"));
        canvas.onChatAction(1);
    }

    /**
     * Drops the messages of the table that is left.
     */
    public final void close() {
        while (size() > 1) {
            delete(0);
        }
    }

    /**
     * An empty message is not sent.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            show(false);
            return;
        }
        String text = input.getString().trim();
        if (text.length() == 0) {
            return;
        }
        client.send(new Packet(Packet.CHAT).putUTF(text));
        input.setString("");
    }
}
