/*
 * Checks the two timed modes and their high-score tables by playing them through Phone key
 * presses. Time Crunch ends when its countdown runs out, Hand Challenge counts its hands down from
 * 30, and both lead to a score screen where a name can be entered. The score tables are read back
 * after restarts and are also filled directly through insertScore to check ranking and the
 * game-over case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModesTest {
    @Test
    public void timeCrunchEndsOnTheClockAndItsHighScoreIsKept() throws Exception {
        Phone phone = Table.newGame(1);
        assertEquals(Boolean.TRUE, phone.get(Table.SCREEN + "clockView.visible"));
        // The countdown begins at 300 seconds; a read a moment later may be a few below, hence the
        // range, and the await shows it ticks.
        int start = ((Number) phone.get(Table.SCREEN + "clockView.countdown")).intValue();
        assertTrue(start <= 300 && start > 295);
        phone.await(() -> ((Number) phone.get(Table.SCREEN + "clockView.countdown")).intValue() < start);

        // Setting the countdown to 1 lets it run out at once, ending the mode with the untouched
        // 1000 chips as the score.
        phone.set(Table.SCREEN + "clockView.countdown", Integer.valueOf(1));
        phone.awaitScreen(103);
        assertEquals("High score!   $1000", phone.get(Table.SCREEN + "scoreTitleItem.fieldText"));
        assertEquals("Ace", phone.get(Table.SCREEN + "popup.fieldText"));
        // Three presses of key -8 remove "Ace"; two presses of key 2 enter "b" as on a multi-tap
        // keypad, and FIRE stores it in table 1, this mode's table.
        phone.press(-8, -8, -8, '2', '2', Phone.FIRE);
        phone.awaitValue("ConcreteMIDlet.highScoreNames[1]", "[b]");
        assertEquals("1. b", phone.get(Table.SCREEN + "scoreNameItems[0].fieldText"));

        // Opening screen 55 and coming back with SOFT_RIGHT must return to the score screen.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(55);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(103);

        Phone again = Phone.restart();
        // Four DOWN presses and FIRE reach screen 3, from which FIRE opens this mode's score table
        // with the saved entry.
        again.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        again.awaitScreen(3);
        again.press(Phone.FIRE);
        again.awaitScreen(103);
        assertEquals("Aces Time Crunch", again.get(Table.SCREEN + "scoreTitleItem.fieldText"));
        assertEquals("1. b", again.get(Table.SCREEN + "scoreNameItems[0].fieldText"));
        assertEquals("$1000", again.get(Table.SCREEN + "scoreValueItems[0].fieldText"));
    }

    @Test
    public void handChallengeCountsDownItsHandsToTheResultScreen() throws Exception {
        Phone phone = Table.newGame(2);
        phone.set("SaveManager.speed", Byte.valueOf((byte) 1));
        phone.set("SaveManager.startWithPreviousBet", Boolean.FALSE);
        // The label counts the hands left in the challenge, 30 at the start and 29 after one hand.
        assertEquals("30", phone.get(Table.SCREEN + "timerLabel.fieldText"));
        // Stacked as in leaveMidHand, the player's 19 beats the dealer's 17, winning 10 each time:
        // two wins give 1000 + 2 × 10 = 1020.
        Table.stack(phone, 10, 10, 9, 7);
        Table.deal(phone, 10);
        Table.act(phone, "Stand");
        Table.finish(phone);
        assertEquals("29", phone.get(Table.SCREEN + "timerLabel.fieldText"));

        // The test begins at the challenge's last hand.
        phone.set("ConcreteMIDlet.gameData.variantCountThree", Integer.valueOf(29));
        Table.stack(phone, 10, 10, 9, 7);
        Table.deal(phone, 10);
        Table.act(phone, "Stand");
        // After the last hand the label reads 0, and SOFT_LEFT moves on to the result screen.
        assertEquals("0", phone.get(Table.SCREEN + "timerLabel.fieldText"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(104);
        assertEquals("High score!   $1020", phone.get(Table.SCREEN + "scoreTitleItem.fieldText"));
        phone.press(Phone.FIRE);
        phone.awaitValue("ConcreteMIDlet.highScoreNames[0]", "[Ace]");
        assertEquals("[1020]", phone.get("ConcreteMIDlet.highScores[0]").toString());

        // FIRE starts a new challenge with 30 hands and the chips back at 1000.
        phone.press(Phone.FIRE);
        phone.awaitScreen(100);
        Table.awaitBet(phone);
        assertEquals("30", phone.get(Table.SCREEN + "timerLabel.fieldText"));
        assertEquals(1000, Table.chips(phone));
    }

    @Test
    public void aHandChallengeLeftForTheMenuLetsHighScoresAndANewGameOpenAfterARestart() throws Exception {
        Phone phone = Table.newGame(2);
        Table.stack(phone, 10, 10, 9, 7);
        Table.deal(phone, 1);
        Table.act(phone, "Stand");
        Table.finish(phone);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(1);

        Phone again = Phone.restart();
        // After the restart the label of the game screen reads 30 again.
        assertEquals("30", again.get("ConcreteMIDlet.gameScreen.timerLabel.fieldText"));
        again.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        again.awaitScreen(3);
        again.press(Phone.SOFT_RIGHT);
        again.awaitScreen(1);
        // Four UP presses and FIRE start a new game from the main menu, which must open on variant
        // 1 with table 0 still empty.
        again.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        again.awaitScreen(102);
        again.press(Phone.FIRE, Phone.FIRE);
        again.awaitScreen(100);
        Table.awaitBet(again);
        assertEquals("1", String.valueOf(again.get("ConcreteMIDlet.gameData.variant")));
        assertEquals("[]", again.get("ConcreteMIDlet.highScores[0]").toString());
    }

    @Test
    public void scoresRankHighestFirstTiesAfterFiveAtMostAndZeroIsGameOver() throws Exception {
        Phone phone = Table.newGame(1);
        Object table = phone.get("ConcreteMIDlet.gameScreen");
        int[] scores = {500, 700, 500, 100, 900, 300, 50};
        // insertScore returns the rank taken, ties going after equal scores: 500 is first, 700
        // moves ahead of it, the second 500 lands at 2, 100 at 3, 900 at 0, and 300 at 4 drops the
        // 100, while 50 is refused with -1 as the five places are full.
        int[] ranks = {0, 0, 2, 3, 0, 4, -1};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(ranks[i], ((Number) phone.call(table, "insertScore", 1, scores[i], "p" + i)).intValue());
        }
        assertEquals("[900, 700, 500, 500, 300]", phone.get("ConcreteMIDlet.highScores[1]").toString());
        assertEquals("[p4, p1, p0, p2, p5]", phone.get("ConcreteMIDlet.highScoreNames[1]").toString());

        // Ending the clock with no chips must show "Game Over!" without the name popup, and leave
        // the table unchanged.
        phone.set(Table.PLAYER + "chips", Integer.valueOf(0));
        phone.set(Table.SCREEN + "clockView.countdown", Integer.valueOf(1));
        phone.awaitScreen(103);
        assertEquals("Game Over!", phone.get(Table.SCREEN + "scoreTitleItem.fieldText"));
        assertEquals(Boolean.FALSE, phone.get(Table.SCREEN + "popupVisible"));
        assertEquals("[900, 700, 500, 500, 300]", phone.get("ConcreteMIDlet.highScores[1]").toString());
    }
}
