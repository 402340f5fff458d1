/*
 * Revokes AI access for target and reports through the caller's Compose states, clearing loading
 * after either outcome.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun revokeStudentAccess(
    context: Context,
    adminKey: MutableState<String>,
    target: String,
    status: MutableState<String>,
    requests: MutableState<List<AiAccessRequest>>,
    failed: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    context.revokeAiAccessForStudent(adminKey.value, target)
        .onSuccess {
            status.value = "$target の承認を解除しました。"
            // Unlike granting, entries for target are removed outright rather than given a new
            // status.
            requests.value = requests.value.filter { it.studentId != target }
        }
        .onFailure {
            failed.value = true
            status.value = it.message ?: "承認を解除できませんでした。"
        }
    loading.value = false
}
