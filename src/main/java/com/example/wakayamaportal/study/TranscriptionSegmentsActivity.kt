package com.example.wakayamaportal.study

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.example.wakayamaportal.ui.theme.WakayamaPortalTheme
import com.example.wakayamaportal.ui.theme.loadPelbeNixTheme
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.media_summary_v2.ChunkRecoveryKind
import com.example.wakayamaportal.media_summary_v2.MediaSummaryJobStore
import com.example.wakayamaportal.media_summary_v2.SegmentOperations
import com.example.wakayamaportal.media_summary_v2.TranscriptionRecovery
import com.example.wakayamaportal.media_summary_v2.formatMediaSummaryDuration
import com.example.wakayamaportal.ui.theme.AlertDialog
import com.example.wakayamaportal.ui.theme.Button
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import com.example.wakayamaportal.ui.theme.pelbeNixShape

class TranscriptionSegmentsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Bar icons turn dark only when the saved theme is not dark, keeping them readable
            // behind edge-to-edge content.
            val light = !loadPelbeNixTheme(this@TranscriptionSegmentsActivity).isDark
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = isAppearanceLightStatusBars
        }
        setContent {
            WakayamaPortalTheme {
                // Back simply finishes this activity; nothing else is returned.
                TranscriptionSegmentsScreen(onBack = { finish() })
            }
        }
    }
}

/*
 * Shows saved transcription jobs and their segments, and lets the user ask for restore, lookup or
 * retry on one segment at a time. Jobs and segments are reloaded from MediaSummaryJobStore on each
 * recomposition, and the job list is rebuilt whenever SegmentOperations publishes a new state or
 * the refresh counter changes. The screen has two modes: a job list when no job id is selected,
 * and a segment list for the selected job. Each per-segment action is confirmed first, in a
 * dialog, and only then handed to SegmentOperations.start; any exception it throws becomes the red
 * message at the top.
 */
@Composable
fun TranscriptionSegmentsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Both helpers are remembered so they are built once per composition of this screen rather
    // than on every recomposition.
    val store = remember { MediaSummaryJobStore(context) }
    val recovery = remember { TranscriptionRecovery(context) }
    val operation by SegmentOperations.state.collectAsState()
    var refresh by remember { mutableIntStateOf(0) }
    // The keys make the list reload whenever the shared operation state changes or the refresh
    // button bumps the counter; the newest updatedAt comes first.
    val jobs = remember(operation, refresh) {
        store.loadListedJobs().sortedByDescending { it.updatedAt }
    }
    // The selected job and the open segment survive configuration changes through
    // rememberSaveable, while the pending confirmation and the error message are plain remember
    // and reset.
    var selectedJobId by rememberSaveable { mutableStateOf<String?>(null) }
    var openedChunk by rememberSaveable { mutableStateOf<Int?>(null) }
    var confirm by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Looked up by id in the freshly loaded list, so a job that is no longer listed yields null
    // and the job list is shown instead of its segments.
    val selected = jobs.firstOrNull { it.jobId == selectedJobId }

    // Back is intercepted only while a job is selected; it returns to the job list and also clears
    // the open segment, so reopening a job never shows a stale expanded text.
    BackHandler(enabled = selectedJobId != null) {
        selectedJobId = null; openedChunk = null
    }
    Scaffold(
        modifier = Modifier.fillMaxSize().pelbeNixBackdrop(),
        containerColor = Color.Transparent,
        topBar = {
            Column(Modifier.statusBarsPadding().padding(12.dp)) {
                // Mirrors the BackHandler: with no job selected it leaves the screen, otherwise it
                // performs the same reset of both selection fields.
                OutlinedButton(
                    { if (selectedJobId == null) onBack() else { selectedJobId = null; openedChunk = null } },
                ) { Text(if (selectedJobId == null) "戻る" else "処理一覧へ戻る") }
                Text("文字起こしの区間", style = MaterialTheme.typography.titleLarge)
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).testTag("transcription-segments"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "処理中の区間も含め、保存済みの区間本文を確認できます。" +
                        "失敗や中断後は本文未保存の区間だけを復元できます。" +
                        "保存済み本文は再送しません。失敗・未送信の区間だけを再送できます。" +
                        "区間の再送/再開は、失敗または中断後で別処理が実行中ではない場合だけ可能です。" +
                        "通知/状態は保存されたジョブの状態に対応します。画面を閉じても要求IDまたは復元処理は停止しません。",
                )
            }
            // Shows the shared operation status text only when it is non-blank.
            if (operation.message.isNotBlank()) item {
                Text(operation.message)
            }
            // Holds the last failure text from starting an operation; it is drawn in the error
            // color.
            message?.let {
                item {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
            item {
                // Refresh is disabled while an operation is busy; incrementing the counter is the
                // only way to force the remember block above to reload without an operation
                // change.
                OutlinedButton(
                    { refresh += 1 },
                    enabled = !operation.busy
                ) { Text("更新") }
            }
            if (selected == null) {
                // The empty state is marked as a polite live region with error semantics so
                // accessibility services announce it.
                if (jobs.isEmpty()) item {
                    Text(
                        "確認できる文字起こしジョブがありません。",
                        Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite; error("確認できる文字起こしジョブがありません。")
                        })
                }
                // Job ids are used as lazy keys, so they must be unique within the list; each card
                // loads that job's chunks just to show their count.
                items(jobs, key = { it.jobId }) { job ->
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = pelbeNixShape(12),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(job.title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                "区間数: ${store.loadChunks(job.jobId).size}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Selecting a job also clears the open segment, so no segment text is
                            // expanded when its segments first appear.
                            OutlinedButton({ selectedJobId = job.jobId; openedChunk = null }) {
                                Text("区間を見る")
                            }
                        }
                    }
                }
            } else {
                item { Text(selected.title, style = MaterialTheme.typography.titleMedium) }
                // Sorted by chunkIndex, which also builds every lazy key below; two chunks with
                // the same index would produce duplicate keys.
                val chunks = store.loadChunks(selected.jobId).sortedBy { it.chunkIndex }
                if (chunks.isEmpty()) item {
                    Text(
                        "区間情報はありません。",
                        Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite; error("区間情報はありません。")
                        })
                }
                chunks.forEach { chunk ->
                    val kind = runCatching { recovery.kind(chunk) }.getOrDefault(ChunkRecoveryKind.MISSING_AUDIO)
                    // Write actions are enabled only when the job's status is in the recoverable
                    // set and no operation is running; the value is the same for every chunk of
                    // the job.
                    val writable = selected.status in TranscriptionRecovery.recoverable && !operation.busy
                    item(key = "header-${chunk.chunkIndex}") {
                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = pelbeNixShape(12),
                            color = MaterialTheme.colorScheme.surface,
                        ) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The label is one-based; for example chunkIndex 0 with startMs 0
                                // is shown as 区間1 starting at the formatted zero time.
                                Text(
                                    "区間${chunk.chunkIndex + 1} · ${formatMediaSummaryDuration(chunk.startMs)}～${formatMediaSummaryDuration(chunk.endMs)}",
                                    style = MaterialTheme.typography.titleSmall
                                )
                                Text(
                                    when (kind) {
                                        ChunkRecoveryKind.SAVED -> "保存済み"; ChunkRecoveryKind.LOOKUP -> "結果を確認できます"
                                        ChunkRecoveryKind.UNSENT -> "未送信"; ChunkRecoveryKind.MISSING_AUDIO -> "音声なし"
                                        ChunkRecoveryKind.LEGACY_UNKNOWN -> "以前の未完了データ（再送対象外）"
                                    }, style = MaterialTheme.typography.bodySmall
                                )
                                OutlinedButton(
                                    {
                                        // Tapping the open segment closes it, and tapping another
                                        // one switches to it, so at most one segment text is
                                        // expanded.
                                        openedChunk = if (openedChunk == chunk.chunkIndex) null
                                        else chunk.chunkIndex
                                    },
                                ) {
                                    Text(if (openedChunk == chunk.chunkIndex) "本文を閉じる" else "保存本文を見る")
                                }
                            }
                        }
                    }
                    // A chunk error gets its own lazy item only when its text is non-blank.
                    chunk.errorMessage.takeIf { it.isNotBlank() }?.let { error ->
                        item(key = "error-${chunk.chunkIndex}") {
                            Text(
                                error,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    if (openedChunk == chunk.chunkIndex) item(key = "text-${chunk.chunkIndex}") {
                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = pelbeNixShape(12),
                            color = MaterialTheme.colorScheme.surface
                        ) {
                            // The expanded text is capped at 280dp and scrolls with its own scroll
                            // state inside the lazy list; SelectionContainer lets the user copy
                            // it.
                            SelectionContainer(
                                Modifier.fillMaxWidth().heightIn(max = 280.dp)
                                    .verticalScroll(rememberScrollState()).padding(12.dp)
                            ) {
                                // A blank transcript shows a placeholder instead of an empty box.
                                Text(chunk.transcript.ifBlank { "この区間の本文は未取得です。" })
                            }
                        }
                    }
                    // Actions are offered only for chunks without saved text. Restore is offered
                    // for every such chunk, lookup only for LOOKUP, and retry for LOOKUP or
                    // UNSENT, so SAVED, MISSING_AUDIO and LEGACY_UNKNOWN chunks get restore alone.
                    if (chunk.transcript.isBlank()) {
                        item(key = "restore-${chunk.chunkIndex}") {
                            OutlinedButton(
                                { confirm = chunk.chunkIndex to "restore" },
                                Modifier.fillMaxWidth(), enabled = writable
                            ) { Text("失敗前の本文を復元する") }
                        }
                        if (kind == ChunkRecoveryKind.LOOKUP) item(key = "lookup-${chunk.chunkIndex}") {
                            OutlinedButton(
                                { confirm = chunk.chunkIndex to "lookup" },
                                Modifier.fillMaxWidth(), enabled = writable
                            ) { Text("保存済み状態を確認する") }
                        }
                        if (kind == ChunkRecoveryKind.LOOKUP || kind == ChunkRecoveryKind.UNSENT) {
                            item(key = "retry-${chunk.chunkIndex}") {
                                Button(
                                    { confirm = chunk.chunkIndex to "retry" },
                                    Modifier.fillMaxWidth(), enabled = writable
                                ) { Text("この区間を再送・再処理する") }
                            }
                        }
                    }
                }
            }
        }
        // The pending action is stored as a pair of chunk index and action name; the dialog's else
        // branch covers "restore".
        confirm?.let { (index, action) ->
            AlertDialog(
                { confirm = null },
                title = { Text("区間${index + 1}の操作") },
                text = {
                    Text(
                        when (action) {
                            "retry" -> "選択した区間だけを送信・再開します。保存済み要求IDは再利用します。利用枠を消費する場合があります。処理中は画面を閉じても継続し、結果は端末に保存します。"
                            "lookup" -> "保存済み要求IDの状態を1回照会します。新しい音声は送信しません。"
                            else -> "この区間の保存済み本文を通信せず復元します。"
                        })
                },
                confirmButton = {
                    Button({
                        // The dialog is dismissed before starting, so it closes even when start
                        // fails.
                        confirm = null
                        // checkNotNull throws if the selected job disappeared while the dialog was
                        // open; that exception, like any thrown by start, is caught and its
                        // message is shown instead of crashing.
                        runCatching { SegmentOperations.start(context, checkNotNull(selected), index, action) }
                            .onFailure { message = it.message }
                    }) { Text("開始") }
                },
                dismissButton = {
                    OutlinedButton(
                        { confirm = null },
                    ) { Text("閉じる") }
                },
            )
        }
    }
}
