/*
 * Runs ski jumps with online on against a score server process started on a free port, and stops
 * that process after the last test. The tests run in name order and build on each other. a_ sees
 * an empty ranking, b_ sends two scores and keeps their points in the static fields, c_ checks the
 * ranking those two sends produced and starts a ghost race, and d_ ends that race and then fetches
 * with the server gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online on (the first-start default), against the score server stand-in on a free loopback port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    static Process server;
    /**
     * firstPoints is the first jump of b_, and bestPoints is the higher of b_'s two sent jumps.
     */
    static int firstPoints, bestPoints;

    @BeforeClass
    public static void start() throws Exception {
        int port = Phone.freePort();
        server = Phone.startServer(port);
        Phone.toMainMenuWithServerAt(port);
        Phone.choose(0);
        Phone.waitForMenu(1, 4);
        Phone.choose(0);
        // Stops on the ski jump menu, which has 4 items with online on. Every test starts and ends
        // here.
        Phone.waitForMenu(2, 4);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    /** Answers "submit score?" with yes and confirms the name entry's default name. */
    static void submit0() throws Exception {
        // In the 2-item "submit score?" menu, item 0 answers yes and item 1 answers no.
        Phone.waitForMenu(4, 2);
        Phone.choose(0);
        Phone.waitFor("the name entry", () -> GameEngine.state == 80);
        // Only '#' is pressed, so the name stays the default ".....", which c_ later finds in the
        // ranking.
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT); // '#'
    }

    static void submit() throws Exception {
        submit0();
        Phone.waitFor("the place", () -> GameEngine.state == 50 && GameEngine.messageText.startsWith("your place"));
    }

    @Test
    public void a_anEmptyRankingShowsNoRecords() throws Exception {
        // Item 1 opens the ghost race. With nothing ranked, it shows "NO RECORDS" and falls back
        // to the event menu.
        Phone.choose(1);
        Phone.waitFor("the error", () -> "NO RECORDS".equals(GameEngine.messageText));
        Phone.waitForMenu(2, 4);
    }

    @Test
    public void b_submitScoreShowsThePlaceTheServerComputed() throws Exception {
        Phone.choose(0);
        Phone.waitFor("the ski jump", () -> GameEngine.state == 20 && GameEngine.ready);
        Phone.jump();
        // scoreBonus holds the points of the jump just made.
        firstPoints = GameEngine.scoreBonus;
        submit();
        assertEquals("your place 1", GameEngine.messageText);
        Phone.waitForMenu(9, 2);
        Phone.choose(0);
        Phone.jump();
        int points = GameEngine.scoreBonus;
        submit();
        // The second jump ranks first only if it beats the first. A tie, e.g. 230 and 230, gives
        // "your place 2".
        assertEquals("your place " + (points > firstPoints ? 1 : 2), GameEngine.messageText);
        bestPoints = Math.max(points, firstPoints);
        Phone.waitForMenu(9, 2);
        // "no" skips sending
        Phone.choose(0);
        Phone.jump();
        Phone.waitForMenu(4, 2);
        // "No" to submitting leads to play-again, and "no" there returns to the event menu, so
        // this third jump never reaches the server.
        Phone.choose(1);
        Phone.waitForMenu(9, 2);
        Phone.choose(1);
        Phone.waitForMenu(2, 4);
    }

    @Test
    public void c_theGhostRaceListsTheRankingAndRacesTheChosenReplay() throws Exception {
        Phone.choose(1);
        // Three rows: the two ranked jumps from b_ and "back".
        Phone.waitForMenu(3, 3);
        String[] rows = Phone.items().split("\\|");
        assertEquals("back", rows[2]);
        String best = rows[0];
        Phone.press(Phone.SELECT);
        Phone.waitFor("the ghost race", () -> GameEngine.state == 20 && GameEngine.ready);
        // Points are zero-padded to four digits, e.g. 235 gives "1.^.....^0235".
        assertEquals(String.format("1.^.....^%04d", bestPoints), best);
        Dynamic ghost = GameEngine.ghost;
        assertNotNull(ghost);
        assertEquals(".....", GameEngine.ghostName);
        // the downloaded replay starts the run-in and takes off
        Phone.waitFor("the ghost's take-off", () -> ghost.jumpState >= 13);
    }

    @Test
    public void d_aGhostThatCannotBeFetchedLeadsBackToTheEventMenu() throws Exception {
        // the ghost race of c_ ends in a fall: play again? no
        Phone.fastClock();
        Phone.waitForMenu(9, 2);
        Phone.choose(1);
        Phone.waitForMenu(2, 4);
        Phone.choose(1);
        Phone.waitForMenu(3, 3);
        // Waits until the server process has ended, so the ghost fetch from SELECT cannot reach
        // it.
        server.destroy();
        server.waitFor();
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(2, 4);
        // After the failed fetch, no ghost is left set.
        assertNull(GameEngine.ghost);
    }
}
