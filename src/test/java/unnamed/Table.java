package unnamed;

import java.util.Vector;

/** Plays at the table (screen 100) with the phone's keys, on a shoe whose next cards a test may choose. */
final class Table {
    static final String SCREEN = "GameCanvas.currentScreen.";
    static final String PLAYER = "ConcreteMIDlet.gameData.player.";

    private Table() {
    }

    /** Starts the MIDlet and opens New Game item 0 (Aces Blackjack), 1 (Time Crunch) or 2 (Hand Challenge). */
    static Phone newGame(int item) throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.FIRE);
        phone.awaitScreen(102);
        for (int i = 0; i < item; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.awaitScreen(100);
        awaitBet(phone);
        return phone;
    }

    /** Waits for the chip bar and the Deal button of the next round. */
    static void awaitBet(Phone phone) throws Exception {
        phone.awaitValue(SCREEN + "dealButton.visible", Boolean.TRUE);
    }

    /** Clears the bet with the Clear chip, types the new one in digits and deals. */
    static void deal(Phone phone, int bet) throws Exception {
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        String digits = Integer.toString(bet);
        for (int i = 0; i < digits.length(); i++) {
            phone.press(digits.charAt(i));
        }
        phone.press(Phone.SOFT_LEFT);
    }

    /** Puts cards of these ranks on top of the shoe, first dealt first: player, dealer, player, dealer, then draws. */
    static void stack(Phone phone, int... ranks) throws Exception {
        Vector pile = (Vector) phone.get("ConcreteMIDlet.gameData.drawPile");
        Vector chosen = new Vector();
        for (int r = 0; r < ranks.length; r++) {
            for (int i = pile.size() - 1; i >= 0; i--) {
                if (((Number) phone.get(pile.elementAt(i), "rank")).intValue() == ranks[r]) {
                    chosen.addElement(pile.elementAt(i));
                    pile.removeElementAt(i);
                    break;
                }
            }
        }
        for (int i = chosen.size() - 1; i >= 0; i--) {
            pile.addElement(chosen.elementAt(i));
        }
    }

    /** Waits until the Actions menu is up for the player's move. */
    static void awaitTurn(Phone phone) throws Exception {
        phone.awaitValue(SCREEN + "playMenu.visible", Boolean.TRUE);
        phone.awaitValue(SCREEN + "playMenu.pendingState", Integer.valueOf(-1));
    }

    /** Waits for the player's move and opens the Actions menu where the auto-popup setting has not. */
    static void openActions(Phone phone) throws Exception {
        phone.awaitValue(SCREEN + "state", Integer.valueOf(7));
        phone.awaitValue(SCREEN + "actionsButton.visible", Boolean.TRUE);
        if (Boolean.FALSE.equals(phone.get("SaveManager.autoPopup")) && Boolean.FALSE.equals(phone.get(SCREEN + "playMenu.visible"))) {
            phone.press(Phone.SOFT_LEFT);
        }
        awaitTurn(phone);
    }

    /** Picks the named move (Stand, Hit, Double, Split, Strategy Card) in the Actions menu with the joystick. */
    static void act(Phone phone, String move) throws Exception {
        openActions(phone);
        Vector labels = (Vector) phone.get(SCREEN + "playMenu.labels");
        int target = labels.indexOf(move);
        for (int i = 0; i < labels.size() && target != ((Number) phone.get(SCREEN + "playMenu.selectedIndex")).intValue(); i++) {
            phone.press(target < ((Number) phone.get(SCREEN + "playMenu.selectedIndex")).intValue() ? Phone.UP : Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    /** Waits for the shown result and returns its text. */
    static String awaitMessage(Phone phone) throws Exception {
        phone.awaitValue(SCREEN + "actionsButton.fieldText", "Continue");
        return String.valueOf(phone.get(SCREEN + "messagePanel.texts"));
    }

    /** Dismisses each result with Continue until the next round asks for a bet. */
    static void finish(Phone phone) throws Exception {
        phone.await(() -> {
            if ("Continue".equals(phone.get(SCREEN + "actionsButton.fieldText")) && Boolean.TRUE.equals(phone.get(SCREEN + "actionsButton.visible"))) {
                phone.press(Phone.SOFT_LEFT);
            }
            return Boolean.TRUE.equals(phone.get(SCREEN + "dealButton.visible"));
        });
    }

    static int chips(Phone phone) throws Exception {
        return ((Number) phone.get(PLAYER + "chips")).intValue();
    }

    /** The value of the player's (or the dealer's) current hand. */
    static int value(Phone phone, String who) throws Exception {
        return ((Number) phone.get("ConcreteMIDlet.gameData." + who + ".getCurrentHand().getValue()")).intValue();
    }
}
