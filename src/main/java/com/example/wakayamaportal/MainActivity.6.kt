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
package com.example.wakayamaportal

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.media_summary_v2.MediaSummaryV2Enqueuer
import com.example.wakayamaportal.study.StudyNotesActivity
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeDialogTypography
import com.example.wakayamaportal.ui.theme.isDesk
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import com.example.wakayamaportal.ui.theme.semantic
import java.io.File
import java.util.Locale
import kotlin.math.round
import androidx.compose.ui.graphics.Color as ComposeColor

class MainActivity : ComponentActivity() {

    companion object

    /**
     * Nullable views are restyled with safe calls in refreshBrowserTheme, so a theme refresh
     * before they exist does nothing to them.
     */
    private var browserRoot: LinearLayout? = null
    private var browserStatusSpacer: View? = null
    /**
     * webView must be initialized before the summary enqueue or the reload action runs, since both
     * read it directly; progressBar and swipeRefresh are guarded with isInitialized instead.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Set in createHubWebTopBar so that a later theme refresh can restyle the same bar.
     */
    private var browserNavigationBar: BrowserNavigationBar? = null
    private var moodleQuizTopButton: TextView? = null
    private var moodleSummaryTopButton: TextView? = null
    private var externalVideoTopButton: TextView? = null
    /**
     * Chooses the back button text; null is treated as an empty string, which gives "アプリへ戻る"
     * unless returnToTimetableOnExit is set.
     */
    private var returnLabel: String? = null

    /**
     * Last theme applied, compared by equality to skip redundant restyling; while it is null the
     * first refresh always applies.
     */
    private var appliedBrowserTheme: BrowserChromeTheme? = null
    /**
     * A non-null value means the error overlay is showing, and it is re-rendered on each theme
     * change.
     */
    private var activePageErrorUi: CampusWebErrorUi? = null
    /**
     * When set, the reload action reloads this URL instead of calling webView.reload.
     */
    private var activePageErrorUrl: String? = null
    /**
     * When true, the back action finishes this activity instead of opening the app home, and the
     * back label is forced to the timetable text.
     */
    private var returnToTimetableOnExit: Boolean = false
    private var lastMoodleAudioFullFile: File? = null
    private var lastMoodleAudioChunkFiles: List<File> = emptyList()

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
    private fun showMoodleSummarySheet(message: String? = null) {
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
            ::openMoodleQuiz,
            ::openMoodleSummary,
            ::openExternalVideo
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
}
