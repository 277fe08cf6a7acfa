/*
 * Drives the real game through Phone key presses to check the menu screens: game settings, player
 * name and money, statistics, saved hands, instructions, exit and the stored log. Small private
 * helpers wrap the repeated navigation and the reads of several fields at once. Each test gets a
 * fresh phone from Phone.start or Table.newGame. Tests of persistence call Phone.restart, which
 * keeps the same record store, so what the restarted phone shows must have been saved and loaded
 * by the game. Keys are sent only after awaitScreen has seen the target screen painted, because
 * earlier presses could reach the previous screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenusTest {
    /** Moves down the settings screen to the field of this label (and the group's choice of that label). */
    private static void focus(Phone phone, String label, String choice) throws Exception {
        // At most 30 positions are tried, each miss pressing DOWN once, so a label that is absent
        // or more than 30 presses away ends in the AssertionError below.
        for (int i = 0; i < 30; i++) {
            Object field = phone.get(Table.SCREEN + "getFocusedChild()");
            // With a choice given, the focused field's own focused child must also carry that
            // label, so a group such as "Speed" only matches once its focus has reached the
            // option, e.g. "Fastest".
            if (label.equals(phone.get(field, "labelText"))
                    && (choice == null || choice.equals(phone.get(phone.get(field, "getFocusedChild()"), "labelText")))) {
                return;
            }
            phone.press(Phone.DOWN);
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * FIRE on the focused check box flips it; the test relies on each call changing the stored
     * flag exactly once.
     */
    private static void toggle(Phone phone, String label) throws Exception {
        focus(phone, label, null);
        phone.press(Phone.FIRE);
    }

    private static String settings(Phone phone) throws Exception {
        // The order here fixes the order of the space-separated string compared below, e.g. "1 10
        // 25 500 false …"; trim drops the last space.
        String[] names = {"speed", "deckCount", "minBet", "maxBet", "allowInsurance", "doubleAfterSplit", "startWithPreviousBet",
            "pauseAtEnd", "soundEnabled", "autoPopup"};
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            values.append(phone.get("SaveManager." + names[i])).append(' ');
        }
        return values.toString().trim();
    }

    @Test
    public void gameSettingsAreShownChangedAndKeptAcrossARestart() throws Exception {
        Phone phone = Phone.start();
        // Two DOWN presses and FIRE from the main menu open the settings screen, whose defaults
        // are speed 3 and 3 decks.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(54);
        assertEquals("3", String.valueOf(phone.get("MenuScreens.instance.speedItem.getSelectedValue()")));
        assertEquals("3", phone.get("MenuScreens.instance.decksItem.fieldText"));

        focus(phone, "Speed", "Fastest");
        phone.press(Phone.FIRE);
        focus(phone, "Number of Decks:", null);
        // Three LEFT presses from 3 must end on 1; the field is then set straight to 10, and one
        // RIGHT must leave it at 10, so stepping up does not pass 10.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        phone.awaitValue("MenuScreens.instance.decksItem.fieldText", "1");
        phone.set("MenuScreens.instance.decksItem.fieldText", "10");
        phone.press(Phone.RIGHT);
        phone.awaitValue("MenuScreens.instance.decksItem.fieldText", "10");
        focus(phone, "Table Betting Limits", "$25-$500");
        phone.press(Phone.FIRE);
        toggle(phone, "Allow Insurance");
        toggle(phone, "Allow Double Down after a Split");
        toggle(phone, "Start with Previous Bet Amount");
        toggle(phone, "Pause at Game End");
        toggle(phone, "Sound On");
        toggle(phone, "Auto-popup Actions Menu");
        // SOFT_RIGHT leaves for the main menu, and only after that are the SaveManager values
        // compared.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(1);
        // Speed 1, 10 decks and limits 25 to 500, then the six toggled flags, each the opposite of
        // its starting value.
        String changed = "1 10 25 500 false false false true false false";
        assertEquals(changed, settings(phone));

        // The same values after a restart show they were written to the record store and read
        // back, and the reopened screen selects them.
        Phone again = Phone.restart();
        assertEquals(changed, settings(again));
        again.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        again.awaitScreen(54);
        assertEquals("1", String.valueOf(again.get("MenuScreens.instance.speedItem.getSelectedValue()")));
        assertEquals("10", again.get("MenuScreens.instance.decksItem.fieldText"));
        assertEquals("1", String.valueOf(again.get("MenuScreens.instance.limitsItem.getSelectedValue()")));
        assertEquals(Boolean.TRUE, again.get("MenuScreens.instance.pauseItem.checked"));
        assertEquals(Boolean.FALSE, again.get("MenuScreens.instance.insuranceItem.checked"));
    }

    @Test
    public void theTableFollowsTheSettings() throws Exception {
        Phone phone = Phone.start();
        String[] names = {"deckCount", "minBet", "maxBet", "allowInsurance", "doubleAfterSplit", "startWithPreviousBet", "pauseAtEnd", "soundEnabled", "autoPopup"};
        // These values are boxed as Integer and Boolean; speed is set apart with a Byte because
        // Field.set does not narrow an Integer into a byte field.
        Object[] values = {10, 25, 500, false, false, false, true, false, false};
        for (int i = 0; i < names.length; i++) {
            phone.set("SaveManager." + names[i], values[i]);
        }
        phone.set("SaveManager.speed", Byte.valueOf((byte) 1));
        phone.press(Phone.FIRE);
        phone.awaitScreen(102);
        phone.press(Phone.FIRE);
        Table.awaitBet(phone);
        // Ten decks of 52 cards give 520 cards in the draw pile.
        assertEquals(520, ((Vector) phone.get("ConcreteMIDlet.gameData.drawPile")).size());
        // The count of sounds played is kept so the end of the test can show that none played with
        // soundEnabled false.
        int played = SilentSoundCard.played;

        // A bet under the table minimum is raised to it; the next Deal deals.
        phone.press('5', Phone.SOFT_LEFT);
        phone.awaitValue(Table.SCREEN + "betAmount", Integer.valueOf(25));
        // The next cards are stacked so the dealt hand can be split, which is the first action
        // taken below.
        Table.stack(phone, 8, 1, 8, 7, 10, 10);
        phone.press(Phone.SOFT_LEFT);
        // After the deal only the actions button shows and neither menu opens by itself, in line
        // with autoPopup set to false.
        phone.awaitValue(Table.SCREEN + "actionsButton.visible", Boolean.TRUE);
        assertEquals(Boolean.FALSE, phone.get(Table.SCREEN + "betMenu.visible"));
        assertEquals(Boolean.FALSE, phone.get(Table.SCREEN + "playMenu.visible"));
        Table.act(phone, "Split");
        Table.openActions(phone);
        // The exact flag list pins which play actions stay enabled on a split hand under these
        // settings.
        assertEquals("[true, true, false, false, true]", phone.get(Table.SCREEN + "playMenu.enabledFlags").toString());
        // One Stand for each of the two split hands; both end in a push.
        Table.act(phone, "Stand");
        Table.act(phone, "Stand");
        assertEquals("[Push!]", Table.awaitMessage(phone));
        // pauseAtEnd is on, so after the wait the round is still held with the button reading
        // Continue.
        Thread.sleep(2500);
        assertEquals("Continue", phone.get(Table.SCREEN + "actionsButton.fieldText"));
        Table.finish(phone);
        // With startWithPreviousBet off, Player.reset preloads a bet of 0; the pushes return both
        // stakes, leaving the chips at 1000.
        assertEquals(0, ((Number) phone.get(Table.SCREEN + "betAmount")).intValue());
        assertEquals(1000, Table.chips(phone));
        assertEquals(played, SilentSoundCard.played);
    }

    @Test
    public void soundEffectsPlayThroughMmapiWhileSoundIsOn() throws Exception {
        // With soundEnabled still on, dealing must raise the play count and create a player at
        // index 7.
        Phone phone = Table.newGame(0);
        int played = SilentSoundCard.played;
        Table.stack(phone, 10, 10, 6, 7);
        Table.deal(phone, 10);
        Table.awaitTurn(phone);
        assertTrue(SilentSoundCard.played > played);
        assertNotNull(phone.get("GameCanvas.soundPlayers[7]"));

        // Sound is turned off mid-hand; the stand and its result must then play nothing, and no
        // player may be created at index 9.
        phone.set("SaveManager.soundEnabled", Boolean.FALSE);
        played = SilentSoundCard.played;
        Table.act(phone, "Stand");
        Table.awaitMessage(phone);
        assertEquals(played, SilentSoundCard.played);
        assertNull(phone.get("GameCanvas.soundPlayers[9]"));
    }

    @Test
    public void playerNameAndMoneyAreSavedAndAnEmptyNameOrMoneyIsRefused() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(57);
        assertEquals("Ace", phone.get("MenuScreens.instance.nameItem.fieldText"));
        // Three presses of key -8 remove the three letters of "Ace", so SOFT_LEFT must raise the
        // no-name alert and leave screen 57 open.
        phone.press(-8, -8, -8, Phone.SOFT_LEFT);
        phone.await(() -> phone.current() instanceof Alert);
        assertEquals("The player must have a name.", ((Alert) phone.current()).getString());
        assertEquals(57, phone.screen());

        phone.set("MenuScreens.instance.nameItem.fieldText", "Kim");
        phone.set("MenuScreens.instance.moneyItem.fieldText", "");
        // The alert replaced the canvas; putting the canvas back lets the next SOFT_LEFT reach the
        // player screen again.
        phone.call(phone.get("ConcreteMIDlet.display"), "setCurrent", phone.get("ConcreteMIDlet.gameCanvas"));
        phone.press(Phone.SOFT_LEFT);
        phone.await(() -> phone.current() instanceof Alert);
        assertEquals("The player must have money.", ((Alert) phone.current()).getString());
        // The refused save must keep the old name.
        assertEquals("Ace", phone.get(Table.PLAYER + "name"));

        phone.set("MenuScreens.instance.moneyItem.fieldText", "250");
        phone.call(phone.get("ConcreteMIDlet.display"), "setCurrent", phone.get("ConcreteMIDlet.gameCanvas"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(1);
        // Entry 1 of the main menu shows the player as name and money.
        assertEquals("Kim - $250", menu(phone).elementAt(1));

        Phone again = Phone.restart();
        assertEquals("Kim - $250", menu(again).elementAt(1));
    }

    private static Vector menu(Phone phone) throws Exception {
        return (Vector) phone.get(Table.SCREEN + "children");
    }

    @Test
    public void statisticsCountTheHandsAndOverallResetStaysAcrossARestart() throws Exception {
        // Stacked as in leaveMidHand, the player has 16 against the dealer's 17: hitting a 4 makes
        // 20 and stands to a win, while hitting a 10 makes 26 and busts.
        Phone phone = Table.newGame(0);
        Table.stack(phone, 10, 10, 6, 7, 4);
        Table.deal(phone, 10);
        Table.act(phone, "Hit");
        Table.act(phone, "Stand");
        Table.finish(phone);
        Table.stack(phone, 10, 10, 6, 7, 10);
        Table.deal(phone, 10);
        Table.act(phone, "Hit");
        Table.finish(phone);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(1);
        // Four DOWN presses and FIRE open screen 4, which offers this game's statistics (55) and,
        // one entry lower, the overall ones (56).
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(4);
        phone.press(Phone.FIRE);
        phone.awaitScreen(55);
        // Two Hit actions, one Stand, one win and one bust over two hands.
        String game = "Hands: 2 Wins: 1 Stays: 1 Hits: 2 Busts: 1";
        assertEquals(game, statistics(phone));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(4);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(56);
        assertEquals(game, statistics(phone));
        // SOFT_LEFT on the overall screen resets it to zero.
        phone.press(Phone.SOFT_LEFT);
        phone.awaitValue("MenuScreens.instance.handsItem.fieldText", "Hands: 0");

        Phone again = Phone.restart();
        // After the restart the reset row stays at 0 while the other row still counts its 2 hands.
        assertEquals(0, ((int[][]) again.get("ConcreteMIDlet.statistics"))[1][0]);
        assertEquals(2, ((int[][]) again.get("ConcreteMIDlet.statistics"))[0][0]);
    }

    private static String statistics(Phone phone) throws Exception {
        String[] items = {"handsItem", "winsItem", "staysItem", "hitsItem", "bustsItem"};
        // Joins the five field texts with single spaces, the form of the expected strings.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            text.append(i == 0 ? "" : " ").append(phone.get("MenuScreens.instance." + items[i] + ".fieldText"));
        }
        return text.toString();
    }

    /** Starts a regular game, deals 16 against the dealer's 10 and 7, and leaves the hand for the main menu. */
    private static Phone leaveMidHand() throws Exception {
        Phone phone = Table.newGame(0);
        Table.stack(phone, 10, 10, 6, 7);
        Table.deal(phone, 10);
        Table.awaitTurn(phone);
        // Two SOFT_RIGHT presses leave the table for the main menu with the 10 chip bet already
        // taken, so 990 chips remain.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.awaitScreen(1);
        return phone;
    }

    @Test
    public void aSavedRegularGameHasItsOwnMoneyOnThePlayerScreen() throws Exception {
        Phone phone = leaveMidHand();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(57);
        // The player screen shows the saved game's 990, not the starting 1000.
        assertEquals("990", phone.get("MenuScreens.instance.moneyItem.fieldText"));
        phone.set("MenuScreens.instance.nameItem.fieldText", "Kim");
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(1);
        // With a saved game the player appears at entry 2 of the menu, below Continue.
        assertEquals("Kim - $990", menu(phone).elementAt(2));
        assertEquals(1000, ((Number) phone.get(Table.PLAYER + "startingChips")).intValue());
    }

    @Test
    public void continueResumesTheSavedHandAfterARestart() throws Exception {
        Phone phone = leaveMidHand();
        // The cut card position is recorded so it can be compared after the restart.
        Object cut = phone.get("ConcreteMIDlet.gameData.cutCardAt") + "/" + phone.get("ConcreteMIDlet.gameData.cardsBeforeCut");
        assertEquals("Continue", menu(phone).elementAt(0));

        Phone again = Phone.restart();
        assertEquals("Continue", menu(again).elementAt(0));
        assertEquals("Ace - $990", menu(again).elementAt(2));
        again.press(Phone.FIRE);
        again.awaitScreen(100);
        assertEquals(16, Table.value(again, "player"));
        // The dealer's second card is still face down after the restart, so the hand resumes
        // mid-play.
        assertEquals(Boolean.FALSE, again.get("ConcreteMIDlet.gameData.dealer.getCurrentHand().cards[1].faceUp"));
        assertEquals(cut, again.get("ConcreteMIDlet.gameData.cutCardAt") + "/" + again.get("ConcreteMIDlet.gameData.cardsBeforeCut"));
        Table.act(again, "Stand");
        // Standing on 16 loses to the dealer's 17.
        assertEquals("[You lose!]", Table.awaitMessage(again));
        assertEquals(17, Table.value(again, "dealer"));
        Table.finish(again);
        // The shown chips must be 10 below the 990 seen before the hand was played out.
        assertEquals(990, Table.chips(again) + 10);
    }

    @Test
    public void instructionsPageOnWithNextAndAboutShowsTheLogo() throws Exception {
        Phone phone = Phone.start();
        // Six DOWN presses and FIRE open screen 2, where FIRE opens the instruction pages.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(2);
        phone.press(Phone.FIRE);
        phone.awaitScreen(52);
        String[] pages = {"Overview", "Rules", "Aces Time Crunch", "Aces Hand Challenge", "Main Menu Options", "Controls", "Game Settings", "Contact"};
        // SOFT_LEFT steps through the eight pages in this order.
        for (int i = 0; i < pages.length; i++) {
            phone.awaitValue(Table.SCREEN + "text", pages[i]);
            phone.press(Phone.SOFT_LEFT);
        }
        // One more SOFT_LEFT on the last page must leave it on Contact.
        assertEquals("Contact", phone.get(Table.SCREEN + "text"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(2);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(1);
        // From the main menu, DOWN and FIRE open the About screen, whose third child must show
        // image 7.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(53);
        assertEquals("About", phone.get(Table.SCREEN + "text"));
        assertEquals("7", String.valueOf(phone.get(Table.SCREEN + "children[2].imageIndex")));
    }

    @Test
    public void exitShowsTheDemoScreenThenEndsAndKeepsTheGame() throws Exception {
        Phone phone = leaveMidHand();
        // SOFT_RIGHT on the main menu shows screen 58 first; a second SOFT_RIGHT ends the MIDlet,
        // so the canvas is no longer shown.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(58);
        assertEquals("Demo Version", phone.get(Table.SCREEN + "text"));
        Object canvas = phone.get("ConcreteMIDlet.gameCanvas");
        phone.press(Phone.SOFT_RIGHT);
        phone.await(() -> phone.current() != canvas);

        Phone again = Phone.restart();
        // The hand left before exiting is still offered after the restart.
        assertEquals("Continue", menu(again).elementAt(0));
        assertEquals("Ace - $990", menu(again).elementAt(2));
    }

    @Test
    public void theStoredLogIsShownAtStartAndEchoOpensTheDebugForm() throws Exception {
        Phone phone = Phone.start();
        // With persist set, the log is kept in the record store, so the next start shows it in a
        // Log form before the menu.
        phone.set("RecordLogger.persist", Boolean.TRUE);
        phone.press(Phone.FIRE);
        phone.awaitScreen(102);

        Phone again = Phone.restart();
        Form log = (Form) again.current();
        assertEquals("Log", log.getTitle());
        assertTrue(log.get(0).toString().length() > 0);
        again.command("RecordLogger.exitCommand");
        again.await(() -> again.current() != log);

        Phone third = Phone.restart();
        // After the Log form has been left once, the next start goes straight to the main menu.
        assertEquals(1, third.screen());
        third.set("RecordLogger.echo", Boolean.TRUE);
        // With echo on, FIRE and two '#' presses must open the Debug form, and BACK must return to
        // the canvas.
        third.press(Phone.FIRE, '#', '#');
        third.await(() -> third.current() instanceof Form);
        assertEquals("Debug", ((Form) third.current()).getTitle());
        third.command("GameCanvas.BACK_COMMAND");
        third.await(() -> third.current() == third.get("ConcreteMIDlet.gameCanvas"));
    }
}
