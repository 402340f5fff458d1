/*
 * Fetches the grade inquiry search screen and result screen from the campus web system, then turns
 * them into GradeSearchPage and GradeResultPage through GradeHtmlParser. Requests reuse the login
 * session's cookies from the WebView CookieManager. Every request goes through fetchGradePage,
 * which sends the HTTP call and follows up to two nested iframes when it gets a wrapper page.
 * Along the way it writes raw, resolved and parser-input HTML and text summaries into a debug
 * directory. submitDisplay needs the GradeSearchPage from loadSearchPage, because its POST
 * parameters and target URL come from that page. A page the parser rejects becomes an
 * IllegalStateException whose message gives the page's classification and the debug folder path.
 */
package com.example.wakayamaportal.grade

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.io.File
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Holds no state besides the Context, which is used only to locate the debug directory, so calls
 * do not depend on each other beyond the cookies they read.
 */
class GradeRepository(
    private val context: Context
) {

    /**
     * 成績照会の検索画面を取得してパースします。
     */
    fun loadSearchPage(): GradeSearchPage {
        trace("loadSearchPage:start url=$FLOW_URL")

        // saveParserInputDebug returns its argument unchanged, so it can wrap the fetch while
        // writing a third "search_parser_input" copy of the page.
        val fetchedPage = saveParserInputDebug(
            label = "search",
            fetched = fetchGradePage(
                label = "search",
                url = FLOW_URL,
                method = Connection.Method.GET
            )
        )
        // The parsed document and classification feed only trace output; the parser itself
        // receives the raw HTML string.
        val doc = Jsoup.parse(fetchedPage.html, fetchedPage.url)
        val classification = classifyDocument(doc)

        trace("calling GradeHtmlParser.parseSearchPage classification=${classification.label} url=${fetchedPage.url}")

        // A null parse result becomes an exception whose message comes from buildParseError, which
        // also writes a parse-failure summary file.
        return (GradeHtmlParser.parseSearchPage(fetchedPage.html)
            ?: run {
                trace("GradeHtmlParser.parseSearchPage returned null classification=${classification.label}")
                throw IllegalStateException(
                    buildParseError(
                        "成績照会の検索画面",
                        fetchedPage
                    )
                )
            })
            .also { page ->
                trace("GradeHtmlParser.parseSearchPage success title=${page.title}")
            }
    }

    /**
     * 検索条件をもとに成績照会の結果を取得してパースします。
     */
    fun submitDisplay(
        page: GradeSearchPage,
        submission: GradeSearchSubmission
    ): GradeResultPage {
        trace(
            "submitDisplay:start action=${page.actionUrl} eventId=${submission.eventId} " +
                "spanType=${submission.spanType} year=${submission.year} term=${submission.termValue}"
        )

        // Produces the same map that buildRawRequest returns for the same arguments.
        val submitParams = GradeHtmlParser.buildSearchParams(page, submission)
        // The POST goes to the form's action URL, with BASE_URL prefixed when the action is not
        // absolute.
        val fetchedPage = saveParserInputDebug(
            label = "result",
            fetched = fetchGradePage(
                label = "result",
                url = resolveUrl(page.actionUrl),
                method = Connection.Method.POST,
                submitParams = submitParams
            )
        )
        val doc = Jsoup.parse(fetchedPage.html, fetchedPage.url)
        val classification = classifyDocument(doc)

        trace("calling GradeHtmlParser.parseResultPage classification=${classification.label} url=${fetchedPage.url}")

        return (GradeHtmlParser.parseResultPage(fetchedPage.html)
            ?: run {
                trace("GradeHtmlParser.parseResultPage returned null classification=${classification.label}")
                throw IllegalStateException(
                    buildParseError(
                        "成績照会の結果画面",
                        fetchedPage
                    )
                )
            })
            .also { resultPage ->
                trace(
                    "GradeHtmlParser.parseResultPage success isEmpty=${resultPage.isEmpty} rows=${resultPage.rows.size} emptyMessage=${resultPage.emptyMessage.orEmpty()}"
                )
            }
    }

    /**
     * 検索条件から送信パラメータを組み立てます。
     */
    fun buildRawRequest(
        page: GradeSearchPage,
        submission: GradeSearchSubmission
    ): Map<String, String> {
        // Sends nothing, so calling it has no network or file side effects.
        return GradeHtmlParser.buildSearchParams(page, submission)
    }

    private fun fetchGradePage(
        label: String,
        url: String,
        method: Connection.Method,
        submitParams: Map<String, String> = emptyMap()
    ): FetchedPage {
        trace("fetchGradePage:start label=$label method=$method url=$url")

        // The raw response is saved before any frame unwrapping, so it is on disk even if fetching
        // an inner frame throws.
        val rawPage = executeRequest(url, method, submitParams)
        saveDebugHtml("${label}_raw", rawPage)
        saveDebugSummary("${label}_raw", rawPage)

        val resolvedPage = unwrapMainFrameIfNeeded(rawPage)
        // The resolved copies are written only when unwrapping actually moved to another URL or
        // body.
        if (resolvedPage.url != rawPage.url || resolvedPage.html != rawPage.html) {
            saveDebugHtml("${label}_resolved", resolvedPage)
            saveDebugSummary("${label}_resolved", resolvedPage)
        }

        logHtmlSummary(label, resolvedPage)
        return resolvedPage
    }

    /**
     * Returns the final URL after redirects together with the body; that URL later serves as the
     * base for resolving relative iframe sources.
     */
    private fun executeRequest(
        url: String,
        method: Connection.Method,
        submitParams: Map<String, String>
    ): FetchedPage {
        trace(
            "executeRequest method=$method url=$url paramKeys=${submitParams.keys.joinToString(",")}"
        )

        // ignoreHttpErrors(true) turns 4xx and 5xx responses into ordinary pages instead of
        // exceptions, so they reach classification and the parse-error message. Network failures
        // and timeouts still throw to the caller.
        val connection = buildConnection(url)
            .method(method)
            .ignoreHttpErrors(true)

        // Each entry becomes a form field: a query parameter for GET, a form body field for POST.
        // Because the input is a Map, no key is sent twice.
        submitParams.forEach { (key, value) ->
            connection.data(key, value)
        }

        val response = connection.execute()
        trace(
            "executeRequest:response status=${response.statusCode()} resolvedUrl=${response.url()}"
        )

        return FetchedPage(
            url = response.url().toString(),
            html = response.body()
        )
    }

    /**
     * Recursively replaces a wrapper page with the page loaded by its iframe, until the content
     * looks ready or no usable iframe remains.
     */
    private fun unwrapMainFrameIfNeeded(
        page: FetchedPage,
        depth: Int = 0
    ): FetchedPage {
        // Example: a wrapper at depth 0 fetches its frame as depth 1. If that page is still a
        // wrapper, its frame is fetched as depth 2 and returned without further inspection, so at
        // most two extra requests are made.
        if (depth >= 2) {
            trace("unwrapMainFrameIfNeeded:stop depth_limit url=${page.url}")
            return page
        }
        // A cheap substring test runs before any parsing, so pages that already hold grade content
        // are never parsed here.
        if (looksLikeGradeContent(page.html)) {
            trace("unwrapMainFrameIfNeeded:content_looks_ready depth=$depth url=${page.url}")
            return page
        }

        val doc = Jsoup.parse(page.html, page.url)
        // Takes the first element in document order that matches any of the three selectors.
        val frame = doc.selectFirst(
            "iframe#main-frame-if, iframe[name=portlet-body], iframe[src*='SIW0001200-flow']"
        ) ?: run {
            trace("unwrapMainFrameIfNeeded:no_iframe depth=$depth url=${page.url}")
            return page
        }
        // absUrl resolves the src against page.url and yields an empty string when it cannot. The
        // fallback then prefixes BASE_URL to a non-blank raw src through resolveUrl.
        val src = frame.absUrl("src").ifBlank {
            frame.attr("src").takeIf { it.isNotBlank() }?.let { resolveUrl(it) }.orEmpty()
        }
        if (src.isBlank()) {
            trace("unwrapMainFrameIfNeeded:iframe_src_blank depth=$depth url=${page.url}")
            return page
        }

        trace("unwrapMainFrameIfNeeded:fetch_inner_frame depth=$depth iframeSrc=$src")
        return unwrapMainFrameIfNeeded(
            page = executeRequest(
                url = src,
                method = Connection.Method.GET,
                submitParams = emptyMap()
            ),
            depth = depth + 1
        )
    }

    private fun saveParserInputDebug(
        label: String,
        fetched: FetchedPage
    ): FetchedPage {
        trace("saveParserInputDebug label=$label url=${fetched.url}")
        saveDebugHtml("${label}_parser_input", fetched)
        saveDebugSummary("${label}_parser_input", fetched)
        return fetched
    }

    /**
     * The title-text condition only counts when the HTML contains no "<iframe". This way a wrapper
     * page that repeats the screen title is still unwrapped.
     */
    private fun looksLikeGradeContent(html: String): Boolean {
        return html.contains("rishuSeisekiReferListForm")
            || html.contains("table class=\"normal\"")
            || html.contains("table.normal")
            || (html.contains("履修成績照会") && !html.contains("<iframe"))
    }

    /**
     * Builds a user-facing message from a fresh classification and structural checks. It also logs
     * those conditions and saves a summary file named after the screen.
     */
    private fun buildParseError(
        screenName: String,
        fetchedPage: FetchedPage
    ): String {
        val summary = buildHtmlSummary(fetchedPage)
        saveDebugSummary("${screenName}_parse_failure", fetchedPage)

        trace("buildParseError screen=$screenName")
        trace(summary)

        val doc = Jsoup.parse(fetchedPage.html, fetchedPage.url)
        val classification = classifyDocument(doc)

        // 分類に依存せず、再判定した上で成績系の構造を持っているか確認
        val hasSearchForm = doc.getElementById("rishuSeisekiReferListForm") != null
        val hasResultTable = doc.select("table.normal").isNotEmpty()
        val hasParentIframe = doc.selectFirst("iframe#main-frame-if, iframe[name=portlet-body]") != null

        val tableCount = doc.select("table").size
        val formCount = doc.select("form").size
        val title = doc.title()
        val mainPortletTitle = doc.selectFirst("#main-portlet-title span")?.text().orEmpty()

        trace(
            "parseFailureConditions classification=${classification.label} hasSearchForm=$hasSearchForm hasResultTable=$hasResultTable hasParentIframe=$hasParentIframe formCount=$formCount tableCount=$tableCount title=$title mainPortletTitle=$mainPortletTitle"
        )

        val details = mutableListOf<String>()
        details += "分類: ${classification.label}"

        // Example: a page with neither the form id nor a table.normal gets both the classification
        // entry and the missing-structure entry, joined with " / ".
        if (!hasSearchForm && !hasResultTable) {
            details += "成績照会の検索フォームまたは結果テーブルが見つかりません"
        }

        if (hasParentIframe) {
            details += "親ページを取得しています"
        }

        return "${screenName}を解析できませんでした。${details.joinToString(" / ")}。取得URL: ${fetchedPage.url}。HTML保存先: ${debugDirectory().absolutePath}"
    }

    private fun saveDebugHtml(
        label: String,
        fetchedPage: FetchedPage
    ) {
        try {
            // The file name depends only on the label, so each call overwrites the previous file
            // for that label.
            val outputFile = File(debugDirectory(), "grade_${label}.html")
            outputFile.writeText(fetchedPage.html)
        } catch (throwable: Throwable) {
            Log.w(TAG, "Failed to save debug html for $label", throwable)
        }
    }

    private fun saveDebugSummary(
        label: String,
        fetchedPage: FetchedPage
    ) {
        try {
            val summary = buildHtmlSummary(fetchedPage)
            val outputFile = File(debugDirectory(), "grade_${label}.summary.txt")
            outputFile.writeText(summary)
            trace("summary_saved label=$label")
            trace(summary)
        } catch (throwable: Throwable) {
            Log.w(TAG, "Failed to save debug summary for $label", throwable)
        }
    }

    /**
     * Parses the page again and collects counts, titles and the first 1000 characters of the HTML.
     * The HTML is flattened to one line before truncation, so the prefix has no line breaks.
     */
    private fun buildHtmlSummary(fetchedPage: FetchedPage): String {
        val doc = Jsoup.parse(fetchedPage.html, fetchedPage.url)
        val classification = classifyDocument(doc)
        val title = doc.title().replaceLineBreaks()
        val mainPortletTitle = doc.selectFirst("#main-portlet-title span")
            ?.text()
            .orEmpty()
            .replaceLineBreaks()
        val formCount = doc.select("form").size
        val tableCount = doc.select("table").size
        val normalTableCount = doc.select("table.normal").size
        val firstChars = fetchedPage.html.replaceLineBreaks().take(1000)
        val containsEmptyMessage = fetchedPage.html.contains("履修成績データはありません")

        return buildString {
            appendLine("url=${fetchedPage.url}")
            appendLine("classification=${classification.label}")
            appendLine("title=$title")
            appendLine("mainPortletTitle=$mainPortletTitle")
            appendLine("hasMainPortletTitle=${mainPortletTitle.isNotBlank()}")
            appendLine("formCount=$formCount")
            appendLine("tableCount=$tableCount")
            appendLine("normalTableCount=$normalTableCount")
            appendLine("containsEmptyMessage=$containsEmptyMessage")
            appendLine("prefix1000=$firstChars")
        }
    }

    /**
     * Produces the same facts as buildHtmlSummary, minus the HTML prefix, as a single
     * comma-separated log line that is never written to a file.
     */
    private fun logHtmlSummary(label: String, fetchedPage: FetchedPage) {
        val doc = Jsoup.parse(fetchedPage.html, fetchedPage.url)
        val classification = classifyDocument(doc)
        val summary = listOf(
            "classification=${classification.label}",
            "url=${fetchedPage.url}",
            "title=${doc.title().replaceLineBreaks()}",
            "mainPortletTitle=${doc.selectFirst("#main-portlet-title span")?.text().orEmpty().replaceLineBreaks()}",
            "formCount=${doc.select("form").size}",
            "tableCount=${doc.select("table").size}",
            "normalTableCount=${doc.select("table.normal").size}",
            "containsEmptyMessage=${fetchedPage.html.contains("履修成績データはありません")}"
        ).joinToString(", ")

        trace("logHtmlSummary label=$label $summary")
    }

    /**
     * The order of the when branches decides the result. A page with both a parent iframe and the
     * search form is SEARCH_PAGE, because the first branch requires the form to be absent.
     */
    private fun classifyDocument(doc: Document): HtmlClassification {
        val mainPortletTitle = doc.selectFirst("#main-portlet-title span")?.text().orEmpty()
        val hasParentIframe = doc.selectFirst("iframe#main-frame-if, iframe[name=portlet-body]") != null
        val hasSearchForm = doc.getElementById("rishuSeisekiReferListForm") != null
        val hasResultTable = doc.select("table.normal").isNotEmpty()
        // 成績テーブルの特定（見出しに「学生氏名」と「学生番号」が両方含まれているかで判定）
        val hasStudentTable = doc.select("table").any { table ->
            val headers = table.select("th.seiseki-head, th").map { it.text().trim() }
            headers.contains("学生氏名") && headers.contains("学生番号")
        }
        val bodyText = doc.text()
        val hasSessionExpiredText =
            bodyText.contains("ログイン") || bodyText.contains("タイムアウト")

        return when {
            hasParentIframe && !hasSearchForm && !hasResultTable -> HtmlClassification.PARENT_PAGE
            hasSearchForm -> HtmlClassification.SEARCH_PAGE
            // && binds tighter than ||: either a table.normal exists, or the portlet title matches
            // and a table has both student headers.
            hasResultTable || mainPortletTitle == "履修成績照会" && hasStudentTable -> HtmlClassification.RESULT_PAGE
            // Login or timeout wording counts only after all structural checks fail, so a results
            // page that mentions those words stays RESULT_PAGE.
            hasSessionExpiredText -> HtmlClassification.SESSION_OR_ERROR
            else -> HtmlClassification.UNEXPECTED
        }
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable; the internal files
     * directory is used then. mkdirs is harmless when the folder already exists.
     */
    private fun debugDirectory(): File {
        val baseDirectory = context.getExternalFilesDir("grade-debug") ?: context.filesDir
        return File(baseDirectory, "html").apply {
            mkdirs()
        }
    }

    /**
     * Cookies are read anew for every connection, and the Referer is always the flow URL.
     * followRedirects lets the final URL differ from the requested one, and ignoreContentType
     * stops non-HTML responses from throwing.
     */
    private fun buildConnection(url: String) =
        Jsoup.connect(url)
            .header("Cookie", findCookies())
            .header("Referer", FLOW_URL)
            .header("Accept-Language", "ja-JP,ja;q=0.9")
            .userAgent(USER_AGENT)
            .timeout(30_000)
            .followRedirects(true)
            .ignoreContentType(true)

    /**
     * Looks up cookies for the flow URL first, then for the site root. If neither has any, it
     * throws before any request is sent.
     */
    private fun findCookies(): String {
        return CookieManager.getInstance().getCookie(FLOW_URL)
            ?: CookieManager.getInstance().getCookie(BASE_URL)
            ?: throw IllegalStateException("教育サポートシステムのログインセッションが見つかりません。先に教育サポートシステムを開いてログインしてください。")
    }

    /**
     * Example: "/campusweb/campussquare.do" becomes BASE_URL followed by that path, while any http
     * or https URL is returned unchanged.
     */
    private fun resolveUrl(actionUrl: String): String {
        return if (actionUrl.startsWith("http://") || actionUrl.startsWith("https://")) {
            actionUrl
        } else {
            BASE_URL + actionUrl
        }
    }

    /**
     * Each CR and LF becomes its own space before trimming, so "a\r\nb" turns into "a  b".
     */
    private fun String.replaceLineBreaks(): String = replace('\r', ' ').replace('\n', ' ').trim()

    /**
     * Writes each message to both Logcat and standard output.
     */
    private fun trace(message: String) {
        Log.d(TAG, message)
        println("[GradeRepository] $message")
    }

    /**
     * url holds the address after redirects, not the one that was requested.
     */
    private data class FetchedPage(
        val url: String,
        val html: String
    )

    /**
     * The labels are the text that appears in trace output and in the user-facing parse-error
     * message.
     */
    private enum class HtmlClassification(
        val label: String
    ) {
        PARENT_PAGE("親ページ"),
        SEARCH_PAGE("検索前フォーム"),
        RESULT_PAGE("検索後結果"),
        SESSION_OR_ERROR("セッション切れ / エラー"),
        UNEXPECTED("想定外")
    }

    companion object {
        private const val TAG = "GradeRepository"
        const val BASE_URL = "https://kmags.wakayama-u.ac.jp"
        const val FLOW_PATH = "/campusweb/campussquare.do?_flowId=SIW0001200-flow"
        /**
         * FLOW_URL is the search-page address, the Referer header and the first cookie lookup key.
         */
        const val FLOW_URL = "$BASE_URL$FLOW_PATH"
        private const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android 15; WakayamaPortalApp) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
    }
}
