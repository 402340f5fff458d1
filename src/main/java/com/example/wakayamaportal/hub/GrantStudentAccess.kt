/*
 * Approves AI access for target and reports the outcome through the caller's Compose states
 * (status message, failed flag and loading), clearing loading after either outcome.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun grantStudentAccess(
    context: Context,
    adminKey: MutableState<String>,
    target: String,
    displayName: MutableState<String>,
    status: MutableState<String>,
    requests: MutableState<List<AiAccessRequest>>,
    failed: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    context.grantAiAccessToStudent(
        adminKey.value,
        "",
        target,
        displayName.value,
        ""
    )
        .onSuccess {
            // A blank studentId in the reply falls back to target.
            status.value = "${it.studentId.ifBlank { target }} を承認しました。"
            // Only requests for target become approved, and the list is replaced with a new one
            // rather than changed in place.
            requests.value = requests.value.map { request ->
                if (request.studentId == target) request.copy(status = "approved") else request
            }
        }
        .onFailure {
            failed.value = true
            status.value = it.message ?: "承認できませんでした。"
        }
    loading.value = false
}
