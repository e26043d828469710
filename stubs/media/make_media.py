#!/usr/bin/env python3
"""Stands in for the video files behind the playlist's and the providers' stream URLs.

Writes three tiny but valid media files next to itself, each holding half a second of silent
MPEG-1 Layer III (or Opus) audio, which the stub server hands out for every stream:
  tiny.ts    MPEG transport stream (PAT, PMT, PES with MP3 frames), the HLS segment
  tiny.mp4   ISO BMFF (ftyp, moov with one mp4a track, mdat with the same MP3 frames)
  tiny.webm  Matroska/WebM (EBML header with DocType webm, one Opus track, one cluster)
and tiny.png, a 16x24 picture for posters, logos and thumbnails.
Run it again only to remake them: python3 stubs/media/make_media.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))

# One silent MPEG-1 Layer III frame: 64 kbit/s, 44.1 kHz, mono, no CRC. Frame length is
# 144 * 64000 / 44100 = 208 bytes. Side information and main data all zero decode to silence.
FRAME_LEN = 208
SAMPLES_PER_FRAME = 1152
RATE = 44100
MP3_FRAME = bytes([0xFF, 0xFB, 0x50, 0xC0]) + bytes(FRAME_LEN - 4)
FRAMES = 20  # about 0.52 s


def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc


# ---- MPEG-TS -------------------------------------------------------------------------------

PMT_PID, AUDIO_PID = 0x1000, 0x0101


def ts_packets(pid, payload, counter, pcr=None):
    """Splits one PES or PSI payload into 188-byte packets, stuffing the last one."""
    out = []
    first = True
    while payload or first:
        af = b""  # adaptation field body (flags and optional fields)
        if first and pcr is not None:
            af = bytes([0x10]) + struct.pack(">IH", (pcr >> 1) & 0xFFFFFFFF, ((pcr & 1) << 15) | 0x7E00)
        room = 184 - (1 + len(af) if af else 0)
        chunk, payload = payload[:room], payload[room:]
        need = room - len(chunk)
        if need and not af:
            af_total = b"\x00" if need == 1 else bytes([need - 1, 0x00]) + b"\xFF" * (need - 2)
        elif af:
            af_total = bytes([len(af) + need]) + af + b"\xFF" * need
        else:
            af_total = b""
        afc = 0x30 if af_total else 0x10
        hdr = bytes([0x47, (0x40 if first else 0) | (pid >> 8), pid & 0xFF, afc | (counter & 0x0F)])
        pkt = hdr + af_total + chunk
        assert len(pkt) == 188, len(pkt)
        out.append(pkt)
        counter += 1
        first = False
    return out, counter


def psi(table_id, ext, body):
    sec = bytes([table_id]) + struct.pack(">H", 0xB000 | (len(body) + 9)) + struct.pack(">H", ext) + b"\xC1\x00\x00" + body
    return b"\x00" + sec + struct.pack(">I", crc32_mpeg(sec))


def pes_ts(pts):
    return bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, 0x01 | ((pts >> 14) & 0xFE),
                  (pts >> 7) & 0xFF, 0x01 | ((pts << 1) & 0xFE)])


def make_ts():
    pat = psi(0x00, 1, struct.pack(">HH", 1, 0xE000 | PMT_PID))
    pmt = psi(0x02, 1, struct.pack(">HH", 0xE000 | AUDIO_PID, 0xF000) + bytes([0x03]) + struct.pack(">HH", 0xE000 | AUDIO_PID, 0xF000))
    packets, _ = ts_packets(0, pat, 0)
    more, _ = ts_packets(PMT_PID, pmt, 0)
    packets += more
    counter = 0
    for i in range(0, FRAMES, 5):  # five frames per PES
        pts = 90000 + i * SAMPLES_PER_FRAME * 90000 // RATE
        data = MP3_FRAME * min(5, FRAMES - i)
        pes = b"\x00\x00\x01\xC0" + struct.pack(">H", len(data) + 8) + b"\x80\x80\x05" + pes_ts(pts) + data
        more, counter = ts_packets(AUDIO_PID, pes, counter, pcr=pts - 9000)
        packets += more
    return b"".join(packets)


# ---- MP4 -----------------------------------------------------------------------------------

def box(kind, *parts):
    body = b"".join(parts)
    return struct.pack(">I", len(body) + 8) + kind + body


def full(kind, version, flags, *parts):
    return box(kind, struct.pack(">I", (version << 24) | flags), *parts)


def descr(tag, body):
    return bytes([tag, len(body)]) + body


def make_mp4():
    duration = FRAMES * SAMPLES_PER_FRAME
    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 512), b"isomiso2mp41")
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    mvhd = full(b"mvhd", 0, 0, struct.pack(">IIII", 0, 0, RATE, duration), struct.pack(">IH", 0x10000, 0x100),
                bytes(10), matrix, bytes(24), struct.pack(">I", 2))
    tkhd = full(b"tkhd", 0, 3, struct.pack(">IIIII", 0, 0, 1, 0, duration), bytes(8),
                struct.pack(">HHHH", 0, 0, 0x100, 0), matrix, struct.pack(">II", 0, 0))
    mdhd = full(b"mdhd", 0, 0, struct.pack(">IIII", 0, 0, RATE, duration), struct.pack(">HH", 0x55C4, 0))
    hdlr = full(b"hdlr", 0, 0, struct.pack(">I", 0), b"soun", bytes(12), b"SoundHandler\x00")
    es = descr(0x03, struct.pack(">HB", 1, 0) +
               descr(0x04, bytes([0x6B, 0x15]) + bytes(3) + struct.pack(">II", 64000, 64000)) +
               descr(0x06, b"\x02"))
    mp4a = box(b"mp4a", bytes(6), struct.pack(">H", 1), bytes(8), struct.pack(">HHHH", 1, 16, 0, 0),
               struct.pack(">I", RATE << 16), full(b"esds", 0, 0, es))
    stsd = full(b"stsd", 0, 0, struct.pack(">I", 1), mp4a)
    stts = full(b"stts", 0, 0, struct.pack(">III", 1, FRAMES, SAMPLES_PER_FRAME))
    stsc = full(b"stsc", 0, 0, struct.pack(">IIII", 1, 1, FRAMES, 1))
    stsz = full(b"stsz", 0, 0, struct.pack(">II", FRAME_LEN, FRAMES))

    def moov_with(offset):
        stco = full(b"stco", 0, 0, struct.pack(">II", 1, offset))
        stbl = box(b"stbl", stsd, stts, stsc, stsz, stco)
        dinf = box(b"dinf", full(b"dref", 0, 0, struct.pack(">I", 1), full(b"url ", 0, 1)))
        minf = box(b"minf", full(b"smhd", 0, 0, bytes(4)), dinf, stbl)
        return box(b"moov", mvhd, box(b"trak", tkhd, box(b"mdia", mdhd, hdlr, minf)))

    moov = moov_with(0)
    offset = len(ftyp) + len(moov) + 8
    return ftyp + moov_with(offset) + box(b"mdat", MP3_FRAME * FRAMES)


# ---- WebM ----------------------------------------------------------------------------------

def ebml_size(n):
    for length in range(1, 9):
        if n < (1 << (7 * length)) - 1:
            return ((1 << (7 * length)) | n).to_bytes(length, "big")
    raise ValueError(n)


def el(eid, body):
    if isinstance(body, int):
        body = body.to_bytes(max(1, (body.bit_length() + 7) // 8), "big")
    elif isinstance(body, float):
        body = struct.pack(">d", body)
    elif isinstance(body, str):
        body = body.encode()
    return eid + ebml_size(len(body)) + body


def make_webm():
    # 25 silent 20 ms Opus packets (TOC 0xF8: CELT fullband 20 ms, one frame; 0xFF 0xFE: silence).
    header = el(b"\x1A\x45\xDF\xA3", el(b"\x42\x86", 1) + el(b"\x42\xF7", 1) + el(b"\x42\xF2", 4) +
                el(b"\x42\xF3", 8) + el(b"\x42\x82", "webm") + el(b"\x42\x87", 4) + el(b"\x42\x85", 2))
    info = el(b"\x15\x49\xA9\x66", el(b"\x2A\xD7\xB1", 1000000) + el(b"\x44\x89", 500.0) +
              el(b"\x4D\x80", "stub") + el(b"\x57\x41", "stub"))
    opus_head = b"OpusHead" + bytes([1, 1]) + struct.pack("<HIhB", 312, 48000, 0, 0)
    track = el(b"\xAE", el(b"\xD7", 1) + el(b"\x73\xC5", 1) + el(b"\x83", 2) + el(b"\x86", "A_OPUS") +
               el(b"\x63\xA2", opus_head) + el(b"\x56\xAA", 6500000) + el(b"\x56\xBB", 80000000) +
               el(b"\xE1", el(b"\xB5", 48000.0) + el(b"\x9F", 1)))
    tracks = el(b"\x16\x54\xAE\x6B", track)
    blocks = b"".join(el(b"\xA3", b"\x81" + struct.pack(">hB", i * 20, 0x80) + b"\xF8\xFF\xFE") for i in range(25))
    cluster = el(b"\x1F\x43\xB6\x75", el(b"\xE7", 0) + blocks)
    return header + el(b"\x18\x53\x80\x67", info + tracks + cluster)


def make_png(w=16, h=24):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\x00" + bytes([40 + y * 6, 90, 160 - y * 4]) * w for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) +
            chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    for name, data in (("tiny.ts", make_ts()), ("tiny.mp4", make_mp4()), ("tiny.webm", make_webm()),
                       ("tiny.png", make_png())):
        with open(os.path.join(HERE, name), "wb") as f:
            f.write(data)
        print(name, len(data))
