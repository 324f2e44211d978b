#!/usr/bin/env python3
# A plain stand-in for the GAMEPORT ad and sign-in server, for running and testing the
# game on this machine; not the real service. Written from the callers in
# src/main/java/ad/runtime/AdRuntime.java (processLogin, processResponse, loadCacheBlocks,
# decodeResponse, reportScore); Python 3 standard library only.
#
#   python3 stubs/gameport_stub.py [PORT]      (or GAMEPORT_PORT=...; default 8642)
#   GAMEPORT_DATA=dir   users.json and requests.log go there (default stubs/data/)
#   GAMEPORT_ADS=file   ad blocks to serve (default stubs/ads.json)
#
# GET /doLog?apid=A&uname=N&upass=H[&reg=1]   ->  "U:<user id>;"  or  "U:-1;" (refused)
# POST /doProc?apid=A&uid=I&upass=H[&d=D]     ->  "U:<user id>;C:<n>;" + n ad blocks, or "U:-1;"
import base64
import json
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote_to_bytes

HERE = os.path.dirname(os.path.abspath(__file__))
DATA_DIR = os.environ.get("GAMEPORT_DATA") or os.path.join(HERE, "data")
ADS_FILE = os.environ.get("GAMEPORT_ADS") or os.path.join(HERE, "ads.json")
USERS_FILE = os.path.join(DATA_DIR, "users.json")
LOG_FILE = os.path.join(DATA_DIR, "requests.log")
LOCK = threading.Lock()
REFUSED = b"U:-1;"  # AdRuntime: any first field other than U:<id != -1> is a refusal
IMAGE_REF = re.compile(r"I:([^:;]):\{img:([\w.-]+)\}")


def java_hash(s):
    """AdRuntime.hashString: Java int arithmetic over the UTF-16 chars of s."""
    b = s.encode("utf-16-be")
    h = lh = 0
    for i in range(0, len(b), 2):
        c = b[i] << 8 | b[i + 1]
        h = ((h * -2128831035) & 0xFFFFFFFF) ^ c
        lh = (lh * 131 + c) & 0xFFFFFFFF
    r = (h * lh) & 0xFFFFFFFF
    return r - (1 << 32) if r >= 1 << 31 else r


def load_json(path, empty):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except FileNotFoundError:
        return empty


def save_users(db):
    os.makedirs(DATA_DIR, exist_ok=True)
    tmp = USERS_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(db, f, indent=1, ensure_ascii=False)
    os.replace(tmp, USERS_FILE)


def load_ads():
    """Reads ads.json and checks each body can pass through AdRuntime's readers."""
    ads = load_json(ADS_FILE, None)
    if ads is None:
        raise ValueError("no ads file " + ADS_FILE)
    images = {k: base64.b64decode(v) for k, v in ads.get("images", {}).items()}
    for name, png in images.items():
        if not png.startswith(b"\x89PNG\r\n\x1a\n"):
            raise ValueError("image %s is not a PNG" % name)
    for ad in ads.get("blocks", []):
        body = ad["body"]
        text = IMAGE_REF.sub("", body)
        for m in IMAGE_REF.finditer(body):
            if m.group(2) not in images:
                raise ValueError("block %s: no image %s" % (ad["id"], m.group(2)))
        if re.search(r"[BDP]:|\{img:|;;", text) or not body[:1].isalpha():
            raise ValueError("block %s: body has B:/D:/P:, a bad {img:} or ';;', "
                             "or does not start with an item letter" % ad["id"])
    return ads, images


def encode_block(ad, images, now_ms):
    """B:<id>:<mode>:<expiry>:<count>:0:<score>;<body>, images as P:I:<a>:<size>:<bytes>."""
    head = "B:%d:%d:%d:%d:0:%d;" % (int(ad["id"]), int(ad.get("mode", 1)),
                                    now_ms + int(ad.get("expires_in_s", 86400)) * 1000,
                                    int(ad.get("count", -1)), int(ad.get("score", 0)))
    out, pos, body = bytearray(head.encode()), 0, ad["body"]
    for m in IMAGE_REF.finditer(body):
        png = images[m.group(2)]
        out += body[pos:m.start()].encode("utf-8")
        out += ("P:I:%s:%d:" % (m.group(1), len(png))).encode("utf-8") + png
        pos = m.end()
    return bytes(out + body[pos:].encode("utf-8"))


def as_int(s, default=0):
    try:
        return int(s)
    except (TypeError, ValueError):
        return default


def left(ad, views):
    """A block's showings left: its count less the views reported of it; -1 = no limit."""
    count = int(ad.get("count", -1))
    return count if count < 0 else max(count - views.get(str(ad["id"]), 0), 0)


def parse_report(text):
    """The POST body of AdRuntime.reportScore: ';'-separated records with ':' fields."""
    rep = {"blocks": [], "reqb": 0}
    for rec in text.split(";"):
        key, _, rest = rec.partition(":")
        f = rest.split(":")
        if key == "I" and len(f) >= 7:  # I:3:<width>:<height>:<model>:<locale>:IMEI=<imei>:
            rep.update(runtime=f[0], screen=f[1] + "x" + f[2], model=":".join(f[3:-3]),
                       locale=f[-3], imei=f[-2][5:] if f[-2].startswith("IMEI=") else f[-2])
        elif key in ("CT", "LT", "RT", "REQB"):
            rep[key.lower()] = as_int(f[0])
        elif key == "SCORE":  # SCORE:<score>:H=<hashString(appName + userName + score)>
            rep["score"] = as_int(f[0], None)
            rep["h"] = f[1][2:] if len(f) > 1 and f[1].startswith("H=") else None
        elif key == "B":  # B:<id>:<views>:<reported>:<extra>
            f = rest.split(":", 3) + ["", "", ""]
            rep["blocks"].append({"id": f[0], "views": as_int(f[1]), "reported": as_int(f[2]),
                                  "extra": f[3]})
    return rep


def do_log(q):
    name, upass, apid = q.get("uname", ""), q.get("upass", ""), q.get("apid", "")
    with LOCK:
        db = load_json(USERS_FILE, {"next_id": 1, "users": {}})
        user = db["users"].get(name)
        if q.get("reg") == "1":
            # '|' and '#' would break the "uname#N|upass#P|" record AdRuntime keeps
            if user or not name or not upass or re.search(r"[|#]", name):
                return REFUSED, "register refused"
            uid = str(db["next_id"])
            db["next_id"] += 1
            db["users"][name] = {"id": uid, "upass": upass, "apid": apid, "created": int(time.time())}
            save_users(db)
            return ("U:%s;" % uid).encode(), "registered %s as %s" % (name, uid)
    if user and user["upass"] == upass:
        return ("U:%s;" % user["id"]).encode(), "signed in %s" % name
    return REFUSED, "sign-in refused"


def do_proc(q, body):
    uid, upass, apid = q.get("uid", ""), q.get("upass", ""), q.get("apid", "")
    rep = parse_report(body.decode("utf-8", "replace"))
    with LOCK:
        db = load_json(USERS_FILE, {"next_id": 1, "users": {}})
        name = next((n for n, u in db["users"].items() if u["id"] == uid), None)
        if name is None or db["users"][name]["upass"] != upass:
            return REFUSED, "doProc refused"
        user = db["users"][name]
        score = rep.get("score")
        app = apid.rsplit("-", 1)[0]  # fxGetAppID() is MIDlet-Name + "-" + MIDlet-Version
        verified = score is not None and rep.get("h") == str(java_hash(app + name + str(score)))
        if verified:
            best = user.setdefault("best_score", {})
            best[apid] = max(best.get(apid, score), score)
        user["play_time_ms"] = user.get("play_time_ms", 0) + max(rep.get("rt", 0), 0)
        views = user.setdefault("ad_views", {})
        for b in rep["blocks"]:
            views[b["id"]] = views.get(b["id"], 0) + b["views"]
        user["last_proc"] = dict(rep, time=int(time.time()), apid=apid, d=q.get("d"),
                                 score_verified=verified)
        save_users(db)
    ads, images = load_ads()
    # at most the REQB blocks AdRuntime asks for (reportScore), each with the showings its
    # count leaves after the views the user's phone has reported; a spent block is not sent
    want = max(rep["reqb"], 0)
    blocks = (dict(a, count=left(a, views)) for a in ads.get("blocks", []))
    live = sorted((a for a in blocks if a["count"] != 0), key=lambda a: -int(a.get("score", 0)))[:want]
    now_ms = int(time.time() * 1000)
    out = ("U:%s;C:%d;" % (uid, len(live))).encode() + b"".join(encode_block(a, images, now_ms) for a in live)
    return out, "user %s score %s (%s), %d block(s) sent" % (
        name, score, "verified" if verified else "not verified", len(live))


def parse_query(query):
    """AdRuntime sends the user name URL-encoded (UTF-8 bytes as %XX): decode %XX, read UTF-8."""
    out = {}
    for part in query.split("&"):
        if part:
            k, _, v = part.partition("=")
            out[unquote_to_bytes(k.encode("latin-1")).decode("utf-8", "replace")] = \
                unquote_to_bytes(v.encode("latin-1")).decode("utf-8", "replace")
    return out


class Handler(BaseHTTPRequestHandler):
    server_version = "GameportStub/1.0"

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        n = as_int(self.headers.get("Content-Length"))
        return self.rfile.read(n) if n > 0 else b""

    def handle_any(self, method):
        path, _, query = self.path.partition("?")
        params = parse_query(query)
        body = self.read_body() if method == "POST" else b""
        status, ctype = 200, "text/plain; charset=utf-8"
        try:
            if path == "/doLog" and method == "GET":
                reply, note = do_log(params)
            elif path == "/doProc" and method == "POST":
                reply, note = do_proc(params, body)
                ctype = "application/octet-stream"
            elif path in ("/doLog", "/doProc"):
                status, reply, note = 405, b"method not allowed\n", "wrong method"
            else:
                status, reply, note = 404, b"not found\n", "unknown path"
        except Exception as e:  # a bad ads.json or users.json: say so, keep serving
            status, reply, note = 500, b"server error\n", "error: %r" % e
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)
        entry = {"time": time.strftime("%Y-%m-%dT%H:%M:%S"), "method": method, "path": path,
                 "params": params, "body_size": len(body), "body": body.decode("utf-8", "replace"),
                 "status": status, "reply_size": len(reply), "note": note}
        print("%s %s %s body=%dB -> %d %dB: %s" % (method, path, json.dumps(params, ensure_ascii=False),
                                                  len(body), status, len(reply), note), flush=True)
        with LOCK:
            os.makedirs(DATA_DIR, exist_ok=True)
            with open(LOG_FILE, "a", encoding="utf-8") as f:
                f.write(json.dumps(entry, ensure_ascii=False) + "\n")

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def log_message(self, fmt, *args):  # requests are logged by handle_any
        pass


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("GAMEPORT_PORT") or 8642)
    load_ads()  # refuse to start on an ads file AdRuntime could not read
    os.makedirs(DATA_DIR, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("GAMEPORT stand-in on http://127.0.0.1:%d (data %s, ads %s)" % (port, DATA_DIR, ADS_FILE), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main()
