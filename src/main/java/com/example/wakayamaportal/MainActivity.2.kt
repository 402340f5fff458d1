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
package com.example.wakayamaportal

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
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
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography

/**
 * A ComponentActivity, so the activity-result launcher below can be registered as a property
 * initializer.
 */
class MainActivity : ComponentActivity() {
    private val portalUrl = "https://dias.wakayama-u.ac.jp/portal"
    private val moodleUrl = "https://www.moodle.wakayama-u.ac.jp/"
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

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private var browserRoot: LinearLayout? = null
    private var browserStatusSpacer: View? = null
    private var browserNavigationBar: BrowserNavigationBar? = null
    private var appliedBrowserTheme: BrowserChromeTheme? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var pageErrorOverlay: ScrollView? = null
    private var pendingFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * When true, timetable flow URLs load directly in the WebView instead of being sent to
     * beginTimetableSyncThenOpen.
     */
    private var allowRawTimetableFlow = false
    /**
     * When true, grade flow URLs load directly instead of going to openGradeScreen.
     */
    private var allowRawGradeFlow = false
    private var returnToTimetableOnExit = false
    private var returnToHubOnExit = false
    /**
     * Text for the return control. It is passed on unchanged when the activity relaunches after a
     * renderer crash.
     */
    private var returnLabel: String? = null
    /**
     * True only when the raw grade flow is allowed and a non-blank grade_event_id extra was
     * supplied. The four gradeAutoSubmit fields below travel with it.
     */
    private var pendingGradeAutoSubmit = false
    private var gradeAutoSubmitEventId: String? = null
    private var gradeAutoSubmitSpanType: String? = null
    private var gradeAutoSubmitYear: String? = null
    private var gradeAutoSubmitTerm: String? = null
    /**
     * URL of the page whose failure the error overlay currently shows. onPageStarted compares
     * against it so that reloading the same failing URL keeps the overlay up.
     */
    private var activePageErrorUrl: String? = null
    /**
     * Non-null while the error overlay is showing. onReceivedTitle checks it so the error page's
     * title does not replace the bar text.
     */
    private var activePageErrorUi: CampusWebErrorUi? = null
    /**
     * Passed to shouldFallbackToPublicSyllabus together with each failing URL.
     */
    private var syllabusFallbackAttempted = false

    /**
     * Volatile, so a read on a thread other than the main thread sees the value set in onCreate.
     */
    @Volatile
    private var syncScheduleMonths = false
    /**
     * Bound to the main looper, so refreshRunnable always runs on the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * 30,000 ms between runs of refreshRunnable. The first run is posted at the end of onCreate.
     */
    private val refreshInterval = 30_000L // 30秒
    private val refreshRunnable = RefreshRunnable()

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
                setScheduleSyncPageTrusted(trustedSchedulePage)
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
                    return false
                }

                // Returns true only when the picker actually launched. On failure, the callback
                // has already been answered with null.
                return runCatching {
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
                }.isSuccess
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
                    // Popup navigations go through PopupWebViewClient, which only diverts
                    // external-app URLs.
                    webViewClient = PopupWebViewClient(this@MainActivity)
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
        webView.setOnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            val touchedThisLayout = v.parent == v.parent?.parent?.let { parent ->
                (parent as? FrameLayout)?.getChildAt(0)
            }
            if (touchedThisLayout) {
                swipeRefresh?.isEnabled = scrollY <= 0 && touchedThisLayout
            }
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

    companion object
}
