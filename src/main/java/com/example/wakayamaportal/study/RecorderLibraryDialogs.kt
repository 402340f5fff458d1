/*
 * Keeps saved lecture audio within a retention period the user chooses, and offers a library
 * dialog over saved recording groups. The period is read from shared preferences.
 * expiredRecordingGroups picks groups by age and job status, and cleanupExpiredRecordingFiles
 * deletes them on the IO dispatcher, then tidies the controller's file list and buttons on the
 * main thread. The library dialog lists groups in reverse repository order and opens per-group
 * actions: load the group into the controller and summarize it, open its note, or delete it
 * through the confirmation dialog. Both delete paths pass SummaryItemCleanup a lambda that is true
 * while recording or when no service is bound.
 */
package com.example.wakayamaportal.study

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.SummaryItemCleanup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Choices offered for how long recorded audio is kept. */
internal val RECORDING_RETENTION_CHOICES = listOf(1, 3, 7, 14, 30)

/**
 * A missing preference gives the default; a stored value of 0 or below becomes 1.
 */
internal fun Context.recordingRetentionDays(): Int =
    getSharedPreferences(RecorderScreenController.RECORDING_RETENTION_PREFS, Context.MODE_PRIVATE)
        .getInt(RecorderScreenController.RECORDING_RETENTION_DAYS_KEY, RecorderScreenController.DEFAULT_RECORDING_RETENTION_DAYS)
        .coerceAtLeast(1)

/**
 * Saved recordings whose audio is older than the retention period and whose summary is done (or
 * that were never summarized) are due for deletion. Recordings with a running, failed or stopped
 * job are kept for the recovery list.
 */
internal fun expiredRecordingGroups(groups: List<SavedRecordingGroup>, retentionDays: Int, now: Long): List<SavedRecordingGroup> {
    // E.g. with 7 days, a group last updated 8 days ago is past the limit, and one updated 6 days
    // ago is kept. Age is measured from updatedAt, not startedAt.
    val limit = now - retentionDays * RecorderScreenController.MILLIS_PER_DAY
    return groups.filter { group ->
        group.updatedAt < limit &&
            (group.jobStatus == null || group.jobStatus in RecorderScreenController.CLEANUP_DELETABLE_JOB_STATUSES)
    }
}

/**
 * Deletes expired recordings in the background. Nothing is deleted while a recording runs or the
 * service state is unknown; text already transcribed is kept as a note by the cleanup.
 */
internal fun RecorderScreenController.cleanupExpiredRecordingFiles() {
    // Without a bound service the recording state is unknown, so nothing is deleted. A running
    // recovery also defers the cleanup.
    val service = recordingService ?: return
    if (service.isRecording() || recoveryBusy) return
    val days = recordingRetentionDays()
    activity.lifecycleScope.launch {
        val deleted = withContext(Dispatchers.IO) {
            val expired = expiredRecordingGroups(recordingFiles.savedRecordingGroups(), days, System.currentTimeMillis())
            // Counts the groups whose delete did not throw. A throw in one group does not stop the
            // others.
            expired.count { group ->
                runCatching {
                    SummaryItemCleanup(applicationContext).deleteSavedRecording(group.files) {
                        recordingService?.isRecording() != false
                    }
                }.isSuccess
            }
        }
        // The screen is touched only after at least one successful delete.
        if (deleted > 0) {
            // Removes deleted files from the controller's list and clears the current file if it
            // is gone.
            recordedFiles.removeAll { !it.exists() }
            if (recordedFile?.exists() == false) recordedFile = null
            renderRecordingRetention()
            // The state is checked again because a recording may have started during the IO work.
            if (recordingService?.isRecording() != true) {
                updateButtons(recording = false, hasFile = recordedAudioFiles().isNotEmpty(), paused = false)
            }
        }
    }
}

internal fun RecorderScreenController.renderRecordingRetention() {
    // The text view may not be built yet, e.g. when the dialog runs before the layout exists.
    if (!hasRetentionView()) return
    retentionText.text = "保存期間: ${recordingRetentionDays()}日（期限を過ぎた要約済み・未要約の音声は自動で削除）"
}

internal fun RecorderScreenController.showRecordingRetentionDialog() {
    val current = recordingRetentionDays()
    val labels = RECORDING_RETENTION_CHOICES.map { "${it}日" }.toTypedArray()
    val dialog = AlertDialog.Builder(activity)
        .setTitle("音声の保存期間")
        .setSingleChoiceItems(labels, RECORDING_RETENTION_CHOICES.indexOf(current)) { dialog, index ->
            val days = RECORDING_RETENTION_CHOICES[index]
            // Picking saves immediately with no confirm, and the cleanup then runs with the new
            // period, so shortening it can delete audio at once.
            getSharedPreferences(RecorderScreenController.RECORDING_RETENTION_PREFS, Context.MODE_PRIVATE)
                .edit { putInt(RecorderScreenController.RECORDING_RETENTION_DAYS_KEY, days) }
            renderRecordingRetention()
            statusText.text = "音声の保存期間を${days}日にしました。"
            dialog.dismiss()
            cleanupExpiredRecordingFiles()
        }
        .setNegativeButton("閉じる", null)
        .show()
    applyDialogTheme(dialog)
}

private fun SavedRecordingGroup.label(): String {
    // A blank title falls back to a label built from the start time.
    val name = title.ifBlank { "講義録音 ${SimpleDateFormat("M/d H:mm", Locale.JAPAN).format(Date(startedAt))}" }
    // Any status not listed here, such as a queued or running job, is shown as in progress.
    val state = when (jobStatus) {
        null -> "未要約"
        MediaSummaryJobStatus.COMPLETED -> "要約済み"
        MediaSummaryJobStatus.FAILED -> "要確認"
        MediaSummaryJobStatus.CANCELLED -> "停止済み"
        else -> "要約中"
    }
    val course = courseName.takeIf { it.isNotBlank() }?.let { "$it · " }.orEmpty()
    // The duration is shown in whole seconds, and the part count only when there is more than one
    // part.
    return "$course$name\n${formatRecordingDuration(durationMs / 1000L)} · ${formatRecordingBytes(bytes)}" +
        (if (partCount > 1) " · ${partCount}パート" else "") + " · $state"
}

internal fun RecorderScreenController.showSavedRecordingsDialog() {
    // The library cannot be opened while recording.
    if (recordingService?.isRecording() == true) {
        Toast.makeText(this, "録音中は保存済み録音を開けません", Toast.LENGTH_SHORT).show()
        return
    }
    activity.lifecycleScope.launch {
        val groups = withContext(Dispatchers.IO) { recordingFiles.savedRecordingGroups() }.asReversed()
        // The activity may have finished while the list loaded, and a dialog must not be shown on
        // it then.
        if (activity.isFinishing || activity.isDestroyed) return@launch
        val builder = AlertDialog.Builder(activity).setTitle("保存済み録音")
        if (groups.isEmpty()) {
            builder.setMessage("保存済みの録音はありません。")
        } else {
            // The index maps into the same reversed list that built the labels.
            builder.setItems(groups.map { it.label() }.toTypedArray()) { _, index -> showSavedRecordingActions(groups[index]) }
        }
        applyDialogTheme(builder.setNegativeButton("閉じる", null).show())
    }
}

private fun RecorderScreenController.showSavedRecordingActions(group: SavedRecordingGroup) {
    // A running job hides summarize and delete, so only the note action can remain. With no note
    // either, only a toast is shown.
    val running = group.jobStatus in RecorderScreenController.ACTIVE_SUMMARY_JOB_STATUSES
    val actions = buildList {
        if (!running) add("この録音を要約")
        if (group.noteId.isNotBlank()) add("学習ノートを開く")
        if (!running) add("この音声を削除")
    }
    if (actions.isEmpty()) {
        Toast.makeText(this, "この録音は要約中です", Toast.LENGTH_SHORT).show()
        return
    }
    // Actions are dispatched by their label text, so these strings must match the ones added in
    // buildList.
    val dialog = AlertDialog.Builder(activity)
        .setTitle(group.title.ifBlank { "保存済み録音" })
        .setItems(actions.toTypedArray()) { _, index ->
            when (actions[index]) {
                "この録音を要約" -> {
                    // Replaces the controller's loaded files with this group's files before
                    // enqueueing its summary.
                    recordedFiles.clear()
                    recordedFiles.addAll(group.files)
                    recordedFile = group.files.lastOrNull()
                    if (group.title.isNotBlank()) titleInput.setText(group.title)
                    if (group.courseName.isNotBlank()) {
                        selectedCourseName = group.courseName
                        courseInput.setText(group.courseName)
                    }
                    clearCompletedSummaryNote()
                    updateButtons(recording = false, hasFile = true, paused = false)
                    enqueueSummary()
                }
                "学習ノートを開く" -> activity.startActivity(StudyNotesActivity.createIntent(activity, group.noteId))
                else -> confirmDeleteSavedRecording(group.files) { showSavedRecordingsDialog() }
            }
        }
        .setNegativeButton("戻る") { _, _ -> showSavedRecordingsDialog() }
        .show()
    applyDialogTheme(dialog)
}

/**
 * Deletes the given audio after confirmation through [SummaryItemCleanup.deleteSavedRecording],
 * which keeps any transcribed text as a note first. [onDeleted] runs after a successful delete.
 */
internal fun RecorderScreenController.confirmDeleteSavedRecording(files: List<File>, onDeleted: () -> Unit) {
    // Only existing files are counted, sized in the message and passed to the cleanup.
    val targets = files.filter { it.exists() }
    if (targets.isEmpty()) {
        Toast.makeText(this, "削除できる録音がありません", Toast.LENGTH_SHORT).show()
        return
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle("この音声を削除しますか？")
        .setMessage("${targets.size}個の音声ファイル（${formatRecordingBytes(targets.sumOf { it.length() })}）を削除します。音声は元に戻せません。取得済みの文字起こしは学習ノートに残します。")
        .setNegativeButton("キャンセル", null)
        .setPositiveButton("削除", null)
        .create()
    // The positive button is rebound after show so the dialog stays open until the cleanup ends.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runRecorderCleanup(dialog = dialog, onSuccess = onDeleted) {
                SummaryItemCleanup(applicationContext).deleteSavedRecording(targets) {
                    recordingService?.isRecording() != false
                }
            }
        }
    }
    dialog.show()
    applyDialogTheme(dialog)
    // The delete button is coloured only after show, because getButton returns null before the
    // dialog is shown.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.bindRecorderColors { palette -> setTextColor(palette.critical) }
}
