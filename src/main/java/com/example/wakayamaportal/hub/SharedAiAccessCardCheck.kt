/*
 * Runs the remote AI access check and copies its outcome into Compose state. Success saves the
 * unlock, reports true and sets a ready message, and any failure shows its message.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.ai.AiAccess

internal suspend fun sharedAiAccessCardCheck(
    context: Context,
    onSharedAiUnlockedChanged: (Boolean) -> Unit,
    status: MutableState<String>,
    checking: MutableState<Boolean>
) {
    val result = checkSharedAiRemoteAccess(context)
    result.onSuccess { access ->
        AiAccess.saveUnlocked(context, access.label, access.validUntilMillis)
        onSharedAiUnlockedChanged(true)
        status.value = "AI機能を利用できます。"
    }.onFailure { error ->
        if (error is AiAccessDeniedException) {
            AiAccess.clear(context)
            onSharedAiUnlockedChanged(false)
        }
        status.value = error.message ?: "確認できませんでした。もう一度お試しください。"
    }
    // Reset after either outcome, which ends the checking state.
    checking.value = false
}
