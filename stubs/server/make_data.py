#!/usr/bin/env python3
"""Writes the binary files of the store stand-in's data folder (stubs/server/data):
each book's PDF (3 pages of text), its covers (plain PNGs), the zoom image and the audio clip.
The text files (users, book properties, XML) are kept by hand. Run: python3 stubs/server/make_data.py
"""
import os
import struct
import zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def pdf(path, title, pages):
    """A plain PDF 1.4 with one Helvetica text page per entry of pages, with a correct xref."""
    objs = []
    n = len(pages)
    page_ids = [4 + 2 * i for i in range(n)]
    objs.append("<< /Type /Catalog /Pages 2 0 R >>")
    objs.append("<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % p for p in page_ids), n))
    objs.append("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    for i, lines in enumerate(pages):
        text = ["BT /F1 24 Tf 72 760 Td (%s) Tj ET" % title]
        y = 700
        for line in lines:
            text.append("BT /F1 14 Tf 72 %d Td (%s) Tj ET" % (y, line))
            y -= 24
        text.append("BT /F1 10 Tf 290 40 Td (%d) Tj ET" % (i + 1))
        stream = "\n".join(text)
        objs.append("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
                    "/Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % (page_ids[i] + 1))
        objs.append("<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream))
    out = b"%PDF-1.4\n"
    offsets = []
    for i, body in enumerate(objs):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (i + 1, body)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n" % (len(objs) + 1)).encode()
    out += b"0000000000 65535 f \n"
    for off in offsets:
        out += ("%010d 00000 n \n" % off).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)).encode()
    write(path, out)


def png(path, width, height, rgb, stripe=None):
    """A plain PNG of one colour; stripe=(rgb, from_row, to_row) paints a band of another colour."""
    raw = b""
    for y in range(height):
        colour = stripe[0] if stripe and stripe[1] <= y < stripe[2] else rgb
        raw += b"\x00" + bytes(colour) * width

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    out = b"\x89PNG\r\n\x1a\n"
    out += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    out += chunk(b"IDAT", zlib.compress(raw, 9))
    out += chunk(b"IEND", b"")
    write(path, out)


def wav(path, millis):
    """A silent 8 kHz, 8-bit mono WAV clip."""
    rate = 8000
    samples = b"\x80" * (rate * millis // 1000)
    header = b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE"
    header += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
    header += b"data" + struct.pack("<I", len(samples))
    write(path, header + samples)


def write(path, data):
    path = os.path.join(DATA, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


pdf("books/1001/1001.pdf", "Scienze della natura", [
    ["Capitolo 1 - Le piante", "Le piante producono il proprio nutrimento", "grazie alla fotosintesi."],
    ["1.1 La foglia", "La foglia cattura la luce del sole.", "Osserva l'immagine ingrandita."],
    ["Capitolo 2 - Gli animali", "Gli animali si nutrono di piante", "o di altri animali.", "Verifica le tue conoscenze."],
])
png("books/1001/cover.png", 60, 80, (46, 125, 50), ((255, 255, 255), 20, 30))
png("books/1001/cover700.png", 140, 200, (46, 125, 50), ((255, 255, 255), 50, 70))
png("books/1001/zoom/z1.png", 120, 90, (129, 199, 132), ((27, 94, 32), 40, 50))

pdf("books/1002/1002.pdf", "Storia antica", [
    ["Capitolo 1 - La preistoria", "Gli esseri umani vivevano di caccia", "e di raccolta."],
    ["Capitolo 2 - Le prime civilta", "Lungo i grandi fiumi nacquero", "le prime citta.", "Ascolta il racconto."],
    ["Capitolo 3 - Roma", "Secondo la leggenda Roma", "fu fondata nel 753 a.C."],
])
png("books/1002/cover.png", 60, 80, (21, 101, 192), ((255, 193, 7), 20, 30))
png("books/1002/cover700.png", 140, 200, (21, 101, 192), ((255, 193, 7), 50, 70))
wav("books/1002/audio/a1.wav", 250)
