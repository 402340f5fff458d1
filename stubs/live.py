"""Stand-in for the live transcription socket (the realtime relay's WebSocket), on the relay's host:
wss://localhost/ws/live?access_token=<a token the relay stand-in issued, supabase.py>.

Speech recognition is not rebuilt: as the relay's batch transcript does, each text tells what audio it
was given (a sentence per second: its number, its pitch from the zero crossings and its loudness).
After the setup it answers setupComplete; every half second of audio it sends an interim
transcription of the second so far; at each full second, and when the turn ends (audioStreamEnd),
the turn's text so far as the final transcription, and then turnComplete at the end of the turn.
"""
import base64
import hashlib
import json
import math
import struct
import time

from common import log
from supabase import LIVE_TOKENS

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
SECOND = 32_000  # bytes of 16 kHz mono 16-bit PCM


def serve(handler, request):
    expiry = LIVE_TOKENS.get(request.query.get("access_token", ""), 0)
    if request.path != "/ws/live" or expiry < time.time():
        handler.send_response(401)
        handler.send_header("Content-Length", "0")
        handler.end_headers()
        return 401
    key = handler.headers.get("Sec-WebSocket-Key", "")
    handler.send_response(101)
    handler.send_header("Upgrade", "websocket")
    handler.send_header("Connection", "Upgrade")
    handler.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode())
    handler.end_headers()
    handler.close_connection = True
    Session(handler).run()
    return 101


def describe(number, pcm):
    samples = struct.unpack("<%dh" % (len(pcm) // 2), pcm[: len(pcm) // 2 * 2])
    seconds = len(samples) / 16_000
    crossings = sum(1 for a, b in zip(samples, samples[1:]) if (a < 0) != (b < 0))
    loudness = math.sqrt(sum(s * s for s in samples) / max(1, len(samples)))
    return f"{number}秒目は約{round(crossings / 2 / seconds)}ヘルツ、大きさ{round(loudness)}の音でした。"


class Session:
    def __init__(self, handler):
        self.rfile, self.wfile = handler.rfile, handler.wfile
        self.second = b""    # audio of the second being heard
        self.turn = []       # sentences of this turn
        self.number = 0      # seconds heard on this socket

    def run(self):
        while True:
            opcode, data = self.receive()
            if opcode is None or opcode == 8:
                self.send(8, data or b"")
                return
            if opcode == 9:
                self.send(10, data)
            elif opcode in (1, 2):
                self.handle(json.loads(data.decode("utf-8")))

    def handle(self, message):
        if "setup" in message:
            return self.send_json({"setupComplete": {}})
        realtime = message.get("realtimeInput") or {}
        if "audio" in realtime:
            for i in range(0, len(pcm := base64.b64decode(realtime["audio"]["data"])), SECOND // 2):
                self.hear(pcm[i:i + SECOND // 2])
        if realtime.get("audioStreamEnd"):
            if len(self.second) >= SECOND // 10:
                self.finish_second()
            self.second = b""
            self.send_json({"serverContent": {"turnComplete": True}})
            self.turn = []

    def hear(self, pcm):
        before = len(self.second)
        self.second += pcm
        if len(self.second) >= SECOND:
            self.second, rest = self.second[:SECOND], self.second[SECOND:]
            self.finish_second()
            self.second = rest
        elif before < SECOND // 2 <= len(self.second):
            interim = describe(self.number + 1, self.second)
            self.send_json({"serverContent": {"interimInputTranscription": {"text": interim}}})

    def finish_second(self):
        self.number += 1
        self.turn.append(describe(self.number, self.second))
        self.send_json({"serverContent": {"inputTranscription": {"text": "".join(self.turn)}}})

    def receive(self):
        """One whole message: (opcode, payload), continuation frames joined; (None, None) at the end."""
        message, opcode = b"", None
        while True:
            head = self.rfile.read(2)
            if len(head) < 2:
                return None, None
            length = head[1] & 0x7F
            if length == 126:
                length = struct.unpack(">H", self.rfile.read(2))[0]
            elif length == 127:
                length = struct.unpack(">Q", self.rfile.read(8))[0]
            mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
            data = self.rfile.read(length)
            data = (int.from_bytes(data, "big") ^ int.from_bytes((mask * (length // 4 + 1))[:length], "big")).to_bytes(length, "big")
            opcode = opcode if head[0] & 0x0F == 0 else head[0] & 0x0F
            message += data
            if head[0] & 0x80:
                return opcode, message

    def send(self, opcode, data):
        length = len(data)
        header = bytes([0x80 | opcode]) + (bytes([length]) if length < 126 else
                                           bytes([126]) + struct.pack(">H", length) if length < 65536 else
                                           bytes([127]) + struct.pack(">Q", length))
        self.wfile.write(header + data)
        self.wfile.flush()

    def send_json(self, value):
        log(f"live socket -> {json.dumps(value, ensure_ascii=False)}")
        self.send(1, json.dumps(value, ensure_ascii=False).encode("utf-8"))
