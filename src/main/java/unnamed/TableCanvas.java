/*
 * Draws and drives a four-seat card table on a fixed 208 by 208 canvas. It turns key presses and
 * widget events into calls on a GameTable, and turns GameTable callbacks back into layout, button
 * and repaint changes. A join runs joinTable, which reads the players, runs initTable and
 * layoutTable, and leaves loadTileImages to build the card pools and declare buttons before cards
 * are drawn. Phase changes arrive through onPhaseChanged, which shows or enables the buttons that
 * onEvent then turns into table requests. Seat 3 is the local player throughout, and many actions
 * are refused while watching or skip repainting while the table replays history. A shared lock
 * guards the one-second turn countdown fed by onClockTick, while a separate java.util.Timer counts
 * down the declaring window.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as listener for its own panels, cards and buttons (onEvent), for the table's phase and
 * layout callbacks, for the exit form's commands and for the info form's choice group.
 */
public final class TableCanvas
        extends Canvas
        implements TableListener, ComponentListener, CommandListener, ItemStateListener {

    /**
     * Room screen that owns this table; it supplies the room image, room id, tip and chat flags,
     * and leaveTable shows it again.
     */
    public RoomScreen client;
    private MIDlet midlet;
    public Display display;
    /**
     * Game model created in the constructor with a back reference to this canvas; its players
     * array is indexed by seat 0..3, and seat 3 is the local player everywhere in this class.
     */
    public GameTable table;
    /**
     * Guards the countdown and tick bookkeeping shared by onClockTick, startTimer, pauseTimer and
     * setActiveSide.
     */
    private Object lock;

    /**
     * Five equal frames cut side by side from the room image; drawSeats picks between the first
     * two by avatar parity.
     */
    private Image[] seatFrames;
    /**
     * Menu row images read as [button 0..5][state 0..1], the way initTable passes them to the six
     * menu buttons.
     */
    private Image[][] menuImages;
    private Image[][] buttonImages;
    /**
     * Four 8 by 8 status markers that drawMarkers places beside the seats.
     */
    private Image[] markerImages;
    private Image blinkImage;

    /**
     * Static, so it is shared by every instance; the constructor clears it, which makes the first
     * initTable after a new canvas reload images and rebuild all widgets.
     */
    private static boolean initialized = false;

    /**
     * Label drawn by drawHint while hintTimer is above zero; tickCountdown lowers hintTimer once
     * per second, so the value 2 set by key and focus handlers keeps the label up for about two
     * seconds.
     */
    private String hintText = null;
    private int hintTimer;

    public RootPanel mainPanel;
    public HandPanel playerHand;
    public ComponentGroup bottomBar;
    public ComponentGroup topBar;
    public ImageButton[] menuButtons;
    public ImageButton[] actionButtons;

    /**
     * Top-left corners of the four seat frames, filled in initTable from the static layout values.
     */
    private Rect[] seatPositions;
    /**
     * Where drawCountdown puts the digits for the active seat.
     */
    private Rect[] timerPositions;

    /**
     * Per-seat flags, cleared when phase 1 begins.
     */
    public boolean[] seatReady;
    /**
     * Number of selected hand cards. Card events move it by one at a time, and countSelectedCards
     * recounts it from the hand.
     */
    public int selectedCount;

    /**
     * Built lazily in loadTileImages: tileImages (12, three per suit for score cards),
     * numberImages (32), sideImages (3) and stateImages (4) are each one frame of a resource strip
     * painted onto tableColor.
     */
    public Image[] tileImages;
    public Image[] numberImages;
    public Image[] sideImages;
    public Image[] stateImages;
    public Image coinImage;
    public Image[] toggleImages;
    public Image[] digitImages;

    /**
     * lastTickTime is the clock value seen by the previous onClockTick, or 0 before the first one;
     * tickRemainder carries the milliseconds short of a full second into the next call.
     */
    private long lastTickTime;
    private long tickRemainder;

    /**
     * Seat 0..3 whose countdown digits are drawn.
     */
    public int activeSide;
    /**
     * While true, tickCountdown stops decrementing, so the timeout cannot fire again; startTimer
     * clears it, and pauseTimer and the timeout set it.
     */
    private boolean countdownStopped;
    public boolean countdownActive;
    /**
     * Seconds left on the turn countdown, lowered by one for each whole second that onClockTick
     * measures.
     */
    private int countdown;

    /**
     * Marker corners sit 12 pixels (buttonSize - 8) right of each seat frame, and seat 3's marker
     * is 3 pixels higher than its frame.
     */
    private Rect[] markerPositions;
    /**
     * Set by setChoiceButtons; drawChoiceButtons draws nothing and findDeclareCard returns -1
     * while it is false.
     */
    public boolean choicesVisible;

    /**
     * Declaring countdown driven by the task in startCountdownTask; countdownText holds what to
     * show and countdownTextVisible gates drawCountdownText.
     */
    public int countdownSeconds;
    public String countdownText;
    public boolean countdownTextVisible;

    /**
     * Indexed [column][row] like the other grids: suitImages has five columns for actionButtons
     * 1..5, and jokerImages two columns for actionButtons 8 and 9.
     */
    public Image[][] suitImages;
    public Image[][] jokerImages;

    public boolean chatOpen;
    public ChatRoom chatWindow;
    /**
     * While set, drawBlink shows blinkImage on even values of blinkTicks, which tickCountdown
     * raises once per second, so the image flashes in one-second steps.
     */
    public boolean blinking;
    private int blinkTicks;

    /**
     * Gates the drawing of trump info, banker, declarer and score in paint.
     */
    public boolean showInfo;
    /**
     * Last screen area used by each seat's played cards, so layoutSide can repaint the old area
     * before placing new cards; width 0 means nothing has been placed yet.
     */
    private Rect[] dirtyRects;
    public Image[][] actionIcons;
    /**
     * Tracks the auto-play state; menuButtons[9] sends its inverse to the table.
     */
    public boolean managed;

    /**
     * Card pools of 4 seats by 25 cards, built once in loadTileImages next to the table's own
     * tableCards pool.
     */
    public Card[][] playerCards;
    public Card[][] reserveCards;
    public int[] seatCounts;

    private Image backgroundImage;
    /**
     * Frames loaded from gameres.png by loadImages; loadTileImages slices more of them and then
     * drops the reference, so loadImages has to run first.
     */
    public static Image[] gameResources;
    public static Image cardBackImage;

    // seconds the start tip stays on screen; -1 hides it
    public byte tipSeconds;

    /**
     * Settings screen geometry rebuilt by openSettings: optionX and optionY are the corners of the
     * checkbox rows, optionRowHeight is the row pitch and highlight height, and buttonHeight is
     * the height of the two bottom buttons.
     */
    public int[] optionX;
    public int[] optionY;
    public int optionRowHeight;
    public int optionTop;
    public int buttonHeight;
    /**
     * Highlighted settings row, 0..optionCount-1, wrapping at both ends in keyPressed.
     */
    public int settingsSelection;
    public int optionCount;
    /**
     * While true, paint draws only the settings screen and keyPressed handles only settings keys.
     */
    public boolean settingsOpen;
    /**
     * Working copies edited on the settings screen; they reach Sound and Utils.settings only when
     * keyPressed commits them.
     */
    public boolean soundOn;
    public boolean chatDisabled;
    public boolean autoRaise;
    public boolean allowWatch;

    /**
     * Built on first use by showExitForm and reused afterwards.
     */
    public Form exitForm;
    public Command exitCommand;
    public Command backCommand;

    /**
     * itemStateChanged swaps which of the two text fields infoForm shows, based on the choice
     * group's selection.
     */
    private Form infoForm;
    private ChoiceGroup choiceGroup;
    private TextField nameField;
    private TextField inputField;

    public static String titleText = "星河升级二副牌";
    /**
     * Card size and step set by initConstants: 14 by 20 with spacing -4, so neighbouring hand
     * cards start 10 pixels apart and overlap by 4.
     */
    public static int cardWidth;
    public static int cardHeight;
    /**
     * Fill colour of the table and the background of every composited frame, so cut-out frames
     * blend into the table.
     */
    public static int tableColor = 6734963;
    public static int cardSpacing;

    /**
     * Appended to rulesText, which the help button and key 9 display.
     */
    public static String shortcutHelp = "\n快捷键：\n　0：开始\n　2：出牌\n　5：确定\n　6：进入聊天室\n　9：游戏帮助\n　*：声音开关\n 左软键：唤醒／隐藏功能菜单。";

    public static String rulesText = "打法规则：\n" + " 四用户开始后,进入发牌阶段,此时可根据自已的牌情进行选主操作。若成为庄家,刚要进行扣底牌操作。轮到自己出牌时,选中牌,进行出牌。" + "\n\n功能选项:\n\n" +
            "返回：关闭系统菜单，返回游戏界面。 \n" + "聊天室：可以同参与游戏的玩家聊天。\n" + "设置： 游戏的功能设置。\n" + "用户：查看玩家详细信息。\n" + "帮助：游戏的使用方法。\n" + "退出：退出到游戏大厅，游戏将会退出。" + shortcutHelp + " \n" +
            "\n星河客服电话：000-00000000。\n" + "\n星河客服信箱：\nservice@mail.example。\n" + "\n星河手机游戏主页：\nhttp://games.example。";

    // layout values, recomputed by initConstants()
    private static int margin = 5;
    /**
     * Set by initConstants; with cardHeight 20 it gives, for example, actionY = 183 - 40 - 5 =
     * 138, actionRowY = 158, handY = 75 and deckY = 108.
     */
    private static int labelHeight;
    private static int buttonSize;
    private static int tableTop;
    private static int leftMargin = margin;
    private static int rightEdge;
    private static int topMargin;
    private static int centerX;
    private static int innerX;
    private static int bottomY;
    private static int actionY;
    private static int actionRowY;
    private static int leftTimerX;
    private static int leftTimerY;
    private static int rightTimerX;
    private static int rightTimerY;
    private static int sideX;
    private static int sideY;
    /**
     * Static initializers run in textual order, so this copies sideX while it is still 0;
     * initConstants assigns it again after sideX is known.
     */
    private static int bottomTimerX = sideX;
    private static int bottomTimerY;
    private static int handLeft;
    private static int handRight;
    private static int handTop;
    private static int handBottom;
    private static int rowTopY = 4;
    private static int rowLeftX = 4;
    private static int sideCardY;
    private static int handY;
    private static int pileY;
    private static int deckY;
    private static int deckRowY;
    private static int rowY;
    private static int rowY2;
    private static int labelOffset = 14;
    private static int scoreX;
    private static int tableRowY = 5;
    private static int coinX;
    private static int coinY;
    private static int infoX;
    private static int infoY;

    /**
     * Timer and task for the declaring countdown; startCountdownTask replaces both and
     * stopCountdownTask clears both.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;

    /**
     * Layout statics are set before anything else because later setup reads them; clearing
     * initialized makes the next initTable reload resources and rebuild widgets.
     */
    public TableCanvas(MIDlet midlet, RoomScreen context) {
        initConstants();
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);
        client = context;
        table = new GameTable(this);
        lock = new Object();
        seatReady = new boolean[4];
        choicesVisible = false;
        showInfo = false;
        initialized = false;
        Screen.setup(this, true);
    }

    /**
     * Slices the bitmaps for seats, menus, buttons, markers, digits and action icons; an
     * IOException from a resource stream propagates, and initTable turns it into a false result.
     */
    private final void loadImages() throws IOException {
        Image bitmap;
        // The room screen may supply its own image; otherwise roomres.png from the jar is loaded.
        if (this.client.roomImage != null) {
            bitmap = this.client.roomImage;
        } else {
            bitmap = Utils.loadImage(this.getClass().getResourceAsStream("/roomres.png"), 4);
        }
        this.seatFrames = Utils.split(bitmap, bitmap.getWidth() / 5, bitmap.getHeight(), 5, 0);
        gameResources = Utils.loadImages(this.getClass().getResourceAsStream("/gameres.png"));
        bitmap = gameResources[6];
        int originalWidth = bitmap.getWidth() / 6;
        // Six columns by two rows; later code reads menuImages[column][row].
        this.menuImages = Utils.splitGrid(bitmap, originalWidth, bitmap.getHeight() / 2, 6, 2);
        bitmap = gameResources[5];
        originalWidth = bitmap.getWidth() / 3;
        // A 3 by 3 grid for the start, play and bury style buttons, read as
        // buttonImages[column][state].
        this.buttonImages = Utils.splitGrid(bitmap, originalWidth, bitmap.getHeight() / 3, 3, 3);
        // Four 8 by 8 tiles taken from one strip.
        this.markerImages = Utils.split(gameResources[14], 8, 8, 4, 0);
        this.blinkImage = gameResources[2];
        this.toggleImages = new Image[2];
        bitmap = gameResources[12];
        originalWidth = bitmap.getWidth() / 2;
        int originalHeight = bitmap.getHeight();
        // cut each frame out of the strip onto the table colour
        for (int index = 0; index < 2; ++index) {
            // Each frame is a new image filled with tableColor, onto which the strip is drawn
            // shifted left by index * width, so only that frame lands inside; with 12 pixel
            // frames, frame 1 is drawn at x = -12.
            this.toggleImages[index] = Image.createImage(originalWidth, originalHeight);
            Graphics tableCanvasGraphics = this.toggleImages[index].getGraphics();
            tableCanvasGraphics.setColor(tableColor);
            tableCanvasGraphics.fillRect(0, 0, originalWidth, originalHeight);
            tableCanvasGraphics.drawImage(bitmap, -index * originalWidth, 0, Graphics.LEFT | Graphics.TOP);
        }

        // Ten digit frames for drawCountdown, cut the same way as the toggle frames.
        this.digitImages = new Image[10];
        bitmap = gameResources[15];
        originalWidth = bitmap.getWidth() / 10;
        originalHeight = bitmap.getHeight();
        for (int index = 0; index < 10; ++index) {
            this.digitImages[index] = Image.createImage(originalWidth, originalHeight);
            Graphics tableCanvasGraphics = this.digitImages[index].getGraphics();
            tableCanvasGraphics.setColor(tableColor);
            tableCanvasGraphics.fillRect(0, 0, originalWidth, originalHeight);
            tableCanvasGraphics.drawImage(bitmap, -index * originalWidth, 0, Graphics.LEFT | Graphics.TOP);
        }

        bitmap = gameResources[9];
        originalHeight = bitmap.getHeight() / 3;
        // Four columns of three states; columns 0..2 go to menuButtons 7..9, and setManagedIcon
        // swaps menuButtons[9] between columns 2 and 3.
        this.actionIcons = Utils.splitGrid(bitmap, bitmap.getWidth() / 4, originalHeight, 4, 3);

        this.backgroundImage = gameResources[3];
        cardBackImage = gameResources[1];
        System.gc();
    }

    /**
     * Builds widgets once per canvas lifetime, gated by the static initialized flag, then on every
     * call resets the table and restores the default bottom row. Returns false when image loading
     * threw.
     */
    public final boolean initTable() {
        boolean succeeded = true;
        if (!initialized) {
            try {
                loadImages();
            } catch (IOException e) {
                succeeded = false;
                e.printStackTrace();
            }
            Rect frame = new Rect(0, 0);
            mainPanel = new RootPanel(this);
            mainPanel.setBounds(0, 0, 208, 208);
            frame.set(0, 0, 208, 208);
            // The hand panel holds 33 cards, and table.hand is the panel's own cards array, so
            // both sides see the same Card objects.
            playerHand = new HandPanel(frame, 33);
            playerHand.loop = false;
            playerHand.setListener(this);
            table.hand = playerHand.cards;
            for (int index = 0; index < table.hand.length; index++) {
                frame.set(0, 0, cardWidth, cardHeight);
                // Each hand card starts hidden and parked one card size above and left of the
                // screen until layoutHand places it.
                table.hand[index].init(-2, frame, true);
                table.hand[index].visible = false;
                table.hand[index].moveTo(-cardWidth, -cardHeight);
                table.hand[index].setListener(this);
                playerHand.add(table.hand[index]);
            }
            seatCounts = new int[4];
            // The bottom bar's height comes from the first menu image, and its band starts at y =
            // 208 - height.
            int bottomBarHeight = menuImages[0][0].getHeight();
            int bottomBarWidth = menuImages[0][0].getWidth();
            frame.set(0, 208 - bottomBarHeight, 208, bottomBarHeight);
            bottomBar = new ComponentGroup(frame);
            bottomBar.loop = false;
            bottomBar.setListener(this);
            // Buttons 0..5 form one row along the bottom edge, 6 is a toggle at the bottom-left,
            // and 7..9 are icons flush right. They share that row, so setMenuVisible shows either
            // 0..5 or 6..9.
            menuButtons = new ImageButton[10];
            for (int index = 0; index < 6; ++index) {
                // Button index i sits at x = i * width, so the six menu buttons tile the bottom
                // row from the left.
                frame.x = index * bottomBarWidth;
                frame.y = 208 - bottomBarHeight;
                frame.width = bottomBarWidth;
                frame.height = bottomBarHeight;
                menuButtons[index] = new ImageButton(frame);
                menuButtons[index].setImages(menuImages[index][0], menuImages[index][1], null, null);
                menuButtons[index].visible = false;
                bottomBar.add(menuButtons[index]);
            }

            bottomBarWidth = toggleImages[0].getWidth();
            bottomBarHeight = toggleImages[0].getHeight();
            // The toggle sits at the bottom-left corner, sized from its own frame rather than the
            // menu images.
            frame.set(0, 208 - bottomBarHeight, bottomBarWidth, bottomBarHeight);
            menuButtons[6] = new ImageButton(frame);
            menuButtons[6].setImages(toggleImages[1], toggleImages[0], toggleImages[1], null);
            menuButtons[6].visible = true;
            bottomBar.add(menuButtons[6]);

            bottomBarWidth = actionIcons[0][0].getWidth();
            bottomBarHeight = actionIcons[0][0].getHeight();
            // Three icons are right-aligned: with icon width w they start at x = 208 - 3w.
            int defaultX = 208 - bottomBarWidth * 3;
            for (int index = 0; index < 3; ++index) {
                frame.set(defaultX + index * bottomBarWidth, 208 - bottomBarHeight, bottomBarWidth, bottomBarHeight);
                menuButtons[7 + index] = new ImageButton(frame);
                menuButtons[7 + index].setImages(actionIcons[index][0], actionIcons[index][1], null, actionIcons[index][2]);
                menuButtons[7 + index].enabled = false;
                menuButtons[7 + index].visible = true;
                bottomBar.add(menuButtons[7 + index]);
            }
            frame.set(0, 0, 208, 208);
            topBar = new ComponentGroup(frame);
            topBar.loop = false;
            topBar.setListener(this);
            // Only slot 0 is created here; loadTileImages creates slots 1..9, which is why
            // clearActionButtons checks each slot for null.
            actionButtons = new ImageButton[10];
            actionButtons[0] = new ImageButton();
            actionButtons[0].setImages(buttonImages[0][0], buttonImages[0][1], null, buttonImages[0][2]);
            actionButtons[0].visible = false;
            topBar.add(actionButtons[0]);

            bottomBarWidth = buttonImages[0][0].getWidth();
            bottomBarHeight = buttonImages[0][0].getHeight();
            // The start button is centred horizontally on rowY, which initConstants sets to 108.
            frame.set((208 - bottomBarWidth) / 2, rowY, bottomBarWidth, bottomBarHeight);
            actionButtons[0].setBounds(frame);
            this.seatPositions = new Rect[4];
            // Seat 0 left, 1 top centre, 2 right, 3 bottom; with the constants these corners are
            // (5,65), (94,20), (183,65) and (94,183).
            this.seatPositions[0] = new Rect(leftMargin, tableTop);
            this.seatPositions[1] = new Rect(centerX, topMargin);
            this.seatPositions[2] = new Rect(rightEdge, tableTop);
            this.seatPositions[3] = new Rect(innerX, bottomY);
            this.markerPositions = new Rect[4];
            this.markerPositions[0] = new Rect(leftMargin + buttonSize - 8, tableTop);
            this.markerPositions[1] = new Rect(centerX + buttonSize - 8, topMargin);
            this.markerPositions[2] = new Rect(rightEdge + buttonSize - 8, tableTop);
            this.markerPositions[3] = new Rect(innerX + buttonSize - 8, bottomY - 3);
            this.timerPositions = new Rect[4];
            // Timer digits for seats 0 and 2 sit below their frames at y 89 (x 8 and 186); seats 1
            // and 3 sit at x 116, y 20 and y 180.
            this.timerPositions[0] = new Rect(leftTimerX, leftTimerY);
            this.timerPositions[1] = new Rect(sideX, sideY);
            this.timerPositions[2] = new Rect(rightTimerX, rightTimerY);
            this.timerPositions[3] = new Rect(bottomTimerX, bottomTimerY - 3);
            mainPanel.add(topBar);
            mainPanel.add(playerHand);
            mainPanel.add(bottomBar);

            // Start with empty areas so the first layoutSide call has nothing old to repaint.
            this.dirtyRects = new Rect[4];
            for (int index = 0; index < 4; index++) {
                this.dirtyRects[index] = new Rect(0, 0, 0, 0);
            }
            managed = false;
            initialized = true;
        }

        // Runs on every call, the first included, so a rejoin starts from a hidden start button, a
        // reset table and the collapsed menu row with buttons 6..9 shown.
        setStartButton(false);
        table.reset(false, 0);

        for (int index = 0; index < 6; ++index) {
            if (menuButtons[index].visible) {
                menuButtons[index].visible = false;
            }
        }
        for (int index = 6; index < 10; ++index) {
            if (!menuButtons[index].visible) {
                menuButtons[index].visible = true;
            }
        }
        return succeeded;
    }

    /**
     * Returns false without further change unless readPlayers reports exactly 4 players; a
     * resource failure leaves the table and alerts. The first part runs under the table's monitor
     * so table state and widgets change together; chat setup, room id, the state message and the
     * start tip follow outside it.
     */
    public final boolean joinTable(Packet playerData) {
        synchronized (table) {
            if (table.readPlayers(playerData) != 4) {
                System.out.println("Error ReadPlayerList return != 4");
                return false;
            }
            if (!initTable()) {
                table.leave();
                Utils.alert("提示", "装载游戏资源出错，请返回重试!");
                return false;
            }
            // Buttons 7..9 start disabled on every join.
            int index = 7;
            while (index < 10) {
                menuButtons[index].enabled = false;
                ++index;
            }
            this.layoutTable();
            table.onJoined();
            this.clearActionButtons();
        }
        client.table = this.table;
        // A chat window is created only when chat is enabled and none exists yet.
        if (Utils.settings.chatEnabled && this.chatWindow == null) {
            this.chatWindow = new ChatRoom(this, Utils.app.display, client);
        }
        table.roomId = client.roomId;
        table.sendState(1);
        // The start tip runs nine seconds unless the room has already shown tips or hides them; -1
        // means no tip.
        tipSeconds = (byte) (!(client.tipsShown || client.hideTips) ? 9 : -1);
        settingsOpen = false;
        return true;
    }

    /**
     * On the first call, builds the tile, number, suit, joker, side, state and coin images; on the
     * first call with no table cards, builds every card pool and actionButtons 1..9 with their
     * positions. It reads gameResources, so it must follow loadImages.
     */
    public final void loadTileImages() {
        if (this.tileImages == null) {
            try {
                this.tileImages = new Image[12];
                Image gameResourceBitmap = gameResources[11];
                // Twelve frames, three per suit, matching the index offset + suit * 3 used in
                // drawScoreCards.
                int imageWidth = gameResourceBitmap.getWidth() / 12;
                int imageHeight = gameResourceBitmap.getHeight();
                int index = 0;
                while (index < 12) {
                    this.tileImages[index] = Image.createImage(imageWidth, imageHeight);
                    Graphics tileCanvasGraphics = this.tileImages[index].getGraphics();
                    tileCanvasGraphics.setColor(tableColor);
                    tileCanvasGraphics.fillRect(0, 0, imageWidth, imageHeight);
                    tileCanvasGraphics.drawImage(gameResourceBitmap, -index * imageWidth, 0, Graphics.LEFT | Graphics.TOP);
                    ++index;
                }

                this.numberImages = new Image[32];
                gameResourceBitmap = gameResources[7];
                imageWidth = gameResourceBitmap.getWidth() / 32;
                imageHeight = gameResourceBitmap.getHeight();
                index = 0;
                while (index < 32) {
                    this.numberImages[index] = Image.createImage(imageWidth, imageHeight);
                    Graphics tileCanvasGraphics = this.numberImages[index].getGraphics();
                    tileCanvasGraphics.setColor(tableColor);
                    tileCanvasGraphics.fillRect(0, 0, imageWidth, imageHeight);
                    tileCanvasGraphics.drawImage(gameResourceBitmap, -index * imageWidth, 0, Graphics.LEFT | Graphics.TOP);
                    ++index;
                }

                gameResourceBitmap = gameResources[8];
                imageWidth = gameResourceBitmap.getWidth() / 5;
                suitImages = Utils.splitGrid(gameResourceBitmap, imageWidth, gameResourceBitmap.getHeight() / 3, 5, 3);
                gameResourceBitmap = gameResources[4];
                imageWidth = gameResourceBitmap.getWidth() / 2;
                jokerImages = Utils.splitGrid(gameResourceBitmap, imageWidth, gameResourceBitmap.getHeight() / 3, 2, 3);
                sideImages = new Image[3];
                gameResourceBitmap = gameResources[0];
                imageWidth = gameResourceBitmap.getWidth() / 3;
                imageHeight = gameResourceBitmap.getHeight();
                for (index = 0; index < 3; ++index) {
                    sideImages[index] = Image.createImage(imageWidth, imageHeight);
                    Graphics tileCanvasGraphics = sideImages[index].getGraphics();
                    tileCanvasGraphics.setColor(tableColor);
                    tileCanvasGraphics.fillRect(0, 0, imageWidth, imageHeight);
                    tileCanvasGraphics.drawImage(gameResourceBitmap, -index * imageWidth, 0, Graphics.LEFT | Graphics.TOP);
                }
                stateImages = new Image[4];
                gameResourceBitmap = gameResources[13];
                imageWidth = gameResourceBitmap.getWidth() / 4;
                imageHeight = gameResourceBitmap.getHeight();
                for (index = 0; index < 4; ++index) {
                    stateImages[index] = Image.createImage(imageWidth, imageHeight);
                    Graphics tileCanvasGraphics = stateImages[index].getGraphics();
                    tileCanvasGraphics.setColor(tableColor);
                    tileCanvasGraphics.fillRect(0, 0, imageWidth, imageHeight);
                    tileCanvasGraphics.drawImage(gameResourceBitmap, -index * imageWidth, 0, Graphics.LEFT | Graphics.TOP);
                }
                coinImage = gameResources[10];
                // Dropping the shared frames lets the bitmaps be collected; a later call skips
                // this block because tileImages is already set.
                gameResources = null;
            } catch (Exception e) {
            }
        }
        if (this.table.tableCards == null) {
            table.tableCards = new Card[4][25];
            for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
                for (int index = 0; index < 25; index++) {
                    table.tableCards[playerIndex][index] = new Card(this);
                    table.tableCards[playerIndex][index].init(-2, new Rect(0, 0, cardWidth, cardHeight), false);
                }
            }
            playerCards = new Card[4][25];
            for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
                for (int index = 0; index < 25; index++) {
                    playerCards[playerIndex][index] = new Card(this);
                    playerCards[playerIndex][index].init(-2, new Rect(0, 0, cardWidth, cardHeight), false);
                }
            }
            reserveCards = new Card[4][25];
            for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
                for (int index = 0; index < 25; index++) {
                    reserveCards[playerIndex][index] = new Card(this);
                    reserveCards[playerIndex][index].init(-2, new Rect(0, 0, cardWidth, cardHeight), false);
                }
            }
            int startX = rowLeftX;
            int startY = rowTopY;
            table.scoreCards = new Card[24];
            Rect frame = new Rect(0, 0);
            int width = tileImages[0].getWidth();
            int height = tileImages[0].getHeight();
            // six score cards per row
            for (int index = 0; index < 24; index++) {
                table.scoreCards[index] = new Card(this);
                // At each multiple of 6 the row moves down one tile height: index 13 is row 2,
                // column 1, placed at (4 + w, 4 + 2h) for tiles of size w by h.
                if (index % 6 == 0) {
                    startY = rowTopY + index / 6 * height;
                }
                frame.set(startX + index % 6 * width, startY, width, height);
                table.scoreCards[index].init(-2, frame, false);
            }
            // 33 history cards, the same capacity as the hand panel.
            table.historyCards = new Card[33];
            frame.set(0, 0, 0, 0);
            for (int index = 0; index < 33; index++) {
                table.historyCards[index] = new Card(this);
                table.historyCards[index].init(-2, frame, false);
            }
            table.bottomCards = new Card[8];
            for (int index = 0; index < 8; index++) {
                table.bottomCards[index] = new Card(this);
                table.bottomCards[index].init(-2, new Rect(0, 0, cardWidth, cardHeight), false);
            }
            int index = 0;
            // GameTable allocates extraCards; only its entries are created here.
            while (index < table.extraCards.length) {
                table.extraCards[index] = new Card(this);
                table.extraCards[index].init(-2, new Rect(0, 0, cardWidth, cardHeight), false);
                ++index;
            }
            index = 0;
            while (index < 5) {
                actionButtons[1 + index] = new ImageButton();
                // Slots 1..5 take suitImages columns 0..4, passing rows 1 and 0 in that order as
                // the first two images.
                actionButtons[1 + index].setImages(suitImages[index][1], suitImages[index][0], null, suitImages[index][2]);
                actionButtons[1 + index].visible = false;
                topBar.add(actionButtons[1 + index]);
                ++index;
            }
            index = 0;
            while (index < 2) {
                actionButtons[6 + index] = new ImageButton();
                actionButtons[6 + index].setImages(buttonImages[1 + index][0], buttonImages[1 + index][1], null, buttonImages[1 + index][2]);
                actionButtons[6 + index].visible = false;
                topBar.add(actionButtons[6 + index]);
                ++index;
            }
            index = 0;
            while (index < 2) {
                actionButtons[8 + index] = new ImageButton();
                actionButtons[8 + index].setImages(jokerImages[index][0], jokerImages[index][1], null, jokerImages[index][2]);
                actionButtons[8 + index].visible = false;
                topBar.add(actionButtons[8 + index]);
                ++index;
            }
            width = suitImages[0][0].getWidth();
            height = suitImages[0][0].getHeight();
            int jokerWidth = jokerImages[0][0].getWidth();
            int jokerHeight = jokerImages[0][0].getHeight();
            // The five suit buttons plus the joker-sized button are centred as one row at
            // deckRowY: with widths w and jw the row starts at (208 - 5w - jw) / 2, and
            // actionButtons[9] follows the fifth suit button.
            startX = (208 - width * 5 - jokerWidth) / 2;
            startY = deckRowY;
            int button = 1;
            while (button < 6) {
                frame.set(startX, startY, width, height);
                actionButtons[button].setBounds(frame);
                startX += width;
                ++button;
            }
            frame.set(startX, startY, jokerWidth, jokerHeight);
            actionButtons[9].setBounds(frame);
            width = buttonImages[0][0].getWidth();
            height = buttonImages[0][0].getHeight();
            // The play button is centred on rowY2 and actionButtons[8] on deckY; both are 108, the
            // row the start button uses, so the phase decides which of them is visible.
            frame.set((208 - width) / 2, rowY2, width, height);
            actionButtons[6].setBounds(frame);
            jokerWidth = jokerImages[0][0].getWidth();
            jokerHeight = jokerImages[0][0].getHeight();
            frame.set((208 - jokerWidth) / 2, deckY, jokerWidth, jokerHeight);
            actionButtons[8].setBounds(frame);
        }
    }

    /**
     * Hides every action button that exists; slots 1..9 are still null before loadTileImages.
     */
    private final void clearActionButtons() {
        if (actionButtons != null) {
            for (int index = 0; index < actionButtons.length; ++index) {
                if (actionButtons[index] != null) {
                    actionButtons[index].visible = false;
                }
            }
        }
    }

    /**
     * No ping is sent while the table replays history.
     */
    public final void sendPing() {
        if (table.replaying) {
            return;
        }
        Utils.ping(0);
    }

    /**
     * Flips the working copy for the highlighted row; nothing is saved until keyPressed commits.
     * Selections outside 0..3 change nothing.
     */
    public final void toggleSettingOption() {
        if (!settingsOpen) return;
        switch (settingsSelection) {
        case 0: {
            soundOn = !soundOn;
            repaint();
            return;
        }
        case 1: {
            chatDisabled = !chatDisabled;
            repaint();
            return;
        }
        case 2: {
            autoRaise = !autoRaise;
            repaint();
            return;
        }
        case 3: {
            allowWatch = !allowWatch;
            repaint();
            return;
        }
        }
    }

    /**
     * Keys are handled in priority order: the settings screen takes every key, then a showing
     * start tip swallows keys (fire or 5 dismisses it), then key codes -6 and -7, and anything
     * else goes to the main panel.
     */
    public final void keyPressed(int keyCode) {
        int keyEvent = Utils.mapKey(keyCode);
        if (this.settingsOpen) {
            if (keyEvent == Widget.KEY_FIRE || keyEvent == KEY_NUM5) {
                toggleSettingOption();
                return;
            } else if (keyEvent == Widget.KEY_RIGHT || keyEvent == KEY_NUM6 || keyEvent == Widget.KEY_DOWN || keyEvent == KEY_NUM8) {
                // Moving past either end wraps: with optionCount 4, Down on row 3 goes to 0 and Up
                // on row 0 goes to 3.
                if (this.settingsSelection >= optionCount - 1) {
                    this.settingsSelection = 0;
                } else {
                    this.settingsSelection++;
                }
                repaint();
                return;
            } else if (keyEvent == Widget.KEY_LEFT || keyEvent == KEY_NUM4 || keyEvent == Widget.KEY_UP || keyEvent == KEY_NUM2) {
                if (this.settingsSelection <= 0) {
                    this.settingsSelection = optionCount - 1;
                } else {
                    this.settingsSelection--;
                }
                repaint();
                return;
            } else if (keyEvent == -6 || keyEvent == KEY_NUM1) {
                Sound.enabled = this.soundOn;
                boolean newChatFlag = !this.chatDisabled;
                if (Utils.settings.chatEnabled != newChatFlag) {
                    Utils.settings.chatEnabled = newChatFlag;
                    client.setChatEnabled(newChatFlag);
                }
                Utils.settings.autoRaise = this.autoRaise;
                if (!this.table.watching) {
                    boolean newWatchFlag = this.allowWatch;
                    if (newWatchFlag != Utils.settings.allowWatch) {
                        Utils.settings.allowWatch = newWatchFlag;
                        if (!this.table.watching) {
                            this.table.sendAllowWatch(newWatchFlag ? 1 : 0);
                        }
                    }
                }
                this.settingsOpen = false;
                repaint();
                return;
            } else if (keyEvent == -7 || keyEvent == KEY_NUM3) {
                this.settingsOpen = false;
                repaint();
            }
            return;
        }
        if (tipSeconds > -1) {
            if (keyEvent == Widget.KEY_FIRE || keyEvent == KEY_NUM5) {
                tipSeconds = -1;
                repaintFor(-1);
            }
            return;
        }

        // Key -6 toggles the menu row by pressing button 0 (hide) while the menu shows, otherwise
        // button 6 (show).
        if (keyEvent == -6) {
            if (menuButtons[0].visible) {
                onEvent(menuButtons[0], 1001);
            } else {
                onEvent(menuButtons[6], 1001);
            }
            return;
        } else if (keyEvent == -7) {
            // Key -7 focuses the first of buttons 7..9 that is both enabled and visible, takes
            // focus off the hand and top bar, and shows that button's label for about two seconds;
            // if none qualifies the key does nothing.
            int index = 7;
            while (index < 10) {
                if (menuButtons[index].enabled && menuButtons[index].visible) {
                    bottomBar.clearFocus();
                    bottomBar.focus(menuButtons[index]);
                    playerHand.unfocus();
                    topBar.unfocus();
                    switch (index) {
                    case 7:
                        hintText = "查看底牌";
                        break;
                    case 8:
                        hintText = "查看上轮";
                        break;
                    case 9:
                        hintText = "托管";
                        break;
                    }
                    hintTimer = 2;
                    repaint();
                    return;
                }
                ++index;
            }
            return;
        } else {
            // '5' is select here too.
            mainPanel.handleKey(keyEvent == KEY_NUM5 ? Widget.KEY_FIRE : keyEvent);
        }
    }

    /**
     * Release handling: star, 6 and 9 work for everyone, while 0 and 2 are skipped for watchers.
     * The settings screen ignores releases, and a showing tip is dismissed here just as in
     * keyPressed.
     */
    public final void keyReleased(int keyCode) {
        int keyEvent = Utils.mapKey(keyCode);

        if (this.settingsOpen) {
            return;
        }
        if (tipSeconds > -1) {
            if (keyEvent == Widget.KEY_FIRE || keyEvent == KEY_NUM5) {
                tipSeconds = -1;
                repaintFor(-1);
            }
            return;
        }

        switch (keyEvent) {
        case KEY_STAR: {
            Sound.enabled = !Sound.enabled;
            break;
        }
        case KEY_NUM6: {
            bottomBar.focus(this.menuButtons[1]);
            onEvent(this.menuButtons[1], 1001);
            break;
        }
        case KEY_NUM9: {
            bottomBar.focus(this.menuButtons[4]);
            onEvent(this.menuButtons[4], 1001);
            break;
        }
        }

        if (table.watching) {
            return;
        }
        switch (keyEvent) {
        case KEY_NUM0: {
            // Key 0 presses the start button only when it is visible and the table is in state 1.
            if (this.actionButtons[0].visible) {
                bottomBar.focus(this.actionButtons[0]);
                if (table.state == 1) {
                    onEvent(this.actionButtons[0], 1001);
                    return;
                }
            }
            break;
        }
        case KEY_NUM2: {
            // Key 2 presses the play button only while it is visible and enabled, so the selection
            // checks in onEvent also govern the key.
            if (this.actionButtons[6].visible && this.actionButtons[6].enabled) {
                bottomBar.focus(this.actionButtons[6]);
                onEvent(this.actionButtons[6], 1001);
            }
            break;
        }
        }
    }

    /**
     * Later layers cover earlier ones: table fill and background, seats, replay notice, then
     * (unless replaying) info, played cards, choice buttons, score cards, markers, bottom cards,
     * the widget panels, blink, countdown, countdown text, hint and the start tip on top.
     */
    public final void paint(final Graphics graphics) {
        if (settingsOpen) {
            Utils.drawBackground(graphics);
            graphics.setColor(0);
            Utils.drawTitle(graphics, "游戏设置");
            Utils.drawCheckBox(graphics, "声音提示开", this.soundOn, optionX[0], optionY[0], 1);
            Utils.drawCheckBox(graphics, "禁用聊天室", this.chatDisabled, optionX[1], optionY[1], 1);
            Utils.drawCheckBox(graphics, "匹配后自动举手", this.autoRaise, optionX[2], optionY[2], 1);
            if (!this.table.watching && optionCount >= 4) {
                Utils.drawCheckBox(graphics, "允许旁观", this.allowWatch, optionX[3], optionY[3], 1);
            }
            // The highlight starts 2 pixels above and left of the selected row and spans 204
            // pixels.
            Utils.drawSelection(graphics, optionX[settingsSelection] - 2, optionY[settingsSelection] - 2, 204, optionRowHeight);
            // The two buttons share the bottom band at x 2 and x 147, each 59 pixels wide.
            Utils.drawButton(graphics, "确定", 2, 208 - buttonHeight, 59, buttonHeight);
            Utils.drawButton(graphics, "返回", 147, 208 - buttonHeight, 59, buttonHeight);
            return;
        }
        graphics.setColor(tableColor);
        graphics.fillRect(0, 0, 208, 208);
        drawBackground(graphics);
        this.drawSeats(graphics);
        this.drawLoadingText(graphics);
        // While replaying, only the background, seats and loading notice are drawn.
        if (table.replaying) {
            return;
        }
        if (showInfo) {
            drawTrumpInfo(graphics);
            drawBanker(graphics);
            this.drawDeclarer(graphics);
            this.drawScore(graphics);
        }

        drawTableCards(graphics);
        drawChoiceButtons(graphics);
        this.drawScoreCards(graphics);
        this.drawMarkers(graphics);
        if (table.showingBottom) {
            drawBottomCards(graphics);
        }

        if (mainPanel != null) {
            mainPanel.paint(graphics);
        }

        drawBlink(graphics);
        drawCountdown(graphics);
        this.drawCountdownText(graphics);
        this.drawHint(graphics);

        if (tipSeconds > -1) {
            Utils.drawTip(graphics, "[数字键0]开始,[数字键2]出牌,[数字键5]确定。左软键：唤醒／隐藏功能菜单", 184);
        }
    }

    /**
     * Sizes a rounded box to the text (width + 5, font height + 4) and places it 10 pixels from
     * the right and 15 above the bottom; a 40 pixel label in a 12 pixel font gives a 45 by 16 box
     * at (153, 177). Screen.font is restored afterwards for the rest of the frame.
     */
    private final void drawHint(Graphics g) {
        if (hintText == null) {
            return;
        }
        if (hintTimer <= 0) {
            return;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth(hintText) + 5;
        int height = font.getHeight() + 4;
        int y = 208 - height - 15;
        int x = 208 - width - 10;
        g.setFont(font);
        g.setColor(0);
        g.fillRoundRect(x, y, width, height, 5, 20);
        g.setColor(27114);
        g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 20);
        g.setColor(16777215);
        g.drawString(hintText, x + 3, y + 1, Graphics.LEFT | Graphics.TOP);
        g.setFont(Screen.font);
    }

    private final void drawLoadingText(Graphics graphics) {
        String text;
        int width;
        // Drawn only during replay: a box centred horizontally at y 104 with the text 2 pixels
        // inside, colour reset to tableColor afterwards.
        if (table.replaying) {
            graphics.setColor(14737648);
            text = "正在接收历史数据...";
            width = Screen.font.stringWidth(text) + 4;
            graphics.fillRect((208 - width) / 2, 104, width, Screen.fontHeight + 10);
            graphics.setColor(0);
            graphics.drawString(text, (208 - width) / 2 + 2, 106, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(tableColor);
        }
    }

    private final void drawBlink(Graphics graphics) {
        // Right-aligned to the canvas edge at y = 5 + 14 + 28 + 4 = 51, just below the declarer
        // row.
        if (blinking && blinkTicks % 2 == 0) {
            graphics.drawImage(blinkImage, 208, tableRowY + labelOffset + 28 + 4, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Handles every widget event, ignoring event 1002. Sources are matched by identity: action
     * buttons become table requests, menu buttons open screens, cards adjust selectedCount and the
     * play or bury button, and the hand and both bars move focus between each other.
     */
    public final void onEvent(final Object source, final int eventType) {
        if (1002 == eventType) {
            return;
        }
        final Object o = source;
        if (o == bottomBar || o == topBar) {
            this.sendPing();
        }
        if (o instanceof ImageButton) {
            // The start button hides itself only when the table accepts sendReady.
            if (o == actionButtons[0]) {
                if (this.table.sendReady()) {
                    this.setStartButton(false);
                    this.refreshView(true);
                }
            } else if (o == actionButtons[1]) {
                // Buttons 1..5 map to declare choices 0..4. While bit 0x20 of seat 3's status is
                // set, an alert stops the action; a choice with no matching card (findDeclareCard
                // returns -1) or a state other than 3 sends nothing.
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                int n;
                if ((n = this.findDeclareCard(0)) < 0) {
                    return;
                }
                if (this.table.state == 3) {
                    this.table.declare(n);
                }
            } else if (o == actionButtons[2]) {
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                int n;
                if ((n = this.findDeclareCard(1)) < 0) {
                    return;
                }
                if (this.table.state == 3) {
                    this.table.declare(n);
                }
            } else if (o == actionButtons[3]) {
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                int n;
                if ((n = this.findDeclareCard(2)) < 0) {
                    return;
                }
                if (this.table.state == 3) {
                    this.table.declare(n);
                }
            } else if (o == actionButtons[4]) {
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                int n;
                if ((n = this.findDeclareCard(3)) < 0) {
                    return;
                }
                if (this.table.state == 3) {
                    this.table.declare(n);
                }
            } else if (o == actionButtons[5]) {
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                int n;
                if ((n = this.findDeclareCard(4)) < 0) {
                    return;
                }
                if (this.table.state == 3) {
                    this.table.declare(n);
                }
            } else if (o == actionButtons[6]) {
                // Play works in state 6 only, and needs at least one selected card; seat 3 leading
                // sends a lead, otherwise a follow, and the count is then rebuilt from the hand.
                if (this.table.state == 6) {
                    if ((table.players[3].status & 0x20) == 0x20) {
                        Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                        return;
                    }
                    if (this.selectedCount == 0) {
                        return;
                    }
                    if (this.table.leader == 3) {
                        this.table.playLead();
                    } else {
                        this.table.playFollow();
                    }
                    this.countSelectedCards();
                    return;
                }
            } else if (o == actionButtons[7]) {
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
            } else if (o == actionButtons[8]) {
                // Bury works in state 4 only, and the request goes out only when exactly
                // bottomSize cards are selected.
                if (this.table.state == 4) {
                    if ((table.players[3].status & 0x20) == 0x20) {
                        Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                        return;
                    }
                    if (this.selectedCount == this.table.bottomSize) {
                        this.table.buryBottom();
                    }
                }
            } else if (o == actionButtons[9]) {
                if ((table.players[3].status & 0x20) == 0x20) {
                    Utils.alert("提示", "您正在服务器托管状态中, 请先解除托管再进行操作!");
                    return;
                }
                // Pass is sent only while no one has declared.
                if (this.table.declaredCount == 0) {
                    this.table.sendPass(1);
                }
            } else if (o == menuButtons[5]) {
                // Exit: a watcher confirms with dialog 77, a player in a running game confirms
                // with dialog 4 through confirmExit, and anyone else gets the exit form.
                gameResources = null;
                if (this.table.watching) {
                    MessageDialog dialog = new MessageDialog();
                    dialog.showConfirm("提示", "您真的要退出旁观吗?", this, 77);
                    return;
                }
                if (this.table.inProgress) {
                    this.confirmExit();
                } else {
                    this.showExitForm();
                }
                return;
            } else if (o == menuButtons[1]) {
                // Chat opens only when chat is enabled and the room is in a chat room; the window
                // is created on first use and the blink stops. Otherwise a message names the unmet
                // condition, and the not-in-room case also asks the room to enable chat.
                if (Utils.settings.chatEnabled && this.client.inChatRoom) {
                    this.chatOpen = true;
                    this.blinking = false;
                    if (null == this.chatWindow) {
                        this.chatWindow = new ChatRoom(this, Utils.app.display, this.client);
                    }
                    this.chatWindow.show(true);
                    return;
                }
                if (!Utils.settings.chatEnabled) {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.showMessage("聊天提示", "聊天功能已被屏蔽,请在游戏设置中开启聊天功能。");
                    return;
                }
                if (!this.client.inChatRoom) {
                    final MessageDialog dialog = new MessageDialog();
                    dialog.showMessage("聊天提示", "没有进入聊天室，聊天功能无效，请稍候再试。");
                    this.client.setChatEnabled(true);
                    return;
                }
            } else if (o == menuButtons[2]) {
                this.openSettings();
                return;
            } else if (o == menuButtons[3]) {
                this.showUserInfo();
                return;
            } else if (o == menuButtons[4]) {
                final MessageDialog dialog = new MessageDialog();
                dialog.showText("帮助", rulesText, this, 814, "返回", 1);
                return;
            } else {
                if (o == menuButtons[0]) {
                    setMenuVisible(false);
                    return;
                }
                if (o == menuButtons[6]) {
                    setMenuVisible(true);
                    return;
                }

                if (o == menuButtons[7]) {
                    // Viewing the bottom cards is ignored for a watcher without permission, for
                    // anyone but banker seat 3, and outside state 6.
                    if (this.table.watching && this.table.players[3].permission == 0) {
                        return;
                    }
                    if (this.table.bankerSeat != 3) {
                        return;
                    }
                    if (this.table.state != 6) {
                        return;
                    }
                    // show the bottom cards for one second
                    this.table.showingBottom = true;
                    this.layoutBottomCards();
                    // serviceRepaints paints the bottom cards before the sleep; the sleep then
                    // holds the calling thread for that second before they are hidden again.
                    this.serviceRepaints();
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                    this.table.showingBottom = false;
                    this.repaintFor(37);
                    return;
                } else if (o == menuButtons[8]) {
                    this.table.showLastRound();
                    return;
                } else if (o == menuButtons[9]) {
                    // Sends the inverse of managed.
                    this.table.setAutoPlay(!managed);
                    return;
                }
            }
        } else if (o instanceof Card) {
            // Events 2001 and 2002 move the selection count up or down by one.
            if (2001 == eventType) {
                ++this.selectedCount;
            } else if (2002 == eventType) {
                --this.selectedCount;
            }
            // In state 4, bury is enabled (setBuryButton drives actionButtons[8]) only while the
            // count is bottomSize. In state 6, play is enabled (setPlayButton drives
            // actionButtons[6]): a lead needs at least one card, a follow exactly trickSize.
            if (this.table.state == 4) {
                if (this.table.bankerSeat == 3 && this.actionButtons[8].visible) {
                    this.setBuryButton(true, this.selectedCount == this.table.bottomSize);
                    return;
                }
            } else if (this.table.state == 6) {
                if (this.table.turnSeat == 3 && this.actionButtons[6].visible) {
                    if (this.table.leader == 3) {
                        this.setPlayButton(true, this.selectedCount != 0);
                        return;
                    }
                    this.setPlayButton(true, this.selectedCount == this.table.trickSize);
                    return;
                }
            }
        } else if (o == playerHand) {
            // Hand events 1050 and 1051 move focus out of the hand: 1050 first tries to return to
            // a focused action button, and both otherwise focus the visible control that starts
            // the bottom row.
            if (1050 == eventType) {
                if (!this.refocusActionButton()) {
                    if (menuButtons[0].visible) {
                        bottomBar.focus(menuButtons[0]);
                    } else {
                        bottomBar.focus(menuButtons[6]);
                    }
                }
            } else if (1051 == eventType) {
                if (menuButtons[0].visible) {
                    bottomBar.focus(menuButtons[0]);
                } else {
                    bottomBar.focus(menuButtons[6]);
                }
            }
        } else if (o == bottomBar) {
            // Watchers get no focus movement from the bottom bar. Up goes to the hand when one of
            // its cards has focus, otherwise back to an action button; Down goes back to an action
            // button when one has focus, otherwise to the hand.
            if (this.table.watching) {
                return;
            }
            boolean cardSelected = false;
            for (int i = 0; i < this.table.hand.length; ++i) {
                if (this.table.hand[i].isFocused()) {
                    cardSelected = true;
                    break;
                }
            }
            if (eventType == Widget.KEY_UP) {
                if (cardSelected) {
                    setMenuVisible(false);
                    mainPanel.focus(playerHand);
                } else {
                    this.refocusActionButton();
                }
            } else if (Widget.KEY_DOWN == eventType) {
                boolean isActionButtonFocus = false;
                for (int i = 0; i < this.actionButtons.length; ++i) {
                    if (this.actionButtons[i] != null && this.actionButtons[i].isFocused()) {
                        isActionButtonFocus = true;
                        break;
                    }
                }
                if (isActionButtonFocus) {
                    this.refocusActionButton();
                } else {
                    mainPanel.focus(playerHand);
                }
            }
            // Whatever the key did, the label follows the focused icon, and any other focus clears
            // it.
            if (bottomBar.getFocused() == menuButtons[7]) {
                hintText = "查看底牌";
            } else if (bottomBar.getFocused() == menuButtons[8]) {
                hintText = "查看上轮";
            } else if (bottomBar.getFocused() == menuButtons[9]) {
                hintText = "托管";
            } else {
                hintText = null;
            }
            hintTimer = 2;
            repaint();
        } else if (o == topBar) {
            // Top bar: Down goes to the hand when a card has focus, otherwise to the menu toggle;
            // Up goes to the toggle.
            boolean h = false;
            for (int j = 0; j < this.table.hand.length; ++j) {
                if (this.table.hand[j].isFocused()) {
                    h = true;
                    break;
                }
            }
            if (eventType == Widget.KEY_DOWN) {
                if (h) {
                    mainPanel.focus(playerHand);
                } else {
                    this.bottomBar.focus(menuButtons[6]);
                }
            } else if (Widget.KEY_UP == eventType) {
                this.bottomBar.focus(menuButtons[6]);
            }
        }
    }

    /**
     * Collapses the menu row, then gives top bar focus to the first action button that reports
     * focus and returns true, or returns false when none does.
     */
    private final boolean refocusActionButton() {
        setMenuVisible(false);
        int i = 0;
        boolean isFocus = false;
        for (i = 0; i < this.actionButtons.length; ++i) {
            if (this.actionButtons[i] != null && this.actionButtons[i].isFocused()) {
                isFocus = true;
                break;
            }
        }
        if (!isFocus) {
            return false;
        }
        topBar.focus(this.actionButtons[i]);
        return true;
    }

    public final void showExitForm() {
        if (exitForm == null) {
            this.exitCommand = new Command("退出", Command.OK, 1);
            this.backCommand = new Command("返回", Command.OK, 2);
            this.exitForm = new Form("退出提示");
            this.exitForm.append("游戏正在进行中，为了不影响其他人游戏请玩完这局再退出，如果你确实有急事要离开请按托管退出。");
            this.exitForm.addCommand(this.exitCommand);
            this.exitForm.addCommand(this.backCommand);
            this.exitForm.setCommandListener(this);
        }
        Utils.app.display.setCurrent(exitForm);
    }

    /**
     * Only exit form commands are handled: the exit command sends an exit request and shows a
     * waiting screen, and any other command returns to this canvas.
     */
    public final void commandAction(final Command command,
                                    final Displayable displayable) {
        if (displayable == exitForm) {
            if (command == exitCommand) {
                this.table.requestExit();
                Utils.showWaiting("正在等待服务器处理退出请求，请稍候...");
                return;
            }
            Utils.app.display.setCurrent(this);
        }
    }

    /**
     * Watchers get three options, since the watch permission applies only to seated players. Rows
     * start at optionTop + rowHeight and step by rowHeight; with a 14 pixel font, rows are 20 high
     * at y 22, 42, 62 and 82.
     */
    private final void openSettings() {
        if (table.watching) {
            this.optionCount = 3;
        } else {
            this.optionCount = 4;
        }
        this.settingsSelection = 0;
        this.settingsOpen = false;
        this.optionX = new int[this.optionCount];
        this.optionY = new int[this.optionCount];
        this.optionRowHeight = Screen.fontHeight + 6;
        this.buttonHeight = Screen.fontHeight + 4;
        this.optionTop = 2;
        for (int i = 0; i < this.optionCount; ++i) {
            this.optionX[i] = 2;
            this.optionY[i] = this.optionTop + (i + 1) * this.optionRowHeight;
        }
        this.settingsOpen = true;
        this.soundOn = Sound.enabled;
        this.chatDisabled = !Utils.settings.chatEnabled;
        this.autoRaise = Utils.settings.autoRaise;
        if (!this.table.watching) {
            this.allowWatch = Utils.settings.allowWatch;
        }
        repaint();
    }

    public final void itemStateChanged(final Item item) {
        // Removing both optional fields first leaves at most one in the form: index 1 adds
        // nameField, index 2 adds inputField, any other index adds neither.
        if (item == choiceGroup) {
            final int selectedIndex = choiceGroup.getSelectedIndex();
            Utils.removeItem(infoForm, nameField);
            Utils.removeItem(infoForm, inputField);
            switch (selectedIndex) {
            case 1: {
                infoForm.append(nameField);
                break;
            }
            case 2: {
                infoForm.append(inputField);
                break;
            }
            }
        }
    }

    /**
     * Lists seats 2, 0, 1 and 3 in that order, each with its description and wealth; only seat 3's
     * description gets a true flag, and only when the local user is not watching. Dialog 814
     * brings the user back here through onDialogResult.
     */
    public final void showUserInfo() {
        final String message = new StringBuffer().append("右：\n").append(Utils.describeUser(
                this.table.players[2].user, false)).append("财富值:").append(this
                .table.players[2].user.wealth).append("\n").append("\n左：\n").append(Utils.describeUser(
                this.table.players[0].user, false)).append("财富值:").append(this
                .table.players[0].user.wealth).append("\n").append("\n上：\n").append(Utils.describeUser(
                this.table.players[1].user, false)).append("财富值:").append(this
                .table.players[1].user.wealth).append("\n").append("\n下：\n").append(Utils.describeUser(
                this.table.players[3].user, !this.table.watching)).append("财富值:").append(this
                .table.players[3].user.wealth).append("\n").append(" ").append("\n").toString();
        final MessageDialog dialog = new MessageDialog();
        dialog.showText("用户信息", message, this, 814, "返回", 1);
    }

    public final void onToggle(final Object o, final boolean b) {
    }

    /**
     * Maps phase numbers to widget changes: 1 shows and focuses the start button and clears ready
     * flags; 4 resets selection and gives an unwatched, unreplayed banker a disabled bury button;
     * 3 handles declares; 2 the pass button; 5 a sort repaint and play button; 8 a recount; 6 turn
     * setup.
     */
    public final void onPhaseChanged(final int state) {
        int banker = this.table.bankerSeat;
        switch (state) {
        case 1: {
            this.setStartButton(true);
            this.mainPanel.focus(this.topBar);
            this.topBar.focus(this.actionButtons[0]);
            if (!this.table.replaying) {
                repaintFor(30);
            }
            int j = 0;
            while (j < 4) {
                this.seatReady[j] = false;
                ++j;
            }
            break;
        }
        case 4: {
            this.selectedCount = 0;
            if (banker == 3 && !this.table.watching && !this.table.replaying) {
                this.setBuryButton(true, false);
                mainPanel.focus(playerHand);
            }
            break;
        }
        case 3: {
            // Compares declares before and after updateDeclare. On the first declare, the pass
            // button may appear (for the banker, or in deal round 0 with no banker) and the
            // choices open; after that, choices reopen only while another seat holds the declare
            // and a declare is still possible.
            int countBefore = this.table.declaredCount;
            this.table.updateDeclare();
            boolean canDeclare = this.table.canDeclare();
            if (countBefore == 0) {
                if (this.table.passAllowed && !this.table.watching && (banker == 3 || banker < 0 && this.table.dealRound == 0)) {
                    this.table.passFlag = 0;
                    this.setPassButton(true, true);
                }
                if (!this.table.watching) {
                    this.setChoiceButtons(true);
                }
            } else if (this.table.declarerSeat != 3 && canDeclare && !this.table.watching) {
                this.setChoiceButtons(true);
            }
            break;
        }
        case 2: {
            // The pass button shows, enabled, for the banker or in deal round 0 with no banker;
            // otherwise it is hidden.
            if (!this.table.watching && (banker == 3 || banker < 0 && this.table.dealRound == 0)) {
                this.setPassButton(true, true);
                break;
            }
            this.setPassButton(false, false);
            break;
        }
        case 5: {
            this.requestSort();
            if (this.table.turnSeat == 3) {
                this.setPlayButton(true, false);
            }
            break;
        }
        case 8: {
            this.countSelectedCards();
            break;
        }
        case 6: {
            this.countSelectedCards();
            if (this.table.turnSeat == 3 && !this.table.watching) {
                this.mainPanel.focus(this.playerHand);
                actionButtons[6].enabled = false;
                // Focus lands mid-hand: with 25 cards, index 12. The play button is set up only
                // while seat 3's status is below 4.
                int middle = this.table.players[3].cardCount / 2;
                this.playerHand.setFocusIndex(middle);
                if (this.table.leader == 3) {
                    if (this.table.players[3].status < 4) {
                        this.setPlayButton(true, this.selectedCount != 0);
                    }
                } else if (this.table.players[3].status < 4) {
                    this.setPlayButton(true, this.selectedCount == this.table.trickSize);
                }
            } else {
                this.setPlayButton(false, false);
            }
            break;
        }
        }
    }

    /**
     * Rebuilds selectedCount from the cards in hand instead of adjusting it by one.
     */
    private final void countSelectedCards() {
        this.selectedCount = 0;
        for (int i = 0; i < this.table.players[3].cardCount; ++i) {
            if (this.table.hand[i].selected) {
                ++this.selectedCount;
            }
        }
    }

    public final void repaintFor(final int event) {
        // While replaying, only event 40 repaints; the event numbers have no other effect here.
        if (this.table.replaying && event != 40) {
            return;
        }
        repaint();
    }

    public final void setStartButton(final boolean b) {
        // Watchers and replays leave the start button untouched.
        if (!this.table.watching && !this.table.replaying) {
            this.actionButtons[0].visible = b;
            if (!this.table.replaying) {
                repaintFor(30);
            }
        }
    }

    public final void setPassButton(final boolean b, final boolean h) {
        if (this.table.watching) {
            return;
        }
        // Visibility and enablement are set separately, so the button can show while disabled.
        this.actionButtons[9].visible = b;
        this.actionButtons[9].enabled = h;
        if (!this.table.replaying) {
            this.actionButtons[9].repaint();
        }
    }

    /**
     * Also sets choicesVisible, which gates drawChoiceButtons and findDeclareCard. The buttons
     * start disabled; drawChoiceButtons enables them from suitAvailable at paint time.
     */
    public final void setChoiceButtons(final boolean b) {
        if (this.table.watching) {
            return;
        }
        // Choice buttons 1..5 move together and are left disabled here.
        for (int i = 1; i < 6; ++i) {
            this.actionButtons[i].visible = b;
            this.actionButtons[i].enabled = false;
        }
        this.choicesVisible = b;
        if (!this.table.replaying) {
            repaintFor(42);
        }
    }

    public final void setPlayButton(final boolean b, final boolean h) {
        if (this.table.watching) {
            return;
        }
        this.actionButtons[6].visible = b;
        this.actionButtons[6].enabled = h;
        if (!this.table.replaying) {
            repaintFor(30);
        }
    }

    public final void setBuryButton(final boolean b, final boolean h) {
        if (this.table.watching) {
            return;
        }
        // Visible but disabled until the selection count reaches bottomSize in onEvent.
        this.actionButtons[8].visible = b;
        this.actionButtons[8].enabled = h;
        if (!this.table.replaying) {
            repaintFor(30);
        }
    }

    /**
     * Places count played cards of seat. Each later card steps 8 pixels, so the width is
     * (count - 1) * 8 + 14; for 3 cards, 30. Seats outside 0..3 are only logged.
     */
    public final void layoutSide(final int seat, final int count) {
        if (seat >= 0 && seat <= 3) {
            if (!this.table.replaying && this.dirtyRects[seat].width != 0) {
                repaint(this.dirtyRects[seat].x,
                        this.dirtyRects[seat].y,
                        this.dirtyRects[seat].width,
                        this.dirtyRects[seat].height);
            }
            // The old area is repainted before the count check, so count 0 just clears the seat's
            // previous cards.
            if (count == 0) {
                return;
            }
            int x = 0;
            int y = 0;
            // played cards overlap by 8 pixels
            final int width = (count - 1) * 8 + cardWidth;
            // For count 3 (width 30): seat 0 at (27, 59), seat 1 centred at (89, 41), seat 2 at
            // (151, 77), seat 3 at (89, 95), or y 86 during state 3. A single card for seat 0 or 2
            // sits 20 pixels in from the edge, at (47, 75) or (147, 75).
            switch (seat) {
            case 0: {
                x = (count == 1) ? (handLeft + 20) : handLeft;
                y = (count == 1) ? handY : (handY - cardHeight + 4);
                break;
            }
            case 1: {
                x = (handRight - handLeft - width) / 2 + handLeft;
                y = pileY;
                break;
            }
            case 2: {
                x = (count == 1) ? (handRight - cardWidth - 20) : (handRight - width);
                y = (count == 1) ? handY : (handY + 2);
                break;
            }
            case 3: {
                x = (handRight - handLeft - width) / 2 + handLeft;
                if (this.table.state == 3) {
                    y = deckRowY - cardHeight - 2;
                    break;
                }
                y = sideCardY;
                break;
            }
            }
            final int startX = x;
            // Remember this area so the next call can repaint it first.
            this.dirtyRects[seat].x = startX;
            this.dirtyRects[seat].y = y;
            this.dirtyRects[seat].width = width;
            this.dirtyRects[seat].height = cardHeight;
            for (int k = 0; k < count; ++k) {
                this.table.tableCards[seat][k].moveTo(x, y);
                x += 8;
            }
            // drawTableCards paints exactly playedCount cards for this seat.
            this.table.players[seat].playedCount = count;
            if (!this.table.replaying) {
                repaint(startX, y, width, cardHeight);
            }
            return;
        }
        System.out.println(new StringBuffer().append("reSetTableCardPos nSide  < 0 || nSide > 3 nSide =").append(seat)
                .toString());
    }

    /**
     * Splits seat 3's cards into centred rows stepping cardWidth + cardSpacing (10) pixels,
     * raising selected cards 6 pixels. Over 21 cards the lower row holds 17; 18 to 21 put 5 above;
     * 17 or fewer make one row. For 25 cards: 8 above from x 62 on y 138, and 17 below from x 17
     * on y 158.
     */
    public final void layoutHand() {
        final int count = this.table.players[3].cardCount;
        this.playerHand.rows = 2;
        int topCount;
        int bottomCount;
        // up to 17 cards in the lower row, the rest above
        if (count > 21) {
            topCount = count - 17;
            bottomCount = 17;
        } else if (count > 17) {
            topCount = 5;
            bottomCount = count - 5;
        } else {
            topCount = 0;
            bottomCount = count;
            this.playerHand.rows = 1;
        }
        // Row width is (n - 1) * step + cardWidth, centred in 208 pixels; an empty row centres a
        // width of 0.
        final int topX = (208 - ((topCount == 0) ? 0 : ((topCount - 1) * (cardWidth + cardSpacing) + cardWidth))) / 2;
        int topRowY = actionY;
        final int bottomX = (208 - ((bottomCount == 0) ? 0 : ((bottomCount - 1) * (cardWidth + cardSpacing) + cardWidth))) / 2;
        final int bottomRowY = actionRowY;
        if (topCount + bottomCount != count) {
            System.out.println(new StringBuffer().append(
                    "Error ResetCardsPos() n1Count+n2Count+n3Count =").append(topCount).append(bottomCount).append(0).append("nCount =").append(count).toString());
            return;
        }
        int x = topX;
        for (int k = 0; k < topCount; ++k) {
            if (this.table.hand[k].selected) {
                this.table.hand[k].moveTo(x, topRowY - 6);
            } else {
                this.table.hand[k].moveTo(x, topRowY);
            }
            x += cardWidth + cardSpacing;
        }
        int x2 = bottomX;
        for (int l = 0; l < bottomCount; ++l) {
            if (this.table.hand[topCount + l].selected) {
                this.table.hand[topCount + l].moveTo(x2, bottomRowY - 6);
            } else {
                this.table.hand[topCount + l].moveTo(x2, bottomRowY);
            }
            x2 += cardWidth + cardSpacing;
        }

        // The panel gets the row split so its focus and layout can follow the two rows.
        this.playerHand.topRowCount = topCount;
        this.playerHand.bottomRowCount = bottomCount;
        this.playerHand.relayout();
        if (!this.table.replaying) {
            this.repaintFor(45);
        }
    }

    /**
     * Pauses one second unless replaying so the finished trick stays visible, then hides the first
     * trickSize cards of every seat, zeroes playedCount and trickSize, and repaints the hand area,
     * which is 154 by 89 at (27, 48) with the constants.
     */
    public final void clearTable() {
        if (!this.table.replaying) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
                System.out.println("!!!InterruptedException in OnTakeOutCard sleep  ");
            }
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < this.table.trickSize; ++j) {
                this.table.tableCards[i][j].visible = false;
            }
            this.table.players[i].playedCount = 0;
        }
        this.table.trickSize = 0;
        if (!this.table.replaying) {
            repaint(handLeft, handTop, handRight - handLeft, handBottom - handTop);
        }
    }

    /**
     * Lays the bottom cards edge to edge, centred by bottomCount; with 8 cards the row is 112 wide
     * from x 48 at y 75. All eight slots move, even when fewer are counted.
     */
    public final void layoutBottomCards() {
        int l = this.table.bottomCount() * cardWidth;
        int startX = (208 - l) / 2;
        int startY = handY;
        int firstX = startX;
        for (int i = 0; i < 8; ++i) {
            this.table.bottomCards[i].moveTo(startX, startY);
            startX += cardWidth;
        }
        if (!this.table.replaying) {
            repaint(firstX, startY, l, cardHeight);
        }
    }

    /**
     * Picks the tile by value and suit: value 3, 8 or 11 gives offset 0, 1 or 2, plus suit * 3, so
     * suit 2 with value 8 uses tileImages[7]. A count of 2 or more adds a red multiplier at the
     * card's corner.
     */
    private final void drawScoreCards(Graphics g) {
        Image tableCardImage;
        if (this.table.scoreCardCount == 0) {
            return;
        }
        for (int i = 0; i < this.table.scoreCardCount; ++i) {
            Card sizer = this.table.scoreCards[i];
            switch (sizer.value) {
            case 3: {
                tableCardImage = this.tileImages[0 + sizer.suit * 3];
                break;
            }
            case 8: {
                tableCardImage = this.tileImages[1 + sizer.suit * 3];
                break;
            }
            case 11: {
                tableCardImage = this.tileImages[2 + sizer.suit * 3];
                break;
            }
            default:
                return;
            }
            g.drawImage(tableCardImage, sizer.getX(), sizer.getY(), Graphics.LEFT | Graphics.TOP);
            if (sizer.count >= 2) {
                g.setColor(0xFF, 0x0, 0x0);
                g.drawString("X" + sizer.count, sizer.getX(), sizer.getY(), Graphics.LEFT | Graphics.TOP);
                g.setColor(tableColor);
            }
        }
    }

    /**
     * Draws a strip at (152, 5) stepping 11 pixels. From state 3 on, with a declare, it draws the
     * trump frame (30 for trumpSuit 4, else 26 + suit), repeated for each extra declare when the
     * suit is below 4; then the level frame, frame 31 and a rank frame.
     */
    private final void drawTrumpInfo(final Graphics graphics) {
        int x = scoreX;
        final int y = tableRowY;
        if (this.table.state >= 3 && this.table.declaredCount > 0) {
            if (this.table.trumpSuit == 4) {
                graphics.drawImage(this.numberImages[30], x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.numberImages[26 + this.table.trumpSuit], x, y, Graphics.LEFT | Graphics.TOP);
            }
            if (this.table.trumpSuit < 4) {
                for (int i = 0; i < this.table.declaredCount - 1; ++i) {
                    x += 11;
                    graphics.drawImage(this.numberImages[26 + this.table.trumpSuit], x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // The level frame gains 13 for an even trump suit and loses 13 for trumpValue 52: level 5
        // with suit 2 gives frame 18, and with value 52 as well, frame 5.
        int j = this.table.level;
        if (this.table.trumpSuit % 2 == 0) {
            j += 13;
        }
        if (this.table.trumpValue == 52) {
            j -= 13;
        }
        x += 11;
        graphics.drawImage(this.numberImages[j], x, y, Graphics.LEFT | Graphics.TOP);
        x += 11;
        graphics.drawImage(this.numberImages[31], x, y, Graphics.LEFT | Graphics.TOP);
        x += 4;
        int rank;
        // An odd banker seat reads seat 0's rank, an even one reads seat 1's; 13 is added for an
        // even trump suit, and x has moved only 4 pixels past frame 31.
        if (this.table.bankerSeat % 2 != 0) {
            rank = this.table.players[0].rank;
        } else {
            rank = this.table.players[1].rank;
        }
        if (this.table.trumpSuit % 2 == 0) {
            rank += 13;
        }
        graphics.drawImage(this.numberImages[rank], x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void sendReady() {
        // These callbacks only repaint, each with its own event number for repaintFor's replay
        // filter.
        repaintFor(32);
    }

    public final void requestRedeal() {
        repaintFor(33);
    }

    public final void requestStart() {
        repaintFor(34);
    }

    /**
     * The label sits at (152, 19); the banker's seat frame goes 30 pixels right of it, or the
     * no-banker frame 25 pixels right.
     */
    public final void drawBanker(final Graphics graphics) {
        graphics.drawImage(this.sideImages[0], scoreX, tableRowY + labelOffset, Graphics.LEFT | Graphics.TOP);
        if (this.table.noBanker) {
            graphics.drawImage(this.sideImages[2], scoreX + 30 - 5, tableRowY + labelOffset, Graphics.LEFT | Graphics.TOP);
            return;
        }
        graphics.drawImage(this.stateImages[this.table.bankerSeat], scoreX + 30, tableRowY + labelOffset, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawDeclarer(final Graphics graphics) {
        // The declarer row is 14 pixels lower, at y 33; its seat frame is left out before state 3
        // or while declarerSeat is -1.
        graphics.drawImage(this.sideImages[1], scoreX, tableRowY + labelOffset + 14, Graphics.LEFT | Graphics.TOP);
        if (this.table.state < 3 || this.table.declarerSeat == -1) {
            return;
        }
        graphics.drawImage(this.stateImages[this.table.declarerSeat], scoreX + 30, tableRowY + labelOffset + 14, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawScore(final Graphics graphics) {
        // The coin sits at (72, 4) with the score 20 pixels to its right; both are hidden in state
        // 2.
        if (this.table.state == 2) {
            return;
        }
        graphics.drawImage(this.coinImage, coinX, coinY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        graphics.drawString(String.valueOf(this.table.score), coinX + 20, coinY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(tableColor);
    }

    public final void requestSort() {
        repaintFor(35);
    }

    public final void drawBottomCards(final Graphics graphics) {
        // Only the first bottomSize slots are considered, and hidden ones are skipped.
        for (int i = 0; i < this.table.bottomSize; ++i) {
            if (this.table.bottomCards[i].visible) {
                this.table.bottomCards[i].paint(graphics);
            }
        }
    }

    /**
     * Turns clock readings into whole seconds. The first reading only sets the base. Elapsed time
     * plus the carried remainder splits into seconds and a new remainder: a 400 ms remainder and
     * 1,800 ms elapsed give 2,200 ms, so tickCountdown runs twice and 200 ms carry over. Shorter
     * gaps only add to the remainder.
     */
    public final void onClockTick(final long n) {
        synchronized (lock) {
            if (lastTickTime == 0L) {
                this.lastTickTime = n;
            }
            final long n2 = n - this.lastTickTime + this.tickRemainder;
            this.lastTickTime = n;
            if (n2 < 1000L) {
                this.tickRemainder = n2;
                return;
            }
            final int n3 = (int) (n2 / 1000L);
            this.tickRemainder = n2 % 1000L;
            for (int n4 = 0; n4 < n3; ++n4) {
                this.tickCountdown();
                // tipSeconds drops by one each second; when it runs out the tip is hidden and
                // repainted away once.
                if (this.tipSeconds > 0 && --this.tipSeconds == 0) {
                    this.tipSeconds = -1;
                    repaintFor(-1);
                }
            }
        }
    }

    /**
     * One second of bookkeeping, run while onClockTick holds lock: advances the blink, counts the
     * hint down, then, unless stopped, lowers the turn countdown and repaints it when shown.
     * Reaching exactly 0 calls the table's timeout and stops the countdown.
     */
    private final void tickCountdown() {
        if (blinking) {
            blinkTicks++;
            repaintFor(41);
        }
        if (this.hintTimer > 0) {
            repaint();
            hintTimer--;
        }
        if (this.countdownStopped) {
            return;
        }
        this.countdown--;
        if (countdownActive) {
            repaintFor(36);
        }
        if (this.countdown == 0) {
            this.table.onTimeout();
            this.countdown = 0;
            this.countdownStopped = true;
        }
    }

    /**
     * Restarts the turn countdown at n seconds and clears the tick bookkeeping, so time before
     * this call does not count toward the first second.
     */
    public final void startTimer(final int n) {
        synchronized (lock) {
            this.lastTickTime = 0L;
            this.tickRemainder = 0L;
            this.countdown = n;
            this.countdownStopped = false;
        }
    }

    /**
     * Shows a fixed value n without counting it down.
     */
    public final void pauseTimer(final int n) {
        synchronized (this.lock) {
            this.countdown = n;
            this.countdownStopped = true;
        }
    }

    /**
     * Ignores seats outside 0..3, watchers and replays. If the countdown is shown, it is hidden
     * and repainted, the seat changes, and it is shown and repainted again, all under lock so
     * ticks do not interleave with the switch.
     */
    public final void setActiveSide(final int n) {
        if (n < 0) {
            return;
        }
        if (n > 3) {
            return;
        }
        if (!this.table.watching && !this.table.replaying) {
            boolean b = this.countdownActive;
            synchronized (this.lock) {
                if (b) {
                    this.countdownActive = false;
                    repaintFor(36);
                }
                this.activeSide = n;
                if (b) {
                    this.countdownActive = true;
                    repaintFor(36);
                }
            }
        }
    }

    /**
     * Draws two digits, or three above 99, 7 pixels apart at the active seat's timer corner: 125
     * draws 1, 2, 5 and 7 draws 0, 7. Negative values show as 00.
     */
    private final void drawCountdown(final Graphics graphics) {
        if (this.countdownActive) {
            int n = 0;
            if (this.activeSide < 0) {
                return;
            }
            if (this.activeSide > 3) {
                return;
            }
            final int x = this.timerPositions[this.activeSide].x;
            if ((n = this.countdown) < 0) {
                n = 0;
            }
            if (this.countdown > 99) {
                graphics.drawImage(this.digitImages[n / 100], x, this.timerPositions[this.activeSide].y, Graphics.LEFT | Graphics.TOP);
                n -= n / 100 * 100;
                graphics.drawImage(this.digitImages[n / 10], x + 7, this.timerPositions[this.activeSide].y, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(this.digitImages[n % 10], x + 7 * 2, this.timerPositions[this.activeSide].y, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.digitImages[n / 10], x, this.timerPositions[this.activeSide].y, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(this.digitImages[n % 10], x + 7, this.timerPositions[this.activeSide].y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * In state 1, seats whose status equals 2 get marker 0. Then each seat gets at most one status
     * marker by priority: bit 0x40 gives marker 3, else bit 0x04 marker 1, else bit 0x20 or 0x10
     * marker 2, drawn on the same spot.
     */
    private final void drawMarkers(final Graphics graphics) {
        if (table.state == 1) {
            for (int i = 0; i < 4; ++i) {
                if (2 == this.table.players[i].status) {
                    graphics.drawImage(this.markerImages[0],
                            this.markerPositions[i].x,
                            this.markerPositions[i].y,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            if ((this.table.players[i].status & 0x40) == 0x40) {
                graphics.drawImage(this.markerImages[3],
                        this.markerPositions[i].x,
                        this.markerPositions[i].y,
                        Graphics.LEFT | Graphics.TOP);
            } else if (4 == (this.table.players[i].status & 0x4)) {
                graphics.drawImage(this.markerImages[1],
                        this.markerPositions[i].x,
                        this.markerPositions[i].y,
                        Graphics.LEFT | Graphics.TOP);
            } else if (0x20 == (this.table.players[i].status & 0x20)) {
                graphics.drawImage(this.markerImages[2],
                        this.markerPositions[i].x,
                        this.markerPositions[i].y,
                        Graphics.LEFT | Graphics.TOP);
            } else if (16 == (this.table.players[i].status & 0x10)) {
                graphics.drawImage(this.markerImages[2],
                        this.markerPositions[i].x,
                        this.markerPositions[i].y,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Sets each choice button's enablement from suitAvailable as it paints it, so enablement
     * tracks the table on every frame.
     */
    public final void drawChoiceButtons(final Graphics graphics) {
        if (!this.choicesVisible) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.table.suitAvailable[i]) {
                this.actionButtons[1 + i].enabled = true;
            } else {
                this.actionButtons[1 + i].enabled = false;
            }
            this.actionButtons[1 + i].paint(graphics);
        }
    }

    /**
     * Returns the hand index used to declare choice, or -1. Choices 0..3 need a card at the
     * current level in that suit. Choice 4 needs value 52 or 53 allowed by canDeclareJoker. Always
     * -1 outside state 3 or while the choices are hidden.
     */
    public final int findDeclareCard(final int choice) {
        if (this.table.state != 3 || !this.choicesVisible) {
            return -1;
        }
        if (!this.table.suitAvailable[choice]) {
            return -1;
        }
        if (choice < 4) {
            for (int i = 0; i < this.table.players[3].cardCount; ++i) {
                if (this.table.hand[i].value == this.table.level && this.table.hand[i].suit == choice) {
                    return i;
                }
            }
        } else {
            for (int j = 0; j < this.table.players[3].cardCount; ++j) {
                if ((this.table.hand[j].value == 52 ||
                     this.table.hand[j].value == 53) &&
                    this.table.canDeclareJoker(this.table.hand[j].value)) {
                    return j;
                }
            }
        }
        return -1;
    }

    private final void drawCountdownText(final Graphics g) {
        // White text at (84, 68), colour restored to tableColor afterwards.
        if (countdownTextVisible) {
            g.setColor(255, 255, 255);
            g.drawString(countdownText, infoX, infoY, Graphics.LEFT | Graphics.TOP);
            g.setColor(tableColor);
        }
    }

    /**
     * Paints the first playedCount cards of each seat; layoutSide sets that count and clearTable
     * clears it.
     */
    private final void drawTableCards(final Graphics graphics) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < this.table.players[i].playedCount; ++j) {
                if (this.table.tableCards[i][j] != null) {
                    this.table.tableCards[i][j].paint(graphics);
                }
            }
        }
    }

    /**
     * Dispatches dialog results by form number: 1 and 814 return to this canvas on their button;
     * yes on 2 or 10 answers a request with true or false; 3 sends 1 or 0; yes on 4, 5 or 77
     * leaves the table; 6 leaves without the flag; OK on 8 goes offline to the hall; OK on 9
     * leaves. A no on 2, 4, 5, 10 or 77 returns here.
     */
    public final void onDialogResult(int btType, int formType) {
        if (formType == 1 && btType == MessageDialog.OK) {
            Utils.app.display.setCurrent(this);
            return;
        }
        if (formType == 2) {
            if (btType == MessageDialog.YES) {
                Utils.app.display.setCurrent(this);
                this.table.answerRequest(true);
                return;
            }
            Utils.app.display.setCurrent(this);
            return;
        }
        if (formType == 10) {
            if (btType == MessageDialog.YES) {
                Utils.app.display.setCurrent(this);
                this.table.answerRequest(false);
                return;
            }
            Utils.app.display.setCurrent(this);
            return;
        }
        if (formType == 3) {
            if (btType == MessageDialog.YES) {
                this.table.sendAnswer(1);
            } else {
                this.table.sendAnswer(0);
            }
            Utils.app.display.setCurrent(this);
            return;
        }
        if (formType == 4) {
            if (MessageDialog.YES == btType) {
                leaveTable(true);
                return;
            }
            Utils.app.display.setCurrent(this);
            return;
        }
        if (formType == 5) {
            if (btType == MessageDialog.YES) {
                leaveTable(true);
                return;
            }
            Utils.app.display.setCurrent(this);
            return;
        }
        if (formType == 6) {
            leaveTable(false);
            return;
        }
        if (formType == 8) {
            if (btType == MessageDialog.OK) {
                Utils.app.online = false;
                Utils.app.showHall();
            }
        } else if (formType == 9) {
            if (btType == MessageDialog.OK) {
                leaveTable(true);
            }
        } else {
            if (formType == 77) {
                if (MessageDialog.YES == btType) {
                    leaveTable(true);
                    return;
                }
                Utils.app.display.setCurrent(this);
                return;
            }
            if (formType == 814 && btType == 31) {
                display.setCurrent(this);
            }
        }
    }

    public final void refreshView(final boolean b) {
        repaintFor(30);
    }

    /**
     * Opens dialog 4, whose yes answer leaves the table through onDialogResult.
     */
    public final void confirmExit() {
        String text = "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n"
                + "您一定要退出本游戏吗？";
        Utils.confirm("提示", text, this, 4);
    }

    /**
     * Switches the bottom row between the six menu buttons and the icons. Visibility changes only
     * when the state differs, and each switch disables button 9 for watchers; focus and the toggle
     * update on every call, so true focuses button 0 and hides button 6.
     */
    public final void setMenuVisible(final boolean b) {
        this.hintText = null;
        if (menuButtons[0].visible != b) {
            for (int index = 0; index < 6; ++index) {
                menuButtons[index].visible = b;
                menuButtons[index].repaint();
            }

            for (int index = 7; index < 10; ++index) {
                menuButtons[index].visible = !b;
                if (table.watching && index == 9) {
                    menuButtons[9].enabled = false;
                }
                menuButtons[index].repaint();
            }
            repaintFor(43);
        }
        if (!b) {
            bottomBar.focus(menuButtons[6]);
        } else {
            bottomBar.focus(menuButtons[0]);
        }
        menuButtons[6].visible = !b;
    }

    /**
     * Column 3 of actionIcons shows auto play on, column 2 shows it off.
     */
    public final void setManagedIcon(final boolean b) {
        final int n = b ? 3 : 2;
        menuButtons[9].setImages(actionIcons[n][0], actionIcons[n][1], null, actionIcons[n][2]);
        menuButtons[9].repaint();
    }

    public final void repaintView() {
        repaint();
    }

    /**
     * Opening chat stops the new-message blink.
     */
    public final void setChatOpen(final boolean chatOpen) {
        this.chatOpen = chatOpen;
        if (chatOpen) {
            this.blinking = false;
        }
    }

    /**
     * Watchers get a hand and bottom bar that take no focus or input; the hand panel is hidden
     * during replay, and the auto-play icon starts in its off state.
     */
    public final void layoutTable() {
        this.refreshView(false);
        this.setStartButton(false);
        final boolean b = !this.table.watching;
        playerHand.focusable = b;
        playerHand.enabled = b;
        for (int i = 0; i < this.table.hand.length; ++i) {
            this.table.hand[i].enabled = b;
        }
        if (!b) {
            this.bottomBar.clearFocus();
        }
        bottomBar.enabled = b;
        playerHand.visible = !this.table.replaying;
        this.setManagedIcon(false);
    }

    /**
     * The room screen is told first, then the table is reset and closed (passing the flag on), the
     * chat window closed and the room screen shown again.
     */
    public final void leaveTable(boolean leaving) {
        client.onLeaveTable();
        this.table.reset(false, 0);
        table.close(leaving);
        if (this.chatWindow != null) {
            this.chatWindow.close();
        }
        display.setCurrent(client);
        System.gc();
    }

    public final void showNotify() {
    }

    /**
     * Action 1 starts the blink only while chat is closed; action 2 marks chat closed.
     */
    public final void onChatAction(final int action) {
        switch (action) {
        case 1: {
            if (!this.chatOpen) {
                this.blinking = true;
                this.repaintFor(41);
            }
            break;
        }
        case 2: {
            this.chatOpen = false;
            return;
        }
        }
    }

    public final void pointerReleased(final int n, final int n2) {
    }

    private final void drawSeats(final Graphics graphics) {
        int n = 0;
        while (n < 4) {
            // Avatar parity picks frame 0 or 1 for each seat.
            graphics.drawImage(this.seatFrames[this.table.players[n].avatar % 2], this.seatPositions[n].x, this.seatPositions[n].y, Graphics.LEFT | Graphics.TOP);
            ++n;
        }
    }

    /**
     * Fills with the current colour, which paint sets to tableColor just before, then draws the
     * background image at (78, 78).
     */
    public final void drawBackground(Graphics graphics) {
        graphics.fillRect(0, 0, 208, 208);
        graphics.drawImage(this.backgroundImage, 78, 78, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Resets every layout static for the 208 pixel canvas; derived values read ones assigned above
     * them, so reordering these lines changes the layout.
     */
    public static final void initConstants() {
        rowTopY = 4;
        rowLeftX = 4;
        labelOffset = 14;
        tableRowY = 5;
        infoX = 84;
        cardWidth = 14;
        cardHeight = 20;
        cardSpacing = -4;
        labelHeight = 20;
        buttonSize = 20;
        margin = 5;
        rightEdge = 208 - buttonSize - margin;
        tableTop = 65;
        handTop = 48;
        topMargin = 20;
        centerX = (208 - buttonSize) / 2;
        innerX = centerX;
        bottomY = 183;
        actionY = bottomY - 2 * cardHeight - 5;
        actionRowY = actionY + cardHeight;
        sideX = centerX + buttonSize + 2;
        sideY = topMargin;
        bottomTimerY = bottomY;
        handLeft = margin + buttonSize + 2;
        handRight = 208 - handLeft;
        sideCardY = tableTop + labelHeight / 2 + cardHeight;
        handY = sideCardY - 1 * cardHeight;
        pileY = handY - 2 * (cardHeight - 3);
        deckY = actionY - 10 - 20;
        deckRowY = deckY;
        scoreX = 152;
        coinX = 72;
        coinY = 4;
        rowY = deckY;
        rowY2 = deckY;
        bottomTimerX = sideX;
        leftMargin = margin;
        rightEdge = 208 - buttonSize - margin;
        handBottom = actionY - 1;
        leftTimerX = leftMargin + 3;
        leftTimerY = tableTop + labelHeight + 4;
        rightTimerX = rightEdge + 3;
        rightTimerY = tableTop + labelHeight + 4;
        infoY = deckY - 40;
    }

    /**
     * A java.util.Timer runs the task after 10 ms and then every second. While a declare exists: a
     * declare by seat 3 stops it; otherwise each run shows countdownSeconds and lowers it, and
     * once it is below 0 the task ends declaring. From 8 it shows 8 down to 0 over nine runs and
     * calls endDeclare on the tenth. With no declare the task just stops.
     */
    public final synchronized void startCountdownTask() {
        stopCountdownTask();
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            public final void run() {
                if (table.declaredCount != 0) {
                    if (3 == table.declarerSeat) {
                        // Stopping from inside the task cancels the Timer, which lets the current
                        // run finish as its last.
                        stopCountdownTask();
                        countdownSeconds = 8;
                        countdownText = "";
                    } else if (countdownSeconds >= 0) {
                        countdownText = String.valueOf(countdownSeconds);
                        countdownSeconds--;
                        countdownTextVisible = true;
                    } else {
                        stopCountdownTask();
                        table.endDeclare();
                        countdownSeconds = 8;
                        countdownText = "";
                        countdownTextVisible = false;
                    }
                    repaintFor(39);
                    return;
                }
                stopCountdownTask();
            }
        };
        countdownTimer.schedule(countdownTask, 10L, 1000L);
    }

    /**
     * Cancels and forgets the task and timer, and does nothing when neither exists; synchronized
     * with startCountdownTask so a restart and a stop cannot interleave.
     */
    public final synchronized void stopCountdownTask() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
