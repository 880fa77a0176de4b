/*
 * Plays a whole ski jump through the MIDlet and checks that its distance exceeds 50 and that its
 * points are twice the distance plus style.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkiJumpTest {

    @Test
    public void runInTakeOffBalanceAndLand() throws Exception {
        Phone.toMainMenu();
        Phone.startEvent(0, 20);
        Phone.jump();
        assertTrue(GameEngine.distance > 50);
        assertEquals(2 * GameEngine.distance + GameEngine.stylePoints, GameEngine.scoreBonus);
        Phone.waitForMenu(4, 2);
    }
}
