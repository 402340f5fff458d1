package com.example.wakayamaportal

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Activity that shows campus web pages in a single WebView and places its own error overlay,
 * pull-to-refresh and navigation bar around it. Every in-app load is meant to go through
 * loadUrlConfigured, which applies per-URL settings before the request starts.
 */
class MainActivity : ComponentActivity() {
    /**
     * Declared lateinit, so it must be assigned before any scroll, load or overlay action touches
     * it; configureViewportForUrl checks isInitialized for this reason.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Nullable, so title updates are silently skipped while it is absent.
     */
    private var browserNavigationBar: BrowserNavigationBar? = null

    /**
     * Non-null exactly while an error overlay is showing; the access-denied check bails out
     * whenever it is set, so one failure never stacks a second overlay.
     */
    private var activePageErrorUi: CampusWebErrorUi? = null

    // While set, the campus portal page is loaded with a desktop user agent.
    @Volatile private var syncScheduleMonths: Boolean = false

    companion object

    // Pull-to-refresh only at the top of pages that allow it; also remembers the Moodle scroll position.
    private fun onWebViewScrollChanged(view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Recomputed on every scroll event, so moving even one pixel away from the top disables
        // the gesture until the page returns to scrollY 0.
        swipeRefresh.isEnabled = shouldEnableSwipeRefresh(webView.url.orEmpty()) && scrollY == 0
        // Called for every URL and every scroll step; deciding which URLs actually keep the value
        // is left to the session object.
        getMoodlePages().session.rememberMoodleReturnScroll(webView.url.orEmpty(), scrollY)
    }

    /**
     * Sizes the view to the status bar or cutout inset plus 8dp, e.g. a 24px inset gives 24 +
     * dp(8). A zero inset leaves the current height untouched, and the insets are returned
     * unconsumed so other listeners still receive them.
     */
    private fun applyStatusBarInset(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()).top
        if (top > 0) {
            val layoutParams = view.layoutParams
            layoutParams.height = top + dp(8)
            view.layoutParams = layoutParams
        }
        return insets
    }

    /**
     * Combining the two types takes the larger bottom inset, so the padding grows to the keyboard
     * height while the IME is open and falls back to the navigation bar height when it closes.
     */
    private fun applyNavigationBarInset(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view.setPadding(
            0,
            0,
            0,
            insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()).bottom,
        )
        return insets
    }

    /** Hands WebView file downloads to the download controller. */
    private fun configureDownloads(target: WebView) {
        // The fifth argument, the content length, is ignored.
        target.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            getWebDownloads().downloadFromWebView(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * The order matters. External-app URLs return before any state changes, the overlay and its
     * error state are cleared, and the viewport settings and user agent are applied before loadUrl
     * so the request is sent with them.
     */
    internal fun loadUrlConfigured(url: String) {
        if (openExternalAppUrlIfNeeded(url)) {
            return
        }
        hidePageErrorOverlay()
        configureViewportForUrl(url)
        webView.loadUrl(url)
    }

    private fun fallbackToPublicSyllabusSearch() {
        // Set before anything else so later access-denied checks and CampusWebSupport see that the
        // fallback has already been used.
        syllabusFallbackAttempted = true
        hidePageErrorOverlay()
        Toast.makeText(
            this,
            "教育サポートシステムに接続できないため、大学公式の公開シラバス検索を開きました。",
            Toast.LENGTH_LONG,
        ).show()
        browserNavigationBar?.setPageTitle("公開シラバス検索")
        // Posting defers the load until the current callback has finished, and the activity is
        // checked again because it may be closing by the time the posted block runs.
        webView.post {
            if (!isFinishing && !isDestroyed) {
                loadUrlConfigured("https://web.wakayama-u.ac.jp/syllabus/sylsearch/")
            }
        }
    }

    private fun maybeHandleCampusAccessDeniedContent(view: WebView?, url: String?) {
        // Nothing to inspect without a view, and no check runs while an overlay is already up.
        if (view == null || activePageErrorUi != null) {
            return
        }
        val pageUrl = url.orEmpty()
        if (!CampusWebSupport.isCampusHost(pageUrl)) {
            return
        }
        // The script returns an empty string when a password field, the timetable search form or
        // the course-name input is present, treating those pages as normal. Otherwise it returns a
        // JSON string with the title and the first 600 characters of the body text.
        view.evaluateJavascript(
            """
            (function() {
                if (document.querySelector('input[type="password"], #jikanwariSearchForm, input[name="kaikoKamokunm"]')) {
                    return '';
                }
                var title = document.title || '';
                var body = (document.body && document.body.innerText) ? document.body.innerText.slice(0, 600) : '';
                return JSON.stringify({ title: title, body: body });
            })();
            """.trimIndent(),
        ) { result ->
            if (isFinishing || isDestroyed || activePageErrorUi != null || view.url != pageUrl) {
                // Dropped if the activity is closing, an overlay appeared meanwhile, or the
                // WebView moved to another URL while the script ran.
                return@evaluateJavascript
            }
            // evaluateJavascript delivers its result JSON-encoded, so a returned string arrives
            // quoted; JSONTokener unwraps it, and a non-string result such as null casts to null.
            val payload = runCatching { JSONTokener(result).nextValue() as? String }.getOrNull()
            if (payload.isNullOrBlank()) {
                return@evaluateJavascript
            }
            // A second parse is needed because the unwrapped string is itself the JSON object
            // built by the script.
            val json = runCatching { JSONObject(payload) }.getOrNull() ?: return@evaluateJavascript
            val title = json.optString("title", "")
            val body = json.optString("body", "")
            if (!CampusWebSupport.looksLikeCampusAccessDeniedPage(title, body)) {
                return@evaluateJavascript
            }
            Log.w("WakayamaWebView", "Detected campus access-denied page title=$title url=$pageUrl")
            // If CampusWebSupport allows it, the public syllabus fallback replaces the overlay.
            // Otherwise the page is treated as an HTTP 403 for classification.
            if (CampusWebSupport.shouldFallbackToPublicSyllabus(pageUrl, syllabusFallbackAttempted)) {
                fallbackToPublicSyllabusSearch()
            } else {
                showPageErrorOverlay(pageUrl, CampusWebSupport.classifyHttpError(pageUrl, 403))
            }
        }
    }

    /**
     * Stays null until created, and renderPageErrorOverlay does nothing without it.
     */
    private var pageErrorOverlay: ScrollView? = null
    /**
     * The URL the overlay's reload and external-browser actions act on.
     */
    private var activePageErrorUrl: String? = null
    private var allowRawTimetableFlow: Boolean = false
    private var allowRawGradeFlow: Boolean = false
    private var syllabusFallbackAttempted: Boolean = false

    /**
     * Starts hidden; isFillViewport lets short content stretch to the full height.
     */
    private fun createPageErrorOverlay(): ScrollView {
        return ScrollView(this).apply {
            visibility = View.GONE
            isFillViewport = true
        }
    }

    private fun hidePageErrorOverlay() {
        // Clearing both fields re-enables the access-denied check for the next page.
        activePageErrorUrl = null
        activePageErrorUi = null
        pageErrorOverlay?.visibility = View.GONE
    }

    private fun showPageErrorOverlay(failedUrl: String, ui: CampusWebErrorUi) {
        // Both fields are set before rendering because renderPageErrorOverlay reads them and
        // returns early if the UI is null.
        activePageErrorUrl = failedUrl
        activePageErrorUi = ui
        browserNavigationBar?.setPageTitle(ui.title)
        renderPageErrorOverlay()
    }

    /**
     * Rebuilds the whole overlay from the current state and theme, removing old children first so
     * repeated calls replace the content instead of adding to it.
     */
    private fun renderPageErrorOverlay() {
        val overlay = pageErrorOverlay ?: return
        val ui = activePageErrorUi ?: return
        val failedUrl = activePageErrorUrl.orEmpty()
        val theme = currentBrowserChromeTheme()
        // The desk theme uses deskLinePx for borders; other themes use 1dp.
        val lineWidthPx = if (theme.isDesk) deskLinePx() else dp(1)

        overlay.removeAllViews()
        overlay.setBackgroundColor(Color.parseColor(theme.background))
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(18), dp(28), dp(18), dp(28))
        }
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Square card corners for the desk theme, 16dp rounding otherwise.
                cornerRadius = if (theme.isDesk) {
                    0f
                } else {
                    dp(16).toFloat()
                }
                setColor(Color.parseColor(theme.surface))
                setStroke(lineWidthPx, Color.parseColor(theme.border))
            }
        }
        val titleView = TextView(this).apply {
            text = ui.title
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(theme.foreground))
        }
        val bodyView = TextView(this).apply {
            text = ui.body
            textSize = 14f
            setLineSpacing(dp(4).toFloat(), 1f)
            setTextColor(Color.parseColor(theme.muted))
            setPadding(0, dp(10), 0, 0)
        }
        val detailView = TextView(this).apply {
            text = ui.detail
            textSize = 12f
            setTextColor(Color.parseColor(theme.muted))
            setPadding(0, dp(8), 0, dp(14))
        }
        card.addView(titleView)
        card.addView(bodyView)
        card.addView(detailView)

        // When set, clearing the stored campus session and reopening the top page becomes the
        // primary action and reload drops to secondary; otherwise reload is primary.
        if (ui.showReopenCampusTop) {
            card.addView(
                createActionButton(theme, lineWidthPx, "トップページから開き直す", true) {
                    CampusSessionStore.clear(this)
                    loadUrlConfigured("https://kmags.wakayama-u.ac.jp/campusweb/campussmart.do?page=main")
                },
            )
            card.addView(
                createActionButton(theme, lineWidthPx, "再読み込み", false) {
                    // Reloads the failed URL through the configured path when it is known, else
                    // falls back to a plain WebView reload.
                    if (failedUrl.isNotBlank()) {
                        loadUrlConfigured(failedUrl)
                    } else {
                        webView.reload()
                    }
                },
            )
        } else {
            card.addView(
                createActionButton(theme, lineWidthPx, "再読み込み", true) {
                    if (failedUrl.isNotBlank()) {
                        loadUrlConfigured(failedUrl)
                    } else {
                        webView.reload()
                    }
                },
            )
        }
        if (ui.showPublicSyllabusAction) {
            card.addView(
                createActionButton(theme, lineWidthPx, "公式オンラインシラバス検索を開く", false) {
                    // Marked as attempted so later access-denied detection does not trigger the
                    // automatic fallback again.
                    syllabusFallbackAttempted = true
                    loadUrlConfigured("https://web.wakayama-u.ac.jp/syllabus/sylsearch/")
                },
            )
        }
        card.addView(
            createActionButton(theme, lineWidthPx, "外部ブラウザで確認する", false) {
                // Uses the failed URL, then the current WebView URL; if both are blank the tap
                // does nothing.
                val url = failedUrl.ifBlank { webView.url.orEmpty() }
                if (url.isNotBlank()) {
                    openUrlExternally(url, showFailureToast = true)
                }
            },
        )

        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        root.addView(card, LinearLayout.LayoutParams(-1, -2))
        overlay.addView(root)
        bindPelbeNixNativeTypography(overlay)
        overlay.visibility = View.VISIBLE
    }

    /**
     * Builds a full-width tappable label with an 8dp top margin. Primary buttons are filled with
     * actionSurface and stroked in the same colour so no border shows; secondary ones use surface
     * with a border-coloured stroke. Corners are 8dp on desk and 12dp otherwise.
     */
    private fun createActionButton(
        theme: BrowserChromeTheme,
        lineWidthPx: Int,
        label: String,
        primary: Boolean,
        onClick: () -> Unit,
    ): TextView {
        return TextView(this).apply {
            text = label
            textSize = 14f
            gravity = Gravity.CENTER
            minHeight = dp(48)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            val fill = if (primary) Color.parseColor(theme.actionSurface) else Color.parseColor(theme.surface)
            val textColor = if (primary) Color.parseColor(theme.onActionSurface) else Color.parseColor(theme.foreground)
            setTextColor(textColor)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = if (theme.isDesk) dp(8).toFloat() else dp(12).toFloat()
                setColor(fill)
                setStroke(
                    lineWidthPx,
                    if (primary) fill else Color.parseColor(theme.border),
                )
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Sets the user agent, zoom and scale from the target URL, so it must run before each load.
     */
    private fun configureViewportForUrl(url: String) {
        if (!::webView.isInitialized) {
            return
        }
        val uri = Uri.parse(url)
        val host = uri.host.orEmpty()
        // Used only in the log line below.
        val moodlePage = host.contains("moodle", ignoreCase = true)
        val campusHost = host.equals("kmags.wakayama-u.ac.jp", ignoreCase = true)
        // All three must hold: the flag is set, the host is the campus host and the path ends in
        // /campusportal.do. A different path on the same host keeps the normal agent.
        val forceDesktopUserAgent = syncScheduleMonths &&
            campusHost &&
            uri.path.orEmpty().endsWith("/campusportal.do")
        val settings = webView.settings

        settings.userAgentString = if (forceDesktopUserAgent) {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"
        } else {
            // Every other page gets the device's default agent after CampusWebSupport adjusts it.
            CampusWebSupport.sanitizeWebViewUserAgent(WebSettings.getDefaultUserAgent(this))
        }

        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.textZoom = 100

        // Pinch zoom is allowed only on the campus host and not under the desktop agent; on-screen
        // zoom buttons stay hidden in every case.
        if (campusHost) {
            val allowPinchZoom = !forceDesktopUserAgent
            settings.setSupportZoom(allowPinchZoom)
            settings.builtInZoomControls = allowPinchZoom
            settings.displayZoomControls = false
        } else {
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
        }
        // 0 leaves the initial scale to the WebView; everything else starts at 100%.
        webView.setInitialScale(if (campusHost && !forceDesktopUserAgent) 0 else 100)

        Log.d(
            "WebViewViewport",
            "url=$url moodle=$moodlePage wide=${webView.settings.useWideViewPort} " +
                "overview=${webView.settings.loadWithOverviewMode} ua=${webView.settings.userAgentString}",
        )
    }

    private fun maybeShowLoginRequiredNotice(view: WebView?, url: String?) {
        getCampusLogin().maybeShowLoginRequiredNotice(view, url)
    }

    /**
     * Remembers the URL as the post-login action, then checks for the timetable and grade flow
     * ids. Unless the matching raw flag is set, the remembered action is cleared and the app's own
     * sync or grade screen opens instead of the raw page. It returns true only when the activity
     * finishes after the grade redirect.
     */
    private fun handleOpenUrl(openUrl: String, finishAfterGradeRedirect: Boolean = false): Boolean {
        rememberPostLoginAction(openUrl)
        if (openUrl.contains("_flowId=RSW0001000-flow") && !allowRawTimetableFlow) {
            clearPostLoginAction()
            beginTimetableSyncThenOpen()
            return false
        }
        if (openUrl.contains("_flowId=SIW0001200-flow") && !allowRawGradeFlow) {
            clearPostLoginAction()
            openGradeScreen()
            if (finishAfterGradeRedirect) {
                finish()
                return true
            }
            return false
        }
        loadUrlConfigured(resolveOpenUrl(openUrl))
        return false
    }
}
