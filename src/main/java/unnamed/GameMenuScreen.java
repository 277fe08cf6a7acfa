/*
 * Draws and drives three screens, chosen by type: a scrolling page of one image with a back key
 * (6), the game-mode list with its new-game confirmation box (7), and the high-score table for one
 * score slot with a name-entry popup (8). start builds each type's widgets and ends with
 * layoutItems, so it must run before paint, handleKey or updateScores. Key presses go through
 * handleKey. It either changes scroll, focus or the local state value and sets
 * GameCanvas.repaintNeeded, or hands the choice to the handler's handleEvent, with 1 for a
 * selection and 2 for back, directly or through onAction. Score rows are read from
 * ConcreteMIDlet.highScores and highScoreNames for the slot, and a renamed entry is written back
 * and saved through SaveManager.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameMenuScreen extends Sprite {
    /**
     * Screen types handled here. For any other type, start, paint and layoutItems do nothing and
     * handleKey returns false.
     */
    public static final byte MENU_LAYOUT = 6;
    public static final byte STRATEGY_LAYOUT = 7;
    public static final byte SCREEN_TYPE_HIGH_SCORES = 8;
    public static final int INDEX_PLAY_AGAIN = 300;
    public static final int INDEX_STATISTICS = 301;
    private byte[] saveData = null;
    private String[] menuLabels = null;
    private String[] menuHints = null;
    /**
     * Type 7 dialog state, which handleKey switches on: 0 while a mode is being chosen, 1 while
     * the new-game confirmation is open.
     */
    private int state;
    private Widget newGameConfirm;
    private Widget blackjackItem;
    private Widget timeCrunchItem;
    private Widget handChallengeItem;
    /**
     * Index into ConcreteMIDlet.highScores and highScoreNames. It also decides which mode Play
     * Again restarts in onAction, where only 0 and 1 send anything.
     */
    private int slot;
    private Widget scoreTitleItem;
    /**
     * One name widget and one value widget per table row, filled by updateScores and placed by
     * layoutItems.
     */
    private Widget[] scoreNameItems = new Widget[5];
    private Widget[] scoreValueItems = new Widget[5];
    private Widget playAgainItem;
    private Widget statisticsItem;
    private Sprite popup;
    /**
     * True while the name-entry popup is on top. paint then draws it over the table,
     * getFocusedChild reports it, and handleKey passes it the keys it does not handle itself.
     */
    public boolean popupVisible;
    /**
     * Row index of the newly entered score, or -1 when there is none; set by updateScores and read
     * by renameSelectedScore.
     */
    private int selectedRank;
    private Widget noScoresItem;
    /**
     * Current name at selectedRank, used to prefill the popup; stays empty when no row matches
     * newRank.
     */
    private String selectedName;

    public GameMenuScreen(byte type, int focus) {
        super(type, focus);
    }

    /**
     * Always builds a high-score screen: the type argument is not used, and slot picks which score
     * table is shown.
     */
    public GameMenuScreen(byte type, int slot, int focus) {
        this(SCREEN_TYPE_HIGH_SCORES, focus);
        this.slot = slot;
    }

    public void start() {
        switch (this.type) {
            case MENU_LAYOUT /*6*/:
                layout(false);
                // Cancel value 2 is what handleKey passes with event 2 when the back key is
                // pressed on this screen.
                this.cancelValue = 2;
                this.backLabel = "Back";
                return;
            case STRATEGY_LAYOUT /*7*/:
                layout(false);
                // The vectors are replaced rather than cleared, so widgets from any earlier start
                // are dropped.
                this.children = new Vector();
                this.options = new Vector();
                this.optionValues = new Vector();
                this.menuItems = new Vector();
                this.animatedItems = new Vector();
                short[] params = GameCanvas.strategyLayouts[0];
                Font font = GameCanvas.fonts[params[10]];
                // All three mode items share one highlight rectangle and one set of bounds from
                // entries 1 to 6 of strategyLayouts[0]; layoutItems then moves each to its own
                // row.
                int[] selRC = {params[1], params[2], params[5], params[6]};
                int[] bounds = {params[3], params[4], params[5], params[6]};
                this.blackjackItem = new Widget(this.highlightImage, selRC, bounds, "Aces Blackjack", font, this, this.children.size());
                // Action codes 1, 2 and 3 are the mode numbers sent to the handler. onAction's
                // Play Again reuses 3 and 2.
                this.blackjackItem.actionCode = 1;
                this.blackjackItem.mode = 2;
                this.blackjackItem.sound = GameCanvas.SOUND_GAME_BUTTONS;
                this.children.addElement(this.blackjackItem);
                addItem(this.blackjackItem);
                // The first mode starts focused.
                selectItem(this.blackjackItem);
                this.timeCrunchItem = new Widget(this.highlightImage, selRC, bounds, "Aces Time Crunch", font, this, this.children.size());
                this.timeCrunchItem.actionCode = 2;
                this.timeCrunchItem.mode = 2;
                this.timeCrunchItem.sound = GameCanvas.SOUND_GAME_BUTTONS;
                this.children.addElement(this.timeCrunchItem);
                addItem(this.timeCrunchItem);
                this.handChallengeItem = new Widget(this.highlightImage, selRC, bounds, "Aces Hand Challenge", font, this, this.children.size());
                this.handChallengeItem.actionCode = 3;
                this.handChallengeItem.mode = 2;
                this.handChallengeItem.sound = GameCanvas.SOUND_GAME_BUTTONS;
                this.children.addElement(this.handChallengeItem);
                addItem(this.handChallengeItem);
                this.flags = 2;
                this.text = "New Game";
                this.options.addElement("Select");
                this.optionValues.addElement(new Integer(0));
                // Confirmation box, created switched off with onFocusChange(false); handleKey
                // switches it on and moves to state 1 when a game is already in progress.
                this.newGameConfirm = new Widget((byte) 67, this, this.children.size());
                this.newGameConfirm.addText("Starting a new game will erase the current game in progress.  Do you want to continue on with a new game?");
                this.newGameConfirm.onFocusChange(false);
                this.newGameConfirm.setStaticText("Starting a new game will erase the current game in progress.  Do you want to continue on with a new game?", GameCanvas.colors[7], GameCanvas.fonts[0]);
                this.children.addElement(this.newGameConfirm);
                // The final argument is the one the left and right keys set to 0 or 1 in
                // handleKey, and choice 0 is the one that starts the new game.
                this.newGameConfirm.setChoices((byte) 0, (byte) 1, (byte) -1, (byte) 0);
                this.state = 0;
                layoutItems();
                return;
            case SCREEN_TYPE_HIGH_SCORES /*8*/:
                // The name-entry popup is kept out of children, so paintItems never draws it.
                // paint draws it separately on top, and getFocusedChild exposes it for key input.
                this.popup = new Sprite((byte) 11, 0);
                this.popup.fieldText = "";
                this.popup.layout(true);
                this.popup.maxLength = 10;
                this.popup.parent = this;
                this.popupVisible = false;
                // super.start runs before the vectors are replaced below, so anything it put in
                // these vectors is dropped.
                super.start();
                this.children = new Vector();
                this.options = new Vector();
                this.optionValues = new Vector();
                this.menuItems = new Vector();
                this.animatedItems = new Vector();
                this.text = "High Scores";
                Font font2 = GameCanvas.fonts[2];
                // The "x" text is a placeholder until updateScores sets the title; the name and
                // value rows start the same way.
                this.scoreTitleItem = new Widget("x", font2, (Sprite) this, this.children.size());
                this.scoreTitleItem.alignment = 65;
                this.children.addElement(this.scoreTitleItem);
                for (int i = 0; i < 5; i++) {
                    this.scoreNameItems[i] = new Widget("x", font2, (Sprite) this, this.children.size());
                    this.children.addElement(this.scoreNameItems[i]);
                    this.scoreValueItems[i] = new Widget("x", font2, (Sprite) this, this.children.size());
                    this.scoreValueItems[i].alignment = 24;
                    this.children.addElement(this.scoreValueItems[i]);
                }
                // Switched on by updateScores only when the slot has no records.
                this.noScoresItem = new Widget("No High Scores", font2, (Sprite) this, this.children.size());
                this.noScoresItem.alignment = 17;
                this.children.addElement(this.noScoresItem);
                // Both buttons take one size from handLayouts[0]; layoutItems places them at y 117
                // and 144.
                short[] params2 = GameCanvas.handLayouts[0];
                Font font3 = GameCanvas.fonts[params2[10]];
                int[] selRC2 = {params2[1], params2[2], params2[5], params2[6]};
                int[] params3 = {params2[3], params2[4], params2[5], params2[6]};
                this.playAgainItem = new Widget(this.highlightImage, selRC2, params3, "Play Again", font3, this, this.children.size());
                // Codes 300 and 301 are distinct from the cancel values 2 and 17 that onAction also
                // handles.
                this.playAgainItem.actionCode = INDEX_PLAY_AGAIN;
                this.playAgainItem.mode = 2;
                this.children.addElement(this.playAgainItem);
                addItem(this.playAgainItem);
                this.statisticsItem = new Widget(this.highlightImage, selRC2, params3, "Statistics", font3, this, this.children.size());
                this.statisticsItem.actionCode = INDEX_STATISTICS;
                this.statisticsItem.mode = 2;
                this.children.addElement(this.statisticsItem);
                addItem(this.statisticsItem);
                // Back sends cancel value 2 until updateScores chooses 2 or 17.
                this.cancelValue = 2;
                this.backLabel = "Back";
                layoutItems();
                return;
            default:
                return;
        }
    }

    private void paintItems(Graphics g) {
        // The clip in force on entry is saved, so each widget is painted inside it and the clip
        // can be restored afterwards.
        int[] clipRect = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        for (int i = 0; i < this.children.size(); i++) {
            Widget w = (Widget) this.children.elementAt(i);
            if (w.visible) {
                // A copy of the widget bounds is offset by the clip origin before being
                // intersected with the saved clip.
                int[] wb = {w.bounds[0] + clipRect[0], w.bounds[1] + clipRect[1], w.bounds[2], w.bounds[3]};
                int[] wr = {clipRect[0], clipRect[1], clipRect[2], clipRect[3]};
                Sprite.intersectRect(wr, wb);
                // Widgets wholly outside the clip are skipped, and the rest paint with the clip
                // narrowed to their own bounds. With clip (0,0,176,208) and bounds (18,59,140,30),
                // the new clip is (18,59,140,30).
                if (!Sprite.isEmptyRect(wr)) {
                    g.setClip(wr[0], wr[1], wr[2], wr[3]);
                    w.paintAt(g, clipRect[0], clipRect[1]);
                }
            }
        }
        // Restoring the saved clip keeps the last widget's narrowed clip from limiting later
        // drawing, such as the popup in paint.
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    /**
     * Each type paints its own frame; x and y are used only to place the type 6 and type 8
     * background image.
     */
    public void paint(Graphics g, int depth, int x, int y, boolean focused) {
        switch (this.type) {
            case MENU_LAYOUT /*6*/:
                int i = 0 + 6;
                if (hasAttribute(1)) {
                    short[] attrs = selectAttributes(1);
                    int o = attributeOffset(1);
                    if (this.imageIndex >= 0) {
                        drawImageClipped(g, x, y, attrs[o], attrs[o + 1], attrs[o + 2], attrs[o + 3], GameCanvas.loadImage(this.imageIndex));
                    }
                }
                if (hasAttribute(64)) {
                    short[] attrs2 = selectAttributes(64);
                    int o2 = attributeOffset(64);
                    Font font = GameCanvas.fonts[attrs2[o2 + 8]];
                    g.setColor(GameCanvas.colors[attrs2[o2 + 7]]);
                    g.setFont(font);
                    // The right soft key reads Back while an item is selected, otherwise
                    // backLabel, and it is offset from the canvas width and the game-area height.
                    g.drawString(this.selected >= 0 ? "Back" : this.backLabel, canvas.getWidth() + attrs2[o2 + 4], canvas.getGameAreaHeight() + attrs2[o2 + 5], attrs2[o2 + 6]);
                }
                if (hasAttribute(32)) {
                    short[] params = selectAttributes(32);
                    int sb = attributeOffset(32);
                    // Scrollbar track first, then the thumb, both cut from the highlight image.
                    drawImageClipped(g, params[sb], params[sb + 1], params[sb + 2], params[sb + 3], params[sb + 4], params[sb + 5], GameCanvas.loadImage(this.highlightImage));
                    // Scroll thumb position and height, proportional to the visible 108-pixel window
                    int top = (params[sb + 11] * this.scrollY) / this.layout[8];
                    // h is the part of the content still in view, at most 108. layout[8] is the
                    // full content height and the divisor here, so it must be non-zero.
                    int h = Math.min(108, this.layout[8] - this.scrollY);
                    int bar = (params[sb + 11] * h) / this.layout[8];
                    // Thumb height rounds up. With a 100-pixel track, content 216 and scrollY 54,
                    // top is 25, h is 108 and bar is exactly 50. Content 217 gives top 24 and
                    // 10800/217 = 49 with a remainder, so bar becomes 50.
                    if ((params[sb + 11] * h) % this.layout[8] != 0) {
                        bar++;
                    }
                    drawImageClipped(g, params[sb + 6], params[sb + 7] + top, params[sb + 8], params[sb + 9] + top, params[sb + 10], bar, GameCanvas.loadImage(this.highlightImage));
                }
                // The header strip, layout entries 1 to 4, is drawn unscrolled at layout[9],
                // layout[10].
                int[] wr = {this.layout[1], this.layout[2], this.layout[3], this.layout[4]};
                drawImageClipped(g, this.layout[9], this.layout[10], wr[0], wr[1], wr[2], wr[3], GameCanvas.loadImage((byte) 5));
                // The clip becomes the 108-pixel window under the header, and the body is drawn
                // shifted up by scrollY, so only the scrolled part shows.
                g.setClip(this.layout[9], this.layout[10] + wr[3], this.layout[7], 108);
                drawImageClipped(g, this.layout[9], (this.layout[10] - this.scrollY) + wr[3], this.layout[5], this.layout[6], this.layout[7], this.layout[8], GameCanvas.loadImage((byte) 5));
                return;
            case STRATEGY_LAYOUT /*7*/:
                // Full 176x208 background from image 0, then the title from layout entries 6 to
                // 10: x, y, anchor, color index and font index.
                drawImageClipped(g, 0, 0, 0, 0, 176, 208, GameCanvas.loadImage((byte) 0));
                if (this.text != null) {
                    int i2 = 0 + 6;
                    g.setColor(GameCanvas.colors[this.layout[i2 + 3]]);
                    g.setFont(GameCanvas.fonts[this.layout[i2 + 4]]);
                    g.drawString(this.text, this.layout[i2 + 0], this.layout[i2 + 1], this.layout[i2 + 2]);
                }
                // Soft-key icons with fixed labels, Select on the left and Menu on the right,
                // placed by attribute 64 entries like the type 6 label.
                if (hasAttribute(64)) {
                    short[] attrs3 = selectAttributes(64);
                    int o3 = attributeOffset(64);
                    g.setColor(GameCanvas.colors[attrs3[o3 + 7]]);
                    g.setFont(GameCanvas.fonts[attrs3[o3 + 8]]);
                    drawImageClipped(g, attrs3[o3 + 9], attrs3[o3 + 10], attrs3[o3 + 11], attrs3[o3 + 12], attrs3[o3 + 13], attrs3[o3 + 14], GameCanvas.loadImage(this.imageIndex));
                    g.drawString("Select", attrs3[o3 + 1], canvas.getGameAreaHeight() + attrs3[o3 + 2], attrs3[o3 + 3]);
                    drawImageClipped(g, attrs3[o3 + 15], attrs3[o3 + 16], attrs3[o3 + 17], attrs3[o3 + 18], attrs3[o3 + 19], attrs3[o3 + 20], GameCanvas.loadImage(this.imageIndex));
                    g.drawString("Menu", canvas.getWidth() + attrs3[o3 + 4], canvas.getGameAreaHeight() + attrs3[o3 + 5], attrs3[o3 + 6]);
                }
                paintItems(g);
                return;
            case SCREEN_TYPE_HIGH_SCORES /*8*/:
                int i3 = 0 + 6;
                if (hasAttribute(1)) {
                    short[] attrs4 = selectAttributes(1);
                    int o4 = attributeOffset(1);
                    if (this.imageIndex >= 0) {
                        drawImageClipped(g, x, y, attrs4[o4], attrs4[o4 + 1], attrs4[o4 + 2], attrs4[o4 + 3], GameCanvas.loadImage(this.imageIndex));
                    }
                }
                if (hasAttribute(64)) {
                    short[] attrs5 = selectAttributes(64);
                    int o5 = attributeOffset(64);
                    Font font2 = GameCanvas.fonts[attrs5[o5 + 8]];
                    g.setColor(GameCanvas.colors[attrs5[o5 + 7]]);
                    g.setFont(font2);
                    // The left soft key is drawn only when options has a first label.
                    if (this.options.size() > 0) {
                        drawImageClipped(g, attrs5[o5 + 9], attrs5[o5 + 10], attrs5[o5 + 11], attrs5[o5 + 12], attrs5[o5 + 13], attrs5[o5 + 14], GameCanvas.loadImage(this.imageIndex));
                        g.drawString((String) this.options.elementAt(0), attrs5[o5 + 1], canvas.getGameAreaHeight() + attrs5[o5 + 2], attrs5[o5 + 3]);
                    }
                    g.drawString(this.selected >= 0 ? "Back" : this.backLabel, canvas.getWidth() + attrs5[o5 + 4], canvas.getGameAreaHeight() + attrs5[o5 + 5], attrs5[o5 + 6]);
                }
                paintItems(g);
                // The popup is painted last so it covers the table, at the posX and posY that
                // layoutItems gave it.
                if (this.popupVisible) {
                    this.popup.paint(g, 0, this.popup.posX, this.popup.posY, true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns true when the key was used. Type 7 reports every key as used, and the other types
     * return false for keys they ignore.
     */
    public boolean handleKey(int key, boolean pressed, int param, int x, int y) {
        // Keys 1, 6, 2, 5 and 8 equal the MIDP Canvas game actions UP, DOWN, LEFT, RIGHT and FIRE.
        // Here -7 acts as back and -6 selects alongside 8.
        switch (this.type) {
            case MENU_LAYOUT /*6*/:
                // The scroll range is one block starting at offset 0, with the height in entry 8
                // of surrenderLayouts[0].
                short[] params = GameCanvas.surrenderLayouts[0];
                int y2 = (this.layout[10] + this.layout[4]) - this.scrollY;
                int top = 0;
                // Back acts only on a press and only while a back label is set.
                if (key == -7 && this.backLabel != null && pressed) {
                    this.handler.handleEvent(this, null, (byte) 2, this.focusIndex, this.cancelValue);
                    GameCanvas.repaintNeeded = true;
                    return true;
                } else if (key == 1 && allowInput(pressed)) {
                    // When adjustScroll reports no change, the key goes unused and nothing is
                    // repainted, as at either end of the range.
                    if (adjustScroll(top, params[8], true)) {
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                } else if (key == 6 && allowInput(pressed) && adjustScroll(top, params[8], false)) {
                    GameCanvas.repaintNeeded = true;
                    return true;
                }
                return false;
            case STRATEGY_LAYOUT /*7*/:
                switch (this.state) {
                    case 0:
                        if (key == 1 && allowInput(pressed)) {
                            if (this.menuItems.size() > 0) {
                                selectPrevious();
                                GameCanvas.repaintNeeded = true;
                                return true;
                            }
                        } else if (key == 6 && allowInput(pressed)) {
                            if (this.menuItems.size() > 0) {
                                selectNextItem();
                                GameCanvas.repaintNeeded = true;
                                return true;
                            }
                        } else if ((key == 8 || key == -6) && allowInput(pressed)) {
                            BlackjackGame game = ConcreteMIDlet.gameData;
                            // Focus is mapped back to a mode number by comparing it with each
                            // item's index; it stays 0 if none matches.
                            int index = 0;
                            if (this.focusIndex == this.blackjackItem.index) {
                                index = 1;
                            } else if (this.focusIndex == this.handChallengeItem.index) {
                                index = 3;
                            } else if (this.focusIndex == this.timeCrunchItem.index) {
                                index = 2;
                            }
                            // Ask for confirmation only when a game is already in progress
                            if (game.state == 0) {
                                this.handler.handleEvent(this, getFocusedChild(), (byte) 1, index, 0);
                                break;
                            } else {
                                // Otherwise the box opens, and later keys are handled by state 1
                                // until it is answered.
                                this.newGameConfirm.onFocusChange(true);
                                this.state = 1;
                                GameCanvas.repaintNeeded = true;
                                break;
                            }
                        } else if (key == -7 && pressed) {
                            // Back sends event 2 with code 2, the same value type 6 uses as its
                            // cancel value.
                            this.handler.handleEvent(this, getFocusedChild(), (byte) 2, this.focusIndex, 2);
                            break;
                        }
                        break;
                    case 1:
                        // Left selects choice 0 and right selects choice 1 on the confirmation
                        // box.
                        if (key == 2 && allowInput(pressed)) {
                            this.newGameConfirm.setChoices((byte) 0, (byte) 1, (byte) -1, (byte) 0);
                            GameCanvas.repaintNeeded = true;
                            break;
                        } else if (key == 5 && allowInput(pressed)) {
                            this.newGameConfirm.setChoices((byte) 0, (byte) 1, (byte) -1, (byte) 1);
                            GameCanvas.repaintNeeded = true;
                            break;
                        } else if ((key == 8 || key == -6) && allowInput(pressed)) {
                            // Any choice but 0 closes the box. Choice 0 sends the focused item's
                            // action code, the same 1, 2 or 3 that state 0 would have sent.
                            if (this.newGameConfirm.selectedChoice != 0) {
                                this.newGameConfirm.onFocusChange(false);
                                this.state = 0;
                                GameCanvas.repaintNeeded = true;
                                break;
                            } else {
                                this.handler.handleEvent(this, getFocusedChild(), (byte) 1, getItem(this.focusIndex).actionCode, 0);
                                break;
                            }
                        } else if (key == -7 && allowInput(pressed)) {
                            // Back closes the box without starting a game.
                            this.newGameConfirm.onFocusChange(false);
                            this.state = 0;
                            GameCanvas.repaintNeeded = true;
                            break;
                        }
                        break;
                }
                // Type 7 consumes every key, including unhandled ones.
                return true;
            case SCREEN_TYPE_HIGH_SCORES /*8*/:
                // While the popup is open, fire and both soft keys confirm the name. Other keys go
                // to the base handleKey, which reaches the popup through getFocusedChild.
                if (this.popupVisible) {
                    if ((key == 8 || key == -7 || key == -6) && allowInput(pressed)) {
                        this.popupVisible = false;
                        String newName = this.popup.fieldText;
                        // An empty entry keeps the stored name, as renameSelectedScore ignores it.
                        renameSelectedScore(newName);
                        // After naming, both buttons show and Play Again takes focus. Back becomes
                        // Menu with code 17, whatever full was in updateScores.
                        this.playAgainItem.onFocusChange(true);
                        this.statisticsItem.onFocusChange(true);
                        selectItem(this.playAgainItem);
                        this.options.removeAllElements();
                        this.optionValues.removeAllElements();
                        this.cancelValue = (byte) 17;
                        this.backLabel = "Menu";
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                    return super.handleKey(key, pressed, param, x, y);
                } else if (key == -7 && this.backLabel != null && pressed) {
                    // Back goes through onAction, which passes cancelValue on as event 2.
                    onAction(this.cancelValue);
                    GameCanvas.repaintNeeded = true;
                    return true;
                } else if (key == 1 && allowInput(pressed)) {
                    if (this.menuItems.size() > 0) {
                        selectPrevious();
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                } else if (key == 6 && allowInput(pressed)) {
                    if (this.menuItems.size() > 0) {
                        selectNextItem();
                        GameCanvas.repaintNeeded = true;
                        return true;
                    }
                } else if (key == 8 && allowInput(pressed)) {
                    // Fire runs the focused button's action code, 300 or 301, through onAction,
                    // yet the key still returns false.
                    onAction(getItem(this.focusIndex).actionCode);
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Only type 8 handles codes here. Every other type, and any unknown code, falls through to
     * Sprite.onAction.
     */
    public void onAction(int actionCode) {
        switch (this.type) {
            case SCREEN_TYPE_HIGH_SCORES /*8*/:
                switch (actionCode) {
                    case 2:
                    case 17:
                        // cancelValue is forwarded rather than the code received, so either back
                        // code sends whichever of 2 or 17 is current.
                        this.handler.handleEvent(this, null, (byte) 2, 0, this.cancelValue);
                        return;
                    case INDEX_PLAY_AGAIN /*300*/:
                        // Play Again sends a mode for this slot: slot 0 sends 3 and slot 1 sends
                        // 2, the action codes of the Hand Challenge and Time Crunch items. Other
                        // slots send nothing.
                        switch (this.slot) {
                            case 0:
                                this.handler.handleEvent(this, null, (byte) 1, 3, 0);
                                return;
                            case 1:
                                this.handler.handleEvent(this, null, (byte) 1, 2, 0);
                                return;
                            default:
                                return;
                        }
                    case INDEX_STATISTICS /*301*/:
                        // Statistics sends event 1 with index 0 and value 1, while the mode events
                        // send the mode as the index and 0 as the value.
                        this.handler.handleEvent(this, null, (byte) 1, 0, 1);
                        return;
                    default:
                        super.onAction(actionCode);
                        return;
                }
            default:
                super.onAction(actionCode);
                return;
        }
    }

    public Sprite getFocusedChild() {
        switch (this.type) {
            case SCREEN_TYPE_HIGH_SCORES /*8*/:
                // With the popup closed, this type reports no focused child.
                return this.popupVisible ? this.popup : null;
            default:
                return super.getFocusedChild();
        }
    }

    /**
     * Runs at the end of start, and needs the widgets and popup that start creates.
     */
    public void layoutItems() {
        switch (this.type) {
            case STRATEGY_LAYOUT /*7*/:
                short[] params = GameCanvas.strategyLayouts[0];
                // Mode rows sit 18 from the left at y 59, 96 and 134, with width and height from
                // strategyLayouts[0].
                this.blackjackItem.setBounds(new int[]{18, 59, params[5], params[6]});
                this.timeCrunchItem.setBounds(new int[]{18, 96, params[5], params[6]});
                this.handChallengeItem.setBounds(new int[]{18, 134, params[5], params[6]});
                this.newGameConfirm.setBounds(new int[]{24, 54, 128, 120});
                return;
            case SCREEN_TYPE_HIGH_SCORES /*8*/:
                this.scoreTitleItem.setBounds(new int[]{18, 28, 140, 30});
                int[] nameRect = {27, 63, 75, 12};
                int[] valueRect = {103, 63, 45, 12};
                // Rows step down by their 12-pixel height, so row i is at y 63 + 12*i and the
                // fifth row is at 111. Names span x 27 to 102 and values x 103 to 148.
                for (int i = 0; i < 5; i++) {
                    this.scoreNameItems[i].setBounds(nameRect);
                    // A new array is made before y is advanced, so the array just passed to
                    // setBounds is never changed afterwards.
                    nameRect = new int[]{nameRect[0], nameRect[1], nameRect[2], nameRect[3]};
                    int[] iArr = nameRect;
                    iArr[1] = iArr[1] + nameRect[3] + 0;
                    this.scoreValueItems[i].setBounds(valueRect);
                    valueRect = new int[]{valueRect[0], valueRect[1], valueRect[2], valueRect[3]};
                    int[] iArr2 = valueRect;
                    iArr2[1] = iArr2[1] + valueRect[3] + 0;
                }
                this.noScoresItem.setBounds(new int[]{18, 65, 140, 12});
                short[] params2 = GameCanvas.handLayouts[0];
                this.playAgainItem.setBounds(new int[]{29, 117, params2[5], params2[6]});
                this.statisticsItem.setBounds(new int[]{29, 144, params2[5], params2[6]});
                // The popup is placed from layout entries 1 to 3.
                this.popup.posX = this.layout[1];
                this.popup.posY = this.layout[2];
                this.popup.contentWidth = this.layout[3];
                return;
            default:
                return;
        }
    }

    /**
     * Fills the table for this slot. newRank is the row of a new score, or -1 when there is none,
     * and must be below the record count because renameSelectedScore indexes with it. full shows
     * the buttons when no name is pending and makes back read Menu with code 17; otherwise it
     * reads Back with code 2.
     */
    public void updateScores(boolean full, String scoreTitle, int newRank) {
        this.scoreTitleItem.fieldText = scoreTitle;
        this.scoreTitleItem.layoutText();
        this.selectedName = "";
        // highScores and highScoreNames for this slot must have matching lengths, and at most 5
        // entries, because rows are indexed by record position.
        int records = ConcreteMIDlet.highScores[this.slot].size();
        if (records > 0) {
            this.noScoresItem.onFocusChange(false);
            for (int i = 0; i < records; i++) {
                int value = ((Integer) ConcreteMIDlet.highScores[this.slot].elementAt(i)).intValue();
                String name = (String) ConcreteMIDlet.highScoreNames[this.slot].elementAt(i);
                // Row i shows rank i+1, so record 0 named ACE with value 500 reads "1. ACE" and
                // "$500".
                String str = new StringBuffer().append("").append(i + 1).append(". ").append(name).toString();
                this.scoreNameItems[i].onFocusChange(true);
                this.scoreNameItems[i].fieldText = str;
                this.scoreNameItems[i].layoutText();
                // The new score's row uses color 4, and every other row uses color 7.
                this.scoreNameItems[i].textColor = GameCanvas.colors[i == newRank ? (char) 4 : 7];
                String str2 = new StringBuffer().append("").append("$").append(value).toString();
                this.scoreValueItems[i].onFocusChange(true);
                this.scoreValueItems[i].fieldText = str2;
                this.scoreValueItems[i].layoutText();
                this.scoreValueItems[i].textColor = GameCanvas.colors[i == newRank ? (char) 4 : 7];
                if (i == newRank) {
                    this.selectedName = name;
                }
            }
        } else {
            this.noScoresItem.onFocusChange(true);
        }
        // Rows past the last record are switched off, so a shorter list leaves no old text behind.
        for (int i2 = records; i2 < 5; i2++) {
            this.scoreNameItems[i2].onFocusChange(false);
            this.scoreValueItems[i2].onFocusChange(false);
        }
        this.selectedRank = newRank;
        // The buttons show only when full is set and no name is pending. Otherwise they stay off
        // until the popup closes in handleKey.
        this.playAgainItem.onFocusChange(full && newRank == -1);
        this.statisticsItem.onFocusChange(full && newRank == -1);
        if (full && newRank == -1) {
            selectItem(this.playAgainItem);
        }
        this.options.removeAllElements();
        this.optionValues.removeAllElements();
        if (this.selectedRank != -1) {
        }
        // Cancel value 17 pairs with the "Menu" label and 2 with "Back". onAction passes either one
        // on to the handler unchanged.
        this.cancelValue = full ? (byte) 17 : 2;
        this.backLabel = full ? "Menu" : "Back";
        // A new high score opens the name entry popup
        if (this.selectedRank != -1) {
            // The popup opens holding the new entry's current name.
            this.popup.fieldText = this.selectedName;
            this.popupVisible = true;
            super.start();
        }
    }

    public void renameSelectedScore(String newName) {
        // Does nothing when there is no new row or the entry is empty, keeping the old name;
        // newName must not be null.
        if (this.selectedRank != -1 && newName.length() != 0) {
            // Rank 2 renamed BOB reads "3. BOB" on screen, while the stored name is just BOB.
            String name = new StringBuffer().append("").append(this.selectedRank + 1).append(". ").append(newName).toString();
            this.scoreNameItems[this.selectedRank].fieldText = name;
            this.scoreNameItems[this.selectedRank].layoutText();
            ConcreteMIDlet.highScoreNames[this.slot].setElementAt(newName, this.selectedRank);
            // The players' data is saved right after the Vector entry is replaced.
            SaveManager.savePlayers();
            GameCanvas.repaintNeeded = true;
        }
    }

    // Scrolls by up to 40 pixels within a 108-pixel view; returns whether the offset changed
    private boolean adjustScroll(int y, int size, boolean up) {
        // y is the block's top in content coordinates and size is its height; y2 is that top
        // relative to the view.
        int newScrollY = this.scrollY;
        int visible = 108;
        int y2 = y - this.scrollY;
        if (up) {
            // Up scrolls when the top is above the view or the bottom lies in the top third (36
            // pixels), and never below 0. From scrollY 40 with y 0 and size 300, y2 is -40, so the
            // result is max(max(0, 0), 0) = 0.
            if (y2 < 0 || y2 + size < visible / 3) {
                newScrollY = Math.max(Math.max(this.scrollY - 40, (y + Math.min(visible, size)) - visible), 0);
            }
        } else if (y2 + size > visible || y2 > (visible * 2) / 3) {
            newScrollY = Math.min(Math.min(this.scrollY + 40, (y + Math.max(size, visible)) - visible), Math.max(size - visible, 0));
        }
        boolean changed = newScrollY != this.scrollY;
        this.scrollY = newScrollY;
        return changed;
    }
}
