/*
 * Walks through the menus from the main menu and back. The tests run in name order because b_
 * switches online off, and that state carries into c_ and d_. In each waitForMenu pair, the second
 * number matches the count of items asserted at that point: 4 for the event list, 4 or 5 for an
 * event menu, and 5 for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    @Test
    public void a_eventListAndEventMenu() throws Exception {
        Phone.choose(0);
        Phone.waitForMenu(1, 4);
        assertEquals("ski jump|biathlon|slalom|back", Phone.items());
        Phone.choose(1);
        Phone.waitForMenu(2, 4);
        // Picking the second event, biathlon, sets gameType 10. The slalom gives 11 in b_.
        assertEquals(10, GameEngine.gameType);
        assertEquals("start|ghost race|help|back", Phone.items());
        Phone.choose(3);
        Phone.waitForMenu(1, 4);
        Phone.choose(3);
        Phone.waitForMenu(0, 5);
    }

    @Test
    public void b_eventMenuOfflineHasHighScores() throws Exception {
        // With online off, an event menu gains a "high scores" item, which is why the slalom menu
        // below has five items.
        Phone.toggleOnline();
        assertEquals(0, GameEngine.onlineMode);
        Phone.choose(0);
        Phone.waitForMenu(1, 4);
        Phone.choose(2);
        Phone.waitForMenu(2, 5);
        assertEquals(11, GameEngine.gameType);
        assertEquals("start|ghost race|high scores|help|back", Phone.items());
        // Each RIGHT_SOFT press goes back one menu level.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(1, 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0, 5);
    }

    @Test
    public void c_helpAndAboutPages() throws Exception {
        Phone.choose(2);
        Phone.waitFor("help page", () -> GameEngine.menuMode == 7 && Phone.items().startsWith("choose an event"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0, 5);
        Phone.choose(3);
        Phone.waitFor("about page", () -> GameEngine.menuMode == 7
                && Phone.items().startsWith("winter sports V.1.0.0"));
        // The about page closes with SELECT, whereas the help page above was closed with
        // RIGHT_SOFT.
        Phone.press(Phone.SELECT);
        Phone.waitForMenu(0, 5);
    }

    @Test
    public void d_eventHelpShowsThatEvent() throws Exception {
        Phone.choose(0);
        Phone.waitForMenu(1, 4);
        Phone.choose(0);
        // The item count of the ski jump menu depends on the online mode, so only a minimum is
        // awaited.
        Phone.waitFor("ski jump menu", () -> GameEngine.menuMode == 2 && GameEngine.ready
                && GameEngine.menuItems.size() >= 4);
        // Help is the second-to-last item whether or not "high scores" is present, so counting
        // from the end picks it in both modes.
        Phone.choose(GameEngine.menuItems.size() - 2);
        Phone.waitFor("ski jump help", () -> GameEngine.menuMode == 6
                && Phone.items().startsWith("ski jump: fire"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("event menu", () -> GameEngine.menuMode == 2 && GameEngine.ready);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(1, 4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu(0, 5);
    }
}
