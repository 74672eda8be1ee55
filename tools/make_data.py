#!/usr/bin/env python3
"""Write the game's data files into src/main/resources/.

Run from the repository root:

    python3 tools/make_data.py

It uses the Python 3 standard library only and writes the same bytes on every
run. All pictures are plain placeholder PNGs, all sounds are short beeps and
all texts are invented, generic fantasy texts.

Files written (paths inside the jar):

* /TEXT.bin       archive, entry 0 = every text line (CR LF), ids 0..311
* /ANIMATIONS.bin archive, entry 0 = frame sets, entries 1..3 = frame rects
* /SPRITE.bin     archive, one sprite sheet (PNG) per frame set
* /ICON.bin       archive, one world map picture per room (level * 2 + room)
* /LEVEL.bin      archive, two levels of two rooms each, with level scripts
* /PERSOBJS.bin   archive, the objects placed in each level
* /OBJECT.bin     archive, object templates (type id = 256 + entry)
* /PREFABS.bin    archive, entry 0 = a 16x16 cell sheet, no prefab layouts
* /TILES.bin      archive, per level: tile sheet, tile shapes, 8x8 blocks
* /TRIGGERS.bin   archive, entry 0 = the object handler script
* /SFX.bin        archive, sounds 0..8 as short WAV files
* the eleven HUD pictures loaded in start-up state 9, and the pictures
  named in imagePaths (PNG data; the .jpg names are kept as the code uses
  them, MIDP decodes by content)
* /menu.mid       a few notes of menu music
* /config.cfg     the soft-key codes of MicroEmulator's default device

PAL.bin is left out on purpose: a missing palette patch means "no patch".

Archive layout (all twelve /<TYPE>.bin files): a little-endian u32 table
off[0..n], off[0] = 4*(n+1) is the table size and the start of entry 0,
off[k] the start of entry k, off[n] the end of the last entry.
"""

import math
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")


# ---------------------------------------------------------------------------
# Small helpers
# ---------------------------------------------------------------------------

def u16(v):
    """Little-endian 16-bit value (negative values wrap, -1 -> FF FF)."""
    return struct.pack("<H", v & 0xFFFF)


def archive(entries):
    """Build an archive: u32le offset table, then the entries back to back."""
    table_size = 4 * (len(entries) + 1)
    offsets = [table_size]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    with open(path, "wb") as f:
        f.write(data)
    print("wrote %-22s %6d bytes" % (name, len(data)))


# ---------------------------------------------------------------------------
# PNG, WAV and MIDI writers
# ---------------------------------------------------------------------------

def png(width, height, pixel):
    """RGBA PNG; pixel(x, y) returns (r, g, b, a)."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)  # filter type 0 for every row
        for x in range(width):
            raw.extend(pixel(x, y))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def plain_png(width, height, rgb):
    """One colour with a darker 1-pixel border."""
    dark = tuple(c // 2 for c in rgb)

    def pixel(x, y):
        edge = x == 0 or y == 0 or x == width - 1 or y == height - 1
        return (dark if edge else rgb) + (255,)
    return png(width, height, pixel)


def strip_png(colours, cell=16, inset=2):
    """A row of cell x cell frames; frame k is a filled square of colours[k]
    on a transparent background."""
    def pixel(x, y):
        rgb = colours[x // cell]
        lx, ly = x % cell, y
        if inset <= lx < cell - inset and inset <= ly < cell - inset:
            edge = lx in (inset, cell - inset - 1) or ly in (inset, cell - inset - 1)
            return (tuple(c // 2 for c in rgb) if edge else rgb) + (255,)
        return (0, 0, 0, 0)
    return png(cell * len(colours), cell, pixel)


def wav(freq, ms, rate=8000):
    """8-bit unsigned mono PCM WAV with a short sine beep."""
    n = rate * ms // 1000
    samples = bytes(128 + int(round(60 * math.sin(2 * math.pi * freq * i / rate))) for i in range(n))
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", n) + samples
    return b"RIFF" + struct.pack("<I", len(body)) + body


def midi(notes):
    """Format 0 MIDI file, 96 ticks per quarter; notes = [(key, ticks)]."""
    def vlq(v):
        out = [v & 0x7F]
        v >>= 7
        while v:
            out.insert(0, (v & 0x7F) | 0x80)
            v >>= 7
        return bytes(out)
    track = bytearray()
    track += b"\x00\xFF\x51\x03" + (500000).to_bytes(3, "big")  # tempo 120 bpm
    track += b"\x00\xC0\x49"                                     # program: flute
    for key, ticks in notes:
        track += b"\x00\x90" + bytes([key, 90])
        track += vlq(ticks) + b"\x80" + bytes([key, 0])
    track += b"\x00\xFF\x2F\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + bytes(track))


# ---------------------------------------------------------------------------
# Texts (TEXT.bin entry 0). '\' is a line break in the game's text layout,
# '|' separates menu entries, '~' and '_' are page breaks: none of them is
# used where it is not meant.
# ---------------------------------------------------------------------------

T = {}

T[0] = "A small dungeon adventure\\Version :v:\\Placeholder art and sound."
T[19] = ("Walk with 2 4 6 8, diagonals with 1 3 7 9.\\"
         "5 or FIRE attacks, or uses what stands in front of you.\\"
         "* drinks a red potion.~"
         "Left soft key: main menu.\\"
         "Right soft key: backpack, equipment, stats and map in turn.")
T[25] = "Equipment: worn items add to your stats. FIRE opens the item menu."
T[27] = "Backpack: choose an item with the arrows, FIRE opens its menu."
T[28] = "You cannot raise this stat any further yet."
T[32] = "You have gained a level! Press the right soft key to spend your points."
T[34] = "Map: scroll with the arrows, * centres the view."
T[35] = "The rooms you have visited are shown here."
T[37] = "The soul jar is full."
T[54] = "You are hurt. Press * to drink a red potion."
T[55] = "A strong foe! Its health is shown below."
T[57] = "Stats: FIRE on a stat spends two points. The other rows explain them."
T[63] = "Burn"
T[64] = "Close"
T[65] = "Your level is too low for this item."
T[66] = "Cleanse"
T[73] = "Info"
T[74] = "cursed"
T[75] = "Drop"
T[76] = "Equip"
T[78] = "(full)"
T[79] = "$2 $1"        # name with a prefix ($1 name, $2 prefix)
T[80] = "$2 $1 $3"     # name with a prefix and a suffix
T[81] = "$1 $3"        # name with a suffix ($3)
T[82] = "Experience: defeat foes to grow stronger."
T[83] = "Evasion: the chance to dodge a blow."
T[84] = "Health: how many wounds you can take."
T[85] = "Strength: how hard your blows land."
T[86] = "Skill: how quickly foes strike again."
T[90] = "Skip the tip on how to fight?"   # yes (answer 0) sets flag 1996: tip 105 seen
T[91] = "A saved game exists. Start a new game anyway?"
T[92] = "Turn sound on?"
T[94] = "Upgrade"
T[97] = "Unequip"
T[98] = "Use"

# Texts shown by the scripts (TRIGGERS.bin).
T[100] = "Greetings, traveller. Answer my riddle!"
T[101] = "Well answered! Be healed."
T[102] = "That is not right. Come back later."
T[103] = "A glowing gate leads deeper into the caves."
T[104] = "Daylight shines through the last gate."
T[105] = "Goblins live here! FIRE strikes the one in front of you, * drinks a red potion."

# Item names (object property 35).
T[120] = "Short sword"
T[121] = "Red potion"
T[122] = "Healing herb"
T[123] = "Soul jar"
T[124] = "Ember charm"
T[125] = "Old bone"
T[126] = "Cleansing salt"
T[127] = "Trinket"
T[130] = "Cave goblin"

# Item prefixes ($2, ids 155..161) and suffixes ($3, ids 160..174).
for i, word in enumerate(["Sharp", "Heavy", "Lucky", "Swift", "Sturdy", "Bright", "Grim"]):
    T[155 + i] = word
for i, word in enumerate(["of Dust", "of Ash", "of Might", "of Speed", "of Stone", "of Light",
                          "of Night", "of Frost", "of Flame", "of Echoes", "of Roots",
                          "of Tides", "of Storms"]):
    T[162 + i] = word

# Character swap tables (only for text style bit 0x80): identity tables.
for i in range(188, 193):
    T[i] = "aeiou"

# Room titles: 197 + 2 * level + room; 201 names the world outside (last gate).
T[197] = "Entrance Hall"
T[198] = "Goblin Den"
T[199] = "Deep Passage"
T[200] = "Hall of the Last Gate"
T[201] = "the open sky"
T[210] = "Travel to"

# Main menu and options page.
T[211] = "About"
T[212] = "Back"
T[213] = "Tips: on"
T[214] = "Tips: off"
T[215] = "Continue"
T[216] = "Exit"
T[217] = "Help"
T[220] = "New game"
T[221] = "View size"
T[222] = "Options"
T[223] = "Sound: off"
T[224] = "Sound: on"
T[225] = "Text speed: fast"
T[226] = "Text speed: normal"
T[227] = "Text speed: slow"
T[228] = "Vibration: off"
T[229] = "Vibration: on"

# Riddles 264 + 4q (q = 0..11): question, right answer, two wrong answers.
# The same lines are the hints of the New Game loading screen.
RIDDLES = [
    ("What has keys but opens no door?", "A piano", "A jailer", "A chest"),
    ("What grows shorter the longer it burns?", "A candle", "A river", "A shadow"),
    ("What runs but never walks?", "Water", "A goblin", "A snail"),
    ("What has one eye but cannot see?", "A needle", "A cyclops", "A storm"),
    ("What can you catch but not throw?", "A cold", "A ball", "A fish"),
    ("What gets wetter the more it dries?", "A towel", "A sponge", "The sun"),
    ("What has a neck but no head?", "A bottle", "A swan", "A ghost"),
    ("What breaks when you say its name?", "Silence", "A sword", "A shield"),
    ("What has roots nobody sees?", "A mountain", "A flower", "A bone"),
    ("What goes up but never comes down?", "Your age", "A bird", "A stone"),
    ("What has many teeth but cannot bite?", "A comb", "A wolf", "A dragon"),
    ("What is full of holes yet holds water?", "A sponge", "A net", "A bucket"),
]
for q, lines in enumerate(RIDDLES):
    for k, line in enumerate(lines):
        T[264 + 4 * q + k] = line

TEXT_COUNT = 312  # the highest id the code asks for is 311


def text_entry():
    lines = [T.get(i, "-") for i in range(TEXT_COUNT)]
    for line in lines:
        assert line and "\r" not in line and "\n" not in line
    return "".join(line + "\r\n" for line in lines).encode("utf-8")


# ---------------------------------------------------------------------------
# Frame sets (ANIMATIONS.bin) and sprite sheets (SPRITE.bin)
#
# Entry 0: s8 setCount; per set s8 groupCount; per group s8 seqCount; per
# sequence s8 len + len bytes = pairs (s8 frame, u8 duration/8 ms).
# A group is an object state (property 37), a sequence a facing (property
# 18, 0 = up, clockwise). Every group has all 8 facings, because a state
# without frames would stall the animation loop.
# Entry s+1: frame rectangles of set s, 8 bytes each:
# srcX, srcY, w, h, dx, dy, boxW, boxH.
# ---------------------------------------------------------------------------

SET_PLAYER, SET_ENEMY, SET_THINGS = 0, 1, 2


def group(frames):
    """One state: the same frame list for all 8 facings."""
    seq = b"".join(bytes([f, d]) for f, d in frames)
    return bytes([8]) + (bytes([len(seq)]) + seq) * 8


def group_by_facing():
    """One state in which facing k shows frame k (used for colour choice)."""
    return bytes([8]) + b"".join(bytes([2, k, 50]) for k in range(8))


IDLE = group([(0, 50)])
WALK = group([(1, 12), (0, 12)])
DEATH = group([(3, 20), (3, 20), (3, 20), (3, 20)])
ATTACK = group([(2, 12), (2, 12)])
POOF = group([(3, 12), (0, 12), (3, 12)])

# Groups: 0 idle, 1 walk, 2 death of the player, 3 attack, 4 death of any
# other creature (states 4 and up take the player's set), 5..10 other
# engine states (double hit, sweep, taming), given so they can never stall.
ACTOR_GROUPS = [IDLE, WALK, DEATH, ATTACK, POOF, ATTACK, ATTACK, IDLE, IDLE, IDLE, IDLE]


def frame_sets():
    data = bytes([3])
    data += bytes([len(ACTOR_GROUPS)]) + b"".join(ACTOR_GROUPS)    # set 0: player
    data += bytes([len(ACTOR_GROUPS)]) + b"".join(ACTOR_GROUPS)    # set 1: enemy
    data += bytes([4]) + group_by_facing() * 4                     # set 2: things
    return data


def rects(count):
    """count frames of 16x16 side by side in one row."""
    return b"".join(bytes([16 * k, 0, 16, 16, 0, 0, 16, 16]) for k in range(count))


PLAYER_COLOURS = [(60, 110, 230), (90, 140, 250), (150, 190, 255), (200, 200, 200)]
ENEMY_COLOURS = [(200, 50, 40), (230, 80, 60), (255, 140, 100), (200, 200, 200)]
# Things: the facing (property 17) of a thing picks its colour.
THING_COLOURS = [(150, 100, 50), (230, 200, 60), (220, 40, 160), (120, 120, 120),
                 (240, 240, 240), (60, 200, 220), (150, 90, 200), (80, 200, 80)]


# ---------------------------------------------------------------------------
# Object templates (OBJECT.bin). Entry k is object type 256 + k.
# Format: u8 propCount, then (u8 key, u16le value) triples. Key 1 (property
# table) must come first; propCount must exceed every key (saveGame).
# ---------------------------------------------------------------------------

# Handler numbers in TRIGGERS.bin (a handler h starts at byte 5h).
H_PICKUP, H_HEAL, H_SAGE, H_GATE_DEEPER, H_LAST_GATE, H_DOOR, H_EXPIRE = 1, 2, 3, 4, 5, 6, 14

# Object types used by the data and by the engine.
PLAYER, GOBLIN, DOOR, SAGE, GATE = 256, 257, 258, 260, 262
HERB, SWORD, CHARM, POTION, BONE, ALTAR, JAR, SALT = 274, 275, 280, 284, 287, 288, 289, 290
TYPE_COUNT = 38  # entries 0..37 = types 256..293, the highest type the engine spawns

# Class bits (property 2).
C_PLAYER, C_NPC, C_FOE, C_ITEM, C_PORTAL = 1, 2, 4, 16, 64

# Item flags (property 34).
F_COUNT, F_USE, F_DROP, F_BURN, F_UPGRADE = 0x01, 0x02, 0x08, 0x20, 0x40


def template(entry, props):
    """props: list of (key, value); property 1 (table) = entry goes first."""
    body = struct.pack("<BH", 1, entry)
    for key, value in props:
        assert key != 1 and key < 100
        body += bytes([key]) + u16(value)
    return bytes([100]) + body


def item(entry, name, colour, flags, stats=(0, 0, 0, 0, 0), extra=()):
    """An item lying on the floor: touching it puts it into the backpack.
    stats = properties 25..29 (armour, health bonus, skill, attack, evasion)."""
    props = [(2, C_ITEM), (6, 10), (7, 10), (8, SET_THINGS), (11, 0), (17, colour), (37, 0),
             (41, 1), (45, H_PICKUP), (46, C_PLAYER), (47, 500), (24, 0),
             (34, flags), (35, name)]
    props += [(25 + i, v) for i, v in enumerate(stats)]
    return template(entry, props + list(extra))


def templates():
    t = {}
    # The player: keys move it (38 = 1000), 10 backpack slots. Max health 16 and skill,
    # strength and evasion 4 are the start of the stats screen's scale: (health - 16) / 2 and
    # (stat - 4) / 2 without equipment must stay below the level, so each of them can be raised
    # once after the first level-up. Strength 30 counts the ember charm's 26: the init script
    # puts the charm into slot 79 without adding its stats.
    t[PLAYER] = template(0, [
        (2, C_PLAYER), (6, 12), (7, 14), (8, SET_PLAYER), (11, 0), (17, 2), (37, 0),
        (38, 1000), (41, 0), (43, 40),
        (23, 16), (26, 16), (25, 0), (27, 4), (28, 30), (29, 4),
        (30, 0), (64, 0), (65, 0), (66, 10)])
    # The goblin: waits until the player comes within reach (51 = -4: a
    # 80-pixel square, 50 = player class), then chases (38 = 0) and hits
    # back (63 = 1) with strength 4. 70 health, and 70 experience for the kill (property 23).
    t[GOBLIN] = template(1, [
        (2, C_FOE), (6, 14), (7, 14), (8, SET_ENEMY), (11, 0), (17, 4), (37, 0),
        (38, 0), (15, 1), (43, 60), (41, 0), (31, 0),
        (23, 70), (26, 70), (25, 0), (27, 10), (28, 4), (29, 0),
        (50, C_PLAYER), (51, -4), (63, 1), (35, 130)])
    # A door (class 64): touching it while walking into it moves the player
    # to the door whose id is in property 91 (set per placement).
    t[DOOR] = template(2, [
        (2, C_PORTAL), (6, 8), (7, 16), (8, SET_THINGS), (11, 0), (17, 2), (37, 0),
        (41, 1), (45, H_DOOR), (46, C_PLAYER), (47, 500)])
    # The sage: FIRE in front of it runs its use handler (58).
    t[SAGE] = template(4, [
        (2, C_NPC), (6, 16), (7, 16), (8, SET_THINGS), (11, 0), (17, 1), (37, 0),
        (41, 0), (58, H_SAGE)])
    # A gate: its use handler (58) is set per placement.
    t[GATE] = template(6, [
        (2, C_NPC), (6, 16), (7, 16), (8, SET_THINGS), (11, 0), (17, 5), (37, 0), (41, 0)])
    # The altar (type 288): burning an item needs one next to the player.
    t[ALTAR] = template(ALTAR - 256, [
        (2, C_ITEM), (6, 16), (7, 16), (8, SET_THINGS), (11, 0), (17, 4), (37, 0), (41, 0)])
    # Items.
    t[SWORD] = item(SWORD - 256, 120, 3, F_DROP, stats=(0, 0, 0, 6, 0), extra=[(33, 0)])
    t[POTION] = item(POTION - 256, 121, 2, F_USE | F_DROP, extra=[(58, H_HEAL)])
    t[HERB] = item(HERB - 256, 122, 7, F_USE | F_DROP, extra=[(58, H_HEAL)])
    t[JAR] = item(JAR - 256, 123, 6, F_COUNT, extra=[(15, 40), (16, 50)])
    t[CHARM] = item(CHARM - 256, 124, 1, F_UPGRADE, stats=(0, 0, 0, 26, 0), extra=[(33, 2), (36, 0)])
    t[BONE] = item(BONE - 256, 125, 4, F_BURN | F_DROP, stats=(2, 0, 3, 3, 2))
    t[SALT] = item(SALT - 256, 126, 4, F_COUNT, extra=[(15, 3)])
    entries = []
    for k in range(TYPE_COUNT):
        # Every other type the engine might spawn is a plain trinket.
        entries.append(t.get(256 + k, item(k, 127, 0, F_DROP)))
    return entries


# ---------------------------------------------------------------------------
# Object placements (PERSOBJS.bin), one entry per level, spawned by the
# level's init script with opcode 0x1E. Record n gets object id n (the
# player is id 0), which saveGame relies on.
# Record: u8 type-256, s8 room, u16le x, u16le y, u8 n, n x (u8 key, u16le value)
# ---------------------------------------------------------------------------

def place(kind, room, x, y, props=()):
    rec = bytes([kind - 256, room & 0xFF]) + u16(x) + u16(y) + bytes([len(props)])
    for key, value in props:
        rec += bytes([key]) + u16(value)
    return rec


CHARM_ID = 6  # record 6 of level 0; the init script puts it into slot 79

LEVEL0_OBJECTS = [
    place(DOOR, 0, 232, 128, [(17, 6), (91, 2)]),       # 1 door east, leads to 2
    place(DOOR, 1, 24, 128, [(17, 2), (91, 1)]),        # 2 door west, leads to 1
    place(SAGE, 0, 128, 64),                             # 3 sage: message + riddle
    place(POTION, 0, 80, 192),                           # 4 red potion (item 284)
    place(SWORD, 0, 128, 192),                           # 5 short sword (equip slot 0)
    place(CHARM, -1, 0, 0),                              # 6 ember charm, worn in slot 79
    place(JAR, 0, 176, 192),                             # 7 soul jar (item 289)
    place(BONE, 1, 96, 192),                             # 8 old bone, burnable
    place(ALTAR, 1, 96, 64),                             # 9 altar (type 288)
    place(GOBLIN, 1, 224, 128),                          # 10 goblin
    place(GOBLIN, 1, 304, 176),                          # 11 goblin
    place(GATE, 1, 360, 128, [(58, H_GATE_DEEPER)]),     # 12 gate to level 1
]

LEVEL1_OBJECTS = [
    place(DOOR, 0, 232, 128, [(17, 6), (91, 2)]),       # 1 door east, leads to 2
    place(DOOR, 1, 24, 128, [(17, 2), (91, 1)]),        # 2 door west, leads to 1
    place(POTION, 0, 128, 192),                          # 3 red potion
    place(GOBLIN, 1, 224, 128),                          # 4 goblin
    place(GATE, 1, 360, 128, [(58, H_LAST_GATE), (17, 7)]),  # 5 last gate: end of game
]


# ---------------------------------------------------------------------------
# Script assembler. Opcodes of the interpreter (runScript, GameCanvas.7)
# and native calls (executeOpcode, GameCanvas.17) used here.
# ---------------------------------------------------------------------------

class Script:
    def __init__(self):
        self.code = bytearray()
        self.labels = {}
        self.fixups = []  # (position of operand, size, label)

    def label(self, name):
        self.labels[name] = len(self.code)

    def push8(self, v):       # 0x23 s8: push a small signed value
        self.code += bytes([0x23, v & 0xFF])

    def push16(self, v):      # 0x13 s16le: push a 16-bit value
        self.code += bytes([0x13]) + u16(v)

    def global_(self, i):     # 0x15 u8: push global i (234 player, 235 acting object)
        self.code += bytes([0x15, i])

    def native(self, op):     # 100 + op: native call executeOpcode(op)
        self.code += bytes([100 + op])

    def ret(self):            # 0x0F: return (ends a handler)
        self.code += b"\x0F"

    def slot_jump(self, name):  # 0x0C s32le: jump; a 5-byte entry slot
        self.code += b"\x0C"
        self.fixups.append((len(self.code), 4, name))
        self.code += b"\0\0\0\0"

    def slot_return(self):    # a 5-byte entry slot that just returns
        self.code += b"\x0F\0\0\0\0"

    def jump_if_true(self, name):  # 0x10 s8: pop, jump if not zero
        self.code += b"\x10"
        self.fixups.append((len(self.code), 1, name))
        self.code += b"\0"

    def jump_if_false(self, name):  # 0x11 s8: pop, jump if zero
        self.code += b"\x11"
        self.fixups.append((len(self.code), 1, name))
        self.code += b"\0"

    def assemble(self):
        for pos, size, name in self.fixups:
            rel = self.labels[name] - (pos + size)  # relative to the byte after the operand
            self.code[pos:pos + size] = struct.pack("<b" if size == 1 else "<i", rel)
        return bytes(self.code)


G_PLAYER, G_SELF = 234, 235
N_SET_PROP, N_GET_PROP, N_REMOVE, N_HEAL_OR_HURT = 0x01, 0x03, 0x04, 0x07
N_INTERACT, N_NEXT_LEVEL, N_MESSAGE, N_TAKE_ITEM = 0x0A, 0x0D, 0x0F, 0x11
N_DROP, N_SPAWN_PLACED, N_RIDDLE, N_CONFIRM = 0x18, 0x1E, 0x21, 0x22
N_CHECKPOINT = 0x19


def message(s, text):
    """Show text above the acting object: showMessage(self, text, style 1)."""
    s.global_(G_SELF)
    s.push16(text)
    s.push8(1)
    s.native(N_MESSAGE)


def triggers():
    """TRIGGERS.bin entry 0: handler h starts at byte 5h (slots 0..14)."""
    s = Script()
    slots = {H_PICKUP: "pickup", H_HEAL: "heal", H_SAGE: "sage", H_GATE_DEEPER: "deeper",
             H_LAST_GATE: "last", H_DOOR: "door", H_EXPIRE: "expire"}
    for h in range(15):
        if h in slots:
            s.slot_jump(slots[h])
        else:
            s.slot_return()

    # 1, touch of an item: tryPlaceItem(self) puts it into the player's
    # backpack; the boolean result is dropped.
    s.label("pickup")
    s.global_(G_SELF)          # 15 EB      push the item
    s.native(N_TAKE_ITEM)      # 75         native 0x11 tryPlaceItem -> bool
    s.native(N_DROP)           # 7C         native 0x18 drop the bool
    s.ret()                    # 0F

    # 2, use of a red potion or herb (inventory "Use", or * for item 284):
    # heal the player by 6, then remove the item.
    s.label("heal")
    s.global_(G_PLAYER)        # 15 EA      push the player
    s.push8(6)                 # 23 06      push 6
    s.native(N_HEAL_OR_HURT)   # 6B         native 0x07 health += 6
    s.global_(G_SELF)          # 15 EB      push the item
    s.native(N_REMOVE)         # 68         native 0x04 remove it
    s.ret()

    # 3, use of the sage (FIRE in front of it): a message, then a riddle
    # (op 0x21, three answers); the right answer heals by 6.
    s.label("sage")
    message(s, 100)            # 15 EB 13 64 00 23 01 73   text 100
    s.native(N_RIDDLE)         # 85         native 0x21 riddle -> bool
    s.jump_if_false("sage_wrong")  # 11 rel
    message(s, 101)            # text 101
    s.global_(G_PLAYER)
    s.push8(6)
    s.native(N_HEAL_OR_HURT)   # health += 6
    s.ret()
    s.label("sage_wrong")
    message(s, 102)            # text 102
    s.ret()

    # 4, use of the gate in level 0: a message, then the yes/no question
    # "210\<name of level 1 room 0>?" (op 0x22 with level 1, room 0);
    # "yes" goes on to the next level (op 0x0D).
    s.label("deeper")
    message(s, 103)
    s.push8(1)                 # 23 01      level 1
    s.push8(0)                 # 23 00      room 0 (title 197 + 2*1 + 0 = 199)
    s.native(N_CONFIRM)        # 86         native 0x22 question -> bool
    s.jump_if_false("deeper_no")
    s.native(N_NEXT_LEVEL)     # 71         native 0x0D next level
    s.label("deeper_no")
    s.ret()

    # 5, use of the last gate in level 1: same question about "the open
    # sky" (text 201); "yes" goes past the last level, which ends the game.
    s.label("last")
    message(s, 104)
    s.push8(2)
    s.push8(0)                 # title 197 + 2*2 + 0 = 201
    s.native(N_CONFIRM)
    s.jump_if_false("last_no")
    s.native(N_NEXT_LEVEL)
    s.label("last_no")
    s.ret()

    # 6, touch of a door: interact(player, door in property 91 of this
    # door). The engine moves the player to that door's room only when the
    # player walks into this door (class 64 facing rule).
    s.label("door")
    s.global_(G_PLAYER)        # 15 EA      push the player
    s.global_(G_SELF)          # 15 EB      push this door
    s.push8(91)                # 23 5B      property 91
    s.native(N_GET_PROP)       # 67         native 0x03 -> id of the other door
    s.native(N_INTERACT)       # 6E         native 0x0A interact
    s.ret()

    # 14, timer of a dropped item (the engine sets it on drops): the item
    # vanishes.
    s.label("expire")
    s.global_(G_SELF)
    s.native(N_REMOVE)
    s.ret()
    return s.assemble()


def level_script(level, rooms):
    """Level script: 0 = init, 5(2r+1) = enter room r, 5(2r+2) = leave room r."""
    s = Script()
    s.slot_jump("init")
    for slot in range(1, 2 * rooms + 1):
        if level == 0 and slot in (2, 3):
            s.slot_jump("slot%d" % slot)
        else:
            s.slot_return()    # the other rooms do nothing on enter and leave
    if level == 0:
        # Leaving room 0 sets flag 100 (the opcode 0x16 pops a boolean).
        s.label("slot2")
        s.push8(1)
        s.code += b"\x16" + u16(100)
        s.ret()
        # Entering room 1 shows tip 105 while flag 1996 (tip seen) is not set,
        # then sets it; answer 0 to the new game's question 90 sets it first.
        # Opcode 0x14 pushes a flag. Then it is a checkpoint: property 88
        # names level 0, room 1, 86/87 the restart place (x - 20, y) at the
        # door the player comes through, then the save (native 0x19).
        s.label("slot3")
        s.code += b"\x14" + u16(1996)
        s.jump_if_true("tip_seen")
        message(s, 105)
        s.push8(1)
        s.code += b"\x16" + u16(1996)
        s.label("tip_seen")
        for key, value in ((88, 1), (86, DOOR_ENTRY_X - 20), (87, START_Y)):
            s.global_(G_PLAYER)
            s.push8(key)
            s.push16(value)
            s.native(N_SET_PROP)
        s.native(N_CHECKPOINT)
        s.ret()
    s.label("init")
    s.push8(level)             # 23 LL      PERSOBJS entry = level
    s.native(N_SPAWN_PLACED)   # 82         native 0x1E spawn the level's objects
    if level == 0:
        # The ember charm (record 6) is worn in equipment slot 79 from the
        # start: setProp(player, 79, 6).
        s.global_(G_PLAYER)
        s.push8(79)
        s.push8(CHARM_ID)
        s.native(N_SET_PROP)   # 65         native 0x01
    else:
        # Saves made in this level must name it: setProp(player, 88,
        # level << 8 | room 0), and the place to restart at: property 86 =
        # x - 20 and 87 = y of the room start.
        for key, value in ((88, level << 8), (86, START_X - 20), (87, START_Y)):
            s.global_(G_PLAYER)
            s.push8(key)
            s.push16(value)
            s.native(N_SET_PROP)
    s.ret()
    return s.assemble()


# ---------------------------------------------------------------------------
# Rooms (LEVEL.bin) and tiles (TILES.bin)
# ---------------------------------------------------------------------------

FLOOR, WALL = 0, 1
START_X, START_Y, START_FACING = 48, 128, 2
DOOR_ENTRY_X = 36  # where the door of room 1 (x 24) puts the player: one body width east

# 8x8-tile blocks: which sides are walls.
BLOCK_SIDES = [
    "top left", "top", "top right",
    "bottom left", "bottom", "bottom right",
]
TL, TOP, TR, BL, BOTTOM, BR = range(6)


def blocks():
    data = b""
    for sides in BLOCK_SIDES:
        for row in range(8):
            for col in range(8):
                wall = (("top" in sides and row == 0) or ("bottom" in sides and row == 7)
                        or ("left" in sides and col == 0) or ("right" in sides and col == 7))
                data += bytes([WALL if wall else FLOOR])
    return data


def room(layout):
    """Room block: u16 width and height in blocks, u16 start x and y, s8
    start facing, s8 e (block table at 10 + 4e), block ids row by row."""
    h, w = len(layout), len(layout[0])
    head = u16(w) + u16(h) + u16(START_X) + u16(START_Y) + bytes([START_FACING, 0])
    return head + bytes(b for row in layout for b in row)


ROOM_SMALL = [[TL, TR], [BL, BR]]                 # 256 x 256 pixels
ROOM_LARGE = [[TL, TOP, TR], [BL, BOTTOM, BR]]    # 384 x 256 pixels


def levels():
    entries = []
    for level in range(2):
        entries.append(bytes([2]))                 # header: 2 rooms
        entries.append(room(ROOM_SMALL))           # room 0
        entries.append(room(ROOM_LARGE))           # room 1
        entries.append(level_script(level, 2))     # level script
    return entries


def tiles():
    entries = []
    palettes = [((110, 100, 90), (60, 45, 35)), ((80, 90, 110), (35, 40, 60))]
    for floor, wall in palettes:
        sheet = png(32, 16, lambda x, y: (floor if x < 16 else wall) + (255,))
        shapes = bytes([16, 0, 0, 1, 0])          # tile size 16; tile 0 free, tile 1 solid
        entries += [sheet, shapes, blocks()]
    return entries


# ---------------------------------------------------------------------------
# Everything
# ---------------------------------------------------------------------------

HUD_PICTURES = {
    "/healthbar.png": (60, 6, (200, 40, 40)),
    "/expbar.png": (60, 6, (230, 200, 60)),
    "/circY.png": (12, 12, (230, 200, 60)),
    "/circG.png": (12, 12, (60, 200, 80)),
    "/circR.png": (12, 12, (200, 40, 40)),
    "/arrow.png": (10, 10, (240, 240, 240)),
    "/question.png": (10, 10, (60, 200, 220)),
    "/levelup.png": (32, 32, (250, 220, 80)),
    "/bossicons.png": (40, 8, (180, 60, 160)),
    "/body.png": (64, 80, (90, 80, 70)),
    "/inv_burn.png": (16, 16, (240, 120, 30)),
}

# imagePaths: 0/3/4 loading hint, 1, 2 splash and menu, 5 inventory, 6,
# 7..12 pictures of script op 0x20.
SCREEN_PICTURES = {
    "/txt.jpg": (20, 20, 40), "/nos.png": (40, 40, 40), "/vel.jpg": (30, 40, 70),
    "/backgr.jpg": (50, 40, 30), "/frame.jpg": (20, 20, 20), "/ara1.jpg": (70, 50, 30),
    "/ara2.jpg": (70, 60, 30), "/elr1.jpg": (30, 70, 50), "/elr2.jpg": (30, 60, 60),
    "/and.jpg": (60, 30, 60), "/out.jpg": (120, 160, 200),
}

# World map pictures (ICON.bin entry level * 2 + room), twice the map
# screen's view (176x208 less a 20-pixel border) so that it scrolls.
MAP_COLOURS = [(60, 90, 60), (70, 80, 100), (90, 70, 50), (80, 60, 90)]

# Sounds 0..8: 1 click, 2 experience, 3 player hit, 4 burn, 5 heal,
# 6 item upgrade, 7 leader killed, 8 level up, 0 room/level music cue.
SOUNDS = [(440, 120), (880, 40), (660, 90), (180, 150), (300, 150),
          (520, 120), (740, 160), (990, 150), (1200, 200)]


def main():
    os.makedirs(OUT, exist_ok=True)
    write("/TEXT.bin", archive([text_entry()]))
    write("/ANIMATIONS.bin", archive([frame_sets(), rects(4), rects(4), rects(8)]))
    write("/SPRITE.bin", archive([strip_png(PLAYER_COLOURS), strip_png(ENEMY_COLOURS),
                                  strip_png(THING_COLOURS)]))
    write("/ICON.bin", archive([plain_png(272, 336, rgb) for rgb in MAP_COLOURS]))
    write("/LEVEL.bin", archive(levels()))
    write("/PERSOBJS.bin", archive([b"".join(LEVEL0_OBJECTS), b"".join(LEVEL1_OBJECTS)]))
    write("/OBJECT.bin", archive(templates()))
    write("/PREFABS.bin", archive([plain_png(16, 16, (128, 128, 128))]))
    write("/TILES.bin", archive(tiles()))
    write("/TRIGGERS.bin", archive([triggers()]))
    write("/SFX.bin", archive([wav(f, ms) for f, ms in SOUNDS]))
    for name, (w, h, rgb) in sorted(HUD_PICTURES.items()):
        write(name, plain_png(w, h, rgb))
    for name, rgb in sorted(SCREEN_PICTURES.items()):
        write(name, plain_png(176, 220, rgb))
    write("/menu.mid", midi([(67, 96), (72, 96), (76, 96), (79, 192), (76, 96), (72, 192)]))
    write("/config.cfg", b"SOFTKEYS: -6,-7 // left and right soft key of the emulator\r\n")


if __name__ == "__main__":
    main()
