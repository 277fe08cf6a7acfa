/*
 * Checks the rules directly on Hand, BlackjackGame and Sprite objects without a running table:
 * hand values, blackjack, bet limits and rectangle clipping. It then writes damaged records and
 * checks what a relaunch reads back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The hand and bet rules the table rests on, and the record store's damaged-record paths. */
public class RulesTest {

    /**
     * Every card gets suit 1, since only ranks count here; 1 is an ace and 13 counts as ten, as
     * the assertions below show.
     */
    private static Hand hand(int... ranks) {
        Hand hand = new Hand(null);
        for (int i = 0; i < ranks.length; i++) {
            hand.addCard(new Card((byte) ranks[i], (byte) 1));
        }
        return hand;
    }

    @Test
    public void acesCountElevenUntilTheyWouldBustAndOnlyTwoCardsMakeBlackjack() {
        // An ace is eleven while that fits: 11+6=17. With a 10 added it would make 27, so the ace
        // drops to one for 17. With 1, 1, 9 only one ace can stay eleven, giving 21.
        assertEquals(17, hand(1, 6).getValue());
        assertEquals(17, hand(1, 6, 10).getValue());
        assertEquals(21, hand(1, 1, 9).getValue());
        assertEquals(12, hand(13, 1, 1).getValue());
        assertTrue(hand(1, 13).isBlackjack());
        assertFalse(hand(1, 5, 5).isBlackjack());
        assertTrue(hand(13, 12, 5).isBust());
        assertFalse(hand(13, 1, 10).isBust());
    }

    @Test
    public void betLimitsFollowTheVariantAndTheTableSetting() {
        BlackjackGame game = new BlackjackGame();
        // These limits are static and shared, so the test sets them to 1 and 100 at the end.
        // Variant 1 takes them, while variant 3 answers 1 to 100 regardless.
        SaveManager.minBet = 25;
        SaveManager.maxBet = 500;
        game.variant = 1;
        assertArrayEquals(new int[]{25, 500}, game.getBetLimits());
        assertTrue(game.isInBetRange(25) && game.isInBetRange(500));
        assertFalse(game.isInBetRange(24) || game.isInBetRange(501));
        game.variant = 3;
        assertArrayEquals(new int[]{1, 100}, game.getBetLimits());
        SaveManager.minBet = 1;
        SaveManager.maxBet = 100;
    }

    @Test
    public void overlappingRectanglesIntersectInTheirCommonPart() {
        int[] clip = {0, 0, 176, 208};
        // Rectangles are x, y, width, height, and the first is cut in place. x runs from 100 to
        // min(176, 200)=176, a width of 76; y runs from 200 to min(208, 220)=208, a height of 8.
        Sprite.intersectRect(clip, new int[]{100, 200, 100, 20});
        assertArrayEquals(new int[]{100, 200, 76, 8}, clip);
    }

    @Test
    public void damagedRecordsGiveAFreshPlayerAndEmptyScores() throws Exception {
        // Records 2, 3 and 1 get damaged contents. The relaunch must still show a fresh $1000
        // player, no high scores, speed 1 and deck count 9.
        Phone phone = Phone.start();
        Class store = phone.type("SaveManager");
        phone.call(store, "saveRecord", new byte[][]{{0, 1, 2}}, Byte.valueOf((byte) 2));
        phone.call(store, "saveRecord", new byte[][]{{0, 0, 0, 0, 1, 0}}, Byte.valueOf((byte) 3));
        phone.call(store, "saveRecord", new byte[][]{{0, 1, 0, 0, 0, 9}}, Byte.valueOf((byte) 1));

        Phone again = Phone.restart();
        assertEquals("New Game", ((Vector) again.get(Table.SCREEN + "children")).elementAt(0));
        assertEquals("Ace - $1000", ((Vector) again.get(Table.SCREEN + "children")).elementAt(1));
        assertEquals("[]", again.get("ConcreteMIDlet.highScores[0]").toString());
        assertEquals("1 9", again.get("SaveManager.speed") + " " + again.get("SaveManager.deckCount"));
    }
}
