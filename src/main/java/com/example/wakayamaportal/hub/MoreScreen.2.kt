package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun moreTabContent(
    moreManagedMode: Boolean,
    devUnlocked: Boolean,
    userProfile: MutableState<UserProfile>,
    studentIdInput: MutableState<String>,
    displayNameInput: MutableState<String>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 管理モードでは学籍番号は読み取り専用。形式が不正な入力はエラー表示にする。
        val studentIdDisplayValue = if (moreManagedMode) userProfile.value.studentId else studentIdInput.value
        // In managed mode the stored ID is shown and edits are dropped. Otherwise every keystroke
        // is normalized before it is stored. A blank ID is not flagged as an error.
        OutlinedTextField(
            value = studentIdDisplayValue,
            onValueChange = { next -> if (!moreManagedMode) studentIdInput.value = normalizeStudentIdInput(next) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !moreManagedMode,
            readOnly = moreManagedMode,
            label = { Text("学籍番号") },
            placeholder = { Text("例: S2501000。大文字アルファベット1文字 + 数字7桁") },
            isError = !moreManagedMode && studentIdInput.value.isNotBlank() && !isValidStudentId(studentIdInput.value),
            singleLine = true,
            colors = seasideTextFieldColors(),
        )

        // ニックネームは24文字までに切り詰める。
        OutlinedTextField(
            value = displayNameInput.value,
            onValueChange = { next -> displayNameInput.value = next.take(24) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("ニックネーム（表示用）") },
            singleLine = true,
            colors = seasideTextFieldColors(),
        )

        Text(
            text = when {
                // Checked before the managed-mode branch so an invalid typed ID shows its hint
                // first. Managed mode never reaches it because its input is not shown.
                !moreManagedMode && studentIdInput.value.isNotBlank() && !isValidStudentId(studentIdInput.value) -> "学籍番号は大文字アルファベット1文字 + 数字7桁で入力してください。"
                moreManagedMode -> "学籍番号は確認済みの大学メールから設定されます。ここではニックネームを変更できます。"
                else -> "ニックネームを変更できます。学籍番号はログイン後に大学メールから自動設定されます。"
            },
            color = if (!devUnlocked) LocalHubTheme.current.danger else LocalHubTheme.current.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun moreTabSaveAction(
    moreManagedMode: Boolean,
    context: Context,
    devUnlocked: Boolean,
    userProfile: MutableState<UserProfile>,
    studentIdInput: MutableState<String>,
    displayNameInput: MutableState<String>,
    backupConfirmVisible: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    restoreConfirmVisible: MutableState<Boolean>,
    restoreValidationVisible: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Managed mode saves the stored student ID and ignores the input field. The profile is
    // reloaded after saving so the UI shows the persisted values. The restore password is cleared
    // and the backup and restore prompts are hidden.
    val saveProfile = {
        saveUserProfile(
            context,
            if (moreManagedMode) userProfile.value.studentId else normalizeStudentIdInput(studentIdInput.value),
            displayNameInput.value,
        )
        backupConfirmVisible.value = false
        userProfile.value = loadUserProfile(context)
        restorePassword.value = ""
        restoreConfirmVisible.value = false
        restoreValidationVisible.value = false
        status.value = "利用者情報を保存しました。"
    }
    // Saving stays disabled until devUnlocked is true.
    AppAction(text = "保存", onClick = saveProfile, primary = true, enabled = devUnlocked)
}
