/*
 * Follows the bots-only table as a watcher: seat names and permission, the history replay catching
 * up to the live round, and a watcher's disabled controls and confirmed exit. `watch` sets the
 * shared `canvas` and `table` fields and must run first in every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Watching the stand-in's bots-only table, which is already playing.
 */
public class WatchTest {

    TableCanvas canvas;
    GameTable table;

    void watch() throws Exception {
        Emulator.start();
        Utils.app.room.tipsShown = true;
        canvas = Emulator.sit("旁观");
        table = canvas.table;
        // The hand shows only once the history replay has finished, so every test starts from live
        // play.
        Emulator.waitFor(() -> !table.replaying && canvas.playerHand.visible);
    }

    @Test
    public void watchingShowsTheBotsTableFromTheWatchedSeat() throws Exception {
        watch();
        assertTrue(table.watching);
        for (int seat = 0; seat < 4; seat++) {
            assertTrue(table.players[seat].user.name.startsWith("机器人"));
        }
        assertEquals(1, table.players[3].permission);
    }

    @Test
    public void theHistoryShowsTheRoundAsItStandsThenItFollowsLive() throws Exception {
        watch();
        assertTrue(canvas.playerHand.visible);
        Emulator.waitFor(() -> table.state == 6);
        // Locking the table keeps the visible cards and `cardCount` from changing between the
        // count and the check.
        synchronized (table) {
            int held = 0;
            while (table.hand[held].visible) {
                held++;
            }
            assertEquals(table.players[3].cardCount, held);
        }
        assertTrue(canvas.showInfo);
        assertTrue(table.trumpSuit >= 0);
        int before = table.players[0].cardCount;
        Emulator.waitFor(() -> table.players[0].cardCount != before);
    }

    @Test
    public void aWatcherCannotActButCanLeaveAfterAsking() throws Exception {
        watch();
        assertFalse(canvas.playerHand.focusable);
        assertFalse(table.hand[0].enabled);
        int state = table.state;
        int status = table.players[3].status;
        Emulator.key('0');
        Emulator.key('2');
        // Looks at least 50 times, about one second, and keeps looking until the round state
        // changes, so the check spans a real turn.
        for (int look = 0; look < 50 || table.state == state; look++) {
            for (int i = 0; i < 10; i++) {
                assertFalse(canvas.actionButtons[i].visible);
            }
            assertFalse(canvas.menuButtons[9].enabled);
            Thread.sleep(20);
        }
        // The watched seat's status may change only if the game itself moved on.
        assertTrue(table.players[3].status == status || table.state != state);

        Emulator.menu(canvas, 2);
        assertEquals(3, canvas.optionCount);
        Emulator.key('3');
        Emulator.menu(canvas, 5);
        // Asking first: "否" keeps the table screen, "是" returns to the room.
        assertEquals("您真的要退出旁观吗?", MenuTest.text((MessageDialog) Emulator.current()));
        Emulator.command("否");
        assertSame(canvas, Emulator.current());
        Emulator.menu(canvas, 5);
        Emulator.command("是");
        assertTrue(Emulator.current() instanceof RoomScreen);
    }
}
