/*
 * Runs the AI evidence search on the question's current text and blocks the caller; notes are
 * deduplicated by id, so a repeated note is sent once.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.study.StudyNote

internal fun answerCandidatesWork(
    context: Context,
    notes: List<StudyNote>,
    question: MutableState<String>
): List<StudyAnswerCandidate> {
    return findStudyAnswerCandidatesWithAi(
        context = context,
        question = question.value,
        notes = notes.distinctBy { it.id }
    )
}
