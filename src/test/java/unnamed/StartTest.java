/*
 * Launches the MIDlet and checks that it lands on the main menu, screen 1, with all eight items in
 * this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(1, phone.screen());
        Vector items = (Vector) phone.get(Table.SCREEN + "children");
        assertEquals("[New Game, Ace - $1000, Game Settings, Statistics, High Scores, Strategy Card, Instructions, About]",
                items.toString());
    }
}
