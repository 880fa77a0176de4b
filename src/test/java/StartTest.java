/*
 * Starts the MIDlet and waits through the splash (state 90) and title (91) to the five-item main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenTitleThenMainMenu() throws Exception {
        Phone.start();
        Phone.waitFor("splash", () -> WinterSports.game != null && GameEngine.state == 90);
        Phone.waitFor("title", () -> GameEngine.state == 91);
        Phone.waitForMenu(0, 5);
        assertEquals("play|options|help|about|exit", Phone.items());
    }
}
