/*
 * Sits at a table of the running test server and drives chat, settings, user info, help, exit and
 * the server's dialogs through key presses and command labels. Checks cover the screens shown and
 * the reports that reach the captured output. sit must come first in each test, and several tests
 * sit again after leaving, because one emulator and its room serve every test in the JVM. answer
 * has the server push a dialog, replies with a command, and waits for the reply's report.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The menu row's buttons and the server's dialogs, through the keys and commands.
 */
public class MenuTest {

    /**
     * These match the values of Widget.KEY_DOWN and KEY_FIRE, but here they go to the display as
     * raw key codes.
     */
    static final int DOWN = -2;
    static final int SELECT = -5;

    TableCanvas canvas;

    void sit() throws Exception {
        Emulator.start();
        Utils.app.room.tipsShown = true;
        // Emulator.sit leaves any open table first and returns once the new table's state is above
        // 0.
        canvas = Emulator.sit("入座");
    }

    static String text(Form form) {
        // Joins only the StringItem texts, in form order and without separators; other items such
        // as a TextField are skipped.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    void answer(String form, String button, String printed) throws Exception {
        // The test server turns this text into a MessageDialog on the program, which the wait
        // below requires.
        Emulator.server.command(form);
        Emulator.waitFor(() -> Emulator.current() instanceof MessageDialog);
        Emulator.command(button);
        Emulator.waitForPrinted(printed);
    }

    @Test
    public void chatSendsToTheTableAndBlinksWhileClosed() throws Exception {
        sit();
        Emulator.key('6');
        assertTrue(Emulator.current() instanceof ChatRoom);
        ChatRoom chat = (ChatRoom) Emulator.current();
        TextField input = (TextField) chat.get(chat.size() - 1);
        // A send is tried while the field is still empty, before the text is set.
        Emulator.command("发送");
        input.setString("大家好");
        Emulator.command("发送");
        // The message appears in the form's StringItem text after ": ", and the form still has two
        // items afterwards.
        Emulator.waitFor(() -> text(chat).contains(": 大家好"));
        assertEquals(2, chat.size());
        Emulator.command("返回");
        assertSame(canvas, Emulator.current());
        // A chat packet that arrives while the chat screen is closed sets blinking; opening chat
        // with '6' clears it.
        canvas.table.onPacket(Emulator.received(Packet.CHAT_MESSAGE, "机器人1", "你好"));
        assertTrue(canvas.blinking);
        Emulator.key('6');
        assertFalse(canvas.blinking);
        Emulator.command("返回");
    }

    @Test
    public void settingsAreToggledThenDiscardedOrApplied() throws Exception {
        sit();
        boolean sound = Sound.enabled;
        try {
            Emulator.menu(canvas, 2);
            assertTrue(canvas.settingsOpen);
            assertEquals(4, canvas.optionCount);
            Emulator.key(-1);
            // UP from the selection the panel opens with lands on 3, the last of the four options.
            assertEquals(3, canvas.settingsSelection);
            Emulator.key(DOWN);
            Emulator.key('5');
            Emulator.key('3');
            // '3' closes the panel without applying the toggle, so Sound.enabled keeps its old
            // value.
            assertFalse(canvas.settingsOpen);
            assertEquals(sound, Sound.enabled);

            Emulator.menu(canvas, 2);
            // SELECT then '8' is pressed once for each of the four options before '1' applies them
            // all.
            for (int option = 0; option < 4; option++) {
                Emulator.key(SELECT);
                Emulator.key('8');
            }
            Emulator.key('1');
            assertEquals(!sound, Sound.enabled);
            assertFalse(Utils.settings.chatEnabled);
            assertFalse(Utils.app.room.inChatRoom);
            // Applying the settings sends the watch setting, which the server reports as "allow
            // watch 0".
            Emulator.waitForPrinted("allow watch 0");
            Emulator.key('6');
            // With chat now disabled, '6' shows the dialog titled "聊天提示" instead of the chat room.
            assertEquals("聊天提示", Emulator.current().getTitle());
            Emulator.command("确定");

            assertTrue(Utils.settings.autoRaise);
            canvas = Emulator.sit("入座");
            // No '0' is pressed at the new table, so with autoRaise on the own seat must reach
            // status 2 or the game must move past state 1 by itself.
            Emulator.waitFor(() -> canvas.table.players[3].status == 2 || canvas.table.state > 1);
        } finally {
            // Restores the shared settings so later tests start from defaults even if an assertion
            // failed.
            Sound.enabled = sound;
            Utils.settings = new Settings();
            Utils.app.room.setChatEnabled(true);
        }
    }

    @Test
    public void userInfoAndHelpOpenTheirTextAndReturn() throws Exception {
        sit();
        Emulator.menu(canvas, 3);
        MessageDialog info = (MessageDialog) Emulator.current();
        assertEquals("用户信息", info.getTitle());
        String text = text(info);
        // Seats are listed with "右：" before "左：" and "上：" before "下：".
        assertTrue(text.indexOf("右：") < text.indexOf("左：") && text.indexOf("上：") < text.indexOf("下："));
        assertTrue(text.contains("昵称:" + canvas.table.players[3].user.name + "\n胜:"));
        // players[0] is a server bot, whose fortune appears as 1000.
        assertTrue(text.contains("昵称:" + canvas.table.players[0].user.name + "\n财富值:1000"));
        Emulator.command("返回");
        assertSame(canvas, Emulator.current());
        Emulator.key('9');
        assertEquals("帮助", Emulator.current().getTitle());
        assertTrue(text((Form) Emulator.current()).startsWith("打法规则"));
        Emulator.command("返回");
        assertSame(canvas, Emulator.current());
    }

    @Test
    public void exitAsksTheServerOutsideAGameAndConfirmsDuringOne() throws Exception {
        sit();
        Emulator.menu(canvas, 5);
        // Before readying, the exit button opens "退出提示", and "返回" leaves the player at the table.
        assertEquals("退出提示", Emulator.current().getTitle());
        Emulator.command("返回");
        assertSame(canvas, Emulator.current());
        Emulator.menu(canvas, 5);
        Emulator.command("退出");
        Emulator.waitFor(() -> Emulator.current() instanceof RoomScreen);
        // Confirming sends an exit request, which the server reports with the own name.
        Emulator.waitForPrinted("exit " + canvas.table.players[3].user.name);

        sit();
        // '0' readies; the exit dialog changes once inProgress is set.
        Emulator.key('0');
        Emulator.waitFor(() -> canvas.table.inProgress);
        Emulator.menu(canvas, 5);
        assertTrue(Emulator.current() instanceof MessageDialog);
        Emulator.command("否");
        assertSame(canvas, Emulator.current());
        Emulator.menu(canvas, 5);
        Emulator.command("是");
        // "是" returns to the room at once, with no wait, while the server reports a leave.
        assertTrue(Emulator.current() instanceof RoomScreen);
        Emulator.waitForPrinted("leave " + canvas.table.players[3].user.name);
        sit();
    }

    @Test
    public void theServersQuestionsAreAnsweredAndItsNoticesLeave() throws Exception {
        sit();
        // Each reply must produce exactly the report text given, and the program must stay at the
        // table.
        answer("2 同意他加入吗?", "是", "answer REQUEST_ANSWER true");
        assertSame(canvas, Emulator.current());
        answer("10 同意他旁观吗?", "是", "answer REQUEST_ANSWER false");
        answer("3 再来一局吗?", "否", "answer ANSWER 0");
        Emulator.server.command("1 欢迎入座。");
        Emulator.waitFor(() -> Emulator.current() instanceof MessageDialog);
        // A plain notice closes with "确定" and keeps the table shown.
        Emulator.command("确定");
        assertSame(canvas, Emulator.current());
        // The program leaves the table when this notice is confirmed.
        answer("9 本桌已解散。", "确定", "leave " + canvas.table.players[3].user.name);
        assertTrue(Emulator.current() instanceof RoomScreen);
        sit();
        answer("5 本桌人数不足，要离开吗?", "是", "leave " + canvas.table.players[3].user.name);
        assertTrue(Emulator.current() instanceof RoomScreen);
        // After leaving, the room holds no table.
        assertNull(Utils.app.room.table);
        sit();
        Emulator.server.command("6 您已被请出本桌。");
        Emulator.waitFor(() -> Emulator.current() instanceof MessageDialog);
        Emulator.command("确定");
        assertTrue(Emulator.current() instanceof RoomScreen);
    }

    @Test
    public void aLostConnectionGoesBackToTheRoomAndSittingReconnects() throws Exception {
        sit();
        // Stopping the server makes the program show a MessageDialog; confirming it returns to the
        // room offline.
        Emulator.server.stop();
        try {
            Emulator.waitFor(() -> Emulator.current() instanceof MessageDialog);
            Emulator.command("确定");
            assertTrue(Emulator.current() instanceof RoomScreen);
            assertFalse(Utils.app.online);
        } finally {
            // Runs in finally so later tests get a server on a new port even when an assertion
            // failed.
            Emulator.restartServer();
        }
        sit();
        // Sitting again connects to the restarted server.
        assertTrue(Utils.app.online);
    }
}
