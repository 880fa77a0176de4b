import java.util.Vector;

import org.microemu.app.Headless;

/**
 * Starts the real WinterSports MIDlet in MicroEmulator's headless launcher, in this JVM, and
 * drives it with the phone's key codes.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            STAR = 42, POUND = 35;

    /** The JAD the build made gives the MIDlet its app properties, unless another is named. */
    static void start(String... extra) throws Exception {
        if (extra.length == 0)
            extra = new String[] { "--propertiesjad", "target/WinterSports.jad" };
        String[] args = new String[5 + extra.length];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        args[4] = "WinterSports";
        System.arraycopy(extra, 0, args, 5, extra.length);
        Headless.main(args);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + GameEngine.state + ", menu " + GameEngine.menuMode + ": " + items() + ")");
            Thread.sleep(10);
        }
    }

    private static boolean holds(Condition condition) {
        try {
            return condition.holds();
        } catch (Exception e) {
            return false;
        }
    }

    static void press(int key) throws Exception {
        WinterSports.game.keyPressed(key);
        Thread.sleep(100);
        WinterSports.game.keyReleased(key);
        Thread.sleep(100);
    }

    /** Moves down to item index of the menu on screen and selects it. */
    static void choose(int index) throws Exception {
        for (int i = 0; i < index; i++)
            press(DOWN);
        press(SELECT);
    }

    static void waitForMenu(int menuMode, int items) throws Exception {
        waitFor("menu " + menuMode + " with " + items + " items", () -> GameEngine.state == 70
                && GameEngine.menuMode == menuMode && GameEngine.ready && GameEngine.menuItems != null
                && GameEngine.menuItems.size() == items);
    }

    /** The first line of each item of the menu on screen. */
    static String items() {
        if (GameEngine.menuItems == null)
            return "";
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameEngine.menuItems.size(); i++)
            text.append(i == 0 ? "" : "|").append(((Vector) GameEngine.menuItems.elementAt(i)).elementAt(0));
        return text.toString();
    }

    /** Holds a key down until the condition holds. */
    static void hold(int key, Condition until) throws Exception {
        WinterSports.game.keyPressed(key);
        waitFor("key " + key + " to act", until);
        WinterSports.game.keyReleased(key);
    }

    /** Waits for the next steps of the game's clock. */
    static void steps(int count) throws Exception {
        long frame = GameEngine.frame;
        waitFor(count + " steps", () -> GameEngine.frame >= frame + count);
    }

    /** Main menu, play, the event at index of the event list (ski jump, biathlon, slalom), start. */
    static void startEvent(int index, int state) throws Exception {
        choose(0);
        waitForMenu(1, 4);
        choose(index);
        waitFor("event menu", () -> GameEngine.menuMode == 2 && GameEngine.state == 70 && GameEngine.ready
                && GameEngine.gameType == new int[] { 12, 10, 11 }[index]);
        press(SELECT);
        waitFor("the event", () -> GameEngine.state == state && GameEngine.ready);
    }

    /** Runs the game's clock at 5 ms a step (75 on the phone), so that a whole race fits a short test. */
    static void fastClock() {
        GameEngine.frameTimes[0] = 5;
    }

    /**
     * One push to the given side once the skier's last push has played out (runState 0 is the
     * biathlon's track, 10 the slalom's).
     */
    static void push(int key) throws Exception {
        Dynamic skier = GameEngine.player;
        Condition over = () -> GameEngine.phase > 2 || skier.runState != 0 && skier.runState != 10;
        waitFor("the push to play out", () -> skier.jumpFrames == 0 && skier.queuedAction == 0 || over.holds());
        long frame = GameEngine.frame;
        hold(key, () -> skier.jumpFrames > 0 || over.holds() || GameEngine.frame > frame + 20);
    }

    static void toMainMenu(String... extra) throws Exception {
        start(extra);
        waitForMenu(0, 5);
    }
}
