/*
 * Runs slaloms with online off and checks what they leave behind locally. The tests depend on
 * running in name order. b_ sets two runs and a name, c_ reads the tables those runs entered, and
 * d_ races the ghost of the faster run. finished() holds the shared best frame and time between
 * tests. slalom() and toSlalomMenu() are the two ways of reaching a run or the event menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Online off: local records, the name entry, the high-score tables and the local ghost race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineTest {

    /** The finish frame of the best run so far, and its time. */
    static long bestFrame, bestTime = Long.MAX_VALUE;

    /**
     * Reads the frame before waiting for the name entry, so the frame kept is the one at the goal
     * and not a later one. Since bestTime starts at Long.MAX_VALUE, the first run is always kept,
     * and later runs replace it only when strictly faster.
     */
    static void finished() throws Exception {
        long frame = GameEngine.frame;
        Phone.waitFor("the name entry", () -> GameEngine.state == 80);
        if (GameEngine.scoreTime < bestTime) {
            bestTime = GameEngine.scoreTime;
            bestFrame = frame;
        }
    }

    @BeforeClass
    public static void onlineOff() throws Exception {
        Phone.toMainMenu();
        Phone.toggleOnline();
        assertEquals(0, GameEngine.onlineMode);
    }

    /** From the event or play-again menu, start or ghost race, then a whole slalom. */
    static void slalom(int item) throws Exception {
        Phone.choose(item);
        Phone.waitFor("the slalom", () -> GameEngine.state == 10 && GameEngine.ready);
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        // Speeds the clock only after the countdown, so the wait for the start is unchanged.
        Phone.fastClock();
        Phone.pushToTheGoal();
    }

    /**
     * Main-menu item 0 opens the event list and its item 2 opens the slalom. That menu has 5 items
     * because online is off.
     */
    static void toSlalomMenu() throws Exception {
        Phone.choose(0);
        Phone.waitForMenu(1, 4);
        Phone.choose(2);
        Phone.waitForMenu(2, 5);
    }

    @Test
    public void a_ghostRaceWithoutAStoredRunHasNoGhost() throws Exception {
        toSlalomMenu();
        Phone.choose(1);
        Phone.waitFor("the slalom", () -> GameEngine.state == 10 && GameEngine.ready);
        // Without a stored run, the ghost race has no ghost object at all.
        assertNull(GameEngine.ghost);
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        // STAR abandons the race and opens a 5-item menu whose third item leads back to the slalom
        // menu.
        Phone.press(Phone.STAR);
        Phone.waitForMenu(10, 5);
        Phone.choose(2);
        Phone.waitForMenu(2, 5);
    }

    @Test
    public void b_aRecordOpensTheNameEntry() throws Exception {
        slalom(0);
        finished();
        assertEquals(".....", new String(GameEngine.inputChars));
        // five spaces: an empty name is refused and the entry stays
        for (int i = 0; i < 5; i++)
            Phone.press(Phone.SELECT);
        // Still in the name entry, so the blank name was not accepted.
        assertEquals(80, GameEngine.state);
        // Each pass moves to '_', deletes, then steps back the same way, so the cursor ends where
        // it began and the DOWN after the loop lands on 'a'.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
            Phone.press(Phone.LEFT);
            Phone.press(Phone.LEFT);
            Phone.press(Phone.SELECT); // '_' deletes
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT); // a
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT); // b
        // The name keeps its five positions, padded with spaces after the typed letters.
        assertEquals("ab   ", new String(GameEngine.inputChars));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT); // '#' confirms
        // Confirming the name leads to the 2-item play-again menu. Its item 0 starts the next run
        // directly.
        Phone.waitForMenu(9, 2);
        assertEquals("ab   ", GameEngine.playerName);
        // the next record's entry starts from the kept name
        slalom(0);
        finished();
        assertEquals("ab   ", new String(GameEngine.inputChars));
        // STAR leaves the second entry without confirming, back to the slalom menu.
        Phone.press(Phone.STAR);
        Phone.waitForMenu(2, 5);
    }

    @Test
    public void c_highScoresBestFirst() throws Exception {
        Phone.choose(2);
        // Waits for all nine rows, since the table text may not be complete on the first frame of
        // mode 6.
        Phone.waitFor("the slalom table", () -> GameEngine.menuMode == 6 && Phone.items().split("\\|").length == 9);
        String[] rows = Phone.items().split("\\|");
        // Rows read place, name and time separated by '^'. The fresh run ranks first, ahead of
        // 00:55:00, and only its prefix is checked because its exact time varies.
        assertTrue(rows[0], rows[0].startsWith("1.^ab   ^00:0"));
        assertEquals("2.^frost^00:55:00", rows[1]);
        assertEquals("9.^icy^01:11:00", rows[8]);
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(2, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(1, 4);
        // The ski jump table ranks points from high to low, 0250 above 0235, while the slalom
        // ranks times from low to high.
        Phone.choose(0);
        Phone.waitForMenu(2, 5);
        Phone.choose(2);
        Phone.waitFor("the ski jump table", () -> GameEngine.menuMode == 6 && Phone.items().split("\\|").length == 9);
        assertTrue(Phone.items().startsWith("1.^frost^0250|2.^alpin^0235|"));
        assertTrue(Phone.items().endsWith("|9.^flake^0130"));
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(2, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(1, 4);
        // Ends on the slalom menu, which d_ starts from.
        Phone.choose(2);
        Phone.waitForMenu(2, 5);
    }

    @Test
    public void d_ghostRaceReplaysTheBestRun() throws Exception {
        Phone.choose(1);
        Phone.waitFor("the slalom", () -> GameEngine.state == 10 && GameEngine.ready);
        Dynamic ghost = GameEngine.ghost;
        assertNotNull(ghost);
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        Phone.fastClock();
        // the player stands still; the ghost pushes as the stored run did and crosses the goal when it did
        Phone.waitFor("the ghost near the goal", () -> ghost.posX > GameEngine.trackLength - 100);
        // Set only once the ghost is within 100 of the goal.
        GameEngine.frameTimes[0] = 75;
        Phone.waitFor("the ghost at the goal", () -> ghost.finished);
        // The ghost must cross within two frames of the frame that finished() kept as the faster
        // of b_'s runs.
        assertTrue(Math.abs(GameEngine.frame - bestFrame) <= 2);
        // The player was never pushed, so it is still at its starting posX.
        assertEquals(20, GameEngine.player.posX);
    }
}
