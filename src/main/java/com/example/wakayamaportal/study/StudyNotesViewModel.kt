/*
 * Holds the notes screen state in one StateFlow and mirrors the selection, browse settings and
 * memo draft into SavedStateHandle, so a recreated screen resumes with the same note and unsaved
 * text. Every change goes through update, which applies a copy function and then writes those
 * fields back. Loads run on the IO dispatcher through the repository, and a version counter keeps
 * only the newest result. User edits go through edit, which ignores new requests while one is busy
 * or before the first load finishes. Report generation has its own generating flag, and its
 * generate-and-store step is not interrupted by cancellation.
 */
package com.example.wakayamaportal.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class StudyNotesViewModel(
    application: Application,
    private val saved: SavedStateHandle,
) : AndroidViewModel(application) {
    private val repository = StudyNotesRepository(application)
    private val reportService = ReportMaterialService(application)
    /**
     * The initial state is rebuilt from the keys that update writes. A draft is restored only when
     * draft_id was saved, with a missing base or text read as an empty string, and an absent enum
     * name is passed to from as an empty string.
     */
    private val mutableState = MutableStateFlow(
        StudyNotesUiState(
            noteId = saved.get<String>("selected_note"),
            course = saved.get<String>("selected_course"),
            query = saved.get<String>("query").orEmpty(),
            reviewFilter = NoteReviewFilter.from(saved.get<String>("review_filter").orEmpty()),
            order = NoteOrder.from(saved.get<String>("note_order").orEmpty()),
            flatList = saved.get<Boolean>("flat_list") ?: false,
            draft = saved.get<String>("draft_id")?.let {
                NoteMemoDraft(
                    it,
                    saved.get<String>("draft_base").orEmpty(),
                    saved.get<String>("draft_text").orEmpty(),
                )
            },
        ),
    )
    internal val state = mutableState.asStateFlow()
    /**
     * refreshJob lets only one refresh run at a time, and loadVersion counts reload calls so a
     * result that arrives late can be recognised.
     */
    private var refreshJob: Job? = null
    private var loadVersion = 0L

    // 画面の復元で二重初期化しない。
    internal fun initialize(noteId: String?, review: Boolean = false) {
        // The flag is kept in the saved state, so only the first call per saved-state instance
        // applies noteId. Review mode forces unreviewed notes, oldest first, in a flat list;
        // otherwise the restored filter and order are kept.
        if (saved.get<Boolean>("initialized") == true) return
        saved.set("initialized", true)
        update {
            it.copy(
                noteId = noteId,
                reviewFilter = if (review) NoteReviewFilter.UNREVIEWED else it.reviewFilter,
                order = if (review) NoteOrder.OLDEST else it.order,
                flatList = review || it.flatList,
            )
        }
    }

    // 進行中の更新があれば新しい要求を積まない。
    internal fun refresh() {
        if (refreshJob?.isActive == true) return
        // Local notes are loaded first so the list appears before syncing. A sync failure only
        // sets a message and the notes are still reloaded, and a failed reload sets the other
        // message. The finally block clears refreshing even on cancellation.
        refreshJob = viewModelScope.launch {
            update { it.copy(refreshing = true) }
            try {
                reload()
                try {
                    withContext(Dispatchers.IO) { repository.sync() }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that leaving the screen is not reported as a
                    // sync failure.
                    throw error
                } catch (_: Exception) {
                    update { it.copy(error = "同期できませんでした。端末に保存されたノートを表示しています。") }
                }
                // 同期の成否にかかわらず最新状態へ追従する。
                reload()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                update { it.copy(error = "ノートを読み込めませんでした。保存データは変更していません。再読み込みしてください。") }
            } finally {
                update { it.copy(refreshing = false) }
            }
        }
    }

    private suspend fun reload() {
        // The counter is incremented before switching to IO. For example, if refresh takes version
        // 3 and a later save takes 4, the version 3 result that arrives afterwards is dropped.
        val version = ++loadVersion
        val (notes, courses) = withContext(Dispatchers.IO) {
            val notes = repository.load()
            notes to repository.courseNames(notes)
        }
        // 遅れて届いた古い結果が新しい状態を巻き戻さない。
        if (version != loadVersion) return
        update { current ->
            val selected = notes.firstOrNull { it.id == current.noteId }
            // 選択中ノートの下書きは refreshed で最新のノートへ合わせる。
            val draft = when {
                // If the selected note is missing from the reload, the draft is kept as it is so
                // typed text survives. A draft that belongs to another note is replaced with a
                // fresh one from the selected note.
                selected == null -> current.draft
                current.draft?.noteId == selected.id -> current.draft.refreshed(selected)
                else -> NoteMemoDraft.from(selected)
            }
            current.copy(notes = notes, courses = courses, draft = draft, loaded = true)
        }
    }

    /**
     * Opening a course clears the selected note and its draft. openNote always starts a new draft
     * from the note, so any earlier draft text is discarded.
     */
    internal fun openCourse(course: String) = update { it.copy(course = course, noteId = null, draft = null) }
    internal fun openNote(note: StudyNote) = update { it.copy(noteId = note.id, draft = NoteMemoDraft.from(note)) }

    /**
     * Goes back one level: from a note to its course (clearing draft and conflict), otherwise from
     * the course to the top level.
     */
    internal fun back() = update {
        if (it.noteId != null) it.copy(noteId = null, draft = null, conflict = null)
        else it.copy(course = null)
    }

    internal fun query(value: String) = update { it.copy(query = value) }
    internal fun reviewFilter(value: NoteReviewFilter) = update { it.copy(reviewFilter = value) }
    internal fun order(value: NoteOrder) = update { it.copy(order = value) }
    internal fun flatList(value: Boolean) = update { it.copy(flatList = value) }

    /**
     * The course and flatList are left unchanged.
     */
    internal fun resetBrowse() = update {
        it.copy(
            query = "",
            reviewFilter = NoteReviewFilter.ALL,
            order = NoteOrder.NEWEST,
        )
    }

    // ここでは表示中の下書きだけを更新する。
    internal fun memo(value: String) = update { it.copy(draft = it.draft?.copy(text = value)) }
    internal fun clearError() = update { it.copy(error = null) }
    internal fun clearMessage() = update { it.copy(message = null) }
    internal fun dismissConflict() = update { it.copy(conflict = null) }

    internal fun useLatestMemo() {
        update {
            // 競合した最新のメモがあれば下書きをそれで置き換える。
            val latest = it.conflict
            // Without a conflict the current draft stays.
            val draft = latest?.let(NoteMemoDraft::from) ?: it.draft
            it.copy(draft = draft, conflict = null)
        }
    }

    internal fun saveMemo(afterSave: () -> Unit = {}) {
        // The draft is captured before the save starts and is later compared with what the user
        // typed during the save.
        val draft = state.value.draft ?: return
        edit("メモを保存しました") {
            when (val result = withContext(Dispatchers.IO) { repository.saveMemo(draft) }) {
                is MemoSaveResult.Saved -> {
                    update {
                        val fresh = NoteMemoDraft.from(result.note)
                        val current = it.draft
                        // Text typed while the save was running is kept on top of the freshly
                        // saved note. For example, if "abc" was saved and the field now reads
                        // "abcd", next keeps "abcd".
                        val next = if (current != null && current.noteId == fresh.noteId && current.text != draft.text) {
                            fresh.copy(text = current.text)
                        } else {
                            fresh
                        }
                        it.copy(draft = next, conflict = null)
                    }
                    // afterSave runs only on Saved and only after the reload.
                    reload()
                    afterSave()
                    true
                }

                is MemoSaveResult.Conflict -> {
                    // The latest note is stored for the conflict prompt, and the draft is not
                    // touched until useLatestMemo or dismissConflict. Returning false means no
                    // success message is shown.
                    update { it.copy(conflict = result.latest) }
                    false
                }

                // error throws, and edit shows its message as the error.
                MemoSaveResult.Missing -> error("ノートが削除されています。編集中のメモをコピーして保管してください。")
            }
        }
    }

    internal fun reviewed(note: StudyNote, value: Boolean) =
        mutate("復習状態を保存しました") { repository.reviewed(note.id, value) }

    internal fun title(note: StudyNote, value: String) =
        mutate("名前を変更しました") { repository.title(note.id, value) }

    internal fun course(note: StudyNote, value: String) =
        mutate("科目を変更しました") { repository.course(note.id, value) }

    internal fun delete(note: StudyNote) =
        mutate("ノートを削除しました", after = { back() }) { repository.delete(note.id) }

    /**
     * Runs a blocking repository call on IO, reloads, and then runs after. delete uses back to
     * leave the removed note.
     */
    private fun mutate(message: String, after: () -> Unit = {}, operation: () -> Unit) {
        edit(message) {
            withContext(Dispatchers.IO) { operation() }
            reload()
            after()
            true
        }
    }

    private fun edit(message: String, operation: suspend () -> Boolean) {
        // Returns silently while busy or before the first load. busy is set before the coroutine
        // launches, so a second tap is dropped.
        if (state.value.busy || !state.value.loaded) return
        update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                // The success message is shown only when the operation returns true.
                if (operation()) update { it.copy(message = message) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // 入力中の未保存文字は下書きに残し、保存失敗で上書きしない。
                update { it.copy(error = error.message ?: "保存できませんでした。入力内容は保持しています。") }
            } finally {
                update { it.copy(busy = false) }
            }
        }
    }

    // 選択したノート1件だけを送る。
    internal fun sendToPc(note: StudyNote) =
        edit("この1件を送信しました。PCのノート画面で「スマホから受け取る」を押してください。") {
            // 未保存の編集中メモがあるときは送らない。
            require(state.value.draft?.dirty != true) { "編集中のメモを保存してから送ってください。" }
            withContext(Dispatchers.IO) {
                // The note is read again from the repository, so the stored content is sent rather
                // than the copy that was passed in.
                val latest = repository.load().firstOrNull { it.id == note.id }
                    ?: error("送信するノートが見つかりません。")
                ManualNoteSender(getApplication<Application>()).send(latest)
            }
            true
        }

    internal fun generateReport(note: StudyNote, thinkingLevel: String = "") {
        // This uses its own generating flag and also refuses to start while an edit is busy.
        if (state.value.generating || state.value.busy) return
        update { it.copy(generating = true, error = null) }
        viewModelScope.launch {
            try {
                // 生成と保存はキャンセルされても中断しない。
                withContext(NonCancellable + Dispatchers.IO) {
                    val plain = reportService.generate(note, thinkingLevel)
                    repository.report(note.id, plain)
                }
                // The reload brings the stored report into the note list before the success
                // message appears.
                reload()
                update { it.copy(message = "素材パックを保存しました。内容を開いて確認できます。") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                update { it.copy(error = error.message ?: "素材パックを作成できませんでした。自動再送は行いません。") }
            } finally {
                update { it.copy(generating = false) }
            }
        }
    }

    /**
     * The new state is written first, and then only the restorable fields are mirrored. Enums are
     * saved by name to match the from reads in the constructor; notes, flags and messages are not
     * saved.
     */
    private fun update(change: (StudyNotesUiState) -> StudyNotesUiState) {
        val next = change(mutableState.value)
        mutableState.value = next
        saved.set("selected_note", next.noteId)
        saved.set("selected_course", next.course)
        saved.set("query", next.query)
        saved.set("review_filter", next.reviewFilter.name)
        saved.set("note_order", next.order.name)
        saved.set("flat_list", next.flatList)
        saved.set("draft_id", next.draft?.noteId)
        saved.set("draft_base", next.draft?.baseText)
        saved.set("draft_text", next.draft?.text)
    }
}
