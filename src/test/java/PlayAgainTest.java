/*
 * Checks the play-again menu that follows a ski-jump fall: yes restarts the same event, no returns
 * to the event menu with the event still chosen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayAgainTest {

    /** Starts the run-in and never takes off: the jumper falls. */
    static void fall() throws Exception {
        Phone.waitFor("the start signal", () -> GameEngine.player.jumpState == 1);
        Phone.fastClock();
        Phone.press(Phone.SELECT);
        // Without a take-off key the run-in ends in jumpState 18, the fall.
        Phone.waitFor("the fall", () -> GameEngine.player.jumpState == 18);
        Phone.waitForMenu(9, 2);
        assertEquals("yes|no", Phone.items());
    }

    @Test
    public void yesRestartsTheEventNoGoesToTheEventMenu() throws Exception {
        Phone.toMainMenu();
        Phone.startEvent(0, 20);
        fall();
        Phone.choose(0);
        Phone.waitFor("the same event again", () -> GameEngine.state == 20 && GameEngine.phase == 0);
        fall();
        Phone.choose(1);
        Phone.waitForMenu(2, 4);
        assertEquals(12, GameEngine.gameType);
    }
}
