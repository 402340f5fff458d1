"""Stand-in for the app's Supabase project (https://localhost, from res/values).

- Auth (/auth/v1/*): accounts in memory; a sign-up or recovery code is written to the stand-ins' log
  ("code for <email>: <code>"), as a mail would carry it. Sign-in is a plain stand-in.
- Functions (/functions/v1/<name>): the account function (profile, legacy backup claim, incremental
  sync), the backup modes (stored per account or per student-id hash, 409 on a stale base), premium
  (unpaid, unless its stored state, premium.json beside the log, says otherwise), the AI-access
  approval (always refused) and the AI modes, whose answers are computed from the text they are given.
- Transcription relay (/functions/v1/pelbenix-transcribe): the transcript is computed from the audio
  it is sent (its size and part); a realtime token for the live socket (live.py) is issued to a paid
  plan only.
- REST (/rest/v1/pelbenix_note_transfers): rows stored, selected and deleted per owner.
"""
import hashlib
import json
import os
import random
import re
import threading
import time
import uuid
from datetime import datetime, timezone
from email.parser import BytesParser
from email.policy import HTTP

from common import LOG_PATH, log, reply, route

LOCK = threading.Lock()
USERS = {}      # email -> {id, email, password, confirmed, data, code, recovery_code}
TOKENS = {}     # access token -> email
REFRESH = {}    # refresh token -> email
PROFILES = {}   # user id -> profile
BACKUPS = {}    # owner -> {saved_at, backup}
SYNC = {}       # user id -> {revision, tasks, aliases, states, documents, notes, bodies, seen}
TRANSFERS = []  # rows
SUMMARIES = {}  # summary_job_token -> note
TRANSCRIPTS = {}  # request_id -> reply
LIVE_TOKENS = {}  # realtime token -> expiry (epoch seconds), checked by live.py


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds")


def error(status, code, message=""):
    return reply(status, {"ok": False, "error": code, "error_code": code, "user_message": message, "msg": message})


def session_for(user):
    access = "at-" + uuid.uuid4().hex
    refresh = "rt-" + uuid.uuid4().hex
    TOKENS[access] = user["email"]
    REFRESH[refresh] = user["email"]
    return {"access_token": access, "refresh_token": refresh, "token_type": "bearer", "expires_in": 3600,
            "expires_at": int(time.time()) + 3600, "user": {"id": user["id"], "email": user["email"]}}


def send_code(user, kind):
    code = "%06d" % random.randrange(1_000_000)
    user[kind] = code
    log(f"{'recovery' if kind == 'recovery_code' else 'signup'} code for {user['email']}: {code}")


def user_of(request):
    email = TOKENS.get(request.bearer())
    return USERS.get(email) if email else None


@route("localhost")
def handle(request):
    with LOCK:
        if request.path.startswith("/auth/v1/"):
            return auth(request, request.path[len("/auth/v1/"):])
        if request.path == "/rest/v1/pelbenix_note_transfers":
            return transfers(request)
        if request.path == "/functions/v1/pelbenix-transcribe":
            return transcribe(request)
        if request.path.startswith("/functions/v1/"):
            body = request.json()
            return function(request, request.path.rsplit("/", 1)[1], body)
    return error(404, "not_found")


def auth(request, name):
    body = request.json() if request.body else {}
    email = (body.get("email") or "").lower()
    if name == "signup":
        user = USERS.get(email)
        if user and user["confirmed"]:
            return error(422, "user_already_exists")
        user = user or {"id": str(uuid.uuid4()), "email": email}
        user.update(password=body.get("password"), confirmed=False, data=body.get("data") or {})
        USERS[email] = user
        send_code(user, "code")
        return reply(200, {"id": user["id"], "email": email})
    if name == "resend":
        user = USERS.get(email)
        if user and not user["confirmed"]:
            send_code(user, "code")
        return reply(200, {})
    if name == "recover":
        user = USERS.get(email)
        if user:
            send_code(user, "recovery_code")
        return reply(200, {})
    if name == "verify":
        user = USERS.get(email)
        kind = "recovery_code" if body.get("type") == "recovery" else "code"
        if not user or not user.get(kind) or user.get(kind) != body.get("token"):
            return error(403, "otp_expired", "確認コードが正しくないか、期限が切れています。")
        user[kind] = None
        user["confirmed"] = True
        return reply(200, session_for(user))
    if name == "token":
        if request.query.get("grant_type") == "refresh_token":
            user = USERS.get(REFRESH.pop(body.get("refresh_token"), None))
            return reply(200, session_for(user)) if user else error(400, "invalid_grant")
        user = USERS.get(email)
        if not user or user["password"] != body.get("password"):
            return error(400, "invalid_credentials")
        if not user["confirmed"]:
            return error(400, "email_not_confirmed")
        return reply(200, session_for(user))
    if name == "user":
        user = user_of(request)
        if not user:
            return error(401, "not_authenticated")
        if request.method == "PUT" and body.get("password"):
            user["password"] = body["password"]
        return reply(200, {"id": user["id"], "email": user["email"]})
    if name == "logout":
        TOKENS.pop(request.bearer(), None)
        return 204, {}, b""
    return error(404, "not_found")


def profile_of(user):
    data = user.get("data") or {}
    return PROFILES.setdefault(user["id"], {
        "user_id": user["id"], "primary_email": user["email"], "student_id": data.get("student_id", ""),
        "university_email": data.get("university_email", user["email"]),
        "university_verified_at": now_iso(), "legacy_backup_claimed_at": "",
    })


def function(request, name, body):
    mode = body.get("mode", "")
    if name == "pelbenix-account":
        user = user_of(request)
        if not user:
            return error(401, "not_authenticated", "ログインしてください。")
        # The app sends a signed-in account's backup modes to the account function.
        if mode in ("backup_metadata", "restore_backup", "upload_backup"):
            return backup(request, mode, body)
        return account(user, mode, body)
    if mode in ("backup_metadata", "restore_backup", "upload_backup"):
        return backup(request, mode, body)
    if "premium" in mode:
        if expires := paid_until(user_of(request)):
            return reply(200, {"ok": True, "premium_active": True, "model": "gemini-3-neon", "expires_at": expires})
        return reply(200, {"ok": True, "premium_active": False, "model": "gemini-2.5-hydrogen", "expires_at": None})
    if "access" in mode or "grant" in mode or "revoke" in mode:
        return error(403, "ai_access_not_approved", "AI機能の利用は承認されていません。")
    answer = AI_MODES.get(mode)
    if answer is None:
        return error(400, "unknown_mode", mode)
    return reply(200, answer(body))


def paid_until(user):
    """The billing stand-in's stored state: premium.json beside the log, {e-mail: expires_at}. Nothing
    here writes it, so an account is unpaid unless that file says otherwise."""
    path = os.path.join(os.path.dirname(LOG_PATH[0]), "premium.json")
    if not user or not os.path.exists(path):
        return None
    with open(path, encoding="utf-8") as f:
        expires = json.load(f).get(user["email"])
    return expires if expires and datetime.fromisoformat(expires) > datetime.now(timezone.utc) else None


def account(user, mode, body):
    profile = profile_of(user)
    if mode == "profile":
        return reply(200, {"ok": True, "profile": profile})
    if mode == "claim_legacy_backup":
        legacy = BACKUPS.get(body.get("legacy_backup_hash", ""))
        if not legacy:
            return error(404, "legacy_backup_not_found", "以前のバックアップが見つかりません。")
        BACKUPS[user["id"]] = legacy
        profile["legacy_backup_claimed_at"] = now_iso()
        return reply(200, {"ok": True, "profile": profile})
    state = SYNC.setdefault(user["id"], {"revision": 0, "tasks": {}, "aliases": {}, "states": {}, "documents": {},
                                          "notes": {}, "bodies": {}, "seen": set()})
    if mode == "sync_bootstrap":
        return reply(200, {"ok": True, "revision": state["revision"]})
    if mode == "sync_head":
        return reply(200, {"ok": True, "revision": state["revision"]})
    if mode == "sync_push":
        results = []
        for op in body.get("operations", []):
            if op["operation_id"] not in state["seen"]:
                state["seen"].add(op["operation_id"])
                state["revision"] += 1
                apply_operation(state, op)
            results.append({"operation_id": op["operation_id"], "status": "applied"})
        return reply(200, {"ok": True, "results": results, "revision": state["revision"]})
    if mode == "sync_pull":
        since = int(body.get("since_revision", 0))
        limit = int(body.get("limit", 250))
        changed = lambda table: [v for v in table.values() if v["revision"] > since]
        out = {"tasks": changed(state["tasks"]), "task_aliases": changed(state["aliases"]),
               "task_states": changed(state["states"]), "documents": changed(state["documents"]),
               "note_headers": changed(state["notes"])}
        items = sorted(((item["revision"], key, item) for key, table in out.items() for item in table), key=lambda x: x[0])
        page = items[:limit]
        has_more = len(items) > limit
        revision = page[-1][0] if has_more else state["revision"]
        reply_body = {key: [item for _, k, item in page if k == key] for key in out}
        return reply(200, {"ok": True, "revision": revision, "has_more": has_more, **reply_body})
    if mode == "sync_note_body":
        note_body = state["bodies"].get(body.get("note_id"))
        return reply(200, {"ok": True, "note_body": note_body})
    return error(400, "unknown_mode", mode)


def apply_operation(state, op):
    rev = state["revision"]
    kind, entity, payload = op.get("kind"), op.get("entity_id"), op.get("payload") or {}
    if kind == "task_upsert_source":
        state["tasks"][entity] = {"task_id": entity, "definition": payload.get("definition"), "source_present": True, "revision": rev}
        for alias in payload.get("aliases", []):
            state["aliases"][alias] = {"alias": alias, "task_id": entity, "revision": rev}
    elif kind.startswith("task_"):
        current = state["states"].get(entity) or {"task_id": entity, "status": "OPEN", "important": False, "deleted": False}
        current = dict(current, revision=rev)
        if kind == "task_complete":
            current["status"] = "DONE"
        elif kind in ("task_reopen", "task_set_status"):
            current["status"] = payload.get("status", "OPEN")
        elif kind == "task_set_important":
            current["important"] = bool(payload.get("important"))
        elif kind == "task_delete":
            current["deleted"] = True
        state["states"][entity] = current
    elif kind == "note_upsert_header":
        state["notes"][entity] = {"note_id": entity, "header": payload.get("header"), "deleted": False, "revision": rev}
    elif kind == "note_upsert_body":
        state["bodies"][entity] = {"body": payload.get("body"), "transcript": payload.get("transcript", "")}
        if entity in state["notes"]:
            state["notes"][entity]["revision"] = rev
    elif kind == "note_delete":
        state["notes"][entity] = {"note_id": entity, "deleted": True, "revision": rev}
        state["bodies"].pop(entity, None)
    elif kind == "document_put":
        state["documents"][entity] = {"section": entity, "document": payload.get("document"), "deleted": False, "revision": rev}


def backup(request, mode, body):
    user = user_of(request)
    owner = user["id"] if user else body.get("student_id_hash", "")
    if not owner:
        return error(401, "identity_required", "バックアップの識別情報がありません。")
    stored = BACKUPS.get(owner)
    if mode == "backup_metadata":
        return reply(200, {"ok": True, "saved_at": stored["saved_at"] if stored else ""})
    if mode == "restore_backup":
        if not stored:
            return error(404, "backup_not_found", "クラウドバックアップがありません。")
        return reply(200, {"ok": True, "saved_at": stored["saved_at"], "backup": stored["backup"]})
    base = body.get("base_saved_at", "")
    if stored and base != stored["saved_at"]:
        return error(409, "stale_base", "別の端末が先に保存しました。")
    BACKUPS[owner] = {"saved_at": now_iso(), "backup": body.get("backup")}
    return reply(200, {"ok": True, "saved_at": BACKUPS[owner]["saved_at"]})


def transfers(request):
    user = user_of(request)
    if not user:
        return error(401, "not_authenticated")
    filters = {k: v[3:] for k, v in request.query.items() if v.startswith("eq.")}
    mine = [row for row in TRANSFERS if row["owner_id"] == user["id"]]
    if request.method == "POST":
        row = request.json()
        if row.get("owner_id") != user["id"]:
            return error(403, "row_level_security")
        if not any(r["transfer_id"] == row["transfer_id"] for r in mine):
            TRANSFERS.append(dict(row, created_at=now_iso()))
        return 201, {}, b""
    selected = [row for row in mine if all(str(row.get(k)) == v for k, v in filters.items())]
    if request.method == "DELETE":
        for row in selected:
            TRANSFERS.remove(row)
        return 204, {}, b""
    selected.sort(key=lambda r: r["created_at"], reverse="desc" in request.query.get("order", ""))
    offset = int(request.query.get("offset", 0))
    limit = int(request.query.get("limit", 1000))
    fields = [f for f in request.query.get("select", "*").split(",") if f and f != "*"]
    rows = [{k: r[k] for k in fields if k in r} if fields else r for r in selected[offset:offset + limit]]
    return reply(200, rows)


def transcribe(request):
    form = multipart(request)
    if form.get("mode") == "issue_realtime_token":
        if not paid_until(user_of(request)):
            return error(403, "premium_required", "リアルタイム文字起こしはプレミアムが必要です。")
        token = "auth_tokens/" + uuid.uuid4().hex
        LIVE_TOKENS[token] = time.time() + 1800
        return reply(200, {"ok": True, "token": token, "websocket_url": f"wss://{request.host}/ws/live",
                           "expires_at": datetime.fromtimestamp(LIVE_TOKENS[token], timezone.utc).isoformat(),
                           "rotate_after_ms": 15 * 60_000})
    request_id, action = form.get("request_id", ""), form.get("action", "submit")
    if action == "cancel":
        TRANSCRIPTS.pop(request_id, None)
        return reply(200, {"state": "cancelled", "cancelled": True})
    if action in ("submit", "recover_empty"):
        audio = form.get("audio", b"")
        if not audio:
            return reply(200, {"state": "empty_result", "reason": "no audio"})
        TRANSCRIPTS[request_id] = {"state": "done", "transcript": transcript_of(audio, form), "attempts": 1, "stage": "done"}
    found = TRANSCRIPTS.get(request_id)
    return reply(200, found or {"state": "missing", "reason": "unknown request"})


def multipart(request):
    content_type = request.headers.get("Content-Type", "")
    if "multipart/form-data" not in content_type:
        return request.json() if request.body else {}
    message = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + request.body)
    form = {}
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        payload = part.get_payload(decode=True) or b""
        form[name] = payload if part.get_filename() else payload.decode("utf-8")
    return form


def transcript_of(audio, form):
    """Speech recognition is not rebuilt: the transcript tells what audio it was given."""
    digest = hashlib.sha256(audio).hexdigest()[:8]
    part = form.get("source_url", "").rsplit(":", 1)[-1]
    return (f"{form.get('source_title', '講義')}のパート{part}です。音声は{len(audio)}バイトでした。"
            f"この部分の識別子は{digest}です。")


def sentences(value):
    return [s.strip() for s in re.split(r"(?<=[。．.!?！？])\s*|\n+", value or "") if s.strip()]


def words(value):
    return set(re.findall(r"[一-龥ァ-ヶー]{2,}|[A-Za-z0-9]{2,}|[ぁ-ん]{3,}", value or ""))


def answer_from_notes(body):
    question = body.get("question", "")
    lines = sentences(body.get("notes_context", ""))
    scored = sorted(lines, key=lambda line: len(words(line) & words(question)), reverse=True)
    best = [line for line in scored[:3] if words(line) & words(question)]
    if not best:
        return {"answer": "ノートに該当する記述が見つかりませんでした。", "reason": "一致する語がありません。",
                "confidence": "low", "question_type": "short", "note_found": False, "evidence": []}
    return {"answer": best[0], "reason": "ノートの記述と質問の語が一致しました。", "confidence": "high" if len(best) > 1 else "medium",
            "question_type": "short", "note_found": True,
            "evidence": [{"source_title": "ノート", "quote": line, "explanation": "質問の語を含む記述です。"} for line in best]}


def answer_question(body):
    question = body.get("question", "").strip()
    return {"answer": f"「{question}」について：{ '、'.join(sorted(words(question))) or question }に関する要点を整理して確認しましょう。"}


def summary_note(body, text):
    parts = sentences(text)
    title = body.get("source_title") or (parts[0][:30] if parts else "講義")
    terms = sorted(words(text), key=len, reverse=True)[:5]
    return {"course_name": body.get("course_name", ""), "title": title,
            "short_summary": parts[0] if parts else "", "assignments": [],
            "detailed_summary": parts[:5], "sections": [{"title": f"要点{i + 1}", "summary": p} for i, p in enumerate(parts[:3])],
            "key_terms": [{"term": t, "meaning": f"{t}は本文に出てきた語です。"} for t in terms],
            "quiz_candidates": [f"{t}とは何か。" for t in terms[:3]], "report_points": parts[:2],
            "review_checklist": [f"{t}を説明できる" for t in terms[:3]], "unclear_points": [], "transcript": text}


def start_summary(body):
    token = "sum-" + uuid.uuid4().hex
    SUMMARIES[token] = summary_note(body, body.get("transcript", ""))
    return {"ok": True, "summary_job_token": token, "status": "completed", "note": SUMMARIES[token]}


def poll_summary(body):
    note = SUMMARIES.get(body.get("summary_job_token"))
    return {"ok": True, "status": "completed", "note": note} if note else {"ok": False, "error": "unknown_token"}


def release_summary(body):
    SUMMARIES.pop(body.get("summary_job_token"), None)
    return {"ok": True}


def auto_quiz(body):
    parts = sentences(body.get("summary_note", "") + "\n" + body.get("transcript", ""))
    if not parts:
        return {"insufficient_information": True, "short_answer": [], "multiple_choice": [], "written": [], "report_development": []}
    terms = sorted(words(" ".join(parts)), key=len, reverse=True)[:4] or ["本文"]
    choices = {letter: (terms[i] if i < len(terms) else f"{terms[0]}以外") for i, letter in enumerate("ABCD")}
    return {"insufficient_information": False,
            "short_answer": [{"question": f"{t}について説明しなさい。", "answer": next((p for p in parts if t in p), parts[0])} for t in terms[:2]],
            "multiple_choice": [{"question": f"次のうち「{parts[0][:20]}」に出てくる語はどれか。", "choices": choices, "correct": "A"}],
            "written": [{"question": f"{parts[0][:30]}について述べなさい。"}],
            "report_development": [{"theme": f"{terms[0]}の意義"}]}


def material_pack(body):
    parts = sentences(body.get("summary_note", ""))
    theme = parts[0][:40] if parts else "講義"
    return {"class_theme": theme, "main_contents": parts[:4], "report_claims": [f"{theme}は重要である。"],
            "examples": parts[1:3], "discussion_directions": [f"{theme}の背景を考える。"],
            "opposing_views": [f"{theme}には限界もある。"],
            "verification_points": [{"content": p, "reason": "ノートの記述のみが根拠です。", "how_to_handle": "資料で確かめる。"} for p in parts[:2]],
            "copy_text": "\n".join(parts)}


def transit_settings(body):
    # A timetable computed from the station name: one train every 30 minutes, the ride growing
    # with the name's length (a stand-in has no real timetable).
    ride = 20 + 5 * len(body.get("home_station", ""))
    hm = lambda m: f"{m // 60}:{m % 60:02d}"
    to_campus = [{"departure": hm(m), "arrival": hm(m + ride)} for m in range(7 * 60, 10 * 60, 30)]
    from_campus = [{"departure": hm(m), "arrival": hm(m + ride)} for m in range(16 * 60, 20 * 60, 30)]
    return {"draft": {"home_station": body.get("home_station", ""), "boarding_nankai_station": body.get("boarding_nankai_station", ""),
                      "to_campus_schedule": to_campus, "from_campus_schedule": from_campus, "to_campus_schedule_holiday": [],
                      "from_campus_schedule_holiday": [], "campus_walk_minutes": 10, "return_walk_minutes": 10,
                      "route_preference": body.get("route_preference", ""), "data_source": "stand-in",
                      "source_urls": [], "notes": ["入力された駅名から作った下書きです。"], "needs_verification": True},
            "used_model": "stand-in"}


def usage(text):
    return {"usage": {"input_tokens": len(text), "cached_input_tokens": 0, "output_tokens": len(text) // 2},
            "cost": {"usd": 0.0, "jpy": 0.0, "pricing": {"usdJpy": 150, "version": "stand-in"}}, "used_model": "stand-in"}


def memo_report(body):
    source = json.dumps(body.get("input", ""), ensure_ascii=False) if not isinstance(body.get("input"), str) else body.get("input")
    parts = sentences(source.replace("\\n", "\n"))
    text = "\n\n".join(parts) or "メモの内容がありません。"
    return {"ok": True, "title": parts[0][:30] if parts else "レポート", "body": text, **usage(text)}


def report_questions(body):
    source = json.dumps(body.get("input", ""), ensure_ascii=False)
    terms = sorted(words(source), key=len, reverse=True)[:3] or ["テーマ"]
    return {"ok": True, "questions": [f"{t}について、あなたの経験を教えてください。" for t in terms], **usage(source)}


def report_background(body):
    # The app sends the bullet points as "raw" (ReportController.organizeBackground).
    source = body.get("raw") or json.dumps(body.get("input", ""), ensure_ascii=False)
    parts = sentences(source)
    return {"ok": True, "title": "背景の整理", "story": " ".join(parts[:3]),
            "entries": [{"kind": "experience", "title": p[:20], "text": p} for p in parts[:3]], **usage(source)}


AI_MODES = {
    "answer_from_notes": answer_from_notes,
    "answer_question": answer_question,
    "generate_auto_quiz": auto_quiz,
    "generate_report_material_pack": material_pack,
    "generate_transit_settings": transit_settings,
    "generate_memo_report": memo_report,
    "generate_report_questions": report_questions,
    "organize_report_background": report_background,
    "start_transcript_summary": start_summary,
    "poll_transcript_summary": poll_summary,
    "release_transcript_summary": release_summary,
}
