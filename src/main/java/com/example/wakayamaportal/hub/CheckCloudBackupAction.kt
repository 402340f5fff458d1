/*
 * Packages the cloud backup check as a no-argument function object that forwards its seven
 * captured values to checkCloudBackup on every call.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CheckCloudBackupAction(
    private val profileReady: Boolean,
    private val scope: CoroutineScope,
    private val restoringBackup: MutableState<Boolean>,
    private val restoreCandidateSavedAt: MutableState<String>,
    private val restoreStatus: MutableState<String>,
    private val context: Context,
    private val showRestoreConfirm: MutableState<Boolean>
) : () -> Unit {
    /**
     * profileReady is copied at construction, so later calls see that snapshot, while the
     * MutableState holders still read live values.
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
