#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources/res in the formats the loaders read:
splash logos sp0..sp3.png, date/t.dat (texts), date/p.dat (images), date/animation.dat and the
script file date/s.dat. All art is blank placeholder art: flat colours.
Run: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def png(w, h, pixel):
    """pixel(x, y) -> (r, g, b, a); an RGBA PNG."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def flat(w, h, c):
    return png(w, h, lambda x, y: rgb(c))


def diamond(c):
    """A 32x16 isometric tile of one colour."""
    return png(32, 16, lambda x, y: rgb(c) if abs(x - 15.5) / 16 + abs(y - 7.5) / 8 <= 1 else (0, 0, 0, 0))


def cells(w, h, colours):
    """Cells of w x h side by side, one flat colour each."""
    return png(w * len(colours), h, lambda x, y: rgb(colours[x // w]))


def x11(c):
    # colours that ARGB 4444 keeps exactly: every component a multiple of 17
    return sum(((c >> s & 255) // 17 * 17) << s for s in (0, 8, 16))


def monster(colours_per_palette, palettes):
    """A 40x40 body in the first palette's colours (upper half colour 0, lower half colour 1),
    with every palette laid out along the bottom pixel row, as recolorImage reads them."""
    row = [x11(c) for p in palettes for c in p[:colours_per_palette]]
    width = max(40, len(row))
    def pixel(x, y):
        if y == 40:
            return rgb(row[x]) if x < len(row) else (0, 0, 0, 0)
        if x >= 40:
            return (0, 0, 0, 0)
        return rgb(row[0] if y < 20 else row[1])
    return png(width, 41, pixel)


def palettes(count, size, seed):
    return [[(seed * 0x3a5f17 + p * 0x51a3c7 + i * 0x1f2e3d) & 0xffffff for i in range(size)] for p in range(count)]


def images():
    imgs = [None] * 36
    imgs[0] = cells(16, 32, [0xcc3333, 0x3366cc, 0x33aa55, 0xcc9933])  # the hero, a cell a facing
    imgs[1] = diamond(0x559944)   # grass
    imgs[2] = diamond(0xaa9977)   # road
    imgs[4] = diamond(0x2244aa)   # door
    imgs[5] = flat(16, 24, 0x9944cc)  # roamers
    imgs[6] = flat(16, 24, 0xff8800)
    imgs[7] = diamond(0xffdd44)   # elder
    imgs[8] = diamond(0x44dddd)   # chest
    imgs[9] = diamond(0xaa0000)   # the demon king's seat
    imgs[10] = diamond(0x88ccff)  # spring
    imgs[11] = diamond(0xdd88aa)  # villager
    for i in [3] + list(range(12, 28)):
        imgs[i] = flat(8, 8, 0x808080)
    imgs[28] = monster(14, palettes(2, 14, 1))
    imgs[29] = monster(12, palettes(2, 12, 2))
    imgs[30] = flat(40, 40, 0x66aa22)
    imgs[31] = flat(40, 40, 0x2288aa)
    imgs[32] = monster(6, palettes(6, 6, 3))
    imgs[33] = flat(40, 40, 0x661188)
    imgs[34] = monster(16, palettes(2, 16, 4))
    imgs[35] = flat(40, 40, 0x333333)
    out = struct.pack('>i', len(imgs)) + b''.join(struct.pack('>i', len(p) - 20) for p in imgs)
    for p in imgs:
        assert p[:8] == b'\x89PNG\r\n\x1a\n' and p[-12:] == b'\0\0\0\0IEND\xaeB`\x82'
        out += struct.pack('>i', len(p) - 20) + p[8:-12]
    return out


def shorts(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def frame_set(boxes, frames, anims):
    """boxes: (image, x, y, w, h); frames: (parts [(box, x, y, flags)], hit box (x, y, w, h));
    anims: lists of frame numbers."""
    out = shorts(len(boxes)) + b''.join(shorts(*b) for b in boxes) + shorts(len(frames))
    for parts, hit in frames:
        out += shorts(len(parts)) + b''.join(shorts(*p) for p in parts)
        out += shorts(1, *hit) + shorts(0) + shorts(0)
    out += shorts(len(anims)) + b'\0'
    return out + b''.join(shorts(len(a), *a) for a in anims)


def animations():
    hit = (-8, -6, 16, 12)
    hero_frames = []
    for f in range(4):
        hero_frames += [([(f, -8, -30, 0)], hit), ([(f, -8, -32, 0)], hit)]
    hero_frames += [([(1, -2, -30, 0)], hit), ([(1, -14, -28, 0)], hit), ([(1, -8, -36, 0)], hit)]
    hero_anims = []
    for f in range(4):
        hero_anims += [[2 * f], [2 * f, 2 * f, 2 * f + 1, 2 * f + 1]]
    hero_anims += [[2, 8, 8, 8, 2, 2]] * 6 + [[10, 10, 10, 2, 2]] * 2 + [[9, 9, 9, 9, 2, 2]] * 7 + [[2]] * 5
    hero = frame_set([(0, 16 * f, 0, 16, 32) for f in range(4)], hero_frames, hero_anims)

    def enemy(image):
        box_hit = (-20, -40, 40, 40)
        return frame_set([(image, 0, 0, 40, 40)],
                         [([(0, -20, -40, 0)], box_hit), ([(0, -14, -40, 0)], box_hit),
                          ([(0, -32, -40, 0)], box_hit), ([(0, -28, -44, 0)], box_hit)],
                         [[0, 0, 0, 0], [1, 1, 1, 1, 0, 0]] + [[2, 2, 2, 3, 3, 0]] * 5 + [[0, 0, 0]])

    def roamer(image):
        return frame_set([(image, 0, 0, 16, 24)], [([(0, -8, -22, 0)], hit), ([(0, -8, -24, 0)], hit)],
                         [[0, 0, 0, 1, 1, 1]])

    # group order of GameResources.loadAnimations: idle, run, attack, damage, death, block, jump,
    # rise, speak, look, ready, drop, slide
    groups = [[hero], [], [enemy(i) for i in (28, 29, 30, 31, 32, 34, 33, 35)], [roamer(5), roamer(6)]] + [[]] * 9
    return b''.join(struct.pack('>H', len(g)) + b''.join(g) for g in groups)


def chars(s):
    return b''.join(struct.pack('>H', ord(c)) for c in s)


STORY_1 = ('很久以前，群山之间有一座安静的小村。^^'
           '近来东边的树林里妖气弥漫，山中的妖王醒了过来，'
           '林中的小妖也纷纷出没，村民不敢再进山砍柴。^^'
           '你是村里唯一学过法术的少年。^^'
           '一天清晨，你在村口醒来，手中握着师父留下的飞刀与符咒。^^'
           '师父说过：守护村子，是你的责任。^^'
           '村里的老人们常说，很多年前也有一位法师走进那片树林，'
           '用火符和雷符把妖王封印在林子最深处的石座上。^^'
           '如今封印松动了，夜里常能听见林中传来低沉的吼声，'
           '村口的铃铛也会无风自响。^^'
           '村民们把最后的希望都寄托在你的身上。^^'
           '树林里的小妖白天四处游荡，一旦被它们缠上，就只能拔刀应战。'
           '记住：飞刀和符咒都要消耗法力，法力会慢慢恢复；'
           '打不过的时候，别忘了喝药。^^'
           '打败妖怪能得到经验，经验够了，你的法力和体力都会增长，'
           '还能学会新的法术。^^'
           '村东的大路通向树林，路的尽头有一扇蓝色的门。^^'
           '村子里还有一眼清泉，喝上一口，体力和法力都会恢复。^^'
           '村西的木箱里，师父给你留了些东西，别忘了去看看。^^'
           '天色渐亮，公鸡已经叫过三遍了。^^'
           '去找村里的长老吧，他知道该怎么做。')
STORY_2 = ('妖王倒下了，树林里的妖气渐渐散去。^^'
           '村民们又能进山砍柴、采药。^^'
           '长老说，你已经是真正的法师了。^^'
           '可是远方的群山之中，似乎还有更强的妖怪在等待……')
UI = ['胜败乃兵家常事，重新再来吧！', '返回', '存档退出', '装备', '前方树林有妖怪出没', '宁静的小村']
NAMES = (['铜钥匙', '长老的信', '药草', '地图', '护符', '古书', '水晶', '羽毛', '银币', '骨片',
          '花种', '石板', '铃铛', '戒指', '宝珠'] +
         ['万能药', '小还丹', '大还丹', '回春丹', '小灵丹', '大灵丹', '灵泉水'] +
         ['飞刀', '火符', '雷符', '冰魄', '天罡剑'] +
         ['回气诀', '疗伤术', '复苏术', '火球术', '落雷术', '天火术'] + [''] * 11 +
         ['获得', '', '×', '等级提升！', '：', '！', '经验', '攻击', '', 'HP', 'MP', '+', '', '全满', '-', '：', '，'])


def table(entries):
    return (struct.pack('>ii', len(entries), sum(len(e) for e in entries))
            + b''.join(struct.pack('>H', len(e)) + chars(e) for e in entries))


def texts():
    assert len(NAMES) == 61
    return (struct.pack('>h', len(STORY_1)) + chars(STORY_1) + struct.pack('>h', len(STORY_2)) + chars(STORY_2)
            + table(UI) + table(NAMES))


# ---- scripts: (opcode, operand, ...); an int is a short literal, a str a string, V(n) variable n
class V(int):
    pass


EQ = 10
BRANCH, CALL, END = -1, -2, -4


def operand(v):
    if isinstance(v, str):
        return struct.pack('>bh', 14, len(v)) + chars(v)
    return struct.pack('>bh', 10 if isinstance(v, V) else 11, v)


def instruction(ins):
    if ins[0] == BRANCH:  # (BRANCH, [(a, cmp, b), ...], jump)
        _, conds, jump = ins
        return (struct.pack('>hb', BRANCH, len(conds))
                + b''.join(operand(a) + struct.pack('>b', c) + operand(b) for a, c, b in conds)
                + struct.pack('>h', jump))
    return struct.pack('>hb', ins[0], len(ins) - 1) + b''.join(operand(v) for v in ins[1:])


SCRIPTS = [
    # 0: new game
    [(47,), (4, 1), (2,), (CALL, 1), (24, 3, 3), (25, 1), (6,), (20, 12), (2,),
     (14, '你醒了过来。村里的长老住在东北边，去找他谈谈吧。'), (2,),
     (14, '按2、4、6、8或方向键行走，5键调查，*键打开装备，右软键存档退出。'), (2,)],
    # 1: the village
    [(5, 1), (22, 1, 10, 10), (16, 0, 0, 10, 10, 1, 0), (16, 2, 2, 3, 3, 2, 0), (16, 3, 5, 6, 1, 2, 0),
     (16, 6, 6, 2, 2, 0, 0), (16, 7, 2, 1, 1, 7, 4), (16, 2, 7, 1, 1, 8, 7), (16, 9, 5, 1, 1, 4, 5),
     (16, 5, 8, 1, 1, 10, 10), (16, 1, 2, 1, 1, 11, 11), (15, 5)],
    # 2: the forest
    [(5, 2), (22, 2, 12, 12), (16, 0, 0, 12, 12, 1, 0), (16, 0, 5, 12, 1, 2, 0), (16, 4, 0, 1, 4, 0, 0),
     (16, 7, 7, 2, 2, 0, 0), (16, 0, 5, 1, 1, 4, 6), (16, 11, 10, 1, 1, 9, 8),
     (19, 0, 6, 3), (19, 1, 8, 9), (19, 0, 3, 9), (15, 4)],
    # 3: the reward after a battle
    [(30, 0, 1), (41, 0), (42,)],
    # 4: the elder, two answers
    [(10, 1, 0), (BRANCH, [(V(0), EQ, 0)], 5),
     (14, '长老：孩子，东边树林里的妖怪越来越多了。带上这些药，去打败林中的妖王吧！'), (2,),
     (36, 2, 1, 3), (9, 1, 1), (2,),
     (BRANCH, [(V(0), EQ, 1)], 2), (14, '长老：妖王就在树林的最深处，万事小心。'), (2,)],
    # 5: door to the forest
    [(CALL, 2), (24, 1, 5), (25, 1), (6,)],
    # 6: door back to the village
    [(CALL, 1), (24, 8, 5), (25, 3), (6,)],
    # 7: the chest
    [(10, 2, 0), (BRANCH, [(V(0), EQ, 0)], 4), (27, 32767), (31, 0, 1), (36, 2, 4, 2), (9, 2, 1),
     (BRANCH, [(V(0), EQ, 1)], 2), (14, '箱子是空的。'), (2,)],
    # 8: the demon king
    [(10, 3, 0), (BRANCH, [(V(0), EQ, 0)], 4), (14, '妖王：哼，又来一个送死的！'), (2,), (9, 18, 1), (28, 9, -1, 9),
     (BRANCH, [(V(0), EQ, 1)], 2), (14, '这里已经恢复了平静。'), (2,)],
    # 9: the demon king beaten
    [(30, 0, 1), (41, 0), (42,), (9, 3, 1), (2,), (4, 2), (2,)],
    # 10: the spring
    [(29, 0, 99, 1), (29, 1, 99, 1), (27, 32767), (14, '泉水清凉，体力和法力都恢复了。'), (2,)],
    # 11: a villager
    [(12, 2, 0), (BRANCH, [(V(0), EQ, 0)], 2), (14, '村民：今天天气真好。'), (2,),
     (BRANCH, [(V(0), EQ, 1)], 2), (14, '村民：听说树林里的妖怪怕火。'), (2,)],
]


def scripts():
    bodies = [struct.pack('>h', len(s)) + b''.join(instruction(i) for i in s) for s in SCRIPTS]
    n = len(bodies)
    # offset entry k: from the end of that entry to its script's body
    table, at = b'', 2 * n
    for k, body in enumerate(bodies):
        table += struct.pack('>h', at - 2 * (k + 1))
        at += len(body)
    variables = 8
    return struct.pack('>h', variables) + b'\0' * variables + struct.pack('>h', n) + table + b''.join(bodies)


def main():
    os.makedirs(os.path.join(OUT, 'date'), exist_ok=True)
    logos = [flat(80, 80, 0x3366cc), flat(120, 40, 0xcc3333), flat(120, 40, 0x33aa55), flat(120, 60, 0xe4dc04)]
    files = {'sp%d.png' % i: p for i, p in enumerate(logos)}
    files.update({'date/t.dat': texts(), 'date/p.dat': images(), 'date/animation.dat': animations(),
                  'date/s.dat': scripts()})
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
