/*
 * Pauses a slalom with the star key and checks each pause item in turn: continue, restart and quit
 * event.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void continueRestartAndQuitFromThePauseMenu() throws Exception {
        Phone.toMainMenu();
        Phone.startEvent(2, 10);
        Dynamic skier = GameEngine.player;
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        for (int i = 0; i < 3; i++) {
            Phone.push(Phone.LEFT);
            Phone.push(Phone.RIGHT);
        }
        Phone.press(Phone.STAR);
        Phone.waitForMenu(10, 5);
        assertEquals("continue|restart|quit event|options|exit", Phone.items());
        // This is the race time shown when the pause began; the 1.5 s asleep while paused must not
        // add to it.
        long clock = System.currentTimeMillis() - GameEngine.levelStart;
        Thread.sleep(1500);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the race again", () -> GameEngine.state == 10 && !GameEngine.paused);
        // the clock resumes where it stopped
        assertTrue(System.currentTimeMillis() - GameEngine.levelStart - clock < 1000);
        assertTrue(skier.posX > 20);
        // The right soft key opens the same five-item pause menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(10, 5);
        Phone.choose(1);
        Phone.waitFor("the restart", () -> GameEngine.state == 10 && GameEngine.phase == 0);
        // The skier is the object captured before the pause, now put back at its start of 20.
        assertEquals(20, skier.posX);
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        Phone.press(Phone.STAR);
        Phone.waitForMenu(10, 5);
        // Quit event leads back to the event menu of four items.
        Phone.choose(2);
        Phone.waitForMenu(2, 4);
    }
}
