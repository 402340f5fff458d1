"""Shared parts of the stand-ins (stubs/): routing by host, requests, replies and the log."""
import json
import threading
from urllib.parse import parse_qs, urlsplit

ROUTES = {}  # host -> handle(request) -> (status, headers, body)
LOG_LOCK = threading.Lock()
LOG_PATH = [None]


def route(*hosts):
    def register(handler):
        for host in hosts:
            ROUTES[host] = handler
        return handler
    return register


def log(line):
    """Writes a line to the stand-ins' log (sign-up codes are read from here)."""
    with LOG_LOCK:
        with open(LOG_PATH[0], "a", encoding="utf-8") as f:
            f.write(line + "\n")


class Request:
    def __init__(self, handler, body):
        parts = urlsplit(handler.path)
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0]
        self.path = parts.path
        self.raw_query = parts.query
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        self.body = body

    def json(self):
        return json.loads(self.body.decode("utf-8") or "{}")

    def bearer(self):
        value = self.headers.get("Authorization") or ""
        return value[7:] if value.startswith("Bearer ") else ""


def reply(status, value, headers=None):
    """A JSON reply."""
    return status, {"Content-Type": "application/json; charset=utf-8", **(headers or {})}, json.dumps(value, ensure_ascii=False).encode("utf-8")


def text(status, value, content_type="text/html; charset=utf-8", headers=None):
    data = value if isinstance(value, bytes) else value.encode("utf-8")
    return status, {"Content-Type": content_type, **(headers or {})}, data


