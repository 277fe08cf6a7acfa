package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BlackjackScreen extends BaseScreen {
    private BlackjackGame game;
    private int selectedIndex;
    private WidgetView betLabel;
    private WidgetView dealButton;
    private WidgetView hitButton;

    // Hand views for dealer and player
    private WidgetView playerHandView;

    private WidgetView dealerHandView;

    private WidgetView insuranceView;

    private WidgetView actionsButton;
    private WidgetView messageBox;
    private WidgetView playMenu;

    private WidgetView betMenu;

    private int doubleOption;
    private int splitOption;

    private WidgetView sideBetButton;
    private WidgetView clockView;
    private WidgetView timerLabel;

    private WidgetView startButton;
    private byte state;
    private int pendingDeals;
    private int dealDelay;
    private byte roundOutcome;
    private boolean resultShown;
    private int messageTimer;
    private boolean pendingBonusA;

    private boolean pendingBonusB;
    private boolean pendingBonusC;

    public BlackjackScreen(BlackjackGame game, int i) {
        super(5, i);

        this.game = game;
        this.selectedIndex = 0;
        this.resultShown = false;
        this.messageTimer = 0;
        this.state = 0;
        this.pendingDeals = 0;
        this.dealDelay = 0;
        this.roundOutcome = 0;
        this.pendingBonusA = false;
        this.pendingBonusB = false;
        this.pendingBonusC = false;

        // Back-reference so that the game can call the callbacks on this screen.
        this.game.table = this;
    }

    // Initialize items vector and local variables for the game
    public void initialize() {
        setLoaded(false);
        this.items = new Vector();
        this.overlays = new Vector();
        this.dirtyWidgets = new Vector();
        this.title = "Menu";
        this.titleAction = 17;

        short[] layoutData = getLayoutData(64);
        int layoutIndex = getLayoutIndex(64);
        Font buttonFont = canvas.fonts[layoutData[layoutIndex + 8]];
        // Each widget is given items.size() as its index and is added right away, so its index
        // always equals its position in items. Adding or reordering widgets changes every index
        // that follows.
        this.actionsButton = new WidgetView((byte) 4,
                canvas.dealerBounds, null, "Actions",
                buttonFont,
                this, this.items.size());
        this.actionsButton.selectedIndex = 1013;
        this.actionsButton.actionId = canvas.csLogoId;
        this.actionsButton.setFocused(false);
        this.items.addElement(this.actionsButton);
        this.messageBox = new WidgetView("Aces Blackjack",
                canvas.fonts[0], this, this.items.size());
        this.messageBox.alignment = 17;

        this.messageBox.setFocused(true);
        this.items.addElement(this.messageBox);

        this.insuranceView = new WidgetView(this, this.game,
                this.items.size());
        this.insuranceView.setBounds(new int[]{175, 34, 50, 95});
        this.insuranceView.setFocused(true);
        this.items.addElement(this.insuranceView);

        // This view shows game.dealer and dealerHandView shows game.player. refreshDealerHand is
        // therefore the one called after the player's cards or chips change.
        this.playerHandView = new WidgetView(this.game.dealer, 0,
                this, true, this.items.size());
        this.playerHandView.setFocused(true);
        this.items.addElement(this.playerHandView);

        this.dealerHandView = new WidgetView(this.game.player, 0,
                this, false, this.items.size());
        this.dealerHandView.setFocused(true);
        this.items.addElement(this.dealerHandView);

        buildDealRow();

        this.sideBetButton = new WidgetView((byte) 62, this,
                this.items.size());
        this.sideBetButton.setFocused(false);
        this.items.addElement(this.sideBetButton);

        this.clockView = new WidgetView((byte) 63, this,
                this.items.size());
        this.clockView.setFocused(false);
        this.items.addElement(this.clockView);

        this.timerLabel = new WidgetView("x", canvas.fonts[0], this,
                this.items.size());
        this.timerLabel.setFocused(false);
        this.timerLabel.textColor = canvas.palette[7];
        this.items.addElement(this.timerLabel);

        // In-game action menu
        this.playMenu = new WidgetView((byte) 66, this, this.items.size());

        this.playMenu.addItem("Stand", 1007);
        this.playMenu.addItem("Hit", 1006);
        this.doubleOption = this.playMenu.addItem("Double", 1008);
        this.splitOption = this.playMenu.addItem("Split", 1009);
        this.playMenu.addItem("Strategy Card", 1011);

        this.playMenu.setFocused(false);
        this.playMenu.visible = true;
        this.items.addElement(this.playMenu);

        // Yes/No choice for insurance
        this.betMenu = new WidgetView((byte) 66, this, this.items.size());
        this.betMenu.addItem("Yes", 1015);
        this.betMenu.addItem("No", 1016);
        this.betMenu.setFocused(false);
        this.betMenu.visible = true;
        this.items.addElement(this.betMenu);

        // Start game
        short[] startLayoutData = getLayoutData(64);
        int startLayoutIndex = getLayoutIndex(64);
        Font startFont = canvas.fonts[startLayoutData[startLayoutIndex + 8]];
        this.startButton = new WidgetView((byte) 4,
                canvas.dealerBounds, null, "Start",
                startFont,
                this, this.items.size());
        this.startButton.selectedIndex = 1010;
        this.startButton.setFocused(false);
        this.items.addElement(this.startButton);

        layoutButtons();

        setBetAmount(this.game.player.openingStake, true);
        updateChipsLabel();

        // Maps the game's state onto this screen's state when the table reopens. Game states
        // outside 0 to 7 keep the state set earlier.
        switch (this.game.state) {
            case 0: /* 0 */
                this.state = 0;
                break;
            case 1: /* 1 */
                this.state = 1;
                break;
            case 2: /* 2 */
                this.state = 3;
                break;
            case 3: /* 3 */
                this.state = 4;
                break;
            case 4: /* 4 */
                this.state = 6;
                break;
            case 5: /* 5 */
                this.state = 0xa;
                break;
            case 6: /* 6 */
                this.state = 0xd;
                break;
            case 7: /* 7 */
                this.state = 0x10;
                break;
        }

        this.refreshUi();
    }

    private void buildDealRow() {
        int[] bounds = new int[]{0, 0, 0xec, 0x3c};

        this.hitButton = new WidgetView((byte) 65, this, this.items.size());
        this.hitButton.setFocused(false);
        this.hitButton.setBounds(new int[]{0, 150, bounds[2], bounds[3]});
        this.items.addElement(this.hitButton);

        Font font = canvas.fonts[2];

        this.betLabel = new WidgetView("x",
                canvas.fonts[0], this, this.items.size());
        this.betLabel.alignment = 65;
        this.betLabel.textColor = canvas.palette[7];
        // setImage fills imageBounds, and the setBounds call below reads it, so the two calls must
        // stay in this order.
        this.betLabel.setImage((byte) 1, new int[]{0, 161, 58, 22});
        this.betLabel.setBounds(new int[]{88, 236, this.betLabel.imageBounds[2],
                this.betLabel.imageBounds[3]});
        this.betLabel.setFocused(false);
        this.items.addElement(this.betLabel);

        short[] layoutData = getLayoutData(64);
        int layoutIndex = getLayoutIndex(64);
        Font buttonFont = canvas.fonts[layoutData[layoutIndex + 8]];
        this.dealButton = new WidgetView((byte) 4,
                canvas.dealerBounds, null, "Deal",
                buttonFont,
                this, this.items.size());
        this.dealButton.setBounds(canvas.playerBounds);
        this.dealButton.selectedIndex = 1005;
        this.dealButton.setFocused(false);
        this.items.addElement(this.dealButton);
    }

    public void layoutButtons() {
        this.sideBetButton.setBounds(
                new int[]{0, 27, 0x69, 0x87});
        this.clockView.setBounds(new int[]{185, 2, 52, 25});
        this.timerLabel.setBounds(
                new int[]{185, 2, 52, 25});
        this.playMenu.setBounds(
                new int[]{0, 118, 76, 160});
        this.playMenu.flushItems();
        this.betMenu.setBounds(
                new int[]{0, 194, 50, 85});
        this.betMenu.flushItems();
        this.betMenu.ensureItemsLaidOut();
        this.startButton.setBounds(canvas.playerBounds);
        this.actionsButton.setBounds(canvas.playerBounds);
        this.messageBox.setBounds(
                new int[]{85, 254, 58, 22});
        this.playerHandView.setBounds(
                new int[]{40, 10, 0x78, 0x50});
        this.dealerHandView.setBounds(
                new int[]{1, 132, 0xee, 100});
    }

    public void updateChipsLabel() {
        String score = String.valueOf(game.player.chips);
        messageBox.label = "$" + score;
        messageBox.layoutText();
    }

    private void finishGame() {
        this.hitButton.startProgressUp();
        // 0x12 is idle, so processState does nothing until a callback sets another state.
        this.state = 0x12;
        canvas.needsRepaint = true;
    }

    // Hides pending controls
    private void hideBetControls() {
        this.betLabel.setFocused(false);
        this.dealButton.setFocused(false);
        this.hitButton.startProgressDown();
        // Next frame, state 2 runs game.choose(3) and moves on to the dealing state 3.
        this.state = 0x2;
    }

    // Shows the Actions button and enables the allowed moves
    public void updateActions() {
        if (!this.actionsButton.shown) {
            this.actionsButton.setFocused(true);
            // Double is offered on a single hand, or on split hands only when
            // SaveManager.vibrateEnabled is set. handleAction 1008 checks the same thing again.
            if (this.game.player.canDouble()
                    && (this.game.player.hands.size() == 1 || SaveManager.vibrateEnabled)) {
                this.playMenu.enableItem(this.doubleOption);
            } else {
                this.playMenu.disableItem(this.doubleOption);
            }
            if (this.game.player.canSplit()) {
                this.playMenu.enableItem(this.splitOption);
            } else {
                this.playMenu.disableItem(this.splitOption);
            }
            this.playMenu.ensureItemsLaidOut();
            // With SaveManager.musicEnabled set, the move menu opens by itself through action
            // 1013.
            if (SaveManager.musicEnabled) {
                handleAction(1013);
            }
        }
    }

    // Close ACTIONS menu inside the game
    public void closeActionMenu() {
        this.actionsButton.setFocused(false);
        showActionMenu();
    }

    // Paints background and widgets
    public void paintScreen(Graphics g, int offsetX, int offsetY, int width, boolean force) {
        switch (this.screenType) {
            case 5:
                processState();
                drawBackground(g, 0, 0, 0, 0, 240, 320, canvas.getImage((byte) 4));
                if (hasLayout(64)) {
                    short[] layoutData = getLayoutData(64);
                    int layoutIndex = getLayoutIndex(64);
                    Font font = canvas.fonts[layoutData[layoutIndex + 8]];
                    g.setColor(canvas.palette[layoutData[layoutIndex + 7]]);
                    g.setFont(font);

                    int[] buttonBounds = canvas.buttonBounds;
                    // Centres the title over buttonBounds, shifted by the layout offsets. With an
                    // x of 0 and a width of 59, the centre is at 0 + 30.
                    int textX = buttonBounds[0]
                            + (buttonBounds[2] + 1) / 2
                            + (canvas.hitLayouts[0])[7];
                    int textY = buttonBounds[1]
                            + (buttonBounds[3] - font.getHeight()) / 2
                            + (canvas.hitLayouts[0])[8];

                    if (this.title != null) {
                        g.drawString(this.title, textX, textY, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                int[] clip = new int[]{g.getClipX(), g.getClipY(),
                        g.getClipWidth(), g.getClipHeight()};

                for (int index = 0; index < this.items.size(); index++) {
                    WidgetView view = (WidgetView) this.items
                            .elementAt(index);
                    if (view.shown) {
                        int[] elementClip = view.bounds;

                        elementClip[0] += clip[0];
                        elementClip[1] += clip[1];

                        int[] intersection = new int[]{clip[0], clip[1],
                                clip[2], clip[3]};

                        BaseScreen.intersectRect(intersection, elementClip);

                        if (!BaseScreen.isEmptyRect(intersection)) {
                            g.setClip(intersection[0], intersection[1],
                                    intersection[2], intersection[3]);

                            view.paint(g, clip[0], clip[1]);
                        }
                    }
                }
                break;
        }
    }

    // Game Flow
    private void processState() {
        // Tick animated widgets
        for (int i = 0; i < this.dirtyWidgets.size(); i++) {
            WidgetView view = (WidgetView) this.dirtyWidgets
                    .elementAt(i);
            if (view != null) {
                view.tick();
                canvas.needsRepaint = true;
            }
        }

        // Screen state machine, stepped once per paint. States 0 and 1 call game.choose every
        // frame until a callback moves the state on.
        switch (this.state) {
            case 0x0:
                this.game.choose(0);
                break;
            case 0x1:
                this.game.choose(1);
                break;
            case 0x2:
                this.game.choose(3);
                this.state = 3;
                break;
            case 0x03:
                // While cards are still queued, revealHoleCard parks the machine in 0x12.
                // dealNextCard then counts one card off and returns to 3, so each card takes at
                // least one round trip through a callback.
                if (this.pendingDeals > 0) {
                    this.revealHoleCard();
                    break;
                }
                if (this.game.state == 5) {
                    this.state = 0xb;
                } else {
                    this.state = 4;
                }
                break;
            case 0x04: // Insurance
                this.state = 4;
                if (this.game.choose(5)) {
                    canvas.playSound(canvas.menuBackgroundId);
                    showSelectMessage("Insurance?",
                            canvas.palette[7], canvas.fonts[0]);
                    this.state = 0x12;
                    break;
                }
            // Reached directly from 0x04 when game.choose(5) returns false.
            case 0x05:
                this.state = 5;
                if (this.game.choose(6)) {
                    this.state = 0x10;
                    break;
                }
            // Reached from 0x05 when game.choose(6) returns false.
            case 0x6:
                this.state = 6;
                if (this.game.choose(8)) {
                    this.state = 7;
                }
                break;
            case 0x07:
                // updateActions acts only while the Actions button is hidden, so calling it every
                // frame in this state shows the menu once. When game.choose(9) is true, control
                // falls into 0x08.
                if (!this.game.choose(9)) {
                    updateActions();
                    break;
                }
            case 0x08:
                if (this.game.choose(11)) {
                    this.state = 6;
                } else {
                    this.state = 9;
                }
                break;
            case 0x09:
                if (this.game.choose(12)) {
                    this.state = 0xa;
                } else {
                    this.state = 0xd;
                }
                break;
            case 0xa:
                if (!this.game.choose(13)) {
                    this.state = 11;
                }
                break;
            case 0xb:
                if (this.game.choose(14)) {
                    this.state = 0xa;
                } else {
                    this.state = 12;
                }
                break;
            case 0xc:
                if (this.game.choose(15)) {
                    this.state = 0xd;
                } else {
                    this.state = 0x10;
                }
                break;
            case 0xd:
                if (this.game.choose(16)) {
                    this.state = 0x10;
                } else {
                    this.state = 0xe;
                }
                break;
            case 0xe:
                this.game.choose(17);
                this.state = 0xf;
                break;
            case 0xf:
                // Waits until the result message has been dismissed, which clears messageTimer
                // through action 1014. It then reports the saved outcome and goes back to 0xd for
                // the next hand.
                if (!this.hasPendingMessage()) {
                    this.game.handleAction(18, this.roundOutcome);
                    this.state = 0xd;
                }
                break;
            case 0x10:
                // This falls into the idle cases, so once the message is gone game.choose(19) runs
                // on every frame until the state changes.
                if (!this.hasPendingMessage()) {
                    this.game.choose(19);
                }
            case 0x11:
            case 0x12:
                break;
        }
    }

    // Handles key input
    public boolean handleKey(int keyCode, boolean pressed, int x, int y,
                             int keyState) {
        // Key 8 goes to the Yes/No menu first, then to the message widget, and only otherwise to
        // the focused item.
        if (keyCode == 8) {
            if (this.betMenu.shown) {
                this.betMenu.handleKey(keyCode, keyState);
                return false;
            }

            if (this.sideBetButton.shown
                    && (this.sideBetButton.animState == 3 || this.sideBetButton.yesState == -1
                    && this.sideBetButton.autoPlayState == -1)) {
                this.sideBetButton.handleKey(keyCode, keyState);
                return false;
            }
        }

        if (keyCode == -6 || keyCode == -7) {
            // Key -6 fires the first shown of Actions, Start and Deal. Only the -7 branch returns
            // true.
            if (keyCode == -6 && pressed) {
                if (this.actionsButton.shown) {
                    this.actionsButton.fireAction(this.actionsButton.selectedIndex);
                } else if (this.startButton.shown) {
                    this.startButton.fireAction(this.startButton.selectedIndex);
                } else if (this.dealButton.shown) {
                    this.dealButton.fireAction(this.dealButton.selectedIndex);
                }
            } else if (keyCode == -7 && this.title != null && pressed) {
                this.handleAction(this.titleAction);
                canvas.needsRepaint = true;
                return true;
            }
        }

        // focusIndex indexes items, and this is why every widget takes items.size() as its index
        // just before it is added.
        if (this.focusIndex != -1) {
            WidgetView view = this.getItem(this.focusIndex);
            if (view.active && this.acceptsInput(pressed)) {
                view.handleKey(keyCode, keyState);
            }
        }

        return false;
    }

    // Activates/deactivates local widget
    public void setActive(boolean startGame) {
        this.active = startGame;

        // Deactivating commits stats and stops the clock. Activating restarts the clock only for
        // variant 2.
        if (!startGame) {
            commitChips();
        }
        if (startGame) {
            this.clockView.setFocused(game.variant == 2);
            updateSideBet(game.bet);
        } else {
            this.clockView.setFocused(false);
            this.clockView.stopClock();
        }
        // The slide timing is changed only when SaveManager.dealerHitsSoft17 is off, the second
        // timing value is -1, and no Yes/No choice is pending.
        if (this.sideBetButton.repeatMessage && this.sideBetButton.shown) {
            int[] slideTiming = this.sideBetButton.getSlideTiming();
            if (!SaveManager.dealerHitsSoft17 && slideTiming[1] == -1
                    && this.sideBetButton.yesState == -1) {
                this.sideBetButton.setSlideTiming(slideTiming[0], 0,
                        slideTiming[2], slideTiming[3]);
            }
        }
    }

    // Save player data on game end
    private void commitChips() {
        // Stats are added to rows 1 and 0 of ConcreteMIDlet.stats and saved before resetStats.
        // Resetting first would lose this session's counters.
        Player2 localPlayer = ConcreteMIDlet.game.player;
        accumulateStats(localPlayer, 1);
        this.accumulateStats(localPlayer, 0);
        SaveManager.savePlayers();
        localPlayer.resetStats();
    }

    // Keeping stats between games
    private void accumulateStats(Player2 player,
                                 int i) {
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_DRAW_COUNT] += player.drawCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_SETTLE_COUNT] += player.settleCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_STAND_COUNT] += player.standCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_HIT_COUNT] += player.hitCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_INSURANCE_COUNT] += player.insuranceCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_DOUBLE_COUNT] += player.doubleCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_WIN_COUNT] += player.winCount;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_HAND_BET] += player.handBet;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_WAGERED] += player.wagered;
        ConcreteMIDlet.stats[i][ConcreteMIDlet.STAT_TOTAL_PAYOUT] += player.totalPayout;
    }

    // Text wrapping for messages
    public static int[] wrapText(String message, int maxW, int maxH, Font font, Vector lines) {
        // A null or empty message, or a zero maxW or maxH, returns {0, 0} and leaves lines as it
        // was.
        if (message != null && message.length() != 0 && maxW != 0 && maxH != 0) {
            int length = message.length();
            lines.removeAllElements();
            int totaleH = 0;

            // The loop adds one font height per produced line. lines receives the exclusive end
            // offset of each line, as Integer. A '\n' ends the line and stays inside it. Example
            // with every char 10 wide and maxW 30: "ab cd" gives ends [3, 5] and height 2 * font
            // height. The line "ab " keeps its trailing space.
            for (int lineStart = 0; lineStart < length; totaleH += font.getHeight()) {
                int lineWidth = 0;
                int end = lineStart + 1;

                int breakWidth = 0;
                int breakPos = 0;
                int skipSpace = 0;
                int charWidth = 0;

                while (end <= length
                        && message.charAt(end - 1) != '\n') {
                    charWidth = font.charWidth(message
                            .charAt(end - 1));
                    // Only one overflowing space is allowed per line, and it stays on that line.
                    // Any other overflow moves the line back to just after the last space or '/'.
                    // When there is no such break, the line is cut before the char that overflows.
                    if (lineWidth + charWidth > maxW) {
                        if (message.charAt(end - 1) != ' '
                                || skipSpace != 0) {
                            if (breakWidth != 0) {
                                end = breakPos;
                                lineWidth = breakWidth;
                            } else {
                                --end;
                            }
                            break;
                        }

                        if (message.charAt(end - 1) == ' ') {
                            skipSpace = 1;
                        }
                    }
                    lineWidth += charWidth;
                    if (message.charAt(end - 1) == ' '
                            || message.charAt(end - 1) == '/') {
                        breakPos = end;
                        breakWidth = lineWidth;
                    }
                    ++end;
                }

                if (end > length) {
                    end = length;
                }
                lines.addElement(new Integer(end));
                lineStart = end;
            }

            return new int[]{maxW, totaleH};
        } else {
            return new int[]{0, 0};
        }
    }

    // Appends a digit to the current bet
    public void placeBet(int digit) {
        int limit = this.game.getBetLimits()[1];
        int totaleBet = this.game.player.chips;
        // This appends a typed digit to the bet. With a bet of 2 and digit 5, the target is 25, so
        // 23 is added. The increase is capped by the chips held and by the room left under the
        // table maximum.
        int bet = Math.min(totaleBet, Math.min(limit
                - this.selectedIndex, this.selectedIndex * 10 + digit - this.selectedIndex));
        if (bet > 0) {
            placeChips(this.selectedIndex + bet);
        }
    }

    public void handleAction(int action) {
        log.log("action: " + action);
        int[] limits = this.game.getBetLimits();
        int limit0 = limits[0];
        int limit1 = limits[1];
        int totaleBet = 0;
        int bet = 0;
        switch (action) {
            case 0x02:
                if (this.playMenu.pendingAction == -1
                        && this.playMenu.shown) {
                    showActionMenu();
                }
                break;
            case 0x11:
                navigator.open(this,
                        null, (byte) 2, this.focusIndex, 17);
                canvas.needsRepaint = true;
                break;
            case 1000: /* 1000 */
                canvas.playSound(canvas.chipsId);
                bet = this.game.player.chips;
                // The chip buttons 1000 to 1003 add 100, 25, 5 and 1. Each amount is capped by the
                // chips held and by the room left under the maximum, and nothing happens when the
                // cap is 0.
                totaleBet = Math.min(bet, Math.min(limit1
                        - this.selectedIndex, 100));
                if (totaleBet > 0) {
                    placeChips(this.selectedIndex + totaleBet);
                }
                break;
            case 1001: /* 1001 */
                canvas.playSound(canvas.chipsId);
                bet = this.game.player.chips;
                totaleBet = Math.min(bet, Math.min(limit1
                        - this.selectedIndex, 25));
                if (totaleBet > 0) {
                    placeChips(this.selectedIndex + totaleBet);
                }
                break;
            case 1002: /* 1002 */
                canvas.playSound(canvas.chipsId);
                bet = this.game.player.chips;
                totaleBet = Math.min(bet, Math.min(limit1
                        - this.selectedIndex, 5));
                if (totaleBet > 0) {
                    placeChips(this.selectedIndex + totaleBet);
                }
                break;
            case 1003: /* 1003 */
                canvas.playSound(canvas.chipsId);
                bet = this.game.player.chips;
                totaleBet = Math.min(bet, Math.min(limit1
                        - this.selectedIndex, 1));
                if (totaleBet > 0) {
                    placeChips(this.selectedIndex + totaleBet);
                }
                break;
            case 0x03EC: /* 1004 */
                canvas.playSound(canvas.gameBackgroundId);
                placeChips(0);
                break;
            case 0x03ED: /* 1005 */
                canvas.playSound(canvas.csLogoId);
                bet = this.game.player.chips;
                // setBetAmount already took the bet out of chips. It is added back here before the
                // amount is passed to game.handleAction(2, ...), and the screen-side bet is then
                // cleared.
                if (canAfford(this.selectedIndex)) {
                    this.game.player.chips += this.selectedIndex;
                    this.game.handleAction(2, this.selectedIndex);
                    this.selectedIndex = 0;
                    if (this.game.player.openingStake > 0) {
                        updateChipsLabel();
                        hideBetControls();
                    }
                } else {
                    int[] betLimits = this.game.getBetLimits();
                    int betMin = betLimits[0];
                    int betMax = betLimits[1];
                    totaleBet = bet + this.selectedIndex;

                    // When the bet is below the table minimum, it is raised to that minimum if
                    // chips plus the current bet cover it. A bet above the maximum only gets a
                    // message.
                    if (this.selectedIndex < betMin) {

                        if (totaleBet >= betMin) {
                            this.placeChips(betMin);
                        } else {
                            canvas.playSound(canvas.menuBackgroundId);
                            this.showMessage("Not enough money to play",
                                    canvas.palette[7], canvas.fonts[0], 0x41, false);
                        }
                    } else {
                        canvas.playSound(canvas.menuBackgroundId);
                        this.showMessage("Your bet is out of table betting limits!",
                                canvas.palette[7], canvas.fonts[0],
                                0x41, false);
                    }
                }

                break;
            case 0x03EE: /* 1006 */
                canvas.playSound(canvas.csLogoId);
                this.game.handleAction(10, 1);
                refreshDealerHand();
                closeActionMenu();
                break;
            case 0x03EF: /* 1007 */
                canvas.playSound(canvas.csLogoId);
                this.game.handleAction(10, 2);
                refreshDealerHand();
                closeActionMenu();
                break;
            case 0x03F0: /* 1008 */
                canvas.playSound(canvas.csLogoId);
                // This must match the condition in updateActions. Once there is more than one
                // hand, Double is allowed only while SaveManager.vibrateEnabled is set.
                if (this.game.player.hands.size() == 1 || SaveManager.vibrateEnabled) {
                    this.game.handleAction(10, 3);
                    refreshDealerHand();
                    closeActionMenu();
                }
                break;
            case 0x03F1: /* 1009 */
                canvas.playSound(canvas.csLogoId);
                this.game.handleAction(10, 4);
                closeActionMenu();
                break;
            case 0x03F2: /* 1010 */
                this.startButton.setFocused(false);
                this.game.startRound(true, this.game.variant);
                break;
            case 0x03F3: /* 1011 */
                navigator.open(this,
                        null, (byte) 2, this.focusIndex, 26);
                canvas.needsRepaint = true;
                break;
            case 0x03F4:
                // Used as the Continue and Select action. It sends key 8 to the first shown
                // widget, in the same order of priority that handleKey uses.
                if (this.betMenu.shown) {
                    this.betMenu.handleKey(8, 0);
                } else if (this.sideBetButton.shown) {
                    this.sideBetButton.handleKey(8, 0);
                } else if (this.playMenu.shown) {
                    this.playMenu.handleKey(8, 0);
                }
                break;
            case 0x03F5: /* 1013 */
                if (this.playMenu.pendingAction == -1
                        && !this.playMenu.shown) {
                    this.showBackMenu();
                }
                break;
            case 0x03F6: /* 1014 */
                this.messageTimer = 0;

                this.actionsButton.label = "Actions";
                this.actionsButton.selectedIndex = 1013;
                this.actionsButton.setFocused(false);
                break;
            case 0x03F7: /* 1015 */
                // Insurance costs half the opening stake, and at least 1. A stake of 25 costs 12
                // and a stake of 1 costs 1. The case then falls into 1016, so Yes finishes the
                // same way No does.
                this.game.player.addHandBet(Math.max(
                        this.game.player.openingStake / 2, 1));
                this.updateChipsLabel();
            case 0x03F8: /* 1016 */
                canvas.playSound(canvas.simpleClickId);
                this.sideBetButton.setFocused(false);
                this.betMenu.finishPending();
                this.game.stand();
                this.state = 5;
                this.actionsButton.setFocused(false);
                break;
            case 0x03F9: /* 1017 */
                this.game
                        .setBet(this.clockView.clockSeconds);
                break;
            case 0x03FA: /* 1018 */
                // A pending bet is returned to chips only in game state 1, before the bet is
                // reset.
                if (this.game.state == 1) {
                    int chips = this.game.player.chips;
                    this.game.player.chips = (chips + this.selectedIndex);
                }
                this.game.setBet(0);
        }

    }

    // Can place that bet?
    public boolean canAfford(int bet) {
        // Checks only the table limits. Whether the player has the chips is handled separately.
        return this.game.isInBetRange(bet);
    }

    public void startPlayerTurn() {
        this.stopAnimation(this.dealerHandView);
        this.game.choose(7);
        this.state = 6;
    }

    public void showBetControls() {
        this.betLabel.setFocused(true);
        this.dealButton.setFocused(true);
    }

    public void showMessage(String message, int color, Font font, int align,
                            boolean swapDealCard) {
        this.showMessageWithReset(message, color, font, align, swapDealCard,
                false);
    }

    public void showMessageWithReset(String message, int color, Font font,
                                     int align, boolean swapDealCard, boolean resetTable) {
        setTableLimits(resetTable);
        this.sideBetButton.showMessage(message, color, font, align,
                swapDealCard);
        // messageTimer above 0 makes hasPendingMessage true, which holds states 0xf and 0x10.
        // Action 1014 sets it back to 0.
        this.messageTimer = 5;
        this.actionsButton.label = "Continue";
        // Action 1012 sends key 8 to the shown message. When the message is dismissed, 1014
        // restores the Actions button.
        this.actionsButton.selectedIndex = 1012;
        this.actionsButton.setFocused(true);
    }

    public void showMultiMessage(String message1, String message2,
                                 String message3, int color, Font font, int align, boolean log,
                                 boolean resetTable) {
        setTableLimits(resetTable);
        this.sideBetButton.clearMessages();
        if (message1 != null && message1.length() > 0) {
            this.sideBetButton.addMessage(message1);
        }
        if (message2 != null && message2.length() > 0) {
            this.sideBetButton.addMessage(message2);
        }
        if (message3 != null && message3.length() > 0) {
            this.sideBetButton.addMessage(message3);
        }
        this.sideBetButton.startSlide(color, font, align, log);
        this.messageTimer = 5;
        this.actionsButton.label = "Continue";
        this.actionsButton.selectedIndex = 1012;
        this.actionsButton.setFocused(true);
    }

    // Setup WidgetView to ask for "Yes or No" action (Insurance mostly)
    public void showSelectMessage(String message, int color, Font font) {
        resetTableLimits();
        this.sideBetButton.startSlideWithChoices(message, color, font);
        this.betMenu.showPending();
        this.actionsButton.label = "Select";
        this.actionsButton.selectedIndex = 1012;
        this.actionsButton.setFocused(true);
    }

    // Sets the message box timing
    private void setTableLimits(boolean doubleChances) {
        int[] array = null;
        // The message slide timing depends on deckCount, and any count other than 1, 2 or 4 uses
        // the default row. With doubleChances set, the three-value row is used and the fourth
        // value passed on is -1.
        switch (SaveManager.deckCount) {
            case 1:
                array = new int[]{200, 400, 200, 200};
                break;

            case 2:
                array = new int[]{250, 800, 250, 800};
                break;

            case 4:
                array = new int[]{1000, 2500, 1000, 2500};
                break;

            default:
                array = new int[]{500, 1400, 500, 1200};
                break;
        }

        if (doubleChances) {
            array = new int[]{0, 1000, 0};
        }

        this.sideBetButton.setSlideTiming(array[0], array[1], array[2],
                (array.length > 3) ? array[3] : -1);
    }

    private void resetTableLimits() {
        int min = -1;
        int max = -1;
        switch (SaveManager.deckCount) {
            default:
                break;
            case 1:
                int[] array = {200, 400, 200, 200};
                min = array[0];
                max = array[2];
                break;
            case 2:
                int[] array1 = {250, 800, 250, 800};
                min = array1[0];
                max = array1[2];
                break;
            case 3:
                int[] array2 = {500, 1400, 500, 1200};
                min = array2[0];
                max = array2[2];
                break;
            case 4:
                int[] array3 = {1000, 2500, 1000, 2500};
                min = array3[0];
                max = array3[2];
                break;
        }

        // A Yes/No prompt uses this fixed timing whatever the deck count.
        sideBetButton.setSlideTiming(0, -1, 0, -1);
    }

    // Starts the clock in variant 2
    public void updateSideBet(int maxValue) {
        switch (game.variant) {
            case 2:
                this.clockView.startClock(maxValue);
        }
    }

    // Refreshes timer, buttons and chip label
    public void refreshUi() {
        timerLabel.shown = (game.variant == 3);
        updateCountdown(game.getVariantCount());
        this.startButton.setFocused(false);
        updateChipsLabel();

        switch (this.game.variant) {
            case 1:
                if (this.pendingBonusA) {
                    ConcreteMIDlet.notifyBonus(true);
                }
                break;
            case 2:
                if (this.pendingBonusB) {
                    ConcreteMIDlet.notifyBonus(true);
                }
                break;
            case 3:
                if (this.pendingBonusC) {
                    ConcreteMIDlet.notifyBonus(true);
                }
                break;

            default:
                break;
        }

    }

    // Opens the action menu (Select | Back)
    public void showBackMenu() {
        this.actionsButton.label = "Select";
        this.actionsButton.selectedIndex = 1012;
        this.title = "Back";
        this.titleAction = 2;
        this.playMenu.showPending();
    }

    // Menu in the game (ACTIONS | MENU)
    public void showActionMenu() {
        this.actionsButton.label = "Actions";
        this.actionsButton.selectedIndex = 1013;
        this.title = "Menu";
        this.titleAction = 17;
        if (this.playMenu.shown) {
            this.playMenu.finishPending();
        }
    }

    // Leaves the table
    public boolean confirmExit() {
        canvas.playSound(canvas.exitSoundId);
        if (this.insuranceView != null) {
            this.insuranceView.spinnerFinal = false;
            this.insuranceView.spinnerDone = false;
            this.insuranceView.refresh();
        }
        // State 1 makes processState call game.choose(1) on every frame.
        this.state = 1;
        return true;
    }

    // A card went to a hand; refresh the matching view
    public boolean onHandEnded(Player2 activePlayer,
                               Hand chosenHand, Card dealCard) {
        canvas.playSound(canvas.dealSoundId);
        // Cards for game.player refresh dealerHandView, and all other cards refresh
        // playerHandView.
        if (activePlayer == game.player) {
            this.refreshDealerHand();
        } else {
            this.refreshPlayerHand();
        }

        return true;
    }

    public void scheduleDeal(int cards, int localDealDelay) {
        // processState then works through the queue in state 3.
        pendingDeals = cards;
        state = 3;
        dealDelay = localDealDelay;
    }

    public boolean revealHoleCard() {
        this.insuranceView.reveal();
        this.state = 0x12;
        return true;
    }

    // And a new card is dealt
    public boolean dealNextCard() {
        if (pendingDeals > 0) {
            pendingDeals--;
        }
        this.state = 3;
        return this.game.handleAction(4, this.dealDelay);
    }

    // Blackjack outcomes
    public boolean showBlackjackResult(boolean dealerBlackjack,
                                       boolean playerBlackjack, Hand hand) {
        // When neither side has blackjack, no message is shown.
        if (dealerBlackjack && playerBlackjack) {
            canvas.playSound(canvas.menuBackgroundId);
            this.showMessage("Push on Blackjack",
                    canvas.palette[7], canvas.fonts[0], 65,
                    SaveManager.dealerHitsSoft17);
        } else {
            if (dealerBlackjack) {
                canvas.playSound(canvas.handLostId);

                if (hand.insuranceBet > 0) {
                    this.showMultiMessage("Dealer has blackjack!",
                            "Insurance Win", "",
                            canvas.palette[7], canvas.fonts[0], 65,
                            SaveManager.dealerHitsSoft17, false);
                } else {
                    this.showMessageWithReset("Dealer has blackjack!\nYou lose",
                            canvas.palette[7], canvas.fonts[0], 65, SaveManager.dealerHitsSoft17, false);
                }
            } else {
                if (playerBlackjack) {
                    canvas.playSound(canvas.handWonId);
                    this.showMessage("Blackjack!\nYou win",
                            canvas.palette[7], canvas.fonts[0], 65,
                            SaveManager.dealerHitsSoft17);
                }
            }
        }

        return true;
    }

    public boolean onDealFinished() {
        this.finishGame();
        return true;
    }

    public boolean onChipsChanged(Hand hand, byte type) {
        this.refreshDealerHand();
        this.updateChipsLabel();
        return true;
    }

    public boolean requestNextBet() {
        this.state = 8;
        return true;
    }

    // Bust! - You lose
    public boolean showBust(Hand hand) {
        canvas.playSound(canvas.handLostId);
        this.showMessage("Bust!\nYou lose", canvas.palette[7],
                canvas.fonts[0], 65, SaveManager.dealerHitsSoft17);
        return true;
    }

    public boolean onStatusChanged() {
        this.refreshPlayerHand();
        return true;
    }

    public boolean showDealerBust(int dealerValue) {
        // Values of 21 or less show nothing.
        if (dealerValue > 21) {
            canvas.playSound(canvas.handWonId);
            this.showMessage("Dealer busts!\nYou win",
                    canvas.palette[7], canvas.fonts[0], 65,
                    SaveManager.dealerHitsSoft17);
        }
        return true;
    }

    // Outcome Screen
    public boolean showRoundOutcome(Hand chosenHand, byte outcome) {
        roundOutcome = outcome;
        this.refreshDealerHand();
        switch (outcome) {
            case 1:
                canvas.playSound(canvas.handWonId);
                showMessage("You win!", canvas.palette[7], canvas.fonts[0],
                        0x41, SaveManager.dealerHitsSoft17);
                break;
            case 2:
                canvas.playSound(canvas.menuBackgroundId);
                showMessage("Push!", canvas.palette[7], canvas.fonts[0],
                        0x41, SaveManager.dealerHitsSoft17);
                break;
            case 3:
                // A busted hand gets no "You lose!" here; showBust has its own message.
                if (!chosenHand.isBust()) {
                    canvas.playSound(canvas.handLostId);
                    this.showMessage("You lose!", canvas.palette[7],
                            canvas.fonts[0], 0x41,
                            SaveManager.dealerHitsSoft17);
                    break;
                }
                break;
        }

        return true;
    }

    public void applySplit(int index) {
        this.dealerHandView.setHoverCard(index);
        this.disableSplit(this.dealerHandView);
        // 18 is the idle state 0x12.
        this.state = 18;
    }

    public void placeChips(int action) {
        this.setBetAmount(action, false);
    }

    // Updates the bet and the bet label
    public void setBetAmount(int newValue, boolean forceSet) {
        // forceSet zeroes the bet without touching player.chips.
        if (forceSet) {
            this.selectedIndex = 0;
        } else {
            // selectedIndex is the bet amount. Raising it moves chips out of player.chips, and
            // lowering it gives the difference back, so placeChips(0) returns the whole bet. When
            // chips cannot cover the increase, the bet drops to 0.
            int oldValue = this.selectedIndex;
            this.selectedIndex = newValue;

            int delta = this.selectedIndex - oldValue;
            int totale = this.game.player.chips;
            if (totale >= delta) {
                this.game.player.chips = totale - delta;
                this.updateChipsLabel();
                this.game.player.openingStake = newValue;
            } else {
                this.selectedIndex = 0;
            }
        }

        String value = String.valueOf(this.selectedIndex);

        // The width passed to abbreviateNumber leaves room for the "$" prefix.
        this.betLabel.label = "$"
                + WidgetView.abbreviateNumber(value,
                this.betLabel.bounds[2]
                        - this.betLabel.font.stringWidth("$$"),
                this.betLabel.font);
        this.betLabel.layoutText();
    }

    public void refreshPlayerHand() {
        this.playerHandView.refresh();
    }

    public void refreshDealerHand() {
        this.dealerHandView.refresh();
    }

    // Resets the table after a round
    public void resetRound(boolean resetTable) {
        this.playerHandView.refresh();
        this.dealerHandView.refresh();
        // true resets the whole table for a new betting round, and false only refreshes the hands
        // and checks for the bonus.
        if (resetTable) {
            this.updateChipsLabel();
            this.hideBetControls();
            this.closeActionMenu();
            this.messageTimer = 0;
            this.state = 0;
            ConcreteMIDlet.setGameMode(0);
            SaveManager.savePlayers();
            this.clockView.setFocused(game.variant == 2);
            updateSideBet(game.bet);
            this.sideBetButton.setFocused(false);
            this.timerLabel.shown = (game.variant == 3);
            updateCountdown(game.getVariantCount());
            this.playMenu.setFocused(false);
        } else {
            byte action = game.variant;
            // A bonus is noted only when getVariantCount is 5. It is reported by refreshUi, which
            // runs at the end of this method.
            int count = 5 - game.getVariantCount();
            if (count == 0) {
                switch (action) {
                    case 1:
                        this.pendingBonusA = true;
                        break;

                    case 2:
                        this.pendingBonusB = true;
                        break;

                    case 3:
                        this.pendingBonusC = true;
                        break;
                }
                ConcreteMIDlet.notifyBonus(false);
            }
        }
        this.refreshUi();
    }

    public void recordScore() {
        byte action = this.game.variant;
        Player2 player = this.game.player;
        int score = player.chips;
        String playerName = player.name;

        int rank = -1;
        String message = null;

        // A score of 0 gets "Game Over!" with rank -1. Variant 2 ranks into table 1 and then falls
        // into case 1's break. Variant 3 uses table 0.
        if (score == 0) {
            message = "Game Over!";
        } else {
            if (score > 0) {
                switch (action) {
                    case 2: /* 2 */
                        rank = this.insertScore(1, score, playerName);
                    case 1: /* 1 */
                        break;
                    case 3: /* 3 */
                        rank = this.insertScore(0, score, playerName);
                        break;

                    case 0: /* 0 */
                        break;
                }
                if (rank == -1) {
                    message = "You ended with $" + score;
                } else {
                    message = "High score!   $" + score;
                    canvas.playSound(canvas.highScoreSoundId);
                }
            }
        }

        // Only variants 2 and 3 show a result screen.
        switch (action) {
            case 2:
                ConcreteMIDlet.showScoreResult(true, message, rank);
                break;
            case 3:
                ConcreteMIDlet.showTimedResult(true, message, rank);
                break;
            default:
                break;
        }

    }

    private int insertScore(int mode, int score, String value) {
        int size = ConcreteMIDlet.highScores[mode].size();

        for (int i = 0; i < size; i++) {

            if (score > ((Integer) ConcreteMIDlet.highScores[mode]
                    .elementAt(i)).intValue()) {

                // highScores and highScoreNames are parallel vectors and must always be inserted
                // into and removed from together. The list is sorted from high to low. The strict
                // > places an equal score after the existing ones.
                ConcreteMIDlet.highScores[mode].insertElementAt(new Integer(score),
                        i);

                ConcreteMIDlet.highScoreNames[mode].insertElementAt(value,
                        i);

                // Once the table is full, the insert has pushed the old fifth entry to index size,
                // and that entry is dropped so five remain. The return value is the 0-based rank,
                // or -1 when the score did not qualify.
                if (size >= 5) {
                    ConcreteMIDlet.highScores[mode]
                            .removeElementAt(size);

                    ConcreteMIDlet.highScoreNames[mode]
                            .removeElementAt(size);
                }

                return i;
            }
        }

        // A score lower than every entry still goes on the end while there are fewer than five
        // entries.
        if (size < 5) {
            ConcreteMIDlet.highScores[mode].addElement(new Integer(
                    score));

            ConcreteMIDlet.highScoreNames[mode].addElement(value);

            return size;
        }

        return -1;
    }

    public void updateCountdown(int count) {
        if (game.variant == 3) {
            if (count == -1) {
                this.recordScore();
            } else {
                // The label shows 30 minus the count, so a count of 12 shows "18". A count of -1
                // ends the timed game and records the score.
                String remaining = "" + (30 - count);
                this.timerLabel.label = remaining;
                this.timerLabel.layoutText();
            }
        }
    }

    public void clearBetTarget() {
        this.state = 0;
    }

    public boolean hasPendingMessage() {
        return this.messageTimer > 0;
    }

    public void endGame() {
        // Idle until the Start button or the result screen moves things on.
        this.state = 18;
        switch (this.game.variant) {
            case 1:
                this.startButton.setFocused(true);
                showMessage("Game Over!", canvas.palette[7], canvas.fonts[0],
                        65, SaveManager.dealerHitsSoft17);
                break;
            case 2:
            case 3:
                this.recordScore();
                break;
        }
        this.state = 0x12;
    }
}
