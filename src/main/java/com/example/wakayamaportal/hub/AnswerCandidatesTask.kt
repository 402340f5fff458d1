/*
 * Searches the notes for evidence that answers the question on the IO dispatcher, then writes the
 * outcome into Compose state. It uses the AI candidates, or a local keyword match when the AI
 * returns none or throws. An error message is set when the list stays empty or the call failed.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.study.StudyNote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun answerCandidatesTask(
    context: Context,
    notes: List<StudyNote>,
    question: MutableState<String>,
    answerLoading: MutableState<Boolean>,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
    answerError: MutableState<String?>
) {
    val result = runCatching {
        withContext(Dispatchers.IO) { answerCandidatesWork(context, notes, question) }
    }
    // Reset before either branch runs, so loading ends on success and failure alike.
    answerLoading.value = false
    result.onSuccess { aiCandidates ->
        // Fall back to local keyword matching when the AI finds nothing
        answerCandidates.value =
            aiCandidates.ifEmpty { findStudyAnswerCandidates(question.value, notes.distinctBy { it.id }) }
        if (answerCandidates.value.isEmpty()) {
            answerError.value = "選択したノート内では、はっきりした根拠を見つけられませんでした。"
        }
    }
    result.onFailure { throwable ->
        answerError.value = throwable.message ?: "AI根拠検索に失敗しました。"
        answerCandidates.value = findStudyAnswerCandidates(question.value, notes.distinctBy { it.id })
    }
}
