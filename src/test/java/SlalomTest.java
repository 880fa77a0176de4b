/*
 * Drives a whole slalom with alternating pushes and checks the finishing time and score bonus.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlalomTest {

    @Test
    public void alternatingPushesToTheGoal() throws Exception {
        Phone.toMainMenu();
        Phone.startEvent(2, 10);
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        Phone.fastClock();
        Phone.pushToTheGoal();
        Phone.waitFor("the result", () -> GameEngine.state == 12);
        assertEquals(GameEngine.finishTime, GameEngine.totalTime);
        // The bonus is 8000 less a tenth of the time over 40000, and never below 0; for example,
        // 50000 gives 7000, and 120000 or more gives 0.
        assertEquals(Math.max(0, 8000 - (GameEngine.finishTime - 40000) / 10), GameEngine.scoreBonus);
        Phone.waitForMenu(4, 2);
    }
}
