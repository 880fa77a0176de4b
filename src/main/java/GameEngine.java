/*
 * Runs a three-event winter sports game: a background thread fires a 75 ms step that dispatches on
 * the numeric state, then repaints through paintGame, which draws the screen that state selects.
 * Level layouts and sprite frames come from key=value resource entries, while images and sounds
 * are unpacked from pak archives into slots named in advance. Each attempt records a compact
 * replay that can steer a ghost; the replay is kept in a record store or fetched from an HTTP
 * score server that also takes scores and lists rankings. Shared static scratch fields carry
 * results between calls, so read one before the next call reuses it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Passes itself to enumerateRecords as both filter and comparator, so matches and compare decide
 * which records the record-store scans see and in what order. As a SoundListener it clears
 * soundPlaying when a sound leaves the playing state. Most state is static and is used alike by
 * static and instance methods; the instance itself holds the worker thread, the font and the
 * repaint bookkeeping.
 */
public class GameEngine extends FullCanvas implements Runnable, RecordFilter,
        RecordComparator, SoundListener {
    // packed snowflakes: x << 24 | y << 16 | direction << 8 | turn y
    static int[] snowFlakes = null;
    /**
     * Filled from the "sin" and "cos" resource entries for the ski jump only, and indexed by
     * player.windPhase. paintGame shifts each value right by 5 to get the pixel end of the angle
     * needle, so a stored 256 gives an 8 px needle component.
     */
    static int[] sinTable = null;
    static int[] cosTable = null;
    /**
     * One int array per numbered entry read by loadLevelData: "a_b0".."a_b6" for the biathlon and
     * "a_s0".."a_s3" for the slalom. A missing entry leaves its row null.
     */
    static int[][] levelData = null;
    /**
     * Sixty strings read in order from /Res/en by loadTexts. Code refers to them only by index, so
     * their order in the resource fixes what each screen shows.
     */
    static String[] texts = null;
    // glyph widths (index 0 = default font, index 1 = digits, index 2 = small)
    static int[][] glyphWidths = {
            { 8, 5, 8, 8, 7, 8, 8, 7, 8, 8, 8, 7, 8, 8, 7, 7, 8,
                    8, 4, 8, 8, 7, 10, 8, 8, 7, 8, 8, 7, 8, 8, 8,
                    10, 8, 8, 7, 7, 4, 4, 6, 4, 9, 9, 4, 4, 4, 8,
                    8, 8, 8, 8, 9, 8, 7, 7, 7, 7, 4, 4, 4, 4, 8,
                    8, 8, 8, 8, 8, 8, 8, 8 },
            { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3 },
            { 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5, 5, 5 } };
    /**
     * Top-left corner of every glyph inside its font image, built once in the constructor from
     * glyphWidths. drawChars shifts the font image by these offsets so the wanted glyph lands
     * under its clip rectangle.
     */
    static int[][] glyphOffsetX = null;
    static int[][] glyphOffsetY = null;
    /**
     * Clip height for a glyph of each font, using the same index as glyphWidths and imageSlots.
     */
    static int[] glyphHeights = { 9, 11, 8 };
    static int fontIndex = 0;
    /**
     * Ghost replay being played back, four bytes per recorded action. updateGhostInput reads it
     * from downloadPos until it reaches downloadLen.
     */
    static byte[] downloadBuffer = null;
    static int downloadPos = 0;
    static int downloadLen = 0;
    /**
     * Replay being recorded for the current attempt. recordFrame writes only while saveLen is 0.
     * The finish code copies savePos into saveLen, which freezes the recording and gives the byte
     * count to upload or store.
     */
    static byte[] saveBuffer = null;
    static int savePos = 0;
    static int saveLen = 0;
    /**
     * Number of biathlon laps. startLevel multiplies the lap length by it to get the full course
     * length and the number of segments drawn.
     */
    static int lapCount = 3;
    static int hitCount = 0;
    static WinterSports midlet;
    Thread thread;
    static Image[] images = null;
    static String[] imageNames = null;
    static int imageTitle = -1;
    static int imageLogo = -1;
    /**
     * Image slots of the three bitmap fonts, in fontIndex order. The constructor puts them at the
     * top three indexes of images, so level artwork uses the lower ones.
     */
    static int[] imageSlots = { -1, -1, -1 };
    static int imageRast = -1;
    static int imageSnowflake = -1;
    /**
     * These sprite fields hold different artwork per event. In the ski jump, for instance,
     * chessSprite and boardSprite hold the "mtr" and "mtrred" frames that the biathlon keeps in
     * meterSprite and meterRedSprite.
     */
    static Sprite[] trackSprites = null;
    static Sprite[] snowSprites = null;
    static Sprite[] treeSprites = null;
    static Sprite[] flagSprites = null;
    static Sprite backgroundSprite = null;
    static Sprite chessSprite = null;
    static Sprite targetSprite = null;
    static Sprite meterSprite = null;
    static Sprite meterRedSprite = null;
    static Sprite heartSprite = null;
    static Sprite ammoSprite = null;
    static Sprite snowSprite = null;
    static Sprite cannonSprite = null;
    static Sprite boardSprite = null;
    static Sprite[] countdownSprites = null;
    static Dynamic player = null;
    static Dynamic ghost = null;
    static Hashtable resourceMap = null;
    static Vector tempLines = null;
    static Vector tempInts = null;
    static Vector tempVector = null;
    static int screenWidth;
    static int screenHeight;
    static Random random;
    /**
     * Screen and game phase the run loop dispatches on: 0 and 2 for the biathlon race and its
     * result, 10 to 12 for the slalom, 20 to 22 for the ski jump, 50 for a timed message, 70 for a
     * menu, 80 and 81 for name entry, and 90 and 91 for the splash and title.
     */
    static int state;
    /**
     * paintGame draws gameplay and menus only while this is true, so screens are built with it
     * false and switched on last.
     */
    static boolean ready = false;
    /**
     * Last pressed key code. -15 is the value the handlers write back once a press is consumed,
     * and it matches no case in any key switch.
     */
    static int keyCode = -15;
    /**
     * Same key as keyCode, read by the gameplay steps and recordFrame. The run loop clears both
     * after a step unless the key is still held.
     */
    static int lastKey = -15;
    /**
     * 16-bit packed replay word: key nibble in bits 0-3, wind target in bits 4-7, raw wind value
     * in bits 8-9, body tilt in bits 10-12 and ski tilt in bits 13-15.
     */
    static int recordWord;
    static boolean running = false;
    static int[] platformWidths = null;
    static int[] platformSlopes = null;
    static int trackLength = 0;
    static int totalWidth = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static int maxScrollX = 0;
    /**
     * From here down to the string fields are shared scratch values. Loops, drawing, text
     * measuring, wrapping and parsing all reuse them, so each holds a result only until the next
     * call that writes it. readResponse saves loopA and loopB around refresh for this reason,
     * because painting overwrites them.
     */
    static int loopA;
    static int markerDistance;
    static int loopB;
    static int loopC;
    static int tmpX;
    static int tmpY;
    static int areaX;
    static int areaY;
    static int areaX2;
    static int areaY2;
    static int stepWidth;
    static int auxValue;
    static int textWidth;
    static int offsetY;
    static int extentX;
    static int extentY;
    static int rowIndex;
    static int slopeOffset;
    static int charIndex;
    static int loopD;
    static int spriteCount;
    static int playerScreenX;
    static int playerScreenY;
    static int centerX;
    static int ceilY;
    static int floorY;
    static int horizonY;
    static int lapsDone;
    static int baseY;
    /**
     * Length of one biathlon lap in pixels. Past trackThreshold within a lap, forward scrolling
     * depends on player.rangeAhead.
     */
    static int trackPeriod;
    static int trackThreshold;
    /**
     * Ski jump style points start at 100 in resetLevel. scoreBonus holds each event's final
     * points.
     */
    static int stylePoints;
    static int scoreBonus;
    /**
     * Ski jump distance shown on its result screen. The biathlon draw passes also reuse it as a
     * running pixel counter to place flags, so it is reset before each pass.
     */
    static int distance = 0;
    static String textTemp;
    static String stringTemp;
    static String eventText;
    static String messageText = null;
    /**
     * Thirty-character staging buffer for drawChars. formatTime, writeDigits and drawText write
     * into it, so text is built there right before it is drawn.
     */
    static char[] charBuffer = null;
    static int titleTop = 0;
    /**
     * One Vector of wrapped lines per selectable item. menuLabels holds ghost ids parallel to the
     * ranking items, and checkStates holds one Boolean per item on the options page.
     */
    static Vector menuItems;
    static Vector menuLabels;
    static Vector checkStates;
    static int selectedIndex = 0;
    static String currentText;
    /**
     * For vertical menus scrollOffset counts item lines, not items; visibleRows is how many lines
     * fit below menuTop.
     */
    static int scrollOffset;
    static int visibleRows;
    static int lineHeight;
    static int menuTop;
    static int titleBottom;
    static boolean menuVertical = true;
    static boolean hasCheckboxes = true;
    /**
     * Menu the back key returns to, or -1 for the main menu. The value 10 marks the pause menu,
     * where back resumes the game instead.
     */
    static int lastMenuId = -1;
    static boolean menuCentered = false;
    static Vector wrappedLines;
    static int maxLineWidth;
    static int maxWidth;
    static int lineCount;
    static char[] inputChars = null;
    /**
     * Forty-four characters shown as four rows of eleven in the name grid, indexed row * 11 +
     * column. '_' deletes and '#' confirms instead of being typed.
     */
    static String alphabet = " 0123456789abcdefghijklmnopqrstuvwxyz.,:*@_#";
    static String digits = "0123456789_#";
    static int cursorCol;
    static int cursorRow;
    static int charWidth;
    static char tmpChar;
    /**
     * Per-channel step interval in milliseconds, and the next due time measured from startTime.
     * startTimer sets up a single 75 ms channel.
     */
    static int[] frameTimes = null;
    static int[] frameNext = null;
    static int frameIdx = 0;
    /**
     * Set when any step ran in the current loop pass, so the run loop repaints only after a real
     * change.
     */
    static boolean frameDirty = false;
    static InputStream inputStream = null;
    Font font = null;
    static int charI;
    static int charLen;
    static int printX;
    static int glyphIndex;
    static char curChar;
    /**
     * Widths of the first two '^'-separated columns, found while measuring and used while drawing,
     * so ranking names and times line up.
     */
    static int[] columnWidths = new int[2];
    static int columnIdx = 0;
    static int columnTemp = 0;
    Thread runningThread = null;
    static long startTime = 0L;
    static long nowTime = 0L;
    /**
     * Lets the run loop catch up missed steps. A step that switches screens clears it, as
     * startTimer does, so no second step runs against the new screen in the same pass.
     */
    static boolean stepAllowed = true;
    static boolean levelLoaded = false;
    /**
     * On and off labels for checkbox items. The constructor left-pads them with spaces to the same
     * length so the column stays aligned.
     */
    static String onLabel;
    static String offLabel;
    static Dynamic dummyDynamic = new Dynamic();
    /**
     * 0 for a normal frame, 1 to show messageText with optional snow, 2 to show messageText with a
     * download progress bar. The last two apply only while gameplay drawing is off.
     */
    int repaintMode = 0;
    /**
     * Counts sprite lookups whose image name was missing; every eighth one forces a repaint.
     */
    static int failCount = 0;
    /**
     * levelStart stays 0 until the go signal, so paintGame shows a zero clock during the
     * countdown. finishTime freezes the displayed time, and penaltyTime and totalTime are the
     * parts of the biathlon result.
     */
    static long levelStart;
    static long elapsed;
    static long finishTime;
    static long lastGhostTick;
    static long lastRecordTick;
    static long penaltyTime;
    static long totalTime;
    /**
     * Step counter since the race start. Replay delays are measured in these steps, not in
     * milliseconds.
     */
    static long frame;
    static boolean keyHeld;
    /**
     * Key the ghost presses in this step, decoded from its replay, or -15 when no action is due.
     */
    static int ghostKey = 0;
    static Graphics graphicsCtx = null;
    static long now = 0L;
    static int timer = 0;
    static int countdown = 0;
    static int phase = 0;
    boolean hudVisible = false;
    /**
     * State whose screen paintGame draws: the saved gameplay state while paused, otherwise state.
     */
    static int displayState = -1;
    static int savedState;
    static boolean paused = false;
    static boolean painting = false;
    static boolean showSnow = false;
    int progressValue = 0;
    int progressMax = 0;
    /**
     * Decoding for pak contents: mode 1 subtracts cipherKey from each byte and any other mode adds
     * it, both modulo 256.
     */
    static byte cipherMode = 0;
    static byte cipherKey = 0;
    /**
     * Scratch for loadPak: a 10-byte name buffer and, per archive entry, its size and the slot it
     * fills, or -1 when nothing waits for it.
     */
    static byte[] header = null;
    static int[] entrySizes;
    static int[] entrySlots;
    static String nameTemp = null;
    byte[] chunkBuffer = null;
    /**
     * While true, measuring text that contains '^' widens columnWidths. readResponse turns it off
     * while it probes shortened names.
     */
    static boolean measuring = true;
    static int totalSeconds;
    static int seconds;
    static int minutes;
    static int hundredths;
    static int digitValue;
    static int digitIndex;
    /**
     * HTTP request state. netPhase 0 is the counting pass and 1 the writing pass; netStatus
     * becomes 1 once the response stream has opened.
     */
    static HttpConnection httpConn = null;
    static DataOutputStream requestOut = null;
    static int bytesCount = 0;
    static byte[] httpBuffer = null;
    static int responseCode = 0;
    static int netStatus = 0;
    /**
     * Zero-based rank returned by a score submission, or -1 when none arrived.
     */
    static int placeNumber = -1;
    static int netPhase;
    /**
     * State to restore when the pause menu resumes.
     */
    static int savedScreen = -1;
    static RecordStore recordStore = null;
    /**
     * Record id meaning "add a new record" to writeRecordInt. High score entries use the event
     * number (10, 11 or 12) as record type, and the settings use types 1 to 4.
     */
    static int noRecord = 65535;
    static int typeId = 1;
    static int typeOnline = 2;
    static int typeSound = 3;
    static int typeName = 4;
    /**
     * Five characters, the length of the name grid input; "....." is the default until a name is
     * saved.
     */
    static String playerName = ".....";
    static boolean nameSaved;
    static String partKey = null;
    static String appVersion = "";
    /**
     * Stored as 1 or 0 in their settings records. onlineMode 1 routes ghosts, scores and rankings
     * through the server.
     */
    static int onlineMode = 1;
    static int soundOn = 1;
    /**
     * Selects which page buildMenu builds and how onMenuSelect reads the chosen index.
     */
    static int menuMode = 0;
    /**
     * Set by pauseGame so the next buildMenu shows the pause menu whatever menuMode says.
     */
    static boolean pendingPause = false;
    static String ghostName = null;
    /**
     * scoreTime is the race time in hundredths sent with a score; scoreExtra is the biathlon miss
     * count.
     */
    static int scoreTime;
    static int scoreExtra;
    static long pauseStart = 0L;
    /**
     * Name that writeRecordInt stores in every record it writes; writeRecordEntry swaps it out
     * temporarily.
     */
    static String recordName = "player";
    /**
     * Record to overwrite with the new local high score, or noRecord to add one; checkRecords
     * finds it.
     */
    static int recordSlot;
    /**
     * Event number 10, 11 or 12; rankValue is the value compared and stored in the high score
     * table.
     */
    static int gameType;
    static int gameScore;
    static int rankValue;
    static int scoreFound;
    static String gameTitle = "Game";
    static String[] rankNames = null;
    static int[] rankScores = null;
    /**
     * Filled by nextRecord from the record it just read.
     */
    static int recordType;
    static int recordScore;
    static String recordText = null;
    static RecordEnumeration recordEnum = null;
    static String recordFilterText = null;
    static boolean soundPlaying = false;
    /**
     * Indexes into sounds. loadSounds fills slots 0 to 9 from the "fx0".."fx9" entries.
     */
    static int soundTick = 0;
    static int soundGo = 1;
    static int soundFinish = 2;
    static int soundPush = 3;
    static int soundStride = 4;
    static int soundShot = 5;
    static int soundLanding = 6;
    static int soundFall = 7;
    static Sound[] sounds = new Sound[10];

    /**
     * Builds all start-up state in order: font tables, record store settings, image slots, the
     * splash and texts, snow and sounds. It then shows the canvas and starts the step thread. Any
     * exception is printed and leaves the remaining steps undone.
     */
    public GameEngine(WinterSports owner) {
        try {
            midlet = owner;
            screenWidth = getWidth();
            screenHeight = getHeight();
            // Width of one name-grid cell; stepWidth is the row width used to lay out the font
            // images.
            charWidth = 10;
            stepWidth = 104;

            // glyph positions inside the font images, rows of at most stepWidth pixels
            glyphOffsetX = new int[glyphWidths.length][];
            glyphOffsetY = new int[glyphWidths.length][];
            loopB = 0;
            while (loopB < glyphWidths.length) {
                tmpX = 0;
                tmpY = 0;
                glyphOffsetX[loopB] = new int[glyphWidths[loopB].length];
                glyphOffsetY[loopB] = new int[glyphWidths[loopB].length];
                // Glyphs are laid out left to right and wrap to a row 9 px lower only after the
                // running x passes stepWidth, so a glyph may start as far right as x 104. In the
                // default font the running width is 98 before glyph 13 and 106 after it, so glyph
                // 13 sits at (98, 0) and glyph 14 at (0, 9).
                for (int glyph = 0; glyph < glyphWidths[loopB].length; glyph++) {
                    glyphOffsetX[loopB][glyph] = tmpX;
                    glyphOffsetY[loopB][glyph] = tmpY;
                    tmpX += glyphWidths[loopB][glyph];
                    if (tmpX > stepWidth) {
                        tmpX = 0;
                        tmpY += 9;
                    }
                }
                loopB++;
            }
            charBuffer = new char[30];
            nameSaved = false;
            try {
                // Opening without create fails when the store does not exist yet, which sends the
                // code to the first-start branch below.
                recordStore = RecordStore.openRecordStore("wsports", false);
                // readSetting returns 0 when no record of that type exists.
                onlineMode = readSetting(typeOnline);
                soundOn = readSetting(typeSound);
                // readSetting leaves the matching record's text in recordText, which is where the
                // stored name comes from.
                if (readSetting(typeName) > 0) {
                    playerName = recordText;
                    nameSaved = true;
                }
            } catch (Exception e) {
                // first start: create the store and seed the local high scores
                try {
                    // Seeds nine entries for each event from the resource keys "n0".."n8" and
                    // "s0_0".."s2_8", using record types 10, 11 and 12. writeRecordInt takes the
                    // name from recordName, so it is set before each group of writes. A missing or
                    // non-numeric key throws and stops the seeding at that point.
                    recordStore = RecordStore.openRecordStore("wsports", true);
                    loopA = 0;
                    while (loopA < 9) {
                        recordName = lookupString("n" + loopA);
                        writeRecordInt(noRecord, 10, Integer.parseInt(lookupString("s0_" + loopA)));
                        writeRecordInt(noRecord, 11, Integer.parseInt(lookupString("s1_" + loopA)));
                        writeRecordInt(noRecord, 12, Integer.parseInt(lookupString("s2_" + loopA)));
                        loopA++;
                    }
                    // Stores the start values of onlineMode and soundOn, so later writeRecordEntry
                    // calls find records to update.
                    writeRecordEntry(typeOnline, onlineMode, "#");
                    writeRecordEntry(typeSound, soundOn, "#");
                } catch (Exception e2) {
                }
            }
            partKey = owner.getAppProperty("XYZ-Part-KEY");
            appVersion = owner.getAppProperty("MIDlet-Version");
            random = new Random(System.currentTimeMillis());
            // Seventy-one slots. The top seven are reserved from the top down: 70, 69 and 68 for
            // the fonts, then 67 for the title, 66 for the logo, 65 for the tiled pattern and 64
            // for the snowflake.
            images = new Image[71];
            imageNames = new String[images.length];
            loopA = 0;
            while (loopA < images.length) {
                images[loopA] = null;
                imageNames[loopA] = null;
                loopA++;
            }
            imageSlots[0] = images.length - 1;
            imageSlots[1] = imageSlots[0] - 1;
            imageSlots[2] = imageSlots[1] - 1;
            imageTitle = imageSlots[2] - 1;
            imageLogo = imageTitle - 1;
            imageRast = imageLogo - 1;
            imageSnowflake = imageRast - 1;
            inputChars = new char[5];
            // Splash state for 40 steps of 75 ms, about 3 seconds, unless a key ends it sooner.
            state = 90;
            titleBottom = -1;
            timer = 40;
            keyHeld = false;
            keyCode = -15;
            loadImage(imageSnowflake, "/Res/sf.png");
            // The splash image goes into the title slot; the state 90 step clears it before the
            // real title image is loaded.
            loadImage(imageTitle, "/Res/xi.png");
            if (images[imageTitle] != null) {
                textWidth = getImageWidth(imageTitle);
                offsetY = getImageHeight(imageTitle);
                backgroundSprite = new Sprite(imageTitle, 0, 0, textWidth, offsetY, textWidth, offsetY);
            }
            texts = new String[60];
            loadTexts();
            onLabel = texts[13];
            offLabel = texts[14];
            // Pads the shorter of the two labels with leading spaces: with lengths 2 and 3, the
            // shorter one gains one space.
            while (onLabel.length() > offLabel.length()) {
                offLabel = " " + offLabel;
            }
            while (onLabel.length() < offLabel.length()) {
                onLabel = " " + onLabel;
            }
            // Each of the eight flakes packs x into bits 24-31, y into 16-23, a drift direction of
            // 0 or 1 into 8-15, and into 0-7 the y where the drift turns, here 10 to 28. Only the
            // low 8 bits of each coordinate survive the masks.
            snowFlakes = new int[8];
            loopA = 0;
            while (loopA < snowFlakes.length) {
                tmpX = randomInt(screenWidth);
                tmpY = randomInt(screenHeight);
                loopC = randomInt(2);
                auxValue = randomInt(10) * 2 + 10;
                snowFlakes[loopA] = tmpX << 24 & 0xff000000;
                snowFlakes[loopA] |= tmpY << 16 & 0xff0000;
                snowFlakes[loopA] |= loopC << 8 & 0xff00;
                snowFlakes[loopA] |= auxValue & 0xff;
                loopA++;
            }
            // Sounds are loaded before the canvas is shown. startTimer makes the first step due at
            // once, and startThread then begins the loop that steps and paints.
            loadSounds();
            Display.getDisplay(owner).setCurrent(this);
            startTimer();
            startThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the texts array in order with readUTF from the "/Res/en" resource; after a read error
     * the remaining entries keep their previous values. The close sits in its own try so it runs
     * even after a failure; a missing resource makes both the read and the close fail silently.
     */
    static void loadTexts() {
        DataInputStream stream = null;
        try {
            textTemp = "en";
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/Res/" + textTemp));
            loopB = 0;
            while (loopB < texts.length) {
                texts[loopB] = stream.readUTF();
                loopB++;
            }
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Restarts the step clock with one 75 ms channel first due at time 0, so the run loop's next
     * pass steps at once. Clearing stepAllowed ends any catch-up loop already in progress, and
     * setting running lets stepping and gameplay drawing resume. Callers invoke it after each
     * screen change; the return value is always 0.
     */
    static int startTimer() {
        frameTimes = new int[1];
        frameTimes[0] = 75;
        frameNext = new int[frameTimes.length];
        frameNext[0] = 0;
        startTime = nowTime = System.currentTimeMillis();
        stepAllowed = false;
        running = true;
        return 0;
    }

    /**
     * Clears the sign bit before taking the remainder, so the result lies in 0..bound-1. A bound
     * of 0 throws ArithmeticException.
     */
    static int randomInt(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Shows text through the message branch of paintGame, which draws only while running or ready
     * is false, and blocks until that repaint has been serviced.
     */
    void setMessage(String text) {
        messageText = text;
        repaintMode = 1;
        refresh();
    }

    /**
     * Builds a key such as "m2_0_1" from key "m" and the numbers 2, 0 and 1, then resolves it like
     * loadSprite.
     */
    static Sprite loadSpriteWithFrame(String key, int row, int half, int column) {
        StringBuffer sb = new StringBuffer();
        sb.append(key);
        sb.append(Integer.toString(row));
        sb.append('_');
        sb.append(Integer.toString(half));
        sb.append('_');
        sb.append(Integer.toString(column));
        return loadSprite(sb.toString());
    }

    /**
     * Turns a resource entry "imageId,x,y,w,h[,dw,dh]" into a Sprite for that region of the image;
     * the draw size defaults to the region size. It records the image's name in imageNames so the
     * next loadAll fetches it from the pak archives, which means the Sprite is built before its
     * image exists. A missing key, a short entry or a parse error yields null.
     */
    static Sprite loadSprite(String key) {
        try {
            String data = lookupString(key);
            if (data == null) {
                return null;
            }
            Vector values = parseInts(data);
            int imgId = ((Integer) values.elementAt(0)).intValue();
            String imgName = lookupString("i" + imgId);
            if (imgName == null) {
                // Every eighth sprite whose image name is missing forces a repaint through the
                // game instance, and the count then restarts.
                if (++failCount == 8) {
                    failCount = 0;
                    WinterSports.game.refresh();
                }
                return null;
            }
            // A slot already waiting for a name keeps the first one.
            if (imageNames[imgId] == null) {
                imageNames[imgId] = imgName;
            }
            int dw;
            int width = dw = ((Integer) values.elementAt(3)).intValue();
            int dh;
            int height = dh = ((Integer) values.elementAt(4)).intValue();
            if (values.size() > 5) {
                dw = ((Integer) values.elementAt(5)).intValue();
            }
            if (values.size() > 6) {
                dh = ((Integer) values.elementAt(6)).intValue();
            }
            return new Sprite(imgId, ((Integer) values.elementAt(1)).intValue(),
                    ((Integer) values.elementAt(2)).intValue(), width, height, dw, dh);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requests font image slot 0, 1 or 2 under the pak name "abc" plus the slot number. It returns
     * true only when that image is not loaded yet, which tells callers to run loadAll.
     */
    boolean loadImageSlot(int slot) {
        if (images[imageSlots[slot]] == null) {
            imageNames[imageSlots[slot]] = "abc" + slot;
            return true;
        }
        return false;
    }

    /**
     * Requests the tiled pattern, title and logo images where they are missing. The title and logo
     * are loaded from PNG files by loadImageById, which is why loadPak skips their slots. Returns
     * whether any request was made.
     */
    boolean loadMissingImages() {
        boolean result = false;
        if (images[imageRast] == null) {
            imageNames[imageRast] = "rast";
            result = true;
        }
        if (images[imageTitle] == null) {
            imageNames[imageTitle] = "xl";
            result = true;
        }
        if (images[imageLogo] == null) {
            imageNames[imageLogo] = "xt";
            result = true;
        }
        return result;
    }

    /**
     * Drops every level sprite, table and menu structure and frees all images except font slot 0,
     * the tiled pattern and the snowflake, then parks the game in the menu state with ready false.
     * startLevel calls it before loading an event so the previous event's artwork is released
     * first; leaveLevel calls it to return memory.
     */
    void resetAssets() {
        paused = false;
        ready = false;
        trackSprites = null;
        snowSprites = null;
        treeSprites = null;
        flagSprites = null;
        trackSprites = null;
        snowSprite = null;
        backgroundSprite = null;
        chessSprite = null;
        targetSprite = null;
        meterSprite = null;
        meterRedSprite = null;
        heartSprite = null;
        ammoSprite = null;
        boardSprite = null;
        cannonSprite = null;
        snowSprite = null;
        countdownSprites = null;
        platformWidths = null;
        loopA = 0;
        while (loopA < images.length) {
            if (loopA != imageSlots[0] && loopA != imageRast && loopA != imageSnowflake) {
                images[loopA] = null;
                imageNames[loopA] = null;
            }
            loopA++;
        }
        levelData = null;
        sinTable = null;
        cosTable = null;
        menuItems = null;
        menuLabels = null;
        checkStates = null;
        wrappedLines = null;
        player = null;
        ghost = null;
        resourceMap = null;
        tempVector = null;
        tempInts = null;
        tempLines = null;
        graphicsCtx = null;
        font = null;
        stringTemp = null;
        textTemp = null;
        state = 70;
        levelLoaded = false;
        System.gc();
    }

    /**
     * Copies the first length characters of initial into the input buffer, so initial must be at
     * least that long; with "....." and length 5 every position starts as '.'. The grid cursor
     * starts at the top-left cell and the insert position at the first character. Loading the font
     * may run loadAll before ready is raised.
     */
    void showNameInput(String title, String initial, int length) {
        currentText = title;
        inputChars = new char[length];
        loopA = 0;
        while (loopA < length) {
            inputChars[loopA] = initial.charAt(loopA++);
        }
        state = 80;
        if (loadImageSlot(0)) {
            loadAll(false);
        }
        countdown = 0;
        charIndex = 0;
        cursorRow = 0;
        cursorCol = 0;
        ready = true;
    }

    /**
     * Starts a menu or text page: wraps the title, measures its widest line and works out how many
     * lines fit. Items are added afterwards with addWrappedItem, addItem or addWrappedLines, which
     * grow lineCount. paintGame and handleMenuInput read these fields, and the caller's startTimer
     * resumes stepping.
     */
    void showMenuPage(String title, boolean vertical, boolean checkbox, boolean centered) {
        ready = false;
        state = 70;
        scrollOffset = 0;
        selectedIndex = 0;
        wrappedLines = wrapText(title, screenWidth - 16);
        maxLineWidth = 0;
        lineCount = wrappedLines.size();
        loopA = 0;
        while (loopA < lineCount) {
            currentText = (String) wrappedLines.elementAt(loopA);
            loopB = getTextWidth(currentText);
            if (loopB > maxLineWidth) {
                maxLineWidth = loopB;
            }
            loopA++;
        }
        if (paused) {
            menuTop = 6;
        } else {
            menuTop = titleBottom + (centered ? 0 : 16);
        }
        lineHeight = 16;
        // Lines that fit below menuTop, rounded to the nearest line, minus the title lines, plus
        // one. Paused on a 128 px screen with a one-line title this gives (128 - 6 + 8) / 16 = 8,
        // then 8 - 1 + 1 = 8.
        visibleRows = (screenHeight - menuTop + (lineHeight >> 1)) / lineHeight - lineCount + 1;
        menuVertical = vertical;
        menuCentered = centered;
        hasCheckboxes = checkbox;
        menuItems = new Vector();
        menuLabels = new Vector();
        if (checkbox) {
            checkStates = new Vector();
        }
        maxWidth = 0;
        columnIdx = 0;
        while (columnIdx < columnWidths.length) {
            columnWidths[columnIdx] = 0;
            columnIdx++;
        }
        measuring = true;
        columnIdx = 0;
        // Texts are reloaded because startLevel drops five of them during play, and menus may show
        // them again.
        loadTexts();
        // Font slot 0 is always requested. The title, logo and pattern are requested only when not
        // paused and no level is loaded.
        if (loadImageSlot(0) || !paused && !levelLoaded && loadMissingImages()) {
            loadAll(false);
        }
        countdown = 0;
        ready = true;
    }

    /**
     * Loads one event (10, 11 or 12) from scratch. It shows a loading message, frees the previous
     * assets, builds the event's track tables and sprites, and loads the images. When a ghost is
     * wanted it fills the replay buffer from the server, with requestType choosing the request and
     * ghostId the run, or from the local best run. It ends with resetLevel, which arms the
     * countdown.
     */
    void startLevel(int levelType, boolean withGhost, String ghostId, int requestType) {
        try {
            // choose loading text based on level type
            loopA = 27;
            if (levelType == 11) {
                loopA = 28;
            }
            if (levelType == 10) {
                loopA = 29;
            }
            ready = false;
            running = false;
            showSnow = true;
            setMessage(texts[loopA]);

            // free texts that are not needed while playing
            texts[46] = null;
            texts[45] = null;
            texts[44] = null;
            texts[43] = null;
            texts[42] = null;
            saveBuffer = null;
            refresh();
            resetAssets();
            scoreExtra = 0;
            scoreTime = 0;

            // start countdown sprites (go0..go3)
            countdownSprites = new Sprite[4];
            loopA = 0;
            while (loopA < countdownSprites.length) {
                countdownSprites[loopA] = loadSprite("go" + loopA);
                loopA++;
            }
            boardSprite = loadSprite("board");
            switch (levelType) {
            case 10:
                state = 0;

                // track segments: width and slope in pixels
                platformWidths = new int[9];
                platformSlopes = new int[platformWidths.length];
                platformWidths[0] = 512;
                platformWidths[1] = 384;
                platformWidths[2] = 256;
                platformWidths[3] = 256;
                platformWidths[4] = 384;
                platformWidths[5] = 128;
                platformWidths[6] = 128;
                platformWidths[7] = 256;
                platformWidths[8] = 640;
                platformSlopes[0] = 0;
                platformSlopes[1] = 96;
                platformSlopes[2] = 0;
                platformSlopes[3] = -64;
                platformSlopes[4] = 0;
                platformSlopes[5] = 32;
                platformSlopes[6] = 0;
                platformSlopes[7] = -64;
                platformSlopes[8] = 0;
                // The widths add up to a 2944 px lap. With three laps trackLength is 8832, 27
                // segments are drawn and totalWidth ends at 5920. On a 128 px screen the threshold
                // is 2944 - 640 + 100 - 128 + 64 - 10 = 2330 and maxScrollX is 8704.
                totalWidth = 0;
                loopA = 0;
                while (loopA < platformWidths.length) {
                    totalWidth += platformWidths[loopA];
                    loopA++;
                }
                centerX = screenWidth >> 1;
                trackThreshold = totalWidth - platformWidths[platformWidths.length - 1] + 100
                        - screenWidth + centerX - 10;
                trackPeriod = totalWidth;
                trackLength = totalWidth * lapCount;
                totalWidth = totalWidth * (lapCount - 1) + 32;
                spriteCount = platformWidths.length * lapCount;
                maxScrollX = trackLength - screenWidth;
                trackSprites = new Sprite[3];
                snowSprites = new Sprite[8];
                treeSprites = new Sprite[1];
                flagSprites = new Sprite[2];
                loopA = 0;
                while (loopA < trackSprites.length) {
                    trackSprites[loopA] = loadSprite("tr" + loopA);
                    loopA++;
                }
                loopA = 0;
                while (loopA < snowSprites.length) {
                    snowSprites[loopA] = loadSprite("sn" + loopA);
                    loopA++;
                }
                loopA = 0;
                while (loopA < treeSprites.length) {
                    treeSprites[loopA] = loadSprite("tree" + loopA);
                    loopA++;
                }
                loopA = 0;
                while (loopA < flagSprites.length) {
                    flagSprites[loopA] = loadSprite("flag" + loopA);
                    loopA++;
                }

                // vertical layout based on screen height
                floorY = screenHeight - 8;
                if (screenHeight > 100) {
                    floorY -= 8;
                }
                if (screenHeight > 130) {
                    floorY -= 8;
                }
                ceilY = floorY - 10;
                if (screenHeight > 100) {
                    ceilY -= 6;
                }
                if (screenHeight > 130) {
                    ceilY -= 6;
                }
                backgroundSprite = loadSprite("bg0");
                // horizonY needs backgroundSprite, so a missing "bg0" entry throws here and the
                // outer catch abandons the load.
                horizonY = ceilY - backgroundSprite.height - 8;
                chessSprite = loadSprite("chess");
                targetSprite = loadSprite("target");
                cannonSprite = loadSprite("csh");
                meterSprite = loadSprite("mtr");
                meterRedSprite = loadSprite("mtrred");
                heartSprite = loadSprite("heart");
                ammoSprite = loadSprite("ammo");
                // Seven biathlon data rows, from "a_b0" to "a_b6".
                loadLevelData("a_b", 7);
                player = new Dynamic();
                player.init(0, 0, "m", false);
                if (withGhost) {
                    ghost = new Dynamic();
                    ghost.init(0, 0, "mg", true);
                }
                lapsDone = 0;
                baseY = floorY;
                timer = 1000;
                break;
            // Slalom: a fixed 3200 px course with the camera anchor at three quarters of the
            // screen width. maxScrollX allows 100 px of scrolling past the course end.
            case 11: {
                state = 10;
                targetSprite = loadSprite("aud");
                ammoSprite = loadSprite("cones");
                snowSprite = loadSprite("snow");
                backgroundSprite = loadSprite("bg1");
                chessSprite = loadSprite("chess");
                cannonSprite = loadSprite("dsign");
                trackSprites = new Sprite[1];
                loopA = 0;
                while (loopA < trackSprites.length) {
                    trackSprites[loopA] = loadSprite("adv" + loopA);
                    loopA++;
                }
                loadLevelData("a_s", 4);
                player = new Dynamic();
                player.init(20, 0, "s", false);
                if (withGhost) {
                    ghost = new Dynamic();
                    ghost.init(20, 0, "sg", true);
                }
                trackLength = 3200;
                spriteCount = trackLength;
                maxScrollX = trackLength - screenWidth + 100;
                centerX = screenWidth - (screenWidth >> 2);
                // Requests the small font used for the distance signs.
                loadImageSlot(2);
                break;
            }
            // Ski jump: five hill parts (an in-run of 192, two take-off parts of 20, a landing
            // hill of 576 and an out-run of 400) adding up to 1208 px. horizonY starts 1208 >> 5 =
            // 37 px below the centred background.
            case 12: {
                state = 20;
                treeSprites = new Sprite[1];
                trackSprites = new Sprite[4];
                snowSprites = new Sprite[16];
                loopA = 0;
                while (loopA < trackSprites.length) {
                    trackSprites[loopA] = loadSprite("jt" + loopA);
                    loopA++;
                }
                loopA = 0;
                while (loopA < snowSprites.length) {
                    snowSprites[loopA] = loadSprite("jm" + loopA);
                    loopA++;
                }
                loopA = 0;
                while (loopA < treeSprites.length) {
                    treeSprites[loopA] = loadSprite("tree" + loopA);
                    loopA++;
                }
                snowSprite = loadSprite("jsn");
                backgroundSprite = loadSprite("bg0");
                cannonSprite = loadSprite("dsign");
                meterSprite = loadSprite("jw");
                meterRedSprite = loadSprite("jwp");
                chessSprite = loadSprite("mtr");
                boardSprite = loadSprite("mtrred");
                targetSprite = loadSprite("mw");
                platformWidths = new int[5];
                platformWidths[0] = 192;
                platformWidths[1] = 20;
                platformWidths[2] = 20;
                platformWidths[3] = 576;
                platformWidths[4] = 400;
                trackLength = 0;
                loopA = 0;
                while (loopA < platformWidths.length) {
                    trackLength += platformWidths[loopA];
                    loopA++;
                }
                horizonY = (screenHeight - backgroundSprite.height >> 1) + (trackLength >> 5);
                ceilY = screenHeight / 4;
                floorY = screenHeight * 2 / 3;
                centerX = screenWidth / 3;
                baseY = ceilY;
                maxScrollX = trackLength - screenWidth;

                // sin/cos tables for the jump angle meter
                tempInts = parseInts(lookupString("sin"));
                sinTable = new int[tempInts.size()];
                loopB = 0;
                while (loopB < sinTable.length) {
                    sinTable[loopB] = ((Integer) tempInts.elementAt(loopB)).intValue();
                    loopB++;
                }
                tempInts = parseInts(lookupString("cos"));
                cosTable = new int[tempInts.size()];
                loopB = 0;
                while (loopB < cosTable.length) {
                    cosTable[loopB] = ((Integer) tempInts.elementAt(loopB)).intValue();
                    loopB++;
                }
                player = new Dynamic();
                player.init(0, 0, null, false);
                if (withGhost) {
                    ghost = new Dynamic();
                    ghost.init(0, 0, null, true);
                }
                loadImageSlot(2);
                break;
            }
            default:
                break;
            }
            // The resource map is dropped to free memory; lookupString rebuilds it on its next
            // call.
            resourceMap = null;
            System.gc();
            loadImageSlot(0);
            loadImageSlot(1);
            if (!loadAll(false)) {
                leaveLevel();
                return;
            }
            showSnow = false;
            // Small monospace system font, which drawGhostName's drawString calls use.
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if (withGhost) {
                // Online, the ghost replay arrives in downloadBuffer through readResponse's "data"
                // field. An empty reply abandons the level and returns to the event menu.
                if (onlineMode == 1) {
                    // fetch the ghost recording from the score server
                    downloadLen = 0;
                    downloadBuffer = null;
                    sendRequest(requestType, levelType, 0, 0, 0, ghostId);
                    if (downloadLen == 0) {
                        resetAssets();
                        ghost = null;
                        menuMode = 2;
                        buildMenu();
                        return;
                    }
                } else {
                    // use the locally stored best run as ghost
                    downloadBuffer = new byte[2000];
                    downloadLen = readSlot(levelType, downloadBuffer);
                    if (downloadLen == 0) {
                        ghost = null;
                        downloadBuffer = null;
                    }
                }
            }
            levelLoaded = true;
            resetLevel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares a new attempt in the current state without reloading assets, so restartGame can
     * reuse it. It sets the event's start positions, creates a fresh 2000-byte replay buffer (500
     * four-byte actions), rewinds ghost playback, clears the clock and starts a 20-step countdown
     * in phase 0.
     */
    void resetLevel() {
        try {
            saveBuffer = null;
            savePos = 0;
            downloadPos = 0;
            saveLen = 0;
            System.gc();
            switch (state) {
            case 0:
                player.runState = 0;
                // The biathlon aim line starts 32 px above the floor.
                player.aimY = floorY - 32;
                if (ghost != null) {
                    ghost.runState = 0;
                    ghost.aimY = floorY - 32;
                }
                break;
            case 10:
                player.runState = 10;
                if (ghost != null) {
                    ghost.runState = 10;
                }
                break;
            case 20:
                stylePoints = 100;
                scoreBonus = 0;
                distance = 0;
                break;
            default:
                break;
            }
            player.reset();
            if (ghost != null) {
                ghost.reset();
            }
            hitCount = 0;

            // replay buffer for this attempt
            saveBuffer = new byte[2000];
            scrollY = 0;
            scrollX = 0;
            levelStart = 0L;
            // Phases 0 and 1 are the countdown ticks and phase 2 is the start; each phase lasts 20
            // steps, about 1.5 seconds.
            countdown = 20;
            phase = 0;
            paused = false;
            levelStart = 0L;
            elapsed = 0L;
            finishTime = 0L;
            lastGhostTick = 0L;
            lastRecordTick = 0L;
            frame = 0L;
            keyHeld = false;
            playSound(soundTick);
            ready = true;
        } catch (Exception e) {
        }
    }

    /**
     * Each entry gives a count followed by that many values: "3,5,6,7" gives the array [5, 6, 7].
     * A missing entry leaves its row null, and a count larger than the number of values present
     * throws to the caller.
     */
    void loadLevelData(String prefix, int count) throws Exception {
        levelData = new int[count][];
        loopA = 0;
        while (loopA < count) {
            textTemp = lookupString(prefix + loopA);
            if (textTemp != null) {
                // first value is the count, the rest are the entries
                tempInts = parseInts(textTemp);
                levelData[loopA] = new int[((Integer) tempInts.elementAt(0)).intValue()];
                loopB = 0;
                while (loopB < levelData[loopA].length) {
                    levelData[loopA][loopB] = ((Integer) tempInts.elementAt(loopB + 1)).intValue();
                    loopB++;
                }
                tempInts = null;
            }
            loopA++;
        }
    }

    /**
     * Key events arrive on the UI thread and only record the code; the step thread consumes it.
     */
    protected void keyPressed(int key) {
        keyCode = key;
        lastKey = key;
        keyHeld = true;
    }

    protected void keyReleased(int key) {
        keyHeld = false;
    }

    // ghost record: 16-bit frame delay, then key nibble and packed ghost state
    static void updateGhostInput() {
        // Plays back the next replay action once its delay has passed since the previous action
        // was applied. The delay is stored big-endian in the first two bytes and the packed word
        // in the next two. A record with delay 30, after an action applied at frame 100, takes
        // effect when frame reaches 130. Reads past the buffer end playback silently.
        try {
            if (downloadLen > downloadPos) {
                ghostKey = -15;
                now = frame;
                loopA = (downloadBuffer[downloadPos] & 0xff) << 8 | downloadBuffer[downloadPos + 1] & 0xff;
                if (lastGhostTick + loopA <= now) {
                    lastGhostTick = now;
                    recordWord = downloadBuffer[downloadPos + 3] & 0xff
                            | (downloadBuffer[downloadPos + 2] & 0xff) << 8;
                    loopB = recordWord >> 4 & 0xf;
                    if (ghost != null) {
                        if (loopB != ghost.windTarget) {
                            ghost.windTarget = loopB;
                            // The step direction is flipped when the difference is larger than 8:
                            // going from 2 to 14 the difference 12 becomes -12, so the step is -1.
                            ghost.windStep = ghost.windTarget - ghost.windPhase;
                            if (ghost.windStep > 8 || ghost.windStep < -8) {
                                ghost.windStep = -ghost.windStep;
                            }
                            ghost.windStep = ghost.windStep > 0 ? 1 : -1;
                        }
                        ghost.windRaw = recordWord >> 8 & 3;
                        // The two-bit raw value maps to goals of 0, 16, 33 and 50.
                        ghost.windGoal = 50 * ghost.windRaw / 3;
                        ghost.bodyTilt = recordWord >> 10 & 7;
                        ghost.skiTilt = recordWord >> 13 & 7;
                        ghost.actionFired = true;
                    }
                    ghostKey = -15;

                    // map the stored key nibble back to a key code
                    switch (recordWord & 0xf) {
                    case 3:
                        ghostKey = 50;
                        break;
                    case 5:
                        ghostKey = 52;
                        break;
                    case 6:
                        ghostKey = 53;
                        break;
                    case 7:
                        ghostKey = 54;
                        break;
                    case 9:
                        ghostKey = 56;
                        break;
                    case 11:
                        ghostKey = 42;
                        break;
                    default:
                        break;
                    }
                    downloadPos += 4;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends one 4-byte action when the player's step reports one: first the frames since the
     * previous action, then the key and the player's wind and tilt state packed as
     * updateGhostInput expects. Recording stops once the finish code sets saveLen. Past 2000 bytes
     * the array store throws, and the catch discards this attempt's recording.
     */
    static void recordFrame(boolean actionFlag) {
        try {
            if (saveBuffer != null && saveLen == 0 && actionFlag) {
                loopA = (int) (frame - lastRecordTick);
                lastRecordTick = frame;
                while (loopA > 65535) {
                    saveBuffer[savePos] = -1;
                    saveBuffer[savePos + 1] = -1;
                    saveBuffer[savePos + 2] = 0;
                    saveBuffer[savePos + 3] = 0;
                    loopA -= 65535;
                }
                // The delay is stored big-endian: 30 frames gives the bytes 0x00 and 0x1E.
                saveBuffer[savePos] = (byte) ((loopA & 0xff00) >> 8);
                saveBuffer[savePos + 1] = (byte) (loopA & 0xff);
                recordWord = 0;
                // Negative device codes fold onto the keypad code they share a handler with, so
                // one nibble covers both: -4 and 54 give 7, while -5, -6 and 53 give 6.
                switch (lastKey) {
                case -7:
                case 42:
                    recordWord = 11;
                    break;
                case -6:
                case -5:
                case 53:
                    recordWord = 6;
                    break;
                case -4:
                case 54:
                    recordWord = 7;
                    break;
                case -3:
                case 52:
                    recordWord = 5;
                    break;
                case -2:
                case 56:
                    recordWord = 9;
                    break;
                case -1:
                case 50:
                    recordWord = 3;
                    break;
                default:
                    break;
                }
                // Example: key nibble 6, wind target 3, raw value 2, body tilt 1 and ski tilt 0
                // pack to 0x636, stored as the bytes 0x06 and 0x36.
                recordWord |= player.windTarget << 4;
                recordWord |= player.windRaw << 8;
                recordWord |= player.prevBodyTilt << 10;
                recordWord |= player.prevSkiTilt << 13;
                saveBuffer[savePos + 2] = (byte) ((recordWord & 0xff00) >> 8);
                saveBuffer[savePos + 3] = (byte) (recordWord & 0xff);
                savePos += 4;
            }
        } catch (Exception e) {
            saveBuffer = null;
            savePos = 0;
            saveLen = 0;
        }
    }

    /**
     * Freezes the game for the pause menu. The current state is kept twice, in savedState for
     * drawing and savedScreen for resuming. Keys are cleared so the press that paused does not
     * reach the menu, and pauseStart lets resume shift the clock. The method is static, so it
     * reaches the menu through WinterSports.game.
     */
    static void pauseGame() {
        paused = true;
        savedState = state;
        lastKey = -15;
        keyCode = -15;
        pendingPause = true;
        savedScreen = state;
        menuMode = 0;
        pauseStart = System.currentTimeMillis();
        WinterSports.game.buildMenu();
    }

    /**
     * Enters the slalom finish state and scores the run: 8000 points at 40 seconds, one point less
     * per 10 ms slower. A 52,340 ms run gives 8000 - 1234 = 6766; runs under 40 s score over 8000,
     * and the score never drops below 0. Copying savePos to saveLen ends the recording.
     */
    static void finishSlalom() {
        playSound(soundFinish);
        state = 11;
        timer = 40;
        countdown = 20;
        phase = 3;
        finishTime = totalTime = elapsed;
        scoreBonus = (int) (8000L - (totalTime - 40000L) / 10L);
        if (scoreBonus < 0) {
            scoreBonus = 0;
        }
        saveLen = savePos;
    }

    static void finishBiathlon() {
        playSound(soundFinish);
        countdown = 20;
        phase = 3;
        finishTime = elapsed;

        // five seconds penalty per miss
        penaltyTime = player.missCount * 5000;
        totalTime = finishTime + penaltyTime;
        scoreBonus = (int) (9000L - (totalTime - 90000L) / 10L);
        if (scoreBonus < 0) {
            scoreBonus = 0;
        }
        saveLen = savePos;
    }

    /**
     * One slalom step. Ghost input is decoded before the ghost moves, and the player's step result
     * decides whether an action is recorded. The camera only moves forward: it follows once the
     * player is past the first quarter of the screen (centerX is three quarters of the width) and
     * stops at maxScrollX.
     */
    static void stepSlalom() {
        updateGhostInput();
        if (ghost != null) {
            ghost.stepSlalom(ghostKey);
        }
        recordFrame(player.stepSlalom(lastKey));
        playerScreenX = player.posX - scrollX;
        if (screenWidth - centerX < playerScreenX && player.deltaX > 0) {
            scrollX += player.deltaX;
        }
        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        }
        frame += 1L;
    }

    /**
     * One biathlon step. In runState 3, which paintGame draws as the shooting range, keys are
     * cleared after each step, so every shot needs a new press. The camera follows motion outside
     * a centre band horizontally and outside ceilY..floorY vertically. Forward scrolling happens
     * only in runState 0 or 1, and pauses past trackThreshold within a lap while player.rangeAhead
     * is set.
     */
    static void stepBiathlon() {
        updateGhostInput();
        if (ghost != null) {
            ghost.stepBiathlon(ghostKey);
        }
        recordFrame(player.stepBiathlon(lastKey));
        if (player.runState == 3) {
            lastKey = -15;
            keyCode = -15;
        }
        playerScreenX = player.posX - scrollX;
        playerScreenY = baseY - player.posY - scrollY;
        if (centerX > playerScreenX && player.deltaX < 0) {
            scrollX += player.deltaX;
        }
        if (screenWidth - centerX < playerScreenX && player.deltaX > 0
                && (player.posX % trackPeriod <= trackThreshold || !player.rangeAhead)
                && (player.runState == 0 || player.runState == 1)) {
            scrollX += player.deltaX;
        }
        if (ceilY > playerScreenY && player.deltaY > 0) {
            scrollY -= player.deltaY;
        }
        if (floorY < playerScreenY && player.deltaY < 0) {
            scrollY -= player.deltaY;
        }
        frame += 1L;
    }

    /**
     * One ski jump step: input is applied and recorded first, then the countdown runs. After two
     * 20-step phases both jumpers get jumpState 1, an 80-step body timer and gravity 4096, and the
     * go sound plays. Once phase has reached 3 the jump is over: jumpState 18 leads to the
     * after-run menu, and any other state freezes the replay and shows the result screen for 40
     * steps.
     */
    void stepJump() {
        if (ghost != null) {
            updateGhostInput();
            ghost.handleInput(ghostKey);
        }
        player.handleInput(lastKey);
        recordFrame(player.actionFired);
        frame += 1L;
        keyCode = -15;
        lastKey = -15;
        if (ghost != null) {
            ghost.easeWind();
        }
        player.easeWind();
        if (countdown > 0 && --countdown <= 0) {
            if (phase < 2) {
                countdown = 20;
                phase++;
                if (phase >= 2 && player.jumpState == 0) {
                    player.jumpState = 1;
                    player.bodyTimer = 80;
                    player.gravity = 4096;
                    if (ghost != null) {
                        ghost.jumpState = 1;
                        ghost.bodyTimer = 80;
                        ghost.gravity = 4096;
                    }
                    playSound(soundGo);
                } else {
                    playSound(soundTick);
                }
            }
            if (phase >= 3) {
                if (player.jumpState == 18) {
                    menuMode = 9;
                    buildMenu();
                    return;
                }
                saveLen = savePos;
                countdown = 0;
                timer = 40;
                state = 22;
            }
        }
        if (ghost != null) {
            ghost.stepJump();
        }
        player.stepJump();
        playerScreenX = player.jumpPosX - scrollX;
        playerScreenY = player.jumpPosY - scrollY;
        // Right of centerX and below floorY the camera follows the jumper's own motion, but only 2
        // px per step in jumpState 18 with a positive jumpVel.
        if (centerX < playerScreenX) {
            if (player.jumpState == 18 && player.jumpVel > 0) {
                scrollX += 2;
            } else {
                scrollX += player.jumpDx;
            }
        }
        if (scrollX > maxScrollX) {
            scrollX = maxScrollX;
        }
        if (floorY < playerScreenY) {
            if (player.jumpState == 18 && player.jumpVel > 0) {
                scrollY += 2;
            } else {
                scrollY += player.jumpDy;
            }
        }
        // The horizon moves at one eighth of the vertical scroll.
        horizonY = (screenHeight - backgroundSprite.height >> 1) - (scrollY >> 3) + 10;
    }

    /**
     * Moves the grid cursor with wrap-around (11 columns, 4 rows) and enters the character under
     * it; the back keys leave without saving. Filling the last position confirms at once, so with
     * a 5-character name the fifth letter acts as '#'. Confirming needs a non-blank name and goes
     * through state 81, whose 2-step timer keeps the final entry on screen before setPlayerName
     * runs.
     */
    void handleNameInput() {
        try {
            switch (keyCode) {
            case -7:
            case 42:
                keyCode = -15;
                returnToMenu();
                break;
            case -6:
            case -5:
            case 53:
                // '_' deletes, '#' confirms
                tmpChar = alphabet.charAt(cursorRow * 11 + cursorCol);
                if (tmpChar == '_') {
                    if (charIndex > 0) {
                        charIndex--;
                    }
                    break;
                }
                if (tmpChar != '#') {
                    inputChars[charIndex] = tmpChar;
                    // charIndex stays on the last position once it gets there, so a later
                    // character overwrites that position.
                    if (charIndex + 1 < inputChars.length) {
                        charIndex++;
                    } else {
                        tmpChar = '#';
                    }
                }
                if (tmpChar == '#' && new String(inputChars).trim().length() > 0) {
                    state = 81;
                    timer = 2;
                }
                break;
            case -4:
            case 54:
                if (++cursorCol > 10) {
                    cursorCol = 0;
                }
                break;
            case -3:
            case 52:
                if (--cursorCol < 0) {
                    cursorCol = 10;
                }
                break;
            case -2:
            case 56:
                if (++cursorRow > 3) {
                    cursorRow = 0;
                }
                break;
            case -1:
            case 50:
                if (--cursorRow < 0) {
                    cursorRow = 3;
                }
                break;
            default:
                break;
            }
        } catch (Exception e) {
        }
        keyCode = -15;
    }

    /**
     * Applies one key to the current menu, then clamps the selection and scroll. Back is ignored
     * on the main menu (menuMode 0) and otherwise returns to lastMenuId. Select toggles a
     * checkbox, or saves the settings on the options page's last item; other menus pass the index
     * to onMenuSelect. Up and down move the selection in vertical menus and page by visibleRows in
     * text pages.
     */
    void handleMenuInput() {
        if (menuItems != null) {
            try {
                switch (keyCode) {
                case -7:
                case 42:
                    lastKey = -15;
                    keyCode = -15;
                    if (menuMode != 0) {
                        levelLoaded = false;
                        goBack(lastMenuId < 0 ? 0 : lastMenuId);
                    }
                    break;
                case -6:
                case -5:
                case 53:
                    if (hasCheckboxes) {
                        if (selectedIndex + 1 < menuItems.size()) {
                            checkStates.setElementAt(new Boolean(!((Boolean) checkStates
                                    .elementAt(selectedIndex)).booleanValue()), selectedIndex);
                            break;
                        }
                        if (hasCheckboxes) {
                            saveSettings();
                            break;
                        }
                        goBack(0);
                        break;
                    }
                    onMenuSelect(selectedIndex);
                    break;
                case -2:
                case 56:
                    if (menuVertical) {
                        selectedIndex++;
                        break;
                    }
                    scrollOffset += visibleRows;
                    break;
                case -1:
                case 50:
                    if (menuVertical) {
                        selectedIndex--;
                        break;
                    }
                    scrollOffset -= visibleRows;
                    break;
                default:
                    break;
                }
                if (menuVertical) {
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    if (selectedIndex >= menuItems.size()) {
                        selectedIndex = menuItems.size() - 1;
                    }

                    // keep all lines of the selected item visible
                    loopB = lineCount - wrappedLines.size();
                    loopA = 0;
                    rowIndex = 0;
                    while (loopA < menuItems.size()) {
                        tempLines = (Vector) menuItems.elementAt(loopA);
                        if (loopA == selectedIndex) {
                            while (rowIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            while (scrollOffset + visibleRows <= rowIndex + tempLines.size() - 1
                                    && scrollOffset + visibleRows <= loopB) {
                                scrollOffset++;
                            }
                        }
                        rowIndex += tempLines.size();
                        loopA++;
                    }
                } else {
                    if (scrollOffset + visibleRows > menuItems.size()) {
                        scrollOffset = menuItems.size() - visibleRows;
                    }
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
            } catch (Exception e) {
            }
        }
        lastKey = -15;
        keyCode = -15;
    }

    /**
     * Throws IOException when the resource is missing; in the constructor that stops the rest of
     * start-up.
     */
    static void loadImage(int slot, String path) throws IOException {
        images[slot] = Image.createImage(path);
    }

    static int getImageWidth(int slot) {
        return images[slot].getWidth();
    }

    static int getImageHeight(int slot) {
        return images[slot].getHeight();
    }

    /**
     * These drawing wrappers work on graphicsCtx, which paintGame sets, so they are meant to be
     * called while it draws.
     */
    static void setClip(int x, int y, int width, int height) {
        graphicsCtx.setClip(x, y, width, height);
    }

    static void drawImage(int slot, int x, int y) {
        graphicsCtx.drawImage(images[slot], x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setColor(int color) {
        graphicsCtx.setColor(color);
    }

    static void fillRect(int x, int y, int width, int height) {
        graphicsCtx.fillRect(x, y, width, height);
    }

    /**
     * A null font falls back to the device default.
     */
    static void setFont(Font f) {
        graphicsCtx.setFont(f != null ? f : Font.getDefaultFont());
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphicsCtx.drawLine(x1, y1, x2, y2);
    }

    static void drawString(String text, int x, int y, int anchor) {
        graphicsCtx.drawString(text, x, y, anchor);
    }

    static void drawRect(int x, int y, int width, int height) {
        graphicsCtx.drawRect(x, y, width, height);
    }

    /**
     * Canvas callback on the UI thread; refresh triggers it and waits for it to finish.
     */
    public void paint(Graphics g) {
        paintGame(g);
    }

    /**
     * Draws one frame from the shared state. While running and ready it draws the state's screen
     * (the splash and title draw before ready), then the menu overlay in state 70, the race clock
     * and the countdown icon. Otherwise it shows the loading message with snow or the download
     * progress. It resets repaintMode after a gameplay frame.
     */
    public void paintGame(Graphics g) {
        painting = true;
        Sprite.drawCount = 0;
        now = System.currentTimeMillis();
        elapsed = 0L;
        // Elapsed race time stays 0 until the go signal sets levelStart.
        if (levelStart > 0L) {
            elapsed = now - levelStart;
        }
        hudVisible = false;
        graphicsCtx = g;
        try {
            setFont(font);
            setClip(0, 0, screenWidth, screenHeight);
            displayState = paused ? savedState : state;
            if (running && (ready || displayState == 90 || displayState == 91)) {
                switch (displayState) {
                case 0:
                    // Biathlon: runState 0 and 1 draw the course and 3 and 4 the shooting range;
                    // other run states draw no scene here.
                    switch (player.runState) {
                    case 0:
                    case 1:
                        // sky and snow below the horizon
                        setColor(8956654);
                        fillRect(0, 0, screenWidth, horizonY);
                        setColor(16777215);
                        fillRect(0, horizonY + backgroundSprite.height, screenWidth, screenHeight);
                        // The background strip scrolls at one eighth speed and repeats; starting
                        // at minus the offset keeps the tiles seamless.
                        tmpX = (scrollX >> 3) % backgroundSprite.width;
                        loopA = -tmpX;
                        while (loopA < screenWidth) {
                            backgroundSprite.draw(loopA, horizonY);
                            loopA += backgroundSprite.width;
                        }

                        // trees
                        tmpY = floorY - treeSprites[0].height - 16;
                        // Trees every 40 px, alternating 2 px up and down, starting from half the
                        // scroll so they move at half speed: at scrollX 200 the first tree is at
                        // screen x -100.
                        loopA = scrollX >> 1;
                        loopB = -2;
                        while (loopA < trackLength) {
                            tmpX = loopA - scrollX;
                            if (tmpX > -treeSprites[0].width && tmpX <= screenWidth) {
                                treeSprites[0].draw(tmpX, tmpY + loopB);
                            }
                            loopA += 40;
                            loopB = -loopB;
                        }

                        // pass 0 = track, 1 = skiers, 2 = flags in front
                        loopC = 0;
                        while (loopC < 3) {
                            if (loopC == 1) {
                                if (ghost != null) {
                                    if (ghost.runState == 0 || ghost.runState == 1) {
                                        // The ghost is drawn once per lap, shifted by trackPeriod
                                        // each time, and ghost and player are nudged 2 px in
                                        // opposite directions so their sprites do not coincide.
                                        ghost.posY += 2;
                                        ghost.posX = ghost.posX % trackPeriod;
                                        loopA = 0;
                                        while (loopA < lapCount) {
                                            ghost.drawSkier();
                                            drawGhostName(ghost.posX - scrollX, Dynamic.screenY);
                                            loopA++;
                                            ghost.posX += trackPeriod;
                                        }
                                        ghost.posY -= 2;
                                    }
                                    player.posY -= 2;
                                    player.drawSkier();
                                    player.posY += 2;
                                } else {
                                    player.drawSkier();
                                }
                            } else {
                                distance = 0;
                                charIndex = 0;
                                areaY2 = 0;
                                areaX2 = 0;
                                setColor(16777215);
                                loopA = 0;
                                loopD = 0;
                                // Walks all 27 segments of the three laps, wrapping the segment
                                // index at 9. areaX..areaX2 is the segment's world span and areaY
                                // its starting height. Segments off screen only advance the
                                // distance counter, so flag positions stay fixed in world space.
                                while (loopD < spriteCount) {
                                    if (loopA >= platformWidths.length) {
                                        loopA = 0;
                                    }
                                    areaX = areaX2;
                                    areaY = areaY2;
                                    areaX2 += platformWidths[loopA];
                                    areaY2 += platformSlopes[loopA];
                                    if (areaX2 >= scrollX && areaX <= scrollX + screenWidth) {
                                        rowIndex = 0;
                                        // Tile row and vertical offset per slope: flat and falling
                                        // segments use rows 0 and 2 with 12 px, rising segments
                                        // use row 1 with 19 px.
                                        slopeOffset = 12;
                                        if (platformSlopes[loopA] > 0) {
                                            rowIndex = 1;
                                            slopeOffset = 19;
                                        }
                                        if (platformSlopes[loopA] < 0) {
                                            rowIndex = 2;
                                            slopeOffset = 12;
                                        }
                                        tmpY = areaY;
                                        stepWidth = trackSprites[rowIndex].width;
                                        loopB = areaX;
                                        tmpX = 0;
                                        while (loopB < areaX2) {
                                            if (loopB + stepWidth >= scrollX && loopB <= scrollX + screenWidth) {
                                                if (loopC == 0) {
                                                    // The extra arguments pass the segment's span so
                                                    // each tile is drawn against its own segment; the
                                                    // fill below paints a 32 px band under the tile.
                                                    trackSprites[rowIndex].draw(loopB - scrollX,
                                                            baseY - scrollY - slopeOffset - tmpY, areaX - scrollX, 0,
                                                            areaX2 - areaX, screenHeight);
                                                    setClip(0, 0, screenWidth, screenHeight);
                                                    fillRect(loopB - scrollX, baseY - scrollY - slopeOffset - tmpY
                                                            + trackSprites[rowIndex].height, stepWidth, 32);
                                                    snowSprites[charIndex].draw(loopB - scrollX,
                                                            baseY - scrollY - tmpY - 12);
                                                    snowSprites[charIndex + 4].draw(loopB - scrollX + 8, baseY - scrollY
                                                            - slopeOffset - tmpY + trackSprites[rowIndex].height);
                                                    // The chess tile marks the start of each lap's first
                                                    // segment.
                                                    if (loopA == 0 && tmpX == 0) {
                                                        chessSprite.draw(loopB - scrollX, baseY - scrollY - tmpY - 10);
                                                    }
                                                    // A flag wherever a tile starts at a multiple of 128
                                                    // px of track: the back half in pass 0 and the front
                                                    // half in pass 2.
                                                    if (0 == (distance & 0x7f)) {
                                                        flagSprites[0].draw(loopB - scrollX + 12, baseY - scrollY
                                                                - tmpY - 12 - flagSprites[0].width);
                                                    }
                                                }
                                                if (loopC == 2 && 0 == (distance & 0x7f)) {
                                                    setClip(0, 0, screenWidth, screenHeight);
                                                    flagSprites[1].draw(loopB - scrollX + 2, baseY - scrollY
                                                            - slopeOffset - tmpY + trackSprites[rowIndex].height - 10);
                                                }
                                            }
                                            // On slopes the height changes by 8 px per tile, and
                                            // charIndex cycles from 0 to 3 to vary the snow
                                            // decoration.
                                            if (platformSlopes[loopA] < 0) {
                                                tmpY -= 8;
                                            }
                                            if (platformSlopes[loopA] > 0) {
                                                tmpY += 8;
                                            }
                                            distance += stepWidth;
                                            charIndex = ++charIndex & 3;
                                            loopB += stepWidth;
                                            tmpX += stepWidth;
                                        }
                                    } else {
                                        distance += platformWidths[loopA];
                                    }
                                    loopA++;
                                    loopD++;
                                }
                            }
                            loopC++;
                        }
                        hudVisible = true;
                        break;
                    case 3:
                    case 4:
                        // shooting range
                        setColor(8956654);
                        fillRect(0, 0, screenWidth, horizonY);
                        setColor(16777215);
                        fillRect(0, horizonY + backgroundSprite.height, screenWidth, screenHeight);
                        tmpX = (scrollX >> 3) % backgroundSprite.width;
                        loopA = -tmpX;
                        while (loopA < screenWidth) {
                            backgroundSprite.draw(loopA, horizonY);
                            loopA += backgroundSprite.width;
                        }
                        tmpY = floorY - treeSprites[0].height - 16;
                        loopA = 0;
                        loopB = -2;
                        while (loopA < trackLength) {
                            if (loopA > -treeSprites[0].width && loopA <= screenWidth) {
                                treeSprites[0].draw(loopA, tmpY + loopB);
                            }
                            loopA += 40;
                            loopB = -loopB;
                        }

                        // energy meter at the bottom
                        tmpY = screenHeight - meterSprite.height - 16;
                        // auxValue is energy / 32, and the red part is given an area 2 * auxValue
                        // tall ending at tmpY + 18, so energy 320 gives a 20 px area.
                        auxValue = player.energy >> 5;
                        meterSprite.draw(7, tmpY);
                        meterRedSprite.draw(7, tmpY + 8, 0, tmpY + 18 - auxValue - auxValue, screenWidth,
                                auxValue + auxValue);
                        setClip(0, 0, screenWidth, screenHeight);
                        heartSprite.draw(2, tmpY - heartSprite.height - 6, player.flipPhase);
                        loopA = 0;
                        tmpX = 0;
                        // Five ammo icons, with frame 1 for the first player.shots of them.
                        while (loopA < 5) {
                            if (loopA < player.shots) {
                                ammoSprite.draw(8 + tmpX, 6, 1);
                            } else {
                                ammoSprite.draw(8 + tmpX, 6);
                            }
                            loopA++;
                            tmpX += ammoSprite.width;
                        }
                        tmpY = player.aimY - (targetSprite.height >> 1);
                        loopA = 0;
                        // The targets start two widths left of the centred position, so a row of
                        // five is centred. Frame 1 is drawn for -1, frame 0 for 0 and frame 2 for
                        // positive values.
                        tmpX = (screenWidth - targetSprite.width >> 1) - targetSprite.width - targetSprite.width;
                        while (loopA < player.targets.length) {
                            if (player.targets[loopA] == -1) {
                                targetSprite.draw(tmpX, tmpY, 1);
                            }
                            if (player.targets[loopA] == 0) {
                                targetSprite.draw(tmpX, tmpY, 0);
                            }
                            if (player.targets[loopA] > 0) {
                                targetSprite.draw(tmpX, tmpY, 2);
                            }
                            loopA++;
                            tmpX += targetSprite.width;
                        }
                        setClip(0, 0, screenWidth, screenHeight);

                        // crosshair while aiming
                        if (player.runState == 3) {
                            // The crosshair's x steps one target width per value of player.shots
                            // around the centre, plus aimX; its y subtracts swayPos from the aim
                            // line.
                            tmpX = (screenWidth >> 1) + targetSprite.width * (player.shots - 2)
                                    - (cannonSprite.width >> 1) + player.aimX;
                            tmpY = player.aimY - player.swayPos - (cannonSprite.height >> 1);
                            cannonSprite.draw(tmpX, tmpY);
                        }
                        hudVisible = true;
                        break;
                    default:
                        break;
                    }
                    if (ghost != null && (ghost.runState == 3 || ghost.runState == 4)) {
                        setClip(0, 0, screenWidth, screenHeight);
                        textTemp = ghostName != null ? ghostName : texts[30];
                        drawText(textTemp + texts[37], 2, screenHeight - 10);
                    }
                    break;
                case 2:
                    // biathlon result
                    tmpY = screenHeight >> 1;
                    clearScreen();
                    drawText(texts[34], 2, tmpY - 29);
                    formatTime(finishTime);
                    drawChars(0, 8, screenWidth - 51, tmpY - 31, 1);
                    drawText(texts[35], 2, tmpY - 12);
                    writeDigits(player.missCount, 0, 2);
                    drawChars(0, 2, screenWidth - 15, tmpY - 14, 1);
                    setColor(10526720);
                    setClip(0, 0, screenWidth, screenHeight);
                    drawLine(2, tmpY, screenWidth - 2, tmpY);
                    drawText(texts[36], 2, tmpY + 5);
                    formatTime(totalTime);
                    drawChars(0, 8, screenWidth - 51, tmpY + 3, 1);
                    drawText(texts[33], 2, tmpY + 22);
                    writeDigits(scoreBonus, 0, 4);
                    drawChars(0, 4, screenWidth - 29, tmpY + 20, 1);
                    break;
                case 10:
                case 11:
                    // slalom
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(8956654);
                    tmpY = screenHeight - 50 - trackSprites[0].height - targetSprite.height
                            - backgroundSprite.height + 40;
                    fillRect(0, 0, screenWidth, tmpY);
                    loopA = 0;
                    while (loopA < screenWidth) {
                        backgroundSprite.draw(loopA, tmpY);
                        loopA += backgroundSprite.width;
                    }
                    tmpY += backgroundSprite.height - 40;
                    tmpX = (scrollX >> 2) % targetSprite.width;
                    loopA = -tmpX;
                    while (loopA < screenWidth) {
                        targetSprite.draw(loopA, tmpY);
                        loopA += targetSprite.width;
                    }
                    tmpY += targetSprite.height;
                    tmpX = (scrollX >> 2) % trackSprites[0].width;
                    loopA = -tmpX;
                    while (loopA < screenWidth) {
                        trackSprites[0].draw(loopA, tmpY);
                        loopA += trackSprites[0].width;
                    }
                    tmpY += trackSprites[0].height;
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(16316671);
                    fillRect(0, tmpY, screenWidth, 60);
                    tmpY -= 2;
                    tmpX = (scrollX >> 2) % snowSprite.width;
                    loopA = -tmpX;
                    while (loopA < screenWidth) {
                        snowSprite.draw(loopA, tmpY);
                        loopA += snowSprite.width;
                    }

                    // start and finish flags
                    tmpX = trackLength - scrollX;
                    tmpY += 10;
                    if (tmpX < screenWidth) {
                        chessSprite.draw(tmpX, tmpY + 4);
                    }
                    tmpX = (chessSprite.width >> 1) - scrollX;
                    if (tmpX + chessSprite.width > 0) {
                        chessSprite.draw(tmpX, tmpY + 4);
                    }
                    tmpY += player.frontSprites[0].height - 12;
                    // With a ghost, the ghost runs in a lane 22 px higher and the player 2 px
                    // lower than the solo lane; baseY is set to each lane before that skier is
                    // drawn.
                    if (ghost != null) {
                        tmpY -= 22;
                        baseY = tmpY;
                        ghost.drawSkier();
                        drawGhostName(ghost.posX - scrollX, Dynamic.screenY);
                        tmpY += 24;
                        baseY = tmpY;
                        player.drawSkier();
                        tmpY -= 2;
                    } else {
                        baseY = tmpY;
                        player.drawSkier();
                    }
                    setClip(0, 0, screenWidth, screenHeight);
                    tmpY -= 10;
                    tmpX = scrollX % ammoSprite.width;
                    loopA = -tmpX;
                    while (loopA < screenWidth) {
                        ammoSprite.draw(loopA, tmpY);
                        loopA += ammoSprite.width;
                    }
                    tmpY += ammoSprite.height;
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(14155766);
                    fillRect(0, tmpY, screenWidth, screenHeight - tmpY);

                    // distance signs every 100 m
                    tmpY -= cannonSprite.height;
                    stepWidth = ammoSprite.width << 3;
                    tmpX = -cannonSprite.width >> 1;
                    loopA = 0;
                    while (tmpX < trackLength) {
                        if (tmpX > 0 && tmpX + cannonSprite.width >= scrollX && tmpX <= scrollX + screenWidth) {
                            cannonSprite.draw(tmpX - scrollX, tmpY);
                            if (loopA < 1000) {
                                // writeDigits pads with zeros, so 300 becomes "300m" and 0 becomes
                                // "000m".
                                writeDigits(loopA, 0, 3);
                                charBuffer[3] = 'm';
                            } else {
                                charBuffer[0] = 'g';
                                charBuffer[1] = 'o';
                                charBuffer[2] = 'a';
                                charBuffer[3] = 'l';
                            }
                            drawChars(0, 4, tmpX - scrollX + 1, tmpY + 4, 2);
                        }
                        tmpX += stepWidth;
                        loopA += 100;
                    }
                    setClip(0, 0, screenWidth, screenHeight);
                    hudVisible = true;
                    break;
                case 12:
                    // slalom result
                    tmpY = screenHeight >> 1;
                    clearScreen();
                    drawText(texts[34], 2, tmpY - 8);
                    formatTime(finishTime);
                    drawChars(0, 8, screenWidth - 51, tmpY - 10, 1);
                    setColor(10526720);
                    setClip(0, 0, screenWidth, screenHeight);
                    drawLine(2, tmpY + 4, screenWidth - 2, tmpY + 4);
                    drawText(texts[33], 2, tmpY + 11);
                    writeDigits(scoreBonus, 0, 4);
                    drawChars(0, 4, screenWidth - 29, tmpY + 9, 1);
                    break;
                case 20:
                case 21:
                    // ski jump
                    setColor(8956654);
                    fillRect(0, 0, screenWidth, horizonY);
                    setColor(16777215);
                    fillRect(0, backgroundSprite.height + horizonY, screenWidth, screenHeight);
                    tmpX = (scrollX >> 3) % backgroundSprite.width;
                    loopA = -tmpX;
                    while (loopA < screenWidth) {
                        backgroundSprite.draw(loopA, horizonY);
                        loopA += backgroundSprite.width;
                    }
                    tmpY = horizonY + backgroundSprite.height - treeSprites[0].height + 10;
                    loopA = 0;
                    loopB = -2;
                    while (loopA < trackLength) {
                        tmpX = loopA - (scrollX >> 2);
                        if (tmpX > -treeSprites[0].width && tmpX <= screenWidth) {
                            treeSprites[0].draw(tmpX, tmpY + loopB);
                        }
                        loopA += 40;
                        loopB = -loopB;
                    }

                    // in-run
                    setColor(16777215);
                    loopA = 0;
                    loopB = 0;
                    while (loopA < platformWidths[0]) {
                        tmpX = loopA - scrollX;
                        tmpY = loopB + baseY - scrollY;
                        if (tmpX >= -trackSprites[0].width && tmpX <= screenWidth) {
                            setClip(0, 0, screenWidth, screenHeight);
                            fillRect(tmpX, tmpY + 34, trackSprites[0].width, screenHeight - tmpY - 34);
                            trackSprites[0].draw(tmpX, tmpY);
                        }
                        loopA += trackSprites[0].width;
                        loopB += 34;
                    }

                    // take-off table
                    tmpX = loopA - scrollX;
                    tmpY = loopB + baseY - scrollY;
                    if (tmpX >= -trackSprites[1].width && tmpX <= screenWidth) {
                        setClip(0, 0, screenWidth, screenHeight);
                        fillRect(tmpX, tmpY + 34, trackSprites[0].width - 10, screenHeight - tmpY - 34);
                        trackSprites[1].draw(tmpX, tmpY);
                    }
                    loopB += 167;
                    loopA += platformWidths[1] + platformWidths[2];

                    // landing hill with distance markers
                    extentX = loopA + platformWidths[3];
                    // Markers go on every other landing tile while the count rises 10 per tile, so
                    // they read 000m, 020m, 040m and so on.
                    loopC = 0;
                    markerDistance = 0;
                    while (loopA < extentX) {
                        tmpX = loopA - scrollX;
                        tmpY = loopB + baseY - scrollY;
                        if (tmpX >= -trackSprites[2].width && tmpX <= screenWidth && tmpY <= screenHeight) {
                            setClip(0, 0, screenWidth, screenHeight);
                            fillRect(tmpX, tmpY + 16, trackSprites[2].width, screenHeight - tmpY - 16);
                            trackSprites[2].draw(tmpX, tmpY);
                        }
                        if (loopC == 0 && tmpX >= -28 && tmpX <= screenWidth) {
                            cannonSprite.draw(tmpX, tmpY - 12);
                            writeDigits(markerDistance, 0, 3);
                            charBuffer[3] = 'm';
                            drawChars(0, 4, tmpX + 1, tmpY - 8, 2);
                        }
                        loopA += trackSprites[2].width;
                        loopB += 16;
                        loopC = 1 - loopC;
                        markerDistance += 10;
                    }

                    // out-run
                    extentX = loopA + platformWidths[4];
                    while (loopA < extentX) {
                        tmpX = loopA - scrollX;
                        tmpY = loopB + baseY - scrollY;
                        if (tmpX >= -trackSprites[3].width && tmpX <= screenWidth) {
                            setClip(0, 0, screenWidth, screenHeight);
                            fillRect(tmpX, tmpY + 30, trackSprites[2].width, screenHeight - tmpY - 30);
                            trackSprites[3].draw(tmpX, tmpY);
                        }
                        loopA += trackSprites[3].width;
                    }
                    setClip(0, 0, screenWidth, screenHeight);
                    if (ghost != null) {
                        ghost.drawJumper();
                        drawGhostName(ghost.jumpPosX - scrollX + 8, ghost.posY - scrollY - 24);
                    }
                    setClip(0, 0, screenWidth, screenHeight);
                    player.drawJumper();

                    // angle meter and power bar
                    fontIndex = 0;
                    textTemp = texts[41];
                    tmpX = screenWidth - getTextWidth(textTemp);
                    tmpY = 1;
                    areaX = screenWidth - meterSprite.width - 4;
                    areaY = tmpY + 11;
                    areaX2 = areaX + 6;
                    areaY2 = areaY + 16;
                    drawText(textTemp, tmpX, tmpY);
                    setClip(0, 0, screenWidth, screenHeight);
                    meterSprite.draw(areaX, areaY);
                    areaX += 8;
                    areaY += 8;
                    extentX = areaX + (cosTable[player.windPhase] >> 5);
                    extentY = areaY + (sinTable[player.windPhase] >> 5);
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(16711680);
                    drawLine(areaX, areaY, extentX, extentY);
                    meterRedSprite.draw(extentX - 2, extentY - 2);
                    setClip(0, 0, screenWidth, screenHeight);
                    chessSprite.draw(areaX2, areaY2);
                    boardSprite.draw(areaX2, areaY2 + 8);
                    tmpY = 4;
                    while (tmpY < 50) {
                        targetSprite.draw(areaX2, tmpY + areaY2, areaX2, areaY2, 6, 50 - player.windStrength);
                        tmpY += 14;
                    }
                    if (ghost != null) {
                        if (ghostName != null) {
                            drawText(ghostName, 2, 2);
                            break;
                        }
                        drawText(texts[30], 2, 2);
                    }
                    break;
                case 22:
                    // ski jump result
                    tmpY = screenHeight >> 1;
                    clearScreen();
                    drawText(texts[31], 2, tmpY - 24);
                    writeDigits(distance, 0, 3);
                    drawChars(0, 3, screenWidth - 22, tmpY - 27, 1);
                    drawText(texts[32], 2, tmpY - 8);
                    writeDigits(stylePoints, 0, 3);
                    drawChars(0, 3, screenWidth - 22, tmpY - 10, 1);
                    setColor(10526720);
                    setClip(0, 0, screenWidth, screenHeight);
                    drawLine(2, tmpY + 4, screenWidth - 2, tmpY + 4);
                    drawText(texts[33], 2, tmpY + 11);
                    writeDigits(scoreBonus, 0, 3);
                    drawChars(0, 3, screenWidth - 22, tmpY + 9, 1);
                    break;
                case 50:
                    clearScreen();
                    textWidth = getTextWidth(messageText);
                    drawText(messageText, screenWidth - textWidth >> 1, screenHeight - 10 >> 1);
                    break;
                case 80:
                case 81:
                    // name entry
                    clearScreen();
                    textWidth = charWidth * 11;
                    tmpX = screenWidth - textWidth >> 1;
                    tmpY = screenHeight - 62 >> 1;
                    textTemp = currentText;
                    tmpChar = alphabet.charAt(cursorRow * 11 + cursorCol);
                    // The prompt switches to texts 9 or 38 while the cursor rests on '_' or '#'.
                    if (tmpChar == '_') {
                        textTemp = texts[9];
                    }
                    if (tmpChar == '#') {
                        textTemp = texts[38];
                    }
                    drawText(textTemp, tmpX, tmpY + 2);
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(8421552);
                    fillRect(tmpX + textWidth + charWidth * (charIndex - inputChars.length) - 1, tmpY + 1,
                            charWidth, 10);
                    loopA = 0;
                    loopB = tmpX + textWidth - inputChars.length * charWidth;
                    while (loopA < inputChars.length) {
                        charBuffer[0] = inputChars[loopA];
                        drawChars(0, 1, loopB, 2 + tmpY);
                        loopA++;
                        loopB += charWidth;
                    }

                    // character grid, 4 rows of 11
                    loopB = 0;
                    while (loopB < 4) {
                        loopA = 0;
                        while (loopA < 11) {
                            charBuffer[0] = alphabet.charAt(loopB * 11 + loopA);
                            drawChars(0, 1, tmpX + loopA * charWidth, loopB * 12 + tmpY + 14);
                            loopA++;
                        }
                        loopB++;
                    }
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(6336672);
                    drawRect(cursorCol * charWidth + tmpX - 1, cursorRow * 12 + tmpY + 13, charWidth, 11);
                    setColor(8421552);
                    drawRect(tmpX - 2, tmpY + 12, textWidth + 2, 49);
                    break;
                case 90:
                    // splash screen
                    setColor(16777215);
                    fillRect(0, 0, screenWidth, screenHeight);
                    if (backgroundSprite != null) {
                        backgroundSprite.draw(screenWidth - backgroundSprite.width >> 1,
                                screenHeight - backgroundSprite.height >> 1);
                    }
                    break;
                case 91:
                    drawTitle(false);
                    break;
                default:
                    break;
                }
                // The menu overlay is drawn over whatever displayState drew: the title when not
                // paused, the tiled pattern when paused.
                if (state == 70) {
                    if (!paused) {
                        drawTitle(true);
                    } else {
                        drawBackground();
                    }
                    textWidth = maxWidth;
                    if (!menuVertical) {
                        setClip(0, 0, screenWidth, screenHeight);
                        setColor(64);
                        fillRect(2, menuTop - 4, screenWidth - 4, screenHeight - menuTop + 2);
                    }
                    if (menuItems != null && menuItems.size() > 0) {
                        tmpY = (selectedIndex - scrollOffset) * lineHeight + menuTop;
                        offsetY = 0;
                        // Short menus are centred vertically, and offsetY is the shift applied to
                        // the title box and the items.
                        if (menuItems.size() * lineHeight + menuTop + menuTop < screenHeight) {
                            offsetY = (screenHeight - lineCount * lineHeight >> 1) + 8 - menuTop;
                        }
                        if (!menuCentered) {
                            // title box
                            tmpX = screenWidth - maxLineWidth >> 1;
                            setClip(0, 0, screenWidth, screenHeight);
                            setColor(64);
                            fillRect(tmpX - 12, menuTop + offsetY - 20, maxLineWidth + 24,
                                    wrappedLines.size() * 16 - 3);
                            setColor(2113648);
                            drawLine(tmpX - 12, menuTop + offsetY - 20, tmpX + maxLineWidth + 11,
                                    menuTop + offsetY - 20);
                            loopA = 0;
                            while (loopA < wrappedLines.size()) {
                                textTemp = (String) wrappedLines.elementAt(loopA);
                                extentX = getTextWidth(textTemp);
                                drawText(textTemp, screenWidth - extentX >> 1, menuTop + offsetY - 17 + loopA * 16);
                                loopA++;
                            }
                        }
                        areaY = menuTop + offsetY + (wrappedLines.size() - 1) * 16;
                        loopA = 0;
                        rowIndex = 0;
                        while (loopA < menuItems.size()) {
                            tempLines = (Vector) menuItems.elementAt(loopA);
                            loopC = 0;
                            while (loopC < tempLines.size()) {
                                if (rowIndex >= scrollOffset && rowIndex - scrollOffset < visibleRows) {
                                    textTemp = (String) tempLines.elementAt(loopC);

                                    // checkbox items get their state in a second column
                                    if (loopA + 1 < menuItems.size() && hasCheckboxes) {
                                        textTemp = new StringBuffer().append(textTemp).append("^:").toString();
                                        textTemp = new StringBuffer()
                                                .append(textTemp)
                                                .append(((Boolean) checkStates.elementAt(loopA)).booleanValue()
                                                        ? onLabel
                                                        : offLabel).toString();
                                    }
                                    areaX = screenWidth - textWidth >> 1;
                                    if (menuVertical) {
                                        // Each line's band reaches to the end of its item, so a
                                        // wrapped item reads as one block.
                                        areaY2 = (tempLines.size() - loopC) * lineHeight - 3;
                                        setClip(0, 0, screenWidth, screenHeight);
                                        setColor(loopA == selectedIndex ? 2097328 : 4192);
                                        fillRect(areaX - 8, areaY - 3, textWidth + 16, areaY2);
                                        if (loopA == selectedIndex && loopC == 0) {
                                            setColor(7377104);
                                            drawLine(areaX - 8, areaY - 3, areaX + textWidth + 7, areaY - 3);
                                        }
                                        if (loopA != selectedIndex) {
                                            setColor(3149968);
                                            drawLine(areaX - 8, areaY + areaY2 - 3, areaX + textWidth + 7,
                                                    areaY + areaY2 - 3);
                                        }
                                    }
                                    drawText(textTemp, areaX, areaY + (loopA == selectedIndex ? 0 : 1));
                                    areaY += lineHeight;
                                }
                                loopC++;
                                rowIndex++;
                            }
                            loopA++;
                        }
                    }
                }

                // race clock
                if (!paused && hudVisible) {
                    tmpX = screenWidth - boardSprite.width;
                    if (screenHeight > 80) {
                        boardSprite.draw(tmpX, 0);
                    }
                    if (state != 11 && (state != 0 || player.runState != 1)) {
                        formatTime(elapsed);
                    } else {
                        formatTime(finishTime);
                    }
                    drawChars(0, 8, tmpX + 8, 1, 1);
                }

                // start countdown icon
                if (countdown > 0 && countdownSprites[phase] != null) {
                    countdownSprites[phase].draw(screenWidth - countdownSprites[phase].width >> 1,
                            screenHeight - countdownSprites[phase].height >> 1);
                }
                repaintMode = 0;
            } else {
                // When not running or not ready, only the message and progress screens are drawn.
                if (messageText != null && repaintMode == 1) {
                    clearScreen();
                    tempLines = wrapText(messageText, screenWidth - 8);
                    loopC = tempLines.size();
                    tmpY = screenHeight - loopC * 16 >> 1;
                    loopB = 0;
                    while (loopB < loopC) {
                        textTemp = ((String) tempLines.elementAt(loopB)).trim();
                        drawText(textTemp, screenWidth - getTextWidth(textTemp) >> 1, tmpY);
                        loopB++;
                        tmpY += 16;
                    }
                    if (showSnow) {
                        setClip(0, 0, screenWidth, screenHeight);
                        loopB = 0;
                        while (loopB < snowFlakes.length) {
                            tmpX = snowFlakes[loopB] >> 24 & 0xff;
                            tmpY = snowFlakes[loopB] >> 16 & 0xff;
                            drawImage(imageSnowflake, tmpX, tmpY);
                            loopB++;
                        }
                        updateSnow();
                    }
                }

                // download progress
                if (repaintMode == 2) {
                    clearScreen();
                    extentX = getTextWidth(messageText);
                    tmpX = screenWidth - extentX >> 1;
                    tmpY = (screenHeight >> 1) - 8;
                    drawText(messageText, tmpX, tmpY);
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(52479);
                    // The bar width is proportional to the bytes read: 500 of 997 on a 128 px
                    // screen gives 108 * 500 / 997 = 54 px. A progressMax of 0 throws, and the
                    // exception is caught below.
                    fillRect(10, tmpY + 12, (screenWidth - 20) * progressValue / progressMax, 4);
                    setColor(2254574);
                    drawRect(10, tmpY + 12, screenWidth - 20, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        painting = false;
    }

    /**
     * Moves each flake 4 px down and 1 px sideways per frame, right while its direction is 0 and
     * left while it is 1. Passing its turn line flips the direction and sets a new turn 10 to 48
     * px further down; passing the screen bottom respawns the flake at the top. Coordinates are
     * kept in 8 bits, so an x past 255 wraps.
     */
    void updateSnow() {
        loopB = 0;
        while (loopB < snowFlakes.length) {
            tmpX = snowFlakes[loopB] >> 24 & 0xff;
            tmpY = snowFlakes[loopB] >> 16 & 0xff;
            loopC = snowFlakes[loopB] >> 8 & 0xff;
            auxValue = snowFlakes[loopB] & 0xff;
            tmpY += 4;
            tmpX += 1 - loopC - loopC;
            if (tmpY > auxValue) {
                auxValue = tmpY + 10 + randomInt(20) * 2;
                loopC = 1 - loopC;
            }
            if (tmpY > screenHeight) {
                tmpX = randomInt(screenWidth);
                tmpY = 0;
                loopC = randomInt(2);
                auxValue = randomInt(20) * 2 + 10;
            }
            snowFlakes[loopB] = (tmpX & 0xff) << 24;
            snowFlakes[loopB] |= (tmpY & 0xff) << 16;
            snowFlakes[loopB] |= (loopC & 0xff) << 8;
            snowFlakes[loopB] |= auxValue & 0xff;
            loopB++;
        }
    }

    /**
     * Draws the name twice, the second time 1 px lower in another colour.
     */
    void drawGhostName(int x, int y) {
        if (ghostName != null) {
            setClip(0, 0, screenWidth, screenHeight);
            setColor(0);
            drawString(ghostName, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            setColor(16715808);
            drawString(ghostName, x, y + 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Fills the screen and draws the logo, plus the title image unless logoOnly is set.
     * titleBottom is set only once both images exist; showMenuPage places menus below it, and
     * state 91 ignores keys while it is still -1.
     */
    void drawTitle(boolean logoOnly) {
        setColor(logoOnly ? 0 : 15726075);
        fillRect(0, 0, screenWidth, screenHeight);
        if (images[imageTitle] != null && images[imageLogo] != null) {
            areaX = getImageWidth(imageTitle);
            areaX2 = getImageWidth(imageLogo);
            extentY = getImageHeight(imageLogo);
            areaY = 0;
            areaY2 = 5;
            titleBottom = extentY + areaY2 + 6;
            if (!logoOnly) {
                drawImage(imageTitle, screenWidth - areaX >> 1, titleTop + areaY);
                drawImage(imageLogo, screenWidth - areaX2 >> 1, titleTop + areaY2);
            } else {
                drawImage(imageLogo, screenWidth - areaX2 >> 1, titleTop + areaY2);
            }
        }
    }

    /**
     * Tiles the 16 px pattern over the whole screen when its image is loaded.
     */
    void drawBackground() {
        if (graphicsCtx != null) {
            setClip(0, 0, screenWidth, screenHeight);

            // tiled pattern
            if (images[imageRast] != null) {
                loopA = 0;
                while (loopA < screenWidth) {
                    loopB = 0;
                    while (loopB < screenHeight) {
                        drawImage(imageRast, loopA, loopB);
                        loopB += 16;
                    }
                    loopA += 16;
                }
            }
        }
    }

    void clearScreen() {
        setClip(0, 0, screenWidth, screenHeight);
        setColor(0);
        fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Step loop: polls every 3 ms and runs each due 75 ms step, catching up when behind. At
     * nowTime 310 with a step due at 150, steps run for 150, 225 and 300, and the next one is due
     * at 375. A step that changes screens clears stepAllowed to stop the catch-up. One repaint
     * follows any pass that stepped, and the loop ends when stopThread clears thread.
     */
    public void run() {
        runningThread = Thread.currentThread();
        while (runningThread == thread) {
            try {
                Thread.sleep(3L);
            } catch (Exception e) {
            }
            nowTime = System.currentTimeMillis() - startTime;
            stepAllowed = true;
            if (running) {
                frameDirty = false;
                frameIdx = 0;
                while (frameIdx < frameNext.length) {
                    while (stepAllowed && frameNext[frameIdx] < nowTime) {
                        frameNext[frameIdx] += frameTimes[frameIdx];
                        if (frameIdx == 0) {
                            try {
                                switch (state) {
                                // Biathlon countdown: 20 steps per phase, with the tick sound when
                                // phase 1 begins and the go sound when phase 2 starts the clock;
                                // from then on each step advances the race.
                                case 0:
                                    if (countdown > 0) {
                                        countdown--;
                                    }
                                    if (phase >= 2) {
                                        stepBiathlon();
                                        break;
                                    }
                                    if (countdown <= 0) {
                                        countdown = 20;
                                        if (++phase >= 2) {
                                            playSound(soundGo);
                                            lastRecordTick = 0L;
                                            lastGhostTick = 0L;
                                            player.energy = scoreBonus = 0;
                                            finishTime = 0L;
                                            levelStart = System.currentTimeMillis();
                                            break;
                                        }
                                        playSound(soundTick);
                                    }
                                    break;
                                // Result screens stay up for 40 steps, then pass their score to
                                // onLevelFinished with the event number.
                                case 2:
                                    if (--timer <= 0) {
                                        scoreTime = (int) (totalTime / 10L);
                                        scoreExtra = player.missCount;
                                        onLevelFinished(10, scoreBonus, scoreTime);
                                    }
                                    break;
                                case 10:
                                    if (countdown > 0) {
                                        countdown--;
                                    }
                                    if (phase >= 2) {
                                        stepSlalom();
                                        break;
                                    }
                                    if (countdown <= 0) {
                                        countdown = 20;
                                        if (++phase >= 2) {
                                            playSound(soundGo);
                                            lastRecordTick = 0L;
                                            lastGhostTick = 0L;
                                            player.energy = scoreBonus = 0;
                                            finishTime = 0L;
                                            frame = 0L;
                                            levelStart = System.currentTimeMillis();
                                            break;
                                        }
                                        playSound(soundTick);
                                    }
                                    break;
                                // The skier keeps moving through the finish state (11) and the
                                // result state (12).
                                case 11:
                                    stepSlalom();
                                    if (--timer <= 0) {
                                        countdown = 0;
                                        state = 12;
                                        timer = 40;
                                    }
                                    break;
                                case 12:
                                    stepSlalom();
                                    if (--timer <= 0) {
                                        scoreTime = (int) (totalTime / 10L);
                                        scoreExtra = 0;
                                        onLevelFinished(11, scoreBonus, scoreTime);
                                    }
                                    break;
                                case 20:
                                    stepJump();
                                    break;
                                case 22:
                                    if (--timer <= 0) {
                                        onLevelFinished(12, scoreBonus, scoreBonus);
                                    }
                                    break;
                                // Timed screens end early while a key is held; the message then
                                // gives way to the after-run menu.
                                case 50:
                                    if (--timer > 0 && !keyHeld) {
                                        break;
                                    }
                                    menuMode = 9;
                                    buildMenu();
                                    lastKey = -15;
                                    keyCode = -15;
                                    stepAllowed = false;
                                    break;
                                case 70:
                                    handleMenuInput();
                                    break;
                                case 80:
                                    handleNameInput();
                                    break;
                                case 81:
                                    if (--timer <= 0) {
                                        setPlayerName(new String(inputChars));
                                    }
                                    break;
                                // After the splash, the real title image is loaded and the title
                                // screen is shown for 40 steps.
                                case 90:
                                    if (--timer > 0 && !keyHeld) {
                                        break;
                                    }
                                    images[imageTitle] = null;
                                    loadMissingImages();
                                    loadAll(true);
                                    state = 91;
                                    timer = 40;
                                    break;
                                case 91:
                                    if (--timer > 0 && (titleBottom == -1 || !keyHeld)) {
                                        break;
                                    }
                                    lastKey = -15;
                                    keyCode = -15;
                                    openMainMenu();
                                    stepAllowed = false;
                                    break;
                                default:
                                    break;
                                }
                            } catch (Exception e) {
                            }
                            // A released key is consumed after one step; a held key acts again on
                            // every step.
                            if (!keyHeld) {
                                lastKey = -15;
                                keyCode = -15;
                            }
                            frameDirty = true;
                        }
                    }
                    frameIdx++;
                }
                if (frameDirty) {
                    refresh();
                }
            }
        }
    }

    /**
     * Requests a repaint and blocks until paint has run, so the frame shows the state as it was
     * when refresh was called.
     */
    void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Starts the step thread only if none has been started.
     */
    public synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the step loop by clearing thread, then closes the record store.
     */
    public synchronized void stopThread() {
        thread = null;
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * One decoded byte from inputStream: with key 5, a stored 0x07 reads as 0x02 in mode 1 and as
     * 0x0C in any other mode.
     */
    byte readByte() throws IOException {
        int value = inputStream.read();
        return (byte) (cipherMode == 1 ? value - cipherKey & 0xff : value + cipherKey & 0xff);
    }

    /**
     * Little-endian int from decoded bytes: 0x10, 0x27, 0 and 0 give 10000.
     */
    private int readInt() throws IOException {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16
                | (readByte() & 0xff) << 24;
    }

    // returns the length of the text before the first zero byte
    private int readBytes(byte[] buffer, int count) throws IOException {
        // Every byte is read even after the first zero so the stream stays aligned: "ab", a zero
        // byte, then other bytes in a 10-byte field return 2.
        boolean continuous = true;
        int validCount = 0;
        for (int i = 0; i < count; i++) {
            buffer[i] = readByte();
            if (buffer[i] != 0) {
                if (continuous) {
                    validCount++;
                }
            } else {
                continuous = false;
            }
        }
        return validCount;
    }

    int readRawInt() throws Exception {
        // Little-endian int without decoding, used for the plain archive header.
        return inputStream.read() & 0xff | (inputStream.read() & 0xff) << 8
                | (inputStream.read() & 0xff) << 16 | (inputStream.read() & 0xff) << 24;
    }

    // kind 0 loads images, kind 1 loads sounds
    void loadPak(int kind) throws Exception {
        // Reads a pak archive: a 30-byte header (magic "XYZPAK", an ignored int, the file count,
        // the cipher mode and key, 10 ignored bytes, an ignored int), then 22-byte entries (a
        // 10-byte name, the size and two ignored ints), then the file data in entry order. Each
        // entry whose lower-cased name without extension matches a waiting name in imageNames
        // fills that slot; the name is then cleared so a request is met once.
        entrySizes = new int[images.length];
        entrySlots = new int[images.length];
        header = new byte[10];
        int headerBytes = 0;
        inputStream.read(header, 0, 6);
        if (!new String(header, 0, 6).equals("XYZPAK")) {
            return;
        }
        readRawInt();
        int fileCount = readRawInt();
        cipherMode = (byte) inputStream.read();
        cipherKey = (byte) inputStream.read();
        inputStream.read(header, 0, 10);
        readRawInt();
        headerBytes += 30;
        // No more entries are read than there are slots.
        if (fileCount > images.length) {
            fileCount = images.length;
        }
        int maxDataLen = 0;
        int entry = 0;
        while (entry < fileCount) {
            refresh();
            int nameLength = readBytes(header, header.length);
            entrySizes[entry] = readInt();
            readInt();
            entrySlots[entry] = -1;
            readInt();
            nameTemp = new String(header, 0, nameLength).toLowerCase();
            int extIndex = nameTemp.indexOf(".");
            if (extIndex != -1) {
                nameTemp = nameTemp.substring(0, extIndex);
            }

            // find the slot that waits for this file
            int slot = 0;
            while (slot < imageNames.length) {
                // The title and logo slots are skipped because loadImageById loads them from PNG
                // files.
                if (imageNames[slot] == null || slot == imageTitle || slot == imageLogo
                        || !imageNames[slot].equals(nameTemp)) {
                    slot++;
                    continue;
                }
                entrySlots[entry] = slot;
                if (entrySizes[entry] > maxDataLen) {
                    maxDataLen = entrySizes[entry];
                }
                imageNames[slot] = null;
                break;
            }
            entry++;
            headerBytes += 22;
        }
        nameTemp = null;
        System.gc();
        // One buffer of the largest wanted size is reused for every file, and unwanted data is
        // skipped.
        if (maxDataLen > 0) {
            chunkBuffer = new byte[maxDataLen];
            for (int i = 0; i < fileCount; i++) {
                refresh();
                if (entrySlots[i] != -1) {
                    readBytes(chunkBuffer, entrySizes[i]);
                    if (kind == 0) {
                        images[entrySlots[i]] = Image.createImage(chunkBuffer, 0, entrySizes[i]);
                    } else if (kind == 1) {
                        // For sounds the slot numbers index sounds, which is why loadSounds puts
                        // the sound names at imageNames 0 to 9.
                        sounds[entrySlots[i]] = new Sound(chunkBuffer, Sound.FORMAT_WAV);
                    }
                } else {
                    inputStream.skip(entrySizes[i]);
                }
            }
            chunkBuffer = null;
        }
        inputStream.close();
        inputStream = null;
        entrySizes = null;
        entrySlots = null;
        header = null;
        System.gc();
    }

    /**
     * Loads a requested image from "/Res/<name>.png" and clears the request. A missing file prints
     * the exception and leaves the request in place.
     */
    void loadImageById(int index) {
        try {
            if (imageNames[index] != null) {
                loadImage(index, "/Res/" + imageNames[index] + ".png");
                imageNames[index] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the title, logo and pattern PNGs; with titleOnly false it then scans 0.pak to 3.pak
     * for every other waiting image, skipping any missing archive. Returns true in every case.
     */
    public boolean loadAll(boolean titleOnly) {
        loadImageById(imageTitle);
        loadImageById(imageLogo);
        loadImageById(imageRast);
        if (titleOnly) {
            return true;
        }
        for (int n = 0; n < 4; n++) {
            try {
                inputStream = midlet.getClass().getResourceAsStream("/Res/" + n + ".pak");
                loadPak(0);
            } catch (Exception e) {
            }
        }
        return true;
    }

    // "5,32,1,54" -> [5, 32, 1, 54]
    static Vector parseInts(String str) {
        stringTemp = "";
        auxValue = str.length() - 1;
        tempVector = new Vector();
        // Characters collect until a comma, and the last character is added before the final
        // parse. Fields that are not integers are dropped, so "5,,6" gives [5, 6] and an empty
        // string gives an empty Vector.
        for (int i = 0; i <= auxValue; i++) {
            tmpChar = str.charAt(i);
            if (i == auxValue) {
                stringTemp = new StringBuffer().append(stringTemp).append(tmpChar).toString();
            }
            if (tmpChar != ',' && i != auxValue) {
                stringTemp = new StringBuffer().append(stringTemp).append(tmpChar).toString();
            } else {
                try {
                    tempVector.addElement(new Integer(Integer.parseInt(stringTemp)));
                } catch (Exception e) {
                }
                stringTemp = "";
            }
        }
        stringTemp = null;
        return tempVector;
    }

    // /Res/wg.c holds key=value lines, '#' starts a comment
    static String lookupString(String name) {
        // The file is parsed on first use, and again after resourceMap has been dropped. Keys and
        // values are trimmed and lower-cased, and '#' hides the rest of its line. A pair is stored
        // only when a newline ends it, so a final line without one is lost, and a second '=' is
        // skipped, so "a=b=c" stores "bc". Lookups are case-sensitive, so callers pass lower-case
        // names.
        if (resourceMap == null) {
            resourceMap = new Hashtable();
            try {
                inputStream = midlet.getClass().getResourceAsStream("/Res/wg.c");
                int field = 0;
                String key = "";
                String value = "";
                int readValue;
                while ((readValue = inputStream.read()) != -1) {
                    tmpChar = (char) readValue;
                    if (tmpChar == '\n') {
                        field = 0;
                        if (key.length() > 0 && value.length() > 0) {
                            resourceMap.put(key.trim().toLowerCase(), value.trim().toLowerCase());
                        }
                        value = "";
                        key = "";
                    }
                    if (field == 2) {
                        continue;
                    }
                    if (tmpChar == '#') {
                        field = 2;
                        continue;
                    }
                    if (tmpChar == '=') {
                        field = 1;
                        continue;
                    }
                    if (field == 0) {
                        key = new StringBuffer().append(key).append(tmpChar).toString();
                    }
                    if (field == 1) {
                        value = new StringBuffer().append(value).append(tmpChar).toString();
                    }
                }
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }
        return (String) resourceMap.get(name);
    }

    /**
     * Copies at most 30 characters into charBuffer and draws them in the default font.
     */
    static void drawText(String text, int x, int y) {
        charLen = text.length();
        if (charLen > charBuffer.length) {
            charLen = charBuffer.length;
        }
        charI = 0;
        while (charI < charLen) {
            charBuffer[charI] = text.charAt(charI);
            charI++;
        }
        drawChars(0, charLen, x, y);
    }

    // '^' is a column separator: when drawing it jumps to the next column,
    // when measuring it records the widest column
    static void charToGlyph(boolean drawing) {
        // Maps curChar to a glyph index for fontIndex: digits 0 to 9 in every font, ':' in the
        // digit font, six letters in the small font, and letters of either case, punctuation and
        // accented capitals in the default font. Any other character keeps index 0, the glyph also
        // used for '0'.
        glyphIndex = 0;
        if (curChar >= '0' && curChar <= '9') {
            glyphIndex = curChar - 48;
        }
        if (fontIndex == 1 && curChar == ':') {
            glyphIndex = 10;
        }
        if (fontIndex == 2) {
            if (curChar == 'a') {
                glyphIndex = 10;
            }
            if (curChar == 'g') {
                glyphIndex = 11;
            }
            if (curChar == 'k') {
                glyphIndex = 12;
            }
            if (curChar == 'l') {
                glyphIndex = 13;
            }
            if (curChar == 'm') {
                glyphIndex = 14;
            }
            if (curChar == 'o') {
                glyphIndex = 15;
            }
        }
        if (fontIndex == 0) {
            // While measuring, each '^' adds 4 px and records the column's width if it is the
            // widest so far. While drawing, each '^' jumps to the next stored column: if measuring
            // found widths 20 and 40, "1.^anna^01:05:43" draws the name at 20 and the time at 60.
            if (curChar == '^') {
                if (drawing) {
                    printX = columnTemp + columnWidths[columnIdx];
                    columnTemp = printX;
                } else {
                    printX += 4;
                    if (measuring) {
                        columnTemp = printX - columnTemp;
                        if (columnTemp > columnWidths[columnIdx]) {
                            columnWidths[columnIdx] = columnTemp;
                        }
                    }
                }
                columnIdx++;
            }
            if (curChar == '#') {
                glyphIndex = 36;
            }
            if (curChar == '.') {
                glyphIndex = 37;
            }
            if (curChar == ':') {
                glyphIndex = 38;
            }
            if (curChar == '_') {
                glyphIndex = 39;
            }
            if (curChar == ',') {
                glyphIndex = 40;
            }
            if (curChar == '*') {
                glyphIndex = 41;
            }
            if (curChar == '@') {
                glyphIndex = 42;
            }
            if (curChar == '(') {
                glyphIndex = 43;
            }
            if (curChar == ')') {
                glyphIndex = 44;
            }
            if (curChar >= 'a' && curChar <= 'z') {
                glyphIndex = curChar - 97 + 10;
            }
            if (curChar >= 'A' && curChar <= 'Z') {
                glyphIndex = curChar - 65 + 10;
            }
            if (curChar == '\'') {
                glyphIndex = 45;
            }
            if (curChar == '\u00c0') {
                glyphIndex = 46;
            }
            if (curChar == '\u00c1') {
                glyphIndex = 47;
            }
            if (curChar == '\u00c2') {
                glyphIndex = 48;
            }
            if (curChar == '\u00c4') {
                glyphIndex = 49;
            }
            if (curChar == '\u00c5') {
                glyphIndex = 50;
            }
            if (curChar == '\u00c6') {
                glyphIndex = 51;
            }
            if (curChar == '\u00c7') {
                glyphIndex = 52;
            }
            if (curChar == '\u00c8') {
                glyphIndex = 53;
            }
            if (curChar == '\u00c9') {
                glyphIndex = 54;
            }
            if (curChar == '\u00ca') {
                glyphIndex = 55;
            }
            if (curChar == '\u00cb') {
                glyphIndex = 56;
            }
            if (curChar == '\u00cc') {
                glyphIndex = 57;
            }
            if (curChar == '\u00cd') {
                glyphIndex = 58;
            }
            if (curChar == '\u00ce') {
                glyphIndex = 59;
            }
            if (curChar == '\u00cf') {
                glyphIndex = 60;
            }
            if (curChar == '\u00d1') {
                glyphIndex = 61;
            }
            if (curChar == '\u00d2') {
                glyphIndex = 62;
            }
            if (curChar == '\u00d3') {
                glyphIndex = 63;
            }
            if (curChar == '\u00d4') {
                glyphIndex = 64;
            }
            if (curChar == '\u00d6') {
                glyphIndex = 65;
            }
            if (curChar == '\u00d9') {
                glyphIndex = 66;
            }
            if (curChar == '\u00da') {
                glyphIndex = 67;
            }
            if (curChar == '\u00db') {
                glyphIndex = 68;
            }
            if (curChar == '\u00dc') {
                glyphIndex = 69;
            }
        }
    }

    /**
     * Draws with the default font.
     */
    static void drawChars(int start, int count, int x, int y) {
        drawChars(start, count, x, y, 0);
    }

    static void drawChars(int start, int count, int x, int y, int fontId) {
        // Draws count characters of charBuffer from start. Each glyph is clipped to its box and
        // the font image is shifted so that glyph lands at the pen; spaces advance without
        // drawing. Glyphs wider than 9 px overlap the next one by 1 px, and the digit and small
        // fonts add 1 px of spacing. An index outside the font ends the text silently.
        fontIndex = fontId;
        try {
            printX = 0;
            columnTemp = 0;
            columnIdx = 0;
            charI = 0;
            while (charI < count) {
                curChar = charBuffer[charI + start];
                charToGlyph(true);
                if (curChar != '^') {
                    if (curChar != ' ') {
                        setClip(printX + x, y, glyphWidths[fontIndex][glyphIndex], glyphHeights[fontIndex]);
                        drawImage(imageSlots[fontIndex], printX + x - glyphOffsetX[fontIndex][glyphIndex],
                                y - glyphOffsetY[fontIndex][glyphIndex]);
                    }
                    printX += glyphWidths[fontIndex][glyphIndex];
                    if (glyphWidths[fontIndex][glyphIndex] > 9) {
                        printX--;
                    }
                    if (fontIndex > 0) {
                        printX++;
                    }
                }
                charI++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Measures in the current fontIndex, which is whatever drawChars last set, using the same
     * advance rules: "12" in the digit font is 14 px wide. Text passed through charToGlyph here
     * also updates columnWidths at each '^'.
     */
    static int getTextWidth(String text) {
        printX = 0;
        charLen = text.length();
        columnTemp = 0;
        columnIdx = 0;
        charI = 0;
        while (charI < charLen) {
            curChar = text.charAt(charI);
            charToGlyph(false);
            if (curChar != '^') {
                printX += glyphWidths[fontIndex][glyphIndex];
                if (glyphWidths[fontIndex][glyphIndex] > 9) {
                    printX--;
                }
                if (fontIndex > 0) {
                    printX++;
                }
            }
            charI++;
        }
        return printX;
    }

    // writes mm:ss:hh into charBuffer
    static void formatTime(long time) {
        // 65,430 ms gives 43 hundredths and 65 seconds, which is 1 minute 5 seconds, written
        // "01:05:43". Minutes past 99 keep only their last two digits.
        hundredths = (int) (time / 10L) % 100;
        totalSeconds = (int) (time / 1000L);
        seconds = totalSeconds % 60;
        minutes = totalSeconds / 60;
        writeDigits(minutes, 0, 2);
        charBuffer[2] = ':';
        writeDigits(seconds, 3, 2);
        charBuffer[5] = ':';
        writeDigits(hundredths, 6, 2);
    }

    /**
     * Writes value right-aligned and zero-padded into count characters: 7 with count 3 gives
     * "007", and 1234 gives "234".
     */
    static void writeDigits(int value, int start, int count) {
        digitValue = value;
        digitIndex = count - 1;
        while (digitIndex >= 0) {
            charBuffer[start + digitIndex] = (char) (digitValue % 10 + 48);
            digitIndex--;
            digitValue /= 10;
        }
    }

    /**
     * Checkbox state of the item at index on the options page.
     */
    boolean getCheck(int index) {
        return ((Boolean) checkStates.elementAt(index)).booleanValue();
    }

    /**
     * Adds a wrapped item together with its checkbox state, keeping checkStates parallel to
     * menuItems.
     */
    static void addCheckItem(String label, boolean value) {
        addWrappedItem(label);
        checkStates.addElement(new Boolean(value));
    }

    /**
     * Adds one item whose text may wrap to several lines. One leading space is dropped, the text
     * is wrapped to screenWidth - 8, and its lines are added to lineCount.
     */
    static void addWrappedItem(String text) {
        if (menuItems == null) {
            menuItems = new Vector();
        }
        tempLines = wrapText(text.charAt(0) == ' ' ? text.substring(1) : text, screenWidth - 8);
        lineCount += tempLines.size();
        menuItems.addElement(tempLines);
    }

    /**
     * Adds a one-line item without wrapping and widens maxWidth to fit it; the ranking lines with
     * their '^' columns use this.
     */
    static void addItem(String text) {
        if (menuItems == null) {
            menuItems = new Vector();
        }
        tempLines = new Vector();
        tempLines.addElement(text);
        extentX = getTextWidth(text);
        if (extentX > maxWidth) {
            maxWidth = extentX;
        }
        lineCount++;
        menuItems.addElement(tempLines);
    }

    /**
     * Breaks text after spaces, commas, periods and '@', which stay at the end of their line.
     * Width adds up per character; when it reaches width, the pending line is emitted, or the
     * current word alone when the line is empty, and loopB, the width at the last break, is
     * subtracted. It also widens maxWidth by each line's measured width, plus the checkbox column
     * when hasCheckboxes is set.
     */
    static Vector wrapText(String text, int width) {
        tempLines = new Vector();
        textWidth = text.length();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        loopB = 0;
        printX = 0;
        loopA = 0;
        while (loopA < textWidth) {
            curChar = text.charAt(loopA);
            charToGlyph(false);
            word.append(curChar);
            printX += glyphWidths[fontIndex][glyphIndex];
            if (printX >= width) {
                if (line.length() > 0) {
                    tempLines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    tempLines.addElement(word.toString());
                    word.setLength(0);
                }
                printX -= loopB;
            }
            if (curChar == ' ' || curChar == ',' || curChar == '.' || curChar == '@') {
                line.append(word.toString());
                word.setLength(0);
                loopB = printX;
            }
            loopA++;
        }
        if (line.length() + word.length() > 0) {
            line.append(word.toString());
            tempLines.addElement(line.toString());
        }

        // widest line, including the checkbox column
        areaX = getTextWidth(onLabel);
        areaX2 = getTextWidth(offLabel);
        if (areaX2 > areaX) {
            areaX = areaX2;
        }
        loopA = 0;
        while (loopA < tempLines.size()) {
            stringTemp = (String) tempLines.elementAt(loopA);
            if (hasCheckboxes) {
                stringTemp = new StringBuffer().append(stringTemp).append("^").toString();
            }
            extentX = getTextWidth(stringTemp);
            if (hasCheckboxes) {
                extentX += areaX;
            }
            if (extentX > maxWidth) {
                maxWidth = extentX;
            }
            loopA++;
        }
        textWidth = 0;
        return tempLines;
    }

    /**
     * Adds each wrapped line of text as its own item, so paged text moves line by line.
     */
    void addWrappedLines(String text) {
        tempLines = wrapText(text, screenWidth - 16);
        loopA = 0;
        while (loopA < tempLines.size()) {
            tempVector = new Vector();
            tempVector.addElement(tempLines.elementAt(loopA));
            menuItems.addElement(tempVector);
            tempVector = null;
            loopA++;
        }
        tempLines = null;
    }

    // request fields: name '=' 4-byte length, value; the first pass only counts bytes
    static void writeTextField(String key, String value) throws Exception {
        // Field layout: the key, '=', a 4-byte big-endian length, then the value. The counting
        // pass adds key + value + 5 bytes, so key "u" with value "abc" counts 9.
        if (netPhase == 1) {
            requestOut.write(key.getBytes());
            requestOut.writeByte(61);
            requestOut.writeInt(value.length());
            requestOut.write(value.getBytes());
        } else {
            bytesCount += key.length() + value.length() + 5;
        }
    }

    /**
     * Same layout for raw bytes, used to upload the replay.
     */
    static void writeBinaryField(String key, byte[] value, int len) throws Exception {
        if (netPhase == 1) {
            requestOut.write(key.getBytes());
            requestOut.writeByte(61);
            requestOut.writeInt(len);
            requestOut.write(value, 0, len);
        } else {
            bytesCount += key.length() + len + 5;
        }
    }

    /**
     * Opens the HTTP connection with its method and fixed headers; the body is written later
     * through requestOut.
     */
    void openConnection(String url, String method) throws Exception {
        httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, false);
        httpConn.setRequestMethod(method);
        httpConn.setRequestProperty("Content-Language", "en-US");
        httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
    }

    /**
     * Appends the fields every request shares after the mode's own: a constant, the part key, the
     * per-event account fields and event name, a flag that is 0 for the ski jump, the app version
     * and the mode. At the end of the counting pass it sets Content-Length from the counted bytes
     * and opens the output stream, so the writing pass sends exactly that many.
     */
    int buildRequest(int mode, int gameType) throws Exception {
        writeTextField("ll", Integer.toString(289025));
        writeTextField("part", partKey);
        if (gameType == 10) {
            textTemp = "USER_PLACEHOLDER_1";
            stringTemp = "PASSWORD_PLACEHOLDER_1";
            eventText = texts[7];
        } else if (gameType == 11) {
            textTemp = "USER_PLACEHOLDER_2";
            stringTemp = "PASSWORD_PLACEHOLDER_2";
            eventText = texts[8];
        } else if (gameType == 12) {
            textTemp = "USER_PLACEHOLDER_3";
            stringTemp = "PASSWORD_PLACEHOLDER_3";
            eventText = texts[6];
        }
        writeTextField("u", textTemp);
        writeTextField("p", stringTemp);
        writeTextField("evt", eventText);
        writeTextField("cid", Integer.toString(gameType == 12 ? 0 : 1));
        writeTextField("v", appVersion);
        writeTextField("mode", Integer.toString(mode));
        if (netPhase == 0) {
            httpConn.setRequestProperty("Content-Length", Integer.toString(bytesCount));
            requestOut = new DataOutputStream(httpConn.openOutputStream());
        }
        return bytesCount;
    }

    /**
     * Parses the reply: a 3-digit status, then fields in the request layout. The body length
     * bounds the loop, or end of stream when the length is unknown. Each finished field is handled
     * by mode: 0 stores the rank and a server id, 2 turns entries into ranking items, and 4 takes
     * the ghost name. A "data" field in any mode becomes the replay buffer.
     */
    int readResponse(int mode, int gameType) throws Exception {
        try {
            requestOut.close();
        } catch (Exception e) {
        }
        requestOut = null;
        inputStream = httpConn.openInputStream();
        netStatus = 1;
        responseCode = httpConn.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK) {
            throw new Exception("HTTP " + responseCode);
        }
        // getLength is -1 when the server sends no length, which makes the loop run until end of
        // stream.
        bytesCount = (int) httpConn.getLength();

        // the body starts with a three digit status
        httpBuffer = new byte[3];
        inputStream.read(httpBuffer, 0, 3);
        responseCode = Integer.parseInt(new String(httpBuffer));

        // 0 = reading name, 1 = reading 4-byte length, 2 = reading value
        int fieldState = 0;
        int fieldPos = 0;
        int fieldLength = 0;
        StringBuffer nameBuf = new StringBuffer();
        StringBuffer valueBuf = new StringBuffer();
        ByteArrayOutputStream dataOut = null;
        loopB = 0;
        loopA = 3;
        while (bytesCount <= 0 || loopA < bytesCount) {
            int readValue = inputStream.read();
            if (readValue == -1) {
                break;
            }
            // Every 10 bytes the screen shows a progress bar, or the byte count when the length is
            // unknown.
            if (loopA % 10 == 0) {
                if (bytesCount > 0) {
                    progressMax = bytesCount - 3;
                    progressValue = loopA;
                    repaintMode = 2;
                } else {
                    messageText = new StringBuffer().append(texts[40]).append(loopA).toString();
                    repaintMode = 1;
                }
                // the repaint wraps text with loopA and loopB, the byte and entry counters here
                int bytesRead = loopA, entries = loopB;
                refresh();
                loopA = bytesRead;
                loopB = entries;
            }
            char ch = (char) readValue;
            if (fieldState == 0) {
                if (ch == '=') {
                    fieldLength = 0;
                    fieldPos = 0;
                    valueBuf.setLength(0);
                    fieldState = 1;
                } else {
                    nameBuf.append(ch);
                }
            } else if (fieldState == 1) {
                // The four length bytes are big-endian: 0, 0, 1, 4 give 260.
                fieldPos = fieldPos << 8 | readValue;
                if (++fieldLength >= 4) {
                    fieldState = 2;
                    fieldLength = 0;
                    if (nameBuf.toString().equals("data")) {
                        // the buffer grows with the bytes actually received
                        downloadBuffer = null;
                        System.gc();
                        dataOut = new ByteArrayOutputStream();
                        downloadLen = 0;
                    }
                }
            } else if (fieldState == 2) {
                // Value bytes go to the replay stream for "data" and to valueBuf for all other
                // fields.
                if (fieldLength < fieldPos) {
                    if (dataOut != null && nameBuf.toString().equals("data")) {
                        dataOut.write(readValue);
                    } else {
                        valueBuf.append(ch);
                    }
                }
                if (++fieldLength >= fieldPos) {
                    if (dataOut != null && nameBuf.toString().equals("data")) {
                        downloadBuffer = dataOut.toByteArray();
                        downloadLen = downloadBuffer.length;
                        dataOut = null;
                    }
                    if (mode == 0) {
                        if (nameBuf.toString().equals("place")) {
                            try {
                                placeNumber = Integer.parseInt(valueBuf.toString());
                            } catch (Exception e) {
                            }
                        }
                        if (nameBuf.toString().equals("id")) {
                            writeRecordEntry(typeId, 1, valueBuf.toString());
                        }
                    } else if (mode == 2) {
                        // ranking entry: "name~ghostId" = score
                        loopC = nameBuf.toString().indexOf("~");
                        if (loopC != -1) {
                            menuLabels.addElement(nameBuf.toString().substring(loopC + 1));
                            nameBuf.setLength(loopC);
                        }
                        if (gameType == 12) {
                            writeDigits(Integer.parseInt(valueBuf.toString()), 0, 4);
                            textTemp = new String(charBuffer, 0, 4);
                        } else {
                            formatTime(Integer.parseInt(valueBuf.toString()) * 10);
                            textTemp = new String(charBuffer, 0, 8);
                        }
                        measuring = false;
                        eventText = new StringBuffer().append(loopB + 1).append(".^").append(nameBuf).append("^")
                                .append(textTemp).toString();
                        try {
                            // shorten the name until the line fits
                            if (screenWidth - 8 < getTextWidth(eventText)) {
                                stringTemp = "...";
                                do {
                                    areaX2 = nameBuf.length() >> 1;
                                    nameBuf.setLength(nameBuf.length() - 1);
                                } while (screenWidth - 8 < getTextWidth(new StringBuffer().append(loopB + 1)
                                        .append(".^").append(nameBuf).append("^").append(textTemp)
                                        .append(stringTemp).toString()));
                                nameBuf.append(stringTemp);
                                eventText = new StringBuffer().append(loopB + 1).append(".^").append(nameBuf)
                                        .append("^").append(textTemp).toString();
                            }
                        } catch (Exception e) {
                        }
                        measuring = true;
                        addItem(eventText);
                    } else if (mode == 4 && nameBuf.toString().equals("n")) {
                        ghostName = valueBuf.toString();
                    }
                    // loopB counts completed fields and numbers the ranking lines.
                    fieldState = 0;
                    nameBuf.setLength(0);
                    loopB++;
                }
            }
            loopA++;
        }
        // If end of stream cuts a "data" field short, the bytes that did arrive are kept.
        if (dataOut != null) {
            downloadBuffer = dataOut.toByteArray();
            downloadLen = downloadBuffer.length;
            dataOut = null;
        }
        // The status from the body, not the HTTP code, decides failure here; the exception's
        // message is the text left in nameBuf, which sendRequest shows.
        if (responseCode != 200) {
            throw new Exception(nameBuf.toString());
        }
        return bytesCount;
    }

    // mode 0 = submit score, 2 = ranking list, 3 and 4 = ghost download
    int sendRequest(int mode, int gameType, int score0, int score1, int score2, String param) {
        // Runs one request by mode: 0 submits a score with an optional replay, 2 fetches ten
        // ranking entries, and 3 and 4 fetch a ghost by the given id or code. It shows progress
        // and leaves the results in shared fields: placeNumber, downloadBuffer and downloadLen,
        // ghostName, the menu items and netStatus. Both paths return -1, so callers check those
        // fields. A failure shows its message for a second.
        placeNumber = -1;
        try {
            setMessage(texts[39]);
            netStatus = 0;
            httpConn = null;
            requestOut = null;
            bytesCount = 0;
            // The server address comes from the "GServer-URL" app property, with a built-in
            // fallback.
            stringTemp = midlet.getAppProperty("GServer-URL");
            if (stringTemp == null) {
                stringTemp = "http://gserv.example/gserv/serv";
            }
            System.gc();
            openConnection(stringTemp, "POST");
            System.gc();

            // pass 0 counts the bytes, pass 1 writes them
            netPhase = 0;
            while (netPhase < 2) {
                switch (mode) {
                case 0:
                    if (readSetting(typeId) == 1) {
                        writeTextField("id", recordText);
                    }
                    writeTextField("ctrl", "0");
                    writeTextField("n", param);
                    writeTextField("s0", Integer.toString(score0));
                    writeTextField("s1", Integer.toString(score1));
                    writeTextField("s2", Integer.toString(score2));
                    loopA = 0;
                    // Five random characters from 0-9 and A-Z, sent as "hash".
                    while (loopA < 5) {
                        loopB = randomInt(36);
                        if (loopB < 10) {
                            charBuffer[loopA] = (char) (48 + loopB);
                        } else {
                            charBuffer[loopA] = (char) (65 + loopB - 10);
                        }
                        loopA++;
                    }
                    writeTextField("hash", new String(charBuffer, 0, 5));
                    stringTemp = midlet.getAppProperty("HW-Info");
                    if (stringTemp != null) {
                        writeTextField("hw", stringTemp);
                    }
                    // The replay is attached only after the finish code has set saveLen.
                    if (saveLen > 0) {
                        writeBinaryField("data", saveBuffer, saveLen);
                    }
                    messageText = texts[26];
                    break;
                case 2:
                    writeTextField("count", "10");
                    break;
                case 3:
                    if (param != null) {
                        writeTextField("gh", param);
                    }
                    messageText = texts[25];
                    break;
                case 4:
                    downloadLen = 0;
                    downloadBuffer = null;
                    if (param != null) {
                        writeTextField("hash", param.toUpperCase());
                    }
                    messageText = texts[25];
                    break;
                default:
                    break;
                }
                buildRequest(mode, gameType);
                netPhase++;
            }
            System.gc();
            readResponse(mode, gameType);
            System.gc();
        } catch (Exception e) {
            showError(e.getMessage());
            return -1;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                httpConn.close();
            } catch (Exception e) {
            }
            inputStream = null;
            httpConn = null;
            httpBuffer = null;
        }
        return -1;
    }

    /**
     * Shows text through the game instance and holds the calling thread for a second.
     */
    void showError(String text) {
        WinterSports.game.setMessage(text);
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the main menu.
     */
    void openMainMenu() {
        menuMode = 0;
        buildMenu();
    }

    /**
     * Ends a level: stops stepping and drawing, frees the assets and shows the event menu.
     * Clearing pendingPause keeps buildMenu from choosing the pause menu instead.
     */
    void leaveLevel() {
        ready = false;
        running = false;
        setMessage(texts[25]);
        resetAssets();
        menuMode = 2;
        pendingPause = false;
        buildMenu();
    }

    /**
     * Builds the page for menuMode: 0 main, 1 event choice, 2 event menu, 4 after a scored online
     * run, 5 after a failed submission, 9 after a run, 10 pause. It also sets lastMenuId for the
     * back key, and a pending pause overrides the mode. Stepping stops while the page is built and
     * startTimer resumes it.
     */
    void buildMenu() {
        if (pendingPause) {
            menuMode = 10;
        }
        pendingPause = false;
        running = false;
        lastMenuId = -1;
        switch (menuMode) {
        case 0:
            showMenuPage(texts[0], true, false, true);
            addWrappedItem(texts[1]);
            addWrappedItem(texts[49]);
            addWrappedItem(texts[58]);
            addWrappedItem(texts[3]);
            addWrappedItem(texts[4]);
            break;
        case 1:
            lastMenuId = 0;
            showMenuPage(texts[5], true, false, false);
            addWrappedItem(texts[6]);
            addWrappedItem(texts[7]);
            addWrappedItem(texts[8]);
            addWrappedItem(texts[9]);
            break;
        case 2:
            lastMenuId = 1;
            showMenuPage(gameTitle, true, false, false);
            addWrappedItem(texts[10]);
            addWrappedItem(texts[11]);
            // The local scores item appears only offline, which moves the help item down;
            // onMenuSelect finds help as the second-to-last item.
            if (onlineMode == 0) {
                addWrappedItem(texts[50]);
            }
            addWrappedItem(texts[2]);
            addWrappedItem(texts[9]);
            break;
        case 4:
            lastMenuId = 2;
            showMenuPage(texts[12], true, false, false);
            addWrappedItem(texts[13]);
            addWrappedItem(texts[14]);
            break;
        case 5:
            lastMenuId = 2;
            showMenuPage(texts[15], true, false, false);
            addWrappedItem(texts[16]);
            addWrappedItem(texts[17]);
            break;
        case 9:
            lastMenuId = 2;
            showMenuPage(texts[18], true, false, false);
            addWrappedItem(texts[13]);
            addWrappedItem(texts[14]);
            break;
        case 10:
            // pause menu
            lastMenuId = 10;
            showMenuPage(texts[19], true, false, false);
            addWrappedItem(texts[20]);
            addWrappedItem(texts[21]);
            addWrappedItem(texts[22]);
            addWrappedItem(texts[49]);
            addWrappedItem(texts[4]);
            break;
        default:
            break;
        }
        startTimer();
    }

    /**
     * Acts on the chosen index for the current menuMode: each case builds the next page, starts or
     * restarts a level, or runs the finishing code.
     */
    void onMenuSelect(int index) {
        switch (menuMode) {
        case 0:
            if (index == 0) {
                menuMode = 1;
                buildMenu();
                break;
            }
            if (index == 1) {
                showOptions();
                break;
            }
            if (index == 2) {
                running = false;
                showMenuPage(texts[2], false, false, false);
                addWrappedLines(texts[42]);
                menuMode = 7;
                lastMenuId = 0;
                startTimer();
                break;
            }
            if (index == 3) {
                running = false;
                showMenuPage(texts[3], false, false, false);
                addWrappedLines(new StringBuffer().append(texts[0]).append(" V.").append(appVersion).append(" ")
                        .append(texts[46]).toString());
                menuMode = 7;
                lastMenuId = 0;
                startTimer();
                break;
            }
            midlet.shutdown();
            break;
        case 1:
            // Item order maps to events: 0 is event 12, 1 is event 10, 2 is event 11, and 3 goes
            // back.
            if (index == 0 && gameType != 12) {
                gameType = 12;
                gameTitle = texts[6];
            }
            if (index == 1 && gameType != 10) {
                gameType = 10;
                gameTitle = texts[7];
            }
            if (index == 2 && gameType != 11) {
                gameType = 11;
                gameTitle = texts[8];
            }
            menuMode = 2;
            if (index == 3) {
                menuMode = 0;
            }
            buildMenu();
            break;
        case 2:
            if (index == 0) {
                startLevel(gameType, false, null, 0);
                startTimer();
                break;
            }
            // Online, the ghost item first fetches the ranking list, and choosing an entry in menu
            // 3 starts the level; an empty list shows an error and rebuilds the event menu.
            // Offline, the local best run is used directly.
            if (index == 1) {
                if (onlineMode == 1) {
                    running = false;
                    showMenuPage("Select ghost", true, false, false);
                    sendRequest(2, gameType, -1, -1, -1, null);
                    if (downloadLen != -1 && menuItems.size() > 0) {
                        addWrappedItem(texts[9]);
                        menuMode = 3;
                        lastMenuId = 2;
                        startTimer();
                        break;
                    }
                    showError("NO RECORDS");
                    menuMode = 2;
                    buildMenu();
                    break;
                }
                startLevel(gameType, true, null, 0);
                startTimer();
                break;
            }
            if (onlineMode == 0 && index == 2) {
                running = false;
                menuMode = 6;
                lastMenuId = 2;
                showMenuPage(texts[50], false, false, false);
                showScores(gameType);
                startTimer();
                break;
            }
            // The back item is last, so help is the item before it whether or not the scores item
            // is present.
            if (index + 2 == menuItems.size()) {
                menuMode = 6;
                lastMenuId = 2;
                running = false;
                showMenuPage(texts[2], false, false, false);
                if (gameType == 10) {
                    addWrappedLines(texts[43]);
                }
                if (gameType == 11) {
                    addWrappedLines(texts[44]);
                }
                if (gameType == 12) {
                    addWrappedLines(texts[45]);
                }
                startTimer();
                break;
            }
            menuMode = 1;
            buildMenu();
            break;
        case 3: {
            // ghost chosen from the ranking list
            running = false;
            if (index + 1 >= menuItems.size()) {
                menuMode = 2;
                buildMenu();
                break;
            }
            // Extracts the name from "rank.^name^time", so "3.^anna^01:05:43" gives "anna"; the
            // same index picks the ghost id from menuLabels. The last item is back.
            ghostName = (String) ((Vector) menuItems.elementAt(index)).elementAt(0);
            loopA = ghostName.indexOf("^");
            if (loopA != -1) {
                ghostName = ghostName.substring(loopA + 1);
            }
            loopA = ghostName.indexOf("^");
            if (loopA != -1) {
                ghostName = ghostName.substring(0, loopA);
            }
            startLevel(gameType, true, (String) menuLabels.elementAt(index), 3);
            startTimer();
            break;
        }
        case 4:
            // Choosing the first item goes through checkRecords(true), which asks for a name
            // before sending.
            checkRecords(index == 0);
            break;
        case 5:
            running = false;
            menuMode = 2;
            if (index == 0) {
                finishGame();
                break;
            }
            menuMode = 9;
            buildMenu();
            break;
        case 6:
            menuMode = 2;
            buildMenu();
            break;
        case 7:
            menuMode = 0;
            buildMenu();
            break;
        case 9:
            if (index == 0) {
                restartGame();
                break;
            }
            leaveLevel();
            break;
        case 10:
            pendingPause = true;
            if (index == 0) {
                // resume: shift the start time by the pause length
                pendingPause = false;
                paused = false;
                state = savedScreen;
                levelStart += System.currentTimeMillis() - pauseStart;
                startTimer();
                break;
            }
            if (index == 1) {
                paused = false;
                pendingPause = false;
                restartGame();
                break;
            }
            if (index == 2) {
                leaveLevel();
                break;
            }
            if (index == 3) {
                showOptions();
                break;
            }
            midlet.shutdown();
            break;
        default:
            menuMode = 0;
            buildMenu();
            break;
        }
    }

    /**
     * Restarts the current event in place: state is set from gameType, and resetLevel rebuilds the
     * attempt without reloading assets.
     */
    void restartGame() {
        running = false;
        ready = false;
        if (gameType == 10) {
            state = 0;
        }
        if (gameType == 11) {
            state = 10;
        }
        if (gameType == 12) {
            state = 20;
        }
        resetLevel();
        startTimer();
    }

    /**
     * Options page with checkboxes for online mode and sound, plus a last item that saves them.
     */
    void showOptions() {
        running = false;
        showMenuPage(texts[49], true, true, false);
        addCheckItem(texts[56], onlineMode == 1);
        addCheckItem(texts[57], soundOn == 1);
        addCheckItem(texts[9], false);
        lastMenuId = -1;
        startTimer();
    }

    /**
     * Writes both checkbox states to their settings records, then returns to the main menu.
     */
    void saveSettings() {
        onlineMode = getCheck(0) ? 1 : 0;
        writeRecordEntry(typeOnline, onlineMode, "#");
        soundOn = getCheck(1) ? 1 : 0;
        writeRecordEntry(typeSound, soundOn, "#");
        menuMode = 0;
        buildMenu();
    }

    /**
     * Back from the pause menu resumes the game like its first item. Anywhere else it clears the
     * pause flags and builds the target menu.
     */
    void goBack(int target) {
        if (lastMenuId != 10) {
            paused = false;
            pendingPause = false;
            menuMode = target;
            buildMenu();
        } else {
            menuMode = 10;
            onMenuSelect(0);
        }
    }

    /**
     * Saves the entered name as the player's name setting. It writes the local high score when
     * checkRecords found a slot to replace or no entry of this event existed, then continues
     * through finishGame to the submission or the after-run menu.
     */
    void setPlayerName(String name) {
        playerName = name;
        recordName = name;
        writeRecordEntry(typeName, 1, recordName);
        nameSaved = true;
        if (scoreFound == 0 || recordSlot != noRecord) {
            writeRecordInt(recordSlot, gameType, rankValue);
        }
        finishGame();
    }

    void returnToMenu() {
        levelLoaded = false;
        menuMode = 2;
        buildMenu();
    }

    /**
     * Records the finished event's number, points and ranking value. Online, a positive score asks
     * whether to submit it; offline, the local records are checked.
     */
    void onLevelFinished(int type, int score, int value) {
        gameType = type;
        gameScore = score;
        rankValue = value;
        if (onlineMode == 1) {
            menuMode = 9;
            if (score > 0) {
                menuMode = 4;
            }
            buildMenu();
        } else {
            checkRecords(false);
        }
    }

    /**
     * Offline, saves the run's replay as the local best if it is better, then scans this event's
     * high score records for the worst entry the new value beats. For race times, entries 6000 and
     * 7000 against a new 6500 select 7000. When entries exist but none is beaten, or when online,
     * it goes to the after-run menu unless askName is set; otherwise it asks for a name.
     */
    void checkRecords(boolean askName) {
        scoreFound = 0;
        if (onlineMode == 0) {
            int best = rankValue;
            writeSlot(gameType, rankValue, saveBuffer, saveLen);
            recordSlot = noRecord;
            openRecords("*");
            int id;
            while ((id = nextRecord()) != -1) {
                if (recordType == gameType) {
                    scoreFound = 1;
                    if (recordScore < best && gameType == 12 || recordScore > best && gameType != 12) {
                        recordSlot = id;
                        best = recordScore;
                    }
                }
            }
        }
        if ((scoreFound != 0 && recordSlot == noRecord || onlineMode != 0) && !askName) {
            menuMode = 9;
            buildMenu();
        } else {
            running = false;
            showNameInput("NAME", playerName, 5);
            startTimer();
        }
    }

    /**
     * Online, submits the score with the name and replay. A rank in the reply is shown as
     * placeNumber + 1 in state 50 for 40 steps; a reply without a rank leads to the after-run
     * menu. When no response was read, the submission prompt (menu 5) follows online and the
     * after-run menu offline.
     */
    void finishGame() {
        running = false;
        if (onlineMode == 1) {
            sendRequest(0, gameType, gameScore, scoreTime, scoreExtra, recordName);
        }
        if (netStatus == 1) {
            if (placeNumber != -1) {
                state = 50;
                timer = 40;
                messageText = new StringBuffer().append(texts[24]).append(placeNumber + 1).toString();
                startTimer();
            } else {
                menuMode = 9;
                buildMenu();
            }
        } else {
            menuMode = 9;
            if (onlineMode == 1) {
                menuMode = 5;
            }
            buildMenu();
        }
    }

    /**
     * Lists up to nine local high scores for one event, best first, as "rank.^name^value" items;
     * the ski jump shows 4-digit points and the races show times. With no entries it returns to
     * the event menu.
     */
    void showScores(int type) {
        rankScores = new int[9];
        rankNames = new String[9];
        openRecords("*");
        int count = 0;
        while (nextRecord() != -1 && count < 9) {
            if (recordType == type) {
                rankScores[count] = recordScore;
                rankNames[count] = recordText;
                count++;
            }
        }
        if (count == 0) {
            menuMode = 2;
            buildMenu();
        } else {
            quickSort(0, rankScores.length - 1);
            int i = rankScores.length - 1;
            int rank = 1;
            while (i >= 0) {
                textTemp = rankNames[i];
                String value;
                if (type == 12) {
                    writeDigits(rankScores[i], 0, 4);
                    value = new String(charBuffer, 0, 4);
                } else {
                    formatTime(rankScores[i] * 10);
                    value = new String(charBuffer, 0, 8);
                }
                addItem(new StringBuffer().append(rank).append(".^").append(textTemp).append("^").append(value)
                        .toString());
                i--;
                rank++;
            }
        }
        textTemp = null;
        rankScores = null;
        rankNames = null;
    }

    // ski jump ranks higher scores first, the races lower times first
    int partition(int low, int high) {
        // Partitions around the last element and swaps names together with their scores. The ski
        // jump sorts ascending and the races descending; showScores lists from the end, so the
        // best entry comes first in both cases.
        int pivot = rankScores[high];
        int left = low - 1;
        int right = high;
        int swap;
        do {
            if (gameType == 12) {
                do {
                    right--;
                } while (rankScores[right] > pivot && right != left + 1);
                do {
                    left++;
                } while (rankScores[left] < pivot && left != right - 1);
            } else {
                do {
                    right--;
                } while (rankScores[right] < pivot && right != left + 1);
                do {
                    left++;
                } while (rankScores[left] > pivot && left != right - 1);
            }
            swap = rankScores[left];
            rankScores[left] = rankScores[right];
            rankScores[right] = swap;
            textTemp = rankNames[left];
            rankNames[left] = rankNames[right];
            rankNames[right] = textTemp;
        } while (left < right);
        rankScores[right] = rankScores[left];
        rankScores[left] = rankScores[high];
        rankScores[high] = swap;
        rankNames[right] = rankNames[left];
        rankNames[left] = rankNames[high];
        rankNames[high] = textTemp;
        return left;
    }

    /**
     * Sorts rankScores and rankNames between low and high inclusive.
     */
    void quickSort(int low, int high) {
        if (low < high) {
            int pivotIndex = partition(low, high);
            quickSort(low, pivotIndex - 1);
            quickSort(pivotIndex + 1, high);
        }
    }

    /**
     * Accepts every record.
     */
    public boolean matches(byte[] record) throws IllegalArgumentException {
        return true;
    }

    /**
     * Treats all records as equal, so the enumeration follows the store's own order.
     */
    public int compare(byte[] data1, byte[] data2) {
        return 0;
    }

    /**
     * Returns the score field of the first record of that type and leaves its text in recordText,
     * or returns 0 when none exists.
     */
    int readSetting(int type) {
        openRecords("*");
        while (nextRecord() != -1) {
            if (recordType == type) {
                return recordScore;
            }
        }
        return 0;
    }

    /**
     * Overwrites the last record of that type, or adds one when none exists, storing name as its
     * text.
     */
    void writeRecordEntry(int type, int value, String name) {
        int index = -1;
        openRecords("*");
        int id;
        while ((id = nextRecord()) != -1) {
            if (recordType == type) {
                index = id;
            }
        }
        String oldRecName = recordName;
        recordName = name;
        writeRecordInt(index, type, value);
        recordName = oldRecName;
    }

    /**
     * Replaces the shared enumeration with a fresh one over all records; the filter argument is
     * only kept in recordFilterText.
     */
    void openRecords(String filter) {
        try {
            recordFilterText = filter;
            if (recordEnum != null) {
                recordEnum.destroy();
            }
            recordEnum = recordStore.enumerateRecords(this, this, true);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the next record as a type int, a score int and a UTF text into the record fields and
     * returns its id. The end of the records or any read error returns -1.
     */
    int nextRecord() {
        try {
            if (!recordEnum.hasNextElement()) {
                return -1;
            }
            int recordId = recordEnum.nextRecordId();
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
            recordType = dataIn.readInt();
            recordScore = dataIn.readInt();
            recordText = dataIn.readUTF();
            dataIn.close();
            return recordId;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Writes type, score and recordName in the layout nextRecord reads, replacing the given
     * record, or adding one when given noRecord or -1.
     */
    void writeRecordInt(int record, int type, int score) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(type);
            out.writeInt(score);
            out.writeUTF(recordName);
            byte[] data = bytes.toByteArray();
            if (record != noRecord && record != -1) {
                recordStore.setRecord(record, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 of this event's "wsg" store into buffer and returns its length, or 0 when
     * there is no record or it does not fit.
     */
    int readSlot(int gameType, byte[] buffer) {
        try {
            RecordStore store = RecordStore.openRecordStore("wsg" + gameType, true);
            int length = 0;
            try {
                if (store.getNumRecords() > 0) {
                    length = store.getRecord(1, buffer, 0);
                }
            } catch (Exception e) {
            }
            store.closeRecordStore();
            return length;
        } catch (Exception e) {
            return 0;
        }
    }

    // keeps the best local run (score in "wst", replay in "wsg")
    void writeSlot(int gameType, int score, byte[] data, int length) {
        // The score is kept little-endian in "wst" and compared before anything is written: for
        // races a smaller time wins, for the ski jump a larger score. A first save still holds the
        // start value (Integer.MAX_VALUE or 0) and adds records; later saves replace record 1 in
        // both stores. A stored race time of 7000 and a new 6543 replaces both.
        try {
            RecordStore stateStore = RecordStore.openRecordStore("wst" + gameType, true);
            RecordStore dataStore = RecordStore.openRecordStore("wsg" + gameType, true);
            int recordValue = gameType == 12 ? 0 : Integer.MAX_VALUE;
            httpBuffer = null;
            if (stateStore.getNumRecords() > 0) {
                httpBuffer = stateStore.getRecord(1);
            }
            if (httpBuffer == null) {
                httpBuffer = new byte[4];
            } else {
                recordValue = httpBuffer[0] & 0xff | httpBuffer[1] << 8 & 0xff00
                        | httpBuffer[2] << 16 & 0xff0000 | httpBuffer[3] << 24 & 0xff000000;
            }
            if (recordValue > score && gameType != 12 || recordValue < score && gameType == 12) {
                httpBuffer[0] = (byte) (score & 0xff);
                httpBuffer[1] = (byte) (score >> 8 & 0xff);
                httpBuffer[2] = (byte) (score >> 16 & 0xff);
                httpBuffer[3] = (byte) (score >> 24 & 0xff);
                if (recordValue != Integer.MAX_VALUE && recordValue != 0) {
                    stateStore.setRecord(1, httpBuffer, 0, 4);
                    dataStore.setRecord(1, data, 0, length);
                } else {
                    stateStore.addRecord(httpBuffer, 0, 4);
                    dataStore.addRecord(data, 0, length);
                }
            }
            stateStore.closeRecordStore();
            dataStore.closeRecordStore();
            httpBuffer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Names sound slots 0 to 9 from the "fx0".."fx9" entries and loads them from 4.pak.
     */
    void loadSounds() {
        try {
            loopA = 0;
            while (loopA < sounds.length) {
                imageNames[loopA] = lookupString("fx" + loopA);
                loopA++;
            }
            resourceMap = null;
            System.gc();
            inputStream = midlet.getClass().getResourceAsStream("/Res/4.pak");
            loadPak(1);
        } catch (Exception e) {
        }
    }

    /**
     * When sound is on, stops the sound and plays it again from the start; a missing sound is
     * ignored.
     */
    static void playSound(int index) {
        if (soundOn == 1) {
            try {
                sounds[index].stop();
            } catch (Exception e) {
            }
            try {
                sounds[index].play(1);
                soundPlaying = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any event other than playing clears soundPlaying.
     */
    public void soundStateChanged(Sound sound, int event) {
        if (event != Sound.SOUND_PLAYING) {
            soundPlaying = false;
        }
    }
}
