/*
 * Sends the current question to the AI for a general answer on the IO dispatcher and writes the
 * outcome into Compose state holders. On success, the single answer becomes the only candidate,
 * under a fixed label. On failure, the error text is set instead. Loading is cleared on both
 * paths.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runGeneralStudyQuestion(
    context: Context,
    courseQuestion: MutableState<String>,
    courseAnswerLoading: MutableState<Boolean>,
    courseAnswerCandidates: MutableState<List<StudyAnswerCandidate>>,
    courseAnswerError: MutableState<String?>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            askGeneralStudyQuestionWithAi(
                context,
                courseQuestion.value
            )
        }
    }.onSuccess { answer ->
        courseAnswerLoading.value = false
        courseAnswerCandidates.value =
            listOf(
                StudyAnswerCandidate(
                    "AIの一般回答",
                    answer,
                    0
                )
            )
    }.onFailure { error ->
        courseAnswerLoading.value = false
        // A null exception message falls back to a fixed Japanese notice.
        courseAnswerError.value = error.message ?: "AI回答に失敗しました。"
    }
}
