/*
 * Provides one Sprite subclass that acts as several on-screen controls, picking its behaviour by
 * the type byte in the switches of handleKey, paintAt, update, onFocusChange and onAction. Each
 * instance reports to a listener Sprite: it asks it to repaint rects through markDirty, joins or
 * leaves its animated set and item list, and passes action codes to its onAction. Timed types
 * (sliding message boxes, countdown, hold counter, bet strip, menu) advance in update and
 * invalidate their bounds so paintAt redraws them. Typed constructors chain to the basic one and
 * then fill only the fields their type uses. setBounds must run before painting or layout, because
 * nearly every path reads bounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Widget class supporting several UI widget kinds, selected by the type byte:
 * Label, Button, CardColumn, MessageBox, TimePanel, LoadingBar, BetSelector and Menu.
 */
public class Widget extends Sprite {
    
    /**
     * Read only by handleNavigation: mode 2 or 3 turns keys 1 and 6 into listener selection moves,
     * and mode 1 or 3 does the same for keys 2 and 5. The basic constructor sets 2 and the Button
     * constructor sets 1.
     */
    public byte mode; // 1=horizontal, 2=vertical, 3=both
    
    // Common widget properties
    public int alignment;
    /**
     * Receives every callback this widget makes. Only handleNavigation checks it for null; every
     * other path dereferences it directly.
     */
    private Sprite listener;
    /**
     * Changed only through moveFocus. A Button draws pressedRect while this is set, and
     * applyActive moves the listener's selection on when a pressed widget is hidden.
     */
    public boolean pressed;
    /**
     * Seeded from the basic constructor's visible argument, and set to true again by startSlide
     * and showDialog.
     */
    public boolean dirty;
    /**
     * Holds the array passed to setBounds by reference, not a copy, so startSlide and showDialog
     * resizing a type 62 box also change the caller's array.
     */
    public int[] bounds; // x, y, width, height
    
    // ========== Label and MessageBox fields ==========
    private static final String[] dialogOptions = new String[]{"Yes", "No", "Continue"};
    /**
     * Labels and Buttons get it in their constructors. Message boxes start with null until
     * showMessage, startSlide, showDialog or setStaticText assigns one, and layoutChoices calls
     * getHeight on it.
     */
    public Font font; // Shared between types
    public int textColor;
    /**
     * Negative means no frame image is drawn behind the label. setFrame assigns it.
     */
    private byte frameImage = -1;
    /**
     * Source rect within the frame image, copied to the label's top-left corner.
     */
    public int[] frameRect;
    /**
     * Wrapped-line cache for the label. layoutText refills it, and paintAt passes it to
     * drawWrappedText.
     */
    private Vector lines;
    /**
     * Message queue. Element 0 is the text on screen, and advanceText drops the head after each
     * slide-out until one text is left.
     */
    private Vector texts;
    private int titleColor;
    /**
     * A value of -1 marks an absent choice. When both firstChoice and secondChoice are set, the
     * box is a two-button dialog and keys toggle between them.
     */
    public byte firstChoice;
    public byte secondChoice;
    private byte thirdChoice;
    /**
     * The choice index drawn with colour 3 instead of colour 7.
     */
    public byte selectedChoice;
    /**
     * When set and only one text remains, holdTime becomes -1 so the last message holds until a
     * key ends it. It also enables the third box when no other choices exist.
     */
    public boolean autoAdvance;
    /**
     * Slide-in duration in ms, measured from phaseStart. -1 until setTiming is called.
     */
    private int fadeInTime;
    /**
     * Hold duration in ms. -1 keeps the box at rest with no time limit, and finishHold sets 0 to
     * end the hold at once.
     */
    private int holdTime;
    /**
     * Slide-out duration in ms. finishHold also uses it to rewind phaseStart.
     */
    private int fadeOutTime;
    /**
     * Stored by setTiming and handed back by getTiming.
     */
    private int finalOffset;
    /**
     * Time origin for all phase windows in update. Phase boundaries are its value plus the
     * cumulative durations.
     */
    private long phaseStart;
    /**
     * Vertical shift added in paintAt. -height means the box is fully above its rest position, and
     * 0 means it is at rest.
     */
    private int offsetY;
    /**
     * -1 idle, 1 starting, 2 sliding in, 3 holding, 4 sliding out, 5 finished (see update).
     */
    public byte phase;
    /**
     * Set by startSlide and cleared by advanceText.
     */
    public boolean animating;
    
    // ========== Button specific fields ==========
    private byte iconId = -1;
    /**
     * Source rect for the normal icon. It is also used while pressed if pressedRect is null.
     */
    private int[] iconRect;
    /**
     * Source rect drawn while the button is highlighted or pressed.
     */
    private int[] pressedRect;
    private boolean highlighted;
    /**
     * Code a button reports. onAction drops -1, but handleNavigation passes it to the listener
     * unfiltered.
     */
    public int actionCode;
    /**
     * Sound played by onAction before the code is forwarded.
     */
    public byte sound;
    
    // ========== Menu specific fields ==========
    private Vector labels;
    private Vector actionCodes;
    private Vector enabledFlags;
    /**
     * May be -1 when navigation finds no enabled item, so handleKey range-checks it before use.
     */
    private int selectedIndex;
    private Vector itemRects;
    /**
     * Cleared by any item change. ensureItemsShown relays out only while it is false.
     */
    private boolean listReady;
    /**
     * Set to 1 by requestShow and to 2 by requestClose. The next update consumes it and resets it
     * to -1.
     */
    public byte pendingState;
    
    // ========== TimePanel (ColonPanel) specific fields ==========
    public int countdown;
    /**
     * Time of the last whole-second step. update measures elapsed seconds from here.
     */
    private long tickTime;
    /**
     * Blinks: hidden right after each second step and shown again by the next update inside the
     * same second.
     */
    private boolean colonVisible;
    /**
     * True while the widget is outside the listener's animated set. pauseCountdown and
     * resumeCountdown test it so adds and removes stay paired.
     */
    private boolean paused;
    
    // ========== LoadingBar specific fields ==========
    private int holdCounter;
    private BlackjackGame game;
    /**
     * Starts as isCutCardReached and not isCutCardNext. Set again when a hold finishes for the
     * first time after the cut card.
     */
    public boolean ready;
    /**
     * Marks that the extra hold after the cut card has happened, so the next completed hold deals
     * instead of holding again.
     */
    public boolean finished;
    
    // ========== CardColumn specific fields ==========
    private Player player;
    /**
     * Hand index whose pile widens during a bounce. -1 means no bounce.
     */
    private int pendingIndex;
    /**
     * -1 when idle; 0 to 3 while bouncing, adding 8 px of width per step.
     */
    private int bounceStep;
    /**
     * Chooses where paintColumn puts the total badge: top-left when true, centred otherwise.
     */
    private boolean stacked;
    
    // ========== BetSelector specific fields ==========
    private boolean running;
    private boolean rising;
    /**
     * Slide percentage from 0 (hidden) to 100 (fully shown), clamped at both ends by update.
     */
    private int slideProgress;
    
    /**
     * Action codes for chip positions 0 to 4, read by getResultCode with focusIndex.
     */
    private static final int[] resultCodes = new int[]{
        1004,
        1000,
        1001,
        1002,
        1003
    };
    /**
     * Source rects in image 3 for the highlight drawn over the focused chip, one per focusIndex.
     */
    private static final int[][] chipRects = new int[][]{
        {0, 43, 30, 25},
        {32, 42, 31, 26},
        {65, 42, 31, 26},
        {98, 42, 31, 26},
        {131, 42, 31, 26}
    };
    /**
     * Destination offsets of each chip highlight, relative to bounds and shifted with the strip.
     */
    private static final int[][] chipOffsets = new int[][]{
        {0, 4},
        {32, 3},
        {65, 3},
        {98, 3},
        {131, 3}
    };
    /**
     * While true, focus keys are ignored, no highlight is drawn and getResultCode returns 1005. A
     * completed rise clears it.
     */
    private boolean suppressed;
    
    // ========== Label Constructor ==========
    public Widget(String text, Font font, Sprite listener, int index) {
        // Type 51 with dirty false. The text must be set here, before setBounds, because setBounds
        // wraps it at once.
        this((byte) 51, false, listener, index);
        this.fieldText = text;
        this.font = font;
        this.textColor = GameCanvas.colors[7];
        // Filled by layoutText when setBounds is called.
        this.lines = new Vector();
    }
    
    // ========== Typed Constructor ==========
    public Widget(byte mode, Sprite listener, int index) {
        // Chains with visible false, so dirty starts false, then fills only the fields the given
        // type uses.
        this(mode, false, listener, index);
        switch (mode) {
            case 62:
            case 67:
                this.titleColor = GameCanvas.colors[7];
                this.font = null;
                this.firstChoice = -1;
                this.secondChoice = -1;
                this.selectedChoice = -1;
                this.autoAdvance = false;
                // Initial shift of 1 px up or down. startSlide and showDialog overwrite it with
                // -height before any slide.
                this.offsetY = mode == 62 ? -1 : 1;
                // -1 timings stay in force until setTiming, so setTiming must come before a slide
                // starts.
                this.fadeInTime = -1;
                this.holdTime = -1;
                this.fadeOutTime = -1;
                this.phase = -1;
                this.texts = new Vector();
            // Fall through for Menu field init
            case 66:
                this.selectedIndex = 0;
                this.listReady = false;
                this.pendingState = -1;
                this.labels = new Vector();
                this.actionCodes = new Vector();
                this.enabledFlags = new Vector();
                this.itemRects = new Vector();
                break;
            case 63:
                // Starts paused so that resumeCountdown, which acts only when paused, adds the
                // widget to the animated set on the first startCountdown.
                this.countdown = -1;
                this.colonVisible = true;
                this.paused = true;
                break;
            case 65:
                this.running = false;
                this.rising = false;
                this.slideProgress = 0;
                break;
            default:
                break;
        }
    }
    
    // ========== LoadingBar Constructor ==========
    public Widget(BlackjackScreen listener, BlackjackGame game, int index) {
        // Type 64 falls into the typed constructor's default case, so only the fields below are
        // set.
        this((byte) 64, listener, index);
        this.game = game;
        this.holdCounter = -1;
        this.finished = false;
        this.ready = game.isCutCardReached() && !game.isCutCardNext();
        // visible is true from the base constructor, so this hides the bar and drops it from the
        // listener's animated and item lists.
        onFocusChange(false);
    }
    
    // ========== Button Constructor ==========
    public Widget(byte iconId, int[] iconRect, int[] pressedRect, String label, Font font, Sprite listener, int index) {
        // Button is type 54 with dirty true.
        this((byte) 54, true, listener, index);
        this.iconId = iconId;
        this.iconRect = iconRect;
        this.pressedRect = pressedRect;
        this.fieldText = label;
        this.font = font;
        this.highlighted = false;
        this.actionCode = -1;
        this.sound = GameCanvas.SOUND_GAME_BUTTONS;
        // Buttons answer keys 2 and 5 for selection movement, where other widgets use 1 and 6.
        this.mode = 1;
    }
    
    // ========== CardColumn Constructor ==========
    public Widget(Player player, int index, BlackjackScreen listener, boolean stacked, int childIndex) {
        // childIndex, not index, is what reaches Sprite. Bounce and pending state start idle.
        this((byte) 61, false, listener, childIndex);
        this.player = player;
        this.stacked = stacked;
        this.pendingIndex = -1;
        this.bounceStep = -1;
    }
    
    // ========== Widget Basic Constructor ==========
    public Widget(byte type, boolean visible, Sprite listener, int index) {
        // The type is passed to Sprite and also stored here.
        super(type, index);
        // Default alignment passed to drawWrappedText for labels. startSlide and showDialog
        // replace it for message boxes.
        this.alignment = 20;
        this.type = type;
        this.listener = listener;
        // Every widget starts visible whatever the argument; the argument only seeds dirty.
        this.visible = true;
        this.pressed = false;
        this.dirty = visible;
        this.mode = 2;
    }
    
    // ========== Common Methods ==========
    
    public void setBounds(int[] bounds) {
        // Keeps the caller's array. Labels rewrap immediately, so their text and font must already
        // be set.
        this.bounds = bounds;
        switch (this.type) {
            case 51:
                layoutText();
                break;
        }
    }
    
    /**
     * Types 61–65 and 67 keep their listener membership in step with visibility. Showing adds them
     * to the animated set; hiding removes them from both the animated set and the item list. Nothing
     * changes when visibility already matches.
     */
    public void onFocusChange(boolean focused) {
        switch (this.type) {
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 67:
                // Visibility is captured before applyActive changes it, so listener calls happen
                // only on a real show or hide transition.
                boolean showing = this.visible;
                applyActive(focused);
                if(focused) {
                    if(!showing) {
                        this.listener.addAnimated(this);
                    }
                } else if(showing) {
                    this.listener.removeAnimated(this);
                    this.listener.removeItem(this);
                }
                break;
            case 66:
                // Showing or hiding a menu drops any request still waiting for update.
                this.pendingState = -1;
                applyActive(focused);
                break;
            default:
                applyActive(focused);
                break;
        }
    }
    
    /**
     * Does nothing when visibility already matches. Otherwise it schedules a repaint, and hiding a
     * pressed widget asks the listener to select the next item so focus is not left on a hidden
     * widget.
     */
    private void applyActive(boolean active) {
        if(this.visible == active) return;
        
        this.visible = active;
        invalidateBounds();
        if(!active && this.pressed) {
            this.listener.selectNextItem();
        }
    }
    
    /**
     * Dispatches keys by type. Keys a type does not consume fall through to handleNavigation, so
     * the listener can still move selection.
     */
    public void handleKey(int key, int data) {
        switch (this.type) {
            case 62:
            case 67:
                boolean handled = false;
                
                // Two-choice dialogs react only while at rest in phase 3. Keys during a slide fall
                // through to navigation.
                if(this.firstChoice != -1 && this.secondChoice != -1 && this.phase == 3) {
                    switch (key) {
                        // Keys 2 and 5 both toggle between the two choices, and refreshChoices
                        // repaints just the choice boxes.
                        case 2:
                        case 5:
                            if(this.selectedChoice == this.firstChoice) {
                                this.selectedChoice = this.secondChoice;
                            } else {
                                this.selectedChoice = this.firstChoice;
                            }
                            refreshChoices();
                            handled = true;
                            break;
                        // Starts the slide-out first, then reports 1015 for the first choice and
                        // 1016 otherwise.
                        case 8:
                            finishHold();
                            
                            if(this.selectedChoice == this.firstChoice) {
                                this.listener.onAction(1015);
                            } else {
                                this.listener.onAction(1016);
                            }
                            handled = true;
                            break;
                    }
                } else if(this.thirdChoice != -1) {
                    switch (key) {
                        case 8:
                            // Ends the hold only if the box has not yet started sliding out.
                            if(this.phase <= 3) {
                                finishHold();
                            }
                            
                            if(this.phase == 5 && this.texts.size() == 1) {
                                this.listener.onAction(1014);
                            }
                            handled = true;
                            break;
                    }
                }
                
                // Unconsumed keys go to handleNavigation so the listener can still move selection
                // away from the box.
                if(!handled) {
                    handleNavigation(key);
                }
                break;
            case 65:
                // Key -101 with data 0 to 9 places a bet directly, whatever the focus or
                // suppressed state.
                if(key == -101 && data <= 9 && data >= 0) {
                    ((BlackjackScreen) this.listener).placeBet(data);
                } else if(this.focusIndex != -1 && !this.suppressed) {
                    switch (key) {
                        case 2:
                            if(this.focusIndex > 0) {
                                this.focusIndex--;
                            }
                            break;
                        case 5:
                            if(this.focusIndex < 4) {
                                this.focusIndex++;
                            }
                            break;
                        // Sends the code for the focused chip through onAction, which passes it to
                        // the listener.
                        case 8:
                            onAction(getResultCode());
                            break;
                    }
                }
                break;
            // Menu keys: 1 moves to the previous enabled item, 6 to the next, and 8 fires the
            // selected item's code.
            case 66:
                boolean shouldInvalidate = false;
                
                switch (key) {
                    case 1:
                        int prevIndex = prevEnabledIndex(this.selectedIndex);
                        if(prevIndex != this.selectedIndex) {
                            this.selectedIndex = prevIndex;
                            shouldInvalidate = true;
                        }
                        break;
                    case 6:
                        int nextIndex = nextEnabledIndex(this.selectedIndex);
                        if(nextIndex != this.selectedIndex) {
                            this.selectedIndex = nextIndex;
                            shouldInvalidate = true;
                        }
                        break;
                    case 8:
                        // Range check, because selectedIndex can be -1 when no item is enabled.
                        if(this.selectedIndex >= 0 && this.selectedIndex < this.actionCodes.size()) {
                            Integer code = (Integer) this.actionCodes.elementAt(this.selectedIndex);
                            onAction(code.intValue());
                        }
                        // Repaints after key 8 even if no code was sent.
                        shouldInvalidate = true;
                        break;
                    default:
                        handleNavigation(key);
                        break;
                }
                
                if(shouldInvalidate) {
                    invalidateBounds();
                }
                break;
            default:
                handleNavigation(key);
                break;
        }
    }
    
    /**
     * Turns direction keys into listener selection moves according to mode, and fires key 8 for
     * buttons.
     */
    private void handleNavigation(int key) {
        switch (key) {
            case 1:
                if((this.mode == 2 || this.mode == 3) && this.listener != null) {
                    this.listener.selectPrevious();
                }
                break;
            case 2:
                if((this.mode == 1 || this.mode == 3) && this.listener != null) {
                    this.listener.selectPrevious();
                }
                break;
            case 5:
                if((this.mode == 1 || this.mode == 3) && this.listener != null) {
                    this.listener.selectNextItem();
                }
                break;
            case 6:
                if((this.mode == 2 || this.mode == 3) && this.listener != null) {
                    this.listener.selectNextItem();
                }
                break;
            case 8:
                // Calls the listener directly with actionCode, so the sound and the -1 check in
                // onAction do not apply here.
                if(this.type == 54) {
                    this.listener.onAction(this.actionCode);
                }
                break;
        }
    }
    
    /**
     * Each type draws at its bounds shifted by offsetX and offsetY, except type 65, which uses
     * bounds alone.
     */
    public void paintAt(Graphics g, int offsetX, int offsetY) {
        switch (this.type) {
            case 51:
                int[] bounds = this.bounds;
                int ox = bounds[0] + offsetX;
                int oy = bounds[1] + offsetY;
                // An empty or null label draws nothing, not even its frame.
                if(this.fieldText != null && this.fieldText.length() > 0) {
                    if(this.frameImage >= 0) {
                        drawImageClipped(g, ox, oy, this.frameRect[0], this.frameRect[1],
                                         this.frameRect[2], this.frameRect[3],
                                         GameCanvas.loadImage(this.frameImage));
                    }
                    
                    int w = bounds[2];
                    int h = bounds[3];
                    g.setFont(this.font);
                    g.setColor(this.textColor);
                    drawWrappedText(g, this.fieldText, ox, oy, w, h, this.alignment, this.lines);
                }
                break;
                
            case 54:
                int[] bounds2 = this.bounds;
                int ox2 = offsetX + bounds2[0];
                int oy2 = offsetY + bounds2[1];
                
                boolean showPressed = this.highlighted || this.pressed;
                // The first layout row supplies the text offsets at indexes 7 and 8 and the colour
                // index at 9.
                short[] textOffsets = GameCanvas.strategyLayouts[0];
                
                int[] activeRect = showPressed && this.pressedRect != null ? this.pressedRect
                                         : this.iconRect;
                if(this.iconId >= 0 && activeRect != null) {
                    drawImageClipped(g, ox2, oy2, activeRect[0], activeRect[1],
                                     activeRect[2], activeRect[3],
                                     GameCanvas.loadImage(this.iconId));
                }
                
                if(this.fieldText != null && this.fieldText.length() > 0) {
                    g.setColor(GameCanvas.colors[textOffsets[9]]);
                    g.setFont(this.font);
                    // Centres horizontally with anchor 17 (TOP|HCENTER) and vertically by half the
                    // spare height; for example, height 30 with a 14 px font gives 8 plus the
                    // layout offset.
                    int tx = ox2 + bounds2[2] / 2;
                    g.drawString(this.fieldText, tx + textOffsets[7],
                                 oy2 + textOffsets[8] + (bounds2[3] - this.font.getHeight())
                                 / 2, 17);
                }
                break;
                
            case 61:
                int[] bounds3 = this.bounds;
                int colH = bounds3[3];
                int colY = offsetY + bounds3[1];
                // A player with no hands draws nothing.
                int slotCount = this.player.hands.size();
                
                if(slotCount <= 0) {
                    break;
                }
                
                // Both branches lay the piles out the same way; stacked only changes the badge
                // position inside paintColumn.
                if(this.stacked) {
                    Vector allRects = new Vector();
                    computeColumnWidths(bounds3[2] - 0, allRects);
                    
                    int totalWidth = 0;
                    int nRects = allRects.size();
                    for(int i = 0; i < nRects; i++) {
                        totalWidth += ((Integer) allRects.elementAt(i)).intValue() + 0;
                    }
                    
                    // Centres the piles in the widget; for example, width 160 with piles totalling
                    // 120 starts 20 px in.
                    int startX = offsetX + bounds3[0] + (bounds3[2] - totalWidth) / 2 + 0;
                    
                    // Walks hands from last to first while x grows, so the highest-index hand is
                    // leftmost.
                    for(int slot = slotCount - 1; slot >= 0; slot--) {
                        Hand p = (Hand) this.player.hands.elementAt(slot);
                        boolean showNum = false;
                        boolean dimmed = false;
                        
                        // With several hands, the current one is outlined and the rest are flagged
                        // as dimmed.
                        if(slotCount > 1) {
                            if(this.player.currentHand == slot) {
                                showNum = true;
                            } else {
                                dimmed = true;
                            }
                        }
                        
                        int slotW = ((Integer) allRects.elementAt(slot)).intValue();
                        int[] slotBounds = new int[]{
                        startX,
                                colY,
                                slotW,
                                colH
                                };
                        
                        // The last argument is true only for the dealer's column.
                        paintColumn(g, p, slotBounds, showNum, dimmed,
                                    this.player == this.player.game.dealer);
                        startX += slotW;
                    }
                } else {
                    Vector allRects2 = new Vector();
                    computeColumnWidths(bounds3[2], allRects2);
                    
                    int totalWidth2 = 0;
                    int nRects2 = allRects2.size();
                    for(int i = 0; i < nRects2; i++) {
                        totalWidth2 += ((Integer) allRects2.elementAt(i)).intValue();
                    }
                    
                    int startX2 = offsetX + bounds3[0] + (bounds3[2] - totalWidth2) / 2;
                    
                    for(int slot = slotCount - 1; slot >= 0; slot--) {
                        Hand p = (Hand) this.player.hands.elementAt(slot);
                        boolean showNum = false;
                        boolean dimmed = false;
                        
                        if(slotCount > 1) {
                            if(this.player.currentHand == slot) {
                                showNum = true;
                            } else {
                                dimmed = true;
                            }
                        }
                        
                        int slotW = ((Integer) allRects2.elementAt(slot)).intValue();
                        int[] slotBounds = new int[]{
                        startX2,
                                colY,
                                slotW,
                                colH
                                };
                        
                        paintColumn(g, p, slotBounds, showNum, dimmed,
                                    this.player == this.player.game.dealer);
                        startX2 += slotW;
                    }
                }
                break;
                
            case 62:
            case 67:
                int[] bounds4 = this.bounds;
                // Works on a copy so the padding and slide shifts below leave bounds untouched.
                int[] rect = new int[]{bounds4[0], bounds4[1], bounds4[2], bounds4[3]};
                
                rect[0] += offsetX;
                rect[1] += offsetY;
                // Vertical slide position from update, negative while the box is off the top.
                rect[1] += this.offsetY;
                if(this.type == 67) {
                    // Type 67 is drawn one pixel shorter than its bounds.
                    rect[3]--;
                }
                
                g.setColor(GameCanvas.colors[0]);
                g.fillRect(rect[0], rect[1], rect[2], rect[3]);
                
                g.setColor(GameCanvas.colors[7]);
                // The outline starts one pixel above the fill.
                g.drawRect(rect[0], rect[1] - 1, rect[2] - 1, rect[3]);
                
                boolean[] showArr = new boolean[3];
                showArr[0] = this.firstChoice != -1;
                showArr[1] = this.secondChoice != -1;
                // The third box appears only for the last auto-advancing message with neither of
                // the other choices set.
                showArr[2] = this.texts.size() == 1 && this.autoAdvance &&
                             this.firstChoice == -1 && this.secondChoice == -1;
                
                boolean[] finalShowArr = showArr;
                if(finalShowArr[0] || finalShowArr[1] || finalShowArr[2]) {
                    g.setFont(this.font);
                    int[][] choiceRects = layoutChoices();
                    
                    for(int i = 0; i < 3; i++) {
                        if(!finalShowArr[i]) {
                            continue;
                        }
                        
                        // layoutChoices returns rects relative to the box, so each is shifted to
                        // the box's drawn position, including the slide offset.
                        choiceRects[i][0] += rect[0];
                        choiceRects[i][1] += rect[1];
                        
                        // The selected choice gets colour 3; the others get colour 7.
                        int colorIndex = this.selectedChoice == i ? 3 : 7;
                        g.setColor(GameCanvas.colors[colorIndex]);
                        g.drawRect(choiceRects[i][0], choiceRects[i][1], choiceRects[i][2],
                                   choiceRects[i][3]);
                        drawWrappedText(g, dialogOptions[i], choiceRects[i][0],
                                        choiceRects[i][1], choiceRects[i][2], choiceRects[i][3],
                                        65, null);
                    }
                    
                    // Shrinks the text area by one choice row plus 6 px so wrapped text stays
                    // above the boxes. Every row has the same height, so row 0 stands for all.
                    rect[3] -= choiceRects[0][3] + 6;
                }
                
                if(!this.texts.isEmpty()) {
                    String currentText = (String) this.texts.elementAt(0);
                    // Insets the text by 6 px on every side.
                    rect[0] += 6;
                    rect[2] -= 12;
                    rect[1] += 6;
                    rect[3] -= 12;
                    
                    g.setColor(this.titleColor);
                    g.setFont(this.font);
                    Vector lines = new Vector();
                    // Rewraps the current text on every paint into a fresh vector.
                    BlackjackScreen.wrapText(currentText, rect[2], rect[3], this.font, lines);
                    drawWrappedText(g, currentText, rect[0], rect[1], rect[2], rect[3],
                                    this.alignment, lines);
                }
                break;
                
            case 63:
                int[] bounds5 = this.bounds;
                int x5 = offsetX + bounds5[0];
                int y5 = offsetY + bounds5[1];
                
                Font font3 = GameCanvas.fonts[2];
                g.setFont(font3);
                g.setColor(GameCanvas.colors[7]);
                
                // Splits seconds into zero-padded mm and ss; for example, 75 becomes "01", ":" and
                // "15".
                int secondsLeft = this.countdown;
                int mins = secondsLeft / 60;
                int secs = secondsLeft % 60;
                
                String timeStr1 = mins < 10 ? new StringBuffer().append("0").append(mins).toString()
                                  : Integer.toString(mins);
                String timeStr2 = secs < 10 ? new StringBuffer().append("0").append(secs).toString()
                                  : Integer.toString(secs);
                
                int colonWidth = font3.charWidth(':');
                int timeWidth1 = font3.stringWidth(timeStr1);
                
                // Anchor 20 is TOP|LEFT.
                g.drawString(timeStr1, x5, y5, 20);
                if(this.colonVisible) {
                    g.drawString(":", x5 + timeWidth1, y5, 20);
                }
                // Seconds sit after the colon's width even while the colon is hidden, so the
                // digits do not shift when it blinks.
                g.drawString(timeStr2, x5 + colonWidth + timeWidth1, y5, 20);
                break;
                
            case 64:
                int[] bounds6 = this.bounds;
                int x6 = offsetX + bounds6[0];
                int y6 = offsetY + bounds6[1];
                
                // The background comes from image 1. Every state image below is drawn over it, and
                // the frame at the end goes on top.
                int[] bgRect = new int[]{34, 35, 34, 41};
                drawImageClipped(g, x6, y6, bgRect[0], bgRect[1], bgRect[2],
                                 bgRect[3], GameCanvas.loadImage((byte) 1));
                
                short[] fillOffsets = new short[]{2, 14, 2, 5};
                
                // Before a hold starts with isCutCardNext true, the piece rests at y offset 22.
                if(this.game.isCutCardNext() && this.holdCounter == -1) {
                    short[] completeOffsets = new short[]{2, 22};
                    int[] completeRect = new int[]{102, 52, 32, 24};
                    drawImageClipped(g, x6 + completeOffsets[0], y6 + completeOffsets[1],
                                     completeRect[0], completeRect[1], completeRect[2],
                                     completeRect[3], GameCanvas.loadImage((byte) 1));
                } else if(!this.game.isCutCardNext() && !this.ready) {
                    // Otherwise the fill strip rises 2 px per share unit; for example, a share of
                    // 3 draws it at y offset 14 - 6 = 8. A negative share draws nothing.
                    int fillCount = this.game.proportionalShare(fillOffsets[3]);
                    if(fillCount >= 0) {
                        int[] fillRect = new int[]{70, 75, 30, 1};
                        drawImageClipped(g, x6 + fillOffsets[0], y6 + fillOffsets[1] - fillCount *
                                         fillOffsets[2], fillRect[0], fillRect[1], fillRect[2],
                                         fillRect[3], GameCanvas.loadImage((byte) 1));
                    }
                }
                
                // Once ready, a piece is drawn at y offset 47.
                if(this.ready) {
                    short[] readyOffsets = new short[]{2, 47};
                    int[] readyRect = new int[]{102, 52, 32, 24};
                    drawImageClipped(g, x6 + readyOffsets[0], y6 + readyOffsets[1], readyRect[0],
                                     readyRect[1], readyRect[2], readyRect[3],
                                     GameCanvas.loadImage((byte) 1));
                }
                
                // During a hold the image moves down 4 px per tick from y offset 32 and keeps its
                // x; for example, tick 2 draws at 40.
                if(this.holdCounter >= 0) {
                    short[] slideOffsets = new short[]{2, 32, 0, 4};
                    
                    // Uses the image 1 piece when isCutCardNext is true and not ready; otherwise
                    // it uses the image 2 pointer.
                    if(this.game.isCutCardNext() && !this.ready) {
                        int[] slideRect = new int[]{102, 52, 32, 24};
                        drawImageClipped(g, x6 + slideOffsets[0] + this.holdCounter *
                                         slideOffsets[2], y6 + slideOffsets[1] + this.holdCounter *
                                         slideOffsets[3], slideRect[0], slideRect[1], slideRect[2],
                                         slideRect[3], GameCanvas.loadImage((byte) 1));
                    } else {
                        int[] pointerRect = new int[]{85, 122, 30, 24};
                        drawImageClipped(g, x6 + slideOffsets[0] + this.holdCounter *
                                         slideOffsets[2], y6 + slideOffsets[1] + this.holdCounter *
                                         slideOffsets[3], pointerRect[0], pointerRect[1],
                                         pointerRect[2], pointerRect[3],
                                         GameCanvas.loadImage((byte) 2));
                    }
                }
                
                int[] frameRect = new int[]{68, 35, 34, 32};
                drawImageClipped(g, x6, y6, frameRect[0], frameRect[1], frameRect[2], frameRect[3],
                                 GameCanvas.loadImage((byte) 1));
                break;
                
            case 65:
                int[] strip = new int[]{0, 0, 172, 42};
                // The offset shrinks as slideProgress goes from 0 to 100; for example, 50 shifts the
                // 172 px strip 86 px left. When not running, the strip sits at its full position.
                int slideOffset = this.running ? strip[2] - strip[2] * this.slideProgress / 100 : 0;
                
                drawImageClipped(g, this.bounds[0] - slideOffset, this.bounds[1], strip[0], strip[1], strip[2],
                                 strip[3], GameCanvas.loadImage((byte) 3));
                
                int[] chipRect = null;
                int[] chipOffset = null;
                
                // The chip highlight shows only while focused and not suppressed. startFalling
                // clears focus, which removes it.
                if(!this.suppressed && this.focusIndex >= 0) {
                    chipRect = chipRects[this.focusIndex];
                    chipOffset = chipOffsets[this.focusIndex];
                }
                
                if(chipRect != null) {
                    // The highlight is shifted by the same slide offset as the strip so it moves
                    // with it.
                    drawImageClipped(g, this.bounds[0] + chipOffset[0] - slideOffset, this.bounds[1] +
                                     chipOffset[1], chipRect[0], chipRect[1], chipRect[2],
                                     chipRect[3], GameCanvas.loadImage((byte) 3));
                }
                break;
                
            case 66:
                // Only the position is needed; item sizes come from itemRects.
                int[] bounds7 = new int[]{this.bounds[0] + offsetX, this.bounds[1] + offsetY};
                int itemCount = this.labels.size();
                
                Vector tempLines = new Vector();
                
                // Disabled items are skipped. Their rects are placeholders of {0, 0, -1, -1}.
                for(int i = 0; i < itemCount; i++) {
                    if(!((Boolean) this.enabledFlags.elementAt(i)).booleanValue()) {
                        continue;
                    }
                    
                    int[] itemRect = (int[]) this.itemRects.elementAt(i);
                    int ix = itemRect[0] + bounds7[0];
                    int iy = itemRect[1] + bounds7[1];
                    String itemText = (String) this.labels.elementAt(i);
                    
                    // The selected item is filled with colour 10 and the others with colour 0.
                    if(this.selectedIndex == i) {
                        g.setColor(GameCanvas.colors[10]);
                    } else {
                        g.setColor(GameCanvas.colors[0]);
                    }
                    
                    // Fill and outline are 1 px smaller than the rect. layoutItems overlaps
                    // neighbours by 1 px, so they share a border line.
                    g.fillRect(ix, iy, itemRect[2] - 1, itemRect[3] - 1);
                    
                    g.setColor(GameCanvas.colors[7]);
                    g.drawRect(ix, iy, itemRect[2] - 1, itemRect[3] - 1);
                    
                    Font itemFont = GameCanvas.fonts[0];
                    g.setFont(itemFont);
                    
                    // Wraps each item into tempLines just before drawing it.
                    BlackjackScreen.wrapText(itemText, itemRect[2], itemRect[3], itemFont,
                                                 tempLines);
                    drawWrappedText(g, itemText, ix, iy, itemRect[2], itemRect[3],
                                    65, tempLines);
                }
                break;
        }
    }
    
    public void markDirty(int[] rect) {
        // Repaint requests always go through the listener.
        this.listener.markDirty(rect);
    }
    
    /**
     * Does nothing before setBounds. The rect is at 0,0 with the widget's size, in the widget's
     * own coordinates.
     */
    public void invalidateBounds() {
        if(this.bounds == null) {
            return;
        }
        
        markDirty(new int[]{
                      0, 0, this.bounds[2], this.bounds[3]
                  });
    }
    
    /**
     * Repaints only when the pressed state actually changes.
     */
    public void moveFocus(boolean newPressed, boolean forceInvalidate) {
        if(this.pressed == newPressed) {
            return;
        }
        
        this.pressed = newPressed;
        invalidateBounds();
    }
    
    /**
     * Only menus respond. They rebuild itemRects from the current labels and flags and mark the
     * layout current.
     */
    public void refreshItems() {
        switch (this.type) {
            case 66:
                layoutItems(this.itemRects);
                this.listReady = true;
                break;
        }
    }
    
    /**
     * Returns the text unchanged if it fits. Otherwise it divides by 1000 with suffix K, then M,
     * then B, stopping at the first result strictly narrower than maxWidth or after B. For
     * example, "2500000" becomes "2500K", then "2M" if still too wide. The division truncates, and
     * text that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public static String abbreviate(String num, int maxWidth, Font font) {
        if(font.stringWidth(num) <= maxWidth) {
            return num;
        }
        
        char[] suffixes = new char[]{
            'K', 'M', 'B'
        };
        int value = Integer.valueOf(num).intValue();
        
        for(int i = 0; i < 3; i++) {
            value /= 1000;
            num = new StringBuffer().append(Integer.toString(value)).append(
                      suffixes[i]).toString();
            if(font.stringWidth(num) < maxWidth) {
                break;
            }
        }
        
        return num;
    }
    
    /**
     * Buttons play their sound and forward any code but -1. BetSelector and Menu forward every
     * code, and other types ignore the call.
     */
    public void onAction(int code) {
        switch (this.type) {
            case 54:
                if(code != -1) {
                    GameCanvas.playSound(this.sound);
                    this.listener.onAction(code);
                }
                break;
            case 65:
                this.listener.onAction(code);
                break;
            case 66:
                this.listener.onAction(code);
                break;
        }
    }
    
    /**
     * Needs bounds, font and fieldText to be set. The wrap limits are the label's width and
     * height.
     */
    public void layoutText() {
        int[] bounds = this.bounds;
        int maxH = bounds[3];
        int maxW = bounds[2];
        BlackjackScreen.wrapText(this.fieldText, maxW, maxH, this.font, this.lines);
    }
    
    /**
     * Only a change of rect counts: an equal rect returns early without comparing the image index.
     */
    public void setFrame(byte imageIndex, int[] frameRect) {
        if(rectsEqual(frameRect, this.frameRect)) {
            return;
        }
        
        this.frameImage = imageIndex;
        this.frameRect = frameRect;
        invalidateBounds();
    }
    
    /**
     * Advances each timed type by one tick. Slides and the countdown use wall-clock time, while
     * bounce, hold and strip progress count calls.
     */
    public void update() {
        switch (this.type) {
            case 61:
                // Bounce started by setHoverIndex. Three ticks widen the hovered pile by 8 px each
                // (see computeColumnWidths), and the fourth resets the width and calls
                // startPlayerTurn.
                if(this.pendingIndex != -1) {
                    // With a bounce running, steps 0 to 2 each grow by one and repaint. At step 3
                    // the bounce ends and the player's turn starts.
                    if(this.bounceStep != -1) {
                        if(this.bounceStep < 3) {
                            this.bounceStep++;
                            invalidateBounds();
                        } else {
                            this.bounceStep = -1;
                            ((BlackjackScreen) this.listener).startPlayerTurn();
                        }
                    }
                } else {
                    // Without a target hand no bounce can run.
                    this.bounceStep = -1;
                }
                break;
                
            case 62:
            case 67:
                long now = System.currentTimeMillis();
                int[] bounds = this.bounds;
                long elapsed = now - this.phaseStart;
                int baseOffset = 0;
                int oldOffset = this.offsetY;
                
                // Phase 1 becomes phase 2 at once, so the slide-in starts within this same call.
                if(this.phase == 1) {
                    this.phase = 2;
                }
                
                if(this.phase == 2) {
                    // Slides from -height to 0; for example, height 111 with fadeInTime 300 and
                    // 150 ms elapsed gives -111 + 55 = -56.
                    if(elapsed >= baseOffset && elapsed < baseOffset + this.fadeInTime) {
                        int startOffset = -bounds[3];
                        this.offsetY = (int) (startOffset + -startOffset *
                                              (elapsed - baseOffset) / this.fadeInTime);
                    } else {
                        // Once past the slide-in window, the box enters phase 3, and the block
                        // below handles it in this same call.
                        this.phase = 3;
                    }
                }
                
                // baseOffset now marks the end of the slide-in; each later phase window starts
                // where the previous one ends.
                baseOffset += this.fadeInTime;
                
                if(this.phase == 3) {
                    if(this.holdTime != -1) {
                        if(elapsed >= baseOffset && elapsed < baseOffset + this.holdTime) {
                            this.offsetY = 0;
                        } else {
                            this.phase = 4;
                        }
                    } else {
                        this.offsetY = 0;
                    }
                }

                baseOffset += this.holdTime;
                
                if(this.phase == 4) {
                    if(elapsed >= baseOffset && elapsed < baseOffset + this.fadeOutTime) {
                        // Slides up from 0 towards -height; for example, height 111 with
                        // fadeOutTime 300 and 150 ms into the window gives -55.
                        this.offsetY = (int) (-bounds[3] * (elapsed - baseOffset) / this.fadeOutTime);
                    } else {
                        this.phase = 5;
                        this.offsetY = -bounds[3];
                    }
                }
                
                baseOffset += this.fadeOutTime;
                
                // Phase 5 turns into -1 within the same call, so the end-of-slide handling below
                // runs at once.
                if(this.phase == 5) {
                    this.phase = -1;
                }
                
                // After a slide-out, any queued text slides in next. The last text instead reports
                // 1014 (when no choices are set) and hides the box.
                if(this.phase == -1) {
                    if(this.texts.size() != 1) {
                        advanceText();
                    } else {
                        if(this.firstChoice == -1 && this.secondChoice == -1) {
                            this.listener.onAction(1014);
                        }
                        onFocusChange(false);
                    }
                } else if(this.offsetY != oldOffset) {
                    invalidateBounds();
                }
                break;
                
            case 63:
                long tickNow = System.currentTimeMillis();
                // Counts whole seconds since the last step.
                int elapsedSecs = (int) ((tickNow - this.tickTime) / 1000L);
                
                // Within the same second the colon is only shown again.
                if(elapsedSecs == 0) {
                    if(!this.colonVisible) {
                        this.colonVisible = true;
                        invalidateBounds();
                    }
                } else {
                    BlackjackScreen gameScreen = (BlackjackScreen) this.listener;
                    // Subtracts every whole second that passed, so a late update catches up.
                    // Resetting tickTime below drops the fractional remainder.
                    this.countdown -= elapsedSecs;
                    
                    // Plays a sound on each step during the last ten seconds.
                    if(this.countdown > 0 && this.countdown <= 10) {
                        GameCanvas.playSound(GameCanvas.SOUND_BETTING_CHIPS);
                    }
                    
                    // At zero it clamps, pauses (leaving the animated set), hides and reports
                    // 1018.
                    if(this.countdown <= 0) {
                        this.countdown = 0;
                        pauseCountdown();
                        onFocusChange(false);
                        gameScreen.removeAnimated(this);
                        gameScreen.onAction(1018);
                    } else {
                        // Each surviving step restarts the second, hides the colon for the blink
                        // and reports 1017.
                        this.tickTime = tickNow;
                        this.colonVisible = false;
                        invalidateBounds();
                        gameScreen.onAction(1017);
                    }
                }
                break;
                
            case 64:
                // Ticks a hold lasts: 1 to 4 by speed setting, or -1 for any other value.
                int targetCount = getSpeedFrames();
                
                // A completed hold deals the next card, unless the cut card is reached and no
                // extra hold has run yet. In that case it marks the bar finished and ready and
                // starts one more hold.
                if(this.holdCounter >= targetCount) {
                    if(!this.game.isCutCardReached() || this.finished) {
                        this.holdCounter = -1;
                        invalidateBounds();
                        ((BlackjackScreen) this.listener).dealNextCard();
                    } else {
                        this.finished = true;
                        this.ready = true;
                        startHold();
                    }
                } else if(this.holdCounter >= 0 && this.holdCounter < targetCount) {
                    this.holdCounter++;
                    invalidateBounds();
                }
                break;
                
            case 65:
                if(this.running) {
                    int speedValue = 0;
                    
                    // SaveManager.speed must be 1–4. Any other value leaves speedValue at 0, and
                    // the divisions below throw ArithmeticException.
                    switch (SaveManager.speed) {
                        case 1:
                            speedValue = 4;
                            break;
                        case 2:
                            speedValue = 8;
                            break;
                        case 3:
                            speedValue = 12;
                            break;
                        case 4:
                            speedValue = 16;
                            break;
                    }
                    
                    if(this.rising) {
                        // Step per tick is width / speedValue; for example, width 172 at speed 2
                        // adds 21, reaching 100 on the fifth tick.
                        this.slideProgress += this.bounds[2] / speedValue;
                        // When fully risen, focus goes to chip 4, suppression is lifted, and the
                        // widget joins and is selected in the listener's item list before the bet
                        // controls appear.
                        if(this.slideProgress >= 100) {
                            this.slideProgress = 100;
                            this.running = false;
                            this.focusIndex = 4;
                            this.suppressed = false;
                            this.listener.addItem(this);
                            this.listener.selectItem(this);
                            ((BlackjackScreen) this.listener).showBetControls();
                        }
                    } else {
                        this.slideProgress -= this.bounds[2] / speedValue;
                        // Fully lowered: hide and leave the listener's animated set.
                        if(this.slideProgress < 0) {
                            this.slideProgress = 0;
                            this.running = false;
                            onFocusChange(false);
                            this.listener.removeAnimated(this);
                        }
                    }
                    
                    // Repaints every tick while sliding.
                    invalidateBounds();
                }
                break;
                
            case 66:
                // Consumes one pending request: 1 only triggers a repaint, and 2 also hides the
                // menu and leaves the animated set.
                byte prevState = this.pendingState;
                
                switch (this.pendingState) {
                    case 1:
                        this.pendingState = -1;
                        break;
                    case 2:
                        this.pendingState = -1;
                        onFocusChange(false);
                        this.listener.removeAnimated(this);
                        break;
                }
                
                if(prevState != this.pendingState) {
                    invalidateBounds();
                }
                break;
        }
    }
    
    public void showMessage(String text, int titleColor, Font font, int alignment, boolean autoAdvance) {
        // Replaces the queue with this single text before sliding it in.
        this.texts.removeAllElements();
        this.texts.addElement(text);
        
        if(autoAdvance) {
            // With autoAdvance, this sole message holds until a key ends it.
            this.holdTime = -1;
        }
        
        startSlide(titleColor, font, alignment, autoAdvance);
    }
    
    /**
     * Sets content only: no slide starts and no repaint is requested.
     */
    public void setStaticText(String text, int titleColor, Font font) {
        this.texts.removeAllElements();
        this.texts.addElement(text);
        this.font = font;
        this.titleColor = titleColor;
    }
    
    /**
     * Stores the choice indexes as given. Values are compared against dialogOptions indexes, and
     * -1 marks an absent choice.
     */
    public void setChoices(byte firstChoice, byte secondChoice, byte thirdChoice, byte selectedChoice) {
        this.firstChoice = firstChoice;
        this.secondChoice = secondChoice;
        this.thirdChoice = thirdChoice;
        this.selectedChoice = selectedChoice;
    }
    
    /**
     * Only queue edits: the caller must start a slide for the queue to show.
     */
    public void clearTexts() {
        this.texts.removeAllElements();
    }
    
    public void addText(String text) {
        this.texts.addElement(text);
    }
    
    public void startSlide(int titleColor, Font font, int alignment, boolean autoAdvance) {
        this.titleColor = titleColor;
        this.font = font;
        this.alignment = alignment;
        
        // Clears both choices and selects the third box, so key 8 ends the hold instead of
        // choosing.
        this.secondChoice = -1;
        this.firstChoice = -1;
        this.thirdChoice = 2;
        this.selectedChoice = 2;
        this.autoAdvance = autoAdvance;
        this.phaseStart = System.currentTimeMillis();
        
        int[] bounds = this.bounds;
        // Type 62 always uses a fixed 75 x 111 size, written into the bounds array.
        if(this.type == 62) {
            bounds[2] = 75;
            bounds[3] = 111;
        }
        
        // Starts fully above rest at phase 1. The next update moves it to phase 2 and begins the
        // slide-in.
        this.offsetY = -bounds[3];
        this.phase = 1;
        
        // Joins the animated set so update drives the slide, and clears any pressed state.
        this.listener.addAnimated(this);
        moveFocus(false, true);
        this.dirty = true;
        this.animating = true;
        
        onFocusChange(true);
        invalidateBounds();
    }
    
    /**
     * Shows a two-choice dialog with the first choice selected. It enters phase 2 directly and
     * joins and is selected in the listener's item list so it can take focus.
     */
    public void showDialog(String text, int titleColor, Font font) {
        this.texts.removeAllElements();
        this.texts.addElement(text);
        this.titleColor = titleColor;
        this.font = font;
        this.alignment = 65;
        
        this.firstChoice = 0;
        this.secondChoice = 1;
        this.thirdChoice = -1;
        this.selectedChoice = 0;
        // With both choices set, autoAdvance does not bring up the third box; paintAt requires
        // both choices unset for that.
        this.autoAdvance = true;
        this.phaseStart = System.currentTimeMillis();
        
        int[] bounds = this.bounds;
        if(this.type == 62) {
            bounds[2] = 75;
            bounds[3] = 111;
        }
        
        this.offsetY = -bounds[3];
        // Skips phase 1; the slide-in is measured from the phaseStart just set.
        this.phase = 2;
        
        this.listener.addAnimated(this);
        this.listener.addItem(this);
        this.listener.selectItem(this);
        
        this.dirty = true;
        
        onFocusChange(true);
        invalidateBounds();
    }
    
    /**
     * Durations are in ms and -1 for holdTime means hold indefinitely. Call this before starting a
     * slide so update has real windows.
     */
    public void setTiming(int fadeInTime, int holdTime, int fadeOutTime, int finalOffset) {
        this.fadeInTime = fadeInTime;
        this.holdTime = holdTime;
        this.fadeOutTime = fadeOutTime;
        this.finalOffset = finalOffset;
    }
    
    /**
     * Returns a new array each call, so editing it does not change the widget.
     */
    public int[] getTiming() {
        return new int[]{
                   this.fadeInTime, this.holdTime, this.fadeOutTime, this.finalOffset
               };
    }
    
    // ========== MessageBox Private Methods ==========
    
    private int[][] layoutChoices() {
        // Builds three choice boxes relative to the message box, each 12 px wider than its label
        // and one text row plus 6 px tall, on a common row 6 px above the bottom. Centres sit at
        // 1/4, 3/4 and 2/4 of the width for choices 0, 1 and 2. For example, width 75 and a 20 px
        // label give a 32 px box at x = 18 - 16 = 2.
        int[] bounds = this.bounds;
        int textHeight = this.font.getHeight();
        int spacing = 6;
        int padding = 6;
        int bottomMargin = 6;
        int rowHeight = textHeight + spacing;
        
        int[] horizontalOffsets = new int[]{1, 3, 2};
        int[][] choiceRects = new int[3][];
        
        for(int i = 0; i < 3; i++) {
            choiceRects[i] = new int[4];
            int textWidth = this.font.stringWidth(dialogOptions[i]);
            choiceRects[i][2] = textWidth + padding * 2;
            choiceRects[i][3] = rowHeight;
            choiceRects[i][0] = horizontalOffsets[i] * bounds[2] / 4 - choiceRects[i][2] /
                                2;
            choiceRects[i][1] = bounds[3] - rowHeight - bottomMargin;
        }
        
        return choiceRects;
    }
    
    /**
     * Ends the hold early. Setting holdTime to 0 empties the hold window, so the next update leaves
     * phase 3 for the slide-out. phaseStart is moved back by twice fadeOutTime minus the clamped
     * elapsed time; for example, fadeOutTime 300 with 100 ms elapsed puts phaseStart 500 ms before
     * now.
     */
    private void finishHold() {
        long now = System.currentTimeMillis();
        int startUpOffset = 0;
        long elapsed = now - this.phaseStart - startUpOffset;
        
        elapsed = Math.max(elapsed, 0L);
        elapsed = Math.min(elapsed, this.fadeOutTime);
        
        long timeRemaining = this.fadeOutTime - elapsed;
        this.phaseStart = System.currentTimeMillis() - startUpOffset - this.fadeOutTime -
                          timeRemaining;
        this.holdTime = 0;
    }
    
    private void refreshChoices() {
        // Repaints the region covering the first two choice boxes. The rects are box-relative and
        // do not include any slide offset.
        int[][] choiceRects = layoutChoices();
        int[] first = choiceRects[0];
        int[] second = choiceRects[1];
        unionRect(second, first);
        markDirty(second);
    }
    
    /**
     * Drops the text just shown so the next one becomes element 0. If that is the last and
     * autoAdvance is set, its hold becomes indefinite, and the slide-in restarts from off the top
     * at phase 2.
     */
    private void advanceText() {
        this.texts.removeElementAt(0);
        this.animating = false;
        
        if(this.autoAdvance && this.texts.size() == 1) {
            this.holdTime = -1;
        }
        
        this.phaseStart = System.currentTimeMillis();
        
        this.offsetY = -this.bounds[3];
        this.phase = 2;
    }
    
    // ========== CardColumn Private Methods ==========
    
    public void setHoverIndex(int index) {
        // Starts a bounce on the given hand. update grows bounceStep from 0 and triggers
        // startPlayerTurn when it finishes.
        this.pendingIndex = index;
        this.bounceStep = 0;
    }
    
    /**
     * Draws one hand in the given slot: optional outline, cards spread across the width, a total
     * badge and a bet label. An empty hand draws nothing.
     */
    private void paintColumn(Graphics g, Hand pile, int[] bounds, boolean highlight, boolean fadeBackground, boolean fadeText) {
        int[] cardRect = new int[]{37, 122, 24, 30};
        int allCardsFaceUp = 1;
        
        int cardCount = pile.cards.size();
        if(cardCount <= 0) {
            return;
        }
        
        if(highlight) {
            g.setColor(GameCanvas.colors[7]);
            g.drawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        }
        
        // Content area is inset 3 px left and 2 px top, and is 5 px narrower and 3 px shorter than
        // the slot.
        int[] contentBounds = new int[]{
            bounds[0] + 3, bounds[1] + 2, bounds[2] - 6 +
            1, bounds[3] - 4 + 1
            };
        
        int drawX = contentBounds[0];
        // Cards start 20 px below the content top, leaving room for the 18 px total badge above
        // them.
        int drawY = contentBounds[1] + 18 + 2;
        
        int cardSpacing = Math.max(1, cardCount - 1);
        // Spreads the cards so the last one ends at the right edge; for example, width 61 with 3
        // cards gives (61 - 24) / 2 = 18 px steps. One card divides by 1.
        int horizontalGap = (contentBounds[2] - cardRect[2]) / cardSpacing;
        
        for(int i = 0; i < cardCount; i++) {
            Card card = (Card) pile.cards.elementAt(i);
            byte value = card.rank;
            byte suit = card.suit;
            
            // A face-down card draws its back and rules out the total badge.
            if(!card.faceUp) {
                int[] backRect = new int[]{61, 122, 24, 30};
                drawImageClipped(g, drawX, drawY, backRect[0], backRect[1],
                                 backRect[2], backRect[3],
                                 GameCanvas.loadImage((byte) 2));
                allCardsFaceUp = 0;
            } else {
                drawImageClipped(g, drawX, drawY, cardRect[0], cardRect[1],
                                 cardRect[2], cardRect[3],
                                 GameCanvas.loadImage((byte) 2));
                
                int[] digitRect = new int[]{0, 104, 9, 9};
                // Rank selects a 9 px column in the digit strip. Suits 3 and 4 use row 0, and
                // every other suit uses the row 9 px lower.
                int digitX = digitRect[2] * (value - 1);
                int digitY = suit != 3 && suit != 4 ? digitRect[3] : 0;
                short[] digitOffsets = new short[]{1, 2};
                drawImageClipped(g, drawX + digitOffsets[0], drawY + digitOffsets[1],
                                 digitRect[0] + digitX, digitRect[1] + digitY,
                                 digitRect[2], digitRect[3],
                                 GameCanvas.loadImage((byte) 2));
                
                int[] suitRect = new int[]{0, 122, 9, 9};
                // Suit picks a 9 px column, starting at 0 for suit 1.
                int suitX = suitRect[2] * (suit - 1);
                short[] suitOffsets = new short[]{1, 12};
                drawImageClipped(g, drawX + suitOffsets[0], drawY + suitOffsets[1],
                                 suitX, suitRect[1], suitRect[2],
                                 suitRect[3], GameCanvas.loadImage((byte) 2));
                
                int[] faceRect = new int[]{0, 0, 12, 26};
                if(faceRect[2] > 0 && faceRect[3] > 0) {
                    int faceOffsetX = faceRect[2] * (value - 1);
                    // Face art is picked by rank column and by row 4 - suit.
                    int faceOffsetY = faceRect[3] * (4 - suit);
                    short[] faceOffsets = new short[]{10, 2};
                    drawImageClipped(g, drawX + faceOffsets[0], drawY + faceOffsets[1],
                                     faceRect[0] + faceOffsetX, faceRect[1] + faceOffsetY,
                                     faceRect[2], faceRect[3],
                                     GameCanvas.loadImage((byte) 2));
                }
            }

            drawX += horizontalGap;
        }
        
        // The total badge shows only when every card is face up and there are at least two.
        if(allCardsFaceUp != 0 && cardCount > 1) {
            int[] badgeRect = new int[]{102, 34, 18, 18};
            int badgeX = (contentBounds[2] - badgeRect[2]) / 2;
            
            if(this.stacked) {
                drawImageClipped(g, contentBounds[0] - 0, contentBounds[1] + 0,
                                 badgeRect[0], badgeRect[1], badgeRect[2], badgeRect[3],
                                 GameCanvas.loadImage((byte) 1));
                
                Font badgeFont = GameCanvas.fonts[0];
                int badgeColor = GameCanvas.colors[7];
                g.setFont(badgeFont);
                g.setColor(badgeColor);
                drawWrappedText(g, Integer.toString(pile.getValue()),
                                contentBounds[0] - 0, contentBounds[1] + 0, badgeRect[2],
                                badgeRect[3], 65, null);
            } else {
                drawImageClipped(g, contentBounds[0] + badgeX, contentBounds[1] +
                                 (fadeText ? 0 : 0), badgeRect[0], badgeRect[1],
                                 badgeRect[2], badgeRect[3],
                                 GameCanvas.loadImage((byte) 1));
                
                Font badgeFont = GameCanvas.fonts[0];
                int badgeColor = GameCanvas.colors[7];
                g.setFont(badgeFont);
                g.setColor(badgeColor);
                drawWrappedText(g, Integer.toString(pile.getValue()),
                                contentBounds[0] + badgeX, contentBounds[1] + (fadeText ?
                                        0 : 0), badgeRect[2], badgeRect[3],
                                65, null);
            }
        }
        
        // A non-zero bet draws its label 51 px below the content top. The amount is abbreviated to
        // fit the label width minus two "$" widths, then prefixed with "$".
        if(pile.bet != 0) {
            int[] betRect = new int[]{102, 16, 43, 18};
            int betX = (contentBounds[2] - betRect[2]) / 2;
            drawImageClipped(g, contentBounds[0] + betX, contentBounds[1] + 51,
                             betRect[0], betRect[1], betRect[2], betRect[3],
                             GameCanvas.loadImage((byte) 1));
            
            String betText = Integer.toString(pile.bet);
            Font betFont = GameCanvas.fonts[0];
            int maxWidth = betRect[2] - betFont.stringWidth("$$");
            betText = abbreviate(betText, maxWidth, betFont);
            betText = new StringBuffer().append("$").append(betText).toString();
            
            int betColor = GameCanvas.colors[7];
            g.setFont(betFont);
            g.setColor(betColor);
            drawWrappedText(g, betText, contentBounds[0] + betX, contentBounds[1] +
                            51, betRect[2], betRect[3], 65,
                            null);
        }
    }
    
    /**
     * Gives each hand a 30 px base (6 + card width 24) plus a step for each card beyond the first,
     * counting short hands as two cards. The step is the leftover width shared among those extra
     * cards, capped at 16. For example, width 160 with hands of 3 and 2 cards gives leftover 100
     * over 3 extras, capped to 16, so widths are 62 and 46.
     */
    private void computeColumnWidths(int availableWidth, Vector widths) {
        int slotIndex = -1;
        int size = this.player.hands.size();
        int baseWidth = (new int[]{37, 122, 24, 30})[2];
        
        int totalRows = 0;
        for(int i = 0; i < size; i++) {
            Hand p = (Hand) this.player.hands.elementAt(i);
            totalRows += Math.max(p.cards.size(), 2);
        }
        
        int usedWidth = size * (6 + baseWidth);
        int leftover = availableWidth - usedWidth;
        int rowWidth = 0;
        
        if(totalRows > size) {
            rowWidth = Math.min(leftover / (totalRows - size), 16);
        }
        
        widths.removeAllElements();
        
        for(int i = 0; i < size; i++) {
            Hand p = (Hand) this.player.hands.elementAt(i);
            int rows = Math.max(p.cards.size(), 2);
            int w = 6 + baseWidth + rowWidth * (rows - 1);
            
            // The bouncing hand gains 8 px per bounce step.
            if(this.pendingIndex == i && this.bounceStep != -1) {
                w += this.bounceStep * 8;
            }
            
            widths.addElement(new Integer(w));
        }
    }
    
    // ========== TimePanel Methods ==========
    
    public void startCountdown(int seconds) {
        // Sets the seconds, resumes if paused (joining the animated set) and shows the panel. The
        // colon starts hidden.
        this.countdown = seconds;
        this.tickTime = System.currentTimeMillis();
        resumeCountdown();
        onFocusChange(true);
    }
    
    /**
     * Acts only while running, so repeated calls do not remove the widget from the animated set
     * twice.
     */
    public void pauseCountdown() {
        if(!this.paused) {
            this.paused = true;
            this.listener.removeAnimated(this);
        }
    }
    
    public void resumeCountdown() {
        // Acts only when paused, so repeated calls do not add the widget to the animated set twice.
        // tickTime restarts so paused time is not counted.
        if(this.paused) {
            this.paused = false;
            this.colonVisible = false;
            this.tickTime = System.currentTimeMillis();
            this.listener.addAnimated(this);
        }
    }
    
    // ========== LoadingBar Methods ==========
    
    public int getSpeedFrames() {
        // Maps speed settings 1 to 4 onto 1 to 4 ticks; any other value yields -1.
        int result = -1;
        int[] speeds = new int[]{1, 2, 3, 4};
        
        switch (SaveManager.speed) {
            case 1:
                result = speeds[0];
                break;
            case 2:
                result = speeds[1];
                break;
            case 3:
                result = speeds[2];
                break;
            case 4:
                result = speeds[3];
                break;
        }
        
        return result;
    }
    
    /**
     * Starts a hold from tick 0; update counts it up to getSpeedFrames.
     */
    public void startHold() {
        this.holdCounter = 0;
        invalidateBounds();
    }
    
    // ========== BetSelector Methods ==========
    
    public void startRising() {
        // Shows the strip and slides it up from 0. Focus and item membership are set only when
        // update reaches 100.
        this.running = true;
        this.rising = true;
        onFocusChange(true);
        this.slideProgress = 0;
        this.listener.addAnimated(this);
    }
    
    /**
     * Clears focus at once so the highlight disappears, then slides down from 100. Hiding happens
     * when update drops below 0.
     */
    public void startFalling() {
        this.running = true;
        this.rising = false;
        this.focusIndex = -1;
        this.slideProgress = 100;
        this.listener.addAnimated(this);
    }
    
    /**
     * Returns -1 without focus, 1005 while suppressed, and otherwise the code for the focused
     * chip.
     */
    public int getResultCode() {
        if(this.focusIndex >= 0) {
            if(this.suppressed) {
                return 1005;
            }
            return resultCodes[this.focusIndex];
        }
        
        return -1;
    }
    
    // ========== Menu Methods ==========
    
    public int addItem(String text, int actionCode) {
        // New items start enabled and mark the layout stale. The returned index addresses the item
        // in enableItem and disableItem.
        this.listReady = false;
        this.labels.addElement(text);
        this.actionCodes.addElement(new Integer(actionCode));
        this.enabledFlags.addElement(new Boolean(true));
        return this.labels.size() - 1;
    }
    
    /**
     * Produces one rect per label, with disabled items as {0, 0, -1, -1} so indexes stay aligned
     * with labels. Each enabled item is the second value from wrapText plus 2 tall, and
     * neighbours overlap by 1 px so their borders are shared. The block is then aligned to the
     * bottom: for example, height 100 with two 16 px items gives content 30 and offset 69, so the
     * items sit at y 69 and 84.
     */
    public void layoutItems(Vector outRects) {
        int currentY = -1;
        outRects.removeAllElements();
        
        int count = this.labels.size();
        Font itemFont = GameCanvas.fonts[0];
        int width = this.bounds[2];
        int contentHeight = 0;
        
        Vector tempLines = new Vector();
        
        for(int i = 0; i < count; i++) {
            if(((Boolean) this.enabledFlags.elementAt(i)).booleanValue()) {
                String text = (String) this.labels.elementAt(i);
                // The very large height limit lets the text wrap to any length; the second value
                // of the result is the height used.
                int[] rect = BlackjackScreen.wrapText(text, width, 100000, itemFont,
                             tempLines);
                int h = rect[1] + 2;
                outRects.addElement(new int[]{
                                        0,
                                        contentHeight,
                                        width,
                                        h
                                    });
                contentHeight += h - 1;
            } else {
                outRects.addElement(new int[]{
                                        0, 0, -1, -1
                                    });
            }
        }
        
        int topOffset = this.bounds[3] - contentHeight - 1;
        
        for(int i = 0; i < count; i++) {
            if(((Boolean) this.enabledFlags.elementAt(i)).booleanValue()) {
                int[] rect = (int[]) outRects.elementAt(i);
                rect[1] += topOffset;
                outRects.setElementAt(rect, i);
            }
        }
    }
    
    /**
     * Scans forward for the next enabled item, then wraps from 0 up to but not including
     * startIndex. When no other item is enabled, the scan stops at startIndex and returns it
     * unchanged, so handleKey sees no change. An empty list returns -1.
     */
    public int nextEnabledIndex(int startIndex) {
        int count = this.labels.size();
        int index = startIndex + 1;
        int invalid = -1;
        
        while(index < count && !pressKey(index)) {
            index++;
        }
        
        if(index == count) {
            index = 0;
            
            while(index < startIndex && !pressKey(index)) {
                index++;
            }
        }
        
        if(index < 0 || index >= count) {
            index = -1;
        }
        
        return index;
    }
    
    /**
     * Mirror of nextEnabledIndex: scans backward, then wraps from the last item down to but not
     * including startIndex. It returns startIndex when no other item is enabled.
     */
    public int prevEnabledIndex(int startIndex) {
        int count = this.labels.size();
        int index = startIndex - 1;
        int invalid = -1;
        
        while(index >= 0 && !pressKey(index)) {
            index--;
        }
        
        if(index < 0) {
            index = count - 1;
            
            while(index > startIndex && !pressKey(index)) {
                index--;
            }
        }
        
        if(index < 0 || index >= count) {
            index = -1;
        }
        
        return index;
    }
    
    /**
     * Acts only on an in-range item that is currently disabled. It marks the layout stale and
     * repaints.
     */
    public void enableItem(int index) {
        if(index >= 0 && index < this.labels.size() && !((Boolean) this.enabledFlags.elementAt(index)).booleanValue()) {
            this.listReady = false;
            this.enabledFlags.setElementAt(new Boolean(true), index);
            invalidateBounds();
        }
    }
    
    /**
     * Acts only on an in-range item that is currently enabled. If the selected item is disabled,
     * selection moves to the next enabled item; when none exists, selectedIndex stays where it is.
     */
    public void disableItem(int index) {
        if(index >= 0 && index < this.labels.size() && ((Boolean) this.enabledFlags.elementAt(index)).booleanValue()) {
            this.listReady = false;
            this.enabledFlags.setElementAt(new Boolean(false), index);
            
            if(this.selectedIndex == index) {
                this.selectedIndex = nextEnabledIndex(this.selectedIndex);
            }
            invalidateBounds();
        }
    }
    
    /**
     * Shows the menu, adds it to the animated set and item list, and selects it. Pending state 1
     * makes the next update repaint and clear the request.
     */
    public void requestShow() {
        onFocusChange(true);
        this.listener.addAnimated(this);
        this.listener.addItem(this);
        this.listener.selectItem(this);
        this.pendingState = 1;
    }
    
    /**
     * Selects the menu, then removes it from the item list. Pending state 2 makes the next update
     * hide it and remove it from the animated set.
     */
    public void requestClose() {
        this.listener.selectItem(this);
        this.listener.removeItem(this);
        this.pendingState = 2;
    }
    
    /**
     * paintAt reads itemRects at every enabled label index, so layout must be current before
     * painting.
     */
    public void ensureItemsShown() {
        if(!this.listReady) {
            refreshItems();
        }
    }
    
    /**
     * Returns the enabled flag of the given index. The index scans use it to skip disabled items,
     * and an index out of range throws.
     */
    public boolean pressKey(int index) {
        return ((Boolean) this.enabledFlags.elementAt(index)).booleanValue();
    }
}
