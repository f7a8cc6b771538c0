/*
 * Drives a GameTable directly through onPacket, using packets built by Emulator.received on a
 * TableCanvas created beside the display. It checks seat rotation, declaring, plays, scoring, hand
 * order and a watcher's permission. open must run first in each test, since it builds the canvas
 * and feeds the PLAYERS packet. receive, deal and state are shorthands over onPacket, and hand
 * reads the own seat's cards. Only the last test makes the canvas the shown screen, so that it can
 * watch the display's paint events while a history is replayed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The rules of the client's table model, fed with server packets on a table that is not
 * connected.
 */
public class GameTableTest {

    /**
     * Rebuilt by each open call, since JUnit makes a new instance for every test method.
     */
    GameTable table;
    TableCanvas canvas;

    /**
     * Opens as a seated player rather than a watcher.
     */
    void open(int mySeat) throws Exception {
        open(mySeat, false);
    }

    void open(int mySeat, boolean watching) throws Exception {
        Emulator.start();
        // Screen.canvas is saved and put back around the constructor, so whatever it leaves there
        // is undone and Widget.repaint keeps aiming at the screen already shown.
        Canvas shown = Screen.canvas;
        canvas = new TableCanvas(Utils.app, new RoomScreen(Utils.app));
        Screen.canvas = shown;
        table = canvas.table;
        // Three header fields (own seat, watching flag, player count 4) followed by nine fields
        // per seat: 3 + 4 * 9 = 39.
        Object[] fields = new Object[3 + 4 * 9];
        fields[0] = mySeat;
        fields[1] = watching;
        fields[2] = 4;
        for (int seat = 0; seat < 4; seat++) {
            // Each seat is named "s" plus its server seat so rotation can be told apart. As
            // received encodes them, the Integers go out as bytes and 1000L as an int.
            Object[] player = {seat, "s" + seat, seat, 1000L, 1, 0, 1, 0L, 0L};
            System.arraycopy(player, 0, fields, 3 + seat * 9, 9);
        }
        // Players are read before initTable and onJoined, so the layout and the join both see all
        // four seats.
        assertEquals(4, table.readPlayers(Emulator.received(Packet.PLAYERS, fields)));
        canvas.initTable();
        table.onJoined();
    }

    /**
     * Hands the packet to onPacket on the test thread in place of the reader thread; no connection
     * is involved.
     */
    void receive(int type, Object... fields) throws Exception {
        table.onPacket(Emulator.received(type, fields));
    }

    void deal(int... ids) throws Exception {
        // The ids form one int[] field, written as a count byte and then one byte per card.
        receive(Packet.DEAL, ids);
    }

    void state(int state) throws Exception {
        // Only the state varies; every state change here sends the other fields as -1, 0, 0 and
        // true.
        receive(Packet.TABLE_STATE, state, -1, 0, 0, true);
    }

    int[] hand() {
        // Seat 3 is always the own seat after rotation, and its cardCount bounds the filled part
        // of table.hand.
        int[] ids = new int[table.players[3].cardCount];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = table.hand[i].id;
        }
        return ids;
    }

    @Test
    public void serverSeatsTurnSoThatTheOwnSeatIsThree() throws Exception {
        open(2);
        assertEquals("s2", table.players[3].user.name);
        assertEquals("s3", table.players[0].user.name);
        assertEquals("s0", table.players[1].user.name);
        assertEquals("s1", table.players[2].user.name);
        // Server seat 2 is the own seat, so a status with bit 0x20 sets managed on the canvas.
        receive(Packet.STATUS, 2, 0x21);
        assertTrue(canvas.managed);
        // Rotation puts server seat s at local (s - mySeat + 3) % 4, so server seat 3 with mySeat
        // 2 gives (3 - 2 + 3) % 4 = 0.
        receive(Packet.STATUS, 3, 2);
        assertEquals(2, table.players[0].status);
    }

    @Test
    public void declaringTakesALevelCardThenAPairOrJokersAndNeverOvertakesItself() throws Exception {
        open(0);
        deal(13, 26, 26, 52, 53, 53, 5);
        state(3);
        assertArrayEquals(new boolean[] {false, true, true, false, true}, table.suitAvailable);
        // 52 was dealt once and 53 twice.
        assertFalse(table.canDeclareJoker(52));
        // Server seat 1 with mySeat 0 rotates to local (1 - 0 + 3) % 4 = 0, the expected
        // declarerSeat.
        receive(Packet.DECLARED, 1, 0, 1);
        assertArrayEquals(new boolean[] {false, false, true, false, true}, table.suitAvailable);
        assertEquals(0, table.declarerSeat);
        receive(Packet.DECLARED, 2, 52, 2);
        assertArrayEquals(new boolean[] {false, false, false, false, true}, table.suitAvailable);
        assertEquals(52, table.trumpValue);
        // The own seat declares last; after that nothing, not even the second 53, can be declared
        // again.
        receive(Packet.DECLARED, 0, 53, 2);
        assertFalse(table.canDeclare());
        assertFalse(table.canDeclareJoker(53));
    }

    @Test
    public void playsLeaveTheHandAndTheLeadSetsTheTrickSize() throws Exception {
        open(0);
        deal(7, 7, 9, 40);
        receive(Packet.TURN, 1, 1, 0, 20);
        // Server seat 1 leads two cards: the play stops the countdown, and the lead's length
        // becomes the trick size.
        receive(Packet.PLAYED, 1, new int[] {3, 3});
        assertTrue((Boolean) TableJoinTest.field(canvas, "countdownStopped"));
        assertEquals(2, table.trickSize);
        assertEquals(2, table.players[0].playedCount);
        receive(Packet.PLAYED, 0, new int[] {7, 40});
        // Only one of the two 7s leaves the hand, and the remaining cards keep their order.
        assertArrayEquals(new int[] {7, 9}, hand());
        assertEquals(2, table.players[3].playedCount);
    }

    @Test
    public void pointCardsStackByCardAndTheScoreIsTheServers() throws Exception {
        open(0);
        // The two 3s stack on one score card, giving two stacks with counts 2 and 1. The score is
        // set to the server's 25, not summed from the cards.
        receive(Packet.TRICK, 1, 25L, new int[] {3, 21, 3});
        assertEquals(25, table.score);
        assertEquals(2, table.scoreCardCount);
        assertEquals(2, table.scoreCards[0].count);
        assertEquals(1, table.scoreCards[1].count);
        receive(Packet.TRICK, 3, 35L, new int[] {11});
        assertEquals(3, table.scoreCardCount);
        assertEquals(11, table.scoreCards[2].value);
        // After a third stack is added, the first stack sits at x = 4.
        assertEquals(4, table.scoreCards[0].getX());
    }

    @Test
    public void theHandIsSortedBySuitWithTrumpLastAndARedealEmptiesIt() throws Exception {
        open(0);
        deal(53, 0, 14, 1, 13);
        receive(Packet.DECLARED, 0, 0, 1);
        state(5);
        // After the own declaration of card 0 and state 5, the order is 14, 1, 13, 0 and then 53.
        assertArrayEquals(new int[] {14, 1, 13, 0, 53}, hand());
        // REDEAL carries no fields; it empties the own hand and hides the first card slot.
        receive(Packet.REDEAL);
        assertEquals(0, table.players[3].cardCount);
        assertFalse(table.hand[0].visible);
    }

    @Test
    public void aWatcherViewsTheBottomOnlyWithTheWatchedPlayersPermission() throws Exception {
        open(0, true);
        receive(Packet.PERMISSION, 0, 0);
        receive(Packet.TABLE_STATE, 6, 0, 0, 0, false);
        receive(Packet.TURN, 1, 0, 0, 20);
        assertFalse(canvas.menuButtons[7].enabled);
        // Firing the disabled button directly must leave button 9 disabled.
        canvas.onEvent(canvas.menuButtons[7], 1001);
        assertFalse(canvas.menuButtons[9].enabled);
        receive(Packet.PERMISSION, 0, 1);
        // The button enables only after the permission is granted and a new TURN arrives.
        receive(Packet.TURN, 2, 0, 1, 20);
        assertTrue(canvas.menuButtons[7].enabled);
    }

    /**
     * The replay posts no paint event to the display from its start to its end.
     */
    @Test
    public void aReplayRepaintsNothingUntilTheHistoryEnds() throws Exception {
        open(0, true);
        // The canvas is made both Screen.canvas and the current screen, so repaint calls here
        // reach the display.
        Screen.canvas = canvas;
        Utils.app.display.setCurrent(canvas);
        try {
            // Drains earlier events, so paints made by showing the canvas happen before the sample
            // is taken.
            Emulator.settle();
            // Starting the history sets replaying, which makes Widget.repaint skip its canvas
            // call.
            receive(Packet.HISTORY, true);
            java.lang.reflect.Field dispatcherField = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
            dispatcherField.setAccessible(true);
            Object dispatcher = dispatcherField.get(Utils.app.display);
            // MicroEmulator's dispatcher records the time of its last paint event; this test reads
            // it by reflection.
            java.lang.reflect.Field painted = dispatcher.getClass().getDeclaredField("lastPaintEventTime");
            painted.setAccessible(true);
            Thread.sleep(100);
            long before = painted.getLong(dispatcher);
            receive(Packet.TABLE_STATE, 1, -1, 0, 0, false);
            receive(Packet.STATUS, 0, 2);
            receive(Packet.TABLE_STATE, 2, -1, 0, 0, true);
            deal(13, 26, 5, 5);
            receive(Packet.TABLE_STATE, 3, -1, 0, 0, true);
            receive(Packet.DECLARED, 1, 0, 1);
            receive(Packet.TABLE_STATE, 4, 1, 0, 0, false);
            receive(Packet.TABLE_STATE, 6, 1, 0, 0, false);
            receive(Packet.TURN, 0, 1, 1, 20);
            receive(Packet.PLAYED, 0, new int[] {5});
            receive(Packet.TRICK, 1, 5L, new int[] {3});
            // Leaves time for any paint a handler might still post.
            Thread.sleep(200);
            assertEquals(before, painted.getLong(dispatcher));
            // Ending the history must bring at least one paint, which moves the recorded time.
            receive(Packet.HISTORY, false);
            Emulator.waitFor(() -> {
                try {
                    return painted.getLong(dispatcher) != before;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
            // Four cards were dealt and one 5 was played, leaving 3.
            assertEquals(3, table.players[3].cardCount);
            assertTrue(canvas.playerHand.visible);
        } finally {
            // Returns the display to the room for the later tests that share the emulator.
            Utils.app.showHall();
        }
    }
}
