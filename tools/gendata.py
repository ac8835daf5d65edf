#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources.

Art is blank placeholders: plain single-colour PNGs. Run: python3 tools/gendata.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb, size=None, spot=None):
    """A single-colour RGB PNG, `spot` = (x0, y0, x1, y1) in white; padded with a tEXt chunk to
    exactly `size` bytes."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + b''.join(bytes((255, 255, 255) if spot and spot[0] <= x < spot[2] and
                                           spot[1] <= y < spot[3] else rgb) for x in range(w))
                   for y in range(h))
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9))
    end = chunk(b'IEND', b'')
    if size is not None:
        pad = size - len(head) - len(end) - 12 - 8
        assert pad >= 0, (size, len(head))
        head += chunk(b'tEXt', b'Comment\0' + b' ' * pad)
        assert len(head) + len(end) == size
    return head + end


def write(name, data):
    path = os.path.join(ROOT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- plain PNGs
write('res/miglogo.png', png(64, 32, (200, 40, 40)))
write('res/fenmian.png', png(240, 320, (70, 30, 20)))
for name, w, h, c in [('dlgHead', 20, 23, (60, 90, 200)), ('ui2', 185, 18, (90, 90, 130)),
                      ('uitukuai', 119, 120, (110, 80, 50)), ('daoju', 114, 101, (150, 120, 60)),
                      ('stone', 50, 13, (60, 150, 150)), ('ui2222', 89, 28, (120, 60, 60))]:
    # uitukuai: the selection corners (90,0)-(100,15) in white, so the menu cursor shows
    write('UIres/%s.png' % name, png(w, h, c, spot=(90, 0, 100, 15) if name == 'uitukuai' else None))

# ---------------------------------------------------------------- mapdata.spg
SPG = [0, 10403, 11724, 20165, 22375, 24316, 27663, 29575, 30972, 37261, 39165, 40870, 41234,
       42027, 43337, 45759]
# 0 hero/skills (blue), 1 walls/NPCs (grey), 8 boss (purple), 9/11/12 grass, 10 wood floor,
# 13 hit-box marker (never loaded), 14 soldiers/fire/arrows (red); the rest unused.
COL = [(40, 80, 220), (150, 150, 150), (30, 30, 30), (30, 30, 30), (30, 30, 30), (30, 30, 30),
       (30, 30, 30), (30, 30, 30), (160, 40, 200), (50, 120, 50), (130, 95, 55), (55, 125, 55),
       (60, 130, 60), (255, 0, 255), (210, 40, 40)]
write('res/mapdata.spg', b''.join(png(64, 64, COL[i], SPG[i + 1] - SPG[i]) for i in range(15)))

# ---------------------------------------------------------------- mapdata.item.bin
P = {}
PIECES = []


def piece(name, *row):
    P[name] = len(PIECES)
    PIECES.append(row)


piece('hero', 0, 0, 0, 14, 28)
piece('npc', 1, 0, 0, 14, 28)
piece('soldier', 14, 0, 0, 14, 28)
piece('boss', 8, 0, 0, 20, 36)
piece('fire0', 1, 0, 0, 12, 10)
piece('fire1', 14, 0, 0, 12, 22)
piece('arrow', 14, 0, 0, 8, 4)
piece('shot', 0, 0, 0, 10, 10)
piece('mark', 0, 0, 0, 6, 6)
piece('hit', 13, 0, 0, 48, 48)        # hit box: never drawn, last triple of an attack frame
piece('hitbig', 13, 0, 0, 64, 64)
for i, img in enumerate([10, 12, 9, 11]):
    piece('floor%d' % i, img, 0, 0, 16, 16)
piece('wall', 1, 0, 0, 16, 16)
piece('thing', 1, 0, 0, 12, 12)      # overlay object (stall, tree, tent)

BODY = {'hero': [P['hero'], 0, -6], 'soldier': [P['soldier'], 0, -6], 'boss': [P['boss'], 0, -10]}
# hit box centre per facing column of animationIds: 0 left (mirrored for right), 1 up, 2 down
HITAT = [(-24, -14), (0, -30), (0, 6)]


def still(body, n=1):
    return [list(BODY[body])] * n


def strike(body, col, n=2, big=False):
    dx, dy = (0, -14) if big else HITAT[col]
    return [BODY[body] + [P['hitbig' if big else 'hit'], dx, dy]] * n


hero = []
for a in range(39):
    if 6 <= a <= 11 or 18 <= a <= 20 or 22 <= a <= 24:
        hero.append(strike('hero', (a - 6) % 3 if a < 18 else (a - 18) % 3))
    elif a == 21:
        hero.append(strike('hero', 0, big=True))
    elif 25 <= a <= 27 or a >= 31:
        hero.append([[P['shot'], 0, -12]] * 2)
    elif 28 <= a <= 30:
        hero.append([[P['mark'], 0, 0]] * 2)
    else:
        hero.append(still('hero', 2))
soldier = [strike('soldier', a - 6) if 6 <= a <= 8 else still('soldier', 2) for a in range(24)]
BOSSF = [1, 1, 1, 4, 4, 4, 3, 3, 3, 2, 2, 2, 4, 7]
boss = [strike('boss', a - 6, BOSSF[a]) if 6 <= a <= 8 else
        strike('boss', 0, BOSSF[a]) if a == 13 else still('boss', BOSSF[a]) for a in range(14)]
TYPES = [[] for _ in range(30)]
TYPES[0] = hero
for t in range(2, 19):
    TYPES[t] = [[[P['npc'], 0, -6]]]
for t in range(19, 24):
    TYPES[t] = soldier
TYPES[24] = boss
TYPES[26] = [[[P['fire0'], 0, 0]], [[P['fire1'], 0, -6]] * 4]
TYPES[29] = [[[P['arrow'], 0, -4]]] * 3 + [[[P['arrow'], 0, -4]] * 8]


def shorts(vals):
    return struct.pack('>%dh' % len(vals), *vals)


partA = shorts([len(PIECES)]) + b''.join(shorts([len(r)] + list(r)) for r in PIECES)
partA += shorts([len(TYPES)])
for anims in TYPES:
    partA += shorts([len(anims)])
    for frames in anims:
        partA += shorts([len(frames)])
        for f in frames:
            partA += shorts([len(f)] + list(f))
assert len(partA) < 48006
STAGE_AT = [48006, 48958, 49200, 49442, 49684, 49922, 50260, 50598, 50900, 51244, 51582, 51926]
FLOOR = [0, 1, 1, 1, 1, 0, 2, 2, 2, 3, 2, 2]     # floor piece per stage: images 10, 12, 9, 11
item = bytearray(partA)
for s, at in enumerate(STAGE_AT):
    block = shorts([4, P['floor%d' % FLOOR[s]], 0, P['wall'], 0, 1, 1, 3, P['thing'], 0, 0])
    item += bytes(at - len(item)) + block
write('res/mapdata.item.bin', bytes(item))

# ---------------------------------------------------------------- maps
# Per map: size, floor boxes, exits (marker, arrow direction, (target map, its marker x, y, _)),
# markers (entity, x, y), objects. Base tile 1 = floor, 2 = wall; walls carry overlay -128 (blocks, not drawn); overlay 1 = an object.
# Exit markers sit where TileMapRenderer.spriteInfo draws the arrows.
L, R, U, D = 0, 1, 2, 3
MAPS = {
    0: dict(size=(24, 63), boxes=[(2, 1, 22, 30), (19, 31, 22, 61)],
            exits=[((2, 24), L, (1, 61, 14, R)), ((21, 61), D, (3, 29, 2, U))],
            marks=[(-15, 11, 10), (-16, 16, 10), (-17, 13, 11), (-18, 15, 11), (-4, 19, 11)],
            things=[(5, 5), (8, 5), (17, 5), (20, 5), (5, 16), (9, 16), (17, 16), (20, 16)]),
    1: dict(size=(64, 24), boxes=[(2, 1, 61, 22)],
            exits=[((2, 14), L, (2, 61, 15, L)), ((61, 14), R, (0, 2, 24, R))],
            marks=[(-4, 30, 6), (-5, 40, 19), (-6, 12, 9)],
            things=[(10, 4), (25, 3), (45, 4), (15, 20), (35, 21), (44, 10)]),
    2: dict(size=(63, 59), boxes=[(1, 1, 61, 57)],
            exits=[((61, 15), R, (1, 2, 14, L)), ((39, 57), D, (4, 6, 2, D))],
            marks=[(-4, 20, 15), (-14, 40, 30), (-22, 25, 45), (-5, 30, 20), (-9, 48, 40)],
            things=[(10, 10), (50, 8), (12, 40), (55, 50)]),
    3: dict(size=(32, 55), boxes=[(1, 2, 30, 53)],
            exits=[((9, 2), U, (4, 38, 58, U)), ((29, 2), U, (0, 21, 61, U)), ((17, 53), D, (5, 33, 2, D))],
            marks=[(-4, 5, 30), (-7, 27, 40)],
            things=[(20, 10), (8, 20), (25, 25), (12, 45)]),
    4: dict(size=(54, 60), boxes=[(1, 2, 52, 58)],
            exits=[((51, 2), U, (0, 21, 61, U)), ((6, 2), U, (2, 39, 57, U)), ((38, 58), D, (3, 9, 2, D))],
            marks=[(-4, 20, 20), (-6, 40, 30), (-9, 15, 45)],
            things=[(30, 10), (10, 30), (45, 45)]),
    5: dict(size=(40, 38), boxes=[(1, 2, 38, 36)],
            exits=[((33, 2), U, (3, 17, 53, U)), ((38, 35), R, (6, 12, 8, R))],
            marks=[(-4, 20, 10), (-5, 23, 10)],
            things=[(10, 8), (28, 8), (10, 25), (28, 25)]),
    6: dict(size=(63, 28), boxes=[(12, 1, 61, 26)],
            exits=[((12, 8), L, (5, 38, 35, L)), ((61, 25), R, (7, 2, 9, R))],
            marks=[(-4, 35, 6), (-5, 45, 20)],
            things=[(20, 15), (30, 22), (50, 5)]),
    7: dict(size=(32, 48), boxes=[(2, 1, 30, 46)],
            exits=[((2, 9), L, (6, 61, 25, L)), ((3, 46), D, (8, 8, 2, D))],
            marks=[(-4, 20, 12), (-5, 25, 30), (-6, 12, 38)],
            things=[(10, 5), (22, 20), (8, 28)]),
    8: dict(size=(60, 59), boxes=[(1, 2, 58, 57)],
            exits=[((8, 2), U, (7, 3, 46, U)), ((58, 23), R, (10, 3, 24, R)), ((24, 57), D, (9, 8, 2, D))],
            marks=[(-4, 30, 15), (-8, 40, 40)],
            things=[(15, 15), (45, 10), (15, 45), (50, 50)]),
    9: dict(size=(22, 18), boxes=[(1, 2, 20, 16)],
            exits=[((8, 2), U, (8, 24, 57, U))],
            marks=[(-4, 12, 11)],
            things=[(4, 8), (17, 6), (16, 14)]),
    10: dict(size=(42, 32), boxes=[(3, 2, 40, 30)],
             exits=[((3, 24), L, (8, 58, 23, L)), ((30, 2), U, (11, 34, 60, U))],
             marks=[(-4, 20, 12), (-8, 32, 22)],
             things=[(10, 8), (36, 10), (15, 28)]),
    11: dict(size=(46, 62), boxes=[(24, 36, 44, 60)],
             exits=[((34, 60), D, (10, 30, 2, D))],
             marks=[(-5, 34, 42), (-4, 28, 46), (-8, 40, 48)],
             things=[(26, 38), (42, 38), (26, 56), (42, 56)]),
}
STEP = {L: (1, 0), R: (-1, 0), U: (0, 1), D: (0, -1)}   # inward step from an exit marker


def exit_rect(x, y, d):
    return (x, y - 1, x, y + 1) if d in (L, R) else (x - 1, y, x + 1, y)


def arrival(mp, ex):
    """Tile the hero reaches on map mp through the exit at marker (x, y): two steps inward."""
    for (x, y), d, _ in MAPS[mp]['exits']:
        if (x, y) == ex:
            sx, sy = STEP[d]
            return x + 2 * sx, y + 2 * sy, {L: R, R: L, U: D, D: U}[d]
    raise KeyError((mp, ex))


def build(m):
    M = MAPS[m]
    w, h = M['size']
    base = [[2] * w for _ in range(h)]
    over = [[-128] * w for _ in range(h)]
    for x0, y0, x1, y1 in M['boxes']:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                base[y][x], over[y][x] = 1, 0
    for x, y in M['things']:
        assert over[y][x] == 0
        over[y][x] = 1
    for e, x, y in M['marks']:
        assert over[y][x] == 0, (m, e)
        over[y][x] = e
    for (x, y), d, _ in M['exits']:
        assert over[y][x] == 0, (m, x, y)
        ax, ay, _ = arrival(m, (x, y))
        assert over[ay][ax] == 0 and not any(in_rect(ax, ay, exit_rect(ex, ey, ed))
                                             for (ex, ey), ed, _ in M['exits']), (m, ax, ay)
    return w, h, base, over


def in_rect(x, y, r):
    return r[0] <= x <= r[2] and r[1] <= y <= r[3]


mapbin = bytearray([len(MAPS)])
bodies = b''
for m in range(12):
    w, h, base, over = build(m)
    mapbin += bytes([w, h])
    bodies += bytes(v for row in base for v in row) + bytes(v & 255 for row in over for v in row)
write('res/mapdata.map', bytes(mapbin) + bodies)

# ---------------------------------------------------------------- scripts
def h2(v):
    return '%02X' % v


def near(x, y):
    """Hero on the tile below a person at (x, y)."""
    return 'C0' + h2(x) + h2(y + 1) + h2(x) + h2(y + 1)


def around(x, y):
    return 'C0' + h2(x - 1) + h2(y - 1) + h2(x + 1) + h2(y + 1)


def go(m, ex):
    x, y, d = arrival(m, ex)
    return 'S02&X1%sR%s%s%s%XS03' % (h2(m), h2(m), h2(x), h2(y), d)


def exits(m):
    out = []
    for (x, y), d, (tm, tx, ty, _) in MAPS[m]['exits']:
        x0, y0, x1, y1 = exit_rect(x, y, d)
        cond = 'C0' + h2(x0) + h2(y0) + h2(x1) + h2(y1)
        out.append(('O0&' if m == 1 else '') + cond + '@' + go(tm, (tx, ty)) + '#')
    return out


def say(t, left=0):
    """Text box mode 0 with text t; left = the speaker's script sprite index as portrait (00 none)."""
    return 'D0' + h2(left) + '00' + h2(t)


MASTER, GIVER, SMITH, FOLK, DRUG = (11, 10), (13, 11), (15, 11), (16, 10), (19, 11)
K = '&K05'
SCRIPTS = {
    0: exits(0) + [
        near(*GIVER) + K + '&R000@' + say(0, 3) + 'H000#',                    # receive quest 0
        near(*GIVER) + K + '&AF00@' + say(1, 3) + 'H200&H001&H002#',          # reward 0, give 1 and 2
        near(*GIVER) + K + '&AF01@' + say(2, 3) + 'H201#',                    # reward quest 1 (孔明 = index 3)
        near(*MASTER) + K + '&RF00&X150@' + say(3) + 'X051#',                 # quest 0: the old master
        near(*MASTER) + K + '@' + say(4) + 'D20A0' + '0000005' + '0000006#',  # yes/no: reset points
        near(*SMITH) + K + '&RF00&X160@' + say(7) + 'X061#',                  # quest 0: the smith
        near(*SMITH) + K + '@J00#',                                           # equipment shop
        near(*DRUG) + K + '&RF00&X170@' + say(8) + 'X071#',                   # quest 0: the druggist
        near(*DRUG) + K + '@J01#',                                            # potion shop
        near(*FOLK) + K + '@' + say(9) + '#',                                 # a townsman talks
    ],
    1: ['O1@' + say(0) + say(1) + 'O0&S02&X100R000E0D2F00S03#'] + exits(1),  # the intro
    2: exits(2) + [
        around(20, 15) + K + '&X100@C1011&X001&' + say(0) + '#',              # three fires
        around(40, 30) + K + '&X110@C1021&X011&' + say(0) + '#',
        around(25, 45) + K + '&X120@C1031&X021&' + say(0) + '#',
        'X101&X111&X121&R101&A001@' + say(1) + 'H101#',                       # quest 1 complete
    ],
    3: exits(3), 4: exits(4),
    5: exits(5) + [
        near(20, 10) + K + '&RF02@' + say(1) + 'H102&H202&H003#',             # meet Liu Bei
        near(20, 10) + K + '&AF03@' + say(2) + 'H203&H004#',                  # A Dou brought back
        near(20, 10) + K + '@' + say(0) + '#',
        near(23, 10) + K + '@' + say(3) + '#',
    ],
    6: exits(6), 7: exits(7), 8: exits(8),
    9: exits(9) + [
        around(12, 11) + K + '&RF03@' + say(0) + 'H103&L01#',                 # rescue A Dou
        around(12, 11) + K + '@' + say(1) + '#',
    ],
    10: exits(10) + ['A104&S004@H204&GE&DE000000#'],                          # ending
    11: exits(11) + ['A004&X141|L101@H104P10' + go(10, (30, 2)) + '#'],     # the boss falls
}
hdr, body, n = [], b'', 0
for m in range(12):
    hdr += [len(body), len(SCRIPTS[m])]
    for line in SCRIPTS[m]:
        assert line.count('#') == 1 and line.endswith('#') and ' ' not in line, line
        body += line.encode('ascii')
    n += len(SCRIPTS[m])
assert n <= 64, n
write('res/script.bin', struct.pack('>h', len(hdr)) + struct.pack('>%di' % len(hdr), *hdr) + body)

# ---------------------------------------------------------------- texts
TEXTS = {
    0: ['孔明：子龙，曹军将至。大战之前，先去城中拜会擅长武学的老者、铁匠铺和药店老板，做好战前休整。',
        '孔明：休整已毕。曹军先锋将过博望坡，速去点燃3处引火的信号！事成之后，再往长坂坡西与主公会合。',
        '孔明：博望坡一把大火，烧得曹军丢盔弃甲。子龙辛苦了！',
        '老者：临阵之时，心要静，枪要快。老夫这点心得，将军记下了。',
        '老者：将军若觉所学有误，老夫可为你散去修为，重新分配属性点与技能点。',
        '老者：将军根基扎实，好自为之。',
        '老者：点数已归还，将军重新修习吧。',
        '铁匠：将军来得正好！好枪好甲，小铺都有，出征前挑一件吧。',
        '药店老板：金创药、凝神丹，战场上少不得，将军多备些。',
        '百姓：听说曹操亲率大军南下，新野怕是守不住了……*有赵将军在，我们就放心了。',
        '重修武学？|不必了|有劳老先生|', '', '', ''],
    1: ['建安十三年，曹操亲率大军南下，曹军先锋张颌已杀到新野西。',
        '赵云：敌众我寡，不可恋战。先回新野，与军师商议破敌之策！',
        '', '', '', ''],
    2: ['引火信号点燃了！', '三处信号尽燃，火烧曹军！'],
    3: [''], 4: [''],
    5: ['刘备：子龙，百姓随军南撤，万万不可失散。',
        '刘备：子龙来得正好！乱军之中，阿斗与夫人失散，听说被困在骁骑营南，快去救出阿斗！',
        '刘备：子龙单骑救主，真乃虎将！曹军中军张颌挡住去路，你为先锋，杀出一条血路！',
        '张飞：俺在这长坂桥头，一声吼便吓退曹军百万！',
        '', '', '', '', '', '', '', '', '', '', ''],
    6: [''], 7: [''], 8: [''],
    9: ['阿斗：（哭声）……*赵云：少主莫怕，子龙来也！（救出了阿斗）',
        '（远处传来婴儿的哭声）'],
    10: ['长坂一战，赵子龙单骑救主，怀抱阿斗于百万军中斩将夺旗，杀透重围。张颌败走，曹军为之丧胆。'
         '自此，常山赵子龙威名传遍天下。　　——全剧终——　　感谢您的游玩！'],
    11: [],
}
TEXT_AT = [0, 4243, 4709, 4797, 4799, 4801, 8648, 8650, 8652, 8654, 9268, 9270]
COUNT = [14, 6, 2, 1, 1, 15, 1, 1, 1, 2, 1, 0]
txt = bytearray()
for m in range(12):
    assert len(TEXTS[m]) == COUNT[m], m
    if COUNT[m] == 0:
        continue                        # map 11 reads nothing; map 10's text may run past 9270
    assert len(txt) <= TEXT_AT[m], m
    txt += bytes(TEXT_AT[m] - len(txt))
    for s in TEXTS[m]:
        b = s.encode('utf-8')           # no U+0000 and no supplementary characters: = modified UTF-8
        txt += struct.pack('>H', len(b)) + b
write('res/mapdata.text.bin', bytes(txt))
print('script lines', n, 'item.bin', len(item), 'map', len(mapbin) + len(bodies), 'text', len(txt))
