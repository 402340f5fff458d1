/*
 * Holds one app-wide editing session for a memo report draft. It loads the document from disk at
 * start, exposes it as a StateFlow and writes edits back after a 300 ms pause. AI requests and
 * saving to study notes follow one path: refuse while busy or unwritable, mark busy, persist, run
 * the blocking call on the IO dispatcher, apply the result and persist again. A mutex keeps the
 * debounced and explicit saves from overlapping. The pending request id is written before sending,
 * so the next load can report an interrupted request instead of resending it.
 */
package com.example.wakayamaportal.report

import android.content.Context
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.media_summary_v2.SupabaseSummaryClient
import com.example.wakayamaportal.study.StudyNoteStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The three function parameters are injected so the controller never builds a network or notes
 * client itself; authorize signals refusal by throwing, and the exception message is shown to the
 * user.
 */
class ReportController(
    private val store: ReportDraftStore,
    private val send: (org.json.JSONObject) -> org.json.JSONObject,
    private val saveNote: (MemoReportDraft, Long?) -> Long,
    private val authorize: () -> Unit = {}
) {
    // Main.immediate keeps every state update on the main thread, and SupervisorJob keeps one
    // failed launch from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val disk = Mutex()
    private val mutable = MutableStateFlow(ReportUiState())
    val state: StateFlow<ReportUiState> = mutable.asStateFlow()
    // The pending debounced save; each path that saves on its own cancels it first.
    private var delayed: Job? = null
    init {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { store.load() } }.onSuccess {
                // Only a successful load sets writable to true; the failure branch leaves it at
                // the ReportUiState default.
                mutable.value = ReportUiState(it, true,
                    busy = false,
                    writable = true,
                    message = if (it.pending == null) "入力はこの端末に自動保存されます。" else
                        "前回の作成結果を確認できませんでした。自動再送はしません。再作成すると追加の利用が発生する場合があります。")
            }.onFailure { e -> mutable.value = ReportUiState(loaded = true,
                message = "下書きを読めませんでした。元データは保持しています。${e.message}") }
        }
    }
    fun update(change: (MemoReportDraft) -> MemoReportDraft): Boolean =
        updateDocument { it.copy(draft = change(it.draft)) }
    // Returns false and changes nothing when the state is unwritable or busy, or when change
    // throws. Each accepted edit restarts the timer, so edits at 0, 200 and 400 ms produce one
    // write at about 700 ms.
    fun updateDocument(change: (ReportDocument) -> ReportDocument): Boolean {
        val current = mutable.value
        if (!current.writable || current.busy) return false
        val changed = runCatching { change(current.document) }.getOrElse {
            message(it.message ?: "変更できませんでした。"); return false
        }
        mutable.value = current.copy(document = changed, message = "保存中…")
        delayed?.cancel()
        // Debounce disk writes while edits keep coming in.
        delayed = scope.launch { delay(300); persist() }
        return true
    }
    private fun message(text: String) { mutable.value = mutable.value.copy(message = text) }
    // The snapshot is read inside the lock, so the write carries the newest document at that
    // moment. The saved message appears only if nothing is busy and no newer edit arrived
    // meanwhile. Callers use false to stop before sending anything.
    private suspend fun persist(): Boolean = disk.withLock {
        val snapshot = mutable.value.document
        runCatching { withContext(Dispatchers.IO) { store.save(snapshot) } }
            .onSuccess { if (!mutable.value.busy && mutable.value.document == snapshot)
                message("この端末に保存済み") }
            .onFailure { message("保存できませんでした。画面の入力は残っています。${it.message}"); return@withLock false }
        true
    }
    // Checks only writable, not busy, so it can run while a request is in flight.
    fun flush() {
        if (!mutable.value.writable) return
        delayed?.cancel()
        scope.launch { persist() }
    }
    // Validation, authorization or number-parsing failures surface through request as a message,
    // with no state change.
    fun generate(thinkingLevel: String = "") = request("report") { document ->
        val input = document.draft.generationInput(document.library)
        input.validate()
        input.prompt().payload(
            input.target.toInt(),
            thinkingLevel
        )
    }
    fun questions() = request("questions") { document ->
        val input = document.draft.baseInput(document.library)
        input.validate()
        org.json.JSONObject()
            .put("mode", "generate_report_questions")
            .put("input", input.prompt().input)
            .put("instructions", input.prompt().instructions)
            .put("level", document.draft.interview.level.name)
            .put("consent", true)
            .put("assistance_version", "report-assistance-v1")
    }
    // The require message is the text request shows when the input is empty or longer than 20,000
    // characters.
    fun organizeBackground() = request("background") { document ->
        require(document.backgroundInput.isNotBlank() && document.backgroundInput.length <= 20_000) {
            "箇条書きは1〜20,000文字で入力してください。"
        }
        org.json.JSONObject()
            .put("mode", "organize_report_background")
            .put("raw", document.backgroundInput)
            .put("consent", true).put("assistance_version", "report-assistance-v1")
    }
    private fun request(kind: String, payload: (ReportDocument) -> org.json.JSONObject) {
        val current = mutable.value
        if (!current.writable || current.busy) return
        // authorize runs before the payload is built, so a locked state never reaches validation
        // or the network.
        val rendered = runCatching { authorize(); payload(current.document) }.getOrElse {
            message(it.message.orEmpty()); return
        }
        delayed?.cancel()
        val id = UUID.randomUUID().toString()
        // The id and kind are set before the send, so a crash mid-request leaves pending set, and
        // the next load shows the warning message.
        mutable.value = current.copy(
            document = current.document.copy(pending = id, pendingKind = kind),
            busy = true, message = "AIで処理中…画面を離れても処理を続けます。")
        scope.launch {
            // If this first save fails, nothing is sent.
            if (!persist()) {
                mutable.value = mutable.value.copy(busy = false)
                return@launch
            }
            // Edits are refused while busy, so this document matches what was just persisted.
            val document = mutable.value.document
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val response = send(rendered)
                    // Keep the raw response under the request id; a failure here is ignored.
                    runCatching { store.saveResult(id, response) }
                    applyReportDocumentResponse(document, response)
                }
            }
            val updated = result.getOrNull()
            if (updated != null) {
                mutable.value = mutable.value.copy(document = updated)
                // Busy is still true during this persist, which suppresses its generic message.
                // The kind-specific message replaces it only when the save worked.
                val saved = persist()
                mutable.value = mutable.value.copy(busy = false)
                if (saved) message(when (kind) {
                    "questions" -> "事前質問を用意しました。答えられるものだけ入力してください。"
                    "background" -> "背景を整理しました。内容を確認し、今回使う項目を選んでください。"
                    else -> "作成しました。提出前に内容と出典を確認してください。"
                })
            } else {
                // The pending id stays in the in-memory document, and nothing is resent.
                mutable.value = mutable.value.copy(busy = false)
                message("作成結果を取得できませんでした。入力と前の本文・回答は保持しています。自動再送はしません。${result.exceptionOrNull()?.message}")
            }
        }
    }
    fun saveToNotes() {
        val current = mutable.value
        // Saving needs a non-blank body.
        if (!current.writable || current.busy || current.document.draft.body.isBlank()) return
        delayed?.cancel()
        val draft = current.document.draft.let {
            // The note id is assigned once and then reused, so repeated saves target the same
            // note.
            if (it.savedNoteId == null) it.copy(savedNoteId = UUID.randomUUID().toString())
            else it
        }
        mutable.value = current.copy(
            document = current.document.copy(draft = draft), busy = true)
        scope.launch {
            if (!persist()) { mutable.value = mutable.value.copy(busy = false); return@launch }
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Passes the revision from before this save. The returned revision is stored
                    // for the next call.
                    saveNote(draft, current.document.noteRevision)
                }
            }
            val noteRevision = result.getOrNull()
            if (noteRevision != null) {
                mutable.value = mutable.value.copy(document = mutable.value.document
                    .copy(noteRevision = noteRevision))
                val saved = persist()
                mutable.value = mutable.value.copy(busy = false)
                if (saved) message("学習ノートに保存しました。")
            } else {
                mutable.value = mutable.value.copy(busy = false)
                message("ノートに保存できませんでした。下書きは残っています。${result.exceptionOrNull()?.message}")
            }
        }
    }
    fun newReport() {
        update { it.newReport() }
        // Skipped when busy or unwritable. Otherwise pending and noteRevision are cleared, and
        // flush writes at once instead of waiting out the debounce that update scheduled.
        if (!mutable.value.busy && mutable.value.writable) {
            mutable.value = mutable.value.copy(document = mutable.value.document.copy(
                pending = null, noteRevision = null))
            flush()
        }
    }
    companion object {
        @Volatile private var instance: ReportController? = null
        fun get(context: Context): ReportController = instance ?: synchronized(this) {
            instance ?: context.applicationContext.let { applicationContext ->
                ReportController(
                    ReportDraftStore(File(applicationContext.filesDir, "memo-report")),
                    { SupabaseSummaryClient(applicationContext).postJson(it) },
                    { draft, revision -> StudyNoteStore(applicationContext)
                        .saveReportDraft(draft, revision) },
                    { if (!AiAccess.isAiUnlocked(applicationContext))
                        // Throwing here is how a locked AI state blocks request; the locked
                        // message becomes the user-facing message.
                        throw IllegalStateException(AiAccess.lockedMessage()) }
                )
            }.also { instance = it }
        }
    }
}
