#!/usr/bin/env python3
"""Stand-in servers for the app's hosts, all on this machine: one HTTPS server on 127.0.0.1:443.

The hosts written into the app (Moodle, the campus portal, Open-Meteo, GSI, the transit API, Nankai,
Bus Vision, the update site) reach it through the test JVM's hosts file (stubs/hosts); the settings
in res/values point the Supabase and transcription URLs at https://localhost. Each request goes to
the module that stands in for its host; every module computes its reply from the request and its own
stored state. Run: python3 stubs/server.py <dir with key.pem and cert.pem> (log: <dir>/standins.log).
"""
import importlib
import os
import ssl
import sys
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import ROUTES, LOG_PATH, Request, log, reply, text  # noqa: E402
import live  # noqa: E402

MODULES = ["supabase", "moodle", "portal", "weather", "transit", "update"]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        # Uploads streamed in chunked mode (the transcription relay's audio) carry no length.
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        request = Request(self, body)
        # The live transcription socket (live.py) takes the connection over.
        if (self.headers.get("Upgrade") or "").lower() == "websocket":
            log(f"{request.method} {request.host}{request.path} (WebSocket) -> {live.serve(self, request)}")
            return
        try:
            if request.path == "/__standins/ping":
                status, headers, data = text(200, "ok", "text/plain")
            else:
                handler = ROUTES.get(request.host)
                status, headers, data = handler(request) if handler else text(404, "unknown host", "text/plain")
        except Exception:
            log(traceback.format_exc())
            status, headers, data = reply(500, {"error": "stand-in error"})
        log(f"{request.method} {request.host}{self.path} -> {status}")
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = handle_any

    def log_message(self, format, *args):
        pass


def main():
    directory = sys.argv[1]
    LOG_PATH[0] = os.path.join(directory, "standins.log")
    for name in MODULES:
        if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), name + ".py")):
            importlib.import_module(name)  # registers its hosts
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STANDINS_PORT", "443"))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(directory, "cert.pem"), os.path.join(directory, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    log("stand-ins listening")
    server.serve_forever()


if __name__ == "__main__":
    main()
