#!/usr/bin/env python3
"""Builds every resource the game loads from the readable data in src/data.

Usage: make_resources.py <data dir> <output dir> [<phone's home>]

Art is a blank one-colour placeholder, music a silent MIDI file; tables, maps
and scripts are written in the binary layouts that their readers expect
(Item, Monster, Npc, TaskList, MagicData, Hero, TileMap, AnimationSet,
ScriptRunner, GameUtils). The phone's home gets the host JVM's MIDI synthesizer
settings that fit the phone's heap, and the JVM's font cache (FontCache.java), so
that the phone need not write it.
"""
import os
import struct
import subprocess
import sys
import zlib

DATA, OUT = sys.argv[1], sys.argv[2]


def rows(name):
    """Yields the tab-separated fields of a data file, skipping comments."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.strip() and not line.startswith("#"):
                yield [field.strip() for field in line.split("\t")]


def write(path, data, root=OUT):
    full = os.path.join(root, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def utf16(text):
    """GameUtils.readUtf16String: unsigned short length, then the chars."""
    return struct.pack(">H", len(text)) + text.encode("utf-16-be")


def png(width, height, colour):
    """A one-colour RGB PNG."""
    rgb = bytes.fromhex(colour)
    raw = b"".join(b"\0" + rgb * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def inverted(data):
    """GameUtils.loadEncryptedImage: int length, then each byte inverted."""
    return struct.pack(">i", len(data)) + bytes(b ^ 0xFF for b in data)


def midi():
    """A silent MIDI file: one track that only waits, then ends."""
    track = b"\x86\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def synthesizer_settings():
    """Stored settings of the host JVM's MIDI synthesizer (java.util.prefs): the
    smallest one, with no default sound bank, so that it fits the phone's heap."""
    settings = {"load default soundbank": "false", "max polyphony": "1", "midi channels": "1",
                "reverb": "false", "chorus": "false", "format": "8000 Hz, 16 bit, mono"}
    entries = "".join('  <entry key="%s" value="%s"/>\n' % item for item in sorted(settings.items()))
    return ('<?xml version="1.0" encoding="UTF-8" standalone="no"?>\n'
            '<!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">\n'
            '<map MAP_XML_VERSION="1.0">\n%s</map>\n' % entries).encode()


def box(text):
    return [int(v) for v in text.split(",")]


def animation(width, height, colour, anchor, spec):
    """AnimationSet: the sheet, one region (the whole sheet), then the sequences.

    spec is a list of "count:frames:ms:x,y,w,h" groups; every frame draws the
    region once, placed by anchor (centre, feet or corner).
    """
    sheet = png(width, height, colour)
    ox, oy = {"centre": (-width // 2, -height // 2), "feet": (-width // 2, 8 - height),
              "corner": (0, 0)}[anchor]
    out = struct.pack(">i", len(sheet)) + sheet
    out += struct.pack(">bHHHH", 1, 0, 0, width, height)
    groups = [group.split(":") for group in spec.split()]
    out += struct.pack(">b", sum(int(g[0]) for g in groups))
    for count, frames, ms, hit in groups:
        x, y, w, h = box(hit)
        for _ in range(int(count)):
            out += struct.pack(">b", int(frames))
            for _ in range(int(frames)):
                out += struct.pack(">hHHHHb", int(ms), x & 0xFFFF, y, w, h, 1)
                out += struct.pack(">bhhb", 0, ox, oy, 0)
    return out


def media():
    for path, size, colour, *anim in rows("art.tsv"):
        width, height = box(size)
        if anim:
            write(path, animation(width, height, colour, anim[0], anim[1]))
        elif path.startswith("/map/cell/"):
            write(path, inverted(png(width, height, colour)))
        else:
            write(path, png(width, height, colour))
    for name in "menu city heaven hole forest house magic".split():
        write("/sound/%s.mid" % name, midi())


def tables():
    goods = list(rows("goods.tsv"))
    out = struct.pack(">h", len(goods))
    for index, (name, item_type, slot, stats) in enumerate(goods):
        values = [int(v) for v in stats.split()]
        out += utf16(name) + struct.pack(">hhh", index, int(item_type), int(slot))
        out += struct.pack(">23h", *(values + [0] * (23 - len(values))))
        write("/goods/%d.png" % index, png(16, 16, "b08d3c"))
    write("/goods/goods.bin", out)

    monsters = list(rows("monster.tsv"))
    out = struct.pack(">b", len(monsters))
    for name, sprite, kind, level, health, attack, defence, size, chase, strength in monsters:
        out += utf16(name) + utf16(sprite) + struct.pack(">bbhhhbbh", int(kind), int(level), int(health),
                                                          int(attack), int(defence), int(size), int(chase),
                                                          int(strength))
        write("/monster/%s.bin" % sprite, animation(20, 24, "7a2a2a", "feet",
                                                    "4:2:150:-8,0,16,12 4:2:150:-8,0,16,12 1:2:100:-8,0,16,12"))
    write("/monster/monster.bin", out)

    npcs = list(rows("npc.tsv"))
    out = struct.pack(">b", len(npcs))
    for name, sprite, image in npcs:
        out += utf16(name) + utf16(sprite) + utf16(image) + utf16(sprite)
        write("/npc/%s.bin" % sprite, animation(16, 24, "3a6ea5", "feet", "4:1:200:-8,0,16,16"))
        write("/npc/%s.png" % image, png(48, 48, "3a6ea5"))
    write("/npc/npc.bin", out)
    write("/npc/hero.png", png(48, 48, "a5793a"))

    tasks = list(rows("task.tsv"))
    out = struct.pack(">b", len(tasks))
    for name, text in tasks:
        out += utf16(name) + utf16(text)
    write("/task.bin", out)

    skills = list(rows("magic.tsv"))
    out = struct.pack(">b", len(skills))
    for index, (name, level, cost, cooldown, duration) in enumerate(skills):
        out += utf16(name) + struct.pack(">bbbb", index, index, int(level), int(cooldown))
        out += utf16("魔法") + struct.pack(">h", int(cost)) + utf16("无") + struct.pack(">hhb", 0, int(duration), 0)
        write("/magic/%d.png" % index, png(16, 16, "3c5ab0"))
    write("/magic/magic.bin", out)

    values = [int(v) for v in next(rows("basevalue.txt"))[0].split()]
    write("/hero/basevalue.bin", struct.pack(">h%dh" % len(values), len(values), *values))

    with open(os.path.join(DATA, "help.txt"), encoding="utf-8") as f:
        text = "|".join(line.strip() for line in f if line.strip())
    encoded = text.encode("utf-8")
    write("/help.bin", struct.pack(">H", len(encoded)) + encoded)


def maps():
    """TileMap: a floor of tile 1 (sheet tile 0); "wall" rectangles block their
    cells with tile 2, the other entries place objects: 25 a chest (centred in
    its cell), any other type a MapCell (top-left corner)."""
    for fields in rows("maps.tsv"):
        map_id, name, sheet, size = fields[:4]
        cols, rows_ = box(size)
        tiles = [[1] * cols for _ in range(rows_)]
        objects = []
        for item in fields[4:]:
            kind, _, where = item.partition(" ")
            x, y, w, h = (box(where) + [1, 1])[:4]
            if kind == "wall":
                for r in range(y, y + h):
                    for c in range(x, x + w):
                        tiles[r][c] = 2 | -0x80000000
            else:
                centre = 8 if kind == "25" else 0
                objects.append((int(kind), 0, x * 16 + centre, y * 16 + centre))
        out = struct.pack(">h", -1) + utf16(name) + utf16(sheet) + struct.pack(">hhbb", cols, rows_, 16, 16)
        out += b"".join(struct.pack(">i", t) for line in tiles for t in line)
        out += struct.pack(">h", len(objects)) + b"".join(struct.pack(">bbhh", *o) for o in objects)
        write("/map/%s.map" % map_id, out)


OPS = {"nop": 0, "jmp": 1, "jeq": 2, "jne": 3, "jgt": 4, "jlt": 5, "jle": 6, "jge": 7, "cmp": 8, "set": 9,
       "add": 10, "sub": 11, "inc": 12, "dec": 13, "mul": 14, "div": 15, "rand": 16, "text": 17,
       "teleport": 18, "pos": 19, "pages": 20, "scroll": 21, "timed": 22, "map": 23, "give": 24,
       "done": 25, "chase": 26, "mstate": 27, "boss": 28, "clear": 29, "walk": 30, "choice": 31,
       "state": 32, "load": 33, "npc": 34, "buy": 35, "sell": 36, "halt": 37, "anim": 38, "menu": 39,
       "image": 40, "close": 41, "gate": 41, "banner": 42, "link": 43}


def assemble(source):
    """ScriptRunner: one string an instruction, char 0 the opcode, numbers as chars."""
    lines, labels = [], {}
    for line in source.splitlines():
        line = line.strip()
        if not line or line.startswith("#"):
            continue
        if line.endswith(":") and " " not in line:
            labels[line[:-1]] = len(lines)
        else:
            lines.append((line.split(" ", 1) + [""])[:2])
    out = []
    for op, arg in lines:
        code, args = OPS[op], arg.split()
        num = lambda *vals: "".join(chr(int(v) & 0xFFFF) for v in vals)
        if 1 <= code <= 7:
            body = chr(labels[arg])
        elif code in (8, 9, 10, 11, 14, 15):
            body = ",".join(args)
        elif code in (16, 19, 23, 30, 32, 35):
            body = num(*args)
        elif code == 18:
            body = num(len(args[0])) + args[0] + num(*args[1:], 0)
        elif code == 27:
            body = num(args[1]) + args[0]
        elif code in (28, 34):
            body = num(*args[1:]) + args[0]
        elif code == 38:
            body = num(*args[:3]) + args[3]
        elif code == 40:
            body = ",".join(args)
        elif code == 41:
            body = num(6 if op == "gate" else 0)
        else:
            body = arg
        out.append(chr(code) + body)
    return struct.pack(">h", len(out)) + b"".join(utf16(s) for s in out)


def scripts():
    for folder in ("script", "npc"):
        for name in sorted(os.listdir(os.path.join(DATA, folder))):
            with open(os.path.join(DATA, folder, name), encoding="utf-8") as f:
                write("/%s/%s.scr" % (folder, name[:-2]), assemble(f.read()))


if len(sys.argv) > 3:
    write(".java/.userPrefs/com/sun/media/sound/softsynthesizer/prefs.xml", synthesizer_settings(), sys.argv[3])
    subprocess.run(["java", "-Djava.awt.headless=true", "-Duser.home=" + sys.argv[3],
                    os.path.join(os.path.dirname(os.path.abspath(__file__)), "FontCache.java")], check=True)
media()
tables()
maps()
scripts()
