/*
 * Runs one recording session at a time and is the only owner of the part recorder and the realtime
 * session. The recorder's rotation and fatal-error callbacks, and the realtime session's
 * callbacks, are posted to mainHandler. As a result, onPartFinished, the fallback and every
 * snapshot change run on the main thread. The bound screen polls state through the query methods
 * and gets transcript snapshots through one listener slot, and updateSnapshot is the only writer
 * of that snapshot. A `foreground` flag tracks whether the notification is up, so leaveForeground
 * and updateNotification do nothing once it has been dropped.
 */
package com.example.wakayamaportal.study

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.example.wakayamaportal.PlatformApiCalls
import com.example.wakayamaportal.R
import com.example.wakayamaportal.media_summary_v2.LiveRecordingTranscriptionWorker
import com.example.wakayamaportal.media_summary_v2.LiveTranscriptLine
import com.example.wakayamaportal.media_summary_v2.LiveTranscriptSnapshot
import com.example.wakayamaportal.media_summary_v2.RealtimeRecordingTranscription
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptCache
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionMode
import com.example.wakayamaportal.media_summary_v2.RemoteRealtimeTokenClient
import java.io.File

/**
 * Foreground microphone service that records a lecture through [PcmAacPartRecorder] into
 * 5-minute AAC parts (`lecture_<ts>_part<N>.m4a`). The recorder screen binds to it through
 * [RecordingServiceConnection]; recording survives the screen being closed.
 *
 * Live transcription: BATCH hands every finished part to [LiveRecordingTranscriptionWorker] and
 * shows the saved texts; OFF only records. REALTIME ([RealtimeRecordingTranscription]) needs a
 * relay token that only premium plans get; when the token is refused or the live socket is lost the
 * session falls back to BATCH.
 */
class LectureRecordingService : Service() {
    /**
     * Returned from onBind so that a client in the same process can reach this instance through
     * service().
     */
    inner class LocalBinder : Binder() {
        fun service(): LectureRecordingService = this@LectureRecordingService
    }

    private val binder = LocalBinder()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null from a successful start until stopRecording or onDestroy. isRecording also checks
     * isRunning, so a recorder that stopped on its own reports not recording even while this field
     * still holds it.
     */
    private var recorder: PcmAacPartRecorder? = null
    private var realtime: RealtimeRecordingTranscription? = null
    /**
     * Parts returned by the most recent stop; recordedAudioFiles falls back to them once recorder
     * is null.
     */
    private var lastFiles: List<File> = emptyList()
    /**
     * Written directly inside onFatalError, before anything is posted to the main handler. The
     * screen reads it through lastError().
     */
    @Volatile private var lastError: String? = null
    /**
     * Can change from REALTIME to BATCH in the middle of a session through the fallback.
     * onPartFinished reads the current value, so parts finished after a fallback go to the batch
     * worker.
     */
    private var mode = RecordingTranscriptionMode.OFF
    private var title = ""
    /**
     * Last state pushed to the listener. A screen that binds later reads it through
     * liveTranscriptSnapshot().
     */
    private var snapshot = LiveTranscriptSnapshot()
    private var listener: ((LiveTranscriptSnapshot) -> Unit)? = null
    private var foreground = false

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForegroundService must be answered with startForeground, even before recording.
        enterForeground()
        // When nothing is recording, the service stays in the foreground for IDLE_STOP_DELAY_MS
        // (10 s) so the screen can still call startRecording. If it is still idle then, only the
        // notification is dropped; the service itself is not stopped here.
        if (!isRecording()) {
            // Started without a session to keep (e.g. after the process was recreated).
            mainHandler.postDelayed({ if (!isRecording()) leaveForeground() }, IDLE_STOP_DELAY_MS)
        }
        // The system does not recreate the service after killing it, so a recording lost with the
        // process is not resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        recorder?.let { active -> lastFiles = active.stop() }
        recorder = null
        // The realtime session receives the last part, or null when no part was written.
        realtime?.stop(lastFiles.lastOrNull())
        realtime = null
        // Drops the pending idle check and any posted callbacks so none of them run against a
        // destroyed service.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun isRecording(): Boolean = recorder?.isRunning == true

    fun isPaused(): Boolean = isRecording() && recorder?.isPaused() == true

    fun lastError(): String? = lastError

    /**
     * Integer division truncates, e.g. 125 900 ms gives 125 s. The result is 0 without a recorder.
     */
    fun elapsedSeconds(): Long = (recorder?.durationMillis() ?: 0L) / 1000L

    fun currentAmplitude(): Int = recorder?.currentAmplitude() ?: 0

    /**
     * After a stop, deleted or empty parts drop out of the result.
     */
    fun recordedAudioFiles(): List<File> = recorder?.recordedFiles() ?: lastFiles.filter { it.exists() && it.length() > 0L }

    fun startRecording(mode: RecordingTranscriptionMode, title: String): Boolean {
        // Returns true without changing anything when a session is already running, so that
        // session's mode and title stay.
        if (isRecording()) return true
        lastError = null
        this.title = title.trim()
        this.mode = mode
        val dir = RecordingFilesRepository(this).recordingDir()
        // All parts of a session share one timestamp. The recorder's part index is zero-based and
        // the name adds 1, so index 0 becomes `_part1.m4a`.
        val stamp = System.currentTimeMillis()
        val created = PcmAacPartRecorder(
            context = this,
            partMaxMillis = PART_MAX_MILLIS,
            createPartFile = { index -> File(dir, "lecture_${stamp}_part${index + 1}.m4a") },
            onPartRotated = { closed, index -> mainHandler.post { onPartFinished(closed, index) } },
            onFatalError = { message ->
                lastError = message
                mainHandler.post { if (!isRecording()) finishSession() }
            },
        )
        // On failure the foreground state entered by onStartCommand is dropped, recorder stays
        // null and the service keeps running.
        if (!created.start()) {
            leaveForeground()
            return false
        }
        recorder = created
        // Clears the previous session's parts so they are no longer reported once this session
        // ends.
        lastFiles = emptyList()
        // Rebuilds the notification so its text now reads as recording.
        enterForeground()
        updateSnapshot(
            LiveTranscriptSnapshot(
                mode = mode,
                connectionState = if (mode == RecordingTranscriptionMode.OFF) "" else "waiting",
                statusMessage = when (mode) {
                    RecordingTranscriptionMode.OFF -> "録音のみ保存します。要約時に文字起こしします。"
                    RecordingTranscriptionMode.BATCH -> "5分ごとに区切って文字起こしします。"
                    RecordingTranscriptionMode.REALTIME -> "リアルタイム文字起こしに接続しています。"
                },
            ),
        )
        // Starts only after the recorder is running, because the realtime session is fed from
        // `created`.
        if (mode == RecordingTranscriptionMode.REALTIME) requestRealtimeSession(created)
        return true
    }

    fun pauseRecording(): Boolean {
        // Returns false when no recorder is running. The notification is refreshed so its text
        // follows isPaused.
        val active = recorder?.takeIf { it.isRunning } ?: return false
        active.pause()
        updateNotification()
        return true
    }

    fun resumeRecording(): Boolean {
        // Same guard as pauseRecording.
        val active = recorder?.takeIf { it.isRunning } ?: return false
        active.resume()
        updateNotification()
        return true
    }

    fun stopRecording(): List<File> {
        // With no active session, returns the files kept from the last one.
        val active = recorder ?: return recordedAudioFiles()
        lastFiles = active.stop()
        recorder = null
        // The last part was never rotated, so it is handed to the batch worker (or the realtime
        // session, which finishes its turn first) here.
        val session = realtime.also { realtime = null }
        // The field is cleared before the stop so later callbacks cannot reach the session. With
        // three parts, lastIndex is 2, the same zero-based index the recorder gives rotated parts.
        if (session != null) session.stop(lastFiles.lastOrNull())
        else lastFiles.lastOrNull()?.let { onPartFinished(it, lastFiles.lastIndex) }
        // stopSelf does not end the service while a client is still bound; it ends once all
        // clients have unbound.
        finishSession()
        return lastFiles
    }

    internal fun setLiveTranscriptListener(listener: ((LiveTranscriptSnapshot) -> Unit)?) {
        // Only one listener is held: a new one replaces the old one, and null detaches.
        this.listener = listener
    }

    internal fun liveTranscriptSnapshot(): LiveTranscriptSnapshot = snapshot

    internal fun clearLiveTranscript() {
        // Resets to an empty snapshot and notifies the listener.
        updateSnapshot(LiveTranscriptSnapshot())
    }

    /** Shows the texts the batch worker has saved for the parts recorded so far. */
    fun refreshCompletedBatchTranscripts() {
        // After a realtime fallback the snapshot mode is BATCH, so this also runs for such
        // sessions.
        if (snapshot.mode != RecordingTranscriptionMode.BATCH) return
        val cache = RecordingTranscriptCache(File(filesDir, "recording-transcripts"))
        // startMs is estimated from the position in the full part list, e.g. index 2 gives 600 000
        // ms. Parts with no saved text are skipped without shifting the indices of the others.
        val lines = recordedAudioFiles().mapIndexedNotNull { index, file ->
            cache.readSaved(file)?.let { text ->
                LiveTranscriptLine(id = "batch:${file.name}", startMs = index * PART_MAX_MILLIS, text = text.trim(), source = "batch")
            }
        }
        // Compares only ids and texts, so polling with unchanged results does not notify the
        // listener.
        if (lines.map { it.id to it.text } == snapshot.lines.map { it.id to it.text }) return
        updateSnapshot(
            snapshot.copy(
                lines = lines,
                statusMessage = if (lines.isEmpty()) snapshot.statusMessage else "${lines.size}パートの文字起こしを表示しています。",
            ),
        )
    }

    /**
     * Runs on the main thread, from a rotation or from stopRecording. In REALTIME the part only
     * goes to the session. In BATCH a non-empty file is enqueued with its part index, and an
     * enqueue failure is kept as lastError instead of being thrown.
     */
    private fun onPartFinished(file: File, index: Int) {
        if (mode == RecordingTranscriptionMode.REALTIME) realtime?.finishPart(file)
        if (mode != RecordingTranscriptionMode.BATCH || !file.isFile || file.length() <= 0L) return
        runCatching { LiveRecordingTranscriptionWorker.enqueue(applicationContext, file, title, index) }
            .onFailure { lastError = it.message }
    }

    /**
     * Realtime needs a relay token, which is issued to premium plans only. When the token is refused
     * or the live socket is lost, the session continues in BATCH, with the reason shown.
     */
    private fun requestRealtimeSession(feed: PcmAacPartRecorder) {
        // Both callbacks post to the main handler. A snapshot is applied only while the mode is
        // still REALTIME, so late realtime snapshots cannot overwrite a batch view.
        realtime = RealtimeRecordingTranscription(
            feed = feed,
            tokens = RemoteRealtimeTokenClient(applicationContext),
            cache = RecordingTranscriptCache(File(filesDir, "recording-transcripts")),
            onSnapshot = { next -> mainHandler.post { if (mode == RecordingTranscriptionMode.REALTIME) updateSnapshot(next) } },
            onFallback = { reason ->
                val message = (reason?.takeIf { it.isNotBlank() } ?: "リアルタイム文字起こしを開始できませんでした。") +
                    " 通常（5分ごと）の文字起こしに切り替えました。"
                mainHandler.post {
                    // Applies the fallback only once; a second report after the switch is ignored.
                    if (mode != RecordingTranscriptionMode.REALTIME) return@post
                    mode = RecordingTranscriptionMode.BATCH
                    // With realtime cleared, later rotations skip finishPart and go to the batch
                    // worker. stopRecording then also sends the last part to the batch worker
                    // through onPartFinished.
                    realtime = null
                    updateSnapshot(snapshot.copy(mode = RecordingTranscriptionMode.BATCH, connectionState = "fallback", statusMessage = message))
                }
            },
        ).also { it.start() }
    }

    private fun finishSession() {
        leaveForeground()
        stopSelf()
    }

    private fun updateSnapshot(next: LiveTranscriptSnapshot) {
        snapshot = next
        listener?.invoke(next)
    }

    /**
     * Can be called repeatedly; each call reposts the notification. From Android Q on, the
     * microphone foreground type is declared through PlatformApiCalls.
     */
    private fun enterForeground() {
        val notification = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlatformApiCalls.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
    }

    private fun leaveForeground() {
        if (!foreground) return
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        foreground = false
    }

    private fun updateNotification() {
        if (!foreground) return
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only when missing, from Android O on, at low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager?.getNotificationChannel(CHANNEL_ID) == null) {
            manager?.createNotificationChannel(
                PlatformApiCalls.createNotificationChannel(CHANNEL_ID, "講義録音", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one immutable PendingIntent that opens
        // the recorder screen without a panel.
        val open = PendingIntent.getActivity(
            this,
            0,
            LectureRecorderActivity.createIntent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_day)
            .setContentTitle("講義録音")
            .setContentText(
                when {
                    // Paused is checked first because isPaused already implies isRecording.
                    isPaused() -> "一時停止中"
                    isRecording() -> "録音中"
                    else -> "録音の準備をしています"
                },
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        /** Each part holds at most five minutes, the unit the batch transcription sends. */
        const val PART_MAX_MILLIS = 5 * 60_000L
        private const val CHANNEL_ID = "lecture_recording"
        private const val NOTIFICATION_ID = 4_201
        /**
         * How long a start without a session keeps the foreground notification.
         */
        private const val IDLE_STOP_DELAY_MS = 10_000L

        fun createIntent(context: Context): Intent = Intent(context, LectureRecordingService::class.java)
    }
}
