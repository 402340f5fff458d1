"""Stand-in for the campus portal (kmags.wakayama-u.ac.jp/campusweb) and the university's public
site (web.wakayama-u.ac.jp): the keep-alive page, the grade search form and its results (computed
from the span, year and term asked for, out of the records below) and the grade file export. Pages
need a JSESSIONID cookie, else the login page comes back, as after a lost session."""
from html import escape
from urllib.parse import parse_qs

from common import route, text

# (year, term code, term label, timetable code, subject, teacher, grade word, score)
RECORDS = [
    (2025, "1", "前期", "A1001", "線形代数学", "山田 太郎", "優", "85"),
    (2025, "1", "前期", "A1002", "英語コミュニケーション", "Smith John", "良", "74"),
    (2025, "2", "後期", "B2001", "データサイエンスへの誘い", "佐藤 花子", "秀", "93"),
    (2026, "1", "前期", "C3001", "統計学", "鈴木 一郎", "可", "62"),
]
TERMS = [("1", "前期"), ("2", "後期")]


def page(title, body):
    return (f"<!DOCTYPE html><html><head><meta charset='utf-8'><title>教務システム</title></head><body>"
            f"<div id='main-portlet-title'><span>{escape(title)}</span></div>{body}</body></html>")


def login_page():
    return page("ログイン", "<form action='/campusweb/login.do' method='post'><input name='userName'><input type='password' name='password'></form>")


def search_page():
    terms = "".join(f"<option value='{v}'{' selected' if v == '1' else ''}>{l}</option>" for v, l in TERMS)
    return page("成績照会", f"""
<form id='rishuSeisekiReferListForm' action='/campusweb/campussquare.do' method='post'>
<input type='hidden' name='_flowExecutionKey' value='e1s1'><input type='hidden' name='dummy' value=''>
<table><tr><td><input type='radio' name='spanType' id='spanType0' value='0' checked>全期間</td></tr>
<tr><td><input type='radio' name='spanType' id='spanType1' value='1'>年度・学期指定→<input name='nendo' value='2026'>
<select name='gakkiKbnCd'>{terms}</select></td></tr></table>
<input type='button' value='表示' onclick="f._eventId.value = 'display';">
<input type='button' value='ファイルに出力' onclick="f._eventId.value = 'fileOutput';">
</form>""")


def selected(form):
    records = RECORDS
    if form.get("spanType") == "1":
        records = [r for r in records if str(r[0]) == form.get("nendo") and r[1] == form.get("gakkiKbnCd")]
    return records


def result_page(form):
    records = selected(form)
    scope = "全期間" if form.get("spanType") != "1" else f"{form.get('nendo')}年度 {dict(TERMS).get(form.get('gakkiKbnCd'), '')}"
    head = "".join(f"<th>{h}</th>" for h in ["No.", "開講年度", "開講区分", "時間割コード", "科目", "教員名", "評語", "評価", "合否"])
    rows = "".join(
        f"<tr><td>{i + 1}</td><td>{y}</td><td>{tl}</td><td>{code}</td><td>{escape(s)}</td><td>{escape(t)}</td>"
        f"<td>{w}</td><td>{score}</td><td>{'合' if int(score) >= 60 else '否'}</td></tr>"
        for i, (y, _, tl, code, s, t, w, score) in enumerate(records)) or "<tr><td colspan='9'>履修成績データはありません</td></tr>"
    info = ("<table><tr><th>学生氏名</th><td>和歌山 学</td><th>学生番号</th><td>S123456</td></tr>"
            f"<tr><th>学生所属</th><td>システム工学部</td><th>学年</th><td>2</td></tr><tr><th>年度・学期</th><td>{scope}</td></tr></table>")
    return page("成績照会結果", f"{info}<table class='normal'><thead><tr>{head}</tr></thead><tbody>{rows}</tbody></table>"
                          "<font class='item-normal'>遠隔授業の科目を含みます。</font>")


def csv(form):
    lines = ["開講年度,開講区分,時間割コード,科目,教員名,評語,評価"]
    lines += [f"{y},{tl},{code},{s},{t},{w},{score}" for y, _, tl, code, s, t, w, score in selected(form)]
    return ("\r\n".join(lines) + "\r\n").encode("utf-8")


@route("kmags.wakayama-u.ac.jp")
def handle(request):
    if "JSESSIONID=" not in (request.headers.get("Cookie") or ""):
        return text(200, login_page())
    if request.path == "/campusweb/campussmart.do":
        return text(200, page("ポータル", "<p>ようこそ</p>"))
    if request.path != "/campusweb/campussquare.do":
        return text(404, page("エラー", "ページが見つかりません"))
    form = dict(request.query)
    if request.method == "POST":
        form.update({k: v[0] for k, v in parse_qs(request.body.decode("utf-8"), keep_blank_values=True).items()})
    event = form.get("_eventId")
    if event == "display":
        return text(200, result_page(form))
    if event == "fileOutput":
        return text(200, csv(form), "text/csv; charset=utf-8", {"Content-Disposition": "attachment; filename=seiseki.csv"})
    if form.get("_flowId") == "SIW0001200-flow":
        return text(200, search_page())
    return text(200, page("教務システム", "<p>メニュー</p>"))


@route("web.wakayama-u.ac.jp")
def public_site(request):
    return text(200, page("和歌山大学", "<p>公開ページ</p>"))
