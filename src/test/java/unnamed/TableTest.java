/*
 * Plays whole rounds at the table with the phone's keys, stacking the shoe before each deal so
 * every card, result and chip count is known in advance. Each test starts its own game and reads
 * the shown message and the player's chips after Table.finish dismisses the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableTest {

    @Test
    public void aRegularRoundIsBetDealtStoodAndSettled() throws Exception {
        Phone phone = Table.newGame(0);
        assertEquals("$1000", phone.get(Table.SCREEN + "chipsLabel.fieldText"));
        // Two presses of the selected chip put 2 on the bet, and typing 5 appends a digit for 25;
        // the bet leaves the chips at once, so 1000 becomes 975.
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.awaitValue(Table.SCREEN + "betAmount", Integer.valueOf(2));
        phone.press('5');
        phone.awaitValue(Table.SCREEN + "betAmount", Integer.valueOf(25));
        assertEquals(975, Table.chips(phone));
        // Four steps left reach the Clear chip, which hands the whole bet back to the chips.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        phone.awaitValue(Table.PLAYER + "chips", Integer.valueOf(1000));
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.awaitValue(Table.SCREEN + "betLabel.fieldText", "$25");

        // Dealt in turn, the player gets 10 and 9 for 19 and the dealer 10 and 7 for 17, with the
        // dealer's second card face down until the player stands.
        Table.stack(phone, 10, 10, 9, 7);
        phone.press(Phone.SOFT_LEFT);
        Table.awaitTurn(phone);
        assertEquals(19, Table.value(phone, "player"));
        assertEquals(Boolean.FALSE, phone.get("ConcreteMIDlet.gameData.dealer.getCurrentHand().cards[1].faceUp"));
        assertEquals("[Stand, Hit, Double, Split, Strategy Card]", phone.get(Table.SCREEN + "playMenu.labels").toString());
        // Split is the one move disabled, since the player's 10 and 9 are not a pair.
        assertEquals("[true, true, true, false, true]", phone.get(Table.SCREEN + "playMenu.enabledFlags").toString());

        Table.act(phone, "Stand");
        assertEquals("[You win!]", Table.awaitMessage(phone));
        assertEquals(Boolean.TRUE, phone.get("ConcreteMIDlet.gameData.dealer.getCurrentHand().cards[1].faceUp"));
        assertEquals(17, Table.value(phone, "dealer"));
        Table.finish(phone);
        // The win pays 25; the next round starts with the previous bet of 25 on the table.
        assertEquals(1025, Table.chips(phone) + 25);
        assertEquals("$25", phone.get(Table.SCREEN + "betLabel.fieldText"));

        // Menu leaves the game in progress; a new game asks first, and No keeps it.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(1);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitScreen(102);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.awaitValue(Table.SCREEN + "newGameConfirm.visible", Boolean.TRUE);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.awaitValue(Table.SCREEN + "newGameConfirm.visible", Boolean.FALSE);
        // FIRE opens the confirmation again, then LEFT and FIRE take the other answer. The table
        // reopens as variant 2 with a fresh 1000 chips, so the earlier game is gone.
        phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.awaitScreen(100);
        Table.awaitBet(phone);
        assertEquals("2", String.valueOf(phone.get("ConcreteMIDlet.gameData.variant")));
        assertEquals(1000, Table.chips(phone));
    }

    /** Plays one hand of a bet of 10 on the stacked cards with these moves, and returns the result shown. */
    private static String hand(Phone phone, int[] cards, String... moves) throws Exception {
        Table.stack(phone, cards);
        Table.deal(phone, 10);
        // Each move goes through Table.act, which waits for the Actions menu first, so no key
        // lands while the previous move is still being played out.
        for (int i = 0; i < moves.length; i++) {
            Table.act(phone, moves[i]);
        }
        return Table.awaitMessage(phone);
    }

    @Test
    public void settlesBlackjackDoubleBustPushAndDealerDrawsThenTheDemoEnds() throws Exception {
        Phone phone = Table.newGame(0);
        // With no previous bet carried over, the chips after each finish show the full settlement.
        // Table.deal clears the bet anyway before typing 10.
        phone.set("SaveManager.speed", Byte.valueOf((byte) 1));
        phone.set("SaveManager.startWithPreviousBet", Boolean.FALSE);

        // Ace and king beat 9 and 7 with a blackjack, which pays 15 on 10 for 1015.
        assertEquals("[Blackjack!\nYou win]", hand(phone, new int[]{1, 9, 13, 7}));
        Table.finish(phone);
        assertEquals(1015, Table.chips(phone));

        // 5+6=11 doubles the bet to 20 and draws a 10 for 21 against 17, winning 20 for 1035.
        assertEquals("[You win!]", hand(phone, new int[]{5, 10, 6, 7, 10}, "Double"));
        assertEquals(21, Table.value(phone, "player"));
        Table.finish(phone);
        assertEquals(1035, Table.chips(phone));

        // 10+6=16 hits a king for 26 and loses 10, leaving 1025.
        assertEquals("[Bust!\nYou lose]", hand(phone, new int[]{10, 10, 6, 7, 13}, "Hit"));
        Table.finish(phone);
        assertEquals(1025, Table.chips(phone));

        assertEquals("[Push!]", hand(phone, new int[]{10, 10, 8, 8}, "Stand"));
        Table.finish(phone);
        assertEquals(1025, Table.chips(phone));

        // The dealer draws on 16 and stands on 21; this fifth hand is the demo's last.
        assertEquals("[You lose!]", hand(phone, new int[]{10, 10, 8, 6, 5}, "Stand"));
        assertEquals(21, Table.value(phone, "dealer"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(58);
        assertEquals("Exit", phone.get(Table.SCREEN + "backLabel"));
        assertEquals(1015, Table.chips(phone));
    }

    @Test
    public void splitsTakesInsuranceReshufflesAndEndsWhenTheChipsRunOut() throws Exception {
        Phone phone = Table.newGame(0);
        phone.set("SaveManager.speed", Byte.valueOf((byte) 1));
        phone.set("SaveManager.startWithPreviousBet", Boolean.FALSE);

        // The player's pair of 8s is what enables Split. The two split hands draw the 10 and the 9
        // for 18 and 17 against the dealer's 17, so one wins 10 and one pushes, for 1010.
        Table.stack(phone, 8, 10, 8, 7, 10, 9);
        Table.deal(phone, 10);
        Table.awaitTurn(phone);
        assertEquals("[true, true, true, true, true]", phone.get(Table.SCREEN + "playMenu.enabledFlags").toString());
        Table.act(phone, "Split");
        Table.act(phone, "Stand");
        Table.act(phone, "Stand");
        assertEquals("[You win!]", Table.awaitMessage(phone));
        assertEquals(2, ((java.util.Vector) phone.get(Table.PLAYER + "hands")).size());
        Table.finish(phone);
        assertEquals(1010, Table.chips(phone));

        // The dealer shows an ace: insurance is offered, bought for half the bet and paid twice its stake.
        Table.stack(phone, 10, 1, 9, 13);
        Table.deal(phone, 10);
        phone.awaitValue(Table.SCREEN + "betMenu.visible", Boolean.TRUE);
        phone.press(Phone.SOFT_LEFT);
        assertEquals("[Dealer has blackjack!, Insurance Win]", Table.awaitMessage(phone));
        Table.finish(phone);
        assertEquals(1005, Table.chips(phone));

        // Past the cut card the next round reshuffles the shoe.
        phone.set("ConcreteMIDlet.gameData.cutCardAt", Integer.valueOf(1000));
        Table.stack(phone, 10, 10, 8, 7);
        Table.deal(phone, 10);
        Table.act(phone, "Strategy Card");
        phone.awaitScreen(101);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(100);
        Table.act(phone, "Stand");
        Table.finish(phone);
        assertEquals(1015, Table.chips(phone));
        // A draw pile of over 140 cards shows the shoe was refilled.
        assertTrue(((java.util.Vector) phone.get("ConcreteMIDlet.gameData.drawPile")).size() > 140);

        // With exactly 10 chips, losing 17 to 18 leaves none, so the game ends with Game Over and
        // the game state returns to 0.
        phone.set(Table.PLAYER + "chips", Integer.valueOf(10));
        assertEquals("[You lose!]", hand(phone, new int[]{10, 10, 7, 8}, "Stand"));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitValue(Table.SCREEN + "startButton.visible", Boolean.TRUE);
        assertEquals("[Game Over!]", Table.awaitMessage(phone));
        assertEquals(0, ((Number) phone.get("ConcreteMIDlet.gameData.state")).intValue());

        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(1);
    }
}
