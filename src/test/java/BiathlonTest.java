/*
 * Plays one whole biathlon through the Phone helper: it starts event 1 from the main menu, waits
 * for the countdown, then polls the skier until GameEngine.state leaves 0. Each loop pass acts on
 * skier.runState. In state 0 it alternates LEFT and RIGHT pushes, or pushes DOWN where slopeType
 * is 2. In state 3 it steers the aim and fires. Afterwards it checks the final state, the range
 * and shot counts, and the time-penalty and bonus formulas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BiathlonTest {

    @Test
    public void threeLapsWithTheRangeToTheResult() throws Exception {
        Phone.toMainMenu();
        Phone.startEvent(1, 0);
        Dynamic skier = GameEngine.player;
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        int side = Phone.LEFT, ranges = 0, shots = 0;
        boolean atRange = false;
        while (GameEngine.state == 0) {
            // A range is counted only on the step into state 3, because the loop sees the same
            // stop on many passes. State 4 also counts as at the range, so going from 4 back to 3
            // is not counted again.
            if (skier.runState == 3 && !atRange)
                ranges++;
            atRange = skier.runState == 3 || skier.runState == 4;
            if (skier.runState == 0) {
                Phone.fastClock();
                Phone.push(skier.slopeType == 2 ? Phone.DOWN : side);
                side = side == Phone.LEFT ? Phone.RIGHT : Phone.LEFT;
            } else if (skier.runState == 3) {
                // the skier stopped at the range: aim against the sway and fire five shots
                GameEngine.frameTimes[0] = 40;
                Phone.steps(1);
                // On the first range only, the first shot is fired before any aiming, so at least
                // one miss is certain, which the missCount check below needs.
                if (ranges == 1 && skier.shots == 0) {
                    // the first shot leaves at once, off the aim: a miss
                    shots++;
                    Phone.hold(Phone.SELECT, () -> skier.shots > 0);
                } else if (skier.aimX < -6) {
                    WinterSports.game.keyPressed(Phone.RIGHT);
                } else if (skier.swayPos < 12 && skier.swayPos > -12) {
                    shots++;
                    int before = skier.shots;
                    Phone.hold(Phone.SELECT, () -> skier.shots != before);
                }
            } else {
                Thread.sleep(1);
            }
        }
        assertEquals(2, GameEngine.state);
        assertEquals(3, ranges);
        assertEquals(15, shots);
        assertTrue(skier.missCount >= 1);
        // Each miss adds 5000, e.g. finishTime 100000 with 2 misses gives 110000.
        assertEquals(GameEngine.finishTime + 5000L * skier.missCount, GameEngine.totalTime);
        // With integer division, a totalTime of 110000 gives 9000 - 2000 = 7000. At 180000 or more
        // the bonus clamps to 0.
        assertEquals(Math.max(0, 9000 - (GameEngine.totalTime - 90000) / 10), GameEngine.scoreBonus);
        Phone.waitForMenu(4, 2);
    }
}
