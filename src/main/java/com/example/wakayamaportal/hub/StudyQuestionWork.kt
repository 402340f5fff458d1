/*
 * Sends the question's current text to the general AI study-question call and returns its string
 * reply, blocking the caller.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun studyQuestionWork(
    context: Context,
    question: MutableState<String>
): String {
    return askGeneralStudyQuestionWithAi(
        context = context,
        question = question.value
    )
}
