#!/usr/bin/env python3
"""Stand-in for all the app's fixed hosts (local tests only; stdlib only).

Serves, on one port, the paths of:
  - the activation panel (panel.example, /ibo4/...): auth always refuses;
    maintenance/theme/alert come from data/panel.json
  - the trial server (trials.example, /api/...): every device is "already
    registered", so the trial is always refused
  - an Xtream-Codes style IPTV server (/player_api.php): data/account.json,
    every account is expired; dates are computed from *_days_ago at serve time
Usage: python3 stubs/server.py [PORT]   (default 8089, binds 127.0.0.1)
Data files are re-read on every request, so they can be edited while running.
"""
import json
import os
import signal
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
DAY = 86400
TRIAL_DEVICES = []  # device ids posted to the registrar (in memory)
LOCK = threading.Lock()


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def ago(days, now):
    return str(int(now - days * DAY))


def by_cat(items, q):
    cat = q.get("category_id")
    return [i for i in items if not cat or i["category_id"] == cat]


def player_api(q):
    d = load("account.json")
    now = time.time()
    acc = next((a for a in d["accounts"] if a["username"] == q.get("username")
                and a["password"] == q.get("password")), None)
    if acc is None:
        return {"user_info": {"auth": 0}}
    action = q.get("action", "")
    if not action:
        si = dict(d["server_info"], timestamp_now=int(now),
                  time_now=time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(now)))
        return {"user_info": {
            "username": acc["username"], "password": acc["password"],
            "message": "", "auth": 1, "status": "Expired",
            "exp_date": ago(acc["exp_days_ago"], now), "is_trial": "0",
            "active_cons": "0", "created_at": ago(acc["created_days_ago"], now),
            "max_connections": acc["max_connections"],
            "allowed_output_formats": ["m3u8", "ts"]}, "server_info": si}
    if action in ("get_live_categories", "get_vod_categories",
                  "get_series_categories"):
        return d[action[4:]]
    if action == "get_live_streams":
        return [{"num": n, "name": s["name"], "stream_type": "live",
                 "stream_id": s["stream_id"], "stream_icon": "",
                 "epg_channel_id": None, "category_id": s["category_id"]}
                for n, s in enumerate(by_cat(d["live_streams"], q), 1)]
    if action == "get_vod_streams":
        return [{"num": n, "name": s["name"], "stream_type": "movie",
                 "stream_id": s["stream_id"], "stream_icon": "",
                 "rating": s["rating"], "added": ago(s["added_days_ago"], now),
                 "category_id": s["category_id"], "container_extension": "mp4"}
                for n, s in enumerate(by_cat(d["vod_streams"], q), 1)]
    if action == "get_series":
        return [dict(series_info(s, now), num=n, series_id=s["series_id"],
                     last_modified=ago(s["modified_days_ago"], now))
                for n, s in enumerate(by_cat(d["series"], q), 1)]
    if action == "get_series_info":
        s = next((s for s in d["series"]
                  if str(s["series_id"]) == q.get("series_id")), None)
        if s is None:
            return {"info": {}, "episodes": {}}
        eps, k = {}, 0
        for season, titles in s["episodes"].items():
            eps[season] = []
            for n, title in enumerate(titles, 1):
                k += 1
                eps[season].append({"id": "%d%d" % (s["series_id"], k),
                                    "episode_num": n, "title": title,
                                    "container_extension": "mp4",
                                    "season": int(season)})
        return {"info": series_info(s, now), "episodes": eps}
    return []  # unknown action: empty list, like many real panels


def series_info(s, now):
    rel = time.strftime("%Y-%m-%d", time.gmtime(now - s["release_days_ago"] * DAY))
    return {"name": s["name"], "cover": "", "plot": s["plot"], "cast": s["cast"],
            "genre": s["genre"], "releaseDate": rel, "rating": s["rating"],
            "category_id": s["category_id"]}


class Handler(BaseHTTPRequestHandler):
    server_version = "StubServer/1"

    def send_json(self, obj, code=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("[stub] %s\n" % (fmt % args))

    def params(self, body=b""):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if body:
            text = body.decode("utf-8", "replace")
            q.update({k: v[0] for k, v in parse_qs(text).items()})
            if "device_id" not in q and 'name="device_id"' in text:  # multipart
                q["device_id"] = text.split('name="device_id"', 1)[1] \
                    .split("\r\n\r\n", 1)[-1].split("\r\n", 1)[0].strip()
        return u.path, q

    def do_GET(self):
        self.route(*self.params())

    def route(self, path, q):
        try:
            if path == "/ibo4/maintenance.json":
                return self.send_json(load("panel.json")["maintenance"])
            if path == "/ibo4/get_theme.php":
                return self.send_json({"theme_id": str(load("panel.json")["theme_id"])})
            if path == "/ibo4/alert_status.php":
                return self.send_json(load("panel.json")["alert"])
            if path == "/api/json/registro_testes.json":
                with LOCK:
                    return self.send_json([{"device_id": i} for i in TRIAL_DEVICES])
            if path == "/player_api.php":
                return self.send_json(player_api(q))
        except (OSError, ValueError, KeyError) as e:
            return self.send_json({"error": "stub data error: %s" % e}, 500)
        self.send_json({"error": "not found", "path": path}, 404)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        path, q = self.params(self.rfile.read(n) if n else b"")
        if path == "/ibo4/api/auth":  # never a seal, never a STORAGE key
            return self.send_json({"error": "device not activated"})
        if path == "/api/registrar_teste.php":
            dev = q.get("device_id", "")
            with LOCK:
                if dev and dev not in TRIAL_DEVICES:
                    TRIAL_DEVICES.append(dev)
            return self.send_json({"alreadyExists": True})
        if path == "/player_api.php":
            return self.route(path, q)
        self.send_json({"error": "not found", "path": path}, 404)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    httpd.daemon_threads = True

    def stop(signum, frame):
        threading.Thread(target=httpd.shutdown, daemon=True).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("stub server listening on http://127.0.0.1:%d" % port, flush=True)
    try:
        httpd.serve_forever()
    finally:
        httpd.server_close()
        print("stub server stopped", flush=True)


if __name__ == "__main__":
    main()
