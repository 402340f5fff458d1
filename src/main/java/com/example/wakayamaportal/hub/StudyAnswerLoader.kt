/*
 * Runs the study question work on the IO dispatcher and writes the outcome into Compose state: one
 * answer candidate on success, an error message on failure.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStudyAnswer(
    context: Context,
    question: MutableState<String>,
    answerLoading: MutableState<Boolean>,
    answerCandidates: MutableState<List<StudyAnswerCandidate>>,
    answerError: MutableState<String?>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            studyQuestionWork(context, question)
        }
    }.onSuccess { answer ->
        answerLoading.value = false
        // Success replaces any earlier candidates with this single entry.
        answerCandidates.value = listOf(
            StudyAnswerCandidate(
                "AIの一般回答",
                answer,
                0
            )
        )
    }.onFailure { e ->
        answerLoading.value = false
        // The loading flag is already cleared, so cancellation still ends loading before it
        // propagates.
        if (e is CancellationException) throw e
        answerError.value = e.message ?: "AI回答に失敗しました。"
    }
}
