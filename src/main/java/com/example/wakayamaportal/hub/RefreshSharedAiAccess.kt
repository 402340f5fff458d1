/*
 * Runs the remote shared-AI check and writes the outcome into Compose state. Success saves the
 * unlock and reports true, and a denial clears saved access and reports false.
 */
package com.example.wakayamaportal.hub

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.wakayamaportal.ai.AiAccess

suspend fun refreshSharedAiAccess(
    context: Context,
    checkingState: MutableState<Boolean>,
    onSharedAiUnlockedChanged: (Boolean) -> Unit,
    statusState: MutableState<String>,
) {
    val result = checkSharedAiRemoteAccess(context)
    // Cleared before the result is handled, so the checking indicator stops on both success and
    // failure.
    checkingState.value = false
    result
        .onSuccess { validation ->
            AiAccess.saveUnlocked(context, validation.label, validation.validUntilMillis)
            onSharedAiUnlockedChanged(true)
            statusState.value = "AI機能を利用できるようになりました。保存済みノートは承認前からいつでも開けます。"
        }
        .onFailure { error ->
            if (error is AiAccessDeniedException) {
                AiAccess.clear(context)
                onSharedAiUnlockedChanged(false)
            }
            statusState.value = error.message ?: "まだ有効化されていません。利用したい場合は、案内された連絡先から申請してください。"
        }
}
