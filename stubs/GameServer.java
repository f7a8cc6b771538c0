/*
 * A stand-in for the real game server, which this machine does not have.
 *
 * It speaks the client's wire protocol on a loopback port: it seats each joining user with three bots,
 * shuffles two decks at random, deals, runs declaring, burying and the tricks with simple bot play,
 * counts points, ends the round and starts the next. A bots-only table plays all the time for watchers.
 * Lines on standard input ("FORM TEXT") send a DIALOG to every client at a table; what clients answer is
 * printed on standard output. Nothing it sends is canned: every figure comes from the deal and the plays.
 *
 * Usage: java unnamed.GameServer [port=7001] [delay=800] [declare=5000] [counter=10000] [pause=3000]
 *        [turn=20] [watchDelay=2500] [seed=LONG]
 */
package unnamed;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class GameServer {
    // client -> server
    static final int JOIN = 1, PING = 2, STATE = 3, READY = 4, DECLARE = 5, END_DECLARE = 6, PASS = 7, BURY = 8,
            PLAY = 9, AUTO = 10, TIMEOUT = 11, EXIT = 12, ALLOW_WATCH = 13, REQUEST_ANSWER = 14, ANSWER = 15,
            LEAVE = 16, CHAT = 17, CHAT_JOIN = 18;
    // server -> client
    static final int S_PLAYERS = 101, S_STATUS = 102, S_STATE = 103, S_DEAL = 104, S_DECLARE = 105,
            S_BOTTOM = 106, S_TURN = 107, S_PLAY = 108, S_TRICK = 109, S_ROUND_END = 110, S_CHAT = 111,
            S_DIALOG = 112, S_EXIT_OK = 113, S_HISTORY = 114, S_PERMISSION = 115, S_REDEAL = 116, S_BURIED = 117;

    static final List<String> KEYS =
            Arrays.asList("port", "delay", "declare", "counter", "pause", "turn", "watchDelay", "seed");
    static final String USAGE = "usage: java unnamed.GameServer [port=7001] [delay=800] [declare=5000]"
            + " [counter=10000] [pause=3000] [turn=20] [watchDelay=2500] [seed=LONG]";

    final long delay, declareMs, counterMs, pauseMs, watchDelay;
    final int turnSeconds;
    final Random rnd;
    final ServerSocket server;
    final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    final List<Table> tables = new CopyOnWriteArrayList<Table>();
    final Table watchTable;
    final CountDownLatch done = new CountDownLatch(1);

    private GameServer(Map<String, String> o) throws IOException {
        delay = num(o, "delay", 800);
        declareMs = num(o, "declare", 5000);
        counterMs = num(o, "counter", 10000);
        pauseMs = num(o, "pause", 3000);
        turnSeconds = (int) num(o, "turn", 20);
        watchDelay = num(o, "watchDelay", 2500);
        rnd = o.containsKey("seed") ? new Random(Long.parseLong(o.get("seed"))) : new Random();
        server = new ServerSocket((int) num(o, "port", 7001), 50, InetAddress.getByName("127.0.0.1"));
        watchTable = new Table(this, true, watchDelay, -1);
        tables.add(watchTable);
    }

    static long num(Map<String, String> o, String key, long def) {
        String v = o.get(key);
        return v == null ? def : Long.parseLong(v.trim());
    }

    /** Starts the server in this JVM (daemon threads only) and returns it. */
    public static GameServer start(String[] args) throws IOException {
        Map<String, String> o = new HashMap<String, String>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0 || !KEYS.contains(a.substring(0, eq))) throw new IllegalArgumentException(USAGE);
            o.put(a.substring(0, eq), a.substring(eq + 1));
        }
        final GameServer g = new GameServer(o);
        Thread accept = new Thread(g::acceptLoop, "accept");
        accept.setDaemon(true);
        accept.start();
        final Table w = g.watchTable;
        w.post(() -> { w.running = true; w.startRound(); });
        log("listening on " + g.getPort());
        return g;
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        GameServer g;
        try {
            g = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) g.command(line);
        g.done.await(); // stdin ended: keep serving until stopped
    }

    public int getPort() { return server.getLocalPort(); }

    /** Closes the listening socket and every client socket, and stops every table. */
    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
        for (Table t : tables) t.halt();
        done.countDown();
    }

    /** What a line on standard input does: "FORM TEXT" sends DIALOG(form, text) to every client at a table. */
    public void command(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        String[] parts = line.split("\\s+", 2);
        int form;
        try {
            form = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            log("usage: FORM TEXT, e.g. 2 张三请求加入, 同意吗?");
            return;
        }
        byte[] f = new P(S_DIALOG).b(form).utf(parts.length > 1 ? parts[1] : "").frame();
        int n = 0;
        for (Conn c : conns) {
            if (c.table == null) continue;
            c.send(f);
            n++;
            if (form == 6) leaveTable(c);
        }
        log("sent dialog " + form + " to " + n + " clients");
    }

    static void log(String s) {
        synchronized (GameServer.class) {
            System.out.println(s);
            System.out.flush();
        }
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Conn c = new Conn(s);
                conns.add(c);
                if (server.isClosed()) c.close();
                Thread t = new Thread(c, "client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    void join(Conn c, int mode, String name) {
        if (mode != 0 && mode != 1) return;
        leaveTable(c);
        c.name = name;
        if (mode == 0) {
            int seat = rnd.nextInt(4);
            final Table t = new Table(this, false, delay, seat);
            tables.add(t);
            c.seat = seat;
            c.watching = false;
            c.streaming = true;
            c.table = t;
            log("join " + name + " sit seat " + seat);
            t.post(() -> t.seatUser(c));
        } else {
            final Table t = watchTable;
            c.seat = 0;
            c.watching = true;
            c.streaming = false;
            c.table = t;
            log("join " + name + " watch seat 0");
            t.post(() -> t.addWatcher(c, 0));
        }
    }

    /** Takes the client off its table (a bot takes a sitting user's seat). */
    void leaveTable(final Conn c) {
        final Table t;
        synchronized (c) {
            t = c.table;
            c.table = null;
        }
        if (t != null) t.post(() -> t.remove(c));
    }

    /** Handles one packet of a client (on its reader thread); table events go to the table's thread. */
    void handle(final Conn c, int type, DataInputStream in) throws IOException {
        final Table t = c.table;
        final int seat = c.seat;
        switch (type) {
            case JOIN: {
                int mode = in.readByte();
                join(c, mode, in.readUTF());
                return;
            }
            case PING: return;
            case REQUEST_ANSWER: log("answer REQUEST_ANSWER " + in.readBoolean()); return;
            case ANSWER: log("answer ANSWER " + in.readByte()); return;
            case CHAT_JOIN: c.chat = in.readBoolean(); return;
            case LEAVE: log("leave " + c.name); leaveTable(c); return;
            case EXIT:
                log("exit " + c.name);
                c.send(new P(S_EXIT_OK).frame());
                leaveTable(c);
                return;
            case CHAT: {
                final String text = in.readUTF();
                log("chat " + c.name + ": " + text);
                if (t != null) t.post(() -> t.chat(c.name, text));
                return;
            }
            case STATE:
                if (in.readByte() == 1 && t != null) t.post(() -> t.screenUp(c));
                return;
            case ALLOW_WATCH: {
                final int v = in.readByte();
                log("allow watch " + v);
                if (t != null && !c.watching) t.fromUser(c, seat, () -> t.allowWatch(seat, v));
                return;
            }
            default:
        }
        if (t == null || c.watching) return; // the rest are a sitting user's game packets
        Runnable r = null;
        switch (type) {
            case READY: r = () -> t.ready(seat); break;
            case END_DECLARE: r = t::endDeclaring; break;
            case PASS: if (in.readByte() == 1) r = t::pass; break;
            case TIMEOUT: r = () -> t.timeout(seat); break;
            case DECLARE: {
                final int card = in.readUnsignedByte(), count = in.readUnsignedByte();
                r = () -> t.declare(seat, card, count);
                break;
            }
            case BURY: {
                final List<Integer> cards = readCards(in);
                r = () -> t.bury(seat, cards);
                break;
            }
            case PLAY: {
                final List<Integer> cards = readCards(in);
                r = () -> t.play(seat, cards);
                break;
            }
            case AUTO: {
                final boolean on = in.readBoolean();
                r = () -> t.setManaged(seat, on);
                break;
            }
            default:
        }
        if (r != null) t.fromUser(c, seat, r);
    }

    static List<Integer> readCards(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        List<Integer> cards = new ArrayList<Integer>(n);
        for (int i = 0; i < n; i++) cards.add(in.readUnsignedByte());
        return cards;
    }

    /** One client connection: one reader thread; writes are synchronized per connection. */
    final class Conn implements Runnable {
        final Socket sock;
        final OutputStream out;
        volatile String name = "?";
        volatile Table table;
        volatile int seat;
        volatile boolean watching, streaming, chat = true;

        Conn(Socket sock) throws IOException {
            this.sock = sock;
            sock.setTcpNoDelay(true);
            out = new BufferedOutputStream(sock.getOutputStream());
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try { sock.close(); } catch (IOException ignored) { }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    try {
                        handle(this, type, new DataInputStream(new ByteArrayInputStream(payload)));
                    } catch (IOException malformed) {
                        // a payload shorter than its fields: ignore the packet
                    }
                }
            } catch (IOException e) {
                // the connection is gone
            } finally {
                conns.remove(this);
                leaveTable(this);
                close();
            }
        }
    }

    /** A packet under construction: payload written like DataOutputStream, framed as type, length, payload. */
    static final class P {
        final int type;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        P(int type) { this.type = type; }

        P b(int v) { buf.write(v); return this; }

        P bool(boolean v) { return b(v ? 1 : 0); }

        P i(int v) { return b(v >>> 24).b(v >>> 16).b(v >>> 8).b(v); }

        P utf(String s) {
            try {
                new DataOutputStream(buf).writeUTF(s);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        P cards(List<Integer> cs) {
            b(cs.size());
            for (int c : cs) b(c);
            return this;
        }

        byte[] frame() {
            byte[] p = buf.toByteArray();
            byte[] f = new byte[p.length + 3];
            f[0] = (byte) type;
            f[1] = (byte) (p.length >> 8);
            f[2] = (byte) p.length;
            System.arraycopy(p, 0, f, 3, p.length);
            return f;
        }
    }

    static int points(int card) {
        if (card >= 52) return 0;
        int v = card % 13;
        return v == 3 ? 5 : v == 8 || v == 11 ? 10 : 0;
    }

    static int points(List<Integer> cards) {
        int n = 0;
        for (int c : cards) n += points(c);
        return n;
    }

    /**
     * One table: four seats (humans or bots) and the round logic. Everything here runs on the table's own
     * single thread; other threads only post events to it.
     */
    static final class Table {
        final GameServer srv;
        final boolean watch;
        final long botDelay;
        final ScheduledExecutorService ex;
        final String[] name = new String[4];
        final int[] avatar = new int[4], wealth = new int[4], base = new int[4], perm = new int[4];
        final int[] wins = new int[4], losses = new int[4], levels = new int[2];
        final boolean[] managed = new boolean[4];
        final Conn[] user = new Conn[4];
        final List<List<Conn>> watchers = new ArrayList<List<Conn>>();
        final List<List<byte[]>> log = new ArrayList<List<byte[]>>(); // per seat, since this round's STATE 1
        final List<List<Integer>> hands = new ArrayList<List<Integer>>(), trick = new ArrayList<List<Integer>>();
        List<Integer> bottom = new ArrayList<Integer>();
        int banker = -1, level, dealRound, state, trump = 4, declSeat = -1, declCard, declStrength;
        int leader, turn, trickSize, score, step, bots;
        boolean running;
        volatile boolean stopped;

        Table(GameServer srv, final boolean watch, long botDelay, int userSeat) {
            this.srv = srv;
            this.watch = watch;
            this.botDelay = botDelay;
            ex = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, watch ? "watch-table" : "table");
                t.setDaemon(true);
                return t;
            });
            for (int s = 0; s < 4; s++) {
                watchers.add(new ArrayList<Conn>());
                log.add(new ArrayList<byte[]>());
                hands.add(new ArrayList<Integer>());
                trick.add(new ArrayList<Integer>());
                name[s] = s == userSeat ? "" : "机器人" + (++bots);
                avatar[s] = srv.rnd.nextInt(4);
                wealth[s] = 1000;
                base[s] = 1;
                perm[s] = 1;
            }
        }

        // ---- threading ----

        void post(Runnable r) { later(0, r); }

        void later(long ms, final Runnable r) {
            try {
                ex.schedule(() -> {
                    if (stopped) return;
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }, ms, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // the table has stopped
            }
        }

        /** Runs r after ms unless the game has moved on (step changed) meanwhile. */
        void afterStep(long ms, final Runnable r) {
            final int st = step;
            later(ms, () -> { if (step == st) r.run(); });
        }

        /** Runs a sitting user's event only while that client still holds the seat. */
        void fromUser(final Conn c, final int seat, final Runnable r) {
            post(() -> { if (user[seat] == c) r.run(); });
        }

        void halt() {
            stopped = true;
            running = false;
            ex.shutdownNow();
            srv.tables.remove(this);
        }

        // ---- sending ----

        int status(int s) { return base[s] | (managed[s] ? 0x20 : 0); }

        byte[] statusFrame(int s) { return new P(S_STATUS).b(s).b(status(s)).frame(); }

        byte[] stateFrame(int st) {
            return new P(S_STATE).b(st).b(banker).b(level).b(dealRound).bool(st == 2 || st == 3).frame();
        }

        byte[] players(int mySeat, boolean watching) {
            P p = new P(S_PLAYERS).b(mySeat).bool(watching).b(4);
            for (int s = 0; s < 4; s++) {
                p.b(s).utf(name[s]).b(avatar[s]).i(wealth[s]).b(status(s)).b(levels[s % 2]).b(perm[s])
                        .i(wins[s]).i(losses[s]);
            }
            return p.frame();
        }

        /** Sends to a seat: its user, its streaming watchers, and the seat's history. */
        void toSeat(int s, byte[] f) {
            log.get(s).add(f);
            if (user[s] != null) user[s].send(f);
            for (Conn w : watchers.get(s)) if (w.streaming) w.send(f);
        }

        void toAll(byte[] f) {
            for (int s = 0; s < 4; s++) toSeat(s, f);
        }

        // ---- people ----

        void seatUser(Conn c) {
            user[c.seat] = c;
            name[c.seat] = c.name;
            c.send(players(c.seat, false));
        }

        void addWatcher(Conn c, int seat) {
            watchers.get(seat).add(c);
            c.send(players(seat, true));
        }

        /** STATE 1 from a client: a watcher gets the round so far, then live packets; a user starts the game. */
        void screenUp(Conn c) {
            for (int s = 0; s < 4; s++) {
                if (watchers.get(s).contains(c)) {
                    c.send(new P(S_HISTORY).bool(true).frame());
                    for (byte[] f : log.get(s)) c.send(f);
                    c.send(new P(S_HISTORY).bool(false).frame());
                    c.streaming = true;
                    return;
                }
                if (user[s] == c && !running) {
                    running = true;
                    startRound();
                    return;
                }
            }
        }

        void remove(Conn c) {
            for (int s = 0; s < 4; s++) {
                watchers.get(s).remove(c);
                if (user[s] != c) continue;
                int old = status(s);
                user[s] = null;
                managed[s] = false;
                name[s] = "机器人" + (++bots);
                if (running && status(s) != old) toAll(statusFrame(s));
                if (running) botLater(s);
            }
            if (watch) return;
            for (int s = 0; s < 4; s++) if (user[s] != null || !watchers.get(s).isEmpty()) return;
            halt(); // no human and no watcher left
        }

        void chat(String from, String text) {
            byte[] f = new P(S_CHAT).utf(from).utf(text).frame();
            for (int s = 0; s < 4; s++) {
                if (user[s] != null && user[s].chat) user[s].send(f);
                for (Conn w : watchers.get(s)) if (w.chat) w.send(f);
            }
        }

        void allowWatch(int seat, int v) {
            perm[seat] = v;
            byte[] f = new P(S_PERMISSION).b(seat).b(v).frame();
            for (Conn w : watchers.get(seat)) w.send(f);
        }

        void setManaged(int s, boolean on) {
            if (managed[s] == on) return;
            managed[s] = on;
            toAll(statusFrame(s));
            if (on) botAct(s); // at once when it is already the user's move
        }

        void timeout(int s) {
            if (state == 6 || state == 4) botAct(s);
        }

        // ---- bots ----

        boolean auto(int s) { return user[s] == null || managed[s]; }

        /** A bot (or a managed user) acts after the bot delay, if the game is still where it was. */
        void botLater(final int s) {
            afterStep(botDelay, () -> { if (auto(s)) botAct(s); });
        }

        /** Does whatever seat s is due to do now, the way a bot does it. */
        void botAct(int s) {
            if (state == 1) ready(s);
            else if (state == 4 && s == banker) bury(s, cheapest(hands.get(s), 8));
            else if (state == 6 && s == turn) play(s, choosePlay(s));
        }

        boolean isTrump(int c) { return c >= 52 || c % 13 == level || c / 13 == trump; }

        int kind(int c) { return isTrump(c) ? 4 : c / 13; }

        /** Big joker > small joker > level card of the trump suit > other level cards > by value. */
        int power(int c) {
            if (c >= 52) return c == 53 ? 30 : 29;
            if (c % 13 == level) return c / 13 == trump ? 28 : 27;
            return c % 13;
        }

        /** Plain before trump, non-points before points, low before high. */
        int cheap(int c) { return (isTrump(c) ? 1000 : 0) + (points(c) > 0 ? 100 : 0) + power(c); }

        List<Integer> cheapest(List<Integer> hand, int n) {
            List<Integer> h = new ArrayList<Integer>(hand);
            h.sort(Comparator.comparingInt(this::cheap));
            return new ArrayList<Integer>(h.subList(0, n));
        }

        List<Integer> choosePlay(int s) {
            List<Integer> h = new ArrayList<Integer>(hands.get(s));
            if (s == leader) { // lead one card: the strongest plain card, else the weakest trump
                Integer lead = null;
                for (int c : h) if (!isTrump(c) && (lead == null || power(c) > power(lead))) lead = c;
                return Collections.singletonList(lead != null ? lead : cheapest(h, 1).get(0));
            }
            final int led = kind(trick.get(leader).get(0));
            // the led kind first (lowest first), then the cheapest of the rest
            h.sort(Comparator.comparingInt((Integer c) -> kind(c) == led ? 0 : 1)
                    .thenComparingInt(c -> kind(c) == led ? power(c) : cheap(c)));
            return new ArrayList<Integer>(h.subList(0, trickSize));
        }

        /** Removes cards from seat s's hand if it holds them all (one instance per id), else changes nothing. */
        boolean take(int s, List<Integer> cards) {
            List<Integer> h = new ArrayList<Integer>(hands.get(s));
            for (Integer c : cards) if (!h.remove(c)) return false;
            hands.set(s, h);
            return true;
        }

        // ---- one round ----

        /** Step 1: STATE 1, every status 1; bots ready after the bot delay. */
        void startRound() {
            step++;
            state = 1;
            trump = 4;
            declSeat = -1;
            declStrength = 0;
            dealRound = 0;
            score = 0;
            level = banker < 0 ? 0 : levels[banker % 2];
            for (List<byte[]> l : log) l.clear();
            toAll(stateFrame(1));
            for (int s = 0; s < 4; s++) {
                base[s] = 1;
                toAll(statusFrame(s));
            }
            for (int s = 0; s < 4; s++) botLater(s);
        }

        void ready(int s) {
            if (state != 1 || base[s] == 2) return;
            base[s] = 2;
            toAll(statusFrame(s));
            for (int i = 0; i < 4; i++) if (base[i] != 2) return;
            for (int i = 0; i < 4; i++) {
                base[i] = 1;
                toAll(statusFrame(i));
            }
            deal();
        }

        /** Step 2: shuffle two decks, 25 to each seat, 8 to the bottom; then the declaring window opens. */
        void deal() {
            state = 2;
            toAll(stateFrame(2));
            List<Integer> deck = new ArrayList<Integer>(108);
            for (int i = 0; i < 108; i++) deck.add(i % 54);
            Collections.shuffle(deck, srv.rnd);
            for (int s = 0; s < 4; s++) {
                hands.set(s, new ArrayList<Integer>(deck.subList(s * 25, s * 25 + 25)));
                toSeat(s, new P(S_DEAL).cards(hands.get(s)).frame());
            }
            bottom = new ArrayList<Integer>(deck.subList(100, 108));
            state = 3;
            declSeat = -1;
            declStrength = 0;
            toAll(stateFrame(3));
            step++;
            afterStep(srv.declareMs, this::declareTimeout);
        }

        /** Step 3: single level card 1, pair of it 2, small joker pair 3, big joker pair 4. */
        void declare(int s, int card, int count) {
            if (state != 3 || s == declSeat || (count != 1 && count != 2)) return;
            int strength = card >= 52 ? (count == 2 && card <= 53 ? card - 49 : 0)
                    : card % 13 == level ? count : 0;
            if (strength <= declStrength || Collections.frequency(hands.get(s), card) < count) return;
            declSeat = s;
            declCard = card;
            declStrength = strength;
            toAll(new P(S_DECLARE).b(s).b(card).b(count).frame());
            step++;
            afterStep(srv.counterMs, this::endDeclaring);
        }

        void pass() {
            if (state == 3 && declSeat < 0) declareTimeout();
        }

        /** Nobody declared: the first bot holding a level card declares a single, else the deal is redone. */
        void declareTimeout() {
            if (state != 3 || declSeat >= 0) return;
            for (int s = 0; s < 4; s++) {
                if (user[s] != null) continue;
                for (int c : hands.get(s)) {
                    if (c < 52 && c % 13 == level) {
                        declare(s, c, 1);
                        return;
                    }
                }
            }
            toAll(new P(S_REDEAL).frame());
            dealRound++;
            deal();
        }

        /** Step 4: banker and trump are known; the bottom goes to the banker, who buries 8. */
        void endDeclaring() {
            if (state != 3 || declSeat < 0) return;
            if (banker < 0) banker = declSeat;
            trump = declCard >= 52 ? 4 : declCard / 13;
            step++;
            state = 4;
            hands.get(banker).addAll(bottom);
            toSeat(banker, new P(S_BOTTOM).cards(bottom).frame());
            toAll(stateFrame(4));
            botLater(banker);
        }

        void bury(int s, List<Integer> cards) {
            if (state != 4 || s != banker || cards.size() != 8 || !take(s, cards)) return;
            bottom = new ArrayList<Integer>(cards);
            toSeat(s, new P(S_BURIED).cards(cards).frame());
            state = 5;
            toAll(stateFrame(5));
            state = 6;
            toAll(stateFrame(6));
            score = 0;
            startTurn(banker, banker, 0);
        }

        /** Step 5: the tricks. */
        void startTurn(int seat, int lead, int size) {
            step++;
            turn = seat;
            leader = lead;
            trickSize = size;
            toAll(new P(S_TURN).b(seat).b(lead).b(size).b(srv.turnSeconds).frame());
            botLater(seat);
        }

        void play(int s, List<Integer> cards) {
            if (state != 6 || s != turn || cards.isEmpty()) return;
            if (s != leader && cards.size() != trickSize) return;
            if (!take(s, cards)) return;
            if (s == leader) {
                trickSize = cards.size();
                for (List<Integer> t : trick) t.clear();
            }
            trick.set(s, new ArrayList<Integer>(cards));
            toAll(new P(S_PLAY).b(s).cards(cards).frame());
            int next = (s + 1) % 4;
            if (next != leader) {
                startTurn(next, leader, trickSize);
                return;
            }
            int winner = trickWinner();
            List<Integer> counted = new ArrayList<Integer>();
            if (winner % 2 != banker % 2) {
                for (List<Integer> t : trick) for (int c : t) if (points(c) > 0) counted.add(c);
                score += points(counted);
            }
            toAll(new P(S_TRICK).b(winner).i(score).cards(counted).frame());
            if (hands.get(winner).isEmpty()) endRound(winner);
            else startTurn(winner, winner, 0);
        }

        /** The play holding the highest card of the led kind wins, or of trump if trumped; ties: first played. */
        int trickWinner() {
            int led = kind(trick.get(leader).get(0)), best = leader, bestKey = -1;
            for (int i = 0; i < 4; i++) {
                int s = (leader + i) % 4, key = -1;
                for (int c : trick.get(s)) {
                    int k = kind(c);
                    if (k == led) key = Math.max(key, power(c));
                    else if (k == 4) key = Math.max(key, 100 + power(c));
                }
                if (key > bestKey) {
                    bestKey = key;
                    best = s;
                }
            }
            return best;
        }

        /** Step 6: the bottom, the levels, wealth, and the next round after the pause. */
        void endRound(int lastWinner) {
            int bankSide = banker % 2;
            if (lastWinner % 2 != bankSide) score += 2 * points(bottom);
            boolean keep = score < 80;
            int winSide = keep ? bankSide : 1 - bankSide;
            int up = keep ? (score == 0 ? 3 : score < 40 ? 2 : 1) : (score - 80) / 40;
            levels[winSide] = Math.min(12, levels[winSide] + up);
            for (int s = 0; s < 4; s++) {
                boolean won = s % 2 == winSide;
                wealth[s] += won ? 10 : -10;
                if (won) wins[s]++; else losses[s]++;
            }
            String text = "闲家得" + score + "分，" + (keep ? "庄家守庄" : "闲家上台")
                    + (up > 0 ? "，升" + up + "级" : "");
            P p = new P(S_ROUND_END).i(score);
            for (int s = 0; s < 4; s++) p.b(levels[s % 2]).i(wealth[s]).i(wins[s]).i(losses[s]);
            toAll(p.utf(text).frame());
            step++;
            state = 8;
            toAll(stateFrame(8));
            banker = keep ? (banker + 2) % 4 : (banker + 1) % 4;
            afterStep(srv.pauseMs, this::startRound);
        }
    }
}
