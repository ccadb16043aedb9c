#!/usr/bin/env python3
"""Stands in for the maker's asset pipeline: writes the placeholder assets under src/main/assets.

config.json (category tree), per component a PNG thumbnail, its layer images (one solid shape each)
and layers.enc (16-byte IV + AES/CBC/PKCS5 of the layer config JSON), and sound/*.wav (short sine
tones, 16-bit PCM). A sub-category in the free list (security/ComponentPathFilter) is encrypted with
the `free` key of asset-keys.properties, which the cloud stand-in hands out; every other one with
`paid`, which nothing hands out. The output is committed; run `python3 stubs/host/make_assets.py`
only to regenerate it (needs python3 and the openssl command).
"""
import json, math, os, struct, subprocess, zlib, base64

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', '..', 'src', 'main', 'assets')
KEYS = dict(l.strip().split('=', 1) for l in open(os.path.join(HERE, 'asset-keys.properties'))
            if '=' in l and not l.startswith('#'))
FREE = ['\u7535\u6e90', '\u5f00\u5173', '\u5b9a\u503c\u7535\u963b']  # ComponentPathFilter.allowedSegments
TOP = '基本电路'

# component: (sub-category, name, thumbnail colour, width, height,
#             layers [(name, image, x, y, w, h, colour, shape, z)], terminals [(localId, x, y)])
RED, BLACK, GREY, TERM = (220, 40, 40), (40, 40, 40), (150, 150, 160), (200, 170, 40)
COMPONENTS = [
    (FREE[0], '干电池', (60, 110, 200), 120, 60,
     [('body', 'body.png', 10, 10, 100, 40, (60, 110, 200), 'rect', 9),
      ('DC(+3V)', 'pos.png', 0, 24, 12, 12, RED, 'ellipse', 0),
      ('DC(-)', 'neg.png', 108, 24, 12, 12, BLACK, 'ellipse', 1)],
     [('+3V', 6, 30), ('-', 114, 30)]),
    (FREE[1], '单刀开关', (240, 140, 30), 120, 60,
     [('base', 'base.png', 10, 30, 100, 20, GREY, 'rect', 9),
      ('dh-xz(0)', 'open.png', 35, 8, 50, 10, (240, 140, 30), 'rect', 3),
      ('dh-xz(1)', 'closed.png', 35, 22, 50, 10, (40, 170, 70), 'rect', 2),
      ('xn(left)', 'left.png', 0, 34, 12, 12, TERM, 'ellipse', 0),
      ('xn(right)', 'right.png', 108, 34, 12, 12, TERM, 'ellipse', 1)],
     [('left', 6, 40), ('right', 114, 40)]),
    (FREE[2], '10欧电阻', (200, 160, 110), 120, 40,
     [('body', 'body.png', 20, 8, 80, 24, (200, 160, 110), 'rect', 9),
      ('numd=10', 'band.png', 55, 8, 10, 24, (120, 60, 30), 'rect', 2),
      ('xn(left)', 'left.png', 0, 14, 12, 12, TERM, 'ellipse', 0),
      ('xn(right)', 'right.png', 108, 14, 12, 12, TERM, 'ellipse', 1)],
     [('left', 6, 20), ('right', 114, 20)]),
    ('灯泡', '小灯泡0.3A', (250, 220, 60), 80, 80,
     [('good', 'good.png', 20, 6, 40, 40, (230, 230, 230), 'ellipse', 5),
      ('bad', 'bad.png', 20, 6, 40, 40, (90, 90, 90), 'ellipse', 6),
      ('light', 'light.png', 20, 6, 40, 40, (250, 220, 60), 'ellipse', 4),
      ('numd=10', 'base.png', 25, 46, 30, 16, GREY, 'rect', 8),
      ('xn(left)', 'left.png', 14, 62, 12, 12, TERM, 'ellipse', 0),
      ('xn(right)', 'right.png', 54, 62, 12, 12, TERM, 'ellipse', 1)],
     [('left', 20, 68), ('right', 60, 68)]),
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
for sub, name, colour, w, h, layers, terminals in COMPONENTS:
    subs.setdefault(sub, []).append({'name': name, 'children': []})
    base = os.path.join(ASSETS, 'images', TOP, sub)
    png(os.path.join(base, name + '.png'), 48, 48, colour)
    for lname, image, x, y, lw, lh, lcolour, shape, z in layers:
        png(os.path.join(base, name, image), lw, lh, lcolour, shape)
    config = {'width': w, 'height': h,
              'layers': [{'name': l[0], 'image': l[1], 'offsetX': l[2], 'offsetY': l[3], 'z': l[8]} for l in layers],
              'terminals': [{'localId': t[0], 'offsetX': t[1], 'offsetY': t[2]} for t in terminals]}
    encrypt(os.path.join(base, name, 'layers.enc'), json.dumps(config, ensure_ascii=False).encode(),
            KEYS['free' if sub in FREE else 'paid'])
tree = [{'name': TOP, 'children': [{'name': s, 'children': c} for s, c in subs.items()]}]
write(os.path.join(ASSETS, 'config.json'), json.dumps(tree, ensure_ascii=False, indent=1).encode())
for key, freq, seconds in [('gu', 880, 0.08), ('lin', 1320, 0.3), ('qiu', 660, 0.15)]:
    wav(os.path.join(ASSETS, 'sound', key + '.wav'), freq, seconds)
