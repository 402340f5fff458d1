/*
 * Hosts the campus portal and Moodle in one WebView and hands page work to helper controllers
 * created lazily on first use. The controllers get the page loader, a `{ webView }` provider or
 * the activity itself as callbacks, so they never hold the WebView directly. Picker and permission
 * results come back through launchers registered with the activity. Flags on the activity carry
 * state from a request to its later callback. A main-thread handler reruns a session keep-alive
 * and news poll every twenty minutes.
 */
package com.example.wakayamaportal

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.grade.GradeActivity
import com.example.wakayamaportal.hub.HubActivity
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryNotificationHelper
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.media_summary_v2.MediaSummaryV2Enqueuer
import com.example.wakayamaportal.study.QuizHelperActivity
import com.example.wakayamaportal.study.StudyNotesActivity
import com.example.wakayamaportal.timetable.TimetableActivity
import com.example.wakayamaportal.ui.theme.PelbeNixThemePreferenceKeys
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeDialogTypography
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import com.example.wakayamaportal.ui.theme.pelbeNixThemePreferences
import com.example.wakayamaportal.ui.theme.semantic
import java.io.File
import java.util.Locale
import kotlin.math.round
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A ComponentActivity, so the activity-result launcher below can be registered as a property
 * initializer.
 */
class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private var browserNavigationBar: BrowserNavigationBar? = null
    private var returnToTimetableOnExit = false
    private var returnToHubOnExit = false
    private var returnLabel: String? = null

    companion object {
        /**
         * Intent extra keys other screens can use to open this activity on a study-evidence view.
         */
        const val EXTRA_EVIDENCE_COURSE_NAME = "evidence_course_name"
        const val EXTRA_EVIDENCE_NOTE_ID = "evidence_note_id"
        const val EXTRA_OPEN_STUDY_EVIDENCE = "open_study_evidence"
        private const val PERMISSION_PREFS = "wakayama_permissions"
        private const val KEY_MOODLE_SUMMARY_NOTIFICATION_REQUESTED = "moodle_summary_notification_requested"
        private const val EXTRA_OPEN_URL = "open_url"
        private const val DEFAULT_RETURN_LABEL = "ホームへ"
    }
    private val portalUrl = "https://kmags.wakayama-u.ac.jp/campusweb/campussmart.do?page=main"
    private val moodleUrl = "https://moodle2026.wakayama-u.ac.jp/2026/"
    private val timetableFlowPath = "/campusweb/campussquare.do?_flowId=RSW0001000-flow"
    private val bulletinFlowPath = "/campusweb/campusportal.do?page=main&tabId=kj"
    private var syllabusFallbackAttempted = false
    private var pendingGradeAutoSubmit = false
    private var allowRawGradeFlow = false
    private var gradeAutoSubmitYear: String? = null
    private var gradeAutoSubmitTerm: String? = null
    private var gradeAutoSubmitSpanType: String? = null
    private var gradeAutoSubmitEventId: String? = null
    private var allowRawTimetableFlow = false
    @Volatile internal var scheduleSyncPageTrusted = false
    // True while the page is the portal or Moodle; PortalJavascriptBridge answers no other site.
    @Volatile internal var bridgePageTrusted = false
    @Volatile internal var syncScheduleMonths = false
    /**
     * Set from the clock when the activity is built, so each new instance starts a different
     * schedule-sync session value.
     */
    private var scheduleSyncSession = System.currentTimeMillis().toString()
    private var appliedBrowserTheme: BrowserChromeTheme? = null
    private var browserRoot: LinearLayout? = null
    private var browserStatusSpacer: View? = null
    /**
     * Lazy, so the preferences are not read until first use, when the activity context is ready;
     * later reads return the same object.
     */
    private val themePreferences: android.content.SharedPreferences by lazy {
        pelbeNixThemePreferences(this)
    }
    /**
     * Keys outside the theme key set are ignored. A null key passes the check, so it also triggers
     * a refresh.
     */
    private val themeListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key !in PelbeNixThemePreferenceKeys) return@OnSharedPreferenceChangeListener
        // Posting to the decor view moves the refresh to the UI thread and runs it after the
        // current work. The check skips it if the activity is ending by then.
        window.decorView.post {
            if (!isFinishing && !isDestroyed) refreshBrowserTheme()
        }
    }
    private val portalNotifications by lazy { PortalNotifications(this, bulletinFlowPath) }
    private val campusLogin by lazy {
        // The continuation may call back off the UI thread, so the load is posted to the WebView
        // and dropped if the activity is finishing or destroyed.
        CampusLoginContinuation(this, portalUrl) { url ->
            webView.post {
                if (!isFinishing && !isDestroyed) loadUrlConfigured(url)
            }
        }
    }
    private val moodlePages by lazy {
        // The `{ webView }` lambda reads the lateinit field when the controller calls it, not when
        // the controller is built.
        MoodlePageController(
            applicationContext,
            { webView },
            ::resolveOpenUrl,
            ::reopenFreshBrowser,
            ::isDevelopmentBuild
        )
    }

    /**
     * The first call here builds the Moodle page controller if nothing has used it yet.
     */
    internal fun rememberMoodleActivityLinkTitle(title: String, url: String) {
        moodlePages.rememberMoodleActivityLinkTitle(title, url)
    }

    private val syllabusSearch by lazy { SyllabusSearchController(this) }
    private val webDownloads by lazy { WebDownloadController(this, { webView }, ::currentPageUrl, moodleUrl, portalUrl) }
    private var lastMoodleAudioChunkFiles: List<java.io.File> = emptyList()
    private var lastMoodleAudioFullFile: java.io.File? = null
    private val moodleAudioTransfer by lazy { MoodleAudioTransfer(this) }
    private val moodleSummaryJobs by lazy { MoodleMediaSummaryJobSupport(applicationContext) }
    private var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered while the activity is being constructed, because the Activity Result API requires
     * registration before the activity reaches STARTED. The callback receives every chooser
     * result, including cancellations.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // parseResult gives null when the user cancels or returns no data. Any exception is
            // logged and also becomes null, so the page still gets an answer.
            val uris = runCatching {
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
            }.onSuccess { parsed ->
                Log.d(
                    "MoodleFileChooser",
                    "result code=${result.resultCode} count=${parsed?.size ?: 0}"
                )
            }.onFailure { error ->
                Log.w("MoodleFileChooser", "Failed to parse file chooser result", error)
            }.getOrNull()
            // The log records whether a page is still waiting. A result can arrive after the
            // callback was already answered with null, for example when a second chooser replaced
            // it.
            Log.d(
                "MoodleFileChooser",
                "callback=${if (pendingFilePathCallback != null) "present" else "missing"} first=${uris?.firstOrNull()}"
            )
            // WebView waits for exactly one answer per file chooser, and null tells the page
            // nothing was picked. With the safe call, a result that arrives with no waiting
            // callback is dropped.
            pendingFilePathCallback?.onReceiveValue(uris)
            // Cleared right after answering, so a later result cannot reach the same callback a
            // second time.
            pendingFilePathCallback = null
        }
    private var pendingMoodleSummaryStartAfterNotificationRequest = false
    private var activePageErrorUi: CampusWebErrorUi? = null
    private var activePageErrorUrl: String? = null
    private var externalVideoTopButton: TextView? = null
    private var moodleSummaryTopButton: TextView? = null
    private var moodleQuizTopButton: TextView? = null
    private var fullscreenVideoContainer: FrameLayout? = null
    private var fullscreenVideoCallback: WebChromeClient.CustomViewCallback? = null
    private var pageErrorOverlay: ScrollView? = null
    private val requestMoodleSummaryNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!pendingMoodleSummaryStartAfterNotificationRequest) return@registerForActivityResult
            pendingMoodleSummaryStartAfterNotificationRequest = false
            if (!granted) {
                showMoodleSummaryNotificationBlockedDialog()
                return@registerForActivityResult
            }
            saveBestMoodleAudioWithProgress()
        }

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, which is twenty minutes between runs.
     */
    private val refreshInterval = 20 * 60 * 1000L

    private val refreshRunnable = RefreshRunnable()

    // Keeps the campus session alive and polls the portal's news box, then reschedules itself.
    private inner class RefreshRunnable : Runnable {
        override fun run() {
            keepCampusSessionAlive()
            // The script fetches the portal page inside the WebView and gets the trimmed text of
            // each link under the news box. It calls `AndroidBridge.onNewsReceived` with a JSON
            // array only when at least one item is found. No result callback is passed. It runs
            // only while a portal page is shown, so the request stays same-origin.
            if (CampusWebSupport.isCampusHost(webView.url.orEmpty())) webView.evaluateJavascript(
                """(function() {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', '$portalUrl', true);
    xhr.onload = function() {
        if (xhr.status === 200) {
            var parser = new DOMParser();
            var doc = parser.parseFromString(xhr.responseText, 'text/html');
            var newsEl = doc.querySelector('#whatsnew-portlet .box');
            var items = [];
            if (newsEl) {
                var anchors = newsEl.querySelectorAll('a');
                anchors.forEach(function(a) {
                    items.push(a.textContent.trim());
                });
            }
            if (items.length > 0) {
                window.AndroidBridge.onNewsReceived(JSON.stringify(items));
            }
        }
    };
    xhr.send();
})();""",
                null
            )
            // Reposting itself keeps the loop going until it is removed from the handler. It uses
            // the main looper, so each run calls the WebView on the UI thread.
            refreshHandler.postDelayed(this, refreshInterval)
        }
    }

    /*
     * Hosts the app's in-app browser for the campus portal and Moodle. onCreate reads launch extras
     * into per-visit flags and moodlePages.session fields, then builds a vertical layout: a top bar or
     * status spacer, a progress bar, and a frame that holds the swipe-to-refresh WebView, the error
     * overlay and the download banner. It then loads either the open_url extra or the portal. The
     * WebViewClient routes navigations, keeps the current Moodle page in moodlePages.session on page
     * start and finish, injects scripts and styles after each load, and turns main-frame failures into
     * an overlay or a syllabus fallback. The WebChromeClient handles progress, fullscreen video,
     * uploads, popups, JavaScript dialogs and media permissions. pendingFilePathCallback links
     * onShowFileChooser to fileChooserLauncher's result.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each boolean extra falls back to false when it is absent or the intent is null. The ==
        // true comparison turns the nullable result into a plain Boolean.
        allowRawTimetableFlow = intent?.getBooleanExtra("open_raw_timetable", false) == true
        syncScheduleMonths = intent?.getBooleanExtra("sync_schedule_months", false) == true
        allowRawGradeFlow = intent?.getBooleanExtra("open_raw_grade", false) == true
        returnToTimetableOnExit = intent?.getBooleanExtra("return_to_timetable", false) == true
        returnToHubOnExit = intent?.getBooleanExtra("return_to_hub", false) == true
        returnLabel = intent?.getStringExtra("return_label")
        // Decides later whether the screen gets the hub top bar (true) or only a status-bar spacer
        // (false).
        val hasReturnTarget = returnToTimetableOnExit || returnToHubOnExit
        gradeAutoSubmitEventId = intent?.getStringExtra("grade_event_id")
        gradeAutoSubmitSpanType = intent?.getStringExtra("grade_span_type")
        gradeAutoSubmitYear = intent?.getStringExtra("grade_year")
        gradeAutoSubmitTerm = intent?.getStringExtra("grade_term")
        // Example: open_raw_grade=true with grade_event_id set to a blank string gives false, so
        // no auto-submit happens.
        pendingGradeAutoSubmit = allowRawGradeFlow && !gradeAutoSubmitEventId.isNullOrBlank()
        moodlePages.session.restoreUrl = intent?.getStringExtra("moodle_restore_url")
        // A missing extra gives 0, and negative values are clamped, so -40 becomes 0.
        moodlePages.session.restoreScrollY =
            (intent?.getIntExtra("moodle_restore_scroll_y", 0) ?: 0).coerceAtLeast(0)
        // Blank strings are stored as null, so later code only has to check for null. The same
        // applies to the next two fields.
        moodlePages.session.directUrl = intent?.getStringExtra("moodle_direct_url")?.takeIf { it.isNotBlank() }
        moodlePages.session.directReturnUrl =
            intent?.getStringExtra("moodle_direct_return_url")?.takeIf { it.isNotBlank() }
        moodlePages.session.taskHint =
            intent?.getStringExtra("moodle_task_scroll_hint")?.takeIf { it.isNotBlank() }

        // Runs before any view exists, so the system bar settings are in place when the layout is
        // first drawn.
        configureSystemBars()

        // WebView
        webView = WebView(this)
        browserRoot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The root background and the accent used below are parsed from the current theme's
            // color strings. parseColor throws if a string is not a valid color.
            setBackgroundColor(Color.parseColor(currentBrowserChromeTheme().background))
        }
        // Records which theme the chrome was built with.
        appliedBrowserTheme = currentBrowserChromeTheme()
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            // The height is 8 raw pixels, not dp, because LayoutParams sizes are in pixels.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                8
            )
            DrawableCompat.setTint(progressDrawable, Color.parseColor(currentBrowserChromeTheme().accent))
        }
        // The core settings below are repeated for popup WebViews in onCreateWindow.
        webView.settings.apply {
            // JavaScript is required for the injected scripts and for the AndroidBridge interface
            // added later.
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Multiple-window support is what makes window.open reach onCreateWindow instead of
            // replacing the current page.
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // ★ 端末のフォント倍率に影響されない設定にする
            textZoom = 100

            // ★ 比較的新しい端末での Zoom ヒント感も消す
            @Suppress("DEPRECATION")
            builtInZoomControls = false

            @Suppress("DEPRECATION")
            displayZoomControls = false

            @Suppress("DEPRECATION")
            setSupportZoom(false)

            @Suppress("DEPRECATION")
            defaultFontSize = 16

            @Suppress("DEPRECATION")
            defaultFixedFontSize = 13

            // A minimum of 1 lets pages render very small text without WebView enlarging it.
            setMinimumFontSize(1)

            @Suppress("DEPRECATION")
            setMinimumLogicalFontSize(1)
            // useWideViewPort honours the page's viewport meta tag. With overview mode off, a wide
            // page is not zoomed out to fit the screen.
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            loadWithOverviewMode = false
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            @Suppress("DEPRECATION")
            setSupportZoom(false)
            textZoom = 100
        }
        // Starts at 100% scale, so the fixed textZoom and the disabled zoom controls give the same
        // size on every device.
        webView.setInitialScale(100)
        // Remote debugging of page content is switched on only when isDevelopmentBuild() is true.
        if (isDevelopmentBuild()) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        configureDownloads(webView)

        // Cookies are prepared before the first load, so the first request already carries the
        // stored session.
        CampusWebViewCookies.prepare(this, webView)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request becomes an empty string. That matches none of the flow checks and
                // ends at the external-app check.
                val url = request?.url?.toString().orEmpty()
                // Viewport settings are applied for the target URL before the navigation commits.
                configureViewportForUrl(url)

                // Returning true cancels WebView's own load, so the app runs its timetable sync
                // instead. Returning false lets the page load as is.
                if (url.contains("_flowId=RSW0001000-flow")) {
                    return if (allowRawTimetableFlow) {
                        false
                    } else {
                        beginTimetableSyncThenOpen()
                        true
                    }
                }

                // Same choice for the grade flow. Without open_raw_grade, openGradeScreen replaces
                // the web page.
                if (url.contains("_flowId=SIW0001200-flow")) {
                    return if (allowRawGradeFlow) {
                        false
                    } else {
                        openGradeScreen()
                        true
                    }
                }

                // This flow always loads in the WebView, because it is checked before the
                // external-app handoff.
                if (url.contains("_flowId=KJW0001100-flow")) {
                    return false
                }

                // True means openExternalAppUrlIfNeeded took the URL elsewhere, so the WebView
                // must not load it.
                if (openExternalAppUrlIfNeeded(url)) {
                    return true
                }

                return false
            }

            // Called on a background thread for every resource, not only main frames. URLs are
            // only recorded, and super returns null, so the normal network load goes ahead.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                request?.url?.toString()?.let { requestUrl ->
                    moodlePages.recordMoodleVideoCandidate(requestUrl, "network")
                }
                return super.shouldInterceptRequest(view, request)
            }

            // Returning true tells WebView the app has handled the crash. The dead WebView must
            // not be used again, so it is detached, destroyed and the whole activity recreated.
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                // The URL comes from the first available of the view's URL, the current Moodle
                // page, the last Moodle page, and finally the Moodle home.
                val crashedUrl = view?.url
                    ?: moodlePages.session.currentPageUrl
                    ?: moodlePages.session.lastPageUrl
                    ?: moodleUrl
                // didCrash exists only from API 26, so older devices log null.
                Log.e(
                    "WakayamaWebView",
                    "WebView renderer gone. didCrash=${
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash() else null
                    }, url=$crashedUrl"
                )

                // Teardown errors are ignored, so the relaunch below always runs.
                runCatching {
                    (view?.parent as? ViewGroup)?.let { parent ->
                        if (view != null) parent.removeView(view)
                    }
                }
                runCatching { view?.destroy() }

                Toast.makeText(
                    this@MainActivity,
                    "Moodle表示が一時的に落ちました。ページを開き直します。",
                    Toast.LENGTH_LONG
                ).show()

                // Only open_url and the return extras are carried over. All other flags start from
                // their defaults in the new instance, and the label defaults to "ホームへ" when none
                // was set.
                val restart = Intent(this@MainActivity, MainActivity::class.java).apply {
                    putExtra("open_url", crashedUrl)
                    putExtra("return_to_hub", returnToHubOnExit)
                    putExtra("return_to_timetable", returnToTimetableOnExit)
                    putExtra("return_label", returnLabel ?: "ホームへ")
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                startActivity(restart)
                // finish removes this instance, whose WebView is destroyed, from the back stack.
                finish()
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val pageUrl = url.orEmpty()
                // The overlay is hidden only for a real new page. Blank URLs, chrome-error pages
                // and the URL the overlay is already showing keep it visible.
                if (
                    pageUrl.isNotBlank() &&
                    !pageUrl.startsWith("chrome-error://", ignoreCase = true) &&
                    pageUrl != activePageErrorUrl
                ) {
                    hidePageErrorOverlay()
                }
                moodlePages.onPageStarted()
                // A null or hostless URL yields an empty host, which matches none of the checks
                // below.
                val host = Uri.parse(url ?: "").host ?: ""
                // An exact host comparison, unlike the substring checks used for Moodle.
                val trustedSchedulePage = host == "kmags.wakayama-u.ac.jp"
                scheduleSyncPageTrusted = trustedSchedulePage
                bridgePageTrusted = trustedSchedulePage || host == Uri.parse(moodleUrl).host
                val isMoodlePage = host.contains("moodle")
                val isMoodleVideoPage = isMoodleLectureVideoHost(host, url.orEmpty())
                val isExternalVideoPage = isMicrosoftVideoUrl(url.orEmpty())
                // && binds tighter than ||, so this is true when the page is neither Moodle nor a
                // Moodle video host, or whenever it is an external video URL. Example: a Moodle
                // host that is not an external video gives false.
                val isActualExternalVideoPage = !isMoodlePage && !isMoodleVideoPage || isExternalVideoPage
                updateSwipeRefreshAvailability(url.orEmpty())

                // Summary context stays on for Moodle pages and for external video opened after
                // some Moodle page. It switches off only on campus URLs, and any other page leaves
                // it unchanged.
                if (!isActualExternalVideoPage) {
                    moodlePages.session.summaryContextActive = true
                } else if (isExternalVideoPage && moodlePages.session.lastPageUrl.isNullOrBlank().not()) {
                    moodlePages.session.summaryContextActive = true
                } else if (isCampusUrl(host, url.orEmpty())) {
                    moodlePages.session.summaryContextActive = false
                }

                configureViewportForUrl(url.orEmpty())
                updateMoodleSummaryButtonVisibility()

                if (isMoodlePage) {
                    // Video candidates are cleared only when the Moodle URL changes. Reloading the
                    // same page keeps what was already collected.
                    if (moodlePages.session.currentPageUrl != url) {
                        moodlePages.clearMoodleVideoCandidates()
                        moodlePages.session.currentPageUrl = url
                        moodlePages.session.rememberMoodlePageUrl(url.orEmpty())
                    }
                } else if (isMoodleVideoPage || isExternalVideoPage) {
                    moodlePages.session.currentPageUrl = url
                } else {
                    moodlePages.clearMoodleVideoCandidates()
                    moodlePages.session.currentPageUrl = null
                    // Pages that are neither Moodle nor video lose the tracked page and have text
                    // zoom reset to 100.
                    view?.settings?.textZoom = 100
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Writes cookies to persistent storage after every load, so a login survives
                // process death.
                CookieManager.getInstance().flush()
                val kmagsUrl = url ?: ""
                val host = Uri.parse(url ?: "").host ?: ""
                // Substring matches, so any host containing "campusweb" or "kmags" counts as
                // campus.
                val isCampusHost = host.contains("campusweb") || host.contains("kmags")
                val isMoodlePage = host.contains("moodle")

                // Ends the pull-to-refresh spinner started by the refresh listener.
                swipeRefresh?.isRefreshing = false

                val isMoodleVideoPage = isMoodleLectureVideoHost(host, url.orEmpty())
                val isExternalVideoPage = isMicrosoftVideoUrl(url.orEmpty())
                if (isCampusHost) {
                    // Campus pages record their URL with CampusSessionStore.
                    CampusSessionStore.save(this@MainActivity, kmagsUrl)
                }
                updateSwipeRefreshAvailability(url.orEmpty())

                moodlePages.maybeRestoreMoodleScroll(url.orEmpty())
                moodlePages.maybeClearMoodleHistoryAfterDirectReturn(url.orEmpty())

                if (isMoodlePage || isMoodleVideoPage) {
                    moodlePages.session.summaryContextActive = true
                } else if (isExternalVideoPage && moodlePages.session.lastPageUrl.isNullOrBlank().not()) {
                    moodlePages.session.summaryContextActive = true
                } else if (isCampusUrl(host, url.orEmpty())) {
                    moodlePages.session.summaryContextActive = false
                }

                updateMoodleSummaryButtonVisibility()

                // Steps for a loaded Moodle page. The page URL is stored before course URL and
                // title capture, and the pending direct URL and task-hint scroll come last.
                if (isMoodlePage) {
                    moodlePages.session.currentPageUrl = url
                    moodlePages.session.rememberMoodlePageUrl(url.orEmpty())
                    moodlePages.captureMoodleCoursePageUrl(view, url.orEmpty())
                    moodlePages.captureMoodleSourceTitle(view)
                    injectMoodleActivityTitleTracker(view)
                    injectMoodleQuizSubmitFix(view, url.orEmpty())
                    moodlePages.maybeOpenPendingMoodleDirectUrl(url.orEmpty())
                    moodlePages.maybeScrollToMoodleTaskHint(view, url.orEmpty())
                } else if (isMoodleVideoPage || isExternalVideoPage) {
                    moodlePages.session.currentPageUrl = url
                }

                // The campussmart.do check comes first, so such a URL gets campus handling even on
                // a host that contains "moodle".
                if (kmagsUrl.contains("campussmart.do")) {
                    view?.settings?.textZoom = 100
                    injectCampusSessionAndScheduleSync(view)
                } else if (isMoodlePage) {
                    // Assignment styles are cleared before deciding again, so leaving an
                    // assignment or feedback page drops them.
                    clearMoodleAssignmentStyles(view)
                    if (isMoodleAssignmentOrFeedbackPage(url.orEmpty())) {
                        injectMoodleAssignmentStyles(view)
                    }
                    // General Moodle styles are skipped on interaction pages.
                    if (!isMoodleInteractionPage(url.orEmpty())) {
                        injectMoodleStyles(view)
                    }
                } else if (isCampusHost) {
                    view?.settings?.textZoom = 100
                    injectCampusSessionAndScheduleSync(view)
                }
                // These hooks run after every main-frame load, whatever the host.
                maybeResumePostLoginAction(url.orEmpty())
                maybeAutoSubmitGradeFlow(view, url)
                syllabusSearch.maybeAutoSubmitSyllabusSearch(view)
                maybeHandleCampusAccessDeniedContent(view, url)
                maybeShowLoginRequiredNotice(view, url)
                updateExternalVideoButtonVisibility()
            }

            // Fires before onPageFinished, once the new content is visible, so the task-hint
            // scroll is tried early and again after the load finishes.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                val host = Uri.parse(url ?: "").host.orEmpty()
                if (host.contains("moodle", ignoreCase = true)) {
                    moodlePages.maybeScrollToMoodleTaskHint(view, url.orEmpty())
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                // Only main-frame failures are handled. Failed images or scripts leave the page as
                // it is.
                if (request?.isForMainFrame == true) {
                    val failedUrl = request.url?.toString().orEmpty()
                    // about: URLs and blank URLs are ignored. A missing error gives code 0 and an
                    // empty description.
                    if (failedUrl.isNotBlank() && !failedUrl.startsWith("about:", ignoreCase = true)) {
                        val errorCode = error?.errorCode ?: 0
                        val errorDescription = error?.description?.toString().orEmpty()
                        Log.w(
                            "WakayamaWebView",
                            "Main-frame error code=$errorCode desc=$errorDescription url=$failedUrl"
                        )
                        // A qualifying syllabus failure switches to the public search instead of
                        // showing the overlay.
                        if (
                            CampusWebSupport.shouldFallbackToPublicSyllabus(
                                failedUrl,
                                syllabusFallbackAttempted
                            )
                        ) {
                            fallbackToPublicSyllabusSearch()
                        } else {
                            showPageErrorOverlay(
                                failedUrl,
                                CampusWebSupport.classifyNetworkError(
                                    failedUrl,
                                    errorCode,
                                    errorDescription
                                )
                            )
                        }
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)

                // Subresource HTTP errors are ignored.
                if (request?.isForMainFrame != true) return

                val failedUrl = request.url?.toString().orEmpty()
                val statusCode = errorResponse?.statusCode ?: 0
                // shouldHandleHttpError decides which status codes are worth reacting to. Other
                // statuses leave the page as the server sent it.
                if (!CampusWebSupport.shouldHandleHttpError(failedUrl, statusCode)) {
                    return
                }

                Log.w("WakayamaWebView", "Main-frame HTTP error status=$statusCode url=$failedUrl")
                if (
                    CampusWebSupport.shouldFallbackToPublicSyllabus(
                        failedUrl,
                        syllabusFallbackAttempted
                    )
                ) {
                    fallbackToPublicSyllabusSearch()
                } else {
                    showPageErrorOverlay(
                        failedUrl,
                        CampusWebSupport.classifyHttpError(
                            failedUrl,
                            statusCode
                        )
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Every certificate error cancels the load. No case calls proceed.
                handler?.cancel()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // While the error overlay is showing, its own title stays in the bar.
                if (activePageErrorUi == null) {
                    browserNavigationBar?.setPageTitle(title)
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is visible below 100 and hidden at 100, so a finished load removes it.
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                }
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                showFullscreenVideoView(view, callback)
            }

            override fun onHideCustomView() {
                hideFullscreenVideoView()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier chooser that was never answered gets null first. Then the new
                // callback takes its place.
                pendingFilePathCallback?.onReceiveValue(null)
                pendingFilePathCallback = filePathCallback
                val url = webView?.url.orEmpty()
                val acceptTypes = fileChooserParams?.acceptTypes?.joinToString()
                Log.d(
                    "MoodleFileChooser",
                    "open url=$url accept=$acceptTypes capture=${fileChooserParams?.isCaptureEnabled}"
                )

                // createIntent builds a picker from the page's accept types. Without params, the
                // fallback opens any openable document.
                val intent = runCatching {
                    fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                }.onFailure { error ->
                    Log.w("MoodleFileChooser", "Failed to create file chooser intent", error)
                }.getOrElse {
                    // If no intent can be built, the callback is cleared and answered with null,
                    // and the user sees a toast.
                    pendingFilePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                    Toast.makeText(this@MainActivity, "ファイル選択を開けませんでした", Toast.LENGTH_SHORT).show()
                    return true
                }

                // Returns true in both cases: on failure the callback has already been answered
                // with null, and false would have WebView answer it a second time.
                runCatching {
                    fileChooserLauncher.launch(intent)
                }.onFailure { error ->
                    Log.w("MoodleFileChooser", "Failed to launch file chooser", error)
                    pendingFilePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                    Toast.makeText(
                        this@MainActivity,
                        "ファイル選択アプリを開けませんでした",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return true
            }

            // A fresh WebView with the same core settings serves window.open requests. Handing it
            // back through WebViewTransport and sending resultMsg completes the request, and
            // returning true confirms it was created.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val popupWebView = WebView(this@MainActivity).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.setSupportMultipleWindows(true)
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    // Third-party cookies are accepted on the popup.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    configureDownloads(this)
                    // The popup is never shown: its navigations open in the browser's own
                    // WebView (external-app URLs in their app).
                    webViewClient = OnCreateWindowWebViewClient(this@MainActivity)
                }

                val transport = resultMsg?.obj as? WebView.WebViewTransport
                transport?.webView = popupWebView
                resultMsg?.sendToTarget()
                return true
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // Returning true means the app shows the alert. JavaScript stays blocked until
                // confirm or cancel is called, and the cancel listener covers back presses and
                // taps outside.
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message.orEmpty())
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                    .also { applyBrowserDialogAppearance(it) }
                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                // OK maps to confirm(true in the page), while Cancel and dismissal map to
                // cancel(false).
                AlertDialog.Builder(this@MainActivity)
                    .setMessage(message.orEmpty())
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                    .also { applyBrowserDialogAppearance(it) }
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grant and deny are done on the UI thread.
                runOnUiThread {
                    val requested = request?.resources ?: emptyArray()
                    // Only camera, microphone and protected-media IDs are granted. Example: a
                    // request for video capture and MIDI sysex grants only video capture, and a
                    // request with none of the three is denied.
                    val granted = requested.filter {
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                            it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
                    }.toTypedArray()

                    if (granted.isNotEmpty()) request?.grant(granted) else request?.deny()
                }
            }
        }

        portalNotifications.createNotificationChannel()
        // Page JavaScript reaches PortalJavascriptBridge through window.AndroidBridge.
        webView.addJavascriptInterface(PortalJavascriptBridge(this), "AndroidBridge")
        // The back handler is installed after both clients exist.
        setupBackHandler()

        swipeRefresh = SwipeRefreshLayout(this).apply {
            addView(webView)
            setColorSchemeColors(Color.parseColor(currentBrowserChromeTheme().accent))
            // A pull hides the download banner and reloads the page, and onPageFinished stops the
            // spinner.
            setOnRefreshListener {
                webDownloads.hideDownloadBanner()
                webView.reload()
            }
        }

        // Children added later draw on top, so the banner sits above the error overlay, which
        // covers the WebView.
        val webContainer = FrameLayout(this).apply {
            addView(swipeRefresh, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            pageErrorOverlay = createPageErrorOverlay()
            addView(
                pageErrorOverlay,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            addView(webDownloads.createDownloadBanner(), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            ).apply {
                // The banner is inset 14 dp from the top and sides.
                setMargins(dp(14), dp(14), dp(14), 0)
            })
        }
        // touchedThisLayout is true while the WebView's parent, swipeRefresh, is the first child
        // of the FrameLayout above it. Pull-to-refresh is then enabled only at scrollY 0 or above
        // the top.
        webView.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val touchedThisLayout = v.parent == v.parent?.parent?.let { parent ->
                (parent as? FrameLayout)?.getChildAt(0)
            }
            if (touchedThisLayout) {
                swipeRefresh?.isEnabled = scrollY <= 0 && touchedThisLayout
            }
            onWebViewScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY)
        }
        // Screens opened with a return target get the hub top bar. Others get a spacer sized to
        // the status bar.
        if (hasReturnTarget) {
            browserRoot?.addView(createHubWebTopBar())
        } else {
            val topSpacer = View(this).apply {
                setBackgroundColor(Color.parseColor(currentBrowserChromeTheme().background))
            }
            browserStatusSpacer = topSpacer
            // The first height is the status bar height plus 8 dp, before any insets have arrived.
            browserRoot?.addView(
                topSpacer,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    statusBarHeight() + dp(8)
                )
            )
            // Example: a 63 px status bar inset sets the spacer to 63 px plus dp(8).
            ViewCompat.setOnApplyWindowInsetsListener(topSpacer) { view, insets ->
                val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                view.updateLayoutParams<LinearLayout.LayoutParams> {
                    height = topInset + dp(8)
                }
                insets
            }
        }
        browserRoot?.addView(progressBar)
        // Height 0 with weight 1 gives the web container all space left after the bar and progress
        // bar.
        browserRoot?.addView(webContainer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        // The bottom padding keeps content above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(webContainer) { view, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset)
            insets
        }

        // Any syllabus search request in the launch intent is saved before the first load.
        syllabusSearch.saveSyllabusSearchFromIntent(intent)

        val openUrl = intent?.getStringExtra("open_url")
        if (openUrl != null) {
            // If handleOpenUrl reports true, onCreate returns here. The refresh timer,
            // setContentView and typography binding below are then not reached.
            if (handleOpenUrl(openUrl, true)) return
        } else {
            loadUrlConfigured(portalUrl)
        }

        refreshHandler.postDelayed(refreshRunnable, refreshInterval)
        setContentView(browserRoot)
        // browserRoot was assigned at the start of view setup, so the !! holds here.
        bindPelbeNixNativeTypography(browserRoot!!)
        ViewCompat.requestApplyInsets(browserRoot!!)
    }

    /**
     * WebViewClient for popup windows created in onCreateWindow.
     */
    private inner class PopupWebViewClient(
        private val activity: MainActivity
    ) : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val targetUrl = request?.url?.toString().orEmpty()
            // A URL handed to an external app destroys the popup and cancels its load. Every other
            // URL loads inside the popup.
            if (activity.openExternalAppUrlIfNeeded(targetUrl)) {
                view?.destroy()
                return true
            }
            return false
        }
    }


    // Pull-to-refresh only at the top of pages that allow it; also remembers the Moodle scroll position.
    private fun onWebViewScrollChanged(view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Recomputed on every scroll event, so moving even one pixel away from the top disables
        // the gesture until the page returns to scrollY 0.
        swipeRefresh.isEnabled = shouldEnableSwipeRefresh(webView.url.orEmpty()) && scrollY == 0
        // Called for every URL and every scroll step; deciding which URLs actually keep the value
        // is left to the session object.
        moodlePages.session.rememberMoodleReturnScroll(webView.url.orEmpty(), scrollY)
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
            webDownloads.downloadFromWebView(url, userAgent, contentDisposition, mimeType)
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
        campusLogin.maybeShowLoginRequiredNotice(view, url)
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

    /*
     * Hosts the campus portal in a WebView and manages the native controls around it. Top-bar buttons
     * for Moodle summary, quiz and external video are shown or hidden based on the current page URL,
     * and a Microsoft video page overrides the Moodle checks. Non-web schemes and video pages are sent
     * to other apps through view intents. Fullscreen video from the WebChromeClient is shown in a
     * black container laid over the decor view. Starting a video summary first checks AI access, then
     * on Android 13 and later asks about notifications through a themed dialog before saving the
     * audio; the downloaded chunk and full files are kept in fields.
     */

    private fun rememberPostLoginAction(openUrl: String) {
        val campusLogin = campusLogin
        // The URL is resolved before it is stored, so the resumed action uses the resolved form.
        campusLogin.rememberPostLoginAction(resolveOpenUrl(openUrl))
    }

    private fun maybeResumePostLoginAction(currentUrl: String) {
        campusLogin.maybeResumePostLoginAction(currentUrl)
    }

    private fun clearPostLoginAction() {
        campusLogin.clearPostLoginAction()
    }

    /**
     * Summary shows only on pages that are neither Microsoft video nor Moodle interaction pages
     * and that getMoodlePages allows. Quiz shows on any non-video page it allows, including
     * interaction pages.
     */
    private fun updateMoodleSummaryButtonVisibility() {
        val url = webView.url.orEmpty()
        val isMicrosoftVideoPage = isMicrosoftVideoUrl(url)
        val isMoodleInteractionPage = isMoodleInteractionPage(url)
        val summaryVisibility =
            if (!isMicrosoftVideoPage && !isMoodleInteractionPage && moodlePages.shouldShowMoodleSummaryTools()) View.VISIBLE else View.GONE
        val quizVisibility =
            if (isMicrosoftVideoPage || !moodlePages.shouldShowMoodleQuizTool()) View.GONE else View.VISIBLE
        moodleSummaryTopButton?.visibility = summaryVisibility
        moodleQuizTopButton?.visibility = quizVisibility
        // Called last so its video-page rule can hide both Moodle buttons again and refresh the
        // navigation bar's action row.
        updateExternalVideoButtonVisibility()
    }

    /**
     * Also safe to call on its own: on a Microsoft video page it forces both Moodle buttons to
     * GONE whatever they were set to before.
     */
    private fun updateExternalVideoButtonVisibility() {
        val isMicrosoftVideoPage = isMicrosoftVideoUrl(webView.url.orEmpty())
        externalVideoTopButton?.visibility = if (isMicrosoftVideoPage) View.VISIBLE else View.GONE
        if (isMicrosoftVideoPage) {
            moodleSummaryTopButton?.visibility = View.GONE
            moodleQuizTopButton?.visibility = View.GONE
        }
        browserNavigationBar?.refreshActionRow()
    }

    /**
     * A null view, or a request made while a container is already showing, is answered by
     * reporting the view hidden at once. Otherwise the WebView would believe it had entered
     * fullscreen.
     */
    private fun showFullscreenVideoView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }

        if (fullscreenVideoContainer != null) {
            callback?.onCustomViewHidden()
            return
        }

        val container = FrameLayout(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        // Both are stored here so hideFullscreenVideoView can remove the container and notify the
        // same callback.
        fullscreenVideoContainer = container
        fullscreenVideoCallback = callback
        window.decorView.let { decorView ->
            (decorView as? ViewGroup)?.addView(
                container,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
        // Hides the status and navigation bars. A swipe brings them back only briefly, so the
        // video stays fullscreen.
        WindowCompat.getInsetsController(window, window.decorView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Returns false when no fullscreen view is active. Otherwise it removes the container, clears
     * the state, tells the WebView the view is hidden, restores the system bars and returns true.
     */
    private fun hideFullscreenVideoView(): Boolean {
        val container = fullscreenVideoContainer ?: return false
        (window.decorView as? ViewGroup)?.removeView(container)
        fullscreenVideoContainer = null
        fullscreenVideoCallback?.onCustomViewHidden()
        fullscreenVideoCallback = null
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        return true
    }

    internal fun openExternalAppUrlIfNeeded(url: String): Boolean {
        // Lowercased only for the scheme test; the URL as given is passed on.
        val lowerUrl = url.lowercase()
        return if (
            (
                lowerUrl.startsWith("http://") ||
                    lowerUrl.startsWith("https://") ||
                    lowerUrl.startsWith("about:") ||
                    lowerUrl.startsWith("blob:") ||
                    lowerUrl.startsWith("data:") ||
                    lowerUrl.startsWith("javascript:")
                ) && !isMicrosoftVideoUrl(url)
        ) {
            false
        } else {
            openUrlExternally(url, showFailureToast = false)
        }
    }

    internal fun openCurrentPageExternally() {
        val currentUrl = webView.url.orEmpty()
        // Stops an empty URL from being turned into a view intent.
        if (currentUrl.isBlank()) {
            Toast.makeText(this, "開けるURLがありません", Toast.LENGTH_SHORT).show()
            return
        }
        openUrlExternally(currentUrl, showFailureToast = true)
    }

    /**
     * A URI that cannot be parsed returns false with no toast, whatever showFailureToast says. A
     * toast appears only when parsing worked but no activity could start.
     */
    private fun openUrlExternally(url: String, showFailureToast: Boolean): Boolean {
        val intent = runCatching {
            if (url.startsWith("intent:", ignoreCase = true)) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // The explicit component is cleared on both the intent and its selector, so
                    // the target is found only by implicit matching limited to browsable handlers.
                    component = null
                    selector?.let { selectorIntent ->
                        selectorIntent.component = null
                        selectorIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    }
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
        }.getOrNull() ?: return false

        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // runCatching also catches the case where no activity matches the intent, turning it into
        // false.
        val opened = runCatching { startActivity(intent) }.isSuccess

        if (!opened && showFailureToast) {
            Toast.makeText(this, "外部アプリで開けませんでした", Toast.LENGTH_SHORT).show()
        }
        return opened
    }

    /**
     * Case-insensitive substring test. A host such as "example.org" still matches when the URL
     * path contains "campusweb".
     */
    private fun isCampusUrl(host: String, url: String): Boolean {
        return host.contains("campusweb", ignoreCase = true) ||
            host.contains("kmags", ignoreCase = true) ||
            url.contains("campusweb", ignoreCase = true)
    }

    /**
     * onProgress defaults to a no-op. onDone always gets the message, whether the download worked
     * or failed.
     */
    private fun downloadFullMoodleAudioCandidate(
        candidate: MoodleVideoCandidate,
        onProgress: (Int, String) -> Unit = { _, _ -> },
        onDone: (String) -> Unit
    ) {
        moodleAudioTransfer.download(
            candidate = candidate,
            userAgent = webView.settings.userAgentString,
            referer = moodlePages.session.currentPageUrl ?: webView.url ?: moodleUrl,
            onProgress = onProgress
        ) { downloaded, message ->
            if (downloaded != null) {
                lastMoodleAudioChunkFiles = downloaded.chunkFiles
                lastMoodleAudioFullFile = downloaded.fullFile
            }
            onDone(message)
        }
    }

    /**
     * The AI access check comes first. The notification prompt applies only on API 33 (TIRAMISU)
     * and later when permission is not granted; older devices, or devices that already granted it,
     * start at once.
     */
    private fun startMoodleSummaryAfterNotificationPrompt() {
        if (!isAiToolsAvailable()) {
            Toast.makeText(this, AiAccess.lockedMessage(), Toast.LENGTH_LONG).show()
            return
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // If the permission was asked for before and the system no longer shows a rationale, a
            // new request would not show a prompt, so the settings dialog is used instead.
            if (
                wasMoodleSummaryNotificationPermissionRequested() &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                showMoodleSummaryNotificationBlockedDialog()
                return
            }
            showMoodleSummaryNotificationChoiceDialog(
                title = "通知を許可しますか？",
                message = "動画要約はバックグラウンドで続きます。通知を許可すると、進行状況と完了を確認しやすくなります。",
                primaryText = "許可して開始",
                secondaryText = "通知なしで開始",
                onPrimary = {
                    pendingMoodleSummaryStartAfterNotificationRequest = true
                    markMoodleSummaryNotificationPermissionRequested()
                    requestMoodleSummaryNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                onSecondary = {
                    pendingMoodleSummaryStartAfterNotificationRequest = false
                    saveBestMoodleAudioWithProgress()
                }
            )
        } else {
            saveBestMoodleAudioWithProgress()
        }
    }

    /**
     * The primary choice only opens settings and does not start the summary. The secondary choice
     * starts it without notifications.
     */
    private fun showMoodleSummaryNotificationBlockedDialog() {
        showMoodleSummaryNotificationChoiceDialog(
            title = "通知が許可されていません",
            message = "端末側で通知が許可されていないため、要約の進行状況や完了通知を表示できません。設定で許可するか、通知なしで開始できます。",
            primaryText = "設定を開く",
            secondaryText = "通知なしで開始",
            onPrimary = { openAppNotificationSettings() },
            onSecondary = { saveBestMoodleAudioWithProgress() }
        )
    }

    /**
     * Builds the dialog in code from the current chrome theme. Desk themes get square corners and
     * deskLinePx strokes; other themes get rounded corners and 1dp strokes.
     */
    private fun showMoodleSummaryNotificationChoiceDialog(
        title: String,
        message: String,
        primaryText: String,
        secondaryText: String,
        onPrimary: () -> Unit,
        onSecondary: () -> Unit
    ) {
        val context = this
        val dialog = Dialog(context)
        val theme = currentBrowserChromeTheme()

        val surface = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp(), 20.dp(), 22.dp(), 18.dp())

            background = GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor(theme.surface))
                cornerRadius = if (theme.isDesk) 0f else 24.dp().toFloat()
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), android.graphics.Color.parseColor(theme.border))
            }
        }

        val badge = TextView(context).apply {
            text = "通知"
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor(theme.accent))
            gravity = Gravity.CENTER
            setPadding(10.dp(), 5.dp(), 10.dp(), 5.dp())
            background = GradientDrawable().apply {
                setColor(android.graphics.Color.parseColor(theme.accentSoft))
                // A 999px radius is larger than any badge height, so the badge is a pill at any
                // text size.
                cornerRadius = if (theme.isDesk) 0f else 999f
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), android.graphics.Color.parseColor(theme.border))
            }
        }
        surface.addView(
            badge,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, 10.dp()) }
        )

        val titleView = TextView(context).apply {
            text = title
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(android.graphics.Color.parseColor(theme.foreground))
            setLineSpacing(0f, 1.12f)
        }
        surface.addView(titleView)

        val messageView = TextView(context).apply {
            text = message
            textSize = 14f
            // Light themes use this fixed grey in place of theme.muted.
            setTextColor(android.graphics.Color.parseColor(if (theme.isDark) theme.muted else "#526C77"))
            setLineSpacing(3.dp().toFloat(), 1.05f)
            setPadding(0, 8.dp(), 0, 16.dp())
        }
        surface.addView(messageView)

        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        val secondaryButton = context.themedDialogButton(
            label = secondaryText,
            theme = theme,
            primary = false
        ) {
            // The dialog is dismissed before the action runs, so a permission prompt or second
            // dialog opened by the action does not sit on top of this one.
            dialog.dismiss()
            onSecondary()
        }
        val primaryButton = context.themedDialogButton(
            label = primaryText,
            theme = theme,
            primary = true
        ) {
            dialog.dismiss()
            onPrimary()
        }
        // Zero width with weight 1f gives each button half the row, less the 10dp gap.
        buttonRow.addView(
            secondaryButton,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(0, 0, 10.dp(), 0)
            }
        )
        buttonRow.addView(
            primaryButton,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        surface.addView(buttonRow)

        dialog.setContentView(surface)
        // Applied after every child has been added, so the whole finished view tree gets the
        // typography.
        bindPelbeNixNativeTypography(surface)
        // A transparent window background leaves only the surface drawable, with its corners and
        // stroke, visible.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        dialog.setOnShowListener {
            // The width is set once the dialog is shown, at 88% of the screen; for example, 1080px
            // becomes 950px.
            val width = (context.resources.displayMetrics.widthPixels * 0.88f).toInt()
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        dialog.show()
        // The window's bars are adjusted after show(). The navigation bar is tinted only for dark
        // themes, and bar icons switch to the light style when the theme is light.
        dialog.window?.let { window ->
            if (theme.isDark) {
                window.navigationBarColor = android.graphics.Color.parseColor(theme.surface)
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = !theme.isDark
                isAppearanceLightNavigationBars = !theme.isDark
            }
        }
    }


    /*
     * Prepares audio for a Moodle lecture-video summary from inside the activity.
     * saveBestMoodleAudioWithProgress shows a themed bottom dialog and an ongoing notification, then
     * polls the current page for an HLS video candidate up to seven times. It downloads that
     * candidate's audio while mirroring progress in the dialog, and on success enqueues the summary
     * worker and reopens the summary sheet. One per-attempt notification tag ties all notification
     * updates together, and a closed flag plus one main-thread handler stop pending work once the
     * dialog is dismissed. Smaller helpers build themed dialog buttons, open notification settings and
     * persist whether the notification permission was requested.
     */
    /**
     * Builds a tappable text button from the chrome theme: primary buttons use actionSurface fill
     * with onActionSurface text, secondary ones use surface fill with accent text and stroke; desk
     * themes get 8dp corners and the deskLinePx stroke instead of 14dp corners and a 1dp stroke.
     */
    private fun themedDialogButton(
        label: String,
        theme: BrowserChromeTheme,
        primary: Boolean,
        onTap: () -> Unit
    ): TextView {
        return TextView(this).apply {
            text = label
            textSize = 14f
            minimumHeight = 48.dp()
            setPadding(12.dp(), 10.dp(), 12.dp(), 10.dp())
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor(if (primary) theme.onActionSurface else theme.accent))
            background = GradientDrawable().apply {
                setColor(Color.parseColor(if (primary) theme.actionSurface else theme.surface))
                cornerRadius = (if (theme.isDesk) 8 else 14).dp().toFloat()
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), Color.parseColor(if (primary) theme.actionSurface else theme.accent))
            }
            setOnClickListener { onTap() }
        }
    }

    private fun openAppNotificationSettings() {
        // From API 26 the per-app notification settings screen exists; older releases fall back to
        // the app details screen, addressed by a package: URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName"))
        }
        // If the settings activity cannot be started, the app details screen is tried instead; a
        // failure on that second attempt is not caught here.
        kotlin.runCatching { startActivity(intent) }
            .onFailure {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName")))
            }
    }

    /**
     * Reads the flag from the wakayama_permissions preferences; it is false until
     * markMoodleSummaryNotificationPermissionRequested has stored true.
     */
    private fun wasMoodleSummaryNotificationPermissionRequested(): Boolean {
        return getSharedPreferences("wakayama_permissions", MODE_PRIVATE)
            .getBoolean("moodle_summary_notification_requested", false)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences reflect true at once, so
     * the reader above sees it immediately.
     */
    private fun markMoodleSummaryNotificationPermissionRequested() {
        getSharedPreferences("wakayama_permissions", MODE_PRIVATE)
            .edit()
            .putBoolean("moodle_summary_notification_requested", true)
            .apply()
    }

    private fun saveBestMoodleAudioWithProgress() {
        // Only one summary job runs at a time: if one is active, the summary sheet is shown with a
        // message and no dialog, notification or download starts.
        if (moodleSummaryJobs.activeJob() != null) {
            showMoodleSummarySheet("動画要約はすでに処理中です。完了までバックグラウンドで続けます。")
            return
        }

        // The timestamp makes the tag unique per attempt, so every later show or cancel in this
        // method replaces or removes only this attempt's notification.
        val notifyTag = "moodle_audio_prepare_" + System.currentTimeMillis()
        val notificationHelper = MediaSummaryNotificationHelper(applicationContext)
        notificationHelper.show(
            title = moodlePages.currentMoodleSummaryTitle(),
            message = "動画音声を準備中です。要約開始後は通知で進行状況を表示します。",
            tag = notifyTag,
            ongoing = true
        )

        val dialog = Dialog(this)
        val theme = currentBrowserChromeTheme()
        val handler = Handler(Looper.getMainLooper())
        // Set by the dismiss listener and checked before every detection attempt and before the
        // success step touches the dialog.
        var closed = false
        var saveStarted = false

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp(), 20.dp(), 22.dp(), 18.dp())
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.surface))
                val radius = if (theme.isDesk) 0f else 28.dp().toFloat()
                // Non-desk themes round only the first four radii, the top-left and top-right
                // corners, because the sheet sits against the bottom edge.
                cornerRadii = if (theme.isDesk) floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f) else floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), Color.parseColor(theme.border))
            }
            // Sets absolute padding each time, so repeated inset passes never stack; for example,
            // a 48px navigation bar gives a bottom padding of 18dp plus 48px.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                v.setPadding(22.dp(), 20.dp(), 22.dp(), 18.dp() + bottom)
                insets
            }
        }

        val title = TextView(this).apply {
            text = "音声保存"
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(theme.foreground))
        }
        val status = TextView(this).apply {
            text = "動画候補を確認しています..."
            textSize = 13f
            setTextColor(Color.parseColor(theme.muted))
            setPadding(0, 10.dp(), 0, 10.dp())
        }
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // Starts at 4 so the bar shows movement during detection; the download stage raises it
            // to at least 8.
            setProgress(4)
            DrawableCompat.setTint(progressDrawable, Color.parseColor(summaryAccentColor()))
        }
        val closeButton = TextView(this).apply {
            text = "閉じる"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor(theme.foreground))
            gravity = Gravity.CENTER
            minHeight = 48.dp()
            minimumHeight = 48.dp()
            setPadding(14.dp(), 11.dp(), 14.dp(), 11.dp())
            background = GradientDrawable().apply {
                setColor(Color.parseColor(theme.surface))
                cornerRadius = if (theme.isDesk) 8.dp().toFloat() else 12.dp().toFloat()
                setStroke(if (theme.isDesk) deskLinePx() else 1.dp(), Color.parseColor(theme.border))
            }
            setOnClickListener {
                dialog.dismiss()
            }
        }
        content.addView(title)
        content.addView(status)
        content.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 8.dp()))
        content.addView(closeButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = 14.dp()
        })

        dialog.setContentView(content)
        bindPelbeNixNativeTypography(content)
        // Clearing all handler callbacks cancels both pending detection retries and a pending
        // delayed success step.
        dialog.setOnDismissListener {
            closed = true
            handler.removeCallbacksAndMessages(null)
            if (!saveStarted) notificationHelper.cancel(notifyTag)
        }
        // Window layout is applied on show, once the window exists; the transparent background
        // leaves the rounded content drawable as the visible shape.
        dialog.setOnShowListener {
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setGravity(Gravity.BOTTOM)
            }
            // ダイアログの土台は下端まで広げ、中身だけ navigationBars の高さ分だけ上げる。
            ViewCompat.requestApplyInsets(content)
        }
        dialog.show()
        // Light themes get dark bar icons and dark themes light ones; dark themes also paint the
        // navigation bar in the surface colour.
        dialog.window?.let { window ->
            if (theme.isDark) {
                window.navigationBarColor = Color.parseColor(theme.surface)
            }
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = !theme.isDark
                isAppearanceLightNavigationBars = !theme.isDark
            }
        }

        // A null candidate or any non-HLS candidate ends in a failure state with zero progress and
        // a non-ongoing notification under the same tag.
        fun startSave(candidate: MoodleVideoCandidate?) {
            saveStarted = true
            if (candidate == null || candidate.type != MoodleVideoCandidateType.HLS) {
                status.text = moodlePages.buildHlsCandidateWaitMessage()
                progress.setProgress(0)
                notificationHelper.show(
                    title = "動画音声を準備できませんでした",
                    message = moodlePages.buildHlsCandidateWaitMessage(),
                    tag = notifyTag
                )
                return
            }

            // The title is stored on moodlePages before downloading; a blank or null title falls
            // back to a generic lecture-video label in the notification.
            moodlePages.lastSourceTitle = moodlePages.currentMoodleSummaryTitle(candidate)
            notificationHelper.show(
                title = moodlePages.lastSourceTitle?.ifBlank { "Moodle授業動画" } ?: "Moodle授業動画",
                message = "動画から要約用の音声を取り出しています。",
                tag = notifyTag,
                ongoing = true
            )
            status.text = "音声マニフェストを確認しています..."
            progress.setProgress(8)
            // Download progress is clamped to 8..100, so it never drops below the value set here;
            // success is judged only by whether the result text contains OK.
            downloadFullMoodleAudioCandidate(
                candidate = candidate,
                onProgress = { percent, message ->
                    progress.isIndeterminate = false
                    progress.setProgress(percent.coerceIn(8, 100))
                    status.text = message
                },
                onDone = { result ->
                    progress.isIndeterminate = false
                    progress.setProgress(if (result.contains("OK")) 100 else 0)
                    status.text = result
                    if (result.contains("OK")) {
                        progress.setProgress(100)
                        // 音声保存に成功したら、準備中の通知を消して要約シートへ戻す。
                        handler.postDelayed({
                            // After a 450ms pause showing the full bar, the worker is enqueued and
                            // the notification cancelled; a dismissal before the pause ends
                            // removes this callback, and the guard below only protects dismissing
                            // and reopening the sheet.
                            val started = enqueueMoodleSummaryWorker()
                            notificationHelper.cancel(notifyTag)
                            if (!closed && !isFinishing && !isDestroyed) {
                                dialog.dismiss()
                                showMoodleSummarySheet(
                                    if (started) {
                                        "音声を保存しました。要約はバックグラウンドで続けます。進行状況は通知に表示し、完了後は学習ノートに保存します。"
                                    } else {
                                        "音声は保存できましたが、要約を開始できませんでした。時間をおいてもう一度試すか、AI設定を確認してください。"
                                    }
                                )
                            }
                        }, 450)
                    } else {
                        // On failure the notification is replaced under the same tag without
                        // ongoing, and the dialog stays open showing the result text.
                        notificationHelper.show(
                            title = "動画音声を準備できませんでした",
                            message = result,
                            tag = notifyTag
                        )
                    }
                }
            )
        }

        // Polls for a candidate with index 0..6: each miss schedules the next attempt after
        // 1500ms, so six waits give about 9 seconds before startSave(null) reports failure.
        fun detectAndStart(index: Int) {
            if (closed || isFinishing || isDestroyed) return
            moodlePages.detectMoodleVideoCandidatesFromPage { _ ->
                if (closed || isFinishing || isDestroyed) return@detectMoodleVideoCandidatesFromPage
                // The callback's own argument is ignored; the choice comes from a fresh snapshot
                // of the collected candidates.
                val selected = moodlePages.candidates.primaryHlsCandidate(moodlePages.candidates.snapshotCandidates())
                if (selected != null) {
                    startSave(selected)
                } else if (index < 6) {
                    // Indeterminate while waiting because no percentage is known; the counter
                    // shows index + 1 out of 7 attempts.
                    progress.isIndeterminate = true
                    status.text = "音声候補を探しています。動画を再生したまま少しお待ちください… (${index + 1}/7)"
                    handler.postDelayed({ detectAndStart(index + 1) }, 1500)
                } else {
                    progress.isIndeterminate = false
                    startSave(null)
                }
            }
        }

        // The first detection runs immediately; later attempts run through the main-thread handler
        // so dismissal can cancel them.
        detectAndStart(0)
    }

    /*
     * Hosts the in-app campus browser: a WebView inside a swipe-refresh container with a progress bar
     * and a custom top navigation bar carrying Moodle quiz, summary and external-video actions. Every
     * color for the system bars, the bar, dialogs and the progress indicators comes from
     * currentBrowserChromeTheme, and refreshBrowserTheme reapplies them only when that value changes.
     * The media summary flow goes from the summary sheet, which reads job state and detected video
     * candidates, to enqueueMoodleSummaryWorker, which passes the last recorded audio files to the
     * background enqueuer. Fields such as the page error URL and the recorded audio files are shared
     * state read by several of these methods.
     */

    /**
     * Returns true when a job is already active, with a toast and nothing queued, or after
     * queuing; returns false only when no recorded audio file is still on disk.
     */
    private fun enqueueMoodleSummaryWorker(): Boolean {
        if (moodleSummaryJobs.activeJob() != null) {
            Toast.makeText(this, "動画要約はすでに処理中です", Toast.LENGTH_SHORT).show()
            return true
        }
        // Prefer the recorded chunks; fall back to the full recording when no chunk is left on disk.
        val chunkFiles = lastMoodleAudioChunkFiles.filter { it.exists() }
        val audioFiles = if (chunkFiles.isEmpty()) {
            listOfNotNull(lastMoodleAudioFullFile).filter { it.exists() }
        } else {
            chunkFiles
        }
        if (audioFiles.isEmpty()) return false
        // A missing page URL becomes an empty string, which is also what course-name inference
        // receives.
        val pageUrl = webView.url ?: ""
        val title = moodlePages.currentMoodleSummaryTitle()
        val courseName = moodlePages.inferMoodleCourseName(title, pageUrl)
        MediaSummaryV2Enqueuer.enqueue(
            applicationContext,
            MediaSummarySourceType.MOODLE_AUDIO,
            audioFiles.map { it.absolutePath },
            title,
            courseName,
            pageUrl,
            thinkingLevel = AiThinkingSettings.loadRawOrDefault(applicationContext).apiValue
        )
        Toast.makeText(this, "「" + title + "」の動画要約を開始しました", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Builds a fresh state snapshot and shows a new sheet each time; message is an optional notice
     * shown with it.
     */
    internal fun showMoodleSummarySheet(message: String? = null) {
        val candidates = moodlePages.candidates.snapshotCandidates()
        // Recent resources are fetched only when there is no current candidate, and then stand in
        // for the candidate list.
        val recentResources = if (candidates.isEmpty()) {
            moodlePages.candidates.snapshotRecentResources()
        } else {
            emptyList()
        }
        val sheetCandidates = candidates.ifEmpty { recentResources }
        // Only the first curated candidate of the Mediasite title type supplies the readable title
        // detail.
        val titleCandidate = moodlePages.candidates.curatedCandidates(sheetCandidates)
            .firstOrNull { it.type == MoodleVideoCandidateType.MEDIASITE_TITLE }
        val primaryCandidate = moodlePages.candidates.primaryProcessingCandidate(sheetCandidates)
        val activeJob = moodleSummaryJobs.activeJob()
        // latestJob falls back to the most recent job when nothing is active, so a finished
        // failure can still be reported.
        val latestJob = activeJob ?: moodleSummaryJobs.latestJob()
        val completedJob = moodleSummaryJobs.latestCompletedJob()
        val theme = currentBrowserChromeTheme()
        val sheet = MoodleMediaSummarySheet(this)
        val sheetTheme = MoodleMediaSummarySheetTheme(
            theme.foreground,
            theme.border,
            summaryAccentColor(),
            theme.surface,
            theme.accentSoft,
            theme.muted,
            theme.critical,
            theme.actionSurface,
            theme.onActionSurface,
            theme.isDark,
            theme.isDesk
        )
        // Status text and progress exist only for an active job; otherwise progress is 0.
        val statusText = if (activeJob != null) moodleSummaryJobs.statusText(activeJob) else null
        val progress = if (activeJob != null) moodleSummaryJobs.progress(activeJob) else 0
        val isQueued = activeJob?.status == MediaSummaryJobStatus.QUEUED
        // A failure is shown only when nothing is active and the latest job failed; a blank error
        // message is replaced by generic text.
        val failureMessage = if (activeJob == null && latestJob?.status == MediaSummaryJobStatus.FAILED) {
            latestJob.errorMessage.ifBlank { "原因不明のエラーです。" }
        } else {
            null
        }
        // Example: if the latest job failed while an older one completed, the failure is shown and
        // the completed-note link is hidden.
        val showCompletedNote = activeJob == null &&
            latestJob?.status != MediaSummaryJobStatus.FAILED &&
            completedJob != null
        val completedNoteId = completedJob?.noteId?.takeUnless { it.isBlank() }
        val titleDetail = titleCandidate?.let { moodlePages.readableMoodleCandidateDetail(it) }
        sheet.show(
            MoodleMediaSummarySheetState(
                message,
                sheetTheme,
                statusText,
                progress,
                isQueued,
                failureMessage,
                showCompletedNote,
                completedNoteId,
                titleDetail,
                sheetCandidates.size,
                primaryCandidate?.type
            ),
            MoodleMediaSummarySheetCallbacks(
                { startMoodleSummaryAfterNotificationPrompt() },
                {
                    // After detection the sheet is rebuilt with a message from the new total; for
                    // example, added 2 with total 5 gives "新しく2件、合計5件…", and a total of 0 gives
                    // the retry hint.
                    moodlePages.detectMoodleVideoCandidatesFromPage { added: Int ->
                        val total = moodlePages.candidates.snapshotCandidates()
                            .ifEmpty { moodlePages.candidates.snapshotRecentResources() }
                            .size
                        showMoodleSummarySheet(
                            if (total == 0) {
                                "候補が見つかりませんでした。動画を再生したまま、少し待ってからもう一度試してください。"
                            } else {
                                "新しく" + added + "件、合計" + total + "件の候補を検出しました。"
                            }
                        )
                    }
                },
                {
                    // A blank note id is passed as null to the notes screen intent.
                    val noteId = completedJob?.noteId?.takeUnless { it.isBlank() }
                    startActivity(StudyNotesActivity.createIntent(this, noteId))
                }
            )
        )
    }

    private fun createHubWebTopBar(): LinearLayout {
        val label = returnLabel ?: ""
        // The timetable label wins when returnLabel mentions 時間割 or returnToTimetableOnExit is
        // set; otherwise 設定 is checked before メニュー, so "設定メニュー" yields "設定へ戻る".
        val backLabel = if (!label.contains("時間割") && !returnToTimetableOnExit) {
            if (label.contains("設定")) {
                "設定へ戻る"
            } else if (label.contains("メニュー")) {
                "メニューへ戻る"
            } else {
                "アプリへ戻る"
            }
        } else {
            "時間割へ戻る"
        }
        val bar = BrowserNavigationBar(
            this,
            currentBrowserChromeTheme(),
            statusBarHeight(),
            backLabel,
            moodleQuizLabel(),
            moodleSummaryLabel(),
            {
                if (returnToTimetableOnExit) {
                    finish()
                } else {
                    openAppHome()
                }
            },
            { onBackPressedDispatcher.onBackPressed() },
            {
                // Reload hides the download banner; if a page error URL is recorded it loads that
                // URL through loadUrlConfigured, otherwise it clears the overlay and reloads the
                // WebView.
                webDownloads.hideDownloadBanner()
                val errorUrl = activePageErrorUrl
                if (!errorUrl.isNullOrBlank()) {
                    loadUrlConfigured(errorUrl)
                } else {
                    hidePageErrorOverlay()
                    webView.reload()
                }
            },
            ::openMoodleQuizHelper,
            ::showMoodleSummarySheet,
            ::openCurrentPageExternally
        )
        // Button references are stored so their visibility can be read and changed later;
        // refreshActionRow runs after the visibility is set so it sees the final state.
        browserNavigationBar = bar
        val quizButton = bar.quizButton
        quizButton.visibility = if (moodlePages.shouldShowMoodleQuizTool()) View.VISIBLE else View.GONE
        moodleQuizTopButton = quizButton
        val summaryButton = bar.summaryButton
        summaryButton.visibility = if (!moodlePages.shouldShowMoodleSummaryTools()) View.GONE else View.VISIBLE
        moodleSummaryTopButton = summaryButton
        externalVideoTopButton = bar.externalButton
        bar.refreshActionRow()
        return bar
    }

    private fun dp(value: Int): Int {
        // Truncates toward zero; for example, 24 at density 2.75 gives 66.
        return (value * resources.displayMetrics.density).toInt()
    }

    @JvmName("intDp")
    private fun Int.dp(): Int = dp(this)

    /** The page a download starts from, sent as its Referer. */
    private fun currentPageUrl(): String = webView.url.orEmpty()

    private fun statusBarHeight(): Int {
        // Falls back to 24dp when the window has no insets yet or reports a zero top inset.
        val insets = window.decorView.rootWindowInsets ?: return dp(24)
        val statusInsets = WindowInsetsCompat.toWindowInsetsCompat(insets)
            .getInsets(WindowInsetsCompat.Type.statusBars())
        return statusInsets.top.takeIf { it > 0 } ?: dp(24)
    }

    private fun configureSystemBars() {
        val theme = currentBrowserChromeTheme()
        window.statusBarColor = Color.parseColor(theme.background)
        window.navigationBarColor = Color.parseColor(theme.background)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Dark status and navigation bar icons are requested only for light themes, so the icons
        // contrast with the background color.
        controller.isAppearanceLightStatusBars = !theme.isDark
        controller.isAppearanceLightNavigationBars = !theme.isDark
    }

    private fun applyBrowserDialogAppearance(dialog: AlertDialog) {
        applyPelbeNixNativeDialogTypography(dialog)
        applyPelbeNixNativeDialogColors(dialog)
        val theme = currentBrowserChromeTheme()
        // Positive and neutral buttons use the accent and negative uses the foreground; safe calls
        // skip buttons the dialog does not return.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.parseColor(theme.accent))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor(theme.foreground))
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(Color.parseColor(theme.accent))
    }

    private fun refreshBrowserTheme() {
        val theme = currentBrowserChromeTheme()
        if (theme == appliedBrowserTheme) return
        appliedBrowserTheme = theme
        configureSystemBars()
        browserRoot?.setBackgroundColor(Color.parseColor(theme.background))
        webDownloads.refreshTheme()
        browserStatusSpacer?.setBackgroundColor(Color.parseColor(theme.background))
        browserNavigationBar?.applyTheme(theme)
        if (activePageErrorUi != null) {
            renderPageErrorOverlay()
        }
        // These views may not exist yet when the theme is refreshed early, so tinting waits until
        // they are initialized.
        if (::progressBar.isInitialized) {
            DrawableCompat.setTint(progressBar.progressDrawable, Color.parseColor(theme.accent))
        }
        if (::swipeRefresh.isInitialized) {
            swipeRefresh.setColorSchemeColors(Color.parseColor(theme.accent))
        }
    }

    private fun deskLinePx(): Int {
        // Scales 1.5dp and never returns less than 1px; for example, density 2.0 gives 3.
        return maxOf(1, round(resources.displayMetrics.density * 1.5f).toInt())
    }

    fun currentBrowserChromeTheme(): BrowserChromeTheme {
        // Compose color as #RRGGBB, alpha dropped.
        fun hex(color: ComposeColor): String {
            // Example: ARGB 0x80123456 is masked to 0x123456 and formatted as "#123456";
            // Locale.ROOT keeps the digits ASCII.
            return String.format(Locale.ROOT, "#%06X", color.toArgb() and 0xFFFFFF)
        }

        // The theme is reloaded on every call, so callers always get the current saved theme.
        val currentTheme = loadPelbeNixTheme(this)

        return BrowserChromeTheme(
            background = hex(currentTheme.background),
            foreground = hex(currentTheme.primary),
            border = hex(currentTheme.border),
            accent = hex(if (currentTheme.isDark) currentTheme.accent else currentTheme.primaryDeep),
            accentSoft = hex(currentTheme.surfaceTint),
            isDark = currentTheme.isDark,
            surface = hex(currentTheme.surface),
            muted = hex(currentTheme.muted),
            actionSurface = hex(currentTheme.actionSurface),
            onActionSurface = hex(currentTheme.onActionSurface),
            critical = hex(currentTheme.semantic.critical),
            isDesk = currentTheme.isDesk
        )
    }

    private fun isMikanTheme(): Boolean {
        // Defaults to "desk" when unset, so this is true only when the stored value is exactly
        // "mikan".
        return getSharedPreferences("wakayama_hub_ui", MODE_PRIVATE).getString("visual_theme", "desk") ==
            "mikan"
    }

    private fun isAiToolsAvailable(): Boolean = AiAccess.isAiUnlocked(this)

    /**
     * A lock glyph is prefixed while AI tools are locked; the button is still created with this
     * label.
     */
    private fun moodleSummaryLabel(): String = if (isAiToolsAvailable()) "要約" else "🔒 要約"

    private fun moodleQuizLabel(): String = if (isAiToolsAvailable()) "小テスト" else "🔒 小テスト"

    /*
     * Manages the portal browser screen's lifecycle and navigation. onNewIntent reads launch extras
     * into flags that later page callbacks check, such as the grade values that
     * maybeAutoSubmitGradeFlow turns into one injected form submission and the schedule flag that
     * injectCampusSessionAndScheduleSync reads. onResume and onPause start and stop a repeating
     * refresh on the main-thread handler and restore or flush session cookies, while onStart and
     * onStop pair the theme listener registration. Back presses pass through a chain of handlers, each
     * of which may consume the press before the code falls back to web history, finishing, or moving
     * the task to the background.
     */

    /**
     * Removing the refresh before posting it keeps repeated resumes from stacking runs; the first
     * run fires after refreshInterval milliseconds.
     */
    override fun onResume() {
        super.onResume()
        refreshBrowserTheme()
        CampusSessionStore.restore(this)
        keepCampusSessionAlive()
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshHandler.postDelayed(refreshRunnable, refreshInterval)
    }

    override fun onPause() {
        super.onPause()
        refreshHandler.removeCallbacks(refreshRunnable)
        // Writes in-memory cookies to persistent storage so the session outlives the process if it
        // is killed while paused.
        CookieManager.getInstance().flush()
    }

    override fun onStart() {
        super.onStart()
        themePreferences.registerOnSharedPreferenceChangeListener(themeListener)
    }

    override fun onStop() {
        // Unregisters before super, mirroring the registration in onStart.
        themePreferences.unregisterOnSharedPreferenceChangeListener(themeListener)
        super.onStop()
    }

    override fun onDestroy() {
        webDownloads.dispose()
        moodleAudioTransfer.close()
        moodlePages.close()
        // Drops any pending refresh so the runnable does not fire after the activity is destroyed.
        refreshHandler.removeCallbacks(refreshRunnable)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Every per-launch flag is reset from the new intent, so values from an earlier launch
        // never carry over; missing extras become false or null.
        syllabusFallbackAttempted = false
        hidePageErrorOverlay()
        allowRawTimetableFlow = intent.getBooleanExtra("open_raw_timetable", false)
        syncScheduleMonths = intent.getBooleanExtra("sync_schedule_months", false)
        scheduleSyncSession = System.currentTimeMillis().toString()
        allowRawGradeFlow = intent.getBooleanExtra("open_raw_grade", false)
        returnToTimetableOnExit = intent.getBooleanExtra("return_to_timetable", false)
        returnToHubOnExit = intent.getBooleanExtra("return_to_hub", false)
        returnLabel = intent.getStringExtra("return_label")
        gradeAutoSubmitEventId = intent.getStringExtra("grade_event_id")
        gradeAutoSubmitSpanType = intent.getStringExtra("grade_span_type")
        gradeAutoSubmitYear = intent.getStringExtra("grade_year")
        gradeAutoSubmitTerm = intent.getStringExtra("grade_term")
        // For example, open_raw_grade true with a blank grade_event_id leaves this false, so no
        // form is submitted.
        pendingGradeAutoSubmit = allowRawGradeFlow && !gradeAutoSubmitEventId.isNullOrBlank()
        // Blank strings become null so the Moodle controller treats them as absent.
        moodlePages.session.directUrl = intent.getStringExtra("moodle_direct_url")?.takeIf { it.isNotBlank() }
        moodlePages.session.directReturnUrl = intent.getStringExtra("moodle_direct_return_url")?.takeIf { it.isNotBlank() }
        moodlePages.session.taskHint = intent.getStringExtra("moodle_task_scroll_hint")?.takeIf { it.isNotBlank() }
        syllabusSearch.saveSyllabusSearchFromIntent(intent)
        // The URL is opened last so it runs with every flag above already set.
        intent.getStringExtra(EXTRA_OPEN_URL)?.let(::handleOpenUrl)
    }

    internal fun openMoodleQuizHelper() {
        // Uses the cleaned last-recorded source title and falls back to the cleaned WebView title
        // when that is blank.
        val sourceTitle = moodlePages.lastSourceTitle.orEmpty()
            .let(::cleanMoodleSourceTitle)
            .ifBlank { cleanMoodleSourceTitle(webView.title.orEmpty()) }
        val courseName = moodlePages.inferMoodleCourseName(sourceTitle, webView.url.orEmpty())
        startActivity(
            QuizHelperActivity.createIntent(
                context = this,
                noteId = null,
                courseName = courseName
            )
        )
    }

    private fun summaryAccentColor(): String = currentBrowserChromeTheme().accent

    /**
     * True when the app's debuggable flag is set.
     */
    internal fun isDevelopmentBuild(): Boolean =
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun setupBackHandler() {
        // The order matters: fullscreen video, the direct Moodle task return and the lecture video
        // return each get a chance to consume the press before any web history step.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (hideFullscreenVideoView()) return
                if (moodlePages.returnFromDirectMoodleTaskToCourse()) return
                if (moodlePages.returnFromLectureVideoToMoodle()) return
                // A fallback syllabus search page is left rather than navigated back from; screens
                // launched from the timetable or hub finish, and others move to the background.
                if (syllabusFallbackAttempted &&
                    CampusWebSupport.isPublicSyllabusSearchUrl(webView.url.orEmpty())
                ) {
                    if (returnToTimetableOnExit || returnToHubOnExit) {
                        finish()
                    } else {
                        moveTaskToBack(true)
                    }
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else if (returnToTimetableOnExit || returnToHubOnExit) {
                    finish()
                } else {
                    moveTaskToBack(true)
                }
            }
        })
    }

    /**
     * Both sides are resolved to absolute URLs, stripped of fragment and trailing slashes, then
     * compared ignoring case; "/x.do/#top" resolves to the portal host plus that path, then
     * normalizes to end in "/x.do", matching the same absolute URL.
     */
    private fun sameWebUrl(left: String, right: String): Boolean =
        sameWebUrlNormalized(resolveOpenUrl(left)).equals(
            sameWebUrlNormalized(resolveOpenUrl(right)),
            ignoreCase = true
        )

    private fun sameWebUrlNormalized(value: String): String {
        // trimEnd removes every trailing slash, so "a//" becomes "a".
        return value.substringBefore("#").trimEnd('/')
    }

    internal fun reopenFreshBrowser(url: String) {
        hideFullscreenVideoView()
        // Failures while clearing the old WebView are swallowed so the relaunch still happens.
        runCatching {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(false)
        }
        // Starts a new instance that carries the URL, the return targets and the saved Moodle
        // scroll position, then finishes this one; a null return label is replaced by the default.
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra(EXTRA_OPEN_URL, url)
            putExtra("return_to_hub", returnToHubOnExit)
            putExtra("return_to_timetable", returnToTimetableOnExit)
            putExtra("return_label", returnLabel ?: DEFAULT_RETURN_LABEL)
            putExtra("moodle_restore_url", url)
            putExtra("moodle_restore_scroll_y", moodlePages.session.lastScrollY)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        })
        // Zero animation ids together with the no-animation flag make the swap look instant.
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openTimetableScreen() {
        startActivity(
            TimetableActivity.createIntent(
                context = this,
                webPath = timetableFlowPath
            )
        )
    }

    private fun openGradeScreen() {
        startActivity(GradeActivity.createIntent(this))
    }

    private fun beginTimetableSyncThenOpen() {
        openTimetableScreen()
    }

    private fun openAppHome() {
        // CLEAR_TOP with SINGLE_TOP returns to an existing hub instance and clears the activities
        // above it, instead of stacking a new hub.
        val returnHub = Intent(this, HubActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(returnHub)
        finish()
    }

    /**
     * Runs at most once per intent. It needs the raw grade flow, a pending submit and a URL
     * containing the grade flow id, and it clears the pending flag before injecting.
     */
    private fun maybeAutoSubmitGradeFlow(view: WebView?, url: String?) {
        if (!allowRawGradeFlow || !pendingGradeAutoSubmit || url == null) return
        if (!url.contains("_flowId=SIW0001200-flow")) return

        // A null event id returns here without clearing the pending flag.
        val eventId = gradeAutoSubmitEventId ?: return
        val spanType = gradeAutoSubmitSpanType.orEmpty()
        val year = gradeAutoSubmitYear.orEmpty()
        val term = gradeAutoSubmitTerm.orEmpty()

        pendingGradeAutoSubmit = false
        // The script tags the form with a data attribute so a second run on the same page does
        // nothing. It then sets the event id, the optional span radio, the year and the term, and
        // submits; an empty year or term leaves that field unchanged.
        view?.evaluateJavascript(
            """
            (function() {
                var form = document.getElementById('rishuSeisekiReferListForm');
                if (!form || form.dataset.nativeAutoSubmitted === '1') return;
                form.dataset.nativeAutoSubmitted = '1';

                var eventInput = form.querySelector('input[name="_eventId"]');
                if (eventInput) eventInput.value = '${escapeJson(eventId).replace("'", "\\'")}';

                var spanType = '${escapeJson(spanType).replace("'", "\\'")}';
                if (spanType) {
                    var radio = form.querySelector('input[name="spanType"][value="' + spanType + '"]');
                    if (radio) radio.checked = true;
                }

                var yearInput = form.querySelector('input[name="nendo"]');
                if (yearInput && '${escapeJson(year).replace("'", "\\'")}'.length > 0) {
                    yearInput.value = '${escapeJson(year).replace("'", "\\'")}';
                }

                var termSelect = form.querySelector('select[name="gakkiKbnCd"]');
                if (termSelect && '${escapeJson(term).replace("'", "\\'")}'.length > 0) {
                    termSelect.value = '${escapeJson(term).replace("'", "\\'")}';
                }

                form.submit();
            })();
        """.trimIndent(),
            null
        )
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards for quotes and line breaks are
     * not doubled again; for example, input a"b becomes a\"b, and a line feed becomes the two
     * characters \n.
     */
    private fun escapeJson(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
    }

    /**
     * Absolute http or https URLs pass through unchanged; anything else is treated as a path and
     * appended to the portal host, so "/campusportal.do" becomes the full portal URL.
     */
    internal fun resolveOpenUrl(openUrl: String): String {
        return if (openUrl.startsWith("http://") || openUrl.startsWith("https://")) {
            openUrl
        } else {
            "https://kmags.wakayama-u.ac.jp" + if (openUrl.startsWith("/")) openUrl else "/$openUrl"
        }
    }

    private fun keepCampusSessionAlive() {
        // Pings the portal in the background on each resume to keep the campus session active.
        CampusSessionKeepAlive.pingAsync(this, portalUrl)
    }

    private fun updateSwipeRefreshAvailability(url: String) {
        // Can be called before the layout has set swipeRefresh, so it returns until that field
        // exists.
        if (!::swipeRefresh.isInitialized) return
        swipeRefresh.isRefreshing = false
        // Pull-to-refresh is allowed only on non-Moodle hosts and only while the page is scrolled
        // to the top.
        swipeRefresh.isEnabled = shouldEnableSwipeRefresh(url) && webView.scrollY == 0
    }

    private fun shouldEnableSwipeRefresh(url: String): Boolean {
        val host = Uri.parse(url).host.orEmpty()
        // A URL without a host gives an empty string, which leaves refresh enabled.
        return !host.contains("moodle", ignoreCase = true)
    }

    private fun injectCampusSessionAndScheduleSync(view: WebView?) {
        // On the campusportal.do page during a schedule sync, the bundled sync script with this
        // launch's token replaces the keep-alive script.
        if (syncScheduleMonths) {
            val path = view?.url?.let { Uri.parse(it).path }.orEmpty()
            if (path.endsWith("/campusportal.do")) {
                // The asset is read again on every call.
                val js = assets.open("schedule-month-sync.js").bufferedReader().use { it.readText() }
                    .replace("__PELBENIX_SYNC_SESSION__", scheduleSyncSession)
                view?.evaluateJavascript(js, null)
                return
            }
        }
        // Otherwise, if the page defines extendSession, it is called every 300000 ms (five
        // minutes); the window flag stops a second interval when the script is injected into the
        // same page again.
        view?.evaluateJavascript(
            """
            (function() {
                if (typeof extendSession === 'function' && !window.__pelbenixExtendSession) {
                    window.__pelbenixExtendSession = true;
                    setInterval(function() { try { extendSession(); } catch(e) {} }, 300000);
                }
            })();
        """.trimIndent(), null
        )
    }

    internal fun showNotification(title: String, message: String, unreadCount: Int = 0) {
        portalNotifications.showNotification(title, message, unreadCount)
    }
}
