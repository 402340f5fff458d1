package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.AppBackupManager
import com.example.wakayamaportal.account.PelbeNixAccountSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Account, backup and sync content of the more tab's section card.
@Composable
private fun ColumnScope.MoreTabSectionContent(
    context: Context,
    onRestored: () -> Unit,
    onLogout: () -> Unit,
    scope: CoroutineScope,
    backupLabelState: MutableState<String>,
    userInfoExpandedState: MutableState<Boolean>,
    accountSessionState: MutableState<PelbeNixAccountSession?>,
    statusExpandedState: MutableState<Boolean>,
    statusMessageState: MutableState<String>,
    userProfileState: MutableState<UserProfile>,
    studentIdState: MutableState<String>,
    nicknameState: MutableState<String>,
    errorMessageState: MutableState<String>,
    isEditingState: MutableState<Boolean>,
    isEditorVisibleState: MutableState<Boolean>,
    isSyncingState: MutableState<Boolean>,
    restoreTargetState: MutableState<RestoreTarget?>
) {
        // The same label feeds this subtitle and the backup row below, so both always show the
        // same value.
        val lastBackup = "最新バックアップ: ${backupLabel(backupLabelState)}"
        
        SettingsToggleRow(
            title = "利用者情報とバックアップ",
            subtitle = lastBackup,
            expanded = isUserInfoExpanded(userInfoExpandedState)
        ) {
            // Flips the current value, so each tap opens or closes the section that follows.
            setUserInfoExpanded(userInfoExpandedState, !isUserInfoExpanded(userInfoExpandedState))
        }
       
        // Everything below, including the sync and restore actions, renders only while this
        // section is expanded.
        if (isUserInfoExpanded(userInfoExpandedState)) {
            Spacer(modifier = Modifier.height(8.dp))
        
        PelbeNixAccountPanel(
            session = accountSession(accountSessionState),
            onSessionChanged = { updatedSession ->
                setAccountSession(accountSessionState, updatedSession)
                setStatusExpanded(statusExpandedState, false)
                setStatusMessage(
                    statusMessageState,
                    if (updatedSession == null) "WaDailyアカウントからログアウトしました。" else "WaDailyアカウントへログインしました。"
                )
            },
            onIdLinked = { verifiedStudentId ->
                val currentProfile = loadUserProfile(context)
                saveUserProfile(
                    context = context,
                    studentId = verifiedStudentId,
                    nickname = currentProfile.nickname
                )
                setUserProfile(userProfileState, loadUserProfile(context))
            },
            onBackupLoaded = {
                onBackupLoaded(
                    context = context,
                    onRestored = onRestored,
                    backupLabelState = backupLabelState,
                    userProfileState = userProfileState
                )
            }
        )
        Spacer(modifier = Modifier.height(12.dp))
        ServiceRow(
            title = "利用者情報",
            subtitle = "確認済み学籍番号とニックネームの確認・編集",
            onClick = {
                val currentProfile = loadUserProfile(context)
                setUserProfile(userProfileState, currentProfile)
                setStudentId(studentIdState, currentProfile.studentId)
                setNickname(nicknameState, currentProfile.nickname)
                setErrorMessage(errorMessageState, "")
                setEditing(isEditingState, false)
                setEditorVisible(isEditorVisibleState, true)
            }
        )
        ServiceRow(
            title = "ログアウト",
            subtitle = "教育サポートシステムからログアウト",
            onClick = onLogout,
            false
        )

        Spacer(modifier = Modifier.height(12.dp))
        MetaRow("最新バックアップ", backupLabel(backupLabelState))
        Spacer(modifier = Modifier.height(8.dp))
        DismissibleHelpCard(
            preferenceKey = "cloud_backup",
            title = "スマホ・PC間の同期",
            message = "同じWaDailyアカウントでログインすると、タスクの完了状態、録音要約、Moodle動画要約、文字起こし、メモを共有できます。音声ファイル本体は各端末内だけに保存されます。"
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "端末間の自動同期は行いません。ノート詳細の「このノートをPCへ送る」で1件ずつ送信できるほか、下の「今すぐ同期」で全体を同期できます。",
            color = LocalHubTheme.current.muted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(10.dp))
        
        AppAction(
            text = "今すぐ同期",
            onClick = {
                onSyncClick(
                    scope = scope,
                    isSyncingState = isSyncingState,
                    statusExpandedState = statusExpandedState,
                    accountSessionState = accountSessionState,
                    statusMessageState = statusMessageState,
                    context = context,
                    backupLabelState = backupLabelState
                )
            },
            modifier = Modifier.fillMaxWidth(),
            symbol = UiSymbol.Refresh,
            primary = true,
            enabled = !isSyncing(isSyncingState)
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Cloud restore is offered only while a session exists; it only sets the restore target
        // and does not restore directly.
        if (accountSession(accountSessionState) != null) {
            AppAction(
                text = "WaDailyアカウントから復元",
                onClick = { setRestoreTarget(restoreTargetState, RestoreTarget.Cloud) },
                modifier = Modifier.fillMaxWidth(),
                symbol = UiSymbol.Cloud,
                enabled = !isSyncing(isSyncingState)
            )
        }
        // The status area stays hidden while the message is blank.
        if (statusMessage(statusMessageState).isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            SettingsProcessStatus(
                text = statusMessage(statusMessageState),
                inProgress = isSyncing(isSyncingState),
                compact = isStatusExpanded(statusExpandedState)
            )
        }
        }
}

private fun onBackupLoaded(
    context: Context,
    onRestored: () -> Unit,
    backupLabelState: MutableState<String>,
    userProfileState: MutableState<UserProfile>
) {
    // Label and profile are refreshed before onRestored runs, so that callback sees the restored
    // values.
    setBackupLabel(backupLabelState, AppBackupManager.latestBackupLabel(context))
    setUserProfile(userProfileState, loadUserProfile(context))
    onRestored()
}

private fun onSyncClick(
    scope: CoroutineScope,
    isSyncingState: MutableState<Boolean>,
    statusExpandedState: MutableState<Boolean>,
    accountSessionState: MutableState<PelbeNixAccountSession?>,
    statusMessageState: MutableState<String>,
    context: Context,
    backupLabelState: MutableState<String>
) {
    // Stops a second sync when a tap arrives before the disabled button has recomposed.
    if (isSyncing(isSyncingState)) return
    // Collapses the status first; only the not-logged-in branch sets it back to expanded.
    setStatusExpanded(statusExpandedState, false)
    // Without a session this returns before the syncing flag is set, so the button stays enabled.
    if (accountSession(accountSessionState) == null) {
        setStatusExpanded(statusExpandedState, true)
        setStatusMessage(statusMessageState, "WaDailyアカウントへログインしてから同期してください。")
        return
    }
    // The flag is set before the launch so the sync and restore buttons are disabled at once.
    // Nothing in this function clears it; the flag state is handed to moreTabSync.
    setSyncing(isSyncingState, true)
    setStatusMessage(statusMessageState, "同期しています...")
    scope.launch {
        moreTabSync(
            context = context,
            backupLabelState = backupLabelState,
            statusExpandedState = statusExpandedState,
            statusMessageState = statusMessageState,
            isSyncingState = isSyncingState
        )
    }
}

private fun setAccountSession(
    state: MutableState<PelbeNixAccountSession?>,
    session: PelbeNixAccountSession?
) {
    state.value = session
}

private fun setUserProfile(
    state: MutableState<UserProfile>,
    profile: UserProfile
) {
    state.value = profile
}

private fun setStudentId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBackupLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraftStudentId(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDraftNickname(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRestoreTarget(state: MutableState<RestoreTarget?>, value: RestoreTarget?) {
    state.value = value
}
