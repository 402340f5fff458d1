/*
 * Does the same remote check as sharedAiAccessCardCheck, but on success it passes the label to
 * onUnlocked and sets no status text. On failure it shows the error message.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.ai.AiAccess

internal suspend fun sharedAiFeatureGuideCheck(
    context: Context,
    onUnlocked: (String) -> Unit,
    status: MutableState<String>,
    checking: MutableState<Boolean>
) {
    val result = checkSharedAiRemoteAccess(context)
    result.onSuccess { access ->
        AiAccess.saveUnlocked(context, access.label, access.validUntilMillis)
        onUnlocked(access.label)
    }.onFailure { error ->
        if (error is AiAccessDeniedException) AiAccess.clear(context)
        status.value = error.message ?: "承認状態を確認できませんでした。"
    }
    checking.value = false
}
