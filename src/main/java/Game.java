/*
 * Runs the game shell on a 128×128 MIDP canvas: the thread started by the constructor loops at
 * about 20 frames per second, calling handleTick to advance whatever screenState selects and then
 * painting synchronously. Menus, dialogs and score tables share static parallel arrays indexed by
 * menu id, filled by setMenu and driven by updateMenu and paintMenu, while screen changes go
 * through an overlay transition whose completion calls onTransitionEnd. Static helpers supply
 * fixed-point math with 8 fraction bits, a degree sine table, the string table, font drawing,
 * record-store persistence, packed resource loading, MIDI playback and packed tile-animation
 * cells. Key events are folded into bit masks that the game thread consumes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the visible canvas and the frame loop; almost all state is static so helpers and
 * other classes can reach it without a reference, and the single live object is kept in instance
 * for the few instance members.
 */
public class Game extends GameCanvas implements Runnable, CommandListener {

    /**
     * Only element 0 is read, by scaledSize and unscaledSize: when it is 'd' sizes pass through
     * unchanged, otherwise its char value is used as a percentage.
     */
    public static final char[] scaleKey = new char[]{'2', 'K', 'd'};
    /**
     * Set from the dispatchCommand(4, 0) poll every 100 ms and, while true, makes handleTick call
     * dispatchCommand(2) each frame until that returns nonzero.
     */
    private boolean musicRestartPending;
    /**
     * Consumed by run at the start of the next frame; while demoActive is set the request is
     * dropped without opening the pause screen.
     */
    public static boolean pauseRequested;
    public static boolean running;
    /**
     * While true the frame loop still sleeps but skips ticking and repainting, and playMusic
     * refuses to start a track.
     */
    public static boolean suspended;
    public boolean demoActive;
    /**
     * Track position to restart in ensureMusic; playMusic stores -1 here for tracks that do not
     * loop, so one-shot tracks are never resumed.
     */
    public static int resumeTrack = -1;
    public static boolean vibrationEnabled = true;
    public static boolean musicEnabled = true;
    public GameScreen levelScreen;
    public static Display display;
    public static GameMidlet midlet;
    public static Game instance;
    public static Random random = new Random();
    /**
     * Incremented once per tick; paintTitle shows its prompt only while bit value 4 is set, so the
     * prompt toggles every 4 frames, about every 200 ms.
     */
    public static int frameCounter;
    private long introStartTime;
    public static PixelSprite logoImage;
    public static PixelSprite[] iconSprites;
    public static PixelSprite[] ballSprites;
    public static PixelSprite[] buttonIcons;
    public static PixelSprite[] effectSprites;
    public static PixelSprite splashImage;
    public static PixelSprite[] smallFont;
    public static PixelSprite[] largeFont;
    public static String versionText;
    public static int softKeyGap;
    public static int secondRowY;
    public static int titleY;
    public static int settingY;
    public static int softKeyBarHeight;
    public static int nameListY;
    public static int fourthRowY;
    public static int hintCenterY;
    public static int maxRows;
    /**
     * Selects both the tick handler and the paint branch: 0 first-time setup, 2 title, 4 pause
     * notice, 5 logo intro, 6 demo screen, 10 menus and dialogs, 20 name entry, 100 the level; -1
     * until run starts.
     */
    public static int screenState = -1;
    /**
     * Screen to return to when a key dismisses the pause notice (state 4); written only by
     * handlePauseToggle.
     */
    public static int returnState;
    /**
     * While true paint draws only the white loading screen whatever screenState is; beginLoading
     * sets it and repaints at once so it appears before long blocking work.
     */
    public static boolean loadingScreen;
    /**
     * Toggled by entering cheatSequence on the main menu; besides changing drawBackground it makes
     * buildLevelMenu list every level of a difficulty instead of only reached ones.
     */
    public static boolean cheatMode = false;
    /**
     * When a tick sets this, that frame skips its repaint and its sleep; run clears it after every
     * frame.
     */
    public static boolean skipSleep;
    public long lastMusicPollTime;
    /**
     * Masks that must arrive in this order on the main menu: 1, 8, 2, 4 are the masks the menu
     * code treats as up, next, down and previous; twelve correct presses in a row toggle
     * cheatMode.
     */
    public static final int[] cheatSequence = new int[]{1, 8, 2, 4, 1, 8, 2, 4, 1, 8, 2, 4};
    public static int cheatIndex;
    /**
     * Mask of the latest keyPressed; handleTick sets it back to -1 after checking it so each press
     * is counted once by the sequence check.
     */
    public static int lastKeyMask;
    /**
     * Wrapped prompt lines drawn above the name field on screen 20; filled when a character is
     * picked and cleared when a name is accepted.
     */
    private String[] nameLines;
    /**
     * Scroll phase of the checkerboard, kept in 0..tileSize-1 and advanced one pixel per
     * drawBackground call.
     */
    private static int bgOffset;
    /**
     * With scaleKey[0] as '2' (char value 50) scaledSize halves its input, so this is 30 * 50 /
     * 100 = 15 pixels.
     */
    private static final int tileSize = scaledSize(30);
    /**
     * Highest stage init has completed, -1 before any; init ignores requests for a stage at or
     * below this.
     */
    public int initStage = -1;
    private PixelSprite introImage;
    /**
     * Number used to form the next brandN.png name in the intro; the sequence stops at the first
     * name that does not load.
     */
    private int brandIndex;
    /**
     * Added to the icon key of the selected wheel item when that key is 300 or more, letting an
     * icon animate through consecutive sprite columns.
     */
    public static int blinkPhase;
    /**
     * Read by GameScreen's path-following camera, which skips its tick while this is nonzero;
     * nothing sets it, so the camera always moves.
     */
    public static int cameraHold;
    /**
     * String-table resource names; menu 16 stores the chosen position in selectedLanguage and
     * onTransitionEnd(…, 0) reloads strings and fonts from that entry.
     */
    public String[] languageFiles;
    public static int selectedLanguage;
    public static boolean loadingLanguage;
    /**
     * Read from an application property at startup; when true drawSoftKeys mirrors every soft key
     * icon to the opposite corner.
     */
    public static boolean softKeysSwapped;
    /**
     * 0 hides the upsell entry, 1 shows a message that embeds upsellUrl when present, 2 needs
     * upsellUrl and is forced back to 0 without it.
     */
    public static int upsellMode;
    public static String upsellUrl;
    public static final String[] characterNames = new String[]{"Aiai", "Meemee", "Gongon", "Baby"};
    /**
     * Tells which content the shared text menu 14 currently holds; handleMenuAction and handleBack
     * branch on it to decide what fire and back do there.
     */
    public static int dialogKind;
    /**
     * Which yes/no question menu 1 is asking, as set by showConfirm; handleMenuAction case 1
     * dispatches on it.
     */
    public static int optionKind;
    public static int currentTable;
    /**
     * Nine score tables: table i belongs to difficulty group i / 3 and has
     * type i % 3 (see initScoreTables); names for each entry live at the same position in
     * tableNames.
     */
    private static int[][] tableScores;
    private static String[][] tableNames;
    public static String[] savedNames;
    public static int[] highestUnlocked;
    /**
     * Twelve entries: 0 a ten-place ranking, 1 one count per level, 2 one time per level where
     * lower wins, and 3 for tables 9 to 11.
     */
    public static int[] tableTypes;
    /**
     * Difficulty group 0..2 of each table, used for the table header and for which levels a
     * per-level table lists.
     */
    public static int[] tableGroups;
    /**
     * Seven ints describing a game that can be resumed, or null; handleMenuAction reads index 2 as
     * the character, 3 as difficulty and 4 as the level choice.
     */
    public static int[] savedState;
    /**
     * Five flags persisted by saveScores and restored by loadScores in that fixed position of the
     * record.
     */
    public static boolean[] tutorialsShown;
    private String appVersion;
    private String appName;
    private static String userId = new String();
    private int[] scoreTypes;
    /**
     * Per-difficulty flags; startSubmit skips tables already marked for type 1 and clears the flag
     * of a table whose record failed to build.
     */
    public static boolean[] submitted;
    /**
     * One in-memory record per score being submitted, written through the matching entry of
     * recordStreams; sized by submitCount.
     */
    private ByteArrayOutputStream[] recordBuffers;
    private DataOutputStream[] recordStreams;
    /**
     * Written as the scoreGroup value of a type 1 submission, indexed by the same position as the
     * table sent.
     */
    public static String[] difficultyNames = new String[]{"beginner", "advanced", "expert"};
    public int submitCount;
    public boolean offlineMode;
    public int submitType;
    /**
     * Every user-visible text comes from here through text(id); menu code compares labels by
     * reference against these exact String objects, so they must not be copied or rebuilt.
     */
    public static String[] stringTable;
    /**
     * Resource name of the loaded table; loadStrings returns early when asked for the same name
     * again.
     */
    public static String stringTableName;
    /**
     * Bits of keys currently held, set by keyPressed and cleared by keyReleased; isPressed and
     * keyRepeats read it.
     */
    private static int pressedKeys;
    /**
     * Bits of keys pressed since last consumed; consumeKey and consumeAny clear the whole mask on
     * a match, so one press satisfies at most one check.
     */
    public static int justPressed;
    /**
     * Raw code of the latest pressed key; readNameInput compares it with digitKeys and then sets
     * it to 0.
     */
    public static int lastKeyCode;
    /**
     * True from a key press until its first repeat report, so keyRepeats knows whether to wait
     * the long or the short repeat delay.
     */
    public static boolean firstPress;
    /**
     * Milliseconds before keyRepeats may report again; handleTick subtracts 50 each frame down to
     * 0 and keyReleased zeroes it.
     */
    public static int repeatDelay;
    /**
     * Sine per whole degree in fixed point, 256 standing for 1.0, built by initSinTable; cosDeg
     * reads it a quarter turn ahead.
     */
    public static int[] sinTable = null;
    /**
     * Steps in a full turn; initSinTable derives halfCount and quarterCount from it, and sinDeg
     * and cosDeg index modulo 360, so they rely on it staying 360.
     */
    public static int angleCount = 360;
    public static int halfCount = 0;
    public static int quarterCount = 0;
    /**
     * Ten-by-ten table read by angleTo at row * 10 + column, where row and column are tenths (0 to
     * 9) of each axis share of |dx| + |dy|; angleTo adds a quadrant offset to the entry.
     */
    private static final byte[] angleTable = new byte[]{45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45};
    /**
     * Nearest point on the last segment passed to segmentDistSq, with hitDistSq holding its squared
     * fixed-point distance.
     */
    public static int hitX;
    public static int hitY;
    public static int hitDistSq;
    /**
     * 0 no transition, 2 closing transition that ends by calling onTransitionEnd with overlayTarget,
     * 1 opening transition that ends with no action, 3 a plain white cover; any nonzero value
     * blocks isPressed and consumeKey.
     */
    public static int overlayState;
    /**
     * Frames counted by updateOverlay, which adds 2 per tick and finishes a transition once it
     * passes 15.
     */
    public static int overlayTimer;
    /**
     * State id handed to onTransitionEnd when a closing transition ends; -1 while an opening
     * transition runs.
     */
    public static int overlayTarget;
    /**
     * Player currently being set up or acting, 0 to nameCount - 1.
     */
    public static int nameIndex;
    /**
     * Number of players in the current game, 1 to 4, taken from the player count menu or set to 1
     * for single-player modes.
     */
    public static int nameCount;
    /**
     * Name shown for each player of the current game, with slotCharacters holding each player's
     * character position in characterNames.
     */
    public static String[] slotNames;
    public static int[] slotCharacters;
    /**
     * Level position passed to the level screen, found in GameScreen.levelSequences by
     * handleMenuAction case 10.
     */
    public int levelChoice;
    /**
     * Mode picked on menu 15 in item order: 0 and 1 are single-player modes, 2 and 3 ask for a
     * player count and a name per player.
     */
    public int playMode;
    public int difficultyIndex;
    /**
     * True in modes 2 and 3: the character and name screens repeat for each player and show the
     * player number.
     */
    public static boolean multiplayer;
    /**
     * Open stream into the current .pak file; packPos tracks how far it has been read so
     * loadResource can skip forward instead of reopening.
     */
    private static DataInputStream packStream;
    private static int[] packOffsets;
    private static int[] packSizes;
    /**
     * Byte position of packStream within its file, counted from the file start like packOffsets.
     */
    private static int packPos;
    /**
     * Number of the open .pak file, -1 when none is open.
     */
    private static int packIndex = -1;
    /**
     * Loaded resource bytes keyed by full resource id; entries stay until unloadResource removes
     * them.
     */
    private static Hashtable resourceCache;
    /**
     * Items of each menu by menu id; all menu arrays below are parallel and grown together by
     * setMenu.
     */
    public static String[][] menuItems;
    /**
     * Selected item per menu; for style-2 text panels it is instead the first row shown.
     */
    public static int[] menuScroll;
    public static String[] menuTitles;
    /**
     * Style per menu: 0 a root menu, 1 a submenu that records where it was entered from, 2 a text
     * panel in a growing frame.
     */
    public static int[] menuStyles;
    /**
     * For style-2 panels, fire only triggers handleMenuAction once this is set; showTextMenu
     * clears it and showDialog sets it for dialogs that act on fire.
     */
    public static boolean[] menuFireEnabled;
    /**
     * Menu to return to when back is pressed, -1 for none; activateMenu fills it on forward
     * navigation into style-1 menus.
     */
    public static int[] menuBackTarget;
    /**
     * When not -1, fire on this menu jumps straight to that menu instead of calling
     * handleMenuAction.
     */
    public static int[] menuFireTarget;
    /**
     * Bit 1 enables navigation keys, 2 routes left and right to handleSideKeys, 4 draws the
     * items, 8 draws drawMenuExtras.
     */
    public static int[] menuFlags;
    /**
     * Per-item ints: icon keys for wheel menus, or for menu 10 the number of characters of a label
     * that fit, -1 when the whole label fits.
     */
    public static int[][] menuExtra;
    /**
     * 1 draws the items as a rotating wheel of balls, 2 as a vertical list.
     */
    public static int[] menuKinds;
    /**
     * Menu currently shown; only meaningful while screenState is 10, or 6 during the demo menu.
     */
    public static int menuIndex = -1;
    /**
     * Rows shown at once, at most maxRows; updateScroll turns it into the half-open window
     * firstVisible to lastVisible.
     */
    public static int visibleRows;
    public static int firstVisible;
    public static int lastVisible;
    /**
     * Offset of 0 or 1 pixel that makes arrow icons pulse; updateMenu holds each value for two
     * ticks.
     */
    public static int wobble;
    public static int wobbleDir = 1;
    /**
     * Left and right column texts of text-panel rows, aligned with menuItems of menu 14; null
     * entries draw nothing.
     */
    public static String[] panelLeftTexts;
    public static String[] panelRightTexts;
    /**
     * Panel animation phase: 0 growing, 1 one frame 4 pixels oversize, 2 settled; wheel menus
     * accept rotation and fire only in phase 2.
     */
    public static int animPhase;
    /**
     * Current panel width and height; for wheel menus panelW is the wheel radius and the
     * panelTarget fields its goal.
     */
    public static int panelW;
    public static int panelH;
    public static int panelTargetW;
    public static int panelTargetH;
    public static int panelStepW;
    public static int panelStepH;
    /**
     * Angle of each wheel item in fixed point (degrees shifted left by 8), set around the ring by
     * activateMenu and shifted by spinStep on each rotation.
     */
    public static int[] spinAngles;
    public static int spinStep;
    /**
     * Extra angle added when drawing the wheel so it eases into a new position; halved every tick
     * until within 256, one degree, then zeroed.
     */
    public static int spinVel;
    /**
     * Character offset of the scrolling window into the selected over-wide level label of menu 10,
     * with labelScrollTimer counting ticks until the next step.
     */
    public static int labelScrollOffset;
    public static int labelScrollTimer;
    /**
     * Key codes 50 to 57 are the MIDP codes for number keys 2 to 9; readNameInput passes the
     * matching position 0 to 7 to typeChar.
     */
    private static final int[] digitKeys = new int[]{50, 51, 52, 53, 54, 55, 56, 57};
    /**
     * Six-character name buffer where 0 marks an empty cell; readNameInput and paintNameInput trim
     * it into a string.
     */
    public static char[] nameChars;
    public static int nameLength;
    /**
     * Cell being edited, 0 to 5; typeChar writes there and the multi-tap timeout moves it on.
     */
    private static int nameCursor;
    private static int charCycle;
    /**
     * Milliseconds left in the multi-tap window: 1000 after each letter, 50 less per tick; while
     * positive, the same key cycles the letter in place.
     */
    private static int charTimer;
    private static int lastCharKey;
    /**
     * Baseline and line height per system font, derived once in the static block from that font's
     * four FONT_METRICS entries.
     */
    private static int[] fontBaseline = new int[GameCanvas.FONTS.length];
    private static int[] fontLineHeight = new int[GameCanvas.FONTS.length];
    /**
     * Glyph sprites per bitmap font id 0 to 4, loaded by loadFont; null means that font has not
     * been loaded.
     */
    public static PixelSprite[][] fontGlyphs = new PixelSprite[5][];
    private static char[][] fontChars = new char[5][];
    /**
     * Pixels added after each glyph of a bitmap font; textWidth removes the last one so trailing
     * glyphs carry no gap.
     */
    public static int[] glyphGap = new int[5];
    /**
     * Width used for fonts; spaces and glyphs missing from a bitmap font advance half of this.
     */
    public static int[] spaceWidth = new int[5];
    public static int[] fontBase = new int[5];
    public static int[] fontLineH = new int[5];
    // Pairs of (lower case, upper case) accented letters
    public static char[] accentChars = new char[]{'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9',
            '\u00c9', '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1',
            '\u00c1', '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea',
            '\u00ca', '\u00ee', '\u00ce', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8',
            '\u00c8', '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9',
            '\u00d9'};
    /**
     * Player started last by playMusic, null when nothing is playing; stopMusic stops and
     * deallocates it.
     */
    private static Player currentPlayer;
    private static Player[] players;
    /**
     * Resource ids loaded by loadMidi as one MIDI player each; playMusic takes a position in this
     * array and in musicLoops.
     */
    private static int[] musicIds = new int[]{65607, 65608, 65609, 65610, 65611, 65612, 65613, 65614};
    /**
     * Tracks whose flag is true loop without end and are remembered in resumeTrack for resuming;
     * the others play once.
     */
    private static boolean[] musicLoops = new boolean[]{true, true, true, true, true, false, false, true};
    /**
     * Together with musicPlaying, read by musicNeedsRestart; playMusic clears this flag on every
     * successful start.
     */
    public static boolean musicInterrupted;
    public static boolean musicPlaying;
    /**
     * Resource ids to drop from the cache at the end of init stage 1; with no entries nothing is
     * dropped.
     */
    public static final int[] unloadIds = new int[0];
    /**
     * iconColumn(id) returns the position of id here, and that position selects the column of
     * iconSprites, which init splits into exactly this many columns.
     */
    public static final byte[] iconIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 10};
    /**
     * Pairs of (largest item count, wheel radius): 2 items use radius 16, up to 4 use 23, up to 6
     * use 26, up to 8 use 28; computeLayout reserves space for the last radius.
     */
    public static final short[] wheelRadii = new short[]{2, 16, 4, 23, 6, 26, 8, 28};
    /**
     * Last flow requested by startDemoFlow: 1 reads the demo properties, 3 and 4 show the demo
     * screen.
     */
    private static int startMode;
    public static String demoUrl;
    private static PixelSprite demoImage;
    /**
     * Demo setting from an application property: 0 off, 2 offers a link when a URL is set;
     * isDemoMode is any nonzero value.
     */
    private static int demoMode;
    /**
     * 0 shows the demo image, 1 runs menu 3 inside screen 6.
     */
    private static int demoStage;
    /**
     * Per tile set: the frame sprites, indexed by the frame byte of an animation step.
     */
    private static PixelSprite[][] tileSprites;
    /**
     * Per tile set, per animation: byte 0 is the step count, byte 1 the end-of-animation type,
     * then one triple per step of duration, frame and transform starting at byte 2.
     */
    private static byte[][][] tileData;
    private static byte[][] tileExtra;
    private static short[][] tileFrames;
    /**
     * Per tile set, length * frameCount bytes read from the set data as they are; nothing here
     * interprets them.
     */
    private static byte[][] tileCounts;
    private static short[] tileLengths;
    /**
     * Tile width and height of each set, used to split a mode 2 atlas; -1 in tileWidths marks a
     * set that is not loaded.
     */
    private static short[] tileWidths;
    private static short[] tileHeights;
    /**
     * Field masks of a packed animation cell: low byte elapsed time, second byte offset of the
     * current step in tileData, third byte the animation, bit 24 direction, bit 25 done.
     */
    private static int maskLow = 255;
    private static int maskMid = 65280;
    private static int maskHigh = 16711680;
    private static int maskBit24 = 16777216;
    private static int maskBit25 = 33554432;
    /**
     * Bit positions of the cell fields matching the masks above.
     */
    private static int shift0 = 0;
    private static int shift1 = 8;
    private static int shift2 = 16;
    private static int shift3 = 24;

    static {
        // Fills fontBaseline and fontLineHeight once per system font from four FONT_METRICS
        // entries: a top value, a size, an amount taken off the size, and an offset subtracted
        // from both results.
        for (int i = 0; i < GameCanvas.FONTS.length; i++) {
            int base = i * 4;
            int top = FONT_METRICS[base + 0];
            int size = FONT_METRICS[base + 1];
            int offset = FONT_METRICS[base + 3];
            // Example: entries 2, 12, 3, 1 give a baseline of 2 - 1 + 12 = 13 and a line height of
            // 2 - 1 + 9 + 1 = 11.
            int inner = size - FONT_METRICS[base + 2];
            fontBaseline[i] = top - offset + size;
            fontLineHeight[i] = top - offset + inner + 1;
        }
    }

    /**
     * Wires the static references, shows the canvas and starts the game thread, which enters run;
     * all later work happens on that thread or in key callbacks.
     */
    public Game(GameMidlet midlet) {
        this.midlet = midlet;
        instance = this;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Frame loop: handles a pending pause, ticks and repaints, then sleeps out the rest of 50 ms;
     * any exception only ends that frame, and when running goes false the midlet is shut down.
     */
    public final void run() {
        running = true;
        screenState = 0;

        while (running) {
            long startTime = System.currentTimeMillis();

            try {
                // While demoActive is set a pause request is dropped rather than opening the pause
                // screen.
                if (pauseRequested) {
                    if (demoActive) {
                        pauseRequested = false;
                    } else {
                        this.handlePauseToggle();
                    }
                }

                // When suspended, no state advances, but the loop keeps running so it can resume.
                if (!suspended) {
                    this.handleTick();
                    if (!skipSleep) {
                        repaintNow();
                    }
                }

                long elapsed;
                // Keeps frames 50 ms apart: a tick that took 12 ms is followed by a 38 ms sleep, a
                // tick over 50 ms by none.
                if (!skipSleep && (elapsed = System.currentTimeMillis() - startTime) < 50L) {
                    Thread.sleep(50L - elapsed);
                }

                // Cleared after the sleep decision so a skip requested during one tick affects
                // exactly that frame.
                skipSleep = false;
            } catch (Exception ignored) {
            }
        }

        // Makes the same dispatchCommand(1) call the pause screen makes, before the midlet is destroyed.
        this.dispatchCommand(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * One game tick: polls the dispatch hook, advances key repeat, checks the menu key sequence,
     * runs the handler for screenState and then the overlay; an exception skips the rest of the
     * tick.
     */
    private void handleTick() {
        try {
            // The hook is polled at most every 100 ms, every second frame at the 50 ms frame
            // length.
            if (System.currentTimeMillis() > this.lastMusicPollTime + 100L) {
                this.lastMusicPollTime = System.currentTimeMillis();
                this.musicRestartPending = dispatchCommand(4, 0) == 1;
            }

            // Keeps calling dispatchCommand(2) each tick until it returns nonzero, which clears
            // musicRestartPending.
            if (this.musicRestartPending) {
                this.musicRestartPending = this.dispatchCommand(2) == 0;
            }

            // Counts down the auto-repeat delay by one frame length, never below 0.
            if (repeatDelay > 0) {
                repeatDelay = Math.max(0, repeatDelay - 50);
            }

            // The sequence is only tracked on the main menu, outside demo mode, and only for a key
            // pressed since the last check.
            if (!isDemoMode() && screenState == 10 && menuIndex == 0 && lastKeyMask != -1) {
                // A wrong key sends the index back to 0 rather than re-testing it as the first
                // step, so the sequence must be entered without mistakes.
                if (lastKeyMask == cheatSequence[cheatIndex]) {
                    ++cheatIndex;
                    if (cheatIndex >= cheatSequence.length) {
                        cheatMode = !cheatMode;
                        cheatIndex = 0;
                        clearInput();
                    }
                } else {
                    cheatIndex = 0;
                }

                // Marks the press as examined so a key held over several ticks counts once.
                lastKeyMask = -1;
            }

            // Handlers for screens 0, 2, 4 and 5 only wait for time or a key and then start a
            // transition; menus run through updateMenu and the level through GameScreen.
            switch (screenState) {
                case 0:
                    this.loadSettings();
                    break;
                case 2:
                    this.checkStartInput();
                    break;
                case 4:
                    // Any key leaves the pause notice and restores the saved screen;
                    // musicRestartPending is set so dispatchCommand(2) is polled again from the
                    // next tick.
                    if (consumeAny()) {
                        screenState = returnState;
                        this.dispatchCommand(1);
                        this.musicRestartPending = true;
                    }
                    break;
                case 5:
                    this.updateIntro(false);
                    break;
                case 6:
                    updateDemo();
                    break;
                case 10:
                    updateMenu();
                    break;
                case 20: {
                    String word;
                    // readNameInput returns text only when the name is confirmed and not blank; it
                    // is stored both in the persistent name slot and as this player's display
                    // name.
                    if (!isOverlayActive() && (word = readNameInput()) != null) {
                        this.nameLines = null;
                        // nameSlot maps the player to slot 0 in single-player modes or to slot
                        // player + 1 otherwise, so each seat keeps its own remembered name.
                        int slot = nameSlot(nameIndex);
                        savedNames[slot] = word;
                        slotNames[nameIndex] = savedNames[slot];
                        // In multi-name modes the next player goes back to character selection
                        // until the last player has entered a name.
                        if (multiplayer && nameIndex < nameCount - 1) {
                            ++nameIndex;
                            selectMenu(9, true);
                            break;
                        }
                        // Modes 1 and 3 continue to the level list of difficulty 0, modes 0 and 2
                        // to the difficulty menu 11.
                        if (this.playMode != 0 && this.playMode != 2) {
                            this.difficultyIndex = 0;
                            this.buildLevelMenu(this.difficultyIndex);
                            selectMenu(10, true);
                            break;
                        }
                        selectMenu(11, true);
                    }
                    break;
                }
                case 100:
                    this.levelScreen.update();
                    break;
                default:
                    break;
            }

            // Runs after the screen handler so a transition started this tick begins counting on
            // the same tick.
            updateOverlay();
            ++frameCounter;
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the screen selected by screenState, or only the loading screen while loadingScreen is
     * set, then any transition on top; exceptions are dropped so one bad frame does not stop the
     * loop.
     */
    public final void paint(Graphics g) {
        try {
            if (loadingScreen) {
                fillScreen(g, 16777215);
                // Shows a plain "..." until strings are loaded and while a new string table is
                // being loaded.
                String message = !loadingLanguage && stringTable != null ? text(75) : "...";
                // Uses bitmap font 0 only once its glyphs exist, otherwise font 4; anchor 3
                // centers the text on the screen middle.
                drawFontText(bitmapFonts && fontGlyphs[0] != null ? 0 : 4, g, message, 64, 64, 3);
            } else {
                switch (screenState) {
                    case 2:
                        this.paintTitle(g);
                        break;
                    case 4:
                        fillScreen(g, 0);
                        // Black pause notice with text(76) centered vertically: top y is (128 -
                        // line height) / 2, anchor 17 centering it horizontally at the top.
                        drawFontText(0, g, text(76), 64, (128 - fontLineH[0]) >> 1, 17);
                        break;
                    case 5:
                        this.paintIntro(g);
                        break;
                    case 6:
                        paintDemo(g);
                        break;
                    case 10:
                        paintMenu(g);
                        break;
                    case 20: {
                        drawBackground(g);
                        // The prompt block is placed so it ends just above nameListY: it starts
                        // one line per prompt line plus one above it.
                        int lineY = nameListY - (1 + this.nameLines.length) * fontLineH[0];

                        for (int i = 0; i < this.nameLines.length; ++i) {
                            drawFontText(0, g, this.nameLines[i], 64, lineY, 17);
                            lineY += fontLineH[0] + 3;
                        }

                        int inputY = lineY + scaledSize(6);
                        // The trimmed name is centered on screen; paintNameInput then draws the
                        // cursor from the same left edge.
                        paintNameInput(g, (128 - textWidth(0, new String(nameChars).trim())) >> 1, inputY);

                        if (multiplayer) {
                            drawFontText(0, g, text(54) + " " + (nameIndex + 1), 64, 126, 65);
                        }

                        // An empty buffer offers only the icon of bit 1; once a letter exists the
                        // icons of bits 2 and 16 are shown instead.
                        if (nameLength == 0 && nameChars[0] == 0) {
                            drawSoftKeys(g, 1);
                            break;
                        }
                        if (nameChars[0] != 0) {
                            drawSoftKeys(g, 2);
                            drawSoftKeys(g, 16);
                        }
                        break;
                    }
                    case 100:
                        this.levelScreen.paint(g);
                        break;
                    default:
                        break;
                }

                // The transition is painted last so it covers whatever screen is below.
                if (overlayState != 0) {
                    this.paintOverlay(g);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the scrolling checkerboard used behind menus and name entry, shifting one pixel
     * diagonally per call.
     */
    public static final void drawBackground(Graphics g) {
        if (cheatMode) {
            fillScreen(g, cheatMode ? 15172997 : 10155353);
            g.setColor(cheatMode ? 12012363 : 5361457);
        }

        int odd = 1;
        int even = 0;

        // Rows and columns start at -bgOffset so the whole pattern slides up and left as bgOffset
        // grows.
        for (int y = -bgOffset; y < 128; y += tileSize) {
            int old = odd;
            odd = even;
            even = old;
            if (!cheatMode) {
                g.setColor(10155353);
                g.fillRect(0, y, 128, tileSize);
                g.setColor(5361457);
            }

            // Swapping odd and even each row makes the first cell of consecutive rows alternate
            // between filled and empty, giving the checkerboard.
            for (int x = -bgOffset; x < 128; x += tileSize) {
                if (old != 0) {
                    g.fillRect(x, y, tileSize, tileSize);
                }

                old ^= 1;
            }
        }

        // A diagonal shift of one whole tile leaves a checkerboard unchanged, so wrapping at
        // tileSize is seamless.
        bgOffset = (bgOffset + 1) % tileSize;
    }

    /**
     * Handler of screen 0: loads stage-0 sprites, builds the sine table, reads application
     * properties and strings, then opens the sound question menu, which moves screenState to 10 so
     * this runs only once.
     */
    private void loadSettings() {
        beginLoading();
        // Stage 0 only splits the icon sheets and computes a first layout; fonts are not loaded
        // yet, so layout is computed again later.
        this.init(0);
        initSinTable();
        versionText = getAppProperty("MIDlet-Version");
        String flag;
        // The soft-key position and upsell properties are optional; without them the static
        // defaults stay in force.
        if ((flag = getAppProperty("ms-skPos")) != null) {
            softKeysSwapped = flag.equals("1");
        }

        if ((flag = getAppProperty("ms-upSell")) != null) {
            upsellMode = Integer.valueOf(flag).intValue();
        }

        // Mode 2 is meaningless without a URL and is turned off in that case.
        if (upsellMode != 0) {
            upsellUrl = getAppProperty("ms-upSellUrl");
            if (upsellMode == 2 && upsellUrl == null) {
                upsellMode = 0;
            }
        }

        // Loads the string table and fonts; the resulting layout depends on the font line heights.
        this.loadLanguage("lang.dat");
        this.openTitleMenu();
        endLoading();
    }

    /**
     * Loads resources in stages that only move forward: stage 0 the UI sprite sheets, stage 1 game
     * data, menus, saved record, pack cache and title art; asking again for a finished stage does
     * nothing.
     */
    public final void init(int stage) {
        if (this.initStage >= stage) {
            return;
        }

        this.initStage = stage;
        if (stage == 0) {
            // Each sheet is cut into equal columns; the icon sheet must have exactly as many
            // columns as iconIds has entries.
            iconSprites = (new PixelSprite(65543)).splitColumns(iconIds.length);
            ballSprites = (new PixelSprite(65544)).splitColumns(8);
            effectSprites = (new PixelSprite(65545)).splitColumns(4);
            buttonIcons = (new PixelSprite(65552)).splitColumns(11);
            // Stage 0 stops here, before the loading screen stage 1 uses.
            this.computeLayout();
            return;
        }

        beginLoading();
        GameScreen.loadStatic();
        this.initData();
        this.buildMainMenu();
        this.loadScores(0);
        preloadPack();
        this.dispatchCommand(0);
        splashImage = new PixelSprite(loadResourceByName("splash_title.png"));
        logoImage = new PixelSprite(65547);
        // Digit fonts for drawDigits are only needed when bitmap fonts are not in use.
        if (!bitmapFonts) {
            smallFont = (new PixelSprite(65647)).splitColumns(10);
            largeFont = (new PixelSprite(65648)).splitColumns(10);
        }

        // Recomputed because stage 1 may follow a language change that altered font heights.
        this.computeLayout();
        if (unloadIds.length > 0) {
            for (int i = 0; i < unloadIds.length; ++i) {
                unloadResource(unloadIds[i]);
            }
        }

        endLoading();
    }

    /**
     * Draws a string of decimal digits with the digit sprite fonts; each character selects the
     * glyph at its digit value, so any other character throws NumberFormatException.
     */
    public static final void drawDigits(Graphics g, String text, boolean large, int x, int y, int flags) {
        PixelSprite[] font = large ? largeFont : smallFont;
        // Glyphs overlap by one pixel, so n digits of width w span n * w - (n - 1); three digits
        // of width 7 span 19 pixels.
        int totalWidth = text.length() * font[0].width - (text.length() - 1);
        if ((flags & 1) > 0) {
            x -= totalWidth >> 1;
        } else if ((flags & 8) > 0) {
            x -= totalWidth;
        }

        if ((flags & 2) > 0) {
            y -= font[0].height >> 1;
        } else if ((flags & 32) > 0 || (flags & 64) > 0) {
            y -= font[0].height;
        }

        int cx = x;

        for (int i = 0; i < text.length(); ++i) {
            // Anchor bits follow Graphics: 1 centers horizontally, 8 right-aligns, 2 centers
            // vertically, 32 or 64 align the bottom.
            font[Integer.parseInt("" + text.charAt(i))].draw(g, cx, y);
            cx += font[0].width - 1;
        }
    }

    /**
     * Derives the fixed screen rows from the icon and font sizes; it must run again whenever
     * fontLineH[0] or the icon sheets change.
     */
    public final void computeLayout() {
        softKeyGap = 3 * buttonIcons[0].height / 2;
        // Centers a block made of the largest wheel diameter (2 * 28 = 56), an icon, 6 pixels and
        // two text lines on the 128-pixel screen.
        titleY = (128 - ((wheelRadii[wheelRadii.length - 1] << 1) + iconSprites[0].height + 6 + (fontLineH[0] << 1))) >> 1;
        settingY = titleY + fontLineH[0] + 3;
        secondRowY = titleY + fontLineH[0] + 3;
        softKeyBarHeight = buttonIcons[0].height + 3;
        // Shift binds after subtraction, so this is secondRowY plus half of the space left between
        // it and the soft key bar.
        nameListY = secondRowY + (128 - secondRowY - softKeyBarHeight >> 1);
        fourthRowY = settingY + fontLineH[0] + 3;
        hintCenterY = fourthRowY + (128 - fourthRowY - softKeyGap >> 1);
        // Rows of text (line height + 3) that fit below secondRowY after the soft key bar, a
        // margin and two scroll-arrow icons; list menus cap visibleRows with it.
        maxRows = (128 - softKeyBarHeight - secondRowY - 8 - 2 * buttonIcons[0].height + 3) / (fontLineH[0] + 3);
    }

    /**
     * Builds the level under the loading screen; the GameScreen constructor can take long enough
     * that the screen must show first.
     */
    private void startLevelScreen(int mode, int[] characters, int stage) {
        beginLoading();
        this.levelScreen = new GameScreen(mode, characters, this.difficultyIndex, stage);
        endLoading();
    }

    private void clearIntro() {
        this.introImage = null;
    }

    /**
     * A fire or mask 64 press skips the remaining logos (target 2); otherwise the next logo is
     * requested once 2 seconds pass with no transition running, or at once with forceSkip.
     */
    private void updateIntro(boolean forceSkip) {
        if (!forceSkip && (consumeFire() || consumeKey(64))) {
            setOverlay(false, 2);
        } else if (!isOverlayActive() && System.currentTimeMillis() - this.introStartTime > 2000L || forceSkip) {
            setOverlay(false, 1);
        }
    }

    private void paintIntro(Graphics g) {
        fillScreen(g, 16777215);
        if (this.introImage != null) {
            this.introImage.drawAligned(g, 64, 64, 3);
        }

        if (!isOverlayActive()) {
            drawSoftKeys(g, 8);
        }
    }

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Builds and shows the opening question menu 6 with its second item, the one that turns music
     * off, preselected.
     */
    private void openTitleMenu() {
        this.buildOptionsMenu();
        selectMenuAt(6, 1);
    }

    /**
     * Makes the same dispatchCommand(3, 0) call used when music is switched back on, drops stale
     * key presses and shows the title.
     */
    private void startTitle() {
        dispatchCommand(3, 0);
        clearInput();
        screenState = 2;
    }

    /**
     * Any key on the title starts a closing transition to target 6, which drops the title images
     * and opens the main menu.
     */
    private void checkStartInput() {
        if (!isOverlayActive() && consumeAny()) {
            setOverlay(false, 6);
        }
    }

    private void paintTitle(Graphics g) {
        splashImage.draw(g, 0, 0);
        logoImage.draw(g, 1, 1);
        // Bit value 4 of the frame counter blinks the prompt every 4 frames.
        if ((frameCounter & 4) != 0) {
            drawFontText(0, g, text(76), 64, 3 * fontLineH[0], 65);
        }

        if (isDemoMode()) {
            drawFontText(0, g, text(118), 127, 1, 24);
        }
    }

    private void clearImages() {
        this.introImage = null;
        splashImage = null;
        logoImage = null;
    }

    /**
     * Loads a string-table resource and everything that depends on it: the first string goes to
     * platformAction(1, …), fonts are reloaded, the layout recomputed and the demo properties
     * reread.
     */
    private void loadLanguage(String fileName) {
        beginLoading();
        loadStrings("/" + fileName);

        try {
            platformAction(1, stringTable[0]);
        } catch (Exception ignored) {
        }

        // Fonts 0 and 1 are always loaded; font 4 is only needed when bitmap fonts are off.
        loadFont(0);
        loadFont(1);
        if (!bitmapFonts) {
            loadFont(4);
        }

        this.computeLayout();
        // Mode 1 of startDemoFlow rereads the demo properties and rebuilds menu 3 with the new
        // strings.
        startDemoFlow(1);
    }

    /**
     * Resets every persisted value to its default before loadScores overwrites it, so a missing or
     * short record leaves defaults in place.
     */
    public final void initData() {
        this.initScoreTables();
        savedNames = new String[5];
        highestUnlocked = new int[3];
        savedState = null;
        tutorialsShown = new boolean[5];
    }

    /**
     * Draws soft key icons from a bit set: bits 1, 16, 32 and 64 use the right corner and bits 2,
     * 4 and 8 the left, with both sides mirrored when softKeysSwapped; if bit 2 is set, bit 8 is
     * not drawn.
     */
    public static final void drawSoftKeys(Graphics g, int keys) {
        int xRight = 128 - buttonIcons[0].width - 1;
        int yBottom = 128 - buttonIcons[0].height - 1;

        if ((keys & 1) != 0) {
            buttonIcons[1].draw(g, softKeysSwapped ? 1 : xRight, yBottom);
        }

        if ((keys & 16) != 0) {
            buttonIcons[9].draw(g, softKeysSwapped ? 1 : xRight, yBottom);
        }

        if ((keys & 4) != 0) {
            buttonIcons[2].draw(g, softKeysSwapped ? xRight : 1, yBottom);
        }

        if ((keys & 32) != 0) {
            buttonIcons[7].draw(g, softKeysSwapped ? 1 : xRight, yBottom);
        }

        if ((keys & 64) != 0) {
            buttonIcons[8].draw(g, softKeysSwapped ? 1 : xRight, yBottom);
        }

        if ((keys & 2) != 0) {
            buttonIcons[0].draw(g, softKeysSwapped ? xRight : 1, yBottom);
            return;
        }

        if ((keys & 8) != 0) {
            buttonIcons[10].draw(g, softKeysSwapped ? xRight : 1, yBottom);
        }
    }

    /**
     * Builds the main menu and the fixed submenus; each item carries an icon position from
     * iconColumn, and the labels are the stringTable objects that handleMenuAction later compares by
     * reference.
     */
    private void buildMainMenu() {
        Vector labels = new Vector();
        Vector ids = new Vector();
        if (isDemoMode()) {
            labels.addElement(text(119));
            ids.addElement(new Integer(iconColumn(16)));
        } else {
            labels.addElement(text(3));
            ids.addElement(new Integer(iconColumn(16)));
            labels.addElement(text(4));
            ids.addElement(new Integer(iconColumn(8)));
        }

        String[] names = new String[]{text(5), text(6), text(7), text(8)};
        int[] labelKeys = new int[]{iconColumn(17), iconColumn(20), iconColumn(19), iconColumn(18)};

        for (int i = 0; i < names.length; ++i) {
            labels.addElement(names[i]);
            ids.addElement(new Integer(labelKeys[i]));
        }

        String demoEntry;
        // The demo link entry goes first and the upsell entry second, after the lists above are
        // complete.
        if (isDemoMode() && (demoEntry = demoLabel(0)) != null) {
            labels.insertElementAt(demoEntry, 0);
            ids.insertElementAt(new Integer(iconColumn(10)), 0);
        }

        if (upsellMode != 0) {
            labels.insertElementAt(text(121), 1);
            ids.insertElementAt(new Integer(iconColumn(25)), 1);
        }

        String[] items = new String[labels.size()];
        labels.copyInto(items);
        int[] itemKeys = new int[ids.size()];

        for (int i = 0; i < itemKeys.length; ++i) {
            itemKeys[i] = ((Integer) ids.elementAt(i)).intValue();
        }

        // Arguments after the labels are style, kind and flags; flags 5 mean navigation plus
        // drawing.
        setMenu(0, null, items, itemKeys, 0, 1, 5);
        setMenu(15, text(3), new String[]{text(9), text(10), text(12), text(11)}, new int[]{iconColumn(13), iconColumn(15), iconColumn(24), iconColumn(14)}, 1, 1, 5);
        setMenu(17, text(6), new String[]{text(28), text(30), text(32), text(34)}, null, 1, 2, 5);
        setMenu(4, null, new String[]{text(16), text(5), text(6), text(2)}, new int[]{iconColumn(22), iconColumn(17), iconColumn(20), iconColumn(18)}, 0, 1, 5);
        setMenu(5, null, new String[]{text(16), text(13), text(5), text(6), text(2)}, new int[]{iconColumn(22), iconColumn(23), iconColumn(17), iconColumn(20), iconColumn(18)}, 0, 1, 5);
        // Ids 202, 204 and 206 fall in the 200 to 299 range, which paintMenu draws as ball frames
        // 2, 4 and 6 (one higher when selected) with no icon.
        setMenu(11, text(15), new String[]{text(24), text(25), text(26)}, new int[]{202, 204, 206}, 1, 1, 5);
        setMenu(12, text(17), new String[]{"1", "2", "3", "4"}, new int[]{iconColumn(0), iconColumn(1), iconColumn(2), iconColumn(3)}, 1, 1, 5);
        // Ids 100 to 103 select effectSprites 0 to 3, drawn above each ball; flags 13 add
        // drawMenuExtras for the player number.
        setMenu(9, text(14), characterNames, new int[]{100, 101, 102, 103}, 1, 1, 13);
    }

    /**
     * Icon column for a menu id, or -1 when the id is not in iconIds, which paintMenu treats
     * as no icon.
     */
    public static final int iconColumn(int id) {
        return indexOfByte(id, iconIds);
    }

    public final void buildOptionsMenu() {
        setMenu(6, text(42), new String[]{text(43), text(44)}, new int[]{iconColumn(11), iconColumn(12)}, 0, 1, 5);
    }

    /**
     * Builds the level list menu 10 for one difficulty group, with a character count for each
     * label too wide to show whole.
     */
    public final void buildLevelMenu(int difficulty) {
        // Lists only levels up to highestUnlocked[difficulty] (one more than its value) unless
        // cheatMode is set; with highestUnlocked 2 three levels appear.
        String[] labels = new String[cheatMode ? GameScreen.numberedLevels[difficulty].length : Math.min(GameScreen.numberedLevels[difficulty].length, highestUnlocked[difficulty] + 1)];

        for (int i = 0; i < labels.length; ++i) {
            labels[i] = menuText(difficulty, i);
        }

        int flags = 13;
        // Modes 1 and 3 add flag 2 so left and right switch difficulty through handleSideKeys.
        if (this.playMode == 1 || this.playMode == 3) {
            flags = 15;
        }

        // Labels too wide for the list scroll; offsets hold how many characters fit
        int[] offsets = new int[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            int offset;
            if (textWidth(0, labels[i]) > 108) {
                StringBuffer sb = new StringBuffer();

                for (int j = 0; j < labels[i].length() && textWidth(0, sb.toString()) < 108; ++j) {
                    sb.append(labels[i].charAt(j));
                }

                // The buffer grew until it reached 108 pixels, so two characters are dropped to
                // leave room; a label whose 15th character reaches 108 pixels gets 13.
                offset = sb.length() - 2;
            } else {
                // -1 tells paintMenu and updateMenu that the label fits and needs no scrolling or
                // ellipsis.
                offset = -1;
            }

            offsets[i] = offset;
        }

        labelScrollOffset = 0;
        labelScrollTimer = 10;
        // The marquee starts at offset 0 with a 10-tick pause.
        setMenu(10, text(13), labels, offsets, 1, 2, flags);
    }

    /**
     * Level name for position index of a group: the level id from GameScreen.numberedLevels offset
     * by 126 into the string table.
     */
    public static final String menuText(int difficulty, int index) {
        return text(125 + GameScreen.numberedLevels[difficulty][index] + 1);
    }

    /**
     * Builds menu 7 so each label and icon shows the current on/off state; the data reset entry is
     * only offered outside a level.
     */
    public final void buildSoundMenu() {
        String[] labels;
        int[] ids;
        if (this.levelScreen == null) {
            labels = new String[]{text(musicEnabled ? 18 : 19), text(vibrationEnabled ? 20 : 21), text(22)};
            ids = new int[]{musicEnabled ? iconColumn(6) : iconColumn(7), vibrationEnabled ? iconColumn(4) : iconColumn(5), iconColumn(21)};
        } else {
            labels = new String[]{text(musicEnabled ? 18 : 19), text(vibrationEnabled ? 20 : 21)};
            ids = new int[]{musicEnabled ? iconColumn(6) : iconColumn(7), vibrationEnabled ? iconColumn(4) : iconColumn(5)};
        }

        setMenu(7, text(5), labels, ids, 1, 1, 5);
    }

    /**
     * Shows a message or table in menu 14 for dialog id: 0 to 3 help pages, 4 about, 7 and 8
     * submission progress and failure, 10 upsell, 11 and 13 data reset, 12 race results; dialogKind
     * keeps id so fire and back know the dialog.
     */
    public static final void showDialog(int id) {
        dialogKind = id;
        // Help pages 0 to 3 share the code at the end of this method; all other ids are handled
        // and return here.
        if (id != 0 && id != 1 && id != 2 && id != 3) {
            if (id == 4) {
                String about = format(35, new String[]{text(1), versionText});
                showMessage(text(7), about, 6, 0, -1);
                return;
            }
            if (id == 7) {
                showMessage(null, text(58), 6, 13, -1);
                return;
            }
            if (id == 8) {
                showMessage(null, text(59), 6, 13, -1);
                // Setting menuFireEnabled lets fire reach handleMenuAction, which acts by dialogKind;
                // dialogs that leave it clear respond only to back.
                menuFireEnabled[14] = true;
                return;
            }
            if (id == 13) {
                showMessage(text(22), text(49), 6, 7, -1);
                menuFireEnabled[14] = true;
                return;
            }
            if (id == 11) {
                showMessage(null, text(79), 6, -1, -1);
                menuFireEnabled[14] = true;
                return;
            }
            if (id == 12) {
                // Works on a copy because found entries are overwritten with -1 while sorting.
                int[] times = instance.levelScreen.bestTimes;
                int[] timesCopy = new int[nameCount];
                for (int i = 0; i < nameCount; ++i) {
                    timesCopy[i] = times[i];
                }

                // Players sorted by finish time; those without a time keep their order at the end
                int[] sortedIndices = new int[nameCount];
                int placed = 0;
                // Selection sort by finish time: each pass takes the smallest positive time; when
                // none is left, the remaining players are appended in their original order. Times
                // {0, 5200, 3100} give the order 2, 1, 0.
                while (placed < nameCount) {
                    int best = -1;
                    int bestTime = Integer.MAX_VALUE;
                    for (int j = 0; j < nameCount; ++j) {
                        if (timesCopy[j] > 0 && timesCopy[j] < bestTime) {
                            best = j;
                            bestTime = timesCopy[j];
                        }
                    }

                    if (best != -1) {
                        timesCopy[best] = -1;
                        sortedIndices[placed] = best;
                        placed++;
                        continue;
                    }

                    // Entries still not -1 are those with no positive time.
                    int pos = placed;
                    for (int j = 0; j < nameCount; ++j) {
                        if (timesCopy[j] != -1) {
                            sortedIndices[pos++] = j;
                        }
                    }
                    break;
                }

                String[] blanks = new String[nameCount];
                String[] placementLabels = new String[nameCount];
                for (int place = 0; place < nameCount; ++place) {
                    // The top three places get extra prefix characters when bitmapFonts is set.
                    String placeLabel = !bitmapFonts ? "" : place == 0 ? "> " : place == 1 ? "= " : place == 2 ? "< " : "";
                    placementLabels[place] = (place + 1) + ". " + placeLabel + savedNames[nameSlot(sortedIndices[place])];
                }

                String[] timingLabels = new String[nameCount];
                for (int place = 0; place < nameCount; ++place) {
                    int time = instance.levelScreen.bestTimes[sortedIndices[place]];
                    // A time of 0 shows "-"; 5200 ms shows "0:05:20".
                    timingLabels[place] = time == 0 ? "-" : formatTime(time, true);
                }

                // Places go in the left column and times in the right, with an empty centre column
                // sized to the player count.
                showTextMenu(text(117), placementLabels, blanks, timingLabels, 6, -1, -1);
                menuFireEnabled[14] = true;
                return;
            }
            if (id == 10) {
                String message;
                // Mode 1 embeds the URL into text(122) at its %U marker.
                if (upsellMode == 1 && upsellUrl != null) {
                    message = format(122, new String[]{upsellUrl});
                } else {
                    message = text(123);
                }

                showMessage(text(121), message, 14, 0, -1);
                // Marking the dialog visited only when a link exists lets fire go on to the link
                // question.
                if (upsellUrl != null && upsellMode == 2) {
                    menuFireEnabled[menuIndex] = true;
                }
            }
            return;
        }

        int titleId;
        String message;
        // Help page 0 fills three %U markers with links from GameCanvas.
        if (id == 0) {
            titleId = 28;
            message = format(29, new String[]{leftKeyLabel(), rightKeyLabel(), menuKeyLabel()});
        } else if (id == 1) {
            titleId = 30;
            message = text(31);
        } else if (id == 2) {
            titleId = 32;
            message = text(33);
        } else {
            titleId = 34;
            message = "";

            // Page 3 joins strings 37 to 41 with a blank line between each pair.
            for (int i = 0; i < 5; ++i) {
                message = message + text(36 + i + 1);
                if (i < 4) {
                    message = message + "\n\n";
                }
            }
        }

        // Back returns to the menu that opened the page, usually the help menu 17.
        showMessage(text(titleId), message, 6, menuIndex, -1);
    }

    /**
     * Wraps a message at 106 pixels into menu 14 with dialogKind 6, whose fire has no action branch
     * in handleMenuAction.
     */
    public static final void showNotice(String msg, int prevMenu, int fireMenu) {
        dialogKind = 6;
        showTextMenu(null, null, wrapText(msg, 106, 0), null, 6, prevMenu, fireMenu);
    }

    /**
     * Reuses menu 1 for every yes/no question; kind is stored in optionKind so handleMenuAction
     * knows what yes and no mean, and selected picks the preselected answer.
     */
    public final void showConfirm(int kind, int selected) {
        optionKind = kind;
        String[] labels = new String[]{text(43), text(44)};
        int[] ids = new int[]{iconColumn(11), iconColumn(12)};
        String title = null;
        boolean canGoBack = true;
        switch (kind) {
            case 0:
                title = text(46);
                break;
            case 1:
                title = text(45);
                break;
            case 2:
                title = text(48);
                break;
            case 3:
                // The retry question shows the tries left, one less than the stored count, and
                // cannot be left with back.
                title = text(47) + " (" + (this.levelScreen.continues[nameIndex] - 1) + ")";
                canGoBack = false;
                break;
            case 4:
                title = text(124);
                break;
            case 5:
                title = text(50);
                break;
            default:
                break;
        }

        setMenu(1, title, labels, ids, 1, 1, 5);
        selectMenuAt(1, selected);
        // Clearing the back target leaves an answer as the only way out.
        if (!canGoBack) {
            menuBackTarget[1] = -1;
        }
    }

    /**
     * Fills menu 14 with one score table: ten ranked names with scores for ranked types, or for
     * per-level types each level name followed by the best name and its count or time.
     */
    public static final void showScoreTable(int table, int prevMenu, int fireMenu) {
        dialogKind = 5;
        currentTable = table;
        int tableType = tableTypes[table];
        int category = tableGroups[table];
        // Types 0 and 3 are ranked tables, type 1 shows plain numbers, other types show times.
        boolean ranked = tableType == 0 || tableType == 3;
        boolean countScore = tableType == 1;

        String bullet = !bitmapFonts ? "" : category == 0 ? "{" : category == 1 ? "}" : "[";
        String headerBase;
        if (tableType == 0) {
            headerBase = text(63);
        } else if (tableType == 3) {
            headerBase = text(66);
        } else if (tableType == 1) {
            headerBase = text(64);
        } else {
            headerBase = text(65);
        }

        // Keeps the header text up to but not including the character before its first "(".
        headerBase = headerBase.substring(0, headerBase.indexOf("(") - 1);
        String header = bullet + " " + headerBase + " " + bullet;
        Vector leftVec = new Vector();
        Vector itemVec = new Vector();
        Vector rightVec = new Vector();
        Vector groupNameVec = new Vector();
        // Two header rows, the group name and a blank line, go in the centre column.
        groupNameVec.addElement(text(23 + category + 1));
        groupNameVec.addElement("");

        for (int i = 0; i < groupNameVec.size(); ++i) {
            leftVec.addElement(null);
            itemVec.addElement(groupNameVec.elementAt(i));
            rightVec.addElement(null);
        }

        if (ranked) {
            // When 17 zero characters are wider than 98 pixels, each score moves to its own row
            // below its name.
            boolean wrapLabels = textWidth(0, padLeft("", 17)) > 98;

            for (int i = 0; i < 10; ++i) {
                String marker = !bitmapFonts ? "" : i == 0 ? "> " : i == 1 ? "= " : i == 2 ? "< " : "";
                leftVec.addElement((i + 1) + ". " + marker + tableNames[table][i]);
                itemVec.addElement(null);
                // The extra right-column null pads the name row and the extra left and centre
                // nulls make the second row hold only the value.
                if (wrapLabels) {
                    rightVec.addElement(null);
                    leftVec.addElement(null);
                    itemVec.addElement(null);
                }

                rightVec.addElement(tableScores[table][i] == 0 ? "-" : "" + tableScores[table][i]);
            }
        } else {
            // Per-level tables list every level of the group regardless of progress.
            int count = GameScreen.numberedLevels[category].length;

            for (int i = 0; i < count; ++i) {
                String[] levelLines = wrapText(menuText(category, i), 92, 0);

                for (int k = 0; k < levelLines.length; ++k) {
                    leftVec.addElement(levelLines[k]);
                    itemVec.addElement(null);
                    rightVec.addElement(null);
                }

                // Uses a plain space instead of "> " when bitmap fonts are off.
                leftVec.addElement((!bitmapFonts ? " " : "> ") + tableNames[table][i]);
                itemVec.addElement(null);
                int scoreValue = tableScores[table][i];
                if (countScore) {
                    rightVec.addElement(scoreValue == 0 ? "-" : "" + scoreValue);
                } else {
                    rightVec.addElement(scoreValue == 0 ? "-" : formatTime(scoreValue, true));
                }
            }
        }

        String[] leftTexts = new String[leftVec.size()];
        leftVec.copyInto(leftTexts);
        String[] items = new String[itemVec.size()];
        itemVec.copyInto(items);
        String[] rightTexts = new String[rightVec.size()];
        rightVec.copyInto(rightTexts);
        showTextMenu(header, leftTexts, items, rightTexts, 12, prevMenu, fireMenu);
    }

    /**
     * Handles left and right on menus that set flag 2: on score tables they step through the
     * tables, on the level list they cycle difficulty.
     */
    public final void handleSideKeys(int menuId) {
        if (menuId == 14) {
            if (dialogKind == 5) {
                if (keyRepeats(4)) {
                    // Tables 0 to 8 and 9 to 11 form separate rings: left from 0 goes to 8, right
                    // from 11 goes to 9.
                    boolean scoreTables = currentTable >= 9;
                    int next = currentTable - 1;
                    if (scoreTables) {
                        if (next < 9) {
                            next = 11;
                        }
                    } else if (next < 0) {
                        next = 8;
                    }

                    // Rebuilding keeps the dialog's back and fire targets; wobble restarts the
                    // arrow pulse.
                    showScoreTable(next, menuBackTarget[menuIndex], menuFireTarget[menuIndex]);
                    wobble = 1;
                    return;
                }
                if (keyRepeats(8)) {
                    boolean scoreTables = currentTable >= 9;
                    int next = currentTable + 1;
                    if (scoreTables) {
                        if (next > 11) {
                            next = 9;
                        }
                    } else if (next > 8) {
                        next = 0;
                    }

                    showScoreTable(next, menuBackTarget[menuIndex], menuFireTarget[menuIndex]);
                    wobble = 1;
                }
            }
        } else if (menuId == 10) {
            if (keyRepeats(4)) {
                this.difficultyIndex--;
                if (this.difficultyIndex < 0) {
                    this.difficultyIndex = 2;
                }
                this.buildLevelMenu(this.difficultyIndex);
                // selectMenu records the current menu, here 10 itself, as its back target, so the
                // real one is saved and restored around the call.
                int prev = menuBackTarget[menuIndex];
                selectMenu(10, true);
                menuBackTarget[menuIndex] = prev;
                if (menuIndex == 10) {
                    labelScrollOffset = 0;
                    labelScrollTimer = 10;
                }
                return;
            }
            if (keyRepeats(8)) {
                this.difficultyIndex++;
                if (this.difficultyIndex > 2) {
                    this.difficultyIndex = 0;
                }
                this.buildLevelMenu(this.difficultyIndex);
                int prev = menuBackTarget[menuIndex];
                selectMenu(10, true);
                menuBackTarget[menuIndex] = prev;
                if (menuIndex == 10) {
                    labelScrollOffset = 0;
                    labelScrollTimer = 10;
                }
            }
        }
    }

    /**
     * Draws extras of menus with flag 8: the player number on character selection, side arrows on
     * score tables, and the difficulty name with arrows on the level list.
     */
    public final void drawMenuExtras(Graphics g, int menuId, int scroll) {
        if (menuId == 9) {
            if (multiplayer) {
                drawFontText(0, g, text(54) + " " + (nameIndex + 1), 64, 126, 65);
            }
        } else if (menuId == 14) {
            if (dialogKind == 5) {
                // Arrows move outward when wobble is 1, drawn centred (anchor 3) at the panel's
                // middle row.
                buttonIcons[5].drawAligned(g, 6 - wobble, nameListY, 3);
                buttonIcons[6].drawAligned(g, 123 + wobble, nameListY, 3);
            }
        } else if (menuId == 10) {
            String label = !bitmapFonts ? "" : this.difficultyIndex == 0 ? "{" : this.difficultyIndex == 1 ? "}" : "[";
            drawFontText(0, g, label + "  " + text(23 + this.difficultyIndex + 1) + "  " + label, 64, settingY, 17);
            if (this.playMode != 0) {
                buttonIcons[5].drawAligned(g, 10 - wobble, settingY + (buttonIcons[0].height >> 1) - 1, 3);
                buttonIcons[6].drawAligned(g, 119 + wobble, settingY + (buttonIcons[0].height >> 1) - 1, 3);
            }
        }
    }

    /**
     * Acts on fire for menuId with the selected label and index; labels are compared with ==
     * against text(), which works only because menus hold the same String objects from
     * stringTable.
     */
    public final void handleMenuAction(int menuId, String selected, int index) {
        switch (menuId) {
            case 0:
                // The demo play entry sets up one beginner player on level 0 and starts the level
                // through target 3.
                if (isDemoMode() && selected == text(119)) {
                    nameCount = 1;
                    nameIndex = 0;
                    slotNames = new String[]{""};
                    slotCharacters = new int[]{0};
                    this.playMode = 0;
                    this.difficultyIndex = 0;
                    this.levelChoice = 0;
                    setOverlay(false, 3);
                    break;
                }
                if (selected == text(3)) {
                    selectMenu(15, true);
                    break;
                }
                if (selected == text(4)) {
                    // The records entry opens table 3, the ranked table of group
                    // 1, with back to the main menu.
                    showScoreTable(3, 0, -1);
                    break;
                }
                if (selected == text(5)) {
                    this.buildSoundMenu();
                    selectMenu(7, true);
                    break;
                }
                if (selected == text(6)) {
                    selectMenu(17, true);
                    break;
                }
                if (selected == text(7)) {
                    showDialog(4);
                    break;
                }
                if (selected == text(8)) {
                    this.showConfirm(0, 1);
                }
                break;
            case 1:
                // Resume question: yes restores difficulty, character and level from savedState;
                // no discards it, saves, and starts character selection with back going to menu
                // 15.
                if (optionKind == 2) {
                    if (selected == text(43)) {
                        this.difficultyIndex = savedState[3];
                        slotCharacters[0] = savedState[2];
                        this.levelChoice = savedState[4];
                        slotNames[nameSlot(nameIndex)] = savedNames[nameSlot(nameIndex)];
                        setOverlay(false, 3);
                        break;
                    }
                    savedState = null;
                    saveScores(0);
                    selectMenu(9, true);
                    menuBackTarget[9] = 15;
                    break;
                }
                // Retry question: yes spends a try and resets this player's phase, flag and timer
                // before event 11 goes to the level; no resumes through target 5.
                if (optionKind == 3) {
                    if (selected == text(43)) {
                        this.levelScreen.continues[nameIndex]--;
                        this.levelScreen.lives[nameIndex] = 2;
                        GameScreen.scores[nameIndex] = 0;
                        this.levelScreen.itemCounts[nameIndex] = 0;
                        setOverlay(false, 11);
                        break;
                    }
                    setOverlay(false, 5);
                    break;
                }
                if (optionKind == 1) {
                    if (selected == text(43)) {
                        if (canQuit()) {
                            selectMenu(0, true);
                        }
                        break;
                    }
                    backMenu();
                    break;
                }
                if (optionKind == 0) {
                    if (selected == text(43)) {
                        this.stopRunning();
                        break;
                    }
                    backMenu();
                    break;
                }
                // Reset question: yes deletes the whole record store, restores defaults, saves
                // them again and rebuilds the sound menu before showing dialog 11.
                if (optionKind == 5) {
                    if (selected == text(43)) {
                        deleteStore("monkeyball");
                        this.initData();
                        saveScores(0);
                        this.buildSoundMenu();
                        showDialog(11);
                        break;
                    }
                    selectMenuEx(7, false, false);
                    break;
                }
                if (optionKind == 4) {
                    if (selected == text(43)) {
                        if (upsellUrl != null) {
                            this.openUrl(upsellUrl);
                        }
                        break;
                    }
                    selectMenu(0, false);
                }
                break;
            case 4:
            case 5:
                if (selected == text(16)) {
                    screenState = 100;
                    break;
                }
                if (selected == text(13)) {
                    this.buildLevelMenu(this.difficultyIndex);
                    selectMenuEx(10, false, true);
                    break;
                }
                if (selected == text(5)) {
                    this.buildSoundMenu();
                    selectMenu(7, true);
                    break;
                }
                if (selected == text(6)) {
                    selectMenu(17, true);
                    break;
                }
                if (selected == text(2)) {
                    this.showConfirm(1, 1);
                }
                break;
            case 6:
                // Any answer other than text(44) leaves music as it was; both answers then start
                // the intro.
                if (selected == text(44)) {
                    musicEnabled = false;
                }

                this.buildSoundMenu();
                setOverlay(false, 1);
                break;
            case 7:
                if (selected != text(18) && selected != text(19)) {
                    if (selected != text(20) && selected != text(21)) {
                        if (selected == text(22)) {
                            showDialog(13);
                        }
                        break;
                    }

                    vibrationEnabled = !vibrationEnabled;
                    if (vibrationEnabled) {
                        // Switching vibration on gives a 200 ms vibration as feedback; the new
                        // setting is saved at once.
                        vibrate(200);
                    }

                    this.buildSoundMenu();
                    saveScores(0);
                    break;
                }

                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    if (this.levelScreen != null) {
                        this.levelScreen.playLevelMusic();
                    } else {
                        dispatchCommand(3, 0);
                    }
                } else {
                    dispatchCommand(1, 0);
                }

                this.buildSoundMenu();
                saveScores(0);
                break;
            case 9: {
                slotCharacters[nameIndex] = index;
                String presetName;
                // A stored name equal to any character name (ignoring case) is replaced by the
                // newly chosen character's name, so default names follow the character; an empty
                // slot starts with the character name.
                if ((presetName = savedNames[nameSlot(nameIndex)]) != null) {
                    for (int i = 0; i < 4; ++i) {
                        if (presetName.toUpperCase().equals(characterNames[i].toUpperCase())) {
                            presetName = characterNames[slotCharacters[nameIndex]];
                            break;
                        }
                    }
                } else {
                    presetName = characterNames[index].toUpperCase();
                }

                // Name entry (screen 20) starts with the upper-cased preset and the prompt wrapped
                // to the full width.
                this.nameLines = wrapText(text(56), 128, 0);
                setNameBuffer(presetName.toUpperCase());
                clearInput();
                screenState = 20;
                break;
            }
            case 10:
                // Converts the chosen row into a level position by finding its level id in
                // GameScreen.levelSequences for this difficulty.
                this.levelChoice = indexOfByte(GameScreen.numberedLevels[this.difficultyIndex][index], GameScreen.levelSequences[this.difficultyIndex]);
                setOverlay(false, 3);
                break;
            case 11:
                this.difficultyIndex = index;
                if (this.playMode == 2) {
                    this.levelChoice = 0;
                    setOverlay(false, 3);
                    break;
                }
                this.buildLevelMenu(this.difficultyIndex);
                selectMenu(10, true);
                break;
            case 12:
                // The player count menu labels are "1" to "4", so the label itself gives the
                // count.
                nameCount = Integer.parseInt(selected);
                slotNames = new String[nameCount];
                slotCharacters = new int[nameCount];
                nameIndex = 0;
                selectMenu(9, true);
                break;
            case 14:
                if (dialogKind == 8) {
                    this.startSubmit(this.submitType);
                } else if (dialogKind == 9) {
                    this.levelScreen.showNextTutorial();
                } else if (dialogKind == 11) {
                    selectMenuEx(7, false, false);
                } else if (dialogKind == 12) {
                    setOverlayEx(false, 10, true);
                } else if (dialogKind == 13) {
                    this.showConfirm(5, 1);
                }

                if (dialogKind == 10) {
                    this.showConfirm(4, 0);
                }
                break;
            case 15:
                if (selected == text(9)) {
                    this.playMode = 0;
                    multiplayer = false;
                    nameCount = 1;
                    nameIndex = 0;
                    slotNames = new String[nameCount];
                    slotCharacters = new int[nameCount];
                    // A stored saved game first asks whether to resume it.
                    if (savedState != null) {
                        this.showConfirm(2, 1);
                        break;
                    }
                    selectMenu(9, true);
                    break;
                }
                if (selected == text(10)) {
                    this.playMode = 1;
                    multiplayer = false;
                    nameCount = 1;
                    nameIndex = 0;
                    slotNames = new String[nameCount];
                    slotCharacters = new int[nameCount];
                    this.difficultyIndex = 0;
                    selectMenu(9, true);
                    break;
                }
                if (selected == text(11)) {
                    this.playMode = 2;
                    multiplayer = true;
                    selectMenu(12, true);
                    break;
                }
                if (selected == text(12)) {
                    this.playMode = 3;
                    multiplayer = true;
                    selectMenu(12, true);
                }
                break;
            case 16:
                // Selecting a language stores its position and reloads through target 0 once the
                // transition closes.
                selectedLanguage = index;
                setOverlay(false, 0);
                break;
            case 17:
                showDialog(index);
                break;
            default:
                break;
        }

        // The upsell entry can appear in several menus, so it is checked after the switch whatever
        // menuId was.
        if (selected == text(121)) {
            showDialog(10);
        }

        if (isDemoMode()) {
            if (selected != null && selected == demoLabel(0)) {
                handleDemoMenu(0, null);
                return;
            }
            if (menuId == 3) {
                handleDemoMenu(1, selected);
            }
        }
    }

    /**
     * Opens url through platformAction(0, …) and stops the game only when that call did not throw.
     */
    public final void openUrl(String url) {
        boolean navigated = true;

        try {
            platformAction(0, url);
        } catch (Exception e) {
            navigated = false;
        }

        if (navigated) {
            this.stopRunning();
        }
    }

    /**
     * Drops the level and its sprite link before collecting garbage, then either enters the demo
     * flow and returns false, or returns true so the caller opens the main menu.
     */
    public static final boolean canQuit() {
        instance.levelScreen = null;
        Sprite.screen = null;
        System.gc();
        // Quitting from the quit question asks for flow 4, any other caller for flow 3; both show
        // the demo screen.
        int target = menuIndex == 1 && optionKind == 1 ? 4 : 3;
        if (isDemoMode() && target != -1) {
            dispatchCommand(1, 0);
            startDemoFlow(target);
            return false;
        }
        dispatchCommand(3, 0);
        return true;
    }

    /**
     * Slot 0 holds the single-player name; in multi-player games player n uses slot n + 1, so
     * savedNames needs nameCount + 1 entries.
     */
    public static final int nameSlot(int index) {
        return instance.playMode == 0 || instance.playMode == 1 || nameCount == 1 ? 0 : index + 1;
    }

    /**
     * Called by backMenu with the menu just left as fromMenu and the menu returned to as
     * toMenu; it undoes state the forward step set up.
     */
    public final void handleBack(int fromMenu, int toMenu) {
        switch (fromMenu) {
            case 4:
            case 5:
                if (this.levelScreen != null) {
                    screenState = 100;
                }
                break;
            case 9:
                // Going back from the first player's character leaves setup: to the player count
                // in multi-name modes, otherwise to the mode menu with the current mode selected.
                if (nameIndex == 0) {
                    if (multiplayer) {
                        activateMenu(12, nameCount - 1, false);
                        break;
                    }
                    activateMenu(15, this.playMode, false);
                    break;
                }
                if (nameIndex > 0) {
                    --nameIndex;
                    activateMenu(9, slotCharacters[nameIndex], false);
                }
                break;
            case 14:
                // Backing out of the submission progress dialog clears demoActive and stops
                // further submissions by setting offlineMode.
                if (dialogKind == 7) {
                    this.demoActive = false;
                    this.offlineMode = true;
                }
                break;
            case 100:
                activateMenu(9, slotCharacters[nameIndex], false);
                break;
            default:
                break;
        }

        // Returning to menu 14 rebuilds its panel from stored title and items so the frame
        // animation restarts, keeping its visited flag.
        if (toMenu == 14) {
            boolean visited = menuFireEnabled[14];
            showTextMenu(menuTitles[toMenu], null, menuItems[toMenu], null, 6, menuBackTarget[toMenu], menuFireTarget[toMenu]);
            menuFireEnabled[14] = visited;
        }
    }

    /**
     * Draws a rounded panel centred on (cx, cy): an outline with cut corners and a second bottom
     * line, then a fill and shaded corner pixels.
     */
    public static final void drawPanel(Graphics g, int cx, int cy, int width, int height) {
        int left = cx - (width >> 1);
        int right = left + width;
        int top = cy - (height >> 1);
        int bottom = top + height;
        g.setColor(10957568);
        g.drawLine(left + 1, top, right - 1, top);
        g.drawLine(left, top + 1, left, bottom - 1);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.drawLine(left, bottom, right, bottom);
        g.drawLine(left + 1, bottom + 1, right - 1, bottom + 1);
        g.setColor(16769024);
        g.fillRect(left + 1, top + 1, width - 1, height - 1);
        g.setColor(16737792);
        g.fillRect(left + 1, top + 1, 1, 1);
        g.fillRect(right - 1, top + 1, 1, 1);
        g.fillRect(left + 1, bottom - 1, 1, 1);
        g.fillRect(right - 1, bottom - 1, 1, 1);
        g.setColor(16753408);
        g.fillRect(left + 1, top + 2, 1, 1);
        g.fillRect(left + 2, top + 1, 1, 1);
        g.fillRect(right - 1, top + 2, 1, 1);
        g.fillRect(right - 2, top + 1, 1, 1);
        g.fillRect(left + 1, bottom - 2, 1, 1);
        g.fillRect(left + 2, bottom - 1, 1, 1);
        g.fillRect(right - 1, bottom - 2, 1, 1);
        g.fillRect(right - 2, bottom - 1, 1, 1);
    }

    public final void commandAction(Command cmd, Displayable screen) {
    }

    /**
     * Creates the nine score tables: table i belongs to group i / 3 and has type i % 3, so
     * table 4 is group 1 type 1 with one entry per group-1 level; every name starts as a
     * character name.
     */
    private void initScoreTables() {
        tableScores = new int[9][];
        tableNames = new String[9][];
        tableTypes = new int[12];
        tableGroups = new int[12];

        for (int i = 0; i < tableScores.length; ++i) {
            int group = i / 3;
            tableGroups[i] = group;
            int count;
            // Ranked tables always have ten entries; per-level tables one per level in
            // GameScreen.numberedLevels for the group.
            if (i % 3 == 0) {
                tableTypes[i] = 0;
                count = 10;
            } else if (i % 3 == 1) {
                tableTypes[i] = 1;
                count = GameScreen.numberedLevels[group].length;
            } else {
                tableTypes[i] = 2;
                count = GameScreen.numberedLevels[group].length;
            }

            tableScores[i] = new int[count];
            tableNames[i] = new String[count];

            for (int j = 0; j < count; ++j) {
                // Default names cycle through the four character names.
                tableNames[i][j] = characterNames[j % 4];
            }
        }

        // Settings 9 to 11 only receive a type and group, 9 to group 0, 10 to group 1, 11 to group
        // 2.
        for (int i = 9; i < 12; ++i) {
            tableTypes[i] = 3;
            tableGroups[i] = (i - 9) % 3;
        }
    }

    /**
     * True when score beats the last and lowest entry of a descending table, meaning it earns a
     * place.
     */
    public static final boolean beatsLowest(int slot, int score) {
        int count = tableScores[slot].length;
        return score > tableScores[slot][count - 1];
    }

    public static final int firstTableOf(int k) {
        return 3 * k;
    }

    /**
     * For time tables a lower time wins and 0 means no time yet; for others a higher value wins.
     */
    public static final boolean isBetterScore(int table, int current, int candidate) {
        if (tableTypes[table] == 2) {
            return tableScores[table][current] == 0 || candidate < tableScores[table][current];
        } else {
            return candidate > tableScores[table][current];
        }
    }

    /**
     * Inserts a score in a descending table, shifting lower entries down and dropping the last,
     * then saves. With {90, 70, 50}, 80 lands at position 1 giving {90, 80, 70}.
     */
    public static final void insertScore(int table, int score, String name) {
        int pos = findSlot(table, score);

        for (int i = tableScores[table].length - 1; i > pos; --i) {
            tableScores[table][i] = tableScores[table][i - 1];
            tableNames[table][i] = tableNames[table][i - 1];
        }

        tableScores[table][pos] = score;
        tableNames[table][pos] = name;
        saveScores(0);
    }

    public static final void setScore(int table, int index, String name, int score) {
        tableNames[table][index] = name;
        tableScores[table][index] = score;
    }

    /**
     * Position where score belongs in a descending table: the first position from the bottom whose
     * entry it beats while not beating the entry above. It also returns 0 when score beats
     * nothing, so callers check beatsLowest first.
     */
    public static final int findSlot(int table, int score) {
        int count = tableScores[table].length;

        for (int pos = count - 1; pos > 0; --pos) {
            if (score > tableScores[table][pos] && score <= tableScores[table][pos - 1]) {
                return pos;
            }
        }

        return 0;
    }

    /**
     * Builds one record per score to send and starts a thread to send them; offline mode only
     * shows a notice.
     */
    private void startSubmit(int type) {
        if (this.offlineMode) {
            showNotice(text(60), 13, -1);
            return;
        }

        this.demoActive = true;
        showDialog(7);
        this.submitType = type;
        // Type 1 sends three records, one per difficulty, reading the top entry of table i for
        // record i.
        this.submitCount = type == 1 ? 3 : 1;
        this.scoreTypes = new int[this.submitCount];
        this.recordBuffers = new ByteArrayOutputStream[this.submitCount];
        this.recordStreams = new DataOutputStream[this.submitCount];
        int i = 0;

        try {
            for (; i < this.submitCount; ++i) {
                // Tables already marked submitted get no record for type 1.
                if (type != 1 || !submitted[i]) {
                    this.scoreTypes[i] = type;
                    this.recordBuffers[i] = new ByteArrayOutputStream();
                    this.recordStreams[i] = new DataOutputStream(this.recordBuffers[i]);
                    // Each record starts with the type and two app strings, followed by name/value
                    // string pairs.
                    this.recordStreams[i].writeInt(this.scoreTypes[i]);
                    this.recordStreams[i].writeUTF(this.appName);
                    this.recordStreams[i].writeUTF(this.appVersion);
                    this.recordBuffers[i].size();
                    if (this.scoreTypes[i] == 1) {
                        this.recordStreams[i].writeUTF("playerName");
                        this.recordStreams[i].writeUTF(tableNames[i][0]);
                        this.recordStreams[i].writeUTF("scoreGroup");
                        this.recordStreams[i].writeUTF(difficultyNames[i]);
                        this.recordStreams[i].writeUTF("score");
                        this.recordStreams[i].writeUTF("" + tableScores[i][0]);
                    }

                    this.recordStreams[i].writeUTF("ap-returnScoreGroup");
                    this.recordStreams[i].writeUTF("All");
                    if (userId != null) {
                        this.recordStreams[i].writeUTF("ep-ms-uid");
                        this.recordStreams[i].writeUTF(userId);
                    }
                }
            }

            (new Thread(this)).start();
        } catch (Exception e) {
            // A table whose record failed is marked not submitted and the failure dialog is shown.
            if (type == 1) {
                submitted[i] = false;
            }

            showDialog(8);
        }
    }

    /**
     * Reads record type + 1 (record ids start at 1) and restores settings, tables, names,
     * progress, saved game and unlock flags in exactly the order saveScores writes them; any error
     * stops reading and keeps what was read so far.
     */
    public final void loadScores(int type) {
        String dataKey = "monkeyball";
        RecordStore recordStore = null;

        try {
            // Passing true creates an empty store on first run, in which case nothing is read.
            recordStore = RecordStore.openRecordStore(dataKey, true);
            if (recordStore.getNumRecords() > type) {
                byte[] data = recordStore.getRecord(type + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                if (type == 0) {
                    vibrationEnabled = dis.readBoolean();

                    // Entry counts come from the current table sizes, so they must match the sizes
                    // at save time.
                    for (int j = 0; j < tableNames.length; ++j) {
                        for (int k = 0; k < tableNames[j].length; ++k) {
                            tableNames[j][k] = dis.readUTF();
                            tableScores[j][k] = dis.readInt();
                        }
                    }

                    for (int j = 0; j < savedNames.length; ++j) {
                        String playerName = dis.readUTF();
                        // An empty string was written for a missing name and leaves that slot
                        // null.
                        if (!"".equals(playerName)) {
                            savedNames[j] = playerName;
                        }
                    }

                    for (int j = 0; j < 3; ++j) {
                        highestUnlocked[j] = dis.readInt();
                    }

                    boolean saved = dis.readBoolean();
                    if (saved) {
                        savedState = new int[7];

                        for (int j = 0; j < 7; ++j) {
                            savedState[j] = dis.readInt();
                        }
                    }

                    for (int j = 0; j < 5; ++j) {
                        tutorialsShown[j] = dis.readBoolean();
                    }
                }

                dis.close();
                bais.close();
            }

            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            // A record shorter than expected stops reading; the store is closed all the same.
            try {
                recordStore.closeRecordStore();
            } catch (Exception alsoIgnored) {
            }
        }
    }

    /**
     * Writes the persistent record in the order loadScores reads it, returning false on any
     * failure; a null name is written as an empty string.
     */
    public static final boolean saveScores(int type) {
        String dataKey = "monkeyball";

        try {
            RecordStore recordStore = RecordStore.openRecordStore(dataKey, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (type == 0) {
                dos.writeBoolean(vibrationEnabled);

                for (int j = 0; j < tableNames.length; ++j) {
                    for (int k = 0; k < tableNames[j].length; ++k) {
                        dos.writeUTF(tableNames[j][k]);
                        dos.writeInt(tableScores[j][k]);
                    }
                }

                for (int j = 0; j < savedNames.length; ++j) {
                    if (savedNames[j] == null) {
                        dos.writeUTF("");
                    } else {
                        dos.writeUTF(savedNames[j]);
                    }
                }

                for (int j = 0; j < 3; ++j) {
                    dos.writeInt(highestUnlocked[j]);
                }

                if (savedState != null) {
                    dos.writeBoolean(true);

                    for (int j = 0; j < 7; ++j) {
                        dos.writeInt(savedState[j]);
                    }
                } else {
                    dos.writeBoolean(false);
                }

                for (int j = 0; j < 5; ++j) {
                    dos.writeBoolean(tutorialsShown[j]);
                }
            }

            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // The first save adds the record, which gets id 1; later saves overwrite record type +
            // 1.
            if (recordStore.getNumRecords() <= type) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(type + 1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void deleteStore(String dataKey) {
        try {
            RecordStore.deleteRecordStore(dataKey);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a string table resource: an int count followed by that many UTF strings; asking for
     * the loaded name again does nothing.
     */
    public static final void loadStrings(String fileName) {
        if (stringTableName != null && stringTableName.equals(fileName)) {
            return;
        }

        try {
            InputStream is = instance.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            stringTable = new String[dis.readInt()];

            for (int i = 0; i < stringTable.length; ++i) {
                stringTable[i] = dis.readUTF();
            }

            dis.close();
        } catch (Exception ignored) {
        }

        // The name is recorded even if reading failed, so the same name is not retried.
        stringTableName = fileName;
    }

    /**
     * Ids beyond the table give null.
     */
    public static final String text(int id) {
        return id < stringTable.length ? stringTable[id] : null;
    }

    /**
     * Replaces each "%U" marker in turn with the next argument; an argument with no marker left is
     * ignored.
     */
    public static final String format(int id, String[] args) {
        String text = new String(text(id));
        if (args.length == 1) {
            text = replaceFirst(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; ++i) {
                text = replaceFirst(text, "%U", args[i]);
            }
        }

        return text;
    }

    public static final String replaceFirst(String text, String chunk, String replacement) {
        String replaced;
        int index;
        if ((index = text.indexOf(chunk)) != -1) {
            replaced = text.substring(0, index) + replacement + text.substring(index + chunk.length());
        } else {
            replaced = text;
        }

        return replaced;
    }

    /**
     * Greedy word wrap of text to maxWidth pixels of the given font: each line grows break by
     * break until it would be too wide, "\n" forces a break, and a single word wider than the line
     * is cut. Text must not be empty because nextBreak reads its first character.
     */
    public static final String[] wrapText(String text, int maxWidth, int fontIndex) {
        Vector lines = new Vector();
        int idx = 0;
        int lastIdx = text.length();
        String lastLine = null;
        int nextIdx;

        do {
            nextIdx = idx;
            // Position of the next forced break from the start of this line, -1 when there is
            // none.
            int newline = text.indexOf(10, nextIdx);

            do {
                int prevIdx = nextIdx;
                String prevLine = lastLine;
                // Breaks fall just after a space or around a wide character; a forced newline
                // before that break takes precedence.
                nextIdx = nextBreak(text, nextIdx);
                if (newline > -1 && newline < nextIdx) {
                    nextIdx = newline;
                }

                lastLine = text.substring(idx, nextIdx).trim();
                // With "aa bb cc" where "aa bb" fits but the whole does not, the third break fails
                // and the line ends after "bb".
                if (textWidth(fontIndex, lastLine) > maxWidth) {
                    if (prevIdx == idx) {
                        // A single word wider than the line is cut to fit
                        for (int i = lastLine.length() - 1; i > 0; --i) {
                            String line = lastLine.substring(0, i);
                            if (textWidth(fontIndex, line) <= maxWidth) {
                                nextIdx = prevIdx + i;
                                lastLine = line;
                                break;
                            }
                        }
                        break;
                    }

                    // Falls back to the last break that still fit, so the rejected word starts the
                    // next line.
                    nextIdx = prevIdx;
                    lastLine = prevLine;
                    break;
                }

                // The newline itself is skipped so it does not start the next line.
                if (nextIdx == newline) {
                    ++nextIdx;
                    break;
                }
            } while (nextIdx < lastIdx);

            lines.addElement(lastLine);
            idx = nextIdx;
        } while (nextIdx < lastIdx);

        String[] res = new String[lines.size()];
        lines.copyInto(res);
        return res;
    }

    /**
     * Next candidate break after idx: right after a wide character at idx, before the first wide
     * character inside the word, or just past the next space, or the end of text.
     */
    private static int nextBreak(String text, int idx) {
        if (isWideChar(text.charAt(idx))) {
            return idx + 1;
        }

        int nextIdx;
        // Only advances while the first space found is at position 0, skipping a space that opens
        // the text.
        for (; (nextIdx = text.indexOf(32, idx)) == 0; ++idx) {
        }

        // The break index includes the space itself; wrapText trims it from the line.
        int endIdx = nextIdx;
        if (endIdx == -1) {
            endIdx = text.length();
        } else {
            endIdx++;
        }

        for (int i = idx + 1; i < endIdx; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }

        return endIdx;
    }

    // CJK and full-width characters may break a line anywhere
    private static boolean isWideChar(int ch) {
        return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504;
    }

    /**
     * Property value with surrounding spaces removed, or null when not defined.
     */
    public static final String getAppProperty(String p) {
        String value;
        if ((value = midlet.getAppProperty(p)) != null) {
            return value.trim();
        }

        return null;
    }

    /**
     * Result lies strictly between -mod and mod and may be negative, since the remainder keeps the
     * sign of nextInt.
     */
    public static final int randomSigned(int mod) {
        return random.nextInt() % mod;
    }

    /**
     * Result lies in 0 to mod - 1.
     */
    public static final int randomAbs(int mod) {
        return Math.abs(random.nextInt() % mod);
    }

    /**
     * Reports nothing while a transition is running so input cannot act during it.
     */
    public static final boolean isPressed(int key) {
        return isOverlayActive() ? false : (pressedKeys & key) != 0;
    }

    /**
     * Auto-repeat for held keys: true once when the key goes down, again after 300 ms, then every
     * 150 ms; at 50 ms per tick that is after 6 ticks, then every 3.
     */
    public static final boolean keyRepeats(int mask) {
        if (repeatDelay == 0) {
            boolean pressed;
            if (pressed = isPressed(mask)) {
                if (firstPress) {
                    repeatDelay = 300;
                    firstPress = false;
                } else {
                    repeatDelay = 150;
                }
            }

            return pressed;
        }

        return false;
    }

    /**
     * A match clears every pending press, not only mask, so one press satisfies at most one check
     * per tick; during a transition nothing is consumed.
     */
    public static final boolean consumeKey(int mask) {
        if (isOverlayActive()) {
            return false;
        }

        if ((justPressed & mask) != 0) {
            justPressed = 0;
            return true;
        }

        return false;
    }

    /**
     * Fire is either mask 16 or mask 65536.
     */
    public static final boolean consumeFire() {
        return consumeKey(16) || consumeKey(65536);
    }

    /**
     * Unlike consumeKey this ignores the transition state.
     */
    public static final boolean consumeAny() {
        if (justPressed != 0) {
            justPressed = 0;
            return true;
        }

        return false;
    }

    public static final void clearKey(int mask) {
        pressedKeys &= ~mask;
        justPressed &= ~mask;
    }

    public static final void clearInput() {
        pressedKeys = 0;
        justPressed = 0;
        repeatDelay = 0;
        firstPress = false;
    }

    /**
     * Runs on the platform event thread; synchronized with keyReleased, and only sets bits the
     * game thread reads next tick.
     */
    public final synchronized void keyPressed(int code) {
        try {
            int mask = this.keyToMask(code);
            pressedKeys |= mask;
            justPressed |= mask;
            lastKeyCode = code;
            lastKeyMask = mask;
            firstPress = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the held bit is cleared, so a tap released before the next tick still appears in
     * justPressed.
     */
    public final synchronized void keyReleased(int code) {
        try {
            int mask = this.keyToMask(code);
            pressedKeys &= ~mask;
            repeatDelay = 0;
            firstPress = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * serviceRepaints waits until paint has run, so on the game thread a tick never overlaps the
     * painting of its own frame.
     */
    public static final void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Opens the pause notice (screen 4) unless it is already showing, saving the current screen in
     * returnState.
     */
    private void handlePauseToggle() {
        pauseRequested = false;
        if (this.demoActive) {
            return;
        }

        clearInput();
        if (screenState != 4) {
            this.dispatchCommand(1);
            // Without strings the notice text cannot be drawn, so the screen stays as it was.
            if (stringTable != null) {
                returnState = screenState;
                screenState = 4;
            }
        }
    }

    public final void stopRunning() {
        running = false;
    }

    /**
     * With scaleKey[0] as '2' (char value 50) a size becomes half: 30 gives 15, 7 gives 3.
     */
    public static final int scaledSize(int size) {
        return scaleKey[0] == 'd' ? size : scaleKey[0] * size / 100;
    }

    /**
     * Inverse of scaledSize: 15 becomes 100 * 15 / 50 = 30.
     */
    public static final int unscaledSize(int size) {
        return scaleKey[0] == 'd' ? size : 100 * size / scaleKey[0];
    }

    /**
     * Drops 4 fraction bits from each factor before multiplying so the product keeps 8 fraction
     * bits: 256 * 256 (1.0 times 1.0) gives 16 * 16 = 256.
     */
    public static final int fixMulSmall(int left, int right) {
        return (left >> 4) * (right >> 4);
    }

    /**
     * Fixed-point product with 8 fraction bits, computed on magnitudes split into whole (>> 8) and
     * fraction (& 255) parts so intermediate products stay smaller than a direct multiply.
     */
    public static final int fixMul(int left, int right) {
        if (left != 0 && right != 0) {
            int negLeft = 0;
            int negRight = 0;
            if (left < 0) {
                negLeft = 1;
                left = -left;
            }

            if (right < 0) {
                negRight = 1;
                right = -right;
            }

            // Example: 384 (1.5) times 512 (2.0): whole parts give (1 * 2) << 8 = 512, fraction
            // times whole gives 128 * 2 = 256, the others 0, so 768, which is 3.0.
            int result = ((left >> 8) * (right >> 8) << 8) + (left & 255) * (right >> 8) + (left >> 8) * (right & 255)
                    + ((left & 255) * (right & 255) >> 8);
            if ((negLeft ^ negRight) == 1) {
                result = -result;
            }

            return result;
        }

        return 0;
    }

    /**
     * Same split multiply on longs for values whose products would overflow int.
     */
    public static final long fixMulLong(long left, long right) {
        if (left != 0L && right != 0L) {
            int negLeft = 0;
            int negRight = 0;
            if (left < 0L) {
                negLeft = 1;
                left = -left;
            }

            if (right < 0L) {
                negRight = 1;
                right = -right;
            }

            long result = ((left >> 8) * (right >> 8) << 8) + (left & 255L) * (right >> 8) + (left >> 8) * (right & 255L)
                    + ((left & 255L) * (right & 255L) >> 8);
            if ((negLeft ^ negRight) == 1) {
                result = -result;
            }

            return result;
        }

        return 0L;
    }

    /**
     * Fixed-point quotient (left << 8) / right, so 768 / 512 gives 384 (1.5); when right >> 8 is 0
     * (right in 0..255) left is returned unchanged.
     */
    public static final int fixDiv(int left, int right) {
        int result;
        if (right >> 8 == 0) {
            result = left;
        } else {
            result = (left << 8) / right;
        }

        return result;
    }

    /**
     * Long version of fixDiv that returns left only for an exact zero divisor.
     */
    public static final long fixDivLong(long left, long right) {
        long result;
        if (right == 0L) {
            result = left;
        } else {
            result = (left << 8) / right;
        }

        return result;
    }

    /**
     * Fixed-point division that shifts left up to bit 30 and strips trailing zero bits from right
     * before dividing to keep precision, then shifts the quotient back; a zero divisor saturates
     * to plus or minus 2147483647.
     */
    public static final long fixDivSafe(long left, long right) {
        if (left == 0L) {
            return 0L;
        }
        if (right == 0L) {
            return left < 0L ? -2147483647L : 2147483647L;
        }

        long negLeft = 0L;
        long negRight = 0L;
        if (left < 0L) {
            negLeft = 1L;
            left = -left;
        }

        if (right < 0L) {
            negRight = 1L;
            right = -right;
        }

        long leftShift = 0L;
        long rightShift = 0L;
        // Example 512 / 256: left needs 21 shifts to reach bit 30 and right has 8 trailing zeros,
        // so diff is 8 - 29 = -21 and (512 << 21) / 1 >> 21 = 512, which is 2.0.
        for (; (left & 1 << (int) (30L - leftShift)) == 0L; leftShift++) {
        }

        for (; (right & 1 << (int) rightShift) == 0L; rightShift++) {
        }

        long diff = 8L - (leftShift + rightShift);
        long quotient = (left << (int) leftShift) / (right >> (int) rightShift);
        long result;
        if (diff > 0L) {
            result = quotient << (int) diff;
        } else {
            result = quotient >> (int) -diff;
        }

        if ((negLeft ^ negRight) == 1L) {
            result = -result;
        }

        return result;
    }

    /**
     * Limits value to the range -max to max, keeping its sign.
     */
    public static final int clampAbs(int value, int max) {
        if (value < 0) {
            return Math.max(value, -max);
        }
        if (value > 0) {
            return Math.min(value, max);
        }
        return value;
    }

    /**
     * Maps any value into 0 to mod - 1: -30 with mod 360 gives 330.
     */
    public static final int wrapMod(int value, int mod) {
        while (value < 0) {
            value += mod;
        }

        return value % mod;
    }

    /**
     * Fixed-point square root by eight Newton steps from (value + 1.0) / 2: for 1024 (4.0) the
     * guesses run 640, 524, 512 and stay at 512 (2.0).
     */
    public static final int sqrtFix(int value) {
        int x = value + 256 >> 1;

        for (int i = 0; i < 8; ++i) {
            x = x + fixDiv(value, x) >> 1;
        }

        return x;
    }

    /**
     * Long version with sixteen steps for the larger squared lengths of segmentDistSq and normalize.
     */
    public static final long sqrtLong(long value) {
        long x = value + 256L >> 1;

        for (int i = 0; i < 16; ++i) {
            x = x + fixDivLong(value, x) >> 1;
        }

        return x;
    }

    /**
     * Squared distance in fixed point; the sum is formed in int before widening to long.
     */
    public static final long distSq(int x1, int y1, int x2, int y2) {
        return fixMul(x2 - x1, x2 - x1) + fixMul(y2 - y1, y2 - y1);
    }

    public static final int distance(int x1, int y1, int x2, int y2) {
        return (int) sqrtLong(distSq(x1, y1, x2, y2));
    }

    /**
     * Turns the angleTo convention around: 0 gives 90, 90 gives 0, 180 gives 270 and 270 gives
     * 180.
     */
    public static final int angleDeg(int x1, int y1, int x2, int y2) {
        return (450 - angleTo(x1, y1, x2, y2)) % 360;
    }

    /**
     * Builds sin for every degree, scaled by 256, from a difference equation for one quarter turn,
     * then mirrors that quarter into the rest.
     */
    public static final void initSinTable() {
        halfCount = angleCount >> 1;
        quarterCount = halfCount >> 1;
        sinTable = new int[angleCount];
        // For 360 steps this is 57, about one radian in degrees, which sets the recurrence's
        // turning rate; the starting scaledCos of 256 * 57 makes the peak about 256.
        int stepsPerRadian = angleCount * 10000 / 2 / 31415;
        int scaledCos = 256 * stepsPerRadian;
        int scaledSin = 0;

        // Each step takes value = scaledSin / 57, lowers scaledCos by value and adds scaledCos /
        // 57 to scaledSin, so scaledSin bends back like a sine.
        for (int step = 0; step <= quarterCount; ++step) {
            int value = scaledSin / stepsPerRadian;
            sinTable[step] = value;
            scaledCos -= value;
            scaledSin += scaledCos / stepsPerRadian;
        }

        // Second quarter mirrors the first: sin(90 + s) equals sin(90 - s).
        for (int step = 1; step <= quarterCount; ++step) {
            sinTable[step + quarterCount] = sinTable[quarterCount - step];
        }

        // Second half negates the first: sin(180 + s) is -sin(s); entry 180 is never written and
        // stays 0.
        for (int step = 1; step < halfCount; ++step) {
            sinTable[step + halfCount] = -sinTable[step];
        }
    }

    public static final int sinDeg(int angle) {
        while (angle < 0) {
            angle += 360;
        }

        return sinTable[angle % 360];
    }

    /**
     * cos(a) is read as sin(a + 90); negative angles are wrapped first.
     */
    public static final int cosDeg(int angle) {
        while (angle < 0) {
            angle += 360;
        }

        return sinTable[(angle + quarterCount) % 360];
    }

    /**
     * Coarse direction of (x1, y1) seen from (x2, y2) in whole degrees: exact on the axes,
     * otherwise a quadrant offset plus an angleTable entry.
     */
    public static final int angleTo(int x1, int y1, int x2, int y2) {
        boolean positiveX = true;
        boolean positiveY = true;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dy < 0) {
            positiveY = false;
        }

        if (dx < 0) {
            positiveX = false;
        }

        // Vertical and horizontal cases return early, which also keeps the bucket code below from
        // dividing by zero.
        if (dx == 0) {
            return dy >= 0 ? 0 : 180;
        }

        if (dy == 0) {
            return dx >= 0 ? 270 : 90;
        }

        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int sum = absX + absY;
        // Tenths of the total: dx = -3, dy = 1 gives ix = 7 and iy = 2; with both nonzero each
        // lies in 0 to 9, within the table.
        int ix = absX * 10 / sum;
        int iy = absY * 10 / sum;
        if (!positiveX && positiveY) {
            return angleTable[ix * 10 + iy];
        }
        if (!positiveX && !positiveY) {
            return 90 + angleTable[iy * 10 + ix];
        }
        if (positiveX && !positiveY) {
            return 180 + angleTable[ix * 10 + iy];
        }
        if (positiveX && positiveY) {
            return 270 + angleTable[iy * 10 + ix];
        }
        return -1;
    }

    /**
     * Brings any angle into 0 to 359: -30 gives 330, 725 gives 5.
     */
    public static final int normAngle(int angleDeg) {
        if (angleDeg < 0) {
            while (angleDeg < 0) {
                angleDeg += 360;
            }
            return angleDeg;
        }
        if (angleDeg > 359) {
            return angleDeg % 360;
        }
        return angleDeg;
    }

    public static final int indexOfByte(int value, byte[] table) {
        for (int i = 0; i < table.length; ++i) {
            if (value == table[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Searches (key, value) pairs for type and returns its value, or -1 when absent; only even
     * positions are compared.
     */
    public static final int lookupInt(int[] table, int type) {
        if (table.length == 0) {
            return -1;
        }

        for (int i = 0; i < table.length; i += 2) {
            if (type == table[i]) {
                return table[i + 1];
            }
        }

        return -1;
    }

    public static final int lookupByte(byte[] table, int type) {
        for (int i = 0; i < table.length; i += 2) {
            if (type == table[i]) {
                return table[i + 1];
            }
        }

        return -1;
    }

    public static final int lookupChar(char[] table, int type) {
        for (int i = 0; i < table.length; i += 2) {
            if (type == table[i]) {
                return table[i + 1];
            }
        }

        return -1;
    }

    /**
     * Shows the loading screen at once, before blocking work, after the same dispatchCommand(1, 0)
     * call made when music is switched off.
     */
    public static final void beginLoading() {
        dispatchCommand(1, 0);
        loadingScreen = true;
        repaintNow();
    }

    public static final void endLoading() {
        loadingScreen = false;
    }

    /**
     * Compares the squared distance against maxDist squared in the same fixed-point scale,
     * avoiding a square root.
     */
    public static final boolean segmentNear(int x1, int y1, int x2, int y2, int px, int py, int maxDist) {
        return segmentDistSq(x1, y1, x2, y2, px, py) < fixMul(maxDist, maxDist);
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping.
     */
    public static final boolean rectOverlap(int minX1, int minY1, int w1, int h1, int minX2, int minY2, int w2, int h2) {
        return minY2 + h2 >= minY1 && minY2 <= minY1 + h1 && minX2 + w2 >= minX1 && minX2 <= minX1 + w1;
    }

    /**
     * Inclusive on all four edges, so a rectangle covers w + 1 by h + 1 points.
     */
    public static final boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    // Squared distance from (px, py) to the segment (x1, y1)-(x2, y2); the nearest point is kept in hitX/hitY
    public static final int segmentDistSq(int x1, int y1, int x2, int y2, int px, int py) {
        long toPointX = px - x1;
        long toPointY = py - y1;
        long dirX = x2 - x1;
        long dirY = y2 - y1;
        // A zero-length segment gives length 0, fixDivLong then returns the zero direction
        // unchanged, t becomes 0 and the start point is used.
        long length = (int) sqrtLong(fixMulLong(dirX, dirX) + fixMulLong(dirY, dirY));
        long unitX = fixDivLong(dirX, length);
        long unitY = fixDivLong(dirY, length);
        long t;
        long tx;
        long ty;
        long dd;
        // t is the projection of the point onto the unit direction: at or below 0 the start is
        // nearest, at or beyond the length the end, otherwise the projected point.
        if ((t = fixMulLong(toPointX, unitX) + fixMulLong(toPointY, unitY)) <= 0L) {
            tx = x1;
            ty = y1;
            long dx = px - tx;
            long dy = py - ty;
            dd = fixMulLong(dx, dx) + fixMulLong(dy, dy);
        } else if (t >= length) {
            tx = x2;
            ty = y2;
            long dx = px - tx;
            long dy = py - ty;
            dd = fixMulLong(dx, dx) + fixMulLong(dy, dy);
        } else {
            long offsetX = fixMulLong(unitX, t);
            long offsetY = fixMulLong(unitY, t);
            tx = x1 + offsetX;
            ty = y1 + offsetY;
            long dx = px - tx;
            long dy = py - ty;
            dd = fixMulLong(dx, dx) + fixMulLong(dy, dy);
        }

        hitX = (int) tx;
        hitY = (int) ty;
        hitDistSq = (int) dd;
        return (int) dd;
    }

    public static final int fixToInt(int v) {
        return v >> 8;
    }

    public static final int intToFix(int v) {
        return v << 8;
    }

    /**
     * Squared length of p in fixed point, as a long so large vectors do not overflow.
     */
    public static final long lenSq(IntPoint p) {
        return fixMulLong(p.x, p.x) + fixMulLong(p.y, p.y);
    }

    /**
     * Scales p in place to length 1.0 (256); a zero vector stays zero because fixDivSafe returns 0
     * for a zero numerator.
     */
    public static final IntPoint normalize(IntPoint p) {
        long len = (int) sqrtLong(lenSq(p));
        p.x = (int) fixDivSafe(p.x, len);
        p.y = (int) fixDivSafe(p.y, len);
        return p;
    }

    /**
     * Returns a new vector; p is not changed.
     */
    public static final IntPoint scaleVec(IntPoint p, int a) {
        IntPoint r = new IntPoint();
        r.x = fixMul(p.x, a);
        r.y = fixMul(p.y, a);
        return r;
    }

    /**
     * Product with 4 fraction bits dropped from each factor, like fixMulSmall, on longs.
     */
    public static final long mulShift(long a, long b) {
        return (a >> 4) * (b >> 4);
    }

    public static final long lenSqFix(IntPoint p) {
        return mulShift(p.x, p.x) + mulShift(p.y, p.y);
    }

    public static final IntPoint addVec(IntPoint a, IntPoint b) {
        IntPoint r = new IntPoint();
        r.x = a.x + b.x;
        r.y = a.y + b.y;
        return r;
    }

    /**
     * Fixed-point dot product.
     */
    public static final int dot(IntPoint a, IntPoint b) {
        return fixMul(a.x, b.x) + fixMul(a.y, b.y);
    }

    public static final IntPoint subVec(IntPoint a, IntPoint b) {
        IntPoint r = new IntPoint();
        r.x = a.x - b.x;
        r.y = a.y - b.y;
        return r;
    }

    // Replaces the PLTE chunk of a PNG with the given chunk bytes
    public static final byte[] replacePalette(byte[] pngData, byte[] paletteData) {
        // Position of the chunk type found below; if no type is found the default position is
        // used.
        int typePos = 37;

        for (int i = 0; i < pngData.length - 4; ++i) {
            if (pngData[i] == 80 && pngData[i + 1] == 76 && pngData[i + 2] == 84 && pngData[i + 3] == 69) {
                typePos = i;
                break;
            }
        }

        int chunkPos = typePos - 4;
        // Chunk data length is the big-endian int just before the type.
        int n = (pngData[chunkPos] & 255) << 24 | (pngData[chunkPos + 1] & 255) << 16 | (pngData[chunkPos + 2] & 255) << 8 | pngData[chunkPos + 3] & 255;
        // A whole PNG chunk is its 4-byte length, 4-byte type, the data and a 4-byte CRC, so 12
        // bytes are added.
        n += 12;
        byte[] returnData = new byte[pngData.length - n + paletteData.length];
        System.arraycopy(pngData, 0, returnData, 0, chunkPos);
        // paletteData must be a complete chunk with its own length, type and CRC, because it is
        // spliced in as it stands.
        System.arraycopy(paletteData, 0, returnData, chunkPos, paletteData.length);
        System.arraycopy(pngData, chunkPos + n, returnData, chunkPos + paletteData.length, pngData.length - (chunkPos + n));
        return returnData;
    }

    /**
     * Left-pads with '0' to len characters: "5" becomes "05"; longer strings are returned
     * unchanged.
     */
    public static final String padLeft(String src, int len) {
        if (src.length() < len) {
            int add = len - src.length();

            for (int i = 0; i < add; ++i) {
                src = "0" + src;
            }
        }

        return src;
    }

    /**
     * Formats milliseconds as minutes:seconds, with hundredths added when includeMs: 83450 gives
     * "1:23:45".
     */
    public static final String formatTime(int time, boolean includeMs) {
        int ms = time % 1000 / 10;
        int totalSeconds = time / 1000;
        int minutes = totalSeconds / 60;
        String result = minutes + ":" + padLeft("" + (totalSeconds - 60 * minutes), 2);
        if (includeMs) {
            result = result + ":" + padLeft("" + ms, 2);
        }

        return result;
    }

    public static final int[] toIntArray(Vector vec) {
        int[] array = new int[vec.size()];

        for (int i = 0; i < array.length; ++i) {
            array[i] = ((Integer) vec.elementAt(i)).intValue();
        }

        return array;
    }

    /**
     * Starts a closing transition that ends by calling onTransitionEnd with targetState.
     */
    public static final void setOverlay(boolean immediate, int targetState) {
        setOverlayEx(immediate, targetState, false);
    }

    /**
     * With immediate, only sets the white cover and target with no timer; otherwise starts a
     * closing transition from frame 0.
     */
    public static final void setOverlayEx(boolean immediate, int targetState, boolean skipTransition) {
        if (immediate) {
            overlayState = 3;
            overlayTarget = targetState;
            return;
        }

        setColor(128, 128, -1, null);
        overlayTimer = 0;
        overlayState = 2;
        // In multi-player games at difficulty 3, level events 10 and 11 are redirected to target
        // 7, the results table, when the level reports no next spawn; skipTransition bypasses
        // this.
        if (!skipTransition && GameScreen.mode == 3 && nameCount > 1 && (targetState == 10 || targetState == 11) && !instance.levelScreen.hasLaterPlayer()) {
            overlayTarget = 7;
            return;
        }

        overlayTarget = targetState;
    }

    /**
     * Starts an opening transition, or with immediate removes any transition at once.
     */
    public static final void hideOverlay(boolean immediate, int targetState) {
        if (immediate) {
            overlayState = 0;
        } else {
            setColor(128, 128, -1, null);
            overlayTimer = 0;
            overlayState = 1;
        }

        overlayTarget = targetState;
    }

    /**
     * Advances the transition by two frames per tick, so one lasts about 9 ticks; a finished
     * closing transition starts the opening one and then calls onTransitionEnd with the saved target.
     */
    public static final void updateOverlay() {
        for (int i = 0; i < 2; ++i) {
            if (overlayState == 1 || overlayState == 2) {
                if (overlayTimer > 15) {
                    clearInput();
                    if (overlayState == 1) {
                        overlayState = 0;
                        return;
                    }

                    // The opening transition is started before the callback so a callback that
                    // starts its own transition replaces it.
                    if (overlayState == 2) {
                        overlayState = 3;
                        int prevTarget = overlayTarget;
                        hideOverlay(false, -1);
                        instance.onTransitionEnd(3, prevTarget);
                    }

                    return;
                }

                ++overlayTimer;
            }
        }
    }

    /**
     * Any nonzero state counts, including the white cover, so input helpers block during all of
     * them.
     */
    public static final boolean isOverlayActive() {
        return overlayState != 0;
    }

    /**
     * State 3 covers the whole screen in white; states 1 and 2 draw the moving bars.
     */
    public final void paintOverlay(Graphics g) {
        if (overlayState == 3) {
            fillScreen(g, 16777215);
            return;
        }

        if (overlayState == 1 || overlayState == 2) {
            paintBars(g);
        }
    }

    /**
     * Callback run when a closing transition completes; states 10 and above belong to the level
     * and go to GameScreen.handleTransition.
     */
    public final void onTransitionEnd(int submenuState, int state) {
        if (state >= 10) {
            this.levelScreen.handleTransition(submenuState, state);
            return;
        }

        switch (state) {
            // Target 0 reloads strings and fonts for the chosen language and reopens the first
            // menu with the new texts.
            case 0:
                loadingLanguage = true;
                this.loadLanguage(this.languageFiles[selectedLanguage]);
                this.openTitleMenu();
                endLoading();
                loadingLanguage = false;
                return;
            case 1:
            case 2: {
                boolean skipIntro = false;
                if (state == 2) {
                    skipIntro = true;
                } else {
                    // Target 1 shows the next logo: the first call runs init stage 1 and enters
                    // screen 5, later calls load brand1.png, brand2.png and so on until one is
                    // missing.
                    try {
                        this.init(1);
                        if (screenState != 5) {
                            this.brandIndex = 0;
                            clearInput();
                            screenState = 5;
                        }

                        this.introImage = null;
                        byte[] data;
                        // A missing or unreadable image ends the intro and goes to the title.
                        if ((data = loadResourceByName("brand" + this.brandIndex + ".png")) != null) {
                            this.introImage = new PixelSprite(data);
                        }

                        if (this.introImage == null) {
                            skipIntro = true;
                        }

                        this.brandIndex++;
                        this.introStartTime = System.currentTimeMillis();
                        hideOverlay(false, -1);
                    } catch (Exception e) {
                        skipIntro = true;
                    }
                }

                if (skipIntro) {
                    this.clearIntro();
                    this.startTitle();
                    return;
                }
                break;
            }
            // Saves first so settings changed during setup persist before the level is built.
            case 3:
                saveScores(0);
                this.startLevelScreen(this.playMode, slotCharacters, this.levelChoice);
                return;
            case 4:
                this.showConfirm(3, 0);
                return;
            case 5:
                this.levelScreen.finishRun(false);
                screenState = 100;
                return;
            case 6:
                this.clearImages();
                selectMenu(0, true);
                return;
            case 7:
                showDialog(12);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the bytes of a resource id, cached by id: the high 16 bits name the pack and the low
     * 16 bits the entry, so pack 1 entry 5 is (1 << 16) | 5; pack 0 reads "<entry>.res" without
     * its first 4 bytes.
     */
    public static final byte[] loadResource(int id) {
        if (id == -1) {
            return null;
        }

        if (resourceCache == null) {
            resourceCache = new Hashtable();
        }

        byte[] data;
        if ((data = (byte[]) resourceCache.get(new Integer(id))) != null) {
            return data;
        }

        // Entry position within its pack, used to index packOffsets and packSizes.
        int index = id & 65535;
        int pack = id >> 16 & 65535;
        data = null;

        try {
            if (pack == 0) {
                data = readResource(index + ".res", true);
            } else {
                if (packIndex != pack) {
                    openPack(pack);
                }

                int offset = packOffsets[index];
                int size = packSizes[index];
                // Reading is forward-only: an entry at or after the current position is reached by
                // skipping, an earlier one by reopening the pack from its start.
                if (packStream != null && packPos <= offset) {
                    if (packPos <= offset) {
                        packStream.skip(offset - packPos);
                    }
                } else {
                    packStream.close();
                    packStream = null;
                    packStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + pack + ".pak"));
                    packStream.skipBytes(offset);
                }

                data = new byte[size];
                packStream.readFully(data);
                packPos = offset + size;
            }

            // Only a read that reached this line is cached.
            resourceCache.put(new Integer(id), data);
        } catch (Exception ignored) {
        }

        return data;
    }

    public static final byte[] loadResourceByName(String fileName) {
        return readResource(fileName, false);
    }

    /**
     * Reads a resource file completely, dropping the first 4 bytes when isCompressed; returns null
     * on any failure, including a missing file.
     */
    public static final byte[] readResource(String fileName, boolean isCompressed) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = midlet.getClass().getResourceAsStream("/" + fileName);
            if (isCompressed) {
                is.skip(4L);
            }

            int readByte;
            while ((readByte = is.read()) != -1) {
                baos.write(readByte);
            }

            is.close();
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static final void closePack() {
        packIndex = -1;
        packOffsets = null;
        packSizes = null;

        try {
            if (packStream != null) {
                packStream.close();
                packStream = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a pack and reads its header: a short entry count, then 12 bytes per entry of which the
     * first int is skipped and the next two are offset and size.
     */
    private static void openPack(int id) {
        if (packIndex != -1) {
            closePack();
        }

        packIndex = id;
        packStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + id + ".pak"));

        try {
            short n = packStream.readShort();
            packOffsets = new int[n];
            packSizes = new int[n];

            for (int i = 0; i < n; ++i) {
                packStream.readInt();
                packOffsets[i] = packStream.readInt();
                packSizes[i] = packStream.readInt();
            }

            // After the header the stream sits at 2 + 12 * count bytes, matching offsets counted
            // from the file start.
            packPos = n * 12 + 2;
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads every entry of pack 1 into the cache right after the header, in index order and back
     * to back, so it relies on entries lying contiguously in that order.
     */
    public static final void preloadPack() {
        closePack();
        if (resourceCache == null) {
            resourceCache = new Hashtable();
        }

        for (int i = 1; i < 2; ++i) {
            if (packIndex != i) {
                openPack(i);
            }

            // Each entry is cached under its full id, pack number in the high 16 bits.
            for (int j = 0; j < packSizes.length; ++j) {
                try {
                    byte[] data = new byte[packSizes[j]];
                    packStream.readFully(data);
                    resourceCache.put(new Integer(j | i << 16), data);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static final void unloadResource(int id) {
        resourceCache.remove(new Integer(id));
    }

    /**
     * Defines or replaces menu index: the parallel arrays grow to index + 1 keeping old entries,
     * and a menu defined for the first time gets no back target and no fire target.
     */
    public static final void setMenu(int index, String title, String[] items, int[] ids, int style, int kind, int flags) {
        if (menuItems == null || menuItems.length < index + 1) {
            boolean grow = menuItems != null;
            int len = index + 1;
            String[] oldTitles = null;
            String[][] oldItems = null;
            int[] oldStyles = null;
            int[] oldBackTarget = null;
            int[] oldBackState = null;
            int[] oldFlags = null;
            int[] oldKinds = null;
            int[][] oldExtra = null;
            int[] oldScroll = null;
            boolean[] oldVisited = null;
            if (grow) {
                oldTitles = menuTitles;
                oldItems = menuItems;
                oldStyles = menuStyles;
                oldBackTarget = menuBackTarget;
                oldBackState = menuFireTarget;
                oldFlags = menuFlags;
                oldKinds = menuKinds;
                oldExtra = menuExtra;
                oldScroll = menuScroll;
                oldVisited = menuFireEnabled;
            }

            menuTitles = new String[len];
            menuItems = new String[len][];
            menuStyles = new int[len];
            menuBackTarget = new int[len];
            menuFireTarget = new int[len];
            menuFlags = new int[len];
            menuKinds = new int[len];
            menuExtra = new int[len][];
            menuScroll = new int[len];
            menuFireEnabled = new boolean[len];
            if (grow) {
                System.arraycopy(oldTitles, 0, menuTitles, 0, oldTitles.length);
                System.arraycopy(oldItems, 0, menuItems, 0, oldItems.length);
                System.arraycopy(oldStyles, 0, menuStyles, 0, oldStyles.length);
                System.arraycopy(oldBackTarget, 0, menuBackTarget, 0, oldBackTarget.length);
                System.arraycopy(oldBackState, 0, menuFireTarget, 0, oldBackState.length);
                System.arraycopy(oldFlags, 0, menuFlags, 0, oldFlags.length);
                System.arraycopy(oldKinds, 0, menuKinds, 0, oldKinds.length);
                System.arraycopy(oldExtra, 0, menuExtra, 0, oldExtra.length);
                System.arraycopy(oldScroll, 0, menuScroll, 0, oldScroll.length);
                System.arraycopy(oldVisited, 0, menuFireEnabled, 0, oldVisited.length);
            }
        }

        // Rebuilding an existing menu keeps its back links and selection.
        if (menuItems[index] == null) {
            menuBackTarget[index] = -1;
            menuFireTarget[index] = -1;
        }

        menuTitles[index] = title;
        menuItems[index] = items;
        menuStyles[index] = style;
        menuFlags[index] = flags;
        menuKinds[index] = kind;
        menuExtra[index] = ids;
    }

    public static final void selectMenu(int index, boolean resetScroll) {
        selectMenuAt(index, resetScroll ? 0 : menuScroll[index]);
    }

    public static final void selectMenuEx(int index, boolean resetScroll, boolean isForwardNav) {
        activateMenu(index, resetScroll ? 0 : menuScroll[index], isForwardNav);
    }

    public static final void selectMenuAt(int index, int selectedItem) {
        activateMenu(index, selectedItem, true);
    }

    /**
     * Shows menu index with selectedItem chosen, setting up the wheel or list window and switching
     * to screen 10.
     */
    public static final void activateMenu(int index, int selectedItem, boolean isForwardNav) {
        // Only forward moves into style-1 menus record where they came from, so going back never
        // overwrites a back link.
        if (isForwardNav && menuStyles[index] == 1) {
            menuBackTarget[index] = menuIndex;
        }

        menuIndex = index;
        menuScroll[menuIndex] = selectedItem;
        visibleRows = Math.min(menuItems[menuIndex].length, maxRows);
        wobble = 0;
        updateScroll();
        // Wheel setup: the selected item starts at 90 degrees (23040 is 90 << 8) and each next
        // item sits 360 / count degrees further round; with 4 items the step is 23040, 90 degrees.
        if (menuKinds[menuIndex] == 1) {
            int count = menuItems[menuIndex].length;
            spinStep = 92160 / count;
            spinAngles = new int[count];
            int angle = 23040;
            int i = menuScroll[menuIndex];

            do {
                spinAngles[i] = angle;
                angle -= spinStep;
                ++i;
                if (i > count - 1) {
                    i = 0;
                }
            } while (i != menuScroll[menuIndex]);

            panelW = 0;

            // The radius grows from 0 to the entry of wheelRadii for this count; 4 items target
            // radius 23 and grow by (23 - 0) >> 2 = 5 per tick.
            for (int j = 0; j < wheelRadii.length; j += 2) {
                if (count <= wheelRadii[j]) {
                    panelTargetW = wheelRadii[j + 1];
                    break;
                }
            }

            panelStepW = panelTargetW - panelW >> 2;
            animPhase = 0;
        }

        // Menu 10 is reselected on every left or right in handleSideKeys, so its input is kept
        // to let a held key keep repeating.
        if (index != 10) {
            clearInput();
        }

        screenState = 10;
    }

    /**
     * Wraps msg into a text panel of width 128 - 2 * margin, wrapping 10 pixels narrower to leave
     * padding.
     */
    public static final void showMessage(String title, String msg, int margin, int prevMenu, int fireMenu) {
        showTextMenu(title, null, wrapText(msg, 128 - (margin << 1) - 10, 0), null, margin, prevMenu, fireMenu);
    }

    /**
     * Fills menu 14 as a style-2 text panel with up to three columns and starts its frame growing
     * from 12 by 12; items must not be null.
     */
    public static final void showTextMenu(String title, String[] leftTexts, String[] items, String[] rightTexts, int margin, int prevMenu, int fireMenu) {
        int count = items != null ? items.length : leftTexts.length;
        int rows = Math.min(maxRows, count);
        panelLeftTexts = leftTexts;
        panelRightTexts = rightTexts;
        visibleRows = Math.min(items.length, maxRows);
        setMenu(14, title, items, null, 2, 2, 15);
        selectMenu(14, true);
        menuBackTarget[menuIndex] = prevMenu;
        menuFireTarget[menuIndex] = fireMenu;
        menuFireEnabled[menuIndex] = false;
        updateScroll();
        panelW = 12;
        panelH = 12;
        panelTargetW = 128 - (margin << 1);
        panelStepW = panelTargetW - panelW >> 2;
        // Height of 3 rows of 10-pixel lines is 6 + 30 + 6 = 42; scrolling panels replace the 6
        // pixels of padding with room for two arrow icons.
        panelTargetH = 6 + rows * fontLineH[0] + (rows - 1) * 3;
        if (count > maxRows) {
            panelTargetH -= 6;
            panelTargetH += 8 + 2 * buttonIcons[0].height;
        }

        panelStepH = panelTargetH - panelH >> 2;
        animPhase = 0;
        screenState = 10;
    }

    /**
     * Per-tick menu logic: arrow pulse, marquee of long level names, panel animation, left/right
     * hooks, navigation, then fire or back.
     */
    public static final void updateMenu() {
        // Produces 1, 1, 0, 0, 1, 1 and so on, each value held for two ticks.
        wobble += wobbleDir;
        if (wobble < 0) {
            wobble = 0;
            wobbleDir = 1;
        } else if (wobble > 1) {
            wobble = 1;
            wobbleDir = -1;
        }

        // The selected over-wide label scrolls one character every 5 ticks and pauses 10 ticks at
        // both ends; a 20-character label showing 13 scrolls to offset 7.
        if (menuIndex == 10) {
            int visibleChars = menuExtra[menuIndex][menuScroll[menuIndex]];
            if (menuIndex == 10 && visibleChars != -1 && --labelScrollTimer <= 0) {
                int maxOffset = menuItems[menuIndex][menuScroll[menuIndex]].length() - visibleChars;
                ++labelScrollOffset;
                if (labelScrollOffset > maxOffset) {
                    labelScrollOffset = 0;
                    labelScrollTimer = 10;
                } else if (labelScrollOffset == maxOffset) {
                    labelScrollTimer = 10;
                } else {
                    labelScrollTimer = 5;
                }
            }
        }

        // Panels and wheels grow by their step until the target, show one frame 4 pixels oversize,
        // then settle; wheel menus wait only for the width.
        if (menuStyles[menuIndex] == 2 || menuKinds[menuIndex] == 1) {
            if (animPhase == 0) {
                panelW = Math.min(panelTargetW + 4, panelW + panelStepW);
                panelH = Math.min(panelTargetH + 4, panelH + panelStepH);
                if (panelW >= panelTargetW && (panelH >= panelTargetH || menuKinds[menuIndex] == 1)) {
                    panelW = panelTargetW + 4;
                    panelH = panelTargetH + 4;
                    animPhase = 1;
                }
            } else if (animPhase == 1) {
                panelW = panelTargetW;
                panelH = panelTargetH;
                animPhase = 2;
            }
        }

        // Runs before navigation so score tables and difficulty switch on the same left and right
        // presses.
        if ((menuFlags[menuIndex] & 2) != 0) {
            instance.handleSideKeys(menuIndex);
        }

        if ((menuFlags[menuIndex] & 1) != 0) {
            // Rotation is only accepted once the wheel has settled; spinVel is set to the step so
            // drawing starts at the old position and eases to the new.
            if (menuKinds[menuIndex] == 1) {
                if (Math.abs(spinVel) <= 256) {
                    spinVel = 0;
                } else if (spinVel != 0) {
                    spinVel >>= 1;
                }

                // spinVel then halves each tick: 23040, 11520, down to 360, 180, then 0, about 8
                // ticks.
                if (keyRepeats(4)) {
                    if (animPhase == 2) {
                        if (--menuScroll[menuIndex] < 0) {
                            menuScroll[menuIndex] = menuItems[menuIndex].length - 1;
                        }

                        int length = menuItems[menuIndex].length;
                        for (int i = 0; i < length; ++i) {
                            spinAngles[i] -= spinStep;
                        }

                        spinVel = spinStep;
                    }
                } else if (keyRepeats(8) && animPhase == 2) {
                    int length = menuItems[menuIndex].length;
                    if (++menuScroll[menuIndex] >= length) {
                        menuScroll[menuIndex] = 0;
                    }

                    length = menuItems[menuIndex].length;
                    for (int i = 0; i < length; ++i) {
                        spinAngles[i] += spinStep;
                    }

                    spinVel = -spinStep;
                }
            } else if (menuKinds[menuIndex] == 2) {
                // Up and down move the selection; plain lists wrap around, while text panels stop
                // at the first row and at the last full page.
                boolean moved = false;
                if (keyRepeats(1)) {
                    if (--menuScroll[menuIndex] < 0) {
                        if (menuStyles[menuIndex] == 2) {
                            menuScroll[menuIndex] = 0;
                        } else {
                            menuScroll[menuIndex] = menuItems[menuIndex].length - 1;
                            moved = true;
                        }
                    } else {
                        moved = true;
                    }

                    if (menuIndex == 10) {
                        labelScrollOffset = 0;
                        labelScrollTimer = 10;
                    }
                } else if (keyRepeats(2)) {
                    int limit = menuItems[menuIndex].length;
                    // For panels the limit is the first row of the last full page, items -
                    // (maxRows - 1).
                    if (menuStyles[menuIndex] == 2) {
                        limit -= maxRows - 1;
                    }

                    if (++menuScroll[menuIndex] >= limit) {
                        if (menuStyles[menuIndex] == 2) {
                            menuScroll[menuIndex] = limit - 1;
                        } else {
                            menuScroll[menuIndex] = 0;
                            moved = true;
                        }
                    } else {
                        moved = true;
                    }

                    if (menuIndex == 10) {
                        labelScrollOffset = 0;
                        labelScrollTimer = 10;
                    }
                }

                if (moved) {
                    updateScroll();
                }
            }
        }

        // Wheels accept fire only when settled; a fire target jumps there directly, otherwise
        // panels act only when marked visited and lists pass the selected label.
        if ((animPhase == 2 && menuKinds[menuIndex] == 1 || menuKinds[menuIndex] != 1) && (consumeFire() || consumeKey(64))) {
            if (menuFireTarget[menuIndex] != -1) {
                selectMenu(menuFireTarget[menuIndex], true);
                return;
            }
            // Panels call handleMenuAction with no label, leaving dialogKind to decide the action.
            if (menuStyles[menuIndex] != 2 || menuFireEnabled[menuIndex]) {
                if (menuStyles[menuIndex] == 2) {
                    instance.handleMenuAction(menuIndex, null, 0);
                    return;
                }
                instance.handleMenuAction(menuIndex, menuItems[menuIndex][menuScroll[menuIndex]], menuScroll[menuIndex]);
            }
        } else if (consumeKey(128)) {
            backMenu();
        }
    }

    /**
     * Returns to the recorded previous menu keeping its selection, then always calls handleBack so
     * the leaving menu can undo its setup, even without a previous menu.
     */
    public static final void backMenu() {
        int sourceMenu = menuIndex;
        int prevMenu = menuBackTarget[menuIndex];
        if (screenState == 10 && menuBackTarget[menuIndex] != -1) {
            selectMenuEx(menuBackTarget[menuIndex], false, false);
            wobble = 0;
        }

        instance.handleBack(sourceMenu, prevMenu);
    }

    /**
     * Sets the half-open window of rows to draw: panels show maxRows rows from the scroll row,
     * lists keep the selection centred where possible.
     */
    public static final void updateScroll() {
        if (menuStyles[menuIndex] == 2) {
            firstVisible = menuScroll[menuIndex];
            lastVisible = Math.min(firstVisible + maxRows, menuItems[menuIndex].length);
            return;
        }

        // 10 items, 5 rows and selection 8 give a window from 6 to 11, which is clamped to 5 to
        // 10.
        firstVisible = Math.max(0, menuScroll[menuIndex] - (visibleRows >> 1));
        lastVisible = firstVisible + visibleRows;
        if (lastVisible >= menuItems[menuIndex].length) {
            lastVisible = menuItems[menuIndex].length;
            firstVisible = Math.max(0, lastVisible - visibleRows);
        }
    }

    /**
     * Draws the current menu: a background, then a wheel or a list with its highlight and arrows,
     * the title, hints and soft keys.
     */
    public static final void paintMenu(Graphics g) {
        if (menuIndex != 6 && menuIndex != 16) {
            if (menuIndex == 14 && dialogKind == 9) {
                instance.levelScreen.drawScene(g);
            } else {
                drawBackground(g);
            }
        } else {
            fillScreen(g, 0);
        }

        int headerY = 0;
        // Items are drawn only for menus with flag 4.
        if ((menuFlags[menuIndex] & 4) != 0) {
            if (menuKinds[menuIndex] == 1) {
                int labelY;
                int centerY;
                if (menuIndex != 16 && menuIndex != 6) {
                    centerY = fourthRowY + (128 - fourthRowY >> 1) + scaledSize(3);
                    labelY = settingY;
                    if (menuIndex == 9) {
                        centerY -= scaledSize(8);
                    }
                } else {
                    labelY = 76 - (hintCenterY - settingY);
                    centerY = 76 + (panelTargetW - scaledSize(20) >> 1);
                }

                if (menuIndex != 16 && menuIndex != 6) {
                    headerY = titleY;
                } else {
                    headerY = labelY - 3 - fontLineH[0];
                }

                int count = menuItems[menuIndex].length;
                for (int i = 0; i < count; ++i) {
                    // Each ball sits at radius panelW round (64, centerY); y uses -sin so an item
                    // at 90 degrees is above the centre.
                    int angle = normAngle(fixToInt(spinAngles[i] + spinVel));
                    int x = 64 + fixToInt(fixMul(intToFix(panelW), cosDeg(angle)));
                    int y = centerY + fixToInt(fixMul(intToFix(panelW), -sinDeg(angle)));
                    int key = menuExtra[menuIndex][i];
                    int frame = 0;
                    // Keys 200 to 299 choose a ball frame instead of an icon; the selected item's
                    // ball frame is one higher.
                    if (key >= 200 && key < 300) {
                        frame = key - 200;
                        key = -1;
                    }

                    if (i == menuScroll[menuIndex]) {
                        ++frame;
                        if (key >= 300) {
                            key += blinkPhase;
                        }
                    }

                    ballSprites[frame].drawAligned(g, x, y, 3);
                    if (key != -1) {
                        if (key >= 100) {
                            effectSprites[key - 100].drawAligned(g, x, y - scaledSize(6), 3);
                        } else {
                            iconSprites[key].drawAligned(g, x, y, 3);
                        }
                    }
                }

                drawFontText(0, g, menuItems[menuIndex][menuScroll[menuIndex]], 64, labelY, 17);
                // The arrows sit one radius above the wheel centre, pulsing outward with wobble.
                int arrowY = centerY - panelTargetW;
                int leftX = (128 - iconSprites[0].width >> 1) - 1 - scaledSize(14) - wobble;
                int rightX = (128 + iconSprites[0].width >> 1) + 1 + scaledSize(14) + wobble;
                buttonIcons[5].drawAligned(g, leftX, arrowY, 10);
                buttonIcons[6].drawAligned(g, rightX, arrowY, 6);
            } else if (menuKinds[menuIndex] == 2) {
                int top;
                int bottom;
                // Panels centre on nameListY; plain lists start at fourthRowY and reserve room for
                // maxRows rows and two arrow icons.
                if (menuStyles[menuIndex] == 2) {
                    top = nameListY - (panelTargetH >> 1);
                    bottom = top + panelTargetH;
                } else {
                    top = fourthRowY;
                    bottom = fourthRowY + 8 + 2 * buttonIcons[0].height + maxRows * fontLineH[0] + (maxRows - 1) * 3;
                }

                int rowY = top;
                if (menuStyles[menuIndex] == 2 && menuItems[menuIndex].length <= maxRows) {
                    rowY += 3;
                } else {
                    rowY += 4 + buttonIcons[0].height;
                }

                headerY = titleY;
                if (menuStyles[menuIndex] == 2) {
                    drawPanel(g, 64, nameListY, panelW, panelH);
                    if (!bitmapFonts) {
                        rowY += 2;
                    }
                }

                if (menuStyles[menuIndex] != 2 || animPhase == 2) {
                    for (int i = firstVisible; i < lastVisible; ++i) {
                        int midY = rowY + (fontLineH[0] >> 1);
                        // Plain lists highlight the selected row with a filled bar ending in two
                        // circles, 2 pixels wider than the text on each side.
                        if (menuStyles[menuIndex] != 2 && i == menuScroll[menuIndex]) {
                            int textW = textWidth(0, menuItems[menuIndex][i]);
                            int left = 128 - textW >> 1;
                            int right = left + textW;
                            int width = right - left;
                            left -= 2;
                            right += 2;
                            width += 4;
                            int height = fontLineH[0] + 2;
                            if (!bitmapFonts) {
                                ++height;
                            }

                            if (menuIndex == 10) {
                                width = Math.min(width, 108);
                                left = 128 - width >> 1;
                                right = left + width;
                            }

                            int y = midY - (height >> 1);
                            if (!bitmapFonts) {
                                --y;
                            }

                            g.setColor(27030);
                            g.fillRect(left, y, width, height);
                            // The circles are one bar height across and centred on the bar ends,
                            // rounding them.
                            g.fillArc(left - (height >> 1), y, height, height, 0, 360);
                            g.fillArc(right - (height >> 1) - 1, y, height, height, 0, 360);
                        }

                        if (menuStyles[menuIndex] == 2 && panelLeftTexts != null && panelLeftTexts[i] != null) {
                            drawFontText(!bitmapFonts && menuStyles[menuIndex] == 2 ? 4 : 0, g, panelLeftTexts[i], (128 - panelW >> 1) + 5, midY, 6);
                        }

                        if (menuItems[menuIndex][i] != null) {
                            String label = menuItems[menuIndex][i];
                            int visibleChars;
                            // The selected over-wide label shows a window at labelScrollOffset; the
                            // others show their first visible - 2 characters and "...".
                            if (menuIndex == 10 && (visibleChars = menuExtra[menuIndex][i]) != -1) {
                                if (i == menuScroll[menuIndex]) {
                                    label = label.substring(labelScrollOffset, labelScrollOffset + visibleChars);
                                } else {
                                    label = label.substring(0, visibleChars - 2) + "...";
                                }
                            }

                            drawFontText(!bitmapFonts && menuStyles[menuIndex] == 2 ? 4 : 0, g, label, 64, midY, 3);
                        }

                        if (menuStyles[menuIndex] == 2 && panelRightTexts != null && panelRightTexts[i] != null) {
                            drawFontText(!bitmapFonts && menuStyles[menuIndex] == 2 ? 4 : 0, g, panelRightTexts[i], (128 + panelW >> 1) - 5, midY, 10);
                        }

                        rowY += fontLineH[0] + 3;
                    }

                    // The top arrow shows when rows exist above; the bottom arrow sits at the list
                    // bottom for long lists or just under the last row.
                    if (menuItems[menuIndex].length > 1) {
                        int length = menuItems[menuIndex].length;
                        if (menuStyles[menuIndex] == 2) {
                            length -= maxRows - 1;
                        }

                        if (menuStyles[menuIndex] != 2 || menuScroll[menuIndex] > 0) {
                            buttonIcons[4].drawAligned(g, 64, top + 2 - wobble, 17);
                        }

                        if (menuStyles[menuIndex] != 2 || menuScroll[menuIndex] < length - 1) {
                            int arrowY;
                            if (menuItems[menuIndex].length >= maxRows) {
                                arrowY = bottom - 2;
                            } else {
                                arrowY = rowY - 3 + 2 + buttonIcons[0].height;
                            }

                            buttonIcons[3].drawAligned(g, 64, arrowY + wobble, 33);
                        }
                    }
                }
            }
        }

        if (menuTitles[menuIndex] != null) {
            g.setColor(16777215);
            drawFontText(0, g, menuTitles[menuIndex], 64, headerY, 17);
        }

        if ((menuFlags[menuIndex] & 8) != 0) {
            instance.drawMenuExtras(g, menuIndex, menuScroll[menuIndex]);
        }

        if (isDemoMode() && menuIndex == 0) {
            drawFontText(0, g, text(118), 127, 1, 24);
        }

        // Back icon when a previous menu exists or in the pause menus during a level; select icon
        // when fire has a target, for panels only once visited.
        if (!isOverlayActive()) {
            int keys = 0;
            if ((menuIndex == 4 || menuIndex == 5) && instance.levelScreen != null || menuBackTarget[menuIndex] != -1) {
                keys = 1;
            }

            if (menuFireTarget[menuIndex] != -1 || menuFireEnabled[menuIndex] || menuStyles[menuIndex] != 2) {
                keys |= 2;
            }

            drawSoftKeys(g, keys);
        }
    }

    /**
     * Starts name entry with preset cut to 6 characters and the cursor after it, at most cell 5;
     * multi-tap state and input are reset.
     */
    public static final void setNameBuffer(String presetName) {
        nameChars = new char[6];
        if (presetName != null) {
            presetName = presetName.trim();
            if (presetName.length() >= 6) {
                presetName = presetName.substring(0, 6);
            }

            for (int i = 0; i < presetName.length(); ++i) {
                nameChars[i] = presetName.charAt(i);
            }

            nameLength = presetName.length();
            nameCursor = Math.min(nameLength, 5);
        } else {
            nameLength = 0;
            nameCursor = 0;
        }

        lastCharKey = 0;
        charTimer = 0;
        charCycle = 0;
        clearInput();
    }

    /**
     * Runs name entry for one tick: returns the trimmed name when fire or mask 64 is pressed and
     * the name is not blank, otherwise handles typing and deletion and returns null.
     */
    public static final String readNameInput() {
        if (!consumeKey(64) && !consumeKey(16)) {
            // When the multi-tap window has expired the cursor moves past the letter just typed,
            // fixing it.
            charTimer -= 50;
            if (charTimer < 0) {
                if (nameCursor < nameLength && nameCursor < 5) {
                    ++nameCursor;
                }

                charTimer = 0;
            }

            // Number keys 2 to 9 type letters through typeChar; other keys are ignored and the
            // code is cleared.
            if (lastKeyCode != 0) {
                for (int key = digitKeys.length - 1; key >= 0; --key) {
                    if (lastKeyCode == digitKeys[key]) {
                        typeChar(key);
                        break;
                    }
                }

                lastKeyCode = 0;
            }

            // Back on an empty buffer leaves to character selection; otherwise it clears the cell
            // at the cursor and steps back.
            if (consumeKey(128)) {
                if (nameCursor == 0 && nameChars[0] == 0) {
                    instance.handleBack(100, 9);
                } else if (nameCursor >= 0) {
                    boolean moveBack = true;
                    // On the last cell a filled letter is deleted in place without moving the
                    // cursor.
                    if (nameCursor == 5 && nameChars[nameCursor] != 0) {
                        moveBack = false;
                    }

                    nameChars[nameCursor] = 0;
                    if (moveBack && nameCursor > 0) {
                        --nameCursor;
                    }

                    if (nameLength > 0) {
                        --nameLength;
                    }
                }
            }

            return null;
        }

        // The buffer's empty cells are zero characters, which trim removes.
        String res = new String(nameChars).trim();
        if (res.length() == 0) {
            return null;
        }

        return res;
    }

    // Multi-tap entry: repeated presses of the same key cycle through its letters
    private static void typeChar(int id) {
        // Pressing the same key within the window replaces the letter with the next one from
        // text(67 + id), wrapping to the first.
        if (charTimer > 0 && id == lastCharKey) {
            ++charCycle;
            if (charCycle >= stringTable[67 + id].length()) {
                charCycle = 0;
            }
        } else {
            charCycle = 0;
            if (nameCursor < nameLength && nameCursor < 5) {
                ++nameCursor;
            }

            if (nameLength < 5) {
                ++nameLength;
            }
        }

        // A new key first moves past the previous letter, then writes the key's first letter and
        // restarts the 1000 ms window.
        nameChars[nameCursor] = stringTable[67 + id].charAt(charCycle);
        lastCharKey = id;
        charTimer = 1000;
    }

    /**
     * Draws the name and an underscore 4 pixels lower, at the width of the characters before the
     * cursor.
     */
    public static final void paintNameInput(Graphics g, int x, int y) {
        String text = new String(nameChars).trim();
        int cursorX = textWidthRange(0, text, 0, nameCursor);
        drawFontText(0, g, text, x, y, 20);
        drawFontText(0, g, "_", x + cursorX, y + 4, 20);
    }

    /**
     * Prepares font id: with bitmapFonts and fontModes[id] 0 it loads a bitmap font and caches it;
     * otherwise it copies metrics of the system font named in FONT_STYLES. Returns false only when
     * the bitmap font data is missing.
     */
    public static final boolean loadFont(int id) {
        if (bitmapFonts && fontModes[id] == 0) {
            if (fontGlyphs[id] != null) {
                return true;
            }

            try {
                int pid = BITMAP_FONT_IDS[(id << 1) + 0];
                byte[] fontData;
                if ((fontData = loadResource(FONT_RESOURCES[(pid << 1) + 1])) != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(fontData));
                    // Font data: gap, space width, base height and descent bytes, a glyph count,
                    // the glyph characters as one UTF string, then a width byte and an x, y pair
                    // per glyph.
                    glyphGap[id] = dis.readByte();
                    spaceWidth[id] = dis.readByte();
                    fontBase[id] = dis.readByte();
                    byte descent = dis.readByte();
                    fontLineH[id] = fontBase[id] + descent;
                    short count = dis.readShort();
                    fontChars[id] = dis.readUTF().toCharArray();
                    byte[] widths = new byte[count];
                    short[] coords = new short[count * 2];

                    for (int i = 0; i < count; ++i) {
                        widths[i] = dis.readByte();
                    }

                    for (int i = 0; i < count * 2; ++i) {
                        coords[i] = dis.readShort();
                    }

                    byte[] atlasData = loadResource(FONT_RESOURCES[pid << 1]);
                    PixelSprite img = new PixelSprite(atlasData);
                    PixelSprite[] sprs = new PixelSprite[count];

                    for (int i = 0; i < sprs.length; ++i) {
                        // Each glyph is cut from the atlas at its coordinates with its own width
                        // and the font's base height.
                        byte width = widths[i];
                        short x = coords[i << 1];
                        short y = coords[(i << 1) + 1];
                        sprs[i] = new PixelSprite(img, x, y, width, fontBase[id]);
                    }

                    fontGlyphs[id] = sprs;
                    dis.close();
                    return true;
                }

                return false;
            } catch (Exception e) {
                return true;
            }
        }

        // System fonts take the precomputed baseline and line height, with space width set to the
        // width of 'W'.
        int fid = FONT_STYLES[(id << 1) + 0];
        fontBase[id] = fontBaseline[fid];
        fontLineH[id] = fontLineHeight[fid];
        spaceWidth[id] = FONTS[fid].charWidth('W');
        return true;
    }

    /**
     * Position of ch in the font's character list, or -1 when missing or when bitmap fonts are
     * off.
     */
    private static int glyphIndex(int fontIndex, char ch) {
        if (bitmapFonts) {
            for (int i = 0; i < fontChars[fontIndex].length; ++i) {
                if (ch == fontChars[fontIndex][i]) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Width of text in pixels: default font for mode -1, system font metrics otherwise, or for
     * bitmap fonts the sum of glyph widths and gaps; "AB" with widths 5 and 6 and gap 1 is 12.
     */
    public static final int textWidth(int fontIndex, String text) {
        if (fontModes[fontIndex] == -1) {
            return Font.getDefaultFont().stringWidth(text);
        }

        if (bitmapFonts && fontModes[fontIndex] == 0) {
            char[] chars = normalizeText(text).toCharArray();
            int width = 0;

            for (int i = 0; i < chars.length; ++i) {
                char ch = chars[i];
                if (ch == ' ') {
                    // Spaces and characters without a glyph both advance half of spaceWidth.
                    width += spaceWidth[fontIndex] >> 1;
                } else {
                    int index = glyphIndex(fontIndex, ch);
                    if (index != -1) {
                        width += fontGlyphs[fontIndex][index].width + glyphGap[fontIndex];
                    } else {
                        width += spaceWidth[fontIndex] >> 1;
                    }
                }
            }

            // Removes the gap after the last glyph so centring and right alignment are exact.
            return width - glyphGap[fontIndex];
        }

        return FONTS[FONT_STYLES[(fontIndex << 1) + 0]].stringWidth(text);
    }

    public static final int textWidthRange(int fontIndex, String text, int start, int end) {
        return textWidth(fontIndex, text.substring(start, end));
    }

    public static final void drawFontText(int fontIndex, Graphics g, String text, int x, int y, int flags) {
        drawFontTextEx(fontIndex, g, text, x, y, flags, true);
    }

    /**
     * Draws text with font fontIndex; mode -1 draws nothing, bitmap fonts draw glyph by glyph,
     * system fonts use drawString with an optional shadow.
     */
    public static final void drawFontTextEx(int fontIndex, Graphics g, String text, int x, int y, int flags, boolean normalize) {
        if (fontModes[fontIndex] == -1) {
            return;
        }

        if (bitmapFonts && fontModes[fontIndex] == 0) {
            if (normalize) {
                text = normalizeText(text);
            }

            if (fontGlyphs[fontIndex] == null) {
                return;
            }

            int len = text.length();
            char[] chars = text.toCharArray();
            // Anchor bits follow Graphics: 1 centre, 8 right, 32 or 64 bottom or baseline, 2
            // vertical centre.
            if ((flags & 1) > 0) {
                x -= textWidth(fontIndex, text) >> 1;
            } else if ((flags & 8) > 0) {
                x -= textWidth(fontIndex, text);
            }

            if ((flags & 0x60) > 0) {
                y -= fontBase[fontIndex];
            } else if ((flags & 2) > 0) {
                y -= fontBase[fontIndex] >> 1;
            }

            for (int i = 0; i < len; ++i) {
                char ch = chars[i];
                if (ch == ' ') {
                    x += spaceWidth[fontIndex] >> 1;
                } else {
                    int index = glyphIndex(fontIndex, ch);
                    if (index == -1) {
                        // No glyph: draw the character with the system font on a white box
                        g.setColor(16777215);
                        g.fillRect(x + 1, y + 1, (spaceWidth[fontIndex] >> 1) - 1, fontBase[fontIndex] - 1);
                        g.setColor(0);
                        g.drawString("" + ch, x + 1, y + 1, 20);
                        x += spaceWidth[fontIndex] >> 1;
                    } else {
                        PixelSprite glyph = fontGlyphs[fontIndex][index];
                        glyph.draw(g, x, y);
                        x += glyph.width + glyphGap[fontIndex];
                    }
                }
            }

            return;
        }

        // System font path: FONT_STYLES holds the font and text colour, SHADOW_COLORS the shadow colour, -1
        // meaning none.
        int color = FONT_STYLES[(fontIndex << 1) + 1];
        int fid = FONT_STYLES[(fontIndex << 1) + 0];
        Font font = FONTS[fid];
        if ((flags & 64) > 0) {
            y -= fontBase[fontIndex];
        } else if ((flags & 32) > 0) {
            y -= fontBase[fontIndex] + 2;
        } else if ((flags & 2) > 0) {
            y -= fontBase[fontIndex] >> 1;
        }

        // drawString does not take VCENTER, and bottom and baseline were applied above, so only
        // the horizontal bits 1, 4 and 8 are kept with TOP.
        flags = 16 | flags & 0xd;
        g.setFont(font);
        // The shadow is drawn 1 pixel down and right before the main text.
        if (SHADOW_COLORS[fontIndex] != -1) {
            g.setColor(SHADOW_COLORS[fontIndex]);
            g.drawString(text, x + 1, y - FONT_METRICS[fid * 4 + 3] + 1, flags);
        }

        if (color != -1) {
            g.setColor(color);
        }

        g.drawString(text, x, y - FONT_METRICS[fid * 4 + 3], flags);
    }

    /**
     * Upper-cases text for the bitmap fonts: accented lower-case letters map through accentChars
     * pairs, others through Character.toUpperCase.
     */
    public static final String normalizeText(String text) {
        StringBuffer buffer = new StringBuffer(text);
        int len = buffer.length();

        for (int i = 0; i < len; ++i) {
            char ch = buffer.charAt(i);
            // lookupChar compares only even positions, so only lower-case accented letters match;
            // upper-case ones fall through to toUpperCase.
            int mapped = lookupChar(accentChars, ch);
            if (mapped != -1) {
                buffer.setCharAt(i, (char) mapped);
            } else {
                char upCh = Character.toUpperCase(ch);
                if (upCh != '\u00bf') {
                    buffer.setCharAt(i, upCh);
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Creates one MIDI player per track from cached resource bytes, all reporting to one listener;
     * any failure stops creation at that track.
     */
    public static final void loadMidi() {
        try {
            SoundListener listener = new SoundListener();
            players = new Player[musicIds.length];

            for (int i = 0; i < musicIds.length; ++i) {
                players[i] = Manager.createPlayer(new ByteArrayInputStream(loadResource(musicIds[i])), "audio/midi");
                players[i].addPlayerListener(listener);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Remembers looping tracks for ensureMusic even when music is off; if on and not suspended it
     * stops the current track and starts this one.
     */
    public static final void playMusic(int index) {
        resumeTrack = musicLoops[index] ? index : -1;
        if (musicEnabled && !suspended) {
            try {
                stopMusic();
                currentPlayer = players[index];
                // A loop count of -1 repeats the track until stopped.
                currentPlayer.setLoopCount(musicLoops[index] ? -1 : 1);
                currentPlayer.start();
                musicInterrupted = false;
                musicPlaying = true;
            } catch (Exception ignored) {
            }
        }
    }

    public static final void stopMusic() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer = null;
                musicPlaying = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the remembered looping track when music is on but not playing; returns whether it
     * is playing afterwards, or true when nothing needs playing.
     */
    public static final boolean ensureMusic() {
        int soundToPlay = resumeTrack;
        if (musicEnabled && soundToPlay != -1 && !isMusicStarted()) {
            playMusic(soundToPlay);
            return isMusicStarted();
        }

        return true;
    }

    /**
     * 400 is the started state of an MMAPI player.
     */
    public static final boolean isMusicStarted() {
        return currentPlayer != null && currentPlayer.getState() == 400;
    }

    public static final boolean musicNeedsRestart() {
        return musicInterrupted || !isMusicStarted() && musicPlaying;
    }

    /**
     * Flow 1 rereads the demo properties and builds the link question menu 3; flows 3 and 4 show
     * the demo image, or a message when it cannot be loaded.
     */
    public static final void startDemoFlow(int targetFlow) {
        startMode = targetFlow;
        if (startMode == 1) {
            String value;
            if ((value = getAppProperty("ms-demoMode")) != null) {
                demoMode = Integer.valueOf(value).intValue();
            }

            if ((value = getAppProperty("ms-demoUrl")) != null) {
                demoUrl = value.trim();
            }

            // Menu 3 only exists when a demo URL is set, so every path that selects it checks
            // demoUrl.
            if (demoUrl != null) {
                setMenu(3, text(176), new String[]{text(43), text(44)}, new int[]{iconColumn(11), iconColumn(12)}, 1, 1, 5);
            }
            return;
        }

        if (startMode == 3 || startMode == 4) {
            if (demoImage == null) {
                byte[] data;
                demoImage = (data = loadResourceByName("demo.png")) != null ? new PixelSprite(data) : null;
            }

            if (demoImage == null) {
                showDemoFallback();
            } else {
                demoStage = 0;
                screenState = 6;
            }

            dispatchCommand(3, 0);
        }
    }

    /**
     * Shows the demo message with the URL when one exists; in mode 2 with a URL, fire goes on to
     * the link question menu 3, otherwise to the main menu.
     */
    private static void showDemoFallback() {
        boolean hasLink = false;
        if (demoMode == 2 && demoUrl != null) {
            hasLink = true;
        }

        String message;
        if (demoUrl != null) {
            message = format(174, new String[]{demoUrl});
        } else {
            message = text(175);
        }

        showMessage(text(118), message, 6, -1, hasLink ? 3 : 0);
    }

    public static final void clearDemo(boolean active) {
        if (active) {
            demoImage = null;
            demoUrl = null;
        }
    }

    public static final boolean isDemoMode() {
        return demoMode != 0;
    }

    /**
     * Label of the main-menu demo link entry, present only in mode 2 with a URL; null tells
     * buildMainMenu to leave it out.
     */
    public static final String demoLabel(int id) {
        switch (id) {
            case 0:
                if (demoMode == 2 && demoUrl != null) {
                    return text(177);
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Stage 0 handles the demo entry of the main menu; stage 1 handles the answer to the link
     * question.
     */
    public static final void handleDemoMenu(int stage, String label) {
        switch (stage) {
            case 0:
                if (demoMode != 1 && demoUrl != null) {
                    selectMenu(3, true);
                    return;
                }
                selectMenu(0, false);
                return;
            case 1:
                if (label.equals(text(43))) {
                    try {
                        // The game stops after trying the link, whether or not platformAction
                        // succeeded.
                        platformAction(0, demoUrl);
                    } catch (Exception ignored) {
                    }

                    instance.stopRunning();
                    return;
                }
                selectMenu(0, false);
                break;
            default:
                break;
        }
    }

    /**
     * Screen 6 logic: stage 0 waits on the image for fire; stage 1 runs menu 3 inside this screen
     * until back returns to the image.
     */
    public static final void updateDemo() {
        if (demoStage == 0) {
            if (consumeFire() || consumeKey(64)) {
                if (demoMode == 2 && demoUrl != null) {
                    selectMenu(3, true);
                    screenState = 6;
                    demoStage = 1;
                    return;
                }

                clearDemo(true);
                selectMenu(0, true);
            }
        } else {
            // Back is read directly from justPressed before updateMenu can consume it through
            // backMenu.
            if ((justPressed & 128) != 0) {
                demoStage = 0;
                return;
            }

            updateMenu();
        }
    }

    public static final void paintDemo(Graphics g) {
        drawSoftKeys(g, 2);
        if (demoStage == 0) {
            fillScreen(g, 0);
            if (demoImage != null) {
                demoImage.drawAligned(g, 64, 64, 3);
            }

            drawSoftKeys(g, 2);
            return;
        }

        paintMenu(g);
    }

    public static final void ensureTiles(int capacity) {
        if (tileSprites == null) {
            initTiles(capacity);
        }
    }

    /**
     * Allocates max tile-set slots, all marked unloaded by a tileWidths entry of -1.
     */
    public static final void initTiles(int max) {
        tileSprites = new PixelSprite[max][];
        tileData = new byte[max][][];
        tileExtra = new byte[max][];
        tileFrames = new short[max][];
        tileWidths = new short[max];
        tileHeights = new short[max];
        tileCounts = new byte[max][];
        tileLengths = new short[max];

        for (int i = 0; i < max; ++i) {
            tileWidths[i] = -1;
        }
    }

    /**
     * Loads tile set setId from resource imgId; returns false on any failure, which can leave the
     * slot partly filled.
     */
    public static final boolean loadTileSet(int setId, int imgId) {
        try {
            if (imgId == -1) {
                return false;
            }

            byte[] data = loadResource(imgId);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Layout: two skipped bytes, a mode flags byte, a frame count, tile width and height
            // shorts, then a length short.
            dis.readByte();
            dis.readByte();
            byte modeFlags = dis.readByte();
            byte frameCount = dis.readByte();
            tileWidths[setId] = dis.readShort();
            tileHeights[setId] = dis.readShort();
            short length = dis.readShort();
            tileLengths[setId] = length;
            tileCounts[setId] = new byte[length * frameCount];
            dis.readFully(tileCounts[setId]);
            tileSprites[setId] = new PixelSprite[frameCount];
            // Low 3 bits of the flags select the images: 2 one atlas split into width by height
            // tiles, 1 one image per frame.
            int mode = modeFlags & 7;
            if (frameCount != 0) {
                if (mode == 2) {
                    byte[] imgData = new byte[dis.readInt()];
                    dis.readFully(imgData);
                    PixelSprite atlas = new PixelSprite(imgData);
                    tileSprites[setId] = atlas.split(tileWidths[setId], tileHeights[setId]);
                } else if (mode == 1) {
                    for (int j = 0; j < frameCount; ++j) {
                        byte[] imgData = new byte[dis.readInt()];
                        dis.readFully(imgData);
                        tileSprites[setId][j] = new PixelSprite(imgData);
                    }
                }
            }

            // Flag 8 adds the animations; flag 16 adds extra bytes and one short per animation.
            if ((modeFlags & 8) == 8) {
                byte animCount = dis.readByte();
                tileData[setId] = new byte[animCount][];

                for (int j = 0; j < animCount; ++j) {
                    byte animSize = dis.readByte();
                    // The stored entry is the step count byte, then the type byte and one triple
                    // per step as read, 2 + 3 * steps bytes in all.
                    int size = 2 + animSize * 3;
                    tileData[setId][j] = new byte[size];
                    tileData[setId][j][0] = animSize;
                    dis.readFully(tileData[setId][j], 1, size - 1);
                }

                if ((modeFlags & 16) == 16) {
                    short extraLen = dis.readShort();
                    tileExtra[setId] = new byte[extraLen];
                    tileFrames[setId] = new short[animCount];

                    for (short i = 0; i < animCount; ++i) {
                        tileFrames[setId][i] = dis.readShort();
                    }

                    dis.readFully(tileExtra[setId]);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Marks a slot unloaded so hasTileSet reports false and its data can be collected.
     */
    public static final void freeTileSet(int idx) {
        tileSprites[idx] = null;
        tileData[idx] = null;
        tileExtra[idx] = null;
        tileFrames[idx] = null;
        tileCounts[idx] = null;
        tileLengths[idx] = -1;
        tileWidths[idx] = -1;
        tileHeights[idx] = -1;
    }

    public static final boolean hasTileSet(int idx) {
        return tileWidths[idx] != -1;
    }

    /**
     * Tile width and height of a set, as read from its data.
     */
    public static final int tileWidth(int tileId) {
        return tileWidths[tileId];
    }

    public static final int tileHeight(int tileId) {
        return tileHeights[tileId];
    }

    public static final int packTile(int animId) {
        return packCell(animId, 0);
    }

    // Cell layout: bit 25 done, bits 24 direction, 16-23 animation, 8-15 frame offset, 0-7 elapsed time
    public static final int packCell(int animId, int direction) {
        return direction << shift3 | animId << shift2 | 2 << shift1 | 0 << shift0;
    }

    /**
     * Sets the step to frameIdx and clears elapsed time: frame 1 becomes offset 1 * 3 + 2 = 5; the
     * shift binds after the addition.
     */
    public static final int setTileFrame(int setId, int cell, int frameIdx) {
        return cell & ~(maskMid | maskLow) | frameIdx * 3 + 2 << shift1;
    }

    /**
     * End-of-animation type: 1 loops, 2 holds the last step, 3 plays back and forth.
     */
    public static final int tileAnimType(int setId, int animId) {
        return tileData[setId][animId][1];
    }

    /**
     * Returns the direction bit 24 as 0 or 1.
     */
    public static final int tileDirection(int cell) {
        return (cell & maskBit24) >> shift3;
    }

    /**
     * Replaces bit 24 with direction, so direction should be 0 or 1.
     */
    public static final int withTileDirection(int cell, int direction) {
        return cell & ~maskBit24 | direction << shift3;
    }

    /**
     * Advances a packed cell of tile set setId by deltaMs: steps forward or backward while the
     * elapsed time exceeds the current step's duration and applies the animation's end rule,
     * setting the done bit when an end was reached.
     */
    public static final int advanceTile(int setId, int cell, int deltaMs) {
        int acc = (cell & maskLow) >> shift0;
        int offset = (cell & maskMid) >> shift1;
        int anim = (cell & maskHigh) >> shift2;
        int direction = (cell & maskBit24) >> shift3;
        if (tileData[setId][anim][offset + 0] == 0) {
            return cell;
        }

        byte frameCount = tileData[setId][anim][0];
        // Elapsed time must fit 8 bits, so an overflowing total is set to the current duration;
        // the step then changes on the next call rather than skipping many steps.
        if ((acc = acc + deltaMs) > 255) {
            acc = tileData[setId][anim][offset + 0];
        }

        boolean done = false;
        // A step's duration of 0 means no advance, handled by the early return above.
        while (acc > tileData[setId][anim][offset + 0]) {
            acc -= tileData[setId][anim][offset + 0];
            int oldOffset = offset;
            if (direction == 0) {
                offset += 3;
                if ((offset - 2) / 3 >= frameCount) {
                    done = true;
                }
            } else {
                offset -= 3;
                if (offset < 2) {
                    done = true;
                }
            }

            if (done) {
                // Without a type 1, 2 or 3 the offset is left past the end.
                switch (tileData[setId][anim][1]) {
                    case 1:
                        // Looping wraps the offset: with 3 steps at offsets 2, 5 and 8, moving on
                        // from 8 gives 11, which wraps to 2.
                        if ((offset = (offset - 2) % (3 * frameCount)) < 0) {
                            offset += 3 * frameCount;
                        }

                        offset += 2;
                        break;
                    // Holding keeps the last offset, so the last step stays showing.
                    case 2:
                        offset = oldOffset;
                        break;
                    case 3: {
                        // Back and forth reflects the offset and flips direction: with 3 steps
                        // size is 12, and moving on from 8 gives 11, reflected to 5 with direction
                        // 1.
                        int size = 2 * (frameCount - 1) * 3;
                        if ((offset = (offset - 2) % size) < 0) {
                            offset = -offset;
                        }

                        if (offset > size / 2) {
                            offset = size - offset;
                        }

                        offset += 2;
                        direction = 1 - direction;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // The done bit is kept in the result, so callers see when an animation reached its end
        // even for looping types.
        return (done ? maskBit25 : 0) | direction << shift3 | anim << shift2 | offset << shift1 | acc << shift0;
    }

    public static final boolean isTileDone(int cell) {
        return (cell & maskBit25) == maskBit25;
    }

    /**
     * Step number of a cell: (offset - 2) / 3.
     */
    public static final int tileColumn(int cell) {
        return (((cell & maskMid) >> shift1) - 2) / 3;
    }

    public static final void drawTile(Graphics g, int tileId, int cell, int x, int y) {
        drawTileAnchored(g, tileId, cell, x, y, 20);
    }

    /**
     * Draws the current step of a cell: its frame byte selects the sprite and its transform byte
     * is passed to the draw.
     */
    public static final void drawTileAnchored(Graphics g, int tileId, int cell, int x, int y, int anchor) {
        int anim = (cell & maskHigh) >> shift2;
        int offset = (cell & maskMid) >> shift1;
        byte frameNum = tileData[tileId][anim][offset + 1];
        byte transformIdx = tileData[tileId][anim][offset + 2];
        if (tileSprites[tileId][frameNum] != null) {
            tileSprites[tileId][frameNum].drawWithTransform(g, x, y, transformIdx, anchor);
        }
    }
}
