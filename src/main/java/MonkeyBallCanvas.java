/*
 * Runs a game's whole front end on one 128 by 128 canvas: the constructor starts a thread whose
 * loop ticks every 50 ms, first updating whatever screenState selects (startup, splash images,
 * title, pause notice, menus and dialogs, name entry or the running GameLevel) and then painting
 * it synchronously. Key callbacks only set bit flags that the next tick consumes. Menus live in
 * parallel static arrays indexed by menu id and are driven by scrollMenu, onMenuSelect and
 * onMenuAction, while screen changes go through a timed transition that ends in handleAction.
 * Alongside sit record-store persistence of scores, names and progress, string and packed-resource
 * loading, tone sounds, and fixed-point helpers with 8 fractional bits. Nearly all state is
 * static, so methods share it through fields rather than parameters.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MonkeyBallCanvas extends Screen implements Runnable {

	/**
	 * scaleLen and unscale compare the first char's code with 100 and otherwise treat it as a
	 * percentage; '2' has code 50, so lengths are halved, e.g. scaleLen(30) gives 15.
	 */
	public static final char[] scaleKey = { '2', 'K', 'd' }; // 첫 글자가 'd'이면 스케일 없음
	/**
	 * Checked at the top of every tick in run before any update; when set, resetToMenu clears it,
	 * drops input and switches to the pause notice.
	 */
	public static boolean needsReset = false; // 초기화가 필요한지
	public static boolean running = false; // 게임 런루프가 돌고 있는지
	/**
	 * While true, run skips both updateGame and the repaint, yet still sleeps out each 50 ms
	 * frame, so the thread idles instead of spinning.
	 */
	public static boolean paused = false; // 게임 일시정지 여부
	/**
	 * playSound stores 0 here for index 0 and -1 for any other index, so resumeSound can only
	 * restart the looping sound 0.
	 */
	public static int lastSound = -1; // 마지막으로 사용된 사운드
	public static boolean useExtra = false; // 확장 기능 사용 여부
	public static boolean useSound = true; // 사운드 사용 여부
	public GameLevel currentLevel; // 재생중인 맵
	public static Display display; // 디스플레이 수행 매니저
	public static GameMidlet midlet; // 미드렛
	public static MonkeyBallCanvas instance; // 현재 캔버스 인스턴스
	public static Random random = new Random(); // 랜덤 생성기
	/**
	 * Incremented once per updateGame; drawGame blinks its prompt on bit value 4, so the text
	 * shows for four frames and hides for four.
	 */
	public static int frameCount = 0; // 실행시킨 경과 Frame
	/**
	 * Set when a splash image appears; checkIdle moves on once more than 2000 ms have passed since
	 * then.
	 */
	private long lastTime; // 마지막 시점을 저장(경과 시간 비교용)
	public static Piece hudIcon; // 상태창 보조 아이콘
	/**
	 * Eleven frames cut from resource 65548; frame 0's width and height size the soft buttons, the
	 * menu arrows and the layout in computeLayout.
	 */
	public static Piece[] digitSprites; // 버튼/화살표 스프라이트 모음
	public static Piece titleSprite; // Intro 출력(정식 타이틀로 사용됨)
	public static String version; // Jar 파일 버전
	public static int menuSpan; // 메뉴창 폭
	/**
	 * menuY, menuX, itemY, itemH, labelX and labelY are all derived in computeLayout from the
	 * button sprite height and the regular line height; menuX is used as the menu title's y and
	 * labelX as the vertical centre of dialogs and of the name-entry text.
	 */
	public static int menuY;
	public static int menuX;
	public static int itemY; // 아이템이 출력될 메뉴창 Y 좌표
	public static int itemH;
	public static int labelX;
	public static int labelY;
	/**
	 * Set to 3 by computeLayout; caps how many rows a list or dialog shows at once and how far a
	 * dialog's top row may scroll.
	 */
	public static int lineCount; // 한 번에 보이는 메뉴 줄 수

	/**
	 * Chooses what updateGame and paint do: 0 runs startup, 2 the title prompt, 4 the pause
	 * notice, 5 the splash images, 10 a menu or dialog, 20 name entry and 100 the running level;
	 * any other value does nothing.
	 */
	public static int screenState = -1; // 게임의 스테이트(설정값)
	/**
	 * Saved by resetToMenu before it shows the pause notice and restored when a key is pressed on
	 * that notice.
	 */
	public static int prevState; // 마지막 스테이트 저장
	public static boolean loading; // 로딩 화면 표시 여부
	/**
	 * Toggled by entering stepPattern on the main menu; drawBackground then uses other colours and
	 * buildLevelMenu lists every level regardless of unlockCounts.
	 */
	public static boolean flipped = false; // 숨겨진 키 입력으로 전환되는 화면 모드
	/**
	 * Reset to false at the end of every tick, so setting it suppresses only the next repaint.
	 */
	public static boolean skipFrame; // 이번 프레임의 그리기를 건너뛸지
	/**
	 * Compared with the mapped key bit in lastKey, the same values scrollMenu uses for up (1) and
	 * down (2) and onMenuKey for left (4) and right (8); twelve matching presses in a row toggle
	 * flipped, and any other key restarts at index 0.
	 */
	public static final int[] stepPattern = { 1, 8, 2, 4, 1, 8, 2, 4, 1, 8, 2, 4 }; // 숨겨진 키 입력 순서
	public static int comboIndex; // 콤보 방향 인덱스
	public static int lastKey; // 마지막으로 눌린 키값
	private String[] helpLines;
	/**
	 * Pixel offset of the checker pattern; drawBackground advances it by one per draw and wraps it
	 * at tileSize, which makes the tiles scroll diagonally.
	 */
	private static int scrollOffset;
	/**
	 * With the current scaleKey this is 30 * 50 / 100 = 15 pixels.
	 */
	private static final int tileSize = scaleLen(30); // 타일 크기 정의
	/**
	 * setScreen loads only stages above this value, so each stage's assets load once even when
	 * setScreen is called again.
	 */
	public int loadedStage = -1; // 초기 로딩 스테이지 변수
	private Piece overlay; // 오버레이 정의
	/**
	 * Counts splash images shown: handleAction loads resource 65537 at step 0 and 65538 at step 1,
	 * and any later step ends the splash.
	 */
	private int introStep; // 인트로를 나타낼 스텝(리소스이름으로 사용됨)
	public static boolean leftHanded; // 좌측에 조작버튼이 들어가 있는지
	public static String[] playerNames; // 기본 플레이어 이름 배열
	public static int dialogType; // 다이얼로그 타입값
	public static int queryType; // 물어볼 타입값
	public static int selectedCourse; // 스코어 표시단계에서 표출할 코스
	/**
	 * initScores makes nine rows: row i belongs to course i / 3 and category i % 3, where category
	 * 0 holds ten entries and categories 1 and 2 hold one entry per level of that course;
	 * nameTable mirrors the same shape.
	 */
	private static int[][] scoreTable; // 스코어를 관리할 테이블
	private static String[][] nameTable; // 이름을 관리할 테이블
	/**
	 * Five stored names: slot 0 for single-player modes and slots 1 to 4 for the players of
	 * multi-player modes, chosen through mapIndex.
	 */
	public static String[] playerNameList; // 표시될 플레이어 이름
	/**
	 * One count per course; buildLevelMenu offers unlockCounts[course] + 1 levels, capped at the
	 * course length, unless flipped is set.
	 */
	public static int[] unlockCounts; // 모드별로 열린 레벨 수
	public static int[] categoryKind; // 표시될 카테고리
	public static int[] categoryIndex; // 카테고리에 사용될 인덱스 배열
	/**
	 * Seven ints kept in the record store; when present, choosing single play first asks whether
	 * to continue, and entries 2, 3 and 4 restore the character, course and level index.
	 */
	public static int[] savedPicks; // 이어하기용 저장값
	/**
	 * Five flags read and written in the record store after savedPicks.
	 */
	public static boolean[] unlockedFlags;
	public static String[] strings; // 문자열 배열
	public static String loadedResource; // 불러온 리소스 명
	public static Piece[] smallDigits; // 타이머의 글씨
	public static Piece[] largeDigits;
	/**
	 * Held keys as bit flags: set in keyPressed, cleared in keyReleased; isKeyHeld and
	 * isKeyPressedOnce read them.
	 */
	private static int pressedKeys; // 눌려진 키
	/**
	 * Keys pressed since last consumed: set in keyPressed but not cleared on release, so a tap
	 * shorter than a frame is still seen; consumeKey and consumeAnyKey clear it.
	 */
	public static int pressedEdge; // 엣지 키값
	public static int lastKeyCode; // 마지막 키코드
	/**
	 * Set by each key press so the first auto-repeat in isKeyPressedOnce waits 300 ms and later
	 * repeats 150 ms.
	 */
	public static boolean repeatFirst; // 첫 번째 입력
	/**
	 * Milliseconds until isKeyPressedOnce may report the held key again; updateGame lowers it by
	 * 50 per tick, so 300 ms lasts six ticks.
	 */
	public static int keyRepeatDelay; // 키의 반복 딜레이
	/**
	 * Built by initSinTable with 360 entries holding sin(degree) scaled by 256; sinDeg and cosDeg
	 * index it directly.
	 */
	public static int[] sinTable = null; // SinTable
	public static int angleCount = 360; // 360도를 기준으로 CosTable / SinTable 생성
	/**
	 * initSinTable sets these to 180 and 90 from angleCount; cosDeg reads sine at angle +
	 * quarterAngle.
	 */
	public static int halfAngles = 0; // 각도의 반
	public static int quarterAngle = 0; // 90도
	/**
	 * Read by angleOf at index 10 * a + b, where a and b are the tenths (0 to 9) of the two
	 * absolute coordinate differences over their sum; the entry is added to a quadrant base.
	 */
	private static final byte[] angleTable = { 45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45 };
	/**
	 * closestPointDist leaves its nearest point and squared distance here in addition to returning
	 * the distance.
	 */
	public static int hitX; // 선분 위 가장 가까운 점의 X
	public static int hitY; // 선분 위 가장 가까운 점의 Y
	public static int hitDist; // 그 점까지의 거리 제곱
	/**
	 * transitionState is 0 when idle, 2 while counting toward transitionTarget, 1 while counting
	 * after it and 3 while the screen is covered; transitionTimer counts up to 16 in steps of two
	 * per tick.
	 */
	public static int transitionState;
	public static int transitionTimer;
	public static int transitionTarget;
	/**
	 * nameSlot is the player whose character and name are being chosen, from 0 to nameCount - 1;
	 * displayNames and pickedValues are sized to nameCount when a mode or player count is chosen.
	 */
	public static int nameSlot; // 별명을 부여하기 위한 기초 슬롯
	public static int nameCount; // 생성된 플레이어의 수
	public static String[] displayNames; // 출력될 캐릭터 이름 배열값
	public static int[] pickedValues; // 선택된 캐릭터 번호
	/**
	 * Position of the chosen level inside GameLevel.levelParams[selectedRow], found with
	 * indexOfByte; mode 2 uses 0.
	 */
	public int chosenSpeed; // 선택된 레벨 값
	/**
	 * Set from the play-mode menu to 0, 1, 2 or 3; modes 2 and 3 enter several player names and
	 * mapIndex gives them their own name slots.
	 */
	public int gameMode; // 게임 모드로 이용될 값
	/**
	 * Course row 0 to 2; left and right in the level menu cycle it and rebuild the list.
	 */
	public int selectedRow;
	public static boolean namingMode; // 여러 명의 이름을 차례로 입력하는지
	/**
	 * State of the open pack: its stream, the per-slot offset and size tables read by openPak, the
	 * stream's read position and the pack number, or -1 when none is open.
	 */
	private static DataInputStream resourceStream; // 스트림
	private static int[] resOffsets; // pack파일로부터 오프셋 값을 갖고있음
	private static int[] resSizes; // pack 파일로부터 사이즈 값을 갖고있음
	/**
	 * Byte position of resourceStream from the start of the pack; loadResourceBytes skips forward
	 * from here or reopens the pack when the wanted offset lies behind it.
	 */
	private static int resPos;
	private static int resPak = -1; // 현재 열린 pack 번호
	/**
	 * The menu arrays are parallel and indexed by menu id; setMenu grows them all together, so an
	 * id must be defined with setMenu before it is opened.
	 */
	public static String[][] menuOptions;
	public static int[] menuSelected;
	public static String[] menuTitles;
	/**
	 * Kind 0 is a top-level list, kind 1 a list that remembers the menu it was opened from, and
	 * kind 2 a dialog box whose selection is its top visible row.
	 */
	public static int[] menuKind;
	public static boolean[] menuFlags;
	/**
	 * Menu to return to on back, or -1; closeMenu reopens it and passes it to onMenuAction.
	 */
	public static int[] menuFocus;
	/**
	 * For dialogs, a menu that the confirm key opens instead of dispatching onMenuSelect; -1 when
	 * none.
	 */
	public static int[] menuAction;
	/**
	 * Bit flags read by scrollMenu and drawMenu: 1 enables up and down, 2 calls onMenuKey every
	 * tick, 4 draws the item box and 8 calls drawMenuItem.
	 */
	public static int[] menuBehavior;
	public static int currentMenu = -1;
	/**
	 * Window of rows drawn, from firstVisible up to but excluding lastVisible, kept by
	 * updateVisibleRange.
	 */
	public static int visibleCount;
	public static int firstVisible;
	public static int lastVisible;
	/**
	 * Bounces between 0 and 1 each tick in scrollMenu and offsets the arrow sprites by that pixel,
	 * which makes them bob.
	 */
	public static int scrollFrame;
	public static int scrollDir = 1;
	/**
	 * Optional columns drawn left-aligned and right-aligned beside a dialog's rows; either may be
	 * null, as may any entry.
	 */
	public static String[] leftLabels;
	public static String[] rightLabels;
	/**
	 * Grow animation of the dialog box: slideW and slideH step toward their targets, and
	 * slideStage goes 0 (growing), 1 (overshoot shown) and 2 (settled, rows drawn).
	 */
	public static int slideStage;
	public static int slideW;
	public static int slideH;
	public static int slideTargetW;
	public static int slideTargetH;
	public static int slideStepW;
	public static int slideStepH;
	/**
	 * Number keys 2 to 9; the position of a match is the typeChar index, which selects the letter
	 * string strings[67 + index].
	 */
	private static final int[] keyCodes = { KEY_NUM2, KEY_NUM3, KEY_NUM4,
			KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9 };
	/**
	 * Name-entry buffer of six chars where '\0' marks unused slots; typedLen counts letters and
	 * cursor is the slot being edited.
	 */
	public static char[] typedName; // 입력 중인 이름
	public static int typedLen; // 입력모드 길이값
	private static int cursor;
	/**
	 * charIndex picks the letter within the current key's string, blinkTimer counts down the time
	 * in which a repeat press cycles letters, and lastLetter is the key index last used.
	 */
	private static int charIndex;
	private static int blinkTimer;
	private static int lastLetter;

	private static Sound currentSound; // 재생중인 사운드
	private static Sound[] sounds; // 출력할 음향 갯수(배열)
	/**
	 * loadSounds loads these in order, so the index passed to playSound is the position in this
	 * array.
	 */
	private static int[] soundResIds = { 65539, 65540, 65541, 65542, 65543 }; // 재생할 사운드 리소스 배열
	public static int[] levelUnlocks;
	static {
		StringBuffer buffer = new StringBuffer();
		String[] optionNames = { "hud", "background", "pl seg distance",
				"pl bg tiles", "ball", "pl type", "objects", "move pl" };
		String[][] optionDefaults = { { "on", "no_bars", "off" },
				{ "on", "off" },
				{ "7", "4", "5", "6", "7", "8", "9", "10", "11", "12" },
				{ "on", "off" }, { "on", "off" },
				{ "tiles", "fat line", "line" }, { "on", "off" },
				{ "on", "off" } };
		levelUnlocks = new int[8];
		levelUnlocks[5] = 1;

	}

	/**
	 * 미드렛 기본동작 - 생성자
	 * 
	 * @param midlet
	 */
	public MonkeyBallCanvas(GameMidlet midlet) {
		// Stored before the thread starts, because run and the many static helpers reach the
		// canvas through instance and midlet.
		MonkeyBallCanvas.midlet = midlet;
		instance = this;
		// 이곳에서 게임 시작
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		// The game loop runs on its own thread so the constructor returns and the platform can
		// deliver paint and key events.
		new Thread(this).start();
	}

	/**
	 * 런루핑 설정
	 */
	@Override
	public final void run() {
		MonkeyBallCanvas.running = true;
		// State 0 makes the first tick run initGame, which loads strings and opens the first menu.
		screenState = 0;
		while (MonkeyBallCanvas.running) {
			try {
				long startTime = System.currentTimeMillis();
				// Handled before the update so the tick already runs in the pause-notice state.
				if (needsReset)
					resetToMenu();
				if (!paused) {
					updateGame();
					if (!skipFrame)
						repaintNow();
				}
				// Frame pacing: a tick that took 20 ms sleeps the remaining 30, giving about 20
				// ticks per second; longer ticks do not sleep.
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed < 50L)
					Thread.sleep(50L - elapsed);
				// Cleared here so a skipped paint affects only the tick in which skipFrame was
				// set.
				skipFrame = false;
			} catch (Exception exception) {
				/* empty */
			}
		}
		// Reached once stopRunning clears running; the loop finishes its current tick first, then
		// the midlet is destroyed and reported as such.
		this.setPhase(1);
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private void updateGame() {
		try {
			// Counts the auto-repeat delay down by one 50 ms frame, never below zero.
			if (keyRepeatDelay > 0)
				keyRepeatDelay = Math.max(0, keyRepeatDelay - 50);

			// The secret sequence is watched only on the main menu; lastKey is cleared afterwards
			// so one press is counted once.
			if (screenState == 10 && currentMenu == 0 && lastKey != -1) {
				if (lastKey == stepPattern[comboIndex]) {
					comboIndex++;
					if (comboIndex >= stepPattern.length) {
						flipped = !flipped;
						comboIndex = 0;
						// Input is dropped so the key that completed the sequence does not also
						// move the menu.
						resetInput();
					}
				} else
					comboIndex = 0;
				lastKey = -1;
			}
			switch (screenState) {
			case 0:
				initGame();
				break;
			case 2:
				checkContinue();
				break;
			case 4:
				// On the pause notice any key returns to the state saved in prevState.
				if (consumeAnyKey()) {
					screenState = prevState;
					this.setPhase(1);
				}
				break;
			case 5:
				checkIdle(false);
				break;
			case 10:
				scrollMenu();
				break;
			case 20:
				// Name entry waits while a transition runs, so keys pressed during the fade are
				// not typed.
				if (transitionState == 0) {
					String typedName;
					if ((typedName = pollText()) != null) {
						helpLines = null;
						// The entered name is stored in the slot mapIndex gives this player, then
						// copied into displayNames for the level.
						playerNameList[MonkeyBallCanvas.mapIndex(nameSlot)] = typedName;
						displayNames[nameSlot] = playerNameList[MonkeyBallCanvas
						                                        .mapIndex(nameSlot)];
						// In multi-player naming, each finished name advances to the next player's
						// character menu until the last player.
						if (namingMode && nameSlot < nameCount - 1) {
							nameSlot++;
							openMenu(9, true);
							break;
						}
						// Modes 1 and 3 continue to the level list starting from course 0; modes 0
						// and 2 go to the course menu 11.
						if (gameMode != 0 && gameMode != 2) {
							selectedRow = 0;
							buildLevelMenu(selectedRow);
							openMenu(10, true);
							break;
						}
						openMenu(11, true);
					}
				}
				break;
			case 100:
				currentLevel.update();
				break;
			default:
				break;
			}
			// The transition runs after the state update, so handleAction fired here changes state
			// before the next tick's update.
			updateTransition();
			// frameCount is only increased when the update reaches this line without an exception.
			frameCount++;
		} catch (Exception exception) {
			/* empty */
		}
	}

	@Override
	public final void paint(Graphics g) {
		try {
			// While loading, a plain screen with a centred message hides all other drawing; "..."
			// is shown until the strings have been read.
			if (loading) {
				fillScreen(g, 16777215);
				drawTextShadow(regularFont, g,
						strings == null ? "..." : strings[75], 64, 64, 3, false);
			} else {
				switch (screenState) {
				case 2:
					drawGame(g);
					break;
				case 4:
					fillScreen(g, 0);
					drawText(regularFont, g, str(76), 64, (128 - regularLineHeight) >> 1, 17);
					break;
				case 5:
					drawSplash(g);
					break;
				case 10:
					drawMenu(g);
					break;
				case 20:
					drawBackground(g);
					// Help lines are stacked from labelX minus (lines + 1) line heights, each line
					// taking a line height plus 3 pixels, so more lines start higher.
					int textY = labelX - (1 + helpLines.length) * regularLineHeight;
					for (int line = 0; line < helpLines.length; line++) {
						drawText(regularFont, g, helpLines[line], 64, textY, 17);
						textY += regularLineHeight + 3;
					}
					// The typed name sits 6 scaled pixels (3 with the current scale) below the
					// last help line, centred on its trimmed width.
					int typedY = textY + scaleLen(6);
					String typedText = new String(MonkeyBallCanvas.typedName).trim();
					MonkeyBallCanvas.drawTypedName(g, (128 - regularFont
							.stringWidth(typedText)) >> 1, typedY);
					if (namingMode) {
						MonkeyBallCanvas.drawText(regularFont, g, MonkeyBallCanvas.str(54)
								+ " " + (nameSlot + 1), 64, 126, 65);
					}
					// Empty entry shows only button 1; once a first letter exists buttons 2 and 16
					// are shown; in drawButtons 1 and 16 share the same corner.
					if (MonkeyBallCanvas.typedLen == 0
							&& MonkeyBallCanvas.typedName[0] == 0)
						MonkeyBallCanvas.drawButtons(g, 1);
					else if (MonkeyBallCanvas.typedName[0] != 0) {
						MonkeyBallCanvas.drawButtons(g, 2);
						MonkeyBallCanvas.drawButtons(g, 16);
					}
					break;
				case 100:
					currentLevel.render(g);
					break;
				default:
					break;
				}
				// The transition is drawn last so it covers whatever the state painted.
				if (transitionState != 0) {
					drawTransition(g);
				}
			}
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Draw Background
	 * @param g
	 */
	public final static void drawBackground(Graphics g) {
		// When flipped, the whole screen takes the base colour and the squares use a second colour
		// set once here; otherwise each row is filled and the squares use another colour.
		if (flipped) {
			fillScreen(g, 15172997);
			g.setColor(12012363);
		}
		// 타일모양 계산
		int colorFlag = 1;
		int altFlag = 0;
		// tileSize : 타일 크기 정의(스케일값으로)
		for (int y = -scrollOffset; y < 128; y += tileSize) {
			// Each row starts with the opposite of the previous row's first square, producing a
			// checkerboard.
			altFlag = colorFlag;
			colorFlag = colorFlag == 0 ? 1 : 0;
			if (!flipped) {
				g.setColor(10155353);
				g.fillRect(0, y, 128, tileSize);
				g.setColor(5361457);
			}
			for (int x = -scrollOffset; x < 128; x += tileSize) {
				if (altFlag != 0)
					g.fillRect(x, y, tileSize, tileSize);
				altFlag = altFlag == 0 ? 1 : 0;
			}
		}
		// With tileSize 15 the offset runs 0 to 14 and restarts, so the pattern repeats
		// seamlessly.
		scrollOffset = (scrollOffset + 1) % tileSize;
	}

	/**
	 * Initialize Game
	 */
	private void initGame() {
		// Startup order: the loading screen is shown, stage 0 loads the button sprites and layout,
		// and the strings are read before initMenus because the menus take their text from str().
		beginScreen();
		this.setScreen(0);
		version = getAppProp("MIDlet-Version");
		String skPos;
		// The ms-skPos application property set to "1" moves confirm-side buttons to the left;
		// without the property leftHanded stays false.
		if ((skPos = MonkeyBallCanvas.getAppProp("ms-skPos")) != null) {
			leftHanded = skPos.equals("1");
		}
		loadLang("lang.dat");
		initMenus();
		// loadLang leaves loading set, so this call ends the loading screen.
		endScreen();
	}

	public final void setScreen(int stage) {
		// Stages load cumulatively and once: a request for a stage at or below loadedStage returns
		// at once.
		if (this.loadedStage >= stage)
			return;
		this.loadedStage = stage;
		if (stage == 0) {
			// Stage 0 needs only the button sprites, whose size the layout depends on.
			digitSprites = new Piece(65548).splitFrames(11);
			computeLayout();
			return;
		}
		beginScreen();
		// GameLevel data must load before initData, because initScores sizes score rows from
		// GameLevel.levelSequences, and playerNames must exist because it fills the default score
		// names.
		initSinTable();
		GameLevel.loadGameData();
		playerNames = new String[]{ "Aiai", "Meemee", "Gongon" };
		initData();
		buildMenus();
		// Records are read after initData created the tables so loadRecords can overwrite them in
		// place.
		loadRecords(0);
		this.setPhase(0);

		titleSprite = new Piece(65536);
		hudIcon = new Piece(65545);
		smallDigits = new Piece(65558).splitFrames(11);
		largeDigits = new Piece(65559).splitFrames(10);

		computeLayout();
		endScreen();
	}

	public final void computeLayout() {
		// menuSpan is one and a half button heights; e.g. a height of 10 gives 15.
		MonkeyBallCanvas.menuSpan = 3 * MonkeyBallCanvas.digitSprites[0].height / 2;
		// Subtraction binds tighter than the shift, so this is (128 - (128 - 2 * menuSpan)) >> 1,
		// which equals menuSpan; with menuSpan 15 menuX is 15.
		MonkeyBallCanvas.menuX = 128 - (128 - (MonkeyBallCanvas.menuSpan << 1)) >> 1;
		MonkeyBallCanvas.menuX += 0;
		MonkeyBallCanvas.itemY = MonkeyBallCanvas.menuX
				+ MonkeyBallCanvas.regularLineHeight + 3;
		MonkeyBallCanvas.menuY = MonkeyBallCanvas.menuX
				+ MonkeyBallCanvas.regularLineHeight + 3;
		MonkeyBallCanvas.itemH = MonkeyBallCanvas.digitSprites[0].height + 3;
		// labelX is the centre between menuY and the bottom of the screen less one item height,
		// used as the vertical centre of dialog boxes.
		MonkeyBallCanvas.labelX = MonkeyBallCanvas.menuY
				+ ((128 - MonkeyBallCanvas.menuY - MonkeyBallCanvas.itemH) >> 1);
		MonkeyBallCanvas.labelY = MonkeyBallCanvas.itemY
				+ MonkeyBallCanvas.regularLineHeight + 3;
		MonkeyBallCanvas.lineCount = 3;
	}

	/**
	 * 게임 시작
	 * @param mode
	 * @param players
	 * @param speed
	 */
	private void startLevel(int mode, int[] players, int speed) {
		// The loading screen stays up while GameLevel is built; the course comes from the
		// selectedRow field, not from a parameter.
		beginScreen();
		currentLevel = new GameLevel(mode, players, selectedRow, speed);
		endScreen();
	}

	private void clearOverlay() {
		this.overlay = null;
	}

	private void checkIdle(boolean force) {
		// Select or key 64 skips the remaining splash images (handleAction 2 goes straight to the
		// title); otherwise the next image comes 2000 ms after the current one appeared, unless a
		// transition is running.
		if (!force
				&& (isSelectPressed() || MonkeyBallCanvas
						.consumeKey(64))) {
			MonkeyBallCanvas.showTransition(false, 2);
			return;
		}
		if ((!isTransitioning() && System.currentTimeMillis() - lastTime > 2000L)
				|| force) {
			MonkeyBallCanvas.showTransition(false, 1);
		}
	}

	private void drawSplash(Graphics g) {
		fillScreen(g, 16777215);
		// Anchor 3 centres the image on the screen centre.
		if (this.overlay != null)
			this.overlay.draw(g, 64, 64, 3);
		if (!isTransitioning()) {
			drawButtons(g, 8);
		}
	}

	public final static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 128, 128);
	}

	private void initMenus() {
		buildMainMenu();
		openMenuAt(6, 1);
	}

	private void failLoad() {
		// Ends the splash sequence: input is cleared so no key from the splash carries over, and
		// state 2 shows the title prompt.
		setCommands(3, 0);
		resetInput();
		screenState = 2;
	}

	private void checkContinue() {
		// Any key on the title, once the fade-in has ended, starts the transition to target 6,
		// which frees the title images and opens the main menu.
		if (!isTransitioning() && consumeAnyKey()) {
			showTransition(false, 6);
		}
	}

	private void drawGame(Graphics g) {
		drawBackground(g);
		MonkeyBallCanvas.titleSprite.draw(g, 64, 64, 3);
		MonkeyBallCanvas.hudIcon.draw(g, 1, 1);
		// frameCount & 4 is nonzero for four ticks out of every eight, so the prompt blinks at
		// about 2.5 Hz.
		if ((frameCount & 4) != 0) {
			drawText(regularFont, g, str(76), 64, 3 * regularLineHeight, 65);
		}
	}

	private void clearGameObjects() {
		// Releases the splash and title images once the main menu is opened from the title.
		this.overlay = null;
		titleSprite = null;
		hudIcon = null;
	}

	private void loadLang(String p) {
		beginScreen();
		// Resources are read with an absolute path, so "lang.dat" becomes "/lang.dat" at the root
		// of the jar.
		loadResource(new StringBuffer().append("/").append(p).toString());
		computeLayout();
	}

	public final void initData() {
		// Resets all progress to defaults; used at load and when saved data is erased, before
		// saveRecords writes the defaults back.
		initScores();
		playerNameList = new String[5];
		unlockCounts = new int[3];
		savedPicks = null;
		unlockedFlags = new boolean[5];
	}

	/**
	 * Bits 1, 16, 32 and 64 draw frames 1, 9, 7 and 8 in the corner on the right (left when
	 * leftHanded); bit 2 draws frame 0 and bit 8 frame 10 in the opposite corner, bit 2 winning
	 * over 8.
	 */
	public final static void drawButtons(Graphics g, int buttons) {
		int y = 0;
		int leftX = 1;
		int rightX = 128 - digitSprites[0].width - 1;
		int bottomY = 128 - digitSprites[0].height - 1;
		if ((buttons & 1) != 0)
			digitSprites[1].draw(g, leftHanded ? leftX : rightX, bottomY);
		if ((buttons & 16) != 0)
			digitSprites[9].draw(g, leftHanded ? leftX : rightX, bottomY);
		if ((buttons & 4) != 0)
			digitSprites[2].draw(g, leftHanded ? rightX : leftX, bottomY);
		if ((buttons & 32) != 0)
			digitSprites[7].draw(g, leftHanded ? leftX : rightX, bottomY);
		if ((buttons & 64) != 0)
			digitSprites[8].draw(g, leftHanded ? leftX : rightX, bottomY);
		if ((buttons & 2) != 0)
			digitSprites[0].draw(g, leftHanded ? rightX : leftX, bottomY);
		else if ((buttons & 8) != 0)
			digitSprites[10].draw(g, leftHanded ? rightX : leftX, bottomY);
	}

	/**
	 * Defines the menus by id: 0 main, 15 play modes, 17 help topics, 4 and 5 the in-game menus,
	 * 11 courses, 12 player count and 9 characters; behaviour 5 enables up/down with a box, and 13
	 * adds drawMenuItem.
	 */
	private void buildMenus() {
		Vector<String> mainItems = new Vector();
		mainItems.addElement(str(3));
		mainItems.addElement(str(4));
		String[] extra = { str(5), str(6), str(7), str(8) };
		for (int i = 0; i < extra.length; i++)
			mainItems.addElement(extra[i]);
		String[] mainTable = new String[mainItems.size()];
		mainItems.copyInto(mainTable);
		// Main menu entries keep the order str(3) to str(8), which onMenuSelect case 0 matches one
		// by one.
		setMenu(0, null, mainTable, 0, 5);
		
		setMenu(15, MonkeyBallCanvas.str(3), new String[] { MonkeyBallCanvas.str(9),
				MonkeyBallCanvas.str(10), MonkeyBallCanvas.str(12), MonkeyBallCanvas.str(11) }, 1, 5);
		setMenu(17, MonkeyBallCanvas.str(6), new String[] { MonkeyBallCanvas.str(28),
				MonkeyBallCanvas.str(30), MonkeyBallCanvas.str(32), MonkeyBallCanvas.str(34) }, 1, 5);
		setMenu(4, null, new String[] { MonkeyBallCanvas.str(16), MonkeyBallCanvas.str(5),
				MonkeyBallCanvas.str(6), MonkeyBallCanvas.str(2) }, 0, 5);
		setMenu(5, null, new String[] { MonkeyBallCanvas.str(16), MonkeyBallCanvas.str(13),
				MonkeyBallCanvas.str(5), MonkeyBallCanvas.str(6), MonkeyBallCanvas.str(2) }, 0, 5);
		setMenu(11, MonkeyBallCanvas.str(15), new String[] { MonkeyBallCanvas.str(24),
				MonkeyBallCanvas.str(25), MonkeyBallCanvas.str(26) }, 1, 5);
		setMenu(12, MonkeyBallCanvas.str(17), new String[] { "1", "2", "3", "4" }, 1, 5);
		// The character menu lists playerNames, so index 0 to 2 selects the character and its
		// default name.
		setMenu(9, MonkeyBallCanvas.str(14), playerNames, 1, 13);

	}

	/**
	 * 메뉴 세팅
	 */
	public final void buildMainMenu() {
		setMenu(6, str(42), new String[] { str(43), str(44) }, 0, 5);
	}

	public final void buildLevelMenu(int mode) {
		// With 10 levels and an unlock count of 2 the list shows 3 entries; flipped lists all 10.
		String[] levelNames = new String[flipped ? GameLevel.levelSequences[mode].length
				: Math.min(GameLevel.levelSequences[mode].length,
						unlockCounts[mode] + 1)];
		for (int i = 0; i < levelNames.length; i++)
			levelNames[i] = MonkeyBallCanvas.menuLabel(mode, i);
		// Modes 1 and 3 add behaviour bit 2, letting onMenuKey switch courses with left and right
		// inside the level list.
		int anchor = 13;
		if (gameMode == 1 || gameMode == 3) {
			anchor = 15;
		}
		setMenu(10, MonkeyBallCanvas.str(13), levelNames, 1, anchor);
	}

	public final static String menuLabel(int z, int index) {
		// Level names start at string 126, offset by the level's value from the course sequence.
		return str(125 + GameLevel.levelSequences[z][index] + 1);
	}

	public final void buildOptionsMenu() {
		String[] options;
		// Erasing saved data is offered only from the main-menu path, when no level is loaded.
		if (currentLevel == null) {
			options = new String[] { str(useSound ? 18 : 19), str(22) };
		} else
			options = new String[] { str(useSound ? 18 : 19) };
		setMenu(7, str(5), options, 1, 5);
	}

	public final static void showDialog(int p_No) {
		dialogType = p_No;
		int id;
		String text;
		// Ids 0 to 3 are the help pages listed in menu 17; page 0 fills its %U markers with three
		// info lines and page 3 joins strings 37 to 41 with blank lines.
		if (p_No == 0 || p_No == 1 || p_No == 2 || p_No == 3) {
			if (p_No == 0) {
				id = 28;
				text = formatString(29, new String[] { Screen.infoLine1(),
						Screen.infoLine2(), Screen.infoLine3() });

			} else if (p_No == 1) {
				id = 30;
				text = str(31);
			} else if (p_No == 2) {
				id = 32;
				text = str(33);
			} else {
				id = 34;
				text = "";
				for (int i = 0; i < 5; i++) {
					text = "" + text + str(36 + i + 1);
					if (i < 4)
						text = "" + text + "\n\n";
				}
			}
			// Help pages return to the menu that opened them, via menuFocus.
			showMessage(str(id), text, 6, currentMenu, -1);
		} else if (p_No == 4) {
			text = str(7);
			id = 35;
			// The about text fills its markers with string 1 and the jar version read at startup.
			String version = formatString(id, new String[] { str(1),
					MonkeyBallCanvas.version });
			showMessage(text, version, 6, 0, -1);
		} else if (p_No == 13) {
			text = str(22);
			id = 49;
			showMessage(text, str(id), 6, 7, -1);
			// Setting the dialog's flag makes the confirm key reach onMenuSelect case 14, which
			// acts on dialogType.
			menuFlags[14] = true;
		} else if (p_No == 11) {
			text = str(79);
			id = -1;
			showMessage(null, text, 6, id, -1);
			menuFlags[14] = true;
		} else if (p_No == 12) {
			// Ranks players by best time: repeatedly takes the smallest positive unused score,
			// then appends players with no score in their original order.
			int[] angles = MonkeyBallCanvas.instance.currentLevel.bestScores;
			int[] temp = new int[MonkeyBallCanvas.nameCount];
			for (int i = 0; i < MonkeyBallCanvas.nameCount; i++) {
				temp[i] = angles[i];
			}
			int[] indices = new int[MonkeyBallCanvas.nameCount];
			// e.g. scores {0, 3000, 2000} give indices {2, 1, 0}: 2000 first, then 3000, then the
			// unscored player.
			for (int i = 0, candidate; i < MonkeyBallCanvas.nameCount;) {
				candidate = -1;
				int minVal = Integer.MAX_VALUE;
				for (int j = 0; j < MonkeyBallCanvas.nameCount; j++) {
					if (temp[j] > 0 && temp[j] < minVal) {
						candidate = j;
						minVal = temp[j];
					}
				}
				if (candidate != -1) {
					temp[candidate] = -1;
					indices[i] = candidate;
					i++;
				} else {
					// 그 외, 방문하지 않은 요소들도 순서대로 저장
					int index2 = i;
					for (int j = 0; j < MonkeyBallCanvas.nameCount; j++) {
						if (temp[j] != -1) {
							indices[index2++] = j;
						}
					}
					break; // 모든 최솟값을 찾았으므로 루프 종료
				}
			}
			String[] menuItems = new String[MonkeyBallCanvas.nameCount];
			String[] menuDescriptions = new String[MonkeyBallCanvas.nameCount];

			for (int i = 0; i < MonkeyBallCanvas.nameCount; i++) {
				menuDescriptions[i] = "" + (i + 1) + ". "
						+ playerNameList[MonkeyBallCanvas.mapIndex(indices[i])];
			}

			String[] scoreStrings = new String[MonkeyBallCanvas.nameCount];
			for (int i = 0; i < MonkeyBallCanvas.nameCount; i++) {
				int score = MonkeyBallCanvas.instance.currentLevel.bestScores[indices[i]];
				scoreStrings[i] = score == 0 ? "-" : formatTime(score, true);
			}

			// The option column is all null so only names and times are drawn; drawMenu skips null
			// options.
			MonkeyBallCanvas.showChoice(MonkeyBallCanvas.str(117), menuDescriptions, menuItems,
					scoreStrings, 6, -1, -1);
			MonkeyBallCanvas.menuFlags[14] = true;
		}
	}

	/**
	 * Shows the yes/no menu 1 with the question for the given type; queryType tells onMenuSelect
	 * which question was answered.
	 */
	public final void showConfirm(int p_No, int prevId) {
		queryType = p_No;
		String[] MenuItems = new String[]{ str(43), str(44) };
		String msg = null;
		boolean openNow = true;
		switch (p_No) {
		case 0:
			msg = str(46);
			break;
		case 1:
			msg = str(45);
			break;
		case 2:
			msg = str(48);
			break;
		case 3:
			msg = new StringBuffer().append(str(47)).append(" (")
					.append(currentLevel.tries[nameSlot] - 1).append(")").toString();
			openNow = false;
			break;
		case 5:
			msg = str(50);
			break;
		default:
			break;
		}
		setMenu(1, msg, MenuItems, 1, 5);
		openMenuAt(1, prevId);
		// With no parent the back key has nowhere to return, so the retry question must be
		// answered with yes or no.
		if (!openNow)
			menuFocus[1] = -1;
	}

	/**
	 * Opens the score table dialog for row challenge, naming it by category and course; prevId is
	 * the menu back returns to and option the menu confirm opens.
	 */
	public final static void showScoreTable(int challenge, int prevId,
			int option) {
		dialogType = 5;
		selectedCourse = challenge;
		int diff = categoryKind[challenge];
		int arrayIndex = categoryIndex[challenge];
		String title;
		if (diff == 0) {
			title = formatString(63, new String[] { str(23 + arrayIndex + 1) });
		} else if (diff == 1) {
			title = formatString(64, new String[] { str(23 + arrayIndex + 1) });
		} else {
			title = formatString(65, new String[] { str(23 + arrayIndex + 1) });
		}
		Vector<String> selected = new Vector();
		Vector<String> others = new Vector();
		Vector<String> nameVector = new Vector();
		if (diff == 0) {
			// If 17 zeros are wider than 94 pixels, each name gets a spacer row and its score
			// moves to the row below; otherwise name and score share one row.
			boolean twoColumn = regularFont.stringWidth(padLeft("", 17)) > 94;
			for (int j = 0; j < 10; j++) {
				nameVector.addElement("" + (j + 1) + ". "
						+ nameTable[challenge][j]);
				others.addElement(null);
				if (twoColumn) {
					nameVector.addElement(null);
					others.addElement(null);
					selected.addElement(null);
				}
				selected.addElement(scoreTable[challenge][j] == 0 ? "-" : ""
						+ scoreTable[challenge][j]);
			}
		} else {
			int subNum = GameLevel.levelSequences[arrayIndex].length;
			for (int l = 0; l < subNum; l++) {
				// Level names are wrapped to 86 pixels; score cells stay empty on the name lines
				// and the score sits on the line with the player name.
				String[] split = wrapText(menuLabel(arrayIndex, l),
						86, regularFont);

				for (int m = 0; m < split.length; m++) {
					nameVector.addElement(split[m]);
					others.addElement(null);
					selected.addElement(null);
				}
				nameVector.addElement(" " + nameTable[challenge][l]);
				others.addElement(null);
				int l1 = scoreTable[challenge][l];
				if (diff == 1)
					selected.addElement(l1 == 0 ? "-" : "" + l1);

				else
					selected.addElement(l1 == 0 ? "-" : formatTime(l1, true));
			}
		}
		String[] left = new String[nameVector.size()];
		nameVector.copyInto(left);
		String[] right = new String[others.size()];
		others.copyInto(right);
		String[] center = new String[selected.size()];
		selected.copyInto(center);
		// The third array becomes the dialog's (empty) middle column and the fourth the right-hand
		// scores.
		MonkeyBallCanvas.showChoice(title, left, right, center, 14, prevId, option);
	}

	public final void onMenuKey(int menuId) {
		if (menuId == 14) {
			if (dialogType == 5) {
				if (isKeyPressedOnce(4)) {
					// For tables 0 to 8, left from 0 wraps to 8 and right from 8 wraps to 0; the
					// dialog is reopened with the same parent and action so back still works.
					int h = selectedCourse >= 9 ? 1 : 0;
					int iVS0 = selectedCourse - 1;
					if (h != 0)
						if (iVS0 < 9)
							iVS0 = 11;
						else {
						}
					else if (iVS0 < 0) {
						iVS0 = 8;
					} else {
					}
					MonkeyBallCanvas.showScoreTable(iVS0, menuFocus[currentMenu],
							menuAction[currentMenu]);
					// Setting scrollFrame to 1 nudges the arrows outward for one frame as
					// feedback.
					scrollFrame = 1;
				} else if (isKeyPressedOnce(8)) {
					int h = selectedCourse >= 9 ? 1 : 0;
					int iI = selectedCourse + 1;
					if (h != 0)
						if (iI > 11)
							iI = 9;
						else {
						}
					else if (iI > 8) {
						iI = 0;
					} else {
					}
					MonkeyBallCanvas.showScoreTable(iI, menuFocus[currentMenu],
							menuAction[currentMenu]);
					scrollFrame = 1;
				} else {
				}
			} else {
			}
		} else if (menuId == 10) {
			if (isKeyPressedOnce(4)) {
				this.selectedRow--;
				if (this.selectedRow < 0) {
					this.selectedRow = 2;
				} else {
				}
				buildLevelMenu(this.selectedRow);
				// openMenu would record menu 10 as its own parent, so the earlier parent is saved
				// and restored.
				int level = menuFocus[currentMenu];
				openMenu(10, true);
				menuFocus[currentMenu] = level;
				scrollFrame = 1;
			} else if (isKeyPressedOnce(8)) {
				this.selectedRow++;
				if (this.selectedRow > 2) {
					this.selectedRow = 0;
				} else {
				}
				buildLevelMenu(this.selectedRow);
				int level = menuFocus[currentMenu];
				openMenu(10, true);
				menuFocus[currentMenu] = level;
				scrollFrame = 1;
			} else {
			}
		} else {
		}
	}

	public final void drawMenuItem(Graphics g, int id,
			int selectionIndex) {
		int j;
		if (id == 9) {
			if (namingMode) {
				// In multi-player naming the player number is drawn at the bottom of the character
				// menu.
				drawText(regularFont, g, str(54) + " " + (nameSlot + 1),
						64, 126, 65);
			} else {
			}
		} else if (id == 14) {
			if (dialogType == 5) {
				// Left and right arrows on the score table sit at the dialog's vertical centre and
				// move outward while scrollFrame is 1.
				digitSprites[5].draw(g, 6 - scrollFrame, labelX, 3);
				digitSprites[6].draw(g, 122 + scrollFrame, labelX, 3);
			} else {
			}
		} else if (id == 10) {
			// The course name is drawn above the level list, followed by arrows to switch course.
			String levelLabel = str(23 + this.selectedRow + 1);
			drawText(regularFont, g, levelLabel, 64, itemY, 17);
			if (gameMode != 0) {
				j = itemY + ((digitSprites[0].height) >> 1);
				digitSprites[5].draw(g, 6 - scrollFrame, j - 1, 3);
				digitSprites[6].draw(g, 122 + scrollFrame, j - 1, 3);
			} else {
			}
		} else {
		}
	}

	public final void onMenuSelect(int menuId, String option, int index) {
		switch (menuId) {
			case 0:
				// Options are compared by reference, which works because each entry is the very
				// String object that str() returned; a rebuilt string would match nothing.
				if (option == str(3)) {
					openMenu(15, true);
				} else {
					if (option == str(4)) {
						showScoreTable(3, 0, -1);
					} else {
						if (option == str(5)) {
							buildOptionsMenu();
							openMenu(7, true);
						} else {
							if (option == str(6)) {
								openMenu(17, true);
							} else {
								if (option == str(7)) {
									showDialog(4);
								} else {
									if (option == str(8)) {
										showConfirm(0, 1);
									} else {
									}
								}
							}
						}
					}
				}
				return;
			case 1:
				if (queryType == 2) {
					if (option == str(43)) {
						// Continuing restores course, character and level from the saved picks and
						// starts the level through transition 3.
						this.selectedRow = savedPicks[3];
						pickedValues[0] = savedPicks[2];
						chosenSpeed = savedPicks[4];
						displayNames[MonkeyBallCanvas
						             .mapIndex(nameSlot)] = playerNameList[MonkeyBallCanvas
						                                                   .mapIndex(nameSlot)];
						showTransition(false, 3);
					} else {
						savedPicks = null;
						saveRecords(0);
						openMenu(9, true);
						// Declining the saved game clears it, and back from the character menu
						// goes to the play-mode menu.
						menuFocus[9] = 15;
					}
				} else if (queryType == 3) {
					if (option == str(43)) {
						// Retry spends one try, resets this player's attempts, score and best
						// record, and restarts through target 11, which goes to the level's own
						// event handler.
						currentLevel.tries[nameSlot]--;
						currentLevel.attempts[nameSlot] = 2;
						GameLevel.scores[nameSlot] = 0;
						currentLevel.bestRecords[nameSlot] = 0;
						showTransition(false, 11);
					} else {
						showTransition(false, 5);
					}
				} else if (queryType == 1) {
					if (option == str(43)) {
						// Quitting frees the level and opens the main menu; freeLevel returns
						// true.
						if (freeLevel()) {
							openMenu(0, true);
						} else {
						}
					} else {
						closeMenu();
					}
				} else if (queryType == 0) {
					if (option == str(43)) {
						stopRunning();
					} else {
						closeMenu();
					}
				} else if (queryType == 5) {
					if (option == str(43)) {
						// Erasing deletes the whole record store, rebuilds default data and writes
						// it back at once, so the store exists again.
						deleteRecords("monkeyball");
						initData();
						saveRecords(0);
						buildOptionsMenu();
						showDialog(11);
					} else {
						// openMenuEx with false keeps the options menu's previous selection and
						// does not overwrite its parent.
						openMenuEx(7, false, false);
					}
				} else {
				}
				return;
			case 4:
			case 5:
				if (option == str(16)) {
					if (instance != null && instance.currentLevel != null) {
						// dirtyScreen makes the level redraw everything when play resumes.
						instance.currentLevel.dirtyScreen = true;
					}
					MonkeyBallCanvas.screenState = 100;
				} else {
					if (option == str(13)) {
						buildLevelMenu(this.selectedRow);
						openMenuEx(10, false, true);
					} else {
						if (option == str(5)) {
							buildOptionsMenu();
							openMenu(7, true);
						} else {
							if (option == str(6)) {
								openMenu(17, true);
							} else {
								if (option == str(2)) {
									showConfirm(1, 1);
								} else {
								}
							}
						}
					}
				}
				return;
			case 6:
				if (option == str(44)) {
					// The startup question switches sound off only for the "no" answer, then
					// proceeds to the splash through target 1.
					useSound = false;
				}
				buildOptionsMenu();
				showTransition(false, 1);
				return;
			case 7:
				if (option != str(18) && option != str(19)) {
					if (option != str(20) && option != str(21)) {
						if (option == str(22)) {
							showDialog(13);
						}
					} else {
						useExtra = !useExtra;
						buildOptionsMenu();
						saveRecords(0);
					}
				} else {
					// The sound toggle chooses the soft commands by whether a level is loaded and
					// stores the setting at once.
					useSound = !useSound;
					if (useSound) {
						if (currentLevel != null) {
							setCommands(3, 1);
						} else {
							setCommands(3, 0);
						}
					} else
						setCommands(1, 0);
					buildOptionsMenu();
					saveRecords(0);
				}
				return;
			case 9:
				pickedValues[nameSlot] = index;
				String name;
				// If the stored name equals any default character name ignoring case, it becomes
				// the chosen character's default; e.g. stored "AIAI" with character 1 becomes
				// "MEEMEE".
				if ((name = playerNameList[MonkeyBallCanvas.mapIndex(nameSlot)]) != null) {
					for (int k = 0; k < 3; k++) {
						if (name.toUpperCase().equals(playerNames[k].toUpperCase())) {
							name = playerNames[MonkeyBallCanvas.pickedValues[nameSlot]];
							break;
						}
					}
				} else {
					name = playerNames[index].toUpperCase();
				}
				// Help text is wrapped to the full screen width before name entry starts in state
				// 20.
				helpLines = wrapText(str(56), 128,
						regularFont);
				setTyped(name.toUpperCase());
				resetInput();
				screenState = 20;
				return;
			case 10:
				// Converts the chosen list index into the position of that level within
				// levelParams for the course.
				chosenSpeed = indexOfByte(GameLevel.levelSequences[selectedRow][index],
						GameLevel.levelParams[selectedRow]);
				showTransition(false, 3);
				return;
			case 11:
				this.selectedRow = index;
				// Mode 2 starts straight away from the course choice with level index 0.
				if (gameMode == 2) {
					chosenSpeed = 0;
					showTransition(false, 3);
				} else {
					buildLevelMenu(this.selectedRow);
					openMenu(10, true);
				}
				return;
			case 12:
				// The options are "1" to "4", so the count parses directly.
				MonkeyBallCanvas.nameCount = Integer.parseInt(option);
				MonkeyBallCanvas.displayNames = new String[MonkeyBallCanvas.nameCount];
				MonkeyBallCanvas.pickedValues = new int[MonkeyBallCanvas.nameCount];
				MonkeyBallCanvas.nameSlot = 0;
				openMenu(9, true);
				return;
			case 14:

				// Dialog confirm acts on dialogType: 9 ends the level, 11 returns to options, 12
				// goes to target 10 without the mode-3 redirect, 13 asks to confirm erasing.
				if (dialogType == 9) {
					currentLevel.freeLevel();
				} else {
					if (dialogType == 11) {
						MonkeyBallCanvas.openMenuEx(7, false, false);
					} else {
						if (dialogType == 12) {
							MonkeyBallCanvas.showTransitionEx(false, 10, true);
						} else {
							if (dialogType == 13) {
								showConfirm(5, 1);
							} else {
							}
						}
					}
				}
				return;
			case 15:
				if (option == str(9)) {
					gameMode = 0;
					namingMode = false;
					nameCount = 1;
					nameSlot = 0;
					displayNames = new String[nameCount];
					pickedValues = new int[nameCount];
					// Single play asks about continuing only when a saved game exists.
					if (savedPicks != null)
						showConfirm(2, 1);
					else
						openMenu(9, true);
				} else {
					if (option == str(10)) {
						gameMode = 1;
						namingMode = false;
						nameCount = 1;
						nameSlot = 0;
						displayNames = new String[nameCount];
						pickedValues = new int[nameCount];
						selectedRow = 0;
						openMenu(9, true);
					} else {
						if (option == str(11)) {
							gameMode = 2;
							namingMode = true;
							openMenu(12, true);
						} else {
							if (option == str(12)) {
								gameMode = 3;
								namingMode = true;
								openMenu(12, true);
							}
						}
					}
				}
				return;
			case 17:
				// Help topics are ordered like showDialog ids 0 to 3.
				showDialog(index);
				return;
			default:
		}
	}

	public static final boolean freeLevel() {
		// Dropping both references and collecting lets the level's memory be reclaimed before the
		// menus return.
		MonkeyBallCanvas.instance.currentLevel = null;
		Sprite.game = null;
		System.gc();
		setCommands(3, 0);
		return true;
	}

	/**
	 * 이름이 저장될 슬롯 번호
	 * @param currentSelected
	 * @return
	 */
	public final static int mapIndex(int currentSelected) {
		// Modes 0 and 1 or a single player use name slot 0; otherwise slot + 1, e.g. the third
		// player (slot 2) uses name 3.
		if (instance.gameMode == 0 || instance.gameMode == 1
				|| nameCount == 1) {
			return 0;
		}
		return currentSelected + 1;
	}

	/**
	 * Called by closeMenu with the closed menu and its parent; handles back from the in-game
	 * menus, the character menu and name entry.
	 */
	public final void onMenuAction(int optionIdx, int action) {
		switch (optionIdx) {
		case 4:
		case 5:
			// Back from an in-game menu resumes play only when a level exists.
			if (currentLevel != null) {
				if (instance != null && instance.currentLevel != null) {
					instance.currentLevel.dirtyScreen = true;
				}
				MonkeyBallCanvas.screenState = 100;
			}
			break;
		case 9:
			// Back from the first player's character goes to the player count (selecting the
			// current count) or to the play-mode menu on the current mode; later players step back
			// one.
			if (nameSlot == 0) {
				if (namingMode) {
					activateMenu(12, nameCount - 1, false);
					break;
				}
				activateMenu(15, gameMode, false);
				break;
			}
			if (nameSlot > 0) {
				nameSlot--;
				activateMenu(9, pickedValues[nameSlot], false);
			}
			break;
		case 100:
			// Back from an empty name returns to the current player's character list with that
			// character selected.
			activateMenu(9, pickedValues[nameSlot], false);
			break;
		default:
			break;
		}

		// Returning into a dialog rebuilds it through showChoice, which clears the dialog flag, so
		// the flag is saved and put back.
		if (action == 14) {
			boolean flag = menuFlags[14];
			showChoice(menuTitles[action], null, menuOptions[action], null, 6,
					menuFocus[action], menuAction[action]);
			menuFlags[14] = flag;
		}
		return;
	}

	public final static void drawBorderedBox(Graphics g, int centerX, int centerY, int width, int height) {
		// The box is centred on the given point; its edges leave the corners open and two pixels
		// in each corner are recoloured to round them.
		int left = centerX - (width >> 1);
		int right = left + width;
		int top = centerY - (height >> 1);
		int bottom = top + height;
		g.setColor(10957568);
		g.drawLine(left + 1, top, right - 1, top);
		g.drawLine(left, top + 1, left, bottom - 1);
		g.drawLine(right, top + 1, right, bottom - 1);
		g.drawLine(left, bottom, right, bottom);
		// The extra line below the bottom edge gives the box a thicker lower border.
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

	/**
	 * Initialize Scores
	 */
	private void initScores() {
		int courseCount = 9;
		scoreTable = new int[courseCount][];
		nameTable = new String[courseCount][];
		categoryKind = new int[courseCount];
		categoryIndex = new int[courseCount];

		for (int i = 0; i < scoreTable.length; i++) {
			// e.g. row 4 is course 1, category 1 with one entry per level of that course.
			int level = i / 3;
			categoryIndex[i] = level;
			int subLevelMax;
			if (i % 3 == 0) {
				categoryKind[i] = 0;
				subLevelMax = 10;
			} else if (i % 3 == 1) {
				categoryKind[i] = 1;
				subLevelMax = GameLevel.levelSequences[level].length;
			} else {
				categoryKind[i] = 2;
				subLevelMax = GameLevel.levelSequences[level].length;
			}

			scoreTable[i] = new int[subLevelMax];
			nameTable[i] = new String[subLevelMax];

			for (int j = 0; j < nameTable[i].length; j++) {
				// Default names cycle through the three character names down each row.
				nameTable[i][j] = playerNames[j % 3];
			}
		}
	}

	public final static boolean beatsLowest(int index, int score) {
		// Compares with the last entry only, so it suits rows kept in descending order.
		int lastIndex = scoreTable[index].length;
		if (score > scoreTable[index][lastIndex - 1]) {
			return true;
		}
		return false;
	}

	public final static int timesThree(int n) {
		return 3 * n;
	}

	public final static boolean qualifiesFor(int categoryIdx,
			int subIdx, int score) {
		// Category 2 keeps times, where an empty slot (0) or a smaller value qualifies; other
		// categories need a higher score.
		if (categoryKind[categoryIdx] == 2) {
			if (scoreTable[categoryIdx][subIdx] == 0
					|| score < scoreTable[categoryIdx][subIdx]) {
				return true;
			}
			return false;
		}
		if (score > scoreTable[categoryIdx][subIdx]) {
			return true;
		}
		return false;
	}

	public final static void insertScore(int subIdx, int score,
			String challengeName) {
		// Entries below the insert point move down one place and the last is dropped; the change
		// is saved at once.
		int slot = findInsertIndex(subIdx, score);
		int maxIndex = scoreTable[subIdx].length - 1;
		for (int k = maxIndex; k > slot; k--) {
			scoreTable[subIdx][k] = scoreTable[subIdx][k - 1];
			nameTable[subIdx][k] = nameTable[subIdx][k - 1];
		}
		scoreTable[subIdx][slot] = score;
		nameTable[subIdx][slot] = challengeName;
		saveRecords(0);
	}

	public final static void setScore(int subIdx, int slot,
			String challengeName, int score) {
		nameTable[subIdx][slot] = challengeName;
		scoreTable[subIdx][slot] = score;
	}

	public final static int findInsertIndex(int subIndex, int score) {
		// Scans from the bottom for the first place where the score exceeds the entry but not the
		// one above; e.g. {90, 70, 50} with 60 gives 2, and 100 gives 0.
		int i = scoreTable[subIndex].length - 1;
		while (i > 0) {
			if (score > scoreTable[subIndex][i]
					&& score <= scoreTable[subIndex][i - 1]) {
				return i;
			}
			i--;
		}
		return 0;
	}

	/**
	 * Reads record mode + 1 of the store in exactly the order saveRecords writes; the store is
	 * created if missing and nothing is read when the record does not exist yet.
	 */
	public final void loadRecords(int mode) {
		String stringkey = "monkeyball";
		int type = mode;
		RecordStore storage = null;

		try {
			storage = RecordStore.openRecordStore(stringkey, true);
			byte[] buffer;

			if (storage.getNumRecords() > type) {
				buffer = storage.getRecord(type + 1);
				ByteArrayInputStream iStream = new ByteArrayInputStream(buffer);
				DataInputStream dataStream = new DataInputStream(iStream);

				if (type == 0) {
					useExtra = dataStream.readBoolean();

					for (int i = 0; i < nameTable.length; i++) {
						for (int j = 0; j < nameTable[i].length; j++) {
							nameTable[i][j] = dataStream.readUTF();
							scoreTable[i][j] = dataStream.readInt();
						}
					}

					for (int k = 0; k < playerNameList.length; k++) {
						String n = dataStream.readUTF();
						// An empty stored name leaves that slot null, so unnamed players keep the
						// character's default.
						if (!"".equals(n))
							playerNameList[k] = n;
					}

					for (int m = 0; m < 3; m++) {
						unlockCounts[m] = dataStream.readInt();
					}

					// A boolean marks whether the seven saved picks follow.
					boolean exists = dataStream.readBoolean();
					if (exists) {
						savedPicks = new int[7];
						for (int n = 0; n < 7; n++) {
							savedPicks[n] = dataStream.readInt();
						}
					}

					for (int p = 0; p < 5; p++) {
						unlockedFlags[p] = dataStream.readBoolean();
					}
				}
				dataStream.close();
				iStream.close();
			}

			storage.closeRecordStore();
		} catch (Exception exception) {
			// A record shorter than expected stops reading; the store is closed all the same.
			try {
				storage.closeRecordStore();
			} catch (Exception alsoIgnored) {
			}
		}
	}

	/**
	 * (static) Save Records
	 * @param type
	 * @return
	 */
	public final static boolean saveRecords(int type) {
		// Writes settings, every name and score, the five player names, three unlock counts,
		// optional saved picks and five flags, in that order; loadRecords depends on it.
		boolean result = false;
		String rmsKeyName = "monkeyball";
		try {
			RecordStore record = RecordStore.openRecordStore(rmsKeyName, true);
			ByteArrayOutputStream dataWriteOut = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(dataWriteOut);
			if (type == 0) {
				outStream.writeBoolean(useExtra);

				for (int i = 0; i < nameTable.length; i++) {
					for (int j = 0; j < nameTable[i].length; j++) {
						outStream.writeUTF(nameTable[i][j]);
						outStream.writeInt(scoreTable[i][j]);
					}
				}

				for (int j = 0; j < playerNameList.length; j++) {
					if (playerNameList[j] == null)
						outStream.writeUTF("");
					else
						outStream.writeUTF(playerNameList[j]);
				}

				for (int k = 0; k < 3; k++) {
					outStream.writeInt(unlockCounts[k]);
				}
				if (savedPicks == null) {
					outStream.writeBoolean(false);
				} else {
					outStream.writeBoolean(true);
					for (int l = 0; l < 7; l++) {
						outStream.writeInt(savedPicks[l]);
					}
				}
				for (int l = 0; l < 5; l++) {
					outStream.writeBoolean(unlockedFlags[l]);
				}
			}
			byte[] bytes = dataWriteOut.toByteArray();
			outStream.close();
			dataWriteOut.close();
			// The first save adds the record, later saves overwrite record type + 1; any failure
			// returns false.
			if (record.getNumRecords() <= type) {
				record.addRecord(bytes, 0, bytes.length);
			} else {
				record.setRecord(type + 1, bytes, 0, bytes.length);
			}
			record.closeRecordStore();
			result = true;
		} catch (Exception exception) {
			/* empty */
		}
		return result;
	}

	/**
	 * (static) Delete RMS Data
	 * @param p
	 */
	private static void deleteRecords(String p) {
		try {
			// Errors, such as a store that does not exist, are ignored.
			RecordStore.deleteRecordStore(p);
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Load Resource Data for just Used
	 * @param p
	 */
	public final static void loadResource(String p) {
		// The same path is not read twice; loadedResource is set even if reading failed, so a
		// failed path is not retried.
		if (loadedResource == null || !loadedResource.equals(p)) {
			try {
				DataInputStream dataInputsteam = null;
				DataInputStream s = null;
				dataInputsteam = new DataInputStream((instance.getClass())
						.getResourceAsStream(p));
				// The file holds an int count followed by that many UTF strings.
				strings = new String[dataInputsteam.readInt()]; // Max Count
				for (int i = 0; i < strings.length; i++)
					strings[i] = dataInputsteam.readUTF();
				dataInputsteam.close();
			} catch (Exception ex) {
			}
			loadedResource = p;
		}
	}

	/**
	 * 문자 리턴하기
	 * @param stringId
	 * @return
	 */
	public final static String str(int stringId) {
		// Only the upper bound is checked: an id at or past the end gives null.
		if (stringId < strings.length) {
			return strings[stringId];
		}
		return null;
	}

	public final static String formatString(int id, String[] v) {
		String s = new String(MonkeyBallCanvas.str(id));
		// Each %U is replaced in turn by the next value, e.g. "%U of %U" with {"A", "B"} gives "A
		// of B".
		if (v.length == 1) {
			s = MonkeyBallCanvas.replaceFirst(s, "%U", v[0]);
		} else {
			for (int i = 0; i < v.length; i++) {
				s = MonkeyBallCanvas.replaceFirst(s, "%U", (String) v[i]);
			}
		}
		return s;
	}

	/**
	 * 문자열 변환(처음발생만)
	 * @param target
	 * @param replaceWhere
	 * @param replaceWhat
	 * @return
	 */
	public final static String replaceFirst(String target, String replaceWhere,
			String replaceWhat) {
		String result = null;
		int start = 0;
		int found;
		// Only the first occurrence is replaced; without a match the target is returned.
		if ((found = target.indexOf(replaceWhere)) != -1) {
			result = new StringBuffer()
					.append(target.substring(start, found)).append(replaceWhat)
					.append(target.substring(found + replaceWhere.length()))
					.toString();
		} else {
			result = target;
		}
		return result;
	}

	/**
	 * Wrap Text
	 * @param text
	 * @param width
	 * @param font
	 * @return
	 */
	public static final String[] wrapText(String text, int width, Font font) {
		// Splits text into lines no wider than width: each line is extended word by word through
		// wordBreak, an explicit '\n' ends a line, and a too-wide line falls back to the last
		// fitting end.
		Vector lines = new Vector();

		// 시작과 진행구문을 고려
		int start = 0;
		int end = 0;
		int line_end = text.length();
		String line = null;

		do {
			end = start;
			int nextLF = text.indexOf('\n', end);
			do {
				// 정해진 폭사이즈에서 자동으로 줄 넘길 여부를 결정함
				int prevEnd = end;
				// Keeps the last text that fitted, to fall back to when the next word overflows.
				String line1 = line;
				end = wordBreak(text, end);

				// A newline before the word end cuts the line there.
				if (nextLF > -1 && nextLF < end) {
					end = nextLF;
				}
				line = text.substring(start, end).trim();
				if (font.stringWidth(line) > width) {
					// If even the first word overflows, it is cut at the longest prefix that fits
					// and the rest starts the next line.
					if (prevEnd == start) {
						// 한 단어가 폭을 넘으면 글자 단위로 자른다
						for (int c = line.length() - 1; c > 0; c--) {
							String str2 = line.substring(0, c);
							if (font.stringWidth(str2) <= width) {
								end = prevEnd + c;
								line = str2;
								break;
							}
						}
						break;
					}
					end = prevEnd;
					line = line1;
					break;
				}
				if (end == nextLF) {
					// Steps past the newline so the next line does not start with it.
					end++;
					break;
				}
			} while (end < line_end);
			lines.addElement(line);

			start = end;
		} while (end < line_end);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns where the current word ends: just past the next space or at the text end, or earlier
	 * at a wide character, which may start its own break.
	 */
	private static int wordBreak(String str, int start) {
		if (isWide(str.charAt(start))) {
			return start + 1;
		}
		int next_space = 0;
		int end_test = 0;
		for (; (next_space = str.indexOf(32, start)) == 0; start++) {
		}
		end_test = (next_space != -1 ? next_space + 1 : str.length());
		for (int end = start + 1; end < end_test; end++) {
			if (isWide((char) str.charAt(end))) {
				return end;
			}
		}
		return end_test;
	}

	private static boolean isWide(int c) {
		// Characters in 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF count as wide and
		// may be broken after any one of them.
		if ((c >= 11904 && c < 44032) || (c >= 63744 && c < 64256)
				|| (c >= 65280 && c < 65504)) {
			return true;
		}
		return false;
	}

	public final static String getAppProp(String p) {
		String result;
		if ((result = ((MIDlet) MonkeyBallCanvas.midlet).getAppProperty(p)) != null) {
			// Trimmed value, or null when the property is not set.
			return result.trim();
		}
		return null;
	}

	/**
	 * Random Number
	 * @param n
	 * @return
	 */
	public final static int randomSigned(int n) {
		// The remainder keeps nextInt's sign, so the result lies between -(n - 1) and n - 1.
		return random.nextInt() % n;
	}

	/**
	 * Random & AbsLute Value
	 * @param n
	 * @return
	 */
	public final static int randomAbs(int n) {
		// Result lies between 0 and n - 1.
		return Math.abs(MonkeyBallCanvas.random.nextInt() % n);
	}

	/**
	 * Draw Number Text
	 * @param g
	 * @param number
	 * @param shouldSpace
	 * @param x
	 * @param y
	 * @param alignment
	 */
	public final static void drawNumberText(Graphics g, String number,
			boolean shouldSpace, int x, int y, int alignment) {
		// Digits overlap by one pixel, so n digits of width w take n * w - (n - 1) pixels; e.g.
		// "1:05" with w = 6 takes 21.
		Piece[] digits = shouldSpace ? MonkeyBallCanvas.largeDigits : MonkeyBallCanvas.smallDigits;
		int totalWidth = (number.length() * digits[0].width)
				- (number.length() - 1);
		// Only bits 1 and 8 (centre, right) and 2, 32 and 64 (middle, bottom) adjust the position;
		// otherwise x and y are the top-left.
		if ((alignment & 1) > 0) {
			x -= totalWidth >> 1;
		} else if ((alignment & 8) > 0) {
			x -= totalWidth;
		}
		if ((alignment & 2) > 0) {
			y -= digits[0].height >> 1;
		} else if ((alignment & 32) > 0 || (alignment & 64) > 0) {
			y -= digits[0].height;
		}
		int currentX = x;
		for (int i = 0; i < number.length(); i++) {
			int o;
			if (number.charAt(i) == ':') {
				// ':' maps to frame 10, which exists in the eleven-frame small set.
				o = 10;
			} else {
				o = Integer.parseInt(new StringBuffer().append("")
						.append(number.charAt(i)).toString());
			}
			digits[o].draw(g, currentX, y);
			currentX += digits[0].width - 1;
		}
	}

	public final static boolean isKeyHeld(int key) {
		// Keys read as released while a transition runs.
		if (MonkeyBallCanvas.isTransitioning())
			return false;
		if ((MonkeyBallCanvas.pressedKeys & key) != 0)
			return true;
		return false;
	}

	public final static boolean isKeyPressedOnce(int key) {
		// Auto-repeat: a held key reports true once, then again after 300 ms for the first repeat
		// and every 150 ms after.
		if (keyRepeatDelay == 0) {
			boolean pressed;
			if (pressed = isKeyHeld(key)) {
				if (repeatFirst) {
					keyRepeatDelay = 300;
					repeatFirst = false;
				} else {
					keyRepeatDelay = 150;
				}
			}

			return pressed;
		}
		return false;
	}

	public final static boolean consumeKey(int key) {
		if (MonkeyBallCanvas.isTransitioning())
			return false;
		// A match clears every pending edge, not only this key, so a later check in the same tick
		// sees none.
		if ((MonkeyBallCanvas.pressedEdge & key) != 0) {
			MonkeyBallCanvas.pressedEdge = 0;
			return true;
		}
		return false;
	}

	public final static boolean isSelectPressed() {
		// Keys 16 and 65536 both count as select; each check consumes the edges when it matches.
		if (!MonkeyBallCanvas.consumeKey(16) && !MonkeyBallCanvas.consumeKey(65536))
			return false;
		return true;
	}

	public final static boolean consumeAnyKey() {
		// Unlike consumeKey this also works during transitions.
		if (MonkeyBallCanvas.pressedEdge != 0) {
			MonkeyBallCanvas.pressedEdge = 0;
			return true;
		}
		return false;
	}

	public final static void clearKeys(int p) {
		MonkeyBallCanvas.pressedKeys &= ~p;
		MonkeyBallCanvas.pressedEdge &= ~p;
	}

	public final static void resetInput() {
		pressedKeys = 0;
		pressedEdge = 0;
		keyRepeatDelay = 0;
		repeatFirst = false;
	}

	/**
	 * 키 누를시 키 보정값 구하기
	 * @param keyCode
	 */
	public final synchronized void keyPressed(int keyCode) {
		try {
			// Both held and edge bits are set; lastKeyCode keeps the raw code for the number-key
			// name entry.
			int key = mapKey(keyCode);
			pressedKeys |= key;
			pressedEdge |= key;
			lastKeyCode = keyCode;
			lastKey = key;
			repeatFirst = true;
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * 키 뗄시 키 보정값 구하기
	 * @param keyCode
	 */
	public final synchronized void keyReleased(int keyCode) {
		try {
			int key = mapKey(keyCode);
			// Only the held bit is cleared, so the edge from a short press survives until
			// consumed.
			pressedKeys &= ~key;
			keyRepeatDelay = 0;
			repeatFirst = false;
		} catch (Exception exception) {
			/* empty */
		}
	}

	public final static void repaintNow() {
		((Canvas) MonkeyBallCanvas.instance).repaint();
		((Canvas) MonkeyBallCanvas.instance).serviceRepaints();
	}

	/**
	 * 메뉴로 초기화
	 */
	private void resetToMenu() {
		MonkeyBallCanvas.needsReset = false;
		MonkeyBallCanvas.resetInput();
		// The pause notice is shown only once strings exist, since it draws str(76), and never
		// replaces itself, which would lose prevState.
		if (MonkeyBallCanvas.screenState != 4) {
			this.setPhase(1);
			if (MonkeyBallCanvas.strings != null) {
				MonkeyBallCanvas.prevState = MonkeyBallCanvas.screenState;
				MonkeyBallCanvas.screenState = 4;
			}
		}
		if (MonkeyBallCanvas.instance != null && MonkeyBallCanvas.instance.currentLevel != null) {
			MonkeyBallCanvas.instance.currentLevel.dirtyScreen = true;
		}
	}

	public final void stopRunning() {
		MonkeyBallCanvas.running = false;
	}

	public final static int scaleLen(int len) {
		// Compares the first char's code with 100; otherwise scales by it as a percentage.
		if (MonkeyBallCanvas.scaleKey[0] == 100) {
			return len;
		}
		return MonkeyBallCanvas.scaleKey[0] * len / 100;
	}

	public final static int unscale(int i) {
		if (MonkeyBallCanvas.scaleKey[0] == 100) {
			return i;
		}
		// Inverse of scaleLen: with 50, 15 becomes 30.
		return (100 * i) / MonkeyBallCanvas.scaleKey[0];
	}

	public final static int mulShift(int a, int b) {
		int result;
		// Drops four bits from each operand before multiplying, giving a * b / 256 with less
		// overflow but coarser precision; 512 (2.0) by 512 gives 1024 (4.0).
		return (result = (a >> 4) * (b >> 4));
	}

	public final static int fixedMul(int int0, int int1) {
		int result = 0;
		if (int0 != 0 && int1 != 0) {
			int sign0 = 0;
			int sign1 = 0;
			if (int0 < 0) {
				sign0 = 1;
				int0 = -int0;
			}
			if (int1 < 0) {
				sign1 = 1;
				int1 = -int1;
			}
			// Splits each magnitude into integer and fraction bytes so the four partial products
			// stay within int; e.g. 384 (1.5) by 640 (2.5) gives 512 + 256 + 128 + 64 = 960
			// (3.75).
			result = (int0 >> 8) * (int1 >> 8) << 8;
			result += (int0 & 255) * (int1 >> 8);
			result += (int0 >> 8) * (int1 & 255);
			result += (int0 & 255) * (int1 & 255) >> 8;
			// Signs are stripped first and restored here, so rounding goes toward zero for
			// negative results too.
			if ((sign0 ^ sign1) == 1)
				result = -result;
		}
		return result;
	}

	public final static long fixedMulLong(long int0, long int1) {
		long result = 0L;
		if (int0 != 0L && int1 != 0L) {
			int sign0 = 0;
			int sign1 = 0;
			if (int0 < 0L) {
				sign0 = 1;
				int0 = -int0;
			}
			if (int1 < 0L) {
				sign1 = 1;
				int1 = -int1;
			}
			result = (int0 >> 8) * (int1 >> 8) << 8;
			result += (int0 & 255L) * (int1 >> 8);
			result += (int0 >> 8) * (int1 & 255L);
			result += (int0 & 255L) * (int1 & 255L) >> 8;
			if ((sign0 ^ sign1) == 1)
				result = -result;
		}
		return result;
	}

	public final static int fixedDiv(int i, int j) {
		int result;
		// A divisor with j >> 8 equal to 0, meaning 0 to 255, returns the dividend unchanged;
		// otherwise e.g. 768 / 512 gives 384 (1.5).
		if (j >> 8 == 0) {
			result = i;
		} else {
			result = (i << 8) / j;
		}
		return result;
	}

	public final static long fixedDivLong(long i, long j) {
		long result;
		// Only a zero divisor returns the dividend unchanged.
		if (j == 0L) {
			result = i;
		} else {
			result = (i << 8) / j;
		}
		return result;
	}

	/**
	 * Divides in 8-bit fixed point with extra precision: the dividend is shifted up to bit 30, the
	 * divisor down past its trailing zeros, and the quotient is shifted back by 8 - (l4 + l5).
	 */
	public final static long fixedDivPrecise(long l, long l1) {
		if (l == 0L) {
			return 0L;
		}
		// A zero divisor gives the largest int magnitude with the dividend's sign instead of
		// throwing.
		if (l1 == 0L) {
			if (l < 0L) {
				return -2147483647L;
			}
			return 2147483647L;
		}
		long l2 = 0L;
		long l3 = 0L;
		long l4 = 0L;
		long l5 = 0L;
		if (l < 0L) {
			l2 = 1L;
			l = -l;
		}
		if (l1 < 0L) {
			l3 = 1L;
			l1 = -l1;
		}
		for (; (l & 1 << (int) (30L - l4)) == 0L; l4++) {
		}
		for (; (l1 & 1 << (int) l5) == 0L; l5++) {
		}
		long l6 = 8L - (l4 + l5);
		// e.g. 256 (1.0) / 512 (2.0): l4 = 22 and l5 = 9, so 2^30 / 1 is shifted right by 23 to
		// 128 (0.5).
		long l9 = (l << (int) l4) / (l1 >> (int) l5);
		if (l6 > 0L) {
			l9 <<= l6;
		} else {
			l9 >>= (int) -l6;
		}
		if ((l2 ^ l3) == 1L) {
			l9 = -l9;
		}
		return l9;
	}

	/**
	 * 양수/음수 값이 한계치를 넘지 않게 처리함
	 * @param value
	 * @param limit
	 * @return
	 */
	public final static int clampSigned(int value, int limit) {
		// Limits the magnitude to limit while keeping the sign; zero passes through.
		if (value < 0) {
			return Math.max(value, -limit);
		}
		if (value > 0) {
			return Math.min(value, limit);
		}
		return value;
	}

	public final static int wrapMod(int value, int mod) {
		// Lifts negatives into range first, e.g. -30 with 360 gives 330.
		while (value < 0) {
			value += mod;
		}
		return value % mod;
	}

	public final static int fixedSqrtInt(int number) {
		// Starts at (number + 1.0) / 2 in 8-bit fixed point; e.g. 1024 (4.0) goes 640, 524, 512,
		// settling at 512 (2.0).
		int root = (number + 256) >> 1;

		// "Babylonian method"을 사용하여 근사값 계산.

		for (int i = 0; i < 8; ++i) {
			root = root + fixedDiv(number, root);
			root >>= 1;
		}

		return root;
	}

	public final static long fixedSqrt(long number) {
		// Same as fixedSqrtInt with long values and sixteen steps.
		long root = (number + 256L) >> 1;

		// "Babylonian method"을 사용하여 근사값 계산.

		for (int i = 0; i < 16; ++i) {
			root = root + fixedDivLong(number, root);
			root >>= 1;
		}

		return root;
	}

	/**
	 * 두 점 사이 거리의 제곱(고정 소수점)
	 * @param number0
	 * @param number1
	 * @param x
	 * @param y
	 * @return
	 */
	public final static long distSquared(int number0, int number1, int x, int y) {
		long result = 0L;
		// e.g. from (0, 0) to (768, 1024), i.e. 3.0 and 4.0, gives 2304 + 4096 = 6400 (25.0);
		// distance then returns 1280 (5.0).
		return (result = fixedMul(x - number0, x - number0) + fixedMul(y - number1, y - number1));
	}

	public final static int distance(int x1, int y1, int x2, int y2) {
		return (int) MonkeyBallCanvas.fixedSqrt(MonkeyBallCanvas.distSquared(x1, y1, x2, y2));
	}
	
	public final static int angleBetween(int x1, int y1, int x2, int y2) {
		// Converts angleOf's result by 90 minus it, wrapped into 0 to 359; an angleOf of 0 gives
		// 90.
		return (360 + 90 - angleOf(x1, y1, x2, y2)) % 360;
	}

	public final static void initSinTable() {
		halfAngles = angleCount >> 1;
		quarterAngle = halfAngles >> 1;
		sinTable = new int[angleCount];
		// 3600000 / 2 / 31415 truncates to 57, an integer degrees-per-radian factor.
		int piFactor = angleCount * 10000 / 2 / 31415; // Pi 값과 보정
		int shifted = 256 * piFactor;
		// A recurrence: x grows by shifted / 57 each degree while shifted shrinks by each new
		// sine, giving sin[i] near 256 * sin(i degrees); e.g. sin[1] = 256 / 57 = 4 and sin[2] =
		// 511 / 57 = 8.
		for (int i = 0, x = 0; i <= quarterAngle; x += shifted / piFactor) {
			sinTable[i] = x / piFactor;
			shifted -= sinTable[i];
			i++;
		}
		// Degrees 91 to 180 mirror 89 down to 0, so sinTable[180] is 0.
		for (int i = 1; i <= quarterAngle; i++) {
			int j = i;
			sinTable[j + quarterAngle] = sinTable[quarterAngle - i];
		}
		// Degrees 181 to 359 are the negatives of 1 to 179.
		for (int i = 1; i < halfAngles; i++) {
			sinTable[i + halfAngles] = -sinTable[i];
		}
	}

	public final static int sinDeg(int degree) {
		while (degree < 0) {
			degree += 360;
		}
		degree = degree % 360;
		return sinTable[degree];
	}

	public final static int cosDeg(int degree) {
		while (degree < 0) {
			degree += 360;
		}
		// Cosine reads sine 90 degrees ahead.
		degree = (degree + quarterAngle) % 360;
		return sinTable[degree];
	}

	/**
	 * Gives the direction of (x1 - x2, y1 - y2) in degrees by quadrant plus a table lookup;
	 * identical points give 0.
	 */
	public final static int angleOf(int x1, int y1, int x2, int y2) {
		int retval = -1;
		boolean upOrDown = true;
		boolean leftOrRight = true;
		int xDiff = x1 - x2;
		int yDiff = y1 - y2;
		if (yDiff < 0) {
			upOrDown = false;
		}
		if (xDiff < 0) {
			leftOrRight = false;
		}
		if (xDiff == 0) {
			// Axis cases return exact angles: vertical differences give 0 or 180 and horizontal
			// ones 90 or 270.
			return (yDiff < 0) ? 180 : 0;
		}
		if (yDiff == 0) {
			return (xDiff < 0) ? 90 : 270;
		}
		xDiff = Math.abs(xDiff);
		yDiff = Math.abs(yDiff);
		// Both differences are nonzero here, so each tenth is 0 to 9 and the index stays inside
		// the 100 entries; e.g. differences -3 and 1 give tenths 7 and 2, index 72.
		int q = xDiff + yDiff;
		int pX = xDiff * 10 / q;
		int pY = yDiff * 10 / q;
		if (leftOrRight == false && upOrDown == true) {
			return angleTable[10 * pX + pY];
		} else if (leftOrRight == false && upOrDown == false) {
			return 90 + angleTable[10 * pY + pX];
		} else if (leftOrRight == true && upOrDown == false) {
			return 180 + angleTable[10 * pX + pY];
		} else if (leftOrRight == true && upOrDown == true) {
			return 270 + angleTable[10 * pY + pX];
		}
		return -1;
	}

	public final static int normalizeAngle(int angle) {
		// Adds 360 until non-negative; values above 359 are reduced modulo 360.
		if (angle < 0) {
			while (angle < 0) {
				angle += 360;
			}
			return angle;
		} else if (angle > 359) {
			return angle % 360;
		}
		return angle;
	}

	/**
	 * 값과 일치하는 바이트 배열의 위치
	 * @param c
	 * @param b
	 * @return
	 */
	public final static int indexOfByte(int c, byte[] b) {
		// Returns the first position whose byte equals c, or -1.
		for (int i = 0; i < b.length; i++) {
			if (c == b[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * (키, 값) 쌍 배열에서 키에 해당하는 값(정수)
	 * @param s
	 * @param c
	 * @return
	 */
	public final static int lookupPair(int[] s, int c) {
		if (s.length == 0)
			return -1;
		// Keys sit at even positions and values after them, e.g. {3, 7, 5, 9} with key 5 gives 9;
		// an odd length throws when the last key matches.
		for (int i = 0; i < s.length; i += 2) {
			if (c == s[i])
				return s[i + 1];
		}
		return -1;
	}

	/**
	 * (키, 값) 쌍 배열에서 키에 해당하는 값(바이트형)
	 * @param table
	 * @param c
	 * @return
	 */
	public final static int lookupByte(byte[] table, int c) {
		int result = -1;
		// Same pairing as lookupPair over bytes; a missing key gives -1.
		for (int i = 0; i < table.length; i += 2) {
			if (c == table[i]) {
				result = table[i + 1];
				break;
			}
		}
		return result;
	}

	public final static void beginScreen() {
		// Draws the loading screen synchronously before slow work; endScreen must follow to show
		// the normal screens again.
		MonkeyBallCanvas.setCommands(1, 0);
		MonkeyBallCanvas.loading = true;
		MonkeyBallCanvas.repaintNow();
	}

	public final static void endScreen() {
		MonkeyBallCanvas.loading = false;
	}

	/**
	 * 점 (px, py)가 선분 (a, b)-(c, d)로부터 r 이내에 있는지
	 * @param a
	 * @param b
	 * @param c
	 * @param d
	 * @param px
	 * @param py
	 * @param r
	 * @return
	 */
	public final static boolean withinRadius(int a, int b, int c, int d, int px,
			int py, int r) {
		// Compares squared distance with r * r in fixed point, avoiding a square root.
		if (closestPointDist(a, b, c, d, px, py) < MonkeyBallCanvas.fixedMul(
				r, r)) {
			return true;
		}
		return false;
	}

	public final static boolean rectsOverlap(int x0, int y0, int w0, int h0,
			int x1, int y1, int w1, int h1) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if (y1 + h1 >= y0 && y1 <= y0 + h0 && x1 + w1 >= x0
				&& x1 <= x0 + w0) {
			return true;
		}
		return false;
	}

	public final static boolean pointInRect(int px, int py, int l, int t,
			int w, int h) {
		// Inclusive on all sides: a w by h rectangle covers w + 1 by h + 1 positions.
		if (px >= l && px <= l + w && py >= t && py <= t + h) {
			return true;
		}
		return false;
	}

	/**
	 * 선분 위 가장 가까운 점까지의 거리 제곱
	 * @return
	 */
	public final static int closestPointDist(int x0, int y0, int x1, int y1,
			int px, int py) {
		// Projects the point onto the segment's unit direction, clamps the projection to the
		// endpoints and returns the squared distance to that point.
		long vX = px - x0;
		long vY = py - y0;

		long uX = x1 - x0;
		long uY = y1 - y0;

		long len = (int) MonkeyBallCanvas.fixedSqrt(MonkeyBallCanvas.fixedMulLong(uX, uX)
				+ MonkeyBallCanvas.fixedMulLong(uY, uY));

		// A zero-length segment gives len 0; fixedDivLong then returns 0 components, so the
		// projection is 0 and the start point is used.
		long udX = MonkeyBallCanvas.fixedDivLong(uX, len);
		long udY = MonkeyBallCanvas.fixedDivLong(uY, len);
		long projLen;
		long pX;
		long pY;
		// Projections at or before the start snap to the start and those beyond the length to the
		// end.
		if ((projLen = MonkeyBallCanvas.fixedMulLong(vX, udX) + MonkeyBallCanvas.fixedMulLong(vY, udY)) <= 0) {
			pX = x0;
			pY = y0;
		} else if (projLen >= len) {
			pX = x1;
			pY = y1;
		} else {
			pX = x0 + MonkeyBallCanvas.fixedMulLong(udX, projLen);
			pY = y0 + MonkeyBallCanvas.fixedMulLong(udY, projLen);
		}
		long diffX = px - pX;
		long diffY = py - pY;
		long dist = MonkeyBallCanvas.fixedMulLong(diffX, diffX)
				+ MonkeyBallCanvas.fixedMulLong(diffY, diffY);
		MonkeyBallCanvas.hitX = (int) pX;
		MonkeyBallCanvas.hitY = (int) pY;
		MonkeyBallCanvas.hitDist = (int) dist;
		return (int) dist;
	}

	/**
	 * 고정 소수점 변환
	 * @return
	 */
	public final static int shiftRight8(int n) {
		return n >> 8;
	}

	public final static int shiftLeft8(int n) {
		return n << 8;
	}

	public final static long lengthSq(Point p) {
		return MonkeyBallCanvas.fixedMulLong(p.x, p.x) + MonkeyBallCanvas.fixedMulLong(p.y, p.y);
	}

	/**
	 * 길이값, 벡터 처리
	 * @return
	 */
	public final static Point normalizeVec(Point vector) {
		// Changes the vector in place and returns it; a zero vector stays zero because
		// fixedDivPrecise returns 0 for a zero dividend.
		long len = (int) MonkeyBallCanvas.fixedSqrt(MonkeyBallCanvas.lengthSq(vector));

		vector.x = (int) MonkeyBallCanvas.fixedDivPrecise(vector.x, len);
		vector.y = (int) MonkeyBallCanvas.fixedDivPrecise(vector.y, len);

		return vector;
	}

	/**
	 * 벡터에 스칼라 곱(Point리턴)
	 * @return
	 */
	public final static Point scaleVec(Point p, int k) {
		// Returns a new Point; the input is not changed.
		Point returnValue = new Point();
		returnValue.x = MonkeyBallCanvas.fixedMul(p.x, k);
		returnValue.y = MonkeyBallCanvas.fixedMul(p.y, k);
		return returnValue;
	}

	public final static long mulShift4(long a, long b) {
		// Coarse product without the fixed-point shift back; lengthSqLong uses it to square
		// components.
		return (a >> 4) * (b >> 4);
	}

	public final static long lengthSqLong(Point p) {
		return MonkeyBallCanvas.mulShift4(p.x, p.x) + MonkeyBallCanvas.mulShift4(p.y, p.y);
	}

	public final static Point addVec(Point v1, Point v2) {
		Point returnValue = new Point();
		returnValue.x = v1.x + v2.x;
		returnValue.y = v1.y + v2.y;
		return returnValue;
	}

	public final static int dotVec(Point p1, Point p2) {
		return MonkeyBallCanvas.fixedMul(p1.x, p2.x) + MonkeyBallCanvas.fixedMul(p1.y, p2.y);
	}

	public final static Point subVec(Point v1, Point v2) {
		Point returnValue = new Point();
		returnValue.x = v1.x - v2.x;
		returnValue.y = v1.y - v2.y;
		return returnValue;
	}

	public final static byte[] replaceChunk(byte[] midBuffer, byte[] parm) {
		int i = 37;
		// Finds the first "PLTE" tag; if none is found i stays 37.
		for (int j = 0; j < midBuffer.length - 4; j++) {
			if (midBuffer[j] == 'P' && midBuffer[j + 1] == 'L'
					&& midBuffer[j + 2] == 'T' && midBuffer[j + 3] == 'E') {
				i = j;
				break;
			}
		}
		// The four bytes before the tag hold the big-endian data length; 12 adds the length field,
		// the tag and the four trailing bytes, so the whole chunk is replaced by parm.
		int lenOffset = i - 4;
		int len = midBuffer[lenOffset] & 255;
		len <<= 8;
		len |= midBuffer[lenOffset + 1] & 255;
		len <<= 8;
		len |= midBuffer[lenOffset + 2] & 255;
		len <<= 8;
		len |= midBuffer[lenOffset + 3] & 255;
		len += 12;
		int newLen = (midBuffer.length - len) + parm.length;
		byte[] newBuffer = new byte[newLen];
		// 이부분을 바이트 어레이 칸을 옮기는 (시스템) 부분이다.
		System.arraycopy(midBuffer, 0, newBuffer, 0, lenOffset);
		System.arraycopy(parm, 0, newBuffer, lenOffset, parm.length);
		System.arraycopy(midBuffer, lenOffset + len, newBuffer, lenOffset
				+ parm.length, midBuffer.length - (lenOffset + len));
		return newBuffer;
	}

	public final static String padLeft(String str, int count) {
		// Pads with leading zeros, e.g. "7" to width 2 gives "07"; longer strings are unchanged.
		if (str.length() < count) {
			int pad = count - str.length();
			for (int i = 0; i < pad; i++) {
				str = "0" + str;
			}
		}
		return str;
	}

	public final static String formatTime(int time, boolean highestUnit) {
		// Milliseconds become minutes:seconds and, when highestUnit is set, hundredths; e.g. 83450
		// gives "1:23:45".
		int milli = time % 1000;
		int milliRemainder = milli / 10;
		int origSecs = time / 1000;
		int currentMins = origSecs / 60;
		String currentVal = "" + currentMins + ":"
				+ MonkeyBallCanvas.padLeft("" + (origSecs - (60 * currentMins)), 2);
		if (highestUnit) {
			currentVal += ":" + MonkeyBallCanvas.padLeft("" + milliRemainder, 2);
		}
		return currentVal;
	}

	public final static int[] toIntArray(Vector<?> v) {
		int[] output = new int[v.size()];
		for (int i = 0; i < output.length; i++) {
			// Each element must be an Integer; it is unboxed into the array.
			output[i] = (Integer) v.elementAt(i);
		}
		return output;
	}

	/**
	 * 화면 전환
	 * @param stateSet
	 * @param destState
	 */
	public final static void showTransition(boolean stateSet, int destState) {
		MonkeyBallCanvas.showTransitionEx(stateSet, destState, false);
	}

	/**
	 * 화면을 전환(추가)
	 * @param stateSet
	 * @param destState
	 * @param unk
	 */
	public final static void showTransitionEx(boolean stateSet, int destState,
			boolean unk) {
		// stateSet jumps straight to the covered state 3, which updateTransition does not advance;
		// hideTransition must clear it.
		if (stateSet) {
			transitionState = 3;
			transitionTarget = destState;
		} else {
			clearArea(128, 128, -1, null);
			transitionTimer = 0;
			transitionState = 2;
			// In mode 3 with several players, a transition to 10 or 11 when the level reports no
			// more spawns ahead goes to target 7, the results dialog, unless unk is set.
			if (!unk && GameLevel.gameMode == 3
					&& MonkeyBallCanvas.nameCount > 1
					&& (destState == 10 || destState == 11)
					&& !MonkeyBallCanvas.instance.currentLevel.hasMoreSpawnAhead()) {
				MonkeyBallCanvas.transitionTarget = 7;
			} else {
				MonkeyBallCanvas.transitionTarget = destState;
			}
		}
	}

	public final static void hideTransition(boolean stateSet, int turnMode) {
		if (stateSet) {
			transitionState = 0;
		} else {
			clearArea(128, 128, -1, null);
			MonkeyBallCanvas.transitionTimer = 0;
			MonkeyBallCanvas.transitionState = 1;
		}
		MonkeyBallCanvas.transitionTarget = turnMode;
	}

	public final static void updateTransition() {
		// Runs twice per tick, so the timer gains two per tick; from 0 it reaches 16 after eight
		// ticks and fires on the ninth, about 450 ms.
		for (int i = 0; i < 2; i++) {
			if (MonkeyBallCanvas.transitionState != 1 && MonkeyBallCanvas.transitionState != 2) {
				return;
			}
			if (MonkeyBallCanvas.transitionTimer > 15) {
				// Input pressed during the fade is dropped when it ends.
				MonkeyBallCanvas.resetInput();
				if (MonkeyBallCanvas.transitionState == 1) {
					MonkeyBallCanvas.transitionState = 0;
				} else if (MonkeyBallCanvas.transitionState == 2) {
					// The covered state lasts only until hideTransition starts the timed state 1,
					// then the target action runs.
					MonkeyBallCanvas.transitionState = 3;
					int destState = MonkeyBallCanvas.transitionTarget;
					MonkeyBallCanvas.hideTransition(false, -1);
					MonkeyBallCanvas.instance.handleAction(3, destState);
				}
				return;
			} else {
				MonkeyBallCanvas.transitionTimer++;
			}
		}
	}

	public final static boolean isTransitioning() {
		if (MonkeyBallCanvas.transitionState == 0) {
			return false;
		}
		return true;
	}

	public final void drawTransition(Graphics g) {
		if (MonkeyBallCanvas.transitionState == 3) {
			// State 3 fills the whole screen; states 1 and 2 draw the soft keys.
			fillScreen(g, 16777215);
		} else if (MonkeyBallCanvas.transitionState == 1
				|| MonkeyBallCanvas.transitionState == 2) {
			MonkeyBallCanvas.drawSoftKeys(g);
		}
	}

	public final void handleAction(int type, int subTask) {
		// Targets 10 and above belong to the level's own event handler.
		if (subTask >= 10) {
			this.currentLevel.handleEvent(type, subTask);
		} else {
			switch (subTask) {
			case 2:
			case 1:
				boolean show = false;
				if (subTask == 2) {
					show = true;
				} else {
					try {
						// Target 1 loads stage 1 on first use, enters the splash state and shows
						// the next image; when none is left the title follows.
						setScreen(1);
						int id = -1;
						if (screenState != 5) {
							introStep = 0;
							resetInput();
							screenState = 5;
						}
						this.overlay = null;
						if (this.introStep == 0)
							id = 65537;
						else if (this.introStep == 1)
							id = 65538;
						// A failed image load also ends the splash through the catch.
						if (id != -1)
							this.overlay = new Piece(id);
						if (this.overlay == null) {
							show = true;
						}
						this.introStep++;
						lastTime = System.currentTimeMillis();
						hideTransition(false, -1);
					} catch (Exception localException) {
						show = true;
					}
				}
				if (show) {
					clearOverlay();
					failLoad();
				}
				return;
			case 3:
				// Progress is saved before the level starts so saved picks and names survive.
				MonkeyBallCanvas.saveRecords(0);
				startLevel(gameMode, pickedValues, chosenSpeed);
				return;
			case 4:
				showConfirm(3, 0);
				return;
			case 5:
				// Ending the level then switches to state 100, which keeps the level updating.
				currentLevel.endLevel(false);
				screenState = 100;
				return;
			case 6:
				clearGameObjects();
				openMenu(0, true);
				return;
			case 7:
				showDialog(12);
				break;
			default:
			}
		}
	}

	/**
	 * The id's high 16 bits name the pack and the low 16 bits the slot; e.g. 65539 is pack 1, slot
	 * 3, while pack 0 reads "<slot>.res" directly.
	 */
	public final static byte[] loadResourceBytes(int r_id) {
		if (r_id == -1)
			return null;
		byte[] result = null;
		int slot = (r_id & 65535);
		int pack = (r_id >> 16) & 65535;
		int offset = 0;
		int size = 0;
		try {
			if (pack == 0)
				result = readResource(new StringBuffer().append(slot).append(".res").toString(), true);
			else {
				if (resPak != pack)
					openPak(pack);
				offset = resOffsets[slot];
				size = resSizes[slot];
				// The pack stream only moves forward: a later offset is reached by skipping, an
				// earlier one reopens the pack and skips from the start.
				if (resourceStream != null && resPos <= offset) {
					if (resPos <= offset) {
						resourceStream.skip(offset - resPos);
					}
				} else {
					resourceStream.close();
					resourceStream = null;

					resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/")
							.append(pack).append(".pak").toString()));
					resourceStream.skipBytes(offset);
				}
				result = new byte[size];
				resourceStream.readFully(result);
				// Records the position after this read so the next request can skip forward from
				// it.
				resPos = offset + size;
			}
		} catch (Exception localException) {
		}
		return result;
	}

	public final static byte[] readResource(String resName, boolean skipSMF) {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			InputStream input = midlet.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(resName).toString());
			// When asked, the first four bytes of the file are skipped before copying.
			if (skipSMF)
				input.skip(4L);
			int b = 0;
			// Copies the stream byte by byte; any failure returns null.
			while ((b = input.read()) != -1)
				byteStream.write(b);
			input.close();
			return byteStream.toByteArray();
		} catch (Exception exception) {
			return null;
		}
	}

	public final static void closeResources() {
		// Clears the tables so the next pack request reopens through openPak.
		resPak = -1;
		resOffsets = null;
		resSizes = null;
		try {
			if (resourceStream != null) {
				resourceStream.close();
				resourceStream = null;
			}
		} catch (Exception exception) {
		}
	}

	private static void openPak(int pak) {
		if (resPak != -1)
			closeResources();
		resPak = pak;
		resourceStream = new DataInputStream(midlet.getClass()
				.getResourceAsStream(new StringBuffer().append("/").append(pak)
						.append(".pak").toString()));
		try {
			// Header: a short count, then per entry an unused int, the offset and the size, so the
			// data starts at 2 + 12 * count bytes, e.g. 62 for five entries.
			short count = resourceStream.readShort();
			resOffsets = new int[count];
			resSizes = new int[count];
			for (int i = 0; i < count; i++) {
				resourceStream.readInt();
				resOffsets[i] = resourceStream.readInt();
				resSizes[i] = resourceStream.readInt();
			}
			resPos = 2 + count * 12;
		} catch (Exception localException) {
		}
	}

	/**
	 * 메뉴 설정
	 * @param menuIdx
	 * @param menuTitle
	 * @param menuOptions
	 * @param menuKind
	 * @param menuBehavior
	 */
	public final static void setMenu(int menuIdx, String menuTitle,
			String[] menuOptions, int menuKind, int menuBehavior) {
		// Grows every menu array to menuIdx + 1 entries together, copying the old entries so other
		// menus keep their state.
		if (MonkeyBallCanvas.menuOptions == null || MonkeyBallCanvas.menuOptions.length < menuIdx + 1) {
			boolean menuReadyFlag = MonkeyBallCanvas.menuOptions != null;
			int scaleFactor = menuIdx + 1;
			String[] originalTitles = null;
			String[][] originalOptions = null;
			int[] originalKinds = null;
			int[] originalFocus = null;
			int[] originalAction = null;
			int[] originalBehaviors = null;
			int[] originalSelected = null;
			boolean[] originalFlags = null;
			if (menuReadyFlag) {
				originalTitles = MonkeyBallCanvas.menuTitles;
				originalOptions = MonkeyBallCanvas.menuOptions;
				originalKinds = MonkeyBallCanvas.menuKind;
				originalFocus = MonkeyBallCanvas.menuFocus;
				originalAction = MonkeyBallCanvas.menuAction;
				originalBehaviors = MonkeyBallCanvas.menuBehavior;
				originalSelected = MonkeyBallCanvas.menuSelected;
				originalFlags = MonkeyBallCanvas.menuFlags;
			}
			MonkeyBallCanvas.menuTitles = new String[scaleFactor];
			MonkeyBallCanvas.menuOptions = new String[scaleFactor][];
			MonkeyBallCanvas.menuKind = new int[scaleFactor];
			MonkeyBallCanvas.menuFocus = new int[scaleFactor];
			MonkeyBallCanvas.menuAction = new int[scaleFactor];
			MonkeyBallCanvas.menuBehavior = new int[scaleFactor];
			MonkeyBallCanvas.menuSelected = new int[scaleFactor];
			MonkeyBallCanvas.menuFlags = new boolean[scaleFactor];
			if (menuReadyFlag) {
				// 기존 값을 새 배열로 복사
				System.arraycopy(originalTitles, 0, MonkeyBallCanvas.menuTitles,
						0, originalTitles.length);
				System.arraycopy(originalOptions, 0,
						MonkeyBallCanvas.menuOptions, 0, originalOptions.length);
				System.arraycopy(originalKinds, 0, MonkeyBallCanvas.menuKind, 0,
						originalKinds.length);
				System.arraycopy(originalFocus, 0, MonkeyBallCanvas.menuFocus, 0,
						originalFocus.length);
				System.arraycopy(originalAction, 0,
						MonkeyBallCanvas.menuAction, 0, originalAction.length);
				System.arraycopy(originalBehaviors, 0,
						MonkeyBallCanvas.menuBehavior, 0, originalBehaviors.length);
				System.arraycopy(originalSelected, 0,
						MonkeyBallCanvas.menuSelected, 0, originalSelected.length);
				System.arraycopy(originalFlags, 0, MonkeyBallCanvas.menuFlags, 0,
						originalFlags.length);
			}
		}
		// A first definition starts with no parent and no action; redefining a menu keeps them.
		if (MonkeyBallCanvas.menuOptions[menuIdx] == null) {
			MonkeyBallCanvas.menuFocus[menuIdx] = -1;
			MonkeyBallCanvas.menuAction[menuIdx] = -1;
		}
		MonkeyBallCanvas.menuTitles[menuIdx] = menuTitle;
		MonkeyBallCanvas.menuOptions[menuIdx] = menuOptions;
		MonkeyBallCanvas.menuKind[menuIdx] = menuKind;
		MonkeyBallCanvas.menuBehavior[menuIdx] = menuBehavior;
	}

	public final static void openMenu(int n, boolean flag) {
		// flag true starts at the first entry, false restores the last selection.
		MonkeyBallCanvas.openMenuAt(n, flag ? 0 : MonkeyBallCanvas.menuSelected[n]);
	}

	public final static void openMenuEx(int menu, boolean flag,
			boolean unk) {
		// Does not record a parent, unlike openMenuAt.
		MonkeyBallCanvas.activateMenu(menu, flag ? 0 : MonkeyBallCanvas.menuSelected[menu], unk);
	}

	public final static void openMenuAt(int menuIndex,int slot) {
		MonkeyBallCanvas.activateMenu(menuIndex, slot, true);
	}

	public final static void activateMenu(int menu, int slot,
			boolean lock) {
		// Kind 1 menus opened with lock record the current menu as the one back returns to.
		if (lock && MonkeyBallCanvas.menuKind[menu] == 1) {
			MonkeyBallCanvas.menuFocus[menu] = MonkeyBallCanvas.currentMenu;
		}
		int requestedMenu = menu;
		MonkeyBallCanvas.currentMenu = menu;
		MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] = slot;
		// Lists show at most lineCount rows.
		MonkeyBallCanvas.visibleCount = Math.min(MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length, MonkeyBallCanvas.lineCount);
		MonkeyBallCanvas.scrollFrame = 0;
		MonkeyBallCanvas.updateVisibleRange();
		if (requestedMenu != 10 || menu != 10) {
			MonkeyBallCanvas.resetInput();
		}
		// Opening any menu enters the menu state.
		MonkeyBallCanvas.screenState = 10;
	}

	public final static void showMessage(String title, String message,
			int margin, int menu, int commands) {
		// Wraps the message to 128 minus twice the margin minus 10 pixels, e.g. 106 for margin 6,
		// and shows it as a dialog.
		MonkeyBallCanvas.showChoice(title, null, MonkeyBallCanvas.wrapText(
				message, 128 - (margin << 1) - 10,
				MonkeyBallCanvas.regularFont), null, margin, menu, commands);
	}

	public final static void showChoice(String title, String[] left,
			String[] mainOptions, String[] right, int marginOffset,
			int selectedOption, int action) {
		int optionCount = mainOptions != null ? mainOptions.length
				: left.length;
		int maxDisplayed = Math.min(MonkeyBallCanvas.lineCount, optionCount);
		MonkeyBallCanvas.leftLabels = left;
		MonkeyBallCanvas.rightLabels = right;
		MonkeyBallCanvas.visibleCount = Math.min(mainOptions.length, MonkeyBallCanvas.lineCount);
		// Every dialog uses menu slot 14 with kind 2 and all four behaviour bits.
		setMenu(14, title, mainOptions, 2, 15);
		MonkeyBallCanvas.openMenu(14, true);
		MonkeyBallCanvas.menuFocus[MonkeyBallCanvas.currentMenu] = selectedOption;
		MonkeyBallCanvas.menuAction[MonkeyBallCanvas.currentMenu] = action;
		MonkeyBallCanvas.menuFlags[MonkeyBallCanvas.currentMenu] = false;
		MonkeyBallCanvas.updateVisibleRange();
		MonkeyBallCanvas.slideW = 12;
		MonkeyBallCanvas.slideH = 12;
		// With margin 6 the box grows from 12 to 116 pixels wide in steps of (116 - 12) >> 2 = 26,
		// reaching it after four ticks.
		MonkeyBallCanvas.slideTargetW = 128 - (marginOffset << 1);
		MonkeyBallCanvas.slideStepW = (MonkeyBallCanvas.slideTargetW - MonkeyBallCanvas.slideW) >> 2;
		MonkeyBallCanvas.slideTargetH = (2 + MonkeyBallCanvas.lineHeight(MonkeyBallCanvas.regularFont) + 1)
				* maxDisplayed - 1;
		MonkeyBallCanvas.slideTargetH += 2 * 2;
		// A scrolling dialog trades some row padding for room for two arrow sprites.
		if (optionCount > MonkeyBallCanvas.lineCount) {
			MonkeyBallCanvas.slideTargetH -= 2 * 3;
			MonkeyBallCanvas.slideTargetH += 8 + 2 * MonkeyBallCanvas.digitSprites[0].height;
		}
		MonkeyBallCanvas.slideStepH = (MonkeyBallCanvas.slideTargetH - MonkeyBallCanvas.slideH) >> 2;
		MonkeyBallCanvas.slideStage = 0;
		MonkeyBallCanvas.screenState = 10;
	}

	public final static void scrollMenu() {
		MonkeyBallCanvas.scrollFrame += MonkeyBallCanvas.scrollDir;
		if (MonkeyBallCanvas.scrollFrame < 0) {
			MonkeyBallCanvas.scrollFrame = 0;
			MonkeyBallCanvas.scrollDir = 1;
		} else if (MonkeyBallCanvas.scrollFrame > 1) {
			MonkeyBallCanvas.scrollFrame = 1;
			MonkeyBallCanvas.scrollDir = -1;
		}
		int maxSelectable;
		if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
			// Growth overshoots by four pixels, shows that for one tick at stage 1, then settles
			// at stage 2, when rows are drawn.
			if (MonkeyBallCanvas.slideStage == 0) {
				MonkeyBallCanvas.slideW = Math.min(MonkeyBallCanvas.slideTargetW + 4, MonkeyBallCanvas.slideW + MonkeyBallCanvas.slideStepW);
				MonkeyBallCanvas.slideH = Math.min(MonkeyBallCanvas.slideTargetH + 4, MonkeyBallCanvas.slideH + MonkeyBallCanvas.slideStepH);
				if (MonkeyBallCanvas.slideW >= MonkeyBallCanvas.slideTargetW
						&& MonkeyBallCanvas.slideH >= MonkeyBallCanvas.slideTargetH) {
					MonkeyBallCanvas.slideW = MonkeyBallCanvas.slideTargetW + 4;
					MonkeyBallCanvas.slideH = MonkeyBallCanvas.slideTargetH + 4;
					MonkeyBallCanvas.slideStage = 1;
				}
			} else if (MonkeyBallCanvas.slideStage == 1) {
				MonkeyBallCanvas.slideW = MonkeyBallCanvas.slideTargetW;
				MonkeyBallCanvas.slideH = MonkeyBallCanvas.slideTargetH;
				MonkeyBallCanvas.slideStage = 2;
			}
		}
		if ((MonkeyBallCanvas.menuBehavior[MonkeyBallCanvas.currentMenu] & 2) != 0) {
			MonkeyBallCanvas.instance.onMenuKey(MonkeyBallCanvas.currentMenu);
		}
		if ((MonkeyBallCanvas.menuBehavior[MonkeyBallCanvas.currentMenu] & 1) != 0) {
			boolean updateScroll = false;
			// Lists wrap from top to bottom and back; dialogs clamp so their top row stays between
			// 0 and length - lineCount, e.g. 0 to 7 for ten rows.
			if (MonkeyBallCanvas.isKeyPressedOnce(1)) {
				MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu]--;
				if (MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] < 0) {
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
						MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] = 0;
					} else {
						MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] = MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length - 1;
						updateScroll = true;
					}
				} else {
					updateScroll = true;
				}
			} else if (MonkeyBallCanvas.isKeyPressedOnce(2)) {
				maxSelectable = MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length;
				if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
					maxSelectable -= MonkeyBallCanvas.lineCount - 1;
				}
				MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu]++;
				if (MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] >= maxSelectable) {
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
						MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] = maxSelectable - 1;
					} else {
						MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] = 0;
						updateScroll = true;
					}
				} else {
					updateScroll = true;
				}
			}
			if (updateScroll) {
				MonkeyBallCanvas.updateVisibleRange();
			}
		}
		// Select or key 64 confirms and key 128 goes back; each check consumes all pending edges
		// when it matches.
		if (!MonkeyBallCanvas.isSelectPressed()
				&& !MonkeyBallCanvas.consumeKey(64)) {
			if (MonkeyBallCanvas.consumeKey(128)) {
				MonkeyBallCanvas.closeMenu();
			}
		} else {
			// A dialog with an action opens that menu; otherwise lists, and dialogs whose flag is
			// set, reach onMenuSelect.
			if (MonkeyBallCanvas.menuAction[MonkeyBallCanvas.currentMenu] != -1) {
				MonkeyBallCanvas
						.openMenu(
								MonkeyBallCanvas.menuAction[MonkeyBallCanvas.currentMenu],
								true);
			} else if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2
					|| MonkeyBallCanvas.menuFlags[MonkeyBallCanvas.currentMenu]) {
				if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
					MonkeyBallCanvas.instance.onMenuSelect(
							MonkeyBallCanvas.currentMenu, (String) null, 0);
				} else {
					MonkeyBallCanvas.instance
							.onMenuSelect(
									MonkeyBallCanvas.currentMenu,
									MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu][MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu]],
									MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu]);
				}
			}
		}
		return;
	}

	public final static void closeMenu() {
		int prevId = currentMenu;
		// The parent is read before reopening, because reopening changes currentMenu.
		int selected = MonkeyBallCanvas.menuFocus[MonkeyBallCanvas.currentMenu];
		if (screenState == 10
				&& MonkeyBallCanvas.menuFocus[MonkeyBallCanvas.currentMenu] != -1) {
			MonkeyBallCanvas.openMenuEx(
					MonkeyBallCanvas.menuFocus[MonkeyBallCanvas.currentMenu], false, false);
			MonkeyBallCanvas.scrollFrame = 0;
		}
		MonkeyBallCanvas.instance.onMenuAction(prevId, selected);
	}

	public final static void updateVisibleRange() {
		if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
			// Dialogs show a fixed window from the top row.
			MonkeyBallCanvas.firstVisible = MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu];
			MonkeyBallCanvas.lastVisible = Math.min(MonkeyBallCanvas.firstVisible + MonkeyBallCanvas.lineCount,
					MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length);
		} else {
			// Lists centre the selection, e.g. six options with three visible and selection 5 show
			// rows 3 to 5.
			MonkeyBallCanvas.firstVisible = Math.max(0,
					MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] - (MonkeyBallCanvas.visibleCount >> 1));
			MonkeyBallCanvas.lastVisible = MonkeyBallCanvas.firstVisible + MonkeyBallCanvas.visibleCount;
			if (MonkeyBallCanvas.lastVisible >= MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length) {
				MonkeyBallCanvas.lastVisible = MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length;
				MonkeyBallCanvas.firstVisible = Math.max(0, MonkeyBallCanvas.lastVisible - MonkeyBallCanvas.visibleCount);
			}
		}
	}

	public final static void drawMenu(Graphics g) {

		int boxHeight;
		int boxBottom;
		// The startup menu has a plain background, the results dialog is drawn over the level, and
		// all others use the scrolling checkerboard.
		if (MonkeyBallCanvas.currentMenu == 6) {
			fillScreen(g, 0);
		} else if (MonkeyBallCanvas.currentMenu == 14
				&& MonkeyBallCanvas.dialogType == 9) {
			MonkeyBallCanvas.instance.currentLevel.dirtyScreen = true;
			MonkeyBallCanvas.instance.currentLevel.renderWorld(g);
		} else {
			drawBackground(g);
		}
		int titleY = 0;
		if ((MonkeyBallCanvas.menuBehavior[MonkeyBallCanvas.currentMenu] & 4) != 0) {
			// 메뉴의 타입별 다르게 보여질 경우 세팅값
			if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
				boxHeight = MonkeyBallCanvas.labelX - (MonkeyBallCanvas.slideTargetH >> 1);
				boxBottom = boxHeight + MonkeyBallCanvas.slideTargetH;
			} else {
				boxHeight = MonkeyBallCanvas.labelY;
				boxBottom = boxHeight
						+ 8 + 2 * MonkeyBallCanvas.digitSprites[0].height
						+ MonkeyBallCanvas.lineCount * MonkeyBallCanvas.lineHeight(MonkeyBallCanvas.regularFont)
						+ (MonkeyBallCanvas.lineCount - 1) * 3;
			}
			int dy = boxHeight;
			// Short dialogs start their rows three pixels down; others leave room for the up
			// arrow.
			if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2
					&& MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length <= MonkeyBallCanvas.lineCount) {
				dy += 3;
			} else {
				dy += 4 + MonkeyBallCanvas.digitSprites[0].height;
			}
			titleY = MonkeyBallCanvas.menuX;
			if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
				drawBorderedBox(g, 64, labelX, slideW, slideH);
			}
			if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2
					|| MonkeyBallCanvas.slideStage == 2) {
				for (int i = MonkeyBallCanvas.firstVisible; i < MonkeyBallCanvas.lastVisible; i++) {
					int dx = dy + (MonkeyBallCanvas.lineHeight(MonkeyBallCanvas.regularFont) >> 1);
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2
							&& i == MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu]) {
						// The selected list row gets a filled pill: a rectangle two pixels wider
						// than the text on each side, with circles at both ends.
						int fontSize = MonkeyBallCanvas.regularFont.stringWidth(MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu][i]);
						int boxXStart = (128 - fontSize) >> 1;
						int boxXEnd = boxXStart + fontSize;
						int boxWidth = boxXEnd - boxXStart;
						boxXStart -= 2;
						boxXEnd += 2;
						boxWidth += 4;
						int boxHeight2 = MonkeyBallCanvas.lineHeight(MonkeyBallCanvas.regularFont) + 2 + 0;
						int boxYStart = dx - (boxHeight2 >> 1);
						boxYStart += 0;
						g.setColor(27030);
						g.fillRect(boxXStart, boxYStart, boxWidth, boxHeight2);
						g.fillArc(boxXStart - (boxHeight2 >> 1), boxYStart,
								boxHeight2, boxHeight2, 0, 360);
						g.fillArc(boxXEnd - (boxHeight2 >> 1) - 1, boxYStart,
								boxHeight2, boxHeight2, 0, 360);
					}
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2
							&& MonkeyBallCanvas.leftLabels != null
							&& MonkeyBallCanvas.leftLabels[i] != null) {
						// Dialog labels use anchor 6 (left, vertically centred) and right labels
						// anchor 10 (right, vertically centred); the last argument gives list text
						// a shadow and dialog text a single colour.
						MonkeyBallCanvas.drawTextShadow(
								MonkeyBallCanvas.regularFont,
								g,
								MonkeyBallCanvas.leftLabels[i],
								(128 - MonkeyBallCanvas.slideW >> 1) + 5,
								dx + 0,
								6,
								MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2);
					}
					if (MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu][i] != null) {
						MonkeyBallCanvas.drawTextShadow(
								MonkeyBallCanvas.regularFont,
								g,
								MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu][i],
								64, dx + 0, 3, MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2);
					}
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2
							&& MonkeyBallCanvas.rightLabels != null
							&& MonkeyBallCanvas.rightLabels[i] != null) {
						MonkeyBallCanvas.drawTextShadow(
								MonkeyBallCanvas.regularFont,
								g,
								MonkeyBallCanvas.rightLabels[i],
								(128 + MonkeyBallCanvas.slideW >> 1) - 5,
								dx + 0, 10,
								MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2);
					}
					dy += MonkeyBallCanvas.lineHeight(MonkeyBallCanvas.regularFont) + 3;
				}
				if (MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length > 1) {
					int val22 = MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length;
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] == 2) {
						val22 -= MonkeyBallCanvas.lineCount - 1;
					}
					// Lists always show both arrows; dialogs show them only when more rows lie
					// above or below.
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2
							|| MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] > 0) {
						MonkeyBallCanvas.digitSprites[4].draw(g, 64, boxHeight + 2
								- MonkeyBallCanvas.scrollFrame, 17);
					}
					if (MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2
							|| MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu] < val22 - 1) {
						int val23;
						if (MonkeyBallCanvas.menuOptions[MonkeyBallCanvas.currentMenu].length >= MonkeyBallCanvas.lineCount) {
							val23 = boxBottom - 2;
						} else {
							val23 = dy - 3 + 2 + MonkeyBallCanvas.digitSprites[0].height;
						}
						MonkeyBallCanvas.digitSprites[3].draw(g, 64, val23 + MonkeyBallCanvas.scrollFrame, 33);
					}
				}
			}
		}
		if (MonkeyBallCanvas.menuTitles[MonkeyBallCanvas.currentMenu] != null) {
			g.setColor(16777215);
			MonkeyBallCanvas.drawText(MonkeyBallCanvas.regularFont, g,
					MonkeyBallCanvas.menuTitles[MonkeyBallCanvas.currentMenu], 64,
					titleY, 17);
		}
		if ((MonkeyBallCanvas.menuBehavior[MonkeyBallCanvas.currentMenu] & 8) != 0) {
			MonkeyBallCanvas.instance.drawMenuItem(g, MonkeyBallCanvas.currentMenu,
					MonkeyBallCanvas.menuSelected[MonkeyBallCanvas.currentMenu]);
		}
		if (!MonkeyBallCanvas.isTransitioning()) {
			int val23 = 0;
			// Bit 1 offers back when a parent exists or a level is paused; bit 2 offers confirm
			// when confirm will act.
			if (((MonkeyBallCanvas.currentMenu == 4 || MonkeyBallCanvas.currentMenu == 5)
					&& MonkeyBallCanvas.instance.currentLevel != null || MonkeyBallCanvas.menuFocus[MonkeyBallCanvas.currentMenu] != -1)) {
				val23 = 1;
			}
			if (MonkeyBallCanvas.menuAction[MonkeyBallCanvas.currentMenu] != -1
					|| MonkeyBallCanvas.menuFlags[MonkeyBallCanvas.currentMenu]
					|| MonkeyBallCanvas.menuKind[MonkeyBallCanvas.currentMenu] != 2) {
				val23 |= 2;
			}
			MonkeyBallCanvas.drawButtons(g, val23);
		}
	}

	public final static void setTyped(String _typedName) {
		// Keeps at most six chars; the cursor starts on the last letter, at most slot 5.
		typedName = new char[6];
		if (_typedName != null) {
			_typedName = _typedName.trim();
			if (_typedName.length() >= 6)
				_typedName = _typedName.substring(0, 6);
			for (int i = 0; i < _typedName.length(); i++)
				typedName[i] = _typedName.charAt(i);
			typedLen = _typedName.length();
			cursor = Math.min(typedLen, 5);
		} else {
			typedLen = 0;
			cursor = 0;
		}
		lastLetter = 0;
		blinkTimer = 0;
		charIndex = 0;
		resetInput();
	}

	public final static String pollText() {
		// Returns the trimmed name when key 64 or 16 confirms and the name is not blank; otherwise
		// it handles one tick of typing and returns null.
		if (!consumeKey(64) && !consumeKey(16)) { 
			// Each tick takes 50 ms off the letter timer; when it runs out the cursor moves on, so
			// a new letter is typed after about 1000 ms.
			blinkTimer -= 50; //delta
			if (blinkTimer < 0) {
				if (cursor < typedLen && cursor < 5)
					cursor++;
				blinkTimer = 0;
			} 
			if (lastKeyCode != 0) {
				for (int i = keyCodes.length; i-- > 0;) {
					if (lastKeyCode == keyCodes[i]) {
						typeChar(i);
						break;
					}
				} 
				lastKeyCode = 0;
			} 
			if (consumeKey(128))
				if (cursor == 0 && typedName[0] == '\0') {
					MonkeyBallCanvas.instance.onMenuAction(100, 9);
				} else if (cursor < 0) { 
					return null;
				} else {  
					boolean simpleDelete = true;
					// A letter in the last slot is cleared without moving the cursor, so the next
					// back deletes the one before it.
					if (cursor == 5 && typedName[cursor] != '\0')
						simpleDelete = false; 
					typedName[cursor] = '\0';
					if (simpleDelete && cursor > 0)
						cursor--;
					if (typedLen > 0)
						typedLen--;
				}  
			return null;
		} 
		String name;
		if ((name = new String(typedName).trim()).length() == 0)
			return null;

		return name;
	}

	private static void typeChar(int index) {
		char ch;
		// Pressing the same key again before the timer ends cycles its letters, e.g. three quick
		// presses of index 0 give the third letter of strings[67].
		if (blinkTimer > 0 && index == lastLetter) {
			charIndex++;
			if (charIndex >= strings[67 + index].length())
				charIndex = 0;
		} else {
			charIndex = 0;
			// A different key, or the same one after the timer, moves past the current letter and
			// grows the name, to at most five letters.
			if (cursor < typedLen && cursor < 5)
				cursor++;
			if (typedLen < 5)
				typedLen++;
		}
		ch = strings[67 + index].charAt(charIndex);
		typedName[cursor] = ch;
		lastLetter = index;
		blinkTimer = 1000;
	}

	public final static void drawTypedName(Graphics g, int x, int y) {
		String displayName = new String(typedName).trim();
		// The underscore cursor sits after the text before the cursor, four pixels lower.
		int width = regularFont.substringWidth(displayName, 0, cursor);
		drawText(regularFont, g, displayName, x, y, 20);
		drawText(regularFont, g, "_", x + width, y + 4, 20);
	}

	/**
	 * 그림자를 넣어 문자열 출력
	 * @param myFont
	 * @param myGraphics2D
	 * @param text
	 * @param xPosition
	 * @param yPosition
	 * @param rightAlign
	 */
	public final static void drawText(Font myFont, Graphics myGraphics2D,
			String text, int xPosition, int yPosition,
			int rightAlign) {
		drawTextShadow(myFont, myGraphics2D, text, xPosition, yPosition, rightAlign, true);
	}

	/**
	 * 이렇게 해줌으로써 그림자가 생성됨
	 * @param myFont
	 * @param myGraphics2D
	 * @param text
	 * @param xPosition
	 * @param yPosition
	 * @param rightAlign
	 * @param loss
	 */
	public final static void drawTextShadow(Font myFont, Graphics myGraphics2D,
			String text, int xPosition, int yPosition,
			int rightAlign, boolean loss) {
		// Anchor bits are applied manually: 1 centres and 8 right-aligns horizontally, 2 centres
		// and 64 bottom-aligns by line height; drawString then gets anchor 0.
		if ((rightAlign & 1) > 0) {
			xPosition -= myFont.stringWidth(text) >> 1;
		} else if ((rightAlign & 8) > 0) {
			xPosition -= myFont.stringWidth(text);
		}
		if ((rightAlign & 2) > 0) {
			yPosition -= lineHeight(myFont) >> 1;
		} else if ((rightAlign & 64) > 0) {
			yPosition -= lineHeight(myFont);
		}
		myGraphics2D.setFont(myFont);
		int shadowX = xPosition;
		int shadowY = yPosition;
		// With the shadow, the first colour is drawn one pixel down-right and the text over it;
		// without it, only the first colour is drawn.
		if (loss) {
			shadowX++;
			shadowY++;
		}
		myGraphics2D.setColor(16600066);
		myGraphics2D.drawString(text, shadowX, shadowY, 0);
		if (loss) {
			myGraphics2D.setColor(0xFFFFFF);
			myGraphics2D.drawString(text, xPosition, yPosition,
					0);
		}
	}

	/**
	 * Line Height Check Up
	 * @param f
	 * @return
	 */
	public final static int lineHeight(Font f) {
		// Only boldFont uses boldLineHeight; every other font is treated as regular.
		if (f == boldFont) {
			return boldLineHeight;
		}
		return regularLineHeight;
	}

	/**
	 * 사운드 리소스 로딩
	 */
	public final static void loadSounds() {
		sounds = new Sound[soundResIds.length];
		for (int i = 0; i < sounds.length; i++) {
			byte[] c = loadResourceBytes(soundResIds[i]);
			// Each resource is decoded as a tone sequence.
			sounds[i] = new Sound(c, Sound.FORMAT_TONE);
		}
	}

	/**
	 * 사운드 재생(0번은 반복 재생)
	 * @param index
	 */
	public final static void playSound(int index) {
		// Only sound 0 is remembered for resumeSound; other indexes clear it.
		MonkeyBallCanvas.lastSound = (index == 0 ? index : -1);

		if (MonkeyBallCanvas.useSound) {
			// The previous sound is stopped so only one plays; index 0 is played with loop count
			// 0, the others once.
			MonkeyBallCanvas.stopSound();
			currentSound = sounds[index];
			currentSound.play(index == 0 ? 0 : 1);
		}
	}

	public final static void stopSound() {
		if (currentSound != null) {
			currentSound.stop();
			currentSound = null;
		}
	}

	public final static boolean resumeSound() {
		int sound = MonkeyBallCanvas.lastSound;
		// Restarts the remembered sound 0 when enabled and silent, and reports whether it now
		// plays; with nothing to resume it returns true.
		if (MonkeyBallCanvas.useSound && sound != -1 && !isSoundPlaying()) {
			MonkeyBallCanvas.playSound(sound);
			return isSoundPlaying();
		}
		return true;
	}

	private static boolean isSoundPlaying() {
		// getState() of 0 is the Sound API's playing state.
		if (MonkeyBallCanvas.currentSound != null
				&& MonkeyBallCanvas.currentSound.getState() == 0)
			return true;
		return false;
	}
}
