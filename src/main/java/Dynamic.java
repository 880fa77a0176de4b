/**
 * Skier or jumper. reset sets up posFixed only when sprites were loaded, and sets up the jump
 * fields (jumpPos*, tilts, wind) only when they were not.
 */
class Dynamic {

    /**
     * Column inside the current sprite row, taken from frames[frameStep] by drawSkier.
     */
    int frameIndex;

    /**
     * Sprite row taken from frames[0]; times 5 it gives spriteBase.
     */
    int animBase;

    /**
     * Scratch values for drawSkier's top-left draw position; being static, they are shared by
     * every instance and hold nothing between calls.
     */
    static int screenX;
    static int screenY;
    /**
     * Static scratch shared by all instances: loop counters in init and stepRun, random draws in
     * handleInput, and the flight divisor in stepJump, so no value survives a call.
     */
    static int loopIdx;
    static int colIdx;

    /**
     * World x in whole units; in the skier modes it is always posFixed >> 5.
     */
    int posX;

    /**
     * Skier height above GameEngine.baseY, set from the current segment; stepJump reuses it for
     * the landing line and drawJumper for the draw y.
     */
    int posY;

    /**
     * Change of posX in the last step; stepRun briefly parks the previous slopeType here first.
     */
    int deltaX;

    int deltaY;

    /**
     * Size of column 0 of the current row; the height also counts the back layer when that row has
     * one.
     */
    int frameWidth;
    int frameHeight;

    /**
     * Current animation from GameEngine.levelData: element 0 is the sprite row and later elements
     * are columns, which is why frameStep starts at 1.
     */
    int[] frames = null;

    int animId;
    int frameStep;

    /**
     * Three rows of five columns, indexed row * 5 + column; null when init had no path, which
     * reset takes to mean jumper mode.
     */
    Sprite[] frontSprites = null;

    /**
     * Second layer drawn directly under the front sprite; any entry may be null.
     */
    Sprite[] backSprites = null;

    int spriteBase;

    /**
     * Velocity change for this step, reset to a deceleration each step and turned positive while a
     * push plays.
     */
    int accel;

    /**
     * Added to posFixed each step and clamped to 0..160, so it moves at most 160 / 32 = 5 whole
     * units per step.
     */
    int velocity;

    // posX in 1/32 units
    int posFixed;

    /**
     * Index of the current segment in GameEngine.platformWidths and platformSlopes; stepRun moves
     * it one way or the other as posX crosses segment ends.
     */
    int slopeIdx;

    /**
     * Indexed by slopeType 0..2. It adds to screen Y, so it drops the sprite a few pixels on the
     * two slope types.
     */
    static int[] leanOffsets = { 0, 4, 3 };

    /**
     * pushLength is the number of animation frames a push plays (set to 4 each step); pushFrames
     * counts those still to play.
     */
    int pushLength;
    int pushFrames;

    int slopeType;
    boolean finished;

    /**
     * True until the shooting range of the current lap has been entered; a wrap of slopeIdx sets
     * it again.
     */
    boolean rangeAhead;

    /**
     * actionLocked keeps one key press from starting a second push; it clears when a different
     * action arrives.
     */
    boolean actionLocked;
    boolean actionFired;

    /**
     * 0 or 1, picks which of the two push animations plays; after the first push the same stance
     * is refused, so pushes must alternate.
     */
    int stance;
    /**
     * In demo runs the steps skip finish, score, scroll and state calls into GameEngine.
     */
    boolean isDemo;

    /**
     * animTimer grows by 75 each pushing step and animAccum by animStep for each frame shown; a
     * frame advances only while animAccum has not passed animTimer.
     */
    int animAccum;

    int animTimer;

    int animStep;

    /**
     * reset leaves this unchanged, so a biathlon run starts only once other code sets it to 0.
     */
    int runState = -1;

    /**
     * Steps left in runState 1 (40 after finishing) or runState 4 (20 after the last shot).
     */
    int stateTimer;

    boolean result;

    /**
     * World x and height where the current segment starts; each height is the running sum of
     * earlier platformSlopes values.
     */
    int segmentStartX;
    int segmentStartY;

    int distAhead;

    int bonus;

    int gateCount;
    /**
     * Shots fired in this range visit; it is also the index of the next entry in targets.
     */
    int shots;

    /**
     * Aim offset, moved ±2 per key and clamped to ±aimLimit; every shot puts it back to -10.
     */
    int aimX;

    /**
     * swayPos moves by swayStep each shooting step; it reverses direction once it passes ±swayMax.
     */
    int swayPos;
    int aimY;
    int aimLimit;
    int swayMax;

    int aimStep;

    int swayStep;

    /**
     * One entry per shot: -1 after a hit, or 6 after a miss, counting down to 0 in the following
     * steps.
     */
    int[] targets;

    /**
     * energy and flipTimer set the sway speed and flip rate; missCount counts misses and reset
     * clears it.
     */
    int energy;
    int flipTimer;
    int flipPhase;
    int missCount;

    /**
     * Position that reset restores.
     */
    int spawnX;
    int spawnY;

    /**
     * True until the first push starts; that push may use either stance and begins at frameStep 2.
     */
    boolean firstFrame = true;

    /**
     * queuedAction holds a push pressed while another was still playing; actionCode is the action
     * left after filtering.
     */
    int queuedAction;
    int actionCode;

    /**
     * Previous raw action; the same value on the next step counts as no action, so a held key does
     * not repeat.
     */
    int lastAction;

    /**
     * Steps to wait before a queued push may start; while above 0 the whole push and animation
     * branch is skipped.
     */
    int actionDelay;
    /**
     * Jumper phase; stepJump handles 1, 10 to 18 and 20 and leaves any other value, such as 0
     * after reset, unchanged.
     */
    int jumpState = 0;

    /**
     * Jumper world position; y grows downward, as the inrun formula adds to baseY as x grows.
     */
    int jumpPosX = 0;
    int jumpPosY = 0;

    /**
     * launchX and launchY are the start of the current flight or slide; tableEndX is the take-off
     * point that distance is measured from.
     */
    int launchX = 0;
    int tableEndX;

    int launchY = 0;
    int jumpVel = 0;

    /**
     * Fixed-point x: 1/32 units on the inrun and outrun, and an offset from launchX divided by
     * 1600 in flight.
     */
    int jumpAccum = 0;
    int dropVel = 0;

    int dropAccum = 0;
    /**
     * landStartY is the height when state 20 began; gravity is added to dropVel every flight step
     * and raised by 1024 on landing.
     */
    int landStartY;
    int gravity;

    /**
     * Change of jumper x and y in the last step.
     */
    int jumpDx = 0;
    int jumpDy = 0;

    /**
     * Tilts run 0..4 with 2 level; the timers count steps spent off level.
     */
    int bodyTilt;
    int skiTilt;
    int bodyTimer;
    int skiTimer;

    /**
     * Index 0..15 into GameEngine.cosTable and sinTable that wraps at both ends; it moves toward
     * windTarget one step per easeWind call.
     */
    int windPhase;

    /**
     * windStrength moves by 1 per easeWind call toward windGoal, which is windRaw * 50 / 3, giving
     * 0, 16, 33 or 50.
     */
    int windStrength;
    int windTarget;
    int windRaw;
    int windStep;
    int windGoal;

    /**
     * Tilts as they were before this step's key was applied.
     */
    int prevBodyTilt;
    int prevSkiTilt;

    /**
     * sectionEndX is the x where the current section ends; startLandX and startLandY anchor the
     * landing line.
     */
    int sectionEndX;
    int startLandX;
    int startLandY;

    /**
     * Sets the spawn point and, when a path is given, loads both sprite layers; a null path gives
     * a jumper with no sprites.
     */
    void init(int x, int y, String path, boolean demo) {
        spawnX = x;
        posX = x;
        spawnY = y;
        posY = y;
        isDemo = demo;
        if (path != null) {
            frontSprites = new Sprite[5 * 3];
            backSprites = new Sprite[5 * 3];
            for (loopIdx = 0; loopIdx < 3; loopIdx++) {
                for (colIdx = 0; colIdx < 5; colIdx++) {
                    // Each call is given the path, the row, the layer (0 front, 1 back) and the
                    // column.
                    frontSprites[loopIdx * 5 + colIdx] = GameEngine.loadSpriteWithFrame(path, loopIdx, 0, colIdx);
                    backSprites[loopIdx * 5 + colIdx] = GameEngine.loadSpriteWithFrame(path, loopIdx, 1, colIdx);
                }
            }
        }
        // reset must come after loading, because it picks skier or jumper setup from whether
        // frontSprites is null.
        reset();
    }

    void reset() {
        posX = spawnX;
        posY = spawnY;
        deltaY = 0;
        deltaX = 0;
        firstFrame = true;
        slopeType = 0;
        animAccum = 0;
        animTimer = 0;
        animStep = 75;
        stateTimer = 0;
        pushLength = 4;
        slopeType = 0;
        finished = false;
        rangeAhead = true;
        actionLocked = false;
        actionFired = false;
        finished = false;
        animBase = 0;
        // This is a shared GameEngine counter, so resetting any instance clears the laps for every
        // instance.
        GameEngine.lapsDone = 0;
        rangeAhead = true;
        result = false;
        pushFrames = 0;
        stance = 0;
        segmentStartY = 0;
        segmentStartX = 0;
        bonus = 0;
        distAhead = 0;
        slopeIdx = 0;
        velocity = 0;
        accel = 0;
        animId = 0;
        frameStep = 1;
        shots = 0;
        aimX = 0;
        swayPos = 0;
        aimLimit = 0;
        swayMax = 0;
        aimStep = 0;
        swayStep = 0;
        targets = null;
        energy = 0;
        flipTimer = 0;
        flipPhase = 0;
        missCount = 0;
        queuedAction = 0;
        actionCode = 0;
        lastAction = 0;
        actionDelay = 0;
        // Fixed-point x, e.g. spawn x 10 gives 320.
        if (frontSprites != null)
            posFixed = posX << 5;
        else {
            jumpState = 0;
            jumpPosX = 12;
            // Inrun fixed-point x: 12 << 5 = 384.
            jumpAccum = jumpPosX << 5;
            jumpPosY = GameEngine.baseY + 8;
            jumpVel = 0;
            skiTilt = 2;
            bodyTilt = 2;
            skiTimer = 0;
            bodyTimer = 0;
            windRaw = 0;
            windStrength = 0;
            windTarget = 0;
            windPhase = 0;
            // The first section ends after segment 0. Each later boundary adds the next segment
            // length to sectionEndX.
            sectionEndX = GameEngine.platformWidths[0];
        }
    }

    void advanceFrame() {
        // frames is fetched again because animId may have changed since the last step.
        frames = GameEngine.levelData[animId];
        frameStep++;
        // The clamp holds the last frame, e.g. length 4 runs frameStep 1, 2, 3, 3, 3.
        if (frameStep >= frames.length)
            frameStep = frames.length - 1;
    }

    /**
     * Draws the current frame at posX, posY with the back layer under it; nothing is drawn without
     * sprites or when the frame lies fully off screen.
     */
    void drawSkier() {
        animBase = 0;
        frameIndex = 0;
        frames = GameEngine.levelData[animId];
        if (frames != null) {
            animBase = frames[0];
            frameIndex = frames[frameStep];
        }
        spriteBase = animBase * 5;
        if (frontSprites != null) {
            frameWidth = frontSprites[spriteBase].width;
            frameHeight = frontSprites[spriteBase].height;
            if (backSprites[spriteBase] != null)
                frameHeight += backSprites[spriteBase].height;
            // posX is the horizontal centre, so half the frame width is subtracted.
            screenX = posX - GameEngine.scrollX - (frameWidth >> 1);
            // posY counts up from the ground, so it is subtracted from baseY and the frame height
            // lifts the feet onto the ground line.
            screenY = GameEngine.baseY - posY - GameEngine.scrollY - frameHeight + leanOffsets[slopeType];
            if (screenX > -frameWidth && screenY > -frameHeight && screenX < GameEngine.screenWidth && screenY < GameEngine.screenHeight) {
                frontSprites[spriteBase + frameIndex].draw(screenX, screenY);
                if (backSprites[spriteBase + frameIndex] != null)
                    backSprites[spriteBase + frameIndex].draw(screenX, screenY + frontSprites[spriteBase + frameIndex].height);
            }
        }
    }

    /**
     * One slalom step: filter the action, maybe start or queue a push, animate, then move; it
     * returns whether an action was accepted.
     */
    boolean stepSlalom(int action) {
        actionCode = action;
        // Coasting after the finish slows by 4 per step; before it, by 6.
        accel = -4;
        if (!finished)
            accel = -6;
        pushLength = 4;
        actionFired = false;
        if (actionCode == lastAction)
            actionCode = 0;
        else {
            actionLocked = false;
            lastAction = actionCode;
        }
        // A push pressed mid-animation is replayed only after actionDelay runs out and pushFrames
        // is back to 0.
        if (queuedAction != 0 && actionDelay == 0) {
            if (pushFrames != 0)
                actionCode = 0;
            else {
                actionCode = queuedAction;
                actionLocked = false;
                queuedAction = 0;
            }
        }
        switch (actionCode) {
        case -7:
        case 42:
            actionFired = true;
            GameEngine.pauseGame();
            break;

        // The right push accepts stance 1 only when the last push was stance 0 or none has been
        // made; if a push is still playing it is queued one step.
        case 54:
        case -4:
            if (!actionLocked && !finished)
                if (pushFrames == 0) {
                    if (stance == 1 && !firstFrame)
                        break;
                    stance = 1;
                    actionFired = true;
                    actionLocked = true;
                } else {
                    actionDelay = 1;
                    actionLocked = true;
                    actionFired = true;
                    queuedAction = actionCode;
                }
            break;

        case 52:
        case -3:
            if (!actionLocked && !finished)
                if (pushFrames == 0) {
                    if (stance == 0 && !firstFrame)
                        break;
                    stance = 0;
                    actionFired = true;
                    actionLocked = true;
                } else {
                    actionDelay = 1;
                    actionLocked = true;
                    actionFired = true;
                    queuedAction = actionCode;
                }
            break;
        }
        deltaX = 0;
        // A waiting step does nothing else: no new push, no animation and no push acceleration.
        if (actionDelay > 0)
            actionDelay--;
        else {
            if (actionFired) {
                GameEngine.playSound(GameEngine.soundPush);
                // A new push plays 4 frames from frameStep 1, or from 2 on the very first push.
                pushFrames = pushLength;
                frameStep = 1;
                if (firstFrame) {
                    frameStep = 2;
                    firstFrame = false;
                }
                animId = stance + 1;
            }
            // After the finish the finish animation plays one frame per step until it holds its
            // last frame.
            if (finished)
                advanceFrame();
            else if (pushFrames > 0) {
                accel = 3;
                // Trace with animStep 100: timer 0 shows a frame, accum 100 and timer 75; the next
                // step shows none, timer 150; the next shows one, so a frame shows about every
                // other step.
                while (animAccum <= animTimer) {
                    advanceFrame();
                    pushFrames--;
                    animStep = 100 + (velocity >> 2);
                    animAccum += animStep;
                }
                animTimer += 75;
            }
        }
        velocity += accel;
        if (velocity < 0)
            velocity = 0;
        if (velocity > 160)
            velocity = 160;
        // At velocity 160, posFixed gains 160 and posX 5 units per step.
        posFixed += velocity;
        deltaX = posX;
        posX = posFixed >> 5;
        deltaX = posX - deltaX;
        // The guard makes finishSlalom run only once.
        if (posX > GameEngine.trackLength) {
            if (!finished) {
                // Animation 3 is the finish animation and plays from frameStep 1.
                animId = 3;
                frameStep = 1;
                if (!isDemo)
                    GameEngine.finishSlalom();
            }
            finished = true;
        }
        return actionFired;
    }

    /**
     * Dispatch on runState: 0 and 1 run the slope, 3 and 4 the shooting range. Any other value,
     * including the initial -1 and 2, does nothing and returns the previous result.
     */
    boolean stepBiathlon(int action) {
        switch (runState) {
        case 0:
            result = stepRun(action);
            break;

        case 1:
            result = stepRun(action);
            if (--stateTimer <= 0)
                if (isDemo)
                    stateTimer = 0;
                else {
                    GameEngine.countdown = 0;
                    GameEngine.timer = 40;
                    GameEngine.state = 2;
                    runState = 2;
                }
            break;

        case 3:
            result = stepShooting(action);
            break;

        case 4:
            result = stepShooting(action);
            if (--stateTimer <= 0) {
                // Leaving the range resumes the run at velocity 100 with stance 1, so the next
                // side push must be the stance 0 one.
                velocity = 100;
                stance = 1;
                runState = 0;
                if (!isDemo)
                    GameEngine.scrollX = posX + 20;
            }
            break;
        }
        return result;
    }

    /**
     * One biathlon running step: find the slope, filter and queue actions, animate, move, track
     * segments, then check the finish and the range entry.
     */
    boolean stepRun(int action) {
        actionCode = action;
        accel = -4;
        // deltaX briefly holds the previous slopeType so a change of slope type can be detected
        // below.
        deltaX = slopeType;
        slopeType = 0;
        animStep = 120;
        // slopeType is 0 on flat, 1 when rise > 0 and 2 when rise < 0. Each has its own
        // deceleration and frame pace, plus velocity/4 (e.g. 140 + 40 = 180 at top speed with rise
        // < 0).
        if (GameEngine.platformSlopes[slopeIdx] > 0) {
            accel = -5;
            animStep = 110;
            slopeType = 1;
        }
        if (GameEngine.platformSlopes[slopeIdx] < 0) {
            accel = -2;
            animStep = 140;
            slopeType = 2;
        }
        animStep += velocity >> 2;
        pushLength = 4;
        actionFired = false;
        // Repeats of the last raw action are ignored, so holding a key gives one push.
        if (actionCode == lastAction)
            actionCode = 0;
        else {
            actionLocked = false;
            lastAction = actionCode;
        }
        if (queuedAction != 0 && actionDelay == 0) {
            if (pushFrames != 0)
                actionCode = 0;
            else {
                actionCode = queuedAction;
                actionLocked = false;
                queuedAction = 0;
            }
        }
        switch (actionCode) {
        // This code clears the lock and lastAction, so the next action counts even if it repeats
        // the last one.
        case -15:
            actionLocked = false;
            lastAction = 0;
            break;

        case -7:
        case 42:
            actionFired = true;
            GameEngine.pauseGame();
            break;

        case -2:
        case 56:
            // This action works only on slopeType 2. The side pushes below work only elsewhere.
            if (!actionLocked && slopeType == 2 && !finished)
                if (pushFrames == 0) {
                    stance = 1;
                    actionFired = true;
                    actionLocked = true;
                } else {
                    // Queued pushes wait 2 steps here, or 1 when only one push frame is left,
                    // against 1 step in stepSlalom.
                    actionDelay = 2;
                    actionLocked = true;
                    actionFired = true;
                    queuedAction = actionCode;
                }
            break;

        case 54:
        case -4:
            if (!actionLocked && slopeType != 2 && !finished)
                if (pushFrames == 0) {
                    if (stance == 1 && !firstFrame)
                        break;
                    stance = 1;
                    actionFired = true;
                    actionLocked = true;
                } else {
                    actionDelay = 2;
                    if (pushFrames == 1)
                        actionDelay = 1;
                    actionLocked = true;
                    actionFired = true;
                    queuedAction = actionCode;
                }
            break;

        case 52:
        case -3:
            if (!actionLocked && slopeType != 2 && !finished)
                if (pushFrames == 0) {
                    if (stance == 0 && !firstFrame)
                        break;
                    stance = 0;
                    actionFired = true;
                    actionLocked = true;
                } else {
                    actionDelay = 2;
                    if (pushFrames == 1)
                        actionDelay = 1;
                    actionLocked = true;
                    actionFired = true;
                    queuedAction = actionCode;
                }
            break;
        }
        // The animation is chosen only on a slope-type change, the first frame or an action, so a
        // running animation isn't restarted. animId = stance + 1 + 2*slopeType, e.g. stance 1 on
        // slopeType 2 gives 6.
        if (deltaX != slopeType || firstFrame || actionFired) {
            // Leaving slopeType 2 with no action resets the stance to 0.
            if (deltaX == 2 && !actionFired)
                stance = 0;
            animId = stance + 1 + (slopeType << 1);
        }
        if (actionDelay > 0)
            actionDelay--;
        else {
            if (actionFired) {
                GameEngine.playSound(GameEngine.soundStride);
                pushFrames = pushLength;
                frameStep = 1;
                if (firstFrame) {
                    frameStep = 2;
                    firstFrame = false;
                }
            }
            if (pushFrames > 0) {
                // Pushing gives +2 per step here, against +3 in stepSlalom.
                accel = 2;
                // Unlike stepSlalom, at most one frame advances per step here.
                if (animAccum <= animTimer) {
                    advanceFrame();
                    pushFrames--;
                    animAccum += animStep;
                }
                animTimer += 75;
            }
        }
        deltaX = 0;
        velocity += accel;
        if (velocity < 0)
            velocity = 0;
        if (velocity > 160)
            velocity = 160;
        posFixed += velocity;
        deltaX = posX;
        posX = posFixed >> 5;
        deltaX = posX - deltaX;
        // The segment bounds move by one segment per step at most, each time adding or taking away
        // that segment's width and rise.
        if (posX < segmentStartX) {
            slopeIdx--;
            segmentStartX -= GameEngine.platformWidths[slopeIdx];
            segmentStartY -= GameEngine.platformSlopes[slopeIdx];
        }
        if (posX > segmentStartX + GameEngine.platformWidths[slopeIdx]) {
            segmentStartX += GameEngine.platformWidths[slopeIdx];
            segmentStartY += GameEngine.platformSlopes[slopeIdx];
            slopeIdx++;
        }
        // Past the last segment the index wraps to 0 while segmentStartX keeps growing. rangeAhead
        // re-arms the shooting range.
        if (slopeIdx >= GameEngine.platformWidths.length) {
            slopeIdx = 0;
            GameEngine.lapsDone++;
            rangeAhead = true;
        }
        // The run ends 32 units before trackLength; runState 1 then keeps running for 40 steps
        // before handing off.
        if (posX + 32 > GameEngine.trackLength && !finished) {
            finished = true;
            runState = 1;
            stateTimer = 40;
            if (!isDemo)
                GameEngine.finishBiathlon();
        }
        distAhead = posX - segmentStartX;
        // The shooting range starts 100 units into the last segment, once per lap.
        if (distAhead > 100 && slopeIdx + 1 >= GameEngine.platformWidths.length)
            if (rangeAhead) {
                // energy starts at the entry speed and drops by one per step. The sway speed
                // is 5 + energy/32, e.g. 10 at 160 and 5 at 0.
                energy = velocity;
                rangeAhead = false;
                shots = 0;
                // Aim starts 10 left of centre, outside the ±8 hit window.
                aimX = -10;
                swayPos = 0;
                swayStep = 5 + (energy >> 5);
                swayMax = 30;
                aimLimit = 20;
                targets = new int[5];
                for (loopIdx = 0; loopIdx < targets.length; loopIdx++)
                    targets[loopIdx] = 0;
                // e.g. entry speed 160 gives a first flip after 6 steps, and speed 0 after 1.
                flipTimer = (velocity >> 5) + 1;
                flipPhase = 0;
                runState = 3;
            }
        deltaY = posY;
        // Height is the segment start height plus or minus a quarter of the distance into it, e.g.
        // 40 units into a rising segment adds 10.
        posY = segmentStartY;
        if (GameEngine.platformSlopes[slopeIdx] < 0)
            posY -= distAhead >> 2;
        if (GameEngine.platformSlopes[slopeIdx] > 0)
            posY += distAhead >> 2;
        deltaY = posY - deltaY;
        return actionFired;
    }

    /**
     * One shooting step: in runState 3 keys aim or shoot; in 4 they only report; then marks,
     * energy, sway, aim and flip update.
     */
    boolean stepShooting(int action) {
        aimStep = 0;
        actionFired = false;
        switch (action) {
        case -7:
        case 42:
            actionFired = true;
            GameEngine.pauseGame();
            break;

        case 54:
        case -4:
            if (runState == 3)
                aimStep = 2;
            actionFired = true;
            break;

        case 52:
        case -3:
            if (runState == 3)
                aimStep = -2;
            actionFired = true;
            break;

        case 53:
        case -5:
        case -6:
            if (runState == 3) {
                GameEngine.playSound(GameEngine.soundShot);
                // A hit needs |swayPos| < 12 and |aimX| < 8, e.g. sway 10 with aim 4 hits and sway
                // 12 misses.
                if (swayPos < 12 && swayPos > -12 && aimX < 8 && aimX > -8)
                    targets[shots] = -1;
                else {
                    targets[shots] = 6;
                    missCount++;
                }
                aimX = -10;
                shots++;
                // After the fifth shot runState 4 holds the range for 20 more steps.
                if (shots >= targets.length) {
                    stateTimer = 20;
                    runState = 4;
                }
            }
            actionFired = true;
            break;
        }
        for (loopIdx = 0; loopIdx < targets.length; loopIdx++)
            if (targets[loopIdx] > 0)
                targets[loopIdx]--;
        if (energy > 0)
            energy--;
        swayPos += swayStep;
        // The step is recomputed only at a bound: with step 10 and bound 30 it goes 0, 10, 20, 30,
        // 40, then reverses.
        if (swayPos < -swayMax)
            swayStep = 5 + (energy >> 5);
        if (swayPos > swayMax)
            swayStep = -5 - (energy >> 5);
        aimX += aimStep;
        if (aimX < -aimLimit)
            aimX = -aimLimit;
        if (aimX > aimLimit)
            aimX = aimLimit;
        // flipPhase toggles every 6 - energy/32 steps, e.g. every step at 160 and every 6 at
        // 0.
        flipTimer--;
        if (flipTimer <= 0) {
            flipTimer = 6 - (energy >> 5);
            flipPhase = 1 - flipPhase;
        }
        return actionFired;
    }

    /**
     * One jumper step covering random tilt drift, wind changes and the key. actionFired reports
     * whether anything changed.
     */
    void handleInput(int keyCode) {
        actionFired = false;
        if (jumpState == 13) {
            if (!isDemo) {
                // Two draws from 0..255, one for the body and one for the skis.
                loopIdx = GameEngine.randomInt(256);
                colIdx = GameEngine.randomInt(256);
                // Tilts range 0..4 with centre 2. In flight, random nudges push them outward: 1
                // or 2 down at 12/256, 2 or 3 up at 11/256.
                if (loopIdx < 12 && bodyTilt < 3 && bodyTilt > 0) {
                    bodyTilt--;
                    actionFired = true;
                }
                if (loopIdx > 244 && bodyTilt > 1 && bodyTilt < 4) {
                    bodyTilt++;
                    actionFired = true;
                }
                if (colIdx < 12 && skiTilt < 3 && skiTilt > 0) {
                    skiTilt--;
                    actionFired = true;
                }
                if (colIdx > 244 && skiTilt > 1 && skiTilt < 4) {
                    skiTilt++;
                    actionFired = true;
                }
            }
            // Being off centre for 9 steps costs 1 style point, or 2 at 0 or 4, and repeats. Only
            // a key bringing the tilt back to 2 restarts the timer.
            if (bodyTilt != 2) {
                bodyTimer++;
                if (bodyTimer > 8) {
                    bodyTimer = 0;
                    GameEngine.stylePoints--;
                    if (bodyTilt == 0 || bodyTilt == 4)
                        GameEngine.stylePoints--;
                }
            }
            if (skiTilt != 2) {
                skiTimer++;
                if (skiTimer > 8) {
                    skiTimer = 0;
                    GameEngine.stylePoints--;
                    if (skiTilt == 0 || skiTilt == 4)
                        GameEngine.stylePoints--;
                }
            }
        }
        if (!isDemo) {
            // About a 10/256 chance per step, only while there is wind and the last turn is done;
            // the step takes the shorter way round 16, e.g. phase 2 to target 14 gives -1: 2, 1,
            // 0, 15, 14.
            if (GameEngine.randomInt(256) < 10 && windStrength > 0 && windPhase == windTarget) {
                windTarget = GameEngine.randomInt(16);
                windStep = windTarget - windPhase;
                if (windStep > 8 || windStep < -8)
                    windStep = -windStep;
                windStep = windStep > 0 ? 1 : -1;
                actionFired = true;
            }
            // A new goal is chosen only once strength has reached the old one, so each change
            // plays out fully.
            if (GameEngine.randomInt(256) < 8 && windStrength == windGoal) {
                windRaw = GameEngine.randomInt(4);
                windGoal = windRaw * 50 / 3;
                actionFired = true;
            }
        }
        prevBodyTilt = bodyTilt;
        prevSkiTilt = skiTilt;
        switch (keyCode) {
        case -7:
        case 42:
            // The menu opens only in phase 2.
            if (GameEngine.phase == 2) {
                actionFired = true;
                GameEngine.pauseGame();
            }
            break;

        case -2:
        case 56:
            // This code lowers skiTilt and 50/-1 raises it; 54/-4 lowers bodyTilt and 52/-3 raises
            // it; each clamps at 0..4.
            if (skiTilt > 0)
                skiTilt--;
            if (skiTilt == 2)
                skiTimer = 0;
            actionFired = true;
            break;

        case 54:
        case -4:
            if (bodyTilt > 0)
                bodyTilt--;
            if (bodyTilt == 2)
                bodyTimer = 0;
            actionFired = true;
            break;

        case 52:
        case -3:
            if (bodyTilt < 4)
                bodyTilt++;
            if (bodyTilt == 2)
                bodyTimer = 0;
            actionFired = true;
            break;

        case -1:
        case 50:
            if (skiTilt < 4)
                skiTilt++;
            if (skiTilt == 2)
                skiTimer = 0;
            actionFired = true;
            break;

        case 53:
        case -5:
        case -6:
            // A press while waiting starts the inrun at once, with no 5-point charge.
            if (jumpState == 1) {
                jumpState = 10;
                GameEngine.playSound(GameEngine.soundStride);
            } else if (jumpState == 12) {
                GameEngine.playSound(GameEngine.soundStride);
                jumpState = 13;
                // Take-off records the launch point and tableEndX, which jump distance is measured
                // from. The next boundary is flight segment 3.
                jumpDy = jumpPosY;
                launchX = jumpPosX;
                launchY = jumpPosY;
                startLandX = sectionEndX;
                startLandY = jumpPosY;
                jumpVel = 0;
                dropVel = 0;
                jumpAccum = 0;
                dropAccum = 0;
                tableEndX = sectionEndX;
                skiTimer = 0;
                bodyTimer = 0;
                sectionEndX += GameEngine.platformWidths[3];
            } else if (jumpState == 13) {
                GameEngine.playSound(GameEngine.soundStride);
                jumpState = 20;
                // Landing with skiTilt 4 gives state 14 with dropAccum halved. Otherwise state 20:
                // skiTilt 3 costs 5 points, jumpDx shrinks by 1 and gravity grows to pull down
                // harder.
                if (skiTilt == 4) {
                    jumpState = 14;
                    dropAccum >>= 1;
                } else {
                    if (skiTilt == 3)
                        GameEngine.stylePoints -= 5;
                    landStartY = jumpPosY;
                    jumpDx -= 1;
                    jumpVel = jumpDx << 5;
                    gravity += 1024;
                }
            }
            actionFired = true;
            break;
        }
    }

    /**
     * Moves windPhase one step toward windTarget, wrapping 15 to 0 and back, and windStrength one
     * unit toward windGoal; e.g. goal 50 from 0 takes 50 calls.
     */
    void easeWind() {
        if (windPhase != windTarget) {
            windPhase += windStep;
            if (windPhase > 15)
                windPhase = 0;
            if (windPhase < 0)
                windPhase = 15;
        }
        if (windStrength > windGoal)
            windStrength--;
        else if (windStrength < windGoal)
            windStrength++;
    }

    void stepJump() {
        // jumpDy holds the old y until the last line turns it into this step's change.
        jumpDy = jumpPosY;
        switch (jumpState) {
        case 1:
            // Waits bodyTimer steps. On expiry it costs 5 style points (not in demo) and starts
            // anyway.
            bodyTimer--;
            if (bodyTimer <= 0) {
                if (!isDemo)
                    GameEngine.stylePoints -= 5;
                jumpState = 10;
            }
            break;

        case 10:
            // Inrun speed grows by 5 per step up to 160 (5 units per step), and y follows a 34/48
            // slope, e.g. x 48 is baseY + 34.
            jumpVel += 5;
            if (jumpVel > 160)
                jumpVel = 160;
            jumpAccum += jumpVel;
            jumpDx = jumpPosX;
            jumpPosX = jumpAccum >> 5;
            jumpDx = jumpPosX - jumpDx;
            jumpPosY = GameEngine.baseY + (jumpPosX * 34 / 48);
            // Each section ends at sectionEndX, which then grows by the next segment: 1 for state
            // 11, 2 for 12, 3 for flight, 4 for the outrun.
            if (jumpPosX >= sectionEndX) {
                jumpState = 11;
                sectionEndX += GameEngine.platformWidths[1];
            }
            break;

        case 11:
            jumpPosX += jumpDx;
            // y grows by a quarter of each x step on this section.
            jumpPosY += jumpDx >> 2;
            if (jumpPosX >= sectionEndX) {
                jumpState = 12;
                sectionEndX += GameEngine.platformWidths[2];
            }
            break;

        case 12:
            jumpPosX += jumpDx;
            // Reaching the end of section 2 without take-off starts a flight in state 14 from
            // here, the fast-falling case.
            if (jumpPosX >= sectionEndX) {
                startLandX = sectionEndX;
                startLandY = jumpPosY;
                jumpState = 14;
                sectionEndX += GameEngine.platformWidths[3];
                jumpDy = jumpPosY;
                launchX = jumpPosX;
                launchY = jumpPosY;
                jumpAccum = 0;
                dropVel = 0;
                dropAccum = 0;
            }
            break;

        case 13:
        case 14:
        case 20:
            // x = launchX + jumpAccum/1600. Adding 8192 per step grows x by about 5.12 units per
            // step, plus cosTable[windPhase]*windStrength/32.
            jumpAccum += 8192 + (GameEngine.cosTable[windPhase] * windStrength >> 5);
            jumpDx = jumpPosX;
            jumpPosX = launchX + jumpAccum / 1600;
            jumpDx = jumpPosX - jumpDx;
            // dropVel gains gravity, loses half of itself and loses the wind lift. Without wind
            // it settles near 2*gravity. Drop is dropAccum/1800, or /900 in state 14, which falls
            // twice as fast.
            dropVel += gravity - (dropVel >> 1) - (GameEngine.sinTable[windPhase] * windStrength >> 5);
            dropAccum += dropVel;
            colIdx = jumpState == 14 ? 900 : 1800;
            jumpPosY = launchY + dropAccum / colIdx;
            // Landing line: 160 below the take-off height, falling by half of each x unit, e.g.
            // 100 past startLandX is startLandY + 210.
            posY = startLandY + 160 + (jumpPosX - startLandX >> 1);
            if (jumpPosY >= posY) {
                // States 13 and 14 always fall when they reach the line; state 20 falls only if it
                // has dropped more than 100 since landing began.
                if (jumpState == 13 || jumpState == 14 || jumpPosY - landStartY > 100) {
                    GameEngine.playSound(GameEngine.soundFall);
                    launchX = jumpPosX;
                    jumpAccum = jumpPosX << 5;
                    jumpVel = jumpDx << 5;
                    jumpPosY = launchY = posY;
                    if (!isDemo)
                        GameEngine.floorY = GameEngine.screenHeight * 3 / 4;
                    jumpState = 18;
                } else {
                    // This step undoes the -1 taken from jumpDx at the landing press.
                    jumpDx++;
                    jumpVel = jumpDx << 5;
                    jumpState = 15;
                    launchX = jumpPosX;
                    jumpPosY = launchY = posY;
                    if (!isDemo) {
                        // Distance = (x - tableEndX)*10/32, e.g. 320 gives 100. Total = 2*distance
                        // + style.
                        GameEngine.distance = (jumpPosX - tableEndX) * 10 / 32;
                        GameEngine.scoreBonus = GameEngine.distance + GameEngine.distance + GameEngine.stylePoints;
                        GameEngine.scoreTime = GameEngine.distance;
                        GameEngine.scoreExtra = GameEngine.stylePoints;
                        GameEngine.floorY = GameEngine.screenHeight * 3 / 4;
                        GameEngine.playSound(GameEngine.soundLanding);
                    }
                }
            }
            break;

        case 15:
            jumpPosX += jumpDx;
            // After landing the jumper follows the line at half a unit of drop per unit of x.
            jumpPosY = launchY + (jumpPosX - launchX >> 1);
            if (jumpPosX >= sectionEndX) {
                jumpState = 16;
                sectionEndX += GameEngine.platformWidths[4];
                // jumpAccum goes back to 1/32 units for the outrun.
                jumpAccum = jumpPosX << 5;
            }
            break;

        case 16:
        case 17:
            if (jumpPosX < sectionEndX) {
                // The outrun brakes 3 per step; below 110 it turns to state 17 once and starts
                // phase 3 with a 40-step countdown, and it halts at speed 0 or at sectionEndX.
                jumpVel -= 3;
                if (jumpVel < 110 && jumpState == 16) {
                    jumpState = 17;
                    if (!isDemo) {
                        GameEngine.countdown = 40;
                        GameEngine.phase = 3;
                    }
                }
                if (jumpVel < 0)
                    jumpVel = 0;
                jumpAccum += jumpVel;
                jumpDx = jumpPosX;
                jumpPosX = jumpAccum >> 5;
                jumpDx = jumpPosX - jumpDx;
            }
            break;

        case 18:
            // The fall slides, braking 4 per step, until speed is 0 or it is within 18 of
            // sectionEndX. It then ends once.
            if (jumpPosX + 18 < sectionEndX && jumpVel > 0) {
                jumpVel -= 4;
                jumpAccum += jumpVel;
                jumpPosX = jumpAccum >> 5;
                jumpPosY = launchY + (jumpPosX - launchX >> 1);
            } else {
                jumpVel = 0;
                if (!isDemo && GameEngine.phase != 3) {
                    GameEngine.playSound(GameEngine.soundFinish);
                    GameEngine.phase = 3;
                    GameEngine.countdown = 40;
                }
            }
            break;
        }
        jumpDy = jumpPosY - jumpDy;
    }

    void drawJumper() {
        posY = jumpPosY;
        // Draw y is 3 lower outside demo; each pose then has its own offsets to place it on the
        // jumper point.
        if (!isDemo)
            posY += 3;
        if (jumpState <= 10)
            GameEngine.snowSprites[0].draw(jumpPosX - GameEngine.scrollX - 11, posY - GameEngine.scrollY - 24);
        if (jumpState == 11 || jumpState == 12)
            GameEngine.snowSprites[1].draw(jumpPosX - GameEngine.scrollX - 16, posY - GameEngine.scrollY - 28);
        if (jumpState == 13) {
            // State 13 pose: body by bodyTilt (sprites 2..6), skis by skiTilt (7..11).
            GameEngine.snowSprites[2 + bodyTilt].draw(jumpPosX - GameEngine.scrollX, posY - GameEngine.scrollY - 26);
            GameEngine.snowSprites[7 + skiTilt].draw(jumpPosX - GameEngine.scrollX - 12, posY - GameEngine.scrollY - 8);
        }
        if (jumpState == 14) {
            GameEngine.snowSprites[2].draw(jumpPosX - GameEngine.scrollX, posY - GameEngine.scrollY - 26);
            GameEngine.snowSprites[11].draw(jumpPosX - GameEngine.scrollX - 12, posY - GameEngine.scrollY - 8);
        }
        if (jumpState == 15 || jumpState == 20)
            GameEngine.snowSprites[12].draw(jumpPosX - GameEngine.scrollX - 20, posY - GameEngine.scrollY - 30);
        if (jumpState == 16)
            GameEngine.snowSprites[13].draw(jumpPosX - GameEngine.scrollX - 20, posY - GameEngine.scrollY - 32);
        if (jumpState == 17)
            GameEngine.snowSprites[14].draw(jumpPosX - GameEngine.scrollX - 20, posY - GameEngine.scrollY - 32);
        if (jumpState == 18) {
            GameEngine.snowSprites[15].draw(jumpPosX - GameEngine.scrollX - 20, posY - GameEngine.scrollY - 12);
            // The fall adds a second sprite below and to the right of the fallen jumper.
            GameEngine.snowSprite.draw(jumpPosX - GameEngine.scrollX + 10, posY - GameEngine.scrollY + 10);
        }
    }
}
