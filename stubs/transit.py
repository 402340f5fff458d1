"""Stand-in for the transit services: the transit API (api.transit.example: station suggestions and
route plans), Nankai's journey search page (kensaku.nankai.co.jp, MS932 HTML) and Bus Vision's
Wakayama bus feeds (loc.bus-vision.jp: the GTFS zip and the GTFS-RT trip and vehicle feeds).
Routes, timetables and live delays are computed from the station and stop lists below and the time
asked for (or the time of the request)."""
import io
import struct
import time
import zipfile
from datetime import datetime, timedelta, timezone
from urllib.parse import parse_qs

from common import reply, route, text

TOKYO = timezone(timedelta(hours=9))
# Nankai main line: station, minutes from Namba.
NANKAI = [("なんば", 0), ("新今宮", 2), ("天下茶屋", 5), ("堺", 12), ("岸和田", 25), ("泉佐野", 33),
          ("尾崎", 45), ("みさき公園", 50), ("和歌山大学前", 55), ("紀ノ川", 60), ("和歌山市", 63)]
OTHER = [("JR和歌山", "jr", "JR西日本"), ("和歌山大学", "bus", "和歌山バス")]


def station_minutes(name):
    name = name.removesuffix("駅")
    return next((m for n, m in NANKAI if n == name), None)


# --- transit API -----------------------------------------------------------------------------
def suggest(request):
    query = request.query.get("q", "").removesuffix("駅")
    limit = int(request.query.get("limit", 8))
    places = [{"kind": "station", "name": f"{n}駅", "endpoint": f"nankai:{n}", "feedId": "nankai", "feedName": "南海電鉄"}
              for n, _ in NANKAI if query and query in n]
    places += [{"kind": "station", "name": f"{n}駅", "endpoint": f"{e}:{n}", "feedId": e, "feedName": f}
               for n, e, f in OTHER if query and query in n]
    return reply(200, {"places": places[:limit]})


def plan(request):
    q = request.query
    origin = q.get("from", "").rsplit(":", 1)[-1].removesuffix("駅")
    destination = q.get("to", "").rsplit(":", 1)[-1].removesuffix("駅")
    a, b = station_minutes(origin), station_minutes(destination)
    if a is None or b is None or a == b:
        return reply(200, {"options": []})
    hour, minute = (q.get("time") or "8:00").split(":")
    at = int(hour) * 3600 + int(minute) * 60
    ride = abs(b - a) * 60 + 120
    options = []
    for i in range(3):
        if q.get("type") == "arrival":
            arrival = at - (2 - i) * 900
            departure = arrival - ride
        else:
            departure = at + i * 900
            arrival = departure + ride
        leg = {"mode": "rail", "routeName": "南海本線", "trainType": "普通", "headsign": "和歌山市" if b > a else "なんば",
               "from": {"name": f"{origin}駅"}, "to": {"name": f"{destination}駅"}, "departureSecs": departure, "arrivalSecs": arrival}
        options.append({"confidence": "stand-in", "journey": {"departureSecs": departure, "arrivalSecs": arrival, "durationSecs": ride,
                                                            "transferCount": 0, "legs": [leg]}})
    return reply(200, {"options": options})


@route("api.transit.example")
def transit_api(request):
    if request.path == "/api/v1/places/suggest":
        return suggest(request)
    if request.path == "/api/v1/guidance/plan":
        return plan(request)
    return reply(404, {"error": "not found"})


# --- Nankai journey search -------------------------------------------------------------------
def hm(minutes):
    return f"{minutes // 60}:{minutes % 60:02d}"


@route("kensaku.nankai.co.jp")
def nankai(request):
    query = {k: v[0] for k, v in parse_qs(request.raw_query, encoding="cp932").items()}
    origin, destination = query.get("sf", ""), query.get("st", "")
    a, b = station_minutes(origin), station_minutes(destination)
    if a is None or b is None or a == b:
        return text(200, "<html><body><p>該当する経路がありません。</p></body></html>".encode("cp932"), "text/html; charset=Shift_JIS")
    at = int(query.get("hour", 8)) * 60 + int(query.get("min", 0))
    ride = abs(b - a) + 2
    blocks = []
    for i in range(3):
        departure = at + i * 15 if query.get("sr") != "1" else at - ride - (2 - i) * 15
        arrival = departure + ride
        blocks.append(
            f'<div class="route"><div class="title">{hm(departure)}→{hm(arrival)}（{ride}分）乗換0回</div>'
            f'<div class="station"><table><tr><td class="name"><font>●</font>{origin}　1番線</td><td class="time">{hm(departure)}発</td></tr></table></div>'
            f'<div class="line">｜南海本線(普通)/{"和歌山市" if b > a else "なんば"}行</div>'
            f'<div class="station"><table><tr><td class="name"><font>●</font>{destination}　2番線</td><td class="time">{hm(arrival)}着</td></tr></table></div>'
            f'<a href="#pagetop">ページ先頭へ</a></div>')
    html = "<html><head><meta charset='Shift_JIS'></head><body>" + "".join(blocks) + "</body></html>"
    return text(200, html.encode("cp932"), "text/html; charset=Shift_JIS")


# --- Bus Vision GTFS / GTFS-RT ---------------------------------------------------------------
STOPS = [("S1", "南海和歌山市駅", 34.2330, 135.1590), ("S2", "JR和歌山駅", 34.2320, 135.1920),
         ("S3", "和歌山大学前駅", 34.2630, 135.1530), ("S4", "和歌山大学", 34.2655, 135.1516)]
# trip pattern: (route id, route name, stops with minutes from the start)
PATTERNS = [("R1", "和歌山大学線（市駅発）", [("S1", 0), ("S3", 22), ("S4", 26)]),
            ("R2", "和歌山大学線（大学発）", [("S4", 0), ("S3", 4), ("S1", 26)]),
            ("R3", "JR和歌山駅線", [("S2", 0), ("S4", 30)])]


def trips():
    """Every 30 minutes round the clock on each pattern, so that a bus is always running."""
    for route_id, _, stops in PATTERNS:
        for start in range(0, 24 * 60, 30):
            yield f"{route_id}-{start // 60:02d}{start % 60:02d}", route_id, start, stops


def gtfs_zip():
    today = datetime.now(TOKYO).date()
    files = {
        "stops.txt": "stop_id,stop_name,stop_lat,stop_lon\n" + "".join(f"{i},{n},{la},{lo}\n" for i, n, la, lo in STOPS),
        "routes.txt": "route_id,route_short_name,route_long_name,route_type\n" + "".join(f"{r},{r},{n},3\n" for r, n, _ in PATTERNS),
        "calendar.txt": "service_id,monday,tuesday,wednesday,thursday,friday,saturday,sunday,start_date,end_date\n"
                        f"ALL,1,1,1,1,1,1,1,{(today - timedelta(days=30)):%Y%m%d},{(today + timedelta(days=365)):%Y%m%d}\n",
        "calendar_dates.txt": "service_id,date,exception_type\n",
        "trips.txt": "route_id,service_id,trip_id,trip_headsign,shape_id\n"
                     + "".join(f"{r},ALL,{t},{dict((s[0], s[1]) for s in STOPS).get(stops[-1][0])},SH{r}\n" for t, r, _, stops in trips()),
        "stop_times.txt": "trip_id,arrival_time,departure_time,stop_id,stop_sequence\n"
                          + "".join(f"{t},{(start + m) // 60:02d}:{(start + m) % 60:02d}:00,{(start + m) // 60:02d}:{(start + m) % 60:02d}:00,{s},{i + 1}\n"
                                    for t, _, start, stops in trips() for i, (s, m) in enumerate(stops)),
        "shapes.txt": "shape_id,shape_pt_lat,shape_pt_lon,shape_pt_sequence\n"
                      + "".join(f"SH{r},{la},{lo},{i + 1}\n" for r, _, stops in PATTERNS
                                for i, (s, _) in enumerate(stops) for sid, _, la, lo in STOPS if sid == s),
    }
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
        for name, content in files.items():
            archive.writestr(name, content)
    return buffer.getvalue()


def varint(value):
    out = bytearray()
    value &= (1 << 64) - 1
    while True:
        byte = value & 0x7F
        value >>= 7
        out.append(byte | (0x80 if value else 0))
        if not value:
            return bytes(out)


def field(number, value):
    """One protobuf field: bytes are length-delimited, floats fixed32, ints varints."""
    if isinstance(value, bytes):
        return varint(number << 3 | 2) + varint(len(value)) + value
    if isinstance(value, float):
        return varint(number << 3 | 5) + struct.pack("<f", value)
    return varint(number << 3) + varint(value)


def running_trips(now):
    minutes = now.hour * 60 + now.minute
    for trip_id, route_id, start, stops in trips():
        if start <= minutes <= start + stops[-1][1]:
            delay = (start // 30) % 4 * 60  # 0 to 3 minutes late, by trip
            yield trip_id, route_id, start, stops, minutes - start, delay


def trip_descriptor(trip_id, route_id, now):
    return field(1, trip_id.encode()) + field(3, now.strftime("%Y%m%d").encode()) + field(5, route_id.encode())


def feed(kind):
    now = datetime.now(TOKYO)
    body = field(1, field(1, b"2.0") + field(3, int(time.time())))
    for trip_id, route_id, start, stops, elapsed, delay in running_trips(now):
        if kind == "trip":
            updates = b"".join(field(2, field(1, i + 1) + field(2, field(1, delay)) + field(3, field(1, delay)) + field(4, s.encode()))
                               for i, (s, m) in enumerate(stops) if m >= elapsed)
            entity = field(3, field(1, trip_descriptor(trip_id, route_id, now)) + updates + field(5, delay))
        else:
            done = [(i, s) for i, (s, m) in enumerate(stops) if m <= elapsed]
            index, stop = done[-1]
            lat, lon = next((la, lo) for sid, _, la, lo in STOPS if sid == stop)
            entity = field(4, field(1, trip_descriptor(trip_id, route_id, now)) + field(2, field(1, float(lat)) + field(2, float(lon)))
                           + field(3, index + 1) + field(5, int(time.time())) + field(7, stop.encode()))
        body += field(2, field(1, trip_id.encode()) + entity)
    return body


@route("loc.bus-vision.jp")
def bus_vision(request):
    if request.path == "/gtfs/wakayama/gtfsFeed":
        return text(200, gtfs_zip(), "application/zip")
    if request.path == "/realtime/wakayama_trip_update.bin":
        return text(200, feed("trip"), "application/octet-stream")
    if request.path == "/realtime/wakayama_vpos_update.bin":
        return text(200, feed("vehicle"), "application/octet-stream")
    return text(404, "not found", "text/plain")
