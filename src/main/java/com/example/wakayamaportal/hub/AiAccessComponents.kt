/*
 * Builds the Compose screens where a user sees whether shared AI features are available, sends an
 * access request and checks approval. SharedAiAccessCard shows availability from the flag its
 * caller passes in, and can open SharedAiFeatureGuideDialog. That dialog holds the request and
 * check state and hands it to the stateless AiAccessGuideSheet, which only draws it and forwards
 * taps. Requests and status checks go through CloudflareGateway inside coroutines from a
 * remembered scope. Each in-flight flag is set before a call and cleared once it returns, so the
 * matching buttons are disabled in between. AiAccessPanel gives every section the same frame, and
 * AiAccessPremiumPanel fills the sheet's premium slot, which the sheet can scroll to when it
 * opens.
 */
package com.example.wakayamaportal.hub

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wakayamaportal.ai.AiAccess
import com.example.wakayamaportal.ui.theme.TextButton
import com.example.wakayamaportal.ui.theme.Surface
import com.example.wakayamaportal.ui.theme.PelbeNixDialogSystemBars
import com.example.wakayamaportal.ui.theme.semantic
import com.example.wakayamaportal.ui.theme.pelbeNixBackdrop
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The card's state comes only from sharedAiUnlocked; when a check finds access granted, it calls
 * onSharedAiUnlockedChanged(true) and relies on the caller to pass the new flag back before the
 * texts change. It never reports false.
 */
@Composable
fun SharedAiAccessCard(
    sharedAiUnlocked: Boolean,
    onSharedAiUnlockedChanged: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val colors = LocalHubTheme.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so recompositions reuse one SharedPreferences handle; the key names read
    // and written below must stay identical for the re-show button to work.
    val prefs = remember(context) {
        context.getSharedPreferences("wakayama_hub_ui", Context.MODE_PRIVATE)
    }
    // Read from preferences only on first composition, so a later change to the stored flag is not
    // seen until the card leaves composition. Here the flag only decides whether the re-show
    // button appears; the card itself is drawn either way.
    var hidden by remember {
        mutableStateOf(prefs.getBoolean("home_ai_plus_card_hidden", false))
    }
    var openAiGuide by remember { mutableStateOf(false) }
    // Whether the guide scrolls straight to the premium section when opened.
    var aiGuideOpensAtPremium by remember { mutableStateOf(false) }
    val active = sharedAiUnlocked
    // oneTimeUnlocking blocks a second status check while one is running; oneTimeMessage is the
    // result line, and an empty value shows nothing.
    var oneTimeUnlocking by remember { mutableStateOf(false) }
    var oneTimeMessage by remember { mutableStateOf("") }

    if (openAiGuide) {
        // The dialog is composed only while openAiGuide is true. Its onUnlocked ignores the
        // install id it receives, reports the unlock upward, sets a message and closes the dialog.
        SharedAiFeatureGuideDialog(
            onDismiss = { openAiGuide = false },
            onUnlocked = {
                onSharedAiUnlockedChanged(true)
                oneTimeMessage = "AI機能を利用できます。"
                openAiGuide = false
            },
            initialPremium = aiGuideOpensAtPremium
        )
    }

    SectionCard(
        title = "AI機能",
        subtitle = "要約・下書き・学習のサポート"
    ) {
        Text(
            text = if (active) "利用できます" else "利用には承認が必要です",
            color = if (active) colors.semantic.positive else colors.primary,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = if (active) {
                "録音やメモから、新しい要約・下書きを作れます。"
            } else {
                "申請して承認されると、新しい要約や下書きを作れます。保存済みのノートはいつでも読めます。"
            },
            color = colors.muted,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // Both guide buttons set aiGuideOpensAtPremium before opening, because the flag survives
        // between openings; without the reset, a guide opened once at premium would open there
        // again from this button.
        AppAction(
            text = if (active) "使える機能を見る" else "利用方法・申請",
            onClick = {
                aiGuideOpensAtPremium = false
                openAiGuide = true
            },
            modifier = Modifier.fillMaxWidth(),
            primary = !active
        )
        Spacer(Modifier.height(8.dp))
        AppAction(
            text = if (oneTimeUnlocking) "確認中…" else "承認状態を確認",
            onClick = {
                if (!oneTimeUnlocking) {
                    // The flag is set inside the click handler as well as through enabled, so a
                    // quick double tap cannot start two checks before recomposition disables the
                    // button. Clearing the message keeps an old result from showing during the new
                    // check.
                    oneTimeUnlocking = true
                    oneTimeMessage = ""
                    scope.launch {
                        val installId = io { AiAccess.installId(context) }
                        // Only the status call is wrapped in runCatching. Any failure shows
                        // disabledMessage; an unlocked result notifies the caller; otherwise the
                        // reason is mapped through unlockMessage, with the fixed text used when
                        // that returns null.
                        runCatching { io { CloudflareGateway.status(installId) } }
                            .onSuccess { result ->
                                oneTimeMessage = if (result.unlocked) {
                                    onSharedAiUnlockedChanged(true)
                                    "AIが使えるようになりました"
                                } else {
                                    CloudflareGateway.unlockMessage(result.reason) ?: "まだ承認されていません"
                                }
                            }
                            .onFailure {
                                oneTimeMessage = CloudflareGateway.disabledMessage()
                            }
                        // Runs after either branch, so the button label and enabled state return
                        // to normal whatever the outcome.
                        oneTimeUnlocking = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            symbol = UiSymbol.Refresh,
            enabled = !oneTimeUnlocking
        )
        Spacer(Modifier.height(8.dp))
        AppAction(
            text = "プレミアムコード・利用状態",
            onClick = {
                aiGuideOpensAtPremium = true
                openAiGuide = true
            },
            modifier = Modifier.fillMaxWidth()
        )
        if (oneTimeMessage.isNotBlank()) {
            Text(
                text = oneTimeMessage,
                modifier = Modifier.padding(top = 10.dp),
                color = colors.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Lets the user bring back the hidden home card while AI is not yet available.
        if (!active && hidden) {
            // Writes the stored flag with apply and then updates local state: the local update
            // hides this button now, and the stored value keeps it cleared the next time the card
            // is composed.
            TextButton(
                onClick = {
                    prefs.edit().putBoolean("home_ai_plus_card_hidden", false).apply()
                    hidden = false
                }
            ) { Text("このカードを再表示") }
        }
    }
}

/**
 * The AI guide dialog: lets the user request and check admin approval.
 * [initialPremium] makes the guide open scrolled to the premium section.
 */
@Composable
fun SharedAiFeatureGuideDialog(
    onDismiss: () -> Unit,
    onUnlocked: (String) -> Unit,
    initialPremium: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the profile is loaded once per dialog composition, not on every
    // recomposition.
    val profile = remember { loadUserProfile(context) }
    // Starts true only when the profile has a non-blank student id equal to the id stored when a
    // request was sent. A blank id, or a request sent under another id, leaves the request button
    // available.
    var requestSent by remember {
        mutableStateOf(
            profile.studentId.isNotBlank() &&
                sharedAiAccessRequestSentStudentId(context) == profile.studentId
        )
    }
    var checkingStatus by remember { mutableStateOf(false) }
    var requesting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // unlocked is read again from AiAccess on each recomposition instead of from the card's flag,
    // so the sheet shows the locally stored state.
    AiAccessGuideSheet(
        unlocked = AiAccess.isAiUnlocked(context),
        requestSent = requestSent,
        checking = checkingStatus,
        requesting = requesting,
        status = message,
        onDismiss = onDismiss,
        onRequest = {
            if (requestSent || requesting || checkingStatus) return@AiAccessGuideSheet
            requesting = true
            message = ""
            scope.launch {
                val result = CloudflareGateway.requestSharedAiAccess(context)
                // SENT and ALREADY_PENDING both count as a successful request: the request is
                // stored and requestSent flips, which hides the request button and switches the
                // headline to waiting. Any other outcome only shows its detail and leaves the
                // button available for a retry.
                when (result.outcome) {
                    CloudflareGateway.RequestOutcome.SENT,
                    CloudflareGateway.RequestOutcome.ALREADY_PENDING -> {
                        markSharedAiAccessRequested(context)
                        requestSent = true
                        message = result.detail
                    }
                    else -> {
                        message = result.detail
                    }
                }
                requesting = false
            }
        },
        onCheck = {
            if (checkingStatus || requesting) return@AiAccessGuideSheet
            checkingStatus = true
            message = ""
            scope.launch {
                val installId = io { AiAccess.installId(context) }
                val result = runCatching {
                    io { CloudflareGateway.status(installId) }
                }
                result.onSuccess { status ->
                    if (status.unlocked) {
                        // The message is not set on success because this path hands control to
                        // onUnlocked; the card's handler closes the dialog.
                        onUnlocked(installId)
                    } else {
                        message = CloudflareGateway.unlockMessage(status.reason) ?: "まだ承認されていません"
                    }
                }.onFailure {
                    message = CloudflareGateway.disabledMessage()
                }
                checkingStatus = false
            }
        },
        premiumContent = { AiAccessPremiumPanel() },
        initialPremium = initialPremium
    )
}

/**
 * Draws all state from its parameters and performs no work itself. The only state it keeps is what
 * it needs to scroll once to the premium slot after that slot has been measured.
 */
@Composable
fun AiAccessGuideSheet(
    unlocked: Boolean,
    requestSent: Boolean,
    checking: Boolean,
    requesting: Boolean,
    status: String,
    onDismiss: () -> Unit,
    onRequest: () -> Unit,
    onCheck: () -> Unit,
    premiumContent: (@Composable () -> Unit)? = null,
    initialPremium: Boolean = false
) {
    val colors = LocalHubTheme.current
    val scroll = rememberScrollState()
    // Y offset (within the scrolling Column below) of the premium content, so
    // the sheet can jump straight to it when [initialPremium] is set.
    var premiumTop by remember { mutableIntStateOf(-1) }
    // premiumTop starts at -1, meaning not measured yet. jumpedToPremium makes the jump happen
    // only once, so later layout passes that update premiumTop do not pull the scroll back after
    // the user moves away.
    var jumpedToPremium by remember { mutableStateOf(false) }
    // Keyed on premiumTop so it runs again after the first measurement. For example, the first
    // pass sees -1 and does nothing; when layout reports 640, it calls scrollTo(640) and sets the
    // flag, and later values are ignored.
    LaunchedEffect(initialPremium, premiumTop) {
        if (initialPremium && !jumpedToPremium && premiumTop >= 0) {
            scroll.scrollTo(premiumTop)
            jumpedToPremium = true
        }
    }
    // Turning off the platform width and decor fitting makes the dialog fill the screen behind the
    // system bars. The inner Column therefore applies system bar and IME padding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        PelbeNixDialogSystemBars()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pelbeNixBackdrop(colors)
        ) {
            Column(
                modifier = Modifier
                    .systemBarsPadding()
                    .imePadding()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "AI機能",
                        modifier = Modifier.weight(1f),
                        color = colors.primary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text("閉じる") }
                }
                // weight(1f) gives the scrolling column the height left under the header row. That
                // bounded height is what lets verticalScroll scroll instead of growing without
                // limit.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scroll)
                        .testTag("ai-guide-content")
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    AiAccessPanel {
                        Text(
                            text = when {
                                unlocked -> "利用できます"
                                requestSent -> "承認を待っています"
                                else -> "AIを使い始める"
                            },
                            color = if (unlocked) colors.semantic.positive else colors.primary,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            text = when {
                                unlocked -> "録音・動画の要約や、メモからの下書き作成を利用できます。"
                                requestSent -> "申請は送信済みです。承認されたら、下のボタンで状態を確認してください。"
                                else -> "WaDailyアカウントでログインして申請します。管理者の確認後、同じアカウントのPC・Androidで使えます。"
                            },
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The request button appears only when access is neither granted nor
                        // already requested. The check button below is always shown and becomes
                        // the primary action once a request was sent.
                        if (!unlocked && !requestSent) {
                            AppAction(
                                text = if (requesting) "申請送信中…" else "利用申請を送る",
                                onClick = onRequest,
                                modifier = Modifier.fillMaxWidth(),
                                primary = true,
                                enabled = !requesting && !checking
                            )
                        }
                        AppAction(
                            text = if (checking) "確認中…" else "承認状態を確認",
                            onClick = onCheck,
                            modifier = Modifier.fillMaxWidth(),
                            symbol = UiSymbol.Refresh,
                            primary = requestSent,
                            enabled = !checking && !requesting
                        )
                        // One progress bar serves both actions, since the callers allow only one
                        // of them to run at a time.
                        if (requesting || checking) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        if (status.isNotBlank()) {
                            Text(
                                text = status,
                                color = colors.muted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // With no premium content, premiumTop stays -1 and the effect above never
                    // scrolls, even when initialPremium is set.
                    if (premiumContent != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .onGloballyPositioned {
                                    // The offset is in pixels within the scrolling column, the
                                    // same unit scrollTo takes, and it is rounded to an int for
                                    // that call.
                                    premiumTop = it.positionInParent().y.roundToInt()
                                }
                        ) {
                            premiumContent()
                        }
                    }
                    AiAccessPanel {
                        Text(
                            text = "できること",
                            color = colors.primary,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Each Triple is destructured into icon, title and body; a divider is
                        // drawn before every row except the first.
                        listOf(
                            Triple(UiSymbol.Mic, "録音・音声を要約", "講義の音声から文字起こしと要約を作ります。"),
                            Triple(UiSymbol.Play, "動画をノートに", "Moodleの動画から学習ノートを作ります。"),
                            Triple(UiSymbol.Note, "メモから下書き", "メモをもとにレポート本文を作り、編集できます。"),
                            Triple(UiSymbol.Book, "学習をサポート", "ノートの根拠検索や、小テストのヒントを利用できます。"),
                            Triple(UiSymbol.Link, "通学候補を作成", "時刻表から候補を作るAI補助です。手入力・公式経路検索は承認前でも使えます。")
                        ).forEachIndexed { index, (symbol, title, body) ->
                            if (index > 0) {
                                HorizontalDivider(
                                    color = colors.border.copy(alpha = 0.6f)
                                )
                            }
                            Row(
                                modifier = Modifier.padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                AppIcon(
                                    symbol,
                                    modifier = Modifier.size(22.dp),
                                    tint = colors.semantic.info
                                )
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(
                                        text = title,
                                        color = colors.primary,
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    Text(
                                        text = body,
                                        color = colors.muted,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }
                    AiAccessPanel {
                        Text(
                            text = "費用と利用について",
                            color = colors.primary,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = "AIの実行にはAPI利用料が発生するため、個別に利用を承認しています。費用や利用範囲は管理者に確認してください。",
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "録音の保存や、作成済みノートの閲覧にはAIの承認は必要ありません。",
                            color = colors.muted,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * The shared frame for every section of the sheet: full width, large shape, 16dp padding and 12dp
 * spacing between children. The content lambda gets ColumnScope, so callers can use column
 * modifiers.
 */
@Composable
fun AiAccessPanel(
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalHubTheme.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = colors.surface
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/**
 * The premium section of the AI guide: the premium code and the plan state of the signed-in
 * account.
 */
@Composable
fun AiAccessPremiumPanel() {
    AiAccessPanel {
        Text(
            text = "プレミアム",
            color = LocalHubTheme.current.primary,
            style = MaterialTheme.typography.titleMedium
        )
        // The panel body comes from PremiumAccessPanel; this wrapper adds only the heading and the
        // shared frame.
        PremiumAccessPanel()
    }
}
