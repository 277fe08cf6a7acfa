/*
 * Runs one blackjack table screen. It builds the table widgets, turns key presses and menu action
 * codes into bets and moves on BlackjackGame, and advances the round through a state machine that
 * processState steps once per paint by calling game.choose. The constructor registers the screen
 * as game.table, and public hooks such as scheduleDeal, dealNextCard, showRoundOutcome and
 * showBust change widgets and the state byte, often parking it in 0x12 until the next hook.
 * start() must run before paint or handleKey, because it creates every widget and maps game.state
 * onto the screen state. The bet in progress is kept in betAmount apart from player.chips, and
 * session statistics and high scores go into static tables in ConcreteMIDlet.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Built with sprite type 5, which the constructor passes to super. paint draws only for type 5,
 * and each paint call first advances the round through processState.
 */
public class BlackjackScreen extends Sprite {
    /**
     * Shared game model. The constructor stores this screen in game.table, and every step of a
     * round goes through game.choose or game.handleAction.
     */
    private BlackjackGame game;
    /**
     * The bet being built on the chip row. setBetAmount takes it out of player.chips as it grows,
     * so while betting the two values together make up the player's money. Deal (1005) puts it
     * back into chips before passing it to handleAction(2, ...).
     */
    private int betAmount;
    private Widget betLabel;
    private Widget dealButton;
    private Widget chipSelector;

    // Hand views for dealer and player
    private Widget dealerHandView;

    private Widget playerHandView;

    private Widget shoeView;

    private Widget actionsButton;
    private Widget chipsLabel;
    private Widget playMenu;

    private Widget betMenu;

    /**
     * Item indices returned by playMenu.addItem. updateActions uses them to enable or disable
     * Double and Split each time the Actions button is shown again.
     */
    private int doubleOption;
    private int splitOption;

    private Widget messagePanel;
    private Widget clockView;
    private Widget timerLabel;

    private Widget startButton;
    /**
     * The step of the round that processState handles on every paint. Cases 0x11 and 0x12 do
     * nothing, so 0x12 parks the machine until a hook such as dealNextCard, action 1016 or
     * startPlayerTurn sets another value.
     */
    private byte state;
    /**
     * Cards still to deal in the current batch. scheduleDeal sets it and dealNextCard lowers it,
     * never below 0.
     */
    private int pendingDeals;
    /**
     * Passed unchanged to game.handleAction(4, ...) for every card of the batch that scheduleDeal
     * set up.
     */
    private int dealDelay;
    /**
     * Outcome of the last settled hand, stored by showRoundOutcome (its messages treat 1 as a win,
     * 2 as a push and 3 as a loss). State 0xf hands it back through handleAction(18, ...).
     */
    private byte roundOutcome;
    private boolean resultShown;
    /**
     * Non-zero while a result message is up. Every message method sets it to 5, and action 1014
     * and resetRound(true) set it to 0. States 0xf and 0x10 wait for it to reach 0.
     */
    private int messageTimer;
    /**
     * One flag per variant (1, 2, 3). resetRound sets the flag once getVariantCount() reaches 5,
     * and refreshUi turns hint mode on while the flag for the current variant is set.
     */
    private boolean pendingBonusA;

    private boolean pendingBonusB;
    private boolean pendingBonusC;

    /**
     * super(5, i) gives this sprite type 5, the only type paint draws. Storing this in game.table
     * lets the game reach the screen. Widgets are created only in start(), so none may be touched
     * before it runs.
     */
    public BlackjackScreen(BlackjackGame game, int i) {
        super(5, i);

        this.game = game;
        this.betAmount = 0;
        this.resultShown = false;
        this.messageTimer = 0;
        this.state = 0;
        this.pendingDeals = 0;
        this.dealDelay = 0;
        this.roundOutcome = 0;
        this.pendingBonusA = false;
        this.pendingBonusB = false;
        this.pendingBonusC = false;

        this.game.table = this;
    }

    // Initialize children vector and local variables for the game
    public void start() {
        layout(false);
        this.children = new Vector();
        this.menuItems = new Vector();
        this.animatedItems = new Vector();
        // The right button shows backLabel and runs onAction(cancelValue). "Menu" with 17 sends
        // event 17 to handler, while showBackMenu swaps in "Back" with 2, which closes the play
        // menu.
        this.backLabel = "Menu";
        this.cancelValue = 17;

        // Button fonts come from attribute 64: entry +8 is a font index, and paint uses entry +7
        // as a colour index. Each button repeats the same lookup.
        short[] layoutData = selectAttributes(64);
        int layoutIndex = attributeOffset(64);
        Font buttonFont = canvas.fonts[layoutData[layoutIndex + 8]];
        // Each widget is given children.size() as its index and is added right away, so its index
        // always equals its position in children. Adding or reordering widgets changes every index
        // that follows.
        this.actionsButton = new Widget((byte) 4,
                canvas.buttonIconRect, null, "Actions",
                buttonFont,
                this, this.children.size());
        // Code 1013 opens the play menu through showBackMenu. The message and dialog methods swap
        // this to 1012 with "Continue" or "Select", and showActionMenu or action 1014 restore it.
        this.actionsButton.actionCode = 1013;
        this.actionsButton.sound = canvas.SOUND_GAME_BUTTONS;
        this.actionsButton.onFocusChange(false);
        this.children.addElement(this.actionsButton);
        this.chipsLabel = new Widget("Aces Blackjack",
                canvas.fonts[0], this, this.children.size());
        this.chipsLabel.alignment = 17;

        this.chipsLabel.onFocusChange(true);
        this.children.addElement(this.chipsLabel);

        this.shoeView = new Widget(this, this.game,
                this.children.size());
        this.shoeView.setBounds(new int[]{128, 21, 36, 72});
        this.shoeView.onFocusChange(true);
        this.children.addElement(this.shoeView);

        this.dealerHandView = new Widget(this.game.dealer, 0,
                this, true, this.children.size());
        this.dealerHandView.onFocusChange(true);
        this.children.addElement(this.dealerHandView);

        this.playerHandView = new Widget(this.game.player, 0,
                this, false, this.children.size());
        this.playerHandView.onFocusChange(true);
        this.children.addElement(this.playerHandView);

        // Adds chipSelector, betLabel and dealButton at this point, so they sit between the hand
        // views and messagePanel in children. paint draws children in index order, so widgets
        // added later, such as the message panel and the menus, are drawn over the hands.
        buildDealRow();

        this.messagePanel = new Widget((byte) 62, this,
                this.children.size());
        this.messagePanel.onFocusChange(false);
        this.children.addElement(this.messagePanel);

        this.clockView = new Widget((byte) 63, this,
                this.children.size());
        this.clockView.onFocusChange(false);
        this.children.addElement(this.clockView);

        this.timerLabel = new Widget("x", canvas.fonts[0], this,
                this.children.size());
        this.timerLabel.onFocusChange(false);
        this.timerLabel.textColor = canvas.colors[7];
        this.children.addElement(this.timerLabel);

        // In-game action menu
        this.playMenu = new Widget((byte) 66, this, this.children.size());

        // Each item carries the onAction code it triggers: Stand 1007, Hit 1006, Double 1008,
        // Split 1009, Strategy Card 1011.
        this.playMenu.addItem("Stand", 1007);
        this.playMenu.addItem("Hit", 1006);
        this.doubleOption = this.playMenu.addItem("Double", 1008);
        this.splitOption = this.playMenu.addItem("Split", 1009);
        this.playMenu.addItem("Strategy Card", 1011);

        this.playMenu.onFocusChange(false);
        this.playMenu.dirty = true;
        this.children.addElement(this.playMenu);

        // Yes/No choice for insurance
        this.betMenu = new Widget((byte) 66, this, this.children.size());
        // Yes (1015) adds the insurance bet and falls through into No (1016), which closes the
        // dialog and resumes the round at state 5.
        this.betMenu.addItem("Yes", 1015);
        this.betMenu.addItem("No", 1016);
        this.betMenu.onFocusChange(false);
        this.betMenu.dirty = true;
        this.children.addElement(this.betMenu);

        // Start game
        short[] startLayoutData = selectAttributes(64);
        int startLayoutIndex = attributeOffset(64);
        Font startFont = canvas.fonts[startLayoutData[startLayoutIndex + 8]];
        this.startButton = new Widget((byte) 4,
                canvas.buttonIconRect, null, "Start",
                startFont,
                this, this.children.size());
        // Code 1010 hides this button and calls game.startRound with the current variant.
        this.startButton.actionCode = 1010;
        this.startButton.onFocusChange(false);
        this.children.addElement(this.startButton);

        // Needs every widget built above. It only sets bounds and refreshes the menu items.
        layoutButtons();

        // With forceSet true the passed stake is ignored: betAmount becomes 0 and the label reads
        // "$0", and chips and openingStake are left untouched.
        setBetAmount(this.game.player.openingStake, true);
        updateChipsLabel();

        // Translates game.state into a processState entry point. The two numberings differ from 2
        // upward: 2 enters at 3, 5 at 0xa and 7 at 0x10. Any other value keeps the current state.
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

        // Brings timer visibility, countdown text, the chip label and hint mode in line with the
        // current variant.
        this.refreshUi();
    }

    private void buildDealRow() {
        // Only the width and height of this array are used, to size the chip selector.
        int[] bounds = new int[]{0, 0, 172, 42};

        this.chipSelector = new Widget((byte) 65, this, this.children.size());
        this.chipSelector.onFocusChange(false);
        this.chipSelector.setBounds(new int[]{0, 91, bounds[2], bounds[3]});
        this.children.addElement(this.chipSelector);

        Font font = canvas.fonts[2];

        this.betLabel = new Widget("x",
                canvas.fonts[0], this, this.children.size());
        this.betLabel.alignment = 65;
        this.betLabel.textColor = canvas.colors[7];
        // setFrame fills frameRect, and the setBounds call below reads it, so the two calls must
        // stay in this order.
        this.betLabel.setFrame((byte) 1, new int[]{102, 16, 43, 18});
        this.betLabel.setBounds(new int[]{65, 134, this.betLabel.frameRect[2],
                this.betLabel.frameRect[3]});
        this.betLabel.onFocusChange(false);
        this.children.addElement(this.betLabel);

        short[] layoutData = selectAttributes(64);
        int layoutIndex = attributeOffset(64);
        Font buttonFont = canvas.fonts[layoutData[layoutIndex + 8]];
        this.dealButton = new Widget((byte) 4,
                canvas.buttonIconRect, null, "Deal",
                buttonFont,
                this, this.children.size());
        // Deal, Start and Actions all share canvas.leftButtonRect. handleKey's -6 branch picks
        // whichever of them is visible, in the order Actions, Start, Deal.
        this.dealButton.setBounds(canvas.leftButtonRect);
        this.dealButton.actionCode = 1005;
        this.dealButton.onFocusChange(false);
        this.children.addElement(this.dealButton);
    }

    public void layoutButtons() {
        // Fixed pixel bounds for the 176x208 area that paint's background image covers. clockView
        // and timerLabel share one rect: the clock is shown only in variant 2 and the timer label
        // only in variant 3, so they never appear together.
        this.messagePanel.setBounds(
                new int[]{0, 16, 75, 111});
        this.clockView.setBounds(new int[]{136, 1, 38, 15});
        this.timerLabel.setBounds(
                new int[]{136, 1, 38, 15});
        this.playMenu.setBounds(
                new int[]{0, 72, 56, 97});
        // Menus are re-measured after their bounds change.
        this.playMenu.refreshItems();
        this.betMenu.setBounds(
                new int[]{0, 118, 37, 52});
        this.betMenu.refreshItems();
        this.betMenu.ensureItemsShown();
        this.startButton.setBounds(canvas.leftButtonRect);
        this.actionsButton.setBounds(canvas.leftButtonRect);
        this.chipsLabel.setBounds(
                new int[]{62, 152, 43, 18});
        this.dealerHandView.setBounds(
                new int[]{29, 6, 88, 54});
        this.playerHandView.setBounds(
                new int[]{1, 80, 174, 72});
    }

    public void updateChipsLabel() {
        // Shows the chips not tied up in betAmount, so 250 chips read "$250". This replaces the
        // title text the label was created with.
        String score = String.valueOf(game.player.chips);
        chipsLabel.fieldText = "$" + score;
        chipsLabel.layoutText();
    }

    private void finishGame() {
        // The chip selector starts rising and the machine parks in 0x12 until a hook sets a new
        // state.
        this.chipSelector.startRising();
        this.state = 0x12;
        canvas.repaintNeeded = true;
    }

    // Hides pending controls
    private void hideBetControls() {
        this.betLabel.onFocusChange(false);
        this.dealButton.onFocusChange(false);
        // State 2 makes the next processState call run choose(3) and move on to the dealing state
        // 3.
        this.chipSelector.startFalling();
        this.state = 0x2;
    }

    // Shows the Actions button and enables the allowed moves
    public void updateActions() {
        // The visibility test makes this run once per turn. State 7 calls it every frame while
        // choose(9) is false, and Double and Split are re-evaluated only after closeActionMenu has
        // hidden the button.
        if (!this.actionsButton.visible) {
            this.actionsButton.onFocusChange(true);
            // Double is offered on a single hand, or on split hands only when
            // SaveManager.doubleAfterSplit is set. onAction 1008 checks the same thing again.
            if (this.game.player.canDouble()
                    && (this.game.player.hands.size() == 1 || SaveManager.doubleAfterSplit)) {
                this.playMenu.enableItem(this.doubleOption);
            } else {
                this.playMenu.disableItem(this.doubleOption);
            }
            if (this.game.player.canSplit()) {
                this.playMenu.enableItem(this.splitOption);
            } else {
                this.playMenu.disableItem(this.splitOption);
            }
            this.playMenu.ensureItemsShown();
            // With SaveManager.autoPopup set, the move menu opens by itself through action
            // 1013.
            if (SaveManager.autoPopup) {
                onAction(1013);
            }
        }
    }

    // Close ACTIONS menu inside the game
    public void closeActionMenu() {
        // Hiding the button lets the next updateActions call rebuild the menu for the new state of
        // the hand. showActionMenu then restores the Actions label and closes the menu.
        this.actionsButton.onFocusChange(false);
        showActionMenu();
    }

    // Paints background and widgets
    public void paint(Graphics g, int offsetX, int offsetY, int width, boolean force) {
        switch (this.type) {
            case 5:
                // The state advances once per paint, before anything is drawn.
                processState();
                drawImageClipped(g, 0, 0, 0, 0, 176, 208, GameCanvas.loadImage((byte) 4));
                if (hasAttribute(64)) {
                    short[] layoutData = selectAttributes(64);
                    int layoutIndex = attributeOffset(64);
                    Font font = canvas.fonts[layoutData[layoutIndex + 8]];
                    g.setColor(canvas.colors[layoutData[layoutIndex + 7]]);
                    g.setFont(font);

                    int[] buttonBounds = canvas.rightButtonRect;
                    // Centres backLabel on canvas.rightButtonRect, shifted by entries 7 and 8 of
                    // strategyLayouts[0]. A rect at x 120 with width 55 puts the text centre at
                    // 120 + 28 = 148, plus the x offset.
                    int textX = buttonBounds[0]
                            + (buttonBounds[2] + 1) / 2
                            + (canvas.strategyLayouts[0])[7];
                    int textY = buttonBounds[1]
                            + (buttonBounds[3] - font.getHeight()) / 2
                            + (canvas.strategyLayouts[0])[8];

                    if (this.backLabel != null) {
                        g.drawString(this.backLabel, textX, textY, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                // The clip in force on entry serves as both the origin offset and the limit for
                // every child. Each child's bounds are shifted by the clip origin, cut down to
                // that clip, and skipped when nothing remains.
                int[] clip = new int[]{g.getClipX(), g.getClipY(),
                        g.getClipWidth(), g.getClipHeight()};

                for (int index = 0; index < this.children.size(); index++) {
                    Widget view = (Widget) this.children
                            .elementAt(index);
                    if (view.visible) {
                        int[] elementClip = new int[]{view.bounds[0] + clip[0],
                                view.bounds[1] + clip[1], view.bounds[2], view.bounds[3]};

                        int[] intersection = new int[]{clip[0], clip[1],
                                clip[2], clip[3]};

                        Sprite.intersectRect(intersection, elementClip);

                        if (!Sprite.isEmptyRect(intersection)) {
                            g.setClip(intersection[0], intersection[1],
                                    intersection[2], intersection[3]);

                            view.paintAt(g, clip[0], clip[1]);
                        }
                    }
                }
                break;
        }
    }

    // Game Flow
    private void processState() {
        // Tick animated widgets
        for (int i = 0; i < this.animatedItems.size(); i++) {
            Widget view = (Widget) this.animatedItems
                    .elementAt(i);
            if (view != null) {
                view.update();
                // Any entry in animatedItems keeps a repaint requested on every frame until it is
                // removed.
                canvas.repaintNeeded = true;
            }
        }

        switch (this.state) {
            // States 0 and 1 stay where they are, calling choose(0) or choose(1) on each frame
            // until another method changes state.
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
                // While cards are still queued, startDealAnimation parks the machine in 0x12.
                // dealNextCard then counts one card off and returns to 3, so each card takes at
                // least one round trip through a callback.
                if (this.pendingDeals > 0) {
                    this.startDealAnimation();
                    break;
                }
                // Once the batch is dealt, game.state 5 leads to 0xb and any other value leads to
                // the insurance check in state 4.
                if (this.game.state == 5) {
                    this.state = 0xb;
                } else {
                    this.state = 4;
                }
                break;
            case 0x04: // Insurance
                // Cases 4 to 6 fall through, and each first sets state to its own number so the
                // byte is right wherever the chain stops. For example, with no insurance and
                // choose(6) false, state is left at 6 after choose(8).
                this.state = 4;
                if (this.game.choose(5)) {
                    canvas.playSound(canvas.SOUND_ALERT_WINDOW);
                    showSelectMessage("Insurance?",
                            canvas.colors[7], canvas.fonts[0]);
                    // Parks here until the Yes or No item (1015 or 1016) sets state 5, which
                    // continues the chain at choose(6).
                    this.state = 0x12;
                    break;
                }
            case 0x05:
                this.state = 5;
                if (this.game.choose(6)) {
                    this.state = 0x10;
                    break;
                }
            case 0x6:
                this.state = 6;
                if (this.game.choose(8)) {
                    this.state = 7;
                }
                break;
            case 0x07:
                // While choose(9) is false the Actions button is offered. Once it is true, this
                // case falls into case 8 in the same frame.
                if (!this.game.choose(9)) {
                    updateActions();
                    break;
                }
            case 0x08:
                // When choose(11) is true the machine loops back to 6; otherwise it continues to
                // 9.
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
                // Stays in 0xa while choose(13) is true and moves on to 11 when it turns false.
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
            // States 0xd, 0xe and 0xf form a loop. Each pass calls choose(17), waits for the
            // message to clear, reports roundOutcome through handleAction(18, ...) and returns to
            // 0xd, until choose(16) is true and the machine goes to 0x10.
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
                if (!this.hasPendingMessage()) {
                    this.game.handleAction(18, this.roundOutcome);
                    this.state = 0xd;
                }
                break;
            case 0x10:
                // After the message clears, choose(19) is called on every frame. This case never
                // changes state itself and falls into the idle cases.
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
        // Key 8 is the select key that action 1012 also sends. The insurance menu gets it first,
        // then the message panel. Because && binds tighter than ||, the panel takes it in phase 3
        // or when firstChoice and secondChoice are both -1.
        if (keyCode == 8) {
            if (this.betMenu.visible) {
                this.betMenu.handleKey(keyCode, keyState);
                return false;
            }

            if (this.messagePanel.visible
                    && (this.messagePanel.phase == 3 || this.messagePanel.firstChoice == -1
                    && this.messagePanel.secondChoice == -1)) {
                this.messagePanel.handleKey(keyCode, keyState);
                return false;
            }
        }

        if (keyCode == -6 || keyCode == -7) {
            // -6 presses the first visible left-button widget (Actions, then Start, then Deal) and
            // still falls through to the focused widget below. -7 runs the right button's
            // cancelValue and returns at once.
            if (keyCode == -6 && pressed) {
                if (this.actionsButton.visible) {
                    this.actionsButton.onAction(this.actionsButton.actionCode);
                } else if (this.startButton.visible) {
                    this.startButton.onAction(this.startButton.actionCode);
                } else if (this.dealButton.visible) {
                    this.dealButton.onAction(this.dealButton.actionCode);
                }
            } else if (keyCode == -7 && this.backLabel != null && pressed) {
                this.onAction(this.cancelValue);
                canvas.repaintNeeded = true;
                return true;
            }
        }

        // focusIndex indexes children, and this is why every widget takes children.size() as its index
        // just before it is added.
        if (this.focusIndex != -1) {
            Widget view = this.getItem(this.focusIndex);
            if (view.pressed && this.allowInput(pressed)) {
                view.handleKey(keyCode, keyState);
            }
        }

        return false;
    }

    // Activates/deactivates local widget
    public void onFocusChange(boolean startGame) {

        // Leaving (false) adds this session's counters to the saved statistics and pauses the
        // clock. Entering (true) shows and restarts the clock from game.timeLeft, but only in
        // variant 2.
        if (!startGame) {
            commitStatistics();
        }
        if (startGame) {
            this.clockView.onFocusChange(game.variant == 2);
            startClock(game.timeLeft);
        } else {
            this.clockView.onFocusChange(false);
            this.clockView.pauseCountdown();
        }
        // The slide timing is changed only when SaveManager.pauseAtEnd is off, the second
        // timing value is -1, and no Yes/No choice is pending.
        if (this.messagePanel.autoAdvance && this.messagePanel.visible) {
            int[] slideTiming = this.messagePanel.getTiming();
            if (!SaveManager.pauseAtEnd && slideTiming[1] == -1
                    && this.messagePanel.firstChoice == -1) {
                this.messagePanel.setTiming(slideTiming[0], 0,
                        slideTiming[2], slideTiming[3]);
            }
        }
    }

    // Save the statistics on leaving the table
    private void commitStatistics() {
        // Stats are added to rows 1 and 0 of ConcreteMIDlet.statistics and saved before resetCounters.
        // Resetting first would lose this session's counters.
        Player localPlayer = this.game.player;
        accumulateStats(localPlayer, 1);
        this.accumulateStats(localPlayer, 0);
        SaveManager.savePlayers();
        localPlayer.resetCounters();
    }

    // Keeping stats between games
    private void accumulateStats(Player player,
                                 int i) {
        // Each of the ten counters is added to row i rather than copied into it. A handCount of 3,
        // for example, raises that row's SLOT_HANDS by 3.
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_HANDS] += player.handCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_WINS] += player.winCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_STANDS] += player.standCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_HITS] += player.hitCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_BUSTS] += player.bustCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_DOUBLES] += player.doubleCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_INSURANCES] += player.insuranceCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_SPLITS] += player.splitCount;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_TOTAL_BET] += player.wagered;
        ConcreteMIDlet.statistics[i][ConcreteMIDlet.SLOT_TOTAL_WON] += player.totalPayout;
    }

    // Text wrapping for messages
    public static int[] wrapText(String message, int maxW, int maxH, Font font, Vector lines) {
        // Splits message into lines that fit maxW pixels and stores in lines the exclusive end
        // index of each line as an Integer. It returns {maxW, line count × font height}. Null,
        // empty or zero-sized input returns {0, 0} and leaves lines unchanged. For example,
        // "Bust!\nYou lose" in a wide box gives ends 6 and 14 and a height of two font heights.
        if (message != null && message.length() != 0 && maxW != 0 && maxH != 0) {
            int length = message.length();
            lines.removeAllElements();
            int totaleH = 0;

            for (int lineStart = 0; lineStart < length; totaleH += font.getHeight()) {
                int lineWidth = 0;
                int end = lineStart + 1;

                int breakWidth = 0;
                int breakPos = 0;
                int skipSpace = 0;
                int charWidth = 0;

                // end is one past the character being measured. A '\n' ends the line and stays at
                // its end, so the next line starts after it.
                while (end <= length
                        && message.charAt(end - 1) != '\n') {
                    charWidth = font.charWidth(message
                            .charAt(end - 1));
                    // On overflow the line breaks after the last space or '/', or before the
                    // current character if there was none. One space may overflow the width
                    // without causing a break, so a word that ends exactly at the edge is not
                    // pushed to the next line by the space that follows it.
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

                // When the text runs out, the while loop ends with end at length + 1, so it is
                // clamped.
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
        // The digit is appended to the bet as if typed: the increase is betAmount*10 + digit −
        // betAmount, capped by the room left under the table maximum and by chips, which already
        // exclude betAmount. Bet 2, digit 5, max 100 and 50 chips give an increase of 23 and a bet
        // of 25; with 10 chips the bet becomes 12.
        int limit = this.game.getBetLimits()[1];
        int chips = this.game.player.chips;
        int bet = Math.min(chips, Math.min(limit
                - this.betAmount, this.betAmount * 10 + digit - this.betAmount));
        if (bet > 0) {
            placeChips(this.betAmount + bet);
        }
    }

    public void onAction(int action) {
        RecordLogger.log("action: " + action);
        int[] limits = this.game.getBetLimits();
        int limit0 = limits[0];
        int limit1 = limits[1];
        int amount = 0;
        int bet = 0;
        switch (action) {
            case 0x02:
                if (this.playMenu.pendingState == -1
                        && this.playMenu.visible) {
                    showActionMenu();
                }
                break;
            case 0x11:
                handler.handleEvent(this,
                        null, (byte) 2, this.focusIndex, 17);
                canvas.repaintNeeded = true;
                break;
            case 1000: /* 1000 */
                canvas.playSound(canvas.SOUND_CHEERING);
                bet = this.game.player.chips;
                // Chip buttons add 100, 25, 5 or 1, but never past the table maximum or the chips
                // left, and nothing happens when that leaves 0. With a bet of 90, a maximum of 100
                // and 500 chips, the 25 chip adds only 10, making 100. In these cases bet holds
                // player.chips, not a bet.
                amount = Math.min(bet, Math.min(limit1
                        - this.betAmount, 100));
                if (amount > 0) {
                    placeChips(this.betAmount + amount);
                }
                break;
            case 1001: /* 1001 */
                canvas.playSound(canvas.SOUND_CHEERING);
                bet = this.game.player.chips;
                amount = Math.min(bet, Math.min(limit1
                        - this.betAmount, 25));
                if (amount > 0) {
                    placeChips(this.betAmount + amount);
                }
                break;
            case 1002: /* 1002 */
                canvas.playSound(canvas.SOUND_CHEERING);
                bet = this.game.player.chips;
                amount = Math.min(bet, Math.min(limit1
                        - this.betAmount, 5));
                if (amount > 0) {
                    placeChips(this.betAmount + amount);
                }
                break;
            case 1003: /* 1003 */
                canvas.playSound(canvas.SOUND_CHEERING);
                bet = this.game.player.chips;
                amount = Math.min(bet, Math.min(limit1
                        - this.betAmount, 1));
                if (amount > 0) {
                    placeChips(this.betAmount + amount);
                }
                break;
            case 0x03EC: /* 1004 */
                canvas.playSound(canvas.SOUND_CLEAR_BET);
                placeChips(0);
                break;
            case 0x03ED: /* 1005 */
                canvas.playSound(canvas.SOUND_GAME_BUTTONS);
                bet = this.game.player.chips;
                // canAfford checks only the table range. setBetAmount already took the chips, so
                // they are returned here and the amount is handed to handleAction(2, ...). The
                // chip label and bet controls are updated only when openingStake is positive.
                if (canAfford(this.betAmount)) {
                    this.game.player.chips += this.betAmount;
                    this.game.handleAction(2, this.betAmount);
                    this.betAmount = 0;
                    if (this.game.player.openingStake > 0) {
                        updateChipsLabel();
                        hideBetControls();
                    }
                } else {
                    int[] betLimits = this.game.getBetLimits();
                    int betMin = betLimits[0];
                    int betMax = betLimits[1];
                    amount = bet + this.betAmount;

                    // A bet under the minimum is raised to the minimum when chips plus the bet
                    // cover it; for example, min 10, bet 5 and 20 chips give a bet of 10, and Deal
                    // must then be pressed again. A bet at or above the minimum that still fails
                    // the range check is reported as out of limits.
                    if (this.betAmount < betMin) {

                        if (amount >= betMin) {
                            this.placeChips(betMin);
                        } else {
                            canvas.playSound(canvas.SOUND_ALERT_WINDOW);
                            this.showMessage("Not enough money to play",
                                    canvas.colors[7], canvas.fonts[0], 0x41, false);
                        }
                    } else {
                        canvas.playSound(canvas.SOUND_ALERT_WINDOW);
                        this.showMessage("Your bet is out of table betting limits!",
                                canvas.colors[7], canvas.fonts[0],
                                0x41, false);
                    }
                }

                break;
            case 0x03EE: /* 1006 */
                canvas.playSound(canvas.SOUND_GAME_BUTTONS);
                // The second argument selects the move: 1 Hit, 2 Stand, 3 Double, 4 Split,
                // following codes 1006 to 1009.
                this.game.handleAction(10, 1);
                refreshPlayerHand();
                closeActionMenu();
                break;
            case 0x03EF: /* 1007 */
                canvas.playSound(canvas.SOUND_GAME_BUTTONS);
                this.game.handleAction(10, 2);
                refreshPlayerHand();
                closeActionMenu();
                break;
            case 0x03F0: /* 1008 */
                canvas.playSound(canvas.SOUND_GAME_BUTTONS);
                // This must match the condition in updateActions. Once there is more than one
                // hand, Double is allowed only while SaveManager.doubleAfterSplit is set.
                if (this.game.player.hands.size() == 1 || SaveManager.doubleAfterSplit) {
                    this.game.handleAction(10, 3);
                    refreshPlayerHand();
                    closeActionMenu();
                }
                break;
            case 0x03F1: /* 1009 */
                canvas.playSound(canvas.SOUND_GAME_BUTTONS);
                this.game.handleAction(10, 4);
                closeActionMenu();
                break;
            case 0x03F2: /* 1010 */
                this.startButton.onFocusChange(false);
                this.game.startRound(true, this.game.variant);
                break;
            case 0x03F3: /* 1011 */
                handler.handleEvent(this,
                        null, (byte) 2, this.focusIndex, 26);
                canvas.repaintNeeded = true;
                break;
            case 0x03F4:
                // Code 1012 is the Continue/Select code given to the Actions button. It forwards
                // key 8 to the first visible widget among betMenu, messagePanel and playMenu,
                // checked in that order.
                if (this.betMenu.visible) {
                    this.betMenu.handleKey(8, 0);
                } else if (this.messagePanel.visible) {
                    this.messagePanel.handleKey(8, 0);
                } else if (this.playMenu.visible) {
                    this.playMenu.handleKey(8, 0);
                }
                break;
            case 0x03F5: /* 1013 */
                if (this.playMenu.pendingState == -1
                        && !this.playMenu.visible) {
                    this.showBackMenu();
                }
                break;
            case 0x03F6: /* 1014 */
                // Clears the pending message and restores the Actions label but leaves the button
                // hidden. In state 7, updateActions shows it again with fresh Double and Split
                // settings.
                this.messageTimer = 0;

                this.actionsButton.fieldText = "Actions";
                this.actionsButton.actionCode = 1013;
                this.actionsButton.onFocusChange(false);
                break;
            case 0x03F7: /* 1015 */
                // Insurance costs half the opening stake, rounded down, with a minimum of 1: a
                // stake of 25 gives 12 and a stake of 1 gives 1. The case then falls through into
                // 1016 to close the dialog.
                this.game.player.addInsuranceBet(Math.max(
                        this.game.player.openingStake / 2, 1));
                this.updateChipsLabel();
            case 0x03F8: /* 1016 */
                canvas.playSound(canvas.SOUND_SIMPLE_CLICK);
                this.messagePanel.onFocusChange(false);
                this.betMenu.requestClose();
                this.game.closeInsurance();
                // State 5 resumes processState at the choose(6) step after the insurance prompt.
                this.state = 5;
                this.actionsButton.onFocusChange(false);
                break;
            case 0x03F9: /* 1017 */
                // Stores the clock's remaining time in the game.
                this.game
                        .setTimeLeft(this.clockView.countdown);
                break;
            case 0x03FA: /* 1018 */
                // In game.state 1 the held betAmount is returned to chips before the time is set
                // to 0.
                if (this.game.state == 1) {
                    int chips = this.game.player.chips;
                    this.game.player.chips = (chips + this.betAmount);
                }
                this.game.setTimeLeft(0);
        }

    }

    // Can place that bet?
    public boolean canAfford(int bet) {
        // Checks only the game's bet range; the player's chips are not compared here.
        return this.game.isInBetRange(bet);
    }

    public void startPlayerTurn() {
        // Removes the animation that applySplit added, then resumes play at state 6.
        this.removeAnimated(this.playerHandView);
        this.game.choose(7);
        this.state = 6;
    }

    public void showBetControls() {
        this.betLabel.onFocusChange(true);
        this.dealButton.onFocusChange(true);
    }

    public void showMessage(String message, int color, Font font, int align,
                            boolean autoAdvance) {
        this.showMessageWithReset(message, color, font, align, autoAdvance,
                false);
    }

    public void showMessageWithReset(String message, int color, Font font,
                                     int align, boolean autoAdvance, boolean resetTable) {
        setMessageTiming(resetTable);
        this.messagePanel.showMessage(message, color, font, align,
                autoAdvance);
        // A messageTimer of 5 makes states 0xf and 0x10 wait. The Actions button becomes Continue
        // with code 1012, which passes key 8 to the message panel when no Yes/No menu is open.
        this.messageTimer = 5;
        this.actionsButton.fieldText = "Continue";
        this.actionsButton.actionCode = 1012;
        this.actionsButton.onFocusChange(true);
    }

    public void showMultiMessage(String message1, String message2,
                                 String message3, int color, Font font, int align, boolean autoAdvance,
                                 boolean resetTable) {
        setMessageTiming(resetTable);
        this.messagePanel.clearTexts();
        // Null or empty strings are skipped, so "Dealer has blackjack!" with "Insurance Win" and
        // "" adds two texts.
        if (message1 != null && message1.length() > 0) {
            this.messagePanel.addText(message1);
        }
        if (message2 != null && message2.length() > 0) {
            this.messagePanel.addText(message2);
        }
        if (message3 != null && message3.length() > 0) {
            this.messagePanel.addText(message3);
        }
        this.messagePanel.startSlide(color, font, align, autoAdvance);
        this.messageTimer = 5;
        this.actionsButton.fieldText = "Continue";
        this.actionsButton.actionCode = 1012;
        this.actionsButton.onFocusChange(true);
    }

    // Setup Widget to ask for "Yes or No" action (Insurance mostly)
    public void showSelectMessage(String message, int color, Font font) {
        setDialogTiming();
        this.messagePanel.showDialog(message, color, font);
        // Shows the Yes/No menu. Both Select (1012) and key 8 reach betMenu before the message
        // panel.
        this.betMenu.requestShow();
        this.actionsButton.fieldText = "Select";
        this.actionsButton.actionCode = 1012;
        this.actionsButton.onFocusChange(true);
    }

    // Sets the message box timing
    private void setMessageTiming(boolean resetTable) {
        int[] array = null;
        // The message slide timing depends on speed, and any speed other than 1, 2 or 4 uses
        // the default row. With resetTable set, the three-value row is used and the fourth
        // value passed on is -1.
        switch (SaveManager.speed) {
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

        if (resetTable) {
            array = new int[]{0, 1000, 0};
        }

        // The three-value resetTable row passes -1 as the fourth timing.
        this.messagePanel.setTiming(array[0], array[1], array[2],
                (array.length > 3) ? array[3] : -1);
    }

    private void setDialogTiming() {
        int min = -1;
        int max = -1;
        switch (SaveManager.speed) {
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

        // A Yes/No prompt uses this fixed timing whatever the speed.
        messagePanel.setTiming(0, -1, 0, -1);
    }

    // Starts the clock in variant 2
    public void startClock(int maxValue) {
        // Only variant 2 runs a countdown clock; other variants leave clockView untouched.
        switch (game.variant) {
            case 2:
                this.clockView.startCountdown(maxValue);
        }
    }

    // Refreshes timer, buttons and chip label
    public void refreshUi() {
        // Variant 3 shows a counter label in the clock's place.
        timerLabel.visible = (game.variant == 3);
        updateCountdown(game.getVariantCount());
        this.startButton.onFocusChange(false);
        updateChipsLabel();

        // Turns hint mode on for the current variant once resetRound has set that variant's
        // pending flag.
        switch (this.game.variant) {
            case 1:
                if (this.pendingBonusA) {
                    ConcreteMIDlet.setHintMode(true);
                }
                break;
            case 2:
                if (this.pendingBonusB) {
                    ConcreteMIDlet.setHintMode(true);
                }
                break;
            case 3:
                if (this.pendingBonusC) {
                    ConcreteMIDlet.setHintMode(true);
                }
                break;

            default:
                break;
        }

    }

    // Opens the action menu (Select | Back)
    public void showBackMenu() {
        this.actionsButton.fieldText = "Select";
        this.actionsButton.actionCode = 1012;
        // With "Back" and cancelValue 2, the right button closes the open play menu through
        // onAction(2).
        this.backLabel = "Back";
        this.cancelValue = 2;
        this.playMenu.requestShow();
    }

    // Menu in the game (ACTIONS | MENU)
    public void showActionMenu() {
        this.actionsButton.fieldText = "Actions";
        this.actionsButton.actionCode = 1013;
        this.backLabel = "Menu";
        this.cancelValue = 17;
        if (this.playMenu.visible) {
            this.playMenu.requestClose();
        }
    }

    // The shoe was reshuffled
    public boolean onReshuffle() {
        canvas.playSound(canvas.SOUND_CARDS_SHUFFLE);
        // Resets the shoe widget's flags and enters state 1, where processState calls choose(1) on
        // each frame.
        if (this.shoeView != null) {
            this.shoeView.ready = false;
            this.shoeView.finished = false;
            this.shoeView.invalidateBounds();
        }
        this.state = 1;
        return true;
    }

    // A card went to a hand; refresh the matching view
    public boolean onCardDealt(Player activePlayer,
                               Hand chosenHand, Card dealCard) {
        canvas.playSound(canvas.SOUND_DEAL_CARD);
        // Cards for game.player refresh playerHandView, and all other cards refresh
        // dealerHandView.
        if (activePlayer == game.player) {
            this.refreshPlayerHand();
        } else {
            this.refreshDealerHand();
        }

        return true;
    }

    public void scheduleDeal(int cards, int localDealDelay) {
        // Sets up a batch: state 3 then alternates with 0x12 once per card. A batch of 4 cards,
        // for example, cycles through startDealAnimation and dealNextCard four times before state
        // 3 moves on.
        pendingDeals = cards;
        state = 3;
        dealDelay = localDealDelay;
    }

    public boolean startDealAnimation() {
        // Parks in 0x12 so that state 3 does not start another card until dealNextCard is called.
        this.shoeView.startHold();
        this.state = 0x12;
        return true;
    }

    // And a new card is dealt
    public boolean dealNextCard() {
        if (pendingDeals > 0) {
            pendingDeals--;
        }
        this.state = 3;
        // Returns the game's result for dealing the card, passing on the batch's dealDelay.
        return this.game.handleAction(4, this.dealDelay);
    }

    // Blackjack outcomes
    public boolean showBlackjackResult(boolean dealerBlackjack,
                                       boolean playerBlackjack, Hand hand) {
        // Both blackjacks push; dealer blackjack alone loses, with an insurance line when
        // hand.insuranceBet is positive; player blackjack alone wins. With neither, nothing is
        // shown and true is still returned.
        if (dealerBlackjack && playerBlackjack) {
            canvas.playSound(canvas.SOUND_ALERT_WINDOW);
            this.showMessage("Push on Blackjack",
                    canvas.colors[7], canvas.fonts[0], 65,
                    SaveManager.pauseAtEnd);
        } else {
            if (dealerBlackjack) {
                canvas.playSound(canvas.SOUND_HAND_LOST);

                if (hand.insuranceBet > 0) {
                    this.showMultiMessage("Dealer has blackjack!",
                            "Insurance Win", "",
                            canvas.colors[7], canvas.fonts[0], 65,
                            SaveManager.pauseAtEnd, false);
                } else {
                    this.showMessageWithReset("Dealer has blackjack!\nYou lose",
                            canvas.colors[7], canvas.fonts[0], 65, SaveManager.pauseAtEnd, false);
                }
            } else {
                if (playerBlackjack) {
                    canvas.playSound(canvas.SOUND_HAND_WON);
                    this.showMessage("Blackjack!\nYou win",
                            canvas.colors[7], canvas.fonts[0], 65,
                            SaveManager.pauseAtEnd);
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
        // Redraws the player's hands and the chip total.
        this.refreshPlayerHand();
        this.updateChipsLabel();
        return true;
    }

    public boolean requestNextBet() {
        // State 8 makes the next processState call run choose(11).
        this.state = 8;
        return true;
    }

    // Bust! - You lose
    public boolean showBust(Hand hand) {
        canvas.playSound(canvas.SOUND_HAND_LOST);
        this.showMessage("Bust!\nYou lose", canvas.colors[7],
                canvas.fonts[0], 65, SaveManager.pauseAtEnd);
        return true;
    }

    public boolean onStatusChanged() {
        this.refreshDealerHand();
        return true;
    }

    public boolean showDealerBust(int dealerValue) {
        // Only a dealer total above 21 shows a message.
        if (dealerValue > 21) {
            canvas.playSound(canvas.SOUND_HAND_WON);
            this.showMessage("Dealer busts!\nYou win",
                    canvas.colors[7], canvas.fonts[0], 65,
                    SaveManager.pauseAtEnd);
        }
        return true;
    }

    // Outcome Screen
    public boolean showRoundOutcome(Hand chosenHand, byte outcome) {
        roundOutcome = outcome;
        this.refreshPlayerHand();
        // Outcome 3 shows a loss only for a hand that is not bust; a bust hand gets no message
        // here. Other outcome values are only stored, and the hand view is refreshed.
        switch (outcome) {
            case 1:
                canvas.playSound(canvas.SOUND_HAND_WON);
                showMessage("You win!", canvas.colors[7], canvas.fonts[0],
                        0x41, SaveManager.pauseAtEnd);
                break;
            case 2:
                canvas.playSound(canvas.SOUND_ALERT_WINDOW);
                showMessage("Push!", canvas.colors[7], canvas.fonts[0],
                        0x41, SaveManager.pauseAtEnd);
                break;
            case 3:
                if (!chosenHand.isBust()) {
                    canvas.playSound(canvas.SOUND_HAND_LOST);
                    this.showMessage("You lose!", canvas.colors[7],
                            canvas.fonts[0], 0x41,
                            SaveManager.pauseAtEnd);
                    break;
                }
                break;
        }

        return true;
    }

    public void applySplit(int index) {
        // Highlights the hand at index, animates the player view on every frame until
        // startPlayerTurn removes it, and parks in 0x12.
        this.playerHandView.setHoverIndex(index);
        this.addAnimated(this.playerHandView);
        this.state = 18;
    }

    public void placeChips(int action) {
        this.setBetAmount(action, false);
    }

    // Updates the bet and the bet label
    public void setBetAmount(int newValue, boolean forceSet) {
        if (forceSet) {
            this.betAmount = 0;
        } else {
            // Raising betAmount moves chips out of player.chips, and
            // lowering it gives the difference back, so placeChips(0) returns the whole bet. When
            // chips cannot cover the increase, the bet drops to 0.
            int oldValue = this.betAmount;
            this.betAmount = newValue;

            int delta = this.betAmount - oldValue;
            int chips = this.game.player.chips;
            // With a bet of 10, 90 chips and a new value of 25, delta is 15, leaving 75 chips and
            // openingStake 25. With only 5 chips, the same call sets betAmount to 0 and leaves
            // chips and openingStake as they were.
            if (chips >= delta) {
                this.game.player.chips = chips - delta;
                this.updateChipsLabel();
                this.game.player.openingStake = newValue;
            } else {
                this.betAmount = 0;
            }
        }

        String value = String.valueOf(this.betAmount);

        // The width passed to abbreviate leaves room for the "$" prefix.
        this.betLabel.fieldText = "$"
                + Widget.abbreviate(value,
                this.betLabel.bounds[2]
                        - this.betLabel.font.stringWidth("$$"),
                this.betLabel.font);
        this.betLabel.layoutText();
    }

    public void refreshDealerHand() {
        this.dealerHandView.invalidateBounds();
    }

    public void refreshPlayerHand() {
        this.playerHandView.invalidateBounds();
    }

    // Resets the table after a round
    public void resetRound(boolean resetTable) {
        this.dealerHandView.invalidateBounds();
        this.playerHandView.invalidateBounds();
        // With resetTable set, the table goes back to betting: state 0, menus and message closed,
        // statistics row 0 cleared and saved, and the clock and counter reset for the variant.
        if (resetTable) {
            this.updateChipsLabel();
            this.hideBetControls();
            this.closeActionMenu();
            this.messageTimer = 0;
            this.state = 0;
            ConcreteMIDlet.clearStatistics(0);
            SaveManager.savePlayers();
            this.clockView.onFocusChange(game.variant == 2);
            startClock(game.timeLeft);
            this.messagePanel.onFocusChange(false);
            this.timerLabel.visible = (game.variant == 3);
            updateCountdown(game.getVariantCount());
            this.playMenu.onFocusChange(false);
        } else {
            byte action = game.variant;
            // Without resetTable, reaching 5 on getVariantCount flags the bonus for variants 1 to
            // 3. setHintMode(false) then comes before refreshUi, which turns hint mode back on
            // because the flag is now set.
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
                ConcreteMIDlet.setHintMode(false);
            }
        }
        this.refreshUi();
    }

    /**
     * Chips at 0 give "Game Over!" with no rank. Positive chips are ranked in table 1 for variant
     * 2 and table 0 for variant 3. Only variants 2 and 3 pass the message and rank on to a result
     * screen; variant 1 ranks nothing and shows nothing here.
     */
    public void recordScore() {
        byte action = this.game.variant;
        Player player = this.game.player;
        int score = player.chips;
        String playerName = player.name;

        int rank = -1;
        String message = null;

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
                    canvas.playSound(canvas.SOUND_CHEERING);
                }
            }
        }

        switch (action) {
            case 2:
                ConcreteMIDlet.showTimeCrunchResult(true, message, rank);
                break;
            case 3:
                ConcreteMIDlet.showHandChallengeResult(true, message, rank);
                break;
            default:
                break;
        }

    }

    /**
     * Keeps highScores[mode] sorted from high to low with at most 5 entries, and keeps
     * highScoreNames[mode] in step with it. A score goes before the first smaller one, so a tie
     * ranks below the earlier score. Returns the index, or -1 when the score does not fit;
     * [500,400,300,200,100] with 350 inserts at 2 and drops 100.
     */
    private int insertScore(int mode, int score, String value) {
        int size = ConcreteMIDlet.highScores[mode].size();

        for (int i = 0; i < size; i++) {

            if (score > ((Integer) ConcreteMIDlet.highScores[mode]
                    .elementAt(i)).intValue()) {

                ConcreteMIDlet.highScores[mode].insertElementAt(new Integer(score),
                        i);

                ConcreteMIDlet.highScoreNames[mode].insertElementAt(value,
                        i);

                // After an insert the list holds size + 1 entries, so index size is the old last
                // entry.
                if (size >= 5) {
                    ConcreteMIDlet.highScores[mode]
                            .removeElementAt(size);

                    ConcreteMIDlet.highScoreNames[mode]
                            .removeElementAt(size);
                }

                return i;
            }
        }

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
            // A count of -1 records the score. Otherwise the label shows 30 − count, so a count of
            // 12 shows "18".
            if (count == -1) {
                this.recordScore();
            } else {
                String remaining = "" + (30 - count);
                this.timerLabel.fieldText = remaining;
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
        // Both assignments leave the machine parked in 0x12. Variant 1 shows the Start button with
        // a Game Over message, and variants 2 and 3 go to score recording and its result screen.
        this.state = 18;
        switch (this.game.variant) {
            case 1:
                this.startButton.onFocusChange(true);
                showMessage("Game Over!", canvas.colors[7], canvas.fonts[0],
                        65, SaveManager.pauseAtEnd);
                break;
            case 2:
            case 3:
                this.recordScore();
                break;
        }
        this.state = 0x12;
    }
}
