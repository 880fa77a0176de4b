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
        waitFor("the push to play out", () -> skier.pushFrames == 0 && skier.queuedAction == 0 || over.holds());
        long frame = GameEngine.frame;
        hold(key, () -> skier.pushFrames > 0 || over.holds() || GameEngine.frame > frame + 20);
    }

    /**
     * Starts the MIDlet with MicroEmulator's file record store, kept in a folder of this JVM's
     * own, so that a later start sees what an earlier one stored.
     */
    static void startWithFileStore() throws Exception {
        if (home == null) {
            home = java.nio.file.Files.createTempDirectory("phone").toString();
            System.setProperty("user.home", home);
        }
        toMainMenu("--rms", "file", "--propertiesjad", "target/WinterSports.jad");
    }

    private static String home;

    /** From the main menu: options, toggle online, leave with the last item (which saves). */
    static void toggleOnline() throws Exception {
        choose(1);
        waitForMenu(0, 3);
        press(SELECT);
        choose(2);
        waitForMenu(0, 5);
    }

    /** Alternating pushes until the slalom's goal; the phone's own clock for the last 100 units. */
    static void pushToTheGoal() throws Exception {
        int side = LEFT;
        while (GameEngine.state == 10) {
            if (GameEngine.player.posX > GameEngine.trackLength - 100)
                GameEngine.frameTimes[0] = 75;
            push(side);
            side = side == LEFT ? RIGHT : LEFT;
        }
    }

    /** A whole ski jump: run-in, take-off, body and skis kept level, landing near the hill. */
    static void jump() throws Exception {
        Dynamic jumper = GameEngine.player;
        waitFor("the start signal", () -> jumper.jumpState == 1);
        fastClock();
        press(SELECT);
        waitFor("the run-in", () -> jumper.jumpPosX > 150);
        // the phone's own step length from here, so the take-off and landing keys meet their moments
        GameEngine.frameTimes[0] = 75;
        waitFor("the table", () -> jumper.jumpState == 12);
        hold(SELECT, () -> jumper.jumpState == 13);
        while (jumper.jumpState == 13) {
            int hill = jumper.startLandY + 160 + (jumper.jumpPosX - jumper.startLandX >> 1);
            if (jumper.bodyTilt != 2)
                hold(jumper.bodyTilt < 2 ? LEFT : RIGHT, () -> true);
            else if (jumper.skiTilt != 2)
                hold(jumper.skiTilt < 2 ? UP : DOWN, () -> true);
            else if (hill - jumper.jumpPosY < 40)
                hold(SELECT, () -> jumper.jumpState != 13);
            steps(1);
        }
        waitFor("the result", () -> GameEngine.state == 22);
    }

    static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The score server stand-in, started as the README starts it. */
    static Process startServer(int port) throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                Integer.toString(port)).inheritIO().start();
        waitFor("the score server", () -> {
            new java.net.Socket("127.0.0.1", port).close();
            return true;
        });
        return server;
    }

    /** Starts the MIDlet with the build's JAD, its GServer-URL pointed at the given local port. */
    static void toMainMenuWithServerAt(int port) throws Exception {
        java.nio.file.Path jad = java.nio.file.Paths.get("target/WinterSports.jad");
        java.nio.file.Path own = java.nio.file.Paths.get("target/WinterSports-" + port + ".jad");
        java.nio.file.Files.write(own, new String(java.nio.file.Files.readAllBytes(jad), "UTF-8")
                .replaceAll("127\\.0\\.0\\.1:\\d+", "127.0.0.1:" + port).getBytes("UTF-8"));
        toMainMenu("--propertiesjad", own.toString());
    }

    static void toMainMenu(String... extra) throws Exception {
        start(extra);
        waitForMenu(0, 5);
    }
}
