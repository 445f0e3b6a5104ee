#!/usr/bin/env python3
"""Writes the game's placeholder resources into this folder (standard library only).

Run it from anywhere: python3 make_resources.py. The formats are the ones GameScreen's loaders
read: big-endian numbers, s8/s16/s32 as the loaders' readNumber types 0/1/2, Latin-1 text.
Image files hold an image pack: s32 count, count x s32 lengths, then whole PNG files
(little-endian boxes come only with count > 1, which is not used here).
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- numbers and text

def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def u8s(*v): return bytes(v)


def string(text):
    """readString(ds, 1): s16 length, then two skipped bytes (a second length), then the text."""
    b = text.encode('latin-1')
    return s16(len(b) + 2) + s16(len(b)) + b


def text_block(pieces):
    """readSizedBytes(ds, 1) of '~'-separated pieces; the last '~' keeps the split exact."""
    b = ''.join(p + '~' for p in pieces).encode('latin-1')
    return s16(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images

# 3 x 5 glyphs ('#' = pixel) for the bitmap font strip and for text drawn into images. Each glyph
# is one column narrower than its width in GameScreen.charWidths, which leaves a 1-pixel gap.
GLYPHS = {
    'A': '.#. #.# ### #.# #.#', 'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##',
    'D': '##. #.# #.# #.# ##.', 'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..',
    'G': '.## #.. #.# #.# .##', 'H': '#.# #.# ### #.# #.#', 'I': '# # # # #',
    'J': '..# ..# ..# #.# .#.', 'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###',
    'M': '#...# ##.## #.#.# #...# #...#', 'N': '#..# ##.# #.## #..# #..#',
    'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..', 'Q': '.##. #..# #..# #.#. .#.#',
    'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.', 'T': '### .#. .#. .#. .#.',
    'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.', 'W': '#...# #...# #.#.# ##.## #...#',
    'X': '#.# #.# .#. #.# #.#', 'Y': '#.# #.# .#. .#. .#.', 'Z': '### ..# .#. #.. ###',
    '1': '.#. ##. .#. .#. ###', '2': '##. ..# .#. #.. ###', '3': '##. ..# .#. ..# ##.',
    '4': '#.# #.# ### ..# ..#', '5': '### #.. ##. ..# ##.', '6': '.## #.. ### #.# ###',
    '7': '### ..# .#. .#. .#.', '8': '### #.# ### #.# ###', '9': '### #.# ### ..# ##.',
    '0': '### #.# #.# #.# ###', ':': '. # . # .', ',': '. . . # #', '.': '. . . . #',
    '!': '# # # . #', "'": '# # . . .', '%': '#..# ...# ..#. .#.. #..#',
    '-': '.... .... #### .... ....', '\xa1': '# . # # #', '\xbf': '.# .. .# #. ##',
    '@': '.##. #..# #.## #... .##.', '(': '# # # # #', ')': '# # # # #',
    '&': '.#... #.#.. .#.#. #..#. .##.#', '?': '## .# #. .. #.',
    '*': '.... #.#. .#.. #.#. ....', '/': '...# ..#. ..#. .#.. #...',
}

# GameScreen.charCodes / charOffsets / charWidths: where each glyph sits in the /fs.bin strip.
CHAR_CODES = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890:,.!\'%-\xa1\xbf@()&?*\xdc\xd6\xc4/'
CHAR_OFFSETS = [0, 4, 8, 12, 16, 20, 24, 28, 32, 34, 38, 42, 46, 52, 57, 61, 65, 70, 74, 78, 82,
                86, 90, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 144, 148, 150,
                152, 154, 156, 158, 164, 170, 172, 175, 181, 184, 187, 194, 198, 255, 255, 255, 203]


class Img:
    """An RGBA picture; colours are 0xRRGGBB, alpha 255 unless given."""

    def __init__(self, w, h, rgb=None):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)
        if rgb is not None:
            self.rect(0, 0, w, h, rgb)

    def rect(self, x, y, w, h, rgb, alpha=255):
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                i = (yy * self.w + xx) * 4
                self.px[i:i + 4] = bytes((rgb >> 16, (rgb >> 8) & 255, rgb & 255, alpha))

    def frame(self, x, y, w, h, rgb):
        self.rect(x, y, w, 1, rgb)
        self.rect(x, y + h - 1, w, 1, rgb)
        self.rect(x, y, 1, h, rgb)
        self.rect(x + w - 1, y, 1, h, rgb)

    def glyph(self, x, y, ch, rgb, scale=1):
        for row, bits in enumerate(GLYPHS[ch].split()):
            for col, bit in enumerate(bits):
                if bit == '#':
                    self.rect(x + col * scale, y + row * scale, scale, scale, rgb)

    @staticmethod
    def text_width(text, scale=1):
        return sum((len(GLYPHS[c].split()[0]) + 1 if c in GLYPHS else 2) for c in text) * scale

    def text(self, x, y, text, rgb, scale=1):
        """Left-aligned upper-case text, 4 pixels (times scale) per glyph column step."""
        for ch in text:
            if ch in GLYPHS:
                self.glyph(x, y, ch, rgb, scale)
                x += (len(GLYPHS[ch].split()[0]) + 1) * scale
            else:
                x += 2 * scale

    def png(self):
        rows = b''.join(b'\0' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4])
                        for y in range(self.h))

        def chunk(kind, data):
            return (s32(len(data)) + kind + data
                    + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
        return (b'\x89PNG\r\n\x1a\n'
                + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def pack(img):
    """An image pack with one record: count 1, its length, the PNG."""
    png = img.png()
    return s32(1) + s32(len(png)) + png


def image_file(img):
    """What ImageUtil.loadImage and the tile-sheet loader read: s32 length, then the pack."""
    p = pack(img)
    return s32(len(p)) + p


def font_strip():
    img = Img(208, 7)
    for code, off in zip(CHAR_CODES, CHAR_OFFSETS):
        if off != 255:
            img.glyph(off, 1, code, 0xffffff)
    return img


def interface_atlas():
    """HUD atlas; every region is the one drawHudItem, drawMeter and drawOverlay clip out."""
    img = Img(112, 68)
    img.frame(11, 0, 11, 14, 0xa0a0a0)        # unit slot frame (drawHudItem 3)
    img.rect(22, 1, 9, 12, 0x30c030)          # unit portrait, shown while health > 0
    img.frame(31, 0, 5, 13, 0xffffff)         # meter frame, full
    img.rect(32, 1, 3, 11, 0)
    img.frame(36, 0, 5, 13, 0x808080)         # meter frame, empty
    img.rect(37, 1, 3, 11, 0)
    img.rect(41, 1, 3, 12, 0x30e030)          # meter fill
    img.frame(44, 0, 11, 15, 0xa0a0a0)        # item frame (drawMeter with flag)
    img.rect(58, 0, 12, 13, 0xff9020)         # move budget icon (drawHudItem 0)
    img.rect(70, 0, 12, 13, 0x40e0e0)         # ability budget icon
    for d in range(10):                       # digits: white for budget 2, yellow for budget 3
        img.glyph(d * 4, 15, '0123456789'[d], 0xffffff)
        img.glyph(40 + d * 4, 15, '0123456789'[d], 0xffe040)
    img.frame(95, 51, 15, 17, 0xe040e0)       # item on the HUD (status flag 9)
    return img


def scope():
    """Sniper scope: clear inside a ring, black in the corners, a thin cross."""
    n, r = 56, 26
    img = Img(n, n)
    for y in range(n):
        for x in range(n):
            d2 = (x - n // 2) ** 2 + (y - n // 2) ** 2
            if d2 > r * r:
                img.rect(x, y, 1, 1, 0)
            elif d2 > (r - 2) ** 2:
                img.rect(x, y, 1, 1, 0x208020)
    img.rect(n // 2, 8, 1, n - 16, 0x40c040)
    img.rect(8, n // 2, n - 16, 1, 0x40c040)
    return img


def titled(w, h, rgb, title, subtitle):
    img = Img(w, h, rgb)
    img.frame(0, 0, w, h, 0xffffff)
    img.text((w - Img.text_width(title, 2)) // 2, 8, title, 0xffe040, 2)
    img.text((w - Img.text_width(subtitle)) // 2, 24, subtitle, 0xffffff)
    return img


# ---------------------------------------------------------------- sprites

# One sheet: colour bands of 32 x 16 pixels stacked downwards (module bytes are unsigned, so the
# sheet stays under 256 pixels). Every module starts at x 0 of its band, so a mirrored part (drawn
# from boxWidth - x - w of the same band) keeps its colour.
BANDS = [0xffffff, 0x30c030, 0xe03030, 0x702020, 0xffe040, 0xe040e0, 0xff9020, 0x40e0e0,
         0xff80a0, 0xa0a0a0, 0x80a0ff, 0xc0a040, 0x406040]
(WHITE, GREEN, RED, DARK_RED, YELLOW, MAGENTA, ORANGE, CYAN,
 PINK, GREY, LIGHT_BLUE, OCHRE, DARK_GREEN) = range(len(BANDS))
DIR_DX = [0, 1, 1, 1, 0, -1, -1, -1]          # Sprite.dirDx / dirDy, heading 0 = north
DIR_DY = [-1, -1, 0, 1, 1, 1, 0, -1]


def sheet():
    img = Img(32, 16 * len(BANDS))
    for i, rgb in enumerate(BANDS):
        img.rect(0, i * 16, 32, 16, rgb)
    return img


def module(band, w, h):
    return (0, band * 16, w, h)


def sprite_set(modules, frames):
    """s16 ignored, s16 sheet, modules (x, y, w, h), frames of parts (module, flip, dx, dy),
    animations. frames is one frame, or nine: 0-7 per heading, 8 lying (death). Every set has the
    animations 0-55 that units (up to 55), monsters (up to 47) and the cursor (up to 15) set; each
    shows frame (a & 7), or the lying frame from 48 on, for three ticks."""
    out = s16(0) + s16(0) + s8(len(modules)) + b''.join(u8s(*m) for m in modules)
    out += s8(len(frames))
    for parts in frames:
        out += s8(len(parts)) + b''.join(struct.pack('>BBbb', *p) for p in parts)
    out += s8(56)
    for a in range(56):
        f = 8 if a >= 48 and len(frames) > 8 else (a & 7) % len(frames)
        out += s8(3) + u8s(f, f, f)
    return out


def body_set(band, w, h, lying_band):
    """A body of w x h standing on its position, a white nose on the side it faces."""
    mods = [module(band, w, h), module(WHITE, 2, 2), module(lying_band, h, w // 2 + 1)]
    nose_x, nose_y = w // 2 + 1, h // 2 + 1
    frames = [[(0, 0, -w // 2, -h), (1, 0, -1 + DIR_DX[d] * nose_x, -nose_y + DIR_DY[d] * nose_y)]
              for d in range(8)]
    frames.append([(2, 0, -h // 2, -(w // 2 + 1))])
    return sprite_set(mods, frames)


def box_set(band, w, h):
    """A plain w x h box centred on the position, the same in every animation."""
    return sprite_set([module(band, w, h)], [[(0, 0, -w // 2, -h // 2)]])


def outline_set(band):
    """The outline of a 32 x 32 zone, 2 pixels thick; each side of 32 is two parts of 16."""
    mods = [module(band, 32, 2), module(band, 2, 16)]
    return sprite_set(mods, [[(0, 0, -16, -16), (0, 0, -16, 14), (1, 0, -16, -16),
                              (1, 0, -16, 0), (1, 0, 14, -16), (1, 0, 14, 0)]])


def indicator_set(band):
    """Under a unit's feet: a bar, and a dot on the side the unit walks to."""
    mods = [module(band, 10, 2), module(band, 2, 2)]
    return sprite_set(mods, [[(0, 0, -5, 0), (1, 0, -1 + DIR_DX[d] * 7, DIR_DY[d] * 3)]
                             for d in range(8)])


def alert_set(band):
    """A '!' drawn above a monster that has noticed someone."""
    mods = [module(band, 2, 5), module(band, 2, 2)]
    return sprite_set(mods, [[(0, 0, -1, -4), (1, 0, -1, 2)]])


def cursor_set(band):
    mods = [module(band, 11, 1), module(band, 1, 11)]
    return sprite_set(mods, [[(0, 0, -5, 0), (1, 0, 0, -5)]])


(SET_NONE, SET_UNIT, SET_MONSTER, SET_DEAD_MONSTER, SET_ZONE, SET_MARK, SET_EFFECT, SET_SHOT,
 SET_CURSOR, SET_ALERT, SET_INDICATOR, SET_FOCUS, SET_ARMOUR) = range(13)
SPRITE_SETS = [
    sprite_set([], [[]]),                       # nothing drawn: the level script entry
    body_set(GREEN, 8, 14, DARK_GREEN),         # player units
    body_set(RED, 10, 16, DARK_RED),            # monster
    box_set(DARK_RED, 14, 6),                   # dead monster (kind 21 names this set)
    outline_set(YELLOW),                        # goal zone
    box_set(MAGENTA, 8, 8),                     # marker target (flag 0x100)
    box_set(ORANGE, 6, 6),                      # hit effect (kind 14)
    box_set(CYAN, 4, 4),                        # projectiles (kind 15)
    cursor_set(WHITE),                          # cursor (kind 16)
    alert_set(PINK),                            # kind 17: monster state, above its head
    indicator_set(GREY),                        # kind 18: unit indicator, weapon charge
    box_set(LIGHT_BLUE, 5, 5),                  # kind 19: centre of the view in camera pans
    box_set(OCHRE, 4, 6),                       # kind 20: armoured monster mark
]


# ---------------------------------------------------------------- templates and objects

def proto_row(flags, sprite_set_id, anim, box, params):
    """[0] flags, [1] sprite set, [2] first animation, [3..6] hit box, [7..] params ([0] kind)."""
    row = [flags, sprite_set_id, anim] + list(box) + list(params)
    return s8(len(row)) + b''.join(s16(v) for v in row)


(P_SCRIPT, P_UNIT, P_MONSTER, P_ZONE, P_MARK, P_EFFECT, P_ICON, P_CURSOR, P_ALERT, P_INDICATOR,
 P_FOCUS, P_ARMOUR, P_DEAD_SET, P_GOAL, P_SWITCH, P_PICKUP) = range(16)
NONE = (0, 0, 0, 0)
PROTO = [
    # Script entry: kind 0; [3] label, [4] first objective, [5] next entry, [6]/[7] counts of
    # kind-3/kind-5 objectives, [10] levelNames index of the pause text.
    proto_row(0, SET_NONE, 0, NONE, [0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0]),
    # Player unit (kind 0), idle facing north (animation 8).
    proto_row(0x1008, SET_UNIT, 8, (-4, -14, 4, 0), [0, -1, -1, -1, -1, -1, -1, 0]),
    # Monster (kind 1): hit box relative (0x20), cursor target (0x200), updated (0x8).
    # [5] attack target slot, [6] slot told when it notices, [7] 2 = patrol with pattern group 0,
    # [9] attributes, [10]/[11] patrol step in x/y (it stops 5 short of each waypoint).
    # Idle facing north-west (animation 15).
    proto_row(0x0228, SET_MONSTER, 15, (-5, -16, 5, 0),
              [1, -1, -1, -1, -1, -1, -1, 2, 0, 0, 24, 24]),
    # Goal zone (kind 11): objective (0x400), updated (0x8); hit box relative to the position.
    proto_row(0x0408, SET_ZONE, 0, (-16, -16, 16, 16), [11, -1, -1, -1, -1, -1, -1, 0]),
    # Marker target: flag 0x100 (not 0x1000), cursor target 0x200, 0x10, updated 0x8; kind 24.
    proto_row(0x0318, SET_MARK, 0, (-6, -6, 6, 6), [24, -1, -1, -1, -1, -1, -1, 0]),
    # Common sprites, kinds 14 to 21.
    proto_row(0, SET_EFFECT, 0, NONE, [14, -1, -1, -1, -1, -1, -1, 0]),
    # Kind 15: [1] mode 0..3 (index in iconSprites), [2] damage, [3] blast radius, [6] kind spared.
    proto_row(0, SET_SHOT, 1, (-2, -2, 2, 2), [15, 0, 10, 0, -1, -1, 0, 0]),
    proto_row(0, SET_CURSOR, 6, NONE, [16, -1, -1, -1, -1, -1, -1, 0]),
    proto_row(0, SET_ALERT, 0, NONE, [17, -1, -1, -1, -1, -1, -1, 0]),
    proto_row(0, SET_INDICATOR, 0, NONE, [18, -1, -1, -1, -1, -1, -1, 0]),
    proto_row(0, SET_FOCUS, 0, NONE, [19, -1, -1, -1, -1, -1, -1, 0]),
    proto_row(0, SET_ARMOUR, 0, NONE, [20, -1, -1, -1, -1, -1, -1, 0]),
    proto_row(0, SET_DEAD_MONSTER, 0, NONE, [21, -1, -1, -1, -1, -1, -1, 0]),
    # Kind-3 objective: objective (0x400), cursor target (0x200). The squad works on it from 16
    # px along direction [5]; done, it shows the kind-3 count left.
    proto_row(0x0600, SET_ARMOUR, 0, (-8, -8, 8, 8), [3, -1, -1, -1, -1, 2, -1, 0]),
    # Kind-7 switch: cursor target (0x200, 0x10). Asks first; worked on, it builds object [1].
    proto_row(0x0210, SET_FOCUS, 0, (-8, -8, 8, 8), [7, -1, -1, -1, -1, 4, -1, 0]),
    # Kind-22 pickup: cursor target (0x200, 0x10); picked up, it gives two more moves.
    proto_row(0x0210, SET_SHOT, 0, (-8, -8, 8, 8), [22, -1, -1, -1, -1, -1, -1, 0]),
]


def obj(row, x, y, overrides=None, flags=None):
    """An object record (GameScreen/Sprite.readSprite) that keeps the template's animation and box:
    s8 length, s8 template row, s8 bits (0x80 when its own flags follow), [s16 flags], s16 x,
    s16 y, then one s16 per overridden param: bit 15 sign, bits 14-11 index, bits 10-0 magnitude."""
    body = s8(row) + (s8(0) if flags is None else s8(-128) + s16(flags)) + s16(x) + s16(y)
    for idx, v in sorted((overrides or {}).items()):
        body += struct.pack('>H', (0x8000 if v < 0 else 0) | idx << 11 | abs(v))
    return s8(len(body)) + body


def node(links, box):
    """-128, s8 number of links naming this node, box x1, y1, x2, y2 (inclusive)."""
    return s8(-128) + s8(links) + b''.join(s16(v) for v in box)


def link(kind, x, y, a, b):
    """A link between nodes a and b with its centre; kind -127 marks it locked (not walked)."""
    return s8(kind) + s16(x) + s16(y) + s8(a) + s8(b)


# ---------------------------------------------------------------- levels

TILES = {'#': 0, '.': 1}            # tile 0 wall (walk cost 4), tile 1 floor (cost 0)


def tile_sheet():
    img = Img(16, 8)
    img.rect(0, 0, 8, 8, 0x707080)
    img.rect(0, 0, 8, 1, 0x9090a0)
    img.rect(8, 0, 8, 8, 0x283020)
    img.rect(11, 3, 1, 1, 0x384830)
    return img


def level(tile_file, rows, objects, nodes, links, labels):
    w, h = len(rows[0]), len(rows)
    out = s8(0) + string(tile_file) + s16(w) + s16(h) + s16(8) + s16(0)
    out += bytes(TILES[c] for r in rows for c in r)
    out += s8(1) + s16(2) + u8s(0, 0)           # light: one byte per tile id, none dark
    records = objects + nodes + links
    out += s16(len(records)) + s16(len(nodes)) + s16(len(links)) + s16(0) + s16(len(records))
    out += b''.join(records)
    out += s16(len(labels)) + b''.join(string(t) for t in labels)
    return out


def script_entry(zone, pause_text, goals=0):
    return obj(P_SCRIPT, 0, 0, {3: 0, 4: zone, 6: goals, 10: pause_text})


# Object 0 script entry, 1-2 units, 3 monster, 4 zone (objective), 5 marker target;
# then two nodes that overlap in the doorway and one walkable link there (-127 would lock it).
LEVEL1 = [
    '################################',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............................#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '#..............#...............#',
    '################################',
]
LEVEL2 = [
    '####################',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '########....########',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '####################',
]


def level1():
    return level('tiles.bin', LEVEL1,
                 [script_entry(4, 4),
                  obj(P_UNIT, 40, 64), obj(P_UNIT, 40, 88),
                  obj(P_MONSTER, 216, 104),
                  obj(P_ZONE, 208, 72),
                  obj(P_MARK, 80, 32)],
                 [node(1, (8, 8, 135, 135)), node(1, (120, 8, 247, 135))],
                 [link(-1, 124, 72, 0, 1)],
                 ['REACH THE YELLOW ZONE'])


def level2():
    # The monster patrols with pattern group 1: east, west, south, north. In the north room, 6 is
    # a kind-3 objective (not needed to win), 7 a switch that builds 9, 8 a pickup, and 9 a
    # pickup with flag 0x2000, which stays out of the level until the switch builds it.
    return level('tiles.bin', LEVEL2,
                 [script_entry(4, 5, 1),
                  obj(P_UNIT, 64, 40), obj(P_UNIT, 96, 40),
                  obj(P_MONSTER, 40, 176, {7: 0x12}),
                  obj(P_ZONE, 120, 192),
                  obj(P_MARK, 128, 32),
                  obj(P_GOAL, 32, 80),
                  obj(P_SWITCH, 136, 24, {1: 9}),
                  obj(P_PICKUP, 120, 72),
                  obj(P_PICKUP, 24, 24, None, 0x2210)],
                 [node(1, (8, 8, 151, 111)), node(1, (8, 104, 151, 215))],
                 [link(-1, 80, 108, 0, 1)],
                 ['CROSS TO THE SOUTH ROOM'])


# ---------------------------------------------------------------- texts

def strings():
    """strings[] of /config. The bitmap font has upper case only, so texts are upper case."""
    s = ['TEXT %d' % i for i in range(137)]
    s[11:18] = ['PLAY', 'CONTINUE', 'SOUND', 'CREDITS', 'HIGH SCORES', 'HELP', 'EXIT']
    s[18:23] = ['RESUME', 'RESTART', 'MAIN MENU', 'SOUND', 'EXIT']
    s[23:28] = ['PRESS ANY KEY', 'ON', 'OFF', 'MISSION', 'LOADING']
    s[29:38] = ['MISSION REPORT', 'TIME', 'KILLS', 'SQUAD', 'NORMAL', 'SILENT', 'CHARGED',
                'UNITS LEFT', 'HEALTH']
    s[39] = 'CREDITS'
    s[54] = 'EXIT GAME?'
    s[58:61] = ['USE THE SWITCH?', 'ORDER GIVEN', 'ARE YOU SURE?']
    # Messages by itemTextIds index: 0-2 are GameScreen.hitMessageId, 3/5/6 the results of
    # selectedItem 2/4/5, the rest pickups.
    messages = ['NO CLEAR PATH', 'BONUS KILL', 'NOT YET', 'EXTRA MOVES', 'MAP FOUND',
                'MISSION#COMPLETE', 'MISSION#FAILED', 'ALARM ON', 'ENEMY DOWN', 'UNIT DOWN',
                'TARGET MARKED', 'NO WAY THROUGH', 'OBJECTIVES', 'GRENADE READY', 'FLASH READY',
                'ZONE REACHED', 'SWITCH OFF', 'SWITCH ON', 'BOMB PLANTED', 'BOMB DEFUSED',
                'HOSTAGE FREED', 'BONUS', 'TIME BONUS', 'STEALTH BONUS', 'WEAPON FOUND',
                'CHECKPOINT', 'ALL CLEAR', 'NEW ORDERS', 'TASK DONE']
    ids = [62, 63, 64, 65, 66, 67, 69, 70, 71, 73, 74, 75, 77, 78, 79, 80, 82, 81, 83, 84, 85,
           87, 88, 89, 100, 105, 106, 116, 117]    # GameScreen.itemTextIds
    for i, t in zip(ids, messages):
        s[i] = t
    s[92:96] = ['SCORE', 'NEW HIGH SCORE', 'RANK', 'NAME']
    s[97] = 'GAME COMPLETE'
    s[101:103] = ['ROUNDS', 'WEAPON READY']
    s[107] = '5: CONTINUE'
    s[121] = ('HOW TO PLAY#VERSION 0.0.1#^#2 4 6 8: CURSOR#5: SEND THE SQUAD#0: ORDER MODE#'
              '3 OR 9: GRENADE#1 OR 7: FLASH#RIGHT KEY: PAUSE#^#REACH THE YELLOW#ZONE TO WIN.')
    s[122] = 'PLACEHOLDER ART#AND TEXT#^#MADE TO TEST#THE GAME CODE.'
    s[123] = 'ALL MISSIONS#ARE COMPLETE.#^#WELL DONE!'
    s[124] = ' '                        # stands for an empty soft key; must not be null
    s[126:131] = ['OK', 'BACK', 'TEXT 128', 'YES', 'NO']
    # Appended to the number of kind-3 / kind-5 objectives left (plural, singular).
    s[132:136] = [' GOALS LEFT', ' GOAL LEFT', ' TARGETS LEFT', ' TARGET LEFT']
    s[136] = ('A SMALL SQUAD#WAITS FOR ORDERS.#^#MOVE THE CURSOR,#PRESS 5, AND#THEY WILL GO#'
              'THERE.#^#PRESS 5 TO START.')
    return s


LEVEL_NAMES = [
    'TRAINING',                                                         # 0 level 1 name
    'MISSION BRIEFING#^#LEAD THE SQUAD#THROUGH THE DOOR#TO THE YELLOW#ZONE IN THE EAST.',
    'ASSAULT',                                                          # 2 level 2 name
    'MISSION BRIEFING#^#A GUARD WATCHES#THE SOUTH ROOM.#REACH THE ZONE#BEHIND HIM.',
    'TRAINING#REACH THE#YELLOW ZONE',                                   # 4 pause text, level 1
    'ASSAULT#CROSS TO THE#SOUTH ROOM',                                  # 5 pause text, level 2
]


def config():
    """Levels: key, name id, briefing id, sub-levels (slot, parameter, file); then the texts."""
    levels = [(0, 0, 1, ['level1']), (1, 2, 3, ['level2'])]
    out = s16(0) + s16(len(levels))
    for key, name, text, files in levels:
        out += s16(key) + s16(name) + s16(text) + s16(len(files))
        for i, f in enumerate(files):
            out += s16(i) + s16(0) + string(f)
    return out + s16(0) + text_block(strings()) + s16(0) + text_block(LEVEL_NAMES)


def common():
    """Common sprites (kinds 14-21), then the sprite sets, then the sheets."""
    icons = [(0, 10, 0), (1, 30, 20), (2, 50, 30), (3, 0, 40)]   # mode, damage, radius
    sprites = [obj(P_EFFECT, 0, 0)]
    sprites += [obj(P_ICON, 0, 0, {1: m, 2: d, 3: r}) for m, d, r in icons]
    sprites += [obj(p, 0, 0) for p in (P_CURSOR, P_ALERT, P_INDICATOR, P_FOCUS, P_ARMOUR,
                                       P_DEAD_SET)]
    out = s16(len(sprites)) + b''.join(sprites)
    out += s16(len(SPRITE_SETS)) + b''.join(SPRITE_SETS)
    p = pack(sheet())
    return out + s16(1) + s32(len(p)) + p


# ---------------------------------------------------------------- sound

def midi_note(pitch):
    """A standard MIDI file (format 0, one track, 96 ticks a beat) of one quarter note."""
    events = u8s(0, 0x90, pitch, 100) + u8s(96, 0x80, pitch, 0) + u8s(0, 0xff, 0x2f, 0)
    return b'MThd' + s32(6) + s16(0) + s16(1) + s16(96) + b'MTrk' + s32(len(events)) + events


def sound_bank(tracks):
    """loadMusic's layout: s32 count, count x s32 sizes, then the blocks in order."""
    return s32(len(tracks)) + b''.join(s32(len(t)) for t in tracks) + b''.join(tracks)


def main():
    write('config', config())
    write('proto', s8(len(PROTO)) + b''.join(PROTO))
    write('common', common())
    write('level1', level1())
    write('level2', level2())
    write('tiles.bin', image_file(tile_sheet()))
    write('logo.bin', image_file(titled(100, 40, 0x102040, 'PLACEHOLDER', 'A SQUAD GAME')))
    write('splash.bin', image_file(titled(128, 127, 0x0b2a3a, 'PLACEHOLDER', 'SPLASH SCREEN')))
    write('levelinfo.bin', image_file(Img(16, 16, 0x0b566d)))
    write('fs.bin', image_file(font_strip()))
    write('sniper1x.bin', image_file(scope()))
    write('interface.bin', image_file(interface_atlas()))
    write('sound.bin', sound_bank([midi_note(60 + 2 * t) for t in range(11)]))   # tracks 0-10


if __name__ == '__main__':
    main()
