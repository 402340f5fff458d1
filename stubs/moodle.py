"""Stand-in for Moodle (moodle2026.wakayama-u.ac.jp/2026): the dashboard, my/courses.php, the
calendar's upcoming view and the iCal export, built from the courses and activities below, with due
dates counted from the time of the request. Pages need a MoodleSession cookie (else a redirect to the
login, as SSO would); the iCal export needs an authtoken in its URL instead."""
from datetime import datetime, timedelta, timezone
from html import escape

from common import route, text

TOKYO = timezone(timedelta(hours=9))
BASE = "https://moodle2026.wakayama-u.ac.jp/2026"
COURSES = [(101, "線形代数学"), (102, "データサイエンスへの誘い"), (103, "英語コミュニケーション")]
# (activity id, course id, module, title, days until due, hour)
ACTIVITIES = [
    (5001, 101, "assign", "レポート1", 2, 23),
    (5002, 102, "quiz", "小テスト第3回", 5, 17),
    (5003, 103, "assign", "エッセイ課題", 9, 12),
]


def due(days, hour, now):
    return (now + timedelta(days=days)).replace(hour=hour, minute=59 if hour == 23 else 0, second=0, microsecond=0)


def course_title(course_id):
    return next(title for cid, title in COURSES if cid == course_id)


def page(body):
    return f"<!DOCTYPE html><html><head><meta charset='utf-8'><title>Moodle</title></head><body>{body}</body></html>"


def dashboard(now):
    items = "".join(
        f"<li class='event'><a href='{BASE}/mod/{mod}/view.php?id={aid}'>{escape(title)}</a>"
        f"<small class='course-name'>{escape(course_title(cid))}</small>"
        f"<span class='date'>{d.month}/{d.day} {d.hour}:{d.minute:02d}</span></li>"
        for aid, cid, mod, title, days, hour in ACTIVITIES for d in [due(days, hour, now)])
    return page(f"<section id='block-timeline'><ul>{items}</ul></section>")


def courses_page():
    cards = "".join(
        f"<div class='course-card' data-course-id='{cid}'><a class='aalink' href='{BASE}/course/view.php?id={cid}'>"
        f"<span class='coursename'>{escape(title)}</span></a></div>" for cid, title in COURSES)
    return page(f"<div data-region='courses-view'>{cards}</div>")


def calendar_page(now):
    options = "<option value='1'>すべてのコース</option>" + "".join(f"<option value='{cid}'>{escape(t)}</option>" for cid, t in COURSES)
    events = "".join(
        f"<div data-type='event' data-event-title='{escape(title)}の提出期限' data-event-component='mod_{mod}' data-event-eventtype='due'>"
        f"<h3 class='name'>{escape(title)}の提出期限</h3><a href='{BASE}/course/view.php?id={cid}'>{escape(course_title(cid))}</a>"
        f"<div class='card-footer'><a href='{BASE}/mod/{mod}/view.php?id={aid}'>活動に移動する</a></div></div>"
        for aid, cid, mod, title, days, hour in ACTIVITIES)
    return page(f"<select id='calendar-course-filter' name='course'>{options}</select>{events}")


def ical(now):
    lines = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Moodle stand-in//EN"]
    for aid, cid, mod, title, days, hour in ACTIVITIES:
        stamp = due(days, hour, now).astimezone(timezone.utc).strftime("%Y%m%dT%H%M%SZ")
        lines += ["BEGIN:VEVENT", f"UID:{aid}@moodle2026.wakayama-u.ac.jp", f"SUMMARY:{title}の提出期限",
                  f"DESCRIPTION:{course_title(cid)}の課題です。", f"CATEGORIES:{course_title(cid)}",
                  f"DTSTART:{stamp}", f"DTEND:{stamp}", f"URL:{BASE}/mod/{mod}/view.php?id={aid}", "END:VEVENT"]
    return "\r\n".join(lines + ["END:VCALENDAR"]) + "\r\n"


@route("moodle2026.wakayama-u.ac.jp")
def handle(request):
    now = datetime.now(TOKYO)
    path = request.path.removeprefix("/2026")
    if path == "/calendar/export_execute.php":
        if not request.query.get("authtoken"):
            return text(403, "invalid token", "text/plain")
        return text(200, ical(now), "text/calendar; charset=utf-8")
    if "MoodleSession=" not in (request.headers.get("Cookie") or ""):
        return text(303, "", headers={"Location": f"{BASE}/login/index.php"})
    if path in ("/my/", "/my/index.php", "/"):
        return text(200, dashboard(now))
    if path == "/my/courses.php":
        return text(200, courses_page())
    if path == "/calendar/view.php":
        return text(200, calendar_page(now))
    if path == "/course/view.php":
        cid = int(request.query.get("id", 0))
        if any(c == cid for c, _ in COURSES):
            return text(200, page(f"<h1>{escape(course_title(cid))}</h1>"))
    if path.startswith("/mod/"):
        match = [a for a in ACTIVITIES if str(a[0]) == request.query.get("id")]
        if match:
            return text(200, page(f"<h1>{escape(match[0][3])}</h1>"))
    return text(404, page("見つかりません"))
