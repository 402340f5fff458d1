/*
 * Drives a lecture recording screen: it builds the views, starts, pauses and stops a bound
 * recording service, shows its timer, microphone meter and live transcript, and hands finished
 * audio to a background summary job whose state it polls. The activity forwards its lifecycle
 * calls here, and onCreate must run first because it sets the theme and the lateinit views that
 * every other method touches. Two main-thread loops share the handler. The ticker runs every 250
 * ms while startedAtMillis is above zero, and refreshSummaryJobState re-posts the summary monitor
 * while a job is in a non-final status. Every themed color goes through bindRecorderColors, so a
 * theme change re-runs the stored bindings instead of rebuilding the views.
 */
package com.example.wakayamaportal.study

import android.Manifest
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ai.AiThinkingLevel
import com.example.wakayamaportal.ai.AiThinkingSettings
import com.example.wakayamaportal.applyPelbeNixNativeDialogColors
import com.example.wakayamaportal.hub.HubLocalStore
import com.example.wakayamaportal.hub.HubScheduleEntry
import com.example.wakayamaportal.hub.PremiumCapabilityCache
import com.example.wakayamaportal.hub.PremiumCapabilitySnapshot
import com.example.wakayamaportal.media_summary_v2.LiveTranscriptSnapshot
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.media_summary_v2.MediaSummaryV2Enqueuer
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionMode
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionPreferences
import com.example.wakayamaportal.ui.theme.PelbeNixNativeWeight
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeDialogTypography
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeFont
import com.example.wakayamaportal.ui.theme.bindPelbeNixNativeTypography
import com.example.wakayamaportal.ui.theme.pelbeNixThemePreferenceKeys
import com.example.wakayamaportal.ui.theme.pelbeNixThemePreferences

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap

import kotlin.math.round
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps the activity so it can serve as the Context for toasts, dialogs and permission checks, and
 * keeps the activity itself for the window, intent, lifecycle and result registration. Both
 * permission launchers are registered in field initializers. An instance must therefore be built
 * before the activity reaches STARTED, as the Activity Result API requires.
 */
class RecorderScreenController(val activity: LectureRecorderActivity) : ContextWrapper(activity) {
    companion object {
        const val DEFAULT_RECORDING_RETENTION_DAYS = 7
        /**
         * Intent extra read in onCreate; its value picks a dialog that opens once the screen is
         * shown.
         */
        const val EXTRA_INITIAL_PANEL = "initial_panel"
        const val MILLIS_PER_DAY = 86_400_000L
        const val PANEL_RETENTION_SETTINGS = "retention_settings"
        const val PANEL_SAVED_RECORDINGS = "saved_recordings"
        const val RECORDING_RETENTION_DAYS_KEY = "retention_days"
        const val RECORDING_RETENTION_PREFS = "wakayama_recording_retention"
        /**
         * Job statuses treated as still running; recoverInterruptedRecordingSummary only resumes
         * polling for recording jobs in one of these.
         */
        internal val ACTIVE_SUMMARY_JOB_STATUSES = setOf(
            MediaSummaryJobStatus.QUEUED,
            MediaSummaryJobStatus.PREPARING,
            MediaSummaryJobStatus.TRANSCRIBING,
            MediaSummaryJobStatus.SUMMARIZING,
            MediaSummaryJobStatus.SAVING_NOTE,
        )
        internal val CLEANUP_DELETABLE_JOB_STATUSES = setOf(
            MediaSummaryJobStatus.COMPLETED,
        )
    }

        /**
         * The block runs syncRecordingUiFromService and then cleanupExpiredRecordingFiles whenever
         * the connection invokes it. startRecording depends on this to retry a start that found no
         * service yet.
         */
        internal val capture: RecordingServiceConnection = RecordingServiceConnection(activity) {
            syncRecordingUiFromService()
            cleanupExpiredRecordingFiles()
        }
        /**
         * Built on first access and then shared by every later metadata and directory call.
         */
        internal val recordingFiles: RecordingFilesRepository by lazy {
            RecordingFilesRepository(applicationContext)
        }

        /**
         * Audio parts of the last finished recording, and recordedFile mirrors the last element.
         * While the service is recording, recordedAudioFiles asks the service instead of reading
         * this list.
         */
        internal val recordedFiles = mutableListOf<File>()
        internal val handler = Handler(Looper.getMainLooper())
        /**
         * Holds one color binding per key for each view. Binding the same key again replaces the
         * old binding instead of stacking a second one, and the keys are weak so a dropped view
         * and its bindings can be collected.
         */
        private val colorBindings = WeakHashMap<View, MutableMap<String, () -> Unit>>()
        private val themePreferences by lazy { pelbeNixThemePreferences(this) }
        /**
         * A null key passes the filter, so a cleared preference file also triggers a refresh. The
         * work is posted to the main thread and skipped below STARTED; onStart calls refreshTheme
         * anyway.
         */
        private val themeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key !in pelbeNixThemePreferenceKeys) return@OnSharedPreferenceChangeListener
            handler.post {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) refreshTheme()
            }
        }
        internal lateinit var recorderScroll: ScrollView
        /**
         * Current palette. It is set in onCreate before any view is built, and refreshTheme
         * replaces it only when the newly computed palette differs.
         */
        internal lateinit var theme: RecorderTheme
        internal lateinit var courseInput: EditText
        internal lateinit var titleInput: EditText
        internal lateinit var memoInput: EditText
        internal lateinit var memoList: LinearLayout
        /**
         * Tag buttons keyed by tag text, in insertion order. renderRecordingMemos marks a button
         * selected when its exact text is in recordingMemos.
         */
        internal val memoTagButtons = linkedMapOf<String, Button>()
        internal lateinit var memoAddButton: Button
        internal lateinit var summarizeButton: Button
        internal lateinit var liveTranscriptionCheck: CheckBox
        internal lateinit var aiAccessHint: TextView
        internal lateinit var startButton: Button
        internal lateinit var pauseButton: Button
        internal lateinit var stopButton: Button
        internal lateinit var deleteButton: Button
        internal lateinit var cancelSummaryButton: Button
        internal lateinit var openCompletedNoteButton: Button
        internal lateinit var savedRecordingsButton: Button
        internal lateinit var recordingControls: LinearLayout
        internal lateinit var timerText: TextView
        internal lateinit var micLevel: RecorderMicLevelView
        internal lateinit var micStatusRow: View
        internal lateinit var qualityText: TextView
        internal lateinit var statusText: TextView
        internal lateinit var progress: ProgressBar
        internal lateinit var memoDisclosure: Button
        internal lateinit var memoDetails: LinearLayout
        internal lateinit var afterRecordingActions: LinearLayout

        /**
         * Records whether the last updateButtons call showed the recording controls, so
         * updateButtons expands the memo panel only on the change from idle to recording.
         */
        internal var recordingUiActive = false
        internal var recoveryBusy = false
        /**
         * Set when a start had to wait for a permission prompt or for the service to bind. It is
         * saved in the instance state, so a recreated screen still starts once the service
         * connects and syncs.
         */
        internal var pendingRecordingStart = false
        /**
         * Wall-clock start of the current recording in ms, or 0 when none is running; the ticker
         * keeps posting itself only while this is above zero.
         */
        internal var startedAtMillis = 0L
        /**
         * Counts ticker runs since the last start; every eighth run asks the service for finished
         * batch transcripts.
         */
        private var batchPollTick = 0
        /**
         * Smoothed meter value in 0..100, carried from tick to tick by smoothMicLevel.
         */
        internal var displayedMicLevel = 0
        internal var liveTranscriptCard: LinearLayout? = null
        internal var liveTranscriptList: LinearLayout? = null
        internal var liveTranscriptEmpty: TextView? = null
        internal var liveTranscriptMeta: TextView? = null
        internal var liveSummaryReadyHint: TextView? = null
        internal var liveTranscriptCopyButton: Button? = null
        internal var liveTranscriptScroll: ScrollView? = null
        internal var liveStandaloneInterimBlock: LinearLayout? = null
        internal var liveStandaloneInterimStamp: TextView? = null
        internal var liveStandaloneInterimText: TextView? = null
        internal var liveJumpToLatestButton: Button? = null
        internal lateinit var retentionText: TextView
        internal var recordedFile: File? = null
        /**
         * Id of the summary job being watched. A non-null id keeps refreshSummaryJobState polling,
         * and it survives recreation through the instance state.
         */
        internal var activeSummaryJobId: String? = null
        internal var completedSummaryNoteId: String? = null
        /**
         * Both this flag and completedSummaryNoteId describe the last finished summary, and
         * clearCompletedSummaryNote always resets them together. The flag can be true while the id
         * is null; the notes screen then opens with no id.
         */
        internal var completedSummaryAvailable = false
        internal var summaryInProgress = false
        /**
         * Starts from the cache. onCreate reads the cache again, and
         * refreshPremiumCapabilitiesAsync replaces the value with a freshly loaded snapshot.
         */
        internal var premiumCapability: PremiumCapabilitySnapshot = PremiumCapabilityCache.current()
        internal var selectedTranscriptionMode = RecordingTranscriptionMode.BATCH
        internal var selectedThinkingLevel = AiThinkingLevel.LOW
        internal var thinkingLevelHint: TextView? = null
        internal var transcriptionModeHint: TextView? = null
        internal val transcriptionModeButtons =
            linkedMapOf<RecordingTranscriptionMode, Button>()
        internal val thinkingLevelButtons =
            linkedMapOf<AiThinkingLevel, Button>()
        internal var latestTranscriptSnapshot = LiveTranscriptSnapshot()
        internal val renderedParagraphHolders = mutableListOf<LiveTranscriptParagraphHolder>()
        internal var selectedCourseName = ""
        internal val recordingMemos = mutableListOf<String>()
        /**
         * Polls the job store on the main thread and does nothing below STARTED. It never posts
         * itself again, so refreshSummaryJobState decides whether the chain continues, and onStart
         * restarts it.
         */
        internal val summaryMonitor: Runnable = object : Runnable {
            override fun run() {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
                refreshSummaryJobState()
            }
        }

        /**
         * A granted microphone permission moves on to the notification check; a refusal only shows
         * a toast.
         */
        internal val requestAudioPermission: ActivityResultLauncher<String> = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                ensureNotificationPermissionThenStart()
            } else {
                Toast.makeText(this@RecorderScreenController, "録音にはマイク権限が必要です", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Starts recording whatever the answer is, because the notification permission is
         * requested but not required. pendingRecordingStart guards against a result that arrives
         * when no start is waiting.
         */
        internal val requestNotificationPermission: ActivityResultLauncher<String> = activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) {
            if (pendingRecordingStart && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                startRecording()
            }
        }

        /**
         * Runs on the main thread every 250 ms during a live recording. Returning without posting
         * again is how the loop ends.
         */
        internal val ticker: Runnable = object : Runnable {
            override fun run() {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
                // Covers the case where the service stopped on its own while the UI still believed
                // it was recording. The code resets the start time, resyncs the controls and shows
                // the service's last error if it reported one.
                if (startedAtMillis > 0L) {
                    val service = recordingService
                    if (service != null && !service.isRecording()) {
                        startedAtMillis = 0L
                        syncRecordingUiFromService()
                        val serviceError = recordingService?.lastError()?.takeIf { it.isNotBlank() }
                        if (serviceError != null) {
                            statusText.text = serviceError
                        }
                        return
                    }
                }

                if (startedAtMillis > 0L) {
                    val service = recordingService
                    // Prefers the service's own count of seconds. Without a service it uses wall
                    // time since startedAtMillis: for example, 65,400 ms gives 65 s.
                    val elapsed = service?.elapsedSeconds()
                        ?: ((System.currentTimeMillis() - startedAtMillis) / 1000L).coerceAtLeast(0L)
                    timerText.text = formatRecordingDuration(elapsed)
                    updateMicLevel()
                    batchPollTick++
                    // Batch transcripts are polled every 8 ticks (about every 2 seconds).
                    if (batchPollTick % 8 == 0) {
                        recordingService?.refreshCompletedBatchTranscripts()
                    }
                    // Re-posted only on this path, so the loop stops as soon as startedAtMillis
                    // goes back to zero.
                    handler.postDelayed(this, 250L)
                }
            }
        }

        /**
         * Null until the connection is bound, so every caller has to handle a missing service.
         */
        internal val recordingService: LectureRecordingService?
            get() = capture.service

        val lifecycle: Lifecycle
            get() = activity.lifecycle

        /**
         * Lets other code check whether the retention row has been built before it touches the
         * lateinit field.
         */
        internal fun hasRetentionView(): Boolean = ::retentionText.isInitialized

        // Applies the colors now and re-applies them whenever the theme changes.
        internal fun <T : View> T.bindRecorderColors(
            key: String = "foreground",
            apply: T.(palette: RecorderTheme) -> Unit,
        ) {
            // The closure holds the view weakly. A WeakHashMap value that strongly referenced its
            // own key would keep that view alive forever.
            val reference = WeakReference(this)
            val binding = {
                reference.get()?.let { view -> apply(view, this@RecorderScreenController.theme) }
                Unit
            }
            // Storing under the key replaces any earlier binding with the same key. For example,
            // updateMicLevel rebinds the quality text on every tick without the map growing.
            colorBindings.getOrPut(this) { linkedMapOf() }[key] = binding
            // Runs once right away, so the view gets its colors immediately rather than at the
            // next theme change.
            binding()
        }

        private fun refreshTheme() {
            val updated = RecorderTheme.from(this)
            // Skips the rerun when the palette compares equal, which keeps the call from onStart
            // cheap when nothing changed.
            if (updated == theme) return
            theme = updated
            // Runs every binding of every live view with the new palette. Bindings of collected
            // views have already dropped out along with their keys.
            colorBindings.values.flatMap { it.values }.forEach { it() }
            configureSystemBars()
        }

        /**
         * Order matters here. The theme must exist before buildContent, because bindings apply
         * colors at once, and the views must exist before updateButtons and restoreRecorderDraft
         * write to them.
         */
        fun onCreate(savedInstanceState: Bundle?) {
            theme = RecorderTheme.from(this)
            premiumCapability = PremiumCapabilityCache.current()
            // Loads the saved transcription mode and thinking level against the cached plan; the
            // async refresh started in onStart can change both.
            selectedTranscriptionMode = RecordingTranscriptionPreferences.load(
                this,
                premiumCapability.realtimeTranscription,
            )
            selectedThinkingLevel = AiThinkingSettings.load(this, premiumCapability.active)
            configureSystemBars()
            val content = buildContent()
            bindPelbeNixNativeTypography(content)
            activity.setContentView(content)
            updateButtons(recording = false, hasFile = false, paused = false)
            restoreRecorderDraft(savedInstanceState)
            // Opens the memo panel when a restored draft has memo text or memos, so that content
            // is not hidden.
            if (memoInput.text.isNotBlank() || recordingMemos.isNotEmpty()) {
                setMemoExpanded(true)
            }
            bindRecordingService()
            // A job id restored from the instance state is polled directly. Otherwise the job
            // store is searched for an interrupted recording summary.
            if (activeSummaryJobId != null) {
                refreshSummaryJobState()
            } else {
                recoverInterruptedRecordingSummary()
            }
            // Posted so the dialog opens after the content view is attached.
            when (activity.intent.getStringExtra(EXTRA_INITIAL_PANEL)) {
                PANEL_SAVED_RECORDINGS -> handler.post { showSavedRecordingsDialog() }
                PANEL_RETENTION_SETTINGS -> handler.post { showRecordingRetentionDialog() }
            }
        }

        fun onStart() {
            // The listener is registered only between onStart and onStop. Theme changes made while
            // the screen was stopped are picked up by the refreshTheme call below.
            themePreferences.registerOnSharedPreferenceChangeListener(themeListener)
            refreshTheme()
            // Binds again and resyncs, because onStop detached the transcript listener and stopped
            // the ticker.
            bindRecordingService()
            syncRecordingUiFromService()

            // Removed before refreshing, because refreshSummaryJobState posts the monitor again
            // for a running job; without this, two polling chains could run at once.
            handler.removeCallbacks(summaryMonitor)
            refreshSummaryJobState()

            refreshAiAccessUi()
            refreshPremiumCapabilitiesAsync()
        }

        private fun refreshPremiumCapabilitiesAsync() {
            // Loads on the IO dispatcher and applies the result on the main thread only if the
            // screen is still started.
            activity.lifecycleScope.launch {
                val snapshot = withContext(Dispatchers.IO) {
                    loadPremiumCapabilitySnapshot()
                }
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launch
                premiumCapability = snapshot
                val recording = recordingService?.isRecording() == true
                // The mode stays as it is while a recording runs, since the mode used for that
                // recording was already passed to the service at start. The thinking level is
                // always reloaded.
                if (!recording) {
                    selectedTranscriptionMode = RecordingTranscriptionPreferences.load(
                        applicationContext,
                        snapshot.realtimeTranscription,
                    )
                }
                selectedThinkingLevel = AiThinkingSettings.load(applicationContext, snapshot.active)
                refreshTranscriptionModeUi(recording)
                refreshThinkingLevelUi()
            }
        }

        /**
         * Detaches the live transcript listener so the service stops calling into a stopped UI,
         * and cancels both loops; onStart restarts them.
         */
        fun onStop() {
            themePreferences.unregisterOnSharedPreferenceChangeListener(themeListener)
            recordingService?.setLiveTranscriptListener(null)
            handler.removeCallbacks(ticker)
            handler.removeCallbacks(summaryMonitor)
        }

        /**
         * Clears every color binding and every pending handler message (a null token matches all
         * of them), then closes the service connection.
         */
        fun onDestroy() {
            themePreferences.unregisterOnSharedPreferenceChangeListener(themeListener)
            recordingService?.setLiveTranscriptListener(null)
            colorBindings.clear()
            handler.removeCallbacksAndMessages(null)
            capture.close()
        }

        /**
         * The keys here must match the ones read in restoreRecorderDraft. The file list comes from
         * recordedAudioFiles, so only parts that exist and are non-empty are saved.
         */
        fun onSaveInstanceState(outState: Bundle) {
            outState.putString("recorder_course", courseInput.text.toString())
            outState.putString("recorder_title", titleInput.text.toString())
            outState.putString("recorder_memo_input", memoInput.text.toString())
            outState.putStringArrayList("recorder_memos", ArrayList(recordingMemos))
            outState.putStringArrayList("recorder_files", recordedAudioFiles().map { it.absolutePath }.toCollection(ArrayList()))
            outState.putString("recorder_summary_id", activeSummaryJobId)
            outState.putString("recorder_completed_note_id", completedSummaryNoteId)
            outState.putBoolean("recorder_completed_note_ready", completedSummaryAvailable)
            outState.putBoolean("recorder_permission_pending", pendingRecordingStart)
            outState.putInt("recorder_scroll", recorderScroll.scrollY)
        }

        /**
         * A null bundle means a fresh start and leaves the defaults in place. Otherwise it
         * restores the course, title, memo draft, memo list, audio parts, summary state, pending
         * start and scroll position.
         */
        internal fun restoreRecorderDraft(state: Bundle?) {
            if (state == null) return
            selectedCourseName = state.getString("recorder_course").orEmpty()
            courseInput.setText(selectedCourseName)
            titleInput.setText(state.getString("recorder_title").orEmpty())
            memoInput.setText(state.getString("recorder_memo_input").orEmpty())
            recordingMemos.clear()
            recordingMemos.addAll(state.getStringArrayList("recorder_memos").orEmpty())
            renderRecordingMemos()
            recordedFiles.clear()
            // restoreRecordingFiles receives the recording directory together with the saved paths
            // and decides which parts come back.
            val recordingDir = recordingFiles.recordingDir()
            recordedFiles += restoreRecordingFiles(
                recordingDir,
                state.getStringArrayList("recorder_files").orEmpty(),
            )
            // Mirrors the last restored part, or null when none came back.
            recordedFile = recordedFiles.lastOrNull()
            activeSummaryJobId = state.getString("recorder_summary_id")
            // A blank note id is stored as null, the same as having no id.
            completedSummaryNoteId = state.getString("recorder_completed_note_id").takeIf { !it.isNullOrBlank() }
            completedSummaryAvailable = state.getBoolean("recorder_completed_note_ready")
            pendingRecordingStart = state.getBoolean("recorder_permission_pending")
            updateButtons(recording = false, hasFile = recordedFiles.isNotEmpty(), paused = false)
            // Posted because the scroll view has no content height until layout has run, and an
            // earlier scrollTo could be clamped.
            recorderScroll.post {
                recorderScroll.scrollTo(0, state.getInt("recorder_scroll"))
            }
        }

        internal fun bindRecordingService() { capture.bind() }

        /**
         * Draws behind the system bars and gives them the theme background. Their icons are dark
         * on light themes and light on dark themes.
         */
        internal fun configureSystemBars() {
            WindowCompat.setDecorFitsSystemWindows(activity.window, false)
            activity.window.statusBarColor = theme.background
            activity.window.navigationBarColor = theme.background
            val insetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            insetsController.isAppearanceLightStatusBars = !theme.isDark
            insetsController.isAppearanceLightNavigationBars = !theme.isDark
        }

        /**
         * Start chain: microphone permission, then notification permission, then startRecording.
         * Each step either moves on or launches a prompt whose callback continues the chain.
         */
        internal fun ensureAudioPermissionThenStart() {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                ensureNotificationPermissionThenStart()
            } else {
                requestAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }

        /**
         * The notification permission exists only on API 33 (TIRAMISU) and above; below that the
         * chain goes straight to starting.
         */
        internal fun ensureNotificationPermissionThenStart() {
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Set before the prompt so the result callback knows a start is waiting.
                pendingRecordingStart = true
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startRecording()
            }
        }

        internal fun startRecording() {
            // With no bound service yet, the start is remembered and retried by
            // syncRecordingUiFromService when the connection reports back.
            val service = recordingService
            if (service == null) {
                statusText.text = "録音準備中です"
                bindRecordingService()
                pendingRecordingStart = true
                return
            }
            // Returns early so a second tap or a retried pending start cannot start twice.
            if (service.isRecording()) return
            pendingRecordingStart = false

            // Starting a foreground service can throw, for example when the platform refuses a
            // start from the background. The error message is shown and the controls stay idle.
            val startResult = runCatching {
                ContextCompat.startForegroundService(
                    this,
                    LectureRecordingService.createIntent(this),
                )
            }
            val startError = startResult.exceptionOrNull()
            if (startError != null) {
                val message = startError.message?.takeIf { it.isNotBlank() }
                    ?: "録音サービスを開始できませんでした"
                statusText.text = message
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                updateButtons(recording = false, hasFile = recordedAudioFiles().isNotEmpty(), paused = false)
                statusText.bindRecorderColors { palette ->
                    setTextColor(palette.critical)
                }
                return
            }

            // Earlier parts are dropped from this screen's list before the new recording begins.
            recordedFiles.clear()
            recordedFile = null
            displayedMicLevel = 0
            micLevel.setLevel(0)
            qualityText.text = theme.startingMicMessage()
            qualityText.bindRecorderColors { palette -> setTextColor(palette.muted) }

            // Transcription is forced to OFF when AI use is locked; otherwise the chosen mode is
            // clamped to what the plan allows.
            val effectiveMode = if (AiAccess.isAiUnlocked(this)) {
                selectedTranscriptionMode.clampForPlan(premiumCapability.realtimeTranscription)
            } else {
                RecordingTranscriptionMode.OFF
            }
            val startedNow = service.startRecording(effectiveMode, titleInput.text.toString())
            // The service can refuse to start; its last error is shown when it has one, otherwise
            // a generic message.
            if (!startedNow) {
                val message = service.lastError()?.takeIf { it.isNotBlank() }
                    ?: "録音を開始できませんでした"
                statusText.text = message
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                updateButtons(recording = false, hasFile = recordedAudioFiles().isNotEmpty(), paused = false)
                statusText.bindRecorderColors { palette ->
                    setTextColor(palette.critical)
                }
                return
            }

            // The listener is attached only after a successful start. syncRecordingUiFromService
            // attaches it again after the screen stops and starts.
            service.setLiveTranscriptListener { snapshot ->
                renderLiveTranscriptSnapshot(snapshot)
            }
            clearCompletedSummaryNote()
            batchPollTick = 0
            // A non-zero startedAtMillis keeps the ticker posting. The first snapshot is drawn
            // right away instead of waiting for the listener.
            startedAtMillis = System.currentTimeMillis()
            statusText.text = theme.recordingStatusMessage()
            updateButtons(recording = true, hasFile = false, paused = false)
            renderLiveTranscriptSnapshot(service.liveTranscriptSnapshot())
            handler.post(ticker)
        }

        /**
         * Does nothing unless the service is recording. Each branch checks the service's boolean
         * result and shows its error on failure.
         */
        internal fun togglePauseRecording() {
            val service = recordingService
            if (service == null || !service.isRecording()) return
            if (service.isPaused()) {
                if (service.resumeRecording()) {
                    statusText.text = theme.resumeStatusMessage()
                    qualityText.text = theme.startingMicMessage()
                    qualityText.bindRecorderColors { palette -> setTextColor(palette.muted) }
                    micLevel.setLevel(0)
                    updateButtons(recording = true, hasFile = false, paused = false)
                    // Removed before posting so that resuming never leaves two ticker loops
                    // running side by side.
                    handler.removeCallbacks(ticker)
                    handler.post(ticker)
                } else {
                    showRecordingServiceError("録音を再開できませんでした")
                }
            } else if (service.pauseRecording()) {
                // The ticker keeps running while paused because startedAtMillis stays set;
                // updateMicLevel then shows the paused state instead of a level.
                statusText.text = theme.pauseStatusMessage()
                displayedMicLevel = 0
                micLevel.setLevel(0)
                qualityText.text = theme.pausedMicMessage()
                qualityText.bindRecorderColors { palette -> setTextColor(palette.caution) }
                updateButtons(recording = true, hasFile = false, paused = true)
            } else {
                showRecordingServiceError("録音を一時停止できませんでした")
            }
        }

        /**
         * Shows the combined size of the saved parts, plus a part-count suffix when there is more
         * than one part. With no usable parts, it reports that nothing was saved and colors the
         * status as caution.
         */
        internal fun stopRecording() {
            stopRecordingIfNeeded()
            clearCompletedSummaryNote()
            val files = recordedAudioFiles()
            val size = formatRecordingBytes(files.sumOf { it.length() })
            statusText.text = if (files.isNotEmpty()) {
                "録音を保存しました $size${if (files.size == 1) "" else " / ${files.size}パート"}"
            } else {
                "録音は保存されませんでした"
            }
            val saved = files.isNotEmpty()
            // Metadata is written only when at least one part was saved.
            if (saved) {
                writeRecordingMetadata(files)
            }
            updateButtons(recording = false, hasFile = saved, paused = false)
            statusText.bindRecorderColors { palette ->
                setTextColor(if (saved) palette.positive else palette.caution)
            }
            // Scrolls the summarize button into view so the next step is visible.
            if (saved) revealSummaryAction()
        }

        /**
         * Takes the service's returned parts as the new list, which is empty when no service is
         * bound. It also resets the start time, the ticker and the meter.
         */
        internal fun stopRecordingIfNeeded() {
            val service = recordingService
            val files = service?.stopRecording().orEmpty()
            recordedFiles.clear()
            recordedFiles.addAll(files)
            recordedFile = files.lastOrNull()
            startedAtMillis = 0L
            handler.removeCallbacks(ticker)
            displayedMicLevel = 0
            micLevel.setLevel(0)
            qualityText.text = theme.stoppedMicMessage()
            qualityText.bindRecorderColors { palette -> setTextColor(palette.muted) }
        }

        internal fun showRecordingServiceError(fallback: String) {
            val message = recordingService?.lastError()?.takeIf { it.isNotBlank() } ?: fallback
            statusText.text = message
            statusText.bindRecorderColors { palette -> setTextColor(palette.critical) }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        /**
         * While recording, the service's list is used as is. Otherwise only parts that exist and
         * have bytes count; if none qualify, recordedFile alone is tried. An empty result means
         * there is nothing to summarize, save or delete.
         */
        internal fun recordedAudioFiles(): List<File> {
            val service = recordingService
            if (service != null && service.isRecording()) {
                return recordingService?.recordedAudioFiles().orEmpty()
            }
            return recordedFiles.filter { it.exists() && it.length() > 0L }
                .ifEmpty { listOfNotNull(recordedFile).filter { it.exists() && it.length() > 0L } }
        }

        internal fun writeRecordingMetadata(files: List<File>) {
            recordingFiles.writeRecordingMetadata(
                files,
                titleInput.text.toString(),
                courseInput.text.toString(),
            )
        }

        internal fun recoverInterruptedRecordingSummary() {
            // Among recording jobs, only those still active after reconcileWorkState count. When
            // several qualify, the one whose existing source files are largest in total wins: for
            // example, 30 MB beats 12 MB. No match ends the recovery.
            val job = MediaSummaryJobStore(applicationContext).loadJobs()
                .filter { it.sourceType == MediaSummarySourceType.RECORDING }
                .map { MediaSummaryV2Enqueuer.reconcileWorkState(applicationContext, it) }
                .filter { it.status in ACTIVE_SUMMARY_JOB_STATUSES }
                .maxByOrNull { job ->
                    job.sourcePaths.sumOf { path ->
                        val file = File(path)
                        if (file.exists()) file.length() else 0L
                    }
                }
                ?: return
            // A job whose audio is gone or empty is not resumed.
            val hasAudio = job.sourcePaths.any { path ->
                val file = File(path)
                file.exists() && file.length() > 0L
            }
            if (!hasAudio) return

            activeSummaryJobId = job.jobId
            summaryInProgress = true
            statusText.text = "前回の録音要約の状態を確認しています。"
            progress.visibility = View.VISIBLE
            updateButtons(recording = false, hasFile = recordedAudioFiles().isNotEmpty(), paused = false)
            // Waits 1.5 s before the first poll, and removes any queued monitor first so that only
            // one chain runs.
            handler.removeCallbacks(summaryMonitor)
            handler.postDelayed(summaryMonitor, 1_500L)
        }

        /**
         * Called from onStart and from the connection callback. It runs any waiting start first,
         * then attaches the transcript listener again.
         */
        internal fun syncRecordingUiFromService() {
            val service = recordingService ?: return
            if (pendingRecordingStart && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                startRecording()
            }

            service.setLiveTranscriptListener { snapshot ->
                renderLiveTranscriptSnapshot(snapshot)
            }

            if (service.isRecording()) {
                // Rebuilds the start time from the service's elapsed seconds: 90 s elapsed gives a
                // start 90,000 ms ago. That makes startedAtMillis non-zero, so the re-posted
                // ticker keeps running.
                startedAtMillis = System.currentTimeMillis() - service.elapsedSeconds() * 1_000L
                statusText.text = if (service.isPaused()) {
                    theme.pauseStatusMessage()
                } else {
                    theme.recordingStatusMessage()
                }
                updateButtons(recording = true, hasFile = false, paused = service.isPaused())
                renderLiveTranscriptSnapshot(service.liveTranscriptSnapshot())
                handler.removeCallbacks(ticker)
                handler.post(ticker)
            } else {
                // When idle, it pulls finished batch transcripts and adopts the service's parts if
                // it has any. An empty service list leaves the screen's own list unchanged.
                service.refreshCompletedBatchTranscripts()
                renderLiveTranscriptSnapshot(service.liveTranscriptSnapshot())
                val files = service.recordedAudioFiles()
                if (files.isNotEmpty()) {
                    recordedFiles.clear()
                    recordedFiles.addAll(files)
                    recordedFile = files.lastOrNull()
                    updateButtons(recording = false, hasFile = true, paused = false)
                }
            }
        }

        /**
         * Requires AI access and at least one usable part. A blank title falls back to a label
         * built from the current time in M/d H:mm form.
         */
        internal fun enqueueSummary() {
            if (!AiAccess.isAiUnlocked(this)) {
                refreshAiAccessUi()
                statusText.text = aiAccessHint.text
                Toast.makeText(this, AiAccess.lockedMessage(), Toast.LENGTH_LONG).show()
                return
            }
            val files = recordedAudioFiles()
            if (files.isEmpty()) {
                Toast.makeText(this, "要約できる録音がありません", Toast.LENGTH_SHORT).show()
                return
            }
            val title = titleInput.text.toString().trim().ifBlank {
                "講義録音 ${SimpleDateFormat("M/d H:mm", Locale.JAPAN).format(Date())}"
            }

            runCatching {
                // The sixth argument joins the part file names with a bar: parts a.m4a and b.m4a
                // give manual_recording_v2:a.m4a|b.m4a. Memos are joined one per line, and the
                // thinking level is clamped to the plan before its API value is passed.
                MediaSummaryV2Enqueuer.enqueue(
                    applicationContext,
                    MediaSummarySourceType.RECORDING,
                    files.map { it.absolutePath },
                    title,
                    courseInput.text.toString().trim(),
                    "manual_recording_v2:${files.joinToString("|") { it.name }}",
                    recordingMemos.joinToString("\n"),
                    selectedThinkingLevel.clampForPlan(premiumCapability.active).apiValue,
                )
            }.onSuccess { jobId ->
                activeSummaryJobId = jobId
                // A new job makes any earlier completed note stale.
                clearCompletedSummaryNote()
                summaryInProgress = true
                statusText.text = "録音要約を開始しました。完了したら学習ノートに保存されます。"
                progress.visibility = View.VISIBLE
                updateButtons(recording = false, hasFile = true, paused = false)
                handler.removeCallbacks(summaryMonitor)
                // The first poll comes 1.5 s after enqueueing.
                handler.postDelayed(summaryMonitor, 1_500L)
            }.onFailure {
                // On failure the files and controls stay as they were, so the user can retry.
                val message = it.message?.takeIf(String::isNotBlank) ?: "録音要約を開始できませんでした。"
                statusText.text = message
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                updateButtons(recording = false, hasFile = true, paused = false)
            }
        }

        /**
         * With no job id there is nothing to cancel, so only the message and the buttons are
         * refreshed. The dialog's positive button captures the id read here.
         */
        internal fun confirmCancelSummary() {
            val jobId = activeSummaryJobId
            if (jobId.isNullOrBlank()) {
                statusText.text = "停止できる要約処理はありません。"
                updateButtons(
                    recording = recordingService?.isRecording() == true,
                    hasFile = recordedAudioFiles().isNotEmpty(),
                    paused = false,
                )
                return
            }

            // applyDialogTheme runs after show, because AlertDialog creates its buttons and window
            // content only when shown.
            AlertDialog.Builder(this)
                .setTitle("要約を停止しますか？")
                .setMessage("進行中の文字起こし・要約を停止します。録音データは残るので、あとから再度ノート作成できます。")
                .setNegativeButton("続ける", null)
                .setPositiveButton("停止する") { _, _ -> cancelSummaryJob(jobId) }
                .show()
                .also(::applyDialogTheme)
        }

        /**
         * Resets the screen right after asking the enqueuer to cancel; the stored job is not read
         * again.
         */
        internal fun cancelSummaryJob(jobId: String) {
            MediaSummaryV2Enqueuer.cancel(
                applicationContext,
                jobId,
                "ユーザー操作で要約を停止しました。",
            )
            // Clears the watched id only if it is still this job, in case another job started
            // while the dialog was open.
            if (activeSummaryJobId == jobId) activeSummaryJobId = null
            summaryInProgress = false
            handler.removeCallbacks(summaryMonitor)
            progress.visibility = View.GONE
            statusText.text = "録音要約を停止しました。録音データは残っています。"
            updateButtons(
                recording = recordingService?.isRecording() == true,
                hasFile = recordedAudioFiles().isNotEmpty(),
                paused = false,
            )
            Toast.makeText(this, "要約を停止しました", Toast.LENGTH_SHORT).show()
        }

        /**
         * Reads the job once per call. Only non-final statuses post the monitor again, so
         * COMPLETED, FAILED, CANCELLED and a missing job all end polling.
         */
        internal fun refreshSummaryJobState() {
            val jobId = activeSummaryJobId ?: return
            val job = MediaSummaryJobStore(applicationContext).loadJob(jobId)
            // A missing job ends polling but keeps activeSummaryJobId, so the next onStart tries
            // again.
            if (job == null) {
                summaryInProgress = false
                progress.visibility = View.GONE
                statusText.text = "録音要約の状態を確認できませんでした。通知または学習ノートを確認してください。"
                updateButtonsFromService()
                return
            }

            when (job.status) {
                MediaSummaryJobStatus.COMPLETED -> {
                    activeSummaryJobId = null
                    summaryInProgress = false
                    // A blank note id is kept as null; the completed flag alone still shows the
                    // open-note button.
                    completedSummaryNoteId = job.noteId?.takeIf(String::isNotBlank)
                    completedSummaryAvailable = true
                    progress.visibility = View.GONE
                    statusText.text = "録音要約が完了しました。学習ノートに保存されています。"
                    updateButtonsFromService()
                    statusText.bindRecorderColors { palette ->
                        setTextColor(palette.positive)
                    }
                    // updateButtonsFromService has just made this button visible, so it may not
                    // have a size yet. In that case the scroll waits for the next layout.
                    if (::openCompletedNoteButton.isInitialized) {
                        openCompletedNoteButton.let { button ->
                            val revealCompletionAction = {
                                if (button.visibility == View.VISIBLE) {
                                    button.requestRectangleOnScreen(
                                        Rect(0, 0, button.width, button.height),
                                        true,
                                    )
                                }
                            }
                            if (button.isLaidOut && !button.isLayoutRequested) {
                                revealCompletionAction()
                            } else {
                                button.addOnLayoutChangeListener(
                                    object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(
                                            view: View,
                                            left: Int,
                                            top: Int,
                                            right: Int,
                                            bottom: Int,
                                            oldLeft: Int,
                                            oldTop: Int,
                                            oldRight: Int,
                                            oldBottom: Int,
                                        ) {
                                            // One-shot listener: it removes itself so later
                                            // layouts do not scroll again.
                                            view.removeOnLayoutChangeListener(this)
                                            revealCompletionAction()
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                MediaSummaryJobStatus.FAILED -> {
                    activeSummaryJobId = null
                    clearCompletedSummaryNote()
                    summaryInProgress = false
                    progress.visibility = View.GONE
                    statusText.text = job.errorMessage?.takeIf(String::isNotBlank)
                        ?: "録音要約に失敗しました。通信状態を確認してもう一度試してください。"
                    updateButtonsFromService()
                    statusText.bindRecorderColors { palette ->
                        setTextColor(palette.critical)
                    }
                }
                MediaSummaryJobStatus.CANCELLED -> {
                    activeSummaryJobId = null
                    clearCompletedSummaryNote()
                    summaryInProgress = false
                    progress.visibility = View.GONE
                    statusText.text = job.errorMessage?.takeIf(String::isNotBlank)
                        ?: "録音要約は停止されました。"
                    updateButtonsFromService()
                    statusText.bindRecorderColors { palette ->
                        setTextColor(palette.caution)
                    }
                }
                else -> {
                    // The terminal statuses cannot reach this branch, but they are listed to keep
                    // the when exhaustive.
                    statusText.text = when (job.status) {
                        MediaSummaryJobStatus.QUEUED -> "録音要約を待機しています。"
                        MediaSummaryJobStatus.PREPARING -> "録音データを準備しています。"
                        MediaSummaryJobStatus.TRANSCRIBING -> "録音を文字起こししています。"
                        MediaSummaryJobStatus.SUMMARIZING -> "録音内容を要約しています。"
                        MediaSummaryJobStatus.SAVING_NOTE -> "学習ノートに保存しています。"
                        MediaSummaryJobStatus.COMPLETED,
                        MediaSummaryJobStatus.FAILED,
                        MediaSummaryJobStatus.CANCELLED,
                        -> "録音要約を処理しています。"
                    }
                    progress.visibility = View.VISIBLE
                    updateButtonsFromService()
                    // Polls again every 2.5 s while the job is still running.
                    handler.postDelayed(summaryMonitor, 2_500L)
                }
            }
        }

        /**
         * Called whenever a new recording, a new job, a failure or a deletion makes the previous
         * note stale.
         */
        internal fun clearCompletedSummaryNote() {
            completedSummaryNoteId = null
            completedSummaryAvailable = false
        }

        /**
         * Opens the notes screen, passing null when no note id was recorded.
         */
        internal fun openCompletedSummaryNote() {
            activity.startActivity(
                StudyNotesActivity.createIntent(
                    activity,
                    completedSummaryNoteId?.takeIf(String::isNotBlank),
                ),
            )
        }

        /**
         * Passes the current usable parts to confirmDeleteSavedRecording. Its block resets the
         * timer text and the progress bar, and clears the live transcript in both the service and
         * the view.
         */
        internal fun deleteRecording() {
            confirmDeleteSavedRecording(
                recordedAudioFiles(),
            ) {
                clearCompletedSummaryNote()
                timerText.text = "00:00"
                progress.visibility = View.GONE
                recordingService?.clearLiveTranscript()
                renderLiveTranscriptSnapshot(LiveTranscriptSnapshot())
            }
        }

        /**
         * Course names from the local store are trimmed, stripped of blanks and duplicates, and
         * sorted ignoring case. When there are none, the course field becomes editable instead.
         */
        internal fun showCoursePicker() {
            val courses = HubLocalStore(applicationContext)
                .loadCourses()
                .map { course -> course.title.trim() }
                .filter(String::isNotBlank)
                .distinct()
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
            if (courses.isEmpty()) {
                courseInput.apply {
                    setFocusableInTouchMode(true)
                    isCursorVisible = true
                    requestFocus()
                }
                Toast.makeText(this, "履修科目がまだ読み込まれていません", Toast.LENGTH_SHORT).show()
                return
            }
            // One extra entry after the courses stands for manual input; its index equals
            // courses.size.
            val items = (courses + "手入力する").toTypedArray()
            // This is -1 when the current name is not in the list, so nothing is preselected.
            val selected = courses.indexOf(selectedCourseName)
            val dialog = AlertDialog.Builder(this)
                .setTitle("科目を選択")
                .setSingleChoiceItems(items, selected) { dialog, index ->
                    if (index == courses.size) {
                        courseInput.apply {
                            setFocusableInTouchMode(true)
                            isCursorVisible = true
                            requestFocus()
                        }
                    } else {
                        // Picking a course makes the field non-focusable, so it holds the chosen
                        // name rather than free text.
                        selectedCourseName = courses[index]
                        courseInput.setText(selectedCourseName)
                        courseInput.isFocusable = false
                        courseInput.isCursorVisible = false
                    }
                    dialog.dismiss()
                }
                .show()
            applyDialogTheme(dialog)
        }

        /**
         * Returns today's schedule entries that have a title, keeping only the first entry for
         * each title.
         */
        internal fun todayCourseSuggestions(): List<HubScheduleEntry> =
            HubLocalStore(applicationContext)
                .loadTodaySchedule()
                .filter { it.title.isNotBlank() }
                .distinctBy { it.title }

        internal fun applyCourseSuggestion(entry: HubScheduleEntry) {
            val title = entry.title.trim()
            if (title.isBlank()) return
            selectedCourseName = title
            courseInput.setText(title)
            courseInput.isFocusable = false
            courseInput.isCursorVisible = false
            val message = "科目名に「$title」を入力しました"
            // While recording, a toast is used so that statusText keeps showing the recording
            // status.
            if (recordingService?.isRecording() == true) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } else {
                statusText.text = message
            }
        }

        /**
         * Prefixes the period when one is known: period 2 gives "2限 " followed by the title.
         */
        internal fun HubScheduleEntry.displayLabel(): String {
            val periodLabel = period?.let { "${it}限 " }.orEmpty()
            return periodLabel + title
        }

        /**
         * Only trimmed, non-blank text is added; duplicates are allowed.
         */
        internal fun addRecordingMemo(text: String) {
            val cleaned = text.trim()
            if (cleaned.isBlank()) return
            recordingMemos.add(cleaned)
            renderRecordingMemos()
        }

        internal fun toggleRecordingTag(tag: String) {
            val cleaned = tag.trim()
            if (cleaned.isBlank()) return

            // Removing drops every copy of the tag; a tag added twice by hand disappears in a
            // single toggle.
            val shouldRemove = cleaned in recordingMemos
            val message = if (shouldRemove) {
                recordingMemos.removeAll { it == cleaned }
                "メモから「$cleaned」を外しました"
            } else {
                recordingMemos.add(cleaned)
                "メモに「$cleaned」を追加しました"
            }
            if (recordingService?.isRecording() == true) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            } else {
                statusText.text = message
            }
            renderRecordingMemos()
        }

        /**
         * Restyles each tag button by membership, then lists only the last three memos: with five
         * memos, the third to fifth are shown.
         */
        internal fun renderRecordingMemos() {
            memoTagButtons.forEach { (tag, button) ->
                val selected = tag in recordingMemos
                button.isSelected = selected
                if (selected) button.applyCompactPrimaryStyle() else button.applySmallChipStyle()
            }
            memoList.removeAllViews()
            recordingMemos.takeLast(3).forEach { memo ->
                memoList.addView(
                    TextView(this).apply {
                        applyPelbeNixNativeFont()
                        text = "・$memo"
                        textSize = 12f
                        bindRecorderColors { palette -> setTextColor(palette.muted) }
                        setPadding(dp(2), dp(2), dp(2), dp(2))
                    },
                    matchWrap(),
                )
            }
        }

        /**
         * Called from the ticker. It moves the meter toward the service amplitude gradually; while
         * paused it shows zero and the paused message.
         */
        internal fun updateMicLevel() {
            val service = recordingService
            if (service?.isPaused() == true) {
                displayedMicLevel = 0
                micLevel.setLevel(0)
                qualityText.text = theme.pausedMicMessage()
                qualityText.bindRecorderColors { palette -> setTextColor(palette.caution) }
                return
            }
            val targetLevel = displayMicLevel(recordingService?.currentAmplitude() ?: 0)
            displayedMicLevel = smoothMicLevel(displayedMicLevel, targetLevel)
            micLevel.setLevel(displayedMicLevel)
            qualityText.text = theme.micMessage(displayedMicLevel)
            qualityText.bindRecorderColors { palette ->
                setTextColor(palette.micLevelColor(displayedMicLevel))
            }
        }

        // Maps a raw 16-bit amplitude onto a 0..100 meter value, ignoring background noise.
        internal fun displayMicLevel(amplitude: Int): Int {
            // Amplitudes up to 40 read as silence. The square root lifts quiet speech: 8192 gives
            // 0.25, whose root is 0.5, times 112 is 56. Anything from about 26120 upward reaches
            // the cap of 100.
            if (amplitude <= 40) return 0
            val normalized = (amplitude / 32767.0).coerceIn(0.0, 1.0)
            return (sqrt(normalized) * 112.0).toInt().coerceIn(0, 100)
        }

        // Rises quickly and falls slowly so the meter does not flicker.
        internal fun smoothMicLevel(current: Int, target: Int): Int {
            // Rising closes 58% of the gap and falling closes 24%, truncated to an Int. From 0
            // toward 56 the meter shows 32, then 45; from 45 toward 0 it shows 34.
            val blend = if (target > current) 0.58 else 0.24
            return (current + (target - current) * blend).toInt().coerceIn(0, 100)
        }

        /** The summary poll leaves the recording controls as the service has them: a new recording may run. */
        private fun updateButtonsFromService() = updateButtons(
            recording = recordingService?.isRecording() == true,
            hasFile = recordedAudioFiles().isNotEmpty(),
            paused = recordingService?.isPaused() == true,
        )

        /**
         * Single place that sets control visibility and enablement, from these three flags plus
         * summaryInProgress and completedSummaryAvailable. It also refreshes the AI access,
         * transcription mode and thinking level controls.
         */
        internal fun updateButtons(recording: Boolean, hasFile: Boolean, paused: Boolean = false) {
            refreshAiAccessUi()
            micStatusRow.visibility = if (recording) View.VISIBLE else View.GONE
            // Expands the memo panel only on the change into recording, so a panel the user closed
            // during a recording stays closed.
            if (recording && !recordingUiActive) {
                setMemoExpanded(true)
            }
            recordingUiActive = recording
            if (recording) {
                statusText.bindRecorderColors { palette ->
                    setTextColor(if (paused) palette.caution else palette.critical)
                }
            }
            if (::recordingControls.isInitialized) {
                recordingControls.visibility = if (recording) View.VISIBLE else View.GONE
            }
            liveTranscriptionCheck.isEnabled = !recording
            refreshTranscriptionModeUi(recording)
            refreshThinkingLevelUi()
            startButton.isEnabled = !recording
            startButton.visibility = if (recording) View.GONE else View.VISIBLE
            // Idle with no file and no running summary counts as a first recording and gets the
            // large record button; any other case gets the smaller new-recording button.
            val firstRecording = !hasFile && !summaryInProgress
            startButton.text = if (firstRecording) "録音を開始" else "新しく録音"
            startButton.applyRecordStartStyle(firstRecording)
            pauseButton.isEnabled = recording
            pauseButton.text = if (paused) "録音を再開" else "一時停止"
            pauseButton.applyPauseRecordingStyle(paused)
            // Uses the symbols key, so each call replaces the previous play or pause icon binding.
            pauseButton.bindRecorderColors("symbols") { palette ->
                setCompoundDrawablesRelative(
                    symbol(
                        if (paused) RecorderSymbol.PLAY else RecorderSymbol.PAUSE,
                        if (paused) palette.caution else palette.primary,
                    ),
                    null,
                    null,
                    null,
                )
            }
            stopButton.isEnabled = recording
            // The open-note button appears only when the recorder is idle, no job is running and a
            // summary has completed.
            val noteReady = !recording && !summaryInProgress && completedSummaryAvailable
            if (::openCompletedNoteButton.isInitialized) {
                openCompletedNoteButton.isEnabled = noteReady
                openCompletedNoteButton.visibility = if (noteReady) View.VISIBLE else View.GONE
            }
            // Summarize and delete need an idle recorder, at least one file and no running job.
            // For example, after a stop with files and no job, both are enabled and the
            // after-recording row is shown.
            summarizeButton.isEnabled = !recording && hasFile && !summaryInProgress
            // After a completed summary the button switches to the secondary style, matching the
            // redo label set in refreshAiAccessUi.
            if (completedSummaryAvailable) {
                summarizeButton.applyButtonStyle(false)
            } else {
                summarizeButton.applyButtonStyle(true, { it.info }, { it.onSemantic })
            }
            deleteButton.isEnabled = !recording && hasFile && !summaryInProgress
            afterRecordingActions.visibility =
                if (!recording && hasFile && !summaryInProgress) View.VISIBLE else View.GONE
            savedRecordingsButton.isEnabled = !recording
            cancelSummaryButton.isEnabled = summaryInProgress
            cancelSummaryButton.visibility = if (summaryInProgress) View.VISIBLE else View.GONE
            // Disabled buttons are drawn at 48% opacity; the open-note button is included only
            // once it has been built.
            buildList {
                add(startButton)
                add(pauseButton)
                add(stopButton)
                add(summarizeButton)
                add(deleteButton)
                add(cancelSummaryButton)
                add(savedRecordingsButton)
                if (::openCompletedNoteButton.isInitialized) {
                    add(openCompletedNoteButton)
                }
            }.forEach { button ->
                button.alpha = if (button.isEnabled) 1f else 0.48f
            }
        }

        /**
         * The label reads locked, redo or summarize, in that priority. The lock icon is shown only
         * while AI use is locked.
         */
        internal fun refreshAiAccessUi() {
            val aiUnlocked = AiAccess.isAiUnlocked(this)
            summarizeButton.text = when {
                !aiUnlocked -> "承認後に要約"
                completedSummaryAvailable -> "要約を作り直す"
                else -> "要約する"
            }
            // Bound under the symbols key, so a theme change redraws the lock in the new color, or
            // leaves no icon at all once unlocked.
            summarizeButton.bindRecorderColors("symbols") { palette ->
                setCompoundDrawablesRelative(
                    if (aiUnlocked) null else symbol(RecorderSymbol.LOCK, palette.onSemantic),
                    null,
                    null,
                    null,
                )
            }
            summarizeButton.compoundDrawablePadding = dp(8)
            aiAccessHint.visibility = if (!aiUnlocked) View.VISIBLE else View.GONE
            refreshTranscriptionModeUi(recordingService?.isRecording() == true)
        }

        /**
         * Icons default to 22 dp in the primary color; desk themes also pass the symbol's grid.
         */
        internal fun symbol(kind: RecorderSymbol, color: Int = theme.primary, sizeDp: Int = 22): RecorderSymbolDrawable =
            RecorderSymbolDrawable(kind, color, dp(sizeDp), if (theme.isDesk) kind.deskGrid() else null)

        /**
         * Reads the memo panel's visibility; writing it also updates the disclosure icon and its
         * description.
         */
        internal var memoExpanded: Boolean
            get() = memoDetails.visibility == View.VISIBLE
            /**
             * The JVM name keeps this setter from clashing with the setMemoExpanded function,
             * which would otherwise compile to the same signature.
             */
            @JvmName("applyMemoExpanded")
            set(value) = setMemoExpanded(value)

        /**
         * Rebinds the disclosure icon under the symbols key, so a theme change draws the icon that
         * matches the current state.
         */
        internal fun setMemoExpanded(expanded: Boolean) {
            memoDetails.visibility = if (expanded) View.VISIBLE else View.GONE
            memoDisclosure.bindRecorderColors("symbols") { palette ->
                setCompoundDrawablesRelative(
                    null,
                    null,
                    symbol(if (expanded) RecorderSymbol.COLLAPSE else RecorderSymbol.EXPAND, palette.muted),
                    null,
                )
            }
            memoDisclosure.contentDescription =
                "録音中メモ、" + if (expanded) "入力欄を閉じる" else "入力欄を開く"
        }

        /**
         * If the button is already laid out, it scrolls there only when the after-recording row is
         * visible. Otherwise it waits for one layout pass, because the button's size is zero until
         * then.
         */
        internal fun revealSummaryAction() {
            val button = summarizeButton
            if (button.isLaidOut && !button.isLayoutRequested) {
                if (afterRecordingActions.visibility == View.VISIBLE) {
                    summarizeButton.requestRectangleOnScreen(
                        Rect(0, 0, summarizeButton.width, summarizeButton.height),
                        true,
                    )
                }
                return
            }
            button.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        view.removeOnLayoutChangeListener(this)
                        if (afterRecordingActions.visibility == View.VISIBLE) {
                            summarizeButton.requestRectangleOnScreen(
                                Rect(0, 0, summarizeButton.width, summarizeButton.height),
                                true,
                            )
                        }
                    }
                },
            )
        }

        /**
         * Desk themes use the surface color, 8 dp corners and the thicker desk line; other themes
         * use the input surface and 14 dp corners.
         */
        internal fun EditText.applyInputStyle() {
            applyPelbeNixNativeFont()
            textSize = 15f
            bindRecorderColors { palette ->
                setTextColor(palette.primary)
                setHintTextColor(palette.muted)
                background = rounded(
                    if (palette.isDesk) palette.surface else palette.inputSurface,
                    if (palette.isDesk) 8 else 14,
                    palette.border,
                    if (palette.isDesk) deskLinePx() else dp(1),
                )
            }
            setPadding(dp(14), 0, dp(14), 0)
            minHeight = dp(50)
        }

        /**
         * Each style sets the full look once, then binds its colors under the button key. The most
         * recent style applied to a button is therefore the one kept on a theme change, and
         * renderRecordingMemos depends on this to switch tags between the chip and primary looks.
         */
        internal fun Button.applySmallChipStyle() {
            applyRecorderButtonStyle(theme.primary, theme.inputSurface, theme.border, buttonRadiusDp(theme), 12f, 8)
            bindRecorderColors("button") { palette ->
                applyRecorderButtonColors(
                    palette.primary,
                    if (palette.isDesk) palette.surface else palette.inputSurface,
                    palette.border,
                    buttonRadiusDp(palette),
                    if (palette.isDesk) deskLinePx() else dp(1),
                )
            }
        }

        internal fun Button.applyCompactDangerStyle() {
            applyRecorderButtonStyle(theme.critical, theme.surface, theme.border, buttonRadiusDp(theme), 12f, 8)
            bindRecorderColors("button") { palette ->
                applyRecorderButtonColors(
                    palette.critical,
                    palette.surface,
                    palette.border,
                    buttonRadiusDp(palette),
                    if (palette.isDesk) deskLinePx() else dp(1),
                )
            }
        }

        internal fun Button.applyCompactPrimaryStyle() {
            applyRecorderButtonStyle(theme.onAction, theme.action, theme.action, buttonRadiusDp(theme), 12f, 8)
            bindRecorderColors("button") { palette ->
                applyRecorderButtonColors(
                    palette.onAction,
                    palette.action,
                    palette.action,
                    buttonRadiusDp(palette),
                    if (palette.isDesk) deskLinePx() else dp(1),
                )
            }
        }

        /**
         * A fill and stroke of 0 are fully transparent, so only the colored text and the press
         * ripple show.
         */
        internal fun Button.applyTextActionStyle(danger: Boolean = false) {
            applyRecorderButtonStyle(
                if (danger) theme.critical else theme.primary,
                0,
                0,
                buttonRadiusDp(theme),
                14f,
                8,
            )
            bindRecorderColors("button") { palette ->
                applyRecorderButtonColors(
                    if (danger) palette.critical else palette.primary,
                    0,
                    0,
                    buttonRadiusDp(palette),
                )
            }
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

        /**
         * A text row with a disclosure symbol at its end and a minimum height of 56 dp.
         */
        internal fun Button.applyNavigationRowStyle(disclosure: RecorderSymbol = RecorderSymbol.NEXT) {
            applyTextActionStyle()
            textSize = 15f
            applyPelbeNixNativeFont()
            setPadding(dp(8), dp(12), dp(4), dp(12))
            compoundDrawablePadding = dp(12)
            bindRecorderColors("symbols") { palette ->
                setCompoundDrawablesRelative(null, null, symbol(disclosure, palette.muted), null)
            }
            minHeight = dp(56)
            minimumHeight = dp(56)
        }

        /**
         * Prominent shows an 80 dp record symbol above the text; otherwise a 22 dp symbol sits at
         * the start. The binding draws the same choice again on a theme change.
         */
        internal fun Button.applyRecordStartStyle(prominent: Boolean) {
            applyTextActionStyle()
            gravity = Gravity.CENTER
            textSize = 15f
            if (prominent) {
                setCompoundDrawablesRelative(null, symbol(RecorderSymbol.RECORD, theme.critical, 80), null, null)
                compoundDrawablePadding = dp(10)
                setPadding(dp(12), dp(12), dp(12), dp(12))
            } else {
                setCompoundDrawablesRelative(symbol(RecorderSymbol.RECORD, theme.critical), null, null, null)
                compoundDrawablePadding = dp(10)
            }
            bindRecorderColors("symbols") { palette ->
                setCompoundDrawablesRelative(
                    if (prominent) null else symbol(RecorderSymbol.RECORD, palette.critical),
                    if (prominent) symbol(RecorderSymbol.RECORD, palette.critical, 80) else null,
                    null,
                    null,
                )
            }
        }

        /**
         * Paused uses the caution colors. On non-desk themes the stroke matches the soft fill, so
         * no separate border shows.
         */
        internal fun Button.applyPauseRecordingStyle(paused: Boolean) {
            applyRecorderButtonStyle(
                if (paused) theme.caution else theme.primary,
                if (paused) theme.cautionSoft else theme.surface,
                if (paused && !theme.isDesk) theme.cautionSoft else theme.border,
                buttonRadiusDp(theme),
                15f,
                12,
            )
            bindRecorderColors("button") { palette ->
                applyRecorderButtonColors(
                    if (paused) palette.caution else palette.primary,
                    if (paused) palette.cautionSoft else palette.surface,
                    if (paused && !palette.isDesk) palette.cautionSoft else palette.border,
                    buttonRadiusDp(palette),
                    if (palette.isDesk) deskLinePx() else dp(1),
                )
            }
        }

        /**
         * Primary fills the button with the given action color and uses the given text color;
         * secondary uses the surface fill, the primary text color and the border.
         */
        internal fun Button.applyButtonStyle(
            primary: Boolean,
            actionColor: (RecorderTheme) -> Int = { it.action },
            actionTextColor: (RecorderTheme) -> Int = { it.onAction },
        ) {
            applyRecorderButtonStyle(
                if (primary) actionTextColor(theme) else theme.primary,
                if (primary) actionColor(theme) else theme.surface,
                if (primary) actionColor(theme) else theme.border,
                buttonRadiusDp(theme),
                15f,
                12,
            )
            bindRecorderColors("button") { palette ->
                val action = actionColor(palette)
                applyRecorderButtonColors(
                    if (primary) actionTextColor(palette) else palette.primary,
                    if (primary) action else palette.surface,
                    if (!primary || palette.isDesk) palette.border else action,
                    buttonRadiusDp(palette),
                    if (palette.isDesk) deskLinePx() else dp(1),
                )
            }
        }

        /**
         * Shared base style. It removes caps, elevation and the press animator so the flat
         * drawable background is the only visual, allows the text to wrap and sets a 48 dp minimum
         * height.
         */
        private fun Button.applyRecorderButtonStyle(
            textColor: Int,
            fillColor: Int,
            strokeColor: Int,
            radiusDp: Int,
            textSp: Float,
            horizontalPaddingDp: Int,
        ) {
            setAllCaps(false)
            elevation = 0f
            stateListAnimator = null
            setIncludeFontPadding(false)
            textSize = textSp
            applyPelbeNixNativeFont(PelbeNixNativeWeight.MEDIUM)
            applyRecorderButtonColors(
                textColor,
                fillColor,
                strokeColor,
                radiusDp,
                if (theme.isDesk) deskLinePx() else dp(1),
            )
            setSingleLine(false)
            ellipsize = null
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(horizontalPaddingDp), dp(8), dp(horizontalPaddingDp), dp(8))
        }

        internal fun Button.applyRecorderButtonColors(
            textColor: Int,
            fillColor: Int,
            strokeColor: Int,
            radiusDp: Int,
            strokePx: Int = dp(1),
        ) {
            setTextColor(textColor)
            // The tint list is cleared so it does not recolor the drawable set below.
            backgroundTintList = null
            // The ripple uses the text color at alpha 46 of 255, about 18%. The white rounded mask
            // keeps the ripple inside the button shape.
            background = RippleDrawable(
                ColorStateList.valueOf(
                    Color.argb(46, Color.red(textColor), Color.green(textColor), Color.blue(textColor)),
                ),
                rounded(fillColor, radiusDp, strokeColor, strokePx),
                rounded(Color.WHITE, radiusDp, Color.WHITE, strokePx),
            )
        }

        internal fun buttonRadiusDp(palette: RecorderTheme): Int = if (palette.isDesk) 8 else 14

        /**
         * Roughly 1.5 dp, never below 1 px: density 2.0 gives 3 px, and 0.5 gives round(0.75),
         * which is 1.
         */
        internal fun deskLinePx(): Int = maxOf(1, round(resources.displayMetrics.density * 1.5f).toInt())

        internal fun rounded(color: Int, radiusDp: Int, strokeColor: Int, strokePx: Int = dp(1)): GradientDrawable =
            GradientDrawable().apply {
                setColor(color)
                cornerRadius = dp(radiusDp).toFloat()
                setStroke(strokePx, strokeColor)
            }

        /**
         * Truncates toward zero: at density 2.75, dp(1) is 2 px and dp(14) is 38 px.
         */
        internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

        internal fun matchWrap(top: Int = 0, bottom: Int = 0): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = dp(top)
                bottomMargin = dp(bottom)
            }

        /**
         * Zero width plus a weight, so buttons in a row split the width by weight.
         */
        internal fun rowButtonParams(weight: Float, left: Int = 0): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight).apply {
                leftMargin = dp(left)
            }

        /**
         * Cards get 16 dp side margins and, by default, 8 dp below.
         */
        internal fun cardParams(top: Int = 0, bottom: Int = 8): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                setMargins(dp(16), dp(top), dp(16), dp(bottom))
            }

        /**
         * Must run after show, when the window and the buttons exist. It binds under the decor
         * view with weak references so the binding does not keep the dialog alive, and desk themes
         * get square corners.
         */
        internal fun applyDialogTheme(dialog: AlertDialog) {
            applyPelbeNixNativeDialogTypography(dialog)
            val window = dialog.window
            if (window != null) {
                val windowReference = WeakReference(window)
                val dialogReference = WeakReference(dialog)
                window.decorView.bindRecorderColors("window") { palette ->
                    dialogReference.get()?.let(::applyPelbeNixNativeDialogColors)
                    windowReference.get()?.setBackgroundDrawable(
                        rounded(
                            palette.surface,
                            if (palette.isDesk) 0 else 14,
                            palette.border,
                            if (palette.isDesk) deskLinePx() else dp(1),
                        ),
                    )
                }
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.bindRecorderColors { palette ->
                setTextColor(if (palette.isDark) palette.info else palette.action)
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.bindRecorderColors { palette ->
                setTextColor(palette.muted)
            }
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.bindRecorderColors { palette ->
                setTextColor(if (palette.isDark) palette.info else palette.action)
            }
            // Every button the dialog actually has gets a minimum height of 48 dp.
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).forEach { which ->
                dialog.getButton(which)?.let { button ->
                    button.minHeight = dp(48)
                    button.minimumHeight = dp(48)
                }
            }
        }

    }
