#!/usr/bin/env python3
"""Stands in for the maker's asset pipeline: writes the placeholder assets under src/main/assets.

config.json (category tree), per component a PNG thumbnail, its layer images (one solid shape each)
and layers.enc (16-byte IV + AES/CBC/PKCS5 of the layer config JSON), and sound/*.wav (short sine
tones, 16-bit PCM). A sub-category in the free list (security/ComponentPathFilter) is encrypted with
the `free` key of asset-keys.properties, which the cloud stand-in hands out; every other one with
`paid`, which nothing hands out. The output is committed; run `python3 stubs/host/make_assets.py`
only to regenerate it (needs python3 and the openssl command).
"""
import json, math, os, re, struct, subprocess, zlib, base64

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', '..', 'src', 'main', 'assets')
KEYS = dict(l.strip().split('=', 1) for l in open(os.path.join(HERE, 'asset-keys.properties'))
            if '=' in l and not l.startswith('#'))
FREE = ['\u7535\u6e90', '\u5f00\u5173', '\u5b9a\u503c\u7535\u963b']  # ComponentPathFilter.allowedSegments
TOP = '基本电路'
TERMINAL = r'^(?:xn|DC|AC)\((.*)\)$'  # LayerParser's terminal layers

# component: (sub-category, name, thumbnail colour, width, height,
#             layers [(name, image, x, y, w, h, colour, shape, z)])
# A smaller z is drawn on top and hit first. The terminal layers (xn/DC/AC) come first, z 0, 1, ... in list
# order, so that a terminal's index is its layer's index; each one's pin (localId = the layer's inner text)
# sits at the layer's centre. Colours: red/black source poles, gold pins, purple inner taps (dh-child),
# orange/green/blue switch positions, dark knobs, blue slider thumbs, red needles.
RED, BLACK, GREY, TERM = (220, 40, 40), (40, 40, 40), (150, 150, 160), (200, 170, 40)
CHILD, OPEN, CLOSED, THIRD = (150, 80, 200), (240, 140, 30), (40, 170, 70), (60, 110, 220)
KNOB, THUMB, NEEDLE, FACE = (60, 60, 70), (40, 120, 220), (200, 30, 30), (235, 235, 220)


def pin(name, x, y, z, colour=TERM):
    return (name, 'pin_%d.png' % z, x, y, 12, 12, colour, 'ellipse', z)


def child(n, x, y, z):
    return ('dh-child(%d)' % n, 'child%d.png' % n, x, y, 12, 12, CHILD, 'ellipse', z)


COMPONENTS = [
    (FREE[0], '干电池', (60, 110, 200), 120, 60,
     [('body', 'body.png', 10, 10, 100, 40, (60, 110, 200), 'rect', 9),
      ('DC(+3V)', 'pos.png', 0, 24, 12, 12, RED, 'ellipse', 0),
      ('DC(-)', 'neg.png', 108, 24, 12, 12, BLACK, 'ellipse', 1)]),
    (FREE[0], '学生电源', (90, 90, 160), 140, 90,
     [pin('DC(+)', 0, 39, 0, RED), pin('DC(-)', 128, 39, 1, BLACK),
      ('dh-round(15)', 'knob.png', 52, 27, 36, 36, KNOB, 'rect', 2),
      ('nummax=12', 'scale.png', 45, 72, 50, 10, FACE, 'rect', 8),
      ('body', 'body.png', 12, 5, 116, 80, (90, 90, 160), 'rect', 9)]),
    (FREE[0], '交流电源', (180, 90, 200), 160, 120,
     [pin('AC(+)', 0, 4, 0, RED), pin('AC(-)', 148, 4, 1, BLACK), pin('xn(earth)', 148, 106, 2, CLOSED),
      ('dh-td((30,30),(130,30))', 'level.png', 30, 22, 12, 16, THUMB, 'rect', 3),
      ('freq((30,60),(130,60))', 'freq.png', 80, 52, 12, 16, (40, 170, 170), 'rect', 4),
      ('phase((30,90),(130,90))', 'phase.png', 30, 82, 12, 16, (170, 170, 40), 'rect', 5),
      ('nummax=12', 'scale.png', 60, 4, 40, 10, FACE, 'rect', 8),
      ('body', 'body.png', 12, 0, 136, 120, (180, 90, 200), 'rect', 9)]),
    (FREE[1], '单刀开关', (240, 140, 30), 120, 60,
     [('base', 'base.png', 10, 30, 100, 20, GREY, 'rect', 9),
      ('dh-xz(0)', 'open.png', 35, 8, 50, 10, OPEN, 'rect', 3),
      ('dh-xz(1)', 'closed.png', 35, 22, 50, 10, CLOSED, 'rect', 2),
      ('xn(left)', 'left.png', 0, 34, 12, 12, TERM, 'ellipse', 0),
      ('xn(right)', 'right.png', 108, 34, 12, 12, TERM, 'ellipse', 1)]),
    (FREE[1], '单刀双掷开关', (230, 120, 60), 120, 80,
     [pin('xn(0)', 0, 54, 0), pin('xn(1)', 108, 20, 1), pin('xn(2)', 108, 54, 2),
      ('dh-xz(0)', 'to2.png', 30, 52, 60, 10, OPEN, 'rect', 3),
      ('dh-xz(1)', 'to1.png', 30, 24, 60, 10, CLOSED, 'rect', 4),
      ('base', 'base.png', 10, 0, 100, 80, GREY, 'rect', 9)]),
    (FREE[1], '选择开关', (60, 160, 200), 150, 90,
     [pin('xn(0)', 0, 39, 0), pin('xn(1)', 138, 9, 1), pin('xn(2)', 138, 69, 2),
      ('dh-xz(0)', 'off.png', 30, 40, 50, 10, OPEN, 'rect', 3),
      ('dh-xz(1)', 'to1.png', 30, 14, 50, 10, CLOSED, 'rect', 4),
      ('dh-xz(2)', 'to2.png', 30, 66, 50, 10, THIRD, 'rect', 5),
      ('bdh(0)', 'key0.png', 100, 38, 14, 14, OPEN, 'rect', 6),
      ('bdh(1)', 'key1.png', 100, 12, 14, 14, CLOSED, 'rect', 7),
      ('bdh(2)', 'key2.png', 100, 64, 14, 14, THIRD, 'rect', 8),
      ('base', 'base.png', 10, 0, 130, 90, GREY, 'rect', 9)]),
    (FREE[1], '双刀开关', (240, 170, 80), 120, 100,
     [pin('xn(1)', 0, 14, 0), pin('xn(2)', 108, 14, 1), pin('xn(3)', 0, 74, 2), pin('xn(4)', 108, 74, 3),
      ('dh-xz(0)', 'open.png', 35, 36, 50, 10, OPEN, 'rect', 4),
      ('dh-xz(1)', 'closed.png', 35, 54, 50, 10, CLOSED, 'rect', 5),
      ('base', 'base.png', 10, 0, 100, 100, GREY, 'rect', 9)]),
    (FREE[1], '双C开关', (200, 120, 60), 140, 100,
     [pin('xn(1)', 0, 10, 0), pin('xn(2)', 0, 44, 1), pin('xn(3)', 0, 78, 2), pin('xn(4)', 128, 20, 3),
      pin('xn(5)', 128, 68, 4), child(1, 40, 44, 5), child(2, 88, 44, 6),
      ('numd=1', 'numd.png', 50, 80, 40, 10, (120, 60, 30), 'rect', 8),
      ('base', 'base.png', 10, 0, 120, 100, GREY, 'rect', 9)]),
    (FREE[1], '伸缩开关', (120, 200, 120), 120, 80,
     [pin('xn(left)', 0, 34, 0), pin('xn(right)', 108, 34, 1),
      ('dh-td((40,16),(40,50))', 'blade.png', 40, 50, 40, 8, THUMB, 'rect', 2),
      ('dh-td((40,30),(40,34))', 'contact.png', 40, 30, 40, 8, CLOSED, 'rect', 3),
      ('numd=1', 'numd.png', 40, 66, 40, 8, (120, 60, 30), 'rect', 8),
      ('base', 'base.png', 10, 0, 100, 80, GREY, 'rect', 9)]),
    (FREE[2], '10欧电阻', (200, 160, 110), 120, 40,
     [('body', 'body.png', 20, 8, 80, 24, (200, 160, 110), 'rect', 9),
      ('numd=10', 'band.png', 55, 8, 10, 24, (120, 60, 30), 'rect', 3),
      child(1, 54, 14, 2),
      ('xn(left)', 'left.png', 0, 14, 12, 12, TERM, 'ellipse', 0),
      ('xn(right)', 'right.png', 108, 14, 12, 12, TERM, 'ellipse', 1)]),
    ('灯泡', '小灯泡0.3A', (250, 220, 60), 80, 80,
     [('good', 'good.png', 20, 6, 40, 40, (230, 230, 230), 'ellipse', 5),
      ('bad', 'bad.png', 20, 6, 40, 40, (90, 90, 90), 'ellipse', 6),
      ('light', 'light.png', 20, 6, 40, 40, (250, 220, 60), 'ellipse', 4),
      child(1, 34, 20, 2),
      ('numd=10', 'base.png', 25, 46, 30, 16, GREY, 'rect', 8),
      ('xn(left)', 'left.png', 14, 62, 12, 12, TERM, 'ellipse', 0),
      ('xn(right)', 'right.png', 54, 62, 12, 12, TERM, 'ellipse', 1)]),
    ('滑动变阻器', '20欧滑动变阻器', (140, 100, 60), 160, 80,
     [pin('xn(left)', 0, 56, 0), pin('xn(right)', 148, 56, 1), pin('xn(1)', 0, 4, 2), pin('xn(2)', 148, 4, 3),
      ('dh-td((20,22),(128,22))', 'thumb.png', 74, 22, 12, 20, THUMB, 'rect', 4),
      child(1, 74, 4, 5), child(2, 74, 44, 6),
      ('nummax=20', 'scale.png', 60, 68, 40, 10, FACE, 'rect', 7),
      ('bar', 'bar.png', 12, 7, 136, 6, GREY, 'rect', 8),
      ('coil', 'coil.png', 12, 44, 136, 24, (140, 100, 60), 'rect', 9)]),
    ('电表', '电流表', (90, 150, 90), 100, 100,
     [pin('xn(-)', 10, 84, 0, BLACK), pin('xn(+0.6A)', 44, 84, 1, RED), pin('xn(+3A)', 78, 84, 2, RED),
      ('dh-zdx(10,90)', 'needle.png', 47, 20, 6, 50, NEEDLE, 'rect', 3),
      ('numd=0.01', 'shunt.png', 30, 72, 40, 8, (120, 60, 30), 'rect', 8),
      ('face', 'face.png', 5, 5, 90, 75, FACE, 'rect', 9)]),
    ('电表', '电压表', (90, 120, 170), 100, 100,
     [pin('xn(-)', 10, 84, 0, BLACK), pin('xn(+3V)', 44, 84, 1, RED), pin('xn(+15V)', 78, 84, 2, RED),
      ('dh-zdx(10,90)', 'needle.png', 47, 20, 6, 50, NEEDLE, 'rect', 3),
      ('numd=10000', 'coil.png', 30, 72, 40, 8, (120, 60, 30), 'rect', 8),
      ('face', 'face.png', 5, 5, 90, 75, FACE, 'rect', 9)]),
    ('继电器', '继电器触发电流0.1安培', (120, 140, 160), 140, 100,
     [pin('xn(0)', 0, 14, 0), pin('xn(1)', 128, 4, 1), pin('xn(2)', 128, 30, 2), pin('xn(11)', 0, 78, 3),
      pin('xn(12)', 128, 78, 4), child(1, 64, 78, 5),
      ('dh-xz(1)', 'to1.png', 40, 8, 60, 8, OPEN, 'rect', 6),
      ('dh-xz(2)', 'to2.png', 40, 30, 60, 8, CLOSED, 'rect', 7),
      ('numd=20', 'coil.png', 30, 60, 80, 14, (120, 60, 30), 'rect', 8),
      ('base', 'base.png', 10, 0, 120, 100, GREY, 'rect', 9)]),
    ('电铃', '电铃', (200, 60, 60), 120, 100,
     [pin('xn(left)', 0, 84, 0), pin('xn(right)', 108, 84, 1),
      child(1, 20, 60, 2), child(2, 54, 60, 3), child(3, 88, 60, 4),
      ('dh-xz(0)', 'rest.png', 40, 26, 40, 12, OPEN, 'rect', 5),
      ('dh-xz(1)', 'strike.png', 40, 10, 40, 12, CLOSED, 'rect', 6),
      ('numd=10', 'coil.png', 30, 44, 60, 10, (120, 60, 30), 'rect', 8),
      ('bell', 'bell.png', 10, 0, 100, 100, (200, 60, 60), 'ellipse', 9)]),
]


def png(path, w, h, colour, shape='rect'):
    """One solid shape on a transparent ground (RGBA, 8 bit)."""
    rows = b''
    for y in range(h):
        rows += b'\0'
        for x in range(w):
            inside = shape == 'rect' or ((x + .5 - w / 2) / (w / 2)) ** 2 + ((y + .5 - h / 2) / (h / 2)) ** 2 <= 1
            rows += bytes(colour + (255,)) if inside else b'\0\0\0\0'
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
    write(path, data)


def wav(path, freq, seconds, rate=11025):
    n = int(rate * seconds)
    pcm = b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * freq * i / rate) * (1 - i / n)))
                   for i in range(n))
    write(path, b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt '
          + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16) + b'data' + struct.pack('<I', len(pcm)) + pcm)


def encrypt(path, plain, key_b64):
    key, iv = base64.b64decode(key_b64), os.urandom(16)
    out = subprocess.run(['openssl', 'enc', '-aes-%d-cbc' % (len(key) * 8), '-K', key.hex(), '-iv', iv.hex()],
                         input=plain, capture_output=True, check=True).stdout
    write(path, iv + out)


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


subs = {}
for sub, name, colour, w, h, layers in COMPONENTS:
    subs.setdefault(sub, []).append({'name': name, 'children': []})
    base = os.path.join(ASSETS, 'images', TOP, sub)
    png(os.path.join(base, name + '.png'), 48, 48, colour)
    for lname, image, x, y, lw, lh, lcolour, shape, z in layers:
        png(os.path.join(base, name, image), lw, lh, lcolour, shape)
    config = {'width': w, 'height': h,
              'layers': [{'name': l[0], 'image': l[1], 'offsetX': l[2], 'offsetY': l[3], 'z': l[8]} for l in layers],
              'terminals': [{'localId': re.match(TERMINAL, l[0]).group(1), 'offsetX': l[2] + l[4] // 2,
                             'offsetY': l[3] + l[5] // 2} for l in sorted(layers, key=lambda l: l[8])
                            if re.match(TERMINAL, l[0])]}
    encrypt(os.path.join(base, name, 'layers.enc'), json.dumps(config, ensure_ascii=False).encode(),
            KEYS['free' if sub in FREE else 'paid'])
tree = [{'name': TOP, 'children': [{'name': s, 'children': c} for s, c in subs.items()]}]
write(os.path.join(ASSETS, 'config.json'), json.dumps(tree, ensure_ascii=False, indent=1).encode())
for key, freq, seconds in [('gu', 880, 0.08), ('lin', 1320, 0.3), ('qiu', 660, 0.15)]:
    wav(os.path.join(ASSETS, 'sound', key + '.wav'), freq, seconds)
