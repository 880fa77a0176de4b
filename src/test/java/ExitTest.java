/*
 * Chooses main-menu item 4, waits until the emulator's current MIDlet is no longer WinterSports,
 * then checks that the game thread was cleared.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitFor("the launcher", () -> !(MIDletBridge.getCurrentMIDlet() instanceof WinterSports));
        assertNull(WinterSports.game.thread);
    }
}
