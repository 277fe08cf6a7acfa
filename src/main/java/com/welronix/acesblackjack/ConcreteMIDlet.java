/*
 * Entry point of the game: on first start it shows a splash sprite on a canvas and starts a worker
 * thread that loads settings, the saved game, high scores and resources, builds the cached menu
 * screens, then waits out the splash delay and switches to screen 1. Static fields hold the shared
 * state that other code reads: statistic rows, high score vectors, cached screens, the game data
 * and the display. Navigation goes through gotoScreen, which maps an id to a cached screen or asks
 * the factory for a new one. Cached screens exist only after run has created them.
 */
package com.welronix.acesblackjack;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BlackjackScreen;
import unnamed.BlackjackGame;
import unnamed.GameCanvas;
import unnamed.GameMenuScreen;
import unnamed.RecordLogger;
import unnamed.SaveManager;
import unnamed.MenuScreens;
import unnamed.Sprite;

/**
 * Runnable so the slow loading in run happens on its own thread while the canvas keeps drawing the
 * splash.
 */
public class ConcreteMIDlet extends MIDlet implements Runnable {
    /**
     * Slot indices into each statistics row; SLOT_COUNT is the row length.
     */
    public static int SLOT_HANDS = 0;
    public static int SLOT_WINS = 1;
    public static int SLOT_STANDS = 2;
    public static int SLOT_HITS = 3;
    public static int SLOT_BUSTS = 4;
    public static int SLOT_DOUBLES = 5;
    public static int SLOT_INSURANCES = 6;
    public static int SLOT_SPLITS = 7;
    public static int SLOT_TOTAL_BET = 8;
    public static int SLOT_TOTAL_WON = 9;
    public static int SLOT_COUNT = 10;
    /**
     * Indexed as statistics[row][slot]; clearStatistics zeroes one whole row.
     */
    public static int[][] statistics;

    /**
     * highScores and highScoreNames are cleared together when no saved players can be loaded.
     */
    public static Vector[] highScores;
    public static Vector[] highScoreNames;


    static {
        // Two rows, each holding SLOT_COUNT values; highScores and highScoreNames also use
        // indices 0 and 1.
        statistics = new int[2][SLOT_COUNT];
        highScores = new Vector[]{new Vector(),new Vector()};
        highScoreNames = new Vector[]{new Vector(),new Vector()};
    }
    
    /** Splash delays in milliseconds */
    private static long[] splashDelays = new long[]{
            5*1000
    };
    private static int splashStep = 0;


    public static GameCanvas gameCanvas;
    public static Sprite splashScreen;
    public static Sprite firstScreen;
    public static Sprite screen102;
    public static Sprite gameScreen;
    public static Sprite screen3;
    public static Sprite screen103;
    public static Sprite screen104;
    public static Sprite screen4;
    public static MenuScreens screenFactory;

    /**
     * Set in the constructor so static code can reach the running MIDlet.
     */
    public static ConcreteMIDlet instance;
    public static Display display;
    public static Vector pendingItems = new Vector();
    public static BlackjackGame gameData;

    public ConcreteMIDlet() {
        instance = this;
    }

    /**
     * Saves the current game on every exit, whatever the unconditional flag says.
     */
    public void destroyApp(boolean unconditional) {
        SaveManager.saveGame(gameData);
        notifyDestroyed();
    }

    /**
     * gameCanvas is still null if the log screen was shown instead of the game, or before startApp
     * has run.
     */
    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.onIdle();
        }
    }

    public void startApp() {
        // startApp is called again after each resume; this check limits setup and the loader
        // thread to the first call.
        if (display == null) {
            display = Display.getDisplay(this);
            
            // When the log is shown, setup stops here and no canvas or thread is created.
            if (RecordLogger.showLog(display,this)) {
                return;
            }
            screenFactory = MenuScreens.instance;
            gameCanvas =  new GameCanvas();

            // The splash sprite is built for the current step, 0 on the first pass.
            splashScreen = new Sprite(1,splashStep);
            gameCanvas.setScreen(splashScreen, true);
            display.setCurrent(gameCanvas);
            new Thread(this).start();
        }
        
        RecordLogger.logAtLevel(1,"startApp: end");
    }

    public void run() {
        try {
            RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start");
            // Taken before loading so that loading time counts toward the delay: if loading takes
            // 3000 ms of the 5000 ms delay, the loop below waits about 2000 ms more.
            long splashStart = System.currentTimeMillis();
            
            // All loading happens only on the first pass; later passes, if more delays exist, only
            // show another splash.
            if (splashStep == 0) {
                // Each tick between stages lets the splash advance while loading goes on.
                splashScreen.tick();
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start game settings loading");
                SaveManager.loadSettings();//1: game settings loading
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: game settings loaded");
                splashScreen.tick();
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start game data loading");
                gameData = new BlackjackGame();        //2: current game data loading
                // Without a saved game, a new player is set up with 300 on the time counter.
                if (!SaveManager.loadGame(gameData)) {
                    gameData.player.initNew();
                    gameData.setTimeLeft(300);
                }
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: game data loaded");
                splashScreen.tick();
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start player data loading");
                {//3: player data loading
                    // Failed player loading leaves empty score lists rather than partial data.
                    if (!SaveManager.loadPlayers()) {
                        highScores[0].removeAllElements();
                        highScores[1].removeAllElements();
                        highScoreNames[0].removeAllElements();
                        highScoreNames[1].removeAllElements();
                    }
                }
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: player data loaded");
                splashScreen.tick();
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start resources loading");
                gameCanvas.preloadResources();

                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: recources loading done");
                splashScreen.tick();

                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start screens creation");
                // Screens 1, 102, 100, 3, 104, 103 and 4 are built once here and reused by
                // gotoScreen; only the game screen is started.
                firstScreen = screenFactory.createScreen((byte) 1);
                screen102   = screenFactory.createScreen((byte) 102);
                gameScreen  = screenFactory.createScreen((byte) 100);
                gameScreen.start();
                splashScreen.tick();
                
                screen3     = screenFactory.createScreen((byte) 3);
                screen104   = screenFactory.createScreen((byte) 104);
                screen103   = screenFactory.createScreen((byte) 103);
                screen4     = screenFactory.createScreen((byte) 4);
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: screens creation done");
                splashScreen.tick();
            }
            //время которое показывается сплэш (дополнительное)
            RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start delay for the splash screen");
            // Polls every 100 ms until the delay has passed since splashStart, ticking the splash
            // each time.
            while (splashDelays[splashStep] - (System.currentTimeMillis() - splashStart) > 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                splashScreen.tick();
            }
            RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: end delay for the splash screen");
            // With the single delay, splashStep becomes 1, which is not below the length 1, so the
            // splash is dropped, image 6 is cleared and screen 1 is shown.
            splashStep++;
            if (splashStep >= splashDelays.length) {
                splashScreen = null;
                GameCanvas.clearImage((byte) 6);
                gotoFirstScreen();
            }  else {
             RecordLogger.logAtLevel(1,"ConcreteMIDlet.run: start new thread with splash");
                splashScreen = new Sprite(1, splashStep);
             gameCanvas.setScreen(splashScreen, true);
                // A further pass reruns run on a new thread, skipping the loading block.
                new Thread(this).start();
            }
        } catch (Exception e) {
            RecordLogger.logDetailed(1,"FATAL ERROR INITIALIZING",e);
            // If the failure happened before firstScreen was built, gotoScreen finds it null and
            // only logs that.
            gotoScreen((byte) 1);
        }
        
   }

    public static final void gotoFirstScreen() {
        RecordLogger.logAtLevel(1,"gotoFirstScreen().start");
        gotoScreen((byte) 1, true);
        RecordLogger.logAtLevel(1,"gotoFirstScreen().end");
    }

    public static final void gotoScreen(byte screenID) {
        gotoScreen(screenID,true);
    }

    /**
     * When first is true the factory refreshes the screen before the canvas shows it, and the flag
     * is also passed to setScreen.
     */
    public static final void gotoScreen(byte screenID,boolean first) {
        Sprite screen = null;
        
        RecordLogger.logAtLevel(1,"ConcreteMIDlet.gotoScreen: get screen "+screenID);
        switch (screenID) {
            case 3:
                screen = screen3;
                break;
            case 4:
                screen = screen4;
                break;
            case 100:
                screen = gameScreen;
                break;
            case 104:
                screen = screen104;
                // Leaving the game screen (index 100) for screen 104, 103 or 1 saves the game
                // first.
                if(GameCanvas.currentScreen!=null &&GameCanvas.currentScreen.index == 100) {
                    SaveManager.saveGame(gameData);
                }
                break;
                case 103:
                screen = screen103;
                if(GameCanvas.currentScreen!=null &&GameCanvas.currentScreen.index == 100) {
                    SaveManager.saveGame(gameData);
                }
                break;
            case 1:
                screen = firstScreen;
                if(GameCanvas.currentScreen!=null &&GameCanvas.currentScreen.index == 100) {
                    SaveManager.saveGame(gameData);
                }
                break;
            case 102:
                screen = screen102;
                break;
            default:
                //create screen
                screen = screenFactory.createScreen(screenID);
                first = true;
                break;
        }

        // A null screen leaves the current screen in place.
        if (screen != null){
            if (first) {
                RecordLogger.logAtLevel(1,"ConcreteMIDlet.gotoScreen: init the screen");
                screenFactory.refreshScreen(screen);
            }
            RecordLogger.logAtLevel(1,"ConcreteMIDlet.gotoScreen: set screen "+screenID + " as current");
            gameCanvas.setScreen(screen, first);
            RecordLogger.logAtLevel(1,"ConcreteMIDlet.gotoScreen: set screen "+screenID + " as current done");
        } else {
            RecordLogger.logAtLevel(1,"ConcreteMIDlet.gotoScreen: screen is null");
        }
     }

    public static final void setHintMode(boolean enabled) {
        // The flag is set before screen 58 is built, since that id goes through the factory and is
        // refreshed on each visit.
        screenFactory.atRootMenu = enabled;
        gotoScreen((byte) 58, true);
    }

    /** Goes to screen 104 and passes the scores to it */
    public static final void showHandChallengeResult(boolean full, String scoreTitle, int newRank) {
        // The scores are passed after gotoScreen has refreshed and shown screen 104; 103 below
        // follows the same order.
        gotoScreen((byte) 104);
        ((GameMenuScreen)screen104).updateScores(full, scoreTitle, newRank);
    }
    public static final void showTimeCrunchResult(boolean full, String scoreTitle, int newRank) {
        gotoScreen((byte) 103);
        ((GameMenuScreen)screen103).updateScores(full, scoreTitle, newRank);
    }
    public static final void showGameScreen(boolean newGame,byte level) {
        // For a new game the round is started after switching screens, then the game screen's UI
        // is refreshed to show the round's state.
        gotoScreen((byte) 100);
        if (newGame) {
            ConcreteMIDlet.gameData.startRound(true,level);
        }
        ((BlackjackScreen)gameScreen).refreshUi();
    }

    /** Shows a modal error alert */
    public static final void showAlert(String title, String message){
        // An alert with FOREVER timeout stays until the user dismisses it, and replaces the canvas
        // as the current displayable.
        Alert alert = new Alert(title, message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        ConcreteMIDlet.display.setCurrent(alert);
    }

    /** Очищает во всех игроков значенияданного типа*/
    public static final void clearStatistics(int type) {
        // type must be 0 or 1, since statistics has two rows.
        for (int p=0; p < SLOT_COUNT; p++) {
            // type picks the row, so only 0 and 1 are valid; other values throw
            // ArrayIndexOutOfBoundsException.
            statistics[type][p] = 0;
        }
    }

}
