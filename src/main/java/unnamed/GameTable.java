/*
 * Keeps the client's state of one table and turns server packets into changes of that state and of
 * the TableCanvas it draws on. onPacket runs on the connection's reader thread. It decodes each
 * packet, maps its server seats through view, and updates the hand, the trick, the declaration and
 * the score before asking the canvas to lay out or repaint. onState adds the steps each new table
 * state needs. The send methods only build packets for canvas.client, so nothing changes locally
 * until the server answers. onPacket and showLastRound are synchronized on the table, so a packet
 * waits while the previous trick is on show.
 */
package unnamed;

/**
 * The client's model of the table. Every change comes from a server packet, also for the own
 * plays, so a managed or timed-out play and a watcher's view take the same path as a played
 * card. The server names seats 0..3; here the own or watched seat is 3 and the seats after it
 * are 0, 1 and 2.
 */
public final class GameTable {

    private TableCanvas canvas;

    /**
     * Reused card slots: setHand re-inits the first players[3].cardCount of them and hides the
     * rest, so the array's length caps the hand.
     */
    public Card[] hand;
    /**
     * Indexed by view seat; each row shows that seat's play or declaration, and showPlay drops
     * cards beyond the row's length.
     */
    public Card[][] tableCards;
    public Card[] scoreCards;
    public Card[] historyCards;
    public Card[] bottomCards;
    public Card[] extraCards = new Card[8];
    public Player[] players = new Player[4];

    /**
     * In the code below, ready can only be sent in state 1, a declaration can only be ended in 3,
     * tricks are played and timed in 6, and 8 ends the round.
     */
    public int state;
    public int leader = -1;
    public int turnSeat = -1;
    public int bottomSize = 8;
    /**
     * How many cards each player plays in this trick: it comes from TURN, from the leader's PLAYED
     * packet, or from declaredCount when state 4 starts.
     */
    public int trickSize;
    /**
     * Cards in the current declaration: 1 for a single level card, 2 for a pair, 0 before any.
     */
    public int declaredCount;
    public int bankerSeat = -1;
    public int declarerSeat = -1;
    public int dealRound;
    public boolean passAllowed;
    public int passFlag;
    public boolean watching;
    public boolean replaying;
    public boolean inProgress;
    public boolean showingBottom;
    public int roomId;
    public boolean[] suitAvailable = new boolean[5];
    public int level;
    /**
     * 0..3, 4 for a joker declaration, -1 before any.
     */
    public int trumpSuit = -1;
    /**
     * The declared card's value; both jokers give 52.
     */
    public int trumpValue = -1;
    public boolean noBanker = true;
    /**
     * Points won by the side without the banker.
     */
    public int score;
    public int scoreCardCount;

    /**
     * The server seat shown as seat 3.
     */
    private int mySeat;
    private int declaredCard = -1;
    private int buriedCount;
    /**
     * The current trick's plays by view seat, null until that seat plays; TRICK moves it to
     * lastTrick and starts a new empty one.
     */
    private int[][] trick = new int[4][];
    private int[][] lastTrick;
    private String result = "";

    public GameTable(TableCanvas canvas) {
        this.canvas = canvas;
        for (int i = 0; i < 4; i++) {
            players[i] = new Player();
        }
    }

    /**
     * Rotates so mySeat becomes 3: with mySeat 1, server seat 1 maps to 3, seat 2 to (2-1+7)%4 = 0
     * and seat 0 to 6%4 = 2. The +7 keeps the left side positive, and a negative seat stays -1.
     */
    private final int view(int seat) {
        return seat < 0 ? -1 : (seat - mySeat + 7) % 4;
    }

    private final void send(Packet packet) {
        canvas.client.send(packet);
    }

    private final Rect cardFrame() {
        return new Rect(0, 0, TableCanvas.cardWidth, TableCanvas.cardHeight);
    }

    /**
     * Returns how many players the packet held; the table needs four.
     */
    public final int readPlayers(Packet packet) {
        // Read first, because view, used for every player below, depends on it.
        mySeat = packet.getByte();
        watching = packet.getBoolean();
        int count = packet.getByte();
        for (int i = 0; i < count; i++) {
            Player player = players[view(packet.getByte())];
            player.user.name = packet.getUTF();
            player.avatar = packet.getByte();
            player.user.wealth = packet.getInt();
            player.status = packet.getByte();
            player.rank = packet.getByte();
            player.permission = packet.getByte();
            player.user.wins = packet.getInt();
            player.user.losses = packet.getInt();
        }
        return count;
    }

    /**
     * Clears the round. A new round keeps the banker; leaving or joining forgets it too.
     */
    public final void reset(boolean newRound, int newState) {
        state = newState;
        declaredCount = 0;
        declarerSeat = -1;
        declaredCard = -1;
        trumpSuit = -1;
        trumpValue = -1;
        trickSize = 0;
        turnSeat = -1;
        leader = -1;
        score = 0;
        scoreCardCount = 0;
        buriedCount = 0;
        showingBottom = false;
        inProgress = false;
        trick = new int[4][];
        lastTrick = null;
        for (int i = 0; i < 5; i++) {
            suitAvailable[i] = false;
        }
        for (int i = 0; i < 4; i++) {
            players[i].cardCount = 0;
            players[i].playedCount = 0;
        }
        // An empty hand hides every hand card and sets players[3].cardCount to 0, which
        // countInHand and selectedIds loop to.
        setHand(new int[0]);
        canvas.showInfo = false;
        canvas.countdownActive = false;
        canvas.countdownTextVisible = false;
        canvas.stopCountdownTask();
        // Only a full reset drops the banker, so a round started by TABLE_STATE 1 keeps
        // bankerSeat.
        if (!newRound) {
            bankerSeat = -1;
            noBanker = true;
            replaying = false;
        }
    }

    public final void leave() {
        send(new Packet(Packet.LEAVE));
    }

    public final void onJoined() {
        canvas.loadTileImages();
    }

    public final void sendState(int value) {
        send(new Packet(Packet.STATE).putByte(value));
    }

    /**
     * Only a seated player in state 1 can be ready.
     */
    public final boolean sendReady() {
        // Watchers have no seat to ready; the canvas is told only after the packet is sent.
        if (watching || state != 1) {
            return false;
        }
        send(new Packet(Packet.READY));
        canvas.sendReady();
        return true;
    }

    /**
     * The first declaration takes one level card, a counter-declaration a pair; jokers always go
     * in pairs.
     */
    public final void declare(int handIndex) {
        Card card = hand[handIndex];
        // Example: with no declaration yet, a level card goes with count 1; after any declaration,
        // or for a joker, the count is 2.
        send(new Packet(Packet.DECLARE).putByte(card.id).putByte(declaredCount == 0 && card.value < 52 ? 1 : 2));
    }

    /**
     * A single level card counts 1, a pair 2, a small joker pair 3 and a big joker pair 4.
     */
    private final int strength(int card, int count) {
        // Level declarations rank by count, jokers above them: card 52 gives 3 and 53 gives 4.
        // Before any declaration declaredCard -1 with count 0 gives 0.
        return card >= 52 ? card - 49 : count;
    }

    private final int countInHand(int id) {
        int count = 0;
        for (int i = 0; i < players[3].cardCount; i++) {
            if (hand[i].id == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * A suit is available with enough level cards of it to beat the current declaration, which
     * seat 3 cannot beat when it is its own.
     */
    public final void updateDeclare() {
        // Example: after another seat declared one level card (strength 1), need is 2 and 2 > 1,
        // so each suit with two level cards in hand opens; after a level pair (strength 2), 2 > 2
        // fails and no suit opens.
        int need = declaredCount == 0 ? 1 : 2;
        boolean open = declarerSeat != 3 && need > strength(declaredCard, declaredCount);
        for (int suit = 0; suit < 4; suit++) {
            // A suit's level card has id suit * 13 + level, since level is the value 0..12.
            suitAvailable[suit] = open && countInHand(suit * 13 + level) >= need;
        }
        // Suit 4 stands for jokers: a small joker pair (3) beats any level declaration, and a big
        // pair (4) also beats a small pair.
        suitAvailable[4] = canDeclareJoker(53) || canDeclareJoker(52);
    }

    public final boolean canDeclare() {
        for (int i = 0; i < 5; i++) {
            if (suitAvailable[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean canDeclareJoker(int value) {
        return declarerSeat != 3 && countInHand(value) >= 2 && strength(value, 2) > strength(declaredCard, declaredCount);
    }

    /**
     * The counter-declare count ran out.
     */
    public final void endDeclare() {
        if (!watching && state == 3) {
            send(new Packet(Packet.END_DECLARE));
        }
    }

    public final void sendPass(int flag) {
        passFlag = flag;
        send(new Packet(Packet.PASS).putByte(flag));
        canvas.setPassButton(false, false);
    }

    private final int[] selectedIds() {
        // Counts first so the array is built at its exact size, then fills it in hand order.
        int count = 0;
        for (int i = 0; i < players[3].cardCount; i++) {
            if (hand[i].selected) {
                count++;
            }
        }
        int[] ids = new int[count];
        count = 0;
        for (int i = 0; i < players[3].cardCount; i++) {
            if (hand[i].selected) {
                ids[count++] = hand[i].id;
            }
        }
        return ids;
    }

    public final void buryBottom() {
        int[] ids = selectedIds();
        // Nothing is sent unless exactly bottomSize cards are selected.
        if (ids.length == bottomSize) {
            send(new Packet(Packet.BURY).putCards(ids));
        }
    }

    /**
     * A lead sends every selected card, one or more.
     */
    public final void playLead() {
        int[] ids = selectedIds();
        if (ids.length > 0) {
            play(ids);
        }
    }

    /**
     * A follow sends exactly as many cards as the lead.
     */
    public final void playFollow() {
        int[] ids = selectedIds();
        if (ids.length == trickSize) {
            play(ids);
        }
    }

    private final void play(int[] ids) {
        send(new Packet(Packet.PLAY).putCards(ids));
        canvas.setPlayButton(false, false);
    }

    /**
     * The bottom cards this client knows: the ones seat 3 buried as banker.
     */
    public final int bottomCount() {
        return buriedCount;
    }

    /**
     * Shows the previous trick for a second, then the current one again.
     */
    public final synchronized void showLastRound() {
        // The previous trick only exists after a TRICK packet, and only while tricks are being
        // played.
        if (lastTrick == null || state != 6) {
            return;
        }
        showTrick(lastTrick);
        // Forces the old trick onto the screen before the thread sleeps; a plain repaint could be
        // delayed until after it.
        canvas.serviceRepaints();
        try {
            // The sleep holds this object's lock, so onPacket on the reader thread blocks for that
            // second and the trick restored below is still the current one.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        showTrick(trick);
        canvas.repaintView();
    }

    private final void showTrick(int[][] plays) {
        for (int seat = 0; seat < 4; seat++) {
            // A seat without a play is cleared to zero shown cards.
            if (plays[seat] == null) {
                players[seat].playedCount = 0;
                canvas.layoutSide(seat, 0);
            } else {
                showPlay(seat, plays[seat]);
            }
        }
    }

    private final void showPlay(int seat, int[] ids) {
        int count = Math.min(ids.length, tableCards[seat].length);
        for (int i = 0; i < count; i++) {
            tableCards[seat][i].init(ids[i], cardFrame(), false);
        }
        canvas.layoutSide(seat, count);
    }

    public final void setAutoPlay(boolean on) {
        if (!watching) {
            send(new Packet(Packet.AUTO).putBoolean(on));
        }
    }

    /**
     * The turn timer ran out: on seat 3's turn the server plays for it.
     */
    public final void onTimeout() {
        if (!watching && state == 6 && turnSeat == 3) {
            send(new Packet(Packet.TIMEOUT));
        }
    }

    public final void requestExit() {
        send(new Packet(Packet.EXIT));
    }

    public final void sendAllowWatch(int value) {
        send(new Packet(Packet.ALLOW_WATCH).putByte(value));
    }

    public final void answerRequest(boolean accept) {
        send(new Packet(Packet.REQUEST_ANSWER).putBoolean(accept));
    }

    public final void sendAnswer(int value) {
        send(new Packet(Packet.ANSWER).putByte(value));
    }

    /**
     * true tells the server the seat is left; false when the server has already let it go.
     */
    public final void close(boolean leaving) {
        if (leaving) {
            leave();
        }
    }

    private final int[] handIds() {
        int[] ids = new int[players[3].cardCount];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = hand[i].id;
        }
        return ids;
    }

    /**
     * The first ids.length hand cards take the ids, unselected; the rest are hidden. Then the
     * canvas lays the hand out.
     */
    private final void setHand(int[] ids) {
        for (int i = 0; i < hand.length; i++) {
            if (i < ids.length) {
                hand[i].init(ids[i], cardFrame(), true);
                // Watchers' cards are shown but disabled, so they cannot be selected.
                hand[i].enabled = !watching;
            } else {
                hand[i].visible = false;
                hand[i].selected = false;
            }
        }
        // Only seat 3's count follows the hand; the other seats' counts come from DEAL and PLAYED.
        players[3].cardCount = ids.length;
        canvas.layoutHand();
    }

    /**
     * Removes one hand card per id; the two decks' copies of a card are alike.
     */
    private final void removeCards(int[] ids) {
        int count = players[3].cardCount;
        // Marks hand slots rather than ids so duplicate copies are matched one each: ids {5, 5}
        // removes two cards with id 5, ids {5} only the first. An id not in hand removes nothing.
        boolean[] gone = new boolean[count];
        int removed = 0;
        for (int k = 0; k < ids.length; k++) {
            for (int i = 0; i < count; i++) {
                if (!gone[i] && hand[i].id == ids[k]) {
                    gone[i] = true;
                    removed++;
                    break;
                }
            }
        }
        int[] rest = new int[count - removed];
        for (int i = 0, j = 0; i < count; i++) {
            if (!gone[i]) {
                rest[j++] = hand[i].id;
            }
        }
        setHand(rest);
    }

    /**
     * Jokers, then level cards of the trump suit, then the other level cards, then by value.
     */
    private final int power(int id) {
        // Example: jokers 52 and 53 give 60 and 61, a level card of the trump suit 59, other level
        // cards 58, and plain cards their value 0..12, so all trump cards rank above plain ones.
        if (id >= 52) {
            return id + 8;
        }
        if (id % 13 == level) {
            return id / 13 == trumpSuit ? 59 : 58;
        }
        return id % 13;
    }

    /**
     * The suits in order, then trump.
     */
    private final int sortKey(int id) {
        // Example with level 5 and trumpSuit 2: id 13 (suit 1, value 0) gives 100; id 18, a suit-1
        // level card, is trump and gives 400 + 58 = 458; id 31, the trump level card, gives 459.
        // With trumpSuit 4 no id / 13 matches, so only jokers and level cards count as trump.
        boolean trump = id >= 52 || id % 13 == level || id / 13 == trumpSuit;
        return (trump ? 4 : id / 13) * 100 + power(id);
    }

    private final void sortHand() {
        int[] ids = handIds();
        // Insertion sort: equal keys keep their order, so the two copies of a card stay side by
        // side.
        for (int i = 1; i < ids.length; i++) {
            int id = ids[i];
            int j = i - 1;
            while (j >= 0 && sortKey(ids[j]) > sortKey(id)) {
                ids[j + 1] = ids[j];
                j--;
            }
            ids[j + 1] = id;
        }
        setHand(ids);
    }

    private final void addScoreCard(int id) {
        // A point card already shown raises that cell's count instead of taking a new cell.
        for (int i = 0; i < scoreCardCount; i++) {
            if (scoreCards[i].id == id) {
                scoreCards[i].count++;
                return;
            }
        }
        // Once every cell is used, new point cards are not shown.
        if (scoreCardCount < scoreCards.length) {
            Card card = scoreCards[scoreCardCount++];
            // The cell keeps its own x and y and takes the size Rect gives for those two
            // arguments.
            card.init(id, new Rect(card.getX(), card.getY()), false);
        }
    }

    /**
     * Handles one packet from the server, on the connection's reader thread.
     */
    public final synchronized void onPacket(Packet packet) {
        switch (packet.type) {
        case Packet.STATUS: {
            int seat = view(packet.getByte());
            int status = packet.getByte();
            players[seat].status = status;
            // Only status 2 exactly counts as ready here; bit 0x20 is the managed flag.
            canvas.seatReady[seat] = status == 2;
            // The managed icon changes only when the flag differs from what the canvas shows.
            if (seat == 3 && canvas.managed != ((status & 0x20) == 0x20)) {
                canvas.managed = !canvas.managed;
                canvas.setManagedIcon(canvas.managed);
            }
            // Masking out 0x20 also catches a ready seat that is managed, and hides the start
            // button.
            if (seat == 3 && (status & ~0x20) == 2) {
                canvas.setStartButton(false);
            }
            canvas.repaintFor(30);
            break;
        }
        case Packet.TABLE_STATE: {
            int newState = packet.getByte();
            // Entering state 1 clears the previous round but keeps the banker; the state is then
            // set again below.
            if (newState == 1) {
                reset(true, 1);
            }
            state = newState;
            bankerSeat = view(packet.getByte());
            // view turns a negative server seat into -1, which means there is no banker yet.
            noBanker = bankerSeat < 0;
            level = packet.getByte();
            dealRound = packet.getByte();
            passAllowed = packet.getBoolean();
            onState();
            canvas.refreshView(true);
            break;
        }
        case Packet.DEAL: {
            int[] ids = packet.getCards();
            setHand(ids);
            for (int i = 0; i < 4; i++) {
                // Every seat is dealt as many cards as this client got.
                players[i].cardCount = ids.length;
            }
            canvas.selectedCount = 0;
            break;
        }
        case Packet.DECLARED: {
            int seat = view(packet.getByte());
            int card = packet.getByte();
            int count = packet.getByte();
            // The previous declarer's shown cards are cleared first, so only the newest
            // declaration stays on the table.
            if (declarerSeat >= 0) {
                players[declarerSeat].playedCount = 0;
                canvas.layoutSide(declarerSeat, 0);
            }
            declarerSeat = seat;
            declaredCard = card;
            declaredCount = count;
            // Example: card 31 gives suit 2 and value 5; a joker gives suit 4 and value 52
            // whichever joker it is.
            trumpSuit = card >= 52 ? 4 : card / 13;
            trumpValue = card >= 52 ? 52 : card % 13;
            int[] shown = new int[count];
            for (int i = 0; i < count; i++) {
                shown[i] = card;
            }
            showPlay(seat, shown);
            canvas.setPassButton(false, false);
            canvas.setChoiceButtons(false);
            // Only another seat's declaration starts the counter-declare countdown, and not during
            // a replay.
            if (seat != 3 && !replaying) {
                canvas.countdownSeconds = 8;
                canvas.startCountdownTask();
            }
            canvas.onPhaseChanged(3);
            break;
        }
        case Packet.REDEAL: {
            setHand(new int[0]);
            canvas.setChoiceButtons(false);
            canvas.setPassButton(false, false);
            canvas.requestRedeal();
            break;
        }
        case Packet.BOTTOM: {
            int[] ids = packet.getCards();
            // The bottom is added after the held cards, unsorted; state 5 sorts the hand.
            int[] held = handIds();
            int[] all = new int[held.length + ids.length];
            System.arraycopy(held, 0, all, 0, held.length);
            System.arraycopy(ids, 0, all, held.length, ids.length);
            setHand(all);
            break;
        }
        case Packet.BURIED: {
            int[] ids = packet.getCards();
            // Only as many bottom cards as there are slots are shown, but removeCards takes every
            // buried id from the hand.
            buriedCount = Math.min(ids.length, bottomCards.length);
            for (int i = 0; i < buriedCount; i++) {
                bottomCards[i].init(ids[i], cardFrame(), false);
            }
            removeCards(ids);
            canvas.setBuryButton(false, false);
            break;
        }
        case Packet.TURN: {
            turnSeat = view(packet.getByte());
            leader = view(packet.getByte());
            trickSize = packet.getByte();
            // Watchers see the timer without counting it down.
            canvas.countdownActive = !watching;
            canvas.startTimer(packet.getByte());
            canvas.setActiveSide(turnSeat);
            // Button 7 needs seat 3 to be the banker, and a watcher also needs a non-zero
            // permission.
            canvas.menuButtons[7].enabled = bankerSeat == 3 && (!watching || players[3].permission != 0);
            // Button 8 stays disabled until a trick has finished, matching the guard in
            // showLastRound.
            canvas.menuButtons[8].enabled = lastTrick != null;
            if (turnSeat == 3 && !watching && !replaying) {
                Sound.play();
            }
            canvas.onPhaseChanged(6);
            canvas.repaintFor(36);
            break;
        }
        case Packet.PLAYED: {
            int seat = view(packet.getByte());
            int[] ids = packet.getCards();
            // The leader's play sets how many cards the others must follow with.
            if (seat == leader) {
                trickSize = ids.length;
            }
            trick[seat] = ids;
            if (seat == turnSeat) {
                canvas.pauseTimer(0);
            }
            showPlay(seat, ids);
            // Own cards leave the hand only when the server confirms the play; other seats just
            // lose the count.
            if (seat == 3) {
                removeCards(ids);
                canvas.setPlayButton(false, false);
            } else {
                players[seat].cardCount -= ids.length;
            }
            break;
        }
        case Packet.TRICK: {
            // The first byte is read only to reach the score behind it.
            packet.getByte();
            score = packet.getInt();
            int[] points = packet.getCards();
            // The finished trick is kept for showLastRound, and a new array is started so the kept
            // one is never changed.
            lastTrick = trick;
            trick = new int[4][];
            canvas.clearTable();
            for (int i = 0; i < points.length; i++) {
                addScoreCard(points[i]);
            }
            canvas.refreshView(true);
            break;
        }
        case Packet.ROUND_END: {
            score = packet.getInt();
            // The results come in server seat order, and view places each one.
            for (int seat = 0; seat < 4; seat++) {
                Player player = players[view(seat)];
                player.rank = packet.getByte();
                player.user.wealth = packet.getInt();
                player.user.wins = packet.getInt();
                player.user.losses = packet.getInt();
            }
            // Shown in the alert when state 8 arrives, unless replaying.
            result = packet.getUTF();
            break;
        }
        case Packet.CHAT_MESSAGE: {
            String name = packet.getUTF();
            String text = packet.getUTF();
            if (canvas.chatWindow != null) {
                canvas.chatWindow.add(name + ": " + text);
            }
            break;
        }
        case Packet.DIALOG: {
            int form = packet.getByte();
            String text = packet.getUTF();
            MessageDialog dialog = new MessageDialog();
            // Forms 1, 6, 8 and 9 only inform; any other form asks for an answer.
            if (form == 1 || form == 6 || form == 8 || form == 9) {
                dialog.showMessage("提示", text, canvas, form);
            } else {
                dialog.showConfirm("提示", text, canvas, form);
            }
            break;
        }
        case Packet.EXIT_OK: {
            canvas.leaveTable(false);
            break;
        }
        case Packet.HISTORY: {
            replaying = packet.getBoolean();
            canvas.layoutTable();
            canvas.repaintFor(40);
            break;
        }
        case Packet.PERMISSION: {
            players[view(packet.getByte())].permission = packet.getByte();
            break;
        }
        }
    }

    /**
     * The canvas calls that each new state needs, before onPhaseChanged sets its buttons.
     */
    private final void onState() {
        switch (state) {
        // Returns after its own onPhaseChanged call, so state 1 skips the shared call at the end.
        case 1: {
            canvas.onPhaseChanged(1);
            if (Utils.settings.autoRaise && !replaying) {
                sendReady();
            }
            return;
        }
        case 2: {
            inProgress = true;
            canvas.menuButtons[9].enabled = !watching;
            canvas.requestStart();
            break;
        }
        case 4: {
            canvas.stopCountdownTask();
            canvas.countdownTextVisible = false;
            canvas.setChoiceButtons(false);
            canvas.setPassButton(false, false);
            // The declaration stays in its seat's place for the second clearTable waits.
            trickSize = declaredCount;
            canvas.clearTable();
            canvas.showInfo = true;
            break;
        }
        case 5: {
            sortHand();
            break;
        }
        case 8: {
            inProgress = false;
            canvas.countdownActive = false;
            canvas.setPlayButton(false, false);
            if (!replaying) {
                Utils.alert("本局结束", result);
            }
            break;
        }
        }
        // Every other state, including ones without a case, reaches the canvas here.
        canvas.onPhaseChanged(state);
    }
}
