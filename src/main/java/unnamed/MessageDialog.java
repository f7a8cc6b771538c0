/*
 * Builds a modal Form with a title, one text item and one or two soft-key commands, then makes it
 * the current screen. Each show method first fills the command slots through addButton, and open
 * then sets the text, stores the listener and form id, records the screen underneath and switches
 * the display. commandAction maps the pressed command back to its id through the two parallel slot
 * arrays.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A text with one or two buttons. Each button answers the listener with its id and the form id
 * the dialog was opened with; without a listener the dialog returns to the screen before it.
 */
public final class MessageDialog extends Form implements CommandListener {

    /**
     * Ids passed to onDialogResult as the first argument; the single button of showText reports 31
     * instead.
     */
    public static final int OK = 1;
    public static final int YES = 2;
    public static final int NO = 3;

    private TableListener listener;
    private int formType;
    private Displayable previous;
    /**
     * Slot i pairs a command with the id it reports; only the slot-0 command is compared, so any
     * other command reports slot 1's id.
     */
    private Command[] commands = new Command[2];
    private int[] buttonIds = new int[2];

    public MessageDialog() {
        super("");
    }

    public final void showConfirm(String title, String text, TableListener listener, int formType) {
        // The yes button sits in slot 0 and the no button in slot 1, so pressing them reports YES
        // (2) and NO (3).
        addButton(0, new Command("是", Command.OK, 1), YES);
        addButton(1, new Command("否", Command.BACK, 2), NO);
        open(title, text, listener, formType);
    }

    public final void showMessage(String title, String text) {
        showMessage(title, text, null, 0);
    }

    public final void showMessage(String title, String text, TableListener listener, int formType) {
        addButton(0, new Command("确定", Command.OK, 1), OK);
        open(title, text, listener, formType);
    }

    /**
     * Its one button answers 31.
     */
    public final void showText(String title, String text, TableListener listener, int formType, String label, int commandType) {
        addButton(0, new Command(label, commandType, 1), 31);
        open(title, text, listener, formType);
    }

    /**
     * Shown last, once its buttons are there.
     */
    private final void open(String title, String text, TableListener listener, int formType) {
        setTitle(title);
        append(text);
        this.listener = listener;
        this.formType = formType;
        // Taken before setCurrent, so it is the screen under the dialog, which is restored when
        // there is no listener.
        previous = Utils.app.display.getCurrent();
        setCommandListener(this);
        Utils.app.display.setCurrent(this);
    }

    private final void addButton(int index, Command command, int id) {
        commands[index] = command;
        buttonIds[index] = id;
        addCommand(command);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // With showMessage only slot 0 is filled, so its one command always matches commands[0]
        // and reports OK.
        int id = command == commands[0] ? buttonIds[0] : buttonIds[1];
        if (listener != null) {
            listener.onDialogResult(id, formType);
        } else if (previous != null) {
            Utils.app.display.setCurrent(previous);
        }
    }
}
