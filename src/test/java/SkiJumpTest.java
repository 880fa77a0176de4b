import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkiJumpTest {

    @Test
    public void runInTakeOffBalanceAndLand() throws Exception {
        Phone.toMainMenu();
        Phone.startEvent(0, 20);
        Dynamic jumper = GameEngine.player;
        Phone.waitFor("the start signal", () -> jumper.trickState == 1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the table", () -> jumper.trickState == 12);
        Phone.hold(Phone.SELECT, () -> jumper.trickState == 13);
        while (jumper.trickState == 13) {
            int hill = jumper.startLandY + 160 + (jumper.jumpPosX - jumper.startLandX >> 1);
            if (jumper.handleX != 2)
                Phone.hold(jumper.handleX < 2 ? Phone.LEFT : Phone.RIGHT, () -> true);
            else if (jumper.handleY != 2)
                Phone.hold(jumper.handleY < 2 ? Phone.UP : Phone.DOWN, () -> true);
            else if (hill - jumper.jumpPosY < 40)
                Phone.hold(Phone.SELECT, () -> jumper.trickState != 13);
            Phone.steps(1);
        }
        Phone.waitFor("the result", () -> GameEngine.state == 22);
        assertTrue(GameEngine.distance > 50);
        assertEquals(2 * GameEngine.distance + GameEngine.stylePoints, GameEngine.scoreBonus);
        Phone.waitForMenu(4, 2);
    }
}
