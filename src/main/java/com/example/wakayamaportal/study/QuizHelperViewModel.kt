/*
 * Backs a quiz-helper screen by loading one course's study notes and collections on the IO
 * dispatcher, taking a typed question and a set of chosen references, and running one of three
 * AI-backed actions. Results and status text go out through one state flow. The question and
 * selected ids are also written to SavedStateHandle so they survive process recreation. initialize
 * must finish loading before request will act, and request ignores calls while busy is set.
 */
package com.example.wakayamaportal.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class QuizHelperViewModel(
    application: Application,
    private val saved: SavedStateHandle
) : AndroidViewModel(application) {
    private val store = StudyNoteStore(application)
    private val service = QuizAiService(application)
    /**
     * Only the question is restored from saved state here; the other fields start at QuizUiState
     * defaults.
     */
    private val mutable = MutableStateFlow(
        QuizUiState(
            question = saved["question"] ?: ""
        )
    )
    internal val state: StateFlow<QuizUiState> = mutable.asStateFlow()

    internal fun initialize(noteId: String?, requestedCourse: String?) {
        // Returns early once loading has succeeded, so a repeat call does not reload.
        if (state.value.loaded) return
        viewModelScope.launch {
            try {
                val (course, references) = withContext(Dispatchers.IO) {
                    val notes = store.loadNotesStrict()
                    val seed = notes.firstOrNull { it.id == noteId }
                    // The course comes from the note whose id matches noteId; if none matches or
                    // noteId is null, it falls back to requestedCourse, or to empty.
                    val resolved = seed?.courseName ?: requestedCourse.orEmpty()
                    resolved to buildQuizReferences(resolved, notes, store.loadCollections())
                }
                // With no saved selection, the first reference is preselected, or nothing if there
                // are none. The intersect drops stale ids: saved {a, x} with references a and b
                // gives {a}.
                val restored = saved.get<ArrayList<String>>("selected_ids")?.toSet()
                    ?: references.take(1).map { it.id }.toSet()
                mutable.value = state.value.copy(
                    course = course,
                    references = references,
                    selectedIds = restored.intersect(references.map { it.id }.toSet()),
                    loaded = true,
                    status = if (references.isEmpty())
                        "この科目の学習ノートはありません。ノートを保存すると参照できます。"
                    else
                        "参照するノートを選び、問題文を入力してください。"
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of showing the
                // load-error status.
                throw e
            } catch (e: Exception) {
                // loaded stays false here, so initialize can run again and request keeps refusing.
                mutable.value = state.value.copy(
                    status = "参照ノートを読み込めませんでした。保存データは変更していません。"
                )
            }
        }
    }

    internal fun question(value: String) {
        saved["question"] = value
        mutable.value = state.value.copy(question = value)
    }

    internal fun select(id: String, selected: Boolean) {
        val next = if (selected) state.value.selectedIds + id else state.value.selectedIds - id
        // Stored as an ArrayList because that is the type initialize reads back.
        saved["selected_ids"] = ArrayList(next)
        mutable.value = state.value.copy(selectedIds = next)
    }

    internal fun request(action: QuizAction) {
        val current = state.value
        if (current.busy || !current.loaded) return
        val question = current.question.trim()
        // A note reachable from several selected references is kept once, matched by id.
        val notes = current.references
            .filter { it.id in current.selectedIds }
            .flatMap { it.notes }
            .distinctBy { it.id }
        // The first failing rule wins, so EVIDENCE with a blank question and no notes reports the
        // missing question.
        val validation = when {
            action != QuizAction.GENERATE && question.isBlank() -> "問題文を入力してください。"
            action != QuizAction.ASK && notes.isEmpty() -> "参照するノートを選択してください。"
            else -> null
        }
        if (validation != null) {
            mutable.value = current.copy(status = validation)
            return
        }
        // busy is set before launching, so a second request made before the work ends is rejected
        // by the check above.
        mutable.value = current.copy(
            busy = true,
            status = when (action) {
                QuizAction.EVIDENCE -> "ノート本文と問題文を照合しています。"
                QuizAction.ASK -> "AIに質問しています。"
                QuizAction.GENERATE -> "文字起こしと要約から小テストを作成しています。"
            }
        )
        viewModelScope.launch {
            try {
                // NonCancellable lets the service call run to completion even if viewModelScope is
                // cancelled.
                val (result, status) = withContext(NonCancellable + Dispatchers.IO) {
                    when (action) {
                        QuizAction.EVIDENCE -> try {
                            service.findEvidenceWithAi(question, notes) to
                                "ノートに基づく回答候補です。参照箇所と照合してください。"
                        } catch (e: Exception) {
                            // Only EVIDENCE falls back locally; failures in ASK or GENERATE reach
                            // the outer catch.
                            localEvidence(question, notes) to
                                "AI検索を利用できなかったため、端末内の文字一致候補を表示しています。回答の確定ではありません。"
                        }
                        QuizAction.ASK -> listOf(
                            QuizAnswerCandidate("AIの回答", service.askAi(question))
                        ) to "AI回答を表示しました。内容を確認してください。"
                        QuizAction.GENERATE -> listOf(
                            QuizAnswerCandidate("自動小テスト", service.generateAutoQuizWithAi(notes))
                        ) to "小テストを作成しました。"
                    }
                }
                // An empty result keeps the action's status and adds a no-match line.
                mutable.value = state.value.copy(
                    candidates = result,
                    status = if (result.isEmpty())
                        "$status\n一致する候補は見つかりませんでした。"
                    else status
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.value = state.value.copy(
                    status = e.message ?: "処理に失敗しました。自動再送は行いません。"
                )
            } finally {
                // Clears busy after success, failure or cancellation alike.
                mutable.value = state.value.copy(busy = false)
            }
        }
    }
}
