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
package com.example.wakayamaportal

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.wakayamaportal.grade.GradeActivity
import com.example.wakayamaportal.hub.HubActivity
import com.example.wakayamaportal.study.QuizHelperActivity
import com.example.wakayamaportal.timetable.TimetableActivity

// This file holds one section of the MainActivity class: the browser's back
// handling, URL resolution, session and schedule sync, and the activity
// lifecycle callbacks. The members below belong to other sections and are
// used here:
//   private val portalNotifications: PortalNotifications
//   private val themePreferences: SharedPreferences
//   private val moodlePages: MoodlePageController
//   private val syllabusSearch: SyllabusSearchController
//   private val webDownloads: WebDownloadController
//   private val moodleAudioTransfer: MoodleAudioTransfer
//   private fun hidePageErrorOverlay()
//   internal fun handleOpenUrl(url: String, flag: Boolean = ...): Boolean
//   private fun hideFullscreenVideoView(): Boolean
//   private fun refreshBrowserTheme()
//   internal fun currentBrowserChromeTheme(): BrowserChromeTheme
class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView

    /**
     * Runs refreshRunnable on the main looper; onResume removes any pending post before adding a
     * new one, so at most one delayed run is queued from there.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private var refreshInterval: Long = 0
    private lateinit var refreshRunnable: Runnable
    private lateinit var themeListener: SharedPreferences.OnSharedPreferenceChangeListener
    private lateinit var portalUrl: String
    private lateinit var timetableFlowPath: String

    /**
     * Marked volatile so a write here is visible to reads on other threads.
     */
    @Volatile
    private var syncScheduleMonths = false
    /**
     * Set to the current time in milliseconds on each new intent and put into the schedule sync
     * script, so each sync run carries its own token.
     */
    private lateinit var scheduleSyncSession: String
    private var allowRawTimetableFlow = false
    private var allowRawGradeFlow = false
    private var returnToTimetableOnExit = false
    private var returnToHubOnExit = false
    private var returnLabel: String? = null
    private var gradeAutoSubmitEventId: String? = null
    private var gradeAutoSubmitSpanType: String? = null
    private var gradeAutoSubmitYear: String? = null
    private var gradeAutoSubmitTerm: String? = null
    /**
     * True only while a raw grade flow with a non-blank event id is still waiting for its single
     * form submission.
     */
    private var pendingGradeAutoSubmit = false
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * When this is true and the public syllabus search page is showing, a back press leaves the
     * screen instead of going back in web history.
     */
    private var syllabusFallbackAttempted = false

    private companion object {
        const val EXTRA_OPEN_URL = "open_url"
        const val DEFAULT_RETURN_LABEL = "ホームへ"
    }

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
            .cleanMoodleSourceTitle()
            .ifBlank { webView.title.orEmpty().cleanMoodleSourceTitle() }
        val courseName = moodlePages.inferMoodleCourseName(sourceTitle, webView.url.orEmpty())
        startActivity(
            QuizHelperActivity.createIntent(
                context = this,
                sourceTitle = null,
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
                flowPath = timetableFlowPath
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
            "https://kmags.wakayama-u.ac.jp$openUrl"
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
