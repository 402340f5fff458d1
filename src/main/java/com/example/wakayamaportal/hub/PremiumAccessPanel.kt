/*
 * Shows and changes the signed-in user's premium status in a Compose panel. PremiumAccessPanel
 * reads the current account id, refreshes it on each resume, and hands it with two suspend calls
 * to PremiumAccessPanelContent. The content rebuilds the per-account panel whenever the id
 * changes, so all its remembered state starts fresh. The per-account panel checks status or
 * redeems a code in a coroutine and compares the account id before and after each call. It shows
 * the outcome, or drops it if the account changed or the snapshot names another account.
 */
package com.example.wakayamaportal.hub

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.wakayamaportal.account.SupabaseAccountService
import com.example.wakayamaportal.ui.theme.semantic
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PremiumAccessPanel() {
    val context = LocalContext.current
    // The service is remembered per context, so recomposition reuses one instance until the
    // context changes.
    val accountService = remember(context) { SupabaseAccountService(context) }
    // Any exception from the session lookup becomes null, so a failed lookup is handled like being
    // signed out.
    val currentAccountId: () -> String? = remember(accountService) {
        { runCatching { accountService.currentSession(false)?.userId }.getOrNull() }
    }
    // Only the first composition reads this value; after that the resume observer below keeps it
    // current.
    var accountUserId by remember { mutableStateOf(currentAccountId()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // On each ON_RESUME the id is read again; a new id changes the key in
    // PremiumAccessPanelContent and resets the panel. The observer is removed when this leaves
    // composition or the owner changes.
    DisposableEffect(lifecycleOwner, accountService) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) accountUserId = currentAccountId()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Status checks and redemption reach the content only as suspend lambdas returning Result, so
    // the content handles success and failure through one path.
    PremiumAccessPanelContent(
        accountUserId = accountUserId,
        currentAccountId = currentAccountId,
        checkAccess = { fetchPremiumAccess(context) },
        redeemCode = { requestedCode -> redeemPremiumCode(context, requestedCode) },
    )
}

/**
 * The instant is formatted in the device's time zone as year/month/day with unpadded month and day
 * and a 24-hour clock; null yields a fixed not-set label.
 */
internal fun premiumExpiryLabel(expiresAt: Instant?): String = expiresAt
    ?.let {
        DateTimeFormatter.ofPattern("yyyy/M/d HH:mm", Locale.JAPAN)
            .withZone(ZoneId.systemDefault())
            .format(it)
    }
    ?: "未設定"

@Composable
internal fun PremiumAccessPanelContent(
    accountUserId: String?,
    currentAccountId: () -> String?,
    checkAccess: suspend () -> Result<PremiumAccessSnapshot>,
    redeemCode: suspend (String) -> Result<PremiumAccessSnapshot>,
) {
    // accountUserId をキーに子Compositionを再生成し、remember を含む状態を丸ごとリセットする
    key(accountUserId) {
        PremiumAccessPanelForAccount(accountUserId, currentAccountId, checkAccess, redeemCode)
    }
}

@Composable
private fun PremiumAccessPanelForAccount(
    accountUserId: String?,
    currentAccountId: () -> String?,
    checkAccess: suspend () -> Result<PremiumAccessSnapshot>,
    redeemCode: suspend (String) -> Result<PremiumAccessSnapshot>,
) {
    // All state below lives inside the key block, so switching accounts discards it.
    val theme = LocalHubTheme.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    var code by remember { mutableStateOf("") }
    // busy blocks both actions while a request runs; redeeming only chooses which progress label
    // to show.
    var busy by remember { mutableStateOf(false) }
    var redeeming by remember { mutableStateOf(false) }
    var state by remember { mutableStateOf<PremiumAccessState?>(null) }
    var message by remember { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }
    // Once set, accountChanged disables every action until the key changes and the panel is
    // rebuilt.
    var accountChanged by remember { mutableStateOf(false) }
    // The typed code is cleared when this panel leaves composition, including on an account
    // switch.
    DisposableEffect(Unit) { onDispose { code = "" } }
    fun update(redeem: Boolean) {
        // update mirrors the button enablement, so a stray call cannot start a request when busy,
        // signed out, stale, or already active, or redeem with an empty code.
        if (busy || accountUserId.isNullOrBlank() || accountChanged || (redeem && (code.isBlank() || state?.active == true))) return
        // The account is checked before the request so a switched account is caught without any
        // network call.
        if (currentAccountId() != accountUserId) {
            code = ""
            state = null
            accountChanged = true
            isError = true
            message = "アカウントが変わりました。この画面を開き直してください。"
            return
        }
        // The trimmed code is captured now, so edits made while the coroutine runs cannot change
        // what is sent.
        val requestedCode = if (redeem) code.trim() else ""
        busy = true
        redeeming = redeem
        isError = false
        message = ""
        // state is cleared so the status label shows progress instead of the old result.
        state = null
        scope.launch {
            try {
                val outcome = if (redeem) redeemCode(requestedCode) else checkAccess()
                // The account is checked again after the suspend call, because the user may have
                // switched accounts while it ran.
                if (currentAccountId() != accountUserId) {
                    code = ""
                    accountChanged = true
                    isError = true
                    message = "アカウントが変わりました。この画面を開き直してください。"
                    return@launch
                }
                outcome.getOrNull()?.let { snapshot ->
                    if (snapshot.accountUserId != accountUserId) {
                        code = ""; isError = true
                        message = "アカウントを確認できませんでした。もう一度状態を確認してください。"
                    } else {
                        state = snapshot.state
                        // The code is cleared and the keyboard hidden only after a successful
                        // redeem; a failed redeem leaves the code for retry.
                        if (redeem) { code = ""; focusManager.clearFocus(); keyboardController?.hide() }
                        message = if (snapshot.state.active) "次に作る要約・レポート素材パック・下書きやリアルタイム文字起こしから使えます。" else "現在は通常プランです。"
                    }
                }
                // A PremiumAccessException supplies its own message; any other failure, or one
                // without a message, gets the generic network message.
                outcome.exceptionOrNull()?.let {
                    val accountMessage = (it as? PremiumAccessException)?.message
                    isError = true
                    message = accountMessage ?: "確認できませんでした。通信状態を確認して、もう一度お試しください。"
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                isError = true
                message = "確認できませんでした。もう一度お試しください。"
            } finally {
                busy = false
            }
        }
    }
    AiAccessPanel {
        Text("プレミアム（先行提供）", color = theme.primary, style = MaterialTheme.typography.titleLarge)
        Text(
            "要約・レポート素材パック・レポート下書きで Gemini 4 Neon（推論「最高」対応）と、講義録音のリアルタイム文字起こしを使えます。通常プランは Gemini 4 Hydrogen（低〜高）です。",
            color = theme.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Conditions are checked in order: while busy the progress text wins, so a redeem shows
        // the code-checking label even if an old state is active.
        val statusLabel = when {
            busy && redeeming -> "コードを確認しています…"
            busy -> "利用状態を確認しています…"
            state?.active == true -> "プレミアム有効"
            state != null -> "通常プラン"
            else -> "利用状態は未確認です"
        }
        Text(
            statusLabel,
            color = if (state?.active == true) theme.semantic.positive else theme.primary,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.testTag("premium-status"),
        )
        state?.let {
            Text("利用モデル：${it.modelLabel}", color = theme.primary, style = MaterialTheme.typography.bodyMedium)
            // The expiry line appears when a date exists or access is active; active with no date
            // shows the not-set label.
            if (it.expiresAt != null || it.active) {
                Text("利用期限：${premiumExpiryLabel(it.expiresAt)}", color = theme.muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (accountUserId.isNullOrBlank()) {
            Text(
                "大学メールを確認したWaDailyアカウントでログインしてください。",
                color = theme.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (message.isNotBlank()) {
            Text(
                message,
                color = if (isError) theme.semantic.critical else theme.muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("premium-message"),
            )
        }
        AppAction(
            "プレミアムの状態を確認",
            { update(false) },
            Modifier.fillMaxWidth(),
            UiSymbol.Refresh,
            enabled = !busy && accountUserId.isNullOrBlank().not() && !accountChanged,
        )
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.trim().take(100) },
            label = { Text("プレミアムコード") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("premium-code"),
            enabled = !busy && accountUserId.isNullOrBlank().not() && !accountChanged && state?.active != true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                focusManager.clearFocus()
                keyboardController?.hide()
            }),
            colors = seasideTextFieldColors(),
        )
        AppAction(
            "コードで有効にする",
            { update(true) },
            Modifier.fillMaxWidth(),
            primary = true,
            enabled = !busy && accountUserId.isNullOrBlank().not() && !accountChanged && state?.active != true && code.isNotBlank(),
        )
        // The progress bar follows busy alone, for both status checks and redemption.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text("通常のAI利用承認も必要です。同じアカウントのPC・スマホで使えます。", color = theme.muted, style = MaterialTheme.typography.bodySmall)
        Text("通常の文字起こし・質問・クイズは共通モデルです。コードは1アカウント用で、自動課金はありません。", color = theme.muted, style = MaterialTheme.typography.bodySmall)
    }
}
