#!/usr/bin/env python3
"""Writes the placeholder data files the game loads into src/main/resources/:

  1.pak             113 entries: images, level records, game-data table, fonts, tile sets, MIDI
  lang.dat          the string table: int count, then 178 DataOutputStream.writeUTF strings
  splash_title.png  128x128 title backdrop
  brand0.png        one intro logo (optional for the game)

Art is flat colour boxes of the sizes the code cuts them into. Layouts follow
shared/maps/resources.md, checked against GameScreen/Sprite/Game. Standard library only.

Run from anywhere:  python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---------------------------------------------------------------- PNG
def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def encode_png(w, h, colour_type, raw, palette=b""):
    """PNG file of w x h with 8-bit samples of the colour type, from filtered rows raw."""
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, colour_type, 0, 0, 0))
            + palette + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def png(w, h, *colours):
    """RGB PNG of w x h; the width is split into len(colours) equal flat-colour columns."""
    row = bytearray(b"\0")
    for x in range(w):
        row += colours[min(x * len(colours) // w, len(colours) - 1)].to_bytes(3, "big")
    return encode_png(w, h, 2, bytes(row) * h)


def underscore_png(w, h):
    """RGBA PNG of w x h, transparent but for its white bottom row: the "_" glyph of font 0."""
    return encode_png(w, h, 6, (b"\0" + b"\0" * 4 * w) * (h - 1) + b"\0" + b"\xff" * 4 * w)


def plte(*colours):
    return chunk(b"PLTE", b"".join(c.to_bytes(3, "big") for c in colours))


def indexed_png(w, h, palette):
    """Colour type 3 (8-bit indexed) PNG, every pixel index 0; the palette swap needs its PLTE."""
    return encode_png(w, h, 3, (b"\0" + b"\0" * w) * h, palette)


# ---------------------------------------------------------------- tile sets (entries 79-98)
# slot: (entry, width, height, colour, animation type). Type 2 (hold) makes the short-lived
# particles (sparks 4/11, fan wind 9, bubbles 19) disappear at the end; the rest loop (type 1).
SLOTS = {
    0: (81, 16, 16, 0x60C0FF, 1), 15: (84, 16, 16, 0xFF90C0, 1),   # balls of characters 0..3
    14: (83, 16, 16, 0x90FF90, 1), 16: (82, 16, 16, 0xC0A0FF, 1),
    1: (79, 24, 10, 0x8B4513, 1), 6: (96, 24, 10, 0xC04080, 1),    # bodies of characters 0..3
    12: (95, 24, 10, 0x606060, 1), 13: (80, 24, 10, 0xE0A060, 1),
    2: (86, 8, 8, 0xFFE000, 1), 3: (85, 12, 12, 0xFF9000, 1),      # banana, bunch
    4: (97, 4, 4, 0xFFFFFF, 2), 11: (98, 4, 4, 0xFFFF80, 2),       # sparks
    5: (89, 16, 16, 0xE02020, 1),                                  # bumper
    7: (90, 12, 16, 0x808080, 1), 8: (92, 4, 16, 0x404040, 1),     # fan body, fan side frame
    9: (91, 4, 4, 0xC0E0FF, 2),                                    # fan wind
    10: (87, 4, 4, 0xF0F0F0, 1), 17: (93, 8, 8, 0x202020, 1),      # theme-1 ambience
    18: (94, 8, 8, 0x402020, 1), 19: (88, 4, 4, 0xA0D0FF, 2),
}


def tileset(w, h, colour, anim_type):
    image = png(w, h, colour)
    head = struct.pack(">bbbbhhh", 0, 0, 8 | 2, 1, w, h, 0)      # flags: atlas + animations, 1 frame
    anims = bytes([7]) + bytes([2, anim_type, 5, 0, 0, 5, 0, 0]) * 7   # 7 anims x 2 steps
    return head + struct.pack(">i", len(image)) + image + anims


# ---------------------------------------------------------------- level records (entries 18-65)
def sh(*v):
    return struct.pack(">%dh" % len(v), *v)


def outline(a, b):
    """readSprite stream: upper and lower outline as (angle degrees, length units) pairs."""
    return bytes([len(a), len(b)]) + b"".join(sh(*p) for p in a + b)


BAR = lambda half: outline([(180, half)], [(0, half)])            # flat bar through its pivot
POST = lambda half: outline([(90, half)], [(270, half)])          # vertical bar


def platform(t, x, y, stream):            # types 0 (tilting), 1 (discarded), 2 (spinner)
    return bytes([t]) + sh(x, y) + stream


def label_stream(letters):                # letter classes 0..3 (raw codes map 1:1)
    return bytes([len(letters)] + letters)


def target(x, y, letters):
    return bytes([7]) + sh(x, y) + label_stream(letters)


def at(t, x, y):                          # 4 banana, 5 bunch, 6 bumper, 8/9 fans, 11 start
    return bytes([t]) + sh(x, y)


def points(t, pts):                       # 10 scenery, 12 camera path, 15 deadly border
    return bytes([t, len(pts)]) + b"".join(sh(*p) for p in pts)


def path(looping, speed, nodes):
    """Type 3. nodes: (x, y, rider) with rider None, ('label', letters) or ('sprite', stream)."""
    out = bytes([3, looping]) + struct.pack(">i", speed) + bytes([len(nodes)])
    for x, y, rider in nodes:
        out += sh(x, y) + bytes([0, rider is not None])
        if rider:
            kind, data = rider
            out += (bytes([7]) + sh(0, 0) + label_stream(data) if kind == "label"
                    else bytes([0]) + sh(0, 0) + data)
    return out


def arms(pivots):                         # type 13: chain of rotating arms
    return bytes([13, len(pivots)]) + b"".join(sh(x, y) + bytes([0]) + sh(0, 0) + s
                                               for x, y, s in pivots)


def level(theme, seconds, bonus, objects, w=512, h=512):
    return bytes([theme, seconds, bonus]) + sh(w, h, len(objects)) + b"".join(objects)


BIG, MID, SMALL = [1, 1, 2, 2, 3, 3, 2, 2, 1, 1], [1, 2, 3, 2, 1], [2, 3, 2]

# id: (name, record). Each numbered level: the ball drops onto a tilting (level 2: moving) platform;
# holding the key toward the target rolls it past every object of the level (pick-ups, bumpers, fan
# streams, arms, spinners, moving platforms) onto the target (tried in the emulator; LevelWayTest).
LEVELS = {
    0: ("First Roll", level(0, 60, 0, [          # wide flat platform, big target to its right
        at(11, 80, 40), platform(0, 160, 200, BAR(130)), target(370, 420, BIG),
        at(4, 168, 182), at(4, 226, 223), points(10, [(10, 500), (60, 470), (110, 500)]),
        points(12, [(370, 420), (98, 64)])])),
    1: ("Bumper Hop", level(1, 60, 0, [
        at(11, 380, 40), platform(0, 360, 200, BAR(120)), target(150, 420, MID),
        at(5, 300, 209), at(6, 212, 315),
        points(12, [(150, 420), (398, 64)])])),
    2: ("Moving Floor", level(2, 60, 0, [        # the ball drops onto a moving platform over a deadly gap
        at(11, 60, 40), path(0, 512, [(60, 160, ("sprite", BAR(50))), (160, 160, None)]),
        at(8, 124, 207), platform(0, 250, 260, BAR(80)), target(440, 380, MID),
        points(15, [(10, 490), (250, 490)]), points(12, [(440, 380), (78, 64)])])),
    3: ("Spin and Fan", level(3, 50, 0, [
        at(11, 80, 40), platform(0, 160, 200, BAR(100)), target(390, 440, MID),
        platform(2, 320, 371, POST(40)), at(8, 47, 92), at(4, 146, 137), at(4, 196, 204),
        points(12, [(390, 440), (98, 64)])])),
    4: ("Arm and Rider", level(0, 50, 0, [
        at(11, 380, 40), platform(0, 360, 200, BAR(100)), target(140, 440, MID),
        arms([(220, 340, BAR(30)), (290, 340, BAR(30))]),
        path(1, 256, [(300, 330, ("label", [2])), (440, 330, None)]),
        points(15, [(250, 500), (500, 500)]), points(12, [(140, 440), (398, 64)])])),
    5: ("Arm Chain", level(1, 45, 0, [
        at(11, 80, 40), platform(0, 150, 200, BAR(80)), target(415, 420, SMALL),
        arms([(170, 330, BAR(25)), (230, 330, BAR(25)), (290, 330, BAR(25))]),
        at(6, 359, 357), at(5, 170, 160), points(10, [(500, 250), (500, 480)]),
        points(12, [(415, 420), (98, 64)])])),
    6: ("All Together", level(2, 45, 0, [
        at(11, 282, 40), platform(0, 360, 200, BAR(90)), target(95, 420, SMALL),
        path(0, 512, [(250, 470, ("label", [3])), (250, 190, ("sprite", BAR(30)))]),
        platform(2, 139, 256, POST(30)), at(8, 249, 92), at(9, 202, 292),
        points(15, [(280, 500), (420, 500), (420, 470)]), at(4, 296, 216),
        points(12, [(95, 420), (300, 64)])])),
    7: ("Bonus Bananas", level(3, 30, 1, [       # bonus: no target; a V-shaped bowl, bananas on its sides
        at(11, 238, 40), platform(0, 256, 260, outline([(160, 160)], [(20, 160)])),
        at(4, 212, 223), at(4, 292, 223), at(4, 172, 209), at(4, 332, 209), at(4, 150, 202),
        at(4, 364, 202), at(5, 186, 212), points(12, [(256, 260), (256, 64)])])),
}
VALUES = [[0, 1, 2], [3, 4], [5, 6]]           # numbered levels per difficulty, menu order
SEQUENCES = [[0, 1, 7, 2], [3, 4], [5, 6]]     # play order; the bonus is not after the last level


def byte_array(values):
    return bytes([len(values)]) + bytes(v & 255 for v in values)


def game_table():
    offsets = [0] * 40                          # per image slot: half the tile, so sprites centre
    for slot, (_, w, h, _, _) in SLOTS.items():
        offsets[2 * slot], offsets[2 * slot + 1] = w // 2, h // 2
    letters = [0, 0, 1, 1, 2, 2, 3, 3]          # raw letter code -> class (also drawOffsets[0]=0)
    return (byte_array([40] * 13) * 5 + byte_array(letters) + byte_array(offsets)
            + byte_array(letters) + b"".join(map(byte_array, VALUES + SEQUENCES)))


# ---------------------------------------------------------------- fonts, MIDI
def font(space, base, descent, glyphs=""):
    """Letters have no glyph: they use the boxed system-font fallback, space >> 1 wide. The glyphs
    given are cut side by side from the atlas, space >> 1 wide each."""
    n, w = len(glyphs), space >> 1
    return (struct.pack(">bbbbhH", 1, space, base, descent, n, n) + glyphs.encode("ascii")
            + bytes([w] * n) + sh(*[v for i in range(n) for v in (i * w, 0)]))


def midi(notes):
    events = b""
    for n in notes:
        events += bytes([0, 0x90, n, 0x50, 0x60, 0x80, n, 0])   # quarter note at 96 ticks
    events += b"\0\xff\x2f\0"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(events)) + events)


# ---------------------------------------------------------------- the pack
def pack_entries():
    e = [b""] * 113
    e[0] = plte(0xFFFFFF, 0xFFFFFF)                       # flash palette spliced into entry 110
    e[1] = png(32, 8, 0x00C000)                           # free-look / start arrows (4)
    e[2] = png(128, 128, 0x87CEEB)                        # theme 0 band (covers the whole view)
    e[3] = png(32, 32, 0xF0F0FF)                          # theme 0 scatter layers
    e[4] = png(32, 32, 0xD0E8FF)
    e[5] = png(128, 128, 0x602020)                        # theme 2 band
    e[6] = png(32, 8, 0xFFD080)                           # HUD character icons (4)
    e[7] = png(400, 16, 0x4080FF)                         # menu wheel icons (25)
    e[8] = png(128, 16, 0xFFC040)                         # wheel balls (8)
    e[9] = png(32, 8, 0x8B4513)                           # faces on the balls (4)
    e[10] = png(128, 128, 0x203060)                       # theme 1 band
    e[11] = png(64, 32, 0xFF6000)                         # title logo
    e[12] = png(64, 8, 0xB03030)                          # label end pieces (8)
    e[13] = png(32, 8, 0x909090, 0x40B040, 0xE0D020, 0xE04040)   # label letters, class 0..3
    e[14] = png(80, 8, 0x4060C0)                          # label joints (10)
    e[15] = png(56, 24, 0x303030)                         # HUD backdrop: leaves room for 6-digit scores
    e[16] = png(88, 8, 0xE0E0E0)                          # soft-key icons (11)
    e[17] = png(4, 4, 0xFFFFFF)                           # path node marker
    for lid, (_, record) in LEVELS.items():
        e[18 + lid] = record                              # unused level ids stay empty
    e[66] = game_table()
    e[67], e[69] = font(18, 12, 2), font(12, 10, 2, "_")   # font 1 (large), font 0 (6 px letters)
    e[68], e[70] = png(8, 8, 0xFFFFFF), underscore_png(6, 10)   # glyph atlases; "_" is the name cursor
    for i in range(8):                                    # 0 menus, 1-4 themes, 5/6 jingles, 7 hurry
        e[71 + i] = midi([60 + i, 64 + i, 67 + i, 72 + i])
    for slot, (entry, w, h, colour, kind) in SLOTS.items():
        e[entry] = tileset(w, h, colour, kind)
    for i in range(7):                                    # outline dots: 0-3 idle, 4-6 active
        e[99 + i] = png(4, 4, 0xC0C0C0 if i < 4 else 0xFFFF00)
    e[106], e[107], e[108] = png(4, 4, 0xFFFFFF), png(4, 4, 0xFFFF00), png(4, 4, 0xFF8000)
    e[109] = png(64, 8, 0x505050)                         # HUD boxes (4)
    e[110] = indexed_png(16, 8, plte(0xFF4000, 0xFF4000))  # target pointer (2), indexed
    e[111] = png(50, 7, 0xFFFFFF)                         # HUD digits 0-9 (only used if text 0 != "1")
    e[112] = png(80, 12, 0xFFFFFF)
    return e


def write_pack(entries):
    offset = 2 + 12 * len(entries)
    head = struct.pack(">h", len(entries))
    for data in entries:
        head += struct.pack(">iii", 0, offset, len(data))
        offset += len(data)
    blob = head + b"".join(entries)
    # Early reads skip forward once inside an 8 KB buffer: keep entries 0..70 below byte 8192.
    assert len(head) + sum(map(len, entries[:71])) < 8192
    return blob


# ---------------------------------------------------------------- strings
STRINGS = {
    # 0 picks the font path. "1": fonts 67-70, whose glyph lists (only font 0's "_") make every letter
    # fall back to a system-font letter on a white box, so HUD numbers stay readable. "0" would draw
    # HUD numbers with the flat digit sheets 111/112, and the race HUD's "m:ss" throws there.
    0: "1",
    1: "Ball Game", 2: "Quit to menu", 3: "Play", 4: "Records", 5: "Options", 6: "Help",
    7: "About", 8: "Exit", 9: "Single game", 10: "Practice", 11: "Party game", 12: "Race",
    13: "Select level", 14: "Character", 15: "Difficulty", 16: "Continue", 17: "Players",
    18: "Music: on", 19: "Music: off", 20: "Vibration: on", 21: "Vibration: off",
    22: "Reset data", 24: "Easy", 25: "Normal", 26: "Hard",
    28: "Controls", 29: "Tilt left: %U\nTilt right: %U\nMenu: %U",
    30: "Goal", 31: "Tilt the platforms to roll the ball onto the target before time runs out.",
    32: "Scoring", 33: "Bananas give points. The middle of the target gives the biggest bonus.",
    34: "Tips", 35: "%U\nVersion %U",
    37: "Moving platforms carry the ball along their path.",
    38: "Arms in a chain all turn together.", 39: "Spinners turn when the ball hits them.",
    40: "Fans blow the ball sideways.", 41: "Bumpers knock the ball away.",
    42: "Enable sound?", 43: "Yes", 44: "No", 45: "Quit to menu?", 46: "Exit game?",
    47: "Retry?", 48: "Resume game?", 49: "All records and progress will be deleted.",
    50: "Really reset?", 54: "Player", 55: "New record!", 56: "Enter your name",
    58: "Sending score...", 59: "Sending failed.", 60: "No connection.",
    63: "High scores (top 10)", 64: "Level scores (per level)", 65: "Race times (per level)",
    66: "Best scores (top 10)",
    67: "ABC", 68: "DEF", 69: "GHI", 70: "JKL", 71: "MNO", 72: "PQRS", 73: "TUV", 74: "WXYZ",
    75: "Loading...", 76: "Press any key", 79: "Data reset.", 83: "Left", 84: "Right",
    85: "Next level unlocked!", 87: "Right soft key", 88: "Left soft key",
    89: "Bonus stage! Collect every banana.", 90: "Fell out!", 91: "Hurry up!", 92: "Time up!",
    93: "Start", 94: "Ready?", 95: "GO!!", 96: "Goal!", 97: "Bonus over", 98: "Game over",
    99: "complete!", 100: "Results", 101: "Rank", 102: "Lives bonus", 103: "Score",
    104: "Total", 105: "Landing bonus", 106: "Time", 107: "Time left", 109: "Time bonus",
    110: "Bananas", 111: "Bounces", 112: "Distance", 113: "%U m", 114: "Speed",
    115: "%U km/h", 116: "Air time", 117: "Race results", 118: "Demo", 119: "Play demo",
    121: "Full game", 122: "Get the full game at %U", 123: "Get the full game from your provider.",
    124: "Open the link?", 174: "Buy the full game at %U",
    175: "Buy the full game to play every level.", 176: "Open the link?", 177: "Buy full game",
}


def lang():
    names = {126 + i: "Level %d" % (i + 1) for i in range(48)}
    names.update({126 + lid: name for lid, (name, _) in LEVELS.items()})
    table = [STRINGS.get(i) or names.get(i) or "Unused" for i in range(178)]
    out = struct.pack(">i", len(table))
    for s in table:
        data = s.encode("ascii")                          # ASCII: modified UTF-8 is the same
        out += struct.pack(">H", len(data)) + data
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"1.pak": write_pack(pack_entries()), "lang.dat": lang(),
             "splash_title.png": png(128, 128, 0x2060C0), "brand0.png": png(96, 48, 0x40A040)}
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("wrote %-17s %6d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
