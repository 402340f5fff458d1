/*
 * Drives LectureRecorderActivity under Robolectric against the LectureRecordingService that
 * connectRecorder binds. It checks recording state, the .m4a parts and .json files left in
 * filesDir/lecture_recordings, and the WorkManager requests and transcript cache that follow a
 * recording. setUp installs Screen, sets up a fresh WorkManager with single-thread executors, and
 * grants the audio and notification permissions before binding the service. Some tests click
 * labelled buttons on the opened activity and wait with runFor or waitFor. Others first seed part
 * files and MediaSummaryJobStore jobs, then inspect the AlertDialogs the activity shows through
 * ShadowAlertDialog.
 */
package com.example.wakayamaportal.study

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.example.wakayamaportal.account.FakeAndroidKeyStore
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.media_summary_v2.LiveRecordingTranscriptionWorker
import com.example.wakayamaportal.media_summary_v2.MediaSummaryChunk
import com.example.wakayamaportal.media_summary_v2.MediaSummaryChunkStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.MediaSummarySourceType
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptCache
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionMode
import com.example.wakayamaportal.media_summary_v2.RecordingTranscriptionPreferences
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.connectRecorder
import com.example.wakayamaportal.testing.grantAi
import com.example.wakayamaportal.testing.runWorker
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The lecture recorder as the hub opens it: recording through the bound foreground service into AAC
 * parts (Robolectric's AudioRecord and codec shadows stand in for the microphone and encoder), the
 * batch transcription of each part, the saved-recordings library, the retention setting with its
 * expiry cleanup, and transcription recovery.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2000dp")
class LectureRecorderTest {
    private val context: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Recomputed on every access; mkdirs makes sure the directory exists before part writes into
     * it, and listFiles on it returns a list rather than null.
     */
    private val recordings get() = File(context.filesDir, "lecture_recordings").apply { mkdirs() }
    /**
     * Bound in setUp. Tests read isRecording, isPaused, elapsedSeconds and recordedAudioFiles
     * straight from it instead of from the screen.
     */
    private lateinit var service: LectureRecordingService

    @Before
    fun setUp() {
        Screen.install()
        // The cleanup asks WorkManager whether a transcription still uses the audio.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(
            context,
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(Executors.newSingleThreadExecutor()).build(),
        )
        // Both permissions are granted before the service is bound, so starting a recording is not
        // blocked by a permission request.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        service = connectRecorder(context)
    }

    /**
     * The optional panel goes into createIntent; the activity is taken through setup and then
     * idled with Screen.idle(20) before it is returned.
     */
    private fun open(panel: String? = null): LectureRecorderActivity =
        Robolectric.buildActivity(LectureRecorderActivity::class.java, LectureRecorderActivity.createIntent(context, panel))
            .setup().get().also { Screen.idle(20) }

    /**
     * Collects buttons depth first in child index order; a Button is returned as itself, and any
     * other non-group view contributes nothing.
     */
    private fun View.buttons(): List<Button> = when (this) {
        is Button -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).buttons() }
        else -> emptyList()
    }

    private fun LectureRecorderActivity.click(label: String) {
        // first throws NoSuchElementException when no shown button carries exactly this text,
        // which fails the test at the click. isShown skips hidden buttons that share a label.
        window.decorView.buttons().first { it.text.toString() == label && it.isShown }.performClick()
        Screen.idle()
    }

    /**
     * Waits in wall-clock time, idling the UI every 20 ms so posted work keeps running. For
     * example, runFor(400) loops at most about 20 times.
     */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { Screen.idle(2); Thread.sleep(20) }
    }

    /**
     * Writes 2,000 bytes and backdates the modification time by ageDays days of 86,400,000 ms
     * each. For example, ageDays = 10 sets it 864,000,000 ms before now.
     */
    private fun part(name: String, ageDays: Int): File = File(recordings, name).apply {
        writeBytes(ByteArray(2_000) { it.toByte() })
        setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
    }

    @Test
    fun recordsPausesResumesAndStopsIntoAacParts() {
        val activity = open()
        activity.click("録音を開始")
        assertTrue(service.isRecording())
        runFor(400)
        activity.click("一時停止")
        assertTrue(service.isPaused())
        // The elapsed count taken at the pause must not move during the 300 ms wait that follows.
        val pausedAt = service.elapsedSeconds()
        runFor(300)
        assertEquals(pausedAt, service.elapsedSeconds())
        activity.click("録音を再開")
        assertFalse(service.isPaused())
        runFor(400)
        activity.click("録音を停止")

        assertFalse(service.isRecording())
        val parts = recordings.listFiles { f -> f.name.endsWith(".m4a") }!!.toList()
        // Pausing and resuming within one session leave a single part file, named with a number
        // and the part1 suffix.
        assertEquals(1, parts.size)
        assertTrue(parts[0].name, parts[0].name.matches(Regex("lecture_\\d+_part1\\.m4a")) && parts[0].length() > 0)
        // About 8 s of audio (0.8 s of test time at ten times speed), the pause left out.
        assertTrue("${service.elapsedSeconds()}", service.elapsedSeconds() in 0L..12L)
        // Every part is expected to have a .json file with the same base name beside it.
        assertTrue(File(recordings, parts[0].nameWithoutExtension + ".json").isFile)
        assertTrue(Screen.text(activity), "録音を保存しました" in Screen.text(activity))
        // The repository sees the recording as one group whose files are exactly the parts on
        // disk.
        assertTrue(RecordingFilesRepository(context).savedRecordingGroups().single().files == parts)
    }

    @Test
    fun batchTranscriptionSendsEachFinishedPartAndTheScreenShowsItsText() {
        StandIns.start()
        grantAi(context)
        val activity = open()
        activity.click("録音を開始")
        assertTrue(Screen.text(activity), "5分ごとに区切って文字起こしします。" in Screen.text(activity))
        runFor(300)
        activity.click("録音を停止")
        // The last part is handed to LiveRecordingTranscriptionWorker; the test runs the request.
        val part = service.recordedAudioFiles().single()
        // The unique work name is live-transcript: followed by the part's absolute path, and
        // single asserts that exactly one request was enqueued for it.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("live-transcript:${part.absolutePath}").get().single()
        // The enqueued input Data is read from the work database off the test thread and handed to
        // runWorker, so the worker runs with exactly what the recorder enqueued.
        val input = CompletableFuture.supplyAsync { WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.input }.get()
        assertEquals(ListenableWorker.Result.success(), runWorker(input) { LiveRecordingTranscriptionWorker(context, it) })
        // orEmpty turns a missing cache entry into an empty string, so the contains check fails
        // and prints that empty text.
        val saved = RecordingTranscriptCache(File(context.filesDir, "recording-transcripts")).readSaved(part).orEmpty()
        assertTrue(saved, "パート0です" in saved)
        // The screen opened again shows the part's text in the live transcript card.
        val reopened = open()
        assertTrue(Screen.text(reopened), "パート0です" in Screen.text(reopened) && "1パートの文字起こしを表示しています。" in Screen.text(reopened))
    }

    /** Signs up a paid account: the billing stand-in's stored state is written here, by test code alone. */
    private fun openAsPaidAccount(): LectureRecorderActivity {
        StandIns.start()
        FakeAndroidKeyStore.install()
        grantAi(context)
        // The local part is seven digits taken from nanoTime, so each sign-up uses a new address.
        // For example, a remainder of 42 gives s0000042.
        val email = "s" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0') + "@wakayama-u.ac.jp"
        val account = SupabaseAccountService(context)
        account.signUp(email, "pass1234")
        account.verifySignupCode(email, StandIns.mailedCode(email))
        // Writing this file makes the signed-up email count as a paid account until the given
        // expiry.
        File(StandIns.dir, "premium.json").writeText(JSONObject().put(email, "2099-01-01T00:00:00+00:00").toString())
        val activity = open()
        // The click is repeated inside waitFor until the stored mode reads REALTIME, so recording
        // starts only after the choice has been saved.
        waitFor {
            activity.click("リアルタイム")
            RecordingTranscriptionPreferences.load(context, true) == RecordingTranscriptionMode.REALTIME
        }
        activity.click("録音を開始")
        return activity
    }

    @Test
    fun realtimeTranscriptionShowsLiveLinesAndKeepsEachPartsText() {
        val activity = openAsPaidAccount()
        // Waits until the second line has arrived before checking both lines, since live lines
        // appear over time.
        waitFor { "2秒目は約440ヘルツ" in Screen.text(activity) }
        assertTrue(Screen.text(activity), "1秒目は約440ヘルツ" in Screen.text(activity) && "2秒目は約440ヘルツ" in Screen.text(activity))
        activity.click("録音を停止")
        // The turn is finished and its last text kept as the part's text, where the summary reads it.
        val part = service.recordedAudioFiles().single()
        val cache = RecordingTranscriptCache(File(context.filesDir, "recording-transcripts"))
        // The part's text is written after the stop returns, so the test polls the cache before
        // reading it.
        waitFor { cache.readSaved(part) != null }
        assertTrue(cache.readSaved(part).orEmpty(), "1秒目は約440ヘルツ" in cache.readSaved(part).orEmpty())
    }

    @Test
    fun realtimeFallsBackToBatchWhenTheLiveSocketIsLost() {
        val activity = openAsPaidAccount()
        waitFor { "1秒目は約" in Screen.text(activity) }
        // Stopping StandIns mid-recording drops the live connection; the screen must then announce
        // the switch to the 5-minute batch mode.
        StandIns.stop()
        waitFor { "通常（5分ごと）の文字起こしに切り替えました" in Screen.text(activity) }
        assertTrue(Screen.text(activity), "リアルタイム接続が切れました。 通常（5分ごと）の文字起こしに切り替えました。" in Screen.text(activity))
        activity.click("録音を停止")
        // The part goes to the batch worker instead.
        val part = service.recordedAudioFiles().single()
        // After the fallback, the finished part is enqueued exactly once under the same unique
        // name the batch test uses.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("live-transcript:${part.absolutePath}").get().size)
    }

    @Test
    fun retentionSettingDeletesExpiredRecordingsAndTheLibraryListsAndDeletesTheRest() {
        val expired = part("lecture_1000_part1.m4a", ageDays = 10)
        val recent = part("lecture_${System.currentTimeMillis()}_part1.m4a", ageDays = 2)
        // A failed summary keeps its audio for recovery even past the retention period.
        val kept = part("lecture_2000_part1.m4a", ageDays = 30)
        val store = MediaSummaryJobStore(context)
        // The job names kept as its source, so failing it makes that 30-day-old file one the
        // cleanup must keep.
        val job = store.createJob(MediaSummarySourceType.RECORDING, listOf(kept.absolutePath), "第1回 失敗した要約", "経済学入門", "", "")
        store.updateJob(job.jobId) { it.copy(status = MediaSummaryJobStatus.FAILED, errorMessage = "通信に失敗しました。") }

        // Opening on the retention panel runs the cleanup. The 10-day file goes while the 2-day
        // file and the audio of the failed job stay.
        val activity = open(RecorderScreenController.PANEL_RETENTION_SETTINGS)
        waitFor { !expired.exists() }
        assertFalse(expired.exists())
        assertTrue(recent.exists() && kept.exists())

        val retention = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("音声の保存期間", shadowOf(retention).title)
        // Picks the entry whose value is 1 in RECORDING_RETENTION_CHOICES. After that the 2-day
        // file expires, and the audio of the failed job still survives.
        shadowOf(retention).clickOnItem(RECORDING_RETENTION_CHOICES.indexOf(1))
        waitFor { !recent.exists() }
        assertFalse(recent.exists())
        assertEquals(1, context.recordingRetentionDays())
        assertTrue(kept.exists())
        // Finishing this activity makes the library dialog checked next belong to the newly opened
        // one.
        activity.finish()

        // The library lists what is left, with its summary state, and deletes it on request.
        open(RecorderScreenController.PANEL_SAVED_RECORDINGS)
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == "保存済み録音" }
        val library = ShadowAlertDialog.getLatestAlertDialog()
        // Only the failed job's audio is left. Its label is the course and title before the first
        // newline, and the item ends with 要確認.
        assertEquals(listOf("経済学入門 · 第1回 失敗した要約"), shadowOf(library).items.map { it.toString().substringBefore('\n') })
        assertTrue(shadowOf(library).items.single().toString().endsWith("要確認"))
    }

    @Test
    fun recoveryListsTheFailedJobAndRestoresItsSavedText() {
        val audio = part("lecture_3000_part1.m4a", ageDays = 0)
        val store = MediaSummaryJobStore(context)
        val job = store.createJob(MediaSummarySourceType.RECORDING, listOf(audio.absolutePath), "第2回 需要", "経済学入門", "", "")
        // One chunk is transcribed with saved text and one has failed, so the job has some text to
        // recover but is not complete.
        store.saveChunks(job.jobId, listOf(
            MediaSummaryChunk(job.jobId, 0, 0, 180_000, audio.absolutePath, MediaSummaryChunkStatus.TRANSCRIBED, "需要曲線の説明。", "", 0, 0, ""),
            MediaSummaryChunk(job.jobId, 1, 180_000, 360_000, audio.absolutePath, MediaSummaryChunkStatus.FAILED, "", "", 3, 0, "通信に失敗"),
        ))
        store.updateJob(job.jobId) { it.copy(status = MediaSummaryJobStatus.FAILED) }

        val activity = open()
        activity.click("文字起こしの復旧")
        val list = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("第2回 需要 · 要確認"), shadowOf(list).items.map { it.toString() })
        shadowOf(list).clickOnItem(0)
        Screen.idle()
        val detail = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("第2回 需要", shadowOf(detail).title)
        // Joins the activity's text with the dialog's button labels, so the failure message shows
        // everything that was on screen.
        val status = Screen.text(activity) + detail.window!!.decorView.let { view -> view.buttons().joinToString { it.text } }
        assertTrue(status, "操作を選ぶ" in status)
        detail.window!!.decorView.buttons().first { it.text == "操作を選ぶ" }.performClick()
        Screen.idle()
        val operations = ShadowAlertDialog.getLatestAlertDialog()
        // Restoring the saved text without any network is expected to be offered first.
        assertTrue(shadowOf(operations).items.map { it.toString() }.toString(), shadowOf(operations).items.first().toString() == "保存本文を復元（通信なし）")
        shadowOf(operations).clickOnItem(shadowOf(operations).items.indexOfFirst { it.toString() == "保存済み本文をノートに残す（通信なし）" })
        Screen.idle()
        // Confirms the dialog that opens after the keep-as-note choice; the note is then written
        // in the background, so the next step polls.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { StudyNoteStore(context).loadNotes().any { "需要曲線の説明。" in it.transcript } }
        assertTrue(StudyNoteStore(context).loadNotes().any { "需要曲線の説明。" in it.transcript })
    }

    @Test
    fun segmentViewerShowsAJobsSegmentsAndTheirText() {
        val audio = part("lecture_4000_part1.m4a", ageDays = 0)
        val store = MediaSummaryJobStore(context)
        val job = store.createJob(MediaSummarySourceType.RECORDING, listOf(audio.absolutePath), "第3回 供給", "経済学入門", "", "")
        store.saveChunks(job.jobId, listOf(
            MediaSummaryChunk(job.jobId, 0, 0, 180_000, audio.absolutePath, MediaSummaryChunkStatus.TRANSCRIBED, "供給曲線は右上がり。", "", 0, 0, ""),
        ))
        // Reached from the recorder's library card.
        val recorder = open()
        recorder.click("文字起こしを区間ごとに確認")
        // The viewer is built from the intent the recorder actually started, so the test also
        // checks that this intent carries the job.
        val started = shadowOf(recorder).nextStartedActivity
        val viewer = Robolectric.buildActivity(TranscriptionSegmentsActivity::class.java, started).setup().get()
        Screen.idle(20)
        // The job has one saved chunk, so the viewer reports one segment.
        assertTrue(Screen.text(viewer), "第3回 供給" in Screen.text(viewer) && "区間数: 1" in Screen.text(viewer))
        Screen.tap("区間を見る")
        Screen.idle(30)
        assertTrue(Screen.text(viewer), "区間1" in Screen.text(viewer) && "保存済み" in Screen.text(viewer))
    }
}
