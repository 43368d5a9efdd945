#!/usr/bin/env python3
"""STAND-IN for the maker's update server (not available): answers
GET /latest?clientId=N with the newest version given for that client id.

    update_server.py [--host 127.0.0.1] [--port 36680] 37=1.1.21 [ID=VERSION ...]
"""
import argparse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

parser = argparse.ArgumentParser()
parser.add_argument("--host", default="127.0.0.1")
parser.add_argument("--port", type=int, default=36680)
parser.add_argument("versions", nargs="+", help="clientId=version")
args = parser.parse_args()
versions = dict(v.split("=", 1) for v in args.versions)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        client = parse_qs(url.query).get("clientId", [""])[0]
        if url.path != "/latest" or client not in versions:
            self.send_error(404)
            return
        body = versions[client].encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()
