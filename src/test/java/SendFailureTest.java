/*
 * Runs a ski jump while nothing listens on the chosen loopback port, checks that sending fails
 * into a retry/cancel menu, then starts the score server on that port and retries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SendFailureTest {

    @Test
    public void theErrorThenRetryOnceTheServerIsUp() throws Exception {
        int port = Phone.freePort();
        Phone.toMainMenuWithServerAt(port);
        Phone.startEvent(0, 20);
        Phone.jump();
        OnlineTest.submit0();
        Phone.waitForMenu(5, 2);
        assertNotNull(GameEngine.messageText);
        assertEquals("retry|cancel", Phone.items());
        Process server = Phone.startServer(port);
        try {
            Phone.choose(0);
            Phone.waitFor("the place", () -> GameEngine.state == 50);
            // The freshly started server holds no entries yet, so this score is the only one in
            // its table.
            assertEquals("your place 1", GameEngine.messageText);
        } finally {
            server.destroy();
        }
    }
}
