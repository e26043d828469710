#!/usr/bin/env python3
"""Stand-in for every web host the app names (see stubs/hosts), on 127.0.0.1:80 and :443.

One process serves plain HTTP on port 80 and HTTPS on port 443 with a certificate whose SANs are
the names in stubs/hosts, made at start with openssl into target/stub-tls/ and signed by the
stand-ins' own CA (stubs/tls/ca.pem). Each request is routed by its Host
header to the handler of that host, which works on the small data files under stubs/data/ and
stubs/media/. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts (every name there ->
127.0.0.1) and trusts it through -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12.

Hosts and what they stand in for:
  playlist-worker.example, lists.example   default and master M3U playlists, XMLTV guide
  streams.example                          the stream server behind the playlists (HLS/MP4/WebM)
  clients3.google.com, www.google.com, www.gstatic.com   connectivity probes (/generate_204)
  status-worker.example, silatvpro.workers.example, silatvpro.worker.example, proxy.example
                                           status worker: /health and its TMDb /search
  tmdb-proxy.example, image.tmdb.org       TMDb proxy (search, details, credits, videos,
                                           similar, trending) and its poster images
  iptv-org.github.io, cdn.jsdelivr.net     World TV countries API and per-country M3U lists
  iptv-index.example, channels.example     World TV index (channel counts) and per-country health
  raw.githubusercontent.com                Free-TV playlist, hosts/domain/filter lists, catalog M3Us
  tinyurl.com                              short links of catalog M3U lists (redirects)
  aloula.faulio.com                        Aloula channel list and player API
  updates.example                          update manifest (version.json) and the APK
  api.ipify.org, speed.cloudflare.com      public IP, download and upload speed test
  framatube.org                            PeerTube API (video and playlist search, videos)
  commons.wikimedia.org, upload.wikimedia.org   MediaWiki api.php (video search) and files
  images-api.nasa.gov, images-assets.nasa.gov   NASA image and video library API and assets
  archive.org                              Internet Archive advanced search, metadata, download
  json-source.example, xtream.example, portal.example   a JSON source, an Xtream Codes panel and a
                                           Stalker portal, for the source URLs a user types in Settings
  catalogue web sites (data/sites.json)    the web sites of the source catalogue (pages)

Start by hand (ports 80 and 443 need root):  sudo python3 stubs/server.py
  --make-ca    remakes the CA in stubs/tls/ (key, certificate, PKCS12 trust store) and exits.
A port already in use makes it exit with status 2 and a message; it never falls back.
"""
import datetime
import gzip
import hashlib
import html
import json
import os
import re
import signal
import socket
import ssl
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(ROOT, "data")
MEDIA = os.path.join(ROOT, "media")
TLS = os.path.join(ROOT, "tls")
HOSTS_FILE = os.path.join(ROOT, "hosts")
TRUST_PASSWORD = "changeit"


# ---- small helpers -------------------------------------------------------------------------

class Response:
    def __init__(self, status=200, body=b"", ctype="text/plain; charset=utf-8", headers=None):
        self.status, self.ctype, self.headers = status, ctype, dict(headers or {})
        self.body = body.encode("utf-8") if isinstance(body, str) else body


def js(obj, status=200):
    return Response(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")


def not_found(what="not found"):
    return Response(404, what + "\n")


def read_json(*parts):
    with open(os.path.join(DATA, *parts), encoding="utf-8") as f:
        return json.load(f)


def read_text(*parts):
    with open(os.path.join(DATA, *parts), encoding="utf-8") as f:
        return f.read()


def about_stripped(obj):
    """Data files say at their top what they stand in for in an "_about" key; drop it."""
    if isinstance(obj, dict):
        return {k: v for k, v in obj.items() if k != "_about"}
    return obj


def fold(text):
    """Case- and accent-insensitive form for matching search words."""
    table = str.maketrans("İIıĞğÜüŞşÖöÇç", "iiigguussoocc")
    return (text or "").translate(table).lower()


def matches(query, *fields):
    words = [w for w in fold(query).split() if w]
    blob = fold(" ".join(f for f in fields if f))
    return all(w in blob for w in words)


def guess_type(name):
    ext = name.rsplit(".", 1)[-1].lower()
    return {
        "m3u": "audio/x-mpegurl", "m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t",
        "mp4": "video/mp4", "webm": "video/webm", "png": "image/png", "jpg": "image/png",
        "json": "application/json", "xml": "application/xml", "txt": "text/plain; charset=utf-8",
        "apk": "application/vnd.android.package-archive", "html": "text/html; charset=utf-8",
    }.get(ext, "application/octet-stream")


def serve_file(req, path, ctype=None):
    """A file, honouring a single Range request (206) as a static file server does."""
    if not os.path.isfile(path):
        return not_found()
    with open(path, "rb") as f:
        data = f.read()
    ctype = ctype or guess_type(path)
    rng = req.headers.get("Range", "")
    m = re.match(r"bytes=(\d*)-(\d*)$", rng.strip())
    if m and data:
        start = int(m.group(1)) if m.group(1) else max(0, len(data) - int(m.group(2) or 0))
        end = int(m.group(2)) if m.group(1) and m.group(2) else len(data) - 1
        end = min(end, len(data) - 1)
        if start > end:
            return Response(416, b"", ctype, {"Content-Range": "bytes */%d" % len(data)})
        return Response(206, data[start:end + 1], ctype,
                        {"Content-Range": "bytes %d-%d/%d" % (start, end, len(data)), "Accept-Ranges": "bytes"})
    return Response(200, data, ctype, {"Accept-Ranges": "bytes"})


class Request:
    def __init__(self, handler, body):
        self.method = handler.command
        url = urllib.parse.urlsplit(handler.path)
        self.path = urllib.parse.unquote(url.path)
        self.raw_path = url.path
        self.query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        self.headers = handler.headers
        self.body = body
        self.client = handler.client_address[0]
        self.scheme = "https" if handler.server.tls else "http"
        self.host = (handler.headers.get("Host") or "").split(":")[0].strip().lower()

    def q(self, name, default=""):
        return self.query.get(name, [default])[0]

    def qi(self, name, default):
        try:
            return int(self.q(name, str(default)))
        except ValueError:
            return default


# ---- M3U -----------------------------------------------------------------------------------

def m3u_entries(text):
    """(header line, [(extinf line, url)]) of an M3U text."""
    header, entries, extinf = "#EXTM3U", [], None
    for line in text.splitlines():
        s = line.strip()
        if s.startswith("#EXTM3U"):
            header = s
        elif s.startswith("#EXTINF"):
            extinf = s
        elif s and not s.startswith("#") and extinf:
            entries.append((extinf, s))
            extinf = None
    return header, entries


def m3u_text(header, entries):
    return header + "\n" + "".join("%s\n%s\n" % e for e in entries)


# ---- streams.example -----------------------------------------------------------------------

def streams():
    return read_json("streams.json")


def stream_state(url):
    """What streams.example answers for a URL: 'ok', 'dead', 'html', 'forbidden' or None
    (not a streams.example URL)."""
    u = urllib.parse.urlsplit(url)
    if (u.hostname or "").lower() != "streams.example":
        return None
    m = re.match(r"^/(live|vod)/([A-Za-z0-9_-]+)\.(m3u8|mp4|webm|ts)$", u.path)
    data = streams()
    if not m:
        return "dead"
    name = m.group(2)
    if name in data.get("html", []):
        return "html"
    if name in data.get("forbidden", []):
        return "forbidden"
    return "ok" if name in data.get(m.group(1), []) else "dead"


def handle_streams(req):
    data = streams()
    m = re.match(r"^/(live|vod)/([A-Za-z0-9_-]+)\.(m3u8|mp4|webm|ts)$", req.path)
    if m:
        kind, name, ext = m.groups()
        state = stream_state("https://streams.example" + req.path)
        if state == "html":
            return Response(200, "<!doctype html><html><body>%s is a page, not a stream</body></html>" % name,
                            "text/html; charset=utf-8")
        if state == "forbidden":
            return Response(403, "forbidden\n")
        if state != "ok":
            return not_found()
        if ext == "m3u8":
            # A live media playlist whose window moves with the clock (one 1 s segment a second).
            seq = int(time.time())
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:1", "#EXT-X-MEDIA-SEQUENCE:%d" % seq]
            for i in range(3):
                lines += ["#EXTINF:0.522,", "/seg/%s/%d.ts" % (name, seq + i)]
            if kind == "vod":
                lines = lines[:3] + ["#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-MEDIA-SEQUENCE:0", "#EXTINF:0.522,",
                                     "/seg/%s/0.ts" % name, "#EXT-X-ENDLIST"]
            return Response(200, "\n".join(lines) + "\n", "application/vnd.apple.mpegurl")
        return serve_file(req, os.path.join(MEDIA, "tiny." + ext))
    m = re.match(r"^/seg/([A-Za-z0-9_-]+)/\d+\.ts$", req.path)
    if m and (m.group(1) in data.get("live", []) or m.group(1) in data.get("vod", [])):
        return serve_file(req, os.path.join(MEDIA, "tiny.ts"))
    m = re.match(r"^/logo/([A-Za-z0-9_-]+)\.png$", req.path)
    if m:
        return serve_file(req, os.path.join(MEDIA, "tiny.png"))
    return not_found()


# ---- playlist-worker.example, lists.example ------------------------------------------------

def handle_playlist(req):
    if req.path in ("/playlist/clean",) and req.host == "playlist-worker.example":
        # The worker's clean list: the master list less the entries whose stream is not there.
        header, entries = m3u_entries(read_text("playlist", "master.m3u"))
        kept = [e for e in entries if stream_state(e[1]) in (None, "ok")]
        return Response(200, m3u_text(header, kept), "audio/x-mpegurl; charset=utf-8")
    if req.path == "/silatvpro/main/SilaTVPRO_Master_M3U_FINAL_CLEAN.m3u" and req.host == "lists.example":
        return serve_file(req, os.path.join(DATA, "playlist", "master.m3u"), "audio/x-mpegurl; charset=utf-8")
    if req.path in ("/epg.xml", "/epg.xml.gz") and req.host == "playlist-worker.example":
        xml = build_epg().encode("utf-8")
        if req.path.endswith(".gz"):
            return Response(200, gzip.compress(xml, mtime=0), "application/gzip")
        return Response(200, xml, "application/xml; charset=utf-8")
    return not_found()


def build_epg():
    """XMLTV for the playlist's channels: each channel's day plan (data/playlist/schedule.json)
    laid out from midnight UTC yesterday to midnight the day after tomorrow, so that now/next and
    catch-up always have programmes."""
    plan = about_stripped(read_json("playlist", "schedule.json"))
    day0 = datetime.datetime.now(datetime.timezone.utc).replace(hour=0, minute=0, second=0, microsecond=0)
    fmt = "%Y%m%d%H%M%S +0000"
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           "<!-- Stands in for the XMLTV guide named by the playlist header (x-tvg-url). -->",
           '<tv generator-info-name="stub">']
    for cid, ch in plan.items():
        out.append('  <channel id="%s"><display-name>%s</display-name></channel>'
                   % (html.escape(cid), html.escape(ch["name"])))
    for cid, ch in plan.items():
        t = day0 - datetime.timedelta(days=1)
        end = day0 + datetime.timedelta(days=2)
        i = 0
        while t < end:
            prog = ch["programmes"][i % len(ch["programmes"])]
            t2 = t + datetime.timedelta(minutes=prog["minutes"])
            out.append('  <programme start="%s" stop="%s" channel="%s"><title>%s</title><desc>%s</desc>'
                       '<category>%s</category></programme>'
                       % (t.strftime(fmt), t2.strftime(fmt), html.escape(cid), html.escape(prog["title"]),
                          html.escape(prog.get("desc", "")), html.escape(prog.get("category", ""))))
            t, i = t2, i + 1
    out.append("</tv>")
    return "\n".join(out) + "\n"


# ---- connectivity, status worker, ip, speed ------------------------------------------------

def handle_generate_204(req):
    if req.path == "/generate_204":
        return Response(204, b"")
    return not_found()


def handle_status_worker(req):
    if req.path == "/health":
        return js({"status": "ok", "time": int(time.time())})
    if req.path == "/search":
        return handle_tmdb(req)
    return not_found()


def handle_ipify(req):
    if req.path != "/":
        return not_found()
    if req.q("format") == "json":
        return js({"ip": req.client})
    return Response(200, req.client)


def handle_speed(req):
    if req.path == "/__down":
        n = max(0, min(req.qi("bytes", 0), 100_000_000))
        return Response(200, bytes(n), "application/octet-stream")
    if req.path == "/__up" and req.method == "POST":
        return js({"received": len(req.body)})
    return not_found()


# ---- TMDb proxy and images -----------------------------------------------------------------

def tmdb_items():
    return read_json("tmdb", "titles.json")["titles"]


def tmdb_summary(t):
    keys = ("id", "title", "name", "original_title", "original_name", "overview", "release_date",
            "first_air_date", "poster_path", "backdrop_path", "vote_average", "genre_ids",
            "original_language", "popularity")
    out = {k: t[k] for k in keys if k in t}
    out["media_type"] = "tv" if t["series"] else "movie"
    return out


def tmdb_find(ident, series):
    for t in tmdb_items():
        if str(t["id"]) == str(ident) and (series is None or t["series"] == series):
            return t
    return None


def tmdb_page(results):
    return js({"page": 1, "results": results, "total_results": len(results), "total_pages": 1})


def handle_tmdb(req):
    series = {"true": True, "false": False}.get(req.q("series").lower())
    if req.path == "/search":
        query = req.q("query")
        if not query.strip():
            return js({"error": "query required"}, 400)
        hits = [tmdb_summary(t) for t in tmdb_items()
                if (series is None or t["series"] == series)
                and matches(query, t.get("title"), t.get("name"), t.get("original_title"), t.get("original_name"))]
        return tmdb_page(hits)
    m = re.match(r"^/(movie|tv)/(\d+)(/credits|/similar|/videos)?$", req.path)
    if m:
        kind, ident, sub = m.group(1), m.group(2), (m.group(3) or "")[1:]
        return tmdb_detail_part(tmdb_find(ident, kind == "tv"), sub or "details")
    if req.path in ("/details", "/credits", "/videos", "/similar"):
        return tmdb_detail_part(tmdb_find(req.q("id"), series), req.path[1:])
    if req.path == "/trending":
        tv = req.q("media", "movie") == "tv"
        items = sorted((t for t in tmdb_items() if t["series"] == tv), key=lambda t: -t.get("popularity", 0))
        return tmdb_page([tmdb_summary(t) for t in items])
    return not_found()


def tmdb_detail_part(t, part):
    if t is None:
        return js({"success": False, "status_message": "The resource you requested could not be found."}, 404)
    if part == "credits":
        return js({"id": t["id"], "cast": t.get("cast", []), "crew": t.get("crew", [])})
    if part == "videos":
        return js({"id": t["id"], "results": t.get("videos", [])})
    if part == "similar":
        sim = [tmdb_summary(s) for s in tmdb_items() if s["id"] in t.get("similar", [])]
        return tmdb_page(sim)
    detail = tmdb_summary(t)
    for k in ("runtime", "episode_run_time", "genres", "production_countries", "production_companies",
              "number_of_seasons", "tagline"):
        if k in t:
            detail[k] = t[k]
    return js(detail)


def handle_tmdb_images(req):
    m = re.match(r"^/t/p/(w\d+|original)(/[A-Za-z0-9_-]+\.(?:jpg|png))$", req.path)
    if m and any(m.group(2) in (t.get("poster_path"), t.get("backdrop_path")) for t in tmdb_items()):
        return serve_file(req, os.path.join(MEDIA, "tiny.png"), "image/png")
    return not_found()


# ---- World TV ------------------------------------------------------------------------------

def world_countries():
    return read_json("worldtv", "countries.json")["countries"]


def world_m3u_path(code):
    if not re.match(r"^[a-z]{2}$", code):
        return None
    path = os.path.join(DATA, "worldtv", "countries", code + ".m3u")
    return path if os.path.isfile(path) else None


def handle_iptv_org(req):
    if req.path == "/api/countries.json":
        return js([{"code": c["code"], "name": c["name"], "languages": c.get("languages", []), "flag": c["flag"]}
                   for c in world_countries()])
    m = re.match(r"^/iptv/countries/([a-z]{2})\.m3u$", req.path)
    return serve_file(req, world_m3u_path(m.group(1)) or "", "audio/x-mpegurl") if m else not_found()


def handle_jsdelivr(req):
    m = re.match(r"^/gh/iptv-org/iptv@gh-pages/countries/([a-z]{2})\.m3u$", req.path)
    return serve_file(req, world_m3u_path(m.group(1)) or "", "audio/x-mpegurl") if m else not_found()


def world_health(code):
    """The index's verdict for each stream of a country's list, from what streams.example says."""
    path = world_m3u_path(code)
    if not path:
        return None
    with open(path, encoding="utf-8") as f:
        _, entries = m3u_entries(f.read())
    out = []
    for extinf, url in entries:
        state = stream_state(url)
        status = {"ok": "online", "dead": "offline", "html": "error", "forbidden": "error"}.get(state, "unknown")
        out.append({"url": url, "status": status, "name": extinf.rsplit(",", 1)[-1]})
    return out


def handle_iptv_index(req):
    if req.path == "/iptv/api/v1/index.json":
        total = online = 0
        countries = {}
        for c in world_countries():
            health = world_health(c["code"].lower()) or []
            n_on = sum(1 for h in health if h["status"] == "online")
            countries[c["code"].lower()] = {"channels": len(health), "online_channels": n_on}
            total, online = total + len(health), online + n_on
        return js({"counts": {"channels": total, "online_channels": online, "countries": len(countries)},
                   "countries": countries, "generated": int(time.time())})
    m = re.match(r"^/iptv/api/v1/by-country/([a-z]{2})\.json$", req.path)
    if m:
        health = world_health(m.group(1))
        return js(health) if health is not None else not_found()
    return not_found()


# ---- raw.githubusercontent.com, tinyurl.com ------------------------------------------------

def handle_github_raw(req):
    # Files are stored under data/raw.githubusercontent.com/ at the path they have on the host.
    base = os.path.join(DATA, "raw.githubusercontent.com")
    path = os.path.normpath(os.path.join(base, req.path.lstrip("/")))
    if not path.startswith(base + os.sep):
        return not_found()
    return serve_file(req, path, "text/plain; charset=utf-8")


def handle_tinyurl(req):
    links = about_stripped(read_json("tinyurl.json"))
    target = links.get(req.path.strip("/"))
    if not target:
        return not_found()
    return Response(301, b"", "text/plain", {"Location": target})


# ---- aloula.faulio.com ---------------------------------------------------------------------

def handle_aloula(req):
    channels = read_json("aloula", "channels.json")["channels"]
    if req.path == "/api/v1/channels":
        return js([{k: v for k, v in c.items() if k != "hls"} for c in channels])
    m = re.match(r"^/api/v1\.1/channels/(\d+)/player$", req.path)
    if m:
        for c in channels:
            if str(c["id"]) == m.group(1) and c.get("has_live", True):
                return js({"id": c["id"], "streams": {"hls": c["hls"]}})
        return js({"error": "channel not found"}, 404)
    return not_found()


# ---- updates.example -----------------------------------------------------------------------

def handle_updates(req):
    release = read_json("updates", "release.json")
    # The APK is the one the build makes (tools/aapt-r.sh, UPDATE_APK in pom.xml) for release.json's version.
    apk = os.path.join(os.path.dirname(ROOT), "target", "stubs", "updates", release["apk"])
    if req.path == "/silatvpro/version.json":
        with open(apk, "rb") as f:
            data = f.read()
        return js({
            "versionCode": release["versionCode"], "versionName": release["versionName"],
            "releaseDate": release["releaseDate"], "mandatory": release.get("mandatory", False),
            "apkUrl": "https://updates.example/silatvpro/" + release["apk"],
            "apkSizeBytes": len(data), "sha256": hashlib.sha256(data).hexdigest(),
            "changes": release.get("changes", []),
        })
    if req.path == "/silatvpro/" + release["apk"]:
        return serve_file(req, apk)
    return not_found()


# ---- framatube.org (PeerTube) --------------------------------------------------------------

def peertube():
    return read_json("peertube", "videos.json")


def pt_video(v):
    """A video object as PeerTube's API gives it, files on this host."""
    base = "https://framatube.org"
    out = {k: v[k] for k in v if k not in ("files",)}
    out.update({
        "url": base + "/w/" + v["shortUUID"],
        "privacy": {"id": v.get("privacy", 1), "label": "Public"},
        "state": {"id": v.get("state", 1), "label": "Published"},
        "licence": {"id": v["licence"], "label": v.get("licenceLabel", "")},
        "files": [{"resolution": {"id": f["resolution"], "label": "%dp" % f["resolution"]},
                   "fileUrl": "%s/static/web-videos/%s" % (base, f["name"]),
                   "size": os.path.getsize(os.path.join(MEDIA, "tiny." + f["name"].rsplit(".", 1)[-1]))}
                  for f in v.get("files", [])],
        "streamingPlaylists": [],
    })
    out.pop("licenceLabel", None)
    return out


def handle_peertube(req):
    data = peertube()
    videos = data["videos"]
    if req.path == "/api/v1/search/videos":
        allowed = {int(x) for x in req.query.get("licenceOneOf", []) if x.isdigit()}
        hits = [v for v in videos if matches(req.q("search"), v["name"], v.get("description"))
                and (not allowed or v["licence"] in allowed)
                and not (req.q("isLive") == "false" and v.get("isLive"))]
        start, count = req.qi("start", 0), req.qi("count", 15)
        return js({"total": len(hits), "data": [pt_video(v) for v in hits[start:start + count]]})
    if req.path == "/api/v1/search/video-playlists":
        hits = [p for p in data["playlists"] if matches(req.q("search"), p["displayName"], p.get("description"))]
        count = req.qi("count", 15)
        return js({"total": len(hits), "data": [{k: p[k] for k in p if k != "videos"} | {"videosLength": len(p["videos"])}
                                                 for p in hits[:count]]})
    m = re.match(r"^/api/v1/video-playlists/([A-Za-z0-9-]+)/videos$", req.path)
    if m:
        for p in data["playlists"]:
            if m.group(1) in (p["uuid"], p.get("shortUUID")):
                by_id = {v["uuid"]: v for v in videos}
                items = [{"position": i + 1, "video": pt_video(by_id[u])} for i, u in enumerate(p["videos"]) if u in by_id]
                start, count = req.qi("start", 0), req.qi("count", 100)
                return js({"total": len(items), "data": items[start:start + count]})
        return js({"error": "playlist not found"}, 404)
    m = re.match(r"^/api/v1/videos/([A-Za-z0-9-]+)$", req.path)
    if m:
        for v in videos:
            if m.group(1) in (v["uuid"], v["shortUUID"]):
                return js(pt_video(v))
        return js({"error": "Video not found"}, 404)
    if any(req.path == v.get("thumbnailPath") for v in videos):
        return serve_file(req, os.path.join(MEDIA, "tiny.png"), "image/png")
    m = re.match(r"^/static/web-videos/([A-Za-z0-9_-]+)\.(mp4|webm)$", req.path)
    if m and any(f["name"] == m.group(1) + "." + m.group(2) for v in videos for f in v.get("files", [])):
        return serve_file(req, os.path.join(MEDIA, "tiny." + m.group(2)))
    return not_found()


# ---- commons.wikimedia.org, upload.wikimedia.org -------------------------------------------

def commons_files():
    return read_json("commons", "files.json")["files"]


def commons_page(f, index=None):
    ext = f["title"].rsplit(".", 1)[-1].lower()
    url = "https://upload.wikimedia.org/wikipedia/commons/%s" % f["path"]
    info = {
        "url": url, "descriptionurl": "https://commons.wikimedia.org/wiki/" + f["title"].replace(" ", "_"),
        "mime": "video/" + ext, "mediatype": "VIDEO", "height": f.get("height", 240),
        "size": os.path.getsize(os.path.join(MEDIA, "tiny." + ext)),
        "derivatives": [{"src": url, "type": "video/%s" % ext, "height": f.get("height", 240)}],
        "extmetadata": {k: {"value": v, "source": "commons-desc-page"} for k, v in f["meta"].items()},
    }
    page = {"pageid": f["pageid"], "ns": 6, "title": f["title"], "videoinfo": [info]}
    if index is not None:
        page["index"] = index
    return page


def handle_commons(req):
    if req.path != "/w/api.php" or req.q("action") != "query":
        return not_found() if req.path != "/w/api.php" else js({"error": {"code": "badvalue", "info": "action"}})
    files = commons_files()
    if req.q("generator") == "search":
        words = " ".join(w for w in req.q("gsrsearch").split() if not w.startswith("filetype:"))
        hits = [f for f in files if matches(words, f["title"], f["meta"].get("ObjectName"), f["meta"].get("ImageDescription"))]
        offset, limit = req.qi("gsroffset", 0), req.qi("gsrlimit", 10)
        page = hits[offset:offset + limit]
        out = {"batchcomplete": True}
        if page:
            out["query"] = {"pages": [commons_page(f, offset + i + 1) for i, f in enumerate(page)]}
        if offset + limit < len(hits):
            out["continue"] = {"gsroffset": offset + limit, "continue": "gsroffset||"}
        return js(out)
    if "pageids" in req.query:
        pages = []
        for pid in req.q("pageids").split("|"):
            f = next((f for f in files if str(f["pageid"]) == pid), None)
            pages.append(commons_page(f) if f else {"pageid": int(pid) if pid.isdigit() else 0, "missing": True})
        return js({"batchcomplete": True, "query": {"pages": pages}})
    if "titles" in req.query:
        pages = []
        for title in req.q("titles").split("|"):
            f = next((f for f in files if f["title"] == title.replace("_", " ")), None)
            pages.append(commons_page(f) if f else {"ns": 6, "title": title, "missing": True})
        return js({"batchcomplete": True, "query": {"pages": pages}})
    return js({"error": {"code": "missingparam", "info": "generator, pageids or titles"}})


def handle_upload_wikimedia(req):
    for f in commons_files():
        if req.path == "/wikipedia/commons/" + f["path"]:
            return serve_file(req, os.path.join(MEDIA, "tiny." + f["path"].rsplit(".", 1)[-1].lower()))
    return not_found()


# ---- images-api.nasa.gov, images-assets.nasa.gov -------------------------------------------

def nasa_items():
    return read_json("nasa", "items.json")["items"]


def nasa_asset_base(item):
    return "https://images-assets.nasa.gov/video/%s/" % urllib.parse.quote(item["nasa_id"])


def handle_nasa_api(req):
    if req.path == "/search":
        types = set(req.q("media_type", "image,video,audio").split(","))
        hits = [i for i in nasa_items() if i["media_type"] in types and matches(req.q("q"), i["title"], i.get("description"))]
        size, page = max(1, req.qi("page_size", 100)), max(1, req.qi("page", 1))
        chunk = hits[(page - 1) * size:page * size]
        items = [{"href": "https://images-api.nasa.gov/asset/" + urllib.parse.quote(i["nasa_id"]),
                  "data": [{k: i[k] for k in ("nasa_id", "title", "description", "center", "date_created",
                                              "media_type", "photographer", "secondary_creator") if k in i}],
                  "links": [{"href": nasa_asset_base(i) + i["nasa_id"] + "~thumb.png", "rel": "preview",
                             "render": "image"}]} for i in chunk]
        links = [{"rel": "next", "prompt": "Next",
                  "href": "https://images-api.nasa.gov/search?q=%s&page=%d" % (urllib.parse.quote(req.q("q")), page + 1)}] \
            if page * size < len(hits) else []
        return js({"collection": {"version": "1.0", "href": "https://images-api.nasa.gov/search", "items": items,
                                  "metadata": {"total_hits": len(hits)}, "links": links}})
    m = re.match(r"^/asset/(.+)$", req.path)
    if m:
        item = next((i for i in nasa_items() if i["nasa_id"] == m.group(1)), None)
        if item is None:
            return js({"reason": "No assets found for this nasa_id"}, 404)
        names = [item["nasa_id"] + "~" + v + ".mp4" for v in item["variants"]] + \
                [item["nasa_id"] + "~thumb.png", "metadata.json"]
        return js({"collection": {"version": "1.0", "items": [{"href": nasa_asset_base(item) + urllib.parse.quote(n)}
                                                              for n in names]}})
    return not_found()


def handle_nasa_assets(req):
    m = re.match(r"^/video/([^/]+)/([^/]+)$", req.path)
    if not m:
        return not_found()
    item = next((i for i in nasa_items() if i["nasa_id"] == m.group(1)), None)
    if item is None:
        return not_found()
    name = m.group(2)
    if name == "metadata.json":
        return js(item["metadata"])
    if name == item["nasa_id"] + "~thumb.png":
        return serve_file(req, os.path.join(MEDIA, "tiny.png"))
    if name in [item["nasa_id"] + "~" + v + ".mp4" for v in item["variants"]]:
        return serve_file(req, os.path.join(MEDIA, "tiny.mp4"))
    return not_found()


# ---- archive.org ---------------------------------------------------------------------------

def archive_items():
    return read_json("archive", "items.json")["items"]


def handle_archive(req):
    if req.path == "/advancedsearch.php":
        q = req.q("q")
        # Field clauses such as mediatype:(movies) narrow the hits; the rest is free text.
        wanted_type = (re.search(r"mediatype:\(?\"?(\w+)", q) or [None, None])[1]
        text = re.sub(r"\w+:\([^)]*\)|\w+:\"[^\"]*\"|\w+:\S+|\bAND\b|\bOR\b|\bNOT\b|[()]", " ", q)
        hits = [i for i in archive_items() if (not wanted_type or i["mediatype"] == wanted_type)
                and matches(text, i["title"], i.get("description"), i.get("creator"))]
        rows, page = max(1, req.qi("rows", 50)), max(1, req.qi("page", 1))
        fields = req.query.get("fl[]", []) or ["identifier", "title"]
        docs = [{k: i[k] for k in fields if k in i} for i in hits[(page - 1) * rows:page * rows]]
        return js({"responseHeader": {"status": 0, "params": {"q": q, "rows": rows}},
                   "response": {"numFound": len(hits), "start": (page - 1) * rows, "docs": docs}})
    m = re.match(r"^/metadata/([A-Za-z0-9._-]+)$", req.path)
    if m:
        item = next((i for i in archive_items() if i["identifier"] == m.group(1)), None)
        if item is None:
            return js({})
        files = [{"name": f, "format": "MPEG4" if f.endswith(".mp4") else "WebM",
                  "size": str(os.path.getsize(os.path.join(MEDIA, "tiny." + f.rsplit(".", 1)[-1]))), "source": "original"}
                 for f in item["files"]]
        meta = {k: v for k, v in item.items() if k != "files"}
        return js({"metadata": meta, "files": files, "server": "archive.org", "dir": "/download/" + item["identifier"]})
    m = re.match(r"^/(?:download|details)/([A-Za-z0-9._-]+)(?:/(.+))?$", req.path)
    if m:
        item = next((i for i in archive_items() if i["identifier"] == m.group(1)), None)
        if item is None:
            return not_found()
        if m.group(2) is None:
            return Response(200, "<!doctype html><html><head><title>%s</title></head><body><h1>%s</h1></body></html>"
                            % (html.escape(item["title"]), html.escape(item["title"])), "text/html; charset=utf-8")
        if m.group(2) in item["files"] and req.path.startswith("/download/"):
            return serve_file(req, os.path.join(MEDIA, "tiny." + m.group(2).rsplit(".", 1)[-1]))
    return not_found()


# ---- json-source.example, xtream.example, portal.example (sources a user types in Settings) --

def handle_json_source(req):
    if req.path == "/source.json":
        return serve_file(req, os.path.join(DATA, "jsonsource", "source.json"), "application/json; charset=utf-8")
    return not_found()


def xtream_user(panel, username, password):
    return next((u for u in panel["users"] if u["username"] == username and u["password"] == password), None)


def handle_xtream(req):
    panel = read_json("xtream", "panel.json")
    if req.path == "/player_api.php":
        user = xtream_user(panel, req.q("username"), req.q("password"))
        if user is None:
            return js({"user_info": {"auth": 0}})
        action = req.q("action")
        if not action:
            return js({"user_info": {"auth": 1, "username": user["username"], "password": user["password"],
                                     "status": user["status"], "exp_date": user["exp_date"],
                                     "max_connections": user["max_connections"], "active_cons": "0"},
                       "server_info": {"url": req.host, "port": "80", "https_port": "443",
                                       "server_protocol": req.scheme, "timestamp_now": int(time.time())}})
        if user["status"] != "Active":
            return js([])
        cat = req.q("category_id")
        lists = {"get_live_categories": panel["live_categories"], "get_vod_categories": panel["vod_categories"],
                 "get_series_categories": panel["series_categories"], "get_live_streams": panel["live_streams"],
                 "get_vod_streams": panel["vod_streams"],
                 "get_series": [{k: v for k, v in x.items() if k != "episodes"} for x in panel["series"]]}
        if action in lists:
            return js([x for x in lists[action] if not cat or x.get("category_id") == cat])
        if action == "get_series_info":
            ser = next((x for x in panel["series"] if str(x["series_id"]) == req.q("series_id")), None)
            if ser is None:
                return js({"info": {}, "episodes": {}})
            return js({"info": {"name": ser["name"], "cover": ser["cover"], "category_id": ser["category_id"]},
                       "seasons": [{"season_number": int(k)} for k in ser["episodes"]], "episodes": ser["episodes"]})
        return js([])
    m = re.match(r"^/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\.([a-z0-9]+)$", req.path)
    if m:
        kind, username, password, sid, ext = m.groups()
        user = xtream_user(panel, username, password)
        if user is None or user["status"] != "Active":
            return Response(403, "forbidden\n")
        if kind == "live":
            ok = any(str(x["stream_id"]) == sid for x in panel["live_streams"]) and ext in ("ts", "m3u8")
        elif kind == "movie":
            ok = any(str(x["stream_id"]) == sid and x["container_extension"] == ext for x in panel["vod_streams"])
        else:
            ok = any(e["id"] == sid and e["container_extension"] == ext
                     for x in panel["series"] for eps in x["episodes"].values() for e in eps)
        if not ok:
            return not_found()
        return serve_file(req, os.path.join(MEDIA, "tiny.ts" if kind == "live" else "tiny.mp4"),
                          "video/mp2t" if kind == "live" else "video/mp4")
    return not_found()


PORTAL_TOKENS = {}  # token -> MAC address it was handed to
PORTAL_LOCK = threading.Lock()


def handle_portal(req):
    if req.path not in ("/portal.php", "/c/portal.php", "/stalker_portal/server/load.php"):
        return not_found()
    portal = read_json("portal", "portal.json")
    cookies = dict(c.strip().split("=", 1) for c in req.headers.get("Cookie", "").split(";") if "=" in c)
    mac = urllib.parse.unquote(cookies.get("mac", "")).upper()
    typ, action = req.q("type"), req.q("action")
    if typ == "stb" and action == "handshake":
        token = hashlib.sha1(("%s|%s|%f" % (mac, req.client, time.time())).encode()).hexdigest()[:32].upper()
        with PORTAL_LOCK:
            PORTAL_TOKENS[token] = mac
        return js({"js": {"token": token, "random": token[::-1].lower()}})
    auth = req.headers.get("Authorization", "")
    with PORTAL_LOCK:
        token_mac = PORTAL_TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
    if token_mac is None or token_mac != mac or mac not in portal["macs"]:
        return Response(401, "Authorization failed.\n")
    if typ == "stb" and action == "get_profile":
        return js({"js": {"id": str(portal["macs"].index(mac) + 1), "name": "STB " + mac, "mac": mac, "status": 0,
                          "stb_type": "MAG250", "blocked": "0"}})
    if typ == "itv" and action == "get_genres":
        return js({"js": [{"id": "*", "title": "All"}] + portal["genres"]})
    if typ == "itv" and action == "get_all_channels":
        data = [{k: v for k, v in c.items() if k != "stream"} for c in portal["channels"]]
        return js({"js": {"total_items": len(data), "max_page_items": len(data), "data": data}})
    if typ == "itv" and action == "create_link":
        cmd = req.q("cmd")
        ch = next((c for c in portal["channels"] if c["cmd"] and c["cmd"] == cmd), None)
        if ch is None or not ch["stream"]:
            return js({"js": {"id": "", "cmd": "", "error": "nothing_to_play"}})
        play = "%s?play_token=%s" % (ch["stream"], hashlib.sha1((cmd + auth).encode()).hexdigest()[:16])
        return js({"js": {"id": ch["id"], "cmd": "ffmpeg " + play, "streamer_id": 0, "link_id": int(ch["id"]), "load": 0}})
    return js({"js": None, "text": "unknown type/action"})


# ---- catalogue web sites -------------------------------------------------------------------

def handle_site(req):
    site = about_stripped(read_json("sites.json")).get(req.host)
    if site is None:
        return not_found()
    if req.path not in site["paths"]:
        return Response(404, "<!doctype html><html><body>Not found</body></html>", "text/html; charset=utf-8")
    links = "".join('<li><a href="%s">%s</a></li>' % (html.escape(p), html.escape(p)) for p in site["paths"])
    return Response(200, "<!doctype html><html><head><title>%s</title></head><body><h1>%s</h1><ul>%s</ul>"
                    "</body></html>" % (html.escape(site["title"]), html.escape(site["title"]), links),
                    "text/html; charset=utf-8")


# ---- routing -------------------------------------------------------------------------------

HANDLERS = {
    "playlist-worker.example": handle_playlist,
    "lists.example": handle_playlist,
    "streams.example": handle_streams,
    "clients3.google.com": handle_generate_204,
    "www.google.com": handle_generate_204,
    "www.gstatic.com": handle_generate_204,
    "status-worker.example": handle_status_worker,
    "silatvpro.workers.example": handle_status_worker,
    "silatvpro.worker.example": handle_status_worker,
    "proxy.example": handle_status_worker,
    "tmdb-proxy.example": handle_tmdb,
    "image.tmdb.org": handle_tmdb_images,
    "iptv-org.github.io": handle_iptv_org,
    "cdn.jsdelivr.net": handle_jsdelivr,
    "iptv-index.example": handle_iptv_index,
    "channels.example": handle_iptv_index,
    "raw.githubusercontent.com": handle_github_raw,
    "tinyurl.com": handle_tinyurl,
    "aloula.faulio.com": handle_aloula,
    "updates.example": handle_updates,
    "api.ipify.org": handle_ipify,
    "speed.cloudflare.com": handle_speed,
    "framatube.org": handle_peertube,
    "commons.wikimedia.org": handle_commons,
    "upload.wikimedia.org": handle_upload_wikimedia,
    "images-api.nasa.gov": handle_nasa_api,
    "images-assets.nasa.gov": handle_nasa_assets,
    "archive.org": handle_archive,
    "www.archive.org": handle_archive,
    "json-source.example": handle_json_source,
    "xtream.example": handle_xtream,
    "portal.example": handle_portal,
}


def handler_for(host):
    if host in HANDLERS:
        return HANDLERS[host]
    if host in about_stripped(read_json("sites.json")):
        return handle_site
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stub/1"
    timeout = 30  # an idle kept-alive connection is closed after this many seconds

    def setup(self):
        if self.server.tls:
            self.request.settimeout(10)
            self.request = self.server.tls.wrap_socket(self.request, server_side=True)
        super().setup()

    def handle_one(self):
        body = self.read_body()
        req = Request(self, body)
        fn = handler_for(req.host)
        try:
            resp = fn(req) if fn else Response(421, "no stand-in for host %r\n" % req.host)
        except Exception as e:  # a fault in a handler is a 500 with the reason, never a hang
            resp = Response(500, "stub handler failed: %r\n" % e)
        self.send_response(resp.status)
        self.send_header("Content-Type", resp.ctype)
        self.send_header("Content-Length", str(len(resp.body)))
        for k, v in resp.headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(resp.body)

    do_GET = do_HEAD = do_POST = handle_one

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            parts = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return b"".join(parts)
                parts.append(self.rfile.read(size))
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("%s %s %s\n" % (self.server.tls and "https" or "http", self.headers.get("Host"), fmt % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, port, tls):
        self.tls = tls
        super().__init__(("127.0.0.1", port), Handler)

    def handle_error(self, request, client_address):
        pass  # a client that drops the connection or fails the handshake is no server fault


# ---- certificate ---------------------------------------------------------------------------

def host_names():
    names = []
    with open(HOSTS_FILE, encoding="utf-8") as f:
        for line in f:
            parts = line.split("#", 1)[0].split()
            names += parts[1:]
    return names


def openssl(*args):
    subprocess.run(["openssl", *args], check=True, capture_output=True)


def make_ca():
    """The stand-ins' own certificate authority (kept in stubs/tls/, so that every checkout trusts
    every other checkout's server) and the PKCS12 trust store holding it, for the JVM."""
    os.makedirs(TLS, exist_ok=True)
    key, cert, store = (os.path.join(TLS, n) for n in ("ca-key.pem", "ca.pem", "truststore.p12"))
    openssl("ecparam", "-name", "prime256v1", "-genkey", "-noout", "-out", key)
    openssl("req", "-x509", "-new", "-key", key, "-out", cert, "-days", "7300", "-sha256",
            "-subj", "/CN=stand-in web hosts CA", "-addext", "basicConstraints=critical,CA:TRUE",
            "-addext", "keyUsage=critical,keyCertSign,cRLSign")
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in-ca", "-file", cert, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", TRUST_PASSWORD], check=True, capture_output=True)


def server_pem():
    """Certificate (signed by the CA) and key for every name in stubs/hosts, in one PEM file under
    target/stub-tls/. Made again when the names or the CA changed."""
    out_dir = os.path.join(os.path.dirname(ROOT), "target", "stub-tls")
    os.makedirs(out_dir, exist_ok=True)
    pem = os.path.join(out_dir, "server.pem")
    names = host_names()
    with open(os.path.join(TLS, "ca.pem"), "rb") as f:
        stamp = hashlib.sha256(f.read() + "\n".join(names).encode()).hexdigest()
    stamp_file = os.path.join(out_dir, "server.stamp")
    if os.path.isfile(pem) and os.path.isfile(stamp_file) and open(stamp_file).read() == stamp:
        return pem
    import tempfile
    work = tempfile.mkdtemp(dir=out_dir)
    try:
        key, csr, cert, ext = (os.path.join(work, n) for n in ("key.pem", "req.csr", "cert.pem", "ext.cnf"))
        with open(ext, "w") as f:
            f.write("subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n"
                    % ",".join(["DNS:" + n for n in names] + ["IP:127.0.0.1"]))
        openssl("req", "-new", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
                "-keyout", key, "-out", csr, "-subj", "/CN=stand-in web hosts")
        openssl("x509", "-req", "-in", csr, "-CA", os.path.join(TLS, "ca.pem"), "-CAkey", os.path.join(TLS, "ca-key.pem"),
                "-set_serial", str(int(time.time() * 1000)), "-days", "825", "-sha256", "-extfile", ext, "-out", cert)
        with open(os.path.join(work, "server.pem"), "w") as f:
            f.write(open(cert).read() + open(key).read())
        os.replace(os.path.join(work, "server.pem"), pem)  # one file, so a concurrent start never pairs halves
        with open(os.path.join(work, "stamp"), "w") as f:
            f.write(stamp)
        os.replace(os.path.join(work, "stamp"), stamp_file)
    finally:
        for n in os.listdir(work):
            os.remove(os.path.join(work, n))
        os.rmdir(work)
    return pem


def check_hosts():
    """Every name in stubs/hosts has a handler here, and every handler's host is in stubs/hosts."""
    names = set(host_names()) - {"localhost"}
    served = set(HANDLERS) | set(about_stripped(read_json("sites.json")))
    if names != served:
        sys.exit("stub server: stubs/hosts and the handlers differ: only in hosts %s, only served %s"
                 % (sorted(names - served), sorted(served - names)))


def main():
    if "--make-ca" in sys.argv:
        make_ca()
        print("made", TLS)
        return
    check_hosts()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(server_pem())
    servers = []
    for port, tls in ((80, None), (443, ctx)):
        try:
            servers.append(Server(port, tls))
        except OSError as e:
            sys.stderr.write("stub server: cannot listen on 127.0.0.1:%d: %s\n" % (port, e))
            sys.exit(2)
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("stub server: listening on 127.0.0.1:80 and 127.0.0.1:443 (pid %d)" % os.getpid(), flush=True)
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    while not stop.is_set():
        stop.wait(3600)
    for s in servers:
        s.server_close()  # frees the ports at once; the serving threads end with the process


if __name__ == "__main__":
    main()
