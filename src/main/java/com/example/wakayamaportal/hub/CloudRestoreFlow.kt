/*
 * Restores app data from the cloud or from the phone, depending on the pending target, and then
 * refreshes the shared Compose state. The restore runs on the IO dispatcher, and the status ends
 * as either a success message or the error text.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.AppBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreCloudBackup(
    context: Context,
    latestBackupLabel: MutableState<String>,
    currentUserProfile: MutableState<UserProfile?>,
    backupStatus: MutableState<String>,
    backupBusy: MutableState<Boolean>,
    backupError: MutableState<Boolean>,
    pending: RestoreTarget,
    onRestored: () -> Unit
) {
    backupStatus.value = "復元しています..."
    runCatching {
        val importedAt = withContext(Dispatchers.IO) {
            when (pending) {
                // Other targets use restoreFromPhone, where getOrThrow turns a failed Result into
                // an exception that runCatching then catches.
                RestoreTarget.Cloud -> AppBackupManager.restoreCloudBackupForAccount(context)
                else -> restoreFromPhone(context, pending).getOrThrow()
            }
        }
        latestBackupLabel.value = AppBackupManager.latestBackupLabel(context)
        currentUserProfile.value = loadUserProfile(context)
        onRestored()
        "復元しました: $importedAt"
    }
        .fold(
            onSuccess = { it },
            onFailure = {
                backupError.value = true
                it.message ?: "復元に失敗しました。"
            }
        )
        .also { backupStatus.value = it }
    // Busy is cleared after both success and failure.
    backupBusy.value = false
}
