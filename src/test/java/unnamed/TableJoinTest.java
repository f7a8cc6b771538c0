/*
 * Drives the client through an emulator to check sitting at a table from the room: the seat list
 * and the timed tip that swallows keys, the focus hint that fades, a player list the client
 * refuses, and the error when the server is down. Each test starts the emulator and reaches the
 * table through the room's command; `field` reads private canvas state that has no accessor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class TableJoinTest {

    /**
     * Reads a private field by reflection; `getDeclaredField` looks only at the runtime class
     * itself, not its superclasses, so the field must be declared there.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Clearing `tipsShown` before sitting makes the table open with the tip countdown running,
     * which the tip tests rely on.
     */
    static TableCanvas sitWithTip() throws Exception {
        Emulator.start();
        Utils.app.room.tipsShown = false;
        return Emulator.sit("入座");
    }

    @Test
    public void theRoomOpensAndSittingShowsFourSeatsWithTheTip() throws Exception {
        Emulator.start();
        Emulator.leave();
        assertTrue(Emulator.current() instanceof RoomScreen);
        TableCanvas canvas = sitWithTip();
        assertSame(canvas.table, Utils.app.room.table);
        assertEquals(9, canvas.tipSeconds);
        for (int i = 0; i < 4; i++) {
            assertTrue(canvas.table.players[i].user.name.length() > 0);
        }
        assertTrue(canvas.table.players[3].user.name.startsWith("玩家"));
    }

    @Test
    public void theTipSwallowsKeysUntilSelectThenTheLeftSoftKeyTogglesTheRows() throws Exception {
        TableCanvas canvas = sitWithTip();
        // While the tip shows, this key is swallowed: the row of menu buttons stays hidden.
        Emulator.key(-6);
        assertFalse(canvas.menuButtons[0].visible);
        // This key ends the tip (`tipSeconds` becomes -1); only after that does -6 reach the
        // button rows.
        Emulator.key(-5);
        assertEquals(-1, canvas.tipSeconds);
        // Each later press swaps the visible row, from button 0's row to button 7's row and back.
        Emulator.key(-6);
        assertTrue(canvas.menuButtons[0].visible);
        assertFalse(canvas.menuButtons[7].visible);
        Emulator.key(-6);
        assertFalse(canvas.menuButtons[0].visible);
        assertTrue(canvas.menuButtons[7].visible);
    }

    @Test
    public void theTipGoesAwayByItselfAfterNineSeconds() throws Exception {
        TableCanvas canvas = sitWithTip();
        // From its first step on, so that the time the table took to open is not counted.
        Emulator.waitFor(() -> canvas.tipSeconds == 8);
        long start = System.currentTimeMillis();
        Emulator.waitFor(() -> canvas.tipSeconds == -1);
        long shown = System.currentTimeMillis() - start;
        // The window leaves room for timer jitter around the eight remaining one-second steps.
        assertTrue("shown " + shown, shown > 7000 && shown < 9500);
    }

    @Test
    public void theRightSoftKeyFocusesTheFirstEnabledIconAndItsHintFades() throws Exception {
        Emulator.start();
        Utils.app.room.tipsShown = true;
        TableCanvas canvas = Emulator.sit("入座");
        Emulator.key('0');
        // Button 9 becomes enabled only after the round moves on, so the test waits for it before
        // focusing.
        Emulator.waitFor(() -> canvas.menuButtons[9].enabled);
        long start = System.currentTimeMillis();
        Emulator.key(-7);
        assertSame(canvas.menuButtons[9], canvas.bottomBar.getFocused());
        assertEquals("托管", field(canvas, "hintText"));
        Emulator.waitFor(() -> {
            try {
                return ((Integer) field(canvas, "hintTimer")) == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        long shown = System.currentTimeMillis() - start;
        assertTrue("shown " + shown, shown > 1000 && shown < 3500);
    }

    @Test
    public void aPlayerListOfThreeKeepsTheRoom() throws Exception {
        Emulator.start();
        Emulator.leave();
        Packet players = Emulator.received(Packet.PLAYERS, 0, false, 3, 0, "p0", 0, 1000L, 1, 0, 0, 0L, 0L,
                1, "p1", 0, 1000L, 1, 0, 0, 0L, 0L, 2, "p2", 0, 1000L, 1, 0, 0, 0L, 0L);
        // The list holds three seat entries; `joinTable` refuses it and the client stays in the
        // room with no table.
        assertFalse(new TableCanvas(Utils.app, Utils.app.room).joinTable(players));
        assertTrue(Emulator.current() instanceof RoomScreen);
        assertNull(Utils.app.room.table);
    }

    @Test
    public void sittingDownWithTheServerStoppedShowsAnError() throws Exception {
        Emulator.start();
        Emulator.leave();
        Emulator.server.stop();
        try {
            // Waiting until the client sees itself offline makes the join attempt fail rather than
            // race the disconnect.
            Emulator.waitFor(() -> !Utils.app.online);
            Emulator.command("入座");
            Emulator.waitFor(() -> Emulator.current() instanceof Alert);
            assertEquals("错误", Emulator.current().getTitle());
            Emulator.waitFor(() -> Emulator.current() instanceof RoomScreen);
        } finally {
            // Restarting in `finally` keeps a server up for later tests even when an assertion
            // fails.
            Emulator.restartServer();
        }
    }
}
