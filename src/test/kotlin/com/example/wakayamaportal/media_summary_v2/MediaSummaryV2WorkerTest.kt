/*
 * Runs MediaSummaryV2Worker directly through the runWorker helper on jobs queued by
 * MediaSummaryV2Enqueuer, then checks MediaSummaryJobStore, StudyNoteStore and StudyNotesActivity.
 * Before each test, setUp starts StandIns, wraps WorkManager requests with keepWorkRequests and
 * grants AI access. Each test then writes fresh recording parts whose duration is registered with
 * Robolectric's retriever. The job id is the only link between the steps: enqueue returns it, the
 * worker reads it from KEY_JOB_ID, and the stores are queried by it afterwards.
 */
package com.example.wakayamaportal.media_summary_v2

import android.app.Notification
import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.example.wakayamaportal.study.StudyNoteStore
import com.example.wakayamaportal.study.StudyNotesActivity
import com.example.wakayamaportal.testing.Screen
import com.example.wakayamaportal.testing.StandIns
import com.example.wakayamaportal.testing.grantAi
import com.example.wakayamaportal.testing.keepWorkRequests
import com.example.wakayamaportal.testing.runWorker
import java.io.File
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * A recording of two parts is summarized by MediaSummaryV2Worker (as WorkManager runs it after
 * MediaSummaryV2Enqueuer) into a study note: one chunk per part, each transcribed by the relay
 * stand-in, merged, summarized by the Supabase stand-in, saved and shown; a cancelled job stops;
 * and a job whose worker WorkManager stopped goes on in the next run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h3000dp")
class MediaSummaryV2WorkerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // setUp runs before each test, so every job is queued and run with these in place.
        StandIns.start()
        keepWorkRequests(context)
        grantAi(context)
    }

    /**
     * Two parts of 4000 and 8000 bytes, each reported as 180000 ms long, so a job totals 360000 ms
     * and splits into two chunks.
     */
    private fun recordingParts(): List<File> = (1..2).map { part ->
        File(context.filesDir, "lecture_recordings/lecture_1700000000000_part$part.m4a").apply {
            parentFile?.mkdirs()
            // The bytes repeat a 251-step pattern; only each file's size is checked later, through
            // the transcript text.
            writeBytes(ByteArray(4_000 * part) { (it % 251).toByte() })
            // Robolectric's MediaMetadataRetriever reports only the metadata registered for a
            // path, so each part's duration is registered here.
            ShadowMediaMetadataRetriever.addMetadata(absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000")
        }
    }

    /**
     * stopAt is handed each ForegroundInfo the worker publishes; the default never asks to stop.
     */
    private fun runWorker(jobId: String, stopAt: (ForegroundInfo) -> Boolean = { false }): ListenableWorker.Result =
        runWorker(Data.Builder().putString(MediaSummaryV2Worker.KEY_JOB_ID, jobId).build(), stopAt) { MediaSummaryV2Worker(context, it) }

    @Test
    fun summarizesARecordingIntoAStudyNote() {
        val parts = recordingParts()
        val jobId = MediaSummaryV2Enqueuer.enqueue(
            context, MediaSummarySourceType.RECORDING, parts.map { it.absolutePath },
            "第3回 市場の失敗", "経済学入門", "manual_recording_v2:lecture_1700000000000", "外部性が大事"
        )

        val result = runWorker(jobId)
        val store = MediaSummaryJobStore(context)
        // The job's errorMessage is the failure message, so a failed run shows the worker's own
        // error.
        assertEquals(store.loadJob(jobId)?.errorMessage, ListenableWorker.Result.success(), result)

        val job = store.loadJob(jobId)!!
        assertEquals(MediaSummaryJobStatus.COMPLETED, job.status)
        // 180000 ms from each of the two parts.
        assertEquals(360_000L, job.totalDurationMs)
        val chunks = store.loadChunks(jobId)
        // Chunk boundaries follow the part durations: 0 to 180000, then 180000 to 360000.
        assertEquals(listOf(0L to 180_000L, 180_000L to 360_000L), chunks.map { it.startMs to it.endMs })
        assertTrue(chunks.all { it.status == MediaSummaryChunkStatus.TRANSCRIBED })
        val note = StudyNoteStore(context).loadNote(job.noteId)!!
        assertEquals("経済学入門", note.courseName)
        assertEquals("外部性が大事", note.userMemo)
        // Both parts' transcripts, in order, reach the note.
        val first = note.transcript.indexOf("のパート0です。音声は4000バイト")
        val second = note.transcript.indexOf("のパート1です。音声は8000バイト")
        // Part 0 is 4000 bytes and part 1 is 8000, so finding both sizes in this order shows both
        // transcripts were merged in chunk order.
        assertTrue(note.transcript, first >= 0 && second > first)
        // A recording's own parts stay; only the job's heavy files go.
        assertTrue(parts.all { it.isFile })
        // The notes screen shows it as one recording, with its sections and what its terms mean.
        Screen.install()
        val screen = Robolectric.buildActivity(StudyNotesActivity::class.java, StudyNotesActivity.createIntent(context, note.id)).setup().get()
        Screen.idle(30)
        val shown = Screen.text(screen)
        assertTrue(shown, " · 録音 · " in shown && "要点1" in shown.lines() && "は本文に出てきた語です。" in shown)

        // Run again (WorkManager retry): the same note, no second one.
        assertEquals(ListenableWorker.Result.success(), runWorker(jobId))
        // Counted by course, because the store can hold other notes.
        assertEquals(1, StudyNoteStore(context).loadNotes().count { it.courseName == "経済学入門" })
    }

    @Test
    fun aCancelledJobStopsWithoutANote() {
        val jobId = MediaSummaryV2Enqueuer.enqueue(
            context, MediaSummarySourceType.RECORDING, recordingParts().map { it.absolutePath }, "第4回", "経済学入門"
        )
        // Cancelled before the worker ever runs.
        MediaSummaryV2Enqueuer.cancel(context, jobId)

        // The cancelled job still ends in success, which WorkManager does not retry.
        assertEquals(ListenableWorker.Result.success(), runWorker(jobId))
        val job = MediaSummaryJobStore(context).loadJob(jobId)!!
        assertEquals(MediaSummaryJobStatus.CANCELLED, job.status)
        assertEquals("要約を停止しました。", job.errorMessage)
        assertNull(StudyNoteStore(context).loadNotes().firstOrNull { it.courseName == "経済学入門" })
    }

    @Test
    fun aWorkerStoppedWhileTranscribingLeavesTheJobToItsNextRun() {
        val jobId = MediaSummaryV2Enqueuer.enqueue(
            context, MediaSummarySourceType.RECORDING, recordingParts().map { it.absolutePath }, "第5回", "経済学入門"
        )
        // WorkManager stops the worker (its network constraint no longer holds) as transcription starts.
        assertThrows(CancellationException::class.java) {
            // The CancellationException comes out of runWorker once stopAt sees the transcription
            // text in the notification's EXTRA_TEXT.
            runWorker(jobId) { "文字起こし中" in it.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        }
        // Polls for up to about five seconds, in 10 ms sleeps, until SummaryCleanupWorkRegistry no
        // longer lists the job, before its status is read.
        repeat(500) { if (SummaryCleanupWorkRegistry.jobs.contains(jobId)) Thread.sleep(10) }
        val store = MediaSummaryJobStore(context)
        // The stopped job stays TRANSCRIBING instead of being failed or cancelled, so the next run
        // can pick it up.
        assertEquals(MediaSummaryJobStatus.TRANSCRIBING, store.loadJob(jobId)!!.status)

        assertEquals(ListenableWorker.Result.success(), runWorker(jobId))
        assertEquals(MediaSummaryJobStatus.COMPLETED, store.loadJob(jobId)!!.status)
    }
}
