/*
 * Plays rounds against the test server, whose bots play at once, using the emulator's keys. It
 * covers readying with '0', declaring, burying, leading, following, viewing the bottom and last
 * trick, managed play and the turn tone. dealt starts or reuses the server with the test's
 * options, sits and waits for state 3. press, select and playTurn move the focus and press SELECT
 * or '2', then poll table fields that the packet handler updates. Timing assertions depend on the
 * option values passed to Emulator.start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * A round played through the keys against the stand-in, whose bots play at once.
 */
public class RoundTest {

    /**
     * Raw key codes sent to the display; they equal Widget's KEY_UP, KEY_RIGHT and KEY_FIRE
     * values.
     */
    static final int UP = -1;
    static final int RIGHT = -4;
    static final int SELECT = -5;

    TableCanvas canvas;
    GameTable table;

    /**
     * Sits down at the stand-in with these options, readies with '0' and waits for the declaring
     * state.
     */
    void dealt(String... options) throws Exception {
        Emulator.start(options);
        Utils.app.room.tipsShown = true;
        canvas = Emulator.sit("入座");
        table = canvas.table;
        Emulator.key('0');
        Emulator.waitFor(() -> table.state == 3);
    }

    int levelCardSuit() {
        // Scans the own hand for a card whose value equals table.level and returns its suit, or -1
        // when none was dealt.
        for (int i = 0; i < table.players[3].cardCount; i++) {
            if (table.hand[i].value == table.level) {
                return table.hand[i].suit;
            }
        }
        return -1;
    }

    /**
     * Moves the focus along the bar to the button and presses select.
     */
    void press(ComponentGroup bar, ImageButton button) throws Exception {
        // Gives up after 12 presses; the assertion then fails the test if the button never took
        // the focus.
        for (int i = 0; i < 12 && bar.getFocused() != button; i++) {
            Emulator.key(RIGHT);
        }
        assertSame(button, bar.getFocused());
        Emulator.key(SELECT);
    }

    /**
     * Selects count hand cards from the focused one on, moving right.
     */
    void select(int count) throws Exception {
        // Each card is selected before the focus moves on, so the focus ends one card past the
        // last one selected.
        for (int i = 0; i < count; i++) {
            Emulator.key(SELECT);
            Emulator.key(RIGHT);
        }
    }

    /**
     * On seat 3's turn selects one card to lead or as many as the lead to follow, and plays them.
     */
    /**
     * Select, on a thread of its own: the icons hold the key for the second they show.
     */
    Thread pressInBackground() {
        // The press runs on its own thread because Emulator.key waits in settle; this lets the
        // test thread poll the showing state meanwhile and join afterwards. InterruptedException
        // is rethrown unchecked because a Runnable cannot throw it.
        Thread press = new Thread(() -> {
            try {
                Emulator.key(SELECT);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        press.start();
        return press;
    }

    void playTurn() throws Exception {
        Emulator.waitFor(() -> table.turnSeat == 3 && canvas.actionButtons[6].visible);
        int before = table.players[3].cardCount;
        // A trickSize of 0 means seat 3 leads, so one card is selected; following a 2-card lead
        // selects 2. '2' then plays the selection.
        select(Math.max(1, table.trickSize));
        Emulator.key('2');
        Emulator.waitFor(() -> table.players[3].cardCount < before);
    }

    @Test
    public void theStartButtonSendsReadyAndTheBotsShowTheirMarkers() throws Exception {
        Emulator.start();
        Utils.app.room.tipsShown = true;
        canvas = Emulator.sit("入座");
        table = canvas.table;
        // Server seats other than the own are bots, and each reaches status 2 without any key.
        Emulator.waitFor(() -> table.players[0].status == 2 && table.players[1].status == 2 && table.players[2].status == 2);
        assertTrue(canvas.actionButtons[0].visible);
        Emulator.key('0');
        // The start button hides as soon as '0' is handled, before the state changes.
        assertFalse(canvas.actionButtons[0].visible);
        Emulator.waitFor(() -> table.state >= 2);
    }

    @Test
    public void theDealFillsTheHandInTwoRows() throws Exception {
        // declare=60000 keeps the table in state 3 long enough to inspect the deal.
        dealt("declare=60000");
        assertEquals(25, table.players[3].cardCount);
        // 25 cards fill 8 in the top row and 17 in the bottom; the rows sit at y 138 and 158.
        assertEquals(8, canvas.playerHand.topRowCount);
        assertEquals(17, canvas.playerHand.bottomRowCount);
        assertEquals(138, table.hand[0].getY());
        assertEquals(158, table.hand[24].getY());
        assertFalse(table.hand[25].visible);
    }

    /**
     * Declares, buries the bottom, leads and views the bottom and the last trick.
     */
    @Test
    public void asDeclarerTheBankerBuriesLeadsAndViewsBottomAndLastTrick() throws Exception {
        int suit;
        do {
            dealt("declare=60000");
        } while ((suit = levelCardSuit()) < 0);
        // The declare buttons for the four suits are actionButtons 1 to 4, so the suit index picks
        // the button.
        press(canvas.topBar, canvas.actionButtons[1 + suit]);
        Emulator.waitFor(() -> table.declarerSeat == 3);
        assertEquals(suit, table.trumpSuit);
        // The declared card counts as played by seat 3, and the declare buttons hide.
        assertEquals(1, table.players[3].playedCount);
        assertFalse(canvas.actionButtons[1].visible);

        Emulator.waitFor(() -> table.state == 4 && canvas.actionButtons[8].visible);
        assertEquals(3, table.bankerSeat);
        // The banker holds 33 cards: the 25 dealt plus the bottom. After burying, 25 remain, so 8
        // are buried.
        assertEquals(33, table.players[3].cardCount);
        select(7);
        assertEquals(7, canvas.selectedCount);
        assertEquals(table.hand[0].getY(), 132);
        // With 7 selected the bury button stays disabled, and firing it directly buries nothing.
        assertFalse(canvas.actionButtons[8].enabled);
        canvas.onEvent(canvas.actionButtons[8], 1001);
        assertEquals(33, table.players[3].cardCount);
        select(2);
        assertFalse(canvas.actionButtons[8].enabled);
        // LEFT returns to the last card selected and '5' acts on it, after which the bury button
        // enables.
        Emulator.key(-3);
        Emulator.key('5');
        assertTrue(canvas.actionButtons[8].enabled);
        // UP moves the focus from the hand to the top bar.
        Emulator.key(UP);
        press(canvas.topBar, canvas.actionButtons[8]);
        Emulator.waitFor(() -> table.state == 6 && canvas.actionButtons[6].visible);
        assertEquals(25, table.players[3].cardCount);
        assertTrue(canvas.showInfo);

        // '2' with nothing selected plays nothing, so the count stays 25.
        Emulator.key('2');
        assertEquals(25, table.players[3].cardCount);
        Emulator.key(SELECT);
        // The focused card's id is read before the play, so the test can later spot it on the
        // table.
        int led = table.hand[12].id;
        Emulator.key('2');
        Emulator.waitFor(() -> table.players[0].playedCount + table.players[1].playedCount + table.players[2].playedCount == 3);
        assertEquals(24, table.players[3].cardCount);
        assertEquals(led, table.tableCards[3][0].id);
        // Waits until the trick is cleared from seat 3 and menu button 8 is usable.
        Emulator.waitFor(() -> canvas.menuButtons[8].enabled && table.players[3].playedCount == 0);

        Emulator.key(-7);
        assertSame(canvas.menuButtons[7], canvas.bottomBar.getFocused());
        Thread press = pressInBackground();
        Emulator.waitFor(() -> table.showingBottom);
        press.join();
        assertFalse(table.showingBottom);
        // After showing, the bottom is hidden again with its first card at x = 48.
        assertEquals(48, table.bottomCards[0].getX());

        // RIGHT moves from button 7 to the next button on the bar; pressing it shows the last
        // trick again, with the led card back in seat 3's place.
        Emulator.key(RIGHT);
        press = pressInBackground();
        Emulator.waitFor(() -> table.tableCards[3][0].id == led && table.players[3].playedCount == 1);
        press.join();
    }

    @Test
    public void aBotDeclarationIsCountedDownThenTheBotBanksAndTheTimerPlaysForSeatThree() throws Exception {
        // declare and counter are held long, and turn=4 gives a short turn timer.
        dealt("declare=60000", "counter=60000", "turn=4");
        press(canvas.topBar, canvas.actionButtons[9]);
        // Pressing button 9 hides it, and a bot then declares.
        assertFalse(canvas.actionButtons[9].visible);
        Emulator.waitFor(() -> table.declaredCount > 0);
        long declared = System.currentTimeMillis();
        assertTrue(table.declarerSeat != 3);
        Emulator.waitFor(() -> canvas.countdownTextVisible);
        Emulator.waitFor(() -> table.state == 4);
        // A countdown runs after the bot's declaration; the test requires more than 8 seconds
        // before banking.
        assertTrue(System.currentTimeMillis() - declared > 8000);
        // A bot is the banker, so seat 3 never sees the bury button, and its hand stays at 25.
        assertFalse(canvas.actionButtons[8].visible);
        Emulator.waitFor(() -> table.state == 6);
        assertEquals(25, table.players[3].cardCount);

        Emulator.waitFor(() -> table.turnSeat == 3 && table.trickSize > 0);
        playTurn();
        assertEquals(1, table.players[3].playedCount);
        Emulator.waitFor(() -> table.turnSeat == 3 && table.players[3].playedCount == 0);
        int before = table.players[3].cardCount;
        // The turn countdown runs on seat 3's side.
        assertTrue(canvas.countdownActive);
        assertEquals(3, canvas.activeSide);
        long turn = System.currentTimeMillis();
        Emulator.waitFor(() -> table.players[3].cardCount < before);
        // With no key pressed, the timer plays a card for seat 3 after more than 3 seconds.
        assertTrue(System.currentTimeMillis() - turn > 3000);
    }

    @Test
    public void managedPlayEndsTheRoundAndTheNextKeepsBankerAndLevel() throws Exception {
        dealt();
        // Here the same key leaves menu button 9 focused rather than 7.
        Emulator.key(-7);
        assertSame(canvas.menuButtons[9], canvas.bottomBar.getFocused());
        Emulator.key(SELECT);
        Emulator.waitFor(() -> canvas.managed);
        // Managed mode shows as bit 0x20 in the own status.
        assertEquals(0x20, table.players[3].status & 0x20);
        Emulator.paint();
        // While managed, firing a declare button only shows an Alert titled "提示".
        canvas.onEvent(canvas.actionButtons[1], 1001);
        assertTrue(Emulator.current() instanceof Alert);
        assertEquals("提示", Emulator.current().getTitle());

        // Managed play and the bots finish the round within 60 seconds, ending in an Alert titled
        // "本局结束" whose text contains "分".
        Emulator.waitFor(() -> Emulator.current() instanceof Alert && "本局结束".equals(Emulator.current().getTitle()), 60000);
        assertTrue(((Alert) Emulator.current()).getString().indexOf("分") > 0);
        assertEquals(1, table.players[3].user.wins + table.players[3].user.losses);
        Emulator.waitFor(() -> table.state != 8);
        assertTrue(table.bankerSeat >= 0);
        // The next round's level equals the banker's rank.
        assertEquals(table.players[table.bankerSeat].rank, table.level);
        Emulator.waitFor(() -> table.state > 1 && table.state < 8);
        // The next round starts without '0', so the start button stays hidden.
        assertFalse(canvas.actionButtons[0].visible);
    }

    @Test
    public void aShortSoundMarksSeatThreesTurnOnlyWhileSoundIsOn() throws Exception {
        int[] tones = new int[1];
        // The emulator's tone generator is replaced by one that counts, after its class is ready.
        Class.forName("javax.microedition.media.Manager");
        java.lang.reflect.Field speaker = javax.microedition.media.Manager.class.getDeclaredField("pcTone");
        java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // Writes the counting PCTone into the static pcTone field through Unsafe, at the field's
        // static base and offset.
        unsafe.putObject(unsafe.staticFieldBase(speaker), unsafe.staticFieldOffset(speaker), new org.microemu.midp.media.audio.PCTone() {
            public void play(double note, double duration, double volume) {
                tones[0]++;
            }
        });
        dealt();
        // '*' turns sound off, and the first own turn then plays no tone.
        Emulator.key('*');
        assertFalse(Sound.enabled);
        Emulator.waitFor(() -> table.state == 6 && canvas.actionButtons[6].visible);
        assertEquals(0, tones[0]);
        // Sound is turned on after that turn has already begun, so only the following turn may
        // sound.
        Emulator.key('*');
        assertTrue(Sound.enabled);
        playTurn();
        Emulator.waitFor(() -> canvas.actionButtons[6].visible);
        // Exactly one tone marks the next own turn after the card is played.
        assertEquals(1, tones[0]);
    }
}
