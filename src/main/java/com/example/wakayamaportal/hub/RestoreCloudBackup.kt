/*
 * Restores the account's cloud backup on Dispatchers.IO and then refreshes the setup state
 * holders. It always ends by storing a status text and clearing restoringBackup.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.account.PelbeNixAccountSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun restoreCloudBackup(
    context: Context,
    restoreCompleted: MutableState<Boolean>,
    accountSession: MutableState<PelbeNixAccountSession>,
    studentId: MutableState<String>,
    nickname: MutableState<String>,
    calendarSaved: MutableState<Boolean>,
    calendarEditing: MutableState<Boolean>,
    calendarRestored: MutableState<Boolean>,
    scheduleReady: MutableState<Boolean>,
    timetableReady: MutableState<Boolean>,
    showRestoreConfirm: MutableState<Boolean>,
    restoreStatus: MutableState<String>,
    restoringBackup: MutableState<Boolean>
) {
    val status = try {
        // Only this call leaves the caller's dispatcher; the state writes after it run back on the
        // caller's dispatcher.
        val message = withContext(Dispatchers.IO) {
            AppBackupManager.restoreCloudBackupForAccount(context)
        }
        // This is set before the refresh, so if refreshLiveSetupState throws, it stays true and
        // showRestoreConfirm is left unchanged.
        restoreCompleted.value = true
        refreshLiveSetupState(
            context,
            accountSession,
            studentId,
            nickname,
            calendarSaved,
            calendarEditing,
            calendarRestored,
            scheduleReady,
            timetableReady,
            true
        )
        showRestoreConfirm.value = false
        "クラウドバックアップを復元しました（$message）"
    } catch (error: Throwable) {
        error.message ?: "復元に失敗しました。"
    }
    restoreStatus.value = status
    restoringBackup.value = false
}
