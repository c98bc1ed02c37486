/*
 * Sprite is the one actor class behind every object in a level: the player, platforms, pickups,
 * bumpers, fans, word labels, paths, polygons, borders, chain tracks and particles, told apart by
 * kind. The static factories build each kind and store kind-specific data in the ints, bools,
 * pathData, children and images arrays, which initArrays sizes from the per-kind tables. Each tick
 * GameScreen calls update for animation and behaviour, onCollide when the player touches another
 * sprite, and draw to render with the camera offset. The static screen must be assigned before any
 * sprite is constructed, because every constructor reads its clock.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	/**
	 * Chooses the array sizes in initArrays and the branch taken in update, draw, isOnScreen and
	 * onCollide; the factories fix it (1 player, 2 platform, 3 pickup, 4 and 5 fan, 6 bumper, 7
	 * label, 8 path, 9 particle, 10 polygon, 11 chain track, 12 border).
	 */
	public int kind;
	/**
	 * Write through setX, setY or setPosition so that screenX, screenY, left and top stay in step;
	 * assigning position.x directly leaves them stale.
	 */
	public IntPoint position;
	public IntPoint lastPosition;
	public IntPoint velocity;
	public IntPoint accel;
	public boolean visible;
	public int shapeType;
	/**
	 * left and top are derived in setX and setY from the width and height current at that moment,
	 * so a later size change only shows up after the next position update.
	 */
	public int left;
	public int top;
	public int width;
	public int height;
	public int restitution = 256;
	public Sprite next;
	public Sprite previous;
	/**
	 * Shared by all sprites and read by the constructor, so it must be set before the first Sprite
	 * is built.
	 */
	public static GameScreen screen;
	/**
	 * Bit set written by addFlag and tested by hasFlag; canTake depends on bit 2.
	 */
	public int flags;
	/**
	 * update only advances the animation of enabled sprites; particles with type 0 and bools[0]
	 * set turn themselves on 500 ms after creation.
	 */
	public boolean enabled = true;
	public boolean removeAtAnimEnd;
	public int tick;
	public int createdTime;
	/**
	 * -1 means the sprite never expires; any positive value is a screen.timeMs deadline checked in
	 * update.
	 */
	public int expireTime = -1;
	public boolean onScreen;
	public boolean looping;
	// Set by GameScreen on any solid contact during a move step, cleared before each step
	public boolean inContact;
	/**
	 * When container or slots is set, remove clears container[index] or slots[slot] so the owner's
	 * reference does not outlive the sprite.
	 */
	public int index;
	public Sprite[] container;
	public int slot = -1;
	public Sprite[] slots;

	// Per-kind sizes of the arrays allocated in initArrays()
	public static byte intCounts[];
	public static byte pathCounts[];
	public static byte boolCounts[];
	public static byte childCounts[];
	public static byte imageCounts[];

	/**
	 * Each of these arrays stays null when the kind's count in the matching table is zero.
	 */
	public int[] ints;
	public int[][] pathData;
	public boolean[] bools;
	public Sprite[] children;
	public Image images[];
	/**
	 * Sprites sharing geometry; computeOutline and computeDots take the arrays from the first twin
	 * whose bools[6] or bools[7] is set instead of rebuilding them.
	 */
	public Sprite[] twins;

	/**
	 * Indexed by the size level chosen in readPlatform, so larger platforms get the smaller speed,
	 * turn and drift values.
	 */
	public static final byte SPEED_BY_SIZE[] = {
		5, 3, 2, 1
	};
	public static final byte TURN_BY_SIZE[] = {
		7, 6, 5, 4
	};
	public static final int DRIFT_BY_SIZE[] = {
		256, 192, 128, 64
	};
	// Pairs of (letter class, end piece)
	public static byte LINK_IN[] = {
		0, 20, 1, 22, 2, 24, 3, 26
	};
	public static byte LINK_OUT[] = {
		0, 21, 1, 23, 2, 25, 3, 27
	};
	// Pixel offsets (dx, dy) of the strokes drawn by drawSegment; the last pair is the core line
	public static final byte SEG_OFFSETS[] = {
		0, 1, 0, -1, -1, 0, 1, 0, 0, 0
	};

	public int screenX;
	public int screenY;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Negated per-frame offsets from GameScreen.frameOffsets, set by updateOffsets and added to
	 * the draw position.
	 */
	public int offsetX;
	public int offsetY;
	public int animSpeed = 1;
	/**
	 * -1 means no image, in which case update skips the animation and draw skips drawImage.
	 */
	public int frame = -1;
	public int animState = -1;
	public int animFrame = -1;

	/**
	 * Reads screen.timeMs, so screen must be non-null; sprites made through this constructor alone
	 * have no position, velocity or kind arrays.
	 */
	public Sprite() {
		createdTime = screen.timeMs;
	}

	/**
	 * kind is assigned before initArrays because the array sizes are looked up by kind.
	 */
	public Sprite(int kind) {
		this();
		this.kind = kind;
		initArrays();
	}

	/**
	 * x and y are taken as they are, already in position units; the vectors are allocated before
	 * setPosition because setX writes into position.
	 */
	public Sprite(int kind, int x, int y) {
		this(kind);
		position = new IntPoint();
		velocity = new IntPoint();
		accel = new IntPoint();
		setPosition(x, y);
		lastPosition = new IntPoint();
	}

	public final void setX(int value) {
		position.x = value;
		// For example, with position.x 10000 and width 2000, left becomes 10000 - 1000 = 9000.
		screenX = Game.fixToInt(Game.scaledSize(position.x));
		left = position.x - (width >> 1);
	}

	public final void setY(int value) {
		position.y = value;
		screenY = Game.fixToInt(Game.scaledSize(position.y));
		top = position.y - (height >> 1);
	}

	public final void setPosition(int x, int y) {
		setX(x);
		setY(y);
	}

	public final void moveX(int delta) {
		setX(position.x + delta);
	}

	public final void moveY(int delta) {
		setY(position.y + delta);
	}

	/**
	 * The five count tables must be loaded before any kind-specific constructor runs, and kind
	 * must be a valid index into each of them.
	 */
	public final void initArrays() {
		if (intCounts[kind] > 0) {
			ints = new int[intCounts[kind]];
		}
		if (pathCounts[kind] > 0) {
			pathData = new int[pathCounts[kind]][];
		}
		if (boolCounts[kind] > 0) {
			bools = new boolean[boolCounts[kind]];
		}
		if (childCounts[kind] > 0) {
			children = new Sprite[childCounts[kind]];
		}
		if (imageCounts[kind] > 0) {
			images = new Image[imageCounts[kind]];
		}
	}

	/**
	 * x and y are shifted left by 8 into position units, while the player's width and height are
	 * set after setImage, so they overwrite the size it derived from the image.
	 */
	public static final Sprite createPlayer(int characterId, int x, int y) {
		Sprite sprite = new Sprite(1, x << 8, y << 8);
		sprite.ints[7] = characterId;
		sprite.setImage(GameScreen.characterImageSlots[characterId]);
		sprite.addFlag(8);
		sprite.addFlag(16);
		sprite.addFlag(1);
		sprite.shapeType = 1;
		sprite.width = sprite.height = Game.intToFix(34);
		// The child is built with createSimple, so it has no position of its own; draw passes the
		// player's coordinates as its offset, and update relies on children[0] being set without a
		// null check.
		Sprite child = createSimple(screen.playerSlots[Game.nameIndex]);
		// A speed of 0 keeps the child still until a contact makes update give it a speed.
		child.animSpeed = 0;
		sprite.children[0] = child;
		child.onScreen = true;
		return sprite;
	}

	/**
	 * Reads two count bytes, then that many (angle, length) short pairs for the upper chain and
	 * then for the lower chain, with lengths converted into position units; any exception,
	 * including running out of stream data, makes the method return null.
	 */
	public static final Sprite readPlatform(int kind, int x, int y, DataInputStream stream) {
		try {
			Sprite sprite = new Sprite(2, Game.intToFix(x), Game.intToFix(y));
			byte lenA = stream.readByte();
			byte lenB = stream.readByte();
			int pathA[] = new int[lenA << 1];
			int pathB[] = new int[lenB << 1];
			for (int i = 0; i < pathA.length; i += 2) {
				pathA[i] = stream.readShort();
				pathA[i + 1] = Game.intToFix(stream.readShort());
			}
			sprite.pathData[1] = pathA;
			for (int i = 0; i < pathB.length; i += 2) {
				pathB[i] = stream.readShort();
				pathB[i + 1] = Game.intToFix(stream.readShort());
			}
			sprite.pathData[2] = pathB;
			// True when the first upper and first lower angles point in opposite directions, for
			// example 90 and 270.
			sprite.bools[2] = pathA[0] == Game.normAngle(pathB[0] + 180);
			sprite.ints[16] = kind;
			sprite.addFlag(1);
			sprite.addFlag(4);
			sprite.shapeType = 2;
			sprite.enabled = false;
			// The order matters: computeOutline fills pathData[0] and the box in ints[0..3],
			// computeDotCounts reads pathData[0] to fill pathData[4], and computeDots needs both;
			// ints[19] is still 0 here, so the outline is built unrotated.
			sprite.computeOutline(true);
			sprite.computeDotCounts();
			sprite.computeDots();
			// The larger of the box's width (ints[1] - ints[0]) and height (ints[2] - ints[3]) in
			// whole pixels.
			int diff = Game.fixToInt(Math.max(sprite.ints[1] - sprite.ints[0], sprite.ints[2] - sprite.ints[3]));
			int level;
			// Bigger boxes fall into higher levels; for example a width of 120 pixels gives level
			// 2, so speed, turn and drift come from the third entry of each _BY_SIZE table.
			if (diff <= 70) {
				level = 0;
			} else if (diff < 100) {
				level = 1;
			} else if (diff < 140) {
				level = 2;
			} else {
				level = 3;
			}
			int speed = Game.intToFix(SPEED_BY_SIZE[level]);
			int turn = Game.intToFix(TURN_BY_SIZE[level]);
			int drift = Game.intToFix(DRIFT_BY_SIZE[level]);
			if (diff < 170) {
				sprite.bools[4] = true;
			}
			sprite.restitution = 90;
			sprite.ints[22] = speed;
			sprite.ints[23] = turn;
			sprite.ints[24] = drift;
			if (kind == 1) {
				sprite.ints[28] = 1;
			}
			return sprite;
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * pathA is converted in place, so the caller's array is changed; pathB is stored unchanged and
	 * read by draw as one flag per point, where nonzero means the point is skipped.
	 */
	public static final Sprite createPath(int pathA[], int pathB[], int targetKind) {
		Sprite sprite = new Sprite(8, 0, 0);
		for (int i = 0; i < pathA.length; i++) {
			pathA[i] = Game.intToFix(pathA[i]);
		}
		sprite.pathData[0] = pathA;
		sprite.pathData[1] = pathB;
		sprite.ints[16] = targetKind;
		sprite.enabled = false;
		// Kind 8 is not a platform, so only computeBox runs here, filling ints[0..7].
		sprite.computeOutline(true);
		return sprite;
	}

	/**
	 * Converts the caller's point array in place, then stores for each segment two offsets 3 units
	 * to either side of it, perpendicular to it, which draw uses to stroke two parallel lines.
	 */
	public static final Sprite createChainTrack(int path[]) {
		Sprite sprite = new Sprite(11, 0, 0);
		for (int i = 0; i < path.length; i++) {
			path[i] = Game.intToFix(path[i]);
		}
		sprite.pathData[0] = path;
		// Four offset values per segment fill only path.length * 2 - 4 entries; for a three-point
		// path (6 values) two segments use 8 of the 12 slots.
		int out[] = new int[path.length << 1];
		int oi = 0;
		int px = path[0];
		int py = path[1];
		for (int i = 2; i < path.length; i += 2) {
			int x = path[i];
			int y = path[i + 1];
			int angle = Game.angleDeg(px, py, x, y);
			int a = Game.normAngle(angle + 90);
			// The sine is negated here, the same conversion computeOutline uses when it turns an
			// angle into a y offset.
			int ox1 = Game.fixMulSmall(Game.intToFix(3), Game.cosDeg(a));
			int oy1 = Game.fixMulSmall(Game.intToFix(3), -Game.sinDeg(a));
			a = Game.normAngle(angle - 90);
			int ox2 = Game.fixMulSmall(Game.intToFix(3), Game.cosDeg(a));
			int oy2 = Game.fixMulSmall(Game.intToFix(3), -Game.sinDeg(a));
			out[oi++] = ox1;
			out[oi++] = oy1;
			out[oi++] = ox2;
			out[oi++] = oy2;
			px = x;
			py = y;
		}

		sprite.pathData[1] = out;
		sprite.enabled = false;
		sprite.computeOutline(true);
		return sprite;
	}

	/**
	 * Unlike createPath, the points are stored without conversion, so they must already be in
	 * position units.
	 */
	public static final Sprite createPolygon(int path[]) {
		Sprite sprite = new Sprite(10, 0, 0);
		sprite.pathData[0] = path;
		sprite.addFlag(1);
		sprite.addFlag(4);
		sprite.shapeType = 2;
		sprite.enabled = false;
		sprite.restitution = 128;
		sprite.computeOutline(true);
		return sprite;
	}

	/**
	 * Border outlines are stored unconverted like polygons; a player touching one ends the level
	 * through endLevelLose in onCollide.
	 */
	public static final Sprite createBorder(int path[]) {
		Sprite sprite = new Sprite(12, 0, 0);
		sprite.pathData[0] = path;
		sprite.addFlag(1);
		sprite.shapeType = 2;
		sprite.enabled = false;
		sprite.computeOutline(true);
		return sprite;
	}

	/**
	 * x and y are in position units; ints[0] is the particle type that update and draw switch on,
	 * and a negative frame leaves the particle imageless and disabled.
	 */
	public static final Sprite createParticle(int kind, int frame, int x, int y) {
		Sprite sprite = new Sprite(9, x, y);
		if (frame >= 0) {
			sprite.setImage(frame);
		} else {
			sprite.enabled = false;
		}
		sprite.removeAtAnimEnd = true;
		sprite.ints[0] = kind;
		sprite.onScreen = true;
		return sprite;
	}

	/**
	 * For platforms this turns the two polar chains into one point list relative to position;
	 * every other kind keeps the pathData[0] it was given, and only its box is refreshed.
	 */
	public final void computeOutline(boolean updateBox) {
		boolean foundTwin = false;
		if (twins != null) {
			for (int i = 0; i < twins.length; i++) {
				// Another twin's outline array is reused as is.
				if (twins[i].bools[6]) {
					pathData[0] = twins[i].pathData[0];
					foundTwin = true;
					break;
				}
			}

		}
		// When a twin has already built the outline, this sprite reuses that
		// array and skips the rebuild.
		if (!foundTwin && kind == 2) {
			// The rotation in ints[19] is added to every stored angle, and each point is the
			// previous one moved by its length along that angle, so the chain is cumulative from
			// the centre.
			int rot = Game.fixToInt(ints[19]);
			int pathHigh[] = pathData[1];
			int pathLow[] = pathData[2];
			// Layout: upper chain reversed, then a (0,0) pair for the centre, then lower chain
			// forward; with one pair in each chain the result is [upperX, upperY, 0, 0, lowerX,
			// lowerY].
			int out[] = new int[pathHigh.length + 2 + pathLow.length];
			// The upper outline is stored backwards in front of the lower one
			int oi = pathHigh.length - 1;
			int px = position.x;
			int py = position.y;
			for (int i = 0; i < pathHigh.length; i += 2) {
				int a = pathHigh[i];
				a = Game.normAngle(a + rot);
				int v = pathHigh[i + 1];
				int dx = Game.fixMul(v, Game.cosDeg(a));
				int dy = Game.fixMul(v, -Game.sinDeg(a));
				int nx = px + dx;
				int ny = py + dy;
				// y is written before x because the write index runs downwards, which leaves each
				// pair in x,y order.
				out[oi--] = ny - position.y;
				out[oi--] = nx - position.x;
				px = nx;
				py = ny;
			}

			// Skips the two slots left at zero, which stand for the centre.
			oi = pathHigh.length + 2;
			px = position.x;
			py = position.y;
			for (int i = 0; i < pathLow.length; i += 2) {
				int a = pathLow[i];
				a = Game.normAngle(a + rot);
				int v = pathLow[i + 1];
				int dx = Game.fixMul(v, Game.cosDeg(a));
				int dy = Game.fixMul(v, -Game.sinDeg(a));
				int nx = px + dx;
				int ny = py + dy;
				out[oi++] = nx - position.x;
				out[oi++] = ny - position.y;
				px = nx;
				py = ny;
			}

			pathData[0] = out;
		}
		if (updateBox) {
			computeBox();
		}
		if (kind == 2) {
			bools[3] = true;
		}
		// Marks this outline as ready so twins built afterwards copy it.
		if (twins != null) {
			bools[6] = true;
		}
	}

	/**
	 * Builds pathData[3], the list of dot positions along the outline: points spaced along each
	 * segment, each segment's start point except the centre, and one (0,0) pair for the centre,
	 * all scaled for the screen and ordered by y.
	 */
	public final void computeDots() {
		boolean foundTwin = false;
		if (twins != null) {
			for (int i = 0; i < twins.length; i++) {
				if (twins[i].bools[7]) {
					pathData[3] = twins[i].pathData[3];
					foundTwin = true;
					break;
				}
			}

		}
		if (!foundTwin) {
			int path[] = pathData[0];
			// Fixed room for 200 points; an outline needing more would overrun the buffer.
			int out[] = new int[400];
			int oi = 0;
			int padded = 0;
			// A path of only two points is padded with an origin point after each one; the segment
			// from the first origin to the second point is left out, the same way computeDotCounts
			// leaves it out.
			if (path.length == 4) {
				padded = 1;
				path = new int[] {
					path[0], path[1], 0, 0, path[2], path[3], 0, 0
				};
			}
			int si = 0;
			int px = path[0];
			int py = path[1];
			for (int i = 2; i < path.length; i += 2) {
				int x = path[i];
				int y = path[i + 1];
				if (!(padded != 0 && i == 4)) {
					int dx = x - px;
					int dy = y - py;
					// The number of steps for each segment comes from computeDotCounts, so
					// computeDotCounts must run before this method; readPlatform calls the two in that
					// order.
					int subs = pathData[4][si++];
					if (subs > 0) {
						int sdx = dx / subs;
						int sdy = dy / subs;
						int sx = px;
						int sy = py;
						for (int j = 0; j < subs; j++) {
							sx += sdx;
							sy += sdy;
							// A step that lands exactly on the centre is not stored, because the
							// centre gets its own single entry at the end.
							if (!(j == subs - 1 && x == 0 && y == 0)) {
								out[oi++] = Game.scaledSize(sx);
								out[oi++] = Game.scaledSize(sy);
							}
						}

					}
				}
				// The segment's start point is added unless it is the centre.
				if (px != 0 || py != 0) {
					out[oi++] = Game.scaledSize(px);
					out[oi++] = Game.scaledSize(py);
				}
				px = x;
				py = y;
			}

			// Leaves the zero pair at the end as the centre entry; draw recognises it by both
			// coordinates being 0 and draws the pivot image there.
			oi += 2;
			int end = oi;
			// Sort the points by descending y
			for (int i = 0; i < end - 2; i += 2) {
				for (int j = 0; j < (end - 2) - i; j += 2) {
					if (out[j + 3] > out[j + 1]) {
						int tx = out[j];
						int ty = out[j + 1];
						out[j] = out[j + 2];
						out[j + 1] = out[j + 3];
						out[j + 2] = tx;
						out[j + 3] = ty;
					}
				}

			}

			int result[] = new int[oi];
			System.arraycopy(out, 0, result, 0, result.length);
			pathData[3] = result;
		}
		if (twins != null) {
			bools[7] = true;
		}
	}

	/**
	 * Stores in pathData[4] one step count per segment of pathData[0], roughly one step per ten
	 * units of length rounded down; a segment shorter than that gets 0, and computeDots places no
	 * intermediate points on it.
	 */
	public final void computeDotCounts() {
		int path[] = pathData[0];
		int padded = 0;
		if (path.length == 4) {
			padded = 1;
			path = new int[] {
				path[0], path[1], 0, 0, path[2], path[3], 0, 0
			};
		}
		// One entry per segment; for a padded two-point path only two of the three entries are
		// filled, matching the two segments computeDots visits.
		int out[] = new int[(path.length >> 1) - 1];
		int oi = 0;
		int px = path[0];
		int py = path[1];
		for (int i = 2; i < path.length; i += 2) {
			int x = path[i];
			int y = path[i + 1];
			if (!(padded != 0 && i == 4)) {
				int dist = Game.distance(px, py, x, y);
				out[oi++] = Game.fixToInt(dist / 10);
			}
			px = x;
			py = y;
		}

		pathData[4] = out;
	}

	/**
	 * Fills ints[0..3] with the absolute extremes of pathData[0] (minX, maxX, maxY, minY, in that
	 * order) and ints[4..7] with a pixel box as x, width, y, height, which isOnScreen reads for
	 * outline kinds.
	 */
	public final void computeBox() {
		int path[] = pathData[0];
		// The first point sets all four extremes.
		int minX = -1;
		int maxX = -1;
		int minY = -1;
		int maxY = -1;
		// Example: position (1000, 1000) with points (-100, 0) and (100, 50) gives minX 900, maxX
		// 1100, minY 1000 and maxY 1050; an empty path leaves all four at -1.
		for (int i = 0; i < path.length; i += 2) {
			int x = position.x + path[i];
			int y = position.y + path[i + 1];
			if (i == 0 || x < minX) {
				minX = x;
			}
			if (i == 0 || x > maxX) {
				maxX = x;
			}
			if (i == 0 || y < minY) {
				minY = y;
			}
			if (i == 0 || y > maxY) {
				maxY = y;
			}
		}

		ints[0] = minX;
		ints[1] = maxX;
		ints[2] = maxY;
		ints[3] = minY;
		// The pixel box is grown on every side by half the height of the marker piece, so markers
		// drawn at the edge still count as visible in isOnScreen.
		int h = GameScreen.pivotImages[0].height >> 1;
		ints[4] = (Game.scaledSize(minX) >> 8) - h;
		ints[5] = (Game.scaledSize(maxX - minX) >> 8) + (h << 1);
		ints[6] = (Game.scaledSize(minY) >> 8) - h;
		ints[7] = (Game.scaledSize(maxY - minY) >> 8) + (h << 1);
	}

	/**
	 * Types 0 and 1 get frames 2 and 3 and the rewards given in onCollide; any other type has no
	 * image and no reward, but flag 2 still makes it takeable.
	 */
	public static final Sprite createPickup(int kind, int x, int y) {
		Sprite sprite = new Sprite(3, x << 8, y << 8);
		sprite.ints[0] = kind;
		switch (kind) {
			case 0:
				sprite.setImage(2);
				break;

			case 1:
				sprite.setImage(3);
				break;
		}
		sprite.addFlag(1);
		sprite.addFlag(2);
		sprite.shapeType = 1;
		return sprite;
	}

	public static final Sprite createBumper(int x, int y) {
		Sprite sprite = new Sprite(6, x << 8, y << 8);
		sprite.setImage(5);
		sprite.addFlag(1);
		sprite.addFlag(4);
		sprite.shapeType = 1;
		// ints[4] holds the time of the last hit, and -300 puts the start of the 300 ms shake
		// window in update already in the past at time 0.
		sprite.ints[4] = -300;
		return sprite;
	}

	/**
	 * Reads a count byte and that many letter bytes, builds the piece list (start joint, letters,
	 * joints between differing neighbours, end joint) into pathData[1], and renders the inner
	 * pieces into images[0]; a count of 0 makes ids[0] throw.
	 */
	public static final Sprite readLabel(int x, int y, DataInputStream stream) throws Exception {
		Sprite sprite = new Sprite(7, x << 8, y << 8);
		sprite.addFlag(1);
		sprite.addFlag(4);
		sprite.shapeType = 1;
		sprite.enabled = false;
		sprite.restitution = 64;
		byte count = stream.readByte();
		int ids[] = new int[count];
		for (int i = 0; i < count; i++) {
			byte raw = stream.readByte();
			ids[i] = Game.lookupByte(GameScreen.letterClasses, raw);
		}

		Vector vector = new Vector();
		int left = jointPiece(-1, ids[0]);
		vector.addElement(new Integer(left));
		vector.addElement(new Integer(ids[0]));
		// For ids 0, 0, 1 the inner pieces are 0, 0, 14, 1, since jointPiece(0, 0) is -1 and
		// jointPiece(0, 1) is 14.
		for (int i = 0; i < ids.length - 1; i++) {
			int middle = jointPiece(ids[i], ids[i + 1]);
			// Two letters of the same class need no joint, because jointPiece returns -1 for them.
			if (middle != -1) {
				vector.addElement(new Integer(middle));
			}
			vector.addElement(new Integer(ids[i + 1]));
		}

		int right = jointPiece(ids[ids.length - 1], -1);
		vector.addElement(new Integer(right));
		int size = vector.size();
		sprite.pathData[1] = new int[size];
		int width = 0;
		for (int i = 0; i < size; i++) {
			sprite.pathData[1][i] = ((Integer) vector.elementAt(i)).intValue();
			width += GameScreen.labelPieceImage(sprite.pathData[1][i]).width;
		}

		sprite.pixelWidth = width;
		// The world width follows from the summed piece widths; the label's height is left at
		// zero.
		sprite.width = Game.unscaledSize(Game.intToFix(sprite.pixelWidth));
		sprite.shapeType = 2;
		int term = GameScreen.labelEndImages[0].width;
		// The cached image holds only the inner pieces; its width assumes both end pieces are as
		// wide as labelEndImages[0], and draw adds the ends on each side.
		Image image = Image.createImage(sprite.pixelWidth - (term << 1), GameScreen.letterImages[0].height);
		Graphics g = image.getGraphics();
		int pieceX = 0;
		for (int i = 1; i < size - 1; i++) {
			PixelSprite piece = GameScreen.labelPieceImage(sprite.pathData[1][i]);
			piece.draw(g, pieceX, 0);
			pieceX += piece.width;
		}

		sprite.images[0] = image;
		// Two points, (-width/2, 0) and (width/2, 0), give computeBox a flat span across the
		// label.
		int box[] = new int[4];
		box[0] = -(sprite.width >> 1);
		box[2] = sprite.width >> 1;
		sprite.pathData[0] = box;
		sprite.computeBox();
		// The label with the most pieces so far is stored in the screen, so the longest label read
		// ends up in target.
		if (size > screen.longestLabelSize) {
			screen.longestLabelSize = size;
			screen.target = sprite;
		}
		return sprite;
	}

	// Joint piece between two letter classes; -1 stands for the start or end of the label
	public static final int jointPiece(int last, int next) {
		if (last == next) {
			return -1;
		}
		if (last == -1) {
			return Game.lookupByte(LINK_IN, next);
		}
		if (next == -1) {
			return Game.lookupByte(LINK_OUT, last);
		}
		if (last == 0) {
			if (next == 1) {
				return 14;
			}
			if (next == 2) {
				return 16;
			}
			if (next == 3) {
				return 18;
			}
		} else if (last == 1) {
			if (next == 2) {
				return 10;
			}
			if (next == 0) {
				return 15;
			}
		} else if (last == 2) {
			if (next == 0) {
				return 17;
			}
			if (next == 1) {
				return 11;
			}
			return 12;
		} else if (last == 3) {
			if (next == 0) {
				return 19;
			}
			return 13;
		}
		return -1;
	}

	/**
	 * Returns the fan body (kind 4) and its push zone (kind 5); align 8 faces positive x and any
	 * other value is handled as facing negative x, except that only 4 moves the push zone to the
	 * left.
	 */
	public static final Sprite[] createFan(int x, int y, int align) {
		Sprite main = new Sprite(4, Game.intToFix(x), Game.intToFix(y));
		main.setImage(7);
		main.ints[11] = align;
		if (align == 8) {
			main.setState(0);
			// ints[8..10] are the cell and pixel offsets of the extra tile 8 that draw paints next
			// to the body.
			main.ints[8] = Game.packTile(0);
			main.ints[9] = GameScreen.frameOffsets[16] - Game.tileWidth(8);
		} else {
			main.setState(1);
			main.ints[8] = Game.packTile(1);
			main.ints[9] = main.pixelWidth - GameScreen.frameOffsets[16];
		}
		main.ints[10] = -GameScreen.frameOffsets[17];
		main.addFlag(1);
		main.addFlag(4);
		main.shapeType = 1;
		// The view box in ints[4..7] is the body widened by two widths of tile 8 and centred on
		// the creation position, for example a 20-pixel body with a 10-pixel tile gives 40 pixels
		// starting 20 left of screenX; it is never recomputed.
		main.ints[5] = main.pixelWidth + (Game.tileWidth(8) << 1);
		main.ints[7] = main.pixelHeight;
		main.ints[4] = main.screenX - (main.ints[5] >> 1);
		main.ints[6] = main.screenY - (main.ints[7] >> 1);
		Sprite glow = new Sprite(5, Game.intToFix(x), Game.intToFix(y));
		glow.addFlag(1);
		glow.shapeType = 1;
		// A square zone moved half its width to the facing side; ints[0] is the amount onCollide
		// adds to the player's acceleration each contact, -256 for align 4 and 256 for align 8.
		glow.width = 240 << 6;
		glow.height = 240 << 6;
		if (align == 4) {
			glow.moveX(-glow.width >> 1);
			glow.ints[0] = -256;
		} else if (align == 8) {
			glow.moveX(glow.width >> 1);
			glow.ints[0] = 256;
		}
		glow.enabled = false;
		return (new Sprite[] {
			main, glow
		});
	}

	public final void addFlag(int flag) {
		flags |= flag;
	}

	/**
	 * With a mask of several bits this is true when any one of them is set.
	 */
	public final boolean hasFlag(int flag) {
		if ((flags & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets the animation to state 0 and replaces width and height with the image size converted
	 * to world units; left and top are not refreshed until the next position update.
	 */
	public final void setImage(int frame) {
		this.frame = frame;
		pixelWidth = Game.tileWidth(this.frame);
		pixelHeight = Game.tileHeight(this.frame);
		updateOffsets();
		setState(0);
		width = Game.unscaledSize(Game.intToFix(pixelWidth));
		height = Game.unscaledSize(Game.intToFix(pixelHeight));
	}

	public final void updateOffsets() {
		// frameOffsets holds an x,y pair per frame, so frame n reads entries 2n and 2n+1.
		offsetX = -GameScreen.frameOffsets[frame << 1];
		offsetY = -GameScreen.frameOffsets[(frame << 1) + 1];
	}

	/**
	 * Only the player (kind 1) reacts; it updates the sprite it touched and the screen's score,
	 * lives and level state.
	 */
	public final void onCollide(Sprite other) {
		switch (kind) {
			case 1:
				ints[0] = screen.timeMs;
				// A flag-4 contact sets bools[1], which update reads once to orient the child, and
				// ints[6] = 2, which update counts down before adding air ticks.
				if (other.hasFlag(4)) {
					bools[1] = true;
					if (other.kind == 2) {
						if (other.ints[16] == 1) {
							// ints[5] keeps the velocity relative to a moving platform; update
							// uses it for facing and animation speed.
							ints[5] = velocity.x - other.velocity.x;
							screen.recordVelocity = false;
						}
					}
					ints[6] = 2;
				}
				// Pickups are only taken outside state 6; canTake also refuses one that has
				// already been taken, because bools[0] is set before it is removed.
				if (!screen.isState(6) && other.canTake()) {
					if (other.ints[0] == 0) {
						screen.itemCounts[Game.nameIndex]++;
						screen.bonusesCollected++;
						screen.addScore(100);
					} else if (other.ints[0] == 1) {
						screen.itemCounts[Game.nameIndex] += 10;
						screen.bonusesCollected += 10;
						screen.addScore(1000);
					}
					other.bools[0] = true;
					other.remove();
					screen.spawnBurst(4, 3, other.position.x, other.position.y, 90, 120, 1280);
					// Every 100 items become one life; for example 95 items plus a 10-item pickup
					// gives 105, leaving 5 and one extra life, and starts the rising banner.
					if (screen.itemCounts[Game.nameIndex] >= 100) {
						screen.itemCounts[Game.nameIndex] -= 100;
						screen.lives[Game.nameIndex]++;
						screen.showOneUp = true;
						screen.bannerY = (screen.screenHeight >> 1) + Game.scaledSize(10);
						screen.bannerVelY = -Game.scaledSize(9);
						screen.bannerAccelY = 1;
					}
					// On a bonus level, taking the last bonus stops the player, turns gravity off
					// and completes the level; the return skips the rest.
					if (screen.bonusLevel && screen.bonusesCollected == screen.bonusesTotal) {
						reset();
						GameScreen.gravityEnabled = false;
						screen.completeLevel(0);
						return;
					}
				} else if (other.kind == 2) {
					if (other.ints[16] == 3) {
						if (screenX < other.screenX) {
							// Platforms of type 3 get a push of 640 in ints[17], with the sign set
							// by which side the player is on.
							other.ints[17] = 640;
						} else {
							other.ints[17] = -640;
						}
					}
					// Each platform adds to bounceCount once, on its first touch.
					if (!other.bools[1]) {
						other.bools[1] = true;
						screen.bounceCount++;
					}
				} else if (other.kind == 6) {
					// In state 0 a bumper enters state 1, records the hit time, and gets an
					// initial shake direction in ints[2] and ints[3] from where the player is
					// relative to its frame offsets.
					if (screen.isState(0)) {
						other.setState(1);
						other.ints[4] = screen.timeMs;
						int dx;
						if (screenX < other.screenX + other.offsetX) {
							dx = 1;
						} else if (screenX > other.screenX - other.offsetX) {
							dx = -1;
						} else {
							dx = 0;
						}
						int dy;
						if (screenY < other.screenY + other.offsetY) {
							dy = 1;
						} else if (screenY > other.screenY - other.offsetY) {
							dy = -1;
						} else {
							dy = 0;
						}
						other.ints[2] = dx;
						other.ints[3] = dy;
						GameCanvas.vibrate(150);
					}
				} else if (other.kind == 7) {
					if (screen.state == 0) {
						if (velocity.y <= 0) {
							screen.forceUpBounce = true;
							velocity.x = 0;
							velocity.y = -2048;
							// Find the label piece under the sprite
							int piece = -1;
							// localX is the player's pixel distance from the label's left edge;
							// piece widths are summed until they pass it, so a player past the end
							// leaves piece at -1.
							int localX = screenX - (other.screenX - (other.pixelWidth >> 1));
							int width = 0;
							for (int i = 0; i < other.pathData[1].length; i++) {
								width += GameScreen.labelPieceImage(other.pathData[1][i]).width;
								if (localX < width) {
									piece = other.pathData[1][i];
									break;
								}
							}

							screen.completeLevel(piece);
							return;
						}
					}
				} else if (other.kind == 5) {
					accel.x += other.ints[0];
				} else if (other.kind == 12) {
					screen.endLevelLose();
				}
				break;

			default:
				break;
		}
	}

	public final boolean canTake() {
		if (!hasFlag(2) || bools[0]) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Runs once per tick: shared animation and expiry handling, then kind-specific behaviour, then
	 * the tick counter; a particle that removes itself in case 9 returns before tick is
	 * incremented.
	 */
	public final void update() {
		if (frame >= 0 && enabled) {
			advanceAnimation();
			if (removeAtAnimEnd && Game.tileAnimType(frame, animState) == 2 && Game.isTileDone(animFrame)) {
				remove();
			}
		}
		if (expireTime > 0 && screen.timeMs >= expireTime) {
			remove();
		}
		switch (kind) {
			case 10:
			case 11:
			case 12:
			case 7:
			case 8:
				// Labels refresh onScreen only once children[0] is set.
				if (kind != 7 || children[0] != null) {
					onScreen = isOnScreen();
				}
				break;

			case 1:
				// ints[6] is the contact grace countdown; screen.airTicks only grows once it
				// reaches 0.
				if (ints[6] > 0) {
					ints[6]--;
				} else {
					screen.airTicks++;
				}
				// In state 3, each time tick passes ints[3] the animation slows by one step and
				// the wait shrinks by one tick; with ints[2] at 10 the next slowdown comes 9 ticks
				// later.
				if (screen.isState(3) && tick > ints[3]) {
					if (animSpeed > 1) {
						animSpeed--;
					}
					ints[2]--;
					ints[3] = tick + ints[2];
				}
				// Falling faster than 1536 switches states 0 and 1 to their variants 2 and 3, and
				// slower speeds switch back.
				if (velocity.y > 1536) {
					if (animState == 0) {
						setState(2);
					} else if (animState == 1) {
						setState(3);
					}
				} else if (animState == 2) {
					setState(0);
				} else if (animState == 3) {
					setState(1);
				}
				// Turns are allowed 500 ms after the last one; direct input counts only while
				// bools[0] is set and inputFlags is exactly 2 or 4, otherwise a relative velocity
				// beyond 64 either way decides.
				boolean turnReady = screen.timeMs >= ints[1] + 500;
				boolean inputLeft = bools[0] && screen.inputFlags == 2;
				boolean inputRight = bools[0] && screen.inputFlags == 4;
				boolean turnLeft = false;
				boolean turnRight = false;
				if (inputLeft || inputRight) {
					turnLeft = inputLeft;
					turnRight = inputRight;
				} else {
					turnLeft = ints[5] < -64;
					turnRight = ints[5] > 64;
				}
				if (turnReady && turnLeft) {
					if (animState == 0) {
						setState(1);
						ints[1] = screen.timeMs;
					} else if (animState == 2) {
						setState(3);
						ints[1] = screen.timeMs;
					}
				} else if (turnReady && turnRight) {
					if (animState == 1) {
						setState(0);
						ints[1] = screen.timeMs;
					} else if (animState == 3) {
						setState(2);
						ints[1] = screen.timeMs;
					}
				}
				if (animState > 1) {
					if (!screen.isState(3)) {
						animSpeed = 1;
					}
				} else {
					// Speed is six times the whole part of ints[5], capped at 40; a value of 3
					// gives 18, a nonzero value under one whole unit is raised to 6, and a zero
					// value sets the animation step to 1 unless that column is already showing.
					animSpeed = Math.min(40, Math.abs(Game.fixToInt(ints[5])) * 6);
					if (animSpeed < 6 && Math.abs(ints[5]) > 0) {
						animSpeed = 6;
					} else if (Math.abs(ints[5]) == 0 && Game.tileColumn(animFrame) != 1) {
						setAnimStep(1);
					}
				}
				Sprite fire = children[0];
				// After a contact the child's direction follows the sign of ints[5] and it runs at
				// twice the body's speed in states 0 and 1, and stops in the others.
				if (bools[1]) {
					if (ints[5] < 0 && Game.tileDirection(fire.animFrame) == 0) {
						fire.animFrame = Game.withTileDirection(fire.animFrame, 1);
					} else if (ints[5] > 0 && Game.tileDirection(fire.animFrame) == 1) {
						fire.animFrame = Game.withTileDirection(fire.animFrame, 0);
					}
					if (animState == 1 || animState == 0) {
						fire.animSpeed = animSpeed << 1;
					} else {
						fire.animSpeed = 0;
					}
					bools[1] = false;
				}
				if (!screen.isState(7)) {
					fire.update();
				}
				// In state 6, while the screen is in state 7 at step 3 or later or in state 8, a
				// particle with frame 4 or 11 is spawned each tick at a random x within half the
				// sprite's width.
				if (animState == 6) {
					if (screen.isStateAtLeast(7, 3) || screen.isState(8)) {
						int shot = Game.randomAbs(2) == 0 ? 4 : 11;
						int px = position.x + Game.intToFix(Game.randomSigned(pixelWidth >> 1));
						int py = (position.y - Game.intToFix(offsetY)) + Game.scaledSize(3840 + Game.randomAbs(12800));
						Sprite bullet = createParticle(0, shot, px, py);
						screen.addActor(bullet);
					}
				}
				break;

			case 2:
				// Outside mode 1, a pivot showing 2 falls back to 1 when bools[0] is set and to 0
				// otherwise.
				if (ints[29] != 1 && ints[32] == 2) {
					if (bools[0]) {
						ints[32] = 1;
					} else {
						ints[32] = 0;
					}
				}
				if (ints[29] == 1) {
					if (tick >= ints[33]) {
						ints[32]++;
						if (ints[32] > 2) {
							ints[32] = 1;
						}
						int every;
						// Mode 1 alternates ints[32] between 1 and 2, faster when ints[26] is
						// higher; a value of 300 switches it every 2 ticks.
						if (ints[26] >= 512) {
							every = 1;
						} else if (ints[26] >= 256) {
							every = 2;
						} else if (ints[26] >= 128) {
							every = 3;
						} else {
							every = 4;
						}
						ints[33] = tick + every;
					}
				}
				if (ints[16] == 1) {
					onScreen = isOnScreen();
				}
				break;

			case 4:
				// Fans emit only while onScreen, one type-2 particle every 3 or more ticks, offset
				// 15 scaled pixels to the facing side and moving 1280 per tick that way.
				if (onScreen) {
					if (screen.tickCount >= ints[12]) {
						int y = position.y + Game.randomSigned(7680);
						int x;
						if (ints[11] == 4) {
							x = position.x - Game.intToFix(Game.scaledSize(15));
						} else {
							x = position.x + Game.intToFix(Game.scaledSize(15));
						}
						Sprite bullet = createParticle(2, 9, x, y);
						if (ints[11] == 4) {
							bullet.setState(1);
							bullet.velocity.x = -1280;
						} else {
							bullet.setState(0);
							bullet.velocity.x = 1280;
						}
						screen.addActor(bullet);
						ints[12] = screen.tickCount + 3 + Game.randomAbs(3);
					}
				}
				break;

			case 6:
				// The offset in ints[0] and ints[1] moves toward the target in ints[2] and ints[3]
				// by at most 3 per tick; within 300 ms of a hit a reached target is replaced by a
				// random one, and afterwards it returns to 0.
				if (ints[0] < ints[2]) {
					ints[0] += Math.min(ints[2] - ints[0], 3);
				} else if (ints[0] > ints[2]) {
					ints[0] -= Math.min(ints[0] - ints[2], 3);
				} else {
					if (screen.timeMs < ints[4] + 300) {
						ints[2] = Game.randomSigned(3);
					} else if (ints[2] != 0) {
						ints[2] = 0;
					}
				}
				if (ints[1] < ints[3]) {
					ints[1] += Math.min(ints[3] - ints[1], 3);
				} else if (ints[1] > ints[3]) {
					ints[1] -= Math.min(ints[1] - ints[3], 3);
				} else {
					if (screen.timeMs < ints[4] + 300) {
						ints[3] = Game.randomSigned(3);
					} else if (ints[3] != 0) {
						ints[3] = 0;
					}
				}
				break;

			case 9:
				int type = ints[0];
				if (type == 1 || type == 4 || type == 3) {
					// These types are dropped once they leave the visible area
					if (position.y < screen.cameraPos.y - Game.intToFix(Game.unscaledSize((screen.screenHeight >> 1) - screen.cameraOffsetY))) {
						remove();
						return;
					}
					if (position.x < screen.cameraPos.x - Game.intToFix(3 * screen.screenWidth / 2) || position.x > screen.cameraPos.x + Game.intToFix(3 * screen.screenWidth / 2)) {
						remove();
						return;
					}
				}
				if (bools[0]) {
					if (accel.x < 0) {
						// ints[1] is the x value at which the sprite turns around; bools[1] flips
						// each time it does.
						if (position.x < ints[1]) {
							accel.x = -accel.x;
							bools[1] = !bools[1];
						}
					} else if (accel.x > 0) {
						if (position.x > ints[1]) {
							accel.x = -accel.x;
							bools[1] = !bools[1];
						}
					}
					if (type == 0) {
						if (!enabled && screen.timeMs - createdTime > 500) {
							enabled = true;
						}
					}
				}
				if (type == 4) {
					// Type 4 spawns a rising type-1 particle on ticks where randomAbs(100) is
					// below 4.
					if (Game.randomAbs(100) < 4) {
						Sprite bullet = createParticle(1, 19, position.x, position.y);
						bullet.velocity.y = -(256 + Game.randomAbs(256));
						screen.addActor(bullet);
					}
				}
				if (type == 3) {
					// ints[3] is the fill colour used by draw, so it shifts by ints[4] plus
					// ints[5] every tick.
					ints[3] += ints[4];
					ints[3] += ints[5];
				}
				break;
		}
		tick++;
	}

	public final void reset() {
		velocity.setXY(0, 0);
		accel.setXY(0, 0);
	}

	public final boolean isOnScreen() {
		if (kind == 1) {
			return true;
		}
		// These kinds have no single image, so their visibility uses the box in ints[4..7] from
		// computeBox, or from createFan for kind 4.
		if (kind == 8 || kind == 2 || kind == 7 || kind == 10 || kind == 11 || kind == 12 || kind == 4) {
			return screen.isInView(ints[4], ints[6], ints[5], ints[7]);
		}
		return screen.isInView(screenX + offsetX, screenY + offsetY, pixelWidth, pixelHeight);
	}

	/**
	 * The parameters shadow the offset fields; x and y add this sprite's frame offset to the
	 * camera offset passed in.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		int x = offsetX + this.offsetX;
		int y = offsetY + this.offsetY;
		switch (kind) {
			case 3:
				if (frame == 2) {
					// Pickups take shared animation frames from GameScreen, so all pickups of one
					// type animate in step.
					animFrame = GameScreen.bananaAnimFrame;
					break;
				}
				if (frame == 3) {
					animFrame = GameScreen.bunchAnimFrame;
				}
				break;

			case 4:
				// The extra fan tile is drawn before the body, with anchor 20, which in Graphics
				// constants is TOP|LEFT.
				drawTile(g, 8, ints[8], screenX + ints[9] + x, screenY + ints[10] + y);
				break;

			case 6:
				x += ints[0];
				y += ints[1];
				break;
		}
		if (frame >= 0) {
			drawImage(g, x, y);
		}
		switch (kind) {
			case 1:
				Sprite fire = children[0];
				// The child has no position of its own, so the player's pixel position is passed
				// as its offset.
				fire.draw(g, screenX + offsetX, screenY + offsetY);
				break;

			case 2:
				int dot = ints[16];
				// Dot images are chosen by platform type, plus 4 while bools[0] is set; the centre
				// entry gets the pivot image picked by ints[32].
				if (bools[0]) {
					dot += 4;
				}
				for (int i = 0; i < pathData[3].length; i += 2) {
					int hx = Game.fixToInt(pathData[3][i]);
					int hy = Game.fixToInt(pathData[3][i + 1]);
					int rx = screenX + hx + offsetX;
					int ry = screenY + hy + offsetY;
					if (hx == 0 && hy == 0) {
						GameScreen.pivotImages[ints[32]].drawAligned(g, screenX + offsetX, screenY + 1 + GameScreen.drawOffsets[0] + offsetY, 3);
					} else {
						GameScreen.dotImages[dot].drawAligned(g, rx, ry + GameScreen.drawOffsets[0], 3);
					}
				}

				break;

			case 7:
				int parts[] = pathData[1];
				int top = -(GameScreen.letterImages[0].height >> 1) + GameScreen.drawOffsets[0];
				int cx = screenX - (pixelWidth >> 1);
				PixelSprite piece = GameScreen.labelPieceImage(parts[0]);
				piece.draw(g, cx + offsetX, screenY + top + offsetY);
				cx += GameScreen.labelEndImages[0].width;
				// Left end, cached middle with anchor 20 (TOP|LEFT), then the right end aligned
				// with anchor 24, which in Graphics constants is TOP|RIGHT, at the label's right
				// edge.
				g.drawImage(images[0], cx + offsetX, screenY + top + offsetY, 20);
				cx = screenX + (pixelWidth >> 1);
				piece = GameScreen.labelPieceImage(parts[parts.length - 1]);
				piece.drawAligned(g, cx + offsetX, screenY + top + offsetY, 24);
				break;

			case 8:
				boolean closed = bools[0];
				for (int i = 0; i < pathData[0].length - 2; i += 2) {
					int ax = Game.fixToInt(Game.scaledSize(pathData[0][i]));
					int ay = Game.fixToInt(Game.scaledSize(pathData[0][i + 1]));
					int bx;
					int by;
					// A nonzero flag on the next point bypasses it; with points P0 to P3 and P2
					// flagged, this draws P0 to P1 and then P1 to P3, and a bypass past the end
					// joins back to P0 and drops the closing segment.
					if (pathData[1][(i >> 1) + 1] == 0) {
						bx = Game.fixToInt(Game.scaledSize(pathData[0][i + 2]));
						by = Game.fixToInt(Game.scaledSize(pathData[0][i + 3]));
					} else {
						i += 2;
						if (i >= pathData[0].length - 2) {
							bx = Game.fixToInt(Game.scaledSize(pathData[0][0]));
							by = Game.fixToInt(Game.scaledSize(pathData[0][1]));
							closed = false;
						} else {
							bx = Game.fixToInt(Game.scaledSize(pathData[0][i + 2]));
							by = Game.fixToInt(Game.scaledSize(pathData[0][i + 3]));
						}
					}
					drawSegment(g, ax + offsetX, ay + offsetY, bx + offsetX, by + offsetY, 0x9090A5, 0x474764);
				}

				if (closed) {
					drawSegment(g, Game.fixToInt(Game.scaledSize(pathData[0][0])) + offsetX, Game.fixToInt(Game.scaledSize(pathData[0][1])) + offsetY, Game.fixToInt(Game.scaledSize(pathData[0][pathData[0].length - 2])) + offsetX, Game.fixToInt(Game.scaledSize(pathData[0][pathData[0].length - 1])) + offsetY, 0x9090A5, 0x474764);
				}
				for (int i = 0; i < pathData[0].length - 1; i += 2) {
					int px = Game.fixToInt(Game.scaledSize(pathData[0][i]));
					int py = Game.fixToInt(Game.scaledSize(pathData[0][i + 1]));
					if (pathData[1][i >> 1] == 0) {
						GameScreen.nodeImage.drawAligned(g, px + offsetX, py + offsetY, 3);
					}
					// An extra node is drawn at the last point when it shares neither x nor y with
					// the first.
					if (i == pathData[0].length - 4 && !(pathData[0][0] == pathData[0][i + 2] || pathData[0][1] == pathData[0][i + 3])) {
						int tx = Game.fixToInt(Game.scaledSize(pathData[0][i + 2]));
						int ty = Game.fixToInt(Game.scaledSize(pathData[0][i + 3]));
						GameScreen.nodeImage.drawAligned(g, tx + offsetX, ty + offsetY, 3);
					}
				}

				break;

			case 9:
				if (ints[0] == 3) {
					int size = ints[2];
					g.setColor(ints[3]);
					g.fillRect(screenX - (size >> 1) + offsetX, screenY - (size >> 1) + offsetY, size, size);
				}
				break;

			case 10:
				int outer[] = pathData[0];
				int px = outer[0];
				int py = outer[1];
				// An open polyline through the outline points; no segment joins the last point
				// back to the first.
				for (int i = 2; i < outer.length; i += 2) {
					int x2 = outer[i];
					int y2 = outer[i + 1];
					drawSegment(g, Game.fixToInt(Game.scaledSize(px)) + offsetX, Game.fixToInt(Game.scaledSize(py)) + offsetY, Game.fixToInt(Game.scaledSize(x2)) + offsetX, Game.fixToInt(Game.scaledSize(y2)) + offsetY, 0x6E8888, 0x506464);
					px = x2;
					py = y2;
				}

				break;

			case 11:
				g.setColor(0);
				int path[] = pathData[0];
				int spread[] = pathData[1];
				int oi = 0;
				int px2 = path[0];
				int py2 = path[1];
				// Each segment reads its four offsets in the order createChainTrack wrote them.
				for (int i = 2; i < path.length; i += 2) {
					int x2 = path[i];
					int y2 = path[i + 1];
					int ox1 = spread[oi++];
					int oy1 = spread[oi++];
					int ox2 = spread[oi++];
					int oy2 = spread[oi++];
					g.drawLine(Game.fixToInt(Game.scaledSize(px2 + ox1)) + offsetX, Game.fixToInt(Game.scaledSize(py2 + oy1)) + offsetY, Game.fixToInt(Game.scaledSize(x2 + ox1)) + offsetX, Game.fixToInt(Game.scaledSize(y2 + oy1)) + offsetY);
					g.drawLine(Game.fixToInt(Game.scaledSize(px2 + ox2)) + offsetX, Game.fixToInt(Game.scaledSize(py2 + oy2)) + offsetY, Game.fixToInt(Game.scaledSize(x2 + ox2)) + offsetX, Game.fixToInt(Game.scaledSize(y2 + oy2)) + offsetY);
					px2 = x2;
					py2 = y2;
				}

				break;
		}
	}

	/**
	 * Draws the line four times shifted one pixel up, down, left and right in colorB, then once
	 * unshifted in colorA on top.
	 */
	public static final void drawSegment(Graphics g, int ax, int ay, int bx, int by, int colorA, int colorB) {
		for (int i = 0; i < SEG_OFFSETS.length; i += 2) {
			if (i == SEG_OFFSETS.length - 2) {
				g.setColor(colorA);
			} else {
				g.setColor(colorB);
			}
			g.drawLine(ax + SEG_OFFSETS[i], ay + SEG_OFFSETS[i + 1], bx + SEG_OFFSETS[i], by + SEG_OFFSETS[i + 1]);
		}

	}

	/**
	 * Back-references in the container and the slot array are cleared before the screen drops the
	 * sprite.
	 */
	public final void remove() {
		if (container != null) {
			container[index] = null;
		}
		if (slot != -1) {
			slots[slot] = null;
		}
		screen.removeActor(this);
	}

	/**
	 * The sprite keeps kind 0 and has no position or kind arrays; it is only moved through the
	 * offsets passed to draw.
	 */
	public static final Sprite createSimple(int frame) {
		Sprite sprite = new Sprite();
		sprite.setImage(frame);
		return sprite;
	}

	public final void setState(int state) {
		animState = state;
		// Switching state packs the new state into animFrame, which restarts the animation in that
		// state.
		animFrame = Game.packTile(state);
	}

	public final void setAnimStep(int step) {
		animFrame = Game.setTileFrame(frame, animFrame, step);
	}

	public final void advanceAnimation() {
		if (frame >= 0) {
			animFrame = Game.advanceTile(frame, animFrame, animSpeed);
		}
	}

	public final void drawImage(Graphics g, int offsetX, int offsetY) {
		if (frame >= 0) {
			Game.drawTile(g, frame, animFrame, screenX + offsetX, screenY + offsetY);
		}
	}

	/**
	 * Anchor 20 is TOP|LEFT in Graphics constants.
	 */
	public static final void drawTile(Graphics g, int tileId, int cell, int x, int y) {
		drawTileAligned(g, tileId, cell, x, y, 20);
	}

	public static final void drawTileAligned(Graphics g, int tileId, int cell, int x, int y, int anchor) {
		Game.drawTileAnchored(g, tileId, cell, x, y, anchor);
	}
}
