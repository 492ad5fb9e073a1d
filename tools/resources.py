#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: blank art in flat colours, each image
sized as the code's drawing calls need, and the byte tables and maps the client reads.
Run from the project root: python3 tools/resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, colour, cells=None):
    """A w x h RGBA image of one flat colour; cells=(cw, ch, colours) colours each cell in turn."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            c = colour
            if cells:
                cw, ch, colours = cells
                c = colours[((y // ch) * (w // cw) + x // cw) % len(colours)]
            row += bytes(c) if len(c) == 4 else bytes(c) + b'\xff'
        rows.append(bytes(row))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def res(entries):
    """A .res file: int count, then int length and the bytes of each entry."""
    return struct.pack('>i', len(entries)) + b''.join(struct.pack('>i', len(e)) + e for e in entries)


GREY = (128, 128, 128)
TILES = [[(60, 140, 60), (90, 90, 90), (60, 90, 200), (150, 110, 60), (80, 160, 80), (70, 70, 70), (200, 190, 120), (40, 100, 40)],
         [(190, 180, 150), (110, 70, 50), (60, 90, 200), (160, 160, 160), (200, 190, 160), (90, 60, 40), (220, 220, 220), (140, 130, 110)]]


def game_map(w, h, exits, blocks):
    """Tile layer and collision layer: 0 blocked (the border and blocks), 1 walk, 2 exit."""
    tiles, coll = [], []
    for y in range(h):
        for x in range(w):
            c = 0 if x in (0, w - 1) or y in (0, h - 1) or (x, y) in blocks else 1
            if (x, y) in exits:
                c = 2
            coll.append(c)
            tiles.append({0: 1, 1: 0, 2: 2}[c])
    return struct.pack('>ii', w, h) + bytes(tiles) + bytes(coll)


def main():
    os.makedirs(OUT, exist_ok=True)
    def write(name, data):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    roles = [(200, 60, 60), (60, 60, 200), (200, 200, 60), (60, 200, 200), (200, 60, 200), (240, 150, 50)]
    # Order and sizes as core.GameScreen.loadAssets reads them.
    images = [png(120, 80, c) for c in roles]                                    # iconFrames: 12 cells of 20x40
    images += [png(72, 48, c) for c in roles]                                    # vehicleParts
    images += [png(160, 14, (255, 255, 255)), png(160, 14, (255, 220, 0)), png(160, 14, (255, 255, 255)),
               png(112, 12, (255, 255, 255)), png(160, 12, (255, 120, 0)), png(112, 9, (255, 255, 255))]
    images += [png(216, 24, None, (24, 24, [(200, 120, 40), (60, 160, 220)]))]  # iconGrid: 9 cells of 24x24
    images += [png(140, 20, (240, 200, 0))]                                      # rankIcons
    images += [png(10, 6, (255, 255, 0)), png(10, 6, (255, 255, 0))]            # up and down arrows
    images += [png(12, 8, (255, 255, 0)), png(12, 8, (255, 255, 0))]            # digit picker markers
    images += [png(120, 20, None, (20, 20, roles))]                              # slotIcons
    images += [png(12, 12, (255, 230, 0))] + [png(12, 12, c) for c in roles] + [png(12, 12, (255, 255, 255))]
    images += [png(16, 16, (0, 255, 255)), png(160, 16, (255, 200, 0))]         # exitIcon, smileyIcons
    images += [png(32, 4, None, (4, 4, TILES[i % 2])) for i in range(12)]       # minimapTiles: 4x4 per tile
    images += [png(480, 19, (180, 180, 255)), png(580, 10, (120, 80, 40))]      # badgeImage, frameTiles
    images += [png(30, 30, (80, 60, 40)), png(1056, 22, (200, 200, 80)), png(8, 8, (255, 0, 0)),
               png(14, 14, (255, 215, 0)), png(14, 14, (192, 192, 192)), png(8, 8, (255, 255, 255)),
               png(60, 24, (255, 0, 0)), png(130, 13, (200, 0, 200)), png(12, 12, (255, 80, 80))]
    assert len(images) == 58
    tables = b''
    for t in range(12):
        rows = bytes((x + y) % 8 if y > 5 else 0 for y in range(12) for x in range(12))
        tables += struct.pack('>iii', 8 + len(rows), 12, 12) + rows
    write('init.res', struct.pack('>i', 0) + b''.join(struct.pack('>i', len(i)) + i for i in images) + tables)
    write('0.res', res([png(135, 45, (255, 255, 255, 160)) for _ in range(24)]))   # battle effect sheets
    write('1.res', res([png(20, 32, c) for c in roles]))                            # object icons
    write('2.res', res([png(40, 40, c) for c in roles]))                            # portraits
    write('3.res', res([png(80, 40, None, (20, 20, t)) for t in TILES]))            # tilesets of 20x20 cells
    write('4.res', res([game_map(16, 20, {(8, 0)}, {(4, 6), (5, 6), (6, 6), (11, 12), (11, 13)}),
                        game_map(64, 72, {(8, 71)}, {(7, 9), (8, 9), (9, 9)})]))
    write('logo.png', png(114, 34, (255, 255, 255)))
    write('ring.png', png(84, 28, (255, 200, 0)))
    write('title.png', png(214, 100, (40, 40, 120)))
    write('back.png', png(240, 320, (20, 20, 60)))
    write('button.png', png(110, 138, None, (110, 23, [(90, 90, 160), (70, 70, 140)])))
    write('point.png', png(10, 10, (255, 255, 0)))
    write('time.png', png(60, 22, (40, 40, 40)))
    write('map.png', png(240, 320, (60, 120, 60)))
    write('i.png', png(10, 12, (255, 255, 0)))


if __name__ == '__main__':
    main()
