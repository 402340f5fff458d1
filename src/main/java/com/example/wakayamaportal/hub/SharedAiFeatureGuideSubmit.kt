/*
 * Submits an AI access request and shows the outcome in Compose state. On success requestIdPart
 * goes to markSharedAiAccessRequestSent and sent becomes true; on failure the message is shown.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun sharedAiFeatureGuideSubmit(
    context: Context,
    sent: MutableState<Boolean>,
    status: MutableState<String>,
    requesting: MutableState<Boolean>
) {
    val result = submitSharedAiAccessRequest(context)
    result.onSuccess { requestIdPart ->
        markSharedAiAccessRequestSent(context, requestIdPart)
        sent.value = true
        status.value = "申請を送信しました。承認後に状態を確認してください。"
    }.onFailure { error ->
        status.value = error.message ?: "申請を送信できませんでした。"
    }
    // Cleared in both cases, which ends the busy state.
    requesting.value = false
}
