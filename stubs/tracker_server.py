"""Stand-in for the tracker server that the Satellite Location Tracker app uploads to.

This is NOT the real server. It keeps everything in memory (lost on exit) and
listens on loopback (127.0.0.1) only.

Start:  python3 stubs/tracker_server.py 8080   (port optional, default 8080)
It prints the base URL, e.g. http://127.0.0.1:8080, which goes into the app's
Settings "server base URL".
"""
import gzip
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
TRACKS = {}    # track_id -> {"token", "name", "url", "points": {point id: point}}
REQUESTS = {}  # request_id -> track_id
BASE_URL = ""


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body=None):
        """Sends a dict as JSON, a str as plain text, or None as an empty body."""
        text = isinstance(body, str)
        data = b"" if body is None else (body if text else json.dumps(body)).encode("utf-8")
        self.send_response(status)
        if body is not None:
            self.send_header("Content-Type", "text/plain; charset=utf-8" if text
                             else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if self.headers.get("Content-Encoding", "").lower() == "gzip":
                raw = gzip.decompress(raw)
            return json.loads(raw.decode("utf-8"))
        except (OSError, EOFError, ValueError):
            return None

    def authorized_track(self, track_id):
        """Returns the track, or None after sending 404/401."""
        track = TRACKS.get(track_id)
        if track is None:
            self.send(404, {"error": "unknown track"})
            return None
        if self.headers.get("Authorization") != "Bearer " + track["token"]:
            self.send(401, {"error": "bad token"})
            return None
        return track

    def do_POST(self):
        parts = self.path.strip("/").split("/")
        body = self.read_json()
        if parts == ["tracks"]:
            if (not isinstance(body, dict) or not isinstance(body.get("request_id"), str)
                    or not body["request_id"] or type(body.get("created_at")) is not int):
                return self.send(400, {"error": "request_id and created_at required"})
            with LOCK:
                track_id = REQUESTS.get(body["request_id"])
                status = 200
                if track_id is None or track_id not in TRACKS:
                    track_id, status = secrets.token_hex(8), 201
                    TRACKS[track_id] = {"token": secrets.token_urlsafe(24),
                                        "name": str(body.get("name") or ""),
                                        "url": BASE_URL + "/view/" + track_id, "points": {}}
                    REQUESTS[body["request_id"]] = track_id
                track = TRACKS[track_id]
                return self.send(status, {"track_id": track_id, "write_token": track["token"],
                                          "view_url": track["url"]})
        if len(parts) == 3 and parts[0] == "tracks" and parts[2] == "points":
            with LOCK:
                track = self.authorized_track(parts[1])
                if track is None:
                    return
                if not isinstance(body, dict) or not isinstance(body.get("p"), list):
                    return self.send(400, {"error": "bad body"})
                if not all(isinstance(p, dict) and isinstance(p.get("i"), str)
                           and all(type(p.get(k)) is int for k in "txy") for p in body["p"]):
                    return self.send(400, {"error": "bad point"})
                accepted = duplicates = 0
                for point in body["p"]:
                    if point["i"] in track["points"]:
                        duplicates += 1
                    else:
                        track["points"][point["i"]] = point
                        accepted += 1
                return self.send(200, {"accepted": accepted, "duplicates": duplicates,
                                       "server_time": int(time.time())})
        self.send(404, {"error": "not found"})

    def do_PATCH(self):
        parts = self.path.strip("/").split("/")
        if len(parts) != 2 or parts[0] != "tracks":
            return self.send(404, {"error": "not found"})
        body = self.read_json()
        with LOCK:
            track = self.authorized_track(parts[1])
            if track is None:
                return
            if not isinstance(body, dict) or not isinstance(body.get("name"), str):
                return self.send(400, {"error": "name required"})
            track["name"] = body["name"]
        self.send(204)

    def do_DELETE(self):
        parts = self.path.strip("/").split("/")
        if len(parts) != 2 or parts[0] != "tracks":
            return self.send(404, {"error": "not found"})
        with LOCK:
            if self.authorized_track(parts[1]) is None:
                return
            del TRACKS[parts[1]]
        self.send(204)

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        with LOCK:
            track = TRACKS.get(parts[1]) if len(parts) == 2 and parts[0] == "view" else None
            if track is None:
                return self.send(404, {"error": "not found"})
            lines = ["Track: " + (track["name"] or "(unnamed)")]
            for p in sorted(track["points"].values(), key=lambda p: p.get("t") or 0):
                line = "%s  %.7f, %.7f" % (
                    time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(p.get("t") or 0)),
                    (p.get("x") or 0) / 1e7, (p.get("y") or 0) / 1e7)
                if p.get("c") is not None:
                    line += "  ±%.1f m" % (p["c"] / 10)
                lines.append(line)
        self.send(200, "\n".join(lines) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    BASE_URL = "http://127.0.0.1:%d" % port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(BASE_URL, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
