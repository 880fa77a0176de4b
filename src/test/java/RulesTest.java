/*
 * Steps Dynamic and the engine's static rule methods directly, outside the MIDlet, to check
 * pushes, shooting, biathlon penalties and the ski jump's flight, landing and falls. Before each
 * test, a fixed-level setup sets a seeded random, slalom animations, a 3200-unit track and
 * ski-jump platform widths with zeroed wind tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules the events rest on, stepped through Dynamic and GameEngine as the game steps them. */
public class RulesTest {

    static final int LEFT = -3, RIGHT = -4, FIRE = -5, NONE = -15;

    @Before
    public void event() {
        // A fixed seed makes every random draw repeat from run to run.
        GameEngine.random = new Random(1);
        GameEngine.phase = 2;
        // slalom animations: standing, two pushes, finish
        GameEngine.levelData = new int[][] { { 0, 0 }, { 0, 0, 1, 2, 3, 4 }, { 0, 4, 3, 2, 1, 0 }, { 1, 0, 1 } };
        GameEngine.trackLength = 3200;
        // ski jump: in-run, table, table, landing hill, out-run; no wind
        GameEngine.platformWidths = new int[] { 192, 20, 20, 576, 400 };
        GameEngine.sinTable = new int[16];
        GameEngine.cosTable = new int[16];
        GameEngine.stylePoints = 100;
    }

    @Test
    public void pushesMustAlternateSides() {
        Dynamic skier = new Dynamic();
        skier.init(20, 0, "s", false);
        // A second step with the same key still down is refused.
        assertTrue(skier.stepSlalom(RIGHT));
        // a held key acts once
        assertFalse(skier.stepSlalom(RIGHT));
        while (skier.pushFrames > 0)
            skier.stepSlalom(NONE);
        // Once the push has played out, the same side again is refused until the key has been
        // released.
        assertFalse(skier.stepSlalom(RIGHT));
        assertEquals(0, skier.pushFrames);
        skier.stepSlalom(NONE);
        assertTrue(skier.stepSlalom(LEFT));
        assertTrue(skier.pushFrames > 0);
    }

    void shoot(Dynamic shooter, int sway, int aim) {
        shooter.swayPos = sway;
        shooter.aimX = aim;
        shooter.stepShooting(FIRE);
    }

    @Test
    public void aShotHitsOnlyInsideTheSwayAndAimWindows() {
        // runState 3 puts the shooter on the range.
        Dynamic shooter = new Dynamic();
        shooter.runState = 3;
        shooter.targets = new int[5];
        // Sway up to 11 and aim up to 7 either side hit, marking the target -1; sway 12 or aim -8
        // lies just outside and misses, so after four shots two targets are missed.
        shoot(shooter, 11, 7);
        shoot(shooter, 12, 0);
        shoot(shooter, 0, -8);
        shoot(shooter, -11, -7);
        assertEquals(-1, shooter.targets[0]);
        assertTrue(shooter.targets[1] > 0);
        assertTrue(shooter.targets[2] > 0);
        assertEquals(-1, shooter.targets[3]);
        assertEquals(2, shooter.missCount);
        shoot(shooter, 0, 0);
        // five shots, then the range is left
        assertEquals(4, shooter.runState);
        // A sixth shot, made after the range is left, adds no miss.
        shoot(shooter, 40, 40);
        assertEquals(2, shooter.missCount);
    }

    @Test
    public void everyMissCostsFiveSeconds() {
        GameEngine.player = new Dynamic();
        GameEngine.player.missCount = 3;
        GameEngine.elapsed = 100000;
        GameEngine.finishBiathlon();
        // Three misses add 15000 to the 100000 elapsed, and the bonus at this time is 6500.
        assertEquals(115000, GameEngine.totalTime);
        assertEquals(9000 - 2500, GameEngine.scoreBonus);
        GameEngine.elapsed = 1000000;
        // A time this long gives a bonus of 0.
        GameEngine.finishBiathlon();
        assertEquals(0, GameEngine.scoreBonus);
    }

    /** Starts the run-in, steps to the table and takes off. */
    static Dynamic takeOff() {
        Dynamic jumper = new Dynamic();
        jumper.init(0, 0, null, false);
        jumper.jumpState = 10;
        jumper.gravity = 4096;
        while (jumper.jumpState != 12)
            jumper.stepJump();
        jumper.handleInput(FIRE);
        assertEquals(13, jumper.jumpState);
        return jumper;
    }

    /**
     * Gives the landing hill's height at the jumper's x: 160 past startLandY, plus one unit for
     * every two past startLandX.
     */
    static int hill(Dynamic jumper) {
        return jumper.startLandY + 160 + (jumper.jumpPosX - jumper.startLandX >> 1);
    }

    @Test
    public void jumpDistanceAndPoints() {
        Dynamic jumper = takeOff();
        while (hill(jumper) - jumper.jumpPosY > 30)
            jumper.stepJump();
        // Level skis and FIRE within 30 units of the hill give a landing, state 20, which steps
        // into 15.
        jumper.skiTilt = 2;
        jumper.handleInput(FIRE);
        while (jumper.jumpState == 20)
            jumper.stepJump();
        assertEquals(15, jumper.jumpState);
        // metres from the top of the landing hill, 32 units to 10 m; points are twice that plus style
        assertEquals((jumper.jumpPosX - 232) * 10 / 32, GameEngine.distance);
        assertEquals(2 * GameEngine.distance + GameEngine.stylePoints, GameEngine.scoreBonus);
    }

    @Test
    public void noLandingKeyOrSkisAtFourIsAFall() {
        Dynamic jumper = takeOff();
        // Flying on without a landing key ends in state 18; stepping until phase 3 ends that
        // event.
        while (jumper.jumpState == 13)
            jumper.stepJump();
        assertEquals(18, jumper.jumpState);
        while (GameEngine.phase != 3)
            jumper.stepJump();
        jumper = takeOff();
        // Skis at 4 when FIRE lands give state 14, which also ends in the fall.
        jumper.skiTilt = 4;
        jumper.handleInput(FIRE);
        assertEquals(14, jumper.jumpState);
        while (jumper.jumpState == 14)
            jumper.stepJump();
        assertEquals(18, jumper.jumpState);
    }
}
