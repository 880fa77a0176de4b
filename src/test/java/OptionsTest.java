/*
 * Checks that the options menu's online and sound toggles are stored in the file record store when
 * the menu is left, and read back on the next start. Both starts run in one JVM and share the
 * temporary home folder Phone sets up, so the second start sees what the first stored. The race
 * then checks that the pause menu's options turn sound back on and return to the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /** Opens the options from the main menu and toggles online and sound off. */
    @Test
    public void savedOnLeavingAndReadBackOnTheNextStart() throws Exception {
        Phone.startWithFileStore();
        assertEquals(1, GameEngine.onlineMode);
        assertEquals(1, GameEngine.soundOn);
        Phone.choose(1);
        Phone.waitForMenu(0, 3);
        assertEquals("online|sound|back", Phone.items());
        // Online and sound start checked; the third item, back, is shown unchecked.
        assertEquals("[true, true, false]", GameEngine.checkStates.toString());
        // The cursor starts on online, so SELECT toggles it; DOWN then SELECT toggles sound, and
        // choose(1) then moves one further to back, which leaves and saves.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.choose(1);
        Phone.waitForMenu(0, 5);

        Phone.startWithFileStore();
        assertEquals(0, GameEngine.onlineMode);
        assertEquals(0, GameEngine.soundOn);
        assertNotNull(GameEngine.sounds[GameEngine.soundGo]);
        Phone.startEvent(2, 10);
        Phone.waitFor("the countdown", () -> GameEngine.phase >= 2);
        // With sound off a push must play nothing.
        Phone.push(Phone.LEFT);
        assertFalse(GameEngine.soundPlaying);

        // the pause menu's options turn the sound on again and return to the pause menu
        Phone.press(Phone.STAR);
        Phone.waitForMenu(10, 5);
        Phone.choose(3);
        // The options list is recognised by its states, now all unchecked.
        Phone.waitFor("options", () -> GameEngine.checkStates.toString().equals("[false, false, false]"));
        Phone.choose(1);
        Phone.choose(2);
        Phone.waitForMenu(10, 5);
        assertEquals(1, GameEngine.soundOn);
        // Index 0 of the pause menu, continue, resumes the race so the next push can play a sound.
        Phone.choose(0);
        Phone.push(Phone.RIGHT);
        assertTrue(GameEngine.soundPlaying);
    }
}
