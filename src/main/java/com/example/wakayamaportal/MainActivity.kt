/*
 * Hosts the campus portal and Moodle in one WebView and hands page work to helper controllers
 * created lazily on first use. The controllers get the page loader, a `{ webView }` provider or
 * the activity itself as callbacks, so they never hold the WebView directly. Picker and permission
 * results come back through launchers registered with the activity. Flags on the activity carry
 * state from a request to its later callback. A main-thread handler reruns a session keep-alive
 * and news poll every twenty minutes.
 */
package com.example.wakayamaportal

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.wakayamaportal.ui.theme.pelbeNixThemePreferenceKeys
import com.example.wakayamaportal.ui.theme.pelbeNixThemePreferences

class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private var progressBar: ProgressBar? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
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
        if (key != null && key !in pelbeNixThemePreferenceKeys) return@OnSharedPreferenceChangeListener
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
            ::moodleTitleForUrl,
            ::loadUrlConfigured,
            ::isMoodleSummaryRunning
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
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = pendingFilePathCallback ?: return@registerForActivityResult
            // Cleared before delivery so one picker result reaches the WebView callback only once.
            // A result with no pending callback is ignored.
            pendingFilePathCallback = null
            // A cancelled or failed pick passes null, which tells the page that no file was
            // chosen.
            val uris = if (result.resultCode == RESULT_OK) {
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            } else {
                null
            }
            Log.d("MoodleFileChooser", "resultCode=${result.resultCode}, selected=${uris?.size ?: 0}")
            callback.onReceiveValue(uris)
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

    // Keeps the campus session alive and polls the portal's news box, then reschedules itself.
    private val refreshRunnable = object : Runnable {
        override fun run() {
            keepCampusSessionAlive()
            // The script fetches the portal page inside the WebView and gets the trimmed text of
            // each link under the news box. It calls `AndroidBridge.onNewsReceived` with a JSON
            // array only when at least one item is found. No result callback is passed.
            webView.evaluateJavascript(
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

}
