/*
 * Pauses and restarts the running MIDlet through MicroEmulator and checks that the same engine
 * stays in place and still answers the menu keys.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ResumeTest {

    @Test
    public void aResumedMidletGoesOnWithItsEngine() throws Exception {
        Phone.toMainMenu();
        GameEngine engine = WinterSports.game;
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        phone.pauseApp();
        phone.startApp();
        assertSame(engine, WinterSports.game);
        Phone.choose(0);
        Phone.waitForMenu(1, 4);
    }
}
