/*
 * Shows and drives the account panel in two states. With a session, it shows the signed-in email,
 * the verified student ID, sign-out, and a four-digit-PIN migration of an old backup. Without one,
 * it shows a form whose fields, hint, main button and links change with the AccountPanelMode held
 * in `mode`. Every action goes through launchAction, which shares the `busy` and `status` states,
 * so only one runs at a time and its result appears in the status banner at the bottom. Once a
 * profile is loaded, its verified student ID goes to onAccountProfileReady, both from the panel
 * and from onSignedIn.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.wakayamaportal.account.AccountSessionStore
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.account.UniversityEmailIdentity
import com.example.wakayamaportal.account.PelbeNixAccountProfile
import com.example.wakayamaportal.account.PelbeNixAccountSession
import com.example.wakayamaportal.ui.theme.OutlinedButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.pelbeNixShape
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable panel whose branch is chosen by `session`: null gives the sign-in forms, non-null
 * gives the account view. onSessionChanged and onAccountProfileReady take the results of actions,
 * onBackupRestored runs only after a legacy claim succeeds, and showHeading controls the title
 * and, in SIGN_IN mode, the hint.
 */
@Composable
fun PelbeNixAccountPanel(
    session: PelbeNixAccountSession?,
    onSessionChanged: (PelbeNixAccountSession?) -> Unit,
    onAccountProfileReady: (String) -> Unit,
    onBackupRestored: () -> Unit = {},
    showHeading: Boolean = true
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf(AccountPanelMode.SIGN_IN) }
    // Keyed on the session email, so the field is re-seeded whenever that email changes, and
    // starts empty when there is no session.
    val email = remember(session?.email) { mutableStateOf(session?.email.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val showLegacyBackup = remember { mutableStateOf(false) }
    val profile = remember { mutableStateOf<PelbeNixAccountProfile?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }

    // Keyed on the user ID, so it runs again on sign-in, sign-out or a change of user. It clears
    // the old profile first, so a previous user's student ID or claim flag is never shown while
    // the new one loads.
    LaunchedEffect(session?.userId) {
        profile.value = null
        if (session == null) return@LaunchedEffect
        runCatching {
            withContext(Dispatchers.IO) {
                SupabaseAccountService(context).loadProfile()
            }
        }.onSuccess {
            profile.value = it
            onAccountProfileReady(it.verifiedStudentId)
        }.onFailure {
            // Cancellation is rethrown because a key change or leaving the composition cancels
            // this load, and that must not show up as an error in the status banner.
            if (it is CancellationException) throw it
            status.value = it.message ?: "アカウント情報を取得できませんでした。"
        }
    }

    if (session != null) {
        if (showHeading) {
            Text("WaDailyアカウント", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
        }
        Text(
            "${session.email} でログイン中",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        // A missing or blank student ID shows no line at all, rather than an empty label.
        profile.value?.verifiedStudentId?.takeIf { it.isNotBlank() }?.let { verifiedStudentId ->
            Spacer(Modifier.height(2.dp))
            Text(
                "確認済み学籍番号: $verifiedStudentId",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(8.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sign-out goes through launchAction like the other actions, so it is disabled while
            // another action is running.
            OutlinedButton(
                onClick = {
                    launchAction(scope, busy, status, "ログアウトしました。") {
                        signOutPelbeNixAccount(onSessionChanged, context, profile, mode)
                    }
                },
                enabled = !busy.value
            ) { Text("ログアウト") }
            // `!= true` is also true while the profile is null (still loading or failed to load),
            // so the restore button stays offered until a loaded profile shows the backup was
            // already claimed.
            if (profile.value?.legacyBackupClaimed != true) {
                OutlinedButton(onClick = { showLegacyBackup.value = !showLegacyBackup.value }, enabled = !busy.value) {
                    Text("旧バックアップを復元")
                }
            }
        }
        // The section needs both the toggle and an unclaimed (or unknown) profile, so it closes by
        // itself if a profile that arrives later shows the backup was already claimed.
        if (showLegacyBackup.value && (profile.value == null || profile.value?.legacyBackupClaimed != true)) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "以前、学籍番号と4桁PINでWaDailyを使っていた場合だけ入力してください。",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            // Keeps only digits and at most four of them, so typing "12a345" leaves "1234".
            OutlinedTextField(
                value = pin.value,
                onValueChange = { pin.value = it.filter(Char::isDigit).take(4) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("旧バックアップPIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                shape = pelbeNixShape(12),
                colors = seasideTextFieldColors()
            )
            // Enabled only when exactly four digits are entered. On success it stores the returned
            // profile, clears the PIN, closes the section, and then passes on the new student ID
            // before signalling the restore.
            OutlinedButton(
                onClick = {
                    launchAction(scope, busy, status, "旧データをWaDailyアカウントへ移行しました。") {
                        val claimed = withContext(Dispatchers.IO) {
                            // The student ID comes from the session email, and orEmpty passes ""
                            // when none can be read from it. The PIN is passed as the state holder
                            // itself, not as its current text.
                            claimLegacyBackupForAccount(context, UniversityEmailIdentity.studentIdFromEmail(session.email).orEmpty(), pin)
                        }
                        profile.value = claimed
                        pin.value = ""
                        showLegacyBackup.value = false
                        onAccountProfileReady(claimed.verifiedStudentId)
                        onBackupRestored()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && pin.value.length == 4
            ) {
                Text("旧データを移行")
            }
        }
    } else {
        if (showHeading) {
            Text("WaDailyアカウント", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
        }

        // Without a heading, the sign-in hint is left out
        if (showHeading || mode.value != AccountPanelMode.SIGN_IN) {
            val hint = when (mode.value) {
                AccountPanelMode.SIGN_IN -> "大学メールでログインしてください。"
                AccountPanelMode.SIGN_UP -> "学籍番号@wakayama-u.ac.jp で新規登録します。"
                AccountPanelMode.VERIFY -> "大学メールに届いた確認コードを入力してください。"
                AccountPanelMode.RECOVERY -> "登録した大学メールへ再設定コードを送ります。"
                AccountPanelMode.RESET -> "メールに届いた再設定コードと新しいパスワードを入力してください。"
            }
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
        }
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it.trim().take(254) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("大学メール") },
            placeholder = { Text("学籍番号@wakayama-u.ac.jp") },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
                imeAction = if (mode.value == AccountPanelMode.RECOVERY) ImeAction.Done else ImeAction.Next
            ),
            shape = pelbeNixShape(12),
            colors = seasideTextFieldColors()
        )
        // The password field appears in SIGN_IN, SIGN_UP and RESET; in RESET its label asks for
        // the new password.
        if (mode.value == AccountPanelMode.SIGN_IN || mode.value == AccountPanelMode.SIGN_UP || mode.value == AccountPanelMode.RESET) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it.take(128) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(if (mode.value == AccountPanelMode.RESET) "新しいパスワード" else "パスワード") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = if (mode.value == AccountPanelMode.SIGN_UP || mode.value == AccountPanelMode.RESET) ImeAction.Next else ImeAction.Done
                ),
                shape = pelbeNixShape(12),
                colors = seasideTextFieldColors()
            )
        }
        // The confirmation field appears only in SIGN_UP. Both password values go to
        // signUpAndFinish, and the rule under the field is shown only as text.
        if (mode.value == AccountPanelMode.SIGN_UP) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = confirmPassword.value,
                onValueChange = { confirmPassword.value = it.take(128) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("パスワード確認") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                shape = pelbeNixShape(12),
                colors = seasideTextFieldColors()
            )
            Text("8文字以上で英字と数字を含めてください。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (mode.value == AccountPanelMode.VERIFY || mode.value == AccountPanelMode.RESET) {
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it.filter(Char::isDigit).take(8) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(if (mode.value == AccountPanelMode.RESET) "再設定コード" else "確認コード") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                shape = pelbeNixShape(12),
                colors = seasideTextFieldColors()
            )
        }
        Spacer(Modifier.height(16.dp))
        // While an action is running, the mode-specific button label is replaced by one shared
        // progress label.
        val primaryText = if (busy.value) {
            "処理中…"
        } else when (mode.value) {
            AccountPanelMode.SIGN_IN -> "ログイン"
            AccountPanelMode.SIGN_UP -> "登録して確認メールを送る"
            AccountPanelMode.VERIFY -> "確認してログイン"
            AccountPanelMode.RECOVERY -> "再設定メールを送る"
            AccountPanelMode.RESET -> "パスワードを変更"
        }
        AppAction(
            primaryText,
            onClick = {
                when (mode.value) {
                    AccountPanelMode.SIGN_IN -> launchAction(scope, busy, status, "ログインしました。") {
                        signInAndFinish(context, onSessionChanged, onAccountProfileReady, email, password)
                    }
                    // No success message is given here, so launchAction leaves the status to
                    // whatever signUpAndFinish writes through the `status` state it receives.
                    AccountPanelMode.SIGN_UP -> launchAction(scope, busy, status) {
                        // When the address still needs confirming, the panel moves to VERIFY and keeps
                        // the email for the code check.
                        signUpAndFinish(context, onSessionChanged, onAccountProfileReady, password, confirmPassword, email, status, mode)
                    }
                    AccountPanelMode.VERIFY -> launchAction(scope, busy, status, "メール確認が完了しました。") {
                        verifyCodeAndFinish(context, onSessionChanged, onAccountProfileReady, email, code)
                    }
                    // The call receives the `mode` state as well as the email.
                    AccountPanelMode.RECOVERY -> launchAction(scope, busy, status, "再設定コードを大学メールへ送りました。") {
                        sendPasswordResetRequest(context, email, mode)
                    }
                    AccountPanelMode.RESET -> launchAction(scope, busy, status, "パスワードを変更してログインしました。") {
                        completePasswordResetAndSignIn(context, email, code, password, onSessionChanged, onAccountProfileReady)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            symbol = UiSymbol.Shield,
            primary = true,
            enabled = !busy.value
        )
        Spacer(Modifier.height(10.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Mode links reset the status message but not the fields, so the email carries over
            // between modes. Apart from the resend link, they stay clickable while an action is
            // running.
            when (mode.value) {
                AccountPanelMode.SIGN_IN -> {
                    AppAction("新規登録", onClick = { mode.value = AccountPanelMode.SIGN_UP; status.value = "" })
                    AppAction("パスワードを忘れた", onClick = { mode.value = AccountPanelMode.RECOVERY; status.value = "" })
                }
                AccountPanelMode.SIGN_UP -> {
                    AppAction("ログインへ", onClick = { mode.value = AccountPanelMode.SIGN_IN; status.value = "" })
                }
                AccountPanelMode.VERIFY -> {
                    // Resending the code goes through launchAction, so it waits for any running
                    // action and reports into the shared status.
                    AppAction("コードを再送", onClick = {
                        launchAction(scope, busy, status, "確認コードを再送しました。") {
                            resendSignupCode(context, email)
                        }
                    }, enabled = !busy.value)
                    AppAction("ログインへ", onClick = { mode.value = AccountPanelMode.SIGN_IN; status.value = "" })
                }
                AccountPanelMode.RECOVERY, AccountPanelMode.RESET -> {
                    AppAction("ログインへ", onClick = { mode.value = AccountPanelMode.SIGN_IN; status.value = "" })
                }
            }
        }
    }
    // The banner serves both branches. The spinner shows only while `busy` is set, so finished
    // messages stay without it.
    if (status.value.isNotBlank()) {
        Spacer(Modifier.height(12.dp))
        Surface(
            shape = pelbeNixShape(12),
            color = LocalHubTheme.current.surfaceTint
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Runs a suspend action in the panel's coroutine scope with a shared busy flag and status text. A
 * call made while busy is dropped. Otherwise the status shows a progress message, and at the end
 * it holds successMessage (if not blank) or the exception's message, with a fallback when that
 * message is null. For example, a failed sign-in whose exception message is null ends with the
 * fallback text, and busy is false again.
 */
private fun launchAction(
    scope: CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<String>,
    successMessage: String = "",
    action: suspend () -> Unit
) {
    // This guard, not only the buttons' enabled flags, is what keeps two actions from running at
    // once when clicks arrive before recomposition.
    if (busy.value) return
    busy.value = true
    status.value = "処理しています..."
    scope.launch {
        // runCatching keeps an exception from escaping the launched coroutine, which is why the
        // status update and the busy reset below still run after a failure.
        runCatching { action() }
            .onSuccess { if (successMessage.isNotBlank()) status.value = successMessage }
            .onFailure { status.value = it.message ?: "処理に失敗しました。" }
        // This runs after either outcome, so the buttons are enabled again whether the action
        // succeeded or failed.
        busy.value = false
    }
}

/**
 * Finishes a sign-in by loading the profile on the IO dispatcher before reporting the session. If
 * that load throws, onSessionChanged is never called, so the caller does not get a session without
 * its student ID. After that, it reports the verified student ID.
 */
internal suspend fun onSignedIn(
    context: Context,
    session: PelbeNixAccountSession,
    onSessionChanged: (PelbeNixAccountSession?) -> Unit,
    onAccountProfileReady: (String) -> Unit
) {
    val profile = withContext(Dispatchers.IO) { SupabaseAccountService(context).loadProfile() }
    onSessionChanged(session)
    onAccountProfileReady(profile.verifiedStudentId)
}

/**
 * Returns whatever session AccountSessionStore holds for this context, or null when it returns
 * none.
 */
fun loadStoredAccountSession(context: Context): PelbeNixAccountSession? = AccountSessionStore(context).load()
