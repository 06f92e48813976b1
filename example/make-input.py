#!/usr/bin/env python3
"""Makes the start's input files in /tmp/undertone: tones (16-bit PCM WAV) and a small cover PNG."""
import math, os, struct, wave, zlib

out = "/tmp/undertone"
os.makedirs(out, exist_ok=True)


def tone(name, seconds, rate=8000, channels=1, pitch=lambda t: 420.0):
    """A WAV of `seconds`; pitch(t) gives the tone's frequency at t, or 0 for silence."""
    with wave.open(os.path.join(out, name), "wb") as w:
        w.setnchannels(channels)
        w.setsampwidth(2)
        w.setframerate(rate)
        frames = bytearray()
        for i in range(int(seconds * rate)):
            f = pitch(i / rate)
            v = int(0.3 * 32767 * math.sin(2 * math.pi * f * i / rate)) if f else 0
            frames += struct.pack("<h", v) * channels
        w.writeframes(bytes(frames))


# UndertoneAudio: 5 s, a copy of it, 3 s and 1 s.
for name, seconds in (("tone5.wav", 5), ("copy5.wav", 5), ("tone3.wav", 3), ("short1.wav", 1)):
    tone(name, seconds)
# UndertoneWhisper: 4 s, 44.1 kHz stereo, 440 Hz at 0.5–1.7 s and 660 Hz at 2.6–3.4 s.
tone("speech.wav", 4, 44100, 2, lambda t: 440 if 0.5 <= t < 1.7 else 660 if 2.6 <= t < 3.4 else 0)


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


# The widget's cover: 8×6, one colour.
rows = b"".join(b"\0" + bytes((200, 120, 40)) * 8 for _ in range(6))
with open(os.path.join(out, "cover.png"), "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 8, 6, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
