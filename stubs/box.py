#!/usr/bin/env python3
"""Stand-in for the TV/projector box that the app casts to: a test stand-in, not the real device.

Written from what the app's sources send and read: answers the UDP discovery probe; takes the TCP
command connection (name line, argument lines, blank line, CRLF) and prints each command; fetches
cast and saved files from the app's HTTP server (peer address, port from `auth`); keeps the player
state the remotes poll; takes the mirror streams on 51030/51040. It talks only to its peers.
"""
import argparse
import io
import os
import signal
import socket
import struct
import threading
import time
import urllib.parse
import urllib.request
import wave
from datetime import datetime, timezone

MAGIC = b"FindECloudBox"
NTP_TO_UNIX = 2208988800
# MirrorConfig.PORT_PRIMARY (video) / PORT_SECONDARY (audio). Each stream: a header of three int32
# (version, width/height or sample rate/channels), then frames: int32 length, NTP uint32 seconds
# and uint32 fraction, payload (AndroidMirrorScreenCaptureService's Javadoc)
MIRROR_PORTS = (51030, 51040)
KEY_VOLUME_UP, KEY_VOLUME_DOWN = 24, 25  # Android key codes, as KEYEVENT sends them
MAX_VOLUME = 15
FEATURES = "video,audio,image,document,savefile,mirror"  # what this stand-in does
# a direct opener: proxy settings of the environment must never redirect a fetch elsewhere
OPENER = urllib.request.build_opener(urllib.request.ProxyHandler({}))


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, flush=True)


def media_duration(data, fallback):
    """Length in ms of a WAV or MP4/3GP/M4A file (from its header), else `fallback`."""
    try:
        if data[:4] == b"RIFF" and data[8:12] == b"WAVE":
            with wave.open(io.BytesIO(data)) as w:
                return int(w.getnframes() * 1000 / w.getframerate())
        i = data.find(b"mvhd")
        if i > 0:
            if data[i + 4] == 1:
                scale, dur = struct.unpack(">IQ", data[i + 24:i + 36])
            else:
                scale, dur = struct.unpack(">II", data[i + 16:i + 24])
            if scale:
                return int(dur * 1000 / scale)
    except Exception as e:  # an unreadable header falls back like an unknown format
        log("duration not read:", e)
    return fallback


class Player:
    """The box's one screen: a media player (audio/video) and an image view."""

    def __init__(self, max_volume, fallback_ms):
        self.lock = threading.Lock()
        self.max_volume, self.volume, self.fallback_ms = max_volume, max_volume // 2, fallback_ms
        self.kind = self.path = None  # kind: 'audio', 'video' or 'other'
        self.state = "idle"  # idle, loading, playing, paused, ended
        self.duration = self.pos = 0
        self.since, self.end_told = 0.0, False  # since: when playing last went on from self.pos
        self.image, self.rotation = None, 0  # the image shown (path) and its turn in degrees

    def _position(self):
        if self.state == "playing":
            p = self.pos + int((time.monotonic() - self.since) * 1000)
            if p >= self.duration:
                self.state, self.pos, self.end_told = "ended", self.duration, False
                log("player: end of", self.path)
                return self.duration
            return p
        return self.pos

    def open(self, kind, path):
        with self.lock:
            if kind == "image":
                self.image, self.rotation = None, 0
            else:
                self.kind, self.path, self.state, self.duration, self.pos = kind, path, "loading", 0, 0

    def loaded(self, kind, path, data):
        with self.lock:
            if kind == "image":
                self.image = path
                log("image: showing", path, len(data), "bytes")
            elif path == self.path and self.state == "loading":
                self.duration = media_duration(data, self.fallback_ms)
                self.state, self.pos, self.since = "playing", 0, time.monotonic()
                log("player: playing", path, "duration", self.duration, "ms")

    def failed(self, kind, path):
        with self.lock:
            if kind != "image" and path == self.path:
                self.state, self.kind, self.path = "idle", None, None

    def media(self, cmd, arg):
        """MediaControl: returns the reply text or None."""
        with self.lock:
            pos = self._position()
            if cmd == "getPlayingInfo":
                if self.state == "idle":
                    d = p = -1
                elif self.state == "loading":
                    d = p = 0
                elif self.state == "ended":
                    d = self.duration
                    # audio remote moves on at -2 (once); video remote at repeated -3
                    if self.kind == "video":
                        p = -3
                    else:
                        p = self.duration if self.end_told else -2
                        self.end_told = True
                else:
                    d, p = self.duration, pos
                return "duration:%d position:%d volume:%d maxvolume:%d playing:%d" % (
                    d, p, self.volume, self.max_volume, self.state == "playing")
            if cmd == "getCurrentPos":
                return str(max(pos, 0) if self.state != "idle" else 0)
            if cmd in ("play", "pause") and self.state in ("playing", "paused", "ended"):
                if cmd == "play" and self.state == "ended":
                    self.pos = 0
                else:
                    self.pos = pos
                self.state, self.since = ("playing" if cmd == "play" else "paused"), time.monotonic()
            elif cmd == "seekTo" and self.state in ("playing", "paused", "ended"):
                self.pos = min(max(int(float(arg)), 0), self.duration)
                self.since = time.monotonic()
                if self.state == "ended":
                    self.state = "paused"
            elif cmd == "setVolume":
                self.volume = min(max(int(float(arg)), 0), self.max_volume)
            elif cmd == "finish":
                self.state, self.kind, self.path = "idle", None, None
            else:
                return None
            log("player: %s pos %d/%d volume %d/%d" % (
                self.state, self.pos, self.duration, self.volume, self.max_volume))
        return None

    def key(self, code):
        if code in (KEY_VOLUME_UP, KEY_VOLUME_DOWN):
            with self.lock:
                self.volume = min(max(self.volume + (1 if code == KEY_VOLUME_UP else -1), 0), self.max_volume)
                log("player: volume %d/%d" % (self.volume, self.max_volume))

    def image_control(self, cmd, args):
        with self.lock:
            if cmd == "imagecurrentpos":
                if self.image is None:
                    return "imagecurrentpos:none"
                return "imagecurrentpos:%s@%d" % (os.path.basename(self.image), self.rotation)
            if cmd == "rotate" and args:
                self.rotation = (self.rotation + int(float(args[0]))) % 360
            elif cmd == "finish":
                self.image = None
            log("image: %s %s on %s, rotation %d" % (cmd, " ".join(args), self.image, self.rotation))
        return None


class Box:
    def __init__(self, opts):
        self.opts = opts
        self.player = Player(MAX_VOLUME, opts.default_duration)
        self.last_web_port = 0
        self.sockets = []
        os.makedirs(opts.save_dir, exist_ok=True)

    def listen(self, kind, port):
        s = socket.socket(socket.AF_INET, kind)
        if kind == socket.SOCK_STREAM:
            s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
            s.bind((self.opts.bind, port))
            s.listen(8)
        else:
            s.bind((self.opts.bind, port))
        self.sockets.append(s)
        return s

    def start(self):
        udp = self.listen(socket.SOCK_DGRAM, self.opts.discovery_port)
        threading.Thread(target=self.discovery, args=(udp,), daemon=True).start()
        for port, handler in [(self.opts.port, self.commands)] + [(p, self.mirror) for p in MIRROR_PORTS]:
            threading.Thread(target=self.accept, args=(self.listen(socket.SOCK_STREAM, port), handler),
                             daemon=True).start()
        log("box '%s' on %s: discovery udp %d, commands tcp %d, mirror tcp %s, saving to %s" % (
            self.opts.name, self.opts.bind, self.opts.discovery_port, self.opts.port,
            "/".join(map(str, MIRROR_PORTS)), self.opts.save_dir))

    def discovery(self, udp):
        while True:
            data, addr = udp.recvfrom(2048)
            n = struct.unpack(">I", data[12:16])[0] if len(data) >= 16 else 0
            if len(data) >= 20 + len(MAGIC) and data[20:20 + n] == MAGIC:
                reply = "ECloudBox516:%s:%d:%d:reg:sn=%s" % (
                    self.opts.name, self.opts.port, self.opts.speaker_port, self.opts.sn)
                udp.sendto(reply.encode(), addr)
                log("discovery: probe from %s:%d, replied %s" % (addr[0], addr[1], reply))
            else:
                log("discovery: ignored %d bytes from %s:%d" % (len(data), addr[0], addr[1]))

    def accept(self, server, handler):
        while True:
            conn, addr = server.accept()
            threading.Thread(target=handler, args=(conn, addr), daemon=True).start()

    def commands(self, conn, addr):
        log("command connection from %s:%d" % addr)
        peer = {"ip": addr[0], "web_port": 0}
        buf = b""
        try:
            while True:
                data = conn.recv(4096)
                if not data:
                    break
                buf += data
                while b"\r\n\r\n" in buf:
                    raw, buf = buf.split(b"\r\n\r\n", 1)
                    if not raw.strip():
                        continue
                    lines = raw.decode("utf-8", "replace").split("\r\n")
                    log("command from %s: %r" % (addr[0], lines))
                    try:
                        reply = self.command(lines[0].strip(), [l.strip() for l in lines[1:]], peer)
                    except ValueError as e:
                        log("  bad argument:", e)
                        continue
                    if reply is not None:
                        conn.sendall(reply.encode())
                        log("  replied %r" % reply)
        except OSError as e:
            log("command connection error:", e)
        finally:
            conn.close()
            log("command connection from %s:%d closed" % addr)

    def command(self, name, args, peer):
        words = args[0].split() if args else []
        if name == "auth" and len(words) >= 2:
            peer["web_port"] = self.last_web_port = int(words[1])
            log("  auth: storage %s, web port %d, mode %s" % (words[0], peer["web_port"], words[2:]))
        elif name == "CheckACK":
            return "ACK"
        elif name == "getFeatures":
            return "server_features:" + FEATURES
        elif name in ("Openfile", "Savefile") and len(words) >= 2:
            self.fetch(name == "Savefile", peer, words[1], words[2] if len(words) > 2 else "")
        elif name == "MediaControl" and words:
            return self.player.media(words[0], words[1] if len(words) > 1 else "0")
        elif name == "ImageControl" and words:
            return self.player.image_control(words[0], words[1:])
        elif name == "KEYEVENT" and words and words[0].lstrip("-").isdigit():
            self.player.key(int(words[0]))
        elif name == "ControlWifi" and len(args) >= 5:
            log("  wifi: join ssid %r bssid %s security %s enterprise %s (password %d chars)" % (
                args[2], args[0], args[3], args[4], len(args[1])))
        return None

    def fetch(self, save, peer, enc_path, mime):
        path = urllib.parse.unquote_plus(enc_path)
        kind = mime.split("/")[0] if mime.split("/")[0] in ("audio", "video", "image") else "other"
        if not save:
            self.player.open(kind, path)
        port = peer["web_port"] or self.last_web_port
        if not port:
            log("  no web port known (no auth yet): cannot fetch", path)
            return None if save else self.player.failed(kind, path)
        # the encoded path goes out as the app wrote it
        url = "http://%s:%d%s" % (peer["ip"], port, enc_path)
        threading.Thread(target=self._fetch, args=(save, url, path, kind), daemon=True).start()

    def _fetch(self, save, url, path, kind):
        try:
            with OPENER.open(url, timeout=30) as r:
                data = r.read()
                log("  fetched %s: %d %s, %d bytes" % (url, r.status, r.headers.get("Content-Type"), len(data)))
        except Exception as e:
            log("  fetch %s failed: %s" % (url, e))
            return None if save else self.player.failed(kind, path)
        if save:
            target = os.path.join(self.opts.save_dir, os.path.basename(path) or "unnamed")
            with open(target, "wb") as f:
                f.write(data)
            log("  saved %d bytes to %s" % (len(data), target))
        else:
            self.player.loaded(kind, path, data)

    def mirror(self, conn, addr):
        port = conn.getsockname()[1]
        tag = "mirror:%d" % port
        log("%s connection from %s:%d" % (tag, addr[0], addr[1]))
        f = conn.makefile("rb")
        frames = total = 0
        try:
            head = f.read(12)
            if len(head) < 12:
                return log("%s: short header %r" % (tag, head))
            v, a, b = struct.unpack(">iii", head)  # the service's Javadoc gives this layout
            log("%s header: version %d, " % (tag, v) + ("%d x %d pixels" if port == MIRROR_PORTS[0]
                                                       else "%d Hz, %d channels") % (a, b))
            while True:
                h = f.read(12)
                if len(h) < 12:
                    break
                length, sec, frac = struct.unpack(">iII", h)
                if not 0 <= length <= 64 << 20:
                    rest = len(f.read())
                    log("%s: unexpected frame length %d; %d more raw bytes" % (tag, length, rest))
                    total += rest
                    break
                data = f.read(length)
                frames += 1
                total += len(data)
                ntp = sec + frac / 2 ** 32
                when = datetime.fromtimestamp(ntp - NTP_TO_UNIX, timezone.utc) if ntp > NTP_TO_UNIX else "?"
                log("%s frame %d: %d bytes, ntp %.6f (%s)%s" % (
                    tag, frames, len(data), ntp, when, "" if len(data) == length else " (cut short)"))
        except OSError as e:
            log("%s error: %s" % (tag, e))
        finally:
            conn.close()
            log("%s closed: %d frames, %d payload bytes" % (tag, frames, total))


def main():
    p = argparse.ArgumentParser(description="Stand-in TV/projector box for the app (test use only).")
    p.add_argument("--name", default="StandInBox", help="device name in the discovery reply")
    p.add_argument("--port", type=int, default=2012, help="TCP command port (discovery reply)")
    p.add_argument("--speaker-port", type=int, default=25123, help="speaker port named in the reply")
    p.add_argument("--sn", default="0x0516", help="serial number (reply field sn=<sn>)")
    p.add_argument("--bind", default="127.0.0.1", help="address to listen on (e.g. 0.0.0.0)")
    p.add_argument("--discovery-port", type=int, default=48689, help="UDP discovery port")
    p.add_argument("--save-dir", default=os.path.join(os.getcwd(), "box-saved"),
                   help="folder where Savefile keeps fetched files")
    p.add_argument("--run-time", type=float, default=0, help="seconds until it stops (0: until signalled)")
    p.add_argument("--default-duration", type=int, default=60000,
                   help="ms played for media whose length the box cannot read (not WAV/MP4)")
    opts = p.parse_args()
    stop = threading.Event()
    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda n, f: stop.set())
    box = Box(opts)
    box.start()
    deadline = time.monotonic() + opts.run_time if opts.run_time > 0 else None
    while not stop.wait(0.5):
        if deadline and time.monotonic() >= deadline:
            break
    log("box stopping")
    for s in box.sockets:
        s.close()


if __name__ == "__main__":
    main()
