/*
 * Uploads a cloud backup on the IO dispatcher, then reloads the latest-backup label and shows the
 * upload result in the status.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.AppBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncTerminalBackup(
    context: Context,
    latestBackupLabel: MutableState<String>,
    backupBusy: MutableState<Boolean>,
    backupError: MutableState<Boolean>,
    backupStatus: MutableState<String>
) {
    runCatching {
        val result = withContext(Dispatchers.IO) {
            AppBackupManager.uploadCloudBackup(context)
        }
        // This runs inside runCatching, so a failed label reload is also reported as a sync
        // failure.
        latestBackupLabel.value = AppBackupManager.latestBackupLabel(context)
        "端末間同期結果: $result"
    }.fold(
        onSuccess = { it },
        onFailure = {
            backupError.value = true
            it.message ?: "端末間同期に失敗しました。"
        }
    ).also {
        // Status and busy are updated on both the success and failure paths.
        backupStatus.value = it
        backupBusy.value = false
    }
}
