/*
 * Runs one level of a rolling-ball game, from reading its object records to the end of a run. The
 * constructor sets up per-player tables from static data that loadGameData must already have
 * loaded, then calls startLevel. startLevel reads the level record, builds actors, sorts them into
 * typed arrays and a spatial grid, and starts either the briefing or the landing sequence. Each
 * frame, screenUpdate reads keys, runs four physics and collision sub steps, moves the camera,
 * spawns and culls coins near the view, advances the timer and steps a mode and sub-mode state
 * machine. Actors form a doubly linked list through parent and child, fed by the pendingActors and
 * removedActors queues; render draws the world, messages and HUD, and onTransitionEnd picks the
 * next level or player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLevel
{
	/**
	 * Bounds for swayOffset, which bobs the landing arrow up and down by swayStep each frame while
	 * the level is in mode 3.
	 */
	public static final int swayRange = MonkeyBallCanvas.scaleLen( 3 );
	public static final int swayStep = MonkeyBallCanvas.scaleLen( 3 );
	/**
	 * Main state of the level: 0 is active play, 1 the briefing text, 2 the camera fly-over, 3 the
	 * landing countdown, 4 free look, 5 falling out, 6 time up, 7 goal results and 8 the end of a
	 * run.
	 */
	public int mode;
	public int subMode;
	/**
	 * Value of elapsedTicks when setState last ran; timed sub states wait until elapsedTicks
	 * exceeds this plus a delay.
	 */
	public int modeStartTick;
	/**
	 * These four flags are static, so they are shared by every GameLevel and are reset by each
	 * startLevel.
	 */
	public static boolean collisionsOn;
	public static boolean gravityOn;
	public static boolean physicsOn;
	public static boolean paused;
	public int stage;
	public int levelIndex;
	public int levelParam;
	public int theme;
	public boolean tutorial;
	public int levelWidth;
	public int levelHeight;
	public int mapWidth;
	public int mapHeight;
	/**
	 * One level id sequence per world, read by loadGameData; levelSequenceView refers to the same
	 * array objects.
	 */
	public static byte[][] levelSequences;
	public static byte[][] levelSequenceView;
	public int frameCount;
	/**
	 * Grows by 50 per frame and is wrapped back to 0 before it can overflow an int.
	 */
	public int elapsedTicks;
	public static int gameMode;
	public String briefingText;
	public int worldIndex = 1;
	public static int recordSlot;
	public int coinsCollected;
	public int totalCoins;
	/**
	 * Counts down from timeLimit by 50 per frame in normal play and counts up from 0 in game mode
	 * 3.
	 */
	public int timeLeft;
	public int timeLimit;
	public int lives;
	public static int[] scores;
	public boolean canAdvance;
	public boolean ranked;
	public boolean unlockedNext;
	/**
	 * Per-player arrays indexed by MonkeyBallCanvas.nameSlot; an attempts value of -1 marks a
	 * player who can no longer play.
	 */
	public int[] bestRecords;
	public int[] startIndices;
	public int[] tries;
	public int[] attempts;
	/**
	 * Per-player position in the world's level sequence, used in two-player mode to choose each
	 * player's next level.
	 */
	public int[] levelRepeats;
	/**
	 * Per-player count of misses on the current level; zero means the briefing and fly-over are
	 * shown, anything else skips straight to the landing.
	 */
	public int[] retryCounts;
	public int hits;
	public int goalX;
	public int goalY;
	public Sprite cursorActor;
	public int eventCounter;
	public int timeBonus;
	public int bonusMultiplier;
	public int totalReward;
	public int finalScore;
	public int accuracyPct;
	public int retryCost;
	public int screenW;
	public int screenH;
	public int cameraX;
	public int cameraY;
	public int cameraLimit;
	public int playerOffsetY;
	public int hudHeight;
	/**
	 * Camera centre in world coordinates, moved by cameraVel plus cameraSteer in updateCamera.
	 */
	public Point cameraPos = new Point();
	public Point cameraVel = new Point();
	public Point cameraSteer = new Point();
	/**
	 * 0 follows cameraTarget directly, 1 steers smoothly along the fly-over path, 2 is the
	 * key-driven free look.
	 */
	public int cameraState;
	public int pathIndex;
	public int[] pathPoints;
	public Sprite firstActor;
	public Sprite lastActor;
	/**
	 * New actors wait here until flushPending appends them to the list, and removed ones wait in
	 * removedActors until flushRemoved unlinks them, so list walks never see half-linked actors.
	 */
	public Vector pendingActors = new Vector();
	public Vector removedActors = new Vector();
	public Sprite cameraTarget;
	public Sprite playerActor;
	public Sprite[] enemies;
	public Sprite[] pickups;
	public Sprite[] doors;
	public Sprite[] hazards;
	public Sprite[] projectiles;
	public static Piece titleSprite;
	public static Piece[] iconSprites;
	public static Piece bannerSprite;
	public static Piece[] digitSprites;
	public static Piece[] letterSprites;
	public static Piece arrowSprite;
	public static Piece[] heartSprites;
	public static Piece[] markerSprites;
	public int hudX;
	public int hudY;
	public int hudVelX;
	public int hudVelY;
	public int hudAccX;
	public int hudAccY;
	public boolean oneUpVisible;
	public boolean hurryVisible;
	public int messageTop;
	public String[] textLines;
	public int[] lineSpacings;
	public Font[] lineFonts;
	public static boolean resourcesLoaded;
	public int swayOffset;
	public int swayDelta;
	public boolean bounceStraightUp;
	public int buttonPromptTimer;
	public int buttonPromptStep;
	public boolean skipNextSync;
	/**
	 * Best time trial result per player, allocated only in game mode 3 with more than one player;
	 * 0 means no time yet.
	 */
	public int[] bestTimes;
	public static int scoreDoorFrameA;
	public static int scoreDoorFrameB;
	public static byte[] paletteTable;
	public static byte[] skinTable;
	public static byte[] typeFilter;
	public static final int[] scaleSteps = { 4, 6, 8 };
	public static byte[] offsets;
	public static byte[] tableE;
	public static byte[] tableF;
	public static byte[] tableG;
	public static byte[][] recordBlobs;
	/**
	 * Parallel to recordBlobs and the caches below; loadPalettes skips entries of -1 and builds a
	 * Piece only for entries of 0 or more, so other negative entries load frame tables alone.
	 */
	public static final int[] recordIds = { 65561, -2, 65564, 65565, 65572, 65566, -1, 65567, 65569, 65568, -1, 65573, -1, -1,
			-1, -1, -1, -1, -1, -1 };
	public static final int[] paletteMap = { 0, 65560, 1, 65571, 2, 65570, 3, -1 };
	/**
	 * Sized to recordIds.length so one index selects the same record in every cache.
	 */
	public static Piece[][] spriteCache = new Piece[ recordIds.length ][];
	public static byte[][][] frameCache = new byte[ recordIds.length ][][];
	public static byte[][] keyframeIds = new byte[ recordIds.length ][];
	public static byte[][][] frameTableB = new byte[ recordIds.length ][][];
	public static byte[][][] frameTableC = new byte[ recordIds.length ][][];
	/**
	 * Replaced by the counts read from records 1 and 0, which startLevel uses to slice the palette
	 * and skin pieces.
	 */
	public static int paletteCount = 1;
	public static int skinCount = 1;
	/**
	 * Indexed by level id to get the resource that startLevel reads the level record from.
	 */
	public static final int[] recordMap = { 131072, 131073, 131074, -1, 131075, 131076, -1, 131077, 131078, -1, -1, 131079, -1,
			131080, 131081, -1, -1, -1, 131082, -1, 131083, -1, -1, 131084, -1, 131085, -1, -1, -1, -1, 131086, -1, -1,
			131087, -1, -1, -1, 131088, 131089, -1, -1, -1, -1, -1, 131090, -1, -1, -1 };
	/**
	 * Starts at -1 so the first startLevel loads both the palette and the skin piece.
	 */
	public int paletteIdx = -1;
	public int skinIdx = -1;
	public byte[] skinMap;
	private Vector bonusQueue;
	public Sprite carriedActor;
	public int inputMask;
	public int hitStreak;
	public short[] hitboxes; // Triples of kind, x, y followed by a spawned flag.
	/**
	 * gridCellCount is computed once from the initial gridSize, so with 6 the grid has 36 cells.
	 */
	public int gridSize = 6;
	public int gridCellCount = gridSize * gridSize;
	public int cellWidth;
	public int cellHeight;
	public Sprite[][] grid;
	public int aimOffsetX;
	public int aimOffsetY;
	public boolean canScrollUp;
	public boolean canScrollDown;
	public boolean canScrollLeft;
	public boolean canScrollRight;
	public boolean defaultButtons;
	public String[] hintLines;
	private Vector textBuffer;
	private Vector fontBuffer;
	private Vector spacingBuffer;
	private int textSize;
	public Piece meterSprite;
	public int meterHeight;
	public int meterTop;
	public int meterBottom;
	public int meterHeightOff;
	public static final int[] meterIds = { 65552, 65554, 65553 };
	public static final int[] colorTable = { 4504575, 2267579, 14544622 };
	/**
	 * Set whenever a HUD value changes; drawHud repaints the bar only while this is set or a
	 * transition runs.
	 */
	public boolean dirtyScreen;
	public boolean retryPending;
	/**
	 * Bonus awarded by completeLevel, chosen by which group the goal type falls in.
	 */
	public static final short[] bonusValues = { 1000, 3000, 5000 };
	public int bonusReward;
	public boolean savePending;
	public int viewLeft;
	public int viewRight;
	public int viewTop;
	public int viewBottom;

	public GameLevel( int mode, int[] startIndices, int worldIndex, int levelNumber )
	{
		byte[] keyBits = { 4, 8, 1, 2 };
		try
		{
			Sprite.game = this;
			// hudHeight is still 0 on a new object, so screenH stays 128 and playerOffsetY becomes
			// -(128 / 4) >> 1 = -16.
			screenW = 128;
			screenH = 128;
			screenH -= hudHeight;
			playerOffsetY = -( screenH / scaleSteps[ 0 ] );
			playerOffsetY >>= 1;

			// initSprites must run before computeHudHeight because the HUD height comes from
			// titleSprite; the static resourcesLoaded flag makes the loading happen once per
			// process.
			if( !resourcesLoaded )
			{
				initSprites();
			}

			computeHudHeight();

			if( !resourcesLoaded )
			{
				// loadPalettes drops recordBlobs when it finishes, so it can only run this once.
				loadPalettes();
				resourcesLoaded = true;
			}

			gameMode = mode;
			this.worldIndex = worldIndex;
			this.startIndices = startIndices;

			scores = new int[ MonkeyBallCanvas.nameCount ];
			bestRecords = new int[ MonkeyBallCanvas.nameCount ];
			tries = new int[ MonkeyBallCanvas.nameCount ];
			attempts = new int[ MonkeyBallCanvas.nameCount ];

			// Story mode with saved progress resumes the stored tries, attempts, score and best
			// record of the current player.
			if( mode == 0 && MonkeyBallCanvas.savedPicks != null )
			{
				// Resume the stored story progress of the current player.
				tries[ MonkeyBallCanvas.nameSlot ] = MonkeyBallCanvas.savedPicks[ 0 ];
				attempts[ MonkeyBallCanvas.nameSlot ] = MonkeyBallCanvas.savedPicks[ 1 ];
				scores[ MonkeyBallCanvas.nameSlot ] = MonkeyBallCanvas.savedPicks[ 5 ];
				bestRecords[ MonkeyBallCanvas.nameSlot ] = MonkeyBallCanvas.savedPicks[ 6 ];
			}
			else
			{
				// Without saved progress every player starts with 5 tries and 2 attempts.
				for( int i = 0; i < MonkeyBallCanvas.nameCount; i++ )
				{
					tries[ i ] = 5;
					attempts[ i ] = 2;
				}
			}

			levelRepeats = new int[ MonkeyBallCanvas.nameCount ];
			for( int i = 0; i < MonkeyBallCanvas.nameCount; i++ )
			{
				levelRepeats[ i ] = levelNumber;
			}

			retryCounts = new int[ MonkeyBallCanvas.nameCount ];

			if( mode == 3 && MonkeyBallCanvas.nameCount > 1 )
			{
				bestTimes = new int[ MonkeyBallCanvas.nameCount ];
			}

			// Play starts with the first player regardless of which slot the saved progress was
			// read for.
			MonkeyBallCanvas.nameSlot = 0;

			skinMap = new byte[ MonkeyBallCanvas.nameCount ];
			for( int i = 0; i < MonkeyBallCanvas.nameCount; i++ )
			{
				// In two-player mode each player's skin comes from their own index, otherwise from
				// the start index they picked.
				if( MonkeyBallCanvas.twoPlayerMode )
				{
					skinMap[ i ] = skinTable[ i ];
				}
				else
				{
					skinMap[ i ] = skinTable[ startIndices[ i ] ];
				}
			}

			// A fresh story save has seven slots: this sets the start index in slot 2 and the
			// world in slot 3, and startLevel fills slots 0, 1, 4, 5 and 6.
			if( mode == 0 && MonkeyBallCanvas.savedPicks == null )
			{
				MonkeyBallCanvas.savedPicks = new int[ 7 ];
				MonkeyBallCanvas.savedPicks[ 2 ] = this.startIndices[ MonkeyBallCanvas.nameSlot ];
				MonkeyBallCanvas.savedPicks[ 3 ] = worldIndex;
			}

			// levelNumber is a position in the world's sequence; the byte found there is the level
			// id that startLevel loads.
			startLevel( levelSequenceView[ worldIndex ][ levelNumber ] );
			return;
		}
		catch( Exception exception )
		{
			// Any failure leaves the object partly built and is not reported to the caller.
			return;
		}
	}

	// Returns a pair of colours for the given theme.
	public final int[] themeColors( int theme, boolean flag )
	{
		// Returns RGB pairs; themes 0 to 2 pick between two pairs with flag, theme 3 ignores flag,
		// and any other theme gives {0, 0}.
		int index1 = 0;
		int index2 = 0;
		if( theme == 0 )
		{
			if( flag )
			{
				index1 = 3986132;
				index2 = 1019302;
			}
			else
			{
				index1 = 2008245;
				index2 = 0;
			}
		}
		else if( theme == 3 )
		{
			index1 = 15118320;
			index2 = 0;
		}
		else if( theme == 1 )
		{
			if( flag )
			{
				index1 = 15531916;
				index2 = 35328;
			}
			else
			{
				index1 = 11599675;
				index2 = 0;
			}
		}
		else if( theme == 2 )
		{
			if( flag )
			{
				index1 = 15577683;
				index2 = 9699328;
			}
			else
			{
				index1 = 15495936;
				index2 = 0;
			}
		}

		return new int[]{ index1, index2 };
	}

	/**
	 * Drops every reference to the previous level's actors and tables so they can be collected
	 * before the next level is read; the static sprite caches are kept.
	 */
	public final void releaseResources()
	{
		cursorActor = null;
		clearActors();
		pendingActors.removeAllElements();
		removedActors.removeAllElements();
		cameraTarget = null;
		playerActor = null;
		enemies = null;
		pickups = null;
		doors = null;
		hazards = null;
		projectiles = null;
		textLines = null;
		bonusQueue = null;
		grid = null;
		hintLines = null;
		hitboxes = null;
		meterSprite = null;
		System.gc();
	}

	public final void computeHudHeight()
	{
		// One pixel of margin above the title sprite and two below it.
		hudHeight = 1 + titleSprite.height + 2;
	}

	public static final void loadGameData()
	{
		try
		{
			// The reads below follow the layout of this resource exactly; reordering any of them
			// shifts every later table.
			DataInputStream stream = new DataInputStream( new ByteArrayInputStream( MonkeyBallCanvas.loadResourceBytes( 65544 ) ) );

			Sprite.intCounts = readByteArray( stream );
			Sprite.intArrayCounts = readByteArray( stream );
			Sprite.boolCounts = readByteArray( stream );
			Sprite.childCounts = readByteArray( stream );
			Sprite.imageCounts = readByteArray( stream );
			tableE = readByteArray( stream );
			offsets = readByteArray( stream );
			tableF = readByteArray( stream );

			levelSequences = new byte[ 3 ][];
			for( int a = 0; a < 3; a++ )
			{
				levelSequences[ a ] = readByteArray( stream );
			}

			// Both names refer to the same arrays, so a change through either is seen by the
			// other.
			levelSequenceView = levelSequences;

			recordBlobs = readByteArrayTable( stream );
			paletteTable = readByteArray( stream );
			skinTable = readByteArray( stream );
			typeFilter = readByteArray( stream );
			tableG = readByteArray( stream );

			stream.close();
			return;
		}
		catch( Exception exception )
		{
			return;
		}
	}

	// Read a byte array using a byte to determine the array size.
	public static final byte[] readByteArray( DataInputStream stream ) throws Exception
	{
		// The length is a signed byte, so an array holds at most 127 entries and a negative length
		// byte throws.
		byte bytes[] = new byte[ stream.readByte() ];
		for( int i = 0; i < bytes.length; i++ )
		{
			bytes[ i ] = stream.readByte();
		}

		return bytes;
	}

	// Read an array of byte arrays from the stream.
	public static final byte[][] readByteArrayTable( DataInputStream stream ) throws Exception
	{
		// Entries whose size byte is 0 or negative stay null.
		byte[][] table = new byte[ stream.readByte() ][];
		for( int a = 0; a < table.length; a++ )
		{
			byte aSize = 0;
			if( ( aSize = stream.readByte() ) > 0 )
			{
				table[ a ] = new byte[ aSize ];
				for( int a2 = 0; a2 < aSize; a2++ )
				{
					table[ a ][ a2 ] = stream.readByte();
				}
			}
		}

		return table;
	}

	// Loads the sprite pieces and their frame tables.
	public final void loadPalettes()
	{
		// Each record holds a piece count, a keyframe count and, for each keyframe, an id followed
		// by triples spread over frameCache, frameTableB and frameTableC.
		for( int a = 0; a < recordIds.length; a++ )
		{
			try
			{
				if( recordIds[ a ] == -1 )
				{
					continue;
				}

				DataInputStream stream = new DataInputStream( new ByteArrayInputStream( recordBlobs[ a ] ) );

				byte count = 0;
				// A count of 0 leaves the record's caches empty.
				if( ( count = stream.readByte() ) != 0 )
				{
					// Records 1 and 0 supply the palette and skin slice counts used later by
					// startLevel.
					if( a == 1 )
					{
						paletteCount = count;
					}
					else if( a == 0 )
					{
						skinCount = count;
					}

					if( recordIds[ a ] >= 0 )
					{
						spriteCache[ a ] = new Piece( recordIds[ a ] ).slice( count );
					}

					byte keyFrameCount = stream.readByte();
					frameCache[ a ] = new byte[ keyFrameCount ][];
					frameTableB[ a ] = new byte[ keyFrameCount ][];
					frameTableC[ a ] = new byte[ keyFrameCount ][];
					keyframeIds[ a ] = new byte[ keyFrameCount ];

					for( int k = 0; k < keyFrameCount; k++ )
					{
						keyframeIds[ a ][ k ] = stream.readByte();

						byte iCount = stream.readByte();
						frameCache[ a ][ k ] = new byte[ iCount ];
						frameTableB[ a ][ k ] = new byte[ iCount ];
						frameTableC[ a ][ k ] = new byte[ iCount ];

						for( int i = 0; i < iCount; i++ )
						{
							frameCache[ a ][ k ][ i ] = stream.readByte();
							frameTableB[ a ][ k ][ i ] = stream.readByte();
							frameTableC[ a ][ k ][ i ] = stream.readByte();
						}
					}

					stream.close();
				}
			}
			catch( Exception exception )
			{
			}
		}

		recordBlobs = null;
	}

	public final void startLevel( int levelId )
	{
		// The loading screen advances in steps between the slower phases of this method.
		MonkeyBallCanvas.showLoading();
		releaseResources();
		MonkeyBallCanvas.stepLoading();

		int character = MonkeyBallCanvas.characterIds[ MonkeyBallCanvas.nameSlot ];
		// The palette piece is reloaded only when the current player's character uses another
		// palette key; the old piece is dropped and collected first to free its memory before the
		// new one loads.
		byte paletteKey = paletteTable[ character ];
		if( paletteIdx != paletteKey )
		{
			spriteCache[ 1 ] = null;
			System.gc();
			spriteCache[ 1 ] = new Piece( MonkeyBallCanvas.mapLookup( paletteMap, character ) ).slice( paletteCount );
			paletteIdx = paletteKey;
		}

		byte skinKey = skinMap[ MonkeyBallCanvas.nameSlot ];
		if( skinIdx != skinKey )
		{
			spriteCache[ 0 ] = null;
			System.gc();
			byte[] bytes = MonkeyBallCanvas.loadResourceBytes( 65561 );
			// Skin keys 15 and 14 append one more resource to the base skin bytes before the piece
			// is sliced.
			if( skinKey == 15 )
			{
				bytes = MonkeyBallCanvas.concat( bytes, MonkeyBallCanvas.loadResourceBytes( 65563 ) );
			}
			else if( skinKey == 14 )
			{
				bytes = MonkeyBallCanvas.concat( bytes, MonkeyBallCanvas.loadResourceBytes( 65562 ) );
			}

			spriteCache[ 0 ] = new Piece( bytes ).slice( skinCount );
			System.gc();
			skinIdx = skinKey;
		}

		MonkeyBallCanvas.stepLoading();

		stage = levelId;
		// levelIndex is the level's position in the world sequence, used for unlocking and finding
		// the next level; levelParam is its position in levelSequences and selects the high score
		// row.
		levelIndex = MonkeyBallCanvas.indexOfByte( stage, levelSequenceView[ worldIndex ] );
		levelParam = MonkeyBallCanvas.indexOfByte( levelSequenceView[ worldIndex ][ levelIndex ], levelSequences[ worldIndex ] );

		Vector spawnList = new Vector();
		int enemyCount = 0;
		int pickupCount = 0;
		int doorCount = 0;
		int hazardCount = 0;
		// One flag per tip number; object kinds set them and the end of this method queues the
		// tips not yet seen.
		boolean[] tipsNeeded = new boolean[ 5 ];

		try
		{
			// The record begins with theme, time limit in thousands, tutorial flag, width and
			// height, followed by a count of objects.
			DataInputStream stream = new DataInputStream( new ByteArrayInputStream( MonkeyBallCanvas.loadResourceBytes( recordMap[ levelId ] ) ) );
			MonkeyBallCanvas.stepLoading();

			this.theme = stream.readByte();
			timeLimit = stream.readByte() * 1000;
			tutorial = stream.readBoolean();
			levelWidth = stream.readShort();
			levelHeight = stream.readShort();
			// mapWidth and mapHeight are the level size in the same units as actor positions, used
			// for fall checks, the grid and camera bounds.
			mapWidth = MonkeyBallCanvas.shiftLeft8( levelWidth );
			mapHeight = MonkeyBallCanvas.shiftLeft8( levelHeight );

			// loadMeter reads theme, so it has to come after the theme byte.
			loadMeter();

			int chainIndex = 0;
			totalCoins = 0;
			eventCounter = 0;

			Vector staticPlatforms = new Vector();
			Vector paths = new Vector();

			short objectCount = stream.readShort();
			for( int n = 0; n < objectCount; n++ )
			{
				byte kind = stream.readByte();
				// Kinds listed in typeFilter share a layout of x and y; the other kinds below read
				// their own layouts, so the stream stays aligned only if each branch reads exactly
				// its record.
				if( MonkeyBallCanvas.indexOfByte( kind, typeFilter ) != -1 )
				{
					short px = stream.readShort();
					short py = stream.readShort();

					// Coins of kinds 4 and 5 are not built as actors here; their kind and position
					// go into spawnList for buildSpawnTable, and each reserves one hazards slot.
					if( kind == 4 )
					{
						if( gameMode != 3 )
						{
							int x = px + offsets[ 4 ];
							int y = py + offsets[ 5 ];
							spawnList.addElement( new Integer( kind ) );
							spawnList.addElement( new Integer( x ) );
							spawnList.addElement( new Integer( y ) );
							totalCoins++;
							hazardCount++;
						}
					}
					else if( kind == 5 )
					{
						if( gameMode != 3 )
						{
							int x = px + offsets[ 6 ];
							int y = py + offsets[ 7 ];
							spawnList.addElement( new Integer( kind ) );
							spawnList.addElement( new Integer( x ) );
							spawnList.addElement( new Integer( y ) );
							// A kind 5 coin counts as 10 toward totalCoins, a kind 4 coin as 1;
							// neither is placed in game mode 3.
							totalCoins += 10;
							hazardCount++;
						}
					}
					else if( kind == 6 )
					{
						// Each kind shifts its anchor by its own pair of entries in offsets.
						addActor( Sprite.createBumper( px + offsets[ 10 ], py + offsets[ 11 ] ) );
						tipsNeeded[ 4 ] = true;
						pickupCount++;
					}
					else if( kind == 9 )
					{
						// A spring pair adds two actors, so pickupCount grows by 2.
						addActors( Sprite.createSpringPair( px + offsets[ 14 ], py + offsets[ 15 ], 4 ) );
						tipsNeeded[ 3 ] = true;
						pickupCount += 2;
					}
					else if( kind == 8 )
					{
						addActors( Sprite.createSpringPair( px + offsets[ 14 ], py + offsets[ 15 ], 8 ) );
						tipsNeeded[ 3 ] = true;
						pickupCount += 2;
					}
					else if( kind == 11 )
					{
						// The goal is only a point: its position plus a fixed offset, converted to
						// world units, with no actor of its own.
						goalX = MonkeyBallCanvas.shiftLeft8( px + 18 );
						goalY = MonkeyBallCanvas.shiftLeft8( py + 24 );
					}
					else if( kind == 7 )
					{
						// A free-standing mover gets no velocity, unlike track riders, which get
						// theirs from pointTowardTarget.
						Sprite mover = Sprite.createMover( px, py, stream );
						mover.velocity = null;
						addActor( mover );
						enemyCount++;
					}
				}
				else if( kind == 12 )
				{
					// Camera path shown before the level starts.
					byte count = stream.readByte();
					// Fly-over points stay in whole units and are converted when they become
					// camera targets.
					int[] points = new int[ count << 1 ];
					for( int j = 0; j < points.length; j += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						points[ j ] = px;
						points[ j + 1 ] = py;
					}

					pathPoints = points;
				}
				else if( kind == 3 )
				{
					// Track with optional riders.
					boolean looped = stream.readBoolean();
					int speed = stream.readInt();
					byte count = stream.readByte();
					Vector riders = new Vector();
					int[] points = new int[ count << 1 ];
					int[] flags = new int[ count ];

					for( int j = 0; j < points.length; j += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						flags[ j >> 1 ] = stream.readBoolean() ? 1 : 0;
						boolean hasRider = stream.readBoolean();
						points[ j ] = px;
						points[ j + 1 ] = py;

						if( hasRider )
						{
							byte riderKind = stream.readByte();
							stream.readShort();
							stream.readShort();

							int nextPoint;
							// The rider heads to the following point; past the last one it wraps
							// to 0 on a looped track or turns back to count - 2. With 3 points, a
							// rider at point 2 heads to 0 if looped, otherwise to 1.
							if( ( nextPoint = ( j >> 1 ) + 1 ) > count - 1 )
							{
								if( looped )
								{
									nextPoint = 0;
								}
								else
								{
									nextPoint = count - 2;
								}
							}

							if( riderKind == 7 )
							{
								Sprite rider = Sprite.createMover( px, py, stream );
								// Movers keep their target point in intData[16] and step direction
								// in intData[17], platform riders keep the target in intData[31],
								// matching what moveAlongTrack reads.
								rider.intData[ 16 ] = nextPoint;
								rider.intData[ 17 ] = 1;
								riders.addElement( rider );
								enemyCount++;
							}
							else
							{
								Sprite rider = Sprite.createPlatform( 1, px, py, stream );
								rider.intData[ 31 ] = nextPoint;
								riders.addElement( rider );
								tipsNeeded[ 0 ] = true;
								enemyCount++;
							}
						}
					}

					// The path actor can only be built once all points are read, so riders are
					// collected first and attached to it afterwards.
					Sprite path = Sprite.createPath( points, flags, speed );
					path.boolData[ 0 ] = looped;
					paths.addElement( path );
					addActor( path );

					for( int j = 0; j < riders.size(); j++ )
					{
						Sprite rider = (Sprite)riders.elementAt( j );
						if( rider.type == 7 )
						{
							rider.childArray[ 0 ] = path;
						}
						else
						{
							rider.childArray[ 0 ] = path;
						}

						// Each rider needs the path in childArray[0] before pointTowardTarget can
						// read the target point and set its velocity.
						pointTowardTarget( rider );
						addActor( rider );
					}

					// Reserves one doors slot for the path actor.
					doorCount++;
				}
				else if( kind == 13 )
				{
					// Chain of linked platforms.
					byte count = stream.readByte();
					// Links of one chain share a chain number in intData[34]; each points to the
					// next through childArray[2] and to the head through childArray[1], and stores
					// the distance to the next link in intData[30].
					int chain = chainIndex++;
					Sprite head = null;
					Sprite previous = null;
					int[] points = new int[ count << 1 ];

					for( int j = 0; j < points.length; j += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						points[ j ] = px;
						points[ j + 1 ] = py;
						// A byte and two shorts per link are skipped before the platform's own
						// data.
						stream.readByte();
						stream.readShort();
						stream.readShort();

						Sprite link = Sprite.createPlatform( 2, px, py, stream );
						link.intData[ 34 ] = chain;
						link.velocity = null;
						addActor( link );
						tipsNeeded[ 1 ] = true;
						enemyCount++;

						if( previous != null )
						{
							previous.childArray[ 2 ] = link;
							previous.intData[ 30 ] = MonkeyBallCanvas.distance( previous.position.x, previous.position.y, link.position.x, link.position.y );
						}

						if( head == null )
						{
							head = link;
						}

						link.childArray[ 1 ] = head;
						previous = link;
					}

					// The chain track keeps all link points and takes one doors slot.
					addActor( Sprite.createChainTrack( points ) );
					doorCount++;
				}
				else if( kind == 10 )
				{
					byte count = stream.readByte();
					int[] points = new int[ count << 1 ];
					for( int j = 0; j < count << 1; j += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						// Wall points are converted to world units here, unlike track and fly-over
						// points.
						points[ j ] = MonkeyBallCanvas.shiftLeft8( px );
						points[ j + 1 ] = MonkeyBallCanvas.shiftLeft8( py );
					}

					addActor( Sprite.createWall( points ) );
					doorCount++;
				}
				else if( kind == 15 )
				{
					// Rail made of consecutive segments.
					byte count = stream.readByte();
					// count points give count - 1 rail segments, each from the previous point to
					// the current one.
					short lastX = -1;
					short lastY = -1;
					for( int j = 0; j < count << 1; j += 2 )
					{
						short px = stream.readShort();
						short py = stream.readShort();
						if( lastX != -1 )
						{
							addActor( Sprite.createRail( new int[]{ lastX << 8, lastY << 8, px << 8, py << 8 } ) );
						}

						lastX = px;
						lastY = py;
					}
				}
				else
				{
					short px = stream.readShort();
					short py = stream.readShort();
					// Kinds 0, 1 and 2 become platform kinds 0, 1 and 3.
					int platformKind = -1;
					if( kind == 0 )
					{
						platformKind = 0;
					}
					else if( kind == 1 )
					{
						platformKind = 1;
						tipsNeeded[ 0 ] = true;
					}
					else if( kind == 2 )
					{
						platformKind = 3;
						tipsNeeded[ 2 ] = true;
					}

					// A kind 1 platform is still built so that its data is read from the stream,
					// but only track riders of that kind are added to the level.
					Sprite platform = Sprite.createPlatform( platformKind, px, py, stream );
					if( platformKind != 1 )
					{
						addActor( platform );
						enemyCount++;
						staticPlatforms.addElement( platform );
						platform.velocity = null;
					}
				}
			}

			stream.close();
		}
		catch( Exception exception )
		{
		}

		MonkeyBallCanvas.stepLoading();

		// The last fly-over point is replaced by the goal, so the fly-over and the skip both end
		// there; the goal is converted back to whole units to match the other points.
		pathPoints[ pathPoints.length - 2 ] = MonkeyBallCanvas.shiftRight8( goalX );
		pathPoints[ pathPoints.length - 1 ] = MonkeyBallCanvas.shiftRight8( goalY );
		pathIndex = 0;
		// The camera target starts as a plain sprite at the first fly-over point, moved along the
		// path by screenUpdate.
		cameraTarget = new Sprite( 0, MonkeyBallCanvas.shiftLeft8( pathPoints[ 0 ] ), MonkeyBallCanvas.shiftLeft8( pathPoints[ 1 ] ) );
		cameraLimit = 2048;

		// The player starts far off the map until the landing sequence puts it at the goal.
		playerActor = Sprite.createPlayer( MonkeyBallCanvas.characterIds[ MonkeyBallCanvas.nameSlot ], -1000, -1000 );
		if( !tutorial && cursorActor.position.x < goalX - 2560 )
		{
			playerActor.setDirection( 3 );
		}

		addActor( playerActor );
		// The queue must be flushed so the sorting loop below can walk every actor in the list.
		flushPending();

		// Six projectile slots, matching the slot loop in addActor.
		projectiles = new Sprite[ 6 ];
		enemies = new Sprite[ enemyCount ];
		pickups = new Sprite[ pickupCount ];
		doors = new Sprite[ doorCount ];
		hazards = new Sprite[ hazardCount ];

		int enemyIndex = 0;
		int pickupIndex = 0;
		int doorIndex = 0;
		int hazardIndex = 0;

		// Sort the actors into their lists by type.
		for( Sprite s = firstActor; s != null; s = s.child )
		{
			int slot = -1;
			Sprite[] list = null;

			if( s.type == 2 || s.type == 7 )
			{
				list = enemies;
				slot = enemyIndex++;
			}
			else if( s.type == 6 || s.type == 4 || s.type == 5 )
			{
				list = pickups;
				slot = pickupIndex++;
			}
			else if( s.type == 8 || s.type == 11 || s.type == 10 )
			{
				list = doors;
				slot = doorIndex++;
			}
			else if( s.type == 3 )
			{
				list = hazards;
				slot = hazardIndex++;
			}

			if( list != null )
			{
				s.pool = list;
				s.poolSlot = slot;
				list[ slot ] = s;
			}
		}

		// The spawn table, grid and twin links all read the sorted arrays, so they have to come
		// after the sorting loop.
		buildSpawnTable( spawnList );
		rebuildGrid();
		linkMatchingPlatforms();

		// Game mode 1 scores each level on its own.
		if( gameMode == 1 )
		{
			scores[ MonkeyBallCanvas.nameSlot ] = 0;
			bestRecords[ MonkeyBallCanvas.nameSlot ] = 0;
		}

		canAdvance = false;
		ranked = false;
		unlockedNext = false;
		this.coinsCollected = 0;

		// The time trial counts up from zero; other modes count down from the level's limit.
		if( gameMode == 3 )
		{
			timeLeft = 0;
		}
		else
		{
			timeLeft = timeLimit;
		}

		lives = 0;
		hits = 0;
		frameCount = 0;
		bounceStraightUp = false;
		swayOffset = 0;
		swayDelta = -swayStep;
		skipNextSync = true;
		retryPending = false;

		if( this.theme != 1 && this.theme == 2 )
		{
			depthLevel();
		}

		hurryVisible = false;
		oneUpVisible = false;
		dirtyScreen = true;
		scoreDoorFrameA = 0;
		scoreDoorFrameB = 0;
		// Physics runs from the start, but gravity and collisions stay off until startGameplay, so
		// the player hangs still during the fly-over and landing.
		collisionsOn = false;
		gravityOn = false;
		physicsOn = true;
		paused = false;

		// The first try shows the briefing and fly-over; a retry moves the camera target straight
		// to the goal and starts the landing.
		if( retryCounts[ MonkeyBallCanvas.nameSlot ] == 0 )
		{
			startBriefing();
		}
		else
		{
			cameraTarget.setPosition( MonkeyBallCanvas.shiftLeft8( pathPoints[ pathPoints.length - 2 ] ), MonkeyBallCanvas.shiftLeft8( pathPoints[ pathPoints.length - 1 ] ) );
			startLanding();
		}

		// One pass of camera, visibility, coins, animation and meter so the first frame drawn
		// matches the new level.
		updateCamera( true );
		updateGridVisibility();
		updateHazards();
		updateAnimations();
		updateMeter();

		MonkeyBallCanvas.setPauseState( false, -1 );

		boolean save = false;
		// Story mode stores the level and the current player's counters in savedPicks at each
		// level start.
		if( gameMode == 0 )
		{
			MonkeyBallCanvas.savedPicks[ 4 ] = levelIndex;
			MonkeyBallCanvas.savedPicks[ 0 ] = tries[ MonkeyBallCanvas.nameSlot ];
			MonkeyBallCanvas.savedPicks[ 1 ] = attempts[ MonkeyBallCanvas.nameSlot ];
			MonkeyBallCanvas.savedPicks[ 5 ] = scores[ MonkeyBallCanvas.nameSlot ];
			MonkeyBallCanvas.savedPicks[ 6 ] = bestRecords[ MonkeyBallCanvas.nameSlot ];
			save = true;
		}

		// Queue the tips for object kinds seen for the first time.
		for( int t = 0; t < 5; t++ )
		{
			if( tipsNeeded[ t ] && !MonkeyBallCanvas.tipsSeen[ t ] )
			{
				MonkeyBallCanvas.tipsSeen[ t ] = true;
				save = true;
				if( bonusQueue == null )
				{
					bonusQueue = new Vector();
				}

				bonusQueue.addElement( new Integer( t ) );
			}
		}

		// Shows the first queued tip, or sets screenState to 100 right away when none was queued.
		showNextTip();

		if( save )
		{
			MonkeyBallCanvas.saveRecords( 0 );
		}

		MonkeyBallCanvas.hideLoading();
	}

	// Links chain platforms that share the same chain and outline.
	public final void linkMatchingPlatforms()
	{
		for( int i = 0; i < enemies.length; i++ )
		{
			Sprite platform = enemies[ i ];
			Vector matches = new Vector();

			for( int j = 0; j < enemies.length; j++ )
			{
				if( i != j )
				{
					Sprite other = enemies[ j ];
					if( platform.type == 2 && platform.intData[ 16 ] == 2 && other.type == 2 && other.intData[ 16 ] == 2 && platform.intData[ 34 ] == other.intData[ 34 ] )
					{
						boolean same = platform.intArrays[ 0 ].length == other.intArrays[ 0 ].length;
						if( same )
						{
							for( int k = 0; k < platform.intArrays[ 0 ].length; k++ )
							{
								if( platform.intArrays[ 0 ][ k ] != other.intArrays[ 0 ][ k ] )
								{
									same = false;
									break;
								}
							}
						}

						if( same )
						{
							matches.addElement( other );
						}
					}
				}
			}

			if( matches.size() > 0 )
			{
				platform.twins = new Sprite[ matches.size() ];
				matches.copyInto( platform.twins );
			}
		}
	}

	public final int depthLevel()
	{
		// The shift binds after the subtraction: at the top the result is 100 >> 4 = 6, halfway
		// down (100 - 50) >> 4 = 3, and lower values are raised to 3.
		return Math.max( 3, 100 - 100 * MonkeyBallCanvas.shiftRight8( cameraPos.y ) / levelHeight >> 4 );
	}

	// Shows the next queued tip, or resumes the game when none is left.
	public final void showNextTip()
	{
		// Each call takes the first queued tip; the popup text is string 37 + tip, and the queue
		// is set to null once emptied.
		if( bonusQueue != null && bonusQueue.size() > 0 )
		{
			int tip = ( (Integer)bonusQueue.elementAt( 0 ) ).intValue();
			bonusQueue.removeElementAt( 0 );
			if( bonusQueue.size() == 0 )
			{
				bonusQueue = null;
			}

			MonkeyBallCanvas.popupKind = 9;
			MonkeyBallCanvas.showPopup( null, MonkeyBallCanvas.str( 36 + tip + 1 ), 6, -1, -1 );
			MonkeyBallCanvas.popupFlags[ 14 ] = true;
			return;
		}

		// With no tips left the level screen resumes by setting screenState to 100, which
		// renderWorld checks before drawing its overlays.
		bonusQueue = null;
		dirtyScreen = true;
		MonkeyBallCanvas.screenState = 100;
	}

	private void clearActors()
	{
		Sprite next;
		for( Sprite s = this.firstActor; s != null; s = next )
		{
			next = s.child;
			s.parent = null;
			s.child = null;
			s.pool = null;
			s.group = null;
		}

		this.firstActor = null;
		lastActor = null;
	}

	// Loads the base sprite resources.
	private void initSprites()
	{
		iconSprites = new Piece[]{ new Piece( 65556 ) };
		markerSprites = new Piece( 65550 ).slice( 2 );
		arrowSprite = new Piece( 65551 );
		heartSprites = new Piece( 65555 ).slice( 3 );
		digitSprites = new Piece( 65546 ).slice( 4 );
		letterSprites = new Piece( 65547 ).slice( 10 );
		titleSprite = new Piece( 65557 );
		bannerSprite = new Piece( 65549 );
	}

	/**
	 * Values below 10 index digitSprites, 10 to 19 index letterSprites from 0, and anything larger
	 * gives null.
	 */
	public static final Piece getSprite( int ch )
	{
		if( ch < 10 )
		{
			return digitSprites[ ch ];
		}

		if( ch < 20 )
		{
			return letterSprites[ ch - 10 ];
		}

		return null;
	}

	public final void setMode( int mode )
	{
		setState( mode, 0 );
	}

	// Sets the mode and sub mode and remembers when it started.
	public final void setState( int mode, int subMode )
	{
		this.mode = mode;
		this.subMode = subMode;
		modeStartTick = elapsedTicks;
	}

	public final boolean isMode( int mode )
	{
		if( this.mode == mode )
		{
			return true;
		}

		return false;
	}

	public final boolean isState( int mode, int subMode )
	{
		if( this.mode == mode && this.subMode == subMode )
		{
			return true;
		}

		return false;
	}

	/**
	 * True only for the same mode with a sub mode at or above the given one.
	 */
	public final boolean isModeAtLeast( int mode, int subMode )
	{
		if( this.mode == mode && this.subMode >= subMode )
		{
			return true;
		}

		return false;
	}

	public final boolean hasMoreSpawnAhead()
	{
		for( int i = MonkeyBallCanvas.nameSlot + 1; i < MonkeyBallCanvas.nameCount; i++ )
		{
			if( attempts[ i ] >= 0 && levelRepeats[ i ] <= levelSequenceView[ worldIndex ].length - 1 )
			{
				return true;
			}
		}

		return false;
	}

	// Switches to the next player that can still play; false when nobody can.
	public final boolean selectNextPlayer()
	{
		int playerCount = 0;

		do
		{
			MonkeyBallCanvas.nameSlot = ( MonkeyBallCanvas.nameSlot + 1 ) % MonkeyBallCanvas.nameCount;

			if( playerCount > MonkeyBallCanvas.nameCount )
			{
				return false;
			}

			playerCount++;
		}
		while( attempts[ MonkeyBallCanvas.nameSlot ] == -1 || levelRepeats[ MonkeyBallCanvas.nameSlot ] > levelSequenceView[ worldIndex ].length - 1 );

		return true;
	}

	// Advances the level by one frame.
	public final void screenUpdate()
	{
		// While MonkeyBallCanvas.flipped is set, key 16384 goes on to the next level, 4096
		// restarts through transition 11, and 512 completes the level at once.
		if( MonkeyBallCanvas.flipped )
		{
			if( MonkeyBallCanvas.consumeKey( 16384 ) )
			{
				if( MonkeyBallCanvas.twoPlayerMode )
				{
					// In two-player mode the skipped level is counted for this player, as
					// completeLevel does.
					levelRepeats[ MonkeyBallCanvas.nameSlot ]++;
				}

				MonkeyBallCanvas.showTransition( false, 10 );
				return;
			}

			if( MonkeyBallCanvas.consumeKey( 4096 ) )
			{
				MonkeyBallCanvas.showTransition( false, 11 );
				return;
			}

			if( MonkeyBallCanvas.consumeKey( 512 ) && !isMode( 7 ) )
			{
				playerActor.moveParts();
				gravityOn = false;
				completeLevel( 0 );
			}
		}

		// Steering input only counts while the player rides a platform that is not kind 3; bit 2
		// comes from key 4 and bit 4 from key 8.
		inputMask = 0;
		if( carriedActor != null && carriedActor.intData[ 16 ] != 3 )
		{
			if( MonkeyBallCanvas.isKeyHeld( 4 ) )
			{
				inputMask |= 2;
			}
			else if( MonkeyBallCanvas.isKeyHeld( 8 ) )
			{
				inputMask |= 4;
			}
		}

		if( isMode( 0 ) || isMode( 4 ) )
		{
			if( MonkeyBallCanvas.consumeKey( 128 ) )
			{
				toggleFreeLook();
			}

			if( isState( 4, 2 ) )
			{
				// The camera counts as blocked while it is pinned at the left, right or bottom
				// edge; after more than 3 blocked frames play resumes even if the camera has not
				// reached the player.
				boolean blocked = !( canScrollLeft && canScrollRight && canScrollDown );
				if( blocked )
				{
					hitStreak++;
				}

				// Return to play once the camera is back on the player.
				if( hitStreak > 3 || Math.abs( cameraPos.x - playerActor.position.x ) < MonkeyBallCanvas.shiftLeft8( 5 ) && Math.abs( cameraPos.y - playerActor.position.y + MonkeyBallCanvas.shiftLeft8( playerOffsetY ) ) < MonkeyBallCanvas.shiftLeft8( 5 ) )
				{
					cameraLimit = 2816;
					setMode( 0 );
				}
			}
		}

		playerActor.boolData[ 0 ] = false;
		// The player is pushed by 32 each frame, but only once elapsedTicks reaches the value in
		// intData[0] plus 500; boolData[0] marks a steered frame.
		if( isMode( 0 ) && elapsedTicks >= playerActor.intData[ 0 ] + 500 )
		{
			if( ( inputMask & 2 ) != 0 )
			{
				playerActor.accel.x -= 32;
				playerActor.boolData[ 0 ] = true;
			}
			else if( ( inputMask & 4 ) != 0 )
			{
				playerActor.accel.x += 32;
				playerActor.boolData[ 0 ] = true;
			}
		}

		// The 1UP text hides once its upward motion stops, and the hurry text hides after sliding
		// past the right edge.
		if( oneUpVisible && hudVelY >= 0 )
		{
			oneUpVisible = false;
		}

		if( hurryVisible && hudX >= screenW + MonkeyBallCanvas.scaleLen( 50 ) )
		{
			hurryVisible = false;
		}

		// HUD text moves with simple integration: acceleration into velocity, then velocity into
		// position.
		if( hudAccX != 0 )
		{
			hudVelX += hudAccX;
		}

		if( hudAccY != 0 )
		{
			hudVelY += hudAccY;
		}

		if( hudVelX != 0 )
		{
			hudX += hudVelX;
		}

		if( hudVelY != 0 )
		{
			hudY += hudVelY;
		}

		// HUD text is kept below the HUD bar and one text line.
		if( hudY < hudHeight + Screen.lineHeight )
		{
			hudY = hudHeight + Screen.lineHeight;
		}

		for( int i = 0; i < enemies.length; i++ )
		{
			Sprite enemy = enemies[ i ];
			// Flags 6 and 7 of twinned platforms are cleared every frame before the physics steps
			// run.
			if( enemy.twins != null )
			{
				enemy.boolData[ 6 ] = false;
				enemy.boolData[ 7 ] = false;
			}
		}

		if( isMode( 0 ) )
		{
			applyPlatformInput();
		}

		// Free look freezes the world; only the camera moves, and the moving platforms and riders
		// have their on-screen state refreshed.
		if( !isMode( 4 ) )
		{
			updateSpeeds();
			applyGravity();
			updateFloaters();

			// A false skipNextSync skips storing the player's x speed for one frame and is then
			// set back to true.
			if( skipNextSync )
			{
				playerActor.intData[ 5 ] = playerActor.velocity.x;
			}
			else
			{
				skipNextSync = true;
			}

			// Four physics sub steps per frame.
			for( int i = 0; i < 4; i++ )
			{
				if( isMode( 0 ) )
				{
					moveEnemies( 64 );
				}

				if( physicsOn )
				{
					applyPhysics( playerActor, 64 );
				}

				if( collisionsOn )
				{
					resolveCollisions( playerActor, 64 );
				}
			}

			// In play, dropping below the map or going more than 46080 past either side counts as
			// falling out.
			if( mode == 0 && ( playerActor.top > mapHeight || playerActor.left < -46080 || playerActor.left + playerActor.width > mapWidth + 46080 ) )
			{
				onCaught();
			}

			// The camera follows after physics; removals are flushed before additions, and
			// visibility and coins are updated last so they match the new camera.
			updateCamera( false );
			updateAnimations();
			flushRemoved();
			flushPending();
			updateGridVisibility();
			updateHazards();

			if( isMode( 0 ) )
			{
				updateFocus();
			}
		}
		else
		{
			updateCamera( false );

			for( Sprite s = firstActor; s != null; s = s.child )
			{
				if( ( s.type == 2 || s.type == 8 || s.type == 10 || s.type == 11 || s.type == 7 ) && ( s.type != 7 || s.childArray[ 0 ] != null ) && ( s.type != 2 || s.intData[ 16 ] == 1 ) )
				{
					s.ready = s.isOnScreen();
				}
			}

			updateGridVisibility();
			updateHazards();
		}

		frameCount++;
		elapsedTicks += 50;

		// Both counters restart before the tick count can overflow.
		if( elapsedTicks > 2147483547 )
		{
			frameCount = 0;
			elapsedTicks = 0;
		}

		if( mode == 0 )
		{
			int lastTimeLeft = this.timeLeft;

			if( gameMode == 3 )
			{
				// Time trial counts up.
				this.timeLeft += 50;

				// The time trial clock stops at its cap and ends the run as if time ran out.
				if( this.timeLeft > 599990 )
				{
					this.timeLeft = 599990;
					onTimeUp();
				}
			}
			else
			{
				this.timeLeft -= 50;

				// The hurry text starts only on the frame that crosses 10000, for example from
				// 10020 to 9970.
				if( lastTimeLeft >= 10000 && this.timeLeft < 10000 )
				{
					hurryVisible = true;
					hudX = -MonkeyBallCanvas.scaleLen( 50 );
					hudAccX = 0;
					hudVelX = MonkeyBallCanvas.scaleLen( 13 );
					Screen.show( 3, 4 );
				}

				if( this.timeLeft < 0 )
				{
					this.timeLeft = 0;
					onTimeUp();
				}
			}

			// The HUD is repainted only when the whole thousands change, for example from 10000 to
			// 9950.
			if( lastTimeLeft / 1000 != this.timeLeft / 1000 )
			{
				dirtyScreen = true;
			}
		}

		// Skip the camera fly-over.
		if( ( isState( 2, 1 ) || isMode( 1 ) ) && ( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) ) )
		{
			// The skip sends the camera target to the goal point with a higher speed cap; state
			// 2/3 waits for the camera to arrive, then 2/2 starts the landing.
			cameraTarget.setPosition( MonkeyBallCanvas.shiftLeft8( pathPoints[ pathPoints.length - 2 ] ), MonkeyBallCanvas.shiftLeft8( pathPoints[ pathPoints.length - 1 ] ) );
			cameraLimit = 15360;
			cameraState = 0;
			setState( 2, 3 );
		}

		if( isMode( 3 ) )
		{
			// From sub state 2 on, select or key 64 starts play early.
			if( isModeAtLeast( 3, 2 ) && ( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) ) )
			{
				startGameplay();
			}

			if( !isState( 3, 3 ) && frameCount % 2 == 0 )
			{
				// Every other frame, except in sub state 3, a spark of kind 4 or 11 appears near
				// the goal and moves left while its acceleration, a quarter of its speed pointing
				// the other way, slows it.
				Sprite spark = Sprite.createParticle( 0, MonkeyBallCanvas.randomAbs( 2 ) == 0 ? 4 : 11, goalX, goalY + 2048 + MonkeyBallCanvas.randomSigned( 10240 ) );
				spark.boolData[ 0 ] = true;
				spark.boolData[ 1 ] = MonkeyBallCanvas.randomAbs( 2 ) == 0;
				spark.intData[ 1 ] = goalX;
				spark.active = false;
				spark.boolData[ 2 ] = true;
				spark.velocity.x = -( 5120 + MonkeyBallCanvas.randomAbs( 5 ) * 256 );
				spark.accel.x = -( spark.velocity.x >> 2 );
				spark.velocity.y = -MonkeyBallCanvas.randomAbs( 768 );
				addActor( spark );
			}

			switch( subMode )
			{
				case 1:
					// After 300 ticks the player is put at the goal, the camera follows it, and
					// the HUD text starts sliding in from the left.
					if( elapsedTicks > modeStartTick + 300 )
					{
						playerActor.hudFrameId = 8;
						playerActor.intData[ 2 ] = 6;
						playerActor.setDirection( 6 );
						playerActor.setPosition( goalX, goalY );
						cameraTarget = playerActor;

						hudX = 0;
						hudVelX = MonkeyBallCanvas.scaleLen( 26 );
						hudAccX = -2;
						hudY = screenH >> 1;
						hudVelY = 0;
						hudAccY = 0;

						MonkeyBallCanvas.clearKeys( 16 );
						MonkeyBallCanvas.clearKeys( 65536 );
						MonkeyBallCanvas.clearKeys( 64 );

						setState( 3, 2 );
					}
					break;

				case 2:
					// The text closes half the remaining distance to the centre each frame, at
					// least 4: from hudX 0 on a 128 wide screen the speed is 32.
					hudVelX = Math.max( 4, Math.abs( ( screenW >> 1 ) - hudX ) >> 1 );
					playerActor.accel.y = -8;

					if( elapsedTicks > modeStartTick + 1000 )
					{
						hudX = screenW >> 1;
						hudVelX = 0;
						hudAccX = -8;
						hudY = 0;
						hudVelY = 0;
						hudAccY = 0;

						setState( 3, 3 );
					}
					break;

				case 3:
					if( hudX < 0 )
					{
						hudX = 0;
						hudVelX = 0;
					}

					if( elapsedTicks > modeStartTick + 600 )
					{
						// 600 ticks after the text splits, play starts.
						startGameplay();
					}
					break;

				default:
					break;
			}

			// The sway reverses at each bound, so swayOffset moves between -swayRange and
			// swayRange.
			swayOffset += swayDelta;
			if( swayOffset < -swayRange )
			{
				swayOffset = -swayRange;
				swayDelta = swayStep;
			}
			else if( swayOffset > swayRange )
			{
				swayOffset = swayRange;
				swayDelta = -swayStep;
			}
		}
		else if( isMode( 7 ) )
		{
			switch( subMode )
			{
				case 1:
					// Goal sequence: the cheer lasts 800 ticks, then the wait for select or 1500
					// ticks, then the player flies up with gravity and collisions off.
					if( elapsedTicks > modeStartTick + 800 )
					{
						playerActor.setDirection( 5 );
						MonkeyBallCanvas.resetInput();
						setState( 7, 2 );
					}
					break;

				case 2:
					if( !MonkeyBallCanvas.isSelectPressed() && !MonkeyBallCanvas.consumeKey( 64 ) && elapsedTicks <= modeStartTick + 1500 )
					{
						break;
					}

					playerActor.velocity.y = -6144;
					cameraLimit = 12288;
					playerActor.setDirection( 6 );
					gravityOn = false;
					collisionsOn = false;
					setState( 7, 3 );
					break;

				case 3:
					if( !MonkeyBallCanvas.isSelectPressed() && !MonkeyBallCanvas.consumeKey( 64 ) )
					{
						// The score is added when the player has risen more than a screen height
						// or the player presses select, and the first result page follows.
						if( playerActor.currentY - playerActor.startY < -screenH )
						{
							addScore( finalScore );
							buildMessage( 7, 5 );
							setState( 7, 5 );
						}
						break;
					}

					MonkeyBallCanvas.resetInput();
					addScore( finalScore );
					buildMessage( 7, 5 );
					setState( 7, 5 );
					break;

				case 5:
					if( !MonkeyBallCanvas.isSelectPressed() && !MonkeyBallCanvas.consumeKey( 64 ) )
					{
						break;
					}

					buildMessage( 7, 6 );
					setState( 7, 6 );
					break;

				case 6:
					if( !MonkeyBallCanvas.isSelectPressed() && !MonkeyBallCanvas.consumeKey( 64 ) )
					{
						break;
					}

					// Game modes 1 and 3 do not unlock levels; two-player mode goes to the next
					// level and single play repeats this one. Other modes end the run after the
					// last level, or show the unlock note first when a new level opened.
					if( gameMode != 1 && gameMode != 3 )
					{
						int nextFrame = nextFrameIndex( levelIndex );
						if( nextFrame == -1 )
						{
							checkRanking();
						}

						if( unlockedNext )
						{
							buildMessage( 7, 7 );
							setState( 7, 7 );
							break;
						}

						if( nextFrame == -1 )
						{
							finishRun( true );
							break;
						}

						MonkeyBallCanvas.showTransition( false, 10 );
						break;
					}

					if( MonkeyBallCanvas.twoPlayerMode )
					{
						MonkeyBallCanvas.showTransition( false, 10 );
						break;
					}

					MonkeyBallCanvas.showTransition( false, 11 );
					break;

				case 7:
					if( !MonkeyBallCanvas.isSelectPressed() && !MonkeyBallCanvas.consumeKey( 64 ) )
					{
						break;
					}

					if( nextFrameIndex( levelIndex ) == -1 )
					{
						finishRun( true );
						break;
					}

					MonkeyBallCanvas.showTransition( false, 10 );
					break;

				default:
					break;
			}
		}
		else if( isMode( 2 ) )
		{
			if( isState( 2, 1 ) )
			{
				// Follow the camera path point by point.
				int reach = pathIndex > ( pathPoints.length >> 1 ) - 2 ? 5120 : 12800;
				if( Math.abs( cameraPos.x - cameraTarget.position.x ) < reach && Math.abs( cameraPos.y - cameraTarget.position.y ) < reach )
				{
					pathIndex++;
					if( pathIndex > ( pathPoints.length >> 1 ) - 1 )
					{
						cameraState = 0;
						setState( 2, 2 );
					}
					else
					{
						cameraTarget.setPosition( MonkeyBallCanvas.shiftLeft8( pathPoints[ pathIndex << 1 ] ), MonkeyBallCanvas.shiftLeft8( pathPoints[ ( pathIndex << 1 ) + 1 ] ) );
					}
				}
			}
			else if( isState( 2, 2 ) )
			{
				// A 400 tick pause at the end of the path before the landing starts.
				if( elapsedTicks > modeStartTick + 400 )
				{
					startLanding();
				}
			}
			else if( isState( 2, 3 ) && Math.abs( cameraPos.x + aimOffsetX - cameraTarget.position.x ) <= 2560 && Math.abs( cameraPos.y + aimOffsetY - cameraTarget.position.y ) <= 2560 )
			{
				setState( 2, 2 );
			}
		}
		else if( isMode( 1 ) )
		{
			// The briefing text stays for 500 ticks before the fly-over begins.
			if( elapsedTicks > modeStartTick + 500 )
			{
				startPlay();
			}
		}
		else if( isMode( 5 ) )
		{
			// The falling text bounces once at mid screen: a speed above scaleLen(8) is turned
			// into -scaleLen(5), a slower one stops it.
			if( hudY > screenH >> 1 )
			{
				hudY = screenH >> 1;

				if( hudVelY > MonkeyBallCanvas.scaleLen( 8 ) )
				{
					hudVelY = -MonkeyBallCanvas.scaleLen( 5 );
				}
				else
				{
					hudAccY = 0;
					hudVelY = 0;
				}
			}

			// Select, key 64 or 2000 ticks end the fall or time-up screen, but not during a
			// transition.
			if( !MonkeyBallCanvas.isTransitioning() && ( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) || elapsedTicks > modeStartTick + 2000 ) )
			{
				handleMiss();
			}
		}
		else if( isMode( 6 ) )
		{
			if( !MonkeyBallCanvas.isTransitioning() && ( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) || elapsedTicks > modeStartTick + 2000 ) )
			{
				handleMiss();
			}
		}
		else if( isMode( 8 ) )
		{
			// End of run: a failed run (sub 1) shows the score page only when ranked, a completed
			// run (sub 3) shows it always, and the score page leaves through transition 13.
			if( isState( 8, 1 ) )
			{
				if( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) )
				{
					if( ranked )
					{
						buildMessage( 8, 2 );
						setState( 8, 2 );
					}
					else
					{
						MonkeyBallCanvas.showTransition( false, 13 );
					}
				}
			}
			else if( isState( 8, 3 ) )
			{
				if( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) )
				{
					buildMessage( 8, 2 );
					setState( 8, 2 );
				}
			}
			else if( isState( 8, 2 ) && ( MonkeyBallCanvas.isSelectPressed() || MonkeyBallCanvas.consumeKey( 64 ) ) )
			{
				MonkeyBallCanvas.showTransition( false, 13 );
			}
		}

		// Pulse the free look arrows.
		if( cameraState == 2 )
		{
			// The free look arrows move back and forth between offsets 0 and 3.
			buttonPromptTimer += buttonPromptStep;
			if( buttonPromptTimer >= 3 )
			{
				buttonPromptStep = -1;
			}
			else if( buttonPromptTimer <= 0 )
			{
				buttonPromptStep = 1;
			}
		}

		if( MonkeyBallCanvas.consumeKey( 64 ) )
		{
			// Key 64 opens menu 5 in game modes 1 and 3, menu 4 in modes 0 and 2, and nothing in
			// any other mode.
			if( gameMode != 1 && gameMode != 3 )
			{
				if( gameMode == 0 || gameMode == 2 )
				{
					MonkeyBallCanvas.openMenuAt( 4, 0 );
				}
				return;
			}

			MonkeyBallCanvas.openMenuAt( 5, 0 );
			return;
		}
	}

	// Stores the coin spawn list as kind, x, y and a spawned flag per entry.
	public final void buildSpawnTable( Vector sprites )
	{
		// Each kind, x, y triple gets a fourth flag after it, so n values become n + n / 3 shorts;
		// two coins give k, x, y, 0, k, x, y, 0.
		hitboxes = new short[ sprites.size() + sprites.size() / 3 ];
		int i = 0;

		for( int a1 = 0; a1 < sprites.size(); a1++ )
		{
			hitboxes[ i ] = (short)( (Integer)sprites.elementAt( a1 ) ).intValue();

			if( ( a1 + 1 ) % 3 == 0 )
			{
				i++;
			}

			i++;
		}
	}

	// Removes coins that left the view and spawns the ones that entered it.
	public final void updateHazards()
	{
		boolean removed = false;

		// The test area is the screen size in world units, centred on the camera.
		int viewAreaWidth = MonkeyBallCanvas.unscale( screenW << 8 );
		int viewAreaHeight = MonkeyBallCanvas.unscale( screenH << 8 );
		int viewAreaX = cameraPos.x - ( viewAreaWidth >> 1 );
		int viewAreaY = cameraPos.y - ( viewAreaHeight >> 1 );

		for( int i = 0; i < hazards.length; i++ )
		{
			if( hazards[ i ] == null )
			{
				continue;
			}

			if( !MonkeyBallCanvas.pointInRect( hazards[ i ].position.x, hazards[ i ].position.y, viewAreaX, viewAreaY, viewAreaWidth, viewAreaHeight ) )
			{
				// A coin that left the view clears its spawn flag, found through intData[1], so it
				// can appear again when the view returns.
				hitboxes[ hazards[ i ].intData[ 1 ] ] = 0;

				hazards[ i ].remove();
				removed = true;
			}
		}

		if( removed )
		{
			// Removed coins are unlinked before new ones are queued.
			flushRemoved();
		}

		// Spawn table coordinates are in whole units and are shifted to world units for the test.
		for( int i = 0; i < hitboxes.length; i += 4 )
		{
			short kind = hitboxes[ i ];
			short x = hitboxes[ i + 1 ];
			short y = hitboxes[ i + 2 ];

			if( hitboxes[ i + 3 ] != 0 )
			{
				continue;
			}

			if( MonkeyBallCanvas.pointInRect( x << 8, y << 8, viewAreaX, viewAreaY, viewAreaWidth, viewAreaHeight ) )
			{
				// The entry is marked spawned before a free hazards slot is searched for.
				hitboxes[ i + 3 ] = 1;

				for( int hIndex = 0; hIndex < hazards.length; hIndex++ )
				{
					if( hazards[ hIndex ] == null )
					{
						// Kind 4 entries become signal 0 and kind 5 entries signal 1; intData[1]
						// keeps the index of the flag to clear on removal.
						Sprite hazard = Sprite.createSignal( kind == 4 ? 0 : 1, x, y );
						hazard.ready = true;
						hazard.pool = hazards;
						hazard.poolSlot = hIndex;
						hazard.intData[ 1 ] = i + 3;
						hazards[ hIndex ] = hazard;

						addActor( hazard );

						removed = true;
						break;
					}
				}
			}
		}

		if( removed )
		{
			flushPending();
		}
	}

	// Sorts the static actors into a grid of cells.
	public final void rebuildGrid()
	{
		// Only actors that never move go into the grid: platforms not riding tracks, movers not on
		// a track, every pickup and the hazards slots. Hazards are still empty at level start, so
		// the loop stops at the first null.
		Sprite nodes[] = new Sprite[ enemies.length + pickups.length + hazards.length ];
		int index = 0;
		for( int i = 0; i < enemies.length; i++ )
		{
			Sprite enemy = enemies[ i ];

			if( enemy.type == 2 && enemy.intData[ 16 ] != 1 || enemy.type == 7 && enemy.childArray[ 0 ] == null )
			{
				nodes[ index++ ] = enemies[ i ];
			}
		}

		for( int i = 0; i < pickups.length; i++ )
		{
			nodes[ index++ ] = pickups[ i ];
		}

		for( int i = 0; i < hazards.length; i++ )
		{
			nodes[ index++ ] = hazards[ i ];
		}

		cellWidth = mapWidth / gridSize;
		cellHeight = mapHeight / gridSize;

		grid = new Sprite[ gridCellCount ][];
		Vector cache[] = new Vector[ gridCellCount ];

		for( int i = 0; i < nodes.length; i++ )
		{
			if( nodes[ i ] == null )
			{
				break;
			}

			// A cell comes from dividing the position by the cell size: with cellWidth and
			// cellHeight of 10000, an actor at 25000, 43000 lands in column 2, row 4, cell 26.
			int cellX = nodes[ i ].position.x / cellWidth;
			int cellY = nodes[ i ].position.y / cellHeight;
			int gridIndex = cellY * gridSize + cellX;

			if( cache[ gridIndex ] == null )
			{
				cache[ gridIndex ] = new Vector();
			}

			cache[ gridIndex ].addElement( nodes[ i ] );
		}

		for( int i = 0; i < gridCellCount; i++ )
		{
			if( cache[ i ] != null )
			{
				grid[ i ] = new Sprite[ cache[ i ].size() ];
				cache[ i ].copyInto( grid[ i ] );

				for( int j = 0; j < grid[ i ].length; j++ )
				{
					// Each actor keeps its cell array and index within it.
					grid[ i ][ j ].groupIndex = j;
					grid[ i ][ j ].group = grid[ i ];
				}
			}
		}
	}

	// Updates the on-screen state of the actors in the cells around the camera.
	public final void updateGridVisibility()
	{
		// The view bounds are in screen pixels and are what isVisible tests against.
		viewLeft = cameraX;
		viewRight = cameraX + screenW;
		viewTop = cameraY + hudHeight;
		viewBottom = cameraY + screenH;

		// A fast moving camera updates every cell.
		boolean isMovingFast = !( Math.abs( cameraVel.x ) < 6400 && Math.abs( cameraVel.y ) < 6400 );

		int viewWidth = 0;
		int viewHeight = 0;
		int viewX = 0;
		int viewY = 0;

		if( !isMovingFast )
		{
			// A slow camera checks only cells overlapping an area twice the visible size around
			// the camera; a fast one checks every cell so nothing that comes into view is missed.
			viewWidth = MonkeyBallCanvas.unscale( screenW << 1 << 8 );
			viewHeight = MonkeyBallCanvas.unscale( viewBottom - viewTop << 1 << 8 );
			viewX = cameraPos.x - ( viewWidth >> 1 );
			viewY = cameraPos.y - ( viewHeight >> 1 );
		}

		for( int i = 0; i < gridCellCount; i++ )
		{
			if( grid[ i ] == null )
			{
				continue;
			}

			int cellX = i % gridSize * cellWidth;
			int cellY = i / gridSize * cellHeight;

			if( isMovingFast || MonkeyBallCanvas.rectsOverlap( viewX, viewY, viewWidth, viewHeight, cellX, cellY, cellWidth, cellHeight ) )
			{
				for( int j = 0; j < grid[ i ].length; j++ )
				{
					if( grid[ i ][ j ] != null )
					{
						grid[ i ][ j ].ready = grid[ i ][ j ].isOnScreen();
					}
				}
			}
		}
	}

	public final void updateAnimations()
	{
		// The two shared frame counters advance every second frame and wrap at the lengths of
		// keyframe 0 of records 2 and 3.
		if( frameCount % 2 == 0 )
		{
			scoreDoorFrameA++;
			scoreDoorFrameB++;
		}

		if( scoreDoorFrameA >= frameCache[ 2 ][ 0 ].length )
		{
			scoreDoorFrameA = 0;
		}

		if( scoreDoorFrameB >= frameCache[ 3 ][ 0 ].length )
		{
			scoreDoorFrameB = 0;
		}

		for( Sprite sprite = firstActor; sprite != null; sprite = sprite.child )
		{
			// Accelerations are cleared before each update, so forces act for one frame only;
			// sparks of type 9 with boolData[2] keep theirs.
			if( ( sprite.type != 9 || !sprite.boolData[ 2 ] ) && sprite.accel != null )
			{
				sprite.accel.set( 0, 0 );
			}

			if( sprite.type != 3 )
			{
				sprite.update();
			}
		}
	}

	public final void startGameplay()
	{
		if( !tutorial && cursorActor.position.x < goalX - 2560 )
		{
			playerActor.setDirection( 3 );
		}
		else
		{
			playerActor.setDirection( 2 );
		}

		// Gravity and collisions turn on only here, when control passes to the player.
		gravityOn = true;
		collisionsOn = true;
		setMode( 0 );
	}

	// Counts a lost attempt and moves on to the matching transition.
	public final void handleMiss()
	{
		// The retry count makes the next start of this level skip the briefing.
		retryCounts[ MonkeyBallCanvas.nameSlot ]++;

		if( gameMode != 1 && gameMode != 3 )
		{
			// With no attempts left, attempts drop to -1; a player with tries left restarts
			// through transition 4, otherwise the run ends. With attempts left, transition 12
			// takes one in onTransitionEnd, so 2 attempts allow misses at 2, 1 and then 0.
			if( !tutorial && attempts[ MonkeyBallCanvas.nameSlot ] == 0 )
			{
				attempts[ MonkeyBallCanvas.nameSlot ]--;

				if( tries[ MonkeyBallCanvas.nameSlot ] > 0 )
				{
					retryCounts[ MonkeyBallCanvas.nameSlot ] = 0;
					MonkeyBallCanvas.showTransition( false, 4 );
					return;
				}

				finishRun( false );
				return;
			}

			MonkeyBallCanvas.showTransition( false, 12 );
			return;
		}

		// Game modes 1 and 3 just replay the level through transition 11.
		MonkeyBallCanvas.showTransition( false, 11 );
	}

	public final void updateSpeeds()
	{
		for( int index = 0; index < enemies.length; index++ )
		{
			Sprite enemy = enemies[ index ];

			if( enemy.type == 2 )
			{
				if( enemy.intData[ 16 ] == 2 )
				{
					// Chain links without input damp their speed by setting acceleration to its
					// negative, and stop below a speed of 10.
					if( enemy != carriedActor || inputMask == 0 )
					{
						enemy.intData[ 18 ] += -enemy.intData[ 17 ];

						if( Math.abs( enemy.intData[ 17 ] ) < 10 )
						{
							enemy.intData[ 17 ] = 0;
							enemy.intData[ 18 ] = 0;
						}
					}
				}
				else if( enemy.intData[ 16 ] == 3 )
				{
					// Kind 3 platforms are always damped by half their speed.
					enemy.intData[ 18 ] += -( enemy.intData[ 17 ] >> 1 );
				}
				else if( !enemy.boolData[ 0 ] || inputMask == 0 )
				{
					// Others run the remaining turn off: up to 256 is taken whole, otherwise a
					// quarter of it plus intData[26] when intData[29] is 2, clamped to the
					// remainder. A remainder of 2000 gives 500, or 564 with a boost of 64.
					if( Math.abs( enemy.intData[ 21 ] ) > 0 )
					{
						if( Math.abs( enemy.intData[ 21 ] ) <= 256 )
						{
							enemy.intData[ 17 ] = enemy.intData[ 21 ];
						}
						else
						{
							enemy.intData[ 17 ] = enemy.intData[ 21 ] >> 2;
							if( enemy.intData[ 29 ] == 2 )
							{
								if( enemy.intData[ 21 ] < 0 )
								{
									enemy.intData[ 17 ] -= enemy.intData[ 26 ];
								}
								else
								{
									enemy.intData[ 17 ] += enemy.intData[ 26 ];
								}
							}

							enemy.intData[ 17 ] = MonkeyBallCanvas.clampSigned( enemy.intData[ 17 ], Math.abs( enemy.intData[ 21 ] ) );
						}
					}
					else
					{
						enemy.intData[ 17 ] = 0;
					}
				}
			}
		}
	}

	// Turns the platform the player stands on according to the held keys.
	public final void applyPlatformInput()
	{
		// Input turns the ridden platform, or for a chain every link from the head through
		// childArray[2].
		if( carriedActor == null )
		{
			return;
		}

		if( carriedActor.intData[ 16 ] != 3 )
		{
			// Bit 2 turns toward positive angles: a speed not yet positive restarts at
			// intData[22], then intData[24] is added to the acceleration; bit 4 does the same
			// toward negative angles.
			if( ( inputMask & 2 ) != 0 )
			{
				if( carriedActor.intData[ 16 ] == 2 )
				{
					for( Sprite child = carriedActor.childArray[ 1 ]; child != null; child = child.childArray[ 2 ] )
					{
						if( child.intData[ 17 ] <= 0 )
						{
							child.intData[ 17 ] = child.intData[ 22 ];
						}

						child.intData[ 18 ] += child.intData[ 24 ];
					}
				}
				else
				{
					if( carriedActor.intData[ 17 ] <= 0 )
					{
						carriedActor.intData[ 17 ] = carriedActor.intData[ 22 ];
					}

					carriedActor.intData[ 18 ] += carriedActor.intData[ 24 ];

					// Turning one way cancels a boost that is active or was started by the other
					// key.
					if( carriedActor.intData[ 29 ] == 2 || carriedActor.intData[ 27 ] == 8 )
					{
						carriedActor.intData[ 29 ] = 0;
						carriedActor.intData[ 26 ] = 0;
					}
				}
			}
			else if( ( inputMask & 4 ) != 0 )
			{
				if( carriedActor.intData[ 16 ] == 2 )
				{
					for( Sprite child = carriedActor.childArray[ 1 ]; child != null; child = child.childArray[ 2 ] )
					{
						if( child.intData[ 17 ] >= 0 )
						{
							child.intData[ 17 ] = -child.intData[ 22 ];
						}

						child.intData[ 18 ] += -child.intData[ 24 ];
					}
				}
				else
				{
					if( carriedActor.intData[ 17 ] >= 0 )
					{
						carriedActor.intData[ 17 ] = -carriedActor.intData[ 22 ];
					}

					carriedActor.intData[ 18 ] += -carriedActor.intData[ 24 ];

					if( carriedActor.intData[ 29 ] == 2 || carriedActor.intData[ 27 ] == 4 )
					{
						carriedActor.intData[ 29 ] = 0;
						carriedActor.intData[ 26 ] = 0;
					}
				}
			}
			else if( carriedActor.intData[ 29 ] == 1 )
			{
				// Releasing the keys while a boost is armed (1) makes it active (2), which
				// updateSpeeds then adds.
				carriedActor.intData[ 29 ] = 2;
			}
		}

		if( carriedActor.intData[ 16 ] == 0 || carriedActor.intData[ 16 ] == 1 )
		{
			if( inputMask == 2 )
			{
				// One full turn is 92160, so 8960 is 35 degrees and 83200 is 35 degrees the other
				// way. Turning past those limits snaps to them and stops, and with boolData[4]
				// arms a boost that grows by 64.
				if( carriedActor.intData[ 19 ] < 23040 && carriedActor.intData[ 19 ] >= 8960 )
				{
					if( carriedActor.boolData[ 4 ] )
					{
						carriedActor.intData[ 29 ] = 1;
						carriedActor.intData[ 26 ] += 64;
						carriedActor.intData[ 27 ] = 4;
					}

					carriedActor.intData[ 19 ] = 8960;
					carriedActor.intData[ 21 ] = -8960;
					carriedActor.intData[ 17 ] = 0;
					carriedActor.intData[ 18 ] = 0;
					return;
				}
			}
			else if( inputMask == 4 )
			{
				int threshold = 83200;

				if( carriedActor.intData[ 19 ] > 69120 && carriedActor.intData[ 19 ] <= threshold )
				{
					if( carriedActor.boolData[ 4 ] )
					{
						carriedActor.intData[ 29 ] = 1;
						carriedActor.intData[ 26 ] += 64;
						carriedActor.intData[ 27 ] = 8;
					}

					carriedActor.intData[ 19 ] = threshold;
					carriedActor.intData[ 21 ] = 8960;
					carriedActor.intData[ 17 ] = 0;
					carriedActor.intData[ 18 ] = 0;
				}
			}
		}
	}

	// Rotates the platforms and moves the riders along their tracks.
	public final void moveEnemies( int fps )
	{
		// Only called in play with an fps of 64 per sub step; track platforms move first, then
		// every platform turns.
		for( int index = 0; index < enemies.length; index++ )
		{
			Sprite enemy = enemies[ index ];
			boolean doCoordinateUpdate = false;

			if( enemy.type == 2 )
			{
				if( enemy.intData[ 16 ] == 1 )
				{
					doCoordinateUpdate = moveAlongTrack( enemy, fps );
				}

				if( enemy.intData[ 17 ] != 0 || enemy.intData[ 18 ] != 0 )
				{
					// A chain link with boolData[5] copies speed, angle and remaining turn from
					// its head rather than integrating its own.
					if( enemy.intData[ 16 ] == 2 && enemy.boolData[ 5 ] )
					{
						enemy.intData[ 17 ] = enemy.childArray[ 1 ].intData[ 17 ];
						enemy.intData[ 19 ] = enemy.childArray[ 1 ].intData[ 19 ];
						enemy.intData[ 21 ] = enemy.childArray[ 1 ].intData[ 21 ];
					}
					else
					{
						enemy.intData[ 17 ] += MonkeyBallCanvas.fixedMul( enemy.intData[ 18 ], fps );

						if( enemy.intData[ 29 ] == 2 )
						{
							// An active boost raises the speed cap to four times intData[23].
							enemy.intData[ 17 ] = MonkeyBallCanvas.clampSigned( enemy.intData[ 17 ], 4 * enemy.intData[ 23 ] );
						}
						else
						{
							enemy.intData[ 17 ] = MonkeyBallCanvas.clampSigned( enemy.intData[ 17 ], enemy.intData[ 23 ] );
						}

						int step = MonkeyBallCanvas.fixedMul( enemy.intData[ 17 ], fps );
						enemy.intData[ 19 ] = enemy.intData[ 19 ] + step;

						// Keep the angle within one full turn.
						while( enemy.intData[ 19 ] < 0 )
						{
							enemy.intData[ 19 ] += 92160;
						}

						enemy.intData[ 19 ] %= 92160;
						enemy.intData[ 21 ] -= step;
					}

					// The acceleration is used once and cleared; a platform back at angle 0 ends
					// its boost.
					enemy.intData[ 18 ] = 0;
					if( ( enemy.intData[ 16 ] == 0 || enemy.intData[ 16 ] == 1 ) && enemy.intData[ 19 ] == 0 )
					{
						enemy.intData[ 29 ] = 0;
						enemy.intData[ 26 ] = 0;
					}
				}

				// Outline points are recomputed only when the angle differs from the last one
				// stored in intData[20].
				if( enemy.intData[ 20 ] != enemy.intData[ 19 ] )
				{
					enemy.transformPoints( false );
					doCoordinateUpdate = true;
				}

				enemy.intData[ 20 ] = enemy.intData[ 19 ];
			}
			else if( enemy.type == 7 && isMode( 0 ) && enemy.childArray[ 0 ] != null && ( doCoordinateUpdate = moveAlongTrack( enemy, fps ) ) )
			{
				enemy.transformPoints( false );
			}

			// Bounds are recomputed only for actors that moved or turned this step.
			if( doCoordinateUpdate )
			{
				enemy.computeBounds();
			}
		}
	}

	// Moves a rider toward its next track point; false when it arrived there.
	public final boolean moveAlongTrack( Sprite p, int fps )
	{
		Sprite container;
		int currentPos;
		int step;

		if( p.type == 7 )
		{
			container = p.childArray[ 0 ];
			currentPos = p.intData[ 16 ];
			step = p.intData[ 17 ];
		}
		else
		{
			container = p.childArray[ 0 ];
			currentPos = p.intData[ 31 ];
			step = p.intData[ 28 ];
		}

		// Track points are stored in world units in the path's intArrays[0].
		int targetX = container.intArrays[ 0 ][ currentPos << 1 ];
		int targetY = container.intArrays[ 0 ][ ( currentPos << 1 ) + 1 ];

		// The rider has arrived unless it is still short of the target on an axis it moves along;
		// with zero velocity it counts as arrived at once.
		boolean atTarget = true;

		if( p.velocity.x > 0 && p.position.x < targetX )
		{
			atTarget = false;
		}
		else if( p.velocity.x < 0 && p.position.x > targetX )
		{
			atTarget = false;
		}
		else if( p.velocity.y > 0 && p.position.y < targetY )
		{
			atTarget = false;
		}
		else if( p.velocity.y < 0 && p.position.y > targetY )
		{
			atTarget = false;
		}

		if( atTarget )
		{
			p.setPosition( targetX, targetY );

			// Non-looped tracks bounce at the ends: with 4 points, stepping past index 3 goes to 2
			// with step -1, and stepping below 0 goes to 1 with step 1.
			int nextPos = currentPos + step;
			if( step > 0 )
			{
				if( nextPos > container.intArrays[ 0 ].length / 2 - 1 )
				{
					if( container.boolData[ 0 ] )
					{
						nextPos = 0;
					}
					else
					{
						nextPos = container.intArrays[ 0 ].length / 2 - 2;
						step = -1;
					}
				}
			}
			else if( nextPos < 0 )
			{
				if( container.boolData[ 0 ] )
				{
					nextPos = container.intArrays[ 0 ].length / 2 - 1;
				}
				else
				{
					nextPos = 1;
					step = 1;
				}
			}

			if( p.type == 7 )
			{
				p.intData[ 16 ] = nextPos;
				p.intData[ 17 ] = step;
			}
			else
			{
				p.intData[ 31 ] = nextPos;
				p.intData[ 28 ] = step;
			}

			pointTowardTarget( p );
			// An arriving rider does not move in this sub step; a moving one returns true so the
			// caller recomputes its bounds.
			return false;
		}

		applyPhysics( p, fps );
		return true;
	}

	// Sets the velocity of a rider toward its current track point.
	public final void pointTowardTarget( Sprite p )
	{
		Sprite container;
		int mPos;

		if( p.type == 7 )
		{
			container = p.childArray[ 0 ];
			mPos = p.intData[ 16 ];
		}
		else
		{
			container = p.childArray[ 0 ];
			mPos = p.intData[ 31 ];
		}

		int destX = container.intArrays[ 0 ][ mPos << 1 ];
		int destY = container.intArrays[ 0 ][ ( mPos << 1 ) + 1 ];

		int vx = 0;
		int vy = 0;

		// Each axis gets the path's speed from intData[16] toward the target, or 0 when already
		// level with it.
		if( destX > p.position.x )
		{
			vx = container.intData[ 16 ];
		}
		else if( destX < p.position.x )
		{
			vx = -container.intData[ 16 ];
		}

		if( destY > p.position.y )
		{
			vy = container.intData[ 16 ];
		}
		else if( destY < p.position.y )
		{
			vy = -container.intData[ 16 ];
		}

		// A diagonal move uses the same magnitude on both axes, so riders travel at 45 degrees and
		// moveAlongTrack finishes each axis by its own arrival test.
		if( vx != 0 && vy != 0 )
		{
			boolean signX = vx < 0;
			boolean signY = vy < 0;

			int dx = MonkeyBallCanvas.fixedSqrtInt( Math.abs( vx ) );
			vx = signX ? -dx : dx;
			vy = signY ? -dx : dx;
		}

		p.velocity.set( vx, vy );
	}

	public final void clearRideFlags()
	{
		for( Sprite sprite = firstActor; sprite != null; sprite = sprite.child )
		{
			if( sprite.type == 2 && sprite.boolData[ 0 ] )
			{
				sprite.intData[ 29 ] = 0;
				sprite.boolData[ 0 ] = false;
				sprite.intData[ 32 ] = 0;
			}
		}
	}

	// Picks the platform under the player that overlaps it the most.
	public final void updateFocus()
	{
		Sprite last = this.carriedActor;
		Sprite best = null;
		int bestFit = 0;

		for( int i = 0; i < enemies.length; i++ )
		{
			Sprite p = enemies[ i ];

			// Platform bounds are intData[0] left, [1] right, [2] bottom and [3] top; a candidate
			// is not kind 3, has the player's box reaching below its bottom minus the player's
			// height, and overlaps it horizontally.
			if( p.type == 2 && p.intData[ 16 ] != 3 && playerActor.position.y - playerActor.height < p.intData[ 2 ]
					&& playerActor.position.x + playerActor.width >= p.intData[ 0 ] && playerActor.position.x - playerActor.width <= p.intData[ 1 ] )
			{
				int fit;

				// The fit adds the horizontal and vertical overlap of the player's half-size box
				// with the platform's bounds, measured from the side the player is on; the largest
				// fit wins.
				if( playerActor.position.x < p.position.x )
				{
					fit = 0 + ( playerActor.position.x + ( playerActor.width >> 1 ) - p.intData[ 0 ] );
				}
				else
				{
					fit = 0 + ( p.intData[ 1 ] - ( playerActor.position.x - ( playerActor.width >> 1 ) ) );
				}

				if( playerActor.position.y < p.position.y )
				{
					fit += playerActor.position.y + ( playerActor.height >> 1 ) - p.intData[ 3 ];
				}
				else
				{
					fit += p.intData[ 2 ] - ( playerActor.position.y - ( playerActor.height >> 1 ) );
				}

				if( fit > bestFit )
				{
					best = p;
					bestFit = fit;
				}
			}
		}

		if( best != null )
		{
			// Leaving a platform clears its ridden state, on every link when it was a chain.
			if( last != null && best != last )
			{
				if( last.intData[ 16 ] == 2 )
				{
					for( Sprite child = last.childArray[ 1 ]; child != null; child = child.childArray[ 2 ] )
					{
						child.boolData[ 0 ] = false;
						child.intData[ 32 ] = 0;
					}
				}
				else
				{
					last.boolData[ 0 ] = false;
					last.intData[ 26 ] = 0;
					last.intData[ 29 ] = 0;
					last.intData[ 32 ] = 0;
				}
			}

			if( best.intData[ 16 ] == 2 )
			{
				for( Sprite child = best.childArray[ 1 ]; child != null; child = child.childArray[ 2 ] )
				{
					child.boolData[ 0 ] = true;
					child.intData[ 32 ] = 1;
				}
			}
			else
			{
				best.boolData[ 0 ] = true;
			}

			if( last != best )
			{
				best.intData[ 32 ] = 1;
			}

			// When no platform qualifies, the previous carried platform is kept.
			this.carriedActor = best;
		}
	}

	// Moves the camera toward its target, or by the keys in free look.
	public final void updateCamera( boolean snap )
	{
		// A paused level freezes the camera except for a snap.
		if( !snap && paused )
		{
			return;
		}

		if( cameraState == 2 )
		{
			// Free look moves at cameraLimit in the direction of each held key.
			if( MonkeyBallCanvas.isKeyHeld( 4 ) )
			{
				cameraVel.x = -cameraLimit;
			}
			else if( MonkeyBallCanvas.isKeyHeld( 8 ) )
			{
				cameraVel.x = cameraLimit;
			}
			else
			{
				cameraVel.x = 0;
			}

			if( MonkeyBallCanvas.isKeyHeld( 1 ) )
			{
				cameraVel.y = -cameraLimit;
			}
			else if( MonkeyBallCanvas.isKeyHeld( 2 ) )
			{
				cameraVel.y = cameraLimit;
			}
			else
			{
				cameraVel.y = 0;
			}
		}
		else if( cameraTarget != null )
		{
			aimOffsetX = 0;
			aimOffsetY = 0;

			// The vertical offset applies when following the player outside the goal and landing,
			// and during the landing after sub state 1.
			if( cameraTarget.type == 1 && !isMode( 7 ) && !isMode( 3 ) || isMode( 3 ) && !isState( 3, 1 ) )
			{
				aimOffsetY = playerOffsetY;
			}

			if( isMode( 0 ) )
			{
				// In play the camera leads the ball: moving right makes aimOffsetX negative, which
				// places the camera ahead in x.
				aimOffsetX -= MonkeyBallCanvas.shiftRight8( playerActor.velocity.x ) << 2;
			}

			if( snap )
			{
				cameraPos.x = cameraTarget.position.x - MonkeyBallCanvas.shiftLeft8( aimOffsetX );
				cameraPos.y = cameraTarget.position.y - MonkeyBallCanvas.shiftLeft8( aimOffsetY );
				cameraVel.set( 0, 0 );
				cameraSteer.set( 0, 0 );
			}
			else if( cameraState == 0 )
			{
				int dx = cameraTarget.position.x - ( cameraPos.x + MonkeyBallCanvas.shiftLeft8( aimOffsetX ) );
				int dy = cameraTarget.position.y - ( cameraPos.y + MonkeyBallCanvas.shiftLeft8( aimOffsetY ) );

				// After the goal the camera closes half the distance per frame, capped at
				// cameraLimit.
				if( isMode( 7 ) && !isState( 7, 1 ) )
				{
					cameraVel.x = MonkeyBallCanvas.clampSigned( dx >> 1, cameraLimit );
					cameraVel.y = MonkeyBallCanvas.clampSigned( dy >> 1, cameraLimit );
				}
				else
				{
					// Moves a quarter of the distance, capped at cameraLimit, with a floor of 512.
					// A dx of 1000 moves 512 instead of 250, and a dx of 300 moves all 300,
					// reaching the target; a negative dx moves the same amounts the other way.
					cameraVel.x = dx < 0 ? Math.min( Math.max( -512, dx ), MonkeyBallCanvas.clampSigned( dx >> 2, cameraLimit ) )
							: Math.max( Math.min( 512, dx ), MonkeyBallCanvas.clampSigned( dx >> 2, cameraLimit ) );
					cameraVel.y = dy < 0 ? Math.min( Math.max( -512, dy ), MonkeyBallCanvas.clampSigned( dy >> 2, cameraLimit ) )
							: Math.max( Math.min( 512, dy ), MonkeyBallCanvas.clampSigned( dy >> 2, cameraLimit ) );
				}
			}
			else
			{
				// A nonzero cameraHold skips steering and moving the camera entirely for this
				// frame.
				if( MonkeyBallCanvas.cameraHold != 0 )
				{
					return;
				}

				// Steer smoothly along the camera path.
				int velX = cameraVel.x;
				int velY = cameraVel.y;
				int steerX = 0;
				int steerY = 0;
				int dx = cameraTarget.position.x - cameraPos.x;
				int dy = cameraTarget.position.y - cameraPos.y;
				// The wanted velocity points at the target, split by the Manhattan distance and
				// scaled by 2048.
				int wantX = MonkeyBallCanvas.mulShift( MonkeyBallCanvas.fixedDiv( dx, Math.abs( dx ) + Math.abs( dy ) ), 2048 );
				int wantY = MonkeyBallCanvas.mulShift( MonkeyBallCanvas.fixedDiv( dy, Math.abs( dx ) + Math.abs( dy ) ), 2048 );
				int reach = pathIndex > ( pathPoints.length >> 1 ) - 2 ? 5120 : 12800;

				// Near the target each axis brakes by 1/32 of its velocity, otherwise it closes an
				// eighth of the gap to the wanted velocity.
				if( Math.abs( dx ) < reach )
				{
					steerX = -( velX >> 5 );
				}
				else if( velX != wantX )
				{
					steerX = ( wantX - velX ) / 8;
				}

				if( Math.abs( dy ) < reach )
				{
					steerY = -( velY >> 5 );
				}
				else if( velY != wantY )
				{
					steerY = ( wantY - velY ) / 8;
				}

				cameraSteer.set( steerX, steerY );
			}
		}

		// Steering is used once and cleared, then the velocity is capped at cameraLimit before the
		// move.
		cameraVel = cameraVel.plus( cameraSteer );
		cameraSteer.set( 0, 0 );

		if( Math.abs( cameraVel.x ) > cameraLimit )
		{
			cameraVel.x = MonkeyBallCanvas.clampSigned( cameraVel.x, cameraLimit );
		}

		if( Math.abs( cameraVel.y ) > cameraLimit )
		{
			cameraVel.y = MonkeyBallCanvas.clampSigned( cameraVel.y, cameraLimit );
		}

		cameraPos = cameraPos.plus( cameraVel );

		canScrollUp = true;
		canScrollDown = true;
		canScrollLeft = true;
		canScrollRight = true;

		// The camera may show up to 51200 beyond each map edge; when pinned there, the matching
		// scroll flag goes false, which free look and its arrows read.
		if( cameraPos.x - MonkeyBallCanvas.shiftLeft8( screenW >> 1 ) <= -51200 )
		{
			cameraPos.x = MonkeyBallCanvas.shiftLeft8( screenW >> 1 ) - 51200;
			canScrollLeft = false;
		}
		else if( cameraPos.x + MonkeyBallCanvas.shiftLeft8( screenW >> 1 ) >= mapWidth + 51200 )
		{
			cameraPos.x = mapWidth + 51200 - MonkeyBallCanvas.shiftLeft8( screenW >> 1 );
			canScrollRight = false;
		}

		if( cameraPos.y - MonkeyBallCanvas.shiftLeft8( screenH >> 1 ) <= -51200 )
		{
			cameraPos.y = MonkeyBallCanvas.shiftLeft8( screenH >> 1 ) - 51200;
			canScrollUp = false;
		}
		else if( cameraPos.y + MonkeyBallCanvas.shiftLeft8( screenH >> 1 ) >= mapHeight + 51200 )
		{
			cameraPos.y = mapHeight + 51200 - MonkeyBallCanvas.shiftLeft8( screenH >> 1 );
			canScrollDown = false;
		}

		// cameraX and cameraY are the top-left corner in screen pixels, used for drawing and the
		// view bounds.
		cameraX = MonkeyBallCanvas.shiftRight8( MonkeyBallCanvas.scaleLen( cameraPos.x ) ) - ( screenW >> 1 );
		cameraY = MonkeyBallCanvas.shiftRight8( MonkeyBallCanvas.scaleLen( cameraPos.y ) ) - ( screenH >> 1 );
	}

	// Queues an actor; projectiles replace the oldest one when all slots are taken.
	public final void addActor( Sprite p )
	{
		// A projectile takes the first free slot of six, or replaces the one with the largest
		// intData[7].
		if( p == null )
		{
			return;
		}

		if( p.type == 9 )
		{
			int oldestAge = -1;
			int oldestIndex = -1;
			boolean placed = false;

			for( int i = 0; i < 6; i++ )
			{
				Sprite s = projectiles[ i ];
				if( s != null )
				{
					if( s.intData[ 7 ] > oldestAge )
					{
						oldestAge = s.intData[ 7 ];
						oldestIndex = i;
					}
					continue;
				}

				p.pool = projectiles;
				p.poolSlot = i;
				projectiles[ i ] = p;
				placed = true;
				break;
			}

			if( !placed )
			{
				projectiles[ oldestIndex ].remove();
				p.pool = projectiles;
				p.poolSlot = oldestIndex;
				projectiles[ oldestIndex ] = p;
			}
		}

		// Only actors without list links are queued, so an actor already linked to others is not
		// appended twice.
		if( p.child == null && p.parent == null )
		{
			pendingActors.addElement( p );
			return;
		}
	}

	public final void addActors( Sprite s[] )
	{
		for( int i = 0; i < s.length; i++ )
		{
			addActor( s[ i ] );
		}
	}

	// Appends the queued actors to the actor list.
	public final void flushPending()
	{
		// Queued actors are appended in queue order, and setX and setY reapply their positions
		// once they are in the list.
		for( Enumeration e = pendingActors.elements(); e.hasMoreElements(); )
		{
			Sprite sp = (Sprite)e.nextElement();
			if( firstActor == null )
			{
				firstActor = sp;
				lastActor = sp;
			}
			else
			{
				lastActor.child = sp;
				sp.parent = lastActor;
				lastActor = sp;
			}

			if( sp.position != null )
			{
				sp.setX( sp.position.x );
				sp.setY( sp.position.y );
			}
		}

		pendingActors.removeAllElements();
	}

	public final void removeLater( Sprite sp )
	{
		removedActors.addElement( sp );
	}

	// Unlinks the actors queued for removal.
	public final void flushRemoved()
	{
		// Unlinking fixes both neighbours and moves the head or tail when needed.
		for( Enumeration e = removedActors.elements(); e.hasMoreElements(); )
		{
			Sprite sp = (Sprite)e.nextElement();
			if( sp.parent != null )
			{
				sp.parent.child = sp.child;
			}

			if( sp.child != null )
			{
				sp.child.parent = sp.parent;
			}

			if( sp == firstActor )
			{
				firstActor = sp.child;
			}

			if( sp == lastActor )
			{
				lastActor = sp.parent;
			}

			sp.parent = null;
			sp.child = null;
		}

		removedActors.removeAllElements();
	}

	public final void render( Graphics g )
	{
		renderWorld( g );

		// The default buttons are drawn only when no overlay drew its own this frame.
		if( !MonkeyBallCanvas.isTransitioning() && defaultButtons )
		{
			MonkeyBallCanvas.drawButtons( g, 4 );
		}
	}

	public final void renderWorld( Graphics g )
	{
		defaultButtons = true;

		int sx = -cameraX;
		int sy = -cameraY;

		// During play the world is clipped below the HUD; on result and end screens the HUD area
		// is filled with the theme colour instead.
		if( !isMode( 8 ) && !isModeAtLeast( 7, 5 ) )
		{
			g.setClip( 0, hudHeight, 128, 128 - hudHeight );
		}
		else
		{
			g.setColor( colorTable[ this.theme ] );
			g.fillRect( 0, 0, 128, hudHeight );
		}

		drawMeter( g );

		if( !paused )
		{
			// Draw order sets depth: back projectiles, doors, enemies, pickups, hazards, the
			// player, then front projectiles.
			renderLayer( projectiles, 1, g, sx, sy );
			renderLayer( doors, 0, g, sx, sy );
			renderLayer( enemies, 0, g, sx, sy );
			renderLayer( pickups, 0, g, sx, sy );
			renderLayer( hazards, 0, g, sx, sy );
			playerActor.draw( g, sx, sy );
			renderLayer( projectiles, 2, g, sx, sy );
		}

		// Overlays appear only while screenState is 100, the value showNextTip sets when no tip is
		// open.
		if( MonkeyBallCanvas.screenState == 100 )
		{
			if( isMode( 3 ) )
			{
				if( isState( 3, 1 ) )
				{
					// The arrow sits over the goal, lifted by half the player sprite's height and
					// bobbed by swayOffset.
					int labelX = MonkeyBallCanvas.scaleLen( MonkeyBallCanvas.shiftRight8( goalX ) ) + sx;
					int labelY = MonkeyBallCanvas.scaleLen( MonkeyBallCanvas.shiftRight8( goalY ) ) - ( spriteCache[ playerActor.spriteSet ][ 0 ].height >> 1 ) + swayOffset + sy;
					arrowSprite.drawTransformed( g, labelX, labelY, 1, 33 );
					MonkeyBallCanvas.drawText( Screen.smallFont, g, MonkeyBallCanvas.str( 93 ), labelX, labelY - arrowSprite.height + 3, 65 );
				}
				else if( isState( 3, 2 ) )
				{
					MonkeyBallCanvas.drawText( Screen.largeFont, g, MonkeyBallCanvas.str( 94 ), hudX, hudY, MonkeyBallCanvas.twoPlayerMode ? 65 : 3 );

					if( MonkeyBallCanvas.twoPlayerMode )
					{
						MonkeyBallCanvas.drawText( Screen.smallFont, g, MonkeyBallCanvas.displayNames[ MonkeyBallCanvas.nameSlot ], hudX, hudY, 17 );
					}
				}
				else if( isState( 3, 3 ) )
				{
					// The two halves of the text slide apart.
					String flyToText = MonkeyBallCanvas.str( 95 );
					// The two halves of the text are drawn either side of the centre, hudX apart
					// from it.
					MonkeyBallCanvas.drawText( Screen.largeFont, g, flyToText.substring( 0, flyToText.length() >> 1 ), ( screenW >> 1 ) - hudX, screenH >> 1, 10 );
					MonkeyBallCanvas.drawText( Screen.largeFont, g, flyToText.substring( flyToText.length() >> 1, flyToText.length() ), ( screenW >> 1 ) + hudX, screenH >> 1, 6 );
				}

				if( isModeAtLeast( 3, 2 ) )
				{
					MonkeyBallCanvas.drawButtons( g, 2 );
					defaultButtons = false;
				}
			}

			if( oneUpVisible )
			{
				MonkeyBallCanvas.drawText( Screen.largeFont, g, "1UP", screenW >> 1, hudY, 3 );
			}

			if( hurryVisible )
			{
				MonkeyBallCanvas.drawText( Screen.largeFont, g, MonkeyBallCanvas.str( 91 ), hudX, screenH >> 1, 3 );
			}

			if( isMode( 5 ) )
			{
				MonkeyBallCanvas.drawText( Screen.largeFont, g, MonkeyBallCanvas.str( 90 ), screenW >> 1, hudY, 3 );
			}
			else if( isMode( 6 ) )
			{
				MonkeyBallCanvas.drawText( Screen.largeFont, g, MonkeyBallCanvas.str( 92 ), screenW >> 1, screenH >> 1, 3 );
			}

			if( isMode( 8 ) )
			{
				drawMessage( g );
			}

			if( isMode( 1 ) || isMode( 2 ) )
			{
				// The briefing lines are centred vertically as a block.
				int bHintTextHeight = hintLines.length * Screen.lineHeight;
				int iYPos = screenH - bHintTextHeight >> 1;
				for( int i = 0; i < hintLines.length; i++ )
				{
					MonkeyBallCanvas.drawText( Screen.largeFont, g, hintLines[ i ], screenW >> 1, iYPos, 17 );
					iYPos += Screen.lineHeight;
				}
			}

			if( isMode( 7 ) )
			{
				if( isState( 7, 1 ) )
				{
					MonkeyBallCanvas.drawText( Screen.largeFont, g, MonkeyBallCanvas.str( 96 ), screenW >> 1, hudY, 65 );

					if( bonusReward > 0 )
					{
						MonkeyBallCanvas.drawText( Screen.largeFont, g, "" + bonusReward, screenW >> 1, hudY + 1, 17 );
					}
				}
				else if( isModeAtLeast( 7, 5 ) )
				{
					drawMessage( g );
				}

				if( !MonkeyBallCanvas.isTransitioning() )
				{
					if( isState( 7, 2 ) || isState( 7, 3 ) )
					{
						MonkeyBallCanvas.drawButtons( g, 2 );
						defaultButtons = false;
					}
					else if( isState( 7, 5 ) || isState( 7, 6 ) || isState( 7, 7 ) )
					{
						MonkeyBallCanvas.drawButtons( g, 2 );
						defaultButtons = false;
					}
				}
			}

			if( !MonkeyBallCanvas.isTransitioning() )
			{
				if( isMode( 1 ) || isState( 2, 1 ) || isMode( 1 ) )
				{
					MonkeyBallCanvas.drawButtons( g, 2 );
					defaultButtons = false;
				}
				else if( isMode( 8 ) || isMode( 5 ) || isMode( 6 ) )
				{
					MonkeyBallCanvas.drawButtons( g, 2 );
					defaultButtons = false;
				}
			}
		}

		// The clip is reset so the HUD can draw over the whole screen.
		g.setClip( 0, 0, 128, 128 );

		if( !isMode( 8 ) && !isModeAtLeast( 7, 5 ) )
		{
			drawHud( g );
		}
	}

	// Draws a list of sprites; layers 1 and 2 only draw the projectiles behind or in front.
	public final void renderLayer( Sprite[] sprites, int layer, Graphics g, int sx, int sy )
	{
		for( int i = 0; i < sprites.length; i++ )
		{
			Sprite sprite = sprites[ i ];
			if( sprite != null && sprite.ready
					&& ( layer == 0 || layer == 1 && sprite.type == 9 && !sprite.boolData[ 1 ] || layer == 2 && sprite.type == 9 && sprite.boolData[ 1 ] ) )
			{
				sprite.draw( g, sx, sy );
			}
		}
	}

	// Builds the lines of the message shown for the given state.
	public final void buildMessage( int mode, int subMode )
	{
		// Builds parallel text, font and spacing lists and sums their height in textSize so the
		// message can be centred.
		textBuffer = new Vector();
		fontBuffer = new Vector();
		spacingBuffer = new Vector();
		textSize = 0;

		if( mode == 7 && subMode == 5 )
		{
			addText( MonkeyBallCanvas.str( 100 ), Screen.largeFont, 2 );
			addTextLine( null, null, 8 );

			if( gameMode == 3 )
			{
				addText( MonkeyBallCanvas.str( 106 ), Screen.smallFont, 3 );
				addText( MonkeyBallCanvas.formatTime( totalReward, true ), Screen.largeFont, 3 );
			}
			else
			{
				// The time bonus is printed with two decimal places: 1234 shows as 12.34.
				addText( MonkeyBallCanvas.str( 107 ) + " " + ( timeBonus / 100 ) + "." + MonkeyBallCanvas.padLeft( "" + timeBonus % 100, 2 ) + " " + "", Screen.smallFont, 3 );
				addText( MonkeyBallCanvas.str( 109 ) + " " + timeBonus, Screen.smallFont, 3 );

				if( bonusMultiplier > 1 )
				{
					addText( "2 x " + MonkeyBallCanvas.str( 109 ) + " " + ( bonusMultiplier * timeBonus ), Screen.smallFont, 3 );
				}

				addTextLine( null, null, 9 );
				addText( MonkeyBallCanvas.str( 104 ), Screen.smallFont, 3 );
				addText( "" + totalReward, Screen.largeFont, 3 );
			}

			// A new high score adds one more line to the message.
			if( canAdvance )
			{
				addTextLine( null, null, 4 );
				addText( MonkeyBallCanvas.str( 55 ), Screen.smallFont, 0 );
			}
		}
		else if( mode == 7 && subMode == 6 )
		{
			if( gameMode != 3 )
			{
				addTextLine( MonkeyBallCanvas.str( 110 ) + " " + coinsCollected + "/" + totalCoins, Screen.smallFont, 3 );
			}

			addText( MonkeyBallCanvas.str( 111 ) + " " + lives, Screen.smallFont, 3 );
			addText( MonkeyBallCanvas.str( 116 ) + " " + accuracyPct + "%", Screen.smallFont, 0 );
		}
		else if( mode == 7 && subMode == 7 )
		{
			addText( MonkeyBallCanvas.str( 85 ), Screen.smallFont, 3 );
		}
		else if( mode == 8 && subMode == 1 )
		{
			addText( MonkeyBallCanvas.str( 98 ), Screen.largeFont, 0 );
		}
		else if( mode == 8 && subMode == 3 )
		{
			addText( MonkeyBallCanvas.str( 23 + worldIndex + 1 ), Screen.largeFont, 0 );
			addText( MonkeyBallCanvas.str( 99 ), Screen.largeFont, 0 );
		}
		else if( mode == 8 && subMode == 2 )
		{
			if( retryCost >= 0 )
			{
				addText( MonkeyBallCanvas.str( 102 ), Screen.smallFont, 4 );
				addText( "" + retryCost, Screen.largeFont, 10 );
			}

			addText( MonkeyBallCanvas.str( 55 ), Screen.largeFont, 10 );
			addText( MonkeyBallCanvas.str( 101 ), Screen.smallFont, 4 );
			// The rank is one more than the insert position of the score in the table for this
			// world.
			addText( "" + ( MonkeyBallCanvas.findInsertIndex( MonkeyBallCanvas.timesThree( worldIndex ), scores[ MonkeyBallCanvas.nameSlot ] ) + 1 ), Screen.largeFont, 10 );
			addText( MonkeyBallCanvas.str( 103 ), Screen.smallFont, 4 );
			addText( "" + scores[ MonkeyBallCanvas.nameSlot ], Screen.largeFont, 0 );
		}

		textLines = new String[ textBuffer.size() ];
		textBuffer.copyInto( textLines );
		lineFonts = new Font[ fontBuffer.size() ];
		fontBuffer.copyInto( lineFonts );
		lineSpacings = MonkeyBallCanvas.toIntArray( spacingBuffer );

		// The block is centred in the area above the menu bar.
		messageTop = 0 + ( 128 - MonkeyBallCanvas.menuSpan >> 1 ) - ( textSize >> 1 );

		textBuffer = null;
		fontBuffer = null;
		spacingBuffer = null;
	}

	// Adds word-wrapped text to the message.
	public final void addText( String text, Font font, int spacing )
	{
		// Text wraps at 120 pixels.
		addLines( MonkeyBallCanvas.wrapText( text, 120, font ), font, spacing );
	}

	public final void addLines( String[] lines, Font font, int spacing )
	{
		for( int i = 0; i < lines.length; i++ )
		{
			// Each wrapped line gets spacing 1, then one gap-only entry with the requested spacing
			// less one.
			addTextLine( lines[ i ], font, 1 );
		}

		addTextLine( null, null, spacing - 1 );
	}

	// Adds one line with its font and the spacing after it.
	public final void addTextLine( String text, Font lineFont, int spacing )
	{
		// An entry with null text is only a gap: it adds its spacing but no line height.
		int j = Math.min( 1, spacing );
		textBuffer.addElement( text );
		fontBuffer.addElement( lineFont );
		spacingBuffer.addElement( new Integer( j ) );

		if( text != null )
		{
			textSize += MonkeyBallCanvas.lineHeight( lineFont );
		}

		textSize += j;
	}

	public final void drawMessage( Graphics g )
	{
		int line = messageTop;

		for( int i = 0; i < textLines.length; i++ )
		{
			if( textLines[ i ] != null )
			{
				// Lines are centred on x 64; null entries are skipped but their spacing still
				// counts.
				MonkeyBallCanvas.drawText( lineFonts[ i ], g, textLines[ i ], 64, line, 17 );
				line += MonkeyBallCanvas.lineHeight( lineFonts[ i ] );
			}

			line += lineSpacings[ i ];
		}
	}

	public final void loadMeter()
	{
		meterSprite = null;
		System.gc();
		// Each theme has its own meter strip piece; the bottom limit keeps the strip on screen.
		meterSprite = new Piece( meterIds[ theme ] );

		meterTop = hudHeight;
		meterBottom = 128 - meterSprite.height;
	}

	public final void updateMeter()
	{
		// The camera's depth as a percentage of the map height: halfway down gives 50, placing the
		// meter halfway between meterTop and meterBottom.
		int sepDistance = 100 * MonkeyBallCanvas.shiftRight8( cameraPos.y ) / MonkeyBallCanvas.shiftRight8( mapHeight );
		int sepHeight = meterBottom - meterTop;

		meterHeight = meterTop + sepDistance * sepHeight / 100;
	}

	// Draws the scrolling meter strip across the screen.
	public final void drawMeter( Graphics g )
	{
		// The strip scrolls with the camera; the start x lies in (-width, 0], so tiles repeat
		// across the screen without gaps.
		int x = meterSprite.width - MonkeyBallCanvas.wrapMod( MonkeyBallCanvas.shiftRight8( MonkeyBallCanvas.mulShift( MonkeyBallCanvas.shiftLeft8( cameraX ), 128 ) + meterHeightOff ), meterSprite.width ) - meterSprite.width;

		int minY = Math.min( meterTop, Math.max( meterBottom, meterHeight ) );
		for( int xx = x; xx < 128; xx += meterSprite.width )
		{
			meterSprite.draw( g, xx, minY );
		}

		// The meter position is updated after drawing, so the next frame uses it.
		updateMeter();
	}

	public final void drawHud( Graphics g )
	{
		// The HUD bar is repainted only when dirty or during a transition, and the dirty flag
		// clears only outside transitions.
		if( dirtyScreen || MonkeyBallCanvas.isTransitioning() )
		{
			g.setColor( 27030 );
			g.fillRect( 0, 0, 128, hudHeight );
			titleSprite.drawAnchored( g, 64, 1, 24 );
			titleSprite.drawTransformed( g, 64, 1, 2, 20 );
			iconSprites[ 0 ].draw( g, 5, 1 );
			Sprite.drawIconRow( g, 2, 0, 0, 118 - Screen.smallFont.stringWidth( MonkeyBallCanvas.padLeft( "", 3 ) ), 8, 10 );

			if( gameMode == 3 )
			{
				MonkeyBallCanvas.drawNumberText( g, MonkeyBallCanvas.formatTime( timeLeft, false ), false, 64, 20, 65 );
			}
			else
			{
				// Whole seconds, padded to two characters, drawn one either side of x 64.
				String timeIndices = MonkeyBallCanvas.padLeft( "" + ( timeLeft / 1000 ), 2 );
				MonkeyBallCanvas.drawNumberText( g, "" + timeIndices.charAt( 0 ), true, 64, 15, 10 );
				MonkeyBallCanvas.drawNumberText( g, "" + timeIndices.charAt( 1 ), true, 64, 15, 6 );
			}

			if( gameMode != 1 && gameMode != 3 )
			{
				// Attempts are shown no lower than 0, hiding the -1 of a player who is out.
				MonkeyBallCanvas.drawNumberText( g, "" + Math.max( 0, attempts[ MonkeyBallCanvas.nameSlot ] ), false, 39, 8, 10 );
			}

			if( gameMode != 3 )
			{
				MonkeyBallCanvas.drawNumberText( g, "" + scores[ MonkeyBallCanvas.nameSlot ], false, 46, 21, 10 );
			}

			if( gameMode != 3 )
			{
				MonkeyBallCanvas.drawNumberText( g, "" + bestRecords[ MonkeyBallCanvas.nameSlot ], false, 118, 8, 10 );
			}
		}

		if( !MonkeyBallCanvas.isTransitioning() )
		{
			dirtyScreen = false;
		}

		if( MonkeyBallCanvas.twoPlayerMode )
		{
			MonkeyBallCanvas.drawText( Screen.smallFont, g, ( MonkeyBallCanvas.nameSlot + 1 ) + "P", 3, 31, 20 );
		}

		// Marker pointing at the start actor when it is off screen.
		if( !tutorial && ( isMode( 3 ) || isMode( 0 ) || isMode( 4 ) ) )
		{
			short indicatorWidth = markerSprites[ 0 ].width;
			short indicatorHeight = markerSprites[ 0 ].height;

			boolean atTop = false;
			boolean atBottom = false;
			boolean atLeft = false;
			boolean atRight = false;
			// The marker's actor is projected to screen pixels and clamped to the edges; the edges
			// it was clamped to select one of eight directions, or -1 when it is on screen.
			int iXPos = ( screenW >> 1 ) + MonkeyBallCanvas.shiftRight8( MonkeyBallCanvas.scaleLen( cursorActor.position.x - cameraPos.x ) );
			int iYPos = ( screenH >> 1 ) + MonkeyBallCanvas.shiftRight8( MonkeyBallCanvas.scaleLen( cursorActor.position.y - cameraPos.y ) );

			if( iXPos < 0 )
			{
				atLeft = true;
				iXPos = 0;
			}
			else if( iXPos > screenW - indicatorWidth )
			{
				atRight = true;
				iXPos = screenW - indicatorWidth;
			}

			if( iYPos < hudHeight + 3 )
			{
				atTop = true;
				iYPos = hudHeight + 3;
			}
			else if( iYPos > screenH - MonkeyBallCanvas.menuSpan - indicatorHeight )
			{
				atBottom = true;
				iYPos = screenH - MonkeyBallCanvas.menuSpan - indicatorHeight;
			}

			int indicatorDirection;
			if( atTop )
			{
				if( atLeft )
				{
					indicatorDirection = 7;
				}
				else if( atRight )
				{
					indicatorDirection = 5;
				}
				else
				{
					indicatorDirection = 6;
				}
			}
			else if( atBottom )
			{
				if( atLeft )
				{
					indicatorDirection = 1;
				}
				else if( atRight )
				{
					indicatorDirection = 3;
				}
				else
				{
					indicatorDirection = 2;
				}
			}
			else if( atLeft )
			{
				indicatorDirection = 0;
			}
			else if( atRight )
			{
				indicatorDirection = 4;
			}
			else
			{
				indicatorDirection = -1;
			}

			if( indicatorDirection >= 0 )
			{
				// Even directions use the straight marker and odd ones the diagonal one; above and
				// to the left gives 7, the diagonal marker with transform 4.
				int iDir = indicatorDirection % 2 == 0 ? 0 : 1;
				int transform = indicatorDirection < 2 ? 0 : indicatorDirection == 2 ? 16 : indicatorDirection != 3 && indicatorDirection != 4 ? indicatorDirection == 5 ? 128 : 4 : 2;

				markerSprites[ iDir ].drawRotated( g, iXPos, iYPos, transform );
			}
		}

		if( isMode( 0 ) || isState( 4, 1 ) )
		{
			// In free look an arrow appears only on sides where the camera can still scroll,
			// pulsed by buttonPromptTimer.
			if( cameraState == 2 )
			{
				if( canScrollUp )
				{
					arrowSprite.drawAnchored( g, screenW >> 1, hudHeight + MonkeyBallCanvas.scaleLen( 1 ) + buttonPromptTimer, 17 );
				}

				if( canScrollRight )
				{
					arrowSprite.drawTransformed( g, screenW - 2 - buttonPromptTimer, hudHeight + ( screenH - hudHeight >> 1 ), 4, 10 );
				}

				if( canScrollDown )
				{
					arrowSprite.drawTransformed( g, screenW >> 1, screenH - 2 - buttonPromptTimer, 1, 33 );
				}

				if( canScrollLeft )
				{
					arrowSprite.drawTransformed( g, 2 + buttonPromptTimer, hudHeight + ( screenH - hudHeight >> 1 ), 16, 6 );
				}

				MonkeyBallCanvas.drawButtons( g, 64 );
				return;
			}

			MonkeyBallCanvas.drawButtons( g, 32 );
		}
	}

	// Applies rolling friction and gravity to the player.
	public final void applyGravity()
	{
		// Without input the ball rolls to a stop: the push is -vx/30 but at least 5 against the
		// motion, so 90 gives -5 and 300 gives -10.
		if( inputMask == 0 )
		{
			int speed = -playerActor.velocity.x / 30;
			if( Math.abs( playerActor.velocity.x ) > 5 && Math.abs( speed ) < 5 )
			{
				if( playerActor.velocity.x > 0 )
				{
					speed = -5;
				}
				else if( playerActor.velocity.x < 0 )
				{
					speed = 5;
				}
			}

			playerActor.accel.x += speed;
		}

		if( gravityOn )
		{
			// Gravity adds 384 to the vertical acceleration each frame.
			playerActor.accel.y += 384;
		}
	}

	public final void updateFloaters()
	{
		for( int i = 0; i < projectiles.length; i++ )
		{
			if( projectiles[ i ] != null )
			{
				// Projectiles take one whole step of 256 per frame.
				applyPhysics( projectiles[ i ], 256 );
			}
		}
	}

	// Integrates acceleration and velocity of a sprite over one step.
	public final void applyPhysics( Sprite s, int fps )
	{
		if( s.velocity == null && s.accel == null || s.velocity.isZero() && s.accel.isZero() )
		{
			return;
		}

		if( s.accel != null )
		{
			// Platforms and riders scale by fps with mulShift, every other actor with fixedMul.
			if( s.type != 2 && s.type != 7 )
			{
				s.velocity.x += MonkeyBallCanvas.fixedMul( s.accel.x, fps );
				s.velocity.y += MonkeyBallCanvas.fixedMul( s.accel.y, fps );
			}
			else
			{
				s.velocity.x += MonkeyBallCanvas.mulShift( s.accel.x, fps );
				s.velocity.y += MonkeyBallCanvas.mulShift( s.accel.y, fps );
			}
		}

		// Projectiles are capped at 3840 in x; other solid actors at 3072 on both axes, except
		// after the goal, where the flight up starts at -6144.
		if( s.type == 9 )
		{
			if( Math.abs( s.velocity.x ) > 3840 )
			{
				s.velocity.x = MonkeyBallCanvas.clampSigned( s.velocity.x, 3840 );
			}
		}
		else if( s.type != 2 && s.type != 7 && s.hasFlag( 1 ) && !isMode( 7 ) )
		{
			if( Math.abs( s.velocity.x ) > 3072 )
			{
				s.velocity.x = MonkeyBallCanvas.clampSigned( s.velocity.x, 3072 );
			}

			if( Math.abs( s.velocity.y ) > 3072 )
			{
				s.velocity.y = MonkeyBallCanvas.clampSigned( s.velocity.y, 3072 );
			}
		}

		// Actors with flag 16 stop below an x speed of 25, the player only while there is no
		// steering input.
		if( s.hasFlag( 16 ) && ( s.type != 1 || inputMask == 0 ) && Math.abs( s.velocity.x ) < 25 )
		{
			s.velocity.x = 0;
		}

		if( s.type != 2 && s.type != 7 )
		{
			s.moveX( MonkeyBallCanvas.fixedMul( s.velocity.x, fps ) );
			s.moveY( MonkeyBallCanvas.fixedMul( s.velocity.y, fps ) );
			return;
		}

		s.moveX( MonkeyBallCanvas.mulShift( s.velocity.x, fps ) );
		s.moveY( MonkeyBallCanvas.mulShift( s.velocity.y, fps ) );
	}

	// Spawns particles spread over a range of angles.
	public final void spawnBurst( int kind, int count, int x, int y, int angle, int angleStep, int speed )
	{
		int currentAngle = angle;
		for( int i = 0; i < count; i++ )
		{
			Sprite sprite = Sprite.createParticle( 0, kind, x, y );
			// Angle 0 points up: x grows with sin and y falls with cos. Three particles 120 apart
			// spread evenly around the point.
			int newX = MonkeyBallCanvas.mulShift( speed, MonkeyBallCanvas.sinDeg( currentAngle ) );
			int newY = MonkeyBallCanvas.mulShift( speed, -MonkeyBallCanvas.cosDeg( currentAngle ) );

			currentAngle += angleStep;
			sprite.velocity.set( newX, newY );

			addActor( sprite );
		}
	}

	// Tests a sprite against every solid actor near it.
	public final void resolveCollisions( Sprite s, int fps )
	{
		for( Sprite other = this.firstActor; other != null; other = other.child )
		{
			// Each ready solid actor is tested with a cheap box check first, grown by the sprite's
			// radius, before the exact test.
			if( s != other && other.ready && other.hasFlag( 1 ) )
			{
				if( s.shapeKind == 1 && other.shapeKind == 1 )
				{
					int left = other.left - ( s.width >> 1 );
					int top = other.top - ( s.width >> 1 );
					int size = other.width + s.width;
					if( MonkeyBallCanvas.pointInRect( s.position.x, s.position.y, left, top, size, size ) )
					{
						collideCircles( s, other );
					}
				}
				else if( s.shapeKind == 1 && other.shapeKind == 2 )
				{
					int left = other.intData[ 0 ] - ( s.width >> 1 );
					int top = other.intData[ 3 ] - ( s.width >> 1 );
					int width = other.intData[ 1 ] - other.intData[ 0 ] + s.width;
					int height = other.intData[ 2 ] - other.intData[ 3 ] + s.width;
					if( MonkeyBallCanvas.pointInRect( s.position.x, s.position.y, left, top, width, height ) )
					{
						collidePolygon( s, other, fps );
					}
				}
			}
		}
	}

	public final void collideCircles( Sprite s, Sprite other )
	{
		int radius = s.width >> 1;
		int otherRadius = other.width >> 1;
		Point offset;
		long distSq = MonkeyBallCanvas.lengthSquared( offset = new Point( s.position.x - other.position.x, s.position.y - other.position.y ) );

		// Both actors are treated as circles of half their widths.
		if( distSq <= MonkeyBallCanvas.fixedMul( radius + otherRadius, radius + otherRadius ) )
		{
			// Only actors with flag 4 push back; any overlap still reaches collideWith.
			if( other.hasFlag( 4 ) )
			{
				Point normal = MonkeyBallCanvas.normalize( offset );
				if( other.type == 6 )
				{
					// Bumpers push the ball away at a fixed speed.
					Point push = normal.copy();
					if( isMode( 0 ) )
					{
						// A bumper replaces the velocity with a fixed push away from it, 4096 in
						// play and 128 otherwise.
						push.scale( 4096 );
					}
					else
					{
						push.scale( 128 );
					}

					s.velocity = push;
				}
				else
				{
					// Other round obstacles remove the velocity along the normal and subtract it
					// again scaled by elasticity, reflecting the ball.
					Point along = MonkeyBallCanvas.scaleVec( normal, MonkeyBallCanvas.dot( normal, s.velocity ) );
					s.velocity = MonkeyBallCanvas.subVec( MonkeyBallCanvas.subVec( s.velocity, along ), MonkeyBallCanvas.scaleVec( along, other.elasticity ) );
				}

				Point contact = MonkeyBallCanvas.addVec( other.position, MonkeyBallCanvas.scaleVec( normal, otherRadius ) );
				if( isMode( 0 ) && other.type == 6 )
				{
					spawnBurst( 4, 3, contact.x, contact.y, 0, 120, 1280 );
					spawnBurst( 11, 3, contact.x, contact.y, 60, 120, 1280 );
				}

				int dist = (int)MonkeyBallCanvas.sqrtLong( distSq );
				// The ball is moved out until the two circles just touch.
				Point resolved = MonkeyBallCanvas.addVec( s.position, MonkeyBallCanvas.scaleVec( normal, radius + otherRadius - dist ) );
				s.position.setTo( resolved );
				s.setPosition( s.position.x, s.position.y );
			}

			s.collideWith( other );
		}
	}

	// Tests a sprite against every edge of a polygon actor.
	public final void collidePolygon( Sprite s, Sprite other, int fps )
	{
		int x = s.position.x;
		int y = s.position.y;
		int radius = s.width >> 1;
		int originX = other.position == null ? 0 : other.position.x;
		int originY = other.position == null ? 0 : other.position.y;
		int[] points = other.intArrays[ 0 ];
		// Edges join consecutive outline points offset by the actor's origin.
		int lastX = originX + points[ 0 ];
		int lastY = originY + points[ 1 ];

		for( int k = 2; k < points.length; k += 2 )
		{
			int nextX = originX + points[ k ];
			int nextY = originY + points[ k + 1 ];

			// On platforms with boolData[2], a point equal to the origin is skipped, splitting the
			// outline into separate parts.
			if( other.type == 2 && other.boolData[ 2 ] && k < points.length - 1 && nextX == originX && nextY == originY )
			{
				k += 2;
				nextX = originX + points[ k ];
				nextY = originY + points[ k + 1 ];
			}

			// Each edge is handled on its own, so a ball touching a corner can bounce off both
			// edges in one step.
			if( MonkeyBallCanvas.segmentHitsCircle( lastX, lastY, nextX, nextY, x, y, radius ) )
			{
				if( other.hasFlag( 4 ) )
				{
					bounceOffEdge( s, other, fps );
				}

				s.collideWith( other );
			}

			lastX = nextX;
			lastY = nextY;
		}
	}

	// Pushes a sprite out of an edge and reflects its velocity.
	public final void bounceOffEdge( Sprite s, Sprite other, int fps )
	{
		int x = s.position.x;
		int y = s.position.y;
		int radius = s.width >> 1;
		Point normal;

		// The normal points from the contact point found by segmentHitsCircle to the ball, so this
		// must follow that call; bounceStraightUp forces a straight up normal.
		if( bounceStraightUp )
		{
			normal = new Point( 0, -256 );
		}
		else
		{
			MonkeyBallCanvas.normalize( normal = new Point( x - MonkeyBallCanvas.contactX, y - MonkeyBallCanvas.contactY ) );
		}

		// The ball is pushed out past the edge by its radius minus the contact distance, plus 64.
		Point push = MonkeyBallCanvas.scaleVec( normal, radius - MonkeyBallCanvas.fixedSqrtInt( MonkeyBallCanvas.contactDistSq ) + 64 );
		Point moved = MonkeyBallCanvas.addVec( s.position, push );
		s.position.setTo( moved );
		s.setPosition( s.position.x, s.position.y );

		int normalSpeed = MonkeyBallCanvas.dot( normal, s.velocity );
		Point normalPart = MonkeyBallCanvas.scaleVec( normal, normalSpeed );
		Point tangentPart = MonkeyBallCanvas.subVec( s.velocity, normalPart );
		Point spin;

		// A turning platform adds the motion of its surface at the contact point, projected on the
		// normal.
		if( other.type == 2 && other.intData[ 16 ] != 3 && MonkeyBallCanvas.shiftRight8( other.intData[ 17 ] ) != 0 )
		{
			// A turning platform carries the ball along its surface.
			int reach = MonkeyBallCanvas.pointDistance( other.position.x, other.position.y, MonkeyBallCanvas.contactX, MonkeyBallCanvas.contactY );
			int turn = MonkeyBallCanvas.shiftRight8( other.intData[ 17 ] );
			int arcLength;
			int tangentialSpeed = MonkeyBallCanvas.fixedMul( arcLength = (int)MonkeyBallCanvas.fixedMulLong( (long)reach, (long)MonkeyBallCanvas.sinDeg( turn ) ), MonkeyBallCanvas.cosDeg( turn ) );
			int dx = MonkeyBallCanvas.contactX - other.position.x;
			int dy = MonkeyBallCanvas.contactY - other.position.y;
			Point perpendicular;
			MonkeyBallCanvas.normalize( perpendicular = new Point( -dy, dx ) );
			perpendicular.scale( -tangentialSpeed );
			spin = MonkeyBallCanvas.scaleVec( normal, MonkeyBallCanvas.dot( normal, perpendicular ) );
		}
		else
		{
			spin = new Point( 0, 0 );
		}

		// Velocity into the surface is reflected and scaled by the edge's elasticity; velocity
		// away from it is kept.
		int restitution = 256;
		if( MonkeyBallCanvas.dot( normal, normalPart ) < 0 )
		{
			normalPart = MonkeyBallCanvas.scaleVec( normalPart, -256 );
			restitution = other.elasticity;
		}

		s.velocity = MonkeyBallCanvas.addVec( tangentPart, MonkeyBallCanvas.scaleVec( normalPart, restitution ) );

		if( other.type == 2 && other.intData[ 16 ] != 3 )
		{
			Point carry = MonkeyBallCanvas.scaleVec( spin, 85 );
			s.velocity = MonkeyBallCanvas.addVec( s.velocity, carry );
		}

		// A level platform on a track pulls a slower ball a quarter of the way toward its own x
		// speed.
		if( other.type == 2 && other.intData[ 16 ] == 1 && other.intData[ 19 ] == 0 && Math.abs( s.velocity.x ) < Math.abs( other.velocity.x ) )
		{
			s.velocity.x += MonkeyBallCanvas.fixedMul( other.velocity.x - s.velocity.x >> 2, fps );
		}

		int impact;
		// Hard impacts of 5120 or more throw two particles 65 degrees to either side of the
		// normal.
		if( ( impact = Math.abs( normalSpeed - normalPart.length() ) ) >= 5120 )
		{
			int angle = normal.angle();
			spawnBurst( 4, 1, MonkeyBallCanvas.contactX, MonkeyBallCanvas.contactY, MonkeyBallCanvas.wrapAngle( angle + 65 ), 0, 1280 );
			spawnBurst( 4, 1, MonkeyBallCanvas.contactX, MonkeyBallCanvas.contactY, MonkeyBallCanvas.wrapAngle( angle - 65 ), 0, 1280 );
		}
	}

	public final void addScore( int popupScore )
	{
		scores[ MonkeyBallCanvas.nameSlot ] += popupScore;
		dirtyScreen = true;
	}

	public final void startBriefing()
	{
		// The fly-over camera steers smoothly; the briefing text is the level's menu label wrapped
		// at 108 pixels.
		cameraState = 1;

		briefingText = MonkeyBallCanvas.menuLabel( worldIndex, MonkeyBallCanvas.indexOfByte( levelSequenceView[ worldIndex ][ levelIndex ], levelSequences[ worldIndex ] ) );
		hintLines = MonkeyBallCanvas.wrapText( briefingText, 108, Screen.largeFont );

		setMode( 1 );
	}

	public final void startPlay()
	{
		setState( 2, 1 );
	}

	public final void startLanding()
	{
		// The landing snaps the camera to its target and clears key 128, so a held free look key
		// does not carry over.
		cameraLimit = 2816;
		setState( 3, 1 );
		cameraState = 0;
		updateCamera( true );
		updateMeter();
		MonkeyBallCanvas.clearKeys( 128 );
	}

	// Enters or leaves the free look camera.
	public final void toggleFreeLook()
	{
		// Leaving free look sends the camera back to the player at a higher speed cap, and
		// screenUpdate returns to play once it arrives.
		if( isMode( 4 ) )
		{
			cameraState = 0;
			cameraLimit = 6400;
			hitStreak = 0;
			setState( 4, 2 );
			return;
		}

		// Entering free look stops the camera and hands it to the keys at a slower cap.
		cameraVel.set( 0, 0 );
		cameraState = 2;
		cameraLimit = 2560;
		buttonPromptTimer = 0;
		buttonPromptStep = 1;
		setState( 4, 1 );
	}

	public final void onTimeUp()
	{
		MonkeyBallCanvas.resetInput();
		clearRideFlags();
		setMode( 6 );
		Screen.show( 1, 0 );
	}

	// Called when the player falls out of the level.
	public final void onCaught()
	{
		// Falling out turns collisions off so the ball drops away, and starts the falling text
		// from the top.
		MonkeyBallCanvas.resetInput();
		clearRideFlags();
		collisionsOn = false;
		playerActor.setDirection( 4 );
		cameraLimit = 1536;
		setMode( 5 );
		hudY = 0;
		hudAccY = MonkeyBallCanvas.scaleLen( 3 );
		hudVelY = MonkeyBallCanvas.scaleLen( 8 );
		Screen.show( 3, 2 );
	}

	// Ends the run; a completed run adds a bonus for the remaining attempts.
	public final void finishRun( boolean completed )
	{
		this.retryPending = completed;
		MonkeyBallCanvas.resetInput();

		// A completed run adds 10000 per attempt left, so 2 attempts give 20000.
		if( completed )
		{
			retryCost = attempts[ MonkeyBallCanvas.nameSlot ] * 100 * 100;
			addScore( retryCost );
			checkRanking();
			buildMessage( 8, 3 );
			setState( 8, 3 );
		}
		else
		{
			retryCost = -1;
			checkRanking();
			buildMessage( 8, 1 );
			setState( 8, 1 );
		}

		// A failed run pauses the level, which stops drawing the world.
		if( !completed )
		{
			hurryVisible = false;
			oneUpVisible = false;
			paused = true;
		}
	}

	// Computes the rewards for the reached goal and starts the result sequence.
	public final void completeLevel( int type )
	{
		hurryVisible = false;
		oneUpVisible = false;

		// A reached goal clears the miss count, except in game mode 1.
		if( gameMode != 1 )
		{
			retryCounts[ MonkeyBallCanvas.nameSlot ] = 0;
		}

		if( MonkeyBallCanvas.twoPlayerMode && gameMode != 3 && gameMode != 1 )
		{
			levelRepeats[ MonkeyBallCanvas.nameSlot ]++;
		}

		bonusReward = 0;
		bonusMultiplier = 1;

		// Goal types fall into three groups worth 5000, 3000 or 1000.
		if( gameMode != 3 )
		{
			if( type == 3 || type == 24 || type == 25 )
			{
				bonusReward = bonusValues[ 2 ];
			}
			else if( type == 2 || type == 12 || type == 13 || type == 22 || type == 23 )
			{
				bonusReward = bonusValues[ 1 ];
			}
			else if( type == 1 || type == 10 || type == 11 || type == 20 || type == 21 )
			{
				bonusReward = bonusValues[ 0 ];
			}
		}

		// The time trial scores the elapsed time; other modes score bonus plus time plus coins.
		if( gameMode == 3 )
		{
			totalReward = timeLeft;
		}
		else
		{
			// Finishing within the first half of the time doubles the time score.
			if( timeLeft >= timeLimit >> 1 )
			{
				bonusMultiplier = 2;
			}

			timeBonus = timeLeft / 10;
			finalScore = bonusReward + bonusMultiplier * timeBonus;
			totalReward = finalScore + coinsCollected * 100;
		}

		updateRecord();
		// Accuracy is hits as a percentage of the frames played.
		accuracyPct = 100 * hits / frameCount;
		checkUnlock();

		hudY = ( screenH >> 1 ) - MonkeyBallCanvas.scaleLen( 30 );
		hudAccY = 0;
		hudVelY = -1;

		clearRideFlags();
		MonkeyBallCanvas.resetInput();
		Screen.show( 3, 3 );
		setState( 7, 1 );
	}

	// Unlocks the next level of the world when it is further than before.
	public final void checkUnlock()
	{
		int next = nextFrameIndex( levelIndex );
		if( next != -1 )
		{
			int step = 0;
			int unlockedParam;
			// Finds the next entry of the world's sequence that is also found in levelSequences,
			// and raises the world's unlock count when that position is further on.
			while( ( unlockedParam = MonkeyBallCanvas.indexOfByte( levelSequenceView[ worldIndex ][ levelIndex + ++step ], levelSequences[ worldIndex ] ) ) == -1 )
			{
			}

			if( MonkeyBallCanvas.unlockCounts[ worldIndex ] < unlockedParam )
			{
				MonkeyBallCanvas.unlockCounts[ worldIndex ] = unlockedParam;
				unlockedNext = true;
			}
		}

		if( unlockedNext )
		{
			// The save waits for onTransitionEnd.
			savePending = true;
		}
	}

	public final boolean isVisible( int x, int y, int width, int height )
	{
		// Bounds are inclusive on every side, in the screen pixel coordinates of the view.
		if( y <= viewBottom && y + height >= viewTop && x <= viewRight && x + width >= viewLeft )
		{
			return true;
		}

		return false;
	}

	public final void updateRecord()
	{
		// Lower times are better; 0 means no time recorded yet.
		if( gameMode == 3 && MonkeyBallCanvas.nameCount > 1 && ( bestTimes[ MonkeyBallCanvas.nameSlot ] == 0 || totalReward < bestTimes[ MonkeyBallCanvas.nameSlot ] ) )
		{
			bestTimes[ MonkeyBallCanvas.nameSlot ] = totalReward;
		}

		// The high score table is timesThree(worldIndex) plus 1 for scores or plus 2 for the time
		// trial.
		int table = gameMode == 3 ? 2 : 1;
		canAdvance = MonkeyBallCanvas.isHighScore( MonkeyBallCanvas.timesThree( worldIndex ) + table, levelParam, totalReward );
	}

	public final void saveHighScore()
	{
		// Only a result that updateRecord judged high enough is inserted and saved.
		if( canAdvance )
		{
			MonkeyBallCanvas.insertHighScore( MonkeyBallCanvas.timesThree( worldIndex ) + ( gameMode == 3 ? 2 : 1 ), levelParam, MonkeyBallCanvas.displayNames[ MonkeyBallCanvas.nameSlot ], totalReward );
			MonkeyBallCanvas.saveRecords( 0 );
		}
	}

	public final void checkRanking()
	{
		if( gameMode == 3 )
		{
			return;
		}

		ranked = MonkeyBallCanvas.isTopScore( MonkeyBallCanvas.timesThree( worldIndex ), scores[ MonkeyBallCanvas.nameSlot ] );
	}

	// Returns the level after the given index in the world, or -1 at the end.
	public final int nextFrameIndex( int index )
	{
		// Returns the level id that follows, not its index: for a sequence 5, 7, 9, index 1 gives
		// 9 and index 2 gives -1.
		int next;
		if( ( next = index + 1 ) > levelSequenceView[ worldIndex ].length - 1 )
		{
			return -1;
		}

		return levelSequenceView[ worldIndex ][ next ];
	}

	public final void onTransitionEnd( int screenId, int transition )
	{
		if( savePending )
		{
			savePending = false;
			MonkeyBallCanvas.saveRecords( 0 );
		}

		// Transition 10 saves any high score and loads the next level, or in two-player mode the
		// next player's level; if no player is left, nothing starts.
		if( transition == 10 )
		{
			saveHighScore();
			if( !MonkeyBallCanvas.twoPlayerMode )
			{
				startLevel( nextFrameIndex( levelIndex ) );
				return;
			}

			if( selectNextPlayer() )
			{
				stage = levelSequenceView[ worldIndex ][ levelRepeats[ MonkeyBallCanvas.nameSlot ] ];
				startLevel( stage );
				return;
			}
		}
		else
		{
			// Transitions 11 and 12 replay the stage, 12 taking one attempt first; in two-player
			// mode the turn passes to the next player who can play.
			if( transition == 11 || transition == 12 )
			{
				if( transition == 12 )
				{
					attempts[ MonkeyBallCanvas.nameSlot ]--;
				}

				if( gameMode == 1 )
				{
					saveHighScore();
				}

				if( MonkeyBallCanvas.twoPlayerMode && selectNextPlayer() )
				{
					stage = levelSequenceView[ worldIndex ][ levelRepeats[ MonkeyBallCanvas.nameSlot ] ];
				}

				startLevel( stage );
				return;
			}

			// Transition 13 ends the run: story mode clears its save, the run's score is submitted
			// when ranked, and a two-player game moves on to the next player.
			if( transition == 13 )
			{
				if( gameMode == 0 )
				{
					MonkeyBallCanvas.savedPicks = null;
					MonkeyBallCanvas.saveRecords( 0 );
				}

				if( retryPending )
				{
					saveHighScore();
				}

				recordSlot = MonkeyBallCanvas.timesThree( worldIndex );

				if( ranked )
				{
					MonkeyBallCanvas.submitScore( recordSlot, scores[ MonkeyBallCanvas.nameSlot ], MonkeyBallCanvas.displayNames[ MonkeyBallCanvas.nameSlot ] );
					if( gameMode == 0 && MonkeyBallCanvas.hasWorldProgress() )
					{
						MonkeyBallCanvas.markWorldProgress( recordSlot, -1, 0 );
					}
				}
				else if( gameMode == 0 && MonkeyBallCanvas.hasWorldProgress() )
				{
					MonkeyBallCanvas.unlockWorld( 0, true );
				}

				if( MonkeyBallCanvas.twoPlayerMode )
				{
					if( selectNextPlayer() )
					{
						stage = levelSequenceView[ worldIndex ][ levelRepeats[ MonkeyBallCanvas.nameSlot ] ];
						startLevel( stage );
						return;
					}

					if( MonkeyBallCanvas.hasWorldProgress() )
					{
						MonkeyBallCanvas.markWorldProgress( recordSlot, -1, 0 );
					}
				}
			}
		}
	}
}
