/*
 * Calls the engine's record methods directly on a running game whose clock is stopped. It checks
 * table sorting, how a new result picks the stored record it replaces, how writeSlot keeps only
 * better runs, and how a recorded frame replays into a ghost.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules local records rest on, called on the running game with its clock stopped. */
public class RecordsRulesTest {

    static GameEngine game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        game = WinterSports.game;
        GameEngine.onlineMode = 0;
        // Stops the game's clock so the tests can set the engine's static fields undisturbed.
        GameEngine.running = false;
        Thread.sleep(200);
    }

    /**
     * Fills the ranking arrays, naming each entry after its score so the output shows that names
     * moved with their scores, sorts the whole range, and returns both arrays.
     */
    static String sorted(int type, int... scores) {
        GameEngine.gameType = type;
        GameEngine.rankScores = scores;
        GameEngine.rankNames = new String[scores.length];
        for (int i = 0; i < scores.length; i++)
            GameEngine.rankNames[i] = "n" + scores[i];
        game.quickSort(0, scores.length - 1);
        return java.util.Arrays.toString(GameEngine.rankScores) + java.util.Arrays.toString(GameEngine.rankNames);
    }

    @Test
    public void theTableIsShownFromTheEndBestFirst() {
        // races: fewest hundredths last; ski jump: most points last
        assertEquals("[9, 7, 5, 4, 3, 1][n9, n7, n5, n4, n3, n1]", sorted(11, 4, 9, 1, 7, 3, 5));
        // Type 11 races sort to descending hundredths, 1 last; type 12, the ski jump, sorts to
        // ascending points, 9 last.
        assertEquals("[1, 3, 4, 5, 7, 9][n1, n3, n4, n5, n7, n9]", sorted(12, 4, 9, 1, 7, 3, 5));
    }

    /**
     * Walks every stored record from openRecords("*") until nextRecord gives -1, and returns the
     * id of the first record whose type and score match, or -1.
     */
    static int slotOf(int type, int score) {
        game.openRecords("*");
        int id;
        while ((id = game.nextRecord()) != -1)
            if (GameEngine.recordType == type && GameEngine.recordScore == score)
                return id;
        return -1;
    }

    @Test
    public void aNewResultReplacesTheWorstStoredOneItBeats() {
        GameEngine.gameType = 11;
        // 6000 hundredths beats the stored 7500, so that record's id becomes recordSlot and state
        // 80 follows.
        GameEngine.rankValue = 6000;
        game.checkRecords(false);
        assertEquals(slotOf(11, 7500), GameEngine.recordSlot);
        assertEquals(80, GameEngine.state);
        GameEngine.gameType = 12;
        // For the ski jump, 200 points beats the stored 130.
        GameEngine.rankValue = 200;
        game.checkRecords(false);
        assertEquals(slotOf(12, 130), GameEngine.recordSlot);
        // beating nothing goes straight to play again
        GameEngine.rankValue = 100;
        game.checkRecords(false);
        assertEquals(GameEngine.noRecord, GameEngine.recordSlot);
        assertEquals(9, GameEngine.menuMode);
        // Keeps the clock stopped for the tests that follow.
        GameEngine.running = false;
    }

    /**
     * readSlot returns the stored run's length, and only that many bytes of the buffer are copied
     * out.
     */
    static byte[] stored(int type) throws Exception {
        byte[] buffer = new byte[2000];
        byte[] run = new byte[game.readSlot(type, buffer)];
        System.arraycopy(buffer, 0, run, 0, run.length);
        return run;
    }

    @Test
    public void writeSlotKeepsOnlyABetterRun() throws Exception {
        // For race type 10, fewer hundredths is better: 16000 keeps the 15000 run, while 14000
        // replaces it, length 2 included.
        game.writeSlot(10, 15000, new byte[] { 1 }, 1);
        game.writeSlot(10, 16000, new byte[] { 2 }, 1);
        assertArrayEquals(new byte[] { 1 }, stored(10));
        game.writeSlot(10, 14000, new byte[] { 3, 3 }, 2);
        assertArrayEquals(new byte[] { 3, 3 }, stored(10));
        // For type 12, more is better: 250 keeps 300, while 320 replaces it, still as a single
        // record in wsg12.
        game.writeSlot(12, 300, new byte[] { 4 }, 1);
        game.writeSlot(12, 250, new byte[] { 5 }, 1);
        assertArrayEquals(new byte[] { 4 }, stored(12));
        game.writeSlot(12, 320, new byte[] { 6 }, 1);
        assertArrayEquals(new byte[] { 6 }, stored(12));
        assertEquals(1, RecordStore.openRecordStore("wsg12", false).getNumRecords());
    }

    @Test
    public void aRecordedFrameGivesTheGhostTheSameKeyAndWind() {
        Dynamic jumper = new Dynamic();
        jumper.windTarget = 11;
        jumper.windRaw = 2;
        jumper.prevBodyTilt = 4;
        jumper.prevSkiTilt = 1;
        GameEngine.player = jumper;
        GameEngine.saveBuffer = new byte[2000];
        GameEngine.savePos = GameEngine.saveLen = 0;
        GameEngine.lastRecordTick = 0;
        GameEngine.frame = 37;
        GameEngine.lastKey = -4;
        // Records frame 37 with key -4 and the jumper's wind and tilts into saveBuffer.
        GameEngine.recordFrame(true);

        // The saved bytes are fed back as a download so that the ghost replays them.
        GameEngine.downloadBuffer = GameEngine.saveBuffer;
        GameEngine.downloadLen = GameEngine.savePos;
        GameEngine.downloadPos = 0;
        GameEngine.lastGhostTick = 0;
        Dynamic ghost = GameEngine.ghost = new Dynamic();
        // At frame 36 the recorded frame is not due yet, so nothing is read.
        GameEngine.frame = 36;
        GameEngine.updateGhostInput();
        assertEquals(0, GameEngine.downloadPos);
        GameEngine.frame = 37;
        GameEngine.updateGhostInput();
        assertEquals(54, GameEngine.ghostKey);
        assertEquals(11, ghost.windTarget);
        assertEquals(-1, ghost.windStep); // 0 to 11 goes the short way round
        assertEquals(2, ghost.windRaw);
        assertEquals(33, ghost.windGoal);
        assertEquals(4, ghost.bodyTilt);
        assertEquals(1, ghost.skiTilt);
    }
}
