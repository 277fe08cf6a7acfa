/*
 * A full-screen canvas that holds one active screen object. It sends key presses to that screen
 * and drives it from a background frame loop, repainting whenever the screen work leaves
 * repaintNeeded set. The constructor builds shared static tables of colors, fonts and short layout
 * arrays once. applyScreenLayout hands those tables to a screen according to its type and flags.
 * setScreen swaps the active screen under the shared lock. keyPressed turns a raw key into
 * keyAction and keyValue for handleKey, and run calls handleKey with the current key state about
 * every 40 ms. Images and sounds are loaded on demand into static caches indexed by byte id.
 */
package unnamed;

import com.welronix.acesblackjack.ConcreteMIDlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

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

/**
 * Implements Runnable so showNotify can start it as the frame thread, and CommandListener so the
 * debug form's Back command returns to the game.
 */
public class GameCanvas extends FullCanvas implements Runnable, CommandListener
{

    /**
     * Holds 35 after a first '#' press. A later '#' while RecordLogger.echo is set opens the debug
     * log form and resets it to 0.
     */
    private int debugStep;
    /**
     * commandAction recognises this command by reference identity.
     */
    public static final Command BACK_COMMAND = new Command("Back", Command.BACK, 1);

    public GameCanvas()
    {
        // run and keyPressed compare displayCanvas with this, so the frame loop keeps going only
        // while this instance is the one recorded here.
        displayCanvas = this;
        // Without platform double buffering, paint draws into an off-screen image of width by 208
        // and copies it out. backBuffer is static, so a later instance replaces it.
        if (!isDoubleBuffered())
            backBuffer = Image.createImage(getWidth(), getGameAreaHeight());
        // A non-null fonts array means an earlier instance already built the static tables, so
        // only sizeChanged runs.
        if (fonts != null)
        {
            sizeChanged(getWidth(), getHeight());
            return;
        }
        // RGB values picked by position, for example index 7 is white and index 8 is red.
        colors = (new int[] {
            0, 0x6c6b5d, 0x676766, 0xffdb62, 0xfee9a0, 0x5700, 255, 0xffffff, 0xff0000, 0xd8d4b0, 
            0x3d5289
        });
        // Standard MIDP constants: face 64 is proportional, style 0 is plain, 1 bold and 4
        // underlined, size 0 medium and 8 small. fontIndex depends on this order.
        fonts = (new Font[] {
            Font.getFont(64, 0, 0), Font.getFont(64, 1, 0), Font.getFont(64, 0, 8), Font.getFont(64, 1, 8), Font.getFont(64, 4, 8)
        });
        // Entries 3 and 4 capture the canvas width and game-area height at construction time; the
        // empty sizeChanged never rebuilds them.
        headerLayouts = (new short[][] {
            new short[] {
                225, 0, 0, (short)getWidth(), (short)getGameAreaHeight(), 158, 46, 155, 0, 13, 
                118, 160, 47, 145, 1, 10, 116, 33, 29, -10, 
                65, -29, -10, 65, 7, 1, 1, 176, 1, 208, 
                57, 32, 118, 176, 118, 208, 57, 32, 22, 10, 
                3, 4, 4, -6, 68, 2, 0, 0, 1
            }
        });
        cardLayouts = (new short[][] {
            new short[] {
                280, 52, 108, 0, 5, 2, -1, -1, -1, -1, 
                1, 1, 5, 2, 0, 0, 145, 16, 37, 14, 
                68, 7, 2, 3, 3, 22, 68, 75, 75, 65, 
                8, 14, 7, 1
            }, new short[] {
                284, 46, 118, 0, 5, 2, 0, 8, 44, 68, 
                7, 1, -1, -1, -1, -1, 1, 1, 5, 2, 
                0, 0, 145, 16, 37, 14, 68, 7, 2, 3, 
                3, 22, 68, 75, 75, 65, 8, 14, 7, 1
            }
        });
        bettingLayouts = (new short[][] {
            new short[] {
                4, 52, 108, 3, 4, 3, 0, 8, 44, 68, 
                7, 1
            }
        });
        buttonLayouts = (new short[][] {
            new short[] {
                0, 0, 10, 16, 68, 7, 2, 2, 14, 8, 
                68, 14, 7, 2, 2, 2, 2, 2, 8, 6, 
                3, 3
            }, new short[] {
                0, 0, 14, 4, 68, 7, 2, 2, 14, 8, 
                68, 14, 7, 2, 2, 2, 2, 2, 8, 6, 
                3, 3
            }
        });
        infoLayouts = (new short[][] {
            new short[] {
                0, 0, 1, 5, 2, 0, 3, 1, 12, 7, 
                2
            }
        });
        dealerLayouts = (new short[][] {
            new short[] {
                0, 2
            }
        });
        radioLayouts = (new short[][] {
            new short[] {
                0, 134, 45, 134, 34, 11, 11, 0
            }
        });
        checkBoxLayouts = (new short[][] {
            new short[] {
                0, 135, 68, 135, 57, 10, 10, 0
            }
        });
        strategyLayouts = (new short[][] {
            new short[] {
                0, 0, 76, 0, 101, 117, 25, 0, 2, 7, 
                0
            }
        });
        handLayouts = (new short[][] {
            new short[] {
                0, 0, 76, 0, 101, 117, 25, 0, 2, 7, 
                0
            }
        });
        spinnerLayouts = (new short[][] {
            new short[] {
                0, 1, 16, 5, 5, 14, 68, 7, 2, 117, 
                78, 131, 78, 7, 13, 0, 138, 78, 135, 78, 
                7, 13, 0
            }
        });
        textFieldLayouts = (new short[][] {
            new short[] {
                0, 2, 1, 6, 0, 7, 2, 2, 1, 0, 
                2, -1, 0, 0, 8
            }
        });
        betButtonLayouts = (new short[][] {
            new short[] {
                0, 0, 14, 14, 68, 7, 3
            }, new short[] {
                0, 0, 8, 14, 68, 7, 2
            }, new short[] {
                0, 0, 8, 14, 68, 7, 3
            }, new short[] {
                0, 0, 8, 14, 68, 7, 2
            }
        });
        // After this assignment row 3 differs from row 1 only at index 5, holding 8 instead of 7.
        betButtonLayouts[3][5] = 8;
        insuranceLayouts = (new short[][] {
            new short[] {
                0, 5, 5, 0, 0, 0, 0
            }
        });
        // These twelve values match entries 26 to 37 of headerLayouts[0]; buttonIconRect becomes
        // {1, 208, 57, 32}, leftButtonRect {1, 170, 57, 32} and rightButtonRect {118, 170, 57, 32}.
        int headerH[] = {
            1, 176, 1, 208, 57, 32, 118, 176, 118, 208, 
            57, 32
        };
        buttonIconRect = (new int[] {
            headerH[2], headerH[3], headerH[4], headerH[5]
        });
        leftButtonRect = (new int[] {
            1, 170, headerH[4], headerH[5]
        });
        rightButtonRect = (new int[] {
            118, 170, headerH[10], headerH[11]
        });
        surrenderLayouts = (new short[][] {
            new short[] {
                0, 0, 0, 129, 35, 0, 35, 129, 560, 9, 
                25, 52, 108
            }
        });
        standLayouts = (new short[][] {
            new short[] {
                0, 52, 108, 3, 4, 3, 8, 44, 68, 7, 
                1
            }
        });
        hitLayouts = (new short[][] {
            new short[] {
                0, 29, 144, 100
            }
        });
        // Both constructor paths end with this call. Its body here is empty, so it only matters to
        // a subclass that overrides it.
        sizeChanged(getWidth(), getHeight());
    }

    public void sizeChanged(int newWidth, int newHeight)
    {
    }

    /**
     * Loads images 0, 4, 1, 2 and 3 and the deal-card sound, ticking the splash screen after each
     * of the six. Images 5 to 7 load on their first loadImage call.
     */
    public void preloadResources()
    {
        //Preload Image
        loadImage((byte) 0);
        ConcreteMIDlet.splashScreen.tick();
        loadImage((byte) 4);
        ConcreteMIDlet.splashScreen.tick();
        loadImage((byte) 1);
        ConcreteMIDlet.splashScreen.tick();
        loadImage((byte) 2);
        ConcreteMIDlet.splashScreen.tick();
        loadImage((byte) 3);
        ConcreteMIDlet.splashScreen.tick();

        //Preload Sounds
        loadSound(GameCanvas.SOUND_DEAL_CARD);
        ConcreteMIDlet.splashScreen.tick();
    }

    /**
     * Returns the cached image when present. A null result is not cached, so the next call tries
     * again. Ids 0 to 7 each have a case; any other id throws ArrayIndexOutOfBoundsException from
     * the 8-slot cache.
     */
    public static Image loadImage(byte id)
    {

        if (imageCache[id] != null)
            return imageCache[id];
        switch (id)
        {
        case 0: // '\0'
            imageCache[id] = Sprite.loadImage("/images/menu_background.png");
            break;

        case 1: // '\001'
            imageCache[id] = Sprite.loadImage("/images/buttons.png");
            break;

        case 2: // '\002'
            imageCache[id] = Sprite.loadImage("/images/cards.png");
            break;

        case 3: // '\003'
            imageCache[id] = Sprite.loadImage("/images/chips.png");
            break;

        case 4: // '\004'
            imageCache[id] = Sprite.loadImage("/images/game_background.png");
            break;
        case 5:
            imageCache[id] = Sprite.loadImage("/images/strategy_card.png");
            break;
        case 6:
            imageCache[id] = Sprite.loadImage("/images/splash.png");
            break;
        case 7:
            imageCache[id] = Sprite.loadImage("/images/cs_logo.png");
            break;
        }
        return imageCache[id];
    }

    /**
     * Drops the cached reference so the next loadImage for this id reads the resource again.
     */
    public static final void clearImage(byte id)
    {
        imageCache[id] = null;
    }

    /**
     * Sets imageIndex, highlightImage, attributes and layout from screen.type. Unlisted types such
     * as 4 or 9 are left unchanged. Apart from type 1 and type 5, the arrays are shared
     * references, so a screen that writes into its layout changes it for every screen of that
     * kind.
     */
    public void applyScreenLayout(Sprite screen)
    {
        switch (screen.type)
        {
        case 1: // '\001'
            screen.imageIndex = 6;
            // Type 1 gets a fresh array on each call rather than a shared table.
            screen.layout = (new short[] {
                0, 27, 157, 27, 208, 120, 7, 10
            });
            break;

        case 2: // '\002'
            screen.imageIndex = 0;
            screen.highlightImage = 1;
            screen.attributes = headerLayouts[0];

            // Flag bit 2 selects the longer card layout, with 40 entries instead of 34.
            if ((screen.flags & 2) == 2)
            {
                screen.layout = cardLayouts[1];
            }
            else
            {
                screen.layout = cardLayouts[0];
            }

            screen.closeOnBack = true;
            break;

        case 3: // '\003'
            screen.imageIndex = 0;
            screen.highlightImage = 1;
            screen.attributes = headerLayouts[0];
            screen.layout = bettingLayouts[0];
            break;

        case 5: // '\005'
            screen.attributes = headerLayouts[0];
            screen.layout = (new short[] {
                0
            });
            break;

        case 6: // '\006'
            screen.imageIndex = 0;
            screen.highlightImage = 1;
            screen.attributes = headerLayouts[0];
            screen.layout = surrenderLayouts[0];
            break;

        case 7: // '\007'
            screen.imageIndex = 0;
            screen.highlightImage = 1;
            screen.attributes = headerLayouts[0];
            screen.layout = standLayouts[0];
            break;

        case 8: // '\b'
            screen.imageIndex = 0;
            screen.highlightImage = 1;
            screen.attributes = headerLayouts[0];
            screen.layout = hitLayouts[0];
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 13: // '\r'
        case 17: // '\021'
        case 20: // '\024'
        {
            // This is an exact comparison, not a bit test, so flags of 3 get buttonLayouts[0].
            if (screen.flags == 1)
            {
                screen.attributes = buttonLayouts[1];
            }
            else
            {
                screen.attributes = buttonLayouts[0];
            }

            if (screen.type == 11)
            {
                screen.layout = textFieldLayouts[0];

                // Text fields with detail text and no column count get min(maxLength, 10) columns,
                // or 10 when maxLength is 0 or less. For example, maxLength 6 gives 6 and 25 gives
                // 10.
                if (screen.detailText != null && screen.columns <= 0)
                {
                    screen.columns = screen.maxLength <= 0 ? 10 : Math.min(screen.maxLength, 10);
                }

                break;
            }

            switch (screen.type)
            {
            case 10: // '\n'
                // Type 10 always ends with buttonLayouts[1], whatever the flags check above chose.
                screen.attributes = buttonLayouts[1];

                if (screen.flags == 4)
                {
                    screen.layout = betButtonLayouts[2];
                    break;
                }

                if (screen.flags == 8)
                {
                    screen.layout = betButtonLayouts[3];
                    break;
                }

                // Flags 4 and 8 were handled above. Otherwise a label selects row 0 and no label
                // selects row 1.
                screen.layout = betButtonLayouts[screen.labelText != null ? 0 : 1];
                break;

            case 13: // '\r'
                screen.layout = dealerLayouts[0];
                break;

            case 17: // '\021'
                screen.layout = insuranceLayouts[0];
                break;

            case 20: // '\024'
                // Types 13 and 17 keep the attributes chosen by the flags check. Type 11 broke out
                // before this inner switch.
                screen.highlightImage = 1;
                screen.layout = spinnerLayouts[0];
                break;

            default:
                break;
            }
            break;
        }

        case 12: // '\f'
        case 14: // '\016'
            screen.highlightImage = 1;
            screen.attributes = infoLayouts[0];

            // Types 12 and 14 share the highlight image and info attributes and differ only in
            // layout.
            if (screen.type == 14)
            {
                screen.layout = radioLayouts[0];
            }
            else if (screen.type == 12)
            {
                screen.layout = checkBoxLayouts[0];
            }
            break;
        }
    }

    /**
     * start() runs outside the lock when setParent is true. The screen must not be null, since
     * onFocusChange(true) is called on it.
     */
    public void setScreen(Sprite screen, boolean setParent)
    {
        if (setParent)
            screen.start();

        synchronized(lock){
        	
	        // The old screen loses focus before the new one gains it, both under the lock, so the
	        // frame loop never sees a half-switched state.
	        if (currentScreen != null)
	            currentScreen.onFocusChange(false);
	        currentScreen = screen;
	        // Clearing painted makes keyPressed ignore keys until the new screen has been painted
	        // once. resetKeys drops any key still pending from the old screen.
	        painted = false;
	        resetKeys(true);
	        // No repaint call is made here; the next frame-loop tick or key press picks up this
	        // flag.
	        repaintNeeded = true;
	        currentScreen.onFocusChange(true);
	        
        }
    }

    public void paint(Graphics g)
    {
        try
        {
            // Only the top 208 pixels are drawn; anything below the game area is never painted.
            g.setClip(0, 0, getWidth(), getGameAreaHeight());

            Graphics realGraphics = null;
            if (backBuffer != null)
            {
                realGraphics = g;
                g = backBuffer.getGraphics();
                // The back buffer inherits the real clip, so the screen draws only the region the
                // system asked for.
                g.setClip(realGraphics.getClipX(), realGraphics.getClipY(), realGraphics.getClipWidth(), realGraphics.getClipHeight());
            }
            
            synchronized(lock){
            
	            if (currentScreen != null){
	                currentScreen.paint(g, 0, currentScreen.posX, currentScreen.posY, false);
	            }
	
	            if (backBuffer != null)
	            {
	                // Anchor 20 is TOP|LEFT, copying the buffer to the origin.
	                realGraphics.drawImage(backBuffer, 0, 0, 20);
	            }
	            // Setting this lets keyPressed start accepting input. It is left unchanged if
	            // painting throws, because the exception is caught and logged.
	            painted = true;
	            
            }
            
        }
        catch (Throwable t)
        {
            RecordLogger.logDetailed(1, "Paint exception", t);
        }
    }

    public void keyPressed(int keyCode)
    {
        if (!painted)
            return;
        // The first '#' only arms the debug sequence and still goes on to be mapped below as key
        // value 35. Other keys do not disarm it.
        if (debugStep != '#')
        {
            if (keyCode == 35)
                debugStep = 35;
        }
        else
        if (keyCode == 35 && RecordLogger.echo)
        {
            debugStep = 0;
            try
            {
                Form debugForm = new Form("Debug");
                debugForm.append(RecordLogger.memoryLog.toString());
                debugForm.addCommand(BACK_COMMAND);
                debugForm.setCommandListener(this);
                ConcreteMIDlet.display.setCurrent(debugForm);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return;
        }
        int absKeyCode = Math.abs(keyCode);
        // -6 and -7 are the FullCanvas soft-key codes; a soft key reported as 6 or 7 is turned
        // into them, and they are passed through as the action itself.
        if (absKeyCode == 6 || absKeyCode == 7)
            keyCode = -absKeyCode;
        boolean repaint = false;
        synchronized (lock)
        {
            // Key 8 and the two soft keys are passed through as the action itself. Digit keys
            // become action -101 with their value, for example keyCode 53 gives keyValue 5.
            if (keyCode == 8)
            {
                keyAction = 8;
            }
            else if (keyCode == -6 || keyCode == -7)
            {
                keyAction = keyCode;
            }
            else if (keyCode == -8)
            {
                keyAction = -101;
                keyValue = -8;
            }
            else if (keyCode >= 48 && keyCode <= 57)
            {
                keyAction = -101;
                keyValue = keyCode - 48;
            }
            else if (keyCode == 42)
            {
                keyAction = -101;
                keyValue = 42;
            }
            else if (keyCode == 35)
            {
                keyAction = -101;
                keyValue = 35;
            }
            else if (keyCode == 48)
            {
                keyAction = -101;
                keyValue = 48;
            }
            else
            {
                // getGameAction may return 0 for an unmapped key, in which case the screen is not
                // called.
                keyAction = getGameAction(keyCode);
            }
            if (keyAction != 0)
            {
                updateForInput();
                // repaintNeeded is read and cleared under the lock, but the repaint request is
                // made only after the lock is released.
                repaint = repaintNeeded;
                repaintNeeded = false;
            }
        }
        if (repaint)
            displayCanvas.repaint();
    }

    public int getGameAreaHeight()
    {
        // Fixed at 208 whatever getHeight() reports. The clip and back buffer both use it.
        return 208;
    }

    public void keyReleased(int keyCode)
    {
        // Any release clears the action. Until then, actions that updateForInput keeps are passed
        // to handleKey on each frame tick, so holding a direction repeats it.
        resetKeys(true);
    }

    /**
     * A false argument does nothing; only a true argument clears the key state.
     */
    public void resetKeys(boolean force)
    {
        if (force)
            synchronized (lock)
            {
                keyAction = 0;
                holdKey = false;
            }
    }

    /**
     * Called from keyPressed with the lock held. It returns handleKey's result, or false when
     * there is no action or no screen, or when an exception occurs.
     */
    private boolean updateForInput()
    {
        boolean result;
        try
        {
            if (keyAction == 0 || currentScreen == null)
            {
                result = false;
            }
            else
            {
                // Stamping the time here pushes the frame loop's next tick to at least 40 ms after
                // the key press.
                lastFrameTime = System.currentTimeMillis();
                if (currentScreen == null)
                    result = false;
                else
                    result = currentScreen.handleKey(keyAction, true, cursorX, cursorY, keyValue);
            }
        }
        catch (Throwable t)
        {
            RecordLogger.logDetailed(1, "updateForUserInput exception", t);
            result = false;
        }
        finally
        {
            // Soft keys, key 8 and holdKey are cleared so they act once. holdKey is read after
            // handleKey returns. Other actions remain in keyAction for the frame loop until
            // release.
            resetKeys(keyAction == -6 || keyAction == -7 || holdKey || keyAction == 8);
        }
        return result;
    }

    public void showNotify()
    {
        synchronized (lock)
        {
            // Only one frame thread runs at a time. After hideNotify clears gameThread, the next
            // show starts a new one.
            if (gameThread == null)
            {
            	
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
        displayCanvas = this;
    }

    public void hideNotify()
    {
        synchronized (lock)
        {
            if (gameThread != null)
            {
                // Clearing gameThread fails the loop condition in run. notify wakes the thread
                // from lock.wait so it exits without waiting out the rest of the frame.
                gameThread = null;
                lock.notify();
            }
        }
    }

    /**
     * The first tick comes after a one-second sleep. The loop ends once another thread becomes
     * gameThread or displayCanvas no longer points at this instance.
     */
    public void run()
    {
        // Used as a period in milliseconds, not frames per second.
        int frameRate = 40;
        
        try
        {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {}
        
        try
        {
            while (gameThread == Thread.currentThread() && displayCanvas == this)
            {
                boolean repaint = false;
                synchronized (lock)
                {
                    long curTime = System.currentTimeMillis();
                    if ((lastFrameTime == 0L || curTime - lastFrameTime >= 40L) && displayCanvas == this)
                    {
                        lastFrameTime = curTime;
                        if (currentScreen != null){
                            // The false argument separates these ticks from the key-press call in
                            // updateForInput. The current keyAction is passed, so a held key
                            // reaches the screen on every tick.
                            currentScreen.handleKey(keyAction, false, cursorX, cursorY, keyValue);
                            repaint = repaintNeeded;
                            repaintNeeded = false;
                        }
                    }
                }
                if (repaint)
                    displayCanvas.repaint();
                boolean doYield = true;
                synchronized (lock)
                {
                    // Time left in the 40 ms period. For a tick stamped at 1000 that finishes at
                    // 1012, the loop waits 28 ms. If handleKey overran, timeDiff is 0 or less and
                    // the thread yields instead.
                    long timeDiff = frameRate - (System.currentTimeMillis() - lastFrameTime);
                    if (gameThread == Thread.currentThread() && displayCanvas == this && timeDiff > 0L)
                    {
                        try
                        {
                            // wait releases the lock, so keyPressed and setScreen can run during
                            // the pause.
                            lock.wait(timeDiff);
                        }
                        catch (InterruptedException e) { }
                        doYield = false;
                    }
                }
                if (doYield)
                    Thread.yield();
            }
        }
        catch (Exception e)
        {
            RecordLogger.logDetailed(1, "CCanvas -run : Exception caught", e);
        }
    }

    public void onIdle()
    {
    	
    }

    public static void playSound(byte soundIndex)
    {
        // A loop count of 1 plays the sound once.
        playSoundLooped(soundIndex, 1);
    }

    /**
     * Does nothing when sound is disabled, and loads the player lazily. State 400 is
     * Player.STARTED, so a request for a sound already playing is dropped rather than restarted.
     */
    public static void playSoundLooped(byte soundIndex, int loopCounter)
    {
        if (!SaveManager.soundEnabled)
            return;
        try
        {
            if (soundPlayers[soundIndex] == null)
                loadSound(soundIndex);
            Player p = (Player)soundPlayers[soundIndex];
            if (p != null && p.getState() != 400)
            {
                p.prefetch();
                p.setLoopCount(loopCounter);
                p.start();
            }
        }
        catch (Exception ex)
        {
            RecordLogger.logDetailed(1, "playMMApiSound", ex);
        }
    }

    /**
     * Player is an interface, so newInstance throws InstantiationException when the class exists,
     * which counts as support. Any other exception gives false, including ClassNotFoundException
     * when the class is absent.
     */
    public static boolean supportsMMApi2()
    {
        try
        {
            Class.forName("javax.microedition.media.Player").newInstance();
            return true;
        }
        catch (InstantiationException e)
        {
            System.out.println("supportsMMApi(): return true");
            return true;
        }
        catch (Exception e)
        {
            System.out.println("supportsMMApi(): return false");
            return false;
        }
    }

    public static Object loadSound(byte soundIndex)
    {
        // An index outside 0 to 10 throws here, outside the try block, rather than being logged.
        String sound = (new StringBuffer()).append("/sounds/").append(SOUND_FILES[soundIndex]).toString();
        boolean prefetch = true;
        if (sound == null || sound.length() == 0 || sound.equals("/sounds/"))
            return null;
        InputStream is = null;
        try
        {
            is = (new Object()).getClass().getResourceAsStream(sound);
            // The content type follows the file extension: .wav maps to audio/x-wav and anything
            // else to audio/midi.
            Player player = Manager.createPlayer(is, sound.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            if (prefetch)
                player.prefetch();
            soundPlayers[soundIndex] = player;
            return player;
        }
        
         catch (Exception ex)
        {
            // On failure the stream is closed and the slot stays null, so each later
            // playSoundLooped call tries the load again.
            RecordLogger.logAtLevel(1, (new StringBuffer()).append("Error loading sound ").append(sound).toString());
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Exception e) {}
        }
        return null;
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == BACK_COMMAND)
        {
            // Returns to ConcreteMIDlet.gameCanvas, which need not be this instance.
            ConcreteMIDlet.display.setCurrent(ConcreteMIDlet.gameCanvas);
        }
    }

    /**
     * A linear search by equals. A font not in the table also returns 0, which cannot be told
     * apart from a match at index 0. The constructor must have run first, or fonts is null.
     */
    public static int fontIndex(Font f)
    {
        for (int i = 0; i < fonts.length; i++)
            if (fonts[i].equals(f))
                return i;

        return 0;
    }

    /**
     * An instance field, unlike the static state below.
     */
    public Canvas displayCanvas;
    public static Image backBuffer;
    public static Sprite currentScreen;
    /**
     * 0 means no action, -6 and -7 are soft keys, 8 is passed through, and -101 means keyValue
     * holds a digit or symbol. Any other value comes from getGameAction.
     */
    public static int keyAction;
    public static int cursorX;
    public static int cursorY;
    public static int keyValue;
    public static boolean holdKey;
    public static boolean painted;
    /**
     * setScreen sets this flag. keyPressed and run read and clear it under the lock before
     * requesting a repaint.
     */
    public static boolean repaintNeeded;
    private static Thread gameThread;
    /**
     * Shared by input handling and the frame loop. 0 lets the first tick run at once.
     */
    private static long lastFrameTime;
    /**
     * One slot for each image id 0 to 7 used by loadImage.
     */
    private static Image imageCache[] = new Image[8];
    /**
     * Each sound id indexes both SOUND_FILES and soundPlayers, in the same order.
     */
    public static byte SOUND_ALERT_WINDOW = 0;
    public static byte SOUND_BETTING_CHIPS = 1;
    public static byte SOUND_CARDS_SHUFFLE = 2;
    public static byte SOUND_CHEERING = 3;
    public static byte SOUND_CLEAR_BET = 4;
    public static byte SOUND_DEAL_CARD = 5;
    public static byte SOUND_ENTER_GAME = 6;
    public static byte SOUND_GAME_BUTTONS = 7;
    public static byte SOUND_HAND_LOST = 8;
    public static byte SOUND_HAND_WON = 9;
    public static byte SOUND_SIMPLE_CLICK = 10;
    public static int soundCount = 11;
    /**
     * Holds MMAPI Player objects, stored as Object and cast back in playSoundLooped.
     */
    public static Object soundPlayers[] = new Object[soundCount];
    private static final String SOUND_FILES[] = {
        "alert_window.wav", "betting_chips.wav", "cards_shuffle.wav", "cheering.wav", "clear_bet.wav", "deal_card.wav", "enter_game.wav", "game_buttons.wav", "hand_lost.wav", "hand_won.wav", 
        "simple_click.wav"
    };
    public static int colors[];
    public static Font fonts[];
    public static byte keyStates[] = {
        0, 0, 0, 0, 0
    };
    private static short headerLayouts[][];
    private static short cardLayouts[][];
    private static short bettingLayouts[][];
    private static short buttonLayouts[][];
    private static short dealerLayouts[][];
    private static short infoLayouts[][];
    private static short radioLayouts[][];
    private static short checkBoxLayouts[][];
    /**
     * strategyLayouts and handLayouts hold identical values in separate arrays, and
     * applyScreenLayout assigns neither.
     */
    public static short strategyLayouts[][];
    public static short handLayouts[][];
    private static short spinnerLayouts[][];
    private static short textFieldLayouts[][];
    private static short betButtonLayouts[][];
    private static short insuranceLayouts[][];
    public static int buttonIconRect[];
    public static int leftButtonRect[];
    public static int rightButtonRect[];
    public static short surrenderLayouts[][];
    public static short standLayouts[][];
    public static short hitLayouts[][];
    /**
     * Guards currentScreen, the key fields, repaintNeeded, lastFrameTime and gameThread. It also
     * serves as the wait and notify monitor for the frame loop.
     */
    public static Object lock = new Object();
}
