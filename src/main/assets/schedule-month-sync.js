// Injected by MainActivity into the portal's schedule page (campusportal.do) when the hub asks for
// the two-month schedule sync. It reads the events the page lists for this month and the next,
// and hands them to AndroidBridge.saveScheduleMonths as
//   {"rangeStartKey":"yyyyMMdd","rangeEndKey":"yyyyMMdd","days":{"yyyyMMdd":[{"name",...}]}}
// (hub/ScheduleMonthSnapshot.validated). Each row of the page's schedule lists (table rows or
// list items) is read in page order: a date in the row ("2026/04/15", "2026年4月15日", "4/15",
// "4月15日") sets the day for that row and the rows after it, a time range ("9:00～10:30") gives
// startTime/endTime, "3限" gives the period, the link text (else the rest of the row) is the name.
(function() {
    var session = '__PELBENIX_SYNC_SESSION__';
    if (window.__pelbenixScheduleSync === session) return;
    window.__pelbenixScheduleSync = session;

    function pad(n) { return (n < 10 ? '0' : '') + n; }
    function key(y, m, d) { return '' + y + pad(m) + pad(d); }
    function clean(text) { return String(text || '').replace(/\s+/g, ' ').trim(); }

    var now = new Date();
    var startYear = now.getFullYear();
    var startMonth = now.getMonth() + 1;
    var end = new Date(startYear, startMonth + 1, 0);
    var rangeStartKey = key(startYear, startMonth, 1);
    var rangeEndKey = key(end.getFullYear(), end.getMonth() + 1, end.getDate());

    function dateKeyIn(text) {
        var full = text.match(/(\d{4})\s*[\/年\-.]\s*(\d{1,2})\s*[\/月\-.]\s*(\d{1,2})/);
        if (full) return key(+full[1], +full[2], +full[3]);
        var short = text.match(/(^|[^\d])(\d{1,2})\s*[\/月]\s*(\d{1,2})(?!\d)/);
        if (!short) return null;
        var month = +short[2];
        var year = month >= startMonth ? startYear : startYear + 1;
        return key(year, month, +short[3]);
    }

    var days = {};
    var currentKey = null;
    var rows = document.querySelectorAll('table tr, li');
    Array.prototype.forEach.call(rows, function(row) {
        if (row.querySelector('tr, li')) return;
        var text = clean(row.innerText || row.textContent);
        if (!text) return;
        var rowKey = dateKeyIn(text);
        if (rowKey) currentKey = rowKey;
        if (!currentKey || currentKey < rangeStartKey || currentKey > rangeEndKey) return;
        var time = text.match(/(\d{1,2}:\d{2})\s*[～〜~\-－]\s*(\d{1,2}:\d{2})/);
        var period = text.match(/(\d)\s*限/);
        var link = row.querySelector('a');
        var name = clean(link ? (link.innerText || link.textContent) : '');
        if (!name) {
            name = clean(text
                .replace(/(\d{4})\s*[\/年\-.]\s*(\d{1,2})\s*[\/月\-.]\s*(\d{1,2})日?/, '')
                .replace(/(^|\s)(\d{1,2})\s*[\/月]\s*(\d{1,2})日?/, ' ')
                .replace(/[（(][月火水木金土日][）)]/, '')
                .replace(/(\d{1,2}:\d{2})\s*[～〜~\-－]\s*(\d{1,2}:\d{2})/, '')
                .replace(/\d\s*限/, ''));
        }
        if (!name) return;
        var item = { name: name };
        if (time) { item.startTime = time[1]; item.endTime = time[2]; }
        if (period) item.period = period[1];
        (days[currentKey] = days[currentKey] || []).push(item);
    });

    var payload = JSON.stringify({ rangeStartKey: rangeStartKey, rangeEndKey: rangeEndKey, days: days });
    if (window.AndroidBridge && window.AndroidBridge.saveScheduleMonths) {
        window.AndroidBridge.saveScheduleMonths(payload);
    }
})();
