/*
 * Drives a full-screen blackjack game canvas: it holds the active Screen, turns key presses into
 * actions for it, runs a background loop that ticks that screen about every 40 ms, and paints it,
 * optionally through an off-screen buffer. It also caches images and sound players in static slots
 * keyed by small byte ids, and builds static layout tables that configureWidget hands to screens
 * by screen id. Most shared static state (current screen, key fields, repaint flags, loop thread)
 * is read and written under the static lock object, and the loop thread waits on that same lock.
 * The constructor must run before configureWidget or indexOfFont, because it fills the tables
 * those read, and showNotify starts the loop while hideNotify stops it.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class BlackjackCanvas extends Canvas implements Runnable, CommandListener {
    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Set to 35 by the first '#' press and left there until a later '#' opens the debug log, so
     * the two presses need not be consecutive.
     */
    private int keyMode;
    public static Screen currentScreen;
    /**
     * Action for the current key: 0 means none, -101 means a digit or symbol stored in keyDigit,
     * otherwise a game action or a raw key code. Non-zero values other than -6, -7 and 8 stay set
     * until the key is released, so the game loop keeps passing them to the screen each tick.
     */
    public static int keyAction;
    public static int pointerX;
    public static int pointerY;
    public static int keyDigit;
    public static boolean keyHeld;
    /**
     * Cleared when a screen is shown and set after each paint; keyPressed ignores keys while it is
     * false, so no input reaches a screen before it has been drawn once.
     */
    public static boolean painted;
    /**
     * Set by screens to ask for a repaint; the key handler and the game loop read it and clear it
     * under the lock, then repaint outside the lock.
     */
    public static boolean needsRepaint;
    /**
     * Only created when the platform does not double-buffer; paint then draws into it and copies
     * it to the screen in one step.
     */
    public static Image backBuffer;
    private static Image[] images;
    private static Thread gameThread;
    /**
     * Time of the last tick or key handling, used to space ticks 40 ms apart; 0 means no tick yet,
     * which lets the first tick run at once.
     */
    private static long lastFrameTime;
    /**
     * The run loop continues only while this refers to this canvas; it is set to this in the
     * constructor and in showNotify.
     */
    public Canvas displayCanvas;
    public static int soundCount;
    public static byte menuBackgroundId;
    public static byte buttonsId;
    public static byte cardsId;
    public static byte chipsId;
    public static byte gameBackgroundId;
    public static byte strategyCardId;
    public static byte splashId;
    public static byte csLogoId;
    public static byte handLostId;
    public static byte handWonId;
    public static byte simpleClickId;
    public static Object currentSound;
    public static Object[] sounds;
    private static final String[] soundFiles;
    public static int[] palette;
    public static Font[] fonts;
    public static byte[] defaultIndices;
    private static short[][] boardLayouts;
    private static short[][] splitLayouts;
    private static short[][] insuranceLayouts;
    private static short[][] betButtonLayouts;
    private static short[][] doubleLayouts;
    private static short[][] surrenderLayouts;
    private static short[][] chipLayouts;
    private static short[][] standLayouts;
    public static short[][] hitLayouts;
    public static short[][] splitButtonLayouts;
    private static short[][] resultLayouts;
    private static short[][] cardLayouts;
    private static short[][] actionLayouts;
    private static short[][] payoutLayouts;
    public static int[] dealerBounds;
    public static int[] playerBounds;
    public static int[] buttonBounds;
    public static short[][] dialogLayouts;
    public static short[][] chipRackLayouts;
    public static short[][] messageLayouts;
    /**
     * Monitor guarding the screen, key and repaint fields and the loop thread; run waits on it
     * between ticks and hideNotify notifies it to wake the loop.
     */
    public static Object lock;

    /**
     * Builds the tables only once per process: if fonts is already set, a previous instance filled
     * all the static tables, so only sizeChanged runs.
     */
    public BlackjackCanvas() {
        this.displayCanvas = (Canvas) this;
        this.setFullScreenMode(true);
        if (!this.isDoubleBuffered()) {
            // The buffer height is fixed at 320 to match getLayoutHeight and the clip used in
            // paint.
            BlackjackCanvas.backBuffer = Image.createImage((int) this.getWidth(), 320);
        }
        if (BlackjackCanvas.fonts != null) {
            this.sizeChanged(this.getWidth(), this.getHeight());
            return;
        }
        BlackjackCanvas.palette = new int[]{0, 7105373, 6776678, 16767842, 16705952, 22272, 255, 16777215, 16711680, 14210224, 4018825, 36864};
        BlackjackCanvas.fonts = new Font[]{Font.getFont(64, 0, 0), Font.getFont(64, 1, 0), Font.getFont(64, 0, 8), Font.getFont(64, 1, 8), Font.getFont(64, 4, 8)};
        // Elements 3 and 4 of the board layout take the canvas width and the fixed height of 320
        // at construction time, so a later size change is not reflected here.
        BlackjackCanvas.boardLayouts = new short[][]{{225, 0, 0, (short) this.getWidth(), (short) this.getLayoutHeight(), 226, 54, 229, 0, 13, 200, 228, 55, 219, 1, 10, 197, 32, 48, -14, 65, -48, -14, 65, 7, 1, 4, 284, 0, 320, 90, 32, 146, 284, 0, 320, 90, 32, 22, 10, 3, 4, 4, -2, 68, 2, 0, 0, 1}};
        BlackjackCanvas.splitLayouts = new short[][]{{280, 65, 208, 0, 5, 24, -1, -1, -1, -1, 1, 1, 6, -2, 0, 0, 0, 0, 31, 7, 68, 7, 0, 3, 1, 16, 68, 65, 60, 65, 8, 14, 7, 1}, {284, 65, 209, 0, 5, 24, 0, 8, 45, 68, 7, 1, -1, -1, -1, -1, 1, 1, 6, -2, 0, 0, 0, 0, 31, 7, 68, 7, 0, 3, 1, 16, 68, 65, 60, 65, 8, 14, 7, 1}};
        BlackjackCanvas.insuranceLayouts = new short[][]{{4, 65, 208, 3, 5, 3, 0, 8, 45, 68, 7, 1}};
        BlackjackCanvas.betButtonLayouts = new short[][]{{0, 0, 5, 16, 68, 7, 0, 2, 14, 8, 68, 14, 7, 0, 2, 2, 4, 2, 8, 6, 3, 3}, {0, 0, 14, 4, 68, 7, 0, 2, 14, 8, 68, 14, 7, 0, 2, 2, 4, 2, 8, 6, 3, 3}};
        BlackjackCanvas.surrenderLayouts = new short[][]{{0, 0, 0, 5, 2, 3, 3, 0, 15, 7, 0}};
        BlackjackCanvas.doubleLayouts = new short[][]{{0, 2}};
        BlackjackCanvas.chipLayouts = new short[][]{{0, 107, 123, 96, 123, 11, 11, 0}};
        BlackjackCanvas.standLayouts = new short[][]{{0, 128, 124, 118, 124, 10, 10, 0}};
        BlackjackCanvas.hitLayouts = new short[][]{{0, 0, 0, 0, 44, 219, 44, 0, 2, 7, 0}};
        BlackjackCanvas.splitButtonLayouts = new short[][]{{0, 0, 0, 0, 44, 219, 44, 0, 2, 7, 0}};
        BlackjackCanvas.resultLayouts = new short[][]{{0, 1, 17, 5, 7, 14, 68, 7, 0, 96, 134, 110, 134, 7, 13, 0, 117, 134, 103, 134, 7, 13, 0}};
        BlackjackCanvas.cardLayouts = new short[][]{{0, 2, 1, 10, 0, 7, 2, 2, 1, 0, 0, -1, 0, 0, 8}};
        BlackjackCanvas.actionLayouts = new short[][]{{0, 0, 14, 18, 68, 7, 1}, {0, 0, 8, 18, 68, 7, 0}, {0, 0, 8, 18, 68, 7, 1}, {0, 0, 8, 18, 68, 7, 0}};
        // After this write, actionLayouts[3] differs from actionLayouts[1] only at element 5,
        // which is 8 instead of 7.
        BlackjackCanvas.actionLayouts[3][5] = 8;
        BlackjackCanvas.payoutLayouts = new short[][]{{0, 0, 5, 0, 0, 0, 0}};
        // Shared source for the bounds below: dealerBounds takes elements 2 to 5, giving {0, 320,
        // 90, 32}, playerBounds gives {4, 280, 90, 32}, and buttonBounds takes elements 10 and 11,
        // giving {150, 278, 90, 32}.
        final int[] array = {4, 284, 0, 320, 90, 32, 146, 284, 0, 320, 90, 32};
        BlackjackCanvas.dealerBounds = new int[]{array[2], array[3], array[4], array[5]};
        BlackjackCanvas.playerBounds = new int[]{4, 280, array[4], array[5]};
        BlackjackCanvas.buttonBounds = new int[]{150, 278, array[10], array[11]};
        BlackjackCanvas.dialogLayouts = new short[][]{{0, 0, 0, 240, 35, 0, 35, 240, 539, 0, 30, 65, 208}};
        BlackjackCanvas.chipRackLayouts = new short[][]{{0, 65, 208, 3, 5, 3, 8, 45, 68, 7, 1}};
        BlackjackCanvas.messageLayouts = new short[][]{{0, 30, 165, 180}};
        this.sizeChanged(this.getWidth(), this.getHeight());
    }

    /**
     * Called at the end of both constructor paths but does nothing, so layout does not depend on
     * the reported size beyond the width read in the constructor.
     */
    public void sizeChanged(final int n, final int n2) {
    }

    // Preloads the images and one sound, advancing the loading progress after each.
    public void loadResources() {
        getImage((byte) 0);
        // Each advance reports one more step of loading to the progress display, six steps in all.
        ConcreteMIDlet.progress.advance();
        getImage((byte) 4);
        ConcreteMIDlet.progress.advance();
        getImage((byte) 1);
        ConcreteMIDlet.progress.advance();
        getImage((byte) 2);
        ConcreteMIDlet.progress.advance();
        getImage((byte) 3);
        ConcreteMIDlet.progress.advance();
        loadSound(BlackjackCanvas.strategyCardId);
        ConcreteMIDlet.progress.advance();
    }

    /**
     * Loads an image on first request and caches it in its slot; later calls return the cached
     * image until releaseImage clears the slot. Ids 0 to 7 have files; an id outside the eight
     * slots throws an array index exception.
     */
    public static Image getImage(final byte b) {
        if (BlackjackCanvas.images[b] != null) {
            return BlackjackCanvas.images[b];
        }
        switch (b) {
            default: {
                // No file is mapped for this id, so the empty slot yields null.
                return BlackjackCanvas.images[b];
            }
            case 1: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/buttons.png");
                return BlackjackCanvas.images[b];
            }
            case 0: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/menu_background.png");
                return BlackjackCanvas.images[b];
            }
            case 4: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/game_background.png");
                return BlackjackCanvas.images[b];
            }
            case 2: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/cards.png");
                return BlackjackCanvas.images[b];
            }
            case 3: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/chips.png");
                return BlackjackCanvas.images[b];
            }
            case 5: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/strategy_card.png");
                return BlackjackCanvas.images[b];
            }
            case 6: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/splash.png");
                return BlackjackCanvas.images[b];
            }
            case 7: {
                BlackjackCanvas.images[b] = Screen.loadImage("/images/cs_logo.png");
                return BlackjackCanvas.images[b];
            }
        }
    }

    /**
     * Clears the cache slot so the next getImage for this id loads the file again.
     */
    public static final void releaseImage(final byte b) {
        BlackjackCanvas.images[b] = null;
    }

    /**
     * Assigns layout tables to a screen according to its screenId, and for some ids according to
     * its flags; ids not listed leave the screen unchanged. Tables from the static arrays are
     * shared, not copied, so changing one affects every screen using it.
     */
    public void configureWidget(final Screen screen) {
        switch (screen.screenId) {
            case 1: {
                screen.layoutType = 6;
                screen.layout = new short[]{0, 38, 214, 38, 320, 164, 6, 10};
                break;
            }
            case 2: {
                screen.layoutType = 0;
                screen.alignment = 1;
                screen.background = BlackjackCanvas.boardLayouts[0];
                // Bit 0x2 of the flags picks the second, longer split layout.
                if ((screen.flags & 0x2) == 0x2) {
                    screen.layout = BlackjackCanvas.splitLayouts[1];
                }
                else {
                    screen.layout = BlackjackCanvas.splitLayouts[0];
                }
                screen.showBorder = true;
                break;
            }
            case 3: {
                screen.layoutType = 0;
                screen.alignment = 1;
                screen.background = BlackjackCanvas.boardLayouts[0];
                screen.layout = BlackjackCanvas.insuranceLayouts[0];
                break;
            }
            case 5: {
                screen.background = BlackjackCanvas.boardLayouts[0];
                screen.layout = new short[]{0};
                break;
            }
            case 6: {
                screen.layoutType = 0;
                screen.alignment = 1;
                screen.background = BlackjackCanvas.boardLayouts[0];
                screen.layout = BlackjackCanvas.dialogLayouts[0];
                break;
            }
            case 7: {
                screen.layoutType = 0;
                screen.alignment = 1;
                screen.background = BlackjackCanvas.boardLayouts[0];
                screen.layout = BlackjackCanvas.chipRackLayouts[0];
                break;
            }
            case 8: {
                screen.layoutType = 0;
                screen.alignment = 1;
                screen.background = BlackjackCanvas.boardLayouts[0];
                screen.layout = BlackjackCanvas.messageLayouts[0];
                break;
            }
            case 10:
            case 11:
            case 13:
            case 17:
            case 20: {
                // Only a flags value of exactly 1 selects the second bet button layout; for id 10
                // the background is replaced by that layout below regardless of flags.
                if (screen.flags == 1) {
                    screen.background = BlackjackCanvas.betButtonLayouts[1];
                }
                else {
                    screen.background = BlackjackCanvas.betButtonLayouts[0];
                }
                if (screen.screenId == 11) {
                    screen.layout = BlackjackCanvas.cardLayouts[0];
                    // Starts a countdown only if something is pending and none is running: a
                    // timeLimit of 25 gives 10, a limit of 4 gives 4, and 0 or less gives 10.
                    if (screen.pending != null && screen.countdown <= 0) {
                        screen.countdown = ((screen.timeLimit <= 0) ? 10 : Math.min(screen.timeLimit, 10));
                    }
                }
                else {
                    switch (screen.screenId) {
                        case 10: {
                            screen.background = BlackjackCanvas.betButtonLayouts[1];
                            // Flags 4 and 8 are tested for equality, not as bits, so a flags value
                            // of 12 falls through to the hand check below.
                            if (screen.flags == 4) {
                                screen.layout = BlackjackCanvas.actionLayouts[2];
                                break;
                            }
                            if (screen.flags == 8) {
                                screen.layout = BlackjackCanvas.actionLayouts[3];
                                break;
                            }
                            // Uses action layout 1 when there are no hand cards and layout 0
                            // otherwise.
                            screen.layout = BlackjackCanvas.actionLayouts[(screen.handCards == null) ? 1 : 0];
                            break;
                        }
                        case 13: {
                            screen.layout = BlackjackCanvas.doubleLayouts[0];
                            break;
                        }
                        case 17: {
                            screen.layout = BlackjackCanvas.payoutLayouts[0];
                            break;
                        }
                        case 20: {
                            screen.alignment = 1;
                            screen.layout = BlackjackCanvas.resultLayouts[0];
                            break;
                        }
                    }
                }
                break;
            }
            case 12:
            case 14: {
                screen.alignment = 1;
                screen.background = BlackjackCanvas.surrenderLayouts[0];
                if (screen.screenId == 14) {
                    screen.layout = BlackjackCanvas.chipLayouts[0];
                    // Ids 12 and 14 return here, so the break below is reached only by other ids,
                    // which cannot enter this case.
                    return;
                }
                if (screen.screenId == 12) {
                    screen.layout = BlackjackCanvas.standLayouts[0];
                    return;
                }
                break;
            }
        }
    }

    /**
     * Makes the given screen current, resetting it first when asked. The reset runs outside the
     * lock; the swap, the deactivation of the old screen and the activation of the new one happen
     * inside it, so the loop never ticks a half-switched screen. No repaint is issued here; the
     * loop or the next key picks up needsRepaint.
     */
    public void showScreen(final Screen currentScreen, final boolean b) {
        if (b) {
            currentScreen.reset();
        }
        synchronized (BlackjackCanvas.lock) {
            if (BlackjackCanvas.currentScreen != null) {
                BlackjackCanvas.currentScreen.setActive(false);
            }
            BlackjackCanvas.currentScreen = currentScreen;
            BlackjackCanvas.painted = false;
            // Drops any key still held from the previous screen so it does not act on the new one.
            this.resetKeyState(true);
            BlackjackCanvas.needsRepaint = true;
            BlackjackCanvas.currentScreen.setActive(true);
        }
    }

    /**
     * Draws the current screen at its scroll offsets. With a back buffer, the screen is drawn into
     * the buffer with the same clip and the buffer is then copied to the real graphics at 0,0 with
     * anchor 20 (top-left). Any exception is logged and swallowed, so a failed paint leaves
     * painted unchanged.
     */
    public void paint(Graphics clip) {
        try {
            clip.setClip(0, 0, this.getWidth(), 320);
            Graphics graphics = null;
            Graphics graphics2;
            if (BlackjackCanvas.backBuffer != null) {
                graphics2 = clip;
                graphics = (clip = BlackjackCanvas.backBuffer.getGraphics());
                graphics.setClip(graphics2.getClipX(), graphics2.getClipY(), graphics2.getClipWidth(), graphics2.getClipHeight());
            }
            else {
                graphics2 = null;
            }
            synchronized (BlackjackCanvas.lock) {
                if (BlackjackCanvas.currentScreen != null) {
                    BlackjackCanvas.currentScreen.paintScreen(clip, 0, BlackjackCanvas.currentScreen.scrollY, BlackjackCanvas.currentScreen.scrollX, false);
                }
                if (BlackjackCanvas.backBuffer != null) {
                    graphics2.drawImage(BlackjackCanvas.backBuffer, 0, 0, 20);
                }
                // Marks that a frame has been drawn, which enables key handling.
                BlackjackCanvas.painted = true;
            }
        }
        catch (Throwable t) {
            RecordLogger.logDetailed(1, "Paint exception", t);
        }
    }

    /**
     * Converts a key code into keyAction and keyDigit under the lock, passes it to the screen
     * through processInput, and repaints if the screen asked for it. Keys are ignored until the
     * current screen has been painted once.
     */
    public void keyPressed(int n) {
        if (!BlackjackCanvas.painted) {
            return;
        }
        // Pressing # twice opens the debug log when logging is enabled.
        if (this.keyMode == 35) {
            // With logging echo off, the second '#' is treated as an ordinary key and keyMode
            // stays 35.
            if (n == 35 && RecordLogger.echo) {
                this.keyMode = 0;
                try {
                    final Form form = new Form("Debug");
                    form.append(RecordLogger.memoryLog.toString());
                    form.addCommand(BlackjackCanvas.backCommand);
                    form.setCommandListener((CommandListener) this);
                    ConcreteMIDlet.display.setCurrent((Displayable) form);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
        else if (n == 35) {
            // The first '#' is also processed below as a normal key, so screens still receive it.
            this.keyMode = 35;
        }
        final int n2 = Math.abs(n);
        // Key codes 6 and 7 of either sign are folded into -6 and -7 so one code is checked for
        // each.
        if (n2 == 6 || n2 == 7) {
            n = -n2;
        }
        boolean b = false;
        synchronized (BlackjackCanvas.lock) {
            if (n == 8) {
                BlackjackCanvas.keyAction = 8;
            }
            else if (n != -6 && n != -7 || n == -7 && BlackjackCanvas.currentScreen != null
                    && (BlackjackCanvas.currentScreen.screenId == 3 && BlackjackCanvas.currentScreen.getSubScreen() != null && BlackjackCanvas.currentScreen.getSubScreen().screenId == 11
                    || BlackjackCanvas.currentScreen.screenId == 8 && ((GameSelectScreen) BlackjackCanvas.currentScreen).messageShown)) {
                if (n == -7) {
                    BlackjackCanvas.keyAction = -101;
                    BlackjackCanvas.keyDigit = -7;
                }
                else if (n >= 48 && n <= 57) {
                    BlackjackCanvas.keyAction = -101;
                    BlackjackCanvas.keyDigit = n - 48;
                }
                else if (n == 42) {
                    BlackjackCanvas.keyAction = -101;
                    BlackjackCanvas.keyDigit = 42;
                }
                else if (n == 35) {
                    BlackjackCanvas.keyAction = -101;
                    BlackjackCanvas.keyDigit = 35;
                }
                else if (n == 48) {
                    BlackjackCanvas.keyAction = -101;
                    BlackjackCanvas.keyDigit = 48;
                }
                else {
                    // A key with no game action yields 0 and is then not passed to the screen.
                    BlackjackCanvas.keyAction = this.getGameAction(n);
                }
            }
            else {
                BlackjackCanvas.keyAction = n;
            }
            if (BlackjackCanvas.keyAction != 0) {
                this.processInput();
                b = BlackjackCanvas.needsRepaint;
                BlackjackCanvas.needsRepaint = false;
            }
        }
        if (b) {
            this.displayCanvas.repaint();
        }
    }

    /**
     * Fixed height used for layout, the back buffer and the paint clip, regardless of the real
     * screen height.
     */
    public int getLayoutHeight() {
        return 320;
    }

    public void keyReleased(final int n) {
        this.resetKeyState(true);
    }

    /**
     * Clears the current key only when the argument is true; false leaves the key in place so the
     * loop keeps delivering it.
     */
    public void resetKeyState(final boolean b) {
        if (b) {
            synchronized (BlackjackCanvas.lock) {
                BlackjackCanvas.keyAction = 0;
                BlackjackCanvas.keyHeld = false;
            }
        }
    }

    /**
     * Delivers the current key to the screen as a press and returns the screen's result, or false
     * if there is no key, no screen, or the handler throws. It is called with the lock held.
     */
    private boolean processInput() {
        try {
            if (BlackjackCanvas.keyAction == 0 || BlackjackCanvas.currentScreen == null) {
                return false;
            }
            // Moves the frame clock forward, so the loop's next tick comes no sooner than 40 ms
            // after this key.
            BlackjackCanvas.lastFrameTime = System.currentTimeMillis();
            if (BlackjackCanvas.currentScreen != null) {
                return BlackjackCanvas.currentScreen.handleKey(BlackjackCanvas.keyAction, true, BlackjackCanvas.pointerX, BlackjackCanvas.pointerY, BlackjackCanvas.keyDigit);
            }
            return false;
        }
        catch (Throwable t) {
            RecordLogger.logDetailed(1, "updateForUserInput exception", t);
            return false;
        }
        finally {
            // Keys -6, -7 and 8, and held keys, are consumed once; other actions stay in keyAction
            // so the loop repeats them until the key is released.
            this.resetKeyState(BlackjackCanvas.keyAction == -6 || BlackjackCanvas.keyAction == -7 || BlackjackCanvas.keyHeld || BlackjackCanvas.keyAction == 8);
        }
    }

    /**
     * Starts the loop thread if none is running; the lock keeps repeated calls from starting two.
     */
    public void showNotify() {
        synchronized (BlackjackCanvas.lock) {
            if (BlackjackCanvas.gameThread == null) {
                (BlackjackCanvas.gameThread = new Thread((Runnable) this)).start();
            }
        }
        this.displayCanvas = (Canvas) this;
    }

    /**
     * Clearing the thread field makes the running loop fail its identity check, and the notify
     * wakes it from its wait so it exits without waiting out the timeout.
     */
    public void hideNotify() {
        synchronized (BlackjackCanvas.lock) {
            if (BlackjackCanvas.gameThread != null) {
                BlackjackCanvas.gameThread = null;
                BlackjackCanvas.lock.notify();
            }
        }
    }

    /**
     * Game loop: after a one-second start delay, it ticks the current screen with the current key
     * as a non-press about every 40 ms, that is about 25 ticks per second, and repaints when
     * asked. It exits once gameThread no longer refers to it or displayCanvas refers to another
     * canvas.
     */
    public void run() {
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        try {
            while (BlackjackCanvas.gameThread == Thread.currentThread() && this.displayCanvas == this) {
                boolean b = false;
                synchronized (BlackjackCanvas.lock) {
                    final long currentTimeMillis = System.currentTimeMillis();
                    // A key handled less than 40 ms ago also delays this tick, since processInput
                    // updates lastFrameTime.
                    if ((BlackjackCanvas.lastFrameTime == 0L || currentTimeMillis - BlackjackCanvas.lastFrameTime >= 40L) && this.displayCanvas == this) {
                        BlackjackCanvas.lastFrameTime = currentTimeMillis;
                        if (BlackjackCanvas.currentScreen != null) {
                            BlackjackCanvas.currentScreen.handleKey(BlackjackCanvas.keyAction, false, BlackjackCanvas.pointerX, BlackjackCanvas.pointerY, BlackjackCanvas.keyDigit);
                            b = BlackjackCanvas.needsRepaint;
                            BlackjackCanvas.needsRepaint = false;
                        }
                    }
                }
                if (b) {
                    this.displayCanvas.repaint();
                }
                boolean b2 = true;
                synchronized (BlackjackCanvas.lock) {
                    // Remaining time to the next tick: if the last tick was 15 ms ago this is 25,
                    // and the thread waits 25 ms on the lock, which frees it for paint and keys
                    // meanwhile.
                    final long n = 40L - (System.currentTimeMillis() - BlackjackCanvas.lastFrameTime);
                    if (BlackjackCanvas.gameThread == Thread.currentThread() && this.displayCanvas == this && n > 0L) {
                        try {
                            BlackjackCanvas.lock.wait(n);
                        }
                        catch (InterruptedException ex2) {}
                        b2 = false;
                    }
                }
                // When no wait happened because the tick is already due, yielding gives other
                // threads a turn before the next pass.
                if (b2) {
                    Thread.yield();
                }
            }
        }
        catch (Exception ex3) {
            RecordLogger.logDetailed(1, "CCanvas -run : Exception caught", ex3);
        }
    }

    public void idleHook() {
    }

    public static void playSound(final byte b) {
        playSoundLoop(b, 1);
    }

    /**
     * Plays a sound by id with the given loop count, loading its player on first use, and does
     * nothing when sound is disabled in saved settings. A different player still playing is
     * stopped, waited on until it leaves the started state (400), and released before the new one
     * starts. A player already started is not restarted. Errors are logged and ignored.
     */
    public static void playSoundLoop(final byte b, final int loopCount) {
        if (!SaveManager.soundEnabled) {
            return;
        }
        try {
            if (BlackjackCanvas.sounds[b] == null) {
                loadSound(b);
            }
            final Player currentSound = (Player) BlackjackCanvas.sounds[b];
            // A failed load leaves the slot null, so nothing plays and the next call tries to load
            // again.
            if (currentSound != null) {
                if (BlackjackCanvas.currentSound != null && BlackjackCanvas.currentSound != currentSound) {
                    ((Player) BlackjackCanvas.currentSound).stop();
                    while (((Player) BlackjackCanvas.currentSound).getState() == 400) {
                        Thread.yield();
                    }
                    ((Player) BlackjackCanvas.currentSound).deallocate();
                }
                BlackjackCanvas.currentSound = currentSound;
                if (currentSound.getState() != 400) {
                    currentSound.prefetch();
                    currentSound.setLoopCount(loopCount);
                    currentSound.start();
                }
            }
        }
        catch (Exception ex) {
            RecordLogger.logDetailed(1, "playMMApiSound", ex);
        }
    }

    /**
     * Detects the media API by loading its Player interface: the class is found but cannot be
     * instantiated, which raises InstantiationException and counts as supported, while a missing
     * class reaches the general handler and returns false.
     */
    public static boolean supportsMMApi2() {
        try {
            Class.forName("javax.microedition.media.Player").newInstance();
            return true;
        }
        catch (InstantiationException ex2) {
            System.out.println("supportsMMApi(): return true");
            return true;
        }
        catch (Exception ex) {
            System.out.println("supportsMMApi(): return false");
            return false;
        }
    }

    /**
     * Creates and realizes a player for the sound file with this id and caches it in the matching
     * slot; it is not prefetched here, since playSoundLoop prefetches before starting. The file
     * name picks the content type: a name ending in .wav is played as wave audio and any other
     * name as MIDI. On failure it logs and returns null without caching.
     */
    public static Object loadSound(final byte b) {
        final String string = "/sounds/" + BlackjackCanvas.soundFiles[b];
        final boolean b2 = false;
        if (string != null) {
            if (string.length() != 0) {
                if (!string.equals("/sounds/")) {
                    Player player = null;
                    try {
                        Object o;
                        if (string.endsWith(".wav")) {
                            o = "audio/x-wav";
                        }
                        else {
                            o = "audio/midi";
                        }
                        (player = Manager.createPlayer(new Object().getClass().getResourceAsStream(string), (String) o)).realize();
                        if (b2) {
                            player.prefetch();
                        }
                        BlackjackCanvas.sounds[b] = player;
                        return player;
                    }
                    catch (Exception ex) {
                        RecordLogger.logAtLevel(1, "Error loading sound " + string);
                        player = null;
                        return player;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The Back command on the debug form returns the display to the main canvas.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == BlackjackCanvas.backCommand) {
            ConcreteMIDlet.display.setCurrent(ConcreteMIDlet.canvas);
        }
    }

    /**
     * Finds the position of a font in the fonts table with a linear search; a font not in the
     * table returns 0, the same as the first entry. The constructor must have filled fonts before
     * this is called.
     */
    public static int indexOfFont(final Font font) {
        for (int i = 0; i < BlackjackCanvas.fonts.length; ++i) {
            if (BlackjackCanvas.fonts[i].equals(font)) {
                return i;
            }
        }
        return 0;
    }

    static {
        // Eight image slots match the image ids 0 to 7; sound ids run from 0 to 10 and index the
        // eleven sound slots and file names, so the two sets of ids share numbering without
        // sharing slots.
        BlackjackCanvas.images = new Image[8];
        BlackjackCanvas.lastFrameTime = 0L;
        BlackjackCanvas.soundCount = 11;
        BlackjackCanvas.menuBackgroundId = 0;
        BlackjackCanvas.buttonsId = 1;
        BlackjackCanvas.cardsId = 2;
        BlackjackCanvas.chipsId = 3;
        BlackjackCanvas.gameBackgroundId = 4;
        BlackjackCanvas.strategyCardId = 5;
        BlackjackCanvas.splashId = 6;
        BlackjackCanvas.csLogoId = 7;
        BlackjackCanvas.handLostId = 8;
        BlackjackCanvas.handWonId = 9;
        BlackjackCanvas.simpleClickId = 10;
        BlackjackCanvas.sounds = new Object[soundCount];
        soundFiles = new String[]{"alert_window.mid", "betting_chips.mid", "cards_shuffle.mid", "cheering.mid", "clear_bet.mid", "deal_card.mid", "cards_shuffle.mid", "game_buttons.mid", "hand_lost.mid", "hand_won.mid", "simple_click.mid"};
        BlackjackCanvas.defaultIndices = new byte[]{-1, -1, -1, -1, -1};
        BlackjackCanvas.lock = new Object();
    }
}
