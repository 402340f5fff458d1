/*
 * Builds the recorder screen's transcription-recovery dialogs as extensions on
 * RecorderScreenController. The job list comes from TranscriptionRecovery, and picking a job opens
 * a detail dialog with its chunk counts. From there the user goes either to an operations menu or
 * to removal choices. Operations and removals run on the activity's lifecycleScope with the
 * blocking work on Dispatchers.IO. They share the controller's recoveryBusy flag, so a new start
 * is ignored while one is running. A finished operation or a successful removal returns to the job
 * list.
 */
package com.example.wakayamaportal.study

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.example.wakayamaportal.media_summary_v2.ChunkRecoveryKind
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJob
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStatus
import com.example.wakayamaportal.media_summary_v2.MediaSummaryV2Enqueuer
import com.example.wakayamaportal.media_summary_v2.SegmentOperations
import com.example.wakayamaportal.media_summary_v2.SummaryItemCleanup
import com.example.wakayamaportal.media_summary_v2.TranscriptionRecovery
import com.example.wakayamaportal.ui.theme.applyPelbeNixNativeFont

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun RecorderScreenController.showTranscriptionRecovery() {
    // While a recovery or cleanup is running, nothing is shown.
    if (recoveryBusy) return
    val recovery = TranscriptionRecovery(applicationContext)
    val jobs = recovery.jobs()
    val dialog = if (jobs.isEmpty()) {
        AlertDialog.Builder(activity).setTitle("文字起こしの復旧")
            .setMessage("要確認の処理はありません。保存済みの学習ノートはノート一覧から確認できます。")
            .setPositiveButton("閉じる", null).show()
    } else {
        // Each row shows the title and a label: FAILED jobs read as needing review and every other
        // status as stopped. The tapped index maps back into the same jobs list.
        AlertDialog.Builder(activity).setTitle("文字起こしの復旧")
            .setItems(jobs.map { "${it.title} · ${if (it.status == MediaSummaryJobStatus.FAILED) "要確認" else "停止済み"}" }.toTypedArray()) { _, index ->
                showRecoveryJob(jobs[index])
            }.setNegativeButton("閉じる", null).show()
    }
    applyDialogTheme(dialog)
}

private fun RecorderScreenController.showRecoveryJob(job: MediaSummaryJob) {
    val recovery = TranscriptionRecovery(applicationContext)
    val chunks = recovery.chunks(job)
    // Counts chunks per ChunkRecoveryKind, and kinds with no chunks are absent from the map, hence
    // the ?: 0 defaults. For example, 10 chunks with 6 SAVED, 2 LOOKUP, 1 LEGACY_UNKNOWN and 1
    // UNSENT give "6/10区間", checking 3 and unsent 1.
    val kinds = chunks.groupingBy(recovery::kind).eachCount()
    val saved = kinds[ChunkRecoveryKind.SAVED] ?: 0
    val checking = (kinds[ChunkRecoveryKind.LOOKUP] ?: 0) +
        (kinds[ChunkRecoveryKind.LEGACY_UNKNOWN] ?: 0)
    val unsent = kinds[ChunkRecoveryKind.UNSENT] ?: 0
    val missing = kinds[ChunkRecoveryKind.MISSING_AUDIO] ?: 0
    val status = buildString {
        // With no chunk records no ratio can be given, so only whether saved text exists is
        // reported.
        if (chunks.isEmpty()) {
            append(
                if (recovery.hasSavedText(job)) {
                    "取得済みの本文があります（区間情報なし）"
                } else {
                    "区間情報はありません"
                }
            )
        } else {
            append("文字起こし取得済み ")
            append("$saved/${chunks.size}区間")
        }
        append("\n確認待ち $checking · 未処理 $unsent")
        append("\n音声がない区間 $missing")
        append("\n\n確認待ちの区間は自動で再送しません。まず保存済みの本文や処理状態を確認してください。")
    }
    // The first two entries are always restore (index 0) and lookup (index 1).
    val operations = buildList {
        add("保存本文を復元（通信なし）")
        add("要求IDで状態照会（音声送信なし）")
        // The optional entries follow in this order, so their indices vary with the job. The
        // handler below identifies them by label text; only indices 0 and 1 are fixed.
        if (recovery.hasSavedSummary(job)) add("保存済み要約をノートに保存（通信なし）")
        if (recovery.hasSavedText(job)) add("保存済み本文をノートに残す（通信なし）")
        if (recovery.canResume(job)) add("未完了区間から再開")
    }
    fun openOperations() {
        val dialog = AlertDialog.Builder(activity).setTitle("復旧操作")
            .setItems(operations.toTypedArray()) { _, index ->
                val selected = operations[index]
                // The resume entry is matched by its label and lookup by index 1. Any other entry
                // uses its own label as the confirmation message.
                val message = when {
                    selected == "未完了区間から再開" ->
                        "保存済み区間は再利用します。未送信区間の送信と既存要求の確認・再開を行い、全文が揃ったらAI要約します。利用枠を消費する場合があります。"
                    index == 1 ->
                        "保存済み要求IDの状態だけをサーバーに問い合わせます。新しい要求や音声は送信しません。"
                    else -> selected
                }
                val confirm = AlertDialog.Builder(activity).setTitle(selected)
                    .setMessage(message).setNegativeButton("キャンセル", null)
                    .setPositiveButton("実行") { _, _ ->
                        if (recoveryBusy) return@setPositiveButton
                        recoveryBusy = true
                        progress.visibility = View.VISIBLE
                        activity.lifecycleScope.launch {
                            val result = withContext(Dispatchers.IO) {
                                runCatching {
                                    // Resume re-checks canResume on the IO thread. If that no
                                    // longer holds, the thrown error becomes a failure result, and
                                    // its message is what the toast shows.
                                    if (selected == "未完了区間から再開") {
                                        if (!recovery.canResume(job)) {
                                            error("Check failed.")
                                        }
                                        MediaSummaryV2Enqueuer.resumeExisting(
                                            applicationContext,
                                            job.jobId
                                        )
                                        "既存のジョブを再開しました。"
                                    } else
                                        SegmentOperations.runExclusive(job.jobId) {
                                            // All other operations run inside
                                            // SegmentOperations.runExclusive keyed by the job id.
                                            // The saved-summary entry is tested by label before
                                            // indices 0 and 1. Whatever remains, which is the
                                            // keep-saved-text entry, falls through to
                                            // savePartialNote.
                                            if (selected == "保存済み要約をノートに保存（通信なし）") {
                                                recovery.saveCompletedSummary(job)
                                                return@runExclusive "AIを再実行せず、保存済み要約をノートに保存しました。"
                                            }
                                            if (index == 0) {
                                                // The result of restoreLocal is placed in front of
                                                // the message text.
                                                return@runExclusive "${recovery.restoreLocal(job)}" +
                                                        "区間を復元しました。"
                                            }
                                            if (index == 1) {
                                                return@runExclusive "${recovery.lookup(job)}" +
                                                        "区間の本文を取得しました。未取得区間は保持しています。"
                                            }
                                            recovery.savePartialNote(job)
                                            "復旧した本文をノートに保存しました。"
                                        }
                                }
                            }
                            // The flag and the progress view are reset on success and failure
                            // alike, and before the activity check. A closed activity therefore
                            // never leaves the controller busy.
                            recoveryBusy = false
                            progress.visibility = View.GONE
                            // If the activity is finishing or destroyed, the toast and the
                            // reopened list are skipped.
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                val text = result.fold(
                                    onSuccess = { it },
                                    onFailure = { it.message ?: "復旧を完了できませんでした。" }
                                )
                                Toast.makeText(
                                    activity,
                                    text,
                                    Toast.LENGTH_LONG
                                ).show()
                                // Reopens the job list so the statuses shown reflect the operation
                                // just run.
                                showTranscriptionRecovery()
                            }
                        }
                    }.show()
                applyDialogTheme(confirm)
            }.setNegativeButton("閉じる", null).show()
        applyDialogTheme(dialog)
    }
    // lateinit lets the button listeners, which are built before the dialog, dismiss it. It is
    // assigned when the dialog is shown below, before any button can be clicked.
    lateinit var detailDialog: AlertDialog
    val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(8))
    }
    val operationsButton = Button(activity).apply {
        text = "操作を選ぶ"
        applyButtonStyle(true, { it.info }, { it.onSemantic })
        // The details dialog is dismissed first so that only the operations menu remains open.
        setOnClickListener { detailDialog.dismiss(); openOperations() }
    }
    content.addView(operationsButton, matchWrap())
    val dismissButton = Button(activity).apply {
        text = "削除"
        applyTextActionStyle(true)
        gravity = Gravity.CENTER
        setOnClickListener {
            detailDialog.dismiss()
            showRecoveryRemovalChoices(job)
        }
    }
    content.addView(dismissButton, matchWrap(top = 4))
    content.addView(TextView(activity).apply {
        setTextAppearance(android.R.style.TextAppearance_Material_Subhead)
        applyPelbeNixNativeFont()
        bindRecorderColors { palette -> setTextColor(palette.primary) }
        text = status
    }, matchWrap(16, 8))
    // The back button returns to the job list rather than just closing.
    detailDialog = AlertDialog.Builder(activity).setTitle(job.title)
        .setView(ScrollView(activity).apply { addView(content) })
        .setNegativeButton("一覧に戻る") { _, _ -> showTranscriptionRecovery() }
        .show().also { applyDialogTheme(it) }
}

private fun RecorderScreenController.showRecoveryRemovalChoices(job: MediaSummaryJob) {
    val options = arrayOf("一覧から削除（音声は残す）", "保存音声も削除")
    // Index 1 means the audio is deleted too, and any other pick keeps it. Cancel at either step
    // goes back to this job's detail dialog.
    val firstDialog = AlertDialog.Builder(activity)
        .setTitle("この処理を整理")
        .setItems(options) { _, index ->
            val deleteAudio = index == 1
            val confirmDialog = AlertDialog.Builder(activity)
                .setTitle(if (deleteAudio) "保存音声も削除しますか？" else "一覧から削除しますか？")
                .setMessage(
                    job.title + "\n\n" +
                        if (deleteAudio) {
                            "音声を削除し、この処理を一覧から外します。音声は元に戻せません。\n\n" +
                                "作成済みノートは残します。取得済みの文字起こしも学習ノートで読めるように保存し、AIは再実行しません。\n\n" +
                                "ほかの処理が使っている音声は削除できません。"
                        } else {
                            "この処理を一覧から外します。音声と作成済みノートは残します。\n\n" +
                                "取得済みの文字起こしは学習ノートで読めるように保存します。AIは再実行しません。"
                        }
                )
                .setNegativeButton("キャンセル") { _, _ -> showRecoveryJob(job) }
                .setPositiveButton(if (deleteAudio) "音声も削除" else "一覧から削除", null)
                .create()
            // The positive button gets its own click listener once the dialog is shown, replacing
            // the default that would dismiss it. The dialog therefore stays open while cleanup
            // runs and can show an error message.
            confirmDialog.setOnShowListener {
                val deleteButton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                deleteButton.setOnClickListener {
                    runRecorderCleanup(
                        dialog = confirmDialog,
                        onSuccess = { showTranscriptionRecovery() }
                    ) {
                        SummaryItemCleanup(applicationContext).dismissJob(
                            expected = job,
                            deleteAudio = deleteAudio,
                            recordingActive = {
                                // Unknown recorder state counts as recording.
                                val service = recordingService
                                !(service != null && !service.isRecording())
                            }
                        )
                    }
                }
            }
            confirmDialog.show()
            applyDialogTheme(confirmDialog)
            // Done after show, because the dialog's buttons exist only once it has been shown.
            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).bindRecorderColors { palette ->
                setTextColor(palette.critical)
            }
        }
        .setNegativeButton("キャンセル") { _, _ -> showRecoveryJob(job) }
        .show()
    applyDialogTheme(firstDialog)
}

/**
 * Runs a blocking cleanup action on IO for an already open confirmation dialog. It refuses while
 * busy, or while the recorder service is missing or recording. Failure is reported inside the
 * dialog instead of closing it.
 */
internal fun RecorderScreenController.runRecorderCleanup(
    dialog: AlertDialog,
    onSuccess: () -> Unit,
    action: () -> Unit
) {
    if (recoveryBusy) return
    val service = recordingService
    // A null service is treated like an active recording. The refusal is written into the dialog's
    // message, and the dialog stays open.
    if (service == null || service.isRecording()) {
        dialog.setMessage("録音状態を確認できないか、録音中です。録音を停止してからやり直してください。")
        return
    }

    recoveryBusy = true
    // The dialog is made non-cancelable and both buttons are disabled, so it can't be dismissed
    // and the action can't be repeated mid-run.
    dialog.setCancelable(false)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
    activity.lifecycleScope.launch {
        val result = runCatching {
            // runCatching wraps withContext, so an exception thrown on the IO thread comes back as
            // a failure result.
            withContext(Dispatchers.IO) { action() }
        }
        // Cleared before the activity check, so later runs are not blocked even when the UI is
        // gone.
        recoveryBusy = false
        if (activity.isFinishing || activity.isDestroyed) return@launch
        dialog.setCancelable(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
        result.onSuccess {
            // Drops in-memory references to files that no longer exist after the cleanup.
            // Retention and button states are then rendered from the files that remain.
            recordedFiles.removeAll { file -> !file.exists() }
            if (recordedFile != null && !recordedFile!!.exists()) recordedFile = null
            renderRecordingRetention()
            updateButtons(
                recording = false,
                hasFile = recordedAudioFiles().isNotEmpty()
            )
            statusText.text = "選択した項目を整理しました。"
            // Only a successful cleanup dismisses the dialog. On failure it stays open, with the
            // error replacing its message.
            dialog.dismiss()
            onSuccess()
        }.onFailure { throwable ->
            dialog.setMessage(
                throwable.message ?: "削除できませんでした。一覧の項目は残しています。"
            )
        }
    }
}
