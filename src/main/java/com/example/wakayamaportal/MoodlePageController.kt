/*
 * Tracks the Moodle page shown in a supplied WebView and acts on it. It injects JavaScript to
 * collect video and resource URLs, page and course titles, and the course section that matches a
 * task hint. The results go into the shared candidate tracker and navigation state. Deferred work
 * is posted on the main-looper handler or on the WebView, with a page epoch captured when the work
 * is scheduled. Callbacks act only while that epoch still accepts the captured token, and
 * onPageStarted and close both drop pending handler callbacks. Summary titles combine a recently
 * tapped activity link, candidate titles, the captured page title and an inferred course name, and
 * the return helpers navigate using URLs stored in the session.
 */
package com.example.wakayamaportal

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.example.wakayamaportal.hub.HubLocalStore
import org.json.JSONArray
import org.json.JSONObject

/** Owns the current Moodle page and the understanding of video/resource sources on it. */
class MoodlePageController(
    context: Context,
    private val web: () -> WebView,
    private val resolve: (String) -> String,
    private val reopen: (String) -> Unit,
    private val development: () -> Boolean
) : ContextWrapper(context.applicationContext) {
    /**
     * Navigation state shared with callers; the methods below read and clear its restore target,
     * task hint, pending direct URL, return URLs and last course or page URLs.
     */
    val session = MoodleNavigationState()
    /**
     * Candidate store that recordMoodleVideoCandidate feeds and that the title, detail and
     * wait-message builders read from.
     */
    val candidates = MoodleVideoCandidateTracker()
    /**
     * Main-looper handler used only for the delayed scroll attempts, so clearing its whole queue
     * cancels exactly those attempts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every deferred callback captures this epoch when scheduled and checks accepts before acting;
     * navigated and close change what it accepts.
     */
    private val pageEpoch = MoodlePageEpoch()
    /**
     * Written by captureMoodleSourceTitle and rememberMoodleActivityLinkTitle, and preferred over
     * the WebView title in currentMoodleSummaryTitle.
     */
    var lastSourceTitle: String? = null
    /**
     * The last tapped activity link, together with its URL and tap time, which
     * recentMoodleActivityLinkTitle uses to decide whether the title still applies.
     */
    private var lastActivityTitle: String? = null
    private var lastActivityUrl: String? = null
    /**
     * Starts at 0, so until a tap is recorded the keep window has always expired.
     */
    private var lastActivityAt = 0L

    /**
     * Re-read from the supplier on every access, so each use sees whichever WebView the supplier
     * returns at that moment.
     */
    private val webView: WebView
        get() = web()

    /**
     * Advances the epoch and removes every queued handler callback (a null token matches all), so
     * scroll attempts scheduled for the previous page never run on the new one.
     */
    fun onPageStarted() {
        pageEpoch.navigated()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Same cancellation as a page start, but closes the epoch, which makes the capture methods
     * return early from then on.
     */
    fun close() {
        pageEpoch.close()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Compares URLs after resolve, ignoring the fragment and case; for example
     * ".../view.php?id=5#section-2" and ".../VIEW.php?id=5" count as the same.
     */
    private fun sameUrl(a: String, b: String): Boolean {
        val left = resolve(a).substringBefore('#')
        val right = resolve(b).substringBefore('#')
        return left.equals(right, ignoreCase = true)
    }

    fun clearMoodleVideoCandidates() {
        candidates.clear()
    }

    fun recordMoodleVideoCandidate(url: String, source: String, title: String = "") {
        // Candidates are dropped unless the session's current page counts as Moodle.
        if (!isCurrentPageMoodle()) return
        val cleanTitle = cleanMoodleSourceTitle(title)
        // Logs only when recordCandidate returns a value; development mode adds the title and URL,
        // while normal mode logs just the type label and source.
        candidates.recordCandidate(url, source, cleanTitle)?.let {
            if (development()) {
                Log.d(
                    "MoodleVideo",
                    "candidate ${it.type.label} [$source] ${cleanTitle.ifBlank { "(no title)" }}: ${it.url}"
                )
            } else {
                Log.d("MoodleVideo", "candidate ${it.type.label} [$source]")
            }
        }
    }

    fun isCurrentPageMoodle(): Boolean {
        // Uses the session's currentPageUrl, not the live WebView url; a host containing "moodle"
        // or a lecture video host both qualify.
        val host = Uri.parse(session.currentPageUrl.orEmpty()).host.orEmpty()
        return host.contains("moodle", ignoreCase = true) ||
            isMoodleLectureVideoHost(host, session.currentPageUrl.orEmpty())
    }

    fun maybeRestoreMoodleScroll(url: String) {
        // Restoring needs a non-blank target URL, a positive scroll offset, and a loaded URL that
        // normalizes to the same page as the target.
        val targetUrl = session.restoreUrl?.takeIf { it.isNotBlank() } ?: return
        val scrollY = session.restoreScrollY
        if (scrollY <= 0) return
        if (session.normalizedMoodlePageUrl(url) !=
            session.normalizedMoodlePageUrl(targetUrl)
        ) return
        // The target is cleared before scheduling, so one stored position is applied for a single
        // page load only.
        session.restoreUrl = null
        session.restoreScrollY = 0
        // Repeats the scroll at 120, 420 and 900 ms. Each attempt rechecks the epoch and that the
        // view still shows the same normalized URL.
        listOf(120L, 420L, 900L).forEach { delayMs ->
            val epoch = pageEpoch.capture()
            // The view is captured at scheduling time, so the scroll targets the WebView that was
            // current then.
            val view = webView
            handler.postDelayed({
                if (!pageEpoch.accepts(epoch)) return@postDelayed
                if (session.normalizedMoodlePageUrl(view.url.orEmpty()) ==
                    session.normalizedMoodlePageUrl(url)
                ) view.scrollTo(0, scrollY)
            }, delayMs)
        }
    }

    fun maybeScrollToMoodleTaskHint(targetWebView: WebView?, url: String) {
        // Runs only with a non-blank hint, no pending direct URL, and a course/view.php page; the
        // hint is consumed immediately.
        val hint = session.taskHint?.takeIf { it.isNotBlank() } ?: return
        if (session.directUrl != null || !url.contains("/course/view.php", ignoreCase = true)) return
        session.taskHint = null
        // Five attempts at 0, 80, 250, 700 and 1400 ms, each gated by the epoch and by the view
        // still showing the same normalized course URL.
        listOf(0L, 80L, 250L, 700L, 1400L).forEach { delayMs ->
            val epoch = pageEpoch.capture()
            // Falls back to the supplied WebView when the caller passes none.
            val view = targetWebView ?: webView
            handler.postDelayed({
                if (!pageEpoch.accepts(epoch)) return@postDelayed
                if (session.normalizedMoodlePageUrl(view.url.orEmpty()) ==
                    session.normalizedMoodlePageUrl(url)
                ) scrollMoodleCourseToTaskHint(view, hint)
            }, delayMs)
        }
    }

    /**
     * The script normalizes text with NFKC, lowercases it and strips whitespace and listed
     * punctuation. Its hints are each line, the whole hint, and lecture-number matches, so "3回"
     * also adds "第3回"; hints shorter than 2 characters are dropped. A visible element containing a
     * hint scores 40 plus the hint length capped at 30, plus 35 for date-like hints, then gains 25
     * as a section, 20 as an activity or 15 as a heading. For example, "第3回" in an li.section
     * scores 43+25=68, while an anchor scores 43. Only a strictly higher score replaces the best,
     * so ties keep the earlier element.
     */
    fun scrollMoodleCourseToTaskHint(targetWebView: WebView?, hint: String) {
        // JSONObject.quote escapes quotes, backslashes and newlines; removing the outer quotes
        // leaves text that fits inside the script's own string literal.
        val escaped = JSONObject.quote(hint).removeSurrounding("\"")
        // The script scrolls the section title to the top, shifts up 72 px, and outlines it for
        // 2600 ms; its true/false result is discarded because no callback is passed.
        targetWebView?.evaluateJavascript(
            """
            (function() {
                var rawHint = "$escaped";
                function norm(value) {
                    return String(value || '')
                        .normalize('NFKC')
                        .toLowerCase()
                        .replace(/\s+/g, '')
                        .replace(/[【】「」『』（）()\[\]<>＜＞:：,，.．・･_＿\-－ー―]/g, '');
                }
                function addHint(list, value) {
                    var n = norm(value);
                    if (n && n.length >= 2 && list.indexOf(n) < 0) list.push(n);
                }
                var hints = [];
                String(rawHint || '').split(/\n+/).forEach(function(part) {
                    addHint(hints, part);
                });
                addHint(hints, rawHint);
                var normalized = String(rawHint || '').normalize('NFKC');
                var patterns = [
                    /第\s*([0-9一二三四五六七八九十百]+)\s*(回|講|週|章|課|回目)/g,
                    /([0-9]+)\s*(回|講|週|章|課|回目)/g
                ];
                patterns.forEach(function(pattern) {
                    var match;
                    while ((match = pattern.exec(normalized)) !== null) {
                        addHint(hints, match[0]);
                        if (match[1] && match[2]) addHint(hints, '第' + match[1] + match[2]);
                    }
                });
                if (!hints.length) return false;

                var selectors = [
                    'li.section',
                    'section',
                    '[data-for="section"]',
                    '.course-section',
                    '.section',
                    'li.activity',
                    '.activity',
                    '.activity-item',
                    '.sectionname',
                    '.activityname',
                    'h2,h3,h4,h5',
                    'a'
                ];
                var best = null;
                var bestScore = 0;
                function sectionTopFor(el) {
                    if (!el || !el.closest) return el;
                    var section = el.closest('li.section,section[data-sectionid],[data-for="section"],.course-section,.section.main,.section');
                    if (!section) return el;
                    return section.querySelector('.sectionname,.section-title,[data-for="section_title"],h2,h3,h4') || section;
                }
                Array.prototype.forEach.call(document.querySelectorAll(selectors.join(',')), function(el) {
                    var rect = el.getBoundingClientRect();
                    if (rect.width <= 0 || rect.height <= 0) return;
                    var text = norm(el.innerText || el.textContent || '');
                    if (!text) return;
                    var score = 0;
                    hints.forEach(function(h) {
                        if (text.indexOf(h) >= 0) {
                            var dateBonus = /[0-9]{1,4}(年|月|日|\/|-)/.test(h) ? 35 : 0;
                            score = Math.max(score, 40 + dateBonus + Math.min(h.length, 30));
                        }
                    });
                    if (!score) return;
                    if (el.matches('li.section,section,[data-for="section"],.course-section,.section')) score += 25;
                    if (el.matches('li.activity,.activity,.activity-item')) score += 20;
                    if (el.matches('.sectionname,h2,h3,h4,h5')) score += 15;
                    if (score > bestScore) {
                        bestScore = score;
                        best = el.closest('li.activity,.activity,.activity-item,li.section,section,[data-for="section"],.course-section,.section') || el;
                    }
                });
                if (!best) return false;
                var target = sectionTopFor(best) || best;
                target.scrollIntoView({ behavior: 'auto', block: 'start' });
                setTimeout(function() { window.scrollBy(0, -72); }, 0);
                target.style.outline = '3px solid #17A2B8';
                target.style.outlineOffset = '4px';
                setTimeout(function() {
                    if (target) {
                        target.style.outline = '';
                        target.style.outlineOffset = '';
                    }
                }, 2600);
                return true;
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Skipped once the epoch is closed or when already on a course page. The script returns the
     * first course/view.php?id= link on the page, otherwise the last such breadcrumb link,
     * otherwise an empty string.
     */
    fun captureMoodleCoursePageUrl(targetWebView: WebView?, currentUrl: String) {
        if (!pageEpoch.isOpen || currentUrl.contains("/course/view.php", ignoreCase = true)) {
            return
        }
        val epoch = pageEpoch.capture()
        targetWebView?.evaluateJavascript(
            """
            (function() {
                var direct = document.querySelector('a[href*="/course/view.php?id="]');
                if (direct && direct.href) return direct.href;
                var breadcrumbs = document.querySelectorAll('.breadcrumb a, nav[aria-label*="breadcrumb"] a');
                for (var i = breadcrumbs.length - 1; i >= 0; i--) {
                    var href = breadcrumbs[i].href || '';
                    if (href.indexOf('/course/view.php?id=') !== -1) return href;
                }
                return '';
            })();
            """.trimIndent()
        ) { raw ->
            if (pageEpoch.accepts(epoch)) {
                // The result arrives JSON-encoded, so the quotes are stripped and "\/" is
                // unescaped; an empty result fails the course/view.php check and leaves
                // lastCoursePageUrl unchanged.
                val url = raw?.removeSurrounding("\"")?.replace("\\/", "/")
                    ?.takeIf { it.contains("/course/view.php", ignoreCase = true) }
                if (!url.isNullOrBlank()) session.lastCoursePageUrl = url
            }
        }
    }

    /**
     * Tries the activity header, page header, instance name, activity name, link text and any h1
     * in that order, then falls back to document.title.
     */
    fun captureMoodleSourceTitle(targetWebView: WebView?) {
        if (!pageEpoch.isOpen) return
        val epoch = pageEpoch.capture()
        targetWebView?.evaluateJavascript(
            """
            (function() {
                function clean(value) { return (value || '').replace(/\s+/g, ' ').trim(); }
                function text(selector) {
                    var node = document.querySelector(selector);
                    return node ? clean(node.innerText || node.textContent || node.getAttribute('title') || node.getAttribute('aria-label') || '') : '';
                }
                return text('.activity-header h1') || text('.page-header-headings h1') || text('.instancename') || text('.activityname') || text('.aalink') || text('h1') || clean(document.title || '');
            })();
            """.trimIndent()
        ) { raw ->
            if (pageEpoch.accepts(epoch)) {
                // Wrapping the raw JSON value in an array lets JSONArray decode its escapes; a
                // null result becomes an empty string, and parse failures yield "".
                val decoded = runCatching { JSONArray("[${raw ?: "\"\""}]").optString(0) }.getOrDefault("")
                val title = cleanMoodleSourceTitle(decoded)
                // A blank cleaned title keeps the previous lastSourceTitle instead of erasing it.
                if (title.isNotBlank()) lastSourceTitle = title
            }
        }
    }

    /**
     * Blank titles after cleaning are ignored; otherwise the tap is stamped with the current time
     * and also becomes lastSourceTitle.
     */
    internal fun rememberMoodleActivityLinkTitle(title: String, url: String) {
        val cleanTitle = cleanMoodleSourceTitle(title)
        if (cleanTitle.isBlank()) return
        lastActivityTitle = cleanTitle
        lastActivityUrl = url.trim()
        lastActivityAt = System.currentTimeMillis()
        lastSourceTitle = cleanTitle
    }

    fun inferMoodleCourseName(pageTitle: String, pageUrl: String): String {
        // Candidate URLs in priority order: last course page, last page, current page, then the
        // given URL, with nulls and blanks removed.
        val urls = listOfNotNull(
            session.lastCoursePageUrl,
            session.lastPageUrl,
            session.currentPageUrl,
            pageUrl
        ).filter { it.isNotBlank() }
        // If loading stored courses throws, inference continues with an empty course list.
        val courses = runCatching {
            HubLocalStore(applicationContext).loadCourses()
        }.getOrDefault(emptyList())
        return com.example.wakayamaportal.inferCourseName(pageTitle, urls, courses)
    }

    /** 教材/資料ページに出す「まとめ」ボタンの対象判定。 */
    fun shouldShowMoodleSummaryTools(): Boolean {
        // Reads the live WebView url rather than the session's current page.
        val currentUrl = webView.url.orEmpty()
        // Summary tools stay hidden on Microsoft video URLs and on interaction pages, even inside
        // a Moodle context.
        if (isMicrosoftVideoUrl(currentUrl) || isMoodleInteractionPage(currentUrl)) return false
        return isMoodleToolContext(currentUrl)
    }

    fun shouldShowMoodleQuizTool(): Boolean {
        val currentUrl = webView.url.orEmpty()
        // The quiz tool uses a different exclusion: Microsoft video URLs and assignment or
        // feedback pages.
        if (isMicrosoftVideoUrl(currentUrl) || isMoodleAssignmentOrFeedbackPage(currentUrl)) return false
        return isMoodleToolContext(currentUrl)
    }

    /**
     * True if any of these holds: summary context is active, the current or previous host contains
     * "moodle", or either URL is on a lecture video host.
     */
    fun isMoodleToolContext(currentUrl: String): Boolean {
        val host = Uri.parse(currentUrl).host.orEmpty()
        val previousHost = Uri.parse(session.currentPageUrl.orEmpty()).host.orEmpty()
        return session.summaryContextActive ||
            host.contains("moodle", ignoreCase = true) ||
            previousHost.contains("moodle", ignoreCase = true) ||
            isMoodleLectureVideoHost(host, currentUrl) ||
            isMoodleLectureVideoHost(previousHost, session.currentPageUrl.orEmpty())
    }

    /**
     * Moodle hosts never count as video screens. Otherwise a lecture video host or Microsoft video
     * URL qualifies, as does an active summary context on any URL other than the last course page
     * (or the last page when no course page is stored).
     */
    fun isLikelyLectureVideoScreen(): Boolean {
        val currentUrl = webView.url.orEmpty()
        val host = Uri.parse(currentUrl).host.orEmpty()
        if (host.contains("moodle", ignoreCase = true)) return false
        val coursePageUrl = session.lastCoursePageUrl ?: session.lastPageUrl
        return isMoodleLectureVideoHost(host, currentUrl) ||
            isMicrosoftVideoUrl(currentUrl) ||
            (session.summaryContextActive && !coursePageUrl.isNullOrBlank() && currentUrl != coursePageUrl)
    }

    /**
     * Falls back to recent resources when there are no current candidates, and takes the first
     * curated MEDIASITE_TITLE candidate as the Mediasite source.
     */
    fun currentMoodleSummaryTitle(candidate: MoodleVideoCandidate? = null): String {
        val visibleCandidates = candidates.snapshotCandidates().ifEmpty(candidates::snapshotRecentResources)
        val curatedCandidates = candidates.curatedCandidates(visibleCandidates)
        val mediasiteCandidate = curatedCandidates.firstOrNull {
            it.type == MoodleVideoCandidateType.MEDIASITE_TITLE
        }
        val currentUrl = webView.url.orEmpty()
        val activityTitle = recentMoodleActivityLinkTitle(currentUrl)
        val candidateTitle = cleanMoodleSourceTitle(candidate?.title.orEmpty())
        // A Mediasite candidate without a title falls back to its readable detail, such as a file
        // name or ID.
        val mediasiteTitle = cleanMoodleSourceTitle(mediasiteCandidate?.title.orEmpty()).ifBlank {
            mediasiteCandidate?.let { cleanMoodleSourceTitle(readableMoodleCandidateDetail(it)) }.orEmpty()
        }
        val webTitle = cleanMoodleSourceTitle(lastSourceTitle.orEmpty()).ifBlank {
            cleanMoodleSourceTitle(webView.title.orEmpty())
        }
        // The course name is inferred from the captured or WebView title; if that title merely
        // equals the course name, it is dropped as a page title.
        val courseName = inferMoodleCourseName(webTitle, currentUrl)
        // 講座名と同じになったページタイトルは使わない。
        val pageTitle = webTitle.takeUnless { it.isSameMoodleTitleAs(courseName) }.orEmpty()
        // Priority: recent tapped activity, passed candidate, Mediasite title, page title, course
        // name. For example, with no recent tap and no candidate, a Mediasite title wins over the
        // page title.
        val finalTitle = activityTitle.ifBlank { candidateTitle }
            .ifBlank { mediasiteTitle }
            .ifBlank { pageTitle }
            .ifBlank { courseName }
        return finalTitle.takeIf { it.isNotBlank() }.orEmpty()
    }

    fun recentMoodleActivityLinkTitle(currentUrl: String): String {
        // Titles older than the 10-minute keep window are discarded.
        if (System.currentTimeMillis() - lastActivityAt > MOODLE_ACTIVITY_TITLE_KEEP_MS) return ""
        val title = cleanMoodleSourceTitle(lastActivityTitle.orEmpty())
        if (title.isBlank()) return ""
        val activityUrl = lastActivityUrl.orEmpty()
        // The title applies directly when either URL is blank, the current URL equals the tapped
        // URL ignoring case, or the tapped URL is the session's last page.
        if (activityUrl.isBlank() || currentUrl.isBlank() ||
            currentUrl.equals(activityUrl, ignoreCase = true) ||
            activityUrl.equals(session.lastPageUrl.orEmpty(), ignoreCase = true)
        ) return title
        val activityHost = runCatching { Uri.parse(activityUrl).host.orEmpty() }.getOrDefault("")
        val currentHost = runCatching { Uri.parse(currentUrl).host.orEmpty() }.getOrDefault("")
        // Otherwise the title is kept only when the tapped or current host contains "moodle", for
        // example a Moodle link that opened an external player.
        return if (activityHost.contains("moodle", ignoreCase = true) ||
            currentHost.contains("moodle", ignoreCase = true)
        ) title else ""
    }

    fun buildHlsCandidateWaitMessage(): String {
        val snapshot = candidates.snapshotCandidates().ifEmpty { candidates.snapshotRecentResources() }
        // Per-type counts sorted by label, such as "HLS 2, MP4 1", are appended directly after the
        // message, and only in development mode.
        val counts = snapshot.groupingBy { it.type.label }
            .eachCount()
            .entries
            .sortedBy { it.key }
            .joinToString(", ") { "${it.key} ${it.value}" }
        return "HLS音声候補がまだ見つかりません。動画を再生したまま、もう一度試してください。" +
            if (development() && counts.isNotBlank()) counts else ""
    }

    fun readableMoodleCandidateDetail(candidate: MoodleVideoCandidate): String {
        // A non-blank title always wins over every URL-based description.
        candidate.title.takeIf { it.isNotBlank() }?.let { return it }
        val url = candidate.url.trim()
        val mediasiteId = if (url.contains("mediasiteid=", ignoreCase = true)) {
            // Captures exactly 32 hexadecimal characters after mediasiteid= following ? or &,
            // case-insensitively.
            Regex("""(?i)[?&]mediasiteid=([a-f0-9]{32})""")
                .find(url)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        // Branch order matters: type checks come before the ID checks, so an HLS candidate whose
        // URL carries a mediasiteid is shown as an HLS manifest, not by ID.
        return when {
            url.startsWith("mediasite-file-name:", ignoreCase = true) ->
                url.substringAfter(":").trim()
            candidate.type == MoodleVideoCandidateType.MEDIASITE_PLAYER ->
                "Mediasite の再生ページ候補"
            candidate.type == MoodleVideoCandidateType.MEDIASITE_PRESENTATION ->
                "Mediasite のプレゼン候補"
            candidate.type == MoodleVideoCandidateType.HLS && looksLikeAudioStreamCandidate(url) ->
                "HLS音声マニフェスト候補"
            candidate.type == MoodleVideoCandidateType.HLS ->
                "HLSマニフェスト候補"
            candidate.type == MoodleVideoCandidateType.SEGMENT &&
                looksLikeAudioStreamCandidate(url) ->
                "音声ストリーム断片候補"
            url.startsWith("mediasite-meta:presentationId=", ignoreCase = true) ->
                "Mediasite ID: ${url.substringAfter("=").trim()}"
            mediasiteId != null ->
                "Mediasite ID: $mediasiteId"
            url.contains("smoothstreaming", ignoreCase = true) ->
                "Mediasite の内部ストリーム候補"
            // 通常利用では取得した HLS/MP4/SS の中身を画面へ広げない。
            // 開発者モードだけ、切り分け用に生URLを見せる。
            development() -> url
            else -> candidate.type.label
        }
    }

    /**
     * Returns without calling onDone once the epoch is closed, and calls onDone(0) on non-Moodle
     * pages. The script gathers URLs from the stored window list, matching links, video and source
     * elements, video.js sources, iframes with reachable documents, performance resource entries,
     * every http or blob URL in the HTML, and .mp4 names as "mediasite-file-name:" entries. It
     * then removes duplicate URLs, keeping the first title.
     */
    fun detectMoodleVideoCandidatesFromPage(onDone: (Int) -> Unit) {
        if (!pageEpoch.isOpen) return
        if (!isCurrentPageMoodle()) return onDone(0)
        val epoch = pageEpoch.capture()
        webView.evaluateJavascript(
            """
            (function() {
                window.__wakayamaDetectedVideoUrls = window.__wakayamaDetectedVideoUrls || [];
                var items = [];
                function cleanText(value) {
                    return (value || '').replace(/\s+/g, ' ').trim();
                }
                function nodeText(node) {
                    if (!node) return '';
                    return cleanText(node.innerText || node.textContent || node.getAttribute('aria-label') || node.getAttribute('title') || '');
                }
                function pageTitle() {
                    return nodeText(document.querySelector('.activity-header h1, .page-header-headings h1, h1, .instancename, .activityname, .aalink')) || cleanText(document.title || '');
                }
                function titleNear(node) {
                    var scoped = node && node.closest ? node.closest('.activity, .activity-item, .modtype_resource, .modtype_url, li, section, article, div') : null;
                    if (scoped) {
                        var selected = scoped.querySelector('.instancename, .activityname, .aalink, h1, h2, h3, a');
                        var found = nodeText(selected) || nodeText(scoped.querySelector('a')) || nodeText(scoped);
                        if (found) return found;
                    }
                    return pageTitle();
                }
                function add(url, title) {
                    if (!url || typeof url !== 'string') return;
                    items.push({ url: url, title: cleanText(title || pageTitle()) });
                }
                window.__wakayamaDetectedVideoUrls.forEach(function(value) {
                    if (typeof value === 'string') add(value, pageTitle());
                    else if (value && typeof value.url === 'string') add(value.url, value.title || pageTitle());
                });
                Array.prototype.forEach.call(document.querySelectorAll('a[href]'), function(anchor) {
                    var href = anchor.href;
                    if (/mod\/resource|pluginfile\.php|mediasite|\.mp4|\.m3u8|video|movie|contents/i.test(href)) add(href, titleNear(anchor));
                });
                Array.prototype.forEach.call(document.querySelectorAll('video'), function(video) {
                    add(video.currentSrc, titleNear(video));
                    add(video.src, titleNear(video));
                    try {
                        if (window.videojs && video.id) {
                            var player = window.videojs(video.id);
                            if (player) {
                                add(player.currentSrc && player.currentSrc(), titleNear(video));
                                var sources = player.currentSources && player.currentSources();
                                if (sources && sources.forEach) sources.forEach(function(source) { add(source.src, titleNear(video)); });
                            }
                        }
                    } catch (e) {}
                });
                Array.prototype.forEach.call(document.querySelectorAll('source'), function(source) { add(source.src, titleNear(source)); });
                Array.prototype.forEach.call(document.querySelectorAll('iframe'), function(frame) {
                    add(frame.src, titleNear(frame));
                    try {
                        var doc = frame.contentDocument || frame.contentWindow.document;
                        Array.prototype.forEach.call(doc.querySelectorAll('video'), function(video) { add(video.currentSrc, titleNear(frame)); add(video.src, titleNear(frame)); });
                        Array.prototype.forEach.call(doc.querySelectorAll('source'), function(source) { add(source.src, titleNear(frame)); });
                    } catch (e) {}
                });
                if (window.performance && performance.getEntriesByType) {
                    performance.getEntriesByType('resource').forEach(function(entry) { add(entry.name, pageTitle()); });
                }
                var html = document.documentElement ? document.documentElement.innerHTML : '';
                (html.match(/https?:\/\/[^"'\s<>\\]+|blob:[^"'\s<>\\]+/g) || []).forEach(function(url) { add(url, pageTitle()); });
                (html.match(/[^"'<>\\\/]{1,160}\.mp4/g) || []).forEach(function(name) { add('mediasite-file-name:' + name, pageTitle()); });
                var seen = {};
                return items.filter(function(item) {
                    if (!item.url || seen[item.url]) return false;
                    seen[item.url] = true;
                    return true;
                });
            })();
            """.trimIndent()
        ) { raw ->
            if (!pageEpoch.accepts(epoch)) return@evaluateJavascript
            // If the epoch changed, onDone is never called; a parse failure still calls onDone
            // with the count reached so far.
            var added = 0
            runCatching {
                val array = JSONArray(raw ?: "[]")
                for (index in 0 until array.length()) {
                    // Counts an item as added only when the snapshot grows, so items rejected or
                    // merged by the tracker are not counted.
                    val before = candidates.snapshotCandidates().size
                    val item = array.opt(index)
                    // Script items may be plain strings as well as {url, title} objects; strings
                    // carry no title.
                    val url = if (item is JSONObject) item.optString("url") else item?.toString()
                        .orEmpty()
                    val title = if (item is JSONObject) item.optString("title") else ""
                    recordMoodleVideoCandidate(url, "page", title)
                    if (candidates.snapshotCandidates().size > before) added++
                }
            }.onFailure { Log.w("MoodleVideo", "Failed to parse page candidates", it) }
            onDone(added)
        }
    }

    fun maybeOpenPendingMoodleDirectUrl(currentUrl: String) {
        val pendingUrl = session.directUrl?.takeIf { it.isNotBlank() } ?: return
        // Already on the pending URL: it is consumed without loading again.
        if (sameUrl(currentUrl, pendingUrl)) {
            session.directUrl = null
            return
        }
        // Cleared before posting, so the pending URL is loaded at most once.
        session.directUrl = null
        val epoch = pageEpoch.capture()
        webView.post {
            // 開く直前に別のページへ移った場合は、古いURLを開かない。
            if (pageEpoch.accepts(epoch)) {
                webView.loadUrl(resolve(pendingUrl))
            }
        }
    }

    /**
     * 直接開いた Moodle の課題ページから講座ページへ戻し、履歴も戻った講座ページで消す。
     * 戻した場合は true を返す。
     */
    fun returnFromDirectMoodleTaskToCourse(): Boolean {
        // Does nothing and returns false without a stored return URL, off Moodle hosts, or when
        // already on the course page.
        val courseUrl = session.directReturnUrl?.takeIf { it.isNotBlank() } ?: return false
        val currentUrl = webView.url.orEmpty()
        if (!Uri.parse(currentUrl).host.orEmpty().contains("moodle", ignoreCase = true)) return false
        if (sameUrl(currentUrl, courseUrl)) return false
        // Setting clearHistoryUrl lets maybeClearMoodleHistoryAfterDirectReturn wipe history once
        // this course page finishes loading.
        session.clearHistoryUrl = courseUrl
        session.directReturnUrl = null
        webView.loadUrl(resolve(courseUrl))
        return true
    }

    fun maybeClearMoodleHistoryAfterDirectReturn(currentUrl: String) {
        // Acts only when the loaded URL matches the stored target; the target is consumed before
        // the clear is posted.
        val target = session.clearHistoryUrl?.takeIf { it.isNotBlank() } ?: return
        if (!sameUrl(currentUrl, target)) return
        session.clearHistoryUrl = null
        val epoch = pageEpoch.capture()
        // Posted and gated by the epoch, so a navigation in between skips the history clear.
        webView.post {
            if (pageEpoch.accepts(epoch)) {
                webView.clearHistory()
            }
        }
    }

    /**
     * Needs a preferred return URL and a screen that looks like a lecture video by host, Microsoft
     * URL, or isLikelyLectureVideoScreen.
     */
    fun returnFromLectureVideoToMoodle(): Boolean {
        val currentUrl = webView.url.orEmpty()
        val host = Uri.parse(currentUrl).host.orEmpty()
        if (session.preferredMoodleReturnUrl() == null) return false
        if (!isMoodleLectureVideoHost(host, currentUrl) &&
            !isMicrosoftVideoUrl(currentUrl) &&
            !isLikelyLectureVideoScreen()
        ) return false
        returnToLastMoodlePage()
        return true
    }

    /**
     * Reopening goes through the supplied reopen callback rather than loading the URL directly,
     * and does nothing without a preferred return URL.
     */
    fun returnToLastMoodlePage() {
        val returnUrl = session.preferredMoodleReturnUrl() ?: return
        reopen(returnUrl)
    }

    companion object {
        // 最後にタップした Moodle 資料タイトルを保持する時間（10分）。
        private const val MOODLE_ACTIVITY_TITLE_KEEP_MS = 10L * 60 * 1000
    }

}
