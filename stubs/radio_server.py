#!/usr/bin/env python3
"""Stand-in radio server.

Stands in for the stations' Shoutcast radio servers (live MP3 streams and their Shoutcast v1 status
page 7.html) and for the hosts of the stations' M3U playlists and downloadable audio files, so that the
app and its tests reach them on this machine only (127.0.0.1). For every station number N:

  GET /N/              live stream: icy-* headers, then MP3 frames sent until the client disconnects
  GET /N/7.html        Shoutcast v1 status: currentlisteners,status,peaklisteners,maxlisteners,
                       uniquelisteners,bitrate,songtitle (counted from this server's real state)
  GET /N/playlist.m3u  M3U listing the station's downloadable file and live stream on this server
  GET /N/track.mp3     the downloadable MP3 file

The audio is stubs/tone.mp3 (1 s 440 Hz sine, 32 kbit/s CBR mono, ID3v2 title), looped for streams.
Port: --port or env RADIO_SERVER_PORT (default 8000); listener limit: --max-listeners or env
RADIO_SERVER_MAX_LISTENERS (default 100). Standard library only.
"""
import argparse
import os
import re
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TRACK = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "tone.mp3"), "rb").read()
TAG_SIZE = 10 + sum((b & 0x7F) << (7 * (3 - i)) for i, b in enumerate(TRACK[6:10])) if TRACK[:3] == b"ID3" else 0
FRAMES = TRACK[TAG_SIZE:]  # the MP3 frames without the ID3v2 tag, looped for streams
BITRATE = ([0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160],  # Layer III kbit/s: MPEG-2(.5), MPEG-1
           [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320])[FRAMES[1] >> 3 & 1][FRAMES[2] >> 4]


def read_title(data):
    i = data.find(b"TIT2", 0, TAG_SIZE)
    if i < 0:
        return "Unknown"
    size = struct.unpack(">I", data[i + 4:i + 8])[0]
    text = data[i + 11:i + 10 + size]
    return text.decode("utf-16" if data[i + 10] == 1 else "latin-1").rstrip("\x00")


TITLE = read_title(TRACK)
lock = threading.Lock()
stations = {}  # N -> {"current": int, "peak": int, "clients": set of addresses}


def station(n):
    return stations.setdefault(n, {"current": 0, "peak": 0, "clients": set()})


class Handler(BaseHTTPRequestHandler):
    max_listeners = 100

    def do_GET(self):
        m = re.fullmatch(r"/(\d+)/(7\.html|playlist\.m3u|track\.mp3)?", self.path.split("?")[0])
        if not m:
            return self.send_error(404)
        n, page = m.group(1), m.group(2)
        if page is None:
            self.stream(n)
        elif page == "7.html":
            with lock:
                s = station(n)
                fields = [s["current"], 1, s["peak"], self.max_listeners, len(s["clients"]), BITRATE, TITLE]
            self.reply("text/html", "<html><body>%s</body></html>" % ",".join(str(f) for f in fields))
        elif page == "playlist.m3u":
            base = "http://%s/%s/" % (self.headers.get("Host", "localhost:%d" % self.server.server_port), n)
            self.reply("audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,%s\n%strack.mp3\n#EXTINF:-1,Radio %s live\n%s\n"
                       % (TITLE, base, n, base))
        else:
            self.reply("audio/mpeg", TRACK)

    def reply(self, content_type, body):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self, n):
        with lock:
            s = station(n)
            if s["current"] >= self.max_listeners:
                return self.send_error(503, "Server full")
            s["current"] += 1
            s["peak"] = max(s["peak"], s["current"])
            s["clients"].add(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", "Radio %s" % n)
            self.send_header("icy-genre", "Test")
            self.send_header("icy-br", str(BITRATE))
            self.send_header("icy-pub", "0")
            self.end_headers()
            chunk = BITRATE * 1000 // 8 // 4  # a quarter second of audio
            pos = 0
            while True:
                data = (FRAMES[pos:] + FRAMES)[:chunk]
                pos = (pos + chunk) % len(FRAMES)
                self.wfile.write(data)
                self.wfile.flush()
                time.sleep(0.25)
        except (BrokenPipeError, ConnectionResetError, ConnectionAbortedError):
            pass
        finally:
            with lock:
                s["current"] -= 1


def main():
    parser = argparse.ArgumentParser(description="Stand-in Shoutcast radio server")
    parser.add_argument("--port", type=int, default=int(os.environ.get("RADIO_SERVER_PORT", "8000")))
    parser.add_argument("--max-listeners", type=int, default=int(os.environ.get("RADIO_SERVER_MAX_LISTENERS", "100")))
    args = parser.parse_args()
    Handler.max_listeners = args.max_listeners
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == "__main__":
    main()
