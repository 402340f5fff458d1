/*
 * Function object for retrying the cloud backup check; invoking it calls checkCloudBackup with the
 * same arguments, in the same order, as CheckCloudBackupAction.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CheckCloudBackupRetryAction(
    private val profileReady: Boolean,
    private val scope: CoroutineScope,
    private val restoringBackup: MutableState<Boolean>,
    private val restoreCandidateSavedAt: MutableState<String>,
    private val restoreStatus: MutableState<String>,
    private val context: Context,
    private val showRestoreConfirm: MutableState<Boolean>
) : () -> Unit {
    /**
     * Each retry reuses the constructor's Boolean snapshot of profileReady and passes the shared
     * state holders through unchanged.
     */
    override fun invoke() {
        checkCloudBackup(
            profileReady,
            scope,
            restoringBackup,
            restoreCandidateSavedAt,
            restoreStatus,
            context,
            showRestoreConfirm
        )
    }
}
