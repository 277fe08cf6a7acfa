/*
 * Drives three screens chosen by screenId: 6 is a scrolling content view with a Back key, 7 is the
 * New Game menu with three game buttons and a confirm dialog, and 8 is a high-score table with
 * Play Again and Statistics buttons plus an overlaid name-entry box. buildScreen creates each
 * screen's widgets and ends by calling layoutItems to place them; paintScreen, handleKey and
 * handleCommand then branch on the same screenId. Choices leave the screen through
 * listener.notify, with type 1 for game starts, Play Again and Statistics, and type 2 for the
 * right soft key. On screen 8, showScores must run after buildScreen to fill the rows, and
 * renameScore writes an edited name back to ConcreteMIDlet's lists and saves them.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameSelectScreen extends Screen {
    private byte[] buffer = null;
    private String[] optionNames = null;
    private String[] descriptions = null;
    /**
     * 0 while the New Game buttons take keys, 1 while the confirm dialog is up; screen 7's
     * handleKey branches on it.
     */
    private int subState;
    private WidgetView confirmDialog;
    private WidgetView blackjackButton;
    private WidgetView timeCrunchButton;
    private WidgetView handChallengeButton;
    /**
     * Index into ConcreteMIDlet.scoreValues and scoreNames for screen 8; it also picks the game
     * number Play Again sends (0 sends 3, 1 sends 2).
     */
    private int variant;
    private WidgetView highScoreTitle;
    /**
     * Five rows, each a name widget here and a value widget in scoreValues, so showScores can show
     * at most five stored scores.
     */
    private WidgetView[] scoreNames = new WidgetView[5];
    private WidgetView[] scoreValues = new WidgetView[5];
    private WidgetView playAgainButton;
    private WidgetView statisticsButton;
    /**
     * Name-entry box overlaid on screen 8; showScores prefills its text with the highlighted
     * score's name and handleKey hands the text to renameScore.
     */
    private Screen messageBox;
    /**
     * True while messageBox is overlaid; paintScreen, handleKey and getActiveDialog all check it.
     */
    public boolean messageShown;
    /**
     * Row of the newly highlighted score, or -1 when none; renameScore acts only when it is not
     * -1.
     */
    private int selectedIndex;
    private WidgetView noScoresLabel;
    /**
     * Name of the highlighted row, or "" when no row is highlighted, copied into messageBox by
     * showScores.
     */
    private String selectedName;

    public GameSelectScreen(byte screenId, int focusId) {
        super(screenId, focusId);
    }

    /**
     * The screenId argument is not passed on: this form always builds screen 8, and variant
     * chooses which score lists are shown.
     */
    public GameSelectScreen(byte screenId, int variant, int focusId) {
        this((byte) 8, focusId);
        this.variant = variant;
    }

    public void buildScreen() {
        switch (screenId) {
            case 6:
                // Screen 6 needs no widgets; it only sets up the right soft key as Back with
                // command 2.
                resetKeyState(false);
                rightCommandId = 2;
                rightLabel = "Back";
                break;

            case 7:
                resetKeyState(false);
                this.items = new Vector();
                this.labels = new Vector();
                this.actionValues = new Vector();
                this.choices = new Vector();
                this.extras = new Vector();
                // Button geometry comes from hitLayouts[0]: entries 1-2 and 3-4 give two source
                // positions, 5-6 the size and 10 the font index; all three buttons share the same
                // arrays.
                short[] hit = MainCanvas.hitLayouts[0];
                Font font = MainCanvas.fonts[hit[10]];
                int[] bounds0 = new int[]{hit[1], hit[2], hit[5], hit[6]};
                int[] bounds1 = new int[]{hit[3], hit[4], hit[5], hit[6]};
                this.blackjackButton = new WidgetView(this.imageId, bounds0, bounds1, "Aces Blackjack", font, this, this.items.size());
                // selectedIndex 1, 2 and 3 double as the game numbers sent to the listener when a
                // game is confirmed through the dialog.
                this.blackjackButton.selectedIndex = 1;
                this.blackjackButton.mode = 2;
                this.blackjackButton.actionId = MainCanvas.csLogoId;
                this.items.addElement(this.blackjackButton);
                this.registerItem(this.blackjackButton);
                // The first button starts with focus.
                this.focusItem(this.blackjackButton);
                this.timeCrunchButton = new WidgetView(this.imageId, bounds0, bounds1, "Aces Time Crunch", font, this, this.items.size());
                this.timeCrunchButton.selectedIndex = 2;
                this.timeCrunchButton.mode = 2;
                this.timeCrunchButton.actionId = MainCanvas.csLogoId;
                this.items.addElement(this.timeCrunchButton);
                this.registerItem(this.timeCrunchButton);
                this.handChallengeButton = new WidgetView(this.imageId, bounds0, bounds1, "Aces Hand Challenge", font, this, this.items.size());
                this.handChallengeButton.selectedIndex = 3;
                this.handChallengeButton.mode = 2;
                this.handChallengeButton.actionId = MainCanvas.csLogoId;
                this.items.addElement(this.handChallengeButton);
                this.registerItem(this.handChallengeButton);
                this.leftCommandId = 2;
                this.title = "New Game";
                this.labels.addElement("Select");
                this.actionValues.addElement(new Integer(0));
                // The dialog is added to items so paintItems draws it with the buttons; it starts
                // with setFocused(false) and handleKey switches it on when subState becomes 1.
                this.confirmDialog = new WidgetView((byte) 67, this, this.items.size());
                this.confirmDialog.addMessage("Starting a new game will erase the current game in progress.  Do you want to continue?");
                this.confirmDialog.setFocused(false);
                this.confirmDialog.setMessage("Starting a new game will erase the current game in progress.  Do you want to continue?", MainCanvas.palette[7], MainCanvas.fonts[0]);
                this.items.addElement(this.confirmDialog);
                // handleKey sets the last argument to 0 or 1 on keys 2 and 5, and confirming while
                // choice is 0 starts the game.
                this.confirmDialog.setChoiceStates((byte) 0, (byte) 1, (byte) -1, (byte) 0);
                this.subState = 0;
                this.layoutItems();
                break;

            case 8:
                // The message box must exist before layoutItems runs at the end of this case,
                // since layoutItems sets its position.
                this.messageBox = new Screen((byte) 11, 0);
                this.messageBox.text = "";
                this.messageBox.setVisible(true);
                this.messageBox.timeoutTicks = 10;
                this.messageBox.owner = this;
                this.messageShown = false;
                super.buildScreen();
                // Fresh vectors are made after the base build, so the lists start empty whatever
                // that build did.
                this.items = new Vector();
                this.labels = new Vector();
                this.actionValues = new Vector();
                this.choices = new Vector();
                this.extras = new Vector();
                this.title = "High Scores";
                font = MainCanvas.fonts[0];
                // Placeholder text; showScores later replaces the title and every row it shows.
                this.highScoreTitle = new WidgetView("x", font, this, this.items.size());
                this.highScoreTitle.alignment = 65;
                this.items.addElement(this.highScoreTitle);
                for (int i = 0; i < 5; i++) {
                    this.scoreNames[i] = new WidgetView("x", font, this, this.items.size());
                    this.items.addElement(this.scoreNames[i]);
                    this.scoreValues[i] = new WidgetView("x", font, this, this.items.size());
                    this.scoreValues[i].alignment = 24;
                    this.items.addElement(this.scoreValues[i]);
                }

                this.noScoresLabel = new WidgetView("No High Scores", font, this, this.items.size());
                this.noScoresLabel.alignment = 17;
                this.items.addElement(this.noScoresLabel);
                // The two lower buttons take their size and font from splitButtonLayouts[0], in
                // the same entry order as hitLayouts.
                hit = MainCanvas.splitButtonLayouts[0];
                font = MainCanvas.fonts[hit[10]];
                bounds0 = new int[]{hit[1], hit[2], hit[5], hit[6]};
                bounds1 = new int[]{hit[3], hit[4], hit[5], hit[6]};
                this.playAgainButton = new WidgetView(this.imageId, bounds0, bounds1, "Play Again", font, this, this.items.size());
                // 300 and 301 are the command numbers handleCommand matches for these two buttons.
                this.playAgainButton.selectedIndex = 300;
                this.playAgainButton.mode = 2;
                this.items.addElement(this.playAgainButton);
                this.registerItem(this.playAgainButton);
                this.statisticsButton = new WidgetView(this.imageId, bounds0, bounds1, "Statistics", font, this, this.items.size());
                this.statisticsButton.selectedIndex = 301;
                this.statisticsButton.mode = 2;
                this.items.addElement(this.statisticsButton);
                this.registerItem(this.statisticsButton);
                this.rightCommandId = 2;
                this.rightLabel = "Back";
                this.layoutItems();
        }

    }

    /**
     * Paints each active item clipped to the intersection of its own rectangle and the current
     * clip, then restores the clip.
     */
    private void paintItems(Graphics g) {
        int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        for (int i = 0; i < this.items.size(); ++i) {
            WidgetView item = (WidgetView) this.items.elementAt(i);
            if (item.active) {
                // Item bounds are relative, so they are shifted by the clip origin; a copy of the
                // clip is passed with this rectangle to clipTo and the item is painted only if the
                // result is not empty.
                int[] bounds = new int[]{item.bounds[0] + clip[0], item.bounds[1] + clip[1], item.bounds[2], item.bounds[3]};
                int[] local = new int[]{clip[0], clip[1], clip[2], clip[3]};
                clipTo(local, bounds);
                if (!isEmpty(local)) {
                    g.setClip(local[0], local[1], local[2], local[3]);
                    item.paint(g, clip[0], clip[1]);
                }
            }
        }
        // Restoring is needed because every painted item narrowed the clip to its own area.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public void paintScreen(Graphics g, int regionId, int x, int y, boolean active) {
        switch (screenId) {
            case 6:
                {
                    int titleOffset = 6;
                    if (this.hasLayoutFlag(1)) {
                        short[] description = this.layoutFor(1);
                        int start = this.layoutOffset(1);
                        // The background layer is drawn only when a background image id is set,
                        // that is, not negative.
                        if (this.bgImageId >= 0) {
                            this.drawLayer(g, x, y, description[start], description[start + 1], description[start + 2], description[start + 3], MainCanvas.getImage(this.bgImageId));
                        }
                    }

                    if (this.hasLayoutFlag(64)) {
                        short[] description = this.layoutFor(64);
                        int start = this.layoutOffset(64);
                        Font font = MainCanvas.fonts[description[start + 8]];
                        g.setColor(MainCanvas.palette[description[start + 7]]);
                        g.setFont(font);
                        // While an item has focus the right label reads Back; otherwise rightLabel
                        // is shown.
                        g.drawString(this.focusIndex >= 0 ? "Back" : this.rightLabel, this.labelArea.getWidth() + description[start + 4], this.labelArea.getBaseline() + description[start + 5], description[start + 6]);
                    }

                    if (this.hasLayoutFlag(32)) {
                        short[] description = this.layoutFor(32);
                        int start = this.layoutOffset(32);
                        this.drawLayer(g, description[start], description[start + 1], description[start + 2], description[start + 3], description[start + 4], description[start + 5], MainCanvas.getImage(this.imageId));
                        // Scroll-bar thumb: track length times scroll over total gives its
                        // position. Example with track 100, total 418, scroll 100: pos = 10000 /
                        // 418 = 23.
                        short total = this.layout[8];
                        int scroll = this.scrollOffset;
                        int height = 209;
                        int pos = description[start + 11] * scroll / total;
                        // The visible part is the 209-pixel window or whatever is left below the
                        // scroll position, if less.
                        int visible = Math.min(height, total - scroll);
                        int size = description[start + 11] * visible / total;
                        // Thumb size rounds up. Example with track 100, total 418, scroll 300:
                        // visible = 118, 11800 / 418 = 28 with a remainder, so size becomes 29.
                        if (description[start + 11] * visible % total != 0) {
                            ++size;
                        }

                        this.drawLayer(g, description[start + 6], description[start + 7] + pos, description[start + 8], description[start + 9] + pos, description[start + 10], size, MainCanvas.getImage(this.imageId));
                    }

                    // A header strip from image 5 is drawn at layout[9], layout[10] using the
                    // rectangle in layout[1..4]; the content strip is placed directly below it.
                    int[] viewport = new int[]{this.layout[1], this.layout[2], this.layout[3], this.layout[4]};
                    int ifaceTop = this.layout[9];
                    int ifaceLeft = this.layout[10];
                    this.drawLayer(g, ifaceTop, ifaceLeft, viewport[0], viewport[1], viewport[2], viewport[3], MainCanvas.getImage((byte) 5));
                    int canvasLeft = this.layout[9];
                    int canvasTop = ifaceLeft + viewport[3];
                    int[] canvasRect = new int[]{this.layout[5], this.layout[6], this.layout[7], this.layout[8]};
                    // Clip to a 209-pixel-high window, the same height scrollTo uses, then draw
                    // the content shifted up by scrollOffset.
                    g.setClip(canvasLeft, canvasTop, canvasRect[2], 209);
                    this.drawLayer(g, canvasLeft, canvasTop - this.scrollOffset, canvasRect[0], canvasRect[1], canvasRect[2], canvasRect[3], MainCanvas.getImage((byte) 5));
                    break;
                }

            case 7:
                // The whole 240 by 320 area is first covered with image 0.
                this.drawLayer(g, 0, 0, 0, 0, 240, 320, MainCanvas.getImage((byte) 0));
                if (this.title != null) {
                    // layout[6..10] hold the title's x, y, anchor, palette index and font index.
                    int i = 6;
                    g.setColor(MainCanvas.palette[this.layout[i + 3]]);
                    g.setFont(MainCanvas.fonts[this.layout[i + 4]]);
                    g.drawString(this.title, this.layout[i + 0], this.layout[i + 1], this.layout[i + 2]);
                }
                // Both soft keys get a backing piece from the background image before their label;
                // the labels are fixed text here, not labels or rightLabel.
                if (this.hasLayoutFlag(64)) {
                    short[] description = this.layoutFor(64);
                    int start = this.layoutOffset(64);
                    g.setColor(MainCanvas.palette[description[start + 7]]);
                    g.setFont(MainCanvas.fonts[description[start + 8]]);
                    this.drawLayer(g, description[start + 9], description[start + 10], description[start + 11], description[start + 12], description[start + 13], description[start + 14], MainCanvas.getImage(this.bgImageId));
                    g.drawString("Select", description[start + 1], this.labelArea.getBaseline() + description[start + 2], description[start + 3]);
                    this.drawLayer(g, description[start + 15], description[start + 16], description[start + 17], description[start + 18], description[start + 19], description[start + 20], MainCanvas.getImage(this.bgImageId));
                    g.drawString("Menu", this.labelArea.getWidth() + description[start + 4], this.labelArea.getBaseline() + description[start + 5], description[start + 6]);
                }
                this.paintItems(g);
                break;

            case 8:
                int titleOffset = 6;
                if (this.hasLayoutFlag(1)) {
                    short[] description = this.layoutFor(1);
                    int start = this.layoutOffset(1);
                    if (this.bgImageId >= 0) {
                        this.drawLayer(g, x, y, description[start], description[start + 1], description[start + 2], description[start + 3], MainCanvas.getImage(this.bgImageId));
                    }
                }

                if (this.hasLayoutFlag(64)) {
                    short[] description = this.layoutFor(64);
                    int start = this.layoutOffset(64);
                    Font font = MainCanvas.fonts[description[start + 8]];
                    g.setColor(MainCanvas.palette[description[start + 7]]);
                    g.setFont(font);
                    // The left label exists only after showScores added OK for a highlighted
                    // score.
                    if (this.labels.size() > 0) {
                        this.drawLayer(g, description[start + 9], description[start + 10], description[start + 11], description[start + 12], description[start + 13], description[start + 14], MainCanvas.getImage(this.bgImageId));
                        g.drawString((String) this.labels.elementAt(0), description[start + 1], this.labelArea.getBaseline() + description[start + 2], description[start + 3]);
                    }

                    g.drawString(this.focusIndex >= 0 ? "Back" : this.rightLabel, this.labelArea.getWidth() + description[start + 4], this.labelArea.getBaseline() + description[start + 5], description[start + 6]);
                }

                this.paintItems(g);
                // Drawn last so the name-entry box lies over the table and buttons.
                if (this.messageShown) {
                    this.messageBox.paintScreen(g, 0, this.messageBox.boxX, this.messageBox.boxY, true);
                }
        }

    }

    public boolean handleKey(int keyCode, boolean isKeyDown, int eventId, int x, int y) {
        switch (screenId) {
            case 6:
                {

                    // dialogLayouts[0][8] is the content length scrollTo works against; the span
                    // always starts at 0.
                    short[] description = MainCanvas.dialogLayouts[0];
                    int maxScroll = this.layout[10] + this.layout[4] - this.scrollOffset;
                    int minScroll = 0;
                    // The right soft key reports the Back command to the listener as soon as it
                    // goes down.
                    if (keyCode == -7 && this.rightLabel != null && isKeyDown) {
                        this.listener.notify(this, null, (byte) 2, this.focusedId, this.rightCommandId);
                        MainCanvas.needsRepaint = true;
                        return true;
                    }

                    // Key 1 takes scrollTo's upward branch, which only lowers scrollOffset, and
                    // key 6 the other branch; a key that moves nothing is left unhandled.
                    if (keyCode == 1 && this.isKeyConfirmed(isKeyDown)) {
                        if (this.scrollTo(minScroll, description[8], true)) {
                            MainCanvas.needsRepaint = true;
                            return true;
                        }
                    } else if (keyCode == 6 && this.isKeyConfirmed(isKeyDown) && this.scrollTo(minScroll, description[8], false)) {
                        MainCanvas.needsRepaint = true;
                        return true;
                    }

                    return false;
                }

            case 7:
                switch (this.subState) {
                    case 0:
                        // Keys 1 and 6 move focus only when choices holds entries.
                        if (keyCode == 1 && this.isKeyConfirmed(isKeyDown)) {
                            if (this.choices.size() > 0) {
                                this.selectNext();
                                MainCanvas.needsRepaint = true;
                                return true;
                            }
                        } else if (keyCode == 6 && this.isKeyConfirmed(isKeyDown)) {
                            if (this.choices.size() > 0) {
                                this.selectPrevious();
                                MainCanvas.needsRepaint = true;
                                return true;
                            }
                        } else if ((keyCode == 8 || keyCode == -6) && this.isKeyConfirmed(isKeyDown)) {
                            BlackjackGame game = ConcreteMIDlet.game;
                            int gameType = 0;
                            if (this.focusedId == this.blackjackButton.itemId) {
                                gameType = 1;
                            } else if (this.focusedId == this.handChallengeButton.itemId) {
                                gameType = 3;
                            } else if (this.focusedId == this.timeCrunchButton.itemId) {
                                gameType = 2;
                            }

                            // With game.state 0 the choice goes straight to the listener; any
                            // other state first shows the dialog warning that the current game
                            // will be erased.
                            if (game.state == 0) {
                                this.listener.notify(this, this.getActiveDialog(), (byte) 1, gameType, 0);
                                return true;
                            }

                            this.confirmDialog.setFocused(true);
                            this.subState = 1;
                            MainCanvas.needsRepaint = true;
                            return true;
                        } else if (keyCode == -7 && isKeyDown) {
                            this.listener.notify(this, this.getActiveDialog(), (byte) 2, this.focusedId, 2);
                        }

                        // Every key counts as handled in this state, including keys that matched
                        // nothing.
                        return true;

                    case 1:
                        // Keys 2 and 5 move the dialog highlight to choice 0 and 1 respectively.
                        if (keyCode == 2 && this.isKeyConfirmed(isKeyDown)) {
                            this.confirmDialog.setChoiceStates((byte) 0, (byte) 1, (byte) -1, (byte) 0);
                            MainCanvas.needsRepaint = true;
                            return true;
                        } else if (keyCode == 5 && this.isKeyConfirmed(isKeyDown)) {
                            this.confirmDialog.setChoiceStates((byte) 0, (byte) 1, (byte) -1, (byte) 1);
                            MainCanvas.needsRepaint = true;
                            return true;
                        } else if ((keyCode == 8 || keyCode == -6) && this.isKeyConfirmed(isKeyDown)) {
                            if (this.confirmDialog.choice == 0) {
                                // findItem returns the focused game button, whose selectedIndex 1
                                // to 3 is the game number.
                                WidgetView button = this.findItem(this.focusedId);
                                this.listener.notify(this, this.getActiveDialog(), (byte) 1, button.selectedIndex, 0);
                            } else {
                                this.confirmDialog.setFocused(false);
                                this.subState = 0;
                                MainCanvas.needsRepaint = true;
                            }

                            return true;
                        } else if (keyCode == -7 && this.isKeyConfirmed(isKeyDown)) {
                            this.confirmDialog.setFocused(false);
                            this.subState = 0;
                            MainCanvas.needsRepaint = true;
                            return true;
                        }

                        // All keys are consumed while the dialog is up.
                        return true;
                }
                return true;

            case 8:
                if (this.messageShown) {
                    // Any of the confirm or soft keys closes the box, stores the name and brings
                    // back the two buttons with focus on Play Again.
                    if ((keyCode == 8 || keyCode == -7 || keyCode == -6) && this.isKeyConfirmed(isKeyDown)) {
                        this.messageShown = false;
                        // renameScore keeps the old name when the box text is empty.
                        this.renameScore(this.messageBox.text);
                        this.playAgainButton.setFocused(true);
                        this.statisticsButton.setFocused(true);
                        this.focusItem(this.playAgainButton);
                        this.labels.removeAllElements();
                        this.actionValues.removeAllElements();
                        // After naming, the right key becomes Menu with command 17, which
                        // handleCommand sends on like Back.
                        this.rightCommandId = 17;
                        this.rightLabel = "Menu";
                        MainCanvas.needsRepaint = true;
                        return true;
                    }

                    // Other keys go to the base class while the box is open.
                    return super.handleKey(keyCode, isKeyDown, eventId, x, y);
                }

                if (keyCode == -7 && this.rightLabel != null && isKeyDown) {
                    this.handleCommand(this.rightCommandId);
                    MainCanvas.needsRepaint = true;
                    return true;
                }

                if (keyCode == 1 && this.isKeyConfirmed(isKeyDown)) {
                    if (this.choices.size() > 0) {
                        this.selectNext();
                        MainCanvas.needsRepaint = true;
                        return true;
                    }
                } else if (keyCode == 6 && this.isKeyConfirmed(isKeyDown)) {
                    if (this.choices.size() > 0) {
                        this.selectPrevious();
                        MainCanvas.needsRepaint = true;
                        return true;
                    }
                } else if ((keyCode == 8 || keyCode == -6) && this.isKeyConfirmed(isKeyDown)) {
                    // The focused button's selectedIndex, 300 or 301, is run as a command; the key
                    // is still reported unhandled.
                    WidgetView button = this.findItem(this.focusedId);
                    this.handleCommand(button.selectedIndex);
                }

                return false;
        }

        return false;
    }

    public void handleCommand(int commandId) {
        switch (screenId) {
            case 8:
                switch (commandId) {
                    case 300:
                        // Play Again sends game number 3 for variant 0 and 2 for variant 1, the
                        // numbers screen 7 uses for Hand Challenge and Time Crunch; other variants
                        // send nothing.
                        switch (this.variant) {
                            case 0:
                                this.listener.notify(this, (Screen) null, (byte) 1, 3, 0);
                                break;

                            case 1:
                                this.listener.notify(this, (Screen) null, (byte) 1, 2, 0);
                        }
                        break;

                    case 301:
                        this.listener.notify(this, null, (byte) 1, 0, 1);
                        break;

                    // Back (2) and Menu (17) both pass the current rightCommandId on to the
                    // listener.
                    case 2:
                    case 17:
                        this.listener.notify(this, (Screen) null, (byte) 2, 0, this.rightCommandId);
                        break;

                    default:
                        super.handleCommand(commandId);
                }
                break;

            default:
                super.handleCommand(commandId);
        }

    }

    public Screen getActiveDialog() {
        switch (screenId) {
            case 8:
                // Only screen 8 reports its own dialog, and only while the name-entry box is
                // shown.
                return this.messageShown ? this.messageBox : null;

            default:
                return super.getActiveDialog();
        }
    }

    public void layoutItems() {
        int[] rect;
        switch (screenId) {
            case 8:
                // Title row across the full 240-pixel width at y 40; names sit at x 20 and scores
                // at x 160, 75 by 22 each.
                this.highScoreTitle.setBounds(new int[]{0, 40, 240, 30});
                rect = new int[]{20, 75, 75, 22};
                int[] rect1 = new int[]{160, 75, 75, 22};

                // Rows step down by their 22-pixel height: y 75, 97, 119, 141 and 163.
                for (int i = 0; i < 5; ++i) {
                    this.scoreNames[i].setBounds(rect);
                    // A fresh copy is made before advancing, so the array handed to the previous
                    // row is never changed afterward.
                    rect = new int[]{rect[0], rect[1], rect[2], rect[3]};
                    rect[1] += rect[3] + 0;
                    this.scoreValues[i].setBounds(rect1);
                    rect1 = new int[]{rect1[0], rect1[1], rect1[2], rect1[3]};
                    rect1[1] += rect1[3] + 0;
                }

                this.noScoresLabel.setBounds(new int[]{0, 100, 240, 22});
                short[] hit = MainCanvas.splitButtonLayouts[0];
                this.playAgainButton.setBounds(new int[]{10, 185, hit[5], hit[6]});
                this.statisticsButton.setBounds(new int[]{10, 231, hit[5], hit[6]});
                // The name-entry box takes its position and height from this screen's layout
                // entries 1 to 3.
                this.messageBox.boxX = this.layout[1];
                this.messageBox.boxY = this.layout[2];
                this.messageBox.boxHeight = this.layout[3];
                break;

            case 7:
                short[] button = MainCanvas.hitLayouts[0];
                // Buttons are stacked 67 pixels apart at x 10; the confirm dialog covers them at
                // 32, 68.
                this.blackjackButton.setBounds(new int[]{10, 68, button[5], button[6]});
                this.timeCrunchButton.setBounds(new int[]{10, 135, button[5], button[6]});
                this.handChallengeButton.setBounds(new int[]{10, 202, button[5], button[6]});
                this.confirmDialog.setBounds(new int[]{32, 68, 172, 174});
        }

    }

    public void showScores(boolean canPlayAgain, String variantName, int highlightIndex) {
        this.highScoreTitle.text = variantName;
        this.highScoreTitle.refresh();
        this.selectedName = "";
        // The stored lists must hold at most five entries, the size of the row arrays.
        int scoreCount = ConcreteMIDlet.scoreValues[this.variant].size();
        WidgetView name;
        if (scoreCount > 0) {
            this.noScoresLabel.setFocused(false);

            for (int i = 0; i < scoreCount; ++i) {
                int score = (Integer) ConcreteMIDlet.scoreValues[this.variant].elementAt(i);
                String scoreName = (String) ConcreteMIDlet.scoreNames[this.variant].elementAt(i);
                // Example: a score of 1200 by ANN at index 0 shows as "1. ANN" and "$1200".
                String displayName = (i + 1) + ". " + scoreName;
                name = this.scoreNames[i];
                name.setFocused(true);
                name.text = displayName;
                name.refresh();
                // The highlighted row uses palette entry 4; all others use 7.
                name.textColor = MainCanvas.palette[i == highlightIndex ? 4 : 7];
                String displayScore = "$" + score;
                WidgetView value = this.scoreValues[i];
                value.setFocused(true);
                value.text = displayScore;
                value.refresh();
                value.textColor = MainCanvas.palette[i == highlightIndex ? 4 : 7];
                if (i == highlightIndex) {
                    this.selectedName = scoreName;
                }
            }
        } else {
            this.noScoresLabel.setFocused(true);
        }

        // Rows past the last stored score are switched off, so a shorter list leaves no stale rows
        // from an earlier call.
        for (int i = scoreCount; i < 5; ++i) {
            name = this.scoreNames[i];
            name.setFocused(false);
            WidgetView value = this.scoreValues[i];
            value.setFocused(false);
        }

        this.selectedIndex = highlightIndex;
        // Both buttons appear only when play can continue and no new score needs a name.
        this.playAgainButton.setFocused(canPlayAgain && highlightIndex == -1);
        this.statisticsButton.setFocused(canPlayAgain && highlightIndex == -1);
        if (canPlayAgain && highlightIndex == -1) {
            this.focusItem(this.playAgainButton);
        }

        this.labels.removeAllElements();
        this.actionValues.removeAllElements();
        // A highlighted row means a new entry to name: the right key becomes Clear with command 0
        // and the left key OK with action 5.
        if (this.selectedIndex != -1) {
            this.rightCommandId = 0;
            this.rightLabel = "Clear";
            this.labels.addElement("OK");
            this.actionValues.addElement(new Integer(5));
        } else {
            // Without a highlight the right key is Menu (17) after a game and Back (2) otherwise.
            this.rightCommandId = canPlayAgain ? (byte) 17 : (byte) 2;
            this.rightLabel = canPlayAgain ? "Menu" : "Back";
        }

        // Opening the box prefills it with the current name and runs the base build again.
        if (this.selectedIndex != -1) {
            this.messageBox.text = this.selectedName;
            this.messageShown = true;
            super.buildScreen();
        }

    }

    public void renameScore(String scoreName) {
        // Nothing changes unless a row is highlighted and the new name is not empty.
        if (this.selectedIndex != -1 && scoreName.length() != 0) {
            // The int addition happens before the string join, so index 2 with ANN gives "3. ANN".
            String displayName = this.selectedIndex + 1 + ". " + scoreName;
            WidgetView name = this.scoreNames[this.selectedIndex];
            name.text = displayName;
            name.refresh();
            // The stored name is replaced in place and the player lists are written out at once.
            ConcreteMIDlet.scoreNames[this.variant].setElementAt(scoreName, this.selectedIndex);
            SaveManager.savePlayers();
            MainCanvas.needsRepaint = true;
        }

    }

    // Moves the 209-pixel viewport by up to 40 pixels toward the given span; returns whether it moved.
    private boolean scrollTo(int start, int length, boolean upPriority) {
        // The viewport is 209 pixels high; delta is where the span starts relative to the viewport
        // top.
        int height = 209;
        int delta = start - this.scrollOffset;
        int newScroll = this.scrollOffset;
        if (upPriority) {
            // Moving up happens when the span starts above the view or ends inside its top third
            // (below 69). Example: start 0, length 500, scroll 291: max(251, 0, 0) = 251.
            if (delta < 0 || delta + length < height / 3) {
                newScroll = Math.max(Math.max(this.scrollOffset - 40, start + Math.min(height, length) - height), 0);
            }
        } else if (delta + length > height || delta > height * 2 / 3) {
            newScroll = Math.min(Math.min(this.scrollOffset + 40, start + Math.max(length, height) - height), Math.max(length - height, 0));
        }

        // The return value lets handleKey report the key as handled only when the view actually
        // moved.
        boolean scrolled = newScroll != this.scrollOffset;
        this.scrollOffset = newScroll;
        return scrolled;
    }
}
