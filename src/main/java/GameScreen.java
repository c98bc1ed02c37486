/*
 * Runs one level of a ball physics game on a 128 by 128 screen. It loads shared images and tables
 * once, parses a level resource into a doubly linked list of Sprite actors, sorts them into typed
 * arrays and a 6 by 6 visibility grid, then steps and draws them. The constructor calls loadLevel,
 * which clears the old level and calls parseLevel. Each update call advances timeMs by 50 and runs
 * a state machine held in state and step (intro, camera flyover, start countdown, play, map view,
 * fall, time up, level complete, run over); paint draws the result. Actor additions and removals
 * are queued and applied between passes over the list. handleTransition acts on overlay results 10
 * to 13 by loading the next level, retrying or closing the run, and updates saved state and score
 * tables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScreen
{
	/**
	 * Limits of the up and down bob of the start arrow drawn over the goal in state 3 step 1;
	 * bobOffset moves by BOB_SPEED each tick between -BOB_AMPLITUDE and +BOB_AMPLITUDE.
	 */
	public static final int BOB_AMPLITUDE = Game.scaledSize( 3 );
	public static final int BOB_SPEED = Game.scaledSize( 3 );
	/**
	 * Current screen state and sub-step; stateTime records timeMs at the last setStateStep so
	 * steps can time out, for example state 3 step 1 moves on once timeMs exceeds stateTime + 300.
	 */
	public int state;
	public int step;
	public int stateTime;
	/**
	 * Static switches read by actor code: parseLevel clears collisions and gravity, beginPlay
	 * turns both on, and a failed run sets worldHidden so drawScene skips actors and updateCamera
	 * stops moving unless snapping.
	 */
	public static boolean collisionsEnabled;
	public static boolean gravityEnabled;
	public static boolean movementEnabled;
	public static boolean worldHidden;
	public int levelId;
	public int levelPosition;
	public int levelNumber;
	public int theme;
	public boolean bonusLevel;
	/**
	 * Level size in pixels as read from the level data; the Fixed copies are in 8.8 fixed point
	 * and bound the camera and the fall-out test in update.
	 */
	public int levelWidth;
	public int levelHeight;
	public int levelWidthFixed;
	public int levelHeightFixed;
	/**
	 * Per-course tables from loadStatic: levelSequences lists level ids in play order and
	 * numberedLevels lists the ids that get a number, so an id's index in numberedLevels is its
	 * level number and indexOfByte returns -1 for unnumbered ones.
	 */
	public static byte[][] numberedLevels;
	public static byte[][] levelSequences;
	/**
	 * tickCount counts update calls and timeMs grows by 50 per call; both return to zero just
	 * before timeMs could overflow an int.
	 */
	public int tickCount;
	public int timeMs;
	/**
	 * Mode 0 keeps a saved run in Game.savedState, mode 1 resets score and items on each level
	 * load, and mode 3 counts time upward and leaves out pickups, lives and the score display.
	 */
	public static int mode;
	public String introText;
	public int course = 1;
	public static int lastTableIndex;
	public int bonusesCollected;
	public int bonusesTotal;
	/**
	 * Milliseconds on the clock: counts down from timeLimit, except in mode 3 where it counts up
	 * from zero to a cap of 599990.
	 */
	public int timeLeft;
	public int timeLimit;
	public int bounceCount;
	public int distance;
	/**
	 * Per-player arrays indexed by Game.nameIndex and sized to Game.nameCount in the constructor;
	 * lives of -1 mark a player out for nextPlayer.
	 */
	public static int[] scores;
	public boolean newHighScore;
	public boolean qualifiesForTable;
	public boolean unlockedNext;
	public int[] itemCounts;
	public int[] characters;
	public int[] continues;
	public int[] lives;
	/**
	 * Position in levelSequences[course] each player has reached; a value past the last index
	 * marks that player as finished.
	 */
	public int[] stageProgress;
	public int[] attempts;
	public int airTicks;
	public int speedDisplay;
	public int[] speedSamples = new int[5];
	public int speedStat;
	/**
	 * Goal position in fixed point, taken from object type 11 offset by 18 and 24 pixels.
	 */
	public int goalX;
	public int goalY;
	public Sprite target;
	public int longestLabelSize;
	/**
	 * Results of completeLevel shown by buildMenu: timeBonus is timeLeft / 10, levelScore is
	 * landingBonus plus timeMultiplier times timeBonus, and totalScore adds 100 per collected
	 * bonus, or is the elapsed time in mode 3.
	 */
	public int timeBonus;
	public int timeMultiplier;
	public int totalScore;
	public int levelScore;
	public int distanceStat;
	public int airPercent;
	public int livesBonus;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Top-left screen pixel of the view, derived from cameraPos (the fixed point view centre) at
	 * the end of updateCamera.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Camera velocity cap in fixed point per tick; each phase sets its own, for example 2048 for
	 * the flyover, 2816 for play and 15360 when the flyover is skipped.
	 */
	public int cameraMaxSpeed;
	/**
	 * Equals -(128 / 4) = -32; updateCamera subtracts this lead, which puts the view centre 32
	 * units below the followed actor so the actor shows in the upper part of the screen.
	 */
	public int cameraOffsetY;
	public int hudHeight;
	public IntPoint cameraPos = new IntPoint();
	public IntPoint cameraVelocity = new IntPoint();
	public IntPoint cameraAccel = new IntPoint();
	/**
	 * 0 chases cameraTarget directly, 1 steers along the flyover path with smoothed acceleration,
	 * 2 scrolls freely under the direction keys in map view.
	 */
	public int cameraMode;
	/**
	 * cameraPath holds x,y pixel pairs of the flyover from object type 12; pathIndex is the pair
	 * the camera is heading for.
	 */
	public int pathIndex;
	public int[] cameraPath;
	/**
	 * Head and tail of the doubly linked list of live actors, linked through Sprite.next and
	 * previous; only addPendingActors, removePendingActors and clearActorList change them.
	 */
	public Sprite firstActor;
	public Sprite lastActor;
	public Vector pendingAdds = new Vector();
	public Vector pendingRemovals = new Vector();
	public Sprite cameraTarget;
	public Sprite player;
	/**
	 * Typed views of the actor list filled at the end of parseLevel, where each sprite records its
	 * array in container and its slot in index: movers hold kinds 2 and 7, obstacles 4, 5 and 6,
	 * scenery 8, 10 and 11, bonuses 3. particles is a pool of ten kind 9 effects managed by
	 * addActor.
	 */
	public Sprite[] movers;
	public Sprite[] obstacles;
	public Sprite[] scenery;
	public Sprite[] bonuses;
	public Sprite[] particles;
	public static PixelSprite[] dotImages;
	public static PixelSprite hudImage;
	public static PixelSprite[] characterIcons;
	public static PixelSprite nodeImage;
	public static PixelSprite[] letterImages;
	public static PixelSprite[] jointImages;
	public static PixelSprite[] labelEndImages;
	public static PixelSprite[] arrowImages;
	public static PixelSprite[] hudBoxes;
	public static PixelSprite[] pivotImages;
	public static PixelSprite[] pointerImages;
	public static PixelSprite[] flashPointerImages;
	/**
	 * Screen positions computed once by layoutHud and read by drawHud.
	 */
	public int hudX;
	public int hudY;
	public int timerX;
	public int timerY;
	public int timerFracX;
	public int timerFracY;
	public int timerOffsetY;
	public int iconX;
	public int iconY;
	public int livesBoxX;
	public int livesBoxY;
	public int livesTextX;
	public int livesTextY;
	public int itemsBoxX;
	public int itemsBoxY;
	public int itemsTextX;
	public int itemsTextY;
	public int scoreBoxX;
	public int scoreBoxY;
	public int scoreTextX;
	public int scoreTextY;
	public int speedBoxX;
	public int speedBoxY;
	public int speedTextX;
	public int speedTextY;
	public int playerLabelX;
	public int playerLabelY;
	/**
	 * Position, velocity and acceleration of the moving banner text; update integrates them each
	 * tick and keeps bannerY at least one large-font line below the HUD.
	 */
	public int bannerX;
	public int bannerY;
	public int bannerVelX;
	public int bannerVelY;
	public int bannerAccelX;
	public int bannerAccelY;
	public boolean showOneUp;
	public boolean showHurry;
	public int menuTop;
	public String[] menuLines;
	public int[] menuSpacings;
	public int[] menuFonts;
	/**
	 * Off-screen pointer blink: flashCountdown counts ticks down, at zero pointerFlash is set for
	 * one tick, and -1 means a new countdown is computed from the distance to target.
	 */
	public boolean pointerFlash;
	public int flashCountdown;
	public static boolean resourcesLoaded;
	public int bobOffset;
	public int bobVelocity;
	/**
	 * When set, bounceOff pushes straight up instead of away from the hit point.
	 */
	public boolean forceUpBounce;
	public int arrowPulse;
	public int arrowPulseStep;
	/**
	 * When false, update skips copying the player's x velocity into ints[5] for one tick and sets
	 * the flag back.
	 */
	public boolean recordVelocity;
	/**
	 * tickCount at which the next background effect spawns in themes 1 and 2.
	 */
	public int nextSpawn;
	/**
	 * Image slot of each player's sprite set: indexed by player number in multiplayer, otherwise
	 * by the chosen character.
	 */
	public byte[] playerSlots;
	public int[] bestTimes;
	/**
	 * Shared tile frames of image slots 2 and 3, advanced once per updateActors call so every
	 * reader sees the same frame.
	 */
	public static int bananaAnimFrame;
	public static int bunchAnimFrame;
	/**
	 * Image slot per character for the character set and the player set; the constructor skips
	 * these slots and parseLevel keeps only the current player's loaded.
	 */
	public static final byte[] characterImageSlots;
	public static final byte[] playerImageSlots;
	/**
	 * For each of the 20 image slots, candidate resource ids tried in order by loadImageSlot until
	 * Game.loadTileSet reports success.
	 */
	public static final int[][] imageResources;
	/**
	 * Screen height divisors; the constructor uses the first to size cameraOffsetY.
	 */
	public static final int[] cameraDivisors;
	/**
	 * Per-object offsets from loadStatic added to level coordinates when creating pickups, bumpers
	 * and fans, read in pairs at indices 4-5, 6-7, 10-11 and 14-15.
	 */
	public static byte[] frameOffsets;
	public static byte[] letterClasses;
	public static byte[] drawOffsets;
	/**
	 * Resource id of each level's data, indexed by level id.
	 */
	public static final int[] levelResources;
	/**
	 * Object type codes whose record is a type byte followed by x and y shorts; parseLevel handles
	 * them in its first branch.
	 */
	public static final byte[] objectTypes;
	/**
	 * Feature indices whose tutorial message still has to be shown; showNextTutorial takes one per
	 * call and drops the vector when it empties.
	 */
	private Vector pendingTutorials;
	/**
	 * Rotating platform the player overlaps most, chosen by findActivePlatform; left and right
	 * input reaches platforms only through it.
	 */
	public Sprite activePlatform;
	/**
	 * Bit 2 for left and bit 4 for right, gathered each tick only while activePlatform exists and
	 * its ints[16] is not 3; zero means no steering this tick.
	 */
	public int inputFlags;
	/**
	 * Ticks spent returning from map view while the camera is held at a level edge; after more
	 * than three the return ends early.
	 */
	public int edgeBlockedTicks;
	/**
	 * The level is split into gridSize by gridSize cells (36) for visibility checks; cellWidth and
	 * cellHeight are the fixed point cell size.
	 */
	public int gridSize = 6;
	public int gridCells = gridSize * gridSize;
	public int cellWidth;
	public int cellHeight;
	public Sprite[][] grid;
	/**
	 * Offset in pixels subtracted from the target to place the view; during play x gets minus four
	 * times the player's whole-pixel x speed, so a speed of 2 pixels per tick puts the view centre
	 * 8 pixels ahead.
	 */
	public int cameraLeadX;
	public int cameraLeadY;
	/**
	 * Cleared by updateCamera when the camera reaches a level edge margin; drawHud shows map-view
	 * arrows only for directions still open.
	 */
	public boolean canScrollUp;
	public boolean canScrollDown;
	public boolean canScrollLeft;
	public boolean canScrollRight;
	public boolean showDefaultKeys;
	public String[] introLines;
	private Vector menuTextBuffer;
	private Vector menuFontBuffer;
	private Vector menuSpacingBuffer;
	private int menuHeight;
	/**
	 * Layer images for the current theme, built by initBackground from the static layer tables.
	 */
	public PixelSprite[] backgroundLayers;
	/**
	 * Static per-theme layer tables filled by initBackgroundTables, one entry per layer: image id
	 * (-1 for none), scatter flag, x and y parallax factors, and anchor mode.
	 */
	public static int[][] layerImageIds;
	/**
	 * Theme 0 only: layers drawn as jittered decorations instead of a tiled strip, with each one's
	 * repeat width and the x,y points of its copies.
	 */
	public int[] scatterLayers;
	public int[] scatterIndexByLayer;
	public int[] scatterWidths;
	public int[][] scatterPositions;
	public static int[][] layerScatter;
	public static int[][] layerParallaxX;
	public static int[][] layerParallaxY;
	public static int[][] layerAnchor;
	/**
	 * Start and end y per layer; a layer's target y is interpolated between them by the camera's
	 * height in the level as a percentage.
	 */
	public static int[] layerYRange;
	/**
	 * Current layer y in fixed point, eased toward its target by drawBackground; layerScroll adds
	 * horizontal drift for scatter layers.
	 */
	public int[] layerY;
	public int[] layerScroll;
	/**
	 * Temporary vectors indexed [theme][column], used only while initBackgroundTables runs.
	 */
	public Vector[][] layerBuilder;
	/**
	 * Theme 3 draws three checkerboard layers: a repeat period and a cell size per layer, and a
	 * background colour followed by one fill colour per layer.
	 */
	private final int[] checkerTileSizes = { Game.scaledSize( 128 ), Game.scaledSize( 192 ), Game.scaledSize( 256 ) };
	private final int[] checkerCellSizes = { Game.scaledSize( 32 ), Game.scaledSize( 48 ), Game.scaledSize( 64 ) };
	private final int[] checkerColors = { 11468605, 7657794, 3912518, 167498 };
	public static final byte[] themeMusic;
	public boolean courseCompleted;
	/**
	 * Points for the three landing grades chosen in completeLevel; bonus levels always get the
	 * last.
	 */
	public static final short[] landingBonuses;
	public int landingBonus;
	/**
	 * Set when a level was unlocked; handleTransition saves once and clears it.
	 */
	public boolean progressChanged;
	/**
	 * View rectangle in pixels from the last updateVisibility, tested by isInView.
	 */
	public int viewLeft;
	public int viewRight;
	public int viewTop;
	public int viewBottom;

	static
	{
		characterImageSlots = new byte[] { 1, 6, 12, 13 };
		playerImageSlots = new byte[] { 0, 15, 14, 16 };
		imageResources = new int[][] { { -1, 65617, -1 }, { -1, 65615, -1 }, { -1, 65622, -1 }, { -1, 65621, -1 },
				{ -1, 65633, -1 }, { -1, 65625, -1 }, { -1, 65632, -1 }, { -1, 65626, -1 }, { -1, 65628, -1 },
				{ -1, 65627, -1 }, { -1, 65623 }, { -1, 65634, -1 }, { -1, 65631, -1 }, { -1, 65616, -1 },
				{ -1, 65619, -1 }, { -1, 65620, -1 }, { -1, 65618, -1 }, { -1, 65629 }, { -1, 65630 },
				{ -1, 65624 } };
		cameraDivisors = new int[] { 4, 6, 8 };
		levelResources = new int[] { 65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564,
				65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578,
				65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592,
				65593, 65594, 65595, 65596, 65597, 65598, 65599, 65600, 65601 };
		objectTypes = new byte[] { 4, 5, 6, 9, 8, 11, 7 };
		layerImageIds = new int[4][];
		layerScatter = new int[4][];
		layerParallaxX = new int[4][];
		layerParallaxY = new int[4][];
		layerAnchor = new int[4][];
		// Track per theme, dispatched with command 3 by playLevelMusic unless the clock is under
		// ten seconds.
		themeMusic = new byte[] { 0, 1, 1, 2, 2, 3, 3, 4 };
		landingBonuses = new short[] { 1000, 3000, 5000 };
	}

	/**
	 * Builds the screen for one run and loads its first level. Images load only on the first
	 * construction; per-player arrays are sized to Game.nameCount, and mode 0 with saved state
	 * restores the current player's continues, lives, score and items while other cases give every
	 * player 5 continues and 2 lives. An exception anywhere is caught and construction stops at
	 * that point.
	 */
	public GameScreen( int gameMode, int[] chosenCharacters, int selectedCourse, int stage )
	{
		try
		{
			// Sprites reach this screen through the static Sprite.screen, so it is set before
			// loadLevel creates any sprite.
			Sprite.screen = this;
			screenWidth = 128;
			screenHeight = 128;
			cameraOffsetY = -( screenHeight / cameraDivisors[0] );
			// layoutHud reads hudBoxes, hudImage and characterIcons, so the images load before it;
			// the slot loop runs only on the first construction.
			if ( !resourcesLoaded )
			{
				loadResources();
			}
			layoutHud();
			if ( !resourcesLoaded )
			{
				// Loads every one of the 20 slots except the player and character sets, which
				// parseLevel loads for the current player.
				Game.initTiles( 20 );
				for ( int slot = 0; slot < 20; slot++ )
				{
					if ( Game.indexOfByte( slot, playerImageSlots ) == -1 && Game.indexOfByte( slot, characterImageSlots ) == -1 )
					{
						loadImageSlot( slot );
					}
				}
				resourcesLoaded = true;
			}
			initBackgroundTables();
			mode = gameMode;
			this.course = selectedCourse;
			this.characters = chosenCharacters;
			scores = new int[Game.nameCount];
			itemCounts = new int[Game.nameCount];
			continues = new int[Game.nameCount];
			lives = new int[Game.nameCount];
			// savedState indices: 0 continues, 1 lives, 5 score, 6 items; 2 and 3 hold character
			// and course and 4 the level position written by parseLevel.
			if ( gameMode == 0 && Game.savedState != null )
			{
				continues[Game.nameIndex] = Game.savedState[0];
				lives[Game.nameIndex] = Game.savedState[1];
				scores[Game.nameIndex] = Game.savedState[5];
				itemCounts[Game.nameIndex] = Game.savedState[6];
			} else
			{
				for ( int k = 0; k < Game.nameCount; k++ )
				{
					continues[k] = 5;
					lives[k] = 2;
				}
			}
			stageProgress = new int[Game.nameCount];
			for ( int k = 0; k < Game.nameCount; k++ )
			{
				stageProgress[k] = stage;
			}
			attempts = new int[Game.nameCount];
			// Best times are kept only for multi-player time trials, the only case in which
			// checkHighScore reads them.
			if ( gameMode == 3 && Game.nameCount > 1 )
			{
				bestTimes = new int[Game.nameCount];
			}
			// Play starts with the first player; parseLevel reads nameIndex to choose sprites.
			Game.nameIndex = 0;
			playerSlots = new byte[Game.nameCount];
			for ( int k = 0; k < Game.nameCount; k++ )
			{
				if ( Game.multiplayer )
				{
					playerSlots[k] = playerImageSlots[k];
				} else
				{
					playerSlots[k] = playerImageSlots[chosenCharacters[k]];
				}
			}
			// A fresh mode 0 run outside demo mode creates the saved state with the character and
			// course; parseLevel fills the rest after the level loads.
			if ( !Game.isDemoMode() && gameMode == 0 && Game.savedState == null )
			{
				Game.savedState = new int[7];
				Game.savedState[2] = this.characters[Game.nameIndex];
				Game.savedState[3] = selectedCourse;
			}
			// The first level id is entry stage of the course's sequence.
			loadLevel( levelSequences[selectedCourse][stage] );
		} catch ( Exception exception )
		{
		}
	}

	// tries the candidate resources of an image slot until one loads
	public final void loadImageSlot( int slot )
	{
		// If no candidate loads, the slot stays empty.
		for ( int k = 0; k < imageResources[slot].length; k++ )
		{
			if ( Game.loadTileSet( slot, imageResources[slot][k] ) )
			{
				return;
			}
		}
	}

	/**
	 * Drops every reference to the previous level's actors and buffers so memory can be reclaimed
	 * before the next level is parsed; the pending queues are emptied so no old actor is linked
	 * back in.
	 */
	public final void clearLevel()
	{
		target = null;
		clearActorList();
		cameraTarget = null;
		player = null;
		movers = null;
		obstacles = null;
		scenery = null;
		bonuses = null;
		particles = null;
		menuLines = null;
		pendingTutorials = null;
		pendingAdds.removeAllElements();
		pendingRemovals.removeAllElements();
		grid = null;
		introLines = null;
		backgroundLayers = null;
		layerY = null;
		layerScroll = null;
		System.gc();
	}

	/**
	 * Lays out the HUD for a 128-pixel wide screen around hudImage centred at x 64: lives and
	 * score boxes sit in the left margin and items and speed boxes mirror them on the right. The
	 * width of Game.padLeft of an empty string to 2, 4 or 6 sizes the digit fields, and hudHeight
	 * ends below the score text.
	 */
	public final void layoutHud()
	{
		short boxWidth = hudBoxes[0].width;
		short boxHeight = hudBoxes[0].height;
		hudX = 64;
		hudY = Game.scaledSize( 3 );
		timerX = hudX;
		timerY = hudY + ( hudImage.height >> 1 ) + hudImage.height / 5;
		timerY--;
		timerFracX = timerX;
		timerFracY = timerY;
		timerOffsetY = -( Game.fontLineH[1] - Game.fontLineH[0] >> 1 );
		if ( !GameCanvas.bitmapFonts )
		{
			timerOffsetY += 0;
		}
		// Margin on each side of the centred HUD image, each box being centred in it: a 96-wide
		// image gives (128 - 96) >> 1 = 16, and a 10-wide box then gets x (16 - 10) >> 1 = 3.
		int sideMargin = 128 - hudImage.width >> 1;
		livesBoxX = sideMargin - boxWidth >> 1;
		livesBoxY = hudY + hudImage.height / 10;
		// Mirror of livesBoxX from the right edge; drawHud draws the right-hand boxes with anchor
		// 24 (RIGHT and TOP), so this is their right edge.
		itemsBoxX = 128 - ( sideMargin - boxWidth >> 1 );
		itemsBoxY = livesBoxY;
		scoreBoxX = sideMargin - boxWidth >> 1;
		scoreBoxY = hudY + hudImage.height - boxHeight;
		speedBoxX = 128 - ( sideMargin - boxWidth >> 1 );
		speedBoxY = scoreBoxY;
		livesTextX = livesBoxX + boxWidth - ( boxWidth - textWidth( false, Game.padLeft( "", 4 ) ) >> 1 ) + 1;
		livesTextY = livesBoxY + ( boxHeight >> 1 ) + 0;
		iconX = livesTextX - textWidth( false, Game.padLeft( "", 2 ) ) - characterIcons[0].width - Game.scaledSize( 3 );
		iconY = livesBoxY + ( boxHeight >> 1 ) - ( characterIcons[0].height >> 1 );
		itemsTextX = itemsBoxX - ( boxWidth - textWidth( false, Game.padLeft( "", 4 ) ) >> 1 );
		itemsTextY = livesTextY;
		scoreTextX = scoreBoxX + boxWidth - ( boxWidth - textWidth( false, Game.padLeft( "", 6 ) ) >> 1 );
		scoreTextY = speedBoxY + ( boxHeight >> 1 ) + 0;
		speedTextX = speedBoxX - ( boxWidth >> 1 ) + 0;
		speedTextY = scoreTextY;
		hudHeight = scoreTextY + Game.fontLineH[0];
		playerLabelX = 3;
		playerLabelY = hudHeight;
	}

	/**
	 * Without bitmap fonts every glyph has the width of the font's first sprite and neighbours
	 * overlap by one pixel, so 4 glyphs 6 wide measure 4 * 6 - 3 = 21 and an empty string gives 1.
	 */
	public final int textWidth( boolean large, String s )
	{
		if ( !GameCanvas.bitmapFonts )
		{
			PixelSprite[] glyphs = large ? Game.largeFont : Game.smallFont;
			return s.length() * glyphs[0].width - ( s.length() - 1 );
		}
		return Game.textWidth( large ? 1 : 0, s );
	}

	/**
	 * Reads the shared tables from one resource in a fixed order: five Sprite count tables, letter
	 * classes, frame offsets, draw offsets, then three numbered-level lists and three level
	 * sequences, one per course. A read failure leaves the later tables unassigned.
	 */
	public static final void loadStatic()
	{
		try
		{
			DataInputStream stream = new DataInputStream( new ByteArrayInputStream( Game.loadResource( 65602 ) ) );
			Sprite.intCounts = readBytes( stream );
			Sprite.pathCounts = readBytes( stream );
			Sprite.boolCounts = readBytes( stream );
			Sprite.childCounts = readBytes( stream );
			Sprite.imageCounts = readBytes( stream );
			letterClasses = readBytes( stream );
			frameOffsets = readBytes( stream );
			drawOffsets = readBytes( stream );
			numberedLevels = new byte[3][];
			for ( int k = 0; k < 3; k++ )
			{
				numberedLevels[k] = readBytes( stream );
			}
			levelSequences = new byte[3][];
			for ( int k = 0; k < 3; k++ )
			{
				levelSequences[k] = readBytes( stream );
			}
			stream.close();
		} catch ( Exception exception )
		{
		}
	}

	// reads a byte array prefixed by its length byte
	public static final byte[] readBytes( DataInputStream stream ) throws Exception
	{
		// The count is a signed byte, so a record holds at most 127 entries, and a negative count
		// makes the array allocation throw.
		byte count = stream.readByte();
		byte[] bytes = new byte[count];
		for ( int k = 0; k < count; k++ )
		{
			bytes[k] = stream.readByte();
		}
		return bytes;
	}

	/**
	 * Every level change goes through here so the old level is cleared before the new data is
	 * parsed.
	 */
	public final void loadLevel( int id )
	{
		clearLevel();
		parseLevel( id, Game.loadResource( levelResources[id] ) );
	}

	/**
	 * Builds a level from its data: a header of theme, time limit in seconds, bonus flag, width
	 * and height, then an object count and one record per object. Afterwards it ends the camera
	 * path at the goal, loads the current player's images, creates the player, sorts actors into
	 * the typed arrays and grid, resets per-level counters, and starts either the intro or the
	 * start sequence. Progress and first-time tutorials are recorded and saved with one saveScores
	 * call.
	 */
	public final void parseLevel( int id, byte[] data )
	{
		Game.beginLoading();
		levelId = id;
		// levelPosition is the id's index in the course sequence and levelNumber its index among
		// numbered levels, -1 for an unnumbered one.
		levelPosition = Game.indexOfByte( levelId, levelSequences[course] );
		levelNumber = Game.indexOfByte( levelSequences[course][levelPosition], numberedLevels[course] );
		int moverCount = 0;
		int obstacleCount = 0;
		int sceneryCount = 0;
		int bonusCount = 0;
		// Tutorial features marked as their objects appear: 0 type 1 objects or platform riders, 1
		// arm chains, 2 type 2 objects, 3 fans, 4 bumpers.
		boolean[] featuresSeen = new boolean[5];
		try
		{
			DataInputStream stream = new DataInputStream( new ByteArrayInputStream( data ) );
			this.theme = stream.readByte();
			// Stored in whole seconds, so 60 becomes 60000 ms.
			timeLimit = stream.readByte() * 1000;
			bonusLevel = stream.readBoolean();
			levelWidth = stream.readShort();
			levelHeight = stream.readShort();
			levelWidthFixed = Game.intToFix( levelWidth );
			levelHeightFixed = Game.intToFix( levelHeight );
			// initBackground reads theme, which was just set.
			initBackground();
			int rotatorGroup = 0;
			bonusesTotal = 0;
			longestLabelSize = 0;
			Vector pathActors = new Vector();
			Vector platforms = new Vector();
			// Each branch adds to the counter of the array its actors will be sorted into, since
			// the arrays built after the loop are sized from these counts.
			short objectCount = stream.readShort();
			for ( int n = 0; n < objectCount; n++ )
			{
				byte objectType = stream.readByte();
				if ( Game.indexOfByte( objectType, objectTypes ) != -1 )
				{
					short x = stream.readShort();
					short y = stream.readShort();
					if ( objectType == 4 )
					{
						// Time trials leave pickups out, so nothing counts toward bonusesTotal.
						if ( mode != 3 )
						{
							addActor( Sprite.createPickup( 0, x + frameOffsets[4], y + frameOffsets[5] ) );
							bonusesTotal++;
							bonusCount++;
						}
					} else if ( objectType == 5 )
					{
						if ( mode != 3 )
						{
							addActor( Sprite.createPickup( 1, x + frameOffsets[6], y + frameOffsets[7] ) );
							// A type 5 pickup adds ten to bonusesTotal.
							bonusesTotal += 10;
							bonusCount++;
						}
					} else if ( objectType == 6 )
					{
						addActor( Sprite.createBumper( x + frameOffsets[10], y + frameOffsets[11] ) );
						featuresSeen[4] = true;
						obstacleCount++;
					} else if ( objectType == 9 )
					{
						// Each fan counts as two obstacles.
						addActors( Sprite.createFan( x + frameOffsets[14], y + frameOffsets[15], 4 ) );
						featuresSeen[3] = true;
						obstacleCount += 2;
					} else if ( objectType == 8 )
					{
						addActors( Sprite.createFan( x + frameOffsets[14], y + frameOffsets[15], 8 ) );
						featuresSeen[3] = true;
						obstacleCount += 2;
					} else if ( objectType == 11 )
					{
						goalX = Game.intToFix( x + 18 );
						goalY = Game.intToFix( y + 24 );
					} else if ( objectType == 7 )
					{
						// readLabel reads the rest of this record from the stream itself.
						addActor( Sprite.readLabel( x, y, stream ) );
						moverCount++;
					}
				} else if ( objectType == 12 )
				{
					// camera flyover path
					byte pointCount = stream.readByte();
					// Two ints per point; after the loop the last pair is overwritten with the
					// goal.
					int[] path = new int[pointCount << 1];
					for ( int k = 0; k < path.length; k += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						path[k] = px;
						path[k + 1] = py;
					}
					cameraPath = path;
				} else if ( objectType == 3 )
				{
					// moving platform with optional riders on its nodes
					boolean looping = stream.readBoolean();
					int speed = stream.readInt();
					byte nodeCount = stream.readByte();
					Vector riders = new Vector();
					int[] nodes = new int[nodeCount << 1];
					int[] nodeFlags = new int[nodeCount];
					for ( int k = 0; k < nodes.length; k += 2 )
					{
						short nx = stream.readShort();
						short ny = stream.readShort();
						// Each node record has x, y, a flag kept per node and a rider flag; a
						// rider adds a type byte and two skipped shorts before its own fields.
						nodeFlags[k >> 1] = stream.readBoolean() ? 1 : 0;
						boolean hasRider = stream.readBoolean();
						nodes[k] = nx;
						nodes[k + 1] = ny;
						if ( hasRider )
						{
							byte riderType = stream.readByte();
							stream.readShort();
							stream.readShort();
							// A rider first heads for the following node; past the last node it
							// wraps to 0 on a loop or turns back to the one before last. With 4
							// nodes and a rider on node 3 this gives 0 when looping and 2
							// otherwise.
							int nextNode = ( k >> 1 ) + 1;
							if ( nextNode > nodeCount - 1 )
							{
								if ( looping )
								{
									nextNode = 0;
								} else
								{
									nextNode = nodeCount - 2;
								}
							}
							if ( riderType == 7 )
							{
								Sprite rider = Sprite.readLabel( nx, ny, stream );
								// Label riders keep their target node and direction in ints[16]
								// and ints[17]; platform riders use ints[31] and ints[28], as
								// advanceOnPath expects.
								rider.ints[16] = nextNode;
								rider.ints[17] = 1;
								riders.addElement( rider );
								moverCount++;
							} else
							{
								Sprite rider = Sprite.readPlatform( 1, nx, ny, stream );
								rider.ints[31] = nextNode;
								riders.addElement( rider );
								featuresSeen[0] = true;
								moverCount++;
							}
						}
					}
					// The path sprite is created after all nodes are read, then each rider is
					// linked to it through children[0] and aimed at its first node.
					Sprite platform = Sprite.createPath( nodes, nodeFlags, speed );
					platform.bools[0] = looping;
					platforms.addElement( platform );
					addActor( platform );
					for ( int k = 0; k < riders.size(); k++ )
					{
						Sprite rider = (Sprite) riders.elementAt( k );
						if ( rider.kind == 7 )
						{
							rider.children[0] = platform;
						} else
						{
							rider.children[0] = platform;
						}
						// aimAtNextNode reads children[0], so the link must be set first.
						aimAtNextNode( rider );
						addActor( rider );
					}
					sceneryCount++;
				} else if ( objectType == 13 )
				{
					// chain of rotating arms sharing one group id
					byte armCount = stream.readByte();
					// Each chain gets its own group number, later compared by linkMatchingMovers.
					int group = rotatorGroup++;
					Sprite first = null;
					Sprite previous = null;
					int[] points = new int[armCount << 1];
					for ( int k = 0; k < points.length; k += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						points[k] = px;
						points[k + 1] = py;
						// A type byte and two shorts before each arm's platform data are skipped.
						stream.readByte();
						stream.readShort();
						stream.readShort();
						Sprite arm = Sprite.readPlatform( 2, px, py, stream );
						arm.ints[34] = group;
						addActor( arm );
						featuresSeen[1] = true;
						moverCount++;
						// Arms form a chain: children[2] points to the next arm, children[1] to
						// the first, and ints[30] holds the angle from an arm to the next.
						if ( previous != null )
						{
							previous.children[2] = arm;
							previous.ints[30] = Game.angleDeg( previous.position.x, previous.position.y, arm.position.x, arm.position.y );
						}
						if ( first == null )
						{
							first = arm;
						}
						arm.children[1] = first;
						previous = arm;
					}
					// A track through all arm points is added as scenery.
					addActor( Sprite.createChainTrack( points ) );
					sceneryCount++;
				} else if ( objectType == 10 )
				{
					byte pointCount = stream.readByte();
					int[] points = new int[pointCount << 1];
					for ( int k = 0; k < pointCount << 1; k += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						// Points are passed to createPolygon already in fixed point.
						points[k] = Game.intToFix( px );
						points[k + 1] = Game.intToFix( py );
					}
					addActor( Sprite.createPolygon( points ) );
					sceneryCount++;
				} else if ( objectType == 15 )
				{
					// boundary line made of consecutive segments
					byte pointCount = stream.readByte();
					// -1 marks that no previous point exists yet, so N points give N - 1 border
					// segments, each shifted by 8 into fixed point.
					short lastX = -1;
					short lastY = -1;
					for ( int k = 0; k < pointCount << 1; k += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						if ( lastX != -1 )
						{
							addActor( Sprite.createBorder( new int[] { lastX << 8, lastY << 8, px << 8, py << 8 } ) );
						}
						lastX = px;
						lastY = py;
					}
				} else
				{
					short x = stream.readShort();
					short y = stream.readShort();
					// Types 0, 1 and 2 map to platform kinds 0, 1 and 3; any other type reads a
					// platform with kind -1.
					int kind = -1;
					if ( objectType == 0 )
					{
						kind = 0;
					} else if ( objectType == 1 )
					{
						kind = 1;
						featuresSeen[0] = true;
					} else if ( objectType == 2 )
					{
						kind = 3;
						featuresSeen[2] = true;
					}
					Sprite actor = Sprite.readPlatform( kind, x, y, stream );
					// Kind 1 platforms are read, which consumes their record, but are not added
					// here.
					if ( kind != 1 )
					{
						addActor( actor );
						moverCount++;
						pathActors.addElement( actor );
					}
				}
			}
			stream.close();
		} catch ( Exception exception )
		{
		}
		// The last flyover point becomes the goal, so the flyover ends there and retries can jump
		// the camera straight to it.
		cameraPath[cameraPath.length - 2] = Game.fixToInt( goalX );
		cameraPath[cameraPath.length - 1] = Game.fixToInt( goalY );
		pathIndex = 0;
		// The camera chases this sprite, created at the first path point and moved from point to
		// point by update.
		cameraTarget = new Sprite( 0, Game.intToFix( cameraPath[0] ), Game.intToFix( cameraPath[1] ) );
		cameraMaxSpeed = 2048;
		// Only one character set stays loaded: if the current player's is missing, all four are
		// freed and only it is loaded; the player sets are handled the same way.
		byte characterSlot = characterImageSlots[Game.slotCharacters[Game.nameIndex]];
		if ( !Game.hasTileSet( characterSlot ) )
		{
			for ( int k = 0; k < 4; k++ )
			{
				Game.freeTileSet( characterImageSlots[k] );
			}
			loadImageSlot( characterSlot );
		}
		byte playerSlot = playerSlots[Game.nameIndex];
		if ( !Game.hasTileSet( playerSlot ) )
		{
			for ( int k = 0; k < playerSlots.length; k++ )
			{
				Game.freeTileSet( playerSlots[k] );
			}
			loadImageSlot( playerSlot );
		}
		// The player is created at -1000,-1000 and placed at the goal in state 3 step 1.
		player = Sprite.createPlayer( Game.slotCharacters[Game.nameIndex], -1000, -1000 );
		if ( !bonusLevel && target.position.x < goalX - 2560 )
		{
			player.setState( 3 );
		}
		addActor( player );
		// addActor only queues actors, so the list is linked here before it is walked below.
		addPendingActors();
		particles = new Sprite[10];
		movers = new Sprite[moverCount];
		obstacles = new Sprite[obstacleCount];
		scenery = new Sprite[sceneryCount];
		bonuses = new Sprite[bonusCount];
		int moverIndex = 0;
		int obstacleIndex = 0;
		int sceneryIndex = 0;
		int bonusIndex = 0;
		// Sorts linked actors by kind: 2 and 7 into movers, 4, 5 and 6 into obstacles, 8, 10 and
		// 11 into scenery, 3 into bonuses; any other kind stays only in the list.
		for ( Sprite actor = this.firstActor; actor != null; actor = actor.next )
		{
			int index = -1;
			Sprite[] list = null;
			if ( actor.kind != 2 && actor.kind != 7 )
			{
				if ( actor.kind != 6 && actor.kind != 4 && actor.kind != 5 )
				{
					if ( actor.kind != 8 && actor.kind != 11 && actor.kind != 10 )
					{
						if ( actor.kind == 3 )
						{
							list = bonuses;
							index = bonusIndex++;
						}
					} else
					{
						list = scenery;
						index = sceneryIndex++;
					}
				} else
				{
					list = obstacles;
					index = obstacleIndex++;
				}
			} else
			{
				list = movers;
				index = moverIndex++;
			}
			if ( list != null )
			{
				actor.container = list;
				actor.index = index;
				list[index] = actor;
			}
		}
		// Both the grid and linkMatchingMovers read the typed arrays, so they follow the sort.
		buildGrid();
		linkMatchingMovers();
		if ( mode == 1 )
		{
			scores[Game.nameIndex] = 0;
			itemCounts[Game.nameIndex] = 0;
		}
		newHighScore = false;
		qualifiesForTable = false;
		unlockedNext = false;
		this.bonusesCollected = 0;
		// Time trials count up from zero; other modes count down from the limit.
		if ( mode == 3 )
		{
			timeLeft = 0;
		} else
		{
			timeLeft = timeLimit;
		}
		distance = 0;
		bounceCount = 0;
		airTicks = 0;
		tickCount = 0;
		forceUpBounce = false;
		bobOffset = 0;
		bobVelocity = -BOB_SPEED;
		pointerFlash = false;
		flashCountdown = -1;
		recordVelocity = true;
		courseCompleted = false;
		// Themes 1 and 2 spawn background effects from update; theme 1 first at tick 25.
		if ( this.theme == 1 )
		{
			nextSpawn = 25;
		} else if ( this.theme == 2 )
		{
			nextSpawn = spawnInterval();
		}
		showHurry = false;
		showOneUp = false;
		bananaAnimFrame = Game.packTile( 0 );
		bunchAnimFrame = Game.packTile( 0 );
		// Collisions and gravity stay off until beginPlay, so the intro, flyover and countdown
		// leave the world still.
		collisionsEnabled = false;
		gravityEnabled = false;
		movementEnabled = true;
		worldHidden = false;
		// A player's first attempt at a level shows the intro and flyover; later attempts put the
		// camera target at the goal and go straight to the start sequence.
		if ( attempts[Game.nameIndex] == 0 )
		{
			showIntro();
		} else
		{
			cameraTarget.setPosition( Game.intToFix( cameraPath[cameraPath.length - 2] ),
					Game.intToFix( cameraPath[cameraPath.length - 1] ) );
			showStartSequence();
		}
		// Snapping puts the camera on its target at once, and the following updates give the first
		// frame correct positions before any tick runs.
		updateCamera( true );
		updateVisibility();
		updateActors();
		resetLayerPositions();
		Game.hideOverlay( false, -1 );
		boolean needsSave = false;
		// In mode 0 outside demo mode, progress is copied into the saved state on every level
		// load.
		if ( !Game.isDemoMode() && mode == 0 )
		{
			Game.savedState[4] = levelPosition;
			Game.savedState[0] = continues[Game.nameIndex];
			Game.savedState[1] = lives[Game.nameIndex];
			Game.savedState[5] = scores[Game.nameIndex];
			Game.savedState[6] = itemCounts[Game.nameIndex];
			needsSave = true;
		}
		for ( int feature = 0; feature < 5; feature++ )
		{
			if ( featuresSeen[feature] && !Game.tutorialsShown[feature] )
			{
				Game.tutorialsShown[feature] = true;
				needsSave = true;
				if ( pendingTutorials == null )
				{
					pendingTutorials = new Vector();
				}
				pendingTutorials.addElement( new Integer( feature ) );
			}
		}
		// Shows the first queued tutorial, or with none queued sets Game.screenState to 100, which
		// drawScene checks before drawing state texts.
		showNextTutorial();
		if ( needsSave )
		{
			Game.saveScores( 0 );
		}
		playLevelMusic();
		Game.endLoading();
	}

	// links rotating arms of the same group that share an identical shape
	public final void linkMatchingMovers()
	{
		for ( int i = 0; i < movers.length; i++ )
		{
			Sprite mover = movers[i];
			Vector matches = new Vector();
			for ( int j = 0; j < movers.length; j++ )
			{
				if ( i != j )
				{
					Sprite other = movers[j];
					if ( mover.kind == 2 && mover.ints[16] == 2 && other.kind == 2 && other.ints[16] == 2
							&& mover.ints[34] == other.ints[34] )
					{
						// Shapes match when both first path arrays have equal length and equal
						// values; each arm gets the matching arms of its group as twins, and an
						// arm without a match keeps twins null.
						boolean same = mover.pathData[0].length == other.pathData[0].length;
						if ( same )
						{
							for ( int k = 0; k < mover.pathData[0].length; k++ )
							{
								if ( mover.pathData[0][k] != other.pathData[0][k] )
								{
									same = false;
									break;
								}
							}
						}
						if ( same )
						{
							matches.addElement( other );
						}
					}
				}
			}
			if ( matches.size() > 0 )
			{
				mover.twins = new Sprite[matches.size()];
				matches.copyInto( mover.twins );
			}
		}
	}

	/**
	 * Effect spawn gap in ticks, shrinking as the camera goes down the level: (100 - percent of
	 * height) >> 4, at least 3. At the top this is 6, at 20% it is 80 >> 4 = 5, near the bottom 3.
	 */
	public final int spawnInterval()
	{
		return Math.max( 3, 100 - 100 * Game.fixToInt( cameraPos.y ) / levelHeight >> 4 );
	}

	/**
	 * Shows one queued tutorial per call as text 37 plus the feature index, setting dialog kind 9
	 * and menuFireEnabled[14] for it.
	 */
	public final void showNextTutorial()
	{
		if ( pendingTutorials != null && pendingTutorials.size() > 0 )
		{
			int feature = ( (Integer) pendingTutorials.elementAt( 0 ) ).intValue();
			pendingTutorials.removeElementAt( 0 );
			if ( pendingTutorials.size() == 0 )
			{
				pendingTutorials = null;
			}
			Game.dialogKind = 9;
			Game.showMessage( null, Game.text( 36 + feature + 1 ), 6, -1, -1 );
			Game.menuFireEnabled[14] = true;
			return;
		}
		// With nothing left, screenState 100 lets drawScene draw the state texts.
		pendingTutorials = null;
		Game.screenState = 100;
	}

	/**
	 * next is read before the links are cleared, since clearing them first would end the walk
	 * after one actor; clearing slots also detaches each actor from its grid cell.
	 */
	private void clearActorList()
	{
		Sprite next;
		for ( Sprite actor = this.firstActor; actor != null; actor = next )
		{
			next = actor.next;
			actor.previous = null;
			actor.next = null;
			actor.container = null;
			actor.slots = null;
		}
		this.firstActor = null;
		lastActor = null;
	}

	/**
	 * Several sheets are split into equal columns, and flashPointerImages is the pointer sheet
	 * with its palette replaced by another resource.
	 */
	private void loadResources()
	{
		characterIcons = new PixelSprite( 65542 ).splitColumns( 4 );
		pointerImages = new PixelSprite( 65646 ).splitColumns( 2 );
		flashPointerImages = new PixelSprite( Game.replacePalette( Game.loadResource( 65646 ), Game.loadResource( 65536 ) ) )
				.splitColumns( 2 );
		arrowImages = new PixelSprite( 65537 ).splitColumns( 4 );
		hudBoxes = new PixelSprite( 65645 ).splitColumns( 4 );
		pivotImages = loadSprites( 65642, 3 );
		dotImages = loadSprites( 65635, 7 );
		letterImages = new PixelSprite( 65549 ).splitColumns( 4 );
		jointImages = new PixelSprite( 65550 ).splitColumns( 10 );
		labelEndImages = new PixelSprite( 65548 ).splitColumns( 8 );
		hudImage = new PixelSprite( 65551 );
		nodeImage = new PixelSprite( 65553 );
	}

	/**
	 * Loads count images from consecutive resource ids starting at startIndex.
	 */
	public static final PixelSprite[] loadSprites( int startIndex, int count )
	{
		PixelSprite[] sprites = new PixelSprite[count];
		for ( int k = 0; k < count; k++ )
		{
			sprites[k] = new PixelSprite( startIndex + k );
		}
		return sprites;
	}

	/**
	 * One index range over three sheets: 0 to 9 letters, 10 to 19 joints, 20 and up label ends, so
	 * 23 returns labelEndImages[3].
	 */
	public static final PixelSprite labelPieceImage( int index )
	{
		if ( index < 10 )
		{
			return letterImages[index];
		}
		if ( index < 20 )
		{
			return jointImages[index - 10];
		}
		return labelEndImages[index - 20];
	}

	public final void setState( int newState )
	{
		setStateStep( newState, 0 );
	}

	/**
	 * stateTime stamps the change so update can time each step.
	 */
	public final void setStateStep( int newState, int newStep )
	{
		state = newState;
		step = newStep;
		stateTime = timeMs;
	}

	public final boolean isState( int checked )
	{
		if ( state == checked )
		{
			return true;
		}
		return false;
	}

	public final boolean isStateStep( int checked, int checkedStep )
	{
		if ( state == checked && step == checkedStep )
		{
			return true;
		}
		return false;
	}

	public final boolean isStateAtLeast( int checked, int minStep )
	{
		if ( state == checked && step >= minStep )
		{
			return true;
		}
		return false;
	}

	/**
	 * True when a player after the current one still has lives of 0 or more and has not passed the
	 * course's last level; earlier players are not checked.
	 */
	public final boolean hasLaterPlayer()
	{
		for ( int k = Game.nameIndex + 1; k < Game.nameCount; k++ )
		{
			if ( lives[k] >= 0 && stageProgress[k] <= levelSequences[course].length - 1 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves nameIndex round-robin to the next player whose lives are not -1 and whose stage is
	 * still inside the course, which can be the current player again. It returns false after more
	 * than nameCount steps, leaving nameIndex where the search stopped.
	 */
	public final boolean nextPlayer()
	{
		int tries = 0;
		do
		{
			Game.nameIndex = ( Game.nameIndex + 1 ) % Game.nameCount;
			if ( tries > Game.nameCount )
			{
				return false;
			}
			tries++;
		} while ( lives[Game.nameIndex] == -1 || stageProgress[Game.nameIndex] > levelSequences[course].length - 1 );
		return true;
	}

	/**
	 * One tick of game time. Input sets inputFlags first; unless in map view, physics runs four
	 * sub-steps of dt 64, totalling 256 (1.0 in fixed point), followed by the fall-out check,
	 * camera, actor updates, queued list changes, visibility, platform choice and theme effects.
	 * After the clock advances, the current state's step logic runs, and an unconsumed key 64
	 * finally opens a menu chosen by mode.
	 */
	public final void update()
	{
		// Cheat keys skip the level (overlay 10), retry it (overlay 11), or complete it at once
		// with landing zone 0.
		if ( Game.cheatMode )
		{
			if ( Game.consumeKey( 16384 ) )
			{
				if ( Game.multiplayer )
				{
					stageProgress[Game.nameIndex]++;
				}
				Game.setOverlay( false, 10 );
				return;
			}
			if ( Game.consumeKey( 4096 ) )
			{
				Game.setOverlay( false, 11 );
				return;
			}
			if ( Game.consumeKey( 512 ) && !isState( 7 ) )
			{
				player.reset();
				gravityEnabled = false;
				completeLevel( 0 );
			}
		}
		inputFlags = 0;
		// Steering keys count only on a platform that can be turned; left sets bit 2, right bit 4,
		// never both.
		if ( activePlatform != null && activePlatform.ints[16] != 3 )
		{
			if ( Game.isPressed( 4 ) )
			{
				inputFlags |= 2;
			} else if ( Game.isPressed( 8 ) )
			{
				inputFlags |= 4;
			}
		}
		if ( isState( 0 ) || isState( 4 ) )
		{
			if ( Game.consumeKey( 128 ) )
			{
				toggleMapView();
			}
			// Returning from map view: the camera chases the player at 6400 until within 5 pixels
			// on both axes, or until it has been held at a left, right or bottom edge for more
			// than three ticks, then play resumes at 2816.
			if ( isStateStep( 4, 2 ) )
			{
				boolean blocked = !( canScrollLeft && canScrollRight && canScrollDown );
				if ( blocked )
				{
					edgeBlockedTicks++;
				}
				if ( edgeBlockedTicks > 3
						|| Math.abs( cameraPos.x - player.position.x ) < Game.intToFix( 5 )
						&& Math.abs( cameraPos.y - player.position.y + Game.intToFix( cameraOffsetY ) ) < Game.intToFix( 5 ) )
				{
					cameraMaxSpeed = 2816;
					setState( 0 );
				}
			}
		}
		// bools[0] marks a steering push this tick; pushes begin only 500 ms after the time in
		// player.ints[0].
		player.bools[0] = false;
		if ( isState( 0 ) && timeMs >= player.ints[0] + 500 )
		{
			if ( ( inputFlags & 2 ) != 0 )
			{
				player.accel.x -= 32;
				player.bools[0] = true;
			} else if ( ( inputFlags & 4 ) != 0 )
			{
				player.accel.x += 32;
				player.bools[0] = true;
			}
		}
		// The 1UP banner ends once its upward motion stops, and the hurry banner once it is 50
		// units past the right edge.
		if ( showOneUp && bannerVelY >= 0 )
		{
			showOneUp = false;
		}
		if ( showHurry && bannerX >= screenWidth + Game.scaledSize( 50 ) )
		{
			showHurry = false;
		}
		if ( !bonusLevel && ( isState( 3 ) || isState( 0 ) || isState( 4 ) ) )
		{
			if ( pointerFlash )
			{
				pointerFlash = false;
			} else if ( flashCountdown > 0 )
			{
				flashCountdown--;
				if ( flashCountdown == 0 )
				{
					flashCountdown = -1;
					pointerFlash = true;
				}
			} else
			{
				// the closer the target, the faster the pointer flashes
				flashCountdown = Math.max( 1, Game.distance( cameraPos.x, cameraPos.y, target.position.x, target.position.y ) / 20000 );
				// Example: a distance of 100000 gives a 5-tick countdown; from 420000 up the
				// result exceeds 20 and is discarded, so a far target does not flash.
				if ( flashCountdown > 20 )
				{
					flashCountdown = -1;
				}
			}
		}
		if ( bannerAccelX != 0 )
		{
			bannerVelX += bannerAccelX;
		}
		if ( bannerAccelY != 0 )
		{
			bannerVelY += bannerAccelY;
		}
		if ( bannerVelX != 0 )
		{
			bannerX += bannerVelX;
		}
		if ( bannerVelY != 0 )
		{
			bannerY += bannerVelY;
		}
		// The banner never rises into the HUD: its y is held at least one large-font line below
		// hudHeight.
		if ( bannerY < hudHeight + Game.fontLineH[1] )
		{
			bannerY = hudHeight + Game.fontLineH[1];
		}
		// Twinned movers have bools[6] and bools[7] cleared once per tick, before any sub-step.
		for ( int k = 0; k < this.movers.length; k++ )
		{
			Sprite mover = this.movers[k];
			if ( mover.twins != null )
			{
				mover.bools[6] = false;
				mover.bools[7] = false;
			}
		}
		if ( isState( 0 ) )
		{
			applyPlatformInput();
		}
		// Map view (state 4) freezes the world: only the camera moves and visibility of moving
		// sprites is refreshed.
		if ( !isState( 4 ) )
		{
			decayRotation();
			applyPlayerForces();
			moveParticles();
			// player.ints[5] keeps the x velocity from before this tick's motion, unless
			// recordVelocity was cleared to skip one tick.
			if ( recordVelocity )
			{
				player.ints[5] = player.velocity.x;
			} else
			{
				recordVelocity = true;
			}
			// Splitting the tick into four moves, each followed by collision, limits how far the
			// player travels between checks.
			for ( int k = 0; k < 4; k++ )
			{
				if ( isState( 0 ) )
				{
					moveMovers( 64 );
				}
				if ( movementEnabled )
				{
					moveActor( player, 64 );
				}
				if ( collisionsEnabled )
				{
					collide( player, 64 );
				}
			}
			// During play a player touching nothing is lost once its top is below the level or it
			// is more than 46080 (180 pixels) past either side.
			if ( state == 0 && !player.inContact
					&& ( player.top > levelHeightFixed || player.left < -46080 || player.left + player.width > levelWidthFixed + 46080 ) )
			{
				endLevelLose();
			}
			// Queued removals are unlinked before queued additions are appended, and visibility is
			// refreshed after the camera has moved.
			rebuildMovers();
			updateCamera( false );
			updateActors();
			removePendingActors();
			addPendingActors();
			updateVisibility();
			if ( isState( 0 ) )
			{
				findActivePlatform();
			}
			// Every 25 ticks, 70% of the time a rising effect appears around the camera; otherwise
			// an effect with frame 17 or 18 crosses the screen, entering from the right half the
			// time unless the player moves left faster than 1280, in which case it always enters
			// from the left.
			if ( this.theme == 1 )
			{
				if ( tickCount >= nextSpawn )
				{
					nextSpawn = tickCount + 25;
					if ( Game.randomAbs( 100 ) < 70 )
					{
						// Rising effects start a quarter screen ahead of the player's horizontal
						// direction, spread by up to two screen widths, and below the lower screen
						// edge.
						int baseX = cameraPos.x;
						int spawnX;
						if ( player.velocity.x > 0 )
						{
							spawnX = baseX + Game.intToFix( Game.unscaledSize( screenWidth >> 2 ) );
						} else
						{
							spawnX = baseX - Game.intToFix( Game.unscaledSize( screenWidth >> 2 ) );
						}
						Sprite effect = Sprite.createParticle( 1, 10, spawnX + Game.randomSigned( Game.intToFix( screenWidth << 1 ) ),
								cameraPos.y + Game.intToFix( ( screenHeight >> 1 ) - cameraOffsetY ) );
						effect.removeAtAnimEnd = false;
						effect.velocity.y = -( 256 + Game.randomAbs( 256 ) );
						addActor( effect );
					} else
					{
						Sprite effect = Sprite.createParticle( 4, Game.randomAbs( 100 ) < 50 ? 17 : 18, 0,
								cameraPos.y + Game.intToFix( screenHeight / 3 ) + Game.randomSigned( Game.intToFix( 2 * screenHeight / 3 ) )
										- Game.intToFix( cameraOffsetY ) );
						effect.removeAtAnimEnd = false;
						if ( player.velocity.x >= -1280 && Game.randomAbs( 100 ) >= 50 )
						{
							effect.setX( cameraPos.x + Game.intToFix( Game.unscaledSize( screenWidth >> 1 ) + Game.tileWidth( 17 ) ) );
							effect.velocity.x = -( 256 + Game.randomAbs( 512 ) );
							effect.setState( 0 );
						} else
						{
							effect.setX( cameraPos.x - Game.intToFix( Game.unscaledSize( screenWidth >> 1 ) + Game.tileWidth( 17 ) ) );
							effect.velocity.x = 256 + Game.randomAbs( 512 );
							effect.setState( 1 );
						}
						addActor( effect );
					}
				}
			} else if ( this.theme == 2 && tickCount >= nextSpawn )
			{
				// Theme 2 spawns one rising, drifting effect per spawnInterval ticks, lasting 1500
				// ms plus up to 3000 more.
				nextSpawn = tickCount + spawnInterval();
				int baseX = cameraPos.x;
				int spawnX;
				if ( player.velocity.x > 0 )
				{
					spawnX = baseX + Game.intToFix( Game.unscaledSize( screenWidth >> 2 ) );
				} else
				{
					spawnX = baseX - Game.intToFix( Game.unscaledSize( screenWidth >> 2 ) );
				}
				Sprite effect = Sprite.createParticle( 3, -1, spawnX + Game.randomSigned( Game.intToFix( screenWidth << 1 ) ),
						cameraPos.y + Game.intToFix( ( screenHeight >> 1 ) - cameraOffsetY ) );
				effect.removeAtAnimEnd = false;
				effect.bools[0] = true;
				effect.ints[1] = effect.position.x;
				effect.bools[2] = true;
				effect.velocity.x = -( 256 + Game.randomAbs( 5 ) * 256 );
				// Horizontal acceleration opposes a quarter of the starting speed, slowing the
				// drift.
				effect.accel.x = -( effect.velocity.x >> 2 );
				effect.velocity.y = -256 - Game.randomAbs( 768 );
				effect.ints[2] = 1 + Game.randomAbs( 3 );
				int lifetime = 1500 + Game.randomAbs( 3000 );
				effect.expireTime = timeMs + lifetime;
				int frames = lifetime / 50;
				// start colour and per-frame colour fade over its lifetime
				effect.ints[3] = 16762880;
				// Red and green fall by 135 and 174 spread over lifetime / 50 frames: a 3000 ms
				// effect has 60 frames and loses 2 of red (135 / 60) and 2 of green (174 / 60) per
				// frame.
				effect.ints[4] = -( 135 / frames << 16 );
				effect.ints[5] = -( 174 / frames << 8 );
				addActor( effect );
			}
		} else
		{
			updateCamera( false );
			for ( Sprite actor = this.firstActor; actor != null; actor = actor.next )
			{
				if ( ( actor.kind == 2 || actor.kind == 8 || actor.kind == 10 || actor.kind == 11 || actor.kind == 7 )
						&& ( actor.kind != 7 || actor.children[0] != null ) && ( actor.kind != 2 || actor.ints[16] == 1 ) )
				{
					actor.onScreen = actor.isOnScreen();
				}
			}
			updateVisibility();
		}
		tickCount++;
		timeMs += 50;
		// Both counters return to zero just under Integer.MAX_VALUE so adding 50 cannot overflow.
		if ( timeMs > 2147483547 )
		{
			tickCount = 0;
			timeMs = 0;
		}
		if ( state == 0 )
		{
			int previousTime = this.timeLeft;
			// Time trial: the clock counts up and ends the level at 599990 ms, just under ten
			// minutes.
			if ( mode == 3 )
			{
				this.timeLeft += 50;
				if ( this.timeLeft > 599990 )
				{
					this.timeLeft = 599990;
					endLevelTimeUp();
				}
			} else
			{
				this.timeLeft -= 50;
				// Crossing ten seconds starts the hurry banner from off the left edge and
				// dispatches command 3 with 7; it fires once, since it needs the previous value at
				// or above 10000.
				if ( previousTime >= 10000 && this.timeLeft < 10000 )
				{
					showHurry = true;
					bannerX = -Game.scaledSize( 50 );
					bannerAccelX = 0;
					bannerVelX = Game.scaledSize( 13 );
					GameCanvas.dispatchCommand( 3, 7 );
				}
				if ( this.timeLeft < 0 )
				{
					this.timeLeft = 0;
					endLevelTimeUp();
				}
			}
		}
		updateSpeed();
		// Fire or key 64 during the intro or flyover skips it: the camera heads for the goal at
		// 15360 and step 3 waits for it to arrive; the key is consumed, so the menu check at the
		// end does not also see it.
		if ( ( isStateStep( 2, 1 ) || isState( 1 ) ) && ( Game.consumeFire() || Game.consumeKey( 64 ) ) )
		{
			cameraTarget.setPosition( Game.intToFix( cameraPath[cameraPath.length - 2] ),
					Game.intToFix( cameraPath[cameraPath.length - 1] ) );
			cameraMaxSpeed = 15360;
			cameraMode = 0;
			setStateStep( 2, 3 );
		}
		if ( isState( 3 ) )
		{
			// From step 2 on, fire starts play early.
			if ( isStateAtLeast( 3, 2 ) && ( Game.consumeFire() || Game.consumeKey( 64 ) ) )
			{
				beginPlay();
			}
			// Every other tick except in step 3, a spark leaves the goal at a random height,
			// moving left with a drag of a quarter of its start speed.
			if ( !isStateStep( 3, 3 ) && tickCount % 2 == 0 )
			{
				Sprite spark = Sprite.createParticle( 0, Game.randomAbs( 2 ) == 0 ? 4 : 11, goalX, goalY + 2048 + Game.randomSigned( 10240 ) );
				spark.bools[0] = true;
				spark.bools[1] = Game.randomAbs( 2 ) == 0;
				spark.ints[1] = goalX;
				spark.enabled = false;
				spark.bools[2] = true;
				spark.velocity.x = -( 5120 + Game.randomAbs( 5 ) * 256 );
				spark.accel.x = -( spark.velocity.x >> 2 );
				spark.velocity.y = -Game.randomAbs( 768 );
				addActor( spark );
			}
			switch ( step )
			{
			// Step 1 shows the bobbing arrow for 300 ms, then places the player at the goal, makes
			// the camera follow it and slides the banner in from the left.
			case 1:
				if ( timeMs > stateTime + 300 )
				{
					player.animSpeed = 8;
					player.ints[2] = 6;
					player.setState( 6 );
					player.setPosition( goalX, goalY );
					cameraTarget = player;
					bannerX = 0;
					bannerVelX = Game.scaledSize( 26 );
					bannerAccelX = -2;
					bannerY = screenHeight >> 1;
					bannerVelY = 0;
					bannerAccelY = 0;
					Game.clearKey( 16 );
					Game.clearKey( 65536 );
					Game.clearKey( 64 );
					setStateStep( 3, 2 );
				}
				break;
			case 2:
				// The banner moves toward screen centre at half the remaining gap, at least 4 per
				// tick, so 40 from centre gives 20.
				bannerVelX = Math.max( 4, Math.abs( ( screenWidth >> 1 ) - bannerX ) >> 1 );
				// Pulls the player slightly upward while waiting.
				player.accel.y = -8;
				if ( timeMs > stateTime + 1000 )
				{
					bannerX = screenWidth >> 1;
					bannerVelX = 0;
					bannerAccelX = -8;
					bannerY = 0;
					bannerVelY = 0;
					bannerAccelY = 0;
					setStateStep( 3, 3 );
				}
				break;
			// Step 3 draws the start text as two halves at centre minus and plus bannerX; bannerX
			// shrinks from half the screen, so the halves close in from the edges and are held at
			// the centre when it reaches 0. Play starts 600 ms after the step began.
			case 3:
				if ( bannerX < 0 )
				{
					bannerX = 0;
					bannerVelX = 0;
				}
				if ( timeMs > stateTime + 600 )
				{
					beginPlay();
				}
				break;
			default:
				break;
			}
			bobOffset += bobVelocity;
			if ( bobOffset < -BOB_AMPLITUDE )
			{
				bobOffset = -BOB_AMPLITUDE;
				bobVelocity = BOB_SPEED;
			} else if ( bobOffset > BOB_AMPLITUDE )
			{
				bobOffset = BOB_AMPLITUDE;
				bobVelocity = -BOB_SPEED;
			}
		} else if ( isState( 7 ) )
		{
			switch ( step )
			{
			// Step 1 shows the result for 800 ms; step 2 waits for a key or up to 1500 ms, then
			// launches the player upward with gravity and collisions off.
			case 1:
				if ( timeMs > stateTime + 800 )
				{
					player.setState( 5 );
					Game.clearInput();
					setStateStep( 7, 2 );
				}
				break;
			case 2:
				if ( !Game.consumeFire() && !Game.consumeKey( 64 ) && timeMs <= stateTime + 1500 )
				{
					break;
				}
				player.velocity.y = -6144;
				cameraMaxSpeed = 12288;
				player.setState( 6 );
				gravityEnabled = false;
				collisionsEnabled = false;
				setStateStep( 7, 3 );
				break;
			// Step 3 ends when the player is more than a screen above the top or a key is pressed;
			// either way the level score is added once and the summary menu is built.
			case 3:
				if ( !Game.consumeFire() && !Game.consumeKey( 64 ) )
				{
					if ( player.screenY - player.offsetY < -screenHeight )
					{
						addScore( levelScore );
						buildMenu( 7, 5 );
						setStateStep( 7, 5 );
					}
					break;
				}
				Game.clearInput();
				addScore( levelScore );
				buildMenu( 7, 5 );
				setStateStep( 7, 5 );
				break;
			case 5:
				if ( !Game.consumeFire() && !Game.consumeKey( 64 ) )
				{
					break;
				}
				buildMenu( 7, 6 );
				setStateStep( 7, 6 );
				break;
			// Step 6 picks what follows the statistics. Outside modes 1 and 3 the last level first
			// checks the score table; a newly unlocked level shows step 7, the course end finishes
			// the run, and otherwise overlay 10 loads the next level. Modes 1 and 3 retry with
			// overlay 11, or move on with 10 in multiplayer.
			case 6:
				if ( !Game.consumeFire() && !Game.consumeKey( 64 ) )
				{
					break;
				}
				if ( mode != 1 && mode != 3 )
				{
					int nextLevel;
					if ( ( nextLevel = nextLevelId( levelPosition ) ) == -1 )
					{
						checkScoreTable();
					}
					if ( unlockedNext )
					{
						buildMenu( 7, 7 );
						setStateStep( 7, 7 );
						break;
					}
					if ( nextLevel == -1 )
					{
						finishRun( true );
						break;
					}
					Game.setOverlay( false, 10 );
					break;
				}
				if ( Game.multiplayer )
				{
					Game.setOverlay( false, 10 );
					break;
				}
				Game.setOverlay( false, 11 );
				break;
			case 7:
				if ( !Game.consumeFire() && !Game.consumeKey( 64 ) )
				{
					break;
				}
				if ( nextLevelId( levelPosition ) == -1 )
				{
					finishRun( true );
					break;
				}
				Game.setOverlay( false, 10 );
				break;
			default:
				break;
			}
		} else if ( isState( 2 ) )
		{
			if ( isStateStep( 2, 1 ) )
			{
				// Flyover: a path point counts as reached within 12800 (50 pixels), or 5120 (20
				// pixels) on the final leg, and the target moves to the next pair; past the last
				// pair the camera switches to direct chase.
				boolean lastLeg = pathIndex > ( cameraPath.length >> 1 ) - 2;
				int reach = lastLeg ? 5120 : 12800;
				if ( Math.abs( cameraPos.x - cameraTarget.position.x ) < reach && Math.abs( cameraPos.y - cameraTarget.position.y ) < reach )
				{
					pathIndex++;
					if ( pathIndex > ( cameraPath.length >> 1 ) - 1 )
					{
						cameraMode = 0;
						setStateStep( 2, 2 );
					} else
					{
						cameraTarget.setPosition( Game.intToFix( cameraPath[pathIndex << 1] ),
								Game.intToFix( cameraPath[( pathIndex << 1 ) + 1] ) );
					}
				}
			} else if ( isStateStep( 2, 2 ) )
			{
				if ( timeMs > stateTime + 400 )
				{
					showStartSequence();
				}
			} else if ( isStateStep( 2, 3 ) && Math.abs( cameraPos.x + cameraLeadX - cameraTarget.position.x ) <= 2560
					&& Math.abs( cameraPos.y + cameraLeadY - cameraTarget.position.y ) <= 2560 )
			{
				setStateStep( 2, 2 );
			}
		} else if ( isState( 1 ) )
		{
			// The intro text stays 500 ms before the flyover starts.
			if ( timeMs > stateTime + 500 )
			{
				startFlyover();
			}
		} else if ( isState( 5 ) )
		{
			// The fall banner drops from the top and bounces: faster than 8 it rebounds upward at
			// 5, otherwise it stops at mid-screen.
			if ( bannerY > screenHeight >> 1 )
			{
				bannerY = screenHeight >> 1;
				if ( bannerVelY > Game.scaledSize( 8 ) )
				{
					bannerVelY = -Game.scaledSize( 5 );
				} else
				{
					bannerAccelY = 0;
					bannerVelY = 0;
				}
			}
			// A key or two seconds, with no overlay open, moves on through handleFailure.
			if ( !Game.isOverlayActive() && ( Game.consumeFire() || Game.consumeKey( 64 ) || timeMs > stateTime + 2000 ) )
			{
				handleFailure();
			}
		} else if ( isState( 6 ) )
		{
			if ( !Game.isOverlayActive() && ( Game.consumeFire() || Game.consumeKey( 64 ) || timeMs > stateTime + 2000 ) )
			{
				handleFailure();
			}
		} else if ( isState( 8 ) )
		{
			// Run over: step 3 (completed) always goes to step 2, step 1 (failed) only if the
			// score qualifies for the table and otherwise closes with overlay 13; step 2 closes
			// with overlay 13.
			if ( isStateStep( 8, 1 ) )
			{
				if ( Game.consumeFire() || Game.consumeKey( 64 ) )
				{
					if ( qualifiesForTable )
					{
						buildMenu( 8, 2 );
						setStateStep( 8, 2 );
					} else
					{
						Game.setOverlay( false, 13 );
					}
				}
			} else if ( isStateStep( 8, 3 ) )
			{
				if ( Game.consumeFire() || Game.consumeKey( 64 ) )
				{
					buildMenu( 8, 2 );
					setStateStep( 8, 2 );
				}
			} else if ( isStateStep( 8, 2 ) && ( Game.consumeFire() || Game.consumeKey( 64 ) ) )
			{
				Game.setOverlay( false, 13 );
			}
		}
		// Map-view arrows pulse between offsets 0 and 3.
		if ( cameraMode == 2 )
		{
			arrowPulse += arrowPulseStep;
			if ( arrowPulse >= 3 )
			{
				arrowPulseStep = -1;
			} else if ( arrowPulse <= 0 )
			{
				arrowPulseStep = 1;
			}
		}
		// Key 64 not consumed above opens menu 4 in modes 0 and 2 or menu 5 in modes 1 and 3;
		// other modes do nothing.
		if ( Game.consumeKey( 64 ) )
		{
			if ( mode != 1 && mode != 3 )
			{
				if ( mode == 0 || mode == 2 )
				{
					Game.selectMenuAt( 4, 0 );
				}
				return;
			}
			Game.selectMenuAt( 5, 0 );
			return;
		}
	}

	// sorts the static actors into a coarse grid used for visibility checks
	public final void buildGrid()
	{
		Sprite[] candidates = new Sprite[movers.length + obstacles.length + bonuses.length];
		int count = 0;
		for ( int k = 0; k < movers.length; k++ )
		{
			Sprite mover = movers[k];
			// Only sprites that stay in place are gridded: arms whose ints[16] is not 1 and labels
			// without a platform, along with all obstacles and bonuses.
			if ( mover.kind == 2 && mover.ints[16] != 1 || mover.kind == 7 && mover.children[0] == null )
			{
				candidates[count++] = movers[k];
			}
		}
		for ( int k = 0; k < obstacles.length; k++ )
		{
			candidates[count++] = obstacles[k];
		}
		for ( int k = 0; k < bonuses.length; k++ )
		{
			candidates[count++] = bonuses[k];
		}
		cellWidth = levelWidthFixed / gridSize;
		cellHeight = levelHeightFixed / gridSize;
		grid = new Sprite[gridCells][];
		Vector[] cells = new Vector[gridCells];
		// The loop stops at the first empty slot, since candidates is sized for all movers but
		// filled only with the chosen ones.
		for ( int k = 0; k < candidates.length && candidates[k] != null; k++ )
		{
			// Cell from fixed point position: in a 600-pixel wide level cellWidth is 153600 / 6 =
			// 25600, and x = 300 pixels (76800) gives column 3.
			int column = candidates[k].position.x / cellWidth;
			int row = candidates[k].position.y / cellHeight;
			int cell = row * gridSize + column;
			if ( cells[cell] == null )
			{
				cells[cell] = new Vector();
			}
			cells[cell].addElement( candidates[k] );
		}
		for ( int cell = 0; cell < gridCells; cell++ )
		{
			if ( cells[cell] != null )
			{
				grid[cell] = new Sprite[cells[cell].size()];
				cells[cell].copyInto( grid[cell] );
				for ( int k = 0; k < grid[cell].length; k++ )
				{
					// Each sprite records its cell array in slots and its index in slot.
					grid[cell][k].slot = k;
					grid[cell][k].slots = grid[cell];
				}
			}
		}
	}

	/**
	 * Refreshes onScreen only for gridded sprites in cells overlapping a box two screens wide and
	 * two tall around cameraPos; cells outside keep their old value. When the camera moves 6400 or
	 * more per tick on either axis, the box test is skipped and every cell is refreshed.
	 */
	public final void updateVisibility()
	{
		viewLeft = cameraX;
		viewRight = cameraX + screenWidth;
		viewTop = cameraY;
		viewBottom = cameraY + screenHeight;
		boolean fastCamera = !( Math.abs( cameraVelocity.x ) < 6400 && Math.abs( cameraVelocity.y ) < 6400 );
		int areaWidth = 0;
		int areaHeight = 0;
		int areaX = 0;
		int areaY = 0;
		if ( !fastCamera )
		{
			// The shift by 8 turns pixels into fixed point, and unscaledSize turns screen units
			// back into level units.
			areaWidth = Game.unscaledSize( screenWidth << 1 << 8 );
			areaHeight = Game.unscaledSize( viewBottom - viewTop << 1 << 8 );
			areaX = cameraPos.x - ( areaWidth >> 1 );
			areaY = cameraPos.y - ( areaHeight >> 1 );
		}
		for ( int cell = 0; cell < gridCells; cell++ )
		{
			if ( grid[cell] != null )
			{
				int cellX = cell % gridSize * cellWidth;
				int cellY = cell / gridSize * cellHeight;
				if ( fastCamera || Game.rectOverlap( areaX, areaY, areaWidth, areaHeight, cellX, cellY, cellWidth, cellHeight ) )
				{
					for ( int k = 0; k < grid[cell].length; k++ )
					{
						if ( grid[cell][k] != null )
						{
							grid[cell][k].onScreen = grid[cell][k].isOnScreen();
						}
					}
				}
			}
		}
	}

	/**
	 * Advances the two shared frames, then for every linked actor clears acceleration, except kind
	 * 9 actors with bools[2] set, which keep the drag they were spawned with, and updates all but
	 * kind 3.
	 */
	public final void updateActors()
	{
		bananaAnimFrame = Game.advanceTile( 2, bananaAnimFrame, 1 );
		bunchAnimFrame = Game.advanceTile( 3, bunchAnimFrame, 1 );
		for ( Sprite actor = this.firstActor; actor != null; actor = actor.next )
		{
			if ( actor.kind != 9 || !actor.bools[2] )
			{
				actor.accel.setXY( 0, 0 );
			}
			if ( actor.kind != 3 )
			{
				actor.update();
			}
		}
	}

	/**
	 * The player gets state 3 when target lies more than 2560 (10 pixels) left of the goal on a
	 * normal level, otherwise state 2.
	 */
	public final void beginPlay()
	{
		if ( !bonusLevel && target.position.x < goalX - 2560 )
		{
			player.setState( 3 );
		} else
		{
			player.setState( 2 );
		}
		gravityEnabled = true;
		collisionsEnabled = true;
		setState( 0 );
	}

	/**
	 * Decides what follows a fall or time-up. Outside modes 1 and 3, a normal level with no lives
	 * left sets lives to -1 and offers a continue (overlay 4) if any remain outside demo mode,
	 * else ends the run; a bonus level moves on (overlay 10); otherwise overlay 12 retries and
	 * handleTransition takes the life. Modes 1 and 3 retry with overlay 11.
	 */
	public final void handleFailure()
	{
		attempts[Game.nameIndex]++;
		if ( mode != 1 && mode != 3 )
		{
			if ( !bonusLevel && lives[Game.nameIndex] == 0 )
			{
				lives[Game.nameIndex]--;
				if ( !Game.isDemoMode() && continues[Game.nameIndex] > 0 )
				{
					attempts[Game.nameIndex] = 0;
					Game.setOverlay( false, 4 );
					return;
				}
				finishRun( false );
				return;
			}
			if ( bonusLevel )
			{
				stageProgress[Game.nameIndex]++;
				Game.setOverlay( false, 10 );
				return;
			}
			Game.setOverlay( false, 12 );
			return;
		}
		Game.setOverlay( false, 11 );
	}

	/**
	 * Per-tick spin damping for kind 2 movers. Arms (ints[16] 2) brake against their spin ints[17]
	 * unless steered and stop below 10; ints[16] 3 brakes at half strength; others, when not held
	 * and steered, turn the angle left in ints[21] into spin: all of it up to 256, otherwise a
	 * quarter plus the ints[26] boost while ints[29] is 2, capped at the remaining angle. A
	 * remaining 1024 gives 256.
	 */
	public final void decayRotation()
	{
		for ( int k = 0; k < movers.length; k++ )
		{
			Sprite mover = movers[k];
			if ( mover.kind == 2 )
			{
				if ( mover.ints[16] == 2 )
				{
					if ( mover != activePlatform || inputFlags == 0 )
					{
						mover.ints[18] += -mover.ints[17];
						if ( Math.abs( mover.ints[17] ) < 10 )
						{
							mover.ints[17] = 0;
							mover.ints[18] = 0;
						}
					}
				} else if ( mover.ints[16] == 3 )
				{
					mover.ints[18] += -( mover.ints[17] >> 1 );
				} else if ( !mover.bools[0] || inputFlags == 0 )
				{
					if ( Math.abs( mover.ints[21] ) > 0 )
					{
						if ( Math.abs( mover.ints[21] ) <= 256 )
						{
							mover.ints[17] = mover.ints[21];
						} else
						{
							mover.ints[17] = mover.ints[21] >> 2;
							if ( mover.ints[29] == 2 )
							{
								if ( mover.ints[21] < 0 )
								{
									mover.ints[17] -= mover.ints[26];
								} else
								{
									mover.ints[17] += mover.ints[26];
								}
							}
							mover.ints[17] = Game.clampAbs( mover.ints[17], Math.abs( mover.ints[21] ) );
						}
					} else
					{
						mover.ints[17] = 0;
					}
				}
			}
		}
	}

	/**
	 * Turns steering into spin on the active platform: a direction key sets spin ints[17] to the
	 * base speed ints[22] in that direction if it was zero or opposite, and adds ints[24] to the
	 * push ints[18]. For arms, every arm from the first along children[2] gets the same; a single
	 * platform drops its boost when ints[29] is 2 or the boost direction ints[27] opposes the key.
	 */
	public final void applyPlatformInput()
	{
		if ( activePlatform != null )
		{
			if ( activePlatform.ints[16] != 3 )
			{
				if ( ( inputFlags & 2 ) != 0 )
				{
					if ( activePlatform.ints[16] == 2 )
					{
						for ( Sprite arm = activePlatform.children[1]; arm != null; arm = arm.children[2] )
						{
							if ( arm.ints[17] <= 0 )
							{
								arm.ints[17] = arm.ints[22];
							}
							arm.ints[18] += arm.ints[24];
						}
					} else
					{
						if ( activePlatform.ints[17] <= 0 )
						{
							activePlatform.ints[17] = activePlatform.ints[22];
						}
						activePlatform.ints[18] += activePlatform.ints[24];
						if ( activePlatform.ints[29] == 2 || activePlatform.ints[27] == 8 )
						{
							activePlatform.ints[29] = 0;
							activePlatform.ints[26] = 0;
						}
					}
				} else if ( ( inputFlags & 4 ) != 0 )
				{
					if ( activePlatform.ints[16] == 2 )
					{
						for ( Sprite arm = activePlatform.children[1]; arm != null; arm = arm.children[2] )
						{
							if ( arm.ints[17] >= 0 )
							{
								arm.ints[17] = -arm.ints[22];
							}
							arm.ints[18] += -arm.ints[24];
						}
					} else
					{
						if ( activePlatform.ints[17] >= 0 )
						{
							activePlatform.ints[17] = -activePlatform.ints[22];
						}
						activePlatform.ints[18] += -activePlatform.ints[24];
						if ( activePlatform.ints[29] == 2 || activePlatform.ints[27] == 4 )
						{
							activePlatform.ints[29] = 0;
							activePlatform.ints[26] = 0;
						}
					}
				} else if ( activePlatform.ints[29] == 1 )
				{
					activePlatform.ints[29] = 2;
				}
			}
			// With ints[16] 0 or 1 the angle lives between 8960 and 83200 (35 and 325 degrees):
			// left under 23040 (90) pins it at 8960 and right above 69120 (270) pins it at 83200,
			// stopping spin. With bools[4] set, each push against a stop adds 64 to the boost
			// ints[26] and records its direction in ints[27].
			if ( activePlatform.ints[16] == 0 || activePlatform.ints[16] == 1 )
			{
				if ( inputFlags == 2 )
				{
					if ( activePlatform.ints[19] < 23040 && activePlatform.ints[19] >= 8960 )
					{
						if ( activePlatform.bools[4] )
						{
							activePlatform.ints[29] = 1;
							activePlatform.ints[26] += 64;
							activePlatform.ints[27] = 4;
						}
						activePlatform.ints[19] = 8960;
						activePlatform.ints[21] = -8960;
						activePlatform.ints[17] = 0;
						activePlatform.ints[18] = 0;
						return;
					}
				} else if ( inputFlags == 4 )
				{
					int limit = 83200;
					if ( activePlatform.ints[19] > 69120 && activePlatform.ints[19] <= limit )
					{
						if ( activePlatform.bools[4] )
						{
							activePlatform.ints[29] = 1;
							activePlatform.ints[26] += 64;
							activePlatform.ints[27] = 8;
						}
						activePlatform.ints[19] = limit;
						activePlatform.ints[21] = 8960;
						activePlatform.ints[17] = 0;
						activePlatform.ints[18] = 0;
					}
				}
			}
		}
	}

	// averages the player's speed over the last five frames
	public final void updateSpeed()
	{
		if ( !isState( 0 ) )
		{
			speedDisplay = 0;
			return;
		}
		int speed;
		// When sameCell finds position and lastPosition matching the sample is 0, otherwise
		// velocity length / 5; an animating player shows at least 1, and each raw sample adds to
		// distance.
		if ( player.position.sameCell( player.lastPosition ) )
		{
			speed = 0;
		} else
		{
			speed = player.velocity.length() / 5;
		}
		for ( int k = 0; k < speedSamples.length - 1; k++ )
		{
			speedSamples[k] = speedSamples[k + 1];
		}
		speedSamples[4] = speed;
		int sum = 0;
		for ( int k = 0; k < 5; k++ )
		{
			sum += speedSamples[k];
		}
		// Samples 10, 20, 30, 0 and 40 show 20.
		speedDisplay = sum / 5;
		if ( speedDisplay == 0 && player.animSpeed > 0 )
		{
			speedDisplay = 1;
		}
		distance += speed;
	}

	/**
	 * Moves and turns movers for one sub-step. Path platforms (ints[16] 1) ride their path; a kind
	 * 2 mover with spin ints[17] or push ints[18] folds push into spin, clamps spin to ints[23]
	 * (four times that while boosted), turns angle ints[19] and subtracts the turn from ints[21].
	 * Arms with bools[5] copy spin and angle from the first arm instead. The outline is rebuilt
	 * when the angle differs from last tick's ints[20], and the bounds whenever anything moved.
	 */
	public final void moveMovers( int dt )
	{
		for ( int k = 0; k < movers.length; k++ )
		{
			Sprite mover = movers[k];
			boolean moved = false;
			if ( mover.kind == 2 )
			{
				if ( mover.ints[16] == 1 )
				{
					moved = advanceOnPath( mover, dt );
				}
				if ( mover.ints[17] != 0 || mover.ints[18] != 0 )
				{
					if ( mover.ints[16] == 2 && mover.bools[5] )
					{
						mover.ints[17] = mover.children[1].ints[17];
						mover.ints[19] = mover.children[1].ints[19];
						mover.ints[21] = mover.children[1].ints[21];
					} else
					{
						mover.ints[17] += Game.fixMul( mover.ints[18], dt );
						if ( mover.ints[29] == 2 )
						{
							mover.ints[17] = Game.clampAbs( mover.ints[17], 4 * mover.ints[23] );
						} else
						{
							mover.ints[17] = Game.clampAbs( mover.ints[17], mover.ints[23] );
						}
						int turn = Game.fixMul( mover.ints[17], dt );
						mover.ints[19] = mover.ints[19] + turn;
						// keep the angle within one full turn (360 in 8.8 fixed point)
						while ( mover.ints[19] < 0 )
						{
							mover.ints[19] += 92160;
						}
						// An angle of 94720 (370 degrees) becomes 2560 (10); -2560 first becomes
						// 89600 (350).
						mover.ints[19] %= 92160;
						mover.ints[21] -= turn;
					}
					mover.ints[18] = 0;
					// Reaching angle 0 exactly cancels any boost when ints[16] is 0 or 1.
					if ( ( mover.ints[16] == 0 || mover.ints[16] == 1 ) && mover.ints[19] == 0 )
					{
						mover.ints[29] = 0;
						mover.ints[26] = 0;
					}
				}
				if ( mover.ints[20] != mover.ints[19] )
				{
					mover.computeOutline( false );
					moved = true;
				}
				mover.ints[20] = mover.ints[19];
			} else if ( mover.kind == 7 && isState( 0 ) && mover.children[0] != null && ( moved = advanceOnPath( mover, dt ) ) )
			{
				mover.computeOutline( false );
			}
			if ( moved )
			{
				mover.computeBox();
			}
		}
	}

	/**
	 * Recomputes dots once per tick, after all four sub-steps, for kind 2 movers flagged in
	 * bools[3], then clears the flag.
	 */
	public final void rebuildMovers()
	{
		for ( int k = 0; k < movers.length; k++ )
		{
			Sprite mover = movers[k];
			if ( mover.kind == 2 && mover.bools[3] )
			{
				mover.computeDots();
				mover.bools[3] = false;
			}
		}
	}

	// moves a rider along its platform path; returns false when it reached a node
	public final boolean advanceOnPath( Sprite rider, int dt )
	{
		Sprite path;
		int node;
		int direction;
		if ( rider.kind == 7 )
		{
			path = rider.children[0];
			node = rider.ints[16];
			direction = rider.ints[17];
		} else
		{
			path = rider.children[0];
			node = rider.ints[31];
			direction = rider.ints[28];
		}
		int nodeX = path.pathData[0][node << 1];
		int nodeY = path.pathData[0][( node << 1 ) + 1];
		// A node counts as reached once the rider is no longer short of it on any axis it moves
		// along; a rider standing still counts as already there.
		boolean reached = true;
		if ( rider.velocity.x > 0 && rider.position.x < nodeX )
		{
			reached = false;
		} else if ( rider.velocity.x < 0 && rider.position.x > nodeX )
		{
			reached = false;
		} else if ( rider.velocity.y > 0 && rider.position.y < nodeY )
		{
			reached = false;
		} else if ( rider.velocity.y < 0 && rider.position.y > nodeY )
		{
			reached = false;
		}
		if ( reached )
		{
			rider.setPosition( nodeX, nodeY );
			// The next node follows the stored direction; past either end a looping path
			// (bools[0]) wraps and a non-looping one turns back. With 4 nodes, going forward from
			// node 3 gives 0 on a loop or node 2 heading back; going back from node 0 gives 3 or
			// node 1 heading forward.
			int nextNode = node + direction;
			if ( direction > 0 )
			{
				if ( nextNode > path.pathData[0].length / 2 - 1 )
				{
					if ( path.bools[0] )
					{
						nextNode = 0;
					} else
					{
						nextNode = path.pathData[0].length / 2 - 2;
						direction = -1;
					}
				}
			} else if ( nextNode < 0 )
			{
				if ( path.bools[0] )
				{
					nextNode = path.pathData[0].length / 2 - 1;
				} else
				{
					nextNode = 1;
					direction = 1;
				}
			}
			if ( rider.kind == 7 )
			{
				rider.ints[16] = nextNode;
				rider.ints[17] = direction;
			} else
			{
				rider.ints[31] = nextNode;
				rider.ints[28] = direction;
			}
			aimAtNextNode( rider );
			// The sub-step that reaches a node only snaps and re-aims; the rider moves again on
			// the next one.
			return false;
		}
		moveActor( rider, dt );
		return true;
	}

	/**
	 * Sets velocity toward the target node at the path's speed ints[16] on each axis that differs;
	 * when both differ, both become sqrtFix of that speed with their signs kept.
	 */
	public final void aimAtNextNode( Sprite rider )
	{
		Sprite path;
		int node;
		if ( rider.kind == 7 )
		{
			path = rider.children[0];
			node = rider.ints[16];
		} else
		{
			path = rider.children[0];
			node = rider.ints[31];
		}
		int nodeX = path.pathData[0][node << 1];
		int nodeY = path.pathData[0][( node << 1 ) + 1];
		int dx = 0;
		int dy = 0;
		if ( nodeX > rider.position.x )
		{
			dx = path.ints[16];
		} else if ( nodeX < rider.position.x )
		{
			dx = -path.ints[16];
		}
		if ( nodeY > rider.position.y )
		{
			dy = path.ints[16];
		} else if ( nodeY < rider.position.y )
		{
			dy = -path.ints[16];
		}
		if ( dx != 0 && dy != 0 )
		{
			boolean negativeX = dx < 0;
			boolean negativeY = dy < 0;
			int diagonal = Game.sqrtFix( Math.abs( dx ) );
			dx = negativeX ? -diagonal : diagonal;
			dy = negativeY ? -diagonal : diagonal;
		}
		rider.velocity.setXY( dx, dy );
	}

	/**
	 * Clears the held flag bools[0], boost mode ints[29] and ints[32] on every held kind 2 actor
	 * when play ends.
	 */
	public final void releasePlatforms()
	{
		for ( Sprite actor = this.firstActor; actor != null; actor = actor.next )
		{
			if ( actor.kind == 2 && actor.bools[0] )
			{
				actor.ints[29] = 0;
				actor.bools[0] = false;
				actor.ints[32] = 0;
			}
		}
	}

	// picks the rotating platform the player overlaps the most
	public final void findActivePlatform()
	{
		Sprite previous = this.activePlatform;
		Sprite best = null;
		int bestOverlap = 0;
		for ( int k = 0; k < movers.length; k++ )
		{
			Sprite mover = movers[k];
			// Candidates are turnable kind 2 movers whose bounds (ints[0] left, ints[1] right,
			// ints[2] bottom, ints[3] top) the player's box reaches; the score adds horizontal and
			// vertical overlap measured from the side the player is on.
			if ( mover.kind == 2 && mover.ints[16] != 3 && player.position.y - player.height < mover.ints[2]
					&& player.position.x + player.width >= mover.ints[0] && player.position.x - player.width <= mover.ints[1] )
			{
				int horizontal;
				if ( player.position.x < mover.position.x )
				{
					horizontal = player.position.x + ( player.width >> 1 ) - mover.ints[0];
				} else
				{
					horizontal = mover.ints[1] - ( player.position.x - ( player.width >> 1 ) );
				}
				int overlap;
				if ( player.position.y < mover.position.y )
				{
					overlap = horizontal + ( player.position.y + ( player.height >> 1 ) - mover.ints[3] );
				} else
				{
					overlap = horizontal + ( mover.ints[2] - ( player.position.y - ( player.height >> 1 ) ) );
				}
				if ( overlap > bestOverlap )
				{
					best = mover;
					bestOverlap = overlap;
				}
			}
		}
		// If nothing qualifies, the previous active platform stays.
		if ( best != null )
		{
			// Switching releases the old platform, its whole chain for arms; single platforms get
			// ints[32] = 1 only when newly chosen, while every arm of a chain gets it on each
			// call.
			if ( previous != null && best != previous )
			{
				if ( previous.ints[16] == 2 )
				{
					for ( Sprite arm = previous.children[1]; arm != null; arm = arm.children[2] )
					{
						arm.bools[0] = false;
						arm.ints[32] = 0;
					}
				} else
				{
					previous.bools[0] = false;
					previous.ints[26] = 0;
					previous.ints[29] = 0;
					previous.ints[32] = 0;
				}
			}
			if ( best.ints[16] == 2 )
			{
				for ( Sprite arm = best.children[1]; arm != null; arm = arm.children[2] )
				{
					arm.bools[0] = true;
					arm.ints[32] = 1;
				}
			} else
			{
				best.bools[0] = true;
			}
			if ( previous != best )
			{
				best.ints[32] = 1;
			}
			this.activePlatform = best;
		}
	}

	/**
	 * Moves cameraPos one tick. Map view sets velocity from the keys; with a target, snap places
	 * the camera at once, mode 0 sets velocity toward the target, and mode 1 steers toward a speed
	 * of 2048 along the direction to the target, damping near a path point. Velocity is capped at
	 * cameraMaxSpeed, the view may reach 51200 (200 pixels) beyond each level edge, and the pixel
	 * view corner is derived last.
	 */
	public final void updateCamera( boolean snap )
	{
		if ( !snap && worldHidden )
		{
			return;
		}
		if ( cameraMode == 2 )
		{
			// free scrolling with the direction keys
			if ( Game.isPressed( 4 ) )
			{
				cameraVelocity.x = -cameraMaxSpeed;
			} else if ( Game.isPressed( 8 ) )
			{
				cameraVelocity.x = cameraMaxSpeed;
			} else
			{
				cameraVelocity.x = 0;
			}
			if ( Game.isPressed( 1 ) )
			{
				cameraVelocity.y = -cameraMaxSpeed;
			} else if ( Game.isPressed( 2 ) )
			{
				cameraVelocity.y = cameraMaxSpeed;
			} else
			{
				cameraVelocity.y = 0;
			}
		} else if ( cameraTarget != null )
		{
			cameraLeadX = 0;
			cameraLeadY = 0;
			// Vertical lead applies while following a kind 1 target outside states 7 and 3, and in
			// state 3 after its first step.
			if ( cameraTarget.kind == 1 && !isState( 7 ) && !isState( 3 ) || isState( 3 ) && !isStateStep( 3, 1 ) )
			{
				cameraLeadY = cameraOffsetY;
			}
			if ( isState( 0 ) )
			{
				cameraLeadX -= Game.fixToInt( player.velocity.x ) << 2;
			}
			if ( snap )
			{
				cameraPos.x = cameraTarget.position.x - Game.intToFix( cameraLeadX );
				cameraPos.y = cameraTarget.position.y - Game.intToFix( cameraLeadY );
				cameraVelocity.setXY( 0, 0 );
				cameraAccel.setXY( 0, 0 );
			} else if ( cameraMode == 0 )
			{
				int dx = cameraTarget.position.x - ( cameraPos.x + Game.intToFix( cameraLeadX ) );
				int dy = cameraTarget.position.y - ( cameraPos.y + Game.intToFix( cameraLeadY ) );
				// After the first completion step the camera covers half the gap per tick, within
				// cameraMaxSpeed.
				if ( isState( 7 ) && !isStateStep( 7, 1 ) )
				{
					cameraVelocity.x = Game.clampAbs( dx >> 1, cameraMaxSpeed );
					cameraVelocity.y = Game.clampAbs( dy >> 1, cameraMaxSpeed );
				} else
				{
					// The target is approached at a quarter of the gap per tick, but never slower
					// than a minimum of 512 or the remaining gap itself, so it settles without
					// crawling, in either direction.
					cameraVelocity.x = dx < 0 ? Math.min( Math.max( -512, dx ), Game.clampAbs( dx >> 2, cameraMaxSpeed ) )
							: Math.max( Math.min( 512, dx ), Game.clampAbs( dx >> 2, cameraMaxSpeed ) );
					// A gap of 1000 gives max(512, 250) = 512, a gap of 300 gives 300, and a gap
					// of 8000 gives 2000 when under the cap.
					cameraVelocity.y = dy < 0 ? Math.min( Math.max( -512, dy ), Game.clampAbs( dy >> 2, cameraMaxSpeed ) )
							: Math.max( Math.min( 512, dy ), Game.clampAbs( dy >> 2, cameraMaxSpeed ) );
				}
			} else
			{
				// A nonzero Game.cameraHold stops the flyover camera for this tick, skipping the
				// movement and view update below.
				if ( Game.cameraHold != 0 )
				{
					return;
				}
				int velocityX = cameraVelocity.x;
				int velocityY = cameraVelocity.y;
				int accelX = 0;
				int accelY = 0;
				int dx = cameraTarget.position.x - cameraPos.x;
				int dy = cameraTarget.position.y - cameraPos.y;
				// The desired velocity is the direction scaled so that |x| + |y| is 2048: dx 3000
				// and dy 1000 give 1536 and 512.
				int desiredX = Game.fixMulSmall( Game.fixDiv( dx, Math.abs( dx ) + Math.abs( dy ) ), 2048 );
				int desiredY = Game.fixMulSmall( Game.fixDiv( dy, Math.abs( dx ) + Math.abs( dy ) ), 2048 );
				boolean lastLeg = pathIndex > ( cameraPath.length >> 1 ) - 2;
				int reach = lastLeg ? 5120 : 12800;
				// Within reach of the point the camera loses 1/32 of its speed per tick; outside
				// it closes 1/8 of the gap to the desired velocity.
				if ( Math.abs( dx ) < reach )
				{
					accelX = -( velocityX >> 5 );
				} else if ( velocityX != desiredX )
				{
					accelX = ( desiredX - velocityX ) / 8;
				}
				if ( Math.abs( dy ) < reach )
				{
					accelY = -( velocityY >> 5 );
				} else if ( velocityY != desiredY )
				{
					accelY = ( desiredY - velocityY ) / 8;
				}
				cameraAccel.setXY( accelX, accelY );
			}
		}
		cameraVelocity = cameraVelocity.add( cameraAccel );
		cameraAccel.setXY( 0, 0 );
		if ( Math.abs( cameraVelocity.x ) > cameraMaxSpeed )
		{
			cameraVelocity.x = Game.clampAbs( cameraVelocity.x, cameraMaxSpeed );
		}
		if ( Math.abs( cameraVelocity.y ) > cameraMaxSpeed )
		{
			cameraVelocity.y = Game.clampAbs( cameraVelocity.y, cameraMaxSpeed );
		}
		cameraPos = cameraPos.add( cameraVelocity );
		canScrollUp = true;
		canScrollDown = true;
		canScrollLeft = true;
		canScrollRight = true;
		if ( cameraPos.x - Game.intToFix( screenWidth >> 1 ) <= -51200 )
		{
			cameraPos.x = Game.intToFix( screenWidth >> 1 ) - 51200;
			canScrollLeft = false;
		} else if ( cameraPos.x + Game.intToFix( screenWidth >> 1 ) >= levelWidthFixed + 51200 )
		{
			cameraPos.x = levelWidthFixed + 51200 - Game.intToFix( screenWidth >> 1 );
			canScrollRight = false;
		}
		if ( cameraPos.y - Game.intToFix( screenHeight >> 1 ) <= -51200 )
		{
			cameraPos.y = Game.intToFix( screenHeight >> 1 ) - 51200;
			canScrollUp = false;
		} else if ( cameraPos.y + Game.intToFix( screenHeight >> 1 ) >= levelHeightFixed + 51200 )
		{
			cameraPos.y = levelHeightFixed + 51200 - Game.intToFix( screenHeight >> 1 );
			canScrollDown = false;
		}
		// scaledSize maps level units to screen units before the half screen is subtracted, giving
		// the top-left pixel.
		cameraX = Game.fixToInt( Game.scaledSize( cameraPos.x ) ) - ( screenWidth >> 1 );
		cameraY = Game.fixToInt( Game.scaledSize( cameraPos.y ) ) - ( screenHeight >> 1 );
	}

	/**
	 * Queues an unlinked actor for the next addPendingActors; actors with next or previous set are
	 * not queued again. Kind 9 effects also take a pool slot: the first empty one, or else the one
	 * with the largest tick, whose effect is removed.
	 */
	public final void addActor( Sprite actor )
	{
		if ( actor == null )
		{
			return;
		}
		if ( actor.kind == 9 )
		{
			// the particle pool replaces its oldest entry when full
			int oldestAge = -1;
			int oldestIndex = -1;
			boolean placed = false;
			int k = 0;
			while ( k < 10 )
			{
				Sprite existing = particles[k];
				if ( existing != null )
				{
					if ( existing.tick > oldestAge )
					{
						oldestAge = existing.tick;
						oldestIndex = k;
					}
					k++;
					continue;
				}
				actor.container = particles;
				actor.index = k;
				particles[k] = actor;
				placed = true;
				break;
			}
			if ( !placed )
			{
				particles[oldestIndex].remove();
				actor.container = particles;
				actor.index = oldestIndex;
				particles[oldestIndex] = actor;
			}
		}
		if ( actor.next == null && actor.previous == null )
		{
			pendingAdds.addElement( actor );
			return;
		}
	}

	public final void addActors( Sprite[] actors )
	{
		for ( int k = 0; k < actors.length; k++ )
		{
			addActor( actors[k] );
		}
	}

	/**
	 * Appends queued actors to the tail in queue order, re-applies each position through setX and
	 * setY, and empties the queue; update calls it after the list walks of the tick.
	 */
	public final void addPendingActors()
	{
		Enumeration pending = pendingAdds.elements();
		while ( pending.hasMoreElements() )
		{
			Sprite actor = (Sprite) pending.nextElement();
			if ( firstActor == null )
			{
				firstActor = actor;
				lastActor = actor;
			} else
			{
				lastActor.next = actor;
				actor.previous = lastActor;
				lastActor = actor;
			}
			actor.setX( actor.position.x );
			actor.setY( actor.position.y );
		}
		pendingAdds.removeAllElements();
	}

	/**
	 * Removal is deferred to removePendingActors so an actor can be removed while the list is
	 * being walked.
	 */
	public final void removeActor( Sprite actor )
	{
		pendingRemovals.addElement( actor );
	}

	/**
	 * Unlinks each queued actor and fixes head and tail when it was one of them; the actor's typed
	 * array slot is not touched here.
	 */
	public final void removePendingActors()
	{
		Enumeration pending = pendingRemovals.elements();
		while ( pending.hasMoreElements() )
		{
			Sprite actor = (Sprite) pending.nextElement();
			if ( actor.previous != null )
			{
				actor.previous.next = actor.next;
			}
			if ( actor.next != null )
			{
				actor.next.previous = actor.previous;
			}
			if ( actor == firstActor )
			{
				firstActor = actor.next;
			}
			if ( actor == lastActor )
			{
				lastActor = actor.previous;
			}
			actor.previous = null;
			actor.next = null;
		}
		pendingRemovals.removeAllElements();
	}

	/**
	 * Draws the default soft keys only when no overlay is open and drawScene did not draw its own.
	 */
	public final void paint( Graphics graphics )
	{
		drawScene( graphics );
		if ( !Game.isOverlayActive() && showDefaultKeys )
		{
			Game.drawSoftKeys( graphics, 4 );
		}
	}

	/**
	 * Draws back to front: background, rear particles, scenery, movers, obstacles, bonuses,
	 * player, front particles; then, when screenState is 100, the texts and menus of the current
	 * state; then the HUD except on result and run-over menus. Each branch that draws its own soft
	 * keys clears showDefaultKeys.
	 */
	public final void drawScene( Graphics graphics )
	{
		showDefaultKeys = true;
		int offsetX = -cameraX;
		int offsetY = -cameraY;
		drawBackground( graphics );
		if ( !worldHidden )
		{
			drawActors( particles, 1, graphics, offsetX, offsetY );
			drawActors( scenery, 0, graphics, offsetX, offsetY );
			drawActors( movers, 0, graphics, offsetX, offsetY );
			drawActors( obstacles, 0, graphics, offsetX, offsetY );
			drawActors( bonuses, 0, graphics, offsetX, offsetY );
			player.draw( graphics, offsetX, offsetY );
			drawActors( particles, 2, graphics, offsetX, offsetY );
		}
		if ( Game.screenState == 100 )
		{
			if ( isState( 3 ) )
			{
				if ( isStateStep( 3, 1 ) )
				{
					// Arrow over the goal, bobbing by bobOffset, with a label above it.
					int x = Game.scaledSize( Game.fixToInt( goalX ) ) + offsetX;
					int y = Game.scaledSize( Game.fixToInt( goalY ) ) - ( player.pixelHeight >> 1 ) + bobOffset + offsetY;
					arrowImages[2].drawAligned( graphics, x, y, 33 );
					Game.drawFontText( 0, graphics, Game.text( 93 ), x, y - arrowImages[0].height + 3, 65 );
				} else if ( isStateStep( 3, 2 ) )
				{
					Game.drawFontText( 1, graphics, Game.text( 94 ), bannerX, bannerY, Game.multiplayer ? 65 : 3 );
					if ( Game.multiplayer )
					{
						Game.drawFontText( 0, graphics, Game.slotNames[Game.nameIndex], bannerX, bannerY, 17 );
					}
				} else if ( isStateStep( 3, 3 ) )
				{
					String s = Game.text( 95 );
					// The text is split at half its length; the left half is right-aligned at
					// centre minus bannerX (anchor 10) and the right half left-aligned at centre
					// plus bannerX (anchor 6).
					Game.drawFontText( 1, graphics, s.substring( 0, s.length() >> 1 ), ( screenWidth >> 1 ) - bannerX, screenHeight >> 1, 10 );
					Game.drawFontText( 1, graphics, s.substring( s.length() >> 1, s.length() ), ( screenWidth >> 1 ) + bannerX, screenHeight >> 1, 6 );
				}
				if ( isStateAtLeast( 3, 2 ) )
				{
					Game.drawSoftKeys( graphics, 2 );
					showDefaultKeys = false;
				}
			}
			if ( showOneUp )
			{
				Game.drawFontText( 1, graphics, "1UP", screenWidth >> 1, bannerY, 3 );
			}
			if ( showHurry )
			{
				Game.drawFontText( 1, graphics, Game.text( 91 ), bannerX, screenHeight >> 1, 3 );
			}
			if ( isState( 5 ) )
			{
				Game.drawFontText( 1, graphics, Game.text( 90 ), screenWidth >> 1, bannerY, 3 );
			} else if ( isState( 6 ) )
			{
				Game.drawFontText( 1, graphics, Game.text( 92 ), screenWidth >> 1, screenHeight >> 1, 3 );
			}
			if ( isState( 8 ) )
			{
				drawMenu( graphics );
			}
			if ( isState( 1 ) || isState( 2 ) )
			{
				// Intro lines are centred vertically as one block.
				int textHeight = introLines.length * Game.fontLineH[1];
				int y = screenHeight - textHeight >> 1;
				for ( int k = 0; k < introLines.length; k++ )
				{
					Game.drawFontText( 1, graphics, introLines[k], screenWidth >> 1, y, 17 );
					y += Game.fontLineH[1];
				}
			}
			if ( isState( 7 ) )
			{
				if ( isStateStep( 7, 1 ) )
				{
					Game.drawFontText( 1, graphics, bonusLevel ? Game.text( 97 ) : Game.text( 96 ), screenWidth >> 1, bannerY, 65 );
					if ( landingBonus > 0 )
					{
						Game.drawFontText( 1, graphics, new StringBuffer().append( "" ).append( landingBonus ).toString(),
								screenWidth >> 1, bannerY + 1, 17 );
					}
				} else if ( isStateAtLeast( 7, 5 ) )
				{
					drawMenu( graphics );
				}
				if ( !Game.isOverlayActive() )
				{
					if ( !isStateStep( 7, 2 ) && !isStateStep( 7, 3 ) )
					{
						if ( isStateStep( 7, 5 ) || isStateStep( 7, 6 ) || isStateStep( 7, 7 ) )
						{
							Game.drawSoftKeys( graphics, 2 );
							showDefaultKeys = false;
						}
					} else
					{
						Game.drawSoftKeys( graphics, 2 );
						showDefaultKeys = false;
					}
				}
			}
			if ( !Game.isOverlayActive() )
			{
				if ( !isState( 1 ) && !isStateStep( 2, 1 ) && !isState( 1 ) )
				{
					if ( isState( 8 ) || isState( 5 ) || isState( 6 ) )
					{
						Game.drawSoftKeys( graphics, 2 );
						showDefaultKeys = false;
					}
				} else
				{
					Game.drawSoftKeys( graphics, 2 );
					showDefaultKeys = false;
				}
			}
		}
		if ( !isState( 8 ) && !isStateAtLeast( 7, 5 ) )
		{
			drawHud( graphics );
		}
	}

	// layer 0 draws everything, 1 and 2 draw particles behind or in front
	public final void drawActors( Sprite[] actors, int layer, Graphics graphics, int offsetX, int offsetY )
	{
		for ( int k = 0; k < actors.length; k++ )
		{
			Sprite actor = actors[k];
			// Particles with bools[1] set draw in front of the player and others behind; empty or
			// off-screen entries are skipped.
			if ( actor != null && actor.onScreen
					&& ( layer == 0 || layer == 1 && actor.kind == 9 && !actor.bools[1] || layer == 2 && actor.kind == 9 && actor.bools[1] ) )
			{
				actor.draw( graphics, offsetX, offsetY );
			}
		}
	}

	/**
	 * Builds the text of one result screen into menuLines, menuFonts and menuSpacings through
	 * temporary vectors dropped at the end. Each state and step pair has its own content: 7/5 time
	 * and score summary, 7/6 statistics, 7/7 unlock notice, 8/1 and 8/3 run end, 8/2 lives bonus
	 * and rank. menuTop centres the block in the 128-pixel screen above the soft keys.
	 */
	public final void buildMenu( int forState, int forStep )
	{
		menuTextBuffer = new Vector();
		menuFontBuffer = new Vector();
		menuSpacingBuffer = new Vector();
		menuHeight = 0;
		if ( forState == 7 && forStep == 5 )
		{
			addMenuText( Game.text( 100 ), 1, 2 );
			addMenuLine( null, -1, 8 );
			if ( mode == 3 )
			{
				addMenuText( Game.text( 106 ), 0, 3 );
				addMenuText( Game.formatTime( totalScore, true ), 1, 3 );
			} else
			{
				// timeBonus is shown as whole and hundredth parts, so 1234 reads 12.34.
				addMenuText( new StringBuffer().append( Game.text( 107 ) ).append( " " ).append( timeBonus / 100 ).append( "." )
						.append( Game.padLeft( new StringBuffer().append( "" ).append( timeBonus % 100 ).toString(), 2 ) ).append( " " )
						.append( "" ).toString(), 0, 3 );
				if ( timeMultiplier == 1 )
				{
					addMenuText( new StringBuffer().append( Game.text( 109 ) ).append( " " ).append( timeBonus ).toString(), 0, 3 );
				}
				if ( timeMultiplier > 1 )
				{
					// Bitmap fonts use * for the multiply sign, built-in fonts x.
					String times = GameCanvas.bitmapFonts ? "*" : "x";
					addMenuText( new StringBuffer().append( "2 " ).append( times ).append( " " ).append( Game.text( 109 ) ).append( " " )
							.append( timeMultiplier * timeBonus ).toString(), 0, 3 );
				}
				if ( bonusLevel )
				{
					addMenuText( new StringBuffer().append( Game.text( 105 ) ).append( " " ).append( landingBonus ).toString(), 0, 3 );
				}
				addMenuLine( null, -1, 9 );
				addMenuText( Game.text( 104 ), 0, 3 );
				addMenuText( new StringBuffer().append( "" ).append( totalScore ).toString(), 1, 3 );
			}
			if ( newHighScore )
			{
				addMenuLine( null, -1, 4 );
				addMenuText( Game.text( 55 ), 0, 0 );
			}
		} else if ( forState == 7 && forStep == 6 )
		{
			if ( mode != 3 )
			{
				addMenuLine( new StringBuffer().append( Game.text( 110 ) ).append( " " ).append( this.bonusesCollected ).append( "/" )
						.append( bonusesTotal ).toString(), 0, 3 );
			}
			addMenuText( new StringBuffer().append( Game.text( 111 ) ).append( " " ).append( bounceCount ).toString(), 0, 3 );
			addMenuText( new StringBuffer().append( Game.text( 112 ) ).append( " " )
					.append( Game.format( 113, new String[] { new StringBuffer().append( "" ).append( distanceStat ).toString() } ) )
					.toString(), 0, 3 );
			addMenuText( new StringBuffer().append( Game.text( 114 ) ).append( " " )
					.append( Game.format( 115, new String[] { new StringBuffer().append( "" ).append( speedStat ).toString() } ) )
					.toString(), 0, 3 );
			addMenuText( new StringBuffer().append( Game.text( 116 ) ).append( " " ).append( airPercent ).append( "%" ).toString(), 0, 0 );
		} else if ( forState == 7 && forStep == 7 )
		{
			addMenuText( Game.text( 85 ), 0, 3 );
		} else if ( forState == 8 && forStep == 1 )
		{
			addMenuText( Game.text( 98 ), 1, 0 );
		} else if ( forState == 8 && forStep == 3 )
		{
			addMenuText( Game.text( 23 + course + 1 ), 1, 0 );
			addMenuText( Game.text( 99 ), 1, 0 );
		} else if ( forState == 8 && forStep == 2 )
		{
			if ( livesBonus >= 0 )
			{
				addMenuText( Game.text( 102 ), 0, 4 );
				addMenuText( new StringBuffer().append( "" ).append( livesBonus ).toString(), 1, 10 );
			}
			addMenuText( Game.text( 55 ), 1, 10 );
			addMenuText( Game.text( 101 ), 0, 4 );
			// Rank is the slot the score would take in the course's first table, shown from 1.
			addMenuText( new StringBuffer().append( "" )
					.append( Game.findSlot( Game.firstTableOf( course ), scores[Game.nameIndex] ) + 1 ).toString(), 1, 10 );
			addMenuText( Game.text( 103 ), 0, 4 );
			addMenuText( new StringBuffer().append( "" ).append( scores[Game.nameIndex] ).toString(), 1, 0 );
		}
		menuLines = new String[menuTextBuffer.size()];
		menuTextBuffer.copyInto( menuLines );
		menuFonts = Game.toIntArray( menuFontBuffer );
		menuSpacings = Game.toIntArray( menuSpacingBuffer );
		menuTop = ( 128 - Game.softKeyGap >> 1 ) - ( menuHeight >> 1 );
		menuTextBuffer = null;
		menuFontBuffer = null;
		menuSpacingBuffer = null;
	}

	/**
	 * Wraps to 120 pixels and gives each line a gap of 1; the closing spacer's gap is spacing - 1
	 * capped at 2, so spacing 3 and spacing 10 both leave 3 after the last line and spacing 0
	 * leaves 0.
	 */
	public final void addMenuText( String text, int font, int spacing )
	{
		addMenuLines( Game.wrapText( text, 120, font ), font, spacing );
	}

	public final void addMenuLines( String[] lines, int font, int spacing )
	{
		for ( int k = 0; k < lines.length; k++ )
		{
			addMenuLine( lines[k], font, 1 );
		}
		addMenuLine( null, -1, spacing - 1 );
	}

	/**
	 * Null text is a spacer that adds only its gap; gaps are capped at 2, and menuHeight sums font
	 * heights and gaps for centring.
	 */
	public final void addMenuLine( String text, int font, int spacing )
	{
		int gap = Math.min( 2, spacing );
		menuTextBuffer.addElement( text );
		menuFontBuffer.addElement( new Integer( font ) );
		menuSpacingBuffer.addElement( new Integer( gap ) );
		if ( text != null )
		{
			menuHeight += Game.fontLineH[font];
		}
		menuHeight += gap;
	}

	/**
	 * Each line is centred at x 64 (anchor 17 is TOP and HCENTER) and followed by its gap.
	 */
	public final void drawMenu( Graphics graphics )
	{
		int y = this.menuTop;
		for ( int k = 0; k < menuLines.length; k++ )
		{
			if ( menuLines[k] != null )
			{
				Game.drawFontText( menuFonts[k], graphics, menuLines[k], 64, y, 17 );
				y += Game.fontLineH[menuFonts[k]];
			}
			y += menuSpacings[k];
		}
	}

	/**
	 * Fills the static per-theme layer tables through addLayer and converts each column into an
	 * int array; it runs on every construction and rebuilds the same tables.
	 */
	public final void initBackgroundTables()
	{
		if ( layerBuilder == null )
		{
			layerBuilder = new Vector[4][5];
		}
		for ( int i = 0; i < 4; i++ )
		{
			for ( int j = 0; j < 5; j++ )
			{
				layerBuilder[i][j] = new Vector();
			}
		}
		// Theme 0 has three layers, two of them scattered; themes 1 and 2 one each; theme 3 three
		// imageless layers with anchor 7 and parallax 85, 170 and 256, where 256 moves with the
		// camera.
		addLayer( 0, 65538, 0, 85, -1, 1 );
		addLayer( 1, 65546, 0, 85, -1, 1 );
		addLayer( 2, 65541, 0, 85, -1, 1 );
		addLayer( 0, 65539, 1, 105, -1, 2 );
		addLayer( 0, 65540, 1, 125, -1, 3 );
		addLayer( 3, -1, 0, 85, 85, 7 );
		addLayer( 3, -1, 0, 170, 170, 7 );
		addLayer( 3, -1, 0, 256, 256, 7 );
		for ( int i = 0; i < 4; i++ )
		{
			layerImageIds[i] = Game.toIntArray( layerBuilder[i][0] );
			layerScatter[i] = Game.toIntArray( layerBuilder[i][1] );
			layerParallaxX[i] = Game.toIntArray( layerBuilder[i][2] );
			layerParallaxY[i] = Game.toIntArray( layerBuilder[i][3] );
			layerAnchor[i] = Game.toIntArray( layerBuilder[i][4] );
		}
		layerBuilder = null;
	}

	/**
	 * Appends one row across the five columns of the given theme.
	 */
	private void addLayer( int forTheme, int imageId, int scatter, int parallaxX, int parallaxY, int anchor )
	{
		layerBuilder[forTheme][0].addElement( new Integer( imageId ) );
		layerBuilder[forTheme][1].addElement( new Integer( scatter ) );
		layerBuilder[forTheme][2].addElement( new Integer( parallaxX ) );
		layerBuilder[forTheme][3].addElement( new Integer( parallaxY ) );
		layerBuilder[forTheme][4].addElement( new Integer( anchor ) );
	}

	/**
	 * Loads the theme's layer images and sets each layer's y range: anchor 1 runs from 0 to the
	 * bottom edge, anchor 0 from 100 units below the screen to the bottom edge, anchors 2 and 3
	 * from 0 up by half or 69% of the first layer's height. Theme 3 gets no ranges, and theme 0
	 * also lays out its scatter decorations.
	 */
	public final void initBackground()
	{
		int count = layerImageIds[this.theme].length;
		backgroundLayers = new PixelSprite[layerImageIds[this.theme].length];
		for ( int k = 0; k < count; k++ )
		{
			if ( layerImageIds[this.theme][k] != -1 )
			{
				backgroundLayers[k] = new PixelSprite( layerImageIds[this.theme][k] );
			}
		}
		layerScroll = new int[backgroundLayers.length];
		if ( this.theme == 3 )
		{
			layerY = null;
			layerYRange = null;
		} else
		{
			layerY = new int[backgroundLayers.length];
			layerYRange = new int[count << 1];
			for ( int k = 0; k < layerYRange.length; k += 2 )
			{
				int layer = k >> 1;
				if ( layerAnchor[this.theme][layer] == 1 )
				{
					layerYRange[k + 1] = 128 - backgroundLayers[layer].height;
				} else if ( layerAnchor[this.theme][layer] == 0 )
				{
					layerYRange[k] = 128 + Game.scaledSize( 100 );
					layerYRange[k + 1] = 128 - backgroundLayers[layer].height;
				} else if ( layerAnchor[this.theme][layer] == 2 )
				{
					layerYRange[k + 1] = -( backgroundLayers[0].height >> 1 );
				} else if ( layerAnchor[this.theme][layer] == 3 )
				{
					layerYRange[k + 1] = -( 69 * backgroundLayers[0].height / 100 );
				}
			}
		}
		if ( this.theme == 0 )
		{
			// scatter small decorations over a jittered grid
			scatterLayers = new int[] { 1, 2 };
			int scatterCount = scatterLayers.length;
			scatterIndexByLayer = new int[] { -1, 0, 1, -1 };
			scatterWidths = new int[scatterCount];
			scatterPositions = new int[scatterCount][];
			for ( int i = 0; i < scatterCount; i++ )
			{
				// Decorations sit on a grid two screens wide and two thirds of the first layer
				// high, cells being 4 (then 5) times the image size within caps, each point
				// jittered by up to a third of a cell; with a 128 screen and an 8-wide image,
				// cells are 32 wide and 8 columns fit.
				int areaWidth = screenWidth << 1;
				int areaHeight = 2 * backgroundLayers[0].height / 3;
				int cellW = Math.min( screenWidth, ( 4 + i ) * backgroundLayers[scatterLayers[i]].width );
				int cellH = Math.min( 2 * screenHeight / 3, ( 4 + i ) * backgroundLayers[scatterLayers[i]].height );
				int columns = areaWidth / cellW;
				int rows = areaHeight / cellH;
				scatterWidths[i] = areaWidth;
				scatterPositions[i] = new int[2 * rows * columns];
				for ( int k = 0; k < scatterPositions[i].length; k += 2 )
				{
					int column = ( k >> 1 ) % columns;
					int row = ( k >> 1 ) / columns;
					int centerX = column * cellW + ( cellW >> 1 );
					int centerY = row * cellH + ( cellH >> 1 );
					scatterPositions[i][k] = centerX + Game.randomSigned( cellW / 3 );
					scatterPositions[i][k + 1] = centerY + Game.randomSigned( cellH / 3 );
				}
			}
		}
	}

	/**
	 * Puts each layer straight at its target y for the camera's height, without easing: a camera
	 * halfway down with a range of 0 to -40 gives -20.
	 */
	public final void resetLayerPositions()
	{
		if ( this.theme == 3 )
		{
			return;
		}
		int percent = 100 * Game.fixToInt( cameraPos.y ) / Game.fixToInt( levelHeightFixed );
		for ( int k = 0; k < layerY.length; k++ )
		{
			int range = layerYRange[( k << 1 ) + 1] - layerYRange[k << 1];
			layerY[k] = Game.intToFix( layerYRange[k << 1] + percent * range / 100 );
		}
	}

	/**
	 * Draws each layer of the theme: startX wraps the parallax-scaled camera x into one repeat
	 * width so copies cover the screen left to right. Anchor 7 layers also tile vertically, as
	 * checkerboards in theme 3; others draw one row at layerY within anchor limits. Afterwards
	 * each layerY eases toward its target and scatter layers drift by k * 64 outside map view.
	 */
	public final void drawBackground( Graphics graphics )
	{
		for ( int i = 0; i < backgroundLayers.length; i++ )
		{
			int maxY = -1;
			if ( layerAnchor[this.theme][i] == 1 )
			{
				maxY = 0;
			}
			int minY = -1;
			if ( layerAnchor[this.theme][i] == 1 )
			{
				minY = screenHeight - backgroundLayers[i].height;
			} else if ( layerAnchor[this.theme][i] == 0 )
			{
				minY = screenHeight - backgroundLayers[i].height;
			}
			int tileWidth;
			if ( layerScatter[this.theme][i] == 1 )
			{
				tileWidth = scatterWidths[scatterIndexByLayer[i]];
			} else if ( this.theme == 3 )
			{
				tileWidth = checkerTileSizes[i];
			} else
			{
				tileWidth = backgroundLayers[i].width;
			}
			// startX lies in (-tileWidth, 0]: a 64 repeat and a scaled camera x of 100 give 64 -
			// 36 - 64 = -36.
			int startX = tileWidth
					- Game.wrapMod( Game.fixToInt( Game.fixMulSmall( Game.intToFix( cameraX ), layerParallaxX[this.theme][i] ) + layerScroll[i] ), tileWidth )
					- tileWidth;
			if ( layerAnchor[this.theme][i] == 7 )
			{
				int tileHeight;
				if ( this.theme == 3 )
				{
					tileHeight = checkerTileSizes[i];
				} else
				{
					tileHeight = backgroundLayers[i].height;
				}
				int startY = tileHeight
						- Game.wrapMod( Game.fixToInt( Game.fixMulSmall( Game.intToFix( cameraY ), layerParallaxY[this.theme][i] ) ), tileHeight )
						- tileHeight;
				if ( this.theme == 3 )
				{
					// checkerboard layers
					if ( i == 0 )
					{
						Game.fillScreen( graphics, checkerColors[0] );
					}
					int stepX;
					int stepY = stepX = checkerCellSizes[i];
					graphics.setColor( checkerColors[i + 1] );
					// Rows alternate their first cell so filled cells form a checkerboard.
					boolean rowStartsFilled = true;
					for ( int y = startY; y < screenHeight; y += stepY )
					{
						boolean filled = rowStartsFilled;
						rowStartsFilled = !rowStartsFilled;
						for ( int x = startX; x < screenWidth; x += stepX )
						{
							if ( filled )
							{
								graphics.fillRect( x, y, checkerCellSizes[i], checkerCellSizes[i] );
							}
							filled = !filled;
						}
					}
				} else
				{
					for ( int y = startY; y < screenHeight; y += tileHeight )
					{
						for ( int x = startX; x < screenWidth; x += tileWidth )
						{
							backgroundLayers[i].draw( graphics, x, y );
						}
					}
				}
			} else
			{
				int y = Game.fixToInt( layerY[i] );
				if ( maxY != -1 )
				{
					y = Math.min( maxY, y );
				}
				if ( minY != -1 )
				{
					y = Math.max( minY, y );
				}
				if ( layerScatter[this.theme][i] == 1 )
				{
					for ( int x = startX; x < screenWidth; x += tileWidth )
					{
						drawScatterLayer( graphics, scatterIndexByLayer[i], x, y );
					}
				} else
				{
					for ( int x = startX; x < screenWidth; x += tileWidth )
					{
						backgroundLayers[i].draw( graphics, x, y );
					}
				}
			}
		}
		if ( this.theme != 3 )
		{
			// ease each layer toward the height matching the camera position
			int percent = 100 * Game.fixToInt( cameraPos.y ) / Game.fixToInt( levelHeightFixed );
			for ( int k = 0; k < layerY.length; k++ )
			{
				if ( layerScatter[this.theme][k] == 1 && !isState( 4 ) )
				{
					layerScroll[k] += k * 64;
				}
				int current = layerY[k];
				int range = layerYRange[( k << 1 ) + 1] - layerYRange[k << 1];
				int targetY = Game.intToFix( layerYRange[k << 1] + percent * range / 100 );
				// Moves half the gap per frame; when that half is under 4 it is doubled, so a gap
				// of 6 (half 3) closes in one step.
				int delta = targetY - current >> 1;
				if ( Math.abs( delta ) < 4 )
				{
					delta <<= 1;
				}
				layerY[k] = current + delta;
			}
		}
	}

	/**
	 * Draws each decoration point of one scatter layer offset by the copy origin x,y, centred on
	 * the point (anchor 3 is HCENTER and VCENTER).
	 */
	public final void drawScatterLayer( Graphics graphics, int index, int x, int y )
	{
		for ( int k = 0; k < scatterPositions[index].length; k += 2 )
		{
			backgroundLayers[scatterLayers[index]].drawAligned( graphics, x + scatterPositions[index][k],
					y + scatterPositions[index][k + 1], 3 );
		}
	}

	/**
	 * Draws the HUD frame and boxes at layoutHud's positions, then timer, lives, score, items and
	 * speed with digit sprites or bitmap fonts, the player label in multiplayer, the off-screen
	 * target pointer, and map-view arrows or play soft keys.
	 */
	public final void drawHud( Graphics graphics )
	{
		hudImage.drawAligned( graphics, hudX, hudY, 17 );
		hudBoxes[0].draw( graphics, livesBoxX, livesBoxY );
		characterIcons[characters[Game.nameIndex]].draw( graphics, iconX, iconY );
		hudBoxes[1].draw( graphics, scoreBoxX, scoreBoxY );
		hudBoxes[2].drawAligned( graphics, itemsBoxX, itemsBoxY, 24 );
		hudBoxes[3].drawAligned( graphics, speedBoxX, speedBoxY, 24 );
		if ( mode == 3 )
		{
			if ( !GameCanvas.bitmapFonts )
			{
				Game.drawDigits( graphics, Game.formatTime( timeLeft, false ), false, timerX, timerY + timerOffsetY, 65 );
			} else
			{
				Game.drawFontText( 0, graphics, Game.formatTime( timeLeft, false ), timerX, timerY + timerOffsetY, 65 );
			}
		} else
		{
			// Counting down, whole seconds are padded to two digits drawn as two glyphs on either
			// side of timerX, and hundredths come from timeLeft % 1000 / 10, so 12345 ms reads 12
			// and 34.
			String seconds = Game.padLeft( new StringBuffer().append( "" ).append( timeLeft / 1000 ).toString(), 2 );
			if ( !GameCanvas.bitmapFonts )
			{
				Game.drawDigits( graphics, new StringBuffer().append( "" ).append( seconds.charAt( 0 ) ).toString(), true, timerX, timerY, 72 );
				Game.drawDigits( graphics, new StringBuffer().append( "" ).append( seconds.charAt( 1 ) ).toString(), true, timerX, timerY, 68 );
			} else
			{
				Game.drawFontText( 1, graphics, new StringBuffer().append( "" ).append( seconds.charAt( 0 ) ).toString(), timerX, timerY, 72 );
				Game.drawFontText( 1, graphics, new StringBuffer().append( "" ).append( seconds.charAt( 1 ) ).toString(), timerX, timerY, 68 );
			}
		}
		if ( !GameCanvas.bitmapFonts )
		{
			Game.drawDigits( graphics, Game.padLeft( new StringBuffer().append( "" ).append( timeLeft % 1000 / 10 ).toString(), 2 ), false,
					timerX, timerFracY + ( mode == 3 ? timerOffsetY : 0 ), 17 );
		} else
		{
			Game.drawFontText( 0, graphics, Game.padLeft( new StringBuffer().append( "" ).append( timeLeft % 1000 / 10 ).toString(), 2 ),
					timerFracX, timerFracY + ( mode == 3 ? timerOffsetY : 0 ), 17 );
		}
		if ( mode != 1 && mode != 3 )
		{
			if ( !GameCanvas.bitmapFonts )
			{
				Game.drawDigits( graphics, new StringBuffer().append( "" ).append( Math.max( 0, lives[Game.nameIndex] ) ).toString(), false,
						livesTextX, livesTextY, 10 );
			} else
			{
				Game.drawFontTextEx( 0, graphics, new StringBuffer().append( "" ).append( Math.max( 0, lives[Game.nameIndex] ) ).toString(),
						livesTextX, livesTextY, 10, false );
			}
		}
		if ( mode != 3 )
		{
			if ( !GameCanvas.bitmapFonts )
			{
				Game.drawDigits( graphics, new StringBuffer().append( "" ).append( scores[Game.nameIndex] ).toString(), false,
						scoreTextX, scoreTextY, 10 );
			} else
			{
				Game.drawFontText( 0, graphics, new StringBuffer().append( "" ).append( scores[Game.nameIndex] ).toString(),
						scoreTextX, scoreTextY, 10 );
			}
		}
		if ( mode != 3 )
		{
			if ( !GameCanvas.bitmapFonts )
			{
				Game.drawDigits( graphics, new StringBuffer().append( "" ).append( itemCounts[Game.nameIndex] ).toString(), false,
						itemsTextX, itemsTextY, 10 );
			} else
			{
				Game.drawFontTextEx( 0, graphics, new StringBuffer().append( "" ).append( itemCounts[Game.nameIndex] ).toString(),
						itemsTextX, itemsTextY, 10, false );
			}
		}
		if ( !GameCanvas.bitmapFonts )
		{
			Game.drawDigits( graphics, new StringBuffer().append( "" ).append( speedDisplay ).toString(), false, speedTextX, speedTextY, 10 );
		} else
		{
			Game.drawFontText( 0, graphics, new StringBuffer().append( "" ).append( speedDisplay ).toString(), speedTextX, speedTextY, 10 );
		}
		if ( Game.multiplayer )
		{
			Game.drawFontText( 0, graphics, new StringBuffer().append( Game.nameIndex + 1 ).append( "P" ).toString(),
					playerLabelX, playerLabelY, 20 );
		}
		if ( !bonusLevel && ( isState( 3 ) || isState( 0 ) || isState( 4 ) ) )
		{
			// edge pointer toward the target when it is off screen
			short pointerWidth = pointerImages[0].width;
			short pointerHeight = pointerImages[0].height;
			boolean top = false;
			boolean bottom = false;
			boolean left = false;
			boolean right = false;
			// Target position on screen; it is clamped to the edges below, and a pointer draws
			// only when clamping happened.
			int px = ( screenWidth >> 1 ) + Game.fixToInt( Game.scaledSize( target.position.x - cameraPos.x ) );
			int py = ( screenHeight >> 1 ) + Game.fixToInt( Game.scaledSize( target.position.y - cameraPos.y ) );
			if ( px < 0 )
			{
				left = true;
				px = 0;
			} else if ( px > screenWidth - pointerWidth )
			{
				right = true;
				px = screenWidth - pointerWidth;
			}
			if ( py < hudHeight + 3 )
			{
				top = true;
				py = hudHeight + 3;
			} else if ( py > screenHeight - Game.softKeyGap - pointerHeight )
			{
				bottom = true;
				py = screenHeight - Game.softKeyGap - pointerHeight;
			}
			int direction;
			// Direction codes: 0 left, 1 bottom-left, 2 bottom, 3 bottom-right, 4 right, 5
			// top-right, 6 top, 7 top-left, -1 on screen.
			if ( top )
			{
				if ( left )
				{
					direction = 7;
				} else if ( right )
				{
					direction = 5;
				} else
				{
					direction = 6;
				}
			} else if ( bottom )
			{
				if ( left )
				{
					direction = 1;
				} else if ( right )
				{
					direction = 3;
				} else
				{
					direction = 2;
				}
			} else if ( left )
			{
				direction = 0;
			} else if ( right )
			{
				direction = 4;
			} else
			{
				direction = -1;
			}
			if ( direction >= 0 )
			{
				if ( pointerFlash )
				{
					// Even codes use frame 0 and odd codes frame 1, with transform 0 for codes 0
					// and 1, 5 for 2, 2 for 3 and 4, 8 for 5, and 3 for 6 and 7.
					int frame = direction % 2 == 0 ? 0 : 1;
					int transform = direction < 2 ? 0 : direction == 2 ? 5 : direction != 3 && direction != 4 ? direction == 5 ? 8 : 3 : 2;
					flashPointerImages[frame].drawTransformed( graphics, px, py, transform );
				} else
				{
					int frame = direction % 2 == 0 ? 0 : 1;
					int transform = direction < 2 ? 0 : direction == 2 ? 5 : direction != 3 && direction != 4 ? direction == 5 ? 8 : 3 : 2;
					pointerImages[frame].drawTransformed( graphics, px, py, transform );
				}
			}
		}
		if ( isState( 0 ) || isStateStep( 4, 1 ) )
		{
			if ( cameraMode == 2 )
			{
				if ( canScrollUp )
				{
					arrowImages[0].drawAligned( graphics, screenWidth >> 1, hudHeight + Game.scaledSize( 1 ) + arrowPulse, 17 );
				}
				if ( canScrollRight )
				{
					arrowImages[1].drawAligned( graphics, screenWidth - 2 - arrowPulse, hudHeight + ( screenHeight - hudHeight >> 1 ), 10 );
				}
				if ( canScrollDown )
				{
					arrowImages[2].drawAligned( graphics, screenWidth >> 1, screenHeight - 2 - arrowPulse, 33 );
				}
				if ( canScrollLeft )
				{
					arrowImages[3].drawAligned( graphics, 2 + arrowPulse, hudHeight + ( screenHeight - hudHeight >> 1 ), 6 );
				}
				Game.drawSoftKeys( graphics, 64 );
				return;
			}
			Game.drawSoftKeys( graphics, 32 );
		}
	}

	/**
	 * Under ten seconds left outside time trials, the command sent is the one the hurry warning
	 * uses; otherwise the theme's entry in themeMusic.
	 */
	public final void playLevelMusic()
	{
		if ( mode != 3 && timeLeft < 10000 )
		{
			GameCanvas.dispatchCommand( 3, 7 );
			return;
		}
		GameCanvas.dispatchCommand( 3, Game.lookupByte( themeMusic, theme ) );
	}

	/**
	 * Without steering, friction is -1/30 of x velocity, at least 5 in size once speed exceeds 5:
	 * velocity 60 gives -2 raised to -5 and 300 gives -10. Gravity adds 384 to y acceleration
	 * while enabled.
	 */
	public final void applyPlayerForces()
	{
		if ( inputFlags == 0 )
		{
			int friction = -player.velocity.x / 30;
			if ( Math.abs( player.velocity.x ) > 5 && Math.abs( friction ) < 5 )
			{
				if ( player.velocity.x > 0 )
				{
					friction = -5;
				} else if ( player.velocity.x < 0 )
				{
					friction = 5;
				}
			}
			player.accel.x += friction;
		}
		if ( gravityEnabled )
		{
			player.accel.y += 384;
		}
	}

	/**
	 * Moves each pooled particle once per tick with dt 256, a whole tick, where the player takes
	 * four sub-steps of 64.
	 */
	public final void moveParticles()
	{
		for ( int k = 0; k < particles.length; k++ )
		{
			if ( particles[k] != null )
			{
				moveActor( particles[k], 256 );
			}
		}
	}

	/**
	 * Integrates one step: velocity grows by accel times dt, then is capped (kind 9 x at 3840,
	 * other non-mover actors with flag 1 at 3072 per axis outside state 7), tiny x speed is zeroed
	 * for flag 16 actors, and the actor moves by velocity times dt. Kinds 2 and 7 use fixMulSmall,
	 * others fixMul. An actor with zero velocity and acceleration is skipped, keeping its
	 * lastPosition and inContact.
	 */
	public final void moveActor( Sprite actor, int dt )
	{
		if ( actor.velocity.isZero() && actor.accel.isZero() )
		{
			return;
		}
		// lastPosition is what updateSpeed compares against.
		actor.lastPosition.setFrom( actor.position );
		if ( actor.kind != 2 && actor.kind != 7 )
		{
			actor.velocity.x += Game.fixMul( actor.accel.x, dt );
			actor.velocity.y += Game.fixMul( actor.accel.y, dt );
		} else
		{
			actor.velocity.x += Game.fixMulSmall( actor.accel.x, dt );
			actor.velocity.y += Game.fixMulSmall( actor.accel.y, dt );
		}
		if ( actor.kind == 9 )
		{
			if ( Math.abs( actor.velocity.x ) > 3840 )
			{
				actor.velocity.x = Game.clampAbs( actor.velocity.x, 3840 );
			}
		} else if ( actor.kind != 2 && actor.kind != 7 && actor.hasFlag( 1 ) && !isState( 7 ) )
		{
			if ( Math.abs( actor.velocity.x ) > 3072 )
			{
				actor.velocity.x = Game.clampAbs( actor.velocity.x, 3072 );
			}
			if ( Math.abs( actor.velocity.y ) > 3072 )
			{
				actor.velocity.y = Game.clampAbs( actor.velocity.y, 3072 );
			}
		}
		if ( actor.hasFlag( 16 ) && ( actor.kind != 1 || inputFlags == 0 ) && Math.abs( actor.velocity.x ) < 25 )
		{
			actor.velocity.x = 0;
		}
		actor.inContact = false;
		if ( actor.kind != 2 && actor.kind != 7 )
		{
			actor.moveX( Game.fixMul( actor.velocity.x, dt ) );
			actor.moveY( Game.fixMul( actor.velocity.y, dt ) );
			return;
		}
		actor.moveX( Game.fixMulSmall( actor.velocity.x, dt ) );
		actor.moveY( Game.fixMulSmall( actor.velocity.y, dt ) );
	}

	/**
	 * Spawns count particles at x,y, starting at angle and turning by angleStep for each, all at
	 * speed; y is negated because screen y grows downward. Count 3 with step 120 gives directions
	 * 0, 120 and 240.
	 */
	public final void spawnBurst( int frame, int count, int x, int y, int angle, int angleStep, int speed )
	{
		int currentAngle = angle;
		for ( int k = 0; k < count; k++ )
		{
			Sprite effect = Sprite.createParticle( 0, frame, x, y );
			int vx = Game.fixMulSmall( speed, Game.cosDeg( currentAngle ) );
			int vy = Game.fixMulSmall( speed, -Game.sinDeg( currentAngle ) );
			currentAngle += angleStep;
			effect.velocity.setXY( vx, vy );
			addActor( effect );
		}
	}

	/**
	 * Tests actor against every linked on-screen actor with flag 1: circles against circles after
	 * a square test, and circles against paths after a bounds test widened by the actor's width.
	 */
	public final void collide( Sprite actor, int dt )
	{
		for ( Sprite other = this.firstActor; other != null; other = other.next )
		{
			if ( actor != other && other.onScreen && other.hasFlag( 1 ) )
			{
				if ( actor.shapeType == 1 && other.shapeType == 1 )
				{
					int left = other.left - ( actor.width >> 1 );
					int top = other.top - ( actor.width >> 1 );
					int size = other.width + actor.width;
					if ( Game.pointInRect( actor.position.x, actor.position.y, left, top, size, size ) )
					{
						collideCircles( actor, other );
					}
				} else if ( actor.shapeType == 1 && other.shapeType == 2 )
				{
					int left = other.ints[0] - ( actor.width >> 1 );
					int top = other.ints[3] - ( actor.width >> 1 );
					int areaWidth = other.ints[1] - other.ints[0] + actor.width;
					int areaHeight = other.ints[2] - other.ints[3] + actor.width;
					if ( Game.pointInRect( actor.position.x, actor.position.y, left, top, areaWidth, areaHeight ) )
					{
						collidePath( actor, other, dt );
					}
				}
			}
		}
	}

	/**
	 * On overlap (squared distance at most the squared radius sum), actors with flag 4 push the
	 * actor out and change its velocity, kind 6 replacing it with the normal scaled to 4096 in
	 * play (128 otherwise) and throwing sparks, others keeping the tangent and reflecting the
	 * normal part scaled by restitution. Every overlap calls onCollide.
	 */
	public final void collideCircles( Sprite actor, Sprite other )
	{
		int radius = actor.width >> 1;
		int otherRadius = other.width >> 1;
		IntPoint offset = new IntPoint( actor.position.x - other.position.x, actor.position.y - other.position.y );
		long distanceSquared = Game.lenSq( offset );
		if ( distanceSquared <= Game.fixMul( radius + otherRadius, radius + otherRadius ) )
		{
			if ( other.hasFlag( 4 ) )
			{
				actor.inContact = true;
				IntPoint normal = Game.normalize( offset );
				if ( other.kind == 6 )
				{
					IntPoint push = normal.copy();
					if ( isState( 0 ) )
					{
						push.scale( 4096 );
					} else
					{
						push.scale( 128 );
					}
					actor.velocity = push;
				} else
				{
					IntPoint normalPart = Game.scaleVec( normal, Game.dot( normal, actor.velocity ) );
					actor.velocity = Game.subVec( Game.subVec( actor.velocity, normalPart ), Game.scaleVec( normalPart, other.restitution ) );
				}
				IntPoint contact = Game.addVec( other.position, Game.scaleVec( normal, otherRadius ) );
				if ( isState( 0 ) && other.kind == 6 )
				{
					spawnBurst( 4, 3, contact.x, contact.y, 0, 120, 1280 );
					spawnBurst( 11, 3, contact.x, contact.y, 60, 120, 1280 );
				}
				int currentDistance = (int) Game.sqrtLong( distanceSquared );
				// Pushes the actor out by the overlap: radii 10 and 20 at distance 25 move it 5
				// along the normal.
				IntPoint resolved = Game.addVec( actor.position, Game.scaleVec( normal, radius + otherRadius - currentDistance ) );
				actor.position.setFrom( resolved );
				actor.setPosition( actor.position.x, actor.position.y );
			}
			actor.onCollide( other );
		}
	}

	/**
	 * Walks the path's segments relative to its position; each segment within the actor's radius
	 * bounces it (flag 4) and calls onCollide, so one pass can hit several segments. On kind 2
	 * shapes with bools[2], a point on the pivot is skipped so the segment joins its neighbours.
	 * bounceOff reads the hit fields in Game left by the segmentNear call just before it.
	 */
	public final void collidePath( Sprite actor, Sprite other, int dt )
	{
		int x = actor.position.x;
		int y = actor.position.y;
		int radius = actor.width >> 1;
		int[] points = other.pathData[0];
		int startX = other.position.x + points[0];
		int startY = other.position.y + points[1];
		for ( int k = 2; k < points.length; k += 2 )
		{
			int endX = other.position.x + points[k];
			int endY = other.position.y + points[k + 1];
			if ( other.kind == 2 && other.bools[2] && k < points.length - 1 && endX == other.position.x && endY == other.position.y )
			{
				k += 2;
				endX = other.position.x + points[k];
				endY = other.position.y + points[k + 1];
			}
			if ( Game.segmentNear( startX, startY, endX, endY, x, y, radius ) )
			{
				if ( other.hasFlag( 4 ) )
				{
					bounceOff( actor, other, dt );
				}
				actor.onCollide( other );
			}
			startX = endX;
			startY = endY;
		}
	}

	/**
	 * Pushes the actor out from the hit point to its radius plus 64, then splits velocity into
	 * normal and tangent parts. Turnable arms add 85/256 of their rim speed along the normal, path
	 * platforms at angle 0 drag slower actors along, and a hard hit (normal speed change of 5120
	 * or more) throws two sparks and vibrates 100 ms.
	 */
	public final void bounceOff( Sprite actor, Sprite other, int dt )
	{
		int x = actor.position.x;
		int y = actor.position.y;
		int radius = actor.width >> 1;
		IntPoint normal;
		if ( forceUpBounce )
		{
			normal = new IntPoint( 0, -256 );
		} else
		{
			normal = new IntPoint( x - Game.hitX, y - Game.hitY );
			Game.normalize( normal );
		}
		IntPoint push = Game.scaleVec( normal, radius - Game.sqrtFix( Game.hitDistSq ) + 64 );
		IntPoint resolved = Game.addVec( actor.position, push );
		actor.position.setFrom( resolved );
		actor.setPosition( actor.position.x, actor.position.y );
		actor.inContact = true;
		int normalSpeed = Game.dot( normal, actor.velocity );
		IntPoint normalPart = Game.scaleVec( normal, normalSpeed );
		IntPoint tangentPart = Game.subVec( actor.velocity, normalPart );
		IntPoint spin;
		if ( other.kind == 2 && other.ints[16] != 3 && Game.fixToInt( other.ints[17] ) != 0 )
		{
			// a spinning arm adds the speed of its rim at the hit point
			int armLength = Game.distance( other.position.x, other.position.y, Game.hitX, Game.hitY );
			int angularSpeed = Game.fixToInt( other.ints[17] );
			int projected = (int) Game.fixMulLong( armLength, Game.cosDeg( angularSpeed ) );
			int rimSpeed = Game.fixMul( projected, Game.sinDeg( angularSpeed ) );
			int toHitX = Game.hitX - other.position.x;
			int toHitY = Game.hitY - other.position.y;
			IntPoint tangent = new IntPoint( -toHitY, toHitX );
			Game.normalize( tangent );
			tangent.scale( -rimSpeed );
			spin = Game.scaleVec( normal, Game.dot( normal, tangent ) );
		} else
		{
			spin = new IntPoint( 0, 0 );
		}
		int bounce = 256;
		// A negative dot means the actor moves into the surface, so the normal part is reversed
		// and scaled by restitution; moving away it keeps its speed (256 is 1.0).
		if ( Game.dot( normal, normalPart ) < 0 )
		{
			normalPart = Game.scaleVec( normalPart, -256 );
			bounce = other.restitution;
		}
		actor.velocity = Game.addVec( tangentPart, Game.scaleVec( normalPart, bounce ) );
		if ( other.kind == 2 && other.ints[16] != 3 )
		{
			IntPoint spinPart = Game.scaleVec( spin, 85 );
			actor.velocity = Game.addVec( actor.velocity, spinPart );
		}
		if ( other.kind == 2 && other.ints[16] == 1 && other.ints[19] == 0 && Math.abs( actor.velocity.x ) < Math.abs( other.velocity.x ) )
		{
			actor.velocity.x += Game.fixMul( other.velocity.x - actor.velocity.x >> 2, dt );
		}
		if ( Math.abs( normalSpeed - normalPart.length() ) >= 5120 )
		{
			int angle = normal.angle();
			spawnBurst( 4, 1, Game.hitX, Game.hitY, Game.normAngle( angle + 65 ), 0, 1280 );
			spawnBurst( 4, 1, Game.hitX, Game.hitY, Game.normAngle( angle - 65 ), 0, 1280 );
			GameCanvas.vibrate( 100 );
		}
	}

	public final void addScore( int points )
	{
		scores[Game.nameIndex] += points;
	}

	/**
	 * Shows a fixed text on bonus levels, otherwise the course's text for this level number,
	 * wrapped to 108 pixels, and puts the camera in path mode for the flyover.
	 */
	public final void showIntro()
	{
		cameraMode = 1;
		if ( bonusLevel )
		{
			introText = Game.text( 89 );
		} else
		{
			introText = Game.menuText( course, Game.indexOfByte( levelSequences[course][levelPosition], numberedLevels[course] ) );
		}
		introLines = Game.wrapText( introText, 108, 1 );
		setState( 1 );
	}

	public final void startFlyover()
	{
		setStateStep( 2, 1 );
	}

	/**
	 * Starts the countdown: direct chase at 2816, an immediate snap onto the camera target with
	 * matching layer heights, and any pending key 128 cleared so map view does not open at once.
	 */
	public final void showStartSequence()
	{
		cameraMaxSpeed = 2816;
		setStateStep( 3, 1 );
		cameraMode = 0;
		updateCamera( true );
		resetLayerPositions();
		Game.clearKey( 128 );
	}

	/**
	 * Entering map view stops the camera and lets the keys scroll it at 2560; leaving starts step
	 * 2, where update brings the camera back to the player at 6400.
	 */
	public final void toggleMapView()
	{
		if ( isState( 4 ) )
		{
			cameraMode = 0;
			cameraMaxSpeed = 6400;
			edgeBlockedTicks = 0;
			setStateStep( 4, 2 );
			return;
		}
		cameraVelocity.setXY( 0, 0 );
		cameraMode = 2;
		cameraMaxSpeed = 2560;
		arrowPulse = 0;
		arrowPulseStep = 1;
		setStateStep( 4, 1 );
	}

	/**
	 * Ends play when the clock runs out; state 6 then waits to call handleFailure.
	 */
	public final void endLevelTimeUp()
	{
		Game.clearInput();
		releasePlatforms();
		setState( 6 );
		GameCanvas.dispatchCommand( 1, 0 );
	}

	/**
	 * Ends play when the player falls out: collisions off so it falls freely, a slow camera, and a
	 * banner dropping from the top.
	 */
	public final void endLevelLose()
	{
		Game.clearInput();
		releasePlatforms();
		collisionsEnabled = false;
		player.setState( 4 );
		cameraMaxSpeed = 1536;
		setState( 5 );
		bannerY = 0;
		bannerAccelY = Game.scaledSize( 3 );
		bannerVelY = Game.scaledSize( 8 );
		GameCanvas.dispatchCommand( 3, 6 );
	}

	/**
	 * A completed course adds 10000 points per remaining life (2 lives give 20000) and shows step
	 * 3; a failed run shows step 1 and hides the world. Both check the course score table first.
	 */
	public final void finishRun( boolean courseCompleted )
	{
		this.courseCompleted = courseCompleted;
		Game.clearInput();
		if ( courseCompleted )
		{
			livesBonus = lives[Game.nameIndex] * 100 * 100;
			addScore( livesBonus );
			checkScoreTable();
			buildMenu( 8, 3 );
			setStateStep( 8, 3 );
		} else
		{
			livesBonus = -1;
			checkScoreTable();
			buildMenu( 8, 1 );
			setStateStep( 8, 1 );
		}
		if ( !courseCompleted )
		{
			showHurry = false;
			showOneUp = false;
			worldHidden = true;
		}
	}

	/**
	 * Scores a finished level. Zones 1, 10, 11, 20 and 21 earn the first bonus, 2, 12, 13, 22 and
	 * 23 the second, 3, 24 and 25 the third; bonus levels always get the third and time trials
	 * none. Half the limit or more left doubles the time bonus: with limit 60000, 40000 left and
	 * zone 2 this is 3000 + 2 * 4000 = 11000, plus 100 per collected bonus.
	 */
	public final void completeLevel( int landingZone )
	{
		showHurry = false;
		showOneUp = false;
		if ( mode != 1 )
		{
			attempts[Game.nameIndex] = 0;
		}
		if ( Game.multiplayer && mode != 3 && mode != 1 )
		{
			stageProgress[Game.nameIndex]++;
		}
		landingBonus = 0;
		timeMultiplier = 1;
		if ( bonusLevel )
		{
			landingBonus = landingBonuses[2];
		} else if ( mode != 3 )
		{
			if ( landingZone != 3 && landingZone != 24 && landingZone != 25 )
			{
				if ( landingZone != 2 && landingZone != 12 && landingZone != 13 && landingZone != 22 && landingZone != 23 )
				{
					if ( landingZone == 1 || landingZone == 10 || landingZone == 11 || landingZone == 20 || landingZone == 21 )
					{
						landingBonus = landingBonuses[0];
					}
				} else
				{
					landingBonus = landingBonuses[1];
				}
			} else
			{
				landingBonus = landingBonuses[2];
			}
		}
		if ( mode == 3 )
		{
			totalScore = timeLeft;
		} else
		{
			if ( timeLeft >= timeLimit >> 1 )
			{
				timeMultiplier = 2;
			}
			timeBonus = timeLeft / 10;
			levelScore = landingBonus + timeMultiplier * timeBonus;
			totalScore = levelScore + bonusesCollected * 100;
		}
		checkHighScore();
		// distance sums per-tick speed samples; the statistics divide it by 3600 and by tickCount,
		// which parseLevel reset.
		distanceStat = distance / 3600;
		speedStat = distance / tickCount;
		airPercent = 100 * airTicks / tickCount;
		unlockNextLevel();
		bannerY = ( screenHeight >> 1 ) - Game.scaledSize( 30 );
		bannerAccelY = 0;
		bannerVelY = -1;
		releasePlatforms();
		Game.clearInput();
		GameCanvas.dispatchCommand( 3, 5 );
		setStateStep( 7, 1 );
	}

	/**
	 * Raises the course's highest unlocked number to the next numbered level after this one,
	 * setting unlockedNext and progressChanged when it grew; demo mode and bonus levels unlock
	 * nothing. With sequence 4, 9, 5, numbered 4, 5 and position 0, id 9 is skipped and number 1
	 * is found.
	 */
	public final void unlockNextLevel()
	{
		if ( Game.isDemoMode() )
		{
			return;
		}
		if ( bonusLevel )
		{
			return;
		}
		if ( nextLevelId( levelPosition ) != -1 )
		{
			// skip entries of the sequence that are not numbered levels
			int offset = 0;
			int nextNumber;
			while ( ( nextNumber = Game.indexOfByte( levelSequences[course][levelPosition + ++offset], numberedLevels[course] ) ) == -1 )
			{
			}
			if ( Game.highestUnlocked[course] < nextNumber )
			{
				Game.highestUnlocked[course] = nextNumber;
				unlockedNext = true;
			}
		}
		if ( unlockedNext )
		{
			progressChanged = true;
		}
	}

	/**
	 * Overlap test against the last view rectangle; touching edges count.
	 */
	public final boolean isInView( int x, int y, int areaWidth, int areaHeight )
	{
		if ( y <= viewBottom && y + areaHeight >= viewTop && x <= viewRight && x + areaWidth >= viewLeft )
		{
			return true;
		}
		return false;
	}

	/**
	 * Keeps the lowest nonzero time per player in multi-player time trials, then checks whether
	 * totalScore beats this level's entry in table firstTableOf(course) + 1, or + 2 for time
	 * trials.
	 */
	public final void checkHighScore()
	{
		if ( Game.isDemoMode() )
		{
			return;
		}
		if ( bonusLevel )
		{
			return;
		}
		if ( mode == 3 && Game.nameCount > 1 && ( bestTimes[Game.nameIndex] == 0 || totalScore < bestTimes[Game.nameIndex] ) )
		{
			bestTimes[Game.nameIndex] = totalScore;
		}
		int tableOffset = mode == 3 ? 2 : 1;
		newHighScore = Game.isBetterScore( Game.firstTableOf( course ) + tableOffset, levelNumber, totalScore );
	}

	/**
	 * Stores the level record found by checkHighScore under the player's name and saves.
	 */
	public final void submitHighScore()
	{
		if ( newHighScore )
		{
			Game.setScore( Game.firstTableOf( course ) + ( mode == 3 ? 2 : 1 ), levelNumber, Game.slotNames[Game.nameIndex], totalScore );
			Game.saveScores( 0 );
		}
	}

	/**
	 * Sets qualifiesForTable when the run's score beats the lowest entry of the course's first
	 * table; demo mode and time trials leave the flag unchanged.
	 */
	public final void checkScoreTable()
	{
		if ( Game.isDemoMode() )
		{
			return;
		}
		if ( mode == 3 )
		{
			return;
		}
		qualifiesForTable = Game.beatsLowest( Game.firstTableOf( course ), scores[Game.nameIndex] );
	}

	/**
	 * Id after position in the course sequence, or -1 at its end.
	 */
	public final int nextLevelId( int position )
	{
		int next;
		if ( ( next = position + 1 ) > levelSequences[course].length - 1 )
		{
			return -1;
		}
		return levelSequences[course][next];
	}

	/**
	 * Acts on overlay results after saving any pending unlock: 10 moves on to the next level, or
	 * the next player's stage in multiplayer, and in demo mode at position 1 may return to the
	 * menu; 11 retries and 12 retries at the cost of a life; 13 closes the run, clearing saved
	 * state in mode 0, inserting a qualifying score and passing to the next player in multiplayer.
	 */
	public final void handleTransition( int previous, int transition )
	{
		if ( progressChanged )
		{
			progressChanged = false;
			Game.saveScores( 0 );
		}
		if ( transition == 10 )
		{
			if ( Game.isDemoMode() && levelPosition == 1 )
			{
				if ( Game.canQuit() )
				{
					Game.selectMenu( 0, true );
					return;
				}
			} else
			{
				if ( bonusLevel && mode != 1 )
				{
					attempts[Game.nameIndex] = 0;
				}
				submitHighScore();
				if ( !Game.multiplayer )
				{
					// Single player goes straight to the next level in the sequence.
					loadLevel( nextLevelId( levelPosition ) );
					return;
				}
				if ( nextPlayer() )
				{
					levelId = levelSequences[course][stageProgress[Game.nameIndex]];
					loadLevel( levelId );
					return;
				}
			}
		} else
		{
			if ( transition == 11 || transition == 12 )
			{
				if ( transition == 12 )
				{
					lives[Game.nameIndex]--;
				}
				if ( mode == 1 )
				{
					submitHighScore();
				}
				// In multiplayer the turn passes to the next player, who resumes their own stage;
				// otherwise the same level reloads.
				if ( Game.multiplayer && nextPlayer() )
				{
					levelId = levelSequences[course][stageProgress[Game.nameIndex]];
				}
				loadLevel( levelId );
				return;
			}
			if ( transition == 13 )
			{
				if ( mode == 0 )
				{
					Game.savedState = null;
					Game.saveScores( 0 );
				}
				if ( courseCompleted )
				{
					submitHighScore();
				}
				lastTableIndex = Game.firstTableOf( course );
				if ( qualifiesForTable )
				{
					Game.insertScore( lastTableIndex, scores[Game.nameIndex], Game.slotNames[Game.nameIndex] );
					if ( mode == 0 && Game.canQuit() )
					{
						Game.showScoreTable( lastTableIndex, -1, 0 );
					}
				} else if ( mode == 0 && Game.canQuit() )
				{
					Game.selectMenu( 0, true );
				}
				if ( Game.multiplayer )
				{
					if ( nextPlayer() )
					{
						levelId = levelSequences[course][stageProgress[Game.nameIndex]];
						loadLevel( levelId );
						return;
					}
					if ( Game.canQuit() )
					{
						Game.showScoreTable( lastTableIndex, -1, 0 );
					}
				}
			}
		}
	}
}
