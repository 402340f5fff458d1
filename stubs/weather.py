"""Stand-in for Open-Meteo (api.open-meteo.com forecast, geocoding-api.open-meteo.com search) and the
GSI address search (msearch.gsi.go.jp). The forecast is computed from the coordinates and the time
asked for; places come from the small list below."""
import math
from datetime import datetime, timedelta, timezone

from common import reply, route

TOKYO = timezone(timedelta(hours=9))
PLACES = [
    ("和歌山市", "和歌山県", 34.2261, 135.1675),
    ("和歌山大学", "和歌山県", 34.2655, 135.1516),
    ("岩出市", "和歌山県", 34.2566, 135.3114),
    ("大阪市", "大阪府", 34.6937, 135.5023),
    ("堺市", "大阪府", 34.5733, 135.4830),
    ("京都市", "京都府", 35.0116, 135.7681),
    ("奈良市", "奈良県", 34.6851, 135.8048),
    ("東京都千代田区", "東京都", 35.6940, 139.7536),
]


def value(lat, lon, t, scale, offset):
    """A smooth value that changes with place and hour, the same for the same request."""
    return round(offset + scale * math.sin(lat * 0.7 + lon * 0.3 + t / 6.0), 1)


def forecast(request):
    lat, lon = float(request.query["latitude"]), float(request.query["longitude"])
    now = datetime.now(TOKYO).replace(minute=0, second=0, microsecond=0)
    start = now.replace(hour=0)
    hours = [start + timedelta(hours=h) for h in range(7 * 24)]
    days = [start.date() + timedelta(days=d) for d in range(7)]
    hourly_t = lambda dt: (dt - start).total_seconds() / 3600
    code = lambda t: [0, 1, 2, 3, 61, 80][int(abs(value(lat, lon, t, 5, 0))) % 6]
    hour_temps = [value(lat, lon, hourly_t(h), 6, 14 - lat / 10) for h in hours]
    return reply(200, {
        "latitude": lat, "longitude": lon, "timezone": "Asia/Tokyo",
        "current_units": {"temperature_2m": "°C", "apparent_temperature": "°C", "precipitation": "mm", "wind_speed_10m": "m/s"},
        "current": {"time": now.strftime("%Y-%m-%dT%H:%M"), "temperature_2m": value(lat, lon, hourly_t(now), 6, 14 - lat / 10),
                    "relative_humidity_2m": value(lat, lon, hourly_t(now), 20, 60), "apparent_temperature": value(lat, lon, hourly_t(now), 6, 13 - lat / 10),
                    "precipitation": max(0.0, value(lat, lon, hourly_t(now), 2, 0)), "weather_code": code(hourly_t(now)),
                    "cloud_cover": abs(value(lat, lon, hourly_t(now), 80, 0)), "surface_pressure": value(lat, lon, hourly_t(now), 8, 1010),
                    "wind_speed_10m": abs(value(lat, lon, hourly_t(now), 4, 1)), "wind_direction_10m": abs(value(lat, lon, hourly_t(now), 180, 0)),
                    "visibility": 20000},
        "hourly_units": {"temperature_2m": "°C", "precipitation": "mm", "wind_speed_10m": "m/s", "precipitation_probability": "%"},
        "hourly": {"time": [h.strftime("%Y-%m-%dT%H:%M") for h in hours], "temperature_2m": hour_temps,
                   "apparent_temperature": [t - 1 for t in hour_temps], "weather_code": [code(hourly_t(h)) for h in hours],
                   "precipitation_probability": [int(abs(value(lat, lon, hourly_t(h), 90, 0))) for h in hours],
                   "precipitation": [max(0.0, value(lat, lon, hourly_t(h), 2, 0)) for h in hours],
                   "wind_speed_10m": [abs(value(lat, lon, hourly_t(h), 4, 1)) for h in hours]},
        "daily_units": {"temperature_2m_max": "°C", "temperature_2m_min": "°C", "precipitation_sum": "mm", "wind_speed_10m_max": "m/s"},
        "daily": {"time": [d.isoformat() for d in days], "weather_code": [code(24 * i + 12) for i in range(7)],
                  "temperature_2m_max": [max(hour_temps[24 * i:24 * i + 24]) for i in range(7)],
                  "temperature_2m_min": [min(hour_temps[24 * i:24 * i + 24]) for i in range(7)],
                  "precipitation_probability_max": [int(abs(value(lat, lon, 24 * i, 90, 0))) for i in range(7)],
                  "precipitation_sum": [max(0.0, value(lat, lon, 24 * i, 6, 0)) for i in range(7)],
                  "wind_speed_10m_max": [abs(value(lat, lon, 24 * i, 4, 3)) for i in range(7)],
                  "sunrise": [f"{d.isoformat()}T06:{30 + i % 10:02d}" for i, d in enumerate(days)],
                  "sunset": [f"{d.isoformat()}T17:{i % 10:02d}" for i, d in enumerate(days)],
                  "uv_index_max": [abs(value(lat, lon, 24 * i, 5, 3)) for i in range(7)]},
    })


def matches(query):
    return [p for p in PLACES if query and (query in p[0] or p[0].startswith(query) or query in p[1])][:8]


@route("api.open-meteo.com")
def open_meteo(request):
    return forecast(request) if request.path == "/v1/forecast" else reply(404, {"error": True, "reason": "not found"})


@route("geocoding-api.open-meteo.com")
def geocoding(request):
    found = matches(request.query.get("name", ""))
    return reply(200, {"results": [{"name": n, "admin1": a, "country": "日本", "latitude": la, "longitude": lo} for n, a, la, lo in found]} if found else {})


@route("msearch.gsi.go.jp")
def address_search(request):
    found = matches(request.query.get("q", ""))
    return reply(200, [{"geometry": {"coordinates": [lo, la], "type": "Point"}, "type": "Feature", "properties": {"title": f"{a}{n}" if a not in n else n}} for n, a, la, lo in found])
